/*
 * Posts a forum message or comment, with optional images, to the server as a multipart form in the
 * background, then records the posted message locally and reports the outcome. The constructor
 * fixes the subject and the parent fields. onPreExecute opens a modal progress and clears
 * errorText and postedMsgContent. doInBackground builds and sends the request and parses the
 * reply, and onPostExecute uses errorText being null as its success flag. errorText is state
 * shared by doInBackground, parseResponse and onPostExecute, so it must start as null on every
 * run.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Bitmap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.StringEx;

public class ForumMessagePostAsyncTask extends AsyncTaskWithValidate <Void, Void, Void> {
    public String urlToPostTo;
    public String messageText;
    public String subject;
    public boolean isImportant;
    public boolean isComment;
    public boolean answerToStartPost;
    public int parentMsgTalvovanId;
    public int parentMsgSerId;
    public int parentMsgNumId;
    /**
     * Null until some step fails; both the check after parsing and the success test in
     * onPostExecute read it.
     */
    public String errorText;
    public Element forumElement;
    public ArrayList<BitmapInfoRecord> imagesToUpload;
    /**
     * Raw posted_message text from the reply, handed to ForumSubscr only when the post succeeded.
     */
    private String postedMsgContent = null;

    public static final String TAG = "FMPAT";


    /**
     * Pairs an image with the format it is compressed to; only PNG and JPEG records are actually
     * sent.
     */
    public static class BitmapInfoRecord {
        public Bitmap bmp;
        public Bitmap.CompressFormat compressFormat;

        public BitmapInfoRecord(Bitmap bmp, Bitmap.CompressFormat compressFormat) {
            this.bmp = bmp;
            this.compressFormat = compressFormat;

        }
    }

    /**
     * Payload posted to RVSHandler when the task finishes; a null errorText means the post went
     * through.
     */
    public static class ForumMessagePostResult {
        public Element forumElement;
        public String errorText;

        public ForumMessagePostResult(Element forumElement, String errorText) {
            this.forumElement = forumElement;
            this.errorText = errorText;
        }
    }

    public ForumMessagePostAsyncTask(Element forumElement,
                                     String messageText,
                                     boolean isComment,
                                     boolean isImportant,
                                     boolean answerToStartPost,
                                     int parentMsgTalvovanId,
                                     int parentMsgSerId,
                                     int parentMsgNumId,
                                     ArrayList<BitmapInfoRecord> imagesToUpload) {
        this.forumElement = forumElement;
        this.messageText = messageText;
        // The subject sent to the server comes from the forum element's catalog id and id, so
        // forumElement must not be null here.
        this.subject = Element.getTalvovanId(forumElement.getCatId(), forumElement.getId());
        this.isComment = isComment;
        this.isImportant = isImportant;
        this.answerToStartPost = answerToStartPost;
        this.parentMsgTalvovanId = parentMsgTalvovanId;
        this.parentMsgSerId = parentMsgSerId;
        this.parentMsgNumId = parentMsgNumId;
        this.imagesToUpload = imagesToUpload;

    }

    private String getBoundaryString() {
        // The boundary is a fixed prefix plus the current UTC time down to milliseconds, so tasks
        // started in different milliseconds get different boundaries.
        String format = "mmddyyyyhhmmssSSS";
        final SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s%s", "RVSCenterForumsPostMessageTask", sdf.format(new Date()));
    }

    /**
     * Only ever sets errorText and never clears it, so the caller detects a clean parse by
     * errorText still being null. A non-empty error_text is kept, but a missing posted_message
     * object replaces it with the format error. The map holds posted_message only when that object
     * is present. Any parse exception is logged and also ends with the format error and an empty
     * map.
     */
    public HashMap<String, String> parseResponse(String jsonString) {
        HashMap<String, String> res = new HashMap<String, String>();
        try {
            final JSONObject responseData = new JSONObject(jsonString);
            String errorValue = JsonEx.getString(responseData, "error_text", "");
            if (errorValue.length() > 0) {
                errorText = errorValue;
            }

            JSONObject postedMessageData = (JSONObject) JsonEx.getJSONObjectDef(responseData, "posted_message", null);
            if (postedMessageData == null) {
                errorText = "Неправильный формат ответа";
            }
            else {
                // The value is read again through JsonEx.getString on the same key, so the map
                // holds its string form and not the JSONObject.
                res.put("posted_message", JsonEx.getString(responseData, "posted_message", ""));
            }
        }
        catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("CBCNA", "error parseResponse()=" + jsonString, e);
            errorText = "Неправильный формат ответа";
        }
        return res;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            String newLine = "\r\n";
            String twoHyphens = "--";
            String boundary = getBoundaryString();

            // Comments and top-level messages go to different endpoints, and the chosen URL is
            // passed through RVS.prepareUrlForTalvovan before it is opened.
            urlToPostTo = isComment ? TalvovanUsedWebLinks.getUrlForTalvovanForumCommentPost() : TalvovanUsedWebLinks.getUrlForTalvovanForumMessagePost();
            urlToPostTo = RVS.prepareUrlForTalvovan(urlToPostTo);

            DataOutputStream dos;

            URL url = new URL(urlToPostTo);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //выставляем заголовок User-Agent
            UrlConnectionUtils.addUserAgentToUrlConnection(conn);

            //POST
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            //boundary
            conn.setUseCaches(false);
            // This same boundary must appear in every delimiter written below, or the server
            // cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            //POST DATA
            dos = new DataOutputStream(conn.getOutputStream());

            //SUBJECT ID
            dos.writeBytes(newLine + twoHyphens + boundary + newLine);
            // Each part is a Content-Disposition header, a blank line, the value with a trailing
            // line break, and then a delimiter made of a line break, two hyphens and the boundary.
            // The opening delimiter is written just before this part.
            dos.writeBytes("Content-Disposition: form-data; name=\"subject\"" + newLine + newLine);
            dos.writeBytes(subject + newLine);
            dos.writeBytes(newLine + twoHyphens + boundary + newLine);

            //MESSAGE TEXT
            dos.writeBytes("Content-Disposition: form-data; name=\"message\"" + newLine + newLine);
            // The message is the only field written as UTF-8 bytes, because writeBytes keeps only
            // the low byte of each char and would mangle non-Latin text. A null message is sent as
            // empty.
            byte[] msgBytes = StringEx.getUTF8Bytes(StringEx.strDef(messageText, "") + newLine);
            dos.write(msgBytes, 0, msgBytes.length);
            dos.writeBytes(newLine + twoHyphens + boundary + newLine);

            //IS IMPORTANT MSG
            dos.writeBytes("Content-Disposition: form-data; name=\"is_important\"" + newLine + newLine);
            dos.writeBytes(isImportant ? "1" + newLine : "0" + newLine);
            dos.writeBytes(newLine + twoHyphens + boundary + newLine);

            //PARENT OR STARTING MSG
            if (isComment) {
                // Parent fields go only with comments. A positive Talvovan id wins, and it is sent
                // as action_id when answering the starting post and as parent_id otherwise.
                // Failing that, a server id and a message number that are both at least 0 are sent
                // as server_id and msg_no; for example, ids 0, 3 and 17 give server_id 3 and
                // msg_no 17. If neither case holds, no parent field is sent.
                if (parentMsgTalvovanId > 0) {
                    dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"" + newLine + newLine, answerToStartPost ? "action_id" : "parent_id"));
                    dos.writeBytes(String.valueOf(parentMsgTalvovanId) + newLine);
                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);
                }
                else if ( (parentMsgSerId >= 0) && (parentMsgNumId >= 0) ){
                    dos.writeBytes("Content-Disposition: form-data; name=\"server_id\"" + newLine + newLine);
                    dos.writeBytes(String.valueOf(parentMsgSerId) + newLine);
                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);

                    dos.writeBytes("Content-Disposition: form-data; name=\"msg_no\"" + newLine + newLine);
                    dos.writeBytes(String.valueOf(parentMsgNumId) + newLine);
                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);
                }
            }

            // Each non-null image is compressed into a stream. An image that throws is skipped
            // silently and the rest are still sent.
            if ( (imagesToUpload != null) && (imagesToUpload.size() > 0) ) {
                for (int i = 0; i < imagesToUpload.size(); i++) {
                   BitmapInfoRecord imageToUpload = imagesToUpload.get(i);
                    if (imageToUpload != null) {
                        try {
                            InputStream imageStream = GraphicUtils.getStreamFromBitmap(imageToUpload.bmp, imageToUpload.compressFormat);
                            if (imageStream != null) {
                                String fileMimeType = null;
                                String fileExt = null;
                                // Only PNG and JPEG map to a MIME type and an extension. Any other
                                // format leaves both null, and that image gets no part.
                                switch (imageToUpload.compressFormat) {
                                    case PNG: {
                                        fileMimeType = "image/png";
                                        fileExt = ".png";
                                        break;
                                    }
                                    case JPEG: {
                                        fileMimeType = "image/jpeg";
                                        fileExt = ".jpg";
                                        break;
                                    }
                                }
                                if ( (fileMimeType != null) && (fileExt != null) ) {
                                    // File names use the list index, so a JPEG entry at index 2
                                    // becomes image_for_upload_2.jpg, and skipped entries leave
                                    // gaps in the numbering.
                                    dos.writeBytes("Content-Disposition: form-data; name=\"image_file[]\"; filename=\"" + String.format("image_for_upload_%d%s", i, fileExt) + "\"" + newLine);
                                    dos.writeBytes("Content-Type: " + fileMimeType + newLine + newLine);
                                    StringEx.copyStream(imageStream, dos);
                                    dos.writeBytes(newLine + twoHyphens + boundary + newLine);
                                }
                            }
                        }
                        catch (Exception e) {
                            //ошибочное изображение пропускаем без записи в лог
                        }
                    }
                }
            }

            //END
            dos.writeBytes(newLine + twoHyphens + boundary + twoHyphens + newLine);

            // The closing delimiter written above carries two extra hyphens. The stream is flushed
            // and closed before the response code is requested.
            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();

            // Any code other than 200 counts as failure. The code, the URL and the response
            // headers are logged, and the body is not read.
            if (responseCode != 200) {
                errorText = "Неправильный ответ от сервера";
                RVSLog.logError(TAG, String.format("response_code=%d url=%s error=%s", responseCode, urlToPostTo, errorText) );
                RVSLog.logHeaders(conn);
                return null;
            }

            InputStream responseStream;
            responseStream = conn.getInputStream();

            String responseString = StringEx.readStream(responseStream);

            HashMap<String, String> response = parseResponse(responseString);
            // errorText was cleared in onPreExecute, so a non-null value here can only have come
            // from parseResponse.
            if (errorText != null) {
                return null;
            }

            this.postedMsgContent = response.get("posted_message");
            // A reply that parsed but carries an empty posted_message is still treated as a failed
            // post.
            if (StringEx.isStringEmpty(this.postedMsgContent)) {
                errorText = "Нет данных о сообщении";
            }
        }
        catch (IOException e) {
            // Stream and connection errors get a request-failure message, passed through
            // NClient.invalidateNetErrorText before it is stored.
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, String.format("Error sending forum message - post url=%s", urlToPostTo), e);
            errorText = NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        // Opens the modal progress that onPostExecute closes in its finally block.
        HardJobProgress.modalJobStarted("Отправка сообщения...");

        // Reset on each run, so the success test reflects only this execution.
        errorText = null;
        postedMsgContent = null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // Success is decided by errorText alone. On success the posted content is merged into
            // the forum subscription before the result is broadcast, and the result is posted in
            // either case.
            boolean isPostSucceeded = (errorText == null);
            if (isPostSucceeded) {
                ForumSubscr.addOrUpdateTalvovanMessageToForum(forumElement, postedMsgContent);
            }
            RVSHandler.post(RVSHandler.RM_FORUM_MESSAGE_POST_RESULT,
                            0,
                            0,
                            new ForumMessagePostResult(forumElement, errorText));
        } finally {
            HardJobProgress.modalJobDone();
        }
    }
}
