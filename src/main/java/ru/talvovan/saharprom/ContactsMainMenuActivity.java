/*
 * Builds the main screen from one ordered list of tab codes, so a code's index in tabCodes is both
 * its place in the tab row and its pager position. The start page is in that list only when
 * canShowHomepage allows it. Tab changes come from launchFragment (start arguments, new intents,
 * back, the navigation helpers) or from the pager's page callback. Both paths end in
 * selectTabWithoutLaunch, which sets lockTabListener while the tab row changes its selection, and
 * launchFragment ignores calls while that flag is set. currentFragmentCode is the shared state
 * read by the options menu, the title, back handling and saved state. A static map remembers which
 * tab a channel or conversation was opened from.
 */
package ru.talvovan.saharprom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.ApplicationSettingsRepresentationController;
import ru.talvovan.saharprom.controllers.CustomTabsController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.listadapters.ContactsMainMenuPagerAdapter;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ActivityNavigator;
import ru.talvovan.saharprom.utils.BackgroundKeepStatusReceiver;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.OnClearFromRecentService;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TalvovanHomepageSettings;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * The main screen: the start page (when allowed), contacts, messages, channels and services tabs
 * in a pager, with the row of tab indicators above it.
 */
public class ContactsMainMenuActivity extends BaseActivity {

    /**
     * Log tag of every launchFragment and invalidateTabByFragment line below.
     */
    public static final String TAG = "CMMA";

    /**
     * Tab codes: each one is a tag in the tab row and an entry of tabCodes. Stored or incoming
     * codes go through getStartFragmentCode before use, so any other string ends up as the
     * contacts tab.
     */
    public static final String STARTPAGE_FRAGMENT_CODE = "startpage_fragment_code";
    public static final String CONTACTS_FRAGMENT_CODE = "contacts_fragment_code";
    public static final String MESSAGES_HISTORY_FRAGMENT_CODE = "messages_history_fragment_code";
    public static final String FORUMS_FRAGMENT_CODE = "forums_fragment_code";
    public static final String SERVICES_FRAGMENT_CODE = "services_fragment_code";

    /**
     * START_TAB_PARAM is read from the start arguments and from new intents.
     * CLEAR_OTHER_ON_START_PARAM makes onNewIntent recreate the screen. START_TAB_INI_ENTRY is the
     * application-settings key of the user's start tab.
     */
    public static final String START_TAB_PARAM = "start_tab_activity";
    public static final String CLEAR_OTHER_ON_START_PARAM = "contacts_clear_other_on_start";
    public static final String START_TAB_INI_ENTRY = "ini_contacts_main_menu_start_tab_name";

    /**
     * Keys of lastFragmentsByType, one for channels and one for conversations.
     */
    public static final String FORUMS_LAST_FRAGMENT_TYPE = "forums_last_fragment";
    public static final String MESSAGES_LAST_FRAGMENT_TYPE = "messages_last_fragment";

    /**
     * Written by doSaveInstanceState and read first in onCreate, so a recreated screen comes back
     * on the same tab instead of the default one.
     */
    private static final String CURRENT_TAB_STATE = "contacts_main_menu_current_tab";

    /** options of the tab shown: the channels' order, the contacts' font */
    public static final int FORUMS_SORT_BY_DATES_CONTEXT_MENU_OPTION_ID = 10030;
    public static final int FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID = 10031;
    public static final int CONTACTS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID = 10032;

    /** the main tab a channel / a conversation was opened from, to come back to it */
    private static final HashMap<String, String> lastFragmentsByType = new HashMap<>();

    /**
     * Animator of the small icons of the tabs: its cycle is the duration times the repeat count
     * plus one, which AnimationController uses to keep icons of one kind in phase.
     */
    public static class SmallIconAnimator extends ValueAnimator {
        /**
         * Example: a duration of 300 ms with a repeat count of 2 gives 300 * 3 = 900 ms. An
         * infinite or negative repeat count has no total, so one duration is returned.
         */
        public long getTotalCycleTime() {
            int repeat = getRepeatCount();
            if (repeat == ValueAnimator.INFINITE || repeat < 0) {
                return getDuration();
            }
            return getDuration() * (repeat + 1);
        }
    }

    /**
     * Set only inside selectTabWithoutLaunch around the tab row's selection change. While it is
     * set, launchFragment returns at once, so that selection cannot start a second launch.
     */
    boolean lockTabListener = false;

    /**
     * Pager, adapter and tab row are null until onCreate builds them, which is why the methods
     * below check them for null.
     */
    private ViewPager2 viewPager = null;
    private ContactsMainMenuPagerAdapter pagerAdapter = null;
    private CustomTabsController tabsController = null;
    /**
     * Filled once in onCreate. Its order fixes the tab order and the pager positions, so
     * indexOf(code) is the page index.
     */
    private final ArrayList<String> tabCodes = new ArrayList<>();
    /**
     * Null until the first launchFragment. Changed by launchFragment and by the pager's page
     * callback.
     */
    private String currentFragmentCode = null;

    //! ===================== STATIC =====================

    private static Context getCtx() {
        return ApplicationCustom.getAppContext();
    }

    /**
     * Any exception counts as "no homepage", so the start-page tab is then left out and its code
     * maps to contacts.
     */
    public static boolean canShowHomepage() {
        try {
            // the flavour's own start page (its default app or channel), or the server's homepage settings
            return MarketAppInfo.hasStartPage() || TalvovanHomepageSettings.isHomepageAvailable();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            return false;
        }
    }

    /**
     * The server's homepage caption wins over the flavour's start-page caption. strDef supplies
     * "Главная" when no caption came back, including after a logged exception.
     */
    public static String getHomepageCaption() {
        String caption = null;
        try {
            caption = TalvovanHomepageSettings.isHomepageAvailable() ? TalvovanHomepageSettings.getHomepageCaption()
                    : MarketAppInfo.getStartPageCaption();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        return StringEx.strDef(caption, "Главная");
    }

    /** a stored start tab code turned into a code that has a tab on this screen */
    public static String getStartFragmentCode(String storedCode) {
        // Examples: null gives contacts; the start-page code without an allowed homepage gives
        // contacts; "xyz" falls out of the switch and gives contacts. The four other known codes
        // are returned as they are.
        String code = StringEx.strDef(storedCode, CONTACTS_FRAGMENT_CODE);
        switch (code) {
            case STARTPAGE_FRAGMENT_CODE:
                return canShowHomepage() ? STARTPAGE_FRAGMENT_CODE : CONTACTS_FRAGMENT_CODE;
            case CONTACTS_FRAGMENT_CODE:
            case MESSAGES_HISTORY_FRAGMENT_CODE:
            case FORUMS_FRAGMENT_CODE:
            case SERVICES_FRAGMENT_CODE:
                return code;
        }
        return CONTACTS_FRAGMENT_CODE;
    }

    /**
     * Null and unknown codes give "". invalidateTabByFragment matches fragments to tabs by these
     * captions, so the first tab with an equal caption is the one taken.
     */
    public static String getFragmentCaptionFromCode(String code) {
        if (code == null) {
            return "";
        }
        switch (code) {
            case STARTPAGE_FRAGMENT_CODE:
                return getHomepageCaption();
            case CONTACTS_FRAGMENT_CODE:
                return StringEx.safeGetStringFromRes(getCtx(), R.string.action_contacts_name);
            case MESSAGES_HISTORY_FRAGMENT_CODE:
                return StringEx.safeGetStringFromRes(getCtx(), R.string.action_messages_history_name);
            case FORUMS_FRAGMENT_CODE:
                return StringEx.safeGetStringFromRes(getCtx(), R.string.action_forums_name);
            case SERVICES_FRAGMENT_CODE:
                return StringEx.safeGetStringFromRes(getCtx(), R.string.action_services_name);
        }
        return "";
    }

    /**
     * The map is static and shared, hence the lock. With no stored entry, the messages type gives
     * the messages tab and any other type gives the channels tab.
     */
    public static String getLastFragmentByType(String type) {
        synchronized (lastFragmentsByType) {
            String code = lastFragmentsByType.get(type);
            if (code != null) {
                return code;
            }
        }
        return MESSAGES_LAST_FRAGMENT_TYPE.equals(type) ? MESSAGES_HISTORY_FRAGMENT_CODE : FORUMS_FRAGMENT_CODE;
    }

    /**
     * A null code is ignored, so an existing entry is never replaced by null.
     */
    private static void storeLastFragmentByType(String type, String code) {
        if (code == null) {
            return;
        }
        synchronized (lastFragmentsByType) {
            lastFragmentsByType.put(type, code);
        }
    }

    /** the start tab: the server's choice for the homepage settings, otherwise the user's */
    private static String getDefaultStartFragmentCode() {
        // A non-empty server start tab wins. Otherwise the user's setting is read with contacts as
        // its default. Both results are normalised by getStartFragmentCode, so the result always
        // has a tab when the homepage rule allows it.
        String serverCode = null;
        try {
            serverCode = TalvovanHomepageSettings.getStartTabCode();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        if (serverCode != null && serverCode.length() > 0) {
            return getStartFragmentCode(serverCode);
        }
        return getStartFragmentCode(GlobalOptionsController.getOptionStringValue(
                ApplicationSettingsRepresentationController.APPLICATION_SETTINGS_PREFS_NAME, START_TAB_INI_ENTRY, CONTACTS_FRAGMENT_CODE, true));
    }

    //! ===================== LIFECYCLE =====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it already holds false during the base class's own
        // creation.
        needToStoreLast = false;
        super.onCreate(savedInstanceState);
        setContentView(getOwnLayoutInflater(this).inflate(R.layout.activity_contacts_main_menu, null));

        // The list must be complete before initTabs and the adapter read it. A recreated screen
        // starts again from an empty list.
        tabCodes.clear();
        if (canShowHomepage()) {
            tabCodes.add(STARTPAGE_FRAGMENT_CODE);
        }
        tabCodes.add(CONTACTS_FRAGMENT_CODE);
        tabCodes.add(MESSAGES_HISTORY_FRAGMENT_CODE);
        tabCodes.add(FORUMS_FRAGMENT_CODE);
        tabCodes.add(SERVICES_FRAGMENT_CODE);

        // The tab row is built before the pager, so the first page callback and launchFragment
        // already find tabsController.
        initTabs();

        viewPager = findViewById(R.id.contactsMainMenuViewPager);
        pagerAdapter = new ContactsMainMenuPagerAdapter(getSupportFragmentManager(), getLifecycle(), this, tabCodes);
        viewPager.setAdapter(pagerAdapter);
        // With a limit of 1 the pager also creates the pages next to the shown one. This is why
        // invalidateTabByFragment ignores reports from a tab that is not current.
        viewPager.setOffscreenPageLimit(1);
        // A swipe only comes through here. It moves currentFragmentCode, the tab row and the title
        // without going through launchFragment.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The bounds check keeps a stray position from failing in tabCodes.get.
                if (position >= 0 && position < tabCodes.size()) {
                    currentFragmentCode = tabCodes.get(position);
                    selectTabWithoutLaunch(currentFragmentCode);
                    invalidateActionBarForActivity();
                }
            }
        });

        // Start tab priority: the saved current tab, then START_TAB_PARAM of the start arguments,
        // then the server or user default. Each step is tried only when the previous one gave an
        // empty code.
        Bundle args = getStartArguments(savedInstanceState);
        String startCode = null;
        if (savedInstanceState != null) {
            startCode = BundleIntentUtils.getParamFromBundle(savedInstanceState, CURRENT_TAB_STATE, "");
        }
        if (startCode == null || startCode.length() == 0) {
            startCode = BundleIntentUtils.getParamFromBundle(args, START_TAB_PARAM, "");
        }
        if (startCode == null || startCode.length() == 0) {
            startCode = getDefaultStartFragmentCode();
        }
        // fromOutside is false, but when the start tab is at page 0 the pager is already there and
        // setCurrentItem is skipped.
        launchFragment(getStartFragmentCode(startCode), null, false, false, "onCreate");

        // The keep-status alarm and the service that cleans up when the app is swiped away run while the
        // main screen lives.
        BackgroundKeepStatusReceiver.getInstance();
        startService(new Intent(this, OnClearFromRecentService.class));
    }

    private void initTabs() {
        // The tab row gets the search-panel colour for tabs and the primary colour for the
        // selected one.
        LinearLayout tabsLayout = findViewById(R.id.contactsMainMenuTabsLayout);
        HorizontalScrollView tabsScroll = findViewById(R.id.contactsMainMenuTabsScroll);
        tabsController = new CustomTabsController();
        int backgroundColor = ResImages.safeGetColorFromResById(this, R.color.colorSearchPanel);
        int selBackgroundColor = ResImages.safeGetColorFromResById(this, R.color.colorPrimary);
        tabsController.initTabController("main_tabs", this, tabsLayout, tabsScroll,
                CustomTabsController.AUTOSIZE_MODE_FIT_TO_SCREEN_EQUAL, selBackgroundColor, backgroundColor);
        ContactsMainMenuTabClickListener clickListener = new ContactsMainMenuTabClickListener(this);
        ContactsMainMenuTabViewFactory viewFactory = new ContactsMainMenuTabViewFactory(this);
        // Every tab shares one click listener and one view factory, both given this activity.
        for (String code : tabCodes) {
            tabsController.addTab(code, clickListener, viewFactory);
        }
        // Recomputed after all tabs are added, because the fit-to-screen-equal mode divides the
        // width among them.
        tabsController.invalidateTabsSize();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        if (BundleIntentUtils.getParamFromIntent(intent, CLEAR_OTHER_ON_START_PARAM, false)) {
            // the application user changed: the main screen starts again from its default tab
            recreate();
            return;
        }
        // An empty code leaves the current tab. A known code is shown with fromOutside true, so
        // the pager jumps without the scroll animation.
        String code = BundleIntentUtils.getParamFromIntent(intent, START_TAB_PARAM, "");
        if (code != null && code.length() > 0) {
            launchFragment(getStartFragmentCode(code), null, false, true, "onNewIntent");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tab widths depend on the screen width in the fit-to-screen mode, so a rotation or size
        // change recomputes them.
        if (tabsController != null) {
            tabsController.invalidateTabsSize();
        }
    }

    @Override
    public void doSaveInstanceState(Bundle outState) {
        // Nothing is saved before the first launch. onCreate then falls back to the start
        // arguments or the default.
        if (outState != null && currentFragmentCode != null) {
            BundleIntentUtils.putParamToBundle(outState, CURRENT_TAB_STATE, currentFragmentCode);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first. The user-change case below only resizes the tabs
        // and still reports the message as not consumed.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (msg != null && msg.what == RVSHandler.RM_APP_USER_CHANGED && tabsController != null) {
            tabsController.invalidateTabsSize();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back order: the current fragment's own handling, then a return to the default start tab,
        // and only on that tab the default back behaviour.
        Fragment current = getCurrentFragment();
        if (current instanceof BaseFragment && ((BaseFragment) current).handleBackPressed()) {
            return;
        }
        // Computed at each press, so it follows the current server and user settings rather than
        // the tab the screen started on.
        String defaultCode = getDefaultStartFragmentCode();
        if (currentFragmentCode != null && !currentFragmentCode.equals(defaultCode)) {
            launchFragment(defaultCode, null, false, false, "back");
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected boolean isMainScreen() {
        return true;
    }

    @Override
    protected String getCurrentMainTabCode() {
        return currentFragmentCode;
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // Example: "…ContactsMainMenuActivity@1a2b tab=forums_fragment_code", or "tab=(null)"
        // before any launch.
        return String.format("%s tab=%s", toString(), StringEx.strDef(currentFragmentCode, "(null)"));
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // The title is the caption of the current tab, so it follows both launches and swipes.
        if (currentFragmentCode != null) {
            setTitleForActivity(getFragmentCaptionFromCode(currentFragmentCode));
        }
        invalidateOptionalLayoutIfPossible();
    }

    //! ===================== TABS =====================

    private Fragment getCurrentFragment() {
        // Null before the first launch. Otherwise the adapter is asked for the page at the code's
        // index, and only a page that already exists is returned.
        if (pagerAdapter == null || currentFragmentCode == null) {
            return null;
        }
        return pagerAdapter.getItemIfExists(tabCodes.indexOf(currentFragmentCode));
    }

    private void selectTabWithoutLaunch(String code) {
        // Does nothing before initTabs and for a null code.
        if (tabsController == null || code == null) {
            return;
        }
        // Skipping an already selected tab avoids a needless selection change and its listener
        // call.
        if (code.equals(tabsController.getCurrentTabTag())) {
            return;
        }
        // The finally block clears the lock even if the selection throws, otherwise every later
        // launchFragment would be ignored.
        lockTabListener = true;
        try {
            tabsController.setSelectedTabByTag(code);
        } finally {
            lockTabListener = false;
        }
    }

    /**
     * Shows the tab of a fragment code. Parameters go to the fragment when it already exists.
     * The channels and messages tabs are remembered as the last tab of their kind; fromOutside
     * switches the pager without its scroll; addToHistory is not used.
     */
    public void launchFragment(String fragmentCode, HashMap<String, String> params, boolean addToHistory, boolean fromOutside, String callerInfo) {
        // A launch started by the tab row's own selection change is dropped here.
        if (lockTabListener) {
            return;
        }
        RVSLog.logInfo(TAG, String.format("launchFragment %s < %s", StringEx.strDef(fragmentCode, "(null)"), StringEx.strDef(callerInfo, "(null)")));
        // Codes without a tab, such as the start page when the homepage is hidden, are logged and
        // ignored. Callers with stored or outside codes pass them through getStartFragmentCode
        // first.
        int index = tabCodes.indexOf(fragmentCode);
        if (index < 0) {
            RVSLog.logWarning(TAG, "launchFragment ! no tab for " + fragmentCode);
            return;
        }
        // Parameters reach only a page the adapter has already created. For a page not created yet
        // they are not kept.
        if (params != null && pagerAdapter != null) {
            Fragment existing = pagerAdapter.getItemIfExists(index);
            if (existing instanceof BaseFragment) {
                ((BaseFragment) existing).setParamsToFragment(params);
            }
        }
        // Set before the pager moves, so the page callback finds the same code and its
        // selectTabWithoutLaunch returns early.
        currentFragmentCode = fragmentCode;
        selectTabWithoutLaunch(fragmentCode);
        if (viewPager != null && viewPager.getCurrentItem() != index) {
            // An in-app switch scrolls smoothly, while a switch from an intent jumps.
            viewPager.setCurrentItem(index, !fromOutside);
        }
        // Only the channels and messages tabs are remembered, each under its own kind, for
        // getLastFragmentByType.
        if (FORUMS_FRAGMENT_CODE.equals(fragmentCode)) {
            storeLastFragmentByType(FORUMS_LAST_FRAGMENT_TYPE, fragmentCode);
        } else if (MESSAGES_HISTORY_FRAGMENT_CODE.equals(fragmentCode)) {
            storeLastFragmentByType(MESSAGES_LAST_FRAGMENT_TYPE, fragmentCode);
        }
        invalidateActionBarForActivity();
    }

    /** a tab fragment reports itself shown (tabName is its caption): its tab gets selected */
    public void invalidateTabByFragment(String tabName, String callerInfo) {
        // The fragment is identified by its caption, through getFragmentCaptionFromCode. An
        // unmatched caption changes nothing.
        if (tabName == null) {
            return;
        }
        for (String code : tabCodes) {
            if (tabName.equals(getFragmentCaptionFromCode(code))) {
                // the pager also starts the tabs next to the shown one: only the shown one selects its tab
                if (!code.equals(currentFragmentCode)) {
                    RVSLog.logInfo(TAG, String.format("invalidateTabByFragment %s ignored < %s", code, StringEx.strDef(callerInfo, "(null)")));
                    return;
                }
                selectTabWithoutLaunch(code);
                return;
            }
        }
    }

    /**
     * Both the code and the pager position must agree. During a smooth scroll started by
     * launchFragment the code already changed but the position may not have.
     */
    public boolean isFragmentNowVisible(String fragmentCode) {
        return fragmentCode != null && fragmentCode.equals(currentFragmentCode) && viewPager != null
                && viewPager.getCurrentItem() == tabCodes.indexOf(fragmentCode);
    }

    //! ===================== OPTIONS =====================

    @Override
    public void fillLocalContextMenuItems(ArrayList<Integer> menuItems) {
        // All four options are always offered. isOptionVisible then hides those that do not belong
        // to the current page.
        menuItems.add(R.id.action_hide_offline);
        menuItems.add(CONTACTS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID);
        menuItems.add(FORUMS_SORT_BY_DATES_CONTEXT_MENU_OPTION_ID);
        menuItems.add(FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID);
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case R.id.action_hide_offline:
            case CONTACTS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID:
                // The contact options show only while the current page is a ContactListActivity,
                // and the channel sort options only while it is a ForumsActivity.
                return getCurrentFragment() instanceof ContactListActivity;
            case FORUMS_SORT_BY_DATES_CONTEXT_MENU_OPTION_ID:
            case FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID:
                return getCurrentFragment() instanceof ForumsActivity;
        }
        return super.isOptionVisible(optionId);
    }

    @Override
    public boolean optionMustBeChecked(int optionId) {
        switch (optionId) {
            case R.id.action_hide_offline:
                return GlobalOptionsController.getOptionBooleanValue(ContactListActivity.CONTACT_LIST_SETTINGS_INI_SECTION,
                        ContactListActivity.HIDE_OFFLINE_CONTACTS_TAG, false, true);
            case FORUMS_SORT_BY_DATES_CONTEXT_MENU_OPTION_ID:
                // The casts rely on the sort options being asked about only while isOptionVisible
                // holds, i.e. while the current page is a ForumsActivity.
                return !((ForumsActivity) getCurrentFragment()).isSortingModeByUser();
            case FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID:
                return ((ForumsActivity) getCurrentFragment()).isSortingModeByUser();
        }
        return super.optionMustBeChecked(optionId);
    }

    @Override
    public String getOptionCaptionById(int optionId) {
        switch (optionId) {
            case R.id.action_hide_offline:
                return StringEx.safeGetStringFromRes(this, R.string.action_hide_offline_contacts);
            case CONTACTS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID:
                return StringEx.safeGetStringFromRes(this, R.string.action_font_adjustment);
            case FORUMS_SORT_BY_DATES_CONTEXT_MENU_OPTION_ID:
                return StringEx.safeGetStringFromRes(this, R.string.action_forums_sort_by_dates);
            case FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID:
                return StringEx.safeGetStringFromRes(this, R.string.action_forums_sort_by_user_order);
        }
        return super.getOptionCaptionById(optionId);
    }

    @Override
    public ViewWithNeededWidth getViewForOptionById(int optionId) {
        switch (optionId) {
            case R.id.action_hide_offline:
            case CONTACTS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID:
            case FORUMS_SORT_BY_DATES_CONTEXT_MENU_OPTION_ID:
            case FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID:
                // The four local options share one row builder. A checked option gets the
                // "vmg_menu_tick" image name, others none.
                return getViewForContextOption(optionId, needTopDivider(optionId), prevItemExists(optionId), nextItemExists(optionId),
                        optionMustBeChecked(optionId) ? "vmg_menu_tick" : null);
        }
        return super.getViewForOptionById(optionId);
    }

    @Override
    public boolean processOptionClick(int optionId) {
        switch (optionId) {
            case R.id.action_hide_offline:
                ((ContactListActivity) getCurrentFragment()).changeOfflineContactsVisibility();
                return true;
            case CONTACTS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID:
                FontAdjustmentActivity.startForType(this, FontAdjustmentRepresentationController.FONT_ADJUSTMENT_FOR_CONTACTS, "cmma:font_adjustment");
                return true;
            case FORUMS_SORT_BY_DATES_CONTEXT_MENU_OPTION_ID:
            case FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID:
                ((ForumsActivity) getCurrentFragment()).setSortingMode(optionId == FORUMS_SORT_BY_USER_ORDER_CONTEXT_MENU_OPTION_ID);
                return true;
        }
        return super.processOptionClick(optionId);
    }

    //! ===================== NAVIGATION =====================

    private HashMap<String, String> getGoBackParams(boolean goBack, String goBackTag) {
        // Without goBack the element tab gets null params. With it, it gets "from_default" and the
        // given tag, both "true".
        if (!goBack) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("from_default", "true");
        params.put(goBackTag, "true");
        return params;
    }

    /** a channel; (-1, 0) opens the management of the channels */
    public void showOneForum(int id, int catId, boolean goBackToMain) {
        // Remembers the tab the channel was opened from, forums when none is current. It is stored
        // even when nothing is opened below.
        storeLastFragmentByType(FORUMS_LAST_FRAGMENT_TYPE, StringEx.strDef(currentFragmentCode, FORUMS_FRAGMENT_CODE));
        // Any negative id opens the channel management screen instead of a channel.
        if (id < 0) {
            safeStartIntent(this, new Intent(this, ManageForumsActivity.class), "cmma:manage_forums");
            return;
        }
        Element element = ru.talvovan.saharprom.catalog.Container.ensureElementByID(id, catId);
        // A missing element or a channel not allowed for it ends here silently.
        if (element == null || !canShowForumForElement(catId, id)) {
            return;
        }
        ActivityNavigator.showElementTab(this, element, ActivityNavigator.TAB_FORUMS_OF_ELEMENT,
                getGoBackParams(goBackToMain, OtherUserActivity.GO_BACK_TO_FORUMS_TAG));
    }

    public void showMsgsWithUser(int userId, boolean goBackToMain) {
        storeLastFragmentByType(MESSAGES_LAST_FRAGMENT_TYPE, StringEx.strDef(currentFragmentCode, MESSAGES_HISTORY_FRAGMENT_CODE));
        // The last messages tab is stored before the check, so it is kept even for an ignored
        // userId of 0 or less.
        if (userId <= 0 || !canShowMsgsForUser(userId)) {
            return;
        }
        ActivityNavigator.showElementTab(this, ru.talvovan.saharprom.catalog.Container.ensureElementByID(userId, 2),
                ActivityNavigator.TAB_MESSAGES_OF_ELEMENT, getGoBackParams(goBackToMain, OtherUserActivity.GO_BACK_TO_MESSAGES_TAG));
    }

    public void showUserInfo(int userId, boolean goBackToMain) {
        if (userId <= 0 || !canShowInfoForElement(2, userId)) {
            return;
        }
        // The info and marks tabs pass the same messages go-back tag as showMsgsWithUser.
        ActivityNavigator.showElementTab(this, ru.talvovan.saharprom.catalog.Container.ensureElementByID(userId, 2),
                ActivityNavigator.TAB_INFO_OF_ELEMENT, getGoBackParams(goBackToMain, OtherUserActivity.GO_BACK_TO_MESSAGES_TAG));
    }

    public void showUserMarks(int userId, boolean goBackToMain) {
        if (userId <= 0 || !canShowMarksForElement(2, userId, -1)) {
            return;
        }
        ActivityNavigator.showElementTab(this, ru.talvovan.saharprom.catalog.Container.ensureElementByID(userId, 2),
                ActivityNavigator.TAB_MARKS_OF_ELEMENT, getGoBackParams(goBackToMain, OtherUserActivity.GO_BACK_TO_MESSAGES_TAG));
    }

    /** the users catalog, to add contacts (into the given contact group when there is one) */
    public void startUsersCatalogActivity(boolean fromSearch, Element contactGroup) {
        Intent intent = new Intent(this, UsersCatalogActivity.class);
        // The contact group goes as its string form, and only when one is given.
        if (contactGroup != null) {
            BundleIntentUtils.putParamToIntent(intent, UsersCatalogActivity.USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT, Element.getElementAsString(contactGroup));
        }
        if (fromSearch) {
            // "from_default" is set only for a start from the search.
            BundleIntentUtils.putParamToIntent(intent, "from_default", true);
        }
        safeStartIntent(this, intent, "cmma:users_catalog");
    }

    public void startAddApplicationActivity() {
        safeStartIntent(this, new Intent(this, AddApplicationActivity.class), "cmma:add_application");
    }

    public void startCreateTalvovanCommunityActivity() {
        safeStartIntent(this, new Intent(this, CreateTalvovanCommunityActivity.class), "cmma:create_community");
    }
}
