/*
 * Collects a set of log files or a screenshot, packs them into one zip archive, uploads it to a
 * log server as a multipart POST and reports the outcome on screen. The nested task picks the
 * files on the UI thread in onPreExecute according to logType, builds the zip and sends it in
 * doInBackground, and in onPostExecute deletes the archive and the prepared files before showing a
 * toast or an error dialog. The three phases share state only through the task's fields:
 * logsToSend, filesToDelete, logArchiveName, zipFileName, userInfo and errorText, where a null or
 * empty errorText means success. Static helpers do the zipping, file deletion, boundary building
 * and error display.
 */
package ru.talvovan.saharprom.utils;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class FileToServerSenderController {
    public static final String TAG = "FILESEND";

    /**
     * Sent as the "token=" query parameter of the upload URL and also mixed into the multipart
     * boundary; it is replaced by "***" whenever the URL is written to the log.
     */
    private static String DEF_TOKEN = "YOUR_LOG_UPLOAD_TOKEN";
    /**
     * Chunk size used both for the buffered input stream and the read buffer when copying files
     * into the zip.
     */
    private static final int BUFFER_SIZE = 1024;

    //errorInfoMode: меньше 0 - ничего не показываем, 0 - toast вместо диалога, 1 - диалог с ошибкой
    //если activity умерло, ничего не показываем
    private static void showErrorDialog(AppCompatActivity activity, String errorText, String sendObject, int errorInfoMode) {
        if (errorInfoMode<=-1) return;

        if (BaseActivity.isActivityValid(activity)) {
            if (errorInfoMode==0) {
                Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
            } else {
                if (errorInfoMode==1) {
                    String title=StringEx.strDef(sendObject,"Отправка отчета");
                    BaseActivity.showErrorDialog(activity,title,errorText);
                }
            }
        }
    }

    /**
     * One upload run. logType selects the file set: 1 crash logs, 2 screenshot, 3 warning logs, 4
     * token-refresh logs, any other value the general report. errorInfoMode controls feedback:
     * below 0 silent, 0 toast, 1 error dialog plus a modal progress indicator.
     */
    public static class prepareAndSendLogsTask extends AsyncTaskWithValidate<Void,Void,Void> {
        private int logType=0;
        private int errorInfoMode=0;
        private String modalJobCaption="";

        private String zipFileName;
        private AppCompatActivity activity;
        private String userInfo;
        //отправляем ли скрин
        private boolean sendScreenshot;
        private String logArchiveName;
        /**
         * Everything placed in the zip; only the paths also added to filesToDelete are removed
         * afterwards, and that removal happens whether or not the upload succeeded.
         */
        private ArrayList<String> logsToSend=new ArrayList<>();
        //файлы, которые удаляем с диска после отправки
        private ArrayList<String> filesToDelete=new ArrayList<>();
        /**
         * Stays null on success; every failure path in doInBackground sets a user-facing message
         * here, and onPostExecute decides between the success and error messages by it.
         */
        private String errorText;
        private Runnable onCompleteRunnable;
        private Runnable onStartRunnable;
        private String userText;

        /**
         * Convenience form without start/complete callbacks and without userText.
         */
        public prepareAndSendLogsTask(AppCompatActivity activity, String userInfo, boolean sendScreenshot, int logType, int errorInfoMode, String modalJobCaption) {
            this(activity, userInfo, sendScreenshot, logType, errorInfoMode, modalJobCaption, null,
                    null, null);
        }

        /**
         * Checked in onPostExecute before any toast or dialog so nothing is shown on an activity
         * that is no longer valid.
         */
        @Override
        public boolean isVisualActivityValid() {
            return BaseActivity.isActivityValid(activity);
        }

        public prepareAndSendLogsTask(AppCompatActivity activity, String userInfo, boolean sendScreenshot, int logType, int errorInfoMode, String modalJobCaption,
                                      Runnable onStartRunnable, Runnable onCompleteRunnable, String userText) {
            this.activity=activity;
            this.userInfo= StringEx.strDef(userInfo,"");
            this.sendScreenshot=sendScreenshot;
            this.logType=logType;
            this.errorInfoMode=errorInfoMode;
            this.modalJobCaption=modalJobCaption;
            this.onStartRunnable=onStartRunnable;
            this.onCompleteRunnable=onCompleteRunnable;
            this.userText=userText;
        }

        @Override
        protected void onPreExecute() {
            // The modal progress is shown only in dialog mode and is closed in onPostExecute under
            // the same condition, so the two calls stay paired.
            if (errorInfoMode == 1) {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }

            // Callback failures are swallowed so file preparation still runs.
            try { if (onStartRunnable != null) onStartRunnable.run(); } catch (Exception ignored) {}
            //готовим файлы к отправке

            logsToSend = new ArrayList<>();
            filesToDelete = new ArrayList<>();
            logArchiveName = "";
            this.zipFileName = "";
            errorText =null;

            // Any exception during preparation is swallowed; doInBackground then finds an empty
            // file list or archive name and reports that there is nothing to send.
            try {
                // The default branch covers 0 and any value not listed, giving the general report.
                switch(logType){
                    default:
                        prepareLogFiles();
                        break;
                    case 2:
                        prepareScreenshot();
                        break;
                    case 1:
                        prepareCrashLogs();
                        break;
                    case 3:
                        prepareWarningLogs();
                        break;
                    case 4:
                        prepareTokenRefreshLogs();
                        break;
                }
            } catch (Exception ignored) {  }
        }

        /**
         * The archive name is set only when warning logs exist, so an empty list leaves it blank
         * and doInBackground stops with the "no files" error. All warning files are deleted after
         * sending.
         */
        private void prepareWarningLogs() {
            logsToSend = RVSLog.getWarningLogs();
            String usersLogged=RVSLog.getUsersFromStoredInfo();
            boolean logFilesExists=logsToSend.size()>0;
            if (logFilesExists) {
                logArchiveName = RVSLog.getArchiveFileName("warning_",RVSLog.getUniqueFileSessionId());
            }
            filesToDelete.addAll(logsToSend);
            // For example a userInfo of "note" becomes "<area> warnings from <users> note".
            userInfo=String.format("%s warnings from %s %s",RVSLog.getAreaForLog(), usersLogged, userInfo);
        }

        private void prepareTokenRefreshLogs() {
            logsToSend = RVSLog.getTokenRefreshLogs();
            String usersLogged=RVSLog.getUsersFromStoredInfo();
            boolean logFilesExists=logsToSend.size()>0;
            if (logFilesExists) {
                logArchiveName = RVSLog.getArchiveFileName("token_refresh_",RVSLog.getUniqueFileSessionId());
            }
            filesToDelete.addAll(logsToSend);
            userInfo=String.format("%s tokenrefresh from %s %s",RVSLog.getAreaForLog(), usersLogged, userInfo);
        }

        /**
         * The archive name is always set here; the screenshot path is added without a check and is
         * both sent and deleted, and addFilesToZip skips it if RVS.fileExists rejects it.
         */
        private void prepareScreenshot() {
            long fileSession=RVSLog.getUniqueFileSessionId();
            String filePath= ResImages.getPreparedScreenshotFilePath(activity,fileSession);
            logArchiveName = ResImages.getScreenshotArchiveFileName(fileSession);
            logsToSend.add(filePath);
            filesToDelete.addAll(logsToSend);
            userInfo=String.format("%s screen %s",RVSLog.getAreaForLog(), userInfo);
        }

        /**
         * The crash logs form the delete list and logsToSend starts as a copy, so own logs and
         * custom logs appended later are sent but kept on disk, while the renamed warning, service
         * and forum logs are added to both lists. With no crash logs nothing else is added and the
         * archive name stays blank, so nothing is sent.
         */
        private void prepareCrashLogs() {
            filesToDelete= RVSLog.getCrashLogs();
            logsToSend=new ArrayList<String>(filesToDelete);
            String usersLogged= RVSLog.getUsersFromStoredInfo();
            boolean logFilesExists=logsToSend.size()>0;
            if (logFilesExists) {
                if (RVS.ownLogExists()) {
                    logsToSend.addAll(RVS.ownLogFiles);
                }
                //кастомные пути с доп. логами
                ArrayList<String> additionalLogs=FileLogController.getCustomLogFiles();
                if (additionalLogs!=null) {
                    logsToSend.addAll(additionalLogs);
                }
                //логи исключений
                String filePath=RVSLog.getRenamedFilePathIfExists("warnings_log.txt","warnings_log_to_send.txt");
                if (filePath!=null && filePath.length()>0) {
                    logsToSend.add(filePath);
                    filesToDelete.add(filePath);
                }
                //логи сервисные
                filePath=RVSLog.getRenamedFilePathIfExists("service_log.txt","service_log_to_send.txt");
                if (filePath!=null && filePath.length()>0) {
                    logsToSend.add(filePath);
                    filesToDelete.add(filePath);
                }

                //логи загрузки форумов
                filePath=RVSLog.getRenamedFilePathIfExists("forums_load_log.txt","forums_load_log_to_send.txt");
                if (filePath!=null && filePath.length()>0) {
                    logsToSend.add(filePath);
                    filesToDelete.add(filePath);
                }
                //имя
                logArchiveName = RVSLog.getArchiveFileName("crash_",RVSLog.getUniqueFileSessionId());
            }
            userInfo=String.format("%s crash from %s %s",RVSLog.getAreaForLog(), usersLogged, userInfo);
        }

        /**
         * The main report file is sent but never added to filesToDelete, unlike the screenshot,
         * data file and renamed logs below, which are removed after the run.
         */
        private void prepareLogFiles() {

            long fileSession=RVSLog.getUniqueFileSessionId();
            String filePath=RVSLog.getPreparedLogFilePath(activity,fileSession,userText);
            logArchiveName = RVSLog.getArchiveFileName("logs_",fileSession);

            //основной файл отчета
            logsToSend.add(filePath);

            //логи своего изготовления
            if (RVS.ownLogExists()) {
                logsToSend.addAll(RVS.ownLogFiles);
            }
            //кастомные пути с доп. логами
            ArrayList<String> additionalLogs=FileLogController.getCustomLogFiles();
            if (additionalLogs!=null) {
                logsToSend.addAll(additionalLogs);
            }

            if (sendScreenshot) {
                //скриншот после отправки удаляем
                fileSession=RVSLog.getUniqueFileSessionId();
                //путь к скриншоту
                String screenPath= ResImages.getPreparedScreenshotFilePath(activity,fileSession);
                // An empty or null path means no screenshot was prepared, so it is skipped rather
                // than zipped.
                if (screenPath!=null && screenPath.length()>0) {
                    logsToSend.add(screenPath);
                    filesToDelete.add(screenPath);
                }
            }

            String dataFilePath= RVSLog.getDataFilePathIfExists();
            if (dataFilePath!=null && dataFilePath.length()>0) {
                logsToSend.add(dataFilePath);
                filesToDelete.add(dataFilePath);
            }

            //логи исключений
            filePath=RVSLog.getRenamedFilePathIfExists("warnings_log.txt","warnings_log_to_send.txt");
            if (filePath!=null && filePath.length()>0) {
                logsToSend.add(filePath);
                filesToDelete.add(filePath);
            }
            //логи сервисные
            filePath=RVSLog.getRenamedFilePathIfExists("service_log.txt","service_log_to_send.txt");
            if (filePath!=null && filePath.length()>0) {
                logsToSend.add(filePath);
                filesToDelete.add(filePath);
            }

            //логи загрузки форумов
            filePath=RVSLog.getRenamedFilePathIfExists("forums_load_log.txt","forums_load_log_to_send.txt");
            if (filePath!=null && filePath.length()>0) {
                logsToSend.add(filePath);
                filesToDelete.add(filePath);
            }
            // Unlike the other prepare methods, no logged-users part is included; for example
            // "note" becomes "<area> mobile from note".
            userInfo=String.format("%s mobile from %s", RVSLog.getAreaForLog(), userInfo);
        }

        /**
         * Runs in a fixed order: close the modal progress, compute success from errorText, run the
         * completion callback, delete the zip, delete the prepared files, then show the result.
         * Cleanup happens for both success and failure.
         */
        @Override
        protected void onPostExecute(Void v) {
            if (errorInfoMode == 1) {
                HardJobProgress.modalJobDone();
            }

            boolean sendSuccess = errorText==null || errorText.length() == 0; //да если нет текста ошибки

            try {
                if (onCompleteRunnable != null) {
                    onCompleteRunnable.run();
                }
            } catch (Exception ignored) {
            }

            // zipFileName stays empty when doInBackground stopped before building the archive, so
            // there is nothing to remove.
            if (zipFileName != null && zipFileName.length()>0) {
                try {
                    new File(zipFileName).delete();
                } catch (Exception ignored) {
                }
            }

            try {
                if (filesToDelete != null && filesToDelete.size()>0) {
                    for (int i = 0; i < filesToDelete.size(); i++) {
                        // deleteFileByName refuses RVS own log files, so those survive even if
                        // listed here.
                        deleteFileByName(filesToDelete.get(i));
                    }
                }
            } catch (Exception ignored) {
            }

            if (sendSuccess) {
                // Silent mode (below 0) shows no success toast; modes 0 and 1 both show a toast on
                // success.
                if (errorInfoMode >= 0) {
                    String typeDescr;
                    // Only logType 2 gets the screenshot wording; every other type uses the report
                    // wording.
                    switch(logType){
                        default:
                            typeDescr="Отправка отчета прошла успешно!"; break;
                        case 2:
                            typeDescr="Отправка снимка прошла успешно!"; break;
                    }

                    if (isVisualActivityValid()) {
                        Toast.makeText(activity, typeDescr, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                String sendObject;
                switch(logType){
                    default:
                        sendObject="Отправка отчета"; break;
                    case 2:
                        sendObject="Отправка снимка"; break;
                }
                if (isVisualActivityValid()) {
                    // showErrorDialog applies errorInfoMode itself: nothing for negative values, a
                    // toast for 0, a dialog for 1.
                    showErrorDialog(activity, errorText, sendObject, errorInfoMode);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both checks catch preparation that failed or found nothing; each gives the same "no
            // files" message.
            if (logsToSend==null || logsToSend.size()==0) {
                errorText="Ошибка отправки - нет файлов для отправки";
                return null;
            }

            if (logArchiveName==null || logArchiveName.length()==0) {
                errorText="Ошибка отправки - нет файлов для отправки";
                return null;
            }

            try {
                String url=FileToServerSenderController.getServerPath();
                String logAdd="archname="+logArchiveName+" files="+logsToSend.toString();

                if (url==null || url.trim().length()==0) {
                    RVSLog.logError("FILESEND","Error sending "+userInfo+" - no server path! "+logAdd);
                    errorText="Ошибка отправки - нет ссылки";
                    return null;
                }

                // The token is appended unless already present: a URL without a query gets
                // "?token=...", one that already has "?" gets "&token=...".
                String token="token="+DEF_TOKEN;
                if (!url.contains(token)) {
                    if (!url.contains("?")) {
                        url+="?"+token;
                    } else {
                        url+="&"+token;
                    }
                }

                // Pieces of the multipart/form-data body; every part starts with "--" plus
                // boundary and the body ends with "--" boundary "--".
                String crlf = "\r\n";
                String twoHyphens = "--";
                String boundary =  FileToServerSenderController.getBoundaryString();

                //формируем zip
                String zipResult;
                if (logsToSend!=null && logsToSend.size()>0 && logArchiveName!=null && logArchiveName.length()>0) {
                    //берем папку согласно пути первого файла
                    File test=new File(logsToSend.get(0));
                    String path=test.getAbsolutePath();
                    // Keeps the trailing separator, so "/data/logs/a.txt" gives "/data/logs/".
                    path=path.substring(0,path.lastIndexOf(File.separator)+1);

                    // For example a logArchiveName "crash_x" in "/data/logs/" becomes
                    // "/data/logs/crash_x.zip"; a name already starting with that folder is kept
                    // as is.
                    zipFileName=logArchiveName;
                    if (!zipFileName.endsWith(".zip")) zipFileName+=".zip";
                    //если путь не содержится - добавлем
                    if (!zipFileName.startsWith(path)) {
                        zipFileName=path+zipFileName;
                    }
                    zipResult=FileToServerSenderController.addFilesToZip(activity, zipFileName,logsToSend,errorInfoMode);
                } else {
                    RVSLog.logError(TAG,String.format("Error sending %s  - not prepared log! %s",userInfo,logAdd));
                    errorText="Ошибка отправки - нет файлов для отправки";
                    return null;
                }
                String zipAdd="filename="+zipFileName+" files="+logsToSend.toString();

                // addFilesToZip returns null when writing the archive threw an IOException.
                if (zipResult==null) {
                    RVSLog.logError(TAG,String.format("Error sending %s  - no zip file! %s",userInfo,zipAdd));
                    errorText="Ошибка отправки - не удалось создать архив";
                    return null;
                }

                HttpURLConnection conn;
                try {
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    UrlConnectionUtils.addUserAgentToUrlConnection(conn);

                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);

                    conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);


                    // The body has a "file" part with the zip bytes and a "subject" part with
                    // userInfo encoded as UTF-8.
                    DataOutputStream request = new DataOutputStream(conn.getOutputStream());

                    File file = new File(zipFileName);
                    String fileName=file.getName();
                    FileInputStream fileInputStream = new FileInputStream(file);
                    request.writeBytes(twoHyphens + boundary + crlf);
                    request.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + crlf);
                    request.writeBytes("Content-Type: application/x-zip-compressed" + crlf);
                    request.writeBytes(crlf);

                    StringEx.copyStream(fileInputStream, request);

                    request.writeBytes(crlf + twoHyphens + boundary + crlf);
                    request.writeBytes("Content-Disposition: form-data; name=\"subject\"" + crlf + crlf);
                    request.write(userInfo.getBytes("UTF-8"));
                    request.writeBytes(crlf);
                    request.writeBytes(twoHyphens + boundary + twoHyphens );
                    request.flush();
                    request.close();

                    // For 4xx and 5xx codes HttpURLConnection.getInputStream throws IOException,
                    // so those cases land in the catch below with the generic request message;
                    // only other non-200 codes store the server response text as errorText.
                    int responseCode = conn.getResponseCode();
                    InputStream is = conn.getInputStream();
                    String response = StringEx.readStream(is);
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        errorText=response;
                        // The token is masked before the URL goes into the log, and the response
                        // headers are logged as well.
                        RVSLog.logError(TAG,String.format("response_code=%d url=%s error=%s",responseCode,url.replace(DEF_TOKEN,"***"),errorText));
                        RVSLog.logHeaders(conn);
                    }
                } catch (IOException e) {
                    RVSLog.logExceptStackTrace(e);
                    RVSLog.logError(TAG,String.format("Error sending %s - post url=%s",userInfo,url.replace(DEF_TOKEN,"***")),e);
                    errorText="Ошибка отправки"+NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
                }

            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG,"Error sendFilesToServer "+userInfo);
                errorText="Неизвестная ошибка отправки";
            }

            return null;
        }

    }


    /**
     * Null is ignored and any exception from the runnable is swallowed, so callers never fail
     * because of the callback.
     */
    public static void executeRunnableIfPossible(Runnable run){
        if (run!=null) {
            try {
                run.run();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Paths that are null, empty, RVS own log files or not existing are skipped; errors are logged
     * rather than thrown, so one bad path cannot stop a cleanup loop.
     */
    private static void deleteFileByName(String name){
        try{
            if (name!=null && name.length()>0 && !RVS.isFileOwnLog(name)) {
                File testLog = new File(name);
                if (testLog.exists()) {
                    testLog.delete();
                }
            }
        } catch (Exception e){
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG,"Error deleteFileByName name="+name);
        }
    }

    //удаляем все zip-файлы в папке, где будет создан новый архив
    //возвращаем количество удаленных
    private static int deleteAllPreviousZipFilesIfAny(String newZipPath) {
        int retval=0;
        try{
            if (newZipPath!=null && newZipPath.length()!=0) {
                File zipFile = new File(newZipPath);
                // The folder is the parent of the new archive path, the same folder doInBackground
                // derived from the first file.
                File folder = new File(zipFile.getParent());

                if (folder.exists()) {
                    File[] files= folder.listFiles();
                    // Only regular files ending in ".zip" count; subfolders and other files are
                    // left alone.
                    for (File file : files) {
                        if (file!=null && !file.isDirectory()) {
                            String name=file.getName();
                            if (name!=null && name.endsWith(".zip")) {
                                deleteFileByName(file.getAbsolutePath());
                                retval++;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex){
            // Failures are logged and the count gathered so far is returned, so zip creation still
            // proceeds.
            RVSLog.logError(TAG,String.format("deleteAllPreviousZipsIfAny error for path=\"%s\"",newZipPath),ex);
        }
        return retval;
    }

    /**
     * Clears older archives in the target folder, then writes each file that RVS.fileExists
     * accepts as an entry named by the text after the last "/", so "/data/logs/service_log.txt"
     * becomes entry "service_log.txt". Missing files are skipped silently. Returns the archive
     * path, or null if an IOException occurred; ZipOutputStream throws one, for instance, when two
     * files share the same base name.
     */
    private static String addFilesToZip(AppCompatActivity activity, String zipFileName, ArrayList<String> filesToZip, int errorInfoMode){
        try {
            deleteAllPreviousZipFilesIfAny(zipFileName);

            File zipFile=new File(zipFileName);

            BufferedInputStream origin = null;
            ZipOutputStream out = null;
            try {
                out = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(zipFileName)));

                byte data[] = new byte[BUFFER_SIZE];

                for (int i = 0; i < filesToZip.size(); i++) {
                    String file=filesToZip.get(i);
                    if (RVS.fileExists(file)) {
                        try {
                            FileInputStream fi = new FileInputStream(file);
                            origin = new BufferedInputStream(fi, BUFFER_SIZE);
                            try {
                                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                                out.putNextEntry(entry);
                                int count;

                                // Copies the file in BUFFER_SIZE chunks until read returns -1 at
                                // end of stream.
                                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                                    out.write(data, 0, count);
                                }

                            } finally {
                                // The input is closed even when writing the entry fails, before
                                // the error reaches the outer handlers.
                                origin.close();
                            }
                        } finally {
                            origin = null;
                        }
                    }
                }
            } finally {
                if (out != null) {
                    // Closing the ZipOutputStream writes the central directory; the archive is
                    // only complete after this call.
                    out.close();
                }
            }

        } catch (IOException ex) {
            RVSLog.logExceptStackTrace(ex);
            RVSLog.logError(TAG,"Error preparing addFilesToZip",ex);
            zipFileName=null;
        }


        return zipFileName;
    }



    private static String getBoundaryString() {
        // Builds the boundary from a fixed prefix, the token characters from index 1 up to half
        // its length, and a UTC timestamp down to milliseconds, so each upload gets a distinct
        // separator.
        SimpleDateFormat sdf = new SimpleDateFormat("mmddyyhhmmssSSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "RVSCenter"+DEF_TOKEN.substring(1,DEF_TOKEN.length()/2)+sdf.format(new Date());  // формируем разделитель, который не должен встретиться в файле
    }

    private static String getServerPath() {
        // Upload address; doInBackground treats a null or blank value as an error and sends
        // nothing.
        return TalvovanUsedWebLinks.getUrlSendLogs();
    }

}
