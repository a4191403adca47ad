/*
 * Keeps the local MSGS table in step with the server's direct messages and derives unread counts
 * and notifications from it. Incoming short messages of types 4 and 12 become rows in
 * processShortMsg, and status-only batches update rows through dbUpdateSerStatus. Outgoing
 * messages are stored with a temporary serID of 0 by sendMessageToUser, and handleMessage rewrites
 * that row once the send job reports back. Read marks are batched in setUserMsgAsRead. After each
 * processing round, doNotifyDone recomputes the per-user lists in User and the notification state.
 * Static helpers reach the live subscriber through msgSubscr, which the constructor sets, and
 * shared counters are reset at the end of doNotifyDone.
 */
package ru.talvovan.saharprom.subscr;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.catalog.UserViewCacheContainer;
import ru.talvovan.saharprom.controllers.DraftsController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.RVSIDStatuses;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.NJobSendAttachments;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.network.SendJobKeeper;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.PushKeeper;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.Set32;
import ru.talvovan.saharprom.utils.UserMessagesPushController;

/**
 * Subscriber for main message type 4, extra types 12 and MSG_TYPE_ONLY_SER_STATUS, as set in the
 * constructor; most lifecycle steps override BaseSubscr hooks and call super first.
 */
public class MsgSubscr extends BaseSubscr {
    public final String TAG=this.getClass().getSimpleName();

    /**
     * Set by the constructor to the latest created instance. Static code depends on it:
     * sendMessageToUser returns -3 while it is null, and msgSubscrIsNowOnline reports false.
     */
    public static MsgSubscr msgSubscr;

    /**
     * Evaluates to 1542 and is registered in otherMsgTypes. processShortMsg treats its payload as
     * a run of fixed-size status records rather than message text.
     */
    private static final int MSG_TYPE_ONLY_SER_STATUS = 1000 + 542;
    /**
     * Raised while messages are processed or send results arrive. doNotifyDone turns each into a
     * nonzero flag for RM_MESSAGES_CHANGED and then sets all four back to 0, so they count one
     * round only.
     */
    public static volatile int countAdded,countStatusChanged,countDeleted,countPushMsgsActualized;
    /**
     * Server statuses are ordered, and the code relies on that order: "status < READED" selects
     * unread or undelivered rows, dbUpdateSerStatus refuses to lower a status, and statusCorrector
     * only raises one.
     */
    public static final int SER_MSG_STATUS_SENDED = 0;
    public static final int SER_MSG_STATUS_RCVED = 1;
    public static final int SER_MSG_STATUS_READED = 2;
    public static final int SER_MSG_STATUS_DLETED = 3;
    public static final int SER_MSG_NEED_SEND_STATUS = 4;
    public static final int SER_MSG_STATUS_BLOCKED = -1; //Заблокированые сообщения
    /**
     * Locally stored outgoing rows start with this status; dropNotSendedStatuses moves rows back
     * to it.
     */
    public static final int SER_MSG_STATUS_FOR_SEND = -2; //Сообщения на отправку при старте клиента или после ошибки
    /**
     * 30*24*60*60 = 2,592,000 seconds. getMaxRcvTime uses it as the fallback look-back when the
     * table holds no received messages.
     */
    public static final int DEF_ACTUAL_HISTORY_TIME_SEC=30*24*60*60;
    /**
     * Bit in a push row's flag value marking that its full message was already asked for or not
     * found on the server. pushMsgAlreadyRequested tests it, and the group callback in
     * requestAllValidPushMsgs sets it.
     */
    public static final int DEF_BIT_INDEX_PUSH_SENDED = 4;
    /**
     * Send jobs carry one of these two descriptions. handleMessage processes only jobs with either
     * one, and shows the user a result only for SEND_MESSAGE_JOB_DESCRIPTION, not for resends.
     */
    public static final String DEF_RESEND_MESSAGES = "resend_messages";
    public static final String SEND_MESSAGE_JOB_DESCRIPTION = "SEND_MESSAGE_JOB_DESCRIPTION";

    public static final int INDEX_WHEN_SOME_ADDED = 0;
    public static final int INDEX_WHEN_SOME_READED = 1;
    public static final int INDEX_WHEN_SOME_DELETED = 2;

    /**
     * Key in DB.PARAMS holding the server time of the first successful request for last messages.
     * Any positive value stops the request from being repeated.
     */
    public static final String requestLastMessagesDateParam = "requestLastMessagesDate";

    /**
     * Holds statuses that arrived before their message row existed, keyed by serID:numID.
     * dbUpdateSerStatus adds to it, and processShortMsg extracts an entry when the message itself
     * arrives, so the earlier, higher status is not lost.
     */
    public static RVSIDStatuses statusCorrector = new RVSIDStatuses("MSG_STATUSES_CORRECTOR");

    static {
        // Registered once when the class loads. Each time any subscriber comes online,
        // RM_MSGSUBSCR_ONLINE is re-posted, but only if this subscriber exists and is online
        // itself.
        RVSHandler.registerEvent(RVSHandler.RM_ONE_SUBSCRIBER_NOW_ONLINE,new Runnable() {
            @Override
            public void run() {
                if (msgSubscrIsNowOnline()) RVSHandler.post(RVSHandler.RM_MSGSUBSCR_ONLINE);
            }
        });
    }

    public static boolean msgSubscrIsNowOnline(){
        // Null-safe, so callers that run before construction get false.
        boolean result = (msgSubscr != null)?msgSubscr.getIsOnline():false;
        return result;
    }

    public static boolean alreadyRequestedLastMessages(){
        // The default of 0 means the request never succeeded.
        return DB.PARAMS.get(requestLastMessagesDateParam, 0) > 0;
    }

    /**
     * Asks the server for the latest messages of every user, type 4, on the first subscribe. The
     * done runnable stores the date only when the finished job reports errorCode 0. A failed
     * request therefore leaves the param unset and is retried on the next subscribe.
     */
    private void requestLastMessagesFromHistoryForAllUsers(){
        if (alreadyRequestedLastMessages()) return;
        NJob job = new NJobShortMsgRcv.GetLastMessagesForAllUsers(4, 0);
        job.setAsyncHandler(this);
        job.setOnJobDoneRunnable(new Runnable() {
            @Override
            public void run() {
                //Запоминаем дату успешного запроса
                if ((NJob.lastActiveJob != null) && (NJob.lastActiveJob.errorCode == 0)){
                    DB.PARAMS.store(requestLastMessagesDateParam, NClient.getCurrentTimeForServer());
                }
            }
        });
        NClient.getInstance().addJob(job);
    }

    /**
     * Wipes every message row and the INFOMSG rows of types 4 and 12.
     */
    private static void deleteAllDataForTest(){
        DB.exec("DELETE FROM [MSGS]");
        DB.exec("DELETE FROM [INFOMSG] WHERE IM_TYPE in (4, 12)");
    }

    @Override
    protected void doStatusChanged() {
        super.doStatusChanged();
        // Status 4 is also the value for which setStatus records the start of an online session.
        // At that point the push token is refreshed and stored outgoing messages are resent.
        // Resends are tagged DEF_RESEND_MESSAGES, so handleMessage records their result without
        // notifying the user.
        if (this.getStatus() == 4){
            PushKeeper.runUpdateToken(null, "msgSubscr.doStatusChanged", false, true); //акутальный push токен
            SendJobKeeper.sendStored(mainMsgType, msgSubscr, DEF_RESEND_MESSAGES);     //послать исходящие сообщения
        }
    }

    /**
     * Delay used by reloadNewMessagesForAll when needToPostponeNotification says the user is
     * actively chatting; multiplied by 1000 there.
     */
    public static final int DELAY_POSTPONE_NOTIFICATION_SEC = 10;
    /**
     * Length of the window after the newest unread received message during which notifications may
     * be postponed.
     */
    public static final int INTERVAL_FROM_LAST_UNREAD_MSG_SEC = 15;

    @Override
    public boolean handleMessage(Message msg) {
        boolean result;
        switch (msg.what) {
            case RVSHandler.RM_NJOB_DONE:
                if (msg.obj instanceof NJobOnlineSend) {
                    NJobOnlineSend job = (NJobOnlineSend) msg.obj;
                    if (DEF_RESEND_MESSAGES.equals(job.description) || SEND_MESSAGE_JOB_DESCRIPTION.equals(job.description)){
                        // Notification is wanted only for type-4 jobs that are fresh sends; a
                        // resend with type 4 is switched off just below.
                        boolean forNotify = (job.getMsgType() == 4); //Уведомлять ли
                        if ((forNotify) && (!SEND_MESSAGE_JOB_DESCRIPTION.equals(job.description))){
                            forNotify = false; //Не уведомлять при переотправки исх. сообщений
                        }
                        String results = null;
                        boolean sent = false;
                        int userID = job.getObjID();
                        try{
                            // Error 37 means the recipient blocked the sender. The local row,
                            // still keyed by its temporary serID:numID, gets
                            // SER_MSG_STATUS_BLOCKED. Its mod date comes from
                            // lastDateModSerStatus, the newest mod date seen at the last
                            // doNotifyDone, and a fresh operation id is assigned.
                            if (job.errorCode == 37) {
                                countStatusChanged++;
                                msgSubscr.processShortMsgCount++;
                                int modDate = MsgSubscr.lastDateModSerStatus;
                                SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
                                sqlb.values.put(Tables.MSGS.MSG_SERSTATUS, MsgSubscr.SER_MSG_STATUS_BLOCKED);
                                sqlb.values.put(Tables.MSGS.MSG_SERMODSTATUS, modDate);
                                sqlb.values.put(Tables.MSGS.OPERATION_INCREMENT_ID, getNextOperationIncrementID(MsgSubscr.msgSubscr));
                                sqlb.where.put(Tables.MSGS.MSG_SER_ID, job.locSerID);
                                sqlb.where.put(Tables.MSGS.MSG_NUM_ID, job.locNumID);
                                DB.exec(sqlb.getUpdate());
                                results = "Пользователь добавил Вас в черный список";
                            }
                            else{
                                // Any other error only logs. The row keeps its FOR_SEND status and
                                // its temporary id.
                                if (job.errorCode != 0){
                                    results = "Ошибка при отправке сообщения";
                                    RVSLog.logError("SENDMSG","RM_NJOB_DONE error code = " + String.valueOf(job.errorCode));
                                } else {
                                    // On success, the server's value in cipm.msgTypeOrDate becomes
                                    // both the mod date and the message date. The temporary serID
                                    // 0 and local numID are replaced by the server's serID:numID,
                                    // so later status updates keyed by server ids find this row.
                                    int modDate = job.cipm.msgTypeOrDate;
                                    RVSLog.logInfo("MSD", "serModStatusDate -> " + String.valueOf(modDate));
                                    SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
                                    sqlb.values.put(Tables.MSGS.MSG_SER_ID, job.cipm.serID);
                                    sqlb.values.put(Tables.MSGS.MSG_NUM_ID, job.cipm.numID);
                                    sqlb.values.put(Tables.MSGS.MSG_SERSTATUS, MsgSubscr.SER_MSG_STATUS_SENDED);
                                    sqlb.values.put(Tables.MSGS.MSG_SERMODSTATUS, modDate);
                                    sqlb.values.put(Tables.MSGS.MSG_DATE, job.cipm.msgTypeOrDate);
                                    sqlb.values.put(Tables.MSGS.OPERATION_INCREMENT_ID, getNextOperationIncrementID(MsgSubscr.msgSubscr));
                                    // For attachment jobs, the stored content is replaced with the
                                    // job's send text. Rows in SEND_ATTACHMENTS for the local
                                    // numID are removed only after the update.
                                    boolean need_remove_attachments = (job instanceof  NJobSendAttachments)?true:false;
                                    if (need_remove_attachments) sqlb.values.put(Tables.MSGS.MSG_CONTENT, job.getSendText());
                                    sqlb.where.put(Tables.MSGS.MSG_SER_ID, job.locSerID);
                                    sqlb.where.put(Tables.MSGS.MSG_NUM_ID, job.locNumID);
                                    DB.exec(sqlb.getUpdate());
                                    if (need_remove_attachments) {
                                        Tables.SEND_ATTACHMENTS.deleteByMsgId(job.locNumID);
                                    }
                                    results = "Сообщение отправлено";
                                    countStatusChanged++;
                                    msgSubscr.processShortMsgCount++;
                                    sent = true;
                                }
                            }
                        }
                        finally {
                            // Runs even if a database call above throws: a notify-done round is
                            // scheduled, and the user-facing result text is posted with the
                            // recipient id only for notifiable jobs.
                            doNotifyDonePostpone(100);
                            if (forNotify && (results != null))
                                RVSHandler.post(RVSHandler.RM_USER_MESSAGE_SEND_DONE, userID, 0, results);
                        }
                        // sent is set only on the successful branch, so blocked and failed jobs
                        // stop here with false.
                        result = sent ? super.handleMessage(msg) : false;
                        break;
                    }
                }
            // Also reached by fall-through from RM_NJOB_DONE for jobs this class does not handle.
            default:
                result = super.handleMessage(msg);
        }
        return result;
    }

    @Override
    protected byte getHistoryCmdT(int serID) {
        return 15;
    }

    @Override
    protected byte getHistoryCmdN(int serID) {
        return 16;
    }

    /**
     * Returns the user's earliest stored message date. When the table has none (result 0 or
     * negative), the current server time is used instead.
     */
    public static int getDateForHistoryRequest(int userID){
        int date = Tables.MSGS.getFirstKnownMsgDate(userID);
        if (date <= 0) date = NClient.getCurrentTimeForServer();
        return date;
    }

    /**
     * Maps user id to the date of a history request that is still in flight; filled by
     * requestUserMsgHistory. Both maps are guarded by the subscriber's monitor and reset to null
     * by init and subscribeDropped.
     */
    public static HashMap<Integer,Integer> lockRequestList = null;
    /**
     * Maps user id to the date of a history request that completed without error; filled by
     * RequestHistoryJobDone.
     */
    public static HashMap<Integer,Integer> lockDoneRequestList = null;

    /**
     * Queues a hard job asking for NUMBER_OF_MESSAGES_TO_REQUEST messages of one user, starting at
     * date. The user id goes into job.tag so the done runnable can match it. Returns 1 when the
     * job was accepted, 0 when offline or when addJob refuses it.
     */
    public int requestUserMsgHistory(int userID,int date,String reason){
        NJobShortMsgRcv.OneUserPartOfHistory job = new NJobShortMsgRcv.OneUserPartOfHistory(userID,date,NUMBER_OF_MESSAGES_TO_REQUEST);
        // One runnable instance is shared by all history jobs and created on first use.
        if (reqHistoryJobDoneRunnable == null){
            reqHistoryJobDoneRunnable = new RequestHistoryJobDone();
        }
        job.setOnJobDoneRunnable(reqHistoryJobDoneRunnable);
        job.setAsyncHandler(this);
        if (NClient.getIsOnline()){
            RVSLog.logInfo("RQ_OLD_MSGSH",String.format("reqMsgHistory %d reason=%s date=%d",userID,reason,date));
            job.setIsHard(true);
            job.tag = userID;
            job.description = "reqMsgHistory";
            job.activeJobTitle = String.format("История пользователя>%d",userID);
            if (NClient.getInstance().addJob(job)){
                // The user is recorded only after addJob accepts the job. A repeat request for the
                // same user overwrites the stored date.
                synchronized (this){
                    if (lockRequestList == null) lockRequestList = new HashMap<Integer,Integer>();
                    lockRequestList.put(userID,date);
                    return 1;
                }
            }
            RVSLog.logInfo("RQ_OLD_MSGSH",String.format("requestUserMsgHistory user%d nclient_not_add_job %s",userID,job.toString()));
        }
        else{
            RVSLog.logInfo("RQ_OLD_MSGSH",String.format("requestUserMsgHistory user%d nclient_not_online",userID));
        }
        return 0;
    }

    /**
     * Sends server command 37 with the serID:numID pair, then marks the row deleted locally with a
     * new operation id. Ids with serID 0 or below are rejected, as are cases where SendJobKeeper
     * returns a job id of 0 or less. In both cases the row is untouched and false is returned.
     */
    public boolean deleteMessage(int serID, int numID) {
        if (serID <= 0){
            RVSLog.logWarning("MSGSUBSCR","deleteMessage serID<=0");
            return false;
        }
        NJobOnlineSend job = new NJobOnlineSend();
        RVSBuf buf = job.getSendBuf();
        buf.writeCmd(37);
        buf.beginWriteSizedBuf();
        buf.writeIntArr(serID,numID);
        buf.endWriteSizedBuf();
        int jobID = SendJobKeeper.sendJob(job);
        if (jobID <= 0){
            RVSLog.logWarning("MSGSUBSCR","deleteMessage sendJob<=0");
            return false;
        }
        int timeStamp = NClient.getCurrentTimeForServer();
        int operationID = getNextOperationIncrementID(msgSubscr);
        dbMarkDeleted(serID, numID, timeStamp, operationID);
        return true;
    }

    /**
     * Moves a user from the in-flight list to the done list after a successful history job. Jobs
     * with tag <= 0 or a nonzero error are ignored. If lockRequestList is null, for instance after
     * subscribeDropped, the user is still recorded as done with a null date. Example: a request
     * for user 7 at 1000 gives {7:1000}, which on success moves to lockDoneRequestList as
     * {7:1000}.
     */
    private class RequestHistoryJobDone implements Runnable {
        @Override
        public void run() {
            if (!(NJob.lastActiveJob instanceof NJobShortMsgRcv)) return;
            NJob job = NJob.lastActiveJob;
            if ((job.tag <= 0) || (job.errorCode != 0)) return;
            synchronized (MsgSubscr.this){
                Integer date = null;
                if (lockRequestList != null){
                    date = lockRequestList.remove(job.tag);
                    if (date == null) return; //Не надо записывать обработанным, если нет в списке отправленных
                }

                if (lockDoneRequestList == null) lockDoneRequestList = new HashMap<Integer, Integer>();
                lockDoneRequestList.put(job.tag,date);
            }
        }
    }

    public static Runnable reqHistoryJobDoneRunnable = null;

    /**
     * Page size of each history request made by requestUserMsgHistory.
     */
    public static final int NUMBER_OF_MESSAGES_TO_REQUEST = 40;
    /**
     * Publishes this instance through the static msgSubscr. It subscribes to main type 4 plus type
     * 12 and the status-only type.
     */
    public MsgSubscr() {
        super();
        this.msgSubscr = this;
        this.mainMsgBaseType = 4;
        this.mainMsgType = 4;
        this.otherMsgTypes = new int[]{12, MSG_TYPE_ONLY_SER_STATUS};
    }

    /**
     * Newest received message date, reloaded by init and subscribeDropped. getMaxRcvTime uses it
     * as the resume point.
     */
    public static int maxKnownDate = 0;
    /**
     * Server time at which status last became 4.
     */
    public static int lastOnlineSessionStartedDate = 0;
    /**
     * Lower date bound for unread counting. init sets it to the earliest message below READED, and
     * reloadNewMessagesForAll raises it to the newest server message date when nothing is unread.
     */
    public static int minDateForValidation = 0;

    /**
     * Changed through setSendingStatus, which posts an event on each real change.
     */
    public static boolean isSendingNow = false;
    /**
     * Both are refreshed from the table at the end of doNotifyDone. lastDateModSerStatus supplies
     * the mod date of blocked messages in handleMessage.
     */
    private static volatile int lastIncrementID;
    private static volatile int lastDateModSerStatus;

    public static final int DIRECTION_RCVED = 1;
    public static final int DIRECTION_SENT = 2;

    @Override
    protected boolean subscribe() {
        boolean result = super.subscribe();
        dropNotSendedStatuses(0);
        requestLastMessagesFromHistoryForAllUsers(); //первоначальный запрос последних сообщений
        return result;
    }
    @Override
    public boolean init() {
        boolean result = super.init();
        if (!result) return false;
        lockRequestList = null;
        lockDoneRequestList = null;
        statusCorrector.init();
        setSendingStatus(false);
        minDateForValidation = getMinDateForValidation();
        maxKnownDate = DB.getOneInt(Tables.MSGS.getSelectMaxDateRcv(),0);
        if (!DB.columnExists(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_NOTIFICATION_ID)){
            DB.addColumnToTable(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_NOTIFICATION_ID,"INTEGER NULL");
            DB.exec(String.format("UPDATE %s SET %s=%d",Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_NOTIFICATION_ID,-1));
        }
        if (!DB.columnExists(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_READ_STATUS)){
            DB.addColumnToTable(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_READ_STATUS,"INTEGER NULL");
            DB.exec(String.format("UPDATE %s SET %s=%d",Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_READ_STATUS,0));
        }
        if (!DB.columnExists(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_USER_NAME)){
            DB.addColumnToTable(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_USER_NAME,"TEXT NULL");
        }
        if (!DB.columnExists(Tables.MSGS.NAME,Tables.MSGS.OPERATION_INCREMENT_ID)){
            DB.addColumnToTable(Tables.MSGS.NAME,Tables.MSGS.OPERATION_INCREMENT_ID,"INTEGER NULL");
            DB.exec(String.format("UPDATE %s SET %s=%d",Tables.MSGS.NAME,Tables.MSGS.OPERATION_INCREMENT_ID,0));
            // A freshly added column leaves every row at 0, so the counter starts at 1. Otherwise
            // it resumes from the stored maximum, with 1 when the table is empty.
            lastOperationIncrementID = 1;
        } else
        {
            lastOperationIncrementID = DB.getOneInt(String.format("SELECT MAX(%s) FROM %s",Tables.MSGS.OPERATION_INCREMENT_ID,Tables.MSGS.NAME),1);
        }
        if (!DB.columnExists(Tables.MSGS.NAME,Tables.MSGS.NOTIFIED_STATUS)){
            DB.addColumnToTable(Tables.MSGS.NAME,Tables.MSGS.NOTIFIED_STATUS,"INTEGER NULL");
            DB.exec(String.format("UPDATE %s SET %s=%d",Tables.MSGS.NAME,Tables.MSGS.NOTIFIED_STATUS,1)); //Все старые сообщения как будто уже уведомили о них
        }
        if (!DB.columnExists(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_NOTIFIED_STATUS)){
            DB.addColumnToTable(Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_NOTIFIED_STATUS,"INTEGER NULL");
            DB.exec(String.format("UPDATE %s SET %s=%d",Tables.MSG_PUSH.NAME,Tables.MSG_PUSH.MP_NOTIFIED_STATUS,1)); //Все старые сообщения как будто уже уведомили о них
        }

        // Runs after the columns exist, because the counts and notification queries read them.
        notifyAboutNewMessages();
        doReLoadListOfUsersUnreadMessages();
        doReLoadListOfUsersWithDrafts();
        return true;
    }

    public static void setSendingStatus(boolean status){
        // Returns early when nothing changes, so RM_SENDING_MESSAGES_CHANGED fires only on a real
        // transition.
        if (isSendingNow == status) return;
        isSendingNow = status;
        RVSHandler.doEvent(RVSHandler.RM_SENDING_MESSAGES_CHANGED,true);
    }

    @Override
    public void subscribeDropped() {
        super.subscribeDropped();
        maxKnownDate = DB.getOneInt(Tables.MSGS.getSelectMaxDateRcv(),0);
        lockRequestList = null;
        lockDoneRequestList = null;
        setSendingStatus(false);
    }

    public static int sendMessageToUser(int userID, String text){
        // Plain text send: no attachments, a fresh numID, and a local copy stored.
        return sendMessageToUser(userID, text, false, -1, true);
    }
    /**
     * Returns -3 without a subscriber, -2 if the local insert fails, otherwise SendJobKeeper's job
     * id. The local row uses serID 0, and its numID is also put in job.locNumID, so handleMessage
     * can find the row by (0, numID).
     */
    public static int sendMessageToUser(int userID, String text, boolean send_attachments, int attachment_msgid, boolean need_store_localy){
        if (msgSubscr == null) return -3;
        int intialStatus = SER_MSG_STATUS_FOR_SEND;
        SQLBuilder upd = new SQLBuilder(Tables.MSGS.NAME);
        int modDate = NClient.getCurrentTimeForServer();
        // A non-negative attachment_msgid reuses that id; otherwise a new increment id is drawn.
        // Example: with a stored max of 10, numID becomes 11, and dbInsertMsg draws 12 for the
        // row's own increment id because its nine-argument form passes incrementID 0.
        int numID = (attachment_msgid >= 0)?attachment_msgid:msgSubscr.getIncrementID();
        if (need_store_localy){
            int tempSerID = 0; //Ноль = отправляется
            int increment_id = msgSubscr.getNextOperationIncrementID();
            int count = msgSubscr.dbInsertMsg(tempSerID,numID,modDate,userID,DIRECTION_SENT,text,intialStatus,modDate,increment_id);
            if (count < 1) return -2; //Ошибка БД
        }
        NJobOnlineSend job;
        if (send_attachments)
            job = new NJobSendAttachments();
        else
            job = new NJobOnlineSend();
        int tempSerID = 0; //Ноль = отправляется
        job.locSerID = tempSerID;
        job.locNumID = numID;
        job.initSendText(userID,4,text);
        job.setAsyncHandler(msgSubscr);
        job.description = SEND_MESSAGE_JOB_DESCRIPTION;
        job.waitForLocalRIPM = false;
        job.setIsWithWakelock(true);
        int jobid = SendJobKeeper.sendJob(job);
        // Posts a change with the added and status-changed flags set and the deleted flag clear,
        // so message views refresh at once.
        Set32 what = new Set32();
        what.init(true,true,false);
        RVSHandler.post(RVSHandler.RM_MESSAGES_CHANGED,what.getValue(),0,tempSerID);
        return jobid;
    }

    /**
     * With 0, every row whose status is below -1000 returns to FOR_SEND; any other value resets
     * only rows with exactly that status. subscribe passes 0.
     */
    public void dropNotSendedStatuses(long serStatus){
        SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
        if (serStatus == 0){
            sqlb.where.put(Tables.MSGS.MSG_SERSTATUS + "<", -1000);
        } else
            sqlb.where.put(Tables.MSGS.MSG_SERSTATUS, serStatus);
        sqlb.values.put(Tables.MSGS.MSG_SERSTATUS, SER_MSG_STATUS_FOR_SEND);
        DB.exec(sqlb.getUpdate());
    }

    /**
     * Adds one catalog element of kind 2 per positive user id. A null or empty set, or a null
     * list, is a no-op.
     */
    public static void addUsersToSet(Set<Integer> users, HashSet<Element> list){
        if ((users == null) || (users.size() == 0) || (list == null)) return;
        for (int user : users){
            if (user > 0) list.add(Container.ensureElementByID(user, 2));
        }
    }

    /**
     * Replaces User.usersWithDrafts with the users that have drafts in the database. The change
     * event carries only users not already in the old set, so a user whose drafts were removed is
     * not reported.
     */
    public static void doReLoadListOfUsersWithDrafts(){
        HashSet<Integer> newList = new HashSet<Integer>();
        HashSet<Integer> usersWithDraftsFromDB = DraftsController.getInstance().getUsersWithDraftsFromDB();
        newList.addAll(usersWithDraftsFromDB);
        newList.removeAll(User.usersWithDrafts);
        synchronized (User.usersWithDrafts){
            User.usersWithDrafts.clear();
            User.usersWithDrafts.addAll(usersWithDraftsFromDB);
        }
        if (newList.size() > 0) RVSHandler.post(RVSHandler.RM_USER_STATUS_CHANGED, 0, newList.size(), newList);
    }

    /**
     * Rebuilds two views: users with received messages below READED, and users whose sent messages
     * are below READED. Users from the old sets are marked changed first, so users who dropped out
     * also refresh. The single event carries old and new users together.
     */
    public static void doReLoadListOfUsersUnreadMessages(){
        HashSet<Element> newList = new HashSet<Element>();
        HashSet<Integer> userList = new HashSet<Integer>();
        userList.addAll(User.usersWithMessagesUnreadByMe);
        UserViewCacheContainer.doUserChanged(userList, false);
        addUsersToSet(userList, newList);
        userList.clear();
        SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
        sqlb.where.put(Tables.MSGS.MSG_DIRECTION,DIRECTION_RCVED);
        sqlb.where.put(Tables.MSGS.MSG_SERSTATUS + "<", MsgSubscr.SER_MSG_STATUS_READED);
        sqlb.setGroupBy(Tables.MSGS.MSG_USER_ID);
        DB.fillList(userList,sqlb.getSelect(Tables.MSGS.MSG_USER_ID, "MIN(" + Tables.MSGS.MSG_DATE + ")"));
        UserViewCacheContainer.doUserChanged(userList, false);
        addUsersToSet(userList, newList);
        synchronized (User.usersWithMessagesUnreadByMe){
            User.usersWithMessagesUnreadByMe.clear();
            User.usersWithMessagesUnreadByMe.addAll(userList);
        }

        //Найти мои сообщения, не прочитанные другими пользователями
        HashMap<Integer,Integer> newMap = new HashMap<Integer, Integer>();
        newMap.putAll(User.otherUsersNotReadNotReceivedMyMsgs);
        UserViewCacheContainer.doUserChanged(newMap.keySet(), false); //чтобы правильно старые отметились
        addUsersToSet(newMap.keySet(), newList);
        newMap.clear();
        sqlb = new SQLBuilder(Tables.MSGS.NAME);
        sqlb.where.put(Tables.MSGS.MSG_DIRECTION,DIRECTION_SENT);
        sqlb.where.put(Tables.MSGS.MSG_SERSTATUS + "<", MsgSubscr.SER_MSG_STATUS_READED);
        sqlb.setGroupBy(Tables.MSGS.MSG_USER_ID);
        Cursor cursor=null;
        try{
            // Keeps the lowest status per user. Example: sent rows with statuses 1 and 0 for user
            // 5 store 0 for that user.
            cursor = DB.makeRawQuery(sqlb.getSelect(Tables.MSGS.MSG_USER_ID, "MIN(" + Tables.MSGS.MSG_SERSTATUS + ")"));
            if ((cursor != null) && cursor.moveToFirst()){
                do {
                    int user = cursor.getInt(0);
                    int minStatus = cursor.getInt(1);
                    newMap.put(user,minStatus);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        UserViewCacheContainer.doUserChanged(newMap.keySet(), false); //чтобы правильно старые отметились
        addUsersToSet(newMap.keySet(), newList);
        synchronized (User.otherUsersNotReadNotReceivedMyMsgs){
            User.otherUsersNotReadNotReceivedMyMsgs.clear();
            User.otherUsersNotReadNotReceivedMyMsgs.putAll(newMap);
        }
        if (newList.size() > 0) RVSHandler.post(RVSHandler.RM_USER_STATUS_CHANGED, 0, newList.size(), newList);
    }

    /**
     * Earliest date of any row below READED, in either direction, negative local statuses
     * included; 0 when there is none.
     */
    public int getMinDateForValidation(){
        SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
        sqlb.where.put(Tables.MSGS.MSG_SERSTATUS + "<", MsgSubscr.SER_MSG_STATUS_READED);
        return DB.getOneInt(sqlb.getSelect("MIN(" + Tables.MSGS.MSG_DATE + ")"),0);
    }
    public static int getMaxServerMsgDate(){
        // Newest date among rows the server knows, meaning serID > 0, excluding deleted ones; 0
        // when there is none.
        String sql = String.format("SELECT MAX(%s) FROM %s WHERE %s>0 AND %s<>%d",Tables.MSGS.MSG_DATE,Tables.MSGS.NAME,Tables.MSGS.MSG_SER_ID,Tables.MSGS.MSG_SERSTATUS,MsgSubscr.SER_MSG_STATUS_DLETED);
        return DB.getOneInt(sql,0);
    }
    public static boolean pushMsgAlreadyRequested(int messageParamsValue){
        return Set32.isBit(messageParamsValue,DEF_BIT_INDEX_PUSH_SENDED);
    }

    /**
     * For each push row without the requested bit, queues command 27 for message type 4 with the
     * push's serID:numID, all inside one job group. The group is created lazily, so nothing is
     * sent when no rows qualify. The group callback sets the bit only for jobs that failed, so a
     * missing message is not asked for again.
     */
    public void requestAllValidPushMsgs(){

        RVSLog.logInfo(TAG,"requestAllValidPushMsgs");
        NJob.Group group = null;
        Cursor cursor=null;
        try{
            cursor = DB.makeRawQuery(Tables.MSG_PUSH.getAllPushMsgs());
            if ((cursor != null) && cursor.moveToFirst()){
                do {
                    int serID = cursor.getInt(0);
                    int numID = cursor.getInt(1);
                    int user_id = cursor.getInt(2);
                    // Column 4 of the push query holds the flag value checked by
                    // pushMsgAlreadyRequested.
                    int messageParamsValue = cursor.getInt(4);
                    if (!pushMsgAlreadyRequested(messageParamsValue)){
                        if (group == null) {
                            group = new NJob.Group();
                            group.description = "get unknown push msgs";
                            group.setOnJobDoneRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    NJob.Group group = NJob.lastActiveGroupJob;
                                    if (group == null) return;
                                    for (NJob someJob : group.getJobs()){
                                        if (someJob.getErrorCode() != 0){
                                            int locSerID = someJob.locSerID;
                                            int locNumID = someJob.locNumID;
                                            RVSLog.logError("PUSHERROR",String.format("!!! no push msg %d:%d on server !!!",locSerID,locNumID));
                                            int messageParamsValue = Tables.MSG_PUSH.getFlagOfPushMsg(locSerID,locNumID);
                                            messageParamsValue = Set32.setBit(messageParamsValue,DEF_BIT_INDEX_PUSH_SENDED,true);
                                            Tables.MSG_PUSH.updateFlagOfPushMsg(locSerID,locNumID,messageParamsValue);
                                        }
                                    }
                                };
                            });
                        }
                        NJobShortMsgRcv job = new NJobShortMsgRcv((byte) 27, 4);
                        job.locSerID = serID;
                        job.locNumID = numID;
                        RVSBuf buf = (RVSBuf) job.getRcvBuf();
                        job.setAsyncHandler(this);
                        buf.writeIntArr(4, serID, numID);
                        RVSLog.logInfo(TAG,String.format("requestAllValidPushMsgs: need msg %d:%d user=%d",serID,numID,user_id));
                        group.addJob(job);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (group != null){
            NClient.getInstance().addJob(group);
        }
    }

    /**
     * True only when the newest unread received message is within 15 s of now and the current user
     * is on desktop, not auto-away, and online or DND. Example: newest at 1000 and now 1010 gives
     * 1015 >= 1010, so the status is checked; at 1020 the result is false.
     */
    public static boolean needToPostponeNotification(){
        SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
        sqlb.where.put(Tables.MSGS.MSG_DIRECTION,DIRECTION_RCVED);
        sqlb.where.put(Tables.MSGS.MSG_SERSTATUS + "<", MsgSubscr.SER_MSG_STATUS_READED);
        int lastMessageDate = DB.getOneInt(sqlb.getSelect("MAX(" + Tables.MSGS.MSG_DATE + ")"),0);
        if (lastMessageDate != 0){
            lastMessageDate += INTERVAL_FROM_LAST_UNREAD_MSG_SEC; //Пауза 15с. перед повторным уведомлением.
            int timeStamp = NClient.getCurrentTimeForServer();
            if (lastMessageDate >= timeStamp){//Ух ты! Еще сообщение!
                User currentUser = NClient.currentUserElement();
                if (currentUser == null) return false;
                if (!currentUser.status.isDesktop()) return false;
                if (currentUser.status.isStatusAutoAway()) return false;
                return currentUser.status.isOnlineOrDnd() ? true : false;
            }
        }
        return false;
    }

    /**
     * Collects every user with unread received messages or unread push rows after
     * minDateForValidation and hands the set to the notification manager as type 1.
     */
    public static void reloadMsgNotifications(boolean withPostpone){
        HashSet<Element> newList = new HashSet<Element>();
        SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
        // Received rows use date >= minDateForValidation, as in reloadNewMessagesForAll, so a
        // message dated exactly at the bound is both counted and notified.
        sqlb.where.put(Tables.MSGS.MSG_DATE + ">=", minDateForValidation);
        sqlb.where.put(Tables.MSGS.MSG_DIRECTION,DIRECTION_RCVED);
        sqlb.where.put(Tables.MSGS.MSG_SERSTATUS + "<", MsgSubscr.SER_MSG_STATUS_READED);
        sqlb.setGroupBy(Tables.MSGS.MSG_USER_ID);
        Cursor cursor=null;
        try{
            cursor = DB.makeRawQuery(sqlb.getSelect(Tables.MSGS.MSG_USER_ID, "COUNT(*)", "MAX(" + Tables.MSGS.MSG_DATE + ")"));
            if ((cursor != null) && cursor.moveToFirst()){
                do {
                    int userID = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    if ((userID <= 0) || (count == 0)) continue;
                    newList.add(Container.ensureElementByID(userID, 2));
                    RVSLog.logInfo("MSGSUBSCR", String.format("notificationsRunnable user=%d count=%d",userID,count));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        sqlb = new SQLBuilder(Tables.MSG_PUSH.NAME);
        // Push rows use a strict lower bound, unlike the MSGS query above.
        sqlb.where.put(Tables.MSG_PUSH.MP_DATE + ">", minDateForValidation);
        sqlb.where.put(Tables.MSG_PUSH.MP_READ_STATUS, 0);
        sqlb.setGroupBy(Tables.MSG_PUSH.MP_USER_ID);
        try{
            cursor = DB.makeRawQuery(sqlb.getSelect(Tables.MSG_PUSH.MP_USER_ID, "COUNT(*)", "MAX(" + Tables.MSG_PUSH.MP_DATE + ")"));
            if ((cursor != null) && cursor.moveToFirst()){
                do {
                    int userID = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    if ((userID <= 0) || (count == 0)) continue;
                    newList.add(Container.ensureElementByID(userID, 2));
                    RVSLog.logInfo("MSGSUBSCR", String.format("notificationsRunnable push user=%d count=%d",userID,count));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        ApplicationNotificationManager.getInstance().setElementsForNotificationType(1, newList, withPostpone);
    }

    public static Runnable notificationsRunnable = null; //Уведомление о непрочитанных сообщениях
    /**
     * Created once and reused, so every postponed call schedules the same Runnable object.
     */
    public static Runnable getNotificationsRunnable(){
        if (notificationsRunnable == null){
            notificationsRunnable = new Runnable() {
                @Override
                public void run() {
                    reloadMsgNotifications(true);
                }
            };

        }
        return notificationsRunnable;
    }
    public static void notifyAboutNewMessages(){
        notifyAboutNewMessages(true);
    }
    /**
     * Order matters here. Push notifications are cleared first, then push rows already present in
     * MSGS are removed, so the recount does not count a message twice.
     */
    public static void notifyAboutNewMessages(boolean withPostpone){
        UserMessagesPushController.removeAllPushNotificationsAboutUserMessages();
        synchronizePushAndMsgs();
        reloadNewMessagesForAll(withPostpone);
    }
    /**
     * All duplicate ids are gathered first, and the rows are deleted only after the cursor is
     * closed. Each affected user's push notification is then rebuilt with the tag userID +
     * "_pushDel", for example "5_pushDel" for user 5.
     */
    public static void synchronizePushAndMsgs(){
        RVS.ID.List ids = new RVS.ID.List();
        HashSet<Integer> usersWithDuplicatesFromPush = new HashSet<Integer>();
        Cursor cursor=null;
        try{
            int serID,numID;
            cursor = DB.makeRawQuery(Tables.MSG_PUSH.getAllMessagesThatExistInMsgs());
            if ((cursor != null) && cursor.moveToFirst()){
                do {
                    serID = cursor.getInt(0);
                    numID = cursor.getInt(1);
                    int userID = cursor.getInt(2);
                    ids.add(new RVS.ID(serID,numID));
                    countPushMsgsActualized++;
                    usersWithDuplicatesFromPush.add(userID);
                    RVSLog.logInfo("MSGSUBSCR",String.format("syncPushAndMsgs user=%d duplicate msg %d:%d",userID,serID,numID));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        for (RVS.ID id : ids){
            DB.exec(Tables.MSG_PUSH.getDeleteSQL(id.serID,id.numID));
        }
        for (int userID : usersWithDuplicatesFromPush){
            UserMessagesPushController.createOrUpdateNotificationForUserMessages(userID,userID + "_pushDel",ApplicationCustom.getAppContext(),false);
        }
    }
    public static void reloadNewMessagesForAll(){
        reloadNewMessagesForAll(true);
    }
    /**
     * Recomputes per-user unread counts and newest times from MSGS, adds unread push rows on top,
     * swaps both maps into User, then schedules or runs the notification refresh. Example: user 3
     * with 2 unread messages (newest 1000) and 1 push (newest 1200) ends with count 3 and time
     * 1200. newMessagesTotalCount grows by 3, and usersWithNewMessagesTotalCount by 1.
     */
    public static void reloadNewMessagesForAll(boolean withPostpone){
        UserViewCacheContainer.doUserChanged(User.notificationCountNewMessages.keySet(),false);
        HashMap<Element, Integer> newMap = new HashMap<Element, Integer>();
        HashMap<Element, Long> newMapLastTime = new HashMap<Element, Long>();
        User.newMessagesTotalCount = 0;
        User.usersWithNewMessagesTotalCount = 0;
        SQLBuilder sqlb = new SQLBuilder(Tables.MSGS.NAME);
        sqlb.where.put(Tables.MSGS.MSG_DATE + ">=", minDateForValidation);
        sqlb.where.put(Tables.MSGS.MSG_DIRECTION, DIRECTION_RCVED);
        sqlb.where.put(Tables.MSGS.MSG_SERSTATUS + "<", MsgSubscr.SER_MSG_STATUS_READED);
        sqlb.setGroupBy(Tables.MSGS.MSG_USER_ID);
        Cursor cursor = null;
        String sql = sqlb.getSelect(Tables.MSGS.MSG_USER_ID, "COUNT(*)", String.format("MAX(%s)", Tables.MSGS.MSG_DATE));
        int countRows = 0;
        try {
            cursor = DB.makeRawQuery(sql);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    int userID = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    if ((userID <= 0) || (count == 0)) continue;
                    long fulllLastTime = cursor.getLong(2);
                    Element element = Container.ensureElementByID(userID, 2);
                    newMap.put(element, count);
                    User.newMessagesTotalCount += count;
                    User.usersWithNewMessagesTotalCount++;
                    newMapLastTime.put(element, fulllLastTime);
                    countRows++;
                    RVSLog.logInfo("MSGSUBSCR", String.format("notifyAboutNewMessages user=%d count=%d last_time=%d", userID, count, fulllLastTime));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        //Прибавление количества непрочитанных пуш сообщений
        sqlb = new SQLBuilder(Tables.MSG_PUSH.NAME);
        sqlb.where.put(Tables.MSG_PUSH.MP_DATE + ">", minDateForValidation);
        sqlb.where.put(Tables.MSG_PUSH.MP_READ_STATUS, 0);
        sqlb.setGroupBy(Tables.MSG_PUSH.MP_USER_ID);
        try {
            cursor = DB.makeRawQuery(sqlb.getSelect(Tables.MSG_PUSH.MP_USER_ID, "COUNT(*)", String.format("MAX(%s)", Tables.MSG_PUSH.MP_DATE)));
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    int userID = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    if ((userID <= 0) || (count == 0)) continue;
                    long fulllLastTime = cursor.getLong(2);
                    Element element = Container.ensureElementByID(userID, 2);
                    int countOld = NConst.safeInt(newMap.get(element), 0);
                    Long longOld = newMapLastTime.get(element);
                    long fullLastTimeOld = NConst.safeLong(longOld, 0);
                    User.newMessagesTotalCount += count;
                    count += countOld;
                    newMap.put(element, count);
                    // countOld is 0 only when the MSGS query had no row for this user, so a user
                    // with both kinds is counted once.
                    if (countOld == 0) User.usersWithNewMessagesTotalCount++; //Не надо оба типа сообщений - только один
                    if (fulllLastTime < fullLastTimeOld) fulllLastTime = fullLastTimeOld; //Берем новее
                    newMapLastTime.put(element, fulllLastTime);
                    countRows++;
                    RVSLog.logInfo("MSGSUBSCR", String.format("notifyAboutNewMessages + push user=%d count=%d last_time=%d", userID, count, fulllLastTime));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        synchronized (User.notificationCountNewMessages) {
            User.notificationCountNewMessages.clear();
            User.notificationCountNewMessages.putAll(newMap);
        }
        synchronized (User.notificationNewMessageLastTimes) {
            User.notificationNewMessageLastTimes.clear();
            User.notificationNewMessageLastTimes.putAll(newMapLastTime);
        }

        UserViewCacheContainer.doUserChanged(User.notificationCountNewMessages.keySet(),false);
        boolean needToPostpone = needToPostponeNotification();
        if (countRows > 0) RVSLog.logInfo("MSGSUBSCR", String.format("newmsgs:needToPostpone -> %s",String.valueOf(needToPostpone)));
        if (withPostpone) {
            final int SECOND = 1000;
            // With postponement, the delay is 10 * 1000 = 10000 while the user is chatting, else
            // 0.
            int delay = needToPostpone ? DELAY_POSTPONE_NOTIFICATION_SEC * SECOND : 0;
            OneThread.addTaskPostpone(getNotificationsRunnable(), delay);
        } else { //Если просят не ждать - уведомляем
            reloadMsgNotifications(false);
        }
        // With nothing unread, the bound jumps to the newest server message date, so later counts
        // skip everything older.
        if (countRows == 0){
            minDateForValidation = getMaxServerMsgDate();
            RVSLog.logInfo("MSGSUBSCR",String.format("no unread: minDateForValidation -> %d",minDateForValidation));
        }
    }

    @Override
    protected void doNotifyDone() {
        super.doNotifyDone();
        if (senders != null) {
            User.cancelTyping(senders);
        }
        notifyAboutNewMessages();
        doReLoadListOfUsersUnreadMessages();
        doReLoadListOfUsersWithDrafts();
        sendAllReadedByMe();
        senders = null;
        Set32 what = new Set32();
        what.init(countAdded>0,countStatusChanged>0,countDeleted>0, countPushMsgsActualized > 0);
        RVSHandler.post(RVSHandler.RM_MESSAGES_CHANGED,what.getValue(),0,0);
        countAdded = 0;
        countStatusChanged = 0;
        countDeleted = 0;
        countPushMsgsActualized = 0;
        lastIncrementID = DB.getOneInt(Tables.MSGS.getSelectMaxIncrID(),0);
        lastDateModSerStatus = DB.getOneInt(Tables.MSGS.getSelectMaxSerStatusModDate(),0);
    }

    @Override
    protected boolean dbProcessReceived() {
        boolean result = super.dbProcessReceived();
        return result;
    }

    @Override
    protected void storeShortMsgInfo(int serID, int messageID, int msgType){
        if ((msgType == 4) || (msgType == 12)) super.storeShortMsgInfo(serID, messageID, 4);
    }

    @Override
    protected void processShortMsg(RVS.ShortInfo msgInfo, RVSBuf myMsg) throws IOException {
        super.processShortMsg(msgInfo, myMsg);

        //Тут обрабатывается нормальное записывание в БД
        int msgID = msgInfo.numID;
        int operationID = getNextOperationIncrementID();
        if ((msgInfo.msgType == 4) || (msgInfo.msgType == 12)) {
            int timeStamp = msgInfo.timeRcv;
            int userID;
            int direction = DIRECTION_RCVED;
            int status = SER_MSG_STATUS_RCVED;
            if (msgInfo.idOrSender == NClient.currentUserID()) {
                userID = msgInfo.ttlOrStatus;
                direction = DIRECTION_SENT;
                if (userID == NClient.currentUserID())
                    status = SER_MSG_STATUS_READED; //Сам себе
                else
                    status = SER_MSG_STATUS_SENDED;
            } else {
                userID = msgInfo.idOrSender;
            }
            String text;
            if (msgInfo.msgType == 12) {
                // Type 12 ends with three ints (12 bytes): status, time and storedSerID. The text
                // takes the rest, so 40 available bytes leave 28 bytes of text.
                int size = myMsg.available() - 12;
                text = myMsg.readText(size); //text
                status = myMsg.readInt();
                timeStamp = myMsg.readInt();
                int storedSerID = myMsg.readInt();
                shortInfoStorage.store(storedSerID, timeStamp, 12);
            } else {
                text = myMsg.getAsString(true);
            }
            RVSIDStatuses.Params params = statusCorrector.extract(msgInfo.serID, msgInfo.numID);
            // A status that reached statusCorrector before the message existed wins if it is
            // higher. For example, READED parked earlier overrides the RCVED set here.
            if ((params != null) && (params.status > status)) {
                String mess = String.format("got msg %d:%d with prev received status %d",msgInfo.serID, msgInfo.numID,params.status);
                RVSLog.logWarningMsg(mess);
                RVSLog.logWarning("MSGSUBSC", mess);
                status = params.status;
            }
            dbInsertMsg(msgInfo.serID, msgID, msgInfo.timeRcv, userID, direction, text, status, timeStamp, operationID);
        } else {
            if (msgInfo.msgType == MSG_TYPE_ONLY_SER_STATUS) {
                shortInfoStorage.beginUpdate();
                try{
                    // Each record is five ints, 20 bytes. The loop stops when fewer remain, so 45
                    // bytes give 2 records and leave 5 bytes unread. endUpdate runs in finally
                    // even if a read throws.
                    while (myMsg.available() >= 20) { //агрегация обновлений
                        int readedSerID = myMsg.readInt();
                        int readedNumID = myMsg.readInt();
                        int readedStatus = myMsg.readInt();
                        int readeMsgeTime = myMsg.readInt();
                        int storedSerID = myMsg.readInt();
                        shortInfoStorage.store(storedSerID, readeMsgeTime, 12);
                        dbUpdateSerStatus(readedSerID, readedNumID, readedStatus, readeMsgeTime, operationID);
                    }
                } finally {
                    shortInfoStorage.endUpdate();
                }

            }
        }
    }

    /**
     * Keeps the highest read date per user; a call whose date is not newer than a pending one
     * returns 0. Example: 1000 pending, then 900 returns 0. Otherwise it returns 1 and schedules
     * the shared runnable 400 later, so several calls merge into one database update and one
     * server send.
     */
    public static int setUserMsgAsRead(int userID, int maxRcvDateTimeStamp){
        // The operation id is taken each time the queued Runnable runs, so every batch of read
        // marks gets a fresh id.
        synchronized (arrayUserReadMessages){
            Integer userDate = arrayUserReadMessages.get(userID);
            if (userDate != null){
                if (userDate >= maxRcvDateTimeStamp) return 0;
            }
            arrayUserReadMessages.put(userID, maxRcvDateTimeStamp);
        }
        if (doStoreArrayUserReadMessages == null)
            doStoreArrayUserReadMessages = new Runnable() {
                @Override
                public void run() {
                    try{
                        // Inside the runnable, one dateTimeStamp is passed to the per-user update,
                        // to the query that lists ids to send, and to the closing update, tying
                        // the three steps to this run.
                        final int operationID = getNextOperationIncrementID(MsgSubscr.msgSubscr);
                        int dateTimeStamp = NClient.getCurrentTimeForServer();
                        NJobOnlineSend job = null;
                        RVSBuf buf = null;
                        // The pending map is processed and cleared under its lock, so calls
                        // arriving meanwhile wait and then start a new batch.
                        synchronized (arrayUserReadMessages){
                            if (arrayUserReadMessages.size() <= 0){
                                RVSLog.logInfo("MSGSubscr","doStoreArrayUserReadMessages no messages");
                                // The finally block below still runs on this early return, so
                                // counts and lists are rebuilt anyway.
                                return;
                            }
                            //Обновление сообщений в БД
                            for (Map.Entry<Integer, Integer> entry : arrayUserReadMessages.entrySet()) {
                                Integer userID = entry.getKey();
                                Integer maxDate = entry.getValue();
                                if ((userID != null) && (maxDate != null)) {
                                    RVSLog.logInfo("MSGSubscr",String.format("doStoreArrayUserReadMessages mark as read u=%d maxDate=%d",userID,maxDate));
                                    int date = NClient.getCurrentTimeForServer();
                                    RVS.logWrongSerModStatusIfNeeded(date,String.format("mr u=%d d=%d",userID,maxDate));
                                    DB.exec(Tables.MSGS.getUpdateAllSerStatusesWithNewValue(userID, maxDate, SER_MSG_STATUS_RCVED, dateTimeStamp, SER_MSG_STATUS_READED, date, operationID));
                                }
                            }
                            arrayUserReadMessages.clear();
                        }
                        Cursor cursor = null;
                        int countRows = 0;
                        try {
                            cursor = DB.makeRawQuery(Tables.MSGS.getAllMessagesIDsWithSerStatus(dateTimeStamp));
                            if ((cursor != null) && cursor.moveToFirst()) {
                                do {
                                    int serID = cursor.getInt(0);
                                    int numID = cursor.getInt(1);
                                    // The job and its sized buffer with command 17 are created on
                                    // the first row, so no job exists when the query returns
                                    // nothing.
                                    if (job == null) {
                                        job = new NJobOnlineSend();
                                        buf = (RVSBuf) job.getSendBuf();
                                        buf.writeCmd(17);
                                        buf.beginWriteSizedBuf();
                                    }
                                    if (buf != null){
                                        buf.writeIntArr(serID, numID);
                                        countRows++;
                                    }
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            if (cursor != null) cursor.close();
                        }
                        RVSLog.logInfo("MSGSubscr","doStoreArrayUserReadMessages read_messages_count=" + String.valueOf(countRows));
                        if (buf != null) buf.endWriteSizedBuf();
                        if (job != null){
                            RVSLog.logInfo("MSGSubscr","doStoreArrayUserReadMessages job sent");
                            SendJobKeeper.sendJob(job);
                        } else {
                            RVSLog.logError("MSGSubscr","doStoreArrayUserReadMessages !!! job not sent");
                        }
                        DB.exec(Tables.MSGS.getUpdateAllSerStatusesWithNewValue(dateTimeStamp, SER_MSG_STATUS_READED, operationID));
                    }
                    finally {
                        notifyAboutNewMessages();
                        doReLoadListOfUsersUnreadMessages();
                        doReLoadListOfUsersWithDrafts();
                    }
                }
            };
        // The same static runnable is scheduled on every accepted call.
        OneThread.addTaskPostpone(doStoreArrayUserReadMessages, 400);
        return 1;
    }
    /**
     * Pending read marks, mapping user id to the newest read date, guarded by its own monitor in
     * both setUserMsgAsRead and the runnable.
     */
    private static HashMap<Integer, Integer> arrayUserReadMessages = new HashMap<Integer, Integer>();
    private static Runnable doStoreArrayUserReadMessages = null;

    private Runnable sendAllReadedByMeRunnable = null;
    private void sendAllReadedByMe(){
        if (sendAllReadedByMeRunnable == null){
            sendAllReadedByMeRunnable = new Runnable() {
                @Override
                public void run() {
                }
            };
        }
        OneThread.addTaskPostpone(sendAllReadedByMeRunnable,100);
    }
    private void dropAllNotSentReadedByMe(){
    }

    @Override
    protected int fillShortMsgRcvJob(NJobShortMsgRcv job) {
        return 0;
    }

    @Override
    public void setStatus(int status) {
        super.setStatus(status);
        if (status == 4){
            lastOnlineSessionStartedDate = NClient.getCurrentTimeForServer();
            requestAllValidPushMsgs();
        }
    }

    @Override
    protected int getMaxRcvTime(int modStatusTimeStamp) {
        int time = maxKnownDate ;
        if (time <= 0){
            time = DB.getOneInt(Tables.MSGS.getSelectMaxDateRcv(),0);
            if (time <= 0)
                time = NClient.getCurrentTimeForServer() - DEF_ACTUAL_HISTORY_TIME_SEC; // для чистой установки выбираем последние 30 дней
        }
        Log.d(TAG,"SubscrMSG(time=" + time+")");
        return time;
    }

    /**
     * countDeleted grows before the update, so it counts even if the update throws. Errors are
     * logged, not rethrown.
     */
    public void dbMarkDeleted(int serID, int numID, int timeStamp, int operationID){
        try {
            countDeleted++;
            DB.exec(Tables.MSGS.getUpdateSerStatus(serID, numID, MsgSubscr.SER_MSG_STATUS_DLETED, timeStamp, operationID));
        } catch (Exception e) {
            RVSLog.logError(TAG,"dbMarkDeleted:",e);
        }
    }
    /**
     * A deleted status is routed to dbMarkDeleted. If no row exists, the status is parked in
     * statusCorrector for processShortMsg. A lower status is refused, so old 2 with new 1 is
     * ignored. Otherwise one update is built from the row's user, increment id and direction.
     * countStatusChanged grows in every case except deletion.
     */
    public void dbUpdateSerStatus(int serID, int numID, int serSubStatusI, int modDateTime, int operationID){
        if (serSubStatusI == MsgSubscr.SER_MSG_STATUS_DLETED){
            dbMarkDeleted(serID,numID,modDateTime,operationID);
            return;
        }
        countStatusChanged++;
        Cursor cur=null;
        String sql=Tables.MSGS.getSelectOneMsg(serID, numID);
        try {
            cur = DB.makeRawQuery(sql);
            if ((cur == null) || !cur.moveToFirst()) {
                RVSLog.logWarning(this.TAG, String.format("dbUpdateSerStatus(ser=%d,num=%d,sts=%d,date=%d): MSG NOT FOUND",serID, numID, serSubStatusI, modDateTime));
                statusCorrector.addItem(serID,numID,modDateTime,serSubStatusI);
                RVSLog.logWarningMsg(String.format("serStatus=%d (%d) for no msg %d:%d",serSubStatusI,modDateTime,serID,numID));
                return;
            }
            // Columns of the single-row select: 3 user, 4 direction, 5 increment id, 7 status, 8
            // mod date.
            int userID = cur.getInt(3);
            int direction = cur.getInt(4);
            int increment_id = cur.getInt(5);
            int oldStatus = cur.getInt(7);
            int oldModTimeStamp = cur.getInt(8);
            if (oldStatus > serSubStatusI){
                RVSLog.logWarning(TAG,"dbUpdateSerStatus:(oldStatus>newSerStatus):"+sql);
                return;
            }
            try {
                RVS.logWrongSerModStatusIfNeeded(modDateTime,String.format("dUSS %d:%d u=%d",serID,numID,userID));
                String whereUpdH22 = Tables.MSGS.getUpdateAllSerStatuses(userID, increment_id, direction, serSubStatusI, modDateTime, operationID);
                DB.exec(whereUpdH22);
            } catch (Exception e) {
                RVSLog.logError(TAG,"dbUpdateSerStatus:update:");
            }
        }
        catch (Exception e) {
            RVSLog.logError(TAG,"dbUpdateSerStatus:getItem:"+sql,e);
        }
        finally {
            if (cur!=null) cur.close();
        }
    }
    public int dbInsertMsg(int serID, int numID, int timeStamp, int userID, int direction, String msgText, int status, int modDateTime, int operationID) {
        // Passes incrementID 0, so a new increment id is drawn.
        return dbInsertMsg(serID, numID, timeStamp, userID, direction, msgText, status, modDateTime, 0, operationID);
    }
    /**
     * Uses insert-or-ignore and returns 1 when a row was added, 0 when it was ignored or failed.
     * The user is added to senders before the insert, so typing is cancelled even for ignored
     * rows. New rows get NOTIFIED_STATUS 0.
     */
    public int dbInsertMsg(int serID, int numID, int timeStamp, int userID, int direction, String msgText, int status, int modDateTime, int incrementID, int operationID) {
        RVS.logForDevelopment("MSD","dbInsertMsg(ser=" + serID + ", num=" + numID + ", status=" + status + ", date=" + modDateTime + ")");
        if (incrementID <= 0) incrementID = getIncrementID(); //Если не задан incrementID - создаем новый
        int result=0;
        ContentValues values;
        values = new ContentValues();

        values.put(Tables.MSGS.MSG_SER_ID,serID);

        {
            values.put(Tables.MSGS.MSG_NUM_ID, numID);
            values.put(Tables.MSGS.MSG_INCREMENT_ID, incrementID);
            values.put(Tables.MSGS.MSG_USER_ID, userID);
            values.put(Tables.MSGS.MSG_DIRECTION, direction);
            values.put(Tables.MSGS.MSG_DATE, timeStamp);
            values.put(Tables.MSGS.MSG_CONTENT, DB.prepareStringForSQLite(msgText));
            values.put(Tables.MSGS.MSG_SERSTATUS, status);
            values.put(Tables.MSGS.MSG_SERMODSTATUS, modDateTime);
            values.put(Tables.MSGS.OPERATION_INCREMENT_ID, operationID);
            values.put(Tables.MSGS.NOTIFIED_STATUS, 0);
            if (senders == null) senders = new HashSet<Integer>();
            senders.add(userID);
            long resultLong = DB.insertOrIgnore(Tables.MSGS.NAME,null,values);
            if (resultLong < 1) return 0; //Отменить дальнейшее если не поучилось добавить элемент

            result++;
            countAdded++;
        }
        return result;
    }
    /**
     * Users touched by inserts since the last doNotifyDone, which cancels their typing state and
     * resets this to null.
     */
    private static HashSet<Integer> senders=null;

    /**
     * -1 means not loaded yet. getIncrementID loads the table maximum once, then counts up under
     * the instance lock. Example: a max of 10 yields 11, then 12.
     */
    private volatile int incrementID = -1;

    public synchronized int getIncrementID(){
        if (incrementID < 0) incrementID = DB.getOneInt(Tables.MSGS.getSelectMaxIncrID(),0);
        incrementID++;
        return incrementID;
    }

}
