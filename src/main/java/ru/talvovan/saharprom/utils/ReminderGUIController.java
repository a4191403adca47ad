/*
 * Drives a reminder editor screen. It binds the caption, date, time, quick-choice and text views
 * of a BaseActivity, keeps the chosen moment in a static DateInfo shared by all instances, and
 * stores the reminder in an OnlineObjects item chosen by the object's category. Callers construct
 * it with the activity, call initReminderGUIController to bind views and fill the quick-choice
 * list, then call setCurrDateInfoFromReminder or setDateAndTextOfReminder to load values. Taps
 * open date or time picker fragments, whose results come back through onDateSet and onTimeSet, or
 * a quick-choice list that sets the moment, saves and may finish the activity. Saving writes the
 * server-side time under the object ID and the escaped text under "xmsg" plus the ID.
 */
package ru.talvovan.saharprom.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Acts as click, time-set and date-set listener at once, so the same instance is handed to the
 * views and to both picker fragments.
 */
public class ReminderGUIController implements View.OnClickListener, TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Quick-choice labels whose positions, not their text, select the offset in
     * getNextDateFromDefValueInSeconds, so reordering or inserting entries changes which offset
     * each label gets. Static, so it is shared by all instances and refilled by each
     * initReminderGUIController call.
     */
    private static List<String> defaultValuesForRemind = new ArrayList<String>();

    private TextView reminderCaptionView;
    private TextView reminderTimeView;
    private ImageButton reminderTimeBtn;
    private TextView reminderDateView;
    private ImageButton reminderDateBtn;
    private TextView reminderDefaultValuesView;
    private ImageButton reminderDefaultValuesBtn;
    private EditText reminderText;

    /**
     * Shown in the text field by setReminderInfoToControls; setCurrDateInfoFromReminder resets it
     * to empty before loading, so an object without a stored reminder gets a blank field.
     */
    private String initialText; // Начальное значение напоминания

    /**
     * Wraps a 24-hour TimePickerDialog; startHour and startMinute must be assigned before show,
     * because onCreateDialog reads them, and the chosen time is forwarded to the listener given to
     * setListener.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public int startHour; // Начальное значение часа
        public int startMinute; // Начальное значение минуты
        private TimePickerDialog.OnTimeSetListener listener;

        /**
         * Public no-argument constructor, which the fragment framework needs to recreate the
         * fragment.
         */
        public TimePickerFragment() {
            super();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light_Panel, this, startHour, startMinute, true);
        }

        public void setListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Without a listener the selection is dropped.
            if (this.listener != null) this.listener.onTimeSet(view, hourOfDay, minute);
        }

    }

    /**
     * Same pattern as TimePickerFragment for a DatePickerDialog; startMonth is zero-based like
     * Calendar.MONTH, which is what onClick copies into it.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public int startYear; // Начальное значение года
        public int startMonth; // Начальное значение месяца
        public int startDay; // Начальное значение дня
        private DatePickerDialog.OnDateSetListener listener;

        public DatePickerFragment() {
            super();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);
        }

        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (this.listener != null) this.listener.onDateSet(view, year, month, day);
        }
    }

    /**
     * Broken-down local date and time; month is zero-based as in Calendar.MONTH, and minute may
     * exceed 59 right after the default five-minute offset, which getCurrDateInfoAsSeconds folds
     * into the hour.
     */
    public static class DateInfo {
        public int year; // год
        public int month; // месяц
        public int day; // день
        public int hour; // час
        public int minute; // минута
    }

    /**
     * Static, so every controller instance reads and writes the same moment; some paths replace
     * the object and others change its fields in place.
     */
    private static DateInfo currDateInfo = new DateInfo(); // Текущие дата-время для напоминания

    /**
     * reminderDate holds local seconds since the epoch, after conversion by RVS.
     */
    public static class ReminderInfo {
        public long reminderDate;
        public String reminderText;
    }

    // Переводит время от начала эпохи в DateInfo
    private DateInfo getDateInfoFromDateInSeconds(long dateInSec) {
        // Splits the seconds into fields in the device's default time zone; multiplying by 1000L
        // keeps the arithmetic in long.
        DateInfo res = new DateInfo();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( dateInSec * 1000L );
        res.year = calendar.get(Calendar.YEAR);
        res.month = calendar.get(Calendar.MONTH);
        res.day = calendar.get(Calendar.DAY_OF_MONTH);
        res.hour = calendar.get(Calendar.HOUR_OF_DAY);
        res.minute = calendar.get(Calendar.MINUTE);
        return res;
    }

    /*
     * Возвращает тип напоминания для онлайн-объекта по catId
     */
    public int getSubTypeFromCatID() {
        int subType;
        // Only categories 2 and -10 map to a positive subtype; -1 makes getOnlineObjectByCatId
        // return null, so saving and deleting show an error dialog instead.
        switch (objectCatID) {
            case 2: // пользователь
                subType = 36;
                break;
            case -10: // заметка
                subType = 67;
                break;
            default:
                subType = -1;
        }
        return subType;
    }

    /**
     * Filled lazily by getOnlineObjectByCatId and reused for every later call on this instance
     * once it is set.
     */
    private OnlineObjects.OOItem reminderOnlineObj = null;

    // Возвращает OnlineObject для хранения напоминания с учетом catId
    private OnlineObjects.OOItem getOnlineObjectByCatId(int catId) {
        // The subtype comes from objectCatID; when it is not positive nothing is cached and null
        // is returned, so the next call tries again.
        if (reminderOnlineObj == null) {
            int type = getSubTypeFromCatID();
            if (type > 0) {
                final int fullTypeForInitTask = NConst.getMsgType(3, type);
                reminderOnlineObj = OnlineObjects.ensureItem(fullTypeForInitTask);
            }
        }
        return reminderOnlineObj;
    }

    private int objectID; // ID объекта, к которому будет/уже установленно нам
    private int objectCatID; // Тип объекта, к которому будет/уже установленно нам

    private BaseActivity activity; // Ссылка на активити для отображения интерфейса
    /*
     * Возвращает информацию о напоминании по catId
     */
    private ReminderInfo getReminderInfo(int objectID, int catId) {
        OnlineObjects.OOItem oi = this.getOnlineObjectByCatId(catId);
        if (oi != null) {
            // The stored value is read with an empty default and parsed with a default of 0L; only
            // a positive converted time yields a ReminderInfo, and null otherwise means no
            // reminder.
            long date = RVS.serverReminderTimeToLocalTime(StringEx.strToLong(oi.getValue(String.valueOf(objectID), ""), 0L));
            if (date > 0) {
                ReminderInfo ri = new ReminderInfo();
                ri.reminderDate = date;
                // The text sits under a separate key, "xmsg" followed by the object ID;
                // saveRemindInfoToOnlineObject stores it XML-escaped and it is unescaped here.
                ri.reminderText = StringEx.getXMLUnEscapeString( oi.getValue("xmsg" + String.valueOf(objectID), "") );
                return ri;
            }
        }
        return null;
    }

    /*
     * Задает ID и Cat_ID нашему контроллеру и пытается загрузить информацию о напоминании из онлайн-объекта
     */
    public void setCurrDateInfoFromReminder(int objectId, int objectCatId) {
        // Both IDs must be set before getReminderInfo runs, because the online object lookup reads
        // objectCatID.
        objectID = objectId;
        objectCatID = objectCatId;
        initialText = "";
        ReminderInfo rInfo = getReminderInfo(objectId, objectCatId);
        if (rInfo != null) {
            currDateInfo = getDateInfoFromDateInSeconds(rInfo.reminderDate);
            initialText = rInfo.reminderText;
        } else {
            Calendar calendar = Calendar.getInstance();
            currDateInfo.year = calendar.get(Calendar.YEAR);
            currDateInfo.month = calendar.get(Calendar.MONTH);
            currDateInfo.day = calendar.get(Calendar.DAY_OF_MONTH);
            currDateInfo.hour = calendar.get(Calendar.HOUR_OF_DAY);
            // At 14:57 this stores minute 62; the lenient Calendar in getCurrDateInfoAsSeconds
            // turns it into 15:02 for display and saving.
            currDateInfo.minute = calendar.get(Calendar.MINUTE) + 5; // По умолчанию напоминание будет через 5 минут
        }
        // Code 2 refreshes both the date and time labels without saving; setReminderInfoToControls
        // then fills the caption and text.
        invalidateDateAndTime(2);
        setReminderInfoToControls();
    }

    /*
     * Задает дату-время и текст напоминания
     */
    public void setDateAndTextOfReminder(long reminderDateInSeconds, String remindText) {
        initialText = remindText;

        // Zero or negative means no date was given, so the default of now plus five minutes is
        // used, as in setCurrDateInfoFromReminder.
        if (reminderDateInSeconds > 0) {
            currDateInfo = getDateInfoFromDateInSeconds(reminderDateInSeconds);
        } else {
            Calendar calendar = Calendar.getInstance();
            currDateInfo.year = calendar.get(Calendar.YEAR);
            currDateInfo.month = calendar.get(Calendar.MONTH);
            currDateInfo.day = calendar.get(Calendar.DAY_OF_MONTH);
            currDateInfo.hour = calendar.get(Calendar.HOUR_OF_DAY);
            currDateInfo.minute = calendar.get(Calendar.MINUTE) + 5; // По умолчанию напоминание будет через 5 минут
        }
        invalidateDateAndTime(2);
        setReminderInfoToControls();
    }

    /*
     * Задает дату-время нашему контроллеры
     */
    private void setCurrDateInfo(int year, int month, int day, int hour, int minute) {
        // Negative arguments act as a keep marker: the overloads below pass -1 to update only the
        // date or only the time.
        if (year >= 0 && month >= 0 && day >= 0) {
            currDateInfo.year = year;
            currDateInfo.month = month;
            currDateInfo.day = day;
        }
        if( hour >= 0 && minute >= 0) {
            currDateInfo.hour = hour;
            currDateInfo.minute = minute;
        }
    }

    /*
     * Задает дату нашему контроллера
     */
    private void setCurrDateInfo(int year, int month, int day) {
        setCurrDateInfo(year, month, day, -1, -1);
    }

    /*
     * Задает время нашему контроллера
     */
    private void setCurrDateInfo(int hour, int minute) {
        setCurrDateInfo(-1, -1, -1, hour, minute);
    }

    /*
     * Возвращает дату-время в виде строки по датам в секундах от начала эпохи
     */
    public static String getDateInSecondsAsString(int date) {
        // The int is widened to long before multiplying by 1000, since for example 1,700,000,000 ×
        // 1000 overflows int; formatting uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        return sdf.format(((long)date) * 1000L);
    }

    /*
     * Возвращает дату из строки, которая была в списке defaultValues
     */
    private static int getNextDateFromDefValueInSeconds(String defVal) {
        Calendar calendar = Calendar.getInstance();
        int res = (int)( System.currentTimeMillis() / 1000L );
        final int veryMorningHour = 6; // Часа, когда начинается утро
        int addMonth = 0;
        int addDays = 0;
        int addHours = 0;
        int addMinutes = 0;
        boolean isMorningAdjustmentExists = false;
        boolean converted = true;
        // The label is found in defaultValuesForRemind by equality, and its index picks the
        // offset: 0–1 add minutes, 2–6 hours, 7–12 days and 13 one month.
        int idx = defaultValuesForRemind.indexOf(defVal);
        if (idx >= 0) {
            switch (idx) {
                case 0: addMinutes = 15; isMorningAdjustmentExists = false; break;
                case 1: addMinutes = 30; isMorningAdjustmentExists = false; break;
                case 2: addHours = 1; isMorningAdjustmentExists = false; break;
                case 3: addHours = 2; isMorningAdjustmentExists = false; break;
                case 4: addHours = 3; isMorningAdjustmentExists = false; break;
                case 5: addHours = 6; isMorningAdjustmentExists = false; break;
                case 6: addHours = 24; isMorningAdjustmentExists = false; break;
                case 7: addDays = 1; isMorningAdjustmentExists = true; break;
                case 8: addDays = 2; isMorningAdjustmentExists = true; break;
                case 9: addDays = 3; isMorningAdjustmentExists = true; break;
                case 10: addDays = 5; isMorningAdjustmentExists = true; break;
                case 11: addDays = 7; isMorningAdjustmentExists = true; break;
                case 12: addDays = 14; isMorningAdjustmentExists = true; break;
                case 13: addMonth = 1; isMorningAdjustmentExists = true; break;
                default:
                    break;
            }
        } else {
            converted = false;
        }
        // For an unknown label res stays the current time in seconds, without rounding to the
        // minute.
        if (converted) {
            if (addMonth > 0) calendar.add(Calendar.MONTH, addMonth);
            if (addDays > 0) calendar.add(Calendar.DAY_OF_YEAR, addDays);
            if (addHours > 0) calendar.add(Calendar.MINUTE, addHours * 60);
            if (addMinutes > 0) calendar.add(Calendar.MINUTE, addMinutes);
            // Day and month choices land on 06:00 of the target day: "Завтра" (index 7) chosen at
            // 22:40 gives 06:00 the next day, and a one-month choice on January 31 is clamped by
            // Calendar to the last day of February, then set to 06:00.
            if (isMorningAdjustmentExists) {
                calendar.set(Calendar.HOUR_OF_DAY, veryMorningHour);
                calendar.set(Calendar.MINUTE, 0);
            }
            // Zeroing seconds keeps the result on a whole minute, matching
            // getCurrDateInfoAsSeconds; for example "Через 1 час" at 14:10:37 gives 15:10:00.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            res = (int)( calendar.getTimeInMillis() / 1000L );
        }

        return res;
    }

    /*
     * Создает контроллер для указанной активити
     */
    public ReminderGUIController(BaseActivity avt) {
        // IDs of -1 mean no object yet; setReminderInfoToControls leaves out the object name while
        // either ID is negative.
        activity = avt;
        objectID = -1;
        objectCatID = -1;
        initialText = "";
    }

    /*
     * Задает слушателей и начальные установки для всех элементов управления
     */
    private void setListenersAndDefaultsToControls() {
        // Each bound view, label or button, gets this controller as its click listener; null views
        // are skipped, so a layout may leave any of them out.
        setOnClickToViewIfExists(reminderCaptionView);
        setOnClickToViewIfExists(reminderTimeView);
        setOnClickToViewIfExists(reminderTimeBtn);
        setOnClickToViewIfExists(reminderDateView);
        setOnClickToViewIfExists(reminderDateBtn);
        setOnClickToViewIfExists(reminderDefaultValuesView);
        setOnClickToViewIfExists(reminderDefaultValuesBtn);

        if (reminderText != null) {
            // The text field gets the incoming-message nine-patch background; the cast requires
            // that resource to be a nine-patch.
            final NinePatchDrawable msg_bg_in = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.drawable.msg_bg_in);
            OldCompat.setBackground(reminderText, msg_bg_in);
        }
    }

    /*
     * Осуществляет инициализацию экземпляра контроллера на основе ссылок на элементы GUI
     */
    public void initReminderGUIController(
            TextView reminderCaptionView,
            TextView reminderTimeView,
            ImageButton reminderTimeBtn,
            TextView reminderDateView,
            ImageButton reminderDateBtn,
            TextView reminderDefaultValuesView,
            ImageButton reminderDefaultValuesBtn,
            EditText reminderText
    ) {
        this.reminderCaptionView = reminderCaptionView;
        this.reminderTimeView = reminderTimeView;
        this.reminderTimeBtn = reminderTimeBtn;
        this.reminderDateView = reminderDateView;
        this.reminderDateBtn = reminderDateBtn;
        this.reminderDefaultValuesView = reminderDefaultValuesView;
        this.reminderDefaultValuesBtn = reminderDefaultValuesBtn;
        this.reminderText = reminderText;
        // Clearing first keeps the list at exactly fourteen entries, in the order the index switch
        // expects, however many times this runs.
        defaultValuesForRemind.clear();
        defaultValuesForRemind.add("Через 15 минут");
        defaultValuesForRemind.add("Через 30 минут");
        defaultValuesForRemind.add("Через 1 час");
        defaultValuesForRemind.add("Через 2 часа");
        defaultValuesForRemind.add("Через 3 часа");
        defaultValuesForRemind.add("Через 6 часов");
        defaultValuesForRemind.add("Через 24 часа");
        defaultValuesForRemind.add("Завтра");
        defaultValuesForRemind.add("Послезавтра");
        defaultValuesForRemind.add("Через 3 дня");
        defaultValuesForRemind.add("Через 5 дней");
        defaultValuesForRemind.add("Через неделю");
        defaultValuesForRemind.add("Через 2 недели");
        defaultValuesForRemind.add("Через 1 месяц");
        // Must run after the fields are assigned, because the listeners and the background are
        // applied to those fields.
        setListenersAndDefaultsToControls();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The month arrives zero-based from the picker, the same convention as Calendar.MONTH, so
        // it is stored unchanged; only the date label is refreshed.
        setCurrDateInfo(year, monthOfYear, dayOfMonth);
        invalidateDateAndTime(0);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the time label is refreshed; the date part of currDateInfo stays as it was.
        setCurrDateInfo(hourOfDay, minute);
        invalidateDateAndTime(1);
    }

    /*
     * Возвращает текущую дату-время как количество секунд от начала эпохи
     */
    public int getCurrDateInfoAsSeconds() {
        // Starts from the current instant and overwrites every field down to milliseconds, so
        // nothing of the present time remains; the default lenient Calendar normalises
        // out-of-range values such as minute 62.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, currDateInfo.year);
        calendar.set(Calendar.MONTH, currDateInfo.month);
        calendar.set(Calendar.DAY_OF_MONTH, currDateInfo.day);
        calendar.set(Calendar.HOUR_OF_DAY, currDateInfo.hour);
        calendar.set(Calendar.MINUTE, currDateInfo.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The result is truncated to int seconds, computed in the default time zone.
        return (int)(calendar.getTimeInMillis() / 1000L);
    }

    /*
     * Возвращает текст напоминания из поля ввода
     */
    public String getTextForReminder() {
        String res = "";
        if (reminderText != null) {
            res = reminderText.getText().toString();
        }
        return res;
    }

    /*
     * Возвращает время в виде строки по дате в секундах от начала эпохи
     */
    public String getDateAsTimeStr(int dateInSec) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(((long)dateInSec) * 1000L);
    }

    /*
     * Проверяет, является ли текущие время валидным для выставления напоминания
     */
    public boolean isCurrDateTimeValid() {
        long curTimeMS = System.currentTimeMillis();
        long reminderTimeMS = ((long)getCurrDateInfoAsSeconds()) * 1000L;
        // Requires strictly more than 60 seconds ahead; because seconds are zeroed, at 12:00:30 a
        // reminder for 12:01 is only 30 seconds ahead and fails, while 12:02 passes.
        return (reminderTimeMS > curTimeMS + 60 * 1000); // Плюс одна минута от текущего времени
    }

    /*
     * Возвращает дату в виде строки по дате в секундах от начала эпохи
     */
    public String getDateAsDateStr(int dateInSec) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(((long)dateInSec) * 1000L);
    }

    private void setTextToTextViewIfExists(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    private void setOnClickToViewIfExists(View view) {
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    // what: -1 - очистить, 0 - дата, 1 - время, 3 - дата и время с сохранением, иначе - дата и время
    private void invalidateDateAndTime(int what) {
        // Computed once up front and used by every branch except clearing.
        int dateInSec = getCurrDateInfoAsSeconds();
        if (what == -1) {
            setTextToTextViewIfExists(reminderDateView, "");
            setTextToTextViewIfExists(reminderTimeView, "");
        } else
        if (what == 0) {
            setTextToTextViewIfExists(reminderDateView, "Дата: " + getDateAsDateStr(dateInSec));
        } else
        if (what == 1) {
            setTextToTextViewIfExists(reminderTimeView, "Время: " + getDateAsTimeStr(dateInSec));
        } else {
            setTextToTextViewIfExists(reminderDateView, "Дата: " + getDateAsDateStr(dateInSec));
            setTextToTextViewIfExists(reminderTimeView, "Время: " + getDateAsTimeStr(dateInSec));

            // Сразу сохраняем напоминание и закрываем активити, если нам это потребовалось
            if (what == 3) {
                // A failed save leaves the screen open with the error dialog shown by
                // saveRemindInfoToOnlineObject; only a successful save finishes the activity.
                if (saveRemindInfoToOnlineObject()) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the bound fields; a view that matches none of them
        // is ignored.
        if (view != null) {
            if (view == reminderDateView || view == reminderDateBtn) {
                // The picker starts at the current moment, and the chosen date returns through
                // onDateSet because this controller is the listener.
                DatePickerFragment dialogFragment = new DatePickerFragment();
                dialogFragment.startYear = currDateInfo.year;
                dialogFragment.startMonth = currDateInfo.month;
                dialogFragment.startDay = currDateInfo.day;
                dialogFragment.setListener(this);

                // The tags "datePicker" and "timePicker" name the fragments in the activity's
                // support fragment manager.
                dialogFragment.show(activity.getSupportFragmentManager(), "datePicker");
            } else
            if (view == reminderTimeView || view == reminderTimeBtn) {
                TimePickerFragment dialogFragment = new TimePickerFragment();
                dialogFragment.startHour = currDateInfo.hour;
                dialogFragment.startMinute = currDateInfo.minute;
                dialogFragment.setListener(this);

                dialogFragment.show(activity.getSupportFragmentManager(), "timePicker");
            } else
            if (view == reminderDefaultValuesView || view == reminderDefaultValuesBtn) {
                showDialogForDefaultRemindTimeChoice(activity);
            }
        }
    }

    /**
     * Shows the quick-choice list with nothing preselected (checked item -1); picking an entry
     * saves at once through code 3, with no confirm step.
     */
    private void showDialogForDefaultRemindTimeChoice(Activity sinfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(sinfo);
        builder.setTitle("Напомнить");
        builder.setNegativeButton("Отмена", null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(sinfo, android.R.layout.select_dialog_singlechoice,
                defaultValuesForRemind);
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    String defVal = defaultValuesForRemind.get(which);
                    int date = getNextDateFromDefValueInSeconds(defVal);
                    // Replacing the static currDateInfo changes the moment seen by every other
                    // instance as well.
                    currDateInfo = getDateInfoFromDateInSeconds(date);
                    invalidateDateAndTime(3);
                }
                // Any exception from dismissing is swallowed, so it cannot escape the click
                // callback.
                try {
                    dialog.dismiss();
                } catch (Exception ex) {}
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /*
     * Устанавливает напоминание для нашего события
     */
    public boolean saveRemindInfoToOnlineObject() {
        // Returns true only when the online object exists and the chosen time passes
        // isCurrDateTimeValid.
        final OnlineObjects.OOItem oi = getOnlineObjectByCatId(objectCatID);
        boolean res = false;
        if (oi != null) {
            res = true;
            String err = "";

            // When the time is too close, a dialog is shown and false is returned. The values
            // below are then not written.
            if (!isCurrDateTimeValid()) {
                err = "До момента напоминания должно быть не меньше минуты";
                DialogActivity.showDialogForActivity(activity, new DialogInfo("Напоминание", err, 0), null, false);
                res = false;
                return res;
            }

            // beginUpdate and endUpdate bracket both keys, so the time and the text are written as
            // one update.
            oi.beginUpdate();
            // RVS converts the local seconds to the server's reminder time, and the text is
            // XML-escaped, mirroring the conversion and unescape in getReminderInfo.
            oi.setValue(String.valueOf(objectID), String.valueOf(RVS.localTimeToServerReminderTime(getCurrDateInfoAsSeconds())) );
            oi.setValue("xmsg" + String.valueOf(objectID), StringEx.getXMLEscapeString(getTextForReminder()) );
            oi.endUpdate();
        } else {
            // Categories without a subtype end here, with a dialog that shows the cat_id, and
            // false is returned.
            DialogActivity.showDialogForActivity(activity, new DialogInfo("Напоминание", "Объект не задан cat_id=" + String.valueOf(objectCatID), 0), null, false);
        }
        return res;
    }

    /*
     * Удаляет напоминание для нашего события
     */
    public void deleteRemindInfoFromOnlineObject() {
        // Removes both keys written by saveRemindInfoToOnlineObject inside one update bracket.
        final OnlineObjects.OOItem oi = getOnlineObjectByCatId(objectCatID);
        if (oi != null) {
            oi.beginUpdate();
            oi.removeValue(String.valueOf(objectID), "");
            oi.removeValue("xmsg" + String.valueOf(objectID), "");
            oi.endUpdate();
        } else {
            DialogActivity.showDialogForActivity(activity, new DialogInfo("Напоминание", "Объект не задан cat_id=" + String.valueOf(objectCatID), 0), null, false);
        }
    }

    /*
     * Возвращает true, если напоминание для нашего события ранее было установлено
     */
    public boolean reminderExists() {
        boolean res = false;
        // Reads the online object on every call instead of a stored flag, so it reflects a save or
        // delete made through this controller.
        final ReminderInfo ri = getReminderInfo(objectID, objectCatID);
        if (ri != null) {
            res = true;
        }
        return res;
    }

    /*
     * Заполняет GUI-элементы информацией о напоминании
     */
    private void setReminderInfoToControls() {
        String caption = reminderExists() ? "Изменение напоминания" : "Напоминание";
        StringBuilder sb = new StringBuilder(caption);
        // The object part is added only once both IDs are set; categories 2 and -10 are cast to
        // User and Element.NoteElement to read a name, and any other category falls back to its
        // raw ID and CAT_ID.
        if (objectCatID >= 0 && objectID >= 0) {
            String objectName;
            switch (objectCatID) {
                case 2:
                    objectName = "пользователю \"" + ((User) Container.ensureElementByID(objectID, 2)).getName() + "\"";
                    break;
                case -10:
                    objectName = "заметке \"" + ((Element.NoteElement) Container.ensureElementByID(objectID, -10)).getName() + "\"";
                    break;
                default:
                    objectName = String.format("объекту с ID=%d, CAT_ID=%d", objectID, objectCatID);
            }
            sb.append(String.format(" к %s", objectName));
        }
        setTextToTextViewIfExists(reminderCaptionView, sb.toString());
        // The EditText is a TextView, so the same null-safe helper fills it with the loaded or
        // given text.
        setTextToTextViewIfExists(reminderText, initialText);
    }
}
