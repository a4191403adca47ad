package ru.talvovan.saharprom.utils;

import android.os.Build;
import android.webkit.WebSettings;

import java.net.HttpURLConnection;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Builds a User-Agent that always ends with " TalvovanClient", so the server can recognise the app's
 * requests.
 */
public class UrlConnectionUtils
{
    /***********************
     Берёт user-agent из соединения, системы или WebView и дописывает к нему " TalvovanClient"
     ***************************/

    public static void addUserAgentToUrlConnection(HttpURLConnection conn)
        {
            if( conn == null )
                return;

            // Start from any value already set on the connection so the suffix is appended to it
            // rather than replacing it.
            String userAgent = conn.getRequestProperty("User-Agent");

            if( StringEx.strIsEmpty(userAgent) )
                {
                    userAgent = null;

                    try
                        {
                            // Fall back to the JVM's default agent; any exception is swallowed and
                            // the next fallback is tried.
                            userAgent = System.getProperty("http.agent");
                        }
                    catch (Exception ex)
                        {
                        }
                }

            // WebSettings.getDefaultUserAgent exists only from API 17, so older devices skip this
            // step.
            if( StringEx.strIsEmpty(userAgent) && RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN_MR1) )
                {
                    try
                        {
                            userAgent = android.webkit.WebSettings.getDefaultUserAgent(ApplicationCustom.getAppContext());
                        }
                    catch( Exception ex )
                        {
                        }
                }

            // Simple signature
            userAgent = StringEx.strDef(userAgent, "") + " TalvovanClient";

            // If every source was empty the header becomes " TalvovanClient" with a leading space.
            conn.setRequestProperty("User-Agent", userAgent);
        }

}
