/*
 * A single shared movement method for text widgets that opens links on a short tap and otherwise
 * hands touches to arrow-key cursor handling. A down event records the press time; on the matching
 * up, the touch point is mapped to a text offset and checked for URL spans. A short tap on a link
 * is passed to UrlClickProcessController with the activity stored by getInstance. A long press on
 * a link, a tap outside preview, or a tap away from any link switches an
 * EditTextWithKeyPrelistener into edit mode. The object is a singleton, so getInstance must be
 * called before touches arrive for the activity to be set.
 */
package ru.talvovan.saharprom.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.db.DB;

public class MarkEditMovementMethod extends ArrowKeyMovementMethod
{
    private static MarkEditMovementMethod sInstance;
    private static BaseActivity currentActivity=null;
    
    /**
     * Every call returns the same object, resets the press timer and replaces the stored activity,
     * so the most recent caller's activity serves every widget that uses it.
     */
    public static MarkEditMovementMethod getInstance(BaseActivity act) {
        if (sInstance == null)
            sInstance = new MarkEditMovementMethod();
        sInstance.startTime = 0;
        currentActivity=act;
        return sInstance;
    }
    
    private long startTime = 0;
    
    /**
     * The long-press timeout is read once, when the class loads.
     */
    private static long longClickDelay = ViewConfiguration.getLongPressTimeout();

    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event)
    {
    	boolean isEditTextWithKeyPrelistener = (widget!=null) &&
    			(widget instanceof EditTextWithKeyPrelistener);
    	
    	EditTextWithKeyPrelistener editTextWithKeyPrelistener = null;
    	
    	if (isEditTextWithKeyPrelistener)
    		editTextWithKeyPrelistener = (EditTextWithKeyPrelistener)widget;
    	
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_DOWN)
        {
            if (action == MotionEvent.ACTION_DOWN) startTime = System.currentTimeMillis();
            
        	int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are moved into layout space by removing the padding and adding the
            // scroll offset. A touch at y=50 with 10 px of top padding, in text scrolled by 200
            // px, looks up y=240.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            // Returning true on a down over a link keeps the base class from moving the cursor
            // until the up decides between opening the link and editing.
            if (link.length != 0)
            {
                if (action == MotionEvent.ACTION_UP)
                {
                	long longClickDelayCurr = longClickDelay;
                	// For example, with a 500 ms timeout, a press lasting 600 ms enters edit mode.
                	long passedTime = System.currentTimeMillis()-startTime;

                	// a long press on a link switches to editing instead of opening it
                	if (passedTime >= longClickDelayCurr) 
                	{
                		if (editTextWithKeyPrelistener!=null) editTextWithKeyPrelistener.setEditMode();
                		return super.onTouchEvent(widget, buffer, event);
                	}
                	
                	// Without an activity the tap is consumed and nothing opens.
                	if (currentActivity==null)
                		return true;
                	
                	boolean canCallClicks = true;
                	if (editTextWithKeyPrelistener!=null)
                		canCallClicks = editTextWithKeyPrelistener.isPreview();
                	
                    // Links open only while the widget is in preview; otherwise the tap switches
                    // it to edit mode. For widgets of other types, canCallClicks stays true.
                    if (!canCallClicks)
                    {
                    	if (editTextWithKeyPrelistener!=null) editTextWithKeyPrelistener.setEditMode();
                   		return super.onTouchEvent(widget, buffer, event);
                    }
                    
                    URLSpan urlSpan = null;
                    // Picks the first span whose range includes the offset, with both ends
                    // inclusive.
                    for (int i=0; i<link.length; i++)
                    {
                    	URLSpan span = link[i];
                        int aStart = buffer.getSpanStart(span);
                        int aEnd = buffer.getSpanEnd(span);
                        if ((aStart<=off) && (aEnd>=off))
                        {
                        	urlSpan = span;
                        	break;
                        }
                    }
                    String url = null;
                    if (urlSpan!=null) url = urlSpan.getURL();
                    
                    if (url!=null)
                    {
                    	// Links that do not start with the app prefix and are not valid inner
                    	// links are rewritten by DB.correctTalvovanUrl before being handled.
                    	if (!url.startsWith("TalvovanAppUrlPrefix") && !TalvovanInnerLinksController.isUrlValidTalvovanInnerLink(url))
                    		url = DB.correctTalvovanUrl(url);
                    }
                    
                    // The click processor's return value decides whether the event counts as
                    // handled.
                    return UrlClickProcessController.processUrlClick(url, currentActivity);
                }
                else
                	return true;
            }
            else
            {
            	// A tap that ends away from any link puts the edit text into edit mode before the
            	// normal cursor handling runs.
            	if (action == MotionEvent.ACTION_UP)
            	{
            		if (editTextWithKeyPrelistener!=null) editTextWithKeyPrelistener.setEditMode();
            	}
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
    
    public void showUrlDialog (String url, int x, int y) {
    }

    
    
}
