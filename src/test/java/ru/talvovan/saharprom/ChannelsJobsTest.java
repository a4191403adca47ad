/*
 * Holds view-walking helpers that the other channel tests share, and one end-to-end test of
 * petrov's channels tab. texts and shownView flatten the activity's window through
 * AppHarness.collect and keep only shown views. pickFromRowMenu clicks a row's menu button, waits
 * for a new popup window and passes it to clickMenuItem, which finds the item in the popup's
 * ListView. rowMenuDialogAsPetrov combines login, opening the tab and a menu pick, and returns the
 * dialog the pick opened. All helpers read the live window, so the views they look for must
 * already be laid out and shown.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.stub.StubServer;

/** The channels tab of a member of the seeded channel 4:5804. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** Visible texts of an activity's window, each in brackets. */
    static String texts(Activity a) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        StringBuilder sb = new StringBuilder();
        for (View v : views) {
            // Wrapping each text in brackets lets callers match a whole text with
            // contains("[...]") without also matching a longer text that only includes it.
            if (v instanceof TextView && v.isShown()) sb.append('[').append(((TextView) v).getText()).append(']');
        }
        return sb.toString();
    }

    /**
     * Returns the first shown view with the id in collect's traversal order, or null when no such
     * view is shown.
     */
    static View shownView(Activity a, int id) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v.getId() == id && v.isShown()) return v;
        }
        return null;
    }

    /** Opens the row's menu as the user does (androidx PopupMenu, shown as a popup window) and picks the item. */
    static void pickFromRowMenu(Activity a, int itemId) throws Exception {
        pickFromRowMenu(shownView(a, R.id.forumOneItemPopupMenuBtn), itemId);
    }

    /** The same, from the given row's menu button. */
    static void pickFromRowMenu(View menuBtn, int itemId) throws Exception {
        assertNotNull(menuBtn);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Remembers the popup that was present before the click, so the wait below accepts only a
        // popup opened by this click and not one left from an earlier pick.
        PopupWindow before = app.getLatestPopupWindow();
        menuBtn.performClick();
        assertTrue(AppHarness.waitFor(() -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow() != before
                && app.getLatestPopupWindow().isShowing(), 10));
        if (!clickMenuItem(app.getLatestPopupWindow(), itemId)) throw new AssertionError("no menu item " + itemId);
    }

    /** Clicks the item with the id in the menu list that the popup window shows; false when it has none. */
    static boolean clickMenuItem(PopupWindow popup, int itemId) throws InterruptedException {
        List<View> views = new ArrayList<>();
        AppHarness.collect(popup.getContentView(), views);
        for (View v : views) {
            if (!(v instanceof ListView)) continue;
            ListView list = (ListView) v;
            // Matches on the MenuItem the adapter holds rather than on a row view, then clicks
            // with a freshly built row view. The short idle lets the click's handlers run before
            // the caller checks the result.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                if (o instanceof MenuItem && ((MenuItem) o).getItemId() == itemId) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    AppHarness.idle(300);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs in as petrov, who follows the channel 4:5804, opens the channels tab and picks the item from the channel
     * row's menu; the dialog that it shows.
     */
    static Dialog rowMenuDialogAsPetrov(StubServer server, int itemId) throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> texts(main).contains("[Новости Сахарпрома]"), 30));
        assertTrue(server.follows(1002, 4, 5804));

        pickFromRowMenu(main, itemId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The failure message is the window's text, so a missing dialog reports what the tab was
        // showing instead.
        assertTrue(texts(main), dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void channelsTabListsTheFollowedChannelWithItsUnreadPostPinsItAndMarksItRead() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        // the channel, its latest post (by ivanov, unread for petrov) and the unread counter
        assertTrue(texts(main), AppHarness.waitFor(() -> texts(main).contains("[Новости Сахарпрома]")
                && texts(main).contains("[Новая линия фасовки запущена в работу.]")
                && shownView(main, R.id.forumsListAdapterItemCountText) != null, 30));
        // Reads the counter only after the wait above has proved it is shown; otherwise shownView
        // would return null here.
        assertEquals("1", ((TextView) shownView(main, R.id.forumsListAdapterItemCountText)).getText().toString());

        pickFromRowMenu(main, R.id.action_forum_set_pinned);
        assertTrue(AppHarness.waitFor(() -> shownView(main, R.id.forumsListAdapterItemPinImage) != null, 10));

        pickFromRowMenu(main, R.id.action_forum_mark_all_readed);
        // Marking all posts read is checked by the counter view disappearing, not by its text
        // changing to zero.
        assertTrue(texts(main), AppHarness.waitFor(() -> shownView(main, R.id.forumsListAdapterItemCountText) == null, 10));

        // a post petrov writes in the feed becomes the row's last post, shown as its text (the stored post ends as the
        // server's JSON answer, whichever of it and the socket's push comes first; only the row's cached preview, read
        // again on the push, may keep the pushed form)
        Activity feed = ChannelsFeedJobTest.openChannelFromTab(main);
        ChannelsDeleteJobTest.send(feed, "Когда следующая смена?");
        feed.finish();
        // Waits on the stored last message rather than on the screen, because the row's preview is
        // only read again on the push. The idle afterwards gives the tab time to redraw before the
        // text check.
        assertTrue(AppHarness.waitFor(() -> ForumInfo.getLastMessage(Container.ensureElementByID(5804, 4)).text.contains("Когда следующая смена?"), 20));
        AppHarness.idle(500);
        assertTrue(texts(main), texts(main).contains("[Когда следующая смена?]"));
    }
}
