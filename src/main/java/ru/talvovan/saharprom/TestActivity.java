/*
 * Test activity that shows activity_test and offers safeSetStatus and safeSetMessage. These post
 * text changes for the status and message TextViews through a Handler, so callers on any thread
 * can use them. Its package-visible view fields, such as eSendText, are read by helper classes in
 * this package like RestoreTextWatcher and SendTestClickListener. uiHandler exists only after
 * onCreate, so both safeSet methods must not be called earlier.
 */
package ru.talvovan.saharprom;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.talvovan.saharprom.subscr.CatalogSubscr;
import ru.talvovan.saharprom.utils.DialogInfo;

@SuppressWarnings("ALL")
public class TestActivity extends BaseActivity implements View.OnClickListener, DialogInfo.IDialogResult {
    private static final int NOTIFY_ID = 101;
    public static String TAG = "TestAct";
    CatalogSubscr catalogRcv = new CatalogSubscr();
    private Handler uiHandler;

    protected TextView tvStatus = null;
    protected TextView tvMsg = null;
    protected Spinner testSpinner;
    protected Button bSend;
    protected Button bConnect;
    protected EditText eSendText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Handler built without arguments binds to the looper of the thread running onCreate,
        // the main thread, so every posted Runnable runs where views may be touched.
        uiHandler = new Handler();

        setContentView(R.layout.activity_test);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only the base class decides. A message it does not consume is reported as unhandled.
        if (super.handleMessage(msg)) {
            return true;
        }
        return false;
    }

    public void safeSetStatus(final String status) {
        // The parameter is final so the posted Runnable can capture it. The view is written later
        // on the UI thread, not during this call.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // While tvStatus is unset, the posted update does nothing instead of throwing.
                if (tvStatus != null) {
                    tvStatus.setText(status);
                }
            }
        });
    }

    public void safeSetMessage(final String msg) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same guard as in safeSetStatus: with tvMsg unset, the whole posted block is
                // skipped.
                if (tvMsg != null) {
                    tvMsg.setText(msg);

                    ActivityManager mActivityManager =
                            (ActivityManager) getApplicationContext()
                                    .getSystemService(Context.ACTIVITY_SERVICE);
                    ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity;
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
    }

    public void onDialogBtnClick() {
    }

    @Override
    public void onDialogResult(DialogInfo dlgInfo, int result) {

    }

    public class getDavInfoTask extends AsyncTask<Void, Void, Void> {

        private BaseActivity activity;
        public String json = "";
        private String errorText = "";
        private int offerId = -1;
        private String urlForOffer;
        private boolean silentMode;

        @Override
        protected void onPreExecute() {
            // The error text is reset before each run, so a value from an earlier execution is not
            // carried into the next.
            errorText = "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
        }
    }

}
