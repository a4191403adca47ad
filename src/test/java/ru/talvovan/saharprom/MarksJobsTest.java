/*
 * Drives the marks screens end to end under Robolectric. One test logs in and adds a mark with a
 * reminder from a person's marks tab, then edits it in MarkEditActivity and starts the launcher
 * again. It then attaches a gallery picture and deletes the mark, checking the MARKS table and the
 * records the StandIn rule's server received after each step. The static helpers are shared with
 * MarksListTest and MarksReminderTest. startNext builds each started activity through an
 * ActivityController kept in CONTROLLERS, and openMark pairs with cover and uncover so the tab
 * underneath is paused, stopped, restarted and resumed as on a device. Most checks poll through
 * AppHarness.waitFor because saving and syncing finish asynchronously.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.subscr.MarksSubscriber;

/** A mark on a person, made in the marks tab, edited and deleted in MarkEditActivity, synced with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarksJobsTest {
    /**
     * A new StandIn for each test; its server() is read by sentContains and at the end of the test
     * for the records the app sent, looked up by 1001 and a message type.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void markOnPersonIsCreatedEditedSurvivesRestartAndIsDeleted() throws Exception {
        Activity main = AppHarness.launchAndLogIn("ivanov", "secret1");
        Element petrov = Container.ensureElementByID(1002, 2);
        // The create, edit, attachment and delete records are all looked up under this one message
        // type.
        int markType = NConst.getMsgType(9, 99);

        // the marks tab of Petrov; the quick-add panel: text, reminder, send
        Activity marksTab = openMarksTab(main, petrov);
        // Opens the quick-add panel; the text field, reminder button and send button used next
        // belong to it.
        click(marksTab, R.id.otherUserMarksAddMarkImg);
        ((EditText) marksTab.findViewById(R.id.otherUserMarksMarkText)).setText("Позвонить про отчёт");
        click(marksTab, R.id.otherUserMarksBtnReminder);
        // Taking index 2 of the reminder dialog's list, the MRK_DATEREMIND check below expects
        // about now plus 3600 seconds.
        clickDialogItem(2); // "Через 1 час"
        click(marksTab, R.id.otherUserMarksBtnSend);
        assertEquals("Пометка сохранена", ShadowToast.getTextOfLatestToast());

        // stored, synced (the stand-in gave it its ids) and listed
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt(
                "SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS=0 AND MRK_SERID>0 AND MRK_TEXT='Позвонить про отчёт'", 0) == 1, 20));
        // MRK_DATEREMIND is in whole seconds, so it is compared with milliseconds divided by 1000
        // plus one hour. The 120-second tolerance covers the time between picking the reminder and
        // this check: a stored 1000003600 against an expected 1000003650 passes, since the gap is
        // 50.
        int remind = DB.getOneInt("SELECT MRK_DATEREMIND FROM MARKS WHERE MRK_TEXT='Позвонить про отчёт'", 0);
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        assertTrue(Math.abs(remind - inAnHour) < 120);
        // Searches the server's records for the UTF-8 bytes of the text, so it passes once the
        // create has arrived, whatever framing surrounds the text.
        assertTrue(sentContains(markType, "Позвонить про отчёт"));
        // The returned object is the adapter's own item; openMark locates it by identity, so it
        // must come from the list currently shown.
        OneMarkItemClass listed = waitForListed(marksTab, "Позвонить про отчёт");

        // open it from the list, change text and flag, go back and agree to save
        Activity edit = openMark(marksTab, listed);
        assertTrue(edit instanceof MarkEditActivity);
        EditText text = edit.findViewById(R.id.activityMarkEditMarkText);
        assertEquals("Позвонить про отчёт", text.getText().toString());
        Spinner flag = edit.findViewById(R.id.activityMarkEditFlagSpinner);
        // The ACTION_DOWN at (1,1) is dispatched before setSelection so the selection follows a
        // touch, as a user's would.
        flag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        flag.setSelection(MarksSubscriber.RED_FLAG);
        // Lets the spinner's selection handling run before the text is changed.
        AppHarness.idle(100);
        text.setText("Позвонить про отчёт до обеда");
        // Back with changed text and flag brings up a dialog; clickDialogButton then presses the
        // "Да" caption.
        edit.onBackPressed();
        clickDialogButton("Да");
        assertTrue(edit.isFinishing());
        // The editor was opened through openMark, which covered the tab, so the tab is brought
        // back through restart and resume as when the editor closes.
        uncover(marksTab);
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt(
                "SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS=0 AND MRK_FLAG_COLOR=4 AND MRK_TEXT='Позвонить про отчёт до обеда'", 0) == 1, 20));
        // The edited text must also reach the server as a record of the same message type.
        assertTrue(sentContains(markType, "Позвонить про отчёт до обеда"));
        waitForListed(marksTab, "Позвонить про отчёт до обеда");

        // "restart": every screen goes, the launcher comes back and the tab reads the mark from the database
        marksTab.finish();
        main.finish();
        Activity main2 = AppHarness.launch();
        Activity marksTab2 = openMarksTab(main2, petrov);
        OneMarkItemClass again = waitForListed(marksTab2, "Позвонить про отчёт до обеда");
        // RED_FLAG chosen in the editor comes back from storage as markColor 4, the same value the
        // earlier MRK_FLAG_COLOR query expects.
        assertEquals(4, again.markColor);

        // a picture added from the gallery (it answers with a temporary content:// link), back, "Да": the mark
        // keeps the picture as its stored local attachment, as the Save button does, and not the link
        Activity withPicture = openMark(marksTab2, again);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A solid red 64 by 48 PNG provides the bytes served for the picked content URI.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Each open of the URI gets a fresh stream over the same bytes, so the app may read it
        // more than once.
        shadowOf(withPicture.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // Granted before the menu click so reading the picked picture does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(withPicture, R.id.activityMarkEditAddImgBtn);
        AccountStatusJobsTest.clickPopupMenuItem(R.id.action_gallery_attach);
        // Robolectric records the gallery request instead of launching it; receiveResult answers
        // it with RESULT_OK and the content URI as data.
        ShadowActivity.IntentForResult pick = shadowOf(withPicture).getNextStartedActivityForResult();
        assertNotNull("the gallery is asked for a picture", pick);
        shadowOf(withPicture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppHarness.idle(100);
        withPicture.onBackPressed();
        clickDialogButton("Да");
        assertTrue(withPicture.isFinishing());
        uncover(marksTab2);
        // Exactly one SEND_ATTACHMENTS row keyed MARKS shows the picture was stored once as a
        // local attachment.
        assertEquals("the picture is stored as the mark's local attachment", 1,
                DB.getOneInt("SELECT COUNT(*) FROM SEND_ATTACHMENTS WHERE SA_KEY='MARKS'", 0));
        // the stored picture is uploaded and the mark holds its link; no content:// link is ever saved
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_TEXT LIKE " +
                "'[attachments][img]https://uploads.example/%[/img][/attachments]Позвонить про отчёт до обеда'", 0) == 1, 20));
        // The default of -1 makes a failed query fail the assert instead of passing as zero.
        assertEquals(0, DB.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_TEXT LIKE '%content://%'", -1));
        assertTrue(sentContains(markType, "[img]https://uploads.example/"));
        String saved;
        // The full stored text, attachment markup included, is read back because waitForListed
        // matches the exact text of the row.
        try (Cursor c = DB.getReadable().rawQuery("SELECT MRK_TEXT FROM MARKS WHERE MRK_SEND_STATUS>=0", null)) {
            assertTrue(c.moveToFirst());
            saved = c.getString(0);
        }

        // delete it from its editor's menu ("Удалить пометку")
        Activity edit2 = openMark(marksTab2, waitForListed(marksTab2, saved));
        // The delete option must be visible before processOptionClick is called with the same id;
        // true means the click was handled.
        assertTrue(((MarkEditActivity) edit2).isOptionVisible(MarkEditActivity.ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID));
        assertTrue(((MarkEditActivity) edit2).processOptionClick(MarkEditActivity.ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID));
        clickDialogButton("Да");
        assertTrue(edit2.isFinishing());
        uncover(marksTab2);
        // Counts marks with MRK_SEND_STATUS of 0 or more, the same filter that found the mark
        // above; -1 keeps a failed query from passing.
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS>=0", -1) == 0, 20));
        // the last record the stand-in holds is the delete (header type 24)
        List<byte[]> sent = standIn.server().streamContents(1001, markType);
        // Reads byte 3 of the last record in the list as its header type.
        assertEquals(24, sent.get(sent.size() - 1)[3]);
        // listedTexts skips folders, so an empty result means no mark rows remain in the tab.
        assertTrue(AppHarness.waitFor(() -> listedTexts(marksTab2).isEmpty(), 10));
    }

    // ------------------------------------------------------------------ helpers
    private boolean sentContains(int msgType, String text) throws InterruptedException {
        // Matches raw UTF-8 bytes so the text is found inside binary records; returns false if no
        // record of msgType contains it within the wait limit of 20.
        byte[] want = text.getBytes(StandardCharsets.UTF_8);
        return AppHarness.waitFor(() -> {
            for (byte[] c : standIn.server().streamContents(1001, msgType)) {
                if (indexOf(c, want) >= 0) return true;
            }
            return false;
        }, 20);
    }

    /**
     * Returns the first offset where needle occurs in hay, or -1. The bound i + needle.length <=
     * hay.length keeps every window inside hay, and an empty needle matches at 0.
     */
    static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                // On the first mismatched byte, continue outer moves on to the next start offset.
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static Activity openMarksTab(Activity from, Element el) throws Exception {
        // Asks BaseActivity to start the marks tab for el; the started intent is then built by
        // startNext, and the tab is returned once its list view exists.
        BaseActivity.showMarksForElement((BaseActivity) from, el, false);
        Activity tab = startNext(from);
        assertTrue(AppHarness.waitFor(() -> tab.findViewById(R.id.otherUserMarksListView) != null, 20));
        return tab;
    }

    /**
     * Maps each activity built by startNext to its controller so that cover and uncover can drive
     * its lifecycle.
     */
    static final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> CONTROLLERS =
            new java.util.HashMap<>();

    /** The screen under another one: paused and stopped while it is covered, back on top when it closes. */
    static void cover(Activity a) {
        // Needs a controller recorded by startNext; for an activity built any other way, get
        // returns null and the call throws.
        CONTROLLERS.get(a).pause().stop();
    }

    static void uncover(Activity a) throws InterruptedException {
        // Restart, start, resume is the order for a stopped activity coming back; the idle lets
        // work it posts, such as list reloads, run.
        CONTROLLERS.get(a).restart().start().resume();
        AppHarness.idle(300);
    }

    /**
     * Looks for the started intent first on the given activity and then on the application, since
     * either may have started it. It builds the named class with setup(), which runs create
     * through resume, records the controller and idles 300.
     */
    static Activity startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
        CONTROLLERS.put(c.get(), c);
        AppHarness.idle(300);
        return c.get();
    }

    /** Starts the unique work at once, as the job scheduler does when its time comes. */
    static void startUniqueWork(android.content.Context ctx, String work) throws Exception {
        // Takes the first WorkInfo under the unique name; get() blocks on the future, and get(0)
        // throws if nothing is enqueued.
        androidx.work.WorkInfo wi = androidx.work.WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get().get(0);
        // Runs the work by its id at once, without waiting for its delay.
        androidx.work.impl.WorkManagerImpl.getInstance(ctx).startWork(wi.getId().toString());
    }

    /** Starts, as the system does, the activity that a tap on the notification opens. */
    static Activity tapNotification(android.app.Notification n) throws Exception {
        // The PendingIntent's saved intent names the activity to build and is passed to it as its
        // starting intent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(tap.getComponent().getClassName());
        Activity tapped = Robolectric.buildActivity(cls, tap).setup().get();
        AppHarness.idle(300);
        return tapped;
    }

    /**
     * Fails with the missing view's resource entry name, then idles 100 so work the click posts
     * can run.
     */
    static void click(Activity a, int id) throws InterruptedException {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        AppHarness.idle(100);
    }

    /** Picks an item of the list in the latest (appcompat) alert dialog. */
    static void clickDialogItem(int index) throws InterruptedException {
        // The cast assumes the latest dialog is an appcompat AlertDialog; any other dialog fails
        // it.
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = d.getListView();
        // A row view built by the adapter is passed with its position and id, as a tap would pass
        // them, so the dialog's item listener receives the index.
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, lv.getAdapter().getItemId(index));
        AppHarness.idle(100);
    }

    /**
     * Scans every view in the latest dialog's window for a TextView whose text equals caption. A
     * clickable match is clicked first; otherwise the nearest ancestor of a match that has a click
     * listener is clicked. Throws an AssertionError when neither exists.
     */
    static void clickDialogButton(String caption) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        List<View> views = new ArrayList<>();
        AppHarness.collect(d.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v instanceof TextView && caption.contentEquals(((TextView) v).getText()) && v.isClickable()) {
                v.performClick();
                AppHarness.idle(100);
                return;
            }
        }
        for (View v : views) {
            if (v instanceof TextView && caption.contentEquals(((TextView) v).getText())) {
                View p = v;
                while (p != null && !p.hasOnClickListeners()) p = p.getParent() instanceof View ? (View) p.getParent() : null;
                if (p != null) {
                    p.performClick();
                    AppHarness.idle(100);
                    return;
                }
            }
        }
        throw new AssertionError("no button " + caption);
    }

    /**
     * Keeps only mark rows that are not folders, in adapter order; the list is empty before the
     * list view or its adapter exists.
     */
    static List<String> listedTexts(Activity tab) {
        List<String> r = new ArrayList<>();
        ListView list = tab.findViewById(R.id.otherUserMarksListView);
        if (list == null || list.getAdapter() == null) return r;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof OneMarkItemClass && !((OneMarkItemClass) o).isFolder) r.add(((OneMarkItemClass) o).markText);
        }
        return r;
    }

    static OneMarkItemClass waitForListed(Activity tab, String text) throws InterruptedException {
        // After the wait, the first adapter item with that text is returned; the final throw only
        // fires if the list changed between the two scans.
        assertTrue("not listed: " + text, AppHarness.waitFor(() -> listedTexts(tab).contains(text), 20));
        ListView list = tab.findViewById(R.id.otherUserMarksListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof OneMarkItemClass && text.equals(((OneMarkItemClass) o).markText)) return (OneMarkItemClass) o;
        }
        throw new AssertionError();
    }

    /** Taps the mark's row in the list, as a user opens it; returns the editor that starts. */
    static Activity openMark(Activity tab, OneMarkItemClass mark) throws Exception {
        ListView list = tab.findViewById(R.id.otherUserMarksListView);
        // indexOf compares by identity, so mark must be an item of the adapter now shown, as
        // waitForListed returns.
        int pos = indexOf(list, mark);
        View row = list.getAdapter().getView(pos, null, list);
        // A fresh row view is built from the adapter and its content layout clicked, the area a
        // user taps to open a mark.
        row.findViewById(R.id.oneMarkContentLayout).performClick();
        // The tab is paused and stopped before the editor is built, matching the order of a real
        // screen change.
        cover(tab);
        return startNext(tab);
    }

    /**
     * Uses identity, not equals, and gives -1 when the item is not in the adapter.
     */
    static int indexOf(ListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) return i;
        }
        return -1;
    }
}
