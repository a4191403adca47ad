/*
 * Logs into the hub activity, seeds reminders so the menu's badge counts are known, opens the main
 * menu dialog and taps its rows by caption. Each tap's result is checked through Robolectric's
 * started-activity queue. Because the menu stays open between taps, one Dialog reference serves
 * every tap in turn. The test also covers the marks list's font-size option, the tab block that
 * switches the hub's current tab, the groups drop-down in its own popup window, and
 * DefMenuActionsFragment added on top of the hub.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.listadapters.MainMenuExpandableListAdapter;
import ru.talvovan.saharprom.listadapters.MainMenuItemClass;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.utils.BundleIntentUtils;

/**
 * The hub's menu button opens the main menu; its items open the screens they name, the reminder
 * and notification items carry the counts of the app's database as badges; the quick actions open their tabs.
 * The marks list it opens sizes its text from its options.
 * (Under Robolectric the menu's closing animation never reports its end, so the menu stays open between taps.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {

    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** The shown row of the open menu with this caption. */
    private static View item(Dialog menu, String caption) {
        // Rows are matched by layout id, shown state and the caption in their MainMenuItemClass
        // tag, so a hidden row with the same caption is passed over.
        List<View> views = new ArrayList<>();
        AppHarness.collect(menu.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v.getId() == R.id.mainMenuItemMainLayout && v.isShown()
                    && caption.equals(((MainMenuItemClass) v.getTag()).itemCaption)) return v;
        }
        return null;
    }

    /** The badge text of a row, or null when no badge shows. */
    private static String badge(View row) {
        View b = row.findViewById(R.id.mainMenuItemNewEventsLayout);
        // A hidden badge gives null, so assertEquals(null, ...) checks that no badge shows.
        return b.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.mainMenuItemNewEventsText)).getText().toString() : null;
    }

    /** Taps the row and returns the screen it started. */
    private static Intent tap(BaseActivity hub, Dialog menu, String caption) throws InterruptedException {
        View row = item(menu, caption);
        assertNotNull(caption, row);
        row.performClick();
        // A tap that only changes the menu or the hub's tab starts nothing, and the next started
        // activity is then null.
        AppHarness.idle(200);
        return shadowOf(hub).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> cls, Intent started) {
        assertNotNull(cls.getSimpleName(), started);
        assertEquals(cls.getName(), started.getComponent().getClassName());
    }

    @Test
    public void menuItemsOpenTheirScreensWithBadgeCounts() throws Exception {
        ContactsMainMenuActivity hub = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        // the seed's unread notification, and overdue reminders: one on ivanov himself, two on petrov
        int past = (int) (System.currentTimeMillis() / 1000) - 600;
        Element me = Container.ensureElementByID(1001, 2);
        Element petrov = Container.ensureElementByID(1002, 2);
        MarksSubscriber.uiAddMarkAsPrivate(me, "Сдать отчёт", 0, past, null);
        MarksSubscriber.uiAddMarkAsPrivate(petrov, "Позвонить Петрову", 0, past, null);
        // past + 60 is still in the past, so element 1002 has two overdue reminders and element
        // 1001 has one.
        MarksSubscriber.uiAddMarkAsPrivate(petrov, "Забрать накладные", 0, past + 60, null);
        // The counts update asynchronously. The poll waits for 1 unread notification, 1 overdue
        // reminder on the current user and 2 on other users.
        assertTrue(AppHarness.waitFor(() -> hub.getUnreadTalvovanNotificationsCount() == 1
                && Element.getExpiredCurrentUserMarkRemindersCount() == 1
                && Element.getExpiredOtherUsersMarkRemindersCount() == 2, 30));

        // the menu button of the hub's bar
        hub.findViewById(R.id.AppBarActivityMainMenuBtn).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Иван Иванов", ((TextView) menu.findViewById(R.id.activityMainMenuUserName)).getText().toString());
        // The badges show those counts: own marks 1, all marks 2, notifications 1. Settings has
        // none.
        assertEquals("1", badge(item(menu, "Мои пометки")));
        assertEquals("2", badge(item(menu, "Все пометки")));
        assertEquals("1", badge(item(menu, "Уведомления")));
        assertEquals(null, badge(item(menu, "Настройки")));

        Intent started = tap(hub, menu, "Мои пометки");
        assertStarted(AttentionOnActivity.class, started);
        // The mode extra tells the own-marks list from the all-marks list opened next.
        assertEquals("my_attention_on", BundleIntentUtils.getParamFromIntent(started, "attention_on_mode", ""));
        // the marks list's options size its marks' text: a larger text shows in the list and is kept
        Activity marks = Robolectric.buildActivity(AttentionOnActivity.class, started).setup().get();
        assertTrue(AppHarness.waitFor(() -> markText(marks) != null, 20));
        // Keeps the stored size in sp and the shown size in px, to compare against after the
        // increase.
        float size = FontAdjustmentRepresentationController.getMarksTextSPSize(), px = markText(marks).getTextSize();
        ContactsJobsTest.option(marks, "Размер шрифта").performClick();
        Activity fonts = MarksJobsTest.startNext(marks);
        fonts.findViewById(R.id.fontAdjustMarksTextSizeIncBtn).performClick();
        fonts.onBackPressed();
        ContactsJobsTest.confirm();
        ContactsJobsTest.coverAndUncover(marks);
        // The larger size must reach the list once it is in front again, so the shown text size is
        // polled.
        assertTrue(AppHarness.waitFor(() -> markText(marks).getTextSize() > px, 10));
        FontAdjustmentRepresentationController.dropAllSettings();
        // The getter still gives size + 1 after dropAllSettings, so the increase was kept, not
        // only shown. One press adds 1 sp.
        assertEquals(size + 1, FontAdjustmentRepresentationController.getMarksTextSPSize(), 0.001);
        started = tap(hub, menu, "Все пометки");
        assertStarted(AttentionOnActivity.class, started);
        assertEquals("attention_on", BundleIntentUtils.getParamFromIntent(started, "attention_on_mode", ""));
        assertStarted(TalvovanNotificationsActivity.class, tap(hub, menu, "Уведомления"));
        started = tap(hub, menu, "Торговая система Сахарпром");
        assertStarted(OneElementActivity.class, started);
        assertEquals("4:50344", BundleIntentUtils.getParamFromIntent(started, "bundle_param_element", ""));
        assertStarted(ApplicationSettingsActivity.class, tap(hub, menu, "Настройки"));
        assertStarted(GlobalSearchActivity.class, tap(hub, menu, "Поиск"));

        // the tab block: its header (the tab the menu was opened on) opens into the tabs, each switches the hub's
        // tab; the menu then rebuilds with the block closed
        String[][] tabs = {
                {"Переписка", ContactsMainMenuActivity.MESSAGES_HISTORY_FRAGMENT_CODE},
                {"Каналы", ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE},
                {"Приложения", ContactsMainMenuActivity.SERVICES_FRAGMENT_CODE},
                {"Контакты", ContactsMainMenuActivity.CONTACTS_FRAGMENT_CODE}};
        // Each round taps the block's header "Контакты", the tab the menu was opened on, which
        // starts nothing. Then it taps a tab, which also starts nothing but changes the hub's
        // current tab code.
        for (String[] tab : tabs) {
            assertEquals(null, tap(hub, menu, "Контакты"));
            assertEquals(null, tap(hub, menu, tab[0]));
            assertEquals(tab[1], hub.getCurrentMainTabCode());
        }

        // "Группы" drops down the user's groups (none) and "Создать группу", which opens the web form
        assertEquals(null, tap(hub, menu, "Группы"));
        ExpandableListView groups = popupList();
        assertNotNull(groups);
        List<String> captions = new ArrayList<>();
        int create = -1;
        // Captions are collected in group order, and create keeps the position of the "Создать
        // группу" row for the click below.
        for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
            String c = ((MainMenuItemClass) groups.getExpandableListAdapter().getGroup(i)).itemCaption;
            captions.add(c);
            if ("Создать группу".equals(c)) create = i;
        }
        assertEquals(List.of("Нет групп", "Создать группу"), captions);
        // An item click with no view, at the create row's group position, with the id the adapter
        // gives for it.
        groups.performItemClick(null, create, groups.getExpandableListAdapter().getGroupId(create));
        AppHarness.idle(200);
        assertStarted(WebAddTalvovanOrgCommunityActivity.class, shadowOf(hub).getNextStartedActivity());

        // the quick actions (nothing in the hub places them; put on top of it here): a tab, and the search
        DefMenuActionsFragment quick = new DefMenuActionsFragment();
        // commitNow attaches the fragment at once, so its view exists for the text searches below.
        hub.getSupportFragmentManager().beginTransaction().add(android.R.id.content, quick).commitNow();
        AppHarness.idle(200);
        textIn(quick.getView(), "Каналы").performClick();
        assertEquals(ContactsMainMenuActivity.FORUMS_FRAGMENT_CODE, hub.getCurrentMainTabCode());
        textIn(quick.getView(), "Поиск").performClick();
        assertStarted(GlobalSearchActivity.class, shadowOf(hub).getNextStartedActivity());
    }

    /** The text of the shown mark "Сдать отчёт" in the list, or null. */
    private static TextView markText(Activity list) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(list.getWindow().getDecorView(), views);
        for (View v : views) {
            if (v.getId() == R.id.oneMarkText && v.isShown() && "Сдать отчёт".contentEquals(((TextView) v).getText())) return (TextView) v;
        }
        return null;
    }

    private static View textIn(View root, String text) {
        List<View> views = new ArrayList<>();
        AppHarness.collect(root, views);
        for (View v : views) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        }
        throw new AssertionError("no " + text);
    }

    /** The list of the menu's drop-down pop-up window. */
    private static ExpandableListView popupList() throws InterruptedException {
        // The drop-down is its own window added to the window manager, not part of the dialog, so
        // every root the shadow window manager holds is searched. The menu's own list id is
        // excluded.
        AppHarness.idle(200);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) AppHarness.collect(root, views);
        for (View v : views) {
            if (v instanceof ExpandableListView && v.getId() != R.id.activityMainMenuItems
                    && ((ExpandableListView) v).getExpandableListAdapter() instanceof MainMenuExpandableListAdapter) {
                return (ExpandableListView) v;
            }
        }
        return null;
    }
}
