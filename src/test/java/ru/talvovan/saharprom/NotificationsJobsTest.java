package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import ru.talvovan.saharprom.db.DB;

/** The platform notifications inbox, answered by the user and sent to the stand-in in one batch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsJobsTest {
    @Rule
    public final AppHarness.StandIn standIn = new AppHarness.StandIn(PagesSupport.EXTRA_SEED[4], PagesSupport.EXTRA_SEED[5], PagesSupport.EXTRA_SEED[6],
            "notification|1001|250|Юристы|Подписать договор?|EVENT_DIALOG_YESNO|5|BTNYES=Подписать;BTNNO=Не подписывать",
            "notification|1001|200|Секретарь|Перенести встречу?|EVENT_DIALOG_YESNO|3|BTNYES=Перенести;BTNNO=Оставить");

    /** The row (list item) that shows the text, and in it the button with the caption. */
    private static View inRowOf(Activity a, String rowText, String caption) {
        TextView t = PagesSupport.shownText(a, rowText);
        assertNotNull("no row for " + rowText + " in " + PagesSupport.texts(a), t);
        for (View p = t; p.getParent() instanceof ViewGroup; p = (View) p.getParent()) {
            java.util.List<View> vs = new java.util.ArrayList<>();
            AppHarness.collect(p, vs);
            for (View v : vs) {
                if (v instanceof TextView && v.isShown() && caption.contentEquals(((TextView) v).getText())) return v;
            }
        }
        throw new AssertionError("no " + caption + " near " + rowText + " in " + PagesSupport.texts(a));
    }

    @Test
    public void inboxShowsTheNotificationsAndSendsTheAnswersInABatch() throws Exception {
        ContactsMainMenuActivity main = (ContactsMainMenuActivity) AppHarness.launchAndLogIn("ivanov", "secret1");
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt("SELECT COUNT(*) FROM UCBMSG", 0) == 6, 20));

        assertTrue(main.processMainMenuTag("base_activity_talvovan_notifications"));
        Activity inbox = PagesSupport.startNext(main);
        assertTrue(inbox instanceof TalvovanNotificationsActivity);
        String all = PagesSupport.texts(inbox);
        // tabs with their counts of new notifications: 6 in all, 1 important (priority 7), 4 need an answer (3-5)
        assertTrue(all, all.contains("[Все][6][Важные][1][Нужен ответ][4]"));
        assertTrue(all, all.contains("Срочно: проверка склада") && all.contains("[Собрание в пятницу в 10:00]"));

        inRowOf(inbox, "Согласовать поставку?", "Согласовать").performClick();
        inRowOf(inbox, "Подписать договор?", "Не подписывать").performClick();
        inRowOf(inbox, "Перенести встречу?", "Игнорировать").performClick();
        RadioButton evening = (RadioButton) inRowOf(inbox, "Опрос: Удобное время собрания?", "Вечер");
        evening.performClick();
        inRowOf(inbox, "Опрос: Удобное время собрания?", "Ответить").performClick();

        // the four answers reach the stand-in's endpoint, which sends the changed states back
        assertTrue(AppHarness.waitFor(() -> {
            Map<String, Integer> st = standIn.server().notificationStatuses(1001);
            return st.get("Согласовать поставку?") == 2 && st.get("Подписать договор?") == 3
                    && st.get("Перенести встречу?") == -42 && st.get("Удобное время собрания?") == 2;
        }, 20));
        assertTrue(AppHarness.waitFor(() -> DB.getOneInt("SELECT COUNT(*) FROM UCBMSG WHERE UCB_SEND_STATUS<>0", -1) == 0, 10));
        assertEquals(0, (int) standIn.server().notificationStatuses(1001).get("Срочно: проверка склада"));
        AppHarness.idle(500);
        // the ignored one offers to change the answer; the answered ones have no buttons any more
        String after = PagesSupport.texts(inbox);
        // at 320 dp (real font widths) its result and link are as wide as each of their words (the time beside them took the whole row)
        for (TextView t : new TextView[] {PagesSupport.shownText(inbox, "Вы проигнорировали "), PagesSupport.shownText(inbox, "Изменить")}) {
            assertNotNull(after, t);
            for (String w : t.getText().toString().trim().split(" ")) assertTrue(w + ": " + t.getWidth() + " px", t.getWidth() >= t.getPaint().measureText(w));
        }
        assertTrue(after, !after.contains("[Согласовать]") && !after.contains("[Не подписывать]") && !after.contains("[Перенести]"));
        // only the two word notifications are new now; no count shows on "Нужен ответ"
        assertTrue(after, after.matches("^\\[Все\\]\\[2\\]\\[Важные\\]\\[1\\]\\[Нужен ответ\\]\\[\\d\\d\\..*"));
        // a row with no result (its time alone in a horizontal row) and one with options (a vertical one) keep the time at the right
        for (String row : new String[] {"Подписать договор?", "Опрос: Удобное время собрания?"}) {
            TextView time = ((View) PagesSupport.shownText(inbox, row).getParent()).findViewById(R.id.talvovanNotificationContentDefTimeText);
            assertEquals(row, ((View) time.getParent()).getWidth(), time.getRight());
        }
        // "Изменить" reopens the question: status 1 at the stand-in and the answer buttons back in its row
        PagesSupport.shownText(inbox, "Изменить").performClick();
        assertTrue(AppHarness.waitFor(() -> standIn.server().notificationStatuses(1001).get("Перенести встречу?") == 1, 20));
        AppHarness.idle(500);
        inRowOf(inbox, "Перенести встречу?", "Перенести");

        // a configuration change recreates the inbox: the pager takes its pages back from the saved state,
        // and the page it shows is still the screen's current one
        assertTrue(main.processMainMenuTag("base_activity_talvovan_notifications"));
        ActivityController<TalvovanNotificationsActivity> again =
                Robolectric.buildActivity(TalvovanNotificationsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        again.recreate();
        AppHarness.idle(1500);
        Fragment current = again.get().talvovanNotificationsRepresentationController.getCurrentFragment();
        assertSame(again.get(), current.getActivity());
        assertEquals(0, ((TalvovanNotificationsFragment) current).getStartModeId());
    }
}
