package ru.talvovan.saharprom;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.listadapters.OnlineStatusRecord;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.UcbSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ActivityNavigator;
import ru.talvovan.saharprom.utils.AnimationController;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.AutoAwayController;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.DialogUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.MenuOptionItemViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OptionItemsInfo;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.SendReportDialog;
import ru.talvovan.saharprom.utils.SendReportFromUserDialog;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksRouter;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * Base of all screens: the activity handler (subscribed to RVSHandler while the screen is
 * visible), the custom action bar, the options popup, the main menu, the login dialog, the
 * notification postponing and a set of static helpers used all over the application.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {

    /**
     * Log tag used by every log call of this class, static helpers included.
     */
    public static final String TAG = "BASEACT";

    /** set by NClient: the server rejected the stored login (reset on a new checkPwd) */
    public static boolean userAuthFailedByServer = false;

    public static final int NORMAL_FONT_COLOR_SMALL_ICON = 0xFFFFFFFF;
    /**
     * Fill colour of the count badge that invalidateLayout draws behind a counter text.
     */
    public static final int NORMAL_BG_COLOR_SMALL_ICON = 0xFFE84E40;

    //! ids of the options the base activity itself puts into the options popup (10000..10005,
    //! the subclasses start their own ids above them)
    public static final int BASE_ACTIVITY_STATUS_CONTEXT_MENU_OPTION_ID = 10001;
    public static final int BASE_ACTIVITY_GLOBAL_SEARCH_CONTEXT_MENU_OPTION_ID = 10002;
    public static final int BASE_ACTIVITY_SEND_REPORT_CONTEXT_MENU_OPTION_ID = 10003;
    public static final int BASE_ACTIVITY_SETTINGS_CONTEXT_MENU_OPTION_ID = 10004;
    public static final int BASE_ACTIVITY_ABOUT_CONTEXT_MENU_OPTION_ID = 10005;

    /**
     * onActivityResult treats a RESULT_OK result under this code as a main menu choice and reads
     * the chosen tag from the returned intent.
     */
    public static final int REQUEST_CODE_MAIN_MENU = 10;
    /**
     * Both registration screens are started under this code; their result reopens the login dialog
     * in onActivityResult.
     */
    public static final int REQUEST_CODE_REGISTER_USER = 4101;
    /**
     * onRequestPermissionsResult matches the CALL_PHONE grant by permission name and does not
     * check this code.
     */
    public static final int REQUEST_CODE_CALL_PHONE_PERMISSION = 4102;

    /**
     * Keys of the auto-login section: written by storeAutoLoginInfo and after a dialog login,
     * reset by dropLastUserAndAutoLoginInfo, read by showAuthDialog.
     */
    public static final String AUTO_LOGIN_INI_SECTION = "auto_login_info";
    public static final String AUTO_LOGIN_INI_AUTO = "auto";
    public static final String AUTO_LOGIN_INI_LOGIN = "login";
    public static final String AUTO_LOGIN_INI_PWD = "pwd";
    public static final String AUTO_LOGIN_INI_RVSID = "rvsid";
    public static final String AUTO_LOGIN_INI_INNER_ORG = "inner_org";
    public static final String AUTO_LOGIN_INI_ROOT_ELEMENT_MINITEL = "root_element_minitel";

    /**
     * Report dialog settings: trySendLogs reads the show flag with default true and the screenshot
     * flag with default false.
     */
    public static final String REPORT_DIALOG_INI_SECTION = "send_report_dialog";
    public static final String REPORT_DIALOG_INI_SHOW = "show_dialog";
    public static final String REPORT_DIALOG_INI_SCREENSHOT = "with_screenshot";

    /** start action of an inner application (AppInfo.Item.start) */
    public interface ActionListener {
        void doAction(Activity owner);
    }

    /** one rendered option row and the width it needs */
    public static class ViewWithNeededWidth {
        /**
         * The row together with the container of its sub-option rows, not the bare row, so adding
         * it to a list adds the whole group.
         */
        public View view;
        /**
         * Width measured with no constraint: the larger of the row's width and its sub rows';
         * showOptionsPopup sizes the popup from the widest entry.
         */
        public int neededWidth;

        public ViewWithNeededWidth(View view, int neededWidth) {
            this.view = view;
            this.neededWidth = neededWidth;
        }
    }

    /** default handler for the tags of the main menu: the activity that opened the menu */
    public static MainMenuActivity.ProcessTagClickInterface processTagClickInterface = null;

    //! action bar views
    public TextView actionBarActivityCaption = null;
    /**
     * Caption-area layout that subclasses fill after calling super.invalidateActionBarForActivity;
     * invalidateOptionalLayoutIfPossible asks it to lay out again.
     */
    public LinearLayout actionBarActivityCaptionOptionalLayout = null;
    public LinearLayout actionBarActivityCaptionHorizontalLayout = null;
    /**
     * All action bar views stay null until invalidateActionBarForActivity inflates the custom bar;
     * every later use first checks actionBarActivityCaption or the view itself.
     */
    private ImageButton actionBarBackBtn = null;
    private ImageButton actionBarMainMenuBtn = null;
    private ImageButton actionBarOptionsBtn = null;
    /** own status picker of the action bar (OnlineStatusesListAdapter: position = OnlineStatusRecord.STATUS_*) */
    private android.widget.Spinner actionBarStatusSpinner = null;
    private ru.talvovan.saharprom.listadapters.OnlineStatusesListAdapter actionBarStatusAdapter = null;
    /**
     * Position last shown or chosen in the status picker; the selection listener compares against
     * it so that a setSelection made by invalidateActionBarStatusSpinner does not send the status
     * back to the server.
     */
    private int actionBarStatusShown = -1;
    private RelativeLayout actionBarNewEventsLayout = null;
    private TextView actionBarNewEventsText = null;
    private boolean actionBarOwnViewInited = false;

    /**
     * When true, invalidateActionBarCounters keeps the unread badge hidden whatever the counts
     * are.
     */
    public boolean hideNotificationArea = false;
    /**
     * When true, onStart and onResume store this screen through
     * NotificationResponseActivity.storeLastActivityInfo; a subclass clears it before
     * super.onCreate to stay out of that record.
     */
    public boolean needToStoreLast = true;
    public boolean storeLastAsMainView = false;
    /**
     * Kept by the global layout listener so beforeKeyboardShow and beforeKeyboardHide fire only on
     * a change; onPause resets it because the listener is removed there.
     */
    public boolean keyboardVisible = false;
    /**
     * A ready "tel:" URI that waits for the CALL_PHONE grant; onRequestPermissionsResult dials it
     * once and clears it.
     */
    public String numberToDial = null;

    /**
     * Created in onCreate on the main looper with this activity as its callback; this same object
     * is passed to RVSHandler subscribe and unSubscribe.
     */
    protected Handler handler = null;
    /**
     * Guarded by its own monitor; handleMessage walks a copy, so a child may register or
     * unregister itself while a message is being dispatched.
     */
    private final ArrayList<Handler.Callback> childCallbacks = new ArrayList<>();
    /**
     * Synchronised with the animation schedule on every onResume and RM_UPDATE_ANIMATIONS, and
     * emptied in onDestroy.
     */
    private final AnimationController.ListForActivity animatorsList = new AnimationController.ListForActivity();
    /**
     * Created on first use and dropped in onPause after its animator views are removed, so every
     * visible period starts with an empty map.
     */
    private HashMap<Integer, HashSet<Object>> animatedTypesAndObjects = null;

    /**
     * Notifications whose content this screen shows: postponed while the screen is visible and
     * activated again in onPause.
     */
    private Set<ApplicationNotificationManager.NotificationInfo> notificationInfos = null;
    private Set<ApplicationNotificationManager.NotificationEventInfo> notificationEventInfos = null;

    /**
     * Created once and reused so that removeOnGlobalLayoutListener gets the same instance that was
     * added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener observerListener = null;
    /**
     * At most one options popup at a time; it is dismissed and nulled before a new one is built,
     * on an option click, in onPause and on a configuration change.
     */
    private PopupWindow optionsPopup = null;
    private PopupWindow preloaderPopup = null;
    /**
     * Names of everything that currently wants the preloader; it is shown while the set is
     * non-empty, and a set makes repeated shows from one owner count once, so a single hide from
     * that owner removes it.
     */
    private final HashSet<String> preloaderOwners = new HashSet<>();
    /**
     * True only between onResume and onPause; it decides whether new notification entries are
     * postponed at once and whether RM_NET_STATUS may open the login dialog.
     */
    private boolean activityVisible = false;

    //! ===================== STATIC HELPERS =====================

    public static LayoutInflater getOwnLayoutInflater(Context context) {
        return LayoutInflater.from(ApplicationCustom.getValidContext(context));
    }

    public static boolean isActivityValid(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // isDestroyed exists only from API 17, so older devices are judged by isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return false;
        }
        return true;
    }

    public static void safeRunOnUiThread(final Activity activity, final Runnable runnable) {
        // Validity is checked before posting and again when the runnable runs, since the activity
        // can finish in between; runOnUiThread runs at once when already on the UI thread.
        if (runnable == null || !isActivityValid(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityValid(activity)) {
                    return;
                }
                // Exceptions from the task are logged and do not propagate into the UI thread's
                // loop.
                try {
                    runnable.run();
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError(TAG, "safeRunOnUiThread e=" + e.getMessage());
                }
            }
        });
    }

    public static void safeRunOnUiThread(final Fragment fragment, final Runnable runnable) {
        // getActivity is used only once isAdded has confirmed the fragment is attached; isAdded is
        // checked again when the task runs.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        safeRunOnUiThread(fragment.getActivity(), new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    runnable.run();
                }
            }
        });
    }

    public static boolean safeStartIntent(Context context, Intent intent, String callerDescr) {
        if (context == null || intent == null) {
            RVSLog.logError(TAG, String.format("safeStartIntent ! context=%s intent=%s from %s", String.valueOf(context), String.valueOf(intent), StringEx.strDef(callerDescr, "(null)")));
            return false;
        }
        try {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK; the flag is added to the caller's own intent object.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            RVSLog.logInfo(TAG, "startIntent from " + StringEx.strDef(callerDescr, "(null)"));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("safeStartIntent from %s e=%s", StringEx.strDef(callerDescr, "(null)"), e.getMessage()));
            return false;
        }
    }

    /**
     * No NEW_TASK flag here: the fragment starts the activity from its host activity.
     */
    public static boolean safeStartIntent(Fragment fragment, Intent intent, String callerDescr) {
        if (fragment == null || intent == null || !fragment.isAdded()) {
            RVSLog.logError(TAG, "safeStartIntent(fragment) ! no fragment/intent from " + StringEx.strDef(callerDescr, "(null)"));
            return false;
        }
        try {
            RVSLog.logInfo(TAG, "startIntent(fragment) from " + StringEx.strDef(callerDescr, "(null)"));
            fragment.startActivity(intent);
            return true;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("safeStartIntent(fragment) from %s e=%s", StringEx.strDef(callerDescr, "(null)"), e.getMessage()));
            return false;
        }
    }

    /**
     * The result comes back to onActivityResult of this activity under requestCode; false means
     * nothing was started.
     */
    public static boolean safeStartIntentForResult(Activity activity, Intent intent, int requestCode, String callerDescr) {
        if (!isActivityValid(activity) || intent == null) {
            RVSLog.logError(TAG, "safeStartIntentForResult ! no activity/intent from " + StringEx.strDef(callerDescr, "(null)"));
            return false;
        }
        try {
            RVSLog.logInfo(TAG, String.format("startIntentForResult(%d) from %s", requestCode, StringEx.strDef(callerDescr, "(null)")));
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("safeStartIntentForResult from %s e=%s", StringEx.strDef(callerDescr, "(null)"), e.getMessage()));
            return false;
        }
    }

    /**
     * The result comes back to the fragment's own onActivityResult.
     */
    public static boolean safeStartIntentForResult(Fragment fragment, Intent intent, int requestCode, String callerDescr) {
        if (fragment == null || intent == null || !fragment.isAdded()) {
            RVSLog.logError(TAG, "safeStartIntentForResult(fragment) ! no fragment/intent from " + StringEx.strDef(callerDescr, "(null)"));
            return false;
        }
        try {
            RVSLog.logInfo(TAG, String.format("startIntentForResult(fragment, %d) from %s", requestCode, StringEx.strDef(callerDescr, "(null)")));
            fragment.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("safeStartIntentForResult(fragment) from %s e=%s", StringEx.strDef(callerDescr, "(null)"), e.getMessage()));
            return false;
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // isShowing is checked and any exception from dismiss is logged, so callers may pass
        // dialogs of screens that are already closing.
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    public static void dismissPopup(PopupWindow popup) {
        if (popup == null) {
            return;
        }
        try {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        try {
            // The view is used only for its window token; any attached view of the window does.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    public static void showSoftKeyboard(final Context context, final View view) {
        if (context == null || view == null) {
            return;
        }
        // Focus is requested at once; the keyboard request itself is posted.
        view.requestFocus();
        // posted, so the view is attached and focused when the keyboard is asked for
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                }
            }
        });
    }

    //! ---- navigation to an element ----

    public static void showInfoForElement(BaseActivity activity, Element element) {
        if (activity == null || element == null) {
            return;
        }
        // The screen's canShowInfoForElement hook can veto; the base hook always allows,
        // subclasses override it.
        if (!activity.canShowInfoForElement(element.getCatId(), element.getId())) {
            RVSLog.logInfo(TAG, "showInfoForElement denied " + element);
            return;
        }
        ActivityNavigator.showElementTab(activity, element, ActivityNavigator.TAB_INFO_OF_ELEMENT, null);
    }

    public static void showInfoForElement(BaseActivity activity, int elId, int catId) {
        // Resolves the element through Container.ensureElementByID; a null result is caught by the
        // null check of the overload.
        showInfoForElement(activity, Container.ensureElementByID(elId, catId));
    }

    public static void showMarksForElement(BaseActivity activity, Element element, boolean fromDefault) {
        // A folder id of -1 means no folder, so the tab opens without a folder parameter.
        showMarksForElement(activity, element, -1, fromDefault);
    }

    public static void showMarksForElement(BaseActivity activity, int elId, int catId, boolean fromDefault) {
        showMarksForElement(activity, Container.ensureElementByID(elId, catId), -1, fromDefault);
    }

    public static void showMarksForElement(BaseActivity activity, Element element, int folderId, boolean fromDefault) {
        if (activity == null || element == null) {
            return;
        }
        if (!activity.canShowMarksForElement(element.getCatId(), element.getId(), folderId)) {
            RVSLog.logInfo(TAG, "showMarksForElement denied " + element);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // Parameters are added only when they carry something; with folderId -1 and fromDefault
        // false the map stays empty and null is passed, while folderId 7 gives
        // {marks_folder_id=7}.
        if (folderId >= 0) {
            params.put("marks_folder_id", String.valueOf(folderId));
        }
        if (fromDefault) {
            params.put("from_default", "true");
        }
        ActivityNavigator.showElementTab(activity, element, ActivityNavigator.TAB_MARKS_OF_ELEMENT, params.size() > 0 ? params : null);
    }

    public static void showForumForElement(BaseActivity activity, Element element) {
        if (activity == null || element == null) {
            return;
        }
        if (!activity.canShowForumForElement(element.getCatId(), element.getId())) {
            RVSLog.logInfo(TAG, "showForumForElement denied " + element);
            return;
        }
        ActivityNavigator.showElementTab(activity, element, ActivityNavigator.TAB_FORUMS_OF_ELEMENT, null);
    }

    public static void showForumForElement(BaseActivity activity, int elId, int catId) {
        showForumForElement(activity, Container.ensureElementByID(elId, catId));
    }

    public static void showMsgsWithUser(BaseActivity activity, int userId) {
        // Non-positive user ids are ignored without any navigation or log.
        if (activity == null || userId <= 0) {
            return;
        }
        if (!activity.canShowMsgsForUser(userId)) {
            RVSLog.logInfo(TAG, "showMsgsWithUser denied " + userId);
            return;
        }
        // The user is resolved as an element of catalog 2, the catalog getForumIntent also treats
        // as users.
        ActivityNavigator.showElementTab(activity, Container.ensureElementByID(userId, 2), ActivityNavigator.TAB_MESSAGES_OF_ELEMENT, null);
    }

    public static Intent getForumIntent(Context context, int elId, int catId, boolean fromSearch, String searchString) {
        // -1 for both message ids keeps them out of the intent.
        return getForumIntent(context, elId, catId, fromSearch, searchString, -1, -1);
    }

    /**
     * Intent for the forum (channel) tab of an element: OtherUserActivity for a user (catalog 2),
     * OneElementActivity for any other element. Null for a wrong element.
     */
    public static Intent getForumIntent(Context context, int elId, int catId, boolean fromSearch, String searchString, int msgSerId, int msgNumId) {
        Context ctx = ApplicationCustom.getValidContext(context);
        // The context is first passed through ApplicationCustom.getValidContext; a null result or
        // a negative id gives a null intent.
        if (ctx == null || elId < 0 || catId < 0) {
            RVSLog.logError(TAG, String.format("getForumIntent ! %d:%d", elId, catId));
            return null;
        }
        // Catalog 2 selects OtherUserActivity and the forum-with-user caption; for example catId
        // 2, elId 15 opens that user's screen on the fragment named by
        // R.string.action_forum_with_user.
        boolean forUser = catId == 2;
        Intent intent = new Intent(ctx, forUser ? OtherUserActivity.class : OneElementActivity.class);
        String fragmentName;
        // The fragment is chosen by its caption text, so a failed string lookup gives a null
        // intent instead of a screen with no start fragment.
        try {
            fragmentName = ctx.getResources().getString(forUser ? R.string.action_forum_with_user : R.string.action_element_forums);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            return null;
        }
        BundleIntentUtils.putParamToIntent(intent, forUser ? "user_activity" : "one_element_start_fragment", fragmentName);
        BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(catId, elId));
        // A search start adds the search text, or "" for null, and marks the start as
        // from_default.
        if (fromSearch) {
            BundleIntentUtils.putParamToIntent(intent, "start_search_string", StringEx.strDef(searchString, ""));
            BundleIntentUtils.putParamToIntent(intent, "from_default", true);
        }
        // Message ids are added only as a pair: both must be zero or more, otherwise neither is
        // put.
        if (msgSerId >= 0 && msgNumId >= 0) {
            BundleIntentUtils.putParamToIntent(intent, "forum_msg_ser_id", msgSerId);
            BundleIntentUtils.putParamToIntent(intent, "forum_msg_num_id", msgNumId);
        }
        return intent;
    }

    /** opens the web application of an element (app_url / app_ownurls of its content) */
    public static void startAppByElement(Element appElement, BaseActivity activity) {
        if (appElement == null || activity == null) {
            return;
        }
        // The caption falls back to the element's view name when its content has no app_name tag.
        String appName = appElement.getTagValueFromContent("app_name", appElement.getViewName());
        String appStartUrl = StringEx.invalidateUrlProtocol(appElement.getTagValueFromContent("app_url", ""));
        String appOwnUrls = appElement.getTagValueFromContent("app_ownurls", "");
        // Without a start URL nothing is opened; the user gets a dialog naming the element as
        // catId:elId and the error is logged.
        if (appStartUrl == null || appStartUrl.length() == 0) {
            String dlgMsg = String.format("Не задана стартовая ссылка для приложения (%d:%d)", appElement.getCatId(), appElement.getId());
            DialogActivity.showDialogForActivity(activity, new DialogInfo("Приложения", dlgMsg, 0), null, true);
            RVSLog.logError(TAG, "! no startUrl for " + appElement);
            return;
        }
        Intent webAppUrlIntent = new Intent(activity, WebAppUrlActivity.class);
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_title_param", appName);
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_start_url_param", appStartUrl);
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_own_urls_param", appOwnUrls);
        // The element is passed as "catId:elId", the same form as in the error text above.
        BundleIntentUtils.putParamToIntent(webAppUrlIntent, "web_app_element_ids_param", String.format("%d:%d", appElement.getCatId(), appElement.getId()));
        safeStartIntent(activity, webAppUrlIntent, "ba:startAppByElement " + appElement);
    }

    /** "TalvovanAppUrlPrefix:<catId>:<elId>" opens that application, anything else the inner browser */
    public static void processAppUrl(String url, BaseActivity activity) {
        if (url == null || activity == null) {
            return;
        }
        StringEx.SimpleParse2 parse = new StringEx.SimpleParse2(url);
        parse.cutBefore("TalvovanAppUrlPrefix:");
        // Both numbers default to -1 when they can't be read, so a URL without the prefix or with
        // broken ids fails the check below.
        int catId = parse.cutIntBefore(":", -1);
        int elId = parse.cutInt(-1);
        // A valid pair whose element can't be found also falls through to the inner-links router.
        if (catId >= 0 && elId >= 0) {
            Element appElement = Container.ensureElementByID(elId, catId);
            if (appElement != null) {
                startAppByElement(appElement, activity);
                return;
            }
        }
        TalvovanInnerLinksRouter.launchUrlAsInnerApplication(url, activity);
    }

    /** a fragment kept in the back stack gets its own name, a fragment not kept gets a unique one */
    public static String getFragmentBackStackName(String fragmentName, boolean addToBackStack) {
        String name = StringEx.strDef(fragmentName, "");
        // Each call with addToBackStack false gives a new name because System.nanoTime keeps
        // changing; for example "chat" becomes "chat_nobackstack_" followed by that time value.
        return addToBackStack ? name : String.format("%s_nobackstack_%d", name, System.nanoTime());
    }

    /** the alarm icon swings around its centre top */
    public static void invalidateImgForAlarmAnimation(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Before the first layout getWidth is 0, so the measured width is used for the pivot
        // instead.
        int w = imageView.getWidth() > 0 ? imageView.getWidth() : imageView.getMeasuredWidth();
        imageView.setPivotX(w / 2f);
        imageView.setPivotY(0f);
        // Rotation is reset so the swing starts from the upright position.
        imageView.setRotation(0f);
    }

    /** a count badge: a circle for one digit, a rounded rectangle for longer texts; the text keeps the colour its caller gave */
    public static void invalidateLayout(RelativeLayout circleLayout, TextView countText) {
        if (circleLayout == null || countText == null) {
            return;
        }
        CharSequence text = countText.getText();
        int len = text == null ? 0 : text.length();
        // Measured without constraints to get the text's natural size, independent of the badge it
        // sits in.
        countText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int h = countText.getMeasuredHeight();
        int w = countText.getMeasuredWidth();
        int side = Math.max(h, w);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(NORMAL_BG_COLOR_SMALL_ICON);
        // One character, or an empty text, gets a circle: with h 30 and w 18 the side is 30 and
        // the minimum size 40 by 40.
        if (len <= 1) {
            bg.setShape(GradientDrawable.OVAL);
            circleLayout.setMinimumWidth(side + h / 3);
            circleLayout.setMinimumHeight(side + h / 3);
            circleLayout.setPadding(0, 0, 0, 0);
        } else {
            // Longer texts get a pill: the corner radius equals the height, the minimum height is
            // h plus a third and a third of h pads each side, so "99+" with h 30 gets 10 px side
            // padding and 40 px height.
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(h);
            circleLayout.setMinimumWidth(0);
            circleLayout.setMinimumHeight(h + h / 3);
            circleLayout.setPadding(h / 3, 0, h / 3, 0);
        }
        OldCompat.setBackground(circleLayout, bg);
        circleLayout.requestLayout();
    }

    public static int getImportantTalvovanNotificationsCount() {
        // Negative stored counts are reported as 0.
        return Math.max(0, UcbSubscr.lastImportantTalvovanNotificationsCount);
    }

    public static void storeAnimatedObjectWithTypeToContainer(int objectAnimatorType, Object animatedObject, boolean startAnimation, HashMap<Integer, HashSet<Object>> container) {
        if (animatedObject == null || container == null) {
            return;
        }
        // All changes run under the container's own monitor, the same lock
        // removeAnimatedObjectsFromContainer takes.
        synchronized (container) {
            HashSet<Object> objects = container.get(objectAnimatorType);
            if (objects == null) {
                objects = new HashSet<>();
            }
            if (startAnimation) {
                objects.add(animatedObject);
            } else {
                objects.remove(animatedObject);
            }
            // The set is stored back even when a removal leaves it empty, so a type once used
            // keeps its key until the container is cleared.
            container.put(objectAnimatorType, objects);
        }
    }

    public static void removeAnimatedObjectsFromContainer(HashMap<Integer, HashSet<Object>> container, String tag) {
        if (container == null) {
            return;
        }
        synchronized (container) {
            for (Map.Entry<Integer, HashSet<Object>> entry : container.entrySet()) {
                HashSet<Object> objects = entry.getValue();
                if (objects == null) {
                    continue;
                }
                // Views of each type are handed to ValueAnimatorController with their type before
                // the sets and the map are emptied.
                ValueAnimatorController.removeAnimatorViews(entry.getKey(), objects, tag);
                objects.clear();
            }
            container.clear();
        }
    }

    public static int getTotalHeightOfListView(ListView listView) {
        if (listView == null) {
            return 0;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int total = 0;
        // After layout the list's width is an AT_MOST limit; before layout the items are measured
        // with no width limit.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth() > 0 ? listView.getWidth() : 0,
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item is built anew (no view to reuse), so the cost grows with the adapter's
            // count.
            View item = adapter.getView(i, null, listView);
            if (item == null) {
                continue;
            }
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        // Dividers lie only between items: 3 items of 40 px with 2 px dividers give 120 + 4 = 124.
        total += listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        return total;
    }

    public static void showErrorDialog(AppCompatActivity activity, String title, String text) {
        if (!isActivityValid(activity)) {
            return;
        }
        DialogActivity.showDialogForActivity(activity, new DialogInfo(title, text, 0), null, true);
    }

    public void showErrorDialog(String title, String text) {
        showErrorDialog(this, title, text);
    }

    /** closes every screen of the task; with stopClient, or once the user can't log in any more (login dropped), the network client is stopped too */
    public static void closeApplication(BaseActivity activity, boolean stopClient) {
        RVSLog.logWarning(TAG, "closeApplication stopClient=" + stopClient);
        MainMenuActivity.clearAll("closeApplication");
        // The network client is stopped and its user set to null when asked to, or when
        // NClient.userSetAndValid reports no valid user.
        if (stopClient || !NClient.userSetAndValid()) {
            try {
                NClient.getInstance().stopThreadAndSetUser(null);
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
        }
        if (activity != null) {
            // finishAffinity finishes this activity and the activities below it in the task that
            // share its affinity.
            activity.finishAffinity();
        }
    }

    /**
     * Sets the presence status chosen by the user (OnlineStatusRecord.STATUS_*): online and dnd go
     * through the user-interaction path of NClient, the others become the expected status.
     */
    public static void setOnlineStatusFromIntValue(int status, boolean fromUserMenu, Runnable onDone) {
        String statusValue = OnlineStatusRecord.getStatusValueFromInt(status);
        RVSLog.logWarning(TAG, String.format("setOnlineStatus %d (%s) menu=%s", status, statusValue, String.valueOf(fromUserMenu)));
        try {
            // The chosen status is always stored as the expected status first, whatever path sends
            // it.
            NClient.setStrExpectedStatus(statusValue);
            if (status == OnlineStatusRecord.STATUS_ONLINE || status == OnlineStatusRecord.STATUS_DND) {
                // The argument is true only for DND, so online and DND differ only in that flag.
                NClient.setStatusFromUserInteractionMenuClick(status == OnlineStatusRecord.STATUS_DND);
            } else {
                // getStatusForSendToServer knows only online/dnd/auto-away: the chosen status goes out as it is
                NClient client = NClient.getInstance();
                // Other statuses are sent only while the client is online with a user; offline,
                // only the expected status is kept.
                if (NClient.getIsOnline() && client.getUser() != null) {
                    ru.talvovan.saharprom.network.NJobOnlineSend job = new ru.talvovan.saharprom.network.NJobOnlineSend();
                    job.initSendStr(client.getUser().rvsID, 1, statusValue + ";mobile;");
                    client.addJob(job);
                }
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        // onDone runs even when the status change threw.
        if (onDone != null) {
            onDone.run();
        }
    }

    //! ---- stored login ----

    public static void dropLastUserAndAutoLoginInfo(String reason) {
        RVSLog.logWarning(TAG, "dropLastUserAndAutoLoginInfo < " + StringEx.strDef(reason, "(null)"));
        // The stored user is overwritten with an empty NUser before every auto-login key is reset.
        NClient.NUser empty = new NClient.NUser();
        empty.storeToIni();
        GlobalOptionsController.storeOptionBooleanValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_AUTO, false, false);
        GlobalOptionsController.storeOptionBooleanValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_AUTO, false, false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_LOGIN, "", false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_PWD, "", false);
        GlobalOptionsController.storeOptionIntValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_RVSID, 0, false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_INNER_ORG, "", false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_ROOT_ELEMENT_MINITEL, "", false);
    }

    /** login data the login dialog uses next time (written by the registration screens) */
    public static void storeAutoLoginInfo(boolean auto, String login, String pwd, int rvsId, String innerOrg, String rootElementMinitel) {
        // Only the password's length is logged, never the password.
        RVSLog.logWarning(TAG, String.format("storeAutoLoginInfo auto=%s login=%s pwd_length=%d", String.valueOf(auto), StringEx.strDef(login, ""), StringEx.strDef(pwd, "").length()));
        GlobalOptionsController.storeOptionBooleanValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_AUTO, auto, false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_LOGIN, StringEx.strDef(login, ""), false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_PWD, StringEx.strDef(pwd, ""), false);
        GlobalOptionsController.storeOptionIntValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_RVSID, rvsId, false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_INNER_ORG, StringEx.strDef(innerOrg, ""), false);
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_ROOT_ELEMENT_MINITEL, StringEx.strDef(rootElementMinitel, ""), false);
        // The auto flag and the trimmed login are mirrored into the NUser section, which
        // showAuthDialog uses as its fallback login.
        GlobalOptionsController.storeOptionBooleanValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_AUTO, auto, false);
        GlobalOptionsController.storeOptionStringValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_LOGIN, StringEx.trimStr(StringEx.strDef(login, "")), false);
    }

    public static void removeAutoLoginPwd() {
        // Called after a successful dialog login, so a stored password serves a single automatic
        // attempt until storeAutoLoginInfo writes a new one.
        GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_PWD, "", false);
    }

    public static void saveReportDialogParams(boolean showDialogNextTime, boolean withScreenshot) {
        // Both flags are read back by trySendLogs.
        GlobalOptionsController.storeOptionBooleanValue(REPORT_DIALOG_INI_SECTION, REPORT_DIALOG_INI_SHOW, showDialogNextTime, false);
        GlobalOptionsController.storeOptionBooleanValue(REPORT_DIALOG_INI_SECTION, REPORT_DIALOG_INI_SCREENSHOT, withScreenshot, false);
    }

    //! ---- login dialog ----

    private static Dialog authDialog = null;
    /** the login dialog's screen ended while it showed (a configuration change): the next screen in front shows it */
    private static boolean authDialogPending = false;

    public static boolean isLoginDialogVisible() {
        // Used to keep at most one login dialog on screen.
        return authDialog != null && authDialog.isShowing();
    }

    /**
     * The login dialog: login and password are checked with NClient.checkPwd; on success the user
     * is stored (NUser.storeToIni) and the client restarted with it. Links lead to the
     * registration screens and to password recovery.
     */
    public static void showAuthDialog(final BaseActivity activity, final boolean tryAutoLogin, String reason) {
        RVSLog.logWarning(TAG, "showAuthDialog < " + StringEx.strDef(reason, "(null)"));
        if (!isActivityValid(activity)) {
            RVSLog.logWarning(TAG, "showAuthDialog ! no valid activity");
            return;
        }
        // Off the main thread the call re-posts itself; safeRunOnUiThread checks the activity
        // again before the retry.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final String r = reason;
            safeRunOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    showAuthDialog(activity, tryAutoLogin, r);
                }
            });
            return;
        }
        // A second call while the dialog shows is ignored, tryAutoLogin included.
        if (isLoginDialogVisible()) {
            return;
        }
        // The login comes from the auto-login section, falling back to the NUser section's last
        // logged login and then to "".
        final String storedLogin = GlobalOptionsController.getOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_LOGIN,
                GlobalOptionsController.getOptionStringValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_LOGIN, "", false), false);
        final String storedPwd = GlobalOptionsController.getOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_PWD, "", false);
        final String storedRootMinitel = GlobalOptionsController.getOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_ROOT_ELEMENT_MINITEL, "", false);
        // The auto-login box starts checked when the flag has never been stored.
        final boolean storedAuto = GlobalOptionsController.getOptionBooleanValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_AUTO, true, false);

        int pad = FontController.getPixelsFromDP(15, activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView caption = new TextView(activity);
        caption.setText("Вход");
        caption.setTextSize(20);
        caption.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(caption);

        final EditText loginEdit = new EditText(activity);
        loginEdit.setHint("Логин или e-mail");
        loginEdit.setSingleLine(true);
        loginEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        loginEdit.setText(storedLogin);
        root.addView(loginEdit);

        final EditText pwdEdit = new EditText(activity);
        pwdEdit.setHint("Пароль");
        pwdEdit.setSingleLine(true);
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdEdit.setText(storedPwd);
        root.addView(pwdEdit);

        final CheckBox autoCheck = new CheckBox(activity);
        autoCheck.setText("Входить автоматически");
        autoCheck.setChecked(storedAuto);
        root.addView(autoCheck);

        final TextView errorText = new TextView(activity);
        errorText.setTextColor(Color.parseColor("#D32F2F"));
        errorText.setVisibility(View.GONE);
        root.addView(errorText);

        final Button loginBtn = new Button(activity);
        loginBtn.setText("Войти");
        root.addView(loginBtn);

        TextView registerLink = createLinkView(activity, "Регистрация");
        TextView webRegisterLink = createLinkView(activity, "Регистрация на сайте");
        TextView restoreLink = createLinkView(activity, "Забыли пароль?");
        root.addView(registerLink);
        root.addView(webRegisterLink);
        root.addView(restoreLink);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);

        final Dialog dlg = DialogUtils.createDialog(activity, scroll);
        // Back can't close the dialog; it goes away only on a successful login, through the
        // registration links or when its screen is destroyed.
        dlg.setCancelable(false);
        // The owner lets onDestroy close only the dialog of the screen being destroyed.
        dlg.setOwnerActivity(activity);
        // Stored before show so the other screens' checks and the login thread can match this
        // exact dialog.
        authDialog = dlg;

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String login = StringEx.trimStr(loginEdit.getText().toString());
                String pwd = StringEx.trimStr(pwdEdit.getText().toString());
                // Both values are trimmed first; an empty one shows an inline error and sends
                // nothing.
                if (login.length() == 0 || pwd.length() == 0) {
                    errorText.setText("Введите логин и пароль");
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                hideSoftKeyboard(activity, pwdEdit);
                errorText.setVisibility(View.GONE);
                // The button stays disabled while the background check runs; it is enabled again
                // only on failure, since success closes the dialog.
                loginBtn.setEnabled(false);
                doLoginFromDialog(activity, dlg, login, pwd, storedRootMinitel, autoCheck.isChecked(), loginBtn, errorText);
            }
        });
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the registration screen opens; its result under
                // REQUEST_CODE_REGISTER_USER brings the dialog back.
                dismissAuthDialog();
                safeStartIntentForResult(activity, new Intent(activity, RegisterUserActivity.class), REQUEST_CODE_REGISTER_USER, "ba:auth register");
            }
        });
        webRegisterLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAuthDialog();
                // the registration page (only __AREA__ is substituted, no auth token); its answer ends the screen
                Intent webReg = new Intent(activity, WebRegisterUserActivity.class);
                // The area from MarketAppInfo.getArea replaces the __AREA__ placeholder in the
                // registration URL.
                webReg.putExtra(WebAppUrlActivity.WEB_APP_START_URL_PARAM, TalvovanUsedWebLinks.getUrlForWebRegistration().replace("__AREA__", ru.talvovan.saharprom.db.MarketAppInfo.getArea()));
                webReg.putExtra(WebAppUrlActivity.WEB_APP_TITLE_PARAM, "Регистрация");
                webReg.putExtra(WebAppUrlActivity.WEB_APP_NEED_TOKEN_PARAM, false);
                webReg.putExtra(WebAppUrlActivity.WEB_APP_REGISTER_USER_PARAM, true);
                safeStartIntentForResult(activity, webReg, REQUEST_CODE_REGISTER_USER, "ba:auth web register");
            }
        });
        restoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password recovery opens in an outside browser through ACTION_VIEW; the dialog
                // stays open behind it.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(TalvovanUsedWebLinks.getUrlRestorePwd()));
                safeStartIntent(activity, browser, "ba:auth restore pwd");
            }
        });

        try {
            // If showing fails, the static reference is cleared so a later call can build the
            // dialog again.
            dlg.show();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            authDialog = null;
            return;
        }
        // A pending dialog is counted as handled only once one is really on screen.
        authDialogPending = false;
        // Automatic login starts only when both a stored login and a stored password exist;
        // performClick takes the same path as a tap, validation included.
        if (tryAutoLogin && storedLogin.length() > 0 && storedPwd.length() > 0) {
            loginBtn.performClick();
        }
    }

    private static TextView createLinkView(Context context, String text) {
        TextView link = new TextView(context);
        link.setText(text);
        link.setTextColor(Color.parseColor("#1E88E5"));
        int pad = FontController.getPixelsFromDP(8, context);
        link.setPadding(0, pad, 0, 0);
        // Only made clickable here; each caller sets the click listener.
        link.setClickable(true);
        return link;
    }

    private static void dismissAuthDialog() {
        dismissDialog(authDialog);
        // The reference is cleared even when dismiss failed, so isLoginDialogVisible turns false.
        authDialog = null;
    }

    private static void doLoginFromDialog(final BaseActivity activity, final Dialog dlg, final String login, final String pwd,
                                          final String rootMinitel, final boolean autoLogin, final Button loginBtn, final TextView errorText) {
        // The check runs on a plain thread not tied to the screen's lifecycle; results reach the
        // UI only through safeRunOnUiThread, which drops them once the screen is gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int res;
                final NClient.NUser user = new NClient.NUser();
                user.login = login;
                try {
                    NClient.CheckPwdResult result = NClient.checkPwd(login, pwd, rootMinitel, user);
                    res = result.res;
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    // An exception from checkPwd is turned into ERR_ASYNC_EXCEPT_REQ so the user
                    // sees an ordinary error text.
                    res = NClient.ERR_ASYNC_EXCEPT_REQ;
                }
                // Success needs result 0 and a positive rvsID filled into user by checkPwd; a 0
                // result without an id is handled as a failure.
                if (res == 0 && user.rvsID > 0) {
                    // Login time is stored in seconds.
                    user.lastTimeLogged = System.currentTimeMillis() / 1000;
                    user.autoLogin = autoLogin;
                    user.storeToIni();
                    GlobalOptionsController.storeOptionBooleanValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_AUTO, autoLogin, false);
                    // The denied flag is always the opposite of the auto-login choice.
                    GlobalOptionsController.storeOptionBooleanValue(NClient.NUser.INI_SECTION, NClient.NUser.INI_LAST_LOGGED_AUTO_DENIED, !autoLogin, false);
                    GlobalOptionsController.storeOptionBooleanValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_AUTO, autoLogin, false);
                    GlobalOptionsController.storeOptionStringValue(AUTO_LOGIN_INI_SECTION, AUTO_LOGIN_INI_LOGIN, login, false);
                    removeAutoLoginPwd();
                    // Clearing the server refusal stops onResume from opening the login dialog
                    // again on each screen.
                    RVS.setUserAuthFailedByServer(false);
                    RVSLog.logWarning(TAG, String.format("auth dialog: user %s (%d) logged", login, user.rvsID));
                    // The client is stopped with the new user set before the user area is prepared
                    // and the client restarted, so the restart already runs as that user.
                    NClient.getInstance().stopThreadAndSetUser(user);
                    RVS.getInstance().initUserArea(activity);
                    NClient.getInstance().allowFastReconnect = false; // new subscribers: a full session, not a resumed one
                    NClient.getInstance().restart("auth dialog login");
                    AutoAwayController.awake();
                    safeRunOnUiThread(activity, new Runnable() {
                        @Override
                        public void run() {
                            // Only this dialog is closed; if the static now holds a newer dialog,
                            // that one stays.
                            if (authDialog == dlg) {
                                dismissAuthDialog();
                            }
                            // The preloader stays under the owner "loginThread" until
                            // RM_USER_AUTHORIZED removes it; setPreloaderCheckObject drops it at
                            // once when the client is already online.
                            activity.setPreloaderCheckObject(true, "loginThread");
                        }
                    });
                    return;
                }
                // The three organisation-choice results share one fixed message; any other code is
                // turned into text by NClient.getAsyncErrorAsStr.
                final String msg = (res == NClient.CHOOSE_ELEMENT_RES || res == NClient.WRONG_CHOOSE_ELEMENT_RES || res == NClient.NO_ELEMENTS_RES)
                        ? "Не выбрана организация для входа"
                        : NClient.getAsyncErrorAsStr(res);
                RVSLog.logWarning(TAG, String.format("auth dialog: login %s failed res=%d", login, res));
                safeRunOnUiThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        loginBtn.setEnabled(true);
                        errorText.setText(msg);
                        errorText.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    //! ===================== INSTANCE =====================

    public Handler getHandler() {
        return handler;
    }

    public void setChildCallbackEnabled(Handler.Callback child, boolean enabled) {
        if (child == null) {
            return;
        }
        synchronized (childCallbacks) {
            if (enabled) {
                // Adding a callback twice has no effect; callbacks are asked in the order they
                // were added.
                if (!childCallbacks.contains(child)) {
                    childCallbacks.add(child);
                }
            } else {
                childCallbacks.remove(child);
            }
        }
    }

    public void storeAnimatedObjectWithType(int objectAnimatorType, Object animatedObject, boolean startAnimation) {
        // The map is created again on first use after onPause has dropped it.
        if (animatedTypesAndObjects == null) {
            animatedTypesAndObjects = new HashMap<>();
        }
        storeAnimatedObjectWithTypeToContainer(objectAnimatorType, animatedObject, startAnimation, animatedTypesAndObjects);
    }

    public AnimationController.ListForActivity getAnimatorsList() {
        return animatorsList;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base reactions run first; then every child callback gets the message unless a case
        // returned early, and the first child that returns true ends the dispatch.
        if (msg == null) {
            return false;
        }
        switch (msg.what) {
            case RVSHandler.RM_HARD_JOB_STATE:
            case RVSHandler.RM_HARD_MODAL_JOB_STATE:
                // hard job started / progress: the modal preloader follows HardJobProgress
                setPreloaderCheckObject(HardJobProgress.isAnyHardJobRunning, "hardJob");
                break;
            case RVSHandler.RM_HARD_FRAGMENT_MODAL_JOB_STATE:
                // A fragment hard-job message hides the preloader only when its obj is null; any
                // other obj leaves it as it is.
                if (msg.obj == null) {
                    setPreloaderCheckObject(false, "hardJob");
                }
                break;
            case RVSHandler.RM_USER_AUTHORIZED:
                // user authorized: the login preloader is no longer needed
                setPreloaderCheckObject(false, "loginThread");
                // The action bar is refreshed so the status picker appears for the user who just
                // logged in.
                invalidateActionBarForActivity();
                break;
            case RVSHandler.RM_CURRENT_USER_EXPECTED_STATUS_CHANGED:
            case RVSHandler.RM_NET_ONLINE:
            case RVSHandler.RM_NET_OFFLINE:
                // own expected status or the client's connection changed: the status picker follows
                invalidateActionBarStatusSpinner();
                break;
            case RVSHandler.RM_NET_STATUS:
                invalidateActionBarStatusSpinner();
                // the client dropped: when the server refused the stored login (NO_AUTH, the saved password is
                // already removed) the screen in front asks for the login again
                if (activityVisible && ru.talvovan.saharprom.network.NConst.isServerNeedAuth(NClient.lastErrorCode)) {
                    showAuthDialog(this, false, "server refused the login " + NClient.lastErrorCode);
                }
                break;
            case RVSHandler.RM_APP_USER_CHANGED:
                ActivityNavigator.reloadMainActivityOnAppUserChanged(this);
                // Returns at once: child callbacks never see this message.
                return true;
            case RVSHandler.RM_UPDATE_ANIMATIONS: {
                // The schedule time comes from msg.obj when it is a Long, otherwise the current
                // time is used.
                long time = (msg.obj instanceof Long) ? (Long) msg.obj : System.currentTimeMillis();
                AnimationController.synchronizeActivityListWithSchedule(time, animatorsList);
                break;
            }
            case RVSHandler.RM_USER_STATUS_CHANGED:
            case RVSHandler.RM_NOTIFICATIONS_CHANGED:
            case RVSHandler.RM_REMINDERS_CHANGED:
            case RVSHandler.RM_UCB_NOTIFICATIONS_RELOADED:
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // The badge re-reads the static unread counts on any of these changes.
                invalidateActionBarCounters();
                break;
        }
        ArrayList<Handler.Callback> children;
        synchronized (childCallbacks) {
            // A copy is taken under the lock and walked outside it, so children may change the
            // list while handling a message.
            children = new ArrayList<>(childCallbacks);
        }
        for (Handler.Callback child : children) {
            try {
                if (child.handleMessage(msg)) {
                    return true;
                }
            } catch (Exception e) {
                // An exception in one child is logged and the next child is still asked.
                RVSLog.logExceptStackTrace(e);
            }
        }
        return false;
    }

    public Point getAvailableScreenSize() {
        try {
            return GraphicUtils.getDisplaySize(this);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            // A failure gives (0, 0); showOptionsPopup then falls back to a WRAP_CONTENT width.
            return new Point(0, 0);
        }
    }

    public void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            // Without a focused view the content view's window token serves to close the keyboard.
            view = findViewById(android.R.id.content);
        }
        hideSoftKeyboard(this, view);
    }

    public void hideSoftKeyboard(View view) {
        hideSoftKeyboard(this, view != null ? view : getCurrentFocus());
    }

    public int getUnreadTalvovanNotificationsCount() {
        return Math.max(0, UcbSubscr.lastUnreadUCBMsgsCount);
    }

    public String getActivityCurrentStateDescription() {
        return toString();
    }

    public String getActivityInfoForLast() {
        return getClass().getSimpleName();
    }

    public Bundle getStartArguments(Bundle savedInstanceState) {
        // A saved state is preferred over the launch intent's extras; with neither, null is
        // returned.
        if (savedInstanceState != null) {
            return savedInstanceState;
        }
        Intent intent = getIntent();
        return intent == null ? null : intent.getExtras();
    }

    public void addMyNotificationInfoToList(Element infoObjectElement, int infoObjectType) {
        if (notificationInfos == null) {
            notificationInfos = new HashSet<>();
        }
        ApplicationNotificationManager.NotificationInfo info = new ApplicationNotificationManager.NotificationInfo(infoObjectElement, infoObjectType, 0, -1);
        notificationInfos.add(info);
        // While the screen is visible the new entry is postponed at once; otherwise it waits for
        // the next onResume.
        if (activityVisible) {
            ApplicationNotificationManager.postponeNotificationForElemTypeId(infoObjectElement, infoObjectType);
        }
    }

    public void addMyNotificationEventToList(int event, int notificationId, int infoObjectType, long elementTypeId) {
        if (notificationEventInfos == null) {
            notificationEventInfos = new HashSet<>();
        }
        ApplicationNotificationManager.NotificationEventInfo info = new ApplicationNotificationManager.NotificationEventInfo(event, notificationId, infoObjectType, elementTypeId);
        notificationEventInfos.add(info);
        // Same rule as for element entries: postponed now only while visible.
        if (activityVisible) {
            ApplicationNotificationManager.postponeNotificationForEvent(info.getEvent(), info.notificationId, info.eventTime);
        }
    }

    private void synchronizeNotificationsPostponing(boolean postpone) {
        if (notificationInfos != null) {
            for (ApplicationNotificationManager.NotificationInfo info : notificationInfos) {
                if (info == null) {
                    continue;
                }
                // true is passed from onResume and false from onPause, so every stored entry is
                // postponed while the screen shows and activated again when it leaves.
                if (postpone) {
                    ApplicationNotificationManager.postponeNotificationForElemTypeId(info.infoObjectElement, info.infoObjectType);
                } else {
                    ApplicationNotificationManager.activateNotificationByElemTypeId(info.infoObjectElement, info.infoObjectType, -1);
                }
            }
        }
        if (notificationEventInfos != null) {
            for (ApplicationNotificationManager.NotificationEventInfo info : notificationEventInfos) {
                if (info == null) {
                    continue;
                }
                if (postpone) {
                    ApplicationNotificationManager.postponeNotificationForEvent(info.getEvent(), info.notificationId, info.eventTime);
                } else {
                    ApplicationNotificationManager.activateNotificationByEventTypeId(info.getEvent(), info.notificationId, info.eventTime);
                }
            }
        }
    }

    public void setPreloaderCheckObject(final boolean show, final String owner) {
        // Calls from other threads are re-posted, so preloaderOwners, a plain HashSet, is touched
        // only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            safeRunOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    setPreloaderCheckObject(show, owner);
                }
            });
            return;
        }
        // A null owner is stored as "", sharing one entry with every other null or empty owner.
        String key = StringEx.strDef(owner, "");
        if (show) {
            preloaderOwners.add(key);
        } else {
            preloaderOwners.remove(key);
        }
        // the login preloader waits for the authorization message (12)
        if ("loginThread".equals(key) && show && NClient.getIsOnline()) {
            // Already online, the login owner is not kept at all.
            preloaderOwners.remove(key);
        }
        // The preloader follows the whole set: with "hardJob" and "loginThread" both present,
        // removing "loginThread" still leaves it shown until "hardJob" is removed.
        showPreloader(preloaderOwners.size() > 0);
    }

    private void showPreloader(boolean show) {
        if (!show) {
            if (preloaderPopup != null) {
                View img = preloaderPopup.getContentView() == null ? null : preloaderPopup.getContentView().findViewWithTag("ba_preloader_img");
                // The animator on the tagged image is switched off before the popup goes away.
                ValueAnimatorController.setAnimatorToView(444, img, false, "ba.preloader->hide", this);
            }
            dismissPopup(preloaderPopup);
            preloaderPopup = null;
            return;
        }
        // Only one preloader popup at a time, and none for a finishing or destroyed screen.
        if (preloaderPopup != null || !isActivityValid(this)) {
            return;
        }
        final View content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        LinearLayout container = new LinearLayout(this);
        container.setGravity(Gravity.CENTER);
        ImageView img = new ImageView(this);
        img.setTag("ba_preloader_img");
        // The preloader image is one and a half times ResImages' default image size.
        int sizeX = (int) (ResImages.getInstance().defWidth * 1.5f);
        int sizeY = (int) (ResImages.getInstance().defHeight * 1.5f);
        img.setLayoutParams(new LinearLayout.LayoutParams(sizeX, sizeY));
        Drawable dr = ResImages.getDrawable("@drawable;vmg_preloader");
        if (dr != null && dr.getConstantState() != null) {
            // A new drawable from the constant state, mutated, so animating it leaves other users
            // of the same resource unchanged.
            OldCompat.setBackground(img, dr.getConstantState().newDrawable().mutate());
        }
        ValueAnimatorController.setAnimatorToView(444, img, true, "ba.preloader->show", this);
        container.addView(img);
        preloaderPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        preloaderPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown in a post on the content view, and only if no hide has cleared preloaderPopup in
        // the meantime and the screen is still valid.
        content.post(new Runnable() {
            @Override
            public void run() {
                if (preloaderPopup != null && isActivityValid(BaseActivity.this)) {
                    try {
                        preloaderPopup.showAtLocation(content, Gravity.NO_GRAVITY, 0, 0);
                    } catch (Exception e) {
                        RVSLog.logExceptStackTrace(e);
                    }
                }
            }
        });
    }

    public void trySendLogs(final String reason) {
        // A subclass that sends its logs itself returns true from ownSendLog and skips this path.
        if (ownSendLog()) {
            return;
        }
        // Without a reason the report is labelled with the screen's state description.
        final String origin = StringEx.strDef(reason, getActivityCurrentStateDescription());
        boolean showDialog = GlobalOptionsController.getOptionBooleanValue(REPORT_DIALOG_INI_SECTION, REPORT_DIALOG_INI_SHOW, true, false);
        // With the dialog enabled (the default) the user chooses the screenshot option; otherwise
        // the stored choice, default no screenshot, is used directly.
        if (showDialog) {
            SendReportDialog.showSendReportDialog(this, new SendReportDialog.SendReportInterface() {
                @Override
                public void doSendReport(boolean isWithScreenshot) {
                    SendReportFromUserDialog.showDialogForSendReportFromUser(BaseActivity.this, origin, isWithScreenshot);
                }
            });
        } else {
            boolean withScreenshot = GlobalOptionsController.getOptionBooleanValue(REPORT_DIALOG_INI_SECTION, REPORT_DIALOG_INI_SCREENSHOT, false, false);
            SendReportFromUserDialog.showDialogForSendReportFromUser(this, origin, withScreenshot);
        }
    }

    public void trySendScreenshot() {
        ResImages.sendActivityScreenshotToServer(this, getActivityCurrentStateDescription(), "trySendScreenshot");
    }

    public void showCreateFolderDialog() {
    }

    public String getInfoForRVSID(RVS.ID id) {
        return null;
    }

    public boolean isSimpleActivity() {
        return false;
    }

    public void onBackIconClick() {
        onBackPressed();
    }

    //! ---- hooks ----

    public void doSaveInstanceState(Bundle outState) {
    }

    public void beforeKeyboardShow(int keyboardHeight) {
    }

    public void beforeKeyboardHide(int oldKeyboardHeight) {
    }

    /**
     * Veto hooks asked by the static show helpers; the base allows everything, subclasses override
     * to refuse.
     */
    public boolean canShowInfoForElement(int catId, int id) {
        return true;
    }

    public boolean canShowForumForElement(int catId, int id) {
        return true;
    }

    public boolean canShowMarksForElement(int catId, int id, int folderId) {
        return true;
    }

    public boolean canShowMsgsForUser(int userId) {
        return true;
    }

    public Element userToIgnore() {
        return null;
    }

    public Element forumToIgnore() {
        return null;
    }

    public String getCurrentObjectLink() {
        return null;
    }

    public int getGlobalSearchType() {
        return 0;
    }

    public int getNumberOfUnreadMessagesFromAllUsers() {
        // Negative static counts are reported as 0.
        return Math.max(0, User.newMessagesTotalCount);
    }

    public int getNumberOfUsersWithUnreadMessages() {
        return Math.max(0, User.usersWithNewMessagesTotalCount);
    }

    public int getNumberOfVisibleForumsWithNewImportantMessages() {
        return Math.max(0, ForumInfo.totalCountOfVisibleForumsWithImportantMsgs);
    }

    public String getResNameForActionBarMenuIcon() {
        // Resource name of the options button icon; if ResImages finds no drawable for it, the
        // button keeps its layout icon.
        return "vmg_menu_dots_icon";
    }

    public boolean ownSendLog() {
        return false;
    }

    public boolean showSearchPanel() {
        return false;
    }

    //! ---- action bar ----

    public boolean isActionBarOwnViewInited() {
        return actionBarOwnViewInited;
    }

    public void setActionBarOwnViewInited(boolean inited) {
        actionBarOwnViewInited = inited;
    }

    /**
     * Builds the custom action bar once (caption, back arrow, main menu, counter, options) and
     * refreshes it on every call. Subclasses call super and then fill the optional layout.
     */
    public void invalidateActionBarForActivity() {
        ActionBar actionBar = getSupportActionBar();
        // The bar is built only while the caption is still null, so the first call creates it and
        // later calls only refresh it.
        if (actionBar != null && actionBarActivityCaption == null) {
            try {
                View barView = getOwnLayoutInflater(this).inflate(R.layout.base_activity_action_bar_layout, null);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setCustomView(barView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                actionBarActivityCaption = barView.findViewById(R.id.actionBarActivityCaption);
                actionBarActivityCaptionOptionalLayout = barView.findViewById(R.id.actionBarActivityCaptionOptionalLayout);
                actionBarActivityCaptionHorizontalLayout = barView.findViewById(R.id.actionBarActivityCaptionHorizontalLayout);
                actionBarBackBtn = barView.findViewById(R.id.AppBarActivityBackBtn);
                actionBarMainMenuBtn = barView.findViewById(R.id.AppBarActivityMainMenuBtn);
                actionBarOptionsBtn = barView.findViewById(R.id.AppBarActivityOptionsBtn);
                actionBarNewEventsLayout = barView.findViewById(R.id.AppBarActivityNewEventsLayout);
                actionBarNewEventsText = barView.findViewById(R.id.AppBarActivityNewEventsText);
                FontController.setDefaultTypefaceToView(actionBarActivityCaption, this);
                // The caption starts with the title already set; setTitleForActivity keeps both in
                // step afterwards.
                actionBarActivityCaption.setText(getTitle());
                actionBarBackBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackIconClick();
                    }
                });
                actionBarMainMenuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMainMenu(getCurrentMainTabCode());
                    }
                });
                actionBarOptionsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOptionsPopup(v);
                    }
                });
                // The status picker is made in code; its positions are the OnlineStatusRecord
                // status values.
                actionBarStatusAdapter = new ru.talvovan.saharprom.listadapters.OnlineStatusesListAdapter(this, OnlineStatusRecord.getAllStatuses());
                actionBarStatusSpinner = new android.widget.Spinner(this, android.widget.Spinner.MODE_DROPDOWN);
                actionBarStatusSpinner.setAdapter(actionBarStatusAdapter);
                actionBarStatusSpinner.setPopupBackgroundDrawable(new ColorDrawable(Color.parseColor("#2E5A8C")));
                actionBarStatusSpinner.setBackgroundResource(R.drawable.bar_status_spinner_background);
                actionBarStatusSpinner.setPadding(0, 0, 0, 0);
                actionBarStatusSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                        // Only a position that differs from the one shown sends a status, so
                        // refreshes from invalidateActionBarStatusSpinner send nothing.
                        if (position != actionBarStatusShown) {
                            actionBarStatusShown = position;
                            setOnlineStatusFromIntValue(position, true, null);
                        }
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> parent) {
                    }
                });
                ((ViewGroup) barView).addView(actionBarStatusSpinner, ((ViewGroup) barView).indexOfChild(actionBarOptionsBtn),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Drawable menuIcon = ResImages.getDrawable("drawable", getResNameForActionBarMenuIcon());
                if (menuIcon != null) {
                    actionBarOptionsBtn.setImageDrawable(menuIcon);
                }
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "invalidateActionBarForActivity e=" + e.getMessage());
            }
        }
        if (actionBarActivityCaption == null) {
            return;
        }
        // Main screen shows the menu button and no back arrow; other screens show the back arrow;
        // a simple screen shows neither and no options button, which also needs
        // contextMenuVisible.
        boolean isMain = isMainScreen();
        actionBarBackBtn.setVisibility(isMain || isSimpleActivity() ? View.GONE : View.VISIBLE);
        actionBarMainMenuBtn.setVisibility(isMain && !isSimpleActivity() ? View.VISIBLE : View.GONE);
        actionBarOptionsBtn.setVisibility(contextMenuVisible() && !isSimpleActivity() ? View.VISIBLE : View.GONE);
        invalidateActionBarStatusSpinner();
        invalidateActionBarCounters();
    }

    /** the status picker's header shows the status the user chose; its sync icon turns while connecting, stays while offline */
    private void invalidateActionBarStatusSpinner() {
        if (actionBarStatusSpinner != null) {
            // The picker is shown only with a logged-in user on a non-simple screen.
            actionBarStatusSpinner.setVisibility(NClient.currentUserID() > 0 && !isSimpleActivity() ? View.VISIBLE : View.GONE);
            // No expected status counts as online.
            String expected = StringEx.strDef(NClient.strExpectedStatus, NClient.STATUS_ONLINE_AS_STR);
            actionBarStatusShown = OnlineStatusRecord.STATUS_ONLINE;
            for (int i = 0; i < actionBarStatusAdapter.getCount(); i++) {
                // Only the part before the first ";" is compared with each item's actionValue; the
                // last match wins and no match leaves STATUS_ONLINE.
                if (expected.split(";")[0].equals(actionBarStatusAdapter.getItem(i).actionValue)) actionBarStatusShown = i;
            }
            // Any expected status containing the DND string selects DND, whatever the loop found.
            if (expected.contains(NClient.STATUS_DND_AS_STR)) actionBarStatusShown = OnlineStatusRecord.STATUS_DND;
            // actionBarStatusShown is set before setSelection, so the selection listener sees no
            // change and sends nothing.
            actionBarStatusSpinner.setSelection(actionBarStatusShown);
            int net = NClient.getInstance().getStatus();
            // IS_ONLINE or above gives state 0, IS_CONNECTING or above 2, anything lower 1; this
            // mapping relies on the order of the NClient status values.
            actionBarStatusAdapter.setAnimateState(net >= NClient.IS_ONLINE ? 0 : (net >= NClient.IS_CONNECTING ? 2 : 1));
        }
    }

    /** the main screen shows the main menu instead of the back arrow */
    protected boolean isMainScreen() {
        return false;
    }

    /** fragment code of the main tab shown now (for the main menu), null outside the main screen */
    protected String getCurrentMainTabCode() {
        return null;
    }

    private void invalidateActionBarCounters() {
        if (actionBarNewEventsLayout == null || actionBarNewEventsText == null) {
            return;
        }
        // Users with unread messages and forums with new important messages are added into one
        // badge.
        int count = getNumberOfUsersWithUnreadMessages() + getNumberOfVisibleForumsWithNewImportantMessages();
        if (count <= 0 || hideNotificationArea) {
            actionBarNewEventsLayout.setVisibility(View.GONE);
            return;
        }
        // Counts over 99 show as "99+": 60 plus 45 gives "99+", whose three characters get the
        // pill shape in invalidateLayout.
        actionBarNewEventsText.setText(count > 99 ? "99+" : String.valueOf(count));
        actionBarNewEventsLayout.setVisibility(View.VISIBLE);
        invalidateLayout(actionBarNewEventsLayout, actionBarNewEventsText);
    }

    public void setTitleForActivity(String title) {
        // The activity title is set too, so a bar built later takes it through getTitle.
        setTitle(StringEx.strDef(title, ""));
        if (actionBarActivityCaption != null) {
            actionBarActivityCaption.setText(StringEx.strDef(title, ""));
        }
    }

    public void invalidateOptionalLayoutIfPossible() {
        if (actionBarActivityCaptionHorizontalLayout != null) {
            actionBarActivityCaptionHorizontalLayout.requestLayout();
            actionBarActivityCaptionHorizontalLayout.invalidate();
        }
        if (actionBarActivityCaptionOptionalLayout != null) {
            actionBarActivityCaptionOptionalLayout.requestLayout();
            actionBarActivityCaptionOptionalLayout.invalidate();
        }
    }

    //! ---- main menu ----

    public void showMainMenu(String currentTabCode) {
        final BaseActivity activity = this;
        // Held statically so the menu can call back into this screen; each showMainMenu replaces
        // it and onDestroy clears it.
        processTagClickInterface = new MainMenuActivity.ProcessTagClickInterface() {
            @Override
            public void doTagClick(String tag) {
                // The menu is closed before the tag is handled, so a screen opened by the tag is
                // not covered by the menu.
                MainMenuActivity.closeMenuDialog("tag " + tag);
                activity.processMainMenuTag(MainMenuActivity.invalidateCaption(tag, activity));
            }
        };
        MainMenuActivity.createMainMenuDialogForActivity(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v == null ? null : v.getTag();
                // Header clicks carry their tag in the view's tag; views without a String tag are
                // ignored.
                if (tag instanceof String) {
                    MainMenuActivity.closeMenuDialog("header " + tag);
                    activity.processMainMenuTag(MainMenuActivity.invalidateCaption((String) tag, activity));
                }
            }
        }, currentTabCode, processTagClickInterface);
    }

    /**
     * A chosen main menu tag: "contacts_main_menu<code>" opens that tab of the main screen,
     * "base_activity_<tag>" is one of the global actions.
     */
    public boolean processMainMenuTag(String itemTag) {
        if (itemTag == null || itemTag.length() == 0) {
            return false;
        }
        RVSLog.logInfo(TAG, "processMainMenuTag " + itemTag);
        if (itemTag.startsWith("contacts_main_menu")) {
            // For example "contacts_main_menuXYZ" opens the main screen's tab with code "XYZ".
            String code = itemTag.substring("contacts_main_menu".length());
            ActivityNavigator.showMainActivityFragment(this, code, "main_menu");
            return true;
        }
        // The global-action prefix is optional: "base_activity_app_about" and "app_about" reach
        // the same case.
        String tag = itemTag.startsWith("base_activity_") ? itemTag.substring("base_activity_".length()) : itemTag;
        // The rest of the tag is parsed as an element id; an invalid id still counts as handled,
        // but nothing opens.
        if (tag.startsWith("main_menu_element_info_") && !tag.equals("main_menu_element_info_noel")) {
            String elStr = tag.substring("main_menu_element_info_".length());
            Element.ID id = Element.getElementIDFromStr(elStr);
            if (Element.isElementIDValid(id)) {
                showInfoForElement(this, id.elID, id.catID);
            }
            return true;
        }
        if (tag.startsWith("main_menu_group_for_element_")) {
            Element.ID id = Element.getElementIDFromStr(tag.substring("main_menu_group_for_element_".length()));
            if (Element.isElementIDValid(id)) {
                showForumForElement(this, id.elID, id.catID);
            }
            return true;
        }
        switch (tag) {
            case "app_about":
                safeStartIntent(this, new Intent(this, AboutApplicationActivity.class), "ba:menu about");
                return true;
            case "app_settings":
                safeStartIntent(this, new Intent(this, ApplicationSettingsActivity.class), "ba:menu settings");
                return true;
            case "global_search":
                startGlobalSearch();
                return true;
            case "talvovan_notifications":
                safeStartIntent(this, new Intent(this, TalvovanNotificationsActivity.class), "ba:menu notifications");
                return true;
            case "my_attention_on":
            case "attention_on": {
                Intent intent = new Intent(this, AttentionOnActivity.class);
                // Both attention tags open the same screen, told apart by the mode parameter
                // carrying the tag.
                BundleIntentUtils.putParamToIntent(intent, "attention_on_mode", tag);
                safeStartIntent(this, intent, "ba:menu " + tag);
                return true;
            }
            case "main_menu_communities_add_community":
                safeStartIntent(this, new Intent(this, CreateTalvovanCommunityActivity.class), "ba:menu add community");
                return true;
            case "main_menu_orgs_add_org":
            case "main_menu_communities_add_group": {
                Intent intent = new Intent(this, WebAddTalvovanOrgCommunityActivity.class);
                // isOrg picks the title, the start URL and the log tag.
                boolean isOrg = tag.equals("main_menu_orgs_add_org");
                BundleIntentUtils.putParamToIntent(intent, "web_app_title_param", isOrg ? "Создать организацию" : "Создать группу");
                BundleIntentUtils.putParamToIntent(intent, WebAppUrlActivity.WEB_APP_START_URL_PARAM, RVS.prepareUrlForTalvovan(
                        isOrg ? TalvovanUsedWebLinks.getUrlForCreateOrgInTalvovan() : TalvovanUsedWebLinks.getUrlForCreateChannelInnerOrg()));
                BundleIntentUtils.putParamToIntent(intent, "web_app_tag_for_log_param", isOrg ? "WEBNEWORG" : "WEBNEWGROUP");
                BundleIntentUtils.putParamToIntent(intent, "web_app_own_urls_param", "");
                BundleIntentUtils.putParamToIntent(intent, "web_app_back_is_arrow_param", "true");
                safeStartIntent(this, intent, "ba:menu " + tag);
                return true;
            }
            case "main_menu_departments":
            case "main_menu_branchoffices":
            case "main_menu_groups":
            case "main_menu_orgs":
            case "main_menu_communities":
            case "main_menu_element_info_noel":
                // All catalog tags open UsersCatalogActivity with no extras.
                safeStartIntent(this, new Intent(this, UsersCatalogActivity.class), "ba:menu " + tag);
                return true;
        }
        RVSLog.logWarning(TAG, "processMainMenuTag ! unknown " + itemTag);
        // false tells an overriding subclass that the tag was not handled here.
        return false;
    }

    public void startGlobalSearch() {
        Intent intent = new Intent(this, GlobalSearchActivity.class);
        BundleIntentUtils.putParamToIntent(intent, "global_search_type", getGlobalSearchType());
        // A forum to ignore takes precedence over a user; each hook is called twice, once for the
        // test and once for the value.
        Element ignore = forumToIgnore() != null ? forumToIgnore() : userToIgnore();
        if (ignore != null) {
            BundleIntentUtils.putParamToIntent(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", Element.getElementAsString(ignore));
        }
        safeStartIntent(this, intent, "ba:global_search");
    }

    //! ---- options popup ----

    public void fillLocalContextMenuItems(ArrayList<Integer> menuItems) {
    }

    public boolean contextMenuVisible() {
        return true;
    }

    /** ids of the element actions the controllers of the element screens answer for */
    private static final int[] ELEMENT_ACTION_OPTION_IDS = new int[]{
            R.id.action_tab_messages, R.id.action_tab_forum, R.id.action_tab_marks, R.id.action_tab_info,
            R.id.action_mark_all_as_read_option,
            R.id.action_set_complex_scheme_reading_forums, R.id.action_create_folder_for_marks,
            R.id.action_start_app_by_element_with_subscr};

    public ArrayList<Integer> getAllContextMenuItems() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Local ids come first and showOptionsPopup keeps this order; the element action ids
        // appear only where an override of isOptionVisible returns true for them.
        fillLocalContextMenuItems(ids);
        for (int id : ELEMENT_ACTION_OPTION_IDS) {
            ids.add(id);
        }
        ids.add(BASE_ACTIVITY_STATUS_CONTEXT_MENU_OPTION_ID);
        ids.add(BASE_ACTIVITY_GLOBAL_SEARCH_CONTEXT_MENU_OPTION_ID);
        ids.add(BASE_ACTIVITY_SEND_REPORT_CONTEXT_MENU_OPTION_ID);
        ids.add(BASE_ACTIVITY_SETTINGS_CONTEXT_MENU_OPTION_ID);
        ids.add(BASE_ACTIVITY_ABOUT_CONTEXT_MENU_OPTION_ID);
        return ids;
    }

    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case BASE_ACTIVITY_STATUS_CONTEXT_MENU_OPTION_ID:
                // The status toggle is listed only for a logged-in user; every id not named here
                // is hidden by the base.
                return NClient.currentUserID() > 0;
            case BASE_ACTIVITY_GLOBAL_SEARCH_CONTEXT_MENU_OPTION_ID:
            case BASE_ACTIVITY_SEND_REPORT_CONTEXT_MENU_OPTION_ID:
            case BASE_ACTIVITY_SETTINGS_CONTEXT_MENU_OPTION_ID:
            case BASE_ACTIVITY_ABOUT_CONTEXT_MENU_OPTION_ID:
                return true;
        }
        return false;
    }

    public boolean isOptionEnabled(int optionId) {
        return true;
    }

    public boolean needTopDivider(int optionId) {
        // The status toggle opens the base group with a divider above it.
        return optionId == BASE_ACTIVITY_STATUS_CONTEXT_MENU_OPTION_ID;
    }

    public boolean prevItemExists(int optionId) {
        return false;
    }

    public boolean nextItemExists(int optionId) {
        return false;
    }

    public boolean optionMustBeChecked(int optionId) {
        return false;
    }

    public String getOptionCaptionById(int optionId) {
        switch (optionId) {
            case BASE_ACTIVITY_STATUS_CONTEXT_MENU_OPTION_ID:
                // Only the part before the first ";" of the status to send is compared with "dnd".
                return "dnd".equals(NClient.getStatusForSendToServer().split(";")[0]) ? "Статус: не беспокоить" : "Статус: в сети";
            case BASE_ACTIVITY_GLOBAL_SEARCH_CONTEXT_MENU_OPTION_ID:
                return StringEx.safeGetStringFromRes(this, R.string.action_global_search_name);
            case BASE_ACTIVITY_SEND_REPORT_CONTEXT_MENU_OPTION_ID:
                return "Отправить отчет";
            case BASE_ACTIVITY_SETTINGS_CONTEXT_MENU_OPTION_ID:
                return StringEx.safeGetStringFromRes(this, R.string.action_application_settings);
            case BASE_ACTIVITY_ABOUT_CONTEXT_MENU_OPTION_ID:
                return "О приложении";
        }
        return null;
    }

    public ViewWithNeededWidth getViewForOptionById(int optionId) {
        String icon = null;
        switch (optionId) {
            case BASE_ACTIVITY_STATUS_CONTEXT_MENU_OPTION_ID:
                // Here any "dnd" anywhere in the status to send selects the DND icon.
                icon = OnlineStatusRecord.getStatusResValue(NClient.getStatusForSendToServer().contains("dnd") ? "dnd" : "online", false);
                break;
            case BASE_ACTIVITY_GLOBAL_SEARCH_CONTEXT_MENU_OPTION_ID:
                icon = "vmg_main_menu_item_search_inverted";
                break;
            case BASE_ACTIVITY_SETTINGS_CONTEXT_MENU_OPTION_ID:
                icon = "vmg_main_menu_item_settings_inverted";
                break;
            case BASE_ACTIVITY_ABOUT_CONTEXT_MENU_OPTION_ID:
                icon = "vmg_main_menu_item_about";
                break;
        }
        // The report option has no icon case, so its row keeps an invisible icon slot.
        return getViewForContextOption(optionId, needTopDivider(optionId), prevItemExists(optionId), nextItemExists(optionId), icon);
    }

    public ViewWithNeededWidth getViewForContextOption(int optionId, boolean needTopDivider, boolean prevItemExists, boolean nextItemExists, String iconRes) {
        // Enabled state comes from isOptionEnabled.
        return getViewForContextOption(optionId, needTopDivider, prevItemExists, nextItemExists, iconRes, null, false, false, false, isOptionEnabled(optionId));
    }

    public ViewWithNeededWidth getViewForContextOption(int optionId, boolean needTopDivider, boolean prevItemExists, boolean nextItemExists, String iconRes,
                                                       ArrayList<OptionItemsInfo.ContextOptionInfo> subOptions, boolean dropDownVisible, boolean isSubOption, boolean hasSubOptions) {
        return getViewForContextOption(optionId, needTopDivider, prevItemExists, nextItemExists, iconRes, subOptions, dropDownVisible, isSubOption, hasSubOptions, isOptionEnabled(optionId));
    }

    /**
     * One option row (the shared main-menu row, decorated by MenuOptionItemViewDecorator). With
     * sub-options the row gets a drop-down arrow and its sub rows below, shown or hidden by a
     * click on the row.
     */
    public ViewWithNeededWidth getViewForContextOption(final int optionId, boolean needTopDivider, boolean prevItemExists, boolean nextItemExists, String iconRes,
                                                       ArrayList<OptionItemsInfo.ContextOptionInfo> subOptions, boolean dropDownVisible, boolean isSubOption,
                                                       boolean hasSubOptions, boolean enabled) {
        // Inflated without attaching to a parent; the alarm, check, bottom divider and new-events
        // parts start hidden.
        View row = getOwnLayoutInflater(this).inflate(R.layout.mainmenu_item_layout, null, false);
        TextView caption = row.findViewById(R.id.mainMenuItemCaption);
        ImageView icon = row.findViewById(R.id.mainMenuItemIcon);
        ImageView alarmIcon = row.findViewById(R.id.mainMenuItemAlarmIcon);
        ImageView checkImg = row.findViewById(R.id.mainMenuItemCheckImg);
        LinearLayout mainLayout = row.findViewById(R.id.mainMenuItemMainLayout);
        LinearLayout divider = row.findViewById(R.id.mainMenuItemDividerLayout);
        LinearLayout bottomDivider = row.findViewById(R.id.mainMenuItemBottomDividerLayout);
        View newEvents = row.findViewById(R.id.mainMenuItemNewEventsLayout);
        final ImageView dropDownImg = row.findViewById(R.id.mainMenuItemDropdownImage);
        if (alarmIcon != null) alarmIcon.setVisibility(View.GONE);
        if (checkImg != null) checkImg.setVisibility(View.GONE);
        if (bottomDivider != null) bottomDivider.setVisibility(View.GONE);
        if (newEvents != null) newEvents.setVisibility(View.GONE);

        caption.setText(StringEx.strDef(getOptionCaptionById(optionId), ""));
        if (iconRes != null && iconRes.length() > 0) {
            // Names starting with "@" are full resource references; any other name is looked up as
            // a drawable.
            Drawable dr = iconRes.startsWith("@") ? ResImages.getDrawable(iconRes) : ResImages.getDrawable("drawable", iconRes);
            icon.setImageDrawable(dr);
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so captions line up with rows that have icons.
            icon.setVisibility(View.INVISIBLE);
        }
        MenuOptionItemViewDecorator.decorateMenuOptionItemView(divider, mainLayout, icon, alarmIcon, caption, this, needTopDivider, prevItemExists, nextItemExists);
        if (isSubOption) {
            // Sub rows are indented by one icon size.
            mainLayout.setPadding(mainLayout.getPaddingLeft() + MenuOptionItemViewDecorator.iconSize, mainLayout.getPaddingTop(), mainLayout.getPaddingRight(), mainLayout.getPaddingBottom());
        }
        row.setEnabled(enabled);
        // A disabled row's caption is drawn at half alpha; a disabled leaf also gets no click
        // listener below.
        caption.setAlpha(enabled ? 1f : 0.5f);

        LinearLayout total = new LinearLayout(this);
        total.setOrientation(LinearLayout.VERTICAL);
        total.addView(row);
        final LinearLayout subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        int neededWidth = measureWidth(row);
        if (hasSubOptions && subOptions != null) {
            for (OptionItemsInfo.ContextOptionInfo sub : subOptions) {
                // Sub options are filtered by isOptionVisible and built recursively, with sub rows
                // of their own whenever dropDownOptions is non-null, so nesting can go any depth.
                if (sub == null || !isOptionVisible(sub.optId)) {
                    continue;
                }
                ViewWithNeededWidth subView = getViewForContextOption(sub.optId, sub.needToAddTopDivider, sub.prevItemExists, sub.nextItemExists,
                        sub.resForIcon, sub.dropDownOptions, sub.dropDownVisible, true, sub.dropDownOptions != null, sub.enabled);
                subLayout.addView(subView.view);
                neededWidth = Math.max(neededWidth, subView.neededWidth);
            }
            subLayout.setVisibility(dropDownVisible ? View.VISIBLE : View.GONE);
            total.addView(subLayout);
            if (dropDownImg != null) {
                dropDownImg.setVisibility(View.VISIBLE);
                dropDownImg.setImageDrawable(ResImages.getDrawable("drawable", "vmg_arrow_drop_down"));
            }
            // A parent row only shows or hides its sub rows; it neither closes the popup nor calls
            // processOptionClick.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subLayout.setVisibility(subLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            if (dropDownImg != null) dropDownImg.setVisibility(View.GONE);
            if (enabled) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is closed before the option is handled, so a screen it opens
                        // is not covered by it.
                        dismissPopup(optionsPopup);
                        optionsPopup = null;
                        processOptionClick(optionId);
                    }
                });
            }
        }
        return new ViewWithNeededWidth(total, neededWidth);
    }

    private static int measureWidth(View view) {
        // Width without any limit, the width the row would like.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    public boolean processOptionClick(int optionId) {
        switch (optionId) {
            case BASE_ACTIVITY_STATUS_CONTEXT_MENU_OPTION_ID: {
                // The toggle flips between DND and online according to the status to send now.
                boolean nowDnd = NClient.getStatusForSendToServer().contains("dnd");
                setOnlineStatusFromIntValue(nowDnd ? OnlineStatusRecord.STATUS_ONLINE : OnlineStatusRecord.STATUS_DND, true, null);
                // The action bar is refreshed so the picker shows the new status.
                invalidateActionBarForActivity();
                return true;
            }
            case BASE_ACTIVITY_GLOBAL_SEARCH_CONTEXT_MENU_OPTION_ID:
                startGlobalSearch();
                return true;
            case BASE_ACTIVITY_SEND_REPORT_CONTEXT_MENU_OPTION_ID:
                trySendLogs("options_menu");
                return true;
            case BASE_ACTIVITY_SETTINGS_CONTEXT_MENU_OPTION_ID:
                safeStartIntent(this, new Intent(this, ApplicationSettingsActivity.class), "ba:options settings");
                return true;
            case BASE_ACTIVITY_ABOUT_CONTEXT_MENU_OPTION_ID:
                safeStartIntent(this, new Intent(this, AboutApplicationActivity.class), "ba:options about");
                return true;
        }
        // false lets an overriding subclass handle its own ids.
        return false;
    }

    public void showOptionsPopup(View anchor) {
        // Any open popup is closed first, so each tap builds a fresh one from the current state.
        dismissPopup(optionsPopup);
        optionsPopup = null;
        if (!contextMenuVisible() || anchor == null) {
            return;
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.parseColor("#5A5D72"));
        int maxWidth = 0;
        HashSet<Integer> added = new HashSet<>();
        for (Integer id : getAllContextMenuItems()) {
            // The id set drops duplicates, keeping the first position of an id.
            if (id == null || added.contains(id) || !isOptionVisible(id)) {
                continue;
            }
            ViewWithNeededWidth v = getViewForOptionById(id);
            if (v == null || v.view == null) {
                continue;
            }
            added.add(id);
            list.addView(v.view);
            maxWidth = Math.max(maxWidth, v.neededWidth);
        }
        // With no visible option nothing is shown.
        if (list.getChildCount() == 0) {
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // The popup is at most the screen width; a zero width, as when the screen size is unknown,
        // becomes WRAP_CONTENT.
        int width = Math.min(maxWidth + MenuOptionItemViewDecorator.totalLineRightOffset, getAvailableScreenSize().x);
        // Focusable and touchable outside, so a tap beside the popup closes it.
        optionsPopup = new PopupWindow(scroll, width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#5A5D72")));
        try {
            optionsPopup.showAsDropDown(anchor);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    //! ===================== LIFECYCLE =====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RVSLog.logVerbose("EVENT", "onCreate:" + this);
        super.onCreate(savedInstanceState);
        // A main-looper handler makes handleMessage run on the UI thread whatever thread posts to
        // the bus.
        handler = new Handler(Looper.getMainLooper(), this);
        RVS.initForActivity(this);
    }

    /** after the subclass onCreate: its controllers exist when the action bar is built */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        invalidateActionBarForActivity();
        // Launch intents are processed only on a fresh start, not when the screen is recreated
        // from saved state.
        if (savedInstanceState == null) {
            NotificationResponseActivity.processIntent(getIntent(), this);
        }
    }

    @Override
    protected void onStart() {
        RVSLog.logVerbose("EVENT", "onStart:" + this);
        super.onStart();
        // Bus messages reach this screen from onStart until onStop.
        RVSHandler.subscribe(handler, this);
        if (needToStoreLast) {
            NotificationResponseActivity.storeLastActivityInfo(getActivityInfoForLast(), storeLastAsMainView);
        }
        AutoAwayController.awake();
    }

    @Override
    protected void onResume() {
        RVSLog.logVerbose("EVENT", "onResume:" + this);
        super.onResume();
        // Marked visible before the login check, so a RM_NET_STATUS from here on may open the
        // dialog on this screen.
        activityVisible = true;
        // a screen that comes to the front while the login is dropped (a log out, or the server refused it while
        // the app was away: the client keeps the dropped user), or after the dialog's screen ended, asks for the
        // login; not over the registration page
        if ((authDialogPending || RVS.userAuthFailedByServer()) && !(this instanceof WebRegisterUserActivity)) {
            // The registration page is excluded so the login dialog does not cover it.
            showAuthDialog(this, false, "onResume login dropped");
        }
        RVSHandler.subscribe(handler, this);
        if (needToStoreLast) {
            NotificationResponseActivity.storeLastActivityInfo(getActivityInfoForLast(), storeLastAsMainView);
        }
        // Notifications for what this screen shows are postponed while it is in front.
        synchronizeNotificationsPostponing(true);
        setGlobalLayoutListener(true);
        AutoAwayController.awake();
        invalidateActionBarCounters();
        // Animations are brought in line with the current time, since scheduled updates may have
        // been missed while paused.
        AnimationController.synchronizeActivityListWithSchedule(System.currentTimeMillis(), animatorsList);
    }

    @Override
    protected void onPause() {
        RVSLog.logVerbose("EVENT", "onPause:" + this);
        // Cleared first, so messages handled during the rest of the pause no longer count the
        // screen as visible.
        activityVisible = false;
        synchronizeNotificationsPostponing(false);
        setGlobalLayoutListener(false);
        // Animated views are released and the map dropped; storeAnimatedObjectWithType creates a
        // new one when needed.
        removeAnimatedObjectsFromContainer(animatedTypesAndObjects, "ba.onpause");
        animatedTypesAndObjects = null;
        dismissPopup(optionsPopup);
        optionsPopup = null;
        // Reset because the layout listener is removed just above and will not report a hide.
        keyboardVisible = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        RVSLog.logVerbose("EVENT", "onStop:" + this);
        // Unsubscribed here and again in onDestroy.
        RVSHandler.unSubscribe(handler);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        RVSLog.logVerbose("EVENT", "onDestroy:" + this);
        RVSHandler.unSubscribe(handler);
        animatorsList.removeAll();
        // The preloader popup is dismissed with the screen.
        showPreloader(false);
        // If this screen owns the login dialog, whether it was still showing is kept in
        // authDialogPending, and the next screen to resume opens it again.
        if (authDialog != null && authDialog.getOwnerActivity() == this) {
            authDialogPending = isLoginDialogVisible();
            dismissAuthDialog();
        }
        if (processTagClickInterface != null) {
            // Main menu state is cleared with MainMenuActivity.clearAll and the static callback
            // dropped.
            MainMenuActivity.clearAll("ba.destroy");
            processTagClickInterface = null;
        }
        synchronized (childCallbacks) {
            childCallbacks.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so getIntent and getStartArguments see it.
        setIntent(intent);
        NotificationResponseActivity.processIntent(intent, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            RVSLog.logInfo("BA", String.format("%s>save_state", this.toString()));
            // Exceptions from the subclass hook are logged so saving state never throws out of
            // here.
            doSaveInstanceState(outState);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MAIN_MENU && resultCode == RESULT_OK && data != null) {
            processMainMenuTag(BundleIntentUtils.getParamFromIntent(data, MainMenuActivity.CHOSEN_ITEM_FRAGMENT, ""));
        } else if (requestCode == REQUEST_CODE_REGISTER_USER) {
            // back from registration: the login dialog again, logging in at once with stored data
            if (NClient.currentUserID() <= 0 || RVS.userAuthFailedByServer()) {
                // After RESULT_OK the dialog logs in at once with the data the registration
                // stored; other results only show the dialog.
                showAuthDialog(this, resultCode == RESULT_OK, "register result=" + resultCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions == null || grantResults == null) {
            return;
        }
        // Both arrays bound the loop; the number is cleared before dialling, so a grant starts one
        // call.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CALL_PHONE.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && numberToDial != null && numberToDial.length() > 0) {
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse(numberToDial)); // already "tel:..." (UrlClickProcessController)
                numberToDial = null;
                safeStartIntent(this, call, "ba:dial");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup is dropped because its anchor moves with the new configuration.
        dismissPopup(optionsPopup);
        optionsPopup = null;
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key resets auto-away and tells the client of user activity.
        AutoAwayController.awake();
        NClient.userActivityDetected();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Regaining window focus counts as activity for auto-away.
            AutoAwayController.awake();
        }
    }

    private void setGlobalLayoutListener(boolean subscribe) {
        final View content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        if (observerListener == null) {
            observerListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View c = findViewById(android.R.id.content);
                    if (c == null) {
                        return;
                    }
                    // The difference is what the window takes from the content: at density 3 the
                    // 200 dp limit is 600 px, so a 1920 px root with 1100 px of content gives 820
                    // and counts as a keyboard.
                    int heightDiff = c.getRootView().getHeight() - c.getHeight();
                    if (heightDiff > FontController.getPixelsFromDP(200, BaseActivity.this)) {
                        // more than 200dp taken from the content is the soft keyboard
                        if (!keyboardVisible) {
                            beforeKeyboardShow(heightDiff);
                            keyboardVisible = true;
                        }
                    } else if (keyboardVisible) {
                        beforeKeyboardHide(heightDiff);
                        keyboardVisible = false;
                    }
                }
            };
        }
        if (subscribe) {
            content.getViewTreeObserver().addOnGlobalLayoutListener(observerListener);
        } else {
            // Removal works because observerListener is the same instance that was added.
            content.getViewTreeObserver().removeOnGlobalLayoutListener(observerListener);
        }
    }
}
