/*
 * Keeps the push token and its server registration in step, and routes incoming push data.
 * runUpdateToken first stops if the server has failed the user's authorization; with
 * checkAlarmTime it also stops when a stored next-alarm time is still ahead. Otherwise it runs a
 * runnable that takes the token from DB.PARAMS or, if none is stored, asks FirebaseMessaging for
 * one, then enqueues a unique one-time ServerRequestTokenWorker and a unique periodic
 * UpdateTokenWorker through WorkManager. Unregistering cancels the periodic work and sends the
 * same one-time worker with register_token set to false. processData checks the push against the
 * logged-in user and hands it to UserMessagesPushController or PushWithUrlController; any other
 * push is answered through SenderAnswerForPushWorker.
 */
package ru.talvovan.saharprom.utils;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

// класс для чтения/записи настроек push - уведомлений
public class PushKeeper
{
    public static final String TAG = "PushKeep";

    /**
     * Option section that holds the two stored push times, read and written through
     * GlobalOptionsController.
     */
    private static final String PRJNUMBS_INI_SECTION = "push_ini";

    /**
     * DB.PARAMS key of the current token; getCurrentToken reads it with "" as the default.
     */
    public static final String TOKEN_VALUE = "token_value";
    /**
     * DB.PARAMS key of the token last registered on the server. It is sent as "last_token", and
     * when it is empty the unregister path sends no request at all.
     */
    public static final String LAST_REGISTERED_TOKEN_VALUE = "last_registered_token_value";
    /**
     * Static copy of the token, written by saveTokenValue and registerTokenAndGcmSenderId; reads
     * elsewhere in the class go to DB.PARAMS instead.
     */
    private static String token = null;

    /**
     * Lazily filled by getGcmSenderIdFromConfig; it holds "" when the Firebase lookup threw.
     */
    private static String gcmSenderIdFromConfig = null;

    /**
     * Not a boot call and no alarm-time check, so this goes on to registration unless the server
     * auth check fails.
     */
    public static void runUpdateToken(Context context, String tag) {
        runUpdateToken(context, tag, false, false);
    }

    /**
     * The context argument only passes through to callers here; the work itself uses WorkManager
     * and the application context.
     */
    public static void runUpdateToken(Context context, String tag, boolean calledOnDeviceBoot, boolean checkAlarmTime)
    {
        if (RVS.userAuthFailedByServer()) return;

        // Used only for the log line below.
        boolean activeApp = ApplicationCustom.getAppContext()!=null && ApplicationCustom.getIsAppActive();

        String msg = String.format("updToken:app=%s > %s b=%s clt=%s", String.valueOf(activeApp),
                StringEx.strDef(tag,"(null)"), String.valueOf(calledOnDeviceBoot), String.valueOf(checkAlarmTime));
        RVSLog.logServiceMsg(msg);
        RVS.logForDevelopment(TAG, msg);

        // при checkAlarmTime проверяем, не рано ли обновлять токен
        if(checkAlarmTime) {
            // Both times are read as milliseconds, and a missing or unparsable value reads as 0.
            long lastSuccessTime = getLastSuccessTokenTime();
            long nextAlarmTime = getPushNextAlarmTime();
            RVS.logForDevelopment(TAG, String.format("updToken:check l_t=%s, n_a=%s", String.valueOf(lastSuccessTime), String.valueOf(nextAlarmTime)));

            // если время следующего обновления нам известно, то проверим, можно ли сходить?
            if(lastSuccessTime>0 && nextAlarmTime>0 && System.currentTimeMillis()<nextAlarmTime) {
                msg = String.format("updToken:l_t=%s, n_a=%s => noupdate", String.valueOf(lastSuccessTime), String.valueOf(nextAlarmTime));
                RVSLog.logServiceMsg(msg);
                return;
            }
        }

        // The runnable runs synchronously on the caller's thread. The WorkManager enqueue, or the
        // FirebaseMessaging request, therefore starts here.
        Runnable run = getUpdateTokenRunnable(calledOnDeviceBoot);
        run.run();
    }


    /**
     * Shared runnables, created once on first request and then reused for non-boot calls.
     */
    public static Runnable updateToken, unregisterToken;
    /**
     * Any exception from FirebaseApp, for example when no default app has been initialized, leaves
     * "" in the cache.
     */
    public static String getGcmSenderIdFromConfig()
    {
        if (StringEx.isStringEmpty(gcmSenderIdFromConfig))
            try {
                gcmSenderIdFromConfig = FirebaseApp.getInstance().getOptions().getGcmSenderId();
            }
            catch(Exception exc) {
                gcmSenderIdFromConfig = "";
            }
        return gcmSenderIdFromConfig;
    }

    /**
     * The stored times are cleared first, so a later runUpdateToken with checkAlarmTime does not
     * skip registration because of an old next-alarm time.
     */
    public static void runUnregisterToken(Context context)
    {
        RVSLog.logInfo(TAG, "! unregister token");
        dropPushTimes();

        Runnable run = getUnregisterTokenRunnable();
        run.run();
    }

    public static Runnable getUpdateTokenRunnable() {
        return getUpdateTokenRunnable(false);
    }

    /**
     * The auth check runs again inside run(), because a runnable handed out here may be run later,
     * after the server has refused the user.
     */
    public static Runnable getUpdateTokenRunnable(boolean calledOnDeviceBoot)
    {
        // при загрузке устройства каждый раз создаём новый runnable
        if(calledOnDeviceBoot) {
            return new Runnable()
            {
                @Override
                public void run()
                {
                    if(RVS.userAuthFailedByServer()) return;
                    registerTokenAndGcmSenderId(true);
                }
            };
        }

        // иначе используем общий runnable
        if(updateToken==null)
            updateToken = new Runnable()
            {
                @Override
                public void run()
                {
                    if(RVS.userAuthFailedByServer()) return;
                    registerTokenAndGcmSenderId(false);
                }
            };

        return updateToken;
    }

    /**
     * Lazily created shared runnable whose run() goes through the register-false branch of
     * registerToken.
     */
    public static Runnable getUnregisterTokenRunnable()
    {
        if(unregisterToken==null)
            unregisterToken = new Runnable()
            {
                @Override
                public void run() {
                    unregisterToken();
                }
            };

        return unregisterToken;
    }

    /**
     * The DB value is the one getCurrentToken and the worker input read; the static field only
     * mirrors it.
     */
    public static void saveTokenValue(final String token)
    {
        DB.PARAMS.store(TOKEN_VALUE, token);
        PushKeeper.token = token;
    }

    /**
     * A stored non-empty token is registered at once without asking FirebaseMessaging. Only when
     * none is stored does it request one asynchronously and register from the completion listener.
     * The boot flag is carried through either way, so the worker input records on_device_boot.
     */
    public static void registerTokenAndGcmSenderId(final boolean calledOnDeviceBoot)
    {
        RVSLog.logInfo(TAG, String.format("gcmSenderId=%s", getGcmSenderIdFromConfig()));

        // если у нас уже есть токен
        token = getCurrentToken();
        boolean tokenExist = token.length()>0;
        if(tokenExist) {
            if(calledOnDeviceBoot)
                registerTokenOnDeviceBoot();
            else
                registerToken();
            return;
        }

        // если токена пока не имеется, то...
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    RVSLog.logError(TAG, "!get token task failed!");
                    return;
                }

                // A null result is stored as "" and still registered, so the worker receives an
                // empty token in that case.
                String token = StringEx.strDef(task.getResult(), "");
                RVSLog.logInfo(TAG, String.format("token from task received, length=%d", token.length()));
                saveTokenValue(token);

                if(calledOnDeviceBoot)
                    registerTokenOnDeviceBoot();
                else
                    registerToken();
            }
        });
    }

    public static String getCurrentToken() { return DB.PARAMS.get(TOKEN_VALUE, ""); }
    /**
     * Returns "" by default when no token has been registered yet; registerToken's unregister
     * branch depends on that.
     */
    public static String getLastRegisteredToken() {
        return DB.PARAMS.get(LAST_REGISTERED_TOKEN_VALUE, "");
    }
    /**
     * A null token is stored as "", so a later unregister finds nothing to send.
     */
    public static void setLastRegisteredToken(String token) {
        DB.PARAMS.store(LAST_REGISTERED_TOKEN_VALUE, StringEx.strDef(token, ""));
    }

    /**
     * The overloads reduce to registerToken(register, calledOnDeviceBoot). The boot call maps to
     * (true, true), unregisterToken to (false, false) and registerToken() to (true, false).
     */
    private static void registerTokenOnDeviceBoot() {
        registerToken(true, true);
    }
    private static void unregisterToken() { registerToken(false); }
    private static void registerToken() { registerToken(true); }
    private static void registerToken(boolean register) { registerToken(register, false); }
    /**
     * With register true it cancels the alarm and enqueues the one-time server request, then
     * replaces the periodic refresh. With false it cancels the alarm and the periodic work, then
     * sends an unregister request only when a last registered token exists. In the register branch
     * an exception in any step leaves the later steps undone.
     */
    private static void registerToken(boolean register, boolean calledOnDeviceBoot)
    {
        if(register)
        {
            try {
                // вызываем periodic запрос для регистрации токена на сервере
                // ...сначала остановим алармер
                UpdateTokenAlarmReceiver.cancelUpdateAlarmer();
                // ...настраиваем периодическую работу
                Constraints minBatVal20loss = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)    // действует лишь при коннекте к сети
                        .setRequiresBatteryNotLow(false)
                        .setRequiresCharging(false)
                        .build();
                // Period 180 minutes with a 30-minute flex, so WorkManager runs each refresh
                // within the last 30 minutes of every 3-hour interval, roughly between minutes 150
                // and 180.
                PeriodicWorkRequest.Builder periodicWork_1 = new PeriodicWorkRequest.Builder(UpdateTokenWorker.class
                        , 180L, TimeUnit.MINUTES
                        , 30L, TimeUnit.MINUTES
                );
                PeriodicWorkRequest periodicWork = periodicWork_1
                        .setConstraints(minBatVal20loss)
                        .build();
                String workName = UpdateTokenWorker.getUniqueUpdateTokenWorkerRequestName();

                // ...регистрация на сервере отдельно запускаем
                Data workData = new Data.Builder()
                        .putBoolean("register_token", true)
                        .putString("token", getCurrentToken())
                        .putString("last_token", getLastRegisteredToken())
                        .putBoolean("on_device_boot", calledOnDeviceBoot)
                        .build();

                Constraints constraints_isOnline = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(false)
                        .setRequiresCharging(false)
                        .build();
                OneTimeWorkRequest serverRequest = new OneTimeWorkRequest.Builder(
                        ServerRequestTokenWorker.class)
                        .setInputData(workData)
                        .setConstraints(constraints_isOnline)
                        .build();
                String workerRequestName = ServerRequestTokenWorker.getUniqueServerRequestTokenWorkerRequestName();
                // Register and unregister requests share one unique name. With REPLACE, a request
                // still pending under that name is cancelled, so only the newest request runs.
                WorkManager.getInstance()
                        .beginUniqueWork(workerRequestName,
                                ExistingWorkPolicy.REPLACE,
                                serverRequest)
                        .enqueue();

                RVS.logForDevelopment("TOKENTEST", "registerWork added");

                // ранее запланированная периодическая работа перетрется вновь созданной
                WorkManager.getInstance().enqueueUniquePeriodicWork(
                        workName,
                        ExistingPeriodicWorkPolicy.REPLACE,
                        periodicWork);
                RVS.logForDevelopment("TOKENTEST", "periodicWork added");
            }
            catch(Exception exc) {
            }
        }
        else
        {
            // снимаем регистрацию токена на сервере
            try {
                // ...сначала остановим алармер
                UpdateTokenAlarmReceiver.cancelUpdateAlarmer();
                // ...останавливаем периодическую работу
                String workName = UpdateTokenWorker.getUniqueUpdateTokenWorkerRequestName();
                WorkManager.getInstance().cancelUniqueWork(workName);
            }
            catch(Exception exc) {
            }

            String lastToken = getLastRegisteredToken();
            // When nothing was ever registered there is nothing to remove on the server; the
            // periodic work is already cancelled by this point.
            if(lastToken.length()==0) return;

            // Same keys as the register request, with register_token false and an empty token, so
            // the worker can tell which action it is.
            Data workData = new Data.Builder()
                    .putBoolean("register_token", false)
                    .putString("token", "")
                    .putString("last_token", lastToken)
                    .putBoolean("on_device_boot", calledOnDeviceBoot)
                    .build();

            Constraints constraints_isOnline = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build();
            OneTimeWorkRequest serverRequest = new OneTimeWorkRequest.Builder(
                    ServerRequestTokenWorker.class)
                    .setInputData(workData)
                    .setConstraints(constraints_isOnline)
                    .build();
            String workerRequestName = ServerRequestTokenWorker.getUniqueServerRequestTokenWorkerRequestName();
            WorkManager.getInstance()
                    .beginUniqueWork(workerRequestName,
                            ExistingWorkPolicy.REPLACE,
                            serverRequest)
                    .enqueue();
            RVS.logForDevelopment("TOKENTEST", "unregisterWork added");
        }
    }

    /**
     * For example ("title", true) gives "gcm.notification.title" and ("title", false) gives
     * "title".
     */
    public static String getParamName(String paramName, boolean isGCMMsg)
    {
        return (isGCMMsg ? "gcm.notification." : "") + paramName;
    }

    /**
     * When the server has refused the user, the push is not processed and the token is
     * unregistered instead. Otherwise the work is queued through OneThread.addJobToWakeLock rather
     * than run on the caller's thread.
     */
    public static void processData(Map<String, String> data, Context context)
    {
        if(RVS.userAuthFailedByServer()) {
            runUnregisterToken(context);
            return;
        }

        ProcessPushDataRunnable run = new ProcessPushDataRunnable();
        run.dataToProcess = data;
        run.contextToUse = context;
        OneThread.addJobToWakeLock(run, 0, context);
    }

    /**
     * Both fields must be set before run(); if either is null, run() only logs and returns.
     */
    public static class ProcessPushDataRunnable implements Runnable
    {
        public Map<String, String> dataToProcess = null;
        public Context contextToUse;

        public void run()
        {
            if(RVS.userAuthFailedByServer()) return;
            boolean dataIsVirgin = contextToUse==null || dataToProcess==null;
            if(dataIsVirgin) {
                RVSLog.logWarning(TAG, "ProcessPushDataRunnable no valid info to process");
                RVSLog.logServiceMsg("push no valid info");
                return;
            }

            // The user is loaded from stored settings without a network call. Without enough login
            // data, the push is dropped.
            NClient.NUser user = new NClient.NUser();
            user.loadFromIni(false);
            if(!user.enoughDataToLogin()) {
                RVSLog.logWarning(TAG, "processData no authorized user");
                RVSLog.logServiceMsg("push no auth user");
                return;
            }

            int user_id = user.rvsID;
            if(dataToProcess!=null)
            {
                String foundMsgId = dataToProcess.get("message_id");
                foundMsgId = StringEx.strDef(foundMsgId, "");
                int foundRecipientId = StringEx.strToInt(dataToProcess.get("recipientid"), -1);
                // A missing or non-numeric recipientid parses as -1, and 0 or below is accepted
                // for anyone. For example, "42" is accepted for user 42 and rejected for user 7.
                boolean recipientOK = foundRecipientId<=0 || foundRecipientId==user_id;
                if(!recipientOK) {
                    RVSLog.logWarning(TAG, String.format("processData wrong recipientId=%d u=%d", foundRecipientId, user_id));
                    RVSLog.logServiceMsg(String.format("push wrong recipient=%d u=%d", foundRecipientId, user_id));
                    return;
                }

                // Missing numeric fields become -1 and missing strings become "". The action is
                // lower-cased before it is matched.
                int fndMsgType = StringEx.strToInt(dataToProcess.get("msgtype"), -1);
                String fndAction = StringEx.strDef(dataToProcess.get("action"), "");
                fndAction = fndAction.toLowerCase();
                String fndWakeup = StringEx.strDef(dataToProcess.get("wakeup"), "");
                int fndSerId = StringEx.strToInt(dataToProcess.get("serid"), -1);
                int fndNumId = StringEx.strToInt(dataToProcess.get("numid"), -1);
                boolean hasUrlTo = dataToProcess.containsKey("url_to");

                // Only whether the wakeup value is non-empty matters; its content is not read.
                String wakeup = fndWakeup.length()>0 ? " <wakeup>" : "";
                RVSLog.logServiceMsg(String.format("push %d:%d msg=%s a=%s mtype=%d%s", fndSerId, fndNumId, foundMsgId, fndAction, fndMsgType, wakeup));

                // Routing order: user-message pushes come first and need serid and numid to be 0
                // or more, then URL pushes. Anything else gets only an answer, plus a token
                // refresh when wakeup is present.
                if(UserMessagesPushController.isPushForUserMessages(fndMsgType, fndAction)) {
                    if(fndSerId<0 || fndNumId<0) {
                        RVSLog.logWarning(TAG, "processData wrong serid/numid data=" + dataToProcess.toString());
                        RVSLog.logServiceMsg("push wrong serid/numid");
                        return;
                    }
                    UserMessagesPushController.processData(foundMsgId, fndSerId, fndNumId, fndMsgType, fndAction, dataToProcess, contextToUse);
                }
                else
                if(PushWithUrlController.isPushForUrl(fndAction, hasUrlTo)) {
                    PushWithUrlController.processData(foundMsgId, fndAction, dataToProcess, contextToUse);
                }
                else {
                    RVSLog.logWarning(TAG, "processData unknown type/action > " + dataToProcess.toString());
                    RVSLog.logServiceMsg("push ? t/a");

                    // Passing wakeup as the registerToken flag makes the answer task also call
                    // runUpdateToken with the alarm-time check.
                    sendAnswerForPushWakeLock(foundMsgId, contextToUse, fndWakeup.length()>0);
                }
            }
        }
    }

    public static void removeAllPushNotifications()
    {
        UserMessagesPushController.removeAllPushNotificationsAboutUserMessages();
    }

    /**
     * The total currently equals the user-message push count alone.
     */
    public static int getPushTotalCount()
    {
        int cntUserMessages = UserMessagesPushController.getUserMessagesPushCount();
        int cntTotal = cntUserMessages;
        return cntTotal;
    }




    /**
     * One receiver instance shared by getInstance, cancelUpdateAlarmer and stopUpdateTokenAlarm.
     */
    public static UpdateTokenAlarmReceiver alarmReceiverInstance = null;
    public static class UpdateTokenAlarmReceiver extends WakefulBroadcastReceiver
    {
        public final static String UPDATE_TOKEN_ALARM_RECEIVER_INTENT_TAG = "update_token_alarm_receiver_intent";
        public static PendingIntent lastPIntent = null;

        /**
         * Same context, class, action and request code 0 on every call. The system therefore
         * returns a matching PendingIntent each time, which lets cancelReceiver cancel an alarm
         * set with any earlier one.
         */
        public static PendingIntent getPendingIntent()
        {
            Intent intent = new Intent(ApplicationCustom.getAppContext(), UpdateTokenAlarmReceiver.class);
            intent.setAction(UPDATE_TOKEN_ALARM_RECEIVER_INTENT_TAG);
            int uniqueCode = 0;
            return PendingIntent.getBroadcast(ApplicationCustom.getAppContext(), uniqueCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        }

        /**
         * It registers the receiver for the "alarm" action only on first creation and calls
         * restartAlarm on every call. After an exception it returns the field as it stands, which
         * may be null.
         */
        public static UpdateTokenAlarmReceiver getInstance() {
            try {
                if( alarmReceiverInstance==null ) {
                    alarmReceiverInstance = new UpdateTokenAlarmReceiver();
                    IntentFilter filter = new IntentFilter("alarm");
                    ApplicationCustom.getAppContext().registerReceiver(alarmReceiverInstance, filter);
                }
                UpdateTokenAlarmReceiver.restartAlarm();
            }
            catch (Exception e)
            {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "UpdateTokenAlarmReceiver.getInstance except", e);
            }

            return alarmReceiverInstance;
        }

        /**
         * It creates and registers the instance if needed, so cancelling also works before any
         * getInstance call.
         */
        public static void cancelUpdateAlarmer() {
            try {
                if( alarmReceiverInstance==null ) {
                    alarmReceiverInstance = new UpdateTokenAlarmReceiver();
                    IntentFilter filter = new IntentFilter("alarm");
                    ApplicationCustom.getAppContext().registerReceiver(alarmReceiverInstance, filter);
                }
                alarmReceiverInstance.cancelReceiver();
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "UpdateTokenAlarmReceiver.getInstance except", e);
            }
        }

        /**
         * 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int.
         */
        public final static int KEEP_STATUS_RESTART_INTERVAL_MILLISEC = 24*60*60*1000;    // 1 day (раз в сутки)

        public static void restartAlarm() {
        }

        /**
         * lastPIntent is used when set; otherwise an equal PendingIntent is rebuilt.
         * AlarmManager.cancel removes alarms whose intent matches it.
         */
        public void cancelReceiver() {
            try {
                final PendingIntent pIntent = lastPIntent != null ? lastPIntent : getPendingIntent();
                AlarmManager alarmManager = (AlarmManager) (ApplicationCustom.getAppContext().getSystemService(Context.ALARM_SERVICE));
                alarmManager.cancel(pIntent);
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "UpdateTokenAlarmReceiver.cancelReceiver except", e);
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    public static class UpdateTokenService extends IntentService
    {
        public UpdateTokenService() {
            super("UpdateTokenService");
        }

        /**
         * IntentService runs this on its worker thread; each handled intent only cancels the
         * alarm.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            try {
                UpdateTokenAlarmReceiver.cancelUpdateAlarmer();
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "UpdateTokenService.onHandleIntent except", e);
            }
        }
    }

    public static String getProjectAddressForSendingMessage()
    {
        // Any one of the three MarketAppInfo checks picks the one-organization sender id;
        // otherwise the common id is used, followed by a fixed domain suffix.
        boolean isOneOrg = MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp();
        return String.format("%s@gcm.googleapis.com", isOneOrg?PROJNUMB_ONEORG:PROJNUMB_COMMON);
    }

    private final static String PROJNUMB_COMMON = "YOUR_COMMON_SENDER_ID";
    private final static String PROJNUMB_ONEORG = "YOUR_ONEORG_SENDER_ID";
    private final static String PROJNUMB_DEVELOPMENT = "YOUR_DEVELOPMENT_SENDER_ID";
    /**
     * It does nothing when the server has refused the user or the id is null or empty. The answer
     * id appends "-answer", so "abc" becomes "abc-answer". The work is not unique, so each call
     * enqueues its own request, which waits for a network connection.
     */
    public static void sendAnswerForFcmPush(String foundMsgId, Context context)
    {
        if(RVS.userAuthFailedByServer()) return;

        if(foundMsgId==null || foundMsgId.length()==0) return;
        RVSLog.logInfo(TAG, "send answer "+foundMsgId);

        final String answerMsgId = foundMsgId+"-answer";

        String errMsg;
        try {
            Data.Builder workDataBuilder = new Data.Builder();
            workDataBuilder.putString("message_id", answerMsgId);
            workDataBuilder.putString("original_message_id", foundMsgId);
            Data workData = workDataBuilder.build();

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build();

            OneTimeWorkRequest senderAnswerForPushWorkerRequest = new OneTimeWorkRequest.Builder(SenderAnswerForPushWorker.class)
                    .setInputData(workData)
                    .setConstraints(constraints)
                    .build();

            WorkManager.getInstance().beginWith(senderAnswerForPushWorkerRequest).enqueue();

            // The logged result is this marker on success or the exception message on failure; a
            // null message is logged as "(no message)".
            errMsg = "send_to_workmanager";
        }
        catch (Exception ex) {
            RVSLog.logExceptStackTrace(ex);
            errMsg = ex.getMessage();
        }

        RVSLog.logInfo(TAG, String.format("send answer for %s result=\"%s\"", foundMsgId, StringEx.strDef(errMsg, "(no message)")));
        RVSLog.logServiceMsg(String.format("send answer for %s result=\"%s\"", foundMsgId, StringEx.strDef(errMsg, "(no message)")));
    }

    /**
     * A null or empty msgId skips both the answer and the token refresh. The task runs through
     * IndividualThreadExecutor with a wake lock; the refresh runs only after the answer has been
     * enqueued.
     */
    public static void sendAnswerForPushWakeLock(final String msgId, final Context context, final boolean registerToken)
    {
        if(msgId!=null && msgId.length()!=0)
            IndividualThreadExecutor.runTaskWithWakeLock(new Runnable()
            {
                @Override
                public void run() {
                    PushKeeper.sendAnswerForFcmPush(msgId, context);

                    if(registerToken)
                        runUpdateToken(context, "sendAnswer", false, true);
                }
            }, context);
    }




    /**
     * Times are stored as decimal millisecond strings, and "" means unset.
     */
    private static final String PUSH_LAST_SUCCESS_TIME = "push_last_success_time";
    private static final String PUSH_NEXT_ALARM_TIME = "push_next_alarm_time";

    /**
     * Zero or negative values are stored as "", which getLastSuccessTokenTime reads back as 0.
     */
    public static void storeLastSuccessTokenTime(long time) {
        if(time>0)
            GlobalOptionsController.storeOptionStringValue(PRJNUMBS_INI_SECTION, PUSH_LAST_SUCCESS_TIME, String.valueOf(time), false);
        else
            GlobalOptionsController.storeOptionStringValue(PRJNUMBS_INI_SECTION, PUSH_LAST_SUCCESS_TIME, "", false);
    }

    /**
     * An empty or unparsable value gives 0, through the default or the catch, and runUpdateToken
     * treats 0 as unknown.
     */
    public static long getLastSuccessTokenTime() {
        String sTime = GlobalOptionsController.getOptionStringValue(PRJNUMBS_INI_SECTION, PUSH_LAST_SUCCESS_TIME, "", false);
        try {
            return StringEx.strToLong(sTime, 0);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same rule as the success time: zero or below is stored as "" and reads back as 0.
     */
    public static void storePushNextAlarmTime(long time) {
        if(time>0)
            GlobalOptionsController.storeOptionStringValue(PRJNUMBS_INI_SECTION, PUSH_NEXT_ALARM_TIME, String.valueOf(time), false);
        else
            GlobalOptionsController.storeOptionStringValue(PRJNUMBS_INI_SECTION, PUSH_NEXT_ALARM_TIME, "", false);
    }

    /**
     * A result of 0 disables the early-return check in runUpdateToken.
     */
    public static long getPushNextAlarmTime()
    {
        String sTime = GlobalOptionsController.getOptionStringValue(PRJNUMBS_INI_SECTION, PUSH_NEXT_ALARM_TIME, "", false);
        try {
            return StringEx.strToLong(sTime, 0);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    // останавливаем алармер и сбрасываем его экземпляр
    public static void stopUpdateTokenAlarm()
    {
        if(alarmReceiverInstance!=null) {
            alarmReceiverInstance.cancelReceiver();
            alarmReceiverInstance = null;
        }
    }

    /**
     * With both times reading 0, the next checked runUpdateToken call goes on to registration.
     */
    public static void dropPushTimes()
    {
        // сбрасываем сохранённые времена обновления токена
        storeLastSuccessTokenTime(0);
        storePushNextAlarmTime(0);
    }
}
