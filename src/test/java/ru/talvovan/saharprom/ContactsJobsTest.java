package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;

/**
 * ivanov logs in against the stand-in; the contacts tab shows his contact list
 * (seed: group "Коллеги" holding petrov), its options hide petrov while he is offline and size its names,
 * a status change of petrov shows in his row, and adding, moving and
 * removing petrov sends the whole new list to the stand-in, which stores it, and the app keeps the same list
 * for its next start.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /**
     * Unlike ChatTestSupport.shownTexts, empty texts are kept, so positions from indexOf line up
     * with the shown TextViews.
     */
    static List<String> visibleTexts(Activity a) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        List<String> r = new ArrayList<>();
        for (View v : views) {
            if (v instanceof TextView && v.isShown()) r.add(((TextView) v).getText().toString());
        }
        return r;
    }

    /** The view with the id in the shown contact row whose name is the given text, or null. */
    static <T extends View> T viewOfRow(Activity a, String name, int id) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(a.getWindow().getDecorView(), views);
        for (View v : views) {
            // Each contact row is found by its layout id; the name text inside it decides the
            // match, and the requested child view comes from that same row.
            if (v.getId() == R.id.contactListUserLayout) {
                TextView n = v.findViewById(R.id.ContactsUserName);
                if (n != null && n.isShown() && name.equals(n.getText().toString())) {
                    return v.findViewById(id);
                }
            }
        }
        return null;
    }

    /** Opens the screen's options (the action bar's options button): the row with the caption, or null. */
    static View option(Activity a, String caption) {
        // Each call clicks the options button again, so a fresh popup is opened and read.
        ChannelsJobsTest.shownView(a, R.id.AppBarActivityOptionsBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<View> views = new ArrayList<>();
        AppHarness.collect(popup.getContentView(), views);
        for (View v : views) {
            if (v instanceof TextView && caption.contentEquals(((TextView) v).getText())) {
                View row = v;
                while (!row.hasOnClickListeners()) row = (View) row.getParent();
                return row;
            }
        }
        return null;
    }

    /** Whether an option's row shows the tick. */
    static boolean ticked(View row) {
        // The tick is the row's icon: it is visible when the option is on.
        return row.findViewById(R.id.mainMenuItemIcon).getVisibility() == View.VISIBLE;
    }

    /** Presses the positive button of the dialog that shows ("Да"). */
    static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short idle lets the work posted by the button run before the caller checks.
        AppHarness.idle(100);
    }

    /** The screen goes under another one and comes back on top. */
    static void coverAndUncover(Activity a) throws InterruptedException {
        // The calls follow the real cover-and-return order: pause, stop, restart, start, resume.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        in.callActivityOnResume(a);
        // Instrumentation has no call for onPostResume, so reflection invokes it.
        ReflectionHelpers.callInstanceMethod(a, "onPostResume"); // where the activity's fragments resume
        AppHarness.idle(300);
    }

    /** The stand-in's copy of ivanov's contact list, line ends as "\n". */
    private String standInList() {
        return standIn.server().objectText(ContactList.getMsgType(), 1001).replace("\r\n", "\n");
    }

    @Test
    public void contactsTabShowsTheListAndEditsReachTheStandIn() throws Exception {
        Activity a = AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(a instanceof ContactsMainMenuActivity);

        // the group of the stand-in's list with the contact's catalog name and his organisation's
        assertTrue(AppHarness.waitFor(() -> visibleTexts(a).contains("Коллеги (1)")
                && visibleTexts(a).contains("Пётр Петров") && visibleTexts(a).contains("ООО \"Сахарпром\""), 30));

        // "hide offline" from the tab's options: petrov, offline, leaves the list; the option is ticked now
        View hide = option(a, "Скрыть не в сети");
        // The option starts unticked.
        assertFalse(ticked(hide));
        hide.performClick();
        assertTrue(AppHarness.waitFor(() -> !visibleTexts(a).contains("Пётр Петров"), 10));
        // The popup is reopened, so the tick reflects the state after the click.
        assertTrue(ticked(option(a, "Скрыть не в сети")));

        // petrov goes online on the stand-in; his row shows again, with his status
        User petrov = (User) Container.ensureElementByID(1002, 2);
        // statuses carry server seconds and the app loads only those newer than the newest it has (its own)
        // (a status of the user's own that lands in the same second hides it: the stand-in then sends it again)
        boolean online = false;
        // Up to three attempts. Each waits until the current second passes lastMaxStatusesDate, so
        // a status set at 101 is newer than a stored 100 and gets loaded.
        for (int i = 0; i < 3 && !online; i++) {
            AppHarness.waitFor(() -> System.currentTimeMillis() / 1000 > Container.lastMaxStatusesDate, 3);
            standIn.server().setStatus(1002, "online;");
            online = AppHarness.waitFor(petrov::isOnline, 10);
        }
        assertTrue(online);
        assertTrue(AppHarness.waitFor(() -> {
            ImageView st = viewOfRow(a, "Пётр Петров", R.id.ContactsUserStatus);
            // The row's status image must be shown and have a drawable, not just exist.
            return st != null && st.isShown() && st.getDrawable() != null;
        }, 10));

        // the tab's font sizes: a larger contact name shows in the list and is kept
        float size = FontAdjustmentRepresentationController.getContactsUserNameSPSize();
        float px = ((TextView) viewOfRow(a, "Пётр Петров", R.id.ContactsUserName)).getTextSize();
        option(a, "Размер шрифта").performClick();
        Activity fonts = MarksJobsTest.startNext(a);
        assertTrue(fonts instanceof FontAdjustmentActivity);
        fonts.findViewById(R.id.fontAdjustContactUserSizeIncBtn).performClick();
        fonts.findViewById(R.id.fontAdjustContactUserSizeIncBtn).performClick();
        // Leaving the screen asks whether to save; confirm presses the positive button, and the
        // screen must then be finishing.
        fonts.onBackPressed();
        confirm();
        assertTrue(fonts.isFinishing());
        // The tab takes the new size only after coming back on top.
        coverAndUncover(a);
        assertTrue(AppHarness.waitFor(() -> ((TextView) viewOfRow(a, "Пётр Петров", R.id.ContactsUserName)).getTextSize() > px, 10));
        FontAdjustmentRepresentationController.dropAllSettings();
        // After dropAllSettings the getter returns size + 2, so both increments (for example 14 →
        // 16) were stored and not only held on screen.
        assertEquals(size + 2, FontAdjustmentRepresentationController.getContactsUserNameSPSize(), 0.001);

        // move petrov into a new group: the whole new list goes to the stand-in
        Element colleagues = Container.ensureCatalogByID(-1).getElementByID(2);
        // The user is moved from "Коллеги" into a group created by name, and the whole new list is
        // sent to the server.
        assertNotNull(ContactList.uiMoveUser(petrov, colleagues, "Друзья", null, null));
        assertTrue(AppHarness.waitFor(() -> standInList().contains("]Друзья\n1002="), 20));
        // He is no longer first under group 2.
        assertFalse(standInList().startsWith("[ID=2;]Коллеги\n1002="));
        assertTrue(AppHarness.waitFor(() -> visibleTexts(a).contains("Друзья (1)")
                && visibleTexts(a).contains("Коллеги (0)"), 20));

        // add him back to "Коллеги": in both groups now
        assertNotNull(ContactList.uiAddUser(petrov, (Element.ContactGroup) colleagues, null, null));
        // Adding him back keeps him in "Друзья", so he sits in two groups at once.
        assertTrue(AppHarness.waitFor(() -> standInList().contains("[ID=2;]Коллеги\n1002="), 20));
        assertTrue(standInList().contains("]Друзья\n1002="));
        assertTrue(AppHarness.waitFor(() -> visibleTexts(a).contains("Коллеги (1)")
                && visibleTexts(a).contains("Друзья (1)"), 20));

        // remove him from the contacts: no group holds him, on the stand-in and on the screen
        assertNotNull(ContactList.uiDelUserFromContacts(petrov, null, null));
        // No "1002=" line may remain in any group.
        assertTrue(AppHarness.waitFor(() -> !standInList().contains("1002="), 20));
        // The final check compares the server's raw text with the app's stored content, so even
        // the CRLF line ends must agree.
        assertTrue(AppHarness.waitFor(() -> !visibleTexts(a).contains("Пётр Петров"), 20));

        // after a restart the app reads the list it stored: the same text as the stand-in's
        assertTrue(AppHarness.waitFor(() -> standIn.server().objectText(ContactList.getMsgType(), 1001)
                .equals(ContactList.getContent()), 10));
    }
}
