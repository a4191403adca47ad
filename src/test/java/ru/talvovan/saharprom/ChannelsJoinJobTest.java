package ru.talvovan.saharprom;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A member leaves the channel's community from the channel row's menu ("Покинуть", as the server's join
 * actions name it), keeping the channel subscription ("Оставить подписку"); the stand-in drops the membership,
 * keeps the subscription, and the app shows the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsJoinJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void leavingFromTheRowMenuReachesTheServerAndShowsItsAnswer() throws Exception {
        // the menu opens once the server has told the join actions
        Dialog dialog = ChannelsJobsTest.rowMenuDialogAsPetrov(standIn.server(), R.id.action_forum_change_position_in_entity);
        CheckBox keep = dialog.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
        // Ticking this box is what keeps the subscription; the final follows assertion depends on
        // it.
        keep.setChecked(true);
        dialog.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();

        assertTrue(AppHarness.waitFor(() -> "Выход прошел успешно".equals(ShadowToast.getTextOfLatestToast()), 20));
        assertTrue("the channel subscription stays", standIn.server().follows(1002, 4, 5804));
    }
}
