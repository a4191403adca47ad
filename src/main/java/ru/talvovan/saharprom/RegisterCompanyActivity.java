/*
 * Shows a form for registering an organisation and sends it to a server as a multipart POST.
 * Countries and organisation types come from option lists embedded in the code. Choosing a country
 * hides the lower levels and asks the server for regions, and each region or district choice asks
 * for the next level in turn: Russia (country id 2) gets a district level before cities, while
 * other countries go straight to cities. Each level is held as a caption list plus a caption-to-id
 * map that its spinner adapter shares, and a level counts only while its row is visible. An
 * optional logo from the camera or gallery is previewed, then read again from its Uri for upload,
 * and per-field server errors are shown in red message views with the form scrolled to the first
 * one.
 */
package ru.talvovan.saharprom;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.ImagesFromIntentCollector;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

/**
 * The activity is its own click listener, so one onClick dispatches by view id for the OK, Cancel,
 * load-logo and delete-preview views that onCreate registers with it.
 */
public class RegisterCompanyActivity extends BaseActivity implements View.OnClickListener
{
    //это идентификатор документа с линкой, поле talvovan_create_community

    public static final String TALVOVAN_CREATE_COMPANY_URL_TAG = "talvovan_create_community";

    /**
     * Both colours go to invalidateTextViewBtn, which passes them to Color.parseColor, so they
     * must stay in #rrggbb form; a malformed value throws there during onCreate.
     */
    public static final String TALVOVAN_BTN_CANCEL_COLOR = "#BFBFBF";
    public static final String TALVOVAN_BTN_OK_COLOR = "#00B300";

    //**************************************************************************
    // members

    private float defaultFontSizeInSP = 0.f; //запишется при создании
    /**
     * Target of scrollToView; while it is null, scrolling to an error row is skipped entirely.
     */
    private ScrollView scrollView;

    //заголовки
    private TextView countryCaption;
    private TextView regionCaption;
    private TextView provinceCaption;
    private TextView cityCaption;
    private TextView streetAddressCaption;
    private TextView typeCaption;
    private TextView nameCaption;
    private TextView innCaption;
    private TextView kppCaption;
    private TextView descriptionCaption;
    private TextView phoneCaption;
    private TextView faxCaption;
    private TextView emailCaption;
    private TextView websiteCaption;
    private TextView postAddressCaption;
    private TextView legalAddressCaption;
    private TextView logoOrPhotoCaption;

    /**
     * Order matters here: onCreate picks by index which captions keep their layout colour (0–3,
     * 5–7 and 9), and invalidateCaptions gives every entry the same width.
     */
    private ArrayList<TextView> captions = new ArrayList<>();

    //c лейаутом
    private LinearLayout countryLineLayout;
    private LinearLayout regionLineLayout;
    private LinearLayout provinceLineLayout;
    private LinearLayout cityLineLayout;
    private LinearLayout typeLineLayout;

    //инфо о телефоне
    private TextView phoneCountryCodeInfoText;
    private TextView phoneOperatorCodeInfoText;
    private TextView phoneNumberInfoText;
    private TextView phoneAddNumberInfoText;

    //редакты
    private EditText streetAddressValue;
    private EditText nameValue;
    private EditText innValue;
    private EditText kppValue;
    private EditText descriptionValue;
    /**
     * Only this view is sent, under the name phones. The four split phone edits below are styled
     * and sized but never read, and only the country-code edit is ever written, by fillPhones.
     */
    private EditText phoneValue; //здесь собирается все, что набрал пользователь
    private EditText faxValue;
    private EditText emailValue;
    private EditText websiteValue;
    private EditText postAddressValue;
    private EditText legalAddressValue;

    //редакты телефона для пользователя
    private EditText phoneCountryCodeEdit;
    private EditText phoneOperatorCodeEdit;
    private EditText phoneNumberEdit;
    private EditText phoneAddNumberEdit;

    //кнопка для загрузки логотипа или фотографии
    private TextView loadLogoOrPhotoText;

    //кнопки формы
    private TextView btnOkText;
    private TextView btnCancelText;

    //для предварительного просмотра загруженной картинки
    private LinearLayout previewLayout;
    private ImageView previewImg;
    private TextView deletePreviewImg;

    //для загрузки логотипа или фотографии
    private String avatarMimeType = null;
    /**
     * Mime type and Uri are set together in onActivityResult and cleared together by the delete
     * action. The upload task adds a photo part only when both are non-null, and it reads the
     * image again from this Uri at send time.
     */
    private android.net.Uri avatarUrl = null;

    //страна, регион, провинция или нас пункт, тип организации

    private Spinner countriesSpinner;
    private Spinner regionsSpinner;
    private Spinner provincesSpinner;
    private Spinner citiesSpinner;
    private Spinner typesSpinner;

    /**
     * Each adapter wraps its level's caption list object directly, so the fill methods must clear
     * and refill that same list and call notifyDataSetChanged; assigning a new list to the field
     * would leave the spinner showing the old items.
     */
    private ArrayAdapter<String> countriesAdapter = null;
    private ArrayAdapter<String> regionsAdapter = null;
    private ArrayAdapter<String> provincesAdapter = null;
    private ArrayAdapter<String> citiesAdapter = null;
    private ArrayAdapter<String> typesAdapter = null;

    //список считывается при создании
    private ArrayList<String> countriesCaptions = new ArrayList<>();
    /**
     * Ids are keyed by caption text, not position, so a spinner's selected item resolves to an id
     * through its toString(); two entries with the same caption share whichever id was put last.
     */
    private HashMap<String, Integer>  countriesValues = new HashMap<>();
    /**
     * Holds each country's dial code exactly as written in the data-code attribute, plus sign
     * included; selectCountryByPosition strips the plus before showing it.
     */
    private HashMap<String, String> countriesCodes = new HashMap<>();
    private ArrayList<String> regionsCaptions = new ArrayList<>();
    private HashMap<String, Integer>  regionsValues = new HashMap<>();
    private ArrayList<String> provincesCaptions = new ArrayList<>();
    private HashMap<String, Integer>  provincesValues = new HashMap<>();
    private ArrayList<String> citiesCaptions = new ArrayList<>();
    private HashMap<String, Integer>  citiesValues = new HashMap<>();

    //список типов организации - список считывается при создании
    private ArrayList<String> typesCaptions = new ArrayList<>();
    private HashMap<String, Integer> typesValues = new HashMap<>();

    //скрывается при открытии формы
    private ArrayList<String> wrongParamsTags = new ArrayList<>();
    /**
     * wrongParamsTags keeps registration order, which decides the scroll target, while this map
     * finds the message view for a tag; several tags may map to the same view.
     */
    private Map<String, View> wrongParamViews = new HashMap<>();

    //**************************************************************************
    // public methods

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        // Each case matches one view that onCreate registers with setOnClickListener(this); any
        // other id falls through with no action.
        switch (view.getId())
        {
            case R.id.talvovanRegisterCompanyOkText:
            {
                // The tag looked up here must stay equal to TALVOVAN_CREATE_COMPANY_URL_TAG. A
                // missing or empty link stops registration and shows a dialog.
                String action_url = SimpleXML.getTagValue(Container.getSystemElementContentByDocType("RVS_SETTINGS_TYPE", "REALTY_URLS", "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__"), "talvovan_create_community", "https://portal.example/org/add?user_id=__USER_ID__&session_id=__SESSION_ID__");
                if ((action_url == null) || (action_url.length() == 0)) {
                    DialogActivity.showDialogForActivity(this,
                            new DialogInfo("Новая организация", "Нет ссылки для регистрации организации", 0),
                            null, true);
                    return;
                }
                action_url = RVS.prepareUrlForTalvovan(action_url);
                // Form values are read at the moment of the click. The task also gets the current
                // avatar Uri and MIME type, and if either is null no photo part is sent.
                HashMap<String, String> params = getCompanyParameters();
                // The task runs the POST off the UI thread and reports back through
                // fillWrongParams or a dialog; the last two strings are the progress caption and a
                // label used only in log lines.
                new RegisterCompanyActivity.httpPostRegisterCompanyTask(this, action_url, avatarUrl, avatarMimeType, params, "Регистрация организации", "register company").execute();
                break;
            }
            case R.id.talvovanRegisterCompanyCancelText:
            {
                // Cancel closes the screen; nothing entered is kept.
                finish();
                break;
            }
            case R.id.talvovanRegisterCompanyLogoLoadText:
            {
                //выбор источника изображения через всплывающее меню

                PopupMenu popup = new PopupMenu(this, view, Gravity.TOP);

                // Reflection looks for a declared field named mPopup in the PopupMenu class, reads
                // the helper it holds and calls that helper's setForceShowIcon(true) so item icons
                // appear. If the field or method is missing, the exception is only logged and the
                // menu is still shown, just without forced icons.
                try {
                    //принудительно показываем иконки в меню
                    Field[] fields = popup.getClass().getDeclaredFields();

                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());

                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);

                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    RVSLog.logExceptStackTrace(ex);
                }

                // The shared attachment menu is reused here; only its camera and gallery items are
                // handled below, and any other item just closes the menu.
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                FontController.setTextSizeToMenuItems(popup.getMenu(), this);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every branch returns true, a null item included, so the click is always
                        // reported as handled.
                        if (item == null) {
                            return true;
                        }

                        switch (item.getItemId()) {
                            case R.id.action_camera_attach:
                                openCamera();
                                break;
                            case R.id.action_gallery_attach:
                                // When RVS.isVersionValid(16) is false, the gallery item does
                                // nothing at all.
                                if (!RVS.isVersionValid(16)) {
                                    break;
                                }

                                // Without read permission, a request is made under RCA_REQ_PERMS
                                // and the gallery opens later from onRequestPermissionsResult;
                                // with the permission, it opens at once.
                                if (ContextCompat.checkSelfPermission(RegisterCompanyActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    RVSLog.logInfo("RCA", "need get permissions");
                                    ActivityCompat.requestPermissions(RegisterCompanyActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RCA_REQ_PERMS);
                                }
                                else {
                                    openGallery();
                                }

                                break;
                        }

                        return true;
                    }
                });
                popup.show();

                break;
            }
            case R.id.talvovanRegisterCompanyLogoPreviewDeleteText:
            {
                // Removing the picture hides the preview, drops its drawable, shows the load
                // button again and forgets the Uri and MIME type, so the next submit carries no
                // photo.
                if (previewLayout != null) {
                    previewLayout.setVisibility(View.GONE);
                    if (previewImg != null) {
                        previewImg.setImageDrawable(null);
                    }
                }
                if (loadLogoOrPhotoText != null) {
                    loadLogoOrPhotoText.setVisibility(View.VISIBLE);
                }

                avatarMimeType = null;
                avatarUrl = null;
                break;
            }
        }
    }

    /**
     * Applies the app font at the given size. Unless leaveColor is true the text is also forced to
     * black, so callers pass true for views whose colour must come from the layout or is set
     * afterwards.
     */
    public void setFontToTextView(TextView tv, float fontSizeInSP, boolean leaveColor)
    {
        if (tv == null) {
            return;
        }
        FontController.setFontToChild(tv, this, fontSizeInSP);

        if (!leaveColor) {
            tv.setTextColor(Color.parseColor("#000000")); //делаю по умолчанию черным
        }
    }

    /**
     * Re-titles the action bar after the base class rebuilds it, then refreshes the optional
     * layout.
     */
    @Override
    public void invalidateActionBarForActivity()
    {
        super.invalidateActionBarForActivity();
        setTitleForActivity("Новая организация");
        invalidateOptionalLayoutIfPossible();
    }

    /**
     * Wires the whole form, and the order matters. Views are found and styled first. The country
     * list is filled and the lower rows hidden before the country spinner gets its adapter and
     * default selection. The other adapters follow, then error views are registered and hidden.
     * Caption widths come last so they are measured from already styled captions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_registration_layout);

        // The base font size comes from the organisation-name size setting; every other text size
        // on this screen is derived from this value.
        defaultFontSizeInSP = FontController.getDefTextSizeInSPMedium((int) FontAdjustmentRepresentationController.getContactsOrgNameSPSize()); // это основной шрифт

        scrollView = (ScrollView) findViewById(R.id.talvovanRegisterCompanyScrollView);

        countryCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyCountryTextView);
        regionCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyRegionTextView);
        provinceCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyProvinceTextView);
        cityCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyCityTextView);
        streetAddressCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyStreetAddressTextView);
        typeCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyTypeTextView);
        nameCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyNameTextView);
        innCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyInnTextView);
        kppCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyKppTextView);
        descriptionCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyDescriptionTextView);
        phoneCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyPhoneTextView);
        faxCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyFaxTextView);
        emailCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyEmailTextView);
        websiteCaption = (TextView) findViewById(R.id.talvovanRegisterCompanySiteTextView);
        postAddressCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyPostAddressTextView);
        legalAddressCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyLegalAddressTextView);
        logoOrPhotoCaption = (TextView) findViewById(R.id.talvovanRegisterCompanyLogoTextView);

        captions.add(countryCaption);
        captions.add(regionCaption);
        captions.add(provinceCaption);
        captions.add(cityCaption);
        captions.add(streetAddressCaption);
        captions.add(typeCaption);
        captions.add(nameCaption);
        captions.add(innCaption);
        captions.add(kppCaption);
        captions.add(descriptionCaption);
        captions.add(phoneCaption);
        captions.add(faxCaption);
        captions.add(emailCaption);
        captions.add(websiteCaption);
        captions.add(postAddressCaption);
        captions.add(legalAddressCaption);
        captions.add(logoOrPhotoCaption);

        // Captions 0–3 (country to city), 5–7 (type, name, INN) and 9 (description) keep their
        // layout colour. Caption 4 (street address), 8 (KPP) and 10 onward are forced to black.
        // Reordering the add calls above changes which captions keep their colour.
        for (int i = 0; i < captions.size(); i++) {
            boolean leaveRedColor = (i < 4) || ((i >= 5) && (i <= 7)) || (i == 9);
            setFontToTextView(captions.get(i), defaultFontSizeInSP, leaveRedColor);
        }
        // The plus sign and its caption next to the country-code edit are styled here because they
        // are not in the captions list, so they get no width adjustment.
        setFontToTextView((TextView) findViewById(R.id.talvovanRegisterCompanyPhonePlusText), defaultFontSizeInSP, false);
        setFontToTextView((TextView) findViewById(R.id.talvovanRegisterCompanyPhonePlusCaptionText), defaultFontSizeInSP, false);

        streetAddressValue = (EditText) findViewById(R.id.talvovanRegisterCompanyStreetAddressEditText);
        nameValue = (EditText) findViewById(R.id.talvovanRegisterCompanyNameEditText);
        innValue = (EditText) findViewById(R.id.talvovanRegisterCompanyInnEditText);
        kppValue = (EditText)findViewById(R.id.talvovanRegisterCompanyKppEditText);
        descriptionValue = (EditText) findViewById(R.id.talvovanRegisterCompanyDescriptionEditText);
        phoneValue = (EditText) findViewById(R.id.talvovanRegisterCompanyPhoneEditText); //здесь собирается все
        faxValue = (EditText) findViewById(R.id.talvovanRegisterCompanyFaxEditText);
        emailValue = (EditText) findViewById(R.id.talvovanRegisterCompanyEmailEditText);
        websiteValue = (EditText) findViewById(R.id.talvovanRegisterCompanySiteEditText);
        postAddressValue = (EditText) findViewById(R.id.talvovanRegisterCompanyPostAddressEditText);
        legalAddressValue = (EditText) findViewById(R.id.talvovanRegisterCompanyLegalAddressEditText);

        //установка шрифтов
        FontController.setFontToChild(streetAddressValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(nameValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(innValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(kppValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(descriptionValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(phoneValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(faxValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(emailValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(websiteValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(postAddressValue, this, defaultFontSizeInSP);
        FontController.setFontToChild(legalAddressValue, this, defaultFontSizeInSP);

        //редакты телефона: ширина каждого считается по шрифтовой длине нужного числа символов,
        //подписи под ними получают ту же ширину
        phoneCountryCodeInfoText = (TextView) findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeText);
        phoneOperatorCodeInfoText = (TextView) findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeText);
        phoneNumberInfoText = (TextView) findViewById(R.id.talvovanRegisterCompanyPhoneNumberText);
        phoneAddNumberInfoText = (TextView) findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberText);

        // Hint captions under the phone edits use 70% of the base size; with a 16 sp base that is
        // 11.2 sp.
        setFontToTextView(phoneCountryCodeInfoText, defaultFontSizeInSP*0.7f, false);
        setFontToTextView(phoneOperatorCodeInfoText, defaultFontSizeInSP*0.7f, false);
        setFontToTextView(phoneNumberInfoText, defaultFontSizeInSP*0.7f, false);
        setFontToTextView(phoneAddNumberInfoText, defaultFontSizeInSP*0.7f, false);

        phoneCountryCodeEdit = (EditText) findViewById(R.id.talvovanRegisterCompanyPhoneCountryCodeEdit);
        phoneOperatorCodeEdit = (EditText) findViewById(R.id.talvovanRegisterCompanyPhoneOperatorCodeEdit);
        phoneNumberEdit = (EditText) findViewById(R.id.talvovanRegisterCompanyPhoneNumberEdit);
        phoneAddNumberEdit = (EditText) findViewById(R.id.talvovanRegisterCompanyPhoneAddNumberEdit);

        // Background and font are set before the width step below, because
        // setWidthToEditAndCaption measures with each edit's current text size.
        setFontBgToEdit(phoneCountryCodeEdit);
        setFontBgToEdit(phoneOperatorCodeEdit);
        setFontBgToEdit(phoneNumberEdit);
        setFontBgToEdit(phoneAddNumberEdit);

        // The edits are sized to fit 4, 4, 10 and 4 digits. Only the last one is flagged, so its
        // caption wraps its content and its parent row takes the remaining weight instead of a
        // fixed width.
        setWidthToEditAndCaption(phoneCountryCodeEdit, phoneCountryCodeInfoText, 4, false);
        setWidthToEditAndCaption(phoneOperatorCodeEdit, phoneOperatorCodeInfoText, 4, false);
        setWidthToEditAndCaption(phoneNumberEdit, phoneNumberInfoText, 10, false);
        setWidthToEditAndCaption(phoneAddNumberEdit, phoneAddNumberInfoText, 4, true);

        //кнопка для загрузки логотипа или фотографии
        loadLogoOrPhotoText = (TextView) findViewById(R.id.talvovanRegisterCompanyLogoLoadText);
        loadLogoOrPhotoText.setOnClickListener(this);
        setFontToTextView(loadLogoOrPhotoText, defaultFontSizeInSP, false);
        // White is set after setFontToTextView, which has just forced the text to black.
        loadLogoOrPhotoText.setTextColor(Color.parseColor("#FFFFFF"));

        //кнопки формы
        btnOkText = (TextView) findViewById(R.id.talvovanRegisterCompanyOkText);
        btnCancelText = (TextView) findViewById(R.id.talvovanRegisterCompanyCancelText);

        invalidateTextViewBtn(btnOkText, TALVOVAN_BTN_OK_COLOR);
        invalidateTextViewBtn(btnCancelText, TALVOVAN_BTN_CANCEL_COLOR);

        btnOkText.setOnClickListener(this);
        btnCancelText.setOnClickListener(this);

        previewLayout = (LinearLayout) findViewById(R.id.talvovanRegisterCompanyLogoPreviewLayout);
        previewImg = (ImageView) findViewById(R.id.talvovanRegisterCompanyLogoPreviewImg);
        deletePreviewImg = (TextView) findViewById(R.id.talvovanRegisterCompanyLogoPreviewDeleteText);
        // The preview starts hidden; onActivityResult shows it once an image has been decoded.
        previewLayout.setVisibility(View.GONE);
        deletePreviewImg.setOnClickListener(this);
        setFontToTextView(deletePreviewImg, defaultFontSizeInSP, false);

        countryLineLayout = (LinearLayout) findViewById(R.id.talvovanRegisterCompanyCountryLayout);
        regionLineLayout = (LinearLayout) findViewById(R.id.talvovanRegisterCompanyRegionLayout);
        provinceLineLayout = (LinearLayout) findViewById(R.id.talvovanRegisterCompanyProvinceLayout);
        cityLineLayout = (LinearLayout) findViewById(R.id.talvovanRegisterCompanyCityLayout);
        typeLineLayout = (LinearLayout) findViewById(R.id.talvovanRegisterCompanyTypeLayout);

        // The returned value is the index of the option marked selected, which becomes the default
        // country below.
        int selected_country_pos = fillCountriesValues();
        // Rows below the country stay hidden until the server returns regions; this call also
        // empties the phone country code.
        hideRegionsAndNext(); //пока не заполнен первый спинер - следующие не нужны

        //здесь заодно сделаем метод для спиннеров, чтобы добавлять стиль шрифта
        //это здесь и для всех остальных спиннеров

        countriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countriesCaptions)
        {
            // All five adapters style their views the same way: white background, no ellipsis, the
            // app typeface and the base size. convertView is returned only if the superclass gives
            // back null.
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);

                //меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;
            }

            // Drop-down rows may wrap onto several lines and get 5 dp of top and bottom padding
            // with no left padding, so long names stay readable.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);

                int padding = FontController.getPixelsFromDP(5, RegisterCompanyActivity.this);
                // меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, padding, tv.getPaddingRight(), padding);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;

            }
            // Every position is selectable, the leading placeholder included; placeholders are
            // stopped by the id checks in the select methods rather than by the adapter.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        countriesSpinner = (Spinner) findViewById(R.id.talvovanRegisterCompanyCountrySpinner);
        countriesSpinner.setAdapter(countriesAdapter);
        // Any country selection, including the first one after setSelection, restarts the chain:
        // the handler hides the lower rows before asking for regions.
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    selectCountryByPosition(position);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // If no option carried a selected attribute, this is position 0, the placeholder entry.
        countriesSpinner.setSelection(selected_country_pos); //здесь появится страна, выбранная по умолчанию
        //после выбора страны запрашивается список регионов и подставляется телефонный код страны

        //далее здесь будет идти определение остальных адаптеров

        regionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionsCaptions)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);

                //меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);

                int padding = FontController.getPixelsFromDP(5, RegisterCompanyActivity.this);
                // меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, padding, tv.getPaddingRight(), padding);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;

            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        regionsSpinner = (Spinner) findViewById(R.id.talvovanRegisterCompanyRegionSpinner);
        regionsSpinner.setAdapter(regionsAdapter);
        // A region selection requests either districts or cities, depending on the country
        // selected at that moment.
        regionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    selectRegionByPosition(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        //далее спиннер провинций

        provincesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provincesCaptions)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);

                //меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);

                int padding = FontController.getPixelsFromDP(5, RegisterCompanyActivity.this);
                // меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, padding, tv.getPaddingRight(), padding);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;

            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };

        provincesSpinner = (Spinner) findViewById(R.id.talvovanRegisterCompanyProvinceSpinner);
        provincesSpinner.setAdapter(provincesAdapter);
        // A district selection is acted on only for country id 2, and only while a region row is
        // visible with a region selected.
        provincesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    selectProvinceByPosition(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        //и здесь спиннер городов

        citiesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, citiesCaptions)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);

                //меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);

                int padding = FontController.getPixelsFromDP(5, RegisterCompanyActivity.this);
                // меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, padding, tv.getPaddingRight(), padding);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;

            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        // The city spinner has no selection listener; its value is read only when the form is
        // submitted.
        citiesSpinner = (Spinner) findViewById(R.id.talvovanRegisterCompanyCitySpinner);
        citiesSpinner.setAdapter(citiesAdapter);

        //и в завершение спиннер типов предприятия

        fillTypeValues();
        typesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, typesCaptions)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);

                //меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) {
                    return convertView;
                }
                TextView tv = (TextView) v;
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);

                int padding = FontController.getPixelsFromDP(5, RegisterCompanyActivity.this);
                // меняем шрифт на тот, что надо нам
                FontController.setDefaultTypefaceToView(tv, RegisterCompanyActivity.this);
                tv.setPadding(0, padding, tv.getPaddingRight(), padding);
                FontController.setTextSizeToView(tv, defaultFontSizeInSP);

                return tv;
            }
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
        typesSpinner = (Spinner) findViewById(R.id.talvovanRegisterCompanyTypeSpinner);
        // Like the city spinner, the type spinner is read only at submit time.
        typesSpinner.setAdapter(typesAdapter);

        //cоздаю массив ошибочных параметров
        putWrongParam("country_id", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongCountryText));
        // Tags registered in this block are the server's parameter names. fillWrongParams matches
        // error keys against them exactly, so a key not registered here is only logged.
        // Registration order decides which error the form scrolls to.
        putWrongParam("region_id", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongRegionText));
        putWrongParam("region_part_id", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongProvinceText));
        putWrongParam("city_id", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongCityText));
        putWrongParam("actual_address", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongStreetAddressText));
        putWrongParam("company_type", (TextView)findViewById(R.id.talvovanRegisterCompanyWrongTypeText));
        // Three name-related tags share one message view, so their messages stack in it, one per
        // line.
        TextView wrongName = (TextView) findViewById(R.id.talvovanRegisterCompanyWrongNameText);
        putWrongParam("unique_name", wrongName);
        putWrongParam("full_name", wrongName);
        putWrongParam("title", wrongName);
        putWrongParam("inn", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongInnText));
        putWrongParam("kpp", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongKppText));
        putWrongParam("description", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongDescriptionText));
        putWrongParam("phones", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongPhoneText));
        putWrongParam("fax", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongFaxText));
        putWrongParam("emails", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongEmailText));
        putWrongParam("website", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongSiteText));
        putWrongParam("post_address", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongPostAddressText));
        putWrongParam("legal_address", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongLegalAddressText));
        putWrongParam("logo", (TextView) findViewById(R.id.talvovanRegisterCompanyWrongLogoText));

        // The form starts with every error row emptied and hidden.
        hideAllWrongParams();

        // Caption widths are set last, after all caption styling, because they are measured from
        // the styled text.
        invalidateCaptions();
    }

    /**
     * Turns a TextView into a coloured button: app font, a rounded background copied from a shared
     * drawable and recoloured, centred white text, 10 dp vertical padding and weight 1 in a
     * LinearLayout. A null view or colour leaves the view unchanged.
     */
    public void invalidateTextViewBtn(TextView tv, String color) //color - это "#rrggbb"
    {
        if ((tv == null) || (color == null)) {
            return;
        }

        setFontToTextView(tv, defaultFontSizeInSP, false);

        //фон кнопки со скругленными углами, перекрашенный в нужный цвет
        Drawable dr = ResImages.safeGetDrawableFromResById(this, R.drawable.create_talvovan_community_btn_more_rounded);
        // The drawable is set as the background first, then its constant state is cloned and
        // mutated, so recolouring affects only this view and not other users of the same resource.
        // The cast requires the resource to be a GradientDrawable. A null resource skips
        // recolouring and the view keeps its previous background.
        if (dr != null) {
            OldCompat.setBackground(tv, dr);

            Drawable new_dr;
            new_dr = tv.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable)new_dr).setColor(Color.parseColor(color));
            OldCompat.setBackground(tv, new_dr);
        }

        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Weight 1 with wrap width lets buttons in the same LinearLayout row split the spare width
        // equally; these params replace whatever the layout file set.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1.f;

        int paddingV = FontController.getPixelsFromDP(10, this);
        tv.setPadding(0, paddingV, 0, paddingV);

        tv.setLayoutParams(params);

        tv.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Leaves the view unchanged if it has no layout params yet.
     */
    public void setWidthToTextView(TextView tv, int width)
    {
        if (tv == null) {
            return;
        }
        ViewGroup.LayoutParams params = tv.getLayoutParams();
        if (params != null) {
            params.width = width;
            tv.setLayoutParams(params);
        }
    }

    /**
     * Asks the view to measure itself and returns the measured width, or 0 for a null view.
     */
    public int getTextViewWidth(TextView tv)
    {
        if (tv == null) {
            return 0;
        }
        tv.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return tv.getMeasuredWidth();
    }

    /**
     * Returns the widest caption width, capped at max_possible_width, and stops as soon as the cap
     * is reached. If nothing measures wider than 0, the cap itself is returned so captions still
     * get a usable width. Example: captions measuring 120, 310 and 250 px with a cap of 360 give
     * 310; with a cap of 300, the second caption already returns 300.
     */
    public int getMaxWidthOfCaptions(int max_possible_width)
    {
        int max_width = 0;
        for (int i = 0; i < captions.size(); i++)
        {
            int w = getTextViewWidth(captions.get(i));
            if (w > max_width) {
                max_width = w;
            }
            if (max_width >= max_possible_width) {
                return max_possible_width;
            }
        }
        if (max_width <= 0) {
            return max_possible_width;
        }
        return max_width;
    }

    /**
     * Gives all captions one common width so the value column lines up. The limit is 40% of the
     * available screen width minus 10 dp on each side: on a 1000 px screen where 10 dp is 20 px,
     * that is 400 − 40 = 360 px.
     */
    public void invalidateCaptions()
    {
        int max_width_for_captions = (int) (getAvailableScreenSize().x * 0.4f) -(FontController.getPixelsFromDP(10, this)*2); //LPadding и RPadding
        int max_text_width_in_pixels = getMaxWidthOfCaptions(max_width_for_captions);
        for (int i = 0; i < captions.size(); i++) {
            setWidthToTextView(captions.get(i), max_text_width_in_pixels);
        }
    }

    //**************************************************************************
    //  override methods

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Screen width can change with orientation, so caption widths are recomputed. This runs
        // only when the system delivers the change to this activity instead of recreating it.
        invalidateCaptions();
    }

    // запрос на камеру и галерею

    private static final int RCA_REQ_IMG_CAMERA = 5566;
    /**
     * These codes tell results apart in onActivityResult and onRequestPermissionsResult. The
     * camera code is also handed to CameraUtils and ImagesFromIntentCollector along with the
     * capture.
     */
    private static final int RCA_REQ_IMG_GALLERY = 160;
    private static final int RCA_REQ_PERMS = 159;

    /**
     * Prepares a file and a Uri for the camera to write into, then launches the capture intent.
     * Any failure before launch shows a dialog or toast and returns; the image itself is collected
     * in onActivityResult under RCA_REQ_IMG_CAMERA.
     */
    private void openCamera() {
        RVSLog.logInfo("RCA", "before openCamera");

        File imgFile = CameraUtils.createFileForRequestCode(RCA_REQ_IMG_CAMERA);
        if (imgFile == null) {
            RVSLog.logInfo("RCA", "! openCamera failed - no file!");
            DialogActivity.showDialogForActivity(this,
                    new DialogInfo("Новая организация",
                    "Не удалось создать файл для изображения", Gravity.NO_GRAVITY),
                    null, false);
            return;
        }
        Uri imgFileUri = CameraUtils.getUriForImgFile(imgFile);
        if (imgFileUri == null) {
            RVSLog.logError("RCA", "! openCamera failed - no uri for file!");
            DialogActivity.showDialogForActivity(this,
                    new DialogInfo("Новая организация",
                            "Не удалось создать получить ссылку для изображения",
                            Gravity.NO_GRAVITY),
                    null, false);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //если старые версии - тогда проверяю по данному методу
        boolean is_valid = RVS.isVersionValid(30);
        // When RVS.isVersionValid(30) holds, the intent is launched without looking for a handler;
        // otherwise a null resolveActivity result stops the launch with a toast.
        if (!is_valid) {
            is_valid = takePictureIntent.resolveActivity(getPackageManager()) != null;
        }
        if (!is_valid) {
            RVSLog.logError("RCA", "! openCamera failed !");
            Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            return;
        }

        // EXTRA_OUTPUT makes the camera write the full picture to the prepared Uri instead of
        // returning a thumbnail in the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgFileUri);
        safeStartIntentForResult(this, takePictureIntent, RCA_REQ_IMG_CAMERA, "rca:openCamera");
    }

    /**
     * Offers a chooser built around a GET_CONTENT request for any image, with an ACTION_PICK on
     * the external image store added as an extra choice; both kinds of result arrive under
     * RCA_REQ_IMG_GALLERY.
     */
    private void openGallery() {
        RVSLog.logInfo("RCA", "before openGallery");

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Выбрать изображение");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        safeStartIntentForResult(this, chooserIntent, RCA_REQ_IMG_GALLERY, "rca:openGallery");
    }

    // результаты запроса прав

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Other request codes, or a failing RVS.isVersionValid(16), go to the base class. For this
        // code the permission is checked again rather than read from grantResults, and the gallery
        // opens only if the permission is now granted.
        if ((requestCode != RCA_REQ_PERMS) || (!RVS.isVersionValid(16))) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        }
        else {
            DialogActivity.showDialogForActivity(this,
                    new DialogInfo("Новая организация", "Не удалось получить права для чтения файлов", Gravity.NO_GRAVITY),
                    null, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results and unknown request codes give a non-positive type and are ignored
        // without a message; 1 means gallery, 2 means camera.
        int type_of_request = getTypeOfImageRequesByCodeAndResult(requestCode, resultCode);
        if (type_of_request <= 0) {
            return;
        }

        HashMap<Object, String> images = new HashMap<>();
        // The collector fills a map from image Uri to MIME type; the boolean marks a camera
        // result, and the camera request code is passed along with it.
        int images_count = ImagesFromIntentCollector.collectImagesFromIntent(this, images, data, (type_of_request == 2), RegisterCompanyActivity.RCA_REQ_IMG_CAMERA);
        if (images_count < 0) { //не удалось собрать изображения

            DialogActivity.showDialogForActivity(this, new DialogInfo("Новая организация", "Не удалось получить изображение", Gravity.NO_GRAVITY), null, false);
            return;
        }

        // Only one collected image is used, even if several were returned; the map has no defined
        // order, so with several images any one of them may be taken.
        Uri uri = (Uri) images.keySet().iterator().next();
        if (uri == null) {
            return;
        }
        String mime_type = images.get(uri);
        if (mime_type == null) {
            return;
        }

        try
        {
            // The image is decoded here only for the preview. The upload task opens the same Uri
            // again later, so the content must stay readable until the form is sent.
            InputStream stream = getContentResolver().openInputStream(uri);
            if (stream == null) {
                return;
            }
            Bitmap bmp = BitmapFactory.decodeStream(stream);
            // The downscale keeps the aspect ratio so the longer side equals maxSide, the larger
            // of the default image width and height. Example: a 4000×3000 photo with maxSide 800
            // becomes 800×600, since 3000·800/4000 = 600; a 3000×4000 portrait becomes 600×800.
            // Images already within maxSide stay as decoded.
            int maxSide = Math.max(ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);
            int h = bmp.getHeight();
            int w = bmp.getWidth();
            if (Math.max(h, w) > maxSide)
            {
                if (w > h)
                {
                    h = (h * maxSide) / w;
                    w = maxSide;
                }
                else
                {
                    w = (w * maxSide) / h;
                    h = maxSide;
                }
                bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
            }
            if (bmp == null) {
                return;
            }
            BitmapDrawable dr = new BitmapDrawable(getResources(), bmp);

            //дальше сохраняем данные для отправки
            avatarMimeType = mime_type;
            // The Uri and type are stored only after decoding succeeds, so an unreadable image
            // leaves any earlier choice in place.
            avatarUrl = uri;

            //далее делаем показ лейаутов
            if (loadLogoOrPhotoText != null) {
                // The preview replaces the load button; the delete action reverses this.
                loadLogoOrPhotoText.setVisibility(View.GONE);
            }
            if (previewLayout != null)
            {
                if (previewImg != null) {
                    previewImg.setImageDrawable(dr);
                }
                previewLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            // Any failure while opening or decoding ends quietly, with no dialog and no change to
            // the stored image.
            return;
        }
    }

    //**************************************************************************
    //  non-override methods

    public void fillTypeValues()
    {
        // Rebuilds the type list from an embedded option list. Each option's value attribute
        // becomes the id and its text the caption. The first option has value 0, which
        // addValueFromViewForTag sends as an empty company_type. Clearing first means a repeated
        // call does not duplicate entries.
        typesValues.clear();
        typesCaptions.clear();

        // Display order follows this string, but it is the value attribute, not the position, that
        // is sent to the server.
        String options = "\n" +
                "    <option value=\"0\" label=\"Выберите тип предприятия\">Выберите тип предприятия</option>\n" +
                "    <option value=\"1\" label=\"ИП (Индивидуальный предприниматель)\">ИП (Индивидуальный предприниматель)</option>\n" +
                "    <option value=\"15\" label=\"Адвокат\">Адвокат</option>\n" +
                "    <option value=\"16\" label=\"Нотариус\">Нотариус</option>\n" +
                "    <option value=\"2\" label=\"ООО (Общество с ограниченной ответственностью)\">ООО (Общество с ограниченной ответственностью)</option>\n" +
                "    <option value=\"3\" label=\"АО (Акционерное общество)\">АО (Акционерное общество)</option>\n" +
                "    <option value=\"5\" label=\"ПАО (Публичное акционерное общество)\">ПАО (Публичное акционерное общество)</option>\n" +
                "    <option value=\"6\" label=\"ГУП (Государственное унитарное предприятие)\">ГУП (Государственное унитарное предприятие)</option>\n" +
                "    <option value=\"7\" label=\"ФГУП (Федеральное государственное унитарное предприятие)\">ФГУП (Федеральное государственное унитарное предприятие)</option>\n" +
                "    <option value=\"8\" label=\"ГОУ (Государственное образовательное учреждение)\">ГОУ (Государственное образовательное учреждение)</option>\n" +
                "    <option value=\"12\" label=\"ГКФХ (Глава крестьянского фермерского хозяйства)\">ГКФХ (Глава крестьянского фермерского хозяйства)</option>\n" +
                "    <option value=\"13\" label=\"КФХ (Крестьянское фермерское хозяйство)\">КФХ (Крестьянское фермерское хозяйство)</option>\n" +
                "    <option value=\"9\" label=\"Филиал\">Филиал</option>\n" +
                "    <option value=\"10\" label=\"Представительство\">Представительство</option>\n" +
                "    <option value=\"11\" label=\"Другая организационно-правовая форма\">Другая организационно-правовая форма</option>\n" +
                "    <option value=\"14\" label=\"ОАО (форма выведена в 2014г.)\">ОАО (форма выведена в 2014г.)</option>\n" +
                "    <option value=\"4\" label=\"ЗАО (форма выведена в 2014г.)\">ЗАО (форма выведена в 2014г.)</option>\n";

        SimpleXML xml = new SimpleXML(options);
        while (xml.next())
        {
            String value_str = xml.getAttrValue("value", "");
            int value = StringEx.strToInt(value_str, -1);
            putTypeInfo(xml.getValueClosedTag(), value);
        }
    }

    /**
     * Rebuilds the country list from an embedded option list and returns the position of the
     * option with a selected attribute, or 0 if none has one. Each option gives a caption (its
     * text), an id (value) and a dial code (data-code). In the list as written, the second option
     * is the one marked selected, so the method returns 1.
     */
    public int fillCountriesValues()
    {
        countriesValues.clear();
        countriesCaptions.clear();
        countriesCodes.clear();

        int last_selected_pos = 0;

        // The value attribute is the country id, sent as country_id and used in the region
        // request; data-code fills the phone country code after the plus is removed.
        String options = "" +
                "    \t\t\t<option value=\"\">Выберите страну</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n" +
                "    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>";

        //запоминаем позицию страны, помеченной как выбранная, чтобы сделать ее выбором по умолчанию

        SimpleXML xml = new SimpleXML(options);
        // xml_indx counts every option read, the placeholder included, so it equals the option's
        // position in countriesCaptions.
        int xml_indx = 0;
        while (xml.next())
        {
            String country_code = xml.getAttrValue("data-code", "");
            String value_str = xml.getAttrValue("value", "");
            int value = StringEx.strToInt(value_str, -1);
            // Only the presence of selected matters, not its value; if several options were
            // marked, the last one wins.
            String selected = xml.getAttrValue("selected", null);
            boolean has_selected = selected != null;
            String tag_name = xml.getValueClosedTag();
            if (has_selected) {
                last_selected_pos = xml_indx;
            }
            putCountryInfo(tag_name, value, country_code);
            xml_indx++;
        }
        return last_selected_pos;
    }

    /**
     * Appends the caption to the spinner list and keys the id and dial code by that caption; a
     * duplicate caption adds a second spinner entry but overwrites the first one's id and code.
     */
    public void putCountryInfo(String caption, int value, String code)
    {
        countriesCaptions.add(caption);
        countriesValues.put(caption, value);
        countriesCodes.put(caption, code);
    }

    /**
     * Same pattern as putCountryInfo for organisation types, without a dial code.
     */
    public void putTypeInfo(String caption, int value)
    {
        typesCaptions.add(caption);
        typesValues.put(caption, value);
    }

    /**
     * Hides the region, district and city rows and empties the phone country code. The lists
     * behind those rows are kept, but getGeographicItemCurrValue ignores hidden rows, so their old
     * values are not submitted.
     */
    public void hideRegionsAndNext()
    {
        if (regionLineLayout != null) {
            regionLineLayout.setVisibility(View.GONE);
        }
        if (provinceLineLayout != null) {
            provinceLineLayout.setVisibility(View.GONE);
        }
        if (cityLineLayout != null) {
            cityLineLayout.setVisibility(View.GONE);
        }

        //для телефона - сделаем пустой phoneCountryCodeEdit
        fillPhones("");
    }

    /**
     * Used after a region change: the district and city rows are hidden, while the region row and
     * the phone code stay.
     */
    public void hideProvincesAndNext()
    {
        if (provinceLineLayout != null) {
            provinceLineLayout.setVisibility(View.GONE);
        }
        if (cityLineLayout != null) {
            cityLineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used after a district change, since only the city row depends on it.
     */
    public void hideCities()
    {
        if (cityLineLayout != null) {
            cityLineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a country choice. Lower rows are hidden first, so a failed or empty lookup leaves
     * only the country row. The phone code is filled only for a positive id; otherwise it stays
     * empty from hideRegionsAndNext. A positive id then requests that country's regions, and
     * fillRegions runs with the result on success. Any exception, such as a position outside the
     * list, ends the call silently.
     */
    public void selectCountryByPosition(int position)
    {
        try
        {
            hideRegionsAndNext(); // прячем все, что зависело от прошлого выбора

            String caption = countriesCaptions.get(position); // получу сам текст страны
            if ((caption == null) || (caption.length() <= 0)) {
                return;
            }
            Integer id = countriesValues.get(caption); // получу  id страны

            String code = countriesCodes.get(caption); // получу телефонный код страны
            if (code != null) {
                // Example: a data-code of +375 becomes 375 in the country-code edit.
                code = code.replace("+", "");
            }

            if ((id == null) || (id <= 0)) {
                return;
            }
            int intVal = id;
            fillPhones(code); // подставляю телефонный код страны без плюса (например 7)
            // здесь теперь происходит запрос с нужным адресом на список регионов
            String url_for_caption = "https://reg.portal.example/local/region?country=__COUNTRY_ID__".replace("__COUNTRY_ID__", String.valueOf(intVal));
            // The listener runs only when the task parsed a list; on failure the region row simply
            // stays hidden.
            new getGeographicItemsTask(url_for_caption, new RegisterCompanyActivity.GetGeographicItemsListener() {
                @Override
                public void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> values, int selected_index)
                {
                    fillRegions(captions, values, selected_index);
                }
            }).execute();
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Handles a region choice. The country is read from its spinner at this moment: for id 2 the
     * district list is requested and later passed to fillProvinces, and for any other country the
     * city list goes straight to fillCities. show_provinces is captured as a local, so the
     * callback follows the decision made here even if the country changes before the reply
     * arrives.
     */
    public void selectRegionByPosition(int position)
    {
        try
        {
            hideProvincesAndNext(); // прячем все, что зависело от прошлого выбора

            String caption = regionsCaptions.get(position); // получу сам текст региона
            if ((caption == null) || (caption.length() <= 0)) {
                return;
            }

            int current_country_id = getCurrentCountryId(); // от страны зависит, что запрашивать дальше

            Integer id = regionsValues.get(caption); // получу  id для данного региона
            if ((id == null) || (id <= 0)) {
                return;
            }
            int intVal = id;

            // для России запрашиваются районы, для остальных стран - сразу города
            String url_for_caption = "";
            boolean is_russian = (current_country_id == 2); //2 это код России
            if (is_russian) {
                url_for_caption = "https://reg.portal.example/local/region_part?region=__REGION_ID__".replace("__REGION_ID__", String.valueOf(intVal));
            }
            else {
                url_for_caption = "https://reg.portal.example/local/sity?region=__REGION_ID__&old=0".replace("__REGION_ID__", String.valueOf(intVal));
            }
            boolean show_provinces = is_russian;
            new getGeographicItemsTask(url_for_caption, new RegisterCompanyActivity.GetGeographicItemsListener() {
                @Override
                public void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> values, int selected_index) {
                    if (show_provinces) { //для России заполняем районы
                        fillProvinces(captions, values, selected_index);
                    }
                    else { //а иначе сразу города
                        fillCities(captions, values, selected_index);
                    }
                }
            }).execute();
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Handles a district choice, which applies only under country id 2 with a visible, selected
     * region. The city request carries both the region id and the district id, and the result goes
     * to fillCities.
     */
    public void selectProvinceByPosition(int position)
    {
        try
        {
            hideCities(); // прячем города, если они успели появиться

            int current_region_id = getCurrentRegionId(); // получаем выбранный регион
            if (current_region_id <= 0) { //регион не выбран - дальше не идем
                return;
            }

            int current_country_id = getCurrentCountryId(); // районы есть только для России (id 2)
            if (current_country_id != 2) {
                return;
            }

            String caption = provincesCaptions.get(position);
            if ((caption == null) || (caption.length() <= 0)) {
                return;
            }

            Integer id = provincesValues.get(caption); //ищем id района
            if ((id == null) || (id <= 0)) {
                return;
            }
            int intVal = id;

            // здесь теперь происходит запрос с нужным адресом на список городов
            String url_for_caption = "https://reg.portal.example/local/sity?region=__REGION_ID__&region_part=__REGION_PART_ID__".replace("__REGION_ID__", String.valueOf(current_region_id)).replace("__REGION_PART_ID__", String.valueOf(intVal));
            new getGeographicItemsTask(url_for_caption, new RegisterCompanyActivity.GetGeographicItemsListener() {
                @Override
                public void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> values, int selected_index) {
                    fillCities(captions, values, selected_index);
                }
            }).execute();
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Resolves a position to an id through the caption at that position. It returns -1 for a
     * negative or out-of-range position, empty inputs or a caption missing from the map. Example:
     * position 2 with captions A, B, C and C mapped to 17 gives 17.
     */
    public int getIdForPosition(int position, ArrayList<String> captions, HashMap<String, Integer> values)
    {
        int result = -1;
        if ((position < 0) || (captions == null) || (captions.size() == 0) || (values == null) || (values.size() == 0)) {
            return result;
        }
        try
        {
            Integer tmp = values.get(captions.get(position));
            if (tmp == null) {
                return result;
            }
            result = tmp;
        }
        catch (Exception ex) {
            return result;
        }
        return result;
    }

    /**
     * Reads the id behind the spinner's current item, but only while the row is visible: a GONE
     * row, a missing spinner, empty lists, no selection or an unknown caption all give -1. Because
     * of this, hiding a row is enough to drop its level from the submitted parameters.
     */
    public int getGeographicItemCurrValue(LinearLayout layout, Spinner spinner, ArrayList<String> captions, HashMap<String, Integer> values)
    {
        int result = -1;
        if ((layout == null) || (layout.getVisibility() == View.GONE)) {
            return result;
        }
        if (spinner == null) {
            return result;
        }
        if ((captions.size() == 0) || (values.size() == 0)) {
            return result;
        }
        Object current_selected_item = spinner.getSelectedItem();
        if (current_selected_item == null) {
            return result;
        }
        Integer tmp = values.get(current_selected_item.toString());
        if (tmp == null) {
            return result;
        }
        result = tmp;
        return result;
    }

    public int getCurrentCountryId()
    {
        return getGeographicItemCurrValue(countryLineLayout, countriesSpinner, countriesCaptions, countriesValues);
    }

    public int getCurrentRegionId()
    {
        return getGeographicItemCurrValue(regionLineLayout, regionsSpinner, regionsCaptions, regionsValues);
    }

    public int getCurrentRegionPartId()
    {
        return getGeographicItemCurrValue(provinceLineLayout, provincesSpinner, provincesCaptions, provincesValues);
    }

    public int getCurrentCityId()
    {
        return getGeographicItemCurrValue(cityLineLayout, citiesSpinner, citiesCaptions, citiesValues);
    }

    public int getCompanyTypeId()
    {
        return getGeographicItemCurrValue(typeLineLayout, typesSpinner, typesCaptions, typesValues);
    }

    /**
     * Installs a fetched region list. An empty or null result hides the region row and everything
     * below and clears the region data. Otherwise the shared lists are refilled in place, the
     * adapter is notified and the row is shown. Spinner reports no selection when the position is
     * unchanged, so an unchanged position calls selectRegionByPosition directly; for example,
     * going from 0 to 0 would otherwise fire nothing and stall the chain.
     */
    public void fillRegions(ArrayList<String> captions, HashMap<String, Integer> values, int selectedPosition)
    {
        if ((captions == null) || (captions.size() == 0) || (values == null) || (values.size() == 0)) {
            hideRegionsAndNext();
            regionsCaptions.clear();
            regionsValues.clear();
            return;
        }
        if (regionsAdapter == null) {
            regionsCaptions.clear();
            regionsValues.clear();
            return;
        }
        regionsCaptions.clear();
        regionsCaptions.addAll(captions);
        regionsValues.clear();
        regionsValues.putAll(values);
        regionsAdapter.notifyDataSetChanged();
        if (regionLineLayout != null) {
            regionLineLayout.setVisibility(View.VISIBLE);
        }

        if (selectedPosition >= 0) {
            if (regionsSpinner != null) {
                int old_pos = regionsSpinner.getSelectedItemPosition();
                regionsSpinner.setSelection(selectedPosition);
                if (old_pos == selectedPosition)
                {
                    selectRegionByPosition(selectedPosition);
                }
            }
        }
    }

    /**
     * Same steps as fillRegions for the district level: an empty result hides districts and
     * cities, and an unchanged selected position calls selectProvinceByPosition directly.
     */
    public void fillProvinces(ArrayList<String> captions, HashMap<String, Integer> values, int selectedPosition)
    {
        if ((captions == null) || (captions.size() == 0) || (values == null) || (values.size() == 0)) {
            provincesCaptions.clear();
            provincesValues.clear();
            hideProvincesAndNext();
            return;
        }
        if (provincesAdapter == null) {
            provincesCaptions.clear();
            provincesValues.clear();
            return;
        }
        provincesCaptions.clear();
        provincesCaptions.addAll(captions);
        provincesValues.clear();
        provincesValues.putAll(values);
        provincesAdapter.notifyDataSetChanged();
        if (provinceLineLayout != null) {
            provinceLineLayout.setVisibility(View.VISIBLE);
        }

        if (selectedPosition >= 0) {
            if (provincesSpinner != null)
            {
                int old_pos = provincesSpinner.getSelectedItemPosition();
                provincesSpinner.setSelection(selectedPosition);
                if (old_pos == selectedPosition)
                {
                    selectProvinceByPosition(selectedPosition);
                }
            }
        }
    }

    /**
     * Installs a city list. No level follows cities, so a chosen position is only applied to the
     * spinner and nothing else is called.
     */
    public void fillCities(ArrayList<String> captions, HashMap<String, Integer> values, int selectedPosition)
    {
        if ((captions == null) || (captions.size() == 0) || (values == null) || (values.size() == 0)) {
            hideCities();
            citiesCaptions.clear();
            citiesValues.clear();
            return;
        }
        if (citiesAdapter == null) {
            citiesCaptions.clear();
            citiesValues.clear();
            return;
        }
        citiesCaptions.clear();
        citiesCaptions.addAll(captions);
        citiesValues.clear();
        citiesValues.putAll(values);
        citiesAdapter.notifyDataSetChanged();
        if (cityLineLayout != null) {
            cityLineLayout.setVisibility(View.VISIBLE);
        }

        if (selectedPosition >= 0) {
            if (citiesSpinner != null) {
                citiesSpinner.setSelection(selectedPosition);
            }
        }
    }

    /**
     * Sizes a phone edit to the rendered width of iCharsCount nines at the edit's text size, and
     * sizes its caption to match so each hint sits under its edit. A non-last edit gets a 5 dp
     * right margin, and its caption is widened by the same amount to cover the gap. Example: if
     * 9999 measures 60 px and 5 dp is 10 px, the edit is 60 px wide with a 10 px margin and its
     * caption is 70 px.
     */
    public void setWidthToEditAndCaption(EditText edit, TextView caption, int iCharsCount, boolean is_last)
    {
        if ((edit == null) || (caption == null) || (iCharsCount < 0)) {
            return;
        }

        TextPaint paint = new TextPaint();
        paint.setTextSize(edit.getTextSize());
        StringBuilder nines = new StringBuilder();
        for (int i = 0; i < iCharsCount; i++) {
            nines.append("9");
        }
        float width = paint.measureText(nines.toString(), 0, nines.length());

        int current_width = (int) width;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(current_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        int paddingInPixels = FontController.getPixelsFromDP(5, this);
        if (!is_last)
        {
            params.rightMargin = paddingInPixels;
            current_width += paddingInPixels;
        }
        edit.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(current_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (is_last) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The cast requires the caption to sit directly inside a LinearLayout; that parent
            // then gets weight 1 so the last caption takes the remaining row width.
            if (caption.getParent() != null)
            {
                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parentParams.weight = 1.f;
                ((LinearLayout)caption.getParent()).setLayoutParams(parentParams);
            }
        }
        caption.setLayoutParams(params);
    }

    /**
     * Gives a phone edit the app typeface and base size, the form's edit background and 5 dp left
     * padding; top, right and bottom padding are set to 0, replacing any padding from the
     * background.
     */
    public void setFontBgToEdit(EditText edit)
    {
        if (edit == null) {
            return;
        }

        FontController.setDefaultTypefaceToView(edit, this);
        FontController.setTextSizeToView(edit, defaultFontSizeInSP);
        edit.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        int paddingInPixels = FontController.getPixelsFromDP(5, this);
        edit.setPadding(paddingInPixels, 0, 0, 0);
    }

    /**
     * Writes the dial code, without the plus, into the country-code edit; a null code is replaced
     * by the empty default given to StringEx.strDef. hideRegionsAndNext passes an empty string.
     */
    public void fillPhones(String phoneCountryCode)
    {
        String new_val = StringEx.strDef(phoneCountryCode, "");
        if (phoneCountryCodeEdit != null) {
            phoneCountryCodeEdit.setText(new_val);
        }
    }

    /**
     * Adds a pair only when the map, name and value are all non-null; an empty string is a valid
     * value and is stored, as with parent_id.
     */
    public void addParamValue(HashMap<String, String> params, String paramName, String paramValue)
    {
        if (params == null) {
            return;
        }
        if ((paramName == null) || (paramValue == null)) {
            return;
        }

        params.put(paramName, paramValue);
    }

    /**
     * Builds the POST fields. Three fixed fields mark the record as a company with no parent.
     * Spinners add ids only when their rows are visible and an item resolves, and every present
     * edit adds its text, even when empty. The name edit is sent as title only, and phones comes
     * from phoneValue alone, not from the four split phone edits.
     */
    public HashMap<String, String> getCompanyParameters()
    {
        HashMap<String, String> params = new HashMap<>();

        addParamValue(params, "is_company", "1");
        addParamValue(params, "is_department", "0");
        addParamValue(params, "parent_id", "");

        //беру значения из спиннеров и редактов

        addValueFromViewForTag(countriesSpinner, "country_id", params);

        addValueFromViewForTag(regionsSpinner, "region_id", params);

        addValueFromViewForTag(provincesSpinner, "region_part_id", params);

        addValueFromViewForTag(citiesSpinner, "city_id", params);

        addValueFromViewForTag(typesSpinner, "company_type", params);

        addValueFromViewForTag(descriptionValue, "description", params);

        addValueFromViewForTag(phoneValue, "phones", params);

        addValueFromViewForTag(faxValue, "fax", params);

        addValueFromViewForTag(emailValue, "emails", params);

        addValueFromViewForTag(websiteValue, "website", params);

        addValueFromViewForTag(postAddressValue, "post_address", params);

        addValueFromViewForTag(legalAddressValue, "legal_address", params);

        addValueFromViewForTag(streetAddressValue, "actual_address", params);

        addValueFromViewForTag(innValue, "inn", params);

        addValueFromViewForTag(kppValue, "kpp", params);

        addValueFromViewForTag(nameValue, "title", params);

        return params;
    }

    /**
     * Returns the edit's current text, or null when the edit or its text is missing.
     */
    public String getValueFromEdit(EditText edit)
    {
        if (edit == null) {
            return null;
        }
        Editable editable = edit.getText();
        if (editable == null) {
            return null;
        }
        return editable.toString();
    }

    /**
     * The view type decides how a value is read. An EditText is stored as text, with null text
     * replaced by the empty default. For a Spinner the tag picks the current-id getter: -1 (hidden
     * row, nothing selected, unknown tag) leaves the field out, 0 (a placeholder) sends an empty
     * string, and a positive id is sent as decimal text. Example: a visible region row on its
     * placeholder gives region_id empty; a hidden district row gives no region_part_id.
     */
    public void addValueFromViewForTag(View v, String tag, HashMap<String, String> params)
    {
        if ((v == null) || (tag == null) || (params == null)) {
            return;
        }
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            String s = getValueFromEdit(e);
            String new_val = StringEx.strDef(s, "");
            params.put(tag, new_val);
        }
        else
        if (v instanceof Spinner) {
            int new_id = -1;
            switch (tag)
            {
                case "country_id":
                {
                    new_id = getCurrentCountryId();
                    break;
                }
                case "region_id":
                {
                    new_id = getCurrentRegionId();
                    break;
                }
                case "region_part_id":
                {
                    new_id = getCurrentRegionPartId();
                    break;
                }
                case "city_id":
                {
                    new_id = getCurrentCityId();
                    break;
                }
                case "company_type":
                {
                    new_id = getCompanyTypeId();
                    break;
                }
            }
            String new_val = null;
            if (new_id >= 0) {
                new_val = (new_id == 0) ? "" : String.valueOf(new_id);
            }
            if (new_val != null) {
                params.put(tag, new_val);
            }
        }
    }

    /**
     * Registers a message view for a server parameter. A TextView gets the app font and centred
     * red text; the tag is appended to the order list, mapped to the view, and the view is emptied
     * with its LinearLayout parent hidden. Empty tags and null views are ignored. A tag registered
     * twice appears twice in the order list, but the map keeps one view for it.
     */
    public void putWrongParam(String paramTag, View view)
    {
        if ((paramTag == null) || (paramTag.length() <= 0) || (view == null)) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            setFontToTextView(tv, defaultFontSizeInSP, true);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tv.setTextColor(Color.parseColor("#ff0000"));
        }
        wrongParamsTags.add(paramTag);
        wrongParamViews.put(paramTag, view);
        setWrongParamCaption(view, "");
    }

    /**
     * Empties every message view and hides its parent row when that parent is a LinearLayout;
     * fillWrongParams calls it first so messages from an earlier submit do not linger.
     */
    public void hideAllWrongParams()
    {
        if (wrongParamViews.size() == 0) {
            return;
        }
        for (View view : wrongParamViews.values())
        {
            if (view != null) {
                if (view instanceof TextView) {
                    ((TextView)view).setText("");
                }
                ViewParent parent = view.getParent();
                if ((parent != null) && (parent instanceof LinearLayout)) {
                    ((LinearLayout)parent).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A non-empty caption is appended to the view's existing text on a new line and the parent row
     * is shown; an empty or null caption clears the text and hides the row. Example: errors for
     * both title and full_name land on the shared name view as two lines.
     */
    public void setWrongParamCaption(View view, String caption)
    {
        if (view == null) {
            return;
        }
        if (!(view instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) view;
        ViewParent parent = view.getParent();
        boolean new_visibility = true;
        if ((caption != null) && (caption.length() != 0)) {
            String text = tv.getText().toString();
            if (text.length() > 0) {
                text += "\r\n" + caption;
            }
            else {
                text = caption;
            }
            tv.setText(text);
        }
        else {
            tv.setText("");
            new_visibility = false;
        }
        if ((parent != null) && (parent instanceof LinearLayout)) {
            ((LinearLayout)parent).setVisibility(new_visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scrolls to the row holding the message view of the tag at this position in registration
     * order; an index outside the list does nothing, including the -1 that fillWrongParams passes
     * when no key matched.
     */
    public void scrollToWrongParamByIndex(int index)
    {
        if (scrollView == null) {
            return;
        }
        if ((index < 0) || (index >= wrongParamsTags.size())) {
            return;
        }
        String tag = wrongParamsTags.get(index);
        View view = wrongParamViews.get(tag);
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (!(parent instanceof LinearLayout)) {
            return;
        }
        scrollToView((LinearLayout) parent, null);
    }

    /**
     * Replaces the shown errors with the server's per-field messages. Each key found among the
     * registered tags has its message appended to the matching view. The smallest registration
     * index among them is the scroll target, so the earliest registered field wins whatever the
     * map's order. Unknown keys are logged with their text and not shown.
     */
    public void fillWrongParams(HashMap<String, String> wrongParams)
    {
        hideAllWrongParams();
        if ((wrongParams == null) || (wrongParams.size() == 0)) {
            return;
        }
        int first_index = -1;
        for (Map.Entry<String, String> entry : wrongParams.entrySet())
        {
            if (entry == null) {
                continue;
            }
            String param = entry.getKey();
            String caption = entry.getValue();
            if ((param == null) || (caption == null)) {
                continue;
            }

            int index = wrongParamsTags.indexOf(param);
            if (index >= 0) { // иначе этот текст на экране не отобразить
                if ((first_index < 0) || (index < first_index)) { // прокручивать нужно к первому параметру
                    first_index = index;
                }
                setWrongParamCaption(wrongParamViews.get(param), caption);
            }
            else { // для этого параметра на форме нет поля
                RVSLog.logError("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", param, caption));
            }
        }
        scrollToWrongParamByIndex(first_index); // показываем первый ошибочный параметр
    }

    /**
     * The scroll is posted so it runs after pending layout, when positions are final. The offset
     * is the sum of tops from the target row up to the scroll view's content. A non-empty text is
     * also shown as a long toast; callers in this class pass null.
     */
    public void scrollToView(View parentView, String text)
    {
        if ((scrollView == null) || (parentView == null)) {
            return;
        }
        scrollView.post(new Runnable() {
            public void run() {
                if (scrollView != null) {
                    int top = getChildViewTop(scrollView, parentView.getParent(), parentView, 0);
                    scrollView.scrollTo(0, top);

                    if ((text != null) && (text.length() > 0)) {
                        Toast.makeText(RegisterCompanyActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Adds the top of w, then climbs through its parents, adding each one's top, until the next
     * parent is null or parentView. Example: a row at top 40 inside a container at top 600, which
     * sits directly in the scroll view, gives 640. Each parent passed along is cast to ViewGroup
     * without a check.
     */
    private int getChildViewTop(ViewGroup parentView, ViewParent v, View w, int top) {
        ViewGroup child = (ViewGroup) v;
        top += w.getTop();
        if (child == null || child.equals(parentView)) {
            return top;
        }
        return getChildViewTop(parentView, child.getParent(), child, top);
    }

    //**************************************************************************
    // external

    public int getTypeOfImageRequesByCodeAndResult(int requestCode, int resultCode)
    {
        // Any result other than RESULT_OK returns -1 before the code is looked at, so a cancelled
        // camera or gallery leaves nothing to handle.
        if (resultCode != RESULT_OK) {
            return -1;
        }
        if (requestCode == RCA_REQ_IMG_GALLERY) {
            return 1;
        }
        else if (requestCode == RCA_REQ_IMG_CAMERA) {
            return 2;
        }

        return -1;
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return "RegisterCompanyActivity";
    }

    //собственно сам метод регистрации организации
    public static class httpPostRegisterCompanyTask extends AsyncTaskWithValidate<Void, Void, Void>
    {
        //**********************************************************************
        // members

        private RegisterCompanyActivity activity = null;
        /**
         * url holds the prepared link; only the shortened form from getUrlForLog is ever written
         * to logs.
         */
        private String url = null;
        /**
         * errorText is the single outcome switch for onPostExecute: empty means the reply was
         * parsed and any field errors are in wrongParams, while non-empty shows a dialog.
         */
        private String errorText = "";

        private String modalJobCaption = "";

        private Uri imgUri = null;
        private String imgMimeType = null;

        /**
         * regResult is true when the reply did not report the company as false; wrongParams holds
         * translated per-field messages keyed by server parameter name.
         */
        private boolean regResult = false;
        private String singleErrorText = null;
        private HashMap<String, String> paramsToSend = null;
        private HashMap<String, String> wrongParams = new HashMap<>();

        private String userInfo = "";

        //**********************************************************************
        // public methods

        public httpPostRegisterCompanyTask(RegisterCompanyActivity activity, String url, Uri imgUri, String imgMimeType, HashMap<String, String> paramsToSend, String modalJobCaption, String userInfo)
        {
            // Only references are stored; the params map is read later on the background thread,
            // so it should not be changed by the caller after execute.
            this.activity = activity;
            this.url = url;
            this.imgUri = imgUri;
            this.imgMimeType = imgMimeType;
            this.paramsToSend = paramsToSend;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
        }

        @Override
        public boolean isVisualActivityValid() {
            // Checked before the background work and again before touching the UI, so a finished
            // activity gets no request and no dialog.
            return BaseActivity.isActivityValid(activity);
        }

        @Override
        protected void onPreExecute()
        {
            // Clears results from a previous run, so each execute starts with no error, no success
            // and no field messages.
            errorText = "";
            wrongParams.clear();
            regResult = false;
            singleErrorText = null;
        }

        //**********************************************************************
        // non-public methods

        //адрес без параметров запроса, чтобы данные сессии не попадали в лог
        private String getUrlForLog()
        {
            // Example: a/b?x=1 becomes a/b, and a URL with no query comes back whole.
            if (url == null) {
                return null;
            }
            int queryPos = url.indexOf('?');
            return (queryPos >= 0) ? url.substring(0, queryPos) : url;
        }

        /**
         * Maps known English server messages to Russian form text. The match uses a lower-cased,
         * trimmed copy, so case and surrounding spaces do not matter. Example: " Invalid INN "
         * matches the invalid inn case. An unknown message is returned exactly as received.
         */
        private String tranlateErrorText(String errorText)
        {
            if ((errorText == null) || (errorText.length() <= 0)) {
                return errorText;
            }
            String uppText = errorText.toLowerCase().trim();
            switch (uppText)
            {
                case "invalid user": {
                    errorText = "Ошибка авторизации";
                    break;
                }
                case "empty title": {
                    errorText = "Не указано название организации";
                    break;
                }
                case "invalid website format": {
                    errorText = "Неправильная ссылка на сайт";
                    break;
                }
                case "company country is empty": {
                    errorText = "Не указана страна";
                    break;
                }
                case "company type is empty": {
                    errorText = "Не указана организационно-правовая форма";
                    break;
                }
                case "invalid company type": {
                    errorText = "Неправильная организационно-правовая форма";
                    break;
                }
                case "inn is empty": {
                    errorText = "Не указан ИНН";
                    break;
                }
                case "invalid inn": {
                    errorText = "Неправильный ИНН";
                    break;
                }
                case "invalid kpp": {
                    errorText = "Неправильный КПП";
                    break;
                }
                case "invalid country": {
                    errorText = "Страна указана неправильно";
                    break;
                }
                case "invalid region": {
                    errorText = "Регион указан неправильно";
                    break;
                }
                case "invalid region part": {
                    errorText = "Район указан неправильно";
                    break;
                }
                case "invalid city": {
                    errorText = "Населенный пункт указан неправильно";
                    break;
                }
                case "creation failed": {
                    errorText = "Ошибка при создании организации";
                    break;
                }
                case "the unique name is too short": {
                    errorText = "Уникальное имя должно быть длиннее";
                    break;
                }
                case "the unique name is too long": {
                    errorText = "Уникальное имя должно быть короче";
                    break;
                }
                case "invalid unique name": {
                    errorText = "Неправильный формат уникального имени";
                    break;
                }
                case "the unique name is not available": {
                    errorText = "Недопустимое значение уникального имени";
                    break;
                }
                case "the unique name is already in use": {
                    errorText = "Уникальное имя уже занято";
                    break;
                }
            }
            return errorText;
        }

        /**
         * Reads the JSON reply in three steps. If the company value, lower-cased, is anything but
         * false (the empty default included), registration counts as done. Otherwise a non-empty
         * error becomes the translated errorText. Failing that, each string entry of the errors
         * object becomes a translated per-field message. It returns false only when parsing
         * throws, as for a non-JSON body.
         */
        private boolean parseResponse(String response)
        {
            regResult = false;
            wrongParams.clear();

            try
            {
                JSONObject root = new JSONObject(response);
                // This local shadows the field of the same name; the field is written through
                // this.errorText below.
                String errorText = JsonEx.getString(root, "company", "");
                errorText = errorText.toLowerCase();
                if (!errorText.equals("false"))
                {
                    regResult = true;
                    return true;
                }
                errorText = JsonEx.getString(root, "error", "");
                if (errorText.length() > 0)
                {
                    this.errorText = tranlateErrorText(errorText);

                    return true;
                }
                JSONObject errors = JsonEx.getJSONObjectDef(root, "errors", null);
                if (errors != null)
                {
                    // Keys whose values JsonEx.getString gives back as null are skipped, so only
                    // string messages reach the form.
                    Iterator<String> keys = errors.keys();
                    while (keys.hasNext())
                    {
                        String key = keys.next();
                        if (key == null) {
                            continue;
                        }
                        String value = JsonEx.getString(errors, key, null);
                        if (value == null) {
                            continue;
                        }

                        wrongParams.put(key, tranlateErrorText(value));
                    }
                }
                return true;
            }
            catch (Exception ex)
            {
                RVSLog.logExceptStackTrace(ex);
                return false;
            }
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // An invalid activity ends the task before any progress is shown or request made; this
            // return is outside the try, so its finally is not reached.
            if (!isVisualActivityValid()) {
                return null;
            }
            // The modal progress starts only for a non-empty caption, but modalJobDone in the
            // finally block runs on every exit from the try.
            if ((modalJobCaption != null) && (modalJobCaption.length() > 0)) {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }
            try
            {
                URL link = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                // The boundary joins a fixed prefix with the current time in milliseconds, so each
                // request gets its own delimiter; by the multipart format it must not occur inside
                // any value.
                String BOUNDARY = "----bimv1.6.0regorg" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

                // Everything written to dos forms the request body; asking for the response code
                // later completes the request.
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

                //параметры
                if ((paramsToSend != null) && (paramsToSend.size() > 0))
                {
                    // Body layout: an opening delimiter line, then for each field a
                    // Content-Disposition header, a blank line and the UTF-8 value plus CRLF, with
                    // each later delimiter preceded by another CRLF. Headers go through
                    // writeBytes, which keeps only the low byte of each char, so field names must
                    // be ASCII; values use getUTF8Bytes instead.
                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                    Iterator<Map.Entry<String, String>> entries = paramsToSend.entrySet().iterator();
                    int done_cnt = 0;
                    boolean is_first = true;
                    while (entries.hasNext())
                    {
                        Map.Entry<String, String> entry = entries.next();
                        String param_name = entry.getKey();
                        String param_value = entry.getValue();
                        // Pairs with a null name or value are skipped and do not count toward
                        // done_cnt.
                        if ((param_name == null) || (param_value == null)) {
                            continue;
                        }
                        if (!is_first) {
                            dos.writeBytes("\r\n--" + BOUNDARY + "\r\n");
                        }
                        dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", param_name));
                        byte[] param_value_bytes = StringEx.getUTF8Bytes(param_value + "\r\n");
                        dos.write(param_value_bytes, 0, param_value_bytes.length);
                        done_cnt++;
                        is_first = false;
                    }
                    // If every pair was skipped, the task stops with an error message before the
                    // body is finished or sent.
                    if (done_cnt == 0)
                    {
                        errorText = "Пустые значения в информационных полях - отмена отправки";
                        return null;
                    }

                    //изображение

                    if ((imgUri != null) && (imgMimeType != null))
                    {
                        // The photo part is optional. The image is read again from the stored Uri,
                        // PNG is kept for MIME types containing png and JPEG is used otherwise,
                        // and GraphicUtils.getResizedBmpStream gets 1600 and the chosen format.
                        // Any failure here is logged, and the request continues with the text
                        // fields alone.
                        try
                        {
                            ContentResolver cr = activity.getContentResolver();
                            if (cr != null)
                            {
                                InputStream iStream = cr.openInputStream(imgUri); //.jpg или .png
                                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                                String file_ext = "jpg";
                                String mimeLower = imgMimeType.toLowerCase();
                                // Example: image/png selects PNG and the file name avatar.png;
                                // image/jpeg or image/webp selects JPEG and avatar.jpg, while the
                                // part's Content-Type still carries the original MIME type.
                                if (mimeLower.contains("png")) {
                                    compressFormat = Bitmap.CompressFormat.PNG;
                                    file_ext = "png";
                                }

                                iStream = GraphicUtils.getResizedBmpStream(iStream, 1600, compressFormat);

                                if (iStream != null)
                                {
                                    String file_name = String.format("avatar.%s", file_ext);

                                    dos.writeBytes("--" + BOUNDARY + "\r\n");
                                    // The part is named photo; the file name only gives the server
                                    // the extension matching the chosen compression.
                                    dos.writeBytes("Content-Disposition: form-data; name=\"photo\"; filename=\"" + file_name + "\"" + "\r\n");
                                    dos.writeBytes(String.format("Content-Type: %s\r\n\r\n", imgMimeType));
                                    StringEx.copyStream(iStream, dos);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            RVSLog.logExceptStackTrace(ex);
                            RVSLog.logError("RCA", "!!! error when adding logo to post request -> " + ex.getMessage());
                        }
                    }
                    // The closing delimiter ends with two dashes and is written whether or not a
                    // photo part was added.
                    dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
                    dos.flush();
                    dos.close();

                    // Any status other than 200 becomes a connection error, and the headers are
                    // logged with the shortened URL.
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK)
                    {
                        errorText = "Ошибка соединения с сервером";
                        RVSLog.logError("RCA", String.format("error for %s, code=%d url=%s", userInfo, responseCode, getUrlForLog()));
                        RVSLog.logHeaders(connection);
                        return null;
                    }

                    InputStream inputStream = connection.getInputStream(); //ответ сервера в JSON

                    // An empty or null body ends with an error, without any parsing.
                    String responseBody = StringEx.readStream(inputStream);
                    if ((responseBody == null) || (responseBody.length() == 0))
                    {
                        errorText = "Не удалось получить ответ";
                        RVSLog.logError("RCA", String.format("error %s, empty response, url=%s", userInfo, getUrlForLog()));
                        RVSLog.logHeaders(connection);
                        return null;
                    }
                    // A body that cannot be parsed sets the format error and logs the sent
                    // parameters and the raw reply; a parsed reply leaves errorText empty, with
                    // the outcome in regResult and wrongParams.
                    if (!parseResponse(responseBody)) // если неправильный формат ответа
                    {
                        errorText = "Неправильный формат ответа";
                        RVSLog.logError("RCA", String.format("error %s, url=%s, params=%s, wrong format answer=%s", userInfo, getUrlForLog(), paramsToSend.toString(), responseBody));
                        RVSLog.logHeaders(connection);
                        return null;
                    }
                    return null;
                }
                // Reached only when paramsToSend is null or empty; no body was written in that
                // case.
                errorText = "Не задано ни одно из информационных полей";
            }
            catch (IOException e)
            {
                // Any I/O failure, while writing the body or reading the reply, gets a generic
                // send error whose suffix comes from NClient.invalidateNetErrorText.
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("RCA", String.format("ioexception for %s, url=%s", userInfo, getUrlForLog()), e);
                errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
                return null;
            }
            finally {
                HardJobProgress.modalJobDone();
            }
            return null;
        }

        //собсна вывод на экран
        @Override
        protected void onPostExecute(Void aVoid)
        {
            // onPostExecute runs on the UI thread; the activity is checked again because it may
            // have been closed while the request ran.
            if (!isVisualActivityValid()) {
                return;
            }

            // Outcomes: an error text shows a dialog; no error, no success and some field errors
            // fill the message views; a success, or a failed reply with no field errors, changes
            // nothing on screen.
            if (errorText.length() == 0)
            {
                if (!regResult)
                {
                    if (wrongParams.size() > 0)
                    {
                        activity.fillWrongParams(wrongParams);
                    }
                }
            }
            else
            {
                DialogActivity.showDialogForActivity(activity, new DialogInfo("Регистрация организации", errorText, Gravity.NO_GRAVITY), null, true);
            }
        }
    }

    //интерфейс для возврата полученного списка в активити
    public interface GetGeographicItemsListener
    {
        /**
         * Delivers a parsed list: captions in server order, a caption-to-id map and the position
         * to select, or -1 when none was marked. It is called from onPostExecute, on the UI
         * thread, and only after a successful parse.
         */
        void onGetGeographicItems(ArrayList<String> captions, HashMap<String, Integer> values, int selected_index);
    }

    //общий класс-таск для получения спиннеров в форме
    public class getGeographicItemsTask extends AsyncTaskWithValidate<Void, Void, Void>
    {
        /**
         * As an inner class, each task holds the activity, but it hands its lists only to the
         * listener and never touches the form itself.
         */
        private String urlToGet = null;
        /**
         * anyError is set to true at the start of each run and cleared only once a select element
         * is found, so any earlier failure keeps the listener from running.
         */
        private boolean anyError = false;
        private ArrayList<String> captions = new ArrayList<>();
        private HashMap<String, Integer> captionsAndValues = new HashMap<>();
        private int selectedIndex = -1;
        private GetGeographicItemsListener listener = null;

        public getGeographicItemsTask(String urlToGet, GetGeographicItemsListener listener)
        {
            this.urlToGet = urlToGet;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            anyError = true;
            captions.clear(); //если вдруг что - убираем
            captionsAndValues.clear();
            selectedIndex = -1;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The inherited validity check decides whether to fetch at all; if it fails, anyError
            // stays true and nothing is delivered.
            if (!isVisualActivityValid()) {
                return null;
            }
            try
            {
                URL link = new URL(urlToGet);
                HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
                // Redirects are not followed, so a 3xx reply is handled like any other non-200
                // status: logged, with no list delivered.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    RVSLog.logError("RCA", String.format("getGeographicItemsTask responseCode error=%s, url=%s", "Неправильный код ответа = " + String.valueOf(responseCode), urlToGet));
                    RVSLog.logHeaders(connection);
                    return null;
                }

                InputStream inputStream = connection.getInputStream(); //сам ответ

                String responseBody = StringEx.readStream(inputStream);
                // The reply must contain a select element; only its inner option list is parsed,
                // and an empty body or a reply without one counts as a failure.
                if (responseBody.length() == 0)
                {
                    return null;
                }
                String simpleXMLString = SimpleXML.getTagValue(responseBody, "select", "");
                if (simpleXMLString.length() == 0)
                {
                    return null;
                }

                anyError = false;

                //ответ - простой список option, разбираем его
                SimpleXML xml = new SimpleXML(simpleXMLString);
                int xml_indx = 0;
                while (true)
                {
                    // Per-option rules: an option without a value attribute is skipped and does
                    // not advance the position counter; an empty value becomes id 0 and, unless an
                    // earlier option set it, the default selection; a selected attribute sets the
                    // selection to that option's position. Example: options "" Choose, 12 Alpha
                    // (selected), 15 Beta give ids 0, 12 and 15 with selectedIndex 1.
                    boolean has_next = xml.next();
                    if (!has_next) {
                        break;
                    }

                    String value_str = xml.getAttrValue("value", null);
                    String selected = xml.getAttrValue("selected", null);
                    boolean has_selected = selected != null;
                    String tag_name = xml.getValueClosedTag();
                    if (value_str == null) {
                        continue;
                    }
                    Integer value = null;

                    if (value_str.length() == 0) { //пустое значение - это пункт "выберите ..."

                        value_str = "0"; //такой пункт считаем нулевым
                        if (selectedIndex < 0) {
                            selectedIndex = xml_indx;
                        }

                    }

                    try {
                        // A value that is not an integer leaves value null, which keeps the option
                        // out of both lists.
                        value = Integer.parseInt(value_str);
                    }
                    catch (Exception ex) {}
                    if (value != null) { //на всякий случай проверка, что значение - число
                        captions.add(tag_name);
                        captionsAndValues.put(tag_name, value);
                        if (has_selected) {
                            selectedIndex = xml_indx;
                        }
                    }
                    xml_indx++;
                }
            }
            catch (Exception ex)
            {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError("RCA", String.format("exception getGeographicItemsTask, url=%s", urlToGet), ex);
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // A failed fetch delivers nothing; the rows below the level that started it were
            // hidden before the request and stay hidden.
            if (anyError) {
                return;
            }

            //передаю полученный список в активити

            if (listener != null) {
                listener.onGetGeographicItems(captions, captionsAndValues, selectedIndex);
            }
        }
    }

}
