/*
 * Shows one catalog element on a tabbed pager screen. At creation it reads the element ids and
 * per-tab start settings from the start bundle, resolves the element, and hands it to a
 * OneElementRepresentationController together with the pager, the tab strip and a set of
 * callbacks; that controller owns the tabs and fragment switching. Later questions such as which
 * fragment is on screen, menu visibility and captions, option clicks, back presses and handler
 * messages are answered by asking the controller for its current fragment or delegating to it.
 * When the controller is null or declines, the base activity answers instead. A new intent reuses
 * the same controller and launches the requested tab with parameters copied from the intent, and
 * saved state records the element and writes the first-launch flag as false.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.OneElementRepresentationController;
import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.ForumsReadingModeInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OptionItemsInfo;
import ru.talvovan.saharprom.utils.RVSLog;

public class OneElementActivity  extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle and intent key naming the tab to open first; its value is compared against localized
     * tab captions in getStartIdFromFragmentName and passed to launchFragment.
     */
    public static final String ONE_ELEMENT_START_FRAGMENT_TAG = "one_element_start_fragment";
    /**
     * Bundle key for the flag forwarded to launchFragment at creation; a missing key reads as
     * true, and doSaveInstanceState writes false.
     */
    public static final String ONE_ELEMENT_FIRST_LAUNCH = "one_element_first_launch";
    /**
     * Bundle key whose string is handed to the controller as the pager history tag; it is read
     * only when the catalog id is not 2.
     */
    public static final String ONE_ELEMENT_PAGER_HISTORY_TAG = "ONE_ELEMENT_PAGER_HISTORY_TAG";

    /**
     * Constant true, so the view-pager branch in onNewIntent is always taken.
     */
    public static final boolean useViewPager = true;

    /**
     * Built once in initDataForActivity; every later method checks it for null and falls back to
     * the base activity or logs a warning, because it stays null when the activity finishes early
     * for a bad start bundle.
     */
    public OneElementRepresentationController elementRepresentationController;

    /**
     * Context-menu option ids for this screen; they come back through isOptionVisible,
     * getOptionCaptionById, getViewForOptionById and processOptionClick, so each must differ from
     * the ids the base activity handles.
     */
    public static final int ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID = 10023;
    public static final int ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID = 10024;
    public static final int ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID = 10025;
    public static final int ELEMENT_INFO_CONTEXT_MENU_OPTION_ID = 10026;
    public static final int ELEMENT_CURRENT_TAB_CONTEXT_MENU_OPTION_ID = 10027;
    public static final int ELEMENT_ADD_MATERIAL_CONTEXT_MENU_OPTION_ID = 10028;

    /**
     * Second run of option ids; the divider and neighbour logic below treats
     * CHANGE_ELEMENT_SUBSCRIPTION, MARK_ELEMENT_FORUM_AS_READED and ELEMENT_CREATE_MARK_FOLDER as
     * one ordered group.
     */
    public static final int MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID = 10021;
    public static final int ELEMENT_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID = 10022;
    public static final int TRACK_ELEMENT_FORUM_READING_CONTEXT_MENU_OPTION_ID = 10020;
    public static final int CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID = 10019;
    public static final int ONE_ELEMENT_ACTIVITY_START_OFFSET_OPTION_ID = 10018;





    @Override
    public void fillLocalContextMenuItems(ArrayList<Integer> menuIDs) {
        if (menuIDs == null) {
            return;
        }
        menuIDs.add(ELEMENT_CURRENT_TAB_CONTEXT_MENU_OPTION_ID);
        menuIDs.add(CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID);
        menuIDs.add(TRACK_ELEMENT_FORUM_READING_CONTEXT_MENU_OPTION_ID);
        menuIDs.add(MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID);
        menuIDs.add(ELEMENT_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID);
        menuIDs.add(ELEMENT_ADD_MATERIAL_CONTEXT_MENU_OPTION_ID);
    }

    /**
     * Values for scrollToFirstUnreadIfPossible; only the forums value has a branch there.
     */
    public static final int SCROLL_TO_FIRST_UNREAD_IN_MESSAGES = 0;
    public static final int SCROLL_TO_FIRST_UNREAD_IN_FORUMS = 1;

    /**
     * -1 marks an unset id; both ids are reset to -1 before parsing so a missing bundle leaves
     * them invalid.
     */
    private int currElementElId=-1;
    private int currElementCatId=-1;


    /**
     * Both ids must be zero or more; a single -1 makes the pair invalid and actualizeElement then
     * clears the element.
     */
    public boolean elCatIdValid(){
        return currElementCatId>=0 && currElementElId>=0;
    }



    /**
     * Reads an int with -1 as the default both for a null bundle and for a missing key, so callers
     * cannot tell the two apart.
     */
    private int getIntParam(Bundle src, String id){
        int res=-1;
        if (src!=null){
            res= BundleIntentUtils.getParamFromBundle(src, id, -1);
        }
        return res;
    }
    /**
     * String counterpart of getIntParam; the default is the empty string for a null bundle or a
     * missing key.
     */
    private String getStringParam(Bundle src, String id){
        String res="";
        if (src!=null){
            res= BundleIntentUtils.getParamFromBundle(src, id, "");
        }
        return res;
    }

    /**
     * Guards initDataForActivity so that a repeated call does nothing; it is set only at the very
     * end, so the early-return path on a missing element leaves it false.
     */
    private boolean initDataComplete=false;

    /**
     * Tag passed to the controller, built as "one_element=cat:el"; for catalog 5 and element 12 it
     * reads "one_element=5:12".
     */
    private String elemInfo="";

    private Element currElement=null;

    /**
     * Resolves currElement through the Container catalog for the current ids, or sets it to null
     * when the ids are invalid, so a later null check covers both cases.
     */
    private void actualizeElement(){
        if (elCatIdValid()) {
            currElement=Container.ensureCatalogByID(currElementCatId).ensureElementByID(currElementElId);
        }
        else {
            currElement=null;
        }

    }

    /**
     * Cached lazily by the GetFragmentManagerInterface callback, so the controller always receives
     * the same support fragment manager.
     */
    FragmentManager fragmentManager=null;

    /**
     * Builds the whole screen once: it parses the start bundle, validates and resolves the
     * element, creates the controller with the views and callbacks, builds the tabs, opens the
     * first tab, and then sets up the action bar. The action bar comes last because its views are
     * wired to the controller as click listener.
     */
    private void initDataForActivity(Bundle savedInstanceState){
        if (initDataComplete){
            return;
        }

        // Cleared here so that a null bundle leaves both ids at -1 and the activity closes below.
        currElementElId=-1;
        currElementCatId=-1;
        Bundle bundleParams=getStartArguments(savedInstanceState);
        String startFragmentName="";


        // если активнось стартовала через onCreate
        boolean firstLaunch=true;
        // если данные пришли из бандл
        HashMap<Integer,OneElementFragmentsPagerAdapter.OneElementFragmentInfo> startFragmentsInfo=null;
        String pagerHistoryTag="";

        // All start parameters come from this bundle; with no bundle, firstLaunch stays true and
        // the per-tab map stays null.
        if (bundleParams != null) {
            firstLaunch= BundleIntentUtils.getParamFromBundle(bundleParams, ONE_ELEMENT_FIRST_LAUNCH, true);

            // The element arrives as one string that Element.getIdsFromElementString splits into
            // serID (catalog) and numID (element); an empty string falls back to whatever that
            // parser yields.
            RVS.ID id= Element.getIdsFromElementString(
                    BundleIntentUtils.getParamFromBundle(
                            bundleParams,
                            "bundle_param_element",""));

            currElementCatId=id.serID;
            currElementElId=id.numID;

            startFragmentName= BundleIntentUtils.getParamFromBundle(bundleParams,ONE_ELEMENT_START_FRAGMENT_TAG,"");

            // For catalog id 2 no per-tab start info or pager history tag is read, so the
            // controller receives a null map and an empty tag.
            boolean isCRM = (currElementCatId==2);
            String elID = Element.getElementAsString(currElementCatId,currElementElId);
            if (!isCRM){
                // Map keys 0, 1 and 2 line up with the indexes getStartIdFromFragmentName gives
                // for forums, marks and info outside catalog 2. Forum message ids and the search
                // string go only to tab 0, and the marks reminder, search string and folder go
                // only to tab 1.
                startFragmentsInfo=new HashMap<>();
                int forum_msg_ser_id=getIntParam(bundleParams,"forum_msg_ser_id");
                int forum_msg_num_id=getIntParam(bundleParams,"forum_msg_num_id");
                int forum_msg_root_ser_id=getIntParam(bundleParams,"forum_msg_root_ser_id");
                int forum_msg_root_num_id=getIntParam(bundleParams,"forum_msg_root_num_id");
                String start_search_string = getStringParam(bundleParams,"start_search_string");
                startFragmentsInfo.put(
                        0,
                        new OneElementFragmentsPagerAdapter.OneElementFragmentInfo(
                                false, elID, startFragmentName, "", "", -1,
                                forum_msg_ser_id , forum_msg_num_id , forum_msg_root_ser_id ,
                                forum_msg_root_num_id , start_search_string));

                String marks_try_open_reminder = getStringParam(bundleParams,"marks_try_open_reminder");
                String marks_search_string = getStringParam(bundleParams,"marks_search_string");
                int marks_folder_id= getIntParam(bundleParams,"marks_folder_id");
                startFragmentsInfo.put(
                        1,
                        new OneElementFragmentsPagerAdapter.OneElementFragmentInfo(
                                false, elID, startFragmentName, marks_try_open_reminder, marks_search_string, marks_folder_id,
                                -1, -1, -1, -1, ""));

                // Tab 2 gets only the element and start name, with every other field at its empty
                // or -1 default.
                startFragmentsInfo.put(
                        2,
                        new OneElementFragmentsPagerAdapter.OneElementFragmentInfo(
                                false, elID, startFragmentName, "", "",-1,
                                -1, -1, -1, -1, ""));

                pagerHistoryTag = BundleIntentUtils.getParamFromBundle(bundleParams,ONE_ELEMENT_PAGER_HISTORY_TAG,"");

            }

        }

        // When the ids are invalid, the activity is finished here; actualizeElement then sets the
        // element to null, so the next check logs the bundle and returns before any view is
        // touched.
        if (!elCatIdValid()){

            RVSLog.logError("OEA",String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity",currElementElId,currElementCatId));
            finish();
        }

        actualizeElement();
        if (currElement==null){
            RVSLog.logError("OEA","!!!element==null!!! bundle="+ BundleIntentUtils.getBundleAsString(bundleParams));
            finish();
            return;
        }
        else {
            // The element is passed to RVS.actualizeElement only after the null check, so it never
            // receives null here.
            RVS.actualizeElement(currElement);
        }
        elemInfo=String.format("one_element=%d:%d",currElementCatId,currElementElId);


        // Views from activity_one_element_pager, which onCreate must set as content view before
        // this method runs, otherwise these lookups return null.
        ViewPager2 activityOneElementPagerViewPager=findViewById(R.id.activityOneElementPagerViewPager);
        TabLayout activityOneElementPagerTabLayout=findViewById(R.id.activityOneElementPagerTabLayout);
        LinearLayout activityOneElementPagerOpenAppLayout=findViewById(R.id.activityOneElementPagerOpenAppLayout);
        TextView activityOneElementPagerOpenAppCaption=findViewById(R.id.activityOneElementPagerOpenAppCaption);

        Element elForMsgs = currElement;

        // Handles the back button and the user area passed to the controller: a tap on the user
        // area opens the info tab unless info is already on screen, and other view ids are
        // ignored.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v != null) {
                        int id = v.getId();
                        switch (id) {
                            case R.id.AppBarBackBtn: {
                                onBackIconClick();
                            }
                            break;
                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserRightLayout:
                            case R.id.AppBarUserName:
                                {
                                if (!currentFragmentIsInfo()) {
                                    elementRepresentationController.launchFragment(
                                            StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_element_info),
                                            null, false);
                                    }
                                }
                                break;
                            default: {
                            }
                        }
                }
            }
        };

        // Resolves the fragment manager on first use and reuses it afterwards, so the controller
        // can ask for it whenever it needs it.
        OneElementRepresentationController.GetFragmentManagerInterface managerInterface = new OneElementRepresentationController.GetFragmentManagerInterface() {
            @Override
            public FragmentManager doGetFragmentManager() {
                if (fragmentManager == null){
                    fragmentManager = getSupportFragmentManager();
                }
                return fragmentManager;
            }
        };

        // Reads the available screen width at call time, so a value the controller requests after
        // a rotation reflects the new size.
        OneElementRepresentationController.GetMaxAvailableWidth maxAvailableWidth = new OneElementRepresentationController.GetMaxAvailableWidth() {
            @Override
            public int doGetMaxAvailableWidth() {
                return getAvailableScreenSize().x;
            }
        };

        // These callbacks let the controller ask the activity at call time which fragment is
        // current; each one defers to a currentFragment method that returns false while the
        // controller is null.
        OneElementRepresentationController.IsFragmentValidInterface isForumFragment = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return currentFragmentIsForums();
            }
        };

        // Always true, so the tab context options are always offered on this screen.
        OneElementRepresentationController.NeedToShowTabsContextOptionsInterface needToShowTabsContextOptionsInterface = new OneElementRepresentationController.NeedToShowTabsContextOptionsInterface() {
            @Override
            public boolean doGetNeedToShowTabsContextOptions() {
                return true;
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface hasUnreadedMsgs = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return currentFragmentForumWithUnreadedMsgs();
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface isMessagesFragment = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return currentFragmentIsMessages();
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface isMarksFragment = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return currentFragmentIsMarks();
            }
        };

        OneElementRepresentationController.IsFragmentValidInterface isInfoFragment = new OneElementRepresentationController.IsFragmentValidInterface() {
            @Override
            public boolean doGetIsFragmentValid() {
                return currentFragmentIsInfo();
            }
        };

        // An empty start name gives index 0, while the launch below still opens the info tab by
        // caption.
        int toTabIndex = getStartIdFromFragmentName(startFragmentName);
        // The controller receives the element, the tag, the content container id, the open-app
        // panel, the click listener, the callbacks, the pager and tab strip, the starting index,
        // the per-tab start info and the history tag; this activity is passed as owner.
        elementRepresentationController = new OneElementRepresentationController(this,
                null,//null для экрана одного элемента
                elForMsgs, elemInfo,
                R.id.oneElementFragmentContent,
                null, null, activityOneElementPagerOpenAppLayout, activityOneElementPagerOpenAppCaption, onClickListener, managerInterface,
                maxAvailableWidth, isForumFragment, needToShowTabsContextOptionsInterface, hasUnreadedMsgs, isMessagesFragment,
                isMarksFragment, isInfoFragment,
                this, /* viewPager=*/ activityOneElementPagerViewPager, /* tabLayout= */ activityOneElementPagerTabLayout,
                toTabIndex, startFragmentsInfo, pagerHistoryTag);

        // Tabs are built before any fragment is launched, and the open-app panel visibility is
        // refreshed once the controller exists.
        elementRepresentationController.initTabs();
        elementRepresentationController.invalidateOpenAppPanelVisibility();



        HashMap<String,String> fragmentParams=new HashMap<>();
        // A given start name is launched as is; otherwise the info caption is used. firstLaunch
        // comes from the bundle and is true when the key is absent.
        if ((startFragmentName!=null) && (startFragmentName.length()>0)){
            elementRepresentationController.launchFragment(startFragmentName,fragmentParams,firstLaunch);
        }
        else {
            elementRepresentationController.launchFragment(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_element_info),fragmentParams,firstLaunch);
        }


        // Called only after the controller exists, because the custom action bar wires its views
        // to it and calls initActionBarViews on it.
        invalidateActionBarForActivity();

        initDataComplete=true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        long l1= RVS.logLoadTest("OEA.create>",0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_one_element_pager);

        initDataForActivity(savedInstanceState);
        RVS.logLoadTest("OEA.create<",l1);
    }

    @Override
    public void onResume() {
        // Only brackets the base resume with the same paired load-time logging as onCreate.
        long l1= RVS.logLoadTest("OEA.resume>",0);
        super.onResume();
        RVS.logLoadTest("OEA.resume<",l1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (elementRepresentationController!=null) {
            elementRepresentationController.invalidateTabsWidth();
        }
        else {
            RVS.logNullControllerWarning("elementRepresentationController","element.onConfigurationChanged");
        }


    }


    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)){
            return true;
        }
        if (elementRepresentationController!=null) {
            return elementRepresentationController.doHandleMsg(msg);
        }
        else {
            RVS.logNullControllerWarning("elementRepresentationController","element.handleMessage");
        }
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * True only when the controller's current fragment is a OneForumFragment; a null controller or
     * fragment gives false.
     */
    public boolean currentFragmentIsForums(){

        if (elementRepresentationController!=null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if (currFragment!=null){
                return (currFragment instanceof OneForumFragment);
            }
        }

        return false;

    }

    /**
     * Same test for OneElementMessagesFragment.
     */
    public boolean currentFragmentIsMessages(){

        if (elementRepresentationController!=null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if (currFragment!=null){
                return (currFragment instanceof OneElementMessagesFragment);
            }
        }

        return false;

    }



    /**
     * Looks at the forum element held by the on-screen forum fragment (the local shadows the
     * field) and reports whether ForumInfo counts more than zero new messages for it.
     */
    public boolean currentFragmentForumWithUnreadedMsgs(){
        if (elementRepresentationController!=null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if ((currFragment!=null) && (currFragment instanceof OneForumFragment)){
                Element currElement=((OneForumFragment)currFragment).getCurrForumEl();
                return (currElement!=null) &&
                       (ForumInfo.getNewCount(currElement,true)>0);
            }
        }

        return false;

    }

    /** The channel tab on screen when the server lists adding a material among its actions, else null. */
    private OneForumFragment forumFragmentThatCanAddMaterial(){
        // instanceof is false for null, so a missing controller or fragment needs no separate
        // check.
        Fragment currFragment=(elementRepresentationController!=null) ? elementRepresentationController.getCurrentFragment() : null;
        if ((currFragment instanceof OneForumFragment) && ((OneForumFragment)currFragment).canAddMaterial)
            return (OneForumFragment)currFragment;
        return null;
    }

    /**
     * Returns the on-screen forum fragment's showOnlyFavorites flag, and false for any other tab.
     */
    public boolean needToShowFavoriteInForums(){
        if (elementRepresentationController!=null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if ((currFragment!=null) && (currFragment instanceof OneForumFragment)){
                return ((OneForumFragment)currFragment).showOnlyFavorites;
            }
        }

        return false;
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        if (isActionBarOwnViewInited()==false){
            // If any caption container is missing, nothing is inflated, but the inited flag below
            // is still set, so the build is not retried later.
            if ((actionBarActivityCaption!=null) && (actionBarActivityCaptionOptionalLayout!=null) && (actionBarActivityCaptionHorizontalLayout!=null)){
                actionBarActivityCaption.setVisibility(View.GONE);
                actionBarActivityCaptionOptionalLayout.removeAllViews();

                LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(this);
                View view =inflater.inflate(R.layout.msg_form_action_bar_layout, /*parent*/ null);

                LinearLayout activityCaptionUserClickableLayout= view.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout activityCaptionUserLeftLayout= view.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout activityCaptionUserRightLayout= view.findViewById(R.id.AppBarUserRightLayout);
                ImageButton activityCaptionButtonBack= view.findViewById(R.id.AppBarBackBtn);
                // Back button and draft and typing indicators start hidden; the controller gets
                // all of them through initActionBarViews.
                activityCaptionButtonBack.setVisibility(View.GONE);
                ImageView activityCaptionUserPhoto= view.findViewById(R.id.AppBarUserPhoto);
                ImageView activityCaptionUserStatus= view.findViewById(R.id.AppBarUserStatus);
                ImageView appBarUserDraftImg= view.findViewById(R.id.AppBarUserDraftImg);
                ImageView appBarUserAlarmAnimation= view.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView appBarUserTypingAnimation= view.findViewById(R.id.AppBarUserTypingAnimation);
                appBarUserDraftImg.setVisibility(View.GONE);
                appBarUserTypingAnimation.setVisibility(View.GONE);
                TextView activityCaptionUserName= view.findViewById(R.id.AppBarUserName);
                FontController.setDefaultTypefaceToView(activityCaptionUserName,this);
                FontController.setTextSizeToView(activityCaptionUserName,FontAdjustmentRepresentationController.getContactsUserNameSPSize());
                // Applied after the default typeface is set, so bold is added on top of that
                // typeface rather than replaced by it.
                activityCaptionUserName.setTypeface(activityCaptionUserName.getTypeface(), Typeface.BOLD);
                // The name and user layouts use the controller as click listener, not the listener
                // created in initDataForActivity.
                activityCaptionUserName.setOnClickListener(elementRepresentationController);

                TextView activityCaptionUserExStatus= view.findViewById(R.id.AppBarUserExStatus);
                FontController.setDefaultTypefaceToView(activityCaptionUserExStatus,this);
                FontController.setTextSizeToView(activityCaptionUserExStatus,FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

                // 5 dp converted to pixels for the current display and used as horizontal padding
                // on both caption containers.
                final int leftMarginPx = FontController.getPixelsFromDP(5.0F, this);
                final int rightMarginPx = FontController.getPixelsFromDP(5.0F, this);

                actionBarActivityCaptionHorizontalLayout.setPadding(leftMarginPx, 0, rightMarginPx, 0);

                if (activityCaptionUserClickableLayout!=null) {
                    activityCaptionUserClickableLayout.setOnClickListener(elementRepresentationController);
                }

                if (activityCaptionUserLeftLayout!=null) {
                    activityCaptionUserLeftLayout.setOnClickListener(elementRepresentationController);
                    // The left and right user layouts are wired for clicks but start hidden.
                    activityCaptionUserLeftLayout.setVisibility(View.GONE);
                }

                if (activityCaptionUserRightLayout!=null) {
                    activityCaptionUserRightLayout.setOnClickListener(elementRepresentationController);
                    activityCaptionUserRightLayout.setVisibility(View.GONE);
                }

                actionBarActivityCaptionOptionalLayout.addView(view);
                actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
                actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarActivityCaptionOptionalLayout.setPadding(leftMarginPx,0,0,0);

                if (elementRepresentationController!=null) {
                    // The first argument is null; the remaining views go to the controller, which
                    // is then marked ready and redrawn.
                    elementRepresentationController.initActionBarViews(null, activityCaptionUserPhoto, activityCaptionUserStatus,
                            appBarUserDraftImg, appBarUserAlarmAnimation, appBarUserTypingAnimation, activityCaptionUserClickableLayout, activityCaptionUserLeftLayout, activityCaptionUserRightLayout,
                            activityCaptionUserName, activityCaptionUserExStatus);
                    elementRepresentationController.setActionBarLayoutReady(true);
                    elementRepresentationController.invalidateActionBar();
                } else {
                    RVS.logNullControllerWarning("elementRepresentationController","element.invalidateActionBarForActivity - init");
                }


            }
            setActionBarOwnViewInited(true);
        }

        // Runs on every call, including the first, so the first build refreshes the bar twice.
        if (elementRepresentationController!=null) {
            elementRepresentationController.invalidateActionBar();
        } else {
            RVS.logNullControllerWarning("elementRepresentationController","element.invalidateActionBarForActivity - invalidate");
        }
        if (actionBarActivityCaptionOptionalLayout!=null){
            actionBarActivityCaptionOptionalLayout.requestLayout();
            actionBarActivityCaptionOptionalLayout.invalidate();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent!=null){
            HashMap<String,String> params=new HashMap<>();
            RVS.ID ids= Element.getIdsFromElementString(BundleIntentUtils.getParamFromIntent(intent,"bundle_param_element",""));
            int elCatID= ids.serID;
            int elID= ids.numID;

            String startFragmentName= BundleIntentUtils.getParamFromIntent(intent,ONE_ELEMENT_START_FRAGMENT_TAG,"");
            String tryOpenMark= BundleIntentUtils.getParamFromIntent(intent,"marks_try_open_reminder","");
            // The reminder key is always put, even when empty, while the marks search string is
            // added only when non-empty.
            params.put("marks_try_open_reminder",tryOpenMark);

            String marksFilterString = BundleIntentUtils.getParamFromIntent(intent,"marks_search_string","");
            if (marksFilterString.length()>0){
                params.put("marks_search_string",marksFilterString);
            }

            // The remaining keys are copied through addValueFromIntentToParams, the same names
            // initDataForActivity reads from the bundle.
            BundleIntentUtils.addValueFromIntentToParams(intent,params,"bundle_param_element");
            BundleIntentUtils.addValueFromIntentToParams(intent,params,"marks_folder_id");
            BundleIntentUtils.addValueFromIntentToParams(intent,params,"forum_msg_ser_id");
            BundleIntentUtils.addValueFromIntentToParams(intent,params,"forum_msg_num_id");
            BundleIntentUtils.addValueFromIntentToParams(intent,params,"forum_msg_root_ser_id");
            BundleIntentUtils.addValueFromIntentToParams(intent,params,"forum_msg_root_num_id");
            BundleIntentUtils.addValueFromIntentToParams(intent,params,"start_search_string");
            if (useViewPager) {
                if (elementRepresentationController != null) {

                    if ((startFragmentName != null) && (startFragmentName.length() > 0)) {
                        elementRepresentationController.launchFragment(startFragmentName, params, true);
                    } else {
                        elementRepresentationController.launchFragment(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_element_info),params, true);
                    }
                }
                else {
                    RVS.logNullControllerWarning("elementRepresentationController","element.onNewIntent");
                }
            }
        }

    }

    /**
     * Maps a localized tab caption to a starting pager index, with different tables for catalog 2
     * and for the rest. Outside catalog 2: forums gives 0, marks 1, info 2; messages and unknown
     * names give 0. In catalog 2, user info gives 3 and reminders give 0. An empty or null name
     * returns 0 before any lookup.
     */
    public int getStartIdFromFragmentName(String tagName){
        if ((tagName == null) || (tagName.length()==0)){
            return 0;
        }
        boolean isCrm = (currElementCatId==2);
        if (isCrm ) {
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_messages_with_user)))
                return 0;
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_forum_with_user)))
                return 1;
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_marks_with_user)))
                return 2;
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_other_user_info)))
                return 3;
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_reminders_with_user)))
                return 0;
        } else {
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_element_forums)))
                return 0;
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_element_marks)))
                return 1;
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_element_info)))
                return 2;
            if (tagName.equals(StringEx.safeGetStringFromRes(OneElementActivity.this,R.string.action_element_messages)))
                return 0;
        }
        return 0;
    }

    @Override
    public int getNumberOfVisibleForumsWithNewImportantMessages() {
        int res= super.getNumberOfVisibleForumsWithNewImportantMessages();

        if (currentFragmentIsForums() && (currElement!=null) && (ForumInfo.mapNewImportantCount!=null)){
            int count2=NConst.safeInt(ForumInfo.mapNewImportantCount.get(currElement),0);
            if (count2>0){
                res-=1;
            }
            if (res<0) {res=0;}
        }
        return res;
    }

    @Override
    public void showCreateFolderDialog(){
        if (elementRepresentationController != null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if (currFragment instanceof OneElementMarksFragment) {
                ((OneElementMarksFragment) currFragment).showCreateFolderDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==3113){
            if (resultCode== Activity.RESULT_OK){
                int id=BundleIntentUtils.getParamFromIntent(data,"mark_edit_increment_id_param",-1);
                RVS.logForDevelopment("MARKINCRID","onActivityResult id="+String.valueOf(id));
                if (id>0) {
                    if (elementRepresentationController != null) {
                        Fragment currFragment=elementRepresentationController.getCurrentFragment();
                        if ((currFragment!=null) && (currFragment instanceof OneElementMarksFragment)) {
                            ((OneElementMarksFragment) currFragment).changeFiltersForMarkToBeVisible(id);
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean showSearchPanel(){
        if (elementRepresentationController != null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if ((currFragment!=null) && (currFragment instanceof OneForumFragment)) {
                ((OneForumFragment) currFragment).showSearchPanel();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (elementRepresentationController != null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if ((currFragment!=null) && (currFragment instanceof OneForumFragment)) {
                ((OneForumFragment) currFragment).markScreenAsVisible("onUserInteraction");
            }
        }
    }

    public boolean currentFragmentIsMarks(){

        if (elementRepresentationController!=null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if (currFragment!=null){
                return (currFragment instanceof OneElementMarksFragment);
            }
        }

        return false;

    }

    /**
     * Returns the marks fragment only when it is the current fragment, and null otherwise;
     * canShowMarksForElement relies on that null.
     */
    public OneElementMarksFragment getCurrentMarksFragment(){
        if (elementRepresentationController!=null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if (currFragment!=null && currFragment instanceof OneElementMarksFragment){
                return (OneElementMarksFragment)currFragment;
            }
        }

        return null;

    }

    public boolean currentFragmentIsInfo(){

        if (elementRepresentationController!=null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if (currFragment!=null){
                return (currFragment instanceof OneElementInfoFragment);
            }
        }

        return false;

    }

    /**
     * ELEMENT_CURRENT_TAB is always ticked, each per-tab option is ticked when its tab is on
     * screen, and forum reading tracking is ticked when ForumsReadingModeInfo reports the complex
     * scheme for this element. Any other id is never ticked.
     */
    public boolean optionMustBeChecked(int optionID) {
        switch (optionID) {
            case ELEMENT_CURRENT_TAB_CONTEXT_MENU_OPTION_ID: return true;

            case ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID: return currentFragmentIsMessages();

            case ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID: return currentFragmentIsForums();

            case ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID:  return currentFragmentIsMarks();

            case ELEMENT_INFO_CONTEXT_MENU_OPTION_ID: return currentFragmentIsInfo();

            case TRACK_ELEMENT_FORUM_READING_CONTEXT_MENU_OPTION_ID:  return ForumsReadingModeInfo.isForumComplexReadingScheme(currElementCatId,currElementElId);

        }
        return false;
    }

    /**
     * Hidden options never get a divider. In the run of messages, forum, marks and info, the first
     * visible one gets the divider: if messages is hidden and forum visible, forum gets it.
     * Subscription, mark as read and create folder follow the same rule, and the current-tab entry
     * always gets one.
     */
    public boolean needTopDivider(int optionID) {
        if (!isOptionVisible(optionID)) {
            return false;
        }
        switch (optionID) {


            case ELEMENT_CURRENT_TAB_CONTEXT_MENU_OPTION_ID: return true;
            case ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID: return true;
            case ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID: return (!isOptionVisible(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID));
            case ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID:
                return ((!isOptionVisible(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID))
                        &&(!isOptionVisible(ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID)));

            case ELEMENT_INFO_CONTEXT_MENU_OPTION_ID: return ((!isOptionVisible(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID))
                    &&(!isOptionVisible(ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID))
                    &&(!isOptionVisible(ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID)));


            case CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID:  return true;

            case MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID:  return !isOptionVisible(CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID);

            case ELEMENT_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID: return ((!isOptionVisible(CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID))
                    &&(!isOptionVisible(MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID)));

        }
        return false;
    }

    /**
     * True when any earlier option of the same run is visible. The first entries of each run and
     * ids outside the runs return false.
     */
    public boolean prevItemExists(int optionID) {


        switch (optionID) {
            case MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID: return ((isOptionVisible(CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID)));

            case ELEMENT_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID: return ((isOptionVisible(MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID))
                    ||(isOptionVisible(CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID)));

            case ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID: return isOptionVisible(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID);

            case ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID:
                return ((isOptionVisible(ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID))
                        ||(isOptionVisible(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID)));

            case ELEMENT_INFO_CONTEXT_MENU_OPTION_ID: return((isOptionVisible(ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID))
                    ||(isOptionVisible(ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID))
                    ||(isOptionVisible(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID)));

        }
        return false;
    }

    /**
     * Mirror of prevItemExists: true when any later option of the same run is visible, so the last
     * entries (info and create folder) fall to false.
     */
    public boolean nextItemExists(int optionID) {
        switch (optionID) {
            case CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID: return ((isOptionVisible(MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID))
                    ||(isOptionVisible(ELEMENT_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID)));

            case MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID: return ((isOptionVisible(ELEMENT_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID)));

            case ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID: return ((isOptionVisible(ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID))
                    ||(isOptionVisible(ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID))
                    ||(isOptionVisible(ELEMENT_INFO_CONTEXT_MENU_OPTION_ID)));

            case ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID: return ((isOptionVisible(ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID))
                    ||(isOptionVisible(ELEMENT_INFO_CONTEXT_MENU_OPTION_ID)));

            case ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID: return ((isOptionVisible(ELEMENT_INFO_CONTEXT_MENU_OPTION_ID)));

        }
        return false;
    }


    @Override
    public ViewWithNeededWidth getViewForOptionById(int optionID) {
        switch (optionID) {
            case CHANGE_ELEMENT_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID:
            case TRACK_ELEMENT_FORUM_READING_CONTEXT_MENU_OPTION_ID:
            case MARK_ELEMENT_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID:
            case ELEMENT_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID:

            case ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID:
            case ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID:
            case ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID :
            case  ELEMENT_INFO_CONTEXT_MENU_OPTION_ID:
            case  ELEMENT_CURRENT_TAB_CONTEXT_MENU_OPTION_ID: {

                boolean needTopDivider=needTopDivider(optionID);
                boolean needCheckMark=optionMustBeChecked(optionID);
                boolean prevItemExists=prevItemExists(optionID);
                boolean nextItemExists=nextItemExists(optionID);
                ArrayList<OptionItemsInfo.ContextOptionInfo> subOptions = null;



                String checkMarkRes=null;
                // The tick is named by this resource string, and null means no tick.
                if (needCheckMark) {checkMarkRes="vmg_menu_tick";}

                boolean hasSubOptions =false;
                if (optionID==ELEMENT_CURRENT_TAB_CONTEXT_MENU_OPTION_ID) {
                    String checkMarkMessagesRes = optionMustBeChecked(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick":null;
                    String checkMarkForumRes = optionMustBeChecked(ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick":null;
                    String checkMarkMarksRes = optionMustBeChecked(ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick":null;
                    String checkMarkInfoRes = optionMustBeChecked(ELEMENT_INFO_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick":null;

                    OptionItemsInfo.ContextOptionInfo messagesSubOptInfo = new OptionItemsInfo.ContextOptionInfo(ELEMENT_MESSAGES_CONTEXT_MENU_OPTION_ID,false,false, true, checkMarkMessagesRes, null, false, false);
                    OptionItemsInfo.ContextOptionInfo forumSubOptInfo = new OptionItemsInfo.ContextOptionInfo(ELEMENT_FORUM_CONTEXT_MENU_OPTION_ID,false,true, true, checkMarkForumRes, null, false, true);
                    OptionItemsInfo.ContextOptionInfo marksSubOptInfo = new OptionItemsInfo.ContextOptionInfo(ELEMENT_MARKS_CONTEXT_MENU_OPTION_ID,false,true, true, checkMarkMarksRes, null, false, true);
                    OptionItemsInfo.ContextOptionInfo infoSubOptInfo = new OptionItemsInfo.ContextOptionInfo(ELEMENT_INFO_CONTEXT_MENU_OPTION_ID,false,true, false, checkMarkInfoRes, null, false, true);

                    subOptions = new ArrayList<>();
                    subOptions.add(messagesSubOptInfo);
                    subOptions.add(forumSubOptInfo);
                    subOptions.add(marksSubOptInfo);
                    subOptions.add(infoSubOptInfo);
                    hasSubOptions =true;
                }


                return  getViewForContextOption(optionID,needTopDivider,prevItemExists,nextItemExists,checkMarkRes, subOptions, false, false, hasSubOptions);

            }
        }

        return super.getViewForOptionById(optionID);

    }


    @Override
    public int getGlobalSearchType() {
        if (elementRepresentationController != null) {
            if (currentFragmentIsMarks()) {
                return 3;
            }
        } else {
            RVS.logNullControllerWarning("elementRepresentationController", "element.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }


    @Override
    public boolean isOptionVisible(int optionID) {
        if (optionID==ELEMENT_ADD_MATERIAL_CONTEXT_MENU_OPTION_ID)
            return forumFragmentThatCanAddMaterial()!=null;
        if (elementRepresentationController != null) {
            boolean isVisible=elementRepresentationController.doGetIsOptionVisible(optionID);
            if (!isVisible) {
                return super.isOptionVisible(optionID);
            }
            return isVisible;
        }
        RVS.logNullControllerWarning("elementRepresentationController","element.isOptionVisible");
        return super.isOptionVisible(optionID);
    }

    @Override
    public String getOptionCaptionById(int optionId) {
        if (optionId==ELEMENT_ADD_MATERIAL_CONTEXT_MENU_OPTION_ID)
            return StringEx.safeGetStringFromRes(this, R.string.action_element_add_material);
        if (elementRepresentationController != null) {
            String optCaption=elementRepresentationController.doGetOptionCaptionById(optionId);
            if (optCaption!=null){
                return optCaption;
            }
        }
        else {
            RVS.logNullControllerWarning("elementRepresentationController","element.getOptionCaptionById");
        }
        return super.getOptionCaptionById(optionId);
    }

    @Override
    public boolean processOptionClick(int optionId){
        boolean processFlag=false;
        if (optionId==ELEMENT_ADD_MATERIAL_CONTEXT_MENU_OPTION_ID && forumFragmentThatCanAddMaterial()!=null) {
            forumFragmentThatCanAddMaterial().startAddMaterial();
            return true;
        }
        if (elementRepresentationController != null) {
            processFlag=elementRepresentationController.doProcessOptionClick(optionId);
        }
        else {
            RVS.logNullControllerWarning("elementRepresentationController","element.processOptionClick");
        }
        if (!processFlag){

            return super.processOptionClick(optionId);
        }
        return processFlag;
    }





    @Override
    public Element forumToIgnore() {
        return null;
    }

    @Override
    public boolean canShowMsgsForUser(final int userId){
        if (!currentFragmentIsMessages()){
            return true;
        }
        boolean isCurrentElement= (currElementElId==userId)&&(currElementCatId==2);
        return !isCurrentElement;
    }

    @Override
    public boolean canShowForumForElement(final int catId, final int elId) {
        if(!currentFragmentIsForums()){
            return true;
        }
        boolean isCurrentElement= (catId==currElementCatId)&&(elId==currElementElId);
        return !isCurrentElement;
    }

    @Override
    public boolean canShowMarksForElement(final int catId, final int elId, final int folderId) {
        boolean isCurrentElement= (catId==currElementCatId)&&(elId==currElementElId);
        if(isCurrentElement){
            OneElementMarksFragment currentFragment = getCurrentMarksFragment();
            if(currentFragment==null){
                return true;
            }
            return (currentFragment.getCurrentFolderId()!=folderId);
        }
        return true;
    }

    @Override
    public boolean canShowInfoForElement(final int catId, final int elId) {
        if(!currentFragmentIsInfo()){
            return true;
        }
        boolean isCurrentElement= (catId==currElementCatId)&&(elId==currElementElId);
        return !isCurrentElement;
    }

    @Override
    public void doSaveInstanceState(Bundle bundle){
        if (bundle==null){
            return;
        };
        try {
            BundleIntentUtils.putParamToBundle(bundle,ONE_ELEMENT_FIRST_LAUNCH,false);
            BundleIntentUtils.putParamToBundle(bundle, "bundle_param_element", Element.getElementAsString(currElementCatId, currElementElId));
            if (elementRepresentationController != null) {
                elementRepresentationController.doSaveStateToBundle(bundle,false);
            }
        }  catch (Exception e){

        }
    }


    @Override
    public String getActivityCurrentStateDescription() {
        return String.format("OneElementActivity>%s", elementRepresentationController != null ? BaseFragment.getFragmentInfoForReport(elementRepresentationController.getCurrentFragment()): "???");
    }

    @Override
    public String getInfoForRVSID(RVS.ID lookingID) {
        if (elementRepresentationController != null) {
            Fragment currFragment=elementRepresentationController.getCurrentFragment();
            if ((currFragment!=null) && (currFragment instanceof OneForumFragment)) {
                return ((OneForumFragment) currFragment).getImgInfoForRVSID(lookingID);
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The shown fragment (a channel's branch) and then the controller (tab history) may consume
        // back presses. Only unhandled presses reach the activity.
        if (elementRepresentationController!=null) {
            Fragment currFragment = elementRepresentationController.getCurrentFragment();
            if (currFragment instanceof BaseFragment && ((BaseFragment) currFragment).handleBackPressed()) {
                return;
            }
            boolean handled = elementRepresentationController.doOnBackPressed();
            if (handled) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean contextMenuVisible() {
        return true;
    }

    @Override
    public String getCurrentObjectLink() {
        if (elementRepresentationController!=null) {
            return elementRepresentationController.getCurrentObjectLink();
        }
        RVS.logNullControllerWarning("elementRepresentationController","element.getCurrentObjectLink");
        return "";
    }

    /**
     * Pager index of the current tab, or -1 without a controller.
     */
    public int getCurrentFragmentTabIndex() {
        if (elementRepresentationController!=null) {
            return elementRepresentationController.getCurrentFragmentTabIndex();
        }
        RVS.logNullControllerWarning("elementRepresentationController","element.getCurrentFragmentTabIndex");
        return -1;
    }

    /**
     * Compares both ids; other activities or fragments can use it to check whether a given element
     * is the one on screen.
     */
    public boolean isElementCurrent(int catID, int elID) {
        return (currElementCatId==catID && currElementElId==elID);
    }




    /**
     * Opens the forums tab by its caption with no parameters and firstLaunch false.
     */
    public void switchToForumsTab(){
        if (elementRepresentationController != null) {
            elementRepresentationController.launchFragment(StringEx.safeGetStringFromRes(OneElementActivity.this, R.string.action_element_forums), null, false);
        } else {
            RVS.logNullControllerWarning("elementRepresentationController", "element.switchToForumsTab");
        }
    }

    public boolean scrollToFirstUnreadMessage() {
        return scrollToFirstUnreadIfPossible(SCROLL_TO_FIRST_UNREAD_IN_MESSAGES);
    }


    public boolean scrollToFirstUnreadForum() {
        return scrollToFirstUnreadIfPossible(SCROLL_TO_FIRST_UNREAD_IN_FORUMS);
    }



    /**
     * Only the forums type scrolls, and only when a forum tab is on screen; that returns true.
     * Every other combination, including an exception thrown by the fragment, returns false.
     */
    public boolean scrollToFirstUnreadIfPossible(int forItemType){
        try {
            if (elementRepresentationController != null) {
                Fragment currFragment = elementRepresentationController.getCurrentFragment();
                if (currFragment != null) {
                    if (forItemType == SCROLL_TO_FIRST_UNREAD_IN_FORUMS) {
                        if (currFragment instanceof OneForumFragment) {
                            ((OneForumFragment)currFragment).scrollToFirstUnreadForumMessage();
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e){

        }
        return false;
    }

}
