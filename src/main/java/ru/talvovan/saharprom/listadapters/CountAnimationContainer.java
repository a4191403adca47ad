/*
 * Holds the views of a count badge together with a flag, a tag and an info object for callers.
 * Invalidation runs only when both views are set.
 */
package ru.talvovan.saharprom.listadapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.BaseActivity;

public class CountAnimationContainer {
    
    public RelativeLayout relativeLayout;
    public TextView       textView;
    public boolean         needToAnimate;
    public String tag = null;
    public Object infoObject = null;
    
    public boolean isValidAnimationContainer() {
        return (relativeLayout != null) && (textView != null);
    }
    public void invalidateAnimationContainer() {
        if (this.isValidAnimationContainer()) {
            BaseActivity.invalidateLayout(relativeLayout, textView);
        }
    }
}
