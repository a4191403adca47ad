/*
 * Application settings screen. It looks up its views in onCreate and hands them all to an
 * ApplicationSettingsRepresentationController, which drives the content. The activity forwards
 * activity results, handler messages, resume and pause to that controller. The controller calls
 * back through three small interfaces to open the about, tech info and account screens, and a link
 * that only this activity handles opens the admin start page editor.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.ApplicationSettingsRepresentationController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanInnerLinksController;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built in onCreate. Each forwarding method checks it for null first, and most of them log a
     * warning through RVS when it is missing.
     */
    private ApplicationSettingsRepresentationController applicationSettingsRepresentationController;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.action_application_settings));
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    public void onClick(View view) {
        // This activity is registered as the listener only on the admin start page text, so clicks
        // on any other id do nothing here.
        if (view.getId() == R.id.appSettingsEditAdminStartpageText)
            safeStartIntent(this, new Intent(this, ActivityEditAdminStartpage.class), "asa:edit_admin_startpage");
    }

    /**
     * setContentView must run before the findViewById calls, or every lookup returns null. The
     * views are gathered into locals only so that they can be passed to the controller in one
     * call.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_application_settings);

        LinearLayout appSettingTotalLayout = findViewById(R.id.appSettingTotalLayout);
        TextView appSettingsMyInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
        TextView appSettingsAppElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner appSettingsStartPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
        TextView appSettingsStartPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
        LinearLayout appSettingsHomePageTotalLayout = findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
        TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
        CheckBox appSettingSilentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
        TextView appSettingsSilentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
        TextView appSettingsSilentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView appSettingsSilentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView appSettingsSilentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
        TextView appSettingsSilentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView appSettingsSilentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);
        TextView appSettingsStartTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
        Spinner appSettingsStartTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView appSettingsStartTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);
        LinearLayout appSettingsAccountLayout = findViewById(R.id.appSettingsAccountLayout);
        LinearLayout appSettingsTechLayout = findViewById(R.id.appSettingsTechLayout);
        ImageView appSettingsAccountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
        ImageView appSettingsTechImg = (ImageView) findViewById(R.id.appSettingsTechImg);
        ImageView appSettingsAboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
        TextView appSettingsAccountText = (TextView) findViewById(R.id.appSettingsAccountText);
        TextView appSettingsTechText = (TextView) findViewById(R.id.appSettingsTechText);
        TextView appSettingsAboutText = (TextView) findViewById(R.id.appSettingsAboutText);
        ImageView appSettingsStartPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout appSettingsStartPageSpinnerLayout = findViewById(R.id.appSettingsStartPageSpinnerLayout);
        CheckBox appSettingsShowReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView appSettingsShowReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);
        ScrollView appSettingScrollView = (ScrollView) findViewById(R.id.appSettingScrollView);
        Spinner appSettingsHomePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
        ImageView appSettingsHomePageSpinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout appSettingsHomePageSpinnerLayout = findViewById(R.id.appSettingsHomePageSpinnerLayout);
        // The click listener is attached here, but whether the link is visible is decided again on
        // each onResume.
        findViewById(R.id.appSettingsEditAdminStartpageText).setOnClickListener(this);

        // Each anonymous callback forwards straight to the matching public open method below, so
        // the controller can open screens without referring to concrete activity classes.
        applicationSettingsRepresentationController = new ApplicationSettingsRepresentationController(this,
                new ApplicationSettingsRepresentationController.DoOpenAboutActivityInterface() {
                    public void doOpenAboutActivity() {
                        openAboutActivity();
                    }
                },
                new ApplicationSettingsRepresentationController.DoOpenTechInfoActivityInterface() {
                    public void doOpenTechInfoActivity() {
                        openTechInfoActivity();
                    }
                },
                new ApplicationSettingsRepresentationController.DoOpenAccountActivityInterface() {
                    public void doOpenAccountActivity() {
                        openAccountActivity();
                    }
                }
        );

        // The arguments are positional and many share a type, so swapping two TextViews or two
        // Spinners still compiles but wires the wrong view. Keep the order identical to the
        // controller's initViews parameters.
        applicationSettingsRepresentationController.initViews(appSettingTotalLayout, appSettingsMyInformationCaption, appSettingsAppElementSettingsLinkCaption,
                appSettingsStartPageSpinner, appSettingsStartPageCaption, appSettingsHomePageTotalLayout, appSettingsHomePageCheckBox,
                appSettingsHomePageCaption, appSettingSilentModeCheckBox, appSettingsSilentModeCaption, appSettingsSilentModeTextAbout,
                appSettingsSilentModeTextBefore, appSettingsSilentModeStart, appSettingsSilentModeTextBetween, appSettingsSilentModeEnd,
                appSettingsStartTimeText, appSettingsStartTimeSpinner, appSettingsStartTimeSpinnerImg, appSettingsAccountLayout, appSettingsTechLayout,
                appSettingsAccountImg, appSettingsTechImg, appSettingsAboutImg, appSettingsAccountText,
                appSettingsTechText, appSettingsAboutText, appSettingsStartPageSpinnerImg, appSettingsStartPageSpinnerLayout,
                appSettingsShowReportDialogCheckBox, appSettingsShowReportDialogText, appSettingScrollView,
                appSettingsHomePageSpinner, appSettingsHomePageSpinnerImg, appSettingsHomePageSpinnerLayout);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The base class handles the result first. The controller then sees every request code,
        // and when it is missing the result is dropped after a warning.
        super.onActivityResult(requestCode, resultCode, data);

        if(null != applicationSettingsRepresentationController)
            applicationSettingsRepresentationController.doOnActivityResult(requestCode, resultCode, data);
        else RVS.logNullControllerWarning("applicationSettingsRepresentationController", "onActivityResult");
    }

    public boolean handleMessage(Message msg) {
        // The base class gets the first chance, and a true result stops the message there.
        // Otherwise the controller's answer is returned, and false is returned when there is no
        // controller.
        if(super.handleMessage(msg)) return true;

        if(null != applicationSettingsRepresentationController)
            return applicationSettingsRepresentationController.doHandleMessage(msg);
        else RVS.logNullControllerWarning("applicationSettingsRepresentationController", "handleMessage");

        return false;
    }

    /**
     * Only calls super, so the controller is not notified of start or stop on this screen.
     */
    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        // The controller resumes first, and the admin link is then shown or hidden. Checking
        // MarketAppInfo on every resume picks up changes in availability made while the user was
        // on another screen.
        super.onResume();

        if(null != applicationSettingsRepresentationController)
            applicationSettingsRepresentationController.doOnResume();

        // the app's admin start page is edited from the start page block when it is available to the user
        findViewById(R.id.appSettingsEditAdminStartpageText).setVisibility(MarketAppInfo.adminHomePageAvailable() ? View.VISIBLE : View.GONE);
    }

    public void onStop() {
        super.onStop();
    }

    public void onPause() {
        // The controller is paused before super.onPause, which is the reverse of the order used in
        // onResume.
        if(null != applicationSettingsRepresentationController)
            applicationSettingsRepresentationController.doOnPause();
        else RVS.logNullControllerWarning("applicationSettingsRepresentationController", "onPause");

        super.onPause();
    }

    public void openAboutActivity() {

        Intent aboutIntent = new Intent(this, AboutApplicationActivity.class);
        safeStartIntent(this, aboutIntent, "asa:about_act");

    }

    public void openTechInfoActivity() {

        Intent techInfoIntent = new Intent(this, TechInfoActivity.class);
        BaseActivity.safeStartIntent(this, techInfoIntent, "asa:tech_info");

    }

    public void openAccountActivity() {

        // A non-positive ID is treated as no signed-in user, and nothing opens. Otherwise
        // showInfoForElement gets the user ID and the code 2 as it stands.
        int currentUserID = NClient.currentUserID();
        if (currentUserID > 0) {

            showInfoForElement(this, currentUserID, 2);

        }

    }


    /**
     * The inner link for this screen comes from TalvovanInnerLinksController, not from any state
     * of the activity.
     */
    public String getCurrentObjectLink() {
        return TalvovanInnerLinksController.getTalvovanInnerLinkForSettingsPage();
    }

    public String getActivityInfoForLast() {

        // Delegates to the static getLastInfo so that the same token is available without an
        // instance.
        return getLastInfo();

    }

    public static String getLastInfo(){
        // A fixed token for this screen that does not depend on its state.
        return "main:settings";
    }

    public String getActivityCurrentStateDescription(){
        // A fixed description, the same as the class name, whatever state the screen is in.
        return "ApplicationSettingsActivity";
    }

}
