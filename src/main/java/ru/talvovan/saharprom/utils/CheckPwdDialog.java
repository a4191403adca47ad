/*
 * Shows a single modal dialog that asks for a code and reports how it was closed. The dialog lives
 * in a static field, and each new call dismisses any earlier one first. The OK button asks the
 * caller's CheckPwdInterface to classify the entered text as empty, wrong or right. Only "right"
 * closes the dialog and sends OK_BUTTON_CHOICE to DoOnCloseInterface, while "wrong" shows an
 * inline error that disappears as soon as the text changes. The Cancel button and any other
 * dismissal report CANCEL_BUTTON_CHOICE.
 */
package ru.talvovan.saharprom.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;

// диалог проверки пароля

public class CheckPwdDialog {
	/**
	 * The dialog currently on screen, shared across calls; each close path sets it back to null.
	 */
	private static Dialog checkPwdDialog = null;
	/**
	 * Recomputed on every show from the font settings; the error and edit text sizes are derived
	 * from it.
	 */
	private static float textSize;

	/**
	 * Close codes passed to doOnClose; they are a separate set from the PWD_ codes below, even
	 * though the values overlap.
	 */
	public static final int OK_BUTTON_CHOICE = 0;
	public static final int CANCEL_BUTTON_CHOICE = 1;
	/**
	 * Return codes expected from isPwdValid.
	 */
	public static final int PWD_EMPTY = 0;
	public static final int PWD_NON_EMPTY_WRONG = 1;
	public static final int PWD_NON_EMPTY_RIGHT = 2;

	public interface CheckPwdInterface {
		/**
		 * Must return one of the PWD_ codes; any other value keeps the dialog open with no
		 * message.
		 */
		int isPwdValid(String pwd);
	};

	public interface DoOnCloseInterface {
		void doOnClose(int closeMode);
	}

	public static void showErrorLayout(boolean isVisible, LinearLayout layout, TextView caption, String msg) {
		// Any null argument makes the call do nothing. The text is set even when the area is being
		// hidden.
		if (layout == null || caption == null || msg == null) return;
		// set caption
		caption.setText(msg);

		// set content
		int visibility = View.GONE;
		if (isVisible) visibility = View.VISIBLE;
		layout.setVisibility(visibility);
	}


	public static void showCheckPwdDialog(final BaseActivity context,
										  final CheckPwdInterface checkPwdInterface,
										  final DoOnCloseInterface doOnCloseInterface)
	{
		BaseActivity.dismissDialog(checkPwdDialog);
		checkPwdDialog = null;

		LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
		// Inflated without a parent because the dialog provides the window that hosts it.
		@SuppressLint("InflateParams") RelativeLayout dialogLayout = (RelativeLayout)inflater.inflate(R.layout.check_pwd_dialog_layout, null);
		// --------------------------
		checkPwdDialog = DialogUtils.createDialog(context, dialogLayout);
		checkPwdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A zero ARGB color is fully transparent, so only the nine-patch pieces set below form the
		// visible frame.
		checkPwdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		textSize = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();

		// --------------------------
		LinearLayout topPart = (LinearLayout) dialogLayout.findViewById(R.id.checkPwdDialogTopPart);
		NinePatchDrawable background = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context, R.mipmap.login_top);
		OldCompat.setBackground(topPart, background);

		// --------------------------
		int bitmapIndent = FontController.getPixelsFromDP(15f, context);

		LinearLayout captionPart = (LinearLayout)dialogLayout.findViewById(R.id.checkPwdDialogCaptionLayout);
		background = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context, R.mipmap.login_top_content);
		OldCompat.setBackground(captionPart, background);
		captionPart.setPadding(0, 0, 0, bitmapIndent);

		// --------------------------
		bitmapIndent = FontController.getPixelsFromDP(10f, context);

		LinearLayout contentPart = (LinearLayout)dialogLayout.findViewById(R.id.checkPwdDialogMiddlePart);
		background = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context, R.mipmap.login_bottom_content);
		OldCompat.setBackground(contentPart, background);
		contentPart.setPadding(bitmapIndent, 0, bitmapIndent, 0);

		// --------------------------
		LinearLayout bottomPart = (LinearLayout) dialogLayout.findViewById(R.id.checkPwdDialogBottomPart);
		background = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context, R.mipmap.login_bottom);
		OldCompat.setBackground(bottomPart, background);

		// --------------------------
		TextView caption = (TextView)dialogLayout.findViewById(R.id.checkPwdDialogCaptionText);
		FontController.setDefaultTypefaceToView(caption, context);
		FontController.setTextSizeToView(caption, textSize);
		caption.setText("Проверка");

		TextView msg = (TextView)dialogLayout.findViewById(R.id.checkPwdDialogActionText);
		FontController.setTextSizeToViewMedium(msg);


		// The error caption and the code field use a size derived from the caption size.
		int smallerTextSize = FontController.getDefTextSizeInSPSmall((int) textSize);

		final LinearLayout errorLayout = (LinearLayout) dialogLayout.findViewById(R.id.checkPwdDialogErrorLayout);
		final TextView errorCaption = (TextView) dialogLayout.findViewById(R.id.checkPwdDialogErrorCaption);
		FontController.setDefaultTypefaceToView(errorCaption, context);
		FontController.setTextSizeToView(errorCaption, smallerTextSize);
		errorCaption.setText("Введите код");
		// The error area starts hidden until a wrong code is entered.
		errorLayout.setVisibility(View.GONE);

		final EditText pwdValueEdit = (EditText)dialogLayout.findViewById(R.id.checkPwdDialogPwdEdit);
		FontController.setDefaultTypefaceToView(pwdValueEdit, context);
		FontController.setTextSizeToView(pwdValueEdit, smallerTextSize);
		pwdValueEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit hides the error, so "Неправильный код" disappears once the user types
				// again.
				showErrorLayout(false, errorLayout, errorCaption, "");
			}
		});


		// --------------------------

		ImageButton okBtn = (ImageButton) dialogLayout.findViewById(R.id.checkPwdDialogBtnOk);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkPwdInterface == null) return;
				// If the text cannot be read, pwd stays null and is still passed to isPwdValid,
				// which must accept null.
				String pwd = null;
				try{
					pwd = pwdValueEdit.getText().toString();
				} catch (Exception ex){
				}
				boolean isClose = true;
				int isPwdValidRetCode = checkPwdInterface.isPwdValid(pwd);
				switch (isPwdValidRetCode){
					case PWD_NON_EMPTY_RIGHT:
						isClose = true;
						showErrorLayout(false, errorLayout, errorCaption, "");
						break;
					case PWD_NON_EMPTY_WRONG:
						isClose = false;
						showErrorLayout(true, errorLayout, errorCaption, "Неправильный код");
						break;
					// An empty code keeps the dialog open without showing an error.
					case PWD_EMPTY:
						isClose = false;
						showErrorLayout(false, errorLayout, errorCaption, "");
						break;
					default:
						isClose = false;
						break;
				}

				// doOnClose(OK) is followed by dismissDialog; the dismiss listener is removed first
				// so that CANCEL is not sent as well.
				if (isClose){
					if (doOnCloseInterface != null)
						doOnCloseInterface.doOnClose(OK_BUTTON_CHOICE);
					// hide keyboard
					BaseActivity.hideSoftKeyboard(context, pwdValueEdit);
					if (checkPwdDialog != null) checkPwdDialog.setOnDismissListener(null);
					BaseActivity.dismissDialog(checkPwdDialog);
					checkPwdDialog = null;
				}
			}
		});

		ImageButton cancelBtn = (ImageButton) dialogLayout.findViewById(R.id.checkPwdDialogBtnCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports CANCEL_BUTTON_CHOICE and closes the dialog whatever the field
				// contains.
				showErrorLayout(false, errorLayout, errorCaption, "");
				if (doOnCloseInterface != null)
					doOnCloseInterface.doOnClose(CANCEL_BUTTON_CHOICE);
				// hide keyboard
				BaseActivity.hideSoftKeyboard(context, pwdValueEdit);
				BaseActivity.dismissDialog(checkPwdDialog);
				checkPwdDialog = null;
			}
		});

		// Covers closing by other means, such as the back key, which also reports
		// CANCEL_BUTTON_CHOICE. The OK path removes this listener before dismissing.
		checkPwdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (doOnCloseInterface != null)
					doOnCloseInterface.doOnClose(CANCEL_BUTTON_CHOICE);
				BaseActivity.hideSoftKeyboard(context, pwdValueEdit);
				checkPwdDialog = null;
			}
		});

		checkPwdDialog.show();

		// Posted so the keyboard is requested only after the field is attached to the shown
		// dialog's window.
		pwdValueEdit.post(new Runnable() {
			public void run()
			{
				BaseActivity.showSoftKeyboard(context, pwdValueEdit);
		  	}
		});
	}
}
