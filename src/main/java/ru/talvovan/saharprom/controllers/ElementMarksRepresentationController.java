package ru.talvovan.saharprom.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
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
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.GlobalSearchActivity;
import ru.talvovan.saharprom.MarkEditActivity;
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
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.CreateFolderPopup;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.ImagesFromIntentCollector;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.MarksDragAndDropUtils;
import ru.talvovan.saharprom.utils.MessageWithAttachmentsBuilder;
import ru.talvovan.saharprom.utils.MoveInListActionHelper;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ReminderDateTimePickDialog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.Search;
import ru.talvovan.saharprom.utils.SearchOneResult;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Binds an element's marks UI (filters, search, list, empty state, send panel, preloader) to one
 * catalog element identified by catId and elId. Views are not created here; they arrive through
 * setViews, and every field may stay null until then.
 *
 * Binds the marks screen of one element (catalog id catId, element id elId) to its views: filter
 * spinners, search panel, the list of marks and folders, and the bottom editor panel. It is also
 * the click listener for the add, send and reminder buttons.
 *
 * контроллер внутренности колонки с помётками
 */
public class ElementMarksRepresentationController implements View.OnClickListener{
    //родительская активити и фрагмент, в кот. отображается представление
    private BaseActivity parentBaseActivity;
    /**
     * Passed to every adapter created here and used as the target for CameraUtils when the camera
     * or gallery is opened, so gallery and camera results come back through the fragment and reach
     * doOnActivityResult.
     */
    private BaseFragment parentBaseFragment = null;
    //собственный код запроса контроллера
    private int ownRequestCode;
    /**
     * Invoked once from init through doAddMyNotificationInfoToListInterface with the root element
     * and -1, and only when both catId and elId are positive.
     */
    private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface = null;
    /**
     * Called when the gallery item is chosen while READ_EXTERNAL_STORAGE is not granted;
     * doOnRequestPermissionsResult later acts only on answers whose request code equals
     * ownRequestCode.
     */
    private RequestGalleryPermissionsInterface requestGalleryPermissionsInterface = null;
    /**
     * Called from doOnStart and doOnResume so the host can redraw its tab for this element.
     */
    private InvalidateTabInterface invalidateTabInterface = null;
    /**
     * Supplies the available screen area used to place the flag colour popup;
     * showMarkFlagColorPopup reads the x and y of the returned Point directly, so it must return a
     * non-null Point whenever that popup is shown.
     */
    private GetAvailableScreenSizeInterface getAvailableScreenSizeInterface = null;

    /**
     * Lets the host run the runtime permission request, since the controller itself has no
     * permission callback.
     */
    public interface RequestGalleryPermissionsInterface{
        void doRequestGalleryPermissions();
    }
    /**
     * Lets the host refresh the tab that holds this column.
     */
    public interface InvalidateTabInterface{
        void doInvalidateTab();
    }
    /**
     * Lets the host report the screen area free for popups.
     */
    public interface GetAvailableScreenSizeInterface{
        Point doGetAvailableScreenSize();
    }
    /**
     * Stores ids, callbacks and startup options; no view is touched here, because views arrive
     * later through setViews and init.
     */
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
        // Must come after the elId and catId assignments, because getFolderById resolves the root
        // element from them; an id of 0 or less, an unknown folder or a folder not under this
        // element all give null, which means the root level.
        currentFolder = getFolderById(initialFolderId);
        this.needToShowActiveReminders = needToShowActiveReminders;
        this.searchString = searchString;
        this.ownRequestCode = ownRequestCode;
        this.addMyNotificationInfoToListInterface = addMyNotificationInfoToListInterface;
        this.requestGalleryPermissionsInterface = requestGalleryPermissionsInterface;
        this.invalidateTabInterface = invalidateTabInterface;
        this.getAvailableScreenSizeInterface = getAvailableScreenSizeInterface;
        // Prefix for log lines; for catId 5 and elId 42 it reads "elem 5:42". init builds it again
        // in the same way.
        elemInfo = String.format("elem %d:%d", catId, elId);
    }
    /**
     * Ini section read by invalidateNoMarksLayout for the no-marks hint; the hide button in init
     * writes "hide" under the same section and key given as literal strings.
     */
    public static final String MARKS_LIST_SETTINGS_INI_SECTION = "marks_list_settings";
    public static final String MARKS_FOLDER_ID = "marks_folder_id";
    public static final String MARKS_TRY_OPEN_REMINDER = "marks_try_open_reminder";
    public static final String MARKS_SEARCH_STRING = "marks_search_string";
    public static final String SHOW_NO_MARKS_REMINDER_MESSAGE = "show_no_marks_reminder_message";
    /**
     * invalidateNoMarksLayout shows the hint only when the stored value equals this string, so any
     * other stored value, such as "hide", keeps it hidden.
     */
    public static final String DEF_VALUE_SHOW_NO_MARKS_REMINDER = "show";

    /**
     * marks is the very list handed to MarksListAdapter in init, so the adapter shows its
     * contents; in folder mode it holds folder rows and plain marks together. markFolders holds
     * folder rows only, in display order; the folder popup menu reorders it in place and stores
     * that order.
     */
    private ArrayList<OneMarkItemClass> marks, markFolders;
    /**
     * Adapters behind the colour and reminder filter spinners; invalidateFilterImages changes the
     * header image of the first record of each and notifies them.
     */
    private MarkFiltersListAdapter markFilterReminderAdapter, markFilterFlagsAdapter;
    /**
     * Backs the hidden marksDummySpinner used to pick the colour of a new mark; its positions 0 to
     * 4 equal the flag values.
     */
    private MarkFiltersListAdapter flagsHiddenAdapter;
    private ArrayList<MarkFilterRecord> flagsFilters;
    private ArrayList<MarkFilterRecord> flagsHiddenFilters;
    private ArrayList<MarkFilterRecord> reminderFilters;
    private MarksListAdapter markAdapter;       // адаптер для списка меток

    /**
     * Listeners created once in init and shared by the list adapter and the up-folder row built in
     * setNavigationUpFolder, so both kinds of rows react the same way.
     */
    private MarksListAdapter.MarkItemClickListener onMarkClick;
    private View.OnDragListener onMarkItemDrag;
    private View.OnTouchListener onMarkItemTouch;
    private View.OnLongClickListener onMarkLongClick;
    private View.OnClickListener onMenuClick;

    // View-и ниже должны назначаться извне, при разветвлении функционала контроллера.
    private LinearLayout baseLayout = null;
    private LinearLayout totalFilterLayout = null;
    private LinearLayout marksColorFilterLayout = null;
    private Spinner colorFilterSpinner = null;  // селектор цвета метки, как фильтра для показа
    private ImageView colorFilterImage = null;
    private LinearLayout marksReminderFilterLayout = null;
    private Spinner reminderFilterSpinner = null; // селектор фильтра по напоминаниям
    private ImageView reminderFilterImage = null;
    private LinearLayout searchBtnLay = null;
    private ImageView searchBtnFromFilters = null;
    // контролы поиска
    private LinearLayout totalSearchLayout = null;
    private ImageView globalSearchBtn = null;
    private LinearLayout marksSearchEditLayout = null;
    // поле ввода строки поиска
    private EditText searchTextValue = null;
    private ImageView searchProgressImg = null; // значек "Выполнение поиска"

    // окошечко с лупой и стрелочками вверх-вниз
    private LinearLayout searchBtnDefaultLayout = null;
    private ImageView searchBtnDefault = null;

    private LinearLayout searchNavigationLayout= null;
    private TextView searchNavigationText= null;
    private ImageView searchNavigationNextBtn= null;
    private ImageView searchNavigationPrevBtn= null;
    // обрамление кнопки закрытия поиска
    private LinearLayout searchCloseLay = null;
    private ImageView searchCloseBtn = null;

    private ScrollView noMarksScrollView = null;
    private LinearLayout noMarksTotalLayout = null;
    private LinearLayout noMarksCaptionTopLayout = null;
    private LinearLayout noMarksReminderLayout = null; // в этой плашке лежат 2 текстовые надписи
    private TextView noMarksReminderMessage = null; // описание на случай отсутствия пометок
    private TextView noMarksReminderButtonHide = null; // "Я понял, больше не показывать" - сбросить флаг показывать эту плашку
    // надписи на случай отсутствия пометок:
    private TextView noMarksCaptionText = null; // Основная надпись со вставленным внутрь именем элемента
    private LinearLayout noMarksAddMarkLayout = null; // обрамляет надпись добавления пометки
    private TextView noMarksAddMarkAddText = null; // надпись добавления пометки
    private LinearLayout noMarksDummyBottomLayout = null;
    private TextView noMarksCaptionTextInvisible = null;

    private LinearLayout marksListViewLayout = null;
    private LinearLayout marksListViewUpFolderLayout = null;
    // основной список с пометками
    private ListView marksListView = null;

    // нижняя панель с редактором и 2-3 кнопками
    private LinearLayout marksSendMarkPanel = null;
    private Spinner marksDummySpinner = null;
    private ImageButton marksBtnFlag = null; // кнопка для выбора цвета пометки на отсылаемую заметку
    private ImageButton marksBtnReminder = null; // кнопка для выбора даты напоминания на отсылаемую заметку
    private LinearLayout marksMarkTextLayout = null;
    private EditTextWithKeyPrelistener marksEditText = null; // поле ввода новой заметки
    private ImageView marksMenuImg = null;
    private LinearLayout marksBtnSendLayout = null;
    private ImageView marksBtnSend = null;
    // надпись с напоминанием в панели редактора
    private TextView markPanelReminderText = null; 
    // скролл для аттачментов
    private ScrollView attachmentsScrollView = null;
    private FlowLayout attachmentsPanel = null;

    private RelativeLayout marksAddMarkLayout = null;
    private ImageView addMarkImg = null;

    // интерфейс прелоадера
    private LinearLayout preloaderLayout = null;
    private ImageView preloaderImgView = null;

    /**
     * Counts user touches and clicks on the hidden flag spinner; its onItemSelected ignores
     * selections while the count is 0 or less, so the setSelection call in setMarkFlagColor does
     * not feed back into itself. It is reset to 0 after each accepted selection and in doOnResume.
     */
    private int touchFlagHiddenSpinnerCount = 0;
    // родительская папка
    private Element.Folder currentFolder = null; // если null - значит, корневая папка
    /**
     * High-water marks of the last load (largest modification date and largest increment id seen);
     * the incremental queries pass them so only newer changes come back. -1 means nothing loaded
     * yet, and a full load resets them to -1.
     */
    private int lastDateMod = -1;
    private int lastIncrementId = -1;
    /**
     * Flag of the mark being composed; -1 means none and is shown as flag 0 by setMarkFlagColor.
     */
    private int lastFlag = -1;
    /**
     * Reminder of the mark being composed as passed to the date picker; 0 or less means no
     * reminder, and -1 is what sending and clearing reset it to.
     */
    private int lastReminderValue = -1;
    private boolean dropTextValue = false;

    // фильтры меток
    private int flagFilterValue = 0;
    private int reminderFilterValue = 0; // 0 - любое значение, 1 - установлен, 2 - активен
    private boolean lockFlagFilter = false; // если надо, "заблокировать" события от спиннера флагов
    private boolean lockReminderFilter = false; // если надо, "заблокировать" события от спиннера напоминаний

    /**
     * Colour chooser popup for a new mark; showMarkFlagColorPopup dismisses an existing one before
     * building another, so at most one is open.
     */
    private PopupWindow markFlagColorPopup = null;
    /**
     * True while the search panel is open; reloadChangedMarksAndInvalidateFilter does nothing
     * then, so incoming change messages do not overwrite the result list, and
     * invalidateNoMarksLayout keeps the filter bar hidden.
     */
    private boolean searchPanelIsVisible = false;
    /**
     * Session id returned by Search.start; result messages whose arg1 differs are ignored, so
     * batches of an earlier query never mix into the list. -1 means no search is running.
     */
    private int searchSessionNumber = -1;
    /**
     * Index in marks of the selected search hit, -1 when none; the first result batch that arrives
     * on an empty list sets it to 0.
     */
    private int currentSearchPos = -1;
    /**
     * Created on the first non-empty query and reused afterwards with new text, so its base query
     * stays the one built for this element.
     */
    private Search marksSearchObject = null;
    public static final int SEARCH_RESULTS_CAPACITY = 10;
    private String elemInfo = "";
    /**
     * Keys are picked image Uris, values the content type string delivered with them. Insertion
     * order is kept, which getMarkText uses to number the stored files 0, 1, 2 in the order the
     * user added them; addAttachment rejects a key already present.
     */
    private LinkedHashMap<Object, String> attachments = new LinkedHashMap<>();
    public int elId = -1;
    public int catId = -1;
    public int initialFolderId = -1;
    private boolean needToShowActiveReminders = false; // если true - то при открытии поумолчанию выставить фильтр "активен"
    /**
     * Text to prefill the search field with when init runs; init calls length() on it, so it must
     * not be null by the time setViews is called.
     */
    private String searchString = null;
    /**
     * Raw screen coordinates of the last finger-down on a row; the start value -Float.MAX_VALUE
     * stands for no touch yet.
     */
    private float lastTouchX = -1 * Float.MAX_VALUE;
    private float lastTouchY = -1 * Float.MAX_VALUE;
    /**
     * Makes init run once; a second setViews call stores the new views in the fields but does not
     * wire them.
     */
    private boolean initDone = false;
    private boolean firstLaunch = true;
    /**
     * Makes invalidateSearchAndFiltersPanelsHeight measure only once, after both panels were
     * available.
     */
    private boolean searchAndFiltersPanelsHeightValidated = false;
    /**
     * Created on first request by getFolderReorderRunnable and reused afterwards.
     */
    public Runnable onFolderReorder = null;


    /**
     * Walks up the first-parent chain recursively. For folder B inside folder A inside element E,
     * B gives A (a folder, so recurse), A gives E, which equals the element, so true. The walk
     * stops with false at a null parent or at a non-folder that is not the element, such as a
     * different element.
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
     * Shows one folder row above the list, filled by the same routine the adapter uses, with its
     * click forwarded to onMarkClick so going up behaves like tapping a folder; null hides the
     * row.
     */
    private void setNavigationUpFolder(final OneMarkItemClass navFolderItem){
        boolean visible = navFolderItem != null;
        // Without a host layout there is nothing to show or hide.
        if (marksListViewUpFolderLayout == null) return;
        if (visible){
            marksListViewUpFolderLayout.removeAllViews();
            // removeAllViews above keeps the layout to this single freshly inflated row.
            View view = parentBaseActivity.getLayoutInflater().inflate(R.layout.one_mark_row_layout, null);
            marksListViewUpFolderLayout.addView(view);
            MarksListAdapter.ViewHolder holder = MarksListAdapter.getHolderFromView(view);
            // Position arguments 0 and 0 are passed because this row is not part of the adapter's
            // list.
            MarksListAdapter.fillViewForMark(parentBaseActivity, navFolderItem, holder, 0, 0,
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // onMarkClick treats a navigation row by its parentFolderId, so this
                            // click climbs one level.
                            onMarkClick.MarkItemClicked(navFolderItem);
                        }
                    }, onMarkItemTouch, onMarkItemDrag, onMarkLongClick,  onMenuClick,  parentBaseFragment);
        }
        marksListViewUpFolderLayout.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Resolves a folder id into a folder that belongs to this element, or null for the root level.
     */
    private Element.Folder getFolderById(int folderId){
        if (folderId <= 0) return null;
        Element parentElem = getCurrentRootElement();
        if (parentElem == null) return null;
        // The cast relies on the lookup returning a folder; the same second argument 13 is passed
        // in the other folder lookups of this class.
        Element.Folder f = (Element.Folder) Container.ensureElementByID(folderId, 13);
        // The ancestry check rejects a folder that lives under another element, so a stale id from
        // another element opens the root instead.
        if (!isFolderChildOfElement(f, parentElem)) return null;
        return f;
    }

    private void setLayoutVisibility(LinearLayout lay, boolean isVisible){
        if (lay == null) return;
        lay.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Children are copied into a new HashSet before the loop, so the loop runs over a snapshot;
     * the result turns true at the first direct child that is a folder and not deleted, and deeper
     * levels are not searched.
     */
    private boolean elementHasMarkFolders(Element elem){
        if (elem == null) return false;
        boolean res = false;
        // Copying here keeps iteration independent of later changes to the element's own child
        // set.
        HashSet<Element> childs = new HashSet();
        childs.addAll(elem.getChilds());
        for (Element childElem : childs){
            if (childElem instanceof Element.Folder && !childElem.isDeleted()){
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * First counts marks stored for the folder, or for the whole element at the root; if none,
     * looks for live sub-folders of the folder (or of the element). For example, a root with 0
     * marks but one live folder gives true, so the list and filter bar stay visible.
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
            // Inside a folder only its own sub-folders count, not sibling folders at the root.
            Element parentElement = (currentFolder != null) ? currentFolder : elem;
            res = elementHasMarkFolders(parentElement);
        }
        return res;
    }

    /**
     * Returns null while either id is 0 or negative, so callers can run before real ids are known.
     */
    private Element getCurrentRootElement(){
        if (catId <= 0 || elId <= 0) return null;
        Element elem = Container.ensureElementByID(elId, catId);
        return elem;
    }

    /**
     * Chooses between the list and the empty stub and sets the stub text: filters hiding all rows
     * of an element that has marks give "Нет пометок" plus a reset hint, and tapping it drops the
     * filters; inside a folder the text is "Пометок нет"; at the root it is "Нет моих пометок к",
     * a line break and the element name.
     */
    private void invalidateNoMarksLayout(){
        boolean isCurrentFolderSet = currentFolder != null;
        Element elem = getCurrentRootElement();
        boolean isMarksListEmpty = marks == null || marks.size() == 0;
        String text = "Нет пометок";
        boolean hasMarks = elementHasMarksOrFolders(elem, currentFolder);
        boolean isNotEmptyBecauseOfFiltering = false;

        // The count covers the whole element regardless of folder, so inside a folder the reset
        // hint appears whenever the element has any mark at all.
        if (isMarksListEmpty && anyFilterApplied()){
            if (Tables.MARKS.getNumberOfMarksForElement(elem.getCatId(), elem.getId()) > 0){
                isNotEmptyBecauseOfFiltering = true;
                text += "\r\n(сбросить фильтры)";
            }
        }
        // Inside a folder the list area stays visible even when empty, so the up-folder row and
        // the filters remain reachable.
        boolean needToShowWholeList = isCurrentFolderSet || hasMarks;

        if (marksListViewLayout != null) {
            marksListViewLayout.setVisibility(needToShowWholeList ? View.VISIBLE : View.GONE);
            try{
                // MATCH_PARENT height (-1) with weight 1 lets the list fill the column;
                // WRAP_CONTENT (-2) with weight 0 shrinks it to its content so the stub gets the
                // remaining space. Params of another type raise an exception that is caught,
                // leaving the layout as it was.
                LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams) marksListViewLayout.getLayoutParams();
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
            // Search and filters share the same strip, so an open search panel always keeps the
            // filter bar hidden.
            if (searchPanelIsVisible) {
                totalFilterLayout.setVisibility(View.GONE);
            } else {
                totalFilterLayout.setVisibility(needToShowWholeList ? View.VISIBLE : View.GONE);
            }
        }

        if (noMarksScrollView != null) {
            // Drops the listener init set on the caption; only the filter-reset case below sets a
            // new one, so in the other cases the caption no longer opens the editor.
            noMarksCaptionText.setOnClickListener(null);
            if (isNotEmptyBecauseOfFiltering){
                if (noMarksCaptionText != null){
                    noMarksCaptionText.setText(text);
                    noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (anyFilterApplied()) dropAllFiltersForMarks();
                        }
                    });
                }
                if (noMarksCaptionTextInvisible != null) {
                    noMarksCaptionTextInvisible.setText(text);
                }
            } else {
                // At the root the element name is appended below, giving for example "Нет моих
                // пометок к" followed by a line break and the element name.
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
            // Inside a folder an empty list with no filter keeps the stub hidden, so only the
            // up-folder row is shown.
            noMarksScrollView.setVisibility((isMarksListEmpty ? View.VISIBLE : View.GONE));

            // Inside a folder the stub shows text only: the hint, the add-mark link and the bottom
            // spacer are hidden.
            if (isCurrentFolderSet) {
                if (noMarksReminderLayout != null) noMarksReminderLayout.setVisibility(View.GONE);
                if (noMarksAddMarkAddText != null) noMarksAddMarkAddText.setVisibility(View.GONE);
                if (noMarksAddMarkLayout != null) noMarksAddMarkLayout.setVisibility(View.GONE);
                if (noMarksDummyBottomLayout != null) noMarksDummyBottomLayout.setVisibility(View.GONE);
            } else {
                // At the root with no marks or folders the hint follows the stored option and the
                // add-mark link shows; the spacer is INVISIBLE so it still takes its space. When
                // the root has marks these views keep whatever visibility they had.
                if (!hasMarks) {
                    if (noMarksReminderLayout != null) {
                        // A missing option falls back to "show", so the hint appears until the
                        // user hides it.
                        String showActionReminder = GlobalOptionsController.getOptionStringValue(MARKS_LIST_SETTINGS_INI_SECTION, SHOW_NO_MARKS_REMINDER_MESSAGE, DEF_VALUE_SHOW_NO_MARKS_REMINDER, true);
                        boolean showReminder = showActionReminder.equals(DEF_VALUE_SHOW_NO_MARKS_REMINDER);
                        noMarksReminderLayout.setVisibility(showReminder ? View.VISIBLE : View.GONE);
                    }
                    if (noMarksAddMarkAddText != null) noMarksAddMarkAddText.setVisibility(View.VISIBLE);
                    if (noMarksAddMarkLayout != null) noMarksAddMarkLayout.setVisibility(View.VISIBLE);
                    if (noMarksDummyBottomLayout != null) noMarksDummyBottomLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Linear search by increment id; returns null for a negative id or when no entry matches. It
     * needs marks, which init creates.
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

    /**
     * -1 means no mark to scroll to; the other flags of the full overload default to false.
     */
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
     * The Runnable is run at once on the calling thread, so the task is created and started during
     * this call. The task copies the controller's state in its constructor, so a field changed
     * before the call (as onMarkClick does with currentFolder) is seen, while one changed
     * afterwards is not. reloadFolder selects the folder-aware full load, needToGetFilterValues
     * recomputes the filter header images and firstLaunch suppresses the adapter notification.
     */
    private void reloadMarks(final boolean withRefresh, final int markIncrementIdToScrollTo, final boolean reloadFolder, final boolean needToGetFilterValues, final boolean firstLaunch){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                new getElementMarksFromDBAsyncTask(ElementMarksRepresentationController.this, withRefresh, markIncrementIdToScrollTo, reloadFolder, needToGetFilterValues, firstLaunch).execute();
            }
        };
        run.run();
    }

    /**
     * A null element is logged and nothing opens; otherwise initialText is passed on as the
     * requestPlace argument of the five-argument overload.
     */
    public static void showMarkEditActivity(BaseActivity parentBaseActivity, OneMarkItemClass mark, Element element, String initialText){
        if (element == null) {
            RVSLog.logError("EMRC", "showMarkEditActivity no element");
            return;
        }
        // The six-argument overload receives initialText as requestPlace, where it only goes into
        // the description given to safeStartIntentForResult.
        showMarkEditActivity(parentBaseActivity, mark, element.getId(), element.getCatId(), initialText, null);
    }

    public static void showMarkEditActivity(BaseActivity parentBaseActivity, OneMarkItemClass mark, int elId, int catId, String initialText){
        showMarkEditActivity(parentBaseActivity, mark, elId, catId, initialText, null);
    }

    /**
     * Opens the marks of the element linked to a plain mark, positioned at the folder that holds
     * it.
     */
    public static void goToMarkFolder(BaseActivity parentBaseActivity, OneMarkItemClass navFolderItem){
        if (parentBaseActivity == null || navFolderItem == null) {
            RVSLog.logError("EMRC", "goToMarkFolder input error" );
            return;
        }
        // Folder rows and navigation rows are refused because they are not marks inside a folder.
        if (navFolderItem.isFolder || navFolderItem.isNavigationFolder) {
            RVSLog.logError("EMRC", "goToMarkFolder mark is folder" );
            return;
        }
        Element linkedElem = navFolderItem.correspondingElement;
        if (linkedElem == null) {
            RVSLog.logError("EMRC", "goToMarkFolder mark has no element" );
            return;
        }
        // The last argument false is passed as given to BaseActivity.showMarksForElement.
        BaseActivity.showMarksForElement(parentBaseActivity, linkedElem, navFolderItem.parentFolderId, false);
    }

    // Opens the mark editor for the given element; with a null mark only the element is passed.
    static public void showMarkEditActivity(BaseActivity parentActivity, OneMarkItemClass omic, int fullElId, int fullCatId, String requestPlace, String curSearchText)
    {
        if (parentActivity != null)
        {
            // The editor receives the element as a string built from catId and elId, so it can
            // work without a mark.
            Intent intent = new Intent(parentActivity, MarkEditActivity.class);
            BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(fullCatId, fullElId));
            String incrementIdForInfo = "(none)";

            // Every field the editor might prefill is copied; the search text is added only
            // together with a mark and only when it is non-empty.
            if (omic != null)
            {
                incrementIdForInfo = String.valueOf(omic.incrementId);
                BundleIntentUtils.putParamToIntent(intent, "mark_ser_id", omic.serId);
                BundleIntentUtils.putParamToIntent(intent, "mark_num_id", omic.numId);
                BundleIntentUtils.putParamToIntent(intent, "mark_increment_id", omic.incrementId);
                BundleIntentUtils.putParamToIntent(intent, "mark_flag", omic.markColor);
                BundleIntentUtils.putParamToIntent(intent, "mark_reminder", omic.markReminderDate);
                BundleIntentUtils.putParamToIntent(intent, "mark_date_modify", omic.dateModified);
                BundleIntentUtils.putParamToIntent(intent, "mark_text", omic.markText);
                BundleIntentUtils.putParamToIntent(intent, "mark_folder_id", omic.parentFolderId);

                // An empty or null search text adds no extra so the editor gets nothing to
                // highlight.
                if (!StringEx.isStringEmpty(curSearchText))
                {
                    BundleIntentUtils.putParamToIntent(intent, "mark_search_text", curSearchText);
                }
            }

            // Request code 3113; the description holds the ids, the increment id or "(none)", and
            // requestPlace or "(null)", for example "emrc:mark_edit e=5:42 incr=(none) r=(null)"
            // for catId 5, elId 42 with no mark and no place.
            BaseActivity.safeStartIntentForResult(parentActivity, intent, 3113,  String.format("emrc:mark_edit e=%d:%d incr=%s r=%s", fullCatId, fullElId, incrementIdForInfo, StringEx.strDef(requestPlace, "(null)")));
        }
    }


    /**
     * True only when the first entry of markFolders is a navigation row; the folder menu then
     * treats index 0 as fixed and never moves anything in front of it.
     */
    private boolean hasNavigationFolder()
    {
        boolean result = false;

        if (markFolders != null && markFolders.size() != 0)
        {
            OneMarkItemClass oneMarkItemClass = markFolders.get(0);
            if (oneMarkItemClass != null)
            {
                if (oneMarkItemClass.isNavigationFolder)
                {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Skipped until both ids are positive, so a controller without an element never reports.
     */
    private void doAddMyNotificationInfoToListInterface()
    {
        if (addMyNotificationInfoToListInterface != null && catId > 0 && elId > 0)
        {
            addMyNotificationInfoToListInterface.doAddMyNotificationInfoToList(Container.ensureElementByID(elId, catId), -1);
        }
    }

    /**
     * Also skipped until both ids are positive.
     */
    private void doRequestGalleryPermissions()
    {
        if (requestGalleryPermissionsInterface != null && catId > 0 && elId > 0)
        {
            requestGalleryPermissionsInterface.doRequestGalleryPermissions();
        }
    }

    /**
     * Looks up a drawable by resource id and gives the view its own copy.
     */
    private void setBgDrawableToView(View view, int bgId)
    {
        if (view != null)
        {
            Drawable d = ResImages.safeGetDrawableFromResById(parentBaseActivity, bgId);
            // newDrawable().mutate() gives this view its own drawable state, so a colour filter
            // set later on its background does not tint other views using the same resource; a
            // missing drawable leaves the background unchanged.
            if (d != null) OldCompat.setBackground(view, d.getConstantState().newDrawable().mutate());
        }
    }

    /**
     * Receives every view of the column, then runs init once. init null-checks only a few of them
     * (such as baseLayout, the preloader views and those passed to setBgDrawableToView) and uses
     * the rest directly, so those must be real views.
     */
    public void setViews(LinearLayout baseLayout, LinearLayout totalFilterLayout, LinearLayout marksColorFilterLayout, Spinner colorFilterSpinner, ImageView colorFilterImage,
                         LinearLayout marksReminderFilterLayout, Spinner reminderFilterSpinner, ImageView reminderFilterImage,
                         LinearLayout searchBtnLay, ImageView searchBtnFromFilters, LinearLayout totalSearchLayout, ImageView globalSearchBtn, LinearLayout marksSearchEditLayout, EditText searchTextValue, ImageView searchProgressImg,
                         LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, LinearLayout searchNavigationLayout, TextView searchNavigationText, ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                         LinearLayout searchCloseLay, ImageView searchCloseBtn, ScrollView noMarksScrollView, LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout,
                         LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText, LinearLayout noMarksAddMarkLayout,
                         TextView noMarksAddMarkAddText, LinearLayout noMarksDummyBottomLayout, TextView noMarksCaptionTextInvisible, LinearLayout marksListViewLayout, LinearLayout marksListViewUpFolderLayout,
                         ListView marksListView, LinearLayout marksSendMarkPanel, Spinner marksDummySpinner, ImageButton marksBtnFlag, ImageButton marksBtnReminder, LinearLayout marksMarkTextLayout,
                         EditTextWithKeyPrelistener marksEditText, ImageView marksMenuImg, LinearLayout marksBtnSendLayout, ImageView marksBtnSend, TextView markPanelReminderText, ScrollView attachmentsScrollView,
                         FlowLayout attachmentsPanel, RelativeLayout marksAddMarkLayout, ImageView addMarkImg, LinearLayout preloaderLayout, ImageView preloaderImgView)
    {
        this.baseLayout = baseLayout;
        this.totalFilterLayout = totalFilterLayout;
        this.marksColorFilterLayout = marksColorFilterLayout;
        this.colorFilterSpinner = colorFilterSpinner;
        this.colorFilterImage = colorFilterImage;
        this.marksReminderFilterLayout = marksReminderFilterLayout;
        this.reminderFilterSpinner = reminderFilterSpinner;
        this.reminderFilterImage = reminderFilterImage;
        this.searchBtnLay = searchBtnLay;
        this.searchBtnFromFilters = searchBtnFromFilters;
        this.totalSearchLayout = totalSearchLayout;
        this.globalSearchBtn = globalSearchBtn;
        this.marksSearchEditLayout = marksSearchEditLayout;
        this.searchTextValue = searchTextValue;
        this.searchProgressImg = searchProgressImg;
        this.searchBtnDefaultLayout = searchBtnDefaultLayout;
        this.searchBtnDefault = searchBtnDefault;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.searchNavigationNextBtn = searchNavigationNextBtn;
        this.searchNavigationPrevBtn = searchNavigationPrevBtn;
        this.searchCloseLay = searchCloseLay;
        this.searchCloseBtn = searchCloseBtn;
        this.noMarksScrollView = noMarksScrollView;
        this.noMarksTotalLayout = noMarksTotalLayout;
        this.noMarksCaptionTopLayout = noMarksCaptionTopLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksReminderMessage = noMarksReminderMessage;
        this.noMarksReminderButtonHide = noMarksReminderButtonHide;
        this.noMarksCaptionText = noMarksCaptionText;
        this.noMarksAddMarkLayout = noMarksAddMarkLayout;
        this.noMarksAddMarkAddText = noMarksAddMarkAddText;
        this.noMarksDummyBottomLayout = noMarksDummyBottomLayout;
        this.noMarksCaptionTextInvisible = noMarksCaptionTextInvisible;
        this.marksListViewLayout = marksListViewLayout;
        this.marksListViewUpFolderLayout = marksListViewUpFolderLayout;
        this.marksListView = marksListView;
        this.marksSendMarkPanel = marksSendMarkPanel;
        this.marksDummySpinner = marksDummySpinner;
        this.marksBtnFlag = marksBtnFlag;
        this.marksBtnReminder = marksBtnReminder;
        this.marksMarkTextLayout = marksMarkTextLayout;
        this.marksEditText = marksEditText;
        this.marksMenuImg = marksMenuImg;
        this.marksBtnSendLayout = marksBtnSendLayout;
        this.marksBtnSend = marksBtnSend;
        this.markPanelReminderText = markPanelReminderText;
        this.attachmentsScrollView = attachmentsScrollView;
        this.attachmentsPanel = attachmentsPanel;
        this.marksAddMarkLayout = marksAddMarkLayout;
        this.addMarkImg = addMarkImg;
        this.preloaderLayout = preloaderLayout;
        this.preloaderImgView = preloaderImgView;
        // Everything above only stores references; wiring happens in init, and only on the first
        // call.
        init();
    }


    /**
     * Wires views in a needed order: lists before the adapter that holds them, listeners before
     * the adapter and the up-folder row, and the reminder preselection before its spinner listener
     * so that preselecting does not start a reload.
     */
    private void init() {
        if (initDone) {
            return;
        }

        // Reported first, before any view work.
        doAddMyNotificationInfoToListInterface();

        // The adapter created below keeps a reference to this list, so later code refills it with
        // clear and addAll rather than assigning a new list.
        marks = new ArrayList<>();
        markFolders = new ArrayList<>();

        // No transcript scroll, no dividers and always-visible scrollbars; row selection highlight
        // is removed through ListViewDecorator.
        marksListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        marksListView.setDivider(null); // нет разделительной линии
        marksListView.setScrollbarFadingEnabled(false);
        ListViewDecorator.removeListViewSelect(marksListView, parentBaseActivity,true);

        // Built again in case the ids were changed through the public fields after construction.
        elemInfo = String.format("elem %d:%d", catId, elId);

        if (baseLayout != null) {
            baseLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }

        setBgDrawableToView(marksColorFilterLayout, R.drawable.mark_filter);
        setBgDrawableToView(colorFilterImage, R.drawable.vmg_contact_group_down);
        setBgDrawableToView(marksReminderFilterLayout, R.drawable.mark_filter);
        setBgDrawableToView(reminderFilterImage, R.drawable.vmg_contact_group_down);

        // The search strip gets its colour from resources rather than a drawable.
        totalSearchLayout.setBackgroundColor(ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorSearchPanel));
        searchTextValue.setSingleLine(true);

        setBgDrawableToView(searchNavigationNextBtn, R.drawable.vmg_search_round_down);

        setBgDrawableToView(searchNavigationPrevBtn, R.drawable.vmg_search_round_up);

        setBgDrawableToView(marksMarkTextLayout, R.drawable.rounded_corner_for_send_panel);
        marksBtnSend.setBackgroundColor(ResImages.safeGetColorFromResById(parentBaseActivity, android.R.color.transparent));

        if (preloaderLayout != null) {
            preloaderLayout.setVisibility(View.GONE);
        }
        if (preloaderImgView != null) {
            // The preloader is 1.5 times the default image size; a 48 by 48 default gives 72 by
            // 72.
            int widthPreloader = (int)(ResImages.getInstance().defWidth * 1.5f);
            int heightPreloader = (int)(ResImages.getInstance().defHeight * 1.5f);
            LinearLayout.LayoutParams lpSendMark = new LinearLayout.LayoutParams(widthPreloader, heightPreloader);
            preloaderImgView.setLayoutParams(lpSendMark);

            // The resource string is resolved by ResImages.getDrawable and mutated so this view
            // owns its state.
            Drawable preloaderDrawable = ResImages.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();
            OldCompat.setBackground(preloaderImgView, preloaderDrawable);
        }

        FontController.setTextSizeToViewMedium(searchTextValue);
        FontController.setTextSizeToViewMedium(noMarksReminderMessage);
        FontController.setTextSizeToViewMedium(noMarksReminderButtonHide);
        FontController.setTextSizeToViewMedium(noMarksCaptionText);
        FontController.setTextSizeToViewMedium(noMarksAddMarkAddText);
        FontController.setTextSizeToViewMedium(noMarksCaptionTextInvisible);

        FontController.setTextSizeToViewMedium(marksEditText);
        FontController.setTextSizeToViewMedium(markPanelReminderText);

        // выставляем действие на надписи без пометок
        noMarksAddMarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmptyMarkActivity("noMarksCaptionLayout");
            }
        });
        // The caption opens the editor until invalidateNoMarksLayout clears or replaces its
        // listener.
        noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmptyMarkActivity("noMarksCaptionText");
            }
        });

        // Messages text size from the font settings, applied to both caption copies and the
        // add-mark link.
        float messagesFont = FontAdjustmentRepresentationController.getMessagesTextSPSize();

        FontController.setDefaultTypefaceToView(noMarksCaptionText, parentBaseActivity);
        FontController.setTextSizeToView(noMarksCaptionText, messagesFont);
        FontController.setDefaultTypefaceToView(noMarksCaptionTextInvisible, parentBaseActivity);
        FontController.setTextSizeToView(noMarksCaptionTextInvisible, messagesFont);
        // Padding equals the caption's text size in pixels: a 40 px text gives 40 px on every
        // side, and the invisible copy's parent LinearLayout gets the same so both copies get the
        // same box.
        int txtSize = (int)(noMarksCaptionText.getTextSize());
        noMarksCaptionText.setPadding(txtSize, txtSize, txtSize, txtSize);
        // Only a LinearLayout parent receives the padding; any other parent is left alone.
        ViewParent vpprnt = noMarksCaptionTextInvisible.getParent();
            if (vpprnt!=null){
                if (vpprnt instanceof LinearLayout) {
                    LinearLayout   ll = (LinearLayout)vpprnt;
                    ll.setPadding(txtSize, txtSize, txtSize, txtSize);
                }
            }


        FontController.setDefaultTypefaceToView(noMarksAddMarkAddText, parentBaseActivity);
        FontController.setTextSizeToView(noMarksAddMarkAddText, messagesFont);
        noMarksAddMarkAddText.setIncludeFontPadding(false);

        // Half the link's text size: a 40 px text gives 20 px, so the layout gets 40 px left and
        // right and 20 px top and bottom.
        txtSize = (int)(noMarksAddMarkAddText.getTextSize() * 0.5f);
        noMarksAddMarkLayout.setPadding(txtSize*2, txtSize, txtSize*2, txtSize);
        View.OnClickListener addMarkOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmptyMarkActivity("noMarksAdd");
            }
        };
        noMarksAddMarkLayout.setOnClickListener(addMarkOnClick);
        noMarksAddMarkAddText.setOnClickListener(addMarkOnClick);

        // Centres the hide-button text.
        FontController.invalidateCenterTextInView(noMarksReminderButtonHide, parentBaseActivity, true);

        // The attach icon opens a popup with camera and gallery items.
        marksMenuImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_attach"));

        // Builds a new popup menu on each tap, anchored above the icon.
        marksMenuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(parentBaseActivity, v, Gravity.TOP);

                // принудительно включаем показ иконок в меню
                try {
                    // Reaches the popup's private mPopup helper by reflection and calls
                    // setForceShowIcon(true) so menu icons are drawn; any failure is logged and
                    // the menu still shows, just without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError("EMRC","attachmenu decorate except",e);
                }

                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());

                FontController.setTextSizeToMenuItems(popup.getMenu(),parentBaseActivity);

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item!=null) {
                            int itemId = item.getItemId();
                            if(itemId == R.id.action_camera_attach) {
                                openCamera();
                            } else if(itemId==R.id.action_gallery_attach) {
                                // When RVS.isVersionValid(JELLY_BEAN) is false the gallery item
                                // does nothing.
                                if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN)) {
                                    if (ContextCompat.checkSelfPermission(ResImages.getContext(),
                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        RVSLog.logInfo("EMRC","need get permissions");
                                        // The host asks for the permission;
                                        // doOnRequestPermissionsResult opens the gallery once the
                                        // answer is positive.
                                        doRequestGalleryPermissions();
                                    } else {
                                        openGallery();
                                    }
                                }
                            }
                        }
                        // Returns true for any item, so every click counts as handled.
                        return true;
                    }
                });

                popup.show();
            }});

        // When the attachments panel finishes measuring, the scroll view around it is resized to
        // match.
        attachmentsPanel.setMeasuredListener(new FlowLayout.onMeasuredListener() {
            @Override
            public void onMeasuredEvent(View v) {
                if (v != null) {
                    if (v == attachmentsPanel) {
                        // переразмерять scrollview
                        invalidateAttachmentsScrollView();
                    }
                }
            }
        });

        // Both start hidden; invalidateNoMarksLayout and addAttachment show them later.
        attachmentsPanel.setVisibility(View.GONE);
        noMarksScrollView.setVisibility(View.GONE);

        noMarksReminderMessage.setText(StringEx.safeGetStringFromRes(parentBaseActivity,R.string.no_marks_description_text));
        noMarksReminderButtonHide.setText("Я понял, больше не показывать");

        // First caption before any load: "Нет моих пометок", plus " к", a line break and the
        // element name when both ids are valid and the element is found.
        StringBuilder sbVal = new StringBuilder("Нет моих пометок");
        if ((catId > 0) && (elId > 0)) {
            Element basicEl = Container.ensureElementByID(elId, catId);
            if (basicEl != null) {
                sbVal.append(" к");
                sbVal.append("\r\n");
                sbVal.append(basicEl.getViewName());
            }
        }
        noMarksCaptionText.setGravity(Gravity.CENTER_HORIZONTAL);
        noMarksCaptionText.setText(sbVal.toString());
        noMarksCaptionTextInvisible.setGravity(Gravity.CENTER_HORIZONTAL);
        noMarksCaptionTextInvisible.setText(sbVal.toString());

        // The hint and its button use the contacts org-name size.
        float contactFontSize = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();

        FontController.setTextSizeToView(noMarksReminderMessage, contactFontSize);
        FontController.setTextSizeToView(noMarksReminderButtonHide, contactFontSize);

        FontController.setDefaultTypefaceToView(noMarksReminderMessage, parentBaseActivity);

        FontController.setDefaultTypefaceToView(noMarksCaptionText, parentBaseActivity);
        // These sizes replace the messages size set for the captions earlier in init, so the
        // captions end at the medium size.
        FontController.setTextSizeToViewMedium(noMarksCaptionText);
        FontController.setDefaultTypefaceToView(noMarksCaptionTextInvisible, parentBaseActivity);
        FontController.setTextSizeToViewMedium(noMarksCaptionTextInvisible);

        FontController.setDefaultTypefaceToView(noMarksReminderButtonHide, parentBaseActivity);
        noMarksReminderButtonHide.setTypeface(noMarksReminderButtonHide.getTypeface(), Typeface.BOLD);
        noMarksReminderButtonHide.setTextColor(Color.parseColor("#FFFFFF"));
        noMarksReminderMessage.setTextColor(Color.parseColor("#000000"));

        noMarksReminderButtonHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noMarksReminderLayout.setVisibility(View.GONE);
                // Stores "hide", which is not "show", so invalidateNoMarksLayout keeps the hint
                // hidden from then on.
                GlobalOptionsController.storeOptionStringValue("marks_list_settings", "show_no_marks_reminder_message", "hide",true);
            }
        });

        // Registers five drag callbacks with MarksDragAndDropUtils: a drag starts only when
        // canDragMarks allows it (no search, no filter) and MarksDragAndDropUtils.canMoveMarkItem
        // accepts the pair.
        MarksDragAndDropUtils.initDragInterfaces(new MarksDragAndDropUtils.MarksDragStartInterface() { // проверка перед началом перетаскивания
                    @Override
                    public boolean onDragStart(final OneMarkItemClass draggedMarkItem, OneMarkItemClass secondOneMarkItem) {
                        boolean retVal = canDragMarks();
                        if (retVal) {
                            retVal = MarksDragAndDropUtils.canMoveMarkItem(draggedMarkItem, secondOneMarkItem);
                        }
                        return retVal;
                    }
                }, new MarksDragAndDropUtils.MarksDragEnterInterface() { // перетаскиваемый объект заходит внутрь папки
                    @Override
                    public void onDragEnter(View v, OneMarkItemClass localDraggedMarkItem, OneMarkItemClass localTargetMarkItem) {
                        // Enter, exit and end ignore plain-mark targets, so only folder rows or a
                        // null target get highlighted.
                        if ((localTargetMarkItem != null) && (!localTargetMarkItem.isFolder)) {
                            return;
                        }

                        if (v != null) {
                            if (v.getBackground() != null) {
                                // Tints the row background with a translucent green multiply
                                // filter; exit and end clear it again.
                                PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.parseColor("#3300ff00"), PorterDuff.Mode.MULTIPLY);
                                v.getBackground().setColorFilter(filter);
                                v.invalidate();
                            }
                        }
                    }
                }, new MarksDragAndDropUtils.MarksDragExitInterface() { // перетаскиваемый объект выходит за границы папки
                    @Override
                    public void onDragExit(View v, OneMarkItemClass localDraggedMarkItem, OneMarkItemClass localTargetMarkItem) {
                        if ((localTargetMarkItem != null) && (!localTargetMarkItem.isFolder)) {
                            return;
                        }

                        if (v != null) {
                            if (v.getBackground() != null) {
                                v.getBackground().clearColorFilter();
                                v.invalidate();
                            }
                        }
                    }
                }, new MarksDragAndDropUtils.MarksDragEndedInterface() { // перетаскивание отпущено
                    @Override
                    public void onDragEnded(View v, OneMarkItemClass localDraggedMarkItem, OneMarkItemClass localTargetMarkItem) {
                        if ((localTargetMarkItem != null) && (!localTargetMarkItem.isFolder)) {
                            return;
                        }

                        if (v != null) {
                            if (v.getBackground() != null) {
                                v.getBackground().clearColorFilter();
                                v.invalidate();
                            }
                        }
                    }
                }, new MarksDragAndDropUtils.MarksDragDropDialogInterface() { // нужно показать диалог перемещения
                    @Override
                    public void onDragDropDialog(View sourceView, final OneMarkItemClass localDraggedMarkItem, final OneMarkItemClass localTargetMarkItem, String msgText) {
                        // Nothing is asked unless the drop lands on a folder row, there is a
                        // message, and the dragged item is not the up-folder row.
                        if (   (localDraggedMarkItem==null)
                            || (localTargetMarkItem == null)
                            || (msgText == null)
                            || (!localTargetMarkItem.isFolder)
                            || (localDraggedMarkItem.isNavigationFolder)) {
                            return;
                        }

                        // The dialog is built with 2 and -1 as given; button 2 is the one treated
                        // as confirmation.
                        DialogInfo diaInfo = new DialogInfo("Пометки", msgText, 2, -1);
                        DialogActivity.showDialogForActivity(parentBaseActivity, diaInfo, new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo result, int buttonPressed) {
                                if (buttonPressed == 2) {
                                    if (!localDraggedMarkItem.isFolder) {
                                        // перетаскиваем ОБЫЧНУЮ ПОМЕТКУ в другую папку

                                        int targetFolderId = localTargetMarkItem.folderId;

                                        // Dropping a mark on the up-folder row moves it into the
                                        // folder that row points to, its parentFolderId.
                                        if (localTargetMarkItem.isNavigationFolder) {
                                            targetFolderId = localTargetMarkItem.parentFolderId;
                                        }

                                        // The move is made through MarksSubscriber for the root
                                        // element; the controller's lists are not changed here.
                                        MarksSubscriber.uiMoveMarkToFolder(Container.ensureElementByID(elId, catId),
                                                localDraggedMarkItem.incrementId,
                                                targetFolderId);
                                    } else {
                                        // перетаскиваем ПАПКУ в другую папку

                                        Element parentElement = localTargetMarkItem.correspondingElement;
                                        // The new parent starts as the target row's
                                        // correspondingElement and is replaced by a folder lookup
                                        // when the relevant id is positive; for the up-row that is
                                        // parentFolderId, for a folder row its folderId.
                                        if (localTargetMarkItem.isNavigationFolder) {
                                            if (localTargetMarkItem.parentFolderId > 0) {
                                                parentElement = Container.ensureElementByID(localTargetMarkItem.parentFolderId, 13);
                                            }
                                        } else {
                                            if (localTargetMarkItem.folderId > 0) {
                                                parentElement = Container.ensureElementByID(localTargetMarkItem.folderId, 13);
                                            }
                                        }

                                        // Moves the dragged folder, looked up by its folderId,
                                        // under the chosen parent.
                                        MarksSubscriber.uiMoveFolderToNewParent((Element.Folder)
                                                        Container.ensureElementByID(localDraggedMarkItem.folderId, 13),
                                                parentElement);
                                    }
                                }
                            }
                        }, false);
                    }
                });


        // Row menu opened from the menu button or by long click; the button's tag must be the
        // row's OneMarkItemClass.
        onMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }

                // A view without such a tag opens no menu.
                final OneMarkItemClass markItem = (OneMarkItemClass) v.getTag();

                if (markItem==null) {
                    return;
                }

                if (markItem.isFolder) { // popup-меню для папки
                    final PopupMenu popup = new PopupMenu(parentBaseActivity, v, Gravity.LEFT);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.one_mark_folder_menu, popup.getMenu());
                    final Menu finalMenu = popup.getMenu();

                    boolean needMove = false;
                    final boolean canMoveUp;
                    final boolean canMoveDown;
                    boolean canMoveToEnd=false;
                    boolean canMoveToStart=false;

                    boolean canMoveHigher=false;
                    boolean canMoveLower=false;

                    // Move options exist only for real folders; the up-folder row gets none.
                    if (!markItem.isNavigationFolder) {
                        int index = markFolders.indexOf(markItem);

                        if (ElementMarksRepresentationController.this.hasNavigationFolder()) {
                            // With a navigation row at index 0 the first real folder sits at index
                            // 1 and cannot move up. For [nav, A, B], A at 1 cannot, B at 2 can.
                            canMoveUp = (index > 1);
                        } else {
                            canMoveUp = (index > 0);
                        }

                        // Decided by MoveInListActionHelper from the index and the list size.
                        canMoveDown = MoveInListActionHelper.canMoveIndexDown(index,markFolders.size());

                        if (canMoveUp) {
                            canMoveToStart = true;
                        }
                        canMoveHigher = canMoveUp;
                        canMoveToEnd = canMoveDown;
                        canMoveLower = canMoveDown;

                        // Hides the whole move submenu when no direction is possible, for example
                        // for the only folder in the list.
                        needMove = canMoveUp || canMoveToStart || canMoveDown || canMoveToEnd;
                    }

                    // Each menu item is looked up and changed only when present in the inflated
                    // menu.
                    MenuItem actionMoveMarkFolderItem = finalMenu.findItem(R.id.action_mark_folder_move_in_list);
                    if (actionMoveMarkFolderItem != null) {
                        actionMoveMarkFolderItem.setVisible(needMove);
                    }
                    if (needMove) {
                        MenuItem actionMoveToStartMarkFolderItem = finalMenu.findItem(R.id.action_move_mark_folder_to_start);
                        if (actionMoveToStartMarkFolderItem != null) {
                            actionMoveToStartMarkFolderItem.setVisible(canMoveToStart);
                        }

                        MenuItem actionMoveHigherMarkFolderItem = finalMenu.findItem(R.id.action_move_mark_folder_higher);
                        if (actionMoveHigherMarkFolderItem != null) {
                            actionMoveHigherMarkFolderItem.setVisible(canMoveHigher);
                        }

                        MenuItem actionMoveLowerMarkFolderItem = finalMenu.findItem(R.id.action_move_mark_folder_lower);
                        if (actionMoveLowerMarkFolderItem != null) {
                            actionMoveLowerMarkFolderItem.setVisible(canMoveLower);
                        }

                        MenuItem actionMoveToEndMarkFolderItem = finalMenu.findItem(R.id.action_move_mark_folder_to_end);
                        if (actionMoveToEndMarkFolderItem != null) {
                            actionMoveToEndMarkFolderItem.setVisible(canMoveToEnd);
                        }
                    }

                    MenuItem actionFolderDeleteItem = finalMenu.findItem(R.id.action_folder_mark_delete);
                    if (actionFolderDeleteItem != null) {
                        // Delete is offered only for real folders, never for the navigation row.
                        actionFolderDeleteItem.setVisible(markItem.isFolder && (!markItem.isNavigationFolder));
                    }

                    // The folder element is resolved once when the menu opens and used later by
                    // the delete action.
                    final Element.Folder finalFolder = (Element.Folder) Container.ensureElementByID(markItem.folderId, 13);


                    FontController.setTextSizeToMenuItems(finalMenu, parentBaseActivity);

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item!=null) {
                                int idx;
                                switch (item.getItemId()) {
                                    // To start: the target index is 1 with a navigation row and 0
                                    // without; -1 means already there. For [A, B, C] with B at 1
                                    // the result is [B, A, C].
                                    case R.id.action_move_mark_folder_to_start:
                                        idx = markFolders.indexOf(markItem);

                                    if (ElementMarksRepresentationController.this.hasNavigationFolder()) {
                                        if (idx > 1) {
                                            idx = 1;
                                        } else {
                                            idx = -1;
                                        }
                                    } else {
                                        if (idx <= 0) {
                                            idx = -1;
                                        } else {
                                            idx = 0;
                                        }
                                    }

                                    if (idx >= 0) {
                                        markFolders.remove(markItem);
                                        markFolders.add(idx, markItem);
                                        // The new order is stored for the current parent; marks is
                                        // not re-sorted here, getFolderReorderRunnable does that
                                        // when the handler gets the folder-order change message.
                                        MarksSubscriber.uiStoreOrderOfMarkFolders(getCurrentParentElement(), markFolders);
                                    }

                                    break;

                                    // One step up, never past index 1 when a navigation row leads.
                                    // For [A, B, C], C at 2 moves to 1 giving [A, C, B].
                                    case R.id.action_move_mark_folder_higher:
                                        idx = markFolders.indexOf(markItem);

                                        if (ElementMarksRepresentationController.this.hasNavigationFolder()) {
                                            if (idx > 1) {
                                                idx = idx - 1;
                                            } else {
                                                idx = -1;
                                            }
                                        } else {
                                            if (idx <= 0) {
                                                idx = -1;
                                            } else {
                                                idx = idx - 1;
                                            }
                                        }

                                        if (idx >= 0) {
                                            markFolders.remove(markItem);
                                            markFolders.add(idx, markItem);
                                            MarksSubscriber.uiStoreOrderOfMarkFolders(getCurrentParentElement(), markFolders);
                                        }
                                        break;

                                    case R.id.action_move_mark_folder_lower:
                                        idx = markFolders.indexOf(markItem);
                                        // idx2 is counted before removal. If it equals the list
                                        // size after removal, append is used because the item
                                        // belongs at the end.
                                        int idx2 = idx + 1;
                                        // For [A, B, C]: A at 0 gives idx2 1, after removal [B,
                                        // C], insert at 1 gives [B, A, C]; B at 1 gives idx2 2,
                                        // after removal the size is 2, so it is appended giving
                                        // [A, C, B]. The last folder is refused because idx2 would
                                        // exceed the last index.
                                        if ((idx >= 0) && (idx2 <= markFolders.size()-1)) {
                                            markFolders.remove(markItem);
                                            if (idx2 == markFolders.size()) {
                                                markFolders.add(markItem);
                                            } else {
                                                markFolders.add(idx2, markItem);
                                            }
                                            MarksSubscriber.uiStoreOrderOfMarkFolders(getCurrentParentElement(), markFolders);
                                        }

                                        break;
                                    // Only a folder that is not already last is moved.
                                    case R.id.action_move_mark_folder_to_end:
                                        idx = markFolders.indexOf(markItem);
                                        if ((idx >= 0) && (idx < (markFolders.size()-1))) {
                                            markFolders.remove(markItem);
                                            markFolders.add(markItem);
                                            MarksSubscriber.uiStoreOrderOfMarkFolders(getCurrentParentElement(), markFolders);
                                        }

                                        break;

                                    case R.id.action_folder_mark_delete:
                                        // x is the number of sub-folders and y the number of marks
                                        // as returned by MarksSubscriber.getInnerCountForFolder.
                                        Point countr = MarksSubscriber.getInnerCountForFolder(finalFolder);
                                        String msg = "Удалить папку?";
                                        // With 2 sub-folders and 5 marks the message lists " - 2
                                        // подпапки" and " - 5 пометок" under "Также будет
                                        // удалено:"; with both counts 0 it stays "Удалить папку?".
                                        if ((countr.x > 0) || (countr.y > 0)) {
                                            String str = "";

                                            if (countr.x > 0) {
                                                str += " - "+getCountOfForFeminine("подпап", countr.x);
                                            }
                                            if (countr.y > 0) {
                                                if (str.length() > 0) {
                                                    str += "\r\n";
                                                }
                                                str += " - "+getCountOfForFeminine("помет", countr.y);
                                            }
                                            if (str.length() > 0) {
                                                msg = "Удалить папку?\r\n" + String.format("Также будет удалено:\r\n%s", str);
                                            }
                                        }

                                        DialogInfo diaInfo = new DialogInfo("Пометки", msg, 2, -1);
                                        DialogActivity.showDialogForActivity(parentBaseActivity, diaInfo, new DialogInfo.IDialogResult() {
                                            @Override
                                            public void onDialogResult(DialogInfo result, int buttonPressed) {
                                                if (buttonPressed == 2) {
                                                    // After confirmation the folder and all it holds are
                                                    // deleted through MarksSubscriber for the root
                                                    // element.
                                                    MarksSubscriber.uiDeleteFolderAndAllItsContents(Container.ensureElementByID(elId, catId), finalFolder);
                                                }
                                            }
                                        }, false);


                                        break;
                                }
                            }

                            return true;
                        }
                    });

                    popup.show();
                } else { // popup-меню для пометки
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(parentBaseActivity, v, Gravity.LEFT);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.one_mark_menu, popup.getMenu());

                    FontController.setTextSizeToMenuItems(popup.getMenu(), parentBaseActivity);

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item!=null) {
                                switch (item.getItemId()) {
                                    case R.id.action_mark_change:
                                        // Opens the editor with this mark; the last argument only
                                        // names the source in the log description.
                                        showMarkEditActivity(parentBaseActivity, markItem, elId, catId, "emrc_popup:change_mark");
                                        break;

                                    case R.id.action_mark_delete:

                                        DialogInfo diaInfo = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
                                        DialogActivity.showDialogForActivity(parentBaseActivity, diaInfo, new DialogInfo.IDialogResult() {
                                            @Override
                                            public void onDialogResult(DialogInfo result, int buttonPressed) {
                                                if (buttonPressed == 2) {
                                                    // Removal uses the mark's own correspondingElement
                                                    // and increment id, after confirmation with button
                                                    // 2.
                                                    MarksSubscriber.uiRemoveMark(markItem.correspondingElement, markItem.incrementId);
                                                }
                                            }
                                        }, false);

                                        break;
                                    case R.id.action_mark_go_to_folder:
                                        // goToMarkFolder refuses folder rows, so this action works
                                        // only for plain marks.
                                        goToMarkFolder(parentBaseActivity, markItem);
                                        break;
                                }
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        };

        // Folder rows navigate inside this column; plain marks open the editor.
        onMarkClick = new MarksListAdapter.MarkItemClickListener() {
            @Override
            public void MarkItemClicked(OneMarkItemClass omic) {
                if (omic != null) {
                    if (omic.isFolder) {
                        // A navigation row leads to its parentFolderId, a folder row to its
                        // folderId; 0 means the root. For a non-zero value currentFolder is looked
                        // up by the row's folderId.
                        int currentFolderId = omic.isNavigationFolder?omic.parentFolderId:omic.folderId;

                        if (currentFolderId == 0) {
                            currentFolder = null;
                        } else {
                            currentFolder = (Element.Folder) Container.ensureElementByID(omic.folderId, 13);
                        }
                        // The editor closes first; reloadMarks with the folder flag builds the
                        // lists and the up-row for the new level, reading currentFolder as set
                        // just above.
                        setEditorVisible(false);
                        reloadMarks(true, -1, true);
                    } else {
                        showMarkEditActivity(parentBaseActivity, omic, elId, catId, "one_element:mark_click");
                    }
                }
            }
        };

        // Stores where the finger went down on a row.
        onMarkItemTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // установить точку для long_click
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                    }
                } 

                // Returns false so the touch still reaches click and long-click handling.
                return false;
            }
        };

        // A long press opens the same popup as the row's menu button, found by id inside the row.
        onMarkLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v != null) {
                    ImageView imgMenu = null;

                    try {
                        imgMenu = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
                    } catch (Exception e) {
                        imgMenu = null;
                    }

                    if (imgMenu!=null) {
                        onMenuClick.onClick(imgMenu);
                    }

                    // Any non-null row consumes the long press, even when it has no menu button.
                    return true;
                }

                return false;
            }
        };

        // One shared drag listener from MarksDragAndDropUtils serves every row.
        onMarkItemDrag = MarksDragAndDropUtils.marksOnDragListener;

        // The adapter gets marks itself, so every later change must mutate this list in place.
        markAdapter = new MarksListAdapter(parentBaseActivity, marks, onMenuClick, onMarkClick, onMarkItemTouch, onMarkLongClick, onMarkItemDrag,parentBaseFragment);
        marksListView.setAdapter(markAdapter);

        // The add button is 1.25 times the default image size; a 48 px default gives 60 px.
        int widthNewMessageWidget = (int)(ResImages.getInstance().defWidth * 1.25f);
        int heightNewMessageWidget = (int)(ResImages.getInstance().defHeight * 1.25f);
        FontController.setNewSizeToImageView(addMarkImg, widthNewMessageWidget, heightNewMessageWidget);
        addMarkImg.setScaleType(ImageView.ScaleType.FIT_XY);

        addMarkImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_new_message"));
        addMarkImg.setOnClickListener(this);
        // Adds a bottom margin to the add button when its params are RelativeLayout params; any
        // other kind throws and is ignored.
        try {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) addMarkImg.getLayoutParams();
            // отступ снизу для кнопки добавления
            if (rlp != null) {
                rlp.setMargins(0, 0, 0, FontController.getBottomMarginForSendBtnPx(parentBaseActivity));
                addMarkImg.setLayoutParams(rlp);
            }
        } catch (Exception le) {
            le = null;
        }

        // Colour 0 is fully transparent.
        marksBtnSendLayout.setBackgroundColor(0);

        // Base padding of 2.5 dp; if that converts to 5 px the panel gets 10 px on the left and 5
        // px at the bottom.
        int iPadding = FontController.getPixelsFromDP(2.5f, parentBaseActivity);
        marksSendMarkPanel.setPadding(iPadding*2, 0, 0, iPadding);
        marksSendMarkPanel.setOnClickListener(new View.OnClickListener() { // пустой обработчик, чтобы ничего не происходило при клике на эту панель
            public void onClick(View v) {

            }
        });

        // Editor text size from the marks font setting.
        FontController.setTextSizeToView(marksEditText, FontAdjustmentRepresentationController.getMarksTextSPSize()); // устанавливаем шрифт на редакторе пометок
        marksEditText.setFocusableInTouchMode(true); // для редактора пометок (путем клика-фокуса открываем редактор пометок
        marksEditText.setFocusable(true);

        OldCompat.setBackground(marksEditText, null);

        marksEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showSoftKeyboard(parentBaseActivity, marksEditText);
            }
        });
        // Back while typing closes the editor and consumes the key, so the host's own back
        // handling does not run.
        marksEditText.setOnKeyPreListener(new EditTextWithKeyPrelistener.onKeyPreListener() {
            @Override
            public boolean onKeyPreListen(EditText editText, int keyCode, KeyEvent keyEvent) {
                if ((editText != null) && (editText == marksEditText) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    setEditorVisible(false);
                    return true;
                }

                return false;
            }
        });

        // The keyboard follows focus: shown on gain, hidden on loss.
        marksEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    BaseActivity.showSoftKeyboard(parentBaseActivity, marksEditText);
                } else {
                    BaseActivity.hideSoftKeyboard(parentBaseActivity, marksEditText);
                }
            }
        });

        marksEditText.setIncludeFontPadding(false);

        addMarkImg.setVisibility(View.VISIBLE);

        // The editor panel starts hidden with only the add button visible; setEditorVisible swaps
        // the two.
        marksSendMarkPanel.setVisibility(View.GONE);

        // Send icon built from a resource string; the icon and its frame both route to onClick.
        marksBtnSend.setImageDrawable(ResImages.getDrawable("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
        marksBtnSend.setOnClickListener(this);
        marksBtnSendLayout.setOnClickListener(this);
        OldCompat.setBackground(marksBtnFlag, new TalvovanNotificationsRepresentationController.ColorCircleDrawable("#E2E6F1"));
        // The flag button opens the hidden spinner; the counter is raised first so the selection
        // that follows counts as a user choice.
        marksBtnFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marksDummySpinner != null) {
                    touchFlagHiddenSpinnerCount++;
                    marksDummySpinner.performClick();
                }
            }
        });

        // A direct touch on the spinner also counts; returning false lets the spinner open
        // normally.
        marksDummySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchFlagHiddenSpinnerCount++;
                return false;
            }
        });

        // Five records for flags 0 to 4, so the position equals the flag value, which
        // setMarkFlagColor relies on.
        flagsHiddenFilters = new ArrayList<>();
        for (int i=0; i < 5; i++) {
            flagsHiddenFilters.add(new MarkFilterRecord(getFlagAsText(i),
                                                       getFlagResourceValue(i,false),
                                                       false,
                                                       getFlagResourceValue(i,false),false));
        }

        flagsHiddenAdapter = new MarkFiltersListAdapter(parentBaseActivity, flagsHiddenFilters,parentBaseFragment);
        marksDummySpinner.setAdapter(flagsHiddenAdapter);
        marksDummySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections not preceded by a touch or click, such as the one setMarkFlagColor
                // triggers, are ignored.
                if (touchFlagHiddenSpinnerCount <= 0) {
                    return;
                }
                touchFlagHiddenSpinnerCount = 0;

                if (position <0) {
                    position = 0;
                }
                setMarkFlagColor(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Measures the flag button and moves the hidden spinner down by that height.
        marksBtnFlag.measure(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );
        int iflagBtnHeight = marksBtnFlag.getMeasuredHeight();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)marksDummySpinner.getLayoutParams();

            // The top margin equals the measured flag button height.
            lp.setMargins(0, iflagBtnHeight, 0, 0);
        marksDummySpinner.setLayoutParams(lp);

        // Routes to onClick, which opens the reminder date picker.
        OldCompat.setBackground(marksBtnReminder, new TalvovanNotificationsRepresentationController.ColorCircleDrawable("#E2E6F1"));
        marksBtnReminder.setOnClickListener(this);

        markPanelReminderText.setText("");
        FontController.setTextSizeToViewSmall(markPanelReminderText);

        // The arrow image opens the colour filter spinner.
        colorFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorFilterSpinner.performClick();
            }
        });

        // Index equals the flag value; position 0 ("Все") means no colour filter.
        flagsFilters = new ArrayList<>();
        for (int i=0; i < 5; i++) {
            flagsFilters.add(new MarkFilterRecord(getFlagFilterText(i),
                    getFlagResourceValue(i,true),
                    false,
                    getFlagResourceValue(i,true),false));
        }

        markFilterFlagsAdapter = new MarkFiltersListAdapter(parentBaseActivity, flagsFilters,parentBaseFragment);
        colorFilterSpinner.setAdapter(markFilterFlagsAdapter);
        colorFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A set lock consumes one event and is cleared; otherwise the position becomes the
                // flag filter and applyFilter reloads only if it changed.
                if (lockFlagFilter) {
                    lockFlagFilter = false;
                    return;
                }
                applyFilter(position,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        reminderFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderFilterSpinner.performClick();
            }
        });

        // Position equals reminderFilterValue: 0 all, 1 reminder set, 2 reminder active.
        reminderFilters = new ArrayList<>();
        reminderFilters.add(new MarkFilterRecord("Все", getReminderResourceValue(false,true),false,getReminderResourceValue(false,true),false));
        reminderFilters.add(new MarkFilterRecord("Установлен", getReminderResourceValue(true,true),false,getReminderResourceValue(true,true),false));
        reminderFilters.add(new MarkFilterRecord("Активен", getReminderResourceValue(true,true),true,getReminderResourceValue(true,true), true));

        markFilterReminderAdapter = new MarkFiltersListAdapter(parentBaseActivity, reminderFilters,parentBaseFragment);
        reminderFilterSpinner.setAdapter(markFilterReminderAdapter);

        // Preselects "Активен" before the listener below exists, so no reload fires; it applies
        // only when requested and the element has expired reminders, and reminderFilterValue is
        // set directly so the first load uses it.
        if ((needToShowActiveReminders) && (Element.expiredRemindersForElementExist(getCurrentRootElement()))) {
            reminderFilterSpinner.setSelection(2, false);
            reminderFilterValue = 2;
        }

        // Same lock pattern as the colour filter, for the reminder filter.
        reminderFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (lockReminderFilter) {
                    lockReminderFilter = false;
                    return;
                }

                applyFilter(position,false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Pushes the starting state to the panel: flag -1 is shown as 0, reminder -1 becomes 0 and
        // hides the reminder text.
        setMarkFlagColor(lastFlag);

        setMarkReminder(lastReminderValue);

        // The search strip and its progress icon start hidden.
        totalSearchLayout.setVisibility(View.GONE);
        searchProgressImg.setVisibility(View.GONE);

        View.OnClickListener onStartSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        };

        // Both the magnifier and its frame start a search with the current text.
        searchBtnDefault.setOnClickListener(onStartSearchClick);
        searchBtnDefaultLayout.setOnClickListener(onStartSearchClick);

        globalSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newActivityIntent = new Intent(parentBaseActivity, GlobalSearchActivity.class);

                // A null text becomes an empty string; the search type 3 and this text go to
                // GlobalSearchActivity.
                String userSearchString = StringEx.strDef(searchTextValue.getText().toString(), "");
                /// поставить эти параметры в новую activity
                BundleIntentUtils.putParamToIntent(newActivityIntent, "global_search_type", 3);
                BundleIntentUtils.putParamToIntent(newActivityIntent, "global_search_string", userSearchString);

                // запустить
                BaseActivity.safeStartIntent(parentBaseActivity, newActivityIntent, "emrc:global_search marks text=" + userSearchString);
            }
        });

        // The magnifier on the filter bar opens the search panel with an empty field.
        searchBtnFromFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchPanel();
            }
        });

        // Every edit restarts the search; emptying the field drops the running search and reloads
        // the normal list.
        searchTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also fires when setVisibilityToSearchPanel sets the prefill text, which starts
                // the first search.
                startSearch();
            }
        });

        searchTextValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showSoftKeyboard(parentBaseActivity, searchTextValue);
            }
        });

        searchTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    BaseActivity.showSoftKeyboard(parentBaseActivity, searchTextValue);
                } else {
                    BaseActivity.hideSoftKeyboard(parentBaseActivity, searchTextValue);
                }
            }
        });

        // Both the close button and its frame hide the panel.
        searchCloseLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchPanel();
            }
        });

        searchCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchPanel();
            }
        });

        // scrollToSearchRes(false) steps to index plus one in marks, and the other arrow with true
        // steps to index minus one.
        searchNavigationPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToSearchRes(false);
            }
        });

        searchNavigationNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToSearchRes(true);
            }
        });

        // A non-empty startup search string opens the panel with that text, which starts the
        // search through the text watcher.
        if ((searchTextValue != null) && (searchString.length() > 0)) {
            setVisibilityToSearchPanel(true, searchString);
        }

        // Set last, so a failure earlier in init leaves it false.
        initDone = true;
    }


    /**
     * строка ресурса картинки флага заданного цвета
     */
    public static String getFlagResourceValue(int flag, boolean empty) {
        // For flag 2 with empty false the result is
        // "$user_image;@drawable;vmg_empty_scale=1.25f;vmg_atton_black*scale=2f"; the boolean only
        // picks grey or white outline for flag 0 or unknown values.
        return "$user_image;@drawable;vmg_empty_scale=1.25f;" + getFlagVmg(flag, empty) + "*scale=2f";
    }

    /**
     * строка ресурса картинки фильтра по цветам флагов
     */
    public static String getFlagResourceValueForFilters(ArrayList<Integer> flags) {
        // For flags [0, 3, 1] the result is "$filter_image;base=0,flag;next=3,flag;next=1,flag;";
        // values 0 or below add nothing, repeated values are repeated, and a null or empty list
        // gives just the base part.
        StringBuilder sb = new StringBuilder("$filter_image;base=0,flag;");
        if (flags != null && flags.size() != 0) {
            for (int i = 0; i < flags.size(); i++) {
                int flag = flags.get(i).intValue();
                if (flag > 0) {
                    sb.append(String.format("next=%d,flag;", Integer.valueOf(flag)));
                }
            }
        }
        return sb.toString();
    }

    /**
     * строка ресурса картинки фильтра по напоминаниям
     */
    public static String getAlarmResourceValueForFilters(ArrayList<Integer> reminders) {
        // For [0, 1, 2] the result is "filter_alarm;static_alarm;ringing_alarm;"; values other
        // than 1 and 2 add nothing. Unlike the flag variant the list is not null-checked, so it
        // must not be null.
        StringBuilder sb = new StringBuilder("filter_alarm;");
        for (int i = 0; i < reminders.size(); i++) {
            int reminder = reminders.get(i).intValue();
            if (reminder > 0) {
                sb.append(reminder == 1 ? "static_alarm;" : reminder == 2 ? "ringing_alarm;" : "");
            }
        }
        return sb.toString();
    }


    /**
     * Shows a flag on the flag button and remembers it; nothing changes, lastFlag included, when
     * the button is absent.
     */
    private void setMarkFlagColor(int flag) {
        if (marksBtnFlag != null) {
            if (flag < 0) { // замещение в том числе и для -1
                flag = 0;
            }
            Spinner dummySpinner = marksDummySpinner;
            if (dummySpinner != null) {
                // Keeps the hidden spinner on the same row; its listener ignores this selection
                // because the touch counter is not raised.
                dummySpinner.setSelection(flag);
            }
            marksBtnFlag.setImageDrawable(ResImages.getDrawable(getFlagResourceValue(flag, false)));
            // The tag holds the flag as text, read back by getSendMarkColor and
            // checkMarkDataValid.
            marksBtnFlag.setTag(String.valueOf(flag));
            lastFlag = flag;
        }
    }

    /**
     * Small icon variant with the 1.25 base scale and the extra scale suffix.
     */
    public static String getReminderResourceValue(boolean alarm, boolean outlineGray) {
        return getReminderResourceValue(alarm, outlineGray, false);
    }

    /**
     * строка ресурса картинки будильника: цветного при напоминании, иначе контурного серого или белого
     */
    public static String getReminderResourceValue(boolean alarm, boolean outlineGray, boolean largeScale) {
        // alarm true, large false gives
        // "$user_image;@drawable;vmg_empty_scale=1.25f;vmg_clock_color*scale=2f"; the large
        // variant uses base 2.75 and has no suffix.
        String s = "$user_image;@drawable;vmg_empty_scale=" + (largeScale ? "2.75f;" : "1.25f;");
        if (alarm) {
            s = s + "vmg_clock_color";
        } else {
            s = s + (outlineGray ? "vmg_clock_outline_gray" : "vmg_clock_outline_white");
        }
        return largeScale ? s : s + "*scale=2f";
    }

    /**
     * A time of 0 or below becomes 0, shows the white outline clock and hides the text; a positive
     * time shows the colour clock and "Напомнить: " with the formatted date.
     */
    private void setMarkReminder(int time) {
        if (marksBtnReminder != null) {
            boolean alarm = time > 0;
            if (!alarm) {
                time = 0;
            }
            // The tag keeps the time as text for getSendMarkReminder and checkMarkDataValid.
            marksBtnReminder.setImageDrawable(ResImages.getDrawable(getReminderResourceValue(alarm, false)));
            marksBtnReminder.setTag(String.valueOf(time));
            lastReminderValue = time;
            TextView reminderText = markPanelReminderText;
            if (reminderText != null) {
                reminderText.setVisibility(alarm ? View.VISIBLE : View.GONE);
                if (alarm) {
                    markPanelReminderText.setText("Напомнить: " + OneMarkItemClass.getDateAsStr(time, true));
                }
            }
        }
    }

    /**
     * Reads the flag back from the button tag; a missing tag gives 0, and unparsable text gives
     * the default 0 passed to strToInt.
     */
    private int getSendMarkColor() {
        int flag = 0;
        if (marksBtnFlag != null) {
            String s = (String) marksBtnFlag.getTag();
            // Same tag parsing applies to the reminder button below.
            flag = s != null ? StringEx.strToInt(s, flag) : flag;
        }
        return flag;
    }

    private int getSendMarkReminder() {
        int rem = 0;
        if (marksBtnReminder != null) {
            String s = (String) marksBtnReminder.getTag();
            rem = s != null ? StringEx.strToInt(s, rem) : rem;
        }
        return rem;
    }


    /**
     * Runs the incremental reload task unless search is open, so search results are not replaced
     * by the normal list.
     */
    public void reloadChangedMarksAndInvalidateFilter() {
        if (!searchPanelIsVisible) { // пока идет поиск - ничего не надо делать
            final Runnable mRun = new Runnable() {
                @Override
                public void run() {
                    new reloadChangedMarksForElementAsyncTask(ElementMarksRepresentationController.this).execute();
                }
            };
            mRun.run();
        }
    }

    /**
     * Returns true only for search result messages of the current session; every other message
     * returns false.
     */
    public boolean doHandleMessage(Message msg) {
        if (msg.what == RVSHandler.RM_CATALOG_CHANGED) {
            // Catalog change messages with arg1 13 reload only while neither filter is active.
            if (msg.arg1 == 13) {
                if (flagFilterValue == 0 && reminderFilterValue == 0) {
                    reloadChangedMarksAndInvalidateFilter();
                }
            }
        } else {
            // Folder flag and reminder changes need no reload, only a redraw of the rows on the UI
            // thread.
            if (msg.what == RVSHandler.RM_FOLDERS_FLAGS_CHANGED || msg.what == RVSHandler.RM_FOLDERS_REMINDERS_CHANGED) {
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                    @Override
                    public void run() {
                        if (markAdapter != null) {
                            markAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                // The same handling covers both codes; 15222 additionally stops the indicator.
                if (msg.what == 15221 || msg.what == 15222) { // очередная порция результатов поиска
                    if (msg.what == 15222) {
                        // Done before the session check, so the indicator stops even for a message
                        // of an older session.
                        showSearchIndicator(false);
                    }
                    if (msg.arg1 != searchSessionNumber) {
                        return false; // не наша сессия - и не надо работать
                    }
                    if ((msg.obj != null) && (msg.obj instanceof ArrayList)) {
                        // The batch is merged into a copy of marks, sorted, and swapped into marks
                        // on the UI thread so the adapter never sees a half-built list.
                        final ArrayList<OneMarkItemClass> newMarks = new ArrayList<OneMarkItemClass>();
                        newMarks.addAll(marks);

                        // When the list was empty before this batch, the first hit becomes the
                        // selected one.
                        final boolean checkSelected = newMarks.size() == 0;
                        ArrayList<?> results = (ArrayList<?>) msg.obj;
                        int c = 0;
                        for (int i = 0; i < results.size(); i++) {
                            Object o = results.get(i);
                            if (o instanceof OneMarkItemClass) {
                                newMarks.add((OneMarkItemClass) o);
                                c++;
                            }
                        }
                        if (c > 0) {
                            if (checkSelected) {
                                currentSearchPos = 0;
                            }
                            // Newest marks come first after sorting, so index 0 is the latest
                            // matching mark.
                            Collections.sort(newMarks, new MarksItemsComparator());
                            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                                @Override
                                public void run() {
                                    marks.clear();
                                    marks.addAll(newMarks);
                                    if (markAdapter != null) {
                                        markAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                    // The counter is refreshed even when the batch added nothing.
                    invalidateSearchNumbers();
                    return true;
                }
                // Mark, reminder and flag changes go through the incremental reload, which is
                // skipped while search is open.
                switch (msg.what) {
                    case RVSHandler.RM_MARKS_CHANGED:
                    case RVSHandler.RM_REMINDERS_CHANGED:
                    case RVSHandler.RM_FLAGS_CHANGED:
                        reloadChangedMarksAndInvalidateFilter();
                        break;
                    case RVSHandler.RM_ONLINE_OBJECT_CHANGED:
                        // Only the folder-order subtype re-sorts; the runnable runs on the UI
                        // thread.
                        if (msg.arg1 == NConst.SUB_TYPE_StoredObjMarkFoldersOrder) {
                            BaseActivity.safeRunOnUiThread(parentBaseActivity, getFolderReorderRunnable());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return false;
    }


    /**
     * True when either filter is above 0.
     */
    private boolean anyFilterApplied() {
        return (flagFilterValue > 0) || (reminderFilterValue > 0);
    }

    /**
     * сбрасывает фильтры по цвету и напоминанию и перезагружает метки, если что-то изменилось
     */
    private void dropAllFiltersForMarks() {
        // Both values are reset in separate statements, so the second runs even when the first
        // changed something.
        boolean flagChanged = changeFilterValue(0, true);
        boolean reminderChanged = changeFilterValue(0, false);
        if (flagChanged || reminderChanged) {
            if (flagChanged) {
                lockFlagFilter = true; // блокировка фильтра на время программной смены выбора
                try {
                    colorFilterSpinner.setSelection(0);
                } finally {
                    lockFlagFilter = false;
                }
            }
            if (reminderChanged) {
                lockReminderFilter = true;
                try {
                    reminderFilterSpinner.setSelection(0);
                } finally {
                    lockReminderFilter = false;
                }
            }
            // One reload at the end, whichever filters changed.
            reloadMarks(true);
        }
    }


    /**
     * Does nothing without a host callback.
     */
    private void doInvalidateTab() {
        if (invalidateTabInterface != null) {
            invalidateTabInterface.doInvalidateTab();
        }
    }

    /**
     * Only logs and asks the host to redraw its tab.
     */
    public void doOnStart() {
        RVS.logForDevelopment("MARKSTEST", "doOnStart");
        doInvalidateTab();
    }

    /**
     * Clears the search flag, closes the editor and the flag popup; the search views themselves
     * are left as they are.
     */
    public void doOnStop() {
        searchPanelIsVisible = false;
        setEditorVisible(false);
        showMarkFlagColorPopup(false);
    }

    /**
     * Resets the spinner touch counter, equalises panel heights once, refreshes the tab, then
     * starts a full reload that also recomputes filter images.
     */
    public void doOnResume() {
        RVS.logForDevelopment("MARKSTEST", "doOnResume");
        touchFlagHiddenSpinnerCount = 0;
        invalidateSearchAndFiltersPanelsHeight();
        doInvalidateTab();
        // reloadFolder false here, so the task takes the filtered flat path when a filter is set
        // and the folder path otherwise.
        reloadMarks(true, -1, false, true, false);
    }

    /**
     * Hiding the panel also drops a running search and reloads the normal list.
     */
    public void doOnPause() {
        searchPanelIsVisible = false;
        hideSearchPanel();
        showMarkFlagColorPopup(false);
    }


    /**
     * Back first closes the editor, then climbs one folder level; at the root it returns false so
     * the host handles back. In folder B inside folder A it opens A; in a folder whose parent is
     * the element itself it opens the root.
     */
    public boolean doHandleBackPressed() {
        if (isEditorVisible()) {
            setEditorVisible(false);
            return true;
        } else {
            if (currentFolder != null) {
                // A parent that is not a folder leaves the id at 0, which means the root.
                Element p = currentFolder.getFirstParent();
                int currentFolderId = 0;
                if (p != null && p instanceof Element.Folder) {
                    currentFolderId = p.getId();
                }
                if (currentFolderId == 0) {
                    currentFolder = null;
                } else {
                    currentFolder = (Element.Folder) Container.ensureElementByID(currentFolderId, 13);
                }
                setEditorVisible(false);
                reloadMarks(true, -1, true);
                return true;
            }
            return false;
        }
    }

    // region Работа с интерфейсом

    private boolean isEditorVisible() {
        // The editor counts as open only when the add button is GONE and the send layout is
        // VISIBLE.
        return addMarkImg != null && addMarkImg.getVisibility() == View.GONE && isSendPanelVisible();
    }

    private boolean isSendPanelVisible() {
        return marksBtnSendLayout != null ? marksBtnSendLayout.getVisibility() == View.VISIBLE : false;
    }


    /**
     * Swaps the add button and the editor panel.
     */
    private void setEditorVisible(boolean isVisible) {
        if (isVisible) {
            if (addMarkImg != null) {
                addMarkImg.setVisibility(View.GONE);
                addMarkImg.clearFocus();
            }
            if (marksSendMarkPanel != null) {
                marksSendMarkPanel.setVisibility(View.VISIBLE);
                // The keyboard request is posted so it runs after the panel has been laid out.
                marksSendMarkPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.showSoftKeyboard(parentBaseActivity, marksEditText);
                    }
                });
            }
        } else {
            // Closing always hides the keyboard, even when no panel was given.
            parentBaseActivity.hideSoftKeyboard();
            if (marksSendMarkPanel != null) {
                marksSendMarkPanel.setVisibility(View.GONE);
            }
            if (addMarkImg != null) {
                addMarkImg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * добавляет в лейаут пункт выбора цвета флага пометки
     */
    private void addMarkColorToLay(Context context, LinearLayout lay, int flag) {
        // Adds one colour row to the popup; the row's tag carries its flag as text.
        if (lay != null && context != null) {
            View item = BaseActivity.getOwnLayoutInflater(parentBaseActivity).inflate(R.layout.mark_filter_item_layout, null, false);
            ImageView img = (ImageView) item.findViewById(R.id.markFilterImg);
            ImageView animatedImg = (ImageView) item.findViewById(R.id.markFilterAnimatedImg);
            TextView text = (TextView) item.findViewById(R.id.markFilterText);
            LinearLayout totalLayout = (LinearLayout) item.findViewById(R.id.markFilterTotalLayout);
            img.setImageDrawable(ResImages.getDrawable(getFlagResourceValue(flag, false)));
            animatedImg.setVisibility(View.GONE);
            FontController.setFontToChild(text, context, FontController.defTextSizeForNoteExtensionInSp * 1.5f);
            text.setText(getFlagAsText(flag));
            text.setPadding(0, 0, FontController.getPixelsFromDP(5.0f, context), 0);
            // The click reads the flag back from the tag, applies it and closes the popup.
            totalLayout.setTag(String.valueOf(flag));
            totalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String st = (String) v.getTag();
                    int chosenFlag = st != null ? StringEx.strToInt(st, 0) : 0;
                    setMarkFlagColor(chosenFlag);
                    showMarkFlagColorPopup(false);
                }
            });
            lay.addView(item);
        }
    }

    // endregion

    // region ввод новых меток

    public boolean checkMarkDataValid() {
        // Invalid only when text, flag, reminder and attachments are all empty together; a yellow
        // flag alone is enough, as is a single attachment.
        String text = marksEditText.getText().toString();
        String st = (String) marksBtnFlag.getTag();
        int flag = st != null ? StringEx.strToInt(st, 0) : 0;

        st = (String) marksBtnReminder.getTag();
        int reminder = st != null ? StringEx.strToInt(st, 0) : 0;

        int attCount = getAttachmentsCount();
        // Reads the flag and reminder from the button tags, so it reflects what the panel shows.
        return text.length() == 0 && flag <= 0 && reminder <= 0 && attCount <= 0 ? false : true;
    }


    /**
     * Dispatches by view id: the add button opens the editor, the reminder button opens the
     * picker, the send button or its frame saves.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.otherUserMarksAddMarkImg:
                    setEditorVisible(true);
                    break;


                case R.id.otherUserMarksBtnFlag:
                    showMarkFlagColorPopup(true);
                    break;

                case R.id.otherUserMarksBtnReminder: {
                    // The picker starts at lastReminderValue.
                    ReminderDateTimePickDialog.showDialogForReminderDateTimePick(parentBaseActivity, lastReminderValue, new ReminderDateTimePickDialog.OnUserChoiceListener() {
                        @Override
                        public void onUserChoice(int resultVariant, int value) {
                            // Variant 0 takes the picked value, 1 clears it to -1, any other
                            // variant keeps the old value; the panel is refreshed in every case.
                            switch (resultVariant) {
                                case 0:
                                    lastReminderValue = value;
                                    break;
                                case 1:
                                    lastReminderValue = -1;
                                    break;
                            }
                            setMarkReminder(lastReminderValue);
                        }
                    });
                    break;
                }
                case R.id.otherUserMarksBtnSendLayout:
                case R.id.otherUserMarksBtnSend: {
                    if (checkMarkDataValid()) {
                        // getMarkText stores the attachments and returns the composed text; the
                        // mark is saved as private in currentFolder, null meaning the root, and
                        // the returned id is used to reveal it.
                        int markId = MarksSubscriber.uiAddMarkAsPrivate(Container.ensureElementByID(elId, catId), getMarkText(), getSendMarkColor(), getSendMarkReminder(), currentFolder);
                        Toast.makeText(parentBaseActivity, "Пометка сохранена", Toast.LENGTH_SHORT).show();
                        parentBaseActivity.hideSoftKeyboard();
                        // Resets the panel after saving: flag and reminder back to -1 (shown as
                        // 0), text and attachments cleared.
                        lastReminderValue = -1;
                        lastFlag = -1;
                        setMarkFlagColor(lastFlag);
                        setMarkReminder(lastReminderValue);
                        marksEditText.setText("");
                        removeAttachments();
                        // Drops the filters if they would hide the new mark, then reloads with a
                        // scroll to it.
                        changeFiltersForMarkToBeVisible(markId);
                        setEditorVisible(false);
                    } else {
                        // A notice with no result handling.
                        DialogInfo di = new DialogInfo("Пометки", "Надо задать текст, цвет или дату напоминания", 0);
                        DialogActivity.showDialogForActivity(parentBaseActivity, di, new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo dlgInfo, int resultType) { // тут нет отработки
                            }
                        }, false);
                    }
                }
            }
        }
    }

    // endregion


    private Point doGetAvailableScreenSize() {
        // null when the host supplied no callback.
        if (getAvailableScreenSizeInterface != null) {
            return getAvailableScreenSizeInterface.doGetAvailableScreenSize();
        }
        return null;
    }


    /**
     * Closes any open colour popup; with true builds a new one with rows for flags 0 to 4 above
     * the flag button.
     */
    private void showMarkFlagColorPopup(boolean visible){

        // Dismissed before anything else, so a second call never stacks popups.
        if(markFlagColorPopup != null) {
            BaseActivity.dismissPopup(markFlagColorPopup);
            markFlagColorPopup = null;
        }
        if(!visible)
            return;

        // Without a flag button no popup is built.
        if(marksBtnFlag != null){
            BaseActivity keepParentActivity = parentBaseActivity;
            LinearLayout markColorLay = new LinearLayout(keepParentActivity);
            markColorLay.setOrientation(LinearLayout.VERTICAL);
            markColorLay.setLayoutParams( new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            // Five rows, one per flag value 0 to 4.
            addMarkColorToLay(keepParentActivity, markColorLay, 0);
            addMarkColorToLay(keepParentActivity, markColorLay, 1);
            addMarkColorToLay(keepParentActivity, markColorLay, 2);
            addMarkColorToLay(keepParentActivity, markColorLay, 3);
            addMarkColorToLay(keepParentActivity, markColorLay, 4);

            // calculate popup position
            // -- Get absolute coordinates of anchor view.
            int[] bottomLeft = new int[2];
            // Screen position of the flag button's top-left corner.
            marksBtnFlag.getLocationOnScreen(bottomLeft);


            marksBtnFlag.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            Point popupOffset = doGetAvailableScreenSize();
            int screenW = popupOffset.x; // available screen width
            int screenH = popupOffset.y; // available screen height
            // How far the button's right and bottom edges pass the available width and height, 0
            // when they fit; a button at x 1000 and 120 px wide on a 1080 px width gives 40.
            int offsetX = Math.max(0, bottomLeft[0] + marksBtnFlag.getMeasuredWidth() > screenW ? bottomLeft[0] + marksBtnFlag.getMeasuredWidth() - screenW : 0);
            int offsetY = Math.max(0, bottomLeft[1] + marksBtnFlag.getMeasuredHeight() > screenH ? bottomLeft[1] + marksBtnFlag.getMeasuredHeight() - screenH : 0);


            markFlagColorPopup = new PopupWindow(keepParentActivity);
            markFlagColorPopup.setContentView(markColorLay);
            // White background; the popup is not closed when the button is tapped again, only on
            // outside touch or a row choice.
            markFlagColorPopup.setBackgroundDrawable(ResImages.safeGetDrawableFromResById(parentBaseActivity, android.R.color.white));
            markFlagColorPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            markFlagColorPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            // Touches outside close the popup.
            markFlagColorPopup.setOutsideTouchable(true);
            // Measures the content without limits to learn its height.
            markColorLay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int popupHeight = markColorLay.getMeasuredHeight();
            int btnHeight = marksBtnFlag.getMeasuredHeight();
            popupHeight += btnHeight;
            // showAsDropDown measures from the button's bottom edge; subtracting popup plus button
            // height puts the popup right above the button. A 300 px popup and a 60 px button give
            // -360.
            int startY = -popupHeight;
            // show the popup above the flag button
            markFlagColorPopup.showAsDropDown(marksBtnFlag, 0, startY);
        }
    }


    /**
     * Returns whether the value changed; an unchanged value lets applyFilter skip the reload.
     */
    private boolean changeFilterValue(int newValue, boolean isFlag){
        if(isFlag){
            if(flagFilterValue == newValue)
                return false;
            flagFilterValue = newValue;
            return true;
        }
        else{
            if(reminderFilterValue == newValue)
                return false;
            reminderFilterValue = newValue;
            return true;
        }
    }

    /**
     * Reloads only when the selected filter differs from the current one.
     */
    private void applyFilter(int newValue, boolean isFlag){
        if(!changeFilterValue(newValue, isFlag))
            return;
        reloadMarks(true);
    }


    /**
     * Replaces the header image of the first record ("Все") with a composed image; a null image
     * leaves its list untouched.
     */
    private void invalidateFilterImages(String newFlagFilterImage, String newReminderFilterImage){
        if(flagsFilters != null && flagsFilters.size() > 0 && newFlagFilterImage != null){
            MarkFilterRecord rec = flagsFilters.get(0);
            rec.needAnimationForHeader = false;
            rec.imgResourceForHeader = newFlagFilterImage;
            if(markFilterFlagsAdapter != null)
                markFilterFlagsAdapter.notifyDataSetChanged();
        }
        if(reminderFilters != null && reminderFilters.size() > 0 && newReminderFilterImage != null){
            MarkFilterRecord rec = reminderFilters.get(0);
            rec.needAnimationForHeader = false;
            rec.imgResourceForHeader = newReminderFilterImage;
            if(markFilterReminderAdapter != null)
                markFilterReminderAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Only opens the editor; the argument names the caller.
     */
    public void openEmptyMarkActivity(String markText){
        setEditorVisible(true);
    }


    /**
     * Same as getCurrentParentElement.
     */
    public Element getParentElementForFolder(){
        return currentFolder == null ? Container.ensureElementByID(elId, catId) : currentFolder;
    }


    /**
     * Passes an empty callback, so nothing is refreshed here after the folder is created.
     */
    public void showCreateFolderDialog(){
        BaseActivity parentActivity = parentBaseActivity;
        CreateFolderPopup.showCreateFolderDialogForActivity(parentActivity, getParentElementForFolder(), new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Opens the panel with an empty field.
     */
    public void showSearchPanel(){
        setVisibilityToSearchPanel(true, null);
    }

    /**
     * Resets session and selection, stops the indicator and the Search; with resetMarks the list
     * is emptied on the UI thread so result batches start from nothing. Returns whether a search
     * existed before, which callers use to decide whether to reload.
     */
    public boolean dropSearch(boolean resetMarks){
        boolean searchWaspresent = searchSessionNumber >= 0 || marksSearchObject != null;
        searchSessionNumber = -1;
        currentSearchPos = -1;
        showSearchIndicator(false);
        if(marksSearchObject != null)
            marksSearchObject.stop();
        // The list is cleared only when an adapter exists.
        if(resetMarks && markAdapter != null)
            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                @Override
                public void run() {
                    marks.clear();
                    if(markAdapter != null)
                        markAdapter.notifyDataSetChanged();
                }
            });
        return searchWaspresent;
    }

    /**
     * An empty field drops the search and reloads the normal list; otherwise the current search is
     * dropped with the list cleared and a new session starts.
     */
    public void startSearch(){
        String textToSearch = null;
        if(searchTextValue != null){
            Editable textValue = searchTextValue.getEditableText();
            if(textValue != null)
                textToSearch = textValue.toString();
        }
        // Reloads only if a search had been running, so typing into an empty field twice does not
        // reload twice.
        if(textToSearch == null || textToSearch.length() == 0){
            if(dropSearch(false))
                reloadMarks(true);
            invalidateSearchNumbers();
            return;
        }
        // Clears the shown marks so only results of this query appear.
        dropSearch(true);

        // The Search is built once with the query for all marks of this element, the text column
        // MRK_TEXT, the activity's handler and 10, plus a factory that turns each result row into
        // a mark row.
        if(marksSearchObject == null){
            final Element element = Container.ensureElementByID(elId, catId);
            // The query is built for the element found when the Search is first created.
            String query = Tables.MARKS.getAllMarksForElement(element, -1, -1, -1, -1, true);
            marksSearchObject = new Search(textToSearch, query, "MRK_TEXT",
                    this.parentBaseActivity.getHandler(), 10, new SearchOneResult() {
                @Override
                public Object createSearchResultObject(Cursor c) {
                    // Reads columns 0 to 9 of the search query into the locals named after them
                    // and builds a plain mark row from them.
                    if(c != null){
                        int id = c.getInt(0);
                        int elemId = c.getInt(1);
                        int catId = c.getInt(2);
                        String markText = c.getString(6);
                        int markType =  c.getInt(3);
                        int markColor =  c.getInt(4);
                        int reminderState =  c.getInt(5);
                        int folderId = c.getInt(7);
                        int falgDate = c.getInt(8);
                        int ver = c.getInt(9);

                        boolean descentsOfFolderIsInvalid = false;
                        boolean folderExistsAndDeleted = false;
                        return new OneMarkItemClass(element, id, markText,
                                markColor, reminderState, markType, elemId, catId,
                                -1, folderId, folderExistsAndDeleted, descentsOfFolderIsInvalid, falgDate, ver);
                    }
                    return null;
                }
            });
        }
        else
            marksSearchObject.setSearchText(textToSearch);
        // Result messages are matched against this session number in doHandleMessage.
        searchSessionNumber = marksSearchObject.start();
        showSearchIndicator(true);
    }

    /**
     * Shows "N из M" with N the selected index plus one and M the list size; pos 0 of 7 reads "1
     * из 7". Without a hit the counter hides and the close button centres again.
     */
    public void invalidateSearchNumbers(){
        if(totalSearchLayout == null)
            return;
        boolean goodResult = currentSearchPos >= 0;
        if(marks.size() > 0 && goodResult){
            // The close button moves to the top with 5 dp top padding while the counter is
            // visible.
            String currentNum = String.valueOf(currentSearchPos + 1);
            String totalNums = String.valueOf(marks.size());
            String resultPos = String.format("%s из %s", currentNum, totalNums);
            searchNavigationText.setText(resultPos);
            FontController.setTextSizeToViewSmall(searchNavigationText);
            searchNavigationLayout.setVisibility(View.VISIBLE);
            if(searchCloseLay != null){
                int vertPadding = FontController.getPixelsFromDP(5, ApplicationCustom.getAppContext());
                searchCloseLay.setPadding(searchCloseLay.getPaddingLeft(), vertPadding, 0, 0);
                searchCloseLay.setGravity(Gravity.TOP);
            }

            // The down arrow is lit when a lower index exists, the up arrow when at least one item
            // follows the current one; at pos 0 of 7 down is dark and up is lit.
            boolean nextBtnEnabled = currentSearchPos > 0;
            boolean prevBtnEnabled = currentSearchPos >= 0 && (marks.size() - currentSearchPos) > 1;
            if(searchNavigationNextBtn != null){
                int drawableId = nextBtnEnabled ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable d1 = ResImages.safeGetDrawableFromResById(parentBaseActivity, drawableId);
                if(d1 != null){
                    d1 = d1.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(searchNavigationNextBtn, d1);
                }
            }
            if(searchNavigationPrevBtn != null){
                int drawableId = prevBtnEnabled ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable d1 = ResImages.safeGetDrawableFromResById(parentBaseActivity, drawableId);
                if(d1 != null){
                    d1 = d1.getConstantState().newDrawable().mutate();
                    OldCompat.setBackground(searchNavigationPrevBtn, d1);
                }
            }
        }
        else{
            searchNavigationLayout.setVisibility(View.GONE);
            if(searchCloseLay != null){
                searchCloseLay.setPadding(searchCloseLay.getPaddingLeft(), 0, 0, 0);
                searchCloseLay.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * goPrevious true steps to index minus one, false to index plus one; at pos 2 of 5, true gives
     * 1. Out of range or no list returns false.
     */
    public boolean scrollToSearchRes(boolean goPrevious){
        int maxMarks = marks.size();
        int newPosition = currentSearchPos;
        if(newPosition < 0 || maxMarks == 0)
            return false;
        // Moving below 0 or past the last item does nothing.
        newPosition = goPrevious ? newPosition - 1 : newPosition + 1;
        if(newPosition < 0 || newPosition >= maxMarks)
            return false;
        if(marksListView == null)
            return false;
        final int posToScrollTo = newPosition;
        // The selection and counter update are posted to the list, so they run after pending
        // layout; true means the move was scheduled.
        marksListView.post(new Runnable() {
            @Override
            public void run() {
                if(marksListView != null) {
                    marksListView.setSelection(posToScrollTo);
                    currentSearchPos = posToScrollTo;
                    invalidateSearchNumbers();
                }
            }
        });
        return true;
    }


    /**
     * An endless two-second rotation around the icon centre while visible.
     */
    public void showSearchIndicator(boolean visible){
        if(searchProgressImg == null)
            return;
        if(visible){
            Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(2000);
            rotate.setRepeatCount(Animation.INFINITE);
            searchProgressImg.setAnimation(rotate);
            searchProgressImg.setVisibility(View.VISIBLE);
        }
        else{
            searchProgressImg.clearAnimation();
            searchProgressImg.setVisibility(View.GONE);
        }
    }


    /**
     * Hiding also drops a running search and reloads.
     */
    public void hideSearchPanel(){
        setVisibilityToSearchPanel(false, null);
    }


    /**
     * Gives the filter bar the search strip's measured height so swapping the two does not shift
     * the list.
     */
    public void invalidateSearchAndFiltersPanelsHeight(){
        if(searchAndFiltersPanelsHeightValidated)
            return;
        if(totalSearchLayout == null || totalFilterLayout == null)
            return;
        //надо добиться того, чтобы панельки были одинаковы по высоте
        totalSearchLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Runs only after both panels exist; returning early without setting the flag lets a later
        // call try again.
        int searchPanelHeight = totalSearchLayout.getMeasuredHeight();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, searchPanelHeight);
        totalFilterLayout.setLayoutParams(lp);
        searchAndFiltersPanelsHeightValidated = true;
    }

    /**
     * Resets session state on every call, both opening and closing.
     */
    public void setVisibilityToSearchPanel(boolean visible, final String initText){
        if(totalSearchLayout == null)
            return;

        invalidateSearchAndFiltersPanelsHeight();

        // Read by the reload skip and by invalidateNoMarksLayout.
        searchPanelIsVisible = visible;
        searchSessionNumber = -1;
        currentSearchPos = -1;
        showSearchIndicator(false);
        // Setting the text fires the text watcher, which starts the search for a prefill or drops
        // it for an empty field.
        if(visible && searchTextValue != null){
            if(initText != null && initText.length() > 0)
                searchTextValue.setText(initText);
            else
                searchTextValue.setText("");
        }
        totalSearchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(visible){

            // The keyboard opens after 100 ms, and only when there is no prefill text.
            totalSearchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(searchTextValue != null && (initText == null || initText.length() <= 0))
                        BaseActivity.showSoftKeyboard(parentBaseActivity, searchTextValue);
                }
            }, 100);

            invalidateSearchNumbers();
        }
        else {
            // Closing reloads the normal list only if a search had been running.
            if(dropSearch(false))
                reloadMarks(true);
            parentBaseActivity.hideSoftKeyboard();
        }
        // The filter bar shows only while search is closed and the element (or folder) has marks
        // or sub-folders.
        if(totalFilterLayout != null)
            if(!elementHasMarksOrFolders(getCurrentRootElement(), currentFolder))
                totalFilterLayout.setVisibility(View.GONE);
            else
                totalFilterLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        // Opening search closes an open editor.
        if(marksSendMarkPanel != null){
            if(visible){
                if(isEditorVisible())
                    setEditorVisible(false);
            }
        }
    }


    /**
     * Returns the menu button for a row view: the view itself, a descendant, or the first match
     * found in an ancestor's subtree while walking up; null otherwise.
     */
    public View getMarkMenuItem(View listItemView){
        if(listItemView == null)
            return null;
        if(listItemView.getId() == R.id.oneMarkMenuBtn)
            return listItemView;
        View menuBtn = listItemView.findViewById(R.id.oneMarkMenuBtn);
        if(menuBtn != null)
            return menuBtn;
        // Walks up parents until one of them contains a menu button.
        ViewParent p = listItemView.getParent();
        while (p != null){
            if(p instanceof View){
                menuBtn = ((View) p).findViewById(R.id.oneMarkMenuBtn);
                if(menuBtn != null)
                    return menuBtn;
            }
            p = p.getParent();
        }
        return null;
    }


    /**
     * Acts only on this controller's request code and checks the permission state again rather
     * than reading grantResults.
     */
    public void doOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        RVSLog.logInfo("EMRC", "onRequestPermissionsResult");
        if(requestCode == ownRequestCode){
            RVSLog.logInfo("EMRC", "onRequestPermissionsResult code is ok");
            if(RVS.isVersionValid(16)){
                // Denied shows a notice; granted opens the gallery.
                if(ContextCompat.checkSelfPermission(ResImages.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    RVSLog.logWarning("EMRC", "onRequestPermissionsResult ! permission denied !");
                    DialogInfo dialogDescr = new DialogInfo("Пометки", "Нет прав для чтения с карты", 0);
                    DialogActivity.showDialogForActivity(parentBaseActivity, dialogDescr, null, false);
                }
                else
                    openGallery();
            }
        }
    }


    /**
     * Request code 113, which getTypeOfImageRequesByCodeAndResult maps to type 1.
     */
    private void openGallery() {
        CameraUtils.openGallery(parentBaseFragment, (short) 113, "EMRC");
    }

    /**
     * The result arrives through the fragment and is sorted out in doOnActivityResult by its
     * request code.
     */
    private void openCamera() {
        CameraUtils.openCamera(parentBaseFragment,  "EMRC","Пометки");
    }


    /**
     * Number of picked images waiting to be sent with the mark.
     */
    public int getAttachmentsCount(){
        return attachments.size();
    }


    /**
     * Empties the map and the preview panel, hides the panel and resizes the scroll view.
     */
    public void removeAttachments(){
        attachments.clear();
        if(attachmentsPanel != null){
            attachmentsPanel.removeAllViews();
            attachmentsPanel.setVisibility(View.GONE);
            invalidateAttachmentsScrollView();
        }
    }


    /**
     * The map entry is removed only together with a preview whose tag equals the key, so map and
     * panel stay in step.
     */
    public void removeAttachment(Object tagOfAttachment){
        if(tagOfAttachment == null)
            return;
        if(attachments.containsKey(tagOfAttachment)){
            if(attachmentsPanel != null) {
                int childCnt = attachmentsPanel.getChildCount();
                View foundView = null;
                for(int i = 0; i < childCnt; i++){
                    View v = attachmentsPanel.getChildAt(i);
                    if(v != null){
                        Object t = v.getTag();
                        if(tagOfAttachment.equals(t)) {
                            foundView = v;
                            break;
                        }
                    }
                }
                // A key with no matching preview stays in the map.
                if(foundView != null){
                    attachmentsPanel.removeView(foundView);
                    attachments.remove(tagOfAttachment);
                }
            }
        }
        // The panel hides once the last attachment is gone.
        if(attachments.size() == 0)
            if(attachmentsPanel != null) {
                attachmentsPanel.setVisibility(View.GONE);
                invalidateAttachmentsScrollView();
            }
    }


    /**
     * определяет тип запроса изображений по коду запроса и коду ответа
     * @param requestCode код запроса выбора изображения
     * @param resultCode код ответа
     * @return тип запроса (1 или 2) или -1 если результат отрицательный
     */
    public int getTypeOfImageRequesByCodeAndResult(int requestCode, int resultCode){
        // RESULT_OK with 113 gives 1, with 12 gives 2; any other code or result gives -1.
        if (resultCode != Activity.RESULT_OK)
            return -1;
        else if (requestCode == 113)
            return 1;
        else if (requestCode == 12)
            return 2;
        else
            return -1;
    }

    /**
     * завершает выбор изображений из галереи
     * @param requestCode код запроса
     * @param resultCode код ответа
     * @param intent данные
     */
    public void doOnActivityResult(int requestCode, int resultCode, Intent intent){
        // Any type of 0 or below means nothing to add.
        int typePhotoPick = getTypeOfImageRequesByCodeAndResult(requestCode, resultCode);

        if (typePhotoPick <= 0) {
            return;
        }

        LinkedHashMap<Object, String> map = new LinkedHashMap<>();

        // Collects image Uris and content types into a temporary map; type 2 and 12 are passed on
        // as given.
        int incomeCode = ImagesFromIntentCollector.collectImagesFromIntent(parentBaseActivity, map, intent,
                typePhotoPick == 2, 12);

        // A non-empty error text is shown and no image is added.
        String err = ImagesFromIntentCollector.getErrorFromCode(incomeCode);
        if (err.length() > 0) {
            DialogActivity.showDialogForActivity(parentBaseActivity, new DialogInfo("Пометки", err, 0), null, false);
            return;
        }

        // returned data from gallery

        for (Map.Entry<Object, String> me : map.entrySet()){
            // addAttachment skips duplicates, so picking the same image twice adds it once.
            addAttachment(me.getKey(), me.getValue());
        }

        // Opens the editor so the user sees the new previews.
        setEditorVisible(true);
    }

    /**
     * добавляет аттачмент к списку и создаёт вспомогательные контролы
     * @param obj объект для добавления
     * @param content контент
     */
    public void addAttachment(Object obj, String content){
        // Ignores a null key, a null content type, a key already attached, and any key that is not
        // a Uri.
        if (obj == null)
            return;

        if (content == null)
            return;

        // Duplicates are rejected before any decoding work.
        if (attachments.containsKey(obj))
            return;

        // adding preview

        if (obj instanceof Uri){

            try {
                // Decodes the whole image from the content resolver to build the preview.
                Bitmap bitmap = BitmapFactory.decodeStream(parentBaseActivity.getContentResolver().openInputStream((Uri)obj));

                // The longest preview side is the larger of the default image width and height.
                int sidesize = Math.max(ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);

                int newWidth = bitmap.getWidth();
                int newHeight = bitmap.getHeight();

                // Scales the longer side down to sidesize keeping proportions; with sidesize 96 a
                // 4000 by 3000 image becomes 96 by 72. Smaller images stay as they are.
                if (Math.max(newWidth, newHeight) > sidesize){
                    if (newWidth > newHeight){
                        newHeight = sidesize * newHeight / newWidth;
                        newWidth = sidesize;
                    }
                    else{
                        newWidth = sidesize * newWidth / newHeight;
                        newHeight = sidesize;
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                }

                if (bitmap != null){
                    BitmapDrawable bdr = new BitmapDrawable(parentBaseActivity.getResources(), bitmap);

                    int offsX = FontController.getPixelsFromDP(10.0f, parentBaseActivity);

                    LinearLayout ll = new LinearLayout(parentBaseActivity);
                    // Row height is sidesize plus 10 dp above and below.
                    ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, sidesize + offsX * 2));
                    ll.setTag(obj);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setGravity(Gravity.CENTER_VERTICAL);
                    ll.setPadding(offsX, offsX, offsX, offsX);

                    ImageView iv = new ImageView(parentBaseActivity);
                    iv.setImageDrawable(bdr);
                    ImageView ivclose = new ImageView(parentBaseActivity);
                    ivclose.setImageDrawable(ResImages.getDrawable("@drawable;vmg_talvovan_delete_email"));
                    ivclose.setPadding(offsX,0,0,0);
                    // The close icon carries the same key, so removeAttachment can find the row by
                    // tag.
                    ivclose.setTag(obj);
                    ivclose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v != null)
                                removeAttachment(v.getTag());
                        }
                    });

                    ll.addView(iv);
                    ll.addView(ivclose);

                    if (attachmentsPanel != null) {
                        attachmentsPanel.addView(ll);
                        attachmentsPanel.setVisibility(View.VISIBLE);
                    }

                    // The map entry is added only after the preview exists; a decoding failure is
                    // logged and the image is left out.
                    attachments.put(obj, content);
                }
            }
            catch (Exception e){
                // Logs the Uri and content type of the failed image.
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("EMRC", String.format("error when adding preview for uri=%s type=%s", ((Uri) obj).toString(), content));
            }
        }

    }

    /**
     * вовзращает строку с пометкой вместе с загруженными аттачами и адресами путей до них
     * @return строка с пометкой
     */
    private String getMarkText(){
        // Stores each attached image and returns a message made of the local file references and
        // the typed text.
        final String markText = marksEditText.getText().toString();

        int countOfAtts = getAttachmentsCount();

        MessageWithAttachmentsBuilder mwaBuilder = MessageWithAttachmentsBuilder.getMessageWithAttachmentsBuilderForMarks();

        if (countOfAtts > 0){

            int index = 0;
            // Fetched once before the loop, so every file of this mark is stored under the same
            // increment id with its own index.
            int incrementIDMark = MarksSubscriber.getIncrementID();

            ContentResolver cr = null;
            for (Map.Entry<Object, String> me : attachments.entrySet()){
                Object currentKeyObj = me.getKey();

                // Null keys are skipped, and the content resolver is fetched only when needed.
                if (currentKeyObj == null)
                    continue;

                if (cr == null)
                    cr = parentBaseActivity.getContentResolver();

                if (currentKeyObj instanceof Uri){
                    Uri currUri = (Uri) currentKeyObj;

                    try{
                        InputStream is = cr.openInputStream(currUri);
                        String contentExt = me.getValue();
                        String extension = "";

                        // "image/png" becomes "png" and gives PNG; "image/jpeg" becomes "jpeg" and
                        // gives JPEG; an empty type falls back to "jpg" and JPEG.
                        if (contentExt != null)
                            extension = contentExt.replace("image/","");

                        if (extension.length() == 0)
                            extension = "jpg";

                        // Only extensions containing "png" are compressed as PNG.
                        Bitmap.CompressFormat bmpFmt = Bitmap.CompressFormat.JPEG;
                        if (extension.toLowerCase().contains("png"))
                            bmpFmt = Bitmap.CompressFormat.PNG;

                        String content = me.getValue();
                        // The image is resized with 1600 as the size limit before storing.
                        InputStream outStream = GraphicUtils.getResizedBmpStream(is, 1600, bmpFmt);
                        RVSBuf buff = new RVSBuf();

                        try
                        {
                            buff.writeFullFrom(outStream);
                            // Rewinds the buffer before its bytes are taken.
                            buff.setPosition(0);

                            // Stored under "MARKS" with the element ids, the shared increment id
                            // and the running index; a failure skips only this image and keeps the
                            // index.
                            String localUrl = ImageLoader.putLocalAttachment("MARKS", catId, elId, incrementIDMark, index, content, buff.getBytes());
                            index++;

                            mwaBuilder.addAttachment(null, localUrl);
                        }
                        catch (Exception e){
                            RVSLog.logExceptStackTrace(e);
                            RVSLog.logError("EMRC", String.format(
                                    "getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                    currUri==null ? "(null)" : currUri.getPath(), extension, StringEx.strDef(content, "(null)")
                            ));
                        }
                    }
                    catch (Exception e){
                        RVSLog.logExceptStackTrace(e);
                        RVSLog.logError("EMRC", String.format("getattachments except processing image obj=%s content=%s",
                                currentKeyObj == null ? "(null)" : currentKeyObj.toString(), StringEx.strDef(me.getValue(), "(null)")));
                    }
                }
            }
        }

        // The typed text is added after all attachments.
        mwaBuilder.addMessage(markText);

        return mwaBuilder.getTotalMessage();
    }

    /**
     * подгоняет высоту скролла аттачментов под панель аттачментов
     */
    public void invalidateAttachmentsScrollView(){
        // Sizes the scroll view to the panel's largest available height; 0 or less, or a hidden
        // panel, gives WRAP_CONTENT.
        if (attachmentsPanel == null || attachmentsScrollView == null)
            return;

        int maxHeight = attachmentsPanel.getMaxAvailableHeight();

        // A hidden panel counts as 0 so the scroll view collapses.
        if (attachmentsPanel.getVisibility() == View.GONE)
            maxHeight = 0;

        attachmentsScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                maxHeight <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : maxHeight));
    }

    /**
     * прокручивает до пометки с заданным ID
     * @param markId ID пометки
     */
    private void scrollToMark(int markId) {
        // Ignores ids of 0 or below, an empty list and ids not in the list; otherwise selects the
        // row at the found index.
        if (markId <= 0) {
            return;
        }

        if (marks.size() == 0) {
            return;
        }

        int position = -1;

        // проверим, не в списке ли

        for (int i = 0; i < marks.size(); i++) {
            OneMarkItemClass oteic = marks.get(i);

            if (oteic == null) {
                continue;
            }

            // Matches by increment id, the same id sending returns.
            if (oteic.incrementId == markId) {
                position = i;
                break;
            }
        }

        if (position < 0) {
            return;
        }

        if (marksListView != null) {
            marksListView.setSelection(position);
        }
    }

    /**
     * сбрасывает фильтры, если в текущем их состоянии пометки нельзя увидеть
     * @param markId ИД пометки
     */
    public void changeFiltersForMarkToBeVisible(int markId) {
        // Keeps the filters when none is set or when the mark already matches both; otherwise
        // resets both to 0 and reloads, scrolling to the mark.
        if (reminderFilterValue == 0 && flagFilterValue == 0) {
            return;
        }

        if (markId <= 0) {
            return;
        }

        int remindAt = -1;
        int flag = -1;

        boolean markExists = false;

        Cursor csr = null;
        try {
            // Columns 11 and 12 of the query give the mark's flag and reminder time.
            csr = DB.makeRawQuery(Tables.MARKS.getActualMarkInfo(markId, elId, catId));

            if (csr != null && csr.moveToFirst()) {
                flag = csr.getInt(11);
                remindAt = csr.getInt(12);
                markExists = true;
            }
        } finally {
            if (csr != null)
                csr.close();
        }

        if (!markExists) {
            return;
        }

        int reminderVal = -1;

        // The reminder class follows the filter positions: 0 none, 1 still in the future, 2
        // already passed; the time is compared with the current time in seconds. A reminder at
        // 1000 with now at 1200 gives 2.
        if (remindAt > 0) {
            boolean passed = false;
            if (remindAt <= System.currentTimeMillis() / 1000L) {
                passed = true;
            }

            if (passed) {
                reminderVal = 2;
            } else {
                reminderVal = 1;
            }

        } else {
            reminderVal = 0;
        }

        // A colour filter of 3 and a new mark with flag 1 does not match, so both filters are
        // reset.
        if (flag == flagFilterValue && reminderVal == reminderFilterValue) {
            return;
        }

        // Values are reset before the spinners, which are moved under their locks so their
        // listeners do not reload a second time.
        flagFilterValue = 0;
        reminderFilterValue = 0;


        lockFlagFilter = true;
        try {
            colorFilterSpinner.setSelection(0);
        } finally {
            lockFlagFilter = false;
        }

        lockReminderFilter = true;
        try {
            // reminderFilterValue is 0 here, so the reminder spinner moves to position 0.
            reminderFilterSpinner.setSelection(reminderFilterValue);
        } finally {
            lockReminderFilter = false;
        }

        // One reload that also scrolls to the new mark.
        reloadMarks(true, markId);
    }

    /**
     * можно ли перемещать помётку; запрещено при поиске и при включённых фильтрах
     * @return можно или нет
     */
    public boolean canDragMarks() {
        // An open search strip or any active filter forbids dragging, because the shown list is
        // then not the folder's own order.
        if (totalSearchLayout != null && totalSearchLayout.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (flagFilterValue != 0 || reminderFilterValue != 0) {
            return false;
        }


        return true;
    }

    /**
     * -1 at the root level.
     */
    public int getCurrentFolderId() {
        if (currentFolder != null) {
            return currentFolder.getId();
        }
        return -1;
    }

    /**
     * показать или скрыть собственный прелоадер
     * @param b прелоадер виден или нет
     */
    public void doOnShowOwnPreloader(boolean b){
        // Needs both preloader views; the image is animated through ValueAnimatorController with
        // id 444 and the layout shown or hidden.
        if (preloaderLayout == null)
            return;

        if (preloaderImgView == null)
            return;

        if (b){
            ValueAnimatorController.setAnimatorToView(
                    444, preloaderImgView, true, "emrc.load->show", this);
        }
        else{
            ValueAnimatorController.setAnimatorToView(
                    444, preloaderImgView, false, "emrc.load->hide", this);
        }

        // The layout visibility follows the animation state requested above.
        preloaderLayout.setVisibility(b ? View.VISIBLE : View.GONE);
    }


    /**
     * Returns one shared Runnable that applies stored folder priorities for the current parent,
     * re-sorts marks and markFolders and redraws; doHandleMessage runs it on the UI thread.
     */
    public Runnable getFolderReorderRunnable() {

        if (onFolderReorder == null)
            onFolderReorder = new Runnable() {
                @Override
                public void run() {
                    MarksSubscriber.setPriorityToFolders(getCurrentParentElement(), markFolders);

                    // Sorting marks after the priorities are set moves folder rows to their stored
                    // order inside marks too.
                    Collections.sort(marks, new MarksItemsComparator());
                    Collections.sort(markFolders, new MarksItemsComparator());

                    if (markAdapter != null) {
                        markAdapter.notifyDataSetChanged();
                    }
                }
            };
        return onFolderReorder;
    }

    /**
     * The current folder, or the root element at the root level.
     */
    public Element getCurrentParentElement(){
        if (currentFolder != null)
            return currentFolder;

        return Container.ensureElementByID(elId, catId);
    }

    /**
     * Merges one search result list into a copy of marks off the UI thread and writes it back
     * afterwards.
     */
    public static class showSearchMarksAsyncTask extends AsyncTaskWithValidate<Void, Integer, Void>{
        public showSearchMarksAsyncTask(ElementMarksRepresentationController controller, Object searchResults) {
            this.controller = controller;
            this.searchResults = searchResults;

            // Takes a copy at construction, so changes to marks made later are overwritten when
            // the task finishes.
            this.ownMarks.addAll(controller.marks);
        }

        private int countAdded = 0;
        private boolean firstAdd = false;
        private ElementMarksRepresentationController controller;
        private Object searchResults;
        private List<OneMarkItemClass> ownMarks = new ArrayList<>();

        @Override
        public boolean isVisualActivityValid(){
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (!isVisualActivityValid())
                return null;

            if (searchResults != null){
                if (searchResults instanceof ArrayList){
                    countAdded = 0;
                    // The first hit gets selected only if the list was empty when the task was
                    // created.
                    firstAdd = ownMarks.size() == 0;

                    ArrayList arrayList = (ArrayList) searchResults;

                    for (int i = 0; i < arrayList.size(); i++){
                        Object item = arrayList.get(i);

                        if (item instanceof OneMarkItemClass) {
                            ownMarks.add((OneMarkItemClass) item);
                            countAdded++;
                        }
                    }

                    if (countAdded > 0)
                        Collections.sort(ownMarks, new MarksItemsComparator());
                }
            }

            return null;
        }

        @Override
        protected  void onPostExecute(Void param){
            if (!isVisualActivityValid())
                return;

            if (countAdded > 0)
            {
                // Nothing is written back when no result was a mark row.
                if (firstAdd)
                    controller.currentSearchPos = 0;

                controller.marks.clear();
                controller.marks.addAll(ownMarks);

                if (controller.markAdapter != null)
                    controller.markAdapter.notifyDataSetChanged();

                controller.invalidateSearchNumbers();
            }
        }
    }


    /**
     * Names for flags 1 to 4; 0, negative and other values give "Не установлен".
     */
    public static String getFlagAsText(int priority){
        switch (priority){
            case 1:
                return "Синий";
            case 2:
                return "Черный";
            case 3:
                return "Желтый";
            case 4:
                return "Не забыть!";
            default:
                return "Не установлен";
        }
    }

    /**
     * Plural filter names; position 0 and any unknown value give "Все".
     */
    public static String getFlagFilterText(int priority){
        switch (priority){
            case 1:
                return "Синие";
            case 2:
                return "Черные";
            case 3:
                return "Желтые";
            case 4:
                return "Не забыть!";
            default:
                return "Все";
        }
    }

    /**
     * Image code for a flag; only flag 0 and unknown values depend on isSmall.
     */
    public static String getFlagVmg(int priority, boolean isSmall){
        String code;

        switch (priority) {
            case 1:
                code = "vmg_atton_blue";
                break;
            case 2:
                code = "vmg_atton_black";
                break;
            case 3:
                code = "vmg_atton_yellow";
                break;
            case 4:
                code = "vmg_atton_red";
                break;
            default:
                // isSmall picks the grey outline, otherwise the white one.
                code = isSmall ? "vmg_flag_outline_gray" : "vmg_flag_outline_white";
                break;
        }

        return code;
    }

    /**
     * Adds a Russian plural ending to the given stem: 1 gives "ка", 2 to 4 give "ки", others "ок",
     * with 11 to 19 always "ок". 21 gives "21 подпапка", 12 gives "12 подпапок", 0 or negative
     * give "ок".
     */
    public static String getCountOfForFeminine(String tagAttachmentforFeminine, int count){
        if (count <= 0 )
            return "" + String.valueOf(count) + " " + StringEx.strDef(tagAttachmentforFeminine, "") + "ок";

        int nstart = count % 10;

        // The tens digit; 1 there covers 11 to 19 in every hundred.
        int nstart2 = (count % 100) / 10;

        if (nstart2 == 1){
            return "" + String.valueOf(count) + " " + StringEx.strDef(tagAttachmentforFeminine, "") + "ок";
        }

        switch (nstart){
            case 1:
                return "" + String.valueOf(count) + " " + StringEx.strDef(tagAttachmentforFeminine, "")+ "ка";
            case 2:
            case 3:
            case 4:
                return "" + String.valueOf(count) + " " +  StringEx.strDef(tagAttachmentforFeminine, "") + "ки";
            default:
                return "" + String.valueOf(count) + " " +  StringEx.strDef(tagAttachmentforFeminine, "") + "ок";
        }
    }


    /**
     * Read only by init, so it takes effect only before setViews.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    /**
     * Also read only by init, for the reminder filter preselection.
     */
    public void setNeedToShowActiveReminders(boolean val) {
        this.needToShowActiveReminders = val;
    }


    /**
     * Sorts a copy of marks off the UI thread and writes it back.
     */
    public static class sortMarksElementAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private List<OneMarkItemClass> ownMarks;
        private ElementMarksRepresentationController controller;

        public sortMarksElementAsyncTask(ElementMarksRepresentationController controller) {
            this.ownMarks = new ArrayList<>();
            this.controller = controller;


            if (this.controller.marks != null) {
                this.ownMarks.addAll(this.controller.marks);
            }
        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;


            // Same comparator as everywhere else in this class, so the order matches a fresh load.
            Collections.sort(ownMarks, new MarksItemsComparator());

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            if (!isVisualActivityValid()) return;

            // Replaces the contents in place so the adapter keeps its list.
            if (controller.marks != null) {
                controller.marks.clear();
                controller.marks.addAll(ownMarks);
            }

            if (controller.markAdapter != null) {
                controller.markAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Same work as getFolderReorderRunnable, done on copies off the UI thread and written back
     * after.
     */
    public static class reorderMarksFoldersElementAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private List<OneMarkItemClass> ownMarks;
        private List<OneMarkItemClass> ownMarkFolders;
        private ElementMarksRepresentationController controller;

        public reorderMarksFoldersElementAsyncTask(ElementMarksRepresentationController controller) {
            this.ownMarks = new ArrayList<>();
            this.ownMarkFolders = new ArrayList<>();
            this.controller = controller;


            if (this.controller.marks != null) {
                this.ownMarks.addAll(this.controller.marks);
            }

            if (this.controller.markFolders != null) {
                this.ownMarkFolders.addAll(this.controller.markFolders);
            }
        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;


            // Reads the controller's current parent from the background thread.
            MarksSubscriber.setPriorityToFolders(controller.getCurrentParentElement(), ownMarkFolders);
            Collections.sort(ownMarks, new MarksItemsComparator());
            Collections.sort(ownMarkFolders, new MarksItemsComparator());

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            if (!isVisualActivityValid()) return;

            if (controller.marks != null) {
                controller.marks.clear();
                controller.marks.addAll(ownMarks);
            }

            if (controller.markFolders != null) {
                controller.markFolders.clear();
                controller.markFolders.addAll(ownMarkFolders);
            }


            if (controller.markAdapter != null) {
                controller.markAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Incremental reload used after change messages: applies only rows changed since the stored
     * markers to copies of the lists, always recomputes filter images, and writes everything back
     * on the UI thread.
     */
    public static class reloadChangedMarksForElementAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private String flagRes = null;
        private String remindRes = null;

        private boolean noMarks = false;

        private ElementMarksRepresentationController controller;

        private Element.Folder ownCurrentFolder;

        /**
         * Stays null unless a folder is open, so the up-row hides at the root.
         */
        private OneMarkItemClass navigationFolderUpMarkItem;


        /**
         * Copies of the controller's markers; they only grow during a run unless a full load or a
         * cancel resets them.
         */
        private int ownLastIncrementId;
        private int ownLastDateMod;

        private List<OneMarkItemClass> ownMarks;
        private List<OneMarkItemClass> ownMarkFolders;


        private int elId;
        private int catId;
        private int flagFilterValue;
        private int reminderFilterValue;
        private String elemInfo;


        /**
         * Raised by the cancel action of the modal progress; each step checks it and stops early.
         */
        private int cancelCount;


        public reloadChangedMarksForElementAsyncTask(ElementMarksRepresentationController controller) {


            this.ownMarks = new ArrayList<>();
            this.ownMarkFolders = new ArrayList<>();

            this.controller = controller;

            if (this.controller.marks != null) {
                this.ownMarks.addAll(this.controller.marks);
            }

            if (this.controller.markFolders != null) {
                this.ownMarkFolders.addAll(this.controller.markFolders);
            }


            // Snapshot of the folder in view, so navigating away meanwhile does not change what
            // this run loads.
            this.ownCurrentFolder = this.controller.currentFolder;

            this.elId = this.controller.elId;
            this.catId = this.controller.catId;

            this.flagFilterValue = this.controller.flagFilterValue;
            this.reminderFilterValue = this.controller.reminderFilterValue;
            this.ownLastDateMod = this.controller.lastDateMod;
            this.ownLastIncrementId = this.controller.lastIncrementId;

            this.elemInfo = this.controller.elemInfo;

            this.navigationFolderUpMarkItem = null;

        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        @Override
        protected void onPreExecute() {
            // Counter reset on the UI thread before the background step starts.
            cancelCount = 0;

            // The modal job is closed in the finally of onPostExecute, even when the activity
            // check returns early there.
            HardJobProgress.modalJobStarted("Загрузка", new Runnable() {
                @Override
                public void run() {
                    cancelCount++;
                }
            });


            RVSLog.logInfo("EMRC", this.toString() + " onPreExecute");
        }

        /**
         * Copies folder and markers back to the controller.
         */
        private void setAllValuesToController() {
            if (this.controller == null) return;

            this.controller.currentFolder = this.ownCurrentFolder;
            this.controller.lastDateMod = this.ownLastDateMod;
            this.controller.lastIncrementId = this.ownLastIncrementId;

        }


        /**
         * A cancelled run writes back empty lists, the root level and markers of -1.
         */
        private void dropOnCancel() {
            this.ownCurrentFolder = null;
            this.ownLastDateMod = -1;
            this.ownLastIncrementId = -1;

            this.ownMarkFolders.clear();
            this.ownMarks.clear();
        }


        /**
         * Linear search in the copied list; null on cancel, on a negative id or when not found.
         */
        private OneMarkItemClass ownGetMarkByIncrementId(int incrementId) {
            if (cancelCount > 0) return null;


            if (incrementId < 0) return null;

            if (cancelCount > 0) return null;

            for (int i = 0; i < ownMarks.size(); i++) {
                OneMarkItemClass currentMark = ownMarks.get(i);

                if (cancelCount > 0) return null;

                if (currentMark == null) continue;

                if (currentMark.incrementId == incrementId) {
                    return currentMark;
                }
            }

            return null;
        }


        /**
         * Builds folder rows for the level in view and applies mark rows from the query; with
         * fullLoad the cache is emptied and the markers reset, so every returned row counts as
         * new.
         */
        private void ownGetMarksForCurrentFolder(boolean fullLoad) {
            if (cancelCount > 0) return;


            if (fullLoad) {
                this.ownLastIncrementId = -1;
                this.ownLastDateMod = -1;

                ownMarks.clear();
            }

            // Mark rows are always created against the root element, even inside a folder.
            Element currElement = Container.ensureElementByID(elId, catId);

            Element currentFolderElement = currElement;
            int currentFolderId = 0;
            int upFolderIdElement = 0;
            boolean insideFolder = false;

            // Folder rows added at the end of the previous run are taken out before they are
            // rebuilt, so they are not doubled.
            ownMarks.removeAll(ownMarkFolders);

            if (cancelCount > 0) return;

            ownMarkFolders.clear();

            // A deleted current folder is treated as the root.
            if (ownCurrentFolder != null && !ownCurrentFolder.isDeleted()) {

                currentFolderElement = ownCurrentFolder;
                currentFolderId = ownCurrentFolder.getId();
                Element parentCurrentElement = ownCurrentFolder.getFirstParent();

                // The up target is the parent folder's id, or 0 when the parent is the element
                // itself.
                upFolderIdElement = parentCurrentElement instanceof Element.Folder ? parentCurrentElement.getId() : 0;
                insideFolder = true;
            }

            if (cancelCount > 0) return;


            // fill folders list from child elements
            if (currentFolderElement != null) {
                HashSet<Element> childElements = currentFolderElement.getChilds();
                for (Element childElement : childElements) {

                    // Only direct child folders that are not deleted become rows.
                    if (!(childElement instanceof Element.Folder) || childElement.isDeleted()) {
                        continue;
                    }

                    if (cancelCount > 0) return;

                    // A folder row with -1 as its own id and the level's folder id as parent.
                    OneMarkItemClass newFolder = new OneMarkItemClass(currElement, -1, MarksListAdapter.getElName(childElement), -1, -1,
                                                                      0, 0, 0, childElement.getId(), currentFolderId, true, false, -1, -1);
                    ownMarkFolders.add(newFolder);
                }
            }


            // create navigation item for going up one folder
            if (insideFolder) {
                if (cancelCount > 0) return;

                // The up-row exists only inside a folder and carries the folder's name.
                navigationFolderUpMarkItem = new OneMarkItemClass(currElement, 0, ownCurrentFolder.getName(), 0, 0,
                                                                  0, 0, 0, upFolderIdElement, upFolderIdElement, true, true, -1, -1);
            }


            if (cancelCount > 0) return;


            // Stored priorities are applied before sorting, so the comparator puts folders in the
            // user's order.
            MarksSubscriber.setPriorityToFolders(currentFolderElement, ownMarkFolders);
            if (cancelCount > 0) return;

            if (cancelCount > 0) return;

            Cursor cursor = null;

            int newLastIncrementId = -1;
            int newLastDateMod = -1;

            try {

                // Passes the markers and fullLoad, so an incremental run gets only rows changed
                // since then.
                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(currElement, ownLastIncrementId, ownLastDateMod, fullLoad));


                if (cursor != null && cursor.moveToFirst()) {
                    do {

                        if (cancelCount > 0) return;

                        int incrementId = cursor.getInt(0);
                        int dateMarkAdded = cursor.getInt(1);
                        int dateMarkModified = cursor.getInt(2);
                        int markSendStatus = cursor.getInt(3);
                        int markColor = cursor.getInt(4);
                        int markReminderDate = cursor.getInt(5);
                        String markText = cursor.getString(6);
                        int innerFolderId = cursor.getInt(7);
                        int itemPriority = cursor.getInt(8);
                        int daParentFolderId = cursor.getInt(9);

                        OneMarkItemClass cachedMark = ownGetMarkByIncrementId(incrementId);

                        // A row is new when it is live (status 0 or more), not yet cached, and
                        // lies in the folder in view; new rows of other folders are ignored.
                        boolean isInsertCase = markSendStatus >= 0 && cachedMark == null && daParentFolderId == currentFolderId;
                        boolean needCachedMarksUpdate = false;

                        if (isInsertCase) {

                            if (cancelCount > 0) return;

                            cachedMark = new OneMarkItemClass(currElement, incrementId, markText, markColor, markReminderDate, markSendStatus, dateMarkAdded, dateMarkModified, -1, currentFolderId, false, false, innerFolderId, itemPriority);
                            ownMarks.add(cachedMark);

                            needCachedMarksUpdate = true;


                        } else {
                            if (cancelCount > 0) return;

                            if (cachedMark != null) {

                                if (cancelCount > 0) return;

                                // Still live and in the same folder: updated in place. Otherwise
                                // it is dropped, for example a cached mark moved from folder 7 to
                                // folder 9 while viewing 7.
                                if (markSendStatus > -1 && cachedMark.parentFolderId == daParentFolderId) {


                                    cachedMark.dateCreated = dateMarkAdded;
                                    cachedMark.dateModified = dateMarkModified;
                                    cachedMark.markSendStatus = markSendStatus;
                                    cachedMark.markColor = markColor;
                                    cachedMark.markReminderDate = markReminderDate;
                                    cachedMark.markText = markText;

                                    needCachedMarksUpdate = true;

                                } else {

                                    // Covers both deletion (negative status) and a move out of the
                                    // folder in view.
                                    ownMarks.remove(cachedMark);

                                }

                            } else {
                                // A changed row that neither fits the insert case nor is cached is
                                // only logged.
                                RVSLog.logError("EMRC", elemInfo + "!!! not found changed mark with id=" + String.valueOf(incrementId));
                            }
                        }

                        // Only inserted or updated rows advance the new markers.
                        if (needCachedMarksUpdate) {

                            if (incrementId > newLastIncrementId) newLastIncrementId = incrementId;
                            if (dateMarkModified > newLastDateMod) newLastDateMod = dateMarkModified;
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (cancelCount > 0) return;


            // Markers only move forward, so a run that finds nothing keeps the old ones.
            if (newLastIncrementId > ownLastIncrementId) {
                ownLastIncrementId = newLastIncrementId;
            }

            if (cancelCount > 0) return;

            if (newLastDateMod > ownLastDateMod) {
                ownLastDateMod = newLastDateMod;
            }

            if (cancelCount > 0) return;


            // Folder rows go back into the list and the sort puts them first.
            ownMarks.addAll(ownMarkFolders);
            if (cancelCount > 0) return;

            Collections.sort(ownMarks, new MarksItemsComparator());
            if (cancelCount > 0) return;

            Collections.sort(ownMarkFolders, new MarksItemsComparator());
            if (cancelCount > 0) return;


            // Counts over the whole element, not the folder.
            noMarks = Tables.MARKS.getNumberOfMarksForElement(catId, elId) == 0;
        }


        /**
         * Collects the flags present on this element's marks for the colour filter's header image.
         */
        private String getFlagResourceForFilter() {
            ArrayList<Integer> flags = new ArrayList<Integer>();
            // Starts with 0 so the image always has its base part.
            flags.add(0);


            Cursor cursor = null;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarkFlagsForElement(elId, catId));

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // On cancel the loop stops and the flags gathered so far are used.
                        if (cancelCount > 0) break;

                        int markFlagValue = cursor.getInt(0);
                        if (markFlagValue > 0) {
                            flags.add(markFlagValue);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ElementMarksRepresentationController.getFlagResourceValueForFilters(flags);
        }


        /**
         * Turns each row into reminder classes: column 1 at or before now gives 2; later gives 1,
         * plus 2 when column 0 is positive and already passed. With now 1000, a row (900, 2000)
         * gives [0, 1, 2]; a row (0, 500) gives [0, 2].
         */
        private String getReminderResourceForFilter() {
            ArrayList<Integer> reminders = new ArrayList<Integer>();
            reminders.add(0);


            Cursor cursor = null;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getMinMaxRemindersForElementMarks(elId, catId));

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0) break;

                        int nearbyReminder = cursor.getInt(0);
                        int futureReminder = cursor.getInt(1);

                        // A non-positive column 1 adds nothing for that row.
                        if (futureReminder > 0) {
                            int currentTimestamp = (int) (System.currentTimeMillis() / 1000);
                            if (futureReminder <= currentTimestamp) {
                                reminders.add(2);
                            } else {
                                reminders.add(1);
                                if (nearbyReminder > 0 && nearbyReminder <= currentTimestamp) {
                                    reminders.add(2);
                                }
                            }

                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ElementMarksRepresentationController.getAlarmResourceValueForFilters(reminders);
        }


        /**
         * Writes the results back on the UI thread and ends the modal progress.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            try {

                // A destroyed activity leaves the controller untouched.
                if (!isVisualActivityValid()) return;


                // A cancelled run writes back empty state rather than half-finished lists.
                if (cancelCount > 0) {
                    dropOnCancel();
                }

                setAllValuesToController();


                // Contents are replaced in place so the adapter keeps its list.
                controller.marks.clear();
                controller.marks.addAll(ownMarks);

                controller.markFolders.clear();
                controller.markFolders.addAll(ownMarkFolders);


                if (controller.markAdapter != null) {
                    controller.markAdapter.notifyDataSetChanged();
                }


                // Stub, filter images and up-row follow the new lists.
                controller.invalidateNoMarksLayout();
                controller.invalidateFilterImages(flagRes, remindRes);
                // null at the root hides the up-row.
                controller.setNavigationUpFolder(navigationFolderUpMarkItem);

            } finally {
                // Ends the modal job on every path.
                HardJobProgress.modalJobDone();
            }

        }

        /**
         * Without filters the folder-aware incremental load runs; with filters every returned row
         * is merged into the flat list. Filter images are computed in both cases.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;

            if (cancelCount > 0) return null;

            Element currElement = Container.ensureElementByID(elId, catId);

            // No filter: the folder view is updated incrementally.
            if (flagFilterValue <= 0 && reminderFilterValue <= 0) {

                if (cancelCount > 0) return null;

                ownGetMarksForCurrentFolder(false);

            } else { // some filters is set


                // With filters, rows are merged into the flat list regardless of folder.
                Cursor cursor = null;

                int newLastDateMod = -1;
                int newLastIncrementId = -1;


                try {
                    // The query receives both markers, both filters and false.
                    cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(currElement, ownLastDateMod, ownLastIncrementId,
                                                                                flagFilterValue, reminderFilterValue, false));

                    if (cursor != null && cursor.moveToFirst()) {
                        do {

                            if (cancelCount > 0) return null;

                            int incrementId = cursor.getInt(0);
                            int dateMarkAdded = cursor.getInt(1);
                            int dateMarkModified = cursor.getInt(2);
                            int markSendStatus = cursor.getInt(3);
                            int markColor = cursor.getInt(4);
                            int markReminderDate = cursor.getInt(5);
                            String markText = cursor.getString(6);
                            int folderId = cursor.getInt(7);
                            int sortIndex = cursor.getInt(8);
                            int parentFolderId = cursor.getInt(9);

                            OneMarkItemClass cachedMark = ownGetMarkByIncrementId(incrementId);

                            // A live, uncached row is added whatever folder it is in.
                            boolean isInsertCase = markSendStatus >= 0 && cachedMark == null;
                            boolean addToNewLastPositions = false;

                            if (isInsertCase) {

                                if (cancelCount > 0) return null;

                                cachedMark = new OneMarkItemClass(currElement, incrementId, markText, markColor, markReminderDate, markSendStatus, dateMarkAdded, dateMarkModified, -1, folderId, false, false, sortIndex, parentFolderId);
                                ownMarks.add(cachedMark);


                                addToNewLastPositions = true;

                            } else {
                                if (cancelCount > 0) return null;

                                if (cachedMark != null) {

                                    // A live cached row is updated, including its folder id; a
                                    // non-live one is removed.
                                    if (markSendStatus > -1) {

                                        cachedMark.dateCreated = dateMarkAdded;
                                        cachedMark.dateModified = dateMarkModified;
                                        cachedMark.markSendStatus = markSendStatus;
                                        cachedMark.markColor = markColor;
                                        cachedMark.markReminderDate = markReminderDate;
                                        cachedMark.markText = markText;
                                        cachedMark.folderId = folderId;

                                        addToNewLastPositions = true;
                                    } else {
                                        ownMarks.remove(cachedMark);
                                    }

                                } else {
                                    RVSLog.logError("EMRC", elemInfo + "!!! not found changed mark with id=" + String.valueOf(incrementId));
                                }
                            }

                            // Only inserted or updated rows advance the markers.
                            if (addToNewLastPositions) {
                                if (dateMarkModified > newLastDateMod) {
                                    newLastDateMod = dateMarkModified;
                                }

                                if (incrementId > newLastIncrementId) {
                                    newLastIncrementId = incrementId;
                                }
                            }

                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (cancelCount > 0) return null;

                if (newLastDateMod > ownLastDateMod) {
                    ownLastDateMod = newLastDateMod;
                }

                if (cancelCount > 0) return null;

                if (newLastIncrementId > ownLastIncrementId) {
                    ownLastIncrementId = newLastIncrementId;
                }

                if (cancelCount > 0) return null;

                // Sorted so the newest marks come first.
                Collections.sort(ownMarks, new MarksItemsComparator());
            }


            if (cancelCount > 0) return null;

            // Filter images are rebuilt on every run of this task.
            flagRes = getFlagResourceForFilter();
            remindRes = getReminderResourceForFilter();

            return null;
        }
    }


    /**
     * Orders null entries last, then navigation rows, then folders, then plain marks.
     */
    public static final class MarksItemsComparator implements Comparator<OneMarkItemClass> {

        /**
         * Сначала папки навигации. Потом все остальные папки. Если не папка - то сортировка по dateModified
         * Для папок сортировка по priority
         */
        @Override
        public int compare(OneMarkItemClass markActivity03Model1, OneMarkItemClass markActivity03Model2) {

            // если оба нулл
            if (markActivity03Model1 == null && markActivity03Model2 == null)
                return 0;

                // если 1-й нулл
            else if (markActivity03Model1 == null)
                return 1;

                // если 2-й нулл
            else if (markActivity03Model2 == null)
                return -1;

            // независимо от дат
            if (markActivity03Model1.isNavigationFolder &&
                    !markActivity03Model2.isNavigationFolder)
                return -1;

            // независимо от дат
            if (markActivity03Model2.isNavigationFolder &&
                    !markActivity03Model1.isNavigationFolder)
                return 1;

            // папки всегда стави вперед
            if (markActivity03Model1.isFolder != markActivity03Model2.isFolder) {
                // A folder of either kind comes before a plain mark.
                if (markActivity03Model1.isFolder)
                    return -1;
                else
                    return 1;
            }

            // если не папки - сортировка только по дате модификации
            if (!markActivity03Model1.isFolder && !markActivity03Model2.isFolder)
                return markActivity03Model2.getLastDateModified() - markActivity03Model1.getLastDateModified();

            // если обе папки - сортировка по приоритету
            return markActivity03Model1.priority - markActivity03Model2.priority;
        }
    }

    /**
     * Main loader: with reloadFolder, or with no filter, a full folder-aware load; with a filter,
     * a flat list of all matching marks across folders. onPostExecute writes the results back,
     * updates the stub and the up-row, and optionally notifies, scrolls and refreshes filter
     * images.
     */
    public static class getElementMarksFromDBAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * Основные модельные переменные для использования:
         */

        private ElementMarksRepresentationController controller = null;

        /**
         * Snapshot of currentFolder at construction; it is written back as it was unless the run
         * is cancelled.
         */
        private Element.Folder ownCurrentFolder = null;
        private OneMarkItemClass navigationFolderUpMarkItem = null;
        private List<OneMarkItemClass> ownMarks = new ArrayList<>();
        private List<OneMarkItemClass> ownMarkFolders = new ArrayList<>();
        /**
         * Markers copied from the controller; full loads reset them to -1 before querying.
         */
        private int ownLastDateMod = -1;
        private int ownLastIncrementId = -1;

        private int flagFilterValue = 0;
        private int reminderFilterValue = 0;
        private String elemInfo = "";
        private int elId = -1;
        private int catId = -1;

        /**
         * Raised by the progress cancel action; each step checks it and stops early.
         */
        private int cancelCount;

        private String flagRes = null;
        private String remindRes = null;
        private boolean noMarks = false;
        /**
         * Chooses the branch in onPostExecute that also scrolls to markIncrementIdToScrollTo.
         */
        private boolean withRefresh;
        private int markIncrementIdToScrollTo;
        private boolean reloadFolder;
        private boolean getValuesForFilters;
        private boolean firstLaunch = false;


        /**
         * Copies lists, ids, filters, markers and the folder from the controller on the calling
         * thread.
         */
        public getElementMarksFromDBAsyncTask(ElementMarksRepresentationController ctrl,
                                              boolean withRefresh,
                                              int markIncrement,
                                              boolean reloadFolder,
                                              boolean getValuesForFilters,
                                              boolean first) {
            super();
            controller = ctrl;
            this.withRefresh = withRefresh;
            this.markIncrementIdToScrollTo = markIncrement;
            // копируем данные в ownМодели
            if (ctrl.marks != null)
                ownMarks.addAll(ctrl.marks);
            if (ctrl.markFolders != null)
                ownMarkFolders.addAll(ctrl.markFolders);
            this.elId = ctrl.elId;
            this.catId = ctrl.catId;
            this.flagFilterValue = ctrl.flagFilterValue;
            this.reminderFilterValue = ctrl.reminderFilterValue;
            ownLastDateMod = ctrl.lastDateMod;
            ownLastIncrementId = ctrl.lastIncrementId;
            this.elemInfo = ctrl.elemInfo;
            // Captures the folder chosen by the caller just before reloadMarks.
            this.ownCurrentFolder = ctrl.currentFolder;
            this.reloadFolder = reloadFolder;
            this.getValuesForFilters = getValuesForFilters;

            // обнуляем навигационную значение
            navigationFolderUpMarkItem = null;

            this.firstLaunch = first;
        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null &&
                    BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        /**
         * Linear search in the copied list; null on cancel, on a negative id or when missing.
         */
        private OneMarkItemClass ownGetMarkByIncrementId(int inc) {
            if (cancelCount > 0)
                return null;
            if (inc < 0)
                return null;
            OneMarkItemClass mark;
            if (cancelCount > 0)
                return null;
            for (int i = 0; i < ownMarks.size(); i++) {
                mark = ownMarks.get(i);
                if (cancelCount > 0)
                    return null;
                if (mark != null) {
                    if (mark.incrementId == inc) {
                        return mark;
                    }
                }
            }

            return null;
        }


        /**
         * Same folder-aware load as in the incremental task: folder rows for the level in view, an
         * up-row inside a folder, then mark rows applied by insert, update or removal.
         */
        private void ownGetMarksForCurrentFolder(boolean all) {
            if (cancelCount > 0)
                return;
            Cursor cursor = null;
            OneMarkItemClass mark = null;
            Element e, element;
            int id, dt, dm, sendStatus, col, remDate, flag, remind, parentFolder;
            String text;
            boolean effectCreated, hasFolder;
            int maxDateMod = -1, maxIncrementId = -1, currentFolderId = 0, parentFolderId = 0;

            // A full run empties the cache and resets the markers so every row is new.
            if (all) {
                ownLastIncrementId = -1;
                ownLastDateMod = -1;
                ownMarks.clear();
            }

            hasFolder = false;
            element = Container.ensureElementByID(elId, catId);
            // элемент или текущая папка, в которой ищутся вложенные папки
            e = element;

            // Removes last run's folder rows before rebuilding them.
            ownMarks.removeAll(ownMarkFolders);
            if (cancelCount > 0)
                return;

            ownMarkFolders.clear();

            // A deleted folder in view is treated as the root.
            if (ownCurrentFolder != null && !ownCurrentFolder.isDeleted()) {
                hasFolder = true;
                e = ownCurrentFolder;
                currentFolderId = ownCurrentFolder.getId();
                Element el = ownCurrentFolder.getFirstParent();
                if (el instanceof Element.Folder) {
                    parentFolderId = el.getId();
                }
            }

            if (cancelCount > 0)
                return;
            RVS.logForDevelopment("MARKSTEST", "before ownMarkFolders");

            // Only direct, non-deleted child folders become rows.
            if (e != null) {
                for (Element child : e.getChilds()) {
                    if (child instanceof Element.Folder && !child.isDeleted()) {
                        if (cancelCount > 0)
                            return;

                        OneMarkItemClass mark2 = new OneMarkItemClass(
                                element,
                                -1,
                                MarksListAdapter.getElName(child),
                                -1,
                                -1, 0, 0, 0,
                                child.getId(),
                                currentFolderId, true, false, -1, -1);
                        ownMarkFolders.add(mark2);

                    }
                }
            }
            RVS.logForDevelopment("MARKSTEST", "after ownMarkFolders");

            // элемент навигации "вверх" к родительской папке
            if (hasFolder) {
                if (cancelCount > 0)
                    return;

                // The up-row points to the parent folder, or 0 for the root.
                navigationFolderUpMarkItem = new OneMarkItemClass(element, 0, ownCurrentFolder.getName(),
                        0, 0, 0, 0, 0, parentFolderId, parentFolderId, true, true, -1, -1);
            }

            RVS.logForDevelopment("MARKSTEST", "after navigationFolderUpMarkItem");

            if (cancelCount > 0)
                return;
            // Stored priorities are set on the folder rows before sorting.
            MarksSubscriber.setPriorityToFolders(e, ownMarkFolders);
            RVS.logForDevelopment("MARKSTEST", "after setPriorityToFolders");

            if (this.cancelCount > 0)
                return;

            if (this.cancelCount > 0)
                return;

            try {
                // Markers and the all flag select a full or an incremental result.
                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(
                        element, ownLastIncrementId, ownLastDateMod, all));
            RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement");

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0)
                            return;

                        effectCreated = false;

                        id = cursor.getInt(0);
                        dt = cursor.getInt(1);
                        dm = cursor.getInt(2);
                        sendStatus = cursor.getInt(3);
                        col = cursor.getInt(4);
                        remDate = cursor.getInt(5);
                        text = cursor.getString(6);
                        flag = cursor.getInt(7);
                        remind = cursor.getInt(8);
                        parentFolder = cursor.getInt(9);

                        // A new row must be live, uncached and in the folder in view.
                        mark = ownGetMarkByIncrementId(id);
                        // is new mark
                        if (sendStatus >= 0 && mark == null && parentFolder == currentFolderId) {
                            effectCreated = true;
                        }

                        if (effectCreated) {
                            if (cancelCount > 0)
                                return;

                            mark = new OneMarkItemClass(element, id, text, col, remDate,
                                    sendStatus, dt, dm,
                                    -1, currentFolderId, false, false, flag, remind);

                            ownMarks.add(mark);

                        } else {
                            if (cancelCount > 0)
                                return;
                            // changed mark: update it, or remove it from displayed marks if deleted or moved
                            if (mark != null) {
                                if (cancelCount > 0)
                                    return;

                                // A live row still in the same folder is updated; otherwise it is
                                // removed from the shown list.
                                if (sendStatus > -1 && mark.parentFolderId == parentFolder) {
                                    effectCreated = true;
                                    mark.dateCreated = dt;
                                    mark.dateModified = dm;
                                    mark.markSendStatus = sendStatus;
                                    mark.markColor = col;
                                    mark.markReminderDate = remDate;
                                    mark.markText = text;
                                } else {
                                    effectCreated = false;
                                    ownMarks.remove(mark);
                                }
                            } else {
                                effectCreated = false;
                                RVSLog.logError("EMRC", elemInfo +
                                        "!!! not found changed mark with id=" + String.valueOf(id));
                            }

                            // set max values of changings to reindex
                            if (effectCreated) {
                                if (dm > maxDateMod) {
                                    maxDateMod = dm;
                                }
                                if (id > maxIncrementId) {
                                    maxIncrementId = id;
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement parse");

            if (this.cancelCount > 0)
                return;

            if (maxIncrementId > ownLastIncrementId) {
                ownLastIncrementId = maxIncrementId;
            }

            if (this.cancelCount > 0)
                return;

            if (maxDateMod > ownLastDateMod) {
                ownLastDateMod = maxDateMod;
            }

            if (this.cancelCount > 0)
                return;

            // Folder rows rejoin the list and the sort moves them to the front.
            ownMarks.addAll(ownMarkFolders);

            if (this.cancelCount > 0)
                return;
            Collections.sort(ownMarks, new MarksItemsComparator());
            RVS.logForDevelopment("MARKSTEST", "after ownMarks sort");

            if (this.cancelCount > 0)
                return;

            Collections.sort(ownMarkFolders, new MarksItemsComparator());
            RVS.logForDevelopment("MARKSTEST", "after ownMarkFolders sort");

            if (this.cancelCount > 0)
                return;

            // Skipped when reloading a folder.
            if (!reloadFolder) {
                noMarks = Tables.MARKS.getNumberOfMarksForElement(this.catId, this.elId) == 0;
            }
            return;
        }

        /**
         * Collects flag values present on the element's marks for the colour filter header.
         */
        private String getFlagResourceForFilter() {
            Cursor cursor = null;
            int val;
            ArrayList<Integer> flags = new ArrayList<>();
            // Starts with 0 so the base image part is always present.
            flags.add(0);
            String res;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarkFlagsForElement(this.elId, this.catId));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0)
                            break;

                        val = cursor.getInt(0);
                        if (val > 0) {
                            flags.add(val);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            res = ElementMarksRepresentationController.getFlagResourceValueForFilters(flags);

            return res;
        }

        /**
         * Same reminder classification as in the incremental task.
         */
        private String getReminderResourceForFilter() {
            Cursor cursor = null;
            int val, endreminder, remtime;
            ArrayList<Integer> flags = new ArrayList<>();
            flags.add(0);
            String res;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getMinMaxRemindersForElementMarks(this.elId, this.catId));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0)
                            break;

                        val = cursor.getInt(0);
                        remtime = cursor.getInt(1);
                        // Column 1 at or before now gives class 2, later gives 1 plus 2 for a
                        // passed positive column 0.
                        if (remtime > 0) {
                            endreminder = (int) (System.currentTimeMillis() / 1000);
                            if (remtime <= endreminder) {
                                flags.add(2);
                            } else {
                                flags.add(1);
                                if (val > 0 && val <= endreminder) {
                                    flags.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            res = ElementMarksRepresentationController.getAlarmResourceValueForFilters(flags);

            return res;
        }

        /**
         * Chooses the load path from reloadFolder and the filters, then optionally computes filter
         * images.
         */
        @Override
        protected Void doInBackground(Void... none) {

            if (!isVisualActivityValid())
                return null;

            if (cancelCount > 0)
                return null;

            // Folder navigation always reloads the level in full.
            if (reloadFolder) {
                ownGetMarksForCurrentFolder(true);
            } else {
                // вертикальный список - без вложения
                Cursor cursor = null;
                // Every other path starts from an empty cache and markers of -1.
                ownMarks.clear();
                ownLastDateMod = -1;
                ownLastIncrementId = -1;
                OneMarkItemClass mark = null;
                Element e = Container.ensureElementByID(elId, catId);

                // With a filter the list shows matching marks of all folders; no folder rows are
                // built and the up-row stays null, so it hides.
                if (flagFilterValue > 0 || reminderFilterValue > 0) {
                    RVS.logForDevelopment("MARKSTEST", "before query getAllMarksForElement no reload folder");
                    try {
                        cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(e,
                                ownLastDateMod, ownLastIncrementId,
                                flagFilterValue, reminderFilterValue, true));
                        RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement no reload folder");
                        if (cursor != null && cursor.moveToFirst()) {
                            int id, dt, dm, sendStatus, col, remDate, flag, remind, parentFolder;
                            boolean effectCreated;
                            String text;
                            do {
                                if (cancelCount > 0)
                                    return null;
                                id = cursor.getInt(0);
                                dt = cursor.getInt(1);
                                dm = cursor.getInt(2);
                                sendStatus = cursor.getInt(3);
                                col = cursor.getInt(4);
                                remDate = cursor.getInt(5);
                                text = cursor.getString(6);
                                flag = cursor.getInt(8);
                                remind = cursor.getInt(9);
                                parentFolder = cursor.getInt(7);
                                // Only live rows are shown; each raises the markers.
                                effectCreated = sendStatus >= 0;
                                if (effectCreated) {
                                    if (dm > ownLastDateMod) {
                                        ownLastDateMod = dm;
                                    }
                                    if (id > ownLastIncrementId) {
                                        ownLastIncrementId = id;
                                    }

                                    // Each row keeps the parent folder id read from its own
                                    // column.
                                    mark = new OneMarkItemClass(e, id, text, col, remDate,
                                            sendStatus, dt, dm,
                                            -1, parentFolder, false, false, flag, remind);

                                    ownMarks.add(mark);
                                } else {
                                    // is deleted, not displayed
                                    RVSLog.logInfo("EMRC", "deleted mark ");
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement no reload folder parse");

                    if (this.cancelCount > 0)
                        return null;

                    Collections.sort(ownMarks, new MarksItemsComparator());

                    RVS.logForDevelopment("MARKSTEST", "after no reload folder marks sort");

                    if (this.cancelCount > 0)
                        return null;
                } else {
                    // No filter: the same full folder-aware load as in the folder branch.
                    if (this.cancelCount > 0)
                        return null;
                    ownGetMarksForCurrentFolder(true);
                    if (this.cancelCount > 0)
                        return null;
                }
            }

            // get values for filters if needed
            RVS.logForDevelopment("MARKSTEST", "after get marks and folders");
            // Filter images are computed only when the caller asked for them, as doOnResume does.
            if (this.getValuesForFilters) {
                this.flagRes = getFlagResourceForFilter();
                RVS.logForDevelopment("MARKSTEST", "after getFlagResourceForFilter");
                this.remindRes = getReminderResourceForFilter();
                RVS.logForDevelopment("MARKSTEST", "after getReminderResourceForFilter");
            }

            return null;
        }

        /**
         * Resets the counter and starts the modal progress on the UI thread.
         */
        @Override
        protected void onPreExecute() {
            cancelCount = 0;
            // The cancel action only raises the counter; the background steps notice it.
            HardJobProgress.modalJobStarted("Загрузка", new Runnable() {
                @Override
                public void run() {
                    cancelCount++;
                }
            });
            RVSLog.logInfo("MARKSTEST", this.toString() + " onPreExecute");
        }

        /**
         * Copies folder and markers back to the controller.
         */
        private void setAllValuesToController() {
            if (controller == null)
                return;

            controller.currentFolder = this.ownCurrentFolder;
            controller.lastDateMod = this.ownLastDateMod;
            controller.lastIncrementId = this.ownLastIncrementId;
        }

        /**
         * A cancelled run writes back empty lists, the root level and markers of -1.
         */
        private void dropOnCancel() {
            ownCurrentFolder = null;
            ownLastDateMod = -1;
            ownLastIncrementId = -1;
            ownMarkFolders.clear();
            ownMarks.clear();
        }

        /**
         * Writes back the results and ends the modal progress in every case.
         */
        @Override
        protected void onPostExecute(Void result) {
            RVS.logForDevelopment("MARKSTEST", this.toString() + " onPostExecute");
            try {

                if (!isVisualActivityValid()) {
                    return;
                }

                // Cancellation replaces the results with empty state before they are applied.
                if (this.cancelCount > 0)
                    dropOnCancel();

                // The folder is written back first, so invalidateNoMarksLayout below sees the new
                // level.
                setAllValuesToController();

                // нотифицировать таск адаптера, если он вообще создан (и вообще - первоначальный доступ)
                boolean notificationNeeded = !firstLaunch;

                // All three branches replace both lists in place and update the stub; folder and
                // refresh loads notify the adapter unless firstLaunch was passed as true, the
                // refresh load also scrolls to the requested mark, and the last branch does not
                // notify.
                if (reloadFolder) {
                    // обновить весь список
                    // привести в порядок списки
                    controller.marks.clear();
                    // Contents are replaced in place so the adapter keeps its list.
                    controller.marks.addAll(ownMarks);
                    controller.markFolders.clear();
                    controller.markFolders.addAll(ownMarkFolders);
                    // ..и обновить отображение при отсутствии заметок
                    controller.invalidateNoMarksLayout();
                    // нотифицировать адаптер
                    if (notificationNeeded && controller.markAdapter != null)
                        controller.markAdapter.notifyDataSetChanged();


                } else if (withRefresh) {
                    // привести в порядок списки
                    controller.marks.clear();
                    // Same in-place replacement for the refresh branch.
                    controller.marks.addAll(ownMarks);
                    controller.markFolders.clear();
                    controller.markFolders.addAll(ownMarkFolders);
                    // ..и обновить отображение при отсутствии заметок
                    controller.invalidateNoMarksLayout();
                    // нотифицировать адаптер
                    if (notificationNeeded && controller.markAdapter != null)
                        controller.markAdapter.notifyDataSetChanged();

                    // set selection on mark by its mark increment
                    controller.scrollToMark(markIncrementIdToScrollTo);

                } else {
                    // привести в порядок списки
                    controller.marks.clear();
                    // Same in-place replacement for the last branch.
                    controller.marks.addAll(ownMarks);
                    controller.markFolders.clear();
                    controller.markFolders.addAll(ownMarkFolders);
                    // ..и обновить отображение при отсутствии заметок
                    controller.invalidateNoMarksLayout();
                }

                // обновить иконки фильтров
                if (this.getValuesForFilters) {
                    // Only runs when the images were computed in the background step.
                    controller.invalidateFilterImages(this.flagRes, this.remindRes);
                }

                // навигационная папка "вверх"
                controller.setNavigationUpFolder(navigationFolderUpMarkItem);


            } finally {
                // Ends the modal job on every path, including an early return.
                HardJobProgress.modalJobDone();
            }
        }
    }


}
