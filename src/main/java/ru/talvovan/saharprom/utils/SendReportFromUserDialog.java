/*
 * Shows a form where the user can describe why a report or screenshot is being sent. On OK it
 * packs the origin tag and the trimmed text into one message and hands it to
 * RVSLog.sendLogsWithUserText. The two short entry points fix the report name shown in the caption
 * and hint, and they pass no start or end tasks. The full method does all its work inside one try
 * block that logs any exception instead of throwing it. The static sendReportFromUserDialog field
 * is shared by the method and both button handlers; a new call closes the previous dialog, and
 * either button dismisses it and resets the field to null.
 */
package ru.talvovan.saharprom.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;

public class SendReportFromUserDialog {
    public static final String TAG = "SRFUD";

    /**
     * Public and overwritten on every show with getDefTextSizeInSPMedium of the controller's size
     * cast to int. The fraction is dropped before that call, so 14.7 becomes 14. Only the edit
     * field uses this value.
     */
    public static float textSizeInSp;
    private static Dialog sendReportFromUserDialog;

    public static void showDialogForSendReportFromUser(AppCompatActivity context_, String dialogOrigin, boolean isWithScreenshot) {
        // Keeps dialogOrigin and isWithScreenshot and passes null for both Runnables, so
        // sendLogsWithUserText receives no start or end task.
        showDialogForSendReportFromUser(context_, dialogOrigin, "отчета", isWithScreenshot, null, null);
    }

    public static void showDialogForSendScreenshotFromUser(AppCompatActivity context_, String dialogOrigin, boolean isWithScreenshot) {
        showDialogForSendReportFromUser(context_, dialogOrigin, "снимка экрана", isWithScreenshot, null, null);

    }

    /**
     * reportNameSource is placed into both the caption and the hint. startRunTask and endRunTask
     * are forwarded unchanged to RVSLog.sendLogsWithUserText and are not run here.
     */
    public static void showDialogForSendReportFromUser(AppCompatActivity context_, String dialogOrigin, String reportNameSource,
                                                       boolean isWithScreenshot, Runnable startRunTask, Runnable endRunTask) {
        try {
            // The previous dialog is dismissed before the null check, so a call without a context
            // still closes an open form before returning.
            BaseActivity.dismissDialog(sendReportFromUserDialog);
            sendReportFromUserDialog = null;
            if (context_ == null) {
                RVSLog.logError(TAG, "showDialogForSendReportFromUser no context");
                return;
            }
            //Создаем вид главной части диалога
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context_);
            RelativeLayout formItemsRoot = (RelativeLayout) inflater.inflate(
                    R.layout.send_report_dialog_layout, null);
            //Создаем диалог, содержащий главнуя часть формы
            sendReportFromUserDialog = DialogUtils.createDialog(context_, formItemsRoot);
            //Задаем вид диалогового окна - заголовок не нужен

            sendReportFromUserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            //Тут начинается собственно работа с формой
            textSizeInSp = FontController.getDefTextSizeInSPMedium(
                    (int) FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
            //Обертка для совместимости со старыми версиями Андроида;
            LinearLayout topPart = formItemsRoot.findViewById(R.id.sendReportDialogTopPart);
            // Every section background is cast to NinePatchDrawable, so each mipmap must be a
            // nine-patch image or the cast throws, which the outer catch then logs.
            OldCompat.setBackground(topPart, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_top));
            int bottomPaddingForCaptionLayout = FontController.getPixelsFromDP(15, context_);
            LinearLayout captionLayout = formItemsRoot.findViewById(R.id.sendReportDialogCaptionLayout);
            OldCompat.setBackground(captionLayout, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_top_content));
            captionLayout.setPadding(0, 0, 0, bottomPaddingForCaptionLayout);
            int leftAndRightPaddingsForMiddleCell = FontController.getPixelsFromDP(10, context_);
            LinearLayout middleCellPart = formItemsRoot.findViewById(R.id.sendReportDialogMiddlePart);
            OldCompat.setBackground(middleCellPart, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_bottom_content));
            middleCellPart.setPadding(leftAndRightPaddingsForMiddleCell, 0, leftAndRightPaddingsForMiddleCell, 0);
            OldCompat.setBackground((LinearLayout) formItemsRoot.findViewById(R.id.sendReportDialogBottomPart), (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.mipmap.login_bottom));

            String reportNameFinal;
            // When StringEx.isStringEmpty reports the name as empty, the default word is used, so
            // the caption and the hint never get an empty slot.
            if (StringEx.isStringEmpty(reportNameSource)) {
                reportNameFinal = "отчета";
            } else {
                reportNameFinal = reportNameSource;
            }

            TextView captionTextView = (TextView) formItemsRoot.findViewById(R.id.sendReportDialogCaptionText);
            FontController.setFontToChild(captionTextView, context_);

            // For example, the screenshot entry point produces the caption "Отправка снимка
            // экрана".
            captionTextView.setText(String.format("Отправка %s", reportNameFinal));

            TextView textInfoView = (TextView) formItemsRoot.findViewById(R.id.sendReportDialogTextInfo);
            FontController.setTextSizeToViewMedium(textInfoView);

            // The info view is only sized and then hidden; the hint of the edit field carries the
            // guidance.
            textInfoView.setVisibility(View.GONE);

            final EditText userInfoEdit = (EditText) formItemsRoot.findViewById(R.id.sendReportDialogEditText);
            FontController.setFontToChild(userInfoEdit, context_, textSizeInSp);
            //Сначала сбрасываем фон поля ввода, затем задаем свой
            OldCompat.setBackground(userInfoEdit, null);
            userInfoEdit.setText("");
            OldCompat.setBackground(userInfoEdit, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context_, R.drawable.msg_bg_in));

            userInfoEdit.setHint(String.format("Опишите, пожалуйста, причину отправки %s для разработчиков (необязательно)", reportNameFinal));

            //Вешаем на кнопку обработчик - как выполнить действие нажатия
            ImageButton okButton = (ImageButton) formItemsRoot.findViewById(R.id.sendReportDialogBtnOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Message layout: CRLF, "user_report>origin=" plus the origin, CRLF,
                    // "user_report>user_text=", CRLF, the text, CRLF.
                    StringBuilder singleMessageBuilder = new StringBuilder();
                    singleMessageBuilder.append("\r\n");
                    // "(null)" is passed to StringEx.strDef as the default for the origin.
                    singleMessageBuilder.append("user_report>origin=").append(StringEx.strDef(dialogOrigin, "(null)"));

                    String textFromMsgEdit = null;
                    // Any exception while reading or trimming is swallowed, leaving
                    // textFromMsgEdit at the last value it reached; "(empty)" is the default used
                    // below.
                    try {
                        if (userInfoEdit != null) {
                            textFromMsgEdit = userInfoEdit.getText().toString();
                        } else {
                            textFromMsgEdit = null;
                        }
                        if (textFromMsgEdit != null) {
                            textFromMsgEdit = StringEx.trimStr(textFromMsgEdit);
                            // The cap applies after trimming. 1500 characters become "(cut first
                            // 1000)>>" plus the first 1000, a string 1018 characters long.
                            final int maxTextLength = 1000;
                            if (textFromMsgEdit.length() > maxTextLength) {
                                textFromMsgEdit = "(cut first " + maxTextLength + ")>>" + textFromMsgEdit.substring(0, maxTextLength);
                            }
                        }
                    } catch (Exception e) {

                    }

                    singleMessageBuilder.append("\r\n");
                    singleMessageBuilder.append("user_report>user_text=");
                    singleMessageBuilder.append("\r\n");
                    singleMessageBuilder.append(StringEx.strDef(textFromMsgEdit, "(empty)"));
                    singleMessageBuilder.append("\r\n");
                    // isWithScreenshot comes from the caller, not from a checkbox. The first
                    // argument is "report," followed by RVSLog.getUsersFromStoredInfo(). Sending
                    // starts before the keyboard is hidden and the dialog is dismissed.
                    RVSLog.sendLogsWithUserText(context_, String.format("report,%s", RVSLog.getUsersFromStoredInfo()), "report", isWithScreenshot, 0, startRunTask, endRunTask, singleMessageBuilder.toString());

                    BaseActivity.hideSoftKeyboard(context_, userInfoEdit);
                    BaseActivity.dismissDialog(sendReportFromUserDialog);
                    sendReportFromUserDialog = null;
                }
            });

            //Вешаем на кнопку обработчик - как выполнить действие нажатия
            ImageButton cancelButton = (ImageButton) formItemsRoot.findViewById(R.id.sendReportDialogBtnCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel sends nothing and forwards neither Runnable.
                    BaseActivity.hideSoftKeyboard(context_, userInfoEdit);
                    BaseActivity.dismissDialog(sendReportFromUserDialog);
                    sendReportFromUserDialog = null;
                }
            });

            // A transparent window background lets the nine-patch sections form the visible frame.
            sendReportFromUserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            sendReportFromUserDialog.show();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "showDialogForSendReportFromUser exception");
        }
    }

}
