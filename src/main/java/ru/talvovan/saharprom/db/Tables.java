/*
 * Holds the SQL for the app's local SQLite tables, one nested class per table, each with its TABLE
 * or NAME constant and a column list whose indexes callers rely on. Query builders return SQL text
 * or an SQLBuilder that callers run elsewhere. Scalar readers all go through queryFirst, which
 * opens a readable database through DB, runs a parameterized rawQuery, reads column 0 of the first
 * row and falls back to a default when there is no row, the value is NULL or anything throws.
 * Writes go through DB helpers with ContentValues and '?' arguments built by args. Several tables
 * share a send cycle: pending rows are stamped with a session number in their status column and
 * are later matched and finalized by that number.
 */
package ru.talvovan.saharprom.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Описания таблиц базы и фабрики SQL для них. Схемы создаются скриптами res/raw
 * (contacts, catalog, common, msg, notes, forum, pdo); порядок полей здесь и там один и тот же,
 * потому что вызывающие читают курсоры "SELECT *" по индексам.
 * Методы get...SQL/getSelect.../getAll... возвращают текст запроса, методы, возвращающие
 * число/строку/boolean, выполняют запрос сами, void-методы выполняют изменение.
 * Вложенные классы наследуют Tables (как OnlineTable.SERTABLE_INTPARAM).
 */
public class Tables {
    /**
     * Log tag that queryFirst, getForumBySerNumId and storeNoteInArchive pass to RVSLog when they
     * swallow an exception.
     */
    public static final String TAG = "Tables";

    /**
     * Holds no state. The table classes extend Tables only so they can call the protected helpers
     * (queryInt, countOf, quote, args, currentTime) without qualifying them.
     */
    public Tables() {
    }

    /**
     * Splices the column into the aggregate text without quoting, e.g. MAX("EL_DATE") gives
     * "MAX(EL_DATE)", which the getMaxSelect builders drop into a SELECT list. An expression
     * passed as col is inserted exactly as given.
     */
    public static String MAX(String col) {
        return "MAX(" + col + ")";
    }

    /**
     * Same as MAX for the MIN aggregate; col goes in unquoted and unchecked.
     */
    public static String MIN(String col) {
        return "MIN(" + col + ")";
    }

    /**
     * Unix seconds as a decimal string. The millisecond clock is divided by 1000, which truncates,
     * and then narrowed to int. It is a String because it is either spliced into SQL (filterCond)
     * or bound as a '?' argument (getActiveReminderText).
     */
    protected static String currentTime() {
        return String.valueOf((int) (System.currentTimeMillis() / 1000));
    }

    /** Строковый литерал SQL ('' внутри). */
    protected static String quote(String s) {
        // Null becomes the bare keyword NULL, not a quoted string.
        if (s == null)
            return "NULL";
        // The text first goes through DB.prepareStringForSQLite, the same step applied when
        // strings are stored, so a lookup compares prepared text with prepared text. Each single
        // quote is then doubled, e.g. it's becomes 'it''s'.
        return "'" + DB.prepareStringForSQLite(s).replace("'", "''") + "'";
    }

    /** Первое поле первой строки результата (курсор уже на ней, поле не NULL). */
    private interface FirstField<T> {
        /**
         * Called only after queryFirst has checked that column 0 is not NULL, so an implementation
         * never has to handle a NULL cell.
         */
        T of(Cursor c);
    }

    /** Выполняет запрос с параметрами и возвращает первое поле первой строки (defValue, если его нет). */
    private static <T> T queryFirst(String sql, T defValue, FirstField<T> field, String... args) {
        // DB.getReadable can return null here; the method then returns defValue without running
        // the query.
        SQLiteDatabase db = DB.getReadable();
        if (db == null)
            return defValue;
        // Declared outside the try so the finally block can close whatever cursor was opened,
        // including on the early return.
        Cursor c = null;
        try {
            // rawQuery binds every element of args as text in '?' order, so the count and order of
            // args must match the placeholders in sql.
            c = db.rawQuery(sql, args);
            // All three fallbacks lead to defValue: no cursor, an empty result, or NULL in column
            // 0. For example, SELECT MAX(x) over zero matching rows still returns one row, but its
            // cell is NULL, so the caller gets its default rather than 0.
            if (c != null && c.moveToFirst() && !c.isNull(0))
                return field.of(c);
        } catch (Exception e) {
            // Bad SQL or a missing table is logged with the statement and swallowed. The caller
            // cannot tell a failure from an absent value, because both yield defValue.
            RVSLog.logError(TAG, String.format("query: %s %s", sql, e.getMessage()));
        } finally {
            // Runs on every path, including the return inside the try, so no cursor outlives the
            // call.
            if (c != null)
                c.close();
        }
        // Reached when there is no database, no row, a NULL value or an exception.
        return defValue;
    }

    /** Выполняет запрос с параметрами и возвращает первое поле первой строки как int. */
    protected static int queryInt(String sql, int defValue, String... args) {
        // The lambda reads column 0 with Cursor.getInt. The three fallback cases give defValue,
        // which callers choose as 0 or -1.
        return queryFirst(sql, defValue, c -> c.getInt(0), args);
    }

    /**
     * COUNT(*) always returns a row, so the default 0 is only seen when the database is
     * unavailable or the query fails.
     */
    protected static int countOf(String sql, String... args) {
        return queryInt(sql, 0, args);
    }

    /**
     * Converts bind values to the String[] that rawQuery and the DB helpers expect, keeping null
     * entries as null. For example, args(5, -1L) gives {"5", "-1"}. Session numbers passed as long
     * therefore compare with their decimal text.
     */
    protected static String[] args(Object... values) {
        String[] res = new String[values.length];
        for (int i = 0; i < values.length; i++)
            res[i] = values[i] == null ? null : String.valueOf(values[i]);
        return res;
    }

    /** Выполняет запрос с параметрами и возвращает первое поле первой строки как строку. */
    protected static String queryString(String sql, String defValue, String... args) {
        // The lambda reads column 0 with Cursor.getString. Callers in this file pass "" as the
        // default, so a missing row and a NULL value both come back as "".
        return queryFirst(sql, defValue, c -> c.getString(0), args);
    }

    //---------------------------------------------------------------------------------------------
    public static class CATALOGS extends Tables {
        /**
         * Only the table name is defined here; this class has no column list or query helpers.
         */
        public static final String TABLE = "CATALOGS";
    }

    //---------------------------------------------------------------------------------------------
    public static class ELEMENTS extends Tables {
        /**
         * Every helper below builds its statement against this name through SQLBuilder or plain
         * concatenation.
         */
        public static final String TABLE = "ELEMENTS";
        // 0 EL_ID, 1 EL_CAT_ID, 2 EL_NAME, 3 EL_DATE, 4 EL_CONTENT, 5 EL_STATE, 6 OPERATION_INCREMENT_ID

        /** Системный элемент (каталог 7) с типом документа и именем в содержимом. */
        public static SQLBuilder getElementByDocType(int catId, String docType, String docName) {
            // Fixes the catalog and EL_STATE 0. getUpdateSQLMarkAllDeleted sets EL_STATE to 1, so
            // rows it has marked never match.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("EL_CAT_ID", catId);
            sb.where.put("EL_STATE", 0);
            // The value is wrapped in '>' and '<' so the pattern matches only text standing whole
            // between tags in EL_CONTENT, e.g. docType Invoice gives >Invoice<. A null argument
            // adds no filter, and both filters may apply to the same column.
            if (docType != null)
                sb.wherePutLike("EL_CONTENT", ">" + docType + "<", true);
            if (docName != null)
                sb.wherePutLike("EL_CONTENT", ">" + docName + "<", true);
            // The builder is returned unrendered, so the caller decides which statement form to
            // build from it.
            return sb;
        }

        public static int getElementOperationIncId(int elId, int catId) {
            // Both keys are bound as '?' arguments. -1 comes back when no element matches or the
            // column is NULL.
            return queryInt("SELECT OPERATION_INCREMENT_ID FROM " + TABLE + " WHERE EL_ID=? AND EL_CAT_ID=?", -1, args(elId, catId));
        }

        /**
         * MAX over the whole table with no WHERE. col is inserted unquoted.
         */
        public static String getMaxSelect(String col) {
            return new SQLBuilder(TABLE).getSelect(MAX(col));
        }

        public static String getSQLReplace(int id, int catId, String name, String content, int date, int state,
                                           int operationIncrementId) {
            // The statement sets all seven columns, so a replaced row keeps nothing of its old
            // values.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("EL_ID", id);
            sb.values.put("EL_CAT_ID", catId);
            // Only the two text columns go through prepareStringForSQLite; the numbers are stored
            // as given.
            sb.values.put("EL_NAME", DB.prepareStringForSQLite(name));
            sb.values.put("EL_DATE", date);
            sb.values.put("EL_CONTENT", DB.prepareStringForSQLite(content));
            sb.values.put("EL_STATE", state);
            sb.values.put("OPERATION_INCREMENT_ID", operationIncrementId);
            // Returns the INSERT OR REPLACE text; nothing runs here.
            return sb.getInsertOrReplace();
        }

        /** Описание типа документа (skin) среди системных элементов каталога 7. */
        public static SQLBuilder getSkin(String docType) {
            // Passes catalog 7 and a null name, so any active element of that catalog whose
            // content contains >docType< qualifies.
            return getElementByDocType(7, docType, null);
        }

        /**
         * Filters on the key pair only, with no EL_STATE condition, so the row is found even after
         * it has been marked deleted.
         */
        public static SQLBuilder getSqlOneRecord(int elId, int catId) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("EL_ID", elId);
            sb.where.put("EL_CAT_ID", catId);
            return sb;
        }

        /**
         * Soft-deletes the whole catalog: every row of catId, active or already deleted, gets
         * EL_STATE 1 together with the given time and operation id. The rows stay in the table,
         * but getElementByDocType no longer sees them.
         */
        public static String getUpdateSQLMarkAllDeleted(int catId, int time, int operationId) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("EL_CAT_ID", catId);
            sb.values.put("EL_STATE", 1);
            sb.values.put("EL_DATE", time);
            sb.values.put("OPERATION_INCREMENT_ID", operationId);
            return sb.getUpdate();
        }
    }

    //---------------------------------------------------------------------------------------------
    public static class LINKS extends Tables {
        /**
         * Only the name and a MAX builder are defined for this table.
         */
        public static final String TABLE = "LINKS";

        /**
         * Same as ELEMENTS.getMaxSelect: a whole-table MAX with col unquoted.
         */
        public static String getMaxSelect(String col) {
            return new SQLBuilder(TABLE).getSelect(MAX(col));
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Элементы, информацию о которых надо запросить у сервера. ELI_STATE: 0 - нужен запрос, 1 - запрошен. */
    public static class ELEMENTS_INFO extends Tables {
        public static final String TABLE = "ELEMENTS_INFO";
        // 0 ELI_ID, 1 ELI_CAT_ID, 2 ELI_REQUEST_MODE, 3 ELI_STATE, 4 ELI_DATE

        public static String getSQLForUpdateUnknownElements(int state) {
            // Selects by state. The caller gets 0 ELI_ID, 1 ELI_CAT_ID, 2 ELI_REQUEST_MODE;
            // passing 0 yields the elements still to request.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("ELI_STATE", state);
            return sb.getSelect("ELI_ID", "ELI_CAT_ID", "ELI_REQUEST_MODE");
        }

        public static void insertUnknownIfNotExist(int elId, int catId) {
            // New rows start at request mode 0 and state 0, stamped with the current Unix second.
            ContentValues cv = new ContentValues();
            cv.put("ELI_ID", elId);
            cv.put("ELI_CAT_ID", catId);
            cv.put("ELI_REQUEST_MODE", 0);
            cv.put("ELI_STATE", 0);
            cv.put("ELI_DATE", (int) (System.currentTimeMillis() / 1000));
            // On a conflict with an existing row the insert is dropped. An element that is already
            // requested (state 1) is therefore not reset to 0, and its date is kept.
            DB.insertOrIgnore(TABLE, null, cv);
        }

        /**
         * Moves the pair to state 1 and refreshes its date. There is no condition on the current
         * state, so calling it again only renews the date. If the pair has no row, nothing is
         * changed.
         */
        public static void requestUnknownSent(int elId, int catId) {
            ContentValues cv = new ContentValues();
            cv.put("ELI_STATE", 1);
            cv.put("ELI_DATE", (int) (System.currentTimeMillis() / 1000));
            DB.makeUpdateToDB(TABLE, cv, "ELI_ID=? AND ELI_CAT_ID=?", args(elId, catId));
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Строки контакт-листа: пользователь в группе. CT_FLAG 1 - помечен к удалению при перезагрузке. */
    public static class CONTACTS extends Tables {
        public static final String TABLE = "CONTACTS";
        // 0 CT_USER_ID, 1 CT_GROUP_ID, 2 CT_FLAG, 3 CT_DATA, 4 CT_DATE

        public static String getAllPairIDAndGroup() {
            // Skips rows with CT_FLAG 1, i.e. rows marked for removal. Columns are 0 user id, 1
            // group id.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("CT_FLAG", 0);
            return sb.getSelect("CT_USER_ID", "CT_GROUP_ID");
        }

        /**
         * Deletes only rows carrying the given flag. Together with getSQLSetFlagToAll and
         * getSQLReplace this allows a reload: flag every row 1, rewrite each received row with
         * flag 0, then delete the rows still at 1.
         */
        public static String getSQLDeleteAll(int flag) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("CT_FLAG", flag);
            return sb.getDelete();
        }

        /** Статусы (SEROBJ), изменившиеся после даты; заканчивается условием WHERE для дописывания " AND ...". */
        public static String getSQLNewStatuses(int lastMaxStatusesDate) {
            // Reads SEROBJ, not CONTACTS. The comparison is strict, so a status whose SO_SERMOD
            // equals lastMaxStatusesDate is not returned again.
            return "SELECT SEROBJ.* FROM SEROBJ WHERE SEROBJ.SO_SERMOD > " + lastMaxStatusesDate;
        }

        public static String getSQLReplace(int userId, int groupId, int flag, String data, int timeSrv) {
            // All five columns are set, so a replace fully overwrites the row; only CT_DATA is
            // prepared text.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("CT_USER_ID", userId);
            sb.values.put("CT_GROUP_ID", groupId);
            sb.values.put("CT_FLAG", flag);
            sb.values.put("CT_DATA", DB.prepareStringForSQLite(data));
            sb.values.put("CT_DATE", timeSrv);
            return sb.getInsertOrReplace();
        }

        /**
         * The builder has no where entries, and the values are meant for every row of the table,
         * which is the first step of the reload described above.
         */
        public static String getSQLSetFlagToAll(int flag, int timeSrv) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("CT_FLAG", flag);
            sb.values.put("CT_DATE", timeSrv);
            return sb.getUpdate();
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Черновики; таблицу создаёт DraftsController.init. */
    public static class DRAFTS extends Tables {
        public static final String TABLE = "DRAFTS";
        // 0 DRAFT_CAT_ID, 1 DRAFT_EL_ID, 2 DRAFT_TYPE, 3 DRAFT_DATE, 4 DRAFT_TEXT, 5 DRAFT_ACTION

        public static void addOrUpdateDraft(int catId, int elId, int draftType, int date, String text, String extra) {
            // Keyed by catalog, element and type. If the table already has a row with the same
            // key, insertOrReplace overwrites it.
            ContentValues cv = new ContentValues();
            cv.put("DRAFT_CAT_ID", catId);
            cv.put("DRAFT_EL_ID", elId);
            cv.put("DRAFT_TYPE", draftType);
            cv.put("DRAFT_DATE", date);
            cv.put("DRAFT_TEXT", DB.prepareStringForSQLite(text));
            // The extra argument is stored in DRAFT_ACTION; both text columns are prepared.
            cv.put("DRAFT_ACTION", DB.prepareStringForSQLite(extra));
            DB.insertOrReplace(TABLE, null, cv);
        }

        /** Все черновики типа (SELECT *), по дате: newestFirst - от новых к старым. */
        public static String getAllDraftsByType(int draftType, boolean newestFirst) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("DRAFT_TYPE", draftType);
            // Ascending by date when newestFirst is false.
            sb.setOrderBy(newestFirst ? "DRAFT_DATE DESC" : "DRAFT_DATE");
            // "*" keeps the DRAFTS column order above, which callers read by index.
            return sb.getSelect("*");
        }

        public static String getDraftTextByElementAndType(int catId, int elId, int type) {
            // All three keys are bound. "" is returned when there is no draft or its text is NULL.
            return queryString("SELECT DRAFT_TEXT FROM " + TABLE + " WHERE DRAFT_CAT_ID=? AND DRAFT_EL_ID=? AND DRAFT_TYPE=?", "",
                    args(catId, elId, type));
        }

        public static void removeDraft(int catId, int elId, int type) {
            // Deletes only the exact (catalog, element, type) triple; other draft types of the
            // same element stay.
            DB.makeDeleteToDB(TABLE, "DRAFT_CAT_ID=? AND DRAFT_EL_ID=? AND DRAFT_TYPE=?", args(catId, elId, type));
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Кэш аватаров элементов. */
    public static class EACACHE extends Tables {
        public static final String TABLE = "EACACHE";
        // 0 EA_CAT_ID, 1 EA_EL_ID, 2 EA_URL, 3 EA_PICTURE, 4 EA_MIME, 5 EA_DATE_ACCESS, 6 EA_MAX_DEF_SIZE, 7 EA_SIZE

        public static String clearAllAvatars() {
            // Returns the DELETE text for the whole table; it does not run it.
            return "DELETE FROM " + TABLE;
        }

        /** Удаляет картинки, сохранённые для другого максимального размера. */
        public static void clearAllAvatarsOfDifferentSizes(int maxDefSize) {
            // The explicit IS NULL is needed because NULL<>? is not true in SQL, so rows without a
            // stored size would otherwise survive. With maxDefSize 256, rows stored for 128 or
            // with NULL are removed and rows for 256 stay.
            DB.makeDeleteToDB(TABLE, "EA_MAX_DEF_SIZE IS NULL OR EA_MAX_DEF_SIZE<>?", args(maxDefSize));
        }

        /** (url, картинка) элемента. */
        public static String getCurrentPictureAndUrlForElement(int catId, int elId) {
            // Columns are 0 EA_URL, 1 EA_PICTURE (blob).
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("EA_CAT_ID", catId);
            sb.where.put("EA_EL_ID", elId);
            return sb.getSelect("EA_URL", "EA_PICTURE");
        }

        public static void insertOrUpdatePicture(int catId, int elId, String url, byte[] picture, String mime,
                                                 int dateAccess, int maxDefSize, int size) {
            // Replaces the whole row, including the access date and size. Only the url goes
            // through prepareStringForSQLite; the mime type is stored as given.
            ContentValues cv = new ContentValues();
            cv.put("EA_CAT_ID", catId);
            cv.put("EA_EL_ID", elId);
            cv.put("EA_URL", DB.prepareStringForSQLite(url));
            cv.put("EA_PICTURE", picture);
            cv.put("EA_MIME", mime);
            cv.put("EA_DATE_ACCESS", dateAccess);
            cv.put("EA_MAX_DEF_SIZE", maxDefSize);
            cv.put("EA_SIZE", size);
            DB.insertOrReplace(TABLE, null, cv);
        }

        /**
         * Changes only EA_DATE_ACCESS; the picture, url and size are kept. If the element has no
         * cached row, nothing is updated.
         */
        public static void updateElementPictureDateAccessed(int catId, int elId, int dateAccess) {
            ContentValues cv = new ContentValues();
            cv.put("EA_DATE_ACCESS", dateAccess);
            DB.makeUpdateToDB(TABLE, cv, "EA_CAT_ID=? AND EA_EL_ID=?", args(catId, elId));
        }
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Сообщения каналов (форумов). MSG_FLAG_NEW: 0 - не прочитано, 1 - прочитано и ждёт отправки
     * (ForumSubscr.DEF_READ_SENDING), 2 - прочитано; на время отправки отметок там номер сессии.
     * MSG_STATUS 2 - удалено (ForumSubscr.DEF_STATUS_DELETED).
     */
    public static class FORUM_MESSAGES extends Tables {
        public static final String TABLE = "FORUM_MESSAGES";
        // 0 MSG_SERID, 1 MSG_NUMID, 2 INCREMENT_ID, 3 FORUM_ID, 4 PARENT_SERID, 5 PARENT_NUMID,
        // 6 ROOT_SERID, 7 ROOT_NUMID, 8 SENDER_ID, 9 MSG_DATE_BEG, 10 MSG_DATE_MOD, 11 MSG_STATUS,
        // 12 MSG_PRIORITY, 13 MSG_FLAG_NEW, 14 MSG_SEBJECT, 15 MSG_CONTENT, 16 FORUM_CAT_ID,
        // 17 MSG_PINNED_STATE, 18 MSG_PINNED_DATE, 19 OPERATION_INCREMENT_ID, 20 TALVOVAN_MATERIAL_ID
        private static final int NOT_READ = 0;
        /**
         * MSG_FLAG_NEW values as the class comment describes. Rows at READ_SENDING are later
         * restamped with a session number by updateBeforeSendReading.
         */
        private static final int READ_SENDING = 1;
        private static final int READ = 2;
        /**
         * Shares the value 2 with READ but applies to MSG_STATUS, a different column.
         */
        private static final int STATUS_DELETED = 2;

        /**
         * Inlines both ids into the SQL. It is used by the builders that return text and carry no
         * bind arguments.
         */
        private static String forumCond(int forumId, int forumCatId) {
            return "FORUM_ID=" + forumId + " AND FORUM_CAT_ID=" + forumCatId;
        }

        public static void deleteMsg(int serId, int numId) {
            // Hard delete of the one message keyed by serId and numId.
            DB.makeDeleteToDB(TABLE, "MSG_SERID=? AND MSG_NUMID=?", args(serId, numId));
        }

        /** Последнее по дате (как в ленте) сообщение каждого форума, где есть сообщения после fromIncId:
         * 0 FORUM_ID, 1 FORUM_CAT_ID, 2 MSG_SERID, 3 MSG_NUMID, 4 MSG_CONTENT, 5 наибольший INCREMENT_ID форума. */
        public static String getAllLastMsgsInAllForumsByIncId(int fromIncId) {
            // Alias f is the latest non-deleted message of each forum, chosen by a correlated
            // subquery on date with INCREMENT_ID breaking ties; m joins every non-deleted message
            // of that forum so MAX(m.INCREMENT_ID) can be taken. HAVING keeps forums whose top
            // increment exceeds fromIncId. With increments 10, 11 and 12, fromIncId 11 keeps the
            // forum and reports 12, while fromIncId 12 drops it. The latest-by-date row and the
            // top increment can belong to different messages.
            return "SELECT f.FORUM_ID, f.FORUM_CAT_ID, f.MSG_SERID, f.MSG_NUMID, f.MSG_CONTENT, MAX(m.INCREMENT_ID) FROM " + TABLE
                    + " f JOIN " + TABLE + " m ON m.FORUM_ID=f.FORUM_ID AND m.FORUM_CAT_ID=f.FORUM_CAT_ID AND m.MSG_STATUS<>" + STATUS_DELETED
                    + " WHERE f.ROWID=(SELECT ROWID FROM " + TABLE + " WHERE FORUM_ID=f.FORUM_ID AND FORUM_CAT_ID=f.FORUM_CAT_ID"
                    + " AND MSG_STATUS<>" + STATUS_DELETED + " ORDER BY MSG_DATE_BEG DESC, INCREMENT_ID DESC LIMIT 1)"
                    + " GROUP BY f.FORUM_ID, f.FORUM_CAT_ID HAVING MAX(m.INCREMENT_ID)>" + fromIncId;
        }

        /** Непрочитанные важные: 0 MSG_SERID, 1 MSG_NUMID, 2 MSG_DATE_BEG. */
        public static String getAllUnreadImportantMessages(int forumId, int forumCatId) {
            // Ordered oldest first; MSG_PRIORITY>0 is what makes a message important here.
            return "SELECT MSG_SERID, MSG_NUMID, MSG_DATE_BEG FROM " + TABLE + " WHERE " + forumCond(forumId, forumCatId)
                    + " AND MSG_FLAG_NEW=" + NOT_READ + " AND MSG_PRIORITY>0 AND MSG_STATUS<>" + STATUS_DELETED
                    + " ORDER BY MSG_DATE_BEG";
        }

        public static int getFirstKnownMessageDate(int forumId, int forumCatId) {
            // MSG_DATE_BEG>0 leaves out undated rows so the minimum is a real date; 0 comes back
            // when none exist.
            return queryInt("SELECT MIN(MSG_DATE_BEG) FROM " + TABLE + " WHERE FORUM_ID=? AND FORUM_CAT_ID=? AND MSG_DATE_BEG>0",
                    0, args(forumId, forumCatId));
        }

        /** 0 MSG_SERID, 1 MSG_NUMID первого непрочитанного важного сообщения. */
        public static String getFirstUnreadImportantMsg(int forumId, int forumCatId) {
            // Appending LIMIT 1 after the ascending ORDER BY yields the oldest unread important
            // message.
            return getAllUnreadImportantMessages(forumId, forumCatId) + " LIMIT 1";
        }

        public static String getFirstUnreadMsgDate() {
            // Covers all forums. When nothing is unread, the single result row holds NULL.
            return "SELECT MIN(MSG_DATE_BEG) FROM " + TABLE + " WHERE MSG_FLAG_NEW=" + NOT_READ
                    + " AND MSG_STATUS<>" + STATUS_DELETED;
        }

        /**
         * Returns null when the message is not found or the query throws.
         */
        public static Element.ID getForumBySerNumId(int serId, int numId) {
            Cursor c = null;
            try {
                c = DB.getReadable().rawQuery("SELECT FORUM_ID, FORUM_CAT_ID FROM " + TABLE + " WHERE MSG_SERID=? AND MSG_NUMID=?",
                        args(serId, numId));
                if (c != null && c.moveToFirst())
                    return new Element.ID(c.getInt(0), c.getInt(1));
            } catch (Exception e) {
                RVSLog.logError(TAG, "getForumBySerNumId", e);
            } finally {
                if (c != null)
                    c.close();
            }
            return null;
        }

        public static String getForumMessageInfo(int serId, int numId) {
            // SELECT *, so the caller reads columns by the 0..20 list above.
            return "SELECT * FROM " + TABLE + " WHERE MSG_SERID=" + serId + " AND MSG_NUMID=" + numId;
        }

        public static String getForumMessageInfoFromTalvovanMaterialId(int materialId) {
            // SELECT * by TALVOVAN_MATERIAL_ID; several rows can match, since nothing here
            // restricts the value to one row.
            return "SELECT * FROM " + TABLE + " WHERE TALVOVAN_MATERIAL_ID=" + materialId;
        }

        /** Форумы, по которым есть сообщения: 0 FORUM_CAT_ID, 1 FORUM_ID. */
        public static String getForumsFromDB() {
            // The column order is catalog first, then forum id, the reverse of most queries in
            // this class.
            return "SELECT DISTINCT FORUM_CAT_ID, FORUM_ID FROM " + TABLE;
        }

        public static String getLastMsgDate(int forumId, int forumCatId) {
            // Unlike the unread queries it has no MSG_STATUS filter, so deleted messages count
            // toward the latest date.
            return "SELECT MAX(MSG_DATE_BEG) FROM " + TABLE + " WHERE " + forumCond(forumId, forumCatId);
        }

        public static int getMaxIncrementIdInForums() {
            // DB.getOneInt gets the default 0 to use for an empty table.
            return DB.getOneInt("SELECT MAX(INCREMENT_ID) FROM " + TABLE, 0);
        }

        /** MAX(col); onlyFromServer - только сообщения, уже получившие серверный id. */
        public static String getMaxSelect(String col, boolean onlyFromServer) {
            // With onlyFromServer, MSG_SERID>0 leaves out local unsent messages, which carry
            // MSG_SERID 0.
            return "SELECT " + MAX(col) + " FROM " + TABLE + (onlyFromServer ? " WHERE MSG_SERID>0" : "");
        }

        public static String getMaxSelect(String col, int excludeValue) {
            // Skips one sentinel value of the same column. col "INCREMENT_ID" with excludeValue -1
            // gives SELECT MAX(INCREMENT_ID) FROM FORUM_MESSAGES WHERE INCREMENT_ID<>-1.
            return "SELECT " + MAX(col) + " FROM " + TABLE + " WHERE " + col + "<>" + excludeValue;
        }

        public static int getMaxUnreadMessageDateBeginInForum(int forumId, int forumCatId) {
            // NOT_READ is bound as an argument. There is no MSG_STATUS filter here, so deleted
            // unread messages are included.
            return queryInt("SELECT MAX(MSG_DATE_BEG) FROM " + TABLE + " WHERE FORUM_ID=? AND FORUM_CAT_ID=? AND MSG_FLAG_NEW=?",
                    0, args(forumId, forumCatId, NOT_READ));
        }

        public static int getMsgDate(int serId, int numId) {
            // 0 when the message is absent or has no date.
            return queryInt("SELECT MSG_DATE_BEG FROM " + TABLE + " WHERE MSG_SERID=? AND MSG_NUMID=?", 0, args(serId, numId));
        }

        public static int getMsgIncId(int serId, int numId) {
            // -1 when the message is absent.
            return queryInt("SELECT INCREMENT_ID FROM " + TABLE + " WHERE MSG_SERID=? AND MSG_NUMID=?", -1,
                    args(serId, numId));
        }

        /** Число непрочитанных по форумам: 0 FORUM_ID, 1 FORUM_CAT_ID, 2 COUNT. */
        public static String getNewCountForAll(int firstUnreadDate) {
            // The date bound is inclusive. Passing the result of getFirstUnreadMsgDate keeps every
            // unread message while letting the filter skip older rows.
            return "SELECT FORUM_ID, FORUM_CAT_ID, COUNT(*) FROM " + TABLE + " WHERE MSG_FLAG_NEW=" + NOT_READ
                    + " AND MSG_STATUS<>" + STATUS_DELETED + " AND MSG_DATE_BEG>=" + firstUnreadDate
                    + " GROUP BY FORUM_ID, FORUM_CAT_ID";
        }

        /** Непрочитанные важные по форумам: 0 FORUM_ID, 1 FORUM_CAT_ID, 2 COUNT, 3 дата последнего. */
        public static String getNewCountImportantForAll(int fromDate) {
            // Column 3 is the newest unread important date per forum; fromDate is inclusive.
            return "SELECT FORUM_ID, FORUM_CAT_ID, COUNT(*), MAX(MSG_DATE_BEG) FROM " + TABLE + " WHERE MSG_FLAG_NEW=" + NOT_READ
                    + " AND MSG_PRIORITY>0 AND MSG_STATUS<>" + STATUS_DELETED + " AND MSG_DATE_BEG>=" + fromDate
                    + " GROUP BY FORUM_ID, FORUM_CAT_ID";
        }

        /** Наибольший локальный номер неотправленных (MSG_SERID=0) сообщений. */
        public static String getUniqueNumIdForSend() {
            // One row whose cell is NULL when no local unsent message exists.
            return "SELECT MAX(MSG_NUMID) FROM " + TABLE + " WHERE MSG_SERID=0";
        }

        /** Одно непрочитанное важное (последнее или заданное serId:numId): 0 ser, 1 num, 2 SENDER_ID, 3 MSG_SEBJECT, 4 MSG_CONTENT. */
        public static String getUnreadImportantMsg(int forumId, int forumCatId, int onlyEventId, int onlyEventClassId) {
            // Selects the newest unread important message of the forum. When either event argument
            // is positive, both are matched as MSG_SERID and MSG_NUMID, so onlyEventId 5 with
            // class 0 requires MSG_NUMID=0.
            StringBuilder sb = new StringBuilder("SELECT MSG_SERID, MSG_NUMID, SENDER_ID, MSG_SEBJECT, MSG_CONTENT FROM ")
                    .append(TABLE).append(" WHERE ").append(forumCond(forumId, forumCatId))
                    .append(" AND MSG_FLAG_NEW=").append(NOT_READ).append(" AND MSG_PRIORITY>0 AND MSG_STATUS<>").append(STATUS_DELETED);
            if (onlyEventId > 0 || onlyEventClassId > 0)
                sb.append(" AND MSG_SERID=").append(onlyEventId).append(" AND MSG_NUMID=").append(onlyEventClassId);
            sb.append(" ORDER BY MSG_DATE_BEG DESC LIMIT 1");
            return sb.toString();
        }

        public static String getUpdateAllOldMsgsInForumAsReaded(int beforeDate) {
            // Not limited to one forum: every unread message dated strictly before beforeDate goes
            // straight to READ, skipping READ_SENDING, so none of them is queued for sending.
            return "UPDATE " + TABLE + " SET MSG_FLAG_NEW=" + READ + " WHERE MSG_FLAG_NEW=" + NOT_READ
                    + " AND MSG_DATE_BEG<" + beforeDate;
        }

        public static boolean isMsgInDB(int serId, int numId) {
            // Both keys are bound; any count above 0 means present.
            return queryInt("SELECT COUNT(*) FROM " + TABLE + " WHERE MSG_SERID=? AND MSG_NUMID=?", 0,
                    args(serId, numId)) > 0;
        }

        /**
         * Помечает прочитанными непрочитанные сообщения форума до даты включительно (и само
         * сообщение serId:numId, если задано); sendReading - отметку ещё надо отправить на сервер.
         * Возвращает число помеченных.
         */
        public static int markMessagesAsReadInForumBeforeDate(int forumId, int forumCatId, int serId, int numId,
                                                              int date, int operationId, boolean sendReading) {
            ContentValues cv = new ContentValues();
            // sendReading picks READ_SENDING, which queues the marks for the server; otherwise the
            // rows go straight to READ.
            cv.put("MSG_FLAG_NEW", sendReading ? READ_SENDING : READ);
            cv.put("OPERATION_INCREMENT_ID", operationId);
            // The parentheses keep the forum and NOT_READ conditions applying to the OR branch.
            // For serId 3, numId 9 and date 1000 the tail reads (MSG_DATE_BEG<=? OR (MSG_SERID=?
            // AND MSG_NUMID=?)). Without the specific message (both ids 0) only the date test
            // remains.
            String where = "FORUM_ID=? AND FORUM_CAT_ID=? AND MSG_FLAG_NEW=? AND (MSG_DATE_BEG<=?"
                    + ((serId != 0 || numId != 0) ? " OR (MSG_SERID=? AND MSG_NUMID=?))" : ")");
            // The argument list must follow the placeholders: forum, catalog, "0", date, then
            // serId and numId only when the OR branch was added.
            String[] whereArgs = (serId != 0 || numId != 0)
                    ? args(forumId, forumCatId, NOT_READ, date, serId, numId)
                    : args(forumId, forumCatId, NOT_READ, date);
            // Any negative return from DB.makeUpdateToDB is clamped to 0, so callers always get a
            // count they can add.
            return Math.max(0, DB.makeUpdateToDB(TABLE, cv, where, whereArgs));
        }

        public static boolean messageWithTalvovanMaterialIdExists(int materialId) {
            // Matches by material id with a bound argument; any count above 0 means present.
            return queryInt("SELECT COUNT(*) FROM " + TABLE + " WHERE TALVOVAN_MATERIAL_ID=?", 0, args(materialId)) > 0;
        }

        /** Отметки "прочитано, ждёт отправки" помечаются номером сессии отправки. */
        public static void updateBeforeSendReading(long uniqId) {
            // Stamps every READ_SENDING row of every forum with uniqId, which is stored as a long.
            // uniqId must differ from 0, 1 and 2, or the stamped rows would read as ordinary flag
            // values.
            ContentValues cv = new ContentValues();
            cv.put("MSG_FLAG_NEW", uniqId);
            DB.makeUpdateToDB(TABLE, cv, "MSG_FLAG_NEW=?", args(READ_SENDING));
        }

        /**
         * Queues the whole forum: every unread message becomes READ_SENDING whatever its date.
         * Returns the number of rows changed, never negative.
         */
        public static int updatePrepareSendReadingAllInForum(int forumId, int forumCatId, int operationId) {
            ContentValues cv = new ContentValues();
            cv.put("MSG_FLAG_NEW", READ_SENDING);
            cv.put("OPERATION_INCREMENT_ID", operationId);
            return Math.max(0, DB.makeUpdateToDB(TABLE, cv, "FORUM_ID=? AND FORUM_CAT_ID=? AND MSG_FLAG_NEW=?",
                    args(forumId, forumCatId, NOT_READ)));
        }

        /** Отметка о прочтении сообщения serId:numId, пришедшая с сервера; возвращает число найденных строк. */
        public static int updateRead(int serId, int numId, int flag, int operationId) {
            // Sets the flag unconditionally, whatever the current value. Returns 0 when the
            // message is not stored locally.
            ContentValues cv = new ContentValues();
            cv.put("MSG_FLAG_NEW", flag);
            cv.put("OPERATION_INCREMENT_ID", operationId);
            return Math.max(0, DB.makeUpdateToDB(TABLE, cv, "MSG_SERID=? AND MSG_NUMID=?", args(serId, numId)));
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Прежние версии изменённых сообщений форума. */
    public static class FORUM_EDITED_MESSAGES extends Tables {
        public static final String TABLE = "FORUM_EDITED_MESSAGES";
        // 0 FEM_INCREMENT_ID, 1 FEM_REASON_SERID, 2 FEM_REASON_NUMID, 3 FEM_SERID, 4 FEM_NUMID,
        // 5 FEM_REC_ID (autoincrement), 6 FEM_DATE_STORE, 7 FEM_SENDER_ID, 8 FEM_DATE_MOD,
        // 9 FEM_SUBJECT, 10 FEM_CONTENT

        public static String getAllChangesByIncrementId(int incId) {
            // FEM_REC_ID is autoincrement, so descending order lists the most recently stored
            // versions first.
            return "SELECT * FROM " + TABLE + " WHERE FEM_INCREMENT_ID=" + incId + " ORDER BY FEM_REC_ID DESC";
        }

        public static int getChangesCountByIncrementId(int incId) {
            // Counts the stored earlier versions for one message increment.
            return queryInt("SELECT COUNT(*) FROM " + TABLE + " WHERE FEM_INCREMENT_ID=?", 0, args(incId));
        }

        public static void insert(int incId, int reasonSerId, int reasonNumId, int serId, int numId, int senderId,
                                  int dateMod, String subject, String content) {
            // FEM_REC_ID is left to the autoincrement, and FEM_DATE_STORE is the local current
            // second, not the message's modification date.
            ContentValues cv = new ContentValues();
            cv.put("FEM_INCREMENT_ID", incId);
            cv.put("FEM_REASON_SERID", reasonSerId);
            cv.put("FEM_REASON_NUMID", reasonNumId);
            cv.put("FEM_SERID", serId);
            cv.put("FEM_NUMID", numId);
            cv.put("FEM_DATE_STORE", (int) (System.currentTimeMillis() / 1000));
            cv.put("FEM_SENDER_ID", senderId);
            cv.put("FEM_DATE_MOD", dateMod);
            cv.put("FEM_SUBJECT", DB.prepareStringForSQLite(subject));
            cv.put("FEM_CONTENT", DB.prepareStringForSQLite(content));
            DB.makeInsertToDB(TABLE, null, cv);
        }

        /** Та же запись, но прежняя запись с теми же ключами заменяется. */
        public static void overwriteHistory(int incId, int reasonSerId, int reasonNumId, int serId, int numId,
                                            int senderId, int dateMod, String subject, String content) {
            // Deletes the rows with the same five keys before inserting. The new row receives a
            // fresh FEM_REC_ID, so it sorts as the newest change.
            DB.makeDeleteToDB(TABLE, "FEM_INCREMENT_ID=? AND FEM_REASON_SERID=? AND FEM_REASON_NUMID=? AND FEM_SERID=? AND FEM_NUMID=?",
                    args(incId, reasonSerId, reasonNumId, serId, numId));
            insert(incId, reasonSerId, reasonNumId, serId, numId, senderId, dateMod, subject, content);
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Push-копии сообщений форумов. FMP_READ_STATUS 0 - не прочитано. */
    public static class FORUM_MSG_PUSH extends Tables {
        public static final String TABLE = "FORUM_MSG_PUSH";
        // 0 FMP_SER_ID, 1 FMP_NUM_ID, 2 FMP_EL_ID, 3 FMP_CAT_ID, 4 FMP_DATE, 5 FMP_READ_STATUS, 6 FMP_TEXT

        public static void deletePushMsg(int serId, int numId) {
            // Deletes by the server pair; rows with other numbers stay.
            DB.makeDeleteToDB(TABLE, "FMP_SER_ID=? AND FMP_NUM_ID=?", args(serId, numId));
        }

        /** Push-сообщения, уже полученные полностью: 0 ser, 1 num, 2 FMP_EL_ID, 3 FMP_CAT_ID. */
        public static String getAllMessagesThatExistInForumMsgs() {
            // The column names of the two tables never collide (MSG_ vs FMP_), so the unqualified
            // names in the EXISTS subquery resolve to the right tables.
            return "SELECT FMP_SER_ID, FMP_NUM_ID, FMP_EL_ID, FMP_CAT_ID FROM " + TABLE + " WHERE EXISTS (SELECT 1 FROM "
                    + FORUM_MESSAGES.TABLE + " WHERE MSG_SERID=FMP_SER_ID AND MSG_NUMID=FMP_NUM_ID)";
        }

        /** 0 FMP_EL_ID, 1 FMP_CAT_ID, 2 COUNT непрочитанных. */
        public static String getForumUnreadPushMessagesCount() {
            // FMP_EL_ID holds the forum id (see getLastPushMsgDateWithForum), so the counts come
            // per forum.
            return "SELECT FMP_EL_ID, FMP_CAT_ID, COUNT(*) FROM " + TABLE + " WHERE FMP_READ_STATUS=0 GROUP BY FMP_EL_ID, FMP_CAT_ID";
        }

        public static int getLastPushMsgDateWithForum(int forumId, int forumCatId) {
            // 0 when the forum has no push copies.
            return queryInt("SELECT MAX(FMP_DATE) FROM " + TABLE + " WHERE FMP_EL_ID=? AND FMP_CAT_ID=?", 0,
                    args(forumId, forumCatId));
        }

        public static int markForumPushMsgsAsReadedBeforeDate(int forumId, int forumCatId, int date) {
            ContentValues cv = new ContentValues();
            cv.put("FMP_READ_STATUS", 1);
            // Only rows at 0 become 1, and the date bound is inclusive. Returns the number
            // changed, clamped to 0.
            return Math.max(0, DB.makeUpdateToDB(TABLE, cv, "FMP_EL_ID=? AND FMP_CAT_ID=? AND FMP_READ_STATUS=0 AND FMP_DATE<=?",
                    args(forumId, forumCatId, date)));
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Отметки о прочтении сообщений, которых ещё нет в FORUM_MESSAGES. */
    public static class FORUM_READING_INFO extends Tables {
        public static final String TABLE = "FORUM_READING_INFO";
        // 0 FRI_SER_ID, 1 FRI_NUM_ID, 2 FRI_KIND, 3 FRI_DATE

        public static void insert(int serId, int numId, int kind, int time) {
            // Replaces any earlier mark stored for the same message with the same key columns.
            ContentValues cv = new ContentValues();
            cv.put("FRI_SER_ID", serId);
            cv.put("FRI_NUM_ID", numId);
            cv.put("FRI_KIND", kind);
            cv.put("FRI_DATE", time);
            DB.insertOrReplace(TABLE, null, cv);
        }

        public static void delete(int serId, int numId) {
            // Removes the mark once it is no longer needed, keyed by the server pair.
            DB.makeDeleteToDB(TABLE, "FRI_SER_ID=? AND FRI_NUM_ID=?", args(serId, numId));
        }
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Личные сообщения. MSG_DIRECTION 1 - получено, 2 - отправлено. MSG_SERSTATUS: 0 отправлено,
     * 1 доставлено, 2 прочитано, 3 удалено, отрицательные - не отправленные; на время отправки
     * отметок о прочтении там временная метка сессии (getUpdateAllSerStatusesWithNewValue).
     */
    public static class MSGS extends Tables {
        /**
         * Column names as constants, so the String.format queries below name each column once; the
         * table name is under NAME rather than TABLE.
         */
        public static final String NAME = "MSGS";
        public static final String MSG_SER_ID = "MSG_SER_ID";
        public static final String MSG_NUM_ID = "MSG_NUM_ID";
        public static final String MSG_INCREMENT_ID = "MSG_INCREMENT_ID";
        public static final String MSG_USER_ID = "MSG_USER_ID";
        public static final String MSG_DIRECTION = "MSG_DIRECTION";
        public static final String MSG_DATE = "MSG_DATE";
        public static final String MSG_CONTENT = "MSG_CONTENT";
        public static final String MSG_SERSTATUS = "MSG_SERSTATUS";
        public static final String MSG_SERMODSTATUS = "MSG_SERMODSTATUS";
        public static final String OPERATION_INCREMENT_ID = "OPERATION_INCREMENT_ID";
        public static final String NOTIFIED_STATUS = "NOTIFIED_STATUS";
        // 0 MSG_SER_ID, 1 MSG_NUM_ID, 2 MSG_INCREMENT_ID, 3 MSG_USER_ID, 4 MSG_DIRECTION, 5 MSG_DATE,
        // 6 MSG_CONTENT, 7 MSG_SERSTATUS, 8 MSG_SERMODSTATUS, 9 OPERATION_INCREMENT_ID, 10 NOTIFIED_STATUS

        private static final int DIRECTION_RCVED = 1;
        /**
         * An unread received message has a status from STATUS_SENDED up to but not including
         * STATUS_READED, i.e. 0 or 1.
         */
        private static final int STATUS_SENDED = 0;
        private static final int STATUS_READED = 2;
        private static final int STATUS_DELETED = 3;

        private static String unreadFromUserCond(int userId) {
            // userId 42 gives MSG_USER_ID=42 AND MSG_DIRECTION=1 AND MSG_SERSTATUS>=0 AND
            // MSG_SERSTATUS<2. Negative (unsent) statuses and the large session stamps both fall
            // outside the range.
            return MSG_USER_ID + "=" + userId + " AND " + MSG_DIRECTION + "=" + DIRECTION_RCVED
                    + " AND " + MSG_SERSTATUS + ">=" + STATUS_SENDED + " AND " + MSG_SERSTATUS + "<" + STATUS_READED;
        }

        /**
         * Последнее сообщение с каждым пользователем: 0 ser, 1 num, 2 user, 3 date, 4 direction,
         * 5 serstatus, 6 increment id, 7 content, 8 operation id.
         */
        public static String getAllLastMsgsFromAllUsers() {
            // Uses SQLite's rule that bare columns beside a single MAX aggregate come from the row
            // holding the maximum. The other columns therefore belong to each user's message with
            // the highest MSG_INCREMENT_ID. Deleted rows are filtered out before grouping.
            return String.format("SELECT %s, %s, %s, %s, %s, %s, MAX(%s), %s, %s FROM %s WHERE %s<>%d GROUP BY %s",
                    MSG_SER_ID, MSG_NUM_ID, MSG_USER_ID, MSG_DATE, MSG_DIRECTION, MSG_SERSTATUS, MSG_INCREMENT_ID,
                    MSG_CONTENT, OPERATION_INCREMENT_ID, NAME, MSG_SERSTATUS, STATUS_DELETED, MSG_USER_ID);
        }

        /** (ser, num) сообщений, помеченных временной меткой отправки отметок о прочтении. */
        public static String getAllMessagesIDsWithSerStatus(int dateTimeStamp) {
            // Finds the rows an earlier stamping call marked with this session value.
            return String.format("SELECT %s, %s FROM %s WHERE %s=%d", MSG_SER_ID, MSG_NUM_ID, NAME, MSG_SERSTATUS, dateTimeStamp);
        }

        public static String getAllMsgsWithUser(int userId) {
            // Ordered by date with MSG_INCREMENT_ID breaking ties, so messages sharing a second
            // keep their insertion order.
            return String.format("SELECT * FROM %s WHERE %s=%d ORDER BY %s, %s", NAME, MSG_USER_ID, userId, MSG_DATE, MSG_INCREMENT_ID);
        }

        public static String getAllMsgsWithUserAfterId(int userId, int lastIncId) {
            // The bound is strict, so the message at lastIncId itself is not returned again.
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s>%d ORDER BY %s, %s", NAME, MSG_USER_ID, userId,
                    MSG_INCREMENT_ID, lastIncId, MSG_DATE, MSG_INCREMENT_ID);
        }

        public static String getAllMsgsWithUserAfterSerModDate(int userId, int lastSerModDate) {
            // Loads rows whose status changed after lastSerModDate, as stamped in MSG_SERMODSTATUS
            // by the status updates below.
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s>%d ORDER BY %s, %s", NAME, MSG_USER_ID, userId,
                    MSG_SERMODSTATUS, lastSerModDate, MSG_DATE, MSG_INCREMENT_ID);
        }

        public static String getAllUnreadMessagesFromUser(int userId) {
            // Returns whole rows, oldest first.
            return String.format("SELECT * FROM %s WHERE %s ORDER BY %s", NAME, unreadFromUserCond(userId), MSG_DATE);
        }

        public static String getAllUsersWithMsgs() {
            // One row per distinct user id.
            return String.format("SELECT DISTINCT %s FROM %s", MSG_USER_ID, NAME);
        }

        public static int getFirstKnownMsgDate(int userId) {
            // MSG_DATE>0 leaves out undated rows; 0 when none exist.
            return queryInt(String.format("SELECT MIN(%s) FROM %s WHERE %s=? AND %s>0", MSG_DATE, NAME, MSG_USER_ID,
                    MSG_DATE), 0, args(userId));
        }

        public static int getLastMsgDateWithUser(int userId) {
            // Includes both directions and every status.
            return queryInt(String.format("SELECT MAX(%s) FROM %s WHERE %s=?", MSG_DATE, NAME, MSG_USER_ID), 0, args(userId));
        }

        /** Текст последнего полученного от пользователя сообщения (или ""). */
        public static String getLastMsgFromUser(int userId) {
            // Only received messages, newest by date and then by increment; "" when there are
            // none.
            return queryString(String.format("SELECT %s FROM %s WHERE %s=? AND %s=? ORDER BY %s DESC, %s DESC LIMIT 1",
                    MSG_CONTENT, NAME, MSG_USER_ID, MSG_DIRECTION, MSG_DATE, MSG_INCREMENT_ID), "", args(userId, DIRECTION_RCVED));
        }

        public static String getSelectMaxDateRcv() {
            // Despite the name it covers both directions.
            return String.format("SELECT MAX(%s) FROM %s", MSG_DATE, NAME);
        }

        public static String getSelectMaxIncrID() {
            return String.format("SELECT MAX(%s) FROM %s", MSG_INCREMENT_ID, NAME);
        }

        public static String getSelectMaxSerStatusModDate() {
            // Latest MSG_SERMODSTATUS, the base for getAllMsgsWithUserAfterSerModDate.
            return String.format("SELECT MAX(%s) FROM %s", MSG_SERMODSTATUS, NAME);
        }

        public static String getSelectOneMsg(int serId, int numId) {
            // SELECT *, read by the 0..10 column list above.
            return String.format("SELECT * FROM %s WHERE %s=%d AND %s=%d", NAME, MSG_SER_ID, serId, MSG_NUM_ID, numId);
        }

        /** Текст одного непрочитанного сообщения пользователя (заданного serId:numId или последнего). */
        public static String getSelectOneUnreadMsgFromUser(int userId, int onlyEventId, int onlyEventClassId) {
            // When either event argument is positive, both must match, as in
            // FORUM_MESSAGES.getUnreadImportantMsg. The newest match wins through the descending
            // order and LIMIT 1.
            String cond = unreadFromUserCond(userId);
            if (onlyEventId > 0 || onlyEventClassId > 0)
                cond += String.format(" AND %s=%d AND %s=%d", MSG_SER_ID, onlyEventId, MSG_NUM_ID, onlyEventClassId);
            return String.format("SELECT %s FROM %s WHERE %s ORDER BY %s DESC LIMIT 1", MSG_CONTENT, NAME, cond, MSG_DATE);
        }

        public static int getTotalUnreadMessagesCount() {
            // The same range as unreadFromUserCond, but over all users and with bound arguments.
            return queryInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=? AND %s>=? AND %s<?", NAME,
                    MSG_DIRECTION, MSG_SERSTATUS, MSG_SERSTATUS), 0, args(DIRECTION_RCVED, STATUS_SENDED, STATUS_READED));
        }

        /** Статус newStatus всем сообщениям пользователя в направлении до даты maxDate, у которых статус ниже. */
        public static String getUpdateAllSerStatuses(int userId, int maxDate, int direction, int newStatus, int modDate,
                                                     int operationId) {
            // Only ever raises a status: rows qualify when the status is 0 or more and below
            // newStatus. With newStatus 2 and maxDate 1000, messages dated up to 1000 at status 0
            // or 1 become 2, while status 3 rows and negative unsent rows stay.
            return String.format("UPDATE %s SET %s=%d, %s=%d, %s=%d WHERE %s=%d AND %s=%d AND %s<=%d AND %s>=0 AND %s<%d",
                    NAME, MSG_SERSTATUS, newStatus, MSG_SERMODSTATUS, modDate, OPERATION_INCREMENT_ID, operationId,
                    MSG_USER_ID, userId, MSG_DIRECTION, direction, MSG_DATE, maxDate, MSG_SERSTATUS, MSG_SERSTATUS, newStatus);
        }

        /** Завершение отправки: строкам с временной меткой dateTimeStamp ставится окончательный статус. */
        public static String getUpdateAllSerStatusesWithNewValue(int dateTimeStamp, int newStatus, int operationId) {
            // The second step of a read-mark send: every row stamped with dateTimeStamp takes
            // newStatus. Here MSG_SERMODSTATUS is left as the stamping step set it.
            return String.format("UPDATE %s SET %s=%d, %s=%d WHERE %s=%d", NAME, MSG_SERSTATUS, newStatus,
                    OPERATION_INCREMENT_ID, operationId, MSG_SERSTATUS, dateTimeStamp);
        }

        /**
         * Полученные от пользователя сообщения до maxDate со статусом от fromStatus и ниже toStatus
         * помечаются временной меткой dateTimeStamp (статус toStatus они получат после отправки).
         */
        public static String getUpdateAllSerStatusesWithNewValue(int userId, int maxDate, int fromStatus, int dateTimeStamp,
                                                                  int toStatus, int date, int operationId) {
            // The status column temporarily holds dateTimeStamp instead of a status. A large stamp
            // falls outside the 0..1 unread range, so stamped rows stop counting as unread until
            // the finishing call sets toStatus.
            return String.format("UPDATE %s SET %s=%d, %s=%d, %s=%d WHERE %s=%d AND %s=%d AND %s<=%d AND %s>=%d AND %s<%d",
                    NAME, MSG_SERSTATUS, dateTimeStamp, MSG_SERMODSTATUS, date, OPERATION_INCREMENT_ID, operationId,
                    MSG_USER_ID, userId, MSG_DIRECTION, DIRECTION_RCVED, MSG_DATE, maxDate,
                    MSG_SERSTATUS, fromStatus, MSG_SERSTATUS, toStatus);
        }

        public static String getUpdateSerStatus(int serId, int numId, int status, int modDate, int operationId) {
            // Sets status, modification date and operation id for one message; it does not check
            // the current status.
            return String.format("UPDATE %s SET %s=%d, %s=%d, %s=%d WHERE %s=%d AND %s=%d", NAME, MSG_SERSTATUS, status,
                    MSG_SERMODSTATUS, modDate, OPERATION_INCREMENT_ID, operationId, MSG_SER_ID, serId, MSG_NUM_ID, numId);
        }

        public static int getUserFromMsg(int serId, int numId) {
            // 0 when the message is not stored.
            return queryInt(String.format("SELECT %s FROM %s WHERE %s=? AND %s=?", MSG_USER_ID, NAME, MSG_SER_ID,
                    MSG_NUM_ID), 0, args(serId, numId));
        }

        public static boolean isMsgInDB(int serId, int numId) {
            // Both keys are bound; any count above 0 means present.
            return queryInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=? AND %s=?", NAME, MSG_SER_ID,
                    MSG_NUM_ID), 0, args(serId, numId)) > 0;
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Push-уведомления о личных сообщениях (до их полного получения). MP_READ_STATUS 0 - не прочитано. */
    public static class MSG_PUSH extends Tables {
        /**
         * Column name constants, used the same way as in MSGS.
         */
        public static final String NAME = "MSG_PUSH";
        public static final String MP_SER_ID = "MP_SER_ID";
        public static final String MP_NUM_ID = "MP_NUM_ID";
        public static final String MP_USER_ID = "MP_USER_ID";
        public static final String MP_DATE = "MP_DATE";
        public static final String MP_FLAGS = "MP_FLAGS";
        public static final String MP_TEXT = "MP_TEXT";
        public static final String MP_NOTIFICATION_ID = "MP_NOTIFICATION_ID";
        public static final String MP_READ_STATUS = "MP_READ_STATUS";
        public static final String MP_USER_NAME = "MP_USER_NAME";
        public static final String MP_NOTIFIED_STATUS = "MP_NOTIFIED_STATUS";
        // 0 MP_SER_ID, 1 MP_NUM_ID, 2 MP_USER_ID, 3 MP_DATE, 4 MP_FLAGS, 5 MP_TEXT, 6 MP_NOTIFICATION_ID,
        // 7 MP_READ_STATUS, 8 MP_USER_NAME, 9 MP_NOTIFIED_STATUS

        private static String idCond(int serId, int numId) {
            // Inlines both ids into the SQL; it is also reused as the optional event filter below.
            return String.format("%s=%d AND %s=%d", MP_SER_ID, serId, MP_NUM_ID, numId);
        }

        /** Последнее push-сообщение каждого пользователя: 0 ser, 1 num, 2 user, 3 date, 4 text, 5 "ser:num". */
        public static String getAllLastPushMsgsFromAllUsers() {
            // Bare columns beside MAX(MP_DATE) come from each user's newest push. Column 5 joins
            // the ids with ':', so ser 12 and num 7 give "12:7".
            return String.format("SELECT %s, %s, %s, MAX(%s), %s, %s || ':' || %s FROM %s GROUP BY %s", MP_SER_ID, MP_NUM_ID,
                    MP_USER_ID, MP_DATE, MP_TEXT, MP_SER_ID, MP_NUM_ID, NAME, MP_USER_ID);
        }

        /** Push-сообщения, которые уже есть в MSGS: 0 ser, 1 num, 2 user. */
        public static String getAllMessagesThatExistInMsgs() {
            // Expands to ... WHERE EXISTS (SELECT 1 FROM MSGS WHERE
            // MSGS.MSG_SER_ID=MSG_PUSH.MP_SER_ID AND MSGS.MSG_NUM_ID=MSG_PUSH.MP_NUM_ID).
            return String.format("SELECT %s, %s, %s FROM %s WHERE EXISTS (SELECT 1 FROM %s WHERE %s.%s=%s.%s AND %s.%s=%s.%s)",
                    MP_SER_ID, MP_NUM_ID, MP_USER_ID, NAME, MSGS.NAME, MSGS.NAME, MSGS.MSG_SER_ID, NAME, MP_SER_ID,
                    MSGS.NAME, MSGS.MSG_NUM_ID, NAME, MP_NUM_ID);
        }

        public static String getAllMsgsFromUser(int userId) {
            // Includes read and unread pushes, oldest first.
            return String.format("SELECT * FROM %s WHERE %s=%d ORDER BY %s", NAME, MP_USER_ID, userId, MP_DATE);
        }

        public static String getAllNotificationIds() {
            // Negative notification ids are skipped; getNotificationIdForUser also treats only ids
            // of 0 and above as real.
            return String.format("SELECT DISTINCT %s FROM %s WHERE %s>=0", MP_NOTIFICATION_ID, NAME, MP_NOTIFICATION_ID);
        }

        public static String getAllPushMsgs() {
            return String.format("SELECT * FROM %s ORDER BY %s", NAME, MP_DATE);
        }

        public static String getDeleteSQL(int serId, int numId) {
            // Returns the DELETE text for the one push; nothing runs here.
            return String.format("DELETE FROM %s WHERE %s", NAME, idCond(serId, numId));
        }

        public static int getFlagOfPushMsg(int serId, int numId) {
            // 0 when the push is absent, the same as a stored flag value of 0.
            return queryInt(String.format("SELECT %s FROM %s WHERE %s=? AND %s=?", MP_FLAGS, NAME, MP_SER_ID, MP_NUM_ID), 0,
                    args(serId, numId));
        }

        public static int getLastPushMsgDateWithUser(int userId) {
            // 0 when the user has no push rows.
            return queryInt(String.format("SELECT MAX(%s) FROM %s WHERE %s=?", MP_DATE, NAME, MP_USER_ID), 0, args(userId));
        }

        public static String getMaxNotificationId() {
            // A NULL cell when the table is empty.
            return String.format("SELECT MAX(%s) FROM %s", MP_NOTIFICATION_ID, NAME);
        }

        public static int getNotificationIdForUser(int userId) {
            // The highest non-negative id among the user's pushes, or -1 when there is none.
            return queryInt(String.format("SELECT MAX(%s) FROM %s WHERE %s=? AND %s>=0", MP_NOTIFICATION_ID, NAME,
                    MP_USER_ID, MP_NOTIFICATION_ID), -1, args(userId));
        }

        public static int getPushMessagesCount() {
            // Counts unread pushes of all users; DB.getOneInt gets the default 0.
            return DB.getOneInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=0", NAME, MP_READ_STATUS), 0);
        }

        public static String getPushMsgInfo(int serId, int numId) {
            return String.format("SELECT * FROM %s WHERE %s", NAME, idCond(serId, numId));
        }

        /** Непрочитанные push пользователя: 0 ser, 1 num, 2 date, 3 text, 4 имя отправителя. */
        public static String getUserUnreadPushMessages(int userId) {
            // Passing -1 for both turns the event filter off, since only positive values enable
            // it.
            return getUserUnreadPushMessages(userId, -1, -1);
        }

        public static String getUserUnreadPushMessages(int userId, int onlyEventId, int onlyEventClassId) {
            // Only unread rows; the columns are listed in the overload's Javadoc.
            StringBuilder sb = new StringBuilder(String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=%d AND %s=0",
                    MP_SER_ID, MP_NUM_ID, MP_DATE, MP_TEXT, MP_USER_NAME, NAME, MP_USER_ID, userId, MP_READ_STATUS));
            if (onlyEventId > 0 || onlyEventClassId > 0)
                sb.append(" AND ").append(idCond(onlyEventId, onlyEventClassId));
            // Newest first.
            sb.append(" ORDER BY ").append(MP_DATE).append(" DESC");
            return sb.toString();
        }

        public static void insert(int serId, int numId, int userId, int time, int status, String text, int notificationId,
                                  String senderName) {
            // A full-row replace: storing the same message again resets MP_READ_STATUS and
            // MP_NOTIFIED_STATUS to 0, so it shows as unread once more.
            ContentValues cv = new ContentValues();
            cv.put(MP_SER_ID, serId);
            cv.put(MP_NUM_ID, numId);
            cv.put(MP_USER_ID, userId);
            cv.put(MP_DATE, time);
            cv.put(MP_FLAGS, status);
            cv.put(MP_TEXT, DB.prepareStringForSQLite(text));
            cv.put(MP_NOTIFICATION_ID, notificationId);
            cv.put(MP_READ_STATUS, 0);
            cv.put(MP_USER_NAME, DB.prepareStringForSQLite(senderName));
            cv.put(MP_NOTIFIED_STATUS, 0);
            DB.insertOrReplace(NAME, null, cv);
        }

        public static boolean isMsgInDB(int serId, int numId) {
            // Matches on the server pair; any count above 0 means present.
            return queryInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=? AND %s=?", NAME, MP_SER_ID, MP_NUM_ID), 0,
                    args(serId, numId)) > 0;
        }

        public static void markPushMsgAsReaded(int serId, int numId) {
            ContentValues cv = new ContentValues();
            cv.put(MP_READ_STATUS, 1);
            // Only the read status changes; flags, text and notification id stay.
            DB.makeUpdateToDB(NAME, cv, MP_SER_ID + "=? AND " + MP_NUM_ID + "=?", args(serId, numId));
        }

        public static void updateFlagOfPushMsg(int serId, int numId, int flags) {
            ContentValues cv = new ContentValues();
            cv.put(MP_FLAGS, flags);
            // Overwrites the whole flag value; no bits are merged with the stored value.
            DB.makeUpdateToDB(NAME, cv, MP_SER_ID + "=? AND " + MP_NUM_ID + "=?", args(serId, numId));
        }
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Пометки к элементам. MRK_SEND_STATUS (MarksSubscriber.DEF_STATUS_*): 0 - синхронизирована,
     * 2 - создана, 3/4 - ждёт отправки, -2 - ждёт отправки удаления, -1 - удалена; на время
     * отправки там номер сессии (отрицательный для удаления).
     */
    public static class MARKS extends Tables {
        public static final String TABLE = "MARKS";
        // 0 MRK_SERID, 1 MRK_NUMID, 2 MRK_INCREMENT_ID, 3 MRK_USER_ID, 4 MRK_CAT_ID, 5 MRK_EL_ID,
        // 6 MRK_PRIVATE, 7 MRK_DATE, 8 MRK_DATEMOD, 9 MRK_DATE_RCV, 10 MRK_SEND_STATUS,
        // 11 MRK_FLAG_COLOR, 12 MRK_DATEREMIND, 13 MRK_TEXT, 14 MRK_FOLDER_ID, 15 MRK_SEND_ERROR_CODE,
        // 16 MRK_USER_DATEMOD
        public static final int FIELD_MRK_PRIVATE = 6;
        /**
         * Column indexes in SELECT * cursors of MARKS, matching the list above, e.g. MRK_TEXT is
         * 13.
         */
        public static final int FIELD_MRK_SEND_STATUS = 10;
        public static final int FIELD_MRK_FLAG_COLOR = 11;
        public static final int FIELD_MRK_DATEREMIND = 12;
        public static final int FIELD_MRK_TEXT = 13;
        public static final int FIELD_FOLDER_ID = 14;

        /** Не удалённые пометки. */
        private static final String ACTUAL = "MRK_SEND_STATUS>=0";
        /** Поля списка пометок элемента. */
        private static final String ELEMENT_LIST_COLS = "MRK_INCREMENT_ID, MRK_DATE, MRK_DATEMOD, MRK_SEND_STATUS, "
                + "MRK_FLAG_COLOR, MRK_DATEREMIND, MRK_TEXT, MRK_FOLDER_ID, MRK_USER_DATEMOD, MRK_FOLDER_ID";

        /**
         * The parameter order is catId first, while several public methods below take (elId,
         * catId) and reorder the values when they call it.
         */
        private static String elementCond(int catId, int elId) {
            return "MRK_CAT_ID=" + catId + " AND MRK_EL_ID=" + elId;
        }

        /**
         * Due reminders: active marks with a reminder set and due at or before nowUx.
         */
        private static String expiredCond(int nowUx) {
            return ACTUAL + " AND MRK_DATEREMIND>0 AND MRK_DATEREMIND<=" + nowUx;
        }

        /** flagFilter > 0 - только этот цвет; reminderFilter 1 - с напоминанием, 2 - сработавшие напоминания. */
        private static String filterCond(int flagFilter, int reminderFilter) {
            // Returns "" or fragments that each start with " AND ", so it can only follow a
            // complete condition. flagFilter 3 with reminderFilter 2 at second 1000 gives " AND
            // MRK_FLAG_COLOR=3 AND MRK_DATEREMIND>0 AND MRK_DATEREMIND<=1000". reminderFilter
            // values other than 1 and 2 add nothing.
            StringBuilder sb = new StringBuilder();
            if (flagFilter > 0)
                sb.append(" AND MRK_FLAG_COLOR=").append(flagFilter);
            if (reminderFilter == 1)
                sb.append(" AND MRK_DATEREMIND>0");
            else if (reminderFilter == 2)
                sb.append(" AND MRK_DATEREMIND>0 AND MRK_DATEREMIND<=").append(currentTime());
            return sb.toString();
        }

        /**
         * full - все действующие пометки, иначе все изменённые после lastDateMod/lastIncrementId (с удалёнными:
         * удаление пользователем отмечается в MRK_USER_DATEMOD).
         */
        private static String changedCond(int lastDateMod, int lastIncrementId, boolean full) {
            // The full form ignores both bounds and returns only active marks.
            if (full)
                return ACTUAL;
            // The incremental form has no ACTUAL test, so deleted rows come through and lists can
            // drop them. The parentheses keep the ORs apart from the ANDs around them. With
            // lastDateMod 500 and lastIncrementId 20, a mark changed by the user at 600 qualifies.
            return "(MRK_DATEMOD>" + lastDateMod + " OR MRK_USER_DATEMOD>" + lastDateMod + " OR MRK_INCREMENT_ID>"
                    + lastIncrementId + ")";
        }

        /** Текст сработавшего напоминания элемента (заданной пометки serId:numId или последнего). */
        public static String getActiveReminderText(int catId, int elId, int onlyEventId, int onlyEventClassId) {
            // Filter on the exact mark only when either event id is positive.
            boolean one = onlyEventId > 0 || onlyEventClassId > 0;
            String nowUx = currentTime();
            // nowUx is bound as text. The argument list grows to five entries only together with
            // the extra placeholders, and LIMIT 1 after the descending order picks the latest due
            // reminder.
            return queryString("SELECT MRK_TEXT FROM " + TABLE + " WHERE MRK_CAT_ID=? AND MRK_EL_ID=? AND " + ACTUAL
                    + " AND MRK_DATEREMIND>0 AND MRK_DATEREMIND<=?" + (one ? " AND MRK_SERID=? AND MRK_NUMID=?" : "")
                    + " ORDER BY MRK_DATEREMIND DESC LIMIT 1", "", one ? args(catId, elId, nowUx, onlyEventId, onlyEventClassId)
                    : args(catId, elId, nowUx));
        }

        public static String getActualMarkInfo(int markId, int elId, int catId) {
            // markId is matched against MRK_INCREMENT_ID, and deleted marks are left out.
            return "SELECT * FROM " + TABLE + " WHERE MRK_INCREMENT_ID=" + markId + " AND " + elementCond(catId, elId)
                    + " AND " + ACTUAL;
        }

        public static String getAllActualMarks(int lastDateMod, int lastIncrementId, int flagFilter, int reminderFilter,
                                               boolean all) {
            // The all flag selects the full form of changedCond; results are newest modification
            // first.
            return "SELECT * FROM " + TABLE + " WHERE " + changedCond(lastDateMod, lastIncrementId, all)
                    + filterCond(flagFilter, reminderFilter) + " ORDER BY MRK_DATEMOD DESC";
        }

        /** Число сработавших напоминаний по элементам: 0 MRK_EL_ID, 1 MRK_CAT_ID, 2 COUNT. */
        public static String getAllCountExpiredReminderDates(int nowUx) {
            // Counts due reminders per element, in column order element then catalog.
            return "SELECT MRK_EL_ID, MRK_CAT_ID, COUNT(*) FROM " + TABLE + " WHERE " + expiredCond(nowUx)
                    + " GROUP BY MRK_EL_ID, MRK_CAT_ID";
        }

        public static String getAllExpiredRemindersForElement(int catId, int elId) {
            // Reads the clock itself instead of taking nowUx, so it agrees with other calls only
            // to within the second.
            return "SELECT * FROM " + TABLE + " WHERE " + elementCond(catId, elId) + " AND "
                    + expiredCond((int) (System.currentTimeMillis() / 1000)) + " ORDER BY MRK_DATEREMIND";
        }

        public static String getAllForSend() {
            // The states listed in the class comment as waiting to be sent (created, waiting,
            // waiting for deletion).
            return "SELECT * FROM " + TABLE + " WHERE MRK_SEND_STATUS IN (2,3,4,-2)";
        }

        public static String getAllMarkFlags() {
            // Distinct colours in use; 0 means no flag and is left out.
            return "SELECT DISTINCT MRK_FLAG_COLOR FROM " + TABLE + " WHERE " + ACTUAL + " AND MRK_FLAG_COLOR>0";
        }

        public static String getAllMarkFlagsForElement(int elId, int catId) {
            // Same as getAllMarkFlags, limited to one element.
            return "SELECT DISTINCT MRK_FLAG_COLOR FROM " + TABLE + " WHERE " + elementCond(catId, elId) + " AND " + ACTUAL
                    + " AND MRK_FLAG_COLOR>0";
        }

        /**
         * Пометки элемента для списка: 0 increment id, 1 дата создания, 2 дата изменения, 3 статус,
         * 4 цвет, 5 напоминание, 6 текст, 7 папка, 8 дата изменения пользователем, 9 папка-родитель.
         */
        public static String getAllMarksForElement(Element el, int lastIncrementId, int lastDateMod, boolean full) {
            // This overload takes lastIncrementId before lastDateMod, the reverse of the next
            // overload; both pass them to changedCond in its own order.
            return "SELECT " + ELEMENT_LIST_COLS + " FROM " + TABLE + " WHERE " + elementCond(el.getCatId(), el.getId())
                    + " AND " + changedCond(lastDateMod, lastIncrementId, full) + " ORDER BY MRK_DATE DESC";
        }

        public static String getAllMarksForElement(Element el, int lastDateMod, int lastIncrementId, int flagFilter,
                                                   int reminderFilter, boolean full) {
            // Adds the colour and reminder filters after the change condition; newest creation
            // date first.
            return "SELECT " + ELEMENT_LIST_COLS + " FROM " + TABLE + " WHERE " + elementCond(el.getCatId(), el.getId())
                    + " AND " + changedCond(lastDateMod, lastIncrementId, full) + filterCond(flagFilter, reminderFilter)
                    + " ORDER BY MRK_DATE DESC";
        }

        public static String getAllMarksWithExpiredReminders() {
            // All due reminders across elements, earliest first, using the current second.
            return "SELECT * FROM " + TABLE + " WHERE " + expiredCond((int) (System.currentTimeMillis() / 1000))
                    + " ORDER BY MRK_DATEREMIND";
        }

        /** 0 MRK_EL_ID, 1 MRK_CAT_ID, 2 последнее сработавшее напоминание. */
        public static String getAllMaxExpiredReminderDates(int nowUx) {
            // The latest due reminder per element.
            return "SELECT MRK_EL_ID, MRK_CAT_ID, MAX(MRK_DATEREMIND) FROM " + TABLE + " WHERE " + expiredCond(nowUx)
                    + " GROUP BY MRK_EL_ID, MRK_CAT_ID";
        }

        public static int getExpiredRemindersCount(int nowUx) {
            // Same test as expiredCond, with nowUx bound as an argument.
            return countOf("SELECT COUNT(*) FROM " + TABLE + " WHERE " + ACTUAL + " AND MRK_DATEREMIND>0 AND MRK_DATEREMIND<=?",
                    args(nowUx));
        }

        public static int getMarksCountInFolder(int folderId) {
            // Counts active marks in the folder.
            return countOf("SELECT COUNT(*) FROM " + TABLE + " WHERE MRK_FOLDER_ID=? AND " + ACTUAL, args(folderId));
        }

        public static int getMaxDateModifiedForFolder(int folderId) {
            // 0 when the folder has no active marks.
            return queryInt("SELECT MAX(MRK_DATEMOD) FROM " + TABLE + " WHERE MRK_FOLDER_ID=? AND " + ACTUAL, 0, args(folderId));
        }

        /** Дата последней полученной с сервера пометки. */
        public static String getMaxDateSQL() {
            // Includes deleted marks, since every received row carries MRK_DATE_RCV.
            return "SELECT MAX(MRK_DATE_RCV) FROM " + TABLE;
        }

        /** 0 MRK_EL_ID, 1 MRK_CAT_ID, 2 наибольший цвет флажка. */
        public static String getMaxElementFlags() {
            // The highest colour per element among active marks, including 0 when none is flagged.
            return "SELECT MRK_EL_ID, MRK_CAT_ID, MAX(MRK_FLAG_COLOR) FROM " + TABLE + " WHERE " + ACTUAL
                    + " GROUP BY MRK_EL_ID, MRK_CAT_ID";
        }

        public static String getMaxFieldValueSQL(String col) {
            // Whole table, deleted marks included; col is unquoted.
            return "SELECT " + MAX(col) + " FROM " + TABLE;
        }

        public static int getMaxFlagForMarksInFolder(int folderId) {
            // 0 when the folder has no active marks.
            return queryInt("SELECT MAX(MRK_FLAG_COLOR) FROM " + TABLE + " WHERE MRK_FOLDER_ID=? AND " + ACTUAL, 0, args(folderId));
        }

        /** 0 MRK_EL_ID, 1 MRK_CAT_ID, 2 ближайшее напоминание. */
        public static String getMinElementReminders() {
            // The earliest set reminder per element, which may already be past.
            return "SELECT MRK_EL_ID, MRK_CAT_ID, MIN(MRK_DATEREMIND) FROM " + TABLE + " WHERE " + ACTUAL
                    + " AND MRK_DATEREMIND>0 GROUP BY MRK_EL_ID, MRK_CAT_ID";
        }

        /** 0 MIN, 1 MAX напоминаний пометок элемента. */
        public static String getMinMaxRemindersForElementMarks(int elId, int catId) {
            // One row. Both cells are NULL when the element has no active mark with a reminder.
            return "SELECT MIN(MRK_DATEREMIND), MAX(MRK_DATEREMIND) FROM " + TABLE + " WHERE " + elementCond(catId, elId)
                    + " AND " + ACTUAL + " AND MRK_DATEREMIND>0";
        }

        public static String getMinMaxRemindersForMarks() {
            // The same over all active marks.
            return "SELECT MIN(MRK_DATEREMIND), MAX(MRK_DATEREMIND) FROM " + TABLE + " WHERE " + ACTUAL + " AND MRK_DATEREMIND>0";
        }

        public static int getMinNextReminderDate(int nowUx) {
            // Strictly after nowUx, so a reminder due exactly now is not treated as next; 0 when
            // none is pending.
            return queryInt("SELECT MIN(MRK_DATEREMIND) FROM " + TABLE + " WHERE " + ACTUAL + " AND MRK_DATEREMIND>?", 0, args(nowUx));
        }

        public static int getMinReminderDateForMarksInFolder(int folderId) {
            // 0 when the folder has no active marks with reminders.
            return queryInt("SELECT MIN(MRK_DATEREMIND) FROM " + TABLE + " WHERE MRK_FOLDER_ID=? AND " + ACTUAL
                    + " AND MRK_DATEREMIND>0", 0, args(folderId));
        }

        public static int getNumberOfActiveUserMarks() {
            // All active marks, whatever their owner.
            return countOf("SELECT COUNT(*) FROM " + TABLE + " WHERE " + ACTUAL);
        }

        public static int getNumberOfMarksForElement(int catId, int elId) {
            // Both keys are bound; deleted marks are not counted.
            return countOf("SELECT COUNT(*) FROM " + TABLE + " WHERE MRK_CAT_ID=? AND MRK_EL_ID=? AND " + ACTUAL, args(catId, elId));
        }

        public static int getNumberOfMarksForElementFolder(int catId, int elId, int folderId) {
            // As getNumberOfMarksForElement, limited to one folder.
            return countOf("SELECT COUNT(*) FROM " + TABLE + " WHERE MRK_CAT_ID=? AND MRK_EL_ID=? AND MRK_FOLDER_ID=? AND "
                    + ACTUAL, args(catId, elId, folderId));
        }

        public static String getOneRaw(String cols, int incrementId) {
            // cols is spliced as given, e.g. "*" or a column list; no ACTUAL filter.
            return "SELECT " + cols + " FROM " + TABLE + " WHERE MRK_INCREMENT_ID=" + incrementId;
        }

        public static String getOneRaw(String cols, int serId, int numId) {
            // Looks up by the server pair instead of the local increment id.
            return "SELECT " + cols + " FROM " + TABLE + " WHERE MRK_SERID=" + serId + " AND MRK_NUMID=" + numId;
        }

        /**
         * Окончательное удаление подтверждённой сервером пометки (по локальным id, изменённой не позже даты):
         * строка остаётся удалённой (MRK_SEND_STATUS -1, MarksSubscriber.DEF_STATUS_DELETED), как при удалении
         * с сервера, чтобы открытые списки увидели удаление при перезагрузке изменённых строк.
         */
        public static String getSQLForDelete(int locSerId, int locNumId, int date) {
            // MRK_DATEMOD<=date leaves alone a mark edited again after the deletion went out, so
            // that later edit is not lost.
            return "UPDATE " + TABLE + " SET MRK_SEND_STATUS=-1 WHERE MRK_SERID=" + locSerId + " AND MRK_NUMID=" + locNumId
                    + " AND MRK_DATEMOD<=" + date;
        }

        public static SQLBuilder getSqlBuilder(int incrementId, int serId, int numId, int catId, int elId, int senderId,
                                               int isPrivate, int date, int color, int remindDate, String text, int folderId) {
            // Rows built here count as synchronized (status 0). Creation, modification and receive
            // dates all take date; MRK_SEND_ERROR_CODE and MRK_USER_DATEMOD are not set. The
            // caller chooses the statement form.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("MRK_SERID", serId);
            sb.values.put("MRK_NUMID", numId);
            sb.values.put("MRK_INCREMENT_ID", incrementId);
            sb.values.put("MRK_USER_ID", senderId);
            sb.values.put("MRK_CAT_ID", catId);
            sb.values.put("MRK_EL_ID", elId);
            sb.values.put("MRK_PRIVATE", isPrivate);
            sb.values.put("MRK_DATE", date);
            sb.values.put("MRK_DATEMOD", date);
            sb.values.put("MRK_DATE_RCV", date);
            sb.values.put("MRK_SEND_STATUS", 0);
            sb.values.put("MRK_FLAG_COLOR", color);
            sb.values.put("MRK_DATEREMIND", remindDate);
            sb.values.put("MRK_TEXT", DB.prepareStringForSQLite(text));
            sb.values.put("MRK_FOLDER_ID", folderId);
            return sb;
        }

        /**
         * Updates colour, reminder and modification time of one mark. MRK_SEND_STATUS is
         * untouched, so this does not queue anything for sending.
         */
        public static String getUpdateFlagAndRemind(int serId, int numId, int flag, int reminder, int time) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("MRK_SERID", serId);
            sb.where.put("MRK_NUMID", numId);
            sb.values.put("MRK_FLAG_COLOR", flag);
            sb.values.put("MRK_DATEREMIND", reminder);
            sb.values.put("MRK_DATEMOD", time);
            return sb.getUpdate();
        }

        /**
         * rcvDate fills both MRK_DATE_RCV and MRK_DATEMOD, so getMaxDateSQL and the change filters
         * both see the update.
         */
        public static String getUpdateSql(int serId, int numId, int isPrivate, int rcvDate, int color, int remindDate,
                                          String text) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("MRK_SERID", serId);
            sb.where.put("MRK_NUMID", numId);
            sb.values.put("MRK_PRIVATE", isPrivate);
            sb.values.put("MRK_DATE_RCV", rcvDate);
            sb.values.put("MRK_DATEMOD", rcvDate);
            sb.values.put("MRK_FLAG_COLOR", color);
            sb.values.put("MRK_DATEREMIND", remindDate);
            sb.values.put("MRK_TEXT", DB.prepareStringForSQLite(text));
            return sb.getUpdate();
        }

        /**
         * Stores the session as a long. The class comment has it negative for deletions, and the
         * sign is the caller's choice.
         */
        public static void markSending(int serId, int numId, long session) {
            ContentValues cv = new ContentValues();
            cv.put("MRK_SEND_STATUS", session);
            DB.makeUpdateToDB(TABLE, cv, "MRK_SERID=? AND MRK_NUMID=?", args(serId, numId));
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Записки. NT_STATE: 2 - синхронизирована, 1/3 - ждёт отправки, >999 - номер сессии отправки. */
    public static class NOTES extends Tables {
        public static final String TABLE = "NOTES";
        // 0 NT_ID, 1 NT_DATEADD, 2 NT_DATEMOD, 3 NT_STATE, 4 NT_CNTTYPE, 5 NT_CNTSIZE, 6 NT_NAME,
        // 7 NT_FLAGS, 8 NT_CONTENT

        public static String deleteNote(int noteId) {
            // Returns the DELETE text for one note; nothing runs here.
            return "DELETE FROM " + TABLE + " WHERE NT_ID=" + noteId;
        }

        public static String getAllForSend() {
            // Notes in states 1 and 3 are the ones waiting to be sent.
            return "SELECT * FROM " + TABLE + " WHERE NT_STATE IN (1,3)";
        }

        public static String getAllNotes(int dateLast) {
            // Strictly after dateLast, oldest first, so a caller can continue from its last seen
            // date.
            return "SELECT * FROM " + TABLE + " WHERE NT_DATEMOD>" + dateLast + " ORDER BY NT_DATEMOD";
        }

        /** Пустая новая записка, ждущая отправки. */
        public static String getInsertNewNote(int id) {
            // A new empty note in state 1 (waiting to be sent); both dates are the current second.
            int now = (int) (System.currentTimeMillis() / 1000);
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("NT_ID", id);
            sb.values.put("NT_DATEADD", now);
            sb.values.put("NT_DATEMOD", now);
            sb.values.put("NT_STATE", 1);
            sb.values.put("NT_CNTTYPE", 1);
            sb.values.put("NT_CNTSIZE", 0);
            sb.values.put("NT_NAME", "");
            sb.values.put("NT_FLAGS", 0);
            sb.values.put("NT_CONTENT", "");
            // INSERT OR REPLACE, so a note with the same id is reset to this empty row.
            return sb.getInsertOrReplace();
        }

        public static String getMaxDateSQL() {
            return "SELECT MAX(NT_DATEMOD) FROM " + TABLE;
        }

        public static String getNoteFieldsById(int id) {
            return "SELECT * FROM " + TABLE + " WHERE NT_ID=" + id;
        }

        public static String getStoreNoteContent(int id, int date, int state, int contentType, int length, String caption,
                                                 String text) {
            // Updates content and metadata. The state is whatever the caller passes, which can
            // replace a session stamp.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.where.put("NT_ID", id);
            sb.values.put("NT_DATEMOD", date);
            sb.values.put("NT_STATE", state);
            sb.values.put("NT_CNTTYPE", contentType);
            sb.values.put("NT_CNTSIZE", length);
            sb.values.put("NT_NAME", DB.prepareStringForSQLite(caption));
            sb.values.put("NT_CONTENT", DB.prepareStringForSQLite(text));
            return sb.getUpdate();
        }

        /**
         * The state column temporarily holds the session value (the class comment has it above
         * 999).
         */
        public static void markSending(int noteId, long session) {
            ContentValues cv = new ContentValues();
            cv.put("NT_STATE", session);
            DB.makeUpdateToDB(TABLE, cv, "NT_ID=?", args(noteId));
        }

        /**
         * Only rows still holding this session become 2. A note saved again during sending has had
         * its state replaced by getStoreNoteContent, so it stays queued.
         */
        public static void markSent(long session) {
            ContentValues cv = new ContentValues();
            cv.put("NT_STATE", 2);
            DB.makeUpdateToDB(TABLE, cv, "NT_STATE=?", args(session));
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Копии удалённых записок: поля NOTES и дата помещения в архив. */
    public static class NOTE_ARCHIVE extends Tables {
        public static final String TABLE = "NOTE_ARCHIVE";
        // 0..8 как в NOTES, 9 NT_ARCHIVE_DATE

        /**
         * NoteArchiveActivity reads 1 as the version's date in seconds since 2010 (NoteArchiveItemClass), 6 its name,
         * 8 its text. NT_DATEMOD is in those seconds as the note screen saves it, in Unix seconds once the note came
         * back from the server (NoteSubscr adds DATE10_SHIFT): both are given in the reader's unit.
         */
        public static String getOneNoteArchiveById(int noteId) {
            // Column 1 becomes the converted NT_DATEMOD and NT_DATEADD moves to column 2. A value
            // of 1262304100 or more is reduced by 1262304000 (1262304100 gives 100); a smaller
            // value such as 5000 passes unchanged.
            return "SELECT NT_ID, CASE WHEN NT_DATEMOD>=1262304000 THEN NT_DATEMOD-1262304000 ELSE NT_DATEMOD END, NT_DATEADD, "
                    + "NT_STATE, NT_CNTTYPE, NT_CNTSIZE, NT_NAME, NT_FLAGS, NT_CONTENT, NT_ARCHIVE_DATE FROM " + TABLE + " WHERE NT_ID=" + noteId;
        }

        public static void storeNoteInArchive(int noteId, int time) {
            try {
                // INSERT ... SELECT copies the NOTES row in table order and appends time as
                // NT_ARCHIVE_DATE, with both values bound through execSQL. If no note has that id
                // nothing is inserted; an archive row with the same key is replaced.
                DB.getWritable().execSQL("INSERT OR REPLACE INTO " + TABLE + " SELECT NT_ID, NT_DATEADD, NT_DATEMOD, NT_STATE, NT_CNTTYPE, "
                        + "NT_CNTSIZE, NT_NAME, NT_FLAGS, NT_CONTENT, ? FROM " + NOTES.TABLE + " WHERE NT_ID=?", new Object[]{time, noteId});
            } catch (Exception e) {
                // Failures are logged and swallowed; the caller gets no result either way.
                RVSLog.logError(TAG, "storeNoteInArchive", e);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Буфер принятых пакетов подписчиков (BaseSubscr.dbInsertRBUF). */
    public static class RBUFF extends Tables {
        public static final String TABLE = "RBUFF";
        // 0 RB_ID, 1 RB_CMD, 2 RB_SUB_TYPE, 3 RB_TYPE, 4 RB_SIZE, 5 RB_CONTENT, 6 LOC_SER_ID, 7 LOC_NUM_ID, 8 DESCRIPTION

        public static String getDelByCmd(int cmd, int msgType) {
            // Deletes every buffered packet with this command and type.
            return "DELETE FROM " + TABLE + " WHERE RB_CMD=" + cmd + " AND RB_TYPE=" + msgType;
        }

        /**
         * Deletes one packet by its id.
         */
        public static String getDelSQL(int id) {
            return "DELETE FROM " + TABLE + " WHERE RB_ID=" + id;
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Сведения о принятых коротких сообщениях: (serID, numID) по типу сообщения. */
    public static class INFOMSG extends Tables {
        public static final String TABLE = "INFOMSG";
        // 0 IM_SERID, 1 IM_NUMID, 2 IM_TYPE

        public static SQLBuilder get(int serId, int numId, int msgType) {
            // Fills only values, so the caller renders it as an insert.
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("IM_SERID", serId);
            sb.values.put("IM_NUMID", numId);
            sb.values.put("IM_TYPE", msgType);
            return sb;
        }

        public static String getInfoTime(int serId) {
            // The highest IM_NUMID for the server id over all types; a NULL cell when none exists.
            return "SELECT MAX(IM_NUMID) FROM " + TABLE + " WHERE IM_SERID=" + serId;
        }

        /** (serID, наибольший numID) для типа. */
        public static String getSQLMaxInfo(int msgType) {
            // One row per server id with its highest number for this type.
            return "SELECT IM_SERID, MAX(IM_NUMID) FROM " + TABLE + " WHERE IM_TYPE=" + msgType + " GROUP BY IM_SERID";
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Вложения, ждущие загрузки на сервер (локальный url -> данные и серверный результат). */
    public static class SEND_ATTACHMENTS extends Tables {
        public static final String TABLE = "SEND_ATTACHMENTS";
        // 0 SA_LOCAL_URL, 1 SA_SERVER_RESULT, 2 SA_DATA, 3 SA_MIME, 4 SA_KEY, 5 SA_MSG_ID,
        // 6 SA_HTTP_RESPONSE, 7 SA_ERROR, 8 SA_DATE

        public static void deleteByMsgId(int msgLocNumId) {
            // Removes every attachment queued for the message.
            DB.makeDeleteToDB(TABLE, "SA_MSG_ID=?", args(msgLocNumId));
        }

        public static String getSQLSelectOne(String localUrl) {
            // The url is prepared and quoted by quote, the same preparation as on insert.
            return "SELECT * FROM " + TABLE + " WHERE SA_LOCAL_URL=" + quote(localUrl);
        }

        public static void insert(String localUrl, String key, int msgId, String mimeType, byte[] data) {
            // SA_SERVER_RESULT and SA_ERROR start unset and SA_HTTP_RESPONSE 0, until update
            // records the upload result.
            ContentValues cv = new ContentValues();
            cv.put("SA_LOCAL_URL", DB.prepareStringForSQLite(localUrl));
            cv.put("SA_DATA", data);
            cv.put("SA_MIME", mimeType);
            cv.put("SA_KEY", DB.prepareStringForSQLite(key));
            cv.put("SA_MSG_ID", msgId);
            cv.put("SA_HTTP_RESPONSE", 0);
            cv.put("SA_DATE", (int) (System.currentTimeMillis() / 1000));
            DB.insertOrReplace(TABLE, null, cv);
        }

        public static boolean localUrlAlreadyExists(String localUrl) {
            // The url is prepared the same way as in insert, so the comparison matches the stored
            // text.
            return queryInt("SELECT COUNT(*) FROM " + TABLE + " WHERE SA_LOCAL_URL=?", 0,
                    DB.prepareStringForSQLite(localUrl)) > 0;
        }

        public static void update(String localUrl, String serverResult, int httpResponse, String errDescr) {
            ContentValues cv = new ContentValues();
            cv.put("SA_SERVER_RESULT", DB.prepareStringForSQLite(serverResult));
            cv.put("SA_HTTP_RESPONSE", httpResponse);
            cv.put("SA_ERROR", DB.prepareStringForSQLite(errDescr));
            // Matches the row by prepared url, as in insert; other columns stay.
            DB.makeUpdateToDB(TABLE, cv, "SA_LOCAL_URL=?", new String[]{DB.prepareStringForSQLite(localUrl)});
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Очередь отправляемых заданий (network/SendJobKeeper). SB_SESSION_ID 0 - не в отправке. */
    public static class SEND_BUFF extends Tables {
        public static final String TABLE = "SEND_BUFF";
        // 0 SB_ID, 1 SB_SESSION_ID, 2 SB_DATE, 3 SB_CMD, 4 SB_TYPE, 5 SB_OBJ_ID, 6 SB_LOC_SERID,
        // 7 SB_LOC_NUMID, 8 SB_STATE, 9 SB_SIZE, 10 SB_DATA, 11 SB_EXTRA

        public static String getSelectMaxIncrID() {
            // A NULL cell when the queue is empty.
            return "SELECT MAX(SB_ID) FROM " + TABLE;
        }

        public static void removeByIncrementalID(int id) {
            // Removes one job by its SB_ID.
            DB.makeDeleteToDB(TABLE, "SB_ID=?", args(id));
        }

        public static void sessionCanceled(int sessionId) {
            // Jobs of the cancelled session go back to SB_SESSION_ID 0, i.e. not in sending, so
            // they can be picked up again.
            ContentValues cv = new ContentValues();
            cv.put("SB_SESSION_ID", 0);
            DB.makeUpdateToDB(TABLE, cv, "SB_SESSION_ID=?", args(sessionId));
        }

        public static long storeBuffer(int incId, int sessionId, int time, int cmd, int msgType, int objId, int locSerId,
                                       int locNumId, byte[] data, String extraXml) {
            // SB_STATE starts at 0, and SB_SIZE is 0 for null data, otherwise its length.
            ContentValues cv = new ContentValues();
            cv.put("SB_ID", incId);
            cv.put("SB_SESSION_ID", sessionId);
            cv.put("SB_DATE", time);
            cv.put("SB_CMD", cmd);
            cv.put("SB_TYPE", msgType);
            cv.put("SB_OBJ_ID", objId);
            cv.put("SB_LOC_SERID", locSerId);
            cv.put("SB_LOC_NUMID", locNumId);
            cv.put("SB_STATE", 0);
            cv.put("SB_SIZE", data == null ? 0 : data.length);
            cv.put("SB_DATA", data);
            cv.put("SB_EXTRA", DB.prepareStringForSQLite(extraXml));
            // Returns whatever DB.makeInsertToDB reports for the insert.
            return DB.makeInsertToDB(TABLE, null, cv);
        }
    }

    //---------------------------------------------------------------------------------------------
    /** Серверные объекты (статусы, настройки пользователя и т.п.); ключ (SO_ID, SO_TYPE). */
    public static class SEROBJ extends Tables {
        public static final String TABLE = "SEROBJ";
        // 0 SO_ID, 1 SO_TYPE, 2 SO_FLAG, 3 SO_SERMOD, 4 SO_LOCMOD, 5 SO_SERCNT, 6 SO_BASE_TYPE,
        // 7 SO_SUB_TYPE, 8 SO_CHANGELOG

        public static String getLastRcvDate(int msgType, int userId) {
            // One row with SO_SERMOD for this object id and type.
            return "SELECT SO_SERMOD FROM " + TABLE + " WHERE SO_ID=" + userId + " AND SO_TYPE=" + msgType;
        }

        public static String getSQLBaseSelect(String cols, int baseType, int userId) {
            // cols is spliced as given; filters on the base type rather than the full type.
            return "SELECT " + cols + " FROM " + TABLE + " WHERE SO_BASE_TYPE=" + baseType + " AND SO_ID=" + userId;
        }

        public static SQLBuilder getSQLBuild(int typeA, int typeB) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            // Both types go into one where entry as an int array; how it is rendered is up to
            // SQLBuilder.
            sb.where.put("SO_TYPE", new int[]{typeA, typeB});
            return sb;
        }

        public static String getSQLReplace(int id, int type, int flag, int serMod, int locMod, String content,
                                           String changelog) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("SO_ID", id);
            sb.values.put("SO_TYPE", type);
            sb.values.put("SO_FLAG", flag);
            sb.values.put("SO_SERMOD", serMod);
            sb.values.put("SO_LOCMOD", locMod);
            // content is stored in SO_SERCNT.
            sb.values.put("SO_SERCNT", DB.prepareStringForSQLite(content));
            // Base and sub type are derived from type through NConst, so they always agree with
            // SO_TYPE in this path.
            sb.values.put("SO_BASE_TYPE", ru.talvovan.saharprom.network.NConst.getBaseType(type));
            sb.values.put("SO_SUB_TYPE", ru.talvovan.saharprom.network.NConst.getSubType(type));
            sb.values.put("SO_CHANGELOG", DB.prepareStringForSQLite(changelog));
            return sb.getInsertOrReplace();
        }

        public static String getSQLSelect(String cols, int msgType, int userId) {
            // Exact type and id; cols unquoted.
            return "SELECT " + cols + " FROM " + TABLE + " WHERE SO_TYPE=" + msgType + " AND SO_ID=" + userId;
        }

        /** Пары (SO_ID, SO_SERMOD) для типа. */
        public static String getSelectLastRcvDate(int type) {
            // Columns are 0 SO_ID, 1 SO_SERMOD.
            return "SELECT SO_ID, SO_SERMOD FROM " + TABLE + " WHERE SO_TYPE=" + type;
        }
    }

    //---------------------------------------------------------------------------------------------
    /** История изменений серверных объектов. */
    public static class SEROBJHISTORY extends Tables {
        public static final String TABLE = "SEROBJHISTORY";
        // 0 SOH_ID (autoincrement), 1 SOH_TYPE, 2 SOH_DATE, 3 SOH_CONTENT, 4 SOH_CHANGELOG, 5 SOH_USER_ID

        public static String getHistoryOfObject(int objType, int fromDate) {
            // History entries strictly after fromDate, oldest first.
            return "SELECT * FROM " + TABLE + " WHERE SOH_TYPE=" + objType + " AND SOH_DATE>" + fromDate + " ORDER BY SOH_DATE";
        }

        public static String getHistoryOfObjectsByUser(int userId, int msgTypeA, int msgTypeB) {
            // Two types for one user, newest first.
            return "SELECT * FROM " + TABLE + " WHERE SOH_USER_ID=" + userId + " AND SOH_TYPE IN (" + msgTypeA + ","
                    + msgTypeB + ") ORDER BY SOH_DATE DESC";
        }

        public static SQLBuilder insertValues(int msgType, int localModDate, String apiContent, String changeLog) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            sb.values.put("SOH_TYPE", msgType);
            sb.values.put("SOH_DATE", localModDate);
            sb.values.put("SOH_CONTENT", DB.prepareStringForSQLite(apiContent));
            sb.values.put("SOH_CHANGELOG", DB.prepareStringForSQLite(changeLog));
            // SOH_ID is left to the autoincrement, and the user id is read from NClient when the
            // builder is made, not when it runs.
            sb.values.put("SOH_USER_ID", ru.talvovan.saharprom.network.NClient.currentUserID());
            return sb;
        }
    }

    //---------------------------------------------------------------------------------------------
    /**
     * Уведомления (UCB). UCB_STATUS 0 - новое; UCB_SEND_STATUS 0 - не надо отправлять, 1 - ждёт
     * отправки, >999 - в отправке (UcbSubscr).
     */
    public static class UCBMSG extends Tables {
        public static final String TABLE = "UCBMSG";
        // 0 UCB_INCR_ID, 1 UCB_TYPE, 2 UCB_UID, 3 UCB_SID, 4 UCB_CREATOR_ID, 5 UCB_STATUS, 6 UCB_SEND_STATUS,
        // 7 UCB_DATEADD, 8 UCB_DATEMOD, 9 UCB_DATESTART, 10 UCB_DATEEND, 11 UCB_CONTENT, 12 UCB_ANSWER,
        // 13 UCB_ANSWER_USERID, 14 UCB_PRIORITY, 15 UCB_OPERATION_INCREMENT_ID
        private static final String NEW = "UCB_STATUS=0";
        // as UcbSubscr and TalvovanNotificationItemClass read the priority: 6 and above important, 3 to 5 needs an answer
        private static final String IMPORTANT = "UCB_PRIORITY>=6";
        /**
         * Taken together the two conditions split priorities: 6 and above important, 3 to 5 needs
         * an answer, below 3 neither.
         */
        private static final String NEED_ANSWER = "UCB_PRIORITY>=3 AND UCB_PRIORITY<6";

        /**
         * cond is spliced after WHERE; countOf returns 0 on failure.
         */
        private static int count(String cond) {
            return countOf("SELECT COUNT(*) FROM " + TABLE + " WHERE " + cond);
        }

        public static String getAllForSend() {
            // Only rows at UCB_SEND_STATUS 1; rows already stamped with a session are left out.
            return "SELECT * FROM " + TABLE + " WHERE UCB_SEND_STATUS=1";
        }

        public static int getImportantUCBMsgsCountForTab() {
            // New and important; getImportantUnreadUCBMsgsCount runs the same condition.
            return count(NEW + " AND " + IMPORTANT);
        }

        public static int getNeedAnswerUCBMsgsCountForTab() {
            // New messages with priority 3 to 5.
            return count(NEW + " AND " + NEED_ANSWER);
        }

        public static int getNewUCBMsgsCountForTab() {
            // All new messages; the same query as getUnreadUCBMsgsCount.
            return count(NEW);
        }

        public static int getImportantUnreadUCBMsgsCount() {
            return count(NEW + " AND " + IMPORTANT);
        }

        public static int getUnreadUCBMsgsCount() {
            return count(NEW);
        }

        /** 0 UCB_INCR_ID, 1 UCB_CONTENT непрочитанных важных. */
        public static String getImportantUnreadUCBMsgsIdsAndTexts() {
            // Newest additions first.
            return "SELECT UCB_INCR_ID, UCB_CONTENT FROM " + TABLE + " WHERE " + NEW + " AND " + IMPORTANT
                    + " ORDER BY UCB_DATEADD DESC";
        }

        public static int getMaxLastIncrId() {
            // DB.getOneInt gets the default 0.
            return DB.getOneInt("SELECT MAX(UCB_INCR_ID) FROM " + TABLE, 0);
        }

        public static String getMaxSelect(String col) {
            // Whole table; col unquoted.
            return "SELECT " + MAX(col) + " FROM " + TABLE;
        }

        public static String getSelectMaxDateRcv() {
            // Latest UCB_DATEADD.
            return "SELECT MAX(UCB_DATEADD) FROM " + TABLE;
        }

        public static String getSqlChangeStatus(int status, int time, String sid, int msgType, int operationId) {
            SQLBuilder sb = new SQLBuilder(TABLE);
            // The sid is prepared as on storage so the where value matches it; status,
            // modification time and operation id change.
            sb.where.put("UCB_SID", DB.prepareStringForSQLite(sid));
            sb.where.put("UCB_TYPE", msgType);
            sb.values.put("UCB_STATUS", status);
            sb.values.put("UCB_DATEMOD", time);
            sb.values.put("UCB_OPERATION_INCREMENT_ID", operationId);
            return sb.getUpdate();
        }

        public static String getUCBMsgsForElement(int incrId) {
            // Despite the name, selects by UCB_INCR_ID.
            return "SELECT * FROM " + TABLE + " WHERE UCB_INCR_ID=" + incrId;
        }

        /** Rows of the given batch and later: UcbSubscr stamps each received record with a new batch id, the caller's current one. */
        public static String getUCBMsgsForElements(int lastOperationIncrementId) {
            // The bound is inclusive, so the caller's current batch is returned again along with
            // later ones, in UCB_INCR_ID order.
            return "SELECT * FROM " + TABLE + " WHERE UCB_OPERATION_INCREMENT_ID>=" + lastOperationIncrementId
                    + " ORDER BY UCB_INCR_ID";
        }
    }
}
