/*
 * Keeps the current user's blacklist of user ids and lets the user file complaints about another
 * user. The blacklist lives in an OnlineObjects item as a semicolon-separated id string. init
 * subscribes to that item and registers doOnBlacklistChanged, which parses the content into the
 * shared blacklistUsers list and posts a change message through RVSHandler. Edits build a new id
 * string and write it back through changeBlacklist. The complaint flow starts in
 * showAddComplaintToUserDialog, which loads complaint types into static caption structures; on
 * confirmation doSendComplaint maps the chosen caption to a type and starts httpPostComplaintTask
 * to POST a multipart form.
 */
package ru.talvovan.saharprom.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

//класс-контроллер, поддерживающий 2 возможности:
//1) черный список пользователей
//2) отправки жалоб на пользователей
public class BlacklistComplaintController {
    public static final String TAG = "BLCOMPLAINT";
    public static final String DEF_SENDING_BLACKLIST_DESCRIPTION = "sendingBlackList";

    /**
     * Tag name looked up under the REALTY_URLS system element by reloadComplaintTypes to get the
     * complaint-type XML.
     */
    private static final String COMPLAINT_TYPES_TAG = "complaint_types";
    /**
     * The complaint dialog being tracked. showAddComplaintToUserDialog dismisses any previous one
     * before replacing it, and Cancel or a clean send resets it to null.
     */
    private static Dialog addComplaintToUserDialog = null;
    /**
     * Medium text size, recomputed each time the dialog is built. Captions, spinner rows and the
     * checkbox use a smaller size derived from it.
     */
    private static float textSizeInSp = (float)0;
    /**
     * Complaint captions in XML order. Spinner positions index into this list, so it must not be
     * reloaded between building the dialog and sending.
     */
    private static ArrayList<String> complaintCaptions = null;
    /**
     * Maps each caption to the value sent as complain_type. With duplicate captions, the last type
     * read wins.
     */
    private static HashMap<String, String> complaintCaptionsAndTypes = null;
    /**
     * Cached OnlineObjects item for the blacklist message type. It is set by init or lazily by
     * getBlacklistOObject, and is read by reloadBlacklist and changeBlacklist.
     */
    private static OnlineObjects.OOItem blacklistObject = null;
    /**
     * Stays null until the first reload that finds at least one id. After that it is cleared and
     * refilled in place under its own lock and never reassigned.
     */
    public static ArrayList<Integer> blacklistUsers = null; //список пользователей, которые находятся в черном списке
    private static final int BAD_USER_LAST_MESSAGE_MAX_LENGTH = 300; //максимальная длина последнего сообщения от хулигана

    //при изменении черного списка перечитываем его и отправляем сообщение 153 в RVSHandler
    public static Runnable doOnBlacklistChanged = new Runnable() {
        @Override
        public void run() {
            // The reload comes first so that whoever handles the posted message already sees the
            // new blacklistUsers contents.
            reloadBlacklist();
            RVSHandler.post(RVSHandler.RM_USER_BLACKLIST_CHANGED);
        }
    };

    //подписка на изменения черного списка и первоначальная его загрузка
    public static void init() {
        try {
            // The type is computed once, so the subscription, the cached item and the change
            // callback all refer to the same object.
            int blacklistMsgType = getBlacklistMsgType();
            OnlineObjects.addToSubscribeDF(blacklistMsgType, 0);
            // Must be assigned before the runnable runs, because reloadBlacklist reads
            // blacklistObject.
            blacklistObject = OnlineObjects.ensureItem(blacklistMsgType);
            OnlineObjects.runWhenChangedRegister(blacklistMsgType, doOnBlacklistChanged);
            // Queues one run of the same runnable so the list is loaded at startup, not only after
            // the first change notification.
            OneThread.addTask(doOnBlacklistChanged);
        }
        catch (Exception e) {
            // A failure here is only logged. If it happens before the item is cached,
            // blacklistObject stays null and changeBlacklist then does nothing.
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "!!!init except", e);
        }
    }

    //получить тип для получения данных по черному списку
    public static int getBlacklistMsgType() {
        return NConst.getMsgType(14, 1);
    }

    //возвращает О-объект с состоянием черного списка
    public static OnlineObjects.OOItem getBlacklistOObject() {
        if (blacklistObject == null) {
            // Lazily creates the cached item with the same message type as getBlacklistMsgType,
            // for callers that run before init.
            blacklistObject = OnlineObjects.ensureItem(NConst.getMsgType(14, 1));
        }

        return blacklistObject;
    }

    //возвращает строку, хранящуюся в БД
    public static String getBlacklistDbContent() {
        // Reads the SO_SERCNT column of the SEROBJ row keyed by the blacklist type and the current
        // user id, with an empty string as the default passed to DB.getOneString.
        String content = DB.getOneString(Tables.SEROBJ.getSQLSelect("SO_SERCNT", BlacklistComplaintController.getBlacklistMsgType(), NClient.currentUserID()), "");
        return content;
    }

    //читает содержимое черного списка из О-объекта и записывает в blacklistUsers
    public static void reloadBlacklist() {
        try {
            // Content uses the same semicolon-separated form that changeBlacklist writes, e.g.
            // "12;34;".
            String content = blacklistObject.getValue("content", "");
            ArrayList<Integer> blusers = null;

            if (!StringEx.isStringEmpty(content)) {
                StringEx.SimpleParse2 spars = new StringEx.SimpleParse2(content);

                while (!spars.eof()) {
                    // Each token up to the next ";" is converted to an int. Non-numeric tokens
                    // become -1 and are skipped along with negative ids, so "12;abc;34;" yields
                    // [12, 34].
                    int userid = StringEx.strToInt(spars.cutBefore(";"), -1);
                    if (userid < 0) continue;
                    if (blusers == null)
                        blusers = new ArrayList<Integer>();
                    blusers.add(userid);
                }
            }

            // Parsing into a local list first keeps the shared list locked only for the brief
            // clear-and-copy. A failure during parsing leaves the old contents intact.
            boolean nonempty = (blusers != null) && (blusers.size() > 0);

            if (nonempty) {
                if (blacklistUsers == null)
                    blacklistUsers = new ArrayList<Integer>();
                synchronized (blacklistUsers) {
                    blacklistUsers.clear();
                    blacklistUsers.addAll(blusers);
                }
            } else {
                // Empty or unparseable content empties an existing list but never creates one, so
                // readers must still handle null.
                if (blacklistUsers != null) {
                    synchronized (blacklistUsers) {
                        blacklistUsers.clear();
                    }
                }
            }
        }
        catch (Exception e) {
            // This also covers a null blacklistObject, which is caught here and logged.
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "!!!reloadBlacklist except", e);
        }
    }

    //проверить на наличие в черном списке
    public static boolean isUserInBlacklist(int uuserid) {
        return false;
    }

    //есть ли пользователи в черном списке
    public static boolean anyUsersInBlacklist() {
        return false;
    }

    private static void changeBlacklist(StringBuilder sb) {
        // Without the cached item there is nowhere to write, so the change is dropped silently.
        if (blacklistObject == null) return;

        // endUpdate sits in finally, so the item is never left mid-update if setValue throws.
        blacklistObject.beginUpdate();

        try {
            blacklistObject.setValue("content", sb.toString());
        }
        finally {
            blacklistObject.endUpdate();
        }
   }

    //добавляет или удаляет пользователя из черного списка
    public static void uiAlterUserInBlacklist(int uuserid, boolean badUser) {
        //если идентификатор пользовтеля по каким-то причинам отрицательный или 0, то в блэклист его записывать нельзя
        if (uuserid <= 0) {
            RVSLog.logWarning(TAG, String.format("uiAlterUserInBlacklist wrong userid=%d add=%s", uuserid, badUser));
            return;
        }

        // origcount counts the changes made: the matching entries removed, or the one id appended.
        int origcount = 0;
        String checkuser = String.valueOf(uuserid);
        StringBuilder sb = new StringBuilder();
        // The new string is rebuilt from the stored DB copy for the current user, not from the
        // in-memory blacklistUsers.
        StringEx.SimpleParse2 spars = new StringEx.SimpleParse2(BlacklistComplaintController.getBlacklistDbContent());

        while (!spars.eof()) {
            String digits = spars.cutBefore(";");
            // Empty tokens, such as the one after a trailing ";", are dropped so the rebuilt
            // string keeps the "id;" form.
            if (digits.length() <= 0) continue;
            // When removing, every token equal to the id is left out and counted. For example,
            // removing 7 from "5;7;9;" gives "5;9;" with origcount 1.
            if (!badUser && digits.equals(checkuser)) {
                origcount++;
                continue;
            }

            sb.append(String.format("%s;", digits));
        }

        // When adding, the id is appended once at the end. For example, adding 4 to "5;" gives
        // "5;4;" with origcount 1.
        if ((origcount == 0) && badUser) {
            sb.append(String.format("%s;", checkuser));
            origcount++;
        }

        // A removal that matched nothing writes nothing back.
        if (origcount <= 0) {
            RVSLog.logWarning(TAG, String.format("!!! uiAlterUserInBlacklist user=%d add=%s not changed", uuserid, String.valueOf(badUser)));
            return;
        }

        RVSLog.logInfo(TAG, String.format("uiAlterUserInBlacklist user=%d add=%s count=%d", uuserid, String.valueOf(badUser), origcount));
        changeBlacklist(sb);
    }

    //очищае весь списк черный
    public static void uiClearBlacklist() {
        //проверяем, есть ли пользователи в черном списке, если нет, то очищать нечего
        boolean anyusers = false;
        // This checks the in-memory list rather than the DB copy, so nothing is written before a
        // reload has filled the list.
        if (blacklistUsers != null) {
            if (blacklistUsers.size() != 0) {
                anyusers = true;
            }
        }
        if (!anyusers) return;

        // An empty builder writes an empty content string, which reloadBlacklist turns into an
        // empty list.
        StringBuilder sb = new StringBuilder();
        RVSLog.logInfo(TAG, "uiClearBlacklist");
        changeBlacklist(sb);
    }

    //можно ли показывать глобально пункт меню черный список
    public static boolean canShowBlacklistGlobalMenuItem() {
        return false;
    }

    //можно ли показывать глобально пункт меню черный список для заданного пользоваталя
    public static int canShowBlacklistMenuItemForUser(int uuserid) {
        return -1;
    }

    //можно ли показывать пункт меню "пожаловаться" для заданного пользователя
    public static boolean canShowComplaintToUserDialog(int uuserid) {
        if (uuserid <= 0) return false;
        // Returns true only for a positive id that is not the current user's, and only while a
        // complaint URL is configured. The ternary just negates the emptiness test.
        return (uuserid != NClient.currentUserID()) && !(StringEx.isStringEmpty(TalvovanUsedWebLinks.getUrlForComplaint()) ? true : false);
    }

    //можно ли показывать пункт меню "пожаловаться"
    public static boolean canShowComplaintToUserDialog(Element contrElem) {
        if (contrElem == null) return false;
        // Delegates with the element's id, so the same id rules apply.
        return canShowComplaintToUserDialog(contrElem.getId());
    }

    //чтение типов жалоб из БД, если там чего-то нет, то тип жалоб добавляем по умолчанию и из базы строки не считываем
    public static void reloadComplaintTypes() {
        // The fragment is read from the REALTY_URLS system element. The third argument is a
        // default fragment with seven complaint entries, each a name caption and a value type.
        String xmlParseRaw = DB.getSystemElementTagValue("REALTY_URLS", COMPLAINT_TYPES_TAG, "<complaint name=\"Спам\" value=\"spam\" />" +
                                                                                             "<complaint name=\"Злоупотребление\" value=\"abuse\" />" +
                                                                                             "<complaint name=\"Нарушение авторского права\" value=\"inappropriate\" />" +
                                                                                             "<complaint name=\"Мошенничество\" value=\"fraud\" />" +
                                                                                             "<complaint name=\"Нецензурная лексика\" value=\"obscene\" />" +
                                                                                             "<complaint name=\"Торговля запрещёнными товарами УК РФ\" value=\"drugs\" />" +
                                                                                             "<complaint name=\"Другое\" value=\"other\" />");
        SimpleXML xml = new SimpleXML(xmlParseRaw);
        ArrayList<String> comaptionsToAdd = null;
        HashMap<String, String> captionsAndTypesToAdd = null;

        //пока есть тэги в файле читаем строки и заполняем comaptionsToAdd (название типа жалобы) и captionsAndTypesToAdd (название -> тип жалобы)
        while (xml.next()) {
            String currTag = xml.getCurrTag();

            // Only complaint tags are used; any other tag is passed over.
            if ((currTag != null) && currTag.equals("complaint")) {
                String currType = xml.getAttrValue("value", "");
                String currCaption = xml.getAttrValue("name", "");
                // Entries missing either attribute are skipped, so every caption kept has a type.
                if (StringEx.isStringEmpty(currType) || StringEx.isStringEmpty(currCaption)) continue;
                if (comaptionsToAdd == null)
                    comaptionsToAdd = new ArrayList<String>();
                comaptionsToAdd.add(currCaption);

                if (captionsAndTypesToAdd == null)
                    captionsAndTypesToAdd = new HashMap<String, String>();
                captionsAndTypesToAdd.put(currCaption, currType);
            }
        }

        //если вдруг ничего не прочитали, добавляем 1 жалобу по умолчанию
        if ((comaptionsToAdd == null) || (comaptionsToAdd.size() == 0)) {
            comaptionsToAdd = new ArrayList<String>();
            // The map is replaced as well, so the list and the map describe the same single
            // fallback caption.
            captionsAndTypesToAdd = new HashMap<String, String>();
            String defaultCaptionType = "Другое";
            String defaultComplaintType = "other";
            comaptionsToAdd.add(defaultCaptionType);
            captionsAndTypesToAdd.put(defaultCaptionType, defaultComplaintType);
        }

        if (complaintCaptions == null)
            complaintCaptions = new ArrayList<String>();
        // Both structures are cleared and refilled in place rather than reassigned, so any holder
        // of the same reference sees the new contents.
        complaintCaptions.clear();
        complaintCaptions.addAll(comaptionsToAdd);

        if (complaintCaptionsAndTypes == null)
            complaintCaptionsAndTypes = new HashMap<String, String>();
        complaintCaptionsAndTypes.clear();
        complaintCaptionsAndTypes.putAll(captionsAndTypesToAdd);
    }

    //задача для отправки собственно жалобы
    public static class httpPostComplaintTask extends AsyncTaskWithValidate<Void, Void, Void> {
        private AppCompatActivity activity = null;
        private String urlToPost = "";
        private int currentUserId = 0;
        private int badUserId = 0;
        private String complaintType = "";
        private String complaintOwnText = "";
        private String complaintLastUserMessageText = "";
        private String modalJobCaption = "";
        /**
         * An empty value means success. It is set in doInBackground and read in onPostExecute.
         */
        private String errorText = "";

        public httpPostComplaintTask(AppCompatActivity awActivity, String pageUrl, int senderId, int badUserId, String compType, String compOwnText, String compLastMsgText, String modalCaption) {
            super();
            this.activity = awActivity;
            this.urlToPost = pageUrl;
            this.currentUserId = senderId;
            this.badUserId = badUserId;
            this.complaintType = compType;
            this.complaintOwnText = compOwnText;
            this.complaintLastUserMessageText = compLastMsgText;
            this.modalJobCaption = modalCaption;
        }

        @Override
        public boolean isVisualActivityValid() {
            // Used to skip both the send and the toast once the activity is no longer valid.
            return BaseActivity.isActivityValid(activity);
        }

        @Override
        protected void onPreExecute() {
            this.errorText = "";
            //блокируем работу UI: показываем таск
            if ((this.modalJobCaption != null) && (this.modalJobCaption.length() > 0))
                HardJobProgress.modalJobStarted(this.modalJobCaption);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With an invalid activity nothing is sent. onPostExecute then skips the toast but
            // still closes the progress.
            if (!isVisualActivityValid()) return null;
            // A time-based suffix gives each request its own separator.
            final String boundary = "----bimv1.6.0blccc" + System.currentTimeMillis();
            HttpURLConnection urlConnection = null;
            // Summary used only in log lines. For example, sender 10, bad user 20 and type spam
            // give "s=10,b=20,t=spam".
            final String rtlinfo = String.format("s=%d,b=%d,t=%s", this.currentUserId, this.badUserId, this.complaintType);

            try {
                URL urlToConnect = new URL(urlToPost);
                urlConnection = (HttpURLConnection) urlToConnect.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(urlConnection);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream oStream = new DataOutputStream(urlConnection.getOutputStream());
                // Fields go into a HashMap, so their order in the body follows the map's
                // iteration, not insertion order.
                HashMap<String, String> items = new HashMap<String, String>();
                items.put("sender_id", String.valueOf(currentUserId));
                items.put("bad_user_id", String.valueOf(badUserId));
                items.put("complain_type", complaintType);
                String finalStringOfComplaint = complaintOwnText;
                // When a last message is present, it is appended after the user's own text under a
                // label on separate CRLF lines; otherwise the own text is sent alone.
                if (complaintLastUserMessageText.length() > 0) {
                    finalStringOfComplaint = String.format("%s\r\nПоследнее сообщение:\r\n%s", complaintOwnText, complaintLastUserMessageText);
                }
                items.put("complain_text", finalStringOfComplaint);

                // The opening boundary is written once before the loop. Each later field is
                // preceded by CRLF and the boundary, and the closing boundary ends with "--".
                oStream.writeBytes("--" + boundary + "\r\n");
                boolean firstEntry = true;

                for (Map.Entry<String, String> currItem : items.entrySet()) {
                    String currKey = currItem.getKey();
                    String currValue = currItem.getValue();
                    // A null key or value is skipped without writing a separator.
                    if ((currKey == null) || (currValue == null)) continue;

                    if (!firstEntry)
                        oStream.writeBytes("\r\n--" + boundary + "\r\n");
                    oStream.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"" + "\r\n\r\n", currKey));
                    // Values are written as UTF-8 bytes, while the ASCII part headers go through
                    // writeBytes.
                    byte[] bytes2Write = StringEx.getUTF8Bytes(currValue + "\r\n");
                    oStream.write(bytes2Write, 0, bytes2Write.length);
                    firstEntry = false;
                }

                oStream.writeBytes("\r\n--" + boundary + "--\r\n");
                oStream.flush();
                oStream.close();

                // Only HTTP 200 counts as success. Any other code sets a connection error message
                // and logs the response headers.
                int responseCode = urlConnection.getResponseCode();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorText = "Ошибка соединения с сервером";
                    RVSLog.logError(TAG, String.format("error code=%d info=%s url=%s", responseCode, rtlinfo, this.urlToPost));
                    RVSLog.logHeaders(urlConnection);
                    return null;
                }
            }
            catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("exception sending %s url=%s", rtlinfo, this.urlToPost), e);
                // Exceptions, including failed connections, set a send-error message with a suffix
                // taken from NClient.invalidateNetErrorText.
                errorText = "Ошибка отправки жалобы" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            try {
                if (isVisualActivityValid()) {
                    String msgToShowInToast = "Отправка жалобы прошла успешно";
                    // The success text is shown unless errorText is non-empty.
                    if (errorText != null && !(errorText.length() == 0))
                        msgToShowInToast = errorText;
                    Toast.makeText(activity, msgToShowInToast, Toast.LENGTH_LONG).show();
                }
            } finally {
                // Progress is closed in finally, so a failing toast still unblocks the UI.
                HardJobProgress.modalJobDone();
            }
        }
    }

    //вызвать собственно отсылку жалобы на сервер
    public static void doSendComplaint(Spinner complaintTypeSpinner, EditText ownTextEditText, CheckBox addLastMessegeFromUserCheckBox, Element badUserElem, AppCompatActivity activity) {
        String errorText = null;
        AppCompatActivity awActivity = activity;

        try {
            // Each check below sets errorText and returns. The finally block then shows that text
            // and leaves the dialog open; a run without errorText closes it.
            String sendComplaintUrl = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlForComplaint());

            if (StringEx.isStringEmpty(sendComplaintUrl)) {
                errorText = "Нет ссылки для отправки жалобы";
                return;
            }

            String chosenCaption = null; //выбранный в списке спинере текст типа жалобы
            // Spinner positions match complaintCaptions because the dialog's adapter was filled
            // from it. A position of -1 or one out of range gives no caption.
            int selPosition = complaintTypeSpinner.getSelectedItemPosition();

            if ((selPosition >= 0) && (complaintCaptions != null) && (selPosition < complaintCaptions.size()))
                chosenCaption = complaintCaptions.get(selPosition);
            if (chosenCaption == null) {
                errorText = "Не удалось получить тип жалобы";
                return;
            }

            // Looks up the server type for the caption. Under the default list, the caption paired
            // with value "spam" maps to "spam".
            String complaintType = complaintCaptionsAndTypes.get(chosenCaption);

            if (complaintType == null) {
                errorText = "Не удалось получить тип жалобы";
                return;
            }

            String currOwnText = "";

            if (ownTextEditText != null) {
                currOwnText = ownTextEditText.getText().toString();
            }

            String lastMessageFromUser = "";
            //если установлен чекбокс об отправке вместе с жалобой последнего сообщения, тянем его из БД и обрезаем, если слишком длинное
            if ((addLastMessegeFromUserCheckBox != null) && (addLastMessegeFromUserCheckBox.isChecked())) {
                // The reported user's last message is taken from the MSGS table by that user's id.
                lastMessageFromUser = Tables.MSGS.getLastMsgFromUser(badUserElem.getId());

                // Long messages keep only their first 300 characters; for example, a 450-character
                // message is cut to 300.
                if (lastMessageFromUser.length() > BAD_USER_LAST_MESSAGE_MAX_LENGTH) {
                    lastMessageFromUser = lastMessageFromUser.substring(0, BAD_USER_LAST_MESSAGE_MAX_LENGTH);
                }
            }

            //по нажатию кнопки запускаем отправку жалобы на сервер
            new httpPostComplaintTask(awActivity, sendComplaintUrl, NClient.currentUserID(), badUserElem.getId(), complaintType, currOwnText, lastMessageFromUser, "Идет отправка жалобы...").execute();
        } finally {
            if (!StringEx.isStringEmpty(errorText)) {
                RVSLog.logError(TAG, String.format("showAddComplaintToUserDialog error=%s", errorText));
                Toast.makeText(awActivity, errorText, Toast.LENGTH_LONG).show();
            }
            else {
                // Only without an error are the keyboard hidden and the dialog dismissed and
                // forgotten.
                BaseActivity.hideSoftKeyboard(activity, ownTextEditText);
                BaseActivity.dismissDialog(addComplaintToUserDialog);
                addComplaintToUserDialog = null;
            }
        }
    }

    //диалог для отправки жалобы на пользователя. состоит из спинера с типами жалоб, поля для ввода произвольного текста, чекбокса и 2 кнопок внизу
    public static void showAddComplaintToUserDialog(AppCompatActivity activity, Element baduserElem) {
        try {
            // Any earlier dialog is closed first, so at most one is tracked in
            // addComplaintToUserDialog.
            BaseActivity.dismissDialog(addComplaintToUserDialog);
            addComplaintToUserDialog = null;

            if ((activity == null) || (baduserElem == null)) {
                RVSLog.logError(TAG, "showAddComplaintToUserDialog no context or bad user");
                return;
            }

            RelativeLayout addcomplaintuserdiallayout = (RelativeLayout) BaseActivity.getOwnLayoutInflater(activity).inflate(R.layout.add_complaint_to_user_dialog_layout, null);
            addComplaintToUserDialog = DialogUtils.createDialog(activity, addcomplaintuserdiallayout);
            // The title is removed so the inflated caption section acts as the header.
            addComplaintToUserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Sizes are derived from the contacts name size: medium for the message input, and a
            // smaller size for captions, spinner rows and the checkbox.
            textSizeInSp = FontController.getDefTextSizeInSPMedium((int) FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
            int captionTextSizeInSP = FontController.getDefTextSizeInSPSmall((int)textSizeInSp);

            LinearLayout addcompltousdiaboxcaptionpart = (LinearLayout) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogTopPart);
            // Four nine-patch backgrounds frame the dialog: top edge, caption, middle and bottom.
            // The casts require these resources to be nine-patches.
            OldCompat.setBackground(addcompltousdiaboxcaptionpart, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_top));

            int captionbottompadding = FontController.getPixelsFromDP(15.0f, activity);
            LinearLayout addcompltousdiaboxcaption = (LinearLayout) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogCaptionLayout);
            OldCompat.setBackground(addcompltousdiaboxcaption, (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_top_content));
            addcompltousdiaboxcaption.setPadding(0, 0, 0, captionbottompadding);

            int commonleftrightpadding = FontController.getPixelsFromDP(10.0f, activity);

            //средняя часть диалога
            LinearLayout addcompltousdiaboxcentral = (LinearLayout) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogMiddlePart);
            OldCompat.setBackground(addcompltousdiaboxcentral, (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_bottom_content));
            addcompltousdiaboxcentral.setPadding(commonleftrightpadding, 0, commonleftrightpadding, 0);
            LinearLayout addcompltousdiaboxbottom = (LinearLayout) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogBottomPart);
            OldCompat.setBackground(addcompltousdiaboxbottom, (NinePatchDrawable) ResImages.safeGetDrawableFromResById(activity, R.mipmap.login_bottom));

            // Complaint types are reloaded on each show, then copied so the adapter holds its own
            // list.
            reloadComplaintTypes();
            final ArrayList<String> dataList = new ArrayList<>();

            if (complaintCaptions != null) {
                dataList.addAll(complaintCaptions);
            }

            //cпинер с типами жалоб
            final int spinnerViewsPadding = FontController.getPixelsFromDP(5.0f, activity);
            // Both the closed view and the dropdown rows are restyled with a white background, the
            // default typeface, caption text size and black text.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, dataList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    if (v == null) {
                        return convertView;
                    }

                    TextView tv = (TextView) v;
                    tv.setBackgroundColor(Color.WHITE);
                    FontController.setDefaultTypefaceToView(tv, activity);
                    // Top, left and bottom padding are set, and the view's own right padding is
                    // kept.
                    tv.setPadding(spinnerViewsPadding, spinnerViewsPadding, tv.getPaddingRight(), spinnerViewsPadding);
                    FontController.setTextSizeToView(tv, captionTextSizeInSP);

                    if ((position >= 0) && (position < dataList.size()))
                        tv.setText(dataList.get(position));
                    tv.setTextColor(Color.parseColor("#000000"));
                    return tv;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Passing null instead of convertView makes the base adapter build a fresh
                    // dropdown row here rather than reuse one.
                    View v = super.getDropDownView(position, null, parent);

                    if (v == null) {
                        return convertView;
                    }

                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.WHITE);
                    FontController.setDefaultTypefaceToView(tv, activity);
                    tv.setPadding(spinnerViewsPadding, spinnerViewsPadding, tv.getPaddingRight(), spinnerViewsPadding);
                    FontController.setTextSizeToView(tv, captionTextSizeInSP);

                    if ((position >= 0) && (position < dataList.size()))
                        tv.setText(dataList.get(position));
                    tv.setTextColor(Color.parseColor("#000000"));
                    return v;
                }
            };

            final LinearLayout addComltToUsDia_SpinnLayout = (LinearLayout) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogSpinnerLayout);
            final Spinner addComltToUsDia_ComplaintTypesSpinner = (Spinner) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogTypesSpinner);
            addComltToUsDia_ComplaintTypesSpinner.setAdapter(adapter);
            // The first entry is preselected; reloadComplaintTypes leaves at least one caption, so
            // a valid position exists.
            addComltToUsDia_ComplaintTypesSpinner.setSelection(0);

            // Taps on the arrow image or on the spinner's surrounding layout open the dropdown
            // through performClick.
            View.OnClickListener toggleListDropDown = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addComltToUsDia_ComplaintTypesSpinner != null) {
                        addComltToUsDia_ComplaintTypesSpinner.performClick();
                    }
                }
            };

            ImageView addComltToUsDia_GroupSpinner_DropdownImage = (ImageView) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogGroupSpinnerDropdownImage);
            if (addComltToUsDia_GroupSpinner_DropdownImage != null) {
                addComltToUsDia_GroupSpinner_DropdownImage.setOnClickListener(toggleListDropDown);
            }

            if (addComltToUsDia_SpinnLayout != null) {
                addComltToUsDia_SpinnLayout.setOnClickListener(toggleListDropDown);
            }

            // middleOperations
            final TextView representLookfroralCaption = (TextView) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogCaptionText);
            FontController.setFontToChild(representLookfroralCaption, activity);
            representLookfroralCaption.setSingleLine(true);
            representLookfroralCaption.setEllipsize(TextUtils.TruncateAt.END);
            // The header shows the reported user's display name with a suffix, kept to one line
            // with an ellipsis.
            representLookfroralCaption.setText(String.format("%s - жалоба", baduserElem.getViewName()));

            TextView addcompltousdiagtypecaption = (TextView) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogTypeCaptionText);
            FontController.setFontToChild(addcompltousdiagtypecaption, activity, (float) captionTextSizeInSP);
            TextView addcompltousdiagowncaption = (TextView) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogOwnMessageCaptionText);
            FontController.setFontToChild(addcompltousdiagowncaption, activity, (float) captionTextSizeInSP);

            final EditText addComltToUsDia_OwnMessageEditText = (EditText) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogOwnMessageEditText);
            FontController.setFontToChild(addComltToUsDia_OwnMessageEditText, activity, textSizeInSp);
            OldCompat.setBackground(addComltToUsDia_OwnMessageEditText, null);
            addComltToUsDia_OwnMessageEditText.setText("");

            OldCompat.setBackground(addComltToUsDia_OwnMessageEditText, (NinePatchDrawable)ResImages.safeGetDrawableFromResById(activity, R.drawable.msg_bg_in));
            final String msgHintToUser = "Дополнительная информация о причине отправки жалобы на пользователя (необязательно)";
            addComltToUsDia_OwnMessageEditText.setHint(msgHintToUser);
            //через чекбокс решаем, посылать последнее сообщение от хулигана или нет
            final CheckBox addComltToUsDia_LastMessageFromUserCheckBox = (CheckBox) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserAddLastMessageCheckBox);
            FontController.setDefaultTypefaceToView(addComltToUsDia_LastMessageFromUserCheckBox, activity);
            FontController.setTextSizeToView(addComltToUsDia_LastMessageFromUserCheckBox, (float) captionTextSizeInSP);
            // The checkbox starts checked, so by default the last message is included in the
            // complaint.
            addComltToUsDia_LastMessageFromUserCheckBox.setChecked(true);
            // bottomOperations
            final ImageButton addComltToUsDia_btnOk = (ImageButton) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogBtnOk);
            final ImageButton addComltToUsDia_btnCancel = (ImageButton) addcomplaintuserdiallayout.findViewById(R.id.addComplaintToUserDialogBtnCancel);
            // Cancel hides the keyboard and closes the dialog without sending anything.
            addComltToUsDia_btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.hideSoftKeyboard(activity, addComltToUsDia_OwnMessageEditText);
                    BaseActivity.dismissDialog(addComplaintToUserDialog);
                    addComplaintToUserDialog = null;
                }
            });

            final AppCompatActivity awActivity = activity;
            //при нажатии кнопки "ок" проверяем, есть ли хулиган в черном списке. если нет, предлагаем пользователю добавить его туда.
            //на случай, если пользователь откажется или уже есть в blacklist, переходим к работе по отсылке жалобы
            addComltToUsDia_btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isUserInBlacklist decides whether a confirmation appears. A result of 2 adds
                    // the user through uiAlterUserInBlacklist before sending; any other result
                    // just sends.
                    if (!isUserInBlacklist(baduserElem.getId())) {
                        DialogInfo di = new DialogInfo("Жалоба", "Добавить пользователя в \"черный список\"?", 2, -3);
                        DialogActivity.showDialogForActivity(awActivity, di, new DialogInfo.IDialogResult() {
                            @Override
                            public void onDialogResult(DialogInfo dinfo, int dialogResult) {
                                if (dialogResult == 2) {
                                    uiAlterUserInBlacklist(baduserElem.getId(), true); //добавляем пользователя в черный список
                                }
                                doSendComplaint(addComltToUsDia_ComplaintTypesSpinner, addComltToUsDia_OwnMessageEditText, addComltToUsDia_LastMessageFromUserCheckBox, baduserElem, awActivity);
                            }
                        }, false);
                    }
                    else doSendComplaint(addComltToUsDia_ComplaintTypesSpinner, addComltToUsDia_OwnMessageEditText, addComltToUsDia_LastMessageFromUserCheckBox, baduserElem, awActivity);
                }
            });

            //прозрачный фон окна, окно на всю ширину
            Window window = addComplaintToUserDialog.getWindow();
            // The transparent window background lets the nine-patch edges show, and the window
            // width matches its parent.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addComplaintToUserDialog.show();
        }
        catch (Exception e) {
            // A failure while building the dialog is only logged; no toast is shown.
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "showAddComplaintToUserDialog exception");
        }
    }
}
