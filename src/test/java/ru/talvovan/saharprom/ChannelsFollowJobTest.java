package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.stub.StubServer;

/** J23 (unfollow): a member leaves the channel's subscription from the channels tab's row menu; server and app both drop it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsFollowJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startStandIn();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.stopStandIn();
    }

    @Test
    public void unfollowFromTheRowMenuReachesTheServerAndTheApp() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> ChannelsJobsTest.texts(main).contains("[Новости Сахарпрома]"), 30));
        assertTrue(server.follows(1002, 4, 5804));

        ChannelsJobsTest.pickFromRowMenu(main, R.id.action_forum_change_channel_subscription);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(ChannelsJobsTest.texts(main), dialog != null && dialog.isShowing());
        View yes = dialog.getWindow().getDecorView().findViewById(2);
        yes.performClick();

        assertTrue(AppHarness.waitFor(() -> !server.follows(1002, 4, 5804), 20));
        // the app learns it from the server's presentity push; 4:5804 is this flavour's default channel, so the tab
        // keeps showing it (an empty presentity falls back to MarketAppInfo.defaultElements)
        assertTrue(AppHarness.waitFor(() -> ForumPresentityHandler.presentityMap != null
                && !ForumPresentityHandler.presentityMap.containsKey(Container.ensureElementByID(5804, 4)), 20));
    }
}
