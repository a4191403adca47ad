/*
 * Shows the user's pending notifications and routes a chosen notification to the screen that
 * handles it. When only one notification type is pending, its elements go in a flat list or the
 * single element is opened at once; several types are shown as always-expanded groups. onCreate
 * reads the start type and tag from the intent, and onStart/onResume either route them once or
 * rebuild the lists. Taps and other activities call the static processNotificationObject
 * overloads, which build the target Intent. Static fields share state across all these paths: the
 * live instance, the ignoreChanges flag, and the last recorded view infos that isInfoLast compares
 * to decide on CLEAR_TOP|SINGLE_TOP.
 */
package ru.talvovan.saharprom;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.NotificationElementsAdapter;
import ru.talvovan.saharprom.listadapters.NotificationGroupsExpandableListAdapter;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksController;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksRouter;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Implements OnClickListener because both adapters receive this activity as their click listener,
 * and each clicked view carries a tag string that onClick hands to the tag-parsing routing
 * overload.
 */
public class NotificationResponseActivity extends BaseActivity implements android.view.View.OnClickListener {
    /**
     * Intent extra holding the notification type to open; -1 when absent, meaning no type was
     * requested.
     */
    public static final String NPA_START_OBJ_TYPE = "npa_start_obj_type";
    /**
     * Intent extra holding the notification tag string, split by the string overload of
     * processNotificationObject into type, category id and element id.
     */
    public static final String NPA_START_NOTIFICATION = "npa_start_notification";
    /**
     * Intent extra read back from intents built by the inner-link router in the URL branch; its
     * value is compared with the recorded last view infos to decide whether to reuse an existing
     * screen.
     */
    public static final String NPA_INTENT_LAST_INFO = "NPA_INTENT_LAST_INFO";
    public static final String NPA_ADDITIONAL_DATA = "npa_additional_data";

    /**
     * The currently created screen, if any; set in onCreate, cleared in onDestroy, and also
     * cleared whenever routing with lastMode finishes it, so static code can close this screen
     * before opening the target.
     */
    private static NotificationResponseActivity instance = null;
    private NotificationElementsAdapter listAdapter;
    /**
     * Last recorded infos for the main and the additional view, written only through
     * storeLastActivityInfo and read by isInfoLast and isLastInfoMain; a value starting with
     * "main:" counts as a main screen.
     */
    public static String lastMainViewInfo = null;
    public static String lastAdditionalViewInfo = null;
    /**
     * Set true by processNotificationObject once it passes the auth check and reset false in
     * onCreate, onStart and onResume; while true, reloadNotifications and change messages leave
     * the lists untouched so the screen is not rebuilt while it is being left.
     */
    public static boolean ignoreChanges = false;
    /**
     * Backing list shared with listAdapter; it is cleared and refilled only inside a UI-thread
     * runnable, followed by notifyDataSetChanged.
     */
    private List<Object> elementsList = new ArrayList<>();
    private ListView notificationsListView;
    private ExpandableListView allNotificationsExpandableView;
    private NotificationGroupsExpandableListAdapter groupsAdapter;
    /**
     * Backing list of notification type numbers shared with groupsAdapter, replaced the same way
     * as elementsList.
     */
    private List<Object> groupsList = new ArrayList<>();
    /**
     * Start parameters taken from the launching intent; onStart/onResume consume them once and
     * then reset them so later restarts fall back to reloading.
     */
    private String startTag = null;
    private String additionalData = null;
    private int currObjType;

    /**
     * Sets the bar title from the group caption for the given type and hides the home/up buttons;
     * reloadNotifications passes -1 when several types are mixed. Does nothing if the activity has
     * no support action bar.
     */
    private void invalidateAppBarCaptionByObjType(int currObjType) {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        String caption = ApplicationNotificationManager.getNotificationTypeGroupCaption(currObjType);

        bar.setTitle(caption);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ignoreChanges = false;
        needToStoreLast = false; // отключаем автоматическое сохранение-восстановление активити

        // The root view is inflated by hand so its list views can be set up before setContentView
        // at the end.
        LayoutInflater inflater = getOwnLayoutInflater(this);
        View rootView = inflater.inflate(R.layout.activity_notification_response,
                null);

        Intent intent = getIntent();
        // Stays -1 when the activity was launched without an intent, so onStart goes straight to
        // reloadNotifications.
        currObjType = -1;
        if (intent != null) {
            currObjType = BundleIntentUtils.getParamFromIntent(intent, NPA_START_OBJ_TYPE, -1);
            // Defaults to an empty string rather than null; onStart treats empty as "no tag",
            // while onResume only tests for null, which matters for the order of those two
            // callbacks.
            startTag = BundleIntentUtils.getParamFromIntent(intent, NPA_START_NOTIFICATION, "");
            additionalData = BundleIntentUtils.getParamFromIntent(intent, NPA_ADDITIONAL_DATA, null);
        }

        // The adapter gets this activity as click listener, so taps on element rows reach onClick.
        listAdapter = new NotificationElementsAdapter(this, elementsList, this);
        notificationsListView =  rootView.findViewById(R.id.notificationResponseOneGroupListView);
        // Transcript mode off keeps the list from jumping to the bottom when data changes;
        // dividers are removed and selection highlighting is turned off through the decorator.
        notificationsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        notificationsListView.setScrollbarFadingEnabled(false);
        notificationsListView.setDivider(null);
        ListViewDecorator.removeListViewSelect(notificationsListView, this, true);
        notificationsListView.setAdapter(listAdapter);

        // The group adapter also uses this activity as click listener, so group children route
        // through onClick as well.
        groupsAdapter = new NotificationGroupsExpandableListAdapter(this, groupsList, this);
        allNotificationsExpandableView = rootView.findViewById(R.id.notificationResponseExpandableListView);
        allNotificationsExpandableView.setGroupIndicator(null);
        allNotificationsExpandableView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true; // This way the expander cannot be collapsed
            }
        });
        // Single choice mode lets at most one child be checked across all groups at a time.
        allNotificationsExpandableView.setChoiceMode( ExpandableListView.CHOICE_MODE_SINGLE );
        allNotificationsExpandableView.setAdapter(groupsAdapter);

        setContentView(rootView);
    }

    /**
     * Rebuilds the screen from ApplicationNotificationManager: no pending types closes it, one
     * type shows its elements or opens the single element directly, and several types show the
     * expandable group view. Both list views are hidden first and only the one that fits the case
     * is made visible again.
     */
    private void reloadNotifications() {
        // A failed server authentication closes the screen instead of showing stale notifications.
        if (RVS.userAuthFailedByServer()) {
            finish();
            return;
        }
        // Skipped while a routing call is in progress, because the screen is about to be replaced.
        if (ignoreChanges) {
            return;
        }
        allNotificationsExpandableView.setVisibility(View.GONE);
        notificationsListView.setVisibility(View.GONE);
        final ArrayList<Integer> newGroupsList = new ArrayList<>();
        {
            newGroupsList.addAll(ApplicationNotificationManager.getActualNotificationTypes());
        }
        // With no pending types there is nothing to show, so the screen closes and drops its
        // static reference.
        if (newGroupsList.size() == 0) {
            finish();
            instance = null;
            return;
        }
        if (newGroupsList.size() == 1) {
            notificationsListView.setVisibility(View.VISIBLE);
            // This local shadows the currObjType field and holds the only pending type.
            final int currObjType = newGroupsList.get(0);
            List<ApplicationNotificationManager.ElementNotificationInfo> elementsListOfType =
                    ApplicationNotificationManager.getActualElementNotificationInfosForType(currObjType);
            final ArrayList<Object> newElementsList = new ArrayList<>();
            {
                newElementsList.addAll(elementsListOfType);
            }

            invalidateAppBarCaptionByObjType(currObjType);

            int elementsLen = newElementsList.size();
            // With several elements, routing with id -1 takes the type-level branch and opens that
            // type's overview screen; only when that returns false, e.g. for a type with no case
            // there such as 5, is the flat list filled here instead.
            if (elementsLen > 1) {
                if (!processNotificationObject(-1, -1, currObjType, true, this, "", null)) {
                    // The list and adapter update is posted to the UI thread so the adapter never
                    // sees the list change off that thread.
                    safeRunOnUiThread(this, new Runnable() {
                        @Override
                        public void run() {
                            elementsList.clear();
                            elementsList.addAll(newElementsList);
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            } else if (elementsLen == 1) {
                // Exactly one element: it is opened directly by id and category; a null info or
                // element skips routing and leaves the list empty.
                ApplicationNotificationManager.ElementNotificationInfo eni =
                    (ApplicationNotificationManager.ElementNotificationInfo) newElementsList.get(0);
                int id = 0;
                int catId = 0;
                boolean isOk = true;
                if (eni == null || eni.notificationElement == null) {
                    isOk = false;
                } else {
                    id = eni.notificationElement.getId();
                    catId  = eni.notificationElement.getCatId();
                }
                if (isOk) {
                    processNotificationObject(id, catId, currObjType, true, this, "", null);
                }
            } else {
                finish();
                instance = null;
            }
        } else {
            // -1 selects the caption for a mix of types.
            invalidateAppBarCaptionByObjType(-1);
            allNotificationsExpandableView.setVisibility(View.VISIBLE);
            safeRunOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    groupsList.clear();
                    groupsList.addAll(newGroupsList);
                    if (groupsAdapter != null) {
                        groupsAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Here the field currObjType is read: when a requested type has exactly one element,
            // that element is opened directly and the group expansion below is skipped.
            if (currObjType >= 0) {
                List<ApplicationNotificationManager.ElementNotificationInfo> elementsListOfType =
                        ApplicationNotificationManager.getActualElementNotificationInfosForType(currObjType);
                if (elementsListOfType != null) {
                    if (elementsListOfType.size() == 1) {
                        int id = 0;
                        int catId = 0;
                        boolean isOk = true;
                        ApplicationNotificationManager.ElementNotificationInfo eni = elementsListOfType.get(0);
                        if (eni == null || eni.notificationElement == null) {
                            isOk = false;
                        } else {
                            id = eni.notificationElement.getId();
                            catId  = eni.notificationElement.getCatId();
                        }
                        if (isOk) {
                            processNotificationObject(id, catId, currObjType, true, this, "", null);
                            return;
                        }
                    }
                }
            }
            // Every group the adapter reports is expanded; the group click listener above keeps
            // them from being collapsed again.
            int cnt = groupsAdapter.getGroupCount();
            for (int i = 0; i < cnt; i++) {
                allNotificationsExpandableView.expandGroup(i);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ignoreChanges = false;
        // A non-empty start tag or a start type is routed once; both are reset so the next onStart
        // rebuilds the lists instead of routing again.
        if ((startTag != null && startTag.length() > 0) || (currObjType >= 0)) {
            processNotificationObject(startTag, currObjType, this, additionalData);
            startTag = null;
            currObjType = -1;
        } else {
            reloadNotifications();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        ignoreChanges = false;
        // Only tests startTag for null, so an empty tag left after onStart still enters this
        // branch; the string overload returns false at once for an empty tag with type -1, and the
        // fields are then nulled so later resumes reload.
        if (startTag != null || currObjType >= 0) {
            processNotificationObject(startTag, currObjType, this, additionalData);
            startTag = null;
            currObjType = -1;
            additionalData = null;
        } else {
            reloadNotifications();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so routing code never finishes a destroyed screen.
        instance = null;
        super.onDestroy();
    }

    /**
     * Builds and starts the Intent for one notification element (id and currObjType both
     * non-negative) or for a whole type (id negative), then returns true. It returns false on
     * failed auth, negative type, a type with no case, or when the type-4 or type-5 element is
     * missing or does not qualify. With aa null the application context is used and NEW_TASK is
     * set; lastMode finishes this screen before starting the target; tag is read only by the
     * type-1013 URL branch.
     */
    public static boolean processNotificationObject(int id, int catId, int currObjType,
                                                    boolean lastMode, BaseActivity aa, String tag,
                                                    String additionalData) {
        Context context = null;
        if (RVS.userAuthFailedByServer()) {
            return false;
        }
        // Set before any routing so change messages that arrive meanwhile do not rebuild this
        // screen; it stays true until the next onCreate, onStart or onResume.
        ignoreChanges = true;
        RVSLog.logInfo("NRA", String.format("processNotificationObject for id=%d cat_id=%d type=%d last=%s", id, catId, currObjType, String.valueOf(lastMode)));
        RVSLog.logServiceMsg("NRA:" + String.format("processNotificationObject for id=%d cat_id=%d type=%d last=%s", id, catId, currObjType, String.valueOf(lastMode)));
        boolean noActivity = false;
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, which
        // every branch below sets when noActivity is true.
        if (aa == null) {
            context = ApplicationCustom.getAppContext();
            noActivity = true;
        } else {
            context = aa;
        }
        String lastInfo = null;
        // Default mode caption passed to the notifications screen; an important element switches
        // it to "Важные", otherwise one needing an answer switches it to "Нужен ответ".
        String talvovanNotificationType = "Все";
        if (id >= 0 && currObjType >= 0) {
            // The latest event date for this type is stored before routing, labelled with the
            // click path that caused it.
            ApplicationNotificationManager.storeMaxActualEventDateForNotificationTypeToIni(currObjType, "click notification1");
            Intent intent = null;
            switch (currObjType) {
                case 4 : {
                    RVSLog.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d", id, catId));
                    Element.TalvovanNotificationElement bne =
                            (Element.TalvovanNotificationElement) Container.getElementByID(id, catId);
                    if (bne != null) {
                        // Only an element with status 0 gets an intent; any other status, or a
                        // missing element, leaves intent null and the method returns false.
                        if (bne.status == 0) {
                            intent = new Intent(context, TalvovanNotificationsActivity.class);
                            BundleIntentUtils.putParamToIntent(intent, "talvovan_notification_id", id);
                            if (bne.important) {
                                talvovanNotificationType = "Важные";
                            } else if (bne.needAswer) {
                                talvovanNotificationType = "Нужен ответ";
                            }
                            BundleIntentUtils.putParamToIntent(intent, "talvovan_notification_type", talvovanNotificationType);
                            lastInfo = TalvovanNotificationsFragment.getLastInfo(TalvovanNotificationsRepresentationController.getModeIdByCaption(talvovanNotificationType));
                        }
                    }
                    if (intent == null) {
                        return false;
                    }
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (isInfoLast(lastInfo)) {
                        RVSLog.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d lastInfo=%s", id, catId, lastInfo));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    // In last mode this screen is finished first, so going back from the target
                    // does not return here.
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:one_talvovan_notif");
                    return true;
                }
                case 5 : {
                    // переходим к версиям
                    Element.TalvovanSettingsElement bse =
                            (Element.TalvovanSettingsElement) Container.getElementByID(id, catId);
                    if (bse != null) {
                        final String SETTINGS_TYPE_BIM_VERSION = "BIM_VERSION";
                        // Only a settings element of type "BIM_VERSION" opens the about screen;
                        // any other settings type returns false.
                        if (bse.settingsType.equals(SETTINGS_TYPE_BIM_VERSION)) {
                            intent = new Intent(context, AboutApplicationActivity.class);
                        }
                    }
                    if (intent == null) {
                        return false;
                    }
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        lastInfo = AboutApplicationActivity.getLastInfo();
                        if (isInfoLast(lastInfo)) {
                            RVSLog.logInfo("NRA", String.format("processNotificationObject talvovan notification for id=%d cat_id=%d lastInfo=%s", id, catId, lastInfo));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:app_event");
                    return true;
                }
                case 3 :
                case 7 : {
                    boolean sct = false;
                    if (catId != -10) { // напоминание на отметку
                        RVSLog.logInfo("NRA", String.format("processNotificationObject reminders for %d:%d", catId, id));
                        String markText = "";
                        int markIncrementId = -1;
                        int markSerId = -1;
                        int markNumId = -1;
                        int markFlag = -1;
                        int markReminder = -1;
                        int markDateModify = -1;
                        int markFolderId = -1;
                        Cursor c = null;
                        try {
                            // Scans all marks with expired reminders for the row whose column 5
                            // equals id and column 4 equals catId; for example id 17 with catId 3
                            // matches the row holding 17 and 3 there. Columns 0 and 1 are read
                            // from every row, but they are used only when a match set
                            // markIncrementId.
                            c = DB.makeRawQuery(Tables.MARKS.getAllMarksWithExpiredReminders());
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    boolean finishWithElement = false;
                                    for (;;) {
                                        markSerId = c.getInt(0);
                                        markNumId = c.getInt(1);
                                        int marktable_id = c.getInt(4);
                                        int ser_mark_id = c.getInt(5);
                                        finishWithElement = (ser_mark_id == id && marktable_id == catId);
                                        if (finishWithElement) {
                                            markIncrementId = c.getInt(2);
                                            markFlag = c.getInt(11);
                                            markReminder = c.getInt(12);
                                            markDateModify = c.getInt(8);
                                            markText = c.getString(13);
                                            markFolderId = c.getInt(14);
                                            break;
                                        }
                                        if (! c.moveToNext()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } finally {
                            // The cursor is closed in finally, so it is released even when reading
                            // a column throws.
                            if (c != null) {
                                c.close();
                            }
                        }
                        // A matching reminder opens the mark editor with all the row's fields; sct
                        // marks that it should be started for a result when an activity is
                        // available.
                        if (markIncrementId >= 0) {
                            intent = new Intent(context, MarkEditActivity.class);
                            BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(catId, id));
                            BundleIntentUtils.putParamToIntent(intent, "mark_ser_id", markSerId);
                            BundleIntentUtils.putParamToIntent(intent, "mark_num_id", markNumId);
                            BundleIntentUtils.putParamToIntent(intent, "mark_increment_id", markIncrementId);
                            BundleIntentUtils.putParamToIntent(intent, "mark_flag", markFlag);
                            BundleIntentUtils.putParamToIntent(intent, "mark_reminder", markReminder);
                            BundleIntentUtils.putParamToIntent(intent, "mark_date_modify", markDateModify);
                            BundleIntentUtils.putParamToIntent(intent, "mark_text", markText);
                            BundleIntentUtils.putParamToIntent(intent, "mark_folder_id", markFolderId);
                            lastInfo = MarkEditActivity.getLastInfo(markIncrementId);
                            sct = true;
                        } else {
                            // No matching reminder: category 2 opens the other-user screen on its
                            // marks tab, any other category opens the element screen on its marks
                            // tab, both asking to open the reminder.
                            if (catId == 2) {
                                intent = new Intent(context, OtherUserActivity.class);
                                BundleIntentUtils.putParamToIntent(intent,
                                        "user_activity",
                                        StringEx.safeGetStringFromRes(context, R.string.action_marks_with_user));
                                lastInfo = OtherUserMarksFragment.getLastInfo(catId, id);
                            } else {
                                intent = new Intent(context, OneElementActivity.class);
                                BundleIntentUtils.putParamToIntent(intent,
                                        "one_element_start_fragment",
                                        StringEx.safeGetStringFromRes(context, R.string.action_element_marks));
                                lastInfo = OneElementMarksFragment.getLastInfo(catId, id);
                            }
                            BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(catId, id));
                            BundleIntentUtils.putParamToIntent(intent, "marks_try_open_reminder", true);
                        }
                    } else { // напоминание на заметку
                        RVSLog.logInfo("NRA", String.format("processNotificationObject reminders for note_id=%d", id));
                        intent = new Intent(context, OneNoteActivity.class);
                        BundleIntentUtils.putParamToIntent(intent, "note_id", id);
                        lastInfo = OneNoteActivity.getLastInfo(id);
                    }
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (isInfoLast(lastInfo)) {
                        RVSLog.logInfo("NRA", String.format("processNotificationObject reminders for %d:%d lastInfo=%s", catId, id, lastInfo));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    // Started for a result only for a found mark and a real activity; otherwise a
                    // plain start through the context.
                    if (sct && aa != null) {
                        safeStartIntentForResult(aa, intent, 3113, "nra:one_reminder");
                    } else {
                        safeStartIntent(context, intent, "nra:one_reminder");
                    }
                    // Break falls through to the final return true.
                    break;
                }
                case 1 : {
                    RVSLog.logInfo("NRA", "processNotificationObject messages for " + String.valueOf(id));
                    intent = new Intent(context, OtherUserActivity.class);
                    // The message screen is addressed as an element of category 2 with the given
                    // id, and asks to scroll to the first unread message.
                    BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(2, id));
                    BundleIntentUtils.putParamToIntent(intent, "user_activity", StringEx.safeGetStringFromRes(context, R.string.action_messages_with_user));
                    BundleIntentUtils.putParamToIntent(intent, "need_to_scroll_to_first_unread", true);
                    // catId -13 adds the from_push flag to the intent.
                    if (catId == -13) {
                        BundleIntentUtils.putParamToIntent(intent, "from_push", true);
                    }
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        lastInfo = OtherUserMessagesFragment.getLastInfo(id);
                        if (isInfoLast(lastInfo)) {
                            RVSLog.logInfo("NRA", String.format("processNotificationObject messages for %d lastInfo=%s", id, lastInfo));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:one_user_msg");
                    break;
                }
                case 2 : {
                    RVSLog.logInfo("NRA", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d", id, catId));
                    int docSerID = -1;
                    int docNumID = -1;
                    Cursor c = null;
                    try {
                        // Looks up the first unread important message of this forum; both ids stay
                        // -1 if there is none.
                        c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getFirstUnreadImportantMsg(id, catId));
                        if (c != null) {
                            if (c.moveToFirst()) {
                                docSerID = c.getInt(0);
                                docNumID = c.getInt(1);
                            }
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                    // If no forum intent can be built, nothing is started and the method still
                    // returns true.
                    intent = BaseActivity.getForumIntent(context, id, catId, false, "", docSerID, docNumID);
                    if (intent != null) {
                        BundleIntentUtils.putParamToIntent(intent, "forum_msg_ser_id", docSerID);
                        BundleIntentUtils.putParamToIntent(intent, "forum_msg_num_id", docNumID);
                        if (noActivity) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else {
                            lastInfo = OneForumFragment.getLastInfo(catId, id);
                            if (isInfoLast(lastInfo)) {
                                RVSLog.logInfo("NRA", String.format("processNotificationObject important messages in forum_id=%d forum_cat_id=%d lastInfo=%s", id, catId, lastInfo));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                        }
                        if (lastMode && (instance != null)) {
                            instance.finish();
                            instance = null;
                        }
                        safeStartIntent(context, intent, "nra:one_forum");
                    }
                    break;
                }
                default: return false;
            }
        } else {
            // Type-level branch, reached when id is negative; the type then picks an overview
            // screen.
            if (currObjType < 0) {
                return false;
            }
            ApplicationNotificationManager.storeMaxActualEventDateForNotificationTypeToIni(currObjType, "click notification2");
            Intent intent = null;
            switch (currObjType) {
                case 4 : {
                    RVSLog.logInfo("NRA", "processNotificationObject show all talvovan notifications");
                    intent = new Intent(context, TalvovanNotificationsActivity.class);
                    BundleIntentUtils.putParamToIntent(intent, "talvovan_notification_type", "Все");
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        lastInfo = TalvovanNotificationsFragment.getLastInfo(TalvovanNotificationsRepresentationController.getModeIdByCaption("Все"));
                        if (isInfoLast(lastInfo)) {
                            RVSLog.logInfo("NRA", String.format("processNotificationObject show all talvovan notifications lastInfo=%s", lastInfo));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:talvovan_notifications");
                    break;
                }
                case 7 : {
                    RVSLog.logInfo("NRA", "processNotificationObject show all notes");
                    intent = new Intent(context, NotesActivity.class);
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        lastInfo = NotesActivity.getLastInfo();
                        if (isInfoLast(lastInfo)) {
                            RVSLog.logInfo("NRA", String.format("processNotificationObject show all notes lastInfo=%s", lastInfo));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:old_notes_reminders");
                    break;
                }
                case 3 : {
                    RVSLog.logInfo("NRA", "processNotificationObject show marks history");
                    intent = new Intent(context, AttentionOnActivity.class);
                    BundleIntentUtils.putParamToIntent(intent, "marks_try_open_reminder", true);
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        lastInfo = AttentionOnActivity.getLastInfo();
                        if (isInfoLast(lastInfo)) {
                            RVSLog.logInfo("NRA", String.format("processNotificationObject show marks history lastInfo=%s", lastInfo));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:marks_reminders");
                    break;
                }
                case 2 : {
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleIntentUtils.putParamToIntent(intent, "start_tab_activity", "forums_fragment_code");
                    RVSLog.logInfo("NRA", "processNotificationObject show forums");
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        lastInfo = ForumsActivity.getLastInfo();
                        // Forums and message history also reuse the existing screen when the last
                        // recorded view was a main screen, since these tabs live in the main menu
                        // activity.
                        if (isInfoLast(lastInfo) || isLastInfoMain()) {
                            RVSLog.logInfo("NRA", String.format("processNotificationObject show forums lastInfo=%s main=%s", lastInfo, String.valueOf(isLastInfoMain())));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:forums");
                    break;
                }
                case 1 : {
                    RVSLog.logInfo("NRA", "processNotificationObject show messages history");
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    BundleIntentUtils.putParamToIntent(intent, "start_tab_activity", "messages_history_fragment_code");
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        lastInfo = MessagesHistoryActivity.getLastInfo();
                        if (isInfoLast(lastInfo) || isLastInfoMain()) {
                            RVSLog.logInfo("NRA", String.format("processNotificationObject show messages history lastInfo=%s main=%s", lastInfo, String.valueOf(isLastInfoMain())));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:messages_history");
                    break;
                }
                // URL push: an empty tag goes to the main menu; a parsed inner link goes to a
                // global section, an element section, an internal browser with the user's auth
                // token added, or an external ACTION_VIEW. A tag that cannot be parsed also falls
                // back to the main menu.
                case 1013 : {
                    boolean processed = false;
                    RVSLog.logInfo("NRA", "processNotificationObject navigate to url");
                    boolean navigatedToMainMenu = StringEx.isStringEmpty(tag);
                    if (!navigatedToMainMenu) {
                        String validUrl = StringEx.getValidUrlValue(tag);
                        TalvovanInnerLinksController.TalvovanInnerLinkParamsContainer talvovanInnerParams = TalvovanInnerLinksController.getTalvovanInnerLinkParams(tag);
                        if (talvovanInnerParams != null) {
                            if (talvovanInnerParams.isGlobalMenuFragment()) {
                                intent = TalvovanInnerLinksRouter.getIntentForLaunchGlobalSection(talvovanInnerParams.globalSection, context);
                            } else if (talvovanInnerParams.isOneElementFragment()) {
                                intent = TalvovanInnerLinksRouter.getIntentForLaunchMinitelSection(validUrl,
                                        talvovanInnerParams.elementSection, talvovanInnerParams.elementId, talvovanInnerParams.elementCatId, context);
                                // Set here before the intent is checked, so the element-section
                                // path reports true even if the router returned null.
                                processed = true;
                            } else if (talvovanInnerParams.isMTalvovanUrl()) {
                                validUrl = StringEx.invalidateUrlProtocol(validUrl);
                                validUrl = StringEx.addParamToUrl(validUrl,
                                        "auth_token", RVS.getAuthTokenForCurrentUser());
                                // Only this path appends the auth token, so it reaches only URLs
                                // the controller classifies as its own.
                                intent = TalvovanInnerLinksRouter.getIntentForInnerApplication(context, validUrl);
                            } else {
                                validUrl = StringEx.invalidateUrlProtocol(validUrl);
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(validUrl));
                            }
                            if (intent != null) {
                                if (noActivity) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    // The router may put the target's info in the intent; without
                                    // it isInfoLast gets null and returns false, so no clear-top
                                    // flags.
                                    String lastIntentInfo = BundleIntentUtils.getParamFromIntent(intent, NPA_INTENT_LAST_INFO, null);
                                    if (isInfoLast(lastIntentInfo)) {
                                        RVSLog.logInfo("NRA", String.format("processNotificationObject navigate to url lastInfo=%s", lastIntentInfo));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    }
                                }
                                safeStartIntent(context, intent, String.format("processNotificationObject navigate to url -> %s", validUrl));
                                processed = true;
                            }
                        } else {
                            navigatedToMainMenu = true; // ссылку не удалось разобрать - открываем главное меню
                        }
                    }
                    // The URL paths return here without finishing this screen; only the main-menu
                    // fallback below honours lastMode.
                    if (!navigatedToMainMenu) {
                        return processed;
                    }
                    intent = new Intent(context, ContactsMainMenuActivity.class);
                    if (noActivity) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if (isLastInfoMain()) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    if (lastMode && (instance != null)) {
                        instance.finish();
                        instance = null;
                    }
                    safeStartIntent(context, intent, "nra:push_with_url_empty_url");
                    break;
                }
                default: return false;
            }
        }
        return true;
    }

    /**
     * Parses a tag of the form type:cat_id:id and delegates with lastMode true. The three
     * cutIntBefore calls read type, category id and element id in order, falling back to the given
     * type and to -1, so for a tag shaped like 3:5:42 the call becomes (42, 5, 3). Empty tag with
     * a non-negative type keeps id -1 and so opens that type's overview.
     */
    public static boolean processNotificationObject(String tag, int currObjType, BaseActivity aa, String additionalData) {
        // Nothing to route when both the tag and the type are missing.
        if ((tag == null || tag.length() == 0) && (currObjType < 0)) {
            return false;
        }
        RVSLog.logInfo("NRA", String.format("processNotificationObject for tag=\"%s\" type=%d", StringEx.strDef(tag, "(null)"), currObjType));
        // A null tag becomes empty so the length check and the URL branch never see null.
        tag = StringEx.strDef(tag, "");
        int id = -1;
        int cat_id = -1;
        if (tag.length() > 0) {
            StringEx.SimpleParse2 split2 = new StringEx.SimpleParse2(tag);
            currObjType = split2.cutIntBefore(':', currObjType);
            cat_id = split2.cutIntBefore(':', -1);
            id = split2.cutIntBefore(':', -1);
        }
        return processNotificationObject(id, cat_id, currObjType, true, aa, tag, additionalData);
    }

    @Override
    public void onClick(View v) {
        // Type -1 makes the parsed tag the only source of the notification type.
        processNotificationObject(v.getTag().toString(), -1, this, null);
    }

    @Override
    public boolean handleMessage(Message msg){
        if (super.handleMessage(msg)) {
            return true;
        }
        int what = msg.what;
        switch (what) {
            case RVSHandler.RM_NOTIFICATIONS_CHANGED : {
                if (!ignoreChanges) {
                    currObjType = -1;
                    reloadNotifications();
                }
                break;
            }
            default: return false;
        }
        return false;
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // The title comes from a string resource, independent of the per-type caption set by
        // invalidateAppBarCaptionByObjType.
        setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.action_talvovan_notifications_name));
        invalidateOptionalLayoutIfPossible();
    }

    /**
     * Records the info into the main slot.
     */
    public static void storeLastActivityInfo(String lastInfo) {
        storeLastActivityInfo(lastInfo, true);
    }

    /**
     * Screens report their current view info here; only the slot chosen by isMain is overwritten.
     */
    public static void storeLastActivityInfo(String lastInfo, boolean isMain){
        if (isMain) {
            lastMainViewInfo = lastInfo;
        } else {
            lastAdditionalViewInfo = lastInfo;
        }
    }

    /**
     * True when the info matches either the main or the additional slot.
     */
    public static boolean isInfoLast(String newInfo) {
        return isInfoLast(newInfo, true) || isInfoLast(newInfo, false);
    }

    public static boolean isInfoLast(String newInfo, boolean isMain) {
        String curInfo = null;
        if (isMain) {
            curInfo = lastMainViewInfo;
        } else {
            curInfo = lastAdditionalViewInfo;
        }
        RVSLog.logInfo("NRA", String.format("last info check: last=\"%s\" now=\"%s\"", StringEx.strDef(curInfo, "(null)"), StringEx.strDef(newInfo, "(null)")));
        // An empty or null info never matches, so screens that report no info never get the
        // clear-top flags.
        if (newInfo == null || newInfo.length() == 0) {
            return false;
        } else {
            return newInfo.equals(curInfo);
        }
    }

    /**
     * Joins both slots, turning null into empty; for example "main:x" and null give "main:x".
     */
    public static String getLastActivityInfos(){
        return StringEx.strDef(lastMainViewInfo,"")+ StringEx.strDef(lastAdditionalViewInfo,"");
    }

    /**
     * True when either slot holds a main-screen info.
     */
    public static boolean isLastInfoMain() {
        return isLastInfoMain(true) || isLastInfoMain(false);
    }

    public static boolean isLastInfoMain(boolean isMain) {
        String curInfo = null;
        if (isMain) {
            curInfo = lastMainViewInfo;
        } else {
            curInfo = lastAdditionalViewInfo;
        }
        // Main screens are recognised only by this prefix at the start of the recorded info.
        String MAIN_SUBSTRING = "main:";
        if (curInfo == null || curInfo.length() == 0) {
            return false;
        } else {
            return curInfo.startsWith(MAIN_SUBSTRING);
        }
    }

    /**
     * Routes a notification from any intent carrying the same extras onCreate reads; returns false
     * for a null intent or when neither tag nor type is given, otherwise the routing result.
     */
    public static boolean processIntent(Intent intent, BaseActivity aa) {
        if (intent == null) {
            return false;
        }
        int currObjType = BundleIntentUtils.getParamFromIntent(intent,
                NotificationResponseActivity.NPA_START_OBJ_TYPE,
                -1);
        String tag = BundleIntentUtils.getParamFromIntent(intent,
                NotificationResponseActivity.NPA_START_NOTIFICATION,
                "");
        String additionalData = BundleIntentUtils.getParamFromIntent(intent,
                NotificationResponseActivity.NPA_ADDITIONAL_DATA,
                null);
        if ((tag == null || tag.length() <= 0) && (currObjType < 0)) {
            return false;
        }
        return processNotificationObject(tag, currObjType, aa, additionalData);
    }
}
