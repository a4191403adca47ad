/*
 * Collects image URIs returned to an activity, either from the file the camera wrote for a request
 * code or from the returned Intent's single data URI or ClipData items, and fills the caller's map
 * with each URI and its MIME type. collectImagesFromIntent returns 0 on success or one of the
 * negative ERROR_ codes, which getErrorFromCode turns into a message for the user.
 */
package ru.talvovan.saharprom.utils;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import ru.talvovan.saharprom.network.RVS;

public class ImagesFromIntentCollector
{
    public static final int ERROR_NO_IMAGES = -4;
    public static final int ERROR_MIME_TYPE_EXCEPT = -3;
    public static final int ERROR_NO_URI_FROM_INTENT = -2;
    public static final int ERROR_WRONG_PARAMS = -1;

    /**
     * The map is cleared right after the parameter check, so for every result except
     * ERROR_WRONG_PARAMS it holds nothing from earlier calls; after ERROR_MIME_TYPE_EXCEPT it may
     * hold the URIs typed before the failure.
     */
    public static int collectImagesFromIntent(Context context, Map<Object, String> images, Intent data, boolean isCameraReturns, int requestCode)
    {
        int ret = 0;
        if (context == null || images == null) return ERROR_WRONG_PARAMS;

        images.clear();

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        if (isCameraReturns)
        {//from camera
            String imgFullFileName = CameraUtils.getFileNameForRequestCode(requestCode);
            if (imgFullFileName != null)
            {
                File imgFile = new File(imgFullFileName);
                if (imgFile.exists())
                {
                    Uri uriFromCamera = CameraUtils.getUriForImgFile(imgFile);
                    if (uriFromCamera != null)
                        uriList.add(uriFromCamera);
                }
            }
        } else
        {
            // Without a single data URI the Intent is read as a multi-select ClipData, only where
            // RVS.isVersionValid(16) allows; a null Intent ends in the catch below with an empty
            // list.
            if (data == null || data.getData() == null)
            {
                try
                {
                    ClipData clipData = null;
                    if (RVS.isVersionValid(16))
                        clipData = data.getClipData();
                    if (clipData != null)
                    {
                        for (int i = 0; i < clipData.getItemCount(); i++)
                        {
                            ClipData.Item item = clipData.getItemAt(i);
                            uriList.add(item.getUri());
                        }
                    }
                }
                catch (Exception ex)
                {
                    RVSLog.logExceptStackTrace(ex);
                }
            } else
            {
                try
                {//a single file
                    Uri uri = data.getData();
                    if (uri != null)
                        uriList.add(uri);
                }
                catch (Exception ex)
                {
                    RVSLog.logExceptStackTrace(ex);
                }
            }
        }
        if(uriList.size()==0)
        {
            return ERROR_NO_URI_FROM_INTENT;
        }

        try
        {
            ContentResolver cr = context.getContentResolver();
            for (int i = 0; i < uriList.size(); i++)
            {
                Uri iter = uriList.get(i);
                // image/jpeg is passed as the fallback type.
                String mimeType = CameraUtils.getUriMimeType(iter, cr, "image/jpeg");
                // Equal URIs collapse into one entry because they are map keys.
                images.put(iter, mimeType);
            }
        }
        catch (Exception ex)
        {
            RVSLog.logExceptStackTrace(ex);
            return ERROR_MIME_TYPE_EXCEPT;
        }

        if (images.size() == 0)
            ret = ERROR_NO_IMAGES;

        return ret;
    }

    /**
     * Unknown codes, including the success value 0, give an empty string.
     */
    public static String getErrorFromCode(int errorCode)
    {
        String ret = "";
        switch (errorCode)
        {
            case ERROR_WRONG_PARAMS:
                ret = "Ошибка в параметрах";
                break;

            case ERROR_NO_URI_FROM_INTENT:
                ret = "Не удалось получить ссылки на изображения";
                break;

            case ERROR_MIME_TYPE_EXCEPT:
                ret = "Ошибка получения типа изображений";
                break;

            case ERROR_NO_IMAGES:
                ret = "Не удалось получить изображения";
                break;
        }
        return ret;
    }
}
