/*
 * Keeps the local catalog tables (CATALOGS, ELEMENTS, LINKS) in step with a server subscription by
 * applying add, update and delete chunks parsed from incoming short messages. The constructor
 * stores the newest instance in a static field, and the static helpers (online checks,
 * addElementToDb) read it. init() adds the OPERATION_INCREMENT_ID column if it is missing, seeds
 * lastOperationIncrementID from the stored maxima, and then loads the in-memory Container. Each
 * processed message stamps all its element and link rows with one new operation id. Status and
 * processing-done callbacks track whether the first pass after going online has finished, and
 * notify-done refreshes the container and the notification elements.
 */
package ru.talvovan.saharprom.subscr;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.UnknownElements;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.BlacklistComplaintController;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

public class CatalogSubscr extends BaseSubscr {

    /**
     * Set when a processing pass finishes while online, and cleared when status falls to 0 or
     * below, so the online event can fire again after a reconnect.
     */
    private boolean firstProcessingCatalogDone = false;

    /**
     * Table codes, read from the second byte of each chunk header in processShortMsg.
     */
    public static final byte TABLE_CATALOG = 1;
    public static final byte TABLE_ELEMENT = 2;
    public static final byte TABLE_INDEX = 3;

    /**
     * Command codes, read from the first byte of each chunk header; add and update are both
     * written as a replace.
     */
    public static final byte CMD_ADD = 1;
    public static final byte CMD_UPDATE = 2;
    public static final byte CMD_DELETE = 3;
    /**
     * Serves as the main message type and also marks messages that carry an extra 16-byte block
     * before their chunk list.
     */
    public static final int MSG_TYPE_CATALOG_GUID = 1006;
    private static final String TAG = "CatStore";

    /**
     * Every constructor call overwrites this, so the static helpers only ever see the most
     * recently created subscriber.
     */
    public static CatalogSubscr lastCatalogSubscr;
    /**
     * Compile-time false, so every logging call guarded by it in this class is skipped.
     */
    public static final boolean NEED_LOG_CAT_SUBSCR = false;


    public CatalogSubscr (){
        super();
        lastCatalogSubscr = this;
        mainMsgBaseType = 9;
        mainMsgType = MSG_TYPE_CATALOG_GUID;
    }

    public static boolean catalogSubscrIsNowOnline(){
        return lastCatalogSubscr != null && lastCatalogSubscr.getIsOnline();
    }

    /**
     * True only when an instance exists, it is online, and its first processing pass since going
     * online has completed.
     */
    public static boolean catalogSubscrOnlineAndProcessingDone(){
        return lastCatalogSubscr != null && lastCatalogSubscr.getIsOnline() && lastCatalogSubscr.firstProcessingCatalogDone;
    }

    @Override
    public void run() {
        if (NEED_LOG_CAT_SUBSCR)
            RVSLog.logVerbose("CSUBSCR","start");
        super.run();
        if (NEED_LOG_CAT_SUBSCR)
            RVSLog.logVerbose("CSUBSCR","end");
    }

    /**
     * A failed write is logged and swallowed, so parsing carries on with the next chunk.
     */
    public void dbPut(SQLBuilder sql) {
        try {
            DB.exec(sql.getInsertOrReplace());
        }
        catch (Exception ex){
            RVSLog.logError(TAG,"dbPut: ", ex);
        }
    }

    /**
     * Also runs the soft-delete UPDATE statements built in processShortMsg; failures are only
     * logged.
     */
    public void dbDelete(String sql) {
        try {
            DB.exec(sql);
        }
        catch (Exception ex){
            RVSLog.logError(TAG,"dbDelete: ", ex);
        }
    }

    public static void notifyAboutTalvovanSettingsChanged(){
        notifyAboutTalvovanSettingsChanged(true);
    }

    /**
     * Hands every element of catalog 7 in the container to the notification manager under
     * notification type 5, passing updPrefs through; the no-argument overload passes true.
     */
    public static void notifyAboutTalvovanSettingsChanged(boolean updPrefs){
        Catalog cat = Container.ensureCatalogByID(7);
        ApplicationNotificationManager.getInstance().setElementsForNotificationType(5, cat.getElements().values(), updPrefs);
    }

    @Override
    protected void doProcessingDone() {
        super.doProcessingDone();
        // The flag makes RM_CATALOG_SUBSCR_ONLINE fire once per online period; doStatusChanged
        // clears it when status falls to 0 or below.
        if (!firstProcessingCatalogDone && catalogSubscrIsNowOnline()){
            firstProcessingCatalogDone = true;
            RVSHandler.doEvent(RVSHandler.RM_CATALOG_SUBSCR_ONLINE, true);
        }
    }

    @Override
    protected void doNotifyDone() {
        if (NEED_LOG_CAT_SUBSCR)
            RVSLog.logInfo("CSUBSCR","notify start");
        super.doNotifyDone();
        // Runs before notifyAboutTalvovanSettingsChanged, which reads catalog 7 from the
        // container.
        Container.doAfterCatalogChanged();
        notifyAboutTalvovanSettingsChanged();
        if (NEED_LOG_CAT_SUBSCR)
            RVSLog.logInfo("CSUBSCR","notify end");
    }

    // очистка списков для их дальнейшего обновления
    private void clearAll(){

        // ELEMENTS and LINKS are emptied completely, while INFOMSG and SEROBJ lose only the rows
        // of this subscription's message type and of the contacts message type.
        DB.exec(new SQLBuilder("ELEMENTS").getDelete());
        DB.exec(new SQLBuilder("LINKS").getDelete());
        DB.exec("DELETE FROM [INFOMSG] WHERE IM_TYPE = " + MSG_TYPE_CATALOG_GUID);
        DB.exec("DELETE FROM [SEROBJ] WHERE SO_TYPE = " + NConst.getMsgType(3, NConst.SUB_TYPE_OO_CONTACTS));

    }

    @Override
    protected void doStatusChanged() {
        super.doStatusChanged();
        // Status 4 re-checks unknown elements; any status of 0 or less resets the first-processing
        // flag.
        if (getStatus() == 4)
            UnknownElements.actualizeInfoAboutUnknownElements();
        else
        if (getStatus() <= 0)
            firstProcessingCatalogDone = false;
    }

    @Override
    public boolean init() {
        if (!super.init())
            return false;
        UnknownElements.catalogSubscribeDropped();

        // If the column is missing, it is added, existing rows get 0 and the counter starts at 1;
        // otherwise the counter resumes from the largest stored value, or 0 when the table is
        // empty.
        if (!DB.columnExists("ELEMENTS", "OPERATION_INCREMENT_ID")){
            DB.addColumnToTable("ELEMENTS", "OPERATION_INCREMENT_ID", "INTEGER NULL");
            String sql = String.format("UPDATE %s SET %s=%d", "ELEMENTS", "OPERATION_INCREMENT_ID", 0);
            DB.exec(sql);
            lastOperationIncrementID = 1;
        } else {
            lastOperationIncrementID = DB.getOneInt(Tables.ELEMENTS.getMaxSelect("OPERATION_INCREMENT_ID"), 0);
        }

        // LINKS goes through the same migration, and the counter becomes the larger of the two
        // maxima: with an ELEMENTS maximum of 12 and a LINKS maximum of 30, it ends at 30.
        if (!DB.columnExists("LINKS", "OPERATION_INCREMENT_ID")){
            DB.addColumnToTable("LINKS", "OPERATION_INCREMENT_ID", "INTEGER NULL");
            String sql = String.format("UPDATE %s SET %s=%d", "LINKS", "OPERATION_INCREMENT_ID", 0);
            DB.exec(sql);
            int currentIncLinks = 1;
            if (currentIncLinks > lastOperationIncrementID)
                lastOperationIncrementID = currentIncLinks;
        } else {
            int currentIncLinks = DB.getOneInt(Tables.LINKS.getMaxSelect("OPERATION_INCREMENT_ID"), 0);
            if (currentIncLinks > lastOperationIncrementID)
                lastOperationIncrementID = currentIncLinks;
        }

        ((Catalog.ContactGroups) Container.ensureCatalogByID(-1)).setCurrentUserElement(NClient.currentUserElement());
        // Runs after the counter is seeded and after the contact groups catalog has received the
        // current user element.
        Container.dbLoad();
        ForumInfo.init();
        BlacklistComplaintController.init();
        return true;
    }

    @Override
    protected void processShortMsg(RVS.ShortInfo shortInfo, RVSBuf rcvBuf) throws IOException {
        if (NEED_LOG_CAT_SUBSCR)
            RVSLog.logVerbose("CSUBSCR","processShortMsg start..");
        super.processShortMsg(shortInfo, rcvBuf);
        // Taken once per message, so every element and link row replaced from this message shares
        // the same id.
        int operationIncrementID = getNextOperationIncrementID();
        // Every message starts with 4 skipped bytes; catalog-GUID messages have 16 more before the
        // first chunk.
        int skipAfterStart = 4;
        rcvBuf.skip(skipAfterStart);
        if ((shortInfo.msgType == MSG_TYPE_CATALOG_GUID) || (shortInfo.msgSubType == MSG_TYPE_CATALOG_GUID)) {
            rcvBuf.skip(16);
        }
        // Each chunk is a 1-byte command, a 1-byte table code, an unsigned 16-bit payload length
        // and the payload. Exactly 4 remaining bytes end the loop, so a header with no payload is
        // not processed.
        while (rcvBuf.available() > 4){
            byte command = rcvBuf.readByte();
            byte tableIndex = rcvBuf.readByte();
            int chunkSize = rcvBuf.readUnsignedShort();

            // the returned position is where reading continues after this chunk
            int chunkEnd = rcvBuf.setReadMax(chunkSize);
            switch (command){
                case CMD_ADD:
                case CMD_UPDATE:
                    switch (tableIndex){
                        case TABLE_CATALOG:
                            // Catalog payload: the id, 4 skipped bytes, the name and content
                            // lengths, then the two texts.
                            int catCatID = rcvBuf.readInt();
                            rcvBuf.skip(0x04);
                            int catNameLen = rcvBuf.readInt();
                            int catContentLen = rcvBuf.readInt();
                            String catName = rcvBuf.readText(catNameLen);
                            String catContent = rcvBuf.readText(catContentLen);
                            SQLBuilder sql = new SQLBuilder("CATALOGS");
                            sql.putAsPrimary("CAT_ID", catCatID);
                            sql.values.put("CAT_NAME", catName);
                            sql.values.put("CAT_CONTENT", catContent);
                            dbPut(sql);
                            if (NEED_LOG_CAT_SUBSCR)
                                RVSLog.logError(TAG, "processShortMsg cat = " + SQLBuilder.toStringWhere(sql, 4));

                            break;
                        case TABLE_ELEMENT:
                            // Element payload: the element id, the catalog id and two text
                            // lengths. EL_DATE is taken from the message receive time, not from
                            // the payload, and a future time is only logged.
                            int elid = rcvBuf.readInt();
                            int elcid = rcvBuf.readInt();
                            int elNameLen = rcvBuf.readInt();
                            int elContentLen = rcvBuf.readInt();
                            String elName = rcvBuf.readText(elNameLen);
                            String elContent = rcvBuf.readText(elContentLen);
                            int elDate = shortInfo.timeRcv;
                            if (elDate > NClient.getCurrentTimeForServer())
                                RVSLog.logError("CSUBSCR", String.format( "!!! processShortMsg element %d:%d date=%d > currentTime !!!", elcid, elid, elDate));
                            // EL_STATE is written as 0 on add and update, while an element delete
                            // sets it to 1.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("EL_ID", elid);
                            contentValues.put("EL_CAT_ID", elcid);
                            contentValues.put("EL_NAME", DB.prepareStringForSQLite(elName));
                            contentValues.put("EL_CONTENT", DB.prepareStringForSQLite(elContent));
                            contentValues.put("EL_DATE", elDate);
                            contentValues.put("EL_STATE", 0);
                            contentValues.put("OPERATION_INCREMENT_ID", operationIncrementID);
                            DB.makeReplaceToDB("ELEMENTS", null, contentValues);
                            break;
                        case TABLE_INDEX:
                            // Link payload: two element/catalog pairs plus a tag; LINK_DATE is the
                            // message receive time.
                            int lnk1elid = rcvBuf.readInt();
                            int lnk1cid = rcvBuf.readInt();
                            int lnk2elid = rcvBuf.readInt();
                            int lnk2cid = rcvBuf.readInt();
                            int lnkTag = rcvBuf.readInt();

                            contentValues = new ContentValues();
                            contentValues.put("LINK_EL_ID_1", lnk1elid);
                            contentValues.put("LINK_CAT_ID_1", lnk1cid);
                            contentValues.put("LINK_EL_ID_2", lnk2elid);
                            contentValues.put("LINK_CAT_ID_2", lnk2cid);
                            contentValues.put("LINK_TAG", lnkTag);
                            contentValues.put("LINK_DATE", shortInfo.timeRcv);
                            contentValues.put("OPERATION_INCREMENT_ID", operationIncrementID);
                            DB.makeReplaceToDB("LINKS", null, contentValues);


                            break;
                        default:
                            // An unknown table or command aborts the whole message with
                            // IOException; rows already written from earlier chunks are not rolled
                            // back here.
                            throw new IOException("unknown table index " + String.valueOf(tableIndex));
                    }
                    break;
                case CMD_DELETE:
                    switch (tableIndex){
                        // A catalog delete removes the row outright, unlike elements and links,
                        // which are kept and marked.
                        case TABLE_CATALOG:
                            int catCID = rcvBuf.readInt();
                            SQLBuilder sql = new SQLBuilder("CATALOGS");
                            sql.where.put("CAT_ID", catCID);
                            dbDelete(sql.getDelete());
                            if (NEED_LOG_CAT_SUBSCR)
                                RVSLog.logError(TAG, "processShortMsg DEL CATALOG = " + SQLBuilder.toStringWhere(sql, 4));
                            break;
                        case TABLE_ELEMENT:
                            int elid = rcvBuf.readInt();
                            int elcid = rcvBuf.readInt();
                            sql = new SQLBuilder("ELEMENTS");
                            sql.where.put("EL_ID", elid);
                            sql.where.put("EL_CAT_ID", elcid);
                            // Soft delete: the row stays with EL_STATE 1, and
                            // OPERATION_INCREMENT_ID keeps its previous value.
                            sql.values.put("EL_STATE", 1);
                            dbDelete(sql.getUpdate());
                            if (NEED_LOG_CAT_SUBSCR)
                                RVSLog.logError(TAG, "processShortMsg DEL ELEMENT= " + SQLBuilder.toStringWhere(sql, 4));
                            break;
                        case TABLE_INDEX:
                            int lnk1elid = rcvBuf.readInt();
                            int lnk1cid = rcvBuf.readInt();
                            int lnk2elid = rcvBuf.readInt();
                            int lnk2cid = rcvBuf.readInt();
                            sql = new SQLBuilder("LINKS");
                            sql.where.put("LINK_EL_ID_1", lnk1elid);
                            sql.where.put("LINK_CAT_ID_1", lnk1cid);
                            sql.where.put("LINK_EL_ID_2", lnk2elid);
                            sql.where.put("LINK_CAT_ID_2", lnk2cid);
                            // A link delete keeps the row, sets LINK_TAG to -1 and stamps
                            // LINK_DATE with the receive time.
                            sql.values.put("LINK_TAG", -1);
                            sql.values.put("LINK_DATE", shortInfo.timeRcv);
                            dbDelete(sql.getUpdate());
                            if (NEED_LOG_CAT_SUBSCR)
                                RVSLog.logError(TAG, "processShortMsg DEL LINKS = " + SQLBuilder.toStringWhere(sql, 4));
                            break;
                        default:
                            throw new IOException("unknown table index " + String.valueOf(tableIndex));
                    }
                    break;
                default:
                    throw new IOException("unknown command " + String.valueOf(command));
            }
            // Clearing the limit and jumping to chunkEnd skips any payload bytes the handler did
            // not read, so the next header is read from the chunk boundary.
            rcvBuf.setReadMax(-1);
            rcvBuf.setPosition(chunkEnd);
        }
    }

    /**
     * Writes an element in the same shape as an add chunk, stamped with the latest subscriber's
     * next operation id. With no subscriber, nothing goes into ELEMENTS, but the ELEMENTS_INFO
     * entry is still ensured when actualizeUnknownInfo is true.
     */
    public static void addElementToDb(int elId, int elCatId, String elName, String elContent, int elDate, boolean actualizeUnknownInfo){
        if (lastCatalogSubscr != null) {
            int operationIncrementID = lastCatalogSubscr.getNextOperationIncrementID();
            ContentValues contentValues = new ContentValues();
            contentValues.put("EL_ID", elId);
            contentValues.put("EL_CAT_ID", elCatId);
            contentValues.put("EL_NAME", DB.prepareStringForSQLite(elName));
            contentValues.put("EL_CONTENT", DB.prepareStringForSQLite(elContent));
            contentValues.put("EL_DATE", elDate);
            contentValues.put("EL_STATE", 0);
            contentValues.put("OPERATION_INCREMENT_ID", operationIncrementID);
            DB.makeReplaceToDB("ELEMENTS", null, contentValues);
        }
        if (actualizeUnknownInfo)
            Tables.ELEMENTS_INFO.insertUnknownIfNotExist(elId, elCatId);
    }

    /**
     * Columns 0 and 1 of SELECT * are used as element id and catalog id, so the code depends on
     * the table's column order; the cursor is closed even if an insert throws.
     */
    private void putAllTalvovanForumsToInfoTable(){
        //Используется для генерации пинка в ELEMENTS_INFO для всех текущих бизоновских форумов.
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        sql.where.put("EL_CAT_ID", 4);
        Cursor curs = null;
        try {
            curs = DB.makeRawQuery(sql.getSelect("*"));
            if (curs != null && curs.moveToFirst()){
                do
                {
                    Tables.ELEMENTS_INFO.insertUnknownIfNotExist(curs.getInt(0), curs.getInt(1));
                } while (curs.moveToNext());
            }
        }
        finally {
            if (curs != null)
                curs.close();
        }

    }


    @Override
    public void subscribeDropped() {
        super.subscribeDropped();
        // Runs the same unknown-elements hook that init() calls.
        UnknownElements.catalogSubscribeDropped();
    }
}
