/*
 * Binds OneMarkItemClass entries to rows built from one_mark_row_layout. getView only inflates the
 * row and caches its views; all binding is done by the static fillViewForMark, which other code
 * can also call for a row built outside the list. severalElements is recomputed in the constructor
 * and in every notifyDataSetChanged, and it decides whether rows show the owning element's name.
 * Drag and drop uses three pieces: the content layout is the drop target and keeps the item in its
 * tag, the image area records the touch point and starts the drag on a long press, and the
 * ViewHolder carries that touch point from one listener to the other.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.ClipData;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.ElementMarksRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.MarksDragAndDropUtils;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.SearchHighlightSpan;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * Rows of a marks list: marks, mark folders and the "up" navigation folder. The list is held by
 * reference and belongs to the caller; changes show after notifyDataSetChanged.
 */
public class MarksListAdapter extends ArrayAdapter {
    /**
     * Fixed row colours: white for marks, a light tint for folders, the separator line, and the
     * search highlight.
     */
    private final static String MARK_ROW_BG_COLOR = "#FFFFFF";
    private final static String MARK_FOLDER_ROW_BG_COLOR = "#E1E7F2";
    private final static String MARK_ROW_LINE_COLOR = "#DEE5EB";
    private final static String MARK_SEARCH_HIGHLIGHT_COLOR = "#ffff00";

    /** Интерфейс обработчика нажатия на строку списка */
    public interface MarkItemClickListener {
        /**
         * Called with the tapped item by the default click listener that fillViewForMark builds
         * when no plain click listener is given.
         */
        void MarkItemClicked(OneMarkItemClass omic);
    }

    private final BaseActivity context;
    private ArrayList<OneMarkItemClass> marks;
    private View.OnClickListener onMenuClick;
    private MarkItemClickListener onMarkClick;
    private View.OnTouchListener onItemTouch;
    private View.OnLongClickListener onItemLongClick;
    private View.OnDragListener onItemDrag;
    /**
     * Handed to ValueAnimatorController to hold the animation of ringing reminders.
     */
    private Object objectToStoreAnimations;
    /** в списке есть пометки разных элементов - тогда в строках выводится имя элемента */
    private boolean severalElements = false;

    public MarksListAdapter(BaseActivity context, ArrayList<OneMarkItemClass> marks,
                            View.OnClickListener onMenuClick, MarkItemClickListener onMarkClick,
                            View.OnTouchListener onItemTouch, View.OnLongClickListener onItemLongClick,
                            View.OnDragListener onItemDrag, Object objectToStoreAnimations) {
        super(context, R.layout.one_mark_row_layout);

        this.context = context;
        this.marks = marks;
        this.onMenuClick = onMenuClick;
        this.onMarkClick = onMarkClick;
        this.onItemTouch = onItemTouch;
        this.onItemLongClick = onItemLongClick;
        this.onItemDrag = onItemDrag;
        this.objectToStoreAnimations = objectToStoreAnimations;
        // Computed here once; notifyDataSetChanged keeps it current after the list changes.
        this.severalElements = hasSeveralElements(marks);
    }

    /**
     * Caches the row's child views. Any field may be null if the layout lacks that id.
     */
    public final static class ViewHolder {
        LinearLayout markTotalLayout;
        LinearLayout markContentLayout;
        RelativeLayout markImageRelativeLay;
        ImageView markImage;
        TextView markElementText;
        TextView markText;
        LinearLayout markInfoLayout;
        ImageView markAttachImg;
        ImageView markReminderImg;
        TextView markReminderText;
        TextView markDateText;
        ImageView markMenuBtn;
        LinearLayout markBottomLineLayout;
        ImageView markBottomLineImg;
        /** точка касания внутри строки - для тени при перетаскивании */
        int touchX = 0;
        int touchY = 0;
    }

    @Override
    public int getCount() {
        return marks == null ? 0 : marks.size();
    }

    @Override
    public Object getItem(int position) {
        return marks.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // The flag is updated before super runs, so rows rebound after the notification see the
        // new value.
        severalElements = hasSeveralElements(marks);
        super.notifyDataSetChanged();
    }

    /**
     * Returns true as soon as two marks point to elements that differ by equals. Null entries,
     * folders and marks without an element are skipped. For example, A, A, folder, B gives true at
     * B; A, (no element), A gives false; a null or empty list gives false.
     */
    private static boolean hasSeveralElements(ArrayList<OneMarkItemClass> marks) {
        if (marks == null) {
            return false;
        }
        Element firstElement = null;
        for (int i = 0; i < marks.size(); i++) {
            OneMarkItemClass omic = marks.get(i);
            if (omic == null || omic.isFolder || omic.correspondingElement == null) {
                continue;
            }
            if (firstElement == null) {
                firstElement = omic.correspondingElement;
            } else if (!firstElement.equals(omic.correspondingElement)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the ListView not to assume that every row is enabled, so it asks isEnabled for
        // each position.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OneMarkItemClass oneMark = (OneMarkItemClass) getItem(position);
        // A null entry gets no binding, and the passed view is returned as it is.
        if (oneMark == null) {
            return convertView;
        }

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            convertView = inflater.inflate(R.layout.one_mark_row_layout, parent, false);
            // The holder comes from the same public helper that callers use for rows outside the
            // list.
            holder = getHolderFromView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null onItemClick makes taps go to onMarkClick. severalElements decides whether the
        // element name appears.
        fillViewForMark(context, oneMark, holder, position, getCount(), onMarkClick, null,
                onItemTouch, onItemDrag, onItemLongClick, onMenuClick, objectToStoreAnimations, severalElements);

        return convertView;
    }

    /**
     * Static so that a row can be built outside the list, as the "up" folder row of the marks
     * screen is. Returns null for a null row.
     */
    public static ViewHolder getHolderFromView(View row) {
        // Every field may end up null when the layout lacks that id, which is why fillViewForMark
        // checks each one.
        if (row == null) {
            return null;
        }

        ViewHolder holder = new ViewHolder();
        holder.markTotalLayout = (LinearLayout) row.findViewById(R.id.oneMarkTotalLayout);
        holder.markContentLayout = (LinearLayout) row.findViewById(R.id.oneMarkContentLayout);
        holder.markImageRelativeLay = (RelativeLayout) row.findViewById(R.id.oneMarkImageRelativeLay);
        holder.markImage = (ImageView) row.findViewById(R.id.oneMarkImage);
        holder.markElementText = (TextView) row.findViewById(R.id.oneMarkElementText);
        holder.markText = (TextView) row.findViewById(R.id.oneMarkText);
        holder.markInfoLayout = (LinearLayout) row.findViewById(R.id.oneMarkInfoLayout);
        holder.markAttachImg = (ImageView) row.findViewById(R.id.oneMarkAttachImg);
        holder.markReminderImg = (ImageView) row.findViewById(R.id.oneMarkReminderImg);
        holder.markReminderText = (TextView) row.findViewById(R.id.oneMarkReminderText);
        holder.markDateText = (TextView) row.findViewById(R.id.oneMarkDateText);
        holder.markMenuBtn = (ImageView) row.findViewById(R.id.oneMarkMenuBtn);
        holder.markBottomLineLayout = (LinearLayout) row.findViewById(R.id.oneMarkBottomLineLayout);
        holder.markBottomLineImg = (ImageView) row.findViewById(R.id.oneMarkBottomLineImg);

        return holder;
    }

    /**
     * Name shown for a folder row; never null.
     */
    public static String getElName(Element folderElement) {
        if (folderElement == null) {
            return "";
        }
        // Uses the element's view name, with the empty string as a fallback.
        return StringEx.strDef(folderElement.getViewName(), "");
    }

    /**
     * Fills one row. position and totalCount only decide the separator line (none under the last
     * row). onItemClick, when given, replaces the call of markItemClickListener on a tap. A drag
     * can be started from the row's image only when onItemDrag is given.
     */
    public static void fillViewForMark(final BaseActivity context, final OneMarkItemClass oneItem, final ViewHolder holder,
                                       final int position, final int totalCount,
                                       final MarkItemClickListener markItemClickListener,
                                       View.OnClickListener onItemClick,
                                       View.OnTouchListener onItemTouch,
                                       View.OnDragListener onItemDrag,
                                       View.OnLongClickListener onItemLongClick,
                                       View.OnClickListener onMenuClick,
                                       Object objectToStoreAnimations) {
        // This public form always passes showElementName as false, so rows built outside the list
        // never show the element name.
        fillViewForMark(context, oneItem, holder, position, totalCount, markItemClickListener, onItemClick,
                onItemTouch, onItemDrag, onItemLongClick, onMenuClick, objectToStoreAnimations, false);
    }

    private static void fillViewForMark(final BaseActivity context, final OneMarkItemClass oneItem, final ViewHolder holder,
                                        final int position, final int totalCount,
                                        final MarkItemClickListener markItemClickListener,
                                        View.OnClickListener onItemClick,
                                        View.OnTouchListener onItemTouch,
                                        View.OnDragListener onItemDrag,
                                        View.OnLongClickListener onItemLongClick,
                                        View.OnClickListener onMenuClick,
                                        Object objectToStoreAnimations,
                                        boolean showElementName) {
        // Without a holder or an item, the call logs an error and leaves the row as it was.
        if (holder == null || oneItem == null) {
            RVSLog.logError("MarksListAdapter", "fillViewForMark no holder or item");
            return;
        }

        View.OnClickListener clickListener = onItemClick;
        if (clickListener == null) {
            // A new listener is made on each bind and captures this item, so a recycled row never
            // reports the item it showed before.
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (markItemClickListener != null) {
                        markItemClickListener.MarkItemClicked(oneItem);
                    }
                }
            };
        }

        boolean isFolderItem = oneItem.isFolder;
        boolean isUpLevelFolderItem = oneItem.isNavigationFolder;

        // фон строки: у папки "вверх" - основной цвет, у папок - светлый оттенок, у пометок - белый.
        // Фон нужен всегда: при перетаскивании на него накладывается цветовой фильтр
        int bgColor;
        // The up folder takes colorPrimary from the app resources; the other rows parse the fixed
        // colours above.
        if (isUpLevelFolderItem) {
            bgColor = ResImages.safeGetColorFromResById(ApplicationCustom.getAppContext(), R.color.colorPrimary);
        } else {
            bgColor = Color.parseColor(isFolderItem ? MARK_FOLDER_ROW_BG_COLOR : MARK_ROW_BG_COLOR);
        }

        if (holder.markTotalLayout != null) {
            holder.markTotalLayout.setBackgroundColor(bgColor);
        }

        if (holder.markContentLayout != null) {
            // строка - цель перетаскивания, поэтому в теге лежит сам элемент списка
            holder.markContentLayout.setTag(oneItem);
            // The same colour goes on both the outer layout and the content layout.
            holder.markContentLayout.setBackgroundColor(bgColor);
            // All four listeners are set on every bind, and null arguments clear listeners left on
            // a recycled row.
            holder.markContentLayout.setOnClickListener(clickListener);
            holder.markContentLayout.setOnLongClickListener(onItemLongClick);
            holder.markContentLayout.setOnDragListener(onItemDrag);
            holder.markContentLayout.setOnTouchListener(onItemTouch);
        }

        // картинка: папка, папка "вверх" или флаг пометки
        if (holder.markImage != null) {
            String imgRes;
            // Folder rows get a fixed resource string that picks the level-up image or the simple
            // folder image. Marks get the flag resource for their markColor.
            if (isFolderItem) {
                imgRes = "$user_image;@drawable;vmg_empty_scale=1.0f;" +
                        (isUpLevelFolderItem ? "vmg_mark_folder_level_up" : "vmg_mark_folder_simple");
            } else {
                imgRes = ElementMarksRepresentationController.getFlagResourceValue(oneItem.markColor, true);
            }
            holder.markImage.setImageDrawable(ResImages.getDrawable(imgRes));
            holder.markImage.setTag(oneItem);
        }

        if (holder.markImageRelativeLay != null) {
            holder.markImageRelativeLay.setTag(oneItem);
            holder.markImageRelativeLay.setOnClickListener(clickListener);
            // The image area is the drag handle; setDragStartToView enables or clears dragging for
            // this item.
            setDragStartToView(holder.markImageRelativeLay, holder, oneItem, onItemDrag);
        }

        // Both values come from markText; folders never count attachments.
        String plainText = getMarkTextForList(oneItem);
        int attachmentsCount = isFolderItem ? 0 : getAttachmentsCount(oneItem.markText);

        if (holder.markText != null) {
            FontController.setDefaultTypefaceToView(holder.markText, context);
            // Each branch sets single-line and ellipsize explicitly, so a recycled row does not
            // keep the other kind's settings. Folders are bold, one line and cut at the end; marks
            // wrap and use line spacing converted from sp to pixels.
            if (isFolderItem) {
                FontController.setTextSizeToView(holder.markText, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
                holder.markText.setTypeface(holder.markText.getTypeface(), Typeface.BOLD);
                holder.markText.setSingleLine(true);
                holder.markText.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                FontController.setTextSizeToView(holder.markText, FontAdjustmentRepresentationController.getMarksTextSPSize());
                FontController.setLineSpacingToView(holder.markText,
                        FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMarksLineSpacingSPSize(), context));
                holder.markText.setSingleLine(false);
                holder.markText.setEllipsize(null);
            }
            // White text on the up folder's primary-colour background, black text on the light
            // backgrounds.
            holder.markText.setTextColor(Color.parseColor(isUpLevelFolderItem ? "#FFFFFF" : "#000000"));
            holder.markText.setText(getHighlightedText(plainText, oneItem.searchString));
            // A folder row keeps its text view visible even when the name is empty; a mark with no
            // text hides it.
            holder.markText.setVisibility(plainText.length() > 0 || isFolderItem ? View.VISIBLE : View.GONE);
            holder.markText.setTag(oneItem);
            holder.markText.setOnClickListener(clickListener);
            holder.markText.setOnLongClickListener(onItemLongClick);
        }

        // имя элемента выводится только в списках пометок разных элементов (поиск, все пометки)
        if (holder.markElementText != null) {
            String elementName = "";
            // The element name is filled only when the list asks for it, the row is a mark and the
            // mark has an element; otherwise the view is hidden.
            if (showElementName && !isFolderItem && oneItem.correspondingElement != null) {
                elementName = getElName(oneItem.correspondingElement);
            }
            FontController.setDefaultTypefaceToView(holder.markElementText, context);
            FontController.setTextSizeToView(holder.markElementText, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
            holder.markElementText.setText(elementName);
            holder.markElementText.setVisibility(elementName.length() > 0 ? View.VISIBLE : View.GONE);
        }

        if (holder.markInfoLayout != null) {
            // The info layout is hidden for every folder row.
            holder.markInfoLayout.setVisibility(isFolderItem ? View.GONE : View.VISIBLE);
        }

        if (holder.markAttachImg != null) {
            // The attachment icon is loaded only when there are attachments, but visibility is set
            // every time.
            if (attachmentsCount > 0) {
                holder.markAttachImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_attach"));
            }
            holder.markAttachImg.setVisibility(attachmentsCount > 0 ? View.VISIBLE : View.GONE);
        }

        fillReminderForMark(context, oneItem, holder, objectToStoreAnimations);

        if (holder.markDateText != null) {
            int lastDate = oneItem.getLastDateModified();
            FontController.setDefaultTypefaceToView(holder.markDateText, context);
            FontController.setTextSizeToViewSmall(holder.markDateText);
            holder.markDateText.setTextColor(Color.parseColor("#808080"));
            // Only marks with a modification time above zero show a date; folders always get an
            // empty string.
            holder.markDateText.setText(!isFolderItem && lastDate > 0 ? OneMarkItemClass.getDateAsStr(lastDate, true) : "");
        }

        if (holder.markMenuBtn != null) {
            // у папки "вверх" меню нет; INVISIBLE сохраняет ширину строки как у остальных
            if (!isUpLevelFolderItem) {
                holder.markMenuBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_message_menu"));
                holder.markMenuBtn.setTag(oneItem);
                holder.markMenuBtn.setOnClickListener(onMenuClick);
            } else {
                holder.markMenuBtn.setTag(null);
                holder.markMenuBtn.setOnClickListener(null);
            }
            // The button is also INVISIBLE when no menu listener was given, even though its tag
            // and icon are set.
            holder.markMenuBtn.setVisibility(isUpLevelFolderItem || onMenuClick == null ? View.INVISIBLE : View.VISIBLE);
        }

        if (holder.markBottomLineLayout != null) {
            // под папкой "вверх" и под последней строкой полосы нет
            boolean bShouldBeBottomLine = !isUpLevelFolderItem && position < totalCount - 1;
            holder.markBottomLineLayout.setVisibility(bShouldBeBottomLine ? View.VISIBLE : View.INVISIBLE);
            if (bShouldBeBottomLine && holder.markBottomLineImg != null) {
                holder.markBottomLineImg.setBackgroundColor(Color.parseColor(MARK_ROW_LINE_COLOR));
            }
        }
    }

    /**
     * Reminder icon and time; a reminder whose time has passed rings (animated).
     */
    private static void fillReminderForMark(BaseActivity context, OneMarkItemClass oneItem, ViewHolder holder,
                                            Object objectToStoreAnimations) {
        // Reminder times are in seconds and are compared with the current time in whole seconds.
        // For example, reminder 1000 with now at 1200 rings, and its text turns red.
        boolean hasReminder = !oneItem.isFolder && oneItem.markReminderDate > 0;
        boolean isRinging = hasReminder && oneItem.markReminderDate <= (int) (System.currentTimeMillis() / 1000L);

        if (holder.markReminderImg != null) {
            if (hasReminder) {
                holder.markReminderImg.setImageDrawable(ResImages.getDrawable(
                        ElementMarksRepresentationController.getReminderResourceValue(true, true)));
            }
            if (isRinging) {
                // The image is invalidated only when the animator call returns zero or more.
                if (ValueAnimatorController.setAnimatorToView(111, holder.markReminderImg, true,
                        "markInList", objectToStoreAnimations) >= 0) {
                    BaseActivity.invalidateImgForAlarmAnimation(holder.markReminderImg);
                }
            } else {
                // если анимация была остановлена, возвращаем вью в исходное состояние
                if (ValueAnimatorController.setAnimatorToView(111, holder.markReminderImg, false,
                        "markInList", objectToStoreAnimations) == 0) {
                    holder.markReminderImg.setPivotX(0);
                    holder.markReminderImg.setPivotY(0);
                    holder.markReminderImg.setRotation(0f);
                }
            }
            holder.markReminderImg.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
        }

        if (holder.markReminderText != null) {
            FontController.setDefaultTypefaceToView(holder.markReminderText, context);
            FontController.setTextSizeToViewSmall(holder.markReminderText);
            // Red text for a ringing reminder, grey for a pending one.
            holder.markReminderText.setTextColor(Color.parseColor(isRinging ? "#D32F2F" : "#808080"));
            holder.markReminderText.setText(hasReminder ? OneMarkItemClass.getDateAsStr(oneItem.markReminderDate, true) : "");
            holder.markReminderText.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A long press on the row's image starts dragging the item, if the list supports dragging and
     * the item may be moved. The shadow is held at the point where the row was touched.
     */
    private static void setDragStartToView(View dragHandle, final ViewHolder holder, final OneMarkItemClass oneItem,
                                           View.OnDragListener onItemDrag) {
        // Without a drag listener, or for an item that cannot be dragged, all handlers are cleared
        // so a recycled row does not keep a previous item's drag.
        if (onItemDrag == null || !MarksDragAndDropUtils.canDragMarkItem(oneItem)) {
            dragHandle.setOnTouchListener(null);
            dragHandle.setOnLongClickListener(null);
            dragHandle.setLongClickable(false);
            return;
        }

        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is recorded. Adding the handle's left and top turns, for
                // example, x 10 in a handle whose left is 16 into touchX 26.
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // координаты относительно всей строки
                    holder.touchX = (int) event.getX() + v.getLeft();
                    holder.touchY = (int) event.getY() + v.getTop();
                }
                // Returning false lets the event go on to the click and long-click handling.
                return false;
            }
        });

        dragHandle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The shadow is drawn from the content layout when it exists. The clip carries the
                // item's incrementId as text and the drag's local state is the item itself.
                // startDrag's result reports whether the long click was consumed.
                View shadowView = holder.markContentLayout != null ? holder.markContentLayout : v;
                MarksDragAndDropUtils.OffsetDragShadowBuilder shadow =
                        new MarksDragAndDropUtils.OffsetDragShadowBuilder(shadowView, holder.touchX, holder.touchY);
                return shadowView.startDrag(ClipData.newPlainText("mark", String.valueOf(oneItem.incrementId)),
                        shadow, oneItem, 0);
            }
        });
    }

    /**
     * Text of the row: the folder name, or the mark text without its leading attachments block
     * and BB-codes.
     */
    private static String getMarkTextForList(OneMarkItemClass oneItem) {
        String text = StringEx.strDef(oneItem.markText, "");
        // Folder names are returned unchanged.
        if (oneItem.isFolder) {
            return text;
        }
        // A leading attachments block is cut off up to and including its closing tag; without a
        // closing tag nothing is left. For example, "[attachments][img]a[/img][/attachments] Hi"
        // leaves " Hi" for BB-code removal and trimming.
        if (text.startsWith("[attachments]")) {
            int endIdx = text.indexOf("[/attachments]");
            text = endIdx >= 0 ? text.substring(endIdx + "[/attachments]".length()) : "";
        }
        return BBCode.getPlainTextFromBBCodeWithoutImages(text).trim();
    }

    private static int getAttachmentsCount(String markText) {
        String text = StringEx.strDef(markText, "");
        // Only a leading attachments block is counted; the block runs to the closing tag, or to
        // the end of the text when that tag is missing.
        if (!text.startsWith("[attachments]")) {
            return 0;
        }
        int endIdx = text.indexOf("[/attachments]");
        String attachments = endIdx >= 0 ? text.substring(0, endIdx) : text;
        int count = 0;
        // Each "[img]" counts once, and the search resumes one character past the last match. For
        // example, "[attachments][img]a[/img][img]b[/img][/attachments]" gives 2.
        int idx = attachments.indexOf("[img]");
        while (idx >= 0) {
            count++;
            idx = attachments.indexOf("[img]", idx + 1);
        }
        return count;
    }

    /**
     * Every case-insensitive occurrence of searchString is highlighted.
     */
    private static CharSequence getHighlightedText(String text, String searchString) {
        // A null or empty search string, or empty text, returns the plain text without spans.
        if (searchString == null || searchString.length() == 0 || text.length() == 0) {
            return text;
        }
        SpannableString result = new SpannableString(text);
        String lowerText = text.toLowerCase();
        String lowerSearch = searchString.toLowerCase();
        // Matches are found in lower-cased copies and applied at the same indexes of the original
        // text. Each new search starts after the end of the previous match, so overlapping matches
        // are skipped: "aa" in "aaa" highlights only 0 to 2.
        int idx = lowerText.indexOf(lowerSearch);
        while (idx >= 0) {
            result.setSpan(new SearchHighlightSpan(Color.parseColor(MARK_SEARCH_HIGHLIGHT_COLOR)),
                    idx, idx + lowerSearch.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            idx = lowerText.indexOf(lowerSearch, idx + lowerSearch.length());
        }
        return result;
    }
}
