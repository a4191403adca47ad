/*
 * Opens the services tab as ivanov, taps the "Склад онлайн" app and checks that the web screen
 * loads its app_url with ivanov's auth token. It then proves that the token works by sending it to
 * the StandIn's can_manage-ctl endpoint for item 1001. Next it turns the network off and makes the
 * web view report an error, which must show the error screen. Pressing retry must reload the web
 * view exactly once and bring the page back.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.subscr.AppInfo;

/** A service app of the services tab opens in the web screen with the auth token; a failed load shows the error screen with retry. */
@RunWith(RobolectricTestRunner.class)
public class PagesServicesTest {
    /**
     * EXTRA_SEED supplies the app element 4:5901 that ivanov follows.
     */
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(PagesSupport.EXTRA_SEED);

    @Test
    public void serviceAppOpensWithTheAuthTokenAndRetriesAfterAnError() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // Opens the services fragment directly instead of tapping its tab.
        main.launchFragment(ContactsMainMenuActivity.SERVICES_FRAGMENT_CODE, null, true, true, "test");
        // Waits up to 20 s for a clickable row whose tag is the AppInfo.Item named "Склад онлайн".
        // The same predicate picks the row in the next line.
        assertTrue(AppHarness.waitFor(() -> !PagesSupport.clickableTagged(main,
                t -> t instanceof AppInfo.Item && "Склад онлайн".equals(((AppInfo.Item) t).name)).isEmpty(), 20));
        PagesSupport.clickableTagged(main, t -> t instanceof AppInfo.Item && "Склад онлайн".equals(((AppInfo.Item) t).name)).get(0).performClick();

        Activity web = PagesSupport.startNext(main);
        assertTrue(String.valueOf(web), web instanceof WebAppUrlActivity);
        String url = PagesSupport.loadedUrl(web);
        assertNotNull(url);
        // The token has the form checked elsewhere: it starts with "s" and ends with -1001,
        // ivanov's id.
        assertTrue(url, url.startsWith("https://site.example/sklad/?auth_token=s") && url.endsWith("-1001"));
        // the token is the user's own: the stand-in accepts it for user 1001
        String token = url.substring(url.indexOf("auth_token=") + 11);
        // The request goes to the StandIn's endpoint with the extracted token. An answer of
        // "result":"true" shows that the server accepted the token for item 1001 of type user.
        try (InputStream in = new URL("https://m.portal.example/user/can_manage-ctl?item_id=1001&item_type=user&auth_token=" + token).openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("\"result\":\"true\""));
        }

        // the page fails while the device is offline: the error screen with retry shows
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for the error handling that follows.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebView webView = PagesSupport.first(web, WebView.class);
        // The client's callback is called directly with code -2, WebViewClient.ERROR_HOST_LOOKUP,
        // since no real page load takes place here.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        AppHarness.idle(300);
        assertNotNull(PagesSupport.texts(web), PagesSupport.shownText(web, "Нет соединения с сервером!"));
        Button retry = (Button) PagesSupport.shownText(web, "Повторить попытку");
        assertNotNull(retry);
        // The reload count is read first so that the check after the retry is relative to it: it
        // must be exactly one more.
        int reloads = shadowOf(webView).getReloadInvocations();
        retry.performClick();
        AppHarness.idle(300);
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
        assertTrue(webView.isShown());
        // After the retry the error view must be gone, not just covered by the web view.
        assertTrue(PagesSupport.shownText(web, "Повторить попытку") == null);
    }
}
