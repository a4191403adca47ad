/*
 * Exercises post, reply and delete in one channel's feed. Each step is checked both in the stub
 * server's stored posts for channel (4, 5804) and in the feed's visible text. The package-visible
 * helpers are reused by ChannelsFeedJobTest: rowMenuOf finds a row's menu view by text, pick opens
 * that menu through the shadow PopupMenu and calls its listener, and send types into the post
 * field and waits until the feed is ready again. The steps depend on order, because the reply and
 * the delete target posts that are created or shown earlier.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.talvovan.saharprom.listadapters.ForumMsgItemClass;

/**
 * Over HTTP: in the channel's feed the moderator writes a post with the send button (/wall/post), replies to
 * petrov's post from its menu (/wall/comment) and deletes the own post from its menu (/wall/delete); the stand-in
 * keeps and drops them and the feed shows each change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp") // a tall screen, so that the feed lays out all of its posts
public class ChannelsDeleteJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** The menu view of the feed row that shows the given text. */
    private static View rowMenuOf(Activity feed, String text) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(feed.getWindow().getDecorView(), views);
        for (View v : views) {
            // Only menu views tagged with a ForumMsgItemClass count, which skips views with that
            // id that are not bound to a post.
            if (v.getId() != R.id.oneForumMsgDummyMenu || !(v.getTag() instanceof ForumMsgItemClass)) continue;
            View row = v;
            while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) row = (View) row.getParent();
            List<View> inRow = new ArrayList<>();
            AppHarness.collect(row, inRow);
            for (View t : inRow) {
                // Matching uses contains, so any row whose text includes the phrase matches, and
                // the first such row in tree order wins.
                if (t instanceof TextView && ((TextView) t).getText().toString().contains(text)) return v;
            }
        }
        return null;
    }

    /** Opens the row's menu as the user does and picks the item with the given title. */
    static void pick(Activity feed, String text, String title) throws Exception {
        View menu = rowMenuOf(feed, text);
        // On failure the message lists every text on screen, to show what the feed held at that
        // moment.
        assertNotNull(ChannelsJobsTest.texts(feed), menu);
        menu.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem mi = popup.getMenu().getItem(i);
            if (title.equals(mi.getTitle().toString())) {
                // The shadow exposes the popup's click listener, which is called with the matching
                // item as a tap on it would be; the short idle lets the chosen action start.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(mi);
                AppHarness.idle(200);
                return;
            }
        }
        // No item in the popup has this title.
        throw new AssertionError("no menu item " + title);
    }

    static void send(Activity feed, String text) throws Exception {
        ((EditText) ChannelsJobsTest.shownView(feed, R.id.oneForumFragmentPostEdit)).setText(text);
        View btn = ChannelsJobsTest.shownView(feed, R.id.oneForumFragmentPostBtn);
        btn.performClick();
        // the feed clears the field and enables the button again when the server has answered
        EditText edit = (EditText) ChannelsJobsTest.shownView(feed, R.id.oneForumFragmentPostEdit);
        // Both conditions are required, so the next step starts only once the server has answered;
        // the wait is up to 20 s.
        assertTrue(AppHarness.waitFor(() -> btn.isEnabled() && edit.getText().length() == 0, 20));
    }

    private boolean serverHas(String post) {
        // Stored posts are strings with "|"-separated fields. A post matches exactly, or as the
        // leading fields of a longer entry: "1001||Принято к сведению." matches "1001||Принято к
        // сведению.|2:…" because that entry starts with the text plus "|".
        return standIn.server().channelPosts(4, 5804).stream().anyMatch(p -> p.equals(post) || p.startsWith(post + "|"));
    }

    @Test
    public void postReplyAndDeleteFromTheFeedReachTheServerAndShowInTheFeed() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        Activity feed = ChannelsFeedJobTest.openChannelFromTab(main);
        ChannelsFeedJobTest.assertFeedShows(feed, "Отчёт за квартал опубликован.");

        send(feed, "Смена графика с понедельника.");
        // The assertion message prints every stored post of the channel, so a mismatch shows the
        // entries the server actually holds.
        assertTrue(standIn.server().channelPosts(4, 5804).toString(), AppHarness.waitFor(() -> serverHas("1001||Смена графика с понедельника."), 20));
        ChannelsFeedJobTest.assertFeedShows(feed, "Смена графика с понедельника.");

        // a reply from the post's menu goes to /wall/comment under petrov's post
        pick(feed, "Отчёт за квартал опубликован.", "Ответить");
        send(feed, "Принято к сведению.");
        assertTrue(standIn.server().channelPosts(4, 5804).toString(), AppHarness.waitFor(
                () -> standIn.server().channelPosts(4, 5804).stream().anyMatch(p -> p.startsWith("1001||Принято к сведению.|2:")), 20));
        ChannelsFeedJobTest.assertFeedShows(feed, "Принято к сведению.");

        // "Удалить" from the own post's menu, confirmed in the dialog
        pick(feed, "Смена графика с понедельника.", "Удалить");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(2).performClick();
        assertTrue(standIn.server().channelPosts(4, 5804).toString(), AppHarness.waitFor(() -> !serverHas("1001||Смена графика с понедельника."), 20));
        assertTrue(ChannelsJobsTest.texts(feed), AppHarness.waitFor(
                () -> !ChannelsJobsTest.texts(feed).contains("Смена графика с понедельника."), 20));
        // Deleting the own post must leave the reply stored on the server.
        assertTrue(serverHas("1001||Принято к сведению."));
        // Once the confirmation has been answered, its question is no longer among the feed's
        // on-screen texts.
        assertFalse(ChannelsJobsTest.texts(feed).contains("Удалить сообщение?"));
    }
}
