/*
 * Routes navigation requests to the right screen. If the requested screen is already showing,
 * nothing happens. If the right activity is already running, only its fragment is switched.
 * Otherwise an Intent is built for ContactsMainMenuActivity, OneElementActivity or
 * OtherUserActivity, with the fragment name and any data as extras. In showElementTab, the
 * fragment name comes from a string resource chosen by the tab constant and by whether the element
 * belongs to catalog 2, the users catalog.
 */
package ru.talvovan.saharprom.utils;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.ContactsMainMenuActivity;
import ru.talvovan.saharprom.OneElementActivity;
import ru.talvovan.saharprom.OtherUserActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.OneElementRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Запуск определенных Activity (Intent), запуск в ContactsMainMenuActivity
 * определенных фрагментов, ...
 * */
public class ActivityNavigator {

    /**
     * Log tag passed to every RVSLog call in this class.
     */
    public static final String TAG = "ACTNAVIGATOR";

    /**
     * для определения какой таб(фрагмент) отображается в OneElementActivity или OtherUserActivity
     * */
    public static final int TAB_MESSAGES_OF_ELEMENT = 0;
    /**
     * The tab constants 0 to 3 are compared directly with getCurrentFragmentTabIndex() of the
     * running activity, so they must match that activity's tab order; showElementTab rejects any
     * other value.
     */
    public static final int TAB_FORUMS_OF_ELEMENT = 1;
    public static final int TAB_MARKS_OF_ELEMENT = 2;
    public static final int TAB_INFO_OF_ELEMENT = 3;

    /**
     * Always returns false, so every branch in showElementTab guarded by !forLargeScreen() always
     * runs.
     */
    public static boolean forLargeScreen() {
        return false;
    }

    /**
     * Если уже отображается данный фрагмент, то ничего не делаем
     * в ContactsMainMenuActivity запускаем фрагмент
     * из другого activity запускаем intent
     *
     * @param activity - activity из которого запускаем
     * @param fragmentName - имя фрагмента который запускаем
     * */
    public static void showMainActivityFragment(BaseActivity activity,
                                         String fragmentName, String rootTabName) {
        if (activity == null) {
            RVSLog.logError(TAG, "showMainActivityFragment no activity");
            return;
        }
        // Inside the main menu activity the fragment is swapped in place; from any other activity
        // a new ContactsMainMenuActivity is started with the fragment name under
        // "start_tab_activity".
        if (activity instanceof ContactsMainMenuActivity) {
            if (((ContactsMainMenuActivity)activity).isFragmentNowVisible(fragmentName))
                return;
            ((ContactsMainMenuActivity)activity).launchFragment(
                    fragmentName, null, false, true, rootTabName);
        } else {
            Intent intent = new Intent(activity, ContactsMainMenuActivity.class);
            BundleIntentUtils.putParamToIntent(intent, "start_tab_activity", fragmentName);
            // rootTabName is not put into the intent; it only reaches safeStartIntent, through
            // StringEx.strDef with "(null)" as the fallback.
            BaseActivity.safeStartIntent(activity, intent, StringEx.strDef(rootTabName, "(null)"));
        }
    }

    /**
     * Если уже отображается нужный фрагмент, то ничего не делаем
     *
     * Запускаем
     * OneElementActivity для Element
     * OtherUserActivity для User
     * с соотвествующим фрагментом
     *
     * @param activity - Activity из которого
     */
    public static void showElementTab(BaseActivity activity,
                               Element item, int tab, HashMap<String, String> extraParams) {

        if (activity == null) {
            RVSLog.logError(TAG, "showElementTab no activity");
            return;
        }
        if (item == null) {
            RVSLog.logError(TAG, "showElementTab no element");
            return;
        }

        // 2 - каталог пользователей
        boolean forUser = item.getCatId() == 2;
        // The resource is picked from tab and forUser; for example tab 2 gives
        // action_marks_with_user for a user and action_element_marks for any other element, while
        // tab 5 hits the default branch, logs and returns.
        int fragmentResId = 0;
        switch (tab) {
            case TAB_MESSAGES_OF_ELEMENT:
                fragmentResId = forUser
                        ? R.string.action_messages_with_user
                        : R.string.action_element_messages;
                break;
            case TAB_FORUMS_OF_ELEMENT:
                fragmentResId = forUser
                        ? R.string.action_forum_with_user
                        : R.string.action_element_forums;
                break;
            case TAB_MARKS_OF_ELEMENT:
                fragmentResId = forUser
                        ? R.string.action_marks_with_user
                        : R.string.action_element_marks;
                break;
            case TAB_INFO_OF_ELEMENT:
                fragmentResId = forUser
                        ? R.string.action_other_user_info
                        : R.string.action_element_info;
                break;
            default:
                RVSLog.logError(TAG, String.format("showElementTab el=%s - unknown tab=%d",
                        item.toString(), tab));
                return;
        }
        // Zero means no resource was chosen, so nothing is launched.
        if (fragmentResId <= 0) {
            RVSLog.logError(TAG, String.format("showElementTab el=%s tab=%d - no fragmentResId",
                    item.toString(), tab));
            return;
        }
        String fragmentName = null;
        // A lookup failure leaves fragmentName null but does not return yet; the null is checked
        // only after the visibility test, so an already visible tab still ends with the info log,
        // not an error.
        try {
            fragmentName = activity.getResources().getString(fragmentResId);
        } catch (Exception e) { fragmentName = null; }

        boolean tabVisible = false;
        boolean alreadyRunning = false;
        if (!forLargeScreen()) {
            if (forUser) {
                // A user screen counts as running only when the current activity is
                // OtherUserActivity showing this exact user id; for other elements,
                // OneElementActivity must report this catalog and id through isElementCurrent.
                alreadyRunning = activity instanceof OtherUserActivity &&
                        ((OtherUserActivity)activity).otherUserId == item.getId();
                if (alreadyRunning &&
                        ((OtherUserActivity)activity).getCurrentFragmentTabIndex() == tab) {
                    tabVisible = true;
                }
            } else {
                alreadyRunning = activity instanceof OneElementActivity &&
                    ((OneElementActivity)activity).isElementCurrent(item.getCatId(), item.getId());
                if (alreadyRunning &&
                        ((OneElementActivity)activity).getCurrentFragmentTabIndex() == tab) {
                    tabVisible = true;
                }
            }
        }
        // Return only when both the element and the tab already match, so the same element on
        // another tab still gets switched below.
        if (alreadyRunning && tabVisible) {
            RVSLog.logInfo(TAG, String.format("showElementTab el=%s tab=%d - already visible",
                    item.toString(), tab));
            return;
        }
        if (fragmentName == null) {
            RVSLog.logError(TAG, String.format("showElementTab el=%s tab=%d - no fragmentName",
                    item.toString(), tab));
            return;
        }
        // The element is already on screen but on a different tab, so its representation
        // controller launches the new fragment with extraParams instead of starting a second
        // activity.
        if (alreadyRunning) {
            OneElementRepresentationController elementController = null;
            if (!forLargeScreen()) {
                if (forUser) {
                    if (activity instanceof OtherUserActivity) {
                        elementController = ((OtherUserActivity) activity).userRepresentationController;
                    }
                } else {
                    if (activity instanceof OneElementActivity) {
                        elementController = ((OneElementActivity) activity).elementRepresentationController;
                    }
                }
            }
            // Without a controller the fragment cannot be switched, so the call only logs and
            // leaves the screen unchanged.
            if (null == elementController) {
                RVSLog.logError(TAG, String.format("showElementTab el=%s tab=%d, " +
                        "activity/fragment on screen - no element controller", item.toString(), tab));
                return;
            }
            elementController.launchFragment(fragmentName, extraParams, false);
            return;
        }

        if (!forLargeScreen()) {
            Intent intent;
            if (forUser) {
                intent = new Intent(activity, OtherUserActivity.class);
                // Each target activity reads the start fragment name under its own extra key, so
                // the keys here differ per activity.
                BundleIntentUtils.putParamToIntent(intent, "user_activity", fragmentName);
            } else {
                intent = new Intent(activity, OneElementActivity.class);
                BundleIntentUtils.putParamToIntent(intent, "one_element_start_fragment", fragmentName);
            }
            // The element is passed as a string from Element.getElementAsString, and each
            // extraParams entry becomes its own extra, added after the element.
            BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(item));
            if (extraParams != null) {
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    BundleIntentUtils.putParamToIntent(intent, entry.getKey(), entry.getValue());
                }
            }
            BaseActivity.safeStartIntent(activity, intent,
                    String.format("showElementTab el=%s tab=%d", item.toString(), tab));
        }
    }

    /**
     * Brings the main menu activity back after the app user changes; a null activity is ignored.
     */
    public static void reloadMainActivityOnAppUserChanged(BaseActivity baseActivity) {
        if (baseActivity == null)
            return;
        // The intent is built on the application context, and NEW_TASK with CLEAR_TOP is added so
        // an existing ContactsMainMenuActivity has the activities above it cleared; the
        // "contacts_clear_other_on_start" extra is set to true.
        Intent intent = new Intent(ApplicationCustom.getAppContext(), ContactsMainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        BundleIntentUtils.putParamToIntent(intent,
                "contacts_clear_other_on_start", true);
        BaseActivity.safeStartIntent(baseActivity, intent, "tia:RM_APP_USER_CHANGED");

    }
}
