/*
 * Handles the boot-completed and reboot broadcasts by running the post-boot work: log a service
 * message, refresh the push token, reload reminders and recalculate the app badge count. Where RVS
 * reports the device version valid for Android O, the same work is handed to DeviceBootJobService
 * instead of running inside the receiver. Both broadcast actions are treated the same way, and any
 * exception is logged and swallowed.
 */
package ru.talvovan.saharprom.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MarksSubscriber;

/**
 *  Обработка после перезагрузки телефона:
 *      - проверка токена пушей
 */
public class DeviceBootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // A null intent is only logged; the null action below then skips all work.
            if (intent != null)
                RVSLog.logDebug("BOOT", "DeviceBootCompletedReceiver onReceive -> " + intent.toString());
            else
                RVSLog.logDebug("BOOT", "DeviceBootCompletedReceiver onReceive -> no intent");

            String action = intent != null ? intent.getAction() : null;
            if (action != null)
            {
                if (action.equals(Intent.ACTION_BOOT_COMPLETED))
                {
                    if (RVS.isVersionValid(Build.VERSION_CODES.O))
                    {
                        //на Android O и выше работа выполняется через JobIntentService
                        DeviceBootJobService.enqueueWork(context, new Intent());
                    }
                    else
                    {
                        // These four steps repeat DeviceBootJobService.onHandleWork, so a change
                        // to one should be made in both.
                        RVSLog.logServiceMsg("dbcr after device boot run");
                        PushKeeper.runUpdateToken(context, "service.deviceBootReceive", true, true);
                        MarksSubscriber.reloadReminders(true);
                        ApplicationNotificationManager.invalidateApplicationBadgeCount("dbcr after device boot run");
                    }
                }
                else if (action.equals(Intent.ACTION_REBOOT))
                {
                    if (RVS.isVersionValid(Build.VERSION_CODES.O))
                    {
                        //на Android O и выше работа выполняется через JobIntentService
                        DeviceBootJobService.enqueueWork(context, new Intent());
                    }
                    else
                    {
                        RVSLog.logServiceMsg("dbcr after device boot run");
                        PushKeeper.runUpdateToken(context, "service.deviceBootReceive", true, true);
                        MarksSubscriber.reloadReminders(true);
                        ApplicationNotificationManager.invalidateApplicationBadgeCount("dbcr after device boot run");
                    }
                }
            }
        }
        catch (Exception e)
        {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("BOOT", "DeviceBootCompletedReceiver.onReceive except", e);
        }
    }

}
