/*
 * Binds an edit box, three radio buttons and three images into an editor for a mark on one object,
 * and writes the chosen mark to a shared online-object item. initReminderGUIController must run
 * first: it stores the controls, sizes the images, registers this object as the check listener and
 * styles the text box. setCurrAttentionOn then loads one mark's subtype, object id, kind and text
 * into the controls. A radio button becoming checked triggers saveAttOnInfo through
 * onCheckedChanged, except for one listener call muted by lockCheck after a check made from code;
 * deleteAttOnInfo removes the stored value for the same object id.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.ustr.StringEx;

public class AttentionOnGUIController implements CompoundButton.OnCheckedChangeListener{

    private BaseActivity activity;
    public AttentionOnGUIController(BaseActivity act)
    {
        // The -1 values mean no mark has been loaded yet; they stay until setCurrAttentionOn
        // replaces them.
        this.activity=act;
        attentionOnObjectSubType=-1;
        objectID=-1;
        attentionOnKind=-1;
        initialText="";
    }
    /**Контролы отметки*/
    private EditText attentionOnText;
    private RadioButton rbSimple;
    private RadioButton rbImportant;
    private RadioButton rbDoNotForget;

    private ImageView imgSimple;
    private ImageView imgImportant;
    private ImageView imgDoNotForget;


    /**
     * Loads a fresh copy of the named drawable and sizes the view to a fraction of the default
     * image width, keeping the drawable's proportions; a null view is left alone.
     */
    public void setImgToImageViewIfExists(ImageView v, String imgRes, float prop)
    {
        if (v!=null)
        {
            // newDrawable().mutate() gives this view its own drawable state, so changes to it do
            // not reach other users of the same resource.
            Drawable drb = ResImages.getDrawable(imgRes).getConstantState().newDrawable().mutate();
            int oldIH = drb.getIntrinsicHeight();
            int oldIW = drb.getIntrinsicWidth();

            int newW = (int)(ResImages.getInstance().defWidth*prop);
            int h = ResImages.getInstance().defHeight;
            // Height follows the intrinsic proportions in integer math: defWidth 40 and prop 0.75
            // give newW 30, and a drawable 64 high and 48 wide then gives newH 30*64/48 = 40.
            int newH = newW*oldIH/oldIW;
            FontController.setNewSizeToImageView(v, newW, newH);
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v.setImageDrawable(drb);
        }
    }

    /**
     * A missing button counts as unchecked, so getAttentionOnObjectKind falls through to its
     * default.
     */
    private boolean isRadioButtonCheckedIfExists(RadioButton rb)
    {
        boolean res=false;
        if (rb!=null)
            res=rb.isChecked();
        return res;
    }

    private boolean lockCheck =false;//Блокировка повторного сохранения

    /**
     * Returns true only when the button exists, which lets setAttentionOnKind fall back to the
     * simple button when the wanted one is absent.
     */
    private boolean setRadioButtonCheckedIfExists(RadioButton rb)
    {
        boolean res=false;
        if (rb!=null)
        {
            res=true;
            // Set before setChecked so that onCheckedChanged skips the save this call triggers.
            // The flag is cleared only by the next listener call, so it is set only when the
            // button is not already checked and setChecked will fire that call.
            lockCheck =!rb.isChecked();
            rb.setChecked(res);
        }
        return res;
    }

    private void setListenerToRadioButtonIfExists(RadioButton rb)
    {
        if (rb!=null)
            rb.setOnCheckedChangeListener(this);
    }

    private void setListenersAndDefaultsToControls()
    {
        // The three image names pair up with getImageResourceValueFromKind: red for kind 1, yellow
        // for kind 2, blue for any other kind.
        setImgToImageViewIfExists(imgSimple, "@drawable;vmg_atton_blue", 0.75f);
        setImgToImageViewIfExists(imgImportant, "@drawable;vmg_atton_yellow", 0.75f);
        setImgToImageViewIfExists(imgDoNotForget, "@drawable;vmg_atton_red", 0.75f);

        setListenerToRadioButtonIfExists(rbSimple);
        setListenerToRadioButtonIfExists(rbImportant);
        setListenerToRadioButtonIfExists(rbDoNotForget);

        FontController.setTextSizeToViewMedium(rbSimple);
        FontController.setTextSizeToViewMedium(rbImportant);
        FontController.setTextSizeToViewMedium(rbDoNotForget);
        FontController.setTextSizeToViewMedium(attentionOnText);
        if (attentionOnText!=null)
        {
            // The cast requires msg_bg_in to load as a NinePatchDrawable; any other drawable type
            // would throw ClassCastException here.
            NinePatchDrawable newdrb = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(this.activity, R.drawable.msg_bg_in);
            OldCompat.setBackground(attentionOnText, newdrb);
        }
    }

    //Текущие данные по отметке
    private int attentionOnObjectSubType;
    private int objectID;
    private int attentionOnKind;
    private String initialText;

    private boolean forChange;

    /**
     * Kind 1 selects the do-not-forget button and kind 2 the important one; any other kind, such
     * as 3 or the initial -1, selects the simple button.
     */
    private void setAttentionOnKind(int kind)
    {
        boolean res=false;
        switch (kind)
        {
            case 1:
                res = setRadioButtonCheckedIfExists(rbDoNotForget);
                break;
            case 2:
                res = setRadioButtonCheckedIfExists(rbImportant);
                break;
        }
        //Если нужной кнопки нет - отмечается простая отметка
        if (!res)
            setRadioButtonCheckedIfExists(rbSimple);
    }

    public void initReminderGUIController(EditText attentionontext,
                                          RadioButton rbsimple,
                                          RadioButton rbimportant,
                                          RadioButton rbdonotforget,
                                          ImageView imgsimple,
                                          ImageView imgimportant,
                                          ImageView imgdonotforget)
    {
        attentionOnText = attentionontext;
        rbSimple = rbsimple;
        rbImportant = rbimportant;
        rbDoNotForget = rbdonotforget;

        imgSimple = imgsimple;
        imgImportant = imgimportant;
        imgDoNotForget = imgdonotforget;

        setListenersAndDefaultsToControls();
    }

    /**
     * objID becomes the key for later saves and deletes, and attentionOnSubType selects the
     * online-object item they write to.
     */
    public void setCurrAttentionOn(int attentionOnSubType,
                                   int objID,
                                   int attKind,
                                   String text,
                                   boolean forChg)
    {
        attentionOnObjectSubType = attentionOnSubType;
        objectID = objID;
        attentionOnKind = attKind;
        initialText = text;
        forChange = forChg;
        if (attentionOnText !=null)
            attentionOnText.setText(initialText);
        setAttentionOnKind(attentionOnKind);
    }


    /**
     * Maps the checked button back to the codes used by setAttentionOnKind; 3 covers the simple
     * button and also the case where no button reports checked, and important wins if both others
     * report checked.
     */
    public int getAttentionOnObjectKind()
    {
        int res = 3;
        if (isRadioButtonCheckedIfExists(rbImportant))
            res = 2;
        else if (isRadioButtonCheckedIfExists(rbDoNotForget))
            res = 1;
        return res;
    }

    public static String getImageResourceValueFromKind(int kind)
    {
        if (kind== 1)
            return "@drawable;vmg_atton_red";
        else if (kind== 2)
            return "@drawable;vmg_atton_yellow";
        else
            return "@drawable;vmg_atton_blue";
    }


    /**
     * Returns an empty string when there is no text box, so a save then stores an empty text.
     */
    public String getAttentionOnText()
    {
        String res="";
        if (attentionOnText !=null)
            res = attentionOnText.getText().toString();
        return res;
    }

    private OnlineObjects.OOItem getCurrOnlineObj()
    {
        // NConst.getMsgType combines the fixed value 3 with the subtype to choose the item;
        // ensureItem can yield null, which both callers answer with a dialog.
        int oodSubType= NConst.getMsgType(3, attentionOnObjectSubType);
        return OnlineObjects.ensureItem(oodSubType);
    }


    public void saveAttOnInfo()
    {
        OnlineObjects.OOItem oodItem=getCurrOnlineObj();
        if (oodItem!=null) {
            int kind = getAttentionOnObjectKind();
            String txt = StringEx.getXMLEscapeString(getAttentionOnText());
            //Формирование команды
            String data = String.format("%s;%s",
                    String.valueOf(kind),
                    txt
            );
            // Stores kind and escaped text joined by a semicolon under the object id as a string:
            // kind 2, text Call and objectID 17 give key 17 and value 2;Call.
            oodItem.setValue(String.valueOf(objectID), data);
        }
        else
        {
            // Without an item nothing is saved, and the dialog names the subtype that failed.
            DialogActivity.showDialogForActivity(this.activity,
                    new DialogInfo("Пометка",
                            "Объект не задан subtype="+ String.valueOf(this.attentionOnObjectSubType),
                            0), null, false);
        }
    }

    public void deleteAttOnInfo()
    {
        OnlineObjects.OOItem oodItem=getCurrOnlineObj();
        if (oodItem!=null) {
            oodItem.removeValue(String.valueOf(objectID), "0;");
        }
        else
        {
            DialogActivity.showDialogForActivity(this.activity,
                    new DialogInfo("Пометка",
                            "Объект не задан subtype="+ String.valueOf(this.attentionOnObjectSubType),
                            0), null, false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // A pending lock swallows exactly one listener call, whatever button or state it reports,
        // and that call clears it.
        if (this. lockCheck)
            this.lockCheck =false;
        else
        {
            if (compoundButton!=null)
            {
                // Only a button becoming checked saves; an unchecked call and calls from buttons
                // not held by this controller are ignored.
                if (b && (compoundButton==rbSimple || compoundButton == rbDoNotForget || compoundButton == rbImportant))
                    this.saveAttOnInfo();
            }
        }
    }
}
