package ru.talvovan.saharprom;

import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.listadapters.TalvovanNotificationItemClass;
import ru.talvovan.saharprom.listadapters.TalvovanNotificationsListAdapter;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ActivityNavigator;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DateCaptionController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.SwipeGestureListener;
import ru.talvovan.saharprom.utils.SwipeScrollView;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * List of the talvovan notifications (table UCBMSG) of one mode: all, important or needing an answer
 * (TalvovanNotificationsRepresentationController.MODE_*). A horizontal swipe on the list goes to the
 * neighbour mode through the interface the controller sets.
 */
public class TalvovanNotificationsFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "BNF";

    private int modeId = TalvovanNotificationsRepresentationController.MODE_ALL_NOTIFICATIONS;

    private boolean viewsReady = false;
    private ListView notificationsList;
    private TextView emptyText;
    private TalvovanNotificationsListAdapter notificationsAdapter;
    private final ArrayList<TalvovanNotificationItemClass> notifications = new ArrayList<TalvovanNotificationItemClass>();

    private SwipeScrollView.OwnSwipeActionInterface swipeInterface = null;
    private GestureDetector gestureDetector = null;
    private DateCaptionController dateCaptionController = null;

    public TalvovanNotificationsFragment() {
    }

    public static TalvovanNotificationsFragment newInstance(int mode) {
        TalvovanNotificationsFragment fragment = new TalvovanNotificationsFragment();
        Bundle args = new Bundle();
        args.putInt("mode_id", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /** Key of this screen for the "last shown" logic, e.g. mode 1 gives "talvovan_notifications=1". */
    public static String getLastInfo(int modeId) {
        return String.format("talvovan_notifications=%d", modeId);
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo(modeId);
    }

    public int getStartModeId() {
        return modeId;
    }

    /**
     * Swipes left and right on the list are passed to the interface (the controller changes tab).
     */
    public void setSwipeInterface(SwipeScrollView.OwnSwipeActionInterface swipeInterface) {
        this.swipeInterface = swipeInterface;
        gestureDetector = null;
        if (getActivity() != null)
            initGestureDetector();
    }

    private void initGestureDetector() {
        if (swipeInterface == null || getActivity() == null)
            return;
        SwipeGestureListener listener = new SwipeGestureListener();
        listener.initListener(getResources().getDisplayMetrics().density, swipeInterface);
        gestureDetector = new GestureDetector(getActivity(), listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ListFragmentHelper.createTotalViewOnce(this, inflater, container, R.layout.talvovan_notifications_fragment_layout, view -> {
            viewsReady = false;
            initAllViews(view, savedInstanceState);
        });
    }

    public void initAllViews(View view, Bundle savedInstanceState) {
        if (viewsReady || view == null)
            return;
        Bundle bundle = getStartArguments(savedInstanceState);
        if (bundle != null)
            modeId = BundleIntentUtils.getParamFromBundle(bundle, "mode_id", modeId);

        notificationsList = (ListView) view.findViewById(R.id.talvovanNotificationsFragmentList);
        emptyText = (TextView) view.findViewById(R.id.talvovanNotificationsFragmentEmptyText);
        ListFragmentHelper.setMessagesFont(getParentBaseActivity(), emptyText);
        emptyText.setText("Уведомлений нет");

        dateCaptionController = ListFragmentHelper.newDateCaption(getActivity(), view,
                R.id.talvovanNotificationsFragmentDateLayout, R.id.talvovanNotificationsFragmentDateText);

        notificationsAdapter = new TalvovanNotificationsListAdapter(getActivity(), notifications, this);
        Point size = getAvailableScreenSize();
        notificationsAdapter.displaySize = size.x;
        notificationsList.setAdapter(notificationsAdapter);
        notificationsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null)
                    gestureDetector.onTouchEvent(event);
                return false; // the list keeps scrolling
            }
        });
        notificationsList.setOnScrollListener(new ListFragmentHelper.DateScrollListener(this, null) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        initGestureDetector();
        viewsReady = true;
        reloadNotifications();
    }

    /**
     * Reads the notifications of the mode, newest first. A notification opens a new day when its
     * day differs from the one above it.
     */
    private void reloadNotifications() {
        String where;
        switch (modeId) {
            case TalvovanNotificationsRepresentationController.MODE_IMPORTANT_NOTIFICATIONS:
                where = " WHERE UCB_PRIORITY>=6";
                break;
            case TalvovanNotificationsRepresentationController.MODE_ANSWER_NOTIFICATIONS:
                where = " WHERE UCB_PRIORITY>=3 AND UCB_PRIORITY<6";
                break;
            default:
                where = "";
                break;
        }
        String sql = "SELECT UCB_CREATOR_ID, UCB_CONTENT, UCB_INCR_ID, UCB_STATUS, UCB_PRIORITY, UCB_DATESTART, UCB_SID FROM UCBMSG"
                + where + " ORDER BY UCB_DATESTART DESC, UCB_INCR_ID DESC";
        ArrayList<TalvovanNotificationItemClass> loaded = new ArrayList<TalvovanNotificationItemClass>();
        Cursor c = null;
        try {
            c = DB.makeRawQuery(sql);
            int prevDay = -1;
            if (c != null && c.moveToFirst()) {
                do {
                    String content = StringEx.strDef(c.getString(1), "");
                    int dateStart = c.getInt(5);
                    int day = getDayKey(dateStart);
                    TalvovanNotificationItemClass item = new TalvovanNotificationItemClass(c.getInt(0), content,
                            SimpleXML.getTagValue(content, "skin", ""), c.getInt(2), c.getInt(3), c.getInt(4), dateStart,
                            day != prevDay, c.getString(6));
                    prevDay = day;
                    loaded.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            RVSLog.logError(TAG, "reloadNotifications error " + e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
        notifications.clear();
        notifications.addAll(loaded);
        if (notificationsAdapter != null)
            notificationsAdapter.notifyDataSetChanged();
        if (emptyText != null)
            emptyText.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
        if (notificationsList != null)
            notificationsList.setVisibility(notifications.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static int getDayKey(int dateSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(((long) dateSec) * 1000L);
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Shows the date of the first visible notification for a few seconds.
     */
    @Override
    public void invalidateDatePopupCaption() {
        ListFragmentHelper.showDateOfFirstVisible(notificationsList, dateCaptionController, notifications, item -> item.dateStart);
    }

    @Override
    public void onStart() {
        super.onStart();
        invalidateTab(getTag());
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateTab(getTag());
        reloadNotifications();
    }

    @Override
    protected void doUseParamsFromBundle(Bundle bundle) {
        super.doUseParamsFromBundle(bundle);
        if (bundle == null)
            return;
        BundleIntentUtils.ExtendedBundleParamResult res = BundleIntentUtils.getExtendedIntParamFromBundle(bundle, "mode_id", modeId);
        if (res != null && res.paramExists && res.intValue != modeId) {
            modeId = res.intValue;
            if (viewsReady)
                reloadNotifications();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        switch (msg.what) {
            case RVSHandler.RM_UCB_MSG_CHANGED: // notifications received
            case RVSHandler.RM_UCB_ONE_MSG_STATUS_CHANGED: // status of one notification changed
            case RVSHandler.RM_UCB_NOTIFICATIONS_RELOADED: // notifications changed
                if (viewsReady)
                    reloadNotifications();
                break;
            default:
                break;
        }
        return false;
    }

    /** A click on a sender photo opens the sender (user info). */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        Object tag = view.getTag();
        int senderId = -1;
        if (tag instanceof TalvovanNotificationItemClass)
            senderId = ((TalvovanNotificationItemClass) tag).senderId;
        else if (tag instanceof Element)
            senderId = ((Element) tag).getId();
        else
            senderId = StringEx.getIntValueFromViewTag(view, -1);
        if (senderId > 0 && getParentBaseActivity() != null) {
            Element user = Container.ensureElementByID(senderId, 2);
            ActivityNavigator.showElementTab(getParentBaseActivity(), user, ActivityNavigator.TAB_INFO_OF_ELEMENT, null);
        }
    }

    @Override
    public void doSaveStateToBundle(Bundle outState) {
        if (outState == null)
            return;
        outState.putInt("mode_id", modeId);
    }

    @Override
    public String getFragmentCurrentStateDescription() {
        return String.format("TalvovanNotificationsFragment>mode=%d", modeId);
    }
}
