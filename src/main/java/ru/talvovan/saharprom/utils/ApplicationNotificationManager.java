/*
 * Tracks notification sources for each notification type, decides what to show in the Android
 * status bar and keeps the launcher badge count in step. Subscribers call
 * setElementsForNotificationType to register ElementNotificationInfo objects in the static
 * notifications map. updateNotificationsForDevice then calls actualize on each one, which reads
 * current events from the database, drops postponed and already-notified ones and classifies the
 * change. From those tallies, a type's single system notification is cancelled, rebuilt through
 * showNotificationForType and getCaptionInfoForNotificationType, or only a vibration is triggered.
 * Most work is queued on OneThread; the static maps and the per-type cutoff dates and notified
 * lists stored through GlobalOptionsController are shared state, and calls bracketed by
 * beginNotificationsUpdate and endNotificationsUpdate suppress refreshes until the last end.
 */
package ru.talvovan.saharprom.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.ContactsMainMenuActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.ApplicationSettingsRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.CatalogSubscr;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.subscr.UcbSubscr;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Instance state is limited to the two cached online objects and everything else is static, so the
 * singleton from getInstance mainly guarantees that init and notification channel creation have
 * run once.
 */
public class ApplicationNotificationManager {

    /**
     * Notification type codes act as keys of every static map, as option names in storage and as
     * system notification ids (see getDeviceIdForNotification). ALL_NOTIFICATIONS only works as a
     * wildcard for updateNotificationsForDevice; notificationTypeSupported rejects it, so it never
     * gets its own entry in the maps.
     */
    public static final int ALL_NOTIFICATIONS = 0;
    public static final int MESSAGES_FROM_USER = 1;
    public static final int IMPORTANT_MESSAGES_IN_FORUM = 2;
    public static final int MARK_REMINDERS_EXPIRED = 3;
    public static final int TALVOVAN_NOTIFICATIONS = 4;
    public static final int APPLICATION_EVENTS = 5;
    public static final int BOOT_NEEDED = 6;

    public static final int NOTE_REMINDERS_EXPIRED = 7;

    /**
     * Push message type. notificationTypeSupported returns false for it, so the gated methods skip
     * it, while NotificationInfo gives it id-based tags, counts, equality and hashing.
     */
    public static final int MESSAGES_FROM_USER_PUSH = 100;

    /**
     * Option section and name under which decorateNotification stores a text dump of the inflated
     * notification layout.
     */
    public static final String NOTIFICATION_LAYOUT_INI_SECTION = "notification_layout_ini_section";
    public static final String NOTIFICATION_LAYOUT_INI_NAME = "notification_layout_ini_name";

    public static final String TAG_FOR_LOG = "-A-N-M-";

    /**
     * Created lazily by getInstance; the private constructor forces other code through it.
     */
    private static ApplicationNotificationManager instance;


    /**
     * Online object cached by getOnlineObjectByCatID for cat id 2, created on the first request
     * and reused afterwards.
     */
    @Nullable
    private OnlineObjects.OOItem remindersUsersItem = null;


    /**
     * Same cache for cat id -10.
     */
    @Nullable
    private OnlineObjects.OOItem remindersNotesItem = null;


    private ApplicationNotificationManager(){
    }


    /**
     * The first call builds the instance, loads the silent-hours settings through init and creates
     * all notification channels with the application context; later calls return the same object.
     * Because the silent-hours fields are static, a call to isSilentTime before any getInstance
     * call sees the defaults (disabled) and returns -1.
     */
    public static ApplicationNotificationManager getInstance(){
        if (instance == null){

            instance = new ApplicationNotificationManager();
            instance.init();

            // .. при первом обращении создаём все каналы уведомлений
            NotificationChannelController.ensureAllNotificationChannels(ApplicationCustom.getAppContext());
        }
        return instance;
    }


    /**
     * Maps a cat id to its cached online object: 2 and -10 each lazily get an item from
     * OnlineObjects.ensureItem with their own message type, and any other cat id yields null.
     * getCaptionInfoForNotificationType uses the -10 item to read a reminder's text.
     */
    @Nullable
    public OnlineObjects.OOItem getOnlineObjectByCatID(int catId) {

        OnlineObjects.OOItem objItem = null;
        switch (catId) {

            case 2:

                if (remindersUsersItem == null) {

                    remindersUsersItem = OnlineObjects.ensureItem(NConst.getMsgType(3, 36));
                }
                objItem = remindersUsersItem;

            break;

            case -10:

                if (remindersNotesItem == null) {

                    remindersNotesItem = OnlineObjects.ensureItem(NConst.getMsgType(3, 67));
                }
                objItem = remindersNotesItem;

            break;

        }
        return objItem;
    }


    /**
     * Called once from getInstance before any notification work; it only reloads silent-hours
     * options, so calling it again re-reads them from storage.
     */
    public void init(){

        getSilentModeParamsFromIni();

    }


    /**
     * Option names in App_Settings_Prefs_File read by getSilentModeParamsFromIni; the two times
     * are stored as numeric strings.
     */
    public static final String SILENT_MODE_ON_INI = "silent_mode";
    public static final String SILENT_MODE_START_INI = "silent_mode_start";
    public static final String SILENT_MODE_END_INI = "silent_mode_end";


    /**
     * Reads the enabled flag and the start and end strings and passes them to
     * setSilentTimePeriond. Each string is parsed with strToLong, whose second argument is the
     * 23:00 or 10:00 value built by getTimeFromHoursAndMinutes and converted with showTimeToUnix;
     * the parsed number is converted back with unixTimeToShowTime. An exception is logged and,
     * since it occurs before the setter runs, leaves the previous values in place.
     */
    private void getSilentModeParamsFromIni () {

        try {
            setSilentTimePeriond(GlobalOptionsController.getOptionBooleanValue("App_Settings_Prefs_File", SILENT_MODE_ON_INI, false, true),
                    RVS.unixTimeToShowTime(StringEx.strToLong(GlobalOptionsController.getOptionStringValue("App_Settings_Prefs_File", SILENT_MODE_START_INI, "", true),
                            RVS.showTimeToUnix(ApplicationSettingsRepresentationController.getTimeFromHoursAndMinutes(23, 0)))),

                    RVS.unixTimeToShowTime(StringEx.strToLong(GlobalOptionsController.getOptionStringValue("App_Settings_Prefs_File", SILENT_MODE_END_INI, "", true),
                            RVS.showTimeToUnix(ApplicationSettingsRepresentationController.getTimeFromHoursAndMinutes(10, 0))))
            );

        } catch (Exception ex) {

            RVSLog.logExceptStackTrace(ex);
            RVSLog.logError(TAG_FOR_LOG, "getSilentModeParamsFromIni", ex);
        }

    }


    /**
     * Static silent-hours settings written by setSilentTimePeriond and read by isSilentTime; only
     * the minute values that getTimeInMinutesFromMillis derives from them are compared.
     */
    private static boolean silentPeriodEnabled;
    private static long silentPeriodStartInMillis;
    private static long silentPeriodEndInMillis;


    /**
     * An instance method writing static fields, so it changes the result of the static
     * isSilentTime for every caller.
     */
    public void setSilentTimePeriond(boolean enabled, long silentTimePeriodStartInMillis, long silentTimePeriodEndInMillis){

        silentPeriodStartInMillis = silentTimePeriodStartInMillis;
        silentPeriodEndInMillis = silentTimePeriodEndInMillis;
        silentPeriodEnabled = enabled;
    }


    // >= 0 - сейчас "тихие часы", -1 - нет
    public static int isSilentTime() {


        // Reduces the current time, start and end to minutes through getTimeInMinutesFromMillis;
        // both range ends count as silent. Equal start and end return 1, which callers treat as
        // silent because they only test for a negative result. Example with start 1380 and end
        // 600: now 120 gives 0 (silent), now 720 lies strictly between 600 and 1380 and gives -1.
        if (silentPeriodEnabled) { // Если режим "Тихих часов" активирован ...

            int nowTimeInMinutes = ApplicationSettingsRepresentationController.getTimeInMinutesFromMillis(Calendar.getInstance().getTimeInMillis());

            int silentPeriodStartInMinutes = ApplicationSettingsRepresentationController.getTimeInMinutesFromMillis(silentPeriodStartInMillis);
            int silentPeriodEndInMinutes = ApplicationSettingsRepresentationController.getTimeInMinutesFromMillis(silentPeriodEndInMillis);


            if (silentPeriodStartInMinutes == silentPeriodEndInMinutes) {

                return 1;
            }

            boolean isSilent;

            // Start greater than end: silent everywhere outside the open gap (end, start).
            // Otherwise silent inside the closed range: start 780 and end 840 make 780 and 840
            // silent but 841 not.
            if (silentPeriodStartInMinutes > silentPeriodEndInMinutes) {

                // Период переходит через полночь
                isSilent = !(nowTimeInMinutes > silentPeriodEndInMinutes && nowTimeInMinutes < silentPeriodStartInMinutes);

            } else {

                isSilent = !(silentPeriodStartInMinutes > nowTimeInMinutes || nowTimeInMinutes > silentPeriodEndInMinutes);
            }

            if (isSilent) {

                return 0;
            }
        }

        return -1;
    }


    /**
     * Result of getCaptionInfoForNotificationType: title and text for the system notification,
     * oneResult set when a single event produced specific text, and tagInfo, which
     * showNotificationForType passes into both pending intents. oneResultInfo is only initialised
     * to null.
     */
    private static class NotificationCaptionInfo {
        public String notificationTitle;
        public String notificationText;
        public boolean oneResult;
        public String oneResultInfo;
        public String tagInfo;
    }

    /**
     * Short label for log lines, e.g. MESSAGES_FROM_USER gives "ntype=msgs" and an unknown code 42
     * gives "ntype=42".
     */
    public static String notificationTypeAsStr(int notificationType) {


        String s = "?";

        switch (notificationType) {

            case (ApplicationNotificationManager.ALL_NOTIFICATIONS): s = String.format("ntype=%s", "all"); break;

            case (ApplicationNotificationManager.MESSAGES_FROM_USER): s = String.format("ntype=%s", "msgs"); break;

            case (ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM): s = String.format("ntype=%s", "important_forum"); break;

            case (ApplicationNotificationManager.MARK_REMINDERS_EXPIRED): s = String.format("ntype=%s", "mark_alarm");break;

            case (ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS): s = String.format("ntype=%s", "talvovan");break;

            case (ApplicationNotificationManager.APPLICATION_EVENTS): s = String.format("ntype=%s", "app_event");break;

            case (ApplicationNotificationManager.BOOT_NEEDED): s = String.format("ntype=%s", "boot");break;

            case (ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED): s = String.format("ntype=%s", "note_alarm");break;

            default: s = String.format("ntype=%s", String.valueOf(notificationType));

        }

        return s;
    }


    /**
     * Outcome of ElementNotificationInfo.actualize: dbRes compares the raw database events with
     * the previous call, visibleRes compares the filtered events, both as ElementNotificationInfo
     * change codes. actualize always passes 0 for invisibleNewEventsCount.
     */
    public static class ActualizeResult {

        public int dbRes;
        public int visibleRes;
        public int invisibleNewEventsCount;

        public ActualizeResult(int dbResult, int visibleResult, int invisibleNewEventsCount) {

            this.dbRes = dbResult;
            this.visibleRes = visibleResult;

            this.invisibleNewEventsCount = invisibleNewEventsCount;
        }
    }


    /**
     * Tracks one element's events for one notification type. actualEvents holds the last database
     * snapshot (id to date or count) and visibleEvents the subset left after dropping postponed
     * and already-notified events; both are replaced on every actualize call. equals and hashCode
     * are not overridden, so sets of these objects compare by identity.
     */
    public static class ElementNotificationInfo {

        /**
         * Change codes from actualize: -2 empty before and after, -1 something before and nothing
         * now, 0 same set, 1 only removals, 2 at least one new or changed event.
         * updateNotificationsForDevice tallies them per type.
         */
        public static final int NOTHING_CHANGED_EMPTY = -2;
        public static final int CHANGED_TO_EMPTY = -1;
        public static final int NOTHING_CHANGED = 0;
        public static final int CHANGED_OLD = 1;
        public static final int CHANGED_NEW = 2;

        public int addNotificationId;
        public int notificationType;
        /**
         * Largest date seen during the last getActualEventsFromDB call, read by
         * getMaxActualEventDateForNotificationType.
         */
        public long maxActualEventDate;
        public Element notificationElement;
        public HashMap<RVS.ID, Integer> actualEvents;    // Актуальные события (из БД)
        public HashMap<RVS.ID, Integer> visibleEvents;   // События, оставшиеся после отсева отложенных и уже показанных

        /**
         * addNotificationId is kept for tag and caption helpers; setElementsForNotificationType
         * passes -1 for it.
         */
        public ElementNotificationInfo(Element element, int notificationType, int addNotificationId) {

            this.notificationElement = element;
            this.notificationType = notificationType;
            this.addNotificationId = addNotificationId;
            actualEvents = new HashMap<>();
            visibleEvents = new HashMap<>();

            maxActualEventDate = 0;

        }

        @Override
        public String toString() {

            String sElem = (notificationElement == null) ? "null" : notificationElement.toString();
            return String.format("eni:el=%s,t=%s", sElem, notificationTypeAsStr(notificationType));
        }

        // -------- вспомогательные методы --------------
        private final void invalidateMaxActualEventDate(int actualEventDate) {

            // Keeps the running maximum of event dates seen by getActualEventsFromDB, rows older
            // than the stored cutoff included; the int overload widens to long before comparing.
            if ((long) actualEventDate > maxActualEventDate) {

                maxActualEventDate = actualEventDate;
            }
        }


        /**
         * Long overload for element-supplied times such as dateAdd and
         * getNotificationLastTimeByType.
         */
        private final void invalidateMaxActualEventDate(long actualEventDate) {

            if (actualEventDate > maxActualEventDate) {

                maxActualEventDate = actualEventDate;
            }
        }


        // Возвращает актуальные события из БД для этого элемента
        private HashMap<RVS.ID, Integer> getActualEventsFromDB() {

            // Reset so the maximum reflects only this query. Every row updates it, but only rows
            // newer than the stored cutoff enter the map: with cutoff 1000 and dates 900 and 1200,
            // maxActualEventDate becomes 1200 while the map holds just the 1200 row.
            maxActualEventDate = 0;

            // Cutoff written by storeMaxActualEventDateForNotificationTypeToIni; 0 is the default
            // when nothing is stored, so then every event with a positive date passes.
            long lastNotifyTimeFromIni = ApplicationNotificationManager.getMaxActualEventDateForNotificationTypeFromIni(notificationType);

            HashMap<RVS.ID, Integer> newHashMap = new HashMap<>();
            // Unsupported types return an empty map after the reset, so their infos report no
            // events and a maximum of 0.
            if (!notificationTypeSupported(notificationType))

                return newHashMap;

            switch (notificationType) {

                // Two sources share one map: unread rows from MSGS (id in columns 0 and 1, date in
                // column 5) and unread push rows from MSG_PUSH (date in column 2). An id present
                // in both keeps the push row's date because that row is put last.
                case MESSAGES_FROM_USER: {

                    if (notificationElement != null) {
                        Cursor cur = null;
                        int idUser = notificationElement.getId();
                        try {
                            cur = DB.makeRawQuery(Tables.MSGS.getAllUnreadMessagesFromUser(idUser));
                            if ((cur != null) && (cur.moveToFirst())) {
                                do {
                                    int serID = cur.getInt(0);
                                    int numID = cur.getInt(1);
                                    int date =  cur.getInt(5);

                                    invalidateMaxActualEventDate(date);
                                    if (date > lastNotifyTimeFromIni) {

                                        RVS.ID id = new RVS.ID(serID, numID);
                                        newHashMap.put(id, date);
                                    }
                                }
                                while (cur.moveToNext());
                            }

                        }
                        finally {
                            // Closing in finally releases the cursor even if reading a column
                            // throws; the same variable is then reused for the push query.
                            if (cur != null) {
                                cur.close();
                            }
                        }

                        // .. И В ТАБЛИЦЕ ДЛЯ PUSH-Уведомлений о сообщениях
                        try {
                            cur = DB.makeRawQuery(Tables.MSG_PUSH.getUserUnreadPushMessages(idUser));
                            if ((cur != null) && (cur.moveToFirst())) {
                                do {
                                    int serID = cur.getInt(0);
                                    int numID = cur.getInt(1);
                                    int date = cur.getInt(2);
                                    invalidateMaxActualEventDate(date);
                                    if (date > lastNotifyTimeFromIni) {
                                        RVS.ID id = new RVS.ID(serID, numID);
                                        newHashMap.put(id, date);
                                    }
                                } while (cur.moveToNext());
                            }
                        }
                        finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                    }
                    break;
                }

                // Здесь нам надо вернуть список актуальных событий ->
                //   Message.ID c Date > чем из соответствующей строки из Ini
                case IMPORTANT_MESSAGES_IN_FORUM: {

                     // notificationElement - это Element, который является форумом [Channel]
                    if ((notificationElement != null) && (ForumInfo.isForumForElementVisible(notificationElement))) {

                         Cursor cursor = null;

                        try {

                            // Unread important messages for the forum element's id and cat id,
                            // date in column 2. The whole query is skipped when ForumInfo reports
                            // the forum as not visible, which leaves the map empty.
                            cursor = DB.makeRawQuery(Tables.FORUM_MESSAGES.getAllUnreadImportantMessages(notificationElement.getId(), notificationElement.getCatId()));
                            if ((cursor != null) && (cursor.moveToFirst())) {

                                do {

                                    int serId = cursor.getInt(0);
                                    int numId = cursor.getInt(1);
                                    int date = cursor.getInt(2);
                                    invalidateMaxActualEventDate(date);
                                    if (date > lastNotifyTimeFromIni) {

                                        RVS.ID id = new RVS.ID(serId, numId);
                                        newHashMap.put(id, date);
                                    }
                                }
                                while (cursor.moveToNext());

                            }
                        }
                        finally {

                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    break;
                }


                case MARK_REMINDERS_EXPIRED: {
                    if (notificationElement != null) {

                        Cursor cur = null;
                        try {

                            // Expired reminders for the element's cat id and id; columns 0 and 1
                            // form the event id and column 12 holds the date.
                            cur = DB.makeRawQuery(Tables.MARKS.getAllExpiredRemindersForElement(notificationElement.getCatId(), notificationElement.getId()));
                            if ((cur != null) && (cur.moveToFirst())) {
                                do {
                                    int serID = cur.getInt(0);
                                    int numID = cur.getInt(1);
                                    int date = cur.getInt(12);
                                    invalidateMaxActualEventDate(date);
                                    if (date > lastNotifyTimeFromIni) {

                                        RVS.ID id = new RVS.ID(serID, numID);
                                        newHashMap.put(id, date);
                                    }
                                }
                                while (cur.moveToNext());
                            }
                        }
                        finally {

                            if (cur != null) {

                                cur.close();
                            }
                        }
                    }
                    break;
                }

                case TALVOVAN_NOTIFICATIONS: {

                    // Only TalvovanNotificationElement instances contribute. The key is built from
                    // cat id and element id and the value is the element's count, not a date, so
                    // actualize sees a change when the count changes; dateAdd drives the maximum
                    // and the cutoff test.
                    if (notificationElement instanceof Element.TalvovanNotificationElement) {

                        int countForNotification = notificationElement.getNotificationCountByType(TALVOVAN_NOTIFICATIONS);
                        long timeForNotification = ((Element.TalvovanNotificationElement) notificationElement).dateAdd;

                        invalidateMaxActualEventDate(timeForNotification);
                        if (countForNotification > 0) {
                            if (timeForNotification > lastNotifyTimeFromIni) {

                                RVS.ID id = new RVS.ID(notificationElement.getCatId(), notificationElement.getId());
                                newHashMap.put(id, countForNotification);
                            }
                        }
                    }
                    break;
                }

                // "app_event"
                case APPLICATION_EVENTS: {
                    // Пока просто, если надо, пополняем объект событием для него...
                    if (notificationElement instanceof Element.TalvovanSettingsElement) {

                        // The value is whatever getNotificationCountByType returns for
                        // APPLICATION_EVENTS, keyed by cat id and id; this branch neither updates
                        // maxActualEventDate nor checks the cutoff.
                        int dateForNotification = ((Element.TalvovanSettingsElement) notificationElement).getNotificationCountByType(APPLICATION_EVENTS);
                        if (dateForNotification > 0) {

                            RVS.ID id = new RVS.ID(notificationElement.getCatId(), notificationElement.getId());
                            newHashMap.put(id, dateForNotification);
                        }
                    }
                    break;
                }

                // A fixed event keyed (0, 0) with value 0, so a BOOT_NEEDED info has one actual
                // event regardless of the database.
                case BOOT_NEEDED: { /// Плацебо

                    newHashMap.put(new RVS.ID(0, 0), 0);

                    break;
                }

                case NOTE_REMINDERS_EXPIRED: {
                    // Key is the element's cat id and id and the value the reminder count from
                    // getReminderStatusByType; the time from getNotificationLastTimeByType is only
                    // read when that count is positive, and then feeds both the maximum and the
                    // cutoff test.
                    if (notificationElement instanceof Element.NoteElement) { // Пока Заметка оБЯЗАТЕЛЬНО д.б.


                        int reminderCount = notificationElement.getReminderStatusByType(NOTE_REMINDERS_EXPIRED);

                        if (reminderCount > 0)  {

                            long timeForNotification = notificationElement.getNotificationLastTimeByType(NOTE_REMINDERS_EXPIRED);
                            invalidateMaxActualEventDate(timeForNotification);
                            if (timeForNotification > lastNotifyTimeFromIni) {

                                RVS.ID id = new RVS.ID(notificationElement.getCatId(), notificationElement.getId());
                                newHashMap.put(id, reminderCount);
                            }
                        }
                    }

                    break;
                }

            }

            return newHashMap;
        }

        /**
         * Number of actual events that are neither postponed nor already notified, used for
         * counters and list filtering. An element-level postponement, or an empty postponed-events
         * set for the type (meaning the whole type is postponed), returns 0 at once. Example:
         * actualEvents {A:100, B:200} with A at 100 in the notified set gives 2 - 1 = 1.
         */
        public int getActualCount() {

            if (notificationForElementPostponed(notificationType, notificationElement)) {

                return 0;
            }

            HashSet<NotificationEventInfo> postponedEvents = postponedEventsForNotificationType(notificationType);

            if (postponedEvents != null && postponedEvents.size() == 0) {

                return 0;
            }

            // Loads the stored notified list, merges it into the in-memory eventsAlreadyNotified
            // and uses the merged set, so events notified in an earlier process run are excluded
            // too.
            HashSet<NotificationEventInfo> alreadyNotifiedInstances = getAlreadyNotifiedInfosForNotificationTypeFromIni(notificationType);
            ApplicationNotificationManager.putEventsToAlreadyNotified(notificationType, alreadyNotifiedInstances);
            alreadyNotifiedInstances = ApplicationNotificationManager.eventsAlreadyNotified.get(notificationType);


            int resultCount = actualEvents.size();
            synchronized (actualEvents) {

                for (Map.Entry<RVS.ID, Integer> eventEntry : actualEvents.entrySet()) {

                    RVS.ID actualEventId = eventEntry.getKey();
                    Integer actualEventDate = eventEntry.getValue();

                    // Events match by ids, type and time together, so the same id with a different
                    // date counts as new again. The Integer value widens to the long eventTime.
                    NotificationEventInfo simpleEventInfo = new NotificationEventInfo(actualEventId.serID, actualEventId.numID, notificationType, actualEventDate);

                    if ((postponedEvents != null && postponedEvents.contains(simpleEventInfo)) || (alreadyNotifiedInstances != null && alreadyNotifiedInstances.contains(simpleEventInfo))) {

                        resultCount--;
                    }
                }
            }

            return resultCount;
        }

        public int getVisibleCount() {

            return visibleEvents.size();
        }


        /**
         * Filters a working copy of fresh events in place before it becomes visibleEvents.
         * Postponed events are removed and recorded as notified, so they stay hidden after the
         * postponement is lifted unless the record is cleared or their date changes;
         * already-notified events are just removed. The finally block writes the merged in-memory
         * notified set back to storage on every exit, the early return included.
         */
        private void removePostponedAndNotifiedEvents(@Nullable HashMap<RVS.ID, Integer> forumNewEvents) {

            if (forumNewEvents == null || forumNewEvents.size() == 0) {
                return;
            }

            HashSet<NotificationEventInfo> alreadyNotifiedEventInfos = ApplicationNotificationManager.getAlreadyNotifiedInfosForNotificationTypeFromIni(notificationType);
            ApplicationNotificationManager.putEventsToAlreadyNotified(notificationType, alreadyNotifiedEventInfos);

            try {

                // Если отложен весь элемент - все его события считаются уже показанными
                boolean notificationForElementPostponed = ApplicationNotificationManager.notificationForElementPostponed(notificationType, notificationElement);
                // With the element postponed, every fresh event is marked notified and the map
                // emptied, so visibleEvents becomes empty and the caption code sees no events for
                // it.
                if (notificationForElementPostponed) {

                    ApplicationNotificationManager.putEventsToAlreadyNotified(notificationType, forumNewEvents);
                    forumNewEvents.clear();
                    return;
                }

                Iterator<Map.Entry<RVS.ID, Integer>> iterator = forumNewEvents.entrySet().iterator();
                if (iterator == null) {

                    return;
                }

                // Removal goes through the iterator, which lets entries leave the HashMap during
                // iteration without a ConcurrentModificationException.
                while (iterator.hasNext()) {

                    Map.Entry<RVS.ID, Integer> postponedEvent = iterator.next();

                    boolean postponed = ApplicationNotificationManager.notificationEventPostponed(notificationType, postponedEvent.getKey(), postponedEvent.getValue());
                    if (postponed) {

                        iterator.remove();

                        ApplicationNotificationManager.putEventToAlreadyNotified(notificationType, postponedEvent.getKey(), postponedEvent.getValue());
                        continue;
                    }

                    boolean eventAlreadyNotified = ApplicationNotificationManager.eventAlreadyNotified(notificationType, postponedEvent.getKey(), postponedEvent.getValue());
                    if (eventAlreadyNotified) {
                        iterator.remove();
                    }
                }

            }
            finally {

                ApplicationNotificationManager.storeAlreadyNotifiedInfosForNotificationTypeToIni(notificationType,  ApplicationNotificationManager.eventsAlreadyNotified.get(notificationType));
            }

        }


        // Сравнивает свежие события из БД с ранее видимыми и ранее актуальными событиями
        public ActualizeResult actualize() {

            // Works in three phases: a fresh database map, a filtered copy for visibility, then
            // two comparisons against the previous snapshots. The copy is filtered so that map
            // keeps every actual event for the database comparison and for actualEvents.
            // updateNotificationsForDevice calls this under the notifications lock.
            HashMap<RVS.ID, Integer> map = this.getActualEventsFromDB();

            HashMap<RVS.ID, Integer> eventsToBeNotifiedMap = new HashMap<>();
            eventsToBeNotifiedMap.putAll(map);

            removePostponedAndNotifiedEvents(eventsToBeNotifiedMap);
            int amount = eventsToBeNotifiedMap.size();

            int dbChangeType = ApplicationNotificationManager.ElementNotificationInfo.NOTHING_CHANGED;
            int visibleChangeType = ApplicationNotificationManager.ElementNotificationInfo.NOTHING_CHANGED;

            try {

                // Visible comparison: nothing left gives -2 or -1 depending on whether anything
                // was visible before; with nothing visible before, any event gives CHANGED_NEW.
                if (amount == 0) {

                    if (visibleEvents.size() == 0) {

                        visibleChangeType = ApplicationNotificationManager.ElementNotificationInfo.NOTHING_CHANGED_EMPTY;
                    }
                    else {

                        visibleChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_TO_EMPTY;
                    }
                }
                else {

                    if (visibleEvents.size() == 0) {

                        visibleChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_NEW;
                    }
                    else {

                        // Each filtered event must exist in visibleEvents with the same value, and
                        // the first mismatch means CHANGED_NEW. If all match, equal counts give
                        // NOTHING_CHANGED and fewer give CHANGED_OLD. Example: visible {A:10,
                        // B:20} and now {A:10} gives visAmount 1 against size 2, so CHANGED_OLD;
                        // now {A:10, C:30} gives CHANGED_NEW.
                        synchronized (visibleEvents) {
                            boolean realChangedFound = false;
                            int visAmount = 0;

                            // Проверяем, что ВИДИМЫЕ события НЕ ИЗМЕНИЛИСЬ (ид>ид, дата>дата)
                            for (HashMap.Entry<RVS.ID, Integer> actualEventEntry : eventsToBeNotifiedMap.entrySet()) {

                                if (actualEventEntry == null)
                                    continue;

                                Integer visibleDateForId = visibleEvents.get(actualEventEntry.getKey());
                                if (visibleDateForId == null || !visibleDateForId.equals(actualEventEntry.getValue())) {

                                    realChangedFound = true;
                                    break;
                                }

                                visAmount++;
                            }

                            if (realChangedFound)
                                visibleChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_NEW;
                            else if (visAmount == visibleEvents.size())
                                visibleChangeType = ApplicationNotificationManager.ElementNotificationInfo.NOTHING_CHANGED;
                            else
                                visibleChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_OLD;
                        }
                    }
                }
            }
            finally {

                // Replaced in finally so the next call compares against this snapshot even if
                // classification throws.
                visibleEvents.clear();
                visibleEvents.putAll(eventsToBeNotifiedMap);
            }


            try {

                // Database comparison uses the same rules on the unfiltered map against
                // actualEvents, so a new event that is postponed or already notified still counts
                // as a database change while visibleRes stays unchanged.
                if (map.size() != 0) {

                    if (actualEvents.size() == 0) {

                        // Если ранее не было ни одного, значит пополнилось
                        dbChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_NEW;
                    } else {

                        synchronized (actualEvents) {

                            int differencialAmount = 0;

                            boolean realChangedFound = false;


                            for (HashMap.Entry<RVS.ID, Integer> actualDBEventEntry : map.entrySet()) {

                                if (actualDBEventEntry == null)
                                    continue;


                                Integer actualDBEventInfo = actualEvents.get(actualDBEventEntry.getKey());


                                if ((actualDBEventInfo != null) && (actualDBEventInfo.equals(actualDBEventEntry.getValue()))) {

                                    differencialAmount++;
                                } else {

                                    realChangedFound = true;
                                    break;
                                }
                            }

                            if (realChangedFound)// Есть новые события (id-шники, даты которых отличаются от actualEvents или их нет)
                                dbChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_NEW;
                            else {

                                if (differencialAmount == actualEvents.size()) // Никаких изменений не произошло
                                    dbChangeType = ApplicationNotificationManager.ElementNotificationInfo.NOTHING_CHANGED;
                                else// Часть прежних событий пропала
                                    dbChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_OLD;
                            }
                        }
                    }
                } else {


                    // Если теперь ничего нет, а раньше что-то было
                    if (actualEvents.size() != 0) {

                        dbChangeType = ApplicationNotificationManager.ElementNotificationInfo.CHANGED_TO_EMPTY;
                    } else {

                        dbChangeType = ApplicationNotificationManager.ElementNotificationInfo.NOTHING_CHANGED_EMPTY; // (кейс для случая - 0, 0)
                    }
                }
            }
            finally {
                // Logs the old and new snapshots before actualEvents is replaced with the fresh
                // map, again in finally so the swap always happens.
                String elId = (notificationElement == null) ? "null" : notificationElement.toString();
                RVS.logForDevelopment(TAG_FOR_LOG, String.format("act t:%s,e:%s,o:%s -> n:%s, dbres=%d, visres=%d", ApplicationNotificationManager.notificationTypeAsStr(notificationType), elId, actualEvents.toString(), map.toString(), dbChangeType, visibleChangeType));

                actualEvents.clear();
                actualEvents.putAll(map);
            }

            ActualizeResult actualizeResult = new ActualizeResult(dbChangeType, visibleChangeType, 0);

            return actualizeResult;
        }
    }



    /**
     * Orders infos for display: null infos and infos without an element go last, the rest by view
     * name ignoring case, with a null view name treated as empty. Used by
     * getActualElementNotificationInfosForType.
     */
    public static final class ElementNotificationInfosComparator implements Comparator<ElementNotificationInfo> {

        @Override
        public int compare(ElementNotificationInfo ni1, ElementNotificationInfo ni2) {
            if (ni1 == null && ni2 == null)
                return 0;
            if (ni2 == null) {
                return -1;
            }
            if (ni1 == null) {
                return 1;
            }

            if (ni1.notificationElement == null && ni2.notificationElement == null)
                return 0;


            if (ni2.notificationElement == null) {
                return -1;
            }
            if (ni1.notificationElement == null) {
                return 1;
            }

            String el1ViewName = StringEx.strDef(ni1.notificationElement.getViewName(), "");
            String el2ViewName = StringEx.strDef(ni2.notificationElement.getViewName(), "");


            int result = el1ViewName.compareToIgnoreCase(el2ViewName);

            return result;
        }
    }


    /**
     * Record of one notification source, keyed by element or, for push messages, by notification
     * id (infoObjectElement may then be null). lastCount and countWhenAdded start equal; isActual,
     * mustBeCancelled and mustBeShown are flags read by callers.
     */
    public static class NotificationInfo {

        /**
         * Last time value logged by logAccordingToLastTime; 0 until the first log line.
         */
        public long lastTimeLogged;

        public Element infoObjectElement;
        public int infoObjectType;
        public int infoNotificationId;
        public boolean postponed;
        public long infoDateAdd;

        public int lastCount;

        public boolean isActual;
        public boolean mustBeCancelled;
        public boolean mustBeShown;

        public int countWhenAdded;


        /**
         * countWhenAdded comes from the element's count for this type, and isActual turns false
         * when it is not positive; without an element it is 1, or 0 for a negative id. A dateAdd
         * of 0 is replaced with NClient.getCurrentTimeForServer.
         */
        public NotificationInfo(Element infoObjectElement, int infoObjectType, long dateAdd, int notificationId) {
            lastTimeLogged = 0;
            this.infoObjectElement = infoObjectElement;
            this.infoObjectType = infoObjectType;
            this.infoNotificationId = notificationId;

            this.isActual = true;
            this.mustBeCancelled = false;
            this.mustBeShown = true;


            if (infoObjectElement != null) {

                countWhenAdded = infoObjectElement.getNotificationCountByType(infoObjectType);
                isActual = (countWhenAdded <= 0) ? false : true;
            } else {

                countWhenAdded = (infoNotificationId < 0) ? 0 : 1;
            }
            lastCount = countWhenAdded;


            this.infoDateAdd = dateAdd;
            if (dateAdd == 0) {

                infoDateAdd = NClient.getCurrentTimeForServer();
            }


            this.postponed = false;
        }


        /**
         * Starts with the type code: BOOT_NEEDED gives "6:0:0:-3", push messages "100:0:0:" plus
         * the id, and other types append id and cat id, e.g. type 1 with element 42 in cat 2 gives
         * "1:42:2". Without an element the default case leaves just the type.
         */
        public String getTagForNotificationItem() {

            String res = "";
            res = String.valueOf(infoObjectType);

            switch (infoObjectType) {

                case (BOOT_NEEDED): {

                    res += ":0:0:-3";
                    break;

                }

                case MESSAGES_FROM_USER_PUSH: {

                    res += ":0:0:" + String.valueOf(infoNotificationId);
                    break;
                }

                default: {
                    if (infoObjectElement != null) {
                        res += String.format(":%d:%d", infoObjectElement.getId(), infoObjectElement.getCatId());
                    }

                }
            }

            return res;
        }

        public String getTextForNotificationItem() {
            return getTextForNotificationItem(false);
        }

        /**
         * Caption for one list row; nowrap selects the short form. For MESSAGES_FROM_USER a User
         * shows lastName and " (n)" in short form and the view name with the unread suffix
         * otherwise, while push elements always show userCaption. Types without a case, or a null
         * element other than push, give an empty string.
         */
        public String getTextForNotificationItem(boolean nowrap) {

            StringBuilder idCaption = new StringBuilder();
            if (infoObjectElement != null) {

                switch (infoObjectType) {

                    case (ApplicationNotificationManager.MESSAGES_FROM_USER): {

                        boolean captionSet = false;
                        if (infoObjectElement instanceof User) {

                            if (nowrap == true) {
                                idCaption.append(((User) infoObjectElement).lastName);
                                captionSet = true;
                            }
                        }
                        else if (infoObjectElement instanceof Element.PushNotificationElement) {

                            idCaption.append(((Element.PushNotificationElement) infoObjectElement).userCaption);
                            captionSet = true;
                        }

                        if (!captionSet) {
                            idCaption.append(infoObjectElement.getViewName());
                        }

                        if (nowrap)
                            idCaption.append(String.format(" (%s)", String.valueOf(infoObjectElement.getNotificationCountByType(infoObjectType))));
                        else
                            idCaption.append(String.format(" (непрочитано: %s)", String.valueOf(infoObjectElement.getNotificationCountByType(infoObjectType))));
                        break;
                    }

                    case (ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM): {

                        idCaption.append(infoObjectElement.getViewName());

                        if (nowrap)
                            idCaption.append(String.format(" (в: %s)", String.valueOf(infoObjectElement.getNotificationCountByType(infoObjectType))));
                        else
                            idCaption.append(String.format(" (важных: %s)", String.valueOf(infoObjectElement.getNotificationCountByType(infoObjectType))));
                        break;
                    }

                    case (ApplicationNotificationManager.MARK_REMINDERS_EXPIRED):
                    case (ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED): {

                        // Short form adds only the user's lastName for cat 2 or a prefixed note
                        // name for cat -10, and nothing for other cat ids; the long form always
                        // ends with the view name.
                        if (nowrap) {


                            switch (infoObjectElement.getCatId()) {

                                case 2: {

                                    if (infoObjectElement instanceof User) {

                                        idCaption.append(((User) infoObjectElement).lastName);
                                    }
                                    break;
                                }

                                case -10: {

                                    idCaption.append("Заметка:");
                                    idCaption.append(infoObjectElement.getViewName());
                                    break;
                                }


                            }

                        } else {
                            idCaption.append("Напоминание к ");
                            switch (infoObjectElement.getCatId()) {

                                case 2: {

                                    idCaption.append("пользователю ");
                                    break;
                                }

                                case -10: {

                                    idCaption.append("заметке ");
                                    break;
                                }
                            }
                            idCaption.append(infoObjectElement.getViewName());
                        }
                        break;
                    }

                    case (ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS): {

                        String notificationText = infoObjectElement.getViewName();
                        if (nowrap)
                            notificationText = BBCode.getPlainTextOfMsgForNotification(notificationText);
                        idCaption.append(notificationText);
                        break;
                    }
                    case (ApplicationNotificationManager.BOOT_NEEDED): {

                        idCaption.append("Авторизация");
                        break;
                    }

                    case (ApplicationNotificationManager.APPLICATION_EVENTS): {
                        if (infoObjectElement instanceof Element.TalvovanSettingsElement) {

                            String sEventName = "";
                            // Only the BIM_VERSION settings type produces text; any other leaves
                            // the caption empty.
                            if (((Element.TalvovanSettingsElement) infoObjectElement).settingsType.equals("BIM_VERSION")) {

                                sEventName = "Появилась новая версия!";
                            }
                            idCaption.append(sEventName);
                        }
                        break;
                    }
                }
            } else if (infoObjectType == MESSAGES_FROM_USER_PUSH) {
                idCaption.append("Push для id=" + String.valueOf(infoNotificationId));
            }
            return idCaption.toString();
        }

        /**
         * Returns 0 while postponed; BOOT_NEEDED counts 1, push counts 1 unless its id is
         * negative, and other types ask the element, giving 0 without one.
         */
        public int getNotificationCount() {

            int countForElement = 0;
            if (postponed) {
                return 0;
            }

            switch (infoObjectType) {
                case BOOT_NEEDED: {
                    countForElement = 1;
                    break;
                }

                case MESSAGES_FROM_USER_PUSH: {
                    countForElement = 1;
                    if (infoNotificationId < 0) {

                        countForElement = 0;
                    }
                    break;
                }

                default: {
                    if (infoObjectElement != null) {

                        countForElement = infoObjectElement.getNotificationCountByType(infoObjectType);
                    }
                }
            }

            return countForElement;
        }

        /**
         * The default of 1 is kept for BOOT_NEEDED and non-negative push ids; other types take the
         * element's last time or 0. A positive value is raised to infoDateAdd: element time 500
         * with infoDateAdd 800 gives 800, while 0 stays 0.
         */
        public long getNotificationLastTime() {
            long lastTimeValue = 1;


            switch (infoObjectType) {

                case (BOOT_NEEDED):
                    break;

                case (MESSAGES_FROM_USER_PUSH):

                    if (infoNotificationId < 0) {
                        lastTimeValue = 0;
                    }
                    break;


                default: {

                    if (infoObjectElement != null) {
                        lastTimeValue = infoObjectElement.getNotificationLastTimeByType(infoObjectType);
                    } else {

                        lastTimeValue = 0;
                    }
                }
            }

            if (lastTimeValue > 0) {

                lastTimeValue = Math.max(lastTimeValue, infoDateAdd);
            }

            return lastTimeValue;
        }

        /**
         * Requires the same type; push records then match by notification id and all others by
         * element through StringEx.objectsEqual. hashCode picks the matching field through
         * getIdForHash, so equal push records hash alike, and so do equal element records when
         * their elements share an id.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) {

                return true;
            }

            if ((o == null) || (getClass() != o.getClass())) {

                return false;
            }

            NotificationInfo that = (NotificationInfo) o;

            if (infoObjectType != that.infoObjectType) {
                return false;
            }


            boolean res = false;
            switch (infoObjectType) {

                case MESSAGES_FROM_USER_PUSH: {

                    res = infoNotificationId == that.infoNotificationId;
                    break;

                }

                default: {

                    res = StringEx.objectsEqual(infoObjectElement, that.infoObjectElement);
                }
            }

            return res;
        }

        // Исходя из типа для hashCode надо использовать разные поля
        public int getIdForHash() {


            int idForHash = 0;
            switch (infoObjectType) {

                case (MESSAGES_FROM_USER_PUSH):

                    idForHash = infoNotificationId;
                    break;


                default: {

                    if (infoObjectElement != null) {
                        idForHash = infoObjectElement.getId();
                    }
                }
            }

            return idForHash;


        }

        /**
         * Example: element id 5 and type 1 give 5 * 31 + 1 = 156.
         */
        @Override
        public int hashCode() {

            int idForHash = getIdForHash();
            return idForHash * 31 + infoObjectType;
        }

        /**
         * Compares by element when this record has one, otherwise by notification id; a record
         * with an element never matches on id alone.
         */
        public boolean containsElemOrId(Element element, int notificationId) {

            boolean res = false;
            if (infoObjectElement != null) {

                res = infoObjectElement.equals(element);
            } else {

                res = infoNotificationId == notificationId;
            }

            return res;
        }

        public String getReport() {
            String sElem = (infoObjectElement == null) ? "null" : infoObjectElement.toString();
            return String.format("%s %s", notificationTypeAsStr(infoObjectType), sElem);
        }


        /**
         * Logs only when updatedLastTime differs from the last logged value, so repeated refreshes
         * with the same time stay quiet. Messages, forum and mark-reminder types also get a line
         * tagged {anminfo} with the count.
         */
        public void logAccordingToLastTime(long dateForNotify, long updatedLastTime, int count) {

            if ((lastTimeLogged == 0) || (lastTimeLogged != updatedLastTime)) {

                this.lastTimeLogged = updatedLastTime;

                String sBizLogMsgInfo = "";
                switch (infoObjectType) {
                    case (MESSAGES_FROM_USER):
                    case (IMPORTANT_MESSAGES_IN_FORUM):
                    case (MARK_REMINDERS_EXPIRED): {
                        sBizLogMsgInfo = "{anminfo}";
                        RVSLog.logInfo("APPNC", sBizLogMsgInfo + getReport() + " -> " + String.valueOf(count));
                        break;
                    }
                }

                RVSLog.logInfo("APPNC", getReport() + " new_events=" + String.valueOf(count) + " last_time=" + String.valueOf(updatedLastTime) );

            }
        }
    }


    /**
     * Identity of one event for postponement and already-notified tracking: ids, a type code and
     * the event time. Every construction in this class passes the notification type as
     * notificationId. equals compares all four fields, and hashCode hashes the same four formatted
     * as "serId:numId:notificationId:eventTime", the shape also used in storage.
     */
    public static class NotificationEventInfo {

        public int serId;
        public int numId;
        public int notificationId;
        public long eventTime;

        private RVS.ID event;// Дополнительный объект, создаваемый по требованию

        public NotificationEventInfo(int serId, int numId, int notificationId, long eventTime) {

            this.serId = serId;
            this.numId = numId;
            this.notificationId = notificationId;
            this.eventTime = eventTime;
        }


        /**
         * Creates the RVS.ID on the first call and returns that same object afterwards.
         */
        public RVS.ID getEvent() {

            if (event == null) {

                event = new RVS.ID(serId, numId);
            }
            return event;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            NotificationEventInfo that = (NotificationEventInfo) o;

            return notificationId == that.notificationId
                    && serId == that.serId
                    && numId == that.numId
                    && eventTime == that.eventTime;
        }

        @Override
        public int hashCode() {

            String stringPresentationOfEventInfo = String.format("%d:%d:%d:%d", serId, numId, notificationId, eventTime);

            return stringPresentationOfEventInfo.hashCode();
        }
    }

    /**
     * Badge total computed from database tables rather than from the in-memory infos: unread and
     * push messages, important forum messages and forum push messages of visible forums only,
     * reminders expired as of the current Unix time in seconds, and important unread UCB messages.
     * Postponement and already-notified filtering don't apply here.
     */
    public static int getAllNewEventsCount() {
        int res = 0;

        // 1 сообщения
        res += Tables.MSGS.getTotalUnreadMessagesCount();
        res += Tables.MSG_PUSH.getPushMessagesCount();

        // 2 важное в форуме

        Cursor cur = null;
        try {

            cur = DB.makeRawQuery(Tables.FORUM_MESSAGES.getNewCountImportantForAll(0));
            if ((cur != null) && (cur.moveToFirst())) {
                do {
                    int ncId = cur.getInt(0);
                    int catId = cur.getInt(1);
                    int countNotif = cur.getInt(2);
                    // Rows need a positive id or cat id and a non-zero count; the element is
                    // resolved through Container to check forum visibility before its count is
                    // added.
                    if ((ncId > 0) || (catId > 0)) {
                        if (countNotif != 0) {
                            Element element = Container.ensureElementByID(ncId, catId);
                            if (ForumInfo.isForumForElementVisible(element)) {
                                res += countNotif;
                            }
                        }
                    }
                }
                while (cur.moveToNext());
            }
        }
        finally {

            if (cur != null)
                cur.close();
        }

        // Same row shape and visibility filter for forum push messages; cur is reused after the
        // previous close.
        try {

            cur = DB.makeRawQuery(Tables.FORUM_MSG_PUSH.getForumUnreadPushMessagesCount());
            if ((cur != null) && (cur.moveToFirst())) {
                do {
                    int ncId = cur.getInt(0);
                    int catId = cur.getInt(1);
                    int countNotif = cur.getInt(2);
                    if ((ncId > 0) || (catId > 0)) {
                        if (countNotif != 0) {
                            Element element = Container.ensureElementByID(ncId, catId);
                            if (ForumInfo.isForumForElementVisible(element)) {
                                res += countNotif;
                            }
                        }
                    }
                }
                while (cur.moveToNext());
            }
        }
        finally {

            if (cur != null)
                cur.close();

        }


        // 3 напоминания
        res += Tables.MARKS.getExpiredRemindersCount((int) (System.currentTimeMillis() / 1000));

        // 4 важные уведомления
        res += Tables.UCBMSG.getImportantUnreadUCBMsgsCount();

        return res;
    }

    /**
     * Sums getActualCount over each supported type in notifications under its lock;
     * NOTE_REMINDERS_EXPIRED is logged but left out of the total. An exception is logged and the
     * partial count returned.
     */
    public static int getAllActiveNotificationsCount() {

        int count = 0;

        try {

            synchronized (notifications) {

                for (HashMap.Entry<Integer, HashSet<ElementNotificationInfo>> eventEntry : notifications.entrySet()) {

                    Integer notificationType = eventEntry.getKey();
                    if ((notificationType == null) || (!notificationTypeSupported(notificationType))) {

                        continue;
                    }

                    HashSet<ApplicationNotificationManager.ElementNotificationInfo> notificationInfos = eventEntry.getValue();
                    if (notificationInfos == null || notificationInfos.size() == 0) {

                        continue;
                    }

                    int globalCount = 0;
                    for (ApplicationNotificationManager.ElementNotificationInfo eni : notificationInfos) {

                        if (eni != null) {
                            globalCount += eni.getActualCount();
                        }
                    }

                    RVSLog.logWarning(ApplicationNotificationManager.TAG_FOR_LOG, String.format("NotificationCount:%s->%d", ApplicationNotificationManager.notificationTypeAsStr(notificationType), globalCount));

                    if (notificationType.intValue() != ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED) {
                        count = count + globalCount;
                    }
                }
            }
        } catch (Exception e) {

            RVSLog.logExceptStackTrace(e);

            RVSLog.logError(ApplicationNotificationManager.TAG_FOR_LOG, "getAllActiveNotificationsCount", e);

        }

        return count;
    }


    /**
     * Single shared task created on first use; every badge request posts this same instance.
     */
    public static Runnable setApplicationNotificationsCountRunnable = null;

    // Обновляет счётчик на иконке приложения (с задержкой)
    public static void invalidateApplicationBadgeCount(String reason) {

        RVSLog.logInfo(TAG_FOR_LOG, String.format("badge_count <%s>", StringEx.strDef(reason, "(empty)")));

        if (setApplicationNotificationsCountRunnable == null) {

            // The count is computed when the task runs, not when it is scheduled. If the server
            // rejected the user's authentication the badge is set to 0 instead; exceptions from
            // applyCountOrThrow are ignored.
            setApplicationNotificationsCountRunnable = new Runnable() {
                @Override
                public void run() {

                    int allNewEventsCount = getAllNewEventsCount();
                    RVSLog.logInfo(TAG_FOR_LOG, String.format("icon_set_count->%d", allNewEventsCount));

                    try {

                        if (RVS.userAuthFailedByServer()) {

                            ShortcutBadger.applyCountOrThrow(ApplicationCustom.getAppContext(), 0);
                            return;
                        }

                        ShortcutBadger.applyCountOrThrow(ApplicationCustom.getAppContext(), allNewEventsCount);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public String toString() {
                    return "ANM.setApplicationNotificationsCountRunnable";
                }
            };
        }

        // Scheduled on OneThread with 100 as the postpone argument rather than run inline.
        OneThread.addTaskPostpone(setApplicationNotificationsCountRunnable, 100);
    }


    /**
     * Nesting depth of batch updates. While positive, update and invalidate tasks return early and
     * postpone or activate calls skip their refresh.
     */
    private static int notificationsUpdateCount = 0;

    public static void beginNotificationsUpdate() {

        notificationsUpdateCount++;

    }


    /**
     * Decrements and, once the count reaches 0 or below, clamps it to 0 and schedules a refresh of
     * all types. Example: begin, begin, end leaves 1 and refreshes nothing; the next end
     * refreshes. An unmatched end also refreshes.
     */
    public static void endNotificationsUpdate() {

        notificationsUpdateCount--;

        if (notificationsUpdateCount <= 0) {

            notificationsUpdateCount = 0;

            updateNotificationsForDevice(ALL_NOTIFICATIONS, "endNotificationsUpdate");
        }

    }


    /**
     * Clears the four in-memory maps and every system notification of the app, then refreshes the
     * badge; stored cutoff dates and notified lists stay in storage. Invalidation tasks call this
     * when authentication failed.
     */
    public static void removeAllNotifications() {

        try {

            notifications.clear();
            postponedNotifications.clear();
            postponedEvents.clear();
            eventsAlreadyNotified.clear();

            NotificationManager notificationManager = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            // Обновляем количество сообщений в ApplicationBadge
            invalidateApplicationBadgeCount("removeAllNotifications");
        } catch (Exception ex) {

            RVSLog.logExceptStackTrace(ex);
            RVSLog.logError(TAG_FOR_LOG, "removeAllNotifications", ex);
        }

    }


    //--- Список типов нотификаций, которые считаются 'актуальными' (с непустыми списками)

    public static List<Integer> getActualNotificationTypes() {

        // Types with at least one actual event, ascending. The inner loop stops once the running
        // total is positive, since only presence matters.
        List<Integer> notificationTypes = new ArrayList<>();

        for (HashMap.Entry<Integer, HashSet<ElementNotificationInfo>> eventEntry : notifications.entrySet()) {

            Integer notificationType = eventEntry.getKey();
            if (notificationType == null || !notificationTypeSupported(notificationType)) {

                continue;
            }

            HashSet<ElementNotificationInfo> notificationElementInfos = eventEntry.getValue();
            if (notificationElementInfos == null || notificationElementInfos.size() == 0) {
                continue;
            }

            int elementInfosGlobalCount = 0;
            for (ApplicationNotificationManager.ElementNotificationInfo eni : notificationElementInfos) {

                if (eni != null) {

                    elementInfosGlobalCount += eni.getActualCount();
                }

                if (elementInfosGlobalCount > 0) {
                    break; // Если есть хотя бы 1 активное/актуальное уведомление
                }

            }

            if (elementInfosGlobalCount > 0) {

                notificationTypes.add(notificationType);
            }
        }


        // Чтобы было по возрастанию типов уведомлений
        Collections.sort(notificationTypes, new Comparator<Integer>() {
             @Override
             public int compare(Integer nt1, Integer nt2) {

                 if ((nt1 == null) && (nt2 == null))
                     return 0;
                 if (nt2 == null)
                     return -1;
                 if (nt1 == null)
                     return 1;

                 int type1 = nt1.intValue();
                 int type2 = nt2.intValue();

                 // Null entries sort last; the difference of the type codes gives ascending order.
                 return type1 - type2;
             }
         });
        return notificationTypes;
    }


    //--- СПИСОК УВЕДОМЛЕНИЙ ДЛЯ ТИПА УВЕДОМЛЕНИЯ (ДЛЯ НАПОЛНЕНИЯ АКТИВИТИ)

    public static ArrayList<ElementNotificationInfo> getActualElementNotificationInfosForType(int notificationType) {

        // Elements with actual events for one type, sorted by view name for filling a list. The
        // local list shadows the static notifications field, which is therefore reached through
        // the class name.
        ArrayList<ElementNotificationInfo> notifications = new ArrayList<>();

        HashSet<ElementNotificationInfo> elementNotificationInfos = ApplicationNotificationManager.notifications.get(notificationType);
        if (elementNotificationInfos != null && elementNotificationInfos.size() > 0) {

            for (ApplicationNotificationManager.ElementNotificationInfo elementNotificationInfo : elementNotificationInfos)  {

                if (elementNotificationInfo != null) {
                    if (elementNotificationInfo.getActualCount() > 0) {
                        notifications.add(elementNotificationInfo);
                    }
                }
            }
        }

        Collections.sort(notifications, new ElementNotificationInfosComparator());
        return notifications;
    }


    /**
     * Returns the info only when exactly one info of the type has actual events; finding a second
     * resets the result to null and stops, so callers get null for both zero and several.
     */
    @Nullable
    public static ElementNotificationInfo getOnlyElementNotificationInfoForNotificationTypeIfPossible(int notificationType) {

        ElementNotificationInfo resultNotificationInfo = null;

        HashSet<ElementNotificationInfo> elementNotificationInfos = ApplicationNotificationManager.notifications.get(notificationType);
        if (elementNotificationInfos != null && elementNotificationInfos.size() > 0) {

            boolean foundAlready = false;
            for (ApplicationNotificationManager.ElementNotificationInfo elementNotificationInfo : elementNotificationInfos)  {

                if (elementNotificationInfo != null) {
                    if (elementNotificationInfo.getActualCount() > 0) {

                        if (foundAlready) {

                            resultNotificationInfo = null;
                            break;
                        }

                        resultNotificationInfo = elementNotificationInfo;
                        foundAlready = true;
                    }
                }
            }
        }

        return resultNotificationInfo;
    }


    //------------- Отложенные уведомления и события

    public static HashMap<Integer, HashSet<Element>> postponedNotifications = new HashMap<>();

    /**
     * Postponed events per type, matched as NotificationEventInfo. In this map and in
     * postponedNotifications above, an empty set means the whole type is postponed and a missing
     * key means nothing is; postpone calls with a null element or event store such an empty set.
     */
    public static HashMap<Integer, HashSet<NotificationEventInfo>> postponedEvents = new HashMap<>();

    /**
     * Events already notified per type, merged with the stored list on each filter pass and
     * written back after it. Unlike the postponed maps, an empty set here means none.
     * removeAlreadyNotifiedEventsForType drops a type's entry when its notification is cancelled
     * or rebuilt from nothing.
     */
    public static HashMap<Integer, HashSet<NotificationEventInfo>> eventsAlreadyNotified = new HashMap<>(); // Нужно для фильтра событий

    /**
     * Adds an info for the element unless one exists. Since ElementNotificationInfo compares by
     * identity, duplicates are found by scanning and comparing elements; a null element matches an
     * info with a null element. The set is created on demand and put back under the notifications
     * lock, and existing infos are never removed here.
     */
    public void addElementForNotificationType(Element element, int notificationType, int notificationId) {

        synchronized (notifications) {

            if (!notificationTypeSupported(notificationType)) {

                return;
            }

            boolean elemExistsYet = false;

            HashSet<ElementNotificationInfo> notificationElementInfos = ApplicationNotificationManager.notifications.get(notificationType);
            if (notificationElementInfos == null) {
                notificationElementInfos = new HashSet<>();
            }

            for (ApplicationNotificationManager.ElementNotificationInfo elementInfo : notificationElementInfos) {

                if (elementInfo != null) {

                    if (elementInfo.notificationElement != null) {

                        elemExistsYet = elementInfo.notificationElement.equals(element);
                    } else {

                        elemExistsYet = (element == null) ? true : false;
                    }
                }
                if (elemExistsYet)
                    break;
            }

            if (!elemExistsYet) {

                ApplicationNotificationManager.ElementNotificationInfo newElementInfo = new ApplicationNotificationManager.ElementNotificationInfo(element, notificationType, notificationId);

                notificationElementInfos.add(newElementInfo);
                notifications.put(notificationType, notificationElementInfos);

            }
        }
    }

    /**
     * Registered infos per type. A key mapped to null marks a type reset by
     * getNotificationInfosForTypeFromDb or cancelNotificationForType; readers treat null like an
     * empty set.
     */
    public static HashMap<Integer, HashSet<ElementNotificationInfo>> notifications = new HashMap<>();

    public synchronized void setElementsForNotificationType(final int notificationType, final Collection<Element> elements) {
        setElementsForNotificationType(notificationType, elements, true);
    }

    /**
     * The synchronized modifier only covers queuing. The task skips everything when authentication
     * failed or the type is unsupported; otherwise each element gets an info with id -1, and
     * BOOT_NEEDED with a null collection gets one info without element. The finally block still
     * refreshes the device when updateForDevice is set, so an empty collection for another type
     * adds nothing but triggers an update.
     */
    public synchronized void setElementsForNotificationType(final int notificationType, final Collection<Element> elements, final boolean updateForDevice) {
        OneThread.addTask(new Runnable() {
            @Override
            public void run() {
                if (RVS.userAuthFailedByServer())
                    return;
                if (!notificationTypeSupported(notificationType))
                    return;

                try {

                    if (notificationType == BOOT_NEEDED || (elements != null && elements.size() != 0)) {

                        if (elements != null) {

                            for (Element element : elements) {
                                addElementForNotificationType(element, notificationType, -1);
                            }

                        }
                        else{

                            addElementForNotificationType(null, notificationType, -1);
                        }
                    }
                }
                finally {

                    RVS.logForDevelopment("RMTime", String.format("updateNotificationsForDevice %s -> setElementsForNotificationType", notificationTypeAsStr(notificationType)));

                    if (updateForDevice) {
                        updateNotificationsForDevice(notificationType,"setElementsForNotificationType");
                    }
                }
            }

            @Override
            public String toString() {
                return "ANM.setElementsForNotificationType:t=" + notificationType + "|dU=" + updateForDevice;
            }
        });
    }


    /**
     * A type-wide postponement (empty set) returns true for any event; a missing set or null event
     * returns false, and BOOT_NEEDED is never postponed. Otherwise ids, type and time must all
     * match a stored entry.
     */
    public static boolean notificationEventPostponed(int notificationType, RVS.ID event, long eventTime) {

        if (notificationType == ApplicationNotificationManager.BOOT_NEEDED) {

            return false;
        }


        if (event == null) {

            return false;
        }

        HashSet<NotificationEventInfo> notificationEventInfoHashSet = postponedEvents.get(notificationType);

        if (notificationEventInfoHashSet == null)
            return false;

        if (notificationEventInfoHashSet.size() == 0)
            return true;

        NotificationEventInfo simpleEventForSearch = new NotificationEventInfo(event.serID, event.numID, notificationType, eventTime);
        return notificationEventInfoHashSet.contains(simpleEventForSearch);
    }

    /**
     * Raw set for getActualCount; BOOT_NEEDED gets null so its events are never filtered as
     * postponed.
     */
    public static HashSet<NotificationEventInfo> postponedEventsForNotificationType(int notificationType) {

        if (notificationType == ApplicationNotificationManager.BOOT_NEEDED) {

            return null;
        }

        return postponedEvents.get(notificationType);
    }

    /**
     * Largest event date over a type's infos. If the type has no key yet,
     * getNotificationInfosForTypeFromDb first puts null and calls the type's subscriber, then each
     * info re-reads the database to recompute maxActualEventDate. With a key present, values from
     * the last getActualEventsFromDB call are used. The set is copied so changes to it during the
     * loop don't affect iteration.
     */
    public static long getMaxActualEventDateForNotificationType(int notificationType) {

        if (!notificationTypeSupported(notificationType)) {

            return 0;
        }

        long result = 0;

        boolean actualizationRequired = !notifications.containsKey(notificationType);
        if (actualizationRequired) {

            // .. Делаем, чтобы получить самое актуальное состояние. БД вызов!
            ApplicationNotificationManager.getNotificationInfosForTypeFromDb(notificationType, false);
        }

        HashSet<ElementNotificationInfo> attachedElementNotificationInfos = ApplicationNotificationManager.notifications.get(notificationType);

        if (attachedElementNotificationInfos != null && attachedElementNotificationInfos.size() > 0) {
            // .. обходим копию набора
            attachedElementNotificationInfos = new HashSet<>(attachedElementNotificationInfos);

            for (ApplicationNotificationManager.ElementNotificationInfo eni : attachedElementNotificationInfos) {

                if (eni != null) {
                    if (actualizationRequired) {

                        eni.getActualEventsFromDB();
                    }
                    if (eni.maxActualEventDate > result) {
                        result = eni.maxActualEventDate;
                    }
                }
            }
        }

        return result;
    }

    public static void storeMaxActualEventDateForNotificationTypeToIni(int notificationType, @Nullable String explanation) {

        storeMaxActualEventDateForNotificationTypeToIni(notificationType, explanation, 0, false);
    }

    // Если дата не задана (0), берётся максимум из даты в БД и даты в Ini
    public static void storeMaxActualEventDateForNotificationTypeToIni(int notificationType, @Nullable String explanation, long actualEventDateForNotification, boolean forceApply) {

        // With 0 passed, the stored value is the larger of the database maximum and the previous
        // cutoff, so in that case the cutoff does not decrease: database 1200 with stored 1500
        // keeps 1500. The per-event notified list is emptied at the same time, since
        // getActualEventsFromDB already drops events not newer than the cutoff.
        if (actualEventDateForNotification == 0)
        {
            long maxActualDateFromDb = getMaxActualEventDateForNotificationType(notificationType);
            long maxActualDateFromIni = getMaxActualEventDateForNotificationTypeFromIni(notificationType);

            actualEventDateForNotification = Math.max(maxActualDateFromDb, maxActualDateFromIni);
        }

        RVSLog.logInfo("-A-N-M-", String.format("max.act.event.date for %s = %d from %s delete=%s", notificationTypeAsStr(notificationType), actualEventDateForNotification, StringEx.strDef(explanation, "(null)"), String.valueOf(forceApply)));

        // Both values live in notification_lastevents_ini_section, under the type code and under
        // the type code plus "_last_events".
        GlobalOptionsController.storeOptionLongValue("notification_lastevents_ini_section", String.valueOf(notificationType), actualEventDateForNotification, true);
        GlobalOptionsController.storeOptionStringValue("notification_lastevents_ini_section", String.valueOf(notificationType) + "_last_events", "", true);
    }

    /**
     * Stored cutoff for a type, 0 when nothing was stored.
     */
    public static long getMaxActualEventDateForNotificationTypeFromIni(int notificationType) {

        return GlobalOptionsController.getOptionLongValue("notification_lastevents_ini_section", String.valueOf(notificationType), 0, true);
    }


    // Формат записи: serId:numId:notificationId:eventTime|...
    public static HashSet<NotificationEventInfo> getAlreadyNotifiedInfosForNotificationTypeFromIni(int notificationType) {

        // Parses entries such as "12:34:1:500|56:78:1:600|" into event infos. Empty pieces from
        // the trailing separator are skipped; each field is read with cutIntBefore and -1 as its
        // default, and only entries whose type matches and whose other fields are non-negative are
        // kept. Times are read as int.
        String infos = GlobalOptionsController.getOptionStringValue("notification_lastevents_ini_section", String.valueOf(notificationType) + "_last_events", "", true);
        HashSet<NotificationEventInfo> notificationEventInfos = new HashSet<>();
        if (infos.length() > 0) {

            String[] captionIndexValuesPairs = infos.split("\\|");
            if (captionIndexValuesPairs != null) {

                for (String captionIndexValuePair : captionIndexValuesPairs) {
                    if (captionIndexValuePair != null && captionIndexValuePair.length() > 0) {
                        StringEx.SimpleParse2 parse2 = new StringEx.SimpleParse2(captionIndexValuePair);
                        int serId = parse2.cutIntBefore(":", -1);
                        int numId = parse2.cutIntBefore(":", -1);
                        int notifId = parse2.cutIntBefore(":", -1);
                        int eventTime = parse2.cutIntBefore(":", -1);
                        if ((notifId == notificationType) &&  (serId >= 0) &&  (numId >= 0) &&  (eventTime >= 0)) {

                            notificationEventInfos.add(new NotificationEventInfo(serId, numId, notifId, eventTime));
                        }
                    }
                }
            }
        }
        return notificationEventInfos;

    }

    /**
     * Merges the given events with those already stored and rewrites the whole list. A null or
     * empty collection writes nothing, so this method only adds; clearing goes through
     * storeMaxActualEventDateForNotificationTypeToIni or removeAlreadyNotifiedInfoFromIniForType.
     */
    public static void storeAlreadyNotifiedInfosForNotificationTypeToIni(int notificationType, Collection<NotificationEventInfo> newNotificationEventInfos) {

        if (newNotificationEventInfos == null || newNotificationEventInfos.size() == 0)
            return;

        HashSet<NotificationEventInfo> notificationEventInfos = getAlreadyNotifiedInfosForNotificationTypeFromIni(notificationType);
        notificationEventInfos.addAll(newNotificationEventInfos);
        StringBuilder infosBuilder = new StringBuilder("");
        for (NotificationEventInfo eventInfo : notificationEventInfos) {
            if (eventInfo != null) {

                infosBuilder.append(String.format("%d:%d:%d:%d|", eventInfo.serId, eventInfo.numId, eventInfo.notificationId, eventInfo.eventTime));
            }
        }
        GlobalOptionsController.storeOptionStringValue("notification_lastevents_ini_section", String.valueOf(notificationType) + "_last_events", infosBuilder.toString(), true);
    }


    /**
     * Resets a type's cutoff to 0 and empties its notified list, making all its database events
     * eligible again.
     */
    public static void removeAlreadyNotifiedInfoFromIniForType(int notificationType) {

        if (!notificationTypeSupported(notificationType)) {

            return;
        }

        GlobalOptionsController.storeOptionLongValue("notification_lastevents_ini_section", String.valueOf(notificationType), 0, true);
        GlobalOptionsController.storeOptionStringValue("notification_lastevents_ini_section", String.valueOf(notificationType) + "_last_events", "", true);
    }

    /**
     * Goes through eight type codes; IMPORTANT_MESSAGES_IN_FORUM and MESSAGES_FROM_USER_PUSH
     * return early in the per-type method because notificationTypeSupported rejects them.
     */
    public static void removeAlreadyNotifiedInfosFromIni() {

        removeAlreadyNotifiedInfoFromIniForType(MESSAGES_FROM_USER);
        removeAlreadyNotifiedInfoFromIniForType(IMPORTANT_MESSAGES_IN_FORUM);
        removeAlreadyNotifiedInfoFromIniForType(MARK_REMINDERS_EXPIRED);
        removeAlreadyNotifiedInfoFromIniForType(TALVOVAN_NOTIFICATIONS);
        removeAlreadyNotifiedInfoFromIniForType(APPLICATION_EVENTS);
        removeAlreadyNotifiedInfoFromIniForType(BOOT_NEEDED);
        removeAlreadyNotifiedInfoFromIniForType(NOTE_REMINDERS_EXPIRED);
        removeAlreadyNotifiedInfoFromIniForType(MESSAGES_FROM_USER_PUSH);
    }

    /**
     * Sum of getActualCount over a copy of the type's infos, calling
     * getNotificationInfosForTypeFromDb first when the type has no key.
     */
    public static int getActualNotificationsCountByNotificationType(int notificationType) {

        int count = 0;

        if (!notificationTypeSupported(notificationType)) {

            return 0;
        }

        if (!ApplicationNotificationManager.notifications.containsKey(notificationType)) {

            // .. Делаем, чтобы получить самое актуальное состояние. БД вызов!
            ApplicationNotificationManager.getNotificationInfosForTypeFromDb(notificationType, false);
        }

        HashSet<ApplicationNotificationManager.ElementNotificationInfo> currentNotifications = ApplicationNotificationManager.notifications.get(notificationType);

        if (currentNotifications != null && currentNotifications.size() > 0) {

            for (ApplicationNotificationManager.ElementNotificationInfo eni : new HashSet<>(currentNotifications)) {

                if (eni != null) {
                    count += eni.getActualCount();
                }
            }
        }

        return count;
    }

    /**
     * Same lazy reload as the count method, returning the infos with actual events as a new set.
     */
    public static HashSet<ElementNotificationInfo> getActualNotificationInfosByNotificationType(int notificationType) {

        HashSet<ElementNotificationInfo> notifications = new HashSet<>();

        if (!notificationTypeSupported(notificationType)) {

            return notifications;
        }

        if (!ApplicationNotificationManager.notifications.containsKey(notificationType)) {

            // .. Делаем, чтобы получить самое актуальное состояние. БД вызов!
            ApplicationNotificationManager.getNotificationInfosForTypeFromDb(notificationType, false);
        }

        HashSet<ApplicationNotificationManager.ElementNotificationInfo> currentNotifications = ApplicationNotificationManager.notifications.get(notificationType);

        if (currentNotifications != null && currentNotifications.size() > 0) {

            // .. обходим копию набора
            currentNotifications = new HashSet<>(currentNotifications);

            for (ApplicationNotificationManager.ElementNotificationInfo eni : currentNotifications) {

                if (eni != null) {
                    if (eni.getActualCount() > 0) {

                        notifications.add(eni);
                    }
                }
            }
        }

        return notifications;
    }

    /**
     * Shortcuts for two fixed types; the forum one returns an empty set because its type is
     * unsupported.
     */
    public static HashSet<ElementNotificationInfo> getNewMessagesFromUsersNotifications() {

        return ApplicationNotificationManager.getActualNotificationInfosByNotificationType(ApplicationNotificationManager.MESSAGES_FROM_USER);
    }

    public static HashSet<ElementNotificationInfo> getForumImportantMessagesNotifications() {

        return ApplicationNotificationManager.getActualNotificationInfosByNotificationType(ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM);
    }


    //--- Update notification methods

    // Сбрасывает данные по типу и заново запрашивает их у соответствующего подписчика
    public static void getNotificationInfosForTypeFromDb(int notificationType, boolean updateDevice) {

        if (!notificationTypeSupported(notificationType)) {

            return;
        }

        // Putting null before calling the subscriber marks the type reset while keeping
        // containsKey true, so the lazy reload in the counting methods does not start again. The
        // subscriber receives updateDevice unchanged.
        notifications.put(notificationType, null);
        switch (notificationType) {

            case MESSAGES_FROM_USER: {

                MsgSubscr.notifyAboutNewMessages(updateDevice);
                break;
            }

            case IMPORTANT_MESSAGES_IN_FORUM: {

                ForumSubscr.reloadCountNew(null, updateDevice);
                break;
            }

            case MARK_REMINDERS_EXPIRED:
            case NOTE_REMINDERS_EXPIRED: {

                MarksSubscriber.reloadReminders(updateDevice);
                break;
            }

            case TALVOVAN_NOTIFICATIONS: {

                UcbSubscr.talvovanNotificationToAppNotifController(null, updateDevice, "ANM>getNotificationInfosForTypeFromDb");
                break;
            }

            case APPLICATION_EVENTS: {
                CatalogSubscr.notifyAboutTalvovanSettingsChanged(updateDevice);
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * One system notification per type: the seven listed types use their own code as notify id,
     * anything else gets 0, and notificationId does not affect the result. Show and cancel both go
     * through here, so a show replaces and a cancel removes the same notification.
     */
    public static int getDeviceIdForNotification(int notificationType, int notificationId) {

        int result = 0;
        switch (notificationType) {

            case TALVOVAN_NOTIFICATIONS:
            case MESSAGES_FROM_USER:
            case IMPORTANT_MESSAGES_IN_FORUM:
            case MARK_REMINDERS_EXPIRED:
            case NOTE_REMINDERS_EXPIRED:
            case APPLICATION_EVENTS:
            case BOOT_NEEDED: {

                result = notificationType;
                break;
            }

            default: {

                result = 0;
            }
        }

        return result;
    }


    /**
     * Queued refresh of one type's system notification. It does nothing during a batch and clears
     * everything when authentication failed; otherwise it rebuilds the notification, refreshes the
     * badge and posts RM_NOTIFICATIONS_CHANGED. vibratedAndLightedNeeded reaches
     * showNotificationForType as newMessage, which selects the channel id and, before Android 8,
     * the default sound, vibration and lights.
     */
    public static void invalidateNotificationTypeForDevice(final int notificationType, final NotificationManager notifMg, final boolean vibratedAndLightedNeeded, final String reason) {
        // Работа с уведомлениями выполняется в одном потоке
        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                // Идёт пакетное обновление уведомлений
                if (notificationsUpdateCount > 0) {

                    return;
                }
                if (RVS.userAuthFailedByServer()) {

                    removeAllNotifications();
                    return;
                }

                Context appContext = ApplicationCustom.getAppContext();
                NotificationManager nManager = (notifMg == null) ? (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE) : notifMg;

                long lastNotfEventDateForTypeFromDb = getMaxActualEventDateForNotificationType(notificationType);

                // The maximum event date is read here, before the queued show task runs, and
                // travels with it into the delete intent.
                showNotificationForType(notificationType, nManager, appContext, vibratedAndLightedNeeded, lastNotfEventDateForTypeFromDb);

                invalidateApplicationBadgeCount("update device for " + notificationTypeAsStr(notificationType) + " new=" + String.valueOf(vibratedAndLightedNeeded) + " reason=" + StringEx.strDef(reason, "(null)"));

                RVSHandler.post(RVSHandler.RM_NOTIFICATIONS_CHANGED, notificationType, 0, Integer.valueOf(0));
            }

            @Override
            public String toString() {

                return "ANM.invalidateNotificationTypeForDevice:t=" + notificationType;
            }
        });

    }


    // Актуализирует уведомления всех типов (или одного типа) и обновляет их показ на устройстве
    private static void updateNotificationsForDevice(final int notificationTypeToUpdate, @Nullable final String reason) {

        // Работа с уведомлениями выполняется в одном потоке
        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                RVS.logForDevelopment("RMTime", "updateNotificationsForDevice < " + StringEx.strDef(reason, "(no reason)"));

                // For each type (every supported one under ALL_NOTIFICATIONS) each info is
                // actualized under the notifications lock and its visible and database codes
                // tallied. The tallies decide one of three outcomes for the system notification,
                // then whether listeners hear that the type emptied, then whether to vibrate.
                try {

                    // Идёт пакетное обновление уведомлений
                    if (notificationsUpdateCount > 0) {

                        return;
                    }

                    // Типы, для которых в БД больше не осталось событий
                    HashSet<Integer> typesBecameEmpty = new HashSet<>();

                    NotificationManager nMgr = null;

                    boolean found = false;

                    synchronized (notifications) {

                        for (HashMap.Entry<Integer, HashSet<ElementNotificationInfo>> eventEntry : notifications.entrySet()) {

                            Integer notificationType = eventEntry.getKey();
                            if ((notificationType == null) || (!notificationTypeSupported(notificationType))) {

                                continue;
                            }

                            if ((notificationTypeToUpdate != ApplicationNotificationManager.ALL_NOTIFICATIONS) && (notificationType != notificationTypeToUpdate)) {

                                continue;
                            }

                            // Counters of ActualizeResult codes for this type; visible CHANGED_NEW
                            // and CHANGED_OLD are not counted separately, they only lower the
                            // unchanged total.
                            int notificationElementInfosAmount = 0;
                            int dbChangedNewCount = 0;
                            int invisibleNewEventsCount = 0;
                            int visibleNothingChangedEmptyCount = 0;
                            int visibleChangedToEmptyCount = 0;
                            int visibleNothingChangedCount = 0;
                            int dbNothingChangedEmptyCount = 0;
                            int dbChangedToEmptyCount = 0;

                            HashSet<ElementNotificationInfo> notificationElementInfos = eventEntry.getValue();
                            if (notificationElementInfos != null && notificationElementInfos.size() > 0) {

                                for (ApplicationNotificationManager.ElementNotificationInfo eni : notificationElementInfos) {

                                    if (eni == null) {
                                        continue;
                                    }

                                    notificationElementInfosAmount++;

                                    ActualizeResult actualizeResult = eni.actualize();

                                    invisibleNewEventsCount += actualizeResult.invisibleNewEventsCount;

                                    switch (actualizeResult.visibleRes) {

                                        case ElementNotificationInfo.NOTHING_CHANGED_EMPTY: {

                                            visibleNothingChangedEmptyCount++;
                                            break;
                                        }

                                        case ElementNotificationInfo.CHANGED_TO_EMPTY: {

                                            visibleChangedToEmptyCount++;
                                            break;
                                        }

                                        case ElementNotificationInfo.NOTHING_CHANGED: {

                                            visibleNothingChangedCount++;
                                            break;
                                        }
                                    }

                                    switch (actualizeResult.dbRes) {

                                        case ElementNotificationInfo.NOTHING_CHANGED_EMPTY: {

                                            dbNothingChangedEmptyCount++;
                                            break;
                                        }

                                        case ElementNotificationInfo.CHANGED_TO_EMPTY: {

                                            dbChangedToEmptyCount++;
                                            break;
                                        }

                                        case ElementNotificationInfo.CHANGED_NEW: {

                                            dbChangedNewCount++;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Since actualize reports 0 invisible events, this is true when any
                            // info's database snapshot gained or changed an event, even one that
                            // was filtered out.
                            boolean somethingNewHappened = (dbChangedNewCount > 0) || (invisibleNewEventsCount > 0);

                            int visibleNotChangedAmount = visibleNothingChangedEmptyCount + visibleNothingChangedCount;

                            // Было ли уже оповещение о новом через обновление показа
                            boolean shownWithNewEvents;

                            // Every visible set empty, including a type with no infos at all where
                            // 0 equals 0: the notification is cancelled, the cutoff moved to the
                            // latest date and the in-memory notified set dropped. Example: three
                            // infos with visible results -1, -2 and -2 give 1 + 2 = 3 and take
                            // this branch.
                            if (notificationElementInfosAmount == (visibleChangedToEmptyCount + visibleNothingChangedEmptyCount)) {

                                // Видимых событий не осталось
                                RVS.logForDevelopment("RMTime", String.format("updateNotificationsForDevice %s -> cancel from visual", notificationTypeAsStr(notificationType)));

                                if (nMgr == null) {
                                    nMgr = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                }

                                cancelNotificationForType(notificationType, nMgr);
                                storeMaxActualEventDateForNotificationTypeToIni(notificationType, "now empty events2");
                                removeAlreadyNotifiedEventsForType(notificationType);

                                shownWithNewEvents = false;
                            }
                            else if (notificationElementInfosAmount != visibleNotChangedAmount) {

                                // Some info's visible set changed, so the notification is rebuilt,
                                // alerting only if something new happened. Example: two infos with
                                // visible -2 and 2 give an unchanged total of 1, not 2, so this
                                // branch runs.
                                if (nMgr == null) {
                                    nMgr = (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                }

                                RVS.logForDevelopment("RMTime", String.format("updateNotificationsForDevice %s -> invalidate caption from visual", notificationTypeAsStr(notificationType)));

                                invalidateNotificationTypeForDevice(notificationType, nMgr, somethingNewHappened, "visible changes for " + notificationTypeAsStr(notificationType));

                                shownWithNewEvents = somethingNewHappened;
                            }
                            else {

                                // Every info reports NOTHING_CHANGED or NOTHING_CHANGED_EMPTY with
                                // at least one of the former, so the shown notification is left as
                                // it is.
                                RVS.logForDevelopment("RMTime", String.format("updateNotificationsForDevice %s -> nothing changed", notificationTypeAsStr(notificationType)));

                                shownWithNewEvents = false;
                            }

                            // Every database snapshot is empty and at least one just became empty;
                            // such types get RM_NOTIFICATIONS_CHANGED after the loop.
                            if ((notificationElementInfosAmount == (dbNothingChangedEmptyCount + dbChangedToEmptyCount)) && (dbChangedToEmptyCount > 0)) {

                                typesBecameEmpty.add(notificationType);
                            }

                            // Новое появилось, но показ не обновлялся - просто вибрируем
                            if (somethingNewHappened && !shownWithNewEvents) {

                                RVS.logForDevelopment("RMTime", String.format("updateNotificationsForDevice %s -> vibrate for invisible", notificationTypeAsStr(notificationType)));

                                try {

                                    // Outside silent hours, vibrates with the pattern wait 1000
                                    // ms, vibrate 500, pause 500, vibrate 1000, pause 1000, not
                                    // repeated (-1). This covers new database events that did not
                                    // change what is shown, such as a new event that is postponed
                                    // or already notified.
                                    if (isSilentTime() < 0) {

                                        ((Vibrator) ApplicationCustom.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{1000L, 500L, 500L, 1000L, 1000L}, -1);
                                    }
                                } catch (Exception ex) {

                                    RVSLog.logError(TAG_FOR_LOG, "vibrate exception -> " + ex.getMessage());
                                }
                            }

                            // Records that the requested type, or any type under
                            // ALL_NOTIFICATIONS, had an entry to process.
                            found = true;
                        }

                        for (Integer notificationType : typesBecameEmpty) {

                            if (notificationType != null) {

                                RVSHandler.post(RVSHandler.RM_NOTIFICATIONS_CHANGED, notificationType.intValue(), 0, Integer.valueOf(0));
                            }
                        }
                    }

                    // The requested type had no key in notifications, so its system notification
                    // is cancelled without touching stored infos. For ALL_NOTIFICATIONS with an
                    // empty map, cancelNotificationForType returns early because that code is
                    // unsupported.
                    if (!found) {

                        RVS.logForDevelopment("RMTime", String.format("not processed type=%s -> cancel", notificationTypeAsStr(notificationTypeToUpdate)));
                        cancelNotificationForType(notificationTypeToUpdate, false);
                    }

                }
                catch (Exception ex) {

                    RVSLog.logExceptStackTrace(ex);
                    RVSLog.logError(TAG_FOR_LOG, "updateNotificationsForDevice for type=" + notificationTypeAsStr(notificationTypeToUpdate), ex);
                }
            }

            @Override
            public String toString() {
                return "ANM.updateNotificationsForDevice:t=" + notificationTypeToUpdate;
            }
        });

    }

    /**
     * Appends addStr after a comma and space unless changeStr already contains it as a substring:
     * ("", "a") gives " a", then (" a", "b") gives " a, b".
     */
    private static String addToStrIfNeeded(String changeStr, String addStr) {

        if (!changeStr.contains(addStr)) {

            if (changeStr.length() > 0)
                changeStr = changeStr + ",";
            changeStr = changeStr + " " + addStr;
        }
        return changeStr;
    }

    /**
     * Title for the single-element BOOT_NEEDED notification, chosen by the first matching
     * MarketAppInfo flag in this order, with a generic caption when none matches.
     */
    private static String getDefAppCaption() {

        String appCaption = "Торговый Узел";
        if (MarketAppInfo.isRulomApp()) {
            appCaption = "Утиль Маркет";
        } else if (MarketAppInfo.isZernotraderApp()) {
            appCaption = "Агро Биржа";
        } else if (MarketAppInfo.isSaharpromApp()) {
            appCaption = "Сладкая Линия";
        }else if (MarketAppInfo.isPdoApp()) {
            appCaption = "КДС";
        }else if (MarketAppInfo.isZolRuApp()) {
            appCaption = "Хлебный Портал";
        }else if (MarketAppInfo.isMetaltorgApp()) {
            appCaption = "Стальной Ряд";
        }else if (MarketAppInfo.isDolgiApp()) {
            appCaption = "Реестр Обязательств";
        }else if (MarketAppInfo.isGruzyApp()) {
            appCaption = "Перевозчик Плюс";
        }else if (MarketAppInfo.isSkladyApp()) {
            appCaption = "Хранилище Плюс";
        }else if (MarketAppInfo.isTehoborudApp()) {
            appCaption = "Техника и оборудование";
        }else if (MarketAppInfo.isCompromApp()) {
            appCaption = "Промышленная недвижимость";
        }else if (MarketAppInfo.isRVSCenterOneOrg()) {
            appCaption = "Торговый Узел организации";
        }else if (MarketAppInfo.isInnerOrgApp()) {
            appCaption = "Торговый Узел организации";
        }else if (MarketAppInfo.isInnerComApp()) {
            appCaption = "Торговый Узел сообщества";
        }else if (MarketAppInfo.isBrandedApp()) {
            appCaption = "Бренд Торговый Узел";
        }

        return appCaption;
    }

    /**
     * Counts one more element for catId; the LinkedHashMap keeps cat ids in first-seen order,
     * which sets the order of the description text. A null map is ignored.
     */
    public static void addToCatIdType(int catId, LinkedHashMap<Integer, Integer> catIdCountMap) {

        if (catIdCountMap == null) {

            return;
        }

        Integer elCount = catIdCountMap.get(catId);
        if (elCount == null) {

            elCount = 1;
        }
        else {

            elCount = elCount + 1;


        }
        catIdCountMap.put(catId, elCount);
    }

    /**
     * Caption for a cat id, plural when groupName is set; unknown cat ids keep the generic element
     * caption.
     */
    public static String getElTypeByCatId(int catId, boolean groupName) {

        String elTypeCaption = (groupName) ? ("элементам") : ("элементу");

        switch (catId) {

            case 2: elTypeCaption = (groupName) ? ("пользователям") : ("пользователю"); break;

            case 10: elTypeCaption = (groupName) ? ("отделам") : ("отделу");break;

            case 1: elTypeCaption = (groupName) ? ("организациям") : ("организации");break;

            case 4: elTypeCaption = (groupName) ? ("сообществам") : ("сообществу");break;

            case -10: elTypeCaption = (groupName) ? ("заметкам") : ("заметке");break;

            case 9: elTypeCaption = (groupName) ? ("форумам") : ("форуму");break;

        }
        return elTypeCaption;

    }

    /**
     * Joins captions with ", " in map order, plural when a cat id counts more than one element and
     * skipping non-positive counts. Example: {2:3, -10:1} gives the plural cat-2 caption followed
     * by the singular cat -10 caption. Nothing usable gives the generic plural caption.
     */
    public static String getDescriptionForTypesCount(LinkedHashMap<Integer, Integer> catIdCountMap) {


        StringBuilder elTypeDescription = new StringBuilder();

        if (catIdCountMap.size() > 0) {

            for (HashMap.Entry<Integer, Integer> catIdEntry : catIdCountMap.entrySet()) {

                if (catIdEntry == null)
                    continue;
                Integer catCount = catIdEntry.getValue();
                if (catCount == null)
                    continue;

                int catCountAsInt = catCount.intValue();
                if (catCountAsInt <= 0) {

                    continue;
                }

                if (elTypeDescription.length() > 0) {
                    elTypeDescription.append(", ");
                }

                elTypeDescription.append(getElTypeByCatId(catIdEntry.getKey(), (catCountAsInt > 1)));
            }
        }

        if (elTypeDescription.length() == 0) {

           elTypeDescription.append("элементам");
        }

        return elTypeDescription.toString();
    }

    /**
     * Group title per type: APPLICATION_EVENTS and BOOT_NEEDED keep the default, and unknown codes
     * get the generic events caption.
     */
    public static String getNotificationTypeGroupCaption(int notificationType) {

        String res = "Приложение";

        switch (notificationType) {

            case (MESSAGES_FROM_USER): res = "Новые сообщения"; break;

            case (IMPORTANT_MESSAGES_IN_FORUM): res = "Важные объявления";break;

            case (MARK_REMINDERS_EXPIRED): res = "Напоминания";break;

            case (NOTE_REMINDERS_EXPIRED): res = "Напоминания к заметкам";break;

            case (TALVOVAN_NOTIFICATIONS): res = "Уведомления";break;

            case (APPLICATION_EVENTS):  break;

            case (BOOT_NEEDED): break;

            default: {
                res = "События";
            }
        }

        return res;
    }

    /**
     * Same shape as the title method, with longer descriptions.
     */
    public static String getNotificationTypeGroupDescription(int notificationType) {

        String res = "Приложение";

        switch (notificationType) {

            case (MESSAGES_FROM_USER): res = "Новые сообщения от других пользователей в приложении"; break;

            case (IMPORTANT_MESSAGES_IN_FORUM): res = "Важные объявления в каналах, на которые подписан пользователь";break;

            case (MARK_REMINDERS_EXPIRED): res = "Напоминания к пометкам, поставленным пользователем";break;

            case (NOTE_REMINDERS_EXPIRED): res = "Напоминания к личным заметкам пользователя в приложении";break;

            case (TALVOVAN_NOTIFICATIONS): res = "Уведомления из центральной системы деловой сети";break;

            case (APPLICATION_EVENTS):  break;

            case (BOOT_NEEDED): break;

            default: {
                res = "События приложения";
            }
        }

        return res;
    }

    /**
     * Parameter name per type; an unknown type falls back to the generic events caption string.
     */
    public static String getNotificationTypeLastNotifyDBParam(int notificationType) {

        String res = "События";

        switch (notificationType) {

            case (MESSAGES_FROM_USER): res = "ANM_msgs_from_user"; break;

            case (IMPORTANT_MESSAGES_IN_FORUM): res = "ANM_important_msgs_in_forums";break;

            case (MARK_REMINDERS_EXPIRED): res = "ANM_mark_reminders";break;

            case (NOTE_REMINDERS_EXPIRED): res = "ANM_note_reminders";break;

            case (TALVOVAN_NOTIFICATIONS): res = "ANM_talvovan_notifications";break;

            case (APPLICATION_EVENTS): res = "ANM_app_events"; break;

            case (BOOT_NEEDED): res = "ANM_boot_needed"; break;
        }

        return res;
    }

    /**
     * Gate used throughout: MESSAGES_FROM_USER, both reminder types, TALVOVAN_NOTIFICATIONS,
     * APPLICATION_EVENTS and BOOT_NEEDED pass; IMPORTANT_MESSAGES_IN_FORUM,
     * MESSAGES_FROM_USER_PUSH, ALL_NOTIFICATIONS and any other code do not.
     */
    public static boolean notificationTypeSupported(int notificationType) {

        boolean result = false;
        switch (notificationType) {

            case (MESSAGES_FROM_USER): result = true; break;
            case (IMPORTANT_MESSAGES_IN_FORUM): result = false; break;

            case (MARK_REMINDERS_EXPIRED): result = true; break;

            case (NOTE_REMINDERS_EXPIRED): result = true; break;

            case (TALVOVAN_NOTIFICATIONS): result = true; break;

            case (APPLICATION_EVENTS): result = true; break;

            case (BOOT_NEEDED): result = true; break;

            case (MESSAGES_FROM_USER_PUSH): result = false; break;

            default:
                result = false;
        }


        return result;
    }

    /**
     * Builds title and text from a type's infos. Returns null when the type is unsupported, has no
     * infos or none has actual events, and showNotificationForType then cancels. One element leads
     * to element-specific text, specific per event when it has one visible event; several elements
     * lead to group text. A single info without element only yields text for BOOT_NEEDED, and an
     * element with no visible events leaves both strings empty.
     */
    private static NotificationCaptionInfo getCaptionInfoForNotificationType(final int notificationType) {

        if (!notificationTypeSupported(notificationType)) {
            return null;
        }

        NotificationCaptionInfo res = new NotificationCaptionInfo();
        String annotationCaption = "";
        res.notificationTitle = "";
        res.notificationText = "";
        res.oneResult = false;
        res.oneResultInfo = null;
        res.tagInfo = null;

        HashSet<ElementNotificationInfo> notificationInfos = ApplicationNotificationManager.notifications.get(notificationType);

        if ((notificationInfos != null) && (notificationInfos.size() > 0)) {

            int simpleNotificationsCount = 0;

            ElementNotificationInfo onlyExistingNotification = null;

            // Counts infos with actual events and stops at two, since only zero, one or many
            // matter.
            for (ElementNotificationInfo notification : notificationInfos) {

                if (notification.getActualCount() > 0) {

                    simpleNotificationsCount++;
                    onlyExistingNotification = notification;
                }
                if (simpleNotificationsCount > 1)
                    break;
            }

            if (simpleNotificationsCount == 0) {

                return null;
            }
            else {

                if (simpleNotificationsCount == 1) {

                    if (onlyExistingNotification == null) {

                        String sNotifInfo = notificationTypeAsStr(notificationType);
                        RVSLog.logError(TAG_FOR_LOG, "! error -> no element for count=1 in " + sNotifInfo);
                    }
                    else {

                        Element elem = onlyExistingNotification.notificationElement;
                        if (elem != null) {

                            // Calls loadFromDB on the element before its view name and flags are
                            // read below.
                            elem.loadFromDB();

                            String sTitle = elem.getViewName();
                            String sElType = getElTypeByCatId(elem.getCatId(), false);

                            // tagInfo uses type:catId:id order, e.g. type 1, cat 2, id 42 gives
                            // "1:2:42", unlike the type:id:catId tags of
                            // getStringTagForNotificationItem.
                            res.tagInfo = getNotificationTagInfo(notificationType, elem.getCatId(), elem.getId());
                            int eventsCount = onlyExistingNotification.visibleEvents.size();

                            // 1. Если одно событие, тогда выводим конкретный текст с полным текстом сообщения
                            if (eventsCount == 1) {

                                // -1 stays when reading the only visible key fails, and the
                                // queries below then run with -1 ids.
                                int onlyEventId = -1;
                                int onlyEventClassId = -1;

                                try {
                                    Map.Entry<RVS.ID,Integer> vis = onlyExistingNotification.visibleEvents.entrySet().iterator().next();
                                    if ((vis != null) && (vis.getKey() != null)) {

                                        onlyEventId = vis.getKey().serID;
                                        onlyEventClassId = vis.getKey().numID;
                                    }
                                }
                                catch (Exception ex) {

                                    RVSLog.logExceptStackTrace(ex);
                                    RVSLog.logError(TAG_FOR_LOG, String.format("onlyEventId %s except -> %s", notificationTypeAsStr(notificationType), ex.getMessage()));
                                }

                                StringBuilder annotationSb = new StringBuilder();

                                switch (notificationType) {

                                    case (ApplicationNotificationManager.MESSAGES_FROM_USER): {


                                        String userCaption = null;
                                        String messageBody = null;

                                        // Сначала проверяем текст Push-уведомлений
                                        Cursor cursor = null;
                                        // Push text takes priority: column 3 is the body and
                                        // column 4 the sender caption of the matching unread push
                                        // row. If either is missing, the unread MSGS row and the
                                        // element's view name are used.
                                        try {

                                            cursor = DB.makeRawQuery(Tables.MSG_PUSH.getUserUnreadPushMessages(elem.getId(), onlyEventId, onlyEventClassId));
                                            if ((cursor != null) && (cursor.moveToFirst())){

                                                messageBody = cursor.getString(3);
                                                userCaption = cursor.getString(4);

                                            }
                                        }
                                        finally {

                                            if (cursor != null)
                                                cursor.close();
                                        }


                                        // В противном случае, используем обычную таблицу
                                        if ((messageBody == null) || (userCaption == null)) {

                                            messageBody = DB.getOneString(Tables.MSGS.getSelectOneUnreadMsgFromUser(elem.getId(), onlyEventId, onlyEventClassId), "");
                                            userCaption = sTitle;
                                        }

                                        annotationSb.append(BBCode.getPlainTextOfMsgForNotification(messageBody));
                                        res.notificationTitle = String.format("Сообщение от %s", userCaption);
                                        break;
                                    }

                                    case (ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM) : {

                                        Cursor cursor = null;
                                        try {

                                            // The row's type and body go to
                                            // JsonEx.MessageFormatParser, and the text it extracts
                                            // is converted to plain text for the notification.
                                            cursor = DB.makeRawQuery(Tables.FORUM_MESSAGES.getUnreadImportantMsg(elem.getId(), elem.getCatId(), onlyEventId, onlyEventClassId));
                                            if ((cursor != null) && (cursor.moveToFirst()))
                                            {

                                               int messageType = cursor.getInt(2);
                                               String jsonMsgSrc = cursor.getString(3);
                                               String msgBody = cursor.getString(4);

                                               JsonEx.MessageFormatParser msgParser = new JsonEx.MessageFormatParser();
                                               msgParser.init(messageType, 2, msgBody);

                                               String msgText = msgParser.getMessageText();

                                               annotationSb.append(BBCode.getPlainTextOfMsgForNotification(msgText));
                                            }
                                        }
                                        finally {

                                           if (cursor != null)
                                               cursor.close();
                                        }
                                        res.notificationTitle = "Важное в канале \"" + sTitle + "\"";
                                        break;
                                    }


                                    case (ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS): {

                                        // Title priority: important, then needing an answer, then
                                        // status 0; otherwise the title stays empty while the text
                                        // is still the element's plain view name.
                                        if (elem instanceof Element.TalvovanNotificationElement) {

                                            Element.TalvovanNotificationElement notifElem = (Element.TalvovanNotificationElement) elem;
                                                if (notifElem.important) {

                                                    annotationCaption = "Важное уведомление";
                                                }
                                                else if (notifElem.needAswer) {

                                                    annotationCaption = "Нужен ответ";
                                                }
                                                else {
                                                    if (notifElem.status == 0) {
                                                        annotationCaption = "Новое уведомление";
                                                    }
                                                }

                                            annotationSb.append(BBCode.getPlainTextOfMsgForNotification(sTitle));
                                        }

                                        if (annotationCaption.length() > 0) {

                                            res.notificationTitle = annotationCaption;
                                        }
                                        break;
                                    }

                                    case (ApplicationNotificationManager.APPLICATION_EVENTS): {

                                        if (elem instanceof Element.TalvovanSettingsElement) {

                                            String sTypefNew = ((Element.TalvovanSettingsElement) elem).settingsType;
                                            if (sTypefNew.equals("BIM_VERSION")) {

                                                annotationCaption = "Появилась новая версия!";
                                            }
                                        }

                                        if (annotationCaption.length() > 0) {

                                            res.notificationTitle = annotationCaption;
                                        }
                                        break;
                                    }

                                    case (ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED) :
                                    case (ApplicationNotificationManager.MARK_REMINDERS_EXPIRED): {

                                        // Reminders outside cat -10 take their text from MARKS by
                                        // element id and the only event; cat -10 takes it from the
                                        // cached online object under the key "xmsg" plus the
                                        // element id. If that object is null, title and text stay
                                        // empty.
                                        if (elem.getCatId() != -10) {

                                            annotationSb.append(BBCode.getPlainTextOfMsgForNotification(Tables.MARKS.getActiveReminderText(2, elem.getId(), onlyEventId, onlyEventClassId)));
                                            annotationCaption = "Напоминание к " + sElType + " " + sTitle;
                                        }
                                        else {
                                            // .. Напоминание к заметке
                                            OnlineObjects.OOItem noteObject = getInstance().getOnlineObjectByCatID(elem.getCatId());

                                            if (noteObject != null) {

                                                String valueFieldForLastEvent = "xmsg" + elem.getId();

                                                String oneReminderBoundValue = noteObject.getValue(String.valueOf(valueFieldForLastEvent), "");
                                                annotationSb.append(BBCode.getPlainTextOfMsgForNotification(oneReminderBoundValue));
                                                annotationCaption = "Напоминание к заметке " + sTitle;
                                            }

                                        }
                                        if (annotationCaption.length() > 0) {

                                            res.notificationTitle = annotationCaption;
                                        }
                                        break;
                                    }

                                    case (ApplicationNotificationManager.BOOT_NEEDED): {

                                        res.notificationTitle = "Загрузка приложения";
                                        break;
                                    }
                                }

                                res.notificationText = annotationSb.toString();
                                res.oneResult = true;
                            }
                            // 2. Иначе выводим общий текст для элемента
                            else {

                                // Several visible events for one element give generic text per
                                // type. For messages the sender name comes from the first unread
                                // push row when present, else the element's view name.
                                if (eventsCount > 0) {

                                    switch (notificationType) {

                                        case (ApplicationNotificationManager.MESSAGES_FROM_USER): {
                                            res.notificationTitle = "Переписка";

                                            Cursor cur = null;
                                            // Отправитель.
                                            String sUserName = null;
                                            try {
                                                cur = DB.makeRawQuery(Tables.MSG_PUSH.getUserUnreadPushMessages(elem.getId()));
                                                if ((cur != null) && (cur.moveToFirst())) {

                                                    sUserName = cur.getString(4);
                                                }
                                            } finally {

                                                if (cur != null) {
                                                    cur.close();
                                                }
                                            }
                                            res.notificationText = "Новые сообщения от " + ((sUserName != null) ? (sUserName) : (sTitle));
                                            break;
                                        }

                                        case (ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM): {
                                            res.notificationTitle = "Каналы";
                                            res.notificationText = "Важные объявления в канале \"" + sTitle + "\"";
                                            break;

                                        }


                                        case (ApplicationNotificationManager.MARK_REMINDERS_EXPIRED):
                                        case (ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED): {

                                            res.notificationTitle = "Напоминания";
                                            res.notificationText = "Напоминания к " + sElType + " " + sTitle;
                                            break;
                                        }


                                        case (ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS): {

                                            String notifCaption = "Уведомление";

                                            if (elem instanceof Element.TalvovanNotificationElement) {

                                                    Element.TalvovanNotificationElement notifElem = (Element.TalvovanNotificationElement) elem;
                                                    if (notifElem.important) {

                                                        notifCaption = "Важное уведомление";
                                                    } else if (notifElem.needAswer) {

                                                        notifCaption = "Нужен ответ";
                                                    } else if (notifElem.status == 0) {

                                                        notifCaption = "Новое уведомление";
                                                    }
                                            }

                                            res.notificationTitle = notifCaption;
                                            res.notificationText = BBCode.getPlainTextOfMsgForNotification(sTitle);
                                            break;
                                        }

                                        case (ApplicationNotificationManager.APPLICATION_EVENTS) : {
                                            res.notificationTitle = "Приложение";

                                            if (elem instanceof Element.TalvovanSettingsElement) {

                                                String sTypefNew = ((Element.TalvovanSettingsElement) elem).settingsType;
                                                if (sTypefNew.equals("BIM_VERSION")) {

                                                    res.notificationText = "Появилась новая версия!";
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else if (notificationType == ApplicationNotificationManager.BOOT_NEEDED) {

                            // Reached by a BOOT_NEEDED info registered with a null element.
                            res.notificationTitle = getDefAppCaption();
                            res.notificationText = "Запуск";
                        }
                    }
                }
                // 3. Иначе выводим общий текст для нескольких элементов
                else {

                    switch (notificationType) {

                        case (ApplicationNotificationManager.MESSAGES_FROM_USER): {

                            res.notificationTitle = "Переписка";
                            res.notificationText = "Новые сообщения от пользователей";
                            break;
                        }

                        case (ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM): {

                            res.notificationTitle = "Каналы";
                            res.notificationText = "Важные объявления в каналах";
                            break;
                        }

                        case (ApplicationNotificationManager.MARK_REMINDERS_EXPIRED):
                        case (ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED): {

                            // Counts elements with actual events by cat id to build the combined
                            // reminder text.
                            LinkedHashMap<Integer, Integer> catIdCountMap = new LinkedHashMap<>();
                            for (ElementNotificationInfo notificationInfo : notificationInfos) {

                                if (notificationInfo.notificationElement != null
                                        && notificationInfo.getActualCount() > 0) {

                                    addToCatIdType(notificationInfo.notificationElement.getCatId(), catIdCountMap);
                                }
                            }
                            res.notificationTitle = "Напоминания";
                            res.notificationText = "Напоминания к " + getDescriptionForTypesCount(catIdCountMap);
                            break;
                        }

                        case (ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS): {

                            // The loop tallies three kinds of TalvovanNotificationElement and
                            // breaks once two kinds are non-zero. sqrt(a²+b²+c²) equals a+b+c only
                            // when at most one counter is non-zero: counts (2,0,0) give 2 - 2 = 0,
                            // while counts (1,1,0) give about 1.414 - 2, which is non-zero and
                            // stops the loop.
                            int normalNotifCount = 0, importantNotifCount = 0, needAnswerCount = 0;
                            boolean showCountReson = false;

                            for (ElementNotificationInfo eni : notificationInfos) {

                                int totalCount = normalNotifCount * normalNotifCount +
                                        importantNotifCount * importantNotifCount +
                                        needAnswerCount * needAnswerCount;

                                // Корень суммы квадратов равен сумме, только если ненулевой лишь один счётчик
                                if (totalCount > 0) {

                                    showCountReson = Math.sqrt(totalCount) - normalNotifCount - importantNotifCount - needAnswerCount != 0.0;
                                } else {

                                    showCountReson = false;
                                }

                                if (showCountReson) { // break если обнаружено несколько уведомлений разных типов
                                    break;
                                }

                                if (eni.notificationElement != null
                                        && eni.getActualCount() > 0
                                        && eni.notificationElement instanceof Element.TalvovanNotificationElement) {

                                    Element.TalvovanNotificationElement notifElem = (Element.TalvovanNotificationElement) eni.notificationElement;


                                    if (notifElem.important) {

                                        importantNotifCount++;
                                    } else if (notifElem.needAswer) {

                                        needAnswerCount++;
                                    } else if (notifElem.status == 0) {

                                        normalNotifCount++;
                                    }
                                }

                            }

                            res.notificationTitle = "Уведомления";

                            String notifTypeByCount = "Есть новые уведомления";
                            // When the loop stopped on a mix, the general text stays; otherwise
                            // important wins over needs-answer, and only status-0 elements keep
                            // the general text.
                            if (!showCountReson) {

                                if (importantNotifCount > 0) {

                                    notifTypeByCount = "Есть важные уведомления";
                                }
                                else if (needAnswerCount > 0) {

                                    notifTypeByCount = "Есть требующие ответа уведомления";
                                }
                            }
                            res.notificationText = notifTypeByCount;

                            break;
                        }

                        case (ApplicationNotificationManager.APPLICATION_EVENTS): {

                            res.notificationTitle = "Приложение";
                            res.notificationText = "Изменения в настройках приложения";
                            break;
                        }

                        case (ApplicationNotificationManager.BOOT_NEEDED): {

                            res.notificationTitle = "Приложение";
                            res.notificationText = "Загрузка";
                            break;
                        }
                    }
                }

            }
        }

        else {

            return null;
        }

        return res;
    }

    /**
     * Queued again on OneThread. Null caption info means nothing to show: cancel, move the cutoff
     * and forget the in-memory notified events. During silent hours it returns without building
     * anything, so a notification already shown stays as it was.
     */
    private static void showNotificationForType(final int notificationType, final NotificationManager nMgr, final Context appContext, final boolean newMessage, long actualNotificationEventDate) {

        // Работа с уведомлениями выполняется в одном потоке
        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                NotificationCaptionInfo captionInfo = ApplicationNotificationManager.getCaptionInfoForNotificationType(notificationType);
                if (captionInfo == null) {
                    // Показывать нечего - убираем уведомление и запоминаем дату последнего события
                    cancelNotificationForType(notificationType, nMgr);

                    storeMaxActualEventDateForNotificationTypeToIni(notificationType, "showNotificationForType c=n");

                    removeAlreadyNotifiedEventsForType(notificationType);

                    return;
                }

                if (nMgr == null)
                    return;
                String messageCaption = captionInfo.notificationTitle;
                String item = captionInfo.notificationText;


                if (ApplicationNotificationManager.isSilentTime() >= 0) {
                    return;
                }

                NotificationCompat.Builder builder;
                // Android 8+ needs a channel id; NotificationChannelController picks it from the
                // type and the negated newMessage flag.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

                    builder = new NotificationCompat.Builder(appContext, NotificationChannelController.getNotificationId(notificationType, !newMessage));
                }
                else {

                    builder = new NotificationCompat.Builder(appContext);
                }


                //--- LightColor
                String lightColor = "#6C7496";
                // Accent color #6C7496, or black for three MarketAppInfo variants;
                // Color.parseColor accepts these #RRGGBB strings.
                if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
                    lightColor = "#000000";
                }

                builder.setLargeIcon(ApplicationNotificationManager.getNotificationBitmapByType(notificationType))
                        .setSmallIcon(ApplicationNotificationManager.getNotificationIconByType(notificationType, false))
                        .setColor(Color.parseColor(lightColor))
                        .setContentTitle(messageCaption)
                        .setContentText(item);

                // Tapping opens the app with tagInfo attached, and only BOOT_NEEDED auto-cancels.
                // Other types also get a delete intent that broadcasts the type, tag and
                // actualNotificationEventDate to NotificationResponseReceiver when the user
                // dismisses the notification.
                PendingIntent nIntent = getPendingIntentForNotification(notificationType, captionInfo.tagInfo, appContext, false, 0);

                builder.setAutoCancel(notificationType == BOOT_NEEDED);
                builder.setContentIntent(nIntent);

                if (notificationType != BOOT_NEEDED) {

                    builder.setDeleteIntent(getPendingIntentForNotification(notificationType, captionInfo.tagInfo, appContext, true, actualNotificationEventDate));
                }


                // На Android 8+ звук/вибро/свет задаются настройками канала
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {

                    if (newMessage) {

                        builder.setDefaults(Notification.DEFAULT_SOUND
                                | Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_LIGHTS
                        );
                    }
                }



                // The notify id depends only on the type, so this replaces any earlier
                // notification of that type. decorateNotification adjusts the icon in contentView
                // and returns when it is null.
                RVSLog.logInfo(TAG_FOR_LOG, String.format("> v+l+s for %s -> %s <", ApplicationNotificationManager.notificationTypeAsStr(notificationType), String.valueOf(newMessage)));
                int deviceId = ApplicationNotificationManager.getDeviceIdForNotification(notificationType, -1);
                Notification notification = builder.build();
                decorateNotification(appContext, notification.contentView, getNotificationIconByType(notificationType, true), getNotificationIconByType(notificationType, false) );
                nMgr.notify(deviceId, notification);

            }

            @Override
            public String toString() {
                return "ANM.showNotificationForType:t=" + notificationType;
            }
        });

    }

    /**
     * A null info gives an empty tag; otherwise the element, type and id are passed on.
     */
    public static String getStringTagForNotificationItem(ElementNotificationInfo elementNotificationInfo) {

        if (elementNotificationInfo == null) {

            return "";
        }

        return getStringTagForNotificationItem(elementNotificationInfo.notificationElement, elementNotificationInfo.notificationType, elementNotificationInfo.addNotificationId);
    }

    /**
     * Tag shaped type:id:catId, e.g. type 1 with element 42 in cat 2 gives "1:42:2"; BOOT_NEEDED
     * gives "6:0:0:-3" and a null element just the type. notificationId is not part of it.
     */
    public static String getStringTagForNotificationItem(Element element, int notificationType, int notificationId) {

        String res = String.valueOf(notificationType);

        if (notificationType != BOOT_NEEDED) {

            if (element != null) {
                res += String.format(":%d:%d", element.getId(), element.getCatId());
            }
        } else {

            res += ":0:0:-3";
        }

        return res;
    }

    public static String getCaptionForElementNotification(ElementNotificationInfo elementNotificationInfo, boolean nowrap) {

        if (elementNotificationInfo == null) {

            return "";
        }

        return getCaptionForElementNotification(elementNotificationInfo.notificationElement, elementNotificationInfo.notificationType, elementNotificationInfo.addNotificationId, nowrap);
    }

    /**
     * Same captions as NotificationInfo.getTextForNotificationItem without the push-element case:
     * for MESSAGES_FROM_USER a User in short form shows lastName and " (3)", otherwise the view
     * name with the long unread suffix. notificationId does not affect the text, and a null
     * element gives "".
     */
    public static String getCaptionForElementNotification(Element element, int notificationType, int notificationId, boolean nowrap) {

        StringBuilder idCaption = new StringBuilder();
        if (element != null) {

            switch (notificationType) {

                case (ApplicationNotificationManager.MESSAGES_FROM_USER): {

                    boolean captionSet = false;
                    if (element instanceof User && nowrap) {

                        idCaption.append(((User) element).lastName);
                        captionSet = true;
                    }

                    if (!captionSet) {
                        idCaption.append(element.getViewName());
                    }

                    if (nowrap)
                        idCaption.append(String.format(" (%s)", String.valueOf(element.getNotificationCountByType(notificationType))));
                    else
                        idCaption.append(String.format(" (непрочитано: %s)", String.valueOf(element.getNotificationCountByType(notificationType))));
                    break;
                }

                case (ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM): {

                    idCaption.append(element.getViewName());

                    if (nowrap)
                        idCaption.append(String.format(" (в: %s)", String.valueOf(element.getNotificationCountByType(notificationType))));
                    else
                        idCaption.append(String.format(" (важных: %s)", String.valueOf(element.getNotificationCountByType(notificationType))));
                    break;
                }

                case (ApplicationNotificationManager.MARK_REMINDERS_EXPIRED):
                case (ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED): {

                    if (nowrap) {

                        switch (element.getCatId()) {

                            case 2: {

                                if (element instanceof User) {

                                    idCaption.append(((User) element).lastName);
                                }
                                break;
                            }

                            case -10: {

                                idCaption.append("Заметка:");
                                idCaption.append(element.getViewName());
                                break;
                            }
                        }

                    } else {
                        idCaption.append("Напоминание к ");
                        switch (element.getCatId()) {

                            case 2: {

                                idCaption.append("пользователю ");
                                break;
                            }

                            case -10: {

                                idCaption.append("заметке ");
                                break;
                            }
                        }
                        idCaption.append(element.getViewName());
                    }
                    break;
                }

                case (ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS): {

                    String notificationText = element.getViewName();
                    if (nowrap)
                        notificationText = BBCode.getPlainTextOfMsgForNotification(notificationText);
                    idCaption.append(notificationText);
                    break;
                }

                case (ApplicationNotificationManager.APPLICATION_EVENTS): {

                    String sEventName = "";
                    if (element instanceof Element.TalvovanSettingsElement
                            && ((Element.TalvovanSettingsElement) element).settingsType.equals("BIM_VERSION")) {

                        sEventName = "Появилась новая версия!";
                    }
                    idCaption.append(sEventName);
                    break;
                }

                case (ApplicationNotificationManager.BOOT_NEEDED): {

                    idCaption.append("Авторизация");
                    break;
                }
            }
        }
        return idCaption.toString();
    }

    /**
     * Tag in type:catId:id order, e.g. (1, 2, 42) gives "1:2:42".
     */
    public static String getNotificationTagInfo(int notificationType, int catId, int id) {

        return String.format("%d:%d:%d", notificationType, catId, id);
    }

    public static void cancelNotificationForType(final int notificationType, final NotificationManager nMgr) {
        cancelNotificationForType(notificationType, nMgr, false);
    }

    public static void cancelNotificationForType(final int notificationType, final boolean removeInfosForThisType) {
        cancelNotificationForType(notificationType, null, removeInfosForThisType);
    }

    /**
     * Queued on OneThread. Unsupported types are ignored; otherwise the type's notification is
     * cancelled by its device id, the type's infos are optionally reset to null under the lock,
     * and the badge refreshed. A null manager is replaced by the system service.
     */
    public static void cancelNotificationForType(final int notificationType, final NotificationManager notifMg, final boolean removeInfosForThisType) {
        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                if (!notificationTypeSupported(notificationType)) {
                    return;
                }

                NotificationManager nMgr = (notifMg == null) ? (NotificationManager) ApplicationCustom.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) : notifMg;

                RVSLog.logInfo(TAG_FOR_LOG, "cancel notification for " + notificationTypeAsStr(notificationType));


                int deviceId = ApplicationNotificationManager.getDeviceIdForNotification(notificationType, -1);
                nMgr.cancel(deviceId);
                if (removeInfosForThisType) {

                    synchronized (notifications) {

                        notifications.put(notificationType, null);
                    }

                }
                // Обновляем количество сообщений в ApplicationBadge
                invalidateApplicationBadgeCount("cancel for " + notificationTypeAsStr(notificationType) + " rift=" + String.valueOf(removeInfosForThisType));


            }

            @Override
            public String toString() {
                return "ANM.cancelNotificationForType:t=" + notificationType;
            }
        });



    }


    /**
     * Drops only the in-memory notified set; the stored list stays until a cutoff is stored or
     * reset.
     */
    private static void removeAlreadyNotifiedEventsForType(int ntype) {

        ApplicationNotificationManager.eventsAlreadyNotified.remove(ntype);
    }

    // ОТЛОЖЕННОСТЬ ЭЛЕМЕНТА
    public static boolean removeNotificationFromPostponed(Element element, int notificationType) {

        // Returns true only if something was removed. A null element removes the whole type entry,
        // and a type-wide postponement (empty set) is removed entirely even for one element.
        // Otherwise the element goes and an emptied set is dropped, so it does not turn into a
        // type-wide postponement.
        if (!notificationTypeSupported(notificationType)) {

            return false;
        }

        synchronized (postponedNotifications) {

            // .. Кейс, когда удаляется список элементов, а не конкретный
            if (element == null) {

                return (postponedNotifications.remove(notificationType) != null) ? true : false;
            }
            else {

                HashSet<Element> elementsForSubscrType = ApplicationNotificationManager.postponedNotifications.get(notificationType);

                if (elementsForSubscrType == null)
                    return false;
                if (elementsForSubscrType.size() == 0) {

                    return (postponedNotifications.remove(notificationType) != null) ? true : false;
                }

                boolean removed = elementsForSubscrType.remove(element);


                if (elementsForSubscrType.size() == 0)
                    postponedNotifications.remove(notificationType);
                return removed;
            }

        }
    }

    /**
     * An empty set means the whole type is postponed and returns true for any element; BOOT_NEEDED
     * and null elements are never postponed.
     */
    public static boolean notificationForElementPostponed(int notificationType, Element element) {

        if (notificationType == ApplicationNotificationManager.BOOT_NEEDED) {

            return false;
        }


        if (element == null) {

            return false;
        }

        HashSet<Element> set = postponedNotifications.get(notificationType);
        if (set == null) {
            return false;
        }
        if (set.size() == 0) {
            return true;
        }

        return set.contains(element);
    }

    /**
     * Resolves the element through Container.ensureElementByID first.
     */
    public static boolean notificationForElementPostponed(int notificationType, int elementId, int catId) {

        return notificationForElementPostponed(notificationType, Container.ensureElementByID(elementId, catId));
    }

    // ОТЛОЖЕННОСТЬ СОБЫТИЯ
    public static boolean removeEventFromPostponed(RVS.ID event, int notificationType, long eventTime) {

        // Same rules as removeNotificationFromPostponed, applied to events matched by ids, type
        // and time; an emptied set is removed so it does not mean the whole type.
        if (!notificationTypeSupported(notificationType)) {

            return false;
        }

        boolean eventRemoved = false;

        synchronized (postponedEvents) {

            // .. Кейс, когда удаляется список событий, а не конкретное
            if (event == null) {

                eventRemoved = (postponedEvents.remove(notificationType) != null) ? true : false;
                return eventRemoved;

            }
            else {

                HashSet<NotificationEventInfo> eventsForSubscrType = postponedEvents.get(notificationType);

                if (eventsForSubscrType == null)
                    return false;
                if (eventsForSubscrType.size() == 0) {

                    return (postponedEvents.remove(notificationType) != null) ? true : false;
                }


                NotificationEventInfo eventInfo = new NotificationEventInfo(event.serID, event.numID, notificationType, eventTime);
                boolean removed = eventsForSubscrType.remove(eventInfo);
                if (eventsForSubscrType.size() == 0)
                    postponedEvents.remove(notificationType);

                return removed;
            }
        }
    }

    public static boolean notificationEventPostponed(int notificationType, int serId, int numId, long eventTime) {

        RVS.ID event = new RVS.ID(serId, numId);

        return notificationEventPostponed(notificationType, event, eventTime);
    }


    /**
     * Lifts an element's postponement and, unless nothing was removed or a batch is running,
     * refreshes that type and posts RM_NOTIFICATIONS_CHANGED. Events filtered while the element
     * was postponed stay in the notified set, so they do not reappear.
     */
    public static void activateNotificationByElemTypeId(final Element element, final int notificationType, final int notificationId) {

        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                boolean removed = removeNotificationFromPostponed(element, notificationType);
                if (!removed)
                    return;
                if (ApplicationNotificationManager.notificationsUpdateCount > 0) {

                    return;
                }

                updateNotificationsForDevice(notificationType,"activateNotificationByElemTypeId element");

                RVSHandler.post(RVSHandler.RM_NOTIFICATIONS_CHANGED, notificationType, 0, Integer.valueOf(0));
            }

            @Override
            public String toString() {
                return "ANM.activateNotificationByElemTypeId:t=" + notificationType + "|e=" + ((element != null) ? element.toString() : "(null)");
            }
        });


    }

    /**
     * Event counterpart of activateNotificationByElemTypeId with the same skip rules.
     */
    public static void activateNotificationByEventTypeId(final RVS.ID event, final int notificationType, final long eventTime) {

        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                boolean removed = removeEventFromPostponed(event, notificationType, eventTime);
                if (!removed)
                    return;
                if (ApplicationNotificationManager.notificationsUpdateCount > 0) {

                    return;
                }

                updateNotificationsForDevice(notificationType, "activateNotificationByEventTypeId event");

                RVSHandler.post(RVSHandler.RM_NOTIFICATIONS_CHANGED, notificationType, 0, Integer.valueOf(0));
            }

            @Override
            public String toString() {
                return "ANM.activateNotificationByEventTypeId:t=" + notificationType + "|e=" + ((event != null) ? event.toString() : "(null)");
            }
        });

    }

    /**
     * Adds the element to the type's postponed set, or stores an empty set when it is null, which
     * postpones the whole type. For MESSAGES_FROM_USER the user's push messages are also removed
     * through UserMessagesPushController. The refresh is skipped during a batch.
     */
    public static void postponeNotificationForElemTypeId(final Element notificationElement, final int notificationType) {

        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                if (!notificationTypeSupported(notificationType)) {

                    return;
                }

                HashSet<Element> set = postponedNotifications.get(notificationType);
                if (set == null) {
                    set = new HashSet<Element>();
                }

                if (notificationElement != null) {

                    set.add(notificationElement);

                    if (notificationType == ApplicationNotificationManager.MESSAGES_FROM_USER) {

                        UserMessagesPushController.removeNotificationForUserMessages(notificationElement.getId());
                    }
                }
                postponedNotifications.put(notificationType, set);

                if (ApplicationNotificationManager.notificationsUpdateCount > 0) {

                    return;
                }

                updateNotificationsForDevice(notificationType,"postponeNotificationForElemTypeId");

                RVSHandler.post(RVSHandler.RM_NOTIFICATIONS_CHANGED, notificationType, 0, Integer.valueOf(0));
            }

            @Override
            public String toString() {
                return "ANM.postponeNotificationForElemTypeId:t=" + notificationType + "|e=" + ((notificationElement != null) ? notificationElement.toString() : "(null)");
            }
        });

    }

    /**
     * Adds the event with its time to the type's postponed set; a null event leaves an empty set,
     * postponing every event of the type.
     */
    public static void postponeNotificationForEvent(final RVS.ID event, final int notificationType, final long eventTime) {

        OneThread.addTask(new Runnable() {
            @Override
            public void run() {

                if (!notificationTypeSupported(notificationType)) {

                    return;
                }

                HashSet<NotificationEventInfo> set = postponedEvents.get(notificationType);
                if (set == null) {
                    set = new HashSet<>();
                }

                if (event != null)
                    set.add(new NotificationEventInfo(event.serID, event.numID, notificationType, eventTime));
                postponedEvents.put(notificationType, set);

                if (ApplicationNotificationManager.notificationsUpdateCount > 0) {

                    return;
                }

                updateNotificationsForDevice(notificationType, "postponeNotificationForEvent");

                RVSHandler.post(RVSHandler.RM_NOTIFICATIONS_CHANGED, notificationType, 0, Integer.valueOf(0));
            }

            @Override
            public String toString() {
                return "ANM.postponeNotificationForEvent:t=" + notificationType + "|e=" + ((event != null) ? event.toString() : "(null)");
            }
        });


    }


    /**
     * The small icon is the app's notification drawable, or for branded builds the first of two
     * drawables found by name, falling back to the default on errors or when neither exists. With
     * largeNeeded, five types use their own drawable and the rest keep the small icon.
     */
    public static int getNotificationIconByType(final int notificationType, boolean largeNeeded) {

        int res;

        if (MarketAppInfo.isBrandedApp()) {
            try {
                // Так проверяется наличие ресурса, который добавляется при сборке брендированного приложения
                String brandedIconId = "vmg_branded_application_icon";
                String nativeIconId = "branded_application_icon_original";

                res = R.drawable.vmg_app_icon_for_notifications; // По умолчанию

                Context appContext = ApplicationCustom.getAppContext();
                if (appContext != null) {
                    int icon = ResourceHelper.getResourceIdentifierFromDrawable(appContext, brandedIconId);
                    if (icon <= 0) {
                        icon = ResourceHelper.getResourceIdentifierFromDrawable(appContext, nativeIconId);
                    }
                    if (icon > 0) {
                        res = icon;
                    }
                }

            } catch (Exception ignored) {
                res = R.drawable.vmg_app_icon_for_notifications;
            }
        } else res = R.drawable.vmg_app_icon_for_notifications;

        // Для большой иконки некоторые типы имеют собственное изображение
        if (largeNeeded) {


            switch (notificationType) {

                case (ApplicationNotificationManager.MESSAGES_FROM_USER):
                    res = R.drawable.vmg_menu_message_blue;
                    break;

                case (ApplicationNotificationManager.IMPORTANT_MESSAGES_IN_FORUM):
                    res = R.drawable.vmg_forums_for_notifications;
                    break;

                case (ApplicationNotificationManager.MARK_REMINDERS_EXPIRED):
                    res = R.drawable.vmg_alarm;
                    break;

                case (ApplicationNotificationManager.NOTE_REMINDERS_EXPIRED):
                    res = R.drawable.vmg_mark_clock;
                    break;

                case (ApplicationNotificationManager.TALVOVAN_NOTIFICATIONS):
                    res = R.drawable.vmg_notify_checked;
                    break;
            }
        }
        return res;
    }

    /**
     * Converts the large icon resource to a Bitmap through ResImages; a failed drawable load is
     * logged and the null drawable is still passed on, with the type in the description.
     */
    public static Bitmap getNotificationBitmapByType(final int notificationType) {

        int bitmapResource = getNotificationIconByType(notificationType, true);

        Bitmap result = null;

        String sDescription = "anm_type=" + String.valueOf(notificationType);

        if (bitmapResource >= 0) {
            Context context = ApplicationCustom.getAppContext();

            Drawable someDrawable = null;
            try {

                someDrawable = ResImages.safeGetDrawableFromResById(context, bitmapResource);
            }
            catch(Exception ex) {

                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError(TAG_FOR_LOG, "except getBitmapByObjType for " + sDescription);
            }

            result = ResImages.getBitmapFromDrawable(someDrawable, sDescription, false);


        }

        return result;
    }

    /**
     * Same section name as the literal used by the cutoff and notified-list methods.
     */
    public final static String NOTIFICATION_LASTEVENTS_INI_SECTION = "notification_lastevents_ini_section";


    /**
     * Delete intents broadcast to NotificationResponseReceiver; content intents open the activity
     * for the type. Both use the type as request code with FLAG_UPDATE_CURRENT, so each new delete
     * intent replaces the extras of the previous one for that type.
     */
    public static PendingIntent getPendingIntentForNotification(final int notificationType, @Nullable final String notificationId, final Context context, boolean userDeleteNotification, long lastNotfEventDateForTypeFromDb) {

        final String startObjTypeKey = "npa_start_obj_type";
        final String startNotifiacationKey = "npa_start_notification";

        PendingIntent result;
        if (userDeleteNotification) {

            Intent srcIntent = new Intent(context, NotificationResponseReceiver.class);

            srcIntent.setAction(NotificationResponseReceiver.getNotificationResponseActionName(userDeleteNotification));
            BundleIntentUtils.putParamToIntent(srcIntent, "nrr_start_obj_type", notificationType);
            BundleIntentUtils.putParamToIntent(srcIntent, "nrr_start_notification", notificationId);
            BundleIntentUtils.putParamToIntent(srcIntent, "nrr_user_deleted_notification", userDeleteNotification);
            BundleIntentUtils.putParamToIntent(srcIntent, "nrr_notification_type_max_date", lastNotfEventDateForTypeFromDb);

            result = PendingIntent.getBroadcast(context, notificationType, srcIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {

            final Class activityClassToBeOpen = getActivityClassByNotificationType(notificationType);
            Intent srcIntent = new Intent(context, activityClassToBeOpen);
            BundleIntentUtils.putParamToIntent(srcIntent, startObjTypeKey, notificationType);
            BundleIntentUtils.putParamToIntent(srcIntent, startNotifiacationKey, notificationId);

            // Нужно для получения разных интентов
            srcIntent.setAction("ru.talvovan.saharprom" + Long.toString(System.currentTimeMillis()));

            // The time-based action makes each content intent differ under Intent.filterEquals, so
            // getActivity creates a new PendingIntent per call instead of updating a matching one.
            // invalidateIntent replaces that action with ACTION_MAIN for BOOT_NEEDED.
            invalidateIntent(notificationType, srcIntent);

            result = PendingIntent.getActivity(context, notificationType, srcIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return result;
    }

    /**
     * BOOT_NEEDED starts the activity like a launcher tap in a new task; other types set
     * FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top receives the intent instead of a new
     * one being created. setFlags replaces any earlier flags.
     */
    private static void invalidateIntent(final int notificationType, @NonNull final Intent intt) {

        if (notificationType != BOOT_NEEDED) {

            intt.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        } else { // Запуск приложения как из лаунчера

            intt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intt.setAction(Intent.ACTION_MAIN);
            intt.addCategory(Intent.CATEGORY_LAUNCHER);
        }


    }


    /**
     * Both branches and the default give ContactsMainMenuActivity, so every type opens it.
     */
    private static Class getActivityClassByNotificationType(final int notificationType) {

        Class activityClassToBeOpen = ContactsMainMenuActivity.class;


        if (notificationType == BOOT_NEEDED) {

            activityClassToBeOpen = ContactsMainMenuActivity.class;

        } else {
            activityClassToBeOpen = ContactsMainMenuActivity.class;
        }
        return activityClassToBeOpen;

    }

    /**
     * Resource name of a view's id for the layout dump; "unknown_id=-1" for negative ids such as
     * View.NO_ID and "error_id" when the lookup throws.
     */
    @NonNull
    public static String getIdOfView(@NonNull View view) {

        try {

            int viewId = view.getId();
            if ((viewId < 0))
                return "unknown_id=-1";
            else
                return view.getResources().getResourceName(viewId);

        } catch (Exception ignored) {
            return "error_id";
        }
    }

    /**
     * Appends one line per view, prefixed by " > " per depth level and recursing into ViewGroup
     * children, so a direct child of the root gets one prefix.
     */
    public static void saveViewToLog(@NonNull View viewStart, int deep, @NonNull StringBuilder debugLayout) {

        if (viewStart == null)
            return;

        StringBuilder indentBuilder = new StringBuilder();
        String indent;

        for (int indx = 0; indx < deep; indx++) {

            indentBuilder.append(" > ");
        }
        indent = indentBuilder.toString();


        if (viewStart instanceof ViewGroup) {

            debugLayout.append(String.format("%s%s is group id=%s\r\n", indent, viewStart.toString(), ApplicationNotificationManager.getIdOfView(viewStart)));
            for (int viewIndex = 0; viewIndex < ((ViewGroup) viewStart).getChildCount(); viewIndex++) {

                View vw = ((ViewGroup) viewStart).getChildAt(viewIndex);
                saveViewToLog(vw, deep + 1, debugLayout);
            }
        } else {

            debugLayout.append(String.format("%s%s is some view id=%s\r\n", indent, viewStart.toString(), ApplicationNotificationManager.getIdOfView(viewStart)));
        }


    }

    public static void storeNotificationLayoutToIni(String notificationLayout) {

        GlobalOptionsController.storeOptionStringValue(NOTIFICATION_LAYOUT_INI_SECTION, NOTIFICATION_LAYOUT_INI_NAME, notificationLayout, false);
    }

    public static String getNotificationLayoutFromIni() {

        return GlobalOptionsController.getOptionStringValue(NOTIFICATION_LAYOUT_INI_SECTION, NOTIFICATION_LAYOUT_INI_NAME, "", false);
    }

    /**
     * Inflates the notification's content layout, stores its view tree dump, then picks the icon:
     * layouts with the platform's notification_header id get the small icon in android.R.id.icon,
     * otherwise layouts with the platform's icon_group id get the large one, and others are left
     * as they are. Any exception is logged and ignored.
     */
    public static void decorateNotification(Context context, RemoteViews remoteViews, int largeIcon, int smallIcon) {

        try {

            if (remoteViews == null)
                return;

            android.view.LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            View remoteViewRoot = inflater.inflate(remoteViews.getLayoutId(), null);

            StringBuilder headerLogLayout = new StringBuilder();
            ApplicationNotificationManager.saveViewToLog(remoteViewRoot, 0, headerLogLayout);
            ApplicationNotificationManager.storeNotificationLayoutToIni(headerLogLayout.toString());


            boolean headerFound = false;
            boolean iconViewFound = false;

            if (remoteViewRoot != null) {
                int notificationHeaderId = context.getResources().getIdentifier("notification_header", "id", android.R.class.getPackage().getName());
                if ((notificationHeaderId > 0) && (remoteViewRoot.findViewById(notificationHeaderId) != null)) {

                    headerFound = true;
                }


                if (!headerFound) {
                    int notificationIconId = context.getResources().getIdentifier("icon_group", "id", android.R.class.getPackage().getName());
                    if (notificationIconId > 0) {

                        if (remoteViewRoot.findViewById(notificationIconId) != null)
                            iconViewFound = true;
                    }
                }
            }

            if (headerFound) {
                remoteViews.setImageViewResource(android.R.id.icon, smallIcon);
            } else if (iconViewFound) {

                remoteViews.setImageViewResource(android.R.id.icon, largeIcon);
            }
        } catch (Exception ex) {

            RVSLog.logExceptStackTrace(ex);
            RVSLog.logError(TAG_FOR_LOG, "! decorateNotification exception !");
        }

    }

    /**
     * Unlike the postponed checks, an empty set here means nothing was notified. BOOT_NEEDED and
     * null events give false.
     */
    public static boolean eventAlreadyNotified(int notificationType, RVS.ID event, long eventTime) {

        if (notificationType == ApplicationNotificationManager.BOOT_NEEDED) {

            return false;
        }

        if (event == null) {

            return false;
        }

        HashSet<NotificationEventInfo> notificationEventInfoHashSet = eventsAlreadyNotified.get(notificationType);

        if (notificationEventInfoHashSet == null)
            return false;

        NotificationEventInfo simpleEventForSearch = new NotificationEventInfo(event.serID, event.numID, notificationType, eventTime);
        return notificationEventInfoHashSet.contains(simpleEventForSearch);

    }

    /**
     * Adds one event for a supported type, creating the set if absent; a null event still creates
     * an empty entry.
     */
    private static void putEventToAlreadyNotified(int notificationType, @Nullable RVS.ID event, long eventTime) {

        if (!notificationTypeSupported(notificationType)) {

            return;
        }

        HashSet<NotificationEventInfo> infos = eventsAlreadyNotified.get(notificationType);
        if (infos == null) {
            infos = new HashSet<>();
        }

        if (event != null)
            infos.add(new NotificationEventInfo(event.serID, event.numID, notificationType, eventTime));
        eventsAlreadyNotified.put(notificationType, infos);
    }

    /**
     * Merges a set of event infos, such as those loaded from storage, into the type's in-memory
     * set; empty input is ignored.
     */
    private static void putEventsToAlreadyNotified(int notificationType, HashSet<NotificationEventInfo> events_pair) {

        if (!notificationTypeSupported(notificationType)) {

            return;
        }

        if (events_pair == null || events_pair.size() == 0)
            return;

        HashSet<NotificationEventInfo> infos = eventsAlreadyNotified.get(notificationType);
        if (infos == null) {
            infos = new HashSet<>();
        }

        infos.addAll(events_pair);
        eventsAlreadyNotified.put(notificationType, infos);
    }

    /**
     * Records each map entry as notified with its value as the event time, as done when an element
     * is postponed.
     */
    private static void putEventsToAlreadyNotified(int notificationType, HashMap<RVS.ID, Integer> events) {

        if (!notificationTypeSupported(notificationType)) {

            return;
        }

        if (events == null || events.size() == 0)
            return;

        HashSet<NotificationEventInfo> infos = eventsAlreadyNotified.get(notificationType);
        if (infos == null) {
            infos = new HashSet<>();
        }

        for (Map.Entry<RVS.ID, Integer> event : events.entrySet()) {
            RVS.ID id = event.getKey();
            Integer eventTime = event.getValue();
            infos.add(new NotificationEventInfo(id.serID, id.numID, notificationType, eventTime));
        }
        eventsAlreadyNotified.put(notificationType, infos);
    }

}
