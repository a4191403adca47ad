/*
 * Drives the screen that shows and edits one mark: its text, color flag, reminder time and image
 * attachments. The host Activity builds the controller with the mark's stored values and callback
 * interfaces, then must call initViews, which runs init and wires every listener, before other
 * methods touch the views; lifecycle, back, permission, activity-result and handler messages are
 * then forwarded into the do… methods. The fields markText, markFlag and markReminder are the
 * baseline that changesState compares with the spinner tags and the edit text, and saves or
 * deletes go through MarksSubscriber followed by the modify-result and close callbacks.
 * Attachments travel inside the mark text as an [attachments][img]…[/img][/attachments] prefix
 * that setMarkTextToEdit turns into preview tiles and getAttachmentsAsStringFromLayout rebuilds
 * from the tiles' tags. In-text search keeps one shared list of match offsets that the edit field
 * highlights and the arrow buttons step through.
 */
package ru.talvovan.saharprom.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MarkFilterRecord;
import ru.talvovan.saharprom.listadapters.MarkFiltersListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.BimViewerInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.ImagesFromIntentCollector;
import ru.talvovan.saharprom.utils.MarkEditMovementMethod;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ReminderDateTimePickDialog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlClickProcessController;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Представление одной метки с возможностью редактирования
 */
public class OneMarkRepresentationController implements View.OnClickListener {

    // базовая Activity
    private BaseActivity parentBaseActivity = null;

    // идентификатор метки
    private int markIncrementId = -1;
    // serID объекта метки
    private int markSerId = -1;
    // numID объекта метки
    private int markNumId = -1;
    // идентификатор элемента метки
    private int markElId = -1;
    // идентификатор каталога объекта метки
    private int markCatId = -1;
    // идентификатор папки метки
    private int markFolderId = -1;

        // соответствующий элемент
        private Element correspondingElement = null;

        // интерфейс обработки нажатия кнопки общего поиска
        public interface DoOnTotalSearchClickInterface {
            /**
             * Receives the current text of the search field, unchanged, when the global search
             * button is tapped.
             */
            void doOnTotalSearchClick(String searchStr);
        }
        private DoOnTotalSearchClickInterface doOnTotalSearchClickInterface;
        // интерфейс добавления напоминания на событие в список всех напоминаний
        private AddMyNotificationEventToListInterface addMyNotificationEventToListInterface;
        public interface AddMyNotificationEventToListInterface {
            /**
             * Called by doAddMyNotificationEventToList with markSerId, markNumId, the fixed type 3
             * and the reminder time, where a negative reminder is passed as 0.
             */
            void doAddMyNotificationEventToList(int serId, int numId, int markType, long atTime);
        }
        // интерфейс закрытия метки
        private DoCloseMarkInterface doCloseMarkInterface;
        public interface DoCloseMarkInterface {
            /**
             * Invoked through doCloseMark after cancel, after a save from the save button, and
             * after a confirmed delete.
             */
            void doCloseMark();
        }
        // интерфейс закрытия редактирования метки
        private DoCloseMarkEditInterface doCloseMarkEditInterface;
        public interface DoCloseMarkEditInterface {
        /**
         * Invoked through doCloseMarkEdit from the back paths and from the dialog handlers in
         * canCloseActivity once the user has answered.
         */
        void doCloseMarkEdit();
        }
        // интерфейс передачи результата изменения метки
        private DoSetMarkModifyResultInterface doSetMarkModifyResultInterface;
        public interface DoSetMarkModifyResultInterface {
            /**
             * Receives markIncrementId, and only from doSetModifyResult, which skips IDs of 0 or
             * below.
             */
            void doSetMarkModifyResult(int incrementId);
        }
        // интерфейс получения доступного размера экрана из родительской Activity
        private CommonInterfaces.GetAvailableSizeInterface doGetAvailableSizeInterface;


    // текущий цвет метки
    private int markFlag = 0;
    /**
     * Reminder time in seconds, because setMarkReminder compares it with
     * System.currentTimeMillis() / 1000. The value 0 means no reminder, and the constructor and
     * setMarkReminder turn negatives into 0.
     */
    private int markReminder = 0;
    // текущая дата модификации метки
    private int markDateModify = 0;
    // текст метки
    private String markText = "";
    // позиция последнего клика
    private int lastClickedPos = -1;

    // layout текста метки
    private RelativeLayout textLayout = null;

       // основной текст метки
       private String markOnlyText = "";
       // текст вложений к метке
       private String markAttachmentsText = "";

    // Popup-меню выбора цвета
    private PopupWindow markFlagColorPopup = null;

           // счетчик тача на Spinner
           private int touchFlagSpinnerCount = 0;

           // Runnable для отложенного сохранения изменений в тексте
           private Runnable saveTextChangesRunnable = null;


    /* ---------
       Controls
       --------- */

           // управляющие элементы для ActionBar
           private TextView actionBarMarkCaptionText = null;

           // цвет и напоминание метки
           private LinearLayout markFlagColorLayout = null;
           /**
            * The flag image, its text, its dropdown arrow and the layout holding them all route to
            * onClick, which opens the color popup below markFlagColorImg.
            */
           private ImageView markFlagColorImg = null;
           private TextView markFlagColorAsText = null;
           private ImageView markFlagColorDropdown = null;
           /**
            * The reminder layout and its image, text and arrow all route to onClick, which opens
            * the reminder date-time dialog.
            */
           private LinearLayout markReminderLayout = null;
           private ImageView markReminderImg = null;
           // управляющие элементы для ActionBar
           private TextView actionBarMarkParentText = null;

           private TextView markReminderAsText = null;
           private ImageView markReminderDropdown = null;
           /**
            * The edit field receives the shared searchPositions list and the current search string
            * so it can draw highlights. Through getOffsetTop it also gives the vertical offset of
            * a character, which scrollToSearchPosition uses.
            */
           private EditTextWithKeyPrelistener markTextEdit = null;
           /**
            * Holds the edit field. Every scroll change triggers recalculateSearchPosition, and
            * scrollToSearchPosition scrolls it so that a match's line comes to the top.
            */
           private ScrollView markTextScrollView = null;
           // флаг и будильник
           private Spinner alarmSpinner = null;
           /**
            * The current flag is kept as a decimal string in this spinner's tag, written by
            * setMarkFlagColor and parsed back by getCurrentFlagValue.
            */
           private Spinner flagSpinner = null;
           /**
            * Save, delete and cancel all share this class's onClick, which tells them apart by
            * view ID.
            */
           private Button btnSave = null;
           private Button btnDelete = null;
           private Button btnCancel = null;
           // кнопка отмены будильника
           private LinearLayout cancelAlarmLayout = null;
           /**
            * While the reminder time has already passed, setVisibilityToCancelAlarm animates this
            * image and shows the row.
            */
           private ImageView cancelAlarmImg = null;
           private TextView cancelAlarmCaption = null;
           /**
            * Tapping this clears the reminder through onClick, which calls setMarkReminder(-1,
            * true).
            */
           private TextView cancelAlarmBtn = null;
           private LinearLayout btnLay = null;
           // список вложений
           private ScrollView attachmentsScrollView = null;
           /**
            * Each child is a tile LinearLayout whose tag is either a String URL, for an attachment
            * already stored with the mark, or a Uri, for an image just picked. That tag type
            * decides how the tile is written back into the mark text.
            */
           private FlowLayout attachmentsLayout = null;
           /**
            * Hidden by init and shown once setMarkTextToEdit has loaded text.
            */
           private LinearLayout addImgLayout = null;
           /**
            * Opens a popup menu with camera and gallery items.
            */
           private TextView addImgBtn = null;

           // список фильтров
           private ArrayList<MarkFilterRecord> flagsFilters = null;
           // адаптер фильтров метки
           private MarkFiltersListAdapter flagsAdapter = null;

           // список фильтров
           private ArrayList<MarkFilterRecord> alarmFilters = null;
           // адаптер фильтров метки
           private MarkFiltersListAdapter alarmsAdapter = null;

           /* --------------
              Поиск в метке
              -------------- */

           // панель поиска
           private LinearLayout markEditSearchLayout = null;
           // кнопка поиска
           private ImageView markEditSearchBtnDefault = null;
           // панель навигации поиска
           private LinearLayout markEditSearchNavigationLayout = null;
           // кнопка с предыдущим вхождением поиска
           private ImageView searchBtnPrev = null;
           // кнопка со следующим вхождением поиска
           private ImageView searchBtnNext = null;
           // текстовое поле с номером позиции найденного значения
           private TextView currSearchPosText = null;
           // кнопка закрытия поиска
           private LinearLayout searchCloseLay = null;
           // кнопка запуска поиска
           private LinearLayout searchLayout = null;
           /**
            * The search image and searchLayout share one listener that flips the search panel
            * between open and closed.
            */
           private ImageView searchImg = null;
           /**
            * Source of the query for runSearch and of the text passed to the global search
            * callback.
            */
           private EditText searchTextValue = null;
           /**
            * Hands the search field's text to the DoOnTotalSearchClickInterface callback, if one
            * is set.
            */
           private ImageView totalSearchBtn = null;
           // текущая позиция в поиске
           private int currentSearchPos = 0;
           // флаг того, что текст уже прокручен в начало
           private boolean scrolledToTop = false;
           // добавленные вложения (ключ: uri; значение: mime)
           private LinkedHashMap<Object, String> attachmentsForUri = new LinkedHashMap<>();
           // url-адреса картинок в тексте заметки
           private HashSet<String> imgUrlsInText = new HashSet<>();
           // url-адреса вложений
           private HashSet<String> attachmentUrls = new HashSet<>();

           // последняя позиция выделения
           private int lastSelStart = -1;
           /**
            * When the edit item of the mark popup is tapped, this and lastSelStart are both set to
            * the tapped character position taken from that item's tag.
            */
           private int lastSelEnd = -1;

           // ширина отступа фона
           private int lastBackgroundOffset = -1;

           /* Последние данные касания
              Формат - x, y, scrolly_pos, position */
           private float[] lastTouchDownXYScrollYSelectPosition = {-1, -1, 0, 0};

    /**
     * Popup-меню действий метки
     */
      private PopupWindow markPopupMenu = null;

    /**
     * Строка с адресами картинок, которые связаны с меткой
     */
      private String imgUrlsForViewer = "";

    /**
     * Режим редактирования
     */
      private boolean editing = false;

    /**
     * Флаг получения кнопок из ActionBar'a
     */
      private boolean actionBarLayoutReady = false;

    /**
     * Флаг перезагрузки при возобновлении
     */
      private boolean needToReloadOnResume = false;

    /**
     * Результаты поиска - позиции вхождений искомого текста
     */
      private ArrayList<Integer> searchPositions = new ArrayList<>();

    /**
     * Текущее значение поиска
     */
      private String currentSearchString = "";

    /**
     * Находится сейчас в поиске или нет
     */
      private boolean searchVisible = false;

    /**
     * Флаг - находимся ли сейчас в редактировании
     */
      private boolean editingNow = false;

           // размеры для фона для редактируемого текста
           private int editBgPaddingTop = -1;
           /**
            * Side paddings of the mark_bg nine-patch. invalidateEditBgPaddings fills these on
            * first use, and the value -1 means they have not been read yet.
            */
           private int editBgPaddingLeft = -1;
           private int editBgPaddingRight = -1;
           private int editBgPaddingBottom = -1;

    /**
     * Tag set on the preview ImageView inside each tile, so invalidatePreviewAttachmentsByUrl can
     * pick the preview out from the delete icon, whose tag is the viewer info string or null.
     */
    public static final String PREVIEW_IMG_TAG = "PREVIEW_IMG_TAG";

    // конструктор
    public OneMarkRepresentationController(BaseActivity parentBaseActivity,
                                           int markIncrementId,
                                           int markSerId,
                                           int markNumId,
                                           int markElId,
                                           int markCatId,
                                           int markFlag,
                                           int markReminder,
                                           int markDateModify,
                                           String markText,
                                           int markFolderId,
                                           DoOnTotalSearchClickInterface doOnTotalSearchClickInterface,
                                           AddMyNotificationEventToListInterface addMyNotificationEventToListInterface,
                                           DoCloseMarkInterface doCloseMarkInterface,
                                           DoCloseMarkEditInterface doCloseMarkEditInterface,
                                           DoSetMarkModifyResultInterface doSetMarkModifyResultInterface,
                                           CommonInterfaces.GetAvailableSizeInterface doGetAvailableSizeInterface) {
        // The constructor only stores its arguments and sets up the linked element; no view is
        // touched until initViews.
        this.parentBaseActivity = parentBaseActivity;
        this.markIncrementId = markIncrementId;
        this.markSerId = markSerId;
        this.markNumId = markNumId;
        this.markElId = markElId;
        this.markCatId = markCatId;
        this.markFolderId = markFolderId;
        this.markFlag = markFlag;
        this.markReminder = markReminder;
        this.markDateModify = markDateModify;
        this.markText = markText;
        this.doOnTotalSearchClickInterface = doOnTotalSearchClickInterface;
        this.addMyNotificationEventToListInterface = addMyNotificationEventToListInterface;
        this.doCloseMarkInterface = doCloseMarkInterface;
        this.doCloseMarkEditInterface = doCloseMarkEditInterface;
        this.doSetMarkModifyResultInterface = doSetMarkModifyResultInterface;
        this.doGetAvailableSizeInterface = doGetAvailableSizeInterface;

                // The linked Element is looked up only when both the element ID and the catalog ID
                // are non-negative. Otherwise it stays null and is passed as null to
                // MarksSubscriber and OneMarkItemClass.getMarkPath.
                if (markElId >= 0 && markCatId >= 0) {
                    correspondingElement = Container.ensureElementByID(markElId, markCatId);
                }

        // Negative incoming values become 0. This keeps the baselines in line with the spinner
        // tags, which setMarkFlagColor and setMarkReminder never leave negative, so changesState
        // does not report a change on an untouched mark.
        if (this.markFlag < 0) {
            this.markFlag = 0;
        }
        if (this.markReminder < 0) {
            this.markReminder = 0;
        }

    }

    // инициализируем кнопки из ActionBar'a для изменении текста
    public void initActionBarViews(TextView actionBarMarkCaptionText,
                                   TextView actionBarMarkParentText) {
        // Only stored here; invalidateActionBar uses them once setActionBarLayoutReady(true) has
        // been called.
        this.actionBarMarkCaptionText = actionBarMarkCaptionText;
        this.actionBarMarkParentText = actionBarMarkParentText;
    }

    // полученный ли интерфейс кнопок ActionBar'a
    public void setActionBarLayoutReady(boolean actionBarLayoutReady) {
        this.actionBarLayoutReady = actionBarLayoutReady;
    }

    // обновить ActionBar
    public void invalidateActionBar() {
        // Does nothing until the action bar views are marked ready. The caption text is fixed, and
        // the parent line shows the mark's path from getMarkPath and is hidden when that path is
        // empty.
        if (actionBarLayoutReady) {
            // текст
            TextView captionText = actionBarMarkCaptionText;
            if (captionText != null) {
                captionText.setText("Пометка");
                captionText.setVisibility(View.VISIBLE);
            }
            // родительская папка
            TextView parentText = actionBarMarkParentText;
            if (parentText != null) {
                String thisParentText =
                        OneMarkItemClass.getMarkPath(correspondingElement, markFolderId);
                parentText.setText(thisParentText);
                // A middle ellipsis keeps both the start and the end of a long folder path
                // visible.
                parentText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                parentText.setVisibility(thisParentText.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    // инициализируем view для изменения текста
    public void initViews(LinearLayout markFlagColorLayout, ImageView markFlagColorImg, TextView markFlagColorAsText, ImageView markFlagColorDropdown,
                          LinearLayout markReminderLayout, ImageView markReminderImg, TextView markReminderAsText,
                          ImageView markReminderDropdown,
                          EditTextWithKeyPrelistener markTextEdit,
                          ScrollView markTextScrollView,
                          Button btnSave, Button btnDelete, Button btnCancel,
                          LinearLayout cancelAlarmLayout, ImageView cancelAlarmImg, TextView cancelAlarmCaption, TextView cancelAlarmBtn,
                          ScrollView attachmentsScrollView, FlowLayout attachmentsLayout,
                          LinearLayout addImgLayout,
                          Spinner alarmSpinner,
                          Spinner flagSpinner,
                          RelativeLayout textLayout,
                          EditText searchTextValue,
                          LinearLayout markEditSearchLayout,
                          ImageView markEditSearchBtnDefault,
                          LinearLayout markEditSearchNavigationLayout,
                          ImageView searchBtnPrev, ImageView searchBtnNext, TextView currSearchPosText,
                          LinearLayout searchCloseLay,
                          LinearLayout searchLayout,
                          ImageView searchImg,
                          ImageView totalSearchBtn,
                          TextView addImgBtn,
                          LinearLayout btnLay) {
        // All controls are stored before init runs, because init uses almost every one of them
        // without null checks.
        this.markFlagColorLayout = markFlagColorLayout;
        this.markFlagColorImg = markFlagColorImg;
        this.markFlagColorAsText = markFlagColorAsText;
        this.markFlagColorDropdown = markFlagColorDropdown;
        this.markReminderLayout = markReminderLayout;
        this.markReminderImg = markReminderImg;
        this.markReminderAsText = markReminderAsText;
        this.markReminderDropdown = markReminderDropdown;
        this.markTextEdit = markTextEdit;
        this.markTextScrollView = markTextScrollView;
        this.btnSave = btnSave;
        this.btnDelete = btnDelete;
        this.btnCancel = btnCancel;
            this.cancelAlarmLayout = cancelAlarmLayout;
            this.cancelAlarmImg = cancelAlarmImg;
            this.cancelAlarmCaption = cancelAlarmCaption;
            this.cancelAlarmBtn = cancelAlarmBtn;
        this.attachmentsScrollView = attachmentsScrollView;
        this.attachmentsLayout = attachmentsLayout;
        this.addImgLayout = addImgLayout;
        this.alarmSpinner = alarmSpinner;
        this.flagSpinner = flagSpinner;
        this.textLayout = textLayout;
        this.searchTextValue = searchTextValue;
        this.markEditSearchLayout = markEditSearchLayout;
        this.markEditSearchBtnDefault = markEditSearchBtnDefault;
        this.markEditSearchNavigationLayout = markEditSearchNavigationLayout;
        this.searchBtnPrev = searchBtnPrev;
        this.searchBtnNext = searchBtnNext;
        this.currSearchPosText = currSearchPosText;
        this.searchCloseLay = searchCloseLay;
        this.searchLayout = searchLayout;
        this.searchImg = searchImg;
        this.totalSearchBtn = totalSearchBtn;
        this.addImgBtn = addImgBtn;
        this.btnLay = btnLay;
        // init must come after every assignment above, since it attaches listeners and loads the
        // mark into these views.
        init();
    }


           // инвалидировать отступы в фоне редактируемого текста
           private void invalidateEditBgPaddings() {
               // Reads the padding of the mark_bg nine-patch only while one of the cached sides is
               // still negative. The drawable is cast to NinePatchDrawable.
               if (parentBaseActivity == null) {
                   return;
               }
               if (editBgPaddingTop < 0 || editBgPaddingLeft < 0 || editBgPaddingRight < 0 || editBgPaddingBottom < 0) {
                   NinePatchDrawable editTextBgPatch =
                           (NinePatchDrawable) ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.mark_bg);
                   Rect padRect = new Rect();
                   // If getPadding returns false, all four values stay -1, so a later call reads
                   // them again.
                   if (editTextBgPatch.getPadding(padRect)) {
                       editBgPaddingTop = Math.abs(padRect.top);
                       editBgPaddingLeft = Math.abs(padRect.left);
                       editBgPaddingRight = Math.abs(padRect.right);
                       editBgPaddingBottom = Math.abs(padRect.bottom);
                   }
               }
           }

    /**
     * Sets up the whole screen in a fixed order: text and search listeners, attachment and alarm
     * controls, then the flag and alarm spinners with their filter lists. The spinner heights are
     * sized from those lists before the stored flag, reminder and text are loaded into the views.
     * The loading calls pass needToUpdate false, so opening a mark never writes anything back
     * through MarksSubscriber.
     */
    private void init() {

        // инициализируем Runnable для отложенного сохранения изменений в тексте
        saveTextChangesRunnable = new Runnable() {
           // saveMarkText queues this runnable on OneThread. It reads the current text without
           // turning picked Uri attachments into stored files, because fullText is false. When the
           // result differs from markText it replaces markText, which moves the baseline that
           // changesState compares against.
           @Override
           public void run() {
                // получаем новый текст метки
                String newMarkText = getMarkTextFromControls(false);
                // запоминаем текст, если он изменился по сравнению
                // с загруженным ранее текстом
                if(!newMarkText.equals(markText)) {
                    markText = newMarkText;
                }
            }
        };

        // настраиваем текст у флага
        FontController.setFontToChild(markFlagColorAsText, parentBaseActivity, FontController.defTextSizeForNoteExtensionInSp * 1.5f);
        // картинку у флага
        markFlagColorDropdown.setImageDrawable(
                ResImages.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        // настраиваем текст у напоминания
        FontController.setFontToChild(markReminderAsText, parentBaseActivity, FontController.defTextSizeForNoteExtensionInSp * 1.5f);
        // картинку у напоминания
        markReminderDropdown.setImageDrawable(
                ResImages.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f")
        );

        // прописываем атрибуты курсора
        manageCursorInEdit(markTextEdit, false);

        // убираем background у редактируемого текста метки
        OldCompat.setBackground(markTextEdit, null);

        // настройка панели поиска
        FontController.setTextSizeToViewMedium(searchTextValue);
        // The search field is single-line, so the Enter key cannot add a line break to the query.
        searchTextValue.setSingleLine(true);

        // подключаем searchPositions к полю редактирования
        markTextEdit.setSearchPositions(searchPositions);

        // подписываемся на событие нажатия клавиш для редактирования
        markTextEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.onKeyPreListener() {
            // When Back is pressed while the soft keyboard is visible, the edit field is switched
            // to preview mode. Returning false lets the key go on to normal handling, such as
            // closing the keyboard.
            @Override
            public boolean onKeyPreListen(EditText v, int keyCode, KeyEvent event) {
                if (v != null && v == markTextEdit) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (parentBaseActivity != null && parentBaseActivity.keyboardVisible) {
                            markTextEdit.setPreviewMode();
                        }
                    }
                }
                return false;
            }
        });

        // обработчик получения фокуса
        markTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Only logs focus changes for diagnostics.
            @Override
            public void onFocusChange(View view, boolean b) {
                RVSLog.logWarning("MARKTEST", "hasFocus -> " + String.valueOf(b));
            }
        });

        /* . . . . . . . . . . . . .
             Обработчик ввода текста
           . . . . . . . . . . . . .
        */
        markTextEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Links are re-marked after every edit so newly typed URLs become clickable. If a
                // search is active with matches, the offsets are then recomputed on the changed
                // text, because the old ones may now point at different characters.
                StringEx.createUrlsForEditable(editable, true);
                // если идет поиск, то пересчитываем позиции вхождений в измененном тексте
                if (currentSearchString != null && currentSearchString.length() != 0
                        && searchPositions != null && searchPositions.size() != 0
                        && markTextEdit != null && editable != null) {
                    ArrayList<Integer> searchPosResults = getSearchPosResults(currentSearchString, editable);
                    markTextEdit.setShowSelection(false);
                    // The shared list is replaced, and highlighting turned back on, only when the
                    // changed text still contains the query. The counter and arrows are refreshed
                    // in either case.
                    if (searchPosResults.size() > 0) {
                        markTextEdit.setSearchStr(currentSearchString);
                        // Updates are made under the list's monitor, the same way runSearch does,
                        // because this same list object was handed to markTextEdit.
                        synchronized (searchPositions) {
                            searchPositions.clear();
                            searchPositions.addAll(searchPosResults);
                        }
                        markTextEdit.setShowSelection(true);
                    }
                    recalculateSearchPosition();
                }
            }

        });

        // Applies the user's font size and line spacing before any text is loaded.
        invalidateMarkTextParams();

        // показываем кнопку поиска
        searchLayout.setVisibility(View.VISIBLE);

        // слушатель нажатия на панель запуска поиска
        View.OnClickListener listenerSearchPanel =  new View.OnClickListener() {
            // Shared by the search layout and its image: each tap flips the panel, and opening it
            // with null starts an empty search.
            @Override
            public void onClick(View view) {
                // переключаем поиск
                toggleSearchPanel(!searchVisible, null);
            }
        };

        searchLayout.setOnClickListener(listenerSearchPanel);
        searchImg.setOnClickListener(listenerSearchPanel);

        // подписываемся на нажатие кнопки "Закрыть поиск"
        searchCloseLay.setOnClickListener(new View.OnClickListener() {
            // Always closes the panel, which also clears the query, the offsets and the
            // highlighting.
            @Override
            public void onClick(View view) {
                // переключаем с выключением поиска
                toggleSearchPanel(false, null);
            }
        });

        // The arrows act only while their tag is the string "true", which
        // recalculateSearchPosition sets when that direction has a target. A disabled arrow still
        // receives taps but does nothing.
        searchBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dir = (String)view.getTag();
                if (dir != null && dir.equals("true")) {
                    scrollToSearchRes(false);
                }
            }
        });

        searchBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dir = (String)view.getTag();
                if (dir != null && dir.equals("true")) {
                    scrollToSearchRes(true);
                }
            }
        });

        // прячем панель поиска
        markEditSearchLayout.setVisibility(View.GONE);

        // кнопка общего поиска
        totalSearchBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Nothing happens when no global search callback was supplied.
                        if (doOnTotalSearchClickInterface != null) {
                            doOnTotalSearchClickInterface.doOnTotalSearchClick(searchTextValue.getText().toString());
                        }
                    }
                }
        );

        // Searches the edit text for the query currently typed in the search field.
        markEditSearchBtnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSearch();
            }
        });

        // настройка ScrollView
        markTextScrollView.setSmoothScrollingEnabled(true);
        // Keeping the scrollbar always visible shows where the current match sits in a long text.
        markTextScrollView.setScrollbarFadingEnabled(false);

        // Every scroll re-checks which match is on screen, so the counter and arrows follow manual
        // scrolling as well as arrow taps.
        markTextScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                recalculateSearchPosition();
            }
        });

        // прячем список фильтров
        markFlagColorLayout.setVisibility(View.GONE);
        markReminderLayout.setVisibility(View.GONE);

        // настройка ScrollView для списка вложений
        attachmentsScrollView.setSmoothScrollingEnabled(true);
        attachmentsScrollView.setScrollbarFadingEnabled(false);
        // Each time the flow layout measures itself, the height of its scroll view is fitted
        // again, so the tile area grows or shrinks with its content.
        attachmentsLayout.setMeasuredListener(new FlowLayout.onMeasuredListener() {
            @Override
            public void onMeasuredEvent(View v) {
                if (v != null && v == attachmentsLayout) {
                    invalidateAttachmentsScrollView();
                }
            }
        });
        // Both stay hidden until an attachment tile is added or text is loaded.
        attachmentsLayout.setVisibility(View.GONE);
        addImgLayout.setVisibility(View.GONE);

        FontController.setFontToChild(addImgBtn, parentBaseActivity, FontController.defTextSizeInSp);
        addImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu opens above the add button because of Gravity.TOP.
                PopupMenu popup = new PopupMenu(parentBaseActivity, view, Gravity.TOP);
                // включаем показ иконок в меню
                try {
                    // Through reflection, finds PopupMenu's private mPopup field and calls
                    // setForceShowIcon(true) on that object so the menu icons are drawn. Any
                    // failure is only logged, and the menu still shows without icons.
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                }

                // добавляем доступные пункты
                popup.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popup.getMenu());
                // прячем геолокацию и меняем шрифт для пунктов
                Menu menuList = popup.getMenu();
                // The geolocation item from the shared attachment menu is hidden, because a mark
                // only takes images.
                if (menuList != null) {
                    MenuItem mnuLocation = menuList.findItem(R.id.action_geolocation_attach);
                    if (mnuLocation != null) {
                        mnuLocation.setVisible(false);
                    }
                    FontController.setTextSizeToMenuItems(popup.getMenu(), parentBaseActivity);
                }

                // устанавливаем обработчик нажатия
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item != null) {
                            switch (item.getItemId()) {
                                case R.id.action_camera_attach:
                                    openCamera();
                                    break;
                                case R.id.action_gallery_attach:
                                    // For gallery, when RVS.isVersionValid(JELLY_BEAN) holds,
                                    // READ_EXTERNAL_STORAGE is checked first. If it is missing, a
                                    // request goes out with code 19, and
                                    // doOnRequestPermissionsResult opens the gallery if that
                                    // request is granted; otherwise the gallery opens at once.
                                    // When the version check fails, this item does nothing.
                                    if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN)) {
                                        if (ContextCompat.checkSelfPermission(parentBaseActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {
                                            RVSLog.logInfo("OMRC", "need get permissions");
                                            ActivityCompat.requestPermissions(parentBaseActivity,
                                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                    19);
                                        } else {
                                            openGallery();
                                        }
                                    }
                                    break;
                            }
                        }
                        // Returning true marks every item tap as handled, including tap types this
                        // switch ignores.
                        return true;
                    }
                });

                // показываем меню
                popup.show();

            }
        });

            // текст при отмене будильника
            cancelAlarmCaption.setIncludeFontPadding(false);
            // Font padding is removed and the small text size applied so the caption and the
            // button line up in a compact row.
            FontController.setTextSizeToViewSmall(cancelAlarmCaption);
            cancelAlarmBtn.setIncludeFontPadding(false);
            FontController.setTextSizeToViewSmall(cancelAlarmBtn);
            // прячем будильник
            cancelAlarmLayout.setVisibility(View.GONE);
            // The row starts hidden, and setMarkReminder shows it during init if the stored
            // reminder has already passed.
            cancelAlarmBtn.setOnClickListener(this);

            // прячем кнопки
        btnLay.setVisibility(View.GONE);

        // подписываемся на все нажатия
        markFlagColorLayout.setOnClickListener(this);
        markFlagColorImg.setOnClickListener(this);
        markFlagColorAsText.setOnClickListener(this);
        markFlagColorDropdown.setOnClickListener(this);
        markReminderLayout.setOnClickListener(this);
        markReminderImg.setOnClickListener(this);
        markReminderAsText.setOnClickListener(this);
        markReminderDropdown.setOnClickListener(this);
        // Save, delete and cancel go to onClick and are told apart there by view ID.
        btnSave.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

            // выключаем редактирование
            invalidateEditAndLayout(false);

        // список фильтров используем для настройки адаптера
        flagsFilters = new ArrayList<>();
            // добавляем пункты
            for (int f = 0; f < 5; f++) {
                // Five flag entries with indices 0 to 4, so a flag value is also its spinner
                // position. setMarkFlagColor relies on this when it calls setSelection(flag), and
                // the color popup lists the same five values.
                flagsFilters.add(
                        new MarkFilterRecord(
                                ElementMarksRepresentationController.getFlagAsText(f),
                                ElementMarksRepresentationController.getFlagResourceValue(f, false),
                                false, ElementMarksRepresentationController.getFlagResourceValue(f, false), false));
            }
            flagsAdapter = new MarkFiltersListAdapter(parentBaseActivity, flagsFilters, parentBaseActivity);

            // After the adapter is set, the touch counter below decides whether a selection counts
            // as a user choice.
            flagSpinner.setAdapter(flagsAdapter);
            // подписываемся на нажатие
            flagSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Counts touches so onItemSelected can tell a user's pick from a setSelection
                    // call. Returning false lets the spinner still open its dropdown.
                    touchFlagSpinnerCount++;
                    return false;
                }
            });
            flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selections caused by setSelection before any touch are ignored. After each
                    // user pick the counter goes back to 0, so the next programmatic selection is
                    // ignored again. doOnStart and doOnResume also reset it.
                    if (touchFlagSpinnerCount <= 0) {
                        // не реагируем на выбор без касания
                        return;
                    }
                    touchFlagSpinnerCount = 0;
                    // устанавливаем выбранный цвет для метки
                    setMarkFlagColor(position, true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            flagSpinner.setVisibility(View.VISIBLE);

        this.alarmFilters = new ArrayList<>();
            // These three entries are used only to size the spinners below. setMarkReminder,
            // called later in init, clears the list down to a single entry that describes the
            // current reminder.
            this.alarmFilters.add(
                    new MarkFilterRecord(
                            "Не установлен",
                            ElementMarksRepresentationController.getReminderResourceValue(false, true), false,
                            ElementMarksRepresentationController.getReminderResourceValue(false, true), false
                    )
            );
            this.alarmFilters.add(
                    new MarkFilterRecord(
                            "Установлен",
                            ElementMarksRepresentationController.getReminderResourceValue(true, true), false,
                            ElementMarksRepresentationController.getReminderResourceValue(true, true), false
                    )
            );
            this.alarmFilters.add(
                    new MarkFilterRecord(
                            "Активен",
                            ElementMarksRepresentationController.getReminderResourceValue(true, true), true,
                            ElementMarksRepresentationController.getReminderResourceValue(true, true), true
                    )
            );
            alarmsAdapter = new MarkFiltersListAdapter(parentBaseActivity, alarmFilters, parentBaseActivity);
            alarmSpinner.setAdapter(alarmsAdapter);
            // setClickable(false), together with the touch listener consuming every event, keeps
            // the spinner's own dropdown from opening.
            alarmSpinner.setVisibility(View.VISIBLE);
            // отключаем кликабельность Spinner'a
            alarmSpinner.setClickable(false);
            // подписываемся на нажатие
            alarmSpinner.setOnTouchListener(new View.OnTouchListener() {
                // Consumes every touch by returning true. On finger-up it opens the date-time
                // dialog, starting from the reminder held in the spinner's tag. Result code 0
                // stores the returned timestamp, 1 clears the reminder with -1, and any other code
                // changes nothing; both stored cases are written at once because needToUpdate is
                // true.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // реагируем, когда палец отрывают
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // вызываем диалог установки напоминаний
                        ReminderDateTimePickDialog.showDialogForReminderDateTimePick(
                                parentBaseActivity,
                                getCurrentReminderValue(),
                                new ReminderDateTimePickDialog.OnUserChoiceListener() {
                                    @Override
                                    public void onUserChoice(int resultCode, int timeStamp) {
                                        switch(resultCode) {
                                            case 0:
                                                setMarkReminder(timeStamp, true);
                                                break;
                                            case 1:
                                                setMarkReminder(-1, true);
                                                break;
                                        }
                                    }
                                });
                    }
                    return true;
                }
            });

        // корректируем высоту элементов для Spinner'a
        Point viewSizeForFlags =
            MarkFiltersListAdapter.getMaxViewSizeForFilterArray(
                    flagsFilters, parentBaseActivity, true, parentBaseActivity);
        Point viewSizeForAlarms =
                MarkFiltersListAdapter.getMaxViewSizeForFilterArray(
                        alarmFilters, parentBaseActivity, true, parentBaseActivity);
        // Both spinners get the larger of the two lists' tallest items and equal weight, so they
        // sit side by side at the same height. The casts assume both spinners are children of
        // LinearLayouts.
        int maxHeightByItem = Math.max(viewSizeForFlags.y, viewSizeForAlarms.y);
        LinearLayout.LayoutParams flagSpinnerParams = (LinearLayout.LayoutParams)flagSpinner.getLayoutParams();
        flagSpinnerParams.height = maxHeightByItem;
        flagSpinnerParams.weight = 1.0F;
        flagSpinner.setLayoutParams(flagSpinnerParams);
        LinearLayout.LayoutParams alarmsSpinnerParams = (LinearLayout.LayoutParams)alarmSpinner.getLayoutParams();
        alarmsSpinnerParams.height = maxHeightByItem;
        alarmsSpinnerParams.weight = 1.0F;
        alarmSpinner.setLayoutParams(alarmsSpinnerParams);

        // устанавливаем цвет для метки
        setMarkFlagColor(markFlag, false);
        // устанавливаем напоминание
        setMarkReminder(markReminder, false);

        // The flag and the reminder are applied just above with needToUpdate false, so loading
        // them does not count as an edit. The text is then split into visible text and attachment
        // tiles.
        if (markTextEdit != null) {
            // устанавливаем основной текст
            setMarkTextToEdit(markText, true);

            // устанавливаем обработчик редактирования - ловим ActionDone
            markTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The keyboard's Done action hides the editor. Returning false
                                // still lets the default IME handling run.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    setEditorVisible(false);
                                }

                                return false;
                            }
                        }
            );

        }

        markTextEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only logs old and new bounds after each layout change, for diagnostics.
                RVSLog.logWarning("MARKTEST",
                        String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d",
                                left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                        );
            }
        });

        markTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    // метод запуска поиска по строке, которую передает Activity
    public void processSearchText(String searchStr) {
        // Empty or null search strings are ignored. Setting scrolledToTop first keeps doOnStart
        // and doOnWindowFocusChanged from jumping back to the top and undoing the scroll to the
        // first match. The panel then opens with the string and runs the search after its 100 ms
        // delay.
        if (searchStr != null && searchStr.length() > 0) {

            scrolledToTop = true;
            toggleSearchPanel(true, searchStr);

        }
    }

    // пересчитать позицию в поиске в зависимости от местоположения в тексте
    private void recalculateSearchPosition() {
        // если мы не в поиске
        if (!searchVisible) {
            // Nothing is recalculated while the panel is closed, so scroll events outside search
            // skip the layout work below.
            return;
        }

        if (markTextEdit == null) {
            return;
        }

        // если нечего показывать
        if (searchPositions.size() == 0 ||
            currentSearchString == null || currentSearchString.length() == 0) {
            // отключаем иконки перемещения
            markEditSearchNavigationLayout.setVisibility(View.GONE);
            // With no matches, the arrows are hidden and the close button loses its top padding
            // and is centered vertically. The top-aligned, padded form is restored further down
            // once matches exist.
            if (searchCloseLay != null) {
                searchCloseLay.setPadding(searchCloseLay.getPaddingLeft(), 0,
                        0, 0);
                searchCloseLay.setGravity(Gravity.CENTER_VERTICAL);
            }
            return;
        }

        // получаем layout
        Layout layout = markTextEdit.getLayout();
        // The rest maps the visible part of the edit field to a range of characters and picks
        // which match the counter shows. Without a layout, that is, before the text has been
        // measured, nothing changes.
        if (layout == null) {
            return;
        }

        // получаем координаты видимого квадрата на экране
        Rect visibleRect = new Rect();
        // The ScrollView moves the whole edit field, so the field's own visible rectangle gives
        // the pixel band of text that is on screen.
        markTextEdit.getLocalVisibleRect(visibleRect);

        int firstLine = layout.getLineForVertical(visibleRect.top);
        int lastLine = layout.getLineForVertical(visibleRect.bottom);

        // Lines cut off at either edge are dropped. For example, a visible top of 130 inside a
        // line spanning 120 to 150 moves firstLine on to the next line, so only fully shown lines
        // count.
        if (layout.getLineTop(firstLine) < visibleRect.top) {
            firstLine++;
        }
        if (layout.getLineBottom(lastLine) > visibleRect.bottom) {
            lastLine--;
        }
        // If the visible band maps to no usable lines, the counter and arrows are left unchanged.
        if (firstLine < 0 || lastLine < 0) {
            return;
        }

        // получаем начальную и конечную позицию видимых строк
        int firstLinePos = layout.getLineStart(firstLine);
        // getLineEnd of the last full line gives the highest character offset still treated as
        // visible.
        int lastLinePos = layout.getLineEnd(lastLine);

        // если текущая позиция видна на экране, то на ней и остаемся
        int currPos = -1;
        // The current match is kept while its offset stays inside the visible range, so a match
        // chosen with the arrows is not replaced by the next scroll event.
        if (currentSearchPos >= 0 && currentSearchPos < searchPositions.size()) {
            int pos = searchPositions.get(currentSearchPos);
            if (pos >= firstLinePos && pos <= lastLinePos) {
                currPos = currentSearchPos;
            }
        }

        // если не проставлена текущая позиция
        if (currPos < 0) {
            // The loop stops at the first visible match. Otherwise bestPos ends at the last match
            // above the view, since later indices overwrite it, and maxPos at the first match
            // below it, with above winning over below. For offsets [10, 50, 400] and a visible
            // range of 100 to 300, bestPos ends at 1 and maxPos at 2, so index 1 is chosen.
            int bestPos = -1;
            int maxPos = -1;
            // ищем видимое вхождение, иначе последнее выше видимой области,
            // иначе первое ниже нее
            for (int i = 0; i < searchPositions.size(); i++) {
                int pos = searchPositions.get(i);
                // подходящий под нас вариант
                if (pos >= firstLinePos && pos <= lastLinePos) {
                    bestPos = i;
                    break;
                }
                // вхождение выше видимой области
                if (pos < firstLinePos) {
                    if (bestPos < 0 || bestPos < i) {
                        bestPos = i;
                    }
                }
                else if (pos > lastLinePos) {
                    if (maxPos < 0 || maxPos > i) {
                        maxPos = i;
                    }
                }
            }
            if (bestPos >= 0) {
                currPos = bestPos;
            }
            else if (maxPos >= 0){
                currPos = maxPos;
            }
        }

        // Stored so the arrows step from the match now shown.
        currentSearchPos = currPos;

        int totalPos = searchPositions.size();
        String currPosStr = "?";
        if (currPos >= 0) {
            currPosStr = String.valueOf(currPos + 1);
        }
        String totalPosStr = String.valueOf(totalPos);

        // The counter is 1-based: index 1 out of 3 matches is shown as 2 of 3.
        currSearchPosText.setText(String.format("%s из %s", currPosStr, totalPosStr));
        FontController.setTextSizeToViewSmall(currSearchPosText);

        String nPrev = "false";
        String nNext = "false";
        int enableButton = View.VISIBLE;

        markEditSearchNavigationLayout.setVisibility(enableButton);
        if (searchCloseLay != null) {
            // With matches shown, the close button gets a 5 dp top padding and aligns to the top,
            // next to the taller navigation row.
            searchCloseLay.setPadding(searchCloseLay.getPaddingLeft(),
                    FontController.getPixelsFromDP(5.0f, ApplicationCustom.getAppContext())
                    ,
                    0, 0);
            searchCloseLay.setGravity(Gravity.TOP);
        }

        // активизируем или деактивизируем кнопки поиска
        boolean nextEnabled = currentSearchPos >= 0 &&
                                    totalPos - currentSearchPos > 1;
        // Next needs at least one match after the current one, and prev needs a current index
        // above 0. With 3 matches and index 2, next is off (3 − 2 = 1) and prev is on.
        boolean prevEnabled = currentSearchPos > 0;
        boolean singleSearchResult = searchPositions.size() == 1;

        // With a single match both checks above are false, so the direction comes from where that
        // match lies. Below the visible lines turns on next, above turns on prev, and on screen
        // leaves both off. scrollToSearchRes then scrolls to that same match.
        if (!nextEnabled && !prevEnabled && singleSearchResult) {
            int onlyPos = searchPositions.get(0);
            // если единственное вхождение ниже видимой области - включаем "вперед",
            // если выше - включаем "назад"
            int compRes = 0;
            if (onlyPos > lastLinePos) {
                compRes = 1;
            }
            else if (onlyPos < firstLinePos) {
                compRes = -1;
            }
            else {
                compRes = 0;
            }
            nextEnabled = compRes == 1;
            prevEnabled = (compRes == -1);

        }

        // пересчитываем кнопки
        if (searchBtnNext != null) {
            // The dark drawable marks a disabled arrow. The "true" or "false" tag written below is
            // what the click listeners actually test.
            int resId = R.drawable.vmg_search_round_down_dark;
            if (nextEnabled) {
                nNext = "true";
                resId = R.drawable.vmg_search_round_down;
            }
            Drawable dr = ResImages.safeGetDrawableFromResById(parentBaseActivity, resId);
            if (dr != null) {
                // The background is a mutated copy made from the drawable's constant state, so
                // this button's background does not share mutable state with other users of the
                // resource.
                Drawable bd = dr.getConstantState().newDrawable().mutate();
                OldCompat.setBackground(searchBtnNext, bd);
            }
            searchBtnNext.setTag(nNext);
        }
        if (searchBtnPrev != null) {
            int resId = R.drawable.vmg_search_round_up_dark;
            if (prevEnabled) {
                nPrev = "true";
                resId = R.drawable.vmg_search_round_up;
            }
            Drawable dr = ResImages.safeGetDrawableFromResById(parentBaseActivity, resId);
            if (dr != null) {
                Drawable bd = dr.getConstantState().newDrawable().mutate();
                OldCompat.setBackground(searchBtnPrev, bd);
            }
            searchBtnPrev.setTag(nPrev);
        }

    }

    /**
     * Builds an image descriptor string from a fixed prefix, a flag icon name and a scale suffix.
     * Colors 1 to 4 pick their icons, and any other value, including 0 and negatives, picks the
     * white outline flag. For example, 3 gives the prefix followed by vmg_atton_yellow*scale=2f.
     */
    public String getFlagResourceValue(int markColor) {
        String emptyPicker = "$user_image;@drawable;vmg_empty_scale=1.25f;";
        String colorPicked = "";
        switch (markColor) {
            case 1:
                colorPicked =  "vmg_atton_blue";
                break;
            case 2:
                colorPicked = "vmg_atton_black";
                break;
            case 3:
                colorPicked = "vmg_atton_yellow";
                break;
            case 4:
                colorPicked = "vmg_atton_red";
                break;
            default:
                colorPicked = "vmg_flag_outline_white";
                break;
        }
        return emptyPicker + colorPicked + "*scale=2f";
    }

    /**
     * Writes the tag and the selection first, so getCurrentFlagValue already sees the new value,
     * and compares with the old markFlag before overwriting it. Only when needToUpdate is true and
     * the value really changed is it sent to MarksSubscriber and reported. Setting the same flag
     * again therefore writes nothing.
     */
    private void setMarkFlagColor(int flag, boolean needToUpdate) {
        if (flagSpinner != null) {
            // если значение меньше 0, то флаг не определен
            if (flag < 0) {
                // Negative values become 0, the unset flag, which is also spinner position 0.
                flag = 0;
            }
            flagSpinner.setTag(String.valueOf(flag));
            flagSpinner.setSelection(flag);
            // определяем - изменился ли флаг вообще
            boolean changed = false;
            if (this.markFlag != flag) {
                changed = true;
            }
            this.markFlag = flag;
            if (needToUpdate && changed) {
                // Passes null for the text and the reminder, together with the new flag.
                MarksSubscriber.uiModMark(correspondingElement, markIncrementId, null, flag, null);
                doSetModifyResult();
            }
        }
    }

    /**
     * colored false gives the white outline clock, true the colored clock, both on the same empty
     * base and scaled by 2.
     */
    private String getReminderResourceValue(boolean colored) {
        String emptyPicker = "$user_image;@drawable;vmg_empty_scale=1.25f;";
        if (!colored) {
            return emptyPicker + "vmg_clock_outline_white*scale=2f";
        }
        else {
            return emptyPicker + "vmg_clock_color*scale=2f";
        }

    }

    // устанавливает на метку напоминание
    private void setMarkReminder(int timeStamp, boolean needToUpdate) {
        if (alarmSpinner != null) {
            // Any timestamp of 0 or below, including the -1 used to clear, counts as no reminder
            // and is stored as 0.
            boolean valueExists = timeStamp > 0;
            int correctTime = 0;
            if (valueExists && timeStamp > 0) {
                correctTime = timeStamp;
            }
            // в зависимости, установлено у нас напоминание или нет,
            // меняем картинку
            alarmFilters.clear();
            // The list is rebuilt to exactly one entry: the not-set caption with the plain icon,
            // or the formatted reminder date with the colored icon.
            if (!valueExists) {
                alarmFilters.add(
                        new MarkFilterRecord(
                                "Не установлен",
                                ElementMarksRepresentationController.getReminderResourceValue(false, false), false,
                                ElementMarksRepresentationController.getReminderResourceValue(false, false), false
                        )
                );
            }
            else {
                alarmFilters.add(
                        new MarkFilterRecord(
                                OneMarkItemClass.getDateAsStr(timeStamp, true),
                                ElementMarksRepresentationController.getReminderResourceValue(true, true), false,
                                ElementMarksRepresentationController.getReminderResourceValue(true, true), false
                        )
                );
            }
            // сообщаем адаптеру
            if (alarmsAdapter != null) {
                alarmsAdapter.notifyDataSetChanged();
            }
            // The tag holds the stored seconds value for getCurrentReminderValue. The cancel row
            // is then shown only when the reminder time has already been reached; a timestamp one
            // minute before now / 1000 shows it, and one an hour ahead does not.
            alarmSpinner.setTag(String.valueOf(correctTime));

            // показываем отмену будильника, если напоминание уже наступило
            setVisibilityToCancelAlarm(timeStamp > 0 && timeStamp <= System.currentTimeMillis() / 1000);

            // отслеживаем изменение
            boolean changed = false;
            // The comparison with the old markReminder has to happen before the overwrite below,
            // or a change would never be detected.
            if (markReminder != correctTime) {
                changed = true;
            }
            this.markReminder = correctTime;

            // Passes null for the text and the flag, together with the new reminder, then reports
            // the modify result.
            if (needToUpdate && changed) {
                // сообщаем подписчику об изменении напоминания
                MarksSubscriber.uiModMark(correspondingElement, markIncrementId, null, null, correctTime);
                // устанавливаем результат сохранения
                doSetModifyResult();
            }
        }
    }

    /**
     * Inflates one filter-item row for the color, hides its animated image, and tags the row
     * layout with the color number as a string. A tap parses that tag, with 0 as the fallback,
     * sets the flag with needToUpdate true and closes the popup.
     */
    private void addMarkColorToLay(Context context, LinearLayout lay, int colorNum) {
        if(lay == null || context == null) {
            return;
        }
        View popupElement =
                BaseActivity.
                        getOwnLayoutInflater(parentBaseActivity).
                        inflate(R.layout.mark_filter_item_layout, null, false);
        ImageView imgMarkColor = ((ImageView)popupElement.findViewById(R.id.markFilterImg));
        ImageView imgMarkColorAnimated = ((ImageView)popupElement.findViewById(R.id.markFilterAnimatedImg));
        TextView tx = ((TextView)popupElement.findViewById(R.id.markFilterText));
        LinearLayout mainLay = ((LinearLayout)popupElement.findViewById(R.id.markFilterTotalLayout));
        imgMarkColor.setImageDrawable(ResImages.getDrawable(
                ElementMarksRepresentationController.getFlagResourceValue(colorNum, false)));
        imgMarkColorAnimated.setVisibility(View.GONE);
        FontController.setFontToChild(tx, context, FontController.defTextSizeForNoteExtensionInSp * 1.5f);
        tx.setText(ElementMarksRepresentationController.getFlagAsText(colorNum));
        // проставляем отступ
        tx.setPadding(0, 0, FontController.getPixelsFromDP(5.0f, context), 0);
        mainLay.setTag(String.valueOf(colorNum));
        mainLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // забираем тэг - это номер цвета
                String colorNumStr = (String) view.getTag();
                int markFlag = colorNumStr != null ? StringEx.strToInt(colorNumStr, 0) : 0;
                setMarkFlagColor(markFlag, true);
                // скрываем окно
                showMarkFlagColorPopup(false);
            }
        });
        // добавляем ее в layout
        lay.addView(popupElement);
    }

    /**
     * Any existing popup is dismissed and dropped first, so repeated taps never stack popups. With
     * show false, closing is all this does.
     */
    private void showMarkFlagColorPopup(boolean show) {
        BaseActivity.dismissPopup(markFlagColorPopup);
        markFlagColorPopup = null;

        if(!show) {
            return;
        }

        if (this.markFlagColorImg == null) {
            return;
        }

        Context context = parentBaseActivity;

        // layout для всех элементов
        LinearLayout totalLay = new LinearLayout(context);
        totalLay.setOrientation(LinearLayout.VERTICAL);
        totalLay.setLayoutParams(
                new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT));

        // Rows for colors 0 to 4, in the same order as the flag spinner positions.
        addMarkColorToLay(context, totalLay, 0);
        addMarkColorToLay(context, totalLay, 1);
        addMarkColorToLay(context, totalLay, 2);
        addMarkColorToLay(context, totalLay, 3);
        addMarkColorToLay(context, totalLay, 4);

            // получаем координаты картинки флага
            int locations[] = new int[2];
            markFlagColorImg.getLocationOnScreen(locations);
            int xStart = locations[0];
            int yStart = locations[1];
            // выспрашиваем размер View
            markFlagColorImg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // The white background together with setOutsideTouchable(true) lets a tap outside close
        // the popup. showAsDropDown places it just below the flag image.
        markFlagColorPopup = new PopupWindow(context);

            markFlagColorPopup.setContentView(totalLay);
            markFlagColorPopup.setBackgroundDrawable(
                    ResImages.safeGetDrawableFromResById(parentBaseActivity, android.R.color.white));
            markFlagColorPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            markFlagColorPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            markFlagColorPopup.setOutsideTouchable(true);
            // отображаем его
            markFlagColorPopup.showAsDropDown(markFlagColorImg);
    }

    /**
     * Reads the reminder back from the spinner tag written by setMarkReminder. A missing tag or a
     * negative number gives 0. changesState treats this tag, not markReminder, as the current
     * value.
     */
    public int getCurrentReminderValue() {
        int alarmValue = 0;
        if (alarmSpinner != null) {
            String tag = (String) alarmSpinner.getTag();
            if (tag != null) {
                alarmValue =
                        StringEx.strToInt(tag, 0);
            }
        }
        return alarmValue >= 0 ? alarmValue : 0;
    }

    /**
     * Reads the flag from the spinner tag written by setMarkFlagColor. A missing tag or a negative
     * number gives 0.
     */
    public int getCurrentFlagValue() {
        int flagValue = 0;
        if (flagSpinner != null) {
            String tag = (String) flagSpinner.getTag();
            if (tag != null) {
                // получаем значение флага
                flagValue =
                        StringEx.strToInt(tag, 0);
            }
        }
        return flagValue >= 0 ? flagValue : 0;
    }

    /**
     * With the edit field present, returns the attachments block built from the tiles followed by
     * the edited text. fullText true also stores picked Uri images as local files, so it is passed
     * only by the save paths in onClick and canCloseActivity. Without the edit field the stored
     * markText is returned as is.
     */
    public String getMarkTextFromControls(boolean fullText) {
        String textWithoutAttachments = markText;
        if (markTextEdit != null) {
            textWithoutAttachments = StringEx.strDef(markTextEdit.getText().toString(), "");
            return
                    getAttachmentsAsStringFromLayout(fullText) +
                StringEx.strDef(textWithoutAttachments, "");
        }

        return textWithoutAttachments;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Cancel closes the mark right away, without checking for unsaved changes.
                case R.id.activityMarkEditBtnCancel:
                    // выходим из метки
                    doCloseMark();
                    break;
                case R.id.activityMarkEditBtnDelete:
                    // The confirmation dialog uses result codes 2 and -1. Result 2 removes the
                    // mark through MarksSubscriber and closes; any other result leaves the screen
                    // as it is.
                    DialogInfo msgInfo = new DialogInfo("Пометка", "Удалить пометку?",
                            2, -1);
                    DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                                @Override
                                public void onDialogResult(DialogInfo dInfo, int result) {
                                    // обрабатываем результат
                                    switch (result) {
                                        case 2:
                                            // удаляем метку
                                            MarksSubscriber.uiRemoveMark(correspondingElement, markIncrementId);
                                            doCloseMark();
                                            break;
                                    }
                                }
                            }
                            ,
                            false
                    );
                    break;
                case R.id.activityMarkEditBtnSave:
                    // An empty mark (-1) shows a hint and stays open. A changed mark (1) is saved
                    // with picked images turned into local files, reported, and then falls through
                    // into case 0, which closes. An unchanged mark (0) just closes.
                    MarkChangesResult markChangesResult = changesState();
                    switch (markChangesResult.res) {
                            case -1:
                                // метка пустая
                                msgInfo = new DialogInfo("Пометка", "Надо задать текст, цвет или дату напоминания",
                                        0);
                                DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                                            @Override
                                            public void onDialogResult(DialogInfo dInfo, int result) {
                                            }
                                        }
                                        ,
                                        false
                                );
                                break;
                            case 1:
                                // есть изменения - сохраняем и закрываем
                                MarksSubscriber.uiModMark(correspondingElement, markIncrementId,
                                        getMarkTextFromControls(true),
                                        markChangesResult.flagValue, markChangesResult.remindValue);
                                doSetModifyResult();
                            case 0:
                                // изменений нет - просто закрываем
                                doCloseMark();
                            default:
                                break;
                        }
                        break;

                // Clearing goes through setMarkReminder with needToUpdate true, so the removed
                // reminder is written at once.
                case R.id.activityMarkEditMarkAlarmCancelBtn:
                    // отключаем напоминание для данной метки
                    setMarkReminder(-1, true);
                    break;
                    // выбор цвета
                case R.id.activityMarkEditMarkFlagColor:
                // All four flag views open the same color popup.
                case R.id.activityMarkEditMarkFlagDropdownImg:
                case R.id.activityMarkEditMarkFlagLayout:
                case R.id.activityMarkEditMarkFlagText:
                    showMarkFlagColorPopup(true);
                    break;
                    // включаем напоминание
                case R.id.activityMarkEditMarkReminder:
                // The same date-time dialog and result handling as the alarm spinner's touch
                // listener: 0 stores the timestamp, 1 clears it.
                case R.id.activityMarkEditMarkReminderDropdownImg:
                case R.id.activityMarkEditMarkReminderLayout:
                case R.id.activityMarkEditMarkReminderText:
                    // вызываем диалог установки напоминаний
                    ReminderDateTimePickDialog.showDialogForReminderDateTimePick(
                            parentBaseActivity,
                            getCurrentReminderValue(),
                            new ReminderDateTimePickDialog.OnUserChoiceListener() {
                                @Override
                                public void onUserChoice(int resultCode, int timeStamp) {
                                    switch(resultCode) {
                                        case 0:
                                            setMarkReminder(timeStamp, true);
                                            break;
                                        case 1:
                                            setMarkReminder(-1, true);
                                            break;
                                    }
                                }
                            });
                    break;
                default:
                   break;
            }
        }
    }

    /**
     * A positive delay postpones the runnable on OneThread by that many milliseconds, and zero or
     * less queues it at once. Before init has created the runnable, nothing happens.
     */
    private void saveMarkText(int msSaveDelay) {
        if (saveTextChangesRunnable != null) {
            if (msSaveDelay > 0) {
                OneThread.addTaskPostpone(saveTextChangesRunnable, msSaveDelay);
            } else {
                OneThread.addTask(saveTextChangesRunnable);
            }
        }
    }

    /**
     * Метод onStart
     */
    public void doOnStart() {

        // Resetting the counter means a spinner selection fired while the screen restarts is not
        // taken as a user pick.
        touchFlagSpinnerCount = 0;

        // если текст еще не прокручен в начало
        if (!scrolledToTop && markTextScrollView != null) {
            // Posted so the scroll runs after layout. This is skipped once scrolledToTop is set by
            // processSearchText or doOnWindowFocusChanged; this method never sets the flag itself.
            markTextScrollView.post(new Runnable() {
                @Override
                public void run() {
                    if (markTextScrollView != null) {
                        markTextScrollView.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    /**
     * Метод onResume
     */
    public void doOnResume() {

        // Re-applies font settings that may have changed while the screen was away. It then runs
        // setMarkReminder again without writing, so the cancel-alarm row appears if the reminder
        // came due meanwhile.
        touchFlagSpinnerCount = 0;

        // обновляем параметры текста метки
        invalidateMarkTextParams();
        // проверяем состояние будильника
        setMarkReminder(markReminder, false);

    }

    /**
     * Нажатие на иконку "Назад"
     */
    public void doOnBackIconClick() {
        // если можем закрывать
        if(canCloseActivity()) {
            // The edit is closed only when canCloseActivity allows it. Otherwise a dialog it
            // opened, or a save it already did, handles the closing.
            doCloseMarkEdit();
        }
    }

    // метод закрытия редактирования метки
    public void doCloseMarkEdit() {
        // Nothing happens when the host supplied no close-edit callback.
        if (doCloseMarkEditInterface != null) {
            doCloseMarkEditInterface.doCloseMarkEdit();
        }
    }

    // передача результата изменения текущей метки
    private void doSetModifyResult() {
        // Only IDs above 0 are reported. A new mark is reported only after canCloseActivity has
        // stored the ID returned by uiAddMarkAsPrivate.
        if (markIncrementId > 0) {
            RVS.logForDevelopment("MARKINCRID", "setModifyResult");
            if (doSetMarkModifyResultInterface != null) {
                doSetMarkModifyResultInterface.doSetMarkModifyResult(markIncrementId);
            }
        }
    }

    /**
     * Snapshot built by changesState. res is -1 for empty, 1 for changed and 0 for unchanged;
     * flagValue and remindValue come from the spinner tags, and textValue from the controls
     * without turning picked Uris into files.
     */
    public static class MarkChangesResult {
        int res;
        int flagValue;
        int remindValue;
        String textValue;
        public MarkChangesResult(int result, int flagValue, int remindValue, String textValue) {
            this.res = result;
            this.flagValue = flagValue;
            this.remindValue = remindValue;
            this.textValue = textValue;
        }
    }

    // результат: -1 - метка пустая, 1 - есть изменения, 0 - изменений нет
    public MarkChangesResult changesState() {
        // The text includes the attachments block, so a mark with only images does not count as
        // empty. The empty check comes first: a stored mark with flag 2 whose flag, reminder and
        // text are all cleared gives -1, not 1.
        String currText = getMarkTextFromControls(false);
        int flagValue = getCurrentFlagValue();
        int remindValue = getCurrentReminderValue();
        return
             new MarkChangesResult(
                (flagValue == 0 && remindValue == 0 && currText.equals("")) ? -1 :
                (flagValue != this.markFlag || remindValue != this.markReminder || !currText.equals(this.markText))
                    ? 1 :
                    0,
                 flagValue,
                 remindValue,
                 currText);
        }

        // можно ли закрываться
    private boolean canCloseActivity() {
        // для начала проверим - произошли ли вообще какие-либо изменения
        boolean haveIncrement = markIncrementId >= 0;
        // Returns true only when the caller may close at once. false means either a dialog is open
        // whose handler will close the edit, or the mark was already saved and closed here, so the
        // caller must not close a second time.
        MarkChangesResult markChangesState = changesState();
        switch (markChangesState.res) {
            case -1:
                // новую пустую метку можно просто закрыть
                if (!haveIncrement) {
                    return true;
                }
                // An existing mark that is now empty triggers a dialog. Result 2 deletes the mark,
                // and every answer ends the edit.
                DialogInfo emptyMsgInfo =
                        new DialogInfo("Пометка", "Не задано ни одно из полей, удалить заметку?",
                                2, -3);
                DialogActivity.showDialogForActivity(parentBaseActivity, emptyMsgInfo, new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo dInfo, int result) {
                                // обрабатываем результат
                                switch (result) {
                                    case 2:
                                        // удаляем метку
                                        MarksSubscriber.uiRemoveMark(correspondingElement, markIncrementId);
                                        break;
                                }
                                // завершаем редактирование
                                doCloseMarkEdit();
                            }
                        }
                        ,
                        false
                );
                // закрытие выполнится после ответа пользователя
                return false;
            case 1:
                // текст сравниваем, только если метка уже существует
                boolean textEquals = false;
                String textToSave = "";
                if (haveIncrement) {
                    textToSave = markChangesState.textValue;
                    textEquals = markText.equals(textToSave);
                }
                if (!textEquals) {
                    // Result 2 saves and closes, -3 closes without saving, and any other result
                    // leaves the editor open.
                    DialogInfo msgInfo = new DialogInfo("Пометка",
                            "Сохранить изменения в тексте пометки?",
                            2, -3, -1);
                    boolean markIdExists = haveIncrement;
                    DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                                @Override
                                public void onDialogResult(DialogInfo dInfo, int result) {
                                    // обрабатываем результат
                                    switch (result) {
                                        case 2:
                                            String savedText = getMarkTextFromControls(true);
                                            // For a new mark, the folder is looked up only when
                                            // its ID is positive. The ID returned by
                                            // uiAddMarkAsPrivate replaces markIncrementId, so the
                                            // doSetModifyResult call right after reports the new
                                            // mark.
                                            if (!markIdExists) {
                                                Element.Folder folder = null;
                                                if (markFolderId > 0) {
                                                    folder = (Element.Folder)MarksSubscriber.getFolderCatalog().getElementByID(markFolderId);
                                                }
                                                // добавляем метку, используя текущую ссылку на элемент
                                                markIncrementId =
                                                        MarksSubscriber.uiAddMarkAsPrivate(correspondingElement,
                                                        savedText, markChangesState.flagValue,
                                                        markChangesState.remindValue, folder);
                                            } else {
                                                MarksSubscriber.uiModMark(correspondingElement, markIncrementId,
                                                        savedText,
                                                        markChangesState.flagValue, markChangesState.remindValue);
                                            }
                                            doSetModifyResult();
                                            doCloseMarkEdit();
                                            break;
                                        case -3:
                                            // закрываем без сохранения
                                            doCloseMarkEdit();
                                            break;
                                    }
                                }
                            }
                            ,
                            false
                    );
                    return false;
                }
                else {
                    // Only the flag or the reminder changed, so they are saved with the unchanged
                    // text, reported, and the edit is closed here; false then stops the caller
                    // from closing again.
                    if (haveIncrement) {
                        // текст не менялся - сохраняем без вопросов
                        MarksSubscriber.uiModMark(correspondingElement, markIncrementId,
                                textToSave
                                ,
                                     markChangesState.flagValue, markChangesState.remindValue);
                        doSetModifyResult();
                        doCloseMarkEdit();
                    }

                    return false;
                }
            // No changes (0): the caller may close.
            default:
                // изменений нет - можно закрываться
                return true;
        }
    }

    // нажата кнопка "Назад" аппаратно
    public void doOnBackPressed() {
        // если режим редактирования
        if (isEditMode()) {
            // In edit mode, Back first leaves the editor, and only a later Back checks for changes
            // and closes.
            setEditorVisible(false);
            // выходим
            return;
        }

        // если можем закрывать
        if(canCloseActivity()) {
            doCloseMarkEdit();
        }
    }

    /**
     * Starts or stops the animator kept for cancelAlarmImg under the key oneMarkAlarm, then shows
     * or hides the whole row to match. When starting, a non-negative status shows the image, and a
     * positive status also swaps in the colored clock first. When stopping, status 0 resets pivot
     * and rotation before hiding; any other status only hides.
     */
    public void setVisibilityToCancelAlarm(boolean isVisibleCancelAlarm) {
        if (cancelAlarmLayout != null || cancelAlarmImg != null) {
            if (isVisibleCancelAlarm) {
                int alarmStatus =
                                ValueAnimatorController.setAnimatorToView(
                                111,
                                cancelAlarmImg,
                                true,
                                "oneMarkAlarm",
                                parentBaseActivity);
                if (alarmStatus >= 0) {
                    if (alarmStatus > 0) {
                        cancelAlarmImg.setImageDrawable(
                                ResImages.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                    }
                    cancelAlarmImg.setVisibility(View.VISIBLE);
                    BaseActivity.invalidateImgForAlarmAnimation(cancelAlarmImg);
                }
            } else {
                int alarmStatus =
                        ValueAnimatorController.setAnimatorToView(
                                111,
                                cancelAlarmImg,
                                false,
                                "oneMarkAlarm",
                                parentBaseActivity);
                if (alarmStatus == 0) {
                    // когда анимация снята, сбрасываем поворот
                    cancelAlarmImg.setPivotX(0);
                    cancelAlarmImg.setPivotY(0);
                    cancelAlarmImg.setRotation(0);
                    cancelAlarmImg.setVisibility(View.GONE);
                } else {
                    cancelAlarmImg.setVisibility(View.GONE);
                }
            }
            cancelAlarmLayout.setVisibility(isVisibleCancelAlarm ? View.VISIBLE : View.GONE);
        }
    }

    /* ---------------------------------------------------------------------------
       Методы обработки внешних данных для метки и обработки результатов callbacks
       --------------------------------------------------------------------------- */

    // обработчик callback-процесса
    public boolean doHandleMessage(Message incomeMessage) {
        // Returns true only for a completed download that refreshed at least one preview; the mark
        // and flag messages always return false.
        switch(incomeMessage.what) {
            case RVSHandler.RM_MARKS_CHANGED: {
                // перечитываем метку из базы и сверяем с текущей
                int newDateModify = -1;
                int newFlag = 0;
                int newDateRemind = 0;
                String newText = "";
                boolean found = false;
                boolean deleted = false;
                Cursor cursor = null;
                try {
                    // The row is read by fixed column positions: 8 as the modification date, 11 as
                    // the flag, 12 as the reminder and 13 as the text, while a negative value in
                    // column 10 counts as deleted. Exceptions are swallowed and leave found false,
                    // so a failed query is handled the same way as a missing row.
                    cursor = DB.makeRawQuery(Tables.MARKS.getOneRaw("*", markIncrementId));
                    if (cursor != null && cursor.moveToFirst()) {
                        found = true;
                        newDateModify = cursor.getInt(8);
                        newFlag = cursor.getInt(11);
                        newDateRemind = cursor.getInt(12);
                        newText = cursor.getString(13);
                        deleted = cursor.getInt(10) < 0;
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // A missing or deleted row shows an information dialog; when it is answered, the
                // host Activity is finished if it is still valid.
                if (!found || deleted) {
                    RVSLog.logError("OMRC",
                            String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s",
                                    markIncrementId, String.valueOf(found), String.valueOf(deleted)));
                    DialogInfo msgInfo = new DialogInfo("Пометка",
                            "Пометка удалена с другого устройства!", 0);
                    DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                                @Override
                                public void onDialogResult(DialogInfo dInfo, int result) {
                                    if (BaseActivity.isActivityValid(parentBaseActivity)) {
                                        parentBaseActivity.finish();
                                    }
                                }
                            }
                            ,
                            false
                    );
                    return false;
                }

                // The update prompt appears only when the stored modification date is newer and
                // the text also differs from markText. A change to the date alone, or to the flag
                // or reminder alone, shows no prompt here.
                boolean dateChanged = newDateModify > markDateModify;
                boolean textChanged = markTextModified(newText);
                if (dateChanged && textChanged) {
                    String dateInfo = dateChanged
                            ? String.format("old=%d -> new=%d", markDateModify, newDateModify) : "";
                    String textInfo = textChanged
                            ? String.format("old=\"%s\" -> new=\"%s\"", StringEx.strDef(markText, "(null)"),
                            StringEx.strDef(newText, "(null)")) : "";
                    RVSLog.logInfo("OMRC",
                            String.format("mark inc_id=%d changed date=%s text=%s", markIncrementId, dateInfo,
                                    textInfo));
                    DialogInfo msgInfo = new DialogInfo("Пометка",
                            "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!",
                            2, -1);
                    // Final copies are kept because the dialog's handler runs later, after the
                    // user answers.
                    final int flagToSet = newFlag;
                    final int remindToSet = newDateRemind;
                    final String textToSet = newText;
                    final int dateModToSet = newDateModify;
                    DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                                @Override
                                public void onDialogResult(DialogInfo dInfo, int result) {
                                    // On accept, search is closed first because its offsets belong
                                    // to the old text. The views are then refilled without writing
                                    // back, and all baselines are replaced so changesState sees
                                    // the new version as unchanged.
                                    if (result == 2) {
                                        toggleSearchPanel(false, null);
                                        setMarkFlagColor(flagToSet, false);
                                        setMarkReminder(remindToSet, false);
                                        setMarkTextToEdit(textToSet, false);
                                        markFlag = flagToSet;
                                        markReminder = remindToSet;
                                        markDateModify = dateModToSet;
                                        markText = textToSet;
                                    }
                                }
                            }
                            ,
                            false
                    );
                }
                return false;
            }
            case RVSHandler.RM_REMINDERS_CHANGED:
            // Re-applies the flag and the reminder from the row without writing them back. Both
            // setters also overwrite markFlag and markReminder, so the new values become the
            // baseline as well.
            case RVSHandler.RM_FLAGS_CHANGED: {
                // перечитываем цвет и напоминание метки
                Cursor cursor = null;
                try {
                    cursor = DB.makeRawQuery(Tables.MARKS.getOneRaw("*", markIncrementId));
                    if (cursor != null && cursor.moveToFirst()) {
                        int flag = cursor.getInt(11);
                        int remind = cursor.getInt(12);
                        setMarkFlagColor(flag, false);
                        setMarkReminder(remind, false);
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return false;
            }
            // The message's object is the downloaded URL. Only URLs whose tiles
            // addAttachmentsString created are considered, and their previews are rebuilt from
            // ImageLoader.
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // обновляем превью вложения по url
                if (incomeMessage.obj instanceof String) {
                    String potentialUrlString = (String) incomeMessage.obj;
                    if (attachmentUrls.contains(potentialUrlString)) {
                        int invalidCount = invalidatePreviewAttachmentsByUrl(potentialUrlString);
                        return invalidCount > 0;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * A null on either side is treated as the empty string, so null and "" count as the same text.
     */
    public boolean markTextModified(String newText) {
        return !StringEx.strDef(markText, "").equals(StringEx.strDef(newText, ""));
    }

    /* -----------------------------------------------------
          Дополнительные методы
       ----------------------------------------------------- */

    public void manageCursorInEdit(EditText edit, boolean fMaterialMode) {
    }

    public void setEditAttributes(boolean fMaterialMode) {
    }

    public void setEditorVisible(boolean isVisible) {

    }

    public void doOnConfigurationChanged(Configuration configuration) {

    }

    public void doOnBeforeKeyboardShow(int tNow) {

    }

    public void doOnBeforeKeyboardHide(int tNow) {

    }

    /**
     * Runs on the UI thread and then posts to the edit field, so the scroll waits until the text
     * has been laid out. scrolledToTop is set only after the scroll has run, so later focus gains
     * leave the position alone.
     */
    public void doOnWindowFocusChanged(boolean isFocus) {
        // если в фокусе и текст еще не прокручен в начало
        if (isFocus && !scrolledToTop) {
            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                @Override
                public void run() {
                    if (markTextEdit != null && markTextScrollView != null) {
                        markTextEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                if (markTextScrollView != null) {

                                    markTextScrollView.scrollTo(0, 0);
                                    scrolledToTop = true;
                                }
                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Clamps a selection index into the text. With a text length of 12, -3 gives 0, 20 gives 12
     * and 5 stays 5.
     */
    public int invalidateSelPos(int selPos) {
        if (selPos < 0) {
            return 0;
        }
        int textLen = markTextEdit.getText().toString().length();
        if (selPos > textLen) {
            return textLen;
        }
        return selPos;
    }

    /**
     * Size and line spacing come from FontAdjustmentRepresentationController in sp, and the
     * spacing is converted to pixels for the view. init and doOnResume both call this, so a
     * changed setting applies when the screen comes back.
     */
    public void invalidateMarkTextParams() {
        if (markTextEdit != null) {
            FontController.setTextSizeToView(markTextEdit,
                    FontAdjustmentRepresentationController.getMarksTextSPSize());
            float lineSpacingPx = FontController.getPixelsFromSP(
                    FontAdjustmentRepresentationController.getMarksLineSpacingSPSize(), parentBaseActivity);
            FontController.setLineSpacingToView(markTextEdit, lineSpacingPx);
        }
    }

    public boolean isEditMode() {
        return editing;
    }

    /**
     * A leading [attachments] block is split off. The parser is cut at [attachments], then at
     * [/attachments], and the second cut becomes the attachment list, while getCurrContent gives
     * the remaining visible text. This is the same prefix getAttachmentsAsStringFromLayout writes,
     * so saved text loads back the same way. Text without that prefix is all visible text.
     */
    public void setMarkTextToEdit(String text, boolean preview) {
        if (markTextEdit == null) {
            return;
        }

        String attachments = "";
        StringEx.SimpleParse2 parse = new StringEx.SimpleParse2(StringEx.strDef(text, ""));

        if (StringEx.strDef(text, "").startsWith("[attachments]")) {
            // выделяем вложения
            parse.cutBefore("[attachments]");
            attachments = parse.cutBefore("[/attachments]");
        }

        markOnlyText = parse.getCurrContent();
        markAttachmentsText = attachments;
        // The viewer URL string is reset, so info from an earlier text does not stay attached to
        // the new one.
        imgUrlsForViewer = "";

        // устанавливаем основной текст
        markTextEdit.setText(markOnlyText);
        // The tiles are rebuilt from the list just split off, before the edit text is formatted.
        addAttachmentsString(attachments);
        // Installs the link-aware movement method, a fixed link color and URL spans, then puts the
        // field into preview mode.
        markTextEdit.setMovementMethod(MarkEditMovementMethod.getInstance(parentBaseActivity));
        markTextEdit.setLinkTextColor(Color.parseColor("#002880"));
        StringEx.createUrlsForEditable(markTextEdit.getText(), true);
        markTextEdit.setPreviewMode();

        // Adding images is offered only once text has been loaded.
        if (addImgLayout != null) {
            addImgLayout.setVisibility(View.VISIBLE);
        }
    }

    // attachments - строка, разделенная [img]..[/img]
    public void addAttachmentsString(String attachments) {

        // Removes every tile, including tiles for picked Uris, and resets the URL set before
        // parsing. Each [img]…[/img] segment becomes one tile. Only URLs whose tile was created go
        // into attachmentUrls, which doHandleMessage checks when a download completes.
        if (attachmentsLayout == null) {
            return;
        }

        // очищаем
        attachmentsLayout.removeAllViews();
        attachmentUrls.clear();
        boolean haveAnyAttachments = false;
        if (attachments != null && attachments.length() > 0) {
            StringEx.SimpleParse2 parse = new StringEx.SimpleParse2(attachments);
            while (!parse.eof()) {
                parse.cutBefore("[img]");
                String currUrl = parse.cutBefore("[/img]");
                boolean resEdit = addAttachmentFromImg(currUrl);
                if (resEdit) {
                    attachmentUrls.add(currUrl);
                    haveAnyAttachments = true;
                }
            }
        }

        // With no tiles, the layout is hidden and its scroll view is fitted back down to wrap its
        // content.
        if (!haveAnyAttachments) {
            attachmentsLayout.setVisibility(View.GONE);
            invalidateAttachmentsScrollView();
        } else {

            attachmentsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the bitmap ImageLoader returns for the URL, or the loading placeholder when it returns
     * null. It scales the image down so that its longer side equals the larger of ResImages'
     * default width and height, keeping the aspect ratio with integer division. With a limit of
     * 200, 800×400 becomes 200×100, 300×600 becomes 100×200, and images already within the limit
     * are left as they are.
     */
    public Drawable getPreviewDrawableForUrl(String url) {
        Drawable res = null;
        if (url != null && url.length() != 0) {
            int defHeight = (int)
                        Math.max(ResImages.getInstance().defWidth,
                                ResImages.getInstance().defHeight);
            Bitmap bmp = ImageLoader.
                        getBitmap(null, url);

            bmp = bmp == null ?
                        ResImages.getBitmapFromDrawable(
                                ResImages.getDrawable("@drawable;vmg_empty;" + "vmg_ic_img_loading"),
                                "vmg_ic_img_loading", true) : bmp;
            // уменьшаем картинку до размера превью
            int currBmpHeight = bmp.getHeight();
            int currBmpWidth = bmp.getWidth();
            if (Math.max(currBmpHeight, currBmpWidth) > defHeight) {
                            int nbWidth = defHeight;
                            int nbHeight = defHeight;
                            if (currBmpWidth > currBmpHeight) {
                                nbHeight = currBmpHeight * defHeight / currBmpWidth;
                            }
                            else {
                                nbWidth = currBmpWidth * defHeight / currBmpHeight;
                            }
                            bmp = Bitmap.createScaledBitmap(bmp, nbWidth, nbHeight, true);
            }

            // An empty or null URL returns null, which makes addAttachmentFromImg skip the tile.
            if (bmp != null) {
                res = new BitmapDrawable(parentBaseActivity.getResources(), bmp);
            }
        }
        return res;
    }

    // добавляет превью вложения по url в layout, возвращает успешность добавления
    public boolean addAttachmentFromImg(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        Drawable resDr = getPreviewDrawableForUrl(url);

        if (resDr == null) {
            return false;
        }

        // формируем BimViewerInfo
        String biInfo = BimViewerInfo.getBimViewInfoForImg(
                BimViewerInfo.getBimViewInfoForImg(null, markCatId, markElId), attachmentsLayout.getChildCount());

        int defHeight = (int)
                Math.max(ResImages.getInstance().defWidth,
                        ResImages.getInstance().defHeight);

        // The tile height is the preview limit plus twice the 10 dp padding; with a limit of 200
        // px and 10 dp equal to 30 px, that is 260 px.
        int pixelOffset = FontController.getPixelsFromDP(10.0f, parentBaseActivity);
        LinearLayout oneLay = new LinearLayout(parentBaseActivity);
        oneLay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                defHeight + (pixelOffset * 2)));
        // url в тэге для доступа к элементу извне
        oneLay.setTag(url);
        oneLay.setOrientation(LinearLayout.HORIZONTAL);
        oneLay.setGravity(Gravity.CENTER_VERTICAL);
        oneLay.setPadding(pixelOffset, pixelOffset, pixelOffset, pixelOffset);
        // формируем ImageView превью
        ImageView image = new ImageView(parentBaseActivity);

        image.setImageDrawable(resDr);
        image.setTag(PREVIEW_IMG_TAG);
        // установка обработчика
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer index is the tile's current position, looked up at tap time rather
                // than stored. It therefore stays correct after tiles in front of it are removed.
                if (view != null) {
                    ViewParent parentLay = view.getParent();
                    if (parentLay != null && parentLay instanceof View) {
                        // получаем позицию элемента
                        int posInAttachmentsLayout = attachmentsLayout.indexOfChild((ViewGroup) parentLay);
                        if (posInAttachmentsLayout >= 0) {
                            // открываем просмотр с позиции в массиве изображений
                            UrlClickProcessController.processUrlClick(
                                    BimViewerInfo.getBimViewInfoForImg(
                                            BimViewerInfo.getBimViewInfoForImg(null, markCatId, markElId),
                                            posInAttachmentsLayout),
                                    parentBaseActivity);
                        }
                    }
                }
            }
        });

        ImageView closeImg = new ImageView(parentBaseActivity);
        closeImg.setImageDrawable(
                ResImages.getDrawable("@drawable;vmg_talvovan_delete_email"));
        closeImg.setPadding(pixelOffset, 0, 0, 0);
        closeImg.setTag(biInfo);
        // On confirmation the tile is removed, and the layout is hidden once it is empty. The
        // attachment text is rebuilt from the remaining tiles on the next save, so nothing else
        // needs updating here.
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    DialogInfo msgInfo =
                            new DialogInfo("Пометка", "Удалить изображение?",
                                    2, -1);
                    DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                                @Override
                                public void onDialogResult(DialogInfo dInfo, int result) {
                                    // обрабатываем результат
                                    switch (result) {
                                        case 2:
                                            // убираем вложение
                                            attachmentsLayout.removeView(oneLay);
                                            hideAttachmentsLayoutIfNeeded();
                                            break;
                                    }
                                }
                            }
                            ,
                            false
                    );
                }
            }
        });

        oneLay.addView(image);
        oneLay.addView(closeImg);
        // The null check comes after attachmentsLayout has already been used above for the child
        // count.
        if (attachmentsLayout != null) {
            attachmentsLayout.addView(oneLay);
            attachmentsLayout.setVisibility(View.VISIBLE);
        }

        return true;
    }

    // добавить превью вложения по Uri
    public void addAttachmentFromUri(Object uri, String mime) {
        if (uri == null || mime == null) {
            return;
        }
        if (attachmentsForUri.containsKey(uri)) {
            return;
        }
        if (uri instanceof Uri) {

            try {
                InputStream ins = parentBaseActivity.getContentResolver().openInputStream((Uri)uri);
                // An image that cannot be decoded gives a null bitmap, and the exception that
                // follows is logged by the catch below without adding a tile.
                Bitmap bmp = BitmapFactory.decodeStream(ins);
                int defHeight = (int)
                        Math.max(ResImages.getInstance().defWidth,
                                ResImages.getInstance().defHeight);
                // уменьшаем картинку до размера превью
                int currBmpHeight = bmp.getHeight();
                int currBmpWidth = bmp.getWidth();
                if (Math.max(currBmpHeight, currBmpWidth) > defHeight) {
                    int nbWidth = defHeight;
                    int nbHeight = defHeight;
                    if (currBmpWidth > currBmpHeight) {
                        nbHeight = currBmpHeight * defHeight / currBmpWidth;
                    }
                    else {
                        nbWidth = currBmpWidth * defHeight / currBmpHeight;
                    }
                    bmp = Bitmap.createScaledBitmap(bmp, nbWidth, nbHeight, true);
                }

                if (bmp != null) {
                    Drawable resDr = new BitmapDrawable(parentBaseActivity.getResources(), bmp);

                    int pixelOffset = FontController.getPixelsFromDP(10.0f, parentBaseActivity);
                    LinearLayout oneLay = new LinearLayout(parentBaseActivity);
                    oneLay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            defHeight + (pixelOffset * 2)));
                    // uri в тэге для доступа к элементу извне
                    oneLay.setTag(uri);
                    oneLay.setOrientation(LinearLayout.HORIZONTAL);
                    oneLay.setGravity(Gravity.CENTER_VERTICAL);
                    oneLay.setPadding(pixelOffset, pixelOffset, pixelOffset, pixelOffset);
                    // формируем ImageView превью
                    ImageView image = new ImageView(parentBaseActivity);

                    image.setImageDrawable(resDr);
                    image.setTag(PREVIEW_IMG_TAG);
                    // установка обработчика
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view != null) {
                                ViewParent parentLay = view.getParent();
                                if (parentLay != null && parentLay instanceof View) {
                                    // получаем позицию элемента
                                    int posInAttachmentsLayout = attachmentsLayout.indexOfChild((ViewGroup) parentLay);
                                    if (posInAttachmentsLayout >= 0) {
                                        // открываем просмотр с позиции в массиве изображений
                                        UrlClickProcessController.processUrlClick(
                                                BimViewerInfo.getBimViewInfoForImg(
                                                        BimViewerInfo.getBimViewInfoForImg(null, markCatId, markElId),
                                                        posInAttachmentsLayout),
                                                parentBaseActivity);
                                    }
                                }
                            }
                        }
                    });

                    ImageView closeImg = new ImageView(parentBaseActivity);
                    closeImg.setImageDrawable(
                            ResImages.getDrawable("@drawable;vmg_talvovan_delete_email"));
                    closeImg.setPadding(pixelOffset, 0, 0, 0);
                    // Uri tiles carry no viewer info on their delete icon, unlike URL tiles.
                    closeImg.setTag(null);
                    closeImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view != null) {
                                DialogInfo msgInfo =
                                        new DialogInfo("Пометка", "Удалить изображение?",
                                                2, -1);
                                DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                                            @Override
                                            public void onDialogResult(DialogInfo dInfo, int result) {
                                                // обрабатываем результат
                                                switch (result) {
                                                    case 2:
                                                        // убираем вложение
                                                        attachmentsLayout.removeView(oneLay);
                                                        hideAttachmentsLayoutIfNeeded();
                                                        break;
                                                }
                                            }
                                        }
                                        ,
                                        false
                                );
                            }
                        }
                    });

                    oneLay.addView(image);
                    oneLay.addView(closeImg);
                    if (attachmentsLayout != null) {
                        attachmentsLayout.addView(oneLay);
                        attachmentsLayout.setVisibility(View.VISIBLE);
                    }
                    // The Uri and mime pair is recorded only after the tile has been added; the
                    // mime is later used to choose the file format when saving.
                    attachmentsForUri.put(uri, mime);
                }
            }
            catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
                RVSLog.logError("OUMARKSF", String.format("error when adding preview for uri=%s type=%s",
                        uri.toString(), mime));
            }
        }
    }

    /**
     * The layout is hidden only when its last tile is gone, and the scroll view height is fitted
     * back to wrap its content.
     */
    public void hideAttachmentsLayoutIfNeeded() {
        if (attachmentsLayout != null) {
            if (attachmentsLayout.getChildCount() == 0) {
                attachmentsLayout.setVisibility(View.GONE);
                invalidateAttachmentsScrollView();
            }
        }
    }

    /**
     * Walks the tiles in order. A String tag is written as is inside [img] tags. A Uri tag is
     * written as the Uri string when updateLocalUrls is false; when true, the image is resized,
     * stored through ImageLoader.putLocalAttachment, and the local URL that call returns is
     * written instead. Tiles with other or null tags, Uri tiles without a recorded mime, and
     * conversions that throw are all left out. If nothing is written, the result is "" rather than
     * an empty wrapper.
     */
    public String getAttachmentsAsStringFromLayout(boolean updateLocalUrls) {
        if (attachmentsLayout == null || attachmentsLayout.getChildCount() == 0) {
            return "";
        }

        StringBuilder attSB = new StringBuilder();
        int childCount = attachmentsLayout.getChildCount();

        // Taken from markIncrementId at call time. When a new mark is saved from canCloseActivity,
        // this text is built before uiAddMarkAsPrivate assigns the ID.
        int localMarkId  = markIncrementId;
        // Counts only images actually stored, so stored files are numbered 0, 1, 2 in tile order,
        // with String tiles and failed conversions skipped.
        int atPos = 0;

        ContentResolver contentResolver = null;

        String emptyForType = "";

        for (int i = 0; i < childCount; i++) {
            View currView = attachmentsLayout.getChildAt(i);
            if (currView == null) {
                continue;
            }
            Object tagObj = currView.getTag();
            if (tagObj == null) {
                continue;
            }
            if (tagObj instanceof String) {
                attSB.append(String.format("[img]%s[/img]", (String) tagObj));
            } else if (tagObj instanceof Uri) {
                if (updateLocalUrls) {
                    String mime = attachmentsForUri.get(tagObj);

                    if (mime != null) {

                        if (contentResolver == null) {
                            contentResolver = parentBaseActivity.getContentResolver();
                        }
                        String ext = emptyForType;
                        Uri currUri = (Uri) tagObj;
                        try {

                            InputStream stream = contentResolver.openInputStream(currUri);

                            if (mime != null) {
                                // A mime of image/png gives the extension png, and an empty result
                                // falls back to jpg. PNG compression is chosen when the extension
                                // contains png, and JPEG otherwise.
                                ext = mime.replace("image/", "");
                            }
                            if (ext.length() == 0) {
                                ext = "jpg";
                            }

                            Bitmap.CompressFormat cf =
                                    Bitmap.CompressFormat.JPEG;
                            if (ext.toLowerCase().contains("png")) {
                                cf = Bitmap.CompressFormat.PNG;
                            }

                            // The stream is passed to GraphicUtils.getResizedBmpStream with 1600
                            // and the chosen format.
                            InputStream resizedStream = GraphicUtils.getResizedBmpStream(stream, 1600, cf);

                            // The resized stream is read fully into the buffer and rewound before
                            // its bytes go to ImageLoader.
                            RVSBuf rvsBuf = new RVSBuf();
                            try {
                                rvsBuf.writeFullFrom(resizedStream);
                                rvsBuf.setPosition(0);

                                // сохраняем картинку как локальное вложение метки
                                String localUrl = ImageLoader.putLocalAttachment("MARKS",
                                        markCatId, markElId, localMarkId, atPos, mime, rvsBuf.getBytes());
                                atPos++;

                                attSB.append(String.format("[img]%s[/img]", localUrl));
                            }
                            catch (Exception ex) {
                                RVSLog.logExceptStackTrace(ex);
                                RVSLog.logError("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                        currUri == null ? "(null)" : currUri.getPath(), ext, StringEx.strDef(mime, "(null)")));
                            }
                        }
                        catch (Exception ex) {
                            RVSLog.logExceptStackTrace(ex);
                            RVSLog.logError("MEA", String.format("getattachments except processing image obj=%s content=%s",
                                    tagObj.toString(), StringEx.strDef(mime, "(null)")));
                        }


                    }
                } else {
                    attSB.append(String.format("[img]%s[/img]", ((Uri) tagObj).toString()));
                }
            }
        }
        // The attachment list is wrapped in the same [attachments] block that setMarkTextToEdit
        // looks for at the start of the text.
        if (attSB.length() > 0) {
            return String.format("[attachments]%s[/attachments]", attSB.toString());
        } else {
            return "";
        }
    }

    /**
     * Request code 114 is the one getTypeOfImageRequesByCodeAndResult maps to type 1.
     */
    private void openGallery() {
        CameraUtils.openGallery(parentBaseActivity, 114, "MEAct");

    }

    private void openCamera() {
        CameraUtils.openCamera(parentBaseActivity, "MEAct", "Пометка");

    }

    /**
     * Code 19 matches the permission request made from the gallery menu item. The permission is
     * checked again, not taken from grant: it opens the gallery when granted and otherwise
     * explains in a dialog.
     */
    public void doOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grant) {
        RVSLog.logInfo("MEAct", "onRequestPermissionsResult");
        if (requestCode == 19) {
            RVSLog.logInfo("OUMF", "onRequestPermissionsResult code is ok");
            if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN)) {
                if (ContextCompat.checkSelfPermission(parentBaseActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    RVSLog.logWarning("OUMF", "onRequestPermissionsResult ! permission denied !");
                    DialogActivity.showDialogForActivity(parentBaseActivity,
                            new DialogInfo("Пометка", "Нет прав для чтения с карты", 0),
                            null, false
                    );
                }
            }
        }
    }

    /**
     * Maps only successful results: 114 gives 1, 12 gives 2, and anything else, including a
     * cancelled result, gives -1.
     */
    public int getTypeOfImageRequesByCodeAndResult(int requestCode, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 114) {
                return 1;
            }
            else if (requestCode == 12) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Results that are not image results are ignored. Type 2 is passed to
     * ImagesFromIntentCollector as a boolean along with 12. A non-empty error text shows a dialog
     * and adds nothing; otherwise each collected Uri and its mime go through addAttachmentFromUri
     * in collection order, because the map is a LinkedHashMap.
     */
    public void doOnActivityResult(int requestCode, int resultCode, Intent intendData) {

        int requestType = getTypeOfImageRequesByCodeAndResult(requestCode, resultCode);
        if (requestType <= 0) {
            return;
        }

        LinkedHashMap<Object, String> uriList = new LinkedHashMap<>();
        int imageStatus = ImagesFromIntentCollector.collectImagesFromIntent(parentBaseActivity, uriList,
                intendData, requestType == 2,
                12);
        String errorMessage = ImagesFromIntentCollector.getErrorFromCode(imageStatus);
        if (errorMessage.length() > 0) {
            DialogInfo msgInfo =
                    new DialogInfo("Пометка", errorMessage, 0);
            DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, null, false);
        }
        else {
            // добавляем их
            for (Map.Entry<Object, String> es : uriList.entrySet()) {
                addAttachmentFromUri(es.getKey(), es.getValue());
            }
        }
    }

    /**
     * Any open popup is dismissed first, and nothing is shown in edit mode. Copy puts the plain
     * text of markOnlyText, with BBCode removed, on the clipboard. Edit takes the tapped text
     * position from its tag as the new cursor, then calls setEditorVisible(true).
     */
    public void showMarkEditPopup() {
        BaseActivity.dismissPopup(markPopupMenu);
        markPopupMenu = null;

        if (isEditMode()) {
            // не работаем из режима редактирования
            return;
        }

        // layout для всех элементов
        LinearLayout totalLay = new LinearLayout(parentBaseActivity);
        totalLay.setOrientation(LinearLayout.VERTICAL);
        totalLay.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        ArrayList<TextView> tvList = new ArrayList<>();
        // добавляем пункты (копировать, редактировать)
        TextView copyTV = new TextView(parentBaseActivity);
        FontController.setFontToChild(copyTV, parentBaseActivity);
        copyTV.setTextColor(Color.parseColor("#000000"));
        copyTV.setText(StringEx.safeGetStringFromRes(parentBaseActivity,
                R.string.action_mark_edit_copy_all));
        copyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.dismissPopup(markPopupMenu);
                markPopupMenu = null;

                StringEx.copyStringToClipboard(parentBaseActivity,
                        BBCode.getPlainTextFromBBCode(markOnlyText), "mark_text");

            }
        });

        TextView editTV = new TextView(parentBaseActivity);
        FontController.setFontToChild(editTV, parentBaseActivity);
        editTV.setTextColor(Color.parseColor("#000000"));
        editTV.setText(StringEx.safeGetStringFromRes(parentBaseActivity,
                R.string.action_mark_edit_edit));
        editTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.dismissPopup(markPopupMenu);
                markPopupMenu = null;

                // устанавливаем позицию курсора
                Object chDescr = view.getTag();
                // Only a non-negative position moves the remembered selection; otherwise the
                // previous lastSelStart and lastSelEnd are kept.
                if (chDescr instanceof String) {
                    int cursor = StringEx.strToInt((String) chDescr, -1);
                    if (cursor >= 0) {
                        lastSelStart = cursor;
                        lastSelEnd = cursor;
                    }
                }
                setEditorVisible(true);
            }
        });

        tvList.add(copyTV);
        tvList.add(editTV);

        // Items get 5 dp vertical padding and twice that horizontally.
        int padding = FontController.getPixelsFromDP(5.0f, parentBaseActivity);
        for (int i = 0; i < tvList.size(); i++) {
            TextView currTV = tvList.get(i);
            currTV.setPadding(padding * 2, padding, padding * 2, padding);
            totalLay.addView(currTV);
        }

        markPopupMenu = new PopupWindow(parentBaseActivity);
        markPopupMenu.setContentView(totalLay);
        markPopupMenu.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E2E6F1")));
        markPopupMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        markPopupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        markPopupMenu.setFocusable(true);

        // An unspecified measure gives the menu's natural size, which the clamping below needs.
        totalLay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // получаем координаты touch-точки
        int xStart = (int)this.lastTouchDownXYScrollYSelectPosition[0];
        // The y coordinate is the touch y plus the scroll recorded with it, minus the edit field's
        // current scroll. A touch at 400 recorded at scroll 100, with the current scroll at 150,
        // gives 350.
        int yStart = (int)this.lastTouchDownXYScrollYSelectPosition[1]
                + (int)this.lastTouchDownXYScrollYSelectPosition[2] -  markTextEdit.getScrollY();

        // получаем доступную область
        Point availablePoint = doGetAvailableSize();
        // получаем ширину доступной области
        int availWidth = availablePoint.x;
        // получаем высоту доступной области
        int availHeight = availablePoint.y;

        // если меню не помещается по ширине, сдвигаем его влево
        if (availWidth - xStart < totalLay.getMeasuredWidth()) {
            // Keeps the menu inside the available width. With a width of 1080, a touch at x = 1000
            // and a menu 300 wide, only 80 px are left, so x becomes 780. The height check below
            // works the same way.
            xStart = availWidth - totalLay.getMeasuredWidth();
        }

        // если меню не помещается по высоте, сдвигаем его вверх
        if (availHeight - yStart < totalLay.getMeasuredHeight()) {
            yStart = availHeight - totalLay.getMeasuredHeight();
        }

        // The tapped text position travels to the edit item's click handler in this tag.
        editTV.setTag(String.valueOf((int)this.lastTouchDownXYScrollYSelectPosition[3]));

        // показываем меню
        if (markTextEdit != null) {
            final int xPopup = xStart;
            final int yPopup = yStart;
            final View popupView = markTextEdit;
            // Posted so the popup is shown after the current layout pass. After it is shown, the
            // touch x, y and scroll are reset, but the tapped position is kept.
            markTextEdit.post(new Runnable() {

                @Override
                public void run() {
                    if (popupView != null && markPopupMenu != null) {
                        markPopupMenu.showAtLocation(popupView, Gravity.NO_GRAVITY, xPopup, yPopup);
                        // сбрасываем
                        lastTouchDownXYScrollYSelectPosition[0] = -1;
                        lastTouchDownXYScrollYSelectPosition[1] = -1;
                        lastTouchDownXYScrollYSelectPosition[2] = 0;
                    }
                }
            });
        }
    }

    /**
     * A null list leaves imgUrlsForViewer unchanged. For ["a", "b"] the result is
     * <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>.
     */
    public void putImgInfoForMarkItem(ArrayList<String> urlsForText) {
        if (urlsForText == null) {
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        for (int i = 0; i < urlsForText.size(); i++) {
            String tagName = String.format("img_url_%d", i);
            urlBuilder.append(String.format("<%s>%s</%s>", tagName, urlsForText.get(i), tagName));
        }
        imgUrlsForViewer = urlBuilder.append(String.format("<%s>%d</%s>", "img_count", urlsForText.size(), "img_count")).toString();
    }

    /**
     * Lists the tiles in layout order, each with its URL and a type of url for stored images or
     * uri for picked ones; tiles with other tags are skipped and not counted. One stored tile u
     * gives <img_url_0>u</img_url_0><img_url_type_0>url</img_url_type_0><img_count>1</img_count>.
     */
    public String getMarkImagesInfoForPreview() {
        if (attachmentsLayout == null || attachmentsLayout.getChildCount() == 0) {
            return "";
        }
        StringBuilder biMapInfo = new StringBuilder();
        int countImages = 0;
        for (int i = 0; i < attachmentsLayout.getChildCount(); i++) {
            View child = attachmentsLayout.getChildAt(i);
            String url = null;
            String urlType = null;
            if (child != null) {
                Object obj = child.getTag();
                if (obj instanceof String) {
                    url = (String) obj;
                    urlType = "url";
                } else if (obj instanceof Uri) {
                    url = ((Uri)obj).toString();
                    urlType = "uri";
                }
            }

            if (url != null && urlType != null) {
                String key = String.format("img_url_%d", countImages);
                biMapInfo.append(String.format("<%s>%s</%s>", key, url, key));
                String typeKey = String.format("img_url_type_%d", countImages);
                biMapInfo.append(String.format("<%s>%s</%s>", typeKey, urlType, typeKey));
                // добавляем индекс
                countImages++;

            }


        }

        return biMapInfo.append(String.format("<%s>%d</%s>", "img_count", countImages, "img_count")).toString();

    }

    // возвращает количество обновленных превью
    public int invalidatePreviewAttachmentsByUrl(String url) {
        // Only tiles whose String tag equals the URL match, so Uri tiles never do. Inside each
        // match, the child tagged PREVIEW_IMG_TAG is given a freshly built preview. The return
        // value counts the previews replaced.
        if (attachmentsLayout == null || attachmentsLayout.getChildCount() == 0
            || url == null || url.length() == 0) {
            return 0;
        }

        int childCount = attachmentsLayout.getChildCount();
        int invalidatedCount = 0;

        for (int i = 0; i < childCount; i++) {
            View imgLay = attachmentsLayout.getChildAt(i);
            if (imgLay != null) {
                Object tag = imgLay.getTag();
                if (tag != null && tag instanceof String && ((String) tag).equals(url)) {
                    // обновляем drawable
                    if (imgLay instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) imgLay;
                        for (int j = 0; j < group.getChildCount(); j++) {
                            View locView = group.getChildAt(j);
                            if (locView != null && locView.getTag() != null) {
                                if (locView.getTag().equals(PREVIEW_IMG_TAG)) {
                                    ImageView imgView = (ImageView)locView;
                                    imgView.setImageDrawable(getPreviewDrawableForUrl(url));
                                    invalidatedCount++;
                                }
                            }
                        }
                    }
                }
            }
        }

        return invalidatedCount;

    }

    /**
     * Answers only when the ID's serID equals markCatId and its numID equals markElId, the same
     * pair the tiles' viewer info is built from. Any other ID, or null, gives null.
     */
    public String doGetInfoForRVSID(RVS.ID intId) {
        if(intId != null) {
            if(intId.serID == markCatId && intId.numID == markElId) {
                return getMarkImagesInfoForPreview();
            }
        }
        return null;
    }

    /**
     * Получить ширину доступную для картинок
     * @return
     */
    public int getAvailableWidthForImages() {
        // The available width minus both background side paddings minus 20 dp. With 1080 px,
        // paddings totalling 120 px and 20 dp equal to 60 px, the result is 900.
        Point pScreenSize = doGetAvailableSize();
        return (pScreenSize.x - getBackgroundOffset()) - FontController.getPixelsFromDP(20.0f, parentBaseActivity);
    }

    /**
     * Получить ширину левого и правого отступов в фоне
     * @return
     */
    public int getBackgroundOffset() {
        // The sum of the left and right nine-patch paddings of msg_bg_in, read once and cached. It
        // stays -1 while the padding cannot be read, and exceptions leave the cached value
        // unchanged.
        try {
            if(lastBackgroundOffset < 0) {
                NinePatchDrawable offsetBgPatch =
                            ((NinePatchDrawable)ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.msg_bg_in));
                if (offsetBgPatch != null) {
                    Rect padRect = new Rect();
                    if (offsetBgPatch.getPadding(padRect)) {
                        lastBackgroundOffset = Math.abs(padRect.left) + Math.abs(padRect.right);
                    }
                }
            }
        }
        catch(Exception except) {}
        return lastBackgroundOffset;
    }

    /**
     * Подстроить высоту ScrollView вложений под содержимое
     */
    public void invalidateAttachmentsScrollView() {
        // The scroll view gets the flow layout's maximum available height. When the layout is
        // hidden, or reports 0 or less, the height is wrap_content instead.
        if (attachmentsLayout != null && attachmentsScrollView != null) {
            int availHeight = attachmentsLayout.getMaxAvailableHeight();
            // если attachmentsLayout спрятан, тогда availHeight = 0
            availHeight =
                attachmentsLayout.getVisibility() == View.GONE ? 0 : availHeight;
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    availHeight <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : availHeight);
            // устанавливаем высоту ScrollView
            attachmentsScrollView.setLayoutParams(params);
        }
    }

    // перечитать текущую метку из базы
    public void reloadCurrentMark() {
        // Reads the same columns as doHandleMessage and does nothing when the row is missing or
        // the query fails. Otherwise it refills the views without writing back and replaces every
        // baseline, so unsaved edits are dropped without asking.
        String newText = "";
        int newDateModify = -1;
        int newFlag = 0;
        int newDateRemind = 0;
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = DB.makeRawQuery(Tables.MARKS.getOneRaw("*", markIncrementId));
            if (cursor != null && cursor.moveToFirst()) {
                newDateModify = cursor.getInt(8);
                newFlag = cursor.getInt(11);
                newDateRemind = cursor.getInt(12);
                newText = cursor.getString(13);
                found = true;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!found) {
            return;
        }
        setMarkFlagColor(newFlag, false);
        setMarkReminder(newDateRemind, false);
        setMarkTextToEdit(newText, false);
        markFlag = newFlag;
        markReminder = newDateRemind;
        markDateModify = newDateModify;
        markText = newText;
    }

    /**
     * For example, 42 gives mark=42.
     */
    public static String getLastInfo(int markId) {
        return String.format("mark=%d", markId);
    }

    // позиции всех вхождений строки в тексте без учета регистра
    public ArrayList<Integer> getSearchPosResults(String searchStr, Editable editable) {
        // Case is ignored by lowercasing both strings. Each search resumes just after the previous
        // match, so matches never overlap: aa in aaaa gives [0, 2], and ab in Abcab gives [0, 3].
        // A null or empty query, or null text, gives an empty list.
        ArrayList<Integer> positions = new ArrayList<>();
        if (searchStr != null && searchStr.length() != 0 && editable != null) {
            String lowerSearch = searchStr.toLowerCase();
            String lowerText = null;
            try {
                lowerText = editable.toString().toLowerCase();
            } catch (Exception e) {}
            if (lowerText == null) {
                return positions;
            }
            int pos = lowerText.indexOf(lowerSearch);
            int searchLen = lowerSearch.length();
            for (; pos >= 0; pos = lowerText.indexOf(lowerSearch, pos + searchLen)) {
                positions.add(pos);
            }
        }
        return positions;
    }

    /**
     * An empty query does nothing. Results replace the shared list under its monitor. With no
     * match, a toast appears and the counter refresh hides the arrows. Otherwise the keyboard is
     * hidden, highlighting is turned on, and the view scrolls to the first match.
     */
    public void runSearch() {
        String searchStr = null;
        if (searchTextValue != null) {
            Editable editableText = searchTextValue.getEditableText();
            if (editableText != null) {
                searchStr = editableText.toString();
            }
        }
        if (searchStr != null && searchStr.length() != 0) {
            markTextEdit.setShowSelection(false);
            currentSearchString = searchStr;
            synchronized (searchPositions) {
                searchPositions.clear();
                searchPositions.addAll(getSearchPosResults(currentSearchString, markTextEdit.getText()));
            }
            if (searchPositions.size() == 0) {
                Toast.makeText(parentBaseActivity, "Ничего не найдено", Toast.LENGTH_LONG).show();
                recalculateSearchPosition();
            } else {
                BaseActivity.hideSoftKeyboard(parentBaseActivity, markTextEdit);
                markTextEdit.setSearchStr(currentSearchString);
                markTextEdit.setShowSelection(true);
                scrollToSearchPosition(0);
            }
        }
    }

    /**
     * Every call, opening or closing, first clears the highlight, the query and the offsets, so a
     * search always starts fresh. After 100 ms the current searchVisible field is read again, so
     * closing quickly cancels a pending open. When opening with text, the cursor moves to its end
     * and the search runs; without text, the field gets focus and the keyboard; when closing, the
     * keyboard is hidden.
     */
    public void toggleSearchPanel(boolean searchVisible, String runSearchText) {
        this.searchVisible = searchVisible;
        if (markTextEdit != null) {
            markTextEdit.setShowSelection(false);
            markTextEdit.setSearchStr(null);
        }
        currentSearchString = "";
        searchPositions.clear();
        recalculateSearchPosition();
        if (markEditSearchNavigationLayout != null) {
            markEditSearchNavigationLayout.setVisibility(View.GONE);
        }
        if (markEditSearchLayout != null) {
            if (this.searchVisible && searchTextValue != null) {
                if (runSearchText != null && runSearchText.length() != 0) {
                    searchTextValue.setText(runSearchText);
                } else {
                    searchTextValue.setText("");
                }
            }
            markEditSearchLayout.setVisibility(this.searchVisible ? View.VISIBLE : View.GONE);
            markEditSearchLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchTextValue != null) {
                        if (OneMarkRepresentationController.this.searchVisible) {
                            if (runSearchText != null && runSearchText.length() != 0) {
                                // сразу запускаем поиск по переданной строке
                                searchTextValue.setSelection(runSearchText.length());
                                runSearch();
                            } else {
                                searchTextValue.requestFocus();
                                BaseActivity.showSoftKeyboard(parentBaseActivity, searchTextValue);
                            }
                        } else {
                            BaseActivity.hideSoftKeyboard(parentBaseActivity, searchTextValue);
                        }
                    }
                }
            }, 100L);
        }
    }

    /**
     * With one match, the index stays the same and the view scrolls to that match again, which
     * brings an off-screen single match into view. With more matches, the index steps by one and
     * stepping past either end returns false without scrolling.
     */
    public boolean scrollToSearchRes(boolean forward) {
        if (this.currentSearchPos >= 0 && searchPositions.size() != 0) {
            int newSearchPos = this.currentSearchPos;
            if (searchPositions.size() != 1) {
                if (forward) {
                    newSearchPos++;
                } else {
                    newSearchPos--;
                }
                if (newSearchPos < 0 || newSearchPos >= searchPositions.size()) {
                    return false;
                }
            }
            return scrollToSearchPosition(newSearchPos);
        }
        return false;
    }

    /**
     * Scrolls the ScrollView so the match's line is at the top, using the edit field's offset for
     * that character; a negative offset stops it. The index is stored before recalculating, so the
     * counter keeps this match for as long as it stays visible.
     */
    public boolean scrollToSearchPosition(int currentSearchPos) {
        if (searchPositions.size() == 0) {
            return false;
        }
        if (currentSearchPos >= 0 && currentSearchPos < searchPositions.size()) {
            int textPos = -1;
            try {
                textPos = searchPositions.get(currentSearchPos);
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            }
            if (textPos < 0) {
                return false;
            }
            int offsetTop = markTextEdit.getOffsetTop(textPos);
            if (offsetTop < 0) {
                return false;
            }
            markTextScrollView.scrollTo(0, offsetTop);
            this.currentSearchPos = currentSearchPos;
            recalculateSearchPosition();
            return true;
        }
        return false;
    }

    /* --------------------------------------------------------
        Методы вызова внешнего интерфейса из набора стандартных
       -------------------------------------------------------- */

    /**
     * Добавление напоминания метки в список событий уведомлений
     */
    public void doAddMyNotificationEventToList() {
        // Type 3 is fixed, and a negative reminder is passed as 0.
        if (addMyNotificationEventToListInterface != null) {

            addMyNotificationEventToListInterface.doAddMyNotificationEventToList(markSerId, markNumId, 3,
                    markReminder < 0 ? 0 : markReminder);
        }
    }

    /**
     * Закрытие метки
     */
    public void doCloseMark() {
        // Nothing happens when the host supplied no close callback.
        if (doCloseMarkInterface != null) {
            doCloseMarkInterface.doCloseMark();
        }
    }

    /**
     * Доступный размер экрана
     */
    public Point doGetAvailableSize() {
        // Without a callback, the size comes from the parent Activity.
        if (doGetAvailableSizeInterface != null) {
            return doGetAvailableSizeInterface.doGetAvailableSize();
        }
        else {
            return parentBaseActivity.getAvailableScreenSize();
        }
    }

    /**
     * Получить подпись опции по Option'у ActionBar'a
     */
    public String doGetOptionCaptionById(int id) {
        // Option 10022, the delete entry, has a caption only for a mark with a non-negative ID; a
        // new mark has no options.
        if (markIncrementId < 0) {
            return null;
        }

        switch(id) {
            case 10022:
                return "Удалить пометку";
        }

        return null;
    }

    /**
     * Обработать нажатие на опцию ActionBar'a
     */
    public boolean doProcessOptionClick(int id) {

        // Option 10022 asks before deleting. Result 2 removes the mark and closes it, and any
        // other answer changes nothing. true means the option was handled, even before the user
        // answers.
        if (markIncrementId < 0) {
            return false;
        }

        switch(id) {
            case 10022:
                DialogInfo msgInfo = new DialogInfo("Пометка", "Удалить пометку?",
                        2,
                        -1);
                DialogActivity.showDialogForActivity(parentBaseActivity, msgInfo, new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo dInfo, int result) {
                                // обрабатываем результат
                                switch (result) {
                                    case 2:
                                        // удаляем метку
                                        MarksSubscriber.uiRemoveMark(correspondingElement, markIncrementId);
                                        // закрываем метку
                                         doCloseMark();
                                        break;
                                }
                            }
                        }
                        ,
                        false
                );
                return true;
        }
        return false;
    }

    /**
     * Определяем - отображается ли опция в ActionBar
     * @param id
     * @return
     */
    public boolean doGetIsOptionVisible(int id) {
        // Only option 10022 is visible, and only for a mark with a non-negative ID.
        if (markIncrementId < 0) {
            return false;
        }
        switch(id) {
            case 10022:
               return true;
        }
        return false;
    }

    private void invalidateEditAndLayout(boolean editingMode) {
    }


}
