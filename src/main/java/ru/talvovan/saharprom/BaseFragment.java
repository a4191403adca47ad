/*
 * Ties the fragment lifecycle to app-wide services. On start and resume it enables the activity's
 * message callback for itself, registers its queued handler events, records itself as the last
 * shown screen and postpones its listed notifications. On pause and stop it undoes these steps,
 * releases tracked animations, and hides the soft keyboard and the loader. A global layout
 * listener compares the fragment's view height with the root view height to detect the keyboard. A
 * single static popup, shared by every instance, shows a loading image and an optional job
 * caption.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.AutoAwayController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * Implements Handler.Callback because setHandlerEnabled passes this fragment to the activity's
 * setChildCallbackEnabled, so the fragment acts as a message callback only while it is enabled
 * there.
 */
public class BaseFragment extends Fragment implements Handler.Callback {

    public static final String TAB_NAME_TAG = "tab_name";

    /**
     * invalidateTab forwards to this callback. Calls are silently ignored until
     * setInvalidateTabInterface supplies an implementation.
     */
    public interface InvalidateTabInterface {
        void doInvalidateTab(String tabName);
    }
    public interface InvalidateActionBarInterface {
        void doInvalidateActionBar();
    }

    /**
     * When true, onPause and onStop leave the activity callback enabled, so handleMessage keeps
     * receiving messages in the background. Registered handler events are still removed in onPause
     * regardless.
     */
    protected boolean alwaysSubscribe = false;

    /**
     * Written by the layout listener and reset to false in onPause and onStop. After a resume, the
     * next layout pass that sees the keyboard calls beforeKeyboardShow again.
     */
    public boolean keyboardVisible = false;
    /**
     * The view given to onViewCreated, which the keyboard listener measures. While it is null,
     * subscribing or unsubscribing the listener does nothing.
     */
    private View ownView = null;

    /**
     * True from the end of onResume until the start of onPause. registerEventForFragment uses it
     * to decide whether to register with RVSHandler at once or wait for the next resume.
     */
    public boolean fragmentShownToUser = false;

    /**
     * These two flags are passed to NotificationResponseActivity.storeLastActivityInfo in both
     * onStart and onResume. Set needToStoreLast to false to keep this screen out of that record.
     */
    public boolean needToStoreLast = true;
    public boolean storeLastAsMainView = true;

    /**
     * Created lazily once and then reused, so removal in onPause and onStop passes the same
     * instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener observerListener = null;
    /**
     * The fragment's own copy of its event/action pairs, kept so they can be registered again on
     * every resume and unregistered on every pause. Being a list, it keeps duplicate pairs.
     */
    private ArrayList<Pair<Integer, Runnable>> registeredEventsOfFragment = null;

    /**
     * Maps an animator type to the objects animated under it. onPause hands the whole map to
     * BaseActivity.removeAnimatedObjectsFromContainer and then drops it, so tracking starts empty
     * after each pause.
     */
    private HashMap<Integer, HashSet<Object>> animatedTypesAndObjects = null;

    /**
     * Held weakly so the fragment does not keep the view alive. getTotalView returns null both
     * before setTotalView and after the view has been collected.
     */
    private WeakReference<View> totalViewReference = null;
    public View getTotalView() {
        return totalViewReference == null ? null : totalViewReference.get();
    }
    /**
     * Adds the object under its type when startAnimation is true and removes it otherwise; a null
     * object is ignored. The set is put back each time so a newly created set gets stored.
     * Example: storing A under type 5 with true and then with false leaves an empty set under key
     * 5.
     */
    public void storeAnimatedObjectWithType(int objectAnimatorType, Object animatedObject, boolean startAnimation) {
        if (animatedObject == null) {
            return;
        }
        if (animatedTypesAndObjects == null) {
            animatedTypesAndObjects = new HashMap<>();
        }
        HashSet<Object> existingBars = animatedTypesAndObjects.get(objectAnimatorType);
        if (existingBars == null) {
            existingBars = new HashSet<>();
        }
        // The add or remove and the put run under the map's own lock.
        synchronized (animatedTypesAndObjects) {
            if (startAnimation == true) {
                existingBars.add(animatedObject);
            } else {
                existingBars.remove(animatedObject);
            }
            animatedTypesAndObjects.put(objectAnimatorType, existingBars);
        }
    }
    /**
     * Empties the parent of the total view, which detaches the total view together with every
     * sibling it has. If the parent is not a ViewGroup, the cast throws, and the exception is
     * logged instead of propagated.
     */
    public void invalidateTotalView() {
        try {
            View view = getTotalView();
            if (view == null) {
                return;
            }
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("BFRAGM", this + " invalidateTotalView e=" + e.getMessage());
        }
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    public void setTotalView(View totalView) {
        totalViewReference = new WeakReference<>(totalView);
    }

    /**
     * Reacts only to RM_HARD_FRAGMENT_MODAL_JOB_STATE. A null obj hides the loader but returns
     * false, so the message is not marked as consumed. A String equal to this fragment's indicator
     * shows the loader when arg2 is 0, hides it for any other arg2, and returns true. Every other
     * message returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        if (msg.what == RVSHandler.RM_HARD_FRAGMENT_MODAL_JOB_STATE) {
            if (msg.obj == null) {
                showOwnLoader(false);
                return false;
            }
            if ((msg.obj instanceof String) && ((String) msg.obj).equals(getIndicatorForHardJob())) {
                showOwnLoader(msg.arg2==0);
                result = true;
            }
        }
        return result;
    }
    /**
     * Returns the activity's handler only when the fragment is attached to a BaseActivity, and
     * null otherwise.
     */
    public Handler getHandler() {
        Handler ret = null;
        Activity activ = getActivity();
        if ((activ != null) && (activ instanceof BaseActivity)) {
            ret = ((BaseActivity) activ).getHandler();
        }
        return ret;
    }

    /**
     * Defaults to toString(), which includes the instance's identity, so each fragment matches
     * only the job messages tagged for itself. A subclass that overrides this changes which
     * messages handleMessage accepts and what onPause reports as done.
     */
    public String getIndicatorForHardJob() {
        return toString();
    }

    /**
     * Static and shared by every fragment. showLoad dismisses whichever popup is current before
     * building a new one, so at most one loader popup is tracked at a time.
     */
    public static PopupWindow fragmentLoadingWindow = null;
    private static ImageView fragmentLoadingImg = null;


    /**
     * Entries are postponed in onStart and activated again in onPause on every cycle. They are
     * kept in HashSets, so adding an equal entry twice has no effect.
     */
    private Set<ApplicationNotificationManager.NotificationInfo> notificationInfos = null;
    private Set<ApplicationNotificationManager.NotificationEventInfo> notificationEventInfos = null;
    /**
     * Wraps the element and type with the fixed extra arguments 0 and -1 and keeps the result for
     * the onStart and onPause loops.
     */
    protected void addMyNotificationInfoToList(Element infoObjectElement, int infoObjectType) {
        if (notificationInfos == null) {
            notificationInfos = new HashSet<>();
        }
        ApplicationNotificationManager.NotificationInfo info = new ApplicationNotificationManager.NotificationInfo(infoObjectElement, infoObjectType, 0, -1);
        notificationInfos.add(info);
    }
    protected void removeMyNotificationInfoFromList(Element infoObjectElement, int infoObjectType) {
    }
    /**
     * Stores the event data so onStart can postpone it and onPause can activate it again, in step
     * with the element-based list above.
     */
    protected void addMyNotificationEventToList(int event, int notificationId, int infoObjectType, long elementTypeId) {
        if (notificationEventInfos == null) {
            notificationEventInfos = new HashSet<>();
        }
        ApplicationNotificationManager.NotificationEventInfo info = new ApplicationNotificationManager.NotificationEventInfo(event, notificationId, infoObjectType, elementTypeId);
        notificationEventInfos.add(info);
    }

    public void setParamsToFragment(HashMap<String, String> params) {
    }

    /**
     * Does nothing when the fragment is detached or its activity is not a BaseActivity.
     */
    public void setHandlerEnabled(boolean enabled) {

        Activity activ = getActivity();
        if ((activ != null) && (activ instanceof BaseActivity)) {
            ((BaseActivity) activ).setChildCallbackEnabled(this, enabled);
        }
    }
    /**
     * Uses the window token of the focused view. When the activity is gone or nothing has focus,
     * the keyboard is left as it is.
     */
    public void hideSoftKeyboard() {
        Activity activ = getActivity();
        if (activ == null) {
            return;
        }
        View view = activ.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager =(InputMethodManager) activ.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * ownView must be stored before subscribing, because setGlobalLayoutListener skips both adding
     * and removing while ownView is null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ownView = view;
        super.onViewCreated(view, savedInstanceState);

        setGlobalLayoutListener(true);

    }

    /**
     * Both hooks receive the root-minus-view height difference in pixels that triggered the
     * change.
     */
    public void beforeKeyboardShow(int keyboardHeight) {
    }
    public void beforeKeyboardHide(int oldKeyboardHeight) {
    }

    private boolean isPausing = false;
    /**
     * Refreshes the last-screen record, wakes AutoAwayController, postpones the listed
     * notifications and re-enables the callback, skipping null entries in each set.
     */
    @Override
    public void onStart() {
        isPausing = false;
        RVSLog.logVerbose("EVENT", "onStart:"+this);
        super.onStart();
        if (needToStoreLast) {
            NotificationResponseActivity.storeLastActivityInfo(getActivityInfoForLast(), storeLastAsMainView);
        }
        AutoAwayController.awake();

        if (notificationInfos != null) {
            for (ApplicationNotificationManager.NotificationInfo curNotificationInfo : notificationInfos) {
                if (curNotificationInfo == null) {
                    continue;
                }
                ApplicationNotificationManager.postponeNotificationForElemTypeId(curNotificationInfo.infoObjectElement, curNotificationInfo.infoObjectType);
            }
        }
        if (notificationEventInfos != null) {
            for (ApplicationNotificationManager.NotificationEventInfo curNotificationInfo : notificationEventInfos) {
                if (curNotificationInfo == null) {
                    continue;
                }
                ApplicationNotificationManager.postponeNotificationForEvent(curNotificationInfo.getEvent(), curNotificationInfo.notificationId, curNotificationInfo.eventTime);
            }
        }
        setHandlerEnabled(true);
    }
    /**
     * Applies the external bundle once and then clears it, so a later resume does not apply it
     * again. fragmentShownToUser is set before events are synchronised, so an event registered
     * from here on is passed straight to RVSHandler.
     */
    @Override
    public void onResume() {
        isPausing = false;
        RVSLog.logVerbose("EVENT", "onResume:"+this);
        super.onResume();

        doUseParamsFromBundle(externalBundle);
        dropExternalBundle();

        if (needToStoreLast) {
            NotificationResponseActivity.storeLastActivityInfo(getActivityInfoForLast(), storeLastAsMainView);
        }
        fragmentShownToUser = true;
        AutoAwayController.awake();
        setHandlerEnabled(true);
        synchronizeAllEventsWithHandler(true);
        setGlobalLayoutListener(true);
    }
    /**
     * Clears fragmentShownToUser first, so a registration made during teardown is only queued. It
     * then unregisters events, releases animations and re-activates notifications. super.onPause
     * runs last.
     */
    @Override
    public void onPause() {
        isPausing = true;
        RVSLog.logVerbose("EVENT", "onPause:"+this);
        fragmentShownToUser = false;
        if (!alwaysSubscribe) {
            setHandlerEnabled(false);
        }
        synchronizeAllEventsWithHandler(false);
        BaseActivity.removeAnimatedObjectsFromContainer(animatedTypesAndObjects, "bf.onpause");
        animatedTypesAndObjects = null;

        if (notificationInfos != null) {
            for (ApplicationNotificationManager.NotificationInfo curNotificationInfo : notificationInfos) {
                if (curNotificationInfo == null) {
                    continue;
                }
                ApplicationNotificationManager.activateNotificationByElemTypeId(curNotificationInfo.infoObjectElement, curNotificationInfo.infoObjectType, -1);
            }
        }
        if (notificationEventInfos != null) {
            for (ApplicationNotificationManager.NotificationEventInfo curNotificationInfo : notificationEventInfos) {
                if (curNotificationInfo == null) {
                    continue;
                }
                ApplicationNotificationManager.activateNotificationByEventTypeId(curNotificationInfo.getEvent(), curNotificationInfo.notificationId, curNotificationInfo.eventTime);
            }
        }
        hideSoftKeyboard();
        // Tells onStop that the keyboard was already hidden, so the next onStop skips a second
        // hide and resets the flag.
        softKeyBoardAlreadyHidden = true;
        // Marks this fragment's modal job as done and hides the loader, so no loader outlives the
        // pause.
        HardJobProgress.fragmentModalJobDone(getIndicatorForHardJob());
        showOwnLoader(false);
        keyboardVisible = false;
        setGlobalLayoutListener(false);
        super.onPause();
    }
    private boolean softKeyBoardAlreadyHidden = false;
    /**
     * Repeats the callback and listener teardown, because onStop can run without the matching
     * onPause steps having changed state. The keyboard is hidden only when onPause has not just
     * done so.
     */
    @Override
    public void onStop() {
        isPausing = true;
        RVSLog.logVerbose("EVENT", "onStop:"+this);
        if (!alwaysSubscribe) {
            setHandlerEnabled(false);
        }
        if (softKeyBoardAlreadyHidden) {
            softKeyBoardAlreadyHidden = false;
        } else {
            hideSoftKeyboard();
        }
        keyboardVisible = false;
        setGlobalLayoutListener(false);
        super.onStop();

    }
    /**
     * Drops the view references so the listener and getTotalView no longer reach a destroyed view.
     */
    @Override
    public void onDestroy() {
        totalViewReference = null;
        ownView = null;
        super.onDestroy();
    }
    /**
     * The listener is created even while ownView is null. It is attached or detached only when
     * ownView exists.
     */
    private void setGlobalLayoutListener(boolean subscribe) {
        if (observerListener == null) {
            observerListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (ownView == null) {
                        RVSLog.logError("BasFrag", "OnGlobalLayoutListener contentView=null error");
                        return;
                    }
                    // Example: a root height of 2000 px and a view height of 1200 px give 800.
                    // With 200dp equal to 600 px, 800 counts as the keyboard, and
                    // beforeKeyboardShow fires once until the difference drops to 600 or less.
                    int heightDiff = ownView.getRootView().getHeight() - ownView.getHeight();

                    if (heightDiff>FontController.getPixelsFromDP(200, ApplicationCustom.getAppContext())) {
                        // a difference of more than 200dp is taken to be the soft keyboard
                        if (!keyboardVisible) {
                            beforeKeyboardShow(heightDiff);
                            keyboardVisible = true;
                        }
                    }
                    else {
                        if (keyboardVisible) {
                            beforeKeyboardHide(heightDiff);
                            keyboardVisible = false;
                        }
                    }
                }
            };
        }
        if ((ownView != null) && (observerListener!=null)) {
            if (subscribe) {
                ownView.getViewTreeObserver().addOnGlobalLayoutListener(observerListener);
            } else {
                // removeOnGlobalLayoutListener is used from API 16 on. Older versions use the
                // earlier, deprecated name.
                if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN)) {
                    ownView.getViewTreeObserver().removeOnGlobalLayoutListener(observerListener);
                } else {
                    ownView.getViewTreeObserver().removeGlobalOnLayoutListener(observerListener);
                }
            }
        }
    }

    protected void doUseParamsFromBundle(Bundle bundle) {

    }
    /**
     * Always records the pair. It is registered with RVSHandler at once only while the fragment is
     * shown; otherwise registration waits for the next onResume.
     */
    public void registerEventForFragment(int handlerEvent, Runnable actionOnEvent) {
        if (registeredEventsOfFragment == null) {
            registeredEventsOfFragment = new ArrayList<Pair<Integer, Runnable>>();
        }
        registeredEventsOfFragment.add(new Pair<Integer, Runnable>(handlerEvent, actionOnEvent));
        if (fragmentShownToUser) {
            RVSHandler.registerEvent(handlerEvent, actionOnEvent);
        }
    }
    /**
     * Registers or unregisters every stored pair with RVSHandler, skipping null pairs. An empty or
     * missing list does nothing.
     */
    public void synchronizeAllEventsWithHandler(boolean activate) {
        if ((registeredEventsOfFragment == null) || (registeredEventsOfFragment.size() == 0)) {
            return;
        }
        Iterator<Pair<Integer, Runnable>> iterator = registeredEventsOfFragment.iterator();
        if (iterator == null) {
            return;
        }
        while (iterator.hasNext()) {
            Pair<Integer, Runnable> inPair = iterator.next();
            if (inPair != null) {
                if (activate) {
                    RVSHandler.registerEvent(inPair.first, inPair.second);
                } else {
                    RVSHandler.unregisterEvent(inPair.first, inPair.second);
                }
            }
        }
    }
    /**
     * Returns null when the fragment is detached or its activity is not a BaseActivity.
     */
    public BaseActivity getParentBaseActivity() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity == null) {
            return null;
        }
        return (parentActivity instanceof BaseActivity) ? (BaseActivity)parentActivity : null;
    }
    /**
     * The simple class name is what onStart and onResume record as the last screen. A subclass can
     * override it to record more detail.
     */
    public String getActivityInfoForLast() {
        return this.getClass().getSimpleName();
    }

    private InvalidateTabInterface invalidateTabInterface = null;
    public void invalidateTab(String tabName) {
        if (invalidateTabInterface != null) {
            invalidateTabInterface.doInvalidateTab(tabName);
        }
    }
    public void setInvalidateTabInterface(InvalidateTabInterface invalidateTabInterface) {
        this.invalidateTabInterface = invalidateTabInterface;
    }
    private InvalidateActionBarInterface invalidateActionBarInterface = null;
    public void invalidateActionBar() {
        if (invalidateActionBarInterface != null) {
            invalidateActionBarInterface.doInvalidateActionBar();
        }
    }
    public void setInvalidateActionBarInterface(InvalidateActionBarInterface invalidateActionBarInterface) {
        this.invalidateActionBarInterface = invalidateActionBarInterface;
    }
    public void invalidateDatePopupCaption() {

    }

    /**
     * Any failure while measuring yields (0, 0), so callers should treat zero as unknown.
     */
    public Point getAvailableScreenSize() {
        try {
            return GraphicUtils.getDisplaySize(getActivity());
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            return new Point(0, 0);
        }
    }

    public boolean handleBackPressed() {
        return false;
    }
    public void showOwnLoader(boolean show) {

    }


    //! СОХРАНЕНИЕ/ВОССТАНОВЛЕНИЕ СОСТОЯНИЯ

    private boolean loadedFromBundle = false;
    /**
     * loadedFromBundle is false unless a saved state exists and the subclass hook reports that it
     * restored from it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadedFromBundle = false;
        if (savedInstanceState != null) {
            RVSLog.logInfo("BF", String.format("%s>load_state", this.toString()));
            loadedFromBundle = doLoadFromBundle(savedInstanceState);
        }
    }
    public boolean doLoadFromBundle(Bundle savedInstanceState) {
        return false;
    }
    /**
     * super runs first and then the subclass hook. Any exception from the hook is caught and
     * discarded here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            RVSLog.logInfo("BF", String.format("%s>save_state", this.toString()));
            doSaveStateToBundle(outState);
        } catch (Exception e) {

        }
    }
    public void doSaveStateToBundle(Bundle outState) {
    }
    /**
     * An explicitly passed bundle wins; null falls back to the fragment's own arguments.
     */
    public Bundle getStartArguments(Bundle arguments) {
        return (arguments == null) ? getArguments() : arguments;
    }

    public String getFragmentCurrentStateDescription() {
        return this.toString();
    }
    /**
     * Gives BaseFragment instances a chance to supply their own description and uses toString()
     * for every other fragment.
     */
    public static String getFragmentInfoForReport(Fragment rfragment) {
        if (rfragment == null) {
            return "fragment_is_null";
        }
        if (rfragment instanceof BaseFragment) {
            return ((BaseFragment)rfragment).getFragmentCurrentStateDescription();
        } else {
            return rfragment.toString();
        }
    }

    /**
     * Always tears down the shared popup and stops the old image's animation first, so show false
     * only hides, and show true never stacks two popups. The new image is 1.5 times the default
     * size: a default width of 40 gives 60. The caption is added only when
     * HardJobProgress.modalJobCaption is not empty.
     */
    public void showLoad(boolean show, boolean immediately) {
        RVSLog.logInfo("SHOWLOAD", this.toString()+" show -> "+String.valueOf(show));
        BaseActivity.dismissPopup(fragmentLoadingWindow);
        BaseFragment.fragmentLoadingWindow = null;

        ValueAnimatorController.setAnimatorToView(444, BaseFragment.fragmentLoadingImg, false, "ba.load->hide", this);
        BaseFragment.fragmentLoadingImg = null;

        if (show) {
            fragmentLoadingWindow = new PopupWindow(getParentBaseActivity());
            BaseActivity.getOwnLayoutInflater(getParentBaseActivity());
            LinearLayout container = new LinearLayout(getParentBaseActivity());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER);
            LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(params);

            fragmentLoadingImg = new ImageView(getParentBaseActivity());
            fragmentLoadingImg.setTag("loading_img_"+this.toString());
            int sizeX = (int)(ResImages.getInstance().defWidth*1.5f);
            int sizeY = (int)(ResImages.getInstance().defHeight*1.5f);

            LinearLayout.LayoutParams progparams = new LinearLayout.LayoutParams(sizeX, sizeY);
            fragmentLoadingImg.setLayoutParams(progparams);
            Drawable dr = ResImages.getDrawable("@drawable;vmg_preloader");
            // newDrawable().mutate() gives this image its own drawable instance, so animating it
            // does not change other users of the same resource.
            Drawable frd = dr.getConstantState().newDrawable().mutate();
            OldCompat.setBackground(fragmentLoadingImg, frd);
            ValueAnimatorController.setAnimatorToView(444, fragmentLoadingImg, true, "ba.load->show", this);
            container.addView(fragmentLoadingImg);
            final String jobCaption = HardJobProgress.modalJobCaption;
            if (!StringEx.isStringEmpty(jobCaption)) {
                TextView captionView = new TextView(getParentBaseActivity());

                Drawable layoutBgDrawable = ResImages.safeGetDrawableFromResById(this, R.drawable.rounded_bg_for_date_caption);
                if (layoutBgDrawable != null) {
                    OldCompat.setBackground(captionView, layoutBgDrawable);
                    // The cast assumes the resource is a shape drawable. The shape is copied and
                    // mutated before recolouring, so the shared resource keeps its own colour.
                    GradientDrawable bgShape = (GradientDrawable)captionView.getBackground();
                    GradientDrawable bgShapeX = (GradientDrawable) bgShape.getConstantState().newDrawable().mutate();
                    int color = Color.parseColor("#868BAB");
                    bgShapeX.setColor(color);
                    OldCompat.setBackground(captionView, bgShapeX);
                }
                int padding = FontController.getPixelsFromDP(5, getParentBaseActivity());
                // Example: with padding equal to 5dp, the caption gets 15dp of horizontal and 5dp
                // of vertical padding, and the layout below pushes it 25dp under the image.
                captionView.setPadding(padding * 3, padding, padding * 3, padding);

                new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                captionView.setText(jobCaption);
                captionView.setTextColor(Color.parseColor("#FFFFFF"));
                captionView.setIncludeFontPadding(false);
                captionView.setGravity(Gravity.CENTER);

                LinearLayout captionLayout = new LinearLayout(getParentBaseActivity());
                captionLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayoutCompat.LayoutParams captionLayoutParam = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

                captionLayout.setLayoutParams(captionLayoutParam);
                captionLayout.setPadding(0, 5 * padding, 0, 0);

                captionLayout.addView(captionView);
                container.addView(captionLayout);
            }
            container.invalidate();
            fragmentLoadingWindow.setContentView(container);
            fragmentLoadingWindow.setWidth(LinearLayoutCompat.LayoutParams.MATCH_PARENT);
            fragmentLoadingWindow.setHeight(LinearLayoutCompat.LayoutParams.MATCH_PARENT);
            fragmentLoadingWindow.setOutsideTouchable(true);
            // The full-size, transparent popup covers the whole content area, and outside touches
            // are passed to it.
            fragmentLoadingWindow.setBackgroundDrawable(new ColorDrawable(ResImages.safeGetColorFromResById(getParentBaseActivity(), R.color.colorTransparent)));
            final ViewGroup popupParent = (ViewGroup) (getParentBaseActivity().findViewById(android.R.id.content));
            if (popupParent != null) {
                Runnable showPopupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable checks the static window again when it runs, so a hide that
                        // happens before a posted show leaves nothing to show.
                        if ((BaseFragment.fragmentLoadingWindow != null) && (getParentBaseActivity() != null)) {
                            View content = getParentBaseActivity().findViewById(android.R.id.content);
                            if (content != null) {
                                BaseFragment.fragmentLoadingWindow.showAtLocation(content, Gravity.NO_GRAVITY, 0, 0);
                            }
                        }
                    }
                };
                // With immediately set, the popup is shown right away. Otherwise the show is
                // posted to the content view's queue.
                if (immediately) {
                    showPopupRunnable.run();
                } else {
                    popupParent.post(showPopupRunnable);
                }
            }
        }
    }
    /**
     * The bundle is held until the next onResume, which passes it to doUseParamsFromBundle and
     * then clears it.
     */
    public void setParamsFromExternalBundle(Bundle externalLoadedBundle) {
        this.externalBundle = externalLoadedBundle;
    }
    private Bundle externalBundle = null;
    private void dropExternalBundle() {
        this.externalBundle = null;
    }

}
