/*
 * Builds a share chooser for text, images or both and starts it from a BaseActivity, returning the
 * outcome in ShareMessageResult. Each image path is decoded to a bitmap, written to a temp file
 * through CameraUtils and added as a stream URI. The first image that fails stops the loop and
 * cancels the whole share. The chooser intent is granted read-URI permission so the receiving app
 * can open those streams.
 */
package ru.talvovan.saharprom.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.ShareCompat;

import java.io.File;
import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.ustr.StringEx;

public class ShareMessageHelper {
    /**
     * shared is true only after the chooser was started; error explains why it was not.
     */
    public static class ShareMessageResult
    {
        public boolean shared = false;
        public String error = "";

        /**
         * A null or empty message is ignored, leaving the result as it was; a real message also
         * forces shared back to false.
         */
        public void setError(String errorIn) {
            if(errorIn!=null && errorIn.length()>0)
            {
                this.error = errorIn;
                this.shared = false;
            }
        }
    }

    public static ShareMessageResult shareMessage(BaseActivity activity, String chooserTitle,
                                                  String shareSubject, String msgText,
                                                  ArrayList<String> imageFilesPaths, String subCaption) {
        ShareMessageResult result = new ShareMessageResult();
        if(activity == null){
            result.setError("no activity");
            return  result;
        }
        // At least non-empty text or one image path is required; with neither, nothing is started.
        if(StringEx.isStringEmpty(msgText) && (imageFilesPaths==null||imageFilesPaths.size()==0)){
            result.setError("no params provided");
            return  result;
        }
        try {
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
            chooserTitle = StringEx.strDef(chooserTitle, "Поделиться");
            builder.setChooserTitle(chooserTitle);

            if(!StringEx.isStringEmpty(msgText)) {
                builder.setText(msgText);
                builder.setType("text/*");
            }

            if(!StringEx.isStringEmpty(shareSubject)){
                builder.setSubject(shareSubject);
            }

            int shareImagesCount = 0;
            String strError = "";
            if (imageFilesPaths != null && imageFilesPaths.size() > 0) {
                ContentResolver cr = null;
                for (int i = 0; i < imageFilesPaths.size(); i++) {
                    // The catch below does not break, so this check is what ends the loop after an
                    // exception has set strError.
                    if (strError != null && strError.length() > 0)
                        break;
                    String imagePath = imageFilesPaths.get(i);
                    // Null or empty paths are skipped silently and not counted as images.
                    if(imagePath==null||imagePath.length()==0)
                        continue;
                    try {
                        Bitmap imgBitmap = ImageLoader.getBitmap(null, imagePath);
                        if(imgBitmap==null) {
                            strError = imagePath;
                            break;
                        }
                        // The content resolver is fetched on the first real image; if none is
                        // available, the share is aborted.
                        if(cr == null) {
                            cr = activity.getContentResolver();
                        }
                        if(cr == null){
                            strError = " no content resolver";
                            break;
                        }
                        File tmpFile = CameraUtils.createTempFileFromBitmapForSharing(imgBitmap);
                        Uri outUri = CameraUtils.getUriForImgFile(tmpFile);

                        if(outUri==null){
                            strError = "no temporary file for "+ imagePath;
                            break;
                        }

                        builder.addStream(outUri);
                        shareImagesCount++;
                    } catch (Exception e) {
                        RVSLog.logExceptStackTrace(e);
                        strError = imagePath + "<<" + e.getMessage();
                    }
                }
                if(StringEx.isStringEmpty(strError) && shareImagesCount>0) {
                    builder.setType("image/jpeg");
                }
            }
            // Any image error cancels the chooser even when text is present, and shared stays
            // false.
            if(!StringEx.isStringEmpty(strError)){
                result.setError("error when getting image " + strError);
            }
            else {
                Intent intent = builder.createChooserIntent();
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String logTag = "sharehelper>"+StringEx.strDef(subCaption, "(?)");
                // safeStartIntent's return value decides shared, and subCaption only labels the
                // log tag.
                result.shared = BaseActivity.safeStartIntent(activity, intent, logTag);
            }
        }
        catch(Exception e)
        {
            RVSLog.logExceptStackTrace(e);
            result.setError(e.getMessage());
        }
        return result;
    }
}
