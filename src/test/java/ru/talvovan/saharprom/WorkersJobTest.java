package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.utils.PushFcmListenerService;
import ru.talvovan.saharprom.utils.PushKeeper;
import ru.talvovan.saharprom.utils.ServerRequestTokenWorker;
import ru.talvovan.saharprom.utils.UpdateTokenWorker;
import ru.talvovan.stub.StubServer;

/**
 * §4 background work (issue 17): after login the app asks Firebase for a push token (no Google services here: the
 * request fails quietly); a token handed on by FCM is registered on the server by the token worker, and the periodic
 * token worker registers it again. (The reminders worker is fired in MarksReminderTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class WorkersJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startStandIn();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.stopStandIn();
    }

    private static WorkInfo unique(String name) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get();
            return infos.isEmpty() ? null : infos.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean tokenRequestFailedLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PushKeeper.TAG)) {
            if (item.type == Log.ERROR && item.msg.contains("get token task failed")) return true;
        }
        return false;
    }

    @Test
    public void pushTokenIsRegisteredThroughTheTokenWorkers() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(NClient.getIsOnline());
        Context ctx = RuntimeEnvironment.getApplication();

        // online: the app asks Firebase for a token; without Google services that fails, logged, nothing queued
        assertTrue(AppHarness.waitFor(WorkersJobTest::tokenRequestFailedLogged, 30));
        assertEquals("", PushKeeper.getCurrentToken());
        assertEquals(null, unique(ServerRequestTokenWorker.getUniqueServerRequestTokenWorkerRequestName()));
        assertTrue(NClient.getIsOnline());
        assertEquals("", server.pushTokenOf(1001));

        // FCM hands on a token: stored, the register request and the periodic refresh are queued
        PushFcmListenerService fcm = Robolectric.buildService(PushFcmListenerService.class).create().get();
        fcm.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PushKeeper.getCurrentToken());
        String request = ServerRequestTokenWorker.getUniqueServerRequestTokenWorkerRequestName();
        String periodic = UpdateTokenWorker.getUniqueUpdateTokenWorkerRequestName();
        assertTrue(AppHarness.waitFor(() -> unique(request) != null && unique(periodic) != null, 20));
        assertEquals(WorkInfo.State.ENQUEUED, unique(periodic).getState());

        // the register worker runs: its POST reaches the server's token endpoint
        WorkManagerImpl.getInstance(ctx).startWork(unique(request).getId().toString());
        assertTrue(AppHarness.waitFor(() -> unique(request).getState() == WorkInfo.State.SUCCEEDED, 20));
        String body = server.pushTokenOf(1001);
        assertTrue(body, body.contains("\"token\": \"fcm-token-1\""));
        assertTrue(body, body.contains("\"expires\": \"86400\""));
        assertTrue(body, body.contains("\"lasttoken\": \"\""));
        assertEquals("fcm-token-1", PushKeeper.getLastRegisteredToken());
        assertTrue(PushKeeper.getLastSuccessTokenTime() > 0);

        // the periodic refresh runs: the same token again, now naming the registered one as the last
        WorkManagerImpl.getInstance(ctx).startWork(unique(periodic).getId().toString());
        assertTrue(AppHarness.waitFor(() -> server.pushTokenOf(1001).contains("\"lasttoken\": \"fcm-token-1\""), 20));
        assertTrue(server.pushTokenOf(1001).contains("\"token\": \"fcm-token-1\""));
        assertTrue(NClient.getIsOnline());
    }
}
