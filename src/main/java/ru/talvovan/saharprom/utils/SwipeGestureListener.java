/*
 * Turns fling gestures into four swipe callbacks on a SwipeScrollView.OwnSwipeActionInterface.
 * Thresholds scale with screen density, and the axis with the larger displacement decides whether
 * the gesture is vertical or horizontal. A fling counts only when it passes both the distance and
 * the speed threshold on that axis; otherwise it is handed to the superclass.
 */
package ru.talvovan.saharprom.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * The defaults assume density 2, giving 800 px/s and 50 px; initListener recomputes them, so
     * density 3 gives 1200 px/s and 75 px.
     */
    public float density = 2;
    public int minimumVelocity = (int)((float)400*density);
    public int minDistance = (int)(25f*density);

    private SwipeScrollView.OwnSwipeActionInterface swipeActionInterface = null;

    protected MotionEvent lastMotionEvent = null;

    public void initListener(float dens, SwipeScrollView.OwnSwipeActionInterface actionInterface) {
        this.density = dens;
        this.minimumVelocity = (int)((float)400*density);
        this.minDistance = (int)(25f*density);
        this.swipeActionInterface = actionInterface;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(e1 == null || e2 == null){
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        // The deltas are start minus end, so a positive fX means the finger moved left and a
        // positive fY means it moved up, since screen y grows downward.
        float fX = e1.getRawX() - e2.getRawX();
        float fY = e1.getRawY() - e2.getRawY();

        // When |fX| equals |fY|, the gesture is treated as horizontal.
        boolean isLaterMove = Math.abs(fX) < Math.abs(fY);
        boolean isUp; //положительное
        if(isLaterMove){
            if(Math.abs(fY) > this.minDistance && Math.abs(velocityY) > minimumVelocity){
                isUp = fY > 0;
                if(isUp) {
                    if (this.swipeActionInterface != null)
                        this.swipeActionInterface.doOnSwipeUp();
                } else {
                    if (this.swipeActionInterface != null)
                        this.swipeActionInterface.doOnSwipeDown();
                }
                return true;
            }
            // A vertical fling that is too short or too slow goes to the superclass and is not
            // tried as a horizontal swipe.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
        //горизонтальное перемещение. налево - положительно
        if(Math.abs(fX) > this.minDistance && Math.abs(velocityX) > minimumVelocity){
            isUp = fX > 0;
            if(isUp) {
                if(this.swipeActionInterface!=null)
                    this.swipeActionInterface.doOnSwipeLeft();
            } else {
                if(this.swipeActionInterface!=null)
                    this.swipeActionInterface.doOnSwipeRight();
            }
            return true;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
