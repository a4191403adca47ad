/*
 * Adds pinch and double-tap zoom with panning to an image view: both gestures end in zoomBy or
 * panBy, which edit one shared zoom matrix, clamp it with fixTranslation and install it as the
 * image matrix. The first zoom step copies the matrix that the caller's scale type would draw and
 * only then switches to MATRIX, so the picture does not jump; falling back to zoom 1 restores the
 * caller's type. The canScroll methods read the mapped picture bounds, and onTouchEvent uses them
 * to decide whether a drag belongs to this view or to its parent.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the full-screen image viewer with pinch and double-tap zoom and panning of the
 * zoomed image. Not zoomed, it behaves as a plain ImageView with the scale type the caller set,
 * and it leaves horizontal swipes to the pager; zoomed, it pans the picture and gives the swipe to
 * the pager only when the picture edge is reached. The rotation angle is only kept here (the
 * viewer rotates the bitmap itself).
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Zoom factors are relative to the unzoomed picture, not to the bitmap: 1 is whatever the
     * caller's scale type shows, and pinches are clamped to the 1..5 range.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;
    /**
     * Applied only from zoom 1, because a double tap on a zoomed picture resets instead, so it
     * always lands at 2.5.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Stored normalised to 0..359 and never applied to the zoom matrix.
     */
    private int rotationAngle = 0;

    /**
     * Product of all factors applied since the last reset; isZoomed compares it with a small
     * tolerance so float drift after pinching back to 1 still counts as unzoomed.
     */
    private float currentZoom = MIN_ZOOM;
    /**
     * Meaningful only while zoomed, when it holds the base matrix followed by every pinch and pan
     * step; it is reused rather than reallocated.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Last scale type other than MATRIX; MATRIX is only set internally while zoomed, so it is
     * never stored here.
     */
    private ScaleType userScaleType = ScaleType.FIT_CENTER;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Position of the tracked pointer at the previous event; each move pans by the difference from
     * it.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Scratch rectangle shared by the bounds checks, so touch handling allocates nothing per
     * event.
     */
    private final RectF drawableRect = new RectF();

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Field initializers run after the super constructor, so a scale type applied from XML
        // attributes during that constructor is read again here into userScaleType.
        ScaleType current = getScaleType();
        if (current != null && current != ScaleType.MATRIX) {
            userScaleType = current;
        }
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to report taps and double taps
                // of the same gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed only after the double-tap timeout, so the first tap of a double tap
                // never also fires a click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggle: any zoom above 1 goes straight back to the unzoomed picture; otherwise
                // the picture zooms around the tap point.
                if (isZoomed()) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(int angle) {
        // Example: -90 gives (-90 % 360 + 360) % 360 = 270 and 450 gives 90, so the stored angle
        // is always 0..359.
        rotationAngle = ((angle % 360) + 360) % 360;
    }

    /**
     * Back to the unzoomed picture with the caller's scale type.
     */
    public void resetZoom() {
        currentZoom = MIN_ZOOM;
        // The next zoom rebuilds the matrix from the base matrix, so clearing it here loses
        // nothing.
        zoomMatrix.reset();
        super.setScaleType(userScaleType);
        invalidate();
    }

    private boolean isZoomed() {
        return currentZoom > MIN_ZOOM + 0.001f;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Ignoring null keeps userScaleType non-null for resetZoom.
        if (scaleType == null) {
            return;
        }
        // MATRIX is not remembered, so resetZoom always restores a non-MATRIX type even after a
        // caller sets MATRIX.
        if (scaleType != ScaleType.MATRIX) {
            userScaleType = scaleType;
        }
        // While zoomed the zoom matrix stays; the new type is used after resetZoom.
        if (!isZoomed()) {
            super.setScaleType(scaleType);
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Unzoomed, the view claims no scroll either way, so a parent pager gets every horizontal
        // swipe.
        if (!isZoomed()) {
            return false;
        }
        if (!getDrawableRect(drawableRect)) {
            return false;
        }
        // A negative direction asks whether the hidden left part can be revealed, which needs the
        // left edge off screen; the 0.5 px slack absorbs rounding left by fixTranslation.
        if (direction < 0) {
            return drawableRect.left < -0.5f;
        }
        return drawableRect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (!isZoomed()) {
            return false;
        }
        if (!getDrawableRect(drawableRect)) {
            return false;
        }
        if (direction < 0) {
            return drawableRect.top < -0.5f;
        }
        return drawableRect.bottom > getHeight() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With nothing to zoom, the plain ImageView handling applies, clicks included.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        // Both detectors see every event first; the switch below only tracks the pan pointer and
        // the parent's intercept.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Zoomed: keep the gesture until it is known whether the picture can move.
                requestParentDisallowIntercept(isZoomed());
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Two fingers: this is a pinch, never a page swipe.
                requestParentDisallowIntercept(true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // After a pointer change the tracked id can be missing from this event; the move
                // is skipped rather than read from another finger.
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                lastTouchX = x;
                lastTouchY = y;
                // During a pinch the scale detector already moves the picture, so the finger
                // movement is not also applied as a pan.
                if (isZoomed() && !scaleDetector.isInProgress()) {
                    // Checked before panning: a finger moving right (dx > 0) reveals the left
                    // part, so direction -1 is asked. Example: with the left edge at 0 and dx = 12
                    // the answer is false, fixTranslation undoes the pan, and the parent may take
                    // the swipe.
                    boolean canMoveHorizontally = canScrollHorizontally(dx > 0 ? -1 : 1);
                    panBy(dx, dy);
                    // At the picture edge a horizontal swipe goes to the pager.
                    if (!canMoveHorizontally && Math.abs(dx) > Math.abs(dy) && event.getPointerCount() == 1) {
                        requestParentDisallowIntercept(false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    // Only the first two indices are considered; the other finger becomes tracked,
                    // and its position becomes the new reference so the pan does not jump.
                    int newIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouchX = event.getX(newIndex);
                    lastTouchY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                requestParentDisallowIntercept(false);
                break;
            }
        }
        // Always consumed so that later events of the gesture keep coming here.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The zoom matrix is in view pixels, so it would no longer fit a new size; unzooming lets
        // the scale type refit the picture.
        if (isZoomed() && (w != oldw || h != oldh)) {
            resetZoom();
        }
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        // A zero size means the view is not laid out yet, and a base matrix built from it would be
        // degenerate.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (!isZoomed()) {
            // Start from the matrix the unzoomed scale type shows.
            zoomMatrix.set(getBaseMatrix(drawable));
            super.setScaleType(ScaleType.MATRIX);
        }

        // The factor is cut so that the total stays in range. Example: at zoom 4 a pinch factor of
        // 1.5 would give 6, so the factor becomes 5 / 4 = 1.25 and the zoom ends at 5.
        float newZoom = currentZoom * factor;
        if (newZoom > MAX_ZOOM) {
            factor = MAX_ZOOM / currentZoom;
            newZoom = MAX_ZOOM;
        } else if (newZoom < MIN_ZOOM) {
            factor = MIN_ZOOM / currentZoom;
            newZoom = MIN_ZOOM;
        }
        currentZoom = newZoom;

        // Reaching 1 restores the scale type rather than keeping a matrix that only imitates it.
        if (!isZoomed()) {
            resetZoom();
            return;
        }

        // postScale works around the focus in view coordinates, so the point under the fingers
        // stays put until fixTranslation moves it.
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(zoomMatrix);
        invalidate();
    }

    private void panBy(float dx, float dy) {
        // The pan is applied in full and then pulled back by fixTranslation, so a drag past an
        // edge moves the picture only as far as the edge.
        zoomMatrix.postTranslate(dx, dy);
        fixTranslation();
        setImageMatrix(zoomMatrix);
        invalidate();
    }

    /**
     * Keeps the picture on screen: a side larger than the view may not uncover the background, a
     * smaller side stays centred.
     */
    private void fixTranslation() {
        if (!getDrawableRect(drawableRect)) {
            return;
        }
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float dx = 0;
        float dy = 0;

        // Example: view 1000 wide, picture 800 wide with its left edge at 50: dx = (1000 - 800) /
        // 2 - 50 = 50, which moves the left edge to 100 and centres the picture.
        if (drawableRect.width() <= viewWidth) {
            dx = (viewWidth - drawableRect.width()) / 2f - drawableRect.left;
        } else if (drawableRect.left > 0) {
            dx = -drawableRect.left;
        } else if (drawableRect.right < viewWidth) {
            dx = viewWidth - drawableRect.right;
        }

        if (drawableRect.height() <= viewHeight) {
            dy = (viewHeight - drawableRect.height()) / 2f - drawableRect.top;
        } else if (drawableRect.top > 0) {
            dy = -drawableRect.top;
        } else if (drawableRect.bottom < viewHeight) {
            dy = viewHeight - drawableRect.bottom;
        }

        if (dx != 0 || dy != 0) {
            zoomMatrix.postTranslate(dx, dy);
        }
    }

    private boolean getDrawableRect(RectF out) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        // Mapped through zoomMatrix, so the bounds are in view coordinates and can be compared
        // with the view size.
        out.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        zoomMatrix.mapRect(out);
        return true;
    }

    /**
     * Matrix equal to what the unzoomed scale type draws (centred; fitted, or not enlarged for
     * CENTER_INSIDE / CENTER).
     */
    private Matrix getBaseMatrix(Drawable drawable) {
        Matrix base = new Matrix();
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) {
            return base;
        }

        // Any type not named below, the FIT_* types included, gets this uniform centred fit.
        float scale = Math.min(vw / dw, vh / dh);
        if (userScaleType == ScaleType.CENTER_INSIDE) {
            scale = Math.min(scale, 1f);
        } else if (userScaleType == ScaleType.CENTER) {
            scale = 1f;
        } else if (userScaleType == ScaleType.CENTER_CROP) {
            scale = Math.max(vw / dw, vh / dh);
        }

        base.setScale(scale, scale);
        // Centres the scaled picture inside the padded area, which is what the unzoomed scale type
        // shows.
        base.postTranslate(getPaddingLeft() + (vw - dw * scale) / 2f, getPaddingTop() + (vh - dh * scale) / 2f);
        return base;
    }
}
