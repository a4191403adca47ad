/*
 * Checks the manifest's receiver wiring by asking the package manager which receivers resolve for
 * the boot, reboot and connectivity broadcasts. It then exercises the keep-status alarm and the
 * boot receiver against Robolectric's shadow AlarmManager and JobScheduler. The alarm steps must
 * run in order: schedule, inspect, cancel, then fire the receiver by hand and find a new alarm.
 * Without the cancel, the later check could not tell a rescheduled alarm from the first one.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.talvovan.saharprom.network.NetworkChangeReceiver;
import ru.talvovan.saharprom.utils.BackgroundKeepStatusReceiver;
import ru.talvovan.saharprom.utils.DeviceBootCompletedReceiver;
import ru.talvovan.saharprom.utils.DeviceBootJobService;

/** Background work: the receivers are registered in the manifest and do their work when fired. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private static List<String> receiversFor(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's receivers. Their class names are returned so
        // the checks can use contains.
        Intent i = new Intent(action).setPackage(app.getPackageName());
        List<String> r = new ArrayList<>();
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(i, 0)) r.add(ri.activityInfo.name);
        return r;
    }

    @Test
    public void receiversAreRegisteredAndTheKeepStatusAlarmReschedulesItself() throws Exception {
        assertTrue(receiversFor(Intent.ACTION_BOOT_COMPLETED).contains(DeviceBootCompletedReceiver.class.getName()));
        assertTrue(receiversFor(Intent.ACTION_REBOOT).contains(DeviceBootCompletedReceiver.class.getName()));
        assertTrue(receiversFor("android.net.conn.CONNECTIVITY_CHANGE").contains(NetworkChangeReceiver.class.getName()));
        Application app = RuntimeEnvironment.getApplication();
        // The keep-status receiver is looked up by component name rather than by action; the
        // alarm's intent, checked below, names this component explicitly.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, BackgroundKeepStatusReceiver.class), 0));

        // the keep-status alarm: set 3 minutes ahead, and set again each time it fires
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        BackgroundKeepStatusReceiver.restartKeepStatusReceiver();
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertNotNull(first);
        // The shadow PendingIntent keeps the intent it wraps, so the test can check where the
        // alarm would deliver and then pass the same intent to the receiver by hand.
        Intent fired = shadowOf(first.operation).getSavedIntent();
        assertEquals(BackgroundKeepStatusReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(BackgroundKeepStatusReceiver.KEEP_STATUS_RECEIVER_INTENT_TAG, fired.getAction());
        // Trigger time minus now. Three minutes is 180000 ms, and the lower bound of 170000 allows
        // up to 10 s between scheduling and this line.
        long due = first.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(due > 170_000 && due <= 180_000);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(first.operation);
        assertEquals(null, alarms.getNextScheduledAlarm());
        new BackgroundKeepStatusReceiver().onReceive(app, fired);
        // A short idle lets work that the receiver posted to the main looper run before the
        // schedule is checked.
        AppHarness.idle(100);
        assertNotNull(alarms.getNextScheduledAlarm());

        // boot: the receiver hands the boot work (token, reminders, badge) to its job service; connectivity only logs
        new DeviceBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver's result is seen only as a pending job under DEVICE_BOOT_JOB_ID whose
        // service is DeviceBootJobService; the job itself is not run here.
        JobInfo boot = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(DeviceBootJobService.DEVICE_BOOT_JOB_ID);
        assertEquals(DeviceBootJobService.class.getName(), boot.getService().getClassName());
        new NetworkChangeReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The connectivity receiver is only called and given time to run; nothing about it is
        // asserted beyond finishing without an exception.
        AppHarness.idle(200);
    }
}
