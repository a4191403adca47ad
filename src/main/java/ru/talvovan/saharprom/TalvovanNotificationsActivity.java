/*
 * Screen with a ViewPager2 and a TabLayout whose pages, tabs and state are run by a
 * TalvovanNotificationsRepresentationController. onCreate reads a start type and a pager history
 * string from the start arguments, then builds the controller with three callbacks: adding
 * notification info to the list, getting the fragment manager and measuring the available width.
 * It then hands over the pager and tab views. Configuration changes, messages, new intents, back
 * presses and state saving go to the controller. When it is missing they are logged or fall back
 * to base behaviour, and saving then stores only the start type.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;

public class TalvovanNotificationsActivity extends BaseActivity implements   View.OnClickListener {
  /**
   * Bundle key for the pager history string read in onCreate.
   */
  public static final String TALVOVAN_NOTIFICATION_PAGER_HISTORY_TAG="TALVOVAN_NOTIFICATION_PAGER_HISTORY";
  public TalvovanNotificationsRepresentationController talvovanNotificationsRepresentationController;
  public static final String TALVOVAN_NOTIFICATION_ID_TAG="talvovan_notification_id";
  /**
   * Bundle key for the start type; read in onCreate and written on save when no controller exists.
   */
  public static final String TALVOVAN_NOTIFICATION_TYPE_TAG="talvovan_notification_type";
  public static final boolean useViewPager=true;

  /**
   * Filled lazily by the fragment manager callback on its first request and reused afterwards.
   */
  FragmentManager fragmentManager = null;
  private String startType="";
  private String pagerHistoryAsStr ="";

  @Override
  public void onClick(View v) {
  }

  public void invalidateActionBarForActivity() {
    super.invalidateActionBarForActivity();

    setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.action_talvovan_notifications_name));
    invalidateOptionalLayoutIfPossible();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LayoutInflater layoutInflater = BaseActivity.getOwnLayoutInflater(this);
    View mainLayout = layoutInflater.inflate(R.layout.activity_talvovan_notifications_pager,null);
    //> INFO - устанавливаем значения по умолчанию
    startType = "";
    pagerHistoryAsStr = "";

    //> INFO - считываем значения из аргументов, если они там есть
    Bundle arguments = getStartArguments(savedInstanceState);
    if (arguments!=null) {
      startType = BundleIntentUtils.getParamFromBundle(arguments
        , TALVOVAN_NOTIFICATION_TYPE_TAG, "");
      pagerHistoryAsStr = BundleIntentUtils.getParamFromBundle(arguments, TALVOVAN_NOTIFICATION_PAGER_HISTORY_TAG, "");
    };

    ViewPager2 talvovanNotificationsViewPager = mainLayout.findViewById(R.id.talvovanNotificationsViewPager);
    TabLayout talvovanNotificationsTabLayout = mainLayout.findViewById(R.id.talvovanNotificationsTabLayout);

    // The controller reaches the activity only through these callbacks; adding info goes to this
    // activity's addMyNotificationInfoToList.
    talvovanNotificationsRepresentationController = new TalvovanNotificationsRepresentationController(
      this
      , startType
      , pagerHistoryAsStr
      , R.id.talvovanNotificationsContent
      , new CommonInterfaces.AddMyNotificationInfoToListInterface() {
          @Override
          public void doAddMyNotificationInfoToList(Element element, int statusCode) {
            addMyNotificationInfoToList(element, statusCode);
          }
      }
      , new TalvovanNotificationsRepresentationController.GetFragmentManagerInterface() {
          @Override
          public FragmentManager doGetFragmentManager() {
            if (fragmentManager==null) {
              fragmentManager = getSupportFragmentManager();
            };
            return fragmentManager;
          }
      }
      , new TalvovanNotificationsRepresentationController.GetMaxAvailableWidthInterface() {
          @Override
          public int doGetMaxAvailableWidth() {
            // Only the width is used, for example 1080 for a 1080 by 1920 area.
            Point size = getAvailableScreenSize();
            return size.x;
          }
      } );
    // The first five view slots are passed as null; only the pager and the tab layout are given.
    talvovanNotificationsRepresentationController.initViews(null
      , null, null, null, null
      , talvovanNotificationsViewPager, talvovanNotificationsTabLayout);
    talvovanNotificationsRepresentationController.doAddMyNotificationInfoToList();

    // The content view is set only after the controller has its views and has added the
    // notification info.
    setContentView(mainLayout);
  }

  public boolean processOptionClick(int optionNumber) {
    boolean opResult = false;
    if (optionNumber==5) {
      opResult = super.processOptionClick(optionNumber);
    } else {
      opResult = super.processOptionClick(optionNumber);
    };
    return opResult;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Tab widths are recalculated after a configuration change, such as rotation, changes the
    // available width.
    if (talvovanNotificationsRepresentationController!=null) {
      talvovanNotificationsRepresentationController.invalidateTabsWidth();
    } else {
      RVS.logNullControllerWarning("talvovanNotificationsRepresentationController","onConfigurationChanged");
    };
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The base class sees the message first; otherwise the controller's answer is returned, and
    // false when no controller exists.
    boolean basicResult = super.handleMessage(msg);
    if (basicResult) return true;
    if (talvovanNotificationsRepresentationController!=null) {
      return talvovanNotificationsRepresentationController.doHandleMessage(msg);
    } else {
      RVS.logNullControllerWarning("talvovanNotificationsRepresentationController","handleMessage");
    };
    return false;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (talvovanNotificationsRepresentationController!=null) {
      talvovanNotificationsRepresentationController.doOnNewIntent(intent);
    } else {
      RVS.logNullControllerWarning("talvovanNotificationsRepresentationController", "onNewIntent");
    };
  }

  @Override
  public void doSaveInstanceState(Bundle savedInstanceState) {
    // With a controller it writes its own state; without one only the start type is stored, empty
    // if null. Exceptions are swallowed.
    if (savedInstanceState==null) return;
    try {
      if (talvovanNotificationsRepresentationController!=null) {
        talvovanNotificationsRepresentationController.doSaveState(savedInstanceState);
      } else {
        BundleIntentUtils.putParamToBundle(
          savedInstanceState
          , TALVOVAN_NOTIFICATION_TYPE_TAG, StringEx.strDef(startType, "") );
      };
    } catch (Exception e) {
      // just do nothing
    };
  }

  @Override
  public void onBackPressed() {
    // The controller may consume the back press; only when it does not, or is missing, does the
    // default behaviour run.
    boolean processed = false;
    if (talvovanNotificationsRepresentationController!=null) {
      processed = talvovanNotificationsRepresentationController.doOnBackPressed();
    };
    if (!processed) {
      super.onBackPressed();
    };
  }

  @Override
  public String getActivityCurrentStateDescription() {
    // With no controller this gives "TalvovanNotificationsActivity>no_info"; a null tab string
    // from the controller appears as "(null)".
    String tabName = "no_info";
    if (talvovanNotificationsRepresentationController!=null) {
      tabName = talvovanNotificationsRepresentationController.getCurrentTabAsStringForReport();
    };
    String operationResult = String.format("TalvovanNotificationsActivity>%s"
      , StringEx.strDef(tabName, "(null)"));
    return operationResult;
  }
}
