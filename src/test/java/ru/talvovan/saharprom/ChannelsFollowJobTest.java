package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;

/** Unfollow: a member leaves the channel's subscription from the channels tab's row menu; server and app both drop it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsFollowJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void unfollowFromTheRowMenuReachesTheServerAndTheApp() throws Exception {
        Dialog dialog = ChannelsJobsTest.rowMenuDialogAsPetrov(standIn.server(), R.id.action_forum_change_channel_subscription);
        View yes = dialog.getWindow().getDecorView().findViewById(2);
        yes.performClick();

        assertTrue(AppHarness.waitFor(() -> !standIn.server().follows(1002, 4, 5804), 20));
        // the app learns it from the server's presentity push; 4:5804 is this flavour's default channel, so the tab
        // keeps showing it (an empty presentity falls back to MarketAppInfo.defaultElements)
        assertTrue(AppHarness.waitFor(() -> ForumPresentityHandler.presentityMap != null
                && !ForumPresentityHandler.presentityMap.containsKey(Container.ensureElementByID(5804, 4)), 20));
    }
}
