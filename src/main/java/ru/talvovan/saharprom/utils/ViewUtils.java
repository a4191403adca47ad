/*
 * Finds a view's vertical offset inside an ancestor and scrolls a ScrollView to it.
 */
package ru.talvovan.saharprom.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

public class ViewUtils
{
    /**
     * Recursively adds getTop of the child and of each ancestor up to, but not including,
     * rootView. A child at top 20 inside a layout at top 100 that sits directly in rootView gives
     * 120.
     */
    public static int getChildViewTop(final ViewGroup rootView, ViewParent childViewParent, View childView, int offset)
        {
            ViewGroup parent = (ViewGroup)childViewParent;

            offset += childView.getTop();

            if( parent != null && !parent.equals(rootView) )
                offset = getChildViewTop(rootView, parent.getParent(), parent, offset);

            return offset;
        }

    public static void scrollToView(final ScrollView scrollView, final View view)
        {
            if( scrollView == null || view == null )
                return;

            // Posted to the UI thread so the offset is computed and the scroll happens later
            // rather than during the caller.
            scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                        {
                            if( scrollView == null || view == null )
                                return;

                            ViewParent viewParent = view.getParent();
                            int offset = ViewUtils.getChildViewTop(scrollView, viewParent, view, 0);


                            // Only the vertical position changes; x stays 0.
                            scrollView.smoothScrollTo(0, offset);
                        }

                });
        }
}
