/*
 * Checks how contacts end up grouped and ordered in the contacts tab. Rows are written into the
 * ELEMENTS table, a contact list text is parsed, the catalog is told it changed, and ContactsCache
 * then gives the group list that ContactlistExpandableListAdapter shows. Small helpers turn
 * elements, a group's children and a group header view into plain strings, so the assertions
 * compare names. A second test builds the element info adapter with a single avatar row and checks
 * that the avatar still has its picture after a tap.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.ContactsCache;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.ContactlistExpandableListAdapter;
import ru.talvovan.saharprom.listadapters.ElementInfoItemClass;
import ru.talvovan.saharprom.listadapters.ElementInfoListAdapter;

/**
 * The contact list's grouping and ordering rules, from a contact list text through the app's parser
 * (ContactList.parseContacts2), its database and catalog load, ContactsCache and the tab's adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListAdapterTest {

    /**
     * Casts every entry to Element, so a list holding anything else fails with a
     * ClassCastException.
     */
    private static List<String> names(List<?> elements) {
        List<String> r = new ArrayList<>();
        for (Object e : elements) r.add(((Element) e).getName());
        return r;
    }

    /**
     * Reads the children through the adapter's own getChild, so the names reflect whatever filter
     * the adapter applies at that moment, such as online-only.
     */
    private static List<String> children(ContactlistExpandableListAdapter ad, int group) {
        List<Object> r = new ArrayList<>();
        for (int i = 0; i < ad.getChildrenCount(group); i++) r.add(ad.getChild(group, i));
        return names(r);
    }

    /**
     * Inflates a fresh group view under a throwaway FrameLayout and reads its header text, for
     * example "Отдел (2)".
     */
    private static String header(ContactlistExpandableListAdapter ad, BaseActivity a, int group) {
        return ((TextView) ad.getGroupView(group, true, null, new FrameLayout(a)).findViewById(R.id.GroupTextView))
                .getText().toString();
    }

    @Test
    public void groupsInListOrderOtherContactsLastUsersByNameOnlineFilter() throws Exception {
        BaseActivity a = (BaseActivity) AppHarness.launch();
        // One timestamp in seconds, shared by the inserted rows, the parsed list and the status
        // changes.
        int t = (int) (System.currentTimeMillis() / 1000);
        DB.exec(Tables.ELEMENTS.getSQLReplace(2001, 2, "Борис Борисов", "<edit></edit>", t, 0, 1));
        DB.exec(Tables.ELEMENTS.getSQLReplace(2002, 2, "Алла Аллова", "<edit></edit>", t, 0, 1));
        DB.exec(Tables.ELEMENTS.getSQLReplace(2003, 2, "Вера Верова", "<edit></edit>", t, 0, 1));
        // Group 1 holds 2003, group 7 "Отдел" holds 2001 and 2002, group 5 "Пустая" holds nobody,
        // and group 9 "Склад" holds 2003 again. Group 1 is listed first in the text but is
        // expected last.
        ContactList.parseContacts2(t, "[ID=1;]\r\n2003=\r\n[ID=7;]Отдел\r\n2001=\r\n2002=\r\n"
                + "[ID=5;]Пустая\r\n[ID=9;]Склад\r\n2003=\r\n");
        Container.doAfterCatalogChanged();

        ContactsCache cache = new ContactsCache();
        cache.reloadContacts("test");
        ArrayList<Element> groups = cache.getContactGroups();
        // groups keep the list's order; the "other contacts" group (ID 1) is named and always last
        assertEquals(List.of("Отдел", "Пустая", "Склад", ContactList.OTHER_CONTACTS_GROUP_NAME), names(groups));

        ContactlistExpandableListAdapter ad = new ContactlistExpandableListAdapter(a, groups,
                null, null, null, null, null, false, null, null, this);
        assertEquals(4, ad.getGroupCount());
        assertEquals(List.of("Алла Аллова", "Борис Борисов"), children(ad, 0)); // by name, not list order
        // Group index 1 is "Пустая", which the list text gives no members.
        assertEquals(0, ad.getChildrenCount(1));
        assertEquals("Отдел (2)", header(ad, a, 0));
        assertEquals("Пустая (0)", header(ad, a, 1));

        // "hide offline": only online users stay, groups stay
        ((User) Container.ensureElementByID(2001, 2)).status.setStrStatus("online;", t, "test");
        ((User) Container.ensureElementByID(2002, 2)).status.setStrStatus("offline;", t, "test");
        // By now 2001 is online and 2002 is offline; 2003 is given no status at all.
        ad.setShowOnlineUsersOnly(true);
        assertEquals(List.of("Борис Борисов"), children(ad, 0));
        // "Склад" only holds 2003, which was never set online, so it shows no children.
        assertEquals(0, ad.getChildrenCount(2));
        assertEquals(4, ad.getGroupCount());

        // the current user's own pseudo group comes first, holds only him and has no header text
        ((Catalog.ContactGroups) Container.ensureCatalogByID(-1))
                .setCurrentUserElement((User) Container.ensureElementByID(2002, 2));
        // Reloads the cache so that the group list is rebuilt with the current user just set.
        cache.reloadContacts("test");
        groups = cache.getContactGroups();
        assertEquals(Catalog.OWN_USER_PSEUDO_GROUP_ID, groups.get(0).getId());
        assertEquals(List.of("Отдел", "Пустая", "Склад", ContactList.OTHER_CONTACTS_GROUP_NAME),
                names(groups.subList(1, groups.size())));
        ad = new ContactlistExpandableListAdapter(a, groups, null, null, null, null, null, false, null, null, this);
        assertEquals("", header(ad, a, 0));
        // Only 2002, the element made the current user, is in the pseudo group.
        assertEquals(List.of("Алла Аллова"), children(ad, 0));
    }

    @Test
    public void elementInfoAvatarRowShowsTheElementsAvatarAlsoAfterATap() throws Exception {
        BaseActivity a = (BaseActivity) AppHarness.launch();
        DB.exec(Tables.ELEMENTS.getSQLReplace(2001, 2, "Борис Борисов", "<edit></edit>", (int) (System.currentTimeMillis() / 1000), 0, 1));
        HashMap<String, String> avatarRow = new HashMap<>();
        // The row's map carries only the avatar tag, with an empty value.
        avatarRow.put(ElementInfoItemClass.ITEM_IS_AVATAR_TAG, "");
        ElementInfoListAdapter ad = new ElementInfoListAdapter(a, List.of(new ElementInfoItemClass(avatarRow)),
                Container.ensureElementByID(2001, 2));
        ImageView avatar = ad.getView(0, null, new FrameLayout(a)).findViewById(R.id.userInfoItemImageView);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        assertNotNull(avatar.getDrawable());
        avatar.performClick(); // the tap toggles the size and keeps the picture
        assertNotNull(avatar.getDrawable());
    }
}
