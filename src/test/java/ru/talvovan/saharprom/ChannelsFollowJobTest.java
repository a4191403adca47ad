package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;

/**
 * Unfollow, follow: a member leaves the channel's subscription from the channels tab's row menu; server and app
 * both drop it. Then, from the row of a channel he is in but does not follow, he follows it; its posts come while online.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsFollowJobTest {
    // a channel petrov is in (so the tab lists it) but does not follow, with a post the app does not get at login
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("channel|5805|Склад|description=Канал склада",
            "link|4:5805|2:1002|1", "post|4:5805|1001|7200|Приёмка|Приёмка свёклы идёт по графику.");

    /** Taps "yes" in the dialog that the row menu's item showed. */
    private static void answerYes() {
        // Finds the button by view id 2 in the newest dialog's decor view. This relies on the
        // dialog opened by the menu pick just before still being the latest one, so no other
        // dialog may open between the pick and this call.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(2).performClick();
    }

    @Test
    public void unfollowFromTheRowMenuReachesTheServerAndTheApp() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> ChannelsJobsTest.texts(main).contains("[Новости Сахарпрома]")
                && ChannelsJobsTest.texts(main).contains("[Склад]"), 30));
        // With both rows shown, the overload that takes the activity uses the first shown menu
        // button that collect reaches; the checks below need that button to belong to 4:5804.
        ChannelsJobsTest.pickFromRowMenu(main, R.id.action_forum_change_channel_subscription);
        answerYes();

        assertTrue(AppHarness.waitFor(() -> !standIn.server().follows(1002, 4, 5804), 20));
        // the app learns it from the server's presentity push; 4:5804 is this flavour's default channel, so the tab
        // keeps showing it (an empty presentity falls back to MarketAppInfo.defaultElements)
        assertTrue(AppHarness.waitFor(() -> ForumPresentityHandler.presentityMap != null
                && !ForumPresentityHandler.presentityMap.containsKey(Container.ensureElementByID(5804, 4)), 20));

        // following 4:5805 from its row ("Нужна подписка") while online brings the channel's post from before the
        // follow, which the app did not get at login, without a reconnect
        List<View> views = new ArrayList<>();
        AppHarness.collect(main.getWindow().getDecorView(), views);
        View menuBtn = null;
        // Scans every collected view and keeps the last shown menu button whose tag names 5805
        // with type 4. When none matches, menuBtn stays null and pickFromRowMenu fails its
        // assertNotNull.
        for (View v : views) {
            if (v.getId() == R.id.forumOneItemPopupMenuBtn && "5805;4".equals(v.getTag()) && v.isShown()) menuBtn = v;
        }
        ChannelsJobsTest.pickFromRowMenu(menuBtn, R.id.action_forum_change_channel_subscription);
        answerYes();
        assertTrue(AppHarness.waitFor(() -> standIn.server().follows(1002, 4, 5805), 20));
        assertTrue(AppHarness.waitFor(() -> AccountJobsTest.count("SELECT COUNT(*) FROM FORUM_MESSAGES WHERE FORUM_ID=5805 AND MSG_SEBJECT=?",
                "Приёмка") > 0, 30));
    }
}
