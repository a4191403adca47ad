/*
 * Keeps the app's single SQLite database behind a lazily created SQLiteOpenHelper singleton and
 * offers static helpers for raw queries, scalar reads, inserts, updates, deletes and schema
 * checks. The helpers reach the database through getWritable or getReadable, which create the
 * instance on first use and drop it when the handle comes back null or closed. Creating or
 * upgrading the database replays SQL scripts read from raw resources. The nested PARAMS class
 * keeps a name/value table that records which user and organization own the stored data.
 * doUserChanged compares that owner with the signed-in user and wipes every table on a mismatch,
 * and storeOwnerToDB records the new owner.
 */
package ru.talvovan.saharprom.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.RVSLog;

public class DB extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade
     * with the old number, and that old number is tested against 53 and 57 to pick the extra
     * cleanup steps.
     */
    public final static int DATABASE_VERSION = 59;
    public static final String TAG = "SQLite";
    /**
     * Singleton set lazily by getWritable or getReadable. Either can reset it to null after a
     * failed open, so the next call builds a fresh helper. Until one of them runs, getInstance
     * returns null.
     */
    private static DB instance = null;
    /**
     * Gates the verbose logging of each SQL string in the query helpers.
     */
    private static boolean NEED_TO_LOG_QUERY = false;
    private static final String DATABASE_NAME = "rvsdb";
    /**
     * Used to read the schema scripts and to locate the database file for getOwnStateForLog.
     */
    protected Context context;

    /**
     * Returns the current instance without creating it. The callers that test it for null (the
     * insert, update and delete helpers, doUserChanged, clearDB) therefore do nothing until some
     * getter has opened the database.
     */
    public static DB getInstance() {
        return instance;
    }

    /**
     * Creates the helper on first use and returns its writable handle, or null when that handle is
     * null or closed. doCheck marks an instance built during this call. Such a fresh instance is
     * kept after a failed check, while an older one is discarded so that the next call starts
     * over. getWritableDatabase is called several times here, and SQLiteOpenHelper hands back the
     * same cached database while it stays open.
     */
    public static SQLiteDatabase getWritable() {
        try {
            boolean doCheck = false;
            if (instance == null) {
                RVSLog.logWarning(TAG, "getWritable ALARM null instance!");
                instance = new DB(ApplicationCustom.getAppContext());
                doCheck = true;
            }
            if (instance.getWritableDatabase() == null) {
                RVSLog.logWarning(TAG, "getWritable ALARM null WritableDatabase!");
                if (!doCheck) {
                    instance = null;
                    RVSLog.logWarning(TAG, "getWritable ALARM null WritableDatabase instance -> null !");
                }
                return null;
            }
            if (!instance.getWritableDatabase().isOpen()) {
                RVSLog.logWarning(TAG, "getWritable ALARM not opened WritableDatabase!");
                if (!doCheck) {
                    instance = null;
                    RVSLog.logWarning(TAG, "getWritable ALARM not opened WritableDatabase instance -> null !");
                }
                return null;
            }
        } catch (Exception e) {
            // An exception is only logged; control falls through to the final return, which asks
            // the helper for the database once more.
            RVSLog.logError(TAG, "getWritable ALARM ", e);
        }
        return instance.getWritableDatabase();
    }

    /**
     * Mirror of getWritable for the readable handle, with the same creation, reset and null-return
     * rules. makeRawQuery and the get and fill helpers call it and use the result directly.
     */
    public static SQLiteDatabase getReadable() {
        try {
            boolean doCheck = false;
            if (instance == null) {
                RVSLog.logWarning(TAG, "getReadable ALARM null instance!");
                instance = new DB(ApplicationCustom.getAppContext());
                doCheck = true;
            }
            if (instance.getReadableDatabase() == null) {
                RVSLog.logWarning(TAG, "getReadable ALARM null ReadableDatabase!");
                if (!doCheck) {
                    instance = null;
                    RVSLog.logWarning(TAG, "getReadable ALARM null ReadableDatabase instance -> null !");
                }
                return null;
            }
            if (!instance.getReadableDatabase().isOpen()) {
                RVSLog.logWarning(TAG, "getReadable ALARM not opened ReadableDatabase!");
                if (!doCheck) {
                    instance = null;
                    RVSLog.logWarning(TAG, "getReadable ALARM not opened ReadableDatabase instance -> null !");
                }
                return null;
            }
        } catch (Exception e) {
            RVSLog.logError(TAG, "getReadable ALARM ", e);
        }
        return instance.getReadableDatabase();
    }

    /**
     * PARAMS.init runs first and itself calls getWritable, so it builds the singleton and the
     * PARAMS table. The result then reports whether a writable handle is available.
     */
    public static boolean init() {
        PARAMS.init();
        return getWritable() != null;
    }

    /**
     * The file name is always "rvsdb" + "talvovan", giving "rvsdbbizon"; getOwnStateForLog builds the
     * path from the same name.
     */
    private static String getDbName() {
        return String.format("%s%s", DATABASE_NAME, "talvovan");
    }

    /**
     * True once the singleton has been built; it says nothing about the file on disk.
     */
    public static boolean dbExists() {
        return getInstance() != null;
    }

    /**
     * Builds one diagnostic line: whether the singleton exists, the database file path and size in
     * kilobytes, and whether the stored context is the application context. Example: a 3072-byte
     * file gives size=3.0 kb.
     */
    public static String getOwnStateForLog() {
        StringBuilder sb = new StringBuilder();
        sb.append("DB.state:");
        DB tmpdb = DB.getInstance();
        boolean ctx_exists = false;
        sb.append(String.format(" db_exists=%s", String.valueOf(tmpdb != null)));
        if (tmpdb != null) {
            if (tmpdb.context != null) {
                String db_name = getDbName();
                File file = tmpdb.context.getDatabasePath(db_name);
                if (file != null) {
                    sb.append(String.format(" dbpath=%s size=%s kb", file.getAbsolutePath(),
                            String.valueOf(file.length() * 1f / 1024f)));
                }
                // Compares by reference, so any other Context object reports false.
                ctx_exists = (tmpdb.context == ApplicationCustom.getAppContext()) ? true : false;
                sb.append(String.format(" context exists, equals_app=%s", String.valueOf(ctx_exists)));
            } else {
                sb.append(" no context");
            }
        }
        return sb.toString();
    }

    /**
     * Private, so instances come only from the lazy branches of getWritable and getReadable.
     */
    private DB(Context context) {
        super(context, getDbName(), null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Called by the framework when the file has no schema yet; all tables come from the scripts.
     */
    @Override
    public void onCreate(SQLiteDatabase db_) {
        RVSLog.logInfo(TAG, "onCreate:");
        recreateDB(db_);
    }

    /**
     * Runs the version-specific cleanup first, then replays the full schema scripts against the
     * existing database. The framework runs this inside its upgrade transaction on db_, which is
     * why the column lookup takes db_ instead of going through getWritable.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db_, int oldVersion, int newVersion) {
        RVSLog.logInfo(TAG, "onUpgrade:");
        // For databases at version 53 or older, MSGS is dropped when OPERATION_INCREMENT_ID sits
        // at any zero-based position other than 9. Example: found at index 7, the table is
        // dropped; found at 9, it is kept. A missing column or table gives -1 and leaves MSGS
        // alone.
        if (oldVersion <= 53) {
            try {
                int inc_idx = dbGetColumnIndex(db_, "MSGS", "OPERATION_INCREMENT_ID");
                if (inc_idx >= 0 && inc_idx != 9)
                    db_.execSQL("DROP TABLE IF EXISTS [MSGS];");
            } catch (Exception e) {
                RVSLog.logError(TAG, String.format("delete MSGS table %s", e.getMessage()));
            }
        }

        // Databases at version 57 or older also run the statement from
        // Tables.EACACHE.clearAllAvatars. Any failure here is swallowed so the upgrade goes on.
        if (oldVersion <= 57) {
            try {
                db_.execSQL(Tables.EACACHE.clearAllAvatars());
            } catch (Exception e) {
            }
        }

        // Runs after both cleanup steps, so the scripts see the schema those steps left behind.
        recreateDB(db_);
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default downgrade handling, which throws. This
     * override only logs, so the tables stay as they are when the stored version is higher than
     * DATABASE_VERSION.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RVSLog.logInfo(TAG, "onDowngrade: WARNING!!!!!CHECK ERRORS!!!!!");
    }

    /**
     * Wipes local data when the stored owner differs from the current user. Inner org and inner
     * com apps compare the user's root element id, and other apps compare the inner org id; these
     * are the same values storeOwnerToDB records. A user id of 0 or a missing singleton skips the
     * check entirely.
     */
    public static void doUserChanged() {
        int user_id = NClient.currentUserID();
        final int org_id = (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) ?
                NClient.currentUserRootElementId() : NClient.currentUserInnerOrgId();
        if (DB.getInstance() != null && user_id != 0) {
            if (!DB.getInstance().checkDBOwner(user_id, org_id)) {
                // clearAllTables also empties PARAMS, so the owner keys are gone afterwards.
                // checkDBOwner then uses its SEROBJ fallback until storeOwnerToDB runs again.
                DB.getInstance().clearAllTables();
                GlobalOptionsController.dropCurrOptions();
                FontAdjustmentRepresentationController.dropAllSettings();
            }
        }
    }

    /**
     * Empties every table of an existing singleton without creating one and without touching the
     * option or font settings.
     */
    public static void clearDB() {
        final DB db = DB.getInstance();
        if (db != null) {
            db.clearAllTables();
        }
    }

    /**
     * With a stored owner user id (>= 0) the user must match. For the three org-bound app kinds
     * the stored org id must match as well, so an org id that was never stored (-1) fails.
     */
    public boolean checkDBOwner(final int user_id, final int org_id) {
        int owner_user_id = DB.PARAMS.get("DB_OWNER_USER_ID", -1);
        int owner_org_id = DB.PARAMS.get("DB_OWNER_INNER_ORG_ID", -1);
        if (owner_user_id >= 0) {
            boolean user_ok = (owner_user_id == user_id);
            boolean org_ok = true;
            if ((MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp())) {
                // The org is only checked once the user matches, because a false user_ok already
                // makes the result false.
                if (user_ok == true) {
                    org_ok = (owner_org_id >= 0 && owner_org_id == org_id);
                }
            }
            return user_ok && org_ok;
        } else {
            // Without a stored owner, counts SEROBJ rows with base type 3 whose SO_ID differs from
            // user_id and accepts only a count of 0. Example: user 42 with such rows only for
            // SO_ID 42 counts 0 and passes, while a row for 17 counts 1 and fails. A failed query
            // returns the default 0 and so passes.
            return getOneInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=%s AND %s!=%d",
                    "SEROBJ", "SO_BASE_TYPE",
                    String.valueOf(3), "SO_ID", user_id), 0) == 0;
        }
    }

    /**
     * Records the current user and, for the org-bound app kinds, the org id in PARAMS. Only
     * positive ids are written, so an unknown id leaves any earlier value in place.
     * RVSCenterOneOrg records the inner org id and the two inner app kinds record the root element
     * id, matching what doUserChanged passes to checkDBOwner.
     */
    public static void storeOwnerToDB() {
        int user_id = NClient.currentUserID();
        if (user_id > 0) {
            DB.PARAMS.store("DB_OWNER_USER_ID", user_id);
        }
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
            final int org_id = MarketAppInfo.isRVSCenterOneOrg() ? NClient.currentUserInnerOrgId()
                    : NClient.currentUserRootElementId();
            if (org_id > 0) {
                DB.PARAMS.store("DB_OWNER_INNER_ORG_ID", org_id);
            }
        }
    }

    /**
     * Deletes the rows of each table listed in sqlite_master but keeps the schema. Column 1 of
     * sqlite_master is the name, and names starting with sqlite_ belong to SQLite itself and are
     * skipped. safeExec logs failures and returns, so one failing table doesn't stop the rest.
     */
    public void clearAllTables() {
        Cursor c = null;
        try {
            c = makeRawQuery("select * from sqlite_master where type = 'table'");
            if (c != null && c.moveToFirst()) {
                do {
                    String tableName = c.getString(1);
                    if (tableName != null && !tableName.startsWith("sqlite_")) {
                        safeExec("DELETE FROM " + tableName);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    private void recreateDB(SQLiteDatabase db) {
        // The scripts are executed in the order listed here.
        recreateFromFilesTables(db, "contacts", "catalog", "common", "msg", "notes", "forum", "pdo");
    }

    /**
     * Reads each named raw resource, splits it into statements with QueryScanner and runs them one
     * by one on the handle the framework passed in. Only IOException is caught: an unreadable
     * resource is logged and skipped. A statement that SQLite rejects throws out of onCreate or
     * onUpgrade.
     */
    private void recreateFromFilesTables(SQLiteDatabase db, String... filesNames) {
        RVSLog.logInfo(TAG, "recreate: started");
        for (int i = 0; i < filesNames.length; i++) {
            try (InputStream is = QueryScanner.getRawInputStream(context, filesNames[i])) {
                QueryScanner qs = new QueryScanner(is);
                while (qs.hasNextQuery()) {
                    String query = qs.getNextQuery();
                    Log.d(TAG, "recreate: " + query);
                    db.execSQL(query);
                }
            } catch (IOException e) {
                RVSLog.logError(TAG, "recreate:E ", e);
            }
        }
        RVSLog.logInfo(TAG, "recreated");
    }

    //-- функция которая делает запрос к базе и возвращает наборы данных ... --//
    public synchronized static Cursor makeRawQuery(String sql) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "raw: " + sql);
        final SQLiteDatabase db = DB.getReadable();
        return db.rawQuery(sql, null);
    }

    /**
     * Return codes: -2 when no singleton exists yet (this method doesn't create it) and the new
     * row id on success. SQLiteDatabase gives -1 when a conflict skipped the row or the insert
     * failed inside SQLite. A constraint exception gives 0, another SQLException leaves -1, and
     * any other exception gives -10. The constraint catch must stay first because
     * SQLiteConstraintException is a subclass of SQLException.
     */
    public synchronized static long insertOrIgnore(String table, String nullColumnHack,
                                                   ContentValues values) {
        if (DB.getInstance() == null)
            return -2;
        long id = -1;
        SQLiteDatabase db = DB.getWritable();
        try {
            id = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            RVSLog.logError(TAG, "Inserting failed " + values + "===" + e.getMessage());
            id = 0;
        } catch (SQLException e) {
            RVSLog.logError(TAG, "Error inserting " + values, e);
        } catch (Exception e) {
            RVSLog.logError(TAG, "Error inserting -10 " + values, e);
            id = -10;
        }
        return id;
    }

    /**
     * Same codes as insertOrIgnore. CONFLICT_REPLACE deletes any row clashing on a unique key and
     * inserts values, so the id returned is that of the new row. PARAMS.store relies on this to
     * overwrite a key.
     */
    public synchronized static long insertOrReplace(String table, String nullColumnHack,
                                                    ContentValues values) {
        if (DB.getInstance() == null)
            return -2;
        long id = -1;
        SQLiteDatabase db = DB.getWritable();
        try {
            id = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteConstraintException e) {
            RVSLog.logError(TAG, "Inserting failed " + values + "===" + e.getMessage());
            id = 0;
        } catch (SQLException e) {
            RVSLog.logError(TAG, "Error inserting " + values, e);
        } catch (Exception e) {
            RVSLog.logError(TAG, "Error inserting -10 " + values, e);
            id = -10;
        }
        return id;
    }

    /**
     * Instance twin of exec: it replaces NUL characters, runs sql on the writable handle and lets
     * any SQLException reach the caller. As an instance method it locks this DB object, not
     * DB.class as exec does.
     */
    public synchronized void dbExec(String sql) {
        sql = prepareStringForSQLite(sql);

        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "exec: " + StringEx.getStringConstrained(sql, 200));
        final SQLiteDatabase db = DB.getWritable();
        db.execSQL(sql);
    }

    /**
     * Errors reach the caller, unlike safeExec; addColumnToTable catches them itself.
     */
    public synchronized static void exec(String sql) {
        sql = prepareStringForSQLite(sql);

        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "exec: " + StringEx.getStringConstrained(sql, 200));
        final SQLiteDatabase db = DB.getWritable();
        db.execSQL(sql);
    }

    /**
     * Same as exec, but it returns false after logging any exception instead of throwing.
     */
    public synchronized static boolean safeExec(String sql) {
        sql = prepareStringForSQLite(sql);

        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "safeExec: " + StringEx.getStringConstrained(sql, 200));
        final SQLiteDatabase db = DB.getWritable();
        try {
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
            RVSLog.logError(TAG, "safeExec:E ", e);
        }
        return false;
    }

    /**
     * Binds each blob to the next ? placeholder, counting from 1. For "UPDATE T SET A=?, B=?" with
     * blobs a and b, a goes to 1 and b to 2. More blobs than placeholders makes the bind throw.
     */
    public synchronized static void execBlobs(String sql, byte[]... blobs) {
        SQLiteStatement stmt = getWritable().compileStatement(sql);
        stmt.clearBindings();
        for (int i = 0; i < blobs.length; i++) {
            stmt.bindBlob(i + 1, blobs[i]);
        }
        stmt.execute();
    }

    /**
     * Returns column 0 of the first row as an int, or default_value when there is no row or the
     * query throws (the error is logged). Unlike getOneLong and getOneString it is not
     * synchronized. The finally block closes the cursor on the early returns too.
     */
    public static int getOneInt(String sql, int default_value) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "getOneInt:" + sql);
        final SQLiteDatabase db = DB.getReadable();
        Cursor res = null;
        try {
            res = db.rawQuery(sql, null);
            if (res != null) {
                if (res.moveToFirst()) {
                    return res.getInt(0);
                } else
                    return default_value;
            } else
                return default_value;
        } catch (Exception e) {
            RVSLog.logError(TAG, String.format("getOneInt: %s %s", sql, e.getMessage()));
        } finally {
            if (res != null)
                res.close();
        }
        return default_value;
    }

    /**
     * Same flow as getOneInt but reads a long, and it runs under the DB.class lock.
     */
    public synchronized static long getOneLong(String sql, long default_value) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "getOneLong:" + sql);
        final SQLiteDatabase db = DB.getReadable();
        Cursor res = null;
        try {
            res = db.rawQuery(sql, null);
            if (res != null) {
                if (res.moveToFirst()) {
                    return res.getLong(0);
                } else
                    return default_value;
            } else
                return default_value;
        } catch (Exception e) {
            RVSLog.logError(TAG, String.format("getOneLong: %s %s", sql, e.getMessage()));
        } finally {
            if (res != null)
                res.close();
        }
        return default_value;
    }

    /**
     * Same flow returning column 0 as a string. PARAMS.get passes null as the default so that a
     * missing key can be told apart from a stored value.
     */
    public synchronized static String getOneString(String sql, String default_value) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "getOneString:" + sql);
        final SQLiteDatabase db = DB.getReadable();
        Cursor res = null;
        try {
            res = db.rawQuery(sql, null);
            if (res != null) {
                if (res.moveToFirst()) {
                    return res.getString(0);
                } else
                    return default_value;
            } else
                return default_value;
        } catch (Exception e) {
            RVSLog.logError(TAG, String.format("getOneString: %s %s", sql, e.getMessage()));
        } finally {
            if (res != null)
                res.close();
        }
        return default_value;
    }

    /**
     * Appends column 0 of every row to ret_list_ without clearing it first. Whether duplicates
     * survive depends on the collection passed in. On an error it logs and keeps whatever rows
     * were already added.
     */
    public synchronized static void fillList(Collection<Integer> ret_list_, String sql) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "fillList:" + sql);
        final SQLiteDatabase db = DB.getReadable();
        Cursor res = null;
        try {
            res = db.rawQuery(sql, null);
            if (res != null) {
                if (res.moveToFirst()) {
                    do {
                        if (NEED_TO_LOG_QUERY)
                            RVSLog.logVerbose(TAG, String.format("fl(%d)", res.getInt(0)));
                        ret_list_.add(res.getInt(0));
                    } while (res.moveToNext());
                }
            }
        } catch (Exception e) {
            RVSLog.logError(TAG, "fillList: " + sql, e);
        } finally {
            if (res != null)
                res.close();
        }
    }

    /**
     * Selects from ELEMENTS the row with EL_CAT_ID 7 and EL_STATE 0 whose content contains the
     * domain wrapped as ">dmn<". For example, "REALTY_URLS" matches content holding
     * ">REALTY_URLS<". Returns that content, or "" when no row matches.
     */
    public static String getSystemElementContent(String dmn) {
        SQLBuilder qB = new SQLBuilder("ELEMENTS");
        qB.where.put("EL_CAT_ID", 7);
        qB.wherePutLike("EL_CONTENT", ">" + dmn + "<", true);
        qB.where.put("EL_STATE", 0);
        return getOneString(qB.getSelect("EL_CONTENT"), "");
    }

    /**
     * Hands the element content to SimpleXML.getTagValue to pull out one tag, with def as the
     * fallback passed along.
     */
    public static String getSystemElementTagValue(String dmn, String tag, String def) {
        return SimpleXML.getTagValue(getSystemElementContent(dmn), tag, def);
    }

    /**
     * Same row selection as getSystemElementContent but reads EL_DATE; -1 means no matching row or
     * a failed query.
     */
    public static int getSystemElementLastDate(String dmn) {
        SQLBuilder qB = new SQLBuilder("ELEMENTS");
        qB.where.put("EL_CAT_ID", 7);
        qB.wherePutLike("EL_CONTENT", ">" + dmn + "<", true);
        qB.where.put("EL_STATE", 0);
        int lastDate = getOneInt(qB.getSelect("EL_DATE"), -1);
        return lastDate;
    }

    /**
     * Links on the ignore pattern pass through unchanged. Links matching the talvovan pattern after
     * "." or "/" are wrapped in the redirect URL, with the user, session and token placeholders
     * filled in. replaceAll treats its first argument as a regex, which is harmless for these
     * names.
     */
    public static String correctTalvovanUrl(String link_) {
        String lnk_ptrn = getSystemElementTagValue("REALTY_URLS", "bizonpattern", "corp.example");
        String talvovan_link = getSystemElementTagValue("REALTY_URLS", "bizonurl",
                "https://link.corp.example/registry/?module=redirect&user_id=__ID__&session_id=__SESSION_ID__&area=corp");
        String ignoreFileTalvovan = getSystemElementTagValue("REALTY_URLS", "ignore_file_talvovan_pattern", "cdn.communicator.corp.example");

        // The ignore check runs first, so a link matching both patterns stays unchanged. An empty
        // ignore value turns this check off.
        if (ignoreFileTalvovan.length() > 0 && link_.contains(ignoreFileTalvovan)) {
            return link_;
        }

        // If either setting is empty, no link is wrapped.
        if (lnk_ptrn.length() > 0 && talvovan_link.length() > 0) {
            if (link_.contains("." + lnk_ptrn) || link_.contains("/" + lnk_ptrn)) {
                // The original link is encoded before it is appended, so any "&" inside it stays
                // part of the href value.
                link_ = String.format("%s&action=fullurl&href=%s", talvovan_link, Uri.encode(link_));
                // The placeholders are filled after formatting; replacing a placeholder the
                // template doesn't contain changes nothing.
                int sessionId = NClient.getInstance().getAuthSessionID();
                link_ = link_.replaceAll("__ID__", String.valueOf(NClient.currentUserID()));
                link_ = link_.replaceAll("__SESSION_ID__", String.valueOf(sessionId));
                link_ = link_.replaceAll("__AUTH_TOKEN__", RVS.getAuthTokenForCurrentUser());
            }
        }
        return link_;
    }

    /**
     * Puts column 0 as key and column 1 as value for every row; a repeated key keeps the value
     * from the later row. The map is not cleared first.
     */
    public synchronized static void fillMap(Map<Integer, Integer> ret_list_, String sql) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "fillMap:" + sql);
        final SQLiteDatabase db = DB.getReadable();
        Cursor res = null;
        try {
            res = db.rawQuery(sql, null);
            if (res != null) {
                if (res.moveToFirst()) {
                    do {
                        ret_list_.put(res.getInt(0), res.getInt(1));
                    } while (res.moveToNext());
                }
            }
        } catch (Exception e) {
            RVSLog.logError(TAG, "fillMap: " + sql, e);
        } finally {
            if (res != null)
                res.close();
        }
    }

    /**
     * Returns a two-element list. Index 0 holds the query cursor positioned on its first row when
     * the query returned rows, else null. Index 1 holds a one-column "mesage" cursor whose single
     * row is "Success" or the exception message. The statement runs on the writable handle exactly
     * as given.
     */
    synchronized public ArrayList<Cursor> getData(String Query) {
        //get writable database
        SQLiteDatabase sqlDB = getWritable();
        String[] columns = new String[]{"mesage"};
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<Cursor>(2);
        MatrixCursor Cursor2 = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);


        try {
            String maxQuery = Query;
            //execute the query results will be save in Cursor c
            Cursor c = sqlDB.rawQuery(maxQuery, null);


            //add value to cursor2
            Cursor2.addRow(new Object[]{"Success"});

            alc.set(1, Cursor2);
            // getCount fetches the rows, so errors raised while reading them surface here and are
            // caught below.
            if (null != c && c.getCount() > 0) {


                alc.set(0, c);
                c.moveToFirst();

                return alc;
            }
            return alc;
        } catch (SQLException sqlEx) {
            Log.d("printing exception", sqlEx.getMessage());
            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[]{"" + sqlEx.getMessage()});
            alc.set(1, Cursor2);
            return alc;
        } catch (Exception ex) {

            Log.d("printing exception", ex.getMessage());

            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[]{"" + ex.getMessage()});
            alc.set(1, Cursor2);
            return alc;
        }


    }

    public static int dbGetColumnIndex(SQLiteDatabase db_, String table_, String field_) {
        try {
            int i = 0;
            field_ = field_.toLowerCase();
            Cursor c = db_.rawQuery(String.format("pragma table_info(%s)", table_), null);
            if (c != null && c.moveToFirst()) {
                do {
                    String field_name_ = c.getString(1).toLowerCase();
                    if (field_name_.equals(field_)) {
                        return i;
                    }
                    i++;
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public static boolean columnExists(String table_, String field_) {
        if (table_.length() == 0 || field_.length() == 0)
            return false;
        String field_lower_ = field_.toLowerCase();
        Cursor c = null;
        try {
            c = makeRawQuery(String.format("pragma table_info(%s)", table_));
            if (c != null && c.moveToFirst()) {
                do {
                    String field_name_ = c.getString(1).toLowerCase();
                    if (field_name_.equals(field_lower_)) {
                        return true;
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            RVSLog.logError(TAG,
                    String.format("columnExists: table='%s' column='%s' %s", table_, field_, e.getMessage()));
        } finally {
            if (c != null)
                c.close();
        }
        return false;
    }

    /**
     * True when the column already existed or ALTER TABLE added it; false only when the ALTER
     * fails. A failed existence check also reads as absent, so the ALTER is tried in that case.
     * type_ is appended as given, e.g. "INTEGER DEFAULT 0". columnExists and exec take the same
     * DB.class lock, which Java lets this thread take again.
     */
    public synchronized static boolean addColumnToTable(String table_, String field_, String type_) {
        if (!DB.columnExists(table_, field_)) {
            try {
                exec(String.format("ALTER TABLE %s ADD COLUMN %s %s", table_, field_, type_));
            } catch (Exception e) {
                RVSLog.logError(TAG,
                        String.format("addColumnToTable: table='%s' column='%s' type='%s' %s", table_, field_, type_, e.getMessage()));
                return false;//не удалось добавить поле - облом...
            }
        }
        return true;//поле мы получили - все ок
    }

    public synchronized static boolean tableExists(String table_) {
        if (table_.length() == 0)
            return false;
        Cursor c = null;
        try {
            c = makeRawQuery(String.format("pragma table_info(%s)", table_));
            if (c != null && c.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            RVSLog.logError(TAG,
                    String.format("tableExists: table='%s' %s", table_, e.getMessage()));
        } finally {
            if (c != null)
                c.close();
        }
        return false;
    }

    /**
     * Returns the number of rows changed, or -2 with no singleton, 0 after a constraint exception,
     * -1 after another SQLException and -10 after any other exception. A 0 can thus mean either no
     * matching row or a constraint failure. whereArgs_ fill the ? placeholders in whereClause_ in
     * order.
     */
    public synchronized static int makeUpdateToDB(String table_, ContentValues insertValues_, String whereClause_,
                                                 String[] whereArgs_) {
        if (DB.getInstance() == null)
            return -2;
        SQLiteDatabase myDB = DB.getWritable();
        try {
            return myDB.update(table_, insertValues_, whereClause_, whereArgs_);
        } catch (SQLiteConstraintException e) {
            RVSLog.logError(TAG,
                    String.format("makeUpdateToDB failed %s %s === %s", table_, insertValues_.toString(), e.getMessage()));
            return 0;
        } catch (SQLException e) {
            RVSLog.logError(TAG,
                    String.format("Error makeUpdateToDB %s %s %s", table_, insertValues_.toString(), e.getMessage()));
            return -1;
        } catch (Exception e) {
            RVSLog.logError(TAG,
                    String.format("Error makeUpdateToDB -10 %s %s %s", table_, insertValues_.toString(), e.getMessage()));
            return -10;
        }
    }

    /**
     * функция для внутреней таблицы PARAMS,
     * ОБРАТИТЬ ВНИМАНИЕ!!! что в функции проверок не делется, что таблица создана ранее
     */
    public static class PARAMS {
        /**
         * Creates the name/value table if absent. NAME is the primary key, so each key holds at
         * most one value. Calling getWritable here also builds the singleton.
         */
        public static void init() {
            getWritable().execSQL(
                    "CREATE TABLE IF NOT EXISTS [PARAMS] " +
                            "([NAME] VARCHAR(255) NOT NULL, " +
                            "[VALUE] TEXT,  " +//na field mean nulable
                            " CONSTRAINT PARAMS_KEY PRIMARY KEY (NAME) )");
        }

        /**
         * The key is spliced into the SQL inside double quotes, so a key must not contain a double
         * quote. A missing key returns default_value.
         */
        public static String get(String key, String default_value) {
            return getOneString(String.format("SELECT VALUE FROM PARAMS WHERE NAME=\"%s\"", key), default_value);
        }

        /**
         * Any non-empty stored string reads as true and an empty one as false. store(true) writes
         * "1" and store(false) writes "", and a stored "0" would also read as true.
         */
        public static boolean get(String key, boolean default_value) {
            String value = get(key, null);
            if (value == null)
                return default_value;
            return value.length() > 0;
        }

        /**
         * Example: "12" gives 12, while "abc", "" or a missing key give default_value.
         * checkDBOwner reads the owner ids this way with -1 as the default.
         */
        public static int get(String key, int default_value) {
            String value = get(key, null);
            if (value == null)
                return default_value;
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
            return default_value;
        }

        /**
         * Same as the int form but with Long.parseLong, so "5000000000" parses where the int form
         * would fall back to its default.
         */
        public static long get(String key, long default_value) {
            String value = get(key, null);
            if (value == null)
                return default_value;
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
            return default_value;
        }

        /**
         * Both strings pass through prepareStringForSQLite first. insertOrReplace overwrites an
         * existing row with the same NAME. Its return code is dropped, so a failed store shows
         * only in the log.
         */
        public static void store(String key, String value) {
            ContentValues cv = new ContentValues();
            cv.put("NAME", prepareStringForSQLite(key));
            cv.put("VALUE", prepareStringForSQLite(value));
            insertOrReplace("PARAMS", null, cv);
        }

        public static void store(String key, int value) {
            store(key, String.valueOf(value));
        }

        public static void store(String key, long value) {
            store(key, String.valueOf(value));
        }

        /**
         * Writes "" for false so that get(key, boolean) reads it back as false; get(key, int) on
         * such a key returns its default.
         */
        public static void store(String key, boolean value) {
            store(key, value ? "1" : "");
        }
    }

    /**
     * Plain insert with the same codes as makeUpdateToDB, except that success returns the new row
     * id. SQLiteDatabase.insert itself returns -1 when the insert fails inside SQLite.
     */
    public synchronized static long makeInsertToDB(String table_, String nullColumnHack_, ContentValues values_) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "makeInsertToDB:" + table_);
        if (DB.getInstance() == null)
            return -2;
        SQLiteDatabase myDB = DB.getWritable();
        try {
            return myDB.insert(table_, nullColumnHack_, values_);
        } catch (SQLiteConstraintException e) {
            RVSLog.logError(TAG,
                    String.format("makeInsertToDB failed %s %s === %s", table_, values_.toString(), e.getMessage()));
            return 0;
        } catch (SQLException e) {
            RVSLog.logError(TAG,
                    String.format("Error makeInsertToDB %s %s %s", table_, values_.toString(), e.getMessage()));
            return -1;
        } catch (Exception e) {
            RVSLog.logError(TAG,
                    String.format("Error makeInsertToDB -10 %s %s %s", table_, values_.toString(), e.getMessage()));
            return -10;
        }
    }

    /**
     * replace removes any row clashing on a unique key before inserting; the codes are the same as
     * makeInsertToDB.
     */
    public synchronized static long makeReplaceToDB(String table_, String nullColumnHack_, ContentValues values_) {
        if (DB.getInstance() == null)
            return -2;
        SQLiteDatabase myDB = DB.getWritable();
        try {
            return myDB.replace(table_, nullColumnHack_, values_);
        } catch (SQLiteConstraintException e) {
            RVSLog.logError(TAG,
                    String.format("makeReplaceToDB failed %s %s === %s", table_, values_.toString(), e.getMessage()));
            return 0;
        } catch (SQLException e) {
            RVSLog.logError(TAG,
                    String.format("Error makeReplaceToDB %s %s %s", table_, values_.toString(), e.getMessage()));
            return -1;
        } catch (Exception e) {
            RVSLog.logError(TAG,
                    String.format("Error makeReplaceToDB -10 %s %s %s", table_, values_.toString(), e.getMessage()));
            return -10;
        }
    }

    /**
     * Returns the number of rows deleted; a null whereClause_ deletes every row. The other codes
     * are as in makeUpdateToDB.
     */
    public synchronized static int makeDeleteToDB(String table_, String whereClause_, String[] whereArgs_) {
        if (NEED_TO_LOG_QUERY)
            RVSLog.logVerbose(TAG, "makeDeleteToDB:" + table_);
        if (DB.getInstance() == null)
            return -2;
        SQLiteDatabase myDB = DB.getWritable();
        try {
            return myDB.delete(table_, whereClause_, whereArgs_);
        } catch (SQLiteConstraintException e) {
            RVSLog.logError(TAG,
                    String.format("makeDeleteToDB failed %s %s === %s", table_, whereClause_, e.getMessage()));
            return 0;
        } catch (SQLException e) {
            RVSLog.logError(TAG,
                    String.format("Error makeDeleteToDB %s %s %s", table_, whereClause_, e.getMessage()));
            return -1;
        } catch (Exception e) {
            RVSLog.logError(TAG,
                    String.format("Error makeDeleteToDB -10 %s %s %s",
                            table_, whereClause_, e.getMessage()));
            return -10;
        }
    }

    /**
     * null and "" come back unchanged. Otherwise it logs the position of the first char code 0 and
     * replaces every one with '?': "ab\0c" gives "ab?c" with pos=2.
     */
    public static String prepareStringForSQLite(String s_) {
        if (s_ == null || s_.length() == 0)
            return s_;
        int idx = s_.indexOf(0);
        if (idx < 0)
            return s_;
        RVSLog.logError("DB",
                String.format("!!!ZERO_SYMBOL_DETECTED pos=%d str=%s", idx, s_));
        return s_.replace((char) 0, '?');
    }

    public static void main(String[] args) {
    }

}
