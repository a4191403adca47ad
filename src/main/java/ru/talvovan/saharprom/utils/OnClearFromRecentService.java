/*
 * A started, unbound service that logs its lifecycle. When the app's task is removed from recents,
 * it cancels alarms and notifications and then stops itself.
 */
package ru.talvovan.saharprom.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.talvovan.saharprom.network.RVS;

public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RVSLog.logDebug("ClearFromRecentService", "Service Started");
        RVSLog.logServiceMsg("service started");
        // START_NOT_STICKY: if the system kills the service, it is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RVSLog.logDebug("ClearFromRecentService", "Service Destroyed");
        RVSLog.logWarning("ClearFromRecentService", "application destroyed");
        RVSLog.logServiceMsg("app destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            RVSLog.logError("ClearFromRecentService", "END");

            RVSLog.logWarning("ClearFromRecentService", "application removed");
            RVSLog.logServiceMsg("app removed");

            // Alarms are removed first, then notifications. If either throws, the exception is
            // logged and the remaining steps, stopSelf included, are skipped.
            Alarmer.removeAlarmerOnAppEnd();

            //убираем уведомления
            RVS.removeNotifications();

            stopSelf();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);

            RVSLog.logError("ClearFromRecentService", "OnClearFromRecentService.onTaskRemoved except", e);
        }
    }
}
