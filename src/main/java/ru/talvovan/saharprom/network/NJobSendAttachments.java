package ru.talvovan.saharprom.network;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

/**
 * Задача отправки сообщений с прикрепленными файлами - изображениями
 */
public class NJobSendAttachments extends NJobOnlineSend {
    private final String dwTAG = "SEND_ATTACH";
    /** в сообщении сначала все делается локально и файлы кешируюся в контексте
     текста данный текст в сообщении  потоп надо в дата буфере везде заменить
     на серверные ссылки
     */
    private String messageText = null;
    /** получиное значение кода ответа от сервера
     */
    public int lastHTTPResponse = 0;
    /**
     * Response message of the last non-200 upload reply; empty otherwise.
     */
    public String lastHTTPError = "";
    /**
     * Set for a missing image row, a non-200 code or an exception during upload.
     */
    public String lastOtherError = "";

    public NJobSendAttachments() {
        super();
    }

    public NJobSendAttachments(int msgType, int objID) {
        super(msgType, objID);
    }

    /**
     * Null until activate extracts it; afterwards it holds the text, with local links replaced
     * when all uploads succeeded.
     */
    public String getMessageText() {
        return messageText;
    }

    /** извлекает из сообщения его текст
     */
    private void extractMessageText() throws EOFException, UnsupportedEncodingException {
        // Only an exact type 4 or the mark type is read; any other type leaves messageText null,
        // so the link scan returns 0 and no rewrite happens. For type 4 the text follows the size
        // field and the 24-byte header; the mark text is a sized text at a fixed offset.
        if (getMsgType() == 4) {
            RVSBuf inBuf = getSendBuf();
            inBuf.setPosition(1);
            int lDataSize = inBuf.readInt();
            inBuf.skip(24);  // пропускаем шесть полей заголовка
            messageText = inBuf.readText(lDataSize - 24);
        } else if (getMsgType() == MarksSubscriber.getMarkMsgType()){
            // текст пометки читается по фиксированному смещению в буфере
            RVSBuf inBuf = getSendBuf();
            inBuf.setPosition(63);
            messageText = inBuf.readSizedText();
        }
    }

    /**
     *  записывает в сообщение изменения текста
     * @throws UnsupportedEncodingException
     * @throws EOFException
     */
    private void replaceMessageText() throws UnsupportedEncodingException, EOFException {
        // Base type 4 rewrites the text right after the header and lets endWriteSizedBuf recompute
        // the size at offset 1; the mark type rewrites its sized text in place and then refreshes
        // the overall size.
        if (getBaseMsgType() == 4) {
            RVSBuf outBuf = getSendBuf();
//          вот тут нужно перезаписать с messageText
            outBuf.setPosition(1);
            //отметка о том что началась переписзывание структуры
            outBuf.beginWriteSizedBuf();
            // пропускаем заголовок
            outBuf.skip(24);
            outBuf.writeText(messageText);
            //отметка о том что закончена переписывание структуры подправит размеры
            outBuf.endWriteSizedBuf();
        } else  if (getMsgType() == MarksSubscriber.getMarkMsgType()) {
            RVSBuf outBuf = getSendBuf();
            outBuf.reWriteSizedText(63, messageText);
            outBuf.reWriteRVSAllSize();
        }
    }

    @Override
    public void activate(NClient client) throws IOException, NException, InterruptedException {
        // The size is closed first so that extractMessageText reads the real data size.
        sendBuf.endWriteSizedBuf();
        extractMessageText();
        int countLocalLinks = doCheckAndDetermineLocalUrls();
        // Rewriting happens only when at least one link was found; a failed upload makes the scan
        // return 0, so the buffer is left as it was.
        if (countLocalLinks > 0) replaceMessageText();
        // errorCode -19 from a failed upload stops the send here; the rewind is needed because the
        // rewrite leaves the buffer positioned after the text.
        if (errorCode == 0) {
            sendBuf.setPosition(0);
            super.activate(client);
        }
    }

    private int doCheckAndDetermineLocalUrls() {
        int res = 0;
        if (messageText == null) return res;
        String urlSendPic = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlSendFiles());
        HashMap<String, String> repl = new HashMap<>();
        StringEx.SimpleParse2 sp2 = new StringEx.SimpleParse2(messageText);
        while (!sp2.eof()) {
            sp2.cutBefore("localbuf://");
            if (sp2.eof()) break;
            String sglob = sp2.cutBefore("/");
            // A prefix followed directly by a slash yields an empty id and is not counted.
            if (sglob != null && !sglob.isEmpty()) {
                sglob = "localbuf://" + sglob+"/";//проверим, есть ли в хранилище это значение
                res++;
                String sglobServerRepl = uploadAndGetUrl(sglob, urlSendPic);
                if (StringEx.strIsEmpty(sglobServerRepl)){
                    errorCode = -19;
                    return 0;
                }else{
                    repl.put(sglob, sglobServerRepl);
                }
            }
        }
        //произведем замены
        Set<Map.Entry<String, String>> rs = repl.entrySet();
        for (Map.Entry<String, String> entry : rs) {
            // Every occurrence of each link in the text is replaced.
            messageText = messageText.replaceAll(entry.getKey(), entry.getValue());
        }
        return res;
    }

    /**
     * возвращает серверный URL для локального url или null если такого нет
     * @return null - если такого url не найдено
     */
    private String dbGetServerUrl(String sLocalUrl){
        // Column 1 of the first matching row is the server URL; null when no row matches.
        String sqlReq = Tables.SEND_ATTACHMENTS.getSQLSelectOne(sLocalUrl);
        Cursor cur = null;
        try {
            cur = DB.makeRawQuery(sqlReq);
            if (cur!=null && cur.moveToFirst()){
                String sres = cur.getString(1);
                return sres;
            }
        }finally {
            if (cur!=null) cur.close();
        }
        return null;
    }

    @Override
    public void saveExtra(HashMap<String, String> values) {
        super.saveExtra(values);
        values.put("job_mode", "attachments");// пометка задачи о режиме
    }

    /**
     * проверяет нне загружено ли это изображение на сервер и если нет - загружет его и возвращает серверный URL
     * @param sLocalUrl - локальный адрес изображения
     * @param urlSendPic - адрес сервера куда посылаются изображения
     * @return серверный URL или null
     */
    private String uploadAndGetUrl(String sLocalUrl, String urlSendPic){
        // Errors are reset so they describe only this link.
        lastHTTPResponse = 0;
        lastHTTPError = "";
        lastOtherError = "";

        String sqlReq = Tables.SEND_ATTACHMENTS.getSQLSelectOne(sLocalUrl);
        Cursor cur = null;
        try {
            cur = DB.makeRawQuery(sqlReq);
            if (cur!=null && cur.moveToFirst()){
                String sres = cur.getString(1);
                // A non-empty stored URL means the image was already uploaded and is reused
                // without a request.
                if (!StringEx.strIsEmpty(sres)){
                    return sres;
                }
                // Column 2 holds the image bytes and column 3 its type string, which becomes the
                // part's content type.
                byte[] farr = cur.getBlob(2);
                String sexp = cur.getString(3);
                sres = uploadDataAndGetUrl(urlSendPic, sexp, farr);
//                сохранить результат серверный URL или сообщение об ошибке
                String errDescr = lastHTTPError;
                // On failure the stored description falls back from the HTTP message to the other
                // error text, and then to a fixed generic text; on success it stays the empty HTTP
                // error.
                if (StringEx.strIsEmpty(sres)){
                    if (StringEx.strIsEmpty(errDescr))
                        errDescr = lastOtherError;
                    if (StringEx.strIsEmpty(errDescr))
                        errDescr = "Неизвестная ошибка";
                }
                // The row is updated on success and failure alike, with the URL or null, the
                // response code and the description.
                Tables.SEND_ATTACHMENTS.update( sLocalUrl, sres, lastHTTPResponse, errDescr);
                return sres;
            }else{
                // A missing row is reported as null, which the caller turns into errorCode -19.
                lastOtherError = "изображение отсутствует в базе";
                RVSLog.logError( dwTAG, lastOtherError+ " "+sLocalUrl);
                return null;
            }
        }finally {
            if (cur!=null) cur.close();
        }
    }

    /**
     * реально загружает данные.
     * @param sendFileUrl - адрес сервера для отправки файлов
     * @param sexp - расширение
     * @param data - данные
     * @return - null вслучае ошибок иначе - url загруженных данных
     *           смотри также lastHTTPResponse, lastHTTPError, lastOtherError
     */
    private String uploadDataAndGetUrl(String sendFileUrl, String sexp, byte[] data){
        String retUrl = "";

        lastHTTPResponse = 0;
        lastHTTPError = "";
        lastOtherError = "";

        try {
            // The timestamp suffix makes the boundary differ for each request.
            String boundary = "----bimv1.6.0afdtre" + System.currentTimeMillis();
            String contentType = "multipart/form-data; boundary=" + boundary;


            URL url = new URL(sendFileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            UrlConnectionUtils.addUserAgentToUrlConnection(conn);
            conn.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply counts as a failure below.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + boundary + "\r\n");
            ApplicationCustom.getAppContext().getContentResolver();
            String extension = "";
            // The extension is the type with any image/ prefix removed: image/png gives
            // photo_0.png, and a null or empty result gives photo_0.jpg.
            if (sexp != null) {
                int indx = sexp.indexOf("image/");
                if (indx<0)
                    extension = sexp;
                else
                    extension = sexp.replace("image/", "");
            }
            String sImageName = String.format("photo_0.%s", extension.length()==0?"jpg":extension);
            String descx = String.format("Content-Disposition: form-data; name=\"file0\"; filename=\"%s\"\r\n", sImageName);
            dos.writeBytes(descx);
            dos.writeBytes(String.format("Content-Type: %s\r\n\r\n", sexp));
            dos.write(data);
            // The closing boundary ends the single-part body.
            dos.writeBytes("\r\n--" + boundary + "--\r\n");
            dos.flush();
            dos.close();
            // Получение кода ответа
            lastHTTPResponse = conn.getResponseCode();

            // Any code other than 200 counts as failure; the headers are logged for diagnosis.
            if (lastHTTPResponse != 200) {
                lastHTTPError = conn.getResponseMessage();
                lastOtherError = "неправильный код ответа = "+String.valueOf(lastHTTPResponse);
                RVSLog.logError(dwTAG,String.format("sending images error url=%s error=%s response=%s", sendFileUrl, lastHTTPError, lastHTTPResponse));
                RVSLog.logHeaders(conn);
            } else {

                String sjson = StringEx.readStream(conn.getInputStream());
                JSONObject jobj = new JSONObject(sjson);
                HashMap<String, String> retmap = new  HashMap<>();
                // The reply is flattened into path-style keys such as files[0].full, so nested
                // values can be read from one map.
                JsonEx.fillExpandedJson(null, jobj, retmap);
                int status = JsonEx.intValue(retmap, "status");
                retUrl = JsonEx.strValue(retmap, "files[0].full", null);
                // Success needs status 0 and a non-empty URL for the first file.
                if (status == 0 && !StringEx.strIsEmpty(retUrl)) {
                    return retUrl;
                }else{
                    //выясним ошибки
                    StringBuilder sbErr = new StringBuilder();
                    // Values of every key containing "error" are joined with commas. They go only
                    // to the log, so the caller sees empty error fields and falls back to its
                    // generic text.
                    for (HashMap.Entry<String, String> err : retmap.entrySet()) {
                        if (!err.getKey().contains("error")) {
                            continue;
                        }
                        if (sbErr.length() > 0) sbErr.append(", ");
                        sbErr.append(err.getValue());
                    }
                    String serverErrors = sbErr.toString();
                    if (StringEx.strIsEmpty(serverErrors)) {
                        serverErrors = "Неизвестная ошибка";
                    }
                    RVSLog.logError(dwTAG, String.format("sending images error = %s url=%s", serverErrors, sendFileUrl));
                    RVSLog.logError(dwTAG, String.format("sending images response with error = %s", sjson));
                }
            }
        } catch (IOException ex) {
            RVSLog.logExceptStackTrace(ex);
            RVSLog.logError(dwTAG,String.format("sending images ioexception post urlimg=%s", sendFileUrl), ex);
            lastOtherError = "ошибка при отправке изображений на сервер";
        }catch ( Exception ex2){
            RVSLog.logExceptStackTrace(ex2);
            RVSLog.logError(dwTAG,String.format("exception sending post urlimg=%s", sendFileUrl), ex2);
            lastOtherError = "ошибка при отправке изображений на сервер";
        }
        // Every failure path ends here with null.
        return null;
    }

    public static boolean canAndNeedUseThis(int msgType, String sMsgText){
        if (sMsgText==null) {
            return false;
        }
        if  (msgType != 4 &&  msgType != MarksSubscriber.getMarkMsgType()) {
            return false;
        }
        return sMsgText.contains("localbuf://");
    }
}
