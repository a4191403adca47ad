/*
 * Shows one forum's web page in an embedded browser, under an action-bar header with the forum's
 * avatar and name. onCreate reads the forum and category ids from the intent, resolves the catalog
 * element and wires the browser callbacks. Page progress drives a rotating indicator. A finished
 * page gets a jQuery ajaxComplete hook that calls back into AjaxDoneHandler. A load error triggers
 * a connectivity check, and while NClient.checkInnet fails, a task on OneThread polls until it
 * succeeds and then posts RM_CONNECTIVITY_CHANGED, which handleMessage receives. cacheHtml runs
 * after each page finish and each completed ajax request, reading the page HTML on KitKat and
 * later.
 */
package ru.talvovan.saharprom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.OwnWebView;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class OneForumWebActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Intent extra keys for the forum id and category id; onCreate reads both with a default of 0.
     */
    public static final String FORUM_ID_WEB_TAG = "forum_id_web";
    public static final String FORUM_CATID_WEB_TAG = "forum_catid_web";

    /**
     * Connectivity polling delays: the first check runs 5000 ms after a failed load, and each
     * later retry runs 10000 ms after the previous failed check.
     */
    public static final int CHECK_INET_FIRST_LAUNCH_MILLISEC = 5 * 1000;
    public static final int CHECK_INET_PERIODIC_LAUNCH_MILLISEC = 10 * 1000;

    private ImageView progressImageView;
    private OwnWebView browser;

    /**
     * Catalog element for the shown forum; it stays null when either id is negative or the lookup
     * yields null, and the header then falls back to an empty avatar and no name.
     */
    private Element currForumEl = null;

    /**
     * Taken from the "from_default" extra; onBackIconClick finishes the activity when it is true
     * and opens the contacts main menu when it is false.
     */
    private boolean canGoBackByDefault = false;

    /**
     * Pending poll task, or null when no poll is scheduled; stopCheckInet uses it to cancel the
     * queued run.
     */
    private Runnable checkNetRunnable = null;
    /**
     * Set by showErrorScreen from the result of NClient.checkInnet and read by handleMessage when
     * a connectivity message arrives.
     */
    private boolean noInternet = false;
    private String failedUrl = null;

    /**
     * Raw X, raw Y and browser scroll Y captured at the last ACTION_DOWN; the values are -1, -1, 0
     * until the first touch.
     */
    private float[] lastTouchDownXYScrollY = {-1, -1, 0};

    private int currForumId;
    private int currForumCatId;

    /**
     * Key built from both ids, e.g. category 3 and forum 12 give "3:12=forum".
     */
    public static String getLastInfo(int forumCatId, int forumId)
    {
        return String.format("%d:%d=forum", forumCatId, forumId);
    }

    @Override
    public String getActivityInfoForLast()
    {
        return getLastInfo(currForumCatId, currForumId);
    }

    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        // The header is rebuilt only when the base class has created the caption views;
        // invalidateOptionalLayoutIfPossible runs in either case.
        if ((actionBarActivityCaption != null) && (actionBarActivityCaptionOptionalLayout != null))
        {
            actionBarActivityCaption.setVisibility(View.GONE);
            actionBarActivityCaptionOptionalLayout.removeAllViews();

            View userActionBarLay = getOwnLayoutInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

            final ImageButton AppBarBackBtn = (ImageButton)userActionBarLay.findViewById(R.id.AppBarBackBtn);

            AppBarBackBtn.setVisibility(View.GONE);

            final ImageView AppBarUserPhoto = (ImageView)userActionBarLay.findViewById(R.id.AppBarUserPhoto);

            final ImageView AppBarUserStatus = (ImageView)userActionBarLay.findViewById(R.id.AppBarUserStatus);
            final ImageView AppBarUserAlarmAnimation = (ImageView)userActionBarLay.findViewById(R.id.AppBarUserAlarmAnimation);
            final ImageView AppBarUserTypingAnimation = (ImageView)userActionBarLay.findViewById(R.id.AppBarUserTypingAnimation);

            // A local snapshot of the element; when it is null, forumName stays null and the name
            // view shows empty text.
            final Element forumEl = currForumEl;

            String forumName = null;
            if (forumEl != null)
            {
                forumName = forumEl.getViewName();
            }

            // The avatar and the name share this listener, which reads currForumId and
            // currForumCatId at click time, not when the header is built.
            View.OnClickListener forumInfoClkLnr = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showInfoForElement(OneForumWebActivity.this, currForumId, currForumCatId);
                }
            };

            // Uses the element's rounded avatar when the forum resolved, otherwise the generic
            // empty-avatar drawable.
            Drawable forumAvatarThumb = (forumEl != null) ?
                    forumEl.getRoundedAvatarDrawable(null).drawable :
                    ResImages.getDrawable("@drawable;vmg_empty");
            AppBarUserPhoto.setImageDrawable(forumAvatarThumb);
            AppBarUserPhoto.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            AppBarUserPhoto.setOnClickListener(forumInfoClkLnr);

            AppBarUserStatus.setVisibility(View.GONE);
            AppBarUserAlarmAnimation.setVisibility(View.GONE);
            AppBarUserTypingAnimation.setVisibility(View.GONE);

            TextView AppBarUserName = (TextView)userActionBarLay.findViewById(R.id.AppBarUserName);
            FontController.setDefaultTypefaceToView(AppBarUserName, this);
            FontController.setTextSizeToView(AppBarUserName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            AppBarUserName.setTypeface(AppBarUserName.getTypeface(), Typeface.BOLD);
            AppBarUserName.setText(forumName);
            AppBarUserName.setOnClickListener(forumInfoClkLnr);

            ((TextView)userActionBarLay.findViewById(R.id.AppBarUserExStatus)).setVisibility(View.GONE);

            actionBarActivityCaptionOptionalLayout.addView(userActionBarLay);
            actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
            actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
        }

        invalidateOptionalLayoutIfPossible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getOwnLayoutInflater(this);
        View activityView = inflater.inflate(R.layout.activity_one_forum_web, null);
        setContentView(activityView);

        progressImageView = (ImageView) findViewById(R.id.oneForumWebProgressImageView);
        progressImageView.setVisibility(View.GONE);

        browser = (OwnWebView) activityView.findViewById(R.id.oneForumWebBrowser);

        browser.initSettingsForBrowser();
        browser.setScrollbarFadingEnabled(false);
        browser.setOurUrlCheckerInterface(new OwnWebView.OurUrlCheckerInterface() {
            @Override
            public boolean getIsUrlOur(String url) {
                //every url is treated as our own
                return true;
            }
        });

        browser.setWebViewErrorInterface(new OwnWebView.WebViewErrorInterface() {
            @Override
            public void handleWebViewError(WebView view, String description, String url) {
                doOnWebViewError(view, description, url);
            }
        });

        browser.setWebViewProgressInterface(new OwnWebView.WebViewProgressInterface() {
            @Override
            public void handleProgressChanged(WebView view, int newProgress) {
                // The indicator shows only for progress strictly between 0 and 100, e.g. 40 shows
                // it, while 0 and 100 hide it.
                showLoadingIndicator(((newProgress > 0) && (newProgress < 100)));
            }
        });

        browser.setWebViewPageFinishedInterface(new OwnWebView.WebViewPageFinishedInterface() {
            @Override
            public void handlePageFinished(WebView view, String url)
            {
                // The page is cached once on finish. The injected script then registers a jQuery
                // ajaxComplete handler that calls oneForumAjaxDoneHandler.ajaxDone, so each later
                // ajax request caches again. The hook does nothing useful unless the page defines
                // $ and the interface below is registered.
                cacheHtml(view);

                if (view != null) {
                    final String aftrDnJsFunc = "javascript:$(document).ajaxComplete(function (event, request, settings) { oneForumAjaxDoneHandler.ajaxDone(); });";
                    view.loadUrl(aftrDnJsFunc);
                }
            }
        });

        // The JavaScript bridge is added only from API 17 on; on older devices the name used by
        // the injected hook is not defined in the page.
        if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            browser.addJavascriptInterface(new AjaxDoneHandler(this), "oneForumAjaxDoneHandler");
        }

        // Records the touch-down position and scroll offset, and returns false so the WebView
        // still handles scrolling and taps itself.
        browser.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    lastTouchDownXYScrollY[0] = event.getRawX();
                    lastTouchDownXYScrollY[1] = event.getRawY();
                    lastTouchDownXYScrollY[2] = browser.getScrollY();
                }
                return false;
            }
        });

        // Ids start at -1. Without an intent, the element lookup is skipped. With an intent but
        // missing extras, both ids default to 0 and the lookup runs with 0.
        currForumId = -1;
        currForumCatId = -1;
        currForumEl = null;

        Intent theIntent = getIntent();
        if (theIntent != null)
        {
            canGoBackByDefault = BundleIntentUtils.getParamFromIntent(theIntent, "from_default", false);
            currForumId = BundleIntentUtils.getParamFromIntent(theIntent, FORUM_ID_WEB_TAG, 0);
            currForumCatId = BundleIntentUtils.getParamFromIntent(theIntent, FORUM_CATID_WEB_TAG, 0);
        }

        if ((currForumId >= 0) && (currForumCatId >= 0))
        {
            currForumEl = Container.ensureElementByID(currForumId, currForumCatId);
        }

        if (currForumEl != null)
        {
            // Refreshes the resolved element through RVS before the header is drawn from it.
            RVS.actualizeElement(currForumEl);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackIconClick()
    {
        if (!canGoBackByDefault)
        {
            // Opens the contacts main menu at the last fragment recorded under
            // "forums_last_fragment", using the back-icon transition animations.
            Intent i = new Intent(this, ContactsMainMenuActivity.class);
            String lastFrag = ContactsMainMenuActivity.getLastFragmentByType("forums_last_fragment");
            BundleIntentUtils.putParamToIntent(i, "start_tab_activity", lastFrag);
            safeStartIntent(this, i, "ofwa:back");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        } else
        {
            finish();
        }
    }

    /**
     * Returns early when the indicator's visibility already matches loadingMode, so repeated
     * progress callbacks do not restart the animation. When showing, it sizes the view to 1.5
     * times the default icon size (e.g. 32×32 becomes 48×48). It also sets a mutated copy of the
     * refresh drawable as the background, so the shared drawable state is left untouched, and
     * attaches an endless two-second rotation around the view's centre.
     */
    private void showLoadingIndicator(boolean loadingMode) {
        if (progressImageView == null) {
            return;
        }
        int progressImVis = progressImageView.getVisibility();

        boolean indActuallyShowing = (progressImVis == View.VISIBLE);

        if (indActuallyShowing == loadingMode) {
            return;
        }

        // Clearing first stops any running rotation before the view is hidden, or before a new
        // animation replaces it.
        progressImageView.clearAnimation();

        if (loadingMode) {

            int hiddenWidth = (int) (ResImages.getInstance().defWidth * 1.5f);
            int hiddenHeight = (int) (ResImages.getInstance().defHeight * 1.5f);

            LinearLayout.LayoutParams currParams = new LinearLayout.LayoutParams(hiddenWidth, hiddenHeight);
            progressImageView.setLayoutParams(currParams);
            Drawable loadImDr = ResImages.getDrawable("@drawable;vmg_contactlist_refresh").getConstantState().newDrawable().mutate();

            OldCompat.setBackground(progressImageView, loadImDr);

            Animation rotation = new RotateAnimation(0, 360,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(2000);
            rotation.setRepeatCount(Animation.INFINITE);
            progressImageView.setAnimation(rotation);
        }

        progressImVis = loadingMode ? View.VISIBLE : View.GONE;
        progressImageView.setVisibility(progressImVis);
    }


    /**
     * Removes the queued poll task from OneThread, if any, and forgets it.
     */
    private void stopCheckInet() {
        if (checkNetRunnable == null) {
            return;
        }
        OneThread.removeTask(checkNetRunnable);
        checkNetRunnable = null;
    }


    /**
     * Cancels any pending poll, creates a fresh task and schedules its first run 5 s later. On
     * success the task posts RM_CONNECTIVITY_CHANGED and stops; on failure it requeues itself. If
     * offline throughout, checks run at about 5 s, 15 s, 25 s and so on.
     */
    private void startCheckInet() {
        stopCheckInet();

        if (checkNetRunnable == null) {
            checkNetRunnable = new Runnable() {
                @Override
                public void run() {
                    boolean checkRes = NClient.checkInnet();
                    if (checkRes) {
                        RVSLog.logInfo("WAUA", "send RM_CONNECTIVITY_CHANGED");
                        RVSHandler.post(RVSHandler.RM_CONNECTIVITY_CHANGED);
                    } else {
                        // Requeues through the field, so a later stopCheckInet also cancels the
                        // requeued run.
                        OneThread.addTaskPostpone(checkNetRunnable, CHECK_INET_PERIODIC_LAUNCH_MILLISEC);
                    }
                }
            };
        }
        OneThread.addTaskPostpone(checkNetRunnable, CHECK_INET_FIRST_LAUNCH_MILLISEC);
    }

    /**
     * Errors reported with a null view are ignored.
     */
    public void doOnWebViewError(WebView view, String description, String url) {

        if (view == null) {
            return;
        }
        showErrorScreen(url);
    }

    /**
     * Acts only when the connectivity check fails: it stops the browser, records the URL and
     * starts polling. When the network is reachable, nothing changes.
     */
    public void showErrorScreen(String urlOrNull) {

        noInternet = !NClient.checkInnet();
        if (noInternet) {
            browser.stopLoading();
            failedUrl = urlOrNull;
            startCheckInet();
        }
    }

    /**
     * The base class gets the message first. This level returns false for every message the base
     * class did not consume, including the connectivity message it reacts to.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {

            case RVSHandler.RM_CONNECTIVITY_CHANGED: {
                if ((noInternet)) {
                    NClient.checkInnet();
                }
                break;
            }

        }

        return false;
    }


    public class AjaxDoneHandler {

        private final Context mContext;

        public AjaxDoneHandler(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void ajaxBegin() {
        }

        /**
         * Called from page JavaScript on WebView's bridge thread, not the UI thread; cacheHtml
         * moves the work back onto the UI thread.
         */
        @JavascriptInterface
        public void ajaxDone() {
            cacheHtml(OneForumWebActivity.this.browser);
        }

    }

    /**
     * Runs only on KitKat and later, where evaluateJavascript exists. The work is posted through
     * runOnUiThread because calls arrive from the JavaScript bridge thread. The script wraps the
     * html element's inner HTML in html tags, and the result reaches the callback as a
     * JSON-encoded string.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void cacheHtml(final WebView webView) {
        if (RVS.isVersionValid(Build.VERSION_CODES.KITKAT)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (webView == null) {
                        return;
                    }

                    webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String html) {
                                }
                            });
                }
            });
        }
    }
}
