package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.network.NClient;

/**
 * The directory (and a contact group's "add user") lists the people and departments of
 * ivanov's main organisation, which reach the app as catalog links; a search goes to the stand-in's solr
 * answer; a person and a whole department are added to the contact list, which the stand-in stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsDirectoryJobsTest {
    // a third colleague and a department (catalog 10) of the organisation holding petrov and him
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(
            "user|1003|sidorov|secret3|Сергей Сидоров|post=Кладовщик",
            "link|1:5001|2:1003|0",
            "element|10:7001|Отдел продаж|",
            "link|1:5001|10:7001|1",
            "link|10:7001|2:1002|1",
            "link|10:7001|2:1003|1");

    /**
     * The server stores CRLF line ends; converting them to "\n" keeps the expected strings and
     * regexes short.
     */
    private String standInList() {
        return standIn.server().objectText(ContactList.getMsgType(), 1001).replace("\r\n", "\n");
    }

    /** The shown "in contacts" button of the directory row of this element (a user, or a department's node). */
    private static View contactsButtonOf(Activity a, Element el) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        for (View v : views) {
            // Only shown status buttons count, so a row hidden by the search or by scrolling is
            // never returned.
            if (v.getId() != R.id.ContactsUserInContactsStatusLayout || !v.isShown()) continue;
            Object tag = v.getTag();
            // A user row carries the element itself as its tag. A department row carries a
            // TreeElement node, which is matched through getOwnElement.
            if (tag == el || (tag instanceof TreeElement && ((TreeElement) tag).getOwnElement() == el)) return v;
        }
        return null;
    }

    @Test
    public void directoryListsTheOrganisationSearchesAndFillsContactGroups() throws Exception {
        Activity main = AppHarness.launchAndLogIn("ivanov", "secret1");
        // "Коллеги (1)" on the tab means the seeded contact list has reached the app.
        assertTrue(AppHarness.waitFor(() -> ContactsJobsTest.visibleTexts(main).contains("Коллеги (1)"), 30));
        // Group 2 of catalog -1 is the group the server's list writes as "[ID=2;]Коллеги".
        Element colleagues = Container.ensureCatalogByID(-1).getElementByID(2);

        // the catalog links make the organisation ivanov's main one
        assertTrue(AppHarness.waitFor(() -> NClient.currentUserElement().getMainOrg() == Container.ensureElementByID(5001, 1), 20));

        // "add user" of the group opens the directory for that group
        ((ContactsMainMenuActivity) main).startUsersCatalogActivity(false, colleagues);
        // Robolectric records the start instead of running it. Building the directory from that
        // intent keeps its extras, so the directory knows which group it was opened for.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(UsersCatalogActivity.class.getName(), started.getComponent().getClassName());
        Activity dir = Robolectric.buildActivity(UsersCatalogActivity.class, started).setup().get();

        // the organisation's people and its department
        assertTrue(AppHarness.waitFor(() -> ContactsJobsTest.visibleTexts(dir).containsAll(
                Arrays.asList("Иван Иванов", "Отдел продаж", "Пётр Петров", "Сергей Сидоров")), 20));

        // search by name: the stand-in's solr answer replaces the list
        ((EditText) dir.findViewById(R.id.usersCatalogSearchText)).setText("Сидор");
        dir.findViewById(R.id.usersCatalogBtnSearch).performClick();
        // The list view must be shown and petrov must be absent; otherwise an unchanged directory
        // would also contain sidorov and pass.
        assertTrue(AppHarness.waitFor(() -> dir.findViewById(R.id.usersCatalogCurrentSearchListView).isShown()
                && ContactsJobsTest.visibleTexts(dir).contains("Сергей Сидоров")
                && !ContactsJobsTest.visibleTexts(dir).contains("Пётр Петров"), 20));

        // clearing the word brings the directory back
        ((EditText) dir.findViewById(R.id.usersCatalogSearchText)).setText("");
        // Only the text is cleared, with no search click, and the full directory still returns.
        assertTrue(AppHarness.waitFor(() -> ContactsJobsTest.visibleTexts(dir).contains("Пётр Петров"), 10));

        // add sidorov: the dialog offers the group the directory was opened for
        User sidorov = (User) Container.ensureElementByID(1003, 2);
        // The row may still be loading, so the test polls for the button before clicking it.
        assertTrue(AppHarness.waitFor(() -> contactsButtonOf(dir, sidorov) != null, 10));
        contactsButtonOf(dir, sidorov).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // it shows with "from the list" chosen and the group selected
        assertTrue(AppHarness.waitFor(() -> ((RadioButton) add.findViewById(R.id.addToContactsDialogRbFromList)).isChecked(), 5));
        // The selected spinner item equals the group name string, which shows the dialog
        // preselected the group the directory was opened for.
        assertEquals("Коллеги", ((Spinner) add.findViewById(R.id.addToContactsDialogGroupSpinner)).getSelectedItem());
        add.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        // The alternation accepts 1002 and 1003 in either order under group 2, so the order of
        // members within a group is not asserted.
        assertTrue(AppHarness.waitFor(() -> standInList().startsWith("[ID=2;]Коллеги\n")
                && standInList().matches("(?s)\\[ID=2;\\]Коллеги\n(1002=\n1003=|1003=\n1002=)\n.*"), 30));

        // add the whole department: a contact group of its name with its people
        Element department = Container.ensureElementByID(7001, 10);
        assertTrue(AppHarness.waitFor(() -> contactsButtonOf(dir, department) != null, 10));
        contactsButtonOf(dir, department).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask != add && ask.isShowing());
        ask.findViewById(2).performClick();
        // The new group's ID is whatever the app assigned, so it is matched with \d+; its two
        // members again appear in either order.
        assertTrue(AppHarness.waitFor(() -> standInList().matches(
                "(?s).*\\[ID=\\d+;\\]Отдел продаж\n(1002=\n1003=|1003=\n1002=)\n.*"), 30));
        // the app's contact list follows: the tab counts sidorov in "Коллеги", the new group holds both
        assertTrue(AppHarness.waitFor(() -> ContactsJobsTest.visibleTexts(main).contains("Коллеги (2)"), 20));
        // Scans catalog -1 for a non-deleted group with the department's name and returns false
        // until it exists and holds both users.
        assertTrue(AppHarness.waitFor(() -> {
            List<Element> groups = new ArrayList<>();
            Container.ensureCatalogByID(-1).fillElements(groups);
            for (Element g : groups) {
                if (!g.isDeleted() && "Отдел продаж".equals(g.getName())) {
                    return g.hasChild(sidorov) && g.hasChild(Container.ensureElementByID(1002, 2));
                }
            }
            return false;
        }, 20));

        // the department's button now takes its people out of that contact group again (the group stays)
        contactsButtonOf(dir, department).performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        assertTrue(remove != ask && remove.isShowing());
        remove.findViewById(2).performClick();
        // The department group remains as a header with no member lines, and it is last in the
        // list.
        assertTrue(AppHarness.waitFor(() -> standInList().endsWith("]Отдел продаж\n"), 30));
        // Removing the department's people must leave their membership in "Коллеги" untouched.
        assertTrue(standInList().matches("(?s)\\[ID=2;\\]Коллеги\n(1002=\n1003=|1003=\n1002=)\n.*"));
    }
}
