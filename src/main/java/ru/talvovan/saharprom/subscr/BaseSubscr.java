/*
 * Runs a per-message-type subscription as a status machine. It stores incoming network buffers in
 * the RBUFF table and later replays them from the database as short messages. Each instance
 * registers with MainSubscr when built, and run() must execute on OneThread. Depending on status,
 * run() either hands processBufsFromDb to the multi-thread executor, which replays the database
 * and queues this object on OneThread again, or subscribes through NClient with this object as the
 * async handler. handleMessage takes job results: it saves buffers to RBUFF and moves the status
 * forward. waitProcessingCount nests startProcessing/endProcessing calls, and when it drops to
 * zero, endProcessing notifies listeners and reports the jobs whose rows were replayed.
 */
package ru.talvovan.saharprom.subscr;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.network.RVSReader;
import ru.talvovan.saharprom.utils.NotifyDone;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.RVSMultiThreadExecutor;

public class BaseSubscr extends NotifyDone implements Runnable, Handler.Callback {
    public static final String TAG = "rcvStore";
    /**
     * Shared by every subscriber; dbProcessReceivedMsgType brackets each CMD_BUFFER replay with
     * beginUpdate/endUpdate on it.
     */
    public static RVS.ShortInfoStorage shortInfoStorage = new RVS.ShortInfoStorage();

    /**
     * These three counters mark replay stages: the first pass sets preliminaryDbProcessed, the
     * second sets currentSessionDbProcessed, and later passes bump oneTimeDbProcessingCount;
     * doStatusChanged clears all three when status becomes IS_WAIT.
     */
    private boolean preliminaryDbProcessed = false;
    private boolean currentSessionDbProcessed = false;
    private int oneTimeDbProcessingCount = 0;
    public int wasOnlineCount = 0;

    /**
     * Executes on an executor thread, replays the database and advances one stage per pass; then
     * it queues this object on OneThread again.
     */
    private Runnable processBufsFromDb = new Runnable() {
        @Override
        public void run() {
            dbProcessReceived();
            if (!preliminaryDbProcessed) {
                preliminaryDbProcessed = true;
            } else if (!currentSessionDbProcessed) {
                currentSessionDbProcessed = true;
            } else {
                oneTimeDbProcessingCount++;
            }
            // run() calls startProcessing before scheduling this task and returns without
            // endProcessing, so the count would stay at 1 and the queued run() would return at
            // once; zeroing it lets that run proceed.
            waitProcessingCount = 0; // preventPostpone
            OneThread.addTask(BaseSubscr.this);
        }
    };

    /**
     * Pairs a base type and subtype with their combined NConst message type, plus optional
     * settings for finding the latest receive.
     */
    public class ItemMsgType {
        protected int msgType;
        protected int msgBaseType;
        protected int msgSubType;
        protected int state;

        public int lastInfoStoreType = 1;
        public String sqlGetLastTimeReceive = null;
        /**
         * 24*60*60 = 86400 seconds per day, times 720 gives 62,208,000 seconds, i.e. 720 days.
         */
        public int lastDefTimeFromNowSec = 24 * 60 * 60 * 720;

        public ItemMsgType(int aMsgBaseType, int aMsgSubType) {
            this.msgType = NConst.getMsgType(aMsgBaseType, aMsgSubType);
            this.msgBaseType = aMsgBaseType;
            this.msgSubType = aMsgSubType;
        }

        /**
         * Builds a MAX query over aFNID; count tracks the fragments so each one after the first
         * gets " AND " before it, and a null or empty array adds no condition.
         */
        public void writeSqlGetLastTimeReceive(String aTableName, String aFNID, String[] aWhereText) {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT MAX(");
            sql.append(aFNID);
            sql.append(") FROM ");
            sql.append(aTableName);
            int count = 0;
            if (aWhereText != null && aWhereText.length > 0) {
                for (String strWhere : aWhereText) {
                    if (++count > 1) {
                        sql.append(" AND ");
                    }
                    sql.append(strWhere);
                }
            }
            sqlGetLastTimeReceive = sql.toString();
        }
    }

    /**
     * Volatile because it is read from OneThread, the executor thread and handler callbacks; it
     * starts uninitialised.
     */
    private volatile int status = IS_NOT_INITED;

    /**
     * Returns early on an unchanged value, so doStatusChanged runs only on real transitions and
     * wasOnlineCount counts entries into IS_ONLINE.
     */
    public void setStatus(int aStatus) {
        if (status == aStatus) return;
        status = aStatus;

        doStatusChanged();
        RVSLog.logVerbose(TAG, "newStatus:" + this.toString());
    }

    /**
     * getStatusText has no case for IS_NOT_INITED, so that state prints as "UNKNOWN".
     */
    public static final int IS_FAILED = -1;
    public static final int IS_NOT_INITED = -10;
    public static final int IS_WAIT = 0;
    public static final int IS_SUBSCRIBING = +2;
    public static final int IS_SHORT_RECIEVED = +3;
    public static final int IS_ONLINE = +4;

    protected int mainMsgType = 0;
    protected int mainMsgBaseType = 0;
    protected int[] otherMsgTypes = null;
    protected int lastOperationIncrementID = 0;
    private volatile int waitProcessingCount = 0;

    /**
     * Registration happens in the superclass constructor, before any subclass field or constructor
     * body runs, so mainMsgType is still 0 at that moment.
     */
    public BaseSubscr() {
        MainSubscr.addSubscriber(this);
    }

    public String getSubscrNameForLog() {
        return this.toString();
    }

    private static void logInfo(boolean aLogInfo, String aTag, String aText) {
        if (aLogInfo) {
            RVSLog.logWarning(aTag, aText);
        }
    }

    /**
     * Entering IS_WAIT resets the replay stages, so the next run() repeats the preliminary
     * database pass before subscribing again.
     */
    protected void doStatusChanged() {
        if (status == IS_ONLINE) {
            RVSHandler.doEvent(RVSHandler.RM_ONE_SUBSCRIBER_NOW_ONLINE);
            ++wasOnlineCount;
        } else if (status == IS_WAIT) {
            preliminaryDbProcessed = false;
            currentSessionDbProcessed = false;
            oneTimeDbProcessingCount = 0;
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean getIsOnline() {
        return status == IS_ONLINE;
    }

    public String getStatusText() {
        switch (status) {
            case IS_FAILED:
                return "IS_FAILED";

            case IS_WAIT:
                return "IS_WAIT";

            case IS_SUBSCRIBING:
                return "IS_SUBSCRIBING";

            case IS_SHORT_RECIEVED:
                return "IS_SHORT_RECIEVED";

            case IS_ONLINE:
                return "IS_ONLINE";

            default:
                return "UNKNOWN";
        }
    }

    public int getMainMsgType() {
        return mainMsgType;
    }

    /**
     * Writes status directly instead of calling setStatus, and init() does the same, so
     * doStatusChanged does not fire here.
     */
    public void userChanged() {
        status = IS_NOT_INITED;
        init();
    }


    public int getNextOperationIncrementID() {
        return ++lastOperationIncrementID;
    }

    /**
     * Falls back to 1 when there is no subscriber to take the counter from.
     */
    public static int getNextOperationIncrementID(BaseSubscr aSubScr) {
        return (aSubScr != null) ? aSubScr.getNextOperationIncrementID() : 1;
    }

    /**
     * Works only from IS_NOT_INITED. It moves to IS_WAIT without setStatus and writes a
     * CMD_RIPM_STOP (value 1) marker row for mainMsgType, which halts database replay at that row
     * until handleMessage deletes it.
     */
    public boolean init() {
        if (status == IS_NOT_INITED) {
            status = IS_WAIT;
            dbInsertRBUF(1, mainMsgType, 0, null, 0, 0, null);
            return true;
        }
        return false;
    }

    public void startProcessing() {
        ++waitProcessingCount;
    }

    /**
     * The count is clamped at zero. If any short messages were handled since the last notify,
     * listeners are told once and the counter resets; processed jobs are then reported.
     */
    public void endProcessing() {
        --waitProcessingCount;
        if (waitProcessingCount <= 0) {
            waitProcessingCount = 0;
            if (processShortMsgCount > 0) {
                doNotifyDoneSynch();
                processShortMsgCount = 0;
            }
            doProcessingDone();
        }
    }

    /**
     * Tells NJob each recorded job ID is done, then drops the list so the next batch starts empty.
     */
    protected void doProcessingDone() {
        if (processedJobs == null || processedJobs.size() == 0) return;
        for (RVS.ID aID : processedJobs) {
            NJob.doProcessDoneForJobWith(aID.serID, aID.numID);
        }
        processedJobs = null;
    }

    @Override
    public void run() {
        // A run already in progress, or a replay still scheduled, makes this call a no-op.
        if (waitProcessingCount > 0) return;

        startProcessing();
        if (status == IS_NOT_INITED) {
            init();
            status = IS_WAIT;
        }

        Thread aThread = Thread.currentThread();
        if (aThread != OneThread.getInstance()) {
            RVSLog.logError(TAG, this.toString() + " RUNNED UNDER OTHER THREAD");
            return;
        }
        // IS_WAIT or IS_FAILED: one replay pass, then subscribe. IS_SHORT_RECIEVED: a second pass,
        // then go online if the client is. IS_ONLINE: replay on every other run, since a pass sets
        // oneTimeDbProcessingCount to 1 and the following run resets it to 0.
        if ((status != IS_WAIT) && (status != IS_FAILED)) {
            if (status == IS_SHORT_RECIEVED) {
                if (!currentSessionDbProcessed) {
                    RVSMultiThreadExecutor.getRVSMultiThreadExecutor().executeTaskUnique(processBufsFromDb);
                    return;
                }
                if (NClient.getIsOnline()) {
                    setStatus(IS_ONLINE);
                }
            } else if (status == IS_ONLINE) {
                if (oneTimeDbProcessingCount == 0) {
                    RVSMultiThreadExecutor.getRVSMultiThreadExecutor().executeTaskUnique(processBufsFromDb);
                    return;
                }
                oneTimeDbProcessingCount = 0;
            }
        } else {
            if (!preliminaryDbProcessed) {
                RVSMultiThreadExecutor.getRVSMultiThreadExecutor().executeTaskUnique(processBufsFromDb);
                return;
            }
            subscribe();
        }

        Log.d(TAG, this.toString() + " run() done");
        endProcessing();
    }

    @Override
    public String toString() {
        return String.format("%s[%d:%s]", this.getClass().getSimpleName(), mainMsgType, getStatusText());
    }

    /**
     * Writes mainMsgType and a sized block of (int, int) pairs, one per row of the INFOMSG
     * max-info query. Returns the number of pairs, which is 0 when the cursor is null, empty or
     * throws.
     */
    protected int fillShortMsgRcvJob(NJobShortMsgRcv aJob) {
        int result = 0;
        Cursor curTmp = null;
        try {
            curTmp = DB.makeRawQuery(Tables.INFOMSG.getSQLMaxInfo(mainMsgType));
            if (curTmp != null) {
                aJob.getRcvBuf().writeInt(mainMsgType);

                aJob.getRcvBuf().beginWriteSizedBuf();

                while (curTmp.moveToNext()) {
                    aJob.getRcvBuf().writeIntArr(curTmp.getInt(0), curTmp.getInt(1));
                    ++result;
                }

                aJob.getRcvBuf().endWriteSizedBuf();
            }

        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        } finally {
            if (curTmp != null) curTmp.close();
        }
        return result;
    }

    /**
     * Returns false with no side effects when offline. Otherwise it first writes a stop marker so
     * replay of this type pauses until the job completes.
     */
    protected boolean subscribeMsgType(int aMsgBaseType, int aMsgType) {

        if (!NClient.getIsOnline()) return false;

        dbInsertRBUF(1, aMsgType, 0, null, 0, 0, null);
        RVSLog.logInfo(TAG, this.getClass().getSimpleName() + ".subscribe(" + aMsgType + "):");

        // Base types 8 and 9 also queue an online-send subscribe job for the current user before
        // the history request.
        if ((aMsgBaseType == 8) || (aMsgBaseType == 9)) {
            NJobOnlineSend initSubscr = new NJobOnlineSend();
            initSubscr.setAsyncHandler(this);
            initSubscr.initSubscribePM(NConst.getMsgType(aMsgBaseType, aMsgType), NClient.currentUserID());
            NClient.getInstance().addJob(initSubscr);
        }

        NJobShortMsgRcv get = new NJobShortMsgRcv(getHistoryCmdN(aMsgBaseType), aMsgType);
        get.jobErrorDropSubsriber = true;
        get.setIsHard(true);
        get.description = this.toString();

        // With no stored info pairs, the job switches to the time-based history command and
        // appends the type and getMaxRcvTime's value instead.
        if (fillShortMsgRcvJob(get) <= 0) {
            // first time subscribe
            get.setJobCmd(getHistoryCmdT(aMsgBaseType));
            get.getRcvBuf().writeInt(aMsgType);
            get.getRcvBuf().writeInt(getMaxRcvTime(aMsgType));
        }
        get.setAsyncHandler(this);

        // Status moves to IS_SUBSCRIBING only when NClient accepted the job.
        boolean result = NClient.getInstance().addJob(get);
        if (result) {
            setStatus(IS_SUBSCRIBING);
        }
        return result;
    }

    protected boolean subscribe() {
        return subscribeMsgType(mainMsgBaseType, mainMsgType);
    }

    /**
     * Returns to IS_WAIT, which also resets the replay stages.
     */
    public void subscribeDropped() {
        setStatus(IS_WAIT);
    }

    /**
     * Returning false for unhandled messages lets the Handler fall through to its own handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RVSHandler.RM_NJOB_DONE:
                if ((msg.obj instanceof NJobShortMsgRcv)) {
                    NJobShortMsgRcv aJob = (NJobShortMsgRcv) msg.obj;
                    if (getIsTypeIn(aJob.msgType)) {
                        // A failed job marked jobErrorDropSubsriber fails the whole subscriber;
                        // otherwise the stop markers for the job's type are deleted so replay can
                        // pass them, and a run is queued after a 200 delay.
                        if (aJob.getErrorCode() != 0 && aJob.jobErrorDropSubsriber) {
                            setStatus(IS_FAILED);
                        } else {
                            if ((aJob.msgType == mainMsgType) && (status == IS_SUBSCRIBING)) {
                                setStatus(IS_SHORT_RECIEVED);
                            }
                            DB.exec(Tables.RBUFF.getDelByCmd(CMD_RIPM_STOP, aJob.msgType));
                            OneThread.addTaskPostpone(this, 200);
                        }
                        return true;
                    }
                }
                break;

            case RVSHandler.RM_NJOB_BUFFER:
                // Buffers are not filtered by getIsTypeIn; each is saved as a CMD_BUFFER row under
                // mainMsgType with the job's local IDs and then cleared, so the job's buffer can
                // be reused.
                if ((msg.obj instanceof NJobShortMsgRcv)) {
                    NJobShortMsgRcv aJob = (NJobShortMsgRcv) msg.obj;
                    RVSBuf buf = aJob.getRcvBuf();
                    buf.setPosition(0);
                    dbInsertRBUF(CMD_BUFFER, mainMsgType, 0, buf.getBytes(), aJob.locSerID, aJob.locNumID, aJob.description);
                    buf.clear();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * RB_SUB_TYPE is always 0; marker rows pass null content and size 0.
     */
    public static void dbInsertRBUF(int aCMD, int aMsgType, int aSize, byte[] aData, int aJobLocSerID, int aJobLocNmID, String aJobDescr) {
        ContentValues value = new ContentValues();
        value.put("RB_CMD", aCMD);
        value.put("RB_SUB_TYPE", 0);
        value.put("RB_TYPE", aMsgType);
        value.put("RB_SIZE", aSize);
        value.put("RB_CONTENT", aData);

        value.put("LOC_SER_ID", aJobLocSerID);
        value.put("LOC_NUM_ID", aJobLocNmID);
        value.put("DESCRIPTION", DB.prepareStringForSQLite(aJobDescr));

        DB.makeInsertToDB("RBUFF", null, value);
    }

    /**
     * Matches the main type directly, or a type whose NConst subtype equals the main type, or any
     * entry of otherMsgTypes.
     */
    protected boolean getIsTypeIn(int aMsgType) {
        if ((mainMsgType != aMsgType) && (mainMsgType != NConst.getSubType(aMsgType))) {
            if (otherMsgTypes != null) {
                for (int i = 0; i < otherMsgTypes.length; ++i) {
                    if (otherMsgTypes[i] == aMsgType) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Replay orders rows by RB_CMD, so all CMD_BUFFER rows come before a stop marker and CMD_RIPM
     * rows come after it.
     */
    public static final int CMD_BUFFER = 0;
    private static final int CMD_RIPM_STOP = 1;
    public static final int CMD_RIPM = 2;

    public static final int INFO_MSG_STORE_NONE = 0;
    public static final int INFO_MSG_STORE_SERNO = 1;
    public static final int INFO_MSG_STORE_TIME = 2;

    /**
     * These hold the local job IDs and description of the row now being replayed, for use while
     * processShortMsg runs.
     */
    protected int currProcessLocSerID = 0;
    protected int currProcessLocNumID = 0;
    protected String currProcessDescription = "";

    RVS.ID.List processedJobs = null;

    /**
     * aMsgBaseType only feeds the log text. Columns are read by position from SELECT *: 0 row ID,
     * 1 command, 5 content, 6 to 8 job IDs and description.
     */
    protected boolean dbProcessReceivedMsgType(int aMsgBaseType, int aMsgType) {
        SQLBuilder sql = new SQLBuilder("RBUFF");
        sql.where.put("RB_TYPE", aMsgType);
        StringBuilder dbgInfoTxt = new StringBuilder(String.format("dbProcessReceivedMsgType baseType=%d msgType=%d", aMsgBaseType, aMsgType));

        Cursor curTmp = null;
        RVS.ShortInfo shortInfo = new RVS.ShortInfo();

        sql.setOrderBy("RB_CMD", "RB_ID");
        try {
            // Wrapping the whole batch in one processing level means endProcessing notifies once,
            // after every row is replayed.
            startProcessing();
            curTmp = DB.makeRawQuery(sql.getSelect("*"));
            if (curTmp != null && curTmp.moveToFirst()) {
                do {
                    currProcessLocSerID = curTmp.getInt(6);
                    currProcessLocNumID = curTmp.getInt(7);
                    currProcessDescription = curTmp.getString(8);
                    // Only rows with a positive local serial ID record a job to report in
                    // doProcessingDone.
                    if (currProcessLocSerID > 0) {
                        if (processedJobs == null) {
                            processedJobs = new RVS.ID.List();
                        }
                        processedJobs.add(new RVS.ID(currProcessLocSerID, currProcessLocNumID));
                    }
                    switch (curTmp.getInt(1)) {
                        case CMD_BUFFER:
                            // The blob is a sequence of sized blocks; each block starts with one
                            // short info record followed by its payload.
                            RVSBuf buf = new RVSBuf(curTmp.getBlob(5));
                            RVSReader rdr = null;
                            try {
                                rdr = new RVSReader(buf.createOutput());
                                buf.available();
                                rdr.logLock++;

                                shortInfoStorage.beginUpdate();
                                while (rdr.available() > 0) {
                                    RVSBuf redBuf = new RVSBuf();
                                    rdr.readSizedBuf(redBuf);
                                    redBuf.setPosition(0);
                                    shortInfo.read(redBuf);
                                    processShortBuf(shortInfo, redBuf);
                                }
                                RVSLog.logVerbose(this.getClass().getSimpleName(), "CMD_BUFFER:done");
                            } catch (Exception e) {
                                RVSLog.logWarning(TAG, "dbProcessReceived:read: " + dbgInfoTxt.toString() + " ", e);
                            } finally {
                                if (rdr != null) {
                                    rdr.close();
                                }
                                // Runs in finally so endUpdate pairs with beginUpdate even when
                                // reading fails; a read error ends this row only, and it is still
                                // deleted below.
                                shortInfoStorage.endUpdate();
                            }

                            break;

                        // Returning here skips the delete, so the marker stays and the same rows
                        // are replayed on the next pass; finally still closes the cursor and ends
                        // processing.
                        case CMD_RIPM_STOP:
                            RVSLog.logWarning(TAG, this.toString() + " CMD_RIPM_STOP");
                            return false;
                        // Holds a single short info record with its payload, not a sequence of
                        // sized blocks.
                        case CMD_RIPM:
                            buf = new RVSBuf(curTmp.getBlob(5));
                            buf.setPosition(0);
                            shortInfo.read(buf);
                            processShortBuf(shortInfo, buf);
                            break;
                    }
                    // Each handled row is deleted, so a row is replayed at most once unless a stop
                    // marker halts the loop first.
                    dbRemoveBuf(curTmp.getInt(0));
                } while (curTmp.moveToNext());
            }
        } catch (Exception e) {
            RVSLog.logWarning(TAG, "dbProcessReceived:SELECT:", e);
        } finally {
            if (curTmp != null) curTmp.close();
            endProcessing();
        }
        return true;
    }

    protected boolean dbProcessReceived() {
        return dbProcessReceivedMsgType(mainMsgBaseType, mainMsgType);
    }

    /**
     * Errors are logged and swallowed so one failed delete does not stop the replay loop.
     */
    protected void dbRemoveBuf(int aID) {
        try {
            DB.exec(Tables.RBUFF.getDelSQL(aID));
        } catch (Exception e) {
            RVSLog.logWarning(TAG, "dbRemoveBuf:", e);
        }
    }


    /**
     * An exception from processShortMsg is logged but not rethrown; the buffer is still cleared
     * and the info still stored, so the message counts as received.
     */
    public void processShortBuf(RVS.ShortInfo aSInfo, RVSBuf aBuf) throws IOException {
        try {
            processShortMsg(aSInfo, aBuf);
        } catch (Exception e) {
            RVSLog.logError(TAG, "processShortMsg:" + aSInfo.getReport());
        }
        aBuf.clear();
        storeShortMsgInfo(aSInfo);
    }

    /**
     * The base version only counts messages; a nonzero count makes endProcessing call
     * doNotifyDoneSynch.
     */
    protected void processShortMsg(RVS.ShortInfo aSInfo, RVSBuf aBuf) throws IOException {
        ++processShortMsgCount;
    }

    protected volatile int processShortMsgCount = 0;

    protected void storeShortMsgInfo(RVS.ShortInfo aSInfo) throws IOException {
        // A record whose serial and number IDs are both zero carries no position and is not
        // stored.
        if (aSInfo.serID == 0 && aSInfo.numID == 0) return;
        storeShortMsgInfo(aSInfo.serID, aSInfo.numID, aSInfo.msgType);
    }


    /**
     * Inserts or replaces the INFOMSG row for this ID pair and type, and logs failures instead of
     * throwing.
     */
    protected void dbStoreShortMsgInfo(int aSerID, int aNumID, int aMsgType) throws IOException {
        try {
            DB.exec(Tables.INFOMSG.get(aSerID, aNumID, aMsgType).getInsertOrReplace());
        } catch (Exception e) {
            RVSLog.logWarning(TAG, "storeShortMI:", e);
        }
    }


    protected void storeShortMsgInfo(int aSerID, int aNumID, int aMsgType) {
        shortInfoStorage.store(aSerID, aNumID, aMsgType);
    }


    /**
     * Base type 4 gets 36 for this history request and every other base type gets 11.
     */
    protected byte getHistoryCmdN(int aBaseType) {
        if (aBaseType == 4) return 36;
        return 11;
    }

    protected byte getHistoryCmdT(int aBaseType) {
        if (aBaseType == 4) return 29;
        return 10;
    }

    /**
     * The base version supplies 0 as the time sent with the first-time history command.
     */
    protected int getMaxRcvTime(int aMsgType) {
        return 0;
    }
}
