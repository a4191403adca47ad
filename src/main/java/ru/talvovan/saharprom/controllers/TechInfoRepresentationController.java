/*
 * Drives a technical-info screen. initViews takes five TextViews, gives four of them a light grey
 * background, padding and the font size from FontAdjustmentRepresentationController, and sets the
 * server label to the last connected server. It hides the screenshot button and routes every click
 * to onClick. The clicks send logs, request a screenshot, clear the stored login after a
 * confirmation dialog, or open the font test through a host-supplied callback. The constructor
 * must be followed by initViews before any click can arrive.
 */
package ru.talvovan.saharprom.controllers;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;

public class TechInfoRepresentationController implements View.OnClickListener {
    private BaseActivity parentBaseActivity;
    
    private TextView activityTechInfoServerText;
    private TextView activityTechInfoSendLog;
    private TextView activityTechInfoSendScreenshot;
    private TextView activityTechInfoClearIni;
    private TextView activityTechInfoFontTest;
    
    private OpenFontTestInterface openFontTestInterface;

    public TechInfoRepresentationController(BaseActivity parentBaseActivity,
                                            OpenFontTestInterface openFontTestInterface) {
        this.parentBaseActivity = parentBaseActivity;
        this.openFontTestInterface = openFontTestInterface;
    }
    
    public void initViews(TextView activityTechInfoServerText,
                          TextView activityTechInfoSendLog,
                          TextView activityTechInfoSendScreenshot,
                          TextView activityTechInfoClearIni,
                          TextView activityTechInfoFontTest) {
        this.activityTechInfoServerText = activityTechInfoServerText;
        this.activityTechInfoSendLog = activityTechInfoSendLog;
        this.activityTechInfoSendScreenshot = activityTechInfoSendScreenshot;
        this.activityTechInfoClearIni = activityTechInfoClearIni;
        this.activityTechInfoFontTest = activityTechInfoFontTest;
        
        init();
    }

    private void init() {
        float useSPSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize();
        
        final float increaseSPSize = 1.0f;
        // The multiplier is 1.0, so the size passes through unchanged.
        useSPSize = increaseSPSize * useSPSize;
        
        invalidateBtnText(activityTechInfoSendLog, useSPSize);
        invalidateBtnText(activityTechInfoSendScreenshot, useSPSize);
        invalidateBtnText(activityTechInfoClearIni, useSPSize);
        invalidateBtnText(activityTechInfoFontTest, useSPSize);
        
        activityTechInfoServerText.setIncludeFontPadding(false);
        activityTechInfoServerText.setTextColor(0xFF000000);
        FontController.setFontToChild(activityTechInfoServerText, ApplicationCustom.getAppContext(), useSPSize);
        
        // Hidden, although its click listener is still registered below.
        activityTechInfoSendScreenshot.setVisibility(View.GONE);
        
        //серверная метка
        
        {
            StringBuilder await = new StringBuilder();
            
            await.append("Сервер: ");
            await.append(NClient.lastConnectedServer);
            
            activityTechInfoServerText.setText(await.toString());
        }
        
        //а тут параметры кнопок
        activityTechInfoSendLog.setOnClickListener(this);
        activityTechInfoSendScreenshot.setOnClickListener(this);
        activityTechInfoClearIni.setOnClickListener(this);
        activityTechInfoFontTest.setOnClickListener(this);
    }
    
    /**
     * The existing background must be a GradientDrawable, otherwise the cast throws. It is copied
     * through its constant state and mutated, so changing the colour does not change other views
     * that share the same drawable. Padding is 10dp horizontally and 5dp vertically, so at 2
     * pixels per dp that is 20 and 10 pixels.
     */
    private void invalidateBtnText(TextView textView, float useSpSize) {
        int _5 = FontController.getPixelsFromDP(5f, ApplicationCustom.getAppContext());
        int _10 = _5 * 2;
        
        GradientDrawable currBg = (GradientDrawable)((GradientDrawable)textView.getBackground()).
                getConstantState().newDrawable().mutate();
        
        currBg.setColor(Color.LTGRAY);
        textView.setBackgroundDrawable(currBg);
        
        textView.setIncludeFontPadding(false);
        FontController.setFontToChild(textView, ApplicationCustom.getAppContext(), useSpSize);
        textView.setPadding(_10, _5, _10, _5);
    }
    
    @Override
    public void onClick(View view) {
        // Views with any other id fall through the switch and nothing happens.
        switch (view.getId()) {
        case R.id.activityTechInfoSendLog: {
            if (parentBaseActivity != null) {
                parentBaseActivity.trySendLogs("tech_info_activity");
            }
            break;
        }
        case R.id.activityTechInfoSendScreenshot: {
            if (parentBaseActivity != null) {
                parentBaseActivity.trySendScreenshot();
            }
            break;
        }
        case R.id.activityTechInfoClearIni: {
            // The dialog is built with the constants 2 and -3. Only a result of 2 in the callback
            // below clears the stored data.
            DialogInfo ddi = new DialogInfo("Техническая информация",
                    "Очистить ini (при следующем запуске придется заново ввести логин и пароль)?",
                    2, -3);    
            
            DialogInfo.IDialogResult dialogResult = new DialogInfo.IDialogResult() {
                @Override
                public void onDialogResult(DialogInfo dialog, int result) {
                    if (result == 2) {
                        // Drops the stored last user and auto-login info, tagged with the caller
                        // name, then confirms with a long toast.
                        BaseActivity.dropLastUserAndAutoLoginInfo("TIRC.activityTechInfoClearIni");
                        Toast.makeText(parentBaseActivity, "ini очищен", Toast.LENGTH_LONG).show();
                    }
                }
            };
            
            DialogActivity.showDialogForActivity(parentBaseActivity, ddi, dialogResult, false);
            break;
        }
        case R.id.activityTechInfoFontTest: {
            doOpenFontTest();
            break;
        }
        }//switch
    }
    
    /**
     * Does nothing when no callback was given to the constructor.
     */
    public void doOpenFontTest() {
        if (openFontTestInterface != null) {
            openFontTestInterface.doOpenFontTestInterface();
        }
    }
    
    public interface OpenFontTestInterface {
        public void doOpenFontTestInterface();
    }
    
}//TechInfoRepresentationController class
