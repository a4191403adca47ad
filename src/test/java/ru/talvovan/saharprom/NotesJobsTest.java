/*
 * Creates a note on the notes desktop with a past reminder, edits it again with a later reminder,
 * and checks that the text, the reminder object and the cell placement reach both the database and
 * the server. The static helpers are shared with NotesArchiveJobTest. cellPopup finds a tagged
 * desktop cell, long-presses it and clicks an image in the popup this raises. pickReminder walks
 * the alarm spinner's dialog, then the date picker, then the time picker, always in that order.
 * sent polls the server's notes stream records for a command byte and the text. Every server-side
 * effect is awaited rather than assumed, because saves arrive asynchronously.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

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
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.NConst;

/** A note made on a desktop gets a reminder and a text, is opened again and edited; all of it reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** The first cell of the shown desktop whose tag starts with the prefix ("sector=" empty, "note_id=" a note). */
    static View cell(Activity notes, String prefix) {
        // Walks the whole view tree from the decor view, so "first" means first in
        // AppHarness.collect's visiting order. Returns null when no tag matches, which callers
        // poll on. A prefix like "note_id=5;" keeps its semicolon so that 5 cannot match 50.
        List<View> views = new ArrayList<>();
        AppHarness.collect(notes.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(prefix)) return v;
        }
        return null;
    }

    /** The image in the latest popup whose tag is the given one (a colour index), or the untagged one (delete). */
    private static void clickPopupImage(String tag) throws InterruptedException {
        AppHarness.idle(200); // the popup shows on the cell's next frame
        PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(pw);
        List<View> views = new ArrayList<>();
        AppHarness.collect(pw.getContentView(), views);
        for (View v : views) {
            // Only images with click listeners count. With a null tag, the image without a tag is
            // chosen. Otherwise tags are compared with equals, so the String "2" never matches an
            // Integer tag.
            if (v instanceof ImageView && v.hasOnClickListeners()
                    && (tag == null ? v.getTag() == null : tag.equals(v.getTag()))) {
                v.performClick();
                AppHarness.idle(200);
                return;
            }
        }
        // Reaching here means no image matched, and the error names the wanted tag to show which
        // one was missing.
        throw new AssertionError("no popup image " + tag);
    }

    /** Sets the note's reminder through its alarm spinner's "Выбрать дату и время…" and the date and time pickers. */
    static void pickReminder(Activity note, Calendar at) throws InterruptedException {
        note.findViewById(R.id.activityOneNoteAlarmSpinner)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        MarksJobsTest.clickDialogItem(14); // "Выбрать дату и время…"
        // Confirming the date dialog raises the time dialog, so getLatestDialog is read afresh
        // after each confirmation.
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle(100);
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The longer idle lets the reminder save and the note reload that follows it finish before
        // callers type or close.
        AppHarness.idle(1000);
    }

    /** Long-presses the desktop cell and clicks the popup image with the tag (a colour), or the untagged one (delete). */
    static void cellPopup(Activity notes, String prefix, String tag) throws InterruptedException {
        // The cell is polled first because the desktop may not have drawn it yet. The lookup is
        // then repeated because the lambda's result is not kept.
        assertTrue(AppHarness.waitFor(() -> cell(notes, prefix) != null, 20));
        cell(notes, prefix).performLongClick();
        clickPopupImage(tag);
    }

    /** True once the stand-in holds a notes record (4:61) of one of the commands (122 create, 123 modify, 124 delete) with the text. */
    private boolean sent(String text, int... cmds) throws InterruptedException {
        byte[] want = text.getBytes(StandardCharsets.UTF_8);
        return AppHarness.waitFor(() -> {
            for (byte[] c : standIn.server().streamContents(1001, NConst.getMsgType(4, 61))) {
                for (int cmd : cmds) {
                    // An empty text matches any record of the command; for example, sent("", 124)
                    // is true on any delete record. Otherwise the text's bytes must occur in the
                    // record.
                    if (c.length > 3 && (c[3] & 0xFF) == cmd && (want.length == 0 || MarksJobsTest.indexOf(c, want) >= 0)) return true;
                }
            }
            return false;
        }, 20);
    }

    @Test
    public void noteIsWrittenOnDesktopWithReminderAndEdited() throws Exception {
        AppHarness.launchAndLogIn("ivanov", "secret1");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class);
        // The desktop is built by hand here, while NotesArchiveJobTest wraps the same two steps in
        // openDesktop.
        org.robolectric.android.controller.ActivityController<NotesActivity> nc = Robolectric.buildActivity(NotesActivity.class, open).setup();
        Activity notes = nc.get();
        MarksJobsTest.CONTROLLERS.put(notes, nc);

        // a long press on an empty cell of the desktop, a colour: the new note opens
        cellPopup(notes, "sector=", "2");
        MarksJobsTest.cover(notes);
        Activity note = MarksJobsTest.startNext(notes);
        assertTrue(note instanceof OneNoteActivity);

        // first a reminder a couple of minutes back, through the date and time pickers
        Calendar past = Calendar.getInstance();
        // A reminder two minutes in the past must still be stored and sent. The later check on the
        // sub-type 67 object confirms that it was.
        past.add(Calendar.MINUTE, -2);
        pickReminder(note, past);

        // then the text (a reminder change reloads the shown note from the database)
        ((EditText) note.findViewById(R.id.oneNoteViewText)).setText("Купить сахар к совещанию");
        // leaving the note saves it: the text and the reminder reach the stand-in
        MarksJobsTest.CONTROLLERS.get(note).pause().stop().destroy();
        // a create or a modify record (see the report: the desktop's reload makes the new note a modify)
        assertTrue(sent("Купить сахар к совещанию", 122, 123));
        // A LIKE on the prefix finds the note whichever of the two texts it holds.
        int id = DB.getOneInt("SELECT NT_ID FROM NOTES WHERE NT_CONTENT LIKE 'Купить сахар%'", -1);
        assertTrue(id > 0);
        // The object text for sub-type 67 names the note as "<id>" once the note's reminder object
        // has reached the server.
        assertTrue(AppHarness.waitFor(() -> {
            String o = standIn.server().objectText(NConst.getMsgType(3, 67), 1001);
            return o != null && o.contains("<" + id + ">");
        }, 20));

        // back on the desktop, the new note sits in the cell it was made in (desk 0, sector 0, row 0, column 0)
        MarksJobsTest.uncover(notes);
        assertTrue(AppHarness.waitFor(() -> cell(notes, "note_id=" + id + ";") != null, 20));
        // The empty cell at sector 0, row 0, column 0 is gone because the note now occupies it.
        assertEquals(null, cell(notes, "sector=0;row=0;column=0;"));
        // "note_id=" returns the first note cell, which is this note because it is the only one
        // made.
        assertEquals("Купить сахар к совещанию", ((android.widget.TextView) cell(notes, "note_id=").findViewById(R.id.sectorNoteName)).getText().toString());

        // opened again from the notes screen (NotesActivity.showOneNote, as its desktop does): edited there
        ((NotesActivity) notes).showOneNote(id);
        Activity again = MarksJobsTest.startNext(notes);
        assertTrue(again instanceof OneNoteActivity);
        EditText text2 = again.findViewById(R.id.oneNoteViewText);
        assertEquals("Купить сахар к совещанию", text2.getText().toString());
        // a tap on the text enters edit mode, the user types; while still editing the reminder is moved an hour
        // ahead, and the reload of the notes' reminders that reaches the screen keeps the typed text in the field
        text2.performClick();
        AppHarness.idle(200);
        // Inserts at offset 12, right after "Купить сахар", which turns the text into "Купить
        // сахар и чай к совещанию".
        text2.getText().insert("Купить сахар".length(), " и чай");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        pickReminder(again, later);
        // The reminder change reloads the note from the database. This check shows that the typed,
        // still unsaved text survives that reload.
        assertEquals("Купить сахар и чай к совещанию", text2.getText().toString());
        MarksJobsTest.CONTROLLERS.get(again).pause().stop().destroy();
        assertTrue(sent("Купить сахар и чай к совещанию", 123));
        // The database is checked as well as the server, so the local copy holds the edited text
        // too.
        assertEquals("Купить сахар и чай к совещанию", DB.getOneString("SELECT NT_CONTENT FROM NOTES WHERE NT_ID=" + id, ""));
    }
}
