/*
 * Runs the four-mode global search screen (elements, messages, forums, marks). It builds the tab
 * strip, switches between the per-mode search fragments, keeps a history of visited pages for back
 * navigation and saves its state to a Bundle. After construction, initViews stores the views and
 * runs init, which builds the tabs through initTabs and then opens the start mode through
 * launchFragment. On the ViewPager2 path (useViewPager), GlobalSearchFragmentsPagerAdapter
 * supplies the pages and pageHistory records each page selection for doOnBackPressed. Otherwise
 * the tabs come from CustomTabsController or a TabHost, and launchFragment swaps fragments with
 * FragmentManager transactions. currentArea, set by invalidateTabByFragment, gives the action-bar
 * text, and doSaveState writes the mode, search text, checkbox string, default element and
 * history.
 */
package ru.talvovan.saharprom.controllers;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.GlobalSearchFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.listadapters.GlobalSearchFragmentsPagerAdapter;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Receives its tab and pager views in initViews and reaches the host only through
 * parentBaseActivity and the three callback interfaces.
 */
public class GlobalSearchRepresentationController implements View.OnClickListener {
    public final static String TAG = "GSRC";

    /**
     * Bundle keys that doSaveState uses for the current mode, search text and checkbox settings.
     */
    public final static String  GLOBAL_SEARCH_TYPE = "global_search_type",
                                GLOBAL_SEARCH_STRING = "global_search_string",
                                GLOBAL_CHECKBOX_STRING = "global_checkbox_string";

    /**
     * Keys for the encoded default element and the serialised page history, also written by
     * doSaveState.
     */
    public final static String GLOBAL_SEARCH_DEFAULT_ELEMENT = "GLOBAL_SEARCH_DEFAULT_ELEMENT";
    public final static String GLOBAL_SEARCH_PAGE_HISTORY = "GLOBAL_SEARCH_PAGE_HISTORY";

    /**
     * The four mode numbers also serve as ViewPager2 page indices, as keys of the adapter's
     * start-mode map and as the values stored in pageHistory, so their 0..3 order must match the
     * tab order.
     */
    public final static int ELEMENTS_SEARCH_TYPE = 0,   // индекс в списке вкладок
                            MESSAGES_SEARCH_TYPE = 1,
                            FORUMS_SEARCH_TYPE = 2,
                            MARKS_SEARCH_TYPE = 3;

    // названия групп в списке, эти значения используем для установки значения в группу
    public final static String ELEMENTS_SEARCH_GROUP_NAME = "elements_search", // ELEMENTS_SEARCH_TYPE
            MESSAGES_SEARCH_GROUP_NAME = "messages_search", // MESSAGES_SEARCH_TYPE
            FORUMS_SEARCH_GROUP_NAME = "forums_search", // FORUMS_SEARCH_TYPE
            MARKS_SEARCH_GROUP_NAME = "marks_search"; // MARKS_SEARCH_TYPE

    /**
     * Chosen once, when the class is loaded, from the MarketAppInfo flags; it is also the initial
     * value of currentArea.
     */
    public final static String ELEMENTS_SEARCH_AREA_TEXT = (!MarketAppInfo.isRVSCenterOneOrg()&&!MarketAppInfo.isInnerOrgApp() ? "Пользователя, организации, сообщества" : "Сотрудника, отдела, группы, филиала");
    /**
     * Action-bar texts for the other three modes, picked in invalidateTabByFragment by matching
     * the fragment name.
     */
    public final static String MESSAGES_SEARCH_AREA_TEXT = "В переписках";
    public final static String FORUMS_SEARCH_AREA_TEXT = "В каналах";
    public final static String MARKS_SEARCH_AREA_TEXT = "В пометках";

    /**
     * Source of strings, colours, lifecycle and the support FragmentManager given to the pager
     * adapter.
     */
    private BaseActivity parentBaseActivity;

    /**
     * When the pager is not used, selects CustomTabsController over the TabHost;
     * invalidateTabsWidth and invalidateTabByFragment branch on it as well.
     */
    private boolean newTabController = true;

    private TabHost mTabHost;
    private LinearLayout tabsLay = null;
    private HorizontalScrollView tabsScroll = null;
    private CustomTabsController tabsController = null;

    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;

    /**
     * One-shot flag, set just before invalidateTabByFragment changes the TabHost tab in code, so
     * the next onTabChanged clears it instead of launching the fragment again.
     */
    private boolean lockTabListener = false;

    /**
     * Returned by getAreaForActionBar and changed only by invalidateTabByFragment.
     */
    private String currentArea = ELEMENTS_SEARCH_AREA_TEXT;

    /**
     * Tab names in the order the tabs are added; getTabNameForFragment searches it.
     */
    private ArrayList<String> tabNames = new ArrayList<>();

    private GetAvailableWidthInterface getAvailableWidthInterface = null;
    private NeedInvalidateActionBarInterface needInvalidateActionBarInterface = null;

    /**
     * Filled lazily by getOwnFragmentManager and null until then, which is why launchFragment,
     * getCurrentSearchType and getCurrentFragment call that method before using it.
     */
    FragmentManager fragmentManager = null;

    private GetFragmentManagerInterface getFragmentManagerInterface = null;

    /**
     * fragmentContentId is the container the FragmentManager path adds fragments to; searchType is
     * the start mode, used as the first page and the first history entry.
     */
    private int fragmentContentId,
                searchType = -1;
    /**
     * Neither may be null, because init calls length() on both.
     */
    private String startSearchText = "", // стартовая строка поиска
            startCheckBoxStr = ""; // стартовая строка настроек чекбоксов

    /**
     * Handed to fragments as "catId:id", so catId 5 and id 12 give "5:12".
     */
    public Element defaultElement = null;

    private GlobalSearchFragmentsPagerAdapter globalSearchFragmentsPagerAdapter;

    /**
     * Serialised history handed in by the creator and parsed once in initTabs.
     */
    public String initialPageHistoryAsString = "";

    /**
     * Stack of visited page indices with the current page on top; null until the ViewPager branch
     * of initTabs runs.
     */
    private Stack<Integer> pageHistory;

    /**
     * useViewPager selects the ViewPager2 path everywhere; savePageToHistory starts false, so no
     * selection is recorded until initTabs has set the start page.
     */
    private boolean useViewPager = true,
                    savePageToHistory; // признак - сохранять или нет в историю переход на страницу

    /**
     * Only stores the arguments and builds nothing until initViews runs; until then viewPager is
     * null, so getCurrentSearchType returns 0 on the pager path.
     */
    public GlobalSearchRepresentationController(BaseActivity parentBaseActivity, GlobalSearchRepresentationController.GetAvailableWidthInterface getAvailableWidthInterface,
                                                GlobalSearchRepresentationController.NeedInvalidateActionBarInterface needInvalidateActionBarInterface,
                                                GetFragmentManagerInterface getFragmentManagerInterface, int fragmentContentId, int searchType, String startSearchText, String startCheckBoxStr, Element defaultElement, String initialPageHistoryAsString) {
        this.parentBaseActivity = parentBaseActivity;
        this.getAvailableWidthInterface = getAvailableWidthInterface;

        this.needInvalidateActionBarInterface = needInvalidateActionBarInterface;

        this.getFragmentManagerInterface = getFragmentManagerInterface;

        this.fragmentContentId = fragmentContentId;

        this.searchType = searchType;
        this.startSearchText = startSearchText;
        this.startCheckBoxStr = startCheckBoxStr;
        this.defaultElement = defaultElement;
        this.initialPageHistoryAsString = initialPageHistoryAsString;
    }

    /**
     * Supplies the width that TabHost tabs are spread over; without it getAvailableWidth falls
     * back to the activity's screen width.
     */
    public interface GetAvailableWidthInterface{
        int doGetAvailableWidth();
    }

    /**
     * Called through ownInvalidateActionBar when a fragment launched through the FragmentManager
     * asks for an action-bar refresh.
     */
    public interface NeedInvalidateActionBarInterface{
        void doNeedInvalidateActionBar();
    }

    /**
     * Source of the FragmentManager that getOwnFragmentManager caches; it is asked again on each
     * call for as long as it returns null.
     */
    public interface GetFragmentManagerInterface {
        FragmentManager doGetFragmentManager();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Must be called after construction. It stores the views, any of which may be null, and runs
     * init, which builds the tabs and opens the start mode.
     */
    public void initViews(TabHost mTabHost, LinearLayout tabsLay, HorizontalScrollView tabsScroll,
                          TabLayout tabLayout, ViewPager2 viewPager){
        this.mTabHost = mTabHost;
        this.tabsLay = tabsLay;
        this.tabsScroll = tabsScroll;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        init();
    }

    /**
     * Builds the tabs first so that launchFragment finds the pager and adapter in place; only
     * non-empty start strings are passed on as parameters.
     */
    private void init(){
        initTabs();

        // в этом методе только стартуем первый фрагмент
        HashMap<String,String> newParams = new HashMap<>();
        if (startSearchText.length() > 0){
            newParams.put("search_fragment_search_string", startSearchText);
        }
        if (startCheckBoxStr.length() > 0){
            newParams.put("search_fragment_checkbox_string", startCheckBoxStr);
        }
        // The start mode's name comes from getFragmentNameFromSearchType, so launchFragment maps
        // it back to the same index; this first launch asks for a back-stack entry.
        launchFragment(getFragmentNameFromSearchType(searchType), 0, newParams, true);
    }

    /**
     * Maps a mode number to its name string resource; any value other than 1, 2 or 3, including
     * -1, falls back to the elements name.
     */
    public String getFragmentNameFromSearchType(int searchType){
        int resId = R.string.action_global_search_elements;

        switch (searchType){
            case 1:
                resId = R.string.action_global_search_messages;
                break;

            case 2:
                resId = R.string.action_global_search_forums;
                break;

            case 3:
                resId = R.string.action_global_search_marks;
                break;
        }
        return parentBaseActivity.getString(resId);
    }

    /**
     * Gives the start text only to the page of the start mode, so the other pages open empty; with
     * searchType 1, only the messages page gets the text.
     */
    private String getStartSearchStringByType(final int checkType, final String startSearchText){
        if (checkType == searchType){
            return startSearchText;
        }
        else{
            return "";
        }
    }

    private void initTabs(){
        // ViewPager2 path: builds per-mode start info, the adapter and the tab mediator, restores
        // the history, then selects the start page.
        if (useViewPager){
            // Without both views nothing is built and pageHistory stays null, which
            // doOnBackPressed allows for.
            if (viewPager == null || tabLayout == null){
                return;
            }

            // Every page gets the same default element name, for example "5:12", or "" when there
            // is none.
            String startElName = "";
            if (defaultElement != null){
                startElName = String.format("%d%s%d", defaultElement.getCatId(), ':', defaultElement.getId());
            }

            // Only the elements page receives startCheckBoxStr; the other three start with empty
            // checkbox settings.
            GlobalSearchFragmentsPagerAdapter.ModeStartInfo aInfo = new GlobalSearchFragmentsPagerAdapter.ModeStartInfo(getStartSearchStringByType(ELEMENTS_SEARCH_TYPE, startSearchText), startCheckBoxStr, startElName),
                                                            bInfo = new GlobalSearchFragmentsPagerAdapter.ModeStartInfo(getStartSearchStringByType(MESSAGES_SEARCH_TYPE, startSearchText), "", startElName),
                                                            cInfo = new GlobalSearchFragmentsPagerAdapter.ModeStartInfo(getStartSearchStringByType(FORUMS_SEARCH_TYPE, startSearchText), "", startElName),
                                                            dInfo = new GlobalSearchFragmentsPagerAdapter.ModeStartInfo(getStartSearchStringByType(MARKS_SEARCH_TYPE, startSearchText), "", startElName);

            // Keyed by the same mode numbers that serve as page positions.
            HashMap<Integer, GlobalSearchFragmentsPagerAdapter.ModeStartInfo> startModes = new HashMap<>();

            startModes.put(ELEMENTS_SEARCH_TYPE, aInfo);
            startModes.put(MESSAGES_SEARCH_TYPE, bInfo);
            startModes.put(FORUMS_SEARCH_TYPE, cInfo);
            startModes.put(MARKS_SEARCH_TYPE, dInfo);

            // The adapter gets the activity's FragmentManager and lifecycle, not the manager from
            // GetFragmentManagerInterface.
            globalSearchFragmentsPagerAdapter = new GlobalSearchFragmentsPagerAdapter(parentBaseActivity.getSupportFragmentManager(), parentBaseActivity.getLifecycle(), parentBaseActivity, startModes);

            viewPager.setAdapter(globalSearchFragmentsPagerAdapter);

            // The mediator links tabs to pages. The strategy sets nothing on a tab, because after
            // attach creates the tabs, the loop below gives each one its custom view.
            new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position) {

                }
            }).attach();

            // восстанавливаем историю страниц и добавляем в нее стартовую страницу
            pageHistory = StringEx.getIntegerStackFromString(initialPageHistoryAsString);
            // Pushes the start mode only if it is not already on top: a restored [0,2] with
            // searchType 2 stays [0,2], while searchType 1 gives [0,2,1]. A null or empty result
            // starts a fresh stack.
            boolean pushStartSearchType = true;
            if (pageHistory == null || pageHistory.size() == 0){
                pageHistory = new Stack<>();
            }
            else{
                pushStartSearchType = pageHistory.lastIndexOf(searchType) != pageHistory.size() - 1;
            }
            if (pushStartSearchType){
                pageHistory.push(searchType);
            }

            // This jump happens before the callback is registered and while savePageToHistory is
            // still false, so the start selection is not pushed a second time; the flag is
            // switched on only after registration.
            viewPager.setCurrentItem(searchType, false);

            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // Each later page change, whether by swipe, tab tap or launchFragment, is
                    // pushed; doOnBackPressed turns the flag off while it navigates.
                    if (savePageToHistory){
                        pageHistory.push(position);
                    }
                }
            });

            savePageToHistory = true;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            tabLayout.setLayoutParams(layoutParams);

            // Once attach has run, every tab exists, so each one gets the view that the adapter's
            // getTabView returns for its position.
            for (int i = 0; i < tabLayout.getTabCount(); i++){
                TabLayout.Tab aTab = tabLayout.getTabAt(i);
                aTab.setCustomView(globalSearchFragmentsPagerAdapter.getTabView(i));
            }

        }
        else {
            // CustomTabsController path: shows the custom strip and creates one tab per mode, in
            // mode order.
            if (newTabController) {
                if (tabsLay != null) {
                    tabsLay.setVisibility(View.VISIBLE);
                }
                if (tabsScroll != null) {
                    tabsScroll.setVisibility(View.VISIBLE);
                }

                tabsController = new CustomTabsController();

                // Colours for normal and selected tabs, read through ResImages from colour
                // resources.
                int backgroundColor = ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorSearchPanel);
                int selBackgroundColor = ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorPrimary);

                tabsController.initTabController("search_tabs", parentBaseActivity, tabsLay, tabsScroll, 1, backgroundColor, selBackgroundColor);

                // A tab view's tag is its name, which launchFragment maps back to a mode; views
                // without a tag are ignored.
                View.OnClickListener tabsClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null)
                            return;

                        String aTag = (String) v.getTag();
                        if (aTag == null)
                            return;

                        launchFragment(aTag, 0, null, false);
                    }
                };

                // Builds an icon-only tab view with the text hidden and the icon sized to the
                // ResImages defaults; tabName is matched against the four mode names to pick the
                // image, and an unknown name gives an empty image name.
                CommonInterfaces.GetViewForTabInterface viewsFactory = new CommonInterfaces.GetViewForTabInterface() {
                    @Override
                    public LinearLayout doGetViewForTab(String tabName, boolean selectedTab) {
                        if (tabName == null)
                            return null;

                        String resImageName = StringEx.strDef(tabName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_elements)) ? "vmg_search_contacts" :
                                tabName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_messages)) ? "vmg_search_messages" :
                                        tabName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_forums)) ? "vmg_search_forums" : tabName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_marks)) ? "vmg_search_marks" : null, "");

                        Drawable aDrawable = ResImages.getDrawable("@drawable;vmg_empty;" + resImageName);
                        // A mutated copy of the constant state, so state changes on this tab's
                        // icon do not affect other users of the same drawable.
                        aDrawable = aDrawable.getConstantState().newDrawable().mutate();

                        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(parentBaseActivity);

                        View tabView = inflater.inflate(R.layout.custom_tab_indicator, (LinearLayout) null, false);

                        TextView tv = tabView.findViewById(R.id.tabIndicatorText);
                        tv.setVisibility(View.GONE);

                        ImageView tabIconView = (ImageView) tabView.findViewById(R.id.tabIndicatorImg);

                        int imgWidth = ResImages.getInstance().defWidth;
                        int imgHeight = ResImages.getInstance().defHeight;
                        FontController.setNewSizeToImageView(tabIconView, imgWidth, imgHeight);

                        tabIconView.setScaleType(ImageView.ScaleType.FIT_XY);
                        tabIconView.setImageDrawable(aDrawable);

                        LinearLayout resTabBtn = new LinearLayout(parentBaseActivity);
                        resTabBtn.addView(tabView);

                        return resTabBtn;
                    }
                };

                // The four tabs are added in mode order 0..3; tabNames and launchFragment depend
                // on the same four names.
                String newTabTag;
                newTabTag = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_elements);
                tabsController.addTab(newTabTag, tabsClickListener, viewsFactory);
                tabNames.add(newTabTag);

                newTabTag = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_messages);
                tabsController.addTab(newTabTag, tabsClickListener, viewsFactory);
                tabNames.add(newTabTag);

                newTabTag = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_forums);
                tabsController.addTab(newTabTag, tabsClickListener, viewsFactory);
                tabNames.add(newTabTag);

                newTabTag = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_marks);
                tabsController.addTab(newTabTag, tabsClickListener, viewsFactory);
                tabNames.add(newTabTag);

                // Sizes are recalculated once all four tabs exist, then tab 0 is selected.
                tabsController.invalidateTabsSize();

                tabsController.setSelectedTabIndex(0);
            }
            else {
            // TabHost path: hides the custom strip and builds classic TabHost tabs instead.
            if (tabsLay != null) {
                tabsLay.setVisibility(View.GONE);
            }
            if (tabsScroll != null) {
                tabsScroll.setVisibility(View.GONE);
            }

            if (mTabHost != null) {
                // A TabHost taken from a layout needs setup() before any tab can be added.
                mTabHost.setup();
                mTabHost.getTabWidget().setDividerDrawable(R.drawable.search_tab_background);

                addTab(R.string.action_global_search_elements, "@drawable;vmg_empty;vmg_search_contacts");
                addTab(R.string.action_global_search_messages, "@drawable;vmg_empty;vmg_search_messages");
                addTab(R.string.action_global_search_forums, "@drawable;vmg_empty;vmg_search_forums");
                addTab(R.string.action_global_search_marks, "@drawable;vmg_empty;vmg_search_marks");

                // Widths are computed as soon as the four tabs exist, and again in
                // doOnConfigurationChanged.
                invalidateTabsWidth();

                // В этом листенере будем запускать фрагмент по смене вкладки
                mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {
                        // A tab switch made in code by invalidateTabByFragment is absorbed here
                        // once, so the fragment that caused it is not launched again.
                        if (!lockTabListener) {
                            launchFragment(tabId, 0, null, false);
                        } else {
                            lockTabListener = false;
                        }
                    }
                });


            } else {
                RVSLog.logError("GSA", "GlobalSearchActivity.initTabs !!! no tab host !!!");
            }
        }
        }
    }

    /**
     * Builds an icon-only indicator for one TabHost tab, tags the tab with the resource string and
     * records that tag in tabNames so getTabNameForFragment can find it.
     */
    private void addTab(int stringResId, String drawableResName){
        if (mTabHost != null){
            String tabTag = parentBaseActivity.getString(stringResId);
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);

            Drawable aDrawable = ResImages.getDrawable(drawableResName);
            aDrawable = aDrawable.getConstantState().newDrawable().mutate();

            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(parentBaseActivity);

            View tabView = inflater.inflate(R.layout.custom_tab_indicator, mTabHost.getTabWidget(), false);

            TextView tv = (TextView) tabView.findViewById(R.id.tabIndicatorText);
            tv.setVisibility(View.GONE);

            ImageView tabIconView = (ImageView) tabView.findViewById(R.id.tabIndicatorImg);

            int imgWidth = ResImages.getInstance().defWidth;
            int imgHeight = ResImages.getInstance().defHeight;
            FontController.setNewSizeToImageView(tabIconView, imgWidth, imgHeight);

            tabIconView.setScaleType(ImageView.ScaleType.FIT_XY);
            tabIconView.setImageDrawable(aDrawable);

            tabSpec.setIndicator(tabView);
            // All tabs share the tabcontent view; fragments go into fragmentContentId through
            // launchFragment, not through the TabHost.
            tabSpec.setContent(android.R.id.tabcontent);

            mTabHost.addTab(tabSpec);

            tabNames.add(tabTag);

            // The tab just added is the widget's last child, so its background is set here.
            int tabsCount = mTabHost.getTabWidget().getTabCount();
            View child = mTabHost.getTabWidget().getChildAt(tabsCount - 1);
            child.setBackgroundResource(R.drawable.search_tab_background);
        }
        else{
            RVSLog.logError("GSA", "GlobalSearchActivity.addTab !!! no tab host !!!");
        }
    }

    /**
     * Splits the available width among TabHost tabs as layout weights and gives every tab the
     * height of the tallest tab plus 10 dp; with the custom controller it only hands the work to
     * tabsController.
     */
    private void invalidateTabsWidth(){
        RVSLog.logInfo(TAG, ">tabs:gsearch");

        if (newTabController){
            if (tabsController != null){
                tabsController.invalidateTabsSize();
            }
            else{
                RVSLog.logError(TAG, "globalsearch invalidateTabsWidth !!! no tabsController !!!");
            }

            return;
        }


        // First pass: measures each tab and collects the widths, their sum, and the largest width
        // and height; a missing child counts as width 0.
        if (mTabHost != null) {
            int tabsCounts = mTabHost.getTabWidget().getTabCount();
            ArrayList<Integer> psWidth = new ArrayList<>();
            int maxWidth = 0,
                maxHeight = 0,
                totalWidth = 0;
            for (int i = 0; i < tabsCounts; i++) {
                int thisWidth = 0;
                View child = mTabHost.getTabWidget().getChildAt(i);
                if (child != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)child.getLayoutParams();
                    int widthSpec = LinearLayout.LayoutParams.WRAP_CONTENT,
                            heightSpec = LinearLayout.LayoutParams.WRAP_CONTENT;
                    child.measure(widthSpec, heightSpec);
                    int cWidth = child.getMeasuredWidth();
                    int cHeight = child.getMeasuredHeight();
                    if (cWidth > maxWidth)
                        maxWidth = cWidth;
                    if (cHeight > maxHeight)
                        maxHeight = cHeight;

                    thisWidth = cWidth;

                    totalWidth += thisWidth;
                }
                RVSLog.logInfo("GSRC", String.format(">tabs:gsearch %d need %d", i, thisWidth));
                psWidth.add(thisWidth);
            }

            // 10 dp converted to pixels by FontController and added to the tallest measured
            // height.
            int biggerHeight = maxHeight + FontController.getPixelsFromDP(10.0F, parentBaseActivity);

            int screenWidth = getAvailableWidth();
            int freeTabsWidth = screenWidth;

            RVSLog.logInfo(TAG, String.format(">tabs:gsearch max -> %d", maxWidth));
            RVSLog.logInfo(TAG, String.format(">tabs:gsearch screen - %d", screenWidth));
            RVSLog.logInfo(TAG, String.format(">tabs:gsearch total - %d", totalWidth));

            // когда ширина экрана не равна ширине всех вкладок, а также totalWidth > 0
            if ((screenWidth != totalWidth) && (totalWidth > 0)) {
                // avWidth is the even share; the proportional split is used only when the widest
                // tab would not fit in that share.
                float avWidth = ((float)screenWidth / (float)tabsCounts);
                RVSLog.logInfo(TAG, String.format(">tabs:gsearch avwidth -> %d", (int)avWidth));

                boolean proportional = (avWidth < maxWidth);
                int newTabsWidth = 0;

                // Proportional example: screen 600 with widths 100, 150, 200 and 250 (total 700,
                // share 150 < 250) gives 85, 128, 171 and 214 after truncation, 598 in all.
                if (proportional){
                    // делим ширины изходя из процентной доли занимаемую данной вкладки в общей группе
                    for (int i = 0; i < tabsCounts; i++) {
                        int thisWidth = psWidth.get(i);

                        int extraTabTitleWidth = (int)((float)thisWidth * freeTabsWidth / totalWidth);

                        newTabsWidth += extraTabTitleWidth;
                        psWidth.set(i, extraTabTitleWidth);
                    }
                }
                else{
                    // делим ширины на количество вкладок
                    for (int i = 0; i < tabsCounts; i++) {
                        // Even example: screen 1000 with the same widths gives a share of 250,
                        // which is not below the widest tab's 250, so each tab gets 250.
                        int extraTabTitleWidth = (int)avWidth;

                        newTabsWidth += extraTabTitleWidth;
                        psWidth.set(i, extraTabTitleWidth);
                    }
                }

                // остаток = страница минус ширина вкладок группы плюс количество вкладок минус один
                int sp = screenWidth - newTabsWidth + (tabsCounts- 1);
                // Hands back what truncation lost: the proportional example gives sp = 600 - 598 +
                // 3 = 5, one = 1, l = 1, so the widths become 87, 129, 172 and 215; the even
                // example gives sp = 3, one = 0, l = 3, so the first three tabs get 251.
                if (sp > 0){
                    // l is the remainder left after every tab gets one; the first l tabs take one
                    // extra pixel each.
                    int one = (int)((float)sp / (float)tabsCounts),
                        l = sp - tabsCounts * one;


                    RVSLog.logInfo(TAG, String.format(">tabs:gsearch left sp=%d one=%d l=%d", sp, one, l));

                    for (int i = 0; i < tabsCounts; i++) {
                        int oldWidth = psWidth.get(i);

                        int tabWidth = oldWidth + one;
                        if (l > 0){
                            tabWidth++;
                            l--;
                        }

                        RVSLog.logInfo(TAG, String.format(">tabs:gsearch %d w -> %d", i, tabWidth));

                        psWidth.set(i, tabWidth);
                    }
                }
            }

            // Second pass: widths become weights and wF becomes the weight sum, so each tab's
            // share of the strip is its width over wF, keeping the ratios even when wF differs
            // from the screen width.
            int wF = 0;
            for (int i = 0; i < tabsCounts; i++) {
                View child = mTabHost.getTabWidget().getChildAt(i);
                if (child != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)child.getLayoutParams();
                    int cWidth = psWidth.get(i);
                    layoutParams.weight = cWidth;
                    wF += cWidth;

                    RVSLog.logInfo(TAG, String.format(">tabs:gsearch %d w f -> %d", i, cWidth));

                    // Every tab gets the same height: maxHeight plus 10 dp.
                    layoutParams.height = biggerHeight;
                    child.setLayoutParams(layoutParams);
                }
            }
            mTabHost.getTabWidget().setWeightSum(wF);
        }
        else {
            RVSLog.logError("GSRC", "GlobalSearchActivity.invalidateTabsWidth !!! no tab host !!!");
        }
    }

    /**
     * The available width can change with the configuration, so the tab split is done again.
     */
    public void doOnConfigurationChanged(Configuration newConfig){
        invalidateTabsWidth();
    }

    public String getAreaForActionBar(){
        return currentArea;
    }

    /**
     * Fetches and caches the manager on first use; returns null while no callback is set or the
     * callback returns null, and tries again on the next call.
     */
    public FragmentManager getOwnFragmentManager(){
        if (fragmentManager == null){
            if (getFragmentManagerInterface != null){
                fragmentManager = getFragmentManagerInterface.doGetFragmentManager();
            }
        }

        return fragmentManager;
    }

    /**
     * Opens the mode named by fragmentName, which must be one of the four mode names to give a
     * mode index. The method is synchronized on the controller, so two launches never run at the
     * same time.
     */
    public synchronized void launchFragment(String fragmentName, int launchMode, HashMap<String,String> newParams, boolean addToBackStack){
        // парсим имя фрагмента
        int searchMode = -1;
        if (fragmentName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_elements))){
            searchMode = ELEMENTS_SEARCH_TYPE;
        }
        else if (fragmentName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_messages))){
            searchMode = MESSAGES_SEARCH_TYPE;
        }
        else if (fragmentName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_forums))){
            searchMode = FORUMS_SEARCH_TYPE;
        }
        else if (fragmentName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_marks))){
            searchMode = MARKS_SEARCH_TYPE;
        }


        // Pager path: an unknown name does nothing, and back navigation relies on pageHistory
        // rather than the fragment back stack.
        if (useViewPager){
            if ((viewPager != null) && (globalSearchFragmentsPagerAdapter != null)) {
                if (searchMode >=0) {
                    // The bundle carries search_fragment_type with the mode and, when present, the
                    // default element as "catId:id"; newParams are copied in after them.
                    Bundle newBundle = new Bundle();

                    // все нужные параметры пихаем в бандл
                    BundleIntentUtils.putParamToBundle(newBundle, "search_fragment_type", searchMode);
                    if (defaultElement != null) {
                        BundleIntentUtils.putParamToBundle(newBundle, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getCatId(), ':', defaultElement.getId()));
                    }

                    if (newParams != null){
                        for (Map.Entry<String, String> entry : newParams.entrySet()) {
                            BundleIntentUtils.putParamToBundle(newBundle, entry.getKey(), entry.getValue());
                        }
                    }

                    // Reuses the adapter's fragment for this page if it exists, otherwise asks the
                    // adapter to create one; the parameters go in through
                    // setParamsFromExternalBundle, not setArguments.
                    BaseFragment aFragment = (BaseFragment) globalSearchFragmentsPagerAdapter.getItemIfExists(searchMode);
                    if (aFragment == null){
                        aFragment = (BaseFragment) globalSearchFragmentsPagerAdapter.createFragment(searchMode);
                    }
                    if (aFragment != null){
                        aFragment.setParamsFromExternalBundle(newBundle);
                    }

                    // If the page changes, the page callback pushes searchMode to pageHistory;
                    // after that, the action-bar area text is made to follow the name.
                    viewPager.setCurrentItem(searchMode, false);

                    invalidateTabByFragment(fragmentName);
                }
            }

            return;
        }


        try {
            getOwnFragmentManager(); // чтобы вычислить FragmentManager, если он еще null
            // FragmentManager path: in one transaction the fragment in the container is detached,
            // whatever its class, and the named fragment is attached or added. The instanceof test
            // that follows holds for any non-null fragment, so the detach happens whenever the
            // container holds one.
            Fragment currentFragment = fragmentManager.findFragmentById(fragmentContentId);
            // важно! контент фрагмент - не обязательно BaseFragment
            boolean markLastFragmentForStop = ((currentFragment != null) ? currentFragment instanceof Fragment : false);

                // A fragment kept earlier under this name is attached again rather than recreated.
                Fragment newFragment = fragmentManager.findFragmentByTag(fragmentName);
                boolean isExistingFragment = (newFragment != null);

                // не находим фрагмент по тэгу, создаем новый
                if (newFragment == null) {
                    // Any of the four modes gets a new GlobalSearchFragment; an unknown name with
                    // no existing fragment leaves newFragment null, and nothing happens.
                    switch (searchMode) {
                        case ELEMENTS_SEARCH_TYPE: case MESSAGES_SEARCH_TYPE: case FORUMS_SEARCH_TYPE: case MARKS_SEARCH_TYPE:
                            newFragment = new GlobalSearchFragment();
                            break;
                    }
                }

                // теперь проверяем вдруг это все-таки наш внутренний фрагмент
                if (newFragment != null && (newFragment instanceof BaseFragment)){
                    ((BaseFragment)newFragment).setInvalidateTabInterface(new BaseFragment.InvalidateTabInterface() {
                        // These hooks are set only on BaseFragment instances; their tab and
                        // action-bar refresh requests are ignored once the activity is no longer
                        // valid.
                        @Override
                        public void doInvalidateTab(String curFragmentTag) {
                            // Если активити больше не действительна в контексте
                            // исключаем работу с ней
                            if (!BaseActivity.isActivityValid(parentBaseActivity)){
                                return;
                            }

                            invalidateTabByFragment(curFragmentTag);
                        }
                    });

                    ((BaseFragment)newFragment).setInvalidateActionBarInterface(new BaseFragment.InvalidateActionBarInterface() {
                        @Override
                        public void doInvalidateActionBar() {
                            // Если активити больше не действительна в контексте
                            // исключаем работу с ней
                            if (!BaseActivity.isActivityValid(parentBaseActivity)){
                                return;
                            }
                            ownInvalidateActionBar();
                        }
                    });
                }

                if (newFragment != null) {
                    // Reused fragments get arguments too, so a fragment attached again receives
                    // the new mode and parameters.
                    Bundle newBundle = new Bundle();

                    // все нужные параметры пихаем в бандл
                    BundleIntentUtils.putParamToBundle(newBundle, "search_fragment_type", searchMode);
                    if (defaultElement != null) {
                        BundleIntentUtils.putParamToBundle(newBundle, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", String.format("%d%s%d", defaultElement.getCatId(), ':', defaultElement.getId()));
                    }

                    if (newParams != null){
                        for (Map.Entry<String, String> entry : newParams.entrySet()) {
                            BundleIntentUtils.putParamToBundle(newBundle, entry.getKey(), entry.getValue());
                        }
                    }

                    newFragment.setArguments(newBundle);
                }

                if (newFragment != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (markLastFragmentForStop){
                        transaction.detach(currentFragment);
                    }

                    // New fragments are added with their name as tag, which is how
                    // findFragmentByTag finds them on the next launch.
                    if (!isExistingFragment) {
                        transaction.add(fragmentContentId, newFragment, fragmentName);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    }
                    else{
                        transaction.attach(newFragment);
                    }

                    // Every launch goes on the back stack; addToBackStack only affects the entry
                    // name that BaseActivity.getFragmentBackStackName builds.
                    String fragmentTAG = BaseActivity.getFragmentBackStackName(fragmentName, addToBackStack);
                    transaction.addToBackStack(fragmentTAG);


                    transaction.commit();

                    // Runs the transaction at once, so getCurrentSearchType and getCurrentFragment
                    // see the new fragment straight after the call.
                    fragmentManager.executePendingTransactions();
                }
        } catch (Exception ex) {
            // Any failure is logged and swallowed; if the transaction never committed, the
            // previous fragment stays in place.
            RVSLog.logExceptStackTrace(ex);
            RVSLog.logError("GSA", "launchFragment exception " + ex.getMessage());
        }
    }

    /**
     * Returns the entry of tabNames equal to fragmentTag, or "" for a null, empty or unknown tag;
     * invalidateTabByFragment takes "" to mean that no tab switch is needed.
     */
    private String getTabNameForFragment(String fragmentTag){
        if (fragmentTag != null && fragmentTag.length() > 0){
            for (int i = 0; i < tabNames.size(); i++){
                String aName = tabNames.get(i);
                if (fragmentTag.equals(aName)){
                    return aName;
                }
            }
        }

        return "";
    }

    /**
     * Brings currentArea, and on the non-pager paths the selected tab as well, in line with the
     * fragment name; names other than the four mode names leave currentArea unchanged.
     */
    public void invalidateTabByFragment(String curFragmentTag){
        // Pager path: the mediator already keeps the tab in step with the page, so only
        // currentArea is set.
        if (useViewPager){
            if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_elements))){
                currentArea = ELEMENTS_SEARCH_AREA_TEXT;
            }
            else if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_messages))){
                currentArea = MESSAGES_SEARCH_AREA_TEXT;
            }
            else if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_forums))){
                currentArea = FORUMS_SEARCH_AREA_TEXT;
            }
            else if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_marks))){
                currentArea = MARKS_SEARCH_AREA_TEXT;
            }

            return;
        }

        // The non-pager path needs mTabHost even when the custom controller is used; without it
        // only an error is logged.
        if (mTabHost != null){
            String currentTab = "";
            if (newTabController){
                currentTab = StringEx.strDef(tabsController.getCurrentTabTag(), "");
            }
            else{
                currentTab = StringEx.strDef(mTabHost.getCurrentTabTag(), "");
            }

            // Switches tabs only when the fragment name does not start with the current tab's tag;
            // with current tab "A" and fragment "B", tab "B" is selected if tabNames holds it, and
            // an empty current tag never causes a switch.
            if (curFragmentTag != null && !curFragmentTag.startsWith(currentTab)){
                // возможно неудачное именование вкладки в соответствии с именем фрагмента.
                // ищем по списку, какая вкладка именована примерно так же?
                String tabName = getTabNameForFragment(curFragmentTag);
                if (tabName.length() > 0){
                    if (newTabController){
                        if (tabsController != null){
                            tabsController.setSelectedTabByTag(tabName);
                        }
                    }
                    else{
                        // Set before the switch so onTabChanged skips relaunching this fragment
                        // once.
                        lockTabListener = true;
                        mTabHost.setCurrentTabByTag(tabName);
                    }
                }
            }

            if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_elements))){
                currentArea = ELEMENTS_SEARCH_AREA_TEXT;
            }
            else if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_messages))){
                currentArea = MESSAGES_SEARCH_AREA_TEXT;
            }
            else if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_forums))){
                currentArea = FORUMS_SEARCH_AREA_TEXT;
            }
            else if (curFragmentTag.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_global_search_marks))){
                currentArea = MARKS_SEARCH_AREA_TEXT;
            }
        }
        else {
            RVSLog.logError("GSA", String.format("GlobalSearchActivity.invalidateTabByFragment name=%s !!! no tab host !!!", StringEx.strDef(curFragmentTag, "(null)") ));
        }
    }

    /**
     * Uses the host callback's width if one is given, otherwise the activity's available screen
     * width.
     */
    public int getAvailableWidth(){
        if (getAvailableWidthInterface != null){
            return getAvailableWidthInterface.doGetAvailableWidth();
        }
        return parentBaseActivity.getAvailableScreenSize().x;
    }

    /**
     * Does nothing when no callback was given.
     */
    public void ownInvalidateActionBar(){
        if (needInvalidateActionBarInterface != null){
            needInvalidateActionBarInterface.doNeedInvalidateActionBar();
        }
    }

    /**
     * Pager path: the current page index, or 0 without a pager. Otherwise: the mode of the
     * GlobalSearchFragment in the container, or -1 when there is none.
     */
    public int getCurrentSearchType(){
        if (useViewPager){
            return (viewPager != null) ? viewPager.getCurrentItem() : 0;
        }
        int searchType = -1;
        getOwnFragmentManager(); // чтобы вычислить FragmentManager, если он еще null
        if (fragmentManager != null) {
            Fragment currentFragment = fragmentManager.findFragmentById(fragmentContentId);
            if (currentFragment != null && currentFragment instanceof GlobalSearchFragment) {
                searchType = ((GlobalSearchFragment)currentFragment).searchType;
            }
        }
        return searchType;
    }

    /**
     * Pager path: returns the adapter's fragment for the current page, or null, and never falls
     * through to the FragmentManager while the pager and adapter exist. Otherwise returns whatever
     * fragment the container holds.
     */
    private Fragment getCurrentFragment(){
        Fragment currentFragment = null;

        if (useViewPager){
            if (viewPager != null && globalSearchFragmentsPagerAdapter != null){
                try {
                    // The adapter's existing fragment for the current page is returned, or null
                    // if there is none yet. Any failure, including a cast error, yields null.
                    return (GlobalSearchFragment) globalSearchFragmentsPagerAdapter.getItemIfExists(viewPager.getCurrentItem());
                }
                catch (Exception ignored){
                    return currentFragment;
                }
            }
        }

        getOwnFragmentManager(); // чтобы вычислить FragmentManager, если он еще null
        if (fragmentManager != null) {
            currentFragment = fragmentManager.findFragmentById(fragmentContentId);
        }

        return currentFragment;
    }

    /**
     * Returns "" when there is no current fragment or it is not a GlobalSearchFragment.
     */
    public String getCurrentSearchString(){
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof GlobalSearchFragment) {
            return ((GlobalSearchFragment)currentFragment).getCurrentSearchString();
        }

        return "";
    }

    /**
     * Falls back to defaultString under the same conditions.
     */
    public String getCheckboxString(String defaultString){
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof GlobalSearchFragment) {
            return ((GlobalSearchFragment)currentFragment).getCurrentCheckboxString(defaultString);
        }

        return defaultString;
    }

    /**
     * Passes the current fragment to BaseFragment.getFragmentInfoForReport, or null when there is
     * none.
     */
    public String getCurrentFragmentInfo(){
        return BaseFragment.getFragmentInfoForReport(getCurrentFragment());
    }

    /**
     * Returns true when it moved back one page and false to let the caller handle back; it returns
     * false off the pager path or when the history holds at most one entry.
     */
    public boolean doOnBackPressed(){
        if (!useViewPager){
            return false;
        }

        if ((pageHistory != null) && (pageHistory.size() > 1)){
            if (viewPager != null){
                // Cleared so the page callback does not push the page being returned to: [0,1,3]
                // pops 3, shows page 1 and leaves [0,1]. The finally block turns it back on.
                savePageToHistory = false;
                try{
                    pageHistory.pop();
                    Integer selIndex = pageHistory.lastElement();
                    if (selIndex != null){
                        viewPager.setCurrentItem(selIndex, false);
                        return true;
                    }
                }
                catch (Exception ignored){
                }
                finally {
                    savePageToHistory = true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the current mode, the search string, the checkbox string (startCheckBoxStr when no
     * fragment supplies one), the optional default element and the history; a null bundle is
     * ignored.
     */
    public void doSaveState(Bundle savedParamsBundle){
        if (savedParamsBundle == null)
            return;

        BundleIntentUtils.putParamToBundle(savedParamsBundle, GLOBAL_SEARCH_TYPE, getCurrentSearchType());
        BundleIntentUtils.putParamToBundle(savedParamsBundle, GLOBAL_SEARCH_STRING, getCurrentSearchString());
        BundleIntentUtils.putParamToBundle(savedParamsBundle, GLOBAL_CHECKBOX_STRING, getCheckboxString(startCheckBoxStr));

        if (defaultElement != null){
            BundleIntentUtils.putParamToBundle(savedParamsBundle, GLOBAL_SEARCH_DEFAULT_ELEMENT, Element.getElementAsString(defaultElement));
        }

        // The history is serialised with StringEx.integerStackToString, and initTabs parses
        // initialPageHistoryAsString with getIntegerStackFromString; pageHistory is null here on
        // the non-pager paths.
        BundleIntentUtils.putParamToBundle(savedParamsBundle, GLOBAL_SEARCH_PAGE_HISTORY, StringEx.integerStackToString(pageHistory));
    }

    /**
     * Maps a mode to its group name; ELEMENTS_SEARCH_TYPE and any unknown value give the elements
     * group.
     */
    public static String getGroupNameForSearchType(int searchType){
        switch (searchType){
            case MESSAGES_SEARCH_TYPE:
                return  MESSAGES_SEARCH_GROUP_NAME;

            case FORUMS_SEARCH_TYPE:
                return  FORUMS_SEARCH_GROUP_NAME;

            case MARKS_SEARCH_TYPE:
                return  MARKS_SEARCH_GROUP_NAME;

            default:
            case ELEMENTS_SEARCH_TYPE:
                return  ELEMENTS_SEARCH_GROUP_NAME;
        }
    }
}
