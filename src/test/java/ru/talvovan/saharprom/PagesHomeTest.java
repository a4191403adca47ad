/*
 * Logs in as ivanov against a StandIn seeded with one app element, taps the start tab and checks
 * that the shown web view loads that element's app_url with an auth token appended. The check
 * waits for both the fragment being visible and the URL prefix, because the page loads after the
 * tap. It then checks that the tab's caption is the element's app_name.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start tab loads the trading system's home page, the app_url of the default app as the stand-in's catalog
 * gives it; after the login the first tap on its tab opens it (its page, started off screen, does not mark the tab).
 */
@RunWith(RobolectricTestRunner.class)
public class PagesHomeTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("element|4:50344|Торговая система Сахарпром|is_app=True;app_name=Торговая система Сахарпром;app_url=https://site.example/trade/");

    @Test
    public void startTabLoadsTheHomePageUrlFromTheCatalog() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // Lets the work started by the login settle before the tab is tapped.
        AppHarness.idle(1500);
        // The tab is looked up by its tag, the start page's fragment code, not by its position in
        // the tab layout.
        main.findViewById(R.id.contactsMainMenuTabsLayout).findViewWithTag(ContactsMainMenuActivity.STARTPAGE_FRAGMENT_CODE).performClick();
        assertTrue(PagesSupport.texts(main), AppHarness.waitFor(() -> main.isFragmentNowVisible(ContactsMainMenuActivity.STARTPAGE_FRAGMENT_CODE)
                && String.valueOf(PagesSupport.loadedUrl(main)).startsWith("https://site.example/trade/"), 15));
        String url = PagesSupport.loadedUrl(main);
        // The token starts with "s" and ends with "-1001", the id the other tests use for ivanov.
        assertTrue(url, url.startsWith("https://site.example/trade/?auth_token=s") && url.endsWith("-1001"));
        assertEquals("Торговая система Сахарпром", ContactsMainMenuActivity.getFragmentCaptionFromCode(ContactsMainMenuActivity.STARTPAGE_FRAGMENT_CODE));
    }
}
