/*
 * Shows a web page inside the app, with a WebAppUrlController doing the loading, error display,
 * permission and activity-result handling, messages and context-menu captions. onCreate reads the
 * launch or saved parameters from a Bundle, falls back to built-in defaults, resolves an optional
 * catalog element from a "catalogId:elementId" string, finds the layout views, then builds the
 * controller with caption and avatar callbacks and starts loading. Most lifecycle, message and
 * menu overrides offer work to the controller first and fall back to BaseActivity when it declines
 * or is null. doSaveInstanceState writes the same keys onCreate reads, so a recreated activity
 * gets back the same configuration.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.OneElementRepresentationController;
import ru.talvovan.saharprom.controllers.WebAppUrlController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AvatarsCacheContainer;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OwnWebView;

/**
 * Implements View.OnClickListener, and onCreate passes this activity as the last argument of
 * setViews.
 */
public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These keys are read by onCreate from the start arguments and written back by
     * doSaveInstanceState under the same names, so renaming a key changes both the launch contract
     * and restored state.
     */
    public static final String WEB_APP_TITLE_PARAM = "web_app_title_param";
    public static final String WEB_APP_START_URL_PARAM = "web_app_start_url_param";
    public static final String WEB_APP_TAG_FOR_LOG_PARAM = "web_app_tag_for_log_param";
    public static final String WEB_APP_OWN_URLS_PARAM = "web_app_own_urls_param";
    public static final String WEB_APP_NEED_TOKEN_PARAM = "web_app_need_token_param";
    public static final String WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM = "web_app_show_error_as_dialog_param";

    /**
     * The element ids value is expected as "catalogId:elementId", the form doSaveInstanceState
     * writes and getNonEmptyElementIfPossible parses.
     */
    public static final String WEB_APP_ELEMENT_NAME_PARAM = "web_app_element_name_param";
    public static final String WEB_APP_ELEMENT_AVATAR_URL_PARAM = "web_app_element_avatar_url_param";
    public static final String WEB_APP_ELEMENT_IDS_PARAM = "web_app_element_ids_param";

    /**
     * Chooses which drawable getResNameForActionBarMenuIcon returns: the back arrow when true, the
     * close icon otherwise.
     */
    public static final String WEB_APP_BACK_IS_ARROW_PARAM = "web_app_back_is_arrow_param";

    /**
     * The captions flag selects which GetCaptionsInfoInterface onCreate builds; the status flag is
     * passed straight to the controller.
     */
    public static final String WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY = "web_app_element_captions_like_in_activity";
    public static final String WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY = "web_app_element_status_like_in_activity";

    /**
     * When true, onCreate copies it into the inherited hideNotificationArea field.
     */
    public static final String WEB_APP_REGISTER_USER_PARAM = "web_app_register_user_param";
    public static final String WEB_APP_HIDE_NOTIFICATION_AREA = "web_app_hide_notification_area";

    /**
     * Created in onCreate; before that it is null, which is why every delegating method checks it
     * and logs a warning instead of failing.
     */
    private WebAppUrlController appUrlController;

    /**
     * Runs in two phases: on the first call it may inflate a custom element header into the
     * optional caption layout and hands the header views to the controller; on every call it then
     * lets the controller refresh them and forces a relayout.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        // The inited flag is set at the end whether or not the custom header was built, so if no
        // element was available on the first call the plain caption stays for the life of the
        // activity.
        if (!isActionBarOwnViewInited()) {
            ImageView userPhoto = null, userStatus = null, userDraftImg = null, userAlarmAnimation = null;
            ImageView userTypingAnimation = null;
            TextView userName = null, userExStatus = null;
            // elementAvailable returns false while the controller is null, so the custom header
            // needs the controller to exist and report an element, plus all three inherited
            // caption layouts.
            if ((elementAvailable()) && (actionBarActivityCaption != null) && (actionBarActivityCaptionOptionalLayout != null)
                    && (actionBarActivityCaptionHorizontalLayout != null)) {
                // The default caption is hidden because the inflated header takes its place;
                // clearing the optional layout first keeps a second header from being added beside
                // an old one.
                actionBarActivityCaption.setVisibility(View.GONE);
                actionBarActivityCaptionOptionalLayout.removeAllViews();
                View actionBarView = BaseActivity.getOwnLayoutInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout = (LinearLayout) actionBarView.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = (LinearLayout) actionBarView.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = (LinearLayout) actionBarView.findViewById(R.id.AppBarUserRightLayout);
                // The header's own back button and typing animation are hidden; the activity's
                // menu icon from getResNameForActionBarMenuIcon serves as the back or close
                // control.
                ImageButton backImgBtn = (ImageButton) actionBarView.findViewById(R.id.AppBarBackBtn);
                backImgBtn.setVisibility(View.GONE);
                userPhoto = (ImageView) actionBarView.findViewById(R.id.AppBarUserPhoto);
                userStatus = (ImageView) actionBarView.findViewById(R.id.AppBarUserStatus);
                userDraftImg = (ImageView) actionBarView.findViewById(R.id.AppBarUserDraftImg);
                userAlarmAnimation = (ImageView) actionBarView.findViewById(R.id.AppBarUserAlarmAnimation);
                userTypingAnimation = (ImageView) actionBarView.findViewById(R.id.AppBarUserTypingAnimation);
                userTypingAnimation.setVisibility(View.GONE);
                userName = (TextView) actionBarView.findViewById(R.id.AppBarUserName);
                FontController.setDefaultTypefaceToView(userName, this);
                FontController.setTextSizeToView(userName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // Clicks on the name and on both side layouts go to the controller, not to this
                // activity's empty onClick.
                userName.setOnClickListener(appUrlController);

                userExStatus = (TextView) actionBarView.findViewById(R.id.AppBarUserExStatus);
                FontController.setDefaultTypefaceToView(userExStatus, this);
                FontController.setTextSizeToView(userExStatus, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
                // 5 dp is converted to pixels so the padding scales with screen density; the same
                // value pads both sides of the horizontal layout and the left of the optional
                // layout.
                int sidePadding = FontController.getPixelsFromDP(5.0f, this);
                actionBarActivityCaptionHorizontalLayout.setPadding(sidePadding, 0, sidePadding, 0);

                // Both side layouts start hidden and are null-checked; any later showing of them
                // is left to the controller.
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(appUrlController);
                    leftLayout.setVisibility(View.GONE);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(appUrlController);
                    rightLayout.setVisibility(View.GONE);
                }
                actionBarActivityCaptionOptionalLayout.addView(actionBarView);
                actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
                actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarActivityCaptionOptionalLayout.setPadding(sidePadding, 0, 0, 0);
            }

            // When no header was built, every view here except the default caption is still null,
            // so the controller receives nulls; the three literal nulls fill slots this header has
            // no views for.
            if (appUrlController != null) {
                appUrlController.setActionBarViews(actionBarActivityCaption, userPhoto, userStatus, userDraftImg, userAlarmAnimation, userTypingAnimation, null, null, null, userName, userExStatus);
            } else {
                RVS.logNullControllerWarning("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }
            setActionBarOwnViewInited(true);
        }

        if (appUrlController != null) {
            appUrlController.invalidateActionBarForActivity();
        } else {
            RVS.logNullControllerWarning("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }
        // requestLayout is paired with invalidate so size changes made by the controller's refresh
        // are measured again and redrawn.
        if (actionBarActivityCaptionOptionalLayout != null) {
            actionBarActivityCaptionOptionalLayout.requestLayout();
            actionBarActivityCaptionOptionalLayout.invalidate();
        }
    }

    /**
     * Copies of the start parameters, kept so doSaveInstanceState can write them back and
     * getActivityCurrentStateDescription can report them.
     */
    private String appTitle;
    private String startUrl;
    private String tagForLog;
    private String ownUrls;
    private boolean needToken;
    private boolean needShowErrorDialog;
    private String appElementName;
    private String appElementAvatarUrl;
    private Element appElement;
    private boolean backIconIsArrow;
    private boolean registerUserActivity;
    private boolean elementCaptionsLikeInActivity;
    private boolean elementStatusLikeInActivity;

    /**
     * Order matters here: the layout is inflated first, the parameters are read, the views are
     * found, then the controller is built, given its views and asked to load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getOwnLayoutInflater(this).inflate(R.layout.activity_web_app_url, null));

        // Each field gets a known value before arguments are read, so a missing Bundle leaves a
        // defined configuration.
        needToken = false;
        needShowErrorDialog = false;
        appElementName = null;
        appElementAvatarUrl = null;
        appElement = null;
        backIconIsArrow = false;
        registerUserActivity = false;
        elementCaptionsLikeInActivity = false;
        elementStatusLikeInActivity = false;
        // Used only as the getter default: with no Bundle needToken stays false, but with a Bundle
        // that lacks the token key it becomes true.
        boolean webAppTokenNeeded = true;

        // Hard-coded title, start URL and log tag used when no arguments arrive or a key is
        // missing.
        appTitle = "Яндекс";
        startUrl = "https://www.yandex.ru";
        tagForLog = "WebApp";
        ownUrls = "";

        // getStartArguments receives the saved state, and doSaveInstanceState writes the same
        // keys, so after recreation the saved values are read through this same path.
        Bundle args = getStartArguments(savedInstanceState);
        if (args != null) {
            appTitle = BundleIntentUtils.getParamFromBundle(args, WEB_APP_TITLE_PARAM, appTitle);
            startUrl = BundleIntentUtils.getParamFromBundle(args, WEB_APP_START_URL_PARAM, startUrl);
            tagForLog = BundleIntentUtils.getParamFromBundle(args, WEB_APP_TAG_FOR_LOG_PARAM, tagForLog);
            // ownUrls defaults to an empty string, not to the field's value.
            ownUrls = BundleIntentUtils.getParamFromBundle(args, WEB_APP_OWN_URLS_PARAM, "");
            needToken = BundleIntentUtils.getParamFromBundle(args, WEB_APP_NEED_TOKEN_PARAM, webAppTokenNeeded);
            needShowErrorDialog = BundleIntentUtils.getParamFromBundle(args, WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM, false);

            appElementName = BundleIntentUtils.getParamFromBundle(args, WEB_APP_ELEMENT_NAME_PARAM, null);
            appElementAvatarUrl = BundleIntentUtils.getParamFromBundle(args, WEB_APP_ELEMENT_AVATAR_URL_PARAM, null);
            String paramElementStr = BundleIntentUtils.getParamFromBundle(args, WEB_APP_ELEMENT_IDS_PARAM, null);
            backIconIsArrow = BundleIntentUtils.getParamFromBundle(args, WEB_APP_BACK_IS_ARROW_PARAM, false);
            elementCaptionsLikeInActivity = BundleIntentUtils.getParamFromBundle(args, WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY, false);
            elementStatusLikeInActivity = BundleIntentUtils.getParamFromBundle(args, WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY, false);
            // Yields null for a missing, empty or malformed ids string, so the name and avatar URL
            // are attached only when a real element was found.
            appElement = getNonEmptyElementIfPossible(paramElementStr);
            if (appElement != null) {
                appElement.setUnknownName(appElementName);
                appElement.setDefaultAvatarFromServer(appElementAvatarUrl);
            }

            registerUserActivity = BundleIntentUtils.getParamFromBundle(args, WEB_APP_REGISTER_USER_PARAM, false);
        }

        // Registration mode also hides the notification area; without a registration flag it stays
        // shown.
        hideNotificationArea = registerUserActivity;

        // The loading bar and progress image start hidden; the progress image is handed to the
        // controller below, while the loading bar is not.
        ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);
        ImageView progressImageView = (ImageView) findViewById(R.id.webAppUrlProgressImageView);
        progressImageView.setVisibility(View.GONE);
        OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);
        ScrollView webErrorLayout = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImg = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = (TextView) findViewById(R.id.webAppUrlWebErrorText);
        Button btnRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
        Button btnNetSettings = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button btnSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);
        // The error panel starts hidden; the controller receives it and the retry,
        // network-settings and send-log buttons through setViews.
        webErrorLayout.setVisibility(View.GONE);

        // Callbacks are built before the controller because its constructor takes them; the ajax
        // handler returned here is null.
        WebAppUrlController.AjaxResponseHandlerInterface ajaxHandlerInterface = getAjaxResponseHandlerInterface();
        WebAppUrlController.GetAvatarInfoInterface getAvatarInfoInterface = getAvatarInfoInterface();
        WebAppUrlController.GetCaptionsInfoInterface getCaptionsInfoInterface = getCaptionsInfoInterface(elementCaptionsLikeInActivity);
        // setViews runs before loadStartUrl so the controller already holds its web view, error
        // panel and progress views when loading starts.
        appUrlController = new WebAppUrlController(startUrl, ownUrls, tagForLog, needToken, needShowErrorDialog, appTitle, appElementName, appElementAvatarUrl, appElement, ajaxHandlerInterface, getAvatarInfoInterface, getCaptionsInfoInterface, elementStatusLikeInActivity);
        appUrlController.setViews(this, webView, webErrorLayout, webErrorImg, webErrorCaptionText, webErrorText, btnRetry, btnNetSettings, btnSendLog, progressImageView, swipeRefreshLayout, false, this);
        appUrlController.loadStartUrl();
    }

    /**
     * Sending the log is left entirely to the controller; with no controller it reports false.
     */
    @Override
    public boolean ownSendLog() {
        if (appUrlController != null) {
            return appUrlController.ownSendLog();
        } else {
            RVS.logNullControllerWarning("appUrlController", "webAct.ownSendLog");
            return false;
        }
    }

    /**
     * Resume work is forwarded only when the controller exists; no warning is logged here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appUrlController != null) {
            appUrlController.doOnResume();
        }
    }

    /**
     * The controller gets the first chance at the back key; the activity closes or goes back
     * through super only when the controller reports it did not handle it, or when there is no
     * controller.
     */
    @Override
    public void onBackPressed() {
        boolean needPress = true;
        if (appUrlController != null) {
            boolean processed = appUrlController.handleBackPressed();
            if (processed) {
                needPress = false;
            }
        } else {
            RVS.logNullControllerWarning("appUrlController", "webAct.onBackPressed");
        }

        if (needPress) {
            super.onBackPressed();
        }
    }

    /**
     * Permission and activity results go to super first, then to the controller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (appUrlController != null) {
            appUrlController.ownRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            RVS.logNullControllerWarning("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (appUrlController != null) {
            appUrlController.ownProcessActivityResult(requestCode, resultCode, data);
        } else {
            RVS.logNullControllerWarning("appUrlController", "webAct.onActivityResult");
        }
    }

    /**
     * The base class handles the message first; the controller sees it only if the base declined,
     * and false is returned when neither handled it.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        boolean processed = false;

        if (appUrlController != null) {
            processed = appUrlController.doHandleMessage(msg);
            if (processed) {
                return true;
            }
        } else {
            RVS.logNullControllerWarning("appUrlController", "webAct.handleMessage");
        }

        return processed;
    }

    @Override
    public String getResNameForActionBarMenuIcon() {
        if (backIconIsArrow) {
            return "@drawable;vmg_ic_arrow_back";
        } else {
            return "@drawable;vmg_app_close";
        }
    }

    /**
     * Returns null for null or empty input, a catalog id of zero or below, an unknown catalog or
     * an element id of zero or below. For "3:41" the catalog id is parsed from the text before the
     * colon and the element id from the remaining content, then the element is looked up in
     * catalog 3.
     */
    public Element getNonEmptyElementIfPossible(String paramStr) {
        if ((paramStr == null) || (paramStr.length() == 0)) {
            return null;
        }
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(paramStr);
        int catalogID = sp.cutIntBefore(':', 0);
        if (catalogID <= 0) {
            return null;
        }
        Catalog catalog = Container.getCatalogByID(catalogID);
        if (catalog == null) {
            return null;
        }
        int elementID = StringEx.strToInt(sp.getCurrContent(), 0);
        if (elementID <= 0) {
            return null;
        }
        return catalog.getElementByID(elementID);
    }

    /**
     * Answers from the controller; with no controller it reports false, which keeps
     * invalidateActionBarForActivity on the plain caption.
     */
    public boolean elementAvailable() {
        if (appUrlController != null) {
            return appUrlController.elementAvailable();
        } else {
            RVS.logNullControllerWarning("appUrlController", "webAct.elementAvailable");
            return false;
        }
    }

    /**
     * A null element becomes ids -1:-1, so the result is always a well-formed string.
     */
    public static String getLastInfo(Element element) {
        int catalogID = -1;
        int elementID = -1;
        if (element != null) {
            catalogID = element.getCatId();
            elementID = element.getId();
        }

        return getLastInfo(catalogID, elementID);
    }

    /**
     * For catalog 3 and element 41 this returns "app_url_activity:elem=3:41".
     */
    public static String getLastInfo(int catalogID, int elementID) {
        return String.format("%s=%d:%d", "app_url_activity:elem", catalogID, elementID);
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo(appElement);
    }

    /**
     * Null strings are saved as empty strings, so after recreation the element name and avatar URL
     * read back as "" rather than null. The element ids key is written only when an element
     * exists; without it the restore reads null and no element is resolved. The try block wraps
     * every write, so an exception ends the save at that point.
     */
    @Override
    public void doSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        try {
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_TITLE_PARAM, StringEx.strDef(appTitle, ""));
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_START_URL_PARAM, StringEx.strDef(startUrl, ""));
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_TAG_FOR_LOG_PARAM, StringEx.strDef(tagForLog, ""));
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_OWN_URLS_PARAM, StringEx.strDef(ownUrls, ""));
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_NEED_TOKEN_PARAM, needToken);
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_SHOW_ERROR_AS_DIALOG_PARAM, needShowErrorDialog);
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_ELEMENT_NAME_PARAM, StringEx.strDef(appElementName, ""));
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_ELEMENT_AVATAR_URL_PARAM, StringEx.strDef(appElementAvatarUrl, ""));
            if (appElement != null) {
                BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_ELEMENT_IDS_PARAM, String.format("%d:%d", appElement.getCatId(), appElement.getId()));
            }
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_BACK_IS_ARROW_PARAM, backIconIsArrow);
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_REGISTER_USER_PARAM, registerUserActivity);
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_ELEMENT_CAPTIONS_LIKE_IN_ACTIVITY, elementCaptionsLikeInActivity);
            BundleIntentUtils.putParamToBundle(savedInstanceState, WEB_APP_ELEMENT_STATUS_LIKE_IN_ACTIVITY, elementStatusLikeInActivity);
        } catch (Exception e) {

        }
    }

    /**
     * Builds a one-line state dump for diagnostics; null strings appear as "(null)" and a missing
     * element as "no_element".
     */
    @Override
    public String getActivityCurrentStateDescription() {
        String appElementStr = appElement != null ? String.format("element=%d:%d", appElement.getCatId(), appElement.getId()) : "no_element";
        String result = String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
                StringEx.strDef(appTitle, "(null)"), StringEx.strDef(startUrl, "(null)"), String.valueOf(needToken), String.valueOf(needShowErrorDialog), StringEx.strDef(appElementName, "(null)"), StringEx.strDef(appElementAvatarUrl, "(null)"), appElementStr, String.valueOf(backIconIsArrow), String.valueOf(registerUserActivity), String.valueOf(elementCaptionsLikeInActivity), String.valueOf(elementStatusLikeInActivity));
        return result;
    }

    /**
     * The callback reads appElement and appElementAvatarUrl each time it runs, not when it is
     * created. It prefers the element's own avatar and falls back to the avatar cache lookup by
     * URL when there is no element or no avatar for it.
     */
    public WebAppUrlController.GetAvatarInfoInterface getAvatarInfoInterface() {
        return new WebAppUrlController.GetAvatarInfoInterface() {
            @Override
            public Drawable doGetAvatarDrawable() {
                Drawable result = null;
                if (appElement != null) {
                    result = Element.getAvatarForElement(appElement);
                }
                if (result == null) {
                    result = AvatarsCacheContainer.getDrawableForAvatar(appElementAvatarUrl);
                }
                return result;
            }
        };
    }

    private boolean isElementUser() {
        if (appElement == null) {
            return false;
        }
        return false;
    }

    /**
     * Both variants read appElement when called, not when built. With fromElement true, both
     * captions come from OneElementRepresentationController for the element. Otherwise the first
     * caption is the passed name when there is no element, or a name derived from the element, and
     * the second caption is always null.
     */
    public WebAppUrlController.GetCaptionsInfoInterface getCaptionsInfoInterface(boolean fromElement) {
        if (fromElement) {
            return new WebAppUrlController.GetCaptionsInfoInterface() {
                @Override
                public String doFirstStringCaption() {
                    return OneElementRepresentationController.getElementNameForCaption(appElement);
                }

                @Override
                public String doSecondStringCaption() {
                    return OneElementRepresentationController.getElementExStatus(appElement).exStatusAsText;
                }
            };
        }

        return new WebAppUrlController.GetCaptionsInfoInterface() {
            @Override
            public String doFirstStringCaption() {
                // The passed element name is the fallback when no element was resolved; after a
                // restore it may be "" because doSaveInstanceState stores null as empty.
                String elementCaptionStr = appElementName;
                if (appElement != null) {
                    if (isElementUser()) {
                        elementCaptionStr = appElement.getViewName();
                    } else {
                        elementCaptionStr = EntityNamesGenerator.getName1ForElementNameOnly(appElement);
                    }
                }
                return elementCaptionStr;
            }

            @Override
            public String doSecondStringCaption() {
                return null;
            }
        };
    }

    /**
     * Ids of this activity's own context-menu options; the divider and neighbour methods below
     * treat them as one group ordered messages, forum, marks, info.
     */
    public static final int INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID = 10026;
    public static final int INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID = 10027;
    public static final int INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID = 10028;
    public static final int INNER_APP_INFO_CONTEXT_MENU_OPTION_ID = 10029;

    /**
     * All four ids are always added; whether each is shown is decided later by isOptionVisible.
     */
    @Override
    public void fillLocalContextMenuItems(ArrayList<Integer> menuItems) {
        if (menuItems == null) {
            return;
        }
        menuItems.add(INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID);
        menuItems.add(INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID);
        menuItems.add(INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID);
        menuItems.add(INNER_APP_INFO_CONTEXT_MENU_OPTION_ID);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean contextMenuVisible() {
        return true;
    }

    /**
     * A divider goes above the first visible item of the group only, and never above a hidden
     * item. With messages hidden and forum visible, forum gets the divider and marks and info do
     * not.
     */
    public boolean needTopDivider(int optionID) {
        if (!isOptionVisible(optionID)) {
            return false;
        }
        switch (optionID) {
            case INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID:
                return true;
            case INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID:
                return !isOptionVisible(INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID);
            case INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID:
                return (!isOptionVisible(INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID)) && (!isOptionVisible(INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID));
            case INNER_APP_INFO_CONTEXT_MENU_OPTION_ID:
                return (!isOptionVisible(INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID)) && (!isOptionVisible(INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID)) && (!isOptionVisible(INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID));
            default:
                return false;
        }
    }

    /**
     * True when any earlier item of the group is visible. For info with only marks visible this
     * returns true; for messages it is always false.
     */
    public boolean prevItemExists(int optionID) {
        switch (optionID) {
            case INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID:
                return false;
            case INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID);
            case INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID) || isOptionVisible(INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID);
            case INNER_APP_INFO_CONTEXT_MENU_OPTION_ID:
                if ((isOptionVisible(INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID)) || (isOptionVisible(INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID))) {
                    return true;
                }
                return isOptionVisible(INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID);
            default:
                return false;
        }
    }

    /**
     * Mirror of prevItemExists: true when any later item of the group is visible, and always false
     * for info and for unknown ids.
     */
    public boolean nextItemExists(int optionID) {
        switch (optionID) {
            case INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID) || isOptionVisible(INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID) || isOptionVisible(INNER_APP_INFO_CONTEXT_MENU_OPTION_ID);
            case INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID) || isOptionVisible(INNER_APP_INFO_CONTEXT_MENU_OPTION_ID);
            case INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(INNER_APP_INFO_CONTEXT_MENU_OPTION_ID);
            case INNER_APP_INFO_CONTEXT_MENU_OPTION_ID:
                return false;
            default:
                return false;
        }
    }

    /**
     * Only the messages option can be disabled, and it is enabled only when the element is a User;
     * every other id, including unknown ones, is enabled.
     */
    public boolean isOptionEnabled(int optionID) {
        switch (optionID) {
            case INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID:
                if ((appElement == null) || (!(appElement instanceof User))) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * The four own ids are drawn with the divider, neighbour and enabled flags computed above; any
     * other id goes to the base class.
     */
    @Override
    public BaseActivity.ViewWithNeededWidth getViewForOptionById(int optionId) {
        switch (optionId) {
            case INNER_APP_MESSAGES_CONTEXT_MENU_OPTION_ID:
            case INNER_APP_FORUM_CONTEXT_MENU_OPTION_ID:
            case INNER_APP_MARKS_CONTEXT_MENU_OPTION_ID:
            case INNER_APP_INFO_CONTEXT_MENU_OPTION_ID:
                boolean needTopDivider = needTopDivider(optionId);
                boolean enabled = isOptionEnabled(optionId);
                boolean prevItemExists = prevItemExists(optionId);
                boolean nextItemExists = nextItemExists(optionId);
                BaseActivity.ViewWithNeededWidth result = getViewForContextOption(optionId, needTopDivider, prevItemExists, nextItemExists, null, null, false, false, false, enabled);
                return result;
            default:
                return super.getViewForOptionById(optionId);
        }
    }

    /**
     * A non-null caption from the controller wins; otherwise, or with no controller, the base
     * class supplies one.
     */
    @Override
    public String getOptionCaptionById(int optionId) {
        String optionCaption = null;
        if (appUrlController != null) {
            optionCaption = appUrlController.doGetOptionCaptionById(optionId);
            if (optionCaption != null) {
                return optionCaption;
            }
        } else {
            RVS.logNullControllerWarning("appUrlController", "webappurlactivity.getOptionCaptionById");
        }
        return super.getOptionCaptionById(optionId);
    }

    /**
     * The base class handles the click only when the controller did not, or when there is no
     * controller.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        boolean processed = false;
        if (appUrlController != null) {
            processed = appUrlController.doProcessOptionClick(optionId);
        } else {
            RVS.logNullControllerWarning("appUrlController", "webappurlactivity.processOptionClick");
        }
        if (!processed) {
            processed = super.processOptionClick(optionId);
        }
        return processed;
    }

    /**
     * An option is visible when either the controller or the base class reports it visible; with
     * no controller only the base class decides.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        boolean optionVisible = false;
        if (appUrlController != null) {
            optionVisible = appUrlController.doGetIsOptionVisible(optionId);
            if (!optionVisible) {
                optionVisible = super.isOptionVisible(optionId);
            }
            return optionVisible;
        } else {
            RVS.logNullControllerWarning("appUrlController", "webappurlactivity.isOptionVisible");
        }
        return super.isOptionVisible(optionId);
    }

    public Element getAppElement() {
        return appElement;
    }

    /**
     * Returns null, so onCreate builds the controller with no ajax handler; the method is public
     * and non-final, so a subclass can return one.
     */
    public WebAppUrlController.AjaxResponseHandlerInterface getAjaxResponseHandlerInterface() {
        return null;
    }
}
