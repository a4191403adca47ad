/*
 * Follows one channel's feed through loading, paging back, the date caption, a post's branch view,
 * the channels tab reload, and the pinned and favourites panels. A Handler.Callback registered
 * with RVSHandler watches the app's async messages. Together with a database count, it records
 * that the tab reloaded after the older post was stored, and it is unregistered before that result
 * is asserted. openChannelFromTab and assertFeedShows are shared with ChannelsDeleteJobTest. Every
 * wait goes through AppHarness.waitFor, so both the app's threads and the main looper make
 * progress.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.listadapters.ForumMsgItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * A channel's feed, opened from the channels tab, shows the latest post the client received at login and
 * then the older post that only the server's history holds (three days old, before the two days fetched at login).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsFeedJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** Waits until the channel's feed shows the text. */
    static void assertFeedShows(Activity feed, String text) throws InterruptedException {
        // The failure message is the whole on-screen text; the wait is up to 20 s.
        assertTrue(ChannelsJobsTest.texts(feed), AppHarness.waitFor(() -> ChannelsJobsTest.texts(feed).contains(text), 20));
    }

    /** Taps the channel's row in the channels tab and starts the screen it asks for. */
    static Activity openChannelFromTab(ContactsMainMenuActivity main) throws Exception {
        // The channels fragment is shown by calling launchFragment directly rather than by tapping
        // the tab.
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> ChannelsJobsTest.shownView(main, R.id.forumsListAdapterItemLayout) != null, 30));
        View row = ChannelsJobsTest.shownView(main, R.id.forumsListAdapterItemLayout);
        // The first row's tag must be "5804;4", the channel the server checks in
        // ChannelsDeleteJobTest use, for the rest of the test to target it.
        assertEquals("5804;4", row.getTag());
        row.performClick();
        // In Robolectric the row's click only records an intent, so the test builds the activity
        // that intent names, passing the intent along.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        Activity feed = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        AppHarness.idle(300);
        return feed;
    }

    @Test
    public void feedShowsTheLatestPostAndPagesBackToAnOlderOneFromTheServer() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // the event (99 without an object) of a reload that read the channels' last messages once the older post was stored
        AtomicBoolean reread = new AtomicBoolean();
        // Returning false leaves each message to the app's own handling; the callback only
        // observes.
        Handler.Callback onReload = m -> {
            if (m.what == 99 && m.obj == null
                    && AccountJobsTest.count("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE MSG_SEBJECT=?", "Итоги квартала") > 0) reread.set(true);
            return false;
        };
        RVSHandler.registerAsyncHandlerCallBack(onReload);
        Activity feed = openChannelFromTab(main);
        assertTrue(feed instanceof OneElementActivity);
        assertFeedShows(feed, "Новая линия фасовки запущена в работу.");
        // at the top of the list the feed asks the server for the page before its oldest post
        assertFeedShows(feed, "Отчёт за квартал опубликован.");
        String t = ChannelsJobsTest.texts(feed);
        // Compares positions in the joined screen text: the older post must be laid out above the
        // newer one.
        assertTrue(t, t.indexOf("Отчёт за квартал") < t.indexOf("Новая линия фасовки"));
        assertTrue(t, t.contains("Пётр Петров")); // the older post's author
        // neither post has a reply
        assertFalse(t, t.contains("Есть ответы"));

        // the date caption shown on a drag is the topmost post's
        ListView list = feed.findViewById(R.id.oneForumFragmentMessagesList);
        // A down, a move 100 px lower and an up, at 0, 10 and 20 ms, make a short drag on the
        // list.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 150, 0));
        AppHarness.idle(200);
        assertCaptionOfTopPost(feed);

        // back from a post's branch ("Ветка обсуждения") returns to the whole feed
        ChannelsDeleteJobTest.pick(feed, "Отчёт за квартал опубликован.", "Ветка обсуждения");
        assertTrue(AppHarness.waitFor(() -> !ChannelsJobsTest.texts(feed).contains("Новая линия фасовки"), 10));
        // With the branch open, back must return to the whole feed rather than finish the
        // activity.
        feed.onBackPressed();
        assertFalse(feed.isFinishing());
        assertFeedShows(feed, "Новая линия фасовки запущена в работу.");

        // the channel's row in the tab, reloaded after the older post was stored, still shows the newest post
        boolean reloaded = AppHarness.waitFor(reread::get, 20);
        // Unregistered before the assertion, so a failure does not leave the static callback
        // registered for later tests.
        RVSHandler.unRegisterAsyncHandlerCallBack(onReload);
        assertTrue(reloaded);
        assertTrue(ChannelsJobsTest.texts(main), AppHarness.waitFor(() -> ChannelsJobsTest.texts(main).contains("Новая линия фасовки"), 10));
        // The tab's row must keep showing the newest post; storing the older post must not replace
        // it.
        assertFalse(ChannelsJobsTest.texts(main), ChannelsJobsTest.texts(main).contains("Отчёт за квартал"));

        // with the feed at its newest post (the panels leave it one row), a tap on the pinned post or on the first favourite (the older
        // post) in the expanded panel brings the feed to that post; the pinned and the favourites panel show their images
        ChannelsDeleteJobTest.pick(feed, "Новая линия фасовки запущена в работу.", "В избранное");
        ChannelsDeleteJobTest.pick(feed, "Отчёт за квартал опубликован.", "В избранное");
        ChannelsDeleteJobTest.pick(feed, "Отчёт за квартал опубликован.", "Закрепить");
        // Two posts were added to favourites and one was pinned, so the panel caption reads
        // "Избранное (2)" and the pinned layout appears.
        assertTrue(AppHarness.waitFor(() -> ChannelsJobsTest.texts(feed).contains("Избранное (2)")
                && ChannelsJobsTest.shownView(feed, R.id.pinnedForumMsgLayout) != null, 20));
        for (int img : new int[] {R.id.pinnedForumMsgPinImg, R.id.favoriteForumMsgPinImg})
            assertNotNull(((ImageView) ChannelsJobsTest.shownView(feed, img)).getDrawable());
        // Tapping the author name in the favourites panel expands it, so its message text view
        // appears.
        ChannelsJobsTest.shownView(feed, R.id.favoriteForumMsgAuthorName).performClick();
        assertTrue(AppHarness.waitFor(() -> ChannelsJobsTest.shownView(feed, R.id.favoriteForumMsgText) != null, 10));
        for (int panelMsg : new int[] {R.id.pinnedForumMsgLayout, R.id.favoriteForumMsgText}) {
            // Before each tap the list is scrolled to its last row, so a jump to the tapped post
            // shows up as a change of the first visible item.
            list.setSelection(list.getCount() - 1);
            AppHarness.idle(200);
            View msg = ChannelsJobsTest.shownView(feed, panelMsg);
            msg.performClick();
            AppHarness.idle(200);
            ForumMsgItemClass top = (ForumMsgItemClass) list.getItemAtPosition(list.getFirstVisiblePosition());
            // Each panel view's tag holds the post's RVS.ID. Its string form must equal that of
            // the new top item's msgSerId and msgNumId, which shows the feed moved to that post.
            RVS.ID id = (RVS.ID) msg.getTag();
            assertEquals(RVS.ID.toString(id.serID, id.numID), RVS.ID.toString(top.msgSerId, top.msgNumId));
        }
    }

    /** The date caption shows the date of the topmost post. */
    private static void assertCaptionOfTopPost(Activity feed) {
        assertTrue(feed.findViewById(R.id.oneForumFragmentDateLayout).isShown());
        ListView list = feed.findViewById(R.id.oneForumFragmentMessagesList);
        ForumMsgItemClass top = (ForumMsgItemClass) list.getItemAtPosition(list.getFirstVisiblePosition());
        // The caption must equal the top item's dateBegin formatted by
        // StringEx.getViewDateAndTimeAsStr.
        assertEquals(StringEx.getViewDateAndTimeAsStr(top.dateBegin),
                ((TextView) feed.findViewById(R.id.oneForumFragmentDateText)).getText().toString());
    }
}
