/*
 * Drives a form screen for composing a material (news, press release or article) addressed to one
 * catalog element, and sends it to the server as a multipart POST. The hosting activity hands its
 * views to initViews, which styles them, wires the click handlers and starts a background GET that
 * fetches the authors the user may post as. The activity must also forward activity results and
 * permission results to doOnActivityResult and doOnRequestPermissionsResult. Picked photos and
 * attachments, the chosen date and time, and the author list live in controller fields; on submit
 * getParams validates the inputs into paramsToPost, and the POST task reads those fields from its
 * background thread. The action bar part redraws only after initActionBarViews and
 * setActionBarLayoutReady(true).
 */
package ru.talvovan.saharprom.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ReminderDateTimePickDialog;
import ru.talvovan.saharprom.utils.ReminderGUIController;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.ViewUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Holds references to every form view plus the form state (main photo, attachments, schedule flag,
 * author list, post parameters). The two nested tasks reach into these private fields directly, so
 * renaming or retyping a field also affects the tasks.
 */
public class AddTalvovanMaterialRepresentationController {


    /**
     * Uploads the prepared form. onPreExecute builds the authenticated URL and shows a modal
     * progress, doInBackground streams the multipart body and parses the reply, and onPostExecute
     * reports the outcome. Results pass between threads only through the fields below, because
     * every task method returns null.
     */
    public static class httpPostAddTalvovanMaterialTask extends AsyncTaskWithValidate<Void,Void,Void> {
        private String TAG_TASK = "ABMPOSTTASK";
        /**
         * Incremented by the progress dialog's cancel callback. Any positive value makes
         * doInBackground stop at its next checkpoint and makes onPostExecute show the cancellation
         * toast instead of the result.
         */
        private int cancelCount = 0;
        private AddTalvovanMaterialRepresentationController controller;
        private String url = "";
        /**
         * Written by doInBackground and read by onPostExecute. Null or empty means success; any
         * text is shown to the user as the failure reason.
         */
        private String errorText = null;
        public httpPostAddTalvovanMaterialTask(AddTalvovanMaterialRepresentationController _controller) {
            controller = _controller;
        }
        /**
         * Checked at the start of both doInBackground and onPostExecute, so no request is made and
         * no toast is shown once the hosting activity is no longer valid.
         */
        @Override
        public boolean isVisualActivityValid() {
            return (controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity));
        }

        @Override
        protected void onPreExecute() {
            // The URL is built here on the UI thread, so the timestamp inside the auth token is
            // taken when the task starts, not when the connection opens.
            url = controller.prepareUrlForAuth(TalvovanUsedWebLinks.getUrlForPostTalvovanMaterial());
            cancelCount = 0;
            errorText = null;
            // The runnable passed here is the cancel hook. It only bumps cancelCount; the upload
            // itself notices the flag at its next check. The modal job is closed again in
            // onPostExecute's finally block.
            HardJobProgress.modalJobStarted("Отправка данных...", new Runnable() {
                @Override
                public void run() {
                    cancelCount++;
                }
            });
            RVSLog.logInfo(TAG_TASK, toString()+" onPreExecute");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The try/finally guarantees modalJobDone runs even when the activity is gone and the
            // method returns early, so the modal progress is not left open.
            try {
                if (!isVisualActivityValid())
                    return;

                // Three outcomes: a cancel shows the cancellation toast; an error shows errorText;
                // otherwise a success toast is shown and the activity is finished.
                if (cancelCount<=0) {
                    if (errorText!=null && errorText.length()>0) {
                        Toast.makeText(controller.parentBaseActivity, errorText, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(controller.parentBaseActivity, "Материал успешно добавлен", Toast.LENGTH_LONG).show();
                        controller.parentBaseActivity.finish();
                    }
                }
                else {
                    Toast.makeText(controller.parentBaseActivity, "Действие отменено пользователем", Toast.LENGTH_LONG).show();
                }
            }
            finally {
                HardJobProgress.modalJobDone();
            }
        }
        /**
         * Writes one file part of the multipart body and returns true only when a part was
         * written. Each part begins with CRLF plus the boundary, because the preceding part's body
         * ends without a line break. With imageInsteadOfFile the picture is re-encoded before
         * sending; with doRealFileNameFromUri the part's filename is replaced by the uri's last
         * path segment.
         */
        private  boolean addFileToPostDataStream(Uri uri, String type,
                                                 String POST_FIELD_FILENAME_INDEX_PARAM,
                                                 String _fileName,
                                                 String BOUNDARY,
                                                 ContentResolver cr,
                                                 DataOutputStream dataStream,
                                                 boolean imageInsteadOfFile,
                                                 boolean doRealFileNameFromUri){
            if (dataStream == null)
                return false;

            // If any of the five inputs is null, nothing is written and false is returned. A null
            // main photo uri therefore just yields no photo part.
            if (uri != null && type != null && POST_FIELD_FILENAME_INDEX_PARAM!=null && BOUNDARY!=null && _fileName!=null) {
                if (cr == null)
                    return false;
                try {
                    InputStream isForResizedBmp = cr.openInputStream(uri);
                    // The extension is only appended in the image branch. There, png is kept when
                    // the mime type contains "png"; any other type is sent as JPEG with "jpg".
                    // Example: "image/jpeg" with name "main_photo" becomes JPEG data in
                    // "main_photo.jpg".
                    String _ext = "png";
                    if (imageInsteadOfFile) {
                        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                        if (type.toLowerCase().contains("png")) {
                            compressFormat = Bitmap.CompressFormat.PNG;
                        }
                        else {
                            _ext = "jpg";
                        }

                        // The resized stream replaces the raw one, so the bytes copied below are
                        // the re-encoded image, not the original file.
                        isForResizedBmp = GraphicUtils.getResizedBmpStream(isForResizedBmp, 1600, compressFormat);
                        _fileName+="."+_ext;
                    }
                    // Example: a uri whose path is "/storage/docs/report.pdf" gives the part name
                    // "report.pdf". If taking the name throws, the error is logged and the name
                    // passed in is kept.
                    if (doRealFileNameFromUri) {
                        try {
                            File uriFile = new File(uri.getPath());
                            String _uriName = uriFile.getName();
                            _fileName = _uriName;
                        }
                        catch (Exception ef) {
                            RVSLog.logExceptStackTrace(ef);
                            RVSLog.logError(TAG_TASK, "!!! error when getting name from uri -> "+ef.getMessage());
                        }
                    }
                    // A null stream means nothing usable was opened, so no header is written and
                    // false falls through.
                    if (isForResizedBmp != null) {
                        dataStream.writeBytes("\r\n--" + BOUNDARY + "\r\n");
                        // The header is written with writeBytes, which keeps only the low byte of
                        // each char, so a non-ASCII filename reaches the server altered.
                        dataStream.writeBytes("Content-Disposition: form-data; name=\""+POST_FIELD_FILENAME_INDEX_PARAM+"\"; filename=\"" + _fileName + "\"\r\n");
                        dataStream.writeBytes(String.format("Content-Type: %s\r\n\r\n", type));
                        // The body is copied in full before the trailing CRLF; the next part's
                        // separator or the closing boundary follows it.
                        StringEx.copyStream(isForResizedBmp, dataStream);
                        dataStream.writeBytes("\r\n");
                        return true;
                    }
                } catch (Exception ef) {
                    RVSLog.logExceptStackTrace(ef);
                    RVSLog.logError(TAG_TASK,"!!! error when adding logo to post request -> "+ef.getMessage());
                }
            }
            return false;
        }
        /**
         * Returns an empty map on success and a map whose "error" key holds a user-facing message
         * otherwise. On success it also stores the created material in the forum subscription
         * storage of elementToPostTo, so the record appears locally without a reload. It runs on
         * the background thread.
         */
        public HashMap<String,String> parsePostResponse(String response) {
            HashMap<String,String> result = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The sentinel is the default for a missing key, so a reply without error_code
                // counts as malformed rather than as success.
                final int ERR_CODE_ERROR = -12345;
                int errCode = JsonEx.getInt(jsonObject, "error_code", ERR_CODE_ERROR);
                if (errCode == ERR_CODE_ERROR) {
                    RVSLog.logError(TAG_TASK, "no error_code parseResponse()="+response);
                    result.put("error", "Неправильный формат ответа");
                    return result;
                }
                // A non-zero code uses the server's error_text. If that is empty, a generic text
                // with the code is used, e.g. code 5 gives the generic message followed by "5".
                if (errCode != 0) {
                    String errText = JsonEx.getString(jsonObject, "error_text", "");
                    if (errText.length() == 0) {
                        result.put("error", "Неизвестная ошибка "+String.valueOf(errCode));
                    }
                    else {
                        result.put("error", errText);
                    }
                    return result;
                }
                // A successful response must carry a non-negative talvovan_material_id and a
                // non-empty news_info string. Otherwise the response counts as malformed even
                // though error_code was 0.
                int talvovanMaterialId = JsonEx.getInt(jsonObject, "talvovan_material_id", -1);
                if (talvovanMaterialId<0) {
                    RVSLog.logError(TAG_TASK, "no talvovan_material_id parseResponse()="+response);
                    result.put("error", "Неправильный формат ответа");
                    return result;
                }
                // news_info is a string that itself holds JSON, so it is parsed a second time
                // below. Text that is not JSON throws and ends in the parse-error branch.
                String msgInfo = JsonEx.getString(jsonObject, "news_info", "");
                if (msgInfo.length() == 0) {
                    RVSLog.logError(TAG_TASK, "no msg_info parseResponse()="+response);
                    result.put("error", "Неправильный формат ответа");
                    return result;
                }
                JSONObject msgInfoJsonObject = new JSONObject(msgInfo);
                String msg = JsonEx.getString(msgInfoJsonObject, "original_text", "");
                String authorID = JsonEx.getString(msgInfoJsonObject, "original_creator_id", "");
                String authorName = JsonEx.getString(msgInfoJsonObject, "original_creator_name", "");
                // A missing creation date becomes 0. The same value is passed as both time
                // arguments of the forum store call.
                int creationDate = JsonEx.getInt(msgInfoJsonObject, "original_creation_date", 0);
                RVS.logForDevelopment("FORUMMSG", String.valueOf(talvovanMaterialId));
                RVS.logForDevelopment("FORUMMSG", msgInfo);

                // The saved record renames the server fields: original_text becomes message, the
                // creator id and name become id and name, and the whole news_info object is nested
                // under its own key.
                JSONObject jsonForSave = new JSONObject("{}");
                jsonForSave.put("talvovan_material_id", talvovanMaterialId);
                jsonForSave.put("message", msg);
                jsonForSave.put("id", authorID);
                jsonForSave.put("name", authorName);
                jsonForSave.put("news_info", new JSONObject(msgInfo));

                ForumSubscr.addOrUpdateTalvovanMaterialMessageToForum(controller.elementToPostTo, jsonForSave.toString(), creationDate, creationDate, talvovanMaterialId);
            }
            catch (Exception ef) {
                RVSLog.logExceptStackTrace(ef);
                RVSLog.logError(TAG_TASK, "error parseResponse()="+response, ef);
                result.put("error", "Ошибка разбора ответа");
            }
            return result;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isVisualActivityValid())
                return null;

            if (cancelCount>0)
                return null;

            try {
                // Network failures are caught below only as IOException; the URL from onPreExecute
                // is used as is, placeholders already replaced.
                URL urlObject = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);
                // Appending the current millisecond time makes the boundary differ per request,
                // which lowers the chance of it occurring inside an uploaded file.
                final String BOUNDARY = "----bimv1.6.0abmrc"+System.currentTimeMillis();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);
                // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the
                // body is streamed instead of buffered to learn its length.
                conn.setChunkedStreamingMode(0);
                DataOutputStream dataStream = new DataOutputStream(conn.getOutputStream());
                // The opening boundary carries no leading CRLF; isFirst keeps the first text field
                // from writing a second separator, while each later field starts with CRLF plus
                // the boundary.
                dataStream.writeBytes("--"+BOUNDARY+"\r\n");
                boolean isFirst = true;
                // paramsToPost is a HashMap, so field order in the body follows the map's own
                // order. Entries with a null key or value are skipped.
                for (Map.Entry<String, String> entry : controller.paramsToPost.entrySet()) {
                    if (cancelCount>0)
                        return null;
                    String ParamName = entry.getKey();
                    String ParamValue = entry.getValue();
                    if (ParamName != null && ParamValue != null) {
                        if (!isFirst) {
                            dataStream.writeBytes("\r\n--" + BOUNDARY + "\r\n");
                        }
                        isFirst = false;
                        dataStream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n",ParamName));
                        // Values are written as explicit UTF-8 bytes because writeBytes would drop
                        // the high byte of each char and corrupt non-Latin text such as the title
                        // or body.
                        byte[] _utf8Bytes = StringEx.getUTF8Bytes(ParamValue);
                        dataStream.write(_utf8Bytes, 0, _utf8Bytes.length);
                    }
                }
                if (cancelCount>0)
                    return null;
                ContentResolver cr = controller.parentBaseActivity.getContentResolver();
                // The main photo goes into field "photo" as a resized image named "main_photo"
                // plus the extension picked in the helper; its filename is not taken from the uri.
                final String POST_FIELD_FILENAME_INDEX_PARAM = "photo";
                final String _fileName = "main_photo";
                addFileToPostDataStream(controller.mainPhotoUri, controller.mainPhotoMimeType,
                                        POST_FIELD_FILENAME_INDEX_PARAM, _fileName, BOUNDARY, cr,
                                        dataStream, true, false);

                final String POST_FIELD_FILENAME_ATTACH_PARAM = "attachments[]";
                // attachmentUris and attachmentMimeTypes are parallel lists, so index i picks the
                // uri and its mime type together.
                int nCount = controller.attachmentUris.size();
                for (int i=0;i<nCount;i++) {
                    if (cancelCount>0)
                        return null;
                    // Attachments are sent unchanged, not resized, under the repeated field
                    // "attachments[]". Their default name "attach_file_i" is replaced by the uri's
                    // file name.
                    addFileToPostDataStream(controller.attachmentUris.get(i), controller.attachmentMimeTypes.get(i),
                            POST_FIELD_FILENAME_ATTACH_PARAM, "attach_file_"+i, BOUNDARY, cr,
                            dataStream, false, true);
                }
                // The closing boundary ends with "--", which marks the end of the multipart body.
                dataStream.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
                dataStream.flush();
                dataStream.close();
                dataStream = null;
                if (cancelCount>0)
                    return null;

                // Reading the response code completes the request; any status other than 200 is
                // reported as a connection error and the body is not read.
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorText = "Ошибка соединения с сервером";
                    RVSLog.logError(TAG_TASK, String.format("error code=%d url=%s", responseCode, url));
                    RVSLog.logHeaders(conn);
                    return null;
                }
                if (cancelCount>0)
                    return null;

                String receivedString = StringEx.readStream(conn.getInputStream());
                // A null or empty body is treated as its own error, separate from a body that
                // cannot be parsed.
                if (receivedString == null || receivedString.length() == 0) {
                    errorText = "Не удалось получить ответ";
                    RVSLog.logError(TAG_TASK, String.format("error, empty response, url=%s", url));
                    RVSLog.logHeaders(conn);
                    return null;
                }
                if (cancelCount>0)
                    return null;

                // Parsing may already have written the new material to local storage; only the
                // "error" entry decides whether the user sees success.
                HashMap<String, String> postResult = parsePostResponse(receivedString);
                String errorFromResponse = postResult.get("error");
                if (errorFromResponse != null && errorFromResponse.length() > 0) {
                    errorText = errorFromResponse;
                    RVSLog.logError(TAG_TASK, String.format("error url=%s, error in response=%s, response=%s", url, errorFromResponse, receivedString));
                    return null;
                }
            } catch (IOException ef) {
                RVSLog.logExceptStackTrace(ef);
                RVSLog.logError(TAG_TASK, String.format("exception sending material url=%s", url), ef);
                // Only the network-failure text is set here; it is passed through
                // NClient.invalidateNetErrorText before being shown.
                errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            }

            return null;
        }
    }

    /**
     * Fetches the authors the user may post as. parseGetResponse fills ownAuthorElements on the
     * worker thread, and onPostExecute hands the list to the controller only when there was no
     * error and no cancel. Unlike the POST task it shows no progress dialog.
     */
    public static class httpGetSubjectsForTalvovanMaterialTask extends AsyncTaskWithValidate<Void,Void,Void> {
        private String TAG_TASK = "ABMSUBJTASK";
        private int cancelCount = 0;
        private AddTalvovanMaterialRepresentationController controller;
        private String url = "";
        private String errorText = null;
        /**
         * Cleared in onPreExecute, so a reused instance starts from an empty list.
         */
        private ArrayList<AuthorInfo> ownAuthorElements = new ArrayList<>();

        public httpGetSubjectsForTalvovanMaterialTask(AddTalvovanMaterialRepresentationController _controller) {
            controller = _controller;
        }
        @Override
        public boolean isVisualActivityValid() {
            return (controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity));
        }

        @Override
        protected void onPreExecute() {
            // Both flags are false, so the __CHILD_GROUPS__ and __EVENTS__ placeholders become
            // "0".
            url = controller.prepareUrlForGetSubjects(TalvovanUsedWebLinks.getUrlForGetSubjectsForTalvovanMaterial(), false, false);
            ownAuthorElements.clear();
            cancelCount = 0;
            errorText = null;
            RVSLog.logInfo(TAG_TASK, toString()+" onPreExecute");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isVisualActivityValid())
                return;

            if (cancelCount<=0) {
                // On any error the spinner keeps the list it already has, which after
                // reloadAuthors holds only the personal entry.
                if (errorText==null || errorText.length()==0)
                    controller.reloadAuthorElementsFromArray(ownAuthorElements);
            }
        }


        /**
         * Turns an array of {minitel, full_title} objects into author entries. An item is kept
         * only when both ids parsed from minitel are positive. An exception stops the loop and
         * returns what was collected so far; e.g. if the third item is not an object, the first
         * two are returned.
         */
        public ArrayList<AuthorInfo> getAuthorInfosFromJsonArray(JSONArray jsonArray) {
            ArrayList<AuthorInfo> result = new ArrayList<>();
            if (jsonArray != null) {
                try {
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject arrayElement = (JSONObject)jsonArray.get(i);
                            String minitel = JsonEx.getString(arrayElement, "minitel", "");
                            String fullTitle = JsonEx.getString(arrayElement, "full_title", "");
                            RVS.ID ids = Element.getIdsFromTalvovanId(minitel);
                            int elSID = ids.serID;
                            int elID = ids.numID;
                            // Items whose ids do not parse to positive numbers are dropped
                            // silently rather than failing the whole list.
                            if (elSID>0 && elID>0) {
                                Element element = Container.ensureElementByID(elID, elSID);
                                // The server's full_title is used as the caption, so these entries
                                // show that title instead of the element's own name.
                                AuthorInfo authorInfo = new AuthorInfo(element, fullTitle);
                                result.add(authorInfo);
                            }
                        }
                    }
                }
                catch (Exception ef) {

                }
            }
            return result;
        }
        /**
         * Builds the author list in this order: the personal entry, then a header and the
         * companies, then a header and the communities. A header is an AuthorInfo with a null
         * element; the spinner adapter renders it as a non-selectable group title. Returns a map
         * with "error" on failure.
         */
        public HashMap<String,String> parseGetResponse(String response) {
            HashMap<String,String> result = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(response);

                // The user object is required even when the current user is already known, so a
                // reply without it is rejected as malformed.
                JSONObject userJsonObject = JsonEx.getJSONObjectDef(jsonObject, "user", null);
                if (userJsonObject == null) {
                    RVSLog.logError(TAG_TASK, "no user parseResponse()="+response);
                    result.put("error", "Неправильный формат ответа");
                    return result;
                }

                // The locally known current user wins; the minitel in the reply is only used when
                // NClient has no user element.
                Element ownUser = NClient.currentUserElement();
                if (ownUser == null) {
                    String minitel = JsonEx.getString(userJsonObject, "minitel", "");
                    RVS.ID ids = Element.getIdsFromTalvovanId(minitel);
                    int elSID = ids.serID;
                    int elID = ids.numID;
                    if (elSID>0 && elID>0) {
                        ownUser = Container.ensureElementByID(elID, elSID);
                    }
                }
                if (ownUser == null) {
                    RVSLog.logError(TAG_TASK, "no ownuser parseResponse()="+response);
                    result.put("error", "Неправильный формат ответа");
                    return result;
                }
                // The personal entry is added first, so it sits at position 0, which init selects
                // by default.
                ownAuthorElements.add(new AuthorInfo(ownUser, "От себя"));

                JSONArray companiesJsonArray = null;
                // A missing or malformed company array is ignored: the exception is swallowed, the
                // array stays null and the helper returns an empty list.
                try {
                    companiesJsonArray = JsonEx.getJSONArrayDef(jsonObject, "company", null);
                }
                catch (Exception ef) {
                }

                ArrayList<AuthorInfo> companyAuthorsList = getAuthorInfosFromJsonArray(companiesJsonArray);
                if (companyAuthorsList!=null && companyAuthorsList.size()>0) {
                    // The group header is added only when at least one company survived parsing,
                    // so an empty group shows no title.
                    ownAuthorElements.add(new AuthorInfo(null, "Организации"));
                    for (int i=0; i<companyAuthorsList.size(); i++) {
                        ownAuthorElements.add(companyAuthorsList.get(i));
                    }
                }
                JSONArray communitiesJsonArray = null;
                try {
                    communitiesJsonArray = JsonEx.getJSONArrayDef(jsonObject, "community", null);
                }
                catch (Exception ef) {
                }

                ArrayList<AuthorInfo> communityAuthorsList = getAuthorInfosFromJsonArray(communitiesJsonArray);
                if (communityAuthorsList!=null && communityAuthorsList.size()>0) {
                    ownAuthorElements.add(new AuthorInfo(null, "Сообщества"));
                    for (int i=0; i<communityAuthorsList.size(); i++) {
                        ownAuthorElements.add(communityAuthorsList.get(i));
                    }
                }

            }
            catch (Exception ef) {
                RVSLog.logExceptStackTrace(ef);
                RVSLog.logError(TAG_TASK, "error parseResponse()="+response, ef);
                result.put("error", "Ошибка разбора ответа");
            }
            return result;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isVisualActivityValid())
                return null;

            if (cancelCount>0)
                return null;

            try {
                URL urlObject = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(conn);
                conn.setDoOutput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("charset", "utf-8");
                conn.setUseCaches(false);

                if (cancelCount>0)
                    return null;
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorText = "Ошибка соединения с сервером";
                    RVSLog.logError(TAG_TASK, String.format("error code=%d url=%s", responseCode, url));
                    RVSLog.logHeaders(conn);
                    return null;
                }
                if (cancelCount>0)
                    return null;

                String receivedString = StringEx.readStream(conn.getInputStream());
                if (receivedString == null || receivedString.length() == 0) {
                    errorText = "Не удалось получить ответ";
                    RVSLog.logError(TAG_TASK, String.format("error, empty response, url=%s", url));
                    RVSLog.logHeaders(conn);
                    return null;
                }
                if (cancelCount>0)
                    return null;

                // The parsed map only reports errors; the author entries themselves were added to
                // ownAuthorElements during parsing.
                HashMap<String, String> postResult = parseGetResponse(receivedString);
                String errorFromResponse = postResult.get("error");
                if (errorFromResponse != null && errorFromResponse.length() > 0) {
                    errorText = errorFromResponse;
                    RVSLog.logError(TAG_TASK, String.format("error url=%s, error in response=%s, response=%s", url, errorFromResponse, receivedString));
                    return null;
                }
            } catch (IOException ef) {
                RVSLog.logExceptStackTrace(ef);
                RVSLog.logError(TAG_TASK, String.format("exception sending material url=%s", url), ef);
                errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            }

            return null;
        }
    }

    private static final String TAG = "ABMRC";

    /**
     * One row of the author spinner. A row with an element is a postable author; a row without one
     * is a group header that the adapter disables.
     */
    public static class AuthorInfo {
        public Element correspondingElement;
        public String authorCaption;

        public AuthorInfo(Element element, String _authorCaption) {
            correspondingElement = element;
            authorCaption = _authorCaption;
        }
        public boolean hasElement() {
            return (correspondingElement != null);
        }
        /**
         * An explicit caption wins. Without one, the element is refreshed and its view name is
         * shown; with neither, the row is blank. Entries built from server data carry a caption,
         * so their name is not re-read.
         */
        public String getCaption() {
            if (authorCaption != null)
                return authorCaption;

            if (hasElement()) {
                RVS.actualizeElement(correspondingElement);
                return correspondingElement.getViewName();
            }
            return "";
        }
    }

    /**
     * Implemented by the host, which must request the storage permission and later pass the
     * outcome to doOnRequestPermissionsResult. The case argument is 22 for the main photo and 23
     * for attachments.
     */
    public interface RequestStoragePermissionsInterface {
        void doRequestStoragePermissionsInterface(int requestCase);
    }

    //=====================================================================================
    //----Layout---------------------------------------------------------------------------
    private ScrollView activityAddTalvovanMaterialScrollView;

    private LinearLayout activityAddTalvovanMaterialTotalLayout;

    private LinearLayout activityAddTalvovanMaterialTypeLayout;
    private LinearLayout activityAddTalvovanMaterialTypeCaptionLayout;
    private TextView activityAddTalvovanMaterialTypeCaptionTextView;
    private RadioGroup activityAddTalvovanMaterialTypeRadioGroup;
    private RadioButton activityAddTalvovanMaterialTypeNews;
    private RadioButton activityAddTalvovanMaterialTypePressRelease;
    private RadioButton activityAddTalvovanMaterialTypeArticle;

    private LinearLayout activityAddTalvovanMaterialTitleLayout;
    private LinearLayout activityAddTalvovanMaterialTitleCaptionLayout;
    private TextView activityAddTalvovanMaterialTitleCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialTitleEditTextLayout;
    private EditText activityAddTalvovanMaterialTitleEditText;

    private LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout;
    private LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout;
    private LinearLayout activityAddTalvovanMaterialCustomOptionsLayout;

    private LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout;
    private CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox;
    private TextView activityAddTalvovanMaterialCustomOptionTopHintText;

    private LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout;
    private CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox;

    private LinearLayout activityAddTalvovanMaterialAuthorLayout;
    private LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout;
    private TextView activityAddTalvovanMaterialAuthorCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout;
    private LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout;
    private Spinner activityAddTalvovanMaterialAuthorSpinner;
    private ImageView activityAddTalvovanMaterialAuthorSpinnerImg;

    private LinearLayout activityAddTalvovanMaterialMainPhotoLayout;
    private LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout;
    private TextView activityAddTalvovanMaterialMainPhotoCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout;
    private LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout;
    private TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText;

    private LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout;
    private LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout;
    private LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout;
    private ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView;
    private ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage;

    private LinearLayout activityAddTalvovanMaterialMessageLayout;
    private LinearLayout activityAddTalvovanMaterialMessageCaptionLayout;
    private TextView activityAddTalvovanMaterialMessageCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialMessageEditTextLayout;
    private EditText activityAddTalvovanMaterialMessageEditText;


    private LinearLayout activityAddTalvovanMaterialClearTagsLayout;
    private LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout;

    private LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout;
    private CheckBox activityAddTalvovanMaterialClearTagsCheckBox;

    private LinearLayout activityAddTalvovanMaterialSourceLinkLayout;
    private LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout;
    private TextView activityAddTalvovanMaterialSourceLinkCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout;
    private EditText activityAddTalvovanMaterialSourceLinkEditText;

    private LinearLayout activityAddTalvovanMaterialSourceNameLayout;
    private LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout;
    private TextView activityAddTalvovanMaterialSourceNameCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout;
    private EditText activityAddTalvovanMaterialSourceNameEditText;

    private LinearLayout activityAddTalvovanMaterialCloseCommentsLayout;
    private LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout;

    private LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout;
    private CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox;

    private LinearLayout activityAddTalvovanMaterialPostTimeLayout;
    private LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout;
    private TextView activityAddTalvovanMaterialPostTimeCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout;
    private LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout;
    private TextView activityAddTalvovanMaterialPostTimeValuesDateTextView;
    private TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView;
    private ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView;

    private LinearLayout activityAddTalvovanMaterialPostTimeHintLayout;
    private LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout;
    private LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout;
    private TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText;

    private LinearLayout activityAddTalvovanMaterialAttachmentsLayout;
    private LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout;
    private TextView activityAddTalvovanMaterialAttachmentsCaptionTextView;
    private LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout;
    private LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout;
    private TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText;
    private LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout;

    private LinearLayout activityAddTalvovanMaterialCreateBtnLayout;
    private LinearLayout activityAddTalvovanMaterialAddBtnLayout;
    private TextView activityAddTalvovanMaterialAddBtnLayoutText;

    //=====================================================================================
    //----ActionBar------------------------------------------------------------------------
    private LinearLayout oneElementAppBarTotalLayout;
    private ImageView oneElementAppBarAvatarImg;
    private ImageView oneElementAppBarStatusImg;
    private ImageView oneElementAppBarAlarmAnimationImg;
    private ImageView oneElementAppBarTypingAnimationImg;
    private LinearLayout oneElementAppBarClickableLayout;
    private LinearLayout oneElementAppBarClickableLeftLayout;
    private LinearLayout oneElementAppBarClickableRightLayout;
    private TextView oneElementAppBarNameText;
    private TextView oneElementAppBarExStatusText;
    //=====================================================================================

    private BaseActivity parentBaseActivity;
    /**
     * The element the material is posted to. Its id is sent as "object", forum records are saved
     * under it, and its name appears in the action bar subtitle.
     */
    private Element elementToPostTo;

    /**
     * Set together by setMainPhotoFromUri and cleared together by the delete dialog. A null uri
     * means the upload has no photo part.
     */
    private Uri mainPhotoUri = null;
    private String mainPhotoMimeType = null;

    /**
     * True only while the date and time texts show a chosen moment; getParams adds "date" and
     * "time" only when it is set.
     */
    private boolean materialHasDateTime = false;
    /**
     * The uri list, the mime list and the child rows of the attachments names layout share the
     * same indexes; removal relies on that to drop matching entries.
     */
    private ArrayList<Uri> attachmentUris = new ArrayList<>();
    private ArrayList<String> attachmentMimeTypes = new ArrayList<>();

    /**
     * Backing list of the spinner adapter. It is refilled in place with clear and addAll so the
     * adapter keeps working on the same list object.
     */
    private ArrayList<AuthorInfo> authorElements = new ArrayList<>();
    private ArrayAdapter<AuthorInfo> authorInfoArrayAdapter = null;

    /**
     * Rebuilt from scratch by each getParams call and then read by the POST task on its worker
     * thread.
     */
    private HashMap<String,String> paramsToPost = new HashMap<>();

    /**
     * Static, so every instance of this controller in the process shares the same chosen date and
     * time.
     */
    private static ReminderGUIController.DateInfo currDateInfo = new ReminderGUIController.DateInfo();

    private RequestStoragePermissionsInterface requestStoragePermissionsInterface = null;

    /**
     * Only stores references; no view exists yet, so initViews must run before the form is usable.
     */
    public AddTalvovanMaterialRepresentationController(BaseActivity _activity, Element _el, RequestStoragePermissionsInterface _requestStoragePermissionsInterface) {
        parentBaseActivity = _activity;
        elementToPostTo = _el;
        requestStoragePermissionsInterface = _requestStoragePermissionsInterface;
    }

    /**
     * Refreshes the action bar when a catalog change or a finished download concerns the target
     * element. It returns false in every case, so the caller's own handling still runs.
     */
    public boolean doHandleMsg(Message msg){
        switch (msg.what){
            case RVSHandler.RM_CATALOG_CHANGED:{
                // A catalog message matches when arg1 equals the element's catalog id and the
                // payload equals or contains the element.
                if (elementToPostTo != null && msg.arg1 == elementToPostTo.getCatId() && msg.obj != null && Element.equalOrContains(msg.obj, elementToPostTo))
                    invalidateActionBar(); //обновляем тайтл
                break;
            }
            case RVSHandler.RM_DOWNLOAD_COMPLETE: {
                if (elementToPostTo != null && msg.obj != null && msg.obj.equals(elementToPostTo))
                    invalidateActionBar(); //обновляем тайтл
                break;
            }
        }
        return false;
    }

    /**
     * Receives every form view from the host, stores them and then runs init; the host calls it
     * once the layout is inflated. Any view may be null; the helpers skip missing ones.
     */
    public void initViews(ScrollView activityAddTalvovanMaterialScrollView,
                          LinearLayout activityAddTalvovanMaterialTotalLayout,
                          LinearLayout activityAddTalvovanMaterialTypeLayout,
                          LinearLayout activityAddTalvovanMaterialTypeCaptionLayout,
                          TextView activityAddTalvovanMaterialTypeCaptionTextView,
                          RadioGroup activityAddTalvovanMaterialTypeRadioGroup,
                          RadioButton activityAddTalvovanMaterialTypeNews,
                          RadioButton activityAddTalvovanMaterialTypePressRelease,
                          RadioButton activityAddTalvovanMaterialTypeArticle,
                          LinearLayout activityAddTalvovanMaterialTitleLayout,
                          LinearLayout activityAddTalvovanMaterialTitleCaptionLayout,
                          TextView activityAddTalvovanMaterialTitleCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialTitleEditTextLayout,
                          EditText activityAddTalvovanMaterialTitleEditText,
                          LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout,
                          LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout,
                          LinearLayout activityAddTalvovanMaterialCustomOptionsLayout,
                          LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout,
                          CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox,
                          TextView activityAddTalvovanMaterialCustomOptionTopHintText,
                          LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout,
                          CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox,
                          LinearLayout activityAddTalvovanMaterialAuthorLayout,
                          LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout,
                          TextView activityAddTalvovanMaterialAuthorCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout,
                          LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout,
                          Spinner activityAddTalvovanMaterialAuthorSpinner,
                          ImageView activityAddTalvovanMaterialAuthorSpinnerImg,
                          LinearLayout activityAddTalvovanMaterialMainPhotoLayout,
                          LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout,
                          TextView activityAddTalvovanMaterialMainPhotoCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout,
                          LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout,
                          TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText,
                          LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout,
                          LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout,
                          LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout,
                          ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView,
                          ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage,
                          LinearLayout activityAddTalvovanMaterialMessageLayout,
                          LinearLayout activityAddTalvovanMaterialMessageCaptionLayout,
                          TextView activityAddTalvovanMaterialMessageCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialMessageEditTextLayout,
                          EditText activityAddTalvovanMaterialMessageEditText,
                          LinearLayout activityAddTalvovanMaterialClearTagsLayout,
                          LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout,
                          LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout,
                          CheckBox activityAddTalvovanMaterialClearTagsCheckBox,
                          LinearLayout activityAddTalvovanMaterialSourceLinkLayout,
                          LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout,
                          TextView activityAddTalvovanMaterialSourceLinkCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout,
                          EditText activityAddTalvovanMaterialSourceLinkEditText,
                          LinearLayout activityAddTalvovanMaterialSourceNameLayout,
                          LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout,
                          TextView activityAddTalvovanMaterialSourceNameCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout,
                          EditText activityAddTalvovanMaterialSourceNameEditText,
                          LinearLayout activityAddTalvovanMaterialCloseCommentsLayout,
                          LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout,
                          LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout,
                          CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox,
                          LinearLayout activityAddTalvovanMaterialPostTimeLayout,
                          LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout,
                          TextView activityAddTalvovanMaterialPostTimeCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout,
                          LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout,
                          TextView activityAddTalvovanMaterialPostTimeValuesDateTextView,
                          TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView,
                          ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView,
                          LinearLayout activityAddTalvovanMaterialPostTimeHintLayout,
                          LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout,
                          LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout,
                          TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText,
                          LinearLayout activityAddTalvovanMaterialAttachmentsLayout,
                          LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout,
                          TextView activityAddTalvovanMaterialAttachmentsCaptionTextView,
                          LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout,
                          LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout,
                          TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText,
                          LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout,
                          LinearLayout activityAddTalvovanMaterialCreateBtnLayout,
                          LinearLayout activityAddTalvovanMaterialAddBtnLayout,
                          TextView activityAddTalvovanMaterialAddBtnLayoutText){
        this.activityAddTalvovanMaterialScrollView = activityAddTalvovanMaterialScrollView;
        this.activityAddTalvovanMaterialTotalLayout = activityAddTalvovanMaterialTotalLayout;
        this.activityAddTalvovanMaterialTypeLayout = activityAddTalvovanMaterialTypeLayout;
        this.activityAddTalvovanMaterialTypeCaptionLayout = activityAddTalvovanMaterialTypeCaptionLayout;
        this.activityAddTalvovanMaterialTypeCaptionTextView = activityAddTalvovanMaterialTypeCaptionTextView;
        this.activityAddTalvovanMaterialTypeRadioGroup = activityAddTalvovanMaterialTypeRadioGroup;
        this.activityAddTalvovanMaterialTypeNews = activityAddTalvovanMaterialTypeNews;
        this.activityAddTalvovanMaterialTypePressRelease = activityAddTalvovanMaterialTypePressRelease;
        this.activityAddTalvovanMaterialTypeArticle = activityAddTalvovanMaterialTypeArticle;

        this.activityAddTalvovanMaterialTitleLayout = activityAddTalvovanMaterialTitleLayout;
        this.activityAddTalvovanMaterialTitleCaptionLayout = activityAddTalvovanMaterialTitleCaptionLayout;
        this.activityAddTalvovanMaterialTitleCaptionTextView = activityAddTalvovanMaterialTitleCaptionTextView;
        this.activityAddTalvovanMaterialTitleEditTextLayout = activityAddTalvovanMaterialTitleEditTextLayout;
        this.activityAddTalvovanMaterialTitleEditText = activityAddTalvovanMaterialTitleEditText;

        this.activityAddTalvovanMaterialCustomOptionsTotalLayout = activityAddTalvovanMaterialCustomOptionsTotalLayout;
        this.activityAddTalvovanMaterialCustomOptionsCaptionLayout = activityAddTalvovanMaterialCustomOptionsCaptionLayout;
        this.activityAddTalvovanMaterialCustomOptionsLayout = activityAddTalvovanMaterialCustomOptionsLayout;

        this.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout = activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout;
        this.activityAddTalvovanMaterialCustomOptionTopCheckBox = activityAddTalvovanMaterialCustomOptionTopCheckBox;
        this.activityAddTalvovanMaterialCustomOptionTopHintText = activityAddTalvovanMaterialCustomOptionTopHintText;

        this.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout = activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout;
        this.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox = activityAddTalvovanMaterialCustomOptionVisibilityCheckBox;

        this.activityAddTalvovanMaterialAuthorLayout = activityAddTalvovanMaterialAuthorLayout;
        this.activityAddTalvovanMaterialAuthorCaptionLayout = activityAddTalvovanMaterialAuthorCaptionLayout;
        this.activityAddTalvovanMaterialAuthorCaptionTextView = activityAddTalvovanMaterialAuthorCaptionTextView;
        this.activityAddTalvovanMaterialAuthorSpinnerOuterLayout = activityAddTalvovanMaterialAuthorSpinnerOuterLayout;
        this.activityAddTalvovanMaterialAuthorSpinnerInnerLayout = activityAddTalvovanMaterialAuthorSpinnerInnerLayout;
        this.activityAddTalvovanMaterialAuthorSpinner = activityAddTalvovanMaterialAuthorSpinner;
        this.activityAddTalvovanMaterialAuthorSpinnerImg = activityAddTalvovanMaterialAuthorSpinnerImg;

        this.activityAddTalvovanMaterialMainPhotoLayout = activityAddTalvovanMaterialMainPhotoLayout;
        this.activityAddTalvovanMaterialMainPhotoCaptionLayout = activityAddTalvovanMaterialMainPhotoCaptionLayout;
        this.activityAddTalvovanMaterialMainPhotoCaptionTextView = activityAddTalvovanMaterialMainPhotoCaptionTextView;
        this.activityAddTalvovanMaterialMainPhotoBtnLayout = activityAddTalvovanMaterialMainPhotoBtnLayout;
        this.activityAddTalvovanMaterialAddMainPhotoBtnLayout = activityAddTalvovanMaterialAddMainPhotoBtnLayout;
        this.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText = activityAddTalvovanMaterialAddMainPhotoBtnLayoutText;
        this.activityAddTalvovanMaterialMainPhotoPreviewLayout = activityAddTalvovanMaterialMainPhotoPreviewLayout;
        this.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout = activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout;
        this.activityAddTalvovanMaterialMainPhotoPreviewImageLayout = activityAddTalvovanMaterialMainPhotoPreviewImageLayout;
        this.activityAddTalvovanMaterialMainPhotoPreviewImageView = activityAddTalvovanMaterialMainPhotoPreviewImageView;
        this.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage = activityAddTalvovanMaterialMainPhotoPreviewDeleteImage;

        this.activityAddTalvovanMaterialMessageLayout = activityAddTalvovanMaterialMessageLayout;
        this.activityAddTalvovanMaterialMessageCaptionLayout = activityAddTalvovanMaterialMessageCaptionLayout;
        this.activityAddTalvovanMaterialMessageCaptionTextView = activityAddTalvovanMaterialMessageCaptionTextView;
        this.activityAddTalvovanMaterialMessageEditTextLayout = activityAddTalvovanMaterialMessageEditTextLayout;
        this.activityAddTalvovanMaterialMessageEditText = activityAddTalvovanMaterialMessageEditText;

        this.activityAddTalvovanMaterialClearTagsLayout = activityAddTalvovanMaterialClearTagsLayout;
        this.activityAddTalvovanMaterialClearTagsCaptionLayout = activityAddTalvovanMaterialClearTagsCaptionLayout;

        this.activityAddTalvovanMaterialClearTagsCheckBoxLayout = activityAddTalvovanMaterialClearTagsCheckBoxLayout;
        this.activityAddTalvovanMaterialClearTagsCheckBox = activityAddTalvovanMaterialClearTagsCheckBox;

        this.activityAddTalvovanMaterialSourceLinkLayout = activityAddTalvovanMaterialSourceLinkLayout;
        this.activityAddTalvovanMaterialSourceLinkCaptionLayout = activityAddTalvovanMaterialSourceLinkCaptionLayout;
        this.activityAddTalvovanMaterialSourceLinkCaptionTextView = activityAddTalvovanMaterialSourceLinkCaptionTextView;
        this.activityAddTalvovanMaterialSourceLinkEditTextLayout = activityAddTalvovanMaterialSourceLinkEditTextLayout;
        this.activityAddTalvovanMaterialSourceLinkEditText = activityAddTalvovanMaterialSourceLinkEditText;

        this.activityAddTalvovanMaterialSourceNameLayout = activityAddTalvovanMaterialSourceNameLayout;
        this.activityAddTalvovanMaterialSourceNameCaptionLayout = activityAddTalvovanMaterialSourceNameCaptionLayout;
        this.activityAddTalvovanMaterialSourceNameCaptionTextView = activityAddTalvovanMaterialSourceNameCaptionTextView;
        this.activityAddTalvovanMaterialSourceNameEditTextLayout = activityAddTalvovanMaterialSourceNameEditTextLayout;
        this.activityAddTalvovanMaterialSourceNameEditText = activityAddTalvovanMaterialSourceNameEditText;

        this.activityAddTalvovanMaterialCloseCommentsLayout = activityAddTalvovanMaterialCloseCommentsLayout;
        this.activityAddTalvovanMaterialCloseCommentsCaptionLayout = activityAddTalvovanMaterialCloseCommentsCaptionLayout;

        this.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout = activityAddTalvovanMaterialCloseCommentsCheckBoxLayout;
        this.activityAddTalvovanMaterialCloseCommentsCheckBox = activityAddTalvovanMaterialCloseCommentsCheckBox;

        this.activityAddTalvovanMaterialPostTimeLayout = activityAddTalvovanMaterialPostTimeLayout;
        this.activityAddTalvovanMaterialPostTimeCaptionLayout = activityAddTalvovanMaterialPostTimeCaptionLayout;
        this.activityAddTalvovanMaterialPostTimeCaptionTextView = activityAddTalvovanMaterialPostTimeCaptionTextView;
        this.activityAddTalvovanMaterialPostTimeValuesLayout = activityAddTalvovanMaterialPostTimeValuesLayout;
        this.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout = activityAddTalvovanMaterialPostTimeDateTimeValuesLayout;
        this.activityAddTalvovanMaterialPostTimeValuesDateTextView = activityAddTalvovanMaterialPostTimeValuesDateTextView;
        this.activityAddTalvovanMaterialPostTimeValuesTimeTextView = activityAddTalvovanMaterialPostTimeValuesTimeTextView;
        this.activityAddTalvovanMaterialPostTimeValuesRemoveImageView = activityAddTalvovanMaterialPostTimeValuesRemoveImageView;
        this.activityAddTalvovanMaterialPostTimeHintLayout = activityAddTalvovanMaterialPostTimeHintLayout;
        this.activityAddTalvovanMaterialPostTimeHintCaptionLayout = activityAddTalvovanMaterialPostTimeHintCaptionLayout;
        this.activityAddTalvovanMaterialPostTimeHintValueLayout = activityAddTalvovanMaterialPostTimeHintValueLayout;
        this.activityAddTalvovanMaterialPostTimeValuesTimeHintText = activityAddTalvovanMaterialPostTimeValuesTimeHintText;

        this.activityAddTalvovanMaterialAttachmentsLayout = activityAddTalvovanMaterialAttachmentsLayout;
        this.activityAddTalvovanMaterialAttachmentsCaptionLayout = activityAddTalvovanMaterialAttachmentsCaptionLayout;
        this.activityAddTalvovanMaterialAttachmentsCaptionTextView = activityAddTalvovanMaterialAttachmentsCaptionTextView;
        this.activityAddTalvovanMaterialAttachmentsBtnLayout = activityAddTalvovanMaterialAttachmentsBtnLayout;
        this.activityAddTalvovanMaterialAddAttachmentsBtnLayout = activityAddTalvovanMaterialAddAttachmentsBtnLayout;
        this.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText = activityAddTalvovanMaterialAddAttachmentsBtnLayoutText;
        this.activityAddTalvovanMaterialAttachmentsNamesLayout = activityAddTalvovanMaterialAttachmentsNamesLayout;

        this.activityAddTalvovanMaterialCreateBtnLayout = activityAddTalvovanMaterialCreateBtnLayout;
        this.activityAddTalvovanMaterialAddBtnLayout = activityAddTalvovanMaterialAddBtnLayout;
        this.activityAddTalvovanMaterialAddBtnLayoutText = activityAddTalvovanMaterialAddBtnLayoutText;

        init();
    }

    /**
     * Base text size for the whole form, set by init; it is 0 until init has run.
     */
    private float textSizeInSp = 0;

    /**
     * Applies the form font and size, optionally the accent or black colour, and returns the
     * view's measured width when needMeasure is set. Returns -1 for a null view and 0 when no
     * measuring was asked for. Small text uses 0.7 of the base, e.g. a base of 12 sp gives 8.4 sp.
     */
    private int initTextView(TextView textView, boolean isAccentColor, boolean isLittlerFont, boolean setDefaultColor, boolean needMeasure){
        if (textView == null)
            return -1;
        FontController.setDefaultTypefaceToView(textView, parentBaseActivity);
        FontController.setTextSizeToView(textView, isLittlerFont ? textSizeInSp*0.7f : textSizeInSp);
        if (setDefaultColor) {
            if (isAccentColor) {
                textView.setTextColor(Color.parseColor("#20A648"));
            } else {
                textView.setTextColor(Color.parseColor("#000000"));

            }
        }
        int result = 0;
        if (needMeasure){
            textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            result = textView.getMeasuredWidth();
        }
        return result;
    }

    /**
     * Uses the same font and size as labels; padding is 5 dp on the left, top and bottom and none
     * on the right.
     */
    private void initEditText(EditText editText){
        if (editText == null)
            return;
        FontController.setDefaultTypefaceToView(editText, parentBaseActivity);
        FontController.setTextSizeToView(editText, textSizeInSp);
        int padding = FontController.getPixelsFromDP( 5, parentBaseActivity);
        editText.setPadding(padding,padding,0,padding);
    }

    private void initRadioButton(RadioButton radioButton){
        if (radioButton == null)
            return;
        FontController.setDefaultTypefaceToView(radioButton, parentBaseActivity);
        FontController.setTextSizeToView(radioButton, textSizeInSp);
    }

    private void initCheckBox(CheckBox checkBox){
        if (checkBox == null)
            return;
        FontController.setDefaultTypefaceToView(checkBox, parentBaseActivity);
        FontController.setTextSizeToView(checkBox, textSizeInSp);
    }

    /**
     * Gives every caption column the same fixed width so the input columns of all rows line up.
     */
    private void invalidateCaptionLayouts(int newWidth, ArrayList<LinearLayout> captionLayouts){
        if (captionLayouts == null || captionLayouts.size() == 0)
            return;
        for (int i = 0; i < captionLayouts.size(); i++) {
            LinearLayout.LayoutParams layerParams = new LinearLayout.LayoutParams(newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            captionLayouts.get(i).setLayoutParams(layerParams);
        }
    }

    /**
     * Only the bottom padding is changed, to 5 dp, which spaces the rows apart while keeping any
     * side and top padding from the layout.
     */
    private void invalidateTotalLayouts(ArrayList<LinearLayout> totalLayouts){
        if (totalLayouts == null || totalLayouts.size() == 0)
            return;
        int padding = FontController.getPixelsFromDP( 5, parentBaseActivity);
        for (int i = 0; i < totalLayouts.size(); i++) {
            LinearLayout currentLayout = totalLayouts.get(i);
            currentLayout.setPadding(currentLayout.getPaddingLeft(), currentLayout.getPaddingTop(), currentLayout.getPaddingRight(), padding);
        }
    }

    /**
     * Validation comes first; when getParams rejects the input it has already shown the error, and
     * no task is started. Each click starts a new task.
     */
    private void doCreateMaterial() {
        if (!getParams())
            return;
        new httpPostAddTalvovanMaterialTask(this).execute();
    }

    /**
     * Styles and wires the submit button. Both the layout and its text react to clicks, because
     * the text view could otherwise swallow touches on its area.
     */
    private void invalidateCreateBtn(){
        if (activityAddTalvovanMaterialAddBtnLayout == null || activityAddTalvovanMaterialAddBtnLayoutText == null)
            return;

        // The background is copied and mutated so recolouring it does not change other views that
        // share the same drawable. The cast requires the layout's background to be a
        // GradientDrawable.
        GradientDrawable shapeDrawable = (GradientDrawable)(activityAddTalvovanMaterialAddBtnLayout.getBackground().getConstantState().newDrawable().mutate());
        shapeDrawable.setColor(Color.parseColor("#20A648"));
        int componentPadding = FontController.getPixelsFromDP( 10, parentBaseActivity);
        OldCompat.setBackground(activityAddTalvovanMaterialAddBtnLayout, shapeDrawable);
        // Horizontal padding is twice the vertical one: 20 dp at the sides, 10 dp at top and
        // bottom.
        activityAddTalvovanMaterialAddBtnLayout.setPadding(componentPadding*2, componentPadding, componentPadding*2, componentPadding);

        View.OnClickListener buttonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCreateMaterial();
            }
        };

        activityAddTalvovanMaterialAddBtnLayout.setOnClickListener(buttonClick);
        activityAddTalvovanMaterialAddBtnLayoutText.setOnClickListener(buttonClick);
    }

    /**
     * Bounds-checked lookup used by the adapter; e.g. with three entries, position 3 or -1 returns
     * null.
     */
    private AuthorInfo getAuthorInfoFromPos(int pos){
        if (pos < 0 || pos > authorElements.size() - 1)
            return null;

        return authorElements.get(pos);
    }

    /**
     * Resets the photo and attachment state, then styles views, aligns captions, sets the default
     * schedule state, loads authors, builds the spinner adapter and wires the buttons. The order
     * matters: reloadAuthors fills authorElements before the adapter is created over that list.
     */
    private void init(){
        mainPhotoUri = null;
        mainPhotoMimeType = null;
        attachmentUris.clear();
        attachmentMimeTypes.clear();

        float defTextSizeSP = FontController.getDefTextSizeInSPMedium((int)FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

        // Form text is three quarters of the app's default medium size, which itself follows the
        // user's font setting.
        textSizeInSp  = defTextSizeSP * 0.75f;

        // needWidth tracks the widest measured caption. Calls that return -1 for a missing view or
        // 0 for no measuring do not lower it; e.g. widths 120, -1 and 180 leave 180.
        int needWidth = 0;
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialTypeCaptionTextView, true, false, true, true));
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialTitleCaptionTextView, true, false, true, true));

        initTextView(activityAddTalvovanMaterialCustomOptionTopHintText, false, true, true, false);

        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialAuthorCaptionTextView, false, false, true, true));
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialMainPhotoCaptionTextView, false, false, true, true));
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialAddMainPhotoBtnLayoutText, false, false, false, true));
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialMessageCaptionTextView, true, false, true, true));
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialSourceLinkCaptionTextView, false, false, true, true));
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialSourceNameCaptionTextView, false, false, true, true));
        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialPostTimeCaptionTextView, false, false, true, true));

        initTextView(activityAddTalvovanMaterialPostTimeValuesTimeHintText, false, true, true, false);

        needWidth = getMaxNeededCaptionSize(needWidth, initTextView(activityAddTalvovanMaterialAttachmentsCaptionTextView, false, false, true, false));

        initTextView(activityAddTalvovanMaterialAddAttachmentsBtnLayoutText, false, false, false, false);
        initTextView(activityAddTalvovanMaterialAddBtnLayoutText, false, false, false, false);

        initEditText(activityAddTalvovanMaterialTitleEditText);
        initEditText(activityAddTalvovanMaterialMessageEditText);
        initEditText(activityAddTalvovanMaterialSourceLinkEditText);
        initEditText(activityAddTalvovanMaterialSourceNameEditText);

        initTextView(activityAddTalvovanMaterialPostTimeValuesDateTextView, false, false, true, false);
        initTextView(activityAddTalvovanMaterialPostTimeValuesTimeTextView, false, false, true, false);

        ArrayList<LinearLayout> captionLayouts = new ArrayList<>();
        captionLayouts.add(activityAddTalvovanMaterialTypeCaptionLayout);
        captionLayouts.add(activityAddTalvovanMaterialTitleCaptionLayout);

        captionLayouts.add(activityAddTalvovanMaterialCustomOptionsCaptionLayout);

        captionLayouts.add(activityAddTalvovanMaterialAuthorCaptionLayout);
        captionLayouts.add(activityAddTalvovanMaterialMainPhotoCaptionLayout);

        captionLayouts.add(activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);

        captionLayouts.add(activityAddTalvovanMaterialMessageCaptionLayout);
        captionLayouts.add(activityAddTalvovanMaterialClearTagsCaptionLayout);

        captionLayouts.add(activityAddTalvovanMaterialSourceLinkCaptionLayout);

        captionLayouts.add(activityAddTalvovanMaterialSourceNameCaptionLayout);
        captionLayouts.add(activityAddTalvovanMaterialSourceNameCaptionLayout);

        captionLayouts.add(activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        captionLayouts.add(activityAddTalvovanMaterialPostTimeCaptionLayout);
        captionLayouts.add(activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        captionLayouts.add(activityAddTalvovanMaterialAttachmentsCaptionLayout);

        // Every collected caption layout is set to the widest caption, so the longest label fixes
        // the column width.
        invalidateCaptionLayouts(needWidth, captionLayouts);

        ArrayList<LinearLayout> totalLayouts = new ArrayList<>();
        totalLayouts.add(activityAddTalvovanMaterialTypeLayout);

        totalLayouts.add(activityAddTalvovanMaterialTitleLayout);

        totalLayouts.add(activityAddTalvovanMaterialCustomOptionsTotalLayout);
        totalLayouts.add(activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);

        totalLayouts.add(activityAddTalvovanMaterialAuthorLayout);

        totalLayouts.add(activityAddTalvovanMaterialMainPhotoLayout);
        totalLayouts.add(activityAddTalvovanMaterialMainPhotoPreviewLayout);

        totalLayouts.add(activityAddTalvovanMaterialMessageLayout);
        totalLayouts.add(activityAddTalvovanMaterialClearTagsLayout);
        totalLayouts.add(activityAddTalvovanMaterialSourceLinkLayout);
        totalLayouts.add(activityAddTalvovanMaterialSourceNameLayout);
        totalLayouts.add(activityAddTalvovanMaterialCloseCommentsLayout);
        totalLayouts.add(activityAddTalvovanMaterialPostTimeLayout);
        totalLayouts.add(activityAddTalvovanMaterialPostTimeValuesLayout);
        totalLayouts.add(activityAddTalvovanMaterialPostTimeHintLayout);
        totalLayouts.add(activityAddTalvovanMaterialAttachmentsLayout);

        invalidateTotalLayouts(totalLayouts);

        initRadioButton(activityAddTalvovanMaterialTypeNews);
        initRadioButton(activityAddTalvovanMaterialTypePressRelease);
        initRadioButton(activityAddTalvovanMaterialTypeArticle);

        initCheckBox(activityAddTalvovanMaterialCustomOptionTopCheckBox);
        initCheckBox(activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        initCheckBox(activityAddTalvovanMaterialClearTagsCheckBox);
        initCheckBox(activityAddTalvovanMaterialCloseCommentsCheckBox);

        // The first call fills currDateInfo with the current moment and wires the date and time
        // clicks; the second clears the texts and the flag. The form thus starts with no schedule
        // while the picker still opens at now.
        setDateTimeToEdits(0);
        removeDateTimeValues();

        // Adds the personal entry right away and starts the server request; the full list replaces
        // it later in reloadAuthorElementsFromArray.
        reloadAuthors();

        if (activityAddTalvovanMaterialPostTimeValuesRemoveImageView != null){
            activityAddTalvovanMaterialPostTimeValuesRemoveImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDateTimeValues();
                }
            });
        }

        if (activityAddTalvovanMaterialAuthorSpinner != null && activityAddTalvovanMaterialAuthorSpinnerImg != null) {
            activityAddTalvovanMaterialAuthorSpinnerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arrow image opens the same drop-down as tapping the spinner.
                    if (activityAddTalvovanMaterialAuthorSpinner != null)
                        activityAddTalvovanMaterialAuthorSpinner.performClick();
                }
            });

            authorInfoArrayAdapter = new ArrayAdapter<AuthorInfo>(parentBaseActivity, android.R.layout.simple_spinner_item, authorElements) {
                // header rows (no element) are not selectable
                @Override
                public boolean isEnabled(int position) {
                    AuthorInfo authorInfo = getAuthorInfoFromPos(position);
                    if (authorInfo != null) {
                        return authorInfo.hasElement();
                    }
                    return false;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Draws the closed spinner: white background, form font and the entry's
                    // caption, or blank when the position is out of range.
                    View view = super.getView(position, convertView, parent);
                    if (view == null)
                        return convertView;

                    AuthorInfo authorInfo = getAuthorInfoFromPos(position);
                    TextView tv = (TextView) view;
                    int componentPaddingPx = FontController.getPixelsFromDP(5, parentBaseActivity);
                    if (tv != null) {
                        tv.setBackgroundColor(Color.WHITE);
                        FontController.setDefaultTypefaceToView(tv,  parentBaseActivity);
                        FontController.setTextSizeToView(tv, textSizeInSp);
                        if (authorInfo != null) {
                            tv.setText(authorInfo.getCaption());
                        }
                        else {
                            tv.setText("");
                        }
                        tv.setPadding(componentPaddingPx, componentPaddingPx, componentPaddingPx, componentPaddingPx);
                    }
                    return tv;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Draws drop-down rows. Headers get a grey background and bold italic text;
                    // authors get normal text, and every author after position 0 is indented by
                    // two extra paddings. With 5 dp padding, a company row starts at 15 dp while a
                    // header starts at 5 dp.
                    View view = super.getDropDownView(position, convertView, parent);
                    if (view == null)
                        return convertView;

                    AuthorInfo authorInfo = getAuthorInfoFromPos(position);

                    TextView tv = (TextView) view;
                    if (tv != null) {
                        int componentPaddingPx = FontController.getPixelsFromDP(5, parentBaseActivity);
                        FontController.setDefaultTypefaceToView(tv,  parentBaseActivity);
                        FontController.setTextSizeToView(tv, textSizeInSp);
                        if (authorInfo!=null) {
                            boolean hasElement = authorInfo.hasElement();

                            tv.setBackgroundColor(hasElement ? Color.WHITE : Color.parseColor("#f0f0f0"));


                            int lp = componentPaddingPx;

                            if (hasElement) {
                                if (position > 0) {
                                    lp += componentPaddingPx*2;
                                }
                                tv.setTypeface(FontController.getDefFont(parentBaseActivity), Typeface.NORMAL);
                            }
                            else {
                                tv.setTypeface(FontController.getDefFont(parentBaseActivity), Typeface.BOLD_ITALIC);
                            }

                            tv.setPadding(lp, componentPaddingPx, componentPaddingPx, componentPaddingPx);

                            tv.setText(authorInfo.getCaption());
                        }
                        else {
                            tv.setBackgroundColor(Color.WHITE);
                            tv.setText("");
                        }
                    }
                    return view;
                }
            };
            activityAddTalvovanMaterialAuthorSpinner.setAdapter(authorInfoArrayAdapter);
            // Position 0 is the personal entry added by reloadAuthors.
            activityAddTalvovanMaterialAuthorSpinner.setSelection(0);
        }

        if (activityAddTalvovanMaterialTypeNews != null)
            activityAddTalvovanMaterialTypeNews.setChecked(true);

        invalidateCreateBtn();

        if (activityAddTalvovanMaterialAddMainPhotoBtnLayout != null && activityAddTalvovanMaterialAddMainPhotoBtnLayoutText != null)
        {
            View.OnClickListener mainPhotoClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAddMainPhoto();
                }
            };

            activityAddTalvovanMaterialAddMainPhotoBtnLayout.setOnClickListener(mainPhotoClick);
            activityAddTalvovanMaterialAddMainPhotoBtnLayoutText.setOnClickListener(mainPhotoClick);
        }

        if (activityAddTalvovanMaterialAddAttachmentsBtnLayout != null && activityAddTalvovanMaterialAddAttachmentsBtnLayoutText != null)
        {
            View.OnClickListener attachmentClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAddAttachment();
                }
            };

            activityAddTalvovanMaterialAddAttachmentsBtnLayout.setOnClickListener(attachmentClick);
            activityAddTalvovanMaterialAddAttachmentsBtnLayoutText.setOnClickListener(attachmentClick);
        }

        if (activityAddTalvovanMaterialMainPhotoPreviewDeleteImage != null){
            activityAddTalvovanMaterialMainPhotoPreviewDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On result 2 the photo uri and type are cleared and the preview is hidden, so
                    // the next upload has no photo part.
                    DialogInfo questionInfo = new DialogInfo("Добавление материала", "Убрать главное фото?", 2, -1);
                    DialogActivity.showDialogForActivity(parentBaseActivity, questionInfo, new DialogInfo.IDialogResult() {
                        @Override
                        public void onDialogResult(DialogInfo dialogInfo, int dialogResult) {
                            if(dialogResult == 2){
                                mainPhotoMimeType = null;
                                mainPhotoUri = null;
                                if (activityAddTalvovanMaterialMainPhotoPreviewLayout != null)
                                    activityAddTalvovanMaterialMainPhotoPreviewLayout.setVisibility(View.GONE);
                                if (activityAddTalvovanMaterialMainPhotoPreviewImageView != null)
                                    activityAddTalvovanMaterialMainPhotoPreviewImageView.setImageDrawable(null);
                            }
                        }
                    }, false);
                }
            });
        }

        setValuesForTest();
    }

    /**
     * Returns an explicit width from the layout params when it is zero or more. MATCH_PARENT (-1),
     * WRAP_CONTENT (-2) and missing params all fall back to the view's measured width.
     */
    private int getTextViewWidth(TextView textView){
        if (textView == null)
            return 0;
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        int width = lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        if (width < 0) {
            textView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            width = textView.getMeasuredWidth();
        }
        return width;
    }

    /**
     * A non-positive width, MATCH_PARENT (-1) included, is stored as WRAP_CONTENT. When the view
     * has no layout params nothing changes.
     */
    private void setWidthToTextView(TextView textView, int width){
        if (textView == null)
            return;
        if (width <= 0)
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        if (lp != null){
            lp.width = width;
            textView.setLayoutParams(lp);
        }
    }

    /**
     * The current width is fixed before the text is cleared so the empty date and time cells keep
     * their size instead of collapsing.
     */
    private void removeDateTimeValues(){
        if (activityAddTalvovanMaterialPostTimeValuesDateTextView != null){
            int necessaryWidth = getTextViewWidth(activityAddTalvovanMaterialPostTimeValuesDateTextView);
            setWidthToTextView(activityAddTalvovanMaterialPostTimeValuesDateTextView, necessaryWidth);
            activityAddTalvovanMaterialPostTimeValuesDateTextView.setText("");
        }

        if (activityAddTalvovanMaterialPostTimeValuesTimeTextView != null){
            int necessaryWidth = getTextViewWidth(activityAddTalvovanMaterialPostTimeValuesTimeTextView);
            setWidthToTextView(activityAddTalvovanMaterialPostTimeValuesTimeTextView, necessaryWidth);
            activityAddTalvovanMaterialPostTimeValuesTimeTextView.setText("");
        }

        // With the flag off, getParams sends no date or time, leaving the publication moment to
        // the server.
        materialHasDateTime = false;
    }

    /**
     * Stores the moment in the shared currDateInfo and shows it as dd.MM.yyyy and HH:mm. A value
     * of 0 means the current time. Both texts open the same date-time dialog.
     */
    private void setDateTimeToEdits(long valueInMS){
        if (valueInMS == 0){
            valueInMS = System.currentTimeMillis();
        }
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(valueInMS);
        currDateInfo.year = currentTime.get(Calendar.YEAR);
        currDateInfo.month = currentTime.get(Calendar.MONTH);
        currDateInfo.day = currentTime.get(Calendar.DAY_OF_MONTH);
        currDateInfo.hour = currentTime.get(Calendar.HOUR_OF_DAY);
        currDateInfo.minute = currentTime.get(Calendar.MINUTE);
        if (activityAddTalvovanMaterialPostTimeValuesDateTextView != null){
            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            setWidthToTextView(activityAddTalvovanMaterialPostTimeValuesDateTextView, ViewGroup.LayoutParams.MATCH_PARENT);
            // DateFormat.format accepts a Number and reads it as milliseconds, so the long is
            // formatted directly.
            activityAddTalvovanMaterialPostTimeValuesDateTextView.setText(sdf.format(valueInMS));
            activityAddTalvovanMaterialPostTimeValuesDateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateDialog();
                }
            });
        }

        if (activityAddTalvovanMaterialPostTimeValuesTimeTextView != null){
            final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            setWidthToTextView(activityAddTalvovanMaterialPostTimeValuesTimeTextView, ViewGroup.LayoutParams.MATCH_PARENT);
            activityAddTalvovanMaterialPostTimeValuesTimeTextView.setText(sdf.format(valueInMS));
            activityAddTalvovanMaterialPostTimeValuesTimeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimeDialog();
                }
            });
        }

        // Set last, so the flag is raised only after both texts show the new values.
        materialHasDateTime = true;
    }

    /**
     * Dispatches picker results by the type derived from the request code: 1 is the gallery pick
     * for the main photo, 2 is the file chooser for attachments. Results that are not RESULT_OK
     * give -1 and are ignored.
     */
    public void doOnActivityResult(int requestCode, int activityCode, Intent data) {
        int typeCode = getTypeOfRequestByCodeAndResult(requestCode, activityCode);
        if (typeCode > 0){
            switch (typeCode){
                case 1: {
                    Uri mainFileUri = null;

                    // A single pick arrives in getData. Only when that is absent is the ClipData
                    // of a multiple pick read.
                    if (data != null && data.getData() != null) {
                        try {
                            Uri currentUri = data.getData();
                            if (currentUri != null)
                                mainFileUri = currentUri;
                        }
                        catch (Exception ef) {
                            RVSLog.logExceptStackTrace(ef);
                        }
                    }
                    else {
                        try {
                            ClipData currentClipData = null;
                            if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN))
                                currentClipData = data.getClipData();

                            if (currentClipData != null) {
                                // For the main photo only one uri is kept, so with several clip
                                // items the last one wins.
                                for (int i = 0; i < currentClipData.getItemCount(); i++) {
                                    mainFileUri = currentClipData.getItemAt(i).getUri();
                                }
                            }
                        }
                        catch (Exception ef) {
                            RVSLog.logExceptStackTrace(ef);
                        }
                    }
                    if (mainFileUri != null) {
                        setMainPhotoFromUri(mainFileUri);
                    }
                    else {
                        RVSLog.logWarning(TAG, "no uri for main photo");
                    }
                    break;
                }
                case 2: {
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    // Here every clip item is collected, so a multiple selection adds several
                    // attachments at once.
                    if (data != null && data.getData() != null) {
                        try {
                            Uri currentUri = data.getData();
                            if (currentUri != null)
                                fileUris.add(currentUri);
                        }
                        catch (Exception ef) {
                            RVSLog.logExceptStackTrace(ef);
                        }
                    }
                    else {
                        try {
                            ClipData currentClipData = null;
                            if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN))
                                currentClipData = data.getClipData();

                            if (currentClipData != null) {
                                for (int i = 0; i < currentClipData.getItemCount(); i++) {
                                    fileUris.add(currentClipData.getItemAt(i).getUri());
                                }
                            }
                        }
                        catch (Exception ef) {
                            RVSLog.logExceptStackTrace(ef);
                        }
                    }
                    addAttachmentsFromUris(fileUris);
                }
            }
        }
    }

    /**
     * Appends picked files to the attachment state and the list view. Uris already attached are
     * removed from the incoming list first, which changes the caller's list. Example: attached [A,
     * B] plus picked [B, C] adds only C with no toast; picked [B] alone shows the already-added
     * toast and adds nothing.
     */
    private void addAttachmentsFromUris(ArrayList<Uri> uris){
        if (uris == null || uris.size() == 0)
            return;
        int alreadyAddedCount = 0;
        if (attachmentUris != null) {
            for (int i = 0; i < attachmentUris.size(); i++) {
                Uri currentUri = attachmentUris.get(i);
                if (uris.remove(currentUri)){
                    alreadyAddedCount++;
                }
            }
        }
        if (uris.size() == 0){
            String text = null;
            if (alreadyAddedCount > 0){
                if (alreadyAddedCount == 1){
                    text = "Файл уже добавлен";
                }
                else {
                    text = "Файлы уже добавлены";
                }
            }
            if (text != null){
                Toast.makeText(parentBaseActivity, text, Toast.LENGTH_LONG).show();
            }
            return;
        }

        ContentResolver cr = parentBaseActivity.getContentResolver();

        for (int i = 0; i < uris.size(); i++) {
            Uri uri = uris.get(i);
            // An unknown mime type becomes "", which the upload helper accepts as a non-null type.
            String type = CameraUtils.getUriMimeType(uri, cr, "");

            // The uri, its mime type and its row are appended in the same step so the three stay
            // index-aligned.
            attachmentUris.add(uri);
            attachmentMimeTypes.add(type);
            addUriToLayout(uri);
        }
    }

    /**
     * Adds a row with a remove icon and the file name. The icon carries its uri as a tag; after
     * confirmation the uri's index in attachmentUris is used to remove the list entries and the
     * child view at that same position.
     */
    private void addUriToLayout(Uri uri){
        if (uri == null)
            return;

        if (activityAddTalvovanMaterialAttachmentsNamesLayout == null)
            return;

        int doublePadding = FontController.getPixelsFromDP( 5, parentBaseActivity);
        LinearLayout attachmentLayout = new LinearLayout(parentBaseActivity);
        attachmentLayout.setPadding(0,0,0, doublePadding*2);
        // Orientation 0 is LinearLayout.HORIZONTAL, putting the icon left of the name.
        attachmentLayout.setOrientation(0);
        attachmentLayout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView attachmentImage = new ImageView(parentBaseActivity);
        attachmentImage.setTag(uri);
        attachmentImage.setImageDrawable(ResImages.getDrawable("@drawable;vmg_no"));
        attachmentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null)
                    return;
                Object tag = v.getTag();

                if (tag == null || !(tag instanceof Uri))
                    return;

                final Uri attachmentUri = (Uri)tag;
                DialogInfo questionInfo = new DialogInfo("Добавление материала", "Убрать файл?", 2, -1);
                DialogActivity.showDialogForActivity(parentBaseActivity, questionInfo, new DialogInfo.IDialogResult() {
                    @Override
                    public void onDialogResult(DialogInfo dialogInfo, int dialogResult) {
                        if(dialogResult == 2){
                            int _ind = attachmentUris.indexOf(attachmentUri);
                            if (_ind >= 0){
                                attachmentUris.remove(_ind);
                                attachmentMimeTypes.remove(_ind);
                                if (activityAddTalvovanMaterialAttachmentsNamesLayout != null){
                                    activityAddTalvovanMaterialAttachmentsNamesLayout.removeViewAt(_ind);
                                    // The names block is hidden once the last attachment is
                                    // removed.
                                    boolean needShowLayout = attachmentUris.size() > 0;
                                    activityAddTalvovanMaterialAttachmentsNamesLayout.setVisibility(needShowLayout ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    }
                }, false);
            }
        });

        TextView attachmentName = new TextView(parentBaseActivity);
        initTextView(attachmentName, false, false, true, false);
        attachmentName.setPadding(doublePadding*3, 0, 0, 0);
        attachmentName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        attachmentName.setSingleLine(true);
        // The shown name is the last segment of the uri path, the same name the upload uses as the
        // part's filename.
        attachmentName.setText(new File(uri.getPath()).getName());

        attachmentLayout.addView(attachmentImage);
        attachmentLayout.addView(attachmentName);

        activityAddTalvovanMaterialAttachmentsNamesLayout.addView(attachmentLayout);

        boolean needShowLayout = attachmentUris.size() > 0;
        activityAddTalvovanMaterialAttachmentsNamesLayout.setVisibility(needShowLayout ? View.VISIBLE : View.GONE);
    }

    /**
     * Decodes the picked image for the preview and downscales it so its longer side is at most
     * twice the larger default dimension, keeping proportions. Example: defaults 480 by 800 give a
     * limit of 1600; a 4000 by 3000 image becomes 1600 by 1200. The uri and type are stored only
     * after the preview succeeds; on any failure the earlier photo stays selected.
     */
    private void setMainPhotoFromUri(Uri uri) {
        if (uri == null) return;
        String mimeType = "";
        try {
            ContentResolver cr = parentBaseActivity.getContentResolver();
            mimeType = CameraUtils.getUriMimeType(uri, cr, "image/jpeg");
            Bitmap originalBmp = BitmapFactory.decodeStream(cr.openInputStream(uri));
            int maxPixelsForBmp = Math.max(ResImages.getInstance().defWidth, ResImages.getInstance().defHeight)*2;
            int bmpWidth = originalBmp.getWidth();
            int bmpHeight = originalBmp.getHeight();
            int maxProp = Math.max(bmpHeight, bmpWidth);
            boolean needResize = (maxProp > maxPixelsForBmp);
            if (needResize) {
                if (bmpWidth > bmpHeight) {
                    bmpWidth = maxPixelsForBmp;
                    // Integer arithmetic on the scaled side: 3000 * 1600 / 4000 gives 1200, and
                    // any remainder is dropped.
                    bmpHeight = bmpHeight * bmpWidth / maxProp;
                }
                else {
                    bmpHeight = maxPixelsForBmp;
                    bmpWidth = bmpWidth * bmpHeight / maxProp;
                }
                originalBmp = Bitmap.createScaledBitmap(originalBmp, bmpWidth, bmpHeight, true);
            }

            // Only the preview is scaled here; the upload re-reads the uri and resizes it
            // separately.
            final BitmapDrawable drawableFromBmp = new BitmapDrawable(parentBaseActivity.getResources(), originalBmp);

            activityAddTalvovanMaterialMainPhotoPreviewImageView.setImageDrawable(drawableFromBmp);
            mainPhotoUri = uri;
            mainPhotoMimeType = mimeType;

            activityAddTalvovanMaterialMainPhotoPreviewLayout.setVisibility(View.VISIBLE);
        } catch (Exception ef) {
            RVSLog.logExceptStackTrace(ef);
            RVSLog.logError(TAG, String.format("error when adding main photo for uri=%s type=%s", uri.toString(), mimeType));
        }
    }

    /**
     * Resumes the action that asked for the storage permission. It checks the current permission
     * state instead of grantResults: case 22 opens the gallery and case 23 the file chooser; a
     * denial shows an information dialog. Other codes are ignored.
     */
    public void doOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RVSLog.logInfo(TAG, "onRequestPermissionsResult");
        if (requestCode == 22) {
            RVSLog.logInfo(TAG, "ownRequestCodeForMainPhoto code");
            if (RVS.isVersionValid(16)) {
                boolean permissionGranted = (ContextCompat.checkSelfPermission(ResImages.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    openGallery();
                    return;
                }
                else{
                    RVSLog.logWarning(TAG, "onRequestPermissionsResult ! permission main photo denied !");
                    DialogInfo dialogInfo = new DialogInfo("Главное фото", "Нет прав для чтения с карты", 0);
                    DialogActivity.showDialogForActivity(parentBaseActivity, dialogInfo, null, false);
                }
            }
        }
        else if (requestCode == 23) {
            RVSLog.logInfo(TAG, "ownRequestCodeForAttachments ok");
            if (RVS.isVersionValid(16)) {
                boolean permissionGranted = (ContextCompat.checkSelfPermission(ResImages.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    openFileBrowser();
                }
                else{
                    RVSLog.logWarning(TAG, "onRequestPermissionsResult ! permission attachments denied !");
                    DialogInfo dialogInfo = new DialogInfo("Прикрепить файл", "Нет прав для чтения с карты", 0);
                    DialogActivity.showDialogForActivity(parentBaseActivity, dialogInfo, null, false);
                }
            }
        }
    }

    /**
     * Request code 116 comes back to doOnActivityResult and maps to type 1, the main photo.
     */
    private void openGallery(){
        CameraUtils.openGallery(parentBaseActivity, 116, "ABMRC");
    }

    /**
     * Opens a chooser for any openable content; multiple selection is requested when the version
     * check passes. Request code 117 maps to type 2, attachments. A failed launch is logged and
     * shown as a toast.
     */
    private void openFileBrowser() {
        if (parentBaseActivity == null)
            return;
        RVSLog.logInfo(TAG, "before openFileBrowser");
        Intent ourFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        ourFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        ourFileIntent.setType("*/*");

        if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            ourFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent objIntent = Intent.createChooser(ourFileIntent, "Прикрепить файл");

        if (!BaseActivity.safeStartIntentForResult(parentBaseActivity, objIntent, 117, "abmrc:openFileBrowser_act")) {
            RVSLog.logWarning(TAG, "abmrc:openFileBrowser_act dialog failed!");
            Toast.makeText(parentBaseActivity, "Не удалось открыть диалог для выбора файлов", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Date and time share one combined picker, so both texts open the same dialog.
     */
    private void showDateDialog(){
        showDateTimeDialog();
    }

    private void showTimeDialog(){
        showDateTimeDialog();
    }

    /**
     * Asks for the read permission first when it is missing; the outcome comes back through
     * doOnRequestPermissionsResult with case 22. When RVS.isVersionValid(16) is false, the method
     * does nothing.
     */
    private void doAddMainPhoto(){
        if (RVS.isVersionValid(16)) {
            boolean permissionGranted = (ContextCompat.checkSelfPermission(ResImages.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!permissionGranted) {
                RVSLog.logInfo(TAG, "need get permissions main photo");
                doRequestStoragePermissionsForCode(22);
            }
            else {
                openGallery();
            }
        }
    }

    /**
     * Same flow as the main photo, using case 23 and the file chooser.
     */
    private void doAddAttachment(){
        if (RVS.isVersionValid(16)) {
            boolean permissionGranted = (ContextCompat.checkSelfPermission(ResImages.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!permissionGranted) {
                RVSLog.logInfo(TAG, "need get permissions attachment");
                doRequestStoragePermissionsForCode(23);
            }
            else {
                openFileBrowser();
            }
        }
    }

    /**
     * Converts the shared currDateInfo to Unix seconds. The five-field Calendar.set leaves the
     * seconds and milliseconds of the current moment in place, so they carry into the result.
     */
    private int getCurrentDateTime(){
        Calendar currentCal = Calendar.getInstance();
        currentCal.set(currDateInfo.year, currDateInfo.month, currDateInfo.day, currDateInfo.hour, currDateInfo.minute);
        long ms = currentCal.getTimeInMillis();
        return (int)(ms/1000L);
    }

    /**
     * Opens the picker at the current selection; only roleType 0 applies the pick. The seconds are
     * widened to long before multiplying by 1000, since the product would overflow an int.
     */
    private void showDateTimeDialog() {
        int currentDateTime = getCurrentDateTime();
        ReminderDateTimePickDialog.showDialogForReminderDateTimePick(parentBaseActivity, currentDateTime, new ReminderDateTimePickDialog.OnUserChoiceListener() {
            @Override
            public void onUserChoice(int roleType, int dateTime) {
                if (roleType == 0){
                    setDateTimeToEdits((long)dateTime*(long)1000);
                }
            }
        }, false, "Дата/время публикации", false);
    }

    /**
     * Without a registered interface the request is dropped and no picker opens.
     */
    private void doRequestStoragePermissionsForCode(int permissionRequestCase){
        if (requestStoragePermissionsInterface != null){
            requestStoragePermissionsInterface.doRequestStoragePermissionsInterface(permissionRequestCase);
        }
    }

    /**
     * Reads the user element's stored content from the database and parses it into a tag map. It
     * returns an empty map for a null element or when reading or parsing throws.
     */
    private HashMap<String,String> getUserContentAsTags(Element userElement){
        HashMap<String,String> tagsFromUserEl = new HashMap<>();
        if (userElement != null){
            try {
                String userTagsString = DB.getOneString(Tables.ELEMENTS.getSqlOneRecord(userElement.getId(), userElement.getCatId()).getSelect("EL_CONTENT"), "null");
                tagsFromUserEl = SimpleXML.getSkinValues(userTagsString);
            } catch (Exception ef){
                RVSLog.logExceptStackTrace(ef);
            }
        }
        return tagsFromUserEl;
    }

    /**
     * In the general app mode, joins gr_id, a comma and the subgroups list, then resolves each id
     * once. Example: gr_id "12" and subgroups "15,12" give "12,15,12" and the elements 12 and 15.
     * In the single-organisation and inner-organisation modes the list is just the one org element
     * for that mode.
     */
    private ArrayList<Element> getUserOrgs(HashMap<String,String> tagsFromUserEl){
        ArrayList<Element> userOrgs = new ArrayList<>();
        if(!MarketAppInfo.isRVSCenterOneOrg() && !MarketAppInfo.isInnerOrgApp()) {
            String userOrgTagsString = "";
            if (tagsFromUserEl != null) {
                String mainOrgTagString = tagsFromUserEl.get("gr_id");
                StringBuilder sbOrgTagsString = new StringBuilder();
                if (mainOrgTagString != null && mainOrgTagString.length() > 0) {
                    sbOrgTagsString.append(String.format("%s,", mainOrgTagString));
                }
                String tagsFromUserEl_subgroups = tagsFromUserEl.get("subgroups");
                if (tagsFromUserEl_subgroups != null && tagsFromUserEl_subgroups.length() > 0) {
                    sbOrgTagsString.append(tagsFromUserEl_subgroups);
                }
                userOrgTagsString = sbOrgTagsString.toString();
            }
            if (userOrgTagsString != null && userOrgTagsString.length() > 0) {
                StringEx.SimpleParse2 orgListParser = new StringEx.SimpleParse2(userOrgTagsString);
                while (!orgListParser.eof()) {
                    // Empty tokens are skipped, and ids that do not parse become -1 and are
                    // dropped.
                    String orgIdStr = orgListParser.cutBefore(",").trim();
                    if (orgIdStr.isEmpty())
                        continue;
                    int orgId = StringEx.strToInt(orgIdStr, -1);
                    if (orgId > -1) {
                        Element orgElement = Container.ensureElementByID(orgId, 1);
                        if (userOrgs.indexOf(orgElement) < 0)
                            userOrgs.add(orgElement);
                    }
                }
            }
        } else {
            Element userOrg = null;
            if (MarketAppInfo.isRVSCenterOneOrg())
                userOrg = InnerOrgElement.getInnerOrgElement();
            else
                userOrg = RootAppElement.getRootAppElement();

            if (userOrg != null)
                userOrgs.add(userOrg);
        }
        return userOrgs;
    }

    /**
     * Reads the section list stored under "section_list_" plus the current organisation tag. The
     * LinkedHashSet removes duplicates while keeping the stored order. The tag map must not be
     * null here.
     */
    private ArrayList<Element> getUserInnerOrgSections(HashMap<String,String> tagsFromUserEl){
        ArrayList<Element> userOrgSections = new ArrayList<>();
        LinkedHashSet<Element> sectionSet = new LinkedHashSet<>();
        String	currentOrg = MarketAppInfo.isRVSCenterOneOrg() ? NClient.getCurrentUserInnerOrgInfoForTag() : NClient.getCurrentUserRootElementInfoForTag();
        String currentOrgSectionListName = String.format("section_list_%s", currentOrg);
        String userOrgSectionTagsString = tagsFromUserEl.get(currentOrgSectionListName);
        if(userOrgSectionTagsString != null)
            Container.ensureElementsFillFromStr(sectionSet, userOrgSectionTagsString, 4);
        userOrgSections.addAll(sectionSet);
        return userOrgSections;
    }

    /**
     * Same parsing as getUserOrgs using main_community_id and other_communities in the general
     * mode. In the inner modes the inner organisation sections are listed instead.
     */
    private ArrayList<Element> getUserCommunities(HashMap<String,String> tagsFromUserEl){
        ArrayList<Element> userCommunities = new ArrayList<>();
        if(!MarketAppInfo.isRVSCenterOneOrg() && !MarketAppInfo.isInnerOrgApp() && !MarketAppInfo.isInnerComApp()) {
            String userCommunityTagsString = "";
            if (tagsFromUserEl != null) {
                String mainCommunityTagString = tagsFromUserEl.get("main_community_id");
                StringBuilder sbCommTagsString = new StringBuilder();
                if (mainCommunityTagString != null && mainCommunityTagString.length() > 0) {
                    sbCommTagsString.append(String.format("%s,", mainCommunityTagString));
                }
                String other_communities = tagsFromUserEl.get("other_communities");
                if (other_communities != null && other_communities.length() > 0) {
                    sbCommTagsString.append(other_communities);
                }
                userCommunityTagsString = sbCommTagsString.toString();
            }
            if (userCommunityTagsString != null && userCommunityTagsString.length() > 0) {
                StringEx.SimpleParse2 orgListParser = new StringEx.SimpleParse2(userCommunityTagsString);
                while (!orgListParser.eof()) {
                    String orgIdStr = orgListParser.cutBefore(",").trim();
                    if (orgIdStr.isEmpty())
                        continue;
                    int orgId = StringEx.strToInt(orgIdStr, -1);
                    if (orgId > -1) {
                        Element orgElement = Container.ensureElementByID(orgId, 4);
                        if (userCommunities.indexOf(orgElement) < 0)
                            userCommunities.add(orgElement);
                    }
                }
            }
        } else {
            userCommunities.addAll(getUserInnerOrgSections(tagsFromUserEl));
        }
        return userCommunities;
    }

    /**
     * Only the personal entry is added synchronously; the GET task supplies the rest. Without a
     * current user the list stays empty and no request is made.
     */
    private void reloadAuthors() {
        authorElements.clear();

        Element userElement = NClient.currentUserElement();
        if (userElement == null)
            return;

        authorElements.add(new AuthorInfo(userElement, "От себя"));
        new httpGetSubjectsForTalvovanMaterialTask(this).execute();
    }
    /**
     * Builds the same shape of list as parseGetResponse from locally stored tags. Its entries have
     * no caption, so rows show each element's own name.
     */
    private void getAuthorElements() {
        authorElements.clear();

        Element userElement = NClient.currentUserElement();
        if (userElement == null)
            return;

        authorElements.add(new AuthorInfo(userElement, "От себя"));

        HashMap<String,String> tagsFromUserEl = getUserContentAsTags(userElement);

        ArrayList<Element> userOrgs = getUserOrgs(tagsFromUserEl);

        if (userOrgs != null && userOrgs.size() > 0){
            authorElements.add(new AuthorInfo(null, "Организации"));
            for(int i = 0; i < userOrgs.size(); i++) {
                authorElements.add(new AuthorInfo(userOrgs.get(i), null));
            }
        }

        ArrayList<Element> userCommunities = getUserCommunities(tagsFromUserEl);

        if (userCommunities != null && userCommunities.size() > 0){
            authorElements.add(new AuthorInfo(null, "Сообщества"));
            for(int i = 0; i < userCommunities.size(); i++) {
                authorElements.add(new AuthorInfo(userCommunities.get(i), null));
            }
        }
    }
    
    /**
     * Replaces the spinner list and restores the selection by position. AuthorInfo does not
     * override equals, so indexOf finds only the very same object; an entry missing from the old
     * list falls back to position 0. The old index is applied to the new list, so index 3 selects
     * whatever sits at index 3 there.
     */
    private void reloadAuthorElementsFromArray(ArrayList<AuthorInfo> array) {
        AuthorInfo selectedAuthorInfo = null;
        if (activityAddTalvovanMaterialAuthorSpinner != null)
            selectedAuthorInfo = (AuthorInfo)activityAddTalvovanMaterialAuthorSpinner.getSelectedItem();

        ArrayList<AuthorInfo> newAuthorElements = new ArrayList<>();

        // An empty result still leaves the personal entry, so the spinner is not left blank;
        // without a current user nothing changes.
        if (array == null || array.size() == 0) {
            Element userElement = NClient.currentUserElement();
            if (userElement == null)
                return;
            newAuthorElements.add(new AuthorInfo(userElement, "От себя"));
        }
        else {
            newAuthorElements.addAll(array);
        }

        final int selectElementPos = selectedAuthorInfo == null ? -1 : authorElements.indexOf(selectedAuthorInfo);

        BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
            @Override
            public void run() {
                // The shared list is changed on the UI thread and the adapter is told right after,
                // keeping the spinner and its data in step.
                authorElements.clear();
                authorElements.addAll(newAuthorElements);
                if (authorInfoArrayAdapter != null) {
                    authorInfoArrayAdapter.notifyDataSetChanged();
                }
                if (activityAddTalvovanMaterialAuthorSpinner != null) {
                    int currentPos = (selectElementPos < 0) ? 0 : selectElementPos;
                    activityAddTalvovanMaterialAuthorSpinner.setSelection(currentPos);
                }
            }
        });
    }

    /**
     * Shows the message as a toast and scrolls the form to the offending row; an empty message
     * does nothing.
     */
    private void showError(String errorMsg, View focusView){
        if (StringEx.isStringEmpty(errorMsg))
            return;

        Toast.makeText(parentBaseActivity, errorMsg, Toast.LENGTH_LONG).show();
        if (focusView != null){
            ViewUtils.scrollToView(activityAddTalvovanMaterialScrollView, focusView);
        }
    }

    /**
     * Returns null both for a missing view and for text that StringEx.isStringEmpty rejects, so
     * callers test one value.
     */
    private String getTextFromEdit(EditText e){
        if (e == null)
            return null;

        String result = null;
        if (e.getText() != null && !StringEx.isStringEmpty(e.getText().toString())){
            result = e.getText().toString();
        }
        return result;
    }

    /**
     * Fills the URL placeholders with the user id, current time, session id, a signed token and
     * the auth token. The token is the lowercase hex MD5 of session, user, session and time
     * joined; e.g. session 7, user 42, time 1000 hashes "74271000" and gives "hash-1000-42". If
     * hashing throws, the link is returned with its placeholders untouched.
     */
    public String prepareUrlForAuth(String link) {
        if (link == null || link.length() == 0)
            return link;

        int userID = NClient.currentUserID();
        int userTime = (int)(System.currentTimeMillis()/1000L);
        String _userToken = null;
        int sessionID = NClient.getInstance().getAuthSessionID();
        try {
            String dataForHash = String.format("%d%d%d%d", sessionID, userID, sessionID, userTime);
            byte[] md5Bytes = RVS.getMd5(dataForHash);
            String hexValue = StringEx.HEX.toHexadecimal(md5Bytes).toLowerCase();
            _userToken = String.format("%s-%s-%s", hexValue, String.valueOf(userTime), String.valueOf(userID));
        }
        catch (Exception ef) {
            RVSLog.logExceptStackTrace(ef);
            RVSLog.logError(TAG, "get userToken exception", ef);
        }

        if (_userToken==null)
            return link;

        String authToken = RVS.getAuthTokenForCurrentUser();

        link = link.replace("__USER_ID__", String.valueOf(userID));
        link = link.replace("__USER_TIME__", String.valueOf(userTime));
        link = link.replace("__SESSION_ID__", String.valueOf(sessionID));
        link = link.replace("__USER_TOKEN__", _userToken);
        link = link.replace("__AUTH_TOKEN__", authToken);

        // __INNER_MINITEL__ is replaced only in the single-organisation and inner app modes; in
        // other modes it stays as is.
        if (MarketAppInfo.isRVSCenterOneOrg()) {
            String currentInnerOrg = NClient.currentUserInnerOrg();
            link = link.replace("__INNER_MINITEL__", currentInnerOrg);
        } else if (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
            String currentInnerOrg = NClient.currentUserRootElementMinitel();
            link = link.replace("__INNER_MINITEL__", currentInnerOrg);
        }
        return link;
    }
    /**
     * A lighter variant without a signed token: time, session and token become zeros, and the two
     * flags become "1" or "0".
     */
    public String prepareUrlForGetSubjects(String link, boolean childGroups, boolean events) {
        if (link == null || link.length() == 0)
            return link;

        int userID = NClient.currentUserID();
        long userTime = System.currentTimeMillis()/1000L;
        int sessionID = NClient.getInstance().getAuthSessionID();

        String authToken = RVS.getAuthTokenForCurrentUser();

        link = link.replace("__USER_ID__", String.valueOf(userID));
        link = link.replace("__USER_TIME__", String.valueOf(0));
        link = link.replace("__SESSION_ID__", String.valueOf(0));
        link = link.replace("__USER_TOKEN__", "0");
        link = link.replace("__AUTH_TOKEN__", authToken);
        link = link.replace("__CHILD_GROUPS__", (childGroups ? "1" : "0"));
        link = link.replace("__EVENTS__", (events ? "1" : "0"));

        if (MarketAppInfo.isRVSCenterOneOrg()) {
            String currentInnerOrg = NClient.currentUserInnerOrg();
            link = link.replace("__INNER_MINITEL__", currentInnerOrg);
        } else if (MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
            String currentInnerOrg = NClient.currentUserRootElementMinitel();
            link = link.replace("__INNER_MINITEL__", currentInnerOrg);
        }
        return link;
    }

    /**
     * Checks the form in order (title, body, then a schedule that must lie in the future) and
     * stops at the first failure with an error toast. On success it fills paramsToPost: option
     * flags only when checked, source fields only when non-empty, plus type, author, target and
     * "submit".
     */
    private boolean getParams(){
        paramsToPost.clear();

        String title = getTextFromEdit(activityAddTalvovanMaterialTitleEditText);
        if (title == null || title.length() == 0){
            showError("Надо ввести заголовок", activityAddTalvovanMaterialTitleLayout);
            return false;
        }
        String material = getTextFromEdit(activityAddTalvovanMaterialMessageEditText);
        if (material == null || material.length() == 0){
            showError("Надо ввести текст материала", activityAddTalvovanMaterialMessageLayout);
            return false;
        }

        if (materialHasDateTime){
            long dateTimeInSec = getCurrentDateTime();
            // The chosen moment must be strictly later than now in whole seconds; the current
            // second itself is rejected.
            if (dateTimeInSec <= (System.currentTimeMillis()/1000)){
                showError("Момент публикации не может быть в прошлом", activityAddTalvovanMaterialPostTimeLayout);
                return false;
            }
            // Date and time are sent as separate fields in yyyy-MM-dd and HH:mm, formatted in the
            // device's default time zone.
            SimpleDateFormat simpleDateformat = new SimpleDateFormat();
            simpleDateformat.applyPattern("yyyy-MM-dd");
            String dateString = simpleDateformat.format(dateTimeInSec*1000L);
            simpleDateformat.applyPattern("HH:mm");
            String timeString = simpleDateformat.format(dateTimeInSec*1000L);

            paramsToPost.put("date",dateString);
            paramsToPost.put("time",timeString);
        }

        paramsToPost.put("title",title);
        paramsToPost.put("body",material);
        if (activityAddTalvovanMaterialAuthorSpinner != null) {
            AuthorInfo ai = (AuthorInfo) activityAddTalvovanMaterialAuthorSpinner.getSelectedItem();
            // Header rows carry no element, so choosing one would send no "subject"; the personal
            // entry and every group member do carry one.
            if (ai != null) {
                if (ai.correspondingElement != null)
                    paramsToPost.put("subject", ai.correspondingElement.getTalvovanId());
            }
        }
        // The target element must be set, since its id is read without a null check.
        paramsToPost.put("object", elementToPostTo.getTalvovanId());
        if (activityAddTalvovanMaterialCustomOptionTopCheckBox != null && activityAddTalvovanMaterialCustomOptionTopCheckBox.isChecked())
            paramsToPost.put("top", "1");
        if (activityAddTalvovanMaterialCustomOptionVisibilityCheckBox != null && activityAddTalvovanMaterialCustomOptionVisibilityCheckBox.isChecked())
            paramsToPost.put("private","1");
        if (activityAddTalvovanMaterialClearTagsCheckBox != null && activityAddTalvovanMaterialClearTagsCheckBox.isChecked())
            paramsToPost.put("clean_tags","1");
        if (activityAddTalvovanMaterialCloseCommentsCheckBox != null && activityAddTalvovanMaterialCloseCommentsCheckBox.isChecked())
            paramsToPost.put("comments_closed","1");

        String param_source_url = getTextFromEdit(activityAddTalvovanMaterialSourceLinkEditText);
        if (param_source_url != null)
            paramsToPost.put("source_url",param_source_url);
        String param_source_name = getTextFromEdit(activityAddTalvovanMaterialSourceNameEditText);
        if (param_source_name != null)
            paramsToPost.put("source_name",param_source_name);

        // "news" is both the initial value and the fallback when no type button is checked or
        // found.
        String param_type = "news";
        if (activityAddTalvovanMaterialTypeNews != null && activityAddTalvovanMaterialTypeNews.isChecked()){
            param_type = "news";
        }
        else if(activityAddTalvovanMaterialTypePressRelease != null && activityAddTalvovanMaterialTypePressRelease.isChecked()){
            param_type = "press";
        }
        else if(activityAddTalvovanMaterialTypeArticle != null && activityAddTalvovanMaterialTypeArticle.isChecked()){
            param_type = "article";
        }
        paramsToPost.put("type",param_type);

        paramsToPost.put("submit", "1");

        return true;
    }

    /**
     * Only stores the action bar views; nothing is drawn until the layout is marked ready and
     * invalidateActionBar runs.
     */
    public void initActionBarViews(LinearLayout _oneElementAppBarTotalLayout,
                                   ImageView _oneElementAppBarAvatarImg,
                                   ImageView _oneElementAppBarStatusImg,
                                   ImageView _oneElementAppBarAlarmAnimationImg,
                                   ImageView _oneElementAppBarTypingAnimationImg,
                                   LinearLayout _oneElementAppBarClickableLayout,
                                   LinearLayout _oneElementAppBarClickableLeftLayout,
                                   LinearLayout _oneElementAppBarClickableRightLayout,
                                   TextView _oneElementAppBarNameText,
                                   TextView _oneElementAppBarExStatusText)
    {
        oneElementAppBarTotalLayout = _oneElementAppBarTotalLayout;
        oneElementAppBarAvatarImg = _oneElementAppBarAvatarImg;
        oneElementAppBarStatusImg = _oneElementAppBarStatusImg;
        oneElementAppBarAlarmAnimationImg = _oneElementAppBarAlarmAnimationImg;
        oneElementAppBarTypingAnimationImg = _oneElementAppBarTypingAnimationImg;
        oneElementAppBarClickableLayout = _oneElementAppBarClickableLayout;
        oneElementAppBarClickableLeftLayout = _oneElementAppBarClickableLeftLayout;
        oneElementAppBarClickableRightLayout = _oneElementAppBarClickableRightLayout;
        oneElementAppBarNameText = _oneElementAppBarNameText;
        oneElementAppBarExStatusText = _oneElementAppBarExStatusText;
    }

    /**
     * Gate for invalidateActionBar, so messages that arrive before the action bar is laid out are
     * ignored.
     */
    private boolean actionBarLayoutReady = false;

    public void setActionBarLayoutReady(boolean _actionBarLayoutReady){
        actionBarLayoutReady = _actionBarLayoutReady;
    }

    /**
     * Refreshes the target element's data before drawing, so the subtitle shows its current name.
     */
    public void invalidateActionBar(){
        if(!actionBarLayoutReady)
            return;
        RVS.actualizeElement(elementToPostTo);
        invalidateElementImgsAndText();
    }

    /**
     * Draws the fixed title, the subtitle with the target's name and the avatar. Both images are
     * sized to the larger of their measured heights and widths; e.g. a 48 by 48 avatar and an
     * empty 0 by 0 status image both become 48 by 48. If either dimension is 0, sizing is skipped.
     * All six views must be present.
     */
    public void invalidateElementImgsAndText(){
        if (oneElementAppBarAvatarImg == null ||
                oneElementAppBarStatusImg == null ||
                oneElementAppBarAlarmAnimationImg == null ||
                oneElementAppBarTypingAnimationImg == null ||
                oneElementAppBarNameText == null ||
                oneElementAppBarExStatusText == null)
            return;
        if (elementToPostTo == null)
            return;
        Drawable avatarDrawable = Element.getAvatarForElement(elementToPostTo);
        oneElementAppBarAvatarImg.setImageDrawable(avatarDrawable);
        oneElementAppBarAvatarImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int avatarHeight = oneElementAppBarAvatarImg.getMeasuredHeight();
        int avatarWidth = oneElementAppBarAvatarImg.getMeasuredWidth();

        // The typing animation is hidden and the status image cleared, since this screen shows no
        // presence state.
        oneElementAppBarTypingAnimationImg.setVisibility(View.GONE);

        oneElementAppBarStatusImg.setImageDrawable(null);

        oneElementAppBarStatusImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int statusHeight = oneElementAppBarStatusImg.getMeasuredHeight();
        int statusWidth = oneElementAppBarStatusImg.getMeasuredWidth();

        avatarHeight = statusHeight > avatarHeight ? statusHeight : avatarHeight;
        avatarWidth = statusWidth > avatarWidth ? statusWidth : avatarWidth;

        if (avatarHeight*avatarWidth != 0) {
            ResImages.setSizeToImg(oneElementAppBarAvatarImg, avatarHeight, avatarWidth);
            ResImages.setSizeToImg(oneElementAppBarStatusImg, avatarHeight, avatarWidth);
        }

        oneElementAppBarNameText.setText("Добавить материал");
        oneElementAppBarExStatusText.setText("в канал " + elementToPostTo.getViewName());

        if (oneElementAppBarClickableLayout != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The clickable area is made exactly as wide as the avatar.
            lp.width = avatarWidth;
            oneElementAppBarClickableLayout.setLayoutParams(lp);
        }
    }

    /**
     * Diagnostic label in the form "e=catalogId:elementId".
     */
    public String getElementInfo() {
        return (elementToPostTo==null) ? "(element_is_null)" : String.format("e=%d:%d", elementToPostTo.getCatId(), elementToPostTo.getId());
    }

    private int getMaxNeededCaptionSize(int previousNeededWidth, int currentNeededWidth){
        return currentNeededWidth > previousNeededWidth ? currentNeededWidth : previousNeededWidth;
    }

    private void setValuesForTest(){
    }

    /**
     * Only RESULT_OK results are mapped: 116 to 1 and 117 to 2. Everything else, including
     * cancelled picks, returns -1.
     */
    public int getTypeOfRequestByCodeAndResult(int requestCode, int resultCode) {
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == 116)
                return 1;
            if (requestCode == 117)
                return 2;
        }
        return -1;
    }

}
