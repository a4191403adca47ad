/*
 * Drives WebDAV work for the app's shared files. Background tasks check a clicked link, list a
 * folder, upload a picked file, create a folder or download a file. Each task posts a
 * WebDavOperationResult under RVSHandler.RM_WEBDAV_OPERATION_COMPLETED, carrying an operation type
 * and an error code where 0 means success. processOperationResultForActivity reads such results on
 * an activity: a checked folder link opens WebDavPublicFilesActivity, a checked file link passes
 * size, space and name checks before a download starts, and a finished download is opened with a
 * view intent or, for a .lnk shortcut, resolved and checked again as a new link. Uploads start
 * with doSelectFileForUpload, which goes through a permission request with code 24 when needed and
 * then a system picker with request code 118; doOnRequestPermissionsResult and doOnActivityResult
 * continue that chain. Every task builds a fresh client through getDavClient, and downloads land
 * in a lazily created, statically cached folder.
 */
package ru.talvovan.saharprom.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.WebDavPublicFilesActivity;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Класс для управления работой с webdav
 */

public class WebDavController {

    /**
     * Log tag used by every RVSLog call in this class.
     */
    private static final String TAG  = "WEBDAVC";

    /**
     * Operation types 0 to 5 tag each WebDavOperationResult so the result handler can tell which
     * task produced it; only CHECK_URL_FROM_CLICK and FILE_DOWNLOADED get their own branch in
     * processOperationResultForActivity.
     */
    public final static int WEBDAV_OPERATION_CHECK_URL_FROM_CLICK = 0;
    public final static int WEBDAV_OPERATION_GET_DIR_LIST = 1;
    public final static int WEBDAV_OPERATION_SELECT_FILE_FOR_UPLOAD = 2;
    public final static int WEBDAV_OPERATION_UPLOAD_FILE = 3;
    public final static int WEBDAV_OPERATION_CREATE_DIRECTORY = 4;
    public final static int WEBDAV_OPERATION_FILE_DOWNLOADED = 5;

    // загрузка файлов
    public final static int WEBDAV_NO_FILE_TO_UPLOAD = -8;
    /**
     * Upload failures: -8 when no URI was given, -9 when the MIME lookup throws, -10 when the
     * picked stream cannot be opened or read, -12 when the client upload call throws.
     */
    public final static int WEBDAV_FILE_UPLOAD_MIME_ERROR = -9;
    public final static int WEBDAV_FILE_UPLOAD_STREAM_ERROR = -10;
    public final static int WEBDAV_FILE_UPLOAD_NO_DATA_FROM_STREAM_ERROR = -11;
    public final static int WEBDAV_FILE_UPLOAD_ERROR = -12;
    // создание директории
    public static final int WEBDAV_CREATE_DIR_ERROR = -13;

    public static final String WEBDAV_INTENT_PARAM_CURRENT_PATH = "WEBDAV_INTENT_PARAM_CURRENT_PATH";

    private BaseActivity activity;
    private static OwnWebDavClient davClient;

    /**
     * Cached download folder, set on the first call to getWebDavDownloadDir that gets through
     * without an exception and shared by all later callers.
     */
    private static File webDavDownloadDir = null;

    /**
     * Codes -1 to -7 cover the link check and folder listing; all error codes are negative so none
     * collides with the success value 0, and getWebDavErrorText turns any of them into text when a
     * task supplies no errorText of its own.
     */
    public static final int WEBDAV_NO_PUBLIC_FILES_ERROR = -1;
    public final static int WEBDAV_CLIENT_ERROR = -2;

    public final static int WEBDAV_URL_ERROR = -3;
    public final static int WEBDAV_CLIENT_CREDENTIALS_ERROR = -4;
    public final static int WEBDAV_LIST_ERROR = -5;

    public final static int WEBDAV_NO_RESOURCES_ERROR = -6;
    public final static int WEBDAV_RESOURCE_NOT_DIR_ERROR = -7;

    // скачка файлов
    public final static int WEBDAV_FILE_DOWNLOAD_NO_PATH = -14;
    public final static int WEBDAV_FILE_DOWNLOAD_WRONG_PATH = -15;
    public final static int WEBDAV_FILE_DOWNLOAD_NO_STREAM = -16;
    public final static int WEBDAV_FILE_DOWNLOAD_ERROR = -17;


    /**
     * Request code for the picker started by openFileBrowser; getTypeOfRequestByCodeAndResult
     * recognises a picker result only by this value.
     */
    private static final int ID_FOR_WEBDAV_OPEN_FILE = 118;

    /**
     * Результат операции с webdav
     */
    public static class WebDavOperationResult {

        /**
         * Carries one task's outcome to the handler. The uri and file slots always start null, and
         * only the download task fills file, which it sets after construction.
         */
        public WebDavOperationResult(String initialUrl, int operationType, int errorCode, ArrayList<OwnWebDavClient.OwnWebDavItem> davResources, String errorText) {
            this.initialUrl = initialUrl;
            this.operationType = operationType;
            this.errorCode = errorCode;
            this.davResourceInfos = davResources;
            this.uri = null;
            this.file = null;
            this.errorText = errorText;
        }

        /**
         * For upload and create-directory this holds the raw target path rather than a clicked
         * URL.
         */
        public String initialUrl;
        public int operationType;
        /**
         * 0 for success, otherwise one of the negative WEBDAV_* codes.
         */
        public int errorCode;
        /**
         * Text from the client's getLastErrorText; when non-null it is shown instead of the
         * generic message for errorCode.
         */
        public String errorText;
        /**
         * One item for a link check (the first returned), every returned item for a folder
         * listing, null for the other operations.
         */
        public ArrayList<OwnWebDavClient.OwnWebDavItem> davResourceInfos;
        public Uri uri;
        public File file;
    }

    /**
     * проверка Url'a после клика с получением типа контента ( папка/файл(не дирректория) )
     */
    public static class WebdavGetUrlInfoFromClickTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * The outcome fields are reset in onPreExecute, set in doInBackground and packed into the
         * posted result in onPostExecute.
         */
        private int errorCode;
        private String errorText = null;
        private String initialUrl;
        private ArrayList<OwnWebDavClient.OwnWebDavItem> davResourceInfos;

        public WebdavGetUrlInfoFromClickTask(String url) {
            this.initialUrl = url;
        }

        /**
         * Stops at the first failure, each with its own code. Public files disabled gives -1, a
         * link that getPathForWebdavIfPossible cannot map gives -3, no client gives -4, client
         * error text gives -2, an empty reply gives -6 and any exception gives -5. On success only
         * the first returned item is kept, and the result handler reads it as the clicked resource
         * itself.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!PublicFilesSettings.publicFilesAllowed()) {
                errorCode = WEBDAV_NO_PUBLIC_FILES_ERROR; return null;
            }
            String processedWebdavPath = PublicFilesSettings.getPathForWebdavIfPossible(initialUrl);

            if (processedWebdavPath == null) {
                RVSLog.logError(TAG, String.format("WebdavGetUrlInfoFromClickTask: initial=%s -> null", StringEx.strDef(initialUrl, "(null)")));
                errorCode = WEBDAV_URL_ERROR; return null;
            }
            try {
                OwnWebDavClient webDavClient = getDavClient();
                if (webDavClient == null) {
                    errorCode = WEBDAV_CLIENT_CREDENTIALS_ERROR;
                    return null;
                }
                OwnWebDavClient.OwnWebDavCollection collection = webDavClient.makeSingleResInfoRequest(processedWebdavPath);
                // The error text is checked before the collection, so a reported client error wins
                // even if some items came back.
                errorText = webDavClient.getLastErrorText();
                if (errorText != null) {
                    errorCode = WEBDAV_CLIENT_ERROR;
                    return null;
                }
                else if (collection == null || collection.items == null || collection.items.size() <= 0) {
                    errorCode = WEBDAV_NO_RESOURCES_ERROR; return null;
                }
                else {
                    davResourceInfos = new ArrayList<>();
                    davResourceInfos.add(collection.items.get(0));
                }
            }
            catch(Exception e) {
                // Any exception, including one from the request itself, is logged with both the
                // mapped and the original path and reported as -5.
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("WebdavGetUrlInfoFromClickTask>%s, (initial=%s)", StringEx.strDef(processedWebdavPath, "(null)"),
                        StringEx.strDef(initialUrl, "(null)")));
                errorCode = WEBDAV_LIST_ERROR;
            }
            return null;
        }

        /**
         * Shows a modal progress message and clears the outcome so the result reports success
         * unless doInBackground records a failure.
         */
        @Override
        protected void onPreExecute() {
            HardJobProgress.modalJobStarted("Проверка ссылки...");
            errorCode = 0;
            errorText = null;
            davResourceInfos = null;
        }

        /**
         * Closes the modal progress before posting; whether the link is a folder or a file is
         * decided on the handler side.
         */
        @Override
        protected void onPostExecute(Void result) {
            HardJobProgress.modalJobDone();
            RVSHandler.post(RVSHandler.RM_WEBDAV_OPERATION_COMPLETED, 0, 0, new WebDavOperationResult(initialUrl, WEBDAV_OPERATION_CHECK_URL_FROM_CLICK, errorCode, this.davResourceInfos, errorText));
        }

    }

    /**
     * получение данных о папке
     */
    public static class WebdavGetDirInfoTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * Same field life cycle as the link check task; davResources collects the whole folder
         * listing.
         */
        private int errorCode;
        private String errorText;
        private String initialUrl = null;
        private ArrayList<OwnWebDavClient.OwnWebDavItem> davResources;

        public WebdavGetDirInfoTask(String url) {
            this.initialUrl = url;
        }

        /**
         * Unlike the link check, an unmappable path is reported as -7 (not a directory) rather
         * than -3. The other failures use the same codes, and on success every item of the listing
         * is copied into davResources.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!PublicFilesSettings.publicFilesAllowed()) {
                errorCode = WEBDAV_NO_PUBLIC_FILES_ERROR; return null;
            }
            String processedWebdavPath = PublicFilesSettings.getPathForWebdavIfPossible(initialUrl);

            if (processedWebdavPath == null) {
                RVSLog.logError(TAG, String.format("WebdavGetDirInfoTask: initial=%s -> null", StringEx.strDef(initialUrl, "(null)")));
                errorCode = WEBDAV_RESOURCE_NOT_DIR_ERROR; return null;
            }
            try {
                OwnWebDavClient webDavClient = getDavClient();
                if (webDavClient == null) {
                    errorCode = WEBDAV_CLIENT_CREDENTIALS_ERROR;
                    return null;
                }
                OwnWebDavClient.OwnWebDavCollection collection = webDavClient.makeDirListRequest(processedWebdavPath);
                errorText = webDavClient.getLastErrorText();
                if (errorText != null) {
                    errorCode = WEBDAV_CLIENT_ERROR;
                    return null;
                }
                else if (collection == null || collection.items == null || collection.items.size() <= 0) {
                    errorCode = WEBDAV_NO_RESOURCES_ERROR; return null;
                }
                else {
                    davResources = new ArrayList<>();
                    davResources.addAll(collection.items);
                }
            }
            catch(Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("WebdavGetDirInfoTask>%s (initial=%s)", StringEx.strDef(processedWebdavPath, "(null)"),
                        StringEx.strDef(initialUrl, "(null)")));
                errorCode = WEBDAV_LIST_ERROR;
            }
            return null;
        }

        /**
         * Only errorCode and errorText are reset here; davResources stays null until a successful
         * listing fills it.
         */
        @Override
        protected void onPreExecute() {
            HardJobProgress.modalJobStarted("Получение данных...");
            errorCode = 0;
            errorText = null;
        }

        /**
         * Posts with type WEBDAV_OPERATION_GET_DIR_LIST; processOperationResultForActivity has no
         * branch for this type, so a successful listing returns false there.
         */
        @Override
        protected void onPostExecute(Void result) {
            HardJobProgress.modalJobDone();
            RVSHandler.post(RVSHandler.RM_WEBDAV_OPERATION_COMPLETED, 0, 0, new WebDavOperationResult(initialUrl, WEBDAV_OPERATION_GET_DIR_LIST, errorCode, this.davResources, errorText));
        }
    }

    /**
     * загрузка файла
     */
    public static class WebdavUploadFileTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * currentPath goes straight to the client's loadFile, without the
         * getPathForWebdavIfPossible mapping the link and download tasks apply; uriToUpload is the
         * picked content URI.
         */
        private int errorCode;
        private String errorText;
        private String currentPath = null;
        private Uri uriToUpload;

        public WebdavUploadFileTask(String path, Uri uri) {
            this.currentPath = path;
            this.uriToUpload = uri;
        }

        /**
         * The whole picked file is read into an in-memory RVSBuf before the server is contacted.
         * Failure codes in order: -1 public files off, -8 null URI, -9 MIME lookup throws, -10
         * opening or reading the stream throws, -4 no client, -2 client reports error text, -12
         * upload call throws.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!PublicFilesSettings.publicFilesAllowed()) {
                errorCode = WEBDAV_NO_PUBLIC_FILES_ERROR; return null;
            }
            if (uriToUpload == null) {
                errorCode = WEBDAV_NO_FILE_TO_UPLOAD; return null; }
            String mimeType = null;
            try {
                ContentResolver cR = ApplicationCustom.getAppContext().getContentResolver();
                // A null type from getType is not an error here and is passed on to loadFile as
                // is.
                mimeType = cR.getType(uriToUpload);
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("WebdavUploadFileTask>%s", "mimeType"));
                errorCode = WEBDAV_FILE_UPLOAD_MIME_ERROR; return null;
            }
            RVSBuf buffer = new RVSBuf();
            InputStream fileInputStream = null;
            try {
                fileInputStream = ApplicationCustom.getAppContext().getContentResolver().openInputStream(uriToUpload);
                if (fileInputStream != null) {
                    // The buffer is rewound to position 0 after writing. A null stream is not
                    // treated as a failure: the buffer then stays unwritten and the upload still
                    // runs.
                    buffer.writeFullFrom(fileInputStream);
                    buffer.setPosition(0);
                }
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("WebdavUploadFileTask>%s", "fileInputStreamOpen"));
                errorCode = WEBDAV_FILE_UPLOAD_STREAM_ERROR; return null;
            }
            // The stream is closed only after a successful read, and a close failure is only
            // logged because the data is already in the buffer.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError(TAG, String.format("WebdavUploadFileTask>%s", "fileInputStreamClose"));
                }
            }
            try {
                OwnWebDavClient webDavClient = getDavClient();
                if (webDavClient == null) {
                    errorCode = WEBDAV_CLIENT_CREDENTIALS_ERROR; return null; }
                // Sends the buffered bytes with the MIME type found above; failure is read back
                // from getLastErrorText on the same client instance right after the call.
                webDavClient.loadFile(currentPath, mimeType, buffer.getBytes());
                errorText = webDavClient.getLastErrorText();
                if (errorText != null) {
                    errorCode = WEBDAV_CLIENT_ERROR;
                    return null;
                }
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("WebdavUploadFileTask>%s", "webDavClient.put"));
                errorCode = WEBDAV_FILE_UPLOAD_ERROR;
            }
            return null;
        }

        /**
         * No progress dialog is shown for uploads; only the outcome fields are reset.
         */
        @Override
        protected void onPreExecute() {
            errorCode = 0;
            errorText = null;
        }

        /**
         * currentPath fills the result's initialUrl slot and no items are attached.
         */
        @Override
        protected void onPostExecute(Void result) {
            RVSHandler.post(RVSHandler.RM_WEBDAV_OPERATION_COMPLETED, 0, 0, new WebDavOperationResult(currentPath, WEBDAV_OPERATION_UPLOAD_FILE, errorCode, null, errorText));
        }
    }

    /**
     * создание каталога
     */
    public static class WebdavCreateDirectoryTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * Holds the path of the folder to create, passed unmapped to createDirectory.
         */
        private int errorCode;
        private String errorText;
        private String currentPath = null;

        public WebdavCreateDirectoryTask(String path) {
            this.currentPath = path;
        }

        /**
         * Fails with -1 when public files are off, -4 without a client, -2 when the client reports
         * error text and -13 when the call throws.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!PublicFilesSettings.publicFilesAllowed()) {
                errorCode = WEBDAV_NO_PUBLIC_FILES_ERROR; return null;
            }
            try {
                OwnWebDavClient webDavClient = getDavClient();
                if (webDavClient == null) {
                    errorCode = WEBDAV_CLIENT_CREDENTIALS_ERROR; return null; }
                webDavClient.createDirectory(currentPath);
                errorText = webDavClient.getLastErrorText();
                if (errorText != null) {
                    errorCode = WEBDAV_CLIENT_ERROR;
                    return null;
                }
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("WebdavCreateDirectoryTask>%s", StringEx.strDef(currentPath, "(null)")));
                errorCode = WEBDAV_CREATE_DIR_ERROR;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            errorCode = 0;
            errorText = null;
        }

        /**
         * Reports type WEBDAV_OPERATION_CREATE_DIRECTORY with the requested path and no items.
         */
        @Override
        protected void onPostExecute(Void result) {
            RVSHandler.post(RVSHandler.RM_WEBDAV_OPERATION_COMPLETED, 0, 0, new WebDavOperationResult(currentPath, WEBDAV_OPERATION_CREATE_DIRECTORY, errorCode, null, errorText));
        }
    }

    /**
     * скачка файла
     */
    public static class WebdavDownloadFileTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * initialPath is the remote file path, and fileToSaveTo is the local target already chosen
         * and checked by processOperationResultForActivity. errorText is never set by this task,
         * so failures show the message mapped from errorCode.
         */
        private int errorCode;
        private String errorText;
        private String initialPath;
        private File fileToSaveTo;

        public WebdavDownloadFileTask(String filePath, File fileSavePath) {
            this.initialPath = filePath;
            this.fileToSaveTo = fileSavePath;
        }

        /**
         * Failure codes in order: -1 public files off, -14 null path, -15 unmappable path, -4 no
         * client, -16 when the client returns no stream, -17 for any exception while opening the
         * target or copying.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!PublicFilesSettings.publicFilesAllowed()) {
                errorCode = WEBDAV_NO_PUBLIC_FILES_ERROR; return null;
            }
            if (initialPath == null) {
                errorCode = WEBDAV_FILE_DOWNLOAD_NO_PATH; return null;
            }
            String processedWebdavPath = PublicFilesSettings.getPathForWebdavIfPossible(initialPath);
            if (processedWebdavPath == null) {
                RVSLog.logError(TAG, String.format("WebdavDownloadFileTask: initial=%s -> null", StringEx.strDef(initialPath, "(null)")));
                errorCode = WEBDAV_FILE_DOWNLOAD_WRONG_PATH; return null;
            }
            OutputStream outputFileStream = null;
            InputStream inputStream = null;
            try {
                OwnWebDavClient webDavClient = getDavClient();
                if (webDavClient == null) {
                    errorCode = WEBDAV_CLIENT_CREDENTIALS_ERROR; return null; }
                inputStream = webDavClient.getFileInputStream(processedWebdavPath);
                if (inputStream == null) {
                    errorCode = WEBDAV_FILE_DOWNLOAD_NO_STREAM;
                    return null;
                }
                // Output stream to write file
                outputFileStream = new FileOutputStream(fileToSaveTo);
                // Copies in 1024-byte chunks until read returns -1; for a 2500-byte file that is
                // writes of 1024, 1024 and 452 bytes. Opening the FileOutputStream replaces an
                // existing file of that name, which is why the caller asks before overwriting.
                byte data[] = new byte[1024];
                int count;
                while ((count = inputStream.read(data)) > -1) {
                    outputFileStream.write(data, 0, count);
                }
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("WebdavDownloadFileTask>%s (initial=%s)", StringEx.strDef(processedWebdavPath, "(null)"),
                        StringEx.strDef(initialPath, "(null)")));
                errorCode = WEBDAV_FILE_DOWNLOAD_ERROR;
            }
            finally {
                // Both streams are closed in finally whether the copy succeeded, returned early or
                // threw. Flush and close failures are ignored, so they cannot change the recorded
                // error code.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception e) { }
                }
                if (outputFileStream != null) {
                    try {
                        outputFileStream.flush();
                        outputFileStream.close();
                    }
                    catch (Exception e) { }
                }
            }
            return null;
        }

        /**
         * Resets the outcome and shows a modal progress message that onPostExecute closes.
         */
        @Override
        protected void onPreExecute() {
            errorCode = 0;
            errorText = null;
            HardJobProgress.modalJobStarted("Скачивание файла...");
        }

        /**
         * file is set after construction because the constructor leaves it null; the handler uses
         * it to open the saved copy.
         */
        @Override
        protected void onPostExecute(Void result) {
            HardJobProgress.modalJobDone();
            WebDavOperationResult operationResult = new WebDavOperationResult(initialPath, WEBDAV_OPERATION_FILE_DOWNLOADED, errorCode, null, errorText);
            operationResult.file = fileToSaveTo;
            RVSHandler.post(RVSHandler.RM_WEBDAV_OPERATION_COMPLETED, 0, 0, operationResult);
        }
    }

    // --------------------------------------------------------------------------
    public static void doRequestStoragePermissionsForCode(int requestCode, BaseActivity activity) {
        // Asks only for READ_EXTERNAL_STORAGE; the answer arrives in doOnRequestPermissionsResult
        // with the same requestCode, which must be 24 for the picker to open there.
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Start of the upload chain. With read permission already granted the picker opens at once;
     * otherwise permission is requested with code 24, and doOnRequestPermissionsResult opens the
     * picker after the user answers. This whole path runs only when RVS.isVersionValid(16) holds.
     */
    public static void doSelectFileForUpload(BaseActivity activity) {
        if (RVS.isVersionValid(16)) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                RVSLog.logInfo(TAG, "need get permissions attachment");
                doRequestStoragePermissionsForCode(24, activity);
            }
            else
                openFileBrowser(activity);
        }
    }

    /**
     * обработка проверки урла
     * @param result    результат проверки урла
     * @return          "обработано ли" (для дальнейшей работы активи)
     */
    public static boolean processOperationResultForActivity(Object result, BaseActivity ownActivity) {
        // Returns false for a null activity, a non-result object, any failed operation (after a
        // toast), a link check without items, and any successful type other than link check or
        // download. Every other handled case returns true, including those that end in a warning
        // toast.
        if (ownActivity == null)
            return false;
        if (result != null && result instanceof WebDavController.WebDavOperationResult) {
            WebDavController.WebDavOperationResult webDavOperationResult = (WebDavController.WebDavOperationResult) result;
            if (webDavOperationResult.errorCode != 0) {
                // Client text takes priority over the code's own message; for example, code -6
                // with null errorText shows the message mapped for WEBDAV_NO_RESOURCES_ERROR.
                String textToToast = webDavOperationResult.errorText != null ? webDavOperationResult.errorText :
                        WebDavController.getWebDavErrorText(webDavOperationResult.errorCode);
                RVSLog.logError(TAG, String.format("operation error: code=%d text=\"%s\" url=\"%s\"", webDavOperationResult.errorCode, textToToast,
                        StringEx.strDef(webDavOperationResult.initialUrl, "(null)")));
                Toast toast = Toast.makeText(ownActivity, textToToast, Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
            else if (webDavOperationResult.operationType == WEBDAV_OPERATION_CHECK_URL_FROM_CLICK) {
                ArrayList<OwnWebDavClient.OwnWebDavItem> davResources = webDavOperationResult.davResourceInfos;
                if (davResources == null || davResources.size() == 0) {
                    String messageText = "Не удалось получить информацию об общем ресурсе";
                    Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                    toast.show();
                    return false;
                }
                OwnWebDavClient.OwnWebDavItem resource = davResources.get(0);
                // A folder link opens the shared-files browser with the original, unmapped link as
                // its start URL.
                if (resource.isItemFolder()) {
                    Intent startWebdavPublicFilesIntent = new Intent(ownActivity, WebDavPublicFilesActivity.class);
                    BundleIntentUtils.putParamToIntent(startWebdavPublicFilesIntent, "WEBDAV_PUBLIC_FILES_START_URL", webDavOperationResult.initialUrl);
                    BaseActivity.safeStartIntent(ownActivity, startWebdavPublicFilesIntent, "wdc:open_dir_link");
                    return true;
                }
                else {
                    // A content length of 0 is treated as an unknown size and stops the download
                    // before the free-space comparison below.
                    long sizeOfFileResourceForDownload = resource.getContentLength();
                    if (sizeOfFileResourceForDownload == 0) {
                        String messageText = "Ошибка при получении размера ресурса";
                        Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                        toast.show();
                        RVSLog.logError(TAG, String.format("unknown size of res %s", resource.toString()));
                        return true;
                    }
                    // The folder must exist here because getWebDavDownloadDir can return a cached
                    // path whose mkdirs did not succeed.
                    File localDirForSaving = WebDavController.getWebDavDownloadDir();
                    if (localDirForSaving == null || !localDirForSaving.exists()) {
                        String messageText = "Не найден путь для сохранения ресурса";
                        Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                        toast.show();
                        RVSLog.logError(TAG, "no WebDavDownloadDir");
                        return true;
                    }
                    // Zero free space is read as a failed lookup rather than a full disk. The file
                    // is refused unless free space is strictly larger than its size: 100 bytes
                    // free for a 100-byte file is refused, while 101 bytes is accepted.
                    long freeSpaceOfDiskForSaving = RVS.getAvailableMemorySizeInBytes(localDirForSaving);
                    if (freeSpaceOfDiskForSaving == 0) {
                        String messageText = "Ошибка при определении свободного места";
                        Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                        toast.show();
                        RVSLog.logError(TAG, String.format("unknown size of res %s", localDirForSaving.toString()));
                        return true;
                    }
                    else if (freeSpaceOfDiskForSaving <= sizeOfFileResourceForDownload) {
                        String messageText = "Недостаточно места для сохранения ресурса на устройство";
                        Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                    // The local name comes from the item's caption, so it is checked below to keep
                    // the target inside the download folder.
                    String fileNameToSave = WebDavController.getDisplayNameForResource(resource);
                    if (fileNameToSave == null) {
                        String messageText = "Ошибка при определении имени файла";
                        Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                        toast.show();
                        RVSLog.logError(TAG, String.format("getDisplayNameForResource error for res %s", localDirForSaving.toString()));
                        return true;
                    }
                    // A caption such as ../other resolves outside the folder and is refused, as is
                    // one that resolves to the folder itself; see isFileInsideDir.
                    final File fileToSaveTo = new File(localDirForSaving, fileNameToSave);
                    if (!isFileInsideDir(localDirForSaving, fileToSaveTo)) {
                        String messageText = "Ошибка при определении имени файла";
                        Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                        toast.show();
                        RVSLog.logError(TAG, String.format("wrong file name \"%s\" for res %s", fileNameToSave, localDirForSaving.toString()));
                        return true;
                    }
                    // Stays false when the overwrite dialog is shown, because the dialog callback
                    // starts the download itself.
                    boolean doNeedDownload = false;

                    if (fileToSaveTo.exists()) {
                        // The callback treats button value 2 as overwrite and starts the download
                        // into the same file. AlertDialog.BUTTON_NEUTRAL opens the existing copy
                        // without downloading, and any other button does nothing. The resource,
                        // activity and target file are captured through final locals.
                        DialogInfo dlgInfo = new DialogInfo("Общие файлы",
                                String.format("Файл с именем \"%s\" уже существует. Перезаписать его?", fileNameToSave),
                                2,
                                -3);
                        final OwnWebDavClient.OwnWebDavItem currentResource = resource;
                        final BaseActivity finalActivity  = ownActivity;
                        DialogActivity.showDialogForActivity(ownActivity, dlgInfo, new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo dlgInfo, int clickedBtn) {
                                if (clickedBtn == 2)
                                    WebDavController.startFileDownload(currentResource, fileToSaveTo);
                                else if (clickedBtn == android.app.AlertDialog.BUTTON_NEUTRAL) {
                                    Intent openFileIntent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForImgFile(fileToSaveTo));
                                    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    BaseActivity.safeStartIntent(finalActivity, openFileIntent, "wdc:open_downloaded_file");
                                }
                            }
                        }, false);
                    } else
                        doNeedDownload = true;
                    if (doNeedDownload)
                        startFileDownload(resource, fileToSaveTo);
                    return true;
                }
            }
            else if (webDavOperationResult.operationType == WEBDAV_OPERATION_FILE_DOWNLOADED) {
                File file = webDavOperationResult.file;
                if (file != null && file.exists()) {
                    // Only a .lnk extension, in any letter case, goes through the shortcut branch;
                    // every other file goes to the view intent below.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    boolean needOpenWithoutIntent = false;
                    if (extension != null && extension.toLowerCase().equals("lnk")) {
                        // Открываем файл и загоняем его в разбор...
                        try {
                            // A shortcut is parsed for its target, which is turned back into a
                            // WebDAV path and checked as a new click, so the whole link-check flow
                            // runs again for that target. If the target cannot be mapped, the user
                            // sees a toast with the raw target name. If parsing or mapping throws,
                            // the exception is swallowed and the .lnk file itself is opened like
                            // any other file.
                            LnkFileParser lnkFileParser = new LnkFileParser(file);
                            String realFileName = lnkFileParser.getRealFilename();
                            // ну а теперь - пытаемся определить - локальный это путь или нет
                            if (PublicFilesSettings.publicFilesAllowed()) {
                                // invalidatePublicFilesUrlForWebdav is applied before
                                // getPathForWebdavIfPossible; a null result means the target is
                                // not a shared-files path.
                                final String urlToOpen = PublicFilesSettings.getPathForWebdavIfPossible(
                                        PublicFilesSettings.invalidatePublicFilesUrlForWebdav(realFileName));
                                if (urlToOpen != null) {
                                    needOpenWithoutIntent = true;
                                    WebDavController.getUrlInfoFromClick(urlToOpen);
                                }
                            }
                            if (!needOpenWithoutIntent) {
                                String messageText = String.format("Неизвестный путь \"%s\"", realFileName);
                                Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                                toast.show();
                            }
                            return true;
                        } catch (Exception e) {
                        }
                    }
                    // The view intent grants read permission on the URI built by
                    // CameraUtils.getUriForImgFile, so the receiving app can read the saved file.
                    Intent openFileIntent = new Intent(Intent.ACTION_VIEW, CameraUtils.getUriForImgFile(webDavOperationResult.file));
                    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    BaseActivity.safeStartIntent(ownActivity, openFileIntent, "wdc:open_downloaded_file");
                    return true;
                }
                else {
                    // A successful download code with a missing file still returns true after this
                    // toast.
                    String messageText = "Не удалось сохранить файл на устройство";
                    Toast toast = Toast.makeText(ownActivity, messageText, Toast.LENGTH_LONG);
                    toast.show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * обработка активити о разрешении разрешений
     * @param id код запроса на разрешение
     * @param permissions    запрошенные разрешения
     * @param grantResults     результат из разрешения
     * @param activity          активити, в которой происходит сие действо
     * @return                  true - если запрос был обработан
     */
    public static boolean doOnRequestPermissionsResult (int id, String permissions[], int[] grantResults, BaseActivity activity) {
        // Handles only request code 24 from doRequestStoragePermissionsForCode and returns true
        // for it whatever the user chose. grantResults is not read; the permission is checked
        // again through ContextCompat instead.
        RVSLog.logInfo(TAG, "onRequestPermissionsResult");
        if (activity == null) return false;
        if(id == 24) {
            RVSLog.logInfo(TAG, "ownRequestCodeForAttachments ok");
            if (RVS.isVersionValid(16)) {
                if (ContextCompat.checkSelfPermission(ResImages.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    WebDavController.openFileBrowser(activity);
                else {
                    RVSLog.logInfo(TAG, "onRequestPermissionsResult ! permission attachments denied !");
                    Toast toast = Toast.makeText(activity, "Не удалось выбрать файл - нет прав для чтения с карты", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            return true;
        }
    return false;
    }

    /**
     * Entry point for a clicked link; the check task's result later reaches
     * processOperationResultForActivity, which picks between opening a folder and downloading a
     * file. Also used to follow the target of a downloaded shortcut.
     */
    public static void getUrlInfoFromClick(String url) {
            WebdavGetUrlInfoFromClickTask webdavPublicFilesGetUrlInfoTaskFromClick = new WebdavGetUrlInfoFromClickTask(url);
            webdavPublicFilesGetUrlInfoTaskFromClick.execute();
    }

    /**
     * обработка активити на выбор многих/одного файлов и некоторых случайных файлов, которые не ладятся по URI
     * @param reqId    код запроса
     * @param res     код результата
     * @param data    интент с данными
     * @param activity  переданная ачтивити
     * @return          true - если активити было о нас
     */

    public static boolean doOnActivityResult (int reqId, int res, Intent data, BaseActivity activity) {
        // Only a picker result with RESULT_OK and request code 118 gets past this, so a cancelled
        // picker returns false even for this class's own request.
        int requestType = getTypeOfRequestByCodeAndResult(reqId, res);
        if (requestType <= 0) return false;
        if (requestType == 1) {
            // тип 1 - одиночный+множественный файл в Uri
            ArrayList<Uri> arrayOfUri = new ArrayList<>();

            // есть getData => это просто файл
            if (data != null && data.getData() != null) {
                // A single pick arrives through getData, and a multi-pick arrives as ClipData,
                // which is read only when RVS.isVersionValid(16) holds. A null data intent takes
                // the ClipData path, where the exception is caught and logged and no URI is
                // collected.
                try {
                    // просто ОДИН URI
                    Uri uriOfFile = data.getData();
                    if (uriOfFile != null)
                        arrayOfUri.add(uriOfFile);
                }
                catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError(TAG, "doOnActivityResult>getData");
                }
            }
            else {
                // клипдата => с Api 16 работает
                ClipData clipData = null;
                try {
                    if (RVS.isVersionValid(16))
                        clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i=0; i < clipData.getItemCount(); ++i) {
                            ClipData.Item item = clipData.getItemAt(i);
                            arrayOfUri.add(item.getUri());
                        }
                    }
                }
                catch (Exception e) {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError(TAG, "doOnActivityResult>getClipData");
                }
            }
            // Only the first URI is used even when several were picked, and only a
            // WebDavPublicFilesActivity receives it; the method still returns true when nothing
            // was collected.
            if (arrayOfUri.size() > 0) {
                Uri uri = arrayOfUri.get(0);
                if (activity instanceof WebDavPublicFilesActivity)
                    ((WebDavPublicFilesActivity)activity).doOnFileSelected(uri);
            }
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------
    //                                                  вспомогалки
    // ------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * запуск выбора файла
     * @param activity
     */

    private static void openFileBrowser(BaseActivity activity) {
        // Opens a chooser over ACTION_GET_CONTENT for any openable file type. The pick returns
        // through doOnActivityResult with request code 118, and a failed start is reported by
        // toast.
        if (activity == null) return;

        RVSLog.logInfo(TAG, "before openFileBrowser");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Intent chooser = Intent.createChooser(intent,"Выбрать файл");
        if (!BaseActivity.safeStartIntentForResult(activity, chooser, ID_FOR_WEBDAV_OPEN_FILE, "webdav:openFileBrowser_act")) {
            RVSLog.logWarning(TAG, "webdav:openFileBrowser_act dialog failed!");
            Toast toast = Toast.makeText(activity, "Не удалось открыть диалог для выбора файла", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns 1 only for a picker result: (118, RESULT_OK) gives 1, while (118, RESULT_CANCELED)
     * or any other request code gives -1.
     */
    public static int getTypeOfRequestByCodeAndResult(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK)
            return -1;
        if (requestCode == ID_FOR_WEBDAV_OPEN_FILE)
            return 1;
        else
            return -1;
    }

    /**
     * Returns the item's full URI, or null for a null item or when getFullUri throws.
     */
    public static String getFullUrlForResource(OwnWebDavClient.OwnWebDavItem resource) {
        if (resource == null)
            return null;
        try {
            return resource.getFullUri();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the item's caption, which the download flow uses as the local file name; null for a
     * null item.
     */
    public static String getDisplayNameForResource(OwnWebDavClient.OwnWebDavItem item) {
        if (item == null)
            return null;
        try {
            return item.caption;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, and requires the file path to
     * start with the folder path plus a separator. For folder /d/webdav, report.pdf gives
     * /d/webdav/report.pdf and passes, ../x gives /d/x and fails, and a name resolving to
     * /d/webdav itself fails. The separator also keeps /d/webdav2 from matching. Any I/O error
     * counts as outside.
     */
    private static boolean isFileInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the last path segment of the parsed URL, for example share/docs/report.pdf gives
     * report.pdf; a parse failure is logged and returns null.
     */
    public static String getFileDirNameFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return uri.getLastPathSegment();
        }
        catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("getFileDirNameFromUrl>%s", StringEx.strDef(url, "(null)")));
            return null;
        }
    }

    /**
     * On first call, creates folder webdav under the app's external downloads folder and caches
     * it. The mkdirs result is not checked, so callers test exists() themselves. If an exception
     * occurs the cache stays null and the next call tries again.
     */
    public static File getWebDavDownloadDir() {
        if (webDavDownloadDir == null) {
            Context context = ApplicationCustom.getAppContext();
            try {
                File dlDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File dir = new File(dlDir, "webdav");
                dir.mkdirs();
                webDavDownloadDir = dir;
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "getWebDavDownloadDir");
            }
        }
        return webDavDownloadDir;
    }

    /**
     * получение текста ошибки (из кода)
     * @param code      код ошибки
     * @return          текстовое описание ошибки
     */

    public static String getWebDavErrorText(int code) {
        // Maps each known negative code to its message; any other value falls to default, for
        // example 7 gives the generic message ending in код 7.
        String errorText = null;
        switch (code) {
            case WEBDAV_NO_PUBLIC_FILES_ERROR : errorText = "Нет информации по общим файлам"; break;

            case WEBDAV_LIST_ERROR : errorText = "Ошибка получения информации о ресурсе"; break;

            case WEBDAV_RESOURCE_NOT_DIR_ERROR : errorText = "Ошибка - ресурс не является директорией"; break;
            case WEBDAV_URL_ERROR : errorText = "Неправильная ссылка на общие ресурсы"; break;
            case WEBDAV_CLIENT_CREDENTIALS_ERROR : errorText = "Ошибка авторизации общих ресурсов"; break;

            case WEBDAV_NO_RESOURCES_ERROR : errorText = "Не удалось получить информацию о ресурсе"; break;
            case WEBDAV_NO_FILE_TO_UPLOAD : errorText = "Ошибка - не выбран файл для загрузки"; break;
            case WEBDAV_FILE_UPLOAD_MIME_ERROR : errorText = "Ошибка - не определен тип файла для загрузки"; break;
            case WEBDAV_FILE_UPLOAD_STREAM_ERROR : errorText = "Ошибка - не удалось получить данные из файла для загрузки"; break;
            case WEBDAV_FILE_UPLOAD_NO_DATA_FROM_STREAM_ERROR : errorText = "Ошибка - не удалось подготовить данные из файла для загрузки"; break;
            case WEBDAV_FILE_UPLOAD_ERROR : errorText = "Не удалось загрузить файл в общие ресурсы"; break;
            case WEBDAV_CREATE_DIR_ERROR : errorText = "Не удалось создать директорию в общих ресурсах"; break;

            case WEBDAV_FILE_DOWNLOAD_NO_PATH : errorText = "Не задан путь к ресурсу для скачивания"; break;
            case WEBDAV_FILE_DOWNLOAD_WRONG_PATH : errorText = "Неправильный путь к файлу для скачивания"; break;
            case WEBDAV_FILE_DOWNLOAD_NO_STREAM : errorText = "Не удалось получить данные файла для скачивания"; break;
            case WEBDAV_FILE_DOWNLOAD_ERROR : errorText = "Ошибка при скачивании файла"; break;

            default : errorText = String.format("Ошибка работы с общими ресурсами - код %d", code);
        }
        return errorText;
    }

    /**
     * Builds a new client on every call from the stored WebDAV setting's root path, user name and
     * password. Returns null when there is no setting or construction throws, which the tasks
     * report as -4.
     */
    public static OwnWebDavClient getDavClient() {
        try {
            PublicFilesSettings.PublicFilesSetting setting = PublicFilesSettings.getWebdavSetting();
            if (setting == null) return null; // настроек webdav нет
            return new OwnWebDavClient(setting.getRootPath(), setting.getUserName(), setting.getPassword());
        }
        catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "getWebDavClient failed", e);
        }
        return null;
    }

    /**
     * Parses the string and delegates to the Uri overload; a parse failure is logged and returns
     * null.
     */
    public static String getFileNameFromUri(String uri) {
        try {
            Uri uriFromString = Uri.parse(uri);
            return getFileNameFromUri(uriFromString);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("getFileNameFromUri>%s", StringEx.strDef(uri, "(null)")));
            return null;
        }
    }

    /**
     * For a content URI, uses the DISPLAY_NAME column of the provider's first row, with the cursor
     * closed in finally. Otherwise, or when that gives null, takes the text after the last slash
     * of the path: /storage/docs/report.pdf gives report.pdf, and a path with no slash is returned
     * whole. An exception, such as from a URI without a scheme, returns whatever result held at
     * that point.
     */
    public static String getFileNameFromUri(Uri uri) {
        String result = null;
        try {
            if (uri.getScheme().equals("content")) {
                Cursor cursor = ApplicationCustom.getAppContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            if (result == null) {
                result = uri.getPath();
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
            return result;
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("getFileNameFromUri>%s", (uri == null ? "(null)" : uri.toString())));
            return result;
        }
    }

    /**
     * Does nothing when either argument is null; otherwise the task downloads from the item's full
     * URI into fileToSaveTo and reports back as WEBDAV_OPERATION_FILE_DOWNLOADED.
     */
    public static void startFileDownload(OwnWebDavClient.OwnWebDavItem resource, File fileToSaveTo) {
        if (resource == null || fileToSaveTo == null)
            return;

        WebdavDownloadFileTask downloadFileTask = new WebdavDownloadFileTask(resource.getFullUri(), fileToSaveTo);
        downloadFileTask.execute();
    }

    // не реализовано
    public static void openWebDavDownloadDir(BaseActivity activity) {

    }

}
