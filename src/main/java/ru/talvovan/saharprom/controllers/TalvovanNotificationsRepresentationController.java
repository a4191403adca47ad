/*
 * Runs a three-tab notifications screen: it builds the tab headers, keeps a count badge on each
 * tab, switches the content fragment for the chosen mode, tracks a history of visited pages for
 * back navigation and writes the chosen tab and that history into saved state. The tab headers
 * come from one of three setups chosen by the useViewPager and newTabController flags: ViewPager2
 * with a TabLayout, CustomTabsController, or a TabHost. Counts flow in from change messages
 * handled in doHandleMessage, which queue CheckCountRunnable on OneThread; its result returns as
 * message 200 carrying a NowCount and ends in setNumbersToTabs, invalidateTabCount and a tab width
 * pass. Callers construct the controller and then call initViews before anything else touches
 * views; initViews builds the tabs and launches the starting fragment.
 */
package ru.talvovan.saharprom.controllers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.TalvovanNotificationsFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.TalvovanNotificationItemClass;
import ru.talvovan.saharprom.listadapters.TalvovanNotificationsFragmentsPagerAdapter;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.SwipeScrollView;

public class TalvovanNotificationsRepresentationController {
    private CustomTabsController tabsController;
    private TalvovanNotificationsFragmentsPagerAdapter talvovanNotificationsFragmentsPagerAdapter;

    public static final String ALL_NOTIFICATIONS_TAB_NAME = "Все";
    public static final String IMPORTANT_NOTIFICATIONS_TAB_NAME = "Важные";
    public static final String NEED_ANSWER_NOTIFICATIONS_TAB_NAME = "Нужен ответ";

    public static final int MODE_ALL_NOTIFICATIONS = 0;
    public static final int MODE_IMPORTANT_NOTIFICATIONS = 1;
    public static final int MODE_ANSWER_NOTIFICATIONS = 2;

    /**
     * Mode id of the tab shown first. The constructor resolves it from the type caption and falls
     * back to MODE_ALL_NOTIFICATIONS when the caption is unknown.
     */
    private int startModeId = -1;
    private String initialPageHistory = "";
    /**
     * Stack of mode ids of the pages visited in ViewPager mode; its top is the page on screen.
     * doOnBackPressed pops it and doSaveState writes it out.
     */
    private Stack<Integer> pageHistory;
    /**
     * Set to true only after init has registered the page callback. doOnBackPressed clears it
     * while it moves the pager, so returning to a page does not push it onto the history again.
     */
    private boolean savePageToHistory;

    /**
     * The setup is chosen by this and useViewPager: useViewPager wins; otherwise this picks
     * CustomTabsController over the TabHost.
     */
    private boolean newTabController = true;

    private LinearLayout tabsLay = null;
    private HorizontalScrollView tabsScroll = null;

    /**
     * Inverse of getModeIdByCaption for the three mode ids; any other id gives null.
     */
    public static String getCaptionByModeId(int modeId) {
        switch (modeId) {
            case MODE_ALL_NOTIFICATIONS:
                return ALL_NOTIFICATIONS_TAB_NAME;
            case MODE_IMPORTANT_NOTIFICATIONS:
                return IMPORTANT_NOTIFICATIONS_TAB_NAME;
            case MODE_ANSWER_NOTIFICATIONS:
                return NEED_ANSWER_NOTIFICATIONS_TAB_NAME;
        }
        return null;
    }

    /**
     * Maps a tab caption to its mode id and returns -1 for null or an unknown caption; callers use
     * the negative value to fall back or to skip work.
     */
    public static int getModeIdByCaption(String caption) {
        if (caption != null) {
            switch (caption) {
                case ALL_NOTIFICATIONS_TAB_NAME:
                    return MODE_ALL_NOTIFICATIONS;
                case IMPORTANT_NOTIFICATIONS_TAB_NAME:
                    return MODE_IMPORTANT_NOTIFICATIONS;
                case NEED_ANSWER_NOTIFICATIONS_TAB_NAME:
                    return MODE_ANSWER_NOTIFICATIONS;
            }
        }
        return -1;
    }

    /**
     * When true, init builds ViewPager2 pages with a TabLayout, and most methods in this class
     * take their pager branch first.
     */
    private boolean useViewPager = true;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    public static final int RM_UCB_REPAINT =                10200;

    private BaseActivity parentBaseActivity;

    /**
     * Tab captions in mode-id order: index 0, 1 and 2 hold the captions of MODE_ALL,
     * MODE_IMPORTANT and MODE_ANSWER. invalidateTabCount relies on this when it uses a mode id as
     * a tab index.
     */
    private ArrayList<String> tabCaptions = new ArrayList<>();

    private LinearLayout mainLay;
    private TabHost mTabHost;
    private HorizontalScrollView scrollView;

    private List<TalvovanNotificationItemClass> talvovanNotifications = new ArrayList<>();
    private String type;

    private int fragmentContentId;

    private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface;
    private GetFragmentManagerInterface getFragmentManagerInterface;
    private GetMaxAvailableWidthInterface getMaxAvailableWidthInterface;

    public static final String TAG = "BNRC";

    /**
     * Set just before invalidateTab calls mTabHost.setCurrentTabByTag, so the next onTabChanged
     * clears it instead of launching a fragment a second time.
     */
    private boolean lockTabListener = false;

    /**
     * Reset to -1 by openFragmentByTabId and then logged as indexToScroll.
     */
    private int firstNewIndex = -1;

    /**
     * A single lazily created instance, reused for every count refresh that gets scheduled.
     */
    private CheckCountRunnable checkTalvovanNotificationsCountRunnable = null;

    /**
     * Cached by getOwnFragmentManager the first time the interface returns a manager; it is not
     * asked again after that.
     */
    FragmentManager fragmentManager = null;

    public TalvovanNotificationsRepresentationController(BaseActivity parentBaseActivity, String type, String initialPageHistory, int fragmentContentId,
                                                      CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface,
                                                      GetFragmentManagerInterface getFragmentManagerInterface,
                                                      GetMaxAvailableWidthInterface getMaxAvailableWidthInterface) {
        this.parentBaseActivity = parentBaseActivity;
        this.type = type;
        this.initialPageHistory = initialPageHistory;
        this.fragmentContentId = fragmentContentId;
        this.addMyNotificationInfoToListInterface = addMyNotificationInfoToListInterface;
        this.getFragmentManagerInterface = getFragmentManagerInterface;
        this.getMaxAvailableWidthInterface = getMaxAvailableWidthInterface;
        // An unknown or null type resolves to -1 and is replaced by the all-notifications mode.
        // The type field is rewritten too, so launchFragment later receives a valid caption.
        startModeId = getModeIdByCaption(type);
        if (startModeId < 0) { // default = all
            startModeId = MODE_ALL_NOTIFICATIONS;
            this.type = ALL_NOTIFICATIONS_TAB_NAME;
        }
        // The saved history string is parsed back into a stack here. init decides whether
        // startModeId still has to be pushed on top.
        pageHistory = StringEx.getIntegerStackFromString(initialPageHistory);
    }

    public interface GetFragmentManagerInterface {
        FragmentManager doGetFragmentManager();
    }

    public interface GetMaxAvailableWidthInterface {
        int doGetMaxAvailableWidth();
    }

    /**
     * Prefers the width reported by the supplied interface and falls back to the x size of the
     * activity's available screen. invalidateTabsWidth uses it as the total width the tabs may
     * share.
     */
    private int getMaxAvailableWidth() {
        if (getMaxAvailableWidthInterface != null) {
            return getMaxAvailableWidthInterface.doGetMaxAvailableWidth();
        }
        return parentBaseActivity.getAvailableScreenSize().x;
    }

    /**
     * Lazily creates the shared CheckCountRunnable so that repeated change messages reuse one
     * object.
     */
    private CheckCountRunnable getCheckTalvovanNotificationsCountRunnable() {
        if (checkTalvovanNotificationsCountRunnable == null) {
            checkTalvovanNotificationsCountRunnable = new CheckCountRunnable();
        }
        return checkTalvovanNotificationsCountRunnable;
    }

    /**
     * Paints a filled anti-aliased circle centred in its bounds. It is set as the background of a
     * tab's count badge.
     */
    public static class ColorCircleDrawable extends Drawable {
        private final Paint mPaint;
        private int mRadius = 0;

        private int fillColor = Color.parseColor("#000000");

        public ColorCircleDrawable(int fillColor) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillColor = fillColor;
            mPaint.setColor(fillColor);
        }

        public ColorCircleDrawable(String fillColor) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillColor = Color.parseColor(fillColor);
            mPaint.setColor(this.fillColor);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = this.getBounds();
            // The radius comes from onBoundsChange, so the circle is not drawn until the bounds
            // have been set at least once.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), mRadius, this.mPaint);
        }

        @SuppressLint("WrongConstant")
        @Override
        public int getOpacity() {
            // Reports TRANSLUCENT because only the circle is painted and the corners of the bounds
            // stay transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Radius is half the shorter side, so the circle fits the bounds; for example, bounds
            // of 40 by 30 give a radius of 15.
            mRadius = Math.min(bounds.width(), bounds.height()) / 2;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }
    }

    /**
     * Same filled circle as ColorCircleDrawable, with an optional stroked ring of edgeColor drawn
     * over it.
     */
    public static class ColorCircleDrawableWithEdge extends Drawable {
        private final Paint mPaint;
        private final Paint mEdgePaint;

        private int mRadius = 0;

        private int fillColor = Color.parseColor("#000000");
        private int edgeColor = Color.parseColor("#000000");
        private int mEdgeWidth = 0;

        public ColorCircleDrawableWithEdge(int fillColor, int edgeColor, int edgeWidth) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillColor = fillColor;
            this.edgeColor = edgeColor;
            mEdgeWidth = edgeWidth;
            mPaint.setColor(fillColor);

            mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setColor(this.edgeColor);
            mEdgePaint.setStrokeWidth(mEdgeWidth);
        }

        public ColorCircleDrawableWithEdge(String fillColor, String edgeColor, int edgeWidth) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.fillColor = Color.parseColor(fillColor);
            this.edgeColor = Color.parseColor(edgeColor);
            mEdgeWidth = edgeWidth;
            mPaint.setColor(this.fillColor);

            mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setColor(this.edgeColor);
            mEdgePaint.setStrokeWidth(mEdgeWidth);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = this.getBounds();
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), mRadius, this.mPaint);
            if (mEdgeWidth > 0) {
                // The stroke is centred on its path, so moving the path in by half the width keeps
                // the ring inside the fill; for example, radius 15 and edge 4 give a path radius
                // of 13 and a ring from 11 to 15.
                float fillRadius = mRadius - mEdgeWidth * 0.5f;
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), fillRadius, this.mEdgePaint);
            }
        }

        @SuppressLint("WrongConstant")
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mRadius = Math.min(bounds.width(), bounds.height()) / 2;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            mEdgePaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            mEdgePaint.setColorFilter(colorFilter);
        }
    }

    /**
     * Sizes the badge layout into a square whose side is the diagonal of the measured count text
     * plus a small margin, so the text fits inside the round background.
     */
    private void customInvalidateLayout(RelativeLayout lay, TextView countTV) {
        if ((lay != null) && (countTV != null)) {
            ViewGroup.LayoutParams lp = lay.getLayoutParams();
            countTV.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int h = countTV.getMeasuredHeight();
            int w = countTV.getMeasuredWidth();
            // circle diameter enclosing the text's bounding box
            int size = (int) (Math.sqrt(h * h + w * w) * 0.5);
            size += 1; // more for safe
            size *= 2;
            // Example: a measured h of 20 and w of 30 give sqrt(1300) = 36.06, halved to 18, plus
            // 1 is 19, doubled to a 38-pixel square.
            lp.width = size;
            lp.height = size;
            lay.setLayoutParams(lp);
        }
    }

    /**
     * Measures a throwaway TextView holding "99+" at five sixths of the message text size and
     * returns the same diagonal-based side as customInvalidateLayout. init uses it as the
     * TabLayout height so a badge with that text fits.
     */
    private int getTextViewWithNumbersNeededHeight() {
        TextView countTV = new TextView(parentBaseActivity);
        FontController.setDefaultTypefaceToView(countTV, parentBaseActivity);
        float nameFontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        nameFontSize = nameFontSize * 5 / 6;
        FontController.setTextSizeToView(countTV, nameFontSize);
        countTV.setText("99+");
        countTV.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int h = countTV.getMeasuredHeight();
        int w = countTV.getMeasuredWidth();
        int size = (int) (Math.sqrt(h * h + w * w) * 0.5);
        size += 1; // more for safe
        size *= 2;
        return size;
    }

    /**
     * Stores the views of every layout variant, even though init uses only those of the selected
     * mode, then builds the tabs. This must run before the count, selection or fragment methods
     * touch views.
     */
    public void initViews(TabHost mTabHost, HorizontalScrollView scrollView, LinearLayout mainLay, LinearLayout tabsLay, HorizontalScrollView tabsScroll,
                          ViewPager2 viewPager, TabLayout tabLayout) {
        this.mTabHost = mTabHost;

        this.scrollView = scrollView;
        this.mainLay = mainLay;

        this.tabsLay = tabsLay;
        this.tabsScroll = tabsScroll;

        this.viewPager = viewPager;
        this.tabLayout = tabLayout;

        init();
    }

    private void init() {

        // Clearing first keeps the caption list at three entries if init runs again.
        tabCaptions.clear();
        tabCaptions.add(ALL_NOTIFICATIONS_TAB_NAME);
        tabCaptions.add(IMPORTANT_NOTIFICATIONS_TAB_NAME);
        tabCaptions.add(NEED_ANSWER_NOTIFICATIONS_TAB_NAME);

        if (useViewPager) {
            if ((viewPager != null) && (tabLayout != null)) {
                // The adapter gets the activity's fragment manager and lifecycle. launchFragment
                // and getCurrentFragment later fetch or create the pages through it.
                talvovanNotificationsFragmentsPagerAdapter =
                        new TalvovanNotificationsFragmentsPagerAdapter(
                                parentBaseActivity.getSupportFragmentManager(),
                                parentBaseActivity.getLifecycle(),
                                parentBaseActivity);

                viewPager.setAdapter(talvovanNotificationsFragmentsPagerAdapter);
                // The mediator's configuration callback is left empty; the tab headers get their
                // custom views in the loop below.
                TabLayoutMediator mediator =
                new TabLayoutMediator(tabLayout, viewPager,
                    new TabLayoutMediator.TabConfigurationStrategy() {
                        @Override public void onConfigureTab(TabLayout.Tab tab, int position) {}}
                    );
                mediator.attach();
                // Jumps without animation to the starting page before the page callback is
                // registered, so this first selection is not pushed by the callback.
                viewPager.setCurrentItem(startModeId, false);

                // The start mode is pushed unless a restored history already ends with it. For
                // example, [0,2] with start mode 2 stays as it is, while [2,0] becomes [2,0,2].
                boolean pushStartMode = true;
                if ((pageHistory == null) || (pageHistory.size() == 0)) {
                    pageHistory = new Stack<>();
                } else {if (pageHistory.lastIndexOf(startModeId) == (pageHistory.size() - 1)) {
                            pushStartMode = false;
                        }
                }
                if (pushStartMode) {
                    pageHistory.push(startModeId);
                }

                // Each page change, whether from a swipe, a tab tap or setCurrentItem, records the
                // page while recording is enabled, recolours the tab captions and refreshes the
                // date caption of the now-current fragment.
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        if (savePageToHistory) {
                            pageHistory.push(position);
                        }

                        invalidateTabsTextColor(position);

                        invalidateDateCaptionInFragment();

                        super.onPageSelected(position);
                    }
                });
                // Recording starts only now, after the initial page and history are in place.
                savePageToHistory = true;

                // The cast assumes the TabLayout sits in a LinearLayout. The height is the "99+"
                // badge size, so a three-digit badge is not clipped.
                LinearLayout.LayoutParams linLayoutParam = (LinearLayout.LayoutParams)tabLayout.getLayoutParams();
                linLayoutParam.height = getTextViewWithNumbersNeededHeight();
                tabLayout.setLayoutParams(linLayoutParam);

                // Replaces each tab's default header with the adapter's tab view, which holds the
                // caption, count and circle views that invalidateTabCount and
                // invalidateTabsTextColor look up by id.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    tab.setCustomView(talvovanNotificationsFragmentsPagerAdapter.getTabView(i));
                }

                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {}

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {}

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {}
                });
                // Colours the caption of the starting tab as selected before the first page
                // callback.
                invalidateTabsTextColor(startModeId);

                // Reads the counts from the database; the last counts start at -1, so each badge
                // showing a count other than -1 is updated.
                setNumbersToTabs(0, 0, 0, true);
            }
        } else {
            // CustomTabsController path: the tab strip and its scroller are made visible and each
            // tab view is built on demand by the interface below.
            if (newTabController) {
                if (this.tabsLay != null) this.tabsLay.setVisibility(View.VISIBLE);
                if (this.tabsScroll != null) this.tabsScroll.setVisibility(View.VISIBLE);

                tabsController = new CustomTabsController();
                int selectedTabBackColor = ResImages.safeGetColorFromResById(
                        parentBaseActivity, R.color.colorTransparent);
                int selectedTabForeColor = ResImages.safeGetColorFromResById(
                        parentBaseActivity, R.color.colorPrimaryDark);
                tabsController.initTabController("talvovan_notification_tabs",
                        parentBaseActivity, this.tabsLay, this.tabsScroll, 0,
                        selectedTabBackColor, selectedTabForeColor);

                // Each tab view carries its caption as the tag; a click on a view without a tag is
                // ignored.
                View.OnClickListener tabListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v == null) return;
                        String internalTag = (String) v.getTag();
                        if (internalTag == null) return;
                        openFragmentByTabId(internalTag);
                    }
                };

                // Builds one tab header from the shared layout: the caption uses the unfocused
                // colour, and the badge gets the mode's circle colour. Its text is sized before
                // setNumbersToTabs replaces it.
                CommonInterfaces.GetViewForTabInterface getViewForTabInterface = new CommonInterfaces.GetViewForTabInterface() {
                    @Override
                    public LinearLayout doGetViewForTab(String captionText, boolean isActiveTab) {
                        RelativeLayout circleLayout;
                        TextView captionTV;
                        TextView countTV;

                        String countStr;

                        String hexColorTextFocused = DEFAULT_TEXT_COLOR_FOCUSED;
                        String hexColorTextUnfocused = DEFAULT_TEXT_COLOR_UNFOCUSED;
                        // The caption is turned into a mode id here and drives the circle colour
                        // and the first badge text.
                        int type = getModeIdByCaption(captionText); // convert
                        View tabItemLayout = BaseActivity.getOwnLayoutInflater(parentBaseActivity)
                                .inflate(R.layout.talvovan_notification_tab_layout, null);
                        captionTV =
                                (TextView) tabItemLayout.findViewById(R.id.talvovanNotificationTabCaption);
                        if (captionTV != null) {
                            FontController.setDefaultTypefaceToView(captionTV, parentBaseActivity);
                            float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
                            fontSize = fontSize * 5 / 6;
                            FontController.setTextSizeToView(captionTV, fontSize);
                            captionTV.setText(captionText);
                            String colorString = hexColorTextUnfocused;
                            captionTV.setTextColor(Color.parseColor(colorString));
                        }

                        circleLayout =
                                (RelativeLayout) tabItemLayout.findViewById(R.id.talvovanNotificationCircleLayout);
                        if ((circleLayout != null)) {
                            captionTV.setPadding(0, 0,
                                    FontController.getPixelsFromDP(5, parentBaseActivity), 0);
                            countTV = (TextView) tabItemLayout.findViewById(R.id.talvovanNotificationTabCount);
                            if (countTV != null) {
                                FontController.setDefaultTypefaceToView(countTV, parentBaseActivity);
                                float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
                                fontSize = fontSize * 5 / 6;
                                FontController.setTextSizeToView(countTV, fontSize);
                                countTV.setTextColor(Color.parseColor(hexColorTextFocused));
                                // The first badge text is the mode id plus ten, for example "11"
                                // for the important tab. It sizes the circle before the real
                                // counts arrive.
                                countStr = String.valueOf(type + 10);
                                countTV.setText(countStr);
                                // BaseActivity.invalidateLayout is called here with the same
                                // layout and TextView arguments as customInvalidateLayout.
                                BaseActivity.invalidateLayout(circleLayout, countTV);
                                OldCompat.setBackground(circleLayout, new ColorCircleDrawable(TalvovanNotificationsRepresentationController.getCircleColorByMode(type)));
                            }
                        }

                        LinearLayout parentLayout = new LinearLayout(parentBaseActivity);
                        parentLayout.addView(tabItemLayout);

                        return parentLayout;
                    }
                };

                // The tabs are added in tabCaptions order, so tab index equals mode id here as
                // well.
                for (String caption : tabCaptions) {
                    tabsController.addTab(caption, tabListener, getViewForTabInterface);
                }
                // The counts are applied first and the sizes then recomputed, so the widths
                // reflect the real badges; index 0 (all notifications) is then selected.
                setNumbersToTabs(0, 0, 0, true);
                tabsController.invalidateTabsSize();
                tabsController.setSelectedTabIndex(0);
            } else {
                // TabHost path: setup must run before tabs are added; without a TabHost only
                // errors are logged and no tabs are built.
                if (mTabHost != null) {
                    mTabHost.setup();
                } else {
                    RVSLog.logError("BNA", "TalvovanNotificationsActivity.onCreate 1 init tabhost !!! no tab host !!!");
                }

                RelativeLayout circleLayout;
                TextView captionTV;
                TextView countTV;

                LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(parentBaseActivity);
                TabHost.TabSpec localTabSpec;
                View tabItemLayout;

                String countStr;

                String hexColorTextFocused = DEFAULT_TEXT_COLOR_FOCUSED;
                String hexColorTextUnfocused = DEFAULT_TEXT_COLOR_UNFOCUSED;

                // Each caption becomes a tab spec tagged with that caption. onTabChanged and
                // invalidateTab later find tabs by this tag.
                if (mTabHost != null) {
                    mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                    mTabHost.getTabWidget().setMeasureWithLargestChildEnabled(false);
                    int type;
                    for (String caption : tabCaptions) {
                        type = getModeIdByCaption(caption); // convert
                        localTabSpec = mTabHost.newTabSpec(caption);
                        tabItemLayout = inflater.inflate(R.layout.talvovan_notification_tab_layout, null);

                        captionTV =
                                (TextView) tabItemLayout.findViewById(R.id.talvovanNotificationTabCaption);
                        if (captionTV != null) {
                            FontController.setDefaultTypefaceToView(captionTV, parentBaseActivity);
                            float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
                            fontSize = fontSize * 5 / 6;
                            FontController.setTextSizeToView(captionTV, fontSize);
                            captionTV.setText(caption);
                            String colorString = hexColorTextUnfocused;
                            captionTV.setTextColor(Color.parseColor(colorString));
                        }

                        circleLayout =
                                (RelativeLayout) tabItemLayout.findViewById(R.id.talvovanNotificationCircleLayout);
                        if ((circleLayout != null)) {
                            captionTV.setPadding(0, 0,
                                    FontController.getPixelsFromDP(5, parentBaseActivity), 0);
                            countTV = (TextView) tabItemLayout.findViewById(R.id.talvovanNotificationTabCount);
                            if (countTV != null) {
                                FontController.setDefaultTypefaceToView(countTV, parentBaseActivity);
                                float fontSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
                                fontSize = fontSize * 5 / 6;
                                FontController.setTextSizeToView(countTV, fontSize);
                                countTV.setTextColor(Color.parseColor(hexColorTextFocused));
                                countStr = String.valueOf(type + 10);
                                countTV.setText(countStr);

                                BaseActivity.invalidateLayout(circleLayout, countTV);
                                OldCompat.setBackground(circleLayout, new ColorCircleDrawable(getCircleColorByMode(type)));
                            }
                        }

                        // The inflated header serves as the indicator. Every tab shares the
                        // tabcontent placeholder, because the fragments go into fragmentContentId
                        // through launchFragment, not into the TabHost.
                        localTabSpec.setIndicator(tabItemLayout);

                        localTabSpec.setContent(android.R.id.tabcontent);

                        mTabHost.addTab(localTabSpec);

                        // The tab just added is the last child of the tab widget, and its
                        // background is replaced.
                        int index = mTabHost.getTabWidget().getTabCount() - 1;
                        View lp = mTabHost.getTabWidget().getChildAt(index);
                        if (lp != null) {
                            lp.setBackgroundResource(R.drawable.notification_tab_background);
                        }
                    }

                    mainLay.setVisibility(View.VISIBLE);
                    setNumbersToTabs(0, 0, 0, true);

                    // A tab change opens the matching fragment, unless invalidateTab made the
                    // change itself; then the lock is consumed and no second launch happens.
                    mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String tabId) {
                            if (!lockTabListener) {
                                openFragmentByTabId(tabId);
                            } else {
                                lockTabListener = false;
                            }
                        }
                    });
                } else {
                    RVSLog.logError("BNA", "TalvovanNotificationsActivity.onCreate 2 set tabs !!! no tab host !!!");
                }
            }
        }

        // In every setup the start fragment is launched with clearBackStack true, which is passed
        // on to BaseActivity.getFragmentBackStackName.
        launchFragment(type, -1, null, true);
    }

    /**
     * Called by tab clicks and TabHost changes. The tab tag is the caption, so it goes straight
     * into launchFragment without clearing the back stack.
     */
    public void openFragmentByTabId(String tabId) {
        firstNewIndex = -1;
        launchFragment(tabId, -1, null, false);

        RVSLog.logInfo("BNA", String.format("notifications for tabId="+
                "\"%s\" indexToScroll=%d", tabId, firstNewIndex));
    }

    /**
     * Badge fill colour as a hex string for each mode. Any other id gets the last fallback value,
     * which the ColorCircleDrawable(String) constructor parses.
     */
    public static String getCircleColorByMode(int modeId) {
        switch (modeId) {
            case MODE_ALL_NOTIFICATIONS:
                return "#ddfcd1";
            case MODE_IMPORTANT_NOTIFICATIONS:
                return "#fefe00";
            case MODE_ANSWER_NOTIFICATIONS:
                return "#def1ff";
        }
        return "#000000";
    }

    public static final int DEFAULT_PADDING_BEFORE_COUNT = 5; // dp
    public static final String DEFAULT_TEXT_COLOR_FOCUSED = "#46647e";
    public static final String DEFAULT_TEXT_COLOR_UNFOCUSED = "#ffffff";

    /**
     * Gives the selected tab's caption the focused colour and every other caption the unfocused
     * one. In pager mode the index is a TabLayout position; in the other modes the TabHost must
     * exist even when CustomTabsController holds the tabs.
     */
    private void invalidateTabsTextColor(int selectedTabIndex) {
        View curTabView;
        TextView captionTV;
        String hexColor;
        boolean curIsSelectedTab;
        if (useViewPager) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                curIsSelectedTab = (i == selectedTabIndex);
                curTabView = tabLayout.getTabAt(i).getCustomView();
                if (curTabView != null) {
                    captionTV = (TextView) curTabView.findViewById(R.id.talvovanNotificationTabCaption);
                    if (captionTV != null) {
                        hexColor = (curIsSelectedTab ? DEFAULT_TEXT_COLOR_FOCUSED : DEFAULT_TEXT_COLOR_UNFOCUSED);
                        captionTV.setTextColor(Color.parseColor(hexColor));
                    }
                }
            }
        } else if (mTabHost != null) {
            // The number of tabs to recolour comes from whichever controller built them.
            int tabs = (newTabController ? tabsController.getTabCount() : mTabHost.getTabWidget().getChildCount());
            for (int curTabIndex = 0; curTabIndex < tabs; curTabIndex++) {
                curIsSelectedTab = (curTabIndex == selectedTabIndex);
                curTabView = getTabViewByIndex(curTabIndex);
                if (curTabView != null) {
                    captionTV = (TextView) curTabView.findViewById(R.id.talvovanNotificationTabCaption);
                    if (captionTV != null) {
                        hexColor = (curIsSelectedTab ? DEFAULT_TEXT_COLOR_FOCUSED : DEFAULT_TEXT_COLOR_UNFOCUSED);
                        captionTV.setTextColor(Color.parseColor(hexColor));
                    }
                }
            }
        } else {
            RVSLog.logError("BNA", "TalvovanNotificationsActivity.invalidateTabTextColor !!! no tab host !!!");
        }
    }

    /**
     * Last counts shown on each badge. The -1 starting value means the first setNumbersToTabs call
     * updates every badge whose count differs from -1.
     */
    private int lastNewCount = -1;
    private int lastImportantCount = -1;
    private int lastNeedAnswerCount = -1;

    /**
     * With fromBase true the three arguments are ignored and read from Tables.UCBMSG instead. Only
     * badges whose count changed are redrawn, for example last (3,0,1) and new (3,2,1) redraws
     * only the important tab, and the widths are recomputed once if any badge changed.
     */
    public void setNumbersToTabs(int newCount, int importantCount, int answerCount, boolean fromBase) {
        if (fromBase) {
            newCount = Tables.UCBMSG.getNewUCBMsgsCountForTab();
            importantCount = Tables.UCBMSG.getImportantUCBMsgsCountForTab();
            answerCount = Tables.UCBMSG.getNeedAnswerUCBMsgsCountForTab();
        }

        boolean d = false;

        if (lastNewCount != newCount) {
            lastNewCount = newCount;
            invalidateTabCount(MODE_ALL_NOTIFICATIONS, newCount, false);
            d = true;
        }

        if (lastImportantCount != importantCount) {
            lastImportantCount = importantCount;
            invalidateTabCount(MODE_IMPORTANT_NOTIFICATIONS, importantCount, false);
            d = true;
        }

        if (lastNeedAnswerCount != answerCount) {
            lastNeedAnswerCount = answerCount;
            invalidateTabCount(MODE_ANSWER_NOTIFICATIONS, answerCount, false);
            d = true;
        }

        // One width pass serves all changed badges, which is why invalidateTabCount is called with
        // updateTabsWidth false above.
        if (d) invalidateTabsWidth();
    }

    /**
     * The mode id is used directly as the tab index. A count of zero or less hides the circle and
     * removes the caption's right padding; a positive count shows the text from
     * StringEx.getNewEventsCount and resizes the circle to fit it.
     */
    private void invalidateTabCount(int tabIndex, int newEventCount, boolean updateTabsWidth) {
        View view = getTabViewByIndex(tabIndex);
        if (view != null) {
            TextView countTV = (TextView) view.findViewById(R.id.talvovanNotificationTabCount);
            TextView captionTV = (TextView) view.findViewById(R.id.talvovanNotificationTabCaption);
            RelativeLayout talvovanNotificationCircleLayout = view.findViewById(R.id.talvovanNotificationCircleLayout);

            if ((countTV != null) && (captionTV != null) && (talvovanNotificationCircleLayout != null)) {
                boolean showCount = (newEventCount > 0);

                talvovanNotificationCircleLayout.setVisibility(showCount ? View.VISIBLE : View.GONE);

                if (showCount) {
                    // If the formatted text comes back empty, the badge is hidden even though the
                    // count is positive.
                    String str = StringEx.getNewEventsCount(newEventCount);
                    countTV.setText(str);
                    if (str.length() == 0) {
                        talvovanNotificationCircleLayout.setVisibility(View.GONE);
                        captionTV.setPadding(0, 0,0, 0);
                    } else {
                        customInvalidateLayout(talvovanNotificationCircleLayout, countTV);

                        captionTV.setPadding(0, 0,
                                FontController.getPixelsFromDP(DEFAULT_PADDING_BEFORE_COUNT, parentBaseActivity), 0);
                    }
                } else {
                    captionTV.setPadding(0, 0,0, 0);
                }

                // Pager tabs are never re-laid out from here; the other setups do it only when the
                // caller asks.
                if (!useViewPager) {
                    if (updateTabsWidth) {
                        invalidateTabsWidth();
                    }
                }
            }
        }
    }

    /**
     * Returns the header view for a tab index in the active setup. Failures and missing
     * controllers give null, so callers must check for null.
     */
    private View getTabViewByIndex(int tabIndex) {
        if (useViewPager) {
            if (tabLayout != null) {
                try {
                    TabLayout.Tab tgt = tabLayout.getTabAt(tabIndex);
                    if (tgt != null) {
                        return tgt.getCustomView();
                    }
                } catch (Exception ex) {
                    //ignore
                }
            }
            return null;
        }
        if (newTabController) {
            if (tabsController == null) return null;
            return tabsController.getTabViewByIndex(tabIndex);
        } else {
            if (this.mTabHost == null) return null;
            try {
                return mTabHost.getTabWidget().getChildAt(tabIndex);
            } catch (Exception exc) {
                //ignore
                return null;
            }
        }
    }

    /**
     * In pager mode this only invalidates the TabLayout, and CustomTabsController resizes itself.
     * The TabHost branch measures every tab: if their natural widths exceed the available width
     * the strip scrolls and keeps those widths; otherwise the width is split into per-tab weights.
     */
    public void invalidateTabsWidth() {
        if (useViewPager) {
            if (tabLayout != null) tabLayout.invalidate();
        } else {
            int tab;
            int averageTabWidth;
            int curWidth;
            LinearLayout.LayoutParams localLayoutParams;
            View view;

            RVSLog.logInfo("BNRC", ">tabs:biznot");

            if (newTabController) {
                if (tabsController != null) {
                    tabsController.invalidateTabsSize();
                } else {
                    RVSLog.logError("BNRC", "bizonnotificationtabs invalidateTabsWidth !!! no tabsController !!!");
                }
            } else {
                if (mTabHost != null) {
                    ArrayList<Integer> widthList = new ArrayList<>();
                    int newW;
                    int minW;
                    int maxW = 0;
                    int maxWD;
                    int totalWidth = 0;
                    int count = tabCaptions.size();

                    // Natural widths are measured with WRAP_CONTENT; a missing child counts as 0,
                    // so widthList always holds one entry per caption.
                    for (tab = 0; tab < count; tab++) {
                        view = mTabHost.getTabWidget().getChildAt(tab);
                        newW = 0;
                        if (view != null) {
                            localLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            newW = view.getMeasuredWidth();

                            if (newW > maxW) maxW = newW;
                            totalWidth += newW;
                        }
                        RVSLog.logInfo("BNRC", String.format(">tabs:biznot %d need %d", tab, newW));
                        widthList.add(newW);
                    }
                    RVSLog.logInfo("BNRC", String.format(">tabs:biznot max -> %d", maxW));
                    maxWD = getMaxAvailableWidth();
                    RVSLog.logInfo("BNRC", String.format(">tabs:biznot screen - %d", maxWD));
                    RVSLog.logInfo("BNRC", String.format(">tabs:biznot total - %d", totalWidth));
                    // Scrolling is needed exactly when the natural widths add up to more than the
                    // available width; the scrollbar fades only when no scrolling is needed.
                    boolean hasScrolling = totalWidth > maxWD;

                    scrollView.setScrollbarFadingEnabled(!hasScrolling);
                    // Widths are redistributed only when there is something to divide and
                    // everything fits; otherwise the natural widths become the weights as they
                    // are.
                    if ((totalWidth > 0) && (maxWD > 0) && (!hasScrolling)) {
                        float maxForDivision = (float) maxWD;
                        averageTabWidth = (int) (maxForDivision / count);
                        RVSLog.logInfo("BNRC", String.format(">tabs:biznot avwidth -> %d", averageTabWidth));

                        if (averageTabWidth < maxW) {
                            // widest tab doesn't fit an equal share: scale proportionally
                            float totalW = (float) totalWidth;
                            // Example: available 1000 and widths 200, 300 and 450 (total 950,
                            // widest 450 above the average 333) scale to 210, 315 and 473; with
                            // 100, 120 and 150 every tab gets 333 instead.
                            for (tab = 0; tab < count; tab++) {
                                newW = widthList.get(tab);

                                newW = (int) (newW * maxForDivision / totalW);

                                widthList.set(tab, newW);
                            }
                        } else {
                            for (tab = 0; tab < count; tab++) {
                                widthList.set(tab, averageTabWidth);
                            }
                        }

                        totalWidth = 0;
                        for (tab = 0; tab < count; tab++) {
                            newW = widthList.get(tab);
                            totalWidth += newW;
                        }

                        // distribute the rounding remainder across tabs
                        float leftSpace = ((float) (maxWD - totalWidth));
                        // Continuing the first example: 998 used leaves 2, onePart is 0 and l is
                        // 2, so the first two tabs grow to 211 and 316 and the sum is exactly
                        // 1000; in the equal case 999 leaves 1, so the first tab becomes 334.
                        if (leftSpace > 0) {
                            float leftForDivision = leftSpace / count;
                            int onePart = (int) leftForDivision;
                            int l = maxWD - totalWidth;
                            l -= (onePart * count);
                            RVSLog.logInfo("BNRC",
                                    String.format(">tabs:biznot left sp=%d one=%d l=%d", (int) (leftSpace), onePart, l));

                            for (tab = 0; tab < count; tab++) {
                                newW = widthList.get(tab);

                                newW += onePart;
                                if (l > 0) {
                                    newW++;
                                    l--;
                                }

                                RVSLog.logInfo("BNRC", String.format(">tabs:biznot %d w -> %d",
                                        tab, newW));

                                widthList.set(tab, newW);
                            }
                        }
                    }

                    // Widths become layout weights and the widget's weight sum is set to their
                    // total, so each tab gets its share of the strip.
                    totalWidth = 0;
                    for (tab = 0; tab < count; tab++) {
                        view = mTabHost.getTabWidget().getChildAt(tab);
                        if (view != null) {
                            localLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                            curWidth = widthList.get(tab);
                            localLayoutParams.weight = curWidth;
                            totalWidth += curWidth;
                            RVSLog.logInfo("BNRC", String.format(">tabs:biznot %d w f -> %d",
                                    tab, curWidth));
                            view.setLayoutParams(localLayoutParams);
                        }
                    }
                    mTabHost.getTabWidget().setWeightSum(totalWidth);

                    // A scrolling strip wraps its content; a fitting one fills the parent so the
                    // weights span the whole width.
                    ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
                    if (hasScrolling) {
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    scrollView.setLayoutParams(lp);
                } else {
                    RVSLog.logError("BNA", "TalvovanNotificationsActivity.invalidateTabsWidth !!! no tab host !!!");
                }
            }
        }
    }

    /**
     * Tab widths depend on the available width, so they are recomputed after a configuration
     * change; the configuration itself is not read.
     */
    public void doOnConfigurationChanged(Configuration newConfig) {
        invalidateTabsWidth();
    }

    /**
     * Carries the three counts read on the worker thread to the handler inside message 200.
     */
    public class NowCount {
        public int newCount = 0;
        public int importantCount = 0;
        public int needAnswerCount = 0;

        public NowCount(int n, int im, int need) {
            newCount = n;
            importantCount = im;
            needAnswerCount = need;
        }
    }

    /**
     * Reads the three counts on the OneThread worker and posts them as a NowCount with code 200,
     * so that doHandleMessage applies them to the tabs.
     */
    public class CheckCountRunnable implements Runnable {
        public int newCount = 0;
        public int importantCount = 0;
        public int needAnswerCount = 0;
        @Override
        public void run() {
            newCount = Tables.UCBMSG.getNewUCBMsgsCountForTab();
            importantCount = Tables.UCBMSG.getImportantUCBMsgsCountForTab();
            needAnswerCount = Tables.UCBMSG.getNeedAnswerUCBMsgsCountForTab();

            RVSHandler.post(200, 0, 0, new NowCount(newCount, importantCount, needAnswerCount));
        }
    }

    /**
     * Message-change codes queue a count refresh, and code 200 with a NowCount payload applies the
     * counts without reading the database again. It returns false for every message.
     */
    public boolean doHandleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case RVSHandler.RM_UCB_MSG_CHANGED: case RVSHandler.RM_UCB_ONE_MSG_STATUS_CHANGED: case RVSHandler.RM_UCB_NOTIFICATIONS_RELOADED:
                // The shared runnable is queued through OneThread.addTaskPostpone, so the counts
                // are read off the caller's thread.
                OneThread.addTaskPostpone(getCheckTalvovanNotificationsCountRunnable(),200);
                break;
            case 200:
                if ((msg.obj != null) && (msg.obj instanceof NowCount)) {
                    NowCount nowCount = (NowCount) msg.obj;
                    setNumbersToTabs(nowCount.newCount, nowCount.importantCount, nowCount.needAnswerCount, false);
                }
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Moves to the neighbouring mode from the fragment's start mode: a positive direction (swipe
     * left) goes from all to important to answer, and a negative one goes back. The first and last
     * tabs do not wrap, and nothing happens without a current fragment.
     */
    public void launchFragmentByHorizontalSwipeIfPossible(int direction) {
        TalvovanNotificationsFragment fragment = ((TalvovanNotificationsFragment) getCurrentFragment());

        String fragmentToLaunch = null;

        if (fragment != null) {
            switch (fragment.getStartModeId()) {
                case MODE_ALL_NOTIFICATIONS:
                    if (direction < 0) return;
                    fragmentToLaunch = getCaptionByModeId(MODE_IMPORTANT_NOTIFICATIONS);
                    break;
                case MODE_IMPORTANT_NOTIFICATIONS:
                    if (direction < 0) {
                        fragmentToLaunch = getCaptionByModeId(MODE_ALL_NOTIFICATIONS);
                    } else {
                        fragmentToLaunch = getCaptionByModeId(MODE_ANSWER_NOTIFICATIONS);
                    }
                    break;
                case MODE_ANSWER_NOTIFICATIONS:
                    if (direction >= 0) return;
                    fragmentToLaunch = getCaptionByModeId(MODE_IMPORTANT_NOTIFICATIONS);
                    break;
            }
            if (fragmentToLaunch != null) {
                final String fragmentToLaunch1 = fragmentToLaunch;
                // The launch is posted to the UI thread so the fragment switch runs there whatever
                // thread reported the swipe.
                parentBaseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchFragment(fragmentToLaunch1, -1, null, false);
                    }
                });
            }
        }
    }

    /**
     * Synchronized so concurrent callers, such as swipe-driven UI posts, tab changes and new
     * intents, do not interleave fragment changes. In pager mode an unknown caption does nothing,
     * and indexToScroll is not used by either branch.
     */
    public synchronized void launchFragment(String fragmentCaption, int indexToScroll, HashMap<String, String> customParams, boolean clearBackStack) {
        int type = getModeIdByCaption(fragmentCaption);
        // Pager mode: mode_id plus the custom parameters go into a bundle handed to the page
        // fragment, created through the adapter if it does not exist yet, and then the pager jumps
        // to that page without animation.
        if (useViewPager && (viewPager != null) && (talvovanNotificationsFragmentsPagerAdapter != null)) {
            if (type >= 0) {
                Bundle bundle = new Bundle();
                BundleIntentUtils.putParamToBundle(bundle, "mode_id", type);
                if (customParams != null) {
                    for (Map.Entry<String, String> curParam : customParams.entrySet()) {
                        BundleIntentUtils.putParamToBundle(bundle, curParam.getKey(), curParam.getValue());
                    }
                }

                // The adapter is asked first for the fragment it already holds, so the existing
                // page receives the new parameters instead of a fresh copy.
                BaseFragment newFragment =  (BaseFragment) talvovanNotificationsFragmentsPagerAdapter.getItemIfExists(type);
                if (newFragment == null) {
                    newFragment =  (BaseFragment) talvovanNotificationsFragmentsPagerAdapter.createFragment(type);
                }

                if (newFragment != null) {
                    newFragment.setParamsFromExternalBundle(bundle);
                }

                viewPager.setCurrentItem(type, false);
            }
        } else {
            try {
                // Fragment-manager mode: the content container holds one fragment at a time; the
                // current one is detached and the target is re-attached if a fragment with the
                // caption as tag exists, or else added.
                getOwnFragmentManager();
                if (fragmentManager == null) {
                    RVSLog.logError("BNRC", "launchFragment no fragmentManager!");
                    return;
                }

                // get current fragment
                Fragment currentFragment = fragmentManager.findFragmentById(fragmentContentId);
                // Whatever fragment is in the container now will be detached in the transaction
                // below.
                boolean detachPrevFragment = currentFragment != null;

                // check arriving fragment
                Fragment newFragment = fragmentManager.findFragmentByTag(fragmentCaption);
                // Fragments are tagged with their caption, so a fragment for this mode may already
                // exist in a detached state.
                boolean needToAddNewFragment = newFragment == null;

                // Every known caption creates the same fragment class; the mode is told apart only
                // by the mode_id argument set further down, and an unknown caption leaves
                // newFragment null.
                if (needToAddNewFragment) {
                    switch (fragmentCaption) {
                        case ALL_NOTIFICATIONS_TAB_NAME:
                            newFragment = new TalvovanNotificationsFragment();
                            break;
                        case IMPORTANT_NOTIFICATIONS_TAB_NAME:
                            newFragment = new TalvovanNotificationsFragment();
                            break;
                        case NEED_ANSWER_NOTIFICATIONS_TAB_NAME:
                            newFragment = new TalvovanNotificationsFragment();
                            break;
                    }
                }

                // Each launch re-binds the callbacks, so a re-attached fragment also reports tab
                // changes to invalidateTab and its swipes to
                // launchFragmentByHorizontalSwipeIfPossible.
                if (newFragment != null) {
                    if (newFragment instanceof BaseFragment) {
                        ((BaseFragment)newFragment).setInvalidateTabInterface(new BaseFragment.InvalidateTabInterface() {
                            @Override
                            public void doInvalidateTab(String fragmentCaption) {
                                invalidateTab(fragmentCaption);
                            }
                        });

                        ((BaseFragment)newFragment).setInvalidateActionBarInterface(new BaseFragment.InvalidateActionBarInterface() {
                            @Override
                            public void doInvalidateActionBar() {
                            }
                        });
                    }

                    ((TalvovanNotificationsFragment) newFragment).setSwipeInterface(new SwipeScrollView.OwnSwipeActionInterface() {
                        @Override
                        public void doOnSwipeLeft() {
                            launchFragmentByHorizontalSwipeIfPossible(1);
                        }

                        @Override
                        public void doOnSwipeRight() {
                            launchFragmentByHorizontalSwipeIfPossible(-1);
                        }

                        @Override
                        public void doOnSwipeDown() {
                        }

                        @Override
                        public void doOnSwipeUp() {
                        }
                    });
                }

                // Arguments are rebuilt on every launch, so the mode id and the custom parameters
                // always reflect this call.
                if (newFragment != null) {
                    Bundle bundle = new Bundle();
                    BundleIntentUtils.putParamToBundle(bundle, "mode_id", type);
                    if (customParams != null) {
                        for (Map.Entry<String, String> curParam : customParams.entrySet()) {
                            BundleIntentUtils.putParamToBundle(bundle, curParam.getKey(), curParam.getValue());
                        }
                    }
                    newFragment.setArguments(bundle);
                }

                if (newFragment != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    // The detach happens in the same transaction as the add or attach, so both
                    // changes go onto the back stack as one entry.
                    if (detachPrevFragment) {
                        transaction.detach(currentFragment);
                    }

                    if (needToAddNewFragment) {
                        transaction.add(fragmentContentId, newFragment, fragmentCaption);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else {
                        transaction.attach(newFragment);
                    }

                    // The back-stack entry name comes from BaseActivity with the caption and
                    // clearBackStack.
                    String backStackName = BaseActivity.getFragmentBackStackName(fragmentCaption, clearBackStack);
                    transaction.addToBackStack(backStackName);

                    transaction.commit();
                    // Running the pending transactions right away means getCurrentFragment sees
                    // the new fragment as soon as this method returns.
                    fragmentManager.executePendingTransactions();
                }
            } catch (Exception exc) {
                // Any failure while building or committing the transaction is logged and the
                // screen stays on its previous fragment.
                RVSLog.logExceptStackTrace(exc);
                RVSLog.logError("BNA", "launchFragment exception " + exc.getMessage());
            }
        }
    }

    /**
     * Returns the caption the name matches exactly, or the caption that prefixes it when the
     * remainder parses via StringEx.strToInt to zero or more. For example,
     * ALL_NOTIFICATIONS_TAB_NAME followed by "5" gives ALL_NOTIFICATIONS_TAB_NAME; a remainder of
     * "-1" or "x" gives no match, and the result is then the empty string.
     */
    private String getTabNameForFragment(String name) {
        if ((name != null) && (name.length() > 0)) {
            String internalTag;
            for (int i = 0; i < tabCaptions.size(); i++) {
                internalTag = tabCaptions.get(i);
                boolean equalTage = name.equals(internalTag);
                if (!equalTage) {
                    if (name.startsWith(internalTag)) {
                        String expandDate = name.substring(internalTag.length());
                        equalTage = StringEx.strToInt(expandDate, -1) >= 0;
                    }
                }
                if (equalTage) {
                    return internalTag;
                }
            }
        }
        return "";
    }

    /**
     * Called by a fragment when it becomes the active one, so the tab strip follows it. The switch
     * is skipped when the tag already starts with the current tab tag; when no tab is current that
     * tag becomes "", every tag starts with it, and only the caption colours are refreshed.
     */
    public void invalidateTab(String internalTag) {
        if (mTabHost != null) {
            String curActiveTabTag =
                    StringEx.strDef(
                            (newTabController ? tabsController.getCurrentTabTag() : mTabHost.getCurrentTabTag()), "");
            // avoid multiple switch setCurrentTabByTag
            if ((internalTag != null) && !internalTag.startsWith(curActiveTabTag)) {
                String str = getTabNameForFragment(internalTag);
                if (str.length() > 0) {
                    if (newTabController) {
                        tabsController.setSelectedTabByTag(str);
                    } else {
                        // avoid looping
                        lockTabListener = true;
                        mTabHost.setCurrentTabByTag(str);
                    }
                }
            }
            // A tag that is not a plain caption maps to -1, so no caption is coloured as selected.
            invalidateTabsTextColor(getModeIdByCaption(internalTag));
        } else {
            RVSLog.logError("BNRC", String.format("TalvovanNotificationsRepresentationController.invalidateTab name=%s !!! no tab host !!!", StringEx.strDef(internalTag, "(null)")));
        }
    }

    /**
     * Forwards to the supplied interface with a null first argument and 4, and does nothing when
     * no interface was given.
     */
    public void doAddMyNotificationInfoToList() {
        if (addMyNotificationInfoToListInterface != null) {
            addMyNotificationInfoToListInterface.doAddMyNotificationInfoToList(null, 4);
        }
    }

    /**
     * Fills the fragmentManager field instead of returning it; callers must read the field
     * afterwards and handle null when no interface is set.
     */
    public void getOwnFragmentManager() {
        if (fragmentManager == null) {
            if (getFragmentManagerInterface != null) {
                fragmentManager = getFragmentManagerInterface.doGetFragmentManager();
            }
        }
    }

    /**
     * Returns true only when the pager moved back a page. For example, history [0,1,2] pops 2 and
     * shows 1, leaving [0,1]; with one entry or outside pager mode it returns false so the caller
     * handles the back press.
     */
    public boolean doOnBackPressed() {
        if (useViewPager) {
            if ((pageHistory != null) && (pageHistory.size() > 1)) {
                if (viewPager == null) return false;
                // Recording is off while the pager moves back, so the selection callback does not
                // push the page being returned to.
                savePageToHistory = false;
                try {
                    pageHistory.pop();
                    Integer pageId = pageHistory.lastElement();
                    if (pageId != null) {
                        viewPager.setCurrentItem(pageId, false);
                        return true;
                    }
                } catch (Exception ex) {
                    //ignore
                } finally {
                    // The finally block turns recording back on even when popping or reading the
                    // history throws.
                    savePageToHistory = true;
                }
            }
        }
        return false;
    }

    /**
     * A new intent switches to the tab named by the talvovan_notification_type extra, falling back
     * to all notifications for a missing or unknown value.
     */
    public void doOnNewIntent(Intent intent) {
        if (intent != null) {
            String type = BundleIntentUtils.getParamFromIntent(intent, "talvovan_notification_type", "");
            if (TalvovanNotificationsRepresentationController.getModeIdByCaption(type) < 0) {
                type = TalvovanNotificationsRepresentationController.ALL_NOTIFICATIONS_TAB_NAME;
            }

            // After the switch, a count refresh is queued at once with OneThread.addTask, with no
            // postponement.
            launchFragment(type, -1, null, false);

            // schedule news to count tabs
            OneThread.addTask(getCheckTalvovanNotificationsCountRunnable());
        }
    }

    /**
     * Called from the page callback so the current notifications fragment updates its date popup
     * caption; any other fragment is ignored.
     */
    public void invalidateDateCaptionInFragment() {
        Fragment fragment = getCurrentFragment();
        if ((fragment != null) && (fragment instanceof TalvovanNotificationsFragment)) {
            ((TalvovanNotificationsFragment) fragment).invalidateDatePopupCaption();
        }
    }

    /**
     * In the ViewPager mode this asks the adapter for the fragment it already holds at the current
     * position, and any failure is returned as null. The other modes read the fragment in the
     * container.
     */
    public Fragment getCurrentFragment() {
        if (useViewPager) {
            if ((viewPager != null) && (talvovanNotificationsFragmentsPagerAdapter != null)) {
                try {
                    return (TalvovanNotificationsFragment)
                            talvovanNotificationsFragmentsPagerAdapter.getItemIfExists(viewPager.getCurrentItem());
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        // Also reached in pager mode when the pager or adapter is missing; then the fragment in
        // the content container is read.
        getOwnFragmentManager();
        return ((fragmentManager != null) ? fragmentManager.findFragmentById(fragmentContentId) : null);
    }

    /**
     * Builds report text for whichever fragment getCurrentFragment returns, which may be null.
     */
    public String getCurrentTabAsStringForReport() {
        return BaseFragment.getFragmentInfoForReport(getCurrentFragment());
    }

    /**
     * Saves the caption of the current mode under the same key doOnNewIntent reads. The pager
     * history is saved as a string alongside it, and the constructor turns such a history string
     * back into a stack when it is passed as initialPageHistory.
     */
    public void doSaveState(Bundle outState) {
        Fragment currentFragment;
        int id = 0;
        if (useViewPager) {
            id = viewPager.getCurrentItem();
        } else {
            currentFragment = getCurrentFragment();
            if ((currentFragment != null) && (currentFragment instanceof TalvovanNotificationsFragment)) {
                id = ((TalvovanNotificationsFragment)currentFragment).getStartModeId();
            }
        }
        // A negative mode is stored as 0, so the all-notifications caption is saved instead of an
        // empty one.
        if (id < 0) id = 0;
        BundleIntentUtils.putParamToBundle(outState, "talvovan_notification_type",
                StringEx.strDef(getCaptionByModeId(id), ""));
        BundleIntentUtils.putParamToBundle(outState, "TALVOVAN_NOTIFICATION_PAGER_HISTORY",
                StringEx.integerStackToString(pageHistory));
    }
}
