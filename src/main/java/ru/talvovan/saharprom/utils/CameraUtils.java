/*
 * Creates temporary JPEG files under the app's external pictures directory, turns them into
 * content URIs through a file provider, and launches gallery or camera intents from a fragment or
 * an activity. The camera path creates a file for request code 12, stores its absolute path in a
 * static map keyed by that code, wraps the file in a URI and passes it as the capture output, so
 * result handling can later find the path with getFileNameForRequestCode. Sharing and chooser
 * helpers write files into their own subdirectories, and the clear methods delete the plain files
 * found there. getUriMimeType works out a MIME type by trying the content resolver, then the image
 * header, then the file extension, and finally the caller's default.
 */
package ru.talvovan.saharprom.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Вспомогательные функции для работы с камерой и галереей
 */

public class CameraUtils {

    //свойства и методы для работы с файлами

    /** имена файлов для привязки к кодам запроса при вызове камеры */
    private static HashMap<Integer, String> fileNamesForRequests = new HashMap<>();

    /**
     * Создание файла для кода запроса на камеру или галерею<br>
     * Файл всегда создается новый<br>
     * Если уже ранее был создан файл для заданного кода, его имя затирается
     *
     * @param requestCode код запроса (для которого нужно создание файла)
     * @return Если null, то не удалось создать файл, иначе - файл
     */
    public static File createFileForRequestCode(int requestCode) {
        // When there is no application context the method returns null, so callers must handle
        // null before building a URI.
        Context context = ApplicationCustom.getAppContext();
        if (context == null)
            return null;

        File file = null;
        // The prefix joins the request code and the current time: request 12 at time 5000 gives
        // "file_12_5000". createTempFile then adds its own random digits and ".jpg", so each call
        // yields a new name.
        String fileBaseName = String.format("file_%d_%d", requestCode, System.currentTimeMillis());

        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File sharedDir = new File(storageDir, "request_shared");
        // The result of mkdirs is ignored. If the directory cannot be made, createTempFile throws
        // and the catch below returns null.
        sharedDir.mkdirs();

        try {
            file = File.createTempFile(
                    fileBaseName,  /* prefix */
                    ".jpg",         /* suffix */
                    sharedDir      /* directory */
            );
            // Storing the path replaces any earlier entry for the same code, so only the newest
            // file for each code can be looked up. Older files stay on disk until
            // clearTempRequestImgsDirectory empties request_shared.
            fileNamesForRequests.put(requestCode, file.getAbsolutePath());
        }
        catch (Exception ex) {
            file = null;
        }

        return file;
    }

    /**
     * Возвращает имя файла (с полным путем) для заданного requestCode или null
     * @param requestCode Код запроса, для которого необходимо имя файла
     * @return Null или имя файла (полный путь)
     */
    public static String getFileNameForRequestCode(int requestCode) {
        // The map lives only in memory, so this returns null for any code that has had no file
        // created since the process started.
        String fileName = fileNamesForRequests.get(requestCode);
        return fileName;
    }

    /**
     * Answers a query whose projection is exactly the single "orientation" column with a one-row
     * cursor holding 0. Every other query goes to FileProvider unchanged.
     */
    public static class CustomFileProvider extends FileProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The match needs exactly one projection entry, so a projection such as
            // {"orientation", "_size"} is still handled by the superclass.
            if (projection != null && projection.length == 1 && "orientation".equals(projection[0])){
                MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
                matrixCursor.addRow(new Integer[]{0});
                return matrixCursor;
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Препарирует заданный файл изображения для получения ссылки (uri), валидной
     * для интента на вызов камеры или галереи
     * @param file Файл, который нужно препарировать
     * @return Ссылка, полученная из файла для интента на вызов камеры/галереи
     */
    public static Uri getUriForImgFile(File file) {
        if (file == null)
            return null;
        try {
            Context context = ApplicationCustom.getAppContext();
            // The authority is the package name plus ".android.fileprovider", so package "a.b"
            // gives "a.b.android.fileprovider". FileProvider throws if this differs from the
            // provider's declared authority or if the file lies outside its configured paths. That
            // exception is logged and null is returned.
            return CustomFileProvider.getUriForFile(context, String.format("%s.android.fileprovider", context.getPackageName()), file);
        }
        catch (Exception ex) {
            RVSLog.logExceptStackTrace(ex);
            return null;
        }
    }


    //свойства и методы для работы с запросами на камеру и галерею

    public static void openGallery(BaseFragment fragment, short requestCode, String logTag) {
        // In this fragment overload, multiple selection is always requested when the version check
        // passes; there is no flag to turn it off.
        if (fragment == null)
            return;

        String tmpLogTag = StringEx.strDef(logTag, "no_tag");
        RVSLog.logInfo(tmpLogTag, "before openGallery");

        // The GET_CONTENT intent is the chooser's main target. The PICK intent over MediaStore
        // images is added as an extra initial entry, so apps of both kinds appear in one chooser.
        Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
        intentGallery.setType("image/*");
        // EXTRA_ALLOW_MULTIPLE exists from JELLY_BEAN_MR2, the level this check is given.
        if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooser = Intent.createChooser(intentGallery, "Выбрать изображение");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ intent });

        // The short request code widens to int. The chooser is started through
        // safeStartIntentForResult together with a tag naming this call site.
        BaseActivity.safeStartIntentForResult(fragment, chooser, requestCode, "cu:openGallery_fragm");
    }

    public static void openGallery(BaseActivity activity, int requestCode, String logTag) {
        // Defaults to allowing multiple selection, the same as the fragment overload.
        openGallery(activity, requestCode, logTag,true);
    }
    public static void openGallery(BaseActivity activity, int requestCode, String logTag, boolean allowMultiSelection) {
        if (activity == null)
            return;

        String tmpLogTag = StringEx.strDef(logTag, "no_tag");
        RVSLog.logInfo(tmpLogTag, "before openGallery");

        Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
        intentGallery.setType("image/*");

        // allowMultiSelection limits both the GET_CONTENT intent and the PICK intent below;
        // multiple selection is requested only from API 18 on.
        if (allowMultiSelection && RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        if (allowMultiSelection && RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooser = Intent.createChooser(intentGallery, "Выбрать изображение");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ intent });

        // The tag differs from the fragment overload's tag, so the two call sites can be told
        // apart.
        BaseActivity.safeStartIntentForResult(activity, chooser, requestCode, "cu:openGallery_act");
    }

    /**
     * Открывает камеру, чтобы была возможность сделать снимок и получить URI сделанного файла в {@link
     * BaseFragment#onActivityResult(int, int, Intent) BaseFragment::onActivityResult}
     * @param fragment В каком фрагменте требуется открыть камеру для получения изображения
     */
    public static void openCamera(BaseFragment fragment, String logTag, String hintForCantOpenCamera){
        if (fragment == null)
            return;

        String tmpLogTag = StringEx.strDef(logTag, "no_tag");
        RVSLog.logInfo(tmpLogTag, "before openCamera");

        // The hint falls back to "Фрагмент" when empty. It is the first DialogInfo argument in
        // every failure dialog below.
        String tmpHintForCantOpenCamera = StringEx.strDef(hintForCantOpenCamera, "Фрагмент");

        // The file is registered under code 12, and the camera is started with the same code.
        // Result handling can therefore call getFileNameForRequestCode(12) to find where the photo
        // was written. Each call makes a new file and replaces that map entry.
        File file = createFileForRequestCode(12);
        if (file == null) {
            RVSLog.logWarning(tmpLogTag, "! openCamera failed - no file!");
            DialogActivity.showDialogForActivity(fragment.getParentBaseActivity(), new DialogInfo(tmpHintForCantOpenCamera, "Не удалось создать файл для изображения", 0), null, false);
        }
        else {
            Uri imgUriWrapper = CameraUtils.getUriForImgFile(file);
            if (imgUriWrapper != null) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When RVS.isVersionValid passes for R (API 30), the resolveActivity probe is
                // skipped. Package visibility filtering from that level on can make
                // resolveActivity return null even when a camera app is installed. The launch is
                // simply attempted, with exceptions caught below.
                boolean canLaunchCamera = RVS.isVersionValid(Build.VERSION_CODES.R);

                if (!canLaunchCamera) {
                    // check if camera app exists
                    if (cameraIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                        canLaunchCamera = true;
                    }
                }

                if (canLaunchCamera) {
                    // With EXTRA_OUTPUT the camera app writes the full image into the provider
                    // URI. The result Intent may then carry no image data, so the path must come
                    // from the map.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUriWrapper);

                    try {
                        // Any exception that escapes safeStartIntentForResult is reported with a
                        // dialog instead of propagating.
                        BaseActivity.safeStartIntentForResult(fragment, cameraIntent, 12, "cu:openCamera>fragm");
                    } catch (Exception ex) {
                        RVSLog.logWarning(tmpLogTag, "! openCamera failed !");
                        DialogActivity.showDialogForActivity(fragment.getParentBaseActivity(), new DialogInfo(tmpHintForCantOpenCamera, "Не удалось открыть камеру", 0), null, false);
                    }
                } else {
                    RVSLog.logWarning(tmpLogTag, "! openCamera failed !");
                    // When no camera app resolves (the check before R), this fragment overload
                    // shows a short toast rather than a dialog.
                    Toast.makeText(fragment.getParentBaseActivity(), "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                RVSLog.logWarning(tmpLogTag, "! openCamera failed - no uri for file!");
                // The file already created stays on disk and remains registered under code 12.
                DialogActivity.showDialogForActivity(fragment.getParentBaseActivity(), new DialogInfo(tmpHintForCantOpenCamera, "Не удалось получить ссылку для изображения", 0), null, false);
            }
        }
    }
    /**
     * Открывает камеру, чтобы была возможность сделать снимок и получить URI сделанного файла в {@link
     * AppCompatActivity#onActivityResult(int, int, Intent) AppCompatActivity::onActivityResult}
     * @param activity Активити, в котором требуется открытие камеры
     */
    public static void openCamera(BaseActivity activity, String logTag, String hintForCantOpenCamera){
        if (activity == null)
            return;

        String tmpLogTag = StringEx.strDef(logTag, "no_tag");
        RVSLog.logInfo(tmpLogTag, "before openCamera");

        String tmpHintForCantOpenCamera = StringEx.strDef(hintForCantOpenCamera, "Фрагмент");

        // The flow matches the fragment overload, except that resolveActivity uses the activity's
        // own package manager.
        File file = createFileForRequestCode(12);
        if (file == null) {
            RVSLog.logWarning(tmpLogTag, "! openCamera failed - no file!");
            DialogActivity.showDialogForActivity(activity, new DialogInfo(tmpHintForCantOpenCamera, "Не удалось создать файл для изображения", 0), null, false);
        }
        else {
            Uri imgUriWrapper = CameraUtils.getUriForImgFile(file);
            if (imgUriWrapper != null) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                boolean canLaunchCamera = RVS.isVersionValid(Build.VERSION_CODES.R);

                if (!canLaunchCamera) {
                    // check if camera app exists
                    if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
                        canLaunchCamera = true;
                    }
                }

                if (canLaunchCamera) {
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUriWrapper);

                    try {
                        BaseActivity.safeStartIntentForResult(activity, cameraIntent, 12, "cu:openCamera>act");
                    } catch (Exception ex) {
                        RVSLog.logWarning(tmpLogTag, "! openCamera failed !");
                        // In this overload a launch exception shows a toast, while an unresolved
                        // camera app shows a dialog below.
                        Toast.makeText(activity, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    RVSLog.logWarning(tmpLogTag, "! openCamera failed !");
                    DialogActivity.showDialogForActivity(activity, new DialogInfo(tmpHintForCantOpenCamera, "Не удалось открыть камеру", 0), null, false);
                }
            }
            else {
                RVSLog.logWarning(tmpLogTag, "! openCamera failed - no uri for file!");
                DialogActivity.showDialogForActivity(activity, new DialogInfo(tmpHintForCantOpenCamera, "Не удалось получить ссылку для изображения", 0), null, false);
            }
        }
    }


    //свойства и методы для работы с sharing'ом


    public static File createTempFileFromBitmapForSharing(Bitmap bitmapForShare) {
        // Returns null without touching the disk when there is no context or no bitmap.
        Context context = ApplicationCustom.getAppContext();
        if (context == null)
            return null;
        if (bitmapForShare == null)
            return null;

        try {
            File file = null;
            // Files go to temporary_shared with prefix "tmp_share_img_" plus the current time, for
            // example "tmp_share_img_5000", followed by random digits and ".jpg".
            String fileBaseName = String.format("tmp_share_img_%d", System.currentTimeMillis());
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File sharedDir = new File(storageDir, "temporary_shared");
            sharedDir.mkdirs();
            file = File.createTempFile(
                    fileBaseName,      /* prefix */
                    ".jpg",            /* suffix */
                    sharedDir          /* directory */
            );
            OutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 is the highest JPEG setting. JPEG has no alpha channel, so any
                // transparency in the bitmap is lost.
                bitmapForShare.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            }
            finally {
                // The finally block closes the stream even when compress or flush throws.
                out.close();
            }
            return file;
        }
        catch (Exception e) {
            // Any failure in making the directory, creating the file or writing it is logged, and
            // the method returns null. A file created before a failed write is left for
            // clearSharedDirectory.
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("SHAREIMG", "!!! createTempFileFromBitmapForSharing except", e);
        }

        return null;
    }


    //методы очищения директорий, где лежат временные файлы

    /**
     * Удаляет временные файлы во всех папках, где они создаются (камера, sharing, chooser)
     */
    public static void clearTempDirs() {
        // Each clear method catches its own exceptions, so a failure in one directory does not
        // stop the other two from being cleared.
        clearTempRequestImgsDirectory();
        clearSharedDirectory();
        clearChooserDirectory();
    }


    /**
     * Удаляет временные файлы, которые используются при фотографировании изображений c помощью камеры
     */
    public static void clearTempRequestImgsDirectory() {
        try {
            Context context = ApplicationCustom.getAppContext();
            if (context == null)
                return;

            // Paths are gathered first and deleted in a second loop, so nothing is deleted while a
            // directory listing is still being walked.
            ArrayList<String> namesOfTmpFiles = new ArrayList<>();

            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // Two sets are gathered. From the pictures root, only files whose names start with
            // "file_" are taken. From request_shared, every plain file is taken whatever its name.
            // Subdirectories are skipped and never searched.
            for (File fileTmp : storageDir.listFiles()) {
                if ((fileTmp.exists()) && (!fileTmp.isDirectory())) {
                    if (fileTmp.getName().startsWith("file_"))
                        namesOfTmpFiles.add(fileTmp.getAbsolutePath());
                }
            }

            File sharedDir = new File(storageDir, "request_shared");
            if (sharedDir.exists()) {
                for (File fileTmp : sharedDir.listFiles()) {
                    if ((fileTmp.exists()) && (!fileTmp.isDirectory())) {
                        namesOfTmpFiles.add(fileTmp.getAbsolutePath());
                    }
                }
            }

            // The result of delete is not checked, so a file that cannot be removed stays without
            // notice.
            for (int i = 0; i < namesOfTmpFiles.size(); i++) {
                String tmpFileName = namesOfTmpFiles.get(i);
                File file = new File(tmpFileName);
                if (file.exists())
                    file.delete();
            }
        }
        catch (Exception e) {
            // An exception anywhere ends the method, and files not yet deleted stay.
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("SHAREIMG", "!!! clearTempRequestImgsDirectory except", e);
        }
    }
    /**
     * Удаляет файлы заданной папки
     * @param dirName Имя папки, которую нужно очистить от временных файлов
     */
    public static void clearDirectory(String dirName) {
        // A name that StringEx.isStringEmpty treats as empty does nothing.
        if (StringEx.isStringEmpty(dirName))
            return;

        try {
            Context context = ApplicationCustom.getAppContext();
            if (context == null)
                return;

            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // The name is resolved under the external pictures directory, so "temporary_shared"
            // and "temporary_chooser" point to the directories the sharing and chooser helpers
            // write into. Only plain files directly inside are deleted, not nested directories.
            File sharedDir = new File(storageDir, dirName);
            if (!sharedDir.exists())
                return;

            ArrayList<String> namesOfTmpFiles = new ArrayList<>();

            for (File fileTmp : sharedDir.listFiles()) {
                if ((fileTmp.exists()) && (!fileTmp.isDirectory())) {
                    namesOfTmpFiles.add(fileTmp.getAbsolutePath());
                }
            }

            for (int i = 0; i < namesOfTmpFiles.size(); i++) {
                String tmpFileName = namesOfTmpFiles.get(i);
                File file = new File(tmpFileName);
                if (file.exists())
                    file.delete();
            }
        }
        catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("SHAREIMG", "!!! clearDirectory except", e);
        }
    }

    /**
     * Удаляет временные файлы в папке "temporary_shared", которая используется для сохранения изображений при sharing'е
     */
    public static void clearSharedDirectory() {
        // Empties the directory that createTempFileFromBitmapForSharing writes into.
        clearDirectory("temporary_shared");
    }

    public static void clearChooserDirectory() {
        // Empties the directory that createImageFileForChooser writes into.
        clearDirectory("temporary_chooser");
    }

    /**
     * Creates an empty ".jpg" file in temporary_chooser. Unlike createFileForRequestCode, it is
     * not stored in the map, so the caller must keep the returned File. If the context is null,
     * the resulting exception is caught and null is returned.
     */
    public static File createImageFileForChooser() {
        String imageFileName = "";
        Context context = ApplicationCustom.getAppContext();
        try {
            imageFileName = String.format("tmp_chooser_img_%d", System.currentTimeMillis());

            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File sharedDir = new File(storageDir, "temporary_chooser");
            sharedDir.mkdirs();

            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    sharedDir      /* directory */
            );

            return image;
        }
        catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("CHOOSERIMG", "!!! createImageFileForChooser except", e);
        }

        return null;
    }

    /**
     * Определяет mime-тип по ссылке: через ContentResolver, затем по заголовку изображения,
     * затем по расширению; если не удалось - возвращает defValue
     */
    public static String getUriMimeType(Uri uri, ContentResolver resolver, String defValue){
        // A null uri returns null, not defValue, so callers that depend on the default must check
        // for null themselves.
        if (uri == null) {
            RVS.logForDevelopment("MIME", "no uri");
            return null;
        }
        
        RVS.logForDevelopment("MIME", String.format("get type for uri=\"%s\"", uri.toString()));

        // Each step below runs only while mimeType is still null. The first step that produces a
        // value wins.
        String mimeType = null;

        // First step: for content URIs, ask the resolver for the type the provider reports. An
        // exception resets the value to null so the next step runs.
        if ((mimeType == null) && (resolver != null) && (uri.getScheme() != null)){
            if (uri.getScheme().equals("content")) {
                try {
                    mimeType = resolver.getType(uri);
                    RVS.logForDevelopment("MIME", "content mime=" + StringEx.strDef(mimeType, "(null)"));
                }
                catch (Exception e) {
                    mimeType = null;
                    RVS.logForDevelopment("MIME", "content mime !!! except -> " + e.getMessage());
                }
            }
        }

        if (mimeType == null){
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the image header without allocating pixels. It
                // still sets outMimeType, for example "image/jpeg", or leaves it null when the
                // data is not a decodable image.
                bmOptions.inJustDecodeBounds = true;

                // Content, file and android.resource URIs are read through the resolver. With any
                // other scheme, or with no resolver or scheme, uri.getPath() is decoded as a local
                // file path.
                if ((resolver != null) && (uri.getScheme() != null) &&
                        ((uri.getScheme().equals("content"))
                                || (uri.getScheme().equals("file"))
                                || (uri.getScheme().equals("android.resource"))
                        )) {
                    InputStream inputStream = resolver.openInputStream(uri);
                    try {
                        BitmapFactory.decodeStream(inputStream, null, bmOptions);
                    } finally {
                        inputStream.close();
                    }
                }
                else {
                    BitmapFactory.decodeFile(uri.getPath(), bmOptions);
                }
                mimeType = bmOptions.outMimeType;
                RVS.logForDevelopment("MIME", "bitmapfactory mime=" + StringEx.strDef(mimeType, "(null)"));
            }
            catch (Exception e) {
                // A failure here is only logged. mimeType stays null, so the extension step runs
                // next.
                RVS.logForDevelopment("MIME", "bitmapfactory mime !!! except -> " + e.getMessage());
            }
        }

        if (mimeType == null) {
            String extension = null;
            // The extension is taken from the URI text, so ".../photo.PNG" gives "PNG". It is
            // lowercased to "png" and mapped to "image/png".
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
                RVS.logForDevelopment("MIME", "extension mime=" + StringEx.strDef(mimeType, "(null)"));
            }
            else {
                RVS.logForDevelopment("MIME", "extension mime extension=null");
            }
        }

        if (mimeType == null) {
            RVS.logForDevelopment("MIME", "no mime => defValue=" + StringEx.strDef(defValue, "(null)"));
            // defValue is returned as given and may itself be null.
            mimeType = defValue;
        }
        
        return mimeType;
    }
}
