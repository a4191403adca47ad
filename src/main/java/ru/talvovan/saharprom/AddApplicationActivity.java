/*
 * Shows a screen for adding an application by inflating its layout, finding the two list views,
 * the search field, the search button and image, and the empty-state views, then giving them all
 * to a controller that drives the screen. Two text views get the medium text size first. Incoming
 * messages go to the base activity first and only then to the controller.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.AddApplicationsRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.FontController;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {
   /**
    * Assigned in onCreate, so it is null until then, which handleMessage checks for.
    */
   private AddApplicationsRepresentationController addApplicationsRepresentationController;

    @Override
    public void invalidateActionBarForActivity() {
        // The base refresh runs first, then this screen's title and optional layout are applied on
        // top of it.
        super.invalidateActionBarForActivity();
        setTitleForActivity("Добавить приложение");
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated root is kept so the empty-state views below can be looked up inside it
        // directly.
        View addApplicationView = getOwnLayoutInflater(this).inflate(R.layout.activity_add_application, null);
        setContentView(addApplicationView);

        ListView addApplicationAvailableAppsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
        ListView addApplicationCurrentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);
        LinearLayout addApplicationBtnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
        ImageView addApplicationImgSearch = (ImageView) findViewById(R.id.addApplicationImgSearch);
        EditText addApplicationSearchText = (EditText) findViewById(R.id.addApplicationSearchText);
        FontController.setTextSizeToViewMedium(addApplicationSearchText);
        LinearLayout addApplicationNothingAvailableLayout = (LinearLayout) addApplicationView.findViewById(R.id.addApplicationNothingAvailableLayout);
        LinearLayout addApplicationNothingAvailableCaptionLayout = (LinearLayout) addApplicationView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
        TextView addApplicationNothingAvailableCaption = (TextView) addApplicationView.findViewById(R.id.addApplicationNothingAvailableCaption);
        FontController.setTextSizeToViewMedium(addApplicationNothingAvailableCaption);

        addApplicationsRepresentationController = new AddApplicationsRepresentationController(this);
        // Arguments are positional views of matching types, so their order must match the
        // parameter order of initViews.
        addApplicationsRepresentationController.initViews(addApplicationAvailableAppsListView, addApplicationCurrentSearchListView, addApplicationNothingAvailableLayout, addApplicationNothingAvailableCaption, addApplicationSearchText, addApplicationBtnSearch, addApplicationImgSearch, addApplicationNothingAvailableCaptionLayout);
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return "AddApplicationActivity";
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean handleMessage(Message message) {
        // If the base activity consumes the message, the controller never sees it.
        boolean localHandleMessageResult = super.handleMessage(message);
        if (localHandleMessageResult == true) {
            return true;
        }

        // A message can arrive before onCreate has created the controller.
        if (addApplicationsRepresentationController != null) {
            return addApplicationsRepresentationController.doHandleMessage(message);
        } else {
            // The missing controller is logged and false is returned, so the message counts as
            // unhandled.
            RVS.logNullControllerWarning("addApplicationsRepresentationController", "handleMessage");
            return false;
        }
    }

}
