/*
 * Covers adding and removing service apps for the logged-in user. The services tab is opened
 * first, and the catalog must be loaded before the add screen is started. A search on that screen
 * returns a hit, and the hit's card is opened and its install button pressed. The server must then
 * record the follow and the tab must show the new app. The other app is removed through its row
 * menu popup and the confirmation dialog; both the server and the tab must drop it, while the new
 * app stays.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.talvovan.saharprom.subscr.AppInfo;

/** A service app found by the search of the apps to add is added (its card's install button) and another is removed from the services tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PagesAddAppTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(PagesSupport.EXTRA_SEED);

    /**
     * Returns the clickable views whose tag is an AppInfo.Item with exactly this name, so an empty
     * list means the app is not shown.
     */
    private static List<View> appViews(Activity a, String name) {
        return PagesSupport.clickableTagged(a, t -> t instanceof AppInfo.Item && name.equals(((AppInfo.Item) t).name));
    }

    @Test
    public void appIsAddedThroughItsCardAndRemovedFromTheServicesTab() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // The services tab must show the installed app before the catalog and add screen are used.
        main.launchFragment(ContactsMainMenuActivity.SERVICES_FRAGMENT_CODE, null, true, true, "test");
        assertTrue(AppHarness.waitFor(() -> !appViews(main, "Склад онлайн").isEmpty(), 20));

        // the channel 5804 of ivanov offers the app 5902 once the catalog is in
        assertTrue(AppHarness.waitFor(() -> !AppInfo.getAppListToAdd().isEmpty(), 20));
        main.startAddApplicationActivity();
        Activity add = PagesSupport.startNext(main);
        assertTrue(String.valueOf(add), add instanceof AddApplicationActivity);
        assertTrue(PagesSupport.texts(add), AppHarness.waitFor(() -> !appViews(add, "Биржа сахара").isEmpty(), 10));
        // The already installed app must not be offered for adding.
        assertTrue(PagesSupport.texts(add), appViews(add, "Склад онлайн").isEmpty());
        // the search asks the stand-in for service apps; the found one is opened from the results
        ((EditText) add.findViewById(R.id.addApplicationSearchText)).setText("биржа");
        add.findViewById(R.id.addApplicationBtnSearch).performClick();
        // Search results replace the available apps list, so the test waits for that list to be
        // hidden and the searched app to appear.
        assertTrue(PagesSupport.texts(add), AppHarness.waitFor(() -> !add.findViewById(R.id.addApplicationAvailableAppsListView).isShown()
                && !appViews(add, "Биржа сахара").isEmpty(), 10));
        appViews(add, "Биржа сахара").get(0).performClick();
        Activity card = PagesSupport.startNext(add);
        assertTrue(String.valueOf(card), card instanceof OneElementActivity);
        assertTrue(AppHarness.waitFor(() -> PagesSupport.shownText(card, "Установить приложение") != null, 10));
        TextView install = PagesSupport.shownText(card, "Установить приложение");
        View clickable = install;
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        clickable.performClick();
        // The follow of app 5902 by user 1001 is checked on the server before the tab is checked.
        assertTrue(AppHarness.waitFor(() -> standIn.server().follows(1001, 4, 5902), 15));
        assertTrue(AppHarness.waitFor(() -> !appViews(main, "Биржа сахара").isEmpty(), 15));

        // remove "Склад онлайн" through its row menu and the confirmation
        View menu = null;
        for (View v : appViews(main, "Склад онлайн")) {
            // Among the app's tagged views, only the row's menu layout or image opens the menu; if
            // both match, the later one in the list is used.
            if (v.getId() == R.id.serviceItemMenuLayout || v.getId() == R.id.serviceItemMenuImage) menu = v;
        }
        assertNotNull(menu);
        menu.performClick();
        AppHarness.idle(300);
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        android.widget.ListView items = null;
        List<View> vs = new ArrayList<>();
        AppHarness.collect(popup.getContentView(), vs);
        // The popup's items are in a ListView inside its content view; the last one found is used.
        for (View v : vs) if (v instanceof android.widget.ListView) items = (android.widget.ListView) v;
        assertNotNull(items);
        int remove = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The index of the item titled "Удалить приложение" is looked up, because its position
            // in the menu is not fixed.
            if ("Удалить приложение".contentEquals(((MenuItem) items.getAdapter().getItem(i)).getTitle())) remove = i;
        }
        assertTrue(remove >= 0);
        // A null view is passed, so the item click listener must not depend on the clicked view.
        items.performItemClick(null, remove, items.getAdapter().getItemId(remove));
        AppHarness.idle(300);
        Dialog confirm = ShadowDialog.getLatestDialog();
        List<View> dv = new ArrayList<>();
        AppHarness.collect(confirm.getWindow().getDecorView(), dv);
        View yes = null;
        // The confirmation's positive choice is found by its text "Да" among all views of the
        // latest dialog.
        for (View v : dv) if (v instanceof TextView && "Да".contentEquals(((TextView) v).getText())) yes = v;
        assertNotNull(yes);
        yes.performClick();
        assertTrue(AppHarness.waitFor(() -> !standIn.server().follows(1001, 4, 5901), 15));
        assertTrue(AppHarness.waitFor(() -> appViews(main, "Склад онлайн").isEmpty(), 10));
        // Removing one app must leave the newly added one in the tab.
        assertTrue(!appViews(main, "Биржа сахара").isEmpty());
    }
}
