/*
 * Shows one object's reminder, lets the user edit it, and saves or deletes it. onCreate inflates
 * the layout and hands every reminder widget to a ReminderGUIController. It then reads the
 * object's category and id from the launching intent and fills the widgets through
 * setReminderInfoToAll. The controller holds the reminder data. The activity only routes button
 * clicks to it and closes after a delete or a successful save. A changed-object message whose arg1
 * matches the controller's subtype refills the widgets.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ReminderGUIController;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * обработчик одной напоминанки
 *
 */
public class OneReminderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Id of the object whose reminder is shown, taken from the "objectID" intent extra; it stays 0
     * when the intent is missing.
     */
    private int objectID;
    /**
     * Category of that object, from the "objectCatID" extra, with the same 0 default; both ids go
     * to the controller on every refill.
     */
    private int objectCatID;
    private TextView reminderCaption;
    private TextView reminderTimeAsStr;
    private TextView reminderDateAsStr;
    private EditText reminderText;
    private Button btnSave;
    private Button btnDelete;
    private ImageButton reminderTimeBtn;
    private ImageButton reminderDateBtn;
    private ImageButton reminderDefaultBtn;
    private TextView reminderDefaultValuesText;

    /**
     * Created in onCreate and given the widgets there; loading, saving, deleting and the subtype
     * check in handleMessage all go through it.
     */
    private ReminderGUIController reminderComponentsController;

    /**
     * обновление заголовка и дополнительного layout
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // This runs again on every refill from setReminderInfoToAll, so the title and optional
        // layout track the reloaded reminder.
        setTitleForActivity("Напоминание");
        invalidateOptionalLayoutIfPossible();
    }// invalidateActionBarForActivity

    /**
     * заполнение всех полей напоминанки значениями
     */
    private void setReminderInfoToAll() {
        // Loading comes before the visibility check below, which asks the controller whether a
        // reminder now exists for these ids.
        reminderComponentsController.setCurrDateInfoFromReminder(objectID, objectCatID);
        invalidateActionBarForActivity();
        // GONE removes the button from the layout entirely, so delete is offered only for a
        // reminder that already exists.
        btnDelete.setVisibility( reminderComponentsController.reminderExists() ? View.VISIBLE : View.GONE );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //view
        LayoutInflater ownLayoutInflater = getOwnLayoutInflater( this );
        // Inflated without a parent; the view becomes the content view only at the end of
        // onCreate, after it is filled.
        View mainFragmentWindow = ownLayoutInflater.inflate(R.layout.activity_one_reminder, null);

        reminderCaption = (TextView) mainFragmentWindow.findViewById(R.id.oneReminderCaption);
        reminderTimeAsStr = (TextView) mainFragmentWindow.findViewById(R.id.oneReminderTimeText);
        reminderDateAsStr = (TextView) mainFragmentWindow.findViewById(R.id.oneReminderDateText);
        reminderText = (EditText) mainFragmentWindow.findViewById(R.id.oneReminderText);
        FontController.setTextSizeToViewMedium(reminderText);
        btnSave = (Button) mainFragmentWindow.findViewById(R.id.oneReminderBtnSave);
        btnDelete = (Button) mainFragmentWindow.findViewById(R.id.oneReminderBtnDelete);

        // The incoming-message nine-patch is applied as the text field's background through
        // OldCompat.
        NinePatchDrawable backgr = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(
                this, R.drawable.msg_bg_in);
        OldCompat.setBackground(reminderText, backgr);

        reminderTimeBtn = (ImageButton) mainFragmentWindow.findViewById(R.id.oneReminderSetTimeBtn);
        reminderTimeBtn.setImageDrawable( ResImages.safeGetDrawableFromResById( android.R.drawable.ic_menu_recent_history ));
        reminderDateBtn = (ImageButton) mainFragmentWindow.findViewById(R.id.oneReminderSetDateBtn);
        reminderDateBtn.setImageDrawable( ResImages.safeGetDrawableFromResById( android.R.drawable.ic_menu_today ));
        reminderDefaultBtn = (ImageButton) mainFragmentWindow.findViewById(R.id.oneReminderSetDefaultBtn);
        reminderDefaultBtn.setImageDrawable( ResImages.safeGetDrawableFromResById(android.R.drawable.ic_menu_more ));
        reminderDefaultValuesText = (TextView) mainFragmentWindow.findViewById(R.id.oneReminderSetDefault);

        FontController.setTextSizeToViewMedium(reminderCaption);
        FontController.setTextSizeToViewMedium(reminderDefaultValuesText);
        FontController.setTextSizeToViewMedium(reminderDateAsStr);
        FontController.setTextSizeToViewMedium(reminderTimeAsStr);

        reminderComponentsController = new ReminderGUIController(this);
        // The controller must have its widgets before setReminderInfoToAll runs below, or it would
        // have nothing to fill.
        reminderComponentsController.initReminderGUIController(reminderCaption, reminderTimeAsStr,
                reminderTimeBtn, reminderDateAsStr, reminderDateBtn,
                reminderDefaultValuesText, reminderDefaultBtn, reminderText);

        objectCatID = 0;
        objectID = 0;
        final Intent intent = getIntent();
        if (intent != null) {
            // Each lookup falls back to 0 when its extra is absent.
            objectCatID = BundleIntentUtils.getParamFromIntent(intent, "objectCatID", 0);
            objectID = BundleIntentUtils.getParamFromIntent(intent, "objectID", 0);
        }

        btnSave.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        // The widgets are filled before setContentView, so the screen first appears already
        // populated.
        setReminderInfoToAll();

        setContentView(mainFragmentWindow);
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.oneReminderBtnDelete:
                reminderComponentsController.deleteRemindInfoFromOnlineObject();
                // The screen closes right after delete, as the delete call returns no result to
                // check.
                finish();
                break;
            case R.id.oneReminderBtnSave:
                final boolean saved = reminderComponentsController.saveRemindInfoToOnlineObject();
                // On a false result the screen stays open and keeps the entered values.
                if ( saved ) {
                    finish();//закроем, если сохранили...
                }
                break;
            default:
                break;
        }
    }//onClick

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; if it consumed it, this class does nothing more.
        if ( super.handleMessage(msg) ) {
            return true;
        }
        if (msg.what == RVSHandler.RM_ONLINE_OBJECT_CHANGED) {
            //если сообщение относится к типу нашего объекта - заново заполняем элементы напоминания
            if (msg.arg1 == reminderComponentsController.getSubTypeFromCatID()) {
                setReminderInfoToAll();
            }
        }
        // False is returned even after a refill, so the message is not reported as handled.
        return false;
    }//handleMessage

    @Override
    public String getActivityCurrentStateDescription() {
        // For example, category 3 and object 17 give "OneReminderActivity>element=3:17".
        return String.format("OneReminderActivity>element=%d:%d", objectCatID, objectID);
    }//getActivityCurrentStateDescription
}//class OneReminderActivity
