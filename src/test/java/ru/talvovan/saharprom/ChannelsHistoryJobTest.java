package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J24: after the moderator edits a post, the feed shows it as edited, and a tap on its text opens the post's
 * change history, which lists the version before the edit and the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ChannelsHistoryJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    private static TextView editedText(Activity feed) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(feed.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains("работает в три смены.")
                    && ((TextView) v).getText().toString().contains("Последний раз редактировалось")) return (TextView) v;
        }
        return null;
    }

    @Test
    public void anEditedPostListsItsEarlierAndCurrentVersions() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        Activity feed = ChannelsFeedJobTest.openChannelFromTab(main);
        ChannelsFeedJobTest.assertFeedShows(feed, "Новая линия фасовки запущена в работу.");

        // "Редактировать" from the own post's menu opens the message screen
        ChannelsDeleteJobTest.pick(feed, "Новая линия фасовки запущена в работу.", "Редактировать");
        Intent edit = shadowOf(feed).getNextStartedActivity();
        assertEquals(OneForumMessageActivity.class.getName(), edit.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(OneForumMessageActivity.class, edit).setup().get();
        AppHarness.idle(200);
        ((EditText) editor.findViewById(R.id.oneForumMessageText)).setText("Новая линия фасовки работает в три смены.");
        editor.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        assertTrue(standIn.server().channelPosts(4, 5804).toString(), AppHarness.waitFor(() -> standIn.server().channelPosts(4, 5804).stream()
                .anyMatch(p -> p.startsWith("1001|Запуск линии|Новая линия фасовки работает в три смены.")), 20));

        // the feed's row of the edited post: a tap on its text opens the change history
        assertTrue(ChannelsJobsTest.texts(feed), AppHarness.waitFor(() -> editedText(feed) != null, 20));
        editedText(feed).performClick();
        Intent changes = shadowOf(feed).getNextStartedActivity();
        assertNotNull(changes);
        assertEquals(ForumOneMsgChangesActivity.class.getName(), changes.getComponent().getClassName());
        Activity history = Robolectric.buildActivity(ForumOneMsgChangesActivity.class, changes).setup().get();
        assertTrue(ChannelsJobsTest.texts(history), AppHarness.waitFor(() -> ChannelsJobsTest.texts(history).contains("Новая линия фасовки запущена в работу.")
                && ChannelsJobsTest.texts(history).contains("Новая линия фасовки работает в три смены."), 20));
    }
}
