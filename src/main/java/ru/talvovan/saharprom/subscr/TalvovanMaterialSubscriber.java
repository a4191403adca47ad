/*
 * Turns forum messages that carry a material id in their text into FORUM_MESSAGES rows, sharing
 * ForumSubscr's static counters, change list and notify step. processShortMsg parses a fixed
 * header, keeps only veAB of 1 or less with subtype 23 or 26, and pulls the material id from a
 * JSON-like prefix of the text. It then updates the existing row for that material and forum, or
 * inserts a new one. getMaxRcvTime picks the receive start point, and fillShortMsgRcvJob adds no
 * jobs.
 */
package ru.talvovan.saharprom.subscr;

import android.database.Cursor;

import java.io.IOException;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class TalvovanMaterialSubscriber extends BaseSubscr {

    public TalvovanMaterialSubscriber() {
        mainMsgBaseType = 4;
        mainMsgType = NConst.getMsgType(4, 555);
    }

    @Override
    protected void processShortMsg(RVS.ShortInfo shortInfo, RVSBuf rcvBuf) throws IOException {
        RVS.logForDevelopment("FORUMMSG", "bms from ipm > " + (shortInfo != null ? shortInfo.toString() : "(null_info)"));
        super.processShortMsg(shortInfo, rcvBuf);
        // Header: veAB, two ignored bytes, the subtype, 15 skipped bytes, then the command; any
        // veAB above 1 drops the message.
        byte veAB = rcvBuf.readByte();
        rcvBuf.readByte();
        rcvBuf.readByte();
        if (veAB > 1)
            return;
        byte msgTypeSubType = rcvBuf.readByte();
        if ((msgTypeSubType != 23) && (msgTypeSubType != 26))
            return;
        // Subtype 26 gives MSG_PRIORITY 1 on insert, and 23 gives 0.
        boolean isImportant = msgTypeSubType == 26;
        rcvBuf.skip(15);
        byte cmd = rcvBuf.readByte();
        int forumId = rcvBuf.readInt();
        int forumCatId = rcvBuf.readInt();
        // A catalog id of 0 defaults to 9, and command 4 forces 4 whatever the payload says.
        if (forumCatId == 0)
            forumCatId = 9;
        if (cmd == 4)
            forumCatId = 4;
        int rootSerId = rcvBuf.readInt();
        int rootNumId = rcvBuf.readInt();
        int parentSerId = rcvBuf.readInt();
        int parentNumId = rcvBuf.readInt();
        String msgSubject = rcvBuf.readText(-1);
        String msgText = rcvBuf.readText(-1);
        int bmdDate = shortInfo.timeRcv;

        int operationIncrementID;
        Cursor cursor = null;
        int incID = 0;
        int talvovanMaterialId = 0;
        // the material id is taken from the start of the message text
        if (msgText.startsWith("{\"bizon_material_id\":")) {
            // Takes the text between the prefix and a comma, then strips quotes and braces, so a
            // value of "57" becomes 57; an unparsable value gives 0.
            String tmpTalvovan = StringEx.getValueBetweenBoundaries(msgText, "{\"bizon_material_id\":", ",", "").trim();
            if (tmpTalvovan.length() > 0)
                talvovanMaterialId = StringEx.strToInt(tmpTalvovan.replace("\"", "").replace("}", ""), 0);
        }

        // A message without a positive material id is ignored and writes nothing.
        if (talvovanMaterialId <= 0)
            return;
        try {
            // Columns 0 to 3 hold the message ids, increment id and forum id, and column 16 holds
            // the forum catalog id. A found row is reused only when both forum id and catalog id
            // match; otherwise, or on a query error, incID stays 0 and a new row is inserted.
            String sql = Tables.FORUM_MESSAGES.getForumMessageInfoFromTalvovanMaterialId(talvovanMaterialId);
            cursor = DB.makeRawQuery(sql);
            if (cursor != null && cursor.moveToFirst()) {
                int msgSerId = cursor.getInt(0);
                int msgNumId = cursor.getInt(1);
                incID = cursor.getInt(2);
                int msgForumId = cursor.getInt(3);
                int msgForumCatId = cursor.getInt(16);
                if ((msgForumCatId != forumCatId) || (msgForumId != forumId)) {
                    incID = 0;
                } else {
                    RVSLog.logInfo("FORUMMSG", String.format("bms found msg%d:%d incId=%d with bmd=%d > %d:%d", msgSerId, msgNumId, incID, talvovanMaterialId, shortInfo.serID, shortInfo.numID));
                    RVSLog.logWarning("BIZ_M_ID", String.format("f%d:%d got prev msg %d:%d", msgForumCatId, msgForumId, msgSerId, msgNumId));
                }
            }
        } catch (Exception ex) {
            RVSLog.logError("rcvStore", "bms:processShortMsg ", ex);
            incID = 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The operation id comes from the last forum subscriber's counter, not from this
        // subscriber's own.
        operationIncrementID = getNextOperationIncrementID(ForumSubscr.lastForums);
        SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
        // Found row: only dates, content and operation id are replaced, keyed by
        // TALVOVAN_MATERIAL_ID, FORUM_ID and FORUM_CAT_ID.
        if (incID > 0) {
            sql.putAsPrimary("TALVOVAN_MATERIAL_ID", talvovanMaterialId);
            sql.putAsPrimary("FORUM_ID", forumId);
            sql.putAsPrimary("FORUM_CAT_ID", forumCatId);
            sql.values.put("MSG_DATE_BEG", bmdDate);
            sql.values.put("MSG_DATE_MOD", shortInfo.timeRcv);
            sql.values.put("MSG_CONTENT", msgText);
            sql.values.put("OPERATION_INCREMENT_ID", operationIncrementID);
        } else {
            // A new row gets MSG_SERID 0, a MSG_NUMID and INCREMENT_ID from ForumSubscr, and
            // MSG_FLAG_NEW 2.
            int incrementID = ForumSubscr.getNextIncrementId();
            sql.values.put("MSG_SERID", 0);
            sql.values.put("MSG_NUMID", ForumSubscr.getNumID());
            sql.values.put("SENDER_ID", shortInfo.idOrSender);
            sql.values.put("MSG_DATE_BEG", bmdDate);
            sql.values.put("MSG_DATE_MOD", shortInfo.timeRcv);
            sql.values.put("FORUM_ID", forumId);
            sql.values.put("FORUM_CAT_ID", forumCatId);
            sql.values.put("PARENT_SERID", parentSerId);
            sql.values.put("PARENT_NUMID", parentNumId);
            // When the root is 0:0, this message's own serID:numID becomes the root.
            if ((rootSerId == 0) && (rootNumId == 0)) {
                rootSerId = shortInfo.serID;
                rootNumId = shortInfo.numID;
            }
            sql.values.put("ROOT_SERID", rootSerId);
            sql.values.put("ROOT_NUMID", rootNumId);
            sql.values.put("INCREMENT_ID", incrementID);
            sql.values.put("MSG_SEBJECT", msgSubject);
            sql.values.put("MSG_CONTENT", msgText);
            sql.values.put("MSG_STATUS", 0);
            sql.values.put("MSG_FLAG_NEW", 2);
            sql.values.put("MSG_PRIORITY", isImportant ? 1 : 0);
            sql.values.put("OPERATION_INCREMENT_ID", operationIncrementID);
            sql.values.put("TALVOVAN_MATERIAL_ID", talvovanMaterialId);
        }
        // A matched row is updated in place; otherwise the built row is inserted or replaced.
        DB.exec(incID > 0 ? sql.getUpdate() : sql.getInsertOrReplace());
        if (ForumSubscr.lastForums != null)
            ForumSubscr.lastForums.processShortMsgCount++;
        // Records the forum in the shared change list so ForumSubscr can act on it.
        if (ForumSubscr.changeList != null) {
            ForumSubscr.changeList.add(forumId, forumCatId);
        }
    }

    @Override
    protected int fillShortMsgRcvJob(NJobShortMsgRcv job) {
        // Returns 0 for every job.
        return 0;
    }

    @Override
    protected int getMaxRcvTime(int msgType) {
        // msgType 103 passes false as the second argument to the max query. With no stored date,
        // the start is 172800 seconds before now, but never earlier than the install minimum.
        int maxTime = DB.getOneInt(Tables.FORUM_MESSAGES.getMaxSelect("MSG_DATE_BEG", msgType != 103), 0);
        if (maxTime <= 0) {
            // two days back from now
            maxTime = (int) (System.currentTimeMillis() / 1000) - 172800;
            int minFrom = ForumReading.getDefMinActualDateAfterInstall();
            if (maxTime < minFrom)
                maxTime = minFrom;
        }
        return maxTime;
    }

    @Override
    protected void doNotifyDone() {
        super.doNotifyDone();
        // Forwards the notify to the last forum subscriber, if there is one.
        if (ForumSubscr.lastForums != null)
            ForumSubscr.lastForums.doNotifyDone();
    }
}
