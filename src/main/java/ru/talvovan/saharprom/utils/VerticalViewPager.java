package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import ru.talvovan.saharprom.network.RVS;

/**
 * A ViewPager intended for vertical paging: horizontal scrolling is always refused, and page
 * translation is left to the inner PageTransformer.
 */
public class VerticalViewPager extends ViewPager {
    private float dy = 0f;
    private float mInitialX;
    private float mInitialY;

    private Context initialContext = null;

    private boolean topOfListIsVisible = false;
    private boolean bottomOfListIsVisible = false;

    public VerticalViewPager(Context context) {
        super(context);
        this.init(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private boolean isSwipeAllowed() {
        // Swiping is allowed when the whole list fits, or when it is at the bottom and dy is
        // negative, or at the top and dy is positive. dy is never changed from 0 here, so only the
        // first case can be true.
        return (topOfListIsVisible && bottomOfListIsVisible) ||
                (bottomOfListIsVisible && dy < 0.0f) ||
                (topOfListIsVisible && dy > 0.0f);
    }

    public void setListVisibility(boolean topIsVisible, boolean bottomIsVisible) {
        topOfListIsVisible = topIsVisible;
        bottomOfListIsVisible = bottomIsVisible;
    }

    private void init(Context context) {
        initialContext = context;
    }

    public boolean isOrientationVertical() {
        boolean result = true;

        if (initialContext != null) {
            int rotationInDegress = 0;

            if (RVS.isVersionValid(android.os.Build.VERSION_CODES.FROYO)) {
                // getRotation returns a Surface.ROTATION_* constant, not degrees; API 8 and later
                // use it instead of the older getOrientation.
                rotationInDegress = ((WindowManager) initialContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            } else {
                rotationInDegress = ((WindowManager) initialContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
            }

            if (rotationInDegress == Surface.ROTATION_90 || rotationInDegress == Surface.ROTATION_270) // Horizontal
            {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        swapXY(ev); // return touch coordinates to original values for child views
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        // Maps touch coordinates between axes, scaled to the view size. For example, on a 200x400
        // view, y=100 becomes x=50. Zero width or height gives NaN or infinity.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        // Changes the event passed in rather than a copy.
        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Always lock the horizontal scrolling
        return false;
    }

    //////////////////
    // INNER CLASSES
    //////////////////
    public class PageTransformer implements ViewPager.PageTransformer {
        // This method is called for each page of your ViewPager as the user is scrolling.

        @Override
        public void transformPage(View view, float position) {
            // position is a decimal representing how far through the current page.
            // It goes from -1 to 1

            if (position < -1) {
                // this page is off to the top of the page and should not be visible.
                view.setVisibility(View.INVISIBLE);
            } else if (position <= 1) {
                // only transform pages in the range -1 to 1
                view.setVisibility(View.VISIBLE);
                // Counteract the default horizontal slide by translating the view back.
                view.setTranslationX(view.getWidth() * -position);

                // Without this the page stays in place vertically after the horizontal slide
                // is cancelled.
                view.setTranslationY(position * view.getHeight());
            } else {
                // this page is off to the bottom of the page and should not be visible.
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
}
