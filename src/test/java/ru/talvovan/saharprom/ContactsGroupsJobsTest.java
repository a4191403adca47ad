/*
 * Drives the contact list's group edits (rename, add a group, move it up, delete it) through
 * ContactList's ui methods. After each edit the test polls the server's stored list text for the
 * exact new layout and the contacts tab for the matching headers. The steps depend on each other:
 * the moved and deleted group is the one created in the step before.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;

/**
 * ivanov renames his contact group, makes a second one, moves it above the first and deletes it;
 * each change sends the whole list to the stand-in, which stores it, and the contacts tab follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /**
     * CRLF from the server becomes "\n" so the expected layouts can be written plainly.
     */
    private String standInList() {
        return standIn.server().objectText(ContactList.getMsgType(), 1001).replace("\r\n", "\n");
    }

    /**
     * Deleted groups can stay in the catalog, as the isDeleted wait at the end shows, so they are
     * skipped. The first live group with the name wins, and no match gives null.
     */
    private static Element groupNamed(String name) {
        List<Element> all = new ArrayList<>();
        Container.ensureCatalogByID(-1).fillElements(all);
        for (Element g : all) {
            if (!g.isDeleted() && name.equals(g.getName())) return g;
        }
        return null;
    }

    /** True when the tab shows the group headers in this order. */
    private static boolean shownInOrder(Activity a, String first, String second) {
        List<String> t = ContactsJobsTest.visibleTexts(a);
        // indexOf finds the first occurrence of each text, so "Склад (1)" before "Сослуживцы (1)"
        // counts as the new group being above.
        return t.contains(first) && t.contains(second) && t.indexOf(first) < t.indexOf(second);
    }

    @Test
    public void renameReorderAndDeleteGroups() throws Exception {
        Activity a = AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(() -> ContactsJobsTest.visibleTexts(a).contains("Коллеги (1)"), 30));
        Element colleagues = Container.ensureCatalogByID(-1).getElementByID(2);
        Element petrov = Container.ensureElementByID(1002, 2);

        // rename: the header keeps its ID, the name changes on the stand-in and on the tab
        assertNotNull(ContactList.uiRenameContactsGroup(colleagues, "Сослуживцы", null, null));
        assertTrue(AppHarness.waitFor(() -> standInList().startsWith("[ID=2;]Сослуживцы\n1002="), 30));
        assertTrue(AppHarness.waitFor(() -> ContactsJobsTest.visibleTexts(a).contains("Сослуживцы (1)"), 20));

        // a second group, added at the end of the list
        assertNotNull(ContactList.uiAddUserToNewGroup(petrov, "Склад", null, null));
        // The whole text must match, which shows the new group was appended after the renamed one
        // with a fresh numeric ID and holds petrov.
        assertTrue(AppHarness.waitFor(() -> standInList().matches("(?s)\\[ID=2;\\]Сослуживцы\n1002=\n\\[ID=\\d+;\\]Склад\n1002=\n"), 30));
        assertTrue(AppHarness.waitFor(() -> shownInOrder(a, "Сослуживцы (1)", "Склад (1)"), 20));

        // move it up: it goes before the group above it
        assertTrue(AppHarness.waitFor(() -> groupNamed("Склад") != null, 10));
        Element store = groupNamed("Склад");
        assertNotNull(ContactList.uiMoveContactsGroupInList(store, true, false, null, null));
        assertTrue(AppHarness.waitFor(() -> standInList().matches("(?s)\\[ID=\\d+;\\]Склад\n1002=\n\\[ID=2;\\]Сослуживцы\n1002=\n"), 30));
        assertTrue(AppHarness.waitFor(() -> shownInOrder(a, "Склад (1)", "Сослуживцы (1)"), 20));

        // delete it with its lines: gone from the stand-in and from the tab
        assertNotNull(ContactList.uiRemoveGroupFromContacts(store, null, null));
        // An exact match: only the renamed group and its one line remain.
        assertTrue(AppHarness.waitFor(() -> standInList().equals("[ID=2;]Сослуживцы\n1002=\n"), 30));
        assertTrue(AppHarness.waitFor(() -> !ContactsJobsTest.visibleTexts(a).contains("Склад (1)"), 20));
        assertTrue(AppHarness.waitFor(store::isDeleted, 10));
    }
}
