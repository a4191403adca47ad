/*
 * Shows one of three stacked panels on the contacts screen: a web page for the start-page
 * application, an admin start page, or a "no info" message. onCreateView inflates the layout once
 * and keeps it via setTotalView, and initAllViews binds a WebAppUrlController and an
 * AdminStartpageController to their views. On each resume, on certain catalog-change messages and
 * from the admin controller's callback, invalidateStartPageAccordingToIni picks a mode from
 * MarketAppInfo, toggles the panels through showLayouts and reloads a controller only when the
 * mode changed. The stored currentStartPageMode then decides which controller receives back
 * presses, activity results, handler messages and log requests.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.AdminStartpageController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.WebAppUrlController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OwnWebView;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Fragment, содержащий в "контактах" info brandpage для той версии приложения, что в данный момент
 */
public class BrandpageFragment extends BaseFragment implements View.OnClickListener, Handler.Callback {

    // Initial value differs from every real mode, so the first invalidation always reloads
    private int currentStartPageMode = -1000;

    /**
     * Mode values stored in currentStartPageMode and compared by showLayouts and every dispatch
     * method; -1 selects the no-info panel.
     */
    public static final int START_PAGE_NO_INFO = -1;

    public static final int START_PAGE_ADMIN_HOMEPAGE = 0;

    public static final int START_PAGE_APPLICATION = 1;

    /**
     * Drives the web view on the application panel. It is null until initAllViews has run, so each
     * user checks it and logs a warning instead of calling it.
     */
    private WebAppUrlController appUrlController;

    /**
     * Bound to the admin panel views; its callback re-runs mode selection when it reports the
     * admin page is not enabled.
     */
    private AdminStartpageController adminStartpageController;

    private LinearLayout layoutNoInfoPage;
    private LinearLayout layoutAdminPage;
    private LinearLayout layoutApplicationPage;
    private TextView noInfoMessageText;

    /**
     * Read from the start arguments under "tab_name", written back by doSaveStateToBundle and
     * passed to the activity whenever the tab needs redrawing.
     */
    private String tabName;

    /**
     * Stops initAllViews from binding the same view twice; onCreateView clears it before each
     * fresh inflate.
     */
    private boolean viewsReady = false;

    /**
     * Binds this fragment's controllers to a freshly inflated view. It returns at once when
     * already done or when the view is null. The activity must be a ContactsMainMenuActivity,
     * because it is cast to that type at the end.
     */
    public void initAllViews(View view, Bundle savedInstanceState) {
        if (viewsReady) return;
        if (view==null) return;
        Bundle arguments = getStartArguments(savedInstanceState);
        if (arguments!=null) {
            // Without arguments tabName stays null; doSaveStateToBundle then stores an empty
            // string.
            tabName = BundleIntentUtils.getParamFromBundle(arguments, "tab_name","");
        }
        //// Find layouts
        layoutNoInfoPage = view.findViewById(R.id.fragmentHomePageNoInfoLayout);
        layoutAdminPage = view.findViewById(R.id.fragmentHomePageAdminPageLayout);
        layoutApplicationPage = view.findViewById(R.id.fragmentHomePageApplicationLayout);
        //// Find dummy page
        noInfoMessageText = view.findViewById(R.id.fragmentHomePageNoInfoMessageText);
        // The no-info text uses the app's default typeface and the messages text size, centred.
        FontController.setDefaultTypefaceToView(noInfoMessageText, getParentBaseActivity());
        float messages_text_sp = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        FontController.setTextSizeToView(noInfoMessageText, messages_text_sp);
        noInfoMessageText.setIncludeFontPadding(false);
        FontController.invalidateCenterTextInView(noInfoMessageText, getParentBaseActivity());
        //// Find application page with web-view
        ProgressBar progressBar = view.findViewById(R.id.fragmentHomePageApplicationLoadingProgressBar);
        if (progressBar!=null) progressBar.setVisibility(View.GONE);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.fragmentHomePageApplicationSwipeRefreshLayout);
        ImageView progressImageView = view.findViewById(R.id.fragmentHomePageApplicationProgressImageView);
        progressImageView.setVisibility(View.GONE);
        OwnWebView webView = view.findViewById(R.id.fragmentHomePageApplicationWebView);
        ScrollView webErrorLayout = view.findViewById(R.id.fragmentHomePageApplicationWebErrorLayout);
        ImageView webErrorImg = view.findViewById(R.id.fragmentHomePageApplicationWebErrorImg);
        TextView webErrorCaptionText = view.findViewById(R.id.fragmentHomePageApplicationWebErrorCaptionText);
        TextView webErrorText = view.findViewById(R.id.fragmentHomePageApplicationWebErrorText);
        Button btnRetry = view.findViewById(R.id.fragmentHomePageApplicationWebBtnRetry);
        Button btnNetSettings = view.findViewById(R.id.fragmentHomePageApplicationWebBtnNetSettings);
        Button btnSendLog = view.findViewById(R.id.fragmentHomePageApplicationWebBtnSendLog);
        // The error panel starts hidden and is handed to appUrlController in setViews below.
        webErrorLayout.setVisibility(View.GONE);
        // The URL, own URLs, caption and default application come from MarketAppInfo;
        // setUrlsAndTitle applies the same four values again each time the mode switches to
        // application, so later catalog changes reach the page.
        appUrlController = new WebAppUrlController(
                MarketAppInfo.getStartPageUrl(),
                MarketAppInfo.getStartPageOwnUrls(),
                "STARTPAGE", true, false,
                MarketAppInfo.getStartPageCaption(),
                null,null,
                MarketAppInfo.getDefaultApplication(),
                null,null,null,false
        );
        appUrlController.setHideAppImageByDef(true);
        appUrlController.setViews(getParentBaseActivity(), webView,
                webErrorLayout, webErrorImg, webErrorCaptionText, webErrorText, btnRetry, btnNetSettings, btnSendLog,
                progressImageView, swipeRefreshLayout, false, this
        );
        //// Find admin start-page
        ScrollView scrollView = view.findViewById(R.id.fragmentHomePageAdminPageScrollView);
        //// Find other admin start-page views
        ImageView iconImgView = view.findViewById(R.id.fragmentHomePageAdminIconImgView);
        TextView iconDescriptionText = view.findViewById(R.id.fragmentHomePageAdminIconDescriptionText);
        LinearLayout urlsLayout = view.findViewById(R.id.fragmentHomePageAdminPageUrlsLayout);
        //// Create admin
        adminStartpageController = new AdminStartpageController(
                new AdminStartpageController.DoOnAdminPageNotEnabledInterface() {
                    @Override
                    public void doOnAdminPageNotEnabled() {
                        // Re-evaluates the mode, which hides the admin panel unless its mode is
                        // chosen again.
                        invalidateStartPageAccordingToIni();
                    }
                }
        );
        adminStartpageController.setViews( getParentBaseActivity(),scrollView, iconImgView, iconDescriptionText, urlsLayout);
        //// Redraw tab panels
        ((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(tabName, "brandpage_create");
        // Set last, so if an earlier step throws, the next call with this view tries the whole
        // binding again.
        viewsReady = true;

    }

    // Constructor
    public BrandpageFragment() { super(); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long log_d1 = RVS.logLoadTest("BF.onActivityCreated>", 0);
        RVS.logLoadTest("BF.onActivityCreated<", log_d1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view that is already held is returned after invalidateTotalView instead of being
        // inflated again, so the same web view and controllers stay in use.
        if (getTotalView() == null) {
            View view = inflater.inflate(R.layout.fragment_home_page, container, false);
            // Cleared so initAllViews binds the new view rather than returning early.
            viewsReady = false;
            setTotalView(view);
            initAllViews(view, savedInstanceState);
        } else {
            invalidateTotalView();
        }
        return getTotalView();
    }

    @Override
    public boolean handleBackPressed() {
        // In application mode the web controller may consume the back press; otherwise, or when it
        // declines, the base class handles it.
        if (currentStartPageMode==START_PAGE_APPLICATION) {
            if (appUrlController != null) {
                if (appUrlController.handleBackPressed()) return true;
            } else {
                RVS.logNullControllerWarning("appUrlController", "brand.handleBackPressed");
            }
        }
        return super.handleBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the web controller only while the application panel is shown; in the other
        // modes they reach only the base class.
        if (currentStartPageMode==START_PAGE_APPLICATION) {
            if (appUrlController != null) {
                if (appUrlController.ownProcessActivityResult(requestCode, resultCode, data)) return;
            } else {
                RVS.logNullControllerWarning("appUrlController", "brand.onActivityResult");
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees every message first; if it consumes one, no controller gets it.
        if (super.handleMessage(msg)) return true;
        // True only for RM_CATALOG_CHANGED with a non-null object. If the object is or contains
        // the home-page settings, the mode changes only when the admin page is shown and should no
        // longer be. Otherwise the object must be or contain the default application while in
        // application mode, and the admin home page must not be both wanted and backed by a start
        // page. Example: application mode, default application changed, needToShowAdminHomePage()
        // false gives !(false && …) = true, so the mode is re-evaluated.
        boolean needToChangeStartPage = (msg.what==RVSHandler.RM_CATALOG_CHANGED) && (msg.obj!=null) &&
                (
                        (Element.equalOrContains(msg.obj, MarketAppInfo.applicationHomePageSettings)) ? (
                                (currentStartPageMode==START_PAGE_ADMIN_HOMEPAGE) &&
                                        !(MarketAppInfo.needToShowAdminHomePage() && MarketAppInfo.adminHomePageAvailable())
                        ) : (
                                (Element.equalOrContains(msg.obj, MarketAppInfo.getDefaultApplication())) &&
                                (currentStartPageMode==START_PAGE_APPLICATION) &&
                                        !(MarketAppInfo.needToShowAdminHomePage() && MarketAppInfo.hasStartPage())
                        )
                );
        // A message that triggers a mode change is not forwarded and the method returns false.
        if (needToChangeStartPage) {
            invalidateStartPageAccordingToIni();
        } else {
            // The message goes only to the controller of the current mode and its result is
            // returned; a null controller is logged and the method falls through to false.
            if (currentStartPageMode==START_PAGE_ADMIN_HOMEPAGE) {
                if (adminStartpageController!=null) return adminStartpageController.doHandleMessage(msg);
                RVS.logNullControllerWarning("adminStartpageController", "brand.handleMessage");
            }
            if (currentStartPageMode==START_PAGE_APPLICATION) {
                if (appUrlController!=null) return appUrlController.doHandleMessage(msg);
                RVS.logNullControllerWarning("appUrlController", "brand.handleMessage");
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(tabName, "brandpage_start");
    }

    @Override
    public void onResume() {
        super.onResume();
        //// Redraw tab panels
        ((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(tabName, "brandpage_resume");
        // Runs on every resume. The first run always reloads because the stored mode starts at
        // -1000; later runs reload only if the start-page availability changed, so an open web
        // page survives tab switches.
        invalidateStartPageAccordingToIni();
    }

    @Override
    public void onClick(View v) {
    }

    public boolean sendOwnLog() {
        // Only the web controller can send a log; any other mode returns false.
        if (currentStartPageMode==START_PAGE_APPLICATION) {
            if (appUrlController != null) {
                return appUrlController.ownSendLog();
            } else {
                RVS.logNullControllerWarning("appUrlController", "brand.sendOwnLog");
            }
        }
        return false;
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo();
    }

    /**
     * Chooses application mode when MarketAppInfo.hasStartPage() is true, otherwise no-info mode
     * with its message.
     */
    private void invalidateStartPageAccordingToIni() {
        int needToShowStartPage;
        String noInfoMess;
        if (MarketAppInfo.hasStartPage()) {
            needToShowStartPage = START_PAGE_APPLICATION;
            noInfoMess = null;
        } else {
            needToShowStartPage = START_PAGE_NO_INFO;
            noInfoMess = "Приложение не доступно";
        }
        // Compared before currentStartPageMode is overwritten at the end; updating it earlier
        // would make every call look unchanged and skip loading.
        boolean pageModeChanged = (needToShowStartPage != currentStartPageMode);
        // Runs on every call, so panel visibility and the message are refreshed even when the mode
        // stays the same.
        showLayouts(needToShowStartPage, noInfoMess);
        if (pageModeChanged) {
            // Example: the first call with a start page gives -1000 != 1, so the URLs are set and
            // loadStartUrl(true) runs. A switch from 1 to -1 matches no case, so the web
            // controller is left as it was and only its panel is hidden.
            switch (needToShowStartPage) {
                case START_PAGE_ADMIN_HOMEPAGE: {
                    if (adminStartpageController != null) {
                        adminStartpageController.reloadValues();
                    } else {
                        RVS.logNullControllerWarning("adminStartpageController", "brand.invalidateStartPageAccordingToIni");
                    }
                    break;
                }
                case START_PAGE_APPLICATION: {
                    if (appUrlController != null) {
                        appUrlController.setUrlsAndTitle(
                                MarketAppInfo.getStartPageUrl(),
                                MarketAppInfo.getStartPageOwnUrls(),
                                MarketAppInfo.getStartPageCaption(),
                                MarketAppInfo.getDefaultApplication()
                        );
                        appUrlController.loadStartUrl(true);
                    } else {
                        RVS.logNullControllerWarning("appUrlController", "brand.invalidateStartPageAccordingToIni");
                    }
                    break;
                }
            }
        }
        currentStartPageMode = needToShowStartPage;
    }

    /**
     * The parameter shadows the field, so the requested mode is shown even before the field is
     * updated. Layouts that are null are skipped.
     */
    private void showLayouts(int currentStartPageMode, String noInfoMess) {
        int countOfVisible = 0;
        if (layoutAdminPage != null) {
            boolean isAdmin = (currentStartPageMode == START_PAGE_ADMIN_HOMEPAGE);
            layoutAdminPage.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            if (isAdmin) countOfVisible++;
        }
        if (layoutApplicationPage != null) {
            boolean isApplication = (currentStartPageMode == START_PAGE_APPLICATION);
            layoutApplicationPage.setVisibility(isApplication ? View.VISIBLE : View.GONE);
            if (isApplication) countOfVisible++;
        }
        boolean noInfoPageNeeded = false;
        if (layoutNoInfoPage != null) {
            // The no-info panel also appears when no other panel became visible, for example for
            // an unknown mode or missing layouts, so the screen is never blank.
            noInfoPageNeeded = (currentStartPageMode == START_PAGE_NO_INFO) || (countOfVisible == 0);
            if (noInfoPageNeeded) {
                // A null or empty message falls back to a default text; when the panel is hidden
                // the text is cleared.
                if (noInfoMess==null || noInfoMess.length()==0) noInfoMess = "Нет данных";
            } else {
                noInfoMess = "";
            }
            if (noInfoMessageText!=null) noInfoMessageText.setText(noInfoMess);
            layoutNoInfoPage.setVisibility(noInfoPageNeeded ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void doSaveStateToBundle(Bundle target) {
        if (target == null) return;
        // Any exception from writing the bundle is swallowed, so saving state cannot fail here.
        try {
            BundleIntentUtils.putParamToBundle(target, "tab_name", StringEx.strDef(tabName,""));
        } catch (Exception ex ) {}
    }

    @Override
    public String getFragmentCurrentStateDescription() {
        // The report becomes "BrandpageFragment>" followed by the web controller's report, or by
        // "no_info" before the controller exists.
        String report_app_html = "no_info";
        if (appUrlController!=null) {
            report_app_html = appUrlController.getReport();
        }
        return String.format("BrandpageFragment>%s", report_app_html);
    }

    /**
     * Fixed tag also returned by getActivityInfoForLast.
     */
    public static String getLastInfo() {
        return "main:brandhomepage";
    }

}
