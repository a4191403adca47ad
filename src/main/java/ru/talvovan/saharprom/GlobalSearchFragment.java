/*
 * Runs a search screen with four modes chosen by the searchType argument and shows either the
 * stored query history or the current results in the same area. runSearch turns the typed text
 * into request parameters. Mode 3 searches locally stored marks through a reusable Search object,
 * whose results come back as messages to handleMessage and are matched by session number. The
 * other modes send an HTTP GET through httpGetGlobalSearchTask, which parses the JSON reply in the
 * background and hands rows to showSearchResult. The adapters, the lists behind them and the
 * avatar maps are shared fields, so results are copied into the existing lists instead of
 * replacing them. onCreateView must run first, since it builds every view once through
 * initAllViews.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.ElementMarksRepresentationController;
import ru.talvovan.saharprom.controllers.GlobalSearchRepresentationController;
import ru.talvovan.saharprom.db.HotWords;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.GlobalSearchItemClass;
import ru.talvovan.saharprom.listadapters.GlobalSearchListAdapter;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.Search;
import ru.talvovan.saharprom.utils.SearchOneResult;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Implements Handler.Callback so that mark search results and catalog or download messages arrive
 * in handleMessage, and View.OnClickListener so that the search button and search icon start a
 * search.
 */
public class GlobalSearchFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

    /**
     * Passed to the Search constructor as its capacity, so it only affects mark searches (mode 3).
     */
    public static final int
        SEARCH_RESULTS_CAPACITY = 10
            ;

    private android.view.ViewGroup initialContainer = null;

    /**
     * The history list and the results list occupy the same place; showResults makes exactly one
     * of them visible, and showNothingFoundLayout(true, ...) hides both.
     */
    private ListView queriesHistoryListView = null;
    private ListView currentSearchResultsListView = null;
    private RelativeLayout nothingFoundLayout = null;
    private TextView nothingFoundCaption = null;

    private EditText searchTextValue = null;

    /**
     * Each adapter keeps a reference to these lists, so showResults clears and refills them in
     * place instead of assigning new lists; a new list object would not reach the adapter.
     */
    private ArrayList<GlobalSearchItemClass> queriesHistoryItems = new ArrayList<GlobalSearchItemClass>();
    private ArrayList<GlobalSearchItemClass> currentSearchItems = new ArrayList<GlobalSearchItemClass>();

    /**
     * historyAdapter is always built in initAllViews; currentSearchAdapter is built only when
     * searchType is not 3, so it stays null in mark mode.
     */
    private GlobalSearchListAdapter
            historyAdapter = null,
            currentSearchAdapter = null;

    /**
     * The three check boxes are looked up only when searchType is 0; in every other mode they
     * remain null, which is why each reader checks them for null first.
     */
    private HorizontalScrollView checkboxScroll = null;
    private CheckBox firstCheckBox = null,
            secondCheckBox = null,
            thirdCheckBox = null
            ;

    /**
     * Backing list of markSearchAdapter in mark mode; a mark that is deleted from its popup menu
     * is also removed here so the row disappears at once.
     */
    private ArrayList<OneMarkItemClass> foundMarks = new ArrayList<OneMarkItemClass>();
    private MarksListAdapter markSearchAdapter = null;

    /**
     * Holds the value returned by marksSearchObject.start(); handleMessage drops any result
     * message whose arg1 differs, so rows from an earlier, stopped search never overwrite newer
     * ones.
     */
    private int markSearchSessionNumber = -1;

    private int markCurrentSearchPos = -1;

    /**
     * Created on the first mark search and reused afterwards with a new text through
     * setSearchText; stop() is called on it before each new search.
     */
    private Search marksSearchObject = null;

    /**
     * Text of the current marks search, given to every mark that the row factory builds.
     */
    private volatile String marksSearchText = null;

    /**
     * Avatar cache keyed by a string element key, shared with both GlobalSearchListAdapter
     * instances; it is cleared for every new result set, and a finished download removes its entry
     * so the row loads the picture again.
     */
    private HashMap<String, Drawable> searchAvatars = new HashMap<String, Drawable>();
    /**
     * Maps an element to its avatar cache key, so a download message that carries an Element
     * instead of a key can still find the entry to drop.
     */
    private HashMap<Element, String> searchElementsWithAvatars = new HashMap<Element, String>();

    @Override
    public void onClick(View v) {
        // The clickable layout and the image beside it both start the same search; any other view
        // id is ignored.
        if (v != null) {
            int id = v.getId();
            {
                if (id == R.id.fragmentGlobalSearchBtnSearch || id == R.id.fragmentGlobalSearchImgSearch) {
                    doSearch();
                }
            }
        }
    }

    /**
     * A missing text field yields null, which getSearchParams turns into an empty string, so
     * runSearch shows the history instead of searching.
     */
    private void doSearch() {
        String searchText = (searchTextValue != null) ? searchTextValue.getText().toString() : null;
        runSearch(searchText);
    }

    /**
     * Branches in this class use 0 (request mode subjects plus the check box row), 1 (messages,
     * opening OtherUserActivity), 2 (walls, opening a forum) and 3 (local marks); -1 is the value
     * when no argument was given. It is public because httpGetGlobalSearchTask reads it while
     * parsing.
     */
    public int searchType = -1;

    /**
     * A non-null value means a search should run once automatically; the runnable posted by
     * initiateSearchIfPossible sets it back to null before searching so it does not repeat.
     */
    private String startSearchString = null;
    private Element startDefaultElement = null;

    /**
     * Check box state as three ";"-terminated flags such as "1;0;1;"; initAllViews parses it and
     * getCurrentCheckboxString produces the same format for saved state.
     */
    private String checkBoxString = "";

    /**
     * The same four keys are written by newInstance and doSaveStateToBundle and read by
     * initAllViews and doUseParamsFromBundle, so arguments and saved state round-trip through one
     * format.
     */
    public static final String SEARCH_FRAGMENT_TYPE = "search_fragment_type",
            SEARCH_FRAGMENT_SEARCH_STRING = "search_fragment_search_string",
            SEARCH_FRAGMENT_CHECKBOX_STRING = "search_fragment_checkbox_string",
            SEARCH_FRAGMENT_DEFAULT_ELEMENT = "SEARCH_FRAGMENT_DEFAULT_ELEMENT";

    /**
     * Makes initAllViews run only once per inflated view; onCreateView resets it to false just
     * before inflating a new view.
     */
    private boolean viewsReady = false;

    /**
     * Called from the HTTP task on success. The avatar maps are emptied first because the keys of
     * the previous results no longer apply, and the rows are copied into a new list before
     * showResults copies them again into currentSearchItems.
     */
    public void showSearchResult(ArrayList<GlobalSearchItemClass> searchResult, boolean useMainThread) {
        searchAvatars.clear();
        searchElementsWithAvatars.clear();

        ArrayList<GlobalSearchItemClass> newItems = new ArrayList<GlobalSearchItemClass>();

        if (searchResult != null) {
            newItems.addAll(searchResult);
        }

        showResults(true, true, useMainThread, newItems, foundMarks);
        // Runs after showResults has made the results list visible; for a null or empty result it
        // then hides both lists and shows the nothing-found layout, e.g. an empty data array in
        // the reply shows only the caption.
        showNothingFoundLayout((searchResult == null) || (searchResult.size() == 0), "");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the tab and action bar for this fragment's tag before a possible automatic
        // search.
        invalidateTab(getTag());
        invalidateActionBar();

        initiateSearchIfPossible();
    }

    /**
     * Requires both a pending start string and a built text field; the work is posted to the text
     * field's queue so that it runs after the current lifecycle callback returns, and it reads the
     * text field, not startSearchString, because initAllViews already put that string into the
     * field.
     */
    private void initiateSearchIfPossible() {
        if ((startSearchString != null) && (searchTextValue != null)) {
            searchTextValue.post(new Runnable() {
                @Override
                public void run() {
                    startSearchString = null;
                    doSearch();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateTab(getTag());
        invalidateActionBar();

        if (searchTextValue != null) {
            if (getParentBaseActivity() != null) {
                // The keyboard is requested 300 ms later instead of immediately, and the parent
                // activity is fetched again inside the runnable because it is read at run time.
                searchTextValue.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.showSoftKeyboard(getParentBaseActivity(), searchTextValue);
                    }
                }, 300);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Arguments are read before the check boxes are configured because searchType decides whether
     * the panel exists; every view looked up here must be present in fragment_global_search_tab,
     * since the results are used without null checks.
     */
    public void initAllViews(View someView, Bundle savedInstanceState) {
        if (viewsReady) {
            return;
        }
        if (someView == null) {
            return;
        }

        queriesHistoryListView = (ListView)someView.findViewById(R.id.fragmentGlobalSearchLastQueriesListView);
        currentSearchResultsListView = (ListView)someView.findViewById(R.id.fragmentGlobalSearchCurrentSearchListView);

        checkboxScroll = (HorizontalScrollView)someView.findViewById(R.id.fragmentGlobalSearchCBScroll);
        checkboxScroll.setScrollbarFadingEnabled(false);
        checkboxScroll.setHorizontalScrollBarEnabled(true);

        String searchString = "";

        checkBoxString = "";
        startSearchString = null;
        startDefaultElement = null;

        // Saved state takes the place of the start arguments when getStartArguments finds it;
        // without either, searchType stays -1 and all strings stay empty.
        Bundle params = getStartArguments(savedInstanceState);

        if (params != null) {
            searchType = BundleIntentUtils.getParamFromBundle(params, SEARCH_FRAGMENT_TYPE, -1);
            searchString = BundleIntentUtils.getParamFromBundle(params, SEARCH_FRAGMENT_SEARCH_STRING, "");
            checkBoxString = BundleIntentUtils.getParamFromBundle(params, SEARCH_FRAGMENT_CHECKBOX_STRING, "");
            String sampleElementStr = BundleIntentUtils.getParamFromBundle(params, SEARCH_FRAGMENT_DEFAULT_ELEMENT, "");
            // A string that does not parse into a valid element id leaves startDefaultElement
            // null; a valid one is resolved through Container.ensureElementByID.
            Element.ID elementID = Element.getElementIDFromStr(sampleElementStr);
            if (Element.isElementIDValid(elementID)) {
                startDefaultElement = Container.ensureElementByID(elementID.elID, elementID.catID);
            }
        }

        // An empty search string schedules no automatic search, so the screen opens on the
        // history.
        if (searchString.length() > 0) {
            startSearchString = searchString;
        }

        boolean needToShowSearchPanel = (searchType == 0);

        if (needToShowSearchPanel) {
            firstCheckBox = (CheckBox)someView.findViewById(R.id.fragmentGlobalSearchFirstCheckBox);
            secondCheckBox = (CheckBox)someView.findViewById(R.id.fragmentGlobalSearchSecondCheckBox);
            thirdCheckBox = (CheckBox)someView.findViewById(R.id.fragmentGlobalSearchThirdCheckBox);

            // The captions switch on the same two MarketAppInfo checks that
            // getTypesForSearchFromCheckBoxes uses to send "fired" or "company" for the second
            // box, so each label matches the type it requests.
            firstCheckBox.setText(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() ? "Сотрудники" : "Пользователи");
            secondCheckBox.setText(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() ? "Бывшие" : "Организации");
            thirdCheckBox.setText(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() ? "Группы" : "Сообщества");

            firstCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            secondCheckBox.setTextColor(Color.parseColor("#FFFFFF"));
            thirdCheckBox.setTextColor(Color.parseColor("#FFFFFF"));

            FontController.setDefaultTypefaceToView(firstCheckBox, getParentBaseActivity());
            FontController.setTextSizeToViewSmall(firstCheckBox);
            FontController.setDefaultTypefaceToView(secondCheckBox, getParentBaseActivity());
            FontController.setTextSizeToViewSmall(secondCheckBox);
            FontController.setDefaultTypefaceToView(thirdCheckBox, getParentBaseActivity());
            FontController.setTextSizeToViewSmall(thirdCheckBox);

            // Default state without a saved string: in the organization variants the first and
            // third boxes are checked, otherwise all three are unchecked; the second box always
            // starts unchecked.
            boolean firstChecked = MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp();
            boolean secondChecked = false;
            boolean thirdChecked = MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp();

            // Each cutIntBefore(";", 0) consumes the next number before ";", with 0 when it is
            // missing; for "1;0;1;" the boxes become checked, unchecked, checked, and for "1;"
            // only the first is checked.
            if (checkBoxString.length() > 0) {
                StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(checkBoxString);
                firstChecked = (1 == sp.cutIntBefore(";", 0));
                secondChecked = (1 == sp.cutIntBefore(";", 0));
                thirdChecked = (1 == sp.cutIntBefore(";", 0));
            }

            firstCheckBox.setChecked(firstChecked);
            secondCheckBox.setChecked(secondChecked);
            thirdCheckBox.setChecked(thirdChecked);
        }


        // The check box row is hidden in every mode except 0, so the null check boxes of other
        // modes are never shown.
        checkboxScroll.setVisibility(needToShowSearchPanel ? View.VISIBLE : View.GONE);

        // Both lists get the same setup: no transcript auto-scroll, no dividers, permanently
        // visible scrollbars, a fixed background and selection highlighting removed.
        queriesHistoryListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        queriesHistoryListView.setDivider(null);
        queriesHistoryListView.setScrollbarFadingEnabled(false);
        queriesHistoryListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewDecorator.removeListViewSelect(queriesHistoryListView, getParentBaseActivity(), true);

        currentSearchResultsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        currentSearchResultsListView.setDivider(null);
        currentSearchResultsListView.setScrollbarFadingEnabled(false);
        currentSearchResultsListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewDecorator.removeListViewSelect(currentSearchResultsListView, getParentBaseActivity(), true);

        LinearLayout btnSearch = (LinearLayout)someView.findViewById(R.id.fragmentGlobalSearchBtnSearch);
        ImageView imgSearch = (ImageView) someView.findViewById(R.id.fragmentGlobalSearchImgSearch);
        btnSearch.setOnClickListener(this);
        imgSearch.setOnClickListener(this);

        // The field starts with the requested text and the cursor at its end; single-line mode
        // keeps the query to one line.
        searchTextValue = (EditText)someView.findViewById(R.id.fragmentGlobalSearchSearchText);
        OldCompat.setBackground(searchTextValue,null);
        FontController.setTextSizeToViewMedium(searchTextValue);
        searchTextValue.setText(searchString);
        searchTextValue.setSelection(searchString.length());
        searchTextValue.setSingleLine(true);

        nothingFoundLayout = (RelativeLayout)someView.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundLayout);
        nothingFoundCaption = (TextView)someView.findViewById(R.id.fragmentGlobalSearchCurrentSearchNothingFoundCaption);
        FontController.setTextSizeToViewMedium(nothingFoundCaption);

        // Starts hidden; it is shown only after a search returns nothing.
        showNothingFoundLayout(false, "");

        // Attached only to the results adapter for non-mark modes;
        // showInfoForElementFromSearchItem ignores history rows, so only result rows open element
        // info.
        View.OnClickListener elementClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    final GlobalSearchItemClass gsic = (GlobalSearchItemClass) v.getTag();
                    showInfoForElementFromSearchItem(gsic);
                }
            }
        };

        // Shared by both GlobalSearchListAdapter instances: a history row refills the text field
        // and reruns its query, the history header row does nothing, and a result row acts
        // according to searchType. It reads the row's data from the view tag set by the adapter.
        View.OnClickListener queryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v != null) {
                    GlobalSearchItemClass gsic = (GlobalSearchItemClass)v.getTag();
                    if (gsic != null) {
                        if (gsic.isHistoryResult) {
                            if (!gsic.isHistoryStartCaption) {
                                String query = gsic.captionValue;
                                if (searchTextValue != null) {
                                    searchTextValue.setText(query);
                                    if (query != null) {
                                        searchTextValue.setSelection(query.length());
                                    }
                                }
                                runSearch(query);
                            }
                        } else {

                            if (searchType == 0) {
                                showInfoForElementFromSearchItem(gsic);
                            } else if (searchType == 1) {
                                // The element string passed to OtherUserActivity is built with
                                // category 2 and the row's element id, along with the search word
                                // so that screen can start a search of its own.
                                int elID = gsic.resultElId;
                                Intent intent = new Intent(getActivity(), OtherUserActivity.class);
                                BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(2, elID));
                                BundleIntentUtils.putParamToIntent(intent, "user_activity", StringEx.safeGetStringFromRes(GlobalSearchFragment.this, R.string.action_messages_with_user));
                                BundleIntentUtils.putParamToIntent(intent, "start_search_string", gsic.searchWord);
                                BundleIntentUtils.putParamToIntent(intent, "from_default", true);

                                BaseActivity.safeStartIntent(getActivity(), intent,
                                        String.format("gsf:glob_search user_msgs u=%s w=%s", elID, StringEx.strDef(gsic.searchWord, "(null)")));
                            } else if (searchType == 2) {
                                int catID = gsic.resultCatId;
                                int elID = gsic.resultElId;
                                String searchString = gsic.searchWord;

                                // getForumIntent can return null, in which case the click does
                                // nothing.
                                Intent intent = BaseActivity.getForumIntent(getActivity(), elID, catID, true, searchString);
                                if (intent != null) {
                                    BaseActivity.safeStartIntent(getActivity(), intent,
                                            String.format("gsf:glob_search forum %d:%d t=%s", elID, catID, StringEx.strDef(gsic.searchWord, "(null)")));
                                }
                            }
                        }

                    }
                }

            }
        };

        // The history adapter gets no element click listener, so its rows only react through
        // queryClickListener.
        historyAdapter = new GlobalSearchListAdapter(getParentBaseActivity(),
                queriesHistoryItems,
                queryClickListener,
                null,
                searchAvatars,
                searchElementsWithAvatars);

        queriesHistoryListView.setAdapter(historyAdapter);

        // In mark mode the results list is driven by MarksListAdapter over foundMarks; in every
        // other mode by GlobalSearchListAdapter over currentSearchItems. Only one of
        // markSearchAdapter and currentSearchAdapter is ever created.
        if (searchType == 3) {

            // Declared final so the long-click listener below can call it too; folder rows and
            // navigation folder rows get no popup menu.
            final View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        final OneMarkItemClass omic = (OneMarkItemClass) v.getTag();
                        if ((omic != null) && (!omic.isFolder) && (!omic.isNavigationFolder)) {
                            final PopupMenu actionMenu = new PopupMenu(getParentBaseActivity(), v, Gravity.LEFT);
                            MenuInflater inflater = actionMenu.getMenuInflater();
                            inflater.inflate(R.menu.one_mark_menu, actionMenu.getMenu());

                            FontController.setTextSizeToMenuItems(actionMenu.getMenu(), getParentBaseActivity());

                            actionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (item != null) {
                                        switch (item.getItemId()) {
                                            case R.id.action_mark_change:
                                                Element el = omic.correspondingElement;
                                                if (el != null) {
                                                    int elementID = el.getId();
                                                    int catID = el.getCatId();

                                                    ElementMarksRepresentationController.showMarkEditActivity(getParentBaseActivity(), omic, elementID, catID, "emrc_popup:change_mark");
                                                }
                                                break;
                                            case R.id.action_mark_delete: {
                                                // A delete asks for confirmation first; only result
                                                // 2 removes the mark, both through MarksSubscriber
                                                // and from foundMarks, so the row goes away without
                                                // waiting for a new search.
                                                final DialogInfo dlgUnsubs = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
                                                DialogActivity.showDialogForActivity(getParentBaseActivity(), dlgUnsubs, new DialogInfo.IDialogResult() {
                                                    @Override
                                                    public void onDialogResult(DialogInfo dlgInfo, int dialogRes) {
                                                        if (dialogRes == 2) {
                                                            MarksSubscriber.uiRemoveMark(omic.correspondingElement, omic.incrementId);
                                                            if (foundMarks != null) {
                                                                foundMarks.remove(omic);
                                                                if (markSearchAdapter != null) {
                                                                    markSearchAdapter.notifyDataSetChanged();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }, false);
                                                break;
                                            }
                                            case R.id.action_mark_go_to_folder: {
                                                ElementMarksRepresentationController.goToMarkFolder(getParentBaseActivity(), omic);
                                                break;
                                            }
                                            default: {
                                            }
                                        }

                                    }
                                    // Every menu click, including ids not handled by the switch,
                                    // is reported as consumed.
                                    return true;
                                }
                            });
                            actionMenu.show();
                        }
                    }
                }
            };

            markSearchAdapter = new MarksListAdapter(
                    getParentBaseActivity(),
                    foundMarks,
                    menuButtonClickListener,
                    new MarksListAdapter.MarkItemClickListener() {
                        @Override
                        public void MarkItemClicked(OneMarkItemClass omic) {
                            // Opens the mark editor only when the mark has an element with both
                            // ids at least 0; the current search text is passed along with the
                            // mark fields so the editor receives it too.
                            if (omic != null) {
                                int catID = -1;
                                int elementID = -1;
                                if (omic.correspondingElement != null) {
                                    elementID = omic.correspondingElement.getId();
                                    catID = omic.correspondingElement.getCatId();
                                }
                                if ((elementID >= 0) && (catID >= 0)) {
                                    Intent intent = new Intent(getParentBaseActivity(), MarkEditActivity.class);
                                    BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(catID, elementID));

                                    BundleIntentUtils.putParamToIntent(intent, "mark_ser_id", omic.serId);
                                    BundleIntentUtils.putParamToIntent(intent, "mark_num_id", omic.numId);
                                    BundleIntentUtils.putParamToIntent(intent, "mark_increment_id", omic.incrementId);
                                    BundleIntentUtils.putParamToIntent(intent, "mark_flag", omic.markColor);
                                    BundleIntentUtils.putParamToIntent(intent, "mark_reminder", omic.markReminderDate);
                                    BundleIntentUtils.putParamToIntent(intent, "mark_date_modify", omic.dateModified);
                                    BundleIntentUtils.putParamToIntent(intent, "mark_text", omic.markText);

                                    BundleIntentUtils.putParamToIntent(intent, "mark_search_text", omic.searchString);

                                    // The description string goes to safeStartIntent together with
                                    // the intent and records which element and mark the launch was
                                    // for.
                                    String callerBriefDescr = String.format("gsf:global_search:mark e=%d:%d inc=%d", catID, elementID, omic.incrementId);
                                    BaseActivity.safeStartIntent(GlobalSearchFragment.this, intent, callerBriefDescr);
                                }
                            }
                        }
                    },
                    null,
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press looks up the row's menu button and feeds it to the menu
                            // listener, so the popup appears anchored to that button; the press is
                            // consumed even when no button is found.
                            if (v != null) {
                                ImageView btn = null;
                                try {
                                    btn = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
                                } catch (Exception e) {
                                }
                                if (btn != null) {
                                    menuButtonClickListener.onClick(btn);
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    },
                    null,
                    this
            );
            currentSearchResultsListView.setAdapter(markSearchAdapter);
        } else {
            currentSearchAdapter = new GlobalSearchListAdapter(getParentBaseActivity(),
                    currentSearchItems,
                    queryClickListener,
                    elementClickListener,
                    searchAvatars,
                    searchElementsWithAvatars);

            currentSearchResultsListView.setAdapter(currentSearchAdapter);
        }

        // Fills the history list before the first search so the screen never opens empty; focus
        // then goes to the text field.
        showHistory();

        searchTextValue.requestFocus();

        viewsReady = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long methodStartTimeTC = RVS.logLoadTest("GSF.onActivityCreated>", 0);
        RVS.logLoadTest("GSF.onActivityCreated<", methodStartTimeTC);
    }


    /**
     * The view is inflated only once and kept by setTotalView; later calls return the same view
     * after invalidateTotalView, and viewsReady is cleared first so initAllViews builds the new
     * view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getTotalView() == null) {
            initialContainer = container;
            View someView = inflater.inflate(R.layout.fragment_global_search_tab, container, false);
            viewsReady = false;
            setTotalView(someView);
            initAllViews(someView, savedInstanceState);
        } else {
            invalidateTotalView();
        }

        return getTotalView();

    }

    /**
     * Always replaces the history through the UI thread and scrolls it to the top; foundMarks is
     * passed only because showResults needs a marks argument, and the history branch does not use
     * it.
     */
    public void showHistory() {
        showResults(false, true, true, getHistoryQueries(), foundMarks);
    }

    /**
     * The local searchType is the group name for the current mode, used to choose which stored
     * words to load; the rows themselves carry the numeric mode. With two stored words the result
     * has three rows: the header with isHistoryStartCaption set, then the two queries. No words
     * gives an empty list with no header.
     */
    public ArrayList<GlobalSearchItemClass> getHistoryQueries() {
        ArrayList<GlobalSearchItemClass> res = new ArrayList<GlobalSearchItemClass>();
        ArrayList<String> query = new ArrayList<String>();
        String searchType = GlobalSearchRepresentationController.getGroupNameForSearchType(this.searchType);
        HotWords.fillHotWordList(searchType, query, 0);
        if (query.size() > 0) {
            String s = "История поисковых запросов:";
            res.add(new GlobalSearchItemClass(true, true, s, "", "", -1, -1, this.searchType, -1, null));
        }
        for (int i = 0; i < query.size(); i++) {
            res.add(new GlobalSearchItemClass(true, false, query.get(i), "", "", -1, -1, this.searchType, -1, null));
        }
        return res;
    }

    /**
     * Visibility is switched at once on the calling thread, while the list contents are replaced
     * on the UI thread with an adapter refresh when clearBekenAddons is true; when it is false the
     * lists are refilled directly and no adapter is notified. Nothing happens before both list
     * views exist.
     */
    public void showResults(boolean isSearchResults, boolean clearBekenAddons, final boolean scrollToStart, final ArrayList<GlobalSearchItemClass> items, final ArrayList<OneMarkItemClass> marksItems) {

        if ((queriesHistoryListView == null) || (currentSearchResultsListView == null)) {
            return;
        }

        if (!isSearchResults) {

            currentSearchResultsListView.setVisibility(View.GONE);
            queriesHistoryListView.setVisibility(View.VISIBLE);
            if (clearBekenAddons) {
                BaseActivity.safeRunOnUiThread(this, new Runnable() {
                    @Override
                    public void run() {
                        queriesHistoryItems.clear();
                        queriesHistoryItems.addAll(items);
                        if (historyAdapter != null) {
                            historyAdapter.notifyDataSetChanged();
                        }
                        if (scrollToStart) {
                            queriesHistoryListView.setSelection(0);
                        }
                    }
                });
            } else {
                queriesHistoryItems.clear();
                queriesHistoryItems.addAll(items);
            }

        } else {

            queriesHistoryListView.setVisibility(View.GONE);
            currentSearchResultsListView.setVisibility(View.VISIBLE);

            if (clearBekenAddons) {
                BaseActivity.safeRunOnUiThread(this, new Runnable() {
                    @Override
                    public void run() {
                        // Which list is refilled depends on searchType, not on which argument
                        // holds data: mark mode copies marksItems into foundMarks, and every other
                        // mode copies items into currentSearchItems.
                        if (searchType == 3) {
                            foundMarks.clear();
                            foundMarks.addAll(marksItems);
                            if (markSearchAdapter != null) {
                                markSearchAdapter.notifyDataSetChanged();
                            }
                        } else {
                            currentSearchItems.clear();
                            currentSearchItems.addAll(items);
                            if (currentSearchAdapter != null) {
                                currentSearchAdapter.notifyDataSetChanged();
                            }
                        }

                        if (scrollToStart) {
                            currentSearchResultsListView.setSelection(0);
                        }
                    }
                });
            } else {
                if (searchType == 3) {
                    foundMarks.clear();
                    foundMarks.addAll(marksItems);
                } else {
                    currentSearchItems.clear();
                    currentSearchItems.addAll(items);
                }
            }

        }
    }

    /**
     * Returns an empty string for null or empty text, which callers treat as "show history".
     * Example for mode 0, text "tea cup" and types "&types=user,group":
     * "&word=tea+cup&mode=subjects&types=user,group". Mode -1 gets only the word and types parts,
     * and an encoding failure also yields an empty string.
     */
    public static String getSearchParams(String searchString, int type, String typesForSearch) {
        if ((searchString == null) || (searchString.length() == 0)) {
            return "";
        }

        // marks are searched locally by the raw text
        if (type == 3) {
            return searchString;
        }

        String res = "";
        try {
            res += ("&word=" + (URLEncoder.encode(searchString, "utf-8")));
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("GSEARCH", "getSearchParams error " + e.getMessage());
            return "";
        }

        if (0 == type) {
            res += "&mode=subjects";
        } else if (1 == type) {
            res += "&mode=messages";
        } else if (2 == type) {
            res += "&mode=walls";
        }

        if ((typesForSearch != null) && (typesForSearch.length() > 0)) {
            res += typesForSearch;
        }

        return res;

    }


    /**
     * Joins values with commas and skips null or empty ones; starting from null, adding "user"
     * gives "user" and then adding "group" gives "user,group".
     */
    public String addToRes(String res, String val) {
        res = StringEx.strDef(res, "");
        if ((val != null) && (val.length() > 0)) {
            if (res.length() > 0) {
                res = res + "," + val;
            } else {
                res = val;
            }
        }
        return res;
    }


    /**
     * Only mode 0 produces a value; with no box checked the result is empty and the request
     * carries no types parameter at all.
     */
    public String getTypesForSearchFromCheckBoxes() {
         String typesForSearch = "";
         String res = "";

         if (searchType == 0) {
             if ((firstCheckBox != null) && firstCheckBox.isChecked()) {
                 res = addToRes(res, "user");
             }
             if ((secondCheckBox != null) && secondCheckBox.isChecked()) {
                if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()) {
                    res = addToRes(res, "fired");
                } else {
                    res = addToRes(res, "company");
                }
             }
             if ((thirdCheckBox != null) && thirdCheckBox.isChecked()) {
                 res = addToRes(res, "group");
             }
             if (res.length() > 0) {
                 typesForSearch = "&types=" + res;
             }
         }

         return typesForSearch;
    }

    /**
     * Runs on the UI thread as a click or posted runnable; the query is stored in the history for
     * its mode before the search starts, so it appears there even if the search then fails.
     */
    public void runSearch(final String searchValue) {

        String typesForSearch = getTypesForSearchFromCheckBoxes();

        String searchString = getSearchParams(searchValue, searchType, typesForSearch);

        if (searchString.length() == 0) {
            showHistory();
            return;
        }

        if (searchValue != null) {
            HotWords.storeHotWord(GlobalSearchRepresentationController.getGroupNameForSearchType(searchType), searchValue);
        }

        if (searchType == 3) {
            // Resetting the session number before stopping means a message from the old search
            // that arrives in between no longer matches and is dropped by handleMessage.
            markSearchSessionNumber = -1;
            markCurrentSearchPos = -1;

            if (marksSearchObject != null) {
                marksSearchObject.stop();
            }

            // clear current
            if (markSearchAdapter != null) {
                // The old marks are cleared through the UI thread so the list goes blank while the
                // new search runs.
                BaseActivity.safeRunOnUiThread(this, new Runnable() {
                    @Override
                    public void run() {
                        foundMarks.clear();
                        if (markSearchAdapter != null) {
                            markSearchAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            // Set before start() so that the row factory stamps every new mark with the text of
            // this search.
            marksSearchText = searchString;
            if (marksSearchObject == null) {
                final String searchText = searchString;

                // The selection covers all current marks in the MARKS table, and the Search object
                // matches the text against the MRK_TEXT column; results are reported to this
                // fragment's handler.
                String finalSelection = Tables.MARKS.getAllActualMarks(-1, -1, -1, -1, true);
                marksSearchObject = new Search(searchText, finalSelection, "MRK_TEXT", getHandler(), SEARCH_RESULTS_CAPACITY,
                        new SearchOneResult() {
                            @Override
                            public Object createSearchResultObject(Cursor searchCursor) {
                                Object res = null;
                                if (searchCursor != null) {
                                    // Values are read by column position in the cursor: 0 ser id,
                                    // 1 num id, 2 increment id, 4 category, 5 element, 7 color, 8
                                    // level, 10 modification date, 11 np, 12 flag, 13 text and 14
                                    // extra; positions 3, 6 and 9 are not read.
                                    int serID = searchCursor.getInt(0),
                                            numID = searchCursor.getInt(1),
                                            incrementID = searchCursor.getInt(2),
                                            markColor = searchCursor.getInt(7),
                                            catID = searchCursor.getInt(4),
                                            elementID = searchCursor.getInt(5),
                                            markLevel = searchCursor.getInt(8),
                                            dateModified = searchCursor.getInt(10),
                                            np = searchCursor.getInt(11),
                                            markFlag = searchCursor.getInt(12);
                                    String markText = searchCursor.getString(13);
                                    int markExtra = searchCursor.getInt(14);

                                    // ensureElementByID is called with the element id first and
                                    // the category second, matching its other calls in this class.
                                    Element el = Container.ensureElementByID(elementID, catID);

                                    OneMarkItemClass omic = new OneMarkItemClass(el, incrementID, markText,
                                            np, markFlag, dateModified, markColor, markLevel, -1, markExtra, false, false, serID, numID);
                                    omic.searchString = marksSearchText;
                                    res = omic;
                                }
                                return res;
                            }
                        });
            } else {
                marksSearchObject.setSearchText(searchString);
            }
            markSearchSessionNumber = marksSearchObject.start();
        } else {

            // The request URL is the prepared base search address followed directly by the
            // parameters from getSearchParams, which start with "&".
            String urlToSend = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlSolrSearch()) + searchString;

            RVSLog.logInfo("GSF", "solr=" + urlToSend);

            // The task gets the fragment itself so it can read searchType while parsing and
            // deliver results through showSearchResult; the search word is stored in each result
            // row.
            httpGetGlobalSearchTask httpTask = new httpGetGlobalSearchTask(urlToSend, "Поиск", "search params=" + searchString, this, searchValue);
            httpTask.execute();
        }

    }



    @Override
    public boolean handleMessage(Message msg) {

        // Both message codes are handled the same way; they are consumed only in mark mode and
        // only for the current session, otherwise false is returned.
        switch (msg.what) {
            case 15221:
            case 15222: {
                if (searchType != 3) {
                    return false;
                }

                if (msg.arg1 != markSearchSessionNumber) {
                    return false;
                }

                if ((msg.obj != null) && (msg.obj instanceof ArrayList<?>)) {

                    // This local list shadows the field of the same name; showResults then copies
                    // it into the field on the UI thread, so the adapter's list object stays the
                    // same.
                    ArrayList<OneMarkItemClass> foundMarks = new ArrayList<OneMarkItemClass>();
                    ArrayList<?> res = (ArrayList<?>)msg.obj;
                    int resCount = 0;

                    for (int i=0; i<res.size(); i++) {
                        Object obj = res.get(i);
                        if (obj instanceof OneMarkItemClass) {
                            OneMarkItemClass omc = (OneMarkItemClass)obj;
                            foundMarks.add(omc);
                            resCount++;
                        }
                    }

                    // An empty batch leaves the current rows untouched and only shows the
                    // nothing-found layout.
                    if (resCount > 0) {
                        showResults(true, true, true, currentSearchItems, foundMarks);
                    }
                    showNothingFoundLayout(resCount == 0, "");
                } else {
                    showNothingFoundLayout(true, "");
                }
                return true;
            }
            // Mark rows show element data, so a catalog change repaints them; returning false lets
            // the Handler's own handling run as well.
            case RVSHandler.RM_CATALOG_CHANGED: {
                if (markSearchAdapter != null) {
                    markSearchAdapter.notifyDataSetChanged();
                }
                return false;
            }
            // The message names either a cache key directly or an Element, which is looked up in
            // searchElementsWithAvatars to get the key; removing the cached drawable makes the
            // adapter load the downloaded avatar when the row is next bound.
            case RVSHandler.RM_DOWNLOAD_COMPLETE: {

                if (msg.obj != null) {

                    String catElId = null;

                    if (msg.obj instanceof String) {
                        catElId = (String)msg.obj;
                    } else if (msg.obj instanceof Element) {
                        Element el = (Element)msg.obj;
                        synchronized (searchElementsWithAvatars) {
                            catElId = searchElementsWithAvatars.get(el);
                        }
                    }

                    if (catElId != null) {
                        if (searchAvatars.containsKey(catElId)) {
                            synchronized (searchAvatars) {
                                searchAvatars.remove(catElId);
                            }
                        }
                    }
                    // Rebinds only the rows on screen by calling getView with each existing child
                    // view, without a full notifyDataSetChanged; with positions 5 to 9 visible,
                    // children 0 to 4 are rebound.
                    if (currentSearchResultsListView != null) {
                        try {
                            int startVisible = currentSearchResultsListView.getFirstVisiblePosition();
                            int endVisible = currentSearchResultsListView.getLastVisiblePosition();
                            for (int i = startVisible; i <= endVisible; i++) {
                                View view = currentSearchResultsListView.getChildAt(i - startVisible);
                                currentSearchResultsListView.getAdapter().getView(i, view, currentSearchResultsListView);
                            }
                        } catch (Exception e) {
                            RVSLog.logExceptStackTrace(e);
                            RVSLog.logError("GSEARCH", "GlobalSearchFragment repaintAllVisible exception");
                        }
                    }

                }
                return false;
            }
            default: {
            }
        }
        return false;
    }


    /**
     * Showing the layout hides both lists, but hiding it does not make either list visible again;
     * showResults does that.
     */
    public void showNothingFoundLayout(boolean show, String errorText) {
        if ((nothingFoundLayout == null) || (nothingFoundCaption == null)) {
            return;
        }
        if (show) {
            if (queriesHistoryListView != null) {
                queriesHistoryListView.setVisibility(View.GONE);
            }
            if (currentSearchResultsListView != null) {
                currentSearchResultsListView.setVisibility(View.GONE);
            }
        }

        nothingFoundCaption.setText("Ничего не найдено");
        nothingFoundLayout.setVisibility(show ? View.VISIBLE: View.GONE);
    }

    /**
     * History rows have no element behind them, so they are skipped; result rows open element info
     * with their element and category ids.
     */
    public void showInfoForElementFromSearchItem(GlobalSearchItemClass gsic) {
        if (gsic != null) {
            if (gsic.isHistoryResult) {
                return;
            }
            int elid = gsic.resultElId;
            int catID = gsic.resultCatId;
            BaseActivity.showInfoForElement(getParentBaseActivity(), elid, catID);
        }
    }

    /**
     * Saves what the user currently has, the text in the field and the check box state, not the
     * start values; on a later start that text becomes the search to run. The default element is
     * stored as "category:element", e.g. "9:42". Any exception while saving is ignored.
     */
    @Override
    public void doSaveStateToBundle(Bundle siis) {
        if (siis == null) {
            return;
        }

        try {
            BundleIntentUtils.putParamToBundle(siis, SEARCH_FRAGMENT_TYPE, searchType);
            BundleIntentUtils.putParamToBundle(siis, SEARCH_FRAGMENT_SEARCH_STRING, getCurrentSearchString());
            BundleIntentUtils.putParamToBundle(siis, SEARCH_FRAGMENT_CHECKBOX_STRING, getCurrentCheckboxString(""));

            if (startDefaultElement != null) {
                BundleIntentUtils.putParamToBundle(siis, SEARCH_FRAGMENT_DEFAULT_ELEMENT,
                        String.format("%d%s%d", startDefaultElement.getCatId(), ':', startDefaultElement.getId()));
            }

        } catch (Exception e) {
        }

    }

    /**
     * Returns an empty string instead of failing when the text field has not been built yet.
     */
    public String getCurrentSearchString() {
        try {
            return searchTextValue.getEditableText().toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The argument is returned as given outside mode 0; in mode 0 with all boxes checked the
     * result is "1;1;1;", the format initAllViews parses.
     */
    public String getCurrentCheckboxString(String res) {
        if (searchType == 0) {
            res = String.format(
                    "%s;%s;%s;",
                    ((firstCheckBox != null) && firstCheckBox.isChecked() ? "1" : "0"),
                    ((secondCheckBox != null) && secondCheckBox.isChecked() ? "1" : "0"),
                    ((thirdCheckBox != null) && thirdCheckBox.isChecked() ? "1" : "0")
            );
        }
        return res;
    }

    @Override
    public String getFragmentCurrentStateDescription() {
        return String.format("GlobalSearchFragment>%s", GlobalSearchRepresentationController.getGroupNameForSearchType(searchType));
    }

    /**
     * Packs the four start values under the shared keys so initAllViews and doUseParamsFromBundle
     * can read them back.
     */
    public static GlobalSearchFragment newInstance(int searchType, String searchString, String checkBoxString, String defaultElString) {
        Bundle siis = new Bundle();
        siis.putInt(GlobalSearchFragment.SEARCH_FRAGMENT_TYPE, searchType);
        siis.putString(GlobalSearchFragment.SEARCH_FRAGMENT_SEARCH_STRING, searchString);
        siis.putString(GlobalSearchFragment.SEARCH_FRAGMENT_CHECKBOX_STRING, checkBoxString);
        siis.putString(GlobalSearchFragment.SEARCH_FRAGMENT_DEFAULT_ELEMENT, defaultElString);
        GlobalSearchFragment instance = new GlobalSearchFragment();
        instance.setArguments(siis);
        return instance;
    }

    /**
     * Each value is overwritten only when its key is present in the bundle; an empty search string
     * clears the pending automatic search, and an invalid element string clears the default
     * element.
     */
    @Override
    protected void doUseParamsFromBundle(Bundle bundle) {
        super.doUseParamsFromBundle(bundle);
        if (bundle == null) {
            return;
        }

        {
            // The current searchType is passed as the default, so a missing key leaves the mode
            // unchanged.
            BundleIntentUtils.ExtendedBundleParamResult res = BundleIntentUtils.getExtendedIntParamFromBundle(bundle, SEARCH_FRAGMENT_TYPE, searchType);
            if ((res != null) && res.paramExists) {
                searchType = res.intValue;
            }
        }
        {
            BundleIntentUtils.ExtendedBundleParamResult res = BundleIntentUtils.getExtendedStrParamFromBundle(bundle, SEARCH_FRAGMENT_SEARCH_STRING, startSearchString);
            if ((res != null) && res.paramExists) {
                String s = res.strValue;
                if (s.length() > 0) {
                    startSearchString = s;
                } else {
                    startSearchString = null;
                }
            }
        }
        {
            BundleIntentUtils.ExtendedBundleParamResult res = BundleIntentUtils.getExtendedStrParamFromBundle(bundle, SEARCH_FRAGMENT_CHECKBOX_STRING, checkBoxString);
            if ((res != null) && res.paramExists) {
                String s = res.strValue;
                checkBoxString = s;
            }
        }
        {
            String strDef = (startDefaultElement != null) ? Element.getElementIdsAsStr(startDefaultElement) : "";
            BundleIntentUtils.ExtendedBundleParamResult res = BundleIntentUtils.getExtendedStrParamFromBundle(bundle, SEARCH_FRAGMENT_DEFAULT_ELEMENT, strDef);
            if ((res != null) && res.paramExists) {
                String s = res.strValue;
                Element.ID elID = Element.getElementIDFromStr(s);
                if (Element.isElementIDValid(elID)) {
                    startDefaultElement = Container.ensureElementByID(elID.elID, elID.catID);
                } else {
                    startDefaultElement = null;
                }
            }
        }
    }

    /**
     * Static, so it holds the fragment only through its own field; rows collected in the
     * background are delivered in onPostExecute, and only when the activity is still valid.
     */
    public static class httpGetGlobalSearchTask extends AsyncTaskWithValidate<Void, Integer, Void> {

        private String url = "";
        private String errorText = "";
        private String modalJobCaption = "";
        private String userInfo = "";
        private String searchWord = "";

        private ArrayList<GlobalSearchItemClass> results = new ArrayList<GlobalSearchItemClass>();

        private GlobalSearchFragment fragment = null;

        public httpGetGlobalSearchTask(String url, String modalJobCaption, String userInfo, GlobalSearchFragment fragment, String searchWord) {
            super();
            this.url = url;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
            this.fragment = fragment;
            this.searchWord = searchWord;
        }

        /**
         * Decides whether onPostExecute may touch the UI: it requires the fragment and an activity
         * that BaseActivity.isActivityValid accepts.
         */
        @Override
        public boolean isVisualActivityValid() {
            return ((fragment != null) && BaseActivity.isActivityValid(fragment.getParentBaseActivity()));
        }

        /**
         * Returns "" on success and an error text otherwise; results is cleared first so a retried
         * parse never adds rows to an earlier attempt. It expects an object with an optional
         * "error" string and a "data" array of objects.
         */
        public String parseResponse(String response) {

            try {
                results.clear();
                JSONObject root = new JSONObject(response);
                String err = JsonEx.getString(root, "error", "");
                if (err.length() > 0) {
                    return err;
                }
                JSONArray arr = JsonEx.getJSONArrayDef(root, "data", null);
                if (arr == null) {
                    return "Нет данных";
                }

                // The mode is read from the fragment at parse time and stored in each row, so the
                // click handler later knows how to open it.
                int searchType = -1;
                if (fragment != null) {
                    searchType = fragment.searchType;
                }

                for (int i = 0; i < arr.length(); i++) {
                    Object obj = arr.get(i);
                    if (obj instanceof JSONObject) {
                        JSONObject jObj = (JSONObject)obj;
                        String caption = JsonEx.getString(jObj, "name", ""),
                                description = JsonEx.getString(jObj, "subname", ""),
                                avatar = JsonEx.getString(jObj, "avatar", ""),
                                id = JsonEx.getString(jObj, "id", ""),
                                numFoundStr = JsonEx.getString(jObj, "numFound", ""),
                                forum = JsonEx.getString(jObj, "forum", "");

                        int resCatId = -1;
                        int resElId = -1;

                        // A non-empty "forum" value puts the row in category 9 with the forum
                        // number as element id, e.g. "42" gives 9 and 42; otherwise the "id"
                        // string is split into ser and num ids.
                        if (forum.length() > 0) {
                            resCatId = 9;
                            resElId = StringEx.strToInt(forum, -1);
                        } else {
                            RVS.ID id2 = Element.getIdsFromTalvovanId(id);
                            resCatId = id2.serID;
                            resElId = id2.numID;
                        }

                        // A missing or non-numeric count becomes -1.
                        int numFound = StringEx.strToInt(numFoundStr, -1);

                        // Rows with a negative category or element id, such as an unparsable forum
                        // number, are left out; array entries that are not objects are skipped.
                        if ((resCatId >= 0) && (resElId >= 0)) {
                            GlobalSearchItemClass gsi = new GlobalSearchItemClass(false, false, caption, description, avatar, resElId, resCatId, searchType, numFound, searchWord);
                            results.add(gsi);
                        }

                    }
                }

                return "";
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("GSEARCH", "error parseResponse()=" + response, e);
                return "Неправильный формат ответа";
            }
        }

        @Override
        protected void onPreExecute() {
            // Cleared before each run so onPostExecute reflects only this request.
            errorText = "";
        }

        @Override
        protected Void doInBackground(Void... p) {
            // The modal progress is started only when a caption was given; modalJobDone runs in
            // the finally block whatever the outcome.
            if ((modalJobCaption != null) && (modalJobCaption.length() > 0)) {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }
            try {
                URL urlObj = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection)urlObj.openConnection();

                UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);

                int status = urlConnection.getResponseCode();
                // A status other than 200 becomes the error text and the response headers are
                // logged; the body is not read in that case.
                if (status != HttpURLConnection.HTTP_OK) {
                    errorText = "Неправильный код ответа = " + String.valueOf(status);
                    RVSLog.logError("GSEARCH", String.format("responseCode error=%s url=%s search_info=%s", errorText, url, userInfo));
                    RVSLog.logHeaders(urlConnection);
                } else {
                    String result = StringEx.readStream(urlConnection.getInputStream());

                    errorText = parseResponse(result);
                    if ((errorText != null) && (errorText.length() > 0)) {
                        RVSLog.logError("GSEARCH", String.format("error url=%s result=%s", url, result));
                    }
                }

            } catch (IOException e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("GSEARCH", String.format("exception sending %s post url=%s", userInfo, url), e);
                errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            } finally {
                HardJobProgress.modalJobDone();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Does nothing once the activity is gone; otherwise any error text is shown in a
            // dialog and success hands the parsed rows to the fragment.
            if (isVisualActivityValid()) {
                if (errorText.length() != 0) {
                    DialogInfo dlg = new DialogInfo("Поиск", errorText, 0);
                    DialogActivity.showDialogForActivity(fragment.getParentBaseActivity(), dlg, null, true);
                } else {
                    fragment.showSearchResult(results, true);
                }
            }
        }
    }

}
