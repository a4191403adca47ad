/*
 * Shows a screen of downloaded WebDav files, with its view logic delegated to a
 * `WebDavDownloadedFilesController`. `onCreate` inflates the layout, looks up the list, the
 * delete-all row and the empty-state views, and hands them all to the controller. After that the
 * activity only forwards `onStart` and `onResume` to it.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.WebDavDownloadedFilesController;
import ru.talvovan.saharprom.ustr.StringEx;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener {
    public static final String WEBDAV_DOWNLOADED_FILES_START_DIR =
            "WEBDAV_DOWNLOADED_FILES_START_DIR";

    /**
     * Created in `onCreate`; the null checks in the lifecycle forwards skip the call if it has not
     * been set.
     */
    private WebDavDownloadedFilesController webdavDownloadedFilesController;

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        // The title is re-read from resources each time the action bar is invalidated, and the
        // optional layout is refreshed after it.
        setTitleForActivity(StringEx.safeGetStringFromRes(this, R.string.web_dav_downloaded_files_caption));
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getOwnLayoutInflater(this).inflate(R.layout.activity_webdav_downloaded_files_layout, null));
        LinearLayout totalLayout = findViewById(R.id.webdavDownloadedFilesTotalLayout);
        LinearLayout listViewLayout = findViewById(R.id.webdavDownloadedFilesListViewLayout);
        LinearLayout deleteAllFilesLayout = findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView deleteAllFilesCaption = findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
        ListView listView = findViewById(R.id.webdavDownloadedFilesListView);
        LinearLayout noItemsLayout = findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView noItemsCaptionTextView = findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);
        // The controller must exist before `initViews`. Every id above must be present in the
        // layout, because `findViewById` returns null for any missing one.
        webdavDownloadedFilesController = new WebDavDownloadedFilesController(this);
        webdavDownloadedFilesController.initViews(totalLayout, listViewLayout,
                deleteAllFilesLayout, deleteAllFilesCaption,
                listView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionTextView);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webdavDownloadedFilesController != null) {
            webdavDownloadedFilesController.doOnStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webdavDownloadedFilesController != null) {
            webdavDownloadedFilesController.doOnResume();
        }
    }

    /**
     * Clicks delivered to this listener are ignored.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // A fixed description that carries no controller state.
        return "WebDavDownloadedFilesActivity>main";
    }
}
