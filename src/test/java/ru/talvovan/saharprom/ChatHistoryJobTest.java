/*
 * Tests the messages tab for user 1001, with the rule adding user 1003 and a message of theirs
 * from 172800 seconds, two days, ago. The test waits until both conversations are stored locally,
 * opens the tab and checks the adapter's day groups, the rows' texts and the order they are drawn
 * in. It then opens a chat from a row, leaves a draft and checks that the draft shows when the
 * list resumes. Last, two FCM pushes built by push arrive from different senders, and each must
 * appear in its own sender's row. The row helper finds a drawn row by the contact's name.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.google.firebase.messaging.RemoteMessage;

import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MessageHistoryDateGroup;
import ru.talvovan.saharprom.listadapters.MessagesHistoryExpandableListAdapter;
import ru.talvovan.saharprom.utils.PushFcmListenerService;

/**
 * The messages tab lists ivanov's conversations from the stand-in, one day group per date, newest
 * first, each row with the contact, the last message and the unread count; a tap opens the chat, and a draft
 * left there shows in the list on return; new messages that arrive by push from several contacts each show
 * in that contact's row.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryJobTest {

    // a third user whose message is two days old, beside petrov's of half an hour ago (seed.txt)
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("user|1003|sidorov|secret3|Сидор Сидоров|", "msg|1003|1001|172800|Позавчерашний вопрос");

    @Test
    public void messagesTabListsConversationsByDayNewestFirstWithUnreadCounts() throws Exception {
        // Logging in starts the sync; the list is only opened once both conversations are in the
        // local database, so it is built from complete data.
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.dbTexts(1003).contains("Позавчерашний вопрос")
                && ChatTestSupport.dbTexts(1002).contains("Добрый день! Отчёт готов."), 20));
        // The tab is opened straight by its fragment code; the strings "test" and the two true
        // flags are passed through to launchFragment unchanged.
        main.launchFragment(ContactsMainMenuActivity.MESSAGES_HISTORY_FRAGMENT_CODE, null, true, true, "test");
        // Two groups are expected, because the two latest messages fall on different calendar days
        // (half an hour ago and two days ago); waiting for Сидор Сидоров makes sure the older
        // group's row is drawn as well.
        assertTrue(AppHarness.waitFor(() -> {
            ExpandableListView l = main.findViewById(R.id.messagesHistoryList);
            return l != null && l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() == 2
                    && ChatTestSupport.shownTexts(main).contains("Сидор Сидоров");
        }, 20));
        ExpandableListView list = main.findViewById(R.id.messagesHistoryList);

        // Group 0 must be the newer day: user 1002's conversation sits there and user 1003's in
        // group 1, so groups run newest first.
        MessagesHistoryExpandableListAdapter adapter = (MessagesHistoryExpandableListAdapter) list.getExpandableListAdapter();
        MessageHistoryDateGroup newer = (MessageHistoryDateGroup) adapter.getGroup(0);
        MessageHistoryDateGroup older = (MessageHistoryDateGroup) adapter.getGroup(1);
        assertEquals(1002, newer.getMsgByIndex(0).userId);
        assertEquals(1003, older.getMsgByIndex(0).userId);
        // Distinct captions confirm these are really two days, not one day split in two.
        assertNotEquals(newer.getGroupDateAsString(), older.getGroupDateAsString());

        // the rows as shown: group caption, contact, last message, unread count, in this order
        View petrovRow = row(list, "Пётр Петров");
        // The last-message text and the unread count "1" are read from the drawn row, not from the
        // adapter, so they are checked as shown; the count's layout must also be visible.
        assertEquals("Добрый день! Отчёт готов.", ((TextView) petrovRow.findViewById(R.id.messagesHistoryItemText)).getText().toString());
        assertEquals("1", ((TextView) petrovRow.findViewById(R.id.messagesHistoryItemCountText)).getText().toString());
        assertTrue(petrovRow.findViewById(R.id.messagesHistoryItemCountLayout).isShown());
        // shownTexts lists the texts in drawing order, so these index comparisons check caption,
        // rows, caption, rows from top to bottom.
        java.util.List<String> shown = ChatTestSupport.shownTexts(main);
        assertTrue(shown.indexOf(newer.getGroupDateAsString()) < shown.indexOf("Пётр Петров"));
        assertTrue(shown.indexOf("Пётр Петров") < shown.indexOf(older.getGroupDateAsString()));
        assertTrue(shown.indexOf(older.getGroupDateAsString()) < shown.indexOf("Сидор Сидоров"));

        // a tap on the row opens the chat with that contact
        petrovRow.performClick();
        // A row tap only starts an activity; the Robolectric shadow records the intent, which the
        // test checks and later uses to build the chat itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), next.getComponent().getClassName());
        // The contact is passed as the "bundle_param_element" extra in the form "2:1002".
        assertEquals("2:1002", next.getStringExtra("bundle_param_element"));

        // a draft left in the chat is in the list as soon as the list comes back (the chat pauses, the list
        // resumes and reloads, then the chat stops)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The order follows a real return from the chat: the list pauses, the chat starts and gets
        // a draft, the chat pauses and saves the draft, the list resumes and reloads, and only
        // then does the chat stop.
        ActivityController<OtherUserActivity> chat = Robolectric.buildActivity(OtherUserActivity.class, next).setup();
        ((EditText) chat.get().findViewById(R.id.otherUserMessagesTextEdit)).setText("Черновик ответа");
        chat.pause();
        // The list's Activity.performResume is called by reflection because main was not built
        // with a controller; the arguments are true and the reason "back".
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", from(boolean.class, true), from(String.class, "back"));
        // The row's text is the draft with the "Черновик: " prefix, and it must show before the
        // chat is stopped.
        assertTrue(AppHarness.waitFor(() -> ChatTestSupport.shownTexts(main).contains("Черновик: Черновик ответа"), 10));
        chat.stop().destroy();

        // new messages from petrov and from sidorov arrive by FCM push (the server has not sent them yet): when
        // the list comes back, each contact's row shows that contact's pushed message, not only one contact's
        PushFcmListenerService fcm = Robolectric.buildService(PushFcmListenerService.class).create().get();
        // Each push has its own numId (9101, 9102) and sender, so the test can tell whether both
        // are stored and both shown, not just the last one.
        fcm.onMessageReceived(push(1002, "Пётр Петров", 9101, "Пуш от Петрова"));
        fcm.onMessageReceived(push(1003, "Сидор Сидоров", 9102, "Пуш от Сидорова"));
        // isMsgInDB(3, numId) uses 3, the value sent as "serid" in push.
        assertTrue(AppHarness.waitFor(() -> Tables.MSG_PUSH.isMsgInDB(3, 9101) && Tables.MSG_PUSH.isMsgInDB(3, 9102), 20));
        // The list is paused and resumed again so it reloads with the pushed messages.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", from(boolean.class, true), from(String.class, "back"));
        boolean both = AppHarness.waitFor(() -> ChatTestSupport.shownTexts(main).contains("Пуш от Петрова")
                && ChatTestSupport.shownTexts(main).contains("Пуш от Сидорова"), 20);
        // On failure the message lists every text on screen, which shows which contact's row
        // missed its push.
        assertTrue(ChatTestSupport.shownTexts(main).toString(), both);
        // Sidor's row must show Sidor's own push, not the text of the other contact's push.
        assertEquals("Пуш от Сидорова", ((TextView) row(list, "Сидор Сидоров").findViewById(R.id.messagesHistoryItemText)).getText().toString());
    }

    /** An FCM data push of a new message from the sender to ivanov, as the server sends it. */
    private static RemoteMessage push(int senderId, String senderName, int numId, String text) {
        // Every value is a String, as FCM data payloads carry them; timerecv is the current time
        // in whole seconds, and recipientid 1001 is the logged-in user.
        java.util.Map<String, String> data = new java.util.HashMap<>();
        data.put("message_id", "push-" + numId); data.put("msgtype", "4"); data.put("action", "notify");
        data.put("serid", "3"); data.put("numid", String.valueOf(numId)); data.put("senderid", String.valueOf(senderId));
        data.put("recipientid", "1001"); data.put("timerecv", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("message", text); data.put("sendername", senderName);
        // The sender address given to the builder is a fixed value; the tested service only reads
        // the data map set here.
        return new RemoteMessage.Builder("1@gcm.googleapis.com").setData(data).build();
    }

    /**
     * Only rows that are drawn are searched; a row scrolled out of view is not a child, so it ends
     * in the AssertionError.
     */
    private static View row(ExpandableListView list, String userName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.messagesHistoryItemUserName);
            if (name != null && userName.equals(name.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + userName);
    }
}
