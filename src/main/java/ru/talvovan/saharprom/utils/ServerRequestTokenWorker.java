/*
 * Registers or unregisters the device's push token with the server as a WorkManager job. doWork
 * reads the flags and tokens from the input Data, takes the sender id from PushKeeper, and passes
 * them to makeRequestToServer. makeRequestToServer builds a JSON body and formats the register URL
 * from the current or last user and the session. It then substitutes the auth token, POSTs the
 * body, and on HTTP 200 records the registered token and time in PushKeeper. Its boolean result
 * becomes WorkManager success or failure, and there is no retry path.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

public class ServerRequestTokenWorker extends Worker {
    public ServerRequestTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        RVS.logForDevelopment("TOKENTEST", "ServerRequestTokenWorker.doWork");
        // bRes stays false when the input Data is null or an exception escapes, so the work then
        // ends as a failure.
        boolean bRes = false;
        try {
            Data dataParams = getInputData();
            if(dataParams!=null)
            {
                boolean bRegister = dataParams.getBoolean("register_token", false);
                String token = dataParams.getString("token");
                String last_token = dataParams.getString("last_token");
                boolean bootcomplete = dataParams.getBoolean("on_device_boot", false);
                String project_number = PushKeeper.getGcmSenderIdFromConfig();
                // Registering while RVS reports that the server already rejected the user's auth
                // skips the network call and counts as success; makeRequestToServer repeats this
                // check so that direct callers get the same shortcut.
                if(bRegister && RVS.userAuthFailedByServer())
                {
                    bRes = true;
                }
                else
                {
                    bRes = makeRequestToServer(bRegister, token, last_token, bootcomplete, project_number);
                }

            }
        }
        catch(Exception e)
        {
            // the request is reported as failed
        }
        String strResult = String.format("requestWorker res=%s <<", String.valueOf(bRes));
        RVSLog.logServiceMsg(strResult);
        // Result.failure() ends this work item for good, and WorkManager does not reschedule it,
        // so another attempt needs a new enqueue.
        return bRes?Result.success():Result.failure();
    }

    /**
     * Registers or unregisters the push token on the server.
     */
    public static boolean makeRequestToServer(boolean bRegister, String token,
                                                 String former_token, boolean bootcomplete,
                                                 String project_number) {
        // strResultTxt and url feed only the final log lines; every path that reaches the network
        // overwrites the initial "ok".
        String strResultTxt = "ok";
        String url = "";

        RVS.logForDevelopment("TOKENTEST", String.format("ServerRequestTokenWorker.makeRequestToServer register=%s token=%s last=%s boot=%s senderId=%s",
                String.valueOf(bRegister), StringEx.strDef(token, "empty"), StringEx.strDef(former_token, "empty"), String.valueOf(bootcomplete), StringEx.strDef(project_number, "empty")));

        boolean bRes = false;
        if(bRegister && RVS.userAuthFailedByServer())
        {
            return true;
        }
        else {
            // When registering, the token field carries the new token and expires is 86400
            // (24*3600); when unregistering it carries former_token and expires is 0; lasttoken is
            // always former_token.
            String params = String.format("{\r\n" +
                            "\"action\": \"REGISTER\",\r\n" +
                            "\"token\": \"%s\",\r\n" +
                            "\"expires\": \"%d\",\r\n" +
                            "\"device\": \"%s\",\r\n" +
                            "\"app_version\": \"%d\",\r\n" +
                            "\"lasttoken\": \"%s\",\r\n" +
                            "\"bootcomplete\": \"%s\",\r\n" +
                            "\"project_number\": \"%s\"\r\n" +
                            "}",
                    bRegister ? token : former_token, bRegister ? (24 * 3600) : 0,
                    RVS.getDeviceInformation(), RVS.getAppVersion(),
                    former_token, String.valueOf(bootcomplete), project_number);

            try {
                // The do/while(false) lets the no-token case break out before any network work and
                // still reach the shared logging at the end.
                do {
                    if(bRegister) {
                        // Only registration needs a non-empty token; unregistration goes ahead
                        // with whatever former_token holds.
                        if(token==null || token.length()==0) {
                            RVSLog.logWarning("WORKER", "ServerRequestTokenWorker.makeRequestToServer !!! no token");
                            strResultTxt = "no_token";
                            bRes = false;
                            break;
                        }
                        RVSLog.logInfo("WORKER", "ServerRequestTokenWorker.makeRequestToServer token -> " + token);
                    }
                    int user_id = NClient.currentOrLastUserID();
                    String requestUrl = TalvovanUsedWebLinks.getUrlPushRegister();
                    // For these three app kinds the URL template takes a third argument, the inner
                    // org id for RVSCenterOneOrg and the inner root element id otherwise; other
                    // apps pass only user id and session id.
                    if (MarketAppInfo.isRVSCenterOneOrg()|| MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
                        int oiid = MarketAppInfo.isRVSCenterOneOrg()
                                ?NClient.currentOrLastInnerOrgId():NClient.currentOrLastInnerRootElementId();

                        url = String.format(requestUrl, user_id,
                                NClient.getInstance().getAuthSessionID(), oiid);
                    }
                    else {
                        url = String.format(requestUrl, user_id,
                                NClient.getInstance().getAuthSessionID());;
                    }
                    // The auth token is derived from the same user id used in the URL together
                    // with that user's stored spwd.
                    String strApp = RVS.getAuthToken(user_id, NClient.currentOrLastUserSpwd());
                    // url keeps the placeholder so that the auth token does not get into the logs
                    String authUrl = url.replace("__AUTH_TOKEN__", strApp);

                    RVS.initSSL();
                    try {
                        URL urlObj = new URL(authUrl);
                        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                        UrlConnectionUtils.addUserAgentToUrlConnection(connection);

                        connection.setDoOutput(true);
                        // Redirects are not followed, so a 3xx response lands in the non-200
                        // failure branch.
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestProperty("charset", "utf-8");
                        connection.setUseCaches(false);

                        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                        try {
                            // DataOutputStream.writeBytes writes only the low byte of each char,
                            // so body content passes through unchanged only while it is ASCII.
                            dos.writeBytes(params);
                            dos.flush();
                            dos.close();
                        } finally {
                            dos.close();
                        }
                        //получить результат
                        int responseCode = connection.getResponseCode();
                        // Any status other than 200 is a failure; 412 also raises the
                        // app-id-failed flag in RVS, which a successful registration clears again.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            String strParams = String.format("ServerRequestTokenWorker.makeRequestToServer wrong response_code=%d url=%s", responseCode, url);
                            RVSLog.logError("WORKER", strParams);
                            RVSLog.logHeaders(connection);
                            if(responseCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                                RVSLog.logError("WORKER", "ServerRequestTokenWorker.makeRequestToServer wrong appId from json!!! url="+url);
                                RVS.setUserTokenAuthAppIdFailed(true);
                            }

                            strResultTxt = String.format("wrong_code=%d", responseCode);
                            bRes = false;
                        } else {
                            // The response body is read and thrown away; only the status code
                            // decides the outcome.
                            StringEx.readStream(connection.getInputStream());
                            if(bRegister){
                                PushKeeper.setLastRegisteredToken(token);
                                RVS.setUserTokenAuthAppIdFailed(false);
                                strResultTxt = "ok>registered";
                            }
                            else
                                strResultTxt = "ok>unregistered";
                            bRes = true;

                            // Registration stores the current time in milliseconds; unregistration
                            // stores 0, which clears the last success time.
                            long lLastRegisterTime = bRegister?(long)System.currentTimeMillis():0;
                            PushKeeper.storeLastSuccessTokenTime(lLastRegisterTime);

                            RVSLog.logInfo("WORKER", String.format("%s token ok", bRegister?"register":"unregister"));

                        }
                    } catch (Exception e) {
                        // Connection or I/O errors leave bRes false, so the call reports failure.
                        strResultTxt = "exception " + e.getMessage();
                        RVSLog.logExceptStackTrace(e);
                        RVSLog.logError("WORKER", "ServerRequestTokenWorker.makeRequestToServer exception url=" + url);
                    }
                } while (false);
            } catch (Throwable e) {
                // the result collected so far is logged below
            }
        }

        // url is still empty here when the no-token branch broke out before the URL was built.
        String result = String.format("%s url=%s", strResultTxt, url);
        RVSLog.logServiceMsg("makeRequestToServer result=" + result);

        RVSLog.logInfo("WORKER", "ServerRequestTokenWorker.makeRequestToServer result=" + result);
        return bRes;
    }

    /**
     * Returns the same constant string on every call: a package-style prefix followed by a fixed
     * suffix.
     */
    public static String getUniqueServerRequestTokenWorkerRequestName() {
        return String.format("%s.serverrequesttokenworkerrequest", "ru.talvovan.saharprom");
    }
}
