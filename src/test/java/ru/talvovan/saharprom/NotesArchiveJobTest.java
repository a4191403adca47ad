/*
 * Follows one note from creation, through a second edit that adds a reminder, to the reminder
 * firing as a notification after every screen is closed. It then opens the note's archive from the
 * note's overflow menu and finally deletes the note from the desktop. Activities are built with
 * Robolectric and kept in MarksJobsTest.CONTROLLERS, so close can drive them to destroy, and
 * destroying a note screen saves the note. Server effects are checked by scanning the raw notes
 * stream records of account 1001. Local effects are read from the NOTES and NOTE_ARCHIVE tables
 * through DB. The archive screen's intent is captured once and built twice, before and after the
 * delete.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.UpdateRemindersWorker;

/**
 * A note edited twice, its reminder's notification opens it (from another screen), the archive screen opened from
 * the note screen's options; the note archived from its desktop, and the archive shows its version.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesArchiveJobTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    private static Activity openDesktop() {
        org.robolectric.android.controller.ActivityController<NotesActivity> nc = Robolectric.buildActivity(NotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup();
        // The controller is kept in the shared map because close has no other way to reach pause,
        // stop and destroy for this activity.
        MarksJobsTest.CONTROLLERS.put(nc.get(), nc);
        return nc.get();
    }

    private static void close(Activity a) {
        // The activity must already be in CONTROLLERS. Removing it returns the controller and also
        // stops the map from holding destroyed screens.
        MarksJobsTest.CONTROLLERS.remove(a).pause().stop().destroy();
    }

    private boolean sent(String text, int cmd) throws InterruptedException {
        // A record matches when its fourth byte equals the command and it contains the UTF-8 bytes
        // of the text anywhere. The byte is masked with 0xFF so commands above 127 compare as
        // 0..255; for example, 123 matches a record whose byte 3 is 0x7B. Records of 3 bytes or
        // fewer have no command byte and are skipped.
        byte[] want = text.getBytes(StandardCharsets.UTF_8);
        return AppHarness.waitFor(() -> {
            for (byte[] c : standIn.server().streamContents(1001, NConst.getMsgType(4, 61))) {
                if (c.length > 3 && (c[3] & 0xFF) == cmd && MarksJobsTest.indexOf(c, want) >= 0) return true;
            }
            return false;
        }, 20);
    }

    private static Notification noteReminder() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans every posted notification and picks the one whose tap intent carries
        // NPA_START_OBJ_TYPE 7. Notifications without a content intent are skipped because they
        // have no intent to read.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.contentIntent == null) continue;
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if (BundleIntentUtils.getParamFromIntent(i, NotificationResponseActivity.NPA_START_OBJ_TYPE, -1) == 7) return n;
        }
        return null;
    }

    /** The action bar's "more options" button. */
    private static View overflowButton(Activity a) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        for (View v : views) {
            // The button is matched by simple class name, and isShown skips any instance that is
            // not on screen.
            if (v.getClass().getSimpleName().equals("OverflowMenuButton") && v.isShown()) return v;
        }
        throw new AssertionError("no overflow button");
    }

    /** The rows the archive screen's list shows: "date|caption|text". */
    private static List<String> archiveRows(Activity archive) {
        List<String> r = new ArrayList<>();
        ListView list = archive.findViewById(R.id.noteArchiveListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build each row fresh, so every row is
            // read even if the ListView has not laid it out.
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
        // A long press on an empty sector, then colour image "1", creates the note whose screen
        // startNext returns.
        NotesJobsTest.cellPopup(notes, "sector=", "1");
        MarksJobsTest.cover(notes);
        Activity note = MarksJobsTest.startNext(notes);
        ((EditText) note.findViewById(R.id.oneNoteViewText)).setText("Отчёт по сахару");
        close(note);
        // The saved row is found by its exact content, and the id then drives every later query
        // and cell lookup.
        int id = DB.getOneInt("SELECT NT_ID FROM NOTES WHERE NT_CONTENT='Отчёт по сахару'", -1);
        assertTrue(id > 0);

        // the second edit, opened from the desktop again: a reminder at the first whole minute at least 15 s ahead
        // (date and time pickers; a reminder change reloads the note), then the text
        MarksJobsTest.uncover(notes);
        ((NotesActivity) notes).showOneNote(id);
        MarksJobsTest.cover(notes);
        Activity again = MarksJobsTest.startNext(notes);
        // The pickers set only whole minutes, so the due time is the minute boundary after now
        // plus 15 s. Example: now 10:00:50 gives 10:01:05, floor division yields minute 10:01, and
        // adding 1 gives 10:02:00. Now 10:00:10 gives 10:01:00.
        long due = ((System.currentTimeMillis() + 15_000L) / 60_000L + 1) * 60_000L;
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(due);
        NotesJobsTest.pickReminder(again, at);
        ((EditText) again.findViewById(R.id.oneNoteViewText)).setText("Отчёт по сахару и чаю");
        close(again);
        // The second save reaches the server as command 123, which NotesJobsTest.sent lists as
        // modify.
        assertTrue(sent("Отчёт по сахару и чаю", 123));

        MarksJobsTest.uncover(notes);
        // With the desktop also destroyed, no screen shows the note when the due time passes.
        close(notes);
        // its time comes on another screen (a reminder rung while its note is shown is held back):
        // the reminders worker rings it as a notification, and tapping it opens the note
        Context ctx = RuntimeEnvironment.getApplication();
        String work = UpdateRemindersWorker.getUniqueUpdateRemindersWorkerRequestName();
        // Waits until the reminders worker is enqueued under its unique name. A failing future get
        // counts as not yet and the poll retries.
        assertTrue(AppHarness.waitFor(() -> {
            try {
                return !WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 20));
        // No note reminder exists before the due time, so the one seen later must come from the
        // worker run below.
        assertEquals(null, noteReminder());
        // Sleeps until one second past due, clamped at zero if that moment has already passed, so
        // the worker finds the reminder due when it is started by hand.
        AppHarness.idle(Math.max(0, due + 1000 - System.currentTimeMillis()));
        MarksJobsTest.startUniqueWork(ctx, work);
        assertTrue(AppHarness.waitFor(() -> noteReminder() != null, 20));
        Activity tapped = MarksJobsTest.tapNotification(noteReminder());
        // The screen the notification opens starts the note screen in turn, so the next started
        // activity is followed.
        Activity reminded = MarksJobsTest.startNext(tapped);
        assertTrue(reminded instanceof OneNoteActivity);
        assertEquals("Отчёт по сахару и чаю", ((EditText) reminded.findViewById(R.id.oneNoteViewText)).getText().toString());

        // the note's archive, from the note screen's options (the action bar's overflow): nothing is archived while the note lives
        overflowButton(reminded).performClick();
        AppHarness.idle(200);
        assertTrue(ChannelsJobsTest.clickMenuItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), R.id.action_one_note_archive));
        // The menu item's intent is captured rather than run, so the same intent can build an
        // archive screen again after the delete.
        Intent archiveIntent = shadowOf(reminded).getNextStartedActivity();
        assertNotNull(archiveIntent);
        Activity archive = Robolectric.buildActivity(NoteArchiveActivity.class, archiveIntent).setup().get();
        AppHarness.idle(300);
        // The archive is empty while the note still exists.
        assertEquals(0, archiveRows(archive).size());
        close(reminded);

        // archived from the desktop (delete, confirmed): the stand-in gets the delete, the archive shows the version
        Activity notes2 = openDesktop();
        // The untagged popup image is delete, and "Да" confirms it.
        NotesJobsTest.cellPopup(notes2, "note_id=" + id + ";", null);
        MarksJobsTest.clickDialogButton("Да");
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt("SELECT COUNT(*) FROM NOTE_ARCHIVE WHERE NT_ID=" + id, 0) == 1, 20));
        // Deleting moves the note out: exactly one NOTE_ARCHIVE row appears, and the NOTES lookup
        // falls back to its default of -1.
        assertEquals(-1, DB.getOneInt("SELECT NT_ID FROM NOTES WHERE NT_ID=" + id, -1));
        Activity archive2 = Robolectric.buildActivity(NoteArchiveActivity.class, archiveIntent).setup().get();
        AppHarness.idle(300);
        List<String> rows = archiveRows(archive2);
        assertEquals(1, rows.size());
        // The row must show today's time, a caption starting "Имя: " and the text of the second
        // edit, so the archive holds the last version. The row itself is the failure message.
        assertTrue(rows.get(0), rows.get(0).matches("сегодня в \\d\\d:\\d\\d\\|Имя: .*\\|Текст: Отчёт по сахару и чаю"));
    }
}
