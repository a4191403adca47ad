/*
 * Opens the app settings as ivanov through the main menu tag, waits for the "Мои настройки" link
 * to become enabled, and taps it. The web screen it opens must load ivanov's settings page with
 * the auth token and hide_left_side=1.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings link asks the stand-in's can-manage endpoint and opens the page it returns. */
@RunWith(RobolectricTestRunner.class)
public class PagesSettingsLinkTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(PagesSupport.EXTRA_SEED);

    @Test
    public void mySettingsLinkOpensTheEditPageTheServerAllows() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // processMainMenuTag returns true when it handled the tag; the settings screen is then
        // queued to start.
        assertTrue(main.processMainMenuTag("base_activity_app_settings"));
        Activity settings = PagesSupport.startNext(main);
        assertTrue(String.valueOf(settings), settings instanceof ApplicationSettingsActivity);
        TextView link = PagesSupport.shownText(settings, "Мои настройки");
        assertNotNull(PagesSupport.texts(settings), link);
        // The link is enabled only after the server's answer arrives, so it is polled for up to 15
        // s before the tap.
        assertTrue(AppHarness.waitFor(link::isEnabled, 15));
        link.performClick();
        Activity web = PagesSupport.startNext(settings);
        assertTrue(String.valueOf(web), web instanceof WebAppUrlActivity);
        String url = PagesSupport.loadedUrl(web);
        // The user id 1001 appears in both the path and the token's end, and hide_left_side=1
        // comes after the token.
        assertTrue(url, url.startsWith("https://m.portal.example/settings/user/1001?auth_token=s") && url.endsWith("-1001&hide_left_side=1"));
    }
}
