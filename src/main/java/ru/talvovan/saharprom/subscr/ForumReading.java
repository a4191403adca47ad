/*
 * Handles read-status sync messages for forum messages. init resets high MSG_FLAG_NEW values,
 * marks old messages read and seeds per-forum read dates from the install cut-off. processShortMsg
 * marks each reported message read, or records the read for a message not yet stored, and
 * doNotifyDone posts a summary of the batch. getReadFlag treats a message as read if it is the
 * user's own, older than either cut-off, or has stored read info. The cut-offs are a rolling 31
 * days before today's start and a fixed, persisted cut-off two days before the install day's
 * start.
 */
package ru.talvovan.saharprom.subscr;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.HashMap;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.utils.DateUtils;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;

public class ForumReading extends BaseSubscr {
	/**
	 * Cache of ids from FORUM_READING_INFO, loaded on first lookup.
	 */
	private static RVS.ID.List readMsgs;
	/**
	 * Up to 20 message ids read in the current batch, posted by doNotifyDone.
	 */
	private static RVS.ID.List readLog;
	
	public static int defMinActualDateAfterInstall;
	private int markAsReadCount;
	private static String DEF_KEY_NAME_MIN_ACTUAL_DATE_AFTER_INSTALL
			= "FORUMS_MIN_ACTUAL_DATE_AFTER_INSTALL";
	
	/**
	 * Two days of 86400 seconds each.
	 */
	private final static int ACTUAL_INTERVAL_AFTER_INSTALL_SEC = 172800;
	
	/**
	 * Type byte a sync message must carry to be processed.
	 */
	private final static int DEF_QT_TypeReadingSync = 27;

	
	public static int getDefMinActualDate() {
		// With today starting at S seconds, this gives S - 2678400.
		return (int)DateUtils.getDayStartSecondsFromMillis(System.currentTimeMillis()) - 86400 * 31;
	}
	
	public ForumReading() {
		mainMsgBaseType = 4;
		mainMsgType = NConst.getMsgType(mainMsgBaseType, 47);
		
		markAsReadCount = 0;
	}
	
	public boolean init() {
		if (!super.init())
			return false;
		
		ContentValues cv = new ContentValues();
		cv.put("MSG_FLAG_NEW", 1);
		
		// Возвращаем значения MSG_FLAG_NEW больше 100 к 1
		DB.makeUpdateToDB("FORUM_MESSAGES", cv, "MSG_FLAG_NEW>100", null);
		
		// Drops the cache so the next lookup reloads it from the table.
		if (readMsgs != null)
			readMsgs = null;
		
		// 0 means no cut-off has been stored yet.
		defMinActualDateAfterInstall = DB.PARAMS.get(DEF_KEY_NAME_MIN_ACTUAL_DATE_AFTER_INSTALL, 0);
		
		DB.exec(Tables.FORUM_MESSAGES.getUpdateAllOldMsgsInForumAsReaded(
				getDefMinActualDate()));
		
		changeForumsReadInfoOnlineObject();
		
		return true;
	}
	
	/**
	 * For each forum that has messages and positive ids, sets its max read date to the install
	 * cut-off; does nothing before that cut-off exists.
	 */
	private void changeForumsReadInfoOnlineObject() {
		if (defMinActualDateAfterInstall <= 0)
			return;
		
		String sql;
		Cursor cur;
		
		sql = Tables.FORUM_MESSAGES.getForumsFromDB();
		cur = null;
		
		HashMap<Element, Long> m = new HashMap<Element, Long>();
		Element el;
		int catID, elID;
		
		try {
			cur =
				DB.makeRawQuery(sql);
			
			if (cur != null && cur.moveToFirst()) {
				do {
					catID = cur.getInt(0);
					elID = cur.getInt(1);
					
					if (catID <= 0 || elID <= 0)
						continue;
					
					el = Container.ensureElementByID(elID, catID);
					
					m.put(el, (long)defMinActualDateAfterInstall);
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		
		ForumsReadInfo.setForumsMaxReadDates(m);
	}
	
	/**
	 * For type 103 the raw newest date is returned. Otherwise the date is raised to the later of
	 * the two cut-offs, so an empty table (0) yields max(rolling, install).
	 */
	protected int getMaxRcvTime(int msgType) {
		boolean isOldMsgsNeed = msgType == 103;
		String s = Tables.FORUM_MESSAGES.getMaxSelect("MSG_DATE_BEG", !isOldMsgsNeed);
		int dt = DB.getOneInt(s, 0);
		
		if (isOldMsgsNeed)
			return dt;
		
		int defValue = getDefMinActualDate();
		
		if (dt < defValue)
			dt = defValue;
		
		defValue = getDefMinActualDateAfterInstall();
		
		if (dt < defValue)
			dt = defValue;
		
		return dt;
	}
	
	public void userChanged() {
		readLog = null;
		super.userChanged();
	}
	
	protected void doStatusChanged() {
		super.doStatusChanged();
		
		// Status 4 triggers sending the local reading state.
		if (getStatus() == 4) {
			OneThread.addTask(ForumSubscr.doSendReading);
		}
	}
	
	/**
	 * Layout: a byte that must be at most 1, two ignored bytes, a type byte that must be 27, then
	 * a record size of at least 5. Each record is a category byte and an int id; extra bytes are
	 * skipped, so a size of 7 reads 5 and skips 2. Records are read while at least one full record
	 * remains.
	 */
	protected void processShortMsg(RVS.ShortInfo info, RVSBuf buf) throws IOException {
		super.processShortMsg(info, buf);
		int f = ForumSubscr.getNextOperationIncrementID(ForumSubscr.lastForums);
		
		byte b = buf.readByte();
		
		buf.readByte();
		buf.readByte();
		
		if (b > 1)
			return;
		
		b = buf.readByte();
		
		if (b != DEF_QT_TypeReadingSync)
			return;
		
		b = buf.readByte();
		
		if (b < 5)
			return;
		
		while (buf.available() >= b) {
			int catID, elID;
			catID = (int)buf.readByte();
			elID = buf.readInt();
			
			if (b > 5)
				buf.skip(b - 5);
			
			// If no stored message was updated, the read is kept with the receive time, so the
			// message counts as read once it arrives.
			if (Tables.FORUM_MESSAGES.updateRead(catID, elID, 2, f) > 0) {
				++markAsReadCount;
			} else {
				Tables.FORUM_READING_INFO.insert(catID, elID, 2, info.timeRcv);
				
				if (readMsgs != null)
					readMsgs.add(catID, elID); 
			}
			
			Tables.FORUM_MSG_PUSH.deletePushMsg(catID, elID);
			
			if (readLog == null)
				readLog = new RVS.ID.List();
			
			if (readLog.size() < 20)
				readLog.add(new RVS.ID(catID, elID));
		}
	}
	
	
	/**
	 * Adds no receive jobs.
	 */
	protected int fillShortMsgRcvJob(NJobShortMsgRcv job) {
		return 0;
	}
	
	protected void doNotifyDone() {
		super.doNotifyDone();
		
		ForumSubscr.reloadLastInfo();
		
		// The summary is posted only if some stored messages were marked; both counters reset
		// after each batch.
		if (markAsReadCount > 0) {
			if (readLog != null) {
				RVSHandler.post(RVSHandler.RM_FORUM_READ_INFO, markAsReadCount, readLog.size(), readLog);
			}
		}
		
		markAsReadCount = 0;
		readLog = null;
	}
	
	private static void initReadMsgs() {
		int catID, elID;
		
		readMsgs = new RVS.ID.List();
		
		Cursor cur = null;
		
		try {
			cur = DB.makeRawQuery("SELECT * FROM FORUM_READING_INFO");
			
			if (cur != null && cur.moveToFirst()) {
				do {
					catID = cur.getInt(0);
					elID = cur.getInt(1);
					
					readMsgs.add(catID, elID);
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}
	
	public static boolean hasMsgReadInfo(int catID, int elID) {
		if (readMsgs == null)
			initReadMsgs();
		
		return readMsgs == null ? false : readMsgs.contains(catID, elID); 
	}
	
	public static void removeMsgRead(int catID, int elID) {
		if (readMsgs != null)
			readMsgs.remove(catID, elID);
		
		Tables.FORUM_READING_INFO.delete(catID, elID);
	}
	
	public static int getDefMinActualDateAfterInstall() {
		// Computed once from server time: the start of the day minus 172800, then persisted. A day
		// start of T gives T - 172800.
		if (defMinActualDateAfterInstall <= 0) {
			long dt = NClient.getCurrentTimeForServer();
			dt = DateUtils.getDayStartSecondsFromSeconds(dt);
			defMinActualDateAfterInstall = (int) dt - ACTUAL_INTERVAL_AFTER_INSTALL_SEC;
			
			DB.PARAMS.store(DEF_KEY_NAME_MIN_ACTUAL_DATE_AFTER_INSTALL, defMinActualDateAfterInstall);
		}
		
		return defMinActualDateAfterInstall;
	}
	
	// Проверка на прочитанность что б само собой без апдейтов на запись всех сообщений
	// false - сообщение не прочитанное
	// true - сообщение уже прочитанное
	// Если сообщение должно быть прочитанным, то оно автоматически и возвращает true
	public static boolean getReadFlag(int uid, int msgDate, int catID, int elID) {
		// Called before the other checks so the cache is loaded even when they would decide on
		// their own.
		boolean hasReadFlag = hasMsgReadInfo(catID, elID);
		
		return uid == NClient.currentUserID()
				|| msgDate < getDefMinActualDate()
				|| msgDate < getDefMinActualDateAfterInstall()
				|| hasReadFlag;
	}
}
