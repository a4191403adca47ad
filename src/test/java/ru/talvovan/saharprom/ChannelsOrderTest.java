package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.subscr.ForumCustomOrderInfo;
import ru.talvovan.saharprom.subscr.ForumInfo;

/**
 * The order of the channels tab (ForumsActivity; ForumsListAdapter only draws the list it is given):
 * the user's custom order and, by last dates, pinned channels and those with important unread posts first.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsOrderTest {
    private Element a, b, c;

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIn();
        AppHarness.launchAndLogIn("ivanov", "secret1");
        a = Container.ensureElementByID(9101, 4);
        b = Container.ensureElementByID(9102, 4);
        c = Container.ensureElementByID(9103, 4);
    }

    @After
    public void tearDown() throws Exception {
        AppHarness.stopStandIn();
    }

    private static List<Integer> ids(List<Element> l) {
        List<Integer> r = new ArrayList<>();
        for (Element e : l) r.add(e.getId());
        return r;
    }

    /** One login for the class: its test methods would share the app's static client. */
    @Test
    public void customOrderAndLastDatesOrder() {
        customOrderPutsStoredChannelsFirstAndPinnedAboveAll();
        byLastDatesPinnedComeFirstThenImportantUnread();
    }

    private void customOrderPutsStoredChannelsFirstAndPinnedAboveAll() {
        ForumCustomOrderInfo.uiStoreOrderOfForums(new ArrayList<>(Arrays.asList(c, a)));
        ForumCustomOrderInfo.init(); // as after a restart: the order comes back from the database
        ArrayList<Element> list = new ArrayList<>(Arrays.asList(a, b, c));
        ForumCustomOrderInfo.setCustomOrderPriorityToForums(list);
        Collections.sort(list, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
        assertEquals(Arrays.asList(9103, 9101, 9102), ids(list));

        ForumInfo.setIsForumPinned(b, true);
        Collections.sort(list, new ForumCustomOrderInfo.ForumsCustomOrderComparator());
        assertEquals(Arrays.asList(9102, 9103, 9101), ids(list));
    }

    private void byLastDatesPinnedComeFirstThenImportantUnread() {
        ForumInfo.setIsForumPinned(b, false);
        ForumInfo.setIsForumPinned(c, true);
        synchronized (ForumInfo.mapNewImportantCount) {
            ForumInfo.mapNewImportantCount.put(b, 3);
        }
        ArrayList<Element> list = new ArrayList<>(Arrays.asList(a, b, c));
        Collections.sort(list, new ForumsActivity.ForumsTimePriorityComparator());
        assertEquals(Arrays.asList(9103, 9102, 9101), ids(list));
    }
}
