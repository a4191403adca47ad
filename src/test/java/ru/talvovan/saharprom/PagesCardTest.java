/*
 * Opens an organisation's card for element 5002, which is seeded with catalog data, a link to user
 * 1001 and one post. It waits for the catalog data in the shown texts, including list rows. It
 * then checks that the card has three tabs with the info tab preselected, and that the first two
 * tabs each show their expected content.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An organisation's card opens with its data from the catalog, and each of its tabs opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class PagesCardTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(
            "org|5002|Сахарный завод|company_name_short=Сахарный завод;company_type=2;inn=7700000000;phone=+7 (000) 000-0010;website=https://site.example/zavod/",
            "link|1:5002|2:1001|0",
            "post|1:5002|1001|100|Отгрузка|Отгрузка сахара начата.");

    @Test
    public void organisationCardShowsItsCatalogDataInItsTabs() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // Gives the login's sync time to finish before the card is requested.
        AppHarness.idle(2000);
        BaseActivity.showInfoForElement(main, 5002, 1);
        Activity card = PagesSupport.startNext(main);
        assertTrue(String.valueOf(card), card instanceof OneElementActivity);
        // textsWithListRows includes list row texts, where the catalog fields such as the tax
        // number appear.
        assertTrue(PagesSupport.textsWithListRows(card), AppHarness.waitFor(() -> PagesSupport.textsWithListRows(card).contains("7700000000"), 10));
        String info = PagesSupport.textsWithListRows(card);
        assertTrue(info, info.contains("Сахарный завод") && info.contains("+7 (000) 000-0010") && info.contains("site.example/zavod"));
        TabLayout tabs = PagesSupport.first(card, TabLayout.class);
        assertNotNull(info, tabs);
        // an organisation's tabs: its channel, my marks on it, and the info shown first
        assertEquals(3, tabs.getTabCount());
        // The info tab sits at index 2 yet is the one selected when the card opens.
        assertEquals(2, tabs.getSelectedTabPosition());
        String[] expected = {"Отгрузка сахара начата.", "Нет моих пометок"};
        // Tabs 0 and 1 are selected in turn; expected[i] is the text each must show, the seeded
        // post and the empty marks notice.
        for (int i = 0; i < expected.length; i++) {
            tabs.getTabAt(i).select();
            // The loop index is copied to an effectively final variable so that the lambda can use
            // it.
            int tab = i;
            assertTrue(i + " " + PagesSupport.texts(card), AppHarness.waitFor(() -> PagesSupport.texts(card).contains(expected[tab]), 10));
        }
    }
}
