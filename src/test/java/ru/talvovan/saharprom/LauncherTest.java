package ru.talvovan.saharprom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherStartsAndAsksForLoginWhenNoUserIsSaved() throws Exception {
        assertTrue(AppHarness.launch() instanceof ContactsMainMenuActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(BaseActivity.isLoginDialogVisible());
    }
}
