/*
 * Sets the catalog's app element to an empty app_url, so the start tab shows the local links page.
 * The test opens that tab and waits for the links to render. It clicks each link in turn and
 * checks the intent it starts: most links reopen the main screen with a start tab extra, while
 * "Поиск" opens the global search screen.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** When the catalog's default app has no home page URL, the start tab shows the local links page, and each link opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PagesHomeLinksTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("element|4:50344|Торговая система Сахарпром|is_app=True;app_name=Торговая система Сахарпром;app_url=");

    /** The shown link caption on the links page (not the tab of the same name). */
    private static TextView linkText(ContactsMainMenuActivity main, String caption) {
        // Searching only inside the links page keeps a tab with the same caption from matching.
        android.view.View page = main.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        // Returns null while the page is missing or hidden, which lets waitFor keep polling
        // instead of failing.
        if (page == null || !page.isShown()) return null;
        java.util.List<android.view.View> vs = new java.util.ArrayList<>();
        AppHarness.collect(page, vs);
        for (android.view.View v : vs) {
            if (v instanceof TextView && v.isShown() && caption.contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        return null;
    }

    @Test
    public void withoutAHomePageUrlTheLinksPageOpensEachSection() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        AppHarness.idle(1500);
        main.launchFragment(ContactsMainMenuActivity.STARTPAGE_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(PagesSupport.texts(main), AppHarness.waitFor(() -> linkText(main, "Поиск") != null, 15));
        // Each entry pairs a caption with the expected start_tab_activity extra; null marks the
        // one link that opens the search screen instead.
        String[][] links = {
                {"Контакты", "contacts_fragment_code"}, {"Переписка", "messages_history_fragment_code"},
                {"Каналы", "forums_fragment_code"}, {"Приложения", "services_fragment_code"}, {"Поиск", null}};
        for (String[] link : links) {
            TextView view = linkText(main, link[0]);
            assertNotNull(PagesSupport.texts(main), view);
            view.performClick();
            AppHarness.idle(300);
            // getNextStartedActivity consumes the intent, so each pass sees only the intent its
            // own click started.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertNotNull(link[0], next);
            if (link[1] == null) {
                assertEquals(GlobalSearchActivity.class.getName(), next.getComponent().getClassName());
            } else {
                assertEquals(ContactsMainMenuActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(link[1], next.getStringExtra("start_tab_activity"));
            }
        }
    }
}
