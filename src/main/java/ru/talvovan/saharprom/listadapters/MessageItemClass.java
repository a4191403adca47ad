/*
 * Holds one chat message for display: its ids, sender, date and text, plus state derived from
 * them, such as the read-status icon name, the parsed text and line count cached for the current
 * width, and the expansion and visibility flags. The integer read status drives the sending,
 * unread and icon fields through setReadStatusFromInt. Once a row reports that both its top and
 * its center are visible, checkReadOnShow marks an unread incoming message as read. It then keeps
 * the unread look briefly through needToShowUnread, notifies MsgSubscr and posts a repaint. Other
 * helpers turn the stored text and ids into share and report strings.
 */
package ru.talvovan.saharprom.listadapters;

import java.util.ArrayList;

import ru.talvovan.saharprom.OtherUserMessagesFragment;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Клас для экранного представлениея сообщений.
 * При сборке списка сообщений конструируется массив данных этого класса. Класс обеспечивает преобразование исходных
 * данных с номером сообщений и т.д. в нечто более-менее человеческое.
 */

public class MessageItemClass {
    public MessageItemClass(int msgSerIdParam, int msgNumIdParam, int  msgIncrementIdParam, int userIdParam,
                            boolean fromMeParam, boolean newMsgParam, boolean newDayParam,
                            int dateOfMsgParam, String textOfMsgParam, int readStatusParam, boolean fromPushParam)
    {
        showUnreadStartMoment = 0;
        this.msgSerId = msgSerIdParam;
        this.msgNumId = msgNumIdParam;
        this.msgIncrementId = msgIncrementIdParam;
        this.userId = userIdParam;
        this.fromMe = fromMeParam;
        this.newMsg = newMsgParam;
        this.newDay = newDayParam;
        this.dateOfMsg = dateOfMsgParam;
        this.textOfMsg = textOfMsgParam;
        // Sets readStatusAsInt, sending, unread and readStatusAsStr together, so status changes
        // should go through this method rather than through direct field writes.
        setReadStatusFromInt(readStatusParam);
        this.fromPush = fromPushParam;
        this.parsedMsgText = null;
        // A width of -1 means none has been applied yet, so the first real width passed to
        // setAvailableWidthValue always clears the caches.
        this.currentAvailableWidthValue = -1;
        this.numberOfLinesInText = -1;
        this.msgExpanded = false;
        this.needToShowExpandedAtStart = false;
        this.prevHeight = 0;
        this.dateValid = true;
        this.notExistOnServer = false;
        this.hasImages = false;
        this.unknownImagesCount = 0;
        this.imageUrls = null;
        this.isVirtual = false;
        showUnreadStartMoment = 0;
        topVisible = false;
        centerVisible = false;
    }
    public int msgSerId;

    public int msgNumId;
    public int msgIncrementId;
    public int userId;
    public boolean fromMe;
    public boolean newMsg;
    public boolean newDay;
    public int dateOfMsg;
    public String textOfMsg;

    public String getReadStatus(){
        // A message missing on the server shows the vmg_no icon whatever its read status.
        if(isNotExistOnServer()) return  "@drawable;vmg_no";
        else return readStatusAsStr;
    }
    public boolean isUnread(){
        // Messages sent by the current user are never reported as unread, whatever their status.
        if (!fromMe) return unread;
        else return false;
    }
    public boolean isBlocked() {
        // A value of -1 also counts as sending in setReadStatusFromInt, because every negative
        // value does.
        return readStatusAsInt == -1;
    }
    public String readStatusAsStr;
    public boolean unread;
    public boolean sending;

    public boolean fromPush;
    public boolean isFromPush(){
        return fromPush;
    }
    public boolean isFromPushAndValid(){
        if (!fromPush) return false;
        return dateValid;
    }
    public boolean notExistOnServer;
    public boolean isNotExistOnServer(){ return notExistOnServer; };

    public CharSequence parsedMsgText;
    public int  currentAvailableWidthValue;
    public int  numberOfLinesInText;
    public boolean msgExpanded;
    public boolean needToShowExpandedAtStart;
    public boolean canTextBeTruncated;
    public boolean isSomePartOfTextHidden(){
        if (!canTextBeTruncated) return false;
        return !msgExpanded;
    }
    public int readStatusAsInt;
    public void setReadStatusFromInt(int value){
        this.readStatusAsInt = value;
        // Any negative status means the message is still sending. It gets icon index 0 and is not
        // unread.
        this.sending = value < 0;
        if (sending){
            this.unread = false;
            this.readStatusAsStr = "@drawable;vmg_stasuses0";
        }
        else {
            // For other values the icon index is value+1. For example, 1 gives vmg_stasuses2 and
            // is unread, while 2 gives vmg_stasuses3 and is read.
            this.readStatusAsStr = "@drawable;" + "vmg_stasuses"+String.valueOf(value+1);
            this.unread = value<2;
        }
    }
    public String getDateOfMsg(boolean completeString){
        if (completeString) return StringEx.getViewDateAndTimeAsStr(dateOfMsg, true);
        else {
            return StringEx.getViewDateAndTimeAsStr(dateOfMsg, false, true);
        }
    }
    public int prevHeight;
    public boolean dateValid;
    public boolean hasImages;
    public int unknownImagesCount;
    public ArrayList<String> imageUrls;
    public boolean isVirtual;
    public long showUnreadStartMoment;

    public void setAvailableWidthValue(int value){
        // The caches are dropped only when the width changes, so rebinding at the same width keeps
        // the parsed text and line count.
        if (value != this.currentAvailableWidthValue){
            this.currentAvailableWidthValue = value;
            numberOfLinesInText = -1;
            parsedMsgText = null;
        }
    }

    public boolean canMessageBeDeleted(){
        // In a conversation whose userId is the current user, any message may be deleted.
        // Elsewhere only incoming messages with a status below 2, meaning not yet read, can be
        // deleted.
        if (this.userId == NClient.currentUserID()) return true;
        else if (!fromMe){
            if (readStatusAsInt >= 2) return false;
            else return true;
        }
        else return false;
    }

    public void setMsgText(String msgText){
        // This comparison requires textOfMsg to be non-null. Passing the same text keeps the
        // parsed text and the image info.
        if (this.textOfMsg.equals(msgText)) return;
        this.textOfMsg = msgText;
        this.parsedMsgText = null;
        this.hasImages = false;
        this.unknownImagesCount = 0;
    }

    public boolean needToShowUnread(){
        if (showUnreadStartMoment == 0) return false;
        // For example, after being marked read at time t, a call at t+1000 returns true. A call at
        // t+1600 returns false and resets the moment to 0, so later calls exit at the first check.
        boolean needToShow = System.currentTimeMillis()-showUnreadStartMoment<1500;
        if (!needToShow) showUnreadStartMoment = 0;
        return  needToShow;
    }



    public boolean isMsgUnreaded(){
        return (isUnread() && !isFromPush());
    }

    public boolean needCheckRead(){
        if (isVirtual) {
            return false;
        }
        // Messages that came from a push notification never trigger a read check, because
        // isMsgUnreaded excludes them.
        if (!isMsgUnreaded()) return false;
        return true;
    }

    public boolean topVisible;
    public boolean centerVisible;
    public boolean needCheckTopOrCenter(){return !topVisible || !centerVisible;}

    public boolean checkReadOnShow()
    {
        if(!needCheckRead()) return false;
        // The message counts as seen only when both its top and its center have been reported
        // visible.
        if (needCheckTopOrCenter()) return false;
        if (!OtherUserMessagesFragment.isUserActive()) return false;

        // Status 2 is the lowest read value: unread becomes false and the icon becomes
        // vmg_stasuses3.
        setReadStatusFromInt(2);
        this.showUnreadStartMoment = System.currentTimeMillis();
        MsgSubscr.setUserMsgAsRead(this.userId, this.dateOfMsg);
        RVSLog.logInfo("MItem", String.format("u%d-%d:%d read->true",this.userId,this.msgSerId, this.msgNumId));
        RVSHandler.post(RVSHandler.RM_MESSAGE_REPAINT, 2, this.userId, new RVS.ID(this.msgSerId, this.msgNumId));
        return true;
    }

    public boolean canShareMessage(){
        // Sharing is refused while any image in the text is still counted as unknown.
        if (!hasImages) return true;
        else return unknownImagesCount <= 0;
    }
    public String getShareText(){
        return BBCode.getPlainTextFromBBCodeWithoutImages(this.textOfMsg);
    }
    public String getShareSubject(){
        return StringEx.getDateAndTimeAsStr(dateOfMsg)+(this.fromMe ? " сообщение для ":" сообщение от ")+((User)Container.ensureElementByID(this.userId, 2)).getViewName();
    }

    public String getReportInfo() {
        // Formats as serial:number followed by the user id, for example "12:34 u7".
        return String.format("%d:%d u%d", this.msgSerId, this.msgNumId, this.userId);
    }
}
