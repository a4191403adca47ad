package ru.talvovan.saharprom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.BlacklistComplaintController;

/**
 * ivanov blacklists petrov (the stand-in stores the list, the blacklist screen lists him),
 * complains about him from his screen's options (the complaint reaches the stand-in's endpoint), then
 * takes him off the list again.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsBlacklistJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    private String standInBlacklist() {
        // The server's stored blacklist object for user 1001. Null before the app has sent one
        // becomes "", so the contains checks below just keep polling.
        String s = standIn.server().objectText(BlacklistComplaintController.getBlacklistMsgType(), 1001);
        return s == null ? "" : s;
    }

    @Test
    public void blacklistAndComplaintReachTheStandIn() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // Waiting for petrov's name confirms his catalog element has loaded before his screen is
        // opened.
        Element petrov = Container.ensureElementByID(1002, 2);
        assertTrue(AppHarness.waitFor(() -> "Пётр Петров".equals(petrov.getName()), 30));

        // complain about him from his screen's options; asked whether to blacklist him too, the user says yes
        main.showMsgsWithUser(1002, true);
        // showMsgsWithUser only requests the screen; startNext builds the activity it started.
        Activity user = PagesSupport.startNext(main);
        ChannelsReadingJobTest.pickOption(user, "Пожаловаться");
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        ((EditText) d.findViewById(R.id.addComplaintToUserDialogOwnMessageEditText)).setText("Рассылает рекламу");
        d.findViewById(R.id.addComplaintToUserDialogBtnOk).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirm button must open a second dialog, so the latest dialog has to differ from
        // the complaint dialog.
        assertTrue(ask != d && ask.isShowing());
        ask.findViewById(2).performClick();
        // the type is the first one (Спам), the own text comes with petrov's last message (the box is ticked)
        assertTrue(AppHarness.waitFor(() -> standIn.server().complaints().contains(
                "1001 -> 1002 [spam] Рассылает рекламу\r\nПоследнее сообщение:\r\nДобрый день! Отчёт готов."), 30));

        // the stand-in stores the blacklist, the blacklist screen lists him
        assertTrue(AppHarness.waitFor(() -> standInBlacklist().contains("1002;"), 30));
        // The activity is built only after the server holds the list, so the screen loads a list
        // that already includes petrov.
        Activity bl = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        assertTrue(AppHarness.waitFor(() -> ContactsJobsTest.visibleTexts(bl).contains("Пётр Петров"), 10));

        // take him off the list
        BlacklistComplaintController.uiAlterUserInBlacklist(1002, false);
        assertTrue(AppHarness.waitFor(() -> !standInBlacklist().contains("1002"), 30));
    }
}
