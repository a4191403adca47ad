/*
 * Lets the user tune font sizes and line spacing for one of three screens (contacts, message
 * thread, marks), previewing each change live and saving it to the global options store. Saved
 * sizes live in static fields that are loaded lazily from the options on first read and serve the
 * rest of the app through the static getters. An instance binds the views through initViews, which
 * runs initControls to wire the chosen type's preview, edit fields and +/- buttons. Edits go into
 * static temp copies, and saveFontAdjustments writes them back to the saved fields and the store.
 * On back press, ownBackPressed compares temp against saved values and asks whether to save before
 * the DoCloseInterface callback closes the screen.
 */
package ru.talvovan.saharprom.controllers;

import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * One instance serves one adjustment type, fixed at construction; it is also the click listener
 * for every size button and the save button it wires.
 */
public class FontAdjustmentRepresentationController implements View.OnClickListener {

    /**
     * Type codes passed to the constructor; currType selects the matching branch in initControls,
     * anythingChanged, saveFontAdjustments and getActionBarTitleForActivity.
     */
    public final static int FONT_ADJUSTMENT_FOR_CONTACTS = 0;
    public final static int FONT_ADJUSTMENT_FOR_MESSAGES = 1;
    public final static int FONT_ADJUSTMENT_FOR_MARKS = 2;

    public static final String FONT_ADJUSTMENT_TYPE_TAG = "font_adjustment_type";
    /**
     * Options section under which every size below is read and stored, each with the SP_SIZE_* key
     * of the same setting.
     */
    public static final String FONT_SETTINGS_INI_SECTION = "font_settings";

    /**
     * Option keys, one per adjustable value; the contacts and messages keys and the marks keys
     * that follow are used both when reading a value lazily and when saving it.
     */
    public static final String SP_SIZE_CONTACTS_USERNAME = "contacts_user_name_size";
    public static final String SP_SIZE_CONTACTS_ORGNAME = "contacts_org_name_size";
    public static final String SP_SIZE_CONTACTS_GROUPNAME = "contacts_group_name_size";
    public static final String SP_SIZE_MESSAGES_TEXT = "messages_text_size";
    public static final String SP_SIZE_MESSAGES_DATE = "messages_date_size";
    public static final String SP_SIZE_MESSAGES_LINESPACING = "messages_linespacing_size";

    public static final String SP_SIZE_MARKS_TEXT = "marks_text_size";
    public static final String SP_SIZE_MARKS_LINESPACING = "marks_linespacing_size";

    /**
     * Saved values in SP, shared by all instances because they are static. -1 is the "not loaded
     * yet" sentinel: each text-size getter reads from the options only while its field is below
     * zero.
     */
    private static float contactsUserNameSPSize = -1;
    private static float contactsOrgNameSPSize = -1;
    private static float contactsGroupNameSPSize = -1;
    private static float messagesTextSPSize = -1;
    private static float messagesDateSPSize = -1;
    private static float messagesLineSpacingSPSize = -1;
    private static float marksTextSPSize = -1;
    private static float marksLineSpacingSPSize = -1;

    // line spacing may legitimately be negative, so loading is tracked by a flag
    private static boolean messagesLineSpacingAvailable = false;
    private static boolean marksLineSpacingAvailable = false;

    /**
     * Working copies edited by the +/- buttons and the edit fields; they are copied from the saved
     * values in initControls and copied back only by saveFontAdjustments, so anythingChanged can
     * detect unsaved edits by comparing the two sets.
     */
    private static float tempContactsUserNameSPSize = -1;
    private static float tempContactsOrgNameSPSize = -1;
    private static float tempContactsGroupNameSPSize = -1;
    private static float tempMessagesTextSPSize = -1;
    private static float tempMessagesDateSPSize = -1;
    private static float tempMessagesLineSpacingSPSize = -1;
    private static float tempMarksTextSPSize = -1;
    private static float tempMarksLineSpacingSPSize = -1;

    /**
     * Activity used as the Context for typefaces, drawables, SP-to-pixel conversion and the save
     * prompt dialog.
     */
    private BaseActivity parentBaseActivity = null;

    /**
     * Defaults to contacts; with a value outside the three codes, initControls wires none of the
     * size controls, only the save button.
     */
    private int currType = FONT_ADJUSTMENT_FOR_CONTACTS;

    private LinearLayout mainLay = null;
    private TextView userName = null;
    private TextView orgName = null;
    private TextView groupName = null;
    private ImageView groupImg = null;

    private Button userDecSizeBtn = null;
    private Button userIncSizeBtn = null;
    private Button orgDecSizeBtn = null;
    private Button orgIncSizeBtn = null;
    private Button groupDecSizeBtn = null;
    private Button groupIncSizeBtn = null;

    private LinearLayout msgMainLay = null;
    private LinearLayout msgLay = null;
    private TextView msgText = null;
    private TextView msgDate = null;
    private Button msgTextSizeDecBtn = null;
    private Button msgTextSizeIncBtn = null;
    private Button msgDateSizeDecBtn = null;
    private Button msgDateSizeIncBtn = null;
    private Button msgSpacingSizeDecBtn = null;
    private Button msgSpacingSizeIncBtn = null;

    private LinearLayout marksMainLay = null;
    private TextView markText = null;

    private Button btnSave = null;
    private Button btnSetDefSettings = null;

    private EditText contactsUserNameSize = null;
    private EditText contactsOrgNameSize = null;
    private EditText contactsGroupNameSize = null;
    private EditText messagesTextSize = null;
    private EditText messagesDateSize = null;
    private EditText messagesLineSpacingSize = null;
    private EditText marksTextSize = null;
    private EditText marksLineSpacingSize = null;

    /**
     * Called by doOnClose; may be null, in which case closing does nothing.
     */
    private DoCloseInterface doCloseInterface = null;

    /**
     * Per-field guards checked first in each TextWatcher; while one is true, the next text change
     * for that field is ignored once and the flag is reset to false.
     */
    private static boolean lockUserSizeChange = false;
    private static boolean lockOrgSizeChange = false;
    private static boolean lockGroupSizeChange = false;
    private static boolean lockMessagesTextSizeChange = false;
    private static boolean lockMessagesDateSizeChange = false;
    private static boolean lockMessagesSpacingSizeChange = false;
    private static boolean lockMarksTextSizeChange = false;
    private static boolean lockMarksSpacingSizeChange = false;

    /**
     * Stores the activity, adjustment type and close callback; no views are touched until
     * initViews is called, so initViews must come before any other instance method that uses
     * views.
     */
    public FontAdjustmentRepresentationController(BaseActivity parentBaseActivity,int currType,DoCloseInterface callback){
        this.parentBaseActivity = parentBaseActivity;
        this.currType = currType;
        this.doCloseInterface = callback;
    }

    /**
     * Keeps references to every view the screen may use and then wires them through initControls.
     * Only the views used by the current type's branch in initControls must be non-null (the marks
     * branch also uses msgLay and the message text and spacing buttons); btnSave may be null and
     * is then left without a listener. The view IDs of the +/- buttons must match the R.id cases
     * in onClick, or their clicks are ignored.
     */
    public void initViews(LinearLayout mainLay, TextView userName, TextView orgName, TextView groupName, ImageView groupImg,
                          Button userDecSizeBtn, Button userIncSizeBtn, Button orgDecSizeBtn, Button orgIncSizeBtn, Button groupDecSizeBtn, Button groupIncSizeBtn, LinearLayout msgMainLay, LinearLayout msgLay,
                          TextView msgText, TextView msgDate, Button msgTextSizeDecBtn, Button msgTextSizeIncBtn, Button msgDateSizeDecBtn, Button msgDateSizeIncBtn,
                          Button msgSpacingSizeDecBtn, Button msgSpacingSizeIncBtn, LinearLayout marksMainLay, TextView markText,Button btnSave,Button btnSetDefSettings,
                          EditText contactsUserNameSize, EditText contactsOrgNameSize, EditText contactsGroupNameSize, EditText messagesTextSize,
                          EditText messagesDateSize, EditText messagesLineSpacingSize, EditText marksTextSize, EditText marksLineSpacingSize){
        this.mainLay = mainLay;
        this.userName = userName;
        this.orgName = orgName;
        this.groupName = groupName;
        this.groupImg = groupImg;
        this.userDecSizeBtn = userDecSizeBtn;
        this.userIncSizeBtn = userIncSizeBtn;
        this.orgDecSizeBtn = orgDecSizeBtn;
        this.orgIncSizeBtn = orgIncSizeBtn;
        this.groupDecSizeBtn = groupDecSizeBtn;
        this.groupIncSizeBtn = groupIncSizeBtn;
        this.msgMainLay = msgMainLay;
        this.msgLay = msgLay;
        this.msgText = msgText;
        this.msgDate = msgDate;
        this.msgTextSizeDecBtn = msgTextSizeDecBtn;
        this.msgTextSizeIncBtn = msgTextSizeIncBtn;
        this.msgDateSizeDecBtn = msgDateSizeDecBtn;
        this.msgDateSizeIncBtn = msgDateSizeIncBtn;
        this.msgSpacingSizeDecBtn = msgSpacingSizeDecBtn;
        this.msgSpacingSizeIncBtn = msgSpacingSizeIncBtn;
        this.marksMainLay = marksMainLay;
        this.markText = markText;

        this.btnSave = btnSave;
        this.btnSetDefSettings = btnSetDefSettings;

        this.contactsUserNameSize = contactsUserNameSize;
        this.contactsOrgNameSize = contactsOrgNameSize;
        this.contactsGroupNameSize = contactsGroupNameSize;
        this.messagesTextSize = messagesTextSize;
        this.messagesDateSize = messagesDateSize;
        this.messagesLineSpacingSize = messagesLineSpacingSize;
        this.marksTextSize = marksTextSize;
        this.marksLineSpacingSize = marksLineSpacingSize;

        // Wiring happens here right after the references are stored, because initControls
        // dereferences them.
        initControls();
    }

    /**
     * Sets up the preview and controls for currType only. For each value it applies the saved size
     * to the preview, copies it into the temp field, puts its text into the edit field and adds a
     * TextWatcher that reparses the text on every edit. Because the temp copies are reset from the
     * saved values each time, a second call (from doOnStart) also resets any unsaved edits.
     */
    private void initControls(){
        switch (currType){
            case FONT_ADJUSTMENT_FOR_CONTACTS:
                FontController.setDefaultTypefaceToView(mainLay,parentBaseActivity);

                // The getter loads the saved size from the options if still -1; the copy into the
                // temp field below must follow it, otherwise temp would take the -1 sentinel.
                FontController.setTextSizeToView(userName, getContactsUserNameSPSize());
                tempContactsUserNameSPSize = contactsUserNameSPSize;

                FontController.setTextSizeToView(orgName, getContactsOrgNameSPSize());
                tempContactsOrgNameSPSize = contactsOrgNameSPSize;

                FontController.setTextSizeToView(groupName, getContactsGroupNameSPSize());
                // Preview of the group row also gets its drop-down arrow image from ResImages.
                groupImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

                tempContactsGroupNameSPSize = contactsGroupNameSPSize;

                // Both buttons route to onClick, which changes the temp value by 1 and rewrites
                // the edit field; that rewrite fires the watcher below, which applies the new size
                // to the preview.
                userDecSizeBtn.setOnClickListener(this);
                userIncSizeBtn.setOnClickListener(this);
                // String.valueOf on a float always yields a decimal form, so a saved size of 14
                // shows as "14.0" and parses back to the same value.
                contactsUserNameSize.setText(String.valueOf(tempContactsUserNameSPSize));
                contactsUserNameSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Skips exactly one text change while the guard is set, clearing it so
                        // later edits are processed again.
                        if (lockUserSizeChange){
                            lockUserSizeChange=false;
                            return;
                        }

                        // Parses the field with -1 as the fallback. Any result at or below zero
                        // becomes 1: typing "0" or "-3", or decrementing 1.0 to 0.0, leaves the
                        // temp size at 1 and previews 1 SP, while the field itself still shows the
                        // typed text.
                        tempContactsUserNameSPSize = StringEx.strToFloat(s.toString(),-1);
                        if (tempContactsUserNameSPSize <= 0)
                            tempContactsUserNameSPSize = 1;
                        FontController.setTextSizeToView(userName,tempContactsUserNameSPSize);

                    }
                });

                // Organisation name follows the same pattern as the user name: buttons adjust the
                // temp value via onClick, and the watcher parses, clamps to at least 1 and
                // previews.
                orgDecSizeBtn.setOnClickListener(this);
                orgIncSizeBtn.setOnClickListener(this);
                contactsOrgNameSize.setText(String.valueOf(tempContactsOrgNameSPSize));
                contactsOrgNameSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (lockOrgSizeChange){
                            lockOrgSizeChange=false;
                            return;
                        }
                        tempContactsOrgNameSPSize = StringEx.strToFloat(s.toString(),-1);
                        if (tempContactsOrgNameSPSize <= 0)
                            tempContactsOrgNameSPSize = 1;
                        FontController.setTextSizeToView(orgName,tempContactsOrgNameSPSize);
                    }
                });

                // Group name uses the same pattern, updating only the groupName preview.
                groupDecSizeBtn.setOnClickListener(this);
                groupIncSizeBtn.setOnClickListener(this);
                contactsGroupNameSize.setText(String.valueOf(tempContactsGroupNameSPSize));
                contactsGroupNameSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (lockGroupSizeChange){
                            lockGroupSizeChange=false;
                            return;
                        }
                        tempContactsGroupNameSPSize = StringEx.strToFloat(s.toString(),-1);
                        if (tempContactsGroupNameSPSize <= 0)
                            tempContactsGroupNameSPSize = 1;
                        FontController.setTextSizeToView(groupName,tempContactsGroupNameSPSize);
                    }
                });
                break;
            // Message preview: typeface, outgoing bubble background, text size, line spacing and
            // date size, each from the saved values.
            case FONT_ADJUSTMENT_FOR_MESSAGES:
                FontController.setDefaultTypefaceToView(msgMainLay,parentBaseActivity);

                // The cast assumes msg_bg_out resolves to a nine-patch drawable;
                // OldCompat.setBackground then applies it to the bubble layout.
                NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.msg_bg_out);
                OldCompat.setBackground(msgLay,ninePatchDrawable);

                FontController.setTextSizeToView(msgText, getMessagesTextSPSize());
                // Spacing is kept in SP and converted to pixels before setLineSpacingToView, so
                // the preview matches the stored unit.
                float spaceSize = getMessagesLineSpacingSPSize();
                float marginPx = FontController.getPixelsFromSP(spaceSize,parentBaseActivity);
                FontController.setLineSpacingToView(msgText,marginPx);

                FontController.setTextSizeToView(msgDate, getMessagesDateSPSize());
                // Copied after all three getters above have run, so none of the temp values takes
                // an unloaded sentinel.
                tempMessagesTextSPSize = messagesTextSPSize;
                tempMessagesDateSPSize = messagesDateSPSize;
                tempMessagesLineSpacingSPSize = messagesLineSpacingSPSize;

                msgTextSizeDecBtn.setOnClickListener(this);
                msgTextSizeIncBtn.setOnClickListener(this);
                messagesTextSize.setText(String.valueOf(tempMessagesTextSPSize));
                messagesTextSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (lockMessagesTextSizeChange){
                            lockMessagesTextSizeChange=false;
                            return;
                        }
                        tempMessagesTextSPSize = StringEx.strToFloat(s.toString(),-1);
                        if (tempMessagesTextSPSize <= 0)
                            tempMessagesTextSPSize = 1;
                        FontController.setTextSizeToView(msgText,tempMessagesTextSPSize);

                    }
                });

                msgDateSizeDecBtn.setOnClickListener(this);
                msgDateSizeIncBtn.setOnClickListener(this);
                messagesDateSize.setText(String.valueOf(tempMessagesDateSPSize));
                messagesDateSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (lockMessagesDateSizeChange){
                            lockMessagesDateSizeChange=false;
                            return;
                        }
                        tempMessagesDateSPSize = StringEx.strToFloat(s.toString(),-1);
                        if (tempMessagesDateSPSize <= 0)
                            tempMessagesDateSPSize = 1;
                        FontController.setTextSizeToView(msgDate,tempMessagesDateSPSize);
                    }
                });

                msgSpacingSizeDecBtn.setOnClickListener(this);
                msgSpacingSizeIncBtn.setOnClickListener(this);
                // Line spacing gets a watcher with no lower clamp, since negative spacing is
                // allowed.
                messagesLineSpacingSize.setText(String.valueOf(tempMessagesLineSpacingSPSize));
                messagesLineSpacingSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (lockMessagesSpacingSizeChange){
                            lockMessagesSpacingSizeChange=false;
                            return;
                        }
                        // Whatever strToFloat returns with fallback -1, including negative values,
                        // is used as the new spacing in SP and converted to pixels for the
                        // preview.
                        tempMessagesLineSpacingSPSize = StringEx.strToFloat(s.toString(),-1);
                        float marginPx = FontController.getPixelsFromSP(tempMessagesLineSpacingSPSize,parentBaseActivity);
                        FontController.setLineSpacingToView(msgText,marginPx);
                    }
                });

                break;
            // Marks preview reuses the message bubble layout with the incoming background, and
            // drives the mark text through marksMainLay and markText.
            case FONT_ADJUSTMENT_FOR_MARKS:

                FontController.setDefaultTypefaceToView(marksMainLay,parentBaseActivity);

                // Reuses the NinePatchDrawable local declared in the messages branch; switch cases
                // share one scope, and the variable is assigned here before use.
                ninePatchDrawable = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.msg_bg_in);
                OldCompat.setBackground(msgLay,ninePatchDrawable);

                FontController.setTextSizeToView(markText, getMarksTextSPSize());
                spaceSize = getMarksLineSpacingSPSize();
                marginPx = FontController.getPixelsFromSP(spaceSize,parentBaseActivity);
                FontController.setLineSpacingToView(markText,marginPx);

                // Taken after getMarksTextSPSize and getMarksLineSpacingSPSize above have loaded
                // the saved values.
                tempMarksTextSPSize = marksTextSPSize;
                tempMarksLineSpacingSPSize = marksLineSpacingSPSize;

                // The marks screen reuses the message text-size buttons; their IDs map to the
                // message cases in onClick, which step tempMessagesTextSPSize and write to
                // messagesTextSize when that field is present.
                msgTextSizeDecBtn.setOnClickListener(this);
                msgTextSizeIncBtn.setOnClickListener(this);
                marksTextSize.setText(String.valueOf(tempMarksTextSPSize));
                marksTextSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (lockMarksTextSizeChange){
                            lockMarksTextSizeChange=false;
                            return;
                        }
                        tempMarksTextSPSize = StringEx.strToFloat(s.toString(),-1);
                        if (tempMarksTextSPSize <= 0)
                            tempMarksTextSPSize = 1;
                        FontController.setTextSizeToView(markText,tempMarksTextSPSize);

                    }
                });

                // Spacing buttons are shared the same way, stepping the message spacing value in
                // onClick.
                msgSpacingSizeDecBtn.setOnClickListener(this);
                msgSpacingSizeIncBtn.setOnClickListener(this);
                // Marks text and spacing edit fields drive tempMarksTextSPSize and
                // tempMarksLineSpacingSPSize through their watchers.
                marksLineSpacingSize.setText(String.valueOf(tempMarksLineSpacingSPSize));
                marksLineSpacingSize.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (lockMarksSpacingSizeChange){
                            lockMarksSpacingSizeChange=false;
                            return;
                        }
                        // Same unclamped parse as the message spacing, previewed on markText.
                        tempMarksLineSpacingSPSize = StringEx.strToFloat(s.toString(),-1);
                        float marginPx = FontController.getPixelsFromSP(tempMarksLineSpacingSPSize,parentBaseActivity);
                        FontController.setLineSpacingToView(markText,marginPx);
                    }
                });

                break;
        }

        // Save button is optional; without it, saving happens only through the back-press dialog.
        if (btnSave!=null)
            btnSave.setOnClickListener(this);
    }

    /**
     * Builds an eight-line report with one "name = value SP" line per setting, each ending in CR
     * LF, for example "user name size = 14.0 SP". It goes through the getters, so any value not
     * yet loaded is read from the options first.
     */
    public static String getUserFontSettings() {

        return
                String.format("%s%s%s%s%s%s%s%s",
                String.format("user name size = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getContactsUserNameSPSize())),
                String.format("org name size = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getContactsOrgNameSPSize())),
                String.format("group name size = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getContactsGroupNameSPSize())),
                String.format("msg text size = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getMessagesTextSPSize())),
                String.format("msg date size = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getMessagesDateSPSize())),
                String.format("msg line spacing = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getMessagesLineSpacingSPSize())),
                String.format("marks text size = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getMarksTextSPSize())),
                String.format("marks line spacing = %s SP \r\n", String.valueOf(FontAdjustmentRepresentationController.getMarksLineSpacingSPSize())));
    }

    /**
     * Lazy loader pattern shared by the size getters: read once from the options with the
     * FontController default when the cache is negative, then return the cached value. After
     * dropAllSettings resets the cache, the next call reads again.
     */
    public static float getContactsUserNameSPSize(){
        if (contactsUserNameSPSize<0){
            contactsUserNameSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_CONTACTS_USERNAME,FontController.defUserNameSize,true);
        }
        return contactsUserNameSPSize;
    }

    public static float getContactsOrgNameSPSize(){
        if (contactsOrgNameSPSize<0){
            contactsOrgNameSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_CONTACTS_ORGNAME,FontController.defOrgNameSize,true);
        }
        return contactsOrgNameSPSize;
    }

    public static float getContactsGroupNameSPSize(){
        if (contactsGroupNameSPSize<0){
            contactsGroupNameSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_CONTACTS_GROUPNAME,FontController.defGroupNameSize,true);
        }
        return contactsGroupNameSPSize;
    }

    public static float getMessagesTextSPSize(){
        if (messagesTextSPSize<0){
            messagesTextSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_MESSAGES_TEXT,FontController.defMsgTextSize,true);
        }
        return messagesTextSPSize;
    }

    /**
     * Returns the message text size minus 2, e.g. 16 gives 14. It shares the messagesTextSPSize
     * cache with getMessagesTextSPSize, so whichever runs first decides which default is used when
     * no option is stored.
     */
    public static float getQuoteTextSPSize(){
        if (messagesTextSPSize<0){
            messagesTextSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_MESSAGES_TEXT,FontController.defTextSizeInSp,true);
        }
        return messagesTextSPSize-2;
    }

    /**
     * Screen title chosen by currType, with a generic font title for any other value.
     */
    public String getActionBarTitleForActivity(){
        switch (currType) {
            case FONT_ADJUSTMENT_FOR_CONTACTS:
                return  "Текст в контактах";
            case FONT_ADJUSTMENT_FOR_MESSAGES:
                return  "Текст в переписке";
            case FONT_ADJUSTMENT_FOR_MARKS:
                return  "Текст в пометках";
            default:
                return  "Шрифт";
        }
    }

    public static float getMessagesDateSPSize(){
        if (messagesDateSPSize<0){
            messagesDateSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_MESSAGES_DATE,FontController.defMsgDateSize,true);
        }
        return messagesDateSPSize;
    }

    /**
     * The flag, not a sign check, decides whether to load here, so a stored spacing of -2 stays
     * cached instead of being reread on every call.
     */
    public static float getMessagesLineSpacingSPSize(){
        if (!messagesLineSpacingAvailable) {
            messagesLineSpacingSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION, SP_SIZE_MESSAGES_LINESPACING, FontController.defMsgLineSpacing, true);
            messagesLineSpacingAvailable = true;
        }

        return messagesLineSpacingSPSize;

    }

    /**
     * Marks text size uses the same -1 sentinel pattern as the contact and message sizes.
     */
    public static float getMarksTextSPSize(){
        if (marksTextSPSize<0){
            marksTextSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_MARKS_TEXT,FontController.defMarksTextSize,true);
        }
        return marksTextSPSize;
    }

    /**
     * Loaded once per reset of marksLineSpacingAvailable, like the message spacing getter.
     */
    public static float getMarksLineSpacingSPSize(){
        if (!marksLineSpacingAvailable) {
            marksLineSpacingSPSize = GlobalOptionsController.getOptionFloatValue(FONT_SETTINGS_INI_SECTION, SP_SIZE_MARKS_LINESPACING, FontController.defMarksLineSpacing, true);
            marksLineSpacingAvailable = true;
        }
        return marksLineSpacingSPSize;
    }

    /**
     * Only path to the close callback; used after saving and from each outcome of the save prompt.
     */
    private void doOnClose(){
        if (doCloseInterface!=null){
            doCloseInterface.doClose();
        }
    }

    /**
     * Handles, in order: save (store and close), btnSetDefSettings (store without closing), then
     * the +/- buttons matched by view ID. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v!=null){

            if (v==btnSave){
                saveFontAdjustments();
                doOnClose();
            }else{
                // No listener is attached to btnSetDefSettings in the shown code, so this branch
                // runs only if one is set on it from outside.
                if (v==btnSetDefSettings){
                    saveFontAdjustments();
                }else{
                    // Each +/- case steps its temp value by exactly 1 SP and writes it back as
                    // text. The field's watcher then reparses that text and updates the preview;
                    // for a size at 1.0, decrement gives 0.0, which the watcher turns back into 1.
                    switch (v.getId()){
                        case R.id.fontAdjustContactUserSizeDecBtn:
                            // Null check guards the case where this type's edit field was not
                            // supplied to initViews.
                            if (contactsUserNameSize!=null) {
                                --tempContactsUserNameSPSize;
                                contactsUserNameSize.setText(String.valueOf(tempContactsUserNameSPSize));
                            }
                            break;
                        case R.id.fontAdjustContactUserSizeIncBtn:
                            if (contactsUserNameSize!=null) {
                                ++tempContactsUserNameSPSize;
                                contactsUserNameSize.setText(String.valueOf(tempContactsUserNameSPSize));
                            }
                            break;

                        case R.id.fontAdjustContactOrgSizeDecBtn:
                            if (contactsOrgNameSize!=null) {
                                --tempContactsOrgNameSPSize;
                                contactsOrgNameSize.setText(String.valueOf(tempContactsOrgNameSPSize));
                            }
                            break;
                        case R.id.fontAdjustContactOrgSizeIncBtn:
                            if (contactsOrgNameSize!=null) {
                                ++tempContactsOrgNameSPSize;
                                contactsOrgNameSize.setText(String.valueOf(tempContactsOrgNameSPSize));
                            }
                            break;

                        case R.id.fontAdjustContactGroupSizeDecBtn:
                            if (contactsGroupNameSize!=null) {
                                --tempContactsGroupNameSPSize;
                                contactsGroupNameSize.setText(String.valueOf(tempContactsGroupNameSPSize));
                            }
                            break;
                        case R.id.fontAdjustContactGroupSizeIncBtn:
                            if (contactsGroupNameSize!=null) {
                                ++tempContactsGroupNameSPSize;
                                contactsGroupNameSize.setText(String.valueOf(tempContactsGroupNameSPSize));
                            }
                            break;
                        case R.id.fontAdjustMessagesTextSizeDecBtn:
                            if (messagesTextSize!=null) {
                                --tempMessagesTextSPSize;
                                messagesTextSize.setText(String.valueOf(tempMessagesTextSPSize));
                            }
                            break;
                        case R.id.fontAdjustMessagesTextSizeIncBtn:
                            if (messagesTextSize!=null) {
                                ++tempMessagesTextSPSize;
                                messagesTextSize.setText(String.valueOf(tempMessagesTextSPSize));
                            }
                            break;
                        case R.id.fontAdjustMessagesDateSizeDecBtn:
                            if (messagesDateSize!=null) {
                                --tempMessagesDateSPSize;
                                messagesDateSize.setText(String.valueOf(tempMessagesDateSPSize));
                            }
                            break;
                        case R.id.fontAdjustMessagesDateSizeIncBtn:
                            if (messagesDateSize!=null) {
                                ++tempMessagesDateSPSize;
                                messagesDateSize.setText(String.valueOf(tempMessagesDateSPSize));
                            }
                            break;
                        // Spacing steps have no bound: 0.0 decremented becomes -1.0 and is
                        // previewed as such.
                        case R.id.fontAdjustMessagesLineSpacingSizeDecBtn:
                            if (messagesLineSpacingSize!=null) {
                                --tempMessagesLineSpacingSPSize;
                                messagesLineSpacingSize.setText(String.valueOf(tempMessagesLineSpacingSPSize));
                            }
                            break;
                        case R.id.fontAdjustMessagesLineSpacingSizeIncBtn:
                            if (messagesLineSpacingSize!=null) {
                                ++tempMessagesLineSpacingSPSize;
                                messagesLineSpacingSize.setText(String.valueOf(tempMessagesLineSpacingSPSize));
                            }
                            break;
                        case R.id.fontAdjustMarksTextSizeDecBtn:
                            if (marksTextSize!=null) {
                                --tempMarksTextSPSize;
                                marksTextSize.setText(String.valueOf(tempMarksTextSPSize));
                            }
                            break;
                        case R.id.fontAdjustMarksTextSizeIncBtn:
                            if (marksTextSize!=null) {
                                ++tempMarksTextSPSize;
                                marksTextSize.setText(String.valueOf(tempMarksTextSPSize));
                            }
                            break;
                        case R.id.fontAdjustMarksLineSpacingSizeDecBtn:
                            if (marksLineSpacingSize!=null) {
                                --tempMarksLineSpacingSPSize;
                                marksLineSpacingSize.setText(String.valueOf(tempMarksLineSpacingSPSize));
                            }
                            break;
                        case R.id.fontAdjustMarksLineSpacingSizeIncBtn:
                            if (marksLineSpacingSize!=null) {
                                ++tempMarksLineSpacingSPSize;
                                marksLineSpacingSize.setText(String.valueOf(tempMarksLineSpacingSPSize));
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * True if any temp value for the current type differs from its saved value by exact float
     * comparison; an edit that returns to the saved number, such as +1 then -1, counts as
     * unchanged. Other types' values are not compared.
     */
    private boolean anythingChanged(){
        boolean result = false;
        switch (currType){
            case FONT_ADJUSTMENT_FOR_MARKS:
                result = (tempMarksTextSPSize!=marksTextSPSize || tempMarksLineSpacingSPSize!=marksLineSpacingSPSize);
                break;
            case FONT_ADJUSTMENT_FOR_MESSAGES:
                result = (tempMessagesDateSPSize!=messagesDateSPSize || tempMessagesTextSPSize!=messagesTextSPSize || tempMessagesLineSpacingSPSize!=messagesLineSpacingSPSize);
                break;
            case FONT_ADJUSTMENT_FOR_CONTACTS:
                result = (tempContactsOrgNameSPSize!=contactsOrgNameSPSize || tempContactsUserNameSPSize!=contactsUserNameSPSize || tempContactsGroupNameSPSize!=contactsGroupNameSPSize);
                break;
        }

        return result;
    }

    /**
     * Copies the current type's temp values into the saved statics, so anythingChanged returns
     * false until the next edit, and stores each under its key in the font settings section.
     * Values of the other two types are left as they are.
     */
    private void saveFontAdjustments(){
        switch (currType){
            case FONT_ADJUSTMENT_FOR_MARKS:
                // Updating the statics here makes the static getters return the new sizes at once,
                // without rereading the options.
                marksTextSPSize = tempMarksTextSPSize;
                marksLineSpacingSPSize = tempMarksLineSpacingSPSize;

                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION, SP_SIZE_MARKS_TEXT, marksTextSPSize, true);
                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION, SP_SIZE_MARKS_LINESPACING, marksLineSpacingSPSize, true);
                break;
            case FONT_ADJUSTMENT_FOR_MESSAGES:
                messagesDateSPSize = tempMessagesDateSPSize;
                messagesTextSPSize = tempMessagesTextSPSize;
                messagesLineSpacingSPSize = tempMessagesLineSpacingSPSize;

                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION, SP_SIZE_MESSAGES_TEXT, messagesTextSPSize, true);
                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION, SP_SIZE_MESSAGES_DATE, messagesDateSPSize, true);
                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION, SP_SIZE_MESSAGES_LINESPACING, messagesLineSpacingSPSize, true);
                break;
            case FONT_ADJUSTMENT_FOR_CONTACTS:
                contactsUserNameSPSize = tempContactsUserNameSPSize;
                contactsOrgNameSPSize = tempContactsOrgNameSPSize;
                contactsGroupNameSPSize = tempContactsGroupNameSPSize;

                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_CONTACTS_USERNAME,contactsUserNameSPSize,true);
                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_CONTACTS_ORGNAME,contactsOrgNameSPSize,true);
                GlobalOptionsController.storeOptionFloatValue(FONT_SETTINGS_INI_SECTION,SP_SIZE_CONTACTS_GROUPNAME,contactsGroupNameSPSize,true);

                break;
        }
    }

    /**
     * Reruns initControls, which resets the temp values to the saved ones and refreshes the
     * previews and edit fields.
     */
    public void doOnStart(){
        initControls();
    }

    /**
     * Returns true exactly when unsaved edits exist, in which case a save prompt is shown; with no
     * changes it returns false and shows nothing.
     */
    public boolean ownBackPressed(){
        boolean result = anythingChanged();
        if(result){

            // "Yes" saves the temp values and closes; "No" closes without saving.
            AlertDialog.Builder builder = new AlertDialog.Builder(parentBaseActivity);
            builder.setMessage("Сохранить изменения шрифта?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                            saveFontAdjustments();
                            doOnClose();
                        }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id){
                            doOnClose();
                        }
                    });
            AlertDialog dialog = builder.create();
            // Dismissing the dialog in any way, including without pressing a button, also closes
            // the screen and leaves the edits unsaved.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    doOnClose();
                }
            });
            dialog.show();

        }
        return result;
    }

    /**
     * Resets every saved value to its unloaded state, clearing both spacing flags, so the next
     * getter call rereads from the options. Temp values and the options store are left untouched.
     */
    public static void dropAllSettings(){
        contactsUserNameSPSize = -1;
        contactsOrgNameSPSize = -1;
        contactsGroupNameSPSize = -1;
        messagesTextSPSize = -1;
        messagesDateSPSize = -1;
        messagesLineSpacingSPSize = -1;
        messagesLineSpacingAvailable = false;
        marksTextSPSize = -1;
        marksLineSpacingSPSize = -1;
        marksLineSpacingAvailable = false;
    }

    /**
     * Callback the owner supplies to close the adjustment screen; doOnClose invokes it after
     * saving or after the save prompt.
     */
    public interface DoCloseInterface{
        void doClose();
    }
}
