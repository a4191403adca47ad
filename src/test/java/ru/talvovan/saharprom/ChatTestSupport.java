package ru.talvovan.saharprom;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;

/** Shared by the Chat*Test classes: what the app's database and screen hold. */
final class ChatTestSupport {
    private ChatTestSupport() {
    }

    /** The texts of the messages with this user in the app's database (MSGS), oldest first. */
    static List<String> dbTexts(int userId) {
        List<String> r = new ArrayList<>();
        try (Cursor c = DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUser(userId))) {
            while (c != null && c.moveToNext()) r.add(c.getString(6));
        }
        return r;
    }

    /** The non-empty texts the activity's window shows. */
    static List<String> shownTexts(Activity activity) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(activity.getWindow().getDecorView(), views);
        List<String> r = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                r.add(((TextView) v).getText().toString());
            }
        }
        return r;
    }
}
