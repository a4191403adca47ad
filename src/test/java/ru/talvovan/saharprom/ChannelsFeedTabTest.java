package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.DB;

/** Issue 6: the channel feed tab opens in its element screen and shows a post kept in the app's database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ChannelsFeedTabTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void feedTabShowsAPostFromTheDatabase() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        // a post the server does not have: only the app's database holds it
        SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
        sql.values.put("MSG_SERID", 2);
        sql.values.put("MSG_NUMID", 9001);
        sql.values.put("SENDER_ID", 1002);
        sql.values.put("MSG_DATE_BEG", (int) (System.currentTimeMillis() / 1000) - 600);
        sql.values.put("MSG_DATE_MOD", (int) (System.currentTimeMillis() / 1000) - 600);
        sql.values.put("FORUM_ID", 5804);
        sql.values.put("FORUM_CAT_ID", 4);
        sql.values.put("MSG_SEBJECT", "Из базы");
        sql.values.put("MSG_CONTENT", "Пост, который хранится только в базе приложения.");
        sql.values.put("MSG_STATUS", 0);
        sql.values.put("MSG_FLAG_NEW", 0);
        sql.values.put("MSG_PRIORITY", 0);
        DB.safeExec(sql.getInsertOrReplace());

        Intent intent = BaseActivity.getForumIntent(RuntimeEnvironment.getApplication(), 5804, 4, false, "");
        Activity screen = Robolectric.buildActivity(OneElementActivity.class, intent).setup().get();
        boolean shown = AppHarness.waitFor(
                () -> ChannelsJobsTest.texts(screen).contains("Пост, который хранится только в базе приложения."), 20);
        assertTrue(ChannelsJobsTest.texts(screen), shown);
        assertTrue(ChannelsJobsTest.texts(screen).contains("Пётр Петров"));
    }
}
