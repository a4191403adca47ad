/*
 * Shows every user mark in one list, with flag and reminder filter spinners and a text search
 * panel. Full loads (loadAllMarksAsyncTask) and incremental reloads
 * (reloadAllChangedMarksAsyncTask) query the database in the background on snapshots of the
 * controller's state, then write their results back into the shared marks list that backs
 * MarksListAdapter. lastDateMod and lastIncrementId record the newest row seen so the incremental
 * reload fetches only changed rows. Search runs through a Search object whose results arrive as
 * handler messages, which are matched to the current session by searchSessionNumber. The owning
 * activity must call initViews before anything else, then forward lifecycle calls, activity
 * results and messages to the do* methods.
 */
package ru.talvovan.saharprom.controllers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.GlobalSearchActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MarkFilterRecord;
import ru.talvovan.saharprom.listadapters.MarkFiltersListAdapter;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.Search;
import ru.talvovan.saharprom.utils.SearchOneResult;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Holds the views and state of the all-marks screen; the activity creates it, passes views to
 * initViews, then forwards onResume, onPause, onStop, onNewIntent, activity results and handler
 * messages to the matching do* methods.
 */
public class AttentionOnRepresentationController implements View.OnClickListener {
    /**
     * Passed to the Search constructor in startSearch as its results capacity argument.
     */
    public static final int SEARCH_RESULTS_CAPACITY = 10;

    /**
     * Used as the context for views, dialogs and intents, and checked by each background task's
     * isVisualActivityValid before the task touches the controller.
     */
    private BaseActivity parentBaseActivity;
    /**
     * May be null; ownAddMyNotificationInfoToList checks for that before calling it.
     */
    private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface;

    private LinearLayout baseLayout;

    /**
     * Hidden by invalidateNoMarksLayout when the marks list is empty and shown otherwise,
     * switching places with noMarksScrollView.
     */
    private LinearLayout marksListLayout = null;

    private ListView marksListView;
    private ScrollView noMarksScrollView;
    private LinearLayout noMarksReminderLayout;
    private TextView noMarksReminderMessageText;
    private TextView noMarksReminderHideBtn;
    private TextView noMarksCaptionText;
    private TextView noMarksCaptionTextInvisible;
    private LinearLayout noMarksAddMarkLayout;
    private LinearLayout noMarksTotalLayout;
    private LinearLayout noMarksDummyBottomLayout;
    private LinearLayout markFiltersLayout;
    private ImageView addMarkPanelImg;
    private RelativeLayout addSendMarkPanelLayout;
    private LinearLayout sendMarkPanelLayout;
    private LinearLayout searchLayout;
    private LinearLayout searchNavigationLayout;
    private LinearLayout searchCloseLayout;
    private LinearLayout marksSearchEditLayout;
    private EditText searchTextValue;
    private ImageView totalSearchBtn;
    private ImageView searchProgressImg;
    private ImageView marksSearchBtnDefault;
    private ImageView searchBtnPrev;
    private ImageView searchBtnNext;
    private TextView currSearchPosText;

    private LinearLayout marksColorFilterLayout;
    private Spinner markFlagFilterSpinner;
    private ImageView markFlagFilterSpinnerImg;
    private LinearLayout searchShowBtnLay;
    private ImageView searchBtnFromFilters;

    private LinearLayout marksReminderFilterLayout;
    private Spinner markReminderFilterSpinner;
    private ImageView markReminderFilterSpinnerImg;
    private ImageView closeSearchBtn;

    /**
     * Largest modified date in the last load, or -1 before any load.
     * reloadAllChangedMarksAsyncTask passes it to the query so that only newer rows come back. A
     * cancelled load resets it to -1.
     */
    private int lastDateMod = -1;
    /**
     * Largest increment id seen so far. In the incremental reload, a row whose id is above this
     * value counts as a new mark; a row at or below it counts as an update to a mark already in
     * the list.
     */
    private int lastIncrementId = -1;

    /**
     * Stays -1 here; both elId and catId are passed as they stand to getActualMarkInfo in
     * changeFiltersForMarkToBeVisible.
     */
    private int catId = -1;
    private int elId = -1;
    private int lastFlag = -1;
    private int lastReminderValue = -1;
    private boolean dropTextValue = false;
    /**
     * List shared with markAdapter. Tasks and search results replace its contents with clear and
     * addAll rather than assigning a new list, so the adapter keeps showing this same instance.
     */
    private ArrayList<OneMarkItemClass> marks;
    private MarksListAdapter markAdapter;
    /**
     * Five records, one for each flag spinner position from 0 to 4. invalidateFilterImages
     * replaces the header image of record 0.
     */
    private ArrayList<MarkFilterRecord> flagsFilters;
    private MarkFiltersListAdapter markFilterFlagsAdapter;
    /**
     * Three records at positions 0, 1 and 2. Their positions match the reminderFilterValue values
     * and the reminder codes computed in changeFiltersForMarkToBeVisible.
     */
    private ArrayList<MarkFilterRecord> reminderFilters;
    private MarkFiltersListAdapter markFilterReminderAdapter;

    /**
     * Spinner positions of the applied filters. A value of 0 means no filter, which is the test in
     * anyFilterApplied. Both values go into the getAllActualMarks query.
     */
    private int flagFilterValue = 0;
    private int reminderFilterValue = 0;
    /**
     * One-shot suppression flags. If a spinner listener fires while its flag is set, the flag is
     * cleared and that selection is not applied.
     */
    private boolean lockFlagFilter = false;
    private boolean lockReminderFilter = false;

    /**
     * While true, mark, flag and reminder change messages do not trigger reloads, because the list
     * then holds search results, and the filters layout stays hidden.
     */
    private boolean searchPanelIsVisible = false;
    /**
     * Number returned by Search.start() for the running search, or -1 when there is none. Search
     * result messages whose arg1 differs from it are ignored.
     */
    private int searchSessionNumber = -1;
    /**
     * Index in marks of the search result being pointed at, or -1. It is set to 0 when the first
     * batch of results arrives into an empty list, and moved by scrollToSearchRes.
     */
    private int currentSearchPos = -1;
    /**
     * Created on the first non-empty search and reused after that through setSearchText.
     * dropSearch stops it but keeps the reference.
     */
    private Search marksSearchObject = null;

    /**
     * When true and expired mark reminders exist, init preselects reminder spinner position 2
     * before the reminder listener is installed.
     */
    private boolean needToShowActiveReminders = false;

    /**
     * Makes invalidateSearchAndFiltersPanelsHeight measure and resize only once for the lifetime
     * of this controller.
     */
    private boolean searchAndFiltersPanelsHeightValidated = false;

    /**
     * Only stores its arguments; views are supplied later through initViews, and nothing is loaded
     * until a reload is requested.
     */
    public AttentionOnRepresentationController(BaseActivity parentBaseActivity, CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface, boolean needToShowActiveReminders) {
        this.parentBaseActivity = parentBaseActivity;
        this.addMyNotificationInfoToListInterface = addMyNotificationInfoToListInterface;
        this.needToShowActiveReminders = needToShowActiveReminders;
    }

    /**
     * Gives the view a fresh, mutated copy of the resource drawable so that changing this
     * background does not affect other users of the same drawable. A null view or a missing
     * drawable leaves the view unchanged.
     */
    private void setBgDrawableToView(View v, int resId) {
        if (v != null) {
            Drawable d = ResImages.safeGetDrawableFromResById(parentBaseActivity, resId);
            if (d != null) {
                OldCompat.setBackground(v, d.getConstantState().newDrawable().mutate());
            }
        }
    }

    /**
     * Stores the views and then calls init. init calls methods on most of these views without
     * checking for null, so they must all be non-null before this call.
     */
    public void initViews(LinearLayout aorcBaseLayout,
                          LinearLayout aorcMarksListLayout,
                          ListView aorcMarksListView,
                          ScrollView aorcNoMarksScrollView,
                          LinearLayout aorcNoMarksReminderLayout,
                          TextView aorcNoMarksReminderMessageText,
                          TextView aorcNoMarksReminderHideBtn,
                          TextView aorcNoMarksCaptionText,
                          TextView aorcNoMarksCaptionTextInvisible,
                          LinearLayout aorcNoMarksAddMarkLayout,
                          LinearLayout aorcNoMarksTotalLayout,
                          LinearLayout aorcNoMarksDummyBottomLayout,
                          LinearLayout aorcMarkFiltersLayout,
                          ImageView aorcAddMarkPanelImg,
                          RelativeLayout aorcAddSendMarkPanelLayout,
                          LinearLayout aorcSendMarkPanelLayout,
                          LinearLayout aorcSearchLayout,
                          LinearLayout aorcSearchNavigationLayout,
                          LinearLayout aorcSearchCloseLayout,
                          LinearLayout aorcMarksSearchEditLayout,
                          EditText aorcSearchTextValue,
                          ImageView aorcTotalSearchBtn,
                          ImageView aorcSearchProgressImg,
                          ImageView aorcMarksSearchBtnDefault,
                          ImageView aorcSearchBtnPrev,
                          ImageView aorcSearchBtnNext,
                          TextView aorcCurrSearchPosText,
                          LinearLayout aorcMarksColorFilterLayout,
                          Spinner aorcMarkFlagFilterSpinner,
                          ImageView aorcMarkFlagFilterSpinnerImg,
                          LinearLayout aorcSearchShowBtnLay,
                          ImageView aorcSearchBtnFromFilters,
                          LinearLayout aorcMarksReminderFilterLayout,
                          Spinner aorcMarkReminderFilterSpinner,
                          ImageView aorcMarkReminderFilterSpinnerImg,
                          ImageView aorcCloseSearchBtn
    ) {
        baseLayout = aorcBaseLayout;
        marksListLayout = aorcMarksListLayout;
        marksListView = aorcMarksListView;
        noMarksScrollView = aorcNoMarksScrollView;
        noMarksReminderLayout = aorcNoMarksReminderLayout;
        noMarksReminderMessageText = aorcNoMarksReminderMessageText;
        noMarksReminderHideBtn = aorcNoMarksReminderHideBtn;
        noMarksCaptionText = aorcNoMarksCaptionText;
        noMarksCaptionTextInvisible = aorcNoMarksCaptionTextInvisible;
        noMarksAddMarkLayout = aorcNoMarksAddMarkLayout;
        noMarksTotalLayout = aorcNoMarksTotalLayout;
        noMarksDummyBottomLayout = aorcNoMarksDummyBottomLayout;
        markFiltersLayout = aorcMarkFiltersLayout;
        addMarkPanelImg = aorcAddMarkPanelImg;
        addSendMarkPanelLayout = aorcAddSendMarkPanelLayout;
        sendMarkPanelLayout = aorcSendMarkPanelLayout;
        searchLayout = aorcSearchLayout;
        searchNavigationLayout = aorcSearchNavigationLayout;
        searchCloseLayout = aorcSearchCloseLayout;
        marksSearchEditLayout = aorcMarksSearchEditLayout;
        searchTextValue = aorcSearchTextValue;
        totalSearchBtn = aorcTotalSearchBtn;
        searchProgressImg = aorcSearchProgressImg;
        marksSearchBtnDefault = aorcMarksSearchBtnDefault;
        searchBtnPrev = aorcSearchBtnPrev;
        searchBtnNext = aorcSearchBtnNext;
        currSearchPosText = aorcCurrSearchPosText;
        marksColorFilterLayout = aorcMarksColorFilterLayout;
        markFlagFilterSpinner = aorcMarkFlagFilterSpinner;
        markFlagFilterSpinnerImg = aorcMarkFlagFilterSpinnerImg;
        searchShowBtnLay = aorcSearchShowBtnLay;
        searchBtnFromFilters = aorcSearchBtnFromFilters;
        marksReminderFilterLayout = aorcMarksReminderFilterLayout;
        markReminderFilterSpinner = aorcMarkReminderFilterSpinner;
        markReminderFilterSpinnerImg = aorcMarkReminderFilterSpinnerImg;
        closeSearchBtn = aorcCloseSearchBtn;

        init();
    }

    /**
     * Returns the search text only while the search panel is visible, otherwise null. The item
     * click handler passes it on to the mark edit activity.
     */
    private String getCurrentSearchString() {
        if (searchLayout == null) {
            return null;
        }
        if (searchLayout.getVisibility() != View.VISIBLE) {
            return null;
        }

        if (searchTextValue == null) {
            return null;
        }
        if (searchTextValue != null) {
            Editable e = searchTextValue.getEditableText();
            if (e != null) {
                return e.toString();
            }
        }
        return null;
    }

    /**
     * Styles the views and builds the list adapter, the popup menu, both filter spinners and the
     * search panel handlers. No marks are loaded here; the first load comes from doOnResume or
     * from a filter change.
     */
    private void init() {
        if (baseLayout != null) {
            baseLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }

        setBgDrawableToView(marksColorFilterLayout, R.drawable.mark_filter);

        setBgDrawableToView(markFlagFilterSpinnerImg, R.drawable.vmg_contact_group_down);

        setBgDrawableToView(marksReminderFilterLayout, R.drawable.mark_filter);

        setBgDrawableToView(markReminderFilterSpinnerImg, R.drawable.vmg_contact_group_down);

        // searchLayout is used here without a null check, unlike the later guarded uses.
        searchLayout.setBackgroundColor(ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorSearchPanel));

        setBgDrawableToView(searchBtnNext, R.drawable.vmg_search_round_down);
        setBgDrawableToView(searchBtnPrev, R.drawable.vmg_search_round_up);

        FontController.setTextSizeToViewMedium(noMarksReminderMessageText);
        FontController.setTextSizeToViewMedium(noMarksReminderHideBtn);
        FontController.setTextSizeToViewMedium(noMarksCaptionText);
        FontController.setTextSizeToViewMedium(noMarksCaptionTextInvisible);
        FontController.setTextSizeToViewMedium(searchTextValue);
        // Keeps the query on one line; the editor action listener below starts a search on the IME
        // search action.
        searchTextValue.setSingleLine(true);

        // Created before the adapter so that MarksListAdapter wraps this exact list, which later
        // loads fill in place.
        marks = new ArrayList<OneMarkItemClass>();

        // With transcript mode disabled the list does not jump to the bottom when data changes;
        // scrolling happens only through setSelection in scrollToMark and scrollToSearchRes.
        marksListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        marksListView.setDivider(null);
        marksListView.setScrollbarFadingEnabled(false);
        ListViewDecorator.removeListViewSelect(marksListView, parentBaseActivity, true);

        // Reports to the notification interface once, during initialisation, with a null first
        // argument and the value 3.
        ownAddMyNotificationInfoToList();
        // привяжем адаптер
        View.OnClickListener onMarkMenuClick = new View.OnClickListener() {
            // Expects the clicked view's tag to hold the OneMarkItemClass of its row; with no tag
            // nothing happens. The long-click handler below reuses this listener by passing the
            // row's menu button.
            @Override
            public void onClick(View v) {
                if (v != null) {
                    final OneMarkItemClass markItem = (OneMarkItemClass) v.getTag();
                    if (markItem != null) {
                        // The popup is anchored at the clicked view, so when opened from a long
                        // press it appears next to the row's menu button.
                        PopupMenu popupMenu = new PopupMenu(parentBaseActivity, v, Gravity.LEFT);

                        popupMenu.getMenuInflater().inflate(R.menu.one_mark_menu, popupMenu.getMenu());

                        // Menu item text sizes follow the app font settings, like the rest of this
                        // screen.
                        FontController.setTextSizeToMenuItems(popupMenu.getMenu(), parentBaseActivity);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item != null) {
                                    switch (item.getItemId()) {
                                        // Both navigation actions hand the mark to
                                        // ElementMarksRepresentationController; change also passes
                                        // the mark's element and a tag string naming where the
                                        // call came from.
                                        case R.id.action_mark_go_to_folder:
                                            ElementMarksRepresentationController.goToMarkFolder(parentBaseActivity, markItem);
                                            break;
                                        case R.id.action_mark_change:
                                            ElementMarksRepresentationController.showMarkEditActivity(parentBaseActivity, markItem, markItem.correspondingElement, "all_marks_popup:change");
                                            break;
                                        case R.id.action_mark_delete:
                                            // The mark is removed through
                                            // MarksSubscriber.uiRemoveMark only when the dialog
                                            // reports action kind 2; any other result leaves it.
                                            // The list itself is refreshed later by the change
                                            // messages handled in doHandleMessage.
                                            DialogInfo dialog = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
                                            DialogActivity.showDialogForActivity(parentBaseActivity,
                                                    dialog,
                                                    new DialogInfo.IDialogResult() {
                                                        @Override
                                                        public void onDialogResult(DialogInfo dialogInfo, int dialogActionKind) {
                                                            if (dialogActionKind == 2) {
                                                                MarksSubscriber.uiRemoveMark(markItem.correspondingElement, markItem.incrementId);
                                                            }
                                                        }
                                                    },
                                                    false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Returns true for every item, including unknown ids, so the click
                                // always counts as handled.
                                return true;
                            }
                        });

                        popupMenu.show();
                    }
                }
            }
        };

        // The adapter receives the shared marks list plus the menu, item click and long-click
        // handlers; the two null arguments are passed unchanged.
        markAdapter = new MarksListAdapter(parentBaseActivity, marks,
                // для нажатия на меню
                onMarkMenuClick,
                // для нажатия на элемент
                new MarksListAdapter.MarkItemClickListener() {
                    @Override
                    public void MarkItemClicked(OneMarkItemClass item) {
                        // Opens the editor only when the mark has an element with a non-negative
                        // id and category id. A mark with no element keeps both at -1 and the tap
                        // is ignored. The local catId shadows the field of the same name.
                        if (item != null) {
                            int elementId = -1;
                            int catId = -1;
                            if (item.correspondingElement != null) {
                                elementId = item.correspondingElement.getId();
                                catId = item.correspondingElement.getCatId();
                            }
                            if (elementId >= 0 && catId >= 0) {
                                ElementMarksRepresentationController.showMarkEditActivity(parentBaseActivity,
                                        item,
                                        elementId,
                                        catId,
                                        "all_marks:click",
                                        getCurrentSearchString());
                            }
                        }
                    }
                },
                null,
                // для нажатия на элемент по долгому тапу
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // A long press finds the row's menu button and reuses the menu handler,
                        // opening the same popup. It returns true for any non-null view, consuming
                        // the press even if no button was found.
                        if (view != null) {
                            ImageView oneMarkMenuBtn = null;
                            try {
                                oneMarkMenuBtn = (ImageView) view.findViewById(R.id.oneMarkMenuBtn);
                            } catch (Exception ex1) {

                            }
                            if (oneMarkMenuBtn != null) {
                                onMarkMenuClick.onClick(oneMarkMenuBtn);
                            }

                            return true;
                        }
                        return false;
                    }
                },
                null,
                parentBaseActivity);
        marksListView.setAdapter(markAdapter);

        // The empty-state view starts hidden; invalidateNoMarksLayout decides after each load
        // which of the two views to show.
        noMarksScrollView.setVisibility(View.GONE);

        FontController.invalidateCenterTextInView(noMarksReminderHideBtn, parentBaseActivity, true);

        noMarksReminderMessageText.setText(StringEx.safeGetStringFromRes(parentBaseActivity, R.string.no_marks_description_text));
        noMarksReminderHideBtn.setText("Я понял, больше не показывать");

        noMarksCaptionText.setText("Нет пометок");

        noMarksAddMarkLayout.setVisibility(View.GONE);
        noMarksDummyBottomLayout.setVisibility(View.GONE);

        noMarksTotalLayout.setWeightSum(2);

        // The reminder text and its hide button take the size of the contacts organisation-name
        // font, so they follow that setting rather than the medium size set earlier.
        float orgNameFontSizeSP = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();

        FontController.setTextSizeToView(noMarksReminderMessageText, orgNameFontSizeSP);
        FontController.setTextSizeToView(noMarksReminderHideBtn, orgNameFontSizeSP);

        FontController.setDefaultTypefaceToView(noMarksReminderMessageText, parentBaseActivity);
        FontController.setDefaultTypefaceToView(noMarksCaptionText, parentBaseActivity);
        FontController.setTextSizeToViewMedium(noMarksCaptionText);
        FontController.setDefaultTypefaceToView(noMarksCaptionTextInvisible, parentBaseActivity);
        FontController.setTextSizeToViewMedium(noMarksCaptionTextInvisible);
        FontController.setDefaultTypefaceToView(noMarksReminderHideBtn, parentBaseActivity);
        // Bold is applied after setDefaultTypefaceToView because it takes the view's current
        // typeface as its base; the reverse order would let the default typeface drop the bold
        // style.
        noMarksReminderHideBtn.setTypeface(noMarksReminderHideBtn.getTypeface(), Typeface.BOLD);

        noMarksReminderHideBtn.setTextColor(Color.parseColor("#FFFFFF"));
        noMarksCaptionText.setTextColor(Color.parseColor("#000000"));
        noMarksReminderMessageText.setTextColor(Color.parseColor("#000000"));

        // Stores "hide" under the marks list settings; invalidateNoMarksLayout shows the reminder
        // only while the stored value equals "show", its default, so the choice survives restarts.
        noMarksReminderHideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noMarksReminderLayout.setVisibility(View.GONE);

                GlobalOptionsController.storeOptionStringValue("marks_list_settings",
                        "show_no_marks_reminder_message",
                        "hide",
                        true);
            }
        });

        // This screen does not add or send marks, so the add image and the send panel are hidden.
        addMarkPanelImg.setVisibility(View.GONE);
        sendMarkPanelLayout.setBackgroundColor(Color.TRANSPARENT); // make it transparent
        sendMarkPanelLayout.setVisibility(View.GONE);

        flagsFilters = new ArrayList<MarkFilterRecord>();
        // Builds one record for each flag value 0 to 4, so the spinner position picked equals the
        // flagFilterValue passed to the query.
        for (int i = 0; i < 5; i++) {
            flagsFilters.add(new MarkFilterRecord(ElementMarksRepresentationController.getFlagFilterText(i),
                    ElementMarksRepresentationController.getFlagResourceValue(i, true), false,
                    ElementMarksRepresentationController.getFlagResourceValue(i, true), false));
        }

        // Tapping the arrow image opens the spinner dropdown, as a tap on the spinner would.
        markFlagFilterSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markFlagFilterSpinner.performClick();
            }
        });
        markFilterFlagsAdapter = new MarkFiltersListAdapter(parentBaseActivity, flagsFilters, parentBaseActivity);
        markFlagFilterSpinner.setAdapter(markFilterFlagsAdapter);
        // If the spinner reports its first selection after layout, position 0 matches the starting
        // flagFilterValue of 0, so applyFilter finds no change and does not reload.
        markFlagFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lockFlagFilter) {
                    lockFlagFilter = false;
                } else {
                    applyFilter(position, true /* isFlagFilter */);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        reminderFilters = new ArrayList<MarkFilterRecord>();
        // Position 0 shows all marks, 1 marks with a reminder set, and 2 marks whose reminder is
        // active; the true arguments mark only the third record.
        reminderFilters.add(new MarkFilterRecord("Все", ElementMarksRepresentationController.getReminderResourceValue(false, true), false, ElementMarksRepresentationController.getReminderResourceValue(false, true), false));
        reminderFilters.add(new MarkFilterRecord("Установлен", ElementMarksRepresentationController.getReminderResourceValue(true, true), false, ElementMarksRepresentationController.getReminderResourceValue(true, true), false));
        reminderFilters.add(new MarkFilterRecord("Активен", ElementMarksRepresentationController.getReminderResourceValue(true, true), true, ElementMarksRepresentationController.getReminderResourceValue(true, true), true));

        markReminderFilterSpinnerImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markReminderFilterSpinner.performClick();
            }
        });
        markFilterReminderAdapter = new MarkFiltersListAdapter(parentBaseActivity, reminderFilters, parentBaseActivity);
        markReminderFilterSpinner.setAdapter(markFilterReminderAdapter);


        // выбор устанавливаем, если передаем фильтр с активным напоминанием
        if (needToShowActiveReminders) {

            // The selection is made with animation off and before the listener is installed, and
            // reminderFilterValue is set to match. If the listener later reports position 2,
            // applyFilter finds no change, and the first load in doOnResume already uses filter 2.
            if (Element.expiredMarkRemindersTotalCount > 0) {
                markReminderFilterSpinner.setSelection(2, false);    // 2 это пункты активные напоминания
                reminderFilterValue = 2;
            }
        }


        markReminderFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same one-shot lock as the flag spinner, using lockReminderFilter.
                if (lockReminderFilter) {
                    lockReminderFilter = false;
                } else {
                    applyFilter(position, false /* isFlagFilter */);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Opens the global search screen with search type 3 and the current text, which strDef
        // turns into an empty string when absent.
        totalSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(parentBaseActivity, GlobalSearchActivity.class);

                String searchStr = StringEx.strDef(searchTextValue.getText().toString(), "");

                BundleIntentUtils.putParamToIntent(i, "global_search_type", 3);
                BundleIntentUtils.putParamToIntent(i, "global_search_string", searchStr);
                BaseActivity.safeStartIntent(parentBaseActivity, i, "aorc:global_search marks text=" + searchStr);
            }
        });

        // The search panel starts hidden, matching searchPanelIsVisible being false.
        searchLayout.setVisibility(View.GONE);
        searchProgressImg.setVisibility(View.GONE);

        searchShowBtnLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchPanel();
            }
        });

        // Each edit restarts the search. This includes the setText("") in
        // setVisibilityToSearchPanel, which sends startSearch down its empty-text path.
        searchTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                startSearch();
            }
        });

        searchTextValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showSoftKeyboard(parentBaseActivity, searchTextValue);
            }
        });

        // The IME search action also starts a search and consumes the event; other actions are
        // left to the default handling.
        searchTextValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });

        closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchPanel();
            }
        });

        // Prev and next move currentSearchPos one step in the list through scrollToSearchRes.
        searchBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToSearchRes(true /* backwards */);
            }
        });

        searchBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToSearchRes(false /* backwards */);
            }
        });
    }

    /**
     * Returns true when the result was handled here. A null data intent also returns true. For
     * code 10, "base_activity_attention_on" loses its prefix, becomes "attention_on" and returns
     * true. For code 3113 with a positive mark id, the filters are adjusted so that the mark is
     * visible.
     */
    public boolean doOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return true;
        }

        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                String itemChoosed = BundleIntentUtils.getParamFromIntent(data, "chosen_item_fragment", "");
                if (itemChoosed.startsWith("base_activity_")) {
                    itemChoosed = itemChoosed.replace("base_activity_", "");

                    if (itemChoosed.equals("attention_on")) {
                        return true;
                    }
                }
            }
        } else if (requestCode == 3113) {
            if (resultCode == Activity.RESULT_OK) {
                int markId = BundleIntentUtils.getParamFromIntent(data, "mark_edit_increment_id_param", -1);
                if (markId > 0) {
                    changeFiltersForMarkToBeVisible(markId);

                    return true;
                }
            }
        }
        return false;
    }

    // возвращаем true, если значение изменено по сравнению с фильтром
    private boolean changeFilterValue(int value, boolean isFlagFilter) {
        // For example, with flagFilterValue 0, a value of 0 returns false and stores nothing,
        // while 3 stores 3 and returns true. The reminder branch works the same way on
        // reminderFilterValue.
        if (isFlagFilter) {
            if (flagFilterValue != value) {
                flagFilterValue = value;
            } else {
                return false;
            }
        } else {
            if (reminderFilterValue != value) {
                reminderFilterValue = value;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * A changed value triggers a full reload through loadAllMarksAsyncTask, because rows hidden by
     * the old filter are missing from the current list.
     */
    private void applyFilter(int value, boolean isFlagFilter) {
        if (changeFilterValue(value, isFlagFilter) == true) {
            reloadMarks(true /* withRefresh */);
        }
    }

    private boolean anyFilterApplied() {
        if (flagFilterValue > 0 || reminderFilterValue > 0) {
            return true;
        }
        return false;
    }

    /**
     * Both stored values are reset to 0 before the spinners move, so a listener call that arrives
     * after the lock is released finds no change. One full reload then covers both filters.
     */
    private void dropAllFiltersForMarks() {
        boolean filterChanged = false;
        boolean flagFilterChanged = false;
        boolean reminderFilterChanged = false;

        flagFilterChanged = changeFilterValue(0, true);
        reminderFilterChanged = changeFilterValue(0, false);
        if (flagFilterChanged || reminderFilterChanged) {
            filterChanged = true;
        }

        if (filterChanged) {
            if (flagFilterChanged) {
                lockFlagFilter = true;
                try {
                    markFlagFilterSpinner.setSelection(0);
                } finally {
                    lockFlagFilter = false;
                }
            }
            if (reminderFilterChanged) {
                lockReminderFilter = true;
                try {
                    markReminderFilterSpinner.setSelection(0);
                } finally {
                    lockReminderFilter = false;
                }
            }

            reloadMarks(true /* withRefresh */);
        }
    }

    /**
     * Linear scan of the shared list that returns the first mark with this increment id, or null
     * when there is none or the id is negative.
     */
    public OneMarkItemClass getMarkByIncrementId(int incrementId) {
        if (incrementId < 0) {
            return null;
        }

        OneMarkItemClass itemResult = null;

        for (int i = 0; i < marks.size(); i++) {
            OneMarkItemClass it = marks.get(i);
            if (it != null) {
                if (it.incrementId == incrementId) {
                    itemResult = it;
                    break;
                }
            }
        }
        return itemResult;
    }

    /**
     * Incremental reload. The constructor runs on the calling thread and snapshots the watermarks,
     * the filters and a copy of the list. doInBackground merges the changed rows into the copy,
     * and onPostExecute writes the copy and the new watermarks back. The copy holds the same item
     * objects, so updates to existing marks change the items the adapter holds; list membership
     * changes only in onPostExecute.
     */
    public static class reloadAllChangedMarksAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private int ownLastDateMod = -1;
        private int ownLastIncrementId = -1;
        private int flagFilterValue;
        private int reminderFilterValue;

        private String flagRes;
        private String remindRes;

        private AttentionOnRepresentationController aorc;

        /**
         * Raised by the cancel action of the modal progress. Loops check it between steps and stop
         * early. A non-zero value in onPostExecute empties the results and sets both watermarks to
         * -1.
         */
        private int cancelCount;

        @Override
        public boolean isVisualActivityValid() {
            // False when the controller or its activity is no longer valid; both doInBackground
            // and onPostExecute stop in that case.
            return !(aorc == null || BaseActivity.isActivityValid(aorc.parentBaseActivity) == false);
        }

        public reloadAllChangedMarksAsyncTask(AttentionOnRepresentationController aorc) {
            this.aorc = aorc;

            this.ownLastDateMod = aorc.lastDateMod;
            this.ownLastIncrementId = aorc.lastIncrementId;
            this.flagFilterValue = aorc.flagFilterValue;
            this.reminderFilterValue = aorc.reminderFilterValue;

            // ownMarks is declared below, but Java runs field initializers before the constructor
            // body, so the list already exists when addAll runs.
            this.ownMarks.addAll(aorc.marks);
        }

        private ArrayList<OneMarkItemClass> ownMarks = new ArrayList<OneMarkItemClass>();

        /**
         * Same lookup as getMarkByIncrementId but over the task's copy; it returns null once the
         * task is cancelled, which the caller then treats as a cancel.
         */
        public OneMarkItemClass ownGetMarkByIncrementId(int incrementId) {
            if (cancelCount > 0) {
                return null;
            }

            if (incrementId < 0) {
                return null;
            }

            OneMarkItemClass itemResult = null;

            for (int i = 0; i < ownMarks.size(); i++) {
                if (cancelCount > 0) {
                    return null;
                }

                OneMarkItemClass it = ownMarks.get(i);
                if (it != null) {
                    if (it.incrementId == incrementId) {
                        itemResult = it;
                        break;
                    }
                }
            }
            return itemResult;
        }

        @Override
        protected void onPreExecute() {
            // The counter is reset before the modal progress starts, so only a cancel made during
            // this run stops it.
            cancelCount = 0;
            HardJobProgress.modalJobStarted("Загрузка", new Runnable() {
                @Override
                public void run() {
                    cancelCount++;
                }
            });


            RVSLog.logInfo("AORC", toString() + " onPreExecute");

        }

        private void setAllValuesToController() {
            if (aorc == null) {
                return;
            }

            aorc.lastDateMod = ownLastDateMod;
            aorc.lastIncrementId = ownLastIncrementId;
        }

        private void dropOnCancel() {

            ownLastDateMod = -1;
            ownLastIncrementId = -1;
            ownMarks.clear();
        }

        /**
         * modalJobDone sits in finally, so the progress closes on every path, including a cancel
         * or an invalid activity. After a cancel the emptied copy and -1 watermarks are still
         * written back, which leaves the list empty and makes the next incremental reload fetch
         * everything.
         */
        @Override
        protected void onPostExecute(Void unused) {

            try {
                if (cancelCount > 0) {
                    dropOnCancel();
                }

                if (!isVisualActivityValid()) {
                    return;
                }

                setAllValuesToController();

                aorc.marks.clear();
                aorc.marks.addAll(ownMarks);

                if (aorc.markAdapter != null) {
                    aorc.markAdapter.notifyDataSetChanged();
                }

                aorc.invalidateNoMarksLayout();

                aorc.invalidateFilterImages(flagRes, remindRes);

            } finally {
                HardJobProgress.modalJobDone();
            }
        }

        /**
         * Starts with 0 and adds each positive flag value returned by getAllMarkFlags; rows 0, 2
         * and 3 give [0, 2, 3]. A cancel stops the scan, but a resource is still built from the
         * values collected so far.
         */
        private String getFlagResourceForFilter() {
            ArrayList<Integer> flags = new ArrayList<Integer>();
            flags.add(0);

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getAllMarkFlags());
                if (cur != null && cur.moveToFirst()) {
                    do {
                        if (cancelCount > 0) {
                            break;
                        }

                        int f = cur.getInt(0);
                        if (f > 0) {
                            flags.add(f);
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return ElementMarksRepresentationController.getFlagResourceValueForFilters(flags);
        }

        /**
         * Converts each row's earliest and latest reminder time into codes: 2 for due, 1 for set.
         * With now at 1000, a row with min 900 and max 1200 adds 1 and then 2; max 800 adds 2; max
         * 0 adds nothing. Times are compared with the current time in seconds.
         */
        private String getReminderResourceForFilter() {
            ArrayList<Integer> reminders = new ArrayList<Integer>();
            reminders.add(0);

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getMinMaxRemindersForMarks());
                if (cur != null && cur.moveToFirst()) {
                    do {
                        if (cancelCount > 0) {
                            break;
                        }

                        int minValue = cur.getInt(0);
                        int maxValue = cur.getInt(1);
                        if (maxValue > 0) {
                            int currDT = (int) (System.currentTimeMillis() / 1000L);
                            if (maxValue <= currDT) {
                                reminders.add(2);
                            } else {
                                reminders.add(1);
                                if (minValue > 0) {
                                    if (minValue <= currDT) {
                                        reminders.add(2);
                                    }
                                }
                            }
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return ElementMarksRepresentationController.getAlarmResourceValueForFilters(reminders);
        }

        /**
         * Reads the rows changed since the watermarks, under the snapshotted filters. The column
         * indexes must match the getAllActualMarks layout and are the same in the full load and in
         * the search result factory. With ownLastIncrementId at 40, a row with id 42 is appended
         * as new, and a row with id 17 updates mark 17 in place.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) {
                return null;
            }

            if (cancelCount > 0) {
                return null;
            }

            int maxIncrementId = -1;
            int maxDateMod = -1;

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getAllActualMarks(ownLastDateMod, ownLastIncrementId, flagFilterValue, reminderFilterValue, false));
                if (cur != null && cur.moveToFirst()) {
                    do {
                        if (cancelCount > 0) {
                            return null;
                        }

                        int markElId = cur.getInt(0);
                        int markObjType = cur.getInt(1);
                        int markIncrementId = cur.getInt(2);
                        int markOrgId = cur.getInt(5);
                        int markContactId = cur.getInt(4);
                        int markDateCreated = cur.getInt(7);
                        int markDateModified = cur.getInt(8);
                        int markStatus = cur.getInt(10);
                        int markColor = cur.getInt(11);
                        int markReminderDate = cur.getInt(12);
                        String markText = cur.getString(13);
                        int markFolderId = cur.getInt(14);

                        if (markDateModified > maxDateMod) {
                            maxDateMod = markDateModified;
                        }
                        if (markIncrementId > maxIncrementId) {
                            maxIncrementId = markIncrementId;
                        }

                        boolean markIsNew = false;
                        // A mark counts as new only by its increment id; a changed mark keeps its
                        // id and goes to the update branch.
                        markIsNew = markIncrementId > ownLastIncrementId;

                        if (cancelCount > 0) {
                            return null;
                        }

                        if (markIsNew) {
                            Element el = Container.ensureElementByID(markOrgId, markContactId);

                            OneMarkItemClass markItem = new OneMarkItemClass(el, markIncrementId, markText, markColor, markReminderDate, markStatus,
                                    markDateCreated, markDateModified, -1,
                                    markFolderId,
                                    false,
                                    false,
                                    markElId,
                                    markObjType);

                            ownMarks.add(markItem);
                        } else {
                            OneMarkItemClass oldMark = ownGetMarkByIncrementId(markIncrementId);

                            if (cancelCount > 0) {
                                return null;
                            }

                            if (oldMark != null) {
                                // A status of -1 or lower removes the mark from the copy; any
                                // other status overwrites the stored fields with the row's values.
                                if (markStatus > -1) {
                                    oldMark.dateCreated = markDateCreated;
                                    oldMark.dateModified = markDateModified;
                                    oldMark.markSendStatus = markStatus;
                                    oldMark.markColor = markColor;
                                    oldMark.markReminderDate = markReminderDate;
                                    oldMark.markText = markText;
                                    oldMark.folderId = markFolderId;
                                } else {
                                    ownMarks.remove(oldMark);
                                }
                            } else {
                                RVSLog.logError("ALLMARKS", "!!! not found changed mark with id=" + String.valueOf(markIncrementId));
                            }
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            if (cancelCount > 0) {
                return null;
            }

            // The watermarks only move forward, so an empty result keeps the previous values.
            if (maxIncrementId > ownLastIncrementId) {
                ownLastIncrementId = maxIncrementId;
            }

            if (cancelCount > 0) {
                return null;
            }

            if (maxDateMod > ownLastDateMod) {
                ownLastDateMod = maxDateMod;
            }

            if (cancelCount > 0) {
                return null;
            }

            // Merged marks are re-sorted with the shared comparator, because appended and edited
            // marks may belong elsewhere in the order.
            Collections.sort(ownMarks, new ElementMarksRepresentationController.MarksItemsComparator());

            if (cancelCount > 0) {
                return null;
            }

            flagRes = getFlagResourceForFilter();
            remindRes = getReminderResourceForFilter();

            return null;
        }
    }

    /**
     * run() is called directly, so the task is created and executed on the calling thread.
     */
    private void reloadChangedMarks() {
        (new Runnable() {
            @Override
            public void run() {
                (new reloadAllChangedMarksAsyncTask(AttentionOnRepresentationController.this)).execute();
            }
        }).run();
    }

    /**
     * Full reload. The query ignores the watermarks, the list is rebuilt from scratch, and new
     * watermarks are computed from every returned row. withRefresh selects whether the adapter is
     * notified and the list scrolled to markIncrementIdToScrollTo.
     */
    public static class loadAllMarksAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private int ownLastDateMod = -1;
        private int ownLastIncrementId = -1;
        private int flagFilterValue;
        private int reminderFilterValue;

        private String flagRes;
        private String remindRes;

        private AttentionOnRepresentationController controller;

        private int cancelCount;

        private boolean withRefresh;

        private int markIncrementIdToScrollTo = -1;

        @Override
        public boolean isVisualActivityValid() {
            return !(controller == null || BaseActivity.isActivityValid(controller.parentBaseActivity) == false);
        }

        public loadAllMarksAsyncTask(AttentionOnRepresentationController controller, boolean withRefresh, int markIncrementIdToScrollTo) {
            this.controller = controller;

            // The stored watermarks are copied here but reset to -1 at the start of
            // doInBackground; only the filters snapshotted here affect the query.
            this.ownLastDateMod = controller.lastDateMod;
            this.ownLastIncrementId = controller.lastIncrementId;
            this.flagFilterValue = controller.flagFilterValue;
            this.reminderFilterValue = controller.reminderFilterValue;

            this.withRefresh = withRefresh;

            this.markIncrementIdToScrollTo = markIncrementIdToScrollTo;
        }

        private ArrayList<OneMarkItemClass> ownMarks = new ArrayList<OneMarkItemClass>();

        @Override
        protected void onPreExecute() {
            cancelCount = 0;
            HardJobProgress.modalJobStarted("Загрузка", new Runnable() {
                @Override
                public void run() {
                    cancelCount++;
                }
            });

            RVSLog.logInfo("AORC", toString() + " onPreExecute");
        }

        private void setAllValuesToController() {
            if (controller == null) {
                return;
            }

            controller.lastDateMod = ownLastDateMod;
            controller.lastIncrementId = ownLastIncrementId;
        }

        private void dropOnCancel() {

            ownLastDateMod = -1;
            ownLastIncrementId = -1;
            ownMarks.clear();
        }

        @Override
        protected void onPostExecute(Void unused) {

            try {
                if (cancelCount > 0) {
                    dropOnCancel();
                }

                if (!isVisualActivityValid()) {
                    return;
                }

                setAllValuesToController();

                // With refresh, the adapter is notified and the list scrolls to the requested
                // mark, if one was given. The other branch replaces the data and updates the empty
                // state and filter images without either step.
                if (withRefresh) {
                    controller.marks.clear();
                    controller.marks.addAll(ownMarks);

                    if (controller.markAdapter != null) {
                        controller.markAdapter.notifyDataSetChanged();
                    }

                    controller.invalidateNoMarksLayout();

                    controller.invalidateFilterImages(flagRes, remindRes);

                    controller.scrollToMark(markIncrementIdToScrollTo);
                } else {
                    controller.marks.clear();
                    controller.marks.addAll(ownMarks);

                    controller.invalidateNoMarksLayout();

                    controller.invalidateFilterImages(flagRes, remindRes);
                }

            } finally {
                HardJobProgress.modalJobDone();
            }
        }

        private String getFlagResourceForFilter() {
            ArrayList<Integer> flags = new ArrayList<Integer>();
            flags.add(0);

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getAllMarkFlags());
                if (cur != null && cur.moveToFirst()) {
                    do {
                        if (cancelCount > 0) {
                            break;
                        }

                        int f = cur.getInt(0);
                        if (f > 0) {
                            flags.add(f);
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return ElementMarksRepresentationController.getFlagResourceValueForFilters(flags);
        }

        private String getReminderResourceForFilter() {
            ArrayList<Integer> reminders = new ArrayList<Integer>();
            reminders.add(0);

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getMinMaxRemindersForMarks());
                if (cur != null && cur.moveToFirst()) {
                    do {
                        if (cancelCount > 0) {
                            break;
                        }

                        int minValue = cur.getInt(0);
                        int maxValue = cur.getInt(1);
                        if (maxValue > 0) {
                            int currDT = (int) (System.currentTimeMillis() / 1000L);
                            if (maxValue <= currDT) {
                                reminders.add(2);
                            } else {
                                reminders.add(1);
                                if (minValue > 0) {
                                    if (minValue <= currDT) {
                                        reminders.add(2);
                                    }
                                }
                            }
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return ElementMarksRepresentationController.getAlarmResourceValueForFilters(reminders);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) {
                return null;
            }

            if (cancelCount > 0) {
                return null;
            }

            // Clears the task's own state because the full query below starts from no watermark.
            ownMarks.clear();
            ownLastDateMod = -1;
            ownLastIncrementId = -1;

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getAllActualMarks(-1, -1, flagFilterValue, reminderFilterValue, true));
                if (cur != null && cur.moveToFirst()) {
                    do {
                        if (cancelCount > 0) {
                            return null;
                        }

                        int markElId = cur.getInt(0);
                        int markElTypeId = cur.getInt(1);
                        int markIncrementId = cur.getInt(2);
                        int markOrgId = cur.getInt(5);
                        int markContactId = cur.getInt(4);
                        int markDateCreated = cur.getInt(7);
                        int markDateModified = cur.getInt(8);
                        int markStatus = cur.getInt(10);
                        int markColor = cur.getInt(11);
                        int markReminderDate = cur.getInt(12);
                        String markText = cur.getString(13);
                        int markFolderId = cur.getInt(14);

                        // Watermarks are rebuilt from the full result. Rows with ids 3, 9 and 5
                        // leave ownLastIncrementId at 9, ready for the next incremental reload.
                        if (markDateModified > ownLastDateMod) {
                            ownLastDateMod = markDateModified;
                        }
                        if (markIncrementId > ownLastIncrementId) {
                            ownLastIncrementId = markIncrementId;
                        }

                        Element el = Container.ensureElementByID(markOrgId, markContactId);

                        OneMarkItemClass markItem = new OneMarkItemClass(el, markIncrementId, markText, markColor, markReminderDate, markStatus,
                                markDateCreated, markDateModified, -1,
                                markFolderId,
                                false,
                                false,
                                markElId,
                                markElTypeId);

                        ownMarks.add(markItem);
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            if (cancelCount > 0) {
                return null;
            }

            // Sorted in the background with the same comparator as the incremental and search
            // paths, so all three produce the same order.
            Collections.sort(ownMarks, new ElementMarksRepresentationController.MarksItemsComparator());

            if (cancelCount > 0) {
                return null;
            }

            flagRes = getFlagResourceForFilter();
            remindRes = getReminderResourceForFilter();

            return null;
        }
    }

    private void reloadMarks(boolean withRefresh) {
        reloadMarks(withRefresh, -1);
    }

    /**
     * Every full reload goes through here. A markIncrementIdToScrollTo of -1 or less means no
     * scrolling, since scrollToMark returns at once for ids below 1.
     */
    private void reloadMarks(boolean withRefresh, int markIncrementIdToScrollTo) {
        (new Runnable() {
            @Override
            public void run() {
                (new loadAllMarksAsyncTask(AttentionOnRepresentationController.this, withRefresh, markIncrementIdToScrollTo)).execute();
            }
        }).run();
    }

    /**
     * Returns true only for search result messages of the current session. Mark, reminder and flag
     * change messages trigger an incremental reload only while the search panel is hidden, and
     * still return false so that the caller can handle them too.
     */
    public boolean doHandleMessage(Message msg) {
        boolean messageProcessed = false;

        switch (msg.what) {
            case RVSHandler.RM_MARKS_CHANGED:
            case RVSHandler.RM_REMINDERS_CHANGED:
            case RVSHandler.RM_FLAGS_CHANGED:
            {
                if (!searchPanelIsVisible) {
                    reloadChangedMarks();
                }
                messageProcessed = false;
            }
            break;
            case 15221:
            case 15222:
            {
                // Message 15222 hides the spinning indicator even when its session is stale; 15221
                // leaves the indicator as it is.
                if (msg.what == 15222) {
                    showSearchIndicator(false);
                }

                // Discards results from an earlier or dropped search session.
                if (msg.arg1 != searchSessionNumber) {
                    return false;
                }

                if (msg.obj != null) {
                    if (msg.obj instanceof ArrayList) {
                        // Merges the new results into a copy of the current list. For example,
                        // with marks empty and three results, currentSearchPos becomes 0 and the
                        // label reads 1 of 3; a second batch of two appends to the three and
                        // re-sorts, while the position stays where it is.
                        ArrayList<OneMarkItemClass> newList = new ArrayList<OneMarkItemClass>();
                        newList.addAll(marks);
                        boolean firstAdd = newList.size() == 0;

                        ArrayList searchResults = (ArrayList) msg.obj;
                        int countAdded = 0;
                        for (int i = 0; i < searchResults.size(); i++) {
                            Object searchRes = searchResults.get(i);
                            if (searchRes instanceof OneMarkItemClass) {
                                OneMarkItemClass sMark = (OneMarkItemClass) searchRes;

                                newList.add(sMark);
                                countAdded++;
                            }
                        }
                        if (countAdded > 0) {
                            if (firstAdd) {
                                currentSearchPos = 0;
                            }

                            Collections.sort(newList, new ElementMarksRepresentationController.MarksItemsComparator());

                            final ArrayList<OneMarkItemClass> resultList = newList;

                            // The shared list and the adapter are changed on the UI thread; the
                            // merged copy is built first so that the sort happens before the
                            // visible list changes.
                            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                                @Override
                                public void run() {
                                    marks.clear();
                                    marks.addAll(resultList);

                                    if (markAdapter != null) {
                                        markAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                }

                invalidateSearchNumbers();

                messageProcessed = true;
            }
            break;
            default:
                break;
        }

        return messageProcessed;
    }

    /**
     * Shows either the list or the empty state. When the list is empty it asks the database
     * whether any active marks exist, to tell apart having no marks from having them all filtered
     * out. In the filtered case the caption offers to drop the filters and the filters layout is
     * hidden. In the no-marks case the reminder is shown unless the user hid it.
     */
    private void invalidateNoMarksLayout() {
        boolean marksIsEmpty = true;

        if (marks == null) {
            marksIsEmpty = true;
        } else {
            if (marks.size() == 0) {
                marksIsEmpty = true;
            } else {
                marksIsEmpty = false;
            }
        }

        boolean anyMarksExists = false;
        if (marksIsEmpty) {
            if (Tables.MARKS.getNumberOfActiveUserMarks() > 0) {
                anyMarksExists = true;
            }
        }

        boolean filterForMarksApplied = false;
        String markHeaderText = "Нет пометок";
        if (marksIsEmpty) {
            if (anyMarksExists) {
                // Both conditions are needed: an empty list with marks in the database but no
                // filter applied keeps the plain caption.
                if (anyFilterApplied()) {
                    markHeaderText = "Нет пометок\r\n(сбросить фильтры)";
                    filterForMarksApplied = true;
                }
            }
        }
        if (noMarksCaptionText != null) {
            noMarksCaptionText.setText(markHeaderText);

            if (filterForMarksApplied) { // добавим просто заголовку обработчик нажатия для сброса фильтров
                noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The filter state is checked again at click time, because the listener
                        // stays attached until the next call to this method.
                        if (anyFilterApplied()) {
                            dropAllFiltersForMarks();
                        }
                    }
                });
            } else {
                noMarksCaptionText.setOnClickListener(null);
            }
        }
        if (noMarksCaptionTextInvisible != null) {
            noMarksCaptionTextInvisible.setText(markHeaderText);
        }

        if (marksListLayout != null) {
            marksListLayout.setVisibility(marksIsEmpty ? View.GONE : View.VISIBLE);
        }
        if (markFiltersLayout != null) {
            // The filters layout shares its space with the search panel, so it stays hidden while
            // searching whatever the list holds.
            if (searchPanelIsVisible) {
                markFiltersLayout.setVisibility(View.GONE);
            } else {
                if (!marksIsEmpty) {
                    markFiltersLayout.setVisibility(View.VISIBLE);
                } else {
                    markFiltersLayout.setVisibility(filterForMarksApplied ? View.GONE : View.VISIBLE);
                }
            }
        }

        if (noMarksScrollView != null) {
            noMarksScrollView.setVisibility(marksIsEmpty ? View.VISIBLE : View.GONE);

            if (marksIsEmpty) {
                if (noMarksReminderLayout != null) {
                    String showNoMarksReminderMessage = GlobalOptionsController.getOptionStringValue("marks_list_settings", "show_no_marks_reminder_message", "show", true);
                    boolean showNoMarksReminder = showNoMarksReminderMessage.equals("show");

                    noMarksReminderLayout.setVisibility(showNoMarksReminder == true && anyMarksExists == false ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    public void showSearchPanel() {
        setVisibilityToSearchPanel(true);
    }

    /**
     * Returns true when a session was running or a Search object exists; since the object is kept
     * after stop, the result stays true once any search has been created. Setting the session to
     * -1 makes later result messages from the stopped search be ignored. With clearAdapter the
     * list is emptied on the UI thread.
     */
    public boolean dropSearch(boolean clearAdapter) {
        boolean result = searchSessionNumber >= 0 || marksSearchObject != null;

        searchSessionNumber = -1;
        currentSearchPos = -1;
        showSearchIndicator(false);

        if (marksSearchObject != null) {
            marksSearchObject.stop();
        }

        if (clearAdapter == true) {
            if (markAdapter != null) {
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                    @Override
                    public void run() {
                        marks.clear();
                        if (markAdapter != null) {
                            markAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        return result;
    }

    /**
     * Empty text drops the search without clearing the list and, if a search existed, reloads the
     * full list. Other text empties the list and starts a new session whose results arrive through
     * doHandleMessage, so the list then holds search results only.
     */
    public void startSearch() {
        String searchFor = null;
        if (searchTextValue != null) {
            Editable editable = searchTextValue.getEditableText();
            if (editable != null) {
                searchFor = editable.toString();
            }
        }

        if (searchFor == null || searchFor.length() == 0) {
            if (dropSearch(false)) {
                reloadMarks(true /* withRefresh */);
            }

            invalidateSearchNumbers();

            return;
        }

        dropSearch(true);

        if (marksSearchObject == null) {
            // The search runs over the getAllActualMarks query built with -1 for both watermarks
            // and both filters, matching on the MRK_TEXT column.
            String tableNameToSearch = Tables.MARKS.getAllActualMarks(-1, -1, -1, -1, true);
            marksSearchObject = new Search(searchFor, tableNameToSearch, "MRK_TEXT", parentBaseActivity.getHandler(), SEARCH_RESULTS_CAPACITY,
                    new SearchOneResult() {

                        @Override
                        public Object createSearchResultObject(Cursor cursor) {
                            if (cursor != null) {
                                int markElId = cursor.getInt(0);
                                int markElTypeId = cursor.getInt(1);
                                int markIncrementId = cursor.getInt(2);
                                int markOrgId = cursor.getInt(5);
                                int markContactId = cursor.getInt(4);
                                int markDateCreated = cursor.getInt(7);
                                int markDateModified = cursor.getInt(8);
                                int markStatus = cursor.getInt(10);
                                int markColor = cursor.getInt(11);
                                int markReminderDate = cursor.getInt(12);
                                String markText = cursor.getString(13);
                                int markFolderId = cursor.getInt(14);

                                int markSendIncrementId = -1;
                                Element oneElement = Container.ensureElementByID(markOrgId, markContactId);

                                OneMarkItemClass markItemResult = new OneMarkItemClass(oneElement,
                                        markIncrementId,
                                        markText,
                                        markColor,
                                        markReminderDate,
                                        markStatus,
                                        markDateCreated,
                                        markDateModified,
                                        markSendIncrementId,
                                        markFolderId,
                                        false,
                                        false,
                                        markElId,
                                        markElTypeId
                                );

                                return markItemResult;
                            }

                            return null;
                        }
                    });
        } else {
            marksSearchObject.setSearchText(searchFor);
        }

        // The returned number is what doHandleMessage compares against the arg1 of result
        // messages.
        searchSessionNumber = marksSearchObject.start();

        showSearchIndicator(true);
    }

    /**
     * Shows the position label and the navigation arrows when the list has items and a position is
     * set. With 5 marks at position 0 the label reads 1 of 5, next is lit (5 - 0 > 1) and prev is
     * dark. At position 4, 5 - 4 is not above 1, so next turns dark and prev is lit.
     */
    public void invalidateSearchNumbers() {
        if (searchLayout == null) {
            return;
        }

        boolean haveCurPos = currentSearchPos >= 0;

        if (marks.size() > 0 && haveCurPos) {
            String marksNumberSvalue = String.valueOf(currentSearchPos + 1);
            String marksNumberStotalValue = String.valueOf(marks.size());

            currSearchPosText.setText(String.format("%s из %s", marksNumberSvalue, marksNumberStotalValue));
            FontController.setTextSizeToViewSmall(currSearchPosText);

            searchNavigationLayout.setVisibility(View.VISIBLE);

            if (searchCloseLayout != null) {

                // With the navigation shown, the close button moves to the top with 5 dp padding;
                // otherwise it is centred vertically without top padding.
                searchCloseLayout.setPadding(searchCloseLayout.getPaddingLeft(), FontController.getPixelsFromDP(5, ApplicationCustom.getAppContext()), 0, 0);
                searchCloseLayout.setGravity(Gravity.TOP);

            }

            boolean hasForward = false;
            boolean hasBackward = false;

            if (currentSearchPos >= 0) {
                if (marks.size() - currentSearchPos > 1) {
                    hasForward = true;
                }
            }
            hasBackward = currentSearchPos > 0;

            if (searchBtnNext != null) {
                int newResId = hasForward ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable d = ResImages.safeGetDrawableFromResById(parentBaseActivity, newResId);
                if (d != null) {
                    d = d.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(searchBtnNext, d);
                }
            }

            if (searchBtnPrev != null) {
                int newPrevResId = hasBackward ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable dPrev = ResImages.safeGetDrawableFromResById(parentBaseActivity, newPrevResId);
                if (dPrev != null) {
                    dPrev = dPrev.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(searchBtnPrev, dPrev);
                }
            }
        } else {
            searchNavigationLayout.setVisibility(View.GONE);

            if (searchCloseLayout != null) {
                searchCloseLayout.setPadding(searchCloseLayout.getPaddingLeft(), 0, 0, 0);
                searchCloseLayout.setGravity(Gravity.CENTER_VERTICAL);
            }

        }
    }

    /**
     * Returns true once the scroll has been posted to the list view. For example, at position 0
     * going backwards gives -1 and returns false. currentSearchPos and the label change inside the
     * posted runnable, after setSelection.
     */
    public boolean scrollToSearchRes(boolean backwards) {
        int itemsSize = marks.size();
        int curPos = currentSearchPos;
        if (curPos < 0 || itemsSize == 0) {
            return false;
        }
        int toPos = -1;

        if (backwards) {
            toPos = curPos - 1;
        } else {
            toPos = curPos + 1;
        }

        if (toPos >= 0 && toPos < itemsSize) {
            final int posToScrollTo = toPos;

            if (marksListView != null) {
                marksListView.post(new Runnable() {
                    public void run() {
                        if (marksListView != null) {
                            marksListView.setSelection(posToScrollTo);

                            currentSearchPos = posToScrollTo;

                            invalidateSearchNumbers();
                        }
                    }
                });
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The indicator turns a full circle around its centre every 2 seconds, repeating until hidden.
     */
    public void showSearchIndicator(boolean show) {
        if (searchProgressImg == null) {
            return;
        }

        if (show) {
            Animation rotate = new RotateAnimation(
                    0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000L);
            rotate.setRepeatCount(Animation.INFINITE);
            searchProgressImg.setAnimation(rotate);
            searchProgressImg.setVisibility(View.VISIBLE);
        } else {
            searchProgressImg.clearAnimation();
            searchProgressImg.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the panel flag so that change messages handled after stopping trigger reloads again.
     */
    public void doOnStop() {
        searchPanelIsVisible = false;
    }

    /**
     * Hiding the panel resets the search text and session, and reloads the full list if a search
     * existed.
     */
    public void doOnPause() {

        searchPanelIsVisible = false;

        hideSearchPanel();

    }

    /**
     * After doOnPause the panel flag is false, so a normal resume takes the full reload branch;
     * the other branch re-applies the visible panel, which clears its text and session.
     */
    public void doOnResume() {
        invalidateSearchAndFiltersPanelsHeight();

        if (searchPanelIsVisible == false) {
            reloadMarks(true);
        } else {
            setVisibilityToSearchPanel(searchPanelIsVisible);
        }
    }


    public void hideSearchPanel() {
        setVisibilityToSearchPanel(false);
    }

    /**
     * Measures the search panel's wanted height and gives the filters layout that height with
     * match-parent width, so both header panels take the same height. It runs once, and does
     * nothing if either layout is missing.
     */
    public void invalidateSearchAndFiltersPanelsHeight() {

        if (searchLayout == null || markFiltersLayout == null) {
            return;
        }

        if (searchAndFiltersPanelsHeightValidated) {
            return;
        }

        // need to update marks filters layout sizes
        searchLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int searchLayoutHeight = searchLayout.getMeasuredHeight();

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, searchLayoutHeight);

        markFiltersLayout.setLayoutParams(param);

        searchAndFiltersPanelsHeightValidated = true;
    }

    /**
     * Showing or hiding both reset the session, the position and the search text. Showing hides
     * the filters and opens the keyboard 100 ms later through the layout's queue. Hiding reloads
     * the full list when a search existed, otherwise only refreshes the empty state, and closes
     * the keyboard.
     */
    public void setVisibilityToSearchPanel(boolean value) {

        if (searchLayout == null) {
            return;
        }

        invalidateSearchAndFiltersPanelsHeight();

        searchPanelIsVisible = value;

        searchSessionNumber = -1;
        currentSearchPos = -1;
        showSearchIndicator(false);

        if (searchTextValue != null) {
            // This setText fires the text watcher, which runs startSearch with empty text before
            // the panel visibility changes below.
            searchTextValue.setText("");
        }

        searchLayout.setVisibility(searchPanelIsVisible ? View.VISIBLE : View.GONE);

        if (searchPanelIsVisible) {
            if (markFiltersLayout != null) {
                markFiltersLayout.setVisibility(View.GONE);
            }

            searchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchTextValue != null) {
                        BaseActivity.showSoftKeyboard(parentBaseActivity, searchTextValue);
                    }
                }
            }, 100L);

            invalidateSearchNumbers();
        } else {
            if (dropSearch(false)) {
                reloadMarks(true /* withRefresh */);
            } else {
                invalidateNoMarksLayout();
            }

            BaseActivity.hideSoftKeyboard(parentBaseActivity, searchTextValue);

        }
    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Returns v itself when it is the menu button. Otherwise it searches the subtree of each
     * ancestor, nearest first, and returns the first menu button found, or null.
     */
    public View getMarkMenuItem(View v) {
        if (v == null) {
            return null;
        }
        if (v.getId() == R.id.oneMarkMenuBtn) {
            return v;
        }

        ViewParent parent = v.getParent();
        while (parent != null) {
            if (parent instanceof View) {
                ImageView markMenuImg = ((View) parent).findViewById(R.id.oneMarkMenuBtn);
                if (markMenuImg != null) {
                    return markMenuImg;
                }
            }

            parent = parent.getParent();
        }
        return null;
    }


    /*
     * Получает статус напоминание для пометок во всех элементах
     */
    private int getMaxReminderStatusForElements() {
        // Returns -1 when no element waits or rings, 1 when a non-note element rings, and
        // otherwise 0 when a non-note element waits. For example, ringing notes alone plus one
        // waiting contact give 0.
        int maxValue = -1;

        if (Element.remindersWait.size() == 0 && Element.remindersRang.size() == 0) {
            return maxValue;
        }

        for (Element e : Element.remindersRang) {
            if (e != null) {
                if (!(e instanceof Element.NoteElement)) {
                    maxValue = 1; // Статус RINGED
                    break;
                }
            }
        }

        if (maxValue < 0) {
            for (Element e : Element.remindersWait) {
                if (e != null) {
                    if (!(e instanceof Element.NoteElement)) {
                        maxValue = 0; // Статус WAITED
                        break;
                    }
                }
            }
        }

        return maxValue;
    }

    /*
     * Устанавливает, если возможно, значение заголовка флагам в фильтрах
     */
    private void invalidateFilterImages(String flagResource, String reminderResource) {
        // Replaces the header image of the first record in each filter list and turns off its
        // animation. A null resource, left when a task was cancelled before computing it, keeps
        // the old image.
        if (flagsFilters != null) {
            if (flagsFilters.size() > 0) {
                if (flagResource != null) {
                    MarkFilterRecord flagF = flagsFilters.get(0);
                    flagF.needAnimationForHeader = false;
                    flagF.imgResourceForHeader = flagResource;

                    if (markFilterFlagsAdapter != null) {
                        markFilterFlagsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        if (reminderFilters != null) {
            if (reminderFilters.size() > 0) {
                if (reminderResource != null) {
                    MarkFilterRecord reminderF = reminderFilters.get(0);
                    reminderF.imgResourceForHeader = reminderResource;
                    reminderF.needAnimationForHeader = false;

                    if (markFilterReminderAdapter != null) {
                        markFilterReminderAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Recomputes only the two filter header images, without reloading marks. It uses the non-modal
     * job progress and has no cancel checks.
     */
    public static class invalidateFiltersAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private AttentionOnRepresentationController controller;

        private String flagRes;
        private String remindRes;

        @Override
        public boolean isVisualActivityValid() {
            return !(controller == null || BaseActivity.isActivityValid(controller.parentBaseActivity) == false);
        }

        public invalidateFiltersAsyncTask(AttentionOnRepresentationController controller) {
            this.controller = controller;
        }

        @Override
        protected void onPreExecute() {
            HardJobProgress.jobStarted(this);
        }

        private String getFlagResourceForFilter() {
            ArrayList<Integer> flags = new ArrayList<Integer>();
            flags.add(0);

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getAllMarkFlags());
                if (cur != null && cur.moveToFirst()) {
                    do {
                        int f = cur.getInt(0);
                        if (f > 0) {
                            flags.add(f);
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return ElementMarksRepresentationController.getFlagResourceValueForFilters(flags);
        }

        private String getReminderResourceForFilter() {
            ArrayList<Integer> reminders = new ArrayList<Integer>();
            reminders.add(0);

            Cursor cur = null;
            try {
                cur = DB.makeRawQuery(Tables.MARKS.getMinMaxRemindersForMarks());
                if (cur != null && cur.moveToFirst()) {
                    do {
                        int minValue = cur.getInt(0);
                        int maxValue = cur.getInt(1);
                        if (maxValue > 0) {
                            int currDT = (int) (System.currentTimeMillis() / 1000L);
                            if (maxValue <= currDT) {
                                reminders.add(2);
                            } else {
                                reminders.add(1);
                                if (minValue > 0) {
                                    if (minValue <= currDT) {
                                        reminders.add(2);
                                    }
                                }
                            }
                        }
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return ElementMarksRepresentationController.getAlarmResourceValueForFilters(reminders);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) {
                return null;
            }

            flagRes = getFlagResourceForFilter();
            remindRes = getReminderResourceForFilter();

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                if (!isVisualActivityValid()) {
                    return;
                }

                controller.invalidateFilterImages(flagRes, remindRes);
            } finally {
                HardJobProgress.jobDone(this);
            }
        }
    }


    /**
     * Sorts a copy of the current marks in the background and swaps the sorted copy into the
     * shared list under a lock on that list.
     */
    public static class sortMarksElementAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private AttentionOnRepresentationController controller;
        private ArrayList<OneMarkItemClass> ownMarks = new ArrayList<OneMarkItemClass>();

        public sortMarksElementAsyncTask(final AttentionOnRepresentationController controller) {
            super();
            this.controller = controller;
            //  копирование пометок
            if (this.controller.marks != null) {
                this.ownMarks.addAll(this.controller.marks);
            }
        }

        @Override
        public boolean isVisualActivityValid() {
            return !(controller == null || BaseActivity.isActivityValid(controller.parentBaseActivity) == false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) {
                return null;
            }

            // сортировка
            Collections.sort(ownMarks, new ElementMarksRepresentationController.MarksItemsComparator());

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (!isVisualActivityValid()) {
                return;
            }

            if (controller.marks != null) {
                synchronized (controller.marks) {
                    controller.marks.clear();
                    controller.marks.addAll(ownMarks);
                }
            }

            if (controller.markAdapter != null) {
                controller.markAdapter.notifyDataSetChanged();
            }

        }

    }


    /**
     * Passes null and the value 3 to the notification interface, if one was given.
     */
    public void ownAddMyNotificationInfoToList() {
        if (addMyNotificationInfoToListInterface != null) {
            addMyNotificationInfoToListInterface.doAddMyNotificationInfoToList(null, 3);
        }
    }

    /**
     * When the intent asks to open reminders and expired reminders exist, reminder position 2 is
     * selected without the lock, so the listener applies it and reloads if the value differs.
     * Every non-null intent then refreshes the filter header images.
     */
    public void doOnNewIntent(Intent intent) {
        if (intent != null) {
            boolean needToShowActiveReminders;
            needToShowActiveReminders = BundleIntentUtils.getParamFromIntent(intent, "marks_try_open_reminder", false);
            if (needToShowActiveReminders) {

                if (markReminderFilterSpinner != null) {

                    if (Element.expiredMarkRemindersTotalCount > 0) {

                        markReminderFilterSpinner.setSelection(2);    // 2 это пункты активные напоминания
                    }
                }
            }

            // Построение фильтров для меню
            (new Runnable() {
                @Override
                public void run() {
                    (new invalidateFiltersAsyncTask(AttentionOnRepresentationController.this)).execute();
                }
            }).run();
        }
    }

    public void doOnStart() {
    }

    /*
     * Прокручиваем на переданную по номеру созданию пометку
     */
    private void scrollToMark(int incrementIdToScroll) {

        // id пометки должно быть больше 0
        if (incrementIdToScroll <= 0) {
            return;
        }

        // Called after a refreshed full load has replaced the list, so the search runs over the
        // newly loaded marks.
        if (marks.size() == 0) {
            return;
        }

        // номер строки с пометкой
        int positionInWhole = -1;

        // Finds the first row with this id; for example, id 12 at index 4 scrolls the list to row
        // 4, and an id that is not found leaves the scroll position unchanged.
        for (int i = 0; i < marks.size(); i++) {

            OneMarkItemClass oneItem = marks.get(i);

            if (oneItem != null && oneItem.incrementId == incrementIdToScroll) {
                positionInWhole = i;
                break;
            }
        }

        // пометка не найдена
        if (positionInWhole < 0) {
            return;
        }

        if (marksListView != null) {
            marksListView.setSelection(positionInWhole);
        }
    }


    /**
     * Устанавливаем все фильтры в положение для того что бы отображалось "все" если вдруг какойто из фильтров что то скрывает от пользователя.
     */
    private void changeFiltersForMarkToBeVisible(int markID) {

        // фильтры относятся вообще к каким то уведомлениям?
        if (reminderFilterValue == 0 && flagFilterValue == 0) {
            return;
        }

        if (markID < 0) {
            return;
        }

        // читаем флаг и напоминание пометки
        Cursor cursor = null;

        // Reads the edited mark's flag and reminder date and converts the date to a reminder code:
        // 0 with no reminder, 2 when due, and 1 when still ahead. With now at 1000, a reminder at
        // 900 gives 2. No row for the mark leaves the filters as they are.
        int flagValue = -1;
        int reminderValue = -1;
        boolean flagGeneralReminderValue = false;

        try {

            cursor = DB.makeRawQuery(Tables.MARKS.getActualMarkInfo(markID, elId, catId));
            if (cursor != null && cursor.moveToFirst()) {
                flagValue = cursor.getInt(11);
                int markDateReminder = cursor.getInt(12);

                if (markDateReminder > 0) {

                    int maxValue = (int) (System.currentTimeMillis() / 1000L);

                    if (markDateReminder <= maxValue) {
                        reminderValue = 2;
                    } else {
                        reminderValue = 1;
                    }

                } else {
                    reminderValue = 0;
                }

                flagGeneralReminderValue = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!flagGeneralReminderValue) {
            return;
        }

        // For example, with the flag filter at 2 and the reminder filter at 0, a mark with flag 4
        // differs, so both filters reset to 0 and the full list reloads scrolled to the mark. The
        // stored values are zeroed first, so a late spinner callback finds no change.
        if (flagValue != flagFilterValue || reminderValue != reminderFilterValue) {

            // обновляем фильтры
            flagFilterValue = 0;
            reminderFilterValue = 0;

            lockFlagFilter = true;
            try {
                markFlagFilterSpinner.setSelection(0);
            } finally {
                lockFlagFilter = false;
            }

            lockReminderFilter = true;
            try {
                // reminderFilterValue is 0 at this point, so this selects the first reminder
                // record.
                markReminderFilterSpinner.setSelection(reminderFilterValue);
            } finally {
                lockReminderFilter = false;
            }

            reloadMarks(true, markID);
        }

    }
}
