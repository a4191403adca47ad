/*
 * Edits or removes a marker with text for one object, chosen through three radio buttons with
 * matching images. onCreate passes the text field, radio buttons and images to
 * AttentionOnGUIController, which owns the values. It reads "oosubtype" and "objectID" from the
 * intent, finds the OnlineObjects item for that subtype, and loads the stored marker into the
 * controller. It aligns the radio buttons before attaching the layout. The set button saves
 * through the controller and the cancel button deletes through it; both close the screen.
 * RM_ONLINE_OBJECT_CHANGED for the same subtype reloads the stored value.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AttentionOnGUIController;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {

    private EditText attentionOnText;
    private RadioButton rbSimple, rbImportant, rbDoNotForget;
    private ImageView imgSimple, imgImportant, imgDoNotForget;
    private int attenOnSubtype;
    private int objectID;
    private boolean forChange;
    private OnlineObjects.OOItem attentionOnItem;
    private AttentionOnGUIController attOnController;

    private LinearLayout imgsLayout;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        String title = "Пометка";
        setTitleForActivity(title);
        invalidateOptionalLayoutIfPossible();
    }

    private void setBtnOnClickListener(View v, int btnId){
        Button btn = (Button)v.findViewById(btnId);
        if(btn!=null){
            btn.setOnClickListener(this);
        }
    }

    /**
     * Measures the view with WRAP_CONTENT passed as both measure specs and returns the measured
     * height, or 0 for a null view.
     */
    private int getViewHeight(View view){
        int height = 0;

        if(view!=null){
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            height = view.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Spreads the free height of the image column around the three radio buttons. delta is the
     * column height minus the sum of the three button heights, and each margin is |delta/6|. It
     * sets a top margin on all three buttons and a bottom margin on the last. Example: a 300 px
     * column with 60 px buttons gives delta 120 and margin 20. The radio-button fields must be
     * non-null once imgsLayout is.
     */
    private void alignRadioButtons(){
        if(imgsLayout!=null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgsLayout.getLayoutParams();
            imgsLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int layoutHeight = imgsLayout.getMeasuredHeight();
            int childrenHeight = 0;
            // радиокнокпки
            childrenHeight += getViewHeight(rbSimple);
            childrenHeight += getViewHeight(rbImportant);
            childrenHeight += getViewHeight(rbDoNotForget);
            int delta = (layoutHeight-childrenHeight);
            int margins = Math.abs(delta/6);

            LinearLayout.LayoutParams lpRBSimple = (LinearLayout.LayoutParams) rbSimple.getLayoutParams();
            lpRBSimple.setMargins(0, margins, 0, 0);
            rbSimple.setLayoutParams(lpRBSimple);

            LinearLayout.LayoutParams lpRBImportant = (LinearLayout.LayoutParams) rbImportant.getLayoutParams();
            lpRBImportant.setMargins(0, margins, 0, 0);
            rbImportant.setLayoutParams(lpRBImportant);

            LinearLayout.LayoutParams lpRBDoNotForget = (LinearLayout.LayoutParams) rbDoNotForget.getLayoutParams();
            lpRBDoNotForget.setMargins(0, margins, 0, margins);
            rbDoNotForget.setLayoutParams(lpRBDoNotForget);
        }
    }

    /**
     * A positive type is stored with its text. Zero or a negative type clears the marker by
     * passing type 0 and "". Both calls pass false as the last argument.
     */
    private void setAttentionOnInfo(int attOnTypeInt, String attentionOnStrValue) {
        if (attOnTypeInt > 0) {
            attOnController.setCurrAttentionOn(attenOnSubtype, objectID, attOnTypeInt, attentionOnStrValue, false);
        } else {
            // удаление информации
            attOnController.setCurrAttentionOn(attenOnSubtype, objectID, 0, "", false);
        }
    }

    /**
     * Looks up the stored string for this object, keyed by objectID as text. The part before the
     * first ';' becomes the type, and what remains in the parser is XML-unescaped as the text. A
     * type that fails StringEx.strToInt gets the default 0, which setAttentionOnInfo treats as a
     * clear. With no item found, nothing is loaded.
     */
    private void invalidateAttentionOnValues(){
        if(attentionOnItem==null){
            return;
        }
        String attentionOnValues = attentionOnItem.getValue(String.valueOf(objectID), "");
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(attentionOnValues);
        String attTypeStr = sp.cutBefore(';');
        String attText = StringEx.getXMLUnEscapeString(sp.getCurrContent());
        setAttentionOnInfo(StringEx.strToInt(attTypeStr, 0), attText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View myContentView = getOwnLayoutInflater(this).inflate(
                R.layout.activity_one_atton, null);
        attOnController = new AttentionOnGUIController(this);

        imgsLayout = (LinearLayout)myContentView.findViewById(R.id.oneAttOnActImages);
        EditText attentionOnText = (EditText) myContentView.findViewById(R.id.oneAttOnActText);
        rbSimple = (RadioButton) myContentView.findViewById(R.id.oneAttOnActRadioBtnSimple);
        rbImportant = (RadioButton) myContentView.findViewById(R.id.oneAttOnActRadioBtnImportant);
        rbDoNotForget = (RadioButton) myContentView.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
        imgSimple = (ImageView) myContentView.findViewById(R.id.oneAttOnActSimpleImg);
        imgImportant = (ImageView) myContentView.findViewById(R.id.oneAttOnActImportantImg);
        imgDoNotForget = (ImageView) myContentView.findViewById(R.id.oneAttOnActDoNotForgetImg4);
        attOnController.initReminderGUIController(attentionOnText, rbSimple, rbImportant, rbDoNotForget, imgSimple, imgImportant, imgDoNotForget);

        setBtnOnClickListener(myContentView, R.id.oneAttOnActBtnSet);
        setBtnOnClickListener(myContentView, R.id.oneAttOnActBtnCancel);

        // Both stay 0 when there is no intent. In that case attentionOnItem stays null and
        // invalidateAttentionOnValues returns early.
        attenOnSubtype = 0;
        objectID = 0;
        Intent intent = getIntent();
        if (intent != null) {
            attenOnSubtype = BundleIntentUtils.getParamFromIntent(intent, "oosubtype", 0);
            objectID = BundleIntentUtils.getParamFromIntent(intent, "objectID", 0);
            attentionOnItem = OnlineObjects.ensureItem(NConst.getMsgType(3, attenOnSubtype));
        }
        invalidateAttentionOnValues();
        // Measurement works on the inflated but not yet attached views, so alignment can run
        // before setContentView.
        alignRadioButtons();
        setContentView(myContentView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The screen closes right after the controller saves or deletes, so nothing here waits
            // for that work to finish.
            case R.id.oneAttOnActBtnSet: {

                attOnController.saveAttOnInfo();

                finish();
                break;
            }
            case R.id.oneAttOnActBtnCancel: {
                attOnController.deleteAttOnInfo();
                finish();
                break;
            }
        }


    }

    /**
     * Handles only RM_ONLINE_OBJECT_CHANGED, and only reloads when arg1 matches this screen's
     * subtype. The base class is not consulted, and every path returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {

        boolean res = false;
        switch (msg.what) {
            case RVSHandler.RM_ONLINE_OBJECT_CHANGED: {
                int tmpAttenOnSubtype = msg.arg1;
                if(tmpAttenOnSubtype==attenOnSubtype) {
                    invalidateAttentionOnValues();
                }
                break;
            }
            default: {
                return false;
            }
        }
        return res;
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // Reports the subtype and object id, for example
        // "OneAttOnActivity>attenOnSubtype=3;objectID=12".
        String stateDescr = String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", attenOnSubtype, objectID);
        return stateDescr;
    }
}
