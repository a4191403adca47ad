/*
 * Drives web registration from the login dialog's link through to a logged-in account. The test
 * clicks the link, checks that the started intent targets WebRegisterUserActivity, and builds that
 * activity with the same intent. It then reads the URL the WebView was told to load and fetches
 * that page itself with HttpURLConnection. It posts the form and hands the server's answer to the
 * "mobileAjax" JavaScript interface the activity registered. The rule starts a stub server before
 * the test and stops it afterwards.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.controllers.WebAppUrlController;

/**
 * Register with the web form: the login dialog's link opens the stand-in's registration page in the WebView;
 * the page's answer for a new account (handed to the app's mobileAjax interface, as the page's script does)
 * ends the screen with the credentials saved, and back at the login dialog the new account logs in.
 * Robolectric's WebView neither fetches nor runs the page, so the test posts the form the page holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWebRegisterTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    @Test
    public void webFormCreatesAnAccountThatLogsIn() throws Exception {
        Activity launcher = AppHarness.launch();
        AccountJobsTest.textView(ShadowDialog.getLatestDialog(), "Регистрация на сайте").performClick();
        // getNextStartedActivity returns the intent the click recorded, because Robolectric starts
        // nothing by itself; passing that intent to buildActivity gives the activity the extras
        // the app put in it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebRegisterUserActivity.class.getName(), started.getComponent().getClassName());

        WebRegisterUserActivity web = Robolectric.buildActivity(WebRegisterUserActivity.class, started).setup().get();
        WebView view = web.findViewById(R.id.webAppUrlWebView);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("https://m.portal.example/registration?area=saharprom", url);
        // A null form makes this a GET, which must answer 200 with HTML holding a form, so the
        // stub server serves the page at exactly the URL the WebView loaded.
        assertTrue(http(url, null).contains("<form"));

        // The form values are already percent-encoded. The POST's raw response body is what the
        // activity receives when it is passed to MobileAjaxHandler.response, as the page's script
        // would pass it.
        String answer = http(url, "email=sidorov%40saharprom.example&name=%D0%A1%D0%B8%D0%B4%D0%BE%D1%80&pwd=sidorov-2024");
        ((WebAppUrlController.MobileAjaxHandler) shadowOf(view).getJavascriptInterface("mobileAjax")).response(answer);
        // The shared helper checks that the screen ends and that the account logs in, and returns
        // the new account's id, which is then checked as online on the stub server.
        int id = AccountRegisterTest.assertScreenEndsAndNewAccountLogsIn(standIn.server(), launcher, started, web,
                "sidorov@saharprom.example", 10);
        assertTrue(standIn.server().isOnline(id));
    }

    /** GET, or POST of a form body, the way the page (or its script) asks the stand-in. */
    static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Without a form body the connection stays a GET. With one, the body is sent as a
        // urlencoded POST, so callers must encode the values themselves.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test here, before getInputStream is reached for a
        // response that has no usable body.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
