/*
 * Drives the screen for one note: it finds the note element by id, renders its stored text as
 * formatted, link-aware content in an editable field, and switches that field between a read mode
 * with clickable links and an edit mode with cursor and soft keyboard. The note's flag and
 * reminder are read from and written to two online-object items keyed by the note id, and are
 * shown in two spinners, a flag popup and a cancel-alarm row. initViews must run before the
 * view-touching methods, because they use the views it stores without checking for null. On pause
 * or stop, changed text is written to the database and subscribers are notified. doHandleMessage
 * receives UI-thread messages, and it either refreshes the note or schedules a postponed reload of
 * the notes.
 */
package ru.talvovan.saharprom.controllers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MarkFilterRecord;
import ru.talvovan.saharprom.listadapters.MarkFiltersListAdapter;
import ru.talvovan.saharprom.listadapters.NoteItemClass;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.NoteSubscr;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.RTFParser;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CustomMovementMethod;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.ReminderDateTimePickDialog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Acts as the click listener for the flag row, the reminder row and the cancel-alarm button;
 * onClick tells them apart by view id.
 */
public class OneNoteRepresentationController implements View.OnClickListener{
    private BaseActivity parentBaseActivity;

    /**
     * This is the activity's handler, and finished network jobs are recognised as belonging to
     * this screen by comparing it with the job's callback handler.
     */
    private Handler ownHandler;

    private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface;
    /**
     * A value of 0 or less means there is no note, and invalidateNoteElement then never looks one
     * up.
     */
    private int noteId = 0;
    /**
     * Loaded lazily and then kept; invalidateNoteElement never replaces an element once it has
     * been found.
     */
    private Element.NoteElement noteElement = null;
    private boolean remindPanelVisible = false;
    private boolean viewAdded = false;
    /**
     * Holds the flag-colour popup that is currently shown, or null when none is open.
     */
    private PopupWindow noteFlagColorPopup = null;
    private RelativeLayout textLayout = null;
    private EditTextWithKeyPrelistener textField;
    private ScrollView textScroll;
    private LinearLayout mainLayout;
    private TextView noteContentType;

    private LinearLayout oneNoteFlagColorLayout;
    private ImageView oneNoteFlagColorImg;
    private TextView oneNoteFlagColorAsText;
    private ImageView oneNoteFlagColorDropdown;

    private LinearLayout oneNoteReminderLayout;
    private ImageView oneNoteReminderImg;
    private TextView oneNoteReminderAsText;
    private ImageView oneNoteReminderDropdown;

    private LinearLayout alarmCancelLayout;
    private ImageView alarmCancelImg;
    private TextView alarmCancelBtn;

    private Spinner noteFlagSpinner;
    private MarkFiltersListAdapter noteFlagsAdapter;
    private ArrayList<MarkFilterRecord> noteFlagsFilters;


    private Spinner noteAlarmSpinner;
    private MarkFiltersListAdapter noteAlarmsAdapter;
    private ArrayList<MarkFilterRecord> noteAlarmFilters;

    /**
     * Counts user touches on the flag spinner; a selection callback is applied only when this is
     * positive, so selections made in code are ignored.
     */
    private int touchFlagSpinnerCount = 0;

    private int lockChangesCount = 0;

    /**
     * Passed to the formatting parser every time the note text is rendered.
     */
    private HashSet<String> urlsToDownload = new HashSet<String>();

    /**
     * Becomes true after the first scroll to the top, so later window-focus gains do not scroll
     * again.
     */
    private boolean scrolledToTop = false;

    /**
     * Caret range to restore when edit mode starts; manageCursorInEdit clamps it to the text
     * length first.
     */
    private int lastSelStart = -1;
    private int lastSelEnd = -1;
    /**
     * Character offset under the last touch-down, or -1 once it has been consumed.
     */
    private int lastClickedPos = -1;
    /**
     * Slots: [0] raw X, [1] raw Y, [2] field scrollY, [3] character offset of the last
     * ACTION_DOWN.
     */
    private float[] lastTouchDownXYScrollYSelectPosition = new float[]{-1,-1,0,0};

    /**
     * The flag is stored here as text under the note id, and an empty value means no flag.
     */
    private OnlineObjects.OOItem attentionOnNotesItem;
    /**
     * The reminder time is stored here in server form under the note id, and an empty value means
     * no reminder.
     */
    private OnlineObjects.OOItem reminderOnNotesItem;

    /**
     * Reports the requested mode at once, even though showKeyboardInEdit applies the matching view
     * changes later through posted runnables.
     */
    private boolean editing = false;

    /**
     * Only stores references and tries to resolve the element; no views exist yet, so initViews
     * has to follow.
     */
    public OneNoteRepresentationController(BaseActivity parentBaseActivity,
                                           int noteId, CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface) {
        this.parentBaseActivity = parentBaseActivity;
        this.noteId = noteId;
        this.ownHandler = parentBaseActivity.getHandler();
        this.addMyNotificationInfoToListInterface = addMyNotificationInfoToListInterface;
        invalidateNoteElement();
    }

    //обработка сообщения ui-потоком
    public boolean doHandleMessage(Message msg) {
        switch (msg.what) {
            case RVSHandler.RM_FLAGS_CHANGED:
            case RVSHandler.RM_NOTE_REMINDERS_CHANGED: {
                // Flag or reminder changes, and a finished notes reload, all re-read the note
                // without moving the caret to the end.
                this.invalidateNoteInfo(false);
                return false;
            }
            case RVSHandler.RM_NOTES_RELOAD_COMPLETE: {
                this.invalidateNoteInfo(false);
                return false;
            }
            case RVSHandler.RM_ONLINE_OBJECT_CHANGED: {
                // Changes to the colour, remind or attention online subtypes schedule a notes
                // reload 400 ms later, through the shared postponed-task queue.
                if ((msg.arg1 == NConst.SUB_TYPE_colorNotes)
                || (msg.arg1 == NConst.SUB_TYPE_remindNotes)
                || (msg.arg1 == NConst.SUB_TYPE_attentionOnNOTES)) {
                    OneThread.addTaskPostpone(OldNotesRepresentationController.reloadNotesRunnable, 400);
                    return false;
                }
                return false;
            }
            case RVSHandler.RM_NJOB_DONE: {
                // Jobs that belong to another handler skip this block and fall through into the
                // catalog case.
                if ((msg.obj instanceof NJob) && (((NJob) msg.obj).getCallbackHandler() == ownHandler)) {
                    NJob jb = (NJob) msg.obj;
                    if (jb.errorCode == 0) {
                        Toast.makeText(parentBaseActivity, "заметка сохранена на сервере", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(parentBaseActivity, "ошибка. "+jb.getErrorText(), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // not our job: handled like message 3 below
            }
            case RVSHandler.RM_CATALOG_CHANGED: {
                // The -10 compared here is the same value that invalidateNoteElement passes to the
                // element lookup.
                if (msg.arg1 == -10) {
                    OneThread.addTaskPostpone(OldNotesRepresentationController.reloadNotesRunnable, 400);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Builds an image spec that layers a flag drawable, scaled 2x, over an empty base drawable
     * scaled 1.25x. Values 1 to 4 pick a coloured drawable, and any other value, including 0 and
     * negatives, picks the white outline.
     */
    public String getFlagResourceValue(int nColor) {
        String addSourceResource = "";

        switch (nColor) {
            default: {
                addSourceResource = "vmg_flag_outline_white";
                break;
            }
            case 1: {
                addSourceResource = "vmg_atton_blue";
                break;
            }
            case 2: {
                addSourceResource = "vmg_atton_black";
                break;
            }
            case 3: {
                addSourceResource = "vmg_atton_yellow";
                break;
            }
            case 4: {
                addSourceResource = "vmg_atton_red";
                break;
            }
        }

        String spec = "$user_image;@drawable;vmg_empty_scale=1.25f;"+addSourceResource+"*scale=2f";
        return spec;
    }

    /**
     * Shows the flag in the spinner and stores it in the online item. A negative value selects
     * entry 0 and stores an empty string, which clears the flag. For example, 3 selects entry 3
     * and stores "3", while -1 selects entry 0, stores "" and tags the spinner "-1". Nothing
     * happens before initViews has set the spinner.
     */
    private void setNoteFlag(int nFlag) {
        if (noteFlagSpinner != null) {
            int selected = 0;
            if (nFlag >= 0)
                selected = nFlag;

            String val = "";
            if (nFlag >= 0)
                val = String.valueOf(nFlag);

            noteFlagSpinner.setTag(String.valueOf(nFlag));
            // Selection made in code leaves touchFlagSpinnerCount untouched, so the spinner's
            // listener ignores it and does not call back into this method.
            noteFlagSpinner.setSelection(selected);


            if (attentionOnNotesItem != null) {
                // The write is wrapped in beginUpdate and endUpdate.
                attentionOnNotesItem.beginUpdate();
                attentionOnNotesItem.setValue(String.valueOf(noteId), val);
                attentionOnNotesItem.endUpdate();
            }


        }
    }

    /**
     * Reads the reminder and the flag from the online items and pushes them to the setters. Each
     * setter also writes its value back through the online item, so a refresh stores again what it
     * just read.
     */
    private void invalidateNoteFlagAndReminder() {
        int nFlag = -1;
        int nReminderTime = -1;

        if (reminderOnNotesItem != null) {
            String nRem = reminderOnNotesItem.getValue(String.valueOf(noteId), "");
            // An empty or unparseable value becomes 0, and both 0 and a missing item lead
            // setNoteReminder to show no reminder.
            nReminderTime = StringEx.strToInt(nRem, 0);
            if (nReminderTime > 0) {
                // The stored value is in server form and is converted to local time before it is
                // shown; setNoteReminder converts it back when it stores it.
                nReminderTime = (int) RVS.serverReminderTimeToLocalTime(nReminderTime);
            }
        }

        setNoteReminder(nReminderTime);

        if (attentionOnNotesItem != null) {
            String nF = attentionOnNotesItem.getValue(String.valueOf(noteId), "");
            StringEx.SimpleParse2 sp2 = new StringEx.SimpleParse2(nF);
            // Only the part before ';' is parsed as the flag number; an empty or unparseable value
            // gives -1, which means no flag.
            nF = sp2.cutBefore(";");
            nFlag = StringEx.strToInt(nF, -1);
        }

        setNoteFlag(nFlag);
    }


    public void doInvalidateActionBar() {
        // The title and the optional layout are refreshed only once the note element has been
        // resolved.
        if ((parentBaseActivity != null)&&(noteElement != null)) {
            parentBaseActivity.setTitleForActivity("Заметка");

            parentBaseActivity.invalidateOptionalLayoutIfPossible();
        }
    }

    private String getNoteContent() {
        // Serializes the current field text, which saveNoteContentToDb compares with the stored
        // text.
        return StringEx.getPlainTextFromFormatted(textField.getText());
    }

    private String getNoteCaption() {
        // The caption is derived from the current text, with the element's stored name passed
        // along as well.
        return StringEx.getDefNoteCaptionFromContent(textField.getText().toString(), noteElement.getName());
    }

    private BBCode.textStyleRec getCurrSelectionStyle() {
        // The float text size is truncated to an int before the style lookup.
        float ts = textField.getTextSize();

        int textSize = (int) ts;

        int start = textField.getSelectionStart();
        int finish = textField.getSelectionEnd();

        return BBCode.getSelectionTextStyleRec(textField.getText(), start, finish, textSize);
    }

    /**
     * The order matters: the element is resolved first, then flag and reminder, then content,
     * which needs the element. A deleted note finishes the activity, but the refresh still runs in
     * that call.
     */
    public void invalidateNoteInfo(boolean setFocusToEnd) {
        invalidateNoteElement();

        if (noteElement != null && noteElement.isDeleted() && parentBaseActivity != null) {
            parentBaseActivity.finish();
        }

        invalidateNoteFlagAndReminder();
        invalidateNoteContent(setFocusToEnd);

    }

    public void doOnStartResume() {
        // Clears stale touches so that the selection made during the refresh cannot be taken as a
        // user choice.
        touchFlagSpinnerCount = 0;
        invalidateNoteInfo(true);

    }

    /**
     * Stores every view that the controller drives and then runs init, which dereferences each of
     * them, so none may be null.
     */
    public void initViews(
            EditTextWithKeyPrelistener textField,
            ScrollView textScroll,
            LinearLayout mainLayout,
            TextView noteContentType,
            LinearLayout oneNoteFlagColorLayout,
            ImageView oneNoteFlagColorImg,
            TextView oneNoteFlagColorAsText,
            ImageView oneNoteFlagColorDropdown,
            LinearLayout oneNoteReminderLayout,
            ImageView oneNoteReminderImg,
            TextView oneNoteReminderAsText,
            ImageView oneNoteReminderDropdown,
            LinearLayout alarmCancelLayout,
            ImageView alarmCancelImg,
            TextView alarmCancelBtn,
            RelativeLayout textLayout,
            Spinner noteAlarmSpinner,
            Spinner noteFlagSpinner
    ) {
        this.textField = textField;
        this.textScroll = textScroll;
        this.mainLayout = mainLayout;
        this.noteContentType = noteContentType;
        this.oneNoteFlagColorLayout = oneNoteFlagColorLayout;
        this.oneNoteFlagColorImg = oneNoteFlagColorImg;
        this.oneNoteFlagColorAsText = oneNoteFlagColorAsText;
        this.oneNoteFlagColorDropdown = oneNoteFlagColorDropdown;
        this.oneNoteReminderLayout = oneNoteReminderLayout;
        this.oneNoteReminderImg = oneNoteReminderImg;
        this.oneNoteReminderAsText = oneNoteReminderAsText;
        this.oneNoteReminderDropdown = oneNoteReminderDropdown;
        this.alarmCancelLayout = alarmCancelLayout;
        this.alarmCancelImg = alarmCancelImg;
        this.alarmCancelBtn = alarmCancelBtn;
        this.textLayout = textLayout;
        this.noteAlarmSpinner = noteAlarmSpinner;
        this.noteFlagSpinner = noteFlagSpinner;

        init();
    }

    private void init() {
        // Binds the two online items, for flags and reminders, that the setters and the refresh
        // read and write.
        attentionOnNotesItem = OnlineObjects.ensureItem(NConst.getMsgType(3, 65));
        reminderOnNotesItem = OnlineObjects.ensureItem(NConst.getMsgType(3, 67));

        int padSic = FontController.getPixelsFromDP(5, parentBaseActivity);
        textLayout.setPadding(padSic, 0, (padSic - 5), padSic);


        invalidateNoteElement();

        FontController.setTextSizeToViewMedium(textField);
        // The field starts in read mode: no cursor, not focusable and not clickable.
        manageCursorInEdit(textField, false);
        OldCompat.setBackground(textField, null);

        textScroll.setSmoothScrollingEnabled(true);
        textScroll.setScrollbarFadingEnabled(false);

        // In read mode, a tap puts the saved caret at the tapped character and switches to edit
        // mode; in edit mode the tap is left to the EditText.
        textField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEditMode()) {
                    return;
                }

                // Slot 3 holds the offset recorded by the touch listener below on the most recent
                // ACTION_DOWN.
                int l = (int) lastTouchDownXYScrollYSelectPosition[3];
                if (l >= 0) {
                    lastSelStart = l;
                    lastSelEnd = l;
                }

                showKeyboardInEdit(true);

                textField.requestFocus();
                BaseActivity.showSoftKeyboard(parentBaseActivity, textField);
            }
        });

        textField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Records where the touch went down and which character lies under it. It returns
                // false, so the EditText still handles the touch and the click listener can still
                // fire.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTouchDownXYScrollYSelectPosition[0] = motionEvent.getRawX();
                    lastTouchDownXYScrollYSelectPosition[1] = motionEvent.getRawY();
                    lastTouchDownXYScrollYSelectPosition[2] = textField.getScrollY();

                    lastClickedPos = textField.getOffsetForPosition(motionEvent.getX(), motionEvent.getY());

                    lastTouchDownXYScrollYSelectPosition[3] = lastClickedPos;
                }
                return false;
            }
        });

        textField.setOnKeyPreListener(new EditTextWithKeyPrelistener.onKeyPreListener() {
            @Override
            public boolean onKeyPreListen(EditText vw, int keyCode, KeyEvent event) {
                // The back key in the field leaves edit mode and returns true to report the key as
                // handled, instead of letting it pass on.
                if ( (vw != null)&&(vw == textField) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
                    showKeyboardInEdit(false);

                    return true;
                }
                return false;
            }
        });

        textField.addTextChangedListener(new TextWatcher() {

            // Spans are gathered in beforeTextChanged and removed in afterTextChanged, because
            // TextWatcher must not change the text during the first two callbacks.
            private final ArrayList<ImageSpan> mEmoticonsToRemove = new ArrayList<ImageSpan>();

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // image spans touched by the replaced range are removed together with their text
                if (count > 0) {
                    int end = start + count;
                    Editable buf = textField.getEditableText();
                    ImageSpan[] list =
                            buf.getSpans(start, end, ImageSpan.class);
                    for (ImageSpan span : list) {
                        int s_start = buf.getSpanStart(span);
                        int s_end = buf.getSpanEnd(span);
                        // getSpans also returns spans that only touch the range, so real overlap
                        // is checked here. For example, start 4 and count 2 give end 6: a span at
                        // 5..7 is collected, and one at 6..8 is not.
                        if (s_start < end && s_end > start) {
                            mEmoticonsToRemove.add(span);
                        }
                    }

                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable buf = textField.getEditableText();
                // Each collected span is removed, and any text it still covers after the edit is
                // deleted with it.
                for (ImageSpan span : mEmoticonsToRemove) {
                    int s_start = buf.getSpanStart(span);
                    int s_end = buf.getSpanEnd(span);

                    buf.removeSpan(span);
                    // A span that has already left the buffer reports -1 for both ends, so no
                    // delete is attempted for it.
                    if (s_start != s_end) {
                        buf.delete(s_start, s_end);
                    }
                }
                mEmoticonsToRemove.clear();
            }
        });


        FontController.setFontToChild(oneNoteFlagColorAsText, parentBaseActivity, FontController.defTextSizeForNoteExtensionInSp*1.5f);

        oneNoteFlagColorDropdown.setImageDrawable(ResImages.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        FontController.setFontToChild(oneNoteReminderAsText, parentBaseActivity, FontController.defTextSizeForNoteExtensionInSp*1.5f);

        oneNoteReminderDropdown.setImageDrawable(ResImages.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

        // These three rows start hidden; setVisibilityToCancelAlarm later shows or hides the
        // cancel row.
        oneNoteFlagColorLayout.setVisibility(View.GONE);
        oneNoteReminderLayout.setVisibility(View.GONE);
        alarmCancelLayout.setVisibility(View.GONE);

        // Each part of the flag row and of the reminder row shares this listener, so tapping
        // anywhere in a row has the same effect.
        oneNoteFlagColorLayout.setOnClickListener(this);
        oneNoteFlagColorImg.setOnClickListener(this);
        oneNoteFlagColorAsText.setOnClickListener(this);
        oneNoteFlagColorDropdown.setOnClickListener(this);

        oneNoteReminderLayout.setOnClickListener(this);
        oneNoteReminderImg.setOnClickListener(this);
        oneNoteReminderAsText.setOnClickListener(this);
        oneNoteReminderDropdown.setOnClickListener(this);

        alarmCancelBtn.setOnClickListener(this);

        FontController.setTextSizeToViewSmall(alarmCancelBtn);

        noteFlagsFilters = new ArrayList<MarkFilterRecord>();
        // The list holds flags 0 to 4 in order, so a list position equals its flag number, which
        // the item listener depends on.
        for (int i = 0; i < 5; i++) {
            noteFlagsFilters.add(new MarkFilterRecord(ElementMarksRepresentationController.getFlagAsText(i), ElementMarksRepresentationController.getFlagResourceValue(i, false), false, ElementMarksRepresentationController.getFlagResourceValue(i, false), false));
        }

        noteFlagsAdapter = new MarkFiltersListAdapter(parentBaseActivity, noteFlagsFilters, parentBaseActivity);

        noteFlagSpinner.setAdapter(noteFlagsAdapter);

        noteFlagSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false, so the spinner still opens its dropdown normally.
                touchFlagSpinnerCount += 1;
                return false;
            }
        });

        noteFlagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections that no touch preceded, such as the initial one and those made by
                // setNoteFlag, are ignored; a user choice resets the counter and stores the flag.
                if (touchFlagSpinnerCount <= 0)
                    return;

                touchFlagSpinnerCount = 0;
                setNoteFlag(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        noteFlagSpinner.setVisibility(View.VISIBLE);

        // Three entries fill the alarm spinner at first, and setNoteReminder replaces them with a
        // single entry describing the current state.
        noteAlarmFilters = new ArrayList<MarkFilterRecord>();
        noteAlarmFilters.add(new MarkFilterRecord("Не установлен", ElementMarksRepresentationController.getReminderResourceValue(false, true), false, ElementMarksRepresentationController.getReminderResourceValue(false, true), false));
        noteAlarmFilters.add(new MarkFilterRecord("Установлен", ElementMarksRepresentationController.getReminderResourceValue(true, true), false, ElementMarksRepresentationController.getReminderResourceValue(true, true), false));
        noteAlarmFilters.add(new MarkFilterRecord("Активен", ElementMarksRepresentationController.getReminderResourceValue(true, true), true, ElementMarksRepresentationController.getReminderResourceValue(true, true), true));

        noteAlarmsAdapter = new MarkFiltersListAdapter(parentBaseActivity, noteAlarmFilters, parentBaseActivity);

        noteAlarmSpinner.setAdapter(noteAlarmsAdapter);
        noteAlarmSpinner.setVisibility(View.VISIBLE);
        // Touches never reach the spinner, because the listener below always returns true. Its
        // dropdown therefore never opens; lifting the finger opens the date-time picker instead.
        noteAlarmSpinner.setClickable(false);

        noteAlarmSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ReminderDateTimePickDialog.showDialogForReminderDateTimePick(parentBaseActivity, getCurrentReminderValue(), new ReminderDateTimePickDialog.OnUserChoiceListener() {
                        @Override
                        public void onUserChoice(int what, int date) {
                            // A choice of 0 sets the picked time, and 1 clears the reminder.
                            switch (what) {
                                case 0: {
                                    setNoteReminder(date);
                                    break;
                                }
                                case 1: {
                                    setNoteReminder(-1);
                                    break;
                                }
                            }
                        }
                    });
                }
                return true;
            }
        });

        Point pflag = MarkFiltersListAdapter.getMaxViewSizeForFilterArray(noteFlagsFilters, parentBaseActivity, true, parentBaseActivity);

        Point palarm = MarkFiltersListAdapter.getMaxViewSizeForFilterArray(noteAlarmFilters, parentBaseActivity, true, parentBaseActivity);

        // Both spinners get the taller of the two largest item heights, so they line up in one
        // row.
        int viewHeightL = Math.max(pflag.y, palarm.y);
        LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) noteFlagSpinner.getLayoutParams();
        parms.height = viewHeightL;
        noteFlagSpinner.setLayoutParams(parms);

        parms = (LinearLayout.LayoutParams) noteAlarmSpinner.getLayoutParams();
        parms.height = viewHeightL;
        noteAlarmSpinner.setLayoutParams(parms);

        // Renders the note for the first time, with the caret saved at the end of the text.
        invalidateNoteInfo(true);
    }

    @Override
    public void onClick(View vw) {
        // The four flag views open the colour popup, the four reminder views open the date-time
        // picker, and the cancel button clears the reminder.
        switch (vw.getId()) {
            case R.id.oneNoteActivityFlagLayout:
            case R.id.oneNoteActivityFlagImage:
            case R.id.oneNoteActivityFlagText:
            case R.id.oneNoteActivityFlagDropdown:
                showNoteFlagColorPopup(true);
                break;
            case R.id.oneNoteActivityReminderLayout:
            case R.id.oneNoteActivityReminderImage:
            case R.id.oneNoteActivityReminderText:
            case R.id.oneNoteActivityReminderDropdown:
                ReminderDateTimePickDialog.showDialogForReminderDateTimePick(parentBaseActivity, getCurrentReminderValue(), new ReminderDateTimePickDialog.OnUserChoiceListener() {
                    @Override
                    public void onUserChoice(int what, int value) {
                        switch (what) {
                            case 0: {
                                setNoteReminder(value);
                                break;
                            }
                            case 1: {
                                setNoteReminder(-1);
                                break;
                            }
                        }
                    }
                });
                break;
            case R.id.oneNoteActivityCancelAlarmBtn:
                setNoteReminder(-1);
                break;
        }
    }

    /**
     * Applies the style directly to the field's live Editable over the current selection.
     */
    private void setStyleToCurrentSelection(int style, int value, boolean setOrUnset) {
        if (textField != null) {
            int start = textField.getSelectionStart();
            int end = textField.getSelectionEnd();

            BBCode.addStyleToSelection(textField.getText(), start, end, style, value, setOrUnset);
        }
    }

    private void setNewFontSizeToSelection(int newSize) {
    }

    public void invalidateFormatPanel() {

    }

    /**
     * An enabled style view gets the light system background, and a disabled one gets a
     * transparent background.
     */
    private void setBgForStyleView(View vw, boolean enabled) {
        if (vw != null) {
            if (enabled)
                vw.setBackgroundResource(android.R.color.background_light);
            else
                vw.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Returns true only when the selection is non-empty and starts at 0 or later; a collapsed
     * caret, where start equals end, gives false.
     */
    private boolean isSelectionValid() {
        if (textField != null) {
            int start = textField.getSelectionStart();
            int end = textField.getSelectionEnd();

            if ((start >= 0)&&(end > start))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Builds a clock image spec: the coloured clock when a reminder is set, the white outline when
     * it is not.
     */
    private String getReminderResourceValue(boolean enabled) {
        String spec = "$user_image;@drawable;vmg_empty_scale=1.25f;";

        if (!enabled) {
            spec += "vmg_clock_outline_white*scale=2f";
        } else {
            spec += "vmg_clock_color*scale=2f";
        }
        return spec;
    }

    /**
     * A time of 0 or less clears the reminder: it stores an empty value and tags the spinner "0".
     * A positive local time is stored in server form, and the spinner is tagged with the local
     * time. Does nothing before initViews has set the spinner.
     */
    private void setNoteReminder(int time) {
        if (noteAlarmSpinner != null) {
            boolean isSet = time > 0;

            String val = "";
            if (isSet)
                val = String.valueOf(RVS.localTimeToServerReminderTime(time));

            // The adapter's list is replaced with a single entry, either "Не установлен" or the
            // formatted date, and the adapter is then notified.
            noteAlarmFilters.clear();
            if (!isSet) {
                noteAlarmFilters.add(new MarkFilterRecord("Не установлен", ElementMarksRepresentationController.getReminderResourceValue(false, false), false, ElementMarksRepresentationController.getReminderResourceValue(false, false), false));
            } else {
                noteAlarmFilters.add(new MarkFilterRecord(OneMarkItemClass.getDateAsStr(time, true), ElementMarksRepresentationController.getReminderResourceValue(true, true), false, ElementMarksRepresentationController.getReminderResourceValue(true, true), false));
            }

            if (noteAlarmsAdapter != null) {
                noteAlarmsAdapter.notifyDataSetChanged();
            }

            noteAlarmSpinner.setTag(String.valueOf(isSet ? time : 0));

            if (reminderOnNotesItem != null) {
                reminderOnNotesItem.beginUpdate();
                reminderOnNotesItem.setValue(String.valueOf(noteId), val);
                reminderOnNotesItem.endUpdate();
            }

            // the cancel button is shown only once the reminder time has come
            boolean activated = time > 0;
            if (activated) {
                // The reminder is compared with the current Unix time in seconds. For example, a
                // time 60 s in the past shows the cancel row, and one an hour ahead hides it.
                int ct = (int) (System.currentTimeMillis() / 1000);
                activated = time <= ct;
            }

            setVisibilityToCancelAlarm(activated);
        }
    }

    /**
     * Returns the local time that setNoteReminder left in the spinner's tag, or 0 when the tag is
     * missing or negative.
     */
    private int getCurrentReminderValue() {
        int r = 0;
        if (noteAlarmSpinner != null) {
            r = StringEx.getIntValueFromViewTag(noteAlarmSpinner, 0);
        }

        if (r < 0)
            r = 0;

        return r;
    }

    /**
     * Adds one clickable row for flag nFlag to the popup. The row's tag carries the flag number,
     * and its click stores that flag and closes the popup.
     */
    private void addNoteColorToLay(Context ctx, LinearLayout rootLayout, int nFlag) {
        if ((rootLayout == null) || (ctx == null))
            return;


        View v = BaseActivity.getOwnLayoutInflater(ctx).inflate(R.layout.mark_filter_item_layout, null, false);

        ImageView img = (ImageView) v.findViewById(R.id.markFilterImg);
        ImageView imgAn = (ImageView) v.findViewById(R.id.markFilterAnimatedImg);
        TextView tx = (TextView) v.findViewById(R.id.markFilterText);
        LinearLayout lr = (LinearLayout) v.findViewById(R.id.markFilterTotalLayout);

        img.setImageDrawable(ResImages.getDrawable(ElementMarksRepresentationController.getFlagResourceValue(nFlag, false)));
        imgAn.setVisibility(View.GONE);
        FontController.setFontToChild(tx, ctx, FontController.defTextSizeForNoteExtensionInSp*1.5f);
        tx.setText(ElementMarksRepresentationController.getFlagAsText(nFlag));
        tx.setPadding(0, 0, FontController.getPixelsFromDP(5, ctx), 0);

        lr.setTag(String.valueOf(nFlag));

        lr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String s = (String) view.getTag();
                int nF = 0;
                if (s != null) {
                    // A missing tag or an unparseable one leaves 0, the first entry.
                    nF = StringEx.strToInt(s, 0);
                }

                setNoteFlag(nF);

                showNoteFlagColorPopup(false);
            }
        });


        rootLayout.addView(lr);
    }



    /**
     * The current popup is always dismissed first, so false simply closes it, while true rebuilds
     * it with five rows, flags 0 to 4.
     */
    private void showNoteFlagColorPopup(boolean show) {
        BaseActivity.dismissPopup(noteFlagColorPopup);

        noteFlagColorPopup = null;

        if (!show) {
            return;
        }

        if (oneNoteFlagColorImg != null) {
            Context ctx = parentBaseActivity;
            LinearLayout rootLayout = new LinearLayout(ctx);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            addNoteColorToLay(ctx, rootLayout, 0);
            addNoteColorToLay(ctx, rootLayout, 1);
            addNoteColorToLay(ctx, rootLayout, 2);
            addNoteColorToLay(ctx, rootLayout, 3);
            addNoteColorToLay(ctx, rootLayout, 4);

            int[] xy = new int[2];
            oneNoteFlagColorImg.getLocationOnScreen(xy);
            int dx = xy[0];
            int dy = xy[1];

            oneNoteFlagColorImg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED));


            noteFlagColorPopup = new PopupWindow(ctx);
            noteFlagColorPopup.setContentView(rootLayout);
            noteFlagColorPopup.setBackgroundDrawable(ResImages.safeGetDrawableFromResById(android.R.color.white));
            noteFlagColorPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            noteFlagColorPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Touches outside the popup are delivered to it, so it can be dismissed by tapping
            // outside.
            noteFlagColorPopup.setOutsideTouchable(true);

            // Anchored below the flag image.
            noteFlagColorPopup.showAsDropDown(oneNoteFlagColorImg);


        }
    }




    public void doOnPauseStop() {
        saveNoteIfNeeded();
    }

    /**
     * Loads the stored text by note id; contentType 0 marks the old RTF form, which is converted
     * to BBCode before use.
     */
    public String getNoteContentAsBBCode() {
        String res = NoteItemClass.getNoteText(noteId);
        if ((noteElement != null) && (noteElement.contentType == 0)) {
            //обрабатываем старый формат rtf
            res = RTFParser.getRTFAsBBCode(res);
        }
        return res;
    }

    public CharSequence getNoteTextAsSpannable(TextView vw) {
        String s = getNoteContentAsBBCode();
        // The view's text size is passed to the parser, so the rendered formatting matches that
        // view.
        CharSequence c = StringEx.getTextWithParsedFormatting(s, vw.getTextSize(), urlsToDownload);
        return c;
    }

    private void invalidateNoteContent(boolean setFocusToEnd) {
        if (noteContentType != null) {
            noteContentType.setVisibility(View.GONE);
        }

        invalidateNoteElement();

        // An empty colour string leaves the background unchanged.
        if (mainLayout != null && noteElement != null) {
            String s = noteElement.getColorAsStr();
            if (s.length() > 0) {

                // Color.parseColor throws IllegalArgumentException when the string is not in a
                // form it accepts.
                int cid = Color.parseColor(s);

                mainLayout.setBackgroundColor(cid);

            }
        }


        if (noteElement != null) {
            // Text is replaced only in read mode, so a refresh triggered by a message cannot
            // overwrite the text being edited.
            if (!isEditMode()) {
                textField.setText(getNoteTextAsSpannable(textField));
            }
            if (!isEditMode()) {
                textField.setLinksClickable(true);
                textField.setMovementMethod(CustomMovementMethod.getInstance(parentBaseActivity));
                textField.setLinkTextColor(Color.parseColor("#002880"));
            } else {
                textField.setLinksClickable(false);
                textField.setMovementMethod(null);
                textField.setLinkTextColor(Color.parseColor("#002880"));
            }

            // The caret is saved at the end of the text, so the next switch to edit mode places it
            // there.
            if (setFocusToEnd) {
                lastSelStart = textField.getText().length();
                lastSelEnd = lastSelStart;
            }
        } else {
            // Without a resolved element, the field shows this placeholder.
            textField.setText("Не задан id заметки");
        }
    }

    //сохраняет текст заметки в БД, если он изменился; возвращает true, если сохранён
    private boolean saveNoteContentToDb() {
        boolean res = false;
        String contentFrmt;

        if (noteElement != null) {
            String s = getNoteContent();

            String old = getNoteContentAsBBCode();

            // A write happens only when the serialized field text differs from the stored text.
            if (!old.equals(s)){
                String caption = getNoteCaption();
                int id = noteElement.getId();
                // The timestamp is the server's current time minus a fixed offset.
                int dt = NClient.getCurrentTimeForServer() - 1262304000;
                // A state of 13 is stored as 1, and every other state as 3.
                int state = noteElement.getState() == 13 ? 1 : 3;

                // The cached element is updated as well, so later reads treat the content as type
                // 1 and skip the RTF conversion.
                noteElement.contentType = 1;
                noteElement.noteCaption = caption;

                contentFrmt = Tables.NOTES.getStoreNoteContent(id, dt, state, noteElement.contentType, s.length(), caption, s);

                DB.exec(contentFrmt);
                res = true;
            }

        }
        return res;
    }



    private void setVisibilityToCancelAlarm(final boolean vis) {
        if ((alarmCancelLayout != null) && (alarmCancelImg != null)) {
            if (vis) {
                // A negative result leaves the image unchanged and hidden, a positive one also
                // swaps in the static coloured clock, and 0 or more makes the image visible.
                int res = ValueAnimatorController.setAnimatorToView(111,alarmCancelImg, true, "oneNoteAlarm", parentBaseActivity);
                if (res >= 0) {
                    if (res > 0) {
                        String s2 = "$user_image;@drawable;vmg_empty_scale=2.5f;";
                        s2 += "vmg_clock_color";
                        alarmCancelImg.setImageDrawable(ResImages.getDrawable(s2));
                    }

                    BaseActivity.invalidateImgForAlarmAnimation(alarmCancelImg);

                    alarmCancelImg.setVisibility(View.VISIBLE);
                }

            } else {
                int res = ValueAnimatorController.setAnimatorToView(111,alarmCancelImg, false, "oneNoteAlarm", parentBaseActivity);
                // When the animator reports 0, the pivot and the rotation are reset, so the image
                // is not left in a rotated pose.
                if (res == 0) {
                    alarmCancelImg.setPivotX(0);
                    alarmCancelImg.setPivotY(0);
                    alarmCancelImg.setRotation(0);
                }
                alarmCancelImg.setVisibility(View.GONE);
            }


            // The row's visibility follows vis whatever the animator returned.
            alarmCancelLayout.setVisibility(vis? View.VISIBLE : View.GONE);
        }
    }


    public void saveNoteIfNeeded() {
        // Subscribers are notified only when a row was actually written.
        boolean changed = saveNoteContentToDb();
        if (changed) {
            NoteSubscr.sendAll();
        }


    }

    public void doOnWindowFocusChanged(boolean b) {
        // Only the first focus gain scrolls to the top. The scroll is posted through the field, so
        // it runs after the UI work already queued.
        if ((b) && (!scrolledToTop)) {
            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                @Override
                public void run() {
                    if ((textField != null) && (textScroll != null)) {
                        textField.post(new Runnable() {
                            @Override
                            public void run() {
                                if (textScroll != null) {
                                    textScroll.scrollTo(0, 0);
                                    scrolledToTop = true;
                                }

                            }
                        });
                    }
                }
            });
        }
    }

    public void showKeyboardInEdit(boolean show) {
        if (textField != null) {
            // Switching into edit mode clears lastClickedPos, so manageCursorInEdit restores
            // lastSelStart. It turns off link clicking, makes the text selectable, shows the
            // cursor and opens the keyboard.
            if (show) {
                textField.post(new Runnable() {
                    @Override
                    public void run() {
                        if (textField != null) {

                            lastClickedPos = -1;


                            textField.setLinksClickable(false);
                            textField.setMovementMethod(null);
                            textField.setLinkTextColor(Color.parseColor("#002880"));
                            textField.setTextIsSelectable(true);
                            manageCursorInEdit(textField, true);

                            textField.requestFocus();
                            BaseActivity.showSoftKeyboard(parentBaseActivity, textField);
                        }
                    }
                });

            } else {
                // Leaving edit mode restores link clicking, hides the cursor and the keyboard, and
                // saves the last touched offset as the next caret position.
                textField.post(new Runnable() {
                    @Override
                    public void run() {
                        if (textField != null) {
                            textField.setLinksClickable(true);
                            textField.setMovementMethod(CustomMovementMethod.getInstance(parentBaseActivity));
                            textField.setLinkTextColor(Color.parseColor("#002880"));
                            manageCursorInEdit(textField, false);
                            textField.setTextIsSelectable(false);

                            parentBaseActivity.hideSoftKeyboard(textField);
                        }
                    }
                });
            }
        }
        editing = show;
    }

    /**
     * Sets focusability, clickability and cursor visibility together. When showing, a posted step
     * places a collapsed caret at the clamped lastSelStart; when hiding, a recorded touch offset
     * becomes the saved caret and is then consumed.
     */
    public void manageCursorInEdit(final EditText edit, boolean show) {
        if (edit == null)
            return;


        edit.setCursorVisible(show);
        edit.setFocusable(show);
        edit.setFocusableInTouchMode(show);
        edit.setClickable(show);

        if (show) {
            edit.post(new Runnable() {
                @Override
                public void run() {
                    if (edit != null) {
                        lastSelStart = invalidateSelPos(lastSelStart);
                        lastSelEnd = lastSelStart;
                        edit.setSelection(lastSelStart, lastSelEnd);
                    }
                }
            });
        } else {
            if (lastClickedPos >= 0) {
                int spos = invalidateSelPos(lastClickedPos);
                lastSelStart = spos;
                lastSelEnd = spos;
                lastClickedPos = -1;
            }
        }

    }

    /**
     * Clamps a position into the range from 0 to the text length. For example, -1 gives 0, and 500
     * on a 120-character text gives 120.
     */
    public int invalidateSelPos(int pos) {
        if (pos < 0) {
            return 0;
        } else {
            int maxPos = textField.getText().toString().length();
            if (pos > maxPos) {
                pos = maxPos;
            }
            return pos;
        }
    }

    public void invalidateNoteElement() {
        // The lookup runs only while no element is cached and the id is positive; the result is
        // cast to a note element.
        if ((noteElement == null)&&(noteId > 0)) {
            noteElement = (Element.NoteElement) Container.getElementByID(noteId, -10);
        }
    }

    public boolean isEditMode() {
        return editing;
    }

    public void doAddMyNotificationInfoToList() {
        if (addMyNotificationInfoToListInterface != null) {
            // Passes the cached element, which may still be null, together with -1.
            addMyNotificationInfoToListInterface.doAddMyNotificationInfoToList(noteElement, -1);
        }
    }
}
