/*
 * Drives a WebDAV file browser screen: it styles and wires caller-supplied views, starts
 * background WebDAV tasks for listing, uploading and folder creation, and redraws the list when
 * results come back. initViews must be called first, since it stores the views and builds the list
 * adapter over resourceItems, the list that every later refresh clears and refills. Listings start
 * through getDirInfoIfNeeded, which allows one pending listing at a time. doHandleMessage receives
 * completion messages, clears that pending task for listings, and routes each result by operation
 * type to reloadResItems, doOnFileUpload or a reload of currentUrl. currentUrl is replaced only
 * when a non-empty listing arrives, so uploads and new folders go to the directory last shown with
 * content.
 */
package ru.talvovan.saharprom.controllers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.WebDavDownloadedFilesActivity;
import ru.talvovan.saharprom.listadapters.WebDavResourceItemClass;
import ru.talvovan.saharprom.listadapters.WebDavResourcesListAdapter;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CreateFolderPopup;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.OwnWebDavClient;
import ru.talvovan.saharprom.utils.PublicFilesSettings;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.WebDavController;
import ru.talvovan.saharprom.utils.RVSHandler;

public class WebDavPublicFilesController
{
    /**
     * Activity that owns the views; it is the context for toasts, inflation, dialogs and starting
     * intents.
     */
    private BaseActivity parentBaseActivity;

    private LinearLayout webdavPublicFilesListTotalLayout;
    private LinearLayout webdavPublicFilesListViewLayout;
    private LinearLayout webdavPublicFilesListViewUpFolderLayout;
    private ListView webdavPublicFilesListView;
    private LinearLayout webdavPublicFilesNoItemsLayout;
    private LinearLayout webdavPublicFilesNoItemsCaptionLayout;
    private TextView webdavPublicFilesNoItemsCaptionText;
    private LinearLayout webdavPublicFilesUploadFilePanelLayout;
    private TextView webdavPublicFilesUploadFileText;

    private LinearLayout webdavPublicFilesCreateFolderPanelLayout;
    private TextView webdavPublicFilesCreateFolderText;

    private LinearLayout webdavPublicFilesOpenDownloadsPanelLayout;
    private TextView webdavPublicFilesOpenDownloadsText;

    private WebDavResourcesListAdapter webDavResourcesListAdapter;

    /**
     * Backing list shared with webDavResourcesListAdapter. reloadResItems clears and refills it in
     * place, so the adapter keeps the same reference. It holds folders and files but not the
     * navigation (up) entry, which is shown in its own row.
     */
    private ArrayList<WebDavResourceItemClass> resourceItems = new ArrayList<>();

    //адрес корневой дирки
    public String startUrl = null;
    //адрес текущей дирки
    public String currentUrl = null;

    /**
     * Only stores the arguments; no view or network work happens until initViews and doOnResume
     * are called.
     */
    public WebDavPublicFilesController(BaseActivity parentBaseActivity, String startUrl, String currentUrl)
    {
        this.parentBaseActivity = parentBaseActivity;

        this.startUrl = startUrl;
        this.currentUrl = currentUrl;
    }

    /**
     * Pending listing task, or null when none is running. Only doHandleMessage resets it, when a
     * type 1 result arrives. While a listing is outstanding, every other request to open a
     * directory is dropped rather than queued.
     */
    private WebDavController.WebdavGetDirInfoTask getDirInfoTask = null;
    /**
     * Starts a listing of setCurrentUrl unless one is already pending. currentUrl is not changed
     * here; reloadResItems changes it later, once the result is shown.
     */
    private void getDirInfoIfNeeded(String setCurrentUrl)
    {
        if(getDirInfoTask != null)
            return;
        getDirInfoTask = new WebDavController.WebdavGetDirInfoTask(setCurrentUrl);
        getDirInfoTask.execute();
    }

    //загружаем данные еще раз
    public void doOnResume() {
        // Lists the directory last shown each time the host resumes; this is skipped if a listing
        // is already in flight.
        getDirInfoIfNeeded(currentUrl);
    }

    public void doOnStart() {
    }

    public void initViews(
            LinearLayout webdavPublicFilesListTotalLayout,
            LinearLayout webdavPublicFilesListViewLayout,
            LinearLayout webdavPublicFilesListViewUpFolderLayout,
            ListView webdavPublicFilesListView,
            LinearLayout webdavPublicFilesNoItemsLayout,
            LinearLayout webdavPublicFilesNoItemsCaptionLayout,
            TextView webdavPublicFilesNoItemsCaptionText,
            LinearLayout webdavPublicFilesUploadFilePanelLayout,
            TextView webdavPublicFilesUploadFileText,
            LinearLayout webdavPublicFilesCreateFolderPanelLayout,
            TextView webdavPublicFilesCreateFolderText,
            LinearLayout webdavPublicFilesOpenDownloadsPanelLayout,
            TextView webdavPublicFilesOpenDownloadsText
    ) {
        this.webdavPublicFilesListTotalLayout = webdavPublicFilesListTotalLayout;
        this.webdavPublicFilesListViewLayout = webdavPublicFilesListViewLayout;
        this.webdavPublicFilesListViewUpFolderLayout = webdavPublicFilesListViewUpFolderLayout;
        this.webdavPublicFilesListView = webdavPublicFilesListView;
        this.webdavPublicFilesNoItemsLayout = webdavPublicFilesNoItemsLayout;
        this.webdavPublicFilesNoItemsCaptionLayout = webdavPublicFilesNoItemsCaptionLayout;
        this.webdavPublicFilesNoItemsCaptionText = webdavPublicFilesNoItemsCaptionText;
        this.webdavPublicFilesUploadFilePanelLayout = webdavPublicFilesUploadFilePanelLayout;
        this.webdavPublicFilesUploadFileText = webdavPublicFilesUploadFileText;
        this.webdavPublicFilesCreateFolderPanelLayout = webdavPublicFilesCreateFolderPanelLayout;
        this.webdavPublicFilesCreateFolderText = webdavPublicFilesCreateFolderText;
        this.webdavPublicFilesOpenDownloadsPanelLayout = webdavPublicFilesOpenDownloadsPanelLayout;
        this.webdavPublicFilesOpenDownloadsText = webdavPublicFilesOpenDownloadsText;
        init();
    }

    /**
     * Applies the default typeface in bold, the small text size and black text; scaleFactor is not
     * read.
     */
    public void setFontToTextView(TextView tv, float scaleFactor)
    {
        if(tv == null)
            return;

        FontController.setDefaultTypefaceToView(tv, parentBaseActivity);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        FontController.setTextSizeToViewSmall(tv);
        tv.setTextColor(Color.parseColor("#000000"));
    }

    //делаем вьюху кнопкой с цветным фоном
    public void invalidateTextViewBtn(TextView tv, String colorString) {
        // A null view or a null color makes this a no-op.
        if (tv == null || colorString == null)
            return;

        // The black text color set here is replaced with white at the end of this method; the bold
        // typeface and the size are kept.
        setFontToTextView(tv, 0);

        Drawable background = ResImages.safeGetDrawableFromResById(parentBaseActivity, R.drawable.create_talvovan_community_btn_more_rounded);

        if (background != null) {
            OldCompat.setBackground(tv, background);

            // The drawable is duplicated through its constant state and mutated, so tinting it
            // leaves the shared resource drawable used by other views unchanged. The cast assumes
            // the resource is a GradientDrawable; any other drawable type would throw
            // ClassCastException.
            Drawable newDrawable = tv.getBackground().getConstantState().newDrawable().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable)newDrawable;
            gradientDrawable.setColor(Color.parseColor(colorString));

            OldCompat.setBackground(tv, newDrawable);
        }

        tv.setGravity(Gravity.CENTER);

        // The resulting padding is 10dp on the left and right and 5dp on the top and bottom,
        // because the doubled value goes to the horizontal positions of setPadding.
        int tvSpacingLeftRight = FontController.getPixelsFromDP(5.0f, parentBaseActivity);
        int tvSpacingUpDown = tvSpacingLeftRight * 2;

        tv.setPadding(tvSpacingUpDown, tvSpacingLeftRight, tvSpacingUpDown, tvSpacingLeftRight);

        tv.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Collects the lower-cased display names of real folders in the current listing. It skips null
     * entries, files, the navigation entry and empty names, so 'Docs' and 'docs' give the single
     * entry 'docs'. An empty listing yields an empty set, never null.
     */
    private HashSet<String> getCurrentDirsNames()
    {
        HashSet<String> res = new HashSet<>();

        if(resourceItems != null && resourceItems.size() > 0)
        {
            for(int i = 0; i < resourceItems.size(); ++i)
            {
                WebDavResourceItemClass wdric = resourceItems.get(i);
                if(wdric == null)
                    continue;
                if(!wdric.getIsFolder() || wdric.getIsNavigationFolder())
                    continue;
                String dname = wdric.displayName;
                if(dname == null || dname.length() <= 0)
                    continue;
                res.add(dname.toLowerCase());
            }
        }

        return res;
    }

    /**
     * Called once from initViews. The no-items caption text and its layout are used without null
     * checks, so those two views must be supplied; the other views are optional.
     */
    private void init()
    {
        float messagesTextSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();

        FontController.setDefaultTypefaceToView(webdavPublicFilesNoItemsCaptionText, parentBaseActivity);
        FontController.setTextSizeToView(webdavPublicFilesNoItemsCaptionText, messagesTextSize);

        // The caption's text size in pixels becomes a uniform padding, so the empty-state message
        // area scales with the chosen message font size.
        int setEmptyViewPadding = (int)webdavPublicFilesNoItemsCaptionText.getTextSize();

        webdavPublicFilesNoItemsCaptionLayout.setPadding(setEmptyViewPadding, setEmptyViewPadding, setEmptyViewPadding, setEmptyViewPadding);
        webdavPublicFilesNoItemsCaptionLayout.setBackground(null);

        // All three content areas start hidden until the first listing result decides which of
        // them to show.
        if(webdavPublicFilesListViewUpFolderLayout != null)
            webdavPublicFilesListViewUpFolderLayout.setVisibility(View.GONE);
        if(webdavPublicFilesListViewLayout != null)
            webdavPublicFilesListViewLayout.setVisibility(View.GONE);
        if(webdavPublicFilesNoItemsLayout != null)
            webdavPublicFilesNoItemsLayout.setVisibility(View.GONE);

        invalidateTextViewBtn(webdavPublicFilesUploadFileText, "#00B300");
        invalidateTextViewBtn(webdavPublicFilesCreateFolderText, "#00B300");
        invalidateTextViewBtn(webdavPublicFilesOpenDownloadsText, "#00B300");

        //загрузка файла
        View.OnClickListener onClickUploadFileListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebDavController.doSelectFileForUpload(parentBaseActivity);
            }
        };
        // The same listener goes on both the text and its surrounding panel, so a tap anywhere on
        // the panel starts file selection.
        if(webdavPublicFilesUploadFileText != null)
            webdavPublicFilesUploadFileText.setOnClickListener(onClickUploadFileListener);
        if(webdavPublicFilesUploadFilePanelLayout != null)
            webdavPublicFilesUploadFilePanelLayout.setOnClickListener(onClickUploadFileListener);

        //создание папки
        View.OnClickListener onCreateFolderListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current folder names to the popup, with a callback that builds the
                // new folder path. For an empty name, the callback only shows a toast.
                CreateFolderPopup.showCreateFolderChooseName(parentBaseActivity, getCurrentDirsNames(), new CreateFolderPopup.OnDirNameSelectedInterface() {
                    @Override
                    public void onDirNameSelected(String setName) {
                        if(StringEx.isStringEmpty(setName)) {
                            Toast.makeText(parentBaseActivity, "Не выбрано имя папки", Toast.LENGTH_LONG).show();
                            return;
                        }

                        String createName = setName;

                        String nameToCreate = currentUrl;

                        try
                        {
                            // Slashes are stripped so the name cannot form nested paths; for
                            // example, 'a/b' becomes 'ab'.
                            createName = createName.replace("/", "");
                        }
                        catch (Exception e) {
                            //do nothing
                        }

                        // Joins the name to currentUrl with exactly one separator. For example,
                        // currentUrl '/dav/docs' with name 'ab' gives '/dav/docs/ab/', and
                        // '/dav/docs/' gives the same result.
                        if(!nameToCreate.endsWith("/"))
                            nameToCreate += String.format("/%s", createName);
                        else
                            nameToCreate += createName;

                        // The trailing slash marks the target path as a directory.
                        nameToCreate += "/";

                        // doHandleMessage treats a directory-created result as type 4 and then
                        // lists currentUrl again.
                        WebDavController.WebdavCreateDirectoryTask mkcolTask = new WebDavController.WebdavCreateDirectoryTask(nameToCreate);
                        mkcolTask.execute();
                    }
                }, null);
            }
        };
        if(webdavPublicFilesCreateFolderPanelLayout != null)
            webdavPublicFilesCreateFolderPanelLayout.setOnClickListener(onCreateFolderListener);
        if(webdavPublicFilesCreateFolderText != null)
            webdavPublicFilesCreateFolderText.setOnClickListener(onCreateFolderListener);

        //показ загрузок
        View.OnClickListener onShowDownloadsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the downloaded-files activity through safeStartIntent, passing a tag that
                // identifies this click.
                Intent i = new Intent(parentBaseActivity, WebDavDownloadedFilesActivity.class);
                BaseActivity.safeStartIntent(parentBaseActivity, i, "wdpfc:showDownloadsClick");
            }
        };
        if(webdavPublicFilesOpenDownloadsPanelLayout != null)
            webdavPublicFilesOpenDownloadsPanelLayout.setOnClickListener(onShowDownloadsListener);
        if(webdavPublicFilesOpenDownloadsText != null)
            webdavPublicFilesOpenDownloadsText.setOnClickListener(onShowDownloadsListener);

        //обработчики
        onWebdavResClick = new WebDavResourcesListAdapter.WebdavResItemClickListener() {
            @Override
            public void webdavResClicked(WebDavResourceItemClass wdric) {
                if(wdric == null)
                    return;

                // Folders, including the navigation entry, open by listing their URL through the
                // single-flight listing request. Files start a URL-info task for the clicked item
                // instead.
                if(wdric.getIsFolder()) {
                    getDirInfoIfNeeded(wdric.url);
                }
                else {
                    new WebDavController.WebdavGetUrlInfoFromClickTask(wdric.url).execute();
                }
            }
        };

        if(webdavPublicFilesListView != null) {
            // With transcript mode disabled, the list does not auto-scroll to the bottom when the
            // adapter changes.
            webdavPublicFilesListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

            webdavPublicFilesListView.setDivider(null);
            ListViewDecorator.removeListViewSelect(webdavPublicFilesListView, parentBaseActivity, true);

            // The adapter gets resourceItems itself, so later in-place changes plus
            // notifyDataSetChanged are enough to redraw the list.
            webDavResourcesListAdapter = new WebDavResourcesListAdapter(parentBaseActivity, resourceItems, onWebdavResClick, onWebdavMenuClick);
            webdavPublicFilesListView.setAdapter(webDavResourcesListAdapter);
        }
    }

    /**
     * Puts navigation entries first, then folders before files, then sorts by display name using
     * case-sensitive String.compareTo, with null names treated as empty; null items sort last. For
     * example, an up entry, folder 'Zeta', folder 'alpha' and file 'a.txt' sort in that order,
     * because uppercase letters compare before lowercase.
     */
    public static final class WebDavResItemsComparator implements Comparator<WebDavResourceItemClass>
    {
        @Override
        public int compare(WebDavResourceItemClass o1, WebDavResourceItemClass o2) {
            if(o1 == null && o2 == null)
                return 0;
            if(o2 == null)
                return -1;
            if(o1 == null)
                return 1;

            if(o1.getIsNavigationFolder() && !o2.getIsNavigationFolder())
                return -1;
            if(o2.getIsNavigationFolder() && !o1.getIsNavigationFolder())
                return 1;

            if(o1.getIsFolder() != o2.getIsFolder())
                return o1.getIsFolder()?-1:1;
            String s1 = StringEx.strDef(o1.displayName, "");
            String s2 = StringEx.strDef(o2.displayName, "");

            return s1.compareTo(s2);
        }
    }

    //список ресурсов (файлов и дирек) для отображения
    private ArrayList<WebDavResourceItemClass> getWebDavItemsFromResources(ArrayList<OwnWebDavClient.OwnWebDavItem> resources, String nowUrl)
    {
        // Turns raw WebDAV entries into list items. A null or empty input, or a null nowUrl, gives
        // an empty list; nowUrl is not otherwise used.
        ArrayList<WebDavResourceItemClass> res = new ArrayList<>();
        if(resources == null || resources.size() == 0 || nowUrl == null)
            return res;

        try
        {
            HashSet<String> addedItemsUrls = new HashSet<>();

            for(int i = 0; i < resources.size(); ++i)
            {
                OwnWebDavClient.OwnWebDavItem resourceItem = resources.get(i);

                if(resourceItem == null)
                    continue;

                String itemUrl = resourceItem.getRealUri();
                if(itemUrl == null)
                    continue;

                String displayName = resourceItem.caption;
                boolean isFolder = resourceItem.isItemFolder();
                boolean isNavFolder = false;

                if(isFolder)
                {
                    // Folders above the WebDAV root are dropped, so browsing cannot climb past the
                    // root. If the first entry is such a folder, no navigation entry is produced.
                    if(PublicFilesSettings.isPathParentOfWebdavRoot(itemUrl))
                        continue;

                    //первым по списку писать папку выше (если она есть)
                    if(i == 0) {
                        // Only the entry at index 0, and only when it is a folder, becomes the
                        // navigation entry. It is labelled with the name from
                        // getParentDirNameIfPossible instead of its caption.
                        displayName = resourceItem.getParentDirNameIfPossible();
                        isNavFolder = true;
                    }
                }

                addedItemsUrls.add(itemUrl);

                res.add(new WebDavResourceItemClass(itemUrl, displayName, isFolder, isNavFolder));
            }
        }
        catch (Exception e)
        {
            // Any exception during conversion discards the partial results, so the screen then
            // shows the empty state rather than part of the list.
            res.clear();
        }

        return res;
    }

    /**
     * Converts the results on the calling thread, then swaps resourceItems and toggles views
     * inside a runnable posted to the UI thread, because adapter data and views may only be
     * changed there.
     */
    private void reloadResItems(ArrayList<OwnWebDavClient.OwnWebDavItem> davResourceInfos, String initialUrl) {
        ArrayList<WebDavResourceItemClass> newResourceItems;
        newResourceItems = getWebDavItemsFromResources(davResourceInfos, initialUrl);

        // itemsExist also counts the navigation entry. A listing that contains only that entry
        // therefore shows the list layout, with just the up row visible, instead of the
        // empty-state layout.
        final boolean itemsExist = (newResourceItems != null && newResourceItems.size() > 0);

        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                resourceItems.clear();

                WebDavResourceItemClass navItem = null;
                // A navigation entry can only sit at index 0, so only that slot is checked. The
                // entry is moved out of the list into the separate up-folder row.
                if(itemsExist && newResourceItems.get(0) != null)
                {
                    if(newResourceItems.get(0).getIsNavigationFolder()) {
                        navItem = newResourceItems.get(0);
                        newResourceItems.remove(navItem);
                    }
                }

                resourceItems.addAll(newResourceItems);

                if(webDavResourcesListAdapter != null)
                    webDavResourcesListAdapter.notifyDataSetChanged();

                setNavigationUpFolder(navItem);

                // currentUrl follows the listing only when it returned items. After an empty or
                // failed conversion, later uploads, folder creation and back navigation still use
                // the previous directory.
                if(itemsExist)
                    currentUrl = initialUrl;

                // These two views are used without checks, so they must have been supplied to
                // initViews.
                webdavPublicFilesNoItemsLayout.setVisibility(!itemsExist?View.VISIBLE:View.GONE);
                webdavPublicFilesListViewLayout.setVisibility(itemsExist?View.VISIBLE:View.GONE);
            }
        };

        BaseActivity.safeRunOnUiThread(parentBaseActivity, refreshTask);
    }

    private WebDavResourcesListAdapter.WebdavResItemClickListener onWebdavResClick = null;
    private View.OnClickListener onWebdavMenuClick = null;
    /**
     * For a non-null entry, rebuilds the up-folder row from scratch: it inflates a fresh row
     * layout and fills it through the adapter's static helpers, using the same click listeners as
     * list rows. For null, it only hides the row.
     */
    private void setNavigationUpFolder(WebDavResourceItemClass wdric)
    {
        boolean hasUpFolder = (wdric != null);
        if(webdavPublicFilesListViewUpFolderLayout == null)
            return;

        if(hasUpFolder)
        {
            webdavPublicFilesListViewUpFolderLayout.removeAllViews();
            View newView = parentBaseActivity.getLayoutInflater().inflate(R.layout.one_webdav_res_row_layout, null);

            webdavPublicFilesListViewUpFolderLayout.addView(newView);

            WebDavResourcesListAdapter.ViewHolder viewHolder = WebDavResourcesListAdapter.getHolderFromView(newView);

            WebDavResourcesListAdapter.fillViewForWebdavRes(parentBaseActivity, wdric, viewHolder, 0, 0, null, onWebdavResClick, onWebdavMenuClick);
        }

        webdavPublicFilesListViewUpFolderLayout.setVisibility(hasUpFolder?View.VISIBLE:View.GONE);
    }

    /**
     * Returns true when the message was consumed, meaning a listing was applied or an error toast
     * was shown. Successful file-selection, upload and create results are acted on but fall
     * through to return false. Other message codes return false untouched.
     */
    public boolean doHandleMessage(Message msg)
    {
        //результат операции с webdav
        if(msg.what == RVSHandler.RM_WEBDAV_OPERATION_COMPLETED)
        {
            String commonErrorText = null;

            // A missing payload, or one of another type, is reported as a generic operation error.
            if(msg.obj == null || !(msg.obj instanceof WebDavController.WebDavOperationResult))
                commonErrorText = "Ошибка операции с публичными файлами";
            else
            {
                WebDavController.WebDavOperationResult currOperationResult = (WebDavController.WebDavOperationResult)msg.obj;

                //получение содержимого директории
                if(currOperationResult.operationType == 1)
                {
                    // The pending task is cleared before the error code is checked, so a failed
                    // listing can be retried by the next resume, back press or folder tap.
                    getDirInfoTask = null;
                }

                int errCode = currOperationResult.errorCode;

                if(errCode != 0)
                {
                    // Text supplied with the result wins; otherwise WebDavController maps the
                    // error code to a message.
                    commonErrorText = currOperationResult.errorText;
                    if(commonErrorText == null)
                        commonErrorText = WebDavController.getWebDavErrorText(errCode);
                }
                else
                {
                    int dataType = currOperationResult.operationType;

                    switch (dataType) {
                        //содержимое директории
                        case 1:
                            if(currOperationResult.davResourceInfos != null)
                            {
                                // initialUrl is the URL the listing was requested for; it becomes
                                // currentUrl if the listing is non-empty.
                                reloadResItems(currOperationResult.davResourceInfos, currOperationResult.initialUrl);
                                return true;
                            }
                            else
                                commonErrorText = "Не удалось получить содержимое директории";
                            break;
                        //выбран файл для загрузки
                        case 2:
                            // Type 2 carries the URI chosen in the file picker that the upload
                            // button starts.
                            doOnFileUpload(currOperationResult.uri);
                            break;
                        //файл загружен
                        case 3:
                            Toast.makeText(parentBaseActivity, "Файл успешно загружен", Toast.LENGTH_LONG).show();
                            // After an upload or a folder creation, the current directory is
                            // listed again; if a listing is still pending, this reload is skipped.
                            getDirInfoIfNeeded(currentUrl);
                            break;
                        //директория создана
                        case 4:
                            Toast.makeText(parentBaseActivity, "Директория успешно создана", Toast.LENGTH_LONG).show();
                            getDirInfoIfNeeded(currentUrl);
                            break;
                    }
                }
            }

            if(commonErrorText != null) {
                Toast.makeText(parentBaseActivity, commonErrorText, Toast.LENGTH_LONG).show();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the target URL from currentUrl and the picked file's name, asks before overwriting a
     * file with the same name, then starts the upload task. A null URI or an empty name ends in an
     * error toast instead.
     */
    public void doOnFileUpload(Uri uri)
    {
        String commonErrorText = null;

        if(uri == null)
            commonErrorText = "Не выбран файл для загрузки";
        else
        {
            String nowUrl = currentUrl;
            String fileName = WebDavController.getFileNameFromUri(uri);
            String cleanFileName;
            try
            {
                // A null name makes replace throw; the catch keeps the name null, and the
                // emptiness check below rejects it.
                cleanFileName = fileName.replace("/", "");
            }
            catch (Exception e) {
                cleanFileName = fileName;
            }

            if(!StringEx.isStringEmpty(fileName) && !StringEx.isStringEmpty(cleanFileName))
            {
                String uploadUrl = nowUrl;

                boolean fileWithSameNameExists = false;

                //ищем файл с таким же именем в текущей директории
                if(resourceItems != null) {
                    // Only file entries are compared, by exact case-sensitive match against either
                    // the raw or the slash-stripped name. A folder with the same name does not
                    // trigger the prompt.
                    for (int i = 0; i < resourceItems.size(); ++i) {
                        WebDavResourceItemClass wdric = resourceItems.get(i);
                        if(wdric == null)
                            continue;
                        boolean isFolder = wdric.getIsFolder();
                        if(isFolder)
                            continue;
                        if(fileName.equals(wdric.displayName) || cleanFileName.equals(wdric.displayName))
                            fileWithSameNameExists = true;

                        if(fileWithSameNameExists)
                            break;
                    }
                }

                // Example: currentUrl '/dav/docs' and file 'report.pdf' give
                // '/dav/docs/report.pdf'; when currentUrl already ends with a slash, no extra
                // separator is added.
                if(!uploadUrl.endsWith("/"))
                    uploadUrl += String.format("/%s", cleanFileName);
                else
                    uploadUrl += cleanFileName;

                String finalUploadUrl = uploadUrl;
                Uri finalSelectedUri = uri;

                if(fileWithSameNameExists)
                {
                    //спрашиваем - перезаписать?
                    DialogInfo di = new DialogInfo("Общие файлы", "Файл с таким именем уже существует. Перезаписать его?", 2, -1);
                    // The upload runs only if the dialog returns result code 2; any other result
                    // cancels without a message. The final local copies exist because the
                    // anonymous callback captures them.
                    DialogActivity.showDialogForActivity(parentBaseActivity, di, new DialogInfo.IDialogResult() {
                        @Override
                        public void onDialogResult(DialogInfo dialog, int resultCode) {
                            if(resultCode == 2)
                            {
                                WebDavController.WebdavUploadFileTask webdavUploadFileTask = new WebDavController.WebdavUploadFileTask(finalUploadUrl, finalSelectedUri);
                                webdavUploadFileTask.execute();
                            }
                        }
                    }, false);
                }
                else {
                    WebDavController.WebdavUploadFileTask webdavUploadFileTask = new WebDavController.WebdavUploadFileTask(finalUploadUrl, finalSelectedUri);
                    webdavUploadFileTask.execute();
                }
            }
            else
                commonErrorText = "Не задано имя файла для загрузки";
        }

        if(commonErrorText != null)
            Toast.makeText(parentBaseActivity, commonErrorText, Toast.LENGTH_LONG).show();
    }

    /**
     * Moves to the directory that PublicFilesSettings reports as the previous one and consumes the
     * back press; a null result lets the host handle it. The press is consumed even when the
     * listing request is dropped because another listing is pending.
     */
    public boolean handleBackPressed()
    {
        String previousDir = PublicFilesSettings.getPrevPathForWebdav(currentUrl);
        if (previousDir != null) {
            getDirInfoIfNeeded(previousDir);
            return true;
        }

        return false;
    }
}
