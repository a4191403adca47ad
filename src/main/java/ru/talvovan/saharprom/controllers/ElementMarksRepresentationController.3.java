package ru.talvovan.saharprom.controllers;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.GlobalSearchActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.listadapters.MarkFilterRecord;
import ru.talvovan.saharprom.listadapters.MarkFiltersListAdapter;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.MarksDragAndDropUtils;
import ru.talvovan.saharprom.utils.MoveInListActionHelper;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Binds the marks screen of one element (catalog id catId, element id elId) to its views: filter
 * spinners, search panel, the list of marks and folders, and the bottom editor panel. It is also
 * the click listener for the add, send and reminder buttons.
 */
public class ElementMarksRepresentationController  implements View.OnClickListener {
    private BaseActivity parentBaseActivity = null;
    private BaseFragment parentBaseFragment = null;

    private LinearLayout baseLayout = null;

    private LinearLayout marksColorFilterLayout = null;
    private Spinner colorFilterSpinner = null;
    private ImageView colorFilterImage = null;

    private LinearLayout marksReminderFilterLayout = null;
    private Spinner reminderFilterSpinner = null;
    private ImageView reminderFilterImage = null;

    private ImageView searchBtnFromFilters = null;

    private LinearLayout totalSearchLayout = null;
    private ImageView globalSearchBtn = null;
    // поле ввода строки поиска
    private EditText searchTextValue = null;
    private ImageView searchProgressImg = null; // значек "Выполнение поиска"
    // окошечко с лупой и стрелочками вверх-вниз
    private LinearLayout searchBtnDefaultLayout = null;
    private ImageView searchBtnDefault = null;
    private ImageView searchNavigationNextBtn = null;
    private ImageView searchNavigationPrevBtn = null;
    // обрамление кнопки закрытия поиска
    private LinearLayout searchCloseLay = null;
    private ImageView searchCloseBtn = null;

    private ScrollView noMarksScrollView = null;
    private LinearLayout noMarksReminderLayout = null; // в этой плашке лежат 2 текстовые надписи
    private TextView noMarksReminderMessage = null; // описание на случай отсутствия пометок
    private TextView noMarksReminderButtonHide = null; // "Я понял, больше не показывать" - сбросить флаг показывать эту плашку
    // надписи на случай отсутствия пометок:
    private TextView noMarksCaptionText = null; // Основная надпись со вставленным внутрь именем элемента
    private LinearLayout noMarksAddMarkLayout = null; // обрамляет надпись добавления пометки
    private TextView noMarksAddMarkAddText = null; // надпись добавления пометки
    private TextView noMarksCaptionTextInvisible = null;
    // основной список с пометками
    private ListView marksListView = null;
    // нижняя панель с редактором и 2-3 кнопками
    private LinearLayout marksSendMarkPanel = null;
    private Spinner marksDummySpinner = null;
    private ImageButton marksBtnFlag = null;
    private ImageButton marksBtnReminder = null;
    private LinearLayout marksMarkTextLayout = null;
    private EditTextWithKeyPrelistener marksEditText = null;
    private ImageView marksMenuImg = null;
    private LinearLayout marksBtnSendLayout = null;
    private ImageView marksBtnSend = null;
    // надпись с напоминанием в панели редактора
    private TextView markPanelReminderText = null; 
    private FlowLayout attachmentsPanel = null;
    private ImageView addMarkImg = null;

    private LinearLayout preloaderLayout = null;
    private ImageView preloaderImgView = null;

    private ArrayList<OneMarkItemClass> marks = null;
    private ArrayList<OneMarkItemClass> markFolders = null;
    private MarksListAdapter markAdapter = null;
    private MarksListAdapter.MarkItemClickListener onMarkClick = null;
    private View.OnTouchListener onMarkItemTouch = null;
    private View.OnLongClickListener onMarkLongClick = null;
    private View.OnClickListener onMenuClick = null;
    private View.OnDragListener onMarkItemDrag = null;

    /**
     * This counts user touches on the hidden flag spinner. Its onItemSelected ignores selections
     * while the count is 0, so the selection the adapter fires on setup and any programmatic
     * selection do not change the mark's flag.
     */
    private int touchFlagHiddenSpinnerCount = 0;
    private ArrayList<MarkFilterRecord> flagsFilters = null;
    private MarkFiltersListAdapter markFilterFlagsAdapter = null;
    private ArrayList<MarkFilterRecord> flagsHiddenFilters = null;
    private MarkFiltersListAdapter flagsHiddenAdapter = null;

    private ArrayList<MarkFilterRecord> reminderFilters = null;
    private MarkFiltersListAdapter markFilterReminderAdapter = null;

    /**
     * A null folder means the list shows the root level. The folder list is reloaded whenever this
     * changes.
     */
    private Element.Folder currentFolder = null; // если null - значит, корневая папка
    private int lastFlag = -1;
    private int lastReminderValue = -1;
    /**
     * This value matches the reminder spinner position: 0 is "Все", 1 is "Установлен", 2 is
     * "Активен". It also indexes reminderFilters, so that list and this encoding must stay in the
     * same order.
     */
    private int reminderFilterValue = 0; // 0 - любое значение, 1 - установлен, 2 - активен

    /**
     * The next onItemSelected from the flag spinner is swallowed once, and the flag is cleared
     * there. Set it to true just before a selection made in code, so that selection does not
     * re-run applyFilter.
     */
    private boolean lockFlagFilter = false; // если надо, "заблокировать" события от спиннера флагов
    private boolean lockReminderFilter = false; // если надо, "заблокировать" события от спиннера напоминаний

    private String elemInfo = "";
    public int elId = -1;
    public int catId = -1;
    private boolean needToShowActiveReminders = false; // если true - то при открытии поумолчанию выставить фильтр "активен"

    private String searchString = null;

    /**
     * These start far outside any screen coordinate, so "no touch seen yet" can be told apart from
     * a real ACTION_DOWN position.
     */
    private float lastTouchX = -Float.MAX_VALUE;
    private float lastTouchY = -Float.MAX_VALUE;

    private boolean initDone = false;

    /**
     * This is idempotent through initDone, so a second call does nothing. All view fields and
     * catId/elId must already be set. The marks list adapter is built here, so nothing that
     * reloads marks can run before this.
     */
    private void init() {
        if (initDone) {
            return;
        }

        doAddMyNotificationInfoToListInterface();

        marks = new ArrayList<>();
        markFolders = new ArrayList<>();

        // Transcript mode is off, so new items do not pull the list to the bottom. Scrolling is
        // driven only by search navigation and reloads.
        marksListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        marksListView.setDivider(null); // нет разделительной линии
        marksListView.setScrollbarFadingEnabled(false);
        ListViewDecorator.removeListViewSelect(marksListView, parentBaseActivity,true);

        // This tag gives log lines for this element, e.g. catId 3 and elId 42 give "elem 3:42".
        elemInfo = String.format("elem %d:%d", catId, elId);

        if (baseLayout != null) {
            baseLayout.setBackgroundColor(Color.parseColor("#F3F4F8"));
        }

        setBgDrawableToView(marksColorFilterLayout, R.drawable.mark_filter);
        setBgDrawableToView(colorFilterImage, R.drawable.vmg_contact_group_down);
        setBgDrawableToView(marksReminderFilterLayout, R.drawable.mark_filter);
        setBgDrawableToView(reminderFilterImage, R.drawable.vmg_contact_group_down);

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
            // The preloader is 1.5 times the default image size, e.g. a 40x40 default gives a
            // 60x60 view.
            int widthPreloader = (int)(ResImages.getInstance().defWidth * 1.5f);
            int heightPreloader = (int)(ResImages.getInstance().defHeight * 1.5f);
            LinearLayout.LayoutParams lpSendMark = new LinearLayout.LayoutParams(widthPreloader, heightPreloader);
            preloaderImgView.setLayoutParams(lpSendMark);

            // The shared drawable is copied and mutated so that animating or tinting this
            // preloader does not change every other user of the same resource.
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
        noMarksCaptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmptyMarkActivity("noMarksCaptionText");
            }
        });

        float messagesFont = FontAdjustmentRepresentationController.getMessagesTextSPSize();

        FontController.setDefaultTypefaceToView(noMarksCaptionText, parentBaseActivity);
        FontController.setTextSizeToView(noMarksCaptionText, messagesFont);
        FontController.setDefaultTypefaceToView(noMarksCaptionTextInvisible, parentBaseActivity);
        FontController.setTextSizeToView(noMarksCaptionTextInvisible, messagesFont);
        // The caption is padded by one text height on each side, and so is the parent of the
        // invisible twin. This keeps both laid out the same, so the invisible copy reserves
        // exactly the caption's space.
        int txtSize = (int)(noMarksCaptionText.getTextSize());
        noMarksCaptionText.setPadding(txtSize, txtSize, txtSize, txtSize);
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

        // Here the padding is half a text height, doubled on the sides. For example, 32px text
        // gives 16px top and bottom and 32px left and right.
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

        FontController.invalidateCenterTextInView(noMarksReminderButtonHide, parentBaseActivity, true);

        marksMenuImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_attach"));

        marksMenuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(parentBaseActivity, v, Gravity.TOP);

                // принудительно включаем показ иконок в меню
                try {
                    // PopupMenu gives no public way to show icons. Reflection finds its private
                    // "mPopup" helper and calls setForceShowIcon(true) on it. Any failure is only
                    // logged and the menu still opens, just without icons.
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
                                // Gallery picking only happens on JELLY_BEAN and later. On older
                                // versions the item does nothing. When READ_EXTERNAL_STORAGE is
                                // missing, permission is requested first instead of opening the
                                // gallery.
                                if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN)) {
                                    if (ContextCompat.checkSelfPermission(ResImages.getContext(),
                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        RVSLog.logInfo("EMRC","need get permissions");
                                        doRequestGalleryPermissions();
                                    } else {
                                        openGallery();
                                    }
                                }
                            }
                        }
                        return true;
                    }
                });

                popup.show();
            }});

        // The panel's size changes when attachments wrap onto new lines. Its enclosing scroll view
        // is resized after every measure of the panel itself.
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

        attachmentsPanel.setVisibility(View.GONE);
        noMarksScrollView.setVisibility(View.GONE);

        noMarksReminderMessage.setText(StringEx.safeGetStringFromRes(parentBaseActivity,R.string.no_marks_description_text));
        noMarksReminderButtonHide.setText("Я понял, больше не показывать");

        StringBuilder sbVal = new StringBuilder("Нет моих пометок");
        // The element name is added only for positive ids that resolve to an element. Otherwise
        // the caption stays the bare "Нет моих пометок".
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

        float contactFontSize = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();

        FontController.setTextSizeToView(noMarksReminderMessage, contactFontSize);
        FontController.setTextSizeToView(noMarksReminderButtonHide, contactFontSize);

        FontController.setDefaultTypefaceToView(noMarksReminderMessage, parentBaseActivity);

        FontController.setDefaultTypefaceToView(noMarksCaptionText, parentBaseActivity);
        // This runs after the messages size set above, so the medium size is the one that takes
        // effect on both caption views.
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
                // Hiding is persisted under marks_list_settings / show_no_marks_reminder_message =
                // "hide", so the notice stays hidden on later openings.
                GlobalOptionsController.storeOptionStringValue("marks_list_settings", "show_no_marks_reminder_message", "hide",true);
            }
        });

        MarksDragAndDropUtils.initDragInterfaces(new MarksDragAndDropUtils.MarksDragStartInterface() { // проверка перед началом перетаскивания
                    @Override
                    public boolean onDragStart(final OneMarkItemClass draggedMarkItem, OneMarkItemClass secondOneMarkItem) {
                        // A drag starts only if the screen allows dragging at all and the utility
                        // allows this particular source and target pair.
                        boolean retVal = canDragMarks();
                        if (retVal) {
                            retVal = MarksDragAndDropUtils.canMoveMarkItem(draggedMarkItem, secondOneMarkItem);
                        }
                        return retVal;
                    }
                }, new MarksDragAndDropUtils.MarksDragEnterInterface() { // перетаскиваемый объект заходит внутрь папки
                    @Override
                    public void onDragEnter(View v, OneMarkItemClass localDraggedMarkItem, OneMarkItemClass localTargetMarkItem) {
                        // Highlight, un-highlight and drop all act only on folders or empty space.
                        // A non-folder target is ignored.
                        if ((localTargetMarkItem != null) && (!localTargetMarkItem.isFolder)) {
                            return;
                        }

                        if (v != null) {
                            if (v.getBackground() != null) {
                                // This is a semi-transparent green multiply tint. Exit and
                                // drag-end clear it with clearColorFilter, so each enter must be
                                // paired with one of them, or the tint stays on the recycled row.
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
                        // A drop needs a real folder target and a message. Navigation folders (the
                        // "up" entry) can never be dragged.
                        if (   (localDraggedMarkItem==null)
                            || (localTargetMarkItem == null)
                            || (msgText == null)
                            || (!localTargetMarkItem.isFolder)
                            || (localDraggedMarkItem.isNavigationFolder)) {
                            return;
                        }

                        DialogInfo diaInfo = new DialogInfo("Пометки", msgText, 2, -1);
                        DialogActivity.showDialogForActivity(parentBaseActivity, diaInfo, new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo result, int buttonPressed) {
                                // Button 2 of the two-button dialog confirms, the same as in the
                                // delete dialogs below.
                                if (buttonPressed == 2) {
                                    if (!localDraggedMarkItem.isFolder) {
                                        // перетаскиваем ОБЫЧНУЮ ПОМЕТКУ в другую папку

                                        int targetFolderId = localTargetMarkItem.folderId;

                                        // Dropping onto the navigation folder means "move up one
                                        // level", so its parentFolderId is the destination.
                                        if (localTargetMarkItem.isNavigationFolder) {
                                            targetFolderId = localTargetMarkItem.parentFolderId;
                                        }

                                        MarksSubscriber.uiMoveMarkToFolder(Container.ensureElementByID(elId, catId),
                                                localDraggedMarkItem.incrementId,
                                                targetFolderId);
                                    } else {
                                        // перетаскиваем ПАПКУ в другую папку

                                        Element parentElement = localTargetMarkItem.correspondingElement;
                                        // A folder target resolves through catalog 13. If the
                                        // folder id is 0 or less, the target's own
                                        // correspondingElement is used as the new parent, which is
                                        // the root.
                                        if (localTargetMarkItem.isNavigationFolder) {
                                            if (localTargetMarkItem.parentFolderId > 0) {
                                                parentElement = Container.ensureElementByID(localTargetMarkItem.parentFolderId, 13);
                                            }
                                        } else {
                                            if (localTargetMarkItem.folderId > 0) {
                                                parentElement = Container.ensureElementByID(localTargetMarkItem.folderId, 13);
                                            }
                                        }

                                        MarksSubscriber.uiMoveFolderToNewParent((Element.Folder)
                                                        Container.ensureElementByID(localDraggedMarkItem.folderId, 13),
                                                parentElement);
                                    }
                                }
                            }
                        }, false);
                    }
                });


        onMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }

                // Each row's menu button carries its OneMarkItemClass as the view tag. A view
                // without a tag shows no menu.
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

                    if (!markItem.isNavigationFolder) {
                        int index = markFolders.indexOf(markItem);

                        // When a navigation folder is present it sits at index 0 and must stay
                        // first, so real folders can move up only from index 2 or more.
                        if (ElementMarksRepresentationController.this.hasNavigationFolder()) {
                            canMoveUp = (index > 1);
                        } else {
                            canMoveUp = (index > 0);
                        }

                        canMoveDown = MoveInListActionHelper.canMoveIndexDown(index,markFolders.size());

                        if (canMoveUp) {
                            canMoveToStart = true;
                        }
                        canMoveHigher = canMoveUp;
                        canMoveToEnd = canMoveDown;
                        canMoveLower = canMoveDown;

                        // The "move" submenu is shown only when at least one direction is
                        // possible. Navigation folders never get it.
                        needMove = canMoveUp || canMoveToStart || canMoveDown || canMoveToEnd;
                    }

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
                        actionFolderDeleteItem.setVisible(markItem.isFolder && (!markItem.isNavigationFolder));
                    }

                    final Element.Folder finalFolder = (Element.Folder) Container.ensureElementByID(markItem.folderId, 13);


                    FontController.setTextSizeToMenuItems(finalMenu, parentBaseActivity);

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item!=null) {
                                int idx;
                                switch (item.getItemId()) {
                                    case R.id.action_move_mark_folder_to_start:
                                        // "To start" means index 1 when the navigation folder is
                                        // at index 0, otherwise index 0. An idx of -1 means the
                                        // item is already first, so nothing is stored.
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
                                        // Every reorder of markFolders is stored right away with
                                        // the folders' new order under the current parent.
                                        MarksSubscriber.uiStoreOrderOfMarkFolders(getCurrentParentElement(), markFolders);
                                    }

                                    break;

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
                                        // idx2 is counted before removal. If it equals the last
                                        // index after removal, append is used because the item
                                        // belongs at the end.
                                        int idx2 = idx + 1;
                                        if ((idx >= 0) && (idx2 <= markFolders.size()-1)) {
                                            markFolders.remove(markItem);
                                            if (idx2 == (markFolders.size()-1)) {
                                                markFolders.add(markItem);
                                            } else {
                                                markFolders.add(idx2, markItem);
                                            }
                                            MarksSubscriber.uiStoreOrderOfMarkFolders(getCurrentParentElement(), markFolders);
                                        }

                                        break;
                                    case R.id.action_move_mark_folder_to_end:
                                        idx = markFolders.indexOf(markItem);
                                        // An item that is already last, or missing (idx -1), is
                                        // left as it is.
                                        if ((idx >= 0) && (idx < (markFolders.size()-1))) {
                                            markFolders.remove(markItem);
                                            markFolders.add(markItem);
                                            MarksSubscriber.uiStoreOrderOfMarkFolders(getCurrentParentElement(), markFolders);
                                        }

                                        break;

                                    case R.id.action_folder_mark_delete:
                                        // x counts subfolders and y counts marks inside the
                                        // folder. Each nonzero count adds a line to the
                                        // confirmation, e.g. x=2, y=0 adds one line about
                                        // subfolders.
                                        Point countr = MarksSubscriber.getInnerCountForFolder(finalFolder);
                                        String msg = "Удалить папку?";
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
                                        showMarkEditActivity(parentBaseActivity, markItem, elId, catId, "emrc_popup:change_mark");
                                        break;

                                    case R.id.action_mark_delete:

                                        DialogInfo diaInfo = new DialogInfo("Пометка", "Удалить пометку?", 2, -1);
                                        DialogActivity.showDialogForActivity(parentBaseActivity, diaInfo, new DialogInfo.IDialogResult() {
                                            @Override
                                            public void onDialogResult(DialogInfo result, int buttonPressed) {
                                                if (buttonPressed == 2) {
                                                    MarksSubscriber.uiRemoveMark(markItem.correspondingElement, markItem.incrementId);
                                                }
                                            }
                                        }, false);

                                        break;
                                    case R.id.action_mark_go_to_folder:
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

        onMarkClick = new MarksListAdapter.MarkItemClickListener() {
            @Override
            public void MarkItemClicked(OneMarkItemClass omic) {
                if (omic != null) {
                    if (omic.isFolder) {
                        // Opening the navigation folder goes to its parent, and id 0 is the root.
                        // Otherwise the folder is looked up by its own folderId.
                        int currentFolderId = omic.isNavigationFolder?omic.parentFolderId:omic.folderId;

                        if (currentFolderId == 0) {
                            currentFolder = null;
                        } else {
                            currentFolder = (Element.Folder) Container.ensureElementByID(omic.folderId, 13);
                        }
                        setEditorVisible(false);
                        // The editor is hidden before reloading, so a half-typed mark is not shown
                        // over a different folder.
                        reloadMarks(true, -1, true);
                    } else {
                        showMarkEditActivity(parentBaseActivity, omic, elId, catId, "one_element:mark_click");
                    }
                }
            }
        };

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

                return false;
            }
        };

        // A long press opens the same popup as the row's menu button. When the row has no such
        // button it is still consumed.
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

                    return true;
                }

                return false;
            }
        };

        onMarkItemDrag = MarksDragAndDropUtils.marksOnDragListener;

        markAdapter = new MarksListAdapter(parentBaseActivity, marks, onMenuClick, onMarkClick, onMarkItemTouch, onMarkLongClick, onMarkItemDrag,parentBaseFragment);
        marksListView.setAdapter(markAdapter);

        // The add button is 1.25 times the default image size, e.g. a 40x40 default gives 50x50.
        int widthNewMessageWidget = (int)(ResImages.getInstance().defWidth * 1.25f);
        int heightNewMessageWidget = (int)(ResImages.getInstance().defHeight * 1.25f);
        FontController.setNewSizeToImageView(addMarkImg, widthNewMessageWidget, heightNewMessageWidget);
        addMarkImg.setScaleType(ImageView.ScaleType.FIT_XY);

        addMarkImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_new_message"));
        addMarkImg.setOnClickListener(this);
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

        marksBtnSendLayout.setBackgroundColor(0);

        int iPadding = FontController.getPixelsFromDP(2.5f, parentBaseActivity);
        marksSendMarkPanel.setPadding(iPadding*2, 0, 0, iPadding);
        // The panel's empty listener consumes clicks, so taps on the panel don't reach the list
        // underneath.
        marksSendMarkPanel.setOnClickListener(new View.OnClickListener() { // пустой обработчик, чтобы ничего не происходило при клике на эту панель
            public void onClick(View v) {

            }
        });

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
        marksEditText.setOnKeyPreListener(new EditTextWithKeyPrelistener.onKeyPreListener() {
            @Override
            public boolean onKeyPreListen(EditText editText, int keyCode, KeyEvent keyEvent) {
                // Back while editing closes the editor and is consumed, so the screen itself is
                // not closed.
                if ((editText != null) && (editText == marksEditText) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    setEditorVisible(false);
                    return true;
                }

                return false;
            }
        });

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

        marksSendMarkPanel.setVisibility(View.GONE);

        marksBtnSend.setImageDrawable(ResImages.getDrawable("$user_image;@drawable;vmg_empty_scale=1.25f;vmg_send"));
        marksBtnSend.setOnClickListener(this);
        marksBtnSendLayout.setOnClickListener(this);
        OldCompat.setBackground(marksBtnFlag, new TalvovanNotificationsRepresentationController.ColorCircleDrawable("#E2E6F1"));
        marksBtnFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (marksDummySpinner != null) {
                    // The count is raised before performClick, so the selection that follows is
                    // taken as the user's.
                    touchFlagHiddenSpinnerCount++;
                    marksDummySpinner.performClick();
                }
            }
        });

        marksDummySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchFlagHiddenSpinnerCount++;
                return false;
            }
        });

        flagsHiddenFilters = new ArrayList<>();
        // There are five flag entries, indexes 0 to 4. A spinner position maps directly to the
        // flag value passed to setMarkFlagColor.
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

        // The hidden spinner sits one flag-button height lower, so its dropdown opens just below
        // the visible flag button.
        marksBtnFlag.measure(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT );
        int iflagBtnHeight = marksBtnFlag.getMeasuredHeight();

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)marksDummySpinner.getLayoutParams();

            lp.setMargins(0, iflagBtnHeight, 0, 0);
        marksDummySpinner.setLayoutParams(lp);

        OldCompat.setBackground(marksBtnReminder, new TalvovanNotificationsRepresentationController.ColorCircleDrawable("#E2E6F1"));
        marksBtnReminder.setOnClickListener(this);

        markPanelReminderText.setText("");
        FontController.setTextSizeToViewSmall(markPanelReminderText);

        colorFilterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorFilterSpinner.performClick();
            }
        });

        flagsFilters = new ArrayList<>();
        // This list uses the same five indexes, but with filter labels and filter icons. Position
        // is passed to applyFilter as the flag filter.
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

        reminderFilters = new ArrayList<>();
        reminderFilters.add(new MarkFilterRecord("Все", getReminderResourceValue(false,true),false,getReminderResourceValue(false,true),false));
        reminderFilters.add(new MarkFilterRecord("Установлен", getReminderResourceValue(true,true),false,getReminderResourceValue(true,true),false));
        reminderFilters.add(new MarkFilterRecord("Активен", getReminderResourceValue(true,true),true,getReminderResourceValue(true,true), true));

        markFilterReminderAdapter = new MarkFiltersListAdapter(parentBaseActivity, reminderFilters,parentBaseFragment);
        reminderFilterSpinner.setAdapter(markFilterReminderAdapter);

        // Preselecting "Активен" happens before the listener is attached and without animation, so
        // no extra applyFilter runs. reminderFilterValue is set by hand to match.
        if ((needToShowActiveReminders) && (Element.expiredRemindersForElementExist(getCurrentRootElement()))) {
            reminderFilterSpinner.setSelection(2, false);
            reminderFilterValue = 2;
        }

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

        // The flag and reminder start at -1, meaning "not set", before any mark is edited.
        setMarkFlagColor(lastFlag);

        setMarkReminder(lastReminderValue);

        totalSearchLayout.setVisibility(View.GONE);
        searchProgressImg.setVisibility(View.GONE);

        View.OnClickListener onStartSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        };

        searchBtnDefault.setOnClickListener(onStartSearchClick);
        searchBtnDefaultLayout.setOnClickListener(onStartSearchClick);

        globalSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newActivityIntent = new Intent(parentBaseActivity, GlobalSearchActivity.class);

                String userSearchString = StringEx.strDef(searchTextValue.getText().toString(), "");
                /// поставить эти параметры в новую activity
                BundleIntentUtils.putParamToIntent(newActivityIntent, "global_search_type", 3);
                BundleIntentUtils.putParamToIntent(newActivityIntent, "global_search_string", userSearchString);

                // запустить
                BaseActivity.safeStartIntent(parentBaseActivity, newActivityIntent, "emrc:global_search marks text=" + userSearchString);
            }
        });

        searchBtnFromFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchPanel();
            }
        });

        searchTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit starts a search again, so the results follow the text as it is typed.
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

        // This reopens the search panel when a search string was carried in. It assumes
        // searchString is not null at this point.
        if ((searchTextValue != null) && (searchString.length() > 0)) {
            setVisibilityToSearchPanel(true, searchString);
        }

        initDone = true;
    }

}
