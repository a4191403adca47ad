package ru.talvovan.saharprom.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.AdminHomepageSettingsElement;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.ColorPickerDialog;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.ImagesFromIntentCollector;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ResourceHelper;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.ViewUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Holds no views of its own: every widget field is null until setViews runs, and each method
 * null-checks the widgets it touches, so a layout lacking a section simply skips that feature. All
 * state lives in instance fields shared between the UI listeners and the nested task classes,
 * which reach those fields directly through their controller reference.
 */
public class EditAdminStartpageController {
    /**
     * Log tag; it is also passed to CameraUtils when the camera or the gallery is opened.
     */
    public static final String TAG = "EditAdmSPContr";

    /**
     * Action codes for moveUrlView: REMOVE_URL asks for confirmation and deletes a link row, and
     * the other two shift a row one slot toward the top or the bottom of the links layout.
     */
    public static final int REMOVE_URL = -1;
    public static final int MOVE_URL_UP = 0;
    public static final int MOVE_URL_DOWN = 1;

    /**
     * Key under which the picked background drawable sits in the changed-parameter map;
     * sendChangedParamsToServerTask recognises it, uploads the image and posts the returned server
     * URL under this key in place of the drawable.
     */
    public static final String USER_BG_IMAGE_KEY = "userBackgroundImage";

    private ScrollView activityEditAdminStartpageScrollView;
    private LinearLayout activityEditAdminStartpageTotalLayout;
    private LinearLayout activityEditAdminStartpageEditLayout;
    private ImageView activityEditAdminStartpageEditAppIconImg;
    private TextView activityEditAdminStartpageEditInfoCaptionText;
    private LinearLayout activityEditAdminStartpageEditInfoLayout;
    private EditText activityEditAdminStartpageEditInfoEdit;
    private LinearLayout activityEditAdminStartpageEditPageNameLayout;
    private TextView activityEditAdminStartpageEditPageNameCaptionText;
    private LinearLayout activityEditAdminStartpageEditPageNameEditLayout;
    private EditText activityEditAdminStartpageEditPageNameEdit;
    private LinearLayout activityEditAdminStartpageEditAvailableLayout;
    private CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox;
    private CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox;
    private CheckBox activityEditAdminStartpageEditUseHomePageCheckBox;
    private LinearLayout activityEditAdminStartpageEditHomepageType;
    private TextView activityEditAdminStartpageEditHomepageTypeCaptionText;
    private RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup;
    private RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton;
    private RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton;
    private LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout;
    private TextView activityEditAdminStartpageEditHomepageTypeUrlCaption;
    private LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout;
    private EditText activityEditAdminStartpageEditHomepageTypeUrlEdit;
    private RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton;
    private LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout;
    private TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption;
    private LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout;
    private Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner;
    private ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg;
    private LinearLayout activityEditAdminStartpageEditStartTab;
    private TextView activityEditAdminStartpageEditStartTabCaptionText;
    private LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout;
    private Spinner activityEditAdminStartpageEditStartTabSpinner;
    private ImageView activityEditAdminStartpageEditStartTabSpinnerImg;
    LinearLayout activityEditAdminStartpageEditBackgroundImageLayout;
    TextView activityEditAdminStartpageEditBackgroundImageCaptionText;
    LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout;
    TextView activityEditAdminStartpageEditBackgroundImageBtnText;
    LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout;
    ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage;
    private LinearLayout activityEditAdminStartpageEditFontColorLayout;
    private TextView activityEditAdminStartpageEditFontColorCaptionText;
    private LinearLayout activityEditAdminStartpageEditFontColorBtnLayout;
    private TextView activityEditAdminStartpageEditFontColorBtnText;
    private LinearLayout activityEditAdminStartpageEditLinksLayout;
    private LinearLayout activityEditAdminStartpageAddLinkLayout;
    private LinearLayout activityEditAdminStartpageAddLinkBtnLayout;
    private TextView activityEditAdminStartpageAddLinkBtnText;

    /**
     * Activity that owns the views; used as the context for fonts, dialogs, toasts, permission
     * checks and background tasks, and finished by closeActivity.
     */
    private BaseActivity parentBaseActivity;

    /**
     * Guards loadInitialValues so the form is filled from stored settings only on the first
     * resume; later resumes keep the user's unsaved edits.
     */
    private boolean initialValuesLoaded = false;
    /**
     * Stored background image address; set during loadInitialValues and compared with
     * download-complete messages so the background is rebuilt once that image arrives.
     */
    private String bgImgUrl = null;
    /**
     * Opaque black, 0xFF000000; the default caption color and the fallback handed to the stored
     * settings when they carry no description color.
     */
    public static int defBlackColor = Color.parseColor("#000000");
    /**
     * Color chosen for captions; replaced by the stored color on first load and by the color
     * picker, painted by applyFontTextColor and compared with the stored value as a six-digit hex
     * string.
     */
    private int textColor = defBlackColor;
    /**
     * Backing list of the application spinner's adapter; it is cleared and refilled in place,
     * never replaced, so the adapter keeps referring to the same list after every reload.
     */
    private ArrayList<Element> availableStartApps = new ArrayList<>();
    /**
     * Labels of the start tab spinner; the chosen position is what getStartTabByIndex converts
     * when changes are collected, and position 0 is the home page tab that the adapter can
     * disable.
     */
    private ArrayList<String> startTabs = new ArrayList<>();
    /**
     * Null until initViews finds an application spinner; every notifyDataSetChanged call on it is
     * guarded by a null check.
     */
    private ArrayAdapter startApplicationsAdapter = null;
    /**
     * Image picked from the camera or the gallery; null means the stored or default background is
     * shown. While it is non-null it always counts as a change and is uploaded.
     */
    private BitmapDrawable userDrawable = null;
    /**
     * Cache of the last background scaled to the display; loadBackgroundTask reuses it when
     * present, so callers set it to null first whenever the source image changes.
     */
    private Drawable resizedDrawable = null;
    /**
     * True while loadInitialValues fills the widgets; the click listeners that check it return at
     * once during that window.
     */
    private boolean lockEvents = false;
    /**
     * True from the start of an upload until its result is handled; canCloseActivity refuses to
     * close while it is set.
     */
    private boolean sendingChangesToServer = false;

    /**
     * Measured height of the first link caption field, -1 until measured; reused to size the arrow
     * and delete buttons of every later link row without measuring again.
     */
    private int urlCaptionEditHeight = -1;

    /**
     * Must be called once before doOnResume: it stores every widget passed by the activity and
     * then runs initViews, which installs fonts, adapters and listeners on them. Any argument may
     * be null; the matching feature is then skipped by the null checks.
     */
    public void setViews(BaseActivity parentBaseActivity,
                         ScrollView activityEditAdminStartpageScrollView,
                         LinearLayout activityEditAdminStartpageTotalLayout,
                         LinearLayout activityEditAdminStartpageEditLayout,
                         ImageView activityEditAdminStartpageEditAppIconImg,
                         TextView activityEditAdminStartpageEditInfoCaptionText,
                         LinearLayout activityEditAdminStartpageEditInfoLayout,
                         EditText activityEditAdminStartpageEditInfoEdit,
                         LinearLayout activityEditAdminStartpageEditPageNameLayout,
                         TextView activityEditAdminStartpageEditPageNameCaptionText,
                         LinearLayout activityEditAdminStartpageEditPageNameEditLayout,
                         EditText activityEditAdminStartpageEditPageNameEdit,
                         LinearLayout activityEditAdminStartpageEditAvailableLayout,
                         CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox,
                         CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox,
                         CheckBox activityEditAdminStartpageEditUseHomePageCheckBox,
                         LinearLayout activityEditAdminStartpageEditHomepageType,
                         TextView activityEditAdminStartpageEditHomepageTypeCaptionText,
                         RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup,
                         RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton,
                         RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton,
                         LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout,
                         TextView activityEditAdminStartpageEditHomepageTypeUrlCaption,
                         LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout,
                         EditText activityEditAdminStartpageEditHomepageTypeUrlEdit,
                         RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
                         LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout,
                         TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption,
                         LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout,
                         Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner,
                         ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg,
                         LinearLayout activityEditAdminStartpageEditStartTab,
                         TextView activityEditAdminStartpageEditStartTabCaptionText,
                         LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout,
                         Spinner activityEditAdminStartpageEditStartTabSpinner,
                         ImageView activityEditAdminStartpageEditStartTabSpinnerImg,
                         LinearLayout activityEditAdminStartpageEditBackgroundImageLayout,
                         TextView activityEditAdminStartpageEditBackgroundImageCaptionText,
                         LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout,
                         TextView activityEditAdminStartpageEditBackgroundImageBtnText,
                         LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout,
                         ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage,
                         LinearLayout activityEditAdminStartpageEditFontColorLayout,
                         TextView activityEditAdminStartpageEditFontColorCaptionText,
                         LinearLayout activityEditAdminStartpageEditFontColorBtnLayout,
                         TextView activityEditAdminStartpageEditFontColorBtnText,
                         LinearLayout activityEditAdminStartpageEditLinksLayout,
                         LinearLayout activityEditAdminStartpageAddLinkLayout,
                         LinearLayout activityEditAdminStartpageAddLinkBtnLayout,
                         TextView activityEditAdminStartpageAddLinkBtnText
    ) {
        this.parentBaseActivity = parentBaseActivity;
        this.activityEditAdminStartpageScrollView = activityEditAdminStartpageScrollView;
        this.activityEditAdminStartpageTotalLayout = activityEditAdminStartpageTotalLayout;
        this.activityEditAdminStartpageEditLayout = activityEditAdminStartpageEditLayout;
        this.activityEditAdminStartpageEditAppIconImg = activityEditAdminStartpageEditAppIconImg;
        this.activityEditAdminStartpageEditInfoCaptionText = activityEditAdminStartpageEditInfoCaptionText;
        this.activityEditAdminStartpageEditInfoLayout = activityEditAdminStartpageEditInfoLayout;
        this.activityEditAdminStartpageEditInfoEdit = activityEditAdminStartpageEditInfoEdit;
        this.activityEditAdminStartpageEditPageNameLayout = activityEditAdminStartpageEditPageNameLayout;
        this.activityEditAdminStartpageEditPageNameCaptionText = activityEditAdminStartpageEditPageNameCaptionText;
        this.activityEditAdminStartpageEditPageNameEditLayout = activityEditAdminStartpageEditPageNameEditLayout;
        this.activityEditAdminStartpageEditPageNameEdit = activityEditAdminStartpageEditPageNameEdit;
        this.activityEditAdminStartpageEditAvailableLayout = activityEditAdminStartpageEditAvailableLayout;
        this.activityEditAdminStartpageEditAvailableForAndroidCheckBox = activityEditAdminStartpageEditAvailableForAndroidCheckBox;
        this.activityEditAdminStartpageEditAvailableForIOSCheckBox = activityEditAdminStartpageEditAvailableForIOSCheckBox;
        this.activityEditAdminStartpageEditUseHomePageCheckBox = activityEditAdminStartpageEditUseHomePageCheckBox;
        this.activityEditAdminStartpageEditHomepageType = activityEditAdminStartpageEditHomepageType;
        this.activityEditAdminStartpageEditHomepageTypeCaptionText = activityEditAdminStartpageEditHomepageTypeCaptionText;
        this.activityEditAdminStartpageEditHomepageTypeRadioGroup = activityEditAdminStartpageEditHomepageTypeRadioGroup;
        this.activityEditAdminStartpageEditHomepageTypeStandardRadioButton = activityEditAdminStartpageEditHomepageTypeStandardRadioButton;
        this.activityEditAdminStartpageEditHomepageTypeUrlRadioButton = activityEditAdminStartpageEditHomepageTypeUrlRadioButton;
        this.activityEditAdminStartpageEditHomepageTypeUrlLayout = activityEditAdminStartpageEditHomepageTypeUrlLayout;
        this.activityEditAdminStartpageEditHomepageTypeUrlCaption = activityEditAdminStartpageEditHomepageTypeUrlCaption;
        this.activityEditAdminStartpageEditHomepageTypeUrlEditLayout = activityEditAdminStartpageEditHomepageTypeUrlEditLayout;
        this.activityEditAdminStartpageEditHomepageTypeUrlEdit = activityEditAdminStartpageEditHomepageTypeUrlEdit;
        this.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = activityEditAdminStartpageEditHomepageTypeApplicationRadioButton;
        this.activityEditAdminStartpageEditHomepageTypeApplicationLayout = activityEditAdminStartpageEditHomepageTypeApplicationLayout;
        this.activityEditAdminStartpageEditHomepageTypeApplicationCaption = activityEditAdminStartpageEditHomepageTypeApplicationCaption;
        this.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout;
        this.activityEditAdminStartpageEditHomepageTypeApplicationSpinner = activityEditAdminStartpageEditHomepageTypeApplicationSpinner;
        this.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg;
        this.activityEditAdminStartpageEditStartTab = activityEditAdminStartpageEditStartTab;
        this.activityEditAdminStartpageEditStartTabCaptionText = activityEditAdminStartpageEditStartTabCaptionText;
        this.activityEditAdminStartpageEditStartTabSpinnerLayout = activityEditAdminStartpageEditStartTabSpinnerLayout;
        this.activityEditAdminStartpageEditStartTabSpinner = activityEditAdminStartpageEditStartTabSpinner;
        this.activityEditAdminStartpageEditStartTabSpinnerImg = activityEditAdminStartpageEditStartTabSpinnerImg;
        this.activityEditAdminStartpageEditBackgroundImageLayout = activityEditAdminStartpageEditBackgroundImageLayout;
        this.activityEditAdminStartpageEditBackgroundImageCaptionText = activityEditAdminStartpageEditBackgroundImageCaptionText;
        this.activityEditAdminStartpageEditBackgroundImageBtnLayout = activityEditAdminStartpageEditBackgroundImageBtnLayout;
        this.activityEditAdminStartpageEditBackgroundImageBtnText = activityEditAdminStartpageEditBackgroundImageBtnText;
        this.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = activityEditAdminStartpageEditBackgroundImageCancelBtnLayout;
        this.activityEditAdminStartpageEditBackgroundImageCancelBtnImage = activityEditAdminStartpageEditBackgroundImageCancelBtnImage;
        this.activityEditAdminStartpageEditFontColorLayout = activityEditAdminStartpageEditFontColorLayout;
        this.activityEditAdminStartpageEditFontColorCaptionText = activityEditAdminStartpageEditFontColorCaptionText;
        this.activityEditAdminStartpageEditFontColorBtnLayout = activityEditAdminStartpageEditFontColorBtnLayout;
        this.activityEditAdminStartpageEditFontColorBtnText = activityEditAdminStartpageEditFontColorBtnText;
        this.activityEditAdminStartpageEditLinksLayout = activityEditAdminStartpageEditLinksLayout;
        this.activityEditAdminStartpageAddLinkLayout = activityEditAdminStartpageAddLinkLayout;
        this.activityEditAdminStartpageAddLinkBtnLayout = activityEditAdminStartpageAddLinkBtnLayout;
        this.activityEditAdminStartpageAddLinkBtnText = activityEditAdminStartpageAddLinkBtnText;
        // Wiring runs only after all fields are assigned, because the listeners and adapters
        // created in initViews read other fields.
        initViews();
    }

    /**
     * Position 0 of the start tab spinner is enabled only when this returns true, and
     * invalidateStartPageContentVisibility moves the selection off that position when it returns
     * false.
     */
    private boolean homepageStartTabAvailable(){
        if (activityEditAdminStartpageEditUseHomePageCheckBox != null)
            return activityEditAdminStartpageEditUseHomePageCheckBox.isChecked();

        return false;
    }

    /**
     * Shows the URL input only when the URL button is checked, and the application picker only
     * when the application button is checked and at least one start application exists; with an
     * empty list the picker stays hidden even if its button is checked.
     */
    private void invalidateRBContentVisibility(){
        boolean urlRBChecked = false;
        if (activityEditAdminStartpageEditHomepageTypeUrlRadioButton != null) urlRBChecked = activityEditAdminStartpageEditHomepageTypeUrlRadioButton.isChecked();
        boolean appRBChecked = false;
        if ((activityEditAdminStartpageEditHomepageTypeApplicationRadioButton != null) && (availableStartApps.size() > 0))
            appRBChecked = activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.isChecked();
        if (activityEditAdminStartpageEditHomepageTypeUrlLayout != null)
            activityEditAdminStartpageEditHomepageTypeUrlLayout.setVisibility(urlRBChecked ? View.VISIBLE : View.GONE);
        if (activityEditAdminStartpageEditHomepageTypeApplicationLayout != null)
            activityEditAdminStartpageEditHomepageTypeApplicationLayout.setVisibility(appRBChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a fresh list of start applications: for a branded app, the children recorded for the
     * root element in Element.groupsWithWebApplications; otherwise, or when the root or its set is
     * missing, an empty list. The source is a HashSet, so element order is not fixed between
     * calls.
     */
    private ArrayList<Element> getStartApps(){
        ArrayList<Element> res = new ArrayList<>();

        if(MarketAppInfo.isBrandedApp()) {
            Element root = Element.getElementFromTalvovanId("");
            if ((root != null) && (Element.groupsWithWebApplications != null)){
                HashSet<Element> children = Element.groupsWithWebApplications.get(root);
                if (children != null) res.addAll(children);
            }
        }

        return res;
    }

    /**
     * Refreshes availableStartApps while keeping the user's choice: the selected element is
     * remembered by identity before the reload and looked up again afterwards, since HashSet order
     * can put it at another index. If element X was at position 2 and lands at position 0 after
     * the reload, position 0 is selected; if X is gone, position 0 is used as well.
     */
    private void reloadStartApps(){
        final Element appToSelect;
        if (activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null){
            int numSelected = activityEditAdminStartpageEditHomepageTypeApplicationSpinner.getSelectedItemPosition();
            if ((numSelected >= 0) && (numSelected < availableStartApps.size()))
                appToSelect = availableStartApps.get(numSelected);
            else
                appToSelect = null;
        }
        else appToSelect = null;

        // Computed on the calling thread; only the list swap and the widget updates are posted to
        // the UI thread.
        final ArrayList<Element> startApps = getStartApps();
        // The list and the adapter are changed only on the UI thread because the spinner reads
        // them while drawing.
        BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
            @Override
            public void run() {
                availableStartApps.clear();
                availableStartApps.addAll(startApps);

                // The adapter wraps availableStartApps itself, so notifying after the in-place
                // refill is enough to redraw the spinner.
                if (startApplicationsAdapter != null) startApplicationsAdapter.notifyDataSetChanged();

                invalidateRBContentVisibility();

                int numToSelect = -1;
                if (appToSelect != null)
                    numToSelect = availableStartApps.indexOf(appToSelect);

                // Falls back to the first entry both when nothing was selected and when the old
                // selection has vanished from the list.
                if (numToSelect < 0) numToSelect = 0;

                if (activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null)
                    activityEditAdminStartpageEditHomepageTypeApplicationSpinner.setSelection(numToSelect);
            }
        });
    }

    /**
     * Keeps the home page settings block and the start tab in step with the use-home-page
     * checkbox, and hides the application option whenever no start applications are available.
     */
    private void invalidateStartPageContentVisibility(){
        boolean startTabAvailable = homepageStartTabAvailable();
        if (activityEditAdminStartpageEditHomepageType != null)
            activityEditAdminStartpageEditHomepageType.setVisibility(startTabAvailable ? View.VISIBLE : View.GONE);
        if (activityEditAdminStartpageEditHomepageTypeApplicationRadioButton != null)
            activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.setVisibility((availableStartApps.size() > 0) ? View.VISIBLE : View.GONE);

        // When the home page is switched off and the start tab still points at position 0, the
        // home page tab, the selection moves to position 1 so a disabled tab is not left selected.
        if ((activityEditAdminStartpageEditStartTabSpinner != null) && (!startTabAvailable)){
            int numSelected = activityEditAdminStartpageEditStartTabSpinner.getSelectedItemPosition();
            if (numSelected == 0) activityEditAdminStartpageEditStartTabSpinner.setSelection(1);
        }
    }

    /**
     * The result comes back through the activity's onActivityResult, which forwards it to
     * doOnActivityResult.
     */
    private void openCamera(){
        CameraUtils.openCamera(parentBaseActivity, TAG, "Настройка");
    }

    /**
     * Request code 115 is the one getTypeOfImageRequesByCodeAndResult maps to type 1.
     */
    private void openGallery(){
        CameraUtils.openGallery(parentBaseActivity, 115, TAG, false);
    }

    /**
     * Handles the answer to the storage permission request issued with code 21 from the background
     * image menu; the permission is checked again and the gallery opens only if it was granted,
     * otherwise an error dialog is shown. Other request codes are ignored.
     */
    public void doOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RVSLog.logInfo(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case 21:
                RVSLog.logInfo(TAG, "onRequestPermissionsResult code is ok");
                if (RVS.isVersionValid(16)) { // Jelly Bean
                    if (ContextCompat.checkSelfPermission(parentBaseActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        openGallery();
                    else {
                        RVSLog.logWarning(TAG, "onRequestPermissionsResult ! permission denied !");
                        DialogActivity.showDialogForActivity(parentBaseActivity, new DialogInfo("Настройка", "Нет прав для чтения с карты", 0), null, false);
                    }
                }
                break;
        }

    }

    /**
     * Maps a finished activity request to an image request type: 1 for code 115, 2 for code 12,
     * and -1 for any other code or for any result other than RESULT_OK.
     */
    public int getTypeOfImageRequesByCodeAndResult(int requestCode, int resultCode){
        if (resultCode != Activity.RESULT_OK) return -1;

        if (requestCode == 115)
            return 1;

        if (requestCode == 12)
            return 2;

        return -1;
    }

    public void doOnActivityResult(int requestCode, int resultCode, Intent data) {
        int typeOfImageRequest = getTypeOfImageRequesByCodeAndResult(requestCode, resultCode);
        // Type -1, from an unknown code or a cancelled or failed result, stops here; types 1 and 2
        // go on to collect the image.
        if (typeOfImageRequest <= 0) return;

        LinkedHashMap<Object, String> imagesCollected = new LinkedHashMap<>();
        // Only type 2 asks the collector for base64 data; type 1 does not.
        boolean needBase64 = typeOfImageRequest == 2;
        String error = ImagesFromIntentCollector.getErrorFromCode(ImagesFromIntentCollector.collectImagesFromIntent(parentBaseActivity, imagesCollected, data, needBase64, 12));

        Uri uriImage = null;
        String typeImage = null;

        // A zero-length error text means the collector reported success.
        if (error.length() == 0){
            // Only the first collected image is used; the loop exits after one entry.
            // LinkedHashMap keeps insertion order, so that is the first image the collector added.
            for(Map.Entry<Object, String> entry2 : imagesCollected.entrySet()) {
                uriImage = (Uri) entry2.getKey();
                typeImage = entry2.getValue();
                break;
            }

            // A collection that succeeded but holds no entry still ends here, because both
            // variables stay null.
            if ((uriImage == null) || (typeImage == null))
                error = "Не удалось получить изображение";
        }

        if (error.length() > 0) DialogActivity.showDialogForActivity(parentBaseActivity, new DialogInfo("Настройка", error, 0), null, false);
        else {
            try {
                // Decoding happens synchronously on the calling thread; a null bitmap leaves
                // userDrawable at its previous value, and any exception is logged together with
                // the URI and the type.
                Bitmap bitmap = BitmapFactory.decodeStream(parentBaseActivity.getContentResolver().openInputStream(uriImage));
                if (bitmap != null) userDrawable = new BitmapDrawable(parentBaseActivity.getResources(), bitmap);
            }
            catch (Exception ex){
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError(TAG, String.format("error when loading bgdrawable, uri=%s, type=%s", (uriImage == null) ? "(null)" : uriImage.toString(), StringEx.strDef(typeImage, "(null)")));
            }

            // Clearing the cache forces loadBackgroundTask to rebuild from the current
            // userDrawable instead of reusing the old scaled image; then the remove button is
            // shown if an image is now set.
            resizedDrawable = null;
            loadBackground();
            invalidateRemoveBackgroundBtn();
        }
    }

    /**
     * One-time wiring called from setViews: applies fonts and colors, resets the checkboxes, hides
     * the URL and application sub-blocks, builds both spinner adapters, fills the start tab labels
     * and attaches listeners for the background menu, background removal, the color picker and the
     * add-link button.
     */
    private void initViews() {
        if (activityEditAdminStartpageScrollView != null)
            activityEditAdminStartpageScrollView.setScrollbarFadingEnabled(false);

        if (activityEditAdminStartpageEditAppIconImg != null){
            // Target icon size in pixels for 150dp; it becomes both dimensions of the icon view
            // unless a smaller original icon shrinks it below.
            int viewDimObrez = FontController.getPixelsFromDP(150.0f, parentBaseActivity);

            boolean iconLoaded = false;
            int resultDim = viewDimObrez;

            if (MarketAppInfo.isBrandedApp()) {

                try {
                    Drawable drawable = null;
                    // Prefers a ready-made branded icon resource; otherwise the original branded
                    // icon is scaled into a square with its borders trimmed.
                    if (ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity, "vmg_branded_application_icon") > 0)
                        drawable = ResImages.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                    else
                    if (ResourceHelper.getResourceIdentifierFromDrawable(parentBaseActivity, "branded_application_icon_original") > 0){
                        Bitmap bmp = ResImages.getBitmapFromDrawable(ResImages.getDrawable("@drawable;branded_application_icon_original"), "branded_application_icon_original", false);

                        if (bmp != null){
                            int targetDim = viewDimObrez;
                            // A source smaller than the target on both sides is not enlarged: on a
                            // screen where 150dp is 450 pixels, a 100x80 original gives targetDim
                            // 100, so the view becomes 100x100 instead of 450x450. If either side
                            // reaches 450, the target stays 450.
                            if ((bmp.getWidth() < viewDimObrez) && (bmp.getHeight() < viewDimObrez)) targetDim = Math.max(bmp.getWidth(), bmp.getHeight());
                            bmp = ResImages.getBitmapCenteredInSizeWithoutBorders(bmp, targetDim, targetDim);
                            if (bmp != null){
                                drawable = new BitmapDrawable(ResImages.getResources(), bmp);
                                viewDimObrez = resultDim = targetDim;
                            }
                        }
                    }
                    if (drawable != null) {
                        activityEditAdminStartpageEditAppIconImg.setImageDrawable(drawable);
                        iconLoaded = true;
                    }

                } catch (Exception e) {}
            }

            // Any exception above is swallowed and the view still gets the computed size; when no
            // branded icon was loaded, a stock about icon is shown instead.
            FontController.setNewSizeToImageView(activityEditAdminStartpageEditAppIconImg, viewDimObrez, resultDim);

            if (!iconLoaded)
                activityEditAdminStartpageEditAppIconImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty;vmg_main_menu_item_about"));

            activityEditAdminStartpageEditAppIconImg.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Shared by all three home page type radio buttons; each click re-evaluates which
        // sub-block to show.
        View.OnClickListener clickRadioButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockEvents) return;
                if (v == null) return;

                invalidateRBContentVisibility();
            }
        };

        // Toggling the use-home-page checkbox shows or hides the home page block and may move the
        // start tab off the home page entry.
        View.OnClickListener clickUseHompageCheckBox = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockEvents) return;
                if (v == null) return;

                invalidateStartPageContentVisibility();
            }
        };

        if (activityEditAdminStartpageEditInfoCaptionText != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditInfoCaptionText, parentBaseActivity);
            activityEditAdminStartpageEditInfoCaptionText.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageEditInfoEdit != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditInfoEdit, parentBaseActivity);
            activityEditAdminStartpageEditInfoEdit.setBackground(null);
        }

        if (activityEditAdminStartpageEditPageNameCaptionText != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditPageNameCaptionText, parentBaseActivity);
            activityEditAdminStartpageEditPageNameCaptionText.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageEditPageNameEdit != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditPageNameEdit, parentBaseActivity);
            activityEditAdminStartpageEditPageNameEdit.setBackground(null);
        }

        if (activityEditAdminStartpageEditAvailableForAndroidCheckBox != null) {
            activityEditAdminStartpageEditAvailableForAndroidCheckBox.setChecked(false);
            FontController.setFontToChild(activityEditAdminStartpageEditAvailableForAndroidCheckBox, parentBaseActivity);
            activityEditAdminStartpageEditAvailableForAndroidCheckBox.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageEditAvailableForIOSCheckBox != null) {
            activityEditAdminStartpageEditAvailableForIOSCheckBox.setChecked(false);
            FontController.setFontToChild(activityEditAdminStartpageEditAvailableForIOSCheckBox, parentBaseActivity);
            activityEditAdminStartpageEditAvailableForIOSCheckBox.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageEditUseHomePageCheckBox != null) {
            activityEditAdminStartpageEditUseHomePageCheckBox.setChecked(false);
            FontController.setFontToChild(activityEditAdminStartpageEditUseHomePageCheckBox, parentBaseActivity);
            activityEditAdminStartpageEditUseHomePageCheckBox.setTextColor(defBlackColor);
            activityEditAdminStartpageEditUseHomePageCheckBox.setOnClickListener(clickUseHompageCheckBox);
        }

        if (activityEditAdminStartpageEditHomepageTypeCaptionText != null){
            FontController.setFontToChild(activityEditAdminStartpageEditHomepageTypeCaptionText, parentBaseActivity);
            activityEditAdminStartpageEditHomepageTypeCaptionText.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageEditHomepageTypeStandardRadioButton != null){
            FontController.setFontToChild(activityEditAdminStartpageEditHomepageTypeStandardRadioButton, parentBaseActivity);
            activityEditAdminStartpageEditHomepageTypeStandardRadioButton.setTextColor(defBlackColor);
            activityEditAdminStartpageEditHomepageTypeStandardRadioButton.setOnClickListener(clickRadioButtonListener);
        }

        if (activityEditAdminStartpageEditHomepageTypeUrlRadioButton != null){
            FontController.setFontToChild(activityEditAdminStartpageEditHomepageTypeUrlRadioButton, parentBaseActivity);
            activityEditAdminStartpageEditHomepageTypeUrlRadioButton.setTextColor(defBlackColor);
            activityEditAdminStartpageEditHomepageTypeUrlRadioButton.setOnClickListener(clickRadioButtonListener);
        }

        if (activityEditAdminStartpageEditHomepageTypeUrlLayout != null)
            activityEditAdminStartpageEditHomepageTypeUrlLayout.setVisibility(View.GONE);

        if (activityEditAdminStartpageEditHomepageTypeUrlCaption != null){
            FontController.setFontToChild(activityEditAdminStartpageEditHomepageTypeUrlRadioButton, parentBaseActivity);
            activityEditAdminStartpageEditHomepageTypeUrlRadioButton.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageEditHomepageTypeUrlEdit != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditHomepageTypeUrlEdit, parentBaseActivity);
            activityEditAdminStartpageEditHomepageTypeUrlEdit.setBackground(null);
        }

        // Hidden until invalidateStartPageContentVisibility finds that start applications exist.
        if (activityEditAdminStartpageEditHomepageTypeApplicationRadioButton != null){
            activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.setVisibility(View.GONE);
            FontController.setFontToChild(activityEditAdminStartpageEditHomepageTypeApplicationRadioButton, parentBaseActivity);
            activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.setTextColor(defBlackColor);
            activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.setOnClickListener(clickRadioButtonListener);
        }

        if (activityEditAdminStartpageEditHomepageTypeApplicationLayout != null)
            activityEditAdminStartpageEditHomepageTypeApplicationLayout.setVisibility(View.GONE);

        if (activityEditAdminStartpageEditHomepageTypeApplicationCaption != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditHomepageTypeApplicationCaption, parentBaseActivity);
            activityEditAdminStartpageEditHomepageTypeApplicationCaption.setTextColor(defBlackColor);
        }

        // Both spinners use the same text size, derived from the contacts user-name size.
        final float spinnerTextSizeSP = 1.0f * FontAdjustmentRepresentationController.getContactsUserNameSPSize();

        // The list is filled before the adapter is created so the first spinner draw already shows
        // the applications.
        availableStartApps.clear();
        availableStartApps.addAll(getStartApps()); // загружены стартовые приложения тут

        if (activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null){
            // Adapter over availableStartApps whose item views are restyled on every bind:
            // transparent background, single line with an end ellipsis, the app font and size,
            // black text and the element's getViewName label. The label is set by position with a
            // bounds check, so an out-of-range position keeps the text the base adapter put there.
            startApplicationsAdapter = new ArrayAdapter<Element>(parentBaseActivity, android.R.layout.simple_spinner_item, availableStartApps){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    // If the base class yields no view, the recycled view is returned unchanged.
                    if (v == null) return convertView;

                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.TRANSPARENT);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setSingleLine(true);

                    FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                    FontController.setTextSizeToView(tv, spinnerTextSizeSP);

                    int pad = FontController.getPixelsFromDP(5.0f, parentBaseActivity);
                    tv.setPadding(2 * pad, pad, tv.getPaddingRight(), pad);
                    tv.setTextColor(Color.BLACK);

                    if ((position >= 0) && (position < availableStartApps.size()))
                        tv.setText(availableStartApps.get(position).getViewName());

                    return tv;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);

                    if (v == null) return convertView;

                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.TRANSPARENT);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setSingleLine(true);

                    int pad = FontController.getPixelsFromDP(5.0f, parentBaseActivity);

                    FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                    tv.setPadding(2 * pad, pad, tv.getPaddingRight(), pad);
                    FontController.setTextSizeToView(tv, spinnerTextSizeSP);

                    tv.setTextColor(Color.BLACK);

                    if ((position >= 0) && (position < availableStartApps.size()))
                        tv.setText(availableStartApps.get(position).getViewName());

                    return v;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            };
            activityEditAdminStartpageEditHomepageTypeApplicationSpinner.setAdapter(startApplicationsAdapter);
            activityEditAdminStartpageEditHomepageTypeApplicationSpinner.setSelection(0);
        }

        // The arrow image next to the spinner opens it, except while initial values are being
        // loaded.
        if (activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg != null)
            activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lockEvents) return;
                    if (activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null) activityEditAdminStartpageEditHomepageTypeApplicationSpinner.performClick();
                }
            });

        if (activityEditAdminStartpageEditStartTabCaptionText != null){
            FontController.setFontToChild(activityEditAdminStartpageEditStartTabCaptionText, parentBaseActivity);
            activityEditAdminStartpageEditStartTabCaptionText.setTextColor(defBlackColor);
        }

        // Start tab labels in spinner order; position i is what getStartTabByIndex(i) receives
        // when changes are collected, and position 1 is the default used when no settings exist.
        this.startTabs.add("Домашняя страница");
        this.startTabs.add("Контакты");
        this.startTabs.add("Переписка");
        this.startTabs.add("Каналы");
        this.startTabs.add("Приложения");

        if (activityEditAdminStartpageEditStartTabSpinner != null){
            ArrayAdapter startTabsAdapter = new ArrayAdapter<String>(parentBaseActivity, android.R.layout.simple_spinner_item, startTabs){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    if (v == null) return convertView;

                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.TRANSPARENT);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setSingleLine(true);

                    FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                    FontController.setTextSizeToView(tv, spinnerTextSizeSP);

                    int pad = FontController.getPixelsFromDP(5.0f, parentBaseActivity);
                    tv.setPadding(2 * pad, pad, tv.getPaddingRight(), pad);
                    tv.setTextColor(Color.BLACK);

                    if ((position >= 0) && (position < startTabs.size()))
                        tv.setText(startTabs.get(position));

                    return tv;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);

                    if (v == null) return convertView;

                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.TRANSPARENT);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setSingleLine(true);

                    int pad = FontController.getPixelsFromDP(5.0f, parentBaseActivity);

                    FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
                    tv.setPadding(2 * pad, pad, tv.getPaddingRight(), pad);
                    FontController.setTextSizeToView(tv, spinnerTextSizeSP);

                    // Disabled entries are drawn in grey in the drop-down; only position 0 can be
                    // disabled.
                    boolean enabled = isEnabled(position);
                    tv.setTextColor(enabled ? Color.BLACK : Color.GRAY);

                    if ((position >= 0) && (position < startTabs.size()))
                        tv.setText(startTabs.get(position));

                    return v;
                }

                // The home page tab can be chosen only when the use-home-page checkbox is checked;
                // every other tab is always selectable.
                @Override
                public boolean isEnabled(int position) {
                    if (position == 0) return homepageStartTabAvailable();

                    return true;
                }
            };
            activityEditAdminStartpageEditStartTabSpinner.setAdapter(startTabsAdapter);
            activityEditAdminStartpageEditStartTabSpinner.setSelection(0);
        }

        if (activityEditAdminStartpageEditStartTabSpinnerImg != null)
            activityEditAdminStartpageEditStartTabSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lockEvents) return;
                if (activityEditAdminStartpageEditStartTabSpinner != null) activityEditAdminStartpageEditStartTabSpinner.performClick();
            }
        });

        // Link rows are added later by loadInitialValues; this clears anything the layout already
        // held.
        if (activityEditAdminStartpageEditLinksLayout != null) activityEditAdminStartpageEditLinksLayout.removeAllViews();

        if (activityEditAdminStartpageEditBackgroundImageCaptionText != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditBackgroundImageCaptionText, parentBaseActivity);
            activityEditAdminStartpageEditBackgroundImageCaptionText.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageEditBackgroundImageBtnLayout != null)
            if (activityEditAdminStartpageEditBackgroundImageBtnText != null) {
                FontController.setFontToChild(activityEditAdminStartpageEditBackgroundImageBtnText, parentBaseActivity);

                View.OnClickListener clickBackgroundImageListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Shows a camera or gallery menu anchored under the tapped view.
                        final PopupMenu popupMenu = new PopupMenu(parentBaseActivity, v, Gravity.BOTTOM);
                        // Reflection on PopupMenu's private mPopup helper turns on
                        // setForceShowIcon so the menu icons appear; if the field or method is not
                        // found, the exception is logged and the menu is shown without icons.
                        try {
                            Field[] fields = popupMenu.getClass().getDeclaredFields();
                            for (Field field : fields) {
                                if ("mPopup".equals(field.getName())) {
                                    field.setAccessible(true);
                                    Object menuPopupHelper = field.get(popupMenu);
                                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                    setForceIcons.invoke(menuPopupHelper, true);
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            RVSLog.logExceptStackTrace(ex);
                        }

                        popupMenu.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popupMenu.getMenu());
                        FontController.setTextSizeToMenuItems(popupMenu.getMenu(), parentBaseActivity);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item == null) return true;

                                boolean needRequestPermission = false;

                                switch (item.getItemId()) {
                                    case R.id.action_camera_attach:
                                        openCamera();
                                        break;

                                    case R.id.action_gallery_attach:
                                        // The gallery opens directly when reading external storage
                                        // is already allowed; otherwise the permission is
                                        // requested with code 21 and doOnRequestPermissionsResult
                                        // continues from there.
                                        if (RVS.isVersionValid(16)) { // Jelly Bean
                                            if (ContextCompat.checkSelfPermission(parentBaseActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                                needRequestPermission = true;
                                            else
                                                openGallery();
                                        }
                                        break;
                                }

                                if (needRequestPermission) {
                                    RVSLog.logInfo(TAG, "need get permissions");
                                    ActivityCompat.requestPermissions(parentBaseActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
                                }

                                return true;
                            }
                        });

                        popupMenu.show();
                    }
                };

                activityEditAdminStartpageEditBackgroundImageBtnLayout.setOnClickListener(clickBackgroundImageListener);
                activityEditAdminStartpageEditBackgroundImageBtnText.setOnClickListener(clickBackgroundImageListener);
            }

        if (activityEditAdminStartpageEditBackgroundImageCancelBtnLayout != null)
            if (activityEditAdminStartpageEditBackgroundImageCancelBtnImage != null){
                // The remove button starts hidden and is shown by invalidateRemoveBackgroundBtn
                // only while a user image is set.
                activityEditAdminStartpageEditBackgroundImageCancelBtnLayout.setVisibility(View.GONE);

                View.OnClickListener clickRemoveBackgroundImageListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dropping both the picked image and its scaled copy makes loadBackground
                        // fall back to the stored image URL or the default resource.
                        userDrawable = null;
                        resizedDrawable = null;
                        invalidateRemoveBackgroundBtn();
                        loadBackground();
                    }
                };

                activityEditAdminStartpageEditBackgroundImageCancelBtnImage.setOnClickListener(clickRemoveBackgroundImageListener);
            }

        if (activityEditAdminStartpageEditFontColorBtnLayout != null)
            if (activityEditAdminStartpageEditFontColorBtnText != null){
                FontController.setFontToChild(activityEditAdminStartpageEditFontColorBtnText, parentBaseActivity);

                View.OnClickListener clickFontColorListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityEditAdminStartpageEditFontColorCaptionText != null){
                            // The picker opens on the color currently shown by the font color
                            // caption.
                            int defaultColor = activityEditAdminStartpageEditFontColorCaptionText.getCurrentTextColor();
                            ColorPickerDialog.showDialogForReminderDateTimePick(parentBaseActivity, defaultColor, new ColorPickerDialog.OnUserColorChoiceListener() {
                                @Override
                                public void onUserColorChoice(int buttonId, int chosenColor) {
                                    // Only button 0 accepts the chosen color; other buttons leave
                                    // textColor unchanged.
                                    if (buttonId == 0) {
                                        textColor = chosenColor;
                                        applyFontTextColor();
                                    }
                                }
                            });
                        }
                    }
                };

                activityEditAdminStartpageEditFontColorBtnLayout.setOnClickListener(clickFontColorListener);
                activityEditAdminStartpageEditFontColorBtnText.setOnClickListener(clickFontColorListener);
            }

        if (activityEditAdminStartpageEditFontColorCaptionText != null) {
            FontController.setFontToChild(activityEditAdminStartpageEditFontColorCaptionText, parentBaseActivity);
            activityEditAdminStartpageEditFontColorCaptionText.setTextColor(defBlackColor);
        }

        if (activityEditAdminStartpageAddLinkBtnLayout != null)
            if (activityEditAdminStartpageAddLinkBtnText != null) {
                View.OnClickListener clickAddLinkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adds an empty row and scrolls to the add-link area so the new row comes
                        // into view.
                        addUrlLayout(null, true);
                        ViewUtils.scrollToView(activityEditAdminStartpageScrollView, activityEditAdminStartpageAddLinkLayout);
                    }
                };

                activityEditAdminStartpageAddLinkBtnLayout.setOnClickListener(clickAddLinkListener);
                FontController.setTextSizeToViewMedium(activityEditAdminStartpageAddLinkBtnText);
                activityEditAdminStartpageAddLinkBtnText.setOnClickListener(clickAddLinkListener);
            }
    }

    /**
     * The remove button is visible exactly when a user-picked image exists.
     */
    private void invalidateRemoveBackgroundBtn(){
        if (activityEditAdminStartpageEditBackgroundImageCancelBtnLayout != null)
            activityEditAdminStartpageEditBackgroundImageCancelBtnLayout.setVisibility((userDrawable == null) ? View.GONE : View.VISIBLE);
    }

    /**
     * Repaints the form's captions and option labels with textColor so the chosen color can be
     * seen; the editable fields keep their own color.
     */
    private void applyFontTextColor(){
        if (activityEditAdminStartpageEditInfoCaptionText != null) activityEditAdminStartpageEditInfoCaptionText.setTextColor(textColor);
        if (activityEditAdminStartpageEditPageNameCaptionText != null) activityEditAdminStartpageEditPageNameCaptionText.setTextColor(textColor);

        if (activityEditAdminStartpageEditAvailableForAndroidCheckBox != null) activityEditAdminStartpageEditAvailableForAndroidCheckBox.setTextColor(textColor);
        if (activityEditAdminStartpageEditAvailableForAndroidCheckBox != null) activityEditAdminStartpageEditAvailableForAndroidCheckBox.setTextColor(textColor);
        if (activityEditAdminStartpageEditAvailableForIOSCheckBox != null) activityEditAdminStartpageEditAvailableForIOSCheckBox.setTextColor(textColor);
        if (activityEditAdminStartpageEditUseHomePageCheckBox != null) activityEditAdminStartpageEditUseHomePageCheckBox.setTextColor(textColor);

        if (activityEditAdminStartpageEditHomepageTypeCaptionText != null) activityEditAdminStartpageEditHomepageTypeCaptionText.setTextColor(textColor);
        if (activityEditAdminStartpageEditHomepageTypeStandardRadioButton != null) activityEditAdminStartpageEditHomepageTypeStandardRadioButton.setTextColor(textColor);
        if (activityEditAdminStartpageEditHomepageTypeUrlRadioButton != null) activityEditAdminStartpageEditHomepageTypeUrlRadioButton.setTextColor(textColor);
        if (activityEditAdminStartpageEditHomepageTypeUrlCaption != null) activityEditAdminStartpageEditHomepageTypeUrlRadioButton.setTextColor(textColor);
        if (activityEditAdminStartpageEditHomepageTypeApplicationRadioButton != null) activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.setTextColor(textColor);
        if (activityEditAdminStartpageEditHomepageTypeApplicationCaption != null) activityEditAdminStartpageEditHomepageTypeApplicationCaption.setTextColor(textColor);

        if (activityEditAdminStartpageEditStartTabCaptionText != null) activityEditAdminStartpageEditStartTabCaptionText.setTextColor(textColor);
        if (activityEditAdminStartpageEditBackgroundImageCaptionText != null) activityEditAdminStartpageEditBackgroundImageCaptionText.setTextColor(textColor);
        if (activityEditAdminStartpageEditFontColorCaptionText != null) activityEditAdminStartpageEditFontColorCaptionText.setTextColor(textColor);
    }

    /**
     * Checks the application radio button and selects the given spinner position;
     * loadInitialValues uses it to show a stored inner-application home page.
     */
    private void setSelectedAppToUI(int selectedAppIndex){
        invalidateRBContentVisibility();

        if (activityEditAdminStartpageEditHomepageTypeApplicationRadioButton != null)
            activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.setChecked(true);
        if ((activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null))
            activityEditAdminStartpageEditHomepageTypeApplicationSpinner.setSelection(selectedAppIndex);
    }

    /**
     * Fills the form once from MarketAppInfo.applicationHomePageSettings, using neutral defaults
     * when no settings exist: empty title and description, both platforms off, no home page, start
     * tab 1. lockEvents stays true for the whole fill and is reset in finally even if a step
     * throws; initialValuesLoaded is set only after every step has run, so a failure lets the next
     * resume try again.
     */
    private void loadInitialValues(){
        if (initialValuesLoaded) return;

        lockEvents = true;
        try {
            String homePageTitle = "";
            bgImgUrl = "";
            // The description field starts empty only when no settings are loaded.
            String htmlDescription = "";
            boolean availableForAndroid = false;
            boolean availableForIOS = false;

            int homeType = -1;
            Object homeValueByType = null;

            // Used when no settings are loaded; position 1 in startTabs.
            int startTabIndex = 1; //по умолчанию контакты

            ArrayList<AdminHomepageSettingsElement.HomepageUrl> urls = null;

            if (MarketAppInfo.applicationHomePageSettings != null){
                homePageTitle = MarketAppInfo.applicationHomePageSettings.getPageTopTitle("Домашняя страница");
                htmlDescription = MarketAppInfo.applicationHomePageSettings.getDescription();
                textColor = MarketAppInfo.applicationHomePageSettings.getDefaultColorForDescription(defBlackColor);

                bgImgUrl = MarketAppInfo.applicationHomePageSettings.getBgImgUrl();

                availableForAndroid = MarketAppInfo.applicationHomePageSettings.isAvailableForAndroid();
                availableForIOS = MarketAppInfo.applicationHomePageSettings.isAvailableForIOS();

                homeType = MarketAppInfo.applicationHomePageSettings.getHomeType();
                homeValueByType = MarketAppInfo.applicationHomePageSettings.getHomeValueByType();

                startTabIndex = MarketAppInfo.applicationHomePageSettings.getStartTabIndex();

                // Links are copied into a local list first so the row widgets can be built after
                // all the scalar values are applied.
                int urlsCount = MarketAppInfo.applicationHomePageSettings.getUrlsCount();
                if (urlsCount > 0){
                    urls = new ArrayList<>();
                    for(int i = 0; i < urlsCount; ++i){
                        urls.add(MarketAppInfo.applicationHomePageSettings.getHomepageUrlByPosition(i));
                    }
                }
            }
            if (activityEditAdminStartpageEditAvailableForAndroidCheckBox != null) activityEditAdminStartpageEditAvailableForAndroidCheckBox.setChecked(availableForAndroid);
            if (activityEditAdminStartpageEditAvailableForIOSCheckBox != null) activityEditAdminStartpageEditAvailableForIOSCheckBox.setChecked(availableForIOS);

            // Cleared first; the home type switch below decides whether it ends up checked.
            if (activityEditAdminStartpageEditUseHomePageCheckBox != null) activityEditAdminStartpageEditUseHomePageCheckBox.setChecked(false);

            // A negative type means no home page. Type 0 always enables the standard page; type 1
            // enables it only with a non-empty String value; type 2 only with an Element value.
            // Any other type, or a value of the wrong kind, leaves the checkbox unchecked.
            if (homeType >= 0){
                boolean useStartPage = false;
                boolean lookUpUI = false;

                switch (homeType){
                    case 0: // standard page
                        useStartPage = true;
                        lookUpUI = true; // обязательно надо выбрать RB
                        if (activityEditAdminStartpageEditHomepageTypeStandardRadioButton != null) activityEditAdminStartpageEditHomepageTypeStandardRadioButton.setChecked(true);
                        break;

                    case 1: // outer url
                        if ((homeValueByType != null) && (homeValueByType instanceof String)){
                            String outerUrl = (String) homeValueByType;
                            if (!StringEx.isStringEmpty(outerUrl)){
                                useStartPage = true;
                                lookUpUI = true; // обязательно надо выбрать RB
                                if (activityEditAdminStartpageEditHomepageTypeUrlEdit != null) activityEditAdminStartpageEditHomepageTypeUrlEdit.setText(outerUrl);
                                if (activityEditAdminStartpageEditHomepageTypeUrlRadioButton != null) activityEditAdminStartpageEditHomepageTypeUrlRadioButton.setChecked(true);
                            }
                        }
                        break;

                    case 2: // inner application
                        if ((homeValueByType != null) && (homeValueByType instanceof Element)){
                            final Element selectedApp = (Element) homeValueByType;
                            useStartPage = true;
                            // A stored application missing from the current list is appended at
                            // the end and selected; with three applications listed, the stored one
                            // becomes index 3.
                            if (!availableStartApps.contains(selectedApp)) {
                                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                                    @Override
                                    public void run() {
                                        availableStartApps.add(selectedApp);
                                        int newIndex = availableStartApps.size() - 1;
                                        if (startApplicationsAdapter != null) startApplicationsAdapter.notifyDataSetChanged();
                                        setSelectedAppToUI(newIndex);
                                    }
                                });
                            }
                            else {
                                int existingIndex = availableStartApps.indexOf(selectedApp);
                                setSelectedAppToUI(existingIndex);
                            }
                        }
                        break;
                }

                // useStartPage is only set true inside the switch when the stored value was
                // usable.
                if (activityEditAdminStartpageEditUseHomePageCheckBox != null) activityEditAdminStartpageEditUseHomePageCheckBox.setChecked(useStartPage);
                if (useStartPage && lookUpUI) invalidateRBContentVisibility();
            }
            else {
                if (activityEditAdminStartpageEditUseHomePageCheckBox != null) activityEditAdminStartpageEditUseHomePageCheckBox.setChecked(false);
                invalidateRBContentVisibility();
            }

            if (activityEditAdminStartpageEditInfoEdit != null) {
                activityEditAdminStartpageEditInfoEdit.setTextColor(defBlackColor);
                // The stored description is HTML and is shown as styled text.
                activityEditAdminStartpageEditInfoEdit.setText(Html.fromHtml(htmlDescription));
            }
            if (activityEditAdminStartpageEditPageNameEdit != null) {
                activityEditAdminStartpageEditPageNameEdit.setTextColor(defBlackColor);
                activityEditAdminStartpageEditPageNameEdit.setText(homePageTitle);
            }
            // A freshly loaded form has no user-picked image, so the remove button starts hidden.
            if (activityEditAdminStartpageEditBackgroundImageCancelBtnLayout != null) activityEditAdminStartpageEditBackgroundImageCancelBtnLayout.setVisibility(View.GONE);

            applyFontTextColor();
            // Starts an asynchronous render of the stored or default background.
            loadBackground();

            if (activityEditAdminStartpageEditLinksLayout != null) activityEditAdminStartpageEditLinksLayout.removeAllViews();

            int totalLinksAdded = 0;
            if (urls != null)
                for(int i = 0; i < urls.size(); ++i){
                    AdminHomepageSettingsElement.HomepageUrl url = urls.get(i);
                    boolean urlAdded = addUrlLayout(url, false);
                    if (urlAdded) ++ totalLinksAdded;
                }

            // An empty list still gets one blank row so there is a place to type the first link.
            if (totalLinksAdded == 0)
                addUrlLayout(null, true);

            invalidateRBContentVisibility();

            // The stored start tab index is applied after the home page checkbox is set, so the
            // next call can move it off the home page tab if that tab is disabled.
            if (activityEditAdminStartpageEditStartTabSpinner != null)
                activityEditAdminStartpageEditStartTabSpinner.setSelection(startTabIndex);

            // Runs after the start tab is set, so the home page tab is left unselected when the
            // loaded settings do not use a home page.
            invalidateStartPageContentVisibility();

            // Set last so that an exception above leaves the flag false.
            initialValuesLoaded = true;
        }
        finally {
            // Reset in finally so the listeners respond again even if filling threw.
            lockEvents = false;
        }
    }

    /**
     * Entry point forwarded from the activity's onResume; the actual fill happens only once.
     */
    public void doOnResume() {
        loadInitialValues();
    }

    /**
     * Builds the screen background off the UI thread and applies it afterwards, with a modal
     * progress shown for the whole run. The task holds the controller and reads its image fields
     * directly in the background step.
     */
    public static class loadBackgroundTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private EditAdminStartpageController editAdminStartpageController = null;

        @Override
        public boolean isVisualActivityValid() {
            return (editAdminStartpageController != null) && (BaseActivity.isActivityValid(editAdminStartpageController.parentBaseActivity));
        }

        public loadBackgroundTask(EditAdminStartpageController controller){
            this.editAdminStartpageController = controller;
        }

        /**
         * Result of prepareBackground, handed to the scroll view and the controller's cache in
         * onPostExecute.
         */
        private Drawable constrainedDrawable = null;

        @Override
        protected void onPreExecute() {
            // Ended in onPostExecute's finally block.
            HardJobProgress.modalJobStarted("Загрузка фона", null);
            constrainedDrawable = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Returns before touching the views when the activity is no longer valid; the
                // finally block still ends the modal progress.
                if (!isVisualActivityValid()) return;

                if (editAdminStartpageController.activityEditAdminStartpageScrollView != null)
                    OldCompat.setBackground(editAdminStartpageController.activityEditAdminStartpageScrollView, constrainedDrawable);

                // Caching the result lets the next load skip decoding and scaling until a caller
                // clears it.
                editAdminStartpageController.resizedDrawable = constrainedDrawable;
            }
            finally {
                HardJobProgress.modalJobDone();
            }
        }

        /**
         * Source order: the cached scaled drawable, then the user-picked image, then the bitmap
         * for bgImgUrl from ImageLoader, then the app_bg resource. Whatever is chosen is
         * constrained with both limits set to the larger display dimension; on a 1080x2400 display
         * both limits are 2400.
         */
        private void prepareBackground(){
            constrainedDrawable = editAdminStartpageController.resizedDrawable;

            if (constrainedDrawable != null) return;

            Drawable drawable = editAdminStartpageController.userDrawable;
            if (drawable == null) {
                if (editAdminStartpageController.bgImgUrl != null) {
                    Bitmap bm = ImageLoader.getBitmap(null, editAdminStartpageController.bgImgUrl);
                    if (bm != null) {
                        drawable = new BitmapDrawable(editAdminStartpageController.parentBaseActivity.getResources(), bm);
                    }
                }
                if (drawable == null) {
                    drawable = ResImages.safeGetDrawableFromResById(editAdminStartpageController.parentBaseActivity, R.drawable.app_bg);
                }
            }

            Point displaySize = GraphicUtils.getDisplaySize(editAdminStartpageController.parentBaseActivity);
            int maxSize = Math.max(displaySize.x, displaySize.y);

            constrainedDrawable = ResImages.constraintDrawableBySize(drawable, maxSize, maxSize);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips all work when the activity has gone; onPostExecute then makes no view changes
            // either.
            if (!isVisualActivityValid()) return null;

            prepareBackground();

            return null;
        }
    }

    /**
     * Each call starts a new task, and the task's result becomes the cached drawable.
     */
    private void loadBackground(){

        new loadBackgroundTask(this).execute();

    }

    /**
     * Inflates one link row, fills its caption and URL from urlElement or leaves them blank, and
     * appends it to the links layout. Returns false without adding anything when urlElement is
     * null and emptyUrlIfNull is false, or when there is no links layout; loadInitialValues counts
     * the true results to decide whether to add a blank row.
     */
    private boolean addUrlLayout(AdminHomepageSettingsElement.HomepageUrl urlElement, boolean emptyUrlIfNull){
        if ((urlElement == null) && (!emptyUrlIfNull)) return false;
        if (activityEditAdminStartpageEditLinksLayout == null) return false;

        View childView = BaseActivity.getOwnLayoutInflater(parentBaseActivity).inflate(R.layout.startpage_edit_url_layout, null /* will be used by LinearLayout */);

        String caption = "";
        String url = "";
        if (urlElement != null){
            caption = StringEx.strDef(urlElement.caption, "");
            url = StringEx.strDef(urlElement.url, "");
        }

        // The first call passes -1 so the caption field is measured; the positive result is cached
        // and passed to every later row, giving all rows buttons of the same size.
        int newCaptionHeight = decorateEditUrlView(parentBaseActivity, childView, caption, url, urlCaptionEditHeight);
        if (newCaptionHeight > 0) urlCaptionEditHeight = newCaptionHeight;

        ImageView imgUrlBtnUp = childView.findViewById(R.id.startpageEditUrlBtnUp);
        if (imgUrlBtnUp != null) {
            // Each button carries its row view as its tag so moveUrlView can find the row to move
            // or delete.
            imgUrlBtnUp.setTag(childView);
            imgUrlBtnUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    moveUrlView(v, MOVE_URL_UP);
                }
            });
        }

        ImageView imgUrlBtnDown = childView.findViewById(R.id.startpageEditUrlBtnDown);
        if (imgUrlBtnDown != null) {
            imgUrlBtnDown.setTag(childView);
            imgUrlBtnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    moveUrlView(v, MOVE_URL_DOWN);
                }
            });
        }

        ImageView imgUrlBtnDelete = childView.findViewById(R.id.startpageEditUrlBtnDelete);
        if (imgUrlBtnDelete != null) {
            imgUrlBtnDelete.setTag(childView);
            imgUrlBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null) return;
                    moveUrlView(v, REMOVE_URL);
                }
            });
        }

        // Appended after the existing rows; row order in this layout is the order in which links
        // are later collected.
        activityEditAdminStartpageEditLinksLayout.addView(childView);

        return true;
    }

    /**
     * Resolves the row from the button's tag and either deletes it after confirmation or swaps it
     * one position up or down. A missing layout, a null button, a tag that is not a View or an
     * unknown action is logged and ignored.
     */
    private void moveUrlView(View btnView, int moveType){
        if (activityEditAdminStartpageEditLinksLayout == null) {
            RVSLog.logWarning(TAG, "moveUrlView ! no urls layout");
            return;
        }

        if (btnView == null) {
            RVSLog.logWarning(TAG, "moveUrlView ! no btnView");
            return;
        }

        Object tagObj = btnView.getTag();
        if ((tagObj == null) || (!(tagObj instanceof View))) {
            RVSLog.logWarning(TAG, "moveUrlView ! wrong tag");
            return;
        }
        final View childToMove = (View) tagObj;

        switch (moveType){
            case REMOVE_URL:
                // The dialog offers button codes 2 and -3; only 2 deletes.
                DialogInfo dlgInfo = new DialogInfo("Стартовая страница", "Удалить ссылку?", 2, -3);
                DialogActivity.showDialogForActivity(parentBaseActivity, dlgInfo, new DialogInfo.IDialogResult() {
                    @Override
                    public void onDialogResult(DialogInfo dialog, int buttonClicked) {
                        // The row's index is looked up at confirmation time because other rows may
                        // have moved or been removed while the dialog was open.
                        if (buttonClicked == 2) {
                            int childPosition = activityEditAdminStartpageEditLinksLayout.indexOfChild(childToMove);
                            if (childPosition < 0) {
                                RVSLog.logWarning(TAG, "moveUrlView ! no delete child");
                                return;
                            }

                            activityEditAdminStartpageEditLinksLayout.removeView(childToMove);

                            // Moves focus off the removed row's fields onto the add-link area.
                            if (activityEditAdminStartpageAddLinkLayout != null) activityEditAdminStartpageAddLinkLayout.requestFocus();
                        }
                    }
                }, false);
                break;

            case MOVE_URL_UP: case MOVE_URL_DOWN:
                int childPosition = activityEditAdminStartpageEditLinksLayout.indexOfChild(childToMove);
                if (childPosition < 0){
                    RVSLog.logWarning(TAG, "moveUrlView ! no child to move");
                    return;
                }

                // Target index: one less for up, one more for down. A row at index 0 moved up
                // gives -1, and a row at index 2 of 3 moved down gives 3; both are out of range
                // and nothing changes.
                childPosition += (moveType == MOVE_URL_UP) ? -1 : 1;

                if ((childPosition < 0) || (childPosition >= activityEditAdminStartpageEditLinksLayout.getChildCount())) return;

                // Removing first shifts later rows up by one, so inserting at the target index
                // lands correctly: rows A, B, C with B moved down give target 2, removal leaves A,
                // C, and insertion at 2 yields A, C, B.
                activityEditAdminStartpageEditLinksLayout.removeView(childToMove);
                activityEditAdminStartpageEditLinksLayout.addView(childToMove, childPosition);
                break;

            default:
                RVSLog.logWarning(TAG, "moveUrlView ! wrong direction = " + String.valueOf(moveType));
                break;
        }
    }

    /**
     * Styles a link row's two fields, sets their text and sizes the up, down and delete buttons as
     * squares of the caption height. If captionHeight is negative and a caption field exists, that
     * field is measured and its height used and returned; otherwise the given value is returned.
     * Returns -1 for a null row view.
     */
    public static int decorateEditUrlView(BaseActivity parentActivity, View urlEditLayoutView, String caption, String url, int captionHeight){
        if (urlEditLayoutView == null) return -1;

        EditText urlCaptionEdit = (EditText) urlEditLayoutView.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
        if (urlCaptionEdit != null) {
            FontController.setFontToChild(urlCaptionEdit, parentActivity);
            urlCaptionEdit.setBackground(null);

            if (captionHeight < 0) {
                urlCaptionEdit.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                captionHeight = urlCaptionEdit.getMeasuredHeight();
            }

            urlCaptionEdit.setText(caption);
        }

        EditText urlValueEdit = (EditText) urlEditLayoutView.findViewById(R.id.startpageEditUrlUrlValueEdit);
        if (urlValueEdit != null){
            FontController.setFontToChild(urlValueEdit, parentActivity);
            urlValueEdit.setBackground(null);
            urlValueEdit.setText(url);
        }

        // A zero or negative height leaves the buttons at their layout size.
        if (captionHeight > 0) {
            ImageView imgUrlBtnUp = (ImageView) urlEditLayoutView.findViewById(R.id.startpageEditUrlBtnUp);
            ImageView imgUrlBtnDown = (ImageView) urlEditLayoutView.findViewById(R.id.startpageEditUrlBtnDown);
            ImageView imgUrlBtnDelete = (ImageView) urlEditLayoutView.findViewById(R.id.startpageEditUrlBtnDelete);

            if (imgUrlBtnUp != null) ResImages.setSizeToImg(imgUrlBtnUp, captionHeight, captionHeight);
            if (imgUrlBtnDown != null) ResImages.setSizeToImg(imgUrlBtnDown, captionHeight, captionHeight);
            if (imgUrlBtnDelete != null) ResImages.setSizeToImg(imgUrlBtnDelete, captionHeight, captionHeight);
        }

        return captionHeight;
    }

    private void closeActivity() {
        if (parentBaseActivity != null) parentBaseActivity.finish();
    }

    /**
     * Decides whether the screen may close now. Returns false while an upload runs, when
     * validation fails, or when changes exist; in the last case a dialog offers to save (button 2
     * uploads and closes on success) or to leave without saving (button -3). Returns true only
     * when nothing changed or no stored settings exist.
     */
    public boolean canCloseActivity() {
        if (sendingChangesToServer){
            Toast.makeText(parentBaseActivity, "Идет отправка данных", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!dataIsValid()) return false;

        // Null means no stored settings exist, which is treated as nothing to save.
        final HashMap<String, Object> changedParams = getAdminStartpageChangedParams();
        if ((changedParams != null) && (changedParams.size() > 0)){
            DialogInfo dlgInfo = new DialogInfo("Настройка", "Вы собираетесь покинуть страницу настроек.\r\nСохранить изменения?", 2, -3, -1);
            DialogActivity.showDialogForActivity(parentBaseActivity, dlgInfo, new DialogInfo.IDialogResult() {
                @Override
                public void onDialogResult(DialogInfo dialog, int buttonClicked) {
                    switch (buttonClicked){
                        case 2:
                            // Passing true makes the task finish the screen once the upload
                            // succeeds.
                            new sendChangedParamsToServerTask(EditAdminStartpageController.this, changedParams, true).execute();
                            break;
                        case -3:
                            closeActivity();
                            break;
                    }
                }
            }, false);

            // The dialog's own buttons close the screen later, so the caller must not close it
            // now.
            return false;
        }

        return true;
    }

    /**
     * True means the back press was consumed because the screen stays open.
     */
    public boolean handleBackPressed() {
        return !canCloseActivity();
    }

    public void doOnConfigurationChanged() {

    }

    /**
     * Catalog changes refresh the start application list; a finished download of the stored
     * background image rebuilds the background unless the user has picked another image. Always
     * returns false.
     */
    public boolean doHandleMessage(Message msg) {
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED:
                reloadStartApps();
                break;

            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // The message object carries the downloaded address; only a match with bgImgUrl
                // matters.
                if (msg.obj instanceof String){
                    String downloadedImageUrl = (String) msg.obj;
                    if ((downloadedImageUrl != null) && (downloadedImageUrl.equals(bgImgUrl))){
                        // A user-picked image takes priority, so a late download of the stored
                        // image is not shown over it.
                        if (userDrawable == null){
                            resizedDrawable = null;
                            loadBackground();
                        }
                    }
                }
                break;
        }
        return false;
    }

    public void doOnBackIconClick() {
        if (canCloseActivity()) closeActivity();
    }

    /**
     * Returns null for a null field or when reading its text throws.
     */
    public String getValueFromEditText(EditText edit){
        if (edit == null) return null;

        String res = null;
        try {
            res = edit.getText().toString();
        }
        catch (Exception ex){

        }

        return res;
    }

    /**
     * Returns a link only when both the caption and the URL fields of the row are non-empty;
     * otherwise null.
     */
    public AdminHomepageSettingsElement.HomepageUrl getHomePageUrlFromView(View childView){
        if (childView == null) return null;
        AdminHomepageSettingsElement.HomepageUrl homePageUrl = null;
        String caption = null;
        String url = null;

        EditText edit = (EditText) childView.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
        caption = getValueFromEditText(edit);
        if (StringEx.isStringEmpty(caption)) return null;

        edit = (EditText) childView.findViewById(R.id.startpageEditUrlUrlValueEdit);
        url = getValueFromEditText(edit);
        if (StringEx.isStringEmpty(url)) return null;

        homePageUrl = new AdminHomepageSettingsElement.HomepageUrl();
        homePageUrl.caption = caption;
        homePageUrl.url = url;

        return homePageUrl;
    }

    /**
     * A null map, an empty key or an empty value is skipped silently, so absent form values never
     * appear as keys.
     */
    public void addStringToMapIfNotEmpty(HashMap<String, String> dst, String key, String value){
        if (dst == null) return;
        if (StringEx.isStringEmpty(key)) return;
        if (StringEx.isStringEmpty(value)) return;
        dst.put(key, value);
    }

    // Escapes backslashes and quotes so user text can't break the JSON it is put into
    private static String escapeJsonString(String value){
        // The text a"b\c becomes a\"b\\c; backslashes are doubled first so the ones added before
        // quotes are not doubled again.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds a string map of title, description, urls and text_color straight from the widgets,
     * skipping empty values. Unlike getUrlsContent, the urls value here is the comma-joined
     * objects without surrounding brackets.
     */
    public HashMap<String, String> getAdminStartPageParamsFromForm(){
        HashMap<String, String> params = new HashMap<String, String>();

        addStringToMapIfNotEmpty(params, "title", getValueFromEditText(activityEditAdminStartpageEditPageNameEdit));
        addStringToMapIfNotEmpty(params, "description", getValueFromEditText(activityEditAdminStartpageEditInfoEdit));

        StringBuilder urlsContent = null;
        // One JSON object per row that has both a caption and a URL; rows missing either are
        // dropped by getHomePageUrlFromView.
        String urlJsonTemplate = "{\"url\":\"%s\", \"caption\":\"%s\"}";
        if (activityEditAdminStartpageEditLinksLayout !=  null)
            for(int i = 0; i < activityEditAdminStartpageEditLinksLayout.getChildCount(); ++i){
                AdminHomepageSettingsElement.HomepageUrl url = getHomePageUrlFromView(activityEditAdminStartpageEditLinksLayout.getChildAt(i));
                if (url != null){
                    String urlContent = String.format(urlJsonTemplate, escapeJsonString(url.url), escapeJsonString(url.caption));
                    if (urlsContent == null) urlsContent = new StringBuilder("");
                    if (urlsContent.length() > 0) urlsContent.append(",");
                    urlsContent.append(urlContent);
                }
            }
        if ((urlsContent != null) && (urlsContent.length() > 0)) addStringToMapIfNotEmpty(params, "urls", urlsContent.toString());

        // The color is read from the font color caption, which applyFontTextColor keeps in step
        // with textColor.
        int textColorForServer = defBlackColor;
        if (activityEditAdminStartpageEditFontColorCaptionText != null)
            textColorForServer = activityEditAdminStartpageEditFontColorCaptionText.getCurrentTextColor();

        // Splits the color into its four 8-bit channels, each 0 to 255.
        int a = Color.alpha(textColorForServer);
        int r = Color.red(textColorForServer);
        int g = Color.green(textColorForServer);
        int b = Color.blue(textColorForServer);


        // Alpha is written only when non-zero: opaque 0xFF112233 becomes #FF112233, while a fully
        // transparent color with the same channels becomes #112233.
        String argbFormat = "#%s%02X%02X%02X";
        String aStr = (a > 0) ? String.format("%02X", a) : "";
        String sColor = String.format(argbFormat, aStr, r, g, b);
        addStringToMapIfNotEmpty(params, "text_color", sColor);

        return params;
    }

    /**
     * Adds the value under key only when the settings object reports that it differs from the
     * stored one; without a settings object nothing is added.
     */
    private void addParamIfChanged(String key, String value, AdminHomepageSettingsElement settings, HashMap<String, Object> dst){
        if (dst == null) return;
        if (settings == null) return;
        if (settings.valueChanged(key, value)) dst.put(key, value);
    }

    /**
     * Six hex digits with no alpha and no hash sign: 0xFF336699 becomes 336699.
     */
    private String getHtmlColorFromColor(int color){
        return String.format("%02X%02X%02X", Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Collects only the fields that differ from MarketAppInfo.applicationHomePageSettings, plus
     * the picked background image whenever one is set. Returns null when no settings are loaded,
     * and an empty map when nothing changed.
     */
    private HashMap<String, Object> getAdminStartpageChangedParams(){
        AdminHomepageSettingsElement settings = MarketAppInfo.applicationHomePageSettings;
        if (settings == null) return null;

        HashMap<String, Object> changedParams = new HashMap<>();

        // A picked image always counts as changed; it has no stored counterpart to compare with.
        if (userDrawable != null) changedParams.put(USER_BG_IMAGE_KEY, userDrawable);

        if (activityEditAdminStartpageEditPageNameEdit != null)
            addParamIfChanged("title", activityEditAdminStartpageEditPageNameEdit.getText().toString(), settings, changedParams);
        if (activityEditAdminStartpageEditInfoEdit != null)
            addParamIfChanged("description", activityEditAdminStartpageEditInfoEdit.getText().toString(), settings, changedParams);

        // Uses the textColor field, not the caption color read by getAdminStartPageParamsFromForm.
        addParamIfChanged("text_color", getHtmlColorFromColor(textColor), settings, changedParams);

        if (activityEditAdminStartpageEditAvailableForAndroidCheckBox != null)
            addParamIfChanged("is_available_for_android", activityEditAdminStartpageEditAvailableForAndroidCheckBox.isChecked() ? "1" : "0", settings, changedParams);
        if (activityEditAdminStartpageEditAvailableForIOSCheckBox != null)
            addParamIfChanged("is_available_for_ios", activityEditAdminStartpageEditAvailableForIOSCheckBox.isChecked() ? "1" : "0", settings, changedParams);

        // Home type defaults to none with a null value. Each checked button then overrides the
        // earlier branches in the order standard, URL, application, so the last checked one wins.
        // An application gives a value like <app 42> for an element whose id is 42; with an
        // out-of-range spinner position the value keeps whatever earlier branches set, null by
        // default.
        String homeType = "none";
        String homeValue = null;
        if ((activityEditAdminStartpageEditHomepageTypeStandardRadioButton != null) && activityEditAdminStartpageEditHomepageTypeStandardRadioButton.isChecked()) {
            homeType = "default";
            homeValue = "<default>";
        }
        if ((activityEditAdminStartpageEditHomepageTypeUrlRadioButton != null) && activityEditAdminStartpageEditHomepageTypeUrlRadioButton.isChecked()) {
            if (activityEditAdminStartpageEditHomepageTypeUrlEdit != null)
                homeValue = activityEditAdminStartpageEditHomepageTypeUrlEdit.getText().toString();
            homeType = "outer_url";
        }
        if ((activityEditAdminStartpageEditHomepageTypeApplicationRadioButton != null) && activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.isChecked()) {
            if (activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null) {
                int appIndex = activityEditAdminStartpageEditHomepageTypeApplicationSpinner.getSelectedItemPosition();
                if ((appIndex >= 0) && (appIndex <= availableStartApps.size() - 1)) {
                    Element app = availableStartApps.get(appIndex);
                    if (app != null) homeValue = String.format("<app %d>", app.getId());
                }
            }
            homeType = "inner_app";
        }
        addParamIfChanged("home_type", homeType, settings, changedParams);
        addParamIfChanged("home", homeValue, settings, changedParams);

        // The spinner position is converted by getStartTabByIndex, so the startTabs order must
        // match what that method expects.
        if (activityEditAdminStartpageEditStartTabSpinner != null)
            addParamIfChanged("start", AdminHomepageSettingsElement.getStartTabByIndex(activityEditAdminStartpageEditStartTabSpinner.getSelectedItemPosition()), settings, changedParams);

        // Always compared, even with no usable rows; that case is compared as [].
        addParamIfChanged("urls", getUrlsContent(), settings, changedParams);

        return changedParams;
    }

    /**
     * Serializes the links in row order as a JSON array, skipping rows where either field is
     * empty. Two rows give [{"url":"a", "caption":"b"},{"url":"c", "caption":"d"}]; no usable rows
     * give [].
     */
    private String getUrlsContent(){
        StringBuilder urlsContent = new StringBuilder("");
        if (activityEditAdminStartpageEditLinksLayout != null)
            for (int i = 0; i < activityEditAdminStartpageEditLinksLayout.getChildCount(); ++i) {
                View childView = activityEditAdminStartpageEditLinksLayout.getChildAt(i);
                if (childView == null) continue;

                String caption = null;
                EditText urlCaptionEdit = (EditText) childView.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
                if (urlCaptionEdit != null) caption = urlCaptionEdit.getText().toString();

                String url = null;
                EditText urlValueEdit = (EditText) childView.findViewById(R.id.startpageEditUrlUrlValueEdit);
                if (urlValueEdit != null) url = urlValueEdit.getText().toString();

                if (!StringEx.isStringEmpty(caption) && !StringEx.isStringEmpty(url)) {
                    if (urlsContent.length() > 0) urlsContent.append(",");
                    urlsContent.append(String.format("{\"%s\":\"%s\", \"%s\":\"%s\"}", "url", escapeJsonString(url), "caption", escapeJsonString(caption)));
                }
            }

        return String.format("[%s]", urlsContent.toString());
    }

    /**
     * Uploads collected changes off the UI thread. onPreExecute marks the controller as sending
     * and shows a modal progress; doInBackground uploads the background image when one is included
     * and then posts all values as multipart form data; onPostExecute clears the flag, then closes
     * the screen on success when asked, or offers to retry or leave on error. sendError staying
     * empty is the only success signal.
     */
    public static class sendChangedParamsToServerTask extends AsyncTaskWithValidate<Void, Void, Void>{
        private EditAdminStartpageController editAdminStartpageController = null;
        private HashMap<String, Object> paramsToSend = null;
        private boolean closeActivityOnSuccess = false;
        private String sendError = null;
        private String bgImageServerUrl = null;

        /**
         * Checked both before the network work and before the result is applied, so a finished
         * activity is not touched.
         */
        @Override
        public boolean isVisualActivityValid() {
            return (editAdminStartpageController != null) && (BaseActivity.isActivityValid(editAdminStartpageController.parentBaseActivity));
        }

        /**
         * closeActivity decides whether a successful send finishes the screen.
         */
        public sendChangedParamsToServerTask(EditAdminStartpageController controller, HashMap<String, Object> paramsForServer, boolean closeActivity){
            this.editAdminStartpageController = controller;
            this.paramsToSend = paramsForServer;
            this.closeActivityOnSuccess = closeActivity;
        }

        /**
         * Runs on the UI thread before the background step; the flag set here blocks
         * canCloseActivity until onPostExecute clears it.
         */
        @Override
        protected void onPreExecute() {
            HardJobProgress.modalJobStarted("Отправка данных", null);
            editAdminStartpageController.sendingChangesToServer = true;
            sendError = null;
            bgImageServerUrl = null;
        }

        /**
         * Returns true when no image is included, or after a successful upload that stored the
         * server URL in bgImageServerUrl. On any failure it sets sendError and returns false,
         * which stops doInBackground before the form is posted.
         */
        private boolean tryToSendImageIfNeeded(){
            if (!paramsToSend.containsKey(USER_BG_IMAGE_KEY)) return true;

            Object objImg = paramsToSend.get(USER_BG_IMAGE_KEY);

            if (!(objImg instanceof BitmapDrawable)){
                sendError = "Неправильный формат фонового изображения";
                return false;
            }

            Bitmap img = ((BitmapDrawable) objImg).getBitmap();
            if (img == null) {
                sendError = "Ошибка преобразования фонового изображения";
                return false;
            }

            // Limit for the longest side, width x height: 4000x3000 becomes 1600x1200
            // (3000*1600/4000), and 1000x3000 becomes 533x1600 through integer division. Images
            // within the limit keep their size.
            final int maxHW = 1600;

            byte[] imgBytes = null;
            try {
                int h = img.getHeight();
                int w = img.getWidth();
                if (Math.max(h, w) > maxHW) {
                    if (w > h) {
                        h = h * maxHW / w;
                        w = maxHW;
                    } else {
                        w = w * maxHW / h;
                        h = maxHW;
                    }
                    // createScaledBitmap returns a new bitmap, so the one held by userDrawable
                    // keeps its original size.
                    img = Bitmap.createScaledBitmap(img, w, h, true);
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Encoded as JPEG at quality 100 whatever the source format was, matching the jpg
                // file name and the image/jpeg type sent below.
                img.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imgBytes = stream.toByteArray();
            }
            catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError(TAG, "exception while scaling img", ex);
                sendError = "Ошибка преобразования изображения";
                return false;
            }

            final String imageTypeStr = "jpg";
            final String bdStr = "v1.6.0bgdtre";

            // The upload address comes from the shared link list and is adjusted by the RVS
            // helper; an empty result aborts with an error.
            String url = TalvovanUsedWebLinks.getUrlSendFiles();
            url = RVS.prepareUrlForTalvovan(url);
            if (StringEx.isStringEmpty(url)){
                sendError = "Нет ссылки для отправки изображения";
                return false;
            }

            String boundaryType = "--";
            String newLine = "\r\n";
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);

                connection.setDoOutput(true);
                // Redirects are not followed, so a redirect status counts as a failure below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");

                connection.setUseCaches(false);

                // The boundary ends with the current time in milliseconds, so each request uses a
                // different one.
                final String boundary = "----" + "bim" + bdStr + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                // Body layout: the opening boundary, part headers for field file0 with file name
                // bg_image_0.jpg, a blank line, the JPEG bytes, then the closing boundary.
                wr.writeBytes(boundaryType + boundary + newLine);

                String fileFieldName = "file0";
                String fileName = String.format("%s_%d.%s", "bg_image", 0, imageTypeStr);
                String imageMime = "image/jpeg";
                wr.writeBytes("Content-Disposition: form-data; name=\"" + fileFieldName + "\"; filename=\"" + fileName + "\"" + newLine);
                wr.writeBytes(String.format("Content-Type: %s" + newLine + newLine, imageMime));

                wr.write(imgBytes);

                // The closing delimiter is the boundary with two dashes on both sides.
                wr.writeBytes(newLine + boundaryType + boundary + boundaryType + newLine);
                wr.flush();

                wr.close();

                // Any status other than 200 fails the upload; the message, the code and the
                // headers are logged.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    String msg = connection.getResponseMessage();
                    sendError = "Неправильный код ответа при отправке изображения - " + String.valueOf(responseCode);
                    RVSLog.logError(TAG, String.format("sending bg image error url=%s error=%s response=%s", url, msg, responseCode));
                    RVSLog.logHeaders(connection);
                    return false;
                }

                String respStr = StringEx.readStream(connection.getInputStream());

                JSONObject jObj = new JSONObject(respStr);
                HashMap<String, String> paramsMap = new HashMap<>();
                // The JSON is flattened into a map with path keys, so the first file's full URL is
                // read under files[0].full.
                JsonEx.fillExpandedJson(null, jObj, paramsMap);

                int respCode = JsonEx.intValue(paramsMap, "status");

                String fullImageUrl = JsonEx.strValue(paramsMap, "files[0].full", null);

                // Success needs status 0 and a non-empty full URL. Otherwise the values of every
                // key containing error are joined with commas, so two such entries x and y give x,
                // y, and a generic message is used when there are none.
                if ((respCode == 0) && (!StringEx.strIsEmpty(fullImageUrl))) {
                    bgImageServerUrl = fullImageUrl;
                    return true;
                }

                String errorText = "";
                for(Map.Entry<String, String> entry : paramsMap.entrySet()){
                    if (!entry.getKey().contains("error")) continue;

                    String error = entry.getValue();

                    if (errorText.length() > 0) errorText += ", ";

                    errorText += error;
                }

                if (StringEx.strIsEmpty(errorText)) errorText = "Неправильный формат ответа при отправке изображения";

                RVSLog.logError(TAG, String.format("sending bg image error = %s url=%s", errorText, url));
                RVSLog.logError(TAG, String.format("sending bg image response with error = %s", respStr));

                sendError = errorText;
            }
            catch (JSONException JSONEx)
            {
                RVSLog.logExceptStackTrace(JSONEx);
                RVSLog.logError(TAG, String.format("json exception sending bg image post urlimg=%s", url), JSONEx);
                sendError = "Ошибка при отправке изображения на сервер";
            }
            catch (IOException IOEx)
            {
                RVSLog.logExceptStackTrace(IOEx);
                RVSLog.logError(TAG, String.format("sending bg image ioexception post urlimg=%s", url), IOEx);
                sendError = "Ошибка при отправке изображения на сервер";
            }
            catch (Exception ex)
            {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError(TAG, String.format("sending bg image exception post urlimg=%s", url), ex);
                sendError = "Ошибка при отправке изображения на сервер";
            }

            return false;
        }

        /**
         * Returns immediately when the activity is gone.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!isVisualActivityValid()) return;

            editAdminStartpageController.sendingChangesToServer = false;
            HardJobProgress.modalJobDone();

            // On error, retry button 2 starts a fresh task with the same parameters and close
            // flag, so an included image is uploaded again; button -3 closes the screen and the
            // changes are dropped.
            if (StringEx.isStringEmpty(sendError)) {
                if (closeActivityOnSuccess) editAdminStartpageController.closeActivity();
            }
            else {
                DialogInfo dlgInfo = new DialogInfo("Настройка", String.format("При отправке данных произошла ошибка:\r\n%s\r\nПовторить попытку? (в случае отказа данные будут утеряны)", sendError), 2, -3);

                DialogActivity.showDialogForActivity(editAdminStartpageController.parentBaseActivity, dlgInfo, new DialogInfo.IDialogResult() {
                    @Override
                    public void onDialogResult(DialogInfo dialog, int buttonClicked) {
                        switch (buttonClicked) {
                            case 2:
                                new sendChangedParamsToServerTask(editAdminStartpageController, paramsToSend, closeActivityOnSuccess).execute();
                                break;

                            case -3:
                                editAdminStartpageController.closeActivity();
                                break;
                        }
                    }
                }, true);
            }
        }

        /**
         * Only checks that the body parses as JSON: a parseable body yields an empty map, and a
         * body that does not parse yields a map whose error entry holds a fixed message.
         */
        private HashMap<String, String> parseResponse(String responseStr) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                JSONObject jObj = new JSONObject(responseStr);
            } catch (JSONException ex) {
                RVSLog.logError(TAG, "subscribe error parseResponse()=" + responseStr, ex);
                params.put("error", "Неправильный формат ответа");
            }

            return params;
        }

        /**
         * Returns one fixed generic message whatever the server error text is.
         */
        private String invalidateErrorText(String str) {
            return "Неизвестная ошибка";
        }

        /**
         * Order matters: the image is uploaded first so its server URL can be sent in place of the
         * drawable; if that fails, nothing else is posted.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;

            if (!tryToSendImageIfNeeded()) return null;

            // This address is used as returned, without the extra preparation applied to the image
            // upload address.
            String url = TalvovanUsedWebLinks.getUrlChangeHomePageParams();
            if (StringEx.isStringEmpty(url)){
                sendError = "Нет ссылки для отправки данных";
                return null;
            }

            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                String boundaryType = "--";
                String newLine = "\r\n";
                final String boundary = "----" + "bim" + "v1.6.0easc" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

                if ((paramsToSend == null) || (paramsToSend.size() <= 0)){
                    sendError = "Нет данных";
                    return null;
                }

                wr.writeBytes(boundaryType + boundary + newLine);

                // Only String values reach the post; the image key maps to bgImageServerUrl and
                // any other non-String value is dropped.
                HashMap<String, String> postParamsAfterStrAdd = new HashMap<String, String>();

                for (Map.Entry<String, Object> entry : paramsToSend.entrySet()) {
                    String entryKey = entry.getKey();
                    Object entryValue = entry.getValue();

                    if (entryKey == null) continue;

                    String valueToSend = null;
                    if (entryKey.equals(USER_BG_IMAGE_KEY)) // the image was uploaded before, send its server url instead
                        valueToSend = bgImageServerUrl;
                    else if ((entryValue != null) && (entryValue instanceof String)) {
                        valueToSend = (String) entryValue;
                    }

                    if (valueToSend != null) postParamsAfterStrAdd.put(entryKey, valueToSend);
                }

                // Identification fields are added on top of the changed values: the application id
                // when settings exist, the user id, the session id, and an org id when
                // MarketAppInfo.isRVSCenterOneOrg() is true.
                if (MarketAppInfo.applicationHomePageSettings != null)
                    postParamsAfterStrAdd.put("app_id", String.valueOf(MarketAppInfo.applicationHomePageSettings.getAppId()));
                postParamsAfterStrAdd.put("user_id", String.valueOf(NClient.currentUserID()));
                postParamsAfterStrAdd.put("session_id", String.valueOf(NClient.getInstance().getAuthSessionID()));
                if (MarketAppInfo.isRVSCenterOneOrg()) postParamsAfterStrAdd.put("org", String.valueOf(NClient.currentUserInnerOrgId()));

                // Parts are separated by a boundary line written before every part except the
                // first. Null keys or values are skipped, and if no part is written the request is
                // abandoned with an error.
                int totalParamsAdded = 0;
                boolean firstEntry = true;
                for (Map.Entry<String, String> entry : postParamsAfterStrAdd.entrySet()){
                    String key = entry.getKey();
                    String value = entry.getValue();

                    if ((key == null) || (value == null)) continue;

                    if (!firstEntry)
                        wr.writeBytes(newLine + boundaryType + boundary + newLine);

                    wr.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"" + newLine + newLine, key));
                    // Values are sent as UTF-8 bytes rather than through writeBytes, which keeps
                    // only the low byte of each character and would corrupt non-Latin text.
                    byte[] valueByte = StringEx.getUTF8Bytes(value + newLine);
                    wr.write(valueByte, 0, valueByte.length);

                    firstEntry = false;

                    ++ totalParamsAdded;
                }

                if (totalParamsAdded == 0){
                    sendError = "Пустые значения данных";
                    return null;
                }

                // The closing boundary with trailing dashes ends the body.
                wr.writeBytes(newLine + boundaryType + boundary + boundaryType + newLine);
                wr.flush();

                wr.close();

                // A non-200 status, an empty body or an error entry from parseResponse each end
                // with sendError set and details logged.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    sendError = "Ошибка соединения с сервером";
                    RVSLog.logError(TAG, String.format("error change homepage params code=%d url=%s", responseCode, url));
                    RVSLog.logHeaders(connection);
                    return null;
                }

                String responseBody = StringEx.readStream(connection.getInputStream());
                if ((responseBody == null) || (responseBody.length() == 0)) {
                    sendError = "Не удалось получить ответ";
                    RVSLog.logError(TAG, String.format("error change homepage params, empty response, url=%s", url));
                    RVSLog.logHeaders(connection);
                    return null;
                }

                HashMap<String, String> responseParams = parseResponse(responseBody);
                String errorInServerResponse = responseParams.get("error");
                if ((errorInServerResponse != null) && (errorInServerResponse.length() > 0)) {
                    // The user sees the fixed text from invalidateErrorText, while the server's
                    // own text goes to the log.
                    sendError = invalidateErrorText(errorInServerResponse);
                    RVSLog.logError(TAG, String.format("error change homepage params, url=%s, error in response=%s, response=%s", url, errorInServerResponse, responseBody));
                    return null;
                }
            } catch (IOException IOEx) {
                // Network failures get a message extended by NClient.invalidateNetErrorText; other
                // exceptions get a generic send error.
                RVSLog.logExceptStackTrace(IOEx);
                RVSLog.logError(TAG, String.format("ioexception change homepageparams url=%s", url), IOEx);
                sendError = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            } catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError(TAG, String.format("exception change homepageparams url=%s", url), ex);
                sendError = "Ошибка отправки данных";
            }

            return null;
        }
    }

    /**
     * Checks the form before leaving and returns false at the first problem, after posting a toast
     * and scrolling to the offending section. Rules: with a URL home page the URL field must be
     * filled; with an application home page the spinner position must lie inside
     * availableStartApps; and each link row must have both a caption and a URL, or neither.
     */
    private boolean dataIsValid(){
        if ((activityEditAdminStartpageEditUseHomePageCheckBox != null) && activityEditAdminStartpageEditUseHomePageCheckBox.isChecked()) {
            if ((activityEditAdminStartpageEditHomepageTypeUrlRadioButton != null) && activityEditAdminStartpageEditHomepageTypeUrlRadioButton.isChecked()) {
                if ((activityEditAdminStartpageEditHomepageTypeUrlEdit != null) && StringEx.isStringEmpty(activityEditAdminStartpageEditHomepageTypeUrlEdit.getText().toString())) {
                    final EditText editToFocus = activityEditAdminStartpageEditHomepageTypeUrlEdit;
                    BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(parentBaseActivity, "Введите URL домашней страницы", Toast.LENGTH_LONG).show();
                            ViewUtils.scrollToView(activityEditAdminStartpageScrollView, activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
                        }
                    });

                    return false;
                }
            }
        }
        if ((activityEditAdminStartpageEditUseHomePageCheckBox != null) && activityEditAdminStartpageEditUseHomePageCheckBox.isChecked()) {
            if ((activityEditAdminStartpageEditHomepageTypeApplicationRadioButton != null) && activityEditAdminStartpageEditHomepageTypeApplicationRadioButton.isChecked()) {
                if (activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null){
                    int appIndex = activityEditAdminStartpageEditHomepageTypeApplicationSpinner.getSelectedItemPosition();
                    if ((appIndex < 0) || (appIndex > availableStartApps.size() - 1)){
                        BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(parentBaseActivity, "Выберите стартовое приложение", Toast.LENGTH_LONG).show();
                                ViewUtils.scrollToView(activityEditAdminStartpageScrollView, activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
                            }
                        });

                        return false;
                    }
                }
            }
        }

        if (activityEditAdminStartpageEditLinksLayout == null) return true;

        for (int i = 0; i < activityEditAdminStartpageEditLinksLayout.getChildCount(); ++i) {
            final View urlViewToScroll = activityEditAdminStartpageEditLinksLayout.getChildAt(i);
            if (urlViewToScroll == null) continue;

            boolean captionIsEmpty = false;
            final EditText urlCaptionEdit = (EditText)urlViewToScroll.findViewById(R.id.startpageEditUrlUrlCaptionEdit);
            if (urlCaptionEdit != null) captionIsEmpty = StringEx.isStringEmpty(urlCaptionEdit.getText().toString());

            boolean urlIsEmpty = false;
            final EditText urlValueEdit = (EditText)urlViewToScroll.findViewById(R.id.startpageEditUrlUrlValueEdit);
            if (urlValueEdit != null) urlIsEmpty = StringEx.isStringEmpty(urlValueEdit.getText().toString());

            // A row with both fields empty passes and is later skipped by getUrlsContent. Caption
            // Docs with an empty URL gives captionIsEmpty false and urlIsEmpty true, so the toast
            // asks for the link value.
            if (captionIsEmpty != urlIsEmpty){
                final EditText editToFocus = captionIsEmpty ? urlCaptionEdit : (urlIsEmpty ? urlValueEdit : null);
                final String textToShow = captionIsEmpty ? "Введите название ссылки" : (urlIsEmpty ? "Введите значение ссылки" : "");

                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(parentBaseActivity, textToShow, Toast.LENGTH_LONG).show();
                        ViewUtils.scrollToView(activityEditAdminStartpageScrollView, urlViewToScroll);
                    }
                });

                return false;
            }
        }

        return true;
    }

    /**
     * Background route for refreshing start applications: the list is rebuilt in doInBackground
     * into the task's own copy and swapped into the controller's list on the UI thread, with the
     * previous selection found again by element identity.
     */
    public static class reloadStartAppsTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private EditAdminStartpageController controller = null;
        /**
         * Seeded with the controller's current list in the constructor, so onPreExecute can map
         * the spinner position to an element before the background rebuild replaces the contents.
         */
        private ArrayList<Element> ownAvailableStartApps = new ArrayList<>();
        /**
         * Element selected before the reload, or null when none was selected or the position was
         * out of range.
         */
        private Element prevSelectedApp = null;

        public reloadStartAppsTask(EditAdminStartpageController controller){
            this.controller = controller;
            this.ownAvailableStartApps.addAll(this.controller.availableStartApps);
        }

        @Override
        public boolean isVisualActivityValid() {
            return  (controller != null) && (BaseActivity.isActivityValid(controller.parentBaseActivity));
        }

        /**
         * Same rule as getStartApps, but it writes into the task's own list so the controller's
         * list is not touched off the UI thread.
         */
        private void ownGetStartApps(){
            ownAvailableStartApps.clear();

            if(MarketAppInfo.isBrandedApp()) {
                Element root = Element.getElementFromTalvovanId("");
                if ((root != null) && (Element.groupsWithWebApplications != null)){
                    HashSet<Element> children = Element.groupsWithWebApplications.get(root);
                    if (children != null) ownAvailableStartApps.addAll(children);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Registers this task with the shared progress indicator; jobDone in onPostExecute's
            // finally block unregisters it.
            HardJobProgress.jobStarted(this);
            prevSelectedApp = null;
            if (isVisualActivityValid()){
                if (controller.activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null){
                    int numSelected = controller.activityEditAdminStartpageEditHomepageTypeApplicationSpinner.getSelectedItemPosition();
                    if ((numSelected >= 0) && (numSelected < ownAvailableStartApps.size()))
                        prevSelectedApp = ownAvailableStartApps.get(numSelected);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (!isVisualActivityValid()) return;

                BaseActivity.safeRunOnUiThread(controller.parentBaseActivity, new Runnable() {
                    @Override
                    public void run() {
                        // Synchronized on the list itself while it is cleared and refilled in
                        // place, keeping the adapter's reference valid.
                        synchronized (controller.availableStartApps) {
                            controller.availableStartApps.clear();
                            controller.availableStartApps.addAll(ownAvailableStartApps);
                        }

                        int numToSelect = -1;
                        if (prevSelectedApp != null)
                            numToSelect = ownAvailableStartApps.indexOf(prevSelectedApp);
                        // Falls back to the first entry when there was no previous selection or it
                        // is no longer listed.
                        if (numToSelect < 0) numToSelect = 0;

                        if (controller.startApplicationsAdapter != null) controller.startApplicationsAdapter.notifyDataSetChanged();

                        controller.invalidateRBContentVisibility();

                        if (controller.activityEditAdminStartpageEditHomepageTypeApplicationSpinner != null)
                            controller.activityEditAdminStartpageEditHomepageTypeApplicationSpinner.setSelection(numToSelect);
                    }
                });
            }
            finally {
                HardJobProgress.jobDone(this);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // When the activity is already gone the list is not rebuilt; onPostExecute then
            // returns early as well.
            if (!isVisualActivityValid()) return null;

            ownGetStartApps();

            return null;
        }
    }
}
