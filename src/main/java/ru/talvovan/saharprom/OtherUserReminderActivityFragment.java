/*
 * Shows, for one other user, the current attention mark and reminder held in two online-object
 * items, and lists past changes to both read from the history table. initAllViews runs once from
 * onCreateView: it resolves the user id from the start arguments, builds the two GUI controllers,
 * then fills both caption panels and the history list. onResume and handleMessage repeat these
 * refreshes later. The history list is shared with the adapter, so every refresh clears and
 * refills that one list in place rather than replacing it. Tapping a caption opens a separate
 * activity for editing, and the nested task class offers the same history parse off the main
 * thread.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.ReminderAttOnHistoryItemClass;
import ru.talvovan.saharprom.listadapters.ReminderAttOnHistoryListAdapter;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.AttentionOnGUIController;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ReminderGUIController;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Acts as the click listener for both caption layouts. It overrides handleMessage to react to
 * online-object change notifications for the two item types this screen shows.
 */
public class OtherUserReminderActivityFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Backing list handed to historyAdapter in initAllViews. Refreshes mutate it with clear and
     * addAll so the adapter keeps the same reference. It stays null until initAllViews runs.
     */
    private List<ReminderAttOnHistoryItemClass> histItems;

    private LinearLayout otherUserMarksLayout, attentionOnLayoutCaption, reminderLayoutCaption;
    private ImageView attentionOnDropdown, reminderDropdown, attentionOnColorImg,
            otherUserRemindersCancelBtn, realReminderAlarmClockImg;

    private LinearLayout historyLayout;
    private ListView histListView;
    private RadioButton attOnSimple, attOnDontForget, attOnImport;
    private TextView attentionOnText, realReminderTimeText, realReminderText, defReminderText;
    private LinearLayout realReminderLayout;

    private ReminderAttOnHistoryListAdapter historyAdapter;

    /**
     * Obtained through OnlineObjects.ensureItem for the two message types. Values are keyed by the
     * user id as a string, and the reminder text is keyed by "xmsg" followed by that id.
     */
    private OnlineObjects.OOItem attentionOnUserItem, reminderOnUserItem;
    private AttentionOnGUIController attentionController;
    private ReminderGUIController reminderController;

    /**
     * Stays -1 when no start arguments exist or the parsed element id does not belong to category
     * 2.
     */
    private int otherUserId = -1;
    private User otherUserElement = null;

    /**
     * Prevents initAllViews from running twice on the same view. onCreateView resets it to false
     * just before a fresh inflation.
     */
    private boolean viewsReady = false;



    public OtherUserReminderActivityFragment() {
        super();
    }



    private String getResForVisibleState(final boolean visible) {
        return String.format("@drawable;vmg_contact_group%s", (visible ? "_right" : "_down"));
    }


    private LinearLayout.LayoutParams getLayoutParamsForVisibleState(final boolean visible) {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (visible ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
    }


    /**
     * Ignores null views and only calls setVisibility when the view is not already VISIBLE.
     */
    private void setVisibilityToViewIfNeeded(final View view) {
        if (view != null) {
            if (view.getVisibility() != View.VISIBLE) { view.setVisibility(View.VISIBLE); }
        }
    }


    /**
     * Updates the controller's current mark before touching the views, so the controller and the
     * panel describe the same state. A kind of zero or less resets the controller to kind 0 with
     * empty text, shows the "create mark" prompt and hides the colour image.
     */
    private void setAttentionOnPanel(final int kind, final String message) {
        if (kind > 0) {
            attentionController.setCurrAttentionOn(37, otherUserId, kind, message, false);
            setVisibilityToViewIfNeeded(attentionOnColorImg);
            attentionController.setImgToImageViewIfExists(attentionOnColorImg, AttentionOnGUIController.getImageResourceValueFromKind(kind), 0.75F);
            attentionOnText.setText(message);
        } else {
            attentionController.setCurrAttentionOn(37, otherUserId, 0, "", false);
            attentionOnText.setText("Создать пометку");
            attentionOnColorImg.setVisibility(View.GONE);
        }
    }


    /**
     * The controller receives the date and text first. A positive time shows the real-reminder row
     * with the formatted time and replica. Zero or a negative time hides that row, the clock
     * image, the text and the cancel button, and shows the default caption text instead.
     */
    private void setReminderPanel(final long dateTime, final String replica) {
        reminderController.setDateAndTextOfReminder(dateTime, replica);

        if (dateTime > 0) {
            defReminderText.setVisibility(View.GONE);
            setVisibilityToViewIfNeeded(realReminderLayout);
            setVisibilityToViewIfNeeded(realReminderAlarmClockImg);
            realReminderTimeText.setText(StringEx.getViewDateAndTimeAsStr(dateTime));
            setVisibilityToViewIfNeeded(realReminderText);
            realReminderText.setText(replica);
        } else {
            realReminderAlarmClockImg.setVisibility(View.GONE);
            realReminderText.setVisibility(View.GONE);
            realReminderLayout.setVisibility(View.GONE);
            otherUserRemindersCancelBtn.setVisibility(View.GONE);
            defReminderText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The stored value has the form "kind;text", with the text XML-escaped. For example, "2;Call
     * back" yields kind 2 and the text "Call back", so a mark is shown. A missing or non-numeric
     * kind falls back to 0 through the strToInt default, which clears the panel. Afterwards the
     * caption is re-laid out and gets the msg_bg_in nine-patch background again.
     */
    private void invalidateAttentionOnValues() {
        String attentionOnValue = attentionOnUserItem.getValue(String.valueOf(otherUserId), "");
        StringEx.SimpleParse2 dataParse = new StringEx.SimpleParse2(attentionOnValue);
        String aoKindStr = dataParse.cutBefore(';');
        String aoTextValue = StringEx.getXMLUnEscapeString(dataParse.getCurrContent());
        int aoKindValue = StringEx.strToInt(aoKindStr, 0);

        setAttentionOnPanel(aoKindValue, aoTextValue);
        if (attentionOnLayoutCaption != null) {
            attentionOnLayoutCaption.invalidate();
            attentionOnLayoutCaption.forceLayout();

            NinePatchDrawable patchy1 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(getContext(), R.drawable.msg_bg_in);
            OldCompat.setBackground(attentionOnLayoutCaption, patchy1);
        }
    }


    /**
     * The reminder time is stored under the user id as a server timestamp, and its text under
     * "xmsg"+id. The time is converted to local time before display. A missing time parses to 0,
     * so setReminderPanel shows the default caption.
     */
    private void invalidateReminderValues() {
        String reminderTimeStr = reminderOnUserItem.getValue(String.valueOf(otherUserId), "");
        String reminderReplica = StringEx.getXMLUnEscapeString(reminderOnUserItem.getValue("xmsg" + String.valueOf(otherUserId), ""));

        boolean activeAlarm = false;
        // With a loaded user whose reminder status of type 3 is positive, the alarm animation is
        // attached to the clock image. The image is refreshed for animation when setAnimatorToView
        // returns a non-negative value.
        if (otherUserElement != null) {
            activeAlarm = otherUserElement.getReminderStatusByType(3) > 0;
            if (activeAlarm) {
                if (ValueAnimatorController.setAnimatorToView(111, realReminderAlarmClockImg, true, "userReminderAlarm", this) >= 0) {
                    BaseActivity.invalidateImgForAlarmAnimation(realReminderAlarmClockImg);
                }
            }
        } else {
            // With no user element, the animation is detached, and on a result of 0 the pivot and
            // rotation are reset so the clock is drawn upright.
            if (ValueAnimatorController.setAnimatorToView(111, realReminderAlarmClockImg, false, "userReminderAlarm", this) == 0) {
                realReminderAlarmClockImg.setPivotX(0);
                realReminderAlarmClockImg.setPivotY(0);
                realReminderAlarmClockImg.setRotation(0);
            }
        }

        setReminderPanel(RVS.serverReminderTimeToLocalTime(StringEx.strToLong(reminderTimeStr, 0)), reminderReplica);

        if (reminderLayoutCaption != null) {
            reminderLayoutCaption.invalidate();
            reminderLayoutCaption.forceLayout();

            NinePatchDrawable patchy2 = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(getContext(), R.drawable.msg_bg_in);
            OldCompat.setBackground(reminderLayoutCaption, patchy2);
        }
    }


    /**
     * Created lazily, once per fragment. Every view slot is passed as null because this fragment
     * draws the attention panel itself in setAttentionOnPanel.
     */
    private void initAttOnContent() {
        if (attentionController == null) {
            attentionController = new AttentionOnGUIController((BaseActivity)getActivity());
            attentionController.initReminderGUIController(
                    null, null, null, null,
                    null, null, null);
        }
    }


    /**
     * Must run after otherUserId is resolved, because it loads the current reminder for that id
     * through setCurrDateInfoFromReminder. initAllViews calls it after parsing the arguments.
     */
    private void initReminderContent() {
        if (reminderController == null) {
            reminderController = new ReminderGUIController((BaseActivity) getActivity());
            reminderController.initReminderGUIController(null,
                    null, null, null, null,
                    null, null,null);
            reminderController.setCurrDateInfoFromReminder(otherUserId, 2);
        }
    }


    /**
     * Runs synchronously on the calling thread. It queries history rows of both message types for
     * otherUserId: column 1 is the type, 2 a unix time, 3 the full object content and 4 a diff
     * listing the changed keys. Each row becomes one history item, even when no key in its diff
     * matches the user; such a row gets an empty replica and counts as not deleted.
     */
    private void fillReminderAttOnHistory() {
        ArrayList<ReminderAttOnHistoryItemClass> arOwnHustItems = new ArrayList<>();

        int reminderMsgType = NConst.getMsgType(3, 36);
        int attMsgType = NConst.getMsgType(3, 37);
        Cursor cursor = null;
        try {
            cursor = DB.makeRawQuery(Tables.SEROBJHISTORY.getHistoryOfObjectsByUser(otherUserId, reminderMsgType, attMsgType));
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    // 0 - reminder, 1 - attention flag
                    int subType = (cursor.getInt(1) == reminderMsgType ? 0 : 1);
                    String dateTimeStr = StringEx.getViewDateAndTimeAsStr(RVS.unixTimeToShowTime(cursor.getLong(2)));
                    // Parses the full content into a temporary item, so a changed key from the
                    // diff can be looked up to get its value after the change.
                    OnlineObjects.OOItem oItem = new OnlineObjects.OOItem(0, 0);
                    oItem.setContent(cursor.getString(3), null);
                    String oDiffContent = cursor.getString(4);

                    StringEx.SimpleParse2 dContent = new StringEx.SimpleParse2(oDiffContent);
                    String sHeader = "", sReplica = "";
                    int aoKind = -1;
                    boolean deleted = false;
                    // The diff is split at each ">" and the text after "<" is treated as a key.
                    // For example, the diff "<15>" with otherUserId 15 looks up key "15". If
                    // several matching keys occur, the last one decides the result.
                    while (!dContent.eof()) {
                        sHeader = dContent.cutBefore(">");
                        if (sHeader.length() > 0) {
                            int pos1 = sHeader.indexOf("<");
                            if (pos1 >= 0) {
                                String part1 = sHeader.substring(pos1 + 1);
                                if (part1.length() > 0) {
                                    if (StringEx.strToInt(part1, -1) == otherUserId) {
                                        String oNewValue = oItem.getValue(part1, "");
                                        // An empty new value means the entry was removed.
                                        deleted = (oNewValue.length() == 0);
                                        if (!deleted) {
                                            switch (subType) {
                                                case 0: {
                                                    // напоминание
                                                    if (!(deleted = (StringEx.strToInt(oNewValue, 0) == 0))) {
                                                        sReplica = "Установлено напоминание на " + StringEx.getViewDateAndTimeAsStr(RVS.serverReminderTimeToLocalTime(Long.parseLong(oNewValue)));
                                                    }
                                                } break;

                                                default: {
                                                    // важность
                                                    aoKind = new StringEx.SimpleParse2(oNewValue).cutIntBefore(";", 0);
                                                    if (aoKind == 0) {
                                                        aoKind = -1;
                                                        deleted = true;
                                                    } else {
                                                        sReplica = "Установлен флаг";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Removal text overrides any replica built earlier for the row.
                    if (deleted) {
                        sReplica = (subType == 0 ? "Снято напоминание" : "Снят флаг");
                    }

                    arOwnHustItems.add(new ReminderAttOnHistoryItemClass(subType, dateTimeStr, sReplica, aoKind, deleted));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if parsing a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        final List<ReminderAttOnHistoryItemClass> finalOwnHustItems = arOwnHustItems;
        // The swap into histItems is posted to the UI thread because the adapter reads that list.
        // The new list is captured through a final local variable.
        BaseActivity.safeRunOnUiThread(this, new Runnable() {
            public void run() {
                histItems.clear();
                histItems.addAll(finalOwnHustItems);
                if (historyAdapter != null) { historyAdapter.notifyDataSetChanged(); }
            }

        });

        // The history block is hidden when the query returned no rows.
        if (finalOwnHustItems.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Returns the measured height after measuring with WRAP_CONTENT values, or 0 when the control
     * is null.
     */
    private int getViewHeight(View control) {
        int result = 0;
        if (control != null) {
            LinearLayout.LayoutParams loPrms = (LinearLayout.LayoutParams) control.getLayoutParams();
            control.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            result = control.getMeasuredHeight();
        }

        return result;
    }


    /**
     * Registers this fragment as the listener only when the id resolves to a Button inside the
     * given view; missing ids are ignored.
     */
    private void setBtnOnClickListener(View view, int ctrlId) {
        Button btn = (Button)view.findViewById(ctrlId);
        if (btn != null) { btn.setOnClickListener(this); }
    }


    /**
     * Loads the same history as fillReminderAttOnHistory, but off the main thread. The user id is
     * copied at construction, so a later change on the fragment does not affect a running query.
     * onPreExecute registers the job with HardJobProgress, and onPostExecute always reports it
     * done in its finally block.
     */
    public static class fillReminderHistoryAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private OtherUserReminderActivityFragment fragment;
        private List<ReminderAttOnHistoryItemClass> ownHistItems = new ArrayList<>();
        private int otherUserId = -1;

        public fillReminderHistoryAsyncTask(OtherUserReminderActivityFragment fragment) {
            this.fragment = fragment;
            this.otherUserId = fragment.otherUserId;
        }

        @Override
        public boolean isVisualActivityValid() {
            // The task counts as valid only when it holds a fragment whose parent activity passes
            // BaseActivity.isActivityValid. The check runs both before the query and before
            // results are published.
            boolean result = ((fragment != null) && BaseActivity.isActivityValid(fragment.getParentBaseActivity()));
            return result;
        }

        @Override
        protected void onPreExecute() {
            HardJobProgress.jobStarted(this);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Returns early without querying when the screen is no longer valid, leaving
            // ownHistItems untouched.
            if (!isVisualActivityValid()) { return null; } else {
                ownHistItems.clear();

                int reminderMsgType = NConst.getMsgType(3, 36);
                int attMsgType = NConst.getMsgType(3, 37);
                Cursor cursor = null;
                try {
                    // Each row is parsed with the same key matching and removal rules as
                    // fillReminderAttOnHistory.
                    cursor = DB.makeRawQuery(Tables.SEROBJHISTORY.getHistoryOfObjectsByUser(otherUserId, reminderMsgType, attMsgType));
                    if ((cursor != null) && cursor.moveToFirst()) {
                        do {
                            // 0 - reminder, 1 - attention flag
                            int subType = (cursor.getInt(1) == reminderMsgType ? 0 : 1);
                            String dateTimeStr = StringEx.getViewDateAndTimeAsStr(RVS.unixTimeToShowTime(cursor.getLong(2)));
                            OnlineObjects.OOItem oItem = new OnlineObjects.OOItem(0, 0);
                            oItem.setContent(cursor.getString(3), null);
                            String oDiffContent = cursor.getString(4);

                            StringEx.SimpleParse2 dContent = new StringEx.SimpleParse2(oDiffContent);
                            String sHeader = "", sReplica = "";
                            int aoKind = -1;
                            boolean deleted = false;
                            while (!dContent.eof()) {
                                sHeader = dContent.cutBefore(">");
                                if (sHeader.length() > 0) {
                                    int pos1 = sHeader.indexOf("<");
                                    if (pos1 >= 0) {
                                        String part1 = sHeader.substring(pos1 + 1);
                                        if (part1.length() > 0) {
                                            if (StringEx.strToInt(part1, -1) == otherUserId) {
                                                String oNewValue = oItem.getValue(part1, "");
                                                deleted = (oNewValue.length() == 0);
                                                if (!deleted) {
                                                    switch (subType) {
                                                        case 0: {
                                                            // напоминание
                                                            if (!(deleted = (StringEx.strToInt(oNewValue, 0) == 0))) {
                                                                sReplica = "Установлено напоминание на " + StringEx.getViewDateAndTimeAsStr(RVS.serverReminderTimeToLocalTime(Long.parseLong(oNewValue)));
                                                            }
                                                        } break;

                                                        default: {
                                                            // важность
                                                            aoKind = new StringEx.SimpleParse2(oNewValue).cutIntBefore(";", 0);
                                                            if (aoKind == 0) {
                                                                aoKind = -1;
                                                                deleted = true;
                                                            } else {
                                                                sReplica = "Установлен флаг";
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (deleted) {
                                sReplica = (subType == 0 ? "Снято напоминание" : "Снят флаг");
                            }

                            ReminderAttOnHistoryItemClass hItem = new ReminderAttOnHistoryItemClass(subType, dateTimeStr, sReplica, aoKind, deleted);
                            ownHistItems.add(hItem);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return null;
            }
        }

        /**
         * The parsed list is copied into the fragment's shared list under a lock on that list. The
         * adapter is then notified and the history block is shown only when rows exist. jobDone
         * runs even if the screen became invalid or publishing throws.
         */
        protected void onPostExecute(Void v) {
            try {
                if (isVisualActivityValid()) {
                    BaseActivity.safeRunOnUiThread(fragment, new Runnable() {
                        public void run() {
                            synchronized (fragment.histItems) {
                                fragment.histItems.clear();
                                fragment.histItems.addAll(ownHistItems);
                            }

                            if (fragment.historyAdapter != null) { fragment.historyAdapter.notifyDataSetChanged(); }

                            boolean someHist = (ownHistItems.size() > 0);

                            fragment.historyLayout.setVisibility(someHist ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            } finally {
                HardJobProgress.jobDone(this);
            }
        }
    }


    /**
     * Sizes the list so that it shows every row without scrolling. It sums the measured height of
     * each row, adds one divider per gap, then adds the navigation bar height scaled by display
     * density and rounded. For example, 3 rows of 60 px with a 2 px divider give 180 + 4 = 184,
     * and a bar of y 48 at density 2 adds 96, for 280 in total. With no adapter, the list is left
     * unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) { return; } else {
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int totalHeight = 0;
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, null, listView);
                if (view instanceof ViewGroup) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }

                view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                int currHeight = view.getMeasuredHeight();
                totalHeight += currHeight;
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int totalDividerHeight = listView.getDividerHeight() * (listAdapter.getCount() - 1);
            params.height = totalHeight + totalDividerHeight;

            // добавляем высоту панели навигации
            Point navSize = GraphicUtils.getNavigationBarSize(getContext());
            if (navSize.y != 0) {
                int deltaY = (int)((navSize.y * ResImages.getDisplayDensity()) + 0.5f);
                params.height += deltaY;
            }

            listView.setLayoutParams(params);
        }
    }


    public void invalidateScrollView() {
    }


    /**
     * Order matters here. histItems must exist before the adapter is built, and the online items
     * must be ensured before the invalidate calls read them. otherUserId must be resolved before
     * the controllers and panels use it. viewsReady is set only at the end, so a failure part-way
     * leaves it false.
     */
    public void initAllViews(final View view, Bundle savedInstanceState) {

        if (viewsReady) { return; }

        if (view == null) { return; }

        histItems = new ArrayList<ReminderAttOnHistoryItemClass>();
        attentionOnUserItem = OnlineObjects.ensureItem(NConst.getMsgType(3, 37));
        reminderOnUserItem = OnlineObjects.ensureItem(NConst.getMsgType(3, 36));

        otherUserMarksLayout = (LinearLayout)view.findViewById(R.id.otherUserMarksLayout);
        attentionOnLayoutCaption = (LinearLayout)view.findViewById(R.id.otherUserAttentionOnLayoutCaption);
        reminderLayoutCaption = (LinearLayout)view.findViewById(R.id.otherUserReminderLayoutCaption);

        attentionOnDropdown = (ImageView)view.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
        reminderDropdown = (ImageView)view.findViewById(R.id.otherUserRemindersReminderDropdown);
        otherUserRemindersCancelBtn = (ImageView)view.findViewById(R.id.otherUserRemindersCancelBtn);
        attentionOnColorImg = (ImageView)view.findViewById(R.id.otherUserRemindersAttentionOnImg);

        attentionOnText = (TextView)view.findViewById(R.id.otherUserRemindersAttentionOnText);
        FontController.setTextSizeToViewMedium(attentionOnText);
        realReminderAlarmClockImg = (ImageView) view.findViewById(R.id.otherUserRemindersReminderImg);
        realReminderTimeText = (TextView)view.findViewById(R.id.otherUserRemindersReminderTimeText);
        FontController.setTextSizeToViewMedium(realReminderTimeText);

        realReminderText = (TextView)view.findViewById(R.id.otherUserReminderLayoutRealReminderText);
        FontController.setTextSizeToViewMedium(realReminderText);
        defReminderText = (TextView)view.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
        FontController.setTextSizeToViewMedium(defReminderText);

        realReminderLayout = (LinearLayout)view.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);

        // Tapping either caption reaches onClick, which opens the matching editor activity.
        attentionOnLayoutCaption.setOnClickListener(this);
        reminderLayoutCaption.setOnClickListener(this);

        historyLayout  = (LinearLayout)view.findViewById(R.id.otherUserRemindersHistoryLayout);
        histListView = (ListView)view.findViewById(R.id.otherUserRemindersHistoryListView);
        histListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        historyAdapter = new ReminderAttOnHistoryListAdapter(getActivity(), histItems);
        histListView.setAdapter(historyAdapter);
        histListView.setDivider(null);
        ListViewDecorator.removeListViewSelect(histListView, getActivity(), true);

        // The id is reset before parsing, so a bundle without a valid category-2 element leaves it
        // at -1. doSaveStateToBundle writes the same "bundle_param_element" key, which lets a
        // restored state resolve the same user.
        otherUserId = -1;
        otherUserElement = null;
        Bundle bundle = getStartArguments(savedInstanceState);
        if (bundle != null) {
            String elemID = BundleIntentUtils.getParamFromBundle(bundle, "bundle_param_element", "");
            RVS.ID rvsID = Element.getIdsFromElementString(elemID);
            otherUserId = ((rvsID.serID == 2) ? rvsID.numID : -1);
        }
        otherUserElement = (User) Container.ensureElementByID(otherUserId, 2);

        realReminderAlarmClockImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_alarm"));
        attentionOnDropdown.setImageDrawable(ResImages.getDrawable(getResForVisibleState(false)));
        reminderDropdown.setImageDrawable(ResImages.getDrawable(getResForVisibleState(false)));

        // The controllers are created before the invalidate calls, because setAttentionOnPanel and
        // setReminderPanel write into them.
        initAttOnContent();
        initReminderContent();
        invalidateAttentionOnValues();
        invalidateReminderValues();


        // The first history load happens synchronously during view setup.
        fillReminderAttOnHistory();

        viewsReady = true;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long ts1 = RVS.logLoadTest("OURAF.onActivityCreated>", 0L);
        RVS.logLoadTest("OURAF.onActivityCreated<", ts1);
    }


    /**
     * Inflates and initializes only when no total view is stored yet. Later calls reuse the stored
     * view and only invalidate it, so initAllViews runs once for each stored view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;
        if (getTotalView() == null) {
            result = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
            viewsReady = false;
            setTotalView(result);
            initAllViews(result, savedInstanceState);
        } else {
            invalidateTotalView();
        }

        return getTotalView();
    }


    /**
     * On an online-object change, arg1 37 refreshes the history and the attention panel, and arg1
     * 36 refreshes the history and the reminder panel. Other messages are ignored, and the method
     * always returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == RVSHandler.RM_ONLINE_OBJECT_CHANGED) {
            if (msg.arg1 == 37) {
                fillReminderAttOnHistory();
                invalidateAttentionOnValues();
            } else if (msg.arg1 == 36) {
                fillReminderAttOnHistory();
                invalidateReminderValues();
            }
        }

        return false;
    }


    /**
     * Passes catalog id 2 and the user id, so the editor opens the reminder for this user.
     */
    private void showReminderActivity() {
        Intent intent = new Intent(getActivity(), OneReminderActivity.class);
        BundleIntentUtils.putParamToIntent(intent, "objectCatID", 2);
        BundleIntentUtils.putParamToIntent(intent, "objectID", otherUserId);
        BaseActivity.safeStartIntent(this, intent, "ouraf:showReminderActivity");

    }


    /**
     * Passes the subtype 37 and the user id to the attention-mark editor.
     */
    private void showAttOnActivity() {
        Intent intent = new Intent(getActivity(), OneAttOnActivity.class);
        BundleIntentUtils.putParamToIntent(intent, "oosubtype", 37);
        BundleIntentUtils.putParamToIntent(intent, "objectID", otherUserId);
        BaseActivity.safeStartIntent(this, intent, "ouraf:showAttOnActivity");
    }


    /**
     * Caption taps open the editor activities. The button ids route straight to controller save
     * and delete calls, which act on the values last loaded into the controllers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attentionOnBtnSet: {
                attentionController.saveAttOnInfo();
            } break;

            case R.id.attentionOnBtnRemove: {
                attentionController.deleteAttOnInfo();
            } break;

            case R.id.otherUserReminderLayoutCaption: { showReminderActivity(); } break;
            case R.id.otherUserAttentionOnLayoutCaption: { showAttOnActivity(); } break;

            case R.id.oneReminderBtnSave: {
                reminderController.saveRemindInfoToOnlineObject();
            } break;

            case R.id.oneReminderBtnDelete: {
                reminderController.deleteRemindInfoFromOnlineObject();
            } break;

            default: {}
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onStart() {
        super.onStart();
        invalidateTab(getTag());
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Re-reads both online items and the history every time the fragment resumes. This picks up
     * edits made in the editor activities. The history query here runs on the main thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        invalidateAttentionOnValues();
        invalidateReminderValues();
        fillReminderAttOnHistory();
        invalidateTab(getTag());
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Stores this user as a category-2 element string so getStartArguments can restore it. Any
     * exception while writing is ignored.
     */
    @Override
    public void doSaveStateToBundle(Bundle outState) {
        if (outState == null) { return; }

        try {
            BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", Element.getElementAsString(2, otherUserId));
        } catch (Exception ex) { ; }
    }


    /**
     * Describes the current state as a fixed prefix followed by the element string for this user.
     */
    public String getFragmentCurrentStateDescription() {
        String result = "OtherUserMessagesFragment>" + Element.getElementAsString(2, otherUserId);
        return result;
    }


}
