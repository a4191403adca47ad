/*
 * Shows a browsable WebDav public-files folder, with its logic delegated to a
 * `WebDavPublicFilesController`. `onCreate` reads the start and current URLs from the
 * start-argument bundle and converts them with `PublicFilesSettings`. It passes the resulting
 * paths and the panel views (list, up-folder, upload, create-folder, downloads) to the controller.
 * The controller's `startUrl` and `currentUrl` are written back under the same two keys in
 * `doSaveInstanceState`. Messages, back presses, selected upload files, activity results and
 * permission results are offered to the controller or to `WebDavController` before the base
 * activity handles them.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.WebDavPublicFilesController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.PublicFilesSettings;
import ru.talvovan.saharprom.utils.WebDavController;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle key for the root URL, used both for start arguments and for saved state.
     */
    public static final String WEBDAV_PUBLIC_FILES_START_URL =
            "WEBDAV_PUBLIC_FILES_START_URL";
    /**
     * Bundle key for the folder currently shown; when it is absent, the start URL is used instead.
     */
    public static final String WEBDAV_PUBLIC_FILES_CURRENT_URL =
            "WEBDAV_PUBLIC_FILES_CURRENT_URL";


    /**
     * Holds the live `startUrl` and `currentUrl` that are saved and reported below.
     */
    private WebDavPublicFilesController webDavPublicFilesController;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.web_dav_public_files_caption));
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(this);
        setContentView(inflater.inflate(R.layout.activity_webdav_public_files_layout, null));

        // If no bundle comes back, both URLs stay null.
        Bundle startActSavedState = getStartArguments(savedInstanceState);
        String startUrl = null;
        String currentUrl = null;
        if (startActSavedState != null) {
            startUrl = BundleIntentUtils.getParamFromBundle(startActSavedState,
                    WEBDAV_PUBLIC_FILES_START_URL, null);
            // The fallback is `startUrl`, so a bundle holding only a start URL opens the browser
            // at that root.
            currentUrl = BundleIntentUtils.getParamFromBundle(startActSavedState,
                    WEBDAV_PUBLIC_FILES_CURRENT_URL, startUrl);
        }

        if (!PublicFilesSettings.publicFilesAllowed()) {
            finish();
        }

        // Both URLs are converted to WebDav paths. A null start path leads to `finish()`, while
        // the current path may still be null when it reaches the controller.
        String startUrlForWebdav = PublicFilesSettings.getPathForWebdavIfPossible(startUrl);
        if (startUrlForWebdav == null) {
            finish();
        }
        String currentUrlForWebdav = PublicFilesSettings.getPathForWebdavIfPossible(currentUrl);

        LinearLayout totalLayout = findViewById(R.id.webdavPublicFilesListTotalLayout);

        LinearLayout listViewLayout = findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderLayout = findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        ListView listView = findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionTextView = findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        LinearLayout uploadFilePanelLayout = findViewById(R.id.webdavPublicFilesUploadFilePanelLayout);
        TextView uploadFileText = findViewById(R.id.webdavPublicFilesUploadFileText);
        LinearLayout createFolderPanelLayout = findViewById(R.id.webdavPublicFilesCreateFolderPanelLayout);
        TextView createFolderText = findViewById(R.id.webdavPublicFilesCreateFolderText);
        LinearLayout openDownloadsPanelLayout = findViewById(R.id.webdavPublicFilesOpenDownloadsPanelLayout);
        TextView openDownloadsText = findViewById(R.id.webdavPublicFilesOpenDownloadsText);

        // The controller receives the converted paths, not the raw URLs read from the bundle.
        webDavPublicFilesController = new WebDavPublicFilesController(this,
                startUrlForWebdav, currentUrlForWebdav);
        webDavPublicFilesController.initViews(totalLayout, listViewLayout, upFolderLayout,
                listView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionTextView,
                uploadFilePanelLayout, uploadFileText,
                createFolderPanelLayout, createFolderText,
                openDownloadsPanelLayout, openDownloadsText);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webDavPublicFilesController != null) {
            webDavPublicFilesController.doOnStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webDavPublicFilesController != null) {
            webDavPublicFilesController.doOnResume();
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // the base activity gets the message first
        if (super.handleMessage(msg)) {
            return true;
        }
        // The controller is consulted only when the base activity did not consume the message;
        // false means no one handled it.
        if (webDavPublicFilesController != null) {
            if (webDavPublicFilesController.doHandleMessage(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selected file's `Uri` is forwarded as an upload; it is ignored when there is no
     * controller.
     */
    public void doOnFileSelected(Uri filePath) {
        if (webDavPublicFilesController != null) {
            webDavPublicFilesController.doOnFileUpload(filePath);
        }
    }

    @Override
    public void onBackPressed() {
        // The controller gets the back press first, and default back runs only if it returns
        // false. A missing controller is logged and also falls through to default back.
        if (webDavPublicFilesController != null) {
            if (webDavPublicFilesController.handleBackPressed()) {
                return;
            }
        } else {
            RVS.logNullControllerWarning("webDavPublicFilesController",
                    "webDavPublicFilesActivity.onBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void doSaveInstanceState(Bundle saveTo) {
        // Null URLs are saved as empty strings, and any exception while writing to the bundle is
        // swallowed.
        if (saveTo == null) {
            return;
        }
        String startUrl = null;
        String currentUrl = null;
        if (webDavPublicFilesController != null) {
            startUrl = webDavPublicFilesController.startUrl;
            currentUrl = webDavPublicFilesController.currentUrl;
        }
        try {
            BundleIntentUtils.putParamToBundle(saveTo,
                    WEBDAV_PUBLIC_FILES_START_URL, StringEx.strDef(startUrl, ""));
            BundleIntentUtils.putParamToBundle(saveTo,
                    WEBDAV_PUBLIC_FILES_CURRENT_URL, StringEx.strDef(currentUrl, ""));
        } catch (Exception ex) {
        }
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // Reports "(null)" for each URL when the controller or its value is missing.
        String startUrl = null;
        String currentUrl = null;
        if (webDavPublicFilesController != null) {
            startUrl = webDavPublicFilesController.startUrl;
            currentUrl = webDavPublicFilesController.currentUrl;
        }
        return String.format(
                "WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;",
                StringEx.strDef(startUrl, "(null)"),
                StringEx.strDef(currentUrl, "(null)"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // `super` has already run, and `WebDavController` sees the result only while public files
        // are allowed.
        if (PublicFilesSettings.publicFilesAllowed()) {
            if (WebDavController.doOnActivityResult(requestCode, resultCode, data, this)) {
                return; // handled by the WebDav controller
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // Unlike `onActivityResult`, `super` runs here only when `WebDavController` did not handle
        // the result, or when public files are disallowed.
        if (PublicFilesSettings.publicFilesAllowed()) {
            if (WebDavController.doOnRequestPermissionsResult(requestCode, permissions, grantResults, this)) {
                return; // handled by the WebDav controller
            }
        }
        // else we can process it in super onRequestPermissionsResult
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
