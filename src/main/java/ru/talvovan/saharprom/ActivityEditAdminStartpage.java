/*
 * Hosts the home-page settings editor. onCreate inflates the layout, looks up every view of the
 * form and hands them in one setViews call to an EditAdminStartpageController, which holds the
 * editing logic. Back, message, configuration, resume, activity-result, permission and back-icon
 * callbacks are forwarded to that controller; each forwarding method logs a warning through RVS
 * when the field is null. The action bar is rebuilt once with its own inflated view showing the
 * title "Настройки" and the subtitle "Домашняя страница", with the back button and the photo slot
 * hidden; later calls only relayout it.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.EditAdminStartpageController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener
{

  /**
   * Public static final boolean, so any code that reads it gets the value inlined as a
   * compile-time constant.
   */
  public static final boolean EDIT_ADMIN_STARTPAGE_DEVELOPMENT=false;

	// =============================
	
	private EditAdminStartpageController editAdminStartpageController;

  // **************************************************************************************************************************************** actionbar

  @Override
  public void invalidateActionBarForActivity() // перерисуем экшн бар для нашей активити
  {

    // The base action-bar setup runs first, so the caption fields checked below are the ones the
    // base class prepared.
    super.invalidateActionBarForActivity();

    // Guard so the custom view is built only on the first call; later calls skip straight to the
    // relayout at the end.
    if (!isActionBarOwnViewInited())
    {

      // All three caption views are needed: the caption is hidden, the optional layout receives
      // the new view, and the horizontal layout gets padding.
      if (actionBarActivityCaption!=null &&
              actionBarActivityCaptionOptionalLayout!=null && actionBarActivityCaptionHorizontalLayout!=null) // если нужная инфа найдена
      {

        // GONE takes no space, so the default caption text gives way to the custom view.
        actionBarActivityCaption.setVisibility(View.GONE); // скрываем заголовок экшн бара

        // Clearing first keeps the optional layout from holding any old view next to the new one.
        actionBarActivityCaptionOptionalLayout.removeAllViews(); // удалим все что - там было

        // Built from msg_form_action_bar_layout; the ids looked up below must exist in that
        // layout.
        View ownActionBarActivityView=getOwnLayoutInflater(this).inflate(R.layout.msg_form_action_bar_layout,null); // создадим вьюшку самостоятельно

        ImageButton appBarBackBtn=ownActionBarActivityView.findViewById(R.id.AppBarBackBtn); // кнопка "Назад"

        // The back button takes no space in this screen's action bar.
        appBarBackBtn.setVisibility(View.GONE); // сделаем невидимой

        // The icon is changed to the three-dots drawable even though the button stays hidden here.
        appBarBackBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_dots_icon")); // заменим картинку на 3 точки

        //=================

        ImageView appBarUserPhoto=ownActionBarActivityView.findViewById(R.id.AppBarUserPhoto); // фотография пользователя

        // The photo is hidden through its parent, so the whole container it sits in collapses, not
        // just the image.
        if (appBarUserPhoto!=null)
        {

          ViewParent p=appBarUserPhoto.getParent();

          // A ViewParent need not be a View, so the instanceof test guards the cast.
          if (p!=null && p instanceof View)
          {
            View parentView=(View)p;
            parentView.setVisibility(View.GONE); // нам не нужна - скрываем её
          }

        }

        //=================

        TextView appBarUserName=ownActionBarActivityView.findViewById(R.id.AppBarUserName); // имя пользователя

        // Default typeface is set before the size and the bold style below.
        FontController.setDefaultTypefaceToView(appBarUserName,this); // установим шрифта по умолчанию
        // Size follows the contacts user-name size from FontAdjustmentRepresentationController.
        FontController.setTextSizeToView(appBarUserName,FontAdjustmentRepresentationController.getContactsUserNameSPSize()); // зададим размер

        // Must come after setDefaultTypefaceToView: it reads the typeface back and adds bold on
        // top of it.
        appBarUserName.setTypeface(appBarUserName.getTypeface(), Typeface.BOLD); // установим шрифт - полужирный

        // Fixed title text for this screen.
        appBarUserName.setText("Настройки");

        //=================

        TextView appBarUserExStatus=ownActionBarActivityView.findViewById(R.id.AppBarUserExStatus); // расширенный статус пользователя

        // The subtitle gets the default typeface without bold, sized like the contacts
        // organisation name.
        FontController.setDefaultTypefaceToView(appBarUserExStatus,this); // установим шрифта по умолчанию
        FontController.setTextSizeToView(appBarUserExStatus,FontAdjustmentRepresentationController.getContactsOrgNameSPSize()); // зададим размер

        //=================

        int paddings=FontController.getPixelsFromDP(5,this);
        // Both padding values come from 5 dp converted to pixels by getPixelsFromDP.
        int ex_status_top_padding=FontController.getPixelsFromDP(5,this);

        // Fixed subtitle text under the title.
        appBarUserExStatus.setText("Домашняя страница");

        //=================

        actionBarActivityCaptionHorizontalLayout.setPadding(paddings,0,ex_status_top_padding,0);

        //=================

        actionBarActivityCaptionOptionalLayout.addView(ownActionBarActivityView);
        // The optional layout is shown and its content centered vertically in the action bar.
        actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
        actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Left padding is twice the base value: if 5 dp converts to 10 px, the custom view starts
        // 20 px in.
        actionBarActivityCaptionOptionalLayout.setPadding(paddings*2,0,0,0);

      }

      // Set even when the caption views were missing, so a failed build is not tried again on
      // later calls.
      setActionBarOwnViewInited(true); // установили признак того, что заголовок экшн бара - установили

    }


    // Runs on every call, first or not, so the optional view is measured and redrawn again.
    if (actionBarActivityCaptionOptionalLayout!=null) // сделаем пересчет опциональной вьюшки в action bar
    {
      actionBarActivityCaptionOptionalLayout.requestLayout();
      actionBarActivityCaptionOptionalLayout.invalidate();
    }



  }

  // *********************************************************************************************************************************************************
	
	@Override
  protected void onCreate(Bundle savedInstanceState) // создание activity
	{
    // super.onCreate must run before setContentView and the view lookups.
    super.onCreate(savedInstanceState);
    
    // Every id looked up below is expected in this layout; an absent id gives null, which is
    // passed to the controller as is.
    setContentView(R.layout.activity_edit_admin_startpage);

    // Lookups are grouped by form section: info text, page name, platform checkboxes, home-page
    // type and its URL and application choices, start tab, background image, font color and links.
    ScrollView activityEditAdminStartpageScrollView=findViewById(R.id.activityEditAdminStartpageScrollView);
    LinearLayout activityEditAdminStartpageTotalLayout=findViewById(R.id.activityEditAdminStartpageTotalLayout);
    LinearLayout activityEditAdminStartpageEditLayout=findViewById(R.id.activityEditAdminStartpageEditLayout);
    ImageView activityEditAdminStartpageEditAppIconImg=findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
    TextView activityEditAdminStartpageEditInfoCaptionText=findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
    LinearLayout activityEditAdminStartpageEditInfoLayout=findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
    EditText activityEditAdminStartpageEditInfoEdit=findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
    LinearLayout activityEditAdminStartpageEditPageNameLayout=findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
    TextView activityEditAdminStartpageEditPageNameCaptionText=findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
    LinearLayout activityEditAdminStartpageEditPageNameEditLayout=findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
    EditText activityEditAdminStartpageEditPageNameEdit=findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
    LinearLayout activityEditAdminStartpageEditAvailableLayout=findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
    CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox=findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
    CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox=findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
    CheckBox activityEditAdminStartpageEditUseHomePageCheckBox=findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
    LinearLayout activityEditAdminStartpageEditHomepageType=findViewById(R.id.activityEditAdminStartpageEditHomepageType);
    TextView activityEditAdminStartpageEditHomepageTypeCaptionText=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
    RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
    RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
    RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
    LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
    TextView activityEditAdminStartpageEditHomepageTypeUrlCaption=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
    LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
    EditText activityEditAdminStartpageEditHomepageTypeUrlEdit=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
    RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
    LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
    TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
    LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
    Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
    ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg=findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
    LinearLayout activityEditAdminStartpageEditStartTab=findViewById(R.id.activityEditAdminStartpageEditStartTab);
    TextView activityEditAdminStartpageEditStartTabCaptionText=findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
    LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout=findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
    Spinner activityEditAdminStartpageEditStartTabSpinner=findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
    ImageView activityEditAdminStartpageEditStartTabSpinnerImg=findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);

    LinearLayout activityEditAdminStartpageEditBackgroundImageLayout=findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
    TextView activityEditAdminStartpageEditBackgroundImageCaptionText=findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
    LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout=findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
    TextView activityEditAdminStartpageEditBackgroundImageBtnText=findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
    LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout=findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
    ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage=findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);

    LinearLayout activityEditAdminStartpageEditFontColorLayout=findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
    TextView activityEditAdminStartpageEditFontColorCaptionText=findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
    LinearLayout activityEditAdminStartpageEditFontColorBtnLayout=findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
    TextView activityEditAdminStartpageEditFontColorBtnText=findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);




    LinearLayout activityEditAdminStartpageEditLinksLayout=findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
    LinearLayout activityEditAdminStartpageAddLinkLayout=findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
    LinearLayout activityEditAdminStartpageAddLinkBtnLayout=findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
    TextView activityEditAdminStartpageAddLinkBtnText=findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

    //=================

    editAdminStartpageController=new EditAdminStartpageController();

    // Arguments are matched by position, and many share a type (LinearLayout, TextView, EditText),
    // so swapping two of the same type still compiles; the order must follow setViews exactly,
    // with the activity passed first.
    editAdminStartpageController.setViews(this,
            activityEditAdminStartpageScrollView,
            activityEditAdminStartpageTotalLayout,
            activityEditAdminStartpageEditLayout,
            activityEditAdminStartpageEditAppIconImg,
            activityEditAdminStartpageEditInfoCaptionText,
            activityEditAdminStartpageEditInfoLayout,
            activityEditAdminStartpageEditInfoEdit,
            activityEditAdminStartpageEditPageNameLayout,
            activityEditAdminStartpageEditPageNameCaptionText,
            activityEditAdminStartpageEditPageNameEditLayout,
            activityEditAdminStartpageEditPageNameEdit,
            activityEditAdminStartpageEditAvailableLayout,
            activityEditAdminStartpageEditAvailableForAndroidCheckBox,
            activityEditAdminStartpageEditAvailableForIOSCheckBox,
            activityEditAdminStartpageEditUseHomePageCheckBox,
            activityEditAdminStartpageEditHomepageType,
            activityEditAdminStartpageEditHomepageTypeCaptionText,
            activityEditAdminStartpageEditHomepageTypeRadioGroup,
            activityEditAdminStartpageEditHomepageTypeStandardRadioButton,
            activityEditAdminStartpageEditHomepageTypeUrlRadioButton,
            activityEditAdminStartpageEditHomepageTypeUrlLayout,
            activityEditAdminStartpageEditHomepageTypeUrlCaption,
            activityEditAdminStartpageEditHomepageTypeUrlEditLayout,
            activityEditAdminStartpageEditHomepageTypeUrlEdit,
            activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
            activityEditAdminStartpageEditHomepageTypeApplicationLayout,
            activityEditAdminStartpageEditHomepageTypeApplicationCaption,
            activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout,
            activityEditAdminStartpageEditHomepageTypeApplicationSpinner,
            activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg,
            activityEditAdminStartpageEditStartTab,
            activityEditAdminStartpageEditStartTabCaptionText,
            activityEditAdminStartpageEditStartTabSpinnerLayout,
            activityEditAdminStartpageEditStartTabSpinner,
            activityEditAdminStartpageEditStartTabSpinnerImg,
            activityEditAdminStartpageEditBackgroundImageLayout,
            activityEditAdminStartpageEditBackgroundImageCaptionText,
            activityEditAdminStartpageEditBackgroundImageBtnLayout,
            activityEditAdminStartpageEditBackgroundImageBtnText,
            activityEditAdminStartpageEditBackgroundImageCancelBtnLayout,
            activityEditAdminStartpageEditBackgroundImageCancelBtnImage,
            activityEditAdminStartpageEditFontColorLayout,
            activityEditAdminStartpageEditFontColorCaptionText,
            activityEditAdminStartpageEditFontColorBtnLayout,
            activityEditAdminStartpageEditFontColorBtnText,
            activityEditAdminStartpageEditLinksLayout,
            activityEditAdminStartpageAddLinkLayout,
            activityEditAdminStartpageAddLinkBtnLayout,
            activityEditAdminStartpageAddLinkBtnText);
	}

	//********************************************************************************************************
	// callbacks
	
	@Override
	public void onBackPressed()
	{

    // When the controller returns true it has taken the back press, and the activity stays open.
    if (editAdminStartpageController!=null)
    {
      if (editAdminStartpageController.handleBackPressed()) return; // управление всё приняли
    }
    else
    {
      // With no controller the press is logged and falls through to the default back handling
      // below.
      RVS.logNullControllerWarning("editAdminStartpageController","editadminstartpage.handleBackPressed");
    }
    // Reached when the controller declined the press or is null.
    super.onBackPressed();
  }
	
	@Override
  public boolean handleMessage(Message msg)
	{

    // The base class handles the message first; only unconsumed messages reach the controller.
    if (super.handleMessage(msg)) return true;
    
    if (editAdminStartpageController!=null)
    {
      // The controller's answer is returned as the result.
      return editAdminStartpageController.doHandleMessage(msg);
    }
    else
    {
      RVS.logNullControllerWarning("editAdminStartpageController","editadminstartpage.handleMessage");
    }
    // Reached only when the controller is null.
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) // изменилась конфигурация телефона
  {
    // super runs first, then the controller adjusts the form to the new configuration.
    super.onConfigurationChanged(newConfig);

    if (editAdminStartpageController!=null)
    {
      editAdminStartpageController.doOnConfigurationChanged();
    }
    else
    {
      RVS.logNullControllerWarning("editAdminStartpageController","editadminstartpage.onConfigurationChanged");
    }

  }

	@Override
	public void onStart()
	{
	    // Only the base behaviour; the controller has no start hook here.
	    super.onStart();
	}

	@Override
  public void onResume()
  {
	    // super.onResume runs before the controller refreshes the form.
	    super.onResume();

      if (editAdminStartpageController!=null)
      {
        editAdminStartpageController.doOnResume();
      }
      else
      {
        RVS.logNullControllerWarning("editAdminStartpageController","editadminstartpage.onResume");
      }

  }

	@Override
  public void onClick(View v)
	{

  }
	
	//********************************************************************************************************

  @Override
  public void onActivityResult(int requestCode,int resultCode,Intent intent)
  {
    // super.onActivityResult is not called here; the controller alone gets the result.
    if (editAdminStartpageController !=null)
    {
      editAdminStartpageController.doOnActivityResult(requestCode,resultCode,intent);
    }
    else
    {
      RVS.logNullControllerWarning("editAdminStartpageController","editadminstartpage.onActivityResult");
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // As with activity results, super is not called; the permission outcome goes only to the
    // controller.
    if (editAdminStartpageController !=null)
    {
      editAdminStartpageController.doOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    else
    {
      RVS.logNullControllerWarning("editAdminStartpageController","editadminstartpage.onRequestPermissionsResult");
    }

  }

  // ************************************************************************************************************************************************************

  @Override
  public void onBackIconClick() // нажата иконка "назад" в экшн баре
  {
    // The action-bar back icon goes to the controller's own handler, not through onBackPressed.
    if (editAdminStartpageController !=null)
    {
      editAdminStartpageController.doOnBackIconClick();
    }
    else
    {
      RVS.logNullControllerWarning("editAdminStartpageController","onBackIconClick");
    }

  }

  // ********************************************************* last_activity - в случае, если последней была эта активити

  @Override
  public String getActivityInfoForLast()
  {
    // Delegates to the static key so both values stay identical.
    return getLastInfo();
  }

  /**
   * Static so the key can be read without an instance; the "main:" prefix is part of the value.
   */
  static public String getLastInfo()
  {
    return "main:editadminstartpage";
  }

    // **************************************************************************************** - диагностика

  @Override
  public String getActivityCurrentStateDescription()
  {
    // Fixed class name used as this screen's diagnostic state description.
    return "ActivityEditAdminStartpage";
  }
	
}
