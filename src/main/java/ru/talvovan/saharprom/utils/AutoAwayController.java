/*
 * Tracks when the user was last active and whether the app should report the user as away, sending
 * a status through NClient when that flag changes. All timing state is static and kept in seconds
 * since the epoch; init lazily creates the single instance, which carries only the enabled flag.
 * awake records activity and starts a self-reposting update every 20 seconds; update compares now
 * with the last activity while the app is active, or with the last screen-on time while it is not.
 */
package ru.talvovan.saharprom.utils;

import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;

public class AutoAwayController {

    private static final String TAG = "AutAwayC";

    private static final int DELAY_FOR_AWAY_UPDATE_MS = 20000;//20 секунд

    private boolean isEnabled;

    /**
     * Last user activity, set by awake and read by update, getTimeRecvForServer, getTimeForIdleFd
     * and getSecondsFromUserLastActivity.
     */
    private static long lastTimeSec = getCurrTimeInMillis() / 1000;

    private static long lastTimeScreenOnSec = getCurrTimeInMillis() / 1000;

    private static long awayStartTime = 0;

    //Чтобы определить прошло ли достаточно времени чтобы считать человека отошедшим и вычислить время idleFrom
    public static long TIMEOUT_NEED_TO_SEND_IDLEFD_SEC = 20;

    private static boolean isAwayValue = false;

    private static AutoAwayController instance = null;

    /**
     * Each run reposts itself after DELAY_FOR_AWAY_UPDATE_MS, so once started the check keeps
     * repeating.
     */
    private static Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            OneThread.addTaskPostpone(updateRunnable, DELAY_FOR_AWAY_UPDATE_MS);
        }
    };

    public static AutoAwayController getInstance() {
        return instance;
    }

    public static void init()
    {
        if (instance==null) {
            instance = new AutoAwayController();
            invalidateLastTimeScreenOn();
        }
    }

    public AutoAwayController()
    {
        this.isEnabled = true;
    }

    public void setEnabled(boolean value)
    {
        RVSLog.logInfo(TAG, String.format("setEnabled -> %s", value));
        if (this.isEnabled==value)
            return;
        this.isEnabled=value;
        // Disabling clears away and zeroes the screen-on time, so after re-enabling, an update in
        // an inactive app before the time is refreshed marks the user away at once, since now
        // exceeds 0 plus the timeout.
        if (value==false)
        {
            isAwayValue=false;
            lastTimeScreenOnSec=0;
        }
    }

    private static long getCurrTimeInMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * True only when a current user with a status exists, its deviceKind is 2 and it has an auto
     * status.
     */
    public static boolean needToSendOnlineStatusOnAwake()
    {
        boolean res=false;
        if (NClient.currentUserElement()!=null)
        {
            User.Status status = NClient.currentUserElement().status;
            if (status!=null)
                if (status.deviceKind== 2)
                {
                    res=status.hasAutoStatus();
                    RVSLog.logInfo(TAG, String.format("needToSendOnlineStatusOnAwake user.mobile and autostatus=%s", res));
                }
        }
        return res;
    }

    public static void awake() {
        init();
        lastTimeSec = getCurrTimeInMillis()/1000;
        invalidateLastTimeScreenOn();
        if (AutoAwayController.needToSendOnlineStatusOnAwake()) {
            // Away is cleared directly instead of through setAway, since the full status is sent
            // on the next line anyway.
            isAwayValue = false;
            NClient.sendCurrentStatusIfOnline("awake");
            NClient.setAppOwnSessionID();
        }
        else
            setAway(false, false);

        OneThread.addTaskPostpone(updateRunnable, DELAY_FOR_AWAY_UPDATE_MS);
    }

    public static int getTimeRecvForServer() {
        init();
        //серверу в сообщение передается время когда приложение последний раз было запущено
        //если было больше 60 секунд назад - то передается 0
        int res = 0;
        long currTime = AutoAwayController.getCurrTimeInMillis() / 1000;
        // Example: lastTimeSec 1000 gives 1000 up to now 1060, and 0 from 1061 on.
        if (currTime <= lastTimeSec + 60)
            res = (int) (lastTimeSec);
        return res;
    }

    public static boolean getAway()
    {
        return isAwayValue;
    }

    public static long getTimeForIdleFd()
    {
        init();
        // Activity newer than the away start moves the idle start forward.
        return Math.max(awayStartTime, lastTimeSec);
    }

    public static void setAway(boolean value, boolean disableAutoStatus)
    {
        // Calls with the current value return early, so a status is sent only on a change.
        if (isAwayValue==value)
            return;
        isAwayValue=value;
        // Example: going away at 5000 with disableAutoStatus gives awayStartTime 4980, when the
        // timeout began; without it the last activity time is used.
        if (isAwayValue)
        {
            //При уходе по таймауту время начала отсчитывается на TIMEOUT_NEED_TO_SEND_IDLEFD_SEC назад
            if (disableAutoStatus)
                awayStartTime = System.currentTimeMillis() /1000 - AutoAwayController.TIMEOUT_NEED_TO_SEND_IDLEFD_SEC;
            else
                awayStartTime = lastTimeSec;
        }
        RVSLog.logInfo(TAG, "setAway changed => sendStatus");
        NClient.sendCurrentStatusIfOnline("setAway");
    }

    public static void update()
    {
        RVSLog.logInfo(TAG, "update");
        init();
        // instance cannot be null here because init ran just above.
        if(!instance.isEnabled)
        {
            RVSLog.logWarning(TAG, "update ! notEnabled => exit");
            return;
        }
        long now = getCurrTimeInMillis()/1000;
        if (!RVS.getIsApplicationActive())
        {
            RVSLog.logInfo(TAG, "update.appNotActive");
            // Example: with the screen last on at 4970 and a timeout of 20, the user turns away at
            // 4991 but not yet at 4990.
            if (now>lastTimeScreenOnSec+AutoAwayController.TIMEOUT_NEED_TO_SEND_IDLEFD_SEC)
            {
                RVSLog.logInfo(TAG, "setAway by time");
                setAway(true, true);
            }
            else
                RVSLog.logInfo(TAG, "no setAway by time");
        }
        else
        {
            // While active, away follows RVS.deltaAwayIntervalSec and switches back to false on
            // the first update after awake refreshes lastTimeSec.
            boolean away=now>lastTimeSec+ RVS.deltaAwayIntervalSec;
            RVSLog.logInfo(TAG, String.format("appActive - setAway %s", String.valueOf( away)));
            lastTimeScreenOnSec = now;//используется только если приложение не активно
            setAway(away, false);
        }
    }

    public static void invalidateLastTimeScreenOn()
    {
        // Only an active app refreshes the screen-on time, so the inactive timeout counts from
        // when the app was last reported active.
        if (RVS.getIsApplicationActive())
            lastTimeScreenOnSec = (System.currentTimeMillis() /1000);
    }

    public static long getSecondsFromUserLastActivity()
    {
        init();
        return getCurrTimeInMillis()/1000-lastTimeSec;
    }
}
