/*
 * Routes taps on links inside a TextView to the app's URL handler and leaves all other touches to
 * the standard arrow-key movement behaviour. One shared instance is reused: each getInstance call
 * resets its long-press flag and press time, and replaces the static activity that link clicks are
 * handed to. On a press the touched link is selected. On release the tapped link is found, its URL
 * may be corrected through DB, and the URL is passed to UrlClickProcessController. A press held at
 * least the system long-press timeout opens nothing when long-click checking is on.
 */
package ru.talvovan.saharprom.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.db.DB;

public class CustomMovementMethod extends ArrowKeyMovementMethod
{
	/**
	 * Read once from ViewConfiguration when the class loads, so it is the same for every widget.
	 */
	private static long longClickDelay = ViewConfiguration.getLongPressTimeout();
	private static BaseActivity currentActivity = null;
	private static CustomMovementMethod sInstance;
	private long startTime = 0;
	private boolean checkLongClick = false;

	public static MovementMethod getInstance(BaseActivity activity)
	{
		return getInstance(activity, false);
	}

	/**
	 * Whichever caller asked last sets checkLongClick and the activity for every widget that uses
	 * the shared instance.
	 */
	public static MovementMethod getInstance(BaseActivity activity, boolean checkLongClick)
	{
		if (sInstance == null)
			sInstance = new CustomMovementMethod();
		sInstance.checkLongClick = checkLongClick;
		sInstance.startTime = 0;
		currentActivity = activity;
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	{
		int action = event.getAction();

		// Moves, cancels and other actions skip link handling and go straight to the superclass.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
		{
			if (action == MotionEvent.ACTION_DOWN && checkLongClick)
				startTime = System.currentTimeMillis();
			float x = event.getX();
			int y = (int) event.getY();
			// cx is the touch x in layout coordinates, truncated before the float adjustments
			// below; for example a touch at x=120.7 with left padding 16 and no scroll gives
			// cx=104.
			int cx = (int) x - widget.getTotalPaddingLeft() + widget.getScrollX();

			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// A zero-length range returns every URLSpan whose range contains or touches the
			// offset, so adjacent links can both be returned.
			URLSpan[] urlSpans = buffer.getSpans(off, off, URLSpan.class);

			if (urlSpans.length != 0)
			{
				if (action == MotionEvent.ACTION_UP)
				{
					// For example, with a 500 ms timeout, a press held 600 ms is consumed without
					// opening the link; startTime is set only on a press while checking is on.
					if (checkLongClick && System.currentTimeMillis() - startTime >= longClickDelay)
						return true;
					if (currentActivity != null)
					{
						URLSpan urlSpan = null;
						boolean spansTouched = false;
						//find first tapped link
						if (urlSpans.length > 0)
						{
							spansTouched = true;
							for (int i = 0; i < urlSpans.length; i++)
							{
								URLSpan span = urlSpans[i];
								int start = buffer.getSpanStart(span);
								if (start > off)
									continue;
								int end = buffer.getSpanEnd(span);
								if (end < off)
									continue;
								boolean found = true;
								if (spansTouched)
								{
									double primLeft = layout.getPrimaryHorizontal(start);
									double primRight = layout.getPrimaryHorizontal(end);
									boolean ltr = true;
									// A right edge at or below zero, or left of the start, is
									// taken as a link that wraps or runs right-to-left, and then
									// only the left bound is tested.
									if (primRight <= 0d || primRight < primLeft)
										ltr = false;
									if (ltr)
										found = cx >= primLeft && cx < primRight;
									else
										found = cx >= primLeft;
								}
								if (found)
								{
									urlSpan = span;
									break;
								}
							}
						}
						//correct url
						String url = (urlSpan != null) ? urlSpan.getURL() : null;
						// URLs that carry the app prefix or are valid inner links are passed on
						// unchanged; all others go through DB.correctTalvovanUrl.
						if (url != null && !url.startsWith("TalvovanAppUrlPrefix") && !TalvovanInnerLinksController.isUrlValidTalvovanInnerLink(url))
							url = DB.correctTalvovanUrl(url);

						// If no span matched, url is null here; the handler's result becomes the
						// touch-handled flag.
						boolean processed = UrlClickProcessController.processUrlClick(url, currentActivity);
						return processed;
					}
				}
				else if (action == MotionEvent.ACTION_DOWN)
				{
					// A press selects the range of the last span returned, which gives visual
					// feedback before release.
					Selection.setSelection(buffer, buffer.getSpanStart(urlSpans[urlSpans.length - 1]),
							buffer.getSpanEnd(urlSpans[urlSpans.length - 1]));
				}
				// A release over a link is also consumed when no activity has been set, so nothing
				// opens.
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
