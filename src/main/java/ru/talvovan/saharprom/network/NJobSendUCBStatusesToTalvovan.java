/*
 * Gathers pending UCB status rows from the local database into one JSON object and posts it as the
 * form field notifications to a web endpoint, leaving the outcome in errorCode. activate sends
 * whatever text is in jsonToSend, such as the JSON built by prepareJsonWithUCBStatuses, which
 * returns it together with the ids of the rows it covers, or null when no rows are pending.
 * activate builds the multipart request and turns URL, HTTP and exception failures into negative
 * codes. It leaves 0 only when parseResponse finds status true. The base activate runs after every
 * path, whether it succeeded or not.
 */
package ru.talvovan.saharprom.network;

import android.database.Cursor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

public class NJobSendUCBStatusesToTalvovan extends NJob {

    /**
     * Numeric status codes as stored in column 5 of the pending rows; codesAndStatuses pairs each
     * code with its string name.
     */
    public static final int UCB_STATUS_READ_CODE = 1;
    public static final int UCB_STATUS_ACCEPT_CODE = 2;
    public static final int UCB_STATUS_DECLINE_CODE = 3;

    //по какой-то причине здесь ignore=-42, а не = -1, 0 какой-то
    public static final int UCB_STATUS_IGNORE_CODE = -42;

    public final static String UCB_STATUS_READ = "read";
    public final static String UCB_STATUS_IGNORE = "ignore";
    public final static String UCB_STATUS_ACCEPT = "accept";
    public final static String UCB_STATUS_DECLINE = "decline";

    /**
     * Every error code is negative, so 0 in errorCode can mean the server accepted the statuses.
     * Each value is set by exactly one failure branch of activate or parseResponse.
     */
    public final static int ERROR_NO_URL = -100;
    public final static int ERROR_BAD_HTTP_RESPONSE_CODE = -200;
    public final static int ERROR_NO_JSON_RESPONSE_CODE = -300;
    public final static int ERROR_WRONG_RESPONSE_FORMAT_CODE = -400;
    public final static int ERROR_STATUS_FALSE_IN_RESPONSE_CODE = -500;
    public final static int ERROR_GLOBAL_HTTP_EXCEPT = -900;

    public final static String TAG = "NJSUSTB";

    //мапка для поиска строкового аналога статуса в бд по коду этого статуса
    private static HashMap<Integer, String> codesAndStatuses;


    /**
     * Fills the code-to-name map on the first call only; later calls see a non-null map and return
     * at once.
     */
    private static void initCodesAndStatuses(){
        if (codesAndStatuses == null){
            codesAndStatuses = new HashMap<>();
            codesAndStatuses.put(UCB_STATUS_ACCEPT_CODE, UCB_STATUS_ACCEPT);
            codesAndStatuses.put(UCB_STATUS_DECLINE_CODE, UCB_STATUS_DECLINE);
            codesAndStatuses.put(UCB_STATUS_IGNORE_CODE, UCB_STATUS_IGNORE);
            codesAndStatuses.put(UCB_STATUS_READ_CODE, UCB_STATUS_READ);
        }
    }

    /**
     * Result of prepareJsonWithUCBStatuses: the JSON text plus the ids of the database rows it was
     * built from. incrIds stays null until the first id is added, and being a set it holds a
     * repeated id only once.
     */
    public static class UCBIncrIdsAndJson{
        public HashSet<Integer> incrIds = null;
        public String json = null;

        public void addIncrId(int id){
            if (incrIds == null)
                incrIds = new HashSet<>();
            incrIds.add(id);
        }
    }

    /**
     * Builds one JSON object from all rows of the pending-for-send query, using column 3 as the
     * key and the integer in column 5 as the value, and collects column 0 as ids. Example: rows
     * (7, "a", 2) and (9, "b", 3) give {"a":2,"b":3} and ids {7, 9}. Returns null when the query
     * yields no rows, so a non-null result always has both json and incrIds set.
     */
    public static UCBIncrIdsAndJson prepareJsonWithUCBStatuses(){
        UCBIncrIdsAndJson result = new UCBIncrIdsAndJson();
        initCodesAndStatuses();

        final StringBuilder sb = new StringBuilder();
        int cnProcessed = 0;
        Cursor cursor = null;
        try {
            cursor = DB.makeRawQuery(Tables.UCBMSG.getAllForSend());
            if (cursor != null && cursor.moveToFirst()){
                do {
                    int idUCB = cursor.getInt(0);
                    String keyStr = cursor.getString(3);
                    int statInt = cursor.getInt(5);

                    // The first row opens the object and every later row is preceded by a comma,
                    // so no separator trails.
                    if (cnProcessed == 0)
                        sb.append("{");
                    else
                        sb.append(",");
                    sb.append(String.format("\"%s\":%d", keyStr, statInt));

                    result.addIncrId(idUCB);
                    cnProcessed++;
                }while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when reading a row throws; the exception then propagates
            // and no result is returned.
            if (cursor != null)
                cursor.close();
        }

        // An empty query gives null rather than "{}", so callers can tell there is nothing to
        // send.
        if (cnProcessed == 0)
            return null;

        sb.append("}");
        result.json = sb.toString();

        return result;
    }

    /**
     * Read by activate; when null or empty, activate sends nothing and leaves errorCode as it was.
     */
    public String jsonToSend = null;


    @Override
    public void activate(NClient nClient) throws IOException, NException, InterruptedException {
        try {
            if (jsonToSend == null || jsonToSend.length() == 0)
                return;
            // An empty prepared URL sets ERROR_NO_URL and returns; the finally block still runs
            // the base activate.
            String urlRequest = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlForChangeNotificationState());
            if (StringEx.strIsEmpty(urlRequest)) {
                errorCode = ERROR_NO_URL;
                return;
            }

            try {
                //подключение к серверу, отправка json как multipart/form-data
                URL url = new URL(urlRequest);
                HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(httpUrlConnection);
                httpUrlConnection.setDoOutput(true);
                // Redirects are not followed, so a 3xx answer falls into the non-200 branch below.
                httpUrlConnection.setInstanceFollowRedirects(false);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setUseCaches(false);
                final String START_BOUNDARY_MARK = "--";

                // The current time in milliseconds is appended so each request gets a fresh
                // boundary; the Content-Type header must name exactly this string, without the
                // leading dashes used in the body.
                final String MY_BOUNDARY_PART = "----bimv1.6.0njsustb" + System.currentTimeMillis();

                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MY_BOUNDARY_PART);

                DataOutputStream dos = new DataOutputStream( httpUrlConnection.getOutputStream() );

                // Body layout: the opening boundary line, the part header for the single field
                // notifications, a blank line, the JSON, then the closing boundary with trailing
                // dashes.
                dos.writeBytes(START_BOUNDARY_MARK + MY_BOUNDARY_PART + "\r\n");
                final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=\"notifications\"\r\n";
                dos.writeBytes(CONTENT_DISPOSITION + "\r\n");
                dos.writeBytes(jsonToSend + "\r\n");
                dos.writeBytes("\r\n" + START_BOUNDARY_MARK + MY_BOUNDARY_PART + START_BOUNDARY_MARK + "\r\n");
                dos.flush();
                dos.close();

                // Any status other than 200, including other 2xx codes, counts as failure, and the
                // response headers are logged.
                int httpResponseCode = httpUrlConnection.getResponseCode();
                if ( httpResponseCode != 200 ) {
                    errorCode = ERROR_BAD_HTTP_RESPONSE_CODE;
                    RVSLog.logError(TAG, String.format("error code=%d url=%s", httpResponseCode, urlRequest));
                    RVSLog.logHeaders(httpUrlConnection);
                    return;
                }

                //это что получено в ответ от сервера
                String responseText = StringEx.readStream(httpUrlConnection.getInputStream());
                if (responseText == null || responseText.length() == 0) {
                    errorCode = ERROR_NO_JSON_RESPONSE_CODE;
                    RVSLog.logError(TAG, String.format("error url=%s empty json", urlRequest));
                    return;
                }
                // parseResponse decides between 0 and the two response-format error codes.
                errorCode = parseResponse(responseText);
                return;

            } catch (Exception e) {
                // Any exception while connecting, writing or reading, including a malformed URL,
                // maps to this one code and is logged with the URL.
                errorCode = ERROR_GLOBAL_HTTP_EXCEPT;
                RVSLog.logError(TAG, String.format("except sending json to %s", urlRequest), e);
                return;
            }

        } finally {
            //обновлять данные нужно в любом случае, даже если в errorCode пусто. он не для этого
            super.activate(nClient);
        }
    }

    /**
     * В результате ответа ожидается такой json {"status": true},
     * если в нем не будет status:true то считаем что что-то пошло не так, и не удаляем записи с
     * отосланными статусами
     * @param responseText ответ от стороннего сервера в виде JSON строки
     * @return код ошибки, в результате которой нельзя удалить данные с апдейтами статусов с сервера, иначе 0
     */
    private int parseResponse(String responseText) {

        try {
            JSONObject jsonObj = JsonEx.getJsonObjectFromStr(responseText);
            if_json:
            {
                // Only a boolean status equal to true gives 0; a missing key reads as false.
                if ( JsonEx.getBoolean(jsonObj, "status", false) )
                    return 0;
                try {
                    // When status is not true, any errors object is logged as a warning; a failure
                    // while logging it does not change the returned code.
                    JSONObject jsonErrors = JsonEx.getJSONObjectDef(jsonObj, "errors", null);
                    if (jsonErrors != null)
                        RVSLog.logWarning(TAG, jsonErrors.toString());
                } catch (Exception e){
                    RVSLog.logError(TAG, String.format("except parseResponse %s", responseText));
                }
            }
            return ERROR_STATUS_FALSE_IN_RESPONSE_CODE;
        } catch (Exception e) {
            RVSLog.logError(TAG, String.format("except parseResponse %s", responseText));
            // Reached when getting the JSON object or the status throws, which keeps unreadable
            // text apart from a readable answer whose status is false.
            return ERROR_WRONG_RESPONSE_FORMAT_CODE;
        }
    }
}
