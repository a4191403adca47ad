/*
 * ScrollView that turns fast flings into up, down, left and right swipe callbacks while still
 * scrolling normally. Nothing is detected until initSwipeScrollView builds the GestureDetector.
 * After that, dispatchTouchEvent feeds every touch event to the detector before the normal
 * ScrollView dispatch. The inner listener records at each touch-down whether the view sits at its
 * top or bottom. onFling reports a vertical swipe only when the view was at that edge at the down
 * and still cannot scroll that way, so flings that merely scroll the content are not reported.
 * Horizontal flings are reported whenever they pass the distance and velocity thresholds.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SwipeScrollView extends ScrollView {
    private OwnSwipeActionInterface swipeActionInterface;
    private GestureDetector mGestureDetector;

    public SwipeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OwnSwipeActionInterface{
        void doOnSwipeUp();
        void doOnSwipeDown();
        void doOnSwipeLeft();
        void doOnSwipeRight();
    }

    public void setSwipeActionInterface(OwnSwipeActionInterface swipeActionInterface) {
        this.swipeActionInterface=swipeActionInterface;
    }

    /**
     * Must run before any swipe is detected. The given distance and velocity replace the
     * listener's defaults directly and are compared with raw pixel distances and pixels-per-second
     * velocities, so they must already be in pixels.
     */
    public void initSwipeScrollView(float appDensity, int swipeDetectMinVelocity, int swipeDetectMinDistance, OwnSwipeActionInterface swipeActionInterface) {
        setSwipeActionInterface(swipeActionInterface);
        GestureListener gestureListener = new GestureListener();
        gestureListener.sv=this;
        gestureListener.density=appDensity;
        gestureListener.minimumVelocity=swipeDetectMinVelocity;
        gestureListener.minDistance=swipeDetectMinDistance;
        mGestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public SwipeScrollView sv;
        private boolean svAtTopLastDown=false;
        private boolean svAtBottomLastDown=false;
        /**
         * Field defaults are evaluated in declaration order with density 2.0, giving a velocity of
         * 800 px/s and a distance of 50 px; initSwipeScrollView overwrites all three.
         */
        public float density = 2.0f;
        public int minimumVelocity = (int)(400.0f * density);
        public int minDistance = (int)(25.0f * density);

        protected MotionEvent lastMotionEvent=null;

        @Override
        public boolean onDown(MotionEvent downEvent) {
            lastMotionEvent=downEvent;
            // canScrollVertically(-1) being false means the view is already at the top, and (1)
            // being false means it is at the bottom; these snapshots let onFling tell an edge
            // swipe from a fling that scrolled content.
            svAtTopLastDown=!sv.canScrollVertically(-1);
            svAtBottomLastDown=!sv.canScrollVertically(1);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
            // Falls back to the down event saved in onDown when the detector passes no start
            // event.
            if (startEvent == null && lastMotionEvent != null)
                startEvent = lastMotionEvent;
            if (startEvent == null || endEvent == null)
                return false;
            // Start minus end: a positive dY means the finger moved up, and a positive dX means it
            // moved left.
            float dX = startEvent.getRawX() - endEvent.getRawX();
            float dY = startEvent.getRawY() - endEvent.getRawY();

            boolean isVertical = false;
            // Equal magnitudes count as horizontal.
            if (Math.abs(dX) < Math.abs(dY))
                isVertical = true;

            if (isVertical) {
                if (Math.abs(dY) > minDistance && Math.abs(velocityY) > minimumVelocity) {

                    if (dY > 0.0f) {
                        // An upward swipe is reported only if the view was at the bottom at
                        // touch-down and still cannot scroll down; otherwise the fling is left
                        // unconsumed for normal scrolling.
                        if(sv!=null && (!svAtBottomLastDown || sv.canScrollVertically(1))) return false;
                        if (sv != null && sv.swipeActionInterface!=null) {
                            sv.swipeActionInterface.doOnSwipeUp();
                        }
                        return true;
                    }

                    // A downward swipe mirrors this with the top edge.
                    if(sv!=null && (!svAtTopLastDown || sv.canScrollVertically(-1))) return false;
                    if (sv != null && sv.swipeActionInterface!=null) sv.swipeActionInterface.doOnSwipeDown();
                    return true;
                }
            } else {
                if (Math.abs(dX) > minDistance && Math.abs(velocityX) > minimumVelocity) {

                    if (dX > 0.0f) {
                        if (sv != null && sv.swipeActionInterface!=null) sv.swipeActionInterface.doOnSwipeLeft();
                        return true;
                    }

                    if (sv != null && sv.swipeActionInterface!=null) sv.swipeActionInterface.doOnSwipeRight();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            boolean result = mGestureDetector.onTouchEvent(ev);
            // The detector sees each event first and the ScrollView still dispatches it; the event
            // counts as handled if either side handled it.
            return super.dispatchTouchEvent(ev) | result;
        }
        return super.dispatchTouchEvent(ev);

    }
}
