/*
 * Turns clicks on and dismissals of the app's notifications into either a stored date or the start
 * of a matching screen. onReceive drops intents whose action lacks the prefix built by
 * getNotificationResponseActionName and reads the extras. If a notification string is present, it
 * parses the type, category and object id from it. A dismissal hands the carried max date to
 * ApplicationNotificationManager, while a click calls processNotificationObject, which opens one
 * object when an id is known and a list screen otherwise. All of this work runs between
 * beginNotificationsUpdate and endNotificationsUpdate.
 */
package ru.talvovan.saharprom.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import ru.talvovan.saharprom.AboutApplicationActivity;
import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.AttentionOnActivity;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.TalvovanNotificationsActivity;
import ru.talvovan.saharprom.TalvovanNotificationsFragment;
import ru.talvovan.saharprom.ContactsMainMenuActivity;
import ru.talvovan.saharprom.ForumsActivity;
import ru.talvovan.saharprom.MarkEditActivity;
import ru.talvovan.saharprom.MessagesHistoryActivity;
import ru.talvovan.saharprom.NotesActivity;
import ru.talvovan.saharprom.NotificationResponseActivity;
import ru.talvovan.saharprom.OneForumFragment;
import ru.talvovan.saharprom.OneNoteActivity;
import ru.talvovan.saharprom.OtherUserActivity;
import ru.talvovan.saharprom.OtherUserMarksFragment;
import ru.talvovan.saharprom.OtherUserMessagesFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Broadcast Receiver для вызовов операций по активности в нотификациях
 * рассматривает Intent-ы для удаления и клика по нотификации
 * и запускает разные активности по полученным данным
 */
public class NotificationResponseReceiver extends BroadcastReceiver {
    /**
     * Log tag used for the trace lines this receiver writes, except the forums list case, which
     * logs under "NRA".
     */
    public static final String TAG = "NRR";
    /**
     * Extras keys read in onReceive, plus the base name placed in action strings; the sender must
     * put its values under these exact keys.
     */
    public static final String
            NOTIFICATION_RESPONSE_ACTION_NAME = "NOTIFICATION_RESPONSE_ACTION",
            NRR_NOTIFICATION_TYPE_MAX_DATE = "nrr_notification_type_max_date",
            NRR_START_OBJ_TYPE = "nrr_start_obj_type",
            NRR_START_NOTIFICATION = "nrr_start_notification",
            NRR_USER_DELETED_NOTIFICATION = "nrr_user_deleted_notification"
            ;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents whose action carries this receiver's prefix are handled; anything else sent
        // to it is ignored silently.
        if (!isIntentValid(intent))
            return;

        boolean user_deleted = false;
        String notification = null;
        // Defaults used when an extra is absent: no deletion, empty notification, date 0 and type
        // -1.
        long max_date = 0;
        int obj_type = -1;
        if (intent != null) {
            obj_type = BundleIntentUtils.getParamFromIntent(intent, NRR_START_OBJ_TYPE, -1);
            notification = BundleIntentUtils.getParamFromIntent(intent, NRR_START_NOTIFICATION, "");
            user_deleted = BundleIntentUtils.getParamFromIntent(intent, NRR_USER_DELETED_NOTIFICATION, false);
            max_date = BundleIntentUtils.getParamFromIntent(intent, NRR_NOTIFICATION_TYPE_MAX_DATE, 0);
        }

        // With no notification string and no positive type there is nothing to open or record, so
        // the call ends before the update bracket is entered; type 0 without a string also stops
        // here.
        if ((notification == null || notification.length() <= 0) && obj_type <= 0)
            return;

        int object_id = -1;
        int object_type = -1;

        // Opens the notification update bracket; the finally below closes it, so end is called
        // even when logging, parsing or a screen start throws.
        ApplicationNotificationManager.beginNotificationsUpdate();
        try {
            String notToLog = String.format("processIntent %s tag=%s",
                    ApplicationNotificationManager.notificationTypeAsStr(obj_type),
                    StringEx.strDef(notification, "(null)")
            );
            //логим в трейс
            RVSLog.logInfo(TAG, notToLog);
            //служебное сообщение
            RVSLog.logServiceMsg(TAG + ":" + notToLog);
            // strDef maps a null notification to an empty string, so the length test below needs
            // no separate null check.
            String notif = StringEx.strDef(notification, "");
            if (notif.length() > 0) {
                //если пришли данные по нотификации, их нужно распарсить
                StringEx.SimpleParse2 item_for_test = new StringEx.SimpleParse2(notif);

                // The string is read as three ':'-separated integers in this order, each with -1
                // as fallback, and the parsed type replaces the one taken from the extra. For
                // example "3:2:57" gives obj_type 3, object_type 2 and object_id 57, which leads
                // to the reminders path for user 57.
                obj_type = item_for_test.cutIntBefore(':', -1);
                object_type = item_for_test.cutIntBefore(':', -1);
                object_id = item_for_test.cutIntBefore(':', -1);
            } else {
                if (obj_type < 0)
                    obj_type = -1;
            }

            // A dismissal only records the max date for the type and logs a warning; no screen is
            // started, and object_type and object_id are not used on this path.
            if (user_deleted) {
                ApplicationNotificationManager.storeMaxActualEventDateForNotificationTypeToIni(
                        obj_type,
                        "delete notification",
                        max_date,
                        true
                );
                notToLog = String.format("deleteIntent for %s tag=%s",
                        ApplicationNotificationManager.notificationTypeAsStr(obj_type),
                        StringEx.strDef(notification, "(null)")
                );
                //логим в трейс
                RVSLog.logWarning(TAG, notToLog);
                //служебное сообщение
                RVSLog.logServiceMsg(TAG + ":" + notToLog);
            } else {
                // On a click without a notification string object_id is still -1, so
                // processNotificationObject takes its list branch for obj_type.
                processNotificationObject(object_id, object_type, obj_type, context);
            }
        } finally {
            ApplicationNotificationManager.endNotificationsUpdate();
        }
    }

    /**
     * Builds "ru.talvovan.saharprom.NOTIFICATION_RESPONSE_ACTION.<true|false>.<millis>". The time
     * suffix makes each action distinct, so pending intents for different notifications are not
     * treated as equal and merged. The result always passes isIntentValid.
     */
    public static String getNotificationResponseActionName(boolean delete) {
        return String.format("%s.%s.%s.%d", "ru.talvovan.saharprom",
                NOTIFICATION_RESPONSE_ACTION_NAME,
                delete ? "true" : "false",
                System.currentTimeMillis()); //add to avoid to equal intents
    }

    /**
     * Checks only the prefix "ru.talvovan.saharprom.NOTIFICATION_RESPONSE_ACTION." that
     * getNotificationResponseActionName always produces; the boolean and millisecond suffix after
     * it are not inspected. A null intent or a null action gives false.
     */
    public static boolean isIntentValid(Intent intent) {
        if (intent == null)
            return false;
        String action = intent.getAction();
        if (action == null)
            return false;
        if (!action.startsWith(String.format("%s.%s.", "ru.talvovan.saharprom", NOTIFICATION_RESPONSE_ACTION_NAME)))
            return false; //alien action
        return true;
    }

    //запуск объекта
    public static boolean processNotificationObject(int object_id, int cat_id, int notification_type, Context context) {
        // Starts the screen for a notification and returns true once a start was attempted, or
        // false when the type, category or element leads to no screen. An object_id >= 0 with a
        // known type opens one object, and otherwise notification_type alone picks a list. Nothing
        // opens while the server has rejected the user's authentication.
        if (RVS.userAuthFailedByServer())
            return false;

        RVSLog.logInfo(TAG, String.format("processNotificationObject for id=%d cat_id=%d %s",
                        object_id, cat_id, ApplicationNotificationManager.notificationTypeAsStr(notification_type)));
        Context app_context = context;
        // In every branch, when add_new_only_flag is false the intent gets
        // FLAG_ACTIVITY_SINGLE_TOP only if isInfoLast accepts the target screen's last info, so an
        // instance already on top is reused rather than stacked again. setFlags replaces any flags
        // set earlier.
        boolean add_new_only_flag = false;

        //без контекста активность запускается в новом задании
        if (app_context == null) {
            // The application context is not an activity, and Android requires
            // FLAG_ACTIVITY_NEW_TASK for starts from such a context; every branch checks
            // add_new_only_flag for that.
            app_context = ApplicationCustom.getAppContext();
            add_new_only_flag = true;
        }
        // Caption passed to the notifications screen; only the single-object case 4 replaces it
        // with "Важные" or "Нужен ответ", and the list case 4 sends it unchanged.
        String talvovan_notification_type = "Все";

        // Example: a click whose notification string is "1:0:42" arrives here as object_id 42 and
        // type 1, and opens messages with user 42. A click with no string has object_id -1 and
        // falls to the list switch.
        if (object_id >= 0 && notification_type >= 0) {
            switch (notification_type) {
                case 1: {
                    RVSLog.logInfo(TAG, "processNotificationObject messages for " + String.valueOf(object_id)); //user id

                    //переходим в активности для пользователей
                    Intent new_intent = new Intent(app_context, OtherUserActivity.class);
                    BundleIntentUtils.putParamToIntent(new_intent, "bundle_param_element", Element.getElementAsString(2, object_id));
                    BundleIntentUtils.putParamToIntent(new_intent, "user_activity", StringEx.safeGetStringFromRes(app_context, R.string.action_messages_with_user));
                    BundleIntentUtils.putParamToIntent(new_intent, "need_to_scroll_to_first_unread", true);

                    // Only category -13 adds the from_push extra; other categories open the same
                    // screen without it.
                    if (cat_id == -13) {
                        //пришел из пуша
                        BundleIntentUtils.putParamToIntent(new_intent, "from_push", true);
                    }

                    //пытаемся посмотреть что делалось до этого для этого же пользователя
                    if (add_new_only_flag)
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else {
                        // The last info is keyed by the user id, so single-top reuse applies only
                        // when this same user's messages screen was the last one recorded.
                        String info_for_switch = OtherUserMessagesFragment.getLastInfo(object_id);
                        if (NotificationResponseActivity.isInfoLast(info_for_switch))
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:user_msgs");
                }
                break;
                case 2: {
                    RVSLog.logInfo(TAG, String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d", object_id, cat_id));

                    Cursor cursor = null;
                    int first_unread_msg_id = -1, first_msg_num = -1;
                    try {
                        // Looks up the first unread important message of this forum and category,
                        // where columns 0 and 1 give its id and number. With no row both stay -1
                        // and the forum opens without that target.
                        cursor = DB.makeRawQuery(Tables.FORUM_MESSAGES.getFirstUnreadImportantMsg(object_id, cat_id));
                        if (cursor != null && cursor.moveToFirst()) {
                            first_unread_msg_id = cursor.getInt(0);
                            first_msg_num = cursor.getInt(1);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if reading a column
                        // throws.
                        if (cursor != null)
                            cursor.close();
                    }
                    // When getForumIntent returns null nothing starts, yet the method still
                    // returns true.
                    Intent new_intent = BaseActivity.getForumIntent(app_context, object_id, cat_id, false, "", first_unread_msg_id, first_msg_num);
                    if (new_intent != null) {
                        if (add_new_only_flag)
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        else {
                            String info_for_switch = OneForumFragment.getLastInfo(cat_id, object_id);
                            if (NotificationResponseActivity.isInfoLast(info_for_switch))
                                new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }

                        BaseActivity.safeStartIntent(app_context, new_intent, "nrr:one_forum");
                    }
                }
                break;
                // Types 3 and 7 share this path: category -10 opens a single note, category 2
                // opens user marks, and any other category returns false.
                case 3:
                case 7: {
                    //напоминания
                    Intent new_intent = null;
                    String info_for_switch = null;

                    switch (cat_id) {
                        case -10: {
                            RVSLog.logInfo(TAG, String.format("processNotificationObject reminders for note_id=%d", object_id));

                            new_intent = new Intent(app_context, OneNoteActivity.class);
                            BundleIntentUtils.putParamToIntent(new_intent, "note_id", object_id);
                            // For a note the single-top check uses the last info of this note id.
                            info_for_switch = OneNoteActivity.getLastInfo(object_id);
                        }
                        break;
                        case 2: {
                            //для заметок по пользователю
                            RVSLog.logInfo(TAG, String.format("processNotificationObject reminders for user_id=%d", object_id));

                            //ищем заметку с истекшим напоминанием для ее редактирования
                            Cursor cursor = null;
                            String text = "";
                            int mark_ser_id = -1, mark_num_id = -1, mark_increment_id = -1, mark_flag = -1, mark_reminder = -1, mark_date_modify = -1, folder_id = -1;
                            try {
                                // Only the first row of marks with expired reminders is read,
                                // using the fixed column indexes below; a mark is opened directly
                                // only when it is the sole row.
                                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksWithExpiredReminders());
                                if (cursor != null && cursor.moveToFirst()) {
                                    //читаем параметры
                                    mark_ser_id = cursor.getInt(0);
                                    mark_num_id = cursor.getInt(1);
                                    mark_increment_id = cursor.getInt(2);
                                    mark_flag = cursor.getInt(11);
                                    mark_reminder = cursor.getInt(12);
                                    mark_date_modify = cursor.getInt(8);
                                    text = cursor.getString(13);
                                    folder_id = cursor.getInt(14);
                                    //напрямую открываем только единственную такую заметку
                                    if (cursor.moveToNext())
                                        mark_increment_id = -1;
                                }
                            } finally {
                                if (cursor != null)
                                    cursor.close();
                            }
                            //если не нашли, то открываем заметки пользователя
                            if (mark_increment_id >= 0) {
                                // Example: a single expired reminder keeps its increment id, say
                                // 5, so MarkEditActivity receives all its fields. With two or more
                                // rows, or none, the id is -1 and the user's marks list opens with
                                // marks_try_open_reminder instead.
                                new_intent = new Intent(app_context, MarkEditActivity.class);
                                BundleIntentUtils.putParamToIntent(new_intent, "bundle_param_element", Element.getElementAsString(cat_id, object_id));
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_ser_id", mark_ser_id);
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_num_id", mark_num_id);
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_increment_id", mark_increment_id);
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_flag", mark_flag);
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_reminder", mark_reminder);
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_date_modify", mark_date_modify);
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_text", text);
                                BundleIntentUtils.putParamToIntent(new_intent, "mark_folder_id", folder_id);

                                // The single-top check is keyed by the mark's increment id.
                                info_for_switch = MarkEditActivity.getLastInfo(mark_increment_id);
                            } else {
                                new_intent = new Intent(app_context, OtherUserActivity.class);
                                BundleIntentUtils.putParamToIntent(new_intent, "bundle_param_element", Element.getElementAsString(2, object_id));
                                BundleIntentUtils.putParamToIntent(new_intent, "user_activity", StringEx.safeGetStringFromRes(app_context, R.string.action_marks_with_user));
                                BundleIntentUtils.putParamToIntent(new_intent, "marks_try_open_reminder", true);

                                info_for_switch = OtherUserMarksFragment.getLastInfo(2, object_id);
                            }
                        }
                        break;
                        default:
                            return false;
                    }
                    if (new_intent == null)
                        return false;

                    if (add_new_only_flag)
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else {
                        if (NotificationResponseActivity.isInfoLast(info_for_switch))
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:one_reminder");
                }
                break;
                case 4: {
                    RVSLog.logInfo(TAG, String.format("processNotificationObject talvovan notification for id=%d cat_id=%d", object_id, cat_id));

                    // The cast expects the container to hold a TalvovanNotificationElement for
                    // this id and category. Only an element with status 0 opens the screen; a
                    // missing one, or any other status, returns false.
                    Element.TalvovanNotificationElement talvovan_notification = (Element.TalvovanNotificationElement) Container.getElementByID(object_id, cat_id);
                    Intent new_intent = null;
                    String info_for_switch = null;
                    if (talvovan_notification != null && talvovan_notification.status == 0) {
                        new_intent = new Intent(app_context, TalvovanNotificationsActivity.class);
                        BundleIntentUtils.putParamToIntent(new_intent, "talvovan_notification_id", object_id);
                        // important takes priority over needAswer when both are set; with neither,
                        // the caption stays "Все".
                        if (talvovan_notification.important)
                            talvovan_notification_type = "Важные";
                        else if (talvovan_notification.needAswer)
                            talvovan_notification_type = "Нужен ответ";
                        BundleIntentUtils.putParamToIntent(new_intent, "talvovan_notification_type", talvovan_notification_type);
                        // The caption is mapped to a mode id so the single-top check uses the last
                        // info of that mode of the notifications screen.
                        info_for_switch = TalvovanNotificationsFragment.getLastInfo(TalvovanNotificationsRepresentationController.getModeIdByCaption(talvovan_notification_type));
                    }
                    if (new_intent == null)
                        return false;

                    if (add_new_only_flag)
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else {
                        if (NotificationResponseActivity.isInfoLast(info_for_switch))
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:one_talvovan_notification");
                }
                break;
                case 5: {
                    //информация о новой версии
                    Element.TalvovanSettingsElement check_version = (Element.TalvovanSettingsElement) Container.getElementByID(object_id, cat_id);
                    Intent new_intent = null;
                    // Only a settings element whose settingsType is "BIM_VERSION" opens the about
                    // screen; a missing element or any other settings type returns false.
                    if (check_version != null && check_version.settingsType.equals("BIM_VERSION")) {
                        new_intent = new Intent(app_context, AboutApplicationActivity.class);
                    }
                    if (new_intent == null)
                        return false;

                    if (add_new_only_flag)
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else {
                        String info_for_switch = AboutApplicationActivity.getLastInfo();
                        if (NotificationResponseActivity.isInfoLast(info_for_switch))
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:app_event");
                }
                break;
                default:
                    return false;
            }
        } else {
            // A negative type has no list screen. Types 1, 2, 3, 4 and 7 each map to one, and any
            // other type returns false.
            if (notification_type < 0)
                return false;
            //переход в заданную активность
            switch (notification_type) {
                case 1: {
                    //вывод истории сообщений
                    RVSLog.logInfo(TAG, "processNotificationObject show messages history");

                    Intent new_intent = new Intent(app_context, ContactsMainMenuActivity.class);
                    // The messages history and the forums list both open ContactsMainMenuActivity,
                    // with the start_tab_activity extra choosing which part to show.
                    BundleIntentUtils.putParamToIntent(new_intent, "start_tab_activity", "messages_history_fragment_code");
                    if (add_new_only_flag) {
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        String info_for_switch = MessagesHistoryActivity.getLastInfo();
                        // Single-top is also set when isLastInfoMain holds, not only when the
                        // messages history info was last.
                        if (NotificationResponseActivity.isInfoLast(info_for_switch) || NotificationResponseActivity.isLastInfoMain())
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    }

                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:message_history");
                }
                break;
                case 2: {
                    //вывод списка форумов
                    Intent new_intent = new Intent(app_context, ContactsMainMenuActivity.class);
                    BundleIntentUtils.putParamToIntent(new_intent, "start_tab_activity", "forums_fragment_code");
                    // Logs under "NRA" rather than TAG.
                    RVSLog.logInfo("NRA", "processNotificationObject show forums");
                    if (add_new_only_flag)
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else {
                        String info_for_switch = ForumsActivity.getLastInfo();
                        if (NotificationResponseActivity.isInfoLast(info_for_switch) || NotificationResponseActivity.isLastInfoMain())
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:forums");
                }
                break;
                case 3: {
                    RVSLog.logInfo(TAG, "processNotificationObject show marks history");

                    Intent new_intent = new Intent(app_context, AttentionOnActivity.class);
                    // The attention screen is asked to try opening a reminder, matching the marks
                    // list opened on the single-object path.
                    BundleIntentUtils.putParamToIntent(new_intent, "marks_try_open_reminder", true);
                    if (add_new_only_flag) {
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        String info_for_switch = AttentionOnActivity.getLastInfo();
                        if (NotificationResponseActivity.isInfoLast(info_for_switch))
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:marks_reminders");
                }
                break;
                case 4: {
                    RVSLog.logInfo(TAG, "processNotificationObject show all talvovan notifications");

                    Intent new_intent = new Intent(app_context, TalvovanNotificationsActivity.class);
                    // talvovan_notification_type still holds "Все" here, since only single-object
                    // case 4 changes it.
                    BundleIntentUtils.putParamToIntent(new_intent, "talvovan_notification_type", talvovan_notification_type);
                    if (add_new_only_flag) {
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        String info_for_switch = TalvovanNotificationsFragment.getLastInfo(TalvovanNotificationsRepresentationController.getModeIdByCaption(talvovan_notification_type));
                        if (NotificationResponseActivity.isInfoLast(info_for_switch))
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:talvovan_notifications");
                }
                break;
                case 7: {
                    RVSLog.logInfo(TAG, "processNotificationObject show all notes");

                    // Type 7 in list mode opens all notes without any extras.
                    Intent new_intent = new Intent(app_context, NotesActivity.class);
                    if (add_new_only_flag)
                        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    else {
                        String info_for_switch = NotesActivity.getLastInfo();
                        if (NotificationResponseActivity.isInfoLast(info_for_switch))
                            new_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    BaseActivity.safeStartIntent(app_context, new_intent, "nrr:old_notes");
                }
                break;
                default:
                    return false;
            }
        }
        // Reached after any branch that started, or tried to start, a screen.
        return true;
    }
}
