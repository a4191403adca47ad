/*
 * Shows a temporary caption text in a given layout and hides it again after five seconds through a
 * task postponed on OneThread. The caller must fill dateLayout, dateTextView and activity first;
 * until then setCaption does nothing. Visibility changes are posted to the layout, while font,
 * size and text are applied at once. A shared instance is created by init, and the static
 * setCaption overloads target either that instance or one that is passed in.
 */
package ru.talvovan.saharprom.utils;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;

public class DateCaptionController
{
	private long lastTime = 0;

	public RelativeLayout dateLayout = null;
	public TextView dateTextView = null;
	public Activity activity = null;
	public int initialBottomPaddingInDp = 0;
	public View.OnClickListener onClick = null;

	public DateCaptionController()
	{
		// The hide task clears the caption of this particular instance.
		hideCaptionRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				DateCaptionController.setCaption("", DateCaptionController.this);
			}
		};
	}

	private static DateCaptionController instance = null;
	public static DateCaptionController getInstance()
	{
		return instance;
	}

	/**
	 * Runs only once; the replacement hide task clears whatever instance getInstance returns at
	 * that moment.
	 */
	public static void init()
	{
		if (instance == null)
		{
			instance = new DateCaptionController();
			instance.hideCaptionRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					DateCaptionController.setCaption("");
				}
			};
		}
	}

	private long getCurrTimeInMillis()
	{
		Calendar cal = Calendar.getInstance();
		return cal.getTimeInMillis();
	}

	private Runnable hideCaptionRunnable = null;

	public static void setCaption(String captionTxt) {
		setCaption(captionTxt, null);
	}

	/**
	 * With any of the three views or activity missing, nothing happens, not even cancelling a
	 * pending hide.
	 */
	public static void setCaption(String captionTxt, DateCaptionController dc) {
		if (dc == null)
			dc = DateCaptionController.getInstance();
		if (dc != null && dc.dateLayout != null && dc.dateTextView != null && dc.activity != null) {
			// A null or empty text means hide.
			final boolean visible = captionTxt != null && captionTxt.length() > 0;
			if (visible)
			{
				FontController.setDefaultTypefaceToView(dc.dateTextView, dc.activity);
				float textSizeFloat = FontAdjustmentRepresentationController.getMessagesTextSPSize();
				FontController.setTextSizeToView(dc.dateTextView, textSizeFloat);
				dc.dateTextView.setText(captionTxt);
				FontController.invalidateCenterTextInView(dc.dateTextView, dc.activity);
				dc.lastTime = dc.getCurrTimeInMillis();
				// Each visible caption schedules another hide 5000 ms later.
				OneThread.addTaskPostpone(dc.hideCaptionRunnable, 5000);
			}
			else
				OneThread.removeTask(dc.hideCaptionRunnable);

			final DateCaptionController dcToWorkWith = dc;
			// Posting queues the visibility change on the layout's message queue, so it runs after
			// the current call returns.
			dc.dateLayout.post(new Runnable() {
				@Override
				public void run() {
					if (dcToWorkWith != null && dcToWorkWith.dateLayout != null && dcToWorkWith.dateTextView != null) {
						dcToWorkWith.dateLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
						dcToWorkWith.dateTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
	}
}
