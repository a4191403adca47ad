/*
 * Builds an AlertDialog with no title whose whole content is the given view, so the caller must
 * still show it.
 */
package ru.talvovan.saharprom.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class DialogUtils
{
	public static Dialog createDialog(Context context, View dlgLayout)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context);

		b.setTitle(null);
		b.setView(dlgLayout);

		return b.create();
	}

	/**
	 * Same as the other overload, but the builder applies the given theme resource.
	 */
	public static Dialog createDialog(Context context, int themeResId, View dlgLayout)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context, themeResId);

		b.setTitle(null);
		b.setView(dlgLayout);

		return b.create();
	}

}
