/*
 * Opens global search as ivanov and uses the three pages in tab order. The people page finds
 * petrov, and his result opens his card. An empty query shows the query history. The messages page
 * finds petrov's message, and the channels page finds the news channel. Each page is found by its
 * searchType among the fragments that have views, and its text is read only from that page's
 * views, so other pages cannot match.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.talvovan.saharprom.listadapters.GlobalSearchItemClass;

/** Global search over people and organisations, messages and channels (the stand-in computes the answers); history when the box is empty. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class SearchJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(seed());

    /**
     * Copies EXTRA_SEED with one more slot for the setting record built below; the shared array is
     * not changed.
     */
    private static String[] seed() {
        String[] seed = java.util.Arrays.copyOf(PagesSupport.EXTRA_SEED, PagesSupport.EXTRA_SEED.length + 1);
        // the server's own search address names the user and session, so messages can be searched as the user's
        seed[seed.length - 1] = "setting|7001|REALTY_URLS|<solrsearch>https://adm.registry.example/registry/?module=solrsearch&user_id=__USER_ID__&session_id=__SESSION_ID__</solrsearch>";
        return seed;
    }

    private static GlobalSearchFragment page(Activity a, int type) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            // getView() != null skips page fragments that have no view at the moment, such as ones
            // the pager has dropped.
            if (f instanceof GlobalSearchFragment && ((GlobalSearchFragment) f).searchType == type && f.getView() != null) return (GlobalSearchFragment) f;
        }
        return null;
    }

    /** Types the query into the page's box and presses its search button. */
    private static void search(GlobalSearchFragment page, String query) {
        ((EditText) page.getView().findViewById(R.id.fragmentGlobalSearchSearchText)).setText(query);
        // The search runs on the button press; setting the text alone starts nothing.
        page.getView().findViewById(R.id.fragmentGlobalSearchBtnSearch).performClick();
    }

    /**
     * Reads only the given page's tree, unlike PagesSupport.texts, which reads the whole window
     * with every loaded page.
     */
    private static String pageTexts(GlobalSearchFragment page) {
        java.util.List<View> vs = new java.util.ArrayList<>();
        AppHarness.collect(page.getView(), vs);
        StringBuilder sb = new StringBuilder();
        for (View v : vs) {
            if (v instanceof android.widget.TextView && v.isShown()) sb.append('[').append(((android.widget.TextView) v).getText()).append(']');
        }
        return sb.toString();
    }

    @Test
    public void searchFindsPeopleMessagesAndPostsAndKeepsTheQueries() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(main.processMainMenuTag("base_activity_global_search"));
        Activity s = PagesSupport.startNext(main);
        assertTrue(String.valueOf(s), s instanceof GlobalSearchActivity);
        TabLayout tabs = PagesSupport.first(s, TabLayout.class);

        // searchType 0, 1 and 2 match tab positions 0, 1 and 2: people, messages and channels.
        GlobalSearchFragment people = page(s, 0);
        assertNotNull(PagesSupport.texts(s), people);
        search(people, "петров");
        assertTrue(AppHarness.waitFor(() -> pageTexts(people).contains("Пётр Петров"), 15));
        // a result opens the person's card
        View hit = PagesSupport.clickableTagged(s, t -> t instanceof GlobalSearchItemClass && !((GlobalSearchItemClass) t).isHistoryResult
                && ((GlobalSearchItemClass) t).resultElId == 1002).get(0);
        hit.performClick();
        Activity card = PagesSupport.startNext(s);
        assertTrue(String.valueOf(card), card instanceof OtherUserActivity);

        // the empty box shows the query history
        search(people, "");
        AppHarness.idle(500);
        assertTrue(pageTexts(people), pageTexts(people).contains("[История поисковых запросов:][петров]"));

        tabs.getTabAt(1).select();
        // Selecting the tab and idling lets the pager create the page, which page() needs to find
        // a view.
        AppHarness.idle(1000);
        GlobalSearchFragment messages = page(s, 1);
        assertNotNull(messages);
        // The query matches petrov's message, so his name is shown among the message results.
        search(messages, "отчёт");
        assertTrue(pageTexts(messages), AppHarness.waitFor(() -> pageTexts(messages).contains("Пётр Петров"), 15));

        tabs.getTabAt(2).select();
        AppHarness.idle(1000);
        GlobalSearchFragment channels = page(s, 2);
        assertNotNull(channels);
        // The query finds the seeded channel "Новости Сахарпрома" through the StandIn server.
        search(channels, "фасовки");
        assertTrue(pageTexts(channels), AppHarness.waitFor(() -> pageTexts(channels).contains("Новости Сахарпрома"), 15));
    }
}
