/*
 * Shows one other user's screen as a four-tab pager (messages, forum, marks, info) and hands the
 * tabs, fragments and action bar to one OneElementRepresentationController. onCreate reads launch
 * parameters from a bundle, builds start info for each tab, creates the controller with callbacks
 * that report which fragment is current, and launches the requested tab. onNewIntent launches a
 * tab again for a later intent. Most overrides ask the controller or the current fragment, picked
 * by instanceof, and fall back to the base activity. The rest builds a grouped context menu from
 * numbered options and manages fused-location updates.
 */
package ru.talvovan.saharprom;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.OneElementRepresentationController;
import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.ForumsReadingModeInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BlacklistComplaintController;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OptionItemsInfo;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Implements View.OnClickListener, but its onClick does nothing. Taps in this screen are handled
 * by contentClickListener, built in onCreate, and by the controller.
 */
public class OtherUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the shown user within catalog 2. It is -1 before parsing and 0 when the element string
     * names another catalog. Only a positive value makes actualizeUser look the user up; any other
     * value leaves otherUser null, which makes onCreate finish the activity.
     */
    public int otherUserId;
    /**
     * When true and goBackByDefOnly is false, the back icon opens ContactsMainMenuActivity on its
     * last messages fragment instead of just finishing. It can be set by an explicit flag or
     * inferred from user_activity in onCreate.
     */
    private boolean canGoBackByDefaultToMessages = false;
    private boolean canGoBackByDefaultToForums = false;
    /**
     * Read from "from_default" and saved again in doSaveInstanceState. onBackIconClick never reads
     * it; in onCreate, a true value only stops user_activity from being used to infer the two
     * targeted back flags.
     */
    private boolean canGoBackByDefault = false;
    /**
     * When true, the back icon always just finishes, whatever the two targeted back flags say.
     */
    private boolean goBackByDefOnly = false;
    public static final String USER_PAGER_HISTORY_TAG = "USER_PAGER_HISTORY_TAG";
    /**
     * Pager history string passed unchanged to the controller's constructor. It stays empty when
     * the bundle has no USER_PAGER_HISTORY_TAG.
     */
    private String initialPageHistory = ""; 

    /**
     * Looked up again by actualizeUser in onCreate, onStart and onResume, so it reflects the
     * catalog's current element for otherUserId.
     */
    private User otherUser = null;

    /**
     * Filled lazily by fragMgrIntf on its first call and reused afterwards.
     */
    FragmentManager fragmentManager = null;
    
    /**
     * This constant is true, so the pager set-up branch in onCreate always runs when a user is
     * found.
     */
    public static final boolean useViewPager = true;

    public static final String FIRST_LAUNCH_TAG = "first_launch_tag";
    public static final String GO_BACK_TO_MESSAGES_TAG = "go_back_to_messages_tag";
    public static final String GO_BACK_TO_FORUMS_TAG = "go_back_to_forums_tag";
    public static final String FROM_PUSH_TAG = "from_push";
    public static final String USER_ACTIVITY_TAG = "user_activity";
    public static final String NEED_TO_SCROLL_TO_FIRST_UNREAD = "need_to_scroll_to_first_unread";

    /**
     * Type codes for scrollToFirstUnreadIfPossible. The code acts only when the type matches the
     * kind of fragment currently shown.
     */
    public static final int SCROLL_TO_FIRST_UNREAD_IN_MESSAGES = 0;
    public static final int SCROLL_TO_FIRST_UNREAD_IN_FORUMS = 1;

    /**
     * Base for this activity's option ids; the constants below run from 10007 to 10020. For
     * example, USER_COMPLAINT is 10006 + 13 = 10019. isOptionVisible, getOptionCaptionById and
     * processOptionClick test these ids before asking the controller or base class, so an equal id
     * defined elsewhere would be shadowed here.
     */
    public static final int  OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID = 10006;

    public static final int   CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID      = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 1);
    public static final int   DELETE_USER_FROM_CONTACTS_CONTEXT_MENU_OPTION_ID    = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 2);
    public static final int   ADD_USER_TO_GROUP_FROM_CONTACTS_CONTEXT_MENU_OPTION_ID = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 3);
    public static final int   CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID    = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 4);
    public static final int   TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID    = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 5);
    public static final int   MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID    = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 6);

    
    /**
     * These ids, 10013 to 10018, are the mark-folder option, the four tab-switch sub-options and
     * the current-tab group header built in getViewForOptionById.
     */
    public static final int   USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID      = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 7);
    public static final int   USER_MESSAGES_CONTEXT_MENU_OPTION_ID    = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 8);
    public static final int   USER_FORUM_CONTEXT_MENU_OPTION_ID   = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 9);
    public static final int   USER_MARKS_CONTEXT_MENU_OPTION_ID   = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 10);
    public static final int   USER_INFO_CONTEXT_MENU_OPTION_ID   = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 11);
    public static final int   USER_CURRENT_TAB_CONTEXT_MENU_OPTION_ID   = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 12);
    public static final int   USER_COMPLAINT_CONTEXT_MENU_OPTION_ID   = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 13);
    public static final int   USER_MESSAGES_FONT_CONTEXT_MENU_OPTION_ID   = (OTHER_USER_ACTIVITY_START_OFFSET_OPTION_ID + 14);
            
    /**
     * Null until onCreate builds it, and it stays null when the user isn't found. That is why
     * almost every method checks it and logs a warning instead of calling through.
     */
    public OneElementRepresentationController userRepresentationController;
    
    /**
     * The context menu is always offered for this screen.
     */
    @Override
    public boolean contextMenuVisible() {
        return true;
    }  
    
    /**
     * Takes the user from catalog 2 by id and casts the element to User. Any id of 0 or less
     * clears otherUser instead of looking it up. onStart and onResume call it before their super
     * calls.
     */
    private void actualizeUser() {
        if(otherUserId>0) {
            otherUser = (User) Container.ensureCatalogByID(2).ensureElementByID(otherUserId);
        } else {
            otherUser = null;
        }    
    }

    /**
     * No user element is excluded for this activity.
     */
    @Override
    public Element userToIgnore() {
        return null;
    }
    
    /**
     * No forum element is excluded either.
     */
    @Override
    public Element forumToIgnore() {
        return null;
    }
    
    
    /**
     * Builds the custom caption view only once, guarded by the inited flag. On every call,
     * including the first, it then asks the controller to refresh the action bar and forces a
     * re-layout of the optional caption area.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        if (!isActionBarOwnViewInited()) {

            // создаем собственный вид для заголовка
            if (actionBarActivityCaption != null && actionBarActivityCaptionOptionalLayout != null && actionBarActivityCaptionHorizontalLayout != null) {
                // скрываем стандартный заголовок
                actionBarActivityCaption.setVisibility(View.GONE);

                // Clears the optional layout so the inflated caption is its only child.
                actionBarActivityCaptionOptionalLayout.removeAllViews();
                LayoutInflater inflater = getOwnLayoutInflater(this);
                // Inflated with no parent, so it takes its place and layout only when added to the
                // optional layout below.
                View crv = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout AppBarUserClickableLayout = (LinearLayout) crv.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout AppBarUserLeftLayout = (LinearLayout) crv.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout AppBarUserRightLayout = (LinearLayout) crv.findViewById(R.id.AppBarUserRightLayout);

                // The back button in this layout stays hidden, even though it is given the
                // menu-dots drawable.
                ImageButton menuBtn = (ImageButton) crv.findViewById(R.id.AppBarBackBtn);
                menuBtn.setVisibility(View.GONE);
                menuBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_dots_icon"));
                
                
                ImageView logoImg = (ImageView) crv.findViewById(R.id.AppBarUserPhoto);
                
                ImageView statusImgView = (ImageView)crv.findViewById(R.id.AppBarUserStatus);

                
                ImageView draftImgView = (ImageView)crv.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmImgView = (ImageView)crv.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingImgView = (ImageView)crv.findViewById(R.id.AppBarUserTypingAnimation);

                // The name gets the contact-list name size. Bold is applied last, by passing the
                // view's current typeface back in, so it builds on whatever the default-typeface
                // call set.
                TextView userName = (TextView)crv.findViewById(R.id.AppBarUserName);
                        
                FontController.setDefaultTypefaceToView(userName, this);
                FontController.setTextSizeToView(
                        userName, 
                        FontAdjustmentRepresentationController.getContactsUserNameSPSize());
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                        
                // Taps on the name, and on the three caption layouts below, go to the controller
                // as click listener.
                userName.setOnClickListener(userRepresentationController);
                
                // The status line below the name uses the contact-list organisation-name size
                // rather than the name size.
                TextView userExStatusName = (TextView)crv.findViewById(R.id.AppBarUserExStatus);
                FontController.setDefaultTypefaceToView(userExStatusName, this);
                FontController.setTextSizeToView(
                        userExStatusName, 
                        FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
                        
                // Five density-independent pixels on each side, converted for this screen. The
                // outer horizontal layout gets both sides; the optional layout later gets only the
                // left.
                final int leftPadding = FontController.getPixelsFromDP(5, this);
                final int rightPadding = FontController.getPixelsFromDP(5, this);
                
                actionBarActivityCaptionHorizontalLayout.setPadding(leftPadding, 0, rightPadding, 0);

                if(AppBarUserClickableLayout!=null) {
                    AppBarUserClickableLayout.setOnClickListener(userRepresentationController);
                }
                if(AppBarUserLeftLayout!=null) {
                    AppBarUserLeftLayout.setOnClickListener(userRepresentationController);
                }
                if(AppBarUserRightLayout!=null) {
                    AppBarUserRightLayout.setOnClickListener(userRepresentationController);
                }
                        
                actionBarActivityCaptionOptionalLayout.addView(crv);
                actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
                actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarActivityCaptionOptionalLayout.setPadding(leftPadding, 0, 0, 0);

                // The views are handed over and the layout is flagged ready before the first
                // invalidateActionBar, so that refresh can fill the new views.
                if(userRepresentationController!=null) {
                    userRepresentationController.initActionBarViews(
                            /*container*/null, 
                            logoImg, 
                            statusImgView, 
                            draftImgView, 
                            alarmImgView, 
                            typingImgView, 
                            AppBarUserClickableLayout, 
                            AppBarUserLeftLayout, 
                            AppBarUserRightLayout,
                            userName,
                            userExStatusName);
                    userRepresentationController.setActionBarLayoutReady(true);
                    userRepresentationController.invalidateActionBar();
                } else {
                    RVS.logNullControllerWarning(
                            "userRepresentationController", 
                            "user.invalidateActionBarForActivity - init");
                }  

            }    
            // Marked as inited even when the caption layouts were null and nothing was built, so
            // the build is not tried again on later calls.
            setActionBarOwnViewInited(true);
        }    
        // Runs on every call, not only the first, so the photo, status and name follow changes to
        // the user.
        if(userRepresentationController!=null) {
            userRepresentationController.invalidateActionBar();
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.invalidateActionBarForActivity - invalidate");
        }  
        
        // Forces the caption area to measure and draw again after views were added or updated.
        if (actionBarActivityCaptionOptionalLayout != null) {
            actionBarActivityCaptionOptionalLayout.requestLayout();
            actionBarActivityCaptionOptionalLayout.invalidate();
        }
    }
    
    
    /**
     * Appends this activity's options in menu order. The current-tab group comes first, then
     * contact, forum, mark-folder, font and complaint entries. A null list is ignored. Whether
     * each entry actually shows is decided later by isOptionVisible.
     */
    @Override
    public void fillLocalContextMenuItems(ArrayList<Integer> arrayList) {
        if (arrayList == null) {
            return;
        }
        arrayList.add(USER_CURRENT_TAB_CONTEXT_MENU_OPTION_ID);
        
        arrayList.add(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID);
        arrayList.add(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID);
        arrayList.add(TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID);
        arrayList.add(MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID);
        arrayList.add(USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID);
        arrayList.add(USER_MESSAGES_FONT_CONTEXT_MENU_OPTION_ID);
        arrayList.add(USER_COMPLAINT_CONTEXT_MENU_OPTION_ID);
    }
    
    
     /**
      * Returns -1 when the bundle is null or has no such key, since -1 is also the default passed
      * to the lookup.
      */
     private int getIntParam(Bundle inputParamsBundle, String param) {
        int result = -1;
        if(inputParamsBundle!=null) {
            result = BundleIntentUtils.getParamFromBundle(inputParamsBundle, param, -1);
        }    
        return result;
    }    
    
    /**
     * Returns an empty string when the bundle is null or has no such key.
     */
    private String getStringParam(Bundle inputParamsBundle, String param) {
        String result = "";
        if(inputParamsBundle!=null) {
            result = BundleIntentUtils.getParamFromBundle(inputParamsBundle, param, "");
        }    
        return result;
    }    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned value is a start marker that is passed back to the closing logLoadTest
        // call, so the two calls bracket the time taken to create the screen.
        long dt = RVS.logLoadTest("OUA.create>", 0);
        super.onCreate(savedInstanceState); 
        
        // The content view must be set before findViewById can find the pager and tab layout
        // below.
        setContentView(R.layout.activity_other_user_pager);
        
        boolean firstLaunch = true;
        String user_activity = "";
        // doSaveInstanceState writes the same keys read here, with FIRST_LAUNCH_TAG set to false.
        // A bundle from saved state therefore parses like a fresh intent but does not count as a
        // first launch.
        Bundle intentBundle = getStartArguments(savedInstanceState);
        
        
        
        // Only bundle_param_element is ever put here, and only for a valid user id. The map goes
        // to the first launchFragment call.
        HashMap<String, String> startParams = new HashMap<>();
        
        // Defaults are reset before parsing. With a null bundle, otherUserId stays -1,
        // actualizeUser clears otherUser, and the activity finishes.
        otherUserId = -1;
        canGoBackByDefaultToMessages = false;
        canGoBackByDefaultToForums = false;
        canGoBackByDefault = false;
        goBackByDefOnly = false;
        // Stays null when there is no bundle; in that case the activity finishes before the map
        // would be used.
        HashMap<Integer, OneElementFragmentsPagerAdapter.OneElementFragmentInfo> pagerInfo = null;
        if(intentBundle!=null) {                        
            firstLaunch = BundleIntentUtils.getParamFromBundle(intentBundle, FIRST_LAUNCH_TAG, true);
            canGoBackByDefault = BundleIntentUtils.getParamFromBundle(intentBundle, "from_default", false);
            canGoBackByDefaultToMessages = BundleIntentUtils.getParamFromBundle(intentBundle, GO_BACK_TO_MESSAGES_TAG, false);
            canGoBackByDefaultToForums = BundleIntentUtils.getParamFromBundle(intentBundle, GO_BACK_TO_FORUMS_TAG, false);
            goBackByDefOnly = BundleIntentUtils.getParamFromBundle(intentBundle, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            initialPageHistory = BundleIntentUtils.getParamFromBundle(intentBundle, USER_PAGER_HISTORY_TAG, "");
            // Only elements of catalog 2 are accepted. For example, an element string for catalog
            // 2 with id 15 sets otherUserId to 15. One from any other catalog sets 0, which makes
            // the activity finish.
            RVS.ID id = Element.getIdsFromElementString(BundleIntentUtils.getParamFromBundle(intentBundle, "bundle_param_element", "")); 
            otherUserId = (id.serID==2 ? id.numID : 0);
            if(otherUserId>0) {
                startParams.put("bundle_param_element", Element.getElementAsString(2, otherUserId));
            }    
            user_activity = BundleIntentUtils.getParamFromBundle(intentBundle, "user_activity", "");
            
            // The back target is inferred from the tab name only when no explicit back flag came
            // in. A messages-tab name enables going back to messages; a forum-tab name enables
            // going back to forums.
            if(!canGoBackByDefault && !canGoBackByDefaultToMessages && !canGoBackByDefaultToForums) {
                if(user_activity.length()>0) {
                    if(user_activity.equals(StringEx.safeGetStringFromRes(this, R.string.action_messages_with_user))) {
                        canGoBackByDefaultToMessages = true;
                    } else if(user_activity.equals(StringEx.safeGetStringFromRes(this, R.string.action_forum_with_user))) {
                        canGoBackByDefaultToForums = true;
                    }
                }    
            }        

            String elementStr = Element.getElementAsString(2, otherUserId);
            // Keys 0 to 3 are the tab indexes: messages, forum, marks and info. They match the
            // initialTabIndex mapping below and the order of the tab sub-options in the menu.
            pagerInfo = new HashMap<>();
            OneElementFragmentsPagerAdapter.OneElementFragmentInfo ei = null;
            // вкладка сообщений
            int index = 0;
            // Messages tab info with every optional field at its default. The search string and
            // the scroll-to-typing flag are then set directly on the object.
            ei = new OneElementFragmentsPagerAdapter.OneElementFragmentInfo(
                    false,
                    elementStr, 
                    user_activity, 
                    "", 
                    "", 
                    -1, 
                    -1, -1, -1, -1,
                    ""
            );
            
                ei.startSearchForUserMessages = BundleIntentUtils.getParamFromBundle(intentBundle, "start_search_string", "");
                ei.needToScrollToTypeMsgs = BundleIntentUtils.getParamFromBundle(intentBundle, "need_to_scroll_type_msg", false);

            pagerInfo.put(index, ei);
            
            // Each forum message id is -1 when absent, through getIntParam. They let the forum tab
            // open at a given message and its root.
            int forumMessageSerID = getIntParam(intentBundle, "forum_msg_ser_id");            
            int forumMessageNumID = getIntParam(intentBundle, "forum_msg_num_id");                        
            int forumMessageRootSerID = getIntParam(intentBundle, "forum_msg_root_ser_id");
            int forumMessageRootNumID =  getIntParam(intentBundle, "forum_msg_root_num_id");  
            // The same start_search_string key feeds the messages tab above and this forum tab, so
            // one search string reaches both tabs.
            String forumMessageTextToSearch =  getStringParam(intentBundle, "start_search_string");  
            
            
            ei = new OneElementFragmentsPagerAdapter.OneElementFragmentInfo(
                    false, 
                    elementStr, 
                    user_activity, 
                    "", 
                    "", 
                    -1, 
                    forumMessageSerID,
                    forumMessageNumID,
                    forumMessageRootSerID, 
                    forumMessageRootNumID,
                    forumMessageTextToSearch
            );
            // вкладка форума
            index = 1;            
            pagerInfo.put(index, ei);
            
            // The marks tab gets the reminder to open, a search string and a folder id. These
            // default to "", "" and -1.
            String try_open_reminder = getStringParam(intentBundle, "marks_try_open_reminder");
            String marksSearchString = getStringParam(intentBundle, "marks_search_string");
            int marksFolderID = getIntParam(intentBundle, "marks_folder_id");
            ei = new OneElementFragmentsPagerAdapter.OneElementFragmentInfo(
                    false, 
                    elementStr, 
                    user_activity, 
                    try_open_reminder, 
                    marksSearchString, 
                    marksFolderID, -1, -1, -1, -1,
                    ""
            );
            // вкладка меток
            index = 2;
            pagerInfo.put(index, ei);
            
            // The info tab takes only the element and the activity name; every other field keeps
            // its default.
            ei = new OneElementFragmentsPagerAdapter.OneElementFragmentInfo(
                    false, 
                    elementStr, 
                    user_activity, 
                    "", 
                    "", 
                    -1, -1, -1, -1, -1,
                    ""
            );
            // вкладка информации о пользователе
            index = 3;
            pagerInfo.put(index, ei);
        }
                
        // Must run after otherUserId is parsed, since the lookup uses it.
        actualizeUser();
        if(otherUser!=null) {
            
            RVS.actualizeElement(otherUser);
            
            // Caption built from catalog and id. For example, user 15 in catalog 2 gives "
            // e->2:15", leading space included.
            String elementCaption = String.format(" e->%d:%d", otherUser.getCatId(), otherUser.getId());

            if (useViewPager) {
                ViewPager2 viewPager = findViewById(R.id.activityOtherUserPagerViewPager);
                TabLayout tabLayout = findViewById(R.id.activityOtherUserPagerTabLayout);
                
                // Stays -1 when user_activity matches none of the four tab names, which includes
                // an empty user_activity.
                int initialTabIndex = -1;
                if(user_activity.equals(StringEx.safeGetStringFromRes(this, R.string.action_messages_with_user))) {
                    initialTabIndex = 0;
                } else if(user_activity.equals(StringEx.safeGetStringFromRes(this, R.string.action_forum_with_user))) {
                    initialTabIndex = 1;
                } else if(user_activity.equals(StringEx.safeGetStringFromRes(this, R.string.action_marks_with_user))) {
                    initialTabIndex = 2;
                } else if(user_activity.equals(StringEx.safeGetStringFromRes(this, R.string.action_other_user_info))) {
                    initialTabIndex = 3;
                }
                    
                Element element = otherUser;
                // Handles taps passed in from the controller. The back button calls
                // onBackIconClick. Any caption area opens the info tab, but only when info isn't
                // already current, so it is not launched again over itself.
                View.OnClickListener contentClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(view==null) {
                            return;
                        }
                        switch(view.getId()) {
                            case R.id.AppBarBackBtn:
                                onBackIconClick();
                                break;
                            case R.id.AppBarUserClickableLayout:
                            case R.id.AppBarUserLeftLayout:
                            case R.id.AppBarUserName:
                            case R.id.AppBarUserRightLayout:
                                if(!currentFragmentIsInfo()) {
                                    userRepresentationController.launchFragment(StringEx.safeGetStringFromRes(OtherUserActivity.this, R.string.action_other_user_info), null, false);
                                }    
                                break;
                        }
                        
                    }
                };
                
                // Gives the controller the support fragment manager, fetched on first use and
                // cached in the field.
                OneElementRepresentationController.GetFragmentManagerInterface fragMgrIntf = new OneElementRepresentationController.GetFragmentManagerInterface() {

                    @Override
                    public FragmentManager doGetFragmentManager() {
                        if(fragmentManager==null) {
                            fragmentManager = getSupportFragmentManager();
                        }    
                        return fragmentManager;
                    }
                };
                
                
                // Gives the controller the current available screen width, read fresh on each
                // call, so tab widths can follow rotation.
                OneElementRepresentationController.GetMaxAvailableWidth getMaxAvwidth = new OneElementRepresentationController.GetMaxAvailableWidth() {
                    @Override
                    public int doGetMaxAvailableWidth() {
                        return getAvailableScreenSize().x;
                    }
                };
                
                
                // Each predicate below checks the current fragment when called, not when created,
                // so the controller always sees the tab that is showing at that moment.
                OneElementRepresentationController.IsFragmentValidInterface asForums = new OneElementRepresentationController.IsFragmentValidInterface() {
                    @Override
                    public boolean doGetIsFragmentValid() {
                        return currentFragmentIsForums();
                    }
                };
                
                // Tab-related context options are always wanted in this activity.
                OneElementRepresentationController.NeedToShowTabsContextOptionsInterface elementTabsInterface = new OneElementRepresentationController.NeedToShowTabsContextOptionsInterface() {
                    @Override
                    public boolean doGetNeedToShowTabsContextOptions() {
                        return true;
                    }
                };
                
                OneElementRepresentationController.IsFragmentValidInterface asForumsWithNew = new OneElementRepresentationController.IsFragmentValidInterface() {
                    @Override
                    public boolean doGetIsFragmentValid() {
                        return currentFragmentForumWithUnreadedMsgs();
                    }
                };
                
                OneElementRepresentationController.IsFragmentValidInterface asMessages = new OneElementRepresentationController.IsFragmentValidInterface() {
                    @Override
                    public boolean doGetIsFragmentValid() {
                        return currentFragmentIsMessages();
                    }
                };
                
                OneElementRepresentationController.IsFragmentValidInterface asMarks = new OneElementRepresentationController.IsFragmentValidInterface() {
                    @Override
                    public boolean doGetIsFragmentValid() {
                        return currentFragmentIsMarks();
                    }
                };
                
                
                OneElementRepresentationController.IsFragmentValidInterface asInfo = new OneElementRepresentationController.IsFragmentValidInterface() {
                    @Override
                    public boolean doGetIsFragmentValid() {
                        return currentFragmentIsInfo();
                    }
                };
                
                // Builds the controller that owns the pager, tabs, fragment launching and action
                // bar. The content container id, the click listener, the predicate callbacks, the
                // pager views, the initial tab, the per-tab info and the page history all come
                // from the set-up above.
                userRepresentationController = new OneElementRepresentationController(
                        this, 
                        null, 
                        element, 
                        elementCaption, 
                        R.id.otherUserFragmentContent, 
                        null,
                        null, 
                        null, 
                        null, 
                        contentClickListener, 
                        fragMgrIntf,
                        getMaxAvwidth,
                        asForums,
                        elementTabsInterface,
                        asForumsWithNew,
                        asMessages,
                        asMarks,
                        asInfo,
                        this,
                        viewPager, 
                        tabLayout, 
                        initialTabIndex,
                        pagerInfo,
                        initialPageHistory);
                
                // Tabs are set up before the first launchFragment, so the launch can select one of
                // them.
                userRepresentationController.initTabs();

                // An empty user_activity falls back to the messages tab. firstLaunch comes from
                // the bundle, so it is false after a restore.
                if(user_activity!=null && user_activity.length()>0) {
                    userRepresentationController.launchFragment(user_activity, startParams, firstLaunch);
                } else {
                    userRepresentationController.launchFragment(StringEx.safeGetStringFromRes(this, R.string.action_messages_with_user), startParams, firstLaunch);
                }    
            }    
            RVS.logLoadTest("OUA.create<", dt);
        } else {
            // The whole start bundle is logged so the failed launch can be traced, and the
            // activity then closes itself.
            RVSLog.logError("OUA", "!!!user==null!!! intent=" + BundleIntentUtils.getBundleAsString(intentBundle));

            // пользователь не найден - закрываемся
            finish();
        }
    }    
    
    
     /**
      * Returns 3 only while the marks tab is current, which limits search to this user's marks. In
      * every other case the base class decides.
      */
     @Override
    public int getGlobalSearchType() {
        if(userRepresentationController!=null) {
            if(currentFragmentIsMarks()) {
                // поиск по меткам текущего пользователя
                return 3;
            }    
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.getGlobalSearchType");
        }    
        return super.getGlobalSearchType();
    }
    

   
    
    /**
     * The base class gets the message first. Only messages it leaves unhandled reach the
     * controller, and the result is false when there is no controller.
     */
    @Override
    public boolean handleMessage(Message message) {
        if(super.handleMessage(message)) {
            return true;
        }
        
        OneElementRepresentationController representationController = userRepresentationController;
        boolean result = false;
        if(representationController!=null) {
            result = representationController.doHandleMsg(message);
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.handleMessage");
            result = false;
        }    
        return result;
    }

    
    /**
     * Finishes when goBackByDefOnly is set or no targeted back flag is set. Otherwise it opens
     * ContactsMainMenuActivity on the last forums fragment, or else the last messages fragment;
     * forums wins when both flags are true. In that branch the activity is not finished. For
     * example, arriving with user_activity equal to the forum-tab name and no explicit flags leads
     * back to forums.
     */
    @Override
    public void onBackIconClick() {
        if(goBackByDefOnly || (!canGoBackByDefaultToMessages && !canGoBackByDefaultToForums)) {
            finish();
        } else {
        
            Intent intent;           
            intent = new Intent(this, ContactsMainMenuActivity.class);
            
            if(canGoBackByDefaultToForums) {
                BundleIntentUtils.putParamToIntent(intent, "start_tab_activity", ContactsMainMenuActivity.getLastFragmentByType("forums_last_fragment")); 
            } else if(canGoBackByDefaultToMessages) {
                BundleIntentUtils.putParamToIntent(intent, "start_tab_activity", ContactsMainMenuActivity.getLastFragmentByType("messages_last_fragment")); 
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity.safeStartIntent(this, intent, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show,R.anim.back_icon_hide);
        }
    }

    
    /**
     * Tab widths are recomputed after a configuration change such as rotation, using
     * getMaxAvwidth.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
                
        if(userRepresentationController!=null) {
            userRepresentationController.invalidateTabsWidth();
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.onConfigurationChanged");
        }
    }
    
    
    
    /**
     * The user is refreshed before super.onStart and before the controller's own start hook, so
     * both see the current element.
     */
    @Override
    public void onStart() {
        long dt= RVS.logLoadTest("OUA.start>", 0);
        actualizeUser(); 
        super.onStart();
        OneElementRepresentationController representationController = userRepresentationController;
        if(representationController!=null) {
                representationController.doOnStart();
        }  
        RVS.logLoadTest("OUA.start<", dt);        
    } 
    
    /**
     * Null whenever there is no controller, so each fragment test below returns false in that
     * case.
     */
    public Fragment getCurrentFragment() {
        Fragment currFragment = userRepresentationController!=null ? userRepresentationController.getCurrentFragment() : null;
        return currFragment;
    }    
    
    
    /**
     * Each test below is true only if a fragment is current and is of the expected class.
     */
    public boolean currentFragmentIsMessages() {
        Fragment currFragment = getCurrentFragment();
        return(currFragment!=null ? (currFragment  instanceof OtherUserMessagesFragment) : false);
    }

    public boolean currentFragmentIsMarks() {
        Fragment currFragment = getCurrentFragment();
        return(currFragment!=null ? (currFragment  instanceof OtherUserMarksFragment) : false);
    }

    
    /**
     * Returns the marks fragment, or null when no fragment is current or a different tab is
     * showing.
     */
    public OtherUserMarksFragment getCurrentMarksFragment() {
        Fragment currFragment = getCurrentFragment();
        if(currFragment!=null && (currFragment instanceof OtherUserMarksFragment)) {
            return (OtherUserMarksFragment)currFragment;
        }    
        return null;
    }
    
    
    public boolean currentFragmentIsInfo() {
        Fragment currFragment = getCurrentFragment();
        return(currFragment!=null ? (currFragment  instanceof OtherUserInfoFragment) : false);
    }
    
    
    public boolean currentFragmentIsForums() {
        Fragment currFragment = getCurrentFragment();
        return(currFragment!=null ? (currFragment  instanceof OneForumFragment) : false);
    }

    /**
     * True only when the forum tab is current, it has a forum element, and that element's
     * new-message count is above zero.
     */
    public boolean currentFragmentForumWithUnreadedMsgs() {
        Fragment currFragment = getCurrentFragment();
        boolean res = false;
        if(currFragment!=null && (currFragment  instanceof OneForumFragment)) {
            Element currForumEl = ((OneForumFragment)currFragment).getCurrForumEl();
            if(currForumEl!=null) {
                res = (ForumInfo.getNewCount(currForumEl,true)>0);
            }   
        }    
        return res;
    }
    
    /**
     * Reads the forum fragment's show-only-favourites field. It is false on any other tab.
     */
    public boolean needToShowFavoriteInForums() {
        Fragment currFragment = getCurrentFragment();
        boolean res = false;
        if(currFragment!=null && (currFragment  instanceof OneForumFragment)) {
            res = ((OneForumFragment)currFragment).showOnlyFavorites;
        }    
        return res;
    }
    
    
    /**
     * Only the messages and forum fragments have a search panel. For the marks or info tab the
     * result is false and nothing is shown.
     */
    @Override
    public boolean showSearchPanel() {
        boolean result = false;
        Fragment currFragment = getCurrentFragment();
        if(currFragment!=null) {
            if(currFragment  instanceof OtherUserMessagesFragment) {
                ((OtherUserMessagesFragment)currFragment).showSearchPanel();
                result = true;
            } else if(currFragment  instanceof OneForumFragment) {
                ((OneForumFragment)currFragment).showSearchPanel();
                result = true;
            }
        }
        return result;
    }
    

    /**
     * Acts only on the marks tab; on any other tab the call does nothing.
     */
    @Override
    public void showCreateFolderDialog() {
        Fragment currFragment = getCurrentFragment();
        if(currFragment!=null && (currFragment  instanceof OtherUserMarksFragment)) {
            ((OtherUserMarksFragment)currFragment).showCreateFolderDialog();
        }
    }

    
    /**
     * Handles a successful result for request 3113. When the returned folder id is positive and
     * the marks tab is current, the filters are changed so that folder is shown. A cancelled
     * result, an id of 0 or less, or another tab leaves everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // результат редактирования метки
        if (requestCode == 3113 && resultCode == RESULT_OK) {
            int markFolderId = BundleIntentUtils.getParamFromIntent(data, "mark_edit_increment_id_param", -1);
            RVS.logForDevelopment("MARKINCRID", "onActivityResult id=" + String.valueOf(markFolderId));
            if(markFolderId>0) {
                Fragment currFragment = getCurrentFragment();
                if(currFragment!=null && (currFragment  instanceof OtherUserMarksFragment)) {
                    ((OtherUserMarksFragment)currFragment).changeFiltersForMarkToBeVisible(markFolderId);
                }    
            } // markFolderId>0
        }         
    }
                         
    
    /**
     * Any user touch marks the messages or forum fragment as visible. Marks and info fragments are
     * not notified.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Fragment currFragment = getCurrentFragment();
        if(currFragment!=null) {
            if(currFragment  instanceof OtherUserMessagesFragment) {
                ((OtherUserMessagesFragment)currFragment).markScreenAsVisible("onUserInteraction");
            } else if(currFragment  instanceof OneForumFragment) {
                ((OneForumFragment)currFragment).markScreenAsVisible("onUserInteraction");
            }
        }
    }
    
    /**
     * Only the messages and forum fragments answer. On other tabs, or with no fragment, the result
     * is null.
     */
    @Override
    public String getInfoForRVSID(RVS.ID id) {
        String s = null;
        Fragment currFragment = getCurrentFragment();
        if(currFragment!=null) {
            if(currFragment  instanceof OtherUserMessagesFragment) {
                s = ((OtherUserMessagesFragment)currFragment).getImgInfoForRVSID(id);
            } else if(currFragment  instanceof OneForumFragment) {
                s = ((OneForumFragment)currFragment).getImgInfoForRVSID(id);
            }
        }
        return s;
    }

    
    
    /**
     * Builds new start parameters from the intent and launches the named tab, defaulting to
     * messages. otherUserId and the back flags keep the values set in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if(intent!=null) {
            HashMap<String, String> startParams = new HashMap<String, String>();
            
            
            boolean canGoBackByDef = false;
            RVS.ID id;
            String user_activity = "";
            String try_open_reminder = "";
            boolean needToScrollToFirstUnread = false;
            if(intent!=null) {
                canGoBackByDef = BundleIntentUtils.getParamFromIntent(intent, "from_default", false);
                id = Element.getIdsFromElementString(BundleIntentUtils.getParamFromIntent(intent, "bundle_param_element", ""));
                if(id.serID==2) {
                    int otherUserIdNew = id.numID;
                }
                user_activity = BundleIntentUtils.getParamFromIntent(intent, "user_activity", "");
                try_open_reminder = BundleIntentUtils.getParamFromIntent(intent, "marks_try_open_reminder", "");
                needToScrollToFirstUnread = BundleIntentUtils.getParamFromIntent(intent, NEED_TO_SCROLL_TO_FIRST_UNREAD, false);
                boolean needToScrollTypeMsgs =  BundleIntentUtils.getParamFromIntent(intent, "need_to_scroll_type_msg", false);
                
                // The reminder key is always put, even when empty. The search strings and the
                // scroll flag below are added only when set.
                startParams.put("marks_try_open_reminder", try_open_reminder);
                String startSearchForUserMessages = BundleIntentUtils.getParamFromIntent(intent, "start_search_string", ""); 
                if(startSearchForUserMessages.length()>0) {
                    startParams.put("start_search_string", startSearchForUserMessages);
                }    
                if(needToScrollTypeMsgs) {
                    startParams.put("need_to_scroll_type_msg", String.valueOf(true));
                }
                    
                String searchStrFromIntent = BundleIntentUtils.getParamFromIntent(intent, "marks_search_string", "");
                if(searchStrFromIntent.length()>0) {
                    startParams.put("marks_search_string", searchStrFromIntent);
                }    
                
                // Copies these keys from the intent into the parameters as the helper finds them,
                // so the tab can reopen at the given folder, forum message or search.
                BundleIntentUtils.addValueFromIntentToParams(intent, startParams, "bundle_param_element");                
                BundleIntentUtils.addValueFromIntentToParams(intent, startParams, "marks_folder_id");                
                
                BundleIntentUtils.addValueFromIntentToParams(intent, startParams, "forum_msg_ser_id");                
                BundleIntentUtils.addValueFromIntentToParams(intent, startParams, "forum_msg_num_id");                
                BundleIntentUtils.addValueFromIntentToParams(intent, startParams, "forum_msg_root_ser_id");                
                BundleIntentUtils.addValueFromIntentToParams(intent, startParams, "forum_msg_root_num_id");
                BundleIntentUtils.addValueFromIntentToParams(intent, startParams, "start_search_string");
            }    
            
            
            // A relaunch is skipped in one case only: a scroll-to-first-unread request for the
            // messages tab while the messages fragment is already current. That fragment just gets
            // the scroll flag. A scroll request for any other tab still relaunches.
            boolean need_to_update = true;
            Fragment currentFragment;
            if(needToScrollToFirstUnread && user_activity!=null && user_activity.length()>0) {
                if (user_activity.equals(StringEx.safeGetStringFromRes(this, R.string.action_messages_with_user))) {
                    currentFragment=getCurrentFragment();
                    if (currentFragment instanceof OtherUserMessagesFragment) {
                        OtherUserMessagesFragment OtherUserMessagesFragment = (OtherUserMessagesFragment)currentFragment;
                        OtherUserMessagesFragment.setNeedToScrollToFirstUnread();
                        need_to_update = false;
                    }
                }
            }
            if (need_to_update) {
                if(userRepresentationController!=null) {
                    if(user_activity!=null && user_activity.length()>0) {
                        // Launches as a first launch, so the tab treats the new intent's
                        // parameters as a fresh start.
                        userRepresentationController.launchFragment(user_activity, startParams, /*first_launch*/true);
                    } else {
                        userRepresentationController.launchFragment(StringEx.safeGetStringFromRes(this, R.string.action_messages_with_user), startParams, /*first_launch*/true);
                    }    
                } else {
                    RVS.logNullControllerWarning(
                            "userRepresentationController", 
                            "user.onNewIntent");
                }
            }
        }
    }
    
   
    /**
     * While this user's messages are on screen, this user no longer counts among users with unread
     * messages. For example, a base count of 3 with 2 unread from this user gives 2. The result
     * never drops below 0.
     */
    @Override
    public int getNumberOfUsersWithUnreadMessages() {
        int numberOfUsersWithUnreadMessages = super.getNumberOfUsersWithUnreadMessages();
        if (currentFragmentIsMessages() && otherUser != null) {
            if (User.notificationCountNewMessages != null) {
                int iMessageCount = NConst.safeInt(User.notificationCountNewMessages.get(otherUser), 0);
                if (iMessageCount > 0) {
                    numberOfUsersWithUnreadMessages--;
                }
                if (numberOfUsersWithUnreadMessages < 0) {
                    numberOfUsersWithUnreadMessages = 0;
                }
            }
        }
        return numberOfUsersWithUnreadMessages;
    }

    /**
     * Subtracts this user's unread count while their messages are on screen. For example, 10
     * unread in all with 4 from this user gives 6. The result is clamped at 0.
     */
    @Override
    public int getNumberOfUnreadMessagesFromAllUsers() {
        int number = super.getNumberOfUnreadMessagesFromAllUsers();
        if (currentFragmentIsMessages() && otherUser != null) {
            if (User.notificationCountNewMessages != null) {
                int iMessageCount = NConst.safeInt(User.notificationCountNewMessages.get(otherUser), 0);
                if (iMessageCount > 0) {
                    number -= iMessageCount;
                }
                if (number < 0) {
                    number = 0;
                }
            }
        }
        return number;
    }
    
    /**
     * Same rule for forums: while this user's forum is current and it has new important messages,
     * this user's forum is not counted. The result is clamped at 0.
     */
    @Override
    public int getNumberOfVisibleForumsWithNewImportantMessages() {
        int numberOfForumsWithUnreadMessages = super.getNumberOfVisibleForumsWithNewImportantMessages();
        if (currentFragmentIsForums() && otherUser != null) {
            if (ForumInfo.mapNewImportantCount != null) {
                Integer iMessageCount = NConst.safeInt(ForumInfo.mapNewImportantCount.get(otherUser), 0);
                if (iMessageCount > 0) {
                    numberOfForumsWithUnreadMessages--;
                }
                if (numberOfForumsWithUnreadMessages < 0) {
                    numberOfForumsWithUnreadMessages = 0;
                }
            }
        }
        return numberOfForumsWithUnreadMessages;
    }
    
    
    /**
     * The complaint option follows BlacklistComplaintController and the font option shows only on
     * the messages tab. Every other id goes to the controller first, and the base class gets a
     * chance when the controller says no.
     */
    @Override
    public boolean isOptionVisible(int id) {
        if(id == USER_COMPLAINT_CONTEXT_MENU_OPTION_ID) {
            return BlacklistComplaintController.canShowComplaintToUserDialog(otherUserId);
        }
        if(id == USER_MESSAGES_FONT_CONTEXT_MENU_OPTION_ID) {
            return currentFragmentIsMessages();
        }
        if(userRepresentationController!=null) {
            boolean result = userRepresentationController.doGetIsOptionVisible(id);
            if(!result) {
                result = super.isOptionVisible(id);
            }
            return result;
        }
        RVS.logNullControllerWarning(
                "userRepresentationController", 
                "user.isOptionVisible");
        return super.isOptionVisible(id);
    }
    
    
    /**
     * Decides which entries get a tick. The current-tab header is always ticked, each tab entry is
     * ticked when its fragment is current, and reading tracking is ticked when the forum uses the
     * complex reading scheme.
     */
    public boolean optionMustBeChecked(int id) {
        switch(id) {
            case USER_CURRENT_TAB_CONTEXT_MENU_OPTION_ID:
                return true;
            case USER_MESSAGES_CONTEXT_MENU_OPTION_ID:
                return currentFragmentIsMessages();
            case USER_FORUM_CONTEXT_MENU_OPTION_ID:    
                return currentFragmentIsForums();
            case USER_MARKS_CONTEXT_MENU_OPTION_ID:    
                return currentFragmentIsMarks();
            case USER_INFO_CONTEXT_MENU_OPTION_ID:    
                return currentFragmentIsInfo();  

            case TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID:
                return ForumsReadingModeInfo.isForumComplexReadingScheme(2, otherUserId);
        }
        
        return false;
    }
    
    /**
     * A hidden option never gets a divider. Within each group, a divider goes above the first
     * visible entry. For example, with contact editing and forum subscription hidden, a visible
     * reading-tracking entry gets the divider.
     */
    public boolean needTopDivider(int id) {
        if(!isOptionVisible(id)) {
            return false;
        }

        switch(id) {
            case USER_CURRENT_TAB_CONTEXT_MENU_OPTION_ID:
                return true;
            case TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID:
                return (!isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID) && !isOptionVisible(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID));
            case MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID:
                return (!isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID) && !isOptionVisible(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID)
                        && !isOptionVisible(TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID));
            case USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID:                
                return (!isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID) && !isOptionVisible(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID)
                        && !isOptionVisible(TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID) && !isOptionVisible(MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID));    
            case CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID:
                return true;
            case CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID:
                return (!isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID));
                
            case USER_MESSAGES_CONTEXT_MENU_OPTION_ID:
                return true;
            case USER_FORUM_CONTEXT_MENU_OPTION_ID:    
                return (!isOptionVisible(USER_MESSAGES_CONTEXT_MENU_OPTION_ID));
            case USER_MARKS_CONTEXT_MENU_OPTION_ID:    
                return (!isOptionVisible(USER_MESSAGES_CONTEXT_MENU_OPTION_ID) && !isOptionVisible(USER_FORUM_CONTEXT_MENU_OPTION_ID));
            case USER_INFO_CONTEXT_MENU_OPTION_ID:    
                return (!isOptionVisible(USER_MESSAGES_CONTEXT_MENU_OPTION_ID) && !isOptionVisible(USER_FORUM_CONTEXT_MENU_OPTION_ID) 
                        && !isOptionVisible(USER_MARKS_CONTEXT_MENU_OPTION_ID));
        }
        
        return false;
    }
    
    
    /**
     * Whether any visible entry comes before this one in its group, tested by the visibility of
     * the entries that can precede it. Ids not listed, including the first of each group, return
     * false.
     */
    public boolean prevItemExists(int id) {
        switch(id) {
            case DELETE_USER_FROM_CONTACTS_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID);               
            case ADD_USER_TO_GROUP_FROM_CONTACTS_CONTEXT_MENU_OPTION_ID:
                return (isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(DELETE_USER_FROM_CONTACTS_CONTEXT_MENU_OPTION_ID));
            case CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID);
                
            case USER_FORUM_CONTEXT_MENU_OPTION_ID:    
                return isOptionVisible(USER_MESSAGES_CONTEXT_MENU_OPTION_ID);
            case USER_MARKS_CONTEXT_MENU_OPTION_ID:    
                return (isOptionVisible(USER_FORUM_CONTEXT_MENU_OPTION_ID) || isOptionVisible(USER_MESSAGES_CONTEXT_MENU_OPTION_ID));
                
            case TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID:
                return (isOptionVisible(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID));        
            case MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID:
                return (isOptionVisible(TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID));        
            case USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID:    
                return (isOptionVisible(MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID)
                        || isOptionVisible(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID));        
                
            case USER_INFO_CONTEXT_MENU_OPTION_ID:    
                return (isOptionVisible(USER_MARKS_CONTEXT_MENU_OPTION_ID) || isOptionVisible(USER_FORUM_CONTEXT_MENU_OPTION_ID) || isOptionVisible(USER_MESSAGES_CONTEXT_MENU_OPTION_ID));    
        }
        return false;
    }
    
    /**
     * The matching test for a visible entry after this one in its group. The last entries and ids
     * not listed return false.
     */
    public boolean nextItemExists(int id) {
        
        switch(id) {
        
            
            case CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID:
                return (isOptionVisible(CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID)
                        || isOptionVisible(MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID) || isOptionVisible(USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID));
            case CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID:
                return (isOptionVisible(TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID)
                        || isOptionVisible(MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID));
            case TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID:
                return (isOptionVisible(MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID) || isOptionVisible(USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID));
            case MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID);
            case DELETE_USER_FROM_CONTACTS_CONTEXT_MENU_OPTION_ID:
                return isOptionVisible(ADD_USER_TO_GROUP_FROM_CONTACTS_CONTEXT_MENU_OPTION_ID);                
             case USER_MESSAGES_CONTEXT_MENU_OPTION_ID:
                return (isOptionVisible(USER_FORUM_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(USER_MARKS_CONTEXT_MENU_OPTION_ID)
                        || isOptionVisible(USER_INFO_CONTEXT_MENU_OPTION_ID));
            case USER_FORUM_CONTEXT_MENU_OPTION_ID:                    
                return (isOptionVisible(USER_MARKS_CONTEXT_MENU_OPTION_ID) 
                        || isOptionVisible(USER_INFO_CONTEXT_MENU_OPTION_ID));
            case  USER_MARKS_CONTEXT_MENU_OPTION_ID:           
                return isOptionVisible(USER_INFO_CONTEXT_MENU_OPTION_ID);
        }
        
        return false;
    }
    
     /**
      * Builds the row for the ten options listed here from the divider, tick and neighbour rules
      * above. The complaint and font options, and every other id, get the base class's view.
      */
     @Override
    public BaseActivity.ViewWithNeededWidth getViewForOptionById(final int optionId) {
        switch(optionId) {
            case CHANGE_USER_IN_CONTACTS_CONTEXT_MENU_OPTION_ID:
            case CHANGE_USER_FORUM_SUBSCRIPTION_CONTEXT_MENU_OPTION_ID:     
            case TRACK_USER_FORUM_READING_CONTEXT_MENU_OPTION_ID:
            case MARK_USER_FORUM_AS_READED_CONTEXT_MENU_OPTION_ID:
            case USER_CREATE_MARK_FOLDER_CONTEXT_MENU_OPTION_ID:    
            case USER_MESSAGES_CONTEXT_MENU_OPTION_ID:    
            case USER_FORUM_CONTEXT_MENU_OPTION_ID:    
            case USER_MARKS_CONTEXT_MENU_OPTION_ID:    
            case USER_INFO_CONTEXT_MENU_OPTION_ID: 
            case USER_CURRENT_TAB_CONTEXT_MENU_OPTION_ID: {                
                boolean needTopDivider = needTopDivider(optionId);    
                
                boolean optionMustBeChecked = optionMustBeChecked(optionId);
                boolean prevItemExists = prevItemExists(optionId);
                boolean nextItemExists = nextItemExists(optionId);

                String leftLabel = null; 
                // Only ticked options get the tick image on the left; others get no left image.
                leftLabel = (optionMustBeChecked ? "vmg_menu_tick" : null);

                ArrayList<OptionItemsInfo.ContextOptionInfo> subOptions = null;
                boolean needGroup = false;

                // The current-tab header becomes a group of four tab sub-options, each ticked when
                // its fragment is current, so the menu shows which tab is open.
                if(optionId == USER_CURRENT_TAB_CONTEXT_MENU_OPTION_ID) {
                    
                    String leftMsgsLabel = optionMustBeChecked(USER_MESSAGES_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick" : null; 
                    String leftForumLabel = optionMustBeChecked(USER_FORUM_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick" : null; 
                    String leftMarksLabel = optionMustBeChecked(USER_MARKS_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick" : null; 
                    String leftInfoLabel = optionMustBeChecked(USER_INFO_CONTEXT_MENU_OPTION_ID) ? "vmg_menu_tick" : null; 

                    OptionItemsInfo.ContextOptionInfo coMsgsInfo = new OptionItemsInfo.ContextOptionInfo(USER_MESSAGES_CONTEXT_MENU_OPTION_ID, false, false, true, leftMsgsLabel, null, false, /*tabVisible*/true);
                    OptionItemsInfo.ContextOptionInfo coForumInfo = new OptionItemsInfo.ContextOptionInfo(USER_FORUM_CONTEXT_MENU_OPTION_ID, false, true, true, leftForumLabel, null, false,/*tabVisible*/true);
                    OptionItemsInfo.ContextOptionInfo coMarksInfo = new OptionItemsInfo.ContextOptionInfo(USER_MARKS_CONTEXT_MENU_OPTION_ID, false, true, true, leftMarksLabel, null, false, /*tabVisible*/true);
                    OptionItemsInfo.ContextOptionInfo coInfoInfo = new OptionItemsInfo.ContextOptionInfo(USER_INFO_CONTEXT_MENU_OPTION_ID, false, true, false, leftInfoLabel, null, false, /*tabVisible*/true);

                    subOptions = new ArrayList<OptionItemsInfo.ContextOptionInfo>();
                    subOptions.add(coMsgsInfo);
                    subOptions.add(coForumInfo);
                    subOptions.add(coMarksInfo);
                    subOptions.add(coInfoInfo);
                    needGroup = true;
                }

                // needGroup is true only for the current-tab header, the one option that has
                // sub-options.
                return getViewForContextOption(
                        optionId,
                        needTopDivider, 
                        prevItemExists, 
                        nextItemExists, 
                        leftLabel, 
                        subOptions,
                        false, 
                        false, 
                        needGroup);
            }          
        }

        return super.getViewForOptionById(optionId);
    }    
     
    
    /**
     * Captions for the complaint and font options come from resources here. Other ids use the
     * controller's caption when it has one, and otherwise the base class's.
     */
    @Override
    public String getOptionCaptionById(int id) {
        
        String result = null; 
        if(id == USER_COMPLAINT_CONTEXT_MENU_OPTION_ID) {
            return StringEx.safeGetStringFromRes(this, R.string.action_complaint_to_user);
        }
        if(id == USER_MESSAGES_FONT_CONTEXT_MENU_OPTION_ID) {
            return StringEx.safeGetStringFromRes(this, R.string.action_messages_font_adjustment);
        }
        if(userRepresentationController!=null) {
            result = userRepresentationController.doGetOptionCaptionById(id);
            if(result!=null) {
                return  result;
            }    
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.getOptionCaptionById");
        }
        
        return super.getOptionCaptionById(id);
    }

    
    
    
    /**
     * Complaint opens a complaint dialog about otherUser. Font opens font adjustment for messages.
     * Other ids go to the controller, then to the base class if the controller doesn't handle
     * them.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        if(optionId == USER_COMPLAINT_CONTEXT_MENU_OPTION_ID) {
            BlacklistComplaintController.showAddComplaintToUserDialog(this, otherUser);
            return true;
        }
        if(optionId == USER_MESSAGES_FONT_CONTEXT_MENU_OPTION_ID) {
            FontAdjustmentActivity.startForType(this, FontAdjustmentRepresentationController.FONT_ADJUSTMENT_FOR_MESSAGES, "oua:font_adjustment");
            return true;
        }
        boolean result = false;
        if(userRepresentationController!=null) {
            result = userRepresentationController.doProcessOptionClick(optionId);
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.processOptionClick");
        }    

        if(!result) {
            result = super.processOptionClick(optionId);
        }    
        return result;
    }
    
    
    /**
     * Returns an empty string when there is no controller.
     */
    @Override
    public String getCurrentObjectLink() {
        if(userRepresentationController!=null) {
            return userRepresentationController.getCurrentObjectLink();
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.getCurrentObjectLink");
            return "";
        }    
    }    

    
    /**
     * Returns -1 when there is no controller.
     */
    public int getCurrentFragmentTabIndex() {
        if(userRepresentationController!=null) {
            return userRepresentationController.getCurrentFragmentTabIndex();
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.getCurrentFragmentTabIndex");
            return -1;
        }    
    }    
    
    /**
     * Switches with no start parameters and not as a first launch, unlike onCreate and
     * onNewIntent.
     */
    public void switchToMessagesTab() {
        // переключаем текущий фрагмент на активность пользователя - сообщения
        if(userRepresentationController!=null) {
            userRepresentationController.launchFragment(StringEx.safeGetStringFromRes(this, R.string.action_messages_with_user), null, false);
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.switchToMessagesTab");
        }    
    }

    public void switchToForumsTab() {
        // переключаем текущий фрагмент на активность пользователя - форум
        if(userRepresentationController!=null) {
            userRepresentationController.launchFragment(StringEx.safeGetStringFromRes(this, R.string.action_forum_with_user), null, false);
        } else {
            RVS.logNullControllerWarning(
                    "userRepresentationController", 
                    "user.switchToForumsTab");
        }    
    }
    
    
    /**
     * True only if the messages fragment is current and was asked to scroll.
     */
    public boolean scrollToFirstUnreadMessage() {
       return scrollToFirstUnreadIfPossible(SCROLL_TO_FIRST_UNREAD_IN_MESSAGES);
    }
   
    public boolean scrollToFirstUnreadForum() {
       return scrollToFirstUnreadIfPossible(SCROLL_TO_FIRST_UNREAD_IN_FORUMS);
    }

   /**
    * Acts only when the type matches the fragment kind; for example, the forums type while
    * messages are showing returns false. Any exception during the attempt also ends in false.
    */
   public boolean scrollToFirstUnreadIfPossible(int type) {
        try {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                if (type==SCROLL_TO_FIRST_UNREAD_IN_FORUMS && (currentFragment instanceof OneForumFragment)) {
                    OneForumFragment OneForumFragment = (OneForumFragment) currentFragment;
                    OneForumFragment.scrollToFirstUnreadForumMessage();
                    return true;
                } else if (type==SCROLL_TO_FIRST_UNREAD_IN_MESSAGES && (currentFragment instanceof OtherUserMessagesFragment)) {
                    OtherUserMessagesFragment OtherUserMessagesFragment = (OtherUserMessagesFragment) currentFragment;
                    OtherUserMessagesFragment.scrollToFirstUnreadUserMessage();
                    return true;
                }
            }
        } catch (Exception e) {
        }    
        return false;
    }
   

    /**
     * False only when this same user's messages are already on screen, so a request to show them
     * again is refused. Any other user, or any other tab, is allowed.
     */
    @Override
    public boolean canShowMsgsForUser(int userId) {
        boolean result = false;
        boolean fragmentIsMsg = currentFragmentIsMessages();
        if (!fragmentIsMsg) {
            result = true;
        } else {
            result = (otherUserId != userId);
        }
        return result;
    }

    @Override
    public boolean canShowForumForElement(int catId, int id) {
        boolean result = false;
        boolean fragmentIsForums = currentFragmentIsForums();
        if (!fragmentIsForums) {
            result = true;
        } else {
            // Blocked only for this user (catalog 2 with the user's id).
            result = ((catId != 2) || (id != otherUserId));
        }
        return result;
    }
    
    
    /**
     * Other elements are always allowed. For this user, the request is refused only when the marks
     * tab is current and already in the asked folder. For example, with folder 5 open, a request
     * for folder 5 is refused and folder 7 is allowed.
     */
    @Override
    public boolean canShowMarksForElement(int catId, int id, int folderId) {
        boolean result = false;

        if(catId != 2 || id != otherUserId) {
            result = true;            
        } else {
        
            OtherUserMarksFragment OtherUserMarksFragment = getCurrentMarksFragment();

            if(OtherUserMarksFragment == null) {
                result = true;
            } else {
                result = (OtherUserMarksFragment.getCurrentFolderId()!=folderId);
            }
        }

        return result;
    }
    
    
    
    /**
     * Refused only when the info tab already shows this same element.
     */
    @Override
    public boolean canShowInfoForElement(int catId, int id) {
        boolean result = false;
        boolean fragmentIsInfo = currentFragmentIsInfo();
        if (!fragmentIsInfo) {
            result = true;
        } else {
            result = ((catId != 2) || (id != otherUserId));
        }
        return result;
    }
    
    
    @Override
    public void onClick(View view) {
    }
    
    
    /**
     * Short state text of the activity and its current fragment, as produced by BaseFragment.
     */
    @Override
    public String getActivityCurrentStateDescription() {
        return String.format("OtherUserActivity>%s",
                BaseFragment.getFragmentInfoForReport(getCurrentFragment()));
    }
    
    /**
     * Request code for the location settings resolution started in startGeolocationUpdates.
     */
    public static final int REQUEST_CHECK_GEOLOCATION_SETTINGS = 1; 
            
    // Геолокация
    private static final String KEY_REQUESTING_GEOLOCATION_UPDATES = "KEY_REQUESTING_GEOLOCATION_UPDATES";
    /**
     * Bundle keys read by getGeolocationValuesFromBundle.
     */
    private static final String KEY_GEOLOCATION = "KEY_GEOLOCATION";

    /**
     * Created by createGeolocationObjectsOnStart. startGeolocationUpdates uses the settings
     * client, requests and callback without null checks, so that method must run first.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    private Location mCurrentLocation = null;    
    /**
     * stopGeolocationUpdates does nothing while this is false. startGeolocationUpdates never sets
     * it; it becomes true only through the setter or a bundle. It is cleared when settings cannot
     * be changed and when a removal completes.
     */
    private boolean mRequestingLocationUpdates = false;

    
    
    /**
     * Updates are asked for every 1000 ms, and accepted at most every 500 ms, half that interval.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000; // интервал пинга координат
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2; // минимальный интервал пинга координат

    public boolean isRequestingLocationUpdates() {
        return mRequestingLocationUpdates;
    }

    public void setRequestingLocationUpdates(boolean mRequestingLocationUpdates) {
        this.mRequestingLocationUpdates = mRequestingLocationUpdates;
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Each key is read only if present, so a missing key leaves the current field value in place.
     */
    private void getGeolocationValuesFromBundle(Bundle bundle) {
        if (bundle != null) {
            if (bundle.keySet().contains(KEY_REQUESTING_GEOLOCATION_UPDATES)) {
                mRequestingLocationUpdates = bundle.getBoolean(KEY_REQUESTING_GEOLOCATION_UPDATES);
            }
            if (bundle.keySet().contains(KEY_GEOLOCATION)) {
                mCurrentLocation = (Location) bundle.getParcelable(KEY_GEOLOCATION);
            }
        }
    }
    

    /**
     * Order matters: the settings request is built from mLocationRequest, so
     * createGeolocationRequest must run before buildGeolocationSettingsRequest.
     */
    private void createGeolocationObjectsOnStart() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mSettingsClient = LocationServices.getSettingsClient(this);

        createGeolocationCallback();
        createGeolocationRequest();
        buildGeolocationSettingsRequest();
    }

    private void createGeolocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // The latest fix is stored for getCurrentLocation and posted as a
                // geolocation-acquired message carrying the location.
                mCurrentLocation = locationResult.getLastLocation();

                RVSHandler.post(RVSHandler.RM_GEOLOCATION_ACQUIRED, 0, 0, mCurrentLocation);
            }
        };
    }
    
    private void createGeolocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // Asks for the most accurate fixes the provider can give.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    
    private void buildGeolocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);

        mLocationSettingsRequest = builder.build();
    }
    
    
    /**
     * Location settings are checked first. Updates are requested only when the check succeeds, and
     * callbacks arrive on the calling thread's Looper. Both listeners are tied to this activity,
     * so the Tasks library drops them when the activity stops.
     */
    public void startGeolocationUpdates() {
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            // The system can fix the settings with a dialog; its result comes back
                            // through onActivityResult with request code 1.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(OtherUserActivity.this, REQUEST_CHECK_GEOLOCATION_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                }
                                break;
                            // Settings can't be fixed here, so the user is told in a toast to
                            // change location permissions in Settings, and the requesting flag is
                            // cleared.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Toast.makeText(OtherUserActivity.this, "Не удается получить доступ к геолокации, измените разрешения в Настройках", Toast.LENGTH_LONG).show();
                                mRequestingLocationUpdates = false;
                                break;
                        }
                    }
                });
    }

    /**
     * The flag is cleared only when the removal task completes, not at once, so it stays true
     * while removal is still pending.
     */
    public void stopGeolocationUpdates() {
        if (!mRequestingLocationUpdates) {
            return;
        }

        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            mRequestingLocationUpdates = false;
                        }
                    });
        }
    }
    
    
    /**
     * Only fine location is checked; coarse permission alone returns false.
     */
    public boolean checkGeolocationPermissions() {
        return ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the platform says a rationale should be shown, the user is first asked in this app's
     * own dialog, and the system request follows only on button 2. Otherwise the system request is
     * made at once. Request code 26 is used in both paths.
     */
    public void requestGeolocationPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            // кнопки: 2 - OK, -3 - отмена
            DialogInfo dialogInfo = new DialogInfo("Переписка", "Разрешить передачу данных о геолокации?", 2, -3);
            DialogActivity.showDialogForActivity(this, dialogInfo, new DialogInfo.IDialogResult() {
                @Override
                public void onDialogResult(DialogInfo di, int buttonClicked) {
                    if (buttonClicked == 2) {
                        // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission previously and checked "Never ask again".
                        ActivityCompat.requestPermissions(OtherUserActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                26);
                    }
                }
            }, false);

        } else {
            // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission previously and checked "Never ask again".
            ActivityCompat.requestPermissions(OtherUserActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    26);
        }
    }
    
    
    
    
    /**
     * The user is refreshed before super.onResume and before the controller's resume hook.
     */
    @Override
    public void onResume() {
        long dt= RVS.logLoadTest("OUA.resume>", 0);
        actualizeUser(); 
        super.onResume();  
        OneElementRepresentationController representationController = userRepresentationController;
        if(representationController!=null) {
            representationController.doOnResume();
        }        
        RVS.logLoadTest("OUA.end<", dt);        
    }
    
   
    /**
     * The base class pauses first and the controller follows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        OneElementRepresentationController representationController = userRepresentationController;
        if(representationController!=null) {
            representationController.doOnPause();
        } 
    }
    
    @Override
    public void onStop() {
        super.onStop();
        OneElementRepresentationController representationController = userRepresentationController;
        if(representationController!=null) {
            representationController.doOnStop();
        } 
    }
    
    /**
     * Saves the values onCreate parses back, with FIRST_LAUNCH_TAG forced to false so a restore is
     * not treated as a first launch. goBackByDefOnly and initialPageHistory are not written by
     * this method itself; the controller then adds its own state. Any exception while saving is
     * dropped.
     */
    @Override
    public void doSaveInstanceState(Bundle outState) {
        if(outState==null) {
            return;
        }
        try {
            BundleIntentUtils.putParamToBundle(outState, FIRST_LAUNCH_TAG, false);
            BundleIntentUtils.putParamToBundle(outState, "from_default", canGoBackByDefault);
            String elemStr = "";
            elemStr = Element.getElementAsString(2, otherUserId);
            BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", elemStr);
            BundleIntentUtils.putParamToBundle(outState, GO_BACK_TO_MESSAGES_TAG, canGoBackByDefaultToMessages);
            BundleIntentUtils.putParamToBundle(outState, GO_BACK_TO_FORUMS_TAG, canGoBackByDefaultToForums);
            OneElementRepresentationController representationController = userRepresentationController;
            if(representationController!=null) {
                representationController.doSaveStateToBundle(outState, true);
            }
        } catch(Exception e) {
        }
    }
    
    /**
     * Permission results, including those for request code 26, are only passed on to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     }    
    
    /**
     * The controller gets the first chance to handle back. The base behaviour runs only when it
     * declines or is missing.
     */
    @Override
    public void onBackPressed() {
        OneElementRepresentationController representationController = userRepresentationController;
        boolean handled = representationController!=null ? representationController.doOnBackPressed() : false;        
        if(!handled) {
            super.onBackPressed();
        }
    }
}
