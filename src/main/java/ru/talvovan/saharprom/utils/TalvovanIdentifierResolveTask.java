/*
 * Resolves an identifier given as a URL postfix into a catalog element off the UI thread, then
 * opens that element's info screen. doInBackground sends a GET to the configured resolve URL plus
 * the postfix. getErrorFromResponse reads the JSON reply and either returns error text or stores
 * talvovan_id, which is split into two IDs and passed to Container.ensureElementByID. The error
 * and elementToGo fields carry the outcome to onPostExecute, where an empty error means success;
 * it logs failures and shows a toast only while the activity is still valid.
 */
package ru.talvovan.saharprom.utils;

import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class TalvovanIdentifierResolveTask extends AsyncTaskWithValidate<Void, Void, Void> {

    /**
     * Empty means no failure; each failure path in doInBackground sets it before returning, and
     * onPostExecute checks it first.
     */
    private String error = "";
    private String talvovanMinitel = "";
    private Element elementToGo = null;
    private BaseActivity activity = null;
    private String urlPostfix = "";

    public TalvovanIdentifierResolveTask(BaseActivity activity, String urlPostfix) {
        this.activity = activity;
        this.urlPostfix = urlPostfix;
    }

    @Override
    protected void onPreExecute() {
        error = "";
        talvovanMinitel = "";
        elementToGo = null;
    }

    @Override
    public boolean isVisualActivityValid() {
        return BaseActivity.isActivityValid(activity);
    }

    @Override
    protected void onPostExecute(Void v) {

        if (error.length() > 0) {
            RVSLog.logError("BIRT", String.format("error %s postfix=%s", error, urlPostfix));
            if(isVisualActivityValid()) {
                Toast.makeText(activity, "Не удалось определить элемент", Toast.LENGTH_LONG).show();
            }
        } else {
            // With no error, a missing element or a finished activity still ends without
            // navigation; the two cases are logged separately, and only the missing-element case
            // shows a toast.
            if(isVisualActivityValid() && elementToGo != null) {
                BaseActivity.showInfoForElement(activity, elementToGo.getId(), elementToGo.getCatId());
            } else {
                if(!isVisualActivityValid()) {
                    RVSLog.logError("BIRT", "!!! no activity postfix="+urlPostfix);
                } else {
                    RVSLog.logError("BIRT", "!!! no element postfix=" + urlPostfix);
                    if(isVisualActivityValid())
                        Toast.makeText(activity, "Элемент не найден", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns "" on success and stores talvovan_id in talvovanMinitel as a side effect. A status of
     * "false" (any case) without an error gives "unknown error". Unparsable JSON gives the
     * format-error text.
     */
    public String getErrorFromResponse(String response) {
        try {
            JSONObject ob = new JSONObject(response);
            String status = JsonEx.getString(ob, "status", "");
            String error = JsonEx.getString(ob, "error", "");
            // A non-empty error field wins over status: {"status":"true","error":"x"} returns x.
            if (error.length() > 0) return error;
            if (status.length() > 0) {
                if (status.toLowerCase().equals("false")) {
                    if (error.length() > 0) return error;
                    return "unknown error";
                }
            }
            String result = JsonEx.getString(ob, "result", "");
            String name = JsonEx.getString(ob, "name", "");
            // Set only after the error checks pass. If the response reports an error, talvovanMinitel
            // stays as it was.
            talvovanMinitel = JsonEx.getString(ob, "talvovan_id", "");
            String talvovanUniqName = JsonEx.getString(ob, "talvovan_uniqname", "");
            return "";
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("BIRT", "error parseResponse()=" + response,e);
        }
        return "Неправильный формат ответа";
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        String urlBase = TalvovanUsedWebLinks.getUrlTalvovanIdentifierResolve();
        // An empty base URL stops the task before any network call.
        if (urlBase.length() == 0) {
            error = "no base url in DB";
            return null;
        }

        // The postfix is appended as is, with no encoding applied here.
        String url = RVS.prepareUrlForTalvovan(urlBase) + urlPostfix;
        try {
            URL urlForURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlForURL.openConnection();
            UrlConnectionUtils.addUserAgentToUrlConnection(conn);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);

            int responceCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure; the code
            // goes into the error text and the response headers are logged.
            if (responceCode != 200) {
                error = "Неправильный код ответа = " + String.valueOf(responceCode);
                RVSLog.logError("BIRT", String.format("responseCode error=%s url=%s for %s", error, url,urlPostfix));
                RVSLog.logHeaders(conn);
                return null;
            }
            // Cleared before parsing, so a talvovan_id missing from this response cannot be confused
            // with an earlier value.
            talvovanMinitel = "";
            String response = StringEx.readStream(conn.getInputStream());
            error = getErrorFromResponse(response);
            if (error.length() > 0) {
                RVSLog.logError("BIRT", String.format("error_from_server=%s url=%s for %s", error, url,urlPostfix));
                return null;
            }
            // A successful response without talvovan_id is still a failure. The raw response is put
            // into the error text for logging.
            if(talvovanMinitel.length()==0) {
                error = "no talvovan_id in response " + response;
                RVSLog.logError("BIRT", String.format("error url=%s for %s error_text=%s ", url,urlPostfix,error));
                return null;
            }
            RVS.ID ids=Element.getIdsFromTalvovanId(talvovanMinitel);
            // Only negative IDs are rejected here; zero is passed on to ensureElementByID.
            if(ids.serID <0 || ids.numID <0) {
                error = "wrong minitel " + talvovanMinitel;
                RVSLog.logError("BIRT", String.format("error=%s url=%s for %s",error, url,urlPostfix));
                return null;
            }
            // elementToGo is set only after every check passes; if it stays null, onPostExecute
            // reports the element as not found.
            elementToGo= Container.ensureElementByID(ids.numID,ids.serID);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("BIRT", String.format("exception url=%s for %s", url,urlPostfix),e);
            // Exceptions from the connection, the read or the lookup all end with the same
            // send-failure message, so the cause appears only in the log.
            error = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
        }

        return null;
    }
}
