/*
 * Shows a screen for editing font sizes of one of three kinds of text, chosen by an integer in the
 * starting intent: 0 for contacts, 1 for messages and 2 for marks. That number picks which layout
 * is inflated and which views are looked up. All found views, with null for the rest, go in one
 * call to FontAdjustmentRepresentationController, which does the actual editing. Start, back press
 * and action bar refresh are forwarded to that controller, and the controller closes the window
 * through a callback that calls finish(). The controller is created in onCreate; each later
 * callback logs a warning instead of forwarding if it is null.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;

/**
 * Окно для изменения размеров шрифтов
 * <br/>  
 */
public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener
{
  /** Описатель данных для отображения (контроллер). */ 
  private FontAdjustmentRepresentationController fontAdjustmentRepresentationController; 
  
  /** Ссылка на главный элемент данного Activity.*/
  private View mainView = null;

  /** Opens the font sizes of one kind of text (FontAdjustmentRepresentationController.FONT_ADJUSTMENT_FOR_*). */
  public static void startForType(BaseActivity activity, int fontAdjustmentType, String callerInfo)
  {
    // The type is stored as an extra under the controller's tag, and the launch goes through
    // safeStartIntent with callerInfo passed along.
    Intent intent = new Intent(activity, FontAdjustmentActivity.class);
    BundleIntentUtils.putParamToIntent(intent, FontAdjustmentRepresentationController.FONT_ADJUSTMENT_TYPE_TAG, fontAdjustmentType);
    safeStartIntent(activity, intent, callerInfo);
  }
  
  /** {@inheritDoc} */
  @Override
  public void invalidateActionBarForActivity() 
  {
    // Stays empty when there is no controller, so an empty title is set in that case.
    String title = "";
    
    // The base class refreshes the action bar first; the title and the optional layout are applied
    // after it.
    super.invalidateActionBarForActivity();
    
    if (null != fontAdjustmentRepresentationController) {
      title = fontAdjustmentRepresentationController.getActionBarTitleForActivity();
    } else {
      RVS.logNullControllerWarning("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
    }
    setTitleForActivity(title);
    
    invalidateOptionalLayoutIfPossible();
  }
  
  /** 
   * Метод, вызываемый при создании данного окна.
   * <br/>
   * @param savedInstanceState Содержит сохранненые ранее параметры окна. 
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    LayoutInflater inflater;
    LinearLayout contactsMainLayout, marksMainLayout, messagesMainLayout;
    LinearLayout messageLayout;
    Button textSizeDecBtn, textSizeIncBtn, saveBtn;
    Button msgDateSizeDecBtn, msgDateSizeIncBtn, lineSpacingSizeDecBtn, lineSpacingSizeIncBtn;
    Button userSizeDecBtn, userSizeIncBtn, orgSizeDecBtn, orgSizeIncBtn, groupSizeDecBtn, groupSizeIncBtn;
    TextView marksTextText, msgText, msgDateText;
    EditText marksTextSizeValue, marksLineSpacingSizeValue, msgTextSizeValue, msgDateSizeValue, msgLineSpacingSizeValue;
    EditText userSizeValue, orgSizeValue, groupSizeValue;
    TextView userNameText, orgNameText, groupNameText;
    ImageView groupImg;
    Intent currentIntent;
    int fontAdjustmentType = 0, layoutIdx = 0;
    
    super.onCreate(savedInstanceState);
    
    currentIntent = getIntent();
    if (currentIntent != null) {
      // A missing intent or a missing extra leaves the type at 0, which gives the contacts screen.
      fontAdjustmentType = BundleIntentUtils.getParamFromIntent(currentIntent, "font_adjustment_type", 0);
    }
    
    // Values other than 0, 1 and 2 also get the contacts layout, because that is the default in
    // getLayoutByStartParam.
    layoutIdx = getLayoutByStartParam(fontAdjustmentType);
    
    inflater = getOwnLayoutInflater(this);
    // The layout is inflated with no parent and kept in mainView; every findViewById below
    // searches this tree.
    mainView = inflater.inflate(layoutIdx, null);
    setContentView(mainView);
    
    // The controller gets the type and a close callback, so it can end the activity itself through
    // finish().
    fontAdjustmentRepresentationController = new FontAdjustmentRepresentationController(this, fontAdjustmentType, new FontAdjustmentRepresentationController.DoCloseInterface() {
      @Override
      public void doClose() {
        finish();
      }
    });
    
    // Each local must be definitely assigned before initViews reads it, and the switch below may
    // assign none of them. Views for the types that are not shown therefore stay null.
    contactsMainLayout = marksMainLayout = messagesMainLayout = null;
    messageLayout = null;
    marksTextText = msgText = msgDateText = null;
    textSizeDecBtn = textSizeIncBtn = saveBtn = null;
    msgDateSizeDecBtn = msgDateSizeIncBtn = lineSpacingSizeDecBtn = lineSpacingSizeIncBtn = null;
    marksTextSizeValue = marksLineSpacingSizeValue = msgTextSizeValue = msgDateSizeValue = msgLineSpacingSizeValue = null;
    userSizeDecBtn = userSizeIncBtn = orgSizeDecBtn = orgSizeIncBtn = groupSizeDecBtn = groupSizeIncBtn = null;
    userSizeValue = orgSizeValue = groupSizeValue = null;
    userNameText = orgNameText = groupNameText = null;
    groupImg = null;
    
    // Сообщения и отметки используют общие слоты для layout сообщения, кнопок размера, межстрочного интервала и сохранения
    switch (fontAdjustmentType) {
      // Contacts: the three captions are made large, then the user, organisation and group
      // previews are collected with their minus and plus buttons, size fields and the save button.
      case 0:
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.fontAdjustContactUserSizeCaption));
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.fontAdjustContactOrgSizeCaption));
        
        contactsMainLayout = (LinearLayout) mainView.findViewById(R.id.fontAdjustContactsMainLayout);
        userNameText = (TextView) mainView.findViewById(R.id.fontAdjustContactUserName);
        orgNameText = (TextView) mainView.findViewById(R.id.fontAdjustContactOrgName);
        groupNameText = (TextView) mainView.findViewById(R.id.fontAdjustContactGroupName);
        groupImg = (ImageView) mainView.findViewById(R.id.fontAdjustContactGroupImg);
        userSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
        userSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
        userSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustContactUserSizeValue);
        orgSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
        orgSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
        orgSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustContactOrgSizeValue);
        groupSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
        groupSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
        groupSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustContactGroupSizeValue);
        saveBtn = (Button) mainView.findViewById(R.id.fontAdjustContactSave);
      break;
      // Messages: the message text preview is set to medium size at once. This screen and the
      // marks screen fill the same messageLayout, textSize, lineSpacing and save slots.
      case 1:
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));
        
        messagesMainLayout = (LinearLayout) mainView.findViewById(R.id.fontAdjustMessagesMainLayout);
        messageLayout = (LinearLayout) mainView.findViewById(R.id.fontAdjustMessagesMsgLayout);
        msgText = (TextView) mainView.findViewById(R.id.fontAdjustMessagesText);
        FontController.setTextSizeToViewMedium(msgText);
        msgDateText = (TextView) mainView.findViewById(R.id.fontAdjustMessagesDate);    
        textSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
        textSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
        msgTextSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustMessagesTextSizeValue);
        msgDateSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
        msgDateSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
        msgDateSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustMessagesDateSizeValue);
        lineSpacingSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
        lineSpacingSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
        msgLineSpacingSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);
        saveBtn = (Button) mainView.findViewById(R.id.fontAdjustMessagesSave);
      break;
      // Marks: there is no date row and no date size buttons, so those slots and msgText stay null
      // for this type.
      case 2:
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.marksTextSizeCaptionText));
        FontController.setTextSizeToViewLarge(mainView.findViewById(R.id.marksLineSpacingCaptionText));
        
        marksMainLayout = (LinearLayout) mainView.findViewById(R.id.fontAdjustMarksMainLayout);
        messageLayout = (LinearLayout) mainView.findViewById(R.id.fontAdjustMarksMsgLayout);
        marksTextText = (TextView) mainView.findViewById(R.id.fontAdjustMarksText);    
        textSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
        textSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
        marksTextSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustMarksTextSizeValue);
        lineSpacingSizeDecBtn = (Button) mainView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
        lineSpacingSizeIncBtn = (Button) mainView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
        marksLineSpacingSizeValue = (EditText) mainView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);
        saveBtn = (Button) mainView.findViewById(R.id.fontAdjustMarksSave);
      break;
    }
    
    // The controller receives only the views that exist in the inflated layout and null for every
    // other slot. A type outside 0 to 2 reaches here with every view null, since no case above
    // matched. The argument before userSizeValue is always null.
    fontAdjustmentRepresentationController.initViews(contactsMainLayout, userNameText, orgNameText, groupNameText, groupImg, 
        userSizeDecBtn, userSizeIncBtn, orgSizeDecBtn, orgSizeIncBtn, groupSizeDecBtn, groupSizeIncBtn,
        messagesMainLayout, messageLayout, msgText, msgDateText, textSizeDecBtn, textSizeIncBtn, msgDateSizeDecBtn, msgDateSizeIncBtn, lineSpacingSizeDecBtn, lineSpacingSizeIncBtn,
        marksMainLayout, marksTextText,
        saveBtn, 
        null, userSizeValue, orgSizeValue, groupSizeValue,
        msgTextSizeValue, msgDateSizeValue, msgLineSpacingSizeValue,
        marksTextSizeValue, marksLineSpacingSizeValue);
  }
  
  /** {@inheritDoc} */
  @Override
  public void onStart() 
  {  
    super.onStart();
    
    // The controller's start work runs after the base class has finished its own onStart.
    if (fontAdjustmentRepresentationController != null) {
      fontAdjustmentRepresentationController.doOnStart();
    } else {
      RVS.logNullControllerWarning("fontAdjustmentRepresentationController", "onStart");
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void onClick(View view) 

  {
    return;
  }
  
  /** {@inheritDoc} */
  @Override
  public void onBackPressed() 
  {
    boolean result = false;
    
    // The controller may consume the back press itself by returning true from ownBackPressed.
    if (fontAdjustmentRepresentationController != null) {
      result = fontAdjustmentRepresentationController.ownBackPressed();
    } else {
      RVS.logNullControllerWarning("fontAdjustmentRepresentationController", "onBackPressed");
    }
    
    // The default back handling runs only when the controller returned false or does not exist, so
    // a press is never handled twice.
    if (!result) super.onBackPressed();
  }
  
  /** 
   * Возвращает идентификатор используемого layout по стартовому параметру отображения окна.
   * @param startFontSizeType Стартовый параметр окна, указывающий, какие параметры шрифтов нужно редактировать. 
   * @return Идентификатор используемого layout.
   */
  private int getLayoutByStartParam(int startFontSizeType)
  {
    // Preset so that a type with no matching case still gets a valid layout id. For example, a
    // type of 5 returns the contacts layout.
    int result = R.layout.font_adjustment_contacts;
    
    switch (startFontSizeType) {
      case 0:
        result = R.layout.font_adjustment_contacts;
      break;
      case 1:
        result = R.layout.font_adjustment_messages;
      break;
      case 2:
        result = R.layout.font_adjustment_marks;
      break;
    }
    
    return result;
  }
  
  /** {@inheritDoc} */
  @Override
  public String getActivityCurrentStateDescription()
  {
    return "ForumOneMsgChangesActivity";
  } 
}
