/*
 * Keeps a local UCBMSG table in step with incoming short messages and with the user's own status
 * changes, and mirrors its rows as notification elements in catalog -12. Incoming messages go
 * through processShortMsg, which inserts or updates rows stamped with a fresh batch number.
 * doNotifyDone then reloads that batch into catalog elements, refreshes the unread counts and
 * hands the elements to the app notification manager. Local changes mark rows pending
 * (UCB_SEND_STATUS 1); the shared send job stamps pending rows with a session value and queues
 * them, and handleMessage sets the stamp to 0 on success or back to 1 on error.
 */
package ru.talvovan.saharprom.subscr;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.NJobSendUCBStatusesToTalvovan;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.TalvovanNotificationParser;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

public class UcbSubscr extends BaseSubscr {
    /**
     * Keyed by SID, so a later call for the same SID replaces the earlier entry; created lazily by
     * setUcbStatusUsingTalvovan.
     */
    private static HashMap<String/*SID*/, UcbStatusInfo> ucbStatusesToSend;
    /**
     * Built on the first call to send and reused for every later scheduling, so all sends share
     * one Runnable.
     */
    private static Runnable globSendJob;

    /**
     * Tag set on outgoing status jobs; handleMessage only treats completions carrying this tag as
     * its own.
     */
    private static final int defSystemID = 35;
    public static final int defUcbDuplicatedForum = -9;
    public static final int defUcbStatusDelete = -1001;

    public static final String TAG = "UcbSubscr";
    /**
     * Values of header byte 3 that select the add, modify or delete branch in processShortMsg.
     */
    private static final int defQT_TypeDel = 125;
    private static final int defQT_TypeMod = 24;
    private static final int defQT_TypeAdd = 21;

    public static final boolean SEND_UCB_STATUSES_TO_TALVOVAN = true;
    /**
     * 31622400 = 366 × 86400 seconds; used by getMaxRcvTime as the look-back when the table holds
     * no receive time.
     */
    public static final int DEF_ACTUAL_UCB_HISTORY_TIME_SEC = 31622400; //примерно 1 год.

    /**
     * Doc type to skin cache filled by getSkinByDocType; only found skins are stored, so a miss
     * queries the database again next time.
     */
    public static HashMap<String, String> SkinsForDocTypes = new HashMap<String, String>();
    private static UcbSubscr instance = null;
    /**
     * Количество нотификаций бизона с важностью  important=true
     */
    public static int lastImportantTalvovanNotificationsCount = -1;
    /**
     * -1 means not counted yet; init resets both counters to -1 before recounting.
     */
    public static int lastUnreadUCBMsgsCount = -1;

    /**
     * Set to the table's maximum UCB_INCR_ID after each reload; processShortMsg pre-increments it
     * to give each inserted row the next id.
     */
    private int lastIncrId = -1;
    /**
     * Rows changed since the last doNotifyDone; a non-zero value makes doNotifyDone post
     * RM_UCB_MSG_CHANGED, and it is then reset to 0.
     */
    private int changeCount = 0;

    /**
     * Static methods in this class act through the instance registered here, which is the most
     * recently constructed one. The type pair 9/50 matches NConst.getMsgType(9, 50) used for
     * incoming rows.
     */
    public UcbSubscr() {
        instance = this;
        mainMsgBaseType = 9;
        mainMsgType = 50;
    }

    /**
     * Writes the user's answer into one row, marks it pending and schedules a send in 900 ms. It
     * then reloads that row into its catalog element and pushes it to the notification controller.
     * Finally it recounts the unread messages and posts RM_UCB_ONE_MSG_STATUS_CHANGED with the id,
     * status and form data.
     */
    public static void setUcbMsgStatus(int incrID, int newStatus, String otherFormData) {
        SQLBuilder builder = new SQLBuilder("UCBMSG");
        int currentOperationIncrID = getNextOperationIncrementID(instance);
        // 1 means pending; the send job later replaces it with its session value.
        builder.values.put("UCB_SEND_STATUS", 1);
        builder.values.put("UCB_STATUS", newStatus);
        builder.values.put("UCB_DATEMOD", NClient.getCurrentTimeForServer());
        builder.values.put("UCB_ANSWER_USERID", NClient.currentUserID());
        builder.values.put("UCB_ANSWER", otherFormData);
        builder.values.put("UCB_OPERATION_INCREMENT_ID", currentOperationIncrID);
        builder.where.put("UCB_INCR_ID", incrID);

        DB.exec(builder.getUpdate());
        send(900);

        Cursor cursor = null;
        try {
            // The element is re-read from the database so that it shows the stored status; if no
            // instance exists, only the row and the counts change.
            cursor = DB.makeRawQuery(Tables.UCBMSG.getUCBMsgsForElement(incrID));
            if (cursor != null && cursor.moveToFirst()) {
                if (instance != null)
                    instance.invalidateTalvovanNotificationOneElement(cursor, true);
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "setUcbMsgStatus/invalidateElement", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        updateTalvovanNotificationsCount(String.format("setUcbMsgStatus id=%d > status=%d", incrID, newStatus));
        RVSHandler.post(RVSHandler.RM_UCB_ONE_MSG_STATUS_CHANGED, incrID, newStatus, otherFormData);
    }

    /**
     * Sends one sample event straight to the server as an online job; does nothing while offline.
     */
    public static void testCreateOneEvent() throws UnsupportedEncodingException {
        if (!NClient.getIsOnline()) return;
        NJobOnlineSend job = new NJobOnlineSend();
        job.locSerID = 0;
        job.locNumID = 0;
        job.initSendBufShortHeader(NClient.currentUserID(), NConst.getMsgType(9, 50));

        // Byte 3 is 21, so the server side treats it as an add, like the defQT_TypeAdd branch of
        // processShortMsg.
        job.getSendBuf().writeHeader(0, 0, 0, 21);
        job.getSendBuf().writeElementGuid(NClient.currentUserElement());
        job.getSendBuf().writeElementGuid(NClient.getCurrentTimeForServer(), (int) RVS.getUniqLocalSession());

        // Status 0, which is the value for which invalidateTalvovanNotificationOneElement creates
        // a new element.
        job.getSendBuf().writeInt(0);
        String answerJson = "<skin>EVENT_WORD</skin>" +
                "<initvalues><word>Ваше <a class=\"\"feed_item_username\"\" href=\"\"http://portal.example/288000043384/action_id/737391\"\" title=\"\"сообщение\"\" target=\"\"_blank\"\">сообщение</a>&nbsp;нравится пользователю <a class=\"\"feed_item_username\"\" href=\"\"http://portal.example/281000005028\"\" title=\"\"Иван Петров\"\" target=\"\"_blank\"\">Иван Петров</a>.</word><type>liked</type><sender>5028</sender><url1_href>http://portal.example/281000005028</url1_href><url1_title>Иван Петров</url1_title><url2_href>http://portal.example/288000043384/action_id/737391</url2_href><url2_title>сообщение</url2_title>" +
                "</initvalues><onmouseleavestatus>1</onmouseleavestatus><onclosedstatus>1</onclosedstatus><eventpriority>0</eventpriority>";

        job.getSendBuf().writeSizedText(answerJson);
        NClient.getInstance().addJob(job);
    }

    /**
     * Создание НС бизона с описанием статусов заявок
     */
    public static void send(int delay) {
        // Schedules the shared job after delay milliseconds on OneThread.
        if (globSendJob == null) {
            globSendJob = new Runnable() {
                @Override
                public void run() {
                    if (!NClient.getIsOnline()) return;
                    // The session is read before the rows are stamped, so the rows and the job
                    // carry the same value and handleMessage can match them later.
                    long uniqSession = RVS.getUniqLocalSession();
                    NJobSendUCBStatusesToTalvovan.UCBIncrIdsAndJson dataToSend = NJobSendUCBStatusesToTalvovan.prepareJsonWithUCBStatuses();
                    // When there is nothing to report, no rows are re-stamped and no job is
                    // queued.
                    if (dataToSend == null || dataToSend.json == null || dataToSend.json.length() == 0) return;
                    NJobSendUCBStatusesToTalvovan job = new NJobSendUCBStatusesToTalvovan();
                    job.jsonToSend = dataToSend.json;
                    job.localSession = uniqSession;
                    job.tag = defSystemID;
                    // Makes the job's completion message reach handleMessage of the registered
                    // instance.
                    job.setAsyncHandler(instance);
                    //выставляем этим заявкам статус "отправлено"
                    if (dataToSend.incrIds != null) {
                        for (Integer incrId : dataToSend.incrIds) {
                            SQLBuilder builder = new SQLBuilder("UCBMSG");
                            builder.where.put("UCB_INCR_ID", incrId);
                            // Replaces the pending mark with the session value; init later treats
                            // any value above 999 as an unfinished send and sets it back to 1.
                            builder.values.put("UCB_SEND_STATUS", uniqSession);
                            builder.values.put("UCB_OPERATION_INCREMENT_ID", getNextOperationIncrementID(instance));
                            DB.exec(builder.getUpdate());
                        }
                    }
                    NClient.getInstance().addJob(job);
                }
            };
        }
        OneThread.addTaskPostpone(globSendJob, delay);
    }

    /**
     * Only records the status in the in-memory map; nothing here writes it to the database or
     * sends it.
     */
    public static void setUcbStatusUsingTalvovan(String sid, int lastIncrId, int newStatus, String otherData) {
        if (ucbStatusesToSend == null) {
            ucbStatusesToSend = new HashMap<String, UcbStatusInfo>();
        }
        synchronized (ucbStatusesToSend) {
            ucbStatusesToSend.put(sid, new UcbStatusInfo(lastIncrId, newStatus, otherData));
        }
    }

    public static void talvovanNotificationToAppNotifController(Element e, String initiator) {
        talvovanNotificationToAppNotifController(e, true, initiator);
    }

    /**
     * With null, every element of catalog -12 is handed over as notification type 4; otherwise
     * only e is handed over, wrapped in a one-item list. The shorter overload passes true for
     * ucbWaitForMsgAction.
     */
    public static void talvovanNotificationToAppNotifController(Element e, boolean ucbWaitForMsgAction, String initiator) {
        RVSLog.logInfo("UCBSUBSCR", String.format("talvovanNotificationToAppNotifController for e=%s r=%s", e == null ? "(null)" : e.toString(), StringEx.strDef(initiator, "(null)")));
        Catalog list = Container.ensureCatalogByID(-12);

        if (e == null) {
            ApplicationNotificationManager.getInstance().setElementsForNotificationType(4,
                    list.getElements().values(), ucbWaitForMsgAction);
        } else {
            ArrayList<Element> array = new ArrayList<Element>(1);
            array.add(e);
            ApplicationNotificationManager.getInstance().setElementsForNotificationType(4,
                    array, ucbWaitForMsgAction);
        }

    }

    /**
     * Reloads the rows of the current batch (lastOperationIncrementID) into catalog elements
     * without notifying the controller for each one. Afterwards it takes lastIncrId from the table
     * maximum so that new inserts continue after it.
     */
    private void invalidateTalvovanNotificationElements() {
        Catalog list = Container.ensureCatalogByID(-12);
        if (list != null) {
            Cursor cursor = null;
            try {
                cursor = DB.makeRawQuery(Tables.UCBMSG.getUCBMsgsForElements(lastOperationIncrementID));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        invalidateTalvovanNotificationOneElement(cursor, false);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                RVSLog.logError(TAG, "getUCBMsgsForElements", e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        lastIncrId = Tables.UCBMSG.getMaxLastIncrId();
    }

    /**
     * Expects the cursor to be on a row of the message query: column 0 is the id, 5 the status, 7
     * the add date, 11 the content XML and 14 the importance.
     */
    private void invalidateTalvovanNotificationOneElement(Cursor cursor, boolean sendToNotifController) {
        Catalog list = Container.ensureCatalogByID(-12);
        int incrID = cursor.getInt(0);
        Element.TalvovanNotificationElement un = null;
        int status = cursor.getInt(5);
        int important = cursor.getInt(14);
        long dateAdd = cursor.getLong(7);
        String xml = cursor.getString(11);
        // Only status 0 may create a missing element; a row with any other status only updates an
        // element that already exists.
        if (status == 0) {
            un = (Element.TalvovanNotificationElement) list.ensureElementByID(incrID);
        } else {
            un = (Element.TalvovanNotificationElement) list.getElementByID(incrID);
        }
        if (un != null) {
            un.dateAdd = dateAdd;

            String importantText = "true";
            String needAnswerText = "";
            // Importance 6 or higher gives important=true; 3 to 5 gives need_answer=true; below 3
            // leaves both empty. For example, status 0 with importance 4 gives
            // <status>0</status><important></important><need_answer>true</need_answer>.
            if (important < 6) {
                if (important >= 3) {
                    importantText = "";
                    needAnswerText = "true";
                } else {
                    importantText = "";
                }
            }
            String xmlDataTemplate =
                    String.format("<%s>%d</%s><%s>%s</%s><%s>%s</%s>",
                            "status", status, "status",
                            "important", importantText, "important",
                            "need_answer", needAnswerText, "need_answer"
                    );

            un.setContent(TalvovanNotificationParser.getPlainTextFromContent(xml), xmlDataTemplate, 0);
            if (sendToNotifController) {
                talvovanNotificationToAppNotifController(un, "UcbSubscr.invalidateTalvovanNotificationOneElement");
            }
        }
    }

    @Override
    public boolean init() {
        // Order matters: counters and the catalog are reset first, the elements are rebuilt and
        // lastIncrId is set, then the batch counter is raised to the table maximum before any
        // further batch number is drawn.
        if (!super.init()) return false;
        changeCount = 0;
        lastOperationIncrementID = -1;
        lastIncrId = -1;
        lastImportantTalvovanNotificationsCount = -1;
        lastUnreadUCBMsgsCount = -1;
        //очищаем все уведомления...
        Container.ensureCatalogByID(-12).clear();

        invalidateTalvovanNotificationElements();

        int maxIncrIDFromDB = 0;
        // Older tables get the batch column added, and all existing rows are counted as batch 0,
        // so the counter starts from 1.
        if (!DB.columnExists("UCBMSG", "UCB_OPERATION_INCREMENT_ID")) {
            DB.addColumnToTable("UCBMSG", "UCB_OPERATION_INCREMENT_ID", "INTEGER NULL");
            DB.exec(String.format("UPDATE %s SET %s=%d", "UCBMSG", "UCB_OPERATION_INCREMENT_ID", 0));//все данные - это одна пачка.
            maxIncrIDFromDB = 1;
        } else maxIncrIDFromDB = DB.getOneInt(Tables.UCBMSG.getMaxSelect("UCB_OPERATION_INCREMENT_ID"), 0);
        if (maxIncrIDFromDB > lastOperationIncrementID) {
            lastOperationIncrementID = maxIncrIDFromDB;
        }
        SQLBuilder builder = new SQLBuilder("UCBMSG");
        // Rows still stamped with a session from an earlier run (above 999) return to pending, so
        // the next send includes them.
        builder.where.put("UCB_SEND_STATUS>", 999);
        builder.values.put("UCB_SEND_STATUS", 1);
        builder.values.put("UCB_OPERATION_INCREMENT_ID", getNextOperationIncrementID(instance));
        DB.exec(builder.getUpdate());

        updateTalvovanNotificationsCount("UcbSubscr.init");

        return true;
    }

    private static void deleteAllDataForTest() {
        DB.exec("DELETE FROM [UCBMSG]");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Handles job completions tagged with defSystemID and a session above 999, returning true
        // so that the base class does not also process them.
        if (msg.what == RVSHandler.RM_NJOB_DONE) {

            if (msg.obj instanceof NJob.Group) {
                NJob.Group group = (NJob.Group) msg.obj;
                // For a grouped job that finished without errors, the rows stamped with its
                // session become 0.
                if (group.tag == defSystemID && group.localSession > 999 && group.getErrorCount() <= 0) {
                    SQLBuilder builder = new SQLBuilder("UCBMSG");
                    if (group.getErrorCount() > 0) {
                        builder.where.put("UCB_SEND_STATUS", 1);
                    } else {
                        builder.where.put("UCB_SEND_STATUS", group.localSession);
                    }
                    builder.values.put("UCB_SEND_STATUS", 0);
                    builder.values.put("UCB_OPERATION_INCREMENT_ID", getNextOperationIncrementID(instance));
                    DB.exec(builder.getUpdate());
                    return true;
                }
            } else if (msg.obj instanceof NJobSendUCBStatusesToTalvovan) {
                NJobSendUCBStatusesToTalvovan group = (NJobSendUCBStatusesToTalvovan) msg.obj;
                if (group.tag == defSystemID && group.localSession > 999) {
                    SQLBuilder builder = new SQLBuilder("UCBMSG");
                    // On success only the rows of this session are cleared. On error the rows
                    // of this session go back to pending (1), so a later send includes them again.
                    builder.where.put("UCB_SEND_STATUS", group.localSession);
                    if (group.getErrorCode() == 0) {
                        builder.values.put("UCB_SEND_STATUS", 0);
                    } else {
                        builder.values.put("UCB_SEND_STATUS", 1);
                    }
                    builder.values.put("UCB_OPERATION_INCREMENT_ID", getNextOperationIncrementID(instance));
                    DB.exec(builder.getUpdate());
                    return true;
                }
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void doNotifyDone() {
        super.doNotifyDone();
        invalidateTalvovanNotificationElements();
        updateTalvovanNotificationsCount("UcbSubscr.doNotifyDone");
        talvovanNotificationToAppNotifController(null, "UcbSubscr.doNotifyDone");
        if (changeCount > 0) {
            RVSHandler.post(RVSHandler.RM_UCB_MSG_CHANGED);
        }
        if (SEND_UCB_STATUSES_TO_TALVOVAN) {
            send(2000);
        }
        changeCount = 0;
    }

    @Override
    protected int getMaxRcvTime(int subscrMaxRcvTime) {
        int maxTimeRcvFromUCBMsg = DB.getOneInt(Tables.UCBMSG.getSelectMaxDateRcv(), 0);
        if (maxTimeRcvFromUCBMsg <= 0)
            maxTimeRcvFromUCBMsg = NClient.getCurrentTimeForServer() - DEF_ACTUAL_UCB_HISTORY_TIME_SEC;
        return maxTimeRcvFromUCBMsg;
    }

    @Override
    protected int fillShortMsgRcvJob(NJobShortMsgRcv job) {
        return 0;
    }

    @Override
    protected void processShortMsg(RVS.ShortInfo info, RVSBuf buffer) throws IOException {
        super.processShortMsg(info, buffer);
        byte[] qut = buffer.readHeader();

        String uidStr = buffer.readStringGuid();
        String elGuidStr = buffer.readStringGuid();
        int realMsgType = info.msgType;
        // Type 50 is stored as the full NConst.getMsgType(9, 50) value, so that the modify and
        // delete branches match stored rows by UCB_TYPE.
        if (realMsgType == 50) {
            realMsgType = NConst.getMsgType(9, 50);
        }
        // All rows written by this message share one new batch number.
        // invalidateTalvovanNotificationElements can then find them.
        int lastOperationIncrementID = getNextOperationIncrementID();

        switch (qut[3]) {
            case defQT_TypeAdd:
                int status = buffer.readInt();
                String content = buffer.readText(-1);
                int dateStart = SimpleXML.getIntTagValue(content, "eventdatestart", 0);
                int dateEnd = SimpleXML.getIntTagValue(content, "eventdateend", 0);
                String answer = SimpleXML.getTagValue(content, "answer", "");
                String userIDString = SimpleXML.getTagValue(content, "sender", "");
                int priority = SimpleXML.getIntTagValue(content, "eventpriority", 0);
                int dateMod = info.timeRcv;
                int lastAnswerUserID = 0;
                // The answer date and answer user are read only when an answer is present;
                // otherwise dateMod stays at the receive time and the user stays 0.
                if (answer != null && answer.length() > 0) {
                    dateMod = SimpleXML.getIntTagValue(content, "answer_date", dateMod);
                    lastAnswerUserID = SimpleXML.getIntTagValue(content, "answer_userid", info.idOrSender);
                }
                ContentValues values = new ContentValues();
                values.put("UCB_INCR_ID", ++lastIncrId);
                values.put("UCB_TYPE", realMsgType);

                int forumID = SimpleXML.getIntTagValue(content, "forumid", -1);
                int forumSystemUdateType = SimpleXML.getIntTagValue(content, "forumcatid", 9);
                int ucbStatus = status;
                // forumcatid defaults to 9, so for example forumid=12 with no forumcatid stores
                // status -9 in place of the received status.
                if (forumID > 0 && forumSystemUdateType > 0) {
                    ucbStatus = defUcbDuplicatedForum;
                }
                values.put("UCB_DATEADD", info.timeRcv);
                values.put("UCB_CREATOR_ID", DB.prepareStringForSQLite(userIDString));
                values.put("UCB_DATEMOD", dateMod);
                values.put("UCB_STATUS", ucbStatus);
                values.put("UCB_ANSWER", DB.prepareStringForSQLite(answer));
                values.put("UCB_ANSWER_USERID", lastAnswerUserID);
                values.put("UCB_CONTENT", DB.prepareStringForSQLite(content));
                values.put("UCB_DATESTART", dateStart);
                values.put("UCB_DATEEND", dateEnd);
                values.put("UCB_SEND_STATUS", 0);
                values.put("UCB_UID", DB.prepareStringForSQLite(uidStr));
                values.put("UCB_SID", DB.prepareStringForSQLite(elGuidStr));
                values.put("UCB_PRIORITY", priority);
                values.put("UCB_OPERATION_INCREMENT_ID", lastOperationIncrementID);
                DB.makeInsertToDB("UCBMSG", null, values);
                changeCount++;
                break;
            case defQT_TypeMod:
                status = buffer.readInt();
                String statusComment = buffer.readText(-1);
                SQLBuilder builder = new SQLBuilder("UCBMSG");
                // Updates every row with this type and SID; if no row matches, nothing is stored.
                builder.where.put("UCB_TYPE", realMsgType);
                builder.where.put("UCB_SID", elGuidStr);
                builder.values.put("UCB_STATUS", status);
                builder.values.put("UCB_DATEMOD", info.timeRcv);
                builder.values.put("UCB_ANSWER", statusComment);
                builder.values.put("UCB_ANSWER_USERID", info.idOrSender);
                builder.values.put("UCB_OPERATION_INCREMENT_ID", lastOperationIncrementID);
                DB.exec(builder.getUpdate());
                changeCount++;
                break;
            case defQT_TypeDel:
                // Delete keeps the row and only changes its status to -1001, stamped with the
                // receive time and the batch number.
                DB.exec(Tables.UCBMSG.getSqlChangeStatus(defUcbStatusDelete, info.timeRcv, elGuidStr, realMsgType, lastOperationIncrementID));
                changeCount++;
                break;
        }
    }

    /**
     * Returns "" for a null or empty type and when no skin row is found; otherwise it returns the
     * cached value or reads column 4 of the first match.
     */
    public static String getSkinByDocType(String tagValue) {
        String skin = "";
        if (tagValue != null && tagValue.length() > 0) {
            String skinFromCache = SkinsForDocTypes.get(tagValue);
            if (skinFromCache != null) return skinFromCache;
            Cursor skinCursor = null;
            String sqlSkinQuery = Tables.ELEMENTS.getSkin(tagValue).getSelect("*");
            try {
                skinCursor = DB.makeRawQuery(sqlSkinQuery);
                if (skinCursor != null && skinCursor.moveToFirst()) {
                    skin = skinCursor.getString(4);
                    SkinsForDocTypes.put(tagValue, skin);
                }
            } catch (Exception e) {
                RVSLog.logError(TAG, "getSkinByDocType " + sqlSkinQuery, e);
            } finally {
                if (skinCursor != null) skinCursor.close();
            }
        }
        return skin;
    }

    @Override
    protected void doStatusChanged() {
        super.doStatusChanged();
        if (getStatus() == 4) {
            talvovanNotificationToAppNotifController(null, "UcbSubscr.doStatusChanged");
        }
    }

    /**
     * Both counts are re-read from the database, not adjusted step by step, so every caller gets
     * fresh values followed by the RM_UCB_NOTIFICATIONS_RELOADED event.
     */
    private static void updateTalvovanNotificationsCount(String initiator) {
        lastImportantTalvovanNotificationsCount = Tables.UCBMSG.getImportantUnreadUCBMsgsCount();
        lastUnreadUCBMsgsCount = Tables.UCBMSG.getUnreadUCBMsgsCount();
        RVSLog.logInfo(TAG, String.format("important=%d , unread=%d, reason=%s",
                lastImportantTalvovanNotificationsCount, lastUnreadUCBMsgsCount, StringEx.strDef(initiator, "(null)")));
        RVSHandler.doEvent(RVSHandler.RM_UCB_NOTIFICATIONS_RELOADED, true);
    }

    public static class UcbStatusInfo {
        public int lastIncrId;
        public int newStatus;
        public String otherFormData;

        public UcbStatusInfo(int lastIncrId, int newStatus, String otherFormData) {
            this.lastIncrId = lastIncrId;
            this.newStatus = newStatus;
            this.otherFormData = otherFormData;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UcbStatusInfo that = (UcbStatusInfo) o;

            // Equality depends on lastIncrId alone; status and form data are ignored.
            return lastIncrId == that.lastIncrId;
        }
    }
}
