package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * The moderator writes a post in the channel's message screen, edits his post from its menu in the feed and
 * replies to the seeded post; the stand-in keeps each and the channel's feed shows them. From the posts' menu he
 * also adds a post to his favourites and pins one for the channel, and the feed's panels show them. The edited post's
 * change history lists the version before the edit and the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp") // a tall screen, so that the feed lays out all of its posts
public class ChannelsPostJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** The message screen for forum_action_type 0 new, 2 reply (OneForumMessageRepresentationController). */
    private static Activity messageScreen(int actionType, String subject, String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneForumMessageActivity.class);
        BundleIntentUtils.putParamToIntent(intent, "forum_action_type", actionType);
        BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", "4:5804");
        // When a subject is given, the screen is pointed at the local post with that subject
        // through its MSG_SERID and MSG_NUMID; -1 is passed when no row has the subject.
        if (subject != null) {
            BundleIntentUtils.putParamToIntent(intent, "forum_msg_ser_id",
                    DB.getOneInt("SELECT MSG_SERID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='" + subject + "'", -1));
            BundleIntentUtils.putParamToIntent(intent, "forum_msg_num_id",
                    DB.getOneInt("SELECT MSG_NUMID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='" + subject + "'", -1));
        }
        return save(intent, text);
    }

    /** Opens the message screen the intent names, types the text and saves it. */
    private static Activity save(Intent intent, String text) throws Exception {
        Activity a = Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
        // The idle lets the screen finish its setup before the text is typed. The save click is
        // not waited on, so callers wait on the server or on the screen closing.
        AppHarness.idle(200);
        ((EditText) a.findViewById(R.id.oneForumMessageText)).setText(text);
        a.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        return a;
    }

    /** A post "author|subject|body" the stand-in holds (with or without its thread ids). */
    private boolean serverHas(String post) {
        // Stored posts read "author|subject|body", optionally followed by "|root|parent". Adding
        // the separator to the prefix accepts the extra ids without matching a longer body.
        return standIn.server().channelPosts(4, 5804).stream().anyMatch(p -> p.equals(post) || p.startsWith(post + "|"));
    }

    /** Waits until the stand-in holds the post; the message then lists what it holds. */
    private void assertServerGets(String post) throws Exception {
        boolean got = AppHarness.waitFor(() -> serverHas(post), 20);
        assertTrue(standIn.server().channelPosts(4, 5804).toString(), got);
    }

    /** The feed's text of the edited post that carries its edit note. */
    private static TextView editedText(Activity feed) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(feed.getWindow().getDecorView(), views);
        for (View v : views) {
            // Both texts must be present: the new body, plus the edit note that tells the edited
            // row apart from other views showing the same body.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains("запущена в три смены.")
                    && ((TextView) v).getText().toString().contains("Последний раз редактировалось")) return (TextView) v;
        }
        return null;
    }

    @Test
    public void postEditAndReplyReachTheServerAndShowInTheFeed() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        Activity feed = ChannelsFeedJobTest.openChannelFromTab(main);

        // the date caption lies over the feed: showing it does not move the list
        View caption = feed.findViewById(R.id.oneForumFragmentDateLayout), list = feed.findViewById(R.id.oneForumFragmentMessagesList);
        // Index 1 of getLocationInWindow's result is the y coordinate, the one a caption laid out
        // above the list would shift.
        int[] hidden = new int[2], shown = new int[2];
        caption.setVisibility(View.GONE);
        AppHarness.idle(100);
        list.getLocationInWindow(hidden);
        caption.setVisibility(View.VISIBLE);
        AppHarness.idle(100);
        list.getLocationInWindow(shown);
        assertEquals(hidden[1], shown[1]);

        Activity write = messageScreen(0, null, "С понедельника работаем в две смены.");
        // A new post has no subject, so its stored line is the author, an empty field and then the
        // body.
        assertServerGets("1001||С понедельника работаем в две смены.");
        assertTrue(AppHarness.waitFor(write::isFinishing, 10));
        ChannelsFeedJobTest.assertFeedShows(feed, "С понедельника работаем в две смены.");

        // an edit from the own post's menu replaces the post on the server and in the feed, and keeps its subject
        ChannelsDeleteJobTest.pick(feed, "Новая линия фасовки запущена в работу.", "Редактировать");
        // getNextStartedActivity takes the intent that the menu pick started, and save replays it
        // so the edit screen keeps its own extras.
        Intent edit = shadowOf(feed).getNextStartedActivity();
        assertEquals(OneForumMessageActivity.class.getName(), edit.getComponent().getClassName());
        save(edit, "Новая линия фасовки запущена в три смены.");
        assertServerGets("1001|Запуск линии|Новая линия фасовки запущена в три смены.");
        // The old body must be gone, because an edit replaces the stored post instead of adding a
        // second one.
        assertFalse(serverHas("1001|Запуск линии|Новая линия фасовки запущена в работу."));
        ChannelsFeedJobTest.assertFeedShows(feed, "Новая линия фасовки запущена в три смены.");
        assertFalse(ChannelsJobsTest.texts(feed).contains("Новая линия фасовки запущена в работу."));
        // the row shows the post as edited; a tap on its text opens the change history with both versions
        assertTrue(ChannelsJobsTest.texts(feed), AppHarness.waitFor(() -> editedText(feed) != null, 20));
        editedText(feed).performClick();
        Intent changes = shadowOf(feed).getNextStartedActivity();
        assertNotNull(changes);
        assertEquals(ForumOneMsgChangesActivity.class.getName(), changes.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(ForumOneMsgChangesActivity.class, changes).setup().get();
        assertTrue(ChannelsJobsTest.texts(history), AppHarness.waitFor(() -> ChannelsJobsTest.texts(history).contains("Новая линия фасовки запущена в работу.")
                && ChannelsJobsTest.texts(history).contains("Новая линия фасовки запущена в три смены."), 20));

        // a reply to petrov's post has that post as its thread root and its parent
        String quarter = DB.getOneInt("SELECT MSG_SERID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='Итоги квартала'", -1) + ":"
                + DB.getOneInt("SELECT MSG_NUMID FROM FORUM_MESSAGES WHERE MSG_SEBJECT='Итоги квартала'", -1);
        // quarter is the seeded post's "serID:numID". A reply stores it twice, as thread root and
        // as parent, after the empty subject and the body.
        messageScreen(2, "Итоги квартала", "Спасибо, изучим.");
        assertServerGets("1001||Спасибо, изучим.|" + quarter + "|" + quarter);
        ChannelsFeedJobTest.assertFeedShows(feed, "Спасибо, изучим.");

        // petrov's post to the favourites: the user's favourites object on the server (3:77) and the feed's panel
        ChannelsDeleteJobTest.pick(feed, "Отчёт за квартал опубликован.", "В избранное");
        // String.valueOf turns a missing object into "null", so the wait keeps polling instead of
        // throwing until the favourite's id appears.
        assertTrue(AppHarness.waitFor(() -> String.valueOf(standIn.server().objectText(NConst.getMsgType(3, 77), 1001)).contains(quarter), 20));
        assertTrue(panel(feed, R.id.oneForumFragmentFavoritesList), AppHarness.waitFor(
                () -> panel(feed, R.id.oneForumFragmentFavoritesList).contains("Отчёт за квартал опубликован."), 20));

        // ivanov moderates the channel: his pin goes to the server, which relays it to the channel, and the pinned panel shows it
        ChannelsDeleteJobTest.pick(feed, "Отчёт за квартал опубликован.", "Закрепить");
        assertTrue(panel(feed, R.id.oneForumFragmentPinnedList), AppHarness.waitFor(
                () -> panel(feed, R.id.oneForumFragmentPinnedList).contains("Отчёт за квартал опубликован."), 20));

        // in the expanded favourites panel a favourite's close removes that one only: from the panel, the client and the server
        ChannelsDeleteJobTest.pick(feed, "С понедельника работаем в две смены.", "В избранное");
        assertTrue(panel(feed, R.id.oneForumFragmentFavoritesList), AppHarness.waitFor(
                () -> panel(feed, R.id.oneForumFragmentFavoritesList).contains("Избранное (2)"), 20));
        // The first click on the shown close button expands the panel. The first close button
        // shown after that carries an RVS.ID tag naming the favourite that the second click
        // removes.
        ChannelsJobsTest.shownView(feed, R.id.favoriteForumMsgCloseLayout).performClick();
        AppHarness.idle(200);
        RVS.ID gone = (RVS.ID) ChannelsJobsTest.shownView(feed, R.id.favoriteForumMsgCloseLayout).getTag();
        ChannelsJobsTest.shownView(feed, R.id.favoriteForumMsgCloseLayout).performClick();
        assertTrue(panel(feed, R.id.oneForumFragmentFavoritesList), AppHarness.waitFor(() -> !panel(feed, R.id.oneForumFragmentFavoritesList)
                .contains("Отчёт за квартал") && panel(feed, R.id.oneForumFragmentFavoritesList).contains("С понедельника работаем в две смены."), 20));
        // With one favourite left, the shown close button's tag names the survivor, whose
        // serID:numID the server object must still hold while the removed one's is gone.
        RVS.ID kept = (RVS.ID) ChannelsJobsTest.shownView(feed, R.id.favoriteForumMsgCloseLayout).getTag();
        assertTrue(AppHarness.waitFor(() -> !String.valueOf(standIn.server().objectText(NConst.getMsgType(3, 77), 1001)).contains(quarter), 20));
        assertTrue(String.valueOf(standIn.server().objectText(NConst.getMsgType(3, 77), 1001)).contains(kept.serID + ":" + kept.numID));
        assertFalse(ForumSubscr.isForumMsgFavorite(4, 5804, gone.serID, gone.numID));
        assertTrue(ForumSubscr.isForumMsgFavorite(4, 5804, kept.serID, kept.numID));
        // the last one's close leaves no panel; a closed pinned panel stays hidden when the feed reloads (channel messages changed)
        ChannelsJobsTest.shownView(feed, R.id.favoriteForumMsgCloseLayout).performClick();
        ChannelsJobsTest.shownView(feed, R.id.pinnedForumMsgCloseLayout).performClick();
        RVSHandler.post(99);
        AppHarness.idle(500);
        // panel returns "" for a hidden list, so the two results concatenate to "" only when both
        // panels are hidden.
        assertEquals("", panel(feed, R.id.oneForumFragmentFavoritesList) + panel(feed, R.id.oneForumFragmentPinnedList));
        assertFalse(ForumSubscr.isForumMsgFavorite(4, 5804, kept.serID, kept.numID));

        // the channel opened again shows the pinned panel and no favourites
        feed.finish();
        // A new feed activity reads the stored state again: the pin stays because the server
        // relayed it for the channel, and no favourite is left.
        Activity again = ChannelsFeedJobTest.openChannelFromTab(main);
        assertTrue(panel(again, R.id.oneForumFragmentPinnedList), AppHarness.waitFor(
                () -> panel(again, R.id.oneForumFragmentPinnedList).contains("Отчёт за квартал опубликован."), 20));
        assertEquals("", panel(again, R.id.oneForumFragmentFavoritesList));
    }

    /** The texts of a panel of the feed (the pinned or the favourites list), empty while it is hidden. */
    private static String panel(Activity feed, int listId) {
        // A hidden list yields no views and so an empty result; a shown list yields its shown
        // texts in brackets, the same way ChannelsJobsTest.texts does.
        View list = ChannelsJobsTest.shownView(feed, listId);
        List<View> views = new ArrayList<>();
        if (list != null) AppHarness.collect(list, views);
        StringBuilder sb = new StringBuilder();
        for (View v : views) {
            if (v instanceof TextView && v.isShown()) sb.append('[').append(((TextView) v).getText()).append(']');
        }
        return sb.toString();
    }
}
