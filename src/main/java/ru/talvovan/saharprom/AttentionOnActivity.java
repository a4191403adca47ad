/*
 * Screen that lists marks. It reads an optional reminder flag from the launching intent, looks up
 * the views of the marks layout, and hands them with that flag to an
 * AttentionOnRepresentationController. Activity results, handler messages, new intents and every
 * lifecycle step from start to stop are forwarded to the controller. The activity also adds one
 * context menu option, which opens font adjustment for marks, and reports a fixed global search
 * type.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.AttentionOnRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate. Each forwarding method checks it for null and logs a warning through
     * RVS when it is missing.
     */
    private AttentionOnRepresentationController attentionOnRepresentationController;

    /** the option that opens the font sizes of the marks */
    public static final int MARKS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID = 10030;

    public void invalidateActionBarForActivity() {
        // The base class runs first so that the title set from the resource is the one shown. The
        // optional layout is then refreshed.
        super.invalidateActionBarForActivity();
        
        setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.action_attention_on_name));
        invalidateOptionalLayoutIfPossible();
    }

    public void onClick(View view) {
    }

    /**
     * setContentView must come before the lookups. The reminder flag is read before the controller
     * exists because it is a constructor argument.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.other_user_marks_fragment_layout);

        // Declared final, so each branch must assign it exactly once. A missing intent gives
        // false.
        final boolean tryOpenReminder;
        Intent intent = getIntent();
        if(null != intent) {
            // When the extra is absent, the default false is used, so the controller is told not
            // to try to open a reminder.
            tryOpenReminder = BundleIntentUtils.getParamFromIntent(intent, "marks_try_open_reminder", false);
        } else tryOpenReminder = false;

        LinearLayout otherUserMarksBaseLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout otherUserMarksListViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
        ListView otherUserMarksListView = (ListView) findViewById(R.id.otherUserMarksListView);
        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarksNoMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarksNoMarksReminderButtonHide = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        LinearLayout otherUserMarksFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
        ImageView otherUserMarksAddMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);
        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner otherUserMarksColorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
        ImageView otherUserMarksColorFilterImage = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner otherUserMarksReminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
        ImageView otherUserMarksReminderFilterImage = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout otherUserMarksSearchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);
        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchBtn = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
        // The search button is hidden before it is passed to the controller, so it starts out
        // gone. The null check guards against findViewById returning null.
        if(null != otherUserMarksSearchBtn) {
            otherUserMarksSearchBtn.setVisibility(View.GONE);
        }
        ImageView otherUserMarksSearchProgress = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);
        ImageView otherUserMarksSearchBtnDefault = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchBtnFromFilters = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView otherUserMarksSearchNavigationText = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView otherUserMarksSearchClose = (ImageView) findViewById(R.id.otherUserMarksSearchClose);

        // The callback routes the controller's requests to add a notification entry for an element
        // and reminder level to this activity's addMyNotificationInfoToList.
        attentionOnRepresentationController = new AttentionOnRepresentationController(this,
                new CommonInterfaces.AddMyNotificationInfoToListInterface() {
                    public void doAddMyNotificationInfoToList(Element element, int reminderLevel) {
                        addMyNotificationInfoToList(element, reminderLevel);
                    }
                }
            , tryOpenReminder
        );

        // The arguments are positional. The fifteenth slot, right after otherUserMarksAddMarkImg,
        // receives null. Several arguments share a type, so reordering them still compiles but
        // wires the wrong views.
        attentionOnRepresentationController.initViews(otherUserMarksBaseLayout, otherUserMarksListViewLayout, otherUserMarksListView,
                otherUserMarksNoMarksScrollView, otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage,
                otherUserMarksNoMarksReminderButtonHide, otherUserMarksNoMarksCaptionText, otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksNoMarksAddMarkLayout, otherUserMarksNoMarksTotalLayout, otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksFilterLayout, otherUserMarksAddMarkImg, null, otherUserMarksSendMarkPanel,
                otherUserMarksSearchLayout, otherUserMarksSearchNavigationLayout, otherUserMarksSearchCloseLay,
                otherUserMarksSearchEditLayout, otherUserMarksSearchText, otherUserMarksSearchBtn, otherUserMarksSearchProgress,
                otherUserMarksSearchBtnDefault, otherUserMarksSearchNavigationPrevBtn, otherUserMarksSearchNavigationNextBtn,
                otherUserMarksSearchNavigationText, otherUserMarksColorFilterLayout, otherUserMarksColorFilter,
                otherUserMarksColorFilterImage, otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters,
                otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage, otherUserMarksSearchClose);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The base class handles the result first. If the controller is missing, the result is
        // dropped after a warning.
        super.onActivityResult(requestCode, resultCode, data);

        if(null != attentionOnRepresentationController)
            attentionOnRepresentationController.doOnActivityResult(requestCode, resultCode, data);
        else RVS.logNullControllerWarning("attentionOnRepresentationController", "onActivityResult");
    }

    @Override
    public boolean handleMessage(Message msg){
        // The base class gets the first chance, and a true result ends handling. Otherwise the
        // controller decides, and false is returned when there is none.
        if(super.handleMessage(msg)) return true;

        if(null != attentionOnRepresentationController)
            return attentionOnRepresentationController.doHandleMessage(msg);
        else RVS.logNullControllerWarning("attentionOnRepresentationController", "handleMessage");
        
        return false;
    }

    public void onStop() {
        // super.onStop runs before the controller is told, the same order used for pause, start
        // and resume in this class.
        super.onStop();

        if(null != attentionOnRepresentationController)
            attentionOnRepresentationController.doOnStop();
        else RVS.logNullControllerWarning("attentionOnRepresentationController", "onStop");

    }

    @Override
    public void onPause() {
        // super.onPause runs first and the controller second, so the controller pauses after the
        // base class has done its work.
        super.onPause();

        if(null != attentionOnRepresentationController)
            attentionOnRepresentationController.doOnPause();
        else RVS.logNullControllerWarning("attentionOnRepresentationController", "onPause");
    }

    @Override
    public void onStart() {
        // The controller is notified after the base class has started, which gives it a start hook
        // that it pairs with doOnStop.
        super.onStart();

        if(null != attentionOnRepresentationController)
            attentionOnRepresentationController.doOnStart();
        else RVS.logNullControllerWarning("attentionOnRepresentationController", "onStart");

    }

    @Override
    public void onResume() {
        // Runs after onStart on each return to the screen, so the controller's resume work repeats
        // on every visit.
        super.onResume();

        if(null != attentionOnRepresentationController)
            attentionOnRepresentationController.doOnResume();
        else RVS.logNullControllerWarning("attentionOnRepresentationController", "onResume");
    }

    public String getActivityInfoForLast() {

        // Delegates to the static getLastInfo so that the token can also be read without an
        // instance.
        return getLastInfo();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The reminder flag is read only in onCreate. When this activity receives a new intent,
        // its extras reach only the controller, through this call.
        super.onNewIntent(intent);

        if(null != attentionOnRepresentationController)
            attentionOnRepresentationController.doOnNewIntent(intent);
        else RVS.logNullControllerWarning("attentionOnRepresentationController", "onNewIntent");

    }

    public static String getLastInfo(){
        // A fixed token for this screen that does not depend on its state.
        return "all_marks";
    }

    public String getActivityCurrentStateDescription(){
        // A fixed description, the same as the class name, for any state.
        return "AttentionOnActivity";
    }

    @Override
    public void fillLocalContextMenuItems(ArrayList<Integer> menuItems) {
        // Appends the font option ID to the list the caller supplies. The caption, visibility and
        // click for that ID are handled by the three overrides below.
        menuItems.add(MARKS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID);
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        // The font option is always visible. Every other ID is left to the base class.
        return optionId == MARKS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID || super.isOptionVisible(optionId);
    }

    @Override
    public String getOptionCaptionById(int optionId) {
        // Only the font option gets its caption here, from a string resource. Other IDs fall
        // through to super.
        if (optionId == MARKS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID) {
            return StringEx.safeGetStringFromRes(this, R.string.action_font_adjustment);
        }
        return super.getOptionCaptionById(optionId);
    }

    @Override
    public boolean processOptionClick(int optionId) {
        // The click is consumed by returning true after font adjustment starts for the marks type.
        // The string argument is passed as "aoa:font_adjustment". Any other ID goes to the base
        // class.
        if (optionId == MARKS_FONT_ADJUSTMENT_CONTEXT_MENU_OPTION_ID) {
            FontAdjustmentActivity.startForType(this, FontAdjustmentRepresentationController.FONT_ADJUSTMENT_FOR_MARKS, "aoa:font_adjustment");
            return true;
        }
        return super.processOptionClick(optionId);
    }

    @Override
    public int getGlobalSearchType() {
        // A fixed type code for this screen, returned as it stands.
        return 3;
    }

}
