package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J20: a channel's feed, opened from the channels tab, shows the latest post the client received at login and
 * then the older post that only the server's history holds (three days old, before the two days fetched at login).
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsFeedJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** Taps the channel's row in the channels tab and starts the screen it asks for. */
    /** Waits until the channel's feed shows the text. */
    static void assertFeedShows(Activity feed, String text) throws InterruptedException {
        assertTrue(ChannelsJobsTest.texts(feed), AppHarness.waitFor(() -> ChannelsJobsTest.texts(feed).contains(text), 20));
    }

    static Activity openChannelFromTab(ContactsMainMenuActivity main) throws Exception {
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> ChannelsJobsTest.shownView(main, R.id.forumsListAdapterItemLayout) != null, 30));
        View row = ChannelsJobsTest.shownView(main, R.id.forumsListAdapterItemLayout);
        assertEquals("5804;4", row.getTag());
        row.performClick();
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
        Activity feed = openChannelFromTab(main);
        assertTrue(feed instanceof OneElementActivity);
        assertFeedShows(feed, "Новая линия фасовки запущена в работу.");
        // at the top of the list the feed asks the server for the page before its oldest post
        assertFeedShows(feed, "Отчёт за квартал опубликован.");
        String t = ChannelsJobsTest.texts(feed);
        assertTrue(t, t.indexOf("Отчёт за квартал") < t.indexOf("Новая линия фасовки"));
        assertTrue(t, t.contains("Пётр Петров")); // the older post's author
    }
}
