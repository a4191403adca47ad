package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.talvovan.saharprom.db.DB;

/** Issue 6: the info tab (OtherUserInfoFragment) opens in OtherUserActivity with the user's data from the app's database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class PagesInfoFromDbTest {
    @Test
    public void infoTabShowsTheUserStoredInTheDatabase() throws Exception {
        AppHarness.launch();
        ContentValues row = new ContentValues();
        row.put("EL_ID", 1077);
        row.put("EL_CAT_ID", 2);
        row.put("EL_NAME", "Сидор Сидоров");
        row.put("EL_CONTENT", "<edit><login>sidorov</login><information>Отвечает за закупки сырья</information></edit>");
        row.put("EL_DATE", 1);
        row.put("EL_STATE", 0);
        DB.makeReplaceToDB("ELEMENTS", null, row);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUserActivity.class);
        intent.putExtra("bundle_param_element", "2:1077");
        intent.putExtra("user_activity", RuntimeEnvironment.getApplication().getString(R.string.action_other_user_info));
        Activity user = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        AppHarness.idle(1500);
        boolean infoShown = false;
        for (Fragment f : ((FragmentActivity) user).getSupportFragmentManager().getFragments()) {
            if (f instanceof OtherUserInfoFragment && f.isResumed()) infoShown = true;
        }
        String texts = PagesSupport.textsWithListRows(user);
        assertTrue(texts, infoShown);
        assertTrue(texts, texts.contains("Сидор Сидоров") && texts.contains("Отвечает за закупки сырья") && texts.contains("catalog.example/281000001077"));
    }
}
