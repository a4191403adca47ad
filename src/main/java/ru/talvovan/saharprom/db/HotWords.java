/*
 * Keeps a per-group search history in the HOT_WORDS table, with group plus word as the key, so
 * repeating a word only refreshes its HW_DATE. storeHotWord writes the word with the current time,
 * then deletes every row of that group beyond the MAX_WORDS newest. fillHotWordList reads the rows
 * back newest first. init creates the table, and storeHotWord calls it again when its first insert
 * fails.
 */
package ru.talvovan.saharprom.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import ru.talvovan.saharprom.utils.RVSLog;

/**
 * История поисковых запросов по группам поиска (таблица HOT_WORDS): новые сверху, без повторов,
 * не больше MAX_WORDS на группу.
 */
public class HotWords {
    public static final String TAG = "HotWords";
    private static final String TABLE = "HOT_WORDS";
    public static final int MAX_WORDS = 20;

    public static void init() {
        // The composite primary key makes an insert-or-replace of an existing group and word
        // overwrite its date instead of adding a second row.
        DB.safeExec("CREATE TABLE IF NOT EXISTS [" + TABLE + "] ([HW_GROUP] VARCHAR(64) NOT NULL, "
                + "[HW_WORD] TEXT NOT NULL, [HW_DATE] INTEGER NULL, "
                + "CONSTRAINT HOT_WORDS_KEY PRIMARY KEY (HW_GROUP, HW_WORD))");
    }

    /** Добавляет в out до maxCount (0 - MAX_WORDS) последних запросов группы, новые первыми. */
    public static void fillHotWordList(String group, ArrayList<String> out, int maxCount) {
        // out is appended to, not cleared, so anything already in it stays in front of the words
        // read here.
        if (group == null || out == null)
            return;
        if (maxCount <= 0)
            maxCount = MAX_WORDS;
        Cursor c = null;
        try {
            c = DB.getReadable().rawQuery("SELECT HW_WORD FROM " + TABLE + " WHERE HW_GROUP=? ORDER BY HW_DATE DESC LIMIT ?",
                    new String[]{group, String.valueOf(maxCount)});
            if (c != null && c.moveToFirst()) {
                do {
                    out.add(c.getString(0));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Query errors are only logged; out keeps whatever rows were added before the failure.
            RVSLog.logError(TAG, "fillHotWordList", e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /** Запрос поднимается наверх списка группы; лишние старые удаляются. */
    public static void storeHotWord(String group, String word) {
        if (group == null || word == null)
            return;
        word = word.trim();
        if (word.length() == 0)
            return;
        ContentValues cv = new ContentValues();
        cv.put("HW_GROUP", group);
        cv.put("HW_WORD", DB.prepareStringForSQLite(word));
        cv.put("HW_DATE", System.currentTimeMillis());
        // A negative result is taken as failure: the table is created and the insert is tried once
        // more, and the result of that retry is not checked.
        if (DB.insertOrReplace(TABLE, null, cv) < 0) {
            init();
            DB.insertOrReplace(TABLE, null, cv);
        }
        // Keeps only the MAX_WORDS newest words of this group. For example, storing a 21st word
        // leaves the 20 most recent and drops the oldest, and other groups are untouched.
        DB.makeDeleteToDB(TABLE, "HW_GROUP=? AND HW_WORD NOT IN (SELECT HW_WORD FROM " + TABLE
                + " WHERE HW_GROUP=? ORDER BY HW_DATE DESC LIMIT " + MAX_WORDS + ")", new String[]{group, group});
    }
}
