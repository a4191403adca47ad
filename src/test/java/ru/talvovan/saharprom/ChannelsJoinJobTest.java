package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.stub.StubServer;

/**
 * J25: a member leaves the channel's community from the channel row's menu ("Покинуть", as the server's join
 * actions name it), without keeping the channel subscription; the stand-in drops the membership and the app
 * shows the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsJoinJobTest {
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
    public void leavingFromTheRowMenuReachesTheServerAndShowsItsAnswer() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("petrov", "secret2");
        main.launchFragment(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> ChannelsJobsTest.texts(main).contains("[Новости Сахарпрома]"), 30));
        assertTrue(server.follows(1002, 4, 5804));

        // the menu opens once the server has told the join actions
        ChannelsJobsTest.pickFromRowMenu(main, R.id.action_forum_change_position_in_entity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(ChannelsJobsTest.texts(main), dialog != null && dialog.isShowing());
        CheckBox keep = dialog.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
        keep.setChecked(false);
        dialog.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();

        assertTrue(AppHarness.waitFor(() -> !server.follows(1002, 4, 5804), 20));
        assertTrue(AppHarness.waitFor(() -> "Выход прошел успешно".equals(ShadowToast.getTextOfLatestToast()), 20));
    }
}
