/*
 * Tab fragment that shows a home page either as a web page in an embedded web view or as a list of
 * links, and picks the mode again on every resume and on every catalog change message.
 * initAllViews wires a WebAppUrlController for web mode and a TalvovanHomepageUrlsController for
 * links, once per inflated view. showHomepage then reads the market and homepage settings,
 * switches the two layouts and feeds the chosen controller. The last type, URL, title and element
 * are kept in fields, so a page reloads only when its start URL changes. Back presses, activity
 * results and log sending reach the web controller only while the type is a web one.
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.TalvovanHomepageUrlsController;
import ru.talvovan.saharprom.controllers.WebAppUrlController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanHomepageSettings;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.OwnWebView;
import ru.talvovan.saharprom.utils.RVSHandler;

public class TalvovanHomepageFragment extends BaseFragment implements Handler.Callback
  , View.OnClickListener
{
  /**
   * Values stored in currentHomepageType; APP and URL are the web types in isTypeWeb, and
   * DEFAULT_NO_INFO means links are shown because no address was found.
   */
  public static final int HOMEPAGE_PAGE_APP = 0;
  public static final int HOMEPAGE_PAGE_URL = 1;
  public static final int HOMEPAGE_PAGE_LINKS = 2;
  public static final int HOMEPAGE_PAGE_DEFAULT_NO_INFO = -1;
  private LinearLayout linksLayout;
  private LinearLayout appLayout;
  private WebAppUrlController appUrlController;
  private TalvovanHomepageUrlsController linksController;
  /**
   * Starts at a value that matches no page type, so until the first showHomepage isTypeWeb is
   * false and no message, back press or result reaches the web controller.
   */
  private int currentHomepageType = -1000;
  /**
   * Start URL of the last shown page; it starts empty, so the first web page with a non-empty
   * address is always loaded.
   */
  private String currentStartUrl = "";
  private String currentOwnUrls = "";
  private String currentAppTitle = "";
  private Element currentAppElement = null;
  private String tabName;
  /**
   * Set at the end of initAllViews and cleared only when onCreateView inflates a new view, so the
   * same view is never wired twice.
   */
  private boolean viewsReady = false;

  @Override
  public boolean handleMessage(Message msg) {
    boolean basicResult = super.handleMessage(msg);
    if (basicResult) return true;

    // Only in web mode does the web controller get the message. A catalog change then re-runs
    // showHomepage, yet false is still returned.
    if ((isTypeWeb(currentHomepageType)) && (appUrlController!=null)) {
      if (appUrlController.doHandleMessage(msg)) {
        return true;
      };
    };
    if (msg.what == RVSHandler.RM_CATALOG_CHANGED) {
      showHomepage();
    };
    return false;
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  protected void doUseParamsFromBundle(Bundle bundle) {
    super.doUseParamsFromBundle(bundle);
    if (bundle==null) return;

    //Получаем название таба
    BundleIntentUtils.ExtendedBundleParamResult tabNameResult = BundleIntentUtils.getExtendedStrParamFromBundle(bundle
      , "tab_name", tabName);
    // The tab name is replaced only when the key is present in the bundle; an absent key keeps the
    // current value.
    if ((tabNameResult!=null)&&(tabNameResult.paramExists)) {
      tabName = tabNameResult.strValue;
    };
  }

  /**
   * Does nothing for a null view or one already wired. The start arguments supply the tab name,
   * defaulting to empty.
   */
  public void initAllViews(View curTotalView, Bundle savedInstanceState) {
    if (viewsReady) return;
    if (curTotalView == null) return;
    Bundle arguments = getStartArguments(savedInstanceState);
    if (arguments!=null) {
      tabName = BundleIntentUtils.getParamFromBundle(arguments, "tab_name"
        , "");
    };

    linksLayout = curTotalView.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
    appLayout = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);

    SwipeRefreshLayout swipeRefreshLayout = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout);
    OwnWebView urlWebView = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
    ScrollView urlWebErrorLayout = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
    ImageView urlWebErrorImg = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg);
    TextView urlWebErrorCaptionText = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText);
    TextView urlWebErrorText = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText);
    Button urlWebBtnRetry = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry);
    Button urlWebBtnNetSettings = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings);
    Button urlWebBtnSendLog = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog);
    ImageView progressImageView = curTotalView.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView);
    if (progressImageView!=null) {
      progressImageView.setVisibility(View.GONE);
    };
    // The error panel and the progress image start hidden.
    urlWebErrorLayout.setVisibility(View.GONE);
    // The web controller starts with empty addresses; the real start URL, own URLs and title
    // arrive later through setUrlsAndTitle in showHomepage.
    appUrlController = new WebAppUrlController("", "", "STARTPAGE", true, false,
      "", null, null,
      null, null, null,  null,  false);
    appUrlController.setHideAppImageByDef(true);
    appUrlController.setViews(
      getParentBaseActivity(), urlWebView, urlWebErrorLayout, urlWebErrorImg, urlWebErrorCaptionText, urlWebErrorText
      , urlWebBtnRetry, urlWebBtnNetSettings, urlWebBtnSendLog
      , progressImageView, swipeRefreshLayout, false
      , this);

    linksController = new TalvovanHomepageUrlsController();
    ScrollView linksUrlsScrollView = curTotalView.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
    LinearLayout linksUrlsLayout = curTotalView.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
    linksController.setViews(getParentBaseActivity(), linksUrlsScrollView, linksUrlsLayout);

    // The cast requires the host to be a ContactsMainMenuActivity; any other host throws a
    // ClassCastException here and in the other tab refresh calls.
    ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
    activity.invalidateTabByFragment(tabName, "talvovan_homepage_create");

    viewsReady = true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    if (getTotalView()==null) {
      // The layout is inflated only on the first call; later calls keep the existing view and only
      // invalidate it, so the controllers and web view stay. viewsReady is reset first so the
      // fresh view gets wired.
      setTotalView(inflater.inflate(R.layout.fragment_talvovan_homepage, container, false));
      viewsReady = false;
      View curTotalView = getTotalView();
      initAllViews(curTotalView, savedInstanceState);
    } else {
      invalidateTotalView();
    };
    return getTotalView();
  }

  @Override
  public void onStart() {
    super.onStart();
    ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
    activity.invalidateTabByFragment(tabName, "talvovan_homepage_start");
  }

  @Override
  public void onResume() {
    super.onResume();

    ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
    activity.invalidateTabByFragment(tabName, "talvovan_homepage_resume");

    // Settings are read again on each resume, so a change made while away shows when the tab
    // returns.
    showHomepage();
  }

  /**
   * For example 0 and 1 give true, while 2, -1 and the initial -1000 give false.
   */
  public boolean isTypeWeb(int typeValue) {
    boolean result = (typeValue==HOMEPAGE_PAGE_APP)||(typeValue==HOMEPAGE_PAGE_URL);
    return result;
  }

  public boolean sendOwnLog() {
    boolean result = false;
    if (isTypeWeb(currentHomepageType)) {
      if (appUrlController!=null) {
        result = appUrlController.ownSendLog();
      } else {
        RVS.logNullControllerWarning("appUrlController","brand.sendOwnLog");
      };
    };
    return result;
  }

  @Override
  public boolean handleBackPressed() {
    // In web mode the web controller gets the back press first; if it returns false or is missing,
    // the base fragment handles it.
    boolean opResult = false;
    if (isTypeWeb(currentHomepageType)) {
      if (appUrlController!=null) {
        opResult = appUrlController.handleBackPressed();
      } else {
        RVS.logNullControllerWarning("appUrlController","brand.handleBackPressed");
        opResult = false;
      };
      if (opResult) {
        return true;
      };
    };
    return super.handleBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean processed = false;
    super.onActivityResult(requestCode, resultCode, data);

    // The base class runs first, then in web mode the web controller may take the result; outside
    // web mode nothing more happens.
    if ((!processed)&&(isTypeWeb(currentHomepageType))) {
      if (appUrlController!=null) {
        processed = appUrlController.ownProcessActivityResult(requestCode, resultCode, data);
      } else {
        RVS.logNullControllerWarning("appUrlController","brand.onActivityResult");
        processed = false;
      };
      if (processed) {
        return;
      };
    };
  }

  /**
   * Chooses the page type, shows one of the two layouts, updates the matching controller and
   * records the new state. Example: with a valid market default application the type is APP and
   * its app_url tag gives both the start and own URLs; if that tag is empty, the type falls back
   * to DEFAULT_NO_INFO and links are shown.
   */
  private void showHomepage() {
    int pageType;
    Element newCurrentAppElement = null;
    String newStartUrl = "";
    String newOwnUrls = "";
    String newAppTitle = "";

    //+ установка видимости слоёв по тому, какая страница должна быть показана
    pageType = HOMEPAGE_PAGE_DEFAULT_NO_INFO;
    //попытка определить тип
    if ((MarketAppInfo.hasValidDefaultApplication())||(TalvovanHomepageSettings.isHomepageApp())) {
      pageType = HOMEPAGE_PAGE_APP;
    } else if (TalvovanHomepageSettings.isHomepageUrl()) {
      pageType = HOMEPAGE_PAGE_URL;
    } else if (TalvovanHomepageSettings.isHomepageLinks()) {
      pageType = HOMEPAGE_PAGE_LINKS;
    };
    boolean isUrl = false;
    boolean isLinks = false;
    if (isTypeWeb(pageType)) {
      isUrl = true;
      //определить адрес и заголовок (если он доступен)
      if (pageType==HOMEPAGE_PAGE_APP) {
        // The market default application is preferred; the homepage app from the settings is used
        // only when it is null.
        Element defaultAppFromMarketAppInfo = MarketAppInfo.getDefaultApplication();
        if (defaultAppFromMarketAppInfo !=null) {
          newCurrentAppElement = defaultAppFromMarketAppInfo;
        } else {
          newCurrentAppElement = TalvovanHomepageSettings.getHomepageApp();
        };
        // An element that is not an app leaves the start URL empty, which switches to links below.
        if (Element.isElementApp(newCurrentAppElement)) {
          newStartUrl = newCurrentAppElement.getTagValueFromContent("app_url","");
          newOwnUrls = newCurrentAppElement.getTagValueFromContent("app_url", "");
          newAppTitle = StringEx.strDef(Element.getCaptionForApp(newCurrentAppElement),"");
        };
      } else {
        // A URL homepage has no own URL list, and its title is a fixed caption.
        String homepageUrl = TalvovanHomepageSettings.getHomepageUrl();
        newStartUrl = StringEx.strDef(homepageUrl,"");
        newAppTitle = "Внешняя ссылка";
      };
      if (newStartUrl.length() > 0) {
        //значит можно показывать :)
        isUrl = true;
        isLinks = false;
      } else {
        // без адреса показываются ссылки, тип остаётся неопределённым
        pageType = HOMEPAGE_PAGE_DEFAULT_NO_INFO;
        isUrl = false;
        isLinks = true;
      };
    } else if (pageType==HOMEPAGE_PAGE_LINKS) {
      isLinks = true;
    } else {
      isUrl = false;
      isLinks = true;
    };
    if (linksLayout!=null) {
      linksLayout.setVisibility(isLinks ? View.VISIBLE : View.GONE);
    };
    if (appLayout!=null) {
      appLayout.setVisibility(isUrl ? View.VISIBLE : View.GONE);
    };

    //+ передача данных в контроллеры, необходимость обновить
    if (isLinks) {
      if (linksController!=null) {
        linksController.fillLinks();
      };
    } else if (isUrl) {
      appUrlController.setUrlsAndTitle(newStartUrl, newOwnUrls, newAppTitle
        , newCurrentAppElement);
      //Do load only if new url
      if (!newStartUrl.equals(currentStartUrl)) {
        appUrlController.loadStartUrl(true);
      };
    };
    // Stored after the controllers are updated, so the comparison above saw the previous URL.
    // Links mode stores an empty URL, so returning to a web page later reloads it.
    currentHomepageType = pageType;
    currentStartUrl = newStartUrl;
    currentOwnUrls = newOwnUrls;
    currentAppTitle = newAppTitle;
    currentAppElement = newCurrentAppElement;

    ContactsMainMenuActivity activity = (ContactsMainMenuActivity)getActivity();
    activity.invalidateTabByFragment(tabName, "talvovan_homepage_reload");
  }

  @Override
  public void doSaveStateToBundle(Bundle bundle) {
    // Only the tab name is saved; an exception from the bundle helper is swallowed so the rest of
    // state saving goes on.
    if (bundle==null) return;
    try {
      BundleIntentUtils.putParamToBundle(bundle, "tab_name"
        , StringEx.strDef(tabName,"") );
    } catch (Exception e) {
       // just do nothing
    };
  }

  /**
   * Fixed token returned by getActivityInfoForLast.
   */
  public static String getLastInfo() {return "main:brandhomepage";}
  @Override
  public String getActivityInfoForLast() {
    return getLastInfo();
  }

  @Override
  public String getFragmentCurrentStateDescription() {
    // Gives for example "TalvovanHomepageFragment>state=1|" plus the web controller's report in
    // web mode; in links mode only the state is included.
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("state=%d|",currentHomepageType));
    if (isTypeWeb(currentHomepageType)) {
      if (appUrlController!=null) {
        sb.append(appUrlController.getReport());
      };
    };
    String result = String.format( "TalvovanHomepageFragment>%s", sb.toString()
    );
    return result;
  }

  /**
   * Puts the tab name under "tab_name", the key read back by initAllViews and
   * doUseParamsFromBundle.
   */
  public static TalvovanHomepageFragment newInstance(String tabName) {
    Bundle bundle = new Bundle();
    bundle.putString("tab_name", tabName);
    TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
    fragment.setArguments(bundle);

    return fragment;
  }
}
