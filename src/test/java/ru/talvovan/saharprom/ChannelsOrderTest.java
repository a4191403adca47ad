/*
 * Checks the channels tab's ordering in a single test method that runs three steps in order on the
 * one login made in setUp. The first step drives the UI: it switches to the custom order, moves
 * the first row down, and checks that the order survives a process restart. The other two steps
 * call ForumCustomOrderInfo and ForumsActivity's comparator directly on elements 9101 to 9103 and
 * compare the resulting id lists. The steps share static state such as pinned flags and the stored
 * order, so the third step first undoes the pin the second one set.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.subscr.ForumCustomOrderInfo;
import ru.talvovan.saharprom.subscr.ForumInfo;

/**
 * The order of the channels tab (ForumsActivity; ForumsListAdapter only draws the list it is given):
 * the user's custom order, chosen in the tab's options (a move from a row's menu is kept as shown, after a restart
 * too) and, by last dates, pinned channels and those with important unread posts first.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsOrderTest {
    private Element a, b, c;
    private ContactsMainMenuActivity main;

    // a second followed channel, so that the tab has an order to change
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn("channel|5805|Склад|description=Канал склада", "link|1:5001|4:5805|0", "follow|1001|4:5805|member");

    @Before
    public void setUp() throws Exception {
        main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // These three elements are only sorted by the last two steps; they are never looked up in
        // the tab.
        a = Container.ensureElementByID(9101, 4);
        b = Container.ensureElementByID(9102, 4);
        c = Container.ensureElementByID(9103, 4);
    }

    private static List<Integer> ids(List<Element> l) {
        List<Integer> r = new ArrayList<>();
        for (Element e : l) r.add(e.getId());
        return r;
    }

    /** One login for the class: its test methods would share the app's static client. */
    @Test
    public void customOrderAndLastDatesOrder() throws Exception {
        aMoveInTheTabIsStoredAsShown();
        customOrderPutsStoredChannelsFirstAndPinnedAboveAll();
        byLastDatesPinnedComeFirstThenImportantUnread();
    }

    private static List<String> shownRows(ContactsMainMenuActivity main) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(main.getWindow().getDecorView(), views);
        List<String> r = new ArrayList<>();
        for (View v : views) {
            // Row tags have the form "id;type", as in "5805;4", and openChannelsTab waits for tags
            // in that form.
            if (v.getId() == R.id.forumsListAdapterItemLayout && v.isShown()) r.add(String.valueOf(v.getTag()));
        }
        return r;
    }

    /** Picks an item of the submenu that the row's menu opened (a popup window of its own). */
    private static void pickFromSubmenu(int itemId) throws Exception {
        // Takes the newest popup window as the submenu, so this must run right after the row-menu
        // pick that opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (!ChannelsJobsTest.clickMenuItem(popup, itemId)) throw new AssertionError("no submenu item " + itemId);
    }

    /** Opens the channels tab by its tab. */
    private static void openChannelsTab(ContactsMainMenuActivity main) throws Exception {
        main.findViewById(R.id.contactsMainMenuTabsLayout).findViewWithTag(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE).performClick();
        // Both followed channels must be shown before any step reads the row order; 5805 is
        // followed through the rule's seed lines.
        assertTrue(AppHarness.waitFor(() -> shownRows(main).contains("5805;4") && shownRows(main).contains("5804;4"), 30));
    }

    /**
     * The own order chosen in the tab's options, then "move down" from the first row's menu: the tab shows the
     * channels so after a restart too.
     */
    private void aMoveInTheTabIsStoredAsShown() throws Exception {
        openChannelsTab(main);
        // The time order must be ticked at the start, so the later tick on the own order, read
        // after the restart, shows the choice was stored.
        assertTrue(ContactsJobsTest.ticked(ContactsJobsTest.option(main, "Сортировать по времени")));
        ContactsJobsTest.option(main, "Сортировать в своём порядке").performClick();
        AppHarness.idle(200);
        List<String> before = shownRows(main);
        ChannelsJobsTest.pickFromRowMenu(main, R.id.action_move_forum_in_list);
        pickFromSubmenu(R.id.action_move_forum_lower);
        List<String> after = new ArrayList<>(before);
        // Moving the first row down swaps the first two rows; for example, [5804;4, 5805;4]
        // becomes [5805;4, 5804;4].
        Collections.swap(after, 0, 1);
        assertTrue(AppHarness.waitFor(() -> shownRows(main).equals(after), 10));

        // a restart: the tab is in the own order and shows the channels as before it
        main.finish();
        AccountJobsTest.restartProcess();
        ForumCustomOrderInfo.init(); // the order comes back from the database
        main = (ContactsMainMenuActivity) AppHarness.launch();
        assertTrue(AppHarness.waitFor(ru.talvovan.saharprom.network.NClient::getIsOnline, 30));
        openChannelsTab(main);
        assertTrue(ContactsJobsTest.ticked(ContactsJobsTest.option(main, "Сортировать в своём порядке")));
        assertTrue(AppHarness.waitFor(() -> shownRows(main).equals(after), 10));
    }

    private void customOrderPutsStoredChannelsFirstAndPinnedAboveAll() {
        ForumCustomOrderInfo.uiStoreOrderOfForums(new ArrayList<>(Arrays.asList(c, a)));
        ForumCustomOrderInfo.init(); // as after a restart: the order comes back from the database
        ArrayList<Element> list = new ArrayList<>(Arrays.asList(a, b, c));
        ForumCustomOrderInfo.setCustomOrderPriorityToForums(list);
        Collections.sort(list, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
        // c and a are stored in that order and b is not stored, so sorting gives c, a, b (9103,
        // 9101, 9102): stored channels come first by their stored position and the rest follow.
        assertEquals(Arrays.asList(9103, 9101, 9102), ids(list));

        ForumInfo.setIsForumPinned(b, true);
        Collections.sort(list, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
        // Pinning b puts it above the stored channels, giving 9102, 9103, 9101.
        assertEquals(Arrays.asList(9102, 9103, 9101), ids(list));
    }

    private void byLastDatesPinnedComeFirstThenImportantUnread() {
        ForumInfo.setIsForumPinned(b, false);
        ForumInfo.setIsForumPinned(c, true);
        // Synchronising on the map keeps this write from interleaving with other code that locks
        // it. The put gives b three important unread posts.
        synchronized (ForumInfo.mapNewImportantCount) {
            ForumInfo.mapNewImportantCount.put(b, 3);
        }
        ArrayList<Element> list = new ArrayList<>(Arrays.asList(a, b, c));
        Collections.sort(list, new ForumsActivity.ForumsTimePriorityComparator());
        // Pinned c comes first, then b for its important unread posts, then a, which has neither:
        // 9103, 9102, 9101.
        assertEquals(Arrays.asList(9103, 9102, 9101), ids(list));
    }
}
