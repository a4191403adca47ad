/*
 * Extends ListView so that listeners hear every over-scroll, and adds queries about where the list
 * currently sits. onOverScrolled first lets the base class apply the over-scroll, then passes the
 * same values to each registered listener in the order they were added. The top and bottom checks
 * read the adapter and the child rows that are currently laid out, so their answers depend on the
 * last layout pass. With no adapter or no items, both checks report true. The last-item helpers
 * rebind the final adapter row, measure it to get a height, and log each result through RVS.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.network.RVS;

public class ListViewWithOverscroll extends ListView {
	
	
	public interface onOverscrollListener
	{
		public void onOverscroll(ListView listView, int scrollX, int scrollY, boolean clampedX, boolean clampedY);	
	}
	
	/**
	 * The list belongs to this instance, so each listener hears overscrolls only from the view
	 * it was registered on; nothing ever removes an entry.
	 */
	private List<onOverscrollListener> listeners = new ArrayList<onOverscrollListener>();;
	
	public ListViewWithOverscroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ListViewWithOverscroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewWithOverscroll(Context context) {
		super(context);
	}
	
	/**
	 * Uses the scroll offset computed by the base list rather than child positions, so it reports
	 * true whenever that offset is zero or below.
	 */
	public boolean getIsScrolledToTop()
	{
		int y = computeVerticalScrollOffset();
		return  y<=0;
	}
	
	public boolean scrolledDown=false;
	public boolean scrolledUp=false;
	
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		for (onOverscrollListener listener : listeners)
		{
			listener.onOverscroll(this, scrollX, scrollY, clampedX, clampedY);
		}
	}
	
	/**
	 * Despite the name this adds to this view's list rather than replacing, so calling it twice
	 * registers the listener twice.
	 */
	public void setOnOverScrollListener(onOverscrollListener listener)
	{
		listeners.add(listener);
	}
	
	public int getYScrollOffset()
	{
		return computeVerticalScrollOffset();
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
	
	
	public boolean isViewAtBottom()
	{
		return isViewAtBottom(0);
	}
	
	public boolean isViewAtBottom(int paddingBottom)
	{
		ListAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0)
        	return true;
        
        if (getChildCount() == 0)
        	return true;
        
        int offset = paddingBottom;
        if (offset<0) offset=0;
        
        int count = adapter.getCount();
        int start = getFirstVisiblePosition();
        int end = getLastVisiblePosition();
        // end+1 >= count means the last adapter item is among the visible rows; for example, with
        // 10 items, first visible 6 and last visible 9, the sum is 10 and the check passes.
        if ((start+(end-start+1))>=count)
        {
        	// Child views are indexed from the first visible position, so the last item is child
        	// count-1-start; in the example above that is child 3.
        	View v = getChildAt(count-1-start);
        	if (v!=null)
        	{
        		// The padding, with negatives clamped to zero, lets the last row reach that many
        		// pixels past the view height and still count as at the bottom: bottom 820,
        		// padding 20 and height 800 give true.
        		if ((v.getBottom()-offset) <= getHeight())
        			return true;
        		else
        			return false;
        	}
        }
        return false;
	}
	
	public int getLastViewHeight()
	{
		int result = 0;
		try
		{
	        ListAdapter adapter = getAdapter();
	        if (adapter == null || adapter.getCount() == 0)
	        	return result;
	        
	        if (getChildCount() == 0)
	        	return result;
	
	        int count = adapter.getCount();
	        int end = count-1;
	        View v = getChildAt(end);
	        // The adapter may rebind the passed child; the row is then measured with its width
	        // capped at the list width and its height unconstrained.
	        View vLast = adapter.getView(end, v, this);
	        
	        if (vLast!=null)
	        {
	            vLast.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
	                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	            result = vLast.getMeasuredHeight();
	        }
		}
		finally
		{
	        // The finally block logs the result on every exit, including the early returns that
	        // leave it at zero.
	        RVS.logForDevelopment("LVWO", "getLastViewHeight="+String.valueOf(result));			
		}
		
        return result;		
	}
	
	public int getYForScrollingToBottom()
	{
		int result = 0;
		try
		{
	        ListAdapter adapter = getAdapter();
	        if (adapter == null || adapter.getCount() == 0)
	        	return result;
	        
	        if (getChildCount() == 0)
	        	return result;
	
	        int count = adapter.getCount();
	        int end = count-1;
	        View v = getChildAt(end);
	        View vLast = adapter.getView(end, v, this);
	        
	        if (vLast!=null)
	        {
	            vLast.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
	                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	            result = vLast.getMeasuredHeight();
	            
	            int heightDelta = 0;
	            Rect listViewA = new Rect();	            
	            if(getLocalVisibleRect(listViewA))
	            	heightDelta = listViewA.height();
	            // The result is never positive. When the last row is taller than the visible part
	            // of the list, it becomes the negative difference: a visible height of 500 and a
	            // row of 700 give -200. Otherwise it is 0. If the list has no visible rect, the
	            // visible height stays 0, so any positive row height is returned negated.
	            if (result>heightDelta)
	            	result = heightDelta-result;
	            else
	            	result = 0;
	        }
		}
		finally
		{
	        RVS.logForDevelopment("LVWO", "getYForScrollingToBottom="+String.valueOf(result));			
		}
		
        return result;				
	}
	
	
	public boolean isViewAtTop()
	{
		return isViewAtTop(0);
	}
	
	
	public boolean isViewAtTop(int paddingTop)
	{
		ListAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0)
        	return true;

        int offset = paddingTop;
        if (offset<0) offset=0;
        
        // Only the first adapter item can put the list at the top. Its top plus the clamped
        // padding must be non-negative, so a top of -5 with padding 8 counts. If no child exists
        // at index 0, the method falls through to false.
        if(getFirstVisiblePosition() == 0){
            View v = getChildAt(0);
            if (v!=null)
        	if ((v.getTop()+offset) >= 0) {
                return true;
            }
            else
            	return false;
        }        
        return false;
        
	}
	
}
