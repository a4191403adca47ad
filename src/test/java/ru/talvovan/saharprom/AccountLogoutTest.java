package ru.talvovan.saharprom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.network.NClient;

/** J5 log out from this device (main menu, user pop-up): the saved login is dropped, the user goes offline and the next start asks again. */
@RunWith(RobolectricTestRunner.class)
public class AccountLogoutTest {

    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void logOutFromThisDeviceForgetsTheLogin() throws Exception {
        BaseActivity hub = (BaseActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(NClient.getIsOnline());

        hub.showMainMenu(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.activityMainMenuDropDown).performClick();
        AccountStatusJobsTest.clickPopupMenuItem(R.id.main_menu_user_exit_this_device);
        assertTrue("the screens close", hub.isFinishing());
        NClient.NUser saved = new NClient.NUser();
        saved.loadFromIni(false);
        assertFalse("no saved login to log in with", saved.enoughDataToLogin());
        assertTrue("offline on the server", AppHarness.waitFor(() -> !standIn.server().isOnline(1001), 10));
        assertFalse(NClient.getIsOnline());

        AccountJobsTest.restartProcess();
        AppHarness.launch();
        assertTrue(AppHarness.waitFor(BaseActivity::isLoginDialogVisible, 10));
        AppHarness.idle(1000);
        assertFalse(NClient.getIsOnline());
    }
}
