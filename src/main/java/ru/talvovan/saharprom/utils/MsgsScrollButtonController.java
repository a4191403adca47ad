/*
 * Drives a pair of floating scroll buttons, one up and one down, over a message list. For each
 * button, its state code and counter choose the circle colour, the arrow drawable and the counter
 * badge, and a fade animation then shows or hides the button. A controller is either the shared
 * instance made by init() or one passed in. init() must run before setCorrespondingControls so
 * that the click listeners exist when they are attached to the circle and arrow images. showButton
 * stores the state and count that the click listeners later post through RVSHandler, together with
 * the controller's id string, and the tag on each total layout records a running fade-in or
 * fade-out.
 */
package ru.talvovan.saharprom.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;

public class MsgsScrollButtonController {

    /**
     * State codes for the up button are negative and codes for the down button are zero or
     * positive. showButton only matches a code in the switch for its own direction, so any other
     * code keeps the outline arrow and the default background.
     */
    public static final int STATE_SCROLL_TO_TOP_FIRST_NEW_WITH_IMPORTANT = -3;       //нужна пунктирная стрелка вверх; фон выделения
    public static final int STATE_SCROLL_TO_TOP_FIRST_NEW_WITHOUT_IMPORTANT = -2;    //нужна пунктирная стрелка вверх; фон обычный
    public static final int STATE_SCROLL_TO_TOP = -1;                                 //сплошная стрелка вверх; фон обычный
    public static final int STATE_SCROLL_TO_BOTTOM = 0;                               //сплошная стрелка вниз; фон обычный

    public static final int STATE_SCROLL_TO_FIRST_NEW_WITHOUT_IMPORTANT = 1;          //нужна пунктирная стрелка вниз; фон обычный
    public static final int STATE_SCROLL_TO_FIRST_NEW_WITH_IMPORTANT = 2;             //нужна пунктирная стрелка вниз; фон выделения
    public static final int STATE_SCROLL_TO_NEXT_IMPORTANT = 3;                       //нужна пунктирная стрелка вниз; фон выделения

    /**
     * These tags are set on a total layout only while its fade animation runs. The animation end
     * callback compares the tag to decide the final visibility, so a later show or hide that
     * replaced the tag wins.
     */
    public static final String TAG_BTN_SHOWING = "tag_btn_showing";
    public static final String TAG_BTN_HIDING = "tag_btn_hiding";

    /**
     * BG_COLOR_FOR_IMPORTANT fills the circle for the important states, BG_COLOR_FOR_COUNTER fills
     * the counter badge, and EDGE_COLOR draws the circle outline.
     */
    public static final int BG_COLOR_FOR_IMPORTANT = Color.parseColor("#FFFF00");
    public static final int BG_COLOR_FOR_COUNTER = Color.parseColor("#51607F");
    public static final int EDGE_COLOR = Color.parseColor("#3F2A1C48");

    /**
     * Stays null until init() runs, so getInstance() returns null and showButton(null, ...)
     * returns at once before that.
     */
    private static MsgsScrollButtonController instance = null;
    public static MsgsScrollButtonController getInstance() { return  instance; }

    private long lastTime = 0L;

    public static void init(){
        init(null, null);
    }

    /**
     * Passing null resets the shared instance and creates it on the first call; otherwise only the
     * given controller is reset. Either way, states return to plain top and bottom, counts go to
     * zero, the id is stored and new listeners are built. Views already attached keep the earlier
     * listener objects until setCorrespondingControls runs again.
     */
    public static void init(MsgsScrollButtonController msbcToInit, String currentMsbcStrId){
        MsgsScrollButtonController msbcToWork = msbcToInit;

        if (msbcToWork == null) {
            if (instance == null) {
                instance = new MsgsScrollButtonController();
            }
            msbcToWork = instance;
        }

        msbcToWork.currentUpState = STATE_SCROLL_TO_TOP;
        msbcToWork.currentDownState = STATE_SCROLL_TO_BOTTOM;
        msbcToWork.currentUpCount = 0;
        msbcToWork.currentDownCount = 0;
        msbcToWork.msbcStrId = currentMsbcStrId;

        final MsgsScrollButtonController msbcToWorkWith = msbcToWork;

        // The listener reads state, count and id at click time, so it posts whatever showButton
        // stored last. Clicks are ignored while the layout is not VISIBLE, which also covers the
        // fade-in, since showButton holds the layout INVISIBLE until that animation ends.
        msbcToWorkWith.onDownBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msbcToWorkWith != null && !msbcToWorkWith.getIsHidingOrHidden(true))
                    RVSHandler.post(RVSHandler.RM_NEED_TO_SCROLL_HISTORY, msbcToWorkWith.currentDownState,
                            msbcToWorkWith.currentDownCount, msbcToWorkWith.msbcStrId);
            }
        };

        msbcToWorkWith.onUpBtnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (msbcToWorkWith != null && !msbcToWorkWith.getIsHidingOrHidden(false))
                    RVSHandler.post(RVSHandler.RM_NEED_TO_SCROLL_HISTORY, msbcToWorkWith.currentUpState,
                            msbcToWorkWith.currentUpCount, msbcToWorkWith.msbcStrId);
            }
        };
    }

    /**
     * These hold the last state and counter passed to showButton for each direction, and the click
     * listeners post them.
     */
    public int currentUpState = STATE_SCROLL_TO_TOP;
    public int currentDownState = STATE_SCROLL_TO_BOTTOM;

    public int currentUpCount = 0;
    public int currentDownCount = 0;

    /**
     * Passed to FontController for the counter typeface and centring; nothing in this class
     * assigns it.
     */
    public Activity activity = null;

    /**
     * The total layout is the view that fades in and out and carries the animation tag. The circle
     * and arrow images receive the click listener, and the counter with its layout forms the
     * badge.
     */
    public RelativeLayout correspondingDownTotalLayout = null;
    public ImageView correspondingDownTotalImage   = null;   //наш circle под стрелкой
    public ImageView correspondingDownArrowImage   = null;   //наш image со стрелкой
    public TextView correspondingDownCounter = null;         //наш text со счетчиком
    public RelativeLayout correspondingDownCounterLayout = null;
    private View.OnClickListener onDownBtnClick = null;


    public RelativeLayout correspondingUpTotalLayout = null;
    public ImageView correspondingUpTotalImage   = null;   //наш circle под стрелкой
    public ImageView correspondingUpArrowImage   = null;   //наш image со стрелкой
    public TextView correspondingUpCounter = null;         //наш text со счетчиком
    public RelativeLayout correspondingUpCounterLayout = null;
    private View.OnClickListener onUpBtnClick = null;

    private String msbcStrId = null;

    /**
     * These getters pick the down or up view by isDown. The posted show/hide runnable uses them,
     * so it acts on whatever views are set at the moment it runs.
     */
    public RelativeLayout getCorrespondingTotalLayout(boolean isDown){
        return isDown ? correspondingDownTotalLayout : correspondingUpTotalLayout;
    }

    public ImageView getCorrespondingTotalImage(boolean isDown){
        return isDown ? correspondingDownTotalImage : correspondingUpTotalImage;
    }

    public ImageView getCorrespondingArrowImage(boolean isDown){
        return isDown ? correspondingDownArrowImage : correspondingUpArrowImage;
    }

    public TextView getCorrespondingCounter(boolean isDown){
        return isDown ? correspondingDownCounter : correspondingUpCounter;
    }

    public RelativeLayout getCorrespondingCounterLayout(boolean isDown){
        return isDown ? correspondingDownCounterLayout : correspondingUpCounterLayout;
    }

    /**
     * Old images lose the listener before they are replaced, so a view this controller no longer
     * uses cannot post scroll requests. Only the circle and arrow images get the listener. If
     * init() has not run, the listener is null and the new images get no click handling.
     */
    public void setCorrespondingControls(RelativeLayout newBtnTotalLayout, ImageView newBtnTotalImage,
                                              ImageView newBtnArrowImage, TextView newBtnCounter,
                                              RelativeLayout newBtnCounterLayout, boolean isDown){
        if (isDown){
            correspondingDownTotalLayout = newBtnTotalLayout;
            if (correspondingDownTotalImage != null) correspondingDownTotalImage.setOnClickListener(null);
            if (correspondingDownArrowImage != null) correspondingDownArrowImage.setOnClickListener(null);
            correspondingDownTotalImage = newBtnTotalImage;
            if (correspondingDownTotalImage != null) correspondingDownTotalImage.setOnClickListener(onDownBtnClick);
            correspondingDownArrowImage = newBtnArrowImage;
            if (correspondingDownArrowImage != null) correspondingDownArrowImage.setOnClickListener(onDownBtnClick);
            correspondingDownCounter = newBtnCounter;
            correspondingDownCounterLayout = newBtnCounterLayout;
        }else {
            correspondingUpTotalLayout = newBtnTotalLayout;
            if (correspondingUpTotalImage != null) correspondingUpTotalImage.setOnClickListener(null);
            if (correspondingUpArrowImage != null) correspondingUpArrowImage.setOnClickListener(null);
            correspondingUpTotalImage = newBtnTotalImage;
            if (correspondingUpTotalImage != null) correspondingUpTotalImage.setOnClickListener(onUpBtnClick);
            correspondingUpArrowImage = newBtnArrowImage;
            if (correspondingUpArrowImage != null) correspondingUpArrowImage.setOnClickListener(onUpBtnClick);
            correspondingUpCounter = newBtnCounter;
            correspondingUpCounterLayout = newBtnCounterLayout;
        }
    }

    /**
     * visible true fades the button in and false fades it out. keepInvisible chooses INVISIBLE
     * over GONE at the end of a hide, which keeps the button's space in the layout.
     */
    public static void showButton(MsgsScrollButtonController msbcToSync, final boolean visible,
                                  int viewState, int counter, final boolean isDown, final boolean keepInvisible){
        MsgsScrollButtonController msbcToWorkWith = msbcToSync;

        // A null controller falls back to the shared instance. If there is neither, or if any of
        // the four views below is missing, the call returns without storing state.
        if (msbcToWorkWith == null)
            msbcToWorkWith = getInstance();

        if (msbcToWorkWith == null) return;

        ImageView newBtnTotalImage =  isDown ? msbcToWorkWith.correspondingDownTotalImage : msbcToWorkWith.correspondingUpTotalImage;
        ImageView newBtnArrowImage =  isDown ? msbcToWorkWith.correspondingDownArrowImage : msbcToWorkWith.correspondingUpArrowImage;
        TextView newBtnCounter = isDown ? msbcToWorkWith.correspondingDownCounter : msbcToWorkWith.correspondingUpCounter;
        RelativeLayout newBtnCounterLayout = isDown ? msbcToWorkWith.correspondingDownCounterLayout : msbcToWorkWith.correspondingUpCounterLayout;

        boolean correctControls = newBtnTotalImage != null && newBtnArrowImage != null && newBtnCounter != null && newBtnCounterLayout != null;

        if (!correctControls) return;

        // A zero or negative counter hides the badge: its text and background are set only when
        // the counter is positive, and the runnable sets both badge views to GONE.
        boolean needToShowCounter = counter > 0;

        // The state is stored before any drawing, so the click listeners post the new state even
        // if the runnable below later returns early.
        if (isDown) {
            msbcToWorkWith.currentDownState = viewState;
            msbcToWorkWith.currentDownCount = counter;
        }else {
            msbcToWorkWith.currentUpState = viewState;
            msbcToWorkWith.currentUpCount = counter;
        }

        int bg_color = Color.parseColor("#F3F4F7");
        String arrowImageName = isDown ? "@drawable;vmg_arrow_down_outline" : "@drawable;vmg_arrow_up_outline";

        // Example: isDown with STATE_SCROLL_TO_NEXT_IMPORTANT keeps the outline down arrow and
        // takes BG_COLOR_FOR_IMPORTANT. STATE_SCROLL_TO_BOTTOM switches to the solid down arrow on
        // the default background.
        if (isDown) {
            switch (viewState) {
                case STATE_SCROLL_TO_BOTTOM:
                    arrowImageName = "@drawable;vmg_arrow_down";
                    break;
                case STATE_SCROLL_TO_FIRST_NEW_WITHOUT_IMPORTANT:
                    break;
                case STATE_SCROLL_TO_FIRST_NEW_WITH_IMPORTANT:
                case STATE_SCROLL_TO_NEXT_IMPORTANT:
                    bg_color = BG_COLOR_FOR_IMPORTANT;
                    break;
            }
        }else{
            switch (viewState) {
                case STATE_SCROLL_TO_TOP:
                    arrowImageName = "@drawable;vmg_arrow_up";
                    break;
                case STATE_SCROLL_TO_TOP_FIRST_NEW_WITHOUT_IMPORTANT:
                    break;
                case STATE_SCROLL_TO_TOP_FIRST_NEW_WITH_IMPORTANT:
                    bg_color = BG_COLOR_FOR_IMPORTANT;
                    break;
            }
        }

        // Both images get the same default size from ResImages, so the arrow lies exactly over the
        // circle.
        int defWidth = ResImages.getInstance().defWidth;
        int defHeigth = ResImages.getInstance().defHeight;

        FontController.setNewSizeToImageView(newBtnTotalImage, defWidth, defHeigth);

        TalvovanNotificationsRepresentationController.ColorCircleDrawableWithEdge drawable =
                new TalvovanNotificationsRepresentationController.ColorCircleDrawableWithEdge(bg_color, EDGE_COLOR, 3);
        newBtnTotalImage.setImageDrawable(drawable);
        newBtnTotalImage.setAlpha(0.4f);

        FontController.setNewSizeToImageView(newBtnArrowImage, defWidth, defHeigth);
        newBtnArrowImage.setScaleType(ImageView.ScaleType.FIT_XY);
        newBtnArrowImage.setImageDrawable(ResImages.getDrawable(arrowImageName));

        if (needToShowCounter) {
            OldCompat.setBackground(newBtnCounterLayout,
                    new TalvovanNotificationsRepresentationController.ColorCircleDrawable(BG_COLOR_FOR_COUNTER));
            newBtnCounter.setTextColor(Color.parseColor("#FFFFFF"));
            FontController.setDefaultTypefaceToView(newBtnCounter, msbcToWorkWith.activity);
            newBtnCounter.setIncludeFontPadding(false);
            // The badge text is five sixths of the message text size; for example, 18 sp gives 15
            // sp.
            FontController.setTextSizeToView(newBtnCounter, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5.0f/6);
            newBtnCounter.setText(StringEx.getNewEventsCount(counter));
            FontController.invalidateCenterTextInView(newBtnCounter, msbcToWorkWith.activity);
            // Resizes the badge layout after the text is set, so its square fits the new count.
            msbcToWorkWith.invalidateLayout(newBtnCounterLayout, newBtnCounter);
        }

        final MsgsScrollButtonController msbcToWork = msbcToWorkWith;

        // Posted to the view's queue, so the visibility changes run later, possibly after other
        // showButton calls. Each run re-reads the views through the getters and returns if any of
        // them was cleared in the meantime.
        newBtnTotalImage.post(new Runnable() {
            @Override
            public void run() {
                if (msbcToWork == null)
                    return;

                if (msbcToWork.getCorrespondingTotalLayout(isDown) == null
                        || msbcToWork.getCorrespondingTotalImage(isDown) == null
                        || msbcToWork.getCorrespondingArrowImage(isDown) == null
                        || msbcToWork.getCorrespondingCounter(isDown) == null
                        || msbcToWork.getCorrespondingCounterLayout(isDown) == null)
                    return;

                if (visible) {
                    // Skipped while a fade-in is already running, so repeated show calls do not
                    // restart it.
                    if (!msbcToWork.getIsShowing(isDown)) {
                        // The tag is cleared before clearAnimation, so the end callback of a
                        // cancelled fade-out, if it fires, matches neither tag and leaves
                        // visibility alone.
                        msbcToWork.getCorrespondingTotalLayout(isDown).setTag(null);//очищаем текущий аниматор
                        msbcToWork.getCorrespondingTotalLayout(isDown).clearAnimation();//очищаем текущий аниматор

                        // A layout that is still VISIBLE, for example one whose fade-out was just
                        // cancelled, stays shown without a new fade-in.
                        if (msbcToWork.getCorrespondingTotalLayout(isDown).getVisibility() != View.VISIBLE) {
                            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                            anim.setDuration(250);

                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Checking both tags lets a hide that began during this
                                    // fade-in decide the final visibility.
                                    if (msbcToWork.isLayoutWithNeededTag(isDown, TAG_BTN_SHOWING)) {
                                        msbcToWork.getCorrespondingTotalLayout(isDown).setVisibility(View.VISIBLE);
                                        msbcToWork.getCorrespondingTotalLayout(isDown).setTag(null);
                                    }else if (msbcToWork.isLayoutWithNeededTag(isDown, TAG_BTN_HIDING)){
                                        msbcToWork.getCorrespondingTotalLayout(isDown).setVisibility(keepInvisible ? View.INVISIBLE : View.GONE);
                                        msbcToWork.getCorrespondingTotalLayout(isDown).setTag(null);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            msbcToWork.getCorrespondingTotalLayout(isDown).startAnimation(anim);
                            // The layout is held INVISIBLE while the fade runs, which makes
                            // getIsHidingOrHidden true and blocks clicks until onAnimationEnd sets
                            // VISIBLE.
                            msbcToWork.getCorrespondingTotalLayout(isDown).setVisibility(View.INVISIBLE);
                            msbcToWork.getCorrespondingTotalLayout(isDown).setTag(TAG_BTN_SHOWING);
                        }
                    }

                    // Badge, arrow and circle visibility are refreshed on every visible call even
                    // when no fade starts, so a counter change alone updates the badge.
                    msbcToWork.getCorrespondingCounter(isDown).setVisibility(needToShowCounter ? View.VISIBLE : View.GONE);
                    msbcToWork.getCorrespondingCounterLayout(isDown).setVisibility(needToShowCounter ? View.VISIBLE : View.GONE);

                    msbcToWork.getCorrespondingArrowImage(isDown).setVisibility(View.VISIBLE);
                    msbcToWork.getCorrespondingTotalImage(isDown).setVisibility(View.VISIBLE);
                }else {
                    // Returns when the button is already hidden or fading out. A layout in the
                    // middle of a fade-in is INVISIBLE but tagged showing, so it passes this check
                    // and the fade-out replaces the fade-in.
                    if (msbcToWork == null || (msbcToWork.getIsHidingOrHidden(isDown) && !msbcToWork.getIsShowing(isDown))){
                        return;
                    }

                    // The badge is hidden at once rather than fading with the button.
                    msbcToWork.getCorrespondingCounter(isDown).setVisibility(View.GONE);
                    msbcToWork.getCorrespondingCounterLayout(isDown).setVisibility(View.GONE);

                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(250);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (msbcToWork.isLayoutWithNeededTag(isDown, TAG_BTN_HIDING)) {
                                msbcToWork.getCorrespondingTotalLayout(isDown).setVisibility(keepInvisible ? View.INVISIBLE : View.GONE);
                                msbcToWork.getCorrespondingTotalLayout(isDown).setTag(null);
                            }else if (msbcToWork.isLayoutWithNeededTag(isDown, TAG_BTN_SHOWING)){
                                msbcToWork.getCorrespondingTotalLayout(isDown).setVisibility(View.VISIBLE);
                                msbcToWork.getCorrespondingTotalLayout(isDown).setTag(null);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    msbcToWork.getCorrespondingTotalLayout(isDown).startAnimation(anim);
                    // onAnimationEnd checks this tag; a later show clears it and cancels this
                    // hide.
                    msbcToWork.getCorrespondingTotalLayout(isDown).setTag(TAG_BTN_HIDING);
                }
            }
        });
    }

    /**
     * Makes the badge layout a square whose side is the larger of the counter's measured height
     * and width, so the circle background stays round. For example, a counter 30 wide and 22 high
     * gives a 30 by 30 square.
     */
    private void invalidateLayout(RelativeLayout layout, TextView textView){
        if (layout == null || textView == null) return;

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = params.width = Math.max(textView.getMeasuredHeight(), textView.getMeasuredWidth());
        layout.setLayoutParams(params);
    }

    /**
     * True only during a fade-in, because the showing tag is set when the fade starts and cleared
     * when it ends or is cancelled.
     */
    public boolean getIsShowing(boolean isDown){
        RelativeLayout layout = isDown ? correspondingDownTotalLayout : correspondingUpTotalLayout;
        if (layout == null) return false;

        String tag = (String)layout.getTag();

        return tag != null && tag.equals(TAG_BTN_SHOWING);
    }

    /**
     * Any visibility other than VISIBLE counts as hidden, including the INVISIBLE state during a
     * fade-in. A missing layout gives false, so the click listeners still post when no layout is
     * set.
     */
    public boolean getIsHidingOrHidden(boolean isDown){
        RelativeLayout layout = isDown ? correspondingDownTotalLayout : correspondingUpTotalLayout;
        if (layout == null) return false;

        if (layout.getVisibility() != View.VISIBLE) return true;

        String tag = (String)layout.getTag();

        return tag != null && tag.equals(TAG_BTN_HIDING);
    }

    /**
     * Requires the layout tag to be a String or null because of the cast; a missing layout gives
     * false.
     */
    public boolean isLayoutWithNeededTag(boolean isDown, String neededTag){
        RelativeLayout layout = isDown ? correspondingDownTotalLayout : correspondingUpTotalLayout;

        if (layout == null) return false;

        String tag = (String)layout.getTag();

        return tag != null && tag.equals(neededTag);
    }
}
