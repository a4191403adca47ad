/*
 * Shows a modal dialog for typing a new folder name and passes a non-empty name on. It goes either
 * to MarksSubscriber.uiCreateFolder under a parent element or, after a duplicate check, to a
 * caller's callback. Both show methods build the same styled layout and track their dialog in the
 * static dlg, which each call closes first. OK and Cancel share one click listener that tells them
 * apart by tag. The keyboard opens shortly after showing and is hidden on dismissal, when the
 * caller's close action also runs.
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
import android.widget.Toast;

import java.util.Set;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * отображает диалог создания папки по нажатию "ок" вызывает MarksSubscriber.uiCreateFolder()
 *
 */
public class CreateFolderPopup
{
	/**
	 * Shared by both show methods and their click listeners; it is reset to null when the dialog
	 * is closed by a button or by closeDialogIfExists, but not by a touch outside.
	 */
	private static Dialog dlg = null;

	/**
	 * Each show method calls this first, so a dialog still tracked from an earlier call is
	 * dismissed before a new one opens.
	 */
	public static void closeDialogIfExists()
	{
		BaseActivity.dismissDialog(dlg);
		dlg = null;
	}

	public static void showCreateFolderDialogForActivity(final BaseActivity activ, final Element parentElem, final Runnable doOnDialogClose)
	{
		closeDialogIfExists();

		// The earlier dialog is already closed at this point, so a null argument only closes it
		// and opens nothing.
		if ((activ == null) || (parentElem == null)){
			return;
		}

		LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(activ);

		final View layout = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);

		dlg = DialogUtils.createDialog(activ, layout);

		final Dialog dialog = dlg;

		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Four nine-patch backgrounds (top, caption, middle, bottom) go onto the layout sections.
		// The caption gets 15 dp of bottom padding and the middle section 10 dp on each side.
		NinePatchDrawable d0 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_top);
		LinearLayout llTop = (LinearLayout)layout.findViewById(R.id.folderPopupDialogTopLay);
		OldCompat.setBackground(llTop, d0);

		int margin = FontController.getPixelsFromDP(15, activ);

		LinearLayout llCaption = (LinearLayout)layout.findViewById(R.id.folderPopupDialogCaptionLay);

		d0 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_top_content);
		OldCompat.setBackground(llCaption, d0);
		llCaption.setPadding(0,0,0,margin);

		View tvtmp = layout.findViewById(R.id.folderPopupDialogCaptionText);
		FontController.setTextSizeToViewMedium(tvtmp);

		margin = FontController.getPixelsFromDP(10, activ);

		LinearLayout llMiddle = (LinearLayout)layout.findViewById(R.id.folderPopupDialogMiddleLay);

		d0 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_bottom_content);
		OldCompat.setBackground(llMiddle, d0);
		llMiddle.setPadding(margin,0,margin,0);

		NinePatchDrawable d = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_bottom);
		LinearLayout llBot = (LinearLayout)layout.findViewById(R.id.folderPopupDialogBottomLay);
		OldCompat.setBackground(llBot, d);

		final EditText edit = (EditText)layout.findViewById(R.id.createFolderNameText);

		edit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		FontController.setTextSizeToViewMedium(edit);

		ImageView btnOk = (ImageView)layout.findViewById(R.id.createFolderBtnOk);
		// Only OK carries the "ok" tag. Cancel has none, so its clicks skip the name handling and
		// go straight to closing.
		btnOk.setTag("ok");

		ImageView btnCancel = (ImageView)layout.findViewById(R.id.createFolderBtnCancel);

		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v == null){
					return;
				}

				String code = (String)v.getTag();
				if ((code != null) && code.equals("ok"))
				{
					String dirName = edit.getText().toString();

					// An empty name shows a toast and returns before dismissal, so the dialog
					// stays open for another try.
					if (StringEx.isStringEmpty(dirName))
					{
						Toast.makeText(activ, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
						return;
					}

					MarksSubscriber.uiCreateFolder(dirName, parentElem);
				}

				BaseActivity.hideSoftKeyboard(activ, edit);

				BaseActivity.dismissDialog(dlg);

				// Resetting dlg leaves closeDialogIfExists nothing to dismiss on the next show
				// call.
				dlg = null;
			}
		};

		btnOk.setOnClickListener(onClickListener);
		btnCancel.setOnClickListener(onClickListener);

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				edit.postDelayed(new Runnable() {
					@Override
					public void run() {
						BaseActivity.showSoftKeyboard(activ, edit);
					}
				}, 300);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				// Runs on every dismissal, including a touch outside, so doOnDialogClose fires
				// whether or not a name was accepted.
				activ.hideSoftKeyboard();

				if (doOnDialogClose != null)
				{
					doOnDialogClose.run();
				}
			}
		});

		// A fully transparent window background leaves only the nine-patch section backgrounds
		// visible around the content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		dialog.show();
	}

	/**
	 * Builds the same dialog as showCreateFolderDialogForActivity, but needs no parent element and
	 * sends an accepted name to onDirNameSelectedInterface instead. Names already taken are
	 * rejected when existingItems is given.
	 */
	public static void showCreateFolderChooseName(final BaseActivity activ, final Set<String> existingItems, final OnDirNameSelectedInterface onDirNameSelectedInterface, final Runnable doOnDialogClose)
	{
		closeDialogIfExists();

		if (activ == null){
			return;
		}

		LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(activ);

		final View layout = inflater.inflate(R.layout.create_folder_popup_dialog_layout, null);

		dlg = DialogUtils.createDialog(activ, layout);

		final Dialog dialog = dlg;

		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		NinePatchDrawable d0 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_top);
		LinearLayout llTop = (LinearLayout)layout.findViewById(R.id.folderPopupDialogTopLay);
		OldCompat.setBackground(llTop, d0);

		int margin = FontController.getPixelsFromDP(15, activ);

		LinearLayout llCaption = (LinearLayout)layout.findViewById(R.id.folderPopupDialogCaptionLay);

		d0 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_top_content);
		OldCompat.setBackground(llCaption, d0);
		llCaption.setPadding(0,0,0,margin);

		View tvtmp = layout.findViewById(R.id.folderPopupDialogCaptionText);
		FontController.setTextSizeToViewMedium(tvtmp);

		margin = FontController.getPixelsFromDP(10, activ);

		LinearLayout llMiddle = (LinearLayout)layout.findViewById(R.id.folderPopupDialogMiddleLay);

		d0 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_bottom_content);
		OldCompat.setBackground(llMiddle, d0);
		llMiddle.setPadding(margin,0,margin,0);

		NinePatchDrawable d = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activ, R.mipmap.login_bottom);
		LinearLayout llBot = (LinearLayout)layout.findViewById(R.id.folderPopupDialogBottomLay);
		OldCompat.setBackground(llBot, d);

		final EditText edit = (EditText)layout.findViewById(R.id.createFolderNameText);

		edit.setBackgroundResource(android.R.drawable.editbox_background_normal);
		FontController.setTextSizeToViewMedium(edit);

		ImageView btnOk = (ImageView)layout.findViewById(R.id.createFolderBtnOk);
		btnOk.setTag("ok");

		ImageView btnCancel = (ImageView)layout.findViewById(R.id.createFolderBtnCancel);

		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v == null){
					return;
				}

				String code = (String)v.getTag();
				if ((code != null) && code.equals("ok"))
				{
					String dirName = edit.getText().toString();

					if (StringEx.isStringEmpty(dirName))
					{
						Toast.makeText(activ, "Имя не может быть пустым", Toast.LENGTH_LONG).show();
						return;
					}

					if (existingItems != null)
					{
						// Only the typed name is lowercased, so existingItems must hold lower-case
						// names. For example, typing "Docs" is rejected when the set contains
						// "docs", but not when it holds only "Docs".
						String dirNameLower = dirName.toLowerCase();

						if (existingItems.contains(dirNameLower))
						{
							Toast.makeText(activ, "Это имя уже занято", Toast.LENGTH_LONG).show();
							return;
						}
					}

					// With a null callback an accepted name is simply dropped, and the dialog
					// still closes.
					if (onDirNameSelectedInterface != null)
					{
						onDirNameSelectedInterface.onDirNameSelected(dirName);
					}
				}

				BaseActivity.hideSoftKeyboard(activ, edit);

				BaseActivity.dismissDialog(dlg);

				dlg = null;
			}
		};

		btnOk.setOnClickListener(onClickListener);
		btnCancel.setOnClickListener(onClickListener);

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				edit.postDelayed(new Runnable() {
					@Override
					public void run() {
						BaseActivity.showSoftKeyboard(activ, edit);
					}
				}, 300);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				activ.hideSoftKeyboard();

				if (doOnDialogClose != null)
				{
					doOnDialogClose.run();
				}
			}
		});

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		dialog.show();
	}

	/**
	 * Callback for showCreateFolderChooseName. It receives the name as typed, not lowercased,
	 * after the empty and duplicate checks pass.
	 */
	public static interface OnDirNameSelectedInterface
	{
		public void onDirNameSelected(String dirName);
	}
}
