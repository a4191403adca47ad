package ru.talvovan.saharprom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.stub.StubServer;

/**
 * Shared by ChatJobsTest, ChatHistoryJobTest, ChatOrgMessagesTest and AccountLogoutTest:
 * dbTexts gives the texts of the messages with a user stored in the app's database;
 * shownTexts gives the non-empty texts an activity's window shows;
 * attachRedPhoto attaches a red test photo through the chat's attach button;
 * lastSent gives the last message the stand-in passed from one user to another.
 */
final class ChatTestSupport {
    /**
     * Only the static helpers are used, so nothing creates an instance.
     */
    private ChatTestSupport() {
    }

    /** The texts of the messages with this user in the app's database (MSGS), oldest first. */
    static List<String> dbTexts(int userId) {
        List<String> r = new ArrayList<>();
        // Reads column index 6 of each row, in the query's row order. A null cursor gives an empty
        // list. try-with-resources closes the cursor even when a read throws.
        try (Cursor c = DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUser(userId))) {
            while (c != null && c.moveToNext()) r.add(c.getString(6));
        }
        return r;
    }

    /** The non-empty texts the activity's window shows. */
    static List<String> shownTexts(Activity activity) {
        List<View> views = new ArrayList<>();
        // Gathers the window's view tree into views; the loop below filters it.
        AppHarness.collect(activity.getWindow().getDecorView(), views);
        List<String> r = new ArrayList<>();
        for (View v : views) {
            // isShown is false when the view or any ancestor is hidden, so rows that are laid out
            // but invisible are dropped. Empty texts are dropped as well.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                r.add(((TextView) v).getText().toString());
            }
        }
        return r;
    }

    /** A red test photo handed to the chat's attach button as the gallery's answer. */
    static void attachRedPhoto(Activity chat) throws Exception {
        File photo = new File(chat.getCacheDir(), "photo.png");
        // A 64×48 bitmap filled red is written as PNG into the cache directory. PNG is lossless,
        // so the quality argument of 100 has no effect.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The click must come first: it records the picker intent that
        // getNextStartedActivityForResult returns. receiveResult then answers that intent with
        // RESULT_OK and the file's Uri as its data.
        chat.findViewById(R.id.otherUserMessagesAttachBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** The last message the stand-in passed from one user to the other ("" when none). */
    static String lastSent(StubServer server, int from, int to) {
        List<String> sent = server.messagesBetween(from, to);
        // messagesBetween gives a list; its last element counts as the latest, and an empty list
        // gives "".
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
    }
}
