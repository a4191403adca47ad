package ru.talvovan.saharprom.controllers;
import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ReminderDateTimePickDialog;
import ru.talvovan.saharprom.utils.ResImages;

public class ElementMarksRepresentationController implements View.OnClickListener {

    private ArrayList<OneMarkItemClass> marks;  // список меток
    private MarksListAdapter markAdapter;       // адаптер для списка меток
    private Spinner colorFilterSpinner = null;  // селектор цвета метки, как фильтра для показа
    private Spinner reminderFilterSpinner = null; // селектор фильтра по напоминаниям
    private int lastFlag = -1;
    private int lastReminderValue = -1;
    private boolean lockFlagFilter = false;
    private boolean lockReminderFilter = false;
    private boolean searchPanelIsVisible = false;
    private int searchSessionNumber = -1;
    private int currentSearchPos = -1;
    public int elId = -1;
    public int catId = -1;
    private BaseActivity parentBaseActivity;

    /**
     * строка ресурса картинки флага заданного цвета
     */
    public static String getFlagResourceValue(int flag, boolean empty) {
        return "$user_image;@drawable;vmg_empty_scale=1.25f;" + getFlagVmg(flag, empty) + "*scale=2f";
    }

    /**
     * строка ресурса картинки фильтра по цветам флагов
     */
    public static String getFlagResourceValueForFilters(ArrayList<Integer> flags) {
        StringBuilder sb = new StringBuilder("$filter_image;base=0,flag;");
        if (flags != null && flags.size() != 0) {
            for (int i = 0; i < flags.size(); i++) {
                int flag = flags.get(i).intValue();
                // Flags of 0 or below add nothing, so a null, empty or all-zero list gives only
                // the base part of the string.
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
        StringBuilder sb = new StringBuilder("filter_alarm;");
        for (int i = 0; i < reminders.size(); i++) {
            int reminder = reminders.get(i).intValue();
            // Only 1 and 2 add an icon part; any other positive value adds nothing. The list must
            // not be null.
            if (reminder > 0) {
                sb.append(reminder == 1 ? "static_alarm;" : reminder == 2 ? "ringing_alarm;" : "");
            }
        }
        return sb.toString();
    }

    private ImageButton marksBtnFlag = null; // кнопка для выбора цвета пометки на отсылаемую заметку
    private ImageButton marksBtnReminder = null; // кнопка для выбора даты напоминания на отсылаемую заметку
    private EditTextWithKeyPrelistener marksEditText = null; // поле ввода новой заметки

    private void setMarkFlagColor(int flag) {
        if (marksBtnFlag != null) {
            // Any negative flag, including the -1 "not set" value, is stored as 0, so the tag and
            // lastFlag are always non-negative.
            if (flag < 0) { // замещение в том числе и для -1
                flag = 0;
            }
            // The hidden spinner is kept in step with the chosen colour, so its position has to
            // match the flag value.
            Spinner dummySpinner = marksDummySpinner;
            if (dummySpinner != null) {
                dummySpinner.setSelection(flag);
            }
            marksBtnFlag.setImageDrawable(ResImages.getDrawable(getFlagResourceValue(flag, false)));
            // The tag is the value the send path reads back in getSendMarkColor, so it must stay a
            // decimal string.
            marksBtnFlag.setTag(String.valueOf(flag));
            lastFlag = flag;
        }
    }

    public static String getReminderResourceValue(boolean alarm, boolean outlineGray) {
        return getReminderResourceValue(alarm, outlineGray, false);
    }

    /**
     * строка ресурса картинки будильника: цветного при напоминании, иначе контурного серого или белого
     */
    public static String getReminderResourceValue(boolean alarm, boolean outlineGray, boolean largeScale) {
        String s = "$user_image;@drawable;vmg_empty_scale=" + (largeScale ? "2.75f;" : "1.25f;");
        if (alarm) {
            s = s + "vmg_clock_color";
        } else {
            s = s + (outlineGray ? "vmg_clock_outline_gray" : "vmg_clock_outline_white");
        }
        // The scale suffix is added only for the small variant; the large variant relies on its
        // empty-scale value of 2.75.
        return largeScale ? s : s + "*scale=2f";
    }

    private void setMarkReminder(int time) {
        if (marksBtnReminder != null) {
            // Zero or negative time means no reminder; it is stored as 0 so the tag and
            // lastReminderValue never hold -1 after this call.
            boolean alarm = time > 0;
            if (!alarm) {
                time = 0;
            }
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

    private int getSendMarkColor() {
        int flag = 0;
        if (marksBtnFlag != null) {
            String s = (String) marksBtnFlag.getTag();
            // A missing or unparsable tag yields 0, meaning no colour.
            flag = s != null ? StringEx.strToInt(s, flag) : flag;
        }
        return flag;
    }

    private int getSendMarkReminder() {
        int rem = 0;
        if (marksBtnReminder != null) {
            String s = (String) marksBtnReminder.getTag();
            // A missing or unparsable tag yields 0, meaning no reminder.
            rem = s != null ? StringEx.strToInt(s, rem) : rem;
        }
        return rem;
    }


    private int touchFlagHiddenSpinnerCount = 0;

    private Element.Folder currentFolder = null;

    public void reloadChangedMarksAndInvalidateFilter() {
        // While the search panel is shown, the list holds search results, so a reload would
        // replace them.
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

    public boolean doHandleMessage(Message msg) {
        if (msg.what == 3) {
            if (msg.arg1 == 13) {
                // A reload for message 3/13 only happens when neither the colour nor the reminder
                // filter is set; with a filter active, the list is left as it is.
                if (flagFilterValue == 0 && reminderFilterValue == 0) {
                    reloadChangedMarksAndInvalidateFilter();
                }
            }
        } else {
            // Messages 158 and 159 only redraw the existing items; the list itself is not
            // reloaded.
            if (msg.what == 158 || msg.what == 159) {
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                    @Override
                    public void run() {
                        if (markAdapter != null) {
                            markAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                // Search results arrive in batches: 15221 carries one batch and 15222 the last
                // one, so only the final batch turns the search indicator off. That happens before
                // the session check, so a finished stale search still clears the indicator.
                if (msg.what == 15221 || msg.what == 15222) { // очередная порция результатов поиска
                    if (msg.what == 15222) {
                        showSearchIndicator(false);
                    }
                    // arg1 carries the search session number. Batches from an older session are
                    // dropped here, so results from different queries never mix.
                    if (msg.arg1 != searchSessionNumber) {
                        return false; // не наша сессия - и не надо работать
                    }
                    if ((msg.obj != null) && (msg.obj instanceof ArrayList)) {
                        // The new list is built and sorted on the calling thread. The adapter's
                        // backing list is only changed inside the UI-thread runnable, so the
                        // adapter never sees a half-filled list.
                        final ArrayList<OneMarkItemClass> newMarks = new ArrayList<OneMarkItemClass>();
                        newMarks.addAll(marks);

                        // An empty list before this batch means this is the first batch with
                        // results, so the current search position is reset to the first item.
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
                        // A batch with no OneMarkItemClass entries leaves the displayed list and
                        // the search position untouched.
                        if (c > 0) {
                            if (checkSelected) {
                                currentSearchPos = 0;
                            }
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
                    // Runs for every batch of the current session, including an empty or malformed
                    // one, and the message is reported as handled.
                    invalidateSearchNumbers();
                    return true;
                }
                switch (msg.what) {
                    case 64:
                    case 65:
                    case 67:
                        reloadChangedMarksAndInvalidateFilter();
                        break;
                    case 66:
                        // Message 66 triggers a folder reorder only when arg1 is 335; other values
                        // of arg1 are ignored.
                        if (msg.arg1 == 335) {
                            BaseActivity.safeRunOnUiThread(parentBaseActivity, getFolderReorderRunnable());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Every branch except a search batch of the current session returns false, even when it
        // did some work.
        return false;
    }

    /**
     * компаратор для сортировки списка меток
     */
    public final static class MarksItemsComparator implements Comparator<OneMarkItemClass> {

        @Override
        public int compare(OneMarkItemClass o1, OneMarkItemClass o2) {
            if ((o1 == null) && (o2 == null)) return 0;
            if (o2 == null) return -1;
            if (o1 == null) return 1;
            // Order: navigation folders first, then other folders ordered by ascending priority,
            // then marks with the newest modification first; null items go to the end. For
            // example, marks modified at 100 and 250 sort as 250, 100.
            if (o1.isNavigationFolder && !o2.isNavigationFolder) return -1;
            if (o2.isNavigationFolder && !o1.isNavigationFolder) return 1;
            if (o1.isFolder != o2.isFolder) return o1.isFolder ? -1 : 1; // папка - всегда выше заметок
            if (o1.isFolder && o2.isFolder) { // если оба - папки
                // Subtraction is used as the result, so priorities far enough apart to overflow an
                // int would give the wrong sign.
                return o1.priority - o2.priority;
            } else {
                // Reversed operands give a descending order by modification time.
                return o2.getLastDateModified() - o1.getLastDateModified();
            }
        }
    }

    // фильтры меток
    private int flagFilterValue = 0;
    private int reminderFilterValue = 0;

    private boolean anyFilterApplied() {
        return (flagFilterValue > 0) || (reminderFilterValue > 0);
    }

    /**
     * сбрасывает фильтры по цвету и напоминанию и перезагружает метки, если что-то изменилось
     */
    private void dropAllFiltersForMarks() {
        // Both filters are reset before any reload; the reload runs once, and only if at least one
        // filter actually changed.
        boolean flagChanged = changeFilterValue(0, true);
        boolean reminderChanged = changeFilterValue(0, false);
        if (flagChanged || reminderChanged) {
            if (flagChanged) {
                // The lock keeps the spinner's selection listener from treating this programmatic
                // change as a user choice and reloading a second time. The finally block makes
                // sure the lock is released even if setSelection throws.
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
            reloadMarks(true);
        }
    }


    private void doInvalidateTab() {
        if (invalidateTabInterface != null) {
            invalidateTabInterface.doInvalidateTab();
        }
    }

    public void doOnStart() {
        RVS.logForDevelopment("MARKSTEST", "doOnStart");
        doInvalidateTab();
    }

    public void doOnStop() {
        searchPanelIsVisible = false;
        setEditorVisible(false);
        showMarkFlagColorPopup(false);
    }

    public void doOnResume() {
        RVS.logForDevelopment("MARKSTEST", "doOnResume");
        // The hidden-spinner touch counter starts again from zero on every resume.
        touchFlagHiddenSpinnerCount = 0;
        invalidateSearchAndFiltersPanelsHeight();
        doInvalidateTab();
        reloadMarks(true, -1, false, true, false);
    }

    public void doOnPause() {
        searchPanelIsVisible = false;
        hideSearchPanel();
        showMarkFlagColorPopup(false);
    }


    public boolean doHandleBackPressed() {
        if (isEditorVisible()) {
            setEditorVisible(false);
            return true;
        } else {
            // Back first closes the editor, then moves up one folder level. A parent that is
            // missing, is not a folder or has id 0 returns to the root, with currentFolder set to
            // null.
            if (currentFolder != null) {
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
            // At the root with the editor closed, back is not consumed and is left to the
            // activity.
            return false;
        }
    }

    // region Работа с интерфейсом

    private boolean isEditorVisible() {
        // The editor counts as open only when the add image is hidden and the send panel is
        // visible.
        return addMarkImg != null && addMarkImg.getVisibility() == View.GONE && isSendPanelVisible();
    }

    private boolean isSendPanelVisible() {
        return marksBtnSendLayout != null ? marksBtnSendLayout.getVisibility() == View.VISIBLE : false;
    }


    private void setEditorVisible(boolean isVisible) {
        if (isVisible) {
            if (addMarkImg != null) {
                addMarkImg.setVisibility(View.GONE);
                addMarkImg.clearFocus();
            }
            if (marksSendMarkPanel != null) {
                marksSendMarkPanel.setVisibility(View.VISIBLE);
                // Posting defers showing the keyboard until the panel has been laid out after
                // becoming visible.
                marksSendMarkPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseActivity.showSoftKeyboard(parentBaseActivity, marksEditText);
                    }
                });
            }
        } else {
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
            totalLayout.setTag(String.valueOf(flag));
            totalLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String st = (String) v.getTag();
                    // The item's tag holds its flag number; a missing or bad tag selects 0.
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
        String text = marksEditText.getText().toString();
        String st = (String) marksBtnFlag.getTag();
        int flag = st != null ? StringEx.strToInt(st, 0) : 0;

        st = (String) marksBtnReminder.getTag();
        int reminder = st != null ? StringEx.strToInt(st, 0) : 0;

        int attCount = getAttachmentsCount();
        // A mark is valid if at least one of these is present: text, a positive flag, a positive
        // reminder or an attachment. This needs marksEditText, marksBtnFlag and marksBtnReminder
        // to be non-null.
        return text.length() == 0 && flag <= 0 && reminder <= 0 && attCount <= 0 ? false : true;
    }


    private LinearLayout marksSendMarkPanel = null; // панель с полем ввода и кнопками вариантов
    private Spinner marksDummySpinner = null;
    private LinearLayout marksBtnSendLayout = null;
    private TextView markPanelReminderText = null;
    private ImageView addMarkImg = null;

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
                    ReminderDateTimePickDialog.showDialogForReminderDateTimePick(parentBaseActivity, lastReminderValue, new ReminderDateTimePickDialog.OnUserChoiceListener() {
                        @Override
                        public void onUserChoice(int resultVariant, int value) {
                            // Result 0 takes the chosen time and result 1 clears the reminder; any
                            // other result keeps the previous value and just reapplies it.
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
                        int markId = MarksSubscriber.uiAddMarkAsPrivate(Container.ensureElementByID(elId, catId), getMarkText(), getSendMarkColor(), getSendMarkReminder(), currentFolder);
                        Toast.makeText(parentBaseActivity, "Пометка сохранена", Toast.LENGTH_SHORT).show();
                        parentBaseActivity.hideSoftKeyboard();
                        // After saving, the colour and reminder are reset to "not set" and the
                        // text and attachments are cleared. The filters are then adjusted so that
                        // the new mark is visible.
                        lastReminderValue = -1;
                        lastFlag = -1;
                        setMarkFlagColor(lastFlag);
                        setMarkReminder(lastReminderValue);
                        marksEditText.setText("");
                        removeAttachments();
                        changeFiltersForMarkToBeVisible(markId);
                        setEditorVisible(false);
                    } else {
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


    public interface InvalidateTabInterface {
        public void doInvalidateTab();
    }

    private InvalidateTabInterface invalidateTabInterface;

    public interface GetAvailableScreenSizeInterface {
        public Point doGetAvailableScreenSize();
    }

    private GetAvailableScreenSizeInterface getAvailableScreenSizeInterface;

    private Point doGetAvailableScreenSize() {
        if (getAvailableScreenSizeInterface != null) {
            return getAvailableScreenSizeInterface.doGetAvailableScreenSize();
        }
        // Null means no provider is set; callers have to handle it.
        return null;
    }

}
