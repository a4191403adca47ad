/*
 * Shows one popup for renaming a contact group, with the group's current name filled in. A static
 * field holds the open dialog, so opening a new popup or calling closeDialogIfExists first
 * dismisses the previous one. OK checks that the text is not empty, passes the new name to
 * ContactList.uiRenameContactsGroup with the activity's handler, then hides the keyboard and
 * closes. Cancel only closes. The dismiss listener hides the keyboard again and runs the caller's
 * callback.
 */
package ru.talvovan.saharprom.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.ustr.StringEx;

public class RenameContactGroupPopup {
	/**
	 * The single dialog shared by both methods and the click listener; it is reset to null
	 * whenever the listener or closeDialogIfExists closes it.
	 */
	private static Dialog dlg = null;
	
	public static void closeDialogIfExists() {
		BaseActivity.dismissDialog(dlg);
		dlg = null;
	}
			
	public static void showRenameGroupDialogForActivity(final BaseActivity activity, final Element groupElem, final Runnable doOnDialogClose) {
		// The earlier popup is closed before the argument checks, so even a call with a null
		// activity or element dismisses it.
		closeDialogIfExists();
		if (activity == null || groupElem == null) return ;
		
		LayoutInflater ownInflater = BaseActivity.getOwnLayoutInflater(activity);
		View view = ownInflater.inflate(R.layout.create_folder_popup_dialog_layout, null);
		final Dialog dialog = DialogUtils.createDialog(activity, view);
		// Stored before showing so that closeDialogIfExists and the click listener can dismiss
		// this instance.
		dlg = dialog;
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
	    TextView textView;
	    LinearLayout lLay = (LinearLayout) view.findViewById(R.id.folderPopupDialogTopLay);
		
		OldCompat.setBackground(lLay, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_top));
		// Holds 15 dp in pixels for the caption's bottom padding; the same variable is later
		// reassigned to 10 dp for the middle section's side padding.
		int dp10Int = FontController.getPixelsFromDP(15, activity);
		
		lLay = (LinearLayout) view.findViewById(R.id.folderPopupDialogCaptionLay);
		OldCompat.setBackground(lLay, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_top_content));
		lLay.setPadding(0, 0, 0, dp10Int);
		
		textView = (TextView) view.findViewById(R.id.folderPopupDialogCaptionText);
		FontController.setTextSizeToViewMedium(textView);
		textView.setText("Введите имя группы");
		
		dp10Int = FontController.getPixelsFromDP(10, activity);
		lLay = (LinearLayout) view.findViewById(R.id.folderPopupDialogMiddleLay);
		OldCompat.setBackground(lLay, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_bottom_content));
		lLay.setPadding(dp10Int, 0, dp10Int, 0);
		
		lLay = (LinearLayout) view.findViewById(R.id.folderPopupDialogBottomLay);
		OldCompat.setBackground(lLay, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_bottom));
		
		final EditText edit = (EditText) view.findViewById(R.id.createFolderNameText);
		edit.setHint("Название группы контактов");
		edit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		FontController.setTextSizeToViewMedium(edit);
		edit.setText(groupElem.getViewName());
		
		ImageView okButton = (ImageView) view.findViewById(R.id.createFolderBtnOk);
		// Only OK gets the "ok" tag; the shared listener uses it to tell OK from Cancel, whose tag
		// stays unset.
		okButton.setTag("ok");
		ImageView cancelButton = (ImageView) view.findViewById(R.id.createFolderBtnCancel);
		
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == null) return ;

				String tag = (String) v.getTag();
			
				if (tag != null && tag.equals("ok")) {
					String str = edit.getText().toString();
					// An empty name shows a toast and returns early, so the dialog stays open and
					// the keyboard is not hidden.
					if (StringEx.isStringEmpty(str)) {
						Toast.makeText(activity, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
						return;
					} else {
						ContactList.uiRenameContactsGroup(groupElem, str, activity.getHandler(), null);
					}
				}						
				
				BaseActivity.hideSoftKeyboard(activity, edit);
				
				// Closes through the static field rather than the local dialog; the dismissal
				// fires the OnDismissListener below, which runs doOnDialogClose.
				BaseActivity.dismissDialog(dlg);
				dlg = null;
			}
		};
			
		okButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
			
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				// Waits 300 ms after the dialog appears, then puts the cursor after the prefilled
				// name and opens the soft keyboard; a failure while setting the selection is
				// swallowed so the keyboard still opens.
				edit.postDelayed(new Runnable() {
					public void run() {
						try {
							edit.setSelection(edit.getEditableText().length());
						} catch (Exception e) {};

						BaseActivity.showSoftKeyboard(activity, edit);							
					}
				}, 300);
			}
		});
		
		// Fires whether the dialog closes through OK, Cancel or a touch outside, so
		// doOnDialogClose runs in each of these cases.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				activity.hideSoftKeyboard();
				if (doOnDialogClose != null) doOnDialogClose.run();
			}
		});
			
		dialog.show();			
	}
				
}
