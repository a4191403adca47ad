/*
 * Checks that an element's marks tab shows marks inserted straight into MARKS in the expected
 * order. It also covers the flag and reminder filters, moving a mark into a folder and opening it,
 * search, and deleting a folder with its contents. Marks come from storeMark, folders and moves go
 * through MarksSubscriber's ui methods, and rows reads the list back through its adapter. Checks
 * poll because the tab reloads asynchronously.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.subscr.MarksSubscriber;

/**
 * An element's marks tab shows the marks of the app's database in the list's order (folders
 * first, then the newest change first), filters them by flag and reminder, keeps them in folders and searches them.
 */
@RunWith(RobolectricTestRunner.class)
public class MarksListTest {

    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn();

    /** A synced mark of Ivanov on Petrov, written straight into MARKS as the subscriber stores received ones. */
    private static int storeMark(int ageSec, int flag, int remind, String text) {
        // ageSec puts the change time that many seconds in the past, so ages 100, 200 and 300 list
        // the blue, unflagged and red marks in that order.
        int now = (int) (System.currentTimeMillis() / 1000);
        // A fresh increment id, also used in the server id 900 + inc so each row's ids differ; it
        // is returned for uiMoveMarkToFolder.
        int inc = MarksSubscriber.getIncrementID();
        DB.exec(Tables.MARKS.getSqlBuilder(inc, 4, 900 + inc, 2, 1002, 1001, 1, now - ageSec, flag, remind, text, 0).getInsert());
        return inc;
    }

    /**
     * Unlike MarksJobsTest.listedTexts, folder rows are kept, so folder names appear in the
     * expected lists.
     */
    private static List<String> rows(Activity tab) {
        List<String> r = new ArrayList<>();
        ListView list = tab.findViewById(R.id.otherUserMarksListView);
        if (list == null || list.getAdapter() == null) return r;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof OneMarkItemClass) r.add(((OneMarkItemClass) o).markText);
        }
        return r;
    }

    private static boolean shows(Activity tab, String... texts) {
        // Compares the whole list in order, so an extra row or a different order both fail.
        return rows(tab).equals(Arrays.asList(texts));
    }

    private static void select(Activity tab, int spinnerId, int position) throws InterruptedException {
        ((Spinner) tab.findViewById(spinnerId)).setSelection(position);
        // Gives the spinner's selection handling time to reload the list before the next check.
        AppHarness.idle(100);
    }

    @Test
    public void marksTabListsSortsFiltersFoldsAndSearchesTheStoredMarks() throws Exception {
        Activity main = AppHarness.launchAndLogIn("ivanov", "secret1");
        Element petrov = Container.ensureElementByID(1002, 2);
        int now = (int) (System.currentTimeMillis() / 1000);
        int red = storeMark(300, MarksSubscriber.RED_FLAG, 0, "Красная старая");
        // A reminder 60 seconds ago and one a day ahead are what filter positions 1 and 2 tell
        // apart: both kept at 1, only the past one at 2.
        storeMark(100, MarksSubscriber.BLUE_FLAG, now - 60, "Синяя, напоминание сработало");
        storeMark(200, 0, now + 86400, "Без флага, напоминание завтра");
        Element.Folder folder = MarksSubscriber.uiCreateFolder("Папка отчётов", petrov);
        assertNotNull(folder);

        // the tab shows them: the folder first, then the marks newest change first
        Activity tab = MarksJobsTest.openMarksTab(main, petrov);
        assertTrue(rows(tab).toString(), AppHarness.waitFor(() -> shows(tab, "Папка отчётов",
                "Синяя, напоминание сработало", "Без флага, напоминание завтра", "Красная старая"), 20));

        // flag filter: red only; back to all
        select(tab, R.id.otherUserMarksColorFilter, MarksSubscriber.RED_FLAG);
        assertTrue(rows(tab).toString(), AppHarness.waitFor(() -> !rows(tab).contains("Без флага, напоминание завтра")
                && rows(tab).contains("Красная старая"), 10));
        // Checked once after the wait, since the blue mark has to be filtered out already when the
        // red one shows.
        assertTrue(rows(tab).toString(), !rows(tab).contains("Синяя, напоминание сработало"));
        select(tab, R.id.otherUserMarksColorFilter, 0);

        // reminder filter: "Установлен" keeps both reminders, "Активен" only the one that has rung
        select(tab, R.id.otherUserMarksReminderFilter, 1);
        assertTrue(rows(tab).toString(), AppHarness.waitFor(() -> !rows(tab).contains("Красная старая")
                && rows(tab).contains("Синяя, напоминание сработало") && rows(tab).contains("Без флага, напоминание завтра"), 10));
        select(tab, R.id.otherUserMarksReminderFilter, 2);
        assertTrue(rows(tab).toString(), AppHarness.waitFor(() -> !rows(tab).contains("Без флага, напоминание завтра")
                && rows(tab).contains("Синяя, напоминание сработало"), 10));
        select(tab, R.id.otherUserMarksReminderFilter, 0);
        assertTrue(rows(tab).toString(), AppHarness.waitFor(() -> rows(tab).contains("Красная старая"), 10));

        // move the red mark into the folder: it leaves the top level and is found inside the folder
        assertTrue(MarksSubscriber.uiMoveMarkToFolder(petrov, red, folder.getId()));
        assertTrue(rows(tab).toString(), AppHarness.waitFor(() -> !rows(tab).contains("Красная старая"), 10));
        ListView list = tab.findViewById(R.id.otherUserMarksListView);
        // Row 0 is the folder because folders come first; clicking its content layout opens it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkContentLayout).performClick();
        // inside the folder: only its mark
        AppHarness.waitFor(() -> rows(tab).contains("Красная старая") && !rows(tab).contains("Синяя, напоминание сработало"), 10);
        List<String> inFolder = rows(tab);
        assertTrue(inFolder.toString(), inFolder.contains("Красная старая") && !inFolder.contains("Синяя, напоминание сработало"));

        // search in the marks of the element
        EditText search = tab.findViewById(R.id.otherUserMarksSearchText);
        // The search field is reached through the filter bar's search button before text is
        // entered.
        tab.findViewById(R.id.otherUserMarksSearchBtnFromFilters).performClick();
        search.setText("напоминание");
        tab.findViewById(R.id.otherUserMarksSearchBtnDefault).performClick();
        TextView found = tab.findViewById(R.id.otherUserMarksSearchNavigationText);
        // "1 из 2" is the navigation text expected for two hits, the two marks whose text contains
        // "напоминание".
        assertTrue(found.getText().toString(), AppHarness.waitFor(() -> "1 из 2".contentEquals(found.getText()), 10));
        assertTrue(rows(tab).toString(), rows(tab).containsAll(Arrays.asList("Синяя, напоминание сработало", "Без флага, напоминание завтра")));

        // deleting the folder deletes the mark in it
        MarksSubscriber.uiDeleteFolderAndAllItsContents(petrov, folder);
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt(
                "SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS>=0 AND MRK_TEXT='Красная старая'", -1) == 0, 10));
        // Only the two marks outside the folder remain; -1 keeps a failed query from passing.
        assertEquals(2, DB.getOneInt("SELECT COUNT(*) FROM MARKS WHERE MRK_SEND_STATUS>=0", -1));
    }
}
