package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.UpdateRemindersWorker;
import ru.talvovan.stub.StubServer;

/**
 * J39: a note edited twice, its reminder's notification opens it (from another screen), the archive screen opened as
 * the note screen does; the note archived from its desktop, and the archive shows its version.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesArchiveJobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startStandIn();
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.stopStandIn();
    }

    private static View cell(Activity notes, String prefix) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(notes.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(prefix)) return v;
        }
        return null;
    }

    /** Long-presses the desktop cell and clicks the popup image with the tag (a colour), or the untagged one (delete). */
    private static void cellPopup(Activity notes, String prefix, String tag) throws InterruptedException {
        assertTrue(AppHarness.waitFor(() -> cell(notes, prefix) != null, 20));
        cell(notes, prefix).performLongClick();
        AppHarness.idle(200);
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<View> views = new ArrayList<>();
        AppHarness.collect(pw.getContentView(), views);
        for (View v : views) {
            if (v instanceof ImageView && v.hasOnClickListeners() && (tag == null ? v.getTag() == null : tag.equals(v.getTag()))) {
                v.performClick();
                AppHarness.idle(200);
                return;
            }
        }
        throw new AssertionError("no popup image " + tag);
    }

    private static Activity openDesktop() {
        org.robolectric.android.controller.ActivityController<NotesActivity> nc = Robolectric.buildActivity(NotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup();
        MarksJobsTest.CONTROLLERS.put(nc.get(), nc);
        return nc.get();
    }

    private static void close(Activity a) {
        MarksJobsTest.CONTROLLERS.remove(a).pause().stop().destroy();
    }

    private boolean sent(String text, int cmd) throws InterruptedException {
        byte[] want = text.getBytes(StandardCharsets.UTF_8);
        return AppHarness.waitFor(() -> {
            for (byte[] c : server.streamContents(1001, NConst.getMsgType(4, 61))) {
                if (c.length > 3 && (c[3] & 0xFF) == cmd && MarksJobsTest.indexOf(c, want) >= 0) return true;
            }
            return false;
        }, 20);
    }

    private static Notification noteReminder() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentIntent == null) continue;
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if (BundleIntentUtils.getParamFromIntent(i, NotificationResponseActivity.NPA_START_OBJ_TYPE, -1) == 7) return n;
        }
        return null;
    }

    /** The rows the archive screen's list shows: "date|caption|text". */
    private static List<String> archiveRows(Activity archive) {
        List<String> r = new ArrayList<>();
        ListView list = archive.findViewById(R.id.noteArchiveListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            r.add(((TextView) row.findViewById(R.id.noteArchiveItemDate)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.noteArchiveItemCaption)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.noteArchiveItemText)).getText());
        }
        return r;
    }

    @Test
    public void noteEditedTwiceRemindsFromAnotherScreenAndIsArchived() throws Exception {
        Activity main = AppHarness.launchAndLogIn("ivanov", "secret1");
        Activity notes = openDesktop();
        cellPopup(notes, "sector=", "1");
        MarksJobsTest.cover(notes);
        Activity note = MarksJobsTest.startNext(notes);
        ((EditText) note.findViewById(R.id.oneNoteViewText)).setText("Отчёт по сахару");
        close(note);
        int id = DB.getOneInt("SELECT NT_ID FROM NOTES WHERE NT_CONTENT='Отчёт по сахару'", -1);
        assertTrue(id > 0);

        // the second edit, opened from the desktop again: a reminder at the first whole minute at least 15 s ahead
        // (date and time pickers; a reminder change reloads the note), then the text
        MarksJobsTest.uncover(notes);
        ((NotesActivity) notes).showOneNote(id);
        MarksJobsTest.cover(notes);
        Activity again = MarksJobsTest.startNext(notes);
        again.findViewById(R.id.activityOneNoteAlarmSpinner).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        MarksJobsTest.clickDialogItem(14); // "Выбрать дату и время…"
        long due = ((System.currentTimeMillis() + 15_000L) / 60_000L + 1) * 60_000L;
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(due);
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle(100);
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle(1000);
        ((EditText) again.findViewById(R.id.oneNoteViewText)).setText("Отчёт по сахару и чаю");
        close(again);
        assertTrue(sent("Отчёт по сахару и чаю", 123));

        MarksJobsTest.uncover(notes);
        close(notes);
        // its time comes on another screen (a reminder rung while its note is shown is held back):
        // the reminders worker rings it as a notification, and tapping it opens the note
        Context ctx = RuntimeEnvironment.getApplication();
        String work = UpdateRemindersWorker.getUniqueUpdateRemindersWorkerRequestName();
        assertTrue(AppHarness.waitFor(() -> {
            try {
                return !WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 20));
        assertEquals(null, noteReminder());
        AppHarness.idle(Math.max(0, due + 1000 - System.currentTimeMillis()));
        WorkInfo wi = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get().get(0);
        WorkManagerImpl.getInstance(ctx).startWork(wi.getId().toString());
        assertTrue(AppHarness.waitFor(() -> noteReminder() != null, 20));
        Intent tap = shadowOf(noteReminder().contentIntent).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(tap.getComponent().getClassName());
        Activity tapped = Robolectric.buildActivity(cls, tap).setup().get();
        AppHarness.idle(300);
        Activity reminded = MarksJobsTest.startNext(tapped);
        assertTrue(reminded instanceof OneNoteActivity);
        assertEquals("Отчёт по сахару и чаю", ((EditText) reminded.findViewById(R.id.oneNoteViewText)).getText().toString());

        // the note's archive, as the note screen opens it: nothing is archived while the note lives
        reminded.onOptionsItemSelected(new RoboMenuItem(R.id.action_one_note_archive));
        Intent archiveIntent = shadowOf(reminded).getNextStartedActivity();
        assertNotNull(archiveIntent);
        Activity archive = Robolectric.buildActivity(NoteArchiveActivity.class, archiveIntent).setup().get();
        AppHarness.idle(300);
        assertEquals(0, archiveRows(archive).size());
        close(reminded);

        // archived from the desktop (delete, confirmed): the stand-in gets the delete, the archive shows the version
        Activity notes2 = openDesktop();
        cellPopup(notes2, "note_id=" + id + ";", null);
        MarksJobsTest.clickDialogButton("Да");
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt("SELECT COUNT(*) FROM NOTE_ARCHIVE WHERE NT_ID=" + id, 0) == 1, 20));
        assertEquals(-1, DB.getOneInt("SELECT NT_ID FROM NOTES WHERE NT_ID=" + id, -1));
        Activity archive2 = Robolectric.buildActivity(NoteArchiveActivity.class, archiveIntent).setup().get();
        AppHarness.idle(300);
        List<String> rows = archiveRows(archive2);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("сегодня в \\d\\d:\\d\\d\\|Имя: .*\\|Текст: Отчёт по сахару и чаю"));
    }
}
