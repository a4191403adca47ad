/*
 * Wraps one scrollable child inside a ViewPager2 and, on each intercepted touch, tells the nearest
 * ancestor pager whether it may take the gesture. On ACTION_DOWN the pager is blocked. Once
 * movement passes the touch slop, the pager is released for gestures across its axis or when the
 * child cannot scroll further, and stays blocked while the child can still scroll that way. The
 * host's own intercept result is left to FrameLayout.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

public class NestedScrollableHost extends FrameLayout {

    private int touchSlop = 0;
    private float initialX = 0;
    private float initialY = 0;

    /**
     * Walks up the parents to the nearest ViewPager2 and returns null when there is none.
     */
    private ViewPager2 getParentViewPager(){
        View v   = getParent() instanceof View ? (View)getParent() : null;

        while(v != null && !(v instanceof ViewPager2)){
            v = v.getParent() instanceof View ? (View)(v.getParent()) : null;
        }

        return (ViewPager2)v;
    }

    private View getChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public NestedScrollableHost(Context context) {
        super(context);
        init(context);
    }

    public NestedScrollableHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * delta is finger movement, so the scroll direction has the opposite sign: a drag of -1 (left
     * or up) checks direction 1. Only the first child is checked.
     */
    private boolean canChildScroll(int orientation, float delta) {
        int direction = (int)(-Math.signum(delta));
        View child = getChild();
        if (child == null) return false;

        switch (orientation) {
            case ViewPager2.ORIENTATION_HORIZONTAL:
                return child.canScrollHorizontally(direction);
            case ViewPager2.ORIENTATION_VERTICAL:
                return child.canScrollVertically(direction);
            default:
                return false;
        }
    }

    public NestedScrollableHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleInterceptTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    private void handleInterceptTouchEvent(MotionEvent ev){
        ViewPager2 parentViewPager = getParentViewPager();
        if(parentViewPager == null) return;

        int orientation = parentViewPager.getOrientation();
        // A child that cannot scroll in either direction leaves the pager's interception
        // untouched.
        if(!canChildScroll(orientation, -1f) && !canChildScroll(orientation, 1f)) return;

        if(ev == null) return;

        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            initialX = ev.getRawX();
            initialY = ev.getRawY();
            // Blocks the pager until the drag direction is known, since movement inside the slop
            // leaves this block in place.
            parentViewPager.requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction()== MotionEvent.ACTION_MOVE){
            float dx = ev.getRawX() - initialX;
            float dy = ev.getRawY() - initialY;
            boolean isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL;

            // assuming ViewPager2 touch-slop is 2x touch-slop of child
            final float scale = isVpHorizontal ? 0.5f : 1f;
            // Example for a horizontal pager with touch slop 16: dx 40 and dy 10 scale to 20 and
            // 5. Since 20 passes the slop and the drag runs along the pager axis, the child keeps
            // the gesture if it can scroll that way; otherwise the pager gets it.
            float scaledDx = Math.abs(dx) * scale;
            float scaledDy = Math.abs(dy) * scale;

            if (scaledDx > touchSlop || scaledDy > touchSlop) {
                if (isVpHorizontal == (scaledDy > scaledDx)) {
                    parentViewPager.requestDisallowInterceptTouchEvent(false);
                } else {
                    if(canChildScroll(orientation, isVpHorizontal ? dx : dy)) {
                        parentViewPager.requestDisallowInterceptTouchEvent(true);
                    } else {
                        parentViewPager.requestDisallowInterceptTouchEvent(false);
                    }
                }
            }
        }
    }
}
