/*
 * Shows one note, identified by the id in the starting intent, and leaves most of the work to a
 * OneNoteRepresentationController built in onCreate with the layout's views. Lifecycle and
 * framework callbacks are forwarded to that controller: onResume calls doOnStartResume, onPause
 * and onStop call doOnPauseStop, and messages, action-bar refreshes and window focus changes go to
 * their matching methods. Each forwarding method logs a null-controller warning instead of calling
 * when the controller is null. The options menu adds an archive action that opens
 * NoteArchiveActivity for the same note id.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.OneNoteRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.EditTextWithKeyPrelistener;
import ru.talvovan.saharprom.utils.FontController;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the note id; the same key passes the id on to NoteArchiveActivity.
     */
    public static final String NOTE_ID_TAG = "note_id";

    /**
     * Becomes -1 in onCreate when there is no intent or the extra is missing.
     */
    private int noteId = 0;
    private OneNoteRepresentationController noteRepresentationController;

    /**
     * Key for the last-shown activity, e.g. note 42 gives "note=42".
     */
    public static String getLastInfo(int noteId) {
        return String.format("note=%d", noteId);
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo(noteId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // The base class gets the message first; otherwise the controller's result decides whether
        // the message is consumed.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (noteRepresentationController != null) {
            return noteRepresentationController.doHandleMessage(msg);
        } else {
            RVS.logNullControllerWarning("noteRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public void invalidateActionBarForActivity() {
        // The base action bar is set up first, then the controller adds the note-specific parts.
        super.invalidateActionBarForActivity();

        if (noteRepresentationController != null) {
            noteRepresentationController.doInvalidateActionBar();
        } else {
            RVS.logNullControllerWarning("noteRepresentationController", "invalidateActionBarForActivity");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The note menu is inflated into the same menu, and the base class's result is returned
        // unchanged.
        boolean res = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.one_note_menu, menu);
        return res;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The controller is resumed here on every return to the foreground, not only on first
        // start.
        if (noteRepresentationController != null) {
            noteRepresentationController.doOnStartResume();
        } else {
            RVS.logNullControllerWarning("noteRepresentationController", "onResume");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getOwnLayoutInflater(this);
        View activityView = inflater.inflate(R.layout.activity_one_note_view, null);
        setContentView(activityView);

        Intent theIntent = getIntent();
        noteId = -1;
        if (theIntent != null)
        {
            // Falls back to -1 when the extra is absent, matching the value set above.
            noteId = BundleIntentUtils.getParamFromIntent(theIntent, NOTE_ID_TAG, -1);
        }

        final RelativeLayout oneNoteViewTextLayout = (RelativeLayout) activityView.findViewById(R.id.oneNoteViewTextLayout);
        LinearLayout oneNoteActivityMainLayout = (LinearLayout) activityView.findViewById(R.id.oneNoteActivityMainLayout);
        EditTextWithKeyPrelistener oneNoteViewText = (EditTextWithKeyPrelistener) activityView.findViewById(R.id.oneNoteViewText);
        ScrollView oneNoteViewTextScroll = (ScrollView) activityView.findViewById(R.id.oneNoteViewTextScroll);
        TextView oneNoteContentTypeText = (TextView) activityView.findViewById(R.id.oneNoteContentTypeText);
        LinearLayout oneNoteActivityFlagLayout = (LinearLayout) findViewById(R.id.oneNoteActivityFlagLayout);
        ImageView oneNoteActivityFlagImage = (ImageView)  findViewById(R.id.oneNoteActivityFlagImage);
        TextView oneNoteActivityFlagText = (TextView) findViewById(R.id.oneNoteActivityFlagText);
        ImageView oneNoteActivityFlagDropdown = (ImageView) findViewById(R.id.oneNoteActivityFlagDropdown);
        LinearLayout oneNoteActivityReminderLayout = (LinearLayout) findViewById(R.id.oneNoteActivityReminderLayout);
        ImageView oneNoteActivityReminderImage = (ImageView) findViewById(R.id.oneNoteActivityReminderImage);
        TextView oneNoteActivityReminderText = (TextView) findViewById(R.id.oneNoteActivityReminderText);
        ImageView oneNoteActivityReminderDropdown = (ImageView) findViewById(R.id.oneNoteActivityReminderDropdown);
        LinearLayout oneNoteActivityCancelAlarmLayout = (LinearLayout) findViewById(R.id.oneNoteActivityCancelAlarmLay);
        ImageView oneNoteActivityCancelAlarmImg = (ImageView) findViewById(R.id.oneNoteActivityCancelAlarmImg);
        TextView oneNoteActivityCancelAlarmBtn = (TextView) findViewById(R.id.oneNoteActivityCancelAlarmBtn);

        Spinner activityOneNoteFlagSpinner = (Spinner)activityView.findViewById(R.id.activityOneNoteFlagSpinner);
        Spinner activityOneNoteAlarmSpinner = (Spinner)activityView.findViewById(R.id.activityOneNoteAlarmSpinner);

        FontController.setTextSizeToViewMedium(activityView.findViewById(R.id.oneNoteDateCreatedText));
        FontController.setTextSizeToViewMedium(activityView.findViewById(R.id.oneNoteDateModifiedText));

        // The controller reports child elements through this callback; null elements are skipped,
        // and the received ndx is replaced by the constant 7.
        noteRepresentationController = new OneNoteRepresentationController(this, noteId, new CommonInterfaces.AddMyNotificationInfoToListInterface() {
            @Override
            public void doAddMyNotificationInfoToList(Element childElement, int ndx) {
                if (childElement != null)
                {
                    addMyNotificationInfoToList(childElement, 7);
                }
            }
        });

        // All views are found before this call and handed to the controller before the
        // notification list and note info are filled in below.
        noteRepresentationController.initViews(oneNoteViewText, oneNoteViewTextScroll,
                oneNoteActivityMainLayout, oneNoteContentTypeText,
                oneNoteActivityFlagLayout, oneNoteActivityFlagImage, oneNoteActivityFlagText, oneNoteActivityFlagDropdown,
                oneNoteActivityReminderLayout, oneNoteActivityReminderImage, oneNoteActivityReminderText, oneNoteActivityReminderDropdown,
                oneNoteActivityCancelAlarmLayout, oneNoteActivityCancelAlarmImg, oneNoteActivityCancelAlarmBtn,
                oneNoteViewTextLayout,
                activityOneNoteAlarmSpinner, activityOneNoteFlagSpinner);

        noteRepresentationController.doAddMyNotificationInfoToList();
        // Fills the views from the note once at creation; onResume then calls doOnStartResume on
        // the controller.
        noteRepresentationController.invalidateNoteInfo(true);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // doOnPauseStop is also called from onStop, so it runs twice when the activity goes from
        // paused to stopped.
        if (noteRepresentationController != null) {
            noteRepresentationController.doOnPauseStop();
        } else {
            RVS.logNullControllerWarning("noteRepresentationController", "onPause");
        }
    }

    @Override
    public void onStop ()
    {
        super.onStop();
        if (noteRepresentationController != null) {
            noteRepresentationController.doOnPauseStop();
        } else {
            RVS.logNullControllerWarning("noteRepresentationController", "onStop");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            // Opens the archive screen for the current note id; the log tag includes the id, e.g.
            // "ona:note_archive>42".
            case R.id.action_one_note_archive:
                Intent i = new Intent(this, NoteArchiveActivity.class);
                BundleIntentUtils.putParamToIntent(i, NOTE_ID_TAG, noteId);
                safeStartIntent(this, i, "ona:note_archive>"+noteId);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Passes focus changes to the controller after the base class has handled them.
        if (noteRepresentationController != null) {
            noteRepresentationController.doOnWindowFocusChanged(hasFocus);
        } else {
            RVS.logNullControllerWarning("noteRepresentationController", "onWindowFocusChanged");
        }
    }

    @Override
    public void beforeKeyboardHide(int keyboardHeight)
    {
        super.beforeKeyboardHide(keyboardHeight);
    }

    @Override
    public String getActivityCurrentStateDescription()
    {
        // Debug description, e.g. note 5 gives "OneNoteActivity>noteId=5".
        return String.format("OneNoteActivity>noteId=%d", noteId);
    }
}
