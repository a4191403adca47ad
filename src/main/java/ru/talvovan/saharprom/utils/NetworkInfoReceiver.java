/*
 * Keeps one registered receiver per process, created through getInstance, and remembers the
 * connectivity state between broadcasts. onReceive compares NClient.checkInnet with that state and
 * acts only on a change to connected. It posts the message and queues reconnectIfWaiting as a
 * OneThread task instead of doing client work inside onReceive.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NetworkChangeReceiver;
import ru.talvovan.saharprom.network.RVS;

/**
 * Application-wide connectivity listener. It is the NetworkChangeReceiver (which logs the
 * networks) registered once for CONNECTIVITY_ACTION on the application context; when the device
 * goes back online it posts RM_CONNECTIVITY_CHANGED (51) and lets a waiting NClient reconnect
 * at once instead of waiting for its next reconnect attempt.
 */
public class NetworkInfoReceiver extends NetworkChangeReceiver {

    private static final String TAG = "NIR";

    /**
     * Set only after registration succeeds, so a failed call is tried again by the next
     * getInstance.
     */
    private static NetworkInfoReceiver instance = null;

    /**
     * null until the first broadcast (the sticky one delivered on registration).
     */
    private Boolean lastConnected = null;

    private NetworkInfoReceiver() {
    }

    public static synchronized NetworkInfoReceiver getInstance() {
        if (instance == null) {
            NetworkInfoReceiver receiver = new NetworkInfoReceiver();
            Context context = ApplicationCustom.getAppContext();
            if (context == null) {
                RVSLog.logWarning(TAG, "getInstance: no app context, receiver not registered");
                // The returned receiver is neither registered nor kept, so it gets no broadcasts.
                return receiver;
            }
            try {
                context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                instance = receiver;
                RVSLog.logInfo(TAG, "registered");
            } catch (Exception e) {
                RVSLog.logError(TAG, "getInstance: register failed", e);
                return receiver;
            }
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // The state comes from NClient, not from the intent extras.
        boolean connected = NClient.checkInnet();
        Boolean previous = lastConnected;
        // Stored before the checks, so every broadcast updates the state, even one that triggers
        // nothing.
        lastConnected = connected;

        if (previous == null) {
            // The sticky broadcast at registration only tells the current state.
            return;
        }
        if (previous.booleanValue() == connected) {
            return;
        }

        RVSLog.logInfo(TAG, String.format("connectivity changed: connected=%s", String.valueOf(connected)));
        // Losing the network is only logged. Nothing is posted and no reconnect is queued.
        if (!connected) {
            return;
        }

        RVSHandler.post(RVSHandler.RM_CONNECTIVITY_CHANGED);
        // Queued rather than run here, so the client restart happens as a OneThread task.
        OneThread.addTask(new Runnable() {
            @Override
            public void run() {
                reconnectIfWaiting();
            }
        });
    }

    /**
     * Same conditions as NClient's own reconnect task: a known user, an active application and a
     * client that is waiting or reconnecting.
     */
    private static void reconnectIfWaiting() {
        try {
            NClient client = NClient.getInstance();
            if (client == null || client.getUser() == null) {
                return;
            }
            if (!RVS.getIsApplicationActive()) {
                RVSLog.logInfo(TAG, "network back, application not active -> no reconnect");
                return;
            }
            int status = client.getStatus();
            // Clients in any other status are left alone.
            if (status == NClient.IS_WAIT || status == NClient.IS_RECONNECTING) {
                RVSLog.logInfo(TAG, "network back -> restart client");
                client.restart("NetworkInfoReceiver");
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed, so the task never throws.
            RVSLog.logError(TAG, "reconnectIfWaiting", e);
        }
    }
}
