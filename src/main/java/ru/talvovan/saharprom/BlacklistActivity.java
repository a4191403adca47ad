/*
 * Shows a list of users, or an empty-list message, by inflating its layout and handing every view
 * to a BlacklistRepresentationController that does the work. Each lifecycle callback and each
 * message is passed to that controller after the base class has run, and a missing controller is
 * only logged. The controller is created in onCreate, so the forwarding in onStart, onResume,
 * onPause and onStop depends on onCreate having run first.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.BlacklistRepresentationController;
import ru.talvovan.saharprom.network.RVS;

public class BlacklistActivity extends BaseActivity implements  View.OnClickListener {
  private BlacklistRepresentationController blacklistRepresentationController;

  @Override
  public void onClick(View v) {
  }

  /**
   * Runs the base action bar setup first, then sets this screen's fixed title and refreshes the
   * optional layout.
   */
  public void invalidateActionBarForActivity() {
    super.invalidateActionBarForActivity();

    setTitleForActivity("\"Черный список\"");
    invalidateOptionalLayoutIfPossible();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LayoutInflater layoutInflater = BaseActivity.getOwnLayoutInflater(this);
    // Inflated with a null parent, so the root element's layout params are not resolved against a
    // container; the same root becomes the content view and is searched for the child views below.
    View mainLayout =  layoutInflater.inflate(R.layout.activity_blacklist,null);
    setContentView(mainLayout);
    LinearLayout activityBlacklistMainLayout = mainLayout.findViewById(R.id.activityBlacklistMainLayout);
    LinearLayout activityBlacklistMainClearListLayout = mainLayout.findViewById(R.id.activityBlacklistMainClearListLayout);
    TextView activityBlacklistMainClearListCaptionText = mainLayout.findViewById(R.id.activityBlacklistMainClearListCaptionText);
    ListView  activityBlacklistUsersListView = mainLayout.findViewById(R.id.activityBlacklistUsersListView);
    LinearLayout activityBlacklistNoUsersTotalLayout = mainLayout.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
    LinearLayout activityBlacklistNoUsersCaptionLayout = mainLayout.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
    TextView activityBlacklistNoUsersCaptionText = mainLayout.findViewById(R.id.activityBlacklistNoUsersCaptionText);

    // The controller has to exist before initViews; it receives the main layout, the clear-list
    // row and caption, the users ListView and the three empty-state views.
    blacklistRepresentationController = new BlacklistRepresentationController(this);
    blacklistRepresentationController.initViews(activityBlacklistMainLayout, activityBlacklistMainClearListLayout
      , activityBlacklistMainClearListCaptionText, activityBlacklistUsersListView
      , activityBlacklistNoUsersTotalLayout, activityBlacklistNoUsersCaptionLayout
      , activityBlacklistNoUsersCaptionText);
  }


  @Override
  public void onStart() {
    super.onStart();
    if (blacklistRepresentationController!=null) {
      blacklistRepresentationController.doOnStart();
    } else {
      RVS.logNullControllerWarning("blacklistRepresentationController", "onStart");
    };
  }

  @Override
  public void onResume() {
    super.onResume();
    if (blacklistRepresentationController!=null) {
      blacklistRepresentationController.doOnResume();
    } else {
      RVS.logNullControllerWarning("blacklistRepresentationController", "onResume");
    };
  }

  @Override
  public void onPause() {
    super.onPause();
    if (blacklistRepresentationController!=null) {
      blacklistRepresentationController.doOnPause();
    } else {
      RVS.logNullControllerWarning("blacklistRepresentationController", "onPause");
    };
  }

  @Override
  public void onStop() {
    super.onStop();
    if (blacklistRepresentationController!=null) {
      blacklistRepresentationController.doOnStop();
    } else {
      RVS.logNullControllerWarning("blacklistRepresentationController", "onStop");
    };
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The base class sees the message first; only if it did not consume it is the controller
    // asked, and the controller's answer becomes the result. With no controller the message counts
    // as unhandled.
    boolean basicResult = super.handleMessage(msg);
    if (basicResult) return true;
    if (blacklistRepresentationController!=null) {
      return blacklistRepresentationController.doHandleMessage(msg);
    } else {
      RVS.logNullControllerWarning("blacklistRepresentationController", "handleMessage");
    };
    return false;
  }

  /**
   * Nothing is saved here; onCreate builds a fresh controller and view set each time.
   */
  @Override
  public void doSaveInstanceState(Bundle savedInstanceState) {
  }

  @Override
  public String getActivityCurrentStateDescription() {
    // Fixed string used as this screen's state description.
    return "BlacklistActivity";
  }
}
