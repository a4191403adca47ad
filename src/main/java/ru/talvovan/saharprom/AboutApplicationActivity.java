/*
 * Shows the about-application screen: onCreate inflates the layout, looks up its views, makes the
 * technical-info block visible, and hands the views to an
 * AboutApplicationRepresentationController. It then asks that controller to build notification
 * entries and refresh the shown info, in that order. The controller reaches back into the activity
 * through two callbacks, one adding a notification element to the activity's list and one opening
 * TechInfoActivity. Resume, message and activity-result events go to the controller after the base
 * class has had them, with a logged warning instead whenever the controller field is null.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.AboutApplicationRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener
{
	
	private AboutApplicationRepresentationController aboutApplicationRepresentationController;  // класс представления окна "О приложении"
	
	//***************************************************************************************************************** actionbar

	@Override
	public void invalidateActionBarForActivity()
	{
    // Base action-bar setup runs first, so the title and the optional-layout pass below work on
    // what the base class prepared.
    super.invalidateActionBarForActivity();
	  
		// The title is read from the action_about_application string resource through
		// StringEx.safeGetStringFromRes, not from a literal.
		setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.action_about_application));
		
		invalidateOptionalLayoutIfPossible(); // сделаем пересчет опциональной вьюшки в action bar
		
  }
	
	//***************************************************************************************************************** utils

	public static String getLastInfo()
	{
    // Fixed key for this screen as the last one shown; it is static so it can be read without an
    // instance, and getActivityInfoForLast returns the same value.
    return "about_application";
  }
	
	//***************************************************************************************************************** callbacks

	@Override
  protected void onCreate(Bundle savedInstanceState) // создание activity
	{
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_about_application);

    TextView aboutAppInfoName = findViewById(R.id.aboutAppInfoName);
    ImageView aboutAppIcon = findViewById(R.id.aboutAppIcon);
    TextView aboutAppInfoDesc = findViewById(R.id.aboutAppInfoDesc);
    TextView aboutAppInfoVersion = findViewById(R.id.aboutAppInfoVersion);
    ImageView aboutAppInfoUpgradeImg = findViewById(R.id.aboutAppInfoUpgradeImg);
    TextView aboutAppInfoUpgradeText = findViewById(R.id.aboutAppInfoUpgradeText);
    LinearLayout aboutAppInfoUpgradeLayout = findViewById(R.id.aboutAppInfoUpgradeLayout);
    ScrollView aboutAppScrollView = findViewById(R.id.aboutAppScrollView);
    ImageView aboutAppInfoTechImg = findViewById(R.id.aboutAppInfoTechImg);
    LinearLayout aboutAppInfoTechLayout = findViewById(R.id.aboutAppInfoTechLayout);
    // findViewById returns null when the id is not in the layout, hence the check; when found, the
    // block is shown whatever visibility the layout XML gives it.
    if (aboutAppInfoTechLayout != null)
    {
      aboutAppInfoTechLayout.setVisibility(View.VISIBLE); // всегда показываем
    }
    TextView aboutAppInfoTechText = findViewById(R.id.aboutAppInfoTechText);
		
		// Both anonymous callbacks only forward into this activity's own methods; the controller
		// must exist before initViews, doAddMyNotificationInfoToList and invalidateInfo run on it
		// below, in that order.
		aboutApplicationRepresentationController=new AboutApplicationRepresentationController(this, new CommonInterfaces.AddMyNotificationInfoToListInterface()
    {

      @Override
      public void doAddMyNotificationInfoToList(Element info, int idx)
      {
        addMyNotificationInfoToList(info, idx);
      }
    },
    new AboutApplicationRepresentationController.DoOpenTechInfoActivityInterface()
    {
      @Override
      public void doOpenTechInfoActivity()
      {
        openTechInfoActivity();
      }
    });

		//=================
		
    aboutApplicationRepresentationController.initViews(aboutAppInfoName,aboutAppIcon,aboutAppInfoDesc,aboutAppInfoVersion,aboutAppInfoUpgradeImg,aboutAppInfoUpgradeText,aboutAppInfoUpgradeLayout,aboutAppScrollView,aboutAppInfoTechImg,aboutAppInfoTechText);
		
		//=================
		
		aboutApplicationRepresentationController.doAddMyNotificationInfoToList(); // построим уведомления
		
		//=================
		
    aboutApplicationRepresentationController.invalidateInfo(); // перевалидируем инфу
		
	}

  public void openTechInfoActivity() // предложение открыть окно технической информации
  {
	    // Explicit intent for TechInfoActivity, started through safeStartIntent with the tag
	    // "aaa:tech_info".
	    Intent techInfoIntent = new Intent(this, TechInfoActivity.class);
		    safeStartIntent(this,techInfoIntent,"aaa:tech_info");
    }


    @Override
	public void onStart()
	{
	    super.onStart();
	}
	
  @Override
  public void onResume()
  {
    super.onResume();

    // The field is set only in onCreate; a null here is logged through RVS rather than thrown.
    if (aboutApplicationRepresentationController!=null)
    {
      aboutApplicationRepresentationController.doOnStartResume();
    }
    else
    {
      RVS.logNullControllerWarning("aboutApplicationRepresentationController","onResume");
    }

  }

  @Override
  public boolean handleMessage(Message msg)
  {
    // The base class sees the message first; the controller only gets messages the base did not
    // consume, and its answer becomes the result.
    if (super.handleMessage(msg)) return true;

    if (aboutApplicationRepresentationController!=null)
    {
      return aboutApplicationRepresentationController.doHandleMessage(msg);
    }
    else
    {
      RVS.logNullControllerWarning("aboutApplicationRepresentationController","handleMessage");
    }

    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // super runs before the controller is offered the result.
    super.onActivityResult(requestCode, resultCode, intent);

    if (aboutApplicationRepresentationController!=null)
    {
      if (aboutApplicationRepresentationController.doOnActivityResult(requestCode,resultCode,intent))
      {
        return;
      }
    }
    else
    {
      RVS.logNullControllerWarning("aboutApplicationRepresentationController","onActivityResult");
    }

  }

  @Override
  public void onClick(View v)
  {
		
	}


  // ********************************************************* last_activity - в случае, если последней была эта активити

  @Override
  public String getActivityInfoForLast()
  {
    // Delegates to the static key so both values stay identical.
    return getLastInfo();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
  }

  // **************************************************************************************** - диагностика

  @Override
  public String getActivityCurrentStateDescription()
  {
    // Fixed class name used as this screen's diagnostic state description.
    return "AboutApplicationActivity";
  }

  
}
