/*
 * Collects the history entries of one day. The caller creates a group with the date of its first
 * message, adds the last message with each user through addUserMsg, and reads the entries back by
 * index. getGroupDateAsString turns the stored seconds into a header that is measured against the
 * device's current day. setNewStatusToMsg changes a read status in place, so the list can be
 * redrawn without rebuilding the groups.
 */
package ru.talvovan.saharprom.listadapters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;

/**
 * One day of the messages history (MessagesHistoryActivity): the header of an expandable group and
 * the last message with each user on that day, newest first as the caller sorted them.
 */
public class MessageHistoryDateGroup {

    /**
     * The last message with one user (or the user's draft, or a push message that is not in the
     * database yet). Drafts carry negative ids (-userId, -msgDate) so they never equal a real message.
     */
    public static class MsgHistoryUserMsgElement {
        public int msgSerId;
        public int msgNumId;
        public int userId;
        public int msgDate;
        /** Read status of the message as stored in MSGS; -1 shows no read mark. */
        public int readStatus;
        public String msgText;
        /** Text with smiles and images, built by the adapter once and dropped when msgText changes. */
        public CharSequence parsedMsgText = null;
        public boolean hasImages = false;
        public boolean isDraft = false;
        /** Id of the push message this element was built from, "" for database messages. */
        public String iniMsgId = "";
        /** The user of catalog 2, never null (an unknown user is created empty by the catalog). */
        public Element userElement;

        /**
         * Database messages use this constructor; it passes an empty push id, so iniMsgId tells
         * them apart from push-built elements.
         */
        public MsgHistoryUserMsgElement(int msgSerId, int msgNumId, int userId, int msgDate, int readStatus, String msgText) {
            this(msgSerId, msgNumId, userId, msgDate, readStatus, msgText, "");
        }

        public MsgHistoryUserMsgElement(int msgSerId, int msgNumId, int userId, int msgDate, int readStatus, String msgText,
                                        String iniMsgId) {
            this.msgSerId = msgSerId;
            this.msgNumId = msgNumId;
            this.userId = userId;
            this.msgDate = msgDate;
            this.readStatus = readStatus;
            // A null text is stored as "", so the adapter can work with msgText and compare it
            // without null checks.
            this.msgText = (msgText == null) ? "" : msgText;
            this.iniMsgId = (iniMsgId == null) ? "" : iniMsgId;
            // The catalog lookup runs for every element built, drafts included, since they carry
            // the user's real id in userId.
            this.userElement = Container.ensureElementByID(userId, 2);
        }
    }

    /** Date (unix seconds) of the first message that opened this day group. */
    private int msgDateSec;
    public List<MsgHistoryUserMsgElement> userMsgs = new ArrayList<MsgHistoryUserMsgElement>();

    public MessageHistoryDateGroup(int msgDateSec) {
        this.msgDateSec = msgDateSec;
    }

    public void addUserMsg(MsgHistoryUserMsgElement msgElement) {
        if (msgElement == null)
            return;
        userMsgs.add(msgElement);
    }

    /**
     * "Сегодня", "Вчера", otherwise the day with the month ("5 марта"), and the year too when it is
     * not the current one ("5 марта 2019").
     */
    public String getGroupDateAsString() {
        Calendar day = Calendar.getInstance();
        // The value is widened to long before multiplying, because seconds times 1000 overflow an
        // int for any current time (for example 1,600,000,000 × 1000).
        day.setTimeInMillis(((long) msgDateSec) * 1000L);
        Calendar now = Calendar.getInstance();
        if (isSameDay(day, now))
            return "Сегодня";
        Calendar yesterday = Calendar.getInstance();
        // Yesterday is found by stepping back one day from now, so on the first day of a year it
        // rolls into the last day of the previous year. That is why isSameDay compares the year as
        // well.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, yesterday))
            return "Вчера";
        // The year is shown only for other years. A message from the 5th of March of an earlier
        // year gives "5 марта 2019"; one from the current year gives "5 марта".
        String pattern = (day.get(Calendar.YEAR) == now.get(Calendar.YEAR)) ? "d MMMM" : "d MMMM yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, new Locale("ru"));
        return sdf.format(new Date(((long) msgDateSec) * 1000L));
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Both calendars come from Calendar.getInstance, so days are compared in the device's
        // default time zone.
        return (a.get(Calendar.YEAR) == b.get(Calendar.YEAR)) && (a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR));
    }

    public int getMsgsCount() {
        return userMsgs.size();
    }

    public MsgHistoryUserMsgElement getMsgByIndex(int index) {
        // An index out of range gives null rather than an exception, so callers must check the
        // result.
        if (index < 0 || index >= userMsgs.size())
            return null;
        return userMsgs.get(index);
    }

    /**
     * Sets the read status of the message with these ids; drafts are skipped. Returns whether the
     * message is in this group.
     */
    public boolean setNewStatusToMsg(int msgSerId, int msgNumId, int newStatus) {
        // The scan stops at the first match. A false result lets the caller go on to the next day
        // group.
        for (MsgHistoryUserMsgElement msgElement : userMsgs) {
            if (msgElement == null || msgElement.isDraft)
                continue;
            if (msgElement.msgSerId == msgSerId && msgElement.msgNumId == msgNumId) {
                msgElement.readStatus = newStatus;
                return true;
            }
        }
        return false;
    }
}
