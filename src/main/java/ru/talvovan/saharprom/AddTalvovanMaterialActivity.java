/*
 * Hosts the screen for adding a new material to one catalog element, and leaves the form's
 * behaviour to an AddTalvovanMaterialRepresentationController. onCreate reads two ids from the
 * starting intent and resolves the element through Container. It then inflates the layout, looks
 * up every form view, sets a medium text size on the views that show text, creates the controller
 * and hands it all the views in one initViews call. After that the activity only relays platform
 * callbacks to the controller: permission results, activity results, handler messages and
 * action-bar refreshes. Each relay checks that the controller field is set and logs a warning
 * through RVS when it is not.
 */
package ru.talvovan.saharprom;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.AddTalvovanMaterialRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Экран добавления нового материала
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the category id of the target element. onCreate reads it as an int with
     * default -1 and accepts only values above zero, so a missing extra and an explicit 0 are
     * rejected alike.
     */
    public static final String ELEMENT_TO_POST_CAT_ID = "ELEMENT_TO_POST_CAT_ID";
    /**
     * Intent extra key for the element id inside that category. It follows the same rule as the
     * category key: int, default -1, accepted only when positive. Both extras must be valid before
     * any element lookup is tried.
     */
    public static final String ELEMENT_TO_POST_EL_ID = "ELEMENT_TO_POST_EL_ID";
    /**
     * The object that owns all form state and logic. It stays null until step 3 of onCreate, so
     * every callback that may arrive earlier, or after a failed setup, checks for null and only
     * logs a warning in that case.
     */
    private AddTalvovanMaterialRepresentationController addTalvovanMaterialRepresentationController;

    /**
     * Second half of the storage-permission round trip. The controller asks for
     * READ_EXTERNAL_STORAGE through the callback built in onCreate, using a request code it
     * chooses, and the system's answer arrives here. It is passed on unchanged so the controller
     * can match the code against its own request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // With no controller there is nothing to receive the result, so it is dropped after a log
        // entry. super is not called on this path or the other one.
        if (addTalvovanMaterialRepresentationController != null) {
            addTalvovanMaterialRepresentationController
                    .doOnRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            RVS.logNullControllerWarning("addTalvovanMaterialRepresentationController",
                    "onRequestPermissionsResult");
        }
    }

    /**
     * Results from activities started for a result are routed to the controller, for example the
     * picker used for a photo or an attachment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result first. The controller is called afterwards with the same
        // three arguments, whatever the base class did.
        super.onActivityResult(requestCode, resultCode, data);

        // Same null guard as the other relays: without a controller the result is only logged and
        // then lost.
        if (addTalvovanMaterialRepresentationController != null) {
            addTalvovanMaterialRepresentationController.doOnActivityResult(requestCode, resultCode, data);
        } else {
            RVS.logNullControllerWarning("addTalvovanMaterialRepresentationController",
                    "onActivityResult");
        }
    }

    /**
     * Builds a custom action-bar view once, then refreshes the bar's contents on every call. The
     * one-time part depends on three caption views inherited from BaseActivity and on the
     * isActionBarOwnViewInited flag. The refresh part is delegated to the controller on each call.
     */
    @Override
    public void invalidateActionBarForActivity() {
        // The base class prepares its own action-bar state first. The caption fields checked below
        // are inherited from it, so this call has to come first.
        super.invalidateActionBarForActivity();
        // Guard so the layout is inflated and added to the optional caption layout only once.
        // Without it, each refresh would add another copy of the bar through addView.
        if (!isActionBarOwnViewInited()) {
            // All three caption containers must exist before anything is built. If any of them is
            // null, nothing is inflated, but the flag below is still set, so later calls go
            // straight to the refresh part.
            if (actionBarActivityCaption != null && actionBarActivityCaptionOptionalLayout != null
                    && actionBarActivityCaptionHorizontalLayout != null) {
                // The plain caption text is hidden and any views already in the optional layout
                // are removed. The inflated layout then becomes the only content of the bar's
                // title area.
                actionBarActivityCaption.setVisibility(View.GONE);
                actionBarActivityCaptionOptionalLayout.removeAllViews();
                // Inflated with a null parent, so layout params from the XML root are not applied
                // until addView attaches the view further down.
                View actionBarLayout = BaseActivity.getOwnLayoutInflater(this)
                        .inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout llAppBarUserClickableLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout llAppBarUserLeftLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout llAppBarUserRightLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserRightLayout);
                ImageButton btnAppBarBack = (ImageButton) actionBarLayout.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden, yet it still gets its drawable. Its visibility can be
                // changed elsewhere without having to set the image again.
                btnAppBarBack.setVisibility(View.GONE);
                // ResImages resolves the drawable from this string reference. The string is passed
                // as it stands.
                btnAppBarBack.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView ivAppBarPhoto = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserPhoto);
                ImageView ivAppBarUserStatus = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserStatus);
                ImageView ivAppBarUserAlarmAnimation = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView ivAppBarUserTypingAnimation =
                        (ImageView) actionBarLayout.findViewById(R.id.AppBarUserTypingAnimation);
                TextView tvAppBarUserName = (TextView) actionBarLayout.findViewById(R.id.AppBarUserName);
                // The name line gets the default typeface and the contacts user-name size from
                // FontAdjustmentRepresentationController. Bold is applied next, on top of that
                // typeface, so these two calls must stay in this order.
                FontController.setDefaultTypefaceToView(tvAppBarUserName, this);
                FontController.setTextSizeToView(tvAppBarUserName,
                        FontAdjustmentRepresentationController.getContactsUserNameSPSize());
                // Passing the view's current typeface keeps the default face set just above and
                // only adds the bold style. Passing null here would replace that face.
                tvAppBarUserName.setTypeface(tvAppBarUserName.getTypeface(), Typeface.BOLD);
                // Clearing the listener means a tap on the name does nothing in this screen, even
                // if the shared layout had a handler attached.
                tvAppBarUserName.setOnClickListener(null);
                // The second line uses the contacts organisation-name size, which keeps it
                // visually smaller than or distinct from the name line.
                TextView tvAppBarUserEx = (TextView) actionBarLayout.findViewById(R.id.AppBarUserExStatus);
                FontController.setDefaultTypefaceToView(tvAppBarUserEx, this);
                FontController.setTextSizeToView(tvAppBarUserEx,
                        FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
                // Both paddings are converted from 5 dp to pixels for the current display. On a
                // display density of 2.0 each becomes 10 px, so the horizontal caption layout gets
                // 10 px on the left and right and none on top or bottom.
                int p1 = FontController.getPixelsFromDP(5, this);
                int p3 = FontController.getPixelsFromDP(5, this);
                actionBarActivityCaptionHorizontalLayout.setPadding(p1, 0, p3, 0);
                // The side areas of the shared bar layout are not used on this screen. Each is
                // hidden and loses its click listener, and each is null-checked in case the layout
                // does not contain it.
                if (llAppBarUserLeftLayout != null) {
                    llAppBarUserLeftLayout.setOnClickListener(null);
                    llAppBarUserLeftLayout.setVisibility(View.GONE);
                }
                if (llAppBarUserRightLayout != null) {
                    llAppBarUserRightLayout.setOnClickListener(null);
                    llAppBarUserRightLayout.setVisibility(View.GONE);
                }
                // The bar is attached, made visible and centred vertically. Only a left padding of
                // the same 5 dp is added, so its content lines up with the inset set on the
                // horizontal layout above.
                actionBarActivityCaptionOptionalLayout.addView(actionBarLayout);
                actionBarActivityCaptionOptionalLayout.setVisibility(View.VISIBLE);
                actionBarActivityCaptionOptionalLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarActivityCaptionOptionalLayout.setPadding(p1, 0, 0, 0);
                // The found views are passed to the controller, which owns what they show from now
                // on. The first argument is null, so no view is supplied for that slot. The bar is
                // marked ready before the first refresh, so that refresh can write into these
                // views.
                if (addTalvovanMaterialRepresentationController != null) {
                    addTalvovanMaterialRepresentationController.initActionBarViews(null,
                            ivAppBarPhoto, ivAppBarUserStatus, ivAppBarUserAlarmAnimation,
                            ivAppBarUserTypingAnimation, llAppBarUserClickableLayout,
                            llAppBarUserLeftLayout, llAppBarUserRightLayout,
                            tvAppBarUserName, tvAppBarUserEx);
                    addTalvovanMaterialRepresentationController.setActionBarLayoutReady(true);
                    // First fill of the freshly built bar. The unconditional refresh below also
                    // runs on this same call, so on the first call the bar is refreshed twice.
                    addTalvovanMaterialRepresentationController.invalidateActionBar();
                } else {
                    RVS.logNullControllerWarning("addTalvovanMaterialRepresentationController",
                            "abma.invalidateActionBarForActivity - init");
                }
            }
            // Set whether or not the build above ran, which limits the build to at most one
            // attempt per activity instance.
            setActionBarOwnViewInited(true);
        }
        // Runs on every call, and lets the controller update the title, photo and status views it
        // got in initActionBarViews.
        if (addTalvovanMaterialRepresentationController != null) {
            addTalvovanMaterialRepresentationController.invalidateActionBar();
        } else {
            RVS.logNullControllerWarning("addTalvovanMaterialRepresentationController",
                    "abma.invalidateActionBarForActivity - invalidate");
        }
        // Forces a new measure and redraw of the optional caption area, so content changed by the
        // controller or newly added views show up at once.
        if (actionBarActivityCaptionOptionalLayout != null) {
            actionBarActivityCaptionOptionalLayout.requestLayout();
            actionBarActivityCaptionOptionalLayout.invalidate();
        }
    }

    /**
     * Setup happens in numbered steps: element lookup, layout, view lookup, controller creation,
     * and handing views to the controller. The initViews call takes every view by position, in
     * layout order: type, title, custom options, author, main photo, message, additional info,
     * post time, attachments, create button. Many parameters share the type LinearLayout, TextView
     * or EditText, so swapping two of them still compiles and silently links the wrong view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*
         * 0. Базовая инициализация
         */
        super.onCreate(savedInstanceState);
        // Stays null unless both extras are valid and Container finds or creates a matching
        // element.
        Element element = null;
        Intent input = getIntent();
        // The intent is null-checked, so this activity does not depend on getIntent returning a
        // value.
        if (input != null) {
            // A missing extra yields -1 and fails the positive check below.
            int catID = BundleIntentUtils.getParamFromIntent(input, ELEMENT_TO_POST_CAT_ID, -1);
            int elID = BundleIntentUtils.getParamFromIntent(input, ELEMENT_TO_POST_EL_ID, -1);
            // Both ids must be above zero. Container is then called with the element id first and
            // the category id second, the reverse of the order in which the extras are read. For
            // example, category 3 and element 17 lead to ensureElementByID(17, 3).
            if (catID > 0 && elID > 0) {
                element = Container.ensureElementByID(elID, catID);
            }
        }

        // With no element, the user sees a long toast saying a channel has to be set, and finish()
        // is called.
        if (element == null) {
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            finish();
        }

        /*
         * 1. Загрузка макета
         */
        setContentView(R.layout.activity_add_talvovan_material);

        /*
         * 2. Получим ссылки на ключевые объекты
         */
        ScrollView activityAddTalvovanMaterialScrollView =
                (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);
        // The outer scroll view and the layout that holds all sections are passed to the
        // controller first, ahead of the section views.
        LinearLayout activityAddTalvovanMaterialTotalLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);

        //TYPE
        LinearLayout activityAddTalvovanMaterialTypeLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        // Material type section: a caption and a radio group with three options. The caption and
        // each option get the medium text size.
        LinearLayout activityAddTalvovanMaterialTypeCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        TextView activityAddTalvovanMaterialTypeCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialTypeCaptionTextView);
        RadioGroup activityAddTalvovanMaterialTypeRadioGroup =
                (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        RadioButton activityAddTalvovanMaterialTypeNews =
                (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialTypeNews);
        RadioButton activityAddTalvovanMaterialTypePressRelease =
                (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialTypePressRelease);
        RadioButton activityAddTalvovanMaterialTypeArticle =
                (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialTypeArticle);

        //TITLE
        LinearLayout activityAddTalvovanMaterialTitleLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        // Title section: a caption and a single edit field inside its own wrapper layout.
        LinearLayout activityAddTalvovanMaterialTitleCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        TextView activityAddTalvovanMaterialTitleCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialTitleCaptionTextView);
        LinearLayout activityAddTalvovanMaterialTitleEditTextLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText activityAddTalvovanMaterialTitleEditText =
                (EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialTitleEditText);

        //custom options
        LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        // Custom options section: two checkboxes, each in its own row layout, plus a hint text
        // under the first checkbox.
        LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialCustomOptionsLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox =
                (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialCustomOptionTopCheckBox);
        TextView activityAddTalvovanMaterialCustomOptionTopHintText =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialCustomOptionTopHintText);
        LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox =
                (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);

        //AUTHOR NAME
        LinearLayout activityAddTalvovanMaterialAuthorLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        // Author section: a caption and a spinner with an image beside it. The spinner and image
        // get no text size here, since the spinner's item views come from whatever adapter the
        // controller attaches.
        LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        TextView activityAddTalvovanMaterialAuthorCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialAuthorCaptionTextView);
        LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        Spinner activityAddTalvovanMaterialAuthorSpinner =
                (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView activityAddTalvovanMaterialAuthorSpinnerImg =
                (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);

        //MAIN PHOTO
        LinearLayout activityAddTalvovanMaterialMainPhotoLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        // Main photo section: an add button, and a preview area with an image and a delete icon.
        // The controller decides which of these is shown.
        LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        TextView activityAddTalvovanMaterialMainPhotoCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialMainPhotoCaptionTextView);
        LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView =
                (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage =
                (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);

        //MESSAGE
        LinearLayout activityAddTalvovanMaterialMessageLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        // Message section: a caption and the edit field for the body text.
        LinearLayout activityAddTalvovanMaterialMessageCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        TextView activityAddTalvovanMaterialMessageCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialMessageCaptionTextView);
        LinearLayout activityAddTalvovanMaterialMessageEditTextLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText activityAddTalvovanMaterialMessageEditText =
                (EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialMessageEditText);

        //ADDITIONAL INFO
        LinearLayout activityAddTalvovanMaterialClearTagsLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        // Additional info section: a clear-tags checkbox, source link and source name fields, and
        // a close-comments checkbox. Each has its own container and caption layouts, which are
        // passed on as well.
        LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialClearTagsCheckBox =
                (CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialClearTagsCheckBox);
        LinearLayout activityAddTalvovanMaterialSourceLinkLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        TextView activityAddTalvovanMaterialSourceLinkCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialSourceLinkCaptionTextView);
        LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText activityAddTalvovanMaterialSourceLinkEditText =
                (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialSourceLinkEditText);
        LinearLayout activityAddTalvovanMaterialSourceNameLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        TextView activityAddTalvovanMaterialSourceNameCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialSourceNameCaptionTextView);
        LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText activityAddTalvovanMaterialSourceNameEditText =
                (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialSourceNameEditText);
        LinearLayout activityAddTalvovanMaterialCloseCommentsLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox =
                (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialCloseCommentsCheckBox);

        //POST TIME
        LinearLayout activityAddTalvovanMaterialPostTimeLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        // Post time section: date and time texts with a remove icon, and a hint block below them
        // with its own caption and value layouts.
        LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        TextView activityAddTalvovanMaterialPostTimeCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialPostTimeCaptionTextView);
        LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView activityAddTalvovanMaterialPostTimeValuesDateTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialPostTimeValuesDateTextView);
        TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView =
                (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        LinearLayout activityAddTalvovanMaterialPostTimeHintLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialPostTimeValuesTimeHintText);

        //ATTACHMENTS
        LinearLayout activityAddTalvovanMaterialAttachmentsLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        // Attachments section: an add button and a layout listing the names of the attached items,
        // which the controller fills.
        LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        TextView activityAddTalvovanMaterialAttachmentsCaptionTextView =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialAttachmentsCaptionTextView);
        LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);

        //CREATE BTN
        LinearLayout activityAddTalvovanMaterialCreateBtnLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        // Create button: an outer layout, the clickable inner layout and its label. Only the label
        // gets a text size.
        LinearLayout activityAddTalvovanMaterialAddBtnLayout =
                (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView activityAddTalvovanMaterialAddBtnLayoutText =
                (TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        FontController.setTextSizeToViewMedium(activityAddTalvovanMaterialAddBtnLayoutText);

        /*
         * 3. Представитель
         */
        addTalvovanMaterialRepresentationController =
                new AddTalvovanMaterialRepresentationController(this, element,
                        new AddTalvovanMaterialRepresentationController.RequestStoragePermissionsInterface() {
                            // The controller has no direct access to the activity's permission
                            // API, so it gets this callback. The request code it passes in comes
                            // back through onRequestPermissionsResult above.
                            @Override
                            public void doRequestStoragePermissionsInterface(int requestCode) {
                                // Only READ_EXTERNAL_STORAGE is requested, with the controller's
                                // own request code, and the request is tied to this activity
                                // instance.
                                ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        requestCode);
                            }
                        });
        /*
         * 4. Раздадим дочерним вью контроллер
         */
        addTalvovanMaterialRepresentationController.initViews(activityAddTalvovanMaterialScrollView,
                activityAddTalvovanMaterialTotalLayout,
                activityAddTalvovanMaterialTypeLayout,
                activityAddTalvovanMaterialTypeCaptionLayout,
                activityAddTalvovanMaterialTypeCaptionTextView,
                activityAddTalvovanMaterialTypeRadioGroup,
                activityAddTalvovanMaterialTypeNews,
                activityAddTalvovanMaterialTypePressRelease,
                activityAddTalvovanMaterialTypeArticle,
                activityAddTalvovanMaterialTitleLayout,
                activityAddTalvovanMaterialTitleCaptionLayout,
                activityAddTalvovanMaterialTitleCaptionTextView,
                activityAddTalvovanMaterialTitleEditTextLayout,
                activityAddTalvovanMaterialTitleEditText,
                activityAddTalvovanMaterialCustomOptionsTotalLayout,
                activityAddTalvovanMaterialCustomOptionsCaptionLayout,
                activityAddTalvovanMaterialCustomOptionsLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBox,
                activityAddTalvovanMaterialCustomOptionTopHintText,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBox,
                activityAddTalvovanMaterialAuthorLayout,
                activityAddTalvovanMaterialAuthorCaptionLayout,
                activityAddTalvovanMaterialAuthorCaptionTextView,
                activityAddTalvovanMaterialAuthorSpinnerOuterLayout,
                activityAddTalvovanMaterialAuthorSpinnerInnerLayout,
                activityAddTalvovanMaterialAuthorSpinner,
                activityAddTalvovanMaterialAuthorSpinnerImg,
                activityAddTalvovanMaterialMainPhotoLayout,
                activityAddTalvovanMaterialMainPhotoCaptionLayout,
                activityAddTalvovanMaterialMainPhotoCaptionTextView,
                activityAddTalvovanMaterialMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnLayoutText,
                activityAddTalvovanMaterialMainPhotoPreviewLayout,
                activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageView,
                activityAddTalvovanMaterialMainPhotoPreviewDeleteImage,
                activityAddTalvovanMaterialMessageLayout,
                activityAddTalvovanMaterialMessageCaptionLayout,
                activityAddTalvovanMaterialMessageCaptionTextView,
                activityAddTalvovanMaterialMessageEditTextLayout,
                activityAddTalvovanMaterialMessageEditText,
                activityAddTalvovanMaterialClearTagsLayout,
                activityAddTalvovanMaterialClearTagsCaptionLayout,
                activityAddTalvovanMaterialClearTagsCheckBoxLayout,
                activityAddTalvovanMaterialClearTagsCheckBox,
                activityAddTalvovanMaterialSourceLinkLayout,
                activityAddTalvovanMaterialSourceLinkCaptionLayout,
                activityAddTalvovanMaterialSourceLinkCaptionTextView,
                activityAddTalvovanMaterialSourceLinkEditTextLayout,
                activityAddTalvovanMaterialSourceLinkEditText,
                activityAddTalvovanMaterialSourceNameLayout,
                activityAddTalvovanMaterialSourceNameCaptionLayout,
                activityAddTalvovanMaterialSourceNameCaptionTextView,
                activityAddTalvovanMaterialSourceNameEditTextLayout,
                activityAddTalvovanMaterialSourceNameEditText,
                activityAddTalvovanMaterialCloseCommentsLayout,
                activityAddTalvovanMaterialCloseCommentsCaptionLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBoxLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBox,
                activityAddTalvovanMaterialPostTimeLayout,
                activityAddTalvovanMaterialPostTimeCaptionLayout,
                activityAddTalvovanMaterialPostTimeCaptionTextView,
                activityAddTalvovanMaterialPostTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeDateTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeValuesDateTextView,
                activityAddTalvovanMaterialPostTimeValuesTimeTextView,
                activityAddTalvovanMaterialPostTimeValuesRemoveImageView,
                activityAddTalvovanMaterialPostTimeHintLayout,
                activityAddTalvovanMaterialPostTimeHintCaptionLayout,
                activityAddTalvovanMaterialPostTimeHintValueLayout,
                activityAddTalvovanMaterialPostTimeValuesTimeHintText,
                activityAddTalvovanMaterialAttachmentsLayout,
                activityAddTalvovanMaterialAttachmentsCaptionLayout,
                activityAddTalvovanMaterialAttachmentsCaptionTextView,
                activityAddTalvovanMaterialAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnLayoutText,
                activityAddTalvovanMaterialAttachmentsNamesLayout,
                activityAddTalvovanMaterialCreateBtnLayout,
                activityAddTalvovanMaterialAddBtnLayout,
                activityAddTalvovanMaterialAddBtnLayoutText);
    }

    /**
     * The base class may handle a message first. Only messages it leaves unhandled reach the
     * controller.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // true means the base class consumed the message, so the controller never sees it.
        if (super.handleMessage(msg)) {
            return true;//обработка уже случилась
        } else {
            if (addTalvovanMaterialRepresentationController != null) {
                // The controller's answer becomes the result, so it alone decides whether the
                // message counts as handled.
                return addTalvovanMaterialRepresentationController.doHandleMsg(msg);
            } else {
                RVS.logNullControllerWarning("addTalvovanMaterialRepresentationController",
                        "AddTalvovanMaterialActivity.handleMessage");
            }
        }
        // Reached only when the controller is null: the message is reported as not handled after
        // the warning is logged.
        return false;
    }

    /**
     * onStart and onResume add nothing to the base behaviour. Any refresh on return to this screen
     * comes from BaseActivity or from controller-driven callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // The description looks like "AddTalvovanMaterialActivity>" followed by the controller's
        // element info, or "AddTalvovanMaterialActivity>no_info" before the controller exists.
        return String.format("AddTalvovanMaterialActivity>%s",
                addTalvovanMaterialRepresentationController != null
                        ? addTalvovanMaterialRepresentationController.getElementInfo() : "no_info");
    }

    /**
     * The View.OnClickListener contract is met with an empty body, so any click routed to this
     * activity has no effect here.
     */
    @Override
    public void onClick(View v) {

    }
}
