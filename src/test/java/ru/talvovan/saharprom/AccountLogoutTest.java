/*
 * Logs out from this device through the main menu's user pop-up, three times in one process. The
 * first logout must clear the saved login and set user 1001 offline on the server. The launcher
 * then shows the login dialog, and the same user, logged in again, receives a new message into the
 * database and the open message-history list. After a second logout user 1002 logs in, opens the
 * chat from the contacts tab, and sends a text and a photo. Each must appear as its own
 * acknowledged row, and the photo's row must open the image viewer.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.listadapters.MessageItemClass;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.subscr.MsgSubscr;

/**
 * Log out from this device (main menu, user pop-up): the saved login is dropped, the user goes offline and the
 * launcher opened again in the same process asks for a login; the same user logging in there again gets a new
 * message pushed into the database and the "Переписка" list with no chat opened; after a second log out, another
 * user logging in there gets his contacts and chats, and what he sends shows in rows of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountLogoutTest {

    /**
     * Gives access to the stub server, used to read online state and message history and to push a
     * message from user 1002.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void logOutFromThisDeviceForgetsTheLogin() throws Exception {
        // launchAndLogIn returns the activity in front after login, and exitThisDevice needs it as
        // a BaseActivity.
        BaseActivity hub = (BaseActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(NClient.getIsOnline());
        // a session that could be resumed: all parts online once, and only its server dialed (the stand-in answers
        // under every name, FastGoOnlineJob resumes only on the one it had)
        assertTrue(AppHarness.waitFor(() -> NClient.getInstance().allowFastReconnect, 30));
        NClient.servers.keySet().retainAll(java.util.Collections.singleton(NClient.lastConnectedServer.split(":")[0]));

        // From here on the login may only come back through the dialog.
        exitThisDevice(hub);
        // A fresh NUser loaded from the stored settings shows what a later start would find;
        // enoughDataToLogin must be false after the logout.
        NClient.NUser saved = new NClient.NUser();
        saved.loadFromIni(false);
        assertFalse("no saved login to log in with", saved.enoughDataToLogin());
        assertTrue("offline on the server", AppHarness.waitFor(() -> !standIn.server().isOnline(1001), 10));
        assertFalse(NClient.getIsOnline());

        // the launcher again, in the same process, and ivanov again: a full session, not the dropped one resumed,
        // so petrov's new message is pushed in at once
        ContactsMainMenuActivity again = (ContactsMainMenuActivity) AppHarness.launch();
        // The dialog is polled for because the relaunched screen shows it asynchronously.
        assertTrue(AppHarness.waitFor(BaseActivity::isLoginDialogVisible, 10));
        AppHarness.submitLoginDialog("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(NClient::getIsOnline, 30));
        // Opens the message-history fragment, so the pushed message must show in that list as well
        // as in the database.
        again.launchFragment(ContactsMainMenuActivity.MESSAGES_HISTORY_FRAGMENT_CODE, null, true, true, "test");
        // Sent by the stub server from 1002 to 1001 after login. It can only arrive by a push to
        // the live session, not as part of the login's initial sync.
        standIn.server().sendMessage(1002, 1001, "Иван, вы снова здесь?");
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.dbTexts(1002).contains("Иван, вы снова здесь?")
                && ChatTestSupport.shownTexts(again).contains("Иван, вы снова здесь?"), 15));
        // Second logout, so the next launch can log in as the other seeded user.
        exitThisDevice(again);
        assertTrue(AppHarness.waitFor(() -> !standIn.server().isOnline(1001), 10));

        // the launcher again, and petrov
        Activity main = AppHarness.launch();
        assertTrue(AppHarness.waitFor(BaseActivity::isLoginDialogVisible, 10));
        // A full second with the dialog up; the client must still be offline, so nothing logged in
        // by itself after the logout.
        AppHarness.idle(1000);
        assertFalse(NClient.getIsOnline());
        AppHarness.submitLoginDialog("petrov", "secret2");
        assertTrue(AppHarness.waitFor(NClient::getIsOnline, 30));
        // The session now belongs to user 1002, not the user 1001 the client had before.
        assertEquals(1002, NClient.currentUserID());
        assertTrue("petrov's contacts", AppHarness.waitFor(() -> StandInLoginTest.groupChildren().contains("1001")
                && ContactsJobsTest.viewOfRow(main, "Иван Иванов", R.id.ContactsUserName) != null, 30));

        // his chat with ivanov from the contacts tab: a text and a photo
        ContactsJobsTest.viewOfRow(main, "Иван Иванов", R.id.ContactsUserName).performClick();
        // The row click starts OtherUserActivity; PagesSupport.startNext builds the started
        // activity so the test can drive it.
        Activity chat = PagesSupport.startNext(main);
        assertTrue(String.valueOf(chat), chat instanceof OtherUserActivity);
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.shownTexts(chat).contains("Добрый день! Отчёт готов."), 10));
        ((EditText) chat.findViewById(R.id.otherUserMessagesTextEdit)).setText("Привет, Иван");
        chat.findViewById(R.id.otherUserMessagesSendBtn).performClick();
        // The stub server's message history for 1002 to 1001 must now hold the typed text.
        assertTrue(AppHarness.waitFor(() -> standIn.server().messagesBetween(1002, 1001).contains("Привет, Иван"), 15));

        ChatTestSupport.attachRedPhoto(chat);
        // The photo is sent as a message holding image markup with the stub's upload URL prefix,
        // and lastSent returns the newest such message, kept for the row checks.
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.lastSent(standIn.server(), 1002, 1001).contains("[img]https://uploads.example/files/"), 20));
        String photoMsg = ChatTestSupport.lastSent(standIn.server(), 1002, 1001);

        // both acknowledged, each in its own row with its own text; the photo's row opens the image viewer
        ListView list = chat.findViewById(R.id.otherUserMessagesHistoryList);
        // Each message must appear exactly once and be acknowledged; sentRows gives 0 while a
        // matching row is not yet in the sent state.
        assertTrue(AppHarness.waitFor(() -> sentRows(list, "Привет, Иван") == 1 && sentRows(list, photoMsg) == 1, 15));
        // The two newest rows are the text and then the photo, in sending order, and they must
        // carry different msgIncrementId values.
        MessageItemClass text = (MessageItemClass) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
        MessageItemClass pic = (MessageItemClass) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("Привет, Иван", text.textOfMsg);
        assertEquals(photoMsg, pic.textOfMsg);
        assertNotEquals(text.msgIncrementId, pic.msgIncrementId);
        // The photo's row is last, so its first link is tapped.
        tapLinkInLastRow(list);
        Activity viewer = PagesSupport.startNext(chat);
        assertTrue(String.valueOf(viewer), viewer instanceof ImgViewerActivity);
        // The viewer gets its URLs as extras named IMG_URL_PREFIX_NAME plus an index; index 0 must
        // be a URL taken from the photo message.
        String shown = viewer.getIntent().getStringExtra(ImgViewerActivity.IMG_URL_PREFIX_NAME + "0");
        assertTrue(shown, shown.startsWith("https://uploads.example/files/") && photoMsg.contains(shown));
    }

    /** "Выйти на этом устройстве" from the main menu's user pop-up; the screens close. */
    static void exitThisDevice(BaseActivity hub) throws InterruptedException {
        // Opens the main menu dialog, taps its drop-down, then picks the "this device" item from
        // the pop-up that appears. The caller's activity must be finishing afterwards.
        hub.showMainMenu(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.activityMainMenuDropDown).performClick();
        AccountStatusJobsTest.clickPopupMenuItem(R.id.main_menu_user_exit_this_device);
        assertTrue("the screens close", hub.isFinishing());
    }

    /** The chat list's rows with this text, all of them acknowledged by the server (0 while one is not). */
    private static int sentRows(ListView list, String text) {
        // Counts the adapter items whose textOfMsg equals the text. It returns 0 as soon as one of
        // them is not in SER_MSG_STATUS_SENDED, so the count only rises once every copy is
        // acknowledged; duplicates make it above 1.
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MessageItemClass m = (MessageItemClass) list.getAdapter().getItem(i);
            if (!text.equals(m.textOfMsg)) continue;
            if (m.readStatusAsInt != MsgSubscr.SER_MSG_STATUS_SENDED) return 0;
            n++;
        }
        return n;
    }

    /** A finger's tap on the first link of the chat list's last row. */
    private static void tapLinkInLastRow(ListView list) {
        // Measures and lays out the list at 480 by 4000 pixels so its rows exist as children with
        // a text Layout. This needs the native graphics mode the class runs in.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The last child is the newest row; its msgText holds the Spanned text with the URLSpan.
        TextView row = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.msgText);
        Spanned s = (Spanned) row.getText();
        int start = s.getSpanStart(s.getSpans(0, s.length(), URLSpan.class)[0]);
        Layout layout = row.getLayout();
        int line = layout.getLineForOffset(start);
        // The tap point is 2 pixels right of where the first link starts, vertically in the middle
        // of that line, both offset by the view's padding. The point falls inside the link's first
        // character and not on its edge.
        float x = row.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start) + 2;
        float y = row.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up event at the same instant and spot, given straight to the row's
        // onTouchEvent, form a tap.
        row.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
}
