/*
 * Builds the screen for adding a channel: it inflates the layout, looks up its views, gives four
 * text views the medium text size and hands them all to a ManageForumsRepresentationController,
 * which drives the list and search views from there. The activity keeps only two duties of its
 * own. It supplies the callback that opens a web view for creating a new channel, and it forwards
 * messages the base class does not handle to the controller.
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
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.ManageForumsRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener{

    private ManageForumsRepresentationController manageForumsRepresentationController;

    @Override
    public void invalidateActionBarForActivity(){
        super.invalidateActionBarForActivity();

        setTitleForActivity("Добавить канал");

        invalidateOptionalLayoutIfPossible();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated with no parent and kept as parentLayout, so later lookups can
        // search it directly after it becomes the content view.
        View parentLayout = getOwnLayoutInflater(this).inflate(R.layout.activity_manage_forums, null);

        setContentView(parentLayout);

        // These lookups come after setContentView, so both findViewById on the activity and on
        // parentLayout search the inflated tree.
        final LinearLayout manageForumAddBtnLayout = (LinearLayout) findViewById(R.id.manageForumsAddBtnLayout);
        final TextView manageForumAddBtnPlusText = (TextView) findViewById(R.id.manageForumsAddBtnPlusText);
        final TextView manageForumAddBtnCaptionText = (TextView) findViewById(R.id.manageForumsAddBtnCaptionText);
        final ListView manageForumAvailableForumsListView = (ListView) findViewById(R.id.manageForumsAvailableForumsListView);
        final ListView manageForumCurrentSearchListView = (ListView) findViewById(R.id.manageForumsCurrentSearchListView);
        final LinearLayout manageForumNothingAvailableLayout = (LinearLayout) parentLayout.findViewById(R.id.manageForumsNothingAvailableLayout);
        final LinearLayout manageForumNothingAvailableCaptionLayout = (LinearLayout) parentLayout.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        final TextView manageForumNothingAvailableCaption = (TextView) parentLayout.findViewById(R.id.manageForumsNothingAvailableCaption);
        final LinearLayout manageForumSearchBtn = (LinearLayout) parentLayout.findViewById(R.id.manageForumsBtnSearch);
        final ImageView manageForumSearchImg = (ImageView) parentLayout.findViewById(R.id.manageForumsImgSearch);
        final EditText manageForumSearchEditText = (EditText) parentLayout.findViewById(R.id.manageForumsSearchText);

        // Text sizes are set before the views reach the controller.
        FontController.setTextSizeToViewMedium(manageForumAddBtnPlusText);
        FontController.setTextSizeToViewMedium(manageForumAddBtnCaptionText);
        FontController.setTextSizeToViewMedium(manageForumNothingAvailableCaption);
        FontController.setTextSizeToViewMedium(manageForumSearchEditText);

        // The controller gets a callback instead of a reference to the target activity, so
        // whenever it calls doCreateTalvovanCommunity, this activity builds and starts the web
        // view intent.
        manageForumsRepresentationController = new ManageForumsRepresentationController(this, new ManageForumsRepresentationController.CreateTalvovanCommunityInterface() {
            @Override
            public void doCreateTalvovanCommunity() {
                final String createNewChannelUrl = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlForCreateNewChannel());
                // Each parameter key is a string that the receiving activity must read under the
                // same name.
                final Intent saharWebView = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
                BundleIntentUtils.putParamToIntent(saharWebView, "web_app_title_param", "Создать новый канал");
                BundleIntentUtils.putParamToIntent(saharWebView, "web_app_start_url_param", createNewChannelUrl);
                BundleIntentUtils.putParamToIntent(saharWebView, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                BundleIntentUtils.putParamToIntent(saharWebView, "web_app_own_urls_param", "");
                BundleIntentUtils.putParamToIntent(saharWebView, "web_app_need_token_param", false);
                BundleIntentUtils.putParamToIntent(saharWebView, "web_app_show_error_as_dialog_param", false);
                BundleIntentUtils.putParamToIntent(saharWebView, "web_app_back_is_arrow_param", "true");
                // The last argument is a call-site tag naming where the start was requested.
                ManageForumsActivity.safeStartIntent(ManageForumsActivity.this, saharWebView, "mfa:onAddNewClick>createNewChannel");
            }
        });

        // Arguments are positional and must follow initViews' parameter order; the
        // nothing-available caption comes before its caption layout here, the reverse of the
        // lookup order above.
        manageForumsRepresentationController.initViews(manageForumAddBtnLayout, manageForumAddBtnPlusText, manageForumAddBtnCaptionText, manageForumAvailableForumsListView, manageForumCurrentSearchListView, manageForumSearchEditText, manageForumNothingAvailableLayout, manageForumNothingAvailableCaption, manageForumNothingAvailableCaptionLayout, manageForumSearchBtn, manageForumSearchImg);

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean handleMessage(Message msg){
        // The base class gets the first chance; only messages it rejects reach the controller.
        if(super.handleMessage(msg)){
            return true;
        }else if(manageForumsRepresentationController != null){
            return manageForumsRepresentationController.doHandleMessage(msg);
        }else{
            // The controller is null until onCreate assigns it, so a message arriving earlier is
            // logged and reported unhandled.
            RVS.logNullControllerWarning("manageForumsRepresentationController", "handleMessage");
        }

        return false;
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return "ManageForumsActivity";
    }

}
