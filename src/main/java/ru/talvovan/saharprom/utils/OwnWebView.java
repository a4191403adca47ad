/*
 * A WebView subclass that the web screens configure through its setters and then initialise once
 * with initSettingsForBrowser, which installs the two inner clients. The clients share this
 * object's state: the optional callbacks, the token flag, the pending file-chooser callback, and
 * the pending geolocation origin and callback. Results that Android delivers to the activity must
 * be forwarded by the screen: activity results to processActivityResult, permission results to
 * processRequestPermissionsResult, and onResume to doGeolocationCallback while
 * waitingForGeolocationSettings is set. Each pending callback is cleared before it is answered, so
 * it is answered at most once.
 */
package ru.talvovan.saharprom.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * The WebView of the web screens (inner web applications, the forum web page, charts, the start
 * page). Its own WebViewClient and WebChromeClient:
 * <ul>
 * <li>give every navigation first to the UrlProcessedInterface (links the application opens
 * itself), then keep the URLs the OurUrlCheckerInterface calls ours inside the view and send
 * the others to the application's link handling or to an external application;</li>
 * <li>add the user's auth token to our URLs when asked to;</li>
 * <li>report errors, progress and finished pages to the screen;</li>
 * <li>open a file chooser for &lt;input type=file&gt; (result through processActivityResult);</li>
 * <li>ask for the location permission and the location setting for page geolocation requests
 * (results through processRequestPermissionsResult and the screen's onResume).</li>
 * </ul>
 */
public class OwnWebView extends WebView {

    private static final String TAG = "OWNWV";

    /**
     * Returning false sends the http(s) url out of the view. When no checker is set, every http(s)
     * url counts as ours.
     */
    public interface OurUrlCheckerInterface {
        boolean getIsUrlOur(String url);
    }

    /**
     * Returning true means the screen has handled the url, and the view loads nothing.
     */
    public interface UrlProcessedInterface {
        boolean isUrlProcessed(String url);
    }

    public interface WebViewErrorInterface {
        void handleWebViewError(WebView view, String description, String failingUrl);
    }

    public interface WebViewProgressInterface {
        void handleProgressChanged(WebView view, int newProgress);
    }

    public interface WebViewPageFinishedInterface {
        void handlePageFinished(WebView view, String url);
    }

    /**
     * Screen that owns the view; when not set, the activity the view lives in is used.
     */
    public BaseActivity parentBaseActivity = null;

    /**
     * Set while the location settings screen is open for a page's geolocation request; the
     * screen's onResume then answers the request through doGeolocationCallback.
     */
    public boolean waitingForGeolocationSettings = false;
    /**
     * Holds the outcome of the latest location permission check or request made for a page.
     */
    public boolean geolocationPermissionAllowed = false;

    /**
     * All callbacks are optional. A null callback simply skips its step, except the url checker,
     * where null means every url is ours.
     */
    private OurUrlCheckerInterface ourUrlCheckerInterface = null;
    private UrlProcessedInterface urlProcessedInterface = null;
    private WebViewErrorInterface webViewErrorInterface = null;
    private WebViewProgressInterface webViewProgressInterface = null;
    private WebViewPageFinishedInterface webViewPageFinishedInterface = null;

    /**
     * Off by default. It affects only loadUrl and in-view navigation, never links sent outside.
     */
    private boolean needToAutoAddToken = false;

    /**
     * At most one file-chooser request is pending. A newer request answers an older one with null
     * before replacing it.
     */
    private ValueCallback<Uri[]> filePathCallback = null;

    /**
     * The pending geolocation request. It is cleared when answered through doGeolocationCallback
     * or when the page withdraws it.
     */
    private String geolocationOrigin = null;
    private GeolocationPermissions.Callback geolocationCallback = null;

    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOurUrlCheckerInterface(OurUrlCheckerInterface checker) {
        ourUrlCheckerInterface = checker;
    }

    public void setUrlProcessedInterface(UrlProcessedInterface processed) {
        urlProcessedInterface = processed;
    }

    public void setWebViewErrorInterface(WebViewErrorInterface errorInterface) {
        webViewErrorInterface = errorInterface;
    }

    public void setWebViewProgressInterface(WebViewProgressInterface progressInterface) {
        webViewProgressInterface = progressInterface;
    }

    public void setWebViewPageFinishedInterface(WebViewPageFinishedInterface pageFinishedInterface) {
        webViewPageFinishedInterface = pageFinishedInterface;
    }

    public void setNeedToAutoAddToken(boolean needToAutoAddToken) {
        this.needToAutoAddToken = needToAutoAddToken;
    }

    /**
     * Settings and clients of the view; called once after the view is found.
     */
    public void initSettingsForBrowser() {
        // Geolocation is enabled here, but every page request still goes through
        // onGeolocationPermissionsShowPrompt below.
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from Lollipop on.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Both clients are inner classes, so they read the callbacks and pending state set on this
        // view.
        setWebViewClient(new OwnWebViewClient());
        setWebChromeClient(new OwnWebChromeClient());
    }

    /**
     * The url with the current user's auth token (replacing one already there).
     */
    public String addTokenToUrl(String url) {
        // A null or empty url comes back unchanged.
        if (StringEx.isStringEmpty(url)) {
            return url;
        }
        try {
            // Any failure, for example while getting the token, returns the original url, so the
            // page still loads, just without a token.
            return StringEx.addParamToUrl(url, TalvovanUsedWebLinks.AUTH_TOKEN_PARAM_NAME, RVS.getAuthTokenForCurrentUser());
        } catch (Exception e) {
            RVSLog.logError(TAG, "addTokenToUrl", e);
            return url;
        }
    }

    @Override
    public void loadUrl(String url) {
        // Every load goes through here, including the reload in processNavigation. The hasToken
        // check in prepareUrlForLoad keeps the token from being added twice.
        super.loadUrl(prepareUrlForLoad(url));
    }

    private String prepareUrlForLoad(String url) {
        if (!needToAutoAddToken || url == null || !isHttpUrl(url) || hasToken(url)) {
            return url;
        }
        return addTokenToUrl(url);
    }

    private static boolean isHttpUrl(String url) {
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean hasToken(String url) {
        try {
            // If the url cannot be parsed, a plain substring search for "name=" decides instead.
            return Uri.parse(url).getQueryParameter(TalvovanUsedWebLinks.AUTH_TOKEN_PARAM_NAME) != null;
        } catch (Exception e) {
            return url.contains(TalvovanUsedWebLinks.AUTH_TOKEN_PARAM_NAME + "=");
        }
    }

    /**
     * An explicitly set parentBaseActivity always wins. Otherwise the ContextWrapper chain, for
     * example theme wrappers, is unwrapped until a BaseActivity turns up, or null is returned when
     * there is none.
     */
    private BaseActivity getOwnerActivity() {
        if (parentBaseActivity != null) {
            return parentBaseActivity;
        }
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * @return true when the view must not load the url itself
     */
    private boolean processNavigation(WebView view, String url) {
        // A null url returns false, which leaves the navigation to the WebView.
        if (url == null) {
            return false;
        }
        // The order of checks matters: first the screen's own handling, then non-http schemes,
        // then the our-url check, then the token. Any exception falls through to false, so the
        // view loads the url itself.
        try {
            if (urlProcessedInterface != null && urlProcessedInterface.isUrlProcessed(url)) {
                RVSLog.logInfo(TAG, "url processed by the screen: " + url);
                return true;
            }

            if (!isHttpUrl(url)) {
                // tel:, mailto:, intent: and other schemes belong to other applications.
                return openOutside(url);
            }

            // With no checker set, every http(s) url is treated as ours.
            boolean our = (ourUrlCheckerInterface == null) || ourUrlCheckerInterface.getIsUrlOur(url);
            if (!our) {
                return openOutside(url);
            }

            // The tokenless navigation is cancelled and reloaded with the token instead. The
            // loadUrl override then finds the token and leaves the url alone.
            if (needToAutoAddToken && !hasToken(url)) {
                view.loadUrl(addTokenToUrl(url));
                return true;
            }
        } catch (Exception e) {
            RVSLog.logError(TAG, "processNavigation " + url, e);
        }
        return false;
    }

    /**
     * Always returns true, even when the url cannot be parsed, so the view never loads an outside
     * url itself.
     */
    private boolean openOutside(String url) {
        BaseActivity activity = getOwnerActivity();
        if (activity != null && BaseActivity.isActivityValid(activity)) {
            // The application's own link handling gets the first chance at the url, provided a
            // live activity exists.
            if (UrlClickProcessController.processUrlClick(url, activity)) {
                return true;
            }
        }
        Intent intent;
        try {
            // The category, component and selector lines mean an intent: url can only reach
            // activities that accept browsable intents, not a component named in the url.
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (Exception e) {
            RVSLog.logWarning(TAG, "openOutside: bad url " + url);
            return true;
        }
        // When no owner activity was found, the view's own context starts the intent.
        Context context = (activity != null) ? activity : getContext();
        BaseActivity.safeStartIntent(context, intent, TAG + ":external -> " + url);
        return true;
    }

    private class OwnWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is the older overload. Both overloads route to processNavigation, so the rules
            // are the same on every API level.
            return processNavigation(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A request without a url is left to the WebView.
            if (request == null || request.getUrl() == null) {
                return false;
            }
            return processNavigation(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (webViewPageFinishedInterface != null) {
                webViewPageFinishedInterface.handlePageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A null description or url is logged as an empty string. The screen's callback still
            // receives the raw values.
            RVSLog.logWarning(TAG, String.format("error %d \"%s\" url=%s", errorCode, StringEx.strDef(description, ""), StringEx.strDef(failingUrl, "")));
            if (webViewErrorInterface != null) {
                webViewErrorInterface.handleWebViewError(view, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors of sub-resources (pictures, scripts) do not break the page.
            if (request == null || !request.isForMainFrame()) {
                return;
            }
            // The error code is 0 when there is no error object. Main-frame errors are passed on
            // to the older overload, so logging and reporting happen in one place.
            String description = (error != null && error.getDescription() != null) ? error.getDescription().toString() : "";
            int code = (error != null) ? error.getErrorCode() : 0;
            onReceivedError(view, code, description, request.getUrl() != null ? request.getUrl().toString() : null);
        }
    }

    private class OwnWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (webViewProgressInterface != null) {
                webViewProgressInterface.handleProgressChanged(view, newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            // Returning false tells the WebView that the callback will not be used, so the page's
            // request ends at once.
            BaseActivity activity = getOwnerActivity();
            if (activity == null || !BaseActivity.isActivityValid(activity)) {
                return false;
            }
            // An unanswered earlier request gets null, which ends it, before the new callback
            // takes its place.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;

            Intent chooserIntent = null;
            // If the page's parameters give no intent, or creating one throws, the fallback lets
            // the user pick any openable file.
            try {
                if (fileChooserParams != null) {
                    chooserIntent = fileChooserParams.createIntent();
                }
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
            if (chooserIntent == null) {
                chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
                chooserIntent.setType("*/*");
            }
            // In multiple mode the picker may return several files in ClipData, and
            // processActivityResult reads those.
            if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // When the chooser cannot start, the stored callback is dropped and false is returned,
            // so the WebView ends the request itself.
            if (!BaseActivity.safeStartIntentForResult(activity, Intent.createChooser(chooserIntent, "Выбор файла"),
                    PermissionIntentCallbackCodes.OWN_WEB_VIEW_INPUT_FILE_REQUEST_CODE, TAG + ":file chooser")) {
                filePathCallback = null;
                return false;
            }
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The request is stored first so that every branch below answers it through
            // doGeolocationCallback.
            geolocationOrigin = origin;
            geolocationCallback = callback;

            BaseActivity activity = getOwnerActivity();
            if (activity == null || !BaseActivity.isActivityValid(activity)) {
                // Without a live activity, the request is denied and the answer is not retained.
                doGeolocationCallback(false, false);
                return;
            }

            // Either fine or coarse permission is enough.
            if (hasLocationPermission()) {
                geolocationPermissionAllowed = true;
                continueGeolocationWithPermission(activity);
            } else {
                geolocationPermissionAllowed = false;
                // The answer arrives in the activity's onRequestPermissionsResult, which must pass
                // it to processRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        PermissionIntentCallbackCodes.PERMISSION_FOR_GEOLOCATION_FOR_BROWSER);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            // The page withdrew its request. Dropping the pending state means a late answer finds
            // nothing to invoke, and onResume stops waiting.
            geolocationOrigin = null;
            geolocationCallback = null;
            waitingForGeolocationSettings = false;
        }
    }

    private boolean hasLocationPermission() {
        Context context = getContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Permission granted: answer at once when location is on, otherwise open the location
     * settings and answer when the screen comes back (doOnResume of the web screen).
     */
    private void continueGeolocationWithPermission(Activity activity) {
        // With location already on, the request is allowed right away. retain=false means the
        // WebView will ask again next time.
        if (geolocationAvailable()) {
            doGeolocationCallback(true, false);
            return;
        }
        // The flag is set before the settings screen opens. If the screen cannot be started, the
        // flag is cleared and the request is denied.
        waitingForGeolocationSettings = true;
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!BaseActivity.safeStartIntent(activity, settingsIntent, TAG + ":location settings")) {
            waitingForGeolocationSettings = false;
            doGeolocationCallback(false, false);
        }
    }

    /**
     * True when a location provider is switched on.
     */
    public boolean geolocationAvailable() {
        try {
            // Either the GPS provider or the network provider being on counts as available. Any
            // exception counts as not available.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return false;
            }
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            return false;
        }
    }

    /**
     * Answers the page's pending geolocation request (once).
     */
    public void doGeolocationCallback(boolean allow, boolean retain) {
        // The fields are read and cleared before the call, so a repeated call, for example from
        // onResume after the request was already answered, invokes nothing.
        GeolocationPermissions.Callback callback = geolocationCallback;
        String origin = geolocationOrigin;
        geolocationCallback = null;
        geolocationOrigin = null;
        if (callback != null) {
            try {
                callback.invoke(origin, allow, retain);
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
        }
    }

    /**
     * @return true when the result was the one of this view's location request
     */
    public boolean processRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are left for the screen to handle.
        if (requestCode != PermissionIntentCallbackCodes.PERMISSION_FOR_GEOLOCATION_FOR_BROWSER) {
            return false;
        }
        boolean granted = false;
        if (grantResults != null) {
            // One granted entry is enough, whether fine or coarse. An empty or null array, as when
            // the request is cancelled, counts as denied.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
        }
        geolocationPermissionAllowed = granted;
        if (!granted) {
            doGeolocationCallback(false, false);
            return true;
        }
        // Without an owner activity the settings screen cannot be opened, so the answer follows
        // the current provider state.
        BaseActivity activity = getOwnerActivity();
        if (activity == null) {
            doGeolocationCallback(geolocationAvailable(), false);
        } else {
            continueGeolocationWithPermission(activity);
        }
        return true;
    }

    /**
     * @return true when the result was the one of this view's file chooser
     */
    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        // Both file-chooser request codes are claimed. A result is consumed, returning true, even
        // when no request is pending.
        if (requestCode != PermissionIntentCallbackCodes.OWN_WEB_VIEW_INPUT_FILE_REQUEST_CODE
                && requestCode != PermissionIntentCallbackCodes.OWN_WEB_VIEW_FILECHOOSER_RESULTCODE) {
            return false;
        }
        // The callback is taken and cleared first, so each result is delivered only once.
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback == null) {
            return true;
        }

        // A cancelled pick or missing data leaves results null, which the WebView treats as a
        // cancelled choice.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multiple pick arrives in ClipData and is preferred over getData. For example,
            // three files give a ClipData count of 3 and a three-element array.
            if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; i++) {
                    results[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        callback.onReceiveValue(results);
        return true;
    }
}
