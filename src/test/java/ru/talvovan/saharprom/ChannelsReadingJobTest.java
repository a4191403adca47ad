/*
 * Checks that read tracking and mark-all-read, chosen from the channel screen's options, reach the
 * StandIn server and survive a restart with a wiped local database. The test logs in, opens the
 * channel, turns tracking on, marks the post read, then checks that the server's objects for user
 * 1002 mention the channel. It then restarts the process, clears the database and reloads the
 * in-memory state, so that anything seen afterwards can only have come from the resync. The unread
 * and posts helpers read FORUM_MESSAGES for the one seeded post. ChatJobsTest reuses pickOption.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.subscr.ForumsReadingModeInfo;
import ru.talvovan.saharprom.subscr.OnlineObjects;

/**
 * In the channel's screen petrov picks from its options "Отслеживать прочтение" (per-message read
 * tracking, confirmed in the dialog) and "Пометить все прочитанным"; both reach the stand-in's online objects
 * (3:361 reading mode, 3:360 read dates), and after a restart with an emptied database the resync brings them
 * back: tracking is on and the post is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ChannelsReadingJobTest {
    /**
     * Message types under which the server's stored online objects are read back; the test always
     * reads them for user 1002, the logged-in user.
     */
    private static final int MODE = NConst.getMsgType(3, 361), READ_DATES = NConst.getMsgType(3, 360);
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /**
     * The waits below expect 1 while the seeded post is unread and 0 once it is marked read, so
     * the rows counted here are those with MSG_FLAG_NEW=0.
     */
    private static int unread() {
        return DB.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=5804 AND MSG_SEBJECT='Запуск линии' AND MSG_FLAG_NEW=0", -1);
    }

    /**
     * Counts the post whatever its flag; after the resync it must be exactly 1, so the post is
     * neither lost nor stored twice.
     */
    private static int posts() {
        return DB.getOneInt("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=5804 AND MSG_SEBJECT='Запуск линии'", -1);
    }

    /** Opens the screen's options (the action bar's options button) and taps the row with the caption. */
    static void pickOption(Activity a, String caption) throws Exception {
        // ContactsJobsTest.option gives null when no row has the caption; that becomes a failure
        // that names the missing caption.
        View row = ContactsJobsTest.option(a, caption);
        if (row == null) throw new AssertionError("no option " + caption);
        row.performClick();
        // Gives the click's handlers and any dialog it opens time to run before the caller goes
        // on.
        AppHarness.idle(200);
    }

    @Test
    public void trackingAndReadMarksReachTheServerAndComeBackAfterARestart() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        BaseActivity feed = (BaseActivity) ChannelsFeedJobTest.openChannelFromTab(main);
        ChannelsFeedJobTest.assertFeedShows(feed, "Новая линия фасовки запущена в работу.");

        // The option only opens a dialog; tracking is sent once the dialog's "Включить" button is
        // pressed on the next line.
        pickOption(feed, "Отслеживать прочтение");
        MarksJobsTest.clickDialogButton("Включить");
        // The server's mode object for user 1002 must contain the channel key "4:5804";
        // String.valueOf turns a missing object into "null", so polling goes on instead of
        // throwing.
        assertTrue(AppHarness.waitFor(() -> String.valueOf(standIn.server().objectText(MODE, 1002)).contains("4:5804"), 20));

        // Mark-all is tapped only after the post is stored unread and the option is shown, since
        // pickOption fails when the row is absent.
        assertTrue(AppHarness.waitFor(() -> unread() == 1 && feed.isOptionVisible(R.id.action_mark_all_as_read_option), 20));
        pickOption(feed, "Пометить все прочитанным");
        assertTrue(AppHarness.waitFor(() -> unread() == 0, 10));
        // Marking read must change the local flag (the previous wait) and also reach the server's
        // read-dates object.
        assertTrue(AppHarness.waitFor(() -> String.valueOf(standIn.server().objectText(READ_DATES, 1002)).contains("4:5804"), 20));
        // a plain member: a post's menu offers no pin, the channel's options no material
        assertEquals("no menu item Закрепить", assertThrows(AssertionError.class,
                () -> ChannelsDeleteJobTest.pick(feed, "Новая линия фасовки запущена в работу.", "Закрепить")).getMessage());
        // OneElementActivity's add-material option id is checked on the feed as well; for this
        // member it must stay hidden.
        assertFalse(feed.isOptionVisible(OneElementActivity.ELEMENT_ADD_MATERIAL_CONTEXT_MENU_OPTION_ID));

        // a restart with nothing kept on the device: the resync brings both back
        feed.finish();
        // Both screens are closed before restartProcess, so no activity of the old process is left
        // running.
        main.finish();
        AccountJobsTest.restartProcess();
        // The database is emptied after the restart, so the only way tracking and the read post
        // can come back is the server's resync.
        DB.clearDB();
        // nor the online objects' contents that a new process would load from the emptied database
        OnlineObjects.getItem(MODE).loadFromDB();
        OnlineObjects.getItem(READ_DATES).loadFromDB();
        ForumsReadingModeInfo.reloadForumsReadingModeInfo();
        // This proves the local tracking state really is gone, so the check that turns true below
        // can only be the resync's doing.
        assertFalse(ForumsReadingModeInfo.isForumComplexReadingScheme(4, 5804));
        AppHarness.launch();
        // The resync needs a live connection, so the test waits for NClient to report being online
        // before polling the restored state.
        assertTrue(AppHarness.waitFor(ru.talvovan.saharprom.network.NClient::getIsOnline, 30));
        assertTrue(AppHarness.waitFor(() -> ForumsReadingModeInfo.isForumComplexReadingScheme(4, 5804), 30));
        // Post count and read flag are polled together, because the post arrives again and its
        // read date is applied during the same resync.
        assertTrue(AppHarness.waitFor(() -> posts() == 1 && unread() == 0, 30));
    }
}
