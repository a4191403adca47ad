/*
 * Builds and shows a form that asks the user to confirm sending a report, with an optional reason,
 * a screenshot checkbox and a "do not show again" checkbox. showSendReportDialog inflates the
 * layout, styles its sections and text views, wires the OK and Cancel buttons, and then shows the
 * dialog. The caller's SendReportInterface hears only from the OK button. The static
 * sendReportDialog field is shared by the method and both click handlers; each new call first
 * closes whatever dialog the field still references.
 */
package ru.talvovan.saharprom.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;

public class SendReportDialog {

    /**
     * doSendReport receives the state the screenshot checkbox had at the moment OK was pressed.
     */
    public interface SendReportInterface {
        public void doSendReport(boolean isWithScreenshot);
    }
    /**
     * Read again from FontAdjustmentRepresentationController on every show, then applied to the
     * caption, info text, edit field and both checkboxes.
     */
    private static float textSizeInSp;
    private static Dialog sendReportDialog;
    public static void showSendReportDialog(final BaseActivity context_, final SendReportInterface sendReportInterface) {
        // Closing the previous dialog before the field is reassigned keeps an older instance from
        // staying on screen with no reference left to dismiss it.
        BaseActivity.dismissDialog(sendReportDialog);
        sendReportDialog = null;

//Создаем вид главной части диалога
        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context_);
        RelativeLayout formItemsRoot = (RelativeLayout) inflater.inflate(
                R.layout.send_logs_dialog_layout, null);
//Создаем диалог, содержащий главнуя часть формы
        sendReportDialog = DialogUtils.createDialog(context_, formItemsRoot);
//Задаем вид диалогового окна - заголовок не нужен

        sendReportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
//Тут начинается собственно работа с формой
        textSizeInSp = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();
//Обертка для совместимости со старыми версиями Андроида;
        LinearLayout topPart = formItemsRoot.findViewById(R.id.sendLogsDialogTopPart);
        // Each section background is cast to NinePatchDrawable, so every mipmap used here must be
        // a nine-patch image or the cast throws ClassCastException.
        OldCompat.setBackground(topPart, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_top));
        int bottomPaddingForCaptionLayout = FontController.getPixelsFromDP(15,context_);
        LinearLayout captionLayout = formItemsRoot.findViewById(R.id.sendLogsDialogCaptionLayout);
        OldCompat.setBackground(captionLayout,(NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_top_content));
        captionLayout.setPadding(0, 0, 0, bottomPaddingForCaptionLayout);
        // Padding is converted from dp to pixels for the current screen density, and only the left
        // and right sides get it.
        int leftAndRightPaddingsForMiddleCell = FontController.getPixelsFromDP(10,context_);
        LinearLayout middleCellPart = formItemsRoot.findViewById(R.id.sendLogsDialogMiddlePart);
        OldCompat.setBackground(middleCellPart,(NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_bottom_content));
        middleCellPart.setPadding(leftAndRightPaddingsForMiddleCell, 0, leftAndRightPaddingsForMiddleCell, 0);
        OldCompat.setBackground((LinearLayout) formItemsRoot.findViewById(R.id.sendLogsDialogBottomPart),(NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_bottom));

        TextView captionTextView = (TextView) formItemsRoot.findViewById(R.id.sendLogsDialogCaptionText);
        FontController.setDefaultTypefaceToView(captionTextView, context_);
        FontController.setTextSizeToView(captionTextView,textSizeInSp);

        captionTextView.setText("Отправка отчета");

        TextView textInfoView = (TextView) formItemsRoot.findViewById(R.id.sendLogsDialogTextInfo);
        FontController.setDefaultTypefaceToView(textInfoView, context_);
        FontController.setTextSizeToView(textInfoView,textSizeInSp);

        textInfoView.setText("Укажите, пожалуйста, причину отправки отчета (необязательно):");
        // The info text is filled in and then hidden, so only the hint inside the edit field tells
        // the user that the reason is optional.
        textInfoView.setVisibility(View.GONE);

        final EditText descriptionText = (EditText) formItemsRoot.findViewById(R.id.sendLogsDialogEditText);
        FontController.setFontToChild(descriptionText, context_, textSizeInSp);
        //Сначала сбрасываем фон поля ввода, затем задаем свой
        OldCompat.setBackground(descriptionText, null);
        descriptionText.setText("");
        OldCompat.setBackground(descriptionText,(NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.drawable.msg_bg_in));

        descriptionText.setHint("Причина отправки отчета (необязательно)");

        final CheckBox sendScreenshotCB = (CheckBox) formItemsRoot.findViewById(R.id.sendLogsDialogScreenshotCheckBox);
        FontController.setDefaultTypefaceToView(sendScreenshotCB, context_);
        FontController.setTextSizeToView(sendScreenshotCB,textSizeInSp);
        // Both checkboxes are reset on every show, screenshot checked and "do not show" unchecked,
        // whatever was chosen last time.
        sendScreenshotCB.setChecked(true);

        final CheckBox doNotShowDialogCB = (CheckBox) formItemsRoot.findViewById(R.id.sendLogsDialogDoNotShowCheckBox);
        FontController.setDefaultTypefaceToView(doNotShowDialogCB, context_);
        FontController.setTextSizeToView(doNotShowDialogCB,textSizeInSp);
        doNotShowDialogCB.setChecked(false);
//Вешаем на кнопку обработчик - как выполнить действие нажатия
        ImageButton okButton = (ImageButton) formItemsRoot.findViewById(R.id.sendLogsDialogBtnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The checkbox is read once, before dismissing, and that same value goes both to
                // the stored params and to the callback.
                boolean isWithScreenshot = sendScreenshotCB.isChecked();
                // The first argument is the inverse of the "do not show" box, so true means show
                // the dialog again; a checked box passes false.
                BaseActivity.saveReportDialogParams(!doNotShowDialogCB.isChecked(),isWithScreenshot);
                // The reason is logged under the tag SENDREPORT before the dialog closes; an empty
                // field logs "" rather than "no_desc".
                RVSLog.logWarning("SENDREPORT", getDescriptionFromEditText(descriptionText));
                BaseActivity.hideSoftKeyboard(context_, descriptionText);
                // The dialog is dismissed and the field cleared before the callback runs, so a
                // callback that calls showSendReportDialog again starts from a null field.
                BaseActivity.dismissDialog(sendReportDialog);
                sendReportDialog = null;
                if (sendReportInterface != null) {
                    sendReportInterface.doSendReport(isWithScreenshot);
                }
            }
        });

//Вешаем на кнопку обработчик - как выполнить действие нажатия
        ImageButton cancelButton = (ImageButton) formItemsRoot.findViewById(R.id.sendLogsDialogBtnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel saves no checkbox states, logs no reason and calls no callback; it only
                // hides the keyboard and closes the dialog.
                BaseActivity.hideSoftKeyboard(context_, descriptionText);
                BaseActivity.dismissDialog(sendReportDialog);
                sendReportDialog = null;
            }
        });
        // Also hides the keyboard when the dialog is closed by the Back key, where neither button
        // handler runs.
        sendReportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface arg0) {
                BaseActivity.hideSoftKeyboard(context_, descriptionText);
            }
        });

        // A transparent window background lets the nine-patch sections form the visible frame
        // instead of the default dialog background.
        sendReportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        sendReportDialog.show();
    }

    /**
     * Returns "no_desc" only when the view or its text is null; an empty field yields "", and a
     * field holding "crash" yields "crash".
     */
    public static String getDescriptionFromEditText(EditText dfe) {

        if ((dfe != null) && (dfe.getText() != null)) {
            return dfe.getText().toString();
        } else {
            return "no_desc";
        }
    }
}
