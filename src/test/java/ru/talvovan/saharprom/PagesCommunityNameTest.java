package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J31: a community's unique name is changed when the stand-in finds it free; a taken name shows the screen's error. */
@RunWith(RobolectricTestRunner.class)
public class PagesCommunityNameTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("element|4:5903|Склад сахара|talvovan_unique_name=sugar-store");

    @Test
    public void freeNameIsSetTakenNameIsRefused() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeTalvovanCommunityNameActivity.class);
        intent.putExtra(ChangeTalvovanCommunityNameActivity.COMMUNITY_ID, 5804);
        intent.putExtra(ChangeTalvovanCommunityNameActivity.COMMUNITY_INITIAL_NAME, "");
        Activity screen = Robolectric.buildActivity(ChangeTalvovanCommunityNameActivity.class, intent).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.talvovanChangeCommunityNameEditText);
        Button change = (Button) screen.findViewById(R.id.talvovanChangeCommunityNameBtnChange);

        name.setText("sugar-store");
        change.performClick();
        assertTrue(AppHarness.waitFor(() -> "Уникальное имя уже занято".contentEquals(change.getText()), 15));
        assertTrue(standIn.server().elementContent(4, 5804), !standIn.server().elementContent(4, 5804).contains("talvovan_unique_name"));

        name.setText("sugar-news");
        change.performClick();
        assertTrue(AppHarness.waitFor(() -> "Имя сообщества успешно изменено!".equals(ShadowToast.getTextOfLatestToast()), 15));
        assertEquals("Изменить уникальное имя", change.getText().toString());
        assertTrue(standIn.server().elementContent(4, 5804), standIn.server().elementContent(4, 5804).contains("<talvovan_unique_name>sugar-news</talvovan_unique_name>"));
    }
}
