/*
 * Shows one mark for viewing and editing: its text, flag, reminder, attachments and in-text
 * search. Almost all of the behaviour lives in a OneMarkRepresentationController. onCreate reads
 * the mark's fields from the start arguments and builds callback objects for the controller: start
 * a global search, record a notification event, finish, close through the default back handling,
 * set the activity result, and read the screen size. It then hands the controller the inflated
 * views and the search text, in that order. Lifecycle, keyboard, permission, message,
 * configuration and menu callbacks go to the controller when it exists; otherwise a warning is
 * logged and base behaviour is used where the method has any.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.controllers.OneMarkRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys under which callers pass the mark's fields in the start bundle; doSaveInstanceState
     * writes most of them back under the same names. The element id does not use these keys: it
     * travels as one string under "bundle_param_element".
     */
    public static final String MARK_INCREMENT_ID_TAG = "mark_increment_id";
    public static final String MARK_SER_ID_TAG = "mark_ser_id";
    public static final String MARK_NUM_ID_TAG = "mark_num_id";
    public static final String MARK_FLAG_TAG = "mark_flag";
    public static final String MARK_REMINDER_TAG = "mark_reminder";
    public static final String MARK_DATE_MODIFY_TAG = "mark_date_modify";
    public static final String MARK_TEXT_TAG = "mark_text";
    public static final String MARK_FOLDER_ID="mark_folder_id";
    /**
     * Read only from the start bundle in onCreate; doSaveInstanceState never writes this key.
     */
    public static final String MARK_SEARCH_TEXT="mark_search_text";

    /**
     * -1 stands for an id that was not supplied. onCreate resets the ids, flag, reminder and text
     * before reading the bundle. Nothing else in this class reassigns these fields, so later
     * reporting shows the values the screen started with.
     */
    private int markIncrementId = -1;
    private int markSerId = -1;
    private int markNumId = -1;
    /**
     * markElId and markCatId come from one decoded element string: serID goes to markCatId and
     * numID goes to markElId. doSaveInstanceState re-encodes them in the same (cat, el) order.
     */
    private int markElId = -1;
    private int markCatId = -1;
    private int markFolderId = -1;
    private int markFlag = 0;
    private int markReminder = 0;
    private int markDateModify = 0;
    private String markText = "";

    /**
     * Null until onCreate assigns it. Every forwarding method checks it and logs a warning instead
     * of failing when it is missing.
     */
    private OneMarkRepresentationController markRepresentationController=null;

    //Контекстное меню приложения для карточки
    public static final int ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID = 10022;

    /**
     * Always true, so the base class offers the context menu on this screen.
     */
    @Override
    public boolean contextMenuVisible() {
        return true;
    }

    /**
     * This and the next two methods always return false. The delete option is therefore built with
     * no neighbour flags and never gets the tick icon.
     */
    public boolean prevItemExists(int itemId) {
        return false;
    }

    public boolean nextItemExists(int itemId) {
        return false;
    }

    public boolean optionMustBeChecked(int itemId) {
        return false;
    }

    /**
     * Only the delete option is built here; every other id goes to the base implementation.
     */
    @Override
    public BaseActivity.ViewWithNeededWidth getViewForOptionById(int itemId) {
        switch (itemId) {
            case ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID:
                {
                    // This is true only when isOptionVisible reports the delete option as visible,
                    // because needTopDivider returns false for hidden options.
                    boolean needTopDivider=needTopDivider(ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID);
                    boolean itemChecked=optionMustBeChecked(ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID);
                    //Отсутствующее изображение
                    String noImgValue=(itemId==ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID?"@drawable;vmg_empty_scale=2f;vmg_app_close":null);
                    // optionMustBeChecked is always false, so this always resolves to noImgValue.
                    // Inside this case noImgValue is always the drawable descriptor, because
                    // itemId equals the delete id.
                    String iconInfo=itemChecked?"vmg_menu_tick":noImgValue;
                    return getViewForContextOption(itemId, needTopDivider, prevItemExists(itemId), nextItemExists(itemId), iconInfo);
                }

            default:
                return super.getViewForOptionById(itemId);
        }
    }

    /**
     * The controller answers first and the base class is asked only if the controller says false.
     * An option is visible if either of them shows it. With no controller, only the base decides.
     */
    @Override
    public boolean isOptionVisible(int itemId) {
        boolean retval=false;
        if(markRepresentationController!=null) {
            retval = markRepresentationController.doGetIsOptionVisible(itemId);
            if(!retval)
                retval=super.isOptionVisible(itemId);
        }
        else {
            RVS.logNullControllerWarning("markRepresentationController", "isOptionVisible");
            retval=super.isOptionVisible(itemId);
        }
        return retval;
    }

    /**
     * Hidden options never get a divider; among visible ones only the delete option gets a top
     * divider.
     */
    public boolean needTopDivider(int itemId) {
        if(!isOptionVisible(itemId))
            return false;
        switch(itemId) {
            case ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID:
                return true;
            default:
                return false;
        }
    }

    /**
     * A non-null caption from the controller wins; a null caption, or a missing controller, falls
     * back to the base caption.
     */
    public String getOptionCaptionById(int itemId) {
        if(markRepresentationController!=null) {
            String res = markRepresentationController.doGetOptionCaptionById(itemId);
            if(res != null)
                return res;
        }
        else
            RVS.logNullControllerWarning("markRepresentationController", "getOptionCaptionById");
        return super.getOptionCaptionById(itemId);

    }

    /**
     * A null list is ignored. Otherwise the delete option is appended to whatever entries the
     * caller already collected.
     */
    @Override
    public void fillLocalContextMenuItems(ArrayList<Integer> currContextMenuList) {
        if(currContextMenuList==null)
            return;
        currContextMenuList.add(ONE_MARK_DELETE_MARK_CONTEXT_MENU_OPTION_ID);
    }

    /**
     * Like isOptionVisible, the controller gets the click first and the base class handles it only
     * when the controller returns false or is missing.
     */
    @Override
    public boolean processOptionClick(int itemId) {
        boolean retval=false;
        if(markRepresentationController!=null)
            retval = markRepresentationController.doProcessOptionClick(itemId);
        else
            RVS.logNullControllerWarning("markRepresentationController", "processOptionClick");
        if(!retval)
            return super.processOptionClick(itemId);
        return retval;
    }

    /**
     * The order matters. The layout must be set before the findViewById lookups. The controller
     * must exist before initViews. processSearchText runs last, once the views are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Инициализация разметки активити
        LayoutInflater inflater = getOwnLayoutInflater(this);
        // Inflated with no parent and then set as the content view, so findViewById and
        // custView.findViewById search the same tree.
        View custView=inflater.inflate(R.layout.activity_mark_edit_layout, null);
        setContentView(custView);
        LinearLayout markFlagLay=(LinearLayout)findViewById(R.id.activityMarkEditMarkFlagLayout);
        ImageView markFlagImg=(ImageView)findViewById(R.id.activityMarkEditMarkFlagColor);
        TextView markFlagText=(TextView)findViewById(R.id.activityMarkEditMarkFlagText);
        ImageView markFlagDropdown=(ImageView)findViewById(R.id.activityMarkEditMarkFlagDropdownImg);
        LinearLayout markAlarmLay=(LinearLayout)findViewById(R.id.activityMarkEditMarkReminderLayout);
        ImageView markAlarmImg=(ImageView)findViewById(R.id.activityMarkEditMarkReminder);
        TextView markAlamText=(TextView)findViewById(R.id.activityMarkEditMarkReminderText);
        ImageView markAlarmDropdown=(ImageView)findViewById(R.id.activityMarkEditMarkReminderDropdownImg);
        EditTextWithKeyPrelistener markTextEdit=(EditTextWithKeyPrelistener)findViewById(R.id.activityMarkEditMarkText);
        LinearLayout markEditSearchLayout=(LinearLayout)findViewById(R.id.activityMarkEditMarkSearchLayout);
        ImageView markEditSearchImg=(ImageView)findViewById(R.id.activityMarkEditMarkSearchImg);
        LinearLayout searchLayout=(LinearLayout)findViewById(R.id.markEditSearchLayout);
        ImageView startSearchBtn=(ImageView)findViewById(R.id.markEditSearchBtnDefault);
        LinearLayout searchNavigationLayout = (LinearLayout)findViewById(R.id.markEditSearchNavigationLayout);
        ImageView prevBtn=(ImageView)findViewById(R.id.markEditSearchNavigationPrevBtn);
        ImageView nextBtn=(ImageView)findViewById(R.id.markEditSearchNavigationNextBtn);
        TextView searchRange=(TextView)findViewById(R.id.markEditSearchNavigationText);
        LinearLayout searchCloseLayout=(LinearLayout)findViewById(R.id.markEditSearchCloseLay);
        EditText searchInput=(EditText)findViewById(R.id.markEditSearchText);
        ImageView searchBtn=(ImageView)findViewById(R.id.markEditSearchBtn);
        ScrollView markTextScroll=(ScrollView)findViewById(R.id.activityMarkEditScrollView);
        LinearLayout cancelAlarmLay=(LinearLayout)findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView alarmImg=(ImageView)findViewById(R.id.activityMarkEditMarkAlarmImg);
        TextView cancelAlarmBtn=(TextView)findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);
        ScrollView attachmentsScroll=(ScrollView)findViewById(R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout attachmentsLayout=(FlowLayout)findViewById(R.id.activityMarkEditAttachmentsLayout);
        LinearLayout addImgButtonLay=(LinearLayout)findViewById(R.id.activityMarkEditAddImgLayout);
        TextView addImgBtn=(TextView)findViewById(R.id.activityMarkEditAddImgBtn);
        TextView alarmCaption=(TextView)findViewById(R.id.activityMarkEditMarkAlarmCaption);
        Button saveBtn=(Button)findViewById(R.id.activityMarkEditBtnSave);
        Button deleteBtn=(Button)findViewById(R.id.activityMarkEditBtnDelete);
        Button cancelBtn=(Button)findViewById(R.id.activityMarkEditBtnCancel);
        LinearLayout btnLayout=(LinearLayout)findViewById(R.id.activityMarkEditBtnLayout);
        RelativeLayout textLayout=(RelativeLayout)custView.findViewById(R.id.activityMarkEditTextLayout);
        Spinner flagSpinner=(Spinner)custView.findViewById(R.id.activityMarkEditFlagSpinner);
        Spinner alarmSpinner=(Spinner)custView.findViewById(R.id.activityMarkEditAlarmSpinner);

        markIncrementId = -1;
        markSerId = -1;
        markNumId = -1;
        markElId = -1;
        markCatId = -1;
        markFolderId = -1;
        markFlag = 0;
        markReminder = 0;
        markText = "";
        //Извлечение параметров для активити
        String searchText="";
        // When no bundle is available, every field keeps the default assigned just above and
        // searchText stays empty.
        Bundle bundle = getStartArguments(savedInstanceState);
        if (bundle != null) {
            markIncrementId = BundleIntentUtils.getParamFromBundle(bundle, MARK_INCREMENT_ID_TAG, -1);
            markSerId = BundleIntentUtils.getParamFromBundle(bundle, MARK_SER_ID_TAG, -1);
            markNumId = BundleIntentUtils.getParamFromBundle(bundle, MARK_NUM_ID_TAG, -1);
            // The element string is decoded into a serID/numID pair; an empty string is passed
            // when the key is absent.
            RVS.ID markElement = Element.getIdsFromElementString(BundleIntentUtils.getParamFromBundle(bundle, "bundle_param_element", ""));
            markCatId = markElement.serID;
            markElId = markElement.numID;
            markFlag = BundleIntentUtils.getParamFromBundle(bundle, MARK_FLAG_TAG, 0);
            markReminder = BundleIntentUtils.getParamFromBundle(bundle, MARK_REMINDER_TAG, 0);
            markDateModify = BundleIntentUtils.getParamFromBundle(bundle, MARK_DATE_MODIFY_TAG, 0);
            markText = BundleIntentUtils.getParamFromBundle(bundle, MARK_TEXT_TAG, "");
            markFolderId = BundleIntentUtils.getParamFromBundle(bundle, MARK_FOLDER_ID, -1);
            searchText=BundleIntentUtils.getParamFromBundle(bundle, MARK_SEARCH_TEXT, "");
        }
        //Инициализация контроллера визуализации карточки событий
        //Интерфейс, выполняющий реальный поиск
        OneMarkRepresentationController.DoOnTotalSearchClickInterface searchInterface=new OneMarkRepresentationController.DoOnTotalSearchClickInterface() {
            @Override
            public void doOnTotalSearchClick(String searchString) {
                final Intent searchIntent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
                String searchStringDef=StringEx.strDef(searchString, "");
                BundleIntentUtils.putParamToIntent(searchIntent, "global_search_type", 3);
                BundleIntentUtils.putParamToIntent(searchIntent, "global_search_string", searchStringDef);
                safeStartIntent(MarkEditActivity.this, searchIntent, "mea:goto global_search from mark_edit t=" + searchStringDef);
            }
        };
        // Forwards to the activity's own addMyNotificationEventToList, so the controller can
        // register events without a reference to this class.
        OneMarkRepresentationController.AddMyNotificationEventToListInterface notificationInterface=new OneMarkRepresentationController.AddMyNotificationEventToListInterface() {
            @Override
            public void doAddMyNotificationEventToList(int markEventIncrementID, int ownerNumId, int ownerSerId, long dateModify) {
                addMyNotificationEventToList(markEventIncrementID, ownerNumId, ownerSerId, dateModify);
            }
        };
        // Finishes the activity directly, skipping any back-press handling.
        OneMarkRepresentationController.DoCloseMarkInterface closeInterface=new OneMarkRepresentationController.DoCloseMarkInterface() {
            @Override
            public void doCloseMark() {
                finish();
            }
        };
        // Goes through closeMarkEdit to the default back handling, which is a different path from
        // closeInterface's direct finish().
        OneMarkRepresentationController.DoCloseMarkEditInterface closeEditInterface=new OneMarkRepresentationController.DoCloseMarkEditInterface() {
            @Override
            public void doCloseMarkEdit() {
                closeMarkEdit();

            }
        };
        // The parameter shadows the field of the same name. Only a positive id sets RESULT_OK with
        // "mark_edit_increment_id_param". For example, 42 returns RESULT_OK carrying 42, while -1
        // or 0 leaves the result untouched.
        OneMarkRepresentationController.DoSetMarkModifyResultInterface modifyInterface=new OneMarkRepresentationController.DoSetMarkModifyResultInterface() {
            @Override
            public void doSetMarkModifyResult(int markIncrementId) {
                if(markIncrementId>0) {
                    RVS.logForDevelopment("MARKINCRID", "setModifyResult");
                    Intent retIntentValue = new Intent();
                    BundleIntentUtils.putParamToIntent(retIntentValue, "mark_edit_increment_id_param", markIncrementId);
                    setResult(RESULT_OK, retIntentValue);
                }

            }
        };
        // The size is read on each call, so the controller gets the size current at call time
        // rather than a value captured in onCreate.
        CommonInterfaces.GetAvailableSizeInterface sizeInterface=new CommonInterfaces.GetAvailableSizeInterface() {
            @Override
            public Point doGetAvailableSize() {
                return getAvailableScreenSize();
            }
        };
        // The controller is given the values just read; the activity passes them once and never
        // takes updated values back from it.
        markRepresentationController=new OneMarkRepresentationController(MarkEditActivity.this, markIncrementId, markSerId, markNumId,
                markElId, markCatId, markFlag,
                markReminder, markDateModify,
                markText, markFolderId,
                searchInterface,
                notificationInterface,
                closeInterface,
                closeEditInterface,
                modifyInterface,
                sizeInterface);
        // Called before initViews, so it runs before any view has been handed to the controller.
        markRepresentationController.doAddMyNotificationEventToList();
        markRepresentationController.initViews(markFlagLay, markFlagImg, markFlagText, markFlagDropdown,
                                               markAlarmLay, markAlarmImg, markAlamText, markAlarmDropdown,
                                               markTextEdit, markTextScroll,
                                               saveBtn, deleteBtn, cancelBtn,
                                               cancelAlarmLay, alarmImg, alarmCaption, cancelAlarmBtn,
                                               attachmentsScroll, attachmentsLayout, addImgButtonLay,
                                               alarmSpinner, flagSpinner, textLayout,
                                               searchInput, searchLayout, startSearchBtn,
                                               searchNavigationLayout, prevBtn, nextBtn, searchRange, searchCloseLayout,
                                               markEditSearchLayout, markEditSearchImg, searchBtn, addImgBtn,
                                               btnLayout);
        // An empty string is passed when no search text was supplied.
        markRepresentationController.processSearchText(searchText);
    }

    /**
     * Calls the base class's onBackPressed explicitly. Calling this class's override would send
     * the press back to the controller's doOnBackPressed, and that could re-enter this close path.
     */
    public void closeMarkEdit()
    {
        MarkEditActivity.super.onBackPressed();
    }

    /**
     * The custom caption is built once, guarded by isActionBarOwnViewInited. Every call then
     * refreshes the controller's action bar and relayouts the caption area.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        if(!isActionBarOwnViewInited()) {
            //Если есть parent-поле, в котором надо размещать собственное поле активити с действиями
            if (actionBarActivityCaption != null && actionBarActivityCaptionOptionalLayout != null && actionBarActivityCaptionHorizontalLayout!=null) {
                actionBarActivityCaption.setVisibility(View.GONE);
                //Здесь повторно будет вставляться кнопка - поэтому предварительно очищаем
                actionBarActivityCaptionOptionalLayout.removeAllViews();
                // Reuses msg_form_action_bar_layout. Only the name and extra-status text views are
                // kept in use; the back button, typing animation and left and right blocks are
                // hidden, and the click listeners are cleared.
                View custView = null;
                LayoutInflater inflater = getOwnLayoutInflater(this);
                custView = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout userClickableLayout = (LinearLayout) custView.findViewById((R.id.AppBarUserClickableLayout));
                LinearLayout userLeftLayout = (LinearLayout) custView.findViewById((R.id.AppBarUserLeftLayout));
                LinearLayout userRightLayout = (LinearLayout) custView.findViewById((R.id.AppBarUserRightLayout));
                //Элементы, которые убираем - вместе с полями лайаута
                ImageButton backBtn = ((ImageButton) custView.findViewById(R.id.AppBarBackBtn));
                backBtn.setVisibility(View.GONE);
                ImageView userPhoto = ((ImageView) custView.findViewById(R.id.AppBarUserPhoto));
                ImageView userStatus = ((ImageView) custView.findViewById(R.id.AppBarUserStatus));
                ImageView userAlarmAnimation = ((ImageView) custView.findViewById(R.id.AppBarUserAlarmAnimation));
                ImageView userTypingAnimation = ((ImageView) custView.findViewById(R.id.AppBarUserTypingAnimation));
                userTypingAnimation.setVisibility(View.GONE);
                TextView userName = ((TextView) custView.findViewById(R.id.AppBarUserName));
                FontController.setDefaultTypefaceToView(userName, MarkEditActivity.this);
                FontController.setTextSizeToView(userName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
                // Must follow setDefaultTypefaceToView, because the bold style is applied on top
                // of whatever typeface the view holds at that moment.
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                userName.setOnClickListener(null);
                TextView userExStatus = ((TextView) custView.findViewById(R.id.AppBarUserExStatus));
                FontController.setDefaultTypefaceToView(userExStatus, MarkEditActivity.this);
                FontController.setTextSizeToView(userExStatus, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
                // The horizontal caption layout gets 5 dp of padding on both sides. The optional
                // layout gets the same value on its start side only.
                int padStart=FontController.getPixelsFromDP(5, this);
                int padEnd=FontController.getPixelsFromDP(5, this);
                actionBarActivityCaptionHorizontalLayout.setPadding(padStart, 0, padEnd, 0);
                if (userClickableLayout != null)
                    userClickableLayout.setOnClickListener(null);
                if (userLeftLayout != null)
                    userLeftLayout.setVisibility(View.GONE);
                if(userRightLayout!=null)
                    userRightLayout.setVisibility(View.GONE);
                actionBarActivityCaptionOptionalLayout.addView(custView);
                actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
                actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarActivityCaptionOptionalLayout.setPadding(padStart, 0, 0, 0);
                // The controller receives the name and status views and is marked ready before it
                // is asked to redraw the action bar.
                if(markRepresentationController != null) {
                    markRepresentationController.initActionBarViews(userName, userExStatus);
                    markRepresentationController.setActionBarLayoutReady(true);
                    markRepresentationController.invalidateActionBar();
                } else
                    RVS.logNullControllerWarning("elementRepresentationController", "element.invalidateActionBarForActivity - init");
            }
            // Set even when the parent layouts were missing, so a failed build is not retried on
            // later calls.
            setActionBarOwnViewInited(true);
        }
        if(markRepresentationController != null)
            markRepresentationController.invalidateActionBar();
        else
            RVS.logNullControllerWarning("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        // The caption views may have changed size or content, so the parent is re-measured and
        // redrawn.
        if(actionBarActivityCaptionOptionalLayout!=null) {
            actionBarActivityCaptionOptionalLayout.requestLayout();
            actionBarActivityCaptionOptionalLayout.invalidate();
        }
    }

    /**
     * The base class starts first, then the controller.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(markRepresentationController!=null)
            markRepresentationController.doOnStart();
        else
            RVS.logNullControllerWarning("markRepresentationController", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The base class resumes first, then the controller resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(markRepresentationController!=null)
            markRepresentationController.doOnResume();
        else
            RVS.logNullControllerWarning("markRepresentationController", "onResume");

    }

    /**
     * The base class is not called here. The controller alone decides what the back icon does.
     */
    @Override
    public void onBackIconClick() {
        if(markRepresentationController!=null)
            markRepresentationController.doOnBackIconClick();
        else
            RVS.logNullControllerWarning("markRepresentationController", "onBackIconClick");
    }

    /**
     * The base class is not called here, so pressing back does not close the screen by itself.
     * Leaving goes through closeMarkEdit or finish via the controller's callbacks. With no
     * controller, the press is only logged.
     */
    @Override
    public void onBackPressed() {
        if(markRepresentationController!=null)
            markRepresentationController.doOnBackPressed();
        else
            RVS.logNullControllerWarning("markRepresentationController", "onBackPressed");
    }

    /**
     * If the base class handles the message, the controller never sees it. Without a controller,
     * an unhandled message returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if(super.handleMessage(msg))
            return true;
        boolean handled=false;
        if(markRepresentationController!=null)
            handled=markRepresentationController.doHandleMessage(msg);
        else
            RVS.logNullControllerWarning("markRepresentationController", "handleMessage");
        return handled;
    }

    /**
     * The base class reacts before the controller is told about the focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(markRepresentationController!=null)
            markRepresentationController.doOnWindowFocusChanged(hasFocus);
        else
            RVS.logNullControllerWarning("markRepresentationController", "onWindowFocusChanged");
    }

    /**
     * The base class is notified first, then the controller, with the same keyboard height.
     */
    @Override
    public void beforeKeyboardHide(int keyboardHeight) {
        super.beforeKeyboardHide(keyboardHeight);
        if(markRepresentationController!=null)
            markRepresentationController.doOnBeforeKeyboardHide(keyboardHeight);
        else
            RVS.logNullControllerWarning("markRepresentationController", "beforeKeyboardHide");
    }

    /**
     * Same order as beforeKeyboardHide: base class first, then controller.
     */
    @Override
    public void beforeKeyboardShow(int keyboardHeight) {
        super.beforeKeyboardShow(keyboardHeight);
        if(markRepresentationController!=null)
            markRepresentationController.doOnBeforeKeyboardShow(keyboardHeight);
        else
            RVS.logNullControllerWarning("markRepresentationController", "beforeKeyboardShow");
    }

    /**
     * The base class is not called; permission results go only to the controller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(markRepresentationController!=null)
            markRepresentationController.doOnRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            RVS.logNullControllerWarning("markRepresentationController", "onRequestPermissionsResult");
    }

    /**
     * The base class processes the result before the controller receives it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(markRepresentationController!=null)
            markRepresentationController.doOnActivityResult(requestCode, resultCode, data);
        else
            RVS.logNullControllerWarning("markRepresentationController", "onActivityResult");
    }

    /**
     * Returns an empty string when there is no controller.
     */
    public String getInfoForRVSID(RVS.ID objID) {
        if(markRepresentationController!=null)
            return markRepresentationController.doGetInfoForRVSID(objID);
        RVS.logNullControllerWarning("markRepresentationController", "getInfoForRVSID");
        return "";
    }

    /**
     * The base class applies the new configuration before the controller adapts its views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(markRepresentationController!=null)
            markRepresentationController.doOnConfigurationChanged(newConfig);
        else
            RVS.logNullControllerWarning("markRepresentationController", "onConfigurationChanged");
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Static so it can be used without an instance. For example, 42 gives "mark=42" and an unsaved
     * mark with -1 gives "mark=-1".
     */
    public static String getLastInfo(int markIncrementId) {
        return String.format("mark=%d", markIncrementId);
    }

    /**
     * Uses the id the screen was started with, since the field is never changed after onCreate.
     */
    @Override
    public String getActivityInfoForLast() {
        return getLastInfo(markIncrementId);
    }

    /**
     * Only the base class sees the new intent; its arguments are not read, so the screen keeps the
     * mark it was created for.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * A null bundle is ignored. Any exception is swallowed, so entries written before the failure
     * stay in the bundle. The search text is not saved. A null text is stored as "".
     */
    @Override
    public void doSaveInstanceState(Bundle currentData) {
        if (currentData == null)
            return;
        try {
            BundleIntentUtils.putParamToBundle(currentData, MARK_INCREMENT_ID_TAG, markIncrementId);
            BundleIntentUtils.putParamToBundle(currentData, MARK_SER_ID_TAG, markSerId);
            BundleIntentUtils.putParamToBundle(currentData, MARK_NUM_ID_TAG, markNumId);
            // Encodes the pair in (cat, el) order, matching the serID/numID split that onCreate
            // decodes.
            BundleIntentUtils.putParamToBundle(currentData, "bundle_param_element", Element.getElementAsString(markCatId, markElId));
            BundleIntentUtils.putParamToBundle(currentData, MARK_FLAG_TAG, markFlag);
            BundleIntentUtils.putParamToBundle(currentData, MARK_REMINDER_TAG, markReminder);
            BundleIntentUtils.putParamToBundle(currentData, MARK_DATE_MODIFY_TAG, markDateModify);
            BundleIntentUtils.putParamToBundle(currentData, MARK_TEXT_TAG, StringEx.strDef(markText, ""));
            BundleIntentUtils.putParamToBundle(currentData, MARK_FOLDER_ID, markFolderId);
        }
        catch(Exception ex) {}
    }

    /**
     * The element appears as cat:el. For example, ids 42, 1 and 7, category 3, element 9 and no
     * folder give
     * "MarkEditActivity>markIncrementId=42;markSerId=1;markNumId=7;markEl=3:9;markFolderId=-1".
     */
    @Override
    public String getActivityCurrentStateDescription() {
        return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d",
                             markIncrementId, markSerId, markNumId,
                             markCatId, markElId, markFolderId);
    }

}
