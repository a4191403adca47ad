/*
 * Unit-tests the static rules behind the messages history: whether two second-based timestamps
 * fall on the same calendar day, the sort order of items, the group captions (today, yesterday, a
 * date) and how a group changes a message's read status. Timestamps are built by at in the
 * device's default time zone, and msg wraps one as a minimal element, so the expectations hold for
 * any zone.
 */
package ru.talvovan.saharprom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.talvovan.saharprom.listadapters.MessageHistoryDateGroup;
import ru.talvovan.saharprom.listadapters.MessageHistoryDateGroup.MsgHistoryUserMsgElement;

/** The day grouping and ordering rules of the messages history. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryRulesTest {

    /**
     * clear() resets seconds and milliseconds as well, so equal arguments always give the same
     * epoch-second value; the cast to int keeps the second-based form the app compares.
     */
    private static int at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return (int) (c.getTimeInMillis() / 1000L);
    }

    /**
     * The user id fills both of the first two constructor arguments; the other values are fixed,
     * because these tests only compare dates.
     */
    private static MsgHistoryUserMsgElement msg(int userId, int date) {
        return new MsgHistoryUserMsgElement(1, userId, userId, date, 1, "текст");
    }

    @Test
    public void sameDayMeansSameCalendarDayNotTwentyFourHours() {
        // Two minutes past midnight and 23:59 on the same date count as one day, while 23:59 and
        // 00:01 the next day, two minutes apart, do not.
        assertTrue(MessagesHistoryActivity.areDatesTheSameDay(at(2024, Calendar.MARCH, 5, 0, 1), at(2024, Calendar.MARCH, 5, 23, 59)));
        assertFalse(MessagesHistoryActivity.areDatesTheSameDay(at(2024, Calendar.MARCH, 5, 23, 59), at(2024, Calendar.MARCH, 6, 0, 1)));
        // The same day and month in different years are different days.
        assertFalse(MessagesHistoryActivity.areDatesTheSameDay(at(2023, Calendar.MARCH, 5, 12, 0), at(2024, Calendar.MARCH, 5, 12, 0)));
        // no date on either side starts a new group
        assertFalse(MessagesHistoryActivity.areDatesTheSameDay(0, at(2024, Calendar.MARCH, 5, 12, 0)));
    }

    @Test
    public void newestFirstWithEmptySlotsLast() {
        // Two items on 5 March and one on 4 March, with a null placed among them in the list being
        // sorted.
        MsgHistoryUserMsgElement old = msg(1, at(2024, Calendar.MARCH, 4, 9, 0));
        MsgHistoryUserMsgElement mid = msg(2, at(2024, Calendar.MARCH, 5, 9, 0));
        MsgHistoryUserMsgElement recent = msg(3, at(2024, Calendar.MARCH, 5, 18, 0));
        List<MsgHistoryUserMsgElement> l = new ArrayList<>(Arrays.asList(mid, null, old, recent));
        Collections.sort(l, new MessagesHistoryActivity.MessageHistoryItemsComparator());
        // The comparator puts items newest first by timestamp (18:00 before 09:00 on 5 March, then
        // 4 March) and sorts the null slot to the end instead of failing.
        assertEquals(Arrays.asList(recent, mid, old, null), l);
    }

    @Test
    public void groupCaptionIsTodayYesterdayOrTheDate() {
        Calendar c = Calendar.getInstance();
        int now = (int) (c.getTimeInMillis() / 1000L);
        // "Сегодня" is expected for the current moment and "Вчера" for exactly one day before.
        assertEquals("Сегодня", new MessageHistoryDateGroup(now).getGroupDateAsString());
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Вчера", new MessageHistoryDateGroup((int) (c.getTimeInMillis() / 1000L)).getGroupDateAsString());
        // A date in another year gets day, genitive month name and year, e.g. 5 March 2019 gives
        // "5 марта 2019".
        assertEquals("5 марта 2019", new MessageHistoryDateGroup(at(2019, Calendar.MARCH, 5, 12, 0)).getGroupDateAsString());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // a date of this year that is neither today nor yesterday: the day and the month only
        Calendar other = Calendar.getInstance();
        // The date moves three days back, or forward when today is within the year's first three
        // days; if the result still lands in another year the check is skipped.
        other.add(Calendar.DAY_OF_YEAR, other.get(Calendar.DAY_OF_YEAR) > 3 ? -3 : 3);
        if (other.get(Calendar.YEAR) == year) {
            String caption = new MessageHistoryDateGroup((int) (other.getTimeInMillis() / 1000L)).getGroupDateAsString();
            // The pattern accepts one or two digits, a space and a lowercase Cyrillic month name,
            // with no year.
            assertTrue(caption, caption.matches("\\d{1,2} [а-я]+"));
        }
    }

    @Test
    public void readStatusChangeSkipsDraftsAndReportsWhetherTheGroupHoldsTheMessage() {
        // The draft has read status -1 and isDraft set; the real message has status 1; both carry
        // the same pair 7, 8 that setNewStatusToMsg matches on.
        MessageHistoryDateGroup g = new MessageHistoryDateGroup(at(2024, Calendar.MARCH, 5, 9, 0));
        MsgHistoryUserMsgElement draft = new MsgHistoryUserMsgElement(7, 8, 1002, at(2024, Calendar.MARCH, 5, 9, 0), -1, "черновик");
        draft.isDraft = true;
        MsgHistoryUserMsgElement real = new MsgHistoryUserMsgElement(7, 8, 1003, at(2024, Calendar.MARCH, 5, 8, 0), 1, "сообщение");
        g.addUserMsg(draft);
        g.addUserMsg(real);
        g.addUserMsg(null);
        // Three adds give a count of 2, so a null element does not count as a message.
        assertEquals(2, g.getMsgsCount());
        // The call returns true because the real message matches (7, 8); the draft matches too but
        // keeps -1, since drafts are skipped.
        assertTrue(g.setNewStatusToMsg(7, 8, 2));
        assertEquals(-1, draft.readStatus);
        assertEquals(2, real.readStatus);
        // No message has the pair (7, 9), so the call reports false.
        assertFalse(g.setNewStatusToMsg(7, 9, 2));
        // Index 2, past the two counted messages, gives null.
        assertSame(null, g.getMsgByIndex(2));
    }
}
