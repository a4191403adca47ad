/*
 * LinearLayout that calls an optional listener each time the view's own animation ends, after the
 * standard onAnimationEnd handling has run.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutAnimEnd extends LinearLayout {

    private AnimationEndInterface animationEndInterface;

    public LinearLayoutAnimEnd(Context context) {
        super(context);
    }

    public LinearLayoutAnimEnd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutAnimEnd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Only one listener is kept; passing null stops the callbacks.
     */
    public void setAnimationEndInterface(AnimationEndInterface animationEndInterface){
        this.animationEndInterface= animationEndInterface;
    }



    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        if (animationEndInterface != null){
            animationEndInterface.doOnAnimationEnd();
        }

    }


    public interface AnimationEndInterface{
        void doOnAnimationEnd();
    }

}
