/*
 * Shows the regular files in the WebDAV download directory as a sorted list, where each file can
 * be opened or deleted and all of them can be deleted at once after confirmation. The constructor
 * keeps the host activity, and initViews stores the views and calls init, which styles them and
 * binds an adapter to the shared downloadedFiles list. doOnResume loads the list on its first call
 * only. reloadDownloadedFiles rereads the directory, refills the shared list through
 * BaseActivity.safeRunOnUiThread, refreshes the adapter and toggles which panels show. Because the
 * first resume is the only automatic load, initViews has to run before it, or the panels are never
 * toggled until a deletion triggers another reload.
 */
package ru.talvovan.saharprom.controllers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.listadapters.WebdavDownloadedFilesAdapter;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.LnkFileParser;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.PublicFilesSettings;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.WebDavController;

public class WebDavDownloadedFilesController {

    /**
     * Host activity used as the context for fonts, drawables, dialogs, popup menus, toasts and
     * intents; it is also passed to the UI-thread helper during reloads.
     */
    private BaseActivity parentBaseActivity=null;

    /**
     * Views passed to initViews; every use checks them for null, so a missing view only skips its
     * styling or visibility change.
     */
    private LinearLayout webdavDownloadedFilesListTotalLayout=null;
    private LinearLayout webdavDownloadedFilesListViewLayout=null;
    private LinearLayout webdavDownloadedFilesDeleteAllFilesLayout=null;
    private TextView webdavDownloadedFilesDeleteAllFilesCaption=null;
    private ListView webdavDownloadedFilesListView=null;
    private LinearLayout webdavDownloadedFilesNoItemsLayout=null;
    private LinearLayout webdavDownloadedFilesNoItemsCaptionLayout=null;
    private TextView webdavDownloadedFilesNoItemsCaptionText=null;

    /**
     * Backing list handed to the adapter in init; reloads clear and refill this same instance
     * instead of assigning a new list, so the adapter keeps showing current data.
     */
    private ArrayList<File> downloadedFiles=new ArrayList<File>();

    /**
     * Created only when a ListView was supplied; until then reloads fill the list but have no
     * adapter to notify.
     */
    private WebdavDownloadedFilesAdapter webdavDownloadedFilesAdapter=null;

    /**
     * Set on the first doOnResume so later resumes do not reread the directory; after that, only
     * deletions reload the list.
     */
    private boolean onStartCompleted=false;

    public WebDavDownloadedFilesController(BaseActivity parentBaseActivity) {

        this.parentBaseActivity=parentBaseActivity;

    }

    public void doOnStart() {

    }

    /**
     * Must be called once before use: it stores all eight views and then runs init, which needs
     * them already assigned to style them and attach listeners.
     */
    public void initViews(LinearLayout webdavDownloadedFilesListTotalLayout,
                          LinearLayout webdavDownloadedFilesListViewLayout,
                          LinearLayout webdavDownloadedFilesDeleteAllFilesLayout,
                          TextView webdavDownloadedFilesDeleteAllFilesCaption,
                          ListView webdavDownloadedFilesListView,
                          LinearLayout webdavDownloadedFilesNoItemsLayout,
                          LinearLayout webdavDownloadedFilesNoItemsCaptionLayout,
                          TextView webdavDownloadedFilesNoItemsCaptionText) {

        this.webdavDownloadedFilesListTotalLayout=webdavDownloadedFilesListTotalLayout;
        this.webdavDownloadedFilesListViewLayout=webdavDownloadedFilesListViewLayout;
        this.webdavDownloadedFilesDeleteAllFilesLayout=webdavDownloadedFilesDeleteAllFilesLayout;
        this.webdavDownloadedFilesDeleteAllFilesCaption=webdavDownloadedFilesDeleteAllFilesCaption;
        this.webdavDownloadedFilesListView=webdavDownloadedFilesListView;
        this.webdavDownloadedFilesNoItemsLayout=webdavDownloadedFilesNoItemsLayout;
        this.webdavDownloadedFilesNoItemsCaptionLayout=webdavDownloadedFilesNoItemsCaptionLayout;
        this.webdavDownloadedFilesNoItemsCaptionText=webdavDownloadedFilesNoItemsCaptionText;

        init();

    }

    /**
     * Paths are gathered in a first pass and deleted in a second, so the directory listing is not
     * walked while its entries are being removed. Subdirectories are skipped and left untouched.
     * Any exception, including the one thrown when File.listFiles returns null, ends the deletion
     * early and is swallowed, but the list is still reloaded afterwards so the screen matches what
     * remains on disk.
     */
    private void deleteAllDownloadedFiles() {

        try {

            File downloadDir=WebDavController.getWebDavDownloadDir();

            if(downloadDir==null || !downloadDir.exists()) {
                return;
            }

            ArrayList<String> commonFilesFilenames=new ArrayList<String>();

            for(File commonFile : downloadDir.listFiles()) {

                if(commonFile==null || !commonFile.exists() || commonFile.isDirectory()) {
                    continue;
                }

                commonFilesFilenames.add(commonFile.getAbsolutePath());

            }

            for(String commonItemFilename : commonFilesFilenames) {

                if(commonItemFilename==null) {
                    continue;
                }

                File commonItemFile=new File(commonItemFilename);

                if(commonItemFile.exists()) {
                    commonItemFile.delete();
                }

            }

        } catch(Exception exc) { }

        // Runs even after a failure, so files that were deleted before the error disappear from
        // the list.
        reloadDownloadedFiles();

    }

    /**
     * Builds a fresh list from the download directory on the calling thread and leaves the shared
     * list alone. A missing directory, or an exception such as the null returned by listFiles for
     * an unreadable directory, yields whatever was collected so far, often an empty list. Only
     * non-directory entries are kept, so the comparator's directory rule never applies to this
     * list.
     */
    private ArrayList<File> getDownloadedFiles() {

        ArrayList<File> localDownloadedFiles=new ArrayList<>();

        try {

            File downloadDir=WebDavController.getWebDavDownloadDir();

            if(downloadDir==null || !downloadDir.exists()) {
                return localDownloadedFiles;
            }

            for(File commonItem : downloadDir.listFiles()) {

                if(commonItem==null || !commonItem.exists() || commonItem.isDirectory()) {
                    continue;
                }

                localDownloadedFiles.add(commonItem);

            }

        } catch(Exception exc) { }

        if(localDownloadedFiles.size()>0) {

            Collections.sort(localDownloadedFiles, new FileItemsComparator());

        }

        return localDownloadedFiles;

    }

    /**
     * Reads the directory first and swaps the result into the shared list inside the runnable.
     * That keeps the adapter's list and notifyDataSetChanged together in one step, and the panel
     * visibility is recomputed from the new contents.
     */
    private void reloadDownloadedFiles() {

        final ArrayList<File> localDownloadedFiles=getDownloadedFiles();

        BaseActivity cParent=parentBaseActivity;

        BaseActivity.safeRunOnUiThread(cParent, new Runnable() {
            @Override
            public void run() {

                downloadedFiles.clear();

                downloadedFiles.addAll(localDownloadedFiles);

                if(webdavDownloadedFilesAdapter!=null) {
                    webdavDownloadedFilesAdapter.notifyDataSetChanged();
                }

                invalidateAdditionalPanels();

            }
        });

    }

    /**
     * With at least one file, the list and the delete-all panel are shown and the empty
     * placeholder is hidden. With zero files it is the reverse. For example, after deleting the
     * last file, the reload leaves the list empty and only the placeholder remains visible.
     */
    private void invalidateAdditionalPanels() {

        boolean existFiles=false;

        if(downloadedFiles!=null && downloadedFiles.size()>0) {
            existFiles=true;
        }

        if(webdavDownloadedFilesNoItemsLayout!=null) {
            webdavDownloadedFilesNoItemsLayout.setVisibility(
                    existFiles ? View.GONE : View.VISIBLE);
        }

        if(webdavDownloadedFilesListViewLayout!=null) {
            webdavDownloadedFilesListViewLayout.setVisibility(
                    existFiles ? View.VISIBLE : View.GONE);
        }

        if(webdavDownloadedFilesDeleteAllFilesLayout!=null) {
            webdavDownloadedFilesDeleteAllFilesLayout.setVisibility(
                    existFiles ? View.VISIBLE : View.GONE);
        }

    }

    public void doOnResume() {

        if(!onStartCompleted) {

            onStartCompleted=true;

            reloadDownloadedFiles();

        }

    }

    /**
     * Styles the empty-state caption and the delete-all button, wires one shared delete-all
     * listener, hides the delete-all panel until the first reload decides, and builds the list
     * adapter with a per-row click listener.
     */
    private void init() {

        int spacesSizeInPixels=0;

        if(webdavDownloadedFilesNoItemsCaptionText!=null) {

            float textSizeSP=FontAdjustmentRepresentationController.getMessagesTextSPSize();

            FontController.setDefaultTypefaceToView(webdavDownloadedFilesNoItemsCaptionText,
                    parentBaseActivity);
            FontController.setTextSizeToView(webdavDownloadedFilesNoItemsCaptionText, textSizeSP);

            // The caption's text size in pixels becomes the padding on all four sides of its
            // container. If the caption view is absent the padding stays 0.
            spacesSizeInPixels=(int) webdavDownloadedFilesNoItemsCaptionText.getTextSize();

        }

        if(webdavDownloadedFilesNoItemsCaptionLayout!=null) {

            webdavDownloadedFilesNoItemsCaptionLayout.setPadding(spacesSizeInPixels,
                            spacesSizeInPixels,
                            spacesSizeInPixels,
                            spacesSizeInPixels);

            webdavDownloadedFilesNoItemsCaptionLayout.setBackground(null);

        }

        View.OnClickListener deleteAllFilesClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If the list has emptied since the panel was last updated, the click just hides
                // the panel instead of asking to delete nothing.
                if((downloadedFiles==null || downloadedFiles.size()==0)
                        && webdavDownloadedFilesDeleteAllFilesLayout!=null) {

                    webdavDownloadedFilesDeleteAllFilesLayout.setVisibility(View.GONE);

                    return;

                }

                String dialogMessage;
                // The prompt is chosen by count: exactly one file gets the singular wording, and
                // two or more get the "all files" wording.
                if(downloadedFiles.size()==1) {
                    dialogMessage="Удалить загруженный файл?";
                } else {
                    dialogMessage="Удалить все загруженные файлы?";
                }

                DialogInfo dialogInfo=new DialogInfo(
                        "Загруженные файлы",
                        dialogMessage,
                        2,
                        -1);

                DialogActivity.showDialogForActivity(
                        parentBaseActivity,
                        dialogInfo,
                        new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo resultDialogInfo, int dlgBtn) {

                                // Only a result of 2 runs the deletion; any other result from the
                                // dialog leaves the files in place.
                                if(dlgBtn==2) {
                                    deleteAllDownloadedFiles();
                                }

                            }
                        }, false);

            }
        };

        if(webdavDownloadedFilesDeleteAllFilesCaption!=null &&
                parentBaseActivity!=null) {

            Drawable bgBtnDrawable=ResImages.safeGetDrawableFromResById(parentBaseActivity,
                    R.drawable.rounded_bg_for_mark_alarm_cancel_btn);

            if(bgBtnDrawable!=null) {

                // getConstantState().newDrawable().mutate() gives the button its own drawable
                // state, so changes to it do not reach other views that load the same resource.
                Drawable drawableBtn=bgBtnDrawable
                        .getConstantState()
                        .newDrawable()
                        .mutate();

                OldCompat.setBackground(
                        webdavDownloadedFilesDeleteAllFilesCaption,
                        drawableBtn);

            }

            FontController.setDefaultTypefaceToView(webdavDownloadedFilesDeleteAllFilesCaption,
                    parentBaseActivity);

            webdavDownloadedFilesDeleteAllFilesCaption.setTextColor(
                    Color.parseColor("#FFFFFF"));

            FontController.setTextSizeToViewMedium(webdavDownloadedFilesDeleteAllFilesCaption);

            webdavDownloadedFilesDeleteAllFilesCaption.setTypeface(
                    webdavDownloadedFilesDeleteAllFilesCaption.getTypeface(),
                    Typeface.BOLD);

            // The base unit is 5dp converted to pixels. Horizontal padding is four times that
            // (20dp) and vertical padding is one unit (5dp), which gives a wide, short button.
            int paddingSize=FontController
                    .getPixelsFromDP(5.0f, parentBaseActivity);

            webdavDownloadedFilesDeleteAllFilesCaption.setPadding(paddingSize*4,
                    paddingSize,
                    paddingSize*4,
                    paddingSize);

            webdavDownloadedFilesDeleteAllFilesCaption
                    .setOnClickListener(deleteAllFilesClickListener);

        }

        // The same listener is set on both the caption and its container, so a tap anywhere on the
        // panel starts the delete-all flow.
        if(webdavDownloadedFilesDeleteAllFilesLayout!=null) {

            webdavDownloadedFilesDeleteAllFilesLayout
                    .setOnClickListener(deleteAllFilesClickListener);

            webdavDownloadedFilesDeleteAllFilesLayout.setVisibility(View.GONE);

        }

        if(webdavDownloadedFilesListView!=null) {

            // Expects the tapped row's tag to hold the File it shows. A null view, a missing tag
            // or a tag of another type (the failed cast is caught) ends the click without a menu.
            View.OnClickListener downloadedFileClickListener=new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(view==null || view.getTag()==null) {
                        return;
                    }

                    File fileTag=null;

                    try {

                        fileTag=(File) view.getTag();

                    } catch(Exception exc) { }

                    if(fileTag==null) {
                        return;
                    }

                    PopupMenu downloadedFilePopupMenu=new PopupMenu(parentBaseActivity, view, Gravity.LEFT);

                    downloadedFilePopupMenu.getMenuInflater()
                            .inflate(R.menu.downloaded_file_menu, downloadedFilePopupMenu.getMenu());

                    Menu downloadedFileMenu=downloadedFilePopupMenu.getMenu();

                    // Both actions are forced visible each time, whatever the menu resource
                    // declares.
                    MenuItem openFileMenuItem=downloadedFileMenu.findItem(R.id.action_downloaded_file_open);
                    if(openFileMenuItem!=null) {
                        openFileMenuItem.setVisible(true);
                    }

                    MenuItem deleteFileMenuItem=downloadedFileMenu.findItem(R.id.action_downloaded_file_delete);
                    if(deleteFileMenuItem!=null) {
                        deleteFileMenuItem.setVisible(true);
                    }

                    FontController.setTextSizeToMenuItems(downloadedFileMenu, parentBaseActivity);

                    // Copied into a final local so the menu and dialog callbacks, which run later,
                    // can refer to the chosen file.
                    final File fileToOperate=fileTag;

                    downloadedFilePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem clickedMenuItem) {

                            // The file is checked again at selection time because it may have been
                            // deleted since the menu opened; in that case the selection does
                            // nothing, but true is still returned so the click counts as handled.
                            if(fileToOperate!=null && fileToOperate.exists()) {

                                switch(clickedMenuItem.getItemId()) {

                                    case R.id.action_downloaded_file_delete: {

                                        DialogInfo dialogInfo=new DialogInfo(
                                                "Загруженные файлы",
                                                "Удалить файл?",
                                                2,
                                                -1);

                                        DialogActivity.showDialogForActivity(
                                                parentBaseActivity,
                                                dialogInfo,
                                                new DialogInfo.IDialogResult() {
                                                    @Override
                                                    public void onDialogResult(DialogInfo resultDialogInfo, int dlgBtn) {
                                                            
                                                            try {

                                                                // Existence is checked once more when the dialog
                                                                // answers, and the list is reloaded only after an
                                                                // actual delete attempt on a confirmed dialog.
                                                                if(dlgBtn==2 && 
                                                                        fileToOperate!=null &&
                                                                        fileToOperate.exists()) {

                                                                    fileToOperate.delete();

                                                                    reloadDownloadedFiles();

                                                                }

                                                            } catch(Exception exc) {

                                                                RVSLog.logExceptStackTrace(exc);

                                                                Toast.makeText(parentBaseActivity,
                                                                        "Ошибка при удалении файла",
                                                                        Toast.LENGTH_LONG)
                                                                        .show();

                                                            }

                                                    }
                                                }, false);

                                        break;

                                    }

                                    case R.id.action_downloaded_file_open: {

                                        try {

                                            // The extension comes from the file's URI string, so
                                            // for "report.LNK" it is "LNK", which the lower-case
                                            // comparison below still treats as a shortcut.
                                            String fileExtension=MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(fileToOperate).toString());

                                            // .lnk shortcuts are resolved to their webdav target instead of being opened directly
                                            boolean isLnkFile=false;
                                            if(fileExtension!=null &&
                                                    fileExtension.toLowerCase().equals("lnk")) {

                                                // A shortcut is handled only when public files are
                                                // allowed and its target maps to a WebDAV path; that
                                                // path goes to WebDavController.getUrlInfoFromClick.
                                                // Otherwise a toast reports the unresolved path. If
                                                // parsing throws, isLnkFile stays false and the .lnk
                                                // file itself is opened like any other file.
                                                try {

                                                    LnkFileParser lnkFileParser=new LnkFileParser(fileToOperate);

                                                    String existRealPath=lnkFileParser.getRealFilename();

                                                    boolean realPathExists=false;
                                                    if(PublicFilesSettings.publicFilesAllowed()) {

                                                        existRealPath=PublicFilesSettings
                                                                .invalidatePublicFilesUrlForWebdav(existRealPath);

                                                        existRealPath=PublicFilesSettings
                                                                .getPathForWebdavIfPossible(existRealPath);

                                                        if(existRealPath!=null) {

                                                            WebDavController
                                                                    .getUrlInfoFromClick(existRealPath);

                                                            realPathExists=true;

                                                        }

                                                    }

                                                    if(!realPathExists) {

                                                        Toast.makeText(parentBaseActivity,
                                                                String.format("Неизвестный путь \"%s\"",
                                                                        existRealPath),
                                                                Toast.LENGTH_LONG)
                                                                .show();

                                                    }

                                                    // Set only when no exception was thrown above, so a
                                                    // shortcut that was handled, even one that only
                                                    // showed the unknown-path toast, is never also
                                                    // passed to a viewer app.
                                                    isLnkFile=true;

                                                } catch(Exception exc) { }

                                            }

                                            if(!isLnkFile) {

                                                // The view intent carries a URI from
                                                // CameraUtils.getUriForImgFile.
                                                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                                                // app read that URI without holding storage
                                                // permissions of its own.
                                                Intent openFileIntent=new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForImgFile(fileToOperate));
                                                openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                                BaseActivity.safeStartIntent(parentBaseActivity, openFileIntent, "wddfc:open_file");

                                            }

                                        } catch(Exception exc) {

                                            // Errors while resolving or launching are logged and
                                            // shown as a toast instead of escaping the menu
                                            // callback.
                                            RVSLog.logExceptStackTrace(exc);

                                            Toast.makeText(parentBaseActivity,
                                                    "Ошибка при открытии файла",
                                                    Toast.LENGTH_LONG)
                                                    .show();

                                        }

                                        break;

                                    }

                                }

                            }

                            return true;
                        }
                    });

                    downloadedFilePopupMenu.show();

                }
            };

            // Transcript mode is disabled so the list does not jump to the bottom when reloads add
            // items.
            webdavDownloadedFilesListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

            webdavDownloadedFilesListView.setDivider(null);

            ListViewDecorator.removeListViewSelect(webdavDownloadedFilesListView,
                    parentBaseActivity, true);

            // The adapter receives the shared downloadedFiles instance and the row click listener.
            webdavDownloadedFilesAdapter=new WebdavDownloadedFilesAdapter(
                    parentBaseActivity,
                    downloadedFiles,
                    downloadedFileClickListener);

            webdavDownloadedFilesListView.setAdapter(webdavDownloadedFilesAdapter);

        }

    }

    // Directories first, then newest first, then by name
    public static final class FileItemsComparator implements Comparator<File> {

        /**
         * Null entries sort after all non-null files. lastModified is read inside try blocks, and
         * File.lastModified returns 0 for a file that no longer exists, so vanished files fall to
         * the end of their group.
         */
        @Override
        public int compare(File fileA, File fileB) {

            if(fileA==null && fileB==null) {
                return 0;
            }

            if(fileB==null) {
                return -1;
            }

            if(fileA==null) {
                return 1;
            }

            if(fileA.isDirectory()!=fileB.isDirectory()) {

                if(fileA.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }

            }

            long localFileModified=0;

            try {

                localFileModified=fileA.lastModified();

            } catch(Exception exc) { }

            long existFileLastModified=0;

            try {

                existFileLastModified=fileB.lastModified();

            } catch(Exception exc) { }

            // Larger timestamps come first: A modified at 2000 and B at 1000 gives -1, so A
            // precedes B, and swapping them gives 1.
            if(localFileModified!=existFileLastModified) {

                if(localFileModified<=existFileLastModified) {
                    return 1;
                } else {
                    return -1;
                }

            }

            // Ties on time fall back to String.compareTo on the bare names, which is
            // case-sensitive, so "B.txt" sorts before "a.txt" because upper-case letters have
            // lower code points.
            String localFileAbsName=null, existFileAbsName=null;

            localFileAbsName=fileA.getName();

            existFileAbsName=fileB.getName();

            localFileAbsName=StringEx.strDef(localFileAbsName, "");
            existFileAbsName=StringEx.strDef(existFileAbsName, "");

            return localFileAbsName.compareTo(existFileAbsName);

        }
    }

}
