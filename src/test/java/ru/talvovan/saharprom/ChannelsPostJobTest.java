package ru.talvovan.saharprom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.utils.BundleIntentUtils;

/**
 * J21: the moderator writes a post in the channel's message screen, edits it and replies to the seeded post;
 * the stand-in keeps each and the channel's feed shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp") // a tall screen, so that the feed lays out all of its posts
public class ChannelsPostJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** The message screen as the feed starts it: forum_action_type 0 new, 1 edit, 2 reply (OneForumMessageRepresentationController). */
    private static Activity messageScreen(int actionType, String subject, String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneForumMessageActivity.class);
        BundleIntentUtils.putParamToIntent(intent, "forum_action_type", actionType);
        BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", "4:5804");
        if (subject != null) {
            BundleIntentUtils.putParamToIntent(intent, "forum_msg_ser_id",
                    DB.getOneInt("SELECT MSG_SERID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='" + subject + "'", -1));
            BundleIntentUtils.putParamToIntent(intent, "forum_msg_num_id",
                    DB.getOneInt("SELECT MSG_NUMID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='" + subject + "'", -1));
        }
        Activity a = Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
        AppHarness.idle(200);
        ((EditText) a.findViewById(R.id.oneForumMessageText)).setText(text);
        a.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        return a;
    }

    /** A post "author|subject|body" the stand-in holds (with or without its thread ids). */
    private boolean serverHas(String post) {
        return standIn.server().channelPosts(4, 5804).stream().anyMatch(p -> p.equals(post) || p.startsWith(post + "|"));
    }

    /** Waits until the stand-in holds the post; the message then lists what it holds. */
    private void assertServerGets(String post) throws Exception {
        boolean got = AppHarness.waitFor(() -> serverHas(post), 20);
        assertTrue(standIn.server().channelPosts(4, 5804).toString(), got);
    }

    @Test
    public void postEditAndReplyReachTheServerAndShowInTheFeed() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        Activity feed = ChannelsFeedJobTest.openChannelFromTab(main);

        Activity write = messageScreen(0, null, "С понедельника работаем в две смены.");
        assertServerGets("1001||С понедельника работаем в две смены.");
        assertTrue(AppHarness.waitFor(write::isFinishing, 10));
        ChannelsFeedJobTest.assertFeedShows(feed, "С понедельника работаем в две смены.");

        // an edit replaces the post on the server and in the feed, and keeps its subject
        messageScreen(1, "Запуск линии", "Новая линия фасовки запущена в три смены.");
        assertServerGets("1001|Запуск линии|Новая линия фасовки запущена в три смены.");
        assertFalse(serverHas("1001|Запуск линии|Новая линия фасовки запущена в работу."));
        ChannelsFeedJobTest.assertFeedShows(feed, "Новая линия фасовки запущена в три смены.");
        assertFalse(ChannelsJobsTest.texts(feed).contains("Новая линия фасовки запущена в работу."));

        // a reply to petrov's post has that post as its thread root
        String quarter = DB.getOneInt("SELECT MSG_SERID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='Итоги квартала'", -1) + ":"
                + DB.getOneInt("SELECT MSG_NUMID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='Итоги квартала'", -1);
        messageScreen(2, "Итоги квартала", "Спасибо, изучим.");
        assertServerGets("1001||Спасибо, изучим.|" + quarter + "|0:0");
        ChannelsFeedJobTest.assertFeedShows(feed, "Спасибо, изучим.");
    }
}
