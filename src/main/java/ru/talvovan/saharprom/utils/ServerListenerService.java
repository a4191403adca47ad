/*
 * An abstract base for a started, unbound service. Its shown behaviour is logging its lifecycle
 * and managing an optional wake lock. wakeUpDevice keeps at most one lock in the wakeLock field,
 * releasing any held one before deciding whether to take a new one. onTaskRemoved uses it to
 * release the lock and then stops the service.
 */
package ru.talvovan.saharprom.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import ru.talvovan.saharprom.network.RVS;

public abstract class ServerListenerService extends Service {
    public ServerListenerService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RVSLog.logDebug("ServerListenerService", "Service Started");
        return START_NOT_STICKY; //Service will not automatically restart
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        RVSLog.logDebug("ServerListenerService", "Service Destroyed");
    }


    private boolean isDeviceAwake(){
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Below API 20 (KITKAT_WATCH), isScreenOn is used; from 20 on, isInteractive reports
        // whether the device is ready for interaction.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.KITKAT_WATCH){
            return powerManager.isScreenOn();
        }else {
            return powerManager.isInteractive();
        }
    }

    /**
     * Null whenever no lock is held; only wakeUpDevice assigns it.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Эта функция позволяет включить или отключить
     * экран во время работы сервиса прослушивания;
     * @param enable - true - включить экран;
     *                 false - не включать экран;
     */
    private void wakeUpDevice(boolean enable) {
        // Releasing first means each call ends with either no lock or exactly one freshly acquired
        // lock.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        // A lock is taken only when enabling while the device is not awake. With enable true and
        // the screen already on, the old lock is released and nothing new is acquired.
        if((enable) && (!isDeviceAwake())) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the tag comes
            // from RVS.getAppWakelock.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    RVS.getAppWakelock("ServerListenerService")
            );
            // Acquired without a timeout, so the lock is held until the next wakeUpDevice call.
            wakeLock.acquire();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        RVSLog.logError("ServerListenerService", "END");
        //Закрываем wakelock
        wakeUpDevice(false);
        //Закрываем сервис
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is reachable only through start
        // commands.
        return null;
    }
}
