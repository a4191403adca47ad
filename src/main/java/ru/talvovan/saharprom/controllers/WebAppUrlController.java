/*
 * Drives an app screen that shows a web page inside an OwnWebView, together with an error panel, a
 * loading indicator and an action bar that describes one catalog Element. The host activity builds
 * the controller and then calls setViews, which wires the browser callbacks and the JavaScript
 * bridges and may load the start URL; it may also call setActionBarViews. JavaScript bridge calls
 * run off the UI thread and only post RVSHandler messages. The host must route those messages into
 * doHandleMessage, where AJAX flags, external links, connectivity recovery and catalog changes are
 * acted on. When the connection is lost, the error panel appears and a polling task on OneThread
 * posts RM_CONNECTIVITY_CHANGED once the network returns, which leads back to
 * reloadBrowserFromError.
 */
package ru.talvovan.saharprom.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksRouter;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.OwnWebView;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.SendReportFromUserDialog;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * Implements OnClickListener so the action bar name text, avatar and clickable layout can share
 * one handler, which opens the element's info screen.
 */
public class WebAppUrlController implements View.OnClickListener {
    public static final boolean DISABLE_SWIPEREFRESHLAYOUT = true;
    /**
     * Delay in milliseconds before the first network probe after the no-connection panel appears.
     */
    public static final int CHECK_INET_FIRST_LAUNCH_MILLISEC = 5000;
    /**
     * Delay in milliseconds between later probes while the network stays down.
     */
    public static final int CHECK_INET_PERIODIC_LAUNCH_MILLISEC = 10000;
    /**
     * Fill color that invalidateBtnBg applies to every error panel button.
     */
    public static final int BTN_BG_COLOR = Color.parseColor("#57658a");

    /**
     * Last URL computed by getStartUrl, with the token included when needToken is set. ownSendLog
     * logs it, so a report shows exactly what was loaded rather than the base startUrl.
     */
    private String finalStartUrl = "";

    /**
     * Exposed to page script as ajaxHandler. Its methods are called on a WebView background
     * thread, so they only post messages tagged with TAG, and doHandleMessage checks that tag
     * before it touches the AJAX loading flag.
     */
    public static class WebAppUrlAjaxHandler {
        public static final String TAG = "WebAppUrlAjaxHandler";

        private final Context context;

        public WebAppUrlAjaxHandler(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void ajaxBegin() {
            // The TAG object lets doHandleMessage tell this source apart from other posters of the
            // same message code.
            RVSHandler.post(RVSHandler.RM_WEB_AJAX_START, 0, 0, TAG);
        }

        @JavascriptInterface
        public void ajaxDone() {
            RVSHandler.post(RVSHandler.RM_WEB_AJAX_COMPLETE, 0, 0, TAG);
        }
    }

    /**
     * Exposed to page script as openPrHandler. It hands a link to doHandleMessage, which opens it
     * with an ACTION_VIEW intent outside the WebView.
     */
    public static class OpenPrLinkHandler {
        public static final String TAG = "OpenPrLink";

        private final Context context;

        public OpenPrLinkHandler(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openPrLink(String link_get) {
            // The raw link string travels as the message object and is cleaned by
            // StringEx.getValidUrlValue only on the receiving side.
            RVSHandler.post(RVSHandler.RM_WEB_OPEN_URL, 0, 0, link_get);
        }
    }

    /**
     * Exposed to page script as mobileAjax. It forwards a page-supplied string through the message
     * queue to the host's AjaxResponseHandlerInterface.
     */
    public static class MobileAjaxHandler {
        public static final String TAG = "MobileAjaxHandler";

        private final Context context;

        public MobileAjaxHandler(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void response(String html) {
            RVSHandler.post(RVSHandler.RM_WEB_AJAX_RESPONSE, 0, 0, html);
        }
    }

    /**
     * Host activity, set by setViews. It is the context for sizes, dialogs, intents and report
     * tags, so most methods assume setViews has already run.
     */
    private BaseActivity parentBaseActivity = null;
    private OwnWebView browser = null;
    private ScrollView webErrorLayout = null;
    private ImageView webErrorCaptionImg = null;
    private TextView webErrorCaptionText = null;
    private TextView webErrorText = null;
    private Button webBtnRetry = null;
    private Button webBtnNetSettings = null;
    private Button webBtnSendLog = null;
    private ImageView progressImageView = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Set by showErrorScreen when the connectivity check fails and cleared by
     * reloadBrowserFromError. RM_CONNECTIVITY_CHANGED triggers a reload only while this is true.
     */
    private boolean noInternet = false;
    /**
     * When true, every WebView error also opens a dialog that titles the error with appTitle.
     */
    private boolean needShowErrorDialog = false;
    /**
     * URL that failed at the moment the no-connection panel was shown.
     */
    private String failedUrl = null;

    /**
     * Built lazily by getOwnUrlsList and cached. setUrlsAndTitle does not reset it, so the list
     * keeps the hosts from the first call.
     */
    private ArrayList<String> ownUrlsList = null;

    // loading indicator
    private boolean loadingImgInited = false;

    /**
     * Holds the probe task so stopCheckInet can remove it from OneThread. The same instance
     * reschedules itself while the network stays down.
     */
    private Runnable checkNetRunnable = null;

    private String tagForLog = null;

    /**
     * Base page URL. When tokens are needed, getStartUrl overwrites it with the form returned by
     * RVS.prepareUrlForTalvovan.
     */
    private String startUrl = null;
    /**
     * Comma-separated host list that getOwnUrlsList merges after the start URL's domain.
     */
    private String ownUrls = null;

    /**
     * When true, getStartUrl appends a token, and initSelf also tells the browser to add tokens
     * automatically.
     */
    private boolean needToken = true;
    private boolean hideAppImageByDef = false;

    private String appTitle = null;     // заголовок для сообщений об ошибках

    // actionbar_views.
    private TextView actionBarActivityCaption = null;
    /**
     * Catalog element this screen represents. While it is null, option handling, option visibility
     * and the element-specific message cases all do nothing.
     */
    private Element appElement = null;
    /**
     * A non-empty name is enough on its own to make elementAvailable true, even without
     * appElement.
     */
    private String appElementName = null;
    private String appElementAvatarUrl = null;

    private ImageView elementAppBarAvatarImg = null;
    private ImageView elementAppBarStatusImg = null;
    private ImageView elementAppBarDraftStatusImg = null;
    private ImageView elementAppBarAlarmAnimationImg = null;
    private ImageView elementAppBarTypingAnimationImg = null;
    private LinearLayout elementAppBarClickableLayout = null;
    private LinearLayout elementAppBarClickableLeftLayout = null;
    private LinearLayout elementAppBarClickableRightLayout = null;
    private TextView elementAppBarNameText = null;
    private TextView elementAppBarExStatusText = null;

    /**
     * Host-supplied callbacks for the avatar drawable, the two caption strings and mobileAjax
     * payloads. Any of them may be null; its step is then skipped.
     */
    private GetAvatarInfoInterface getAvatarInfoInterface = null;
    private GetCaptionsInfoInterface getCaptionsInfoInterface = null;
    private AjaxResponseHandlerInterface ajaxResponseHandlerInterface = null;

    /**
     * Page progress and AJAX activity are tracked separately. The indicator shows while either is
     * true, so a page that finishes loading does not hide it during a running AJAX request.
     */
    private boolean progressLoading = false;
    private boolean ajaxLoading = false;

    /**
     * Passed through to ValueAnimatorController and the status decorator as the holder of the
     * animations they start.
     */
    private Object objectToStoreAnimations = null;      // исп для хранения анимации

    /**
     * Horizontal button padding in pixels, computed from 35dp on first use. A value of -1 means it
     * has not been computed yet.
     */
    private int defBtnPadding = -1;
    /**
     * When true, the action bar shows element status icons through
     * OneElementRepresentationController, and mark, reminder and flag changes redraw it.
     */
    private boolean elementStatusLikeInActivity = false;

    /**
     * One-shot flag. The next page-finished callback clears the WebView history and resets the
     * flag. While it is set, handleBackPressed declines back presses so the activity handles them.
     */
    public boolean clearHistory = false;

    /**
     * Only stores configuration. No views exist yet, so setViews must follow before any browser
     * work.
     */
    public WebAppUrlController(
            String genStartUrl,
            String genOwnUrls,
            String tagForLog,
            boolean genNeedToken,
            boolean genNeedShowErrorDialog,
            String genAppTitle,
            String genAppElementName,
            String genAppElementAvatarUrl,
            Element genAppElement,
            AjaxResponseHandlerInterface new_ajaxResponseHandlerInterface,
            GetAvatarInfoInterface new_getAvatarInfoInterface,
            GetCaptionsInfoInterface new_getCaptionsInfoInterface,
            boolean genElementStatusLikeInActivity
    ) {
        startUrl = genStartUrl;
        ownUrls = genOwnUrls;
        this.tagForLog = tagForLog;
        needToken = genNeedToken;
        needShowErrorDialog = genNeedShowErrorDialog;
        appTitle = genAppTitle;
        appElementName = genAppElementName;
        appElementAvatarUrl = genAppElementAvatarUrl;
        appElement = genAppElement;
        if ( appElement != null ) {
            RVS.actualizeElement(appElement);
        }
        ajaxResponseHandlerInterface = new_ajaxResponseHandlerInterface;
        getAvatarInfoInterface = new_getAvatarInfoInterface;
        getCaptionsInfoInterface = new_getCaptionsInfoInterface;
        elementStatusLikeInActivity = genElementStatusLikeInActivity;
    }

    /**
     * Computes the URL to load. Without a token it returns startUrl unchanged. With one, it
     * replaces startUrl with the prepared form and appends a token through the browser, so browser
     * must already be assigned. The finally block logs finalStartUrl even if preparation throws,
     * and in that case it still holds the untokenized URL.
     */
    private String getStartUrl() {
        String result = startUrl;
        finalStartUrl = result;
        try {
            if (needToken) {
                startUrl = RVS.prepareUrlForTalvovan(result);
                result = browser.addTokenToUrl(startUrl);
                finalStartUrl = result;
            }
        } finally {
            RVSLog.logInfo(tagForLog,
                    String.format("startUrl=%s", finalStartUrl));
        }
        return result;
    }

    public void setHideAppImageByDef(boolean newHideAppImageByDef) {
        hideAppImageByDef = newHideAppImageByDef;
    }

    /**
     * Replaces the target without reloading, so call loadStartUrl afterwards to show it.
     * appElementName and the cached own-URL list keep their earlier values.
     */
    public void setUrlsAndTitle(
            String newStartUrl,
            String newOwnUrls,
            String newAppTitle,
            Element newAppElement) {
        startUrl = newStartUrl;
        ownUrls = newOwnUrls;
        appTitle = newAppTitle;
        appElement = newAppElement;
        if ( appElement != null ) {
            RVS.actualizeElement(appElement);
        }
    }

    /**
     * Must run once, after construction and before loadStartUrl, because initSelf uses the
     * browser, the swipe layout and every error view without null checks. Pass loadOnInit as true
     * to load the start URL at once.
     */
    public void setViews(
            BaseActivity newParentBaseActivity,
            OwnWebView newBrowser,
            ScrollView newWebErrorLayout,
            ImageView newWebErrorCaptionImg,
            TextView newWebErrorCaptionText,
            TextView newWebErrorText,
            Button newWebBtnRetry,
            Button newWebBtnNetSettings,
            Button newWebBtnSendLog,
            ImageView newProgressImageView,
            SwipeRefreshLayout newSwipeRefreshLayout,
            boolean loadOnInit,
            Object newObjectToStoreAnimations)
    {
        parentBaseActivity = newParentBaseActivity;

        browser = newBrowser;
        webErrorLayout = newWebErrorLayout;
        webErrorCaptionImg = newWebErrorCaptionImg;
        webErrorCaptionText = newWebErrorCaptionText;
        webErrorText = newWebErrorText;
        webBtnRetry = newWebBtnRetry;
        webBtnNetSettings = newWebBtnNetSettings;
        webBtnSendLog = newWebBtnSendLog;

        progressImageView = newProgressImageView;
        swipeRefreshLayout = newSwipeRefreshLayout;

        objectToStoreAnimations = newObjectToStoreAnimations;

        initSelf(loadOnInit);
    }

    /**
     * Only stores the views. Nothing is drawn until invalidateActionBarForActivity runs, and the
     * element drawing does nothing unless all of its required views are non-null.
     */
    public void setActionBarViews(
            TextView newActionBarActivityCaption,
            ImageView newElementAppBarAvatarImg,
            ImageView newElementAppBarStatusImg,
            ImageView newElementAppBarDraftStatusImg,
            ImageView newElementAppBarAlarmAnimationImg,
            ImageView newElementAppBarTypingAnimationImg,
            LinearLayout newElementAppBarClickableLayout,
            LinearLayout newElementAppBarClickableLeftLayout,
            LinearLayout newElementAppBarClickableRightLayout,
            TextView newElementAppBarNameText,
            TextView newElementAppBarExStatusText)
    {
        actionBarActivityCaption = newActionBarActivityCaption;

        elementAppBarAvatarImg = newElementAppBarAvatarImg;
        elementAppBarStatusImg = newElementAppBarStatusImg;
        elementAppBarDraftStatusImg = newElementAppBarDraftStatusImg;
        elementAppBarAlarmAnimationImg = newElementAppBarAlarmAnimationImg;
        elementAppBarTypingAnimationImg = newElementAppBarTypingAnimationImg;
        elementAppBarClickableLayout = newElementAppBarClickableLayout;
        elementAppBarClickableLeftLayout = newElementAppBarClickableLeftLayout;
        elementAppBarClickableRightLayout = newElementAppBarClickableRightLayout;
        elementAppBarNameText = newElementAppBarNameText;
        elementAppBarExStatusText = newElementAppBarExStatusText;
    }


    // ----- processors -----

    private void invalidateBtnBg(Button btn) {
        if (btn == null) {
            return;
        }

        // Computed lazily because the dp-to-pixel conversion needs parentBaseActivity, which
        // exists only after setViews.
        if (defBtnPadding <= 0) {
            defBtnPadding = FontController.getPixelsFromDP(35, parentBaseActivity);
        }

        // Takes a mutated copy of the background through its constant state, so recoloring does
        // not change a drawable shared with other views. The cast below expects a GradientDrawable
        // and throws on any other background.
        Drawable background = btn.getBackground().getConstantState().newDrawable().mutate();

        ((GradientDrawable) background).setColor(BTN_BG_COLOR);
        OldCompat.setBackground(btn, background);
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        // Replaces only the left and right padding; the top and bottom padding are kept.
        btn.setPadding(defBtnPadding, btn.getPaddingTop(), defBtnPadding, btn.getPaddingBottom());
    }


    /**
     * Sets up pull-to-refresh, the browser callbacks and the JavaScript bridges, then styles the
     * error panel. It runs only from setViews.
     */
    private void initSelf(boolean loadOnInit) {
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // A refresh reloads from the error panel when that panel is showing, and reloads the page
        // otherwise. The work is posted to the browser's queue, and the spinner is stopped there
        // once the work has run.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final String CURMETHTAG = "refresh";

                RVSLog.logInfo("WAUC", CURMETHTAG);

                if (browser != null) {
                    browser.post(new Runnable() {
                        @Override
                        public void run() {
                            final String CURPOSTTAG = CURMETHTAG + " post";
                            if ((webErrorLayout != null) && (webErrorLayout.getVisibility() == View.VISIBLE)) {
                                RVSLog.logInfo("WAUC", CURPOSTTAG + " reloadFromError");
                                reloadBrowserFromError();
                            } else if (browser != null) {
                                RVSLog.logInfo("WAUC", CURPOSTTAG + " reload");
                                browser.stopLoading();
                                browser.reload();
                            } else {
                                RVSLog.logError("WAUC", CURPOSTTAG + " !noBrowser");
                            }

                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    RVSLog.logError("WAUC", CURMETHTAG + " !noBrowser");
                }

                // The layout disables itself after each refresh and also starts disabled, so
                // pull-to-refresh stays off unless setEnabled(true) is called on it.
                swipeRefreshLayout.setEnabled(false);
            }
        });
        swipeRefreshLayout.setEnabled(false);

        // progressImageView
        if ( progressImageView != null ) {
            progressImageView.setVisibility(View.GONE);
        }

        browser.parentBaseActivity = parentBaseActivity;
        browser.initSettingsForBrowser();
        browser.setScrollbarFadingEnabled(false);

        // Every URL counts as the app's own, because isOurUrl always returns true.
        browser.setOurUrlCheckerInterface(
                new OwnWebView.OurUrlCheckerInterface() {
                    @Override
                    public boolean getIsUrlOur(String checkedUrl) {
                        return isOurUrl(checkedUrl);
                    }
                }
        );

        // The browser asks urlProcessed about each URL. A true answer means
        // TalvovanInnerLinksRouter accepted it as an inner link.
        browser.setUrlProcessedInterface(
                new OwnWebView.UrlProcessedInterface() {
                    @Override
                    public boolean isUrlProcessed(String url) {
                        return urlProcessed(url);
                    }
                }
        );

        // Load errors go to doOnWebViewError, which may show a dialog and then the no-connection
        // panel.
        browser.setWebViewErrorInterface(
                new OwnWebView.WebViewErrorInterface() {
                    @Override
                    public void handleWebViewError(WebView view, String description, String failingUrl) {
                        doOnWebViewError(view, description, failingUrl);
                    }
                }
        );

        browser.setWebViewProgressInterface(
                new OwnWebView.WebViewProgressInterface() {
                    @Override
                    public void handleProgressChanged(WebView view, int newProgress) {
                        // Only progress strictly between 0 and 100 counts as loading. For example,
                        // 35 shows the indicator, while both 0 and 100 clear the flag, which hides
                        // the indicator unless AJAX is still active.
                        progressLoading = (newProgress > 0) && (newProgress < 100);
                        invalidateLoadingIndicator();
                    }
                }
        );

        browser.setNeedToAutoAddToken(needToken);

        WebAppUrlAjaxHandler webAppUrlAjaxHandler = new WebAppUrlAjaxHandler(parentBaseActivity);
        // These names are the global objects that page script calls, for example
        // ajaxHandler.ajaxBegin() in the hooks injected when a page finishes. Renaming one breaks
        // the script that uses it.
        browser.addJavascriptInterface(webAppUrlAjaxHandler, "ajaxHandler");

        OpenPrLinkHandler openPrLinkHandler = new OpenPrLinkHandler(parentBaseActivity);
        browser.addJavascriptInterface(openPrLinkHandler, "openPrHandler");

        MobileAjaxHandler mobileAjaxHandler = new MobileAjaxHandler(parentBaseActivity);
        browser.addJavascriptInterface(mobileAjaxHandler, "mobileAjax");

        // Runs after every page load, so the hooks are installed again in each new document.
        browser.setWebViewPageFinishedInterface(
                new OwnWebView.WebViewPageFinishedInterface() {
                    @Override
                    public void handlePageFinished(WebView view, String url) {
                        // These hooks call jQuery's $, so they only take effect on pages that
                        // define it.
                        view.loadUrl(
                                "javascript:$(document).ajaxStart(function (event, request, settings) { ajaxHandler.ajaxBegin(); });"
                        );

                        view.loadUrl(
                                "javascript:$(document).ajaxComplete(function (event, request, settings) { ajaxHandler.ajaxDone(); });"
                        );

                        // Defines a page-level open_pr_link function that opens the given link
                        // with a _blank target.
                        view.loadUrl(
                                "javascript:" + "function open_pr_link(link) {\n" +
                                "          window.open(link, \"_blank\");\n" +
                                "      }"
                        );

                        // History is cleared only after the page finishes, so the freshly loaded
                        // start page becomes the first entry. The flag is reset so later pages
                        // keep their history.
                        if ( clearHistory ) {
                            clearHistory = false;
                            if ( view != null ) {
                                view.clearHistory();
                            }
                        }
                    }
                }
        );

        // webErrorLayout
        webErrorLayout.setVisibility(View.GONE);

        // Every text and button on the error panel uses the messages font size from
        // FontAdjustmentRepresentationController.
        float messagesFontSPSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();

        // The error image is forced to a 150dp square and stretched with FIT_XY.
        int errorImgSize = FontController.getPixelsFromDP(150, parentBaseActivity);
        FontController.setNewSizeToImageView(webErrorCaptionImg, errorImgSize, errorImgSize);
        webErrorCaptionImg.setScaleType(ImageView.ScaleType.FIT_XY);
        webErrorCaptionImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty;vmg_no_internet"));

        int textColor = Color.parseColor("#000000");
        int btnTextColor = Color.parseColor("#FFFFFF");

        FontController.setFontToChild(webErrorCaptionText, parentBaseActivity, messagesFontSPSize);
        webErrorCaptionText.setTypeface(webErrorCaptionText.getTypeface(), Typeface.BOLD);
        webErrorCaptionText.setTextColor(textColor);

        // webErrorText
        FontController.setFontToChild(webErrorText, parentBaseActivity, messagesFontSPSize);
        webErrorText.setTextColor(textColor);

        // webBtnRetry
        FontController.setFontToChild(webBtnRetry, parentBaseActivity, messagesFontSPSize);
        webBtnRetry.setTextColor(btnTextColor);
        webBtnRetry.setText("Повторить попытку");
        webBtnRetry.setAllCaps(false);
        // Retry reuses the same path as the connectivity-restored message: stop polling, hide the
        // panel and reload.
        webBtnRetry.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadBrowserFromError();
            }
        } );

        // webBtnNetSettings
        FontController.setFontToChild(webBtnNetSettings, parentBaseActivity, messagesFontSPSize);
        webBtnNetSettings.setTextColor(btnTextColor);
        webBtnNetSettings.setText("Настройки сети");
        webBtnNetSettings.setAllCaps(false);
        webBtnNetSettings.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Targets the phone app's network settings activity by its explicit class
                    // name. Any exception thrown while starting it is swallowed.
                    Intent netSettingsIntent = new Intent("android.intent.action.MAIN");
                    netSettingsIntent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
                    BaseActivity.safeStartIntent(parentBaseActivity, netSettingsIntent, "wauc:webSettings");
                } catch (Exception e) {
                }
            }
        } );

        // webBtnSendLog
        FontController.setFontToChild(webBtnSendLog, parentBaseActivity, messagesFontSPSize);
        webBtnSendLog.setTextColor(Color.parseColor("#FFFFFF"));
        webBtnSendLog.setText("Отправить отчет");
        webBtnSendLog.setAllCaps(false);
        webBtnSendLog.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // Falls back to no_info when the activity cannot describe its state. For example,
                // a state "S" produces the tag S>no_inet_dialog.
                String currentState = "no_info";
                try {
                    currentState = parentBaseActivity.getActivityCurrentStateDescription();
                } catch (Exception e) {
                }

                String fileTag = String.format("%s>no_inet_dialog",
                        currentState);
                SendReportFromUserDialog.showDialogForSendReportFromUser(parentBaseActivity, fileTag, false);
            }
        } );

        // Starts hidden. showErrorScreen also hides the network settings button, which leaves
        // retry as the visible action.
        webBtnSendLog.setVisibility(View.GONE);

        // Styled after the text setup. Each call relies on the button's background being a
        // GradientDrawable.
        invalidateBtnBg(webBtnRetry);
        invalidateBtnBg(webBtnNetSettings);
        invalidateBtnBg(webBtnSendLog);

        // loadUrl
        if (loadOnInit) {
            // getStartUrl needs the browser assigned earlier in this method, so this load must
            // stay last.
            browser.loadUrl(getStartUrl());
        }
    }

    /**
     * Shows the preloader while page progress or AJAX is active and hides it otherwise. It does
     * nothing when the current visibility already matches, so repeated progress callbacks do not
     * restart the animation.
     */
    private void invalidateLoadingIndicator() {

        if ( progressImageView == null ) {
            return;
        }

        boolean visible = (progressImageView.getVisibility() == View.VISIBLE);
        boolean needShowLoadImg = progressLoading || ajaxLoading;

        if (visible == needShowLoadImg) {
            return;
        }

        // Stops any running animation before the state switches. The animation is restarted only
        // when the indicator is being shown.
        ValueAnimatorController.setAnimatorToView(444, progressImageView,
                false, "webAppLoading", objectToStoreAnimations);

        if (needShowLoadImg) {
            if (!loadingImgInited) {
                // On the first show, the view is sized to 1.5 times the ResImages default, so 40
                // by 40 becomes 60 by 60. It also gets its own mutated copy of the preloader
                // drawable.
                int progressWidth = (int) (ResImages.getInstance().defWidth * 1.5f);
                int progressHeight = (int) (ResImages.getInstance().defHeight * 1.5f);
                progressImageView.setLayoutParams(new LinearLayout.LayoutParams(progressWidth, progressHeight));

                Drawable progressDrawable = ResImages.getDrawable("@drawable;vmg_preloader");
                progressDrawable = progressDrawable.getConstantState().newDrawable().mutate();
                OldCompat.setBackground(progressImageView, progressDrawable);

                loadingImgInited = true;
            }

            ValueAnimatorController.setAnimatorToView(444, progressImageView,
                    true, "webAppLoading", objectToStoreAnimations);
        }

        progressImageView.setVisibility(needShowLoadImg ? View.VISIBLE : View.GONE);

    }


    public ArrayList<String> getOwnUrlsList() {

        if (ownUrlsList == null) {

            String startUrlDomain = getStartUrlDomain();
            if ((startUrlDomain != null) && (startUrlDomain.length() > 0)) {
                ownUrlsList = new ArrayList<String>();
                ownUrlsList.add(startUrlDomain);
            }

            if ((ownUrls != null) && (ownUrls.length() > 0)) {

                String[] ownUrlParts = ownUrls.split(",");
                if ((ownUrlParts != null) && (ownUrlParts.length > 0)) {
                    for (String ownUrlPart: ownUrlParts) {
                        if (ownUrlPart.length() > 0) {
                            if (ownUrlsList == null) {
                                ownUrlsList = new ArrayList<String>();
                            }
                            ownUrlsList.add(ownUrlPart);
                        }
                    }
                }

            }

            if (ownUrlsList != null) {
                for (int i = 0; i < ownUrlsList.size(); i++) {
                    String ownUrlPart = ownUrlsList.get(i);
                    if (ownUrlPart != null) {
                        RVSLog.logInfo(tagForLog, "own_url->" + ownUrlPart);
                    }
                }
            }
        }

        return ownUrlsList;

    }

    public String getStartUrlDomain() {
        String domain = "";
        try {
            Uri uri = Uri.parse(startUrl);
            domain = uri.getAuthority();
            if ((domain != null) && (domain.toLowerCase().startsWith("www."))) {
                domain = domain.substring(4);
            }
            return domain;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null view skips everything. Otherwise, when enabled, it logs the error and shows a dialog,
     * replacing a blank description with <no_desc>, and then always tries the error screen.
     */
    public void doOnWebViewError(WebView view, String description, String failingUrl) {

        if (view == null) {
            return;
        }

        if (needShowErrorDialog) {
            String errDescr = description;
            if ((errDescr == null) || (errDescr.trim().length() == 0)) {
                errDescr = "<no_desc>";
            }
            RVSLog.logError(tagForLog,
                    String.format("doOnWebViewError d=\"%s\" u=\"%s\"", errDescr, StringEx.strDef(failingUrl, "<no_url>")));

            DialogActivity.showDialogForActivity(
                    parentBaseActivity,
                    new DialogInfo(appTitle, errDescr + "\r\n url=" + failingUrl, 0),
                    null,
                    true);
        }


        // The panel appears only if the connectivity check fails as well; other load errors leave
        // the page as it is.
        showErrorScreen(failingUrl);

    }

    /**
     * When NClient reports no connection, it stops and hides the page, remembers the URL, starts
     * polling and shows the no-connection panel. When a connection exists, it only sets noInternet
     * to false.
     */
    public void showErrorScreen(String failedUrl) {
        if (webErrorLayout == null) {
            return;
        }

        noInternet = !NClient.checkInnet();

        if (noInternet) {

            browser.stopLoading();
            browser.clearView();
            browser.setVisibility(View.INVISIBLE);

            this.failedUrl = failedUrl;
            startCheckInet();

            webErrorCaptionText.setText("Нет соединения с сервером!");
            webErrorText.setText("Пожалуйста, проверьте подключение к сети и повторите попытку.");

            webBtnNetSettings.setVisibility( View.GONE );

            webErrorLayout.setVisibility(View.VISIBLE);

        }
    }

    private void stopCheckInet() {
        if (checkNetRunnable == null) {
            return;
        }

        OneThread.removeTask(checkNetRunnable);
        checkNetRunnable = null;
    }

    /**
     * Removes any earlier probe, then schedules a new one after 5 seconds. The probe repeats every
     * 10 seconds until NClient reports a connection, then posts RM_CONNECTIVITY_CHANGED once. The
     * host must route that message to doHandleMessage for the reload to happen.
     */
    private void startCheckInet() {
        stopCheckInet();
        if (checkNetRunnable == null) {
            checkNetRunnable = new Runnable() {
                @Override
                public void run() {
                    if (NClient.checkInnet()) {
                        RVSLog.logInfo(tagForLog, "send RM_CONNECTIVITY_CHANGED");
                        RVSHandler.post(RVSHandler.RM_CONNECTIVITY_CHANGED);
                    } else {
                        OneThread.addTaskPostpone(checkNetRunnable, CHECK_INET_PERIODIC_LAUNCH_MILLISEC);
                    }
                }
            };
        }
        OneThread.addTaskPostpone(checkNetRunnable, CHECK_INET_FIRST_LAUNCH_MILLISEC);
    }

    /**
     * The host routes RVSHandler messages here. It returns true only when a case consumed the
     * message, so unmatched messages stay available to other handlers. The connectivity, catalog
     * and download cases act on the message but still return false.
     */
    public boolean doHandleMessage(Message msg) {
        final boolean RETVAL_NOTMYEVENT = false;
        final boolean RETVAL_MYEVENT = true;

        switch(msg.what)
        {
            case RVSHandler.RM_CONNECTIVITY_CHANGED:
                // Reloads only when the panel was shown for a lost connection and the connection
                // is back, so the broadcast is ignored during normal browsing.
                if (noInternet && NClient.checkInnet()) {
                    reloadBrowserFromError();
                }
                break;

            case RVSHandler.RM_MARKS_CHANGED:
            case RVSHandler.RM_REMINDERS_CHANGED:
            case RVSHandler.RM_FLAGS_CHANGED:
                if (appElement != null) {
                    if (elementStatusLikeInActivity) {
                        invalidateActionBarForActivity();
                    }
                }
                break;

            case RVSHandler.RM_CATALOG_CHANGED:
            case RVSHandler.RM_USER_STATUS_CHANGED:
            case RVSHandler.RM_CURRENT_USER_ONLINE_STATUS_CHANGED:
                // Element.equalOrContains decides whether the changed object concerns this
                // screen's element; any other change is ignored.
                if (
                        (appElement != null)
                                && (msg.obj != null)
                                && Element.equalOrContains(msg.obj, appElement)
                        ) {
                    invalidateActionBarForActivity();
                }
                break;

            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // Any non-null download result redraws the bar, without checking which download
                // finished.
                if (msg.obj != null) {
                    invalidateActionBarForActivity();
                }
                break;

            case RVSHandler.RM_WEB_AJAX_START:
                if ((msg.obj != null) && (msg.obj.equals(WebAppUrlAjaxHandler.TAG))) {
                    ajaxLoading = true;
                    invalidateLoadingIndicator();
                    return RETVAL_MYEVENT;      // AjaxHadler - мое
                }
                break;

            case RVSHandler.RM_WEB_AJAX_COMPLETE:
                if ((msg.obj != null) && (msg.obj.equals(WebAppUrlAjaxHandler.TAG))) {
                    ajaxLoading = false;
                    invalidateLoadingIndicator();
                    return RETVAL_MYEVENT;      // AjaxHadler - мое
                }
                break;

            // Opens the page-supplied link in an external app. If building or starting the intent
            // throws, the exception is swallowed and the message falls through as not handled.
            case RVSHandler.RM_WEB_OPEN_URL:
                if ((msg.obj != null) && (msg.obj instanceof String)) {
                    try {
                        String rawUrlGet = (String) msg.obj;
                        String validUrlGet = StringEx.getValidUrlValue(rawUrlGet);
                        Intent goToURLGet = new Intent(Intent.ACTION_VIEW, Uri.parse(validUrlGet));
                        BaseActivity.safeStartIntent(parentBaseActivity, goToURLGet, tagForLog + " jscript external_url=" + validUrlGet);
                        return RETVAL_MYEVENT;
                    } catch (Exception e) {
                    }
                }
                break;

            case RVSHandler.RM_WEB_AJAX_RESPONSE:
                // The host's handler decides the return value. Without a handler, the message is
                // not consumed.
                if ((msg.obj != null) && (msg.obj instanceof  String)) {
                    if (ajaxResponseHandlerInterface != null) {
                        return ajaxResponseHandlerInterface.doHandleAjaxResponse((String) msg.obj);
                    }
                }
                break;

        }

        return RETVAL_NOTMYEVENT;
    }

    /**
     * Stops polling, clears noInternet, hides the panel, and reloads the browser's current page
     * and makes it visible again.
     */
    public void reloadBrowserFromError() {

        stopCheckInet();

        noInternet = false;
        String urlToLoad = failedUrl;

        if (webErrorLayout != null) {
            webErrorLayout.setVisibility(View.GONE);
        }

        if (browser != null) {
            browser.reload();
            browser.setVisibility(View.VISIBLE);
        }
    }

    public boolean isOurUrl(String checkedUrl) {
        return true;
    }

    /**
     * Returns true when TalvovanInnerLinksRouter gives a non-negative result for the URL, so 0
     * counts as handled and -1 does not. An exception is logged and treated as not handled.
     */
    public boolean urlProcessed(String url) {

        try {
            return (TalvovanInnerLinksRouter.processUrlAsTalvovanInnerLink(url, parentBaseActivity, false) >= 0);

        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(tagForLog, String.format("!!! urlProcessed exception url=\"%s\"", StringEx.strDef(url, "(null)")), e);
        }

        return false;
    }

    public void loadStartUrl() {
        loadStartUrl(false);
    }

    /**
     * Sets clearHistory before loading, so the page-finished callback wipes the earlier history.
     * It does nothing before setViews has supplied a browser.
     */
    public void loadStartUrl(boolean setClearHistory) {
        if ( browser != null ) {
            clearHistory = setClearHistory;
            browser.loadUrl(getStartUrl());
        }
    }

    /**
     * While clearHistory is pending, back is left to the activity. Otherwise back moves through
     * the WebView history when there is an earlier page.
     */
    public boolean handleBackPressed() {
        // возвращаем, была ли обработана нажатие back

        if ( clearHistory ) {
            return false;
        }

        if ((browser != null) && browser.canGoBack()) {
            browser.goBack();           // обработаем back сами
            return true;
        }

        return false;
    }

    /**
     * Returns the browser's own answer for the permission result, or false when there is no
     * browser.
     */
    public boolean ownRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (browser != null) {
            return browser.processRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        return false;
    }

    public boolean ownProcessActivityResult(int requestCode, int resultCode, Intent data) {

        if (browser != null) {
            return browser.processActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * Logs the final start URL, then on KitKat or later reads the page's html innerHTML
     * asynchronously; the callback receives it as a JSON-encoded string. The report dialog opens
     * only inside that callback, after the HTML is logged. Returns false and shows nothing on
     * older systems or without a browser.
     */
    public boolean ownSendLog() {
        if (browser != null) {
            final String tag = StringEx.strDef(tagForLog, "(empty)");
            RVSLog.logError(tag, "startUrl=" + finalStartUrl);

            if (RVS.isVersionValid(Build.VERSION_CODES.KITKAT)) {
                browser.evaluateJavascript(
                        "(function() { return (document.getElementsByTagName(\"html\")[0].innerHTML); })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                RVSLog.logError(tag, "html=" + s);

                                String currentState = "no_info";
                                try {
                                    currentState = parentBaseActivity.getActivityCurrentStateDescription();
                                } catch (Exception e) {
                                }

                                // For example, state S and log tag T give the file tag
                                // S>T>WebAppOwnlog.
                                String fileTag = String.format("%s>%s>WebAppOwnlog",
                                        currentState, tag);
                                SendReportFromUserDialog.showDialogForSendReportFromUser(parentBaseActivity, fileTag, true);
                            }
                        });

                return true;
            }
        }

        return false;
    }

    /**
     * Without an element or a name, it shows appTitle as the caption and, except in simple
     * activities, makes a tap on the caption reload the start URL. With one, it passes the element
     * to RVS.actualizeElement and redraws the avatar, status and captions.
     */
    public void invalidateActionBarForActivity() {
        if (!elementAvailable()) {
            if (actionBarActivityCaption != null) {
                if (appTitle != null) {
                    actionBarActivityCaption.setText(appTitle);
                }

                if ((parentBaseActivity != null) && parentBaseActivity.isSimpleActivity()) {
                    return;     // этого достаточно
                }
                actionBarActivityCaption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadStartUrl();
                    }
                });

            }
        } else {
            RVS.actualizeElement(appElement);
            invalidateElementImgsAndText();
        }
    }

    private boolean isElementUser() {
        return false;
    }

    /**
     * Requires all seven avatar, status and caption views; otherwise it returns without drawing.
     * The avatar's measured size is passed to the status decorator, and the size it returns sets
     * the width of the clickable layout.
     */
    private void invalidateElementImgsAndText() {
        if (
                (elementAppBarAvatarImg == null) ||
                        (elementAppBarStatusImg == null) ||
                        (elementAppBarDraftStatusImg == null) ||
                        (elementAppBarAlarmAnimationImg == null) ||
                        (elementAppBarTypingAnimationImg == null) ||
                        (elementAppBarNameText == null) ||
                        (elementAppBarExStatusText == null)

                ) {
            return;
        }


        // avatar img
        final int SET_IMG_SIDES = -2;
        int imgWidth = 0;
        int imgHeight = 0;

        Drawable avatarWithFile = null;
        if ( getAvatarInfoInterface != null )
            avatarWithFile = getAvatarInfoInterface.doGetAvatarDrawable();

        elementAppBarAvatarImg.setImageDrawable(avatarWithFile);


        // Measured right after the drawable is set, so the width and height reflect the new image
        // before any layout pass.
        elementAppBarAvatarImg.measure(SET_IMG_SIDES, SET_IMG_SIDES);
        imgWidth = elementAppBarAvatarImg.getMeasuredWidth();
        imgHeight = elementAppBarAvatarImg.getMeasuredHeight();

        // Taps go to this class's onClick, which opens the element's info screen.
        elementAppBarAvatarImg.setOnClickListener(this);
        elementAppBarAvatarImg.setVisibility( (avatarWithFile != null ? View.VISIBLE : View.INVISIBLE) );

        // status img
        if (elementStatusLikeInActivity && (appElement != null)) {

            // The decorator may change the size, and the Point it returns replaces the avatar's
            // measured width and height.
            Point pointImgSize = OneElementRepresentationController.decorateStatusForElement(
                    appElement,
                    elementAppBarTypingAnimationImg,
                    elementAppBarStatusImg,
                    elementAppBarDraftStatusImg,
                    elementAppBarAvatarImg,
                    elementAppBarAlarmAnimationImg,
                    imgWidth,
                    imgHeight,
                    objectToStoreAnimations
            );

            imgWidth = pointImgSize.x;
            imgHeight = pointImgSize.y;
        } else {
            // Status icons stay hidden when status display is off or there is no element.
            elementAppBarTypingAnimationImg.setVisibility(View.GONE);
            elementAppBarStatusImg.setVisibility(View.GONE);
            elementAppBarDraftStatusImg.setVisibility(View.GONE);
            elementAppBarAlarmAnimationImg.setVisibility(View.GONE);
            elementAppBarTypingAnimationImg.setVisibility(View.GONE);
        }

        // name, exStatus
        String name = null;
        String exStatus = null;
        if ( getCaptionsInfoInterface != null ) {
            name = getCaptionsInfoInterface.doFirstStringCaption();
            exStatus = getCaptionsInfoInterface.doSecondStringCaption();
        }

        // A null caption hides its text view. Only the name line is made clickable.
        if (name != null) {
            elementAppBarNameText.setText(name);
            elementAppBarNameText.setOnClickListener( this );
            elementAppBarNameText.setVisibility(View.VISIBLE);
        } else {
            elementAppBarNameText.setVisibility(View.GONE);
        }

        // The second caption from the host fills the extra status line.
        if (exStatus != null) {
            elementAppBarExStatusText.setText(exStatus);
            elementAppBarExStatusText.setVisibility(View.VISIBLE);
        } else {
            elementAppBarExStatusText.setVisibility(View.GONE);
        }

        // -----  clickableLayout ------

        if (elementAppBarClickableLayout != null) {
            // Всех clickable кандидатов в один
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            // The width comes from the avatar or the decorated size and the height fills the
            // parent, so the tap target spans the avatar area.
            layoutParams.width = imgWidth;
            elementAppBarClickableLayout.setLayoutParams(layoutParams);
            elementAppBarClickableLayout.setOnClickListener(this);
        }
    }

    /**
     * If the browser is waiting on geolocation settings, clears that flag and answers its pending
     * callback with true only when permission was allowed and geolocation is available.
     */
    public void doOnResume() {
        if (browser != null) {
            if (browser.waitingForGeolocationSettings) {
                browser.waitingForGeolocationSettings = false;
                browser.doGeolocationCallback(
                        browser.geolocationPermissionAllowed && browser.geolocationAvailable(),
                        false
                );
            }
        }
    }

    /**
     * Handles the four options whose captions come from doGetOptionCaptionById. An invalid
     * activity still returns true, so the click counts as consumed. Option 10026 opens messages
     * only when the element is a User and returns false otherwise.
     */
    public boolean doProcessOptionClick(int optionId) {
        // выключаем вызов любых активностей, если не удалось определить элемент
        if (appElement == null) {
            return false;       // событие не обработано
        }

        // собственно навигация
        switch (optionId) {
            case 10026: {
                if (!BaseActivity.isActivityValid(parentBaseActivity)
                        ) {
                    return true;  // нельзя - нет активности
                }
                if ((appElement != null) && (appElement instanceof User)) {
                    BaseActivity.showMsgsWithUser(parentBaseActivity, appElement.getId());
                    return true;
                }
                return false;
            }

            case 10027: {
                if (!BaseActivity.isActivityValid(parentBaseActivity)
                        ) {
                    return true;  // нельзя - нет активности
                }
                BaseActivity.showForumForElement(parentBaseActivity, appElement);
                return true;
            }

            case 10028: {
                if (!BaseActivity.isActivityValid(parentBaseActivity)
                        ) {
                    return true;  // нельзя - нет активности
                }
                BaseActivity.showMarksForElement(parentBaseActivity, appElement, false);
                return true;
            }

            case 10029: {
                if (!BaseActivity.isActivityValid(parentBaseActivity)
                        ) {
                    return true;  // нельзя - нет активности
                }
                BaseActivity.showInfoForElement(parentBaseActivity, appElement);
                return true;
            }


        }

        return false;
    }

    /**
     * When an element exists, all four options are visible, including 10026 for non-User elements,
     * which then gets false from doProcessOptionClick.
     */
    public boolean doGetIsOptionVisible(int optionId) {
        // выключаем любые опции, если не удалось определить элемент

        if (appElement == null) {
            return false;
        }

        return ((optionId == 10027) ||
                (optionId == 10028) ||
                (optionId == 10029) ||
                (optionId == 10026));
    }


    /**
     * Opens element info for the three action-bar views that registered this listener; other views
     * are ignored.
     */
    @Override
    public void onClick(View v) {

        if (!elementAvailable()) {
            return;
        }

        if (v == null) {
            return;
        }

        if (
                v.equals(elementAppBarNameText) ||
                v.equals(elementAppBarAvatarImg) ||
                v.equals(elementAppBarClickableLayout)
        ) {
            BaseActivity.showInfoForElement(parentBaseActivity, appElement);
        }
    }

    /**
     * True with an element or, when there is none, with a non-empty name.
     */
    public boolean elementAvailable() {
        return ((appElement != null) ||
                ((appElementName != null) && (appElementName.length() > 0)));
    }

    /**
     * Appends the element part directly after the URL with no separator. For example, a null
     * startUrl with an element in category 3 and id 15 gives url=(null)ae=3:15.
     */
    public String getReport() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("url=%s", StringEx.strDef(startUrl, "(null)")));

        if (appElement != null) {
            sb.append(String.format("ae=%d:%d", appElement.getCatId(), appElement.getId()));
        }

        return sb.toString();
    }

    /**
     * Returns null for any id other than the four options.
     */
    public String doGetOptionCaptionById(int optionId) {
        switch (optionId) {
            case 10026:
                return "Сообщения";

            case 10027:
                return "Канал";

            case 10028:
                return "Пометки";

            case 10029:
                return "Информация";
        }

        return null;
    }

    // ---------- Интерфейсы -------------

    public interface GetAvatarInfoInterface {
        public Drawable doGetAvatarDrawable();
    }

    /**
     * The first caption fills the clickable name line and the second fills the extra status line;
     * returning null hides that line.
     */
    public interface GetCaptionsInfoInterface {
        public String doFirstStringCaption();
        public String doSecondStringCaption();
    }

    /**
     * Returning true marks the mobileAjax message as consumed in doHandleMessage.
     */
    public interface AjaxResponseHandlerInterface {
        public boolean doHandleAjaxResponse(String message);
    }

}
