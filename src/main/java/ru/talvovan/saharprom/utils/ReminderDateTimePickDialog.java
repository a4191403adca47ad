/*
 * Builds a chain of dialogs: an AlertDialog with the quick offsets, an exact-choice entry and an
 * optional remove entry, which can lead on to a DatePickerDialog and then a TimePickerDialog that
 * share one Calendar. Each stage guards its listener call with a one-element boolean flag. The
 * choice callback sets the flag and onDismiss checks it, so a dialog that closes without a choice
 * reports a cancel once. Quick values are computed from the current time when tapped. The
 * half-hour helpers convert between a time and its index in a 48-slot list.
 */
package ru.talvovan.saharprom.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.controllers.ApplicationSettingsRepresentationController;
import ru.talvovan.saharprom.listadapters.ReminderValuesAdapter;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Dialog for choosing a reminder (or any) date and time: a list of quick values ("Через 15
 * минут" ... "Через 1 месяц"), the choice of an exact date and time, and removal of the current
 * reminder. Values are unix seconds. Quick values by days snap to the reminder start time of the
 * application settings (reminder_start_hour/minute, 9:00 by default).
 * <p>
 * The listener gets resultCode 0 with the chosen time, 1 when the reminder is removed and -1
 * (with the current value) when the dialog is cancelled.
 */
public class ReminderDateTimePickDialog {

    private static final String TAG = "RDTPD";

    private static final int RESULT_VALUE_CHOSEN = 0;
    private static final int RESULT_REMOVED = 1;
    private static final int RESULT_CANCELLED = -1;

    /**
     * Twenty-four hours times two half-hour slots.
     */
    private static final int HALF_HOUR_SLOTS = 48;

    public interface OnUserChoiceListener {
        void onUserChoice(int resultCode, int value);
    }

    /**
     * Quick values: label, minutes, hours, days, months to add, and whether the result snaps to
     * the morning reminder time.
     */
    private static final String[] QUICK_VALUE_LABELS = {
            "Через 15 минут", "Через 30 минут", "Через 1 час", "Через 2 часа", "Через 3 часа",
            "Через 6 часов", "Через 24 часа", "Завтра", "Послезавтра", "Через 3 дня",
            "Через 5 дней", "Через неделю", "Через 2 недели", "Через 1 месяц"
    };
    /**
     * Rows line up with QUICK_VALUE_LABELS by index, so both arrays must keep the same length and
     * order; the click handler uses the label count to decide which indices are quick values.
     */
    private static final int[][] QUICK_VALUE_OFFSETS = {
            // minutes, hours, days, months, morning
            {15, 0, 0, 0, 0}, {30, 0, 0, 0, 0}, {0, 1, 0, 0, 0}, {0, 2, 0, 0, 0}, {0, 3, 0, 0, 0},
            {0, 6, 0, 0, 0}, {0, 24, 0, 0, 0}, {0, 0, 1, 0, 1}, {0, 0, 2, 0, 1}, {0, 0, 3, 0, 1},
            {0, 0, 5, 0, 1}, {0, 0, 7, 0, 1}, {0, 0, 14, 0, 1}, {0, 0, 0, 1, 1}
    };

    private static final String CHOOSE_DATE_TIME_LABEL = "Выбрать дату и время…";
    private static final String REMOVE_LABEL = "Удалить напоминание";

    public static void showDialogForReminderDateTimePick(BaseActivity activity, int currentValue, OnUserChoiceListener listener) {
        // Defaults: the quick list is shown, the reminder title is used and removal is allowed.
        showDialogForReminderDateTimePick(activity, currentValue, listener, true, null, true);
    }

    /**
     * @param showQuickValues false opens the date and time pickers at once
     * @param caption         dialog title; null for the reminder title
     * @param canRemove       offer removal when a value is set
     */
    public static void showDialogForReminderDateTimePick(final BaseActivity activity, final int currentValue,
                                                         final OnUserChoiceListener listener, boolean showQuickValues,
                                                         final String caption, boolean canRemove) {
        // An invalid activity returns without calling the listener at all.
        if (!BaseActivity.isActivityValid(activity)) {
            RVSLog.logWarning(TAG, "showDialogForReminderDateTimePick: activity not valid");
            return;
        }

        if (!showQuickValues) {
            showDateTimePickers(activity, currentValue, listener, caption);
            return;
        }

        final ArrayList<String> values = new ArrayList<>();
        for (String label : QUICK_VALUE_LABELS) {
            values.add(label);
        }
        // The exact-choice entry follows the 14 quick values, so it is index 14. Removal, when
        // present, is 15.
        final int chooseIndex = values.size();
        values.add(CHOOSE_DATE_TIME_LABEL);
        // Removal is offered only when there is a reminder to remove. Otherwise the index is -1,
        // which no click position equals.
        final int removeIndex = (canRemove && currentValue > 0) ? values.size() : -1;
        if (removeIndex >= 0) {
            values.add(REMOVE_LABEL);
        }

        String title = caption;
        if (StringEx.strIsEmpty(title)) {
            // The title shows the current reminder as dd.MM.yyyy HH:mm in the device's time zone.
            title = (currentValue > 0) ? "Напоминание: " + formatDateTime(currentValue) : "Напоминание";
        }

        // Exactly one answer goes to the listener, whatever closes the dialog.
        final boolean[] answered = {false};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setAdapter(new ReminderValuesAdapter(activity, values), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before acting, because a list click closes the dialog and onDismiss must not
                // add a cancel. When the exact-choice entry opens the pickers, they give the
                // answer instead.
                answered[0] = true;
                if (which == chooseIndex) {
                    showDateTimePickers(activity, currentValue, listener, caption);
                } else if (which == removeIndex) {
                    notifyListener(listener, RESULT_REMOVED, -1);
                } else if (which >= 0 && which < QUICK_VALUE_LABELS.length) {
                    notifyListener(listener, RESULT_VALUE_CHOSEN, getQuickValueInSeconds(which));
                }
            }
        });
        // With no button listener the button just closes the dialog, and onDismiss reports the
        // cancel.
        builder.setNegativeButton("Отмена", null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!answered[0]) {
                    answered[0] = true;
                    // A cancel passes the unchanged current value, so callers can keep it as it
                    // is.
                    notifyListener(listener, RESULT_CANCELLED, currentValue);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Position in the 48 half-hour slots "00:00" ... "23:30"; -1 for an invalid time.
     */
    public static int getSelIndexFromHourAndMinute(int hour, int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return -1;
        }
        // Minutes are rounded down to the slot: 9:45 gives 19 and 0:10 gives 0.
        return hour * 2 + (minute >= 30 ? 1 : 0);
    }

    /**
     * Hour (x) and minute (y) of a half-hour slot; null for an invalid position.
     */
    public static Point getHourAndMinuteFromSelIndex(int index) {
        if (index < 0 || index >= HALF_HOUR_SLOTS) {
            return null;
        }
        // Index 19 gives hour 9, minute 30.
        return new Point(index / 2, (index % 2) * 30);
    }

    private static void notifyListener(OnUserChoiceListener listener, int resultCode, int value) {
        if (listener == null) {
            return;
        }
        try {
            listener.onUserChoice(resultCode, value);
        } catch (Exception e) {
            RVSLog.logError(TAG, "onUserChoice", e);
        }
    }

    private static String formatDateTime(int seconds) {
        // Seconds are widened to long before multiplying by 1000, so unix seconds do not overflow
        // int.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(((long) seconds) * 1000L);
    }

    private static int getQuickValueInSeconds(int index) {
        int[] offsets = QUICK_VALUE_OFFSETS[index];
        Calendar calendar = Calendar.getInstance();
        // Months are added first, then days, hours and minutes; the morning rows then replace the
        // time of day. For Завтра tapped at 22:40 with the default start time, one day is added
        // and the time set to 09:00, giving 09:00 tomorrow.
        if (offsets[3] > 0) calendar.add(Calendar.MONTH, offsets[3]);
        if (offsets[2] > 0) calendar.add(Calendar.DAY_OF_YEAR, offsets[2]);
        // Hours are added as minutes, so the 24-hour row adds 1440 minutes.
        if (offsets[1] > 0) calendar.add(Calendar.MINUTE, offsets[1] * 60);
        if (offsets[0] > 0) calendar.add(Calendar.MINUTE, offsets[0]);
        if (offsets[4] != 0) {
            calendar.set(Calendar.HOUR_OF_DAY, GlobalOptionsController.getOptionIntValue(
                    ApplicationSettingsRepresentationController.APPLICATION_SETTINGS_PREFS_NAME, "reminder_start_hour",
                    ApplicationSettingsRepresentationController.DEF_REMIND_NEXT_DAY_START_HOUR, true));
            calendar.set(Calendar.MINUTE, GlobalOptionsController.getOptionIntValue(
                    ApplicationSettingsRepresentationController.APPLICATION_SETTINGS_PREFS_NAME, "reminder_start_minute",
                    ApplicationSettingsRepresentationController.DEF_REMIND_NEXT_DAY_START_MINUTE, true));
        }
        // Seconds and milliseconds are cleared so the result is a whole minute before dividing by
        // 1000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000L);
    }

    /**
     * Date picker, then time picker; starts from the current value or from now plus 5 minutes.
     */
    private static void showDateTimePickers(final BaseActivity activity, final int currentValue,
                                            final OnUserChoiceListener listener, final String caption) {
        if (!BaseActivity.isActivityValid(activity)) {
            return;
        }

        final Calendar calendar = Calendar.getInstance();
        // An existing value opens the pickers on that moment; with none they open five minutes
        // from now.
        if (currentValue > 0) {
            calendar.setTimeInMillis(((long) currentValue) * 1000L);
        } else {
            calendar.add(Calendar.MINUTE, 5);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Set when a date is picked, so the date dialog's dismiss, which follows the pick, does
        // not also report a cancel. The time dialog then gives the answer.
        final boolean[] dateChosen = {false};
        DatePickerDialog dateDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                dateChosen[0] = true;
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The time picker receives the same Calendar, which already holds the chosen date.
                showTimePicker(activity, calendar, currentValue, listener, caption);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (!StringEx.strIsEmpty(caption)) {
            dateDialog.setTitle(caption);
        }
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dateChosen[0]) {
                    dateChosen[0] = true;
                    notifyListener(listener, RESULT_CANCELLED, currentValue);
                }
            }
        });
        dateDialog.show();
    }

    private static void showTimePicker(final BaseActivity activity, final Calendar calendar, final int currentValue,
                                       final OnUserChoiceListener listener, String caption) {
        if (!BaseActivity.isActivityValid(activity)) {
            // Unlike the first dialog, an invalid activity here still reports a cancel, because
            // the date stage already handed the answer to this stage.
            notifyListener(listener, RESULT_CANCELLED, currentValue);
            return;
        }

        final boolean[] timeChosen = {false};
        TimePickerDialog timeDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeChosen[0] = true;
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // The date from the first stage stays in the calendar; only the hour and minute
                // change.
                notifyListener(listener, RESULT_VALUE_CHOSEN, (int) (calendar.getTimeInMillis() / 1000L));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        if (!StringEx.strIsEmpty(caption)) {
            timeDialog.setTitle(caption);
        }
        timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!timeChosen[0]) {
                    timeChosen[0] = true;
                    notifyListener(listener, RESULT_CANCELLED, currentValue);
                }
            }
        });
        timeDialog.show();
    }
}
