/*
 * Keeps one looping ValueAnimator per animation type and view, and turns each frame's fraction
 * into a rotation, a shift or an alpha on that view. Calls resolve the view that really moves,
 * prepare its container, then add or remove an AnimRecord in the records map under that map's
 * lock. Listener and animator work always runs on the main thread, inline or posted. Each record
 * follows its view's attach state, and an animator whose view or activity is gone removes its own
 * record. A target can also be reported to a fragment or activity owner, which can stop it later.
 */
package ru.talvovan.saharprom.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.WeakHashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.listadapters.CountAnimationContainer;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Attaches and detaches the app's repeating "icon" animators to views by animation type:
 * 111 - ringing alarm clock (rotation of an ImageView),
 * 222 - typing pencil (horizontal shift of an ImageView),
 * 333 - blinking count badge (alpha of CountAnimationContainer.relativeLayout or
 *       ViewActivityContainer.ownView),
 * 444 - preloader spinner (full rotation of an ImageView).
 * <p>
 * One animator is kept per (type, view). The registry holds views weakly and an animator holds
 * its view only through a weak reference, so a forgotten view is never kept alive. While a view
 * is detached from its window its animator is cancelled; it is restarted when the view is
 * attached again. Animators of the same duration are started in the same phase, so all blinking
 * icons on screen blink together.
 * <p>
 * setAnimatorToView results: start - 1 when an animator was attached now, 0 when it was already
 * running, -1 when nothing could be done; stop - 0 when a running animator was stopped, -1 when
 * there was nothing to stop.
 */
public class ValueAnimatorController {

    private static final String TAG = "VAC";

    private static final int ANIMATION_ALARM = 111;
    private static final int ANIMATION_TYPING = 222;
    private static final int ANIMATION_COUNT_BLINK = 333;
    private static final int ANIMATION_PRELOADER = 444;

    /**
     * Each cycle is one run of the animator's 0..1 fraction, and every type repeats without end.
     */
    private static final long ALARM_CYCLE_MS = 1600;
    private static final long TYPING_CYCLE_MS = 700;
    private static final long BLINK_CYCLE_MS = 700;
    private static final long PRELOADER_CYCLE_MS = 1000;

    /**
     * Part of the alarm cycle spent ringing; the clock stays still for the rest of it.
     */
    private static final float ALARM_RING_PART = 0.45f;
    /**
     * Peak swing in degrees at the start of a ring; it decays linearly to 0 by the end of the
     * ringing part.
     */
    private static final float ALARM_MAX_ANGLE = 18f;
    /**
     * Full sine periods within one ring.
     */
    private static final int ALARM_SWINGS = 4;

    /**
     * Lowest alpha of the blink, reached at mid-cycle.
     */
    private static final float BLINK_MIN_ALPHA = 0.25f;

    /**
     * One running (or waiting for attach) animation of a view.
     */
    private static class AnimRecord implements View.OnAttachStateChangeListener {
        final int type;
        final WeakReference<View> viewRef;
        final String tag;
        /**
         * Null while the view is detached or before the main-thread start; read and written only
         * on the main thread.
         */
        ValueAnimator animator = null;
        /**
         * Once set, the record is never started again; a later start call replaces it with a new
         * record.
         */
        boolean stopped = false;

        AnimRecord(int type, View view, String tag) {
            this.type = type;
            this.viewRef = new WeakReference<>(view);
            this.tag = tag;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            // A stopped record can still be registered as a listener until the posted removal
            // runs, so the flag is checked here.
            if (!stopped) {
                startAnimator(this);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Only cancels: the record stays in the map, so attaching again restarts the same
            // record.
            cancelAnimator(this);
        }
    }

    /**
     * type -> (view -> record); guarded by itself.
     */
    private static final HashMap<Integer, WeakHashMap<View, AnimRecord>> records = new HashMap<>();

    /**
     * Created on first use from a background thread.
     */
    private static Handler mainHandler = null;

    public static int setAnimatorToView(int animType, Object target, boolean start, String tag) {
        return setAnimatorToView(animType, target, start, tag, null);
    }

    public static int setAnimatorToView(int animType, Object target, boolean start, String tag, Object owner) {
        if (target == null) {
            return -1;
        }

        if (!isTypeSupported(animType)) {
            RVSLog.logWarning(TAG, String.format("setAnimatorToView unknown type %d tag=%s", animType, strOrNull(tag)));
            return -1;
        }

        // On a stop the view can be null, for example for an invalid container; then only the
        // container state is cleared and -1 is returned.
        View view = getAnimatedView(animType, target);
        int result;
        if (start) {
            if (view == null) {
                return -1;
            }
            prepareTargetForStart(target, view);
            result = startForView(animType, view, tag);
        } else {
            result = (view != null) ? stopForView(animType, view, tag) : -1;
            if (target instanceof ViewActivityContainer) {
                View ownView = ((ViewActivityContainer) target).ownView;
                // The tag is cleared only while it still points at this container, so a view
                // already rebound to another container keeps its tag.
                if (ownView != null && ownView.getTag() == target) {
                    ownView.setTag(null);
                }
            }
            if (target instanceof CountAnimationContainer) {
                ((CountAnimationContainer) target).needToAnimate = false;
            }
        }

        // A failed start is not reported to the owner, but every stop is, so the owner can drop
        // the target.
        if (result >= 0 || !start) {
            storeForOwner(owner, animType, target, start);
        }
        return result;
    }

    /**
     * Stops and forgets the animators of all the given targets (views or containers).
     */
    public static void removeAnimatorViews(int animType, HashSet<Object> targets, String tag) {
        if (targets == null || targets.size() == 0) {
            return;
        }

        ArrayList<Object> copy;
        // Copied under the set's own lock, so later changes to the set do not disturb the loop
        // below.
        synchronized (targets) {
            copy = new ArrayList<>(targets);
        }

        for (Object target : copy) {
            if (target == null) {
                continue;
            }
            // One failing target does not prevent the others from being stopped.
            try {
                setAnimatorToView(animType, target, false, tag, null);
            } catch (Exception e) {
                RVSLog.logError(TAG, "removeAnimatorViews " + strOrNull(tag), e);
            }
        }
    }

    private static boolean isTypeSupported(int animType) {
        return animType == ANIMATION_ALARM || animType == ANIMATION_TYPING
                || animType == ANIMATION_COUNT_BLINK || animType == ANIMATION_PRELOADER;
    }

    private static String strOrNull(String s) {
        return s == null ? "(null)" : s;
    }

    /**
     * The view that really moves for the target: badges blink their layout, containers their own
     * view, plain targets are views themselves.
     */
    private static View getAnimatedView(int animType, Object target) {
        if (target instanceof View) {
            return (View) target;
        }
        if (target instanceof CountAnimationContainer) {
            CountAnimationContainer container = (CountAnimationContainer) target;
            // An invalid container yields no view, so a start on it returns -1.
            return container.isValidAnimationContainer() ? container.relativeLayout : null;
        }
        if (target instanceof ViewActivityContainer) {
            return ((ViewActivityContainer) target).ownView;
        }
        return null;
    }

    private static void prepareTargetForStart(Object target, View view) {
        if (target instanceof CountAnimationContainer) {
            CountAnimationContainer container = (CountAnimationContainer) target;
            // Flags the badge, fills in its count and shows its layout before the first frame is
            // drawn.
            container.needToAnimate = true;
            setMenuItemCountText(container);
            container.invalidateAnimationContainer();
            view.setVisibility(View.VISIBLE);
        } else if (target instanceof ViewActivityContainer) {
            // The container is kept on its view's tag, so a later bind can stop the animation
            // through the view alone.
            view.setTag(target);
        }
    }

    /**
     * The main menu's badges (MainMenuActivity, MainMenu*Adapter) hand over only their item's tag and the
     * activity: the number is the count the menu checked before starting the blink.
     */
    private static void setMenuItemCountText(CountAnimationContainer container) {
        // Only containers with an activity and a tag get a count; all others keep the text they
        // already have.
        if (!(container.infoObject instanceof BaseActivity) || container.tag == null) {
            return;
        }
        int count;
        switch (container.tag) {
            case "talvovan_notifications":
                count = ((BaseActivity) container.infoObject).getUnreadTalvovanNotificationsCount();
                break;
            case "my_attention_on":
                count = Element.getExpiredCurrentUserMarkRemindersCount();
                break;
            case "attention_on":
                count = Element.getExpiredOtherUsersMarkRemindersCount();
                break;
            // An unknown tag leaves the text unchanged.
            default:
                return;
        }
        container.textView.setText(StringEx.getNewEventsCount(count));
    }

    private static int startForView(int animType, View view, String tag) {
        AnimRecord record;
        // Lookup and insert happen under one lock, so two concurrent starts for the same view
        // return 1 and 0 and create only one record.
        synchronized (records) {
            WeakHashMap<View, AnimRecord> map = records.get(animType);
            if (map == null) {
                map = new WeakHashMap<>();
                records.put(animType, map);
            }
            record = map.get(view);
            if (record != null && !record.stopped) {
                return 0;
            }
            // A stopped record is replaced by a new one; its animator is never reused.
            record = new AnimRecord(animType, view, tag);
            map.put(view, record);
        }

        final AnimRecord newRecord = record;
        // On a background thread this is posted, and the record may be stopped before it runs,
        // which the check inside covers.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                View v = newRecord.viewRef.get();
                if (v == null || newRecord.stopped) {
                    return;
                }
                v.addOnAttachStateChangeListener(newRecord);
                // A detached view starts later from onViewAttachedToWindow.
                if (v.isAttachedToWindow()) {
                    startAnimator(newRecord);
                }
            }
        });
        return 1;
    }

    private static int stopForView(int animType, View view, String tag) {
        final AnimRecord record;
        synchronized (records) {
            WeakHashMap<View, AnimRecord> map = records.get(animType);
            // Removed under the lock first, so a start racing with this stop creates a new record
            // rather than returning 0 for one being stopped.
            record = (map != null) ? map.remove(view) : null;
        }
        if (record == null || record.stopped) {
            return -1;
        }
        // Set at once on the caller's thread, so a frame or attach callback that comes before the
        // posted cleanup does not keep the animation running.
        record.stopped = true;

        runOnMain(new Runnable() {
            @Override
            public void run() {
                cancelAnimator(record);
                View v = record.viewRef.get();
                if (v != null) {
                    v.removeOnAttachStateChangeListener(record);
                    // Cancelling leaves the last frame's values, so the view is put back at rest:
                    // rotation 0, shift 0 or alpha 1.
                    resetViewState(record.type, v);
                }
            }
        });
        return 0;
    }

    private static void resetViewState(int animType, View v) {
        switch (animType) {
            case ANIMATION_ALARM:
            case ANIMATION_PRELOADER:
                v.setRotation(0f);
                break;
            case ANIMATION_TYPING:
                v.setTranslationX(0f);
                break;
            case ANIMATION_COUNT_BLINK:
                v.setAlpha(1f);
                break;
        }
    }

    private static long getCycleTime(int animType) {
        switch (animType) {
            case ANIMATION_ALARM:
                return ALARM_CYCLE_MS;
            case ANIMATION_TYPING:
                return TYPING_CYCLE_MS;
            case ANIMATION_COUNT_BLINK:
                return BLINK_CYCLE_MS;
            // The type has already been checked by isTypeSupported, so the default case here can
            // only be the preloader.
            default:
                return PRELOADER_CYCLE_MS;
        }
    }

    /**
     * Main thread only.
     */
    private static void startAnimator(final AnimRecord record) {
        // Guards against a double start from startForView and an attach callback.
        if (record.animator != null || record.stopped) {
            return;
        }
        View v = record.viewRef.get();
        if (v == null) {
            return;
        }

        final long cycle = getCycleTime(record.type);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(cycle);
        animator.setInterpolator(new LinearInterpolator());
        // The fraction restarts from 0 each cycle; every shape in applyFraction has the same value
        // at 0 and at 1, so the loop has no visible jump.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                View view = record.viewRef.get();
                if (view == null || record.stopped || !isViewOwnerAlive(view)) {
                    // The view or its screen is gone: the animator cleans itself up.
                    forgetRecord(record);
                    return;
                }
                applyFraction(record.type, view, animation.getAnimatedFraction());
            }
        });
        record.animator = animator;
        // Example: with a 700 ms cycle every animator jumps to the wall clock % 700, so two badges
        // started 300 ms apart show the same fraction.
        animator.start();
        // Same phase for every animator of this cycle length (see AnimationController for the
        // same idea across activities).
        animator.setCurrentPlayTime(System.currentTimeMillis() % cycle);
    }

    /**
     * Main thread only.
     */
    private static void cancelAnimator(AnimRecord record) {
        ValueAnimator animator = record.animator;
        // Cleared first so a later attach builds a fresh animator; the listeners are removed
        // before cancelling so no further frame writes to the view.
        record.animator = null;
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    private static void forgetRecord(final AnimRecord record) {
        record.stopped = true;
        cancelAnimator(record);
        View v = record.viewRef.get();
        synchronized (records) {
            WeakHashMap<View, AnimRecord> map = records.get(record.type);
            // Removed only while the map still holds this record, so a newer record for the same
            // view survives.
            if (map != null && v != null && map.get(v) == record) {
                map.remove(v);
            }
        }
        if (v != null) {
            v.removeOnAttachStateChangeListener(record);
        }
    }

    private static void applyFraction(int animType, View view, float f) {
        switch (animType) {
            case ANIMATION_ALARM: {
                float angle = 0f;
                // Example: f = 0.028125 gives ringPos 0.0625 and angle 18 * 0.9375 * sin(π / 2) ≈
                // 16.9 degrees; f = 0.225 gives ringPos 0.5 and sin(4π) = 0; from f = 0.45 on the
                // angle is 0.
                if (f < ALARM_RING_PART) {
                    float ringPos = f / ALARM_RING_PART;
                    // Decaying swing: the clock shakes, then calms down until the next ring.
                    angle = (float) (ALARM_MAX_ANGLE * (1f - ringPos) * Math.sin(ringPos * ALARM_SWINGS * 2 * Math.PI));
                }
                view.setRotation(angle);
                break;
            }
            case ANIMATION_TYPING: {
                // Back and forth under the text line, a quarter of the icon's width.
                float shift = (f < 0.5f) ? f * 2f : (1f - f) * 2f;
                float amplitude = Math.max(view.getWidth(), 1) * 0.25f;
                view.setTranslationX((shift - 0.5f) * amplitude);
                break;
            }
            case ANIMATION_COUNT_BLINK: {
                float pos = (f < 0.5f) ? f * 2f : (1f - f) * 2f;
                // Example: f = 0.5 gives pos 1 and alpha 0.25; f = 0.25 gives pos 0.5 and alpha 1
                // - 0.75 * 0.5 = 0.625.
                view.setAlpha(1f - (1f - BLINK_MIN_ALPHA) * pos);
                break;
            }
            case ANIMATION_PRELOADER:
                view.setRotation(360f * f);
                break;
        }
    }

    private static boolean isViewOwnerAlive(View view) {
        Context context = view.getContext();
        // Unwraps context wrappers down to an activity; a view whose context chain has no activity
        // counts as alive.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return BaseActivity.isActivityValid((Activity) context);
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return true;
    }

    /**
     * Records the animated object in the owner's container so the owner can stop everything
     * when it goes away (onPause -> BaseActivity.removeAnimatedObjectsFromContainer). Other
     * owners rely on the self cleanup of the animators.
     */
    private static void storeForOwner(Object owner, int animType, Object target, boolean start) {
        try {
            // A fragment owner is checked before an activity owner; any other owner, null
            // included, is ignored.
            if (owner instanceof BaseFragment) {
                ((BaseFragment) owner).storeAnimatedObjectWithType(animType, target, start);
            } else if (owner instanceof BaseActivity) {
                ((BaseActivity) owner).storeAnimatedObjectWithType(animType, target, start);
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the work runs inline, so a start or stop made there takes effect
        // before the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        // The class lock keeps two background threads from each creating a handler.
        synchronized (ValueAnimatorController.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(r);
    }
}
