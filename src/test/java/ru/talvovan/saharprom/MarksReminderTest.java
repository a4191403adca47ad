/*
 * Adds three private marks through MarksSubscriber, waits for the reminders worker to be enqueued
 * under its unique name, and runs it once the nearest reminder is due. The reminder must show as a
 * notification that opens MarkEditActivity on that mark. AttentionOnActivity is then opened with
 * marks_try_open_reminder and must show only the rung mark. Its reminder filter is switched to all
 * marks of every element, and the top one is deleted from its row menu. Running work, tapping
 * notifications, starting activities and dialog clicks reuse the MarksJobsTest helpers.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.UpdateRemindersWorker;

/**
 * A mark's reminder is scheduled, fires at its time, shows a notification that opens the mark; "My attention"
 * lists the marks of every element, and opened for the reminders shows the rung one.
 */
@RunWith(RobolectricTestRunner.class)
public class MarksReminderTest {

    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /**
     * Keeps notifications whose saved content intent has NPA_START_OBJ_TYPE equal to 3, skipping
     * those without a content intent; it is empty until the reminder rings.
     */
    private static List<Notification> reminderNotifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> r = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentIntent == null) continue;
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if (BundleIntentUtils.getParamFromIntent(i, NotificationResponseActivity.NPA_START_OBJ_TYPE, -1) == 3) r.add(n);
        }
        return r;
    }

    private static List<String> rows(Activity a) {
        List<String> r = new ArrayList<>();
        ListView list = a.findViewById(R.id.otherUserMarksListView);
        // The null checks sit in the loop condition, so a missing list or adapter gives an empty
        // result.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof OneMarkItemClass) r.add(((OneMarkItemClass) o).markText);
        }
        return r;
    }

    @Test
    public void reminderFiresAsNotificationThatOpensTheMarkAndAttentionListsIt() throws Exception {
        Activity main = AppHarness.launchAndLogIn("ivanov", "secret1");
        Context ctx = RuntimeEnvironment.getApplication();
        Element petrov = Container.ensureElementByID(1002, 2);
        Element sahar = Container.ensureElementByID(5001, 1);
        // three marks, two seconds apart so that their change times (whole seconds of the server's clock) differ
        MarksSubscriber.uiAddMarkAsPrivate(sahar, "Просто пометка", MarksSubscriber.BLUE_FLAG, 0, null);
        // The extra 100 ms stops rounding at a second boundary from giving both marks the same
        // change time.
        AppHarness.idle(2100);
        // A day away, so this reminder is not due when the worker runs.
        MarksSubscriber.uiAddMarkAsPrivate(sahar, "Договор с Сахарпромом", 0, (int) (System.currentTimeMillis() / 1000) + 86400, null);
        AppHarness.idle(3000);
        int now = (int) (System.currentTimeMillis() / 1000);
        // Due 3 seconds from now, this is the nearest reminder the worker is scheduled for.
        MarksSubscriber.uiAddMarkAsPrivate(petrov, "Созвон с Петровым", MarksSubscriber.YELLOW_FLAG, now + 3, null);

        // the next reminder is scheduled as the reminders worker, due at the nearest reminder
        String work = UpdateRemindersWorker.getUniqueUpdateRemindersWorkerRequestName();
        // An exception from the future counts as not enqueued yet, so polling goes on.
        boolean scheduled = AppHarness.waitFor(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get();
                return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                return false;
            }
        }, 20);
        assertTrue(scheduled);
        assertTrue(reminderNotifications().isEmpty());

        // its time comes: the job scheduler starts the work, the reminder rings as a notification
        AppHarness.idle(Math.max(0, (now + 4) * 1000L - System.currentTimeMillis()));
        MarksJobsTest.startUniqueWork(ctx, work);
        assertTrue(AppHarness.waitFor(() -> !reminderNotifications().isEmpty(), 20));

        // tapping it opens the mark
        Activity tapped = MarksJobsTest.tapNotification(reminderNotifications().get(0));
        // The notification opens an activity that itself starts the mark editor, so the next
        // started activity is taken from it.
        Activity mark = MarksJobsTest.startNext(tapped);
        assertTrue(mark instanceof MarkEditActivity);
        assertEquals("Созвон с Петровым", ((EditText) mark.findViewById(R.id.activityMarkEditMarkText)).getText().toString());

        // "My attention" opened for the reminders (as the contacts' reminder panel does): only the rung one
        Intent attention = new Intent(main, AttentionOnActivity.class);
        BundleIntentUtils.putParamToIntent(attention, "marks_try_open_reminder", true);
        Activity att = Robolectric.buildActivity(AttentionOnActivity.class, attention).setup().get();
        // This wait is not asserted; the assertEquals after it reports the actual rows on failure.
        AppHarness.waitFor(() -> rows(att).equals(List.of("Созвон с Петровым")), 20);
        assertEquals(List.of("Созвон с Петровым"), rows(att));
        // "Все": the marks of every element, the newest change first, each with its element
        ((Spinner) att.findViewById(R.id.otherUserMarksReminderFilter)).setSelection(0);
        List<String> all = List.of("Созвон с Петровым", "Договор с Сахарпромом", "Просто пометка");
        AppHarness.waitFor(() -> rows(att).equals(all), 20);
        assertEquals(all, rows(att));
        ListView list = att.findViewById(R.id.otherUserMarksListView);
        // correspondingElement is compared with the Element objects Container.ensureElementByID
        // returned for the marks.
        assertEquals(petrov, ((OneMarkItemClass) list.getAdapter().getItem(0)).correspondingElement);
        assertEquals(sahar, ((OneMarkItemClass) list.getAdapter().getItem(2)).correspondingElement);
        // "Удалить" in the first row's menu, confirmed: the mark leaves the open list
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        AccountStatusJobsTest.clickPopupMenuItem(R.id.action_mark_delete);
        MarksJobsTest.clickDialogButton("Да");
        // subList(1, 3) is the two remaining marks in their order.
        AppHarness.waitFor(() -> rows(att).equals(all.subList(1, 3)), 20);
        assertEquals(all.subList(1, 3), rows(att));
    }
}
