/*
 * Drives the screen that shows one catalog element: it builds the tab strip, switches pages by
 * their localized captions, keeps the app bar avatar, status, name and tab badges current, and
 * answers the host's options-menu queries. The owning activity constructs it, calls initTabs and
 * initActionBarViews, then setActionBarLayoutReady(true), and afterwards forwards lifecycle calls,
 * handler messages and back presses to it. Captions from string resources identify pages, and
 * fixed index sets map them to pager positions, one set for users and one for other elements.
 * Shared state includes the page-history stack, cached badge views and a status-refresh task that
 * keeps rescheduling itself.
 */
package ru.talvovan.saharprom.controllers;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.ForumsActivity;
import ru.talvovan.saharprom.OneElementInfoFragment;
import ru.talvovan.saharprom.OneElementMarksFragment;
import ru.talvovan.saharprom.OneElementMessagesFragment;
import ru.talvovan.saharprom.OneForumFragment;
import ru.talvovan.saharprom.OtherUserInfoFragment;
import ru.talvovan.saharprom.OtherUserMarksFragment;
import ru.talvovan.saharprom.OtherUserMessagesFragment;
import ru.talvovan.saharprom.OtherUserReminderActivityFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.listadapters.CountAnimationContainer;
import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.subscr.ForumsReadingModeInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AddToContactsDialog;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksController;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.ChangeTalvovanEntitySubscriptionController;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;


/**
 * Acts as a View.OnClickListener only by passing each click on to the listener given to the
 * constructor; all other behaviour is driven by explicit calls from the owning activity.
 */
public class OneElementRepresentationController implements View.OnClickListener {
    public static final String TAG = "OERC";

    /**
     * Tags written into the CountAnimationContainer of the forum and messages badges, so
     * animations started for the two badges under the same owner object stay apart.
     */
    public static final String ELEMENT_TAB_FORUM_TAG = "OERC.ELEMENT_TAB_FORUM_TAG";
    public static final String ELEMENT_TAB_MESSAGES_TAG = "OERC.ELEMENT_TAB_MESSAGES_TAG";

    /**
     * Section and parameter name for the stored flag that decides whether the explanation dialog
     * appears before enabling read tracking; the same pair is given to that dialog's
     * do-not-show-again option, so ticking it switches the dialog off for later clicks.
     */
    public static final String ELEMENT_SETTINGS_INI_SECTION = "element_settings";
    public static final String SHOW_COMPLEX_SCHEME_DIALOG = "show_complex_scheme_dialog";

    static int REFRESH_STATUS_DELAY_MS = 33000;

    /**
     * Pager positions for non-User elements; only three pages exist, and the element messages
     * caption also maps to position 0 in getStartIdFromFragmentName.
     */
    public static final int ELEMENT_TAB_CHANNEL_INDEX = 0;
    public static final int ELEMENT_TAB_MARKS_INDEX = 1;
    public static final int ELEMENT_TAB_INFO_INDEX = 2;

    /**
     * Pager positions for User elements, with the personal messages page first, so every user
     * index is one higher than the matching element index.
     */
    public static final int USER_TAB_MESSAGES_INDEX = 0;
    public static final int USER_TAB_CHANNEL_INDEX = 1;
    public static final int USER_TAB_MARKS_INDEX = 2;
    public static final int USER_TAB_INFO_INDEX = 3;

    /**
     * Chooses the custom tab strip over the TabHost in the path that does not use the pager; it
     * starts as true and nothing in this class assigns it again.
     */
    private boolean newTabController = true;

    private BaseActivity parentBaseActivity;
    private TabHost mTabHost;

    private Element oneElement;
    private String elemInfo;

    /**
     * Container view id into which the non-pager path adds, attaches and detaches tab fragments.
     */
    private int fragmentContentId;
    /**
     * Filled lazily by getOwnFragmentManager and then reused for every later transaction.
     */
    FragmentManager fragmentManager = null;

    private CustomTabsController tabsController = null;
    private LinearLayout tabsLay = null;
    private HorizontalScrollView tabsScroll = null;
    private LinearLayout openAppLayout = null;
    private TextView openAppCaptionText = null;

    /**
     * Captions of the tabs in the order they were added, so indexOf on a caption gives the tab's
     * child index; getTabNameForFragment also matches fragment tags against it.
     */
    private ArrayList<String> tabNames = new ArrayList<String>();
    /**
     * Set by invalidateTab just before it switches the TabHost from code, so the change listener
     * skips launchFragment once and clears the flag again.
     */
    private boolean lockTabListener = false;

    private View.OnClickListener onClickListener;

    private GetFragmentManagerInterface getFragmentManagerInterface = null;
    private GetMaxAvailableWidth getMaxAvailableWidthInterface = null;

    /**
     * Host callbacks that report which fragment is showing; they are consulted only when the pager
     * is not in use, except the unread-forum one, which is consulted in both paths.
     */
    private IsFragmentValidInterface isCurrentFragmentForumInterface = null;
    private NeedToShowTabsContextOptionsInterface needToShowTabsContextOptionsInterface = null;
    private IsFragmentValidInterface isCurrentFragmentForumWithUnreadMessagesInterface = null;
    private IsFragmentValidInterface isCurrentFragmentMessagesInterface = null;
    private IsFragmentValidInterface isCurrentFragmentMarksInterface = null;
    private IsFragmentValidInterface isCurrentFragmentInfoInterface = null;
    /**
     * Gate for invalidateActionBar; until the host sets it to true every refresh returns at once,
     * so app bar views are not touched before they exist.
     */
    private boolean actionBarLayoutReady = false;

    private LinearLayout oneElementAppBarTotalLayout;
    private ImageView oneElementAppBarAvatarImg;
    private ImageView oneElementAppBarStatusImg;
    private ImageView oneElementAppBarDraftStatusImg;
    private ImageView oneElementAppBarAlarmAnimationImg;
    private ImageView oneElementAppBarTypingAnimationImg;
    private LinearLayout oneElementAppBarClickableLayout;
    private LinearLayout oneElementAppBarClickableLeftLayout;
    private LinearLayout oneElementAppBarClickableRightLayout;
    private TextView oneElementAppBarNameText;
    private TextView oneElementAppBarExStatusText;
    /**
     * Owner object handed to every ValueAnimatorController call, under which the alarm, typing and
     * badge animations of this screen are kept.
     */
    private Object objectToStoreAnimations;

    /**
     * Makes the styling block in invalidateOpenAppPanelVisibility run only on its first call.
     */
    private boolean openAppLayoutInited = false;

    /**
     * Badge views of the messages tab, looked up once in invalidateMessagesTab and reused for
     * every later count update.
     */
    private CountAnimationContainer tabMessagesIconContainer = null;
    private RelativeLayout tabMessagesIconRelativeLayout = null;
    private TextView tabMessagesIconText = null;

    /**
     * Same caching for the forum tab badge, filled in invalidateForumTab.
     */
    private CountAnimationContainer tabForumMessagesIconContainer = null;
    private RelativeLayout tabForumMessagesIconRelativeLayout = null;
    private TextView tabForumMessagesIconText = null;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private OneElementFragmentsPagerAdapter oneElementFragmentsPagerAdapter;
    /**
     * Pager position shown first; initTabs also pushes it onto the page history unless it is
     * already on top.
     */
    private int startId;
    /**
     * Per-page start data passed unchanged to the pager adapter.
     */
    private HashMap<Integer, OneElementFragmentsPagerAdapter.OneElementFragmentInfo> fragmentsStartInfos;
    /**
     * Stack of visited pager positions, with the current page on top; doOnBackPressed walks it
     * backwards and doSaveStateToBundle stores it as a string.
     */
    private Stack<Integer> pageHistory;
    /**
     * While false, page changes are not recorded; it stays false until the page callback is
     * registered in initTabs and is cleared during back navigation.
     */
    private boolean savePageToHistory;
    /**
     * History restored from saved state, parsed once in initTabs.
     */
    private String initialPageHistoryAsString = "";
    /**
     * Selects the ViewPager2 path everywhere in this class; it starts as true and nothing in this
     * class assigns it again.
     */
    private boolean useViewPager = true;

    /**
     * Decides user-ness by catalog id 2 and returns false for null; isElementValidUser instead
     * tests the runtime class, and different methods here use one or the other.
     */
    public static boolean isElementUser(Element element) {
        if (element == null) return false;
        return (element.getCatId() == 2);
    }

    /**
     * Lets the host decide whether the four tab-switching menu options are shown.
     */
    public interface NeedToShowTabsContextOptionsInterface {
        boolean doGetNeedToShowTabsContextOptions();
    }

    /**
     * A yes or no answer from the host about the fragment currently on screen.
     */
    public interface IsFragmentValidInterface {
        boolean doGetIsFragmentValid();
    }

    /**
     * Supplies the FragmentManager used by the non-pager path; asked only once, see
     * getOwnFragmentManager.
     */
    public interface GetFragmentManagerInterface {
        FragmentManager doGetFragmentManager();
    }

    /**
     * Supplies the width the tab strip may use; without it the activity's available screen width
     * is used.
     */
    public interface GetMaxAvailableWidth {
        int doGetMaxAvailableWidth();
    }

    /**
     * Must be called with true after the app bar views are in place, otherwise invalidateActionBar
     * and everything reached through it does nothing.
     */
    public void setActionBarLayoutReady(boolean b) {
        actionBarLayoutReady = b;
    }


    public OneElementRepresentationController(BaseActivity parenActivity, TabHost mTabHost, Element element, String elemInfo, int fragmentContentId,
                                              LinearLayout tabsLay,
                                              HorizontalScrollView tabsScroll,
                                              LinearLayout openAppLayout,
                                              TextView openAppCaptionText,
                                              View.OnClickListener onClickListener,
                                              GetFragmentManagerInterface getFragmentManagerInterface,
                                              GetMaxAvailableWidth getMaxAvailableWidthInterface,
                                              IsFragmentValidInterface isCurrentFragmentForumInterface,
                                              NeedToShowTabsContextOptionsInterface needToShowTabsContextOptionsInterface,
                                              IsFragmentValidInterface isCurrentFragmentForumWithUnreadMessagesInterface,
                                              IsFragmentValidInterface isCurrentFragmentMessagesInterface,
                                              IsFragmentValidInterface isCurrentFragmentMarksInterface,
                                              IsFragmentValidInterface isCurrentFragmentInfoInterface,
                                              Object objectToStoreAnimations,
                                              ViewPager2 viewPager,
                                              TabLayout tabLayout,
                                              int startId,
                                              HashMap<Integer, OneElementFragmentsPagerAdapter.OneElementFragmentInfo> fragmentsStartInfos,
                                              String pageHistoryAsString
    ) {
        // The constructor only stores references and touches no views, so initTabs and
        // initActionBarViews must be called afterwards before any tab or app bar update has an
        // effect.
        this.parentBaseActivity = parenActivity;
        this.mTabHost = mTabHost;
        this.oneElement = element;
        this.elemInfo = elemInfo;
        this.fragmentContentId = fragmentContentId;
        this.tabsLay = tabsLay;
        this.tabsScroll = tabsScroll;
        this.openAppLayout = openAppLayout;
        this.openAppCaptionText = openAppCaptionText;
        this.onClickListener = onClickListener;

        this.getFragmentManagerInterface = getFragmentManagerInterface;
        this.getMaxAvailableWidthInterface = getMaxAvailableWidthInterface;

        this.isCurrentFragmentForumInterface = isCurrentFragmentForumInterface;
        this.needToShowTabsContextOptionsInterface = needToShowTabsContextOptionsInterface;
        this.isCurrentFragmentForumWithUnreadMessagesInterface = isCurrentFragmentForumWithUnreadMessagesInterface;
        this.isCurrentFragmentMessagesInterface = isCurrentFragmentMessagesInterface;
        this.isCurrentFragmentMarksInterface = isCurrentFragmentMarksInterface;
        this.isCurrentFragmentInfoInterface = isCurrentFragmentInfoInterface;

        // Always starts closed, so the host has to open the gate explicitly even when the views
        // were supplied before construction.
        this.actionBarLayoutReady = false;

        this.objectToStoreAnimations = objectToStoreAnimations;

        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
        this.startId = startId;
        this.fragmentsStartInfos = fragmentsStartInfos;
        this.initialPageHistoryAsString = pageHistoryAsString;
    }

    /**
     * Builds the tab UI once per screen and must run before launchFragment, the invalidate*Tab
     * methods and doOnBackPressed, which all rely on the adapter, the tab views or the history
     * created here; in the pager path it does nothing when the pager or the TabLayout is null.
     */
    public void initTabs() {
        if (useViewPager) {
            if (viewPager != null && tabLayout != null) {
                // The adapter is bound to the activity's own fragment manager and lifecycle, and
                // receives whether the element is a User so it builds four pages for users and the
                // element set otherwise.
                oneElementFragmentsPagerAdapter = new OneElementFragmentsPagerAdapter(parentBaseActivity.getSupportFragmentManager(), parentBaseActivity.getLifecycle(), parentBaseActivity, isElementValidUser(), fragmentsStartInfos);
                viewPager.setAdapter(oneElementFragmentsPagerAdapter);

                // The mediator creates one TabLayout tab per adapter page; the configuration
                // callback is empty, so tabs get no text and their look comes only from the custom
                // views set below.
                new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                }).attach();

                // Restores the visited-page stack: a restored [0, 2] with startId 2 keeps [0, 2]
                // because 2 is already on top, while startId 1 gives [0, 2, 1]; an empty or
                // unparsable string starts a fresh stack holding only startId.
                boolean pushCurrentPosition = true;
                pageHistory = StringEx.getIntegerStackFromString(initialPageHistoryAsString);
                if (pageHistory == null || pageHistory.size() == 0) {
                    pageHistory = new Stack<Integer>();
                    pushCurrentPosition = true;
                } else {
                    if (pageHistory.lastIndexOf(startId) == pageHistory.size() - 1) {
                        pushCurrentPosition = false;
                    } else {
                        pushCurrentPosition = true;
                    }
                }
                if (pushCurrentPosition) pageHistory.push(startId);

                // Jumps straight to the start page without a scroll animation, so no intermediate
                // pages are reported to the history.
                viewPager.setCurrentItem(startId, false);
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // doOnBackPressed clears savePageToHistory while it moves the pager back,
                        // so back navigation does not push the page it returns to; the start page
                        // reported on the first layout is already on top and is not pushed again.
                        if (savePageToHistory && (pageHistory.isEmpty() || pageHistory.peek() != position)) pageHistory.push(position);

                        invalidateDateCaptionInFragment();
                    }
                });
                // Recording starts only from here on, after the start page is already in the stack
                // and the callback is registered.
                savePageToHistory = true;

                // isUserTabs holds true for elements that are not User instances, and it drives
                // the weight change below.
                boolean isUserTabs = !isElementValidUser();//не для пользователей первая вкладка должна быть шире

                // Replaces each tab with the adapter's custom view; those views carry the icon
                // image and the number badge that the invalidate*Tab methods later find by id.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = (tabLayout.getTabAt(i));
                    tab.setCustomView(oneElementFragmentsPagerAdapter.getTabView(i));
                }

                // The TabLayout must sit inside a LinearLayout for this cast to succeed; its
                // height is fixed to the tallest tab view the adapter reported.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                layoutParams.height = oneElementFragmentsPagerAdapter.minimumNeededHeightForTabs;
                tabLayout.setLayoutParams(layoutParams);

                if (isUserTabs) {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        // The first child of a TabLayout is its internal strip holding one view
                        // per tab, so the weights act on the tab views themselves.
                        LinearLayout lay = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lay.getLayoutParams();
                        // With three tabs the weights are 2, 1, 1, so the first tab takes half the
                        // strip and the others a quarter each.
                        lp.weight = (i == 0) ? 2.0f : 1.0f;
                        lay.setLayoutParams(lp);
                    }
                }
            }
        } else {
            // Custom tab strip path: the strip views are made visible and filled with one tab per
            // caption, each tagged with its caption.
            if (newTabController) {
                if (tabsLay != null) tabsLay.setVisibility(View.VISIBLE);
                if (tabsScroll != null) tabsScroll.setVisibility(View.VISIBLE);

                tabsController = new CustomTabsController();
                int selectedColor = ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorTabSelected);
                int normalColor = ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorPrimary);
                // The controller gets a name built from elemInfo, with "?" when elemInfo is null,
                // plus "_tabs", and the selected and normal colours read from resources.
                tabsController.initTabController(StringEx.strDef(elemInfo, "?") + "_tabs", parentBaseActivity, this.tabsLay, this.tabsScroll, 1, selectedColor, normalColor);

                // Each tab view carries its caption as tag, so a click opens the fragment for that
                // caption; views without a tag are ignored.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        String tag = (String) v.getTag();
                        if (tag == null) return;
                        launchFragment(tag, null, false);
                    }
                };
                // Builds one icon-only tab view for a caption: the caption picks the icon, an
                // unknown caption leaves only the empty base image, and a null caption yields no
                // view at all.
                CommonInterfaces.GetViewForTabInterface getViewForTabInterface = new CommonInterfaces.GetViewForTabInterface() {
                    @Override
                    public LinearLayout doGetViewForTab(String text, boolean selected) {
                        if (text == null) return null;
                        String sImgIdResource = null;

                        if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_messages_with_user))) {
                            sImgIdResource = "vmg_new_messages";
                        } else if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_forum_with_user))) {
                            sImgIdResource = "vmg_forums_white";
                        } else if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_marks_with_user))) {
                            sImgIdResource = "vmg_flag_important";
                        } else if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_other_user_info))) {
                            sImgIdResource = "vmg_tabs_info";
                        } else if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_messages))) {
                            sImgIdResource = "vmg_new_messages";
                        } else if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_forums))) {
                            sImgIdResource = "vmg_forums_white";
                        } else if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_marks))) {
                            sImgIdResource = "vmg_flag_important";
                        } else if (text.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_info))) {
                            sImgIdResource = "vmg_tabs_info";
                        }

                        // The drawable is copied from its constant state and mutated, so changes
                        // to this copy do not reach other users of the same cached image.
                        Drawable draw = ResImages.getDrawable("@drawable;vmg_empty;" + StringEx.strDef(sImgIdResource, "")).getConstantState().newDrawable().mutate();
                        float scale = 0.5f;

                        int bord = FontController.getPixelsFromDP(3.75f, parentBaseActivity);

                        int strChanId = R.layout.tab_indicator_with_number;
                        LayoutInflater inflater = (LayoutInflater) BaseActivity.getOwnLayoutInflater(parentBaseActivity);
                        View convertView = inflater.inflate(strChanId, null, false);
                        RelativeLayout topLayout = convertView.findViewById(R.id.tabWithNumberLayout);
                        topLayout.setPadding(0, bord, 0, bord);
                        ImageView img = (ImageView) convertView.findViewById(R.id.tabWithNumberIndicatorImg);
                        // The tab icon is drawn at half the default image size, for example 32 by
                        // 32 pixels when the default is 64 by 64.
                        FontController.setNewSizeToImageView(img, (int) (ResImages.getDefWidthFromContext(parentBaseActivity) * scale), (int) (ResImages.getDefHeightFromContext(parentBaseActivity) * scale));
                        img.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Only the selected tab shows its icon at full opacity; the others are
                        // dimmed to 30 percent.
                        img.setAlpha(selected ? 1.0f : 0.3f);
                        img.setImageDrawable(draw);

                        RelativeLayout layNumber = (RelativeLayout) convertView.findViewById(R.id.tabWithNumberRelativeLayout);
                        TextView textNumber = (TextView) convertView.findViewById(R.id.tabWithNumberCountText);
                        FontController.setDefaultTypefaceToView(textNumber, parentBaseActivity);
                        textNumber.setIncludeFontPadding(false);
                        // The badge text is 17/24 of the message text size, so 24sp message text
                        // gives a 17sp badge.
                        FontController.setTextSizeToView(textNumber, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 17.0f / 24.0f);
                        FontController.invalidateCenterTextInView(textNumber, parentBaseActivity);
                        RelativeLayout.LayoutParams lpParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lpParams.setMargins(0, 0, 0, 0);
                        lpParams.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                        lpParams.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                        layNumber.setLayoutParams(lpParams);
                        // The number badge starts hidden; invalidateMessagesTab and
                        // invalidateForumTab show it once there is a count.
                        layNumber.setVisibility(View.GONE);

                        LinearLayout retLay = new LinearLayout(parentBaseActivity);
                        retLay.addView(convertView);

                        return retLay;
                    }
                };

                // Users get messages, channel, marks and info tabs in that order; tabNames is
                // filled in step, so indexOf on a caption gives the tab position.
                if (isElementUser(oneElement)) {
                    String tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_messages_with_user);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface);
                    tabNames.add(tabName);

                    tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_forum_with_user);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface);
                    tabNames.add(tabName);

                    tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_marks_with_user);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface);
                    tabNames.add(tabName);

                    tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_other_user_info);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface);
                    tabNames.add(tabName);
                } else {
                    String tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_messages);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface, true, false);
                    tabNames.add(tabName);

                    tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_forums);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface);
                    tabNames.add(tabName);

                    tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_marks);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface);
                    tabNames.add(tabName);

                    tabName = StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_info);
                    tabsController.addTab(tabName, onClickListener, getViewForTabInterface);
                    tabNames.add(tabName);
                }

                // Sizes are recomputed only after all four tabs exist, then the first tab is
                // selected.
                tabsController.invalidateTabsSize();
                tabsController.setSelectedTabIndex(0);
            } else {
                // TabHost path: the custom strip is hidden and the TabHost gets one icon-only tab
                // per caption.
                if (tabsLay != null) tabsLay.setVisibility(View.GONE);
                if (tabsScroll != null) tabsScroll.setVisibility(View.GONE);

                if (mTabHost != null) {
                    mTabHost.setup();
                    mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);

                    if (isElementUser(oneElement)) {
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_other_user_info), "@drawable;vmg_empty;vmg_tabs_info");
                    } else {
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
                        addTab(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_info), "@drawable;vmg_empty;vmg_tabs_info");
                    }
                    // Widths are balanced only once all tabs exist, since the computation measures
                    // every tab together.
                    invalidateTabsWidth();

                    // Normal tab taps launch the caption's fragment; a change made by
                    // invalidateTab is consumed once through lockTabListener instead.
                    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String strTabIndex) {
                            if (!lockTabListener) {
                                launchFragment(strTabIndex, null, false);
                            } else {
                                lockTabListener = false;
                            }
                        }

                    });
                } else {
                    RVSLog.logError(TAG, elemInfo + "initTabs !!! no tab host !!!");
                }
            }
        }
    }

    /**
     * Stores the app bar views; invalidateElementImgsAndText stays a no-op until all of the views
     * it uses are non-null, so this must precede the first refresh.
     */
    public void initActionBarViews(LinearLayout oneElementAppBarTotalLayout,
                                   ImageView oneElementAppBarAvatarImg,
                                   ImageView oneElementAppBarStatusImg,
                                   ImageView oneElementAppBarDraftStatusImg,
                                   ImageView oneElementAppBarAlarmAnimationImg,
                                   ImageView oneElementAppBarTypingAnimationImg,
                                   LinearLayout oneElementAppBarClickableLayout,
                                   LinearLayout oneElementAppBarClickableLeftLayout,
                                   LinearLayout oneElementAppBarClickableRightLayout,
                                   TextView oneElementAppBarNameText,
                                   TextView oneElementAppBarExStatusText
    ) {
        this.oneElementAppBarTotalLayout = oneElementAppBarTotalLayout;

        this.oneElementAppBarAvatarImg = oneElementAppBarAvatarImg;
        this.oneElementAppBarStatusImg = oneElementAppBarStatusImg;
        this.oneElementAppBarDraftStatusImg = oneElementAppBarDraftStatusImg;
        this.oneElementAppBarAlarmAnimationImg = oneElementAppBarAlarmAnimationImg;
        this.oneElementAppBarTypingAnimationImg = oneElementAppBarTypingAnimationImg;
        this.oneElementAppBarClickableLayout = oneElementAppBarClickableLayout;
        this.oneElementAppBarClickableLeftLayout = oneElementAppBarClickableLeftLayout;
        this.oneElementAppBarClickableRightLayout = oneElementAppBarClickableRightLayout;
        this.oneElementAppBarNameText = oneElementAppBarNameText;
        this.oneElementAppBarExStatusText = oneElementAppBarExStatusText;
    }

    /**
     * Prefers the host's width callback and falls back to the activity's available screen width in
     * pixels.
     */
    private int getMaxAvailableWidth() {
        if (getMaxAvailableWidthInterface != null) {
            return getMaxAvailableWidthInterface.doGetMaxAvailableWidth();
        } else {
            return parentBaseActivity.getAvailableScreenSize().x;
        }
    }

    /**
     * Gives each TabHost tab a layout weight derived from its measured width; with the custom
     * strip it only asks that controller to resize.
     */
    public void invalidateTabsWidth() {
        RVSLog.logInfo(TAG, ">tabs:elem");

        if (newTabController) {
            if (tabsController != null) {
                tabsController.invalidateTabsSize();
            } else {
                RVSLog.logError(TAG, elemInfo + "invalidateTabsWidth !!! no tabsController !!!");
            }
        } else {
            if (this.mTabHost != null) {
                int countTab = this.mTabHost.getTabWidget().getTabCount();

                int maxWidth = 0;
                int totalWidth = 0;

                ArrayList<Integer> arUsing = new ArrayList<Integer>();
                LinearLayout.LayoutParams lpParams;

                // Collects each tab's desired width and their total and maximum; a missing tab
                // view counts as width 0.
                for (int i = 0; i < countTab; i++) {
                    View tabView = this.mTabHost.getTabWidget().getChildAt(i);
                    int w = 0;
                    if (tabView != null) {
                        tabView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        w = tabView.getMeasuredWidth();
                        if (w > maxWidth) {
                            maxWidth = w;
                        }
                        totalWidth += w;
                    }
                    RVSLog.logInfo(TAG, String.format(">tabs:elem %d need %d", i, w));
                    arUsing.add(w);
                }
                int screenSize = this.getMaxAvailableWidth();
                RVSLog.logInfo(TAG, String.format(">tabs:elem max -> %d", maxWidth));
                RVSLog.logInfo(TAG, String.format(">tabs:elem screen - %d", screenSize));
                RVSLog.logInfo(TAG, String.format(">tabs:elem total - %d", totalWidth));

                // When the tabs already fill the width exactly, or nothing was measured, the
                // measured widths themselves become the weights.
                if ((screenSize != totalWidth) && (totalWidth > 0)) {
                    float avwidth = (float) screenSize / (float) countTab;
                    RVSLog.logInfo(TAG, String.format(">tabs:elem avwidth -> %d", (int) avwidth));

                    boolean proportion = false;

                    // If even one tab is wider than an equal share, widths are scaled in
                    // proportion to the measured ones; otherwise every tab gets the equal share.
                    if ((int) avwidth < maxWidth) {//есть слишком широкие вкладки
                        proportion = true;
                    }

                    int sp = 0;
                    for (int i = 0; i < countTab; i++) {
                        int oldWidth = arUsing.get(i);
                        // Example: 1000 pixels, measured 200, 300, 150 and 250 (total 900, max
                        // 300); the equal share 250 is below 300, so the widths scale to 222, 333,
                        // 166 and 277.
                        int width = (int) (proportion ? (((float) oldWidth * (float) screenSize) / (float) totalWidth) : avwidth);
                        sp += width;
                        arUsing.set(i, width);
                    }
                    // The sum is lowered by one for each boundary between tabs, so those pixels
                    // count as leftover: in the example 998 becomes 995 and 5 pixels remain.
                    sp -= (countTab - 1);
                    int left = screenSize - sp;
                    if (left > 0) {
                        // Leftover pixels are spread evenly and the remainder goes one each to the
                        // first tabs: 5 over 4 tabs gives one = 1 and l = 1, so the widths become
                        // 224, 334, 167 and 278.
                        int one = (int) ((float) left / (float) countTab);
                        int l = left - one * countTab;
                        RVSLog.logInfo(TAG, String.format(">tabs:elem left sp=%d one=%d l=%d", left, one, l));

                        for (int i = 0; i < countTab; i++) {
                            int w = arUsing.get(i) + one;
                            if (l > 0) {
                                w++;
                                l--;
                            }
                            RVSLog.logInfo(TAG, String.format(">tabs:elem %d w -> %d", i, w));
                            arUsing.set(i, w);
                        }
                    }
                }
                // Final widths are applied as weights with a weight sum equal to their total, so
                // each tab's share is its width divided by that total (1003 in the example).
                int sumfullw = 0;
                for (int i = 0; i < countTab; i++) {
                    View tabView = this.mTabHost.getTabWidget().getChildAt(i);
                    if (tabView != null) {
                        lpParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        int fl = arUsing.get(i);
                        lpParams.weight = fl;
                        sumfullw += fl;
                        RVSLog.logInfo(TAG, String.format(">tabs:elem %d w f -> %d", i, fl));
                        tabView.setLayoutParams(lpParams);
                    }
                }
                this.mTabHost.getTabWidget().setWeightSum(sumfullw);
            } else {
                RVSLog.logError(TAG, elemInfo + "invalidateTabsWidth !!! no tab host !!!");
            }
        }
    }

    /**
     * Shortcut for a normal tab drawn at full opacity.
     */
    private void addTab(String labelId, String imgIdResource) {
        addTab(labelId, imgIdResource, true);
    }

    /**
     * Adds a TabHost tab whose tag is its caption; the text view of the indicator is hidden, so
     * only the icon shows.
     */
    private void addTab(String labelId, String imgIdResource, boolean standard) {
        if (this.mTabHost != null) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(labelId);

            Drawable draw = ResImages.getDrawable(imgIdResource).getConstantState().newDrawable().mutate();

            // Both branches give the same factor, so the icon is half the default image size
            // whatever the tab kind.
            float scale = standard ? 0.5f : 0.5f;

            int strChanId = R.layout.custom_tab_indicator;
            LayoutInflater inflater = (LayoutInflater) BaseActivity.getOwnLayoutInflater(this.parentBaseActivity);
            View convertView = inflater.inflate(strChanId, null, false);
            View tx = convertView.findViewById(R.id.tabIndicatorText);
            if (tx != null) {
                tx.setVisibility(View.GONE);
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.tabIndicatorImg);
            FontController.setNewSizeToImageView(img, (int) ((float) (((scale)) * ResImages.getInstance().defWidth)), (int) ((float) (((scale)) * ResImages.getInstance().defHeight)));
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            // A non-standard tab is shown dimmed to 30 percent; the element messages tab is the
            // only one added that way.
            img.setAlpha(standard ? 1.0f : 0.3f);
            img.setImageDrawable(draw);

            tabSpec.setIndicator(convertView);
            tabSpec.setContent(android.R.id.tabcontent);
            this.mTabHost.addTab(tabSpec);
            // The caption is recorded in the same order as the TabHost tabs, keeping tabNames
            // indices equal to tab indices.
            this.tabNames.add(labelId);

            // The tab just added is the last child of the tab widget; it gets the tab background
            // and is enabled.
            int i = this.mTabHost.getTabWidget().getTabCount() - 1;
            this.mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_background);
            this.mTabHost.getTabWidget().getChildAt(i).setEnabled(true);
        } else {
            RVSLog.logError(TAG, elemInfo + "addTab !!! no tab host !!!");
        }
    }

    public int getStartIdFromFragmentName(String tabIndicatorName) {
        // Maps a caption to a pager position without touching the UI; null, empty or unknown
        // captions give 0, element messages and element channel both give 0, and the user
        // reminders caption maps to the user messages page.
        int ret = 0;

        if (tabIndicatorName == null || tabIndicatorName.length() == 0) return ret;

        boolean isUser = isElementUser(oneElement);

        if (isUser) {
            if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_messages_with_user))) {
                ret = USER_TAB_MESSAGES_INDEX;
            } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_forum_with_user))) {
                ret = USER_TAB_CHANNEL_INDEX;
            } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_marks_with_user))) {
                ret = USER_TAB_MARKS_INDEX;
            } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_other_user_info))) {
                ret = USER_TAB_INFO_INDEX;
            } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_reminders_with_user))) {
                ret = USER_TAB_MESSAGES_INDEX;
            }
        } else {
            if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_messages))) {
                ret = ELEMENT_TAB_CHANNEL_INDEX;
            } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_forums))) {
                ret = ELEMENT_TAB_CHANNEL_INDEX;
            } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_marks))) {
                ret = ELEMENT_TAB_MARKS_INDEX;
            } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_info))) {
                ret = ELEMENT_TAB_INFO_INDEX;
            }
        }

        return ret;
    }

    /**
     * Switches to the page or fragment named by a caption and hands it the element plus optional
     * extra string parameters; synchronized so two callers cannot interleave a switch, and it does
     * nothing when no element is set.
     */
    public synchronized void launchFragment(String tabIndicatorName, HashMap<String, String> startExtraParams, boolean passPutInBackStack) {
        if (oneElement == null) {
            RVSLog.logError(TAG, elemInfo + "launchFragment !!!element==null!!!");
            return;
        }

        int index = 0;

        boolean isUser = isElementUser(oneElement);

        int id = oneElement.getId();
        int catId = oneElement.getCatId();

        // Pager path: the caption becomes a position; any unknown caption gives -1 and leaves the
        // page unchanged, and for non-User elements the messages caption is not in the list and so
        // has no effect here.
        if (useViewPager) {
            if (isUser) {
                if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_messages_with_user))) {
                    index = USER_TAB_MESSAGES_INDEX;
                } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_forum_with_user))) {
                    index = USER_TAB_CHANNEL_INDEX;
                } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_marks_with_user))) {
                    index = USER_TAB_MARKS_INDEX;
                } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_other_user_info))) {
                    index = USER_TAB_INFO_INDEX;
                } else {
                    index = -1;
                }
            } else {
                if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_forums))) {
                    index = ELEMENT_TAB_CHANNEL_INDEX;
                } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_marks))) {
                    index = ELEMENT_TAB_MARKS_INDEX;
                } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_info))) {
                    index = ELEMENT_TAB_INFO_INDEX;
                } else {
                    index = -1;
                }
            }
            if (index >= 0) {
                if (viewPager != null && oneElementFragmentsPagerAdapter != null) {
                    // Every launch passes the element as its catalog and object id string under
                    // bundle_param_element, followed by each extra parameter.
                    Bundle bundle = new Bundle();
                    BundleIntentUtils.putParamToBundle(bundle, "bundle_param_element", Element.getElementAsString(catId, id));
                    if (startExtraParams != null) {
                        for (Map.Entry<String, String> entry : startExtraParams.entrySet()) {
                            BundleIntentUtils.putParamToBundle(bundle, entry.getKey(), entry.getValue());
                        }
                    }

                    // The fragment already held by the adapter for that page is preferred;
                    // otherwise the adapter creates one, and either way the parameters are pushed
                    // through setParamsFromExternalBundle rather than fragment arguments.
                    BaseFragment fragment = (BaseFragment) oneElementFragmentsPagerAdapter.getItemIfExists(index);
                    if (fragment == null) {
                        fragment = (BaseFragment) oneElementFragmentsPagerAdapter.createFragment(index);
                    }
                    if (fragment != null) {
                        fragment.setParamsFromExternalBundle(bundle);
                    }

                    // Switching the page fires the page callback, which pushes the position onto
                    // the history.
                    viewPager.setCurrentItem(index, false);
                }
            }
        } else {
            try {
                // Non-pager path: fragments live in the container view and are found again through
                // a tag built from the caption.
                fragmentManager = getOwnFragmentManager();

                if (fragmentManager == null) {
                    RVSLog.logError(TAG, elemInfo + "launchFragment !!!fragmentManager==null!!!");
                    return;
                }

                // The tag is caption followed by elemInfo, so one caption gives different tags for
                // different elements, and getTabNameForFragment can split a tag back into its
                // caption.
                String tag = tabIndicatorName + elemInfo;

                Fragment curFragment = fragmentManager.findFragmentById(this.fragmentContentId);
                boolean isCurrentFragment = false;
                if (curFragment != null) {
                    if (curFragment instanceof Fragment) {
                        isCurrentFragment = true;
                    }
                }

                // A fragment already holding this tag is reattached instead of creating a new one;
                // only when none exists is a class chosen from the caption.
                Fragment newFragment = fragmentManager.findFragmentByTag(tag);
                boolean hadDestFragment = false;
                if (newFragment != null) hadDestFragment = true;

                if (!hadDestFragment) {
                    newFragment = null;
                    if (isUser) {
                        if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_messages_with_user))) {
                            newFragment = new OtherUserMessagesFragment();
                        } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_forum_with_user))) {
                            newFragment = new OneForumFragment();
                        } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_other_user_info))) {
                            newFragment = new OtherUserInfoFragment();
                        } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_reminders_with_user))) {
                            newFragment = new OtherUserReminderActivityFragment();
                        } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_marks_with_user))) {
                            newFragment = new OtherUserMarksFragment();
                        }
                    } else {
                        if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_forums))) {
                            newFragment = new OneForumFragment();
                        } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_marks))) {
                            newFragment = new OneElementMarksFragment();
                        } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_info))) {
                            newFragment = new OneElementInfoFragment();
                        } else if (tabIndicatorName.equals(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.action_element_messages))) {
                            newFragment = new OneElementMessagesFragment();
                        }
                    }
                }
                if (newFragment != null) {
                    Bundle bundle = new Bundle();
                    BundleIntentUtils.putParamToBundle(bundle, "bundle_param_element", Element.getElementAsString(catId, id));
                    if (startExtraParams != null) {
                        for (Map.Entry<String, String> entry : startExtraParams.entrySet()) {
                            BundleIntentUtils.putParamToBundle(bundle, entry.getKey(), entry.getValue());
                        }
                    }

                    // The bundle is set as arguments on both fresh and reused fragments, so a
                    // reused fragment also receives the latest parameters.
                    newFragment.setArguments(bundle);
                }

                if (newFragment != null) {
                    if (newFragment instanceof BaseFragment) {
                        ((BaseFragment) newFragment).setInvalidateTabInterface(new BaseFragment.InvalidateTabInterface() {
                            @Override
                            public void doInvalidateTab(String tabName) {
                                invalidateTab(tabName);
                            }
                        });
                        ((BaseFragment) newFragment).setInvalidateActionBarInterface(new BaseFragment.InvalidateActionBarInterface() {
                            @Override
                            public void doInvalidateActionBar() {
                                invalidateActionBar();
                            }
                        });
                    }
                }

                if (newFragment != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // The old fragment is detached, not removed, so it stays in the manager under
                    // its tag and the next launch for its caption can reattach it.
                    if (isCurrentFragment) transaction.detach(curFragment);

                    if (!hadDestFragment) {
                        transaction.add(fragmentContentId, newFragment, tag);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else {
                        transaction.attach(newFragment);
                    }
                    // Every switch goes onto the back stack under a name derived from the tag and
                    // passPutInBackStack.
                    transaction.addToBackStack(BaseActivity.getFragmentBackStackName(tag, passPutInBackStack));
                    transaction.commit();

                    // Pending transactions run at once, so a findFragmentById right after this
                    // call already sees the new fragment.
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception e) {
                // Any failure of the transaction is logged and swallowed, leaving the previous
                // fragment in place.
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "launchFragment exception " + e.getMessage());
            }
        }
    }

    public FragmentManager getOwnFragmentManager() {
        // Asks the host only while nothing is cached; once a manager is stored, later calls return
        // it without asking again.
        if (fragmentManager == null) {
            if (getFragmentManagerInterface != null) {
                fragmentManager = getFragmentManagerInterface.doGetFragmentManager();
            }
        }

        return fragmentManager;
    }

    @Override
    public void onClick(View view) {
        // Passes the click on to the host's listener, if one was given.
        if (onClickListener != null) {
            onClickListener.onClick(view);
        }
    }

    private String getTabNameForFragment(String tag) {
        // Returns the tab caption that a fragment tag belongs to, or an empty string: with
        // captions ["Info"] and elemInfo "u5", both "Info" and "Infou5" give "Info", while "Infox"
        // gives "". The first caption in tabNames order that matches wins.
        if (tag == null || tag.length() <= 0) return "";

        for (int i = 0; i < tabNames.size(); i++) {
            String curTabName = tabNames.get(i);

            boolean found = tag.equals(curTabName);
            if (!found) {
                if (tag.startsWith(curTabName)) {
                    String tail = tag.substring(curTabName.length());
                    if (tail.equals(elemInfo)) {
                        found = true;
                    }
                }
            }
            if (found) return curTabName;
        }

        return "";
    }

    private View getTabViewByIndex(int index) {
        // Returns the tab view at a position from whichever tab widget is active; a missing
        // controller or host, or any exception while reading the TabHost child, gives null.
        if (newTabController) {
            if (tabsController == null) return null;
            return tabsController.getTabViewByIndex(index);
        } else {
            if (mTabHost == null) return null;
            try {
                return mTabHost.getTabWidget().getChildAt(index);
            } catch (Exception e) {
            }
            return null;
        }
    }

    public void invalidateTab(String tag) {
        // Brings the tab strip in line with a fragment that has just become active, given that
        // fragment's tag; it returns early when the TabHost reference is null.
        if (mTabHost == null) {
            RVSLog.logError(TAG, String.format("invalidateTab name=%s !!! no tab host !!!", StringEx.strDef(tag, "(null)")));
            return;
        }

        // A null current tab becomes the empty string, and every non-null tag starts with it, so
        // in that case nothing is changed.
        String curTab = newTabController ? tabsController.getCurrentTabTag() : mTabHost.getCurrentTabTag();
        curTab = StringEx.strDef(curTab, "");

        if (tag != null && tag.startsWith(curTab)) {//уже на нужной вкладке
            return;
        }

        // Tags that match no known caption are ignored.
        String tabName = getTabNameForFragment(tag);
        if (tabName.length() <= 0) return;

        if (newTabController) {
            if (tabsController != null) {
                tabsController.setSelectedTabByTag(tabName);
            }
        } else {
            // Flag first, then the switch, so the TabHost listener does not launch the same
            // fragment a second time.
            this.lockTabListener = true;
            // открываем нужную вкладку
            this.mTabHost.setCurrentTabByTag(tabName);
        }
    }

    public void invalidateActionBar() {
        // Refreshes the whole app bar and all four tab icons from the element's latest data;
        // nothing happens before setActionBarLayoutReady(true).
        if (!actionBarLayoutReady) return;

        // The element is brought up to date first so every view below reads the same refreshed
        // data.
        RVS.actualizeElement(this.oneElement);
        invalidateElementImgsAndText(objectToStoreAnimations);

        invalidateMessagesTab();
        invalidateForumTab();
        invalidateMarksTab();
        invalidateInfoTab();
    }

    public boolean doHandleMsg(Message msg) {
        // Decides which broadcast messages concern this element and refreshes the app bar for
        // them; it always returns false, leaving the message unconsumed for the caller.
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED: {
                // Catalog changes count when arg1 equals the element's catalog id or the attached
                // object equals or contains this element.
                if (oneElement != null && (msg.arg1 == oneElement.getCatId() || (msg.obj != null && Element.equalOrContains(msg.obj, oneElement)))) {
                    invalidateActionBar();
                }
                break;
            }
            case RVSHandler.RM_USER_STATUS_CHANGED: {
                // User-status and contact-list changes matter only when the element is a user.
                if (isElementUser(oneElement)) invalidateActionBar();
                break;
            }
            case RVSHandler.RM_MESSAGES_CHANGED: {
                invalidateActionBar();
                break;
            }
            case RVSHandler.RM_CONTACTLIST_CHANGED: {
                if (isElementUser(oneElement)) invalidateActionBar();
                break;
            }
            case RVSHandler.RM_MARKS_CHANGED:
            case RVSHandler.RM_REMINDERS_CHANGED:
            case RVSHandler.RM_FLAGS_CHANGED:
            case RVSHandler.RM_FORUM_MESSAGES_CHANGED: {
                invalidateActionBar();
                break;
            }
            case RVSHandler.RM_DOWNLOAD_COMPLETE: {
                // Only a finished download whose attached object equals this element triggers a
                // refresh.
                if (msg.obj != null && msg.obj.equals(oneElement)) invalidateActionBar();
                break;
            }
            case RVSHandler.RM_ONLINE_OBJECT_CHANGED: {
                // For users only the two reminder and attention user subtypes matter; for other
                // elements presentity or application changes also recompute the open-app panel.
                if (isElementUser(oneElement)) {
                    if (msg.arg1 == NConst.SUB_TYPE_OO_REMIND_USERS || msg.arg1 == NConst.SUB_TYPE_OO_ATTON_USERS) {
                        invalidateActionBar();
                    }
                } else {
                    if (msg.arg1 == NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY || msg.arg1 == NConst.SUB_TYPE_StoredObjTalvovanApplications) {
                        invalidateActionBar();
                        invalidateOpenAppPanelVisibility();
                    }
                }
                break;
            }
        }

        return false;
    }

    public static String getElementNameForCaption(Element element) {
        // Users are captioned with their view name and other elements with the first name part
        // built by EntityNamesGenerator; a null element gives an empty string.
        if (element == null) return "";

        boolean isUser = isElementUser(element);
        String name;
        if (isUser) {
            name = element.getViewName();
        } else {
            name = EntityNamesGenerator.getName1ForElementNameOnly(element);
        }
        return name;
    }

    public static User.ExStatusInfo getElementExStatus(Element element) {
        // Returns the second caption line and the status change time: a user with no or unknown
        // status while the client is offline gets empty text with time 0, other users their own
        // extended status, and non-users the second name part with time 0.
        if (element == null) return new User.ExStatusInfo("", 0);

        boolean isUser = isElementUser(element);
        String exStatus;
        if (isUser) {
            User u = (User) element;
            boolean unknown = (u.status == null) || u.status.isUnknown();
            if (unknown) {
                boolean online = NClient.getIsOnline();
                if (!online) {
                    return new User.ExStatusInfo("", 0);
                }
            }

            User.ExStatusInfo extStatus = u.getUserExStatus();
            return extStatus;
        } else {
            exStatus = EntityNamesGenerator.getName2ForElementNameOnly(element);
            return new User.ExStatusInfo(exStatus, 0);
        }
    }

    public static Point decorateStatusForElement(Element element,
                                                 ImageView oneElementAppBarTypingAnimationImg,
                                                 ImageView oneElementAppBarStatusImg,
                                                 ImageView oneElementAppBarDraftStatusImg,
                                                 ImageView oneElementAppBarAvatarImg,
                                                 ImageView oneElementAppBarAlarmAnimationImg,
                                                 int imgWidth,
                                                 int imgHeight,
                                                 Object objectToStoreAnimations
    ) {
        // Shared by any screen that shows an element with status: it fills the status, draft,
        // alarm and typing images and resizes avatar, status and draft images to a common size,
        // which it returns as Point(width, height).
        boolean isUser = isElementUser(element);
        if (!isUser) {
            oneElementAppBarTypingAnimationImg.setVisibility(View.GONE);
        }
        // Only users can have a draft; other elements never show the draft overlay.
        boolean currHasDraft = isUser ? ((User) element).hasDraft() : false;

        // в зависимости от статуса объекта, меняем изображение статуса
        String statusAsStr = (isUser ? ((User) element).getStatusAsResourceString() : element.getMarkStatusAsString()).toString();
        Drawable imgStatus = ResImages.getDrawable(statusAsStr);
        oneElementAppBarStatusImg.setImageDrawable(imgStatus);
        oneElementAppBarStatusImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (currHasDraft) {
            oneElementAppBarDraftStatusImg.setImageDrawable(ResImages.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            oneElementAppBarDraftStatusImg.setVisibility(View.VISIBLE);
        } else {
            oneElementAppBarDraftStatusImg.setVisibility(View.GONE);
        }

        // The common size is the larger of the measured status image and the given size per side:
        // status 40 by 40 and avatar 48 by 48 give 48 by 48.
        int h = oneElementAppBarStatusImg.getMeasuredHeight();
        int w = oneElementAppBarStatusImg.getMeasuredWidth();
        h = h > imgHeight ? h : imgHeight;
        w = w > imgWidth ? w : imgWidth;

        // When either side is 0 the images keep their current size.
        if(h * w != 0) {
            ResImages.setSizeToImg(oneElementAppBarAvatarImg, h, w);
            ResImages.setSizeToImg(oneElementAppBarStatusImg, h, w);
            ResImages.setSizeToImg(oneElementAppBarDraftStatusImg, h, w);
        }

        oneElementAppBarStatusImg.setVisibility(View.VISIBLE);

        {
            int alarmWidth = 0;
            int alarmHeight = 0;
            // The alarm shows while reminder status type 3 is positive; a negative start result
            // leaves the view untouched, and only a positive result also sets the alarm image and
            // sizes it to a third of the default image size.
            boolean needToShowAlarm = (element.getReminderStatusByType(3) > 0);
            int startedAnimation = -1;
            if (needToShowAlarm) {
                startedAnimation = ValueAnimatorController.setAnimatorToView(111, oneElementAppBarAlarmAnimationImg, true, "oneElementAppBarAlarm", objectToStoreAnimations);
                if (startedAnimation >= 0) {
                    if (startedAnimation > 0) {
                        oneElementAppBarAlarmAnimationImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_alarm"));

                        alarmHeight = (int) ResImages.fractionToDefValue(0.33333334F, false);
                        alarmWidth = (int) ResImages.fractionToDefValue(0.33333334F, true);

                        if (alarmHeight * alarmWidth != 0)
                            ResImages.setSizeToImg(oneElementAppBarAlarmAnimationImg, alarmHeight, alarmWidth);
                    }
                    BaseActivity.invalidateImgForAlarmAnimation(oneElementAppBarAlarmAnimationImg);
                    oneElementAppBarAlarmAnimationImg.setVisibility(View.VISIBLE);
                }
            } else {
                // When the alarm is stopped with result 0, pivot and rotation are reset so the
                // next start begins unrotated; the view is hidden whatever the result.
                startedAnimation = ValueAnimatorController.setAnimatorToView(111, oneElementAppBarAlarmAnimationImg, false, "oneElementAppBarAlarm", objectToStoreAnimations);
                if (startedAnimation == 0) {
                    oneElementAppBarAlarmAnimationImg.setPivotX(0);
                    oneElementAppBarAlarmAnimationImg.setPivotY(0);
                    oneElementAppBarAlarmAnimationImg.setRotation(0);
                }
                oneElementAppBarAlarmAnimationImg.setVisibility(View.GONE);
            }
        }

        // Typing indication exists only for users; only a positive start result sets the pencil
        // image at a third of the default size and makes it visible.
        boolean isTyping = isUser && ((User) element).isTyping();
        if (isTyping) {
            int beginAnimation = ValueAnimatorController.setAnimatorToView(222, oneElementAppBarTypingAnimationImg, true, "oneElementAppBarTyping", objectToStoreAnimations);
            if (beginAnimation > 0) {
                oneElementAppBarTypingAnimationImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_pencil"));

                int typingHeight = (int) ResImages.fractionToDefValue(0.33333334F, false);
                int typingWidth = (int) ResImages.fractionToDefValue(0.33333334F, true);

                if (typingHeight * typingWidth != 0)
                    ResImages.setSizeToImg(oneElementAppBarTypingAnimationImg, typingHeight, typingWidth);

                oneElementAppBarTypingAnimationImg.setVisibility(View.VISIBLE);
            }
        } else {
            // A stop with result 0 also resets the horizontal offset, so a later start begins from
            // the resting position.
            int finishAnimation = ValueAnimatorController.setAnimatorToView(222, oneElementAppBarTypingAnimationImg, false, "oneElementAppBarTyping", objectToStoreAnimations);
            if (finishAnimation == 0) {
                oneElementAppBarTypingAnimationImg.setTranslationX(0);
            }
            oneElementAppBarTypingAnimationImg.setVisibility(View.GONE);
        }

        // x holds the width and y the height.
        return new Point(w, h);
    }

    public void invalidateElementImgsAndText(Object objectToStoreAnimations) {

        // Any missing view or a null element makes the whole refresh a no-op.
        if (oneElementAppBarAvatarImg == null ||
                oneElementAppBarStatusImg == null ||
                oneElementAppBarDraftStatusImg == null ||
                oneElementAppBarAlarmAnimationImg == null ||
                oneElementAppBarTypingAnimationImg == null ||
                oneElementAppBarNameText == null ||
                oneElementAppBarExStatusText == null ||
                oneElement == null) return;

        Drawable objImg = Element.getAvatarForElement(oneElement);

        oneElementAppBarAvatarImg.setImageDrawable(objImg);

        // The avatar's natural size is measured first and serves as the minimum for
        // decorateStatusForElement.
        oneElementAppBarAvatarImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int imgHeight = oneElementAppBarAvatarImg.getMeasuredHeight();
        int imgWidth = oneElementAppBarAvatarImg.getMeasuredWidth();

        Point imgSize = decorateStatusForElement(oneElement, oneElementAppBarTypingAnimationImg, oneElementAppBarStatusImg, oneElementAppBarDraftStatusImg, oneElementAppBarAvatarImg, oneElementAppBarAlarmAnimationImg, imgWidth, imgHeight, objectToStoreAnimations);
        imgWidth = imgSize.x;
        imgHeight = imgSize.y;

        String elementName = getElementNameForCaption(oneElement);
        oneElementAppBarNameText.setText(elementName);

        User.ExStatusInfo eInfo = getElementExStatus(oneElement);
        String exStatus = eInfo.exStatusAsText;

        // The status-refresh task is scheduled from the same status info as the shown text, so the
        // caption is recomputed when the status time rolls over.
        setRefreshStatusRunnable(isAutoStatus(), eInfo.statusDateChange);

        oneElementAppBarExStatusText.setText(exStatus);

        if (oneElementAppBarClickableLayout != null) {
            // The clickable area is made exactly as wide as the final image size and as tall as
            // its parent, whose layout must be a RelativeLayout for these params.
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lParams.width = imgWidth;
            oneElementAppBarClickableLayout.setLayoutParams(lParams);
        }
    }

    /**
     * Only users can have an automatic status; everything else gives false, which also stops the
     * status-refresh task.
     */
    public boolean isAutoStatus() {
        if (oneElement != null && isElementUser(oneElement)) {
            return ((User) oneElement).isAutoStatus();
        } else {
            return false;
        }
    }

    public void invalidateMessagesTab() {
        // Updates the unread badge on the messages tab, which exists only for users; in the pager
        // path it is always the first tab.
        if (!isElementUser(oneElement)) return;

        View tabView = null;
        if (useViewPager) {
            if (tabLayout != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                if (tab != null) {
                    tabView = tab.getCustomView();
                }
            }
        } else {
            if (mTabHost != null) {
                Resources curResources = parentBaseActivity.getResources();
                int index = tabNames.indexOf(curResources.getString(R.string.action_messages_with_user));
                tabView = getTabViewByIndex(index);
            } else {
                RVSLog.logError(TAG, "invalidateMessagesTab !!! no tab host !!!");
            }
        }

        if (tabView != null) {
            // Badge views are found in the tab view once and then reused, so later calls work on
            // the views cached here.
            if (tabMessagesIconRelativeLayout == null && tabMessagesIconText == null) {
                tabMessagesIconRelativeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
                tabMessagesIconText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
            }
            if (tabMessagesIconContainer == null) tabMessagesIconContainer = new CountAnimationContainer();
            tabMessagesIconContainer.relativeLayout = tabMessagesIconRelativeLayout;
            tabMessagesIconContainer.textView = tabMessagesIconText;
            tabMessagesIconContainer.tag = ELEMENT_TAB_MESSAGES_TAG;
            tabMessagesIconContainer.infoObject = oneElement;

            // Count comes from notifications of type 1: 0 or less hides the badge, stops its
            // animation and clears the text, while a positive count whose formatted text is empty
            // is also hidden.
            int count = oneElement.getNotificationCountByType(1);

            if (count <= 0) {
                tabMessagesIconRelativeLayout.setVisibility(View.GONE);
                ValueAnimatorController.setAnimatorToView(333, tabMessagesIconContainer, false, "oneElementMessagesTab", objectToStoreAnimations);
                tabMessagesIconText.setText("");
            } else {
                String newCountString = (count > 0) ? StringEx.getNewEventsCount(count) : "";
                tabMessagesIconText.setText(newCountString);
                if (newCountString.length() == 0) {
                    ValueAnimatorController.setAnimatorToView(333, tabMessagesIconContainer, false, "oneElementMessagesTab", objectToStoreAnimations);
                    tabMessagesIconRelativeLayout.setVisibility(View.GONE);
                } else {
                    // Only a non-empty count string starts the badge animation under the messages
                    // tag.
                    ValueAnimatorController.setAnimatorToView(333, tabMessagesIconContainer, true, "oneElementMessagesTab", objectToStoreAnimations);
                }
            }
        }
    }

    public void invalidateForumTab() {
        // Updates the unread badge on the channel tab: pager position 1 for users and 0 for other
        // elements.
        View tabView = null;
        if (useViewPager) {
            if (tabLayout != null) {
                int index = isElementValidUser() ? 1 : 0;
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    View customView = tab.getCustomView();
                    if (index == 0) {
                        // у вкладки канала объекта значок находится во втором дочернем элементе
                        if (customView != null && customView instanceof ViewGroup) {
                            tabView = ((ViewGroup) customView).getChildAt(1);
                        }
                    } else {
                        // For users the whole custom view of the tab is searched for the badge
                        // views.
                        tabView = customView;
                    }
                }
            }
        } else {
            if (mTabHost != null) {
                Resources curResources = parentBaseActivity.getResources();
                int textId = isElementUser(oneElement) ? R.string.action_forum_with_user : R.string.action_element_forums;
                int index = tabNames.indexOf(curResources.getString(textId));
                tabView = getTabViewByIndex(index);
            }
        }

        if (tabView != null) {
            if (tabForumMessagesIconRelativeLayout == null && tabForumMessagesIconText == null) {
                tabForumMessagesIconRelativeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
                tabForumMessagesIconText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
            }
            if (tabForumMessagesIconContainer == null)
                tabForumMessagesIconContainer = new CountAnimationContainer();
            tabForumMessagesIconContainer.relativeLayout = tabForumMessagesIconRelativeLayout;
            tabForumMessagesIconContainer.textView = tabForumMessagesIconText;
            tabForumMessagesIconContainer.tag = ELEMENT_TAB_FORUM_TAG;
            tabForumMessagesIconContainer.infoObject = oneElement;

            // Both counts include the element's subforums (second argument true); no new messages
            // hides the badge, and an empty formatted count hides it as well.
            int newCount = ForumInfo.getNewCount(oneElement, true);
            int newImportantCount = ForumInfo.getNewImportantCount(oneElement, true);
            boolean somenew = ((newCount > 0));
            boolean hasImportant = (newImportantCount > 0);
            boolean forceShowNumber = hasImportant;
            if (!somenew) {
                tabForumMessagesIconRelativeLayout.setVisibility(View.GONE);
                ValueAnimatorController.setAnimatorToView(333, tabForumMessagesIconContainer, false, "oneElementForumsTab", objectToStoreAnimations);
                tabForumMessagesIconText.setText("");
            } else {
                String newCountString = StringEx.getNewEventsCount(newCount);
                if (newCountString.length() == 0) {
                    ValueAnimatorController.setAnimatorToView(333, tabForumMessagesIconContainer, false, "oneElementForumsTab", objectToStoreAnimations);
                    tabForumMessagesIconRelativeLayout.setVisibility(View.GONE);
                } else {
                    tabForumMessagesIconText.setText(newCountString);

                    // With at least one important message the animated badge is used; otherwise
                    // the animation is stopped and the count shows in a static circle with the
                    // normal small-icon colours, so 3 new with 0 important gives the static badge
                    // and 3 new with 1 important the animated one.
                    if (forceShowNumber) {
                        ValueAnimatorController.setAnimatorToView(333, tabForumMessagesIconContainer, true, "oneElementForumsTab", objectToStoreAnimations);
                    } else {
                        ValueAnimatorController.setAnimatorToView(333, tabForumMessagesIconContainer, false, "oneElementForumsTab", objectToStoreAnimations);
                        tabForumMessagesIconText.setTextColor(BaseActivity.NORMAL_FONT_COLOR_SMALL_ICON);

                        OldCompat.setBackground(tabForumMessagesIconRelativeLayout, new TalvovanNotificationsRepresentationController.ColorCircleDrawable(BaseActivity.NORMAL_BG_COLOR_SMALL_ICON));

                        BaseActivity.invalidateLayout(tabForumMessagesIconRelativeLayout, tabForumMessagesIconText);
                        tabForumMessagesIconRelativeLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            RVSLog.logError(TAG, "invalidateForumTab !!! no tab host !!!");
        }
    }

    public void invalidateMarksTab() {
        // Redraws the marks tab icon as a composite image: pager position 2 for users, 1
        // otherwise.
        View tabView = null;

        if (useViewPager) {
            if (tabLayout != null) {
                int index = isElementValidUser() ? 2 : 1;
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    tabView = tab.getCustomView();
                }
            }
        } else {
            if (mTabHost != null) {
                Resources curResources = parentBaseActivity.getResources();
                int textId = isElementUser(oneElement) ? R.string.action_marks_with_user : R.string.action_element_marks;
                int index = tabNames.indexOf(curResources.getString(textId));
                tabView = getTabViewByIndex(index);
            } else {
                RVSLog.logError(TAG, "invalidateMarksTab !!! no tab host !!!");
            }
        }

        if (tabView != null) {
            ImageView img = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);

            if (img != null) {
                // The descriptor starts from an empty base image scaled 0.64 by 1, to which a
                // clock layer and a flag layer are appended.
                StringBuilder sImgDrawable = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64f, 1.0f));

                int flag = 0;
                boolean hasClock = false;
                if (oneElement != null) {
                    // A clock counts as present when reminder status type 3 is 0 or more, a wider
                    // test than the alarm uses; it picks the coloured or the grey clock.
                    flag = oneElement.getAttentionOnStatus();
                    hasClock = oneElement.getReminderStatusByType(3) >= 0;
                }
                String imgColorClock = hasClock ? "vmg_clock_color" : "vmg_clock_gray";
                String sImgClock = imgColorClock + String.format("*scaleXY=%sf|%sf*ALIGN=BR", 1.8695f, 1.19648f);

                // A positive attention flag picks its own flag image from
                // ElementMarksRepresentationController; otherwise the generic tab flag is used.
                String sImgFlag = "@drawable;" + (flag > 0 ? ElementMarksRepresentationController.getFlagVmg(flag, false) : "vmg_tabs_flag") + String.format("*scaleXY=%sf|%sf*ALIGN=TL", 2.15f, 1.376f);

                sImgDrawable.append(";");
                // The two layers swap order only when there is no clock and a flag is set: clock
                // first, then flag; in every other case the flag comes first.
                boolean set_as_two_images = !hasClock && (flag > 0);
                if (set_as_two_images) {
                    sImgDrawable.append(sImgClock).append(";").append(sImgFlag);
                } else {
                    sImgDrawable.append(sImgFlag).append(";").append(sImgClock);
                }
                float scale = 0.5f;
                // The image view is widened to undo the base's 0.64 horizontal scale: a default
                // width of 64 gives 32, divided by 0.64 gives 50.
                FontController.setNewSizeToImageView(img, (int) ((int) (((scale)) * ResImages.getInstance().defWidth) / 0.64f), (int) (((int) (((scale)) * ResImages.getInstance().defHeight)) / 1.0f));
                img.setScaleType(ImageView.ScaleType.FIT_XY);

                img.setImageDrawable(ResImages.getDrawable(sImgDrawable.toString()));
            }
        }
    }

    private void invalidateInfoTab() {
        // Redraws the info tab icon: pager position 3 for users, 2 otherwise.
        View tabView = null;

        if (useViewPager) {
            if (tabLayout != null) {
                int index = isElementValidUser() ? 3 : 2;
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    tabView = tab.getCustomView();
                }
            }
        } else {
            if (mTabHost != null) {
                Resources curResources = parentBaseActivity.getResources();
                int textId = isElementUser(oneElement) ? R.string.action_other_user_info : R.string.action_element_info;
                int index = tabNames.indexOf(curResources.getString(textId));
                tabView = getTabViewByIndex(index);
            } else {
                RVSLog.logError(TAG, "invalidateInfoTab !!! no tab host !!!");
            }
        }

        if (tabView != null) {
            RelativeLayout topLayout = tabView.findViewById(R.id.tabWithNumberLayout);
            if (topLayout != null) {
                ImageView img = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);

                final float scaleInfo = 1.32F;
                final float aspectInfo = 1.1F;
                final float scaleLive = 2.4F;
                final float scaleMinus = 2.4F;

                int bord = FontController.getPixelsFromDP(5.0f, parentBaseActivity);

                int bottomHeight = ResImages.getInstance().defHeight;

                if (img != null) {
                    String scaleInfoStr = String.format("scaleXY=%sf|%sf", String.valueOf(scaleInfo), String.valueOf(aspectInfo));

                    // Base image plus the info icon; users add a live-message badge at top right
                    // when they have one and a green plus at bottom right when not in the contact
                    // list, and app elements get the plus while not installed.
                    StringBuilder sImgBuilder = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s", String.valueOf(0.8333333F), scaleInfoStr));

                    if (isElementUser(oneElement) && (oneElement != null)) {
                        String scaleLiveStr = String.format("scaleXY=%sf|2f", String.valueOf(scaleLive));
                        if (((User) oneElement).hasLiveMsg()) {
                            sImgBuilder.append(";").append(String.format("vmg_live*%s*ALIGN=TR", scaleLiveStr));
                        }
                        boolean inContactList = ((User) oneElement).isUserInContactList();
                        if (!inContactList) {
                            String scaleMinusStr = String.format("scaleXY=%sf|2f", String.valueOf(scaleMinus));
                            sImgBuilder.append(";").append(String.format("vmg_greeen_plus*%s*ALIGN=BR", scaleMinusStr));
                        }
                    } else if (Element.isElementApp(oneElement)) {
                        if (!ForumPresentityHandler.isAppInstalled(oneElement)) {
                            String scaleMinusStr = String.format("scaleXY=%sf|2f", String.valueOf(scaleMinus));
                            sImgBuilder.append(";").append(String.format("vmg_greeen_plus*%s*ALIGN=BR", scaleMinusStr));
                        }
                    }
                    float scale = 0.5f;
                    // The icon is 0.6 of the default width and half the default height, for
                    // example 38 by 32 for a 64 by 64 default.
                    FontController.setNewSizeToImageView(img, (int) (ResImages.getInstance().defWidth * scale * 1.2f), (int) (ResImages.getInstance().defHeight * scale * 1.0f));
                    img.setScaleType(ImageView.ScaleType.FIT_XY);

                    img.setImageDrawable(ResImages.getDrawable(sImgBuilder.toString()));
                }
            }
        }
    }

    public boolean isElementValidApp() {
        // False for a null element; otherwise asks Element whether it is an application.
        if (oneElement == null) return false;
        return Element.isElementApp(oneElement);
    }

    // возвращает текст опции для меню, меняющийся в зависимости от контекста фрагмента
    public String doGetOptionCaptionById(final int optionId) {
        // Returns the menu caption for an option id, or null when the option has no caption in the
        // current context or the element is missing.
        if (oneElement == null) return null;
        String optionCaption;
        switch (optionId) {
            case R.id.action_add_to_contacts:
                // Users not in the contact list get the add caption and listed users the remove
                // caption; non-users get null.
                return isElementValidUser() ? (!((User) oneElement).isUserInContactList() ? "Добавить в контакты" : "Удалить из контактов") : null;
            case R.id.action_remove_from_contacts:
                return isElementValidUser() ? (((User) oneElement).isUserInContactList() ? "Удалить из контактов" : null) : null;
            case R.id.action_add_to_other_group:
                return isElementValidUser() ? (((User) oneElement).isUserInContactList() ? "Добавить в другую группу" : null) : null;
            case R.id.action_start_app_by_element_with_subscr:
            case R.id.action_start_app_by_element_with_subscr_icon:
                // For application elements the caption offers install or removal depending on
                // installation state; for everything else it offers subscribing or unsubscribing
                // depending on whether the forum needs a subscription.
                if (this.isElementValidApp()) {
                    boolean state = ForumPresentityHandler.isAppInstalled(oneElement);
                    String optionCaptionPart = state ? "Удалить приложение" : "Добавить приложение";
                    return optionCaptionPart;
                } else {
                    boolean need = ForumsActivity.forumNeedSubscription(oneElement);
                    String optionCaptionPart = need ? "Подписаться на канал" : "Отписаться от канала";
                    return optionCaptionPart;
                }
            case R.id.action_set_complex_scheme_reading_forums:
            case R.id.action_set_complex_scheme_reading_forums_icon:
                optionCaption = "Отслеживать прочтение";
                return optionCaption;
            case R.id.action_mark_all_as_read_option:
            case R.id.action_mark_all_as_read_icon:
                optionCaption = "Пометить все прочитанным";
                return optionCaption;
            case R.id.action_create_folder_for_marks:
            case R.id.action_create_folder_for_marks_icon:
                return "Создать папку пометок";
            case R.id.action_tab_messages:
            case R.id.action_tab_messages_icon:
                optionCaption = "Сообщения";
                return optionCaption;
            case R.id.action_tab_forum:
            case R.id.action_tab_forum_icon:
                optionCaption = "Канал";
                return optionCaption;
            case R.id.action_tab_marks:
            case R.id.action_tab_marks_icon:
                optionCaption = "Пометки";
                return optionCaption;
            case R.id.action_tab_info:
            case R.id.action_tab_info_icon:
                optionCaption = "Информация";
                return optionCaption;
            case R.id.action_total_fragments:
            case R.id.action_total_fragments_icon:
                // The combined option is captioned after the current page, checked in the order
                // messages, channel, marks, info; null when none of them matches.
                optionCaption = null;
                if (isCurrentFragmentMessages()) {
                    optionCaption = "Сообщения";
                } else if (isCurrentFragmentForum()) {
                    optionCaption = "Канал";
                } else if (isCurrentFragmentMarks()) {
                    optionCaption = "Пометки";
                } else if (isCurrentFragmentInfo()) {
                    optionCaption = "Информация";
                }
                return optionCaption;
        }
        return null;
    }

    public boolean isCurrentFragmentForum() {
        // Pager path compares the current position with the channel index for the element kind: 1
        // for users, 0 otherwise.
        if (useViewPager) {
            if (viewPager != null) {
                if (isElementValidUser()) {
                    return (viewPager.getCurrentItem() == USER_TAB_CHANNEL_INDEX);
                } else {
                    return (viewPager.getCurrentItem() == ELEMENT_TAB_CHANNEL_INDEX);
                }
            } else {
                return false;
            }
        } else {
            if (isCurrentFragmentForumInterface != null) {
                return isCurrentFragmentForumInterface.doGetIsFragmentValid();
            }

            return false;
        }
    }

    public boolean isCurrentFragmentForumWithUnreadMessages() {
        // Only the host callback answers this, in both paths; without it the answer is false.
        if (isCurrentFragmentForumWithUnreadMessagesInterface != null) {
            return isCurrentFragmentForumWithUnreadMessagesInterface.doGetIsFragmentValid();
        }

        return false;
    }

    public boolean isCurrentFragmentMessages() {
        // In the pager path only users have a messages page, so it is false for every other
        // element.
        if (useViewPager) {
            if (viewPager != null && isElementValidUser()) {
                return (viewPager.getCurrentItem() == USER_TAB_MESSAGES_INDEX);
            } else {
                return false;
            }
        } else {
            if (isCurrentFragmentMessagesInterface != null) {
                return isCurrentFragmentMessagesInterface.doGetIsFragmentValid();
            }

            return false;
        }
    }

    public boolean isCurrentFragmentMarks() {
        // Pager path compares against marks position 2 for users and 1 otherwise.
        if (useViewPager) {
            if (viewPager != null) {
                if (isElementValidUser()) {
                    return (viewPager.getCurrentItem() == USER_TAB_MARKS_INDEX);
                } else {
                    return (viewPager.getCurrentItem() == ELEMENT_TAB_MARKS_INDEX);
                }
            } else {
                return false;
            }
        } else {
            if (isCurrentFragmentMarksInterface != null) {
                return isCurrentFragmentMarksInterface.doGetIsFragmentValid();
            }

            return false;
        }
    }

    public boolean isCurrentFragmentInfo() {
        // Pager path compares against info position 3 for users and 2 otherwise.
        if (useViewPager) {
            if (viewPager != null) {
                if (isElementValidUser()) {
                    return (viewPager.getCurrentItem() == USER_TAB_INFO_INDEX);
                } else {
                    return (viewPager.getCurrentItem() == ELEMENT_TAB_INFO_INDEX);
                }
            } else {
                return false;
            }
        } else {
            if (isCurrentFragmentInfoInterface != null) {
                return isCurrentFragmentInfoInterface.doGetIsFragmentValid();
            }

            return false;
        }
    }

    private boolean needToShowTabContextOption() {
        // Without a host callback the tab-switching options stay hidden.
        if (needToShowTabsContextOptionsInterface != null) {
            return needToShowTabsContextOptionsInterface.doGetNeedToShowTabsContextOptions();
        }
        return false;
    }

    private boolean isElementValidUser() {
        // Tests the runtime class, unlike isElementUser which tests catalog id 2; the pager's tab
        // set and positions follow this test.
        if (oneElement == null) return false;
        return (oneElement instanceof User);
    }

    // метод, который выбирает действие в зависимости от выбранной опции и контекста (обработка event'а клика на иконке)
    public boolean doProcessOptionClick(final int optionId) {
        // Performs the action behind an option id; every recognised id returns true, even when a
        // guard stops it (offline, wrong page, activity gone), so the click counts as consumed,
        // while unknown ids or a null element return false.
        if (oneElement == null) return false;
        switch (optionId) {
            case R.id.action_add_to_contacts:
                if (!NClient.getIsOnline()) return true;

                if (!isElementValidUser()) return true;

                // если активность больше не в памяти, то выходим
                if (!BaseActivity.isActivityValid(parentBaseActivity))
                    return true;

                // A listed user is removed from their contact group after confirmation with button
                // 2; an unlisted one gets the add dialog.
                if (((User) oneElement).isUserInContactList()) {
                    String caption = "Контакты";
                    String message = "Удалить пользователя из контактов?";
                    DialogInfo dInfo = new DialogInfo(caption, message, 2, -1);

                    DialogActivity.showDialogForActivity(this.parentBaseActivity, dInfo, new DialogInfo.IDialogResult() {
                        @Override
                        public void onDialogResult(DialogInfo dialogInfo, int buttonId) {
                            if (buttonId == 2) {
                                ContactList.uiDelUserFromGroup(oneElement, ((User) oneElement).getUserContactGroup(), parentBaseActivity.getHandler(), null);
                            }
                        }
                    }, false);
                } else {
                    AddToContactsDialog.showAddToContactsDialog(this.parentBaseActivity, oneElement, null, new AddToContactsDialog.OnAddToGroupListener() {
                        @Override
                        public void onAddToGroupListener(int actionResult, Element.ContactGroup selectedGroup, String newGroupName) {
                            // Result 0 means confirmed; online status is checked again because
                            // time passes while the dialog is open, then the user goes to the
                            // chosen group or to a new group with a non-empty name.
                            if (actionResult == 0) {
                                if (!NClient.getIsOnline()) {
                                    return;
                                }
                                if (selectedGroup != null)
                                    ContactList.uiAddUser(oneElement, selectedGroup, parentBaseActivity.getHandler(), null);
                                else if (newGroupName != null && newGroupName.length() > 0)
                                    ContactList.uiAddUserToNewGroup(oneElement, newGroupName, parentBaseActivity.getHandler(), null);
                            }
                        }
                    }, 0);
                }

                return true;
            case R.id.action_start_app_by_element_with_subscr:
            case R.id.action_start_app_by_element_with_subscr_icon:
                if (oneElement == null) return true;

                if (isElementValidApp()) {
                    // The flag is the opposite of the current state, so an installed app is
                    // removed and a missing one installed; for forums the need-subscription answer
                    // picks subscribing or unsubscribing.
                    boolean state = !ForumPresentityHandler.isAppInstalled(oneElement);

                    ChangeTalvovanEntitySubscriptionController.changeApplicationSubscription(oneElement, parentBaseActivity, state, null, false);
                } else {
                    boolean need = ForumsActivity.forumNeedSubscription(oneElement);

                    ChangeTalvovanEntitySubscriptionController.changeForumSubscription(oneElement, parentBaseActivity, null, need, "Оформление подписки", null, false);
                }

                return true;
            case R.id.action_set_complex_scheme_reading_forums:
            case R.id.action_set_complex_scheme_reading_forums_icon:
                if (!isCurrentFragmentForum()) return true;
                if (oneElement == null) return true;
                // The read-tracking scheme is toggled; only switching it on may ask first,
                // depending on the stored flag, which is true when nothing is stored, and
                // switching off applies at once.
                boolean newScheme = !ForumsReadingModeInfo.isForumComplexReadingScheme(oneElement);

                boolean ask = false;
                if (newScheme) {
                    ask = GlobalOptionsController.getOptionBooleanValue(ELEMENT_SETTINGS_INI_SECTION, SHOW_COMPLEX_SCHEME_DIALOG, true, true);
                }

                if (ask) {
                    String caption = "Канал";
                    String message = "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.";
                    DialogInfo dInfo = new DialogInfo(caption, message, 2, -1);
                    dInfo.setBtnCaption(2, "Включить");
                    dInfo.setBtnCaption(-1, "Отменить");
                    // The do-not-show-again choice is stored under the same section and name that
                    // were read above, so ticking it skips this dialog next time.
                    dInfo.setDoNotShowAgain(true);
                    dInfo.setDoNotShowAgainIniSectionName(ELEMENT_SETTINGS_INI_SECTION);
                    dInfo.setDoNotShowAgainParamName(SHOW_COMPLEX_SCHEME_DIALOG);

                    DialogActivity.showDialogForActivity(this.parentBaseActivity, dInfo, new DialogInfo.IDialogResult() {
                        @Override
                        public void onDialogResult(DialogInfo dialogInfo, int buttonId) {
                            if (buttonId == 2) {
                                ForumsReadingModeInfo.setForumComplexReadingScheme(oneElement, newScheme);
                            }
                        }
                    }, false);
                } else {
                    ForumsReadingModeInfo.setForumComplexReadingScheme(oneElement, newScheme);
                }
                return true;
            case R.id.action_mark_all_as_read_option:
            case R.id.action_mark_all_as_read_icon:
                // Marking all as read applies only while the channel page is shown.
                if (!isCurrentFragmentForum()) return true;
                if (oneElement == null) return true;

                ForumSubscr.markAllMessagesInForumsAsReadWithOObject(oneElement);

                return true;
            case R.id.action_create_folder_for_marks:
            case R.id.action_create_folder_for_marks_icon:
                // Folder creation is offered through the activity only while the marks page is
                // shown and the activity still exists.
                if (!isCurrentFragmentMarks()) return true;
                if (oneElement == null) return true;

                if (BaseActivity.isActivityValid(parentBaseActivity)) {
                    parentBaseActivity.showCreateFolderDialog();
                }

                return true;
            case R.id.action_tab_messages:
            case R.id.action_tab_messages_icon:
                // Each tab option does nothing when its page is already current, otherwise it
                // launches the caption matching the element kind.
                if (isCurrentFragmentMessages()) return true;

                // если активность больше не в памяти, то выходим
                if (!BaseActivity.isActivityValid(parentBaseActivity))
                    return true;

                launchFragment(StringEx.safeGetStringFromRes(this.parentBaseActivity, isElementUser(oneElement) ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
                return true;
            case R.id.action_tab_forum:
            case R.id.action_tab_forum_icon:
                if (isCurrentFragmentForum()) return true;

                // если активность больше не в памяти, то выходим
                if (!BaseActivity.isActivityValid(parentBaseActivity))
                    return true;

                launchFragment(StringEx.safeGetStringFromRes(this.parentBaseActivity, isElementUser(oneElement) ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
                return true;
            case R.id.action_tab_marks:
            case R.id.action_tab_marks_icon:
                if (isCurrentFragmentMarks()) return true;

                // если активность больше не в памяти, то выходим
                if (!BaseActivity.isActivityValid(parentBaseActivity))
                    return true;

                launchFragment(StringEx.safeGetStringFromRes(this.parentBaseActivity, isElementUser(oneElement) ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
                return true;
            case R.id.action_tab_info:
            case R.id.action_tab_info_icon:
                if (isCurrentFragmentInfo()) return true;

                // если активность больше не в памяти, то выходим
                if (!BaseActivity.isActivityValid(parentBaseActivity))
                    return true;

                launchFragment(StringEx.safeGetStringFromRes(this.parentBaseActivity, isElementUser(oneElement) ? R.string.action_other_user_info : R.string.action_element_info), null, false);
                return true;
        }
        return false;
    }

    // метод, который решает, нужно ли показывать в меню опцию, помеченную данным id
    public boolean doGetIsOptionVisible(int optionId) {
        // Decides menu visibility from the element kind and the current page; the combined page
        // option is always visible.
        switch (optionId) {
            case R.id.action_add_to_contacts:
                // Contacts option: shown only for a user other than the signed-in one; for example
                // a user whose id equals NClient.currentUserID() never sees it.
                boolean need = !isElementValidUser() ? false : ((oneElement == null) || (oneElement.getId() == NClient.currentUserID())) ? false : true;
                return need;
            case R.id.action_set_complex_scheme_reading_forums:
            case R.id.action_set_complex_scheme_reading_forums_icon:
                return isCurrentFragmentForum();
            case R.id.action_start_app_by_element_with_subscr:
            case R.id.action_start_app_by_element_with_subscr_icon:
                return isCurrentFragmentForum();
            case R.id.action_mark_all_as_read_option:
            case R.id.action_mark_all_as_read_icon:
                return isCurrentFragmentForumWithUnreadMessages();
            case R.id.action_create_folder_for_marks:
            case R.id.action_create_folder_for_marks_icon:
                return isCurrentFragmentMarks();
            case R.id.action_tab_messages:
            case R.id.action_tab_messages_icon:
                return needToShowTabContextOption();
            case R.id.action_tab_forum:
            case R.id.action_tab_forum_icon:
                return needToShowTabContextOption();
            case R.id.action_tab_marks:
            case R.id.action_tab_marks_icon:
                return needToShowTabContextOption();
            case R.id.action_tab_info:
            case R.id.action_tab_info_icon:
                return needToShowTabContextOption();
            case R.id.action_total_fragments:
            case R.id.action_total_fragments_icon:
                return true;
        }
        return false;
    }

    public void invalidateOpenAppPanelVisibility() {
        // First call only: styles the caption as a bold white label on a green rounded background
        // and wires both views to start the element's app; the flag is set even when the views are
        // missing, so they are never styled later.
        if (!openAppLayoutInited) {
            openAppLayoutInited = true;
            if (openAppLayout != null && openAppCaptionText != null) {
                final String colorPrimary = "#00B300";
                final String colorSecond = colorPrimary;

                Drawable bg = ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (bg != null) {
                    // The background is copied twice and coloured through a GradientDrawable cast,
                    // which requires the resource to be a shape drawable; the shared resource
                    // itself is left unchanged.
                    Drawable bg2 = bg.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(openAppCaptionText, bg2);

                    Drawable newBG = openAppCaptionText.getBackground();
                    newBG = newBG.getConstantState().newDrawable().mutate();
                    ((GradientDrawable) newBG).setColor(Color.parseColor(colorSecond));

                    OldCompat.setBackground(openAppCaptionText, newBG);
                }
                int bord = FontController.getPixelsFromDP(5.0f, parentBaseActivity);

                FontController.setDefaultTypefaceToView(openAppCaptionText, parentBaseActivity);

                openAppCaptionText.setTextColor(Color.parseColor("#FFFFFF"));
                FontController.setTextSizeToView(openAppCaptionText, FontAdjustmentRepresentationController.getMessagesTextSPSize());
                openAppCaptionText.setTypeface(openAppCaptionText.getTypeface(), Typeface.BOLD);
                // Horizontal padding is four times the vertical one: 5dp at density 2 gives 10
                // pixels top and bottom and 40 left and right.
                openAppCaptionText.setPadding(4 * bord, bord, 4 * bord, bord);

                openAppLayout.setVisibility(View.GONE);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // если активность больше не в памяти, то выходим
                        if (!BaseActivity.isActivityValid(parentBaseActivity))
                            return;

                        BaseActivity.startAppByElement(oneElement, parentBaseActivity);
                    }
                };
                openAppCaptionText.setOnClickListener(listener);
                openAppLayout.setOnClickListener(listener);
            }
        }

        if (openAppLayout != null) {
            // The panel is visible only for application elements that are currently installed.
            boolean needShowAppLayout = false;

            if (isElementValidApp()) {
                boolean state = ForumPresentityHandler.isAppInstalled(oneElement);

                needShowAppLayout = state;
            }

            openAppLayout.setVisibility(needShowAppLayout ? View.VISIBLE : View.GONE);
        }
    }

    public String getCurrentObjectLink() {
        // Builds an inner link for the page on screen: dialog for user messages, feed for the
        // channel, info for the info page; the marks page and a null element give null.
        if (oneElement == null) return null;
        if (isCurrentFragmentMessages() && isElementValidUser()) {
            return TalvovanInnerLinksController.getTalvovanInnerLink(oneElement, "dialog");
        } else if (isCurrentFragmentForum()) {
            return TalvovanInnerLinksController.getTalvovanInnerLink(oneElement, "feed");
        } else if (isCurrentFragmentInfo()) {
            return TalvovanInnerLinksController.getTalvovanInnerLink(oneElement, "info");
        } else {
            return null;
        }
    }

    public int getCurrentFragmentTabIndex() {
        // Pager path returns the current position, or 0 without a pager; the other path always
        // answers with user indices, or -1 when no page is recognised.
        if (useViewPager) {
            if (viewPager != null) {
                return viewPager.getCurrentItem();
            } else {
                return 0;
            }
        } else {
            if (isCurrentFragmentMessages()) return USER_TAB_MESSAGES_INDEX;
            if (isCurrentFragmentForum()) return USER_TAB_CHANNEL_INDEX;
            if (isCurrentFragmentMarks()) return USER_TAB_MARKS_INDEX;
            if (isCurrentFragmentInfo()) return USER_TAB_INFO_INDEX;
            return -1;
        }
    }

    /**
     * Status-refresh state: the scheduled task, whether refreshing is allowed, whether a run is
     * pending, and the status time it was scheduled for.
     */
    Runnable refreshStatusRunnable = null;
    boolean canRefreshStatus = true;
    boolean requestedRefreshStatus = false;
    int lastStatusDate = 0;

    // возвращает текущее время и ближайший момент, когда секунды совпадут с секундами времени смены статуса
    private Point getNextTime(final int statusDate) {
        // Example: a status time whose seconds are 15 at a current second of 50 gives diff 25 and
        // a target of now + 26; equal seconds give diff 60, and a time of 0 or less gives now + 1.
        long currSec = System.currentTimeMillis() / 1000;

        if (statusDate <= 0) {
            return new Point((int) currSec, (int) (currSec + 1));
        }

        int beginSec = (int) (currSec % 60);
        int newStatusDate = statusDate % 60;
        int diff = 0;
        if (newStatusDate > beginSec) {
            diff = newStatusDate - beginSec;
        } else {
            diff = newStatusDate - beginSec + 60;
        }
        return new Point((int) currSec, (int) (currSec + 1 + diff));
    }

    private void setRefreshStatusRunnable(boolean autoStatus, int statusDate) {
        // Turns the periodic status refresh on or off; the task posts a user-status message,
        // doHandleMsg refreshes the app bar, and that refresh calls back here and schedules the
        // next run, because running cleared requestedRefreshStatus.
        canRefreshStatus = autoStatus;

        if (canRefreshStatus) {
            if (refreshStatusRunnable == null) {
                requestedRefreshStatus = false;
                refreshStatusRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!canRefreshStatus) return;

                        if (oneElement != null) {
                            requestedRefreshStatus = false;
                            RVSHandler.post(RVSHandler.RM_USER_STATUS_CHANGED, 0, 1, oneElement);
                        }
                    }
                };
            }

            // A status time of 0 schedules nothing; an unchanged time with a run already pending
            // is not scheduled twice.
            if (statusDate != 0) {
                if (!requestedRefreshStatus || (statusDate != lastStatusDate)) {
                    Point pp = getNextTime(statusDate);
                    int beginSec = pp.x;
                    int endSec = pp.y;

                    requestedRefreshStatus = true;
                    lastStatusDate = statusDate;

                    OneThread.addTaskPostponeAtTime(refreshStatusRunnable, endSec, beginSec);
                }
            }
        } else {
            // Turning off cancels any pending run and forgets the runnable, so the next enable
            // creates a fresh one.
            if (refreshStatusRunnable != null) OneThread.removeTask(refreshStatusRunnable);
            refreshStatusRunnable = null;
            requestedRefreshStatus = false;
            lastStatusDate = 0;
        }
    }

    public void doOnStart() {
        // Starting and resuming refresh the app bar, which also restarts the status-refresh task
        // for automatic statuses.
        invalidateActionBar();
    }

    public void doOnStop() {
        // Stopping and pausing cancel the pending status refresh so no messages are posted while
        // the screen is hidden.
        setRefreshStatusRunnable(false, 0);
    }

    public void doOnResume() {
        invalidateActionBar();
    }

    public void doOnPause() {
        setRefreshStatusRunnable(false, 0);
    }

    public String getCurrentFragmentName() {
        // Returns the caption of the page on screen for the element kind, or null when no page
        // matches or there is no activity.
        boolean isUserParam = isElementUser(oneElement);

        if (this.parentBaseActivity == null) return null;

        String startFragment = null;

        if (isCurrentFragmentMessages()) {
            startFragment = StringEx.safeGetStringFromRes(this.parentBaseActivity, isUserParam ? R.string.action_messages_with_user : R.string.action_element_messages);
        } else if (isCurrentFragmentForum()) {
            startFragment = StringEx.safeGetStringFromRes(this.parentBaseActivity, isUserParam ? R.string.action_forum_with_user : R.string.action_element_forums);
        } else if (isCurrentFragmentMarks()) {
            startFragment = StringEx.safeGetStringFromRes(this.parentBaseActivity, isUserParam ? R.string.action_marks_with_user : R.string.action_element_marks);
        } else if (isCurrentFragmentInfo()) {
            startFragment = StringEx.safeGetStringFromRes(this.parentBaseActivity, isUserParam ? R.string.action_other_user_info : R.string.action_element_info);
        }

        return startFragment;
    }

    public boolean doOnBackPressed() {
        // Steps back through the page history: [0, 2, 1] pops 1 and shows 2, leaving [0, 2]; with
        // one entry or none it returns false so the activity handles back itself.
        if (useViewPager) {
            if (pageHistory != null && pageHistory.size() > 1) {
                if (viewPager == null) return false;
                savePageToHistory = false;
                try {
                    pageHistory.pop();
                    Integer page = pageHistory.lastElement();
                    if (page != null) {
                        viewPager.setCurrentItem(page, false);
                        return true;
                    }
                } catch (Exception e) {
                } finally {
                    // Recording is restored even if the stack operation throws.
                    savePageToHistory = true;
                }
            }
        }

        return false;
    }

    private void invalidateDateCaptionInFragment() {
        // Called on each page change so the shown fragment can update its date caption.
        Fragment fragment = getCurrentFragment();

        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).invalidateDatePopupCaption();
        }

    }

    public Fragment getCurrentFragment() {
        // Pager path asks the adapter for the fragment of the current position and gives null on
        // any exception; the other path reads the fragment in the oneElementFragmentContent
        // container.
        if (useViewPager) {
            if (viewPager != null && oneElementFragmentsPagerAdapter != null) {
                try {
                    return (BaseFragment) oneElementFragmentsPagerAdapter.createFragment(viewPager.getCurrentItem());
                } catch (Exception e) {
                }
                return null;
            }
        }
        if (fragmentManager == null) fragmentManager = getOwnFragmentManager();

        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    public void doSaveStateToBundle(Bundle outState, boolean isUserParam) {
        // Saves the current page caption under a key chosen by isUserParam; when the page is a
        // channel fragment it also saves that forum and its start and root message ids, and with
        // the pager the page history, written only inside this channel branch.
        if (outState == null) return;

        String startFragment = getCurrentFragmentName();
        BundleIntentUtils.putParamToBundle(outState, isUserParam ? "user_activity" : "one_element_start_fragment", StringEx.strDef(startFragment, ""));

        Fragment fragment = getCurrentFragment();

        if (fragment != null && (fragment instanceof OneForumFragment)) {
            OneForumFragment f = (OneForumFragment) fragment;
            if (f != null) {
                BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", Element.getElementAsString(f.getCurrForumCatId(), f.getCurrForumId()));

                BundleIntentUtils.putParamToBundle(outState, "forum_msg_ser_id", f.getStartMsgSerId());
                BundleIntentUtils.putParamToBundle(outState, "forum_msg_num_id", f.getStartMsgNumId());
                BundleIntentUtils.putParamToBundle(outState, "forum_msg_root_ser_id", f.getRootSerId());
                BundleIntentUtils.putParamToBundle(outState, "forum_msg_root_num_id", f.getRootNumId());
            }

            if (useViewPager) {
                BundleIntentUtils.putParamToBundle(outState, isUserParam ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG", StringEx.integerStackToString(pageHistory));
            }
        }
    }
}
