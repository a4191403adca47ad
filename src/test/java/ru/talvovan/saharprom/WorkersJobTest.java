/*
 * Follows the push token and push message flows through WorkManager after a real login against the
 * harness server. No work is left to its schedule: the test finds each request by unique name or
 * by tag, runs it by id through WorkManagerImpl.startWork and polls its state. Results are checked
 * in the token body the server stored, in PushKeeper, in the broadcasts Robolectric records and in
 * the notification ini. The same FCM service instance and data map are reused for the second push,
 * after a chat is opened.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.NotificationResponseReceiver;
import ru.talvovan.saharprom.utils.PushFcmListenerService;
import ru.talvovan.saharprom.utils.PushKeeper;
import ru.talvovan.saharprom.utils.SenderAnswerForPushWorker;
import ru.talvovan.saharprom.utils.ServerRequestTokenWorker;
import ru.talvovan.saharprom.utils.UpdateTokenWorker;

/**
 * Background work: after login the app asks Firebase for a push token (no Google services here: the
 * request fails quietly); a token handed on by FCM is registered on the server by the token worker, and the periodic
 * token worker registers it again; a data push of a new message is stored and answered upstream by the answer worker;
 * a notification swiped away is recorded by the response receiver.
 * (The reminders worker is fired in MarksReminderTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class WorkersJobTest {
    /**
     * Gives the test the harness server; pushTokenOf reads the token body it received for a user.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /**
     * The first WorkInfo of a unique work name, or null when nothing was queued under it.
     */
    private static WorkInfo unique(String name) {
        return first(WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name));
    }

    /** The first work of a WorkManager query, or null. */
    private static WorkInfo first(Future<List<WorkInfo>> query) {
        try {
            // Blocks until the query completes; any failure also yields null, so callers that poll
            // simply try again.
            List<WorkInfo> infos = query.get();
            return infos.isEmpty() ? null : infos.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean tokenRequestFailedLogged() {
        // Looks through Robolectric's captured log for an error under PushKeeper.TAG that carries
        // the failure text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PushKeeper.TAG)) {
            if (item.type == Log.ERROR && item.msg.contains("get token task failed")) return true;
        }
        return false;
    }

    @Test
    public void pushTokenIsRegisteredThroughTheTokenWorkers() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(NClient.getIsOnline());
        Context ctx = RuntimeEnvironment.getApplication();

        // online: the app asks Firebase for a token; without Google services that fails, logged, nothing queued
        assertTrue(AppHarness.waitFor(WorkersJobTest::tokenRequestFailedLogged, 30));
        // After the failed request no token is stored and nothing is queued for the server.
        assertEquals("", PushKeeper.getCurrentToken());
        assertEquals(null, unique(ServerRequestTokenWorker.getUniqueServerRequestTokenWorkerRequestName()));
        assertTrue(NClient.getIsOnline());
        assertEquals("", standIn.server().pushTokenOf(1001));

        // FCM hands on a token: stored, the register request and the periodic refresh are queued
        PushFcmListenerService fcm = Robolectric.buildService(PushFcmListenerService.class).create().get();
        // Calling the service's callback directly imitates FCM handing on a new token.
        fcm.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PushKeeper.getCurrentToken());
        String request = ServerRequestTokenWorker.getUniqueServerRequestTokenWorkerRequestName();
        String periodic = UpdateTokenWorker.getUniqueUpdateTokenWorkerRequestName();
        assertTrue(AppHarness.waitFor(() -> unique(request) != null && unique(periodic) != null, 20));
        // The periodic request only waits for its schedule; it runs below only because the test
        // starts it.
        assertEquals(WorkInfo.State.ENQUEUED, unique(periodic).getState());

        // the register worker runs: its POST reaches the server's token endpoint
        WorkManagerImpl.getInstance(ctx).startWork(unique(request).getId().toString());
        assertTrue(AppHarness.waitFor(() -> unique(request).getState() == WorkInfo.State.SUCCEEDED, 20));
        String body = standIn.server().pushTokenOf(1001);
        // The body is matched as text, so the spacing after each colon must match what the worker
        // sends.
        assertTrue(body, body.contains("\"token\": \"fcm-token-1\""));
        assertTrue(body, body.contains("\"expires\": \"86400\""));
        // Empty because no token had been registered before this first request.
        assertTrue(body, body.contains("\"lasttoken\": \"\""));
        assertEquals("fcm-token-1", PushKeeper.getLastRegisteredToken());
        assertTrue(PushKeeper.getLastSuccessTokenTime() > 0);

        // the periodic refresh runs: the same token again, now naming the registered one as the last
        WorkManagerImpl.getInstance(ctx).startWork(unique(periodic).getId().toString());
        // The refresh sends as lasttoken the token the register worker stored, so it must run
        // after that worker.
        assertTrue(AppHarness.waitFor(() -> standIn.server().pushTokenOf(1001).contains("\"lasttoken\": \"fcm-token-1\""), 20));
        assertTrue(standIn.server().pushTokenOf(1001).contains("\"token\": \"fcm-token-1\""));
        assertTrue(NClient.getIsOnline());

        // an FCM data push of a new message from petrov: stored, and the answer worker it queues sends the
        // upstream acknowledgement to Play services (not present here: Robolectric keeps the broadcast)
        Map<String, String> data = new HashMap<>();
        // serid and numid together identify the message, and isMsgInDB is queried with the same 3
        // and 9077.
        data.put("message_id", "push-77"); data.put("msgtype", "4"); data.put("action", "notify");
        data.put("serid", "3"); data.put("numid", "9077"); data.put("senderid", "1002"); data.put("recipientid", "1001");
        data.put("timerecv", String.valueOf(System.currentTimeMillis() / 1000)); data.put("message", "Привет из пуша");
        data.put("sendername", "Петров");
        // A data-only message built locally is passed straight to the listener service.
        fcm.onMessageReceived(new RemoteMessage.Builder("1@gcm.googleapis.com").setData(data).build());
        assertTrue(AppHarness.waitFor(() -> Tables.MSG_PUSH.isMsgInDB(3, 9077), 20));
        String tag = SenderAnswerForPushWorker.class.getName();
        // WorkManager tags each request with its worker's class name, so the answer worker is
        // found without knowing its id.
        assertTrue(AppHarness.waitFor(() -> byTag(tag) != null, 20));
        WorkManagerImpl.getInstance(ctx).startWork(byTag(tag).getId().toString());
        assertTrue(AppHarness.waitFor(() -> byTag(tag).getState().isFinished(), 20));
        assertEquals(WorkInfo.State.SUCCEEDED, byTag(tag).getState());
        // The loop keeps the last SEND broadcast, so the newest answer is the one checked.
        Intent sent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.google.android.gcm.intent.SEND".equals(i.getAction())) sent = i;
        assertEquals("com.google.android.gms", sent.getPackage());
        assertEquals(PushKeeper.getProjectAddressForSendingMessage(), sent.getStringExtra("google.to"));
        // The answer id is the push id with -answer added, and the original id travels in an extra
        // of its own.
        assertEquals("push-77-answer", sent.getStringExtra("google.message_id"));
        assertEquals("push-77", sent.getStringExtra("original_message_id"));

        // the user swipes a shown notification away: its delete intent reaches the response receiver, which
        // records the newest event date of that type in the ini
        Intent swiped = null;
        // Takes the saved intent of the last shown notification that has a delete intent; the
        // receiver is then called with it directly instead of through a real swipe.
        for (Notification n : shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (n.deleteIntent != null) swiped = shadowOf(n.deleteIntent).getSavedIntent();
        // Both extras are strings and are parsed here; the date the receiver stores must equal the
        // one the intent carries.
        int type = Integer.parseInt(swiped.getStringExtra("nrr_start_obj_type"));
        long date = Long.parseLong(swiped.getStringExtra("nrr_notification_type_max_date"));
        assertTrue(date > 0);
        new NotificationResponseReceiver().onReceive(ctx, swiped);
        assertEquals(date, ApplicationNotificationManager.getMaxActualEventDateForNotificationTypeFromIni(type));

        // ivanov opens petrov's chat, which postpones notifications of petrov's messages while it shows; a push of
        // petrov's next message arriving meanwhile is stored and still answered upstream (every push is answered)
        main.showMsgsWithUser(1002, true);
        // The chat activity is built from the intent the app just started, because Robolectric
        // does not start activities by itself.
        Robolectric.buildActivity(OtherUserActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        assertTrue(AppHarness.waitFor(() -> ApplicationNotificationManager.notificationForElementPostponed(1, 1002, 2), 20));
        // Only the id, number and text change; the rest of the map, including sender 1002, is
        // reused from the first push.
        data.put("message_id", "push-78"); data.put("numid", "9078"); data.put("message", "Пуш в открытый чат");
        fcm.onMessageReceived(new RemoteMessage.Builder("1@gcm.googleapis.com").setData(data).build());
        assertTrue(AppHarness.waitFor(() -> Tables.MSG_PUSH.isMsgInDB(3, 9078), 20));
        // The first answer work has already succeeded, so the new one is found as the only
        // unfinished work of that tag.
        assertTrue("push-78 is not answered", AppHarness.waitFor(() -> unfinishedByTag(tag) != null, 20));
        WorkManagerImpl.getInstance(ctx).startWork(unfinishedByTag(tag).getId().toString());
        // null here means the work finished, or that the query failed.
        assertTrue(AppHarness.waitFor(() -> unfinishedByTag(tag) == null, 20));
        sent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.google.android.gcm.intent.SEND".equals(i.getAction())) sent = i;
        assertEquals("push-78", sent.getStringExtra("original_message_id"));
    }

    /** A work of the tag that has not finished yet, or null. */
    private static WorkInfo unfinishedByTag(String tag) {
        // Returns the first work of the tag whose state is not final; an error in the query also
        // gives null.
        try {
            for (WorkInfo info : WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get())
                if (!info.getState().isFinished()) return info;
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static WorkInfo byTag(String tag) {
        return first(WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag));
    }
}
