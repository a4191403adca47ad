/*
 * Keeps notes ("marks") attached to catalog elements in the local MARKS table, and the folders
 * that group them in ELEMENTS, in step with the server. The ui* methods write rows with a
 * send-status code and schedule onNeedSend. sendAll then turns every pending row into one
 * NJobOnlineSend inside a single job group, and onJobSent rewrites the row's status and IDs once
 * the job finishes. Incoming packets go through processShortMsg, which decodes add, modify,
 * delete, flag/reminder and folder commands into the same tables. The reloader runnables rebuild
 * the static flag and reminder maps held in Element from the database and post handler events for
 * whatever changed. State is shared through static fields: the last constructed instance, the
 * increment counter and the set of changed folders.
 */
package ru.talvovan.saharprom.subscr;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.ElementViewCacheContainer;
import ru.talvovan.saharprom.catalog.UserViewCacheContainer;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.NJobSendAttachments;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.network.SendJobKeeper;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.UpdateRemindersWorker;

/**
 * Subscriber for the mark message type. Most entry points are static and reach the live object
 * through lastInstance, so the constructor must have run before folder operations, sendAll or
 * getMarkMsgType do anything useful.
 */
public class MarksSubscriber extends BaseSubscr {

    /**
     * Flag colours are ordered by rank, and every "max flag" computation compares these values
     * numerically. RED_FLAG (4) is the top rank, so it ends folder scans early through isFlagMax.
     */
    public static final int BLUE_FLAG = 1;
    public static final int BLACK_FLAG = 2;
    public static final int YELLOW_FLAG = 3;
    public static final int RED_FLAG = 4;

    public static final String MARK_EDIT_INCREMENT_ID_PARAM = "mark_edit_increment_id_param";
    /**
     * Job description that sendAll gives to attachment jobs and that handleMessage compares
     * against.
     */
    public static final String SEND_MARK_CONTENT_JOB_DESCRIPTION = "SEND_MARK_CONTENT_JOB_DESCRIPTION";
    public static String TAG = "MARKS";


    /**
     * True only for the highest flag. getMaxFlagForFolder uses it to stop recursing once a
     * subfolder already has the top rank.
     */
    public static boolean isFlagMax(int flag) {
        return flag == RED_FLAG;
    }

    /**
     * Header constants for mark packets. DEF_VERSION is the highest major version processShortMsg
     * accepts. The DefQT_* values are the operation codes written as the fourth header value and
     * read back as cmd. DefQT_TypeSetFlagAndRemind is also the leading command byte of every
     * outgoing buffer built here.
     */
    private static final int DEF_VERSION = 1, DEF_SUBVERSION = 1, DEF_QT_SYS = 33,
            DefQT_TypeMod=22, DefQT_TypeAdd=23, DefQT_TypeDel=24, DefQT_TypeCreateForlder=28, DefQT_TypeDeleteFolder=29, DefQT_TypeSetFlagAndRemind = 31;

    /**
     * Last increment ID handed out. The value -1 means it has not been loaded from MARKS yet.
     */
    private static int currentIncrementID = -1;
    /**
     * Set by the constructor and returned by getInstance. It stays null until an instance exists,
     * and several static methods bail out on that null.
     */
    private static MarksSubscriber lastInstance;

    /**
     * Lazily created online object that stores the per-user folder order, built by
     * getMarkFoldersOrderOObject.
     */
    private static OnlineObjects.OOItem markFoldersOrderOObject;

    static {
        // Registers online object 335 for subscription as soon as the class loads, before any
        // instance is constructed.
        OnlineObjects.addToSubscribe(335);
    }

    /**
     * Send-status values kept in MRK_SEND_STATUS. 2 means created locally and never sent. 3 means
     * the whole mark must be sent. 4 means only the flag and reminder must be sent. -2 means a
     * delete must be sent. 0 means in step with the server. -1 means deleted with nothing left to
     * send. While a send is in flight, sendAll passes a session number to markSending, and
     * rollBackNotSent restores any status beyond ±1000.
     */
    public static final int DEF_STATUS_NEEDSEND = 3, DEF_STATUS_CREATED = 2, DEF_STATUS_NEEDSENDDELETE = -2,
            DEF_STATUS_ALIVE = 0, DEF_STATUS_DELETED = -1, DEF_STATUS_NEEDSEND_ATTR = 4;

    /**
     * Synchronized on the class, so two threads never receive the same ID. On the first call it
     * seeds the counter from the table's largest MRK_INCREMENT_ID, or 0 when the table is empty.
     * Example: a stored maximum of 41 makes the first call return 42 and the next one 43.
     */
    public static synchronized int getIncrementID() {
        if (currentIncrementID < 0) {
            currentIncrementID = DB.getOneInt(Tables.MARKS.getMaxFieldValueSQL("MRK_INCREMENT_ID"), 0);
        }
        return ++currentIncrementID;
    }

    /**
     * Cleared by reloadLastInfo.
     */
    public static boolean needToPostAboutChanges = false;

    public static String uiLastErrorText = null;

    /**
     * Startup sequence. It logs unsent rows, drops data tied to catalog 20, adds missing columns,
     * primes the increment counter, returns interrupted sends to their pending states and empties
     * every static flag and reminder cache before asking RVS to rebuild them. It returns false
     * without doing any of this when the base init fails.
     */
    @Override
    public boolean init() {
        if (!super.init())
            return false;
        Cursor c = null;

        try {
            final StringBuilder sb = new StringBuilder();
            // Diagnostic dump of every row whose status is not 0, one log line per row with
            // columns joined by '|'.
            c = DB.makeRawQuery("SELECT * FROM MARKS WHERE MRK_SEND_STATUS<>0");
            if (c != null && c.moveToFirst()) {
                do {
                    sb.delete(0, sb.length());
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String t = c.getString(i);
                        // Column 13 holds the mark text. Only its first 15 characters are logged,
                        // and in hexadecimal form.
                        if (i == 13) { //message text
                            if (t.length() > 0)
                                t = StringEx.HEX.toHexadecimal(t.substring(0, Math.min(t.length(), 15)));
                            else
                                t = "(no text)";
                        }
                        sb.append(t + "|");
                    }
                    RVSLog.logInfo("MARKS", sb.toString());
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }

        // Any ELEMENTS row in catalog 20 triggers a full wipe: clearAll deletes all marks and
        // their message rows, and then the catalog-20 elements themselves are deleted.
        final int DEBUG_CAT_ID_FOR_CLEAN_INIT_FOLDERS = 20;

        if (DB.getOneInt(String.format("SELECT COUNT(*) FROM %s WHERE %s=%d", "ELEMENTS", "EL_CAT_ID", DEBUG_CAT_ID_FOR_CLEAN_INIT_FOLDERS), -1) > 0) {
            clearAll();
            DB.exec(String.format("DELETE FROM %s WHERE %s=%d", "ELEMENTS", "EL_CAT_ID", DEBUG_CAT_ID_FOR_CLEAN_INIT_FOLDERS));
        }

        // Schema upgrade. MRK_FOLDER_ID is added when missing and existing rows are set to folder
        // 0, the value uiAddMarkAsPrivate stores for marks without a folder.
        if (!DB.columnExists("MARKS", "MRK_FOLDER_ID")) {
            DB.addColumnToTable("MARKS", "MRK_FOLDER_ID", "INTEGER NULL");
            final String strQT = String.format("UPDATE %s SET %s=%d", "MARKS", "MRK_FOLDER_ID", 0);
            DB.exec(strQT);
        }

        // When MRK_SEND_ERROR_CODE is first added, every existing row is filled with
        // DEF_STATUS_NEEDSEND (3). Later values come from onJobSent, which stores the job's error
        // code there.
        if (!DB.columnExists("MARKS", "MRK_SEND_ERROR_CODE")) {
            DB.addColumnToTable("MARKS", "MRK_SEND_ERROR_CODE", "INTEGER NULL");
            final String strQT = String.format("UPDATE %s SET %s=%d", "MARKS", "MRK_SEND_ERROR_CODE", DEF_STATUS_NEEDSEND);
            DB.exec(strQT);
        }

        // The change log table receives the same folder column with the same default of 0.
        if (!DB.columnExists("MARKS_CHANGELOG", "MRK_FOLDER_ID")) {
            DB.addColumnToTable("MARKS_CHANGELOG", "MRK_FOLDER_ID", "INTEGER NULL");
            final String strQT = String.format("UPDATE %s SET %s=%d", "MARKS_CHANGELOG", "MRK_FOLDER_ID", 0);
            DB.exec(strQT);
        }

        // Loads the counter now, so later calls only increment it.
        getIncrementID();
        // Sends that were in flight when the app stopped go back to their pending states here, so
        // the next sendAll retries them.
        rollBackNotSent();
        // The static caches are emptied before the reloads below, so nothing from an earlier user
        // or session survives.
        Element.remindersRang.clear();
        Element.remindersWait.clear();
        Element.countExpiredMarkReminders.clear();
        Element.maxExpiredMarkReminders.clear();
        Element.elementMarkRemindersInfo.clear();
        Element.NoteElement.noteReminders.clear();
        Element.NoteElement.noteRemindersRang.clear();
        Element.NoteElement.noteRemindersWait.clear();
        Element.elementFlags.clear();
        RVS.updateReminders(100);
        RVS.updateFlags(100);
        return true;

    }

    /**
     * Cached folder catalog. It is filled on first use and never reset here.
     */
    private static Catalog folderCatalog = null;

    /**
     * Returns catalog 13, which the existing comment calls the note-folders catalog. The catalog
     * is fetched once and then reused.
     */
    public static Catalog getFolderCatalog() {
        if (folderCatalog == null)
            folderCatalog = Container.ensureCatalogByID(13); //каталог папок заметок
        return folderCatalog;
    }

    /**
     * Creates a new local mark on element el and returns its increment ID, or 0 when the insert
     * fails. A null flag or reminder is stored as 0.
     */
    public static int uiAddMarkAsPrivate(Element el, String messageText, Integer flagType, Integer remind, Element folder) {
        // A null folder or a non-folder element fails the instanceof test, so the mark lands in
        // folder 0.
        final int folderID = (folder instanceof Element.Folder) ? folder.getId() : 0;

        final int incrementID = getIncrementID();
        // The server ID is stored as 0 and the numeric ID borrows the increment ID. Because the
        // server ID is 0, sendAll later sends the row as DefQT_TypeAdd, and onJobSent replaces
        // both IDs with the ones the server assigned.
        SQLBuilder b = Tables.MARKS.getSqlBuilder(incrementID, 0, incrementID, el.getCatId(), el.getId(), NClient.currentUserID(), 0, NClient.getCurrentTimeForServer(), flagType == null ? 0 : flagType, remind == null ? 0 : remind, messageText, folderID);
        b.values.put("MRK_USER_DATEMOD", NClient.getCurrentTimeForServer());
        // CREATED marks the row as never sent. sendAll treats it the same as NEEDSEND.
        b.values.put("MRK_SEND_STATUS", DEF_STATUS_CREATED);
        boolean ok = DB.safeExec(b.getInsert());
        if (ok) {
            Container.doNotifyElementChanged(el);
            // The send is postponed by 200 ms, so several quick edits reach the same sendAll pass.
            OneThread.addTaskPostpone(onNeedSend, 200);
            return incrementID;
        } else
            return 0;
    }

    /**
     * Updates the mark whose increment ID is markIncId and decides how much of it must be sent
     * again. A null text, flag or reminder leaves that column unchanged.
     */
    public static boolean uiModMark(Element el, int markIncId, String messageText, Integer flagType, Integer remind) {
        SQLBuilder b = new SQLBuilder("MARKS");
        b.where.put("MRK_INCREMENT_ID", markIncId);
        int dateMod = NClient.getCurrentTimeForServer();
        int status = DEF_STATUS_NEEDSEND;

        // Attribute-only edit. CREATED and NEEDSEND rows still get a full send (status 3). Any
        // other current status drops to NEEDSEND_ATTR (4). Example: a mark already in step (status
        // 0) whose flag changes becomes 4, and sendAll then sends only its flag and reminder. When
        // text is given, the status is always 3.
        if (messageText == null) { //редактируем только атрибуты
            final int curStatus = DB.getOneInt(b.getSelect("MRK_SEND_STATUS"), DEF_STATUS_NEEDSEND);
            if (curStatus == DEF_STATUS_CREATED) {
            } //новую отправляем целиком
            else if (curStatus == DEF_STATUS_NEEDSEND) {
            } //изменяем всю
            else
                status = DEF_STATUS_NEEDSEND_ATTR; //только атрибуты
        }
        b.values.put("MRK_DATEMOD", dateMod);
        b.values.put("MRK_USER_DATEMOD", dateMod);
        b.values.put("MRK_SEND_STATUS", status);

        if (messageText != null) b.values.put("MRK_TEXT", messageText);
        if (flagType != null) b.values.put("MRK_FLAG_COLOR", flagType);
        if (remind != null) b.values.put("MRK_DATEREMIND", remind);
        boolean ok = DB.safeExec(b.getUpdate());
        if (ok) {
            Container.doNotifyElementChanged(el);
            OneThread.addTaskPostpone(onNeedSend, 200);
            return true;
        } else
            return false;
    }

    /**
     * Marks a mark as removed rather than deleting the row, and schedules a send.
     */
    public static boolean uiRemoveMark(Element el, int markIncId) {
        SQLBuilder b = new SQLBuilder("MARKS");
        b.where.put("MRK_INCREMENT_ID", markIncId);
        // A missing row yields -1 here. Only a row whose server ID is 0, meaning it never received
        // one, goes straight to DELETED. Every other case, including the missing row, becomes
        // NEEDSENDDELETE.
        int serID = DB.getOneInt(b.getSelect("MRK_SERID"), -1);
        b.values.put("MRK_USER_DATEMOD", NClient.getCurrentTimeForServer());
        b.values.put("MRK_SEND_STATUS", serID != 0 ? DEF_STATUS_NEEDSENDDELETE : DEF_STATUS_DELETED);
        boolean ok = DB.safeExec(b.getUpdate());
        if (ok) {
            Container.doNotifyElementChanged(el);
            OneThread.addTaskPostpone(onNeedSend, 200);
            return true;
        } else
            return false;
    }

    /**
     * Creates a folder under parent, stores it in ELEMENTS and sends it to the server. It returns
     * null without doing anything when there is no subscriber instance.
     */
    public static Element.Folder uiCreateFolder(String folderName, Element parent) {
        if (getInstance() == null) return null;

        Element.Folder f = null;
        try {
            // The element is created in the folder catalog and cast to Element.Folder. The name
            // becomes both the element's name and its first argument.
            f = (Element.Folder) getFolderCatalog().createLocalElement(folderName, "", 13);
            f.setParent(parent, true);

            // Each folder write in ELEMENTS carries a fresh operation increment ID from the
            // instance.
            final int nextOperationIncrementID = getInstance().getNextOperationIncrementID();

            ContentValues val = new ContentValues();
            val.put("EL_ID", f.getId());
            val.put("EL_CAT_ID", f.getCatId());
            val.put("EL_NAME", DB.prepareStringForSQLite(folderName));
            val.put("EL_CONTENT", DB.prepareStringForSQLite(f.genContent()));
            val.put("EL_DATE", RVS.getNowGMTUnixTime());
            val.put("EL_STATE", 0);
            val.put("OPERATION_INCREMENT_ID", nextOperationIncrementID);
            DB.makeReplaceToDB("ELEMENTS", null, val);

            // A date of -1 makes sendElement stamp the packet with the current GMT time.
            getInstance().sendElement(f, f.genContent(),-1);
        } finally {
            // The change notification runs in finally, so listeners are told even when a step
            // above throws.
            Container.doNotifyElementChanged(f);
        }
        return f;
    }

    /**
     * Renames a folder and/or moves it to a new parent. A null folderName means "keep the name".
     * It returns false, with no write and no send, when neither the name nor the parent changes.
     */
    public static boolean uiChangeFolder(Element.Folder f, String folderName, Element newParent) {
        if (f == null || getInstance() == null) return false;

        boolean parentChanged = false;

        Element parent = f.getMainParent();

        // Parents are compared by reference. Moving means detaching from the current main parent
        // and attaching to the new one.
        if (parent != newParent) {
            f.removeParent(parent);
            f.setParent(newParent, true);
            parentChanged = true;
        }

        // The second condition only matters when folderName is null. Any non-null name, even one
        // equal to the current name, leads to a write and a send.
        if (folderName == null && !parentChanged)
            return false;
        else {
            final int nextOperationIncrementID = getInstance().getNextOperationIncrementID();

            ContentValues val = new ContentValues();
            val.put("EL_ID", f.getId());
            val.put("EL_CAT_ID", f.getCatId());
            if (folderName != null) {
                f.setName(folderName);
                val.put("EL_NAME", DB.prepareStringForSQLite(folderName));
            }
            // The generated content is only rewritten when the parent moved, which suggests
            // content carries the parent link. sendElement still always sends the full
            // genContent() and name.
            if (parentChanged)
                val.put("EL_CONTENT", DB.prepareStringForSQLite(f.genContent()));
            val.put("EL_DATE", RVS.getNowGMTUnixTime());
            val.put("EL_STATE", 0);
            val.put("OPERATION_INCREMENT_ID", nextOperationIncrementID);

            DB.makeReplaceToDB("ELEMENTS", null, val);

            getInstance().sendElement(f, f.genContent(),-1);

            return true;
        }
    }

    /**
     * Moves a mark to another folder. Status changes as in uiModMark: CREATED becomes NEEDSEND,
     * NEEDSEND stays, and any other value becomes NEEDSEND_ATTR. The send task is queued at once
     * rather than postponed.
     */
    public static boolean uiMoveMarkToFolder(Element el, int markIncId, int folderID) {
        SQLBuilder b = new SQLBuilder("MARKS");
        b.where.put("MRK_INCREMENT_ID", markIncId);
        int dateMod = NClient.getCurrentTimeForServer();
        int status = DB.getOneInt(b.getSelect("MRK_SEND_STATUS"), DEF_STATUS_NEEDSEND);

        if (status == DEF_STATUS_CREATED) {
            status = DEF_STATUS_NEEDSEND; //новую отправляем целиком
        }
        else if (status == DEF_STATUS_NEEDSEND) {
        } //изменяем всю
        else
            status = DEF_STATUS_NEEDSEND_ATTR; //только атрибуты

        b.values.put("MRK_DATEMOD", dateMod);
        b.values.put("MRK_USER_DATEMOD", dateMod);
        b.values.put("MRK_SEND_STATUS", status);
        b.values.put("MRK_FOLDER_ID", folderID);

        boolean ok = DB.safeExec(b.getUpdate());
        if (ok) {
            Container.doNotifyElementChanged(el);
            OneThread.addTask(onNeedSend);
            return true;
        } else
            return false;
    }

    /**
     * Parent-only variant of uiChangeFolder. It returns false when newParent is already the main
     * parent, and otherwise rewrites EL_CONTENT and sends the folder.
     */
    public static boolean uiMoveFolderToNewParent(Element.Folder f, Element newParent) {
        if (f == null || getInstance() == null) return false;

        boolean parentChanged = false;

        Element parent = f.getMainParent();

        if (parent != newParent) {
            f.removeParent(parent);
            f.setParent(newParent, true);
            parentChanged = true;
        }

        if (!parentChanged)
            return false;
        else {
            final int nextOperationIncrementID = getInstance().getNextOperationIncrementID();

            ContentValues val = new ContentValues();
            val.put("EL_ID", f.getId());
            val.put("EL_CAT_ID", f.getCatId());
            val.put("EL_CONTENT", DB.prepareStringForSQLite(f.genContent()));
            val.put("EL_DATE", RVS.getNowGMTUnixTime());
            val.put("EL_STATE", 0);
            val.put("OPERATION_INCREMENT_ID", nextOperationIncrementID);

            DB.makeReplaceToDB("ELEMENTS", null, val);

            getInstance().sendElement(f, f.genContent(),-1);

            return true;
        }
    }

    /**
     * Returns the most recently constructed subscriber, or null before any construction.
     */
    public static MarksSubscriber getInstance() {
        return lastInstance;
    }

    /**
     * Each construction replaces the static instance. The two type numbers set here feed
     * getMarkMsgType, sendElement and clearAll.
     */
    public MarksSubscriber() {
        lastInstance = this;
        mainMsgBaseType = 9;
        mainMsgType = 99;
    }

    public static boolean markSubscriberOnline() {
        if (getInstance() == null) return false;
        return getInstance().getIsOnline();
    }

    @Override
    public void userChanged() {
        super.userChanged();
    }

    /**
     * On status 4, every pending mark row is sent.
     */
    @Override
    protected void doStatusChanged() {
        super.doStatusChanged();
        if (getStatus() == 4) {
            sendAll();
        }
    }

    /**
     * After incoming messages have been processed, flags and reminders are reloaded and the
     * folders collected in changedFolders by processShortMsg are reported to catalog listeners.
     */
    @Override
    protected void doNotifyDone() {
        super.doNotifyDone();
        reloadLastInfo();
        if (changedFolders != null && !changedFolders.isEmpty()) {
            Container.doNotifyCatalogsChanged(changedFolders);
        }
        RVSHandler.post(RVSHandler.RM_MARKS_CHANGED);
    }

    /**
     * Combines the instance's base type and type into the message type used for mark packets. It
     * needs an instance, and sendAll checks for one before calling.
     */
    public static int getMarkMsgType() {
        return NConst.getMsgType(getInstance().mainMsgBaseType, getInstance().mainMsgType);
    }

    /**
     * Completion callback set on every job built by sendAll. It reads NJob.lastActiveJob and
     * ignores anything that is not an NJobOnlineSend. The job's tag holds the status the row had
     * when it was sent, and that tag decides how the row is updated.
     */
    public static Runnable onJobSent =
            () -> {
                if (!(NJob.lastActiveJob instanceof NJobOnlineSend)) return;

                NJobOnlineSend cjs = (NJobOnlineSend) (NJob.lastActiveJob);
                // Failed jobs only record the error code. The row is matched by the job's date
                // value together with its local server and numeric IDs, so its send status is not
                // touched here.
                if (cjs.errorCode != 0) {
                    //задание завершилось с кодом ошибки - сохраняем его у заметки
                    final SQLBuilder b = new SQLBuilder("MARKS");
                    b.values.put("MRK_SEND_ERROR_CODE", cjs.errorCode);
                    b.where.put("MRK_DATEMOD", cjs.cipm.msgTypeOrDate);
                    b.where.put("MRK_SERID", cjs.locSerID);
                    b.where.put("MRK_NUMID", cjs.locNumID);

                    DB.safeExec(b.getUpdate());

                    // With an instance, one more processed message is counted and the done
                    // notification is rescheduled 1.5 s later.
                    if (lastInstance == null)
                        return;
                    lastInstance.processShortMsgCount++;
                    lastInstance.doNotifyDonePostpone(1500);
                    return;
                }

                // On success the server-assigned IDs are put on MainSubscr's ignore list before
                // the row is updated.
                MainSubscr.addMsgToIgnoreList(cjs.cipm.serID, cjs.cipm.numID);

                // ALIVE jobs need no row update. All three send kinds reset the row to status 0,
                // matched by the local IDs the job was built with.
                switch (cjs.tag) {
                    case DEF_STATUS_NEEDSENDDELETE: {
                        // A confirmed delete leaves the row deleted for good (a tombstone), matched
                        // by local IDs and date.
                        DB.safeExec(Tables.MARKS.getSQLForDelete(cjs.locSerID, cjs.locNumID, cjs.cipm.msgTypeOrDate));
                    }
                    break;
                    case DEF_STATUS_ALIVE:
                        break;
                    case DEF_STATUS_CREATED:
                    case DEF_STATUS_NEEDSEND:
                    case DEF_STATUS_NEEDSEND_ATTR: {
                        final SQLBuilder b = new SQLBuilder("MARKS");
                        if (cjs.tag == DEF_STATUS_NEEDSEND_ATTR) {
                            b.values.put("MRK_SEND_STATUS", 0);
                            b.where.put("MRK_SERID", cjs.locSerID);
                            b.where.put("MRK_NUMID", cjs.locNumID);
                        } else if (cjs.tag == DEF_STATUS_NEEDSEND || cjs.tag == DEF_STATUS_CREATED) {
                            b.values.put("MRK_SEND_STATUS", 0);
                            b.where.put("MRK_SERID", cjs.locSerID);
                            b.where.put("MRK_NUMID", cjs.locNumID);
                            // Attachment jobs may send different text from what the row holds, so
                            // the row takes the job's text.
                            if (cjs instanceof NJobSendAttachments) {
                                final NJobSendAttachments cjst = (NJobSendAttachments) cjs;
                                b.values.put("MRK_TEXT", cjst.getMessageText());
                            }
                            // A row created locally has a local server ID of 0 (see
                            // uiAddMarkAsPrivate). In that case the server's IDs are written into
                            // the row. Example: a row with IDs 0/57 is updated to the cipm IDs and
                            // status 0.
                            if (cjs.locSerID == 0 || cjs.locNumID == 0) {
                                b.values.put("MRK_SERID", cjs.cipm.serID);  //новое Id
                                b.values.put("MRK_NUMID", cjs.cipm.numID);
                            }
                        }
                        DB.safeExec(b.getUpdate());
                    }
                    break;
                }

            };

    /**
     * Scheduled by the ui* methods. It refreshes flags and reminders and then sends every pending
     * row.
     */
    public static Runnable onNeedSend = () -> {
        reloadLastInfo();
        sendAll();
    };

    /**
     * Recomputes the highest flag of each live folder, recursing through subfolders with
     * getMaxFlagForFolder, and swaps the result into Element.foldersFlags under that map's lock.
     * The event is posted only when at least one folder differs.
     */
    public static Runnable markFoldersFlagsReloader = () -> {
        final HashMap<Element, Integer> newFolderFlags = new HashMap<>();
        final HashSet<Element> changedFoldersFlags = new HashSet<>();
        final Catalog folderCat = getFolderCatalog();
        final HashSet<Element> folders = new HashSet<>();
        folderCat.fillElements(folders);
        for (Element el : folders) {
            if (!el.isDeleted() && el instanceof Element.Folder)
                newFolderFlags.put(el, getMaxFlagForFolder((Element.Folder) el));
        }
        final HashMap<Element, Integer> lastFolderFlags = new HashMap<>();
        lastFolderFlags.putAll(Element.foldersFlags);
        // Any folder added, removed or holding a different value lands in the change set. When the
        // set is empty the old snapshot is kept, since it has the same content.
        fillElementIntDifference(newFolderFlags, lastFolderFlags, changedFoldersFlags);
        if (changedFoldersFlags.size() > 0) {
            lastFolderFlags.clear();
            lastFolderFlags.putAll(newFolderFlags);
        }
        synchronized (Element.foldersFlags) {
            Element.foldersFlags.clear();
            Element.foldersFlags.putAll(lastFolderFlags);
        }
        if (changedFoldersFlags.size() > 0)
            RVSHandler.post(RVSHandler.RM_FOLDERS_FLAGS_CHANGED, 0, 0, null);
    };

    /**
     * Same pattern as the flags reloader, using getReminderStateForFolder states (-1, 0, 1) and
     * Element.foldersReminders.
     */
    public static Runnable markFoldersRemindersReloader = () -> {
        final HashMap<Element, Integer> newFolderReminders = new HashMap<>();
        final HashSet<Element> changedFoldersReminders = new HashSet<>();
        final Catalog folderCat = getFolderCatalog();
        final HashSet<Element> folders = new HashSet<>();
        folderCat.fillElements(folders);
        for (Element el : folders) {
            if (!el.isDeleted() && el instanceof Element.Folder)
                newFolderReminders.put(el, getReminderStateForFolder((Element.Folder) el));
        }
        final HashMap<Element, Integer> lastFolderReminders = new HashMap<>();
        lastFolderReminders.putAll(Element.foldersReminders);
        fillElementIntDifference(newFolderReminders, lastFolderReminders, changedFoldersReminders);
        if (changedFoldersReminders.size() > 0) {
            lastFolderReminders.clear();
            lastFolderReminders.putAll(newFolderReminders);
        }
        synchronized (Element.foldersReminders) {
            Element.foldersReminders.clear();
            Element.foldersReminders.putAll(lastFolderReminders);
        }
        if (changedFoldersReminders.size() > 0)
            RVSHandler.post(RVSHandler.RM_FOLDERS_REMINDERS_CHANGED, 0, 0, null);
    };

    /**
     * Rebuilds Element.elementFlags from two sources: the highest mark flag per element from
     * MARKS, and the note flags stored in a server object string for the current user.
     */
    public static Runnable markFlagsReloader = () -> {
        final HashMap<Element, Integer> newFlags = new HashMap<>();
        final HashSet<Element> changedElements = new HashSet<>();
        Cursor c = null;
        try {
            // Each cursor row gives catalog/element IDs in columns 0 and 1 and the highest flag in
            // column 2.
            c = DB.makeRawQuery(Tables.MARKS.getMaxElementFlags());
            if (c != null && c.moveToFirst()) {
                do {
                    final int flag = c.getInt(2);
                    newFlags.put(Container.ensureElementByID(c.getInt(0), c.getInt(1)), flag);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }

        //флаги заметок хранятся строкой вида <id>flag;...<
        final Catalog cat = Container.ensureCatalogByID(-10);
        // A missing server object yields an empty string, which leaves the parse loop at once.
        final String oval = DB.getOneString(Tables.SEROBJ.getSQLSelect("SO_SERCNT", NConst.getMsgType(3, 65), NClient.currentUserID()), "");
        final StringEx.SimpleParse2 parse = new StringEx.SimpleParse2(oval);
        // Entries whose first character after '<' is 'x' are skipped. Otherwise the entry gives an
        // element ID up to '>' and a value up to the next '<', of which only the part before ';'
        // is parsed. Example: a value "3;abc" gives flag 3.
        while (!parse.eof()) {
            parse.cutBefore('<');
            if (parse.getNextChar() == 'x') {
                parse.cutBefore('<');
            } else {
                final int elID = parse.cutIntBefore('>', -1);
                String flagValue = parse.cutBefore('<');
                final int separatorPos = flagValue.indexOf(";");
                if (separatorPos >= 0)
                    flagValue = flagValue.substring(0, separatorPos);
                final int flag = StringEx.strToInt(flagValue, -1);
                // Zero, negative or unparsable IDs and flags (parsed as -1) are dropped. A note
                // entry overrides a MARKS entry for the same element.
                if (elID > 0 && flag > 0)
                    newFlags.put(cat.ensureElementByID(elID), flag);
            }
        }

        final HashMap<Element, Integer> lastFlags = new HashMap<>();
        lastFlags.putAll(Element.elementFlags);
        // The change set holds every element whose flag appeared, vanished or changed, so cleared
        // flags are reported too.
        fillElementIntDifference(newFlags, lastFlags, changedElements);
        if (changedElements.size() > 0) {
            lastFlags.clear();
            lastFlags.putAll(newFlags);
        }
        synchronized (Element.elementFlags) {
            Element.elementFlags.clear();
            Element.elementFlags.putAll(lastFlags);
        }
        if (changedElements.size() > 0) {
            UserViewCacheContainer.doUserChanged(changedElements, false);
            RVSHandler.post(RVSHandler.RM_FLAGS_CHANGED, 0, 0, changedElements);
        }
        // Folder flags depend on the element flags just rebuilt, so they are recomputed last.
        markFoldersFlagsReloader.run();
    };

    /**
     * Reloads reminders with alarms enabled.
     */
    public static Runnable markRemindersReloader = () -> reloadReminders(true);

    /**
     * Builds one job per pending row of MARKS and submits all of them as a single group. It does
     * nothing unless a connection and an instance both exist. Exceptions are logged and stop the
     * loop, and jobs collected before the exception are still submitted.
     */
    public static void sendAll() {
        if (!(NClient.getIsConnected() && getInstance() != null))
            return;

        long curLocalSession = 0;
        Cursor c = null;
        NJob.Group g = null;

        try {
            c = DB.makeRawQuery(Tables.MARKS.getAllForSend());
            if (c != null && c.moveToFirst()) {
                do {
                    // The local session is fetched only once a row exists and is shared by the
                    // whole batch and its group.
                    if (curLocalSession <= 0) {
                        curLocalSession = RVS.getUniqLocalSession();
                    }

                    final int msgType = getMarkMsgType();
                    NJobOnlineSend utmj;
                    final int locSerID = c.getInt(0);
                    final int locNumID = c.getInt(1);
                    // Column 10 is the send status. CREATED is sent as a full send, so the job's
                    // tag never holds CREATED.
                    int nextStatus = c.getInt(10);//Tables.MARKS.FIELD_MRK_SEND_STATUS
                    if (nextStatus == DEF_STATUS_CREATED)
                        nextStatus = DEF_STATUS_NEEDSEND;
                    // Full sends whose text suits the attachment path go through
                    // NJobSendAttachments. Every other row uses a plain online send.
                    if (nextStatus == DEF_STATUS_NEEDSEND && NJobSendAttachments.canAndNeedUseThis(msgType, c.getString(13))) {
                        utmj = new NJobSendAttachments(msgType, NClient.currentUserID());
                        utmj.description = SEND_MARK_CONTENT_JOB_DESCRIPTION;
                    } else
                        utmj = new NJobOnlineSend(msgType, NClient.currentUserID());

                    utmj.description = "sendMark" + c.getInt(2);
                    utmj.waitForLocalRIPM = false;
                    // onJobSent uses these IDs and the tag to find and update the row after the
                    // server answers.
                    utmj.setOnJobDoneRunnable(onJobSent);
                    utmj.locSerID = locSerID;
                    utmj.locNumID = locNumID;
                    utmj.tag = nextStatus;
                    utmj.setIsWithWakelock(true);
                    final RVSBuf buf = utmj.getSendBuf();
                    // Packet layout: a command byte, then a sized block with the two row IDs,
                    // user, message type and two zero ints. Inside the block come the four-value
                    // header, the sender's element GUID and the operation payload. processShortMsg
                    // reads the header and skips the 16-byte GUID in this same order.
                    buf.writeCmd(DefQT_TypeSetFlagAndRemind);

                    buf.beginWriteSizedBuf();
                    buf.writeInt(c.getInt(0));
                    buf.writeInt(c.getInt(1));
                    buf.writeInt(NClient.currentUserID());
                    buf.writeInt(msgType);
                    buf.writeInt(0);
                    buf.writeInt(0);

                    switch (nextStatus) {
                        case DEF_STATUS_NEEDSENDDELETE: {
                            buf.writeHeader(DEF_VERSION, DEF_SUBVERSION, DEF_QT_SYS, DefQT_TypeDel);
                            buf.writeElementGuid(NClient.currentUserElement());
                            buf.writeInt(c.getInt(0)); //serID
                            buf.writeInt(c.getInt(1)); //numID
                            // Deletes carry only the two IDs. markSending receives the session
                            // negated for deletes and positive for content sends. rollBackNotSent
                            // restores statuses below -1000 to NEEDSENDDELETE and above 1000 to
                            // NEEDSEND.
                            Tables.MARKS.markSending(c.getInt(0), c.getInt(1), -curLocalSession);
                        }
                        break;
                        case DEF_STATUS_NEEDSEND_ATTR: {

                            buf.writeHeader(DEF_VERSION, DEF_SUBVERSION, DEF_QT_SYS, DefQT_TypeSetFlagAndRemind);
                            buf.writeElementGuid(NClient.currentUserElement());
                            buf.writeInt(c.getInt(0));//serID
                            buf.writeInt(c.getInt(1));//numID
                            // Attribute sends carry the flag as one byte and the reminder date as
                            // an int. This is the layout the DefQT_TypeSetFlagAndRemind branch of
                            // processShortMsg reads.
                            buf.writeCmd(c.getInt(11)); //Tables.MARKS.FIELD_MRK_FLAG_COLOR
                            buf.writeInt(c.getInt(12));//Tables.MARKS.FIELD_MRK_DATEREMIND
                        }
                        break;
                        case DEF_STATUS_CREATED:
                        case DEF_STATUS_NEEDSEND: {
                            // A row without a server ID yet is sent as an add. Otherwise it is a
                            // modify that also carries the row's IDs as source IDs, which the
                            // receiver uses to find the existing row.
                            final int qtType = c.getInt(0) == 0 ? DefQT_TypeAdd : DefQT_TypeMod;
                            buf.writeHeader(DEF_VERSION, DEF_SUBVERSION, DEF_QT_SYS, qtType);
                            buf.writeElementGuid(NClient.currentUserElement());
                            buf.writeIntArr(c.getInt(4), c.getInt(5));//el id
                            buf.writeCmd(c.getInt(6));//Tables.MARKS.FIELD_MRK_PRIVATE
                            buf.writeCmd(c.getInt(11)); //Tables.MARKS.FIELD_MRK_FLAG_COLOR
                            buf.writeInt(c.getInt(12));//Tables.MARKS.FIELD_MRK_DATEREMIND
                            buf.writeSizedText(c.getString(13));//Tables.MARKS.FIELD_MRK_TEXT
                            if (qtType == DefQT_TypeMod) {
                                buf.writeInt(c.getInt(0));// sourceSerID
                                buf.writeInt(c.getInt(1));// sourceNumID
                            }
                            // The folder ID goes last. MarkInfo.loadFromBuf reads it for adds only
                            // when four more bytes remain.
                            buf.writeInt(c.getInt(14));//Tables.MARKS.FIELD_FOLDER_ID

                            Tables.MARKS.markSending(c.getInt(0), c.getInt(1), curLocalSession);
                        }
                        break;
                    }
                    buf.endWriteSizedBuf();
                    buf.setPosition(0);
                    // The group is created with the first job, so an empty result set submits
                    // nothing.
                    if (g == null) {
                        g = new NJob.Group();
                        g.localSession = curLocalSession;
                        g.tag = DEF_QT_SYS;
                    }
                    g.addJob(utmj);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            RVSLog.logWarning(TAG, "SendAll():", e);
        } finally {
            if (c != null)
                c.close();
        }

        if (g != null && NClient.getInstance() != null) {
            NClient.getInstance().addJob(g);
        }
    }

    /**
     * Sends a folder create/update packet for el with its name and content. Unlike mark jobs, it
     * has no completion callback and no row status.
     */
    private void sendElement(Element el, String newContent, long datePrefSet) {
        if (el == null)
            return;

        // A datePrefSet of 0 or less means "now". The date is cut to int when written.
        long nowEL = datePrefSet;
        if (nowEL <= 0)
            nowEL = RVS.getNowGMTUnixTime();

        final int msgType = NConst.getMsgType(getInstance().mainMsgBaseType, getInstance().mainMsgType);
        NJobOnlineSend utmj = new NJobOnlineSend(msgType, NClient.currentUserID());

        utmj.description = "sendEl" + el.getAsString();
        utmj.waitForLocalRIPM = false;
        utmj.setIsWithWakelock(true);

        final RVSBuf buf = utmj.getSendBuf();
        // The leading bytes follow the mark layout, with both row IDs set to 0 because folders
        // have no mark row.
        buf.writeCmd(DefQT_TypeSetFlagAndRemind);

        buf.beginWriteSizedBuf();
        buf.writeInt(0); //serID
        buf.writeInt(0); //numID
        buf.writeInt(NClient.currentUserID());
        buf.writeInt(msgType);
        buf.writeInt(0);
        buf.writeInt(0);

        {
            buf.writeHeader(DEF_VERSION, DEF_SUBVERSION, DEF_QT_SYS, DefQT_TypeCreateForlder);
            buf.writeElementGuid(NClient.currentUserElement());
            buf.writeIntArr(el.getId(), el.getCatId(), (int) nowEL);
            try {
                buf.writeSizedText(el.getName());
                buf.writeSizedText(newContent);

                // The job is handed to SendJobKeeper only after both texts were written. An
                // encoding failure is logged and nothing is sent.
                SendJobKeeper.sendJob(utmj);
            } catch (UnsupportedEncodingException e) {
                RVSLog.logError(TAG, "sendElement(" + el.getAsString(), e);
            }
        }
    }

    /**
     * Marks the element deleted, soft-deletes its ELEMENTS row with the same date, and only then
     * sends the folder delete packet carrying the element's ID, catalog and date.
     */
    private void sendDeleteElement(Element el, long datePrefSet) {
        if (el == null) return;
        el.setDeleted();
        int nowEL = (int) (datePrefSet <= 0 ? RVS.getNowGMTUnixTime() : datePrefSet);

        deleteFolderElementFromDb(el, nowEL);

        final int msgType = NConst.getMsgType(getInstance().mainMsgBaseType, getInstance().mainMsgType);
        NJobOnlineSend utmj = new NJobOnlineSend(msgType, NClient.currentUserID());

        utmj.description = "sendDeleteEl" + el.getAsString();
        utmj.waitForLocalRIPM = false;
        utmj.setIsWithWakelock(true);

        final RVSBuf buf = utmj.getSendBuf();
        buf.writeCmd(DefQT_TypeSetFlagAndRemind);

        buf.beginWriteSizedBuf();
        buf.writeInt(0); //serID
        buf.writeInt(0); //numID
        buf.writeInt(NClient.currentUserID());
        buf.writeInt(msgType);
        buf.writeInt(0);
        buf.writeInt(0);

        {
            // No name or content follows. The receiver reads only the element and catalog IDs for
            // a delete.
            buf.writeHeader(DEF_VERSION, DEF_SUBVERSION, DEF_QT_SYS, DefQT_TypeDeleteFolder);
            buf.writeElementGuid(NClient.currentUserElement());
            buf.writeIntArr(el.getId(), el.getCatId(), nowEL);
            try {
                SendJobKeeper.sendJob(utmj);
            } catch (Exception e) {
                RVSLog.logError(TAG, "sendDeleteElement(" + el.getAsString(), e);
            }
        }
    }


    /**
     * Fills saveTo with every key whose value differs between the two maps, including keys present
     * in only one of them. Example: new {A:2, B:4} and last {A:2, C:1} give {B, C}: B is new, C is
     * gone, A is equal. Existing contents of saveTo can also be removed or kept by the loop.
     */
    public static void fillElementIntDifference(HashMap<Element, Integer> newMap, HashMap<Element, Integer> lastMap, Collection<Element> saveTo) {

        saveTo.addAll(newMap.keySet());

        for (Map.Entry<Element, Integer> entry : lastMap.entrySet()) {
            final Integer numID = newMap.get(entry.getKey());
            if (numID != null && numID.equals(entry.getValue())) {
                saveTo.remove(entry.getKey());
            } else
                saveTo.add(entry.getKey());
        }
    }

    /**
     * Returns true when the maps differ in size, in keys or in any value. A null map counts as "no
     * change", so the result is false.
     */
    public static boolean mapIntChanged(HashMap<Integer, Integer> from, HashMap<Integer, Integer> to) {
        if (from == null || to == null) return false;

        if (from.size() != to.size())
            return true;

        for (Map.Entry<Integer, Integer> am : from.entrySet()) {
            final Integer nid = am.getKey();
            final Integer nnew = am.getValue();
            if (to.containsKey(nid) && to.get(nid).equals(nnew)) {
            } else
                return true;
        }

        return false;
    }

    /**
     * Resets the change flag and asks RVS to refresh flags and reminders with argument 0. init
     * uses 100 for the same calls.
     */
    public static void reloadLastInfo() {
        needToPostAboutChanges = false;
        RVS.updateFlags(0);
        RVS.updateReminders(0);
    }

    /**
     * Starts from all keys of m1, drops keys of m2 whose values equal m1's, and adds keys of m2
     * that are not yet in saveTo. Example: m1 {A:1, B:2} and m2 {A:1, C:5} give {B, C}. Null
     * entries are skipped.
     */
    public static void fillDifferenceForIntMaps(Map<Element, Integer> m1, Map<Element, Integer> m2, Collection<Element> saveTo) {
        saveTo.addAll(m1.keySet());

        for (java.util.Map.Entry<Element, Integer> entry : m2.entrySet()) {
            if (entry != null) {
                final Element key = entry.getKey();
                if (saveTo.contains(key)) {
                    final Integer i1 = entry.getValue();
                    final Integer i2 = m1.get(key);
                    if (i2.equals(i1))
                        saveTo.remove(key);
                } else
                    saveTo.add(key);
            }
        }
    }

    /**
     * True only for the element in catalog 2 whose ID matches the current or last user ID.
     */
    public static boolean isElementCurrentUser(Element el) {
        return el != null && el.getCatId() == 2 && (el.getId() == NClient.currentOrLastUserID());
    }

    /**
     * Recomputes every mark and note reminder set, the expired counters and the next wake-up time,
     * swaps them into Element's static collections under each collection's lock, raises
     * notifications and posts change events. doAlarmRIPM is passed on to the notification manager.
     */
    public static void reloadReminders(boolean doAlarmRIPM) {
        // Current Unix time in seconds. A reminder equal to it counts as due ("rang").
        final int nowUx = (int) (System.currentTimeMillis() / 1000);

        final HashSet<Element> tempMarkRemindersRang = new HashSet<>();
        final HashSet<Element> tempMarkRemindersWait = new HashSet<>();

        final HashSet<Element> addedRemindersRang = new HashSet<>();
        final HashSet<Element> addedRemindersWait = new HashSet<>();

        Element.expiredMarkRemindersTotalCount = 0;
        Element.expiredCurrentUserMarksRemindersCount = 0;

        {
            Cursor c = null;
            try {
                // Each row gives an element and its earliest reminder date. A date after now puts
                // the element in the waiting set, any other date in the due set.
                c = DB.makeRawQuery(Tables.MARKS.getMinElementReminders());
                if (c != null && c.moveToFirst()) {
                    do {
                        final int date = c.getInt(2);
                        final Element element = Container.ensureElementByID(c.getInt(0), c.getInt(1));
                        if (date > nowUx) {
                            tempMarkRemindersWait.add(element);
                        } else
                            tempMarkRemindersRang.add(element);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null)
                    c.close();
            }

            final HashMap<Element, Integer> tempMaxMarkReminders = new HashMap<>();
            try {
                // Latest expired reminder date per element. Rows with a null element or a date of
                // 0 or less are left out.
                c = DB.makeRawQuery(Tables.MARKS.getAllMaxExpiredReminderDates(nowUx));
                if (c != null && c.moveToFirst()) {
                    do {
                        final int date = c.getInt(2);
                        final Element element = Container.ensureElementByID(c.getInt(0), c.getInt(1));
                        if (element != null && date > 0)
                            tempMaxMarkReminders.put(element, date);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null)
                    c.close();
            }

            synchronized (Element.maxExpiredMarkReminders) {
                Element.maxExpiredMarkReminders.clear();
                Element.maxExpiredMarkReminders.putAll(tempMaxMarkReminders);
            }

            {
                final HashMap<Element, Integer> tempCountMarkReminders = new HashMap<>();
                try {
                    // Column 2 is summed into the totals, so the query gives a per-element count
                    // of expired reminders despite the variable's name. Example: rows of 2 and 3
                    // for the current user's element add 5 to both totals.
                    c = DB.makeRawQuery(Tables.MARKS.getAllCountExpiredReminderDates(nowUx));
                    if (c != null && c.moveToFirst()) {
                        do {
                            final int date = c.getInt(2);
                            final Element element = Container.ensureElementByID(c.getInt(0), c.getInt(1));
                            if (element != null && date > 0) {
                                tempCountMarkReminders.put(element, date);
                                Element.expiredMarkRemindersTotalCount += date;
                                if (isElementCurrentUser(element))
                                    Element.expiredCurrentUserMarksRemindersCount += date;
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    if (c != null)
                        c.close();
                }

                synchronized (Element.countExpiredMarkReminders) {
                    Element.countExpiredMarkReminders.clear();
                    Element.countExpiredMarkReminders.putAll(tempCountMarkReminders);
                }
            }

            // Starts from the earliest future mark reminder. Note reminders below can only move it
            // earlier.
            int entityTimeNextReminder = Tables.MARKS.getMinNextReminderDate(nowUx);

            final HashSet<Element> tempNoteRemindersRang = new HashSet<>();
            final HashSet<Element> tempNoteRemindersWait = new HashSet<>();

            final HashSet<Element> addedNoteRemindersRang = new HashSet<>();
            final HashSet<Element> addedNoteRemindersWait = new HashSet<>();

            final Catalog cat = Container.ensureCatalogByID(-10); //заметки
            // Note reminders come from a server object string in the same '<id>value<' entry form
            // as note flags. 'x' entries are skipped, and IDs or dates of 0 or less are ignored.
            final String oval = DB.getOneString(Tables.SEROBJ.getSQLSelect("SO_SERCNT", NConst.getMsgType(3, 67), NClient.currentUserID()), "");
            final StringEx.SimpleParse2 parse = new StringEx.SimpleParse2(oval);
            final HashMap<Element, Integer> tempNoteReminders = new HashMap<>();
            while (!parse.eof()) {
                parse.cutBefore('<');
                if (parse.getNextChar() == 'x') {
                    parse.cutBefore('<');
                } else {
                    final int noteID = parse.cutIntBefore('>', -1);
                    final int remindDate = parse.cutIntBefore('<', -1);
                    if (noteID > 0 && remindDate > 0) {
                        final Element note = cat.ensureElementByID(noteID);
                        // Server reminder times are converted to local time before they are
                        // compared with now or stored.
                        final long correctRemindDate = RVS.serverReminderTimeToLocalTime(remindDate);
                        RVS.logForDevelopment("RMTime", String.format("note=%d at %d", noteID, remindDate));
                        tempNoteReminders.put(note, (int) correctRemindDate);

                        if (correctRemindDate > nowUx) {
                            RVS.logForDevelopment("RMTime", String.format("note=%d wait", noteID));
                            tempNoteRemindersWait.add(note);
                            // A value of 0 means "no reminder yet", so the first future note date
                            // is taken as it is. Later ones replace it only when earlier.
                            if (entityTimeNextReminder == 0 || entityTimeNextReminder > correctRemindDate)
                                entityTimeNextReminder = (int) correctRemindDate;
                        } else {
                            RVS.logForDevelopment("RMTime", String.format("note=%d rang", noteID));
                            tempNoteRemindersRang.add(note);
                        }
                    }
                }
            }
            synchronized (Element.NoteElement.noteReminders) {
                Element.NoteElement.noteReminders.clear();
                Element.NoteElement.noteReminders.putAll(tempNoteReminders);
            }

            final HashSet<Element> markRemindersAlarm = new HashSet<>();
            final HashSet<Element> noteRemindersAlarm = new HashSet<>();
            final HashSet<Element> changedMREl = new HashSet<>();

            {
                // Works on copies of the current sets. Only when Element.fillDifference reports
                // entries is a copy replaced by the fresh set, and then the copy is swapped into
                // the shared set.
                final HashSet<Element> atempMarkRemindersRang = new HashSet<>();

                atempMarkRemindersRang.addAll(Element.remindersRang);
                final HashSet<Element> atempMarkRemindersWait = new HashSet<>();
                atempMarkRemindersWait.addAll(Element.remindersWait);
                Element.fillDifference(tempMarkRemindersRang, atempMarkRemindersRang, addedRemindersRang);
                Element.fillDifference(tempMarkRemindersWait, atempMarkRemindersWait, addedRemindersWait);

                if (addedRemindersRang.size() > 0) {
                    atempMarkRemindersRang.clear();
                    atempMarkRemindersRang.addAll(tempMarkRemindersRang);
                    // Mark alarms cover only the elements reported as newly due. The note block
                    // below instead raises alarms for every due note whenever anything changed.
                    markRemindersAlarm.addAll(addedRemindersRang);
                }
                if (addedRemindersWait.size() > 0) {
                    atempMarkRemindersWait.clear();
                    atempMarkRemindersWait.addAll(tempMarkRemindersWait);
                }

                changedMREl.addAll(addedRemindersRang);
                changedMREl.addAll(addedRemindersWait);

                synchronized (Element.remindersRang) {
                    Element.remindersRang.clear();
                    Element.remindersRang.addAll(atempMarkRemindersRang);
                }
                synchronized (Element.remindersWait) {
                    Element.remindersWait.clear();
                    Element.remindersWait.addAll(atempMarkRemindersWait);
                }

                // Both view caches are told about every element whose due or waiting state
                // changed.
                UserViewCacheContainer.doUserChanged(changedMREl, false);
                ElementViewCacheContainer.doElementsChanged(changedMREl, false);
            }
            {
                final HashSet<Element> atempNoteRemindersRang = new HashSet<>();
                atempNoteRemindersRang.addAll(Element.NoteElement.noteRemindersRang);
                final HashSet<Element> atempNoteRemindersWait = new HashSet<>();
                atempNoteRemindersWait.addAll(Element.NoteElement.noteRemindersWait);

                final HashSet<Element> changedNoteEl = new HashSet<>();

                Element.fillDifference(tempNoteRemindersRang, atempNoteRemindersRang, addedNoteRemindersRang);
                Element.fillDifference(tempNoteRemindersWait, atempNoteRemindersWait, addedNoteRemindersWait);

                if (addedNoteRemindersRang.size() > 0) {
                    atempNoteRemindersRang.clear();
                    atempNoteRemindersRang.addAll(tempNoteRemindersRang);
                    noteRemindersAlarm.addAll(tempNoteRemindersRang);
                }
                if (addedNoteRemindersWait.size() > 0) {
                    atempNoteRemindersWait.clear();
                    atempNoteRemindersWait.addAll(tempNoteRemindersWait);
                }

                changedNoteEl.addAll(addedNoteRemindersRang);
                changedNoteEl.addAll(addedNoteRemindersWait);

                synchronized (Element.NoteElement.noteRemindersRang) {
                    Element.NoteElement.noteRemindersRang.clear();
                    Element.NoteElement.noteRemindersRang.addAll(atempNoteRemindersRang);
                }

                synchronized (Element.NoteElement.noteRemindersWait) {
                    Element.NoteElement.noteRemindersWait.clear();
                    Element.NoteElement.noteRemindersWait.addAll(atempNoteRemindersWait);
                }
                RVS.logForDevelopment("RMTime", "mark alarm count = "+String.valueOf(markRemindersAlarm.size()));
                // Notification types 3 and 7 receive the mark and note alarm sets. Empty sets are
                // passed as well.
                ApplicationNotificationManager.getInstance().setElementsForNotificationType(3, markRemindersAlarm, doAlarmRIPM);
                RVS.logForDevelopment("RMTime", "notes alarm count = "+String.valueOf(noteRemindersAlarm.size()));
                ApplicationNotificationManager.getInstance().setElementsForNotificationType(7, noteRemindersAlarm, doAlarmRIPM);

                RVSHandler.post(RVSHandler.RM_REMINDERS_CHANGED, 0, 0, changedMREl);
                RVSHandler.post(RVSHandler.RM_NOTE_REMINDERS_CHANGED, 0, 0, changedNoteEl);
                RVSHandler.doEvent(RVSHandler.RM_REMINDERS_RELOADED, true);
            }

            // Folder reminder states depend on the mark reminders just rebuilt, so they are
            // recomputed afterwards.
            markFoldersRemindersReloader.run();

            // The worker is only rescheduled when some reminder lies in the future.
            if (entityTimeNextReminder > 0) {
                RVS.logForDevelopment("RMTime", String.format("alarm > %d", entityTimeNextReminder));
                UpdateRemindersWorker.restartUpdateRemindersWorker(entityTimeNextReminder);
            }
        }
    }

    /**
     * Deletes every MARKS row and every INFOMSG row whose type is either the bare type or the
     * combined message type of this subscriber.
     */
    private void clearAll() {
        String deleteQT = "DELETE FROM [INFOMSG] WHERE IM_TYPE IN (" + mainMsgType + "," + NConst.getMsgType(mainMsgBaseType, mainMsgType) + ")";
        DB.exec(deleteQT);
        DB.exec(String.format("DELETE FROM %s", "MARKS"));
    }

    private static void rollBackNotSent() {
        String strQT;
        // Statuses above 1000 return to NEEDSEND and statuses below -1000 return to
        // NEEDSENDDELETE. This runs at init and when the subscription drops, so rows left mid-send
        // are retried.
        strQT = String.format("UPDATE %s SET %s=%d WHERE %s %s", "MARKS", "MRK_SEND_STATUS", DEF_STATUS_NEEDSEND, "MRK_SEND_STATUS", "> 1000");
        DB.safeExec(strQT);
        strQT = String.format("UPDATE %s SET %s=%d WHERE %s %s", "MARKS", "MRK_SEND_STATUS", DEF_STATUS_NEEDSENDDELETE, "MRK_SEND_STATUS", "<-1000");
        DB.safeExec(strQT);
    }

    @Override
    public void subscribeDropped() {
        super.subscribeDropped();
        rollBackNotSent();
    }

    /**
     * The default passed in is ignored. The result is the largest date stored in MARKS, or 0 for
     * an empty table.
     */
    @Override
    protected int getMaxRcvTime(int def) {
        return DB.getOneInt(Tables.MARKS.getMaxDateSQL(), 0);
    }

    /**
     * Returns the online object keyed by message type (3, 335), creating it on first use.
     */
    public static OnlineObjects.OOItem getMarkFoldersOrderOObject() {
        if (markFoldersOrderOObject == null)
            markFoldersOrderOObject = OnlineObjects.ensureItem(NConst.getMsgType(3, 335));
        return markFoldersOrderOObject;
    }

    /**
     * Folders touched by incoming create/delete packets. It is filled by processShortMsg and read
     * by doNotifyDone.
     */
    private static HashSet<Element> changedFolders = null;

    /**
     * Decodes one incoming mark packet written in sendAll's layout: version, subversion, type,
     * command, then a 16-byte sender GUID, then a payload chosen by the command. Packets with a
     * newer major version are ignored.
     */
    @Override
    protected void processShortMsg(RVS.ShortInfo sri, RVSBuf buf) throws IOException {
        super.processShortMsg(sri, buf);
        // qt_type is read only to advance the buffer. The operation is the fourth byte, read next.
        final int v1 = buf.readByte(), v2 = buf.readByte(), qt_type = buf.readByte();

        if (v1 > DEF_VERSION)
            return;

        final int cmd = buf.readByte();
        buf.skip(16); //GUID элемента отправителя

        switch (cmd) {
            case DefQT_TypeAdd: {
                final MarkInfo mi = new MarkInfo();
                mi.loadFromBuf(cmd, sri, buf);
                mi.dbInsert();
                break;
            }
            case DefQT_TypeMod: {
                final MarkInfo mi = new MarkInfo();
                mi.loadFromBuf(cmd, sri, buf);
                // A modify becomes an insert only when dbTryUpdate returns 0, meaning no existing
                // row or a failed update. A result of -1 (local row deleted or a newer local
                // change pending) drops the packet.
                final int dbTryUpdateResult = mi.dbTryUpdate();
                if (dbTryUpdateResult == 0)
                    mi.dbInsert();
                break;
            }
            // Remote deletes mark the row DELETED with the receive time. Its status then makes
            // dbTryUpdate reject later modifies for it.
            case DefQT_TypeDel: {
                final int serID = buf.readInt();
                final int numID = buf.readInt();
                final SQLBuilder b = new SQLBuilder("MARKS");
                b.where.put("MRK_SERID", serID);
                b.where.put("MRK_NUMID", numID);
                b.values.put("MRK_DATEMOD", sri.timeRcv);
                b.values.put("MRK_SEND_STATUS", DEF_STATUS_DELETED);
                DB.exec(b.getUpdate());
            }
            break;
            case DefQT_TypeCreateForlder:
            case DefQT_TypeDeleteFolder: {

                final int el_id = buf.readInt();
                int cat_id = buf.readInt();
                final int dbCatID = cat_id == 20 ? 13 : cat_id; //старый каталог папок 20 переносим в 13

                // Deletes apply only to folders already known locally. Unknown ones are dropped
                // without recording a change.
                if (cmd == DefQT_TypeDeleteFolder) {

                    final Element elDel = Container.getElementByID(el_id, dbCatID);
                    if (elDel == null)
                        return;

                    elDel.setDeleted();
                    deleteFolderElementFromDb(elDel, sri.timeRcv);

                    if (changedFolders == null)
                        changedFolders = new HashSet<>();
                    changedFolders.add(elDel);
                    return;
                }

                final int el_date = buf.readInt();
                final String name = buf.readText(-1);
                String content = buf.readText(-1);

                // Parent references pointing at catalog 20 are rewritten to catalog 13, matching
                // the remap of the folder's own catalog above.
                if (content != null)
                    content = content.replace("<parent>20:", String.format("<parent>%d:", 13));

                final ContentValues val = new ContentValues();
                val.put("EL_ID", el_id);
                val.put("EL_CAT_ID", dbCatID);
                val.put("EL_NAME", DB.prepareStringForSQLite(name));
                val.put("EL_CONTENT", DB.prepareStringForSQLite(content));
                val.put("EL_DATE", el_date);
                val.put("EL_STATE", 0);

                // The row is written with state 0, so a folder re-sent after a delete becomes live
                // again.
                DB.insertOrReplace("ELEMENTS", null, val);

                final Catalog cOfElement = Container.ensureCatalogByID(dbCatID);
                if (cOfElement == null)
                    return;

                final Element el = cOfElement.createElement(el_id, true);
                el.setContent(name, content, 13);

                if (changedFolders == null)
                    changedFolders = new HashSet<>();
                changedFolders.add(el);
                return;
            }
            // Flag/reminder update for an existing mark: server ID, numeric ID, one flag byte and
            // the reminder date, applied with the receive time.
            case DefQT_TypeSetFlagAndRemind: {
                final int serID = buf.readInt();
                final int numID = buf.readInt();
                final byte flag = buf.readByte();
                final int reminder = buf.readInt();

                final String strQT = Tables.MARKS.getUpdateFlagAndRemind(serID, numID, flag, reminder, sri.timeRcv);

                DB.exec(strQT);
                break;
            }
        }
    }

    /**
     * Soft delete: the ELEMENTS row stays, with EL_STATE set to 1 and the given date.
     */
    private void deleteFolderElementFromDb(Element el, int date) {
        if (el == null)
            return;
        final SQLBuilder b = new SQLBuilder("ELEMENTS");
        b.where.put("EL_ID", el.getId());
        b.where.put("EL_CAT_ID", el.getCatId());
        b.values.put("EL_DATE", date);
        b.values.put("EL_STATE", 1);
        DB.exec(b.getUpdate());
    }

    /**
     * Per-element summary of marks grouped by folder: the highest flag and the earliest positive
     * reminder in each folder. It is filled by init and read recursively through the folder tree.
     */
    public static class FolderTotalInfo {
        private HashMap<Element, Integer> minReminders;
        private HashMap<Element, Integer> maxFlags;

        private int mainElID, mainCatID;

        public FolderTotalInfo() {
            minReminders = new HashMap<>();
            maxFlags = new HashMap<>();

            mainElID = 0;
            mainCatID = 0;
        }

        /**
         * Clears both maps before querying, so a missing folder catalog leaves them empty rather
         * than stale.
         */
        public void init(int elID, int catID) {
            mainElID = elID;
            mainCatID = catID;
            final Catalog folderCat = getFolderCatalog();

            maxFlags.clear();
            minReminders.clear();

            if (folderCat == null) return;

            Cursor c = null;

            SQLBuilder b = new SQLBuilder("MARKS");
            // Grouping by folder gives one result row per folder holding marks on this element.
            // Column 1 is the folder ID and column 0 the aggregate.
            b.setGroupBy("MRK_FOLDER_ID");
            b.where.put("MRK_EL_ID", elID);
            b.where.put("MRK_CAT_ID", catID);

            try {
                c = DB.makeRawQuery(b.getSelect(Tables.MAX("MRK_FLAG_COLOR"), "MRK_FOLDER_ID"));
                if (c != null && c.moveToFirst()) {
                    do {
                        final Element folder = folderCat.ensureElementByID(c.getInt(1));
                        maxFlags.put(folder, c.getInt(0));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            // The reminder filter is added to the same builder, so this second query keeps the
            // element filter and the folder grouping from the first.
            b.where.put("MRK_DATEREMIND" + ">", 0);
            try {
                c = DB.makeRawQuery(b.getSelect(Tables.MIN("MRK_DATEREMIND"), "MRK_FOLDER_ID"));
                if (c != null && c.moveToFirst()) {
                    do {
                        final Element folder = folderCat.ensureElementByID(c.getInt(1));
                        minReminders.put(folder, c.getInt(0));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }

        /**
         * Earliest reminder in this folder or any folder below it, with 0 meaning none. Example: a
         * folder with 500 whose child has 300 returns 300. A non-folder-catalog element returns 0.
         */
        public int getMinReminderFor(Element folder) {
            if (folder == null || folder.getCatId() != 13)
                return 0;
            Integer minReminder = minReminders.get(folder);
            int min = minReminder != null ? minReminder : 0;

            if (folder.getChildCount() > 0) {
                for (Element sub : folder.getChilds()) {
                    if (folder.getCatId() == 13) {
                        final int subMin = getMinReminderFor(sub);
                        if (subMin > 0 && (min == 0 || subMin < min))
                            min = subMin;
                    }
                }
            }

            return min;
        }

        /**
         * Highest flag in this folder or any folder below it, with -1 meaning none. Example: own
         * flag 2 and a child with 4 return 4. A non-folder-catalog element returns -1.
         */
        public int getMaxFlag(Element folder) {
            if (folder == null || folder.getCatId() != 13)
                return -1;
            Integer maxFlag = maxFlags.get(folder);
            int max = maxFlag == null ? -1 : maxFlag;

            if (folder.getChildCount() > 0) {
                for (Element sub : folder.getChilds()) {
                    if (folder.getCatId() == 13) {
                        final int subMax = getMaxFlag(sub);
                        if (subMax > -1 && subMax > max)
                            max = subMax;
                    }
                }
            }

            return max;
        }
    }

    /**
     * Highest flag among marks in this folder and all subfolders, computed recursively with
     * database queries. A null folder returns 0. Example: once a subfolder reports RED_FLAG, it is
     * returned at once without querying this folder's own marks.
     */
    public static int getMaxFlagForFolder(Element.Folder f) {
        if (f == null) return 0;

        int max = 0;
        for (Element childEl : f.getChilds()) {
            if (childEl instanceof Element.Folder) {
                final int childMaxFlag = getMaxFlagForFolder((Element.Folder) childEl);
                if (isFlagMax(childMaxFlag))
                    return childMaxFlag;
                if (childMaxFlag > max)
                    max = childMaxFlag;
            }
        }
        //ранг больше в этом разделе?:
        final int cur = Tables.MARKS.getMaxFlagForMarksInFolder(f.getId());
        if (cur > max)
            max = cur;
        return max;
    }

    /**
     * Reminder state of a folder tree: -1 means no reminders, 0 means only future ones, 1 means at
     * least one is due. A due subfolder returns 1 immediately. Otherwise the folder's own earliest
     * reminder decides: a date at or before now gives 1, a later date gives 0.
     */
    public static int getReminderStateForFolder(Element.Folder f){
        if (f == null) return -1;

        int stateReminder = -1;
        for (Element childEl : f.getChilds()) {
            if (childEl instanceof Element.Folder) {
                final int childReminder = getReminderStateForFolder((Element.Folder) childEl);
                if (childReminder == 1)
                    return childReminder;
                if (childReminder > stateReminder)
                    stateReminder = childReminder;
            }
        }
        //ближайшее напоминание в этом разделе:
        final int cur = Tables.MARKS.getMinReminderDateForMarksInFolder(f.getId());
        int nowUx = (int)(System.currentTimeMillis() / 1000);
        if (cur > 0) {
            if (cur <= nowUx) return 1;
            else stateReminder = 0;
        }
        return stateReminder;
    }

    /**
     * Latest modification date over this folder's marks and all subfolders, found recursively. A
     * null folder returns 0.
     */
    public static int getLastDateModifiedForFolder(Element.Folder f){
        if (f == null) return 0;

        int maxDateModified = -1;
        for (Element childEl : f.getChilds()) {
            if (childEl instanceof Element.Folder) {
                final int childDate = getLastDateModifiedForFolder((Element.Folder) childEl);
                if (maxDateModified < 0 || childDate > maxDateModified)
                    maxDateModified = childDate;
            }
        }
        //последнее изменение в этом разделе:
        final int cur = Tables.MARKS.getMaxDateModifiedForFolder(f.getId());
        if (cur > maxDateModified)
            maxDateModified = cur;
        return maxDateModified;
    }

    /**
     * Returns x as the number of folders nested at any depth below f and y as the number of marks
     * in f and all those folders. Example: one subfolder with 2 marks plus 1 mark in f gives (1,
     * 3).
     */
    public static Point getInnerCountForFolder(Element.Folder f) {
        if (f == null) return new Point(0,0);
        Point retPoint = new Point(0,0);
        for (Element childEl : f.getChilds()) {
            if (childEl instanceof Element.Folder) {
                retPoint.x += 1;
                retPoint.x += getInnerCountForFolder((Element.Folder) childEl).x;
                retPoint.y += getInnerCountForFolder((Element.Folder) childEl).y;
            }
        }
        //считаем сами элементы в этом разделе:
        retPoint.y += Tables.MARKS.getMarksCountInFolder(f.getId());
        return retPoint;
    }

    /**
     * Sets each real folder's sort priority from the per-user order stored in the online object as
     * "13:id;" entries. Null, non-folder and navigation items are left untouched.
     */
    public static void setPriorityToFolders(Element u, List<OneMarkItemClass> folders){
        if (u==null || folders==null || folders.size()==0) return;
        final OnlineObjects.OOItem oo = getMarkFoldersOrderOObject();
        final String uID = u.getAsString();
        final String oval = oo.getValue(uID, "");
        final StringEx.SimpleParse2 parse = new StringEx.SimpleParse2(oval);
        final List<String> currentOrder = new ArrayList<>();
        while (!parse.eof()) {
            final String cID = parse.cutBefore(";");
            if (cID.length()>0) {
                currentOrder.add(cID);
            }
        }
        for (int i=0;i<folders.size();i++){
            final OneMarkItemClass cFolder = folders.get(i);
            if (cFolder == null) continue;
            if (!cFolder.isFolder) continue;
            if (cFolder.isNavigationFolder) continue;
            final String cFolderAs = String.format("%d:%d", 13, cFolder.folderId);
            // A stored folder gets its index minus the list length, which is always negative.
            // Example: order [A, B, C] gives -3, -2, -1. An unstored folder gets its own folder
            // ID, so stored folders come first.
            int indePrty = currentOrder.indexOf(cFolderAs);

            if (indePrty < 0){
                cFolder.priority = cFolder.folderId;
            }
            else{
                cFolder.priority = indePrty-currentOrder.size();
            }
        }
    }

    /**
     * Stores the current order of real folders for user u in the same "13:id;" format that
     * setPriorityToFolders reads. Nothing is written when no folder qualifies.
     */
    public static void uiStoreOrderOfMarkFolders(Element u, List<OneMarkItemClass> folders){
        if (u==null || folders==null || folders.size()==0) return;

        final String uID = u.getAsString();
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<folders.size();i++){
            final OneMarkItemClass cFolder = folders.get(i);
            if (cFolder == null) continue;
            if (!cFolder.isFolder) continue;
            if (cFolder.isNavigationFolder) continue;
            sb.append(String.format("%d:%d;", 13, cFolder.folderId));
        }

        final String neoValue = sb.toString();
        if (neoValue.length()>0)
        getMarkFoldersOrderOObject().setValue(uID, neoValue);
    }

    /**
     * Recursively queues every mark in f and its subfolders for delete. It returns the number of
     * folders whose UPDATE succeeded, not the number of marks. founder is passed down unchanged.
     */
    public static int uiRemoveMarksInFolder(Element founder, Element f, List<Element> collectFoldersChanged){
        int retCount = 0;

        // Returns 0 for a null element, and for an element outside catalog 13 that is not marked
        // deleted.
        if (f == null || (f.getCatId()!= 13 && !f.isDeleted()))
            return retCount;

        // Each folder is added before its children, so the list holds parents ahead of their
        // subfolders.
        if (collectFoldersChanged!=null)
        collectFoldersChanged.add(f);

        for (Element childEl : f.getChilds()) {
            if (childEl instanceof Element.Folder) {
                retCount += uiRemoveMarksInFolder(founder, childEl, collectFoldersChanged);
            }
        }

        // One UPDATE per folder sets every mark in it to NEEDSENDDELETE, whether or not it has a
        // server ID.
        SQLBuilder b = new SQLBuilder("MARKS");
        b.where.put("MRK_FOLDER_ID", f.getId());
        b.values.put("MRK_USER_DATEMOD", NClient.getCurrentTimeForServer());
        b.values.put("MRK_SEND_STATUS", DEF_STATUS_NEEDSENDDELETE);
        boolean ok = DB.safeExec(b.getUpdate());
        if (ok){
            retCount++;
        }
        return retCount;
    }

    /**
     * Deletes a folder tree: marks are queued for delete first, then a folder delete packet is
     * sent for each collected folder, parents before children.
     */
    public static void uiDeleteFolderAndAllItsContents(Element founder, Element folderForDelete) {
        if (founder == null || folderForDelete == null)
            return;

        final List<Element> collectFoldersChanged = new ArrayList<>();
        int needSendCount = uiRemoveMarksInFolder(founder, folderForDelete, collectFoldersChanged);

        for (int i=0;i<collectFoldersChanged.size();i++){
            final Element cf = collectFoldersChanged.get(i);
            MarksSubscriber.getInstance().sendDeleteElement(cf,-1);
        }

        // The send is scheduled only when at least one folder's marks were updated.
        if (needSendCount>0) {
            Container.doNotifyElementChanged(founder);
            OneThread.addTaskPostpone(onNeedSend, 200);
        }
    }

    /**
     * A single mark as decoded from an incoming packet, with the database writes for it. The row
     * is located by the source IDs when they are positive and by the packet's own IDs otherwise.
     */
    public static class MarkInfo {
        public static final int TEXT_POSITION_QT_NEED_SEND = 63;
        private int incrementID = 0;
        public int serID = 0, numID = 0, sourceSerID = 0, sourceNumID = 0, catID = 0, elementID = 0, rcvDate = 0, senderID = 0;
        public byte isPrivate = 0, color = 0;
        public int remindDate = 0;


        public int folderId = 0;

        public String text = "";

        /**
         * Returns 1 when the existing row was updated, -1 when the incoming change must be
         * ignored, and 0 when there is no row or anything failed. A result of 0 lets
         * processShortMsg fall back to an insert.
         */
        public int dbTryUpdate() {
            Cursor c = null;
            try {

                // The lookup uses only the source IDs. A modify with source IDs of 0 looks up IDs
                // 0/0.
                c = DB.makeRawQuery(Tables.MARKS.getOneRaw("*", this.sourceSerID, this.sourceNumID));
                if (c != null && c.moveToFirst()) {
                    // Column 9 is the stored receive time and column 10 the send status, the same
                    // column sendAll reads.
                    final int RCV_TIME = 9, CUR_TYPE = 10;

                    final int currentRcvDate = c.getInt(RCV_TIME);
                    final int msgType = c.getInt(CUR_TYPE);
                    // A row deleted locally rejects the update. So does a row with a pending
                    // delete or full send whose stored time is later than the incoming one.
                    // Example: a local status of 3 at time 1000 wins over an incoming change at
                    // 900.
                    if (msgType == DEF_STATUS_DELETED) {
                        return -1;
                    } else if ((msgType == DEF_STATUS_NEEDSENDDELETE || msgType == DEF_STATUS_NEEDSEND) && currentRcvDate > rcvDate) {
                        return -1;
                    }
                    return dbUpdate() ? 1 : 0;
                }
                return 0;
            } catch (Exception e) {
                RVSLog.logError(TAG, "dbTryUpdate()", e);
            } finally {
                if (c != null)
                    c.close();
            }
            return 0;
        }

        /**
         * Overwrites privacy, receive date, flag, reminder and text of the row. The folder is not
         * part of this update. It returns false only when the statement throws.
         */
        public boolean dbUpdate() {
            try {
                int locSerID = this.serID;
                int locNumID = this.numID;

                if (sourceSerID > 0)
                    locSerID = sourceSerID;
                if (sourceNumID > 0)
                    locNumID = sourceNumID;

                final String strQT = Tables.MARKS.getUpdateSql(locSerID, locNumID, isPrivate, rcvDate, color, remindDate, text);

                DB.exec(strQT);
                return true;
            } catch (Exception e) {
                RVSLog.logError(TAG, "dbUpdate()", e);
                return false;
            }
        }

        /**
         * Takes a fresh increment ID even if the insert then fails, leaving a gap in the sequence.
         */
        public boolean dbInsert() {
            incrementID = getIncrementID();
            try {
                int locSerID = this.serID;
                int locNumID = this.numID;

                if (sourceSerID > 0)
                    locSerID = sourceSerID;
                if (sourceNumID > 0)
                    locNumID = sourceNumID;

                SQLBuilder b = Tables.MARKS.getSqlBuilder(incrementID, locSerID, locNumID, this.catID, this.elementID, this.senderID, this.isPrivate, this.rcvDate, this.color, this.remindDate, this.text,this.folderId);
                DB.exec(b.getInsert());
                return true;
            } catch (Exception e) {
                RVSLog.logError(TAG, "dbInsert()", e);
                return false;
            }
        }

        /**
         * Reads the packet body in the order sendAll writes it. Header values come from sri when
         * present. Body fields are read only when a buffer is given.
         */
        public void loadFromBuf(int cmd, RVS.ShortInfo sri, RVSBuf buf) throws EOFException, UnsupportedEncodingException {
            if (sri != null) {
                this.serID = sri.serID;
                this.numID = sri.numID;
                this.senderID = sri.idOrSender;
                this.rcvDate = sri.timeRcv;
            }
            if (buf != null) {
                this.catID = buf.readInt();
                this.elementID = buf.readInt();
                this.isPrivate = buf.readByte();
                this.color = buf.readByte();
                this.remindDate = buf.readInt();
                this.text = buf.readText(-1);

                if (cmd == DefQT_TypeMod) {
                    this.sourceSerID = buf.readInt();
                    this.sourceNumID = buf.readInt();
                }
                else if (cmd == DefQT_TypeAdd) {
                    // The folder ID is optional for adds. When fewer than four bytes remain,
                    // folderId stays 0.
                    if (buf.available()>=4)
                        this.folderId = buf.readInt();
                }
            }
        }
    }

    /**
     * Always returns 0 for this subscriber.
     */
    @Override
    protected int fillShortMsgRcvJob(NJobShortMsgRcv sm) {
        return 0;
    }

    /**
     * Every message is passed on to the base handler, whatever the check on content-send jobs
     * finds.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == RVSHandler.RM_NJOB_DONE && msg.obj instanceof NJobOnlineSend) {
            NJobOnlineSend cjs = (NJobOnlineSend) (msg.obj);
            if (SEND_MARK_CONTENT_JOB_DESCRIPTION.equals(cjs.description)) {
                final int errorCode = cjs.errorCode;
            }
        }
        return super.handleMessage(msg);
    }

}
