package ru.talvovan.saharprom.controllers;

import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MarkFilterRecord;
import ru.talvovan.saharprom.listadapters.MarkFiltersListAdapter;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.Search;

public class ElementMarksRepresentationController implements View.OnClickListener{
    private BaseActivity parentBaseActivity = null;
    private BaseFragment parentBaseFragment = null;
    private int ownRequestCode = -1;
    private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface = null;
    private RequestGalleryPermissionsInterface requestGalleryPermissionsInterface = null;
    private InvalidateTabInterface invalidateTabInterface = null;
    private GetAvailableScreenSizeInterface getAvailableScreenSizeInterface = null;

    public interface RequestGalleryPermissionsInterface{
        void doRequestGalleryPermissions();
    }
    public interface InvalidateTabInterface{
        void doInvalidateTab();
    }
    public interface GetAvailableScreenSizeInterface{
        Point doGetAvailableScreenSize();
    }
    public ElementMarksRepresentationController(BaseActivity baseActivity, BaseFragment baseFragment, int elId, int catId, int currentFolderId, boolean needToShowActiveReminders, String searchString,
                                                int ownRequestCode,
                                                CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface,
                                                RequestGalleryPermissionsInterface requestGalleryPermissionsInterface,
                                                InvalidateTabInterface invalidateTabInterface,
                                                GetAvailableScreenSizeInterface getAvailableScreenSizeInterface){
        parentBaseActivity = baseActivity;
        this.parentBaseFragment = baseFragment;
        this.elId = elId;
        this.catId = catId;
        this.initialFolderId = currentFolderId;
        // The folder is resolved after catId and elId are set, because getFolderById needs the
        // root element. An invalid or foreign id leaves currentFolder null.
        currentFolder = getFolderById(initialFolderId);
        this.needToShowActiveReminders = needToShowActiveReminders;
        this.searchString = searchString;
        this.ownRequestCode = ownRequestCode;
        this.addMyNotificationInfoToListInterface = addMyNotificationInfoToListInterface;
        this.requestGalleryPermissionsInterface = requestGalleryPermissionsInterface;
        this.invalidateTabInterface = invalidateTabInterface;
        this.getAvailableScreenSizeInterface = getAvailableScreenSizeInterface;
        // Prefix used to tag this element, in the form "elem catId:elId", for example "elem 5:42".
        elemInfo = String.format("elem %d:%d", catId, elId);
    }
    public static final String MARKS_LIST_SETTINGS_INI_SECTION = "marks_list_settings";
    public static final String MARKS_FOLDER_ID = "marks_folder_id";
    public static final String MARKS_TRY_OPEN_REMINDER = "marks_try_open_reminder";
    public static final String MARKS_SEARCH_STRING = "marks_search_string";
    public static final String SHOW_NO_MARKS_REMINDER_MESSAGE = "show_no_marks_reminder_message";
    public static final String DEF_VALUE_SHOW_NO_MARKS_REMINDER = "show";

    private ArrayList<OneMarkItemClass> marks, markFolders;
    private MarkFiltersListAdapter markFilterReminderAdapter, markFilterFlagsAdapter;
    private MarkFiltersListAdapter flagsHiddenAdapter;
    private ArrayList<MarkFilterRecord> flagsFilters;
    private ArrayList<MarkFilterRecord> flagsHiddenFilters;
    private ArrayList<MarkFilterRecord> reminderFilters;
    private MarksListAdapter markAdapter;

    private MarksListAdapter.MarkItemClickListener onMarkClick;
    private View.OnDragListener onMarkItemDrag;
    private View.OnTouchListener onMarkItemTouch;
    private View.OnLongClickListener onMarkLongClick;
    private View.OnClickListener onMenuClick;

    private LinearLayout baseLayout = null;
    private LinearLayout totalFilterLayout = null;
    private LinearLayout marksColorFilterLayout = null;
    private Spinner colorFilterSpinner = null;
    private ImageView colorFilterImage = null;
    private LinearLayout marksReminderFilterLayout = null;
    private Spinner reminderFilterSpinner = null;
    private ImageView reminderFilterImage = null;
    private LinearLayout searchBtnLay = null;
    private ImageView searchBtnFromFilters = null;
    private LinearLayout totalSearchLayout = null;
    private ImageView globalSearchBtn = null;
    private LinearLayout marksSearchEditLayout = null;
    private EditText searchTextValue = null;
    private ImageView searchProgressImg = null;

    private LinearLayout searchBtnDefaultLayout = null;
    private ImageView searchBtnDefault = null;

    private LinearLayout searchNavigationLayout= null;
    private TextView searchNavigationText= null;
    private ImageView searchNavigationNextBtn= null;
    private ImageView searchNavigationPrevBtn= null;
    private LinearLayout searchCloseLay = null;
    private ImageView searchCloseBtn = null;

    private ScrollView noMarksScrollView = null;
    private LinearLayout noMarksTotalLayout = null;
    private LinearLayout noMarksCaptionTopLayout = null;
    private LinearLayout noMarksReminderLayout = null;
    private TextView noMarksReminderMessage = null;
    private TextView noMarksReminderButtonHide = null;
    private TextView noMarksCaptionText = null;
    private LinearLayout noMarksAddMarkLayout = null;
    private TextView noMarksAddMarkAddText = null;
    private LinearLayout noMarksDummyBottomLayout = null;
    private TextView noMarksCaptionTextInvisible = null;

    private LinearLayout marksListViewLayout = null;
    private LinearLayout marksListViewUpFolderLayout = null;
    private ListView marksListView = null;

    private LinearLayout marksSendMarkPanel = null;
    private Spinner marksDummySpinner = null;
    private ImageButton marksBtnFlag = null;
    private ImageButton marksBtnReminder = null;
    private LinearLayout marksMarkTextLayout = null;
    private EditTextWithKeyPrelistener marksEditText = null;
    private ImageView marksMenuImg = null;
    private LinearLayout marksBtnSendLayout = null;
    private ImageView marksBtnSend = null;
    private TextView markPanelReminderText = null;
    private ScrollView attachmentsScrollView = null;
    private FlowLayout attachmentsPanel = null;

    private RelativeLayout marksAddMarkLayout = null;
    private ImageView addMarkImg = null;

    private LinearLayout preloaderLayout = null;
    private ImageView preloaderImgView = null;

    private int touchFlagHiddenSpinnerCount = 0;
    private Element.Folder currentFolder = null;
    private int lastDateMod = -1;
    private int lastIncrementId = -1;
    private int lastFlag = -1;
    private int lastReminderValue = -1;
    private boolean dropTextValue = false;

    private int flagFilterValue = 0;
    private int reminderFilterValue = 0;
    private boolean lockFlagFilter = false;
    private boolean lockReminderFilter = false;

    private PopupWindow markFlagColorPopup = null;
    private boolean searchPanelIsVisible = false;
    private int searchSessionNumber = -1;
    private int currentSearchPos = -1;
    private Search marksSearchObject = null;
    /**
     * Number of search results requested per batch.
     */
    public static final int SEARCH_RESULTS_CAPACITY = 10;
    private String elemInfo = "";
    private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();
    public int elId = -1;
    public int catId = -1;
    public int initialFolderId = -1;
    private boolean needToShowActiveReminders = false;
    private String searchString = null;
    /**
     * Set to the most negative float so that no real touch position can equal the starting value.
     */
    private float lastTouchX = -1 * Float.MAX_VALUE;
    private float lastTouchY = -1 * Float.MAX_VALUE;
    private boolean initDone = false;
    private boolean firstLaunch = true;
    private boolean searchAndFiltersPanelsHeightValidated = false;
    public Runnable onFolderReorder = null;



    /**
     * Walks up first-parent links, so it matches at any depth and not just direct children. It
     * stops with false as soon as a parent is missing or is not a folder.
     */
    private boolean isFolderChildOfElement(Element.Folder f, Element element){
        if (f == null || element == null) return false;
        Element elem = f.getFirstParent();
        if (elem == null) return false;
        if (elem.equals(element)) return true;
        if (!(elem instanceof Element.Folder)) return false;
        return isFolderChildOfElement((Element.Folder)elem, element);
    }

    /**
     * Passing null hides the up-folder row. Otherwise the row is rebuilt from scratch each time,
     * so only one navigation row ever exists.
     */
    private void setNavigationUpFolder(final OneMarkItemClass navFolderItem){
        boolean visible = navFolderItem != null;
        if (marksListViewUpFolderLayout == null) return;
        if (visible){
            // Old views are removed before inflating, which keeps repeated calls from stacking
            // rows.
            marksListViewUpFolderLayout.removeAllViews();
            View view = parentBaseActivity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            marksListViewUpFolderLayout.addView(view);
            MarksListAdapter.ViewHolder holder = MarksListAdapter.getHolderFromView(view);
            MarksListAdapter.fillViewForMark(parentBaseActivity, navFolderItem, holder, 0, 0,
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click on the navigation row goes through the same handler as a
                            // click on a list item, so moving up a level behaves like opening a
                            // folder.
                            onMarkClick.MarkItemClicked(navFolderItem);
                        }
                    }, onMarkItemTouch, onMarkItemDrag, onMarkLongClick,  onMenuClick,  parentBaseFragment);
        }
        marksListViewUpFolderLayout.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Ids of zero or below mean "no folder", and so does a folder that does not belong to the
     * current element. In both cases the caller falls back to the element's root list.
     */
    private Element.Folder getFolderById(int folderId){
        if (folderId <= 0) return null;
        Element parentElem = getCurrentRootElement();
        if (parentElem == null) return null;
        Element.Folder f = (Element.Folder) Container.ensureElementByID(folderId, 13);
        // This rejects a folder id left over from another element, so marks are never shown under
        // the wrong element.
        if (!isFolderChildOfElement(f, parentElem)) return null;
        return f;
    }

    private void setLayoutVisibility(LinearLayout lay, boolean isVisible){
        if (lay == null) return;
        lay.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The children are copied into a set before iterating, so the loop runs over a snapshot rather
     * than the live child collection.
     */
    private boolean elementHasMarkFolders(Element elem){
        if (elem == null) return false;
        boolean res = false;
        HashSet<Element> childs = new HashSet();
        childs.addAll(elem.getChilds());
        for (Element childElem : childs){
            // Deleted folders do not count, so an element whose only folders are deleted still
            // shows the no-marks state.
            if (childElem instanceof Element.Folder && !childElem.isDeleted()){
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * When a folder is open, only marks and subfolders of that folder count. Otherwise the whole
     * element is checked. Marks are checked first and folders second.
     */
    private boolean elementHasMarksOrFolders(Element elem, Element.Folder currentFolder){
        if (elem == null) return false;
        boolean res = false;
        if (currentFolder != null){
            if (Tables.MARKS.getNumberOfMarksForElementFolder(elem.getCatId(), elem.getId(), currentFolder.getId()) > 0){
                res = true;
            }
        } else {
            if (Tables.MARKS.getNumberOfMarksForElement(elem.getCatId(), elem.getId()) > 0){
                res = true;
            }
        }
        if (!res){
            // Subfolders are looked for under the open folder, or under the element itself when at
            // the root.
            Element parentElement = (currentFolder != null) ? currentFolder : elem;
            res = elementHasMarkFolders(parentElement);
        }
        return res;
    }

    /**
     * Both ids must be positive. Otherwise there is no root element, and folder lookups and the
     * no-marks text fall back to their null branches.
     */
    private Element getCurrentRootElement(){
        if (catId <= 0 || elId <= 0) return null;
        Element elem = Container.ensureElementByID(elId, catId);
        return elem;
    }

    private void invalidateNoMarksLayout(){
        boolean isCurrentFolderSet = currentFolder != null;
        Element elem = getCurrentRootElement();
        boolean isMarksListEmpty = marks == null || marks.size() == 0;
        String text = "Нет пометок";
        boolean hasMarks = elementHasMarksOrFolders(elem, currentFolder);
        boolean isNotEmptyBecauseOfFiltering = false;

        // The list is empty but filters are on. The caption turns into a reset action only if the
        // element really has marks, so an element with nothing in it is never described as
        // filtered.
        if (isMarksListEmpty && anyFilterApplied()){
            // This counts every mark of the root element, whatever folder is open. So the reset
            // hint can appear inside a folder even when only marks in other folders would pass
            // once the filters are dropped.
            if (Tables.MARKS.getNumberOfMarksForElement(elem.getCatId(), elem.getId()) > 0){
                isNotEmptyBecauseOfFiltering = true;
                text += "\r\n(сбросить фильтры)";
            }
        }
        // The list area and filter bar stay visible inside any folder, even an empty one, so that
        // navigation back up remains available. At the root they show only when marks or
        // non-deleted subfolders exist.
        boolean needToShowWholeList = isCurrentFolderSet || hasMarks;

        if (marksListViewLayout != null) {
            marksListViewLayout.setVisibility(needToShowWholeList ? View.VISIBLE : View.GONE);
            try{
                LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams) marksListViewLayout.getLayoutParams();
                // Height -1 is MATCH_PARENT with weight 1, so the list fills the free space.
                // Height -2 is WRAP_CONTENT with weight 0, so the list only takes the up-folder
                // row and the no-marks stub gets the remaining height.
                if (hasMarks) {
                    mParam.height = -1;
                    mParam.weight = 1;
                } else {
                    mParam.height = -2;
                    mParam.weight = 0;
                }
                marksListViewLayout.setLayoutParams(mParam);
            } catch (Exception e){}
        }

        if (totalFilterLayout != null) {
            // The search panel replaces the filter bar, so while search is open the bar stays
            // hidden no matter how many marks exist.
            if (searchPanelIsVisible) {
                totalFilterLayout.setVisibility(View.GONE);
            } else {
                totalFilterLayout.setVisibility(needToShowWholeList ? View.VISIBLE : View.GONE);
            }
        }

        if (noMarksScrollView != null) {
            // The old click handler is cleared first, so the caption only resets filters in the
            // filtered-empty case set up just below.
            noMarksCaptionText.setOnClickListener(null);
            if (isNotEmptyBecauseOfFiltering){
                if (noMarksCaptionText != null){
                    noMarksCaptionText.setText(text);
                    noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Filters are checked again at click time because they may have been
                            // cleared after this listener was attached.
                            if (anyFilterApplied()) dropAllFiltersForMarks();
                        }
                    });
                }
                if (noMarksCaptionTextInvisible != null) {
                    noMarksCaptionTextInvisible.setText(text);
                }
            } else {
                if (isCurrentFolderSet) text = "Пометок нет";
                else  text = "Нет моих пометок";
                StringBuilder builder = new StringBuilder(text);
                if (!isCurrentFolderSet && elem != null) {
                    builder.append(" к");
                    builder.append("\r\n");
                    builder.append(elem.getViewName());
                }
                if (noMarksCaptionText != null) noMarksCaptionText.setText(builder.toString());
                if (noMarksCaptionTextInvisible != null) noMarksCaptionTextInvisible.setText(builder.toString());
            }
            // inside a folder an empty list shows the stub only while filters are applied
            if (isMarksListEmpty && isCurrentFolderSet && !anyFilterApplied()) isMarksListEmpty = false;
            // Inside a folder an empty list normally hides the stub, because the up-folder row
            // still has to stay reachable. The stub only appears there when filters are what
            // emptied the list, so they can be reset from the caption.
            noMarksScrollView.setVisibility((isMarksListEmpty ? View.VISIBLE : View.GONE));

            if (isCurrentFolderSet) {
                if (noMarksReminderLayout != null) noMarksReminderLayout.setVisibility(View.GONE);
                if (noMarksAddMarkAddText != null) noMarksAddMarkAddText.setVisibility(View.GONE);
                if (noMarksAddMarkLayout != null) noMarksAddMarkLayout.setVisibility(View.GONE);
                if (noMarksDummyBottomLayout != null) noMarksDummyBottomLayout.setVisibility(View.GONE);
            } else {
                // At the root with real marks or folders, these views keep whatever visibility
                // they had before. Only the nothing-at-all case switches them on.
                if (!hasMarks) {
                    if (noMarksReminderLayout != null) {
                        String showActionReminder = GlobalOptionsController.getOptionStringValue(MARKS_LIST_SETTINGS_INI_SECTION, SHOW_NO_MARKS_REMINDER_MESSAGE, DEF_VALUE_SHOW_NO_MARKS_REMINDER, true);
                        // The reminder shows only while the stored option still equals the default
                        // "show". Any other stored value hides it.
                        boolean showReminder = showActionReminder.equals(DEF_VALUE_SHOW_NO_MARKS_REMINDER);
                        noMarksReminderLayout.setVisibility(showReminder ? View.VISIBLE : View.GONE);
                    }
                    if (noMarksAddMarkAddText != null) noMarksAddMarkAddText.setVisibility(View.VISIBLE);
                    if (noMarksAddMarkLayout != null) noMarksAddMarkLayout.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the spacer's height, so the add-mark block
                    // stays in its position.
                    if (noMarksDummyBottomLayout != null) noMarksDummyBottomLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns the first mark whose incrementId matches, or null. Negative ids return null right
     * away. This expects the marks list to be loaded, because the loop reads marks without a null
     * check.
     */
    public OneMarkItemClass getMarkByIncrementId(int id){
        if (id < 0) return null;
        int i = 0;
        OneMarkItemClass omic = null;
        while (i < marks.size()){
            omic = marks.get(i);
            if (omic != null && omic.incrementId == id) break;
            omic = null;
            i++;
        }
        return omic;
    }

    private void reloadMarks(final boolean withClear){
        reloadMarks(withClear, -1);
    }

    private void reloadMarks(final boolean withClear, int showMarkIncrementId){
        reloadMarks(withClear, showMarkIncrementId, false);
    }

    private void reloadMarks(final boolean withClear, final int showMarkIncrementId, final boolean needToCheckFolder){
        reloadMarks(withClear, showMarkIncrementId, needToCheckFolder, false, false);
    }

    /**
     * Every reload goes through one background task. The shorter overloads fill in -1 for "no mark
     * to scroll to" and false for the remaining flags.
     */
    private void reloadMarks(final boolean withRefresh, final int markIncrementIdToScrollTo, final boolean reloadFolder, final boolean needToGetFilterValues, final boolean firstLaunch){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                new getElementMarksFromDBAsyncTask(ElementMarksRepresentationController.this, withRefresh, markIncrementIdToScrollTo, reloadFolder, needToGetFilterValues, firstLaunch).execute();
            }
        };
        // The Runnable is run at once on the calling thread, so the task is started from there.
        run.run();
    }

    public static void showMarkEditActivity(BaseActivity parentBaseActivity, OneMarkItemClass mark, Element element, String initialText){
        if (element == null) {
            RVSLog.logError("EMRC", "showMarkEditActivity no element");
            return;
        }
        showMarkEditActivity(parentBaseActivity, mark, element.getId(), element.getCatId(), initialText, null);
    }

    public static void showMarkEditActivity(BaseActivity parentBaseActivity, OneMarkItemClass mark, int elId, int catId, String initialText){
        showMarkEditActivity(parentBaseActivity, mark, elId, catId, initialText, null);
    }

    /**
     * Only plain marks are accepted. Folders and the navigation row are rejected because they
     * cannot be opened into their own folder view.
     */
    public static void goToMarkFolder(BaseActivity parentBaseActivity, OneMarkItemClass navFolderItem){
        if (parentBaseActivity == null || navFolderItem == null) {
            RVSLog.logError("EMRC", "goToMarkFolder input error" );
            return;
        }
        if (navFolderItem.isFolder || navFolderItem.isNavigationFolder) {
            RVSLog.logError("EMRC", "goToMarkFolder mark is folder" );
            return;
        }
        Element linkedElem = navFolderItem.correspondingElement;
        if (linkedElem == null) {
            RVSLog.logError("EMRC", "goToMarkFolder mark has no element" );
            return;
        }
        // Opens the marks screen of the mark's own element at the mark's parent folder.
        BaseActivity.showMarksForElement(parentBaseActivity, linkedElem, navFolderItem.parentFolderId, false);
    }
}
