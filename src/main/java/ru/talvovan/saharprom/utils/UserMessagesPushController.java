/*
 * Keeps unread chat-message pushes in the MSG_PUSH table and drives their notifications.
 * processData is the entry point: a formId 4 "notify" push is decoded and stored through
 * addUserMessageFromPush, and a formId 1542 "notify" push goes to markUserMessageAsReadFromPush.
 * Each path ends by queuing a wake-locked job that refreshes notifications, or by answering the
 * push's wake lock directly when nothing new is shown. Notification ids are per sender: an id
 * already stored for that sender is reused, otherwise one comes from a shared increasing counter.
 * The MSGS table is checked so pushes for messages already received from the server are skipped or
 * deleted.
 */
package ru.talvovan.saharprom.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.BaseSubscr;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.StringEx;

public class UserMessagesPushController {
    public static final String TAG = "UMPUSHC";
    /**
     * -1 means the counter has not yet been seeded from the database; getLastNotificationId fills
     * it lazily on first use.
     */
    private static volatile int lastNotificationId = -1;

    /**
     * Aggregate of one sender's unread pushes, either built from table rows by getUserInfo or
     * filled by hand for a sender's first push.
     */
    public static class UserMessagesPushInfo {
        public int lastTime;                    // таймстамп последнего сообщения
        public int msgCount;                    // кол-во сообщений от пользователя
        public int notificationId;              // идентификатор для создания или обновления уведомления
        public String userName;                 // имя отправителя
        public int userId;                      // id отправителя
        public int serId;
        public int numId;

        /**
         * Keyed by RVS.getLongID(serId, numId), so each message is counted once however often it
         * arrives.
         */
        public HashMap<Long, String> msgsNumbers;


        public UserMessagesPushInfo() {
            // lastTime starts at 1, so only creation times above 1 replace it in getUserInfo.
            lastTime = 1;
            msgCount = 0;
            notificationId = -1;
            userName = "";
            userId = 0;
            serId = 0;
            numId = 0;

            msgsNumbers = new HashMap<Long, String>(); // хранится пара id_сообщения и текст
        }

        public String getTitleForNotification() {
            String result;

            // Falls back to a label with the numeric id when no name is stored, e.g. an empty name
            // with userId 42 gives "Пользователь 42".
            if (userName.length() > 0)
                result = userName;
            else
                result = "Пользователь " + String.valueOf(userId);

            return result;
        }

        public String getTextForNotification() {
            String result;

            // Only a single unread message shows its own text, taken from the one map value and
            // flattened from BBCode; with zero or several messages the generic text is used.
            if (msgCount == 1) {
                String text = "";

                Collection<String> msgsTexts = msgsNumbers.values();
                Iterator<String> msgsTextsIt = msgsTexts.iterator();

                if (msgsTextsIt != null && msgsTextsIt.hasNext())
                    text = StringEx.strDef(msgsTextsIt.next(), "");

                result = BBCode.getPlainTextOfMsgForNotification(text);
            } else
                result = "Новые сообщения";

            return result;
        }
    }


    /**
     * Seeded once from the highest id in the push table, or 1000 when the query gives no positive
     * value, then incremented on every call: a stored maximum of 1005 yields 1006, then 1007.
     * synchronized keeps two callers from getting the same id.
     */
    public static synchronized int getLastNotificationId() {
        int result;

        if (lastNotificationId < 0) {
            lastNotificationId = DB.getOneInt(Tables.MSG_PUSH.getMaxNotificationId(), -1);

            if (lastNotificationId <= 0)
                lastNotificationId = 1000;
        }

        ++lastNotificationId;

        result = lastNotificationId;

        return result;
    }

    /**
     * Собирает из таблицы пушей информацию о непрочитанных сообщениях от пользователя.
     * Возвращает null, если записей от пользователя нет.
     */
    public static UserMessagesPushInfo getUserInfo(final int userId) {
        UserMessagesPushInfo result = null;

        Cursor cur = null;

        try {
            cur = DB.makeRawQuery(Tables.MSG_PUSH.getAllMsgsFromUser(userId));

            if( cur != null && cur.moveToFirst() ) {
                do {
                    if (result == null)
                        result = new UserMessagesPushInfo();

                    // Columns used: 0 serId, 1 numId, 3 creation time, 5 text, 6 notification id,
                    // 7 read flag, 8 sender name.
                    int readed = cur.getInt(7);
                    String tmpName = cur.getString(8); // имя собеседника
                    int notificationId = cur.getInt(6);

                    // Only unread rows add to the count and map; read rows still set the id and
                    // name below, so a sender with only read pushes yields a non-null result with
                    // msgCount 0.
                    if( readed == 0 ) {
                        int serId = cur.getInt(0);
                        int numId = cur.getInt(1);
                        int curMsgCreatedOn = cur.getInt(3);
                        String msgText = cur.getString(5);

                        ++result.msgCount;

                        Long msgKey = RVS.getLongID(serId, numId);

                        result.msgsNumbers.put(msgKey, msgText);

                        if( curMsgCreatedOn > result.lastTime )
                            result.lastTime = curMsgCreatedOn;

                        // serId and numId end up as those of the last unread row in cursor order.
                        result.serId = serId;
                        result.numId = numId;
                    }

                    // These take the last row's values, whether that row is read or not.
                    result.notificationId = notificationId;
                    result.userName = tmpName;
                    result.userId = userId;
                }
                while( cur.moveToNext() );
            }
        } finally {
            if( cur != null )
                cur.close();
        }

        return result;
    }

    public static void addUserMessageFromPush(final int userId, final int timeRecv, final String messageId, int serId, int numId, final String messageText, final String senderName, Context context) {
        // A push with a negative id or an empty messageId is dropped without answering the wake
        // lock.
        if (userId < 0 || messageId == null || messageId.length() == 0 || serId < 0 || numId < 0)
            return;

        // сообщение уже есть в основной таблице сообщений
        if (Tables.MSGS.isMsgInDB(serId, numId)) {
            RVSLog.logWarning(UserMessagesPushController.TAG, "addUserMessageFromPush:!no need to add push - msg is already received from server!");

            PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);
            return;
        }
        // A duplicate push is answered and ignored, so the same message is not stored or counted
        // twice.
        if (Tables.MSG_PUSH.isMsgInDB(serId, numId)) {
            RVSLog.logWarning(UserMessagesPushController.TAG, "addUserMessageFromPush:!no need to add push - msg is already received from push!");
            PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);
            return;
        }

        // A sender keeps one notification id across pushes; a new id is drawn only when the table
        // has none for them (negative result).
        int tmpNotificationId = Tables.MSG_PUSH.getNotificationIdForUser(userId);

        if (tmpNotificationId < 0)
            tmpNotificationId = getLastNotificationId();

        final int notificationId = tmpNotificationId;

        Set32 status = new Set32();
        status.init(true);

        // Read before the insert below, so it reflects only pushes stored earlier for this sender.
        UserMessagesPushInfo usrInfo = getUserInfo(userId);

        // вставляем пуш в таблицу
        Tables.MSG_PUSH.insert(serId, numId, userId, timeRecv, status.getValue(), messageText, notificationId, senderName);

        boolean needShowingNotification = false;
        Long msgKey = RVS.getLongID(serId, numId);

        if (usrInfo != null) {
            // уже в мапе есть сообщения от такого пользователя
            // но проверим чтобы сообщений в памяти не плодить
            if (usrInfo.msgsNumbers.get(msgKey) == null) {
                needShowingNotification = true;

                usrInfo.msgsNumbers.put(msgKey, messageText);
                ++usrInfo.msgCount;

                if (timeRecv > usrInfo.lastTime)
                    usrInfo.lastTime = timeRecv;
            }
        } else {
            // First stored push from this sender: the aggregate is built directly from the push
            // arguments.
            needShowingNotification = true;

            usrInfo = new UserMessagesPushInfo();
            usrInfo.lastTime = timeRecv;
            usrInfo.userId = userId;
            usrInfo.notificationId = notificationId;
            usrInfo.msgCount = 1;
            usrInfo.userName = senderName;

            usrInfo.msgsNumbers.put(msgKey, messageText);
        }

        usrInfo.serId = serId;
        usrInfo.numId = numId;

        // Either branch answers the push's wake lock, here directly or through the notification
        // path.
        if (needShowingNotification)
            createOrUpdateNotificationForUserMessages(userId, messageId, context);
        else
            PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);

    }

    public static void markUserMessageAsReadFromPush(final String messageId, int serId, int numId, int timechange, Context context) {
        // Negative ids are logged and the read notice is otherwise ignored.
        if (serId < 0 || numId < 0) {
            RVSLog.logError(TAG, String.format("markUserMessageAsReadFromPush:!no need to remove push - wrong %d:%d!", serId, numId));
            RVSLog.logServiceMsg(String.format("!no need to remove push - wrong %d:%d!", serId, numId));
            return;
        }

        int userId = -1;
        int lastMsgTime = 0;

        Cursor cur = null;

        try {
            cur = DB.makeRawQuery(Tables.MSG_PUSH.getPushMsgInfo(serId, numId));

            if (cur != null && cur.moveToFirst()) {
                // Column 2 holds the sender and column 3 the message time; lastMsgTime stays 0
                // when the push row is missing.
                userId = cur.getInt(2);
                lastMsgTime = cur.getInt(3);
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        if (userId <= 0) {
            RVSLog.logInfo(UserMessagesPushController.TAG, String.format("markUserMessageAsReadFromPush:no msg %d:%d in push table", serId, numId));
            // если в таблице пушей нет, то ищем в основной таблице
            userId = Tables.MSGS.getUserFromMsg(serId, numId);
        }

        // A userId of 0 or below after both lookups means no sender was found, and only warnings
        // are logged.
        if (userId > 0) {
            boolean inserted_in_main_db = Tables.MSGS.isMsgInDB(serId, numId);
            String msgData = String.format("markUserMessageAsReadFromPush:remove push for u=%d in_main_db=%s", userId, String.valueOf(inserted_in_main_db));
            RVSLog.logInfo(TAG, msgData);

            RVSLog.logServiceMsg(String.format("remove push for u=%d in_main_db=%s", userId, String.valueOf(inserted_in_main_db)));

            // если сообщение уже сохранено в основной таблице - удаляем push, иначе помечаем его прочитанным
            if (inserted_in_main_db)
                DB.exec(Tables.MSG_PUSH.getDeleteSQL(serId, numId));
            else
                Tables.MSG_PUSH.markPushMsgAsReaded(serId, numId);

            RVS.logWrongSerModStatusIfNeeded(timechange, String.format("mrPush %d:%d u=%d", serId, numId, userId));

            // Runs an MSGS status update for this user with lastMsgTime, timechange and a fresh
            // operation id taken from MsgSubscr.msgSubscr.
            DB.exec(Tables.MSGS.getUpdateAllSerStatuses(userId,
                    lastMsgTime, 1, 2, timechange, BaseSubscr.getNextOperationIncrementID(MsgSubscr.msgSubscr)));

            // Queues the notification refresh, which also answers this push's wake lock.
            createOrUpdateNotificationForUserMessages(userId, messageId, context);
        } else {
            String msgData = String.format("markUserMessageAsReadFromPush:!no user in push/msgs for msg %d:%d!", serId, numId);
            RVSLog.logWarning(TAG, msgData);

            RVSLog.logServiceMsg(String.format("markUserMessageAsReadFromPush:!no user for %d:%d", serId, numId));
        }
    }

    /**
     * Cancels the sender's notification using the id stored with their pushes; nothing is
     * cancelled when the sender has no rows.
     */
    public static void removeNotificationForUserMessages(final int userId) {

        RVSLog.logInfo(TAG, "removeNotificationForUser id=" + String.valueOf(userId));

        UserMessagesPushInfo usrInfo = getUserInfo(userId);

        if (usrInfo != null)
            ((NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(usrInfo.notificationId);
        else
            RVSLog.logWarning(TAG, "removeNotificationForUser no userinfo for id=" + String.valueOf(userId));
    }

    public static void removeAllPushNotificationsAboutUserMessages() {
        RVSLog.logInfo(TAG, "removeAllPushNotifications start");

        Cursor cur = null;

        NotificationManager nMan = null;

        try {
            cur = DB.makeRawQuery(Tables.MSG_PUSH.getAllNotificationIds());

            if (cur != null && cur.moveToFirst()) {
                do {
                    int notId = cur.getInt(0);

                    // The manager is fetched on the first row only, so an empty table never looks
                    // it up.
                    if (nMan == null)
                        nMan = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    RVSLog.logInfo(TAG, "removeAllPushNotifications cancel id=" + String.valueOf(notId));
                    nMan.cancel(notId);
                }
                while (cur.moveToNext());
            }
        } finally {
            if (cur != null)
                cur.close();
        }

        RVSLog.logInfo(TAG, "removeAllPushNotifications end");
    }

    /**
     * Deletes push rows whose message is already in MSGS, leaving only pushes the server has not
     * yet delivered.
     */
    public static void invalidateUserMessagesPush() {
        Cursor cur = null;

        try {
            cur = DB.makeRawQuery(Tables.MSG_PUSH.getAllPushMsgs());

            if (cur != null && cur.moveToFirst()) {
                do {
                    int serId = cur.getInt(0);
                    int numId = cur.getInt(1);

                    if (Tables.MSGS.isMsgInDB(serId, numId))
                        DB.exec(Tables.MSG_PUSH.getDeleteSQL(serId, numId));
                }
                while (cur.moveToNext());
            }
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Prunes first so the count leaves out messages already received.
     */
    public static int getUserMessagesPushCount() {
        invalidateUserMessagesPush();
        return Tables.MSG_PUSH.getPushMessagesCount();
    }

    /**
     * Recognises the same two formId/action pairs that processData handles; a null action never
     * matches.
     */
    public static boolean isPushForUserMessages(int formId, String pushAction) {
        boolean result = false;

        if (pushAction == null)
            return result;

        if (formId == 4 && pushAction.equals("notify"))
            result = true;

        if (formId == 1542 && pushAction.equals("notify"))
            result = true;

        return result;
    }

    public static void processData(String messageId, int serId, int numId, int formId, String action, Map<String, String> data, Context context) {
        if (action == null)
            return;

        if (formId == 4 && action.equals("notify")) {
            // Missing or unparsable numbers become -1, and a -1 sender makes
            // addUserMessageFromPush drop the push.
            int sender_id = StringEx.strToInt(data.get("senderid"), -1);
            int timerecv = StringEx.strToInt(data.get("timerecv"), -1);
            final String message = StringEx.strDef(data.get("message"), "");

            String messageText = "";

            {
                String backdoor = message;

                try {
                    // Re-decodes the bytes from the default charset as UTF-8; on failure the
                    // exception is logged and the unchanged text is parsed.
                    byte[] specific_backdoor = backdoor.getBytes();
                    backdoor = new String(specific_backdoor, 0, specific_backdoor.length, Charset.forName("UTF-8"));
                } catch (Exception ex) {
                    RVSLog.logExceptStackTrace(ex);
                }

                // Parses the payload with the sender id and the literal 2 and keeps only the
                // extracted message text.
                JsonEx.MessageFormatParser parser = new JsonEx.MessageFormatParser();
                parser.init(sender_id, 2, backdoor);
                messageText = parser.getMessageText();
            }

            String sender_name = StringEx.strDef(data.get("sendername"), "");
            try {
                byte[] specific_name = sender_name.getBytes();
                sender_name = new String(specific_name, 0, specific_name.length, Charset.forName("UTF-8"));
            } catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
            }

            RVSLog.logInfo(TAG, String.format("addUserMessageFromPush u->%d msg->%d:%d", sender_id, serId, numId));

            addUserMessageFromPush(sender_id, timerecv, messageId, serId, numId, messageText, sender_name, context);
        } else if (formId == 1542 && action.equals("notify")) {
            // уведомление о прочтении сообщения
            String logString = (String) String.format("removeUserMessageFromPush msg->%d:%d", serId, numId);

            // A missing timechange becomes 0.
            int timechange = StringEx.strToInt(data.get("timechange"), 0);

            RVSLog.logInfo(TAG, logString);

            markUserMessageAsReadFromPush(messageId, serId, numId, timechange, context);
        }
    }

    public static void createOrUpdateNotificationForUserMessages(final int userId, final String messageId, Context context) {
        createOrUpdateNotificationForUserMessages(userId, messageId, context, true);
    }

    public static void createOrUpdateNotificationForUserMessages(final int userId, final String messageId, Context context, boolean needToSendAnswer) {
        // Returns early only when the user id is negative and the messageId is also empty; either
        // value alone lets the call continue.
        if (userId < 0 && (messageId == null || messageId.length() == 0))
            return;

        // A postponed notification returns without queuing the job, so the push is answered here.
        if (ApplicationNotificationManager.notificationForElementPostponed(
                1,
                userId,
                2
        )) {
            if (needToSendAnswer)
                PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);
            return;
        }

        // The refresh runs as a job queued through OneThread, with the context passed along for
        // the wake lock.
        OneThread.addJobToWakeLock(new CreateOrUpdateNotificationRunForUserMessages(userId, messageId, context, needToSendAnswer), 0, context);
    }

    /**
     * Job that refreshes message notifications and then answers the push if asked to.
     */
    private static class CreateOrUpdateNotificationRunForUserMessages implements Runnable {
        private int userId;
        private String messageId;
        private Context context;
        private boolean needToSendAnswer;

        public CreateOrUpdateNotificationRunForUserMessages(int userId, String messageId, Context context, boolean needToSendAnswer) {
            this.userId = userId;
            this.messageId = messageId;
            this.context = context;
            this.needToSendAnswer = needToSendAnswer;
        }

        @Override
        public void run() {
            // When the server has rejected authentication the job returns early, so neither the
            // refresh nor the answer happens.
            if (RVS.userAuthFailedByServer())
                return;

            // userId здесь не используется
            MsgSubscr.notifyAboutNewMessages();

            if (needToSendAnswer)
                PushKeeper.sendAnswerForPushWakeLock(messageId, context, false);
        }
    }
}
