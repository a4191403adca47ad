/*
 * Runs the post-boot work in the background for newer Android versions: it refreshes the push
 * token, reloads reminders and recalculates the badge. DeviceBootCompletedReceiver queues the work
 * through enqueueWork.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import ru.talvovan.saharprom.subscr.MarksSubscriber;

public class DeviceBootJobService extends JobIntentService
{
    /**
     * JobIntentService requires every enqueue for this class to use the same job ID.
     */
    public static final int DEVICE_BOOT_JOB_ID = 19;

    public static void enqueueWork(Context context, Intent work)
    {
        // A failed enqueue is logged and not thrown, so the boot work is silently skipped.
        try
        {
            enqueueWork(context, DeviceBootJobService.class, DEVICE_BOOT_JOB_ID, work);
        }
        catch (Exception e)
        {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("DBJS", "DeviceBootJobService.enqueueWork except", e);
        }

    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        // An exception in any step skips the steps after it.
        try
        {
            RVSLog.logServiceMsg("dbjs after device boot run");
            PushKeeper.runUpdateToken(this, "service.dbjs", true, true);
            MarksSubscriber.reloadReminders(true);
            ApplicationNotificationManager.invalidateApplicationBadgeCount("dbjs after device boot run");
        }
        catch (Exception e)
        {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("DBJS", "DeviceBootJobService.onHandleWork except", e);
        }
    }
}
