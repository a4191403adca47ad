package ru.talvovan.saharprom.subscr;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.ForumMsgItemClass;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.network.SendJobKeeper;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class ForumSubscr extends BaseSubscr implements ResImages.IRestore {
	public static String TAG = "FORUM";

	public static final int DEF_VERSION = 1;
	public static final int DEF_SUBVERSION = 1;

	public static final int NUMBER_OF_FORUM_MESSAGES_TO_REQUEST = 40;

	private static final int talvovanPresentityMsgType = NConst.getMsgType(5, NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY);

	private static Runnable actualizeForumRightsRun = null;

	public final static String DEF_RESEND_FORUM_MESSAGES = "DEF_RESEND_FORUM_MESSAGES";

	public final static String DESCRIPTION_SEND_NEW_FORUM_MESSAGE = "DESCRIPTION_SEND_NEW_FORUM_MESSAGE";
	public final static String DESCRIPTION_SEND_MODIFY_FORUM_MESSAGE = "DESCRIPTION_SEND_MODIFY_FORUM_MESSAGE";

	public static final int DEF_REASON_NEW = 1;
	public static final int DEF_REASON_PROLONGATE = 2;
	public static final int DEF_REASON_MODIFY = 3;
	public static final int DEF_REASON_ANSWER = 4;

	//статус сообщение из RVS
	public static final int DEF_STATUS_ALIVE = 0;
	public static final int DEF_STATUS_DELETING = 1;
	public static final int DEF_STATUS_DELETED = 2;
	public static final int DEF_STATUS_NEW_SENDING = -1;
	public static final int DEF_STATUS_EDITED_SENDING = -1;
	public static final int DEF_STATUS_SEND_FAILED = -5;
	public static final int DEF_STATUS_TALVOVAN_MATERIAL_CREATED = -2;

	//флаг прочтения сообщения
	public static final int DEF_NOT_READ = 0;
	public static final int DEF_READ_SENDING = 1;
	public static final int DEF_READ = 2;

	public static final int DEF_QT_SYS = 0;
	public static final int DefQT_TypeBoard = 23;
	public static final int DefQT_TypeDel = 24;
	public static final int DefQT_TypeReadingSync = 27;
	public static final int DefQT_TypeImportantNotice = 26;
	public static final int DefQT_TypeSystemMessage = 33;

	public static final int DefQT_TypePinnedByModerator = 31;

	public static final int PINNED_STATE_NONE = 0;
	public static final int PINNED_STATE_HIDDEN = 10;
	public static final int PINNED_STATE_VISIBLE = 20;

	public static ForumSubscr lastForums = null;
	public static Element.ID.List changeList = new Element.ID.List();
	public static OnlineObjects.OOItemElArr ooFavorites = null;

	public static boolean isForumMsgFavorite(Element cat, int serId, int numId) {
		return (ooFavorites != null) ? ooFavorites.contains(cat, serId, numId) : false;
	}

	public static boolean isForumMsgFavorite(int catId, int elId, int serId, int numId) {
		return (ooFavorites != null) ? ooFavorites.contains(catId, elId, serId, numId) : false;
	}

	public static ReadingSenderRunnable doSendReading = new ReadingSenderRunnable();

	static class ReadingSenderRunnable implements Runnable {
		private ReadingSenderRunnable() {
		}

		@Override
		public void run() {

			// Read marks go out only when the reading subscriber exists and the client is online;
			// otherwise they stay flagged and are sent on a later run.
			if (forumReading == null) return;
			if (!NClient.getIsOnline()) return;

			//Стартуем новую сессию
			long uniqID = RVS.getUniqLocalSession();

			// Pending read rows are tagged with this session id first, so that exactly those rows
			// are selected below and sent in one batch.
			Tables.FORUM_MESSAGES.updateBeforeSendReading(uniqID);

			SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
			sql.where.put("MSG_FLAG_NEW", uniqID);
			NJobOnlineSend sendJob = null;

			Cursor c = null;
			try {
				c = DB.makeRawQuery(sql.getSelect("MSG_SERID", "MSG_NUMID"));
				if (c != null && c.moveToFirst()) {
					int serId, numId;
					do {
						serId = c.getInt(0);
						numId = c.getInt(1);

						// The job and its header are created lazily, so no packet is sent when
						// there are no rows to report.
						if (sendJob == null) {
							sendJob = new NJobOnlineSend();
							sendJob.waitForLocalRIPM = false;
							sendJob.locSerID = 33;
							// The session id is stored narrowed to int; only its low 32 bits
							// travel as the local number id.
							sendJob.locNumID = (int) uniqID;
							sendJob.initSendBufShortHeader(NClient.currentUserID(), forumReading.mainMsgType);

							//BoardSubtype
							sendJob.getSendBuf().writeHeader(1, 1, DEF_QT_SYS, DefQT_TypeReadingSync);
							sendJob.getSendBuf().writeCmd(5);
						}

						// Each read mark is written as a command-sized server id followed by an
						// int number id.
						sendJob.getSendBuf().writeCmd(serId);
						sendJob.getSendBuf().writeInt(numId);
					} while (c.moveToNext());
				}
			} finally {
				if (c != null)
					c.close();
			}

			if (sendJob != null) {
				// The sized buffer has to be closed before the job is queued.
				sendJob.getSendBuf().endWriteSizedBuf();
				SendJobKeeper.sendJob(sendJob);
			}
		}
	}

	//При изменении прочтения ветки форума, откладываем вызов
	private static Runnable reloadImportantCount = new Runnable() {
		@Override
		public void run() {
			reloadCountNew(new HashSet<Element>());
		}
	};


	public void userChanged() {
		super.userChanged();
	}

	//region fill

	public static boolean fillShortDel(RVSBuf buf, Element el, int serID, int numID) {  // BoardSubtype
		buf.writeHeader(1, DEF_VERSION, DEF_QT_SYS, DefQT_TypeDel);
		buf.writeElementGuid(ForumInfo.getGUIDElement(el));
		buf.writeIntArr(serID, numID);
		return true;
	}

	public static boolean fillShortNewOrMod(RVSBuf buf, Element el, String subject, String content, boolean isImportantMsg, int rootSerId, int rootNumId, int parentSerId, int parentNumId, boolean modify, int msgSerId, int msgNumId, int senderInfoId) throws UnsupportedEncodingException {
		// Important notices use a separate board type; on receipt that type sets priority 1.
		buf.writeHeader(1, DEF_VERSION, DEF_QT_SYS, isImportantMsg ? DefQT_TypeImportantNotice : DefQT_TypeBoard);
		buf.writeElementGuid(ForumInfo.getGUIDElement(el));
		buf.writeIntArr(el.getId(), el.getCatId()); //IntArr
		buf.writeIntArr(rootSerId, rootNumId);
		buf.writeIntArr(parentSerId, parentNumId);
		buf.writeSizedText(subject);
		buf.writeSizedText(content);
		// An edit sends reason MODIFY with the edited ids; otherwise a positive senderInfoId sends
		// reason ANSWER. A new message with no addressee has no reason block.
		if (modify) {
			buf.writeCmd(DEF_REASON_MODIFY);
			buf.writeIntArr(msgSerId, msgNumId);
		} else if (senderInfoId > 0) {
			buf.writeCmd(DEF_REASON_ANSWER);
			buf.writeIntArr(senderInfoId, 0);
		}
		return false;
	}

	//endregion

	//region read

	private static int lastIncrementId = -1;

	//создание нового инкремента
	public static int getNextIncrementId() {
		// Not synchronized. The value is re-seeded from the database on every reload and reset to
		// 0 in init.
		return ++lastIncrementId;
	}

	//endregion

	//region send


	private static int countChangePinnedMessagesByModer = 0;

	public static int getJobTypeByForumCatId(int forumCatId) {
		// Catalog 9 maps to subtype 103 and every other catalog to 104.
		return NConst.getMsgType(9, forumCatId == 9 ? 103 : 104);
	}

	public static boolean isJobTypeForums(int msgType) {
		if (msgType == NConst.getMsgType(9, 103)) return true;
		if (msgType == NConst.getMsgType(9, 104)) return true;
		return false;
	}

	public static NJobOnlineSend createSendJobWithHeader(int forumCatId) {
		int jobType = ForumSubscr.getJobTypeByForumCatId(forumCatId);
		NJobOnlineSend sendJob = new NJobOnlineSend();
		sendJob.initSendBufShortHeader(NClient.currentUserID(), jobType);
		return sendJob;
	}

	public static ForumReading forumReading = null;
	public static LineSubscriber lineSubscriber = null;
	public static TalvovanMaterialSubscriber materialSubscriber = null;


	@Override
	protected void doNotifyDone() {
		super.doNotifyDone();
		// While the reading task is still queued, it is re-added instead of reloading, so a single
		// reload follows the whole batch.
		forumReading.processShortMsgCount++;
		if (!OneThread.containsTask(forumReading))
			reloadLastInfo();
		else
			OneThread.addTask(forumReading);
	}

	@Override
	protected void doStatusChanged() {
		super.doStatusChanged();
		// Status 4 triggers resending of the stored forum messages.
		if (getStatus() == 4) {
			SendJobKeeper.sendStored(mainMsgType, lastForums, DEF_RESEND_FORUM_MESSAGES);
		}
	}

	public static HashSet<Element> lastChangedList = null;

	public ForumSubscr() {
		super();

		lastForums = this;

		OnlineObjects.addToSubscribe(3, 77);
		ooFavorites = (OnlineObjects.OOItemElArr) OnlineObjects.ensureItem(3, 77);

		mainMsgBaseType = 9;

		mainMsgType = 103;

		RVSHandler.registerAsyncHandlerCallBack(this);
	}

	protected boolean dbProcessReceived() {
		ooFavorites.beginUpdate();
		try {
			return super.dbProcessReceived();
		} finally {
			ooFavorites.endUpdate();
		}
	}

	public static void reloadLastInfo() {
		RVS.logForDevelopment("FORUMMSG", "reloadLastInfo start");

		lastChangedList = new HashSet<>();

		for (Element.ID key : changeList) {
			// Forums changed since the last reload are reported together with every forum that has
			// a last message.
			lastChangedList.add(Container.ensureElementByID(key.elID, key.catID));
			RVS.logForDevelopment("FORUMMSG", String.format("reloadLastInfo changed>f%d:%d", key.catID, key.elID));
		}

		Cursor c = null;
		try {
			// The counter is seeded from the database and then raised to the largest increment id
			// seen in the rows.
			lastIncrementId = Tables.FORUM_MESSAGES.getMaxIncrementIdInForums();

			c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getAllLastMsgsInAllForumsByIncId(0));
			if (c != null && c.moveToFirst()) {
				do {
					int foId = c.getInt(0);
					int foCatId = c.getInt(1);
					int lastMsgSerId = c.getInt(2);
					int lastMsgNumId = c.getInt(3);
					String textLast = c.getString(4);
					int curIncrementId = c.getInt(5);

					if (curIncrementId > lastIncrementId) {
						lastIncrementId = curIncrementId;
					}

					Element el = Container.ensureElementByID(foId, foCatId);
					if (el != null) {
						lastChangedList.add(el);
						ForumInfo.setLastMessage(el, lastMsgNumId, lastMsgSerId, textLast);
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

		reloadCountNew(lastChangedList);

		if (lastForums != null && lastForums.changedForumsFromResend != null) {
			lastForums.changedForumsFromResend.addAllTo(lastChangedList);
			lastForums.changedForumsFromResend = null;
		}

		RVS.logForDevelopment("FORUMMSG", "reloadLastInfo doEvent");
		RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED);

		// The change list is replaced only after the event is posted, so entries added during the
		// reload are lost.
		changeList = new Element.ID.List();

		// One event is posted per reload for any number of moderator pin changes, and the counter
		// is then reset.
		if (countChangePinnedMessagesByModer > 0) {
			RVSHandler.post(RVSHandler.RM_PINNED_MESSAGES_CHANGED);
			countChangePinnedMessagesByModer = 0;
		}
	}

	public static void reloadCountNew(HashSet<Element> changedElementsRet) {
		reloadCountNew(changedElementsRet, true);
	}

	public static void reloadCountNew(HashSet<Element> changedElementsRet, boolean doNotify) {
		// Push rows already stored as forum messages are deleted first, so they are not counted
		// twice below.
		synchronizePushAndMsgsInForums();

		HashMap<Element, Integer> newMap = new HashMap<>();
		ForumInfo.totalCountOfNewMsgsInVisibleForums = 0;
		ForumInfo.totalCountOfVisibleForumsWithNewMsgs = 0;

		int firstUnreadDate = DB.getOneInt(Tables.FORUM_MESSAGES.getFirstUnreadMsgDate(), 0);

		Cursor c = null;
		try {
			c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getNewCountForAll(firstUnreadDate));
			if (c != null && c.moveToFirst()) {
				do {
					int foId = c.getInt(0);
					int foCatId = c.getInt(1);
					int count = c.getInt(2);

					// Rows with no forum id and no catalog id, or with a count of 0, are skipped.
					if ((foId > 0 || foCatId > 0) && count != 0) {
						Element el = Container.ensureElementByID(foId, foCatId);
						if (changedElementsRet != null)
							changedElementsRet.add(el);

						newMap.put(el, count);

						if (ForumInfo.isForumForElementVisible(el)) {
							ForumInfo.totalCountOfNewMsgsInVisibleForums += count;
							ForumInfo.totalCountOfVisibleForumsWithNewMsgs++;

							RVSLog.logInfo("FORUMSUBSCR", String.format("reloadCountNew standard forum_id=%d forum_cat_id=%d unread_count=%d", foId, foCatId, count));
						}
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

		// Список непрочитанных важных
		ForumInfo.totalCountOfImportantMsgsInVisibleForums = 0;
		ForumInfo.totalCountOfVisibleForumsWithImportantMsgs = 0;
		HashMap<Element, Integer> newImportantCountmap = new HashMap<>();
		HashMap<Element, Long> newImportantCountLastTimes = new HashMap<>();

		c = null;
		try {
			c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getNewCountImportantForAll(firstUnreadDate));
			if (c != null && c.moveToFirst()) {
				do {
					int foId = c.getInt(0);
					int foCatId = c.getInt(1);
					int count = c.getInt(2);

					if ((foId > 0 || foCatId > 0) && count != 0) {
						long lastDateTime = c.getLong(3);

						Element el = Container.ensureElementByID(foId, foCatId);
						if (ForumInfo.isForumForElementVisible(el)) {
							ForumInfo.totalCountOfImportantMsgsInVisibleForums += count;
							ForumInfo.totalCountOfVisibleForumsWithImportantMsgs++;

							RVSLog.logInfo("FORUMSUBSCR", String.format("reloadCountNew important forum_id=%d forum_cat_id=%d important_unread_count=%d time=%d", foId, foCatId, count, lastDateTime));
						}
						newImportantCountmap.put(el, count);
						newImportantCountLastTimes.put(el, lastDateTime);
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

		//Непрочитанные push
		SQLBuilder sql = new SQLBuilder("FORUM_MSG_PUSH");
		sql.where.put("FMP_READ_STATUS", 0);
		sql.setGroupBy("FMP_EL_ID", "FMP_CAT_ID");
		String query = sql.getSelect("FMP_EL_ID", "FMP_CAT_ID", "COUNT(*)",
			String.format("MAX(%s)", "FMP_DATE"));
		c = null;
		try {
			c = DB.makeRawQuery(query);
			if (c != null && c.moveToFirst()) {
				do {
					int foId = c.getInt(0);
					int foCatId = c.getInt(1);
					int count = c.getInt(2);

					// Unlike the two queries above, push rows need both ids to be positive.
					if (foId <= 0 || foCatId <= 0 || count == 0) continue;

					Element el = Container.ensureElementByID(foId, foCatId);
					if (changedElementsRet != null) {
						changedElementsRet.add(el);
					}

					//Добавляем к новым
					int oldNewCount = NConst.safeInt(newMap.get(el), 0);
					newMap.put(el, oldNewCount + count);

					//Добавляем к важным непрочитанным
					int oldImportantCount = NConst.safeInt(newImportantCountmap.get(el), 0);
					newImportantCountmap.put(el, oldImportantCount + count);

					long oldDateTime = NConst.safeLong(newImportantCountLastTimes.get(el), 0L);
					long lastDateTime = c.getLong(3);
					// For each forum, the latest time of an important message or push is kept.
					newImportantCountLastTimes.put(el, Math.max(lastDateTime, oldDateTime));

					//Общий счетчик
					if (ForumInfo.isForumForElementVisible(el)) {
						if (oldNewCount == 0)
							ForumInfo.totalCountOfVisibleForumsWithNewMsgs++;
						ForumInfo.totalCountOfNewMsgsInVisibleForums += count;

						if (oldImportantCount == 0)
							ForumInfo.totalCountOfVisibleForumsWithImportantMsgs++;
						ForumInfo.totalCountOfImportantMsgsInVisibleForums += count;
					}
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

		// All three maps are built locally and swapped in under their own locks, so a reader sees
		// either the old set or the new one.
		synchronized (ForumInfo.mapNewCount) {
			ForumInfo.mapNewCount.clear();
			ForumInfo.mapNewCount.putAll(newMap);
		}
		synchronized (ForumInfo.mapNewImportantCount) {
			ForumInfo.mapNewImportantCount.clear();
			ForumInfo.mapNewImportantCount.putAll(newImportantCountmap);
		}

		synchronized (ForumInfo.mapNewImportantLastTimes) {
			ForumInfo.mapNewImportantLastTimes.clear();
			ForumInfo.mapNewImportantLastTimes.putAll(newImportantCountLastTimes);
		}

		ApplicationNotificationManager.getInstance().setElementsForNotificationType(2, changedElementsRet, doNotify);

		Container.doNotifyCatalogsChanged(changedElementsRet);
	}


	private void clearAll() {
		// Both forum message types (the main type and 104) are removed from INFOMSG.
		DB.exec("DELETE FROM [INFOMSG] WHERE IM_TYPE IN (" + mainMsgType + ",104)");
		DB.exec("DELETE FROM [INFOMSG] WHERE IM_TYPE = " + NConst.getMsgType(4, 47));
		DB.exec("DELETE FROM FORUM_MESSAGES");
		DB.exec("DELETE FROM FORUM_EDITED_MESSAGES");
		DB.exec("DELETE FROM FORUM_READING_INFO");

		//Talvovan materials
		DB.exec("DELETE FROM [SEROBJ] WHERE SO_TYPE = " + talvovanPresentityMsgType);
		DB.exec("DELETE FROM [SEROBJHISTORY] WHERE SOH_TYPE = " + talvovanPresentityMsgType);
	}

	private static volatile int numID = -1;

	public static synchronized int getNumID() {
		// Seeded once from the database; every call then returns the next local number id. It is
		// synchronized so two sends cannot get the same id.
		if (numID < 0)
			numID = DB.getOneInt(Tables.FORUM_MESSAGES.getUniqueNumIdForSend(), 0);
		return ++numID;
	}

	//-----------------------------------------------------------------------------------------------------------------

	public boolean init() {
		if (!super.init())
			return false;

		lockRequestList = null;
		lockDoneRequestList = null;

		changeList = new Element.ID.List();

		ResImages.restoreMethods.put("$forum", this);
		lastIncrementId = 0;
		countChangePinnedMessagesByModer = 0;

		// Если отсутсвует колонка FORUM_CAT_ID
		if (!DB.columnExists("FORUM_MESSAGES", "FORUM_CAT_ID")) {
			DB.addColumnToTable("FORUM_MESSAGES", "FORUM_CAT_ID", "INTEGER NULL");
			// Existing rows get catalog 9 when this column is added.
			DB.exec(String.format("UPDATE %s SET %s=%d", "FORUM_MESSAGES", "FORUM_CAT_ID", 9));
		}

		//Колонки для работы с закрепленными сообщениями
		if (!DB.columnExists("FORUM_MESSAGES", "MSG_PINNED_STATE")) {
			DB.addColumnToTable("FORUM_MESSAGES", "MSG_PINNED_STATE", "INTEGER NULL");
			DB.exec(String.format("UPDATE %s SET %s=%d", "FORUM_MESSAGES", "MSG_PINNED_STATE", ForumSubscr.PINNED_STATE_NONE));
		}

		if (!DB.columnExists("FORUM_MESSAGES", "MSG_PINNED_DATE")) {
			DB.addColumnToTable("FORUM_MESSAGES", "MSG_PINNED_DATE", "INTEGER NULL");
			DB.exec(String.format("UPDATE %s SET %s=%d", "FORUM_MESSAGES", "MSG_PINNED_DATE", 0));
		}

		if (!DB.columnExists("FORUM_MESSAGES", "OPERATION_INCREMENT_ID")) {
			DB.addColumnToTable("FORUM_MESSAGES", "OPERATION_INCREMENT_ID", "INTEGER NULL");
			DB.exec(String.format("UPDATE %s SET %s=%d", "FORUM_MESSAGES", "OPERATION_INCREMENT_ID", 0));
			// When the column is new, all rows get 0 and counting starts at 1; otherwise counting
			// resumes from the stored maximum.
			lastOperationIncrementID = 1;
		} else {
			lastOperationIncrementID = DB.getOneInt(Tables.FORUM_MESSAGES.getMaxSelect("OPERATION_INCREMENT_ID", -1), 0);
		}

		//Talvovan material id
		if (!DB.columnExists("FORUM_MESSAGES", "TALVOVAN_MATERIAL_ID")) {
			DB.addColumnToTable("FORUM_MESSAGES", "TALVOVAN_MATERIAL_ID", "INTEGER NULL");
			DB.exec(String.format("UPDATE %s SET %s=%d", "FORUM_MESSAGES", "TALVOVAN_MATERIAL_ID", 0));
		}

		//Talvovan
		OnlineObjects.ensureItem(talvovanPresentityMsgType);

		//LineSubscriber
		if (lineSubscriber == null) {
			lineSubscriber = new LineSubscriber();
			lineSubscriber.init();
		}

		if (forumReading == null) {
			forumReading = new ForumReading();
			forumReading.init();
		}

		//Talvovan materials
		if (materialSubscriber == null) {
			materialSubscriber = new TalvovanMaterialSubscriber();
			materialSubscriber.init();
		}

		// Counts and last messages are reloaded only after the subscribers above exist, because
		// reloadLastInfo uses forumReading indirectly.
		reloadLastInfo();

		return true;
	}

	//-----------------------------------------------------------------------------------------------------------------

	public static int getDateForHistoryRequest(Element group) {
		int firstMsgDate = 0;
		if (group != null) {
			firstMsgDate = Tables.FORUM_MESSAGES.getFirstKnownMessageDate(group.getId(), group.getCatId());
		}
		return firstMsgDate <= 0 ? NClient.getCurrentTimeForServer() : firstMsgDate;
	}

	@Override
	protected int getMaxRcvTime(int type) {
		// Type 103 returns the stored maximum as it is. Other types with no data fall back to two
		// days ago, but never earlier than the minimum date after install.
		boolean isForServer = type == 103;
		String sql = Tables.FORUM_MESSAGES.getMaxSelect("MSG_DATE_BEG", !isForServer);
		int result = DB.getOneInt(sql, 0);
		if (isForServer)
			return result;
		else {
			if (result <= 0) {
				//Считаем, что не более 2-х дней.
				result = (int) (System.currentTimeMillis() / 1000) - 2 * 24 * 60 * 60;
				int val = ForumReading.getDefMinActualDateAfterInstall();
				if (result < val)
					result = val;
			}

			return result;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------

	//last not sent changes
	public Element.ID.List changedForumsFromResend = null;

	//-----------------------------------------------------------------------------------------------------------------

	public void addForumIDToList(Element.ID forumID) {
		if (changedForumsFromResend == null)
			changedForumsFromResend = new Element.ID.List();

		changedForumsFromResend.add(forumID);
	}

	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public void subscribeDropped() {
		super.subscribeDropped();
		lockRequestList = null;
		lockDoneRequestList = null;
	}

	static public boolean getIsForumsOnline() {
		return lastForums != null && lastForums.getIsOnline();
	}

	public static int setForumMsgAsRead(int key) {
		boolean isNewValue = false;
		// Repeated keys return 0 and schedule nothing.
		synchronized (arrayReadForumMessages) {
			isNewValue = arrayReadForumMessages.add(key);
		}
		if (!isNewValue)
			return 0;

		if (doStoreArrayReadForumMessages == null)
			doStoreArrayReadForumMessages = new Runnable() {
				@Override
				public void run() {
					SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
					sql.values.put("MSG_FLAG_NEW", ForumSubscr.DEF_READ_SENDING); //ставим флаг отправки
					sql.where.put("MSG_FLAG_NEW", ForumSubscr.DEF_NOT_READ);

					synchronized (arrayReadForumMessages) {
						// The set is copied into the query and cleared under its lock, so ids
						// added later go into the next batch.
						if (arrayReadForumMessages.size() <= 0) return;
						sql.where.put("INCREMENT_ID", SQLBuilder.getIntArray(arrayReadForumMessages));
						arrayReadForumMessages.clear();
					}

					DB.safeExec(sql.getUpdate());

					//Отправляем в RVS прочтение
					OneThread.addTaskPostpone(doSendReading, 2000);
				}
			};

		OneThread.addTaskPostpone(doStoreArrayReadForumMessages, 400);
		OneThread.addTaskPostpone(reloadImportantCount, 1200);

		return 1;
	}

	static private HashSet<Integer> arrayReadForumMessages = new HashSet<>();
	static private Runnable doStoreArrayReadForumMessages = null;

	public static void markAllMessagesInForumsAsReadWithOObject(Object obj) {
		if (obj == null)
			return;

		HashSet<Element> changedForums = null;
		HashMap<Element, Long> forumReadDates = null;

		if (obj instanceof Element) {
			Element elem = (Element) obj;
			if (!Container.isElementValid(elem)) return;

			// A single element is handled alone. For a collection, the per-forum read dates are
			// saved together afterwards.
			long result = ForumsReadInfo.readAllMessagesInForumInDB(elem, getNextOperationIncrementID(lastForums), true);
			if (result > 0) {
				changedForums = new HashSet<>();
				changedForums.add(elem);
			}
		} else if (obj instanceof Collection<?>) {
			Collection<?> collection = (Collection<?>) obj;
			for (Object subObj : collection) {
				if (subObj == null) continue;
				if (!(subObj instanceof Element)) continue;

				Element elem = (Element) subObj;
				long result = ForumsReadInfo.readAllMessagesInForumInDB(elem, getNextOperationIncrementID(lastForums), false);
				if (result > 0) {
					if (forumReadDates == null) forumReadDates = new HashMap<>();
					forumReadDates.put(elem, result);

					if (changedForums == null) changedForums = new HashSet<>();
					changedForums.add(elem);
				}
			}
		}

		// Nothing is posted when no forum actually changed.
		if (changedForums == null) return;

		ForumsReadInfo.setForumsMaxReadDates(forumReadDates);

		OneThread.addTaskPostpone(reloadImportantCount, 200);

		// Визуально сбрасываем значок
		for (Element elem : changedForums) {
			ForumInfo.dropNewCount(elem);

			if (lastChangedList == null)
				lastChangedList = new HashSet<>();

			lastChangedList.add(elem);
		}

		// Рассылаем событие
		RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED, 0, 0, changedForums);
	}

	public static void markAllMessagesInForumAsRead(Element elem) {
		if (elem == null) return;

		setForumAllMsgAsRead(elem);
		ForumInfo.dropNewCount(elem);

		if (lastChangedList == null)
			lastChangedList = new HashSet<>();

		lastChangedList.add(elem);

		// Рассылаем событие
		RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED, 0, 0, elem);
	}

	//В форуме
	public static int setForumAllMsgAsRead(Element elem) {
		if (elem == null) return 0;

		int result = Tables.FORUM_MESSAGES.updatePrepareSendReadingAllInForum(elem.getId(), elem.getCatId(), getNextOperationIncrementID(lastForums));
		addTasksForReading();
		return result;
	}

	public static void addTasksForReading() {
		OneThread.addTaskPostpone(reloadImportantCount, 200);
		OneThread.addTaskPostpone(doSendReading, 1500);
	}

	//В форуме
	public static int setForumAllMsgAsReadBeforeDate(Element elem, int date, int serId, int numId) {
		if (elem == null) return 0;
		return setForumAllMsgAsReadBeforeDate(elem.getCatId(), elem.getId(), date, serId, numId);
	}

	//В форуме
	public static int setForumAllMsgAsReadBeforeDate(int catId, int id, int date, int serId, int numId) {
		int result = Tables.FORUM_MESSAGES.markMessagesAsReadInForumBeforeDate(id, catId, serId, numId, date, getNextOperationIncrementID(lastForums), true);
		addTasksForReading();
		return result;
	}

	//endregion

	//region PService
	@Override
	protected void processShortMsg(RVS.ShortInfo sinfo, RVSBuf buf) throws IOException {
		super.processShortMsg(sinfo, buf);

		// The operation increment id is taken before the version check, so an unsupported version
		// still consumes one.
		byte version = buf.readByte(); //1
		int operationIncrementID = getNextOperationIncrementID(lastForums);
		buf.readByte();   //DEF_QT_SYS
		buf.readByte();   //1

		// Packets with a newer version than this client supports are ignored after the three
		// header bytes are read.
		if (version > DEF_VERSION) return;

		byte boardType = buf.readByte();

		Cursor c = null;
		SQLBuilder sql;
		switch (boardType) {
			case DefQT_TypeBoard:
			case DefQT_TypeImportantNotice:
				int priority = boardType == DefQT_TypeImportantNotice ? 1 : 0;

				buf.skip(15); //Указатель на группу
				byte kind = buf.readByte();
				int elId = buf.readInt();
				int catId = buf.readInt();

				// Каталог не указан
				if (catId == 0) {
					catId = 9;
				}

				if (kind == 4) catId = 4;

				int rootSer = buf.readInt();
				int rootNum = buf.readInt();
				int parentSer = buf.readInt();
				int parentNum = buf.readInt();

				String subject = buf.readText(-1);
				String content = buf.readText(-1);

				byte modify = DEF_REASON_NEW;
				int reasonId = 0, reasonNumId = 0;

				// The reason block (one byte plus two ints, 9 bytes) is optional; when it is
				// missing the message is treated as new with zero reason ids.
				if (buf.available() >= 9) {
					modify = buf.readByte();
					reasonId = buf.readInt();
					reasonNumId = buf.readInt();
				}

				int curIncrementId = 0;
				int msgDateBeg = sinfo.timeRcv;

				//Модификация существующего сообщения
				if (modify == DEF_REASON_MODIFY) {
					boolean found = false;
					try {
						c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getForumMessageInfo(reasonId, reasonNumId));
						if (c != null && c.moveToFirst()) {
							found = true;

							//Сохраняем перед удалением
							Tables.FORUM_EDITED_MESSAGES.insert(c.getInt(2), reasonId, reasonNumId, sinfo.serID, sinfo.numID, c.getInt(8), c.getInt(10), c.getString(14), c.getString(15));

							curIncrementId = c.getInt(2);
							msgDateBeg = c.getInt(9);

							//Сначала удаляем
							Tables.FORUM_MESSAGES.deleteMsg(reasonId, reasonNumId);
						}
					} catch (Exception ex) {
						RVSLog.logError(TAG, "DEF_REASON_MODIFY: ", ex);
					} finally {
						if (c != null)
							c.close();
						c = null;
					}

					if (!found)
						return;
				} else if (modify == DEF_REASON_ANSWER) {
					//Ответ на наше сообщение
					int userId = NClient.currentUserID();
					if (userId > 0 && reasonId == userId) {
						priority += 2;
					}
				}

				// Only new messages and answers get a fresh increment id; an edit reuses the id
				// read from the replaced row.
				if (modify != DEF_REASON_MODIFY)
					curIncrementId = getNextIncrementId();

				boolean readFlag = ForumsReadInfo.isMsgAlreadyReadInForum(catId, elId, sinfo.timeRcv);
				if (!readFlag)
					readFlag = ForumReading.getReadFlag(sinfo.idOrSender, sinfo.timeRcv, sinfo.serID, sinfo.numID);

				//Talvovan material id
				String biz_mat_prefix = null;
				if (content.startsWith("{\"bizon_material_id\":"))
					biz_mat_prefix = "{\"bizon_material_id\":";

				int talvovan_material_id_for_update = 0;

				if (biz_mat_prefix != null) {
					String bim = StringEx.getValueBetweenBoundaries(content, biz_mat_prefix, ",", "").trim();
					if (bim.length() > 0) {
						talvovan_material_id_for_update = StringEx.strToInt(bim.replace("\"", "").replace("}", ""), 0);
					}
				}

				int bizPriority = 0;
				if (talvovan_material_id_for_update > 0) {
					try {
						c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getForumMessageInfoFromTalvovanMaterialId(talvovan_material_id_for_update));
						if (c != null && c.moveToFirst()) {
							int bizSerId = c.getInt(0);
							int bizNumId = c.getInt(1);
							bizPriority = c.getInt(12);
							int bizIncId = c.getInt(2);
							int bizElId = c.getInt(3);
							int bizCatId = c.getInt(16);

							if (bizElId == elId && bizCatId == catId) {
								RVSLog.logWarning("BIZ_M_ID", String.format("f%d:%d delete %d:%d", bizCatId, bizElId, bizSerId, bizNumId));
								RVSLog.logInfo("FORUMMSG", String.format("found msg%d:%d incId=%d with bmd=%d > %d:%d", bizSerId, bizNumId, bizIncId, talvovan_material_id_for_update, sinfo.serID, sinfo.numID));
								Tables.FORUM_MESSAGES.deleteMsg(bizSerId, bizNumId);
							}
						}
					} catch (Exception ex) {
						RVSLog.logError(TAG, "DEF_REASON_MODIFY: ", ex);
					} finally {
						if (c != null)
							c.close();
						c = null;
					}
				}

				//Добавляем сообщения
				sql = new SQLBuilder("FORUM_MESSAGES");
				sql.values.put("MSG_SERID", sinfo.serID);
				sql.values.put("MSG_NUMID", sinfo.numID);
				sql.values.put("SENDER_ID", sinfo.idOrSender);
				sql.values.put("MSG_DATE_BEG", msgDateBeg);
				sql.values.put("MSG_DATE_MOD", sinfo.timeRcv);
				sql.values.put("FORUM_ID", elId);
				sql.values.put("FORUM_CAT_ID", catId);

				try {
					String type = modify == DEF_REASON_MODIFY ? "~~" : "++";
					RVSLog.logInfo("FORUMMSG", String.format("f%d:%d %s m%d:%d", catId, elId, type, sinfo.serID, sinfo.numID));
				} catch (Exception ex) {
				}

				sql.values.put("PARENT_SERID", parentSer);
				sql.values.put("PARENT_NUMID", parentNum);
				// A message with no root (0:0) becomes the root of its own thread.
				if (rootSer == 0 && rootNum == 0) {
					rootSer = sinfo.serID;
					rootNum = sinfo.numID;
				}

				priority = Math.max(priority, bizPriority);

				sql.values.put("ROOT_SERID", rootSer);
				sql.values.put("ROOT_NUMID", rootNum);
				sql.values.put("INCREMENT_ID", curIncrementId);
				sql.values.put("MSG_SEBJECT", subject);
				sql.values.put("MSG_CONTENT", content);
				sql.values.put("MSG_STATUS", DEF_STATUS_ALIVE);
				sql.values.put("MSG_FLAG_NEW", readFlag ? ForumSubscr.DEF_READ : ForumSubscr.DEF_NOT_READ);
				sql.values.put("MSG_PRIORITY", priority);
				sql.values.put("OPERATION_INCREMENT_ID", operationIncrementID);
				sql.values.put("TALVOVAN_MATERIAL_ID", talvovan_material_id_for_update);

				// Insert-or-ignore means a repeated delivery of the same server:number pair leaves
				// the existing row unchanged.
				DB.exec(sql.getInsertOrIgnore());

				if (ForumReading.hasMsgReadInfo(sinfo.serID, sinfo.numID))
					ForumReading.removeMsgRead(sinfo.serID, sinfo.numID);

				changeList.add(elId, catId);
				break;

			case DefQT_TypeDel:  //DefQT_TypeDel

				buf.skip(16); //Указатель на группу

				int generalSerId = buf.readInt();      //SerID
				int generalNumId = buf.readInt();      //NumID

				int groupId = -1, groupCatId = -1;

				try {
					c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getForumMessageInfo(generalSerId, generalNumId));
					if (c != null) {
						if (c.moveToFirst()) {
							groupId = c.getInt(3);
							groupCatId = c.getInt(16);
							c.getInt(2);
							changeList.add(groupId, groupCatId);
						}
					}
				} catch (Exception e) {
				} finally {
					if (c != null)
						c.close();
					c = null;
				}

				sql = new SQLBuilder("FORUM_MESSAGES");
				sql.where.put("MSG_SERID", generalSerId);
				sql.where.put("MSG_NUMID", generalNumId);
				sql.values.put("MSG_STATUS", ForumSubscr.DEF_STATUS_DELETED);
				sql.values.put("OPERATION_INCREMENT_ID", operationIncrementID);

				DB.exec(sql.getUpdate());

				ooFavorites.remove(groupCatId, groupId, generalSerId, generalNumId);

				try {
					RVSLog.logInfo("FORUMMSG", String.format("f%d:%d -- m%d:%d", groupCatId, groupId, generalSerId, generalNumId));
				} catch (Exception ex) {
				}

				break;

			case DefQT_TypePinnedByModerator:
				//Читаем изменения pinned у сообщений
				buf.skip(16);
				// Each pinned-state record is 6 bytes (state byte, server-id byte, 4-byte number),
				// so the loop stops once fewer than 6 bytes remain; a trailing partial record is
				// left unread.
				while (buf.available() >= 6) {
					byte pinnedState = buf.readByte();
					byte serId = buf.readByte();
					// The server id here is a single byte, unlike the int ids elsewhere.
					int numId = buf.readInt();

					SQLBuilder sql3 = new SQLBuilder("FORUM_MESSAGES");
					sql3.values.put("MSG_PINNED_STATE", pinnedState);
					sql3.values.put("MSG_PINNED_DATE", sinfo.timeRcv);
					sql3.where.put("MSG_SERID", serId);
					sql3.where.put("MSG_NUMID", numId);
					sql3.values.put("OPERATION_INCREMENT_ID", operationIncrementID);

					DB.exec(sql3.getUpdate());

					countChangePinnedMessagesByModer++;
				}
				// далее обрабатывается как системное сообщение

			case DefQT_TypeSystemMessage: // DefQT_TypeSystemMessage
				buf.skip(15);

				byte senderAct = buf.readByte();
				int groupIdAct = buf.readInt();
				int groupCat = buf.readInt();

				if (groupCat == 0) {
					groupCat = 9;
				}
				if (senderAct == 4) {
					groupCat = 4;
				}

				String text = buf.readText(-1);

				int curIncId = getNextIncrementId();

				sql = new SQLBuilder("FORUM_MESSAGES");
				sql.values.put("MSG_SERID", sinfo.serID);
				sql.values.put("MSG_NUMID", sinfo.numID);
				sql.values.put("SENDER_ID", sinfo.idOrSender);
				sql.values.put("MSG_DATE_BEG", sinfo.timeRcv);
				sql.values.put("MSG_DATE_MOD", sinfo.timeRcv);
				sql.values.put("FORUM_ID", groupIdAct);
				sql.values.put("FORUM_CAT_ID", groupCat);
				sql.values.put("OPERATION_INCREMENT_ID", operationIncrementID);

				boolean flagReadMsg = ForumsReadInfo.isMsgAlreadyReadInForum(groupCat, groupIdAct, sinfo.timeRcv);
				if (!flagReadMsg)
					flagReadMsg = ForumReading.getReadFlag(sinfo.idOrSender, sinfo.timeRcv, sinfo.serID, sinfo.numID);

				//System Message
				sql.values.put("ROOT_SERID", 0);
				sql.values.put("ROOT_NUMID", 0);
				sql.values.put("INCREMENT_ID", curIncId);
				sql.values.put("MSG_SEBJECT", "");
				sql.values.put("MSG_CONTENT", text);
				sql.values.put("MSG_STATUS", DEF_STATUS_ALIVE);
				sql.values.put("MSG_FLAG_NEW", flagReadMsg ? ForumSubscr.DEF_READ : ForumSubscr.DEF_NOT_READ);
				sql.values.put("MSG_PRIORITY", -1);
				// System messages use insert-or-replace instead, so a repeated delivery overwrites
				// the existing row.
				DB.exec(sql.getInsertOrReplace());


				if (ForumReading.hasMsgReadInfo(sinfo.serID, sinfo.numID))
					ForumReading.removeMsgRead(sinfo.serID, sinfo.numID);

				changeList.add(groupIdAct, groupCat);

				break;
		}
	}

	//endregion

	//region Actions
	public static void addForumMessageToFavorite(ForumMsgItemClass msg, String parent) {
		ooFavorites.add(msg.getForumElement(), msg.msgSerId, msg.msgNumId);
	}

	public static void deleteForumMessageFromFavorite(int serId, int numId, int groupId, int groupCatId) {
		ooFavorites.remove(groupCatId, groupId, serId, numId);
	}

	//Отправка нового или updated сообщения
	public static int addNewForumMessage(Element forum, String subject, String text, int rootSerId, int rootNumId, int parentSerId, int parentNumId, int oldSerId, int oldNumId, boolean isImportantMsg, int senderInfoId) {
		if (forum == null) return -2;

		int serId = 0, numId;

		boolean modify = false;
		numId = getNumID();
		int userId = NClient.currentUserID();

		int priority = isImportantMsg ? 1 : 0;
		if (userId > 0 && senderInfoId == userId) priority += 2;

		// Positive old ids mean an edit. The pending send for that message is removed from the
		// queue, and the message keeps its old ids.
		if (oldSerId > 0 && oldNumId > 0) {
			SendJobKeeper.removeFromQueue(getJobTypeByForumCatId(forum.getCatId()), oldSerId, oldNumId);
			serId = oldSerId;
			numId = oldNumId;
			modify = true;
		}

		String buttonCaptionAndID = modify ? DESCRIPTION_SEND_MODIFY_FORUM_MESSAGE : DESCRIPTION_SEND_NEW_FORUM_MESSAGE;

		Cursor c = null;
		if (modify) {
			try {

				c = DB.makeRawQuery(Tables.FORUM_MESSAGES.getForumMessageInfo(serId, numId));

				if (c != null && c.moveToFirst()) {
					//Сохраняем
					Tables.FORUM_EDITED_MESSAGES.overwriteHistory(c.getInt(2), serId, numId, 0, 0, c.getInt(8), c.getInt(10), c.getString(14), c.getString(15));
				}
			} catch (Exception e) {
				RVSLog.logError(TAG, "DEF_REASON_MODIFY: ", e);
			} finally {
				if (c != null)
					c.close();
				c = null;
			}

			SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
			sql.where.put("MSG_SERID", serId);
			sql.where.put("MSG_NUMID", numId);

			long now = NClient.getCurrentTimeForServer();
			sql.values.put("MSG_DATE_MOD", now);
			sql.values.put("MSG_SEBJECT", subject);
			sql.values.put("MSG_CONTENT", text);
			sql.values.put("MSG_STATUS", ForumSubscr.DEF_STATUS_ALIVE);
			sql.values.put("MSG_FLAG_NEW", ForumSubscr.DEF_READ);
			sql.values.put("MSG_PRIORITY", priority);
			sql.values.put("OPERATION_INCREMENT_ID", getNextOperationIncrementID(lastForums));

			DB.safeExec(sql.getUpdate());

		} else {
			SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
			// A new local message is stored with server id 0 and a local number id until the
			// server assigns real ones in handleMessage.
			sql.values.put("MSG_SERID", serId);
			sql.values.put("MSG_NUMID", numId);
			sql.values.put("SENDER_ID", NClient.currentUserID());

			long now = NClient.getCurrentTimeForServer();
			sql.values.put("MSG_DATE_BEG", now);
			sql.values.put("MSG_DATE_MOD", now);
			sql.values.put("FORUM_ID", forum.getId());
			sql.values.put("FORUM_CAT_ID", forum.getCatId());
			sql.values.put("PARENT_SERID", parentSerId);
			sql.values.put("PARENT_NUMID", parentNumId);
			sql.values.put("ROOT_SERID", rootSerId);
			sql.values.put("ROOT_NUMID", rootNumId);
			sql.values.put("INCREMENT_ID", getNextIncrementId());
			sql.values.put("MSG_SEBJECT", subject);
			sql.values.put("MSG_CONTENT", text);
			sql.values.put("MSG_STATUS", ForumSubscr.DEF_STATUS_NEW_SENDING);
			sql.values.put("MSG_FLAG_NEW", ForumSubscr.DEF_READ);
			sql.values.put("MSG_PRIORITY", priority);
			sql.values.put("OPERATION_INCREMENT_ID", getNextOperationIncrementID(lastForums));

			DB.safeExec(sql.getInsertOrReplace());
		}

		NJobOnlineSend sendJob = createSendJobWithHeader(forum.getCatId());
		sendJob.description = buttonCaptionAndID;
		sendJob.locSerID = serId;
		sendJob.locNumID = numId;
		sendJob.setAsyncHandler(lastForums);
		sendJob.waitForLocalRIPM = false;

		sendJob.setIsWithWakelock(true);

		try {
			ForumSubscr.fillShortNewOrMod(sendJob.getSendBuf(), forum, subject, text, isImportantMsg, rootSerId, rootNumId, parentSerId, parentNumId, modify, oldSerId, oldNumId, senderInfoId);
		} catch (Exception ex) {
		}

		int result = SendJobKeeper.sendJob(sendJob);

		// Only edits post the change event here; new messages are reported when their send
		// completes.
		if (modify) {
			if (lastChangedList == null)
				lastChangedList = new HashSet<>();

			lastChangedList.add(forum);

			RVS.logForDevelopment("FORUMMSG", "addNewForumMessage before doEvent");
			RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED);
		}

		return result;
	}

	//endregion

	//region TalvovanMaterials
	public static void addOrUpdateTalvovanMaterialMessageToForum(Element group, String text, final int materialDateAdd, final int dateMod, int talvovan_material_id) {
		if (group == null)
			return;

		addOrUpdateTalvovanMaterialMessageToForum(group.getCatId(), group.getId(), text, materialDateAdd, dateMod, talvovan_material_id);
	}

	public static void addOrUpdateTalvovanMaterialMessageToForum(int groupCatId, int groupId, String text, final int materialDateAdd, final int dateMod, int talvovan_material_id) {
		if (talvovan_material_id <= 0)
			return;

		RVS.logForDevelopment("FORUMMSG", String.format("addTalvovanMaterialMessageToForum bmi=%d f%d:%d", talvovan_material_id, groupCatId, groupId));

		// Material messages are matched by material id: an existing one is updated in place,
		// otherwise a local row is inserted with server id 0.
		boolean isInsert = !Tables.FORUM_MESSAGES.messageWithTalvovanMaterialIdExists(talvovan_material_id);

		SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
		if (isInsert) {
			int numId = ForumSubscr.getNumID();
			sql.values.put("MSG_SERID", 0);
			sql.values.put("MSG_NUMID", numId);
			sql.values.put("SENDER_ID", NClient.currentUserID());

			sql.values.put("FORUM_ID", groupId);
			sql.values.put("FORUM_CAT_ID", groupCatId);
			sql.values.put("PARENT_SERID", 0);
			sql.values.put("PARENT_NUMID", 0);
			sql.values.put("ROOT_SERID", 0);
			sql.values.put("ROOT_NUMID", 0);
			sql.values.put("INCREMENT_ID", ForumSubscr.getNextIncrementId());
			sql.values.put("MSG_STATUS", ForumSubscr.DEF_STATUS_TALVOVAN_MATERIAL_CREATED);
			sql.values.put("MSG_FLAG_NEW", ForumSubscr.DEF_READ);
			sql.values.put("MSG_PRIORITY", 0);
			sql.values.put("TALVOVAN_MATERIAL_ID", talvovan_material_id);
		} else {
			sql.where.put("TALVOVAN_MATERIAL_ID", talvovan_material_id);
		}

		sql.values.put("MSG_DATE_BEG", materialDateAdd);
		sql.values.put("MSG_DATE_MOD", dateMod);

		sql.values.put("MSG_SEBJECT", "");
		sql.values.put("MSG_CONTENT", text);

		sql.values.put("OPERATION_INCREMENT_ID", getNextOperationIncrementID(lastForums));

		if (isInsert)
			DB.safeExec(sql.getInsertOrReplace());
		else
			DB.safeExec(sql.getUpdate());

		if (lastChangedList == null)
			lastChangedList = new HashSet<>();

		lastChangedList.add(Container.ensureElementByID(groupId, groupCatId));
		RVS.logForDevelopment("FORUMMSG", "addTalvovanMaterialMessageToForum before doEvent");
		RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED);
	}

	public static int addOrUpdateTalvovanMessageToForum(Element group, String text) {
		if (group == null)
			return -4;

		return addOrUpdateTalvovanMessageToForum(group.getCatId(), group.getId(), text);
	}

	public static int addOrUpdateTalvovanMessageToForum(int groupCatId, int groupId, String jsonStr) {
		if (StringEx.isStringEmpty(jsonStr))
			return -1; //Пустой текст

		JSONObject json = JsonEx.getJsonObjectFromStr(jsonStr);
		if (json == null)
			return -2;  //json to string error

		// A negative or missing talvovan_post_id is treated as malformed.
		long talvovan_post_id = JsonEx.getInt(json, "talvovan_post_id", -1);
		if (talvovan_post_id < 0)
			return -2; //Неверный json формат сообщения

		int serId = JsonEx.getInt(json, "server_id", 0);
		int numId = JsonEx.getInt(json, "msg_no", 0);

		// The message is keyed by server and number id from the JSON; the increment id is assigned
		// only on insert.
		boolean isInsert = !Tables.FORUM_MESSAGES.isMsgInDB(serId, numId);

		int userId = NClient.currentUserID();

		int parentSerId = JsonEx.getInt(json, "parent_server_id", 0);
		int parentNumId = JsonEx.getInt(json, "parent_msg_no", 0);
		int rootSerId = JsonEx.getInt(json, "root_server_id", 0);
		int rootNumId = JsonEx.getInt(json, "root_msg_no", 0);

		int priority = JsonEx.getInt(json, "is_important", 0);

		int senderInfoID = JsonEx.getInt(json, "parent_user_id", -1);

		//Ответ на наше сообщение
		if (senderInfoID > 0 && senderInfoID == userId) {
			priority += 2;
		}

		int matDateAdd = JsonEx.getInt(json, "date_add", 0);
		int dateMod = JsonEx.getInt(json, "date_mod", 0);

		SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
		sql.values.put("MSG_SERID", serId);
		sql.values.put("MSG_NUMID", numId);

		if (isInsert)
			sql.values.put("INCREMENT_ID", ForumSubscr.getNextIncrementId());

		sql.values.put("FORUM_ID", groupId);
		sql.values.put("ROOT_SERID", rootSerId);
		sql.values.put("ROOT_NUMID", rootNumId);
		sql.values.put("PARENT_SERID", parentSerId);
		sql.values.put("PARENT_NUMID", parentNumId);

		sql.values.put("SENDER_ID", userId);
		sql.values.put("MSG_DATE_BEG", matDateAdd);
		sql.values.put("MSG_DATE_MOD", dateMod);
		sql.values.put("MSG_STATUS", ForumSubscr.DEF_STATUS_ALIVE);
		sql.values.put("MSG_PRIORITY", priority);
		sql.values.put("MSG_FLAG_NEW", ForumSubscr.DEF_READ);

		sql.values.put("MSG_SEBJECT", "");
		sql.values.put("MSG_CONTENT", jsonStr);
		sql.values.put("FORUM_CAT_ID", groupCatId);

		sql.values.put("OPERATION_INCREMENT_ID", getNextOperationIncrementID(lastForums));

		boolean result = isInsert ? DB.safeExec(sql.getInsertOrReplace()) : DB.safeExec(sql.getUpdate());

		if (lastChangedList == null)
			lastChangedList = new HashSet<>();

		lastChangedList.add(Container.ensureElementByID(groupId, groupCatId));
		RVS.logForDevelopment("FORUMMSG", "addTalvovanMaterialMessageToForum before doEvent");
		RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED);

		return result ? 1 : -3;
	}

	public static void deleteMessage(Element forum, int serId, int numId) {
		deleteMessage(forum, serId, numId, true);
	}

	public static void deleteMessage(Element forum, int serId, int numId, boolean send) {
		if (forum == null) return;

		SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
		sql.where.put("MSG_SERID", serId);
		sql.where.put("MSG_NUMID", numId);
		sql.values.put("MSG_STATUS", ForumSubscr.DEF_STATUS_DELETED);
		sql.values.put("OPERATION_INCREMENT_ID", getNextOperationIncrementID(lastForums));

		DB.safeExec(sql.getUpdate());

		ooFavorites.remove(forum.getCatId(), forum.getId(), serId, numId);

		//send
		if (send) {
			NJobOnlineSend sendJob = ForumSubscr.createSendJobWithHeader(forum.getCatId());
			ForumSubscr.fillShortDel(sendJob.getSendBuf(), forum, serId, numId);
			SendJobKeeper.sendJob(sendJob);
		}

		if (lastChangedList == null) {
			lastChangedList = new HashSet<>();
		}
		lastChangedList.add(forum);

		RVS.logForDevelopment("FORUMMSG", "deleteMessage before doEvent");
		RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED);
	}

	public static void deleteMessageWithoutSend(Element forum, int talvovanMaterialId, int serId, int numId, boolean useTalvovanMaterialId) {
		if (forum == null) return;

		String where1 = "";
		String where2 = "";
		String where;

		if (talvovanMaterialId > 0 && useTalvovanMaterialId)
			where1 = String.format("%s=%d", "TALVOVAN_MATERIAL_ID", talvovanMaterialId);

		if (serId > 0 && numId > 0)
			where2 = String.format("(%s=%d AND %s=%d)", "MSG_SERID", serId, "MSG_NUMID", numId);

		// The conditions are combined with OR. If neither id set applies, the WHERE clause is
		// empty and every row in FORUM_MESSAGES is marked deleted.
		if (where1.length() == 0)
			where = where2;
		else if (where2.length() > 0)
			where = String.format("%s OR %s", where1, where2);
		else
			where = where1;

		if (where.length() > 0)
			where = String.format("WHERE %s", where);

		DB.safeExec(String.format("UPDATE %s SET %s=%d, %s=%d %s",
			"FORUM_MESSAGES",
			"MSG_STATUS", DEF_STATUS_DELETED,
			"OPERATION_INCREMENT_ID", getNextOperationIncrementID(lastForums),
			where
		));

		ooFavorites.remove(forum.getCatId(), forum.getId(), serId, numId);

		if (lastChangedList == null) {
			lastChangedList = new HashSet<>();
		}
		lastChangedList.add(forum);

		RVS.logForDevelopment("FORUMMSG", "deleteMessage before doEvent");
		RVSHandler.post(RVSHandler.RM_FORUM_MESSAGES_CHANGED);
	}
	//endregion

	//region PinnedMessages

	public static void markPinnedAsModer(Element forum, byte msgSerIdLoc, int msgNumLoc, byte pinnedState) {
		if (forum == null)
			return;

		NJobOnlineSend sendJob = ForumSubscr.createSendJobWithHeader(forum.getCatId());
		RVSBuf buf = sendJob.getSendBuf();

		//Header
		buf.writeHeader(1, 1, 0, DefQT_TypePinnedByModerator);

		//ElementGuid
		buf.writeElementGuid(ForumInfo.getGUIDElement(forum));

		// The body matches what the pinned-state receiver reads: a state byte, a server-id byte
		// and an int number id.
		buf.write(pinnedState);
		buf.write(msgSerIdLoc);
		buf.writeInt(msgNumLoc);

		SendJobKeeper.sendJob(sendJob);
	}

	//endregion

	@Override
	protected int fillShortMsgRcvJob(NJobShortMsgRcv jobRcv) {
		return 0;
	}

	public static boolean validDescription(String description) {
		if (description == null) {
			return false;
		}
		if (description.equals(DESCRIPTION_SEND_MODIFY_FORUM_MESSAGE) || description.equals(DESCRIPTION_SEND_NEW_FORUM_MESSAGE)) {
			return true;
		}

		return description.equals(DEF_RESEND_FORUM_MESSAGES);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case RVSHandler.RM_CATALOG_CHANGED:
				// A rights change reloads permissions for change type 9, or for change type 2 when
				// it involves the current user.
				if (msg.arg1 == 9) {
					ForumInfo.OldFromRVS.actualizePermitted();
				} else if (msg.arg1 == 2 && Element.equalOrContains(msg.obj, NClient.currentUserElement())) { //Если изменение затрагивает свои права
					ForumInfo.OldFromRVS.actualizePermitted();
				}
				break;
			// A talvovan presentity update reloads only the unread counts.
			case RVSHandler.RM_ONLINE_OBJECT_CHANGED:
				if (msg.arg1 == NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY) {
					reloadCountNew(new HashSet<Element>());
				}
				break;
			case RVSHandler.RM_NJOB_DONE:
				// Replies to history requests are handled elsewhere and skipped here.
				if (msg.obj instanceof NJob.Group && ((NJob) msg.obj).tag == TAG_FORUM_HISTORY)
					break;

				if (msg.obj instanceof NJobOnlineSend && validDescription(((NJobOnlineSend) msg.obj).description)) {
					NJobOnlineSend sendJob = (NJobOnlineSend) msg.obj;

					//Уведомление показываем только при первой попытке отправки
					boolean needNotify = isJobTypeForums(sendJob.getMsgType()) && sendJob.trySendCount == 0;

					String startStr = null;

					Element.ID forumID = Tables.FORUM_MESSAGES.getForumBySerNumId(sendJob.locSerID, sendJob.locNumID);

					SQLBuilder sql = new SQLBuilder("FORUM_MESSAGES");
					sql.where.put("MSG_SERID", sendJob.locSerID);
					sql.where.put("MSG_NUMID", sendJob.locNumID);

					boolean isNewMsg = DESCRIPTION_SEND_NEW_FORUM_MESSAGE.equals(sendJob.description);

					if (sendJob.errorCode != 0) {
						startStr = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435. " + sendJob.getErrorText();
						sql.values.put("MSG_STATUS", DEF_STATUS_SEND_FAILED);
					} else {
						// On success the local server:number id is replaced with the one the
						// server assigned. This is why forumID is looked up by the old ids before
						// the update runs.
						sql.values.put("MSG_SERID", sendJob.cipm.serID);
						sql.values.put("MSG_NUMID", sendJob.cipm.numID);
						sql.values.put("MSG_STATUS", DEF_STATUS_ALIVE);
						sql.values.put("MSG_DATE_MOD", sendJob.cipm.msgTypeOrDate);

						if (isNewMsg) {
							startStr = "\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e";
							sql.values.put("MSG_DATE_BEG", sendJob.cipm.msgTypeOrDate);
						} else if (DESCRIPTION_SEND_MODIFY_FORUM_MESSAGE.equals(sendJob.description)) {
							startStr = "\u041e\u0431\u044a\u044f\u0432\u043b\u0435\u043d\u0438\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e";
							// The server's echo of our own edit is ignored so that it does not
							// replace the row we just updated locally.
							MainSubscr.addMsgToIgnoreList(sendJob.cipm.serID, sendJob.cipm.numID);
						}
					}

					sql.values.put("OPERATION_INCREMENT_ID", getNextOperationIncrementID(lastForums));

					DB.safeExec(sql.getUpdate());

					if (forumID != null) {
						addForumIDToList(forumID);

						if (forumReading != null && forumReading.getIsOnline()) {
							lastForums.processShortMsgCount++;
							forumReading.doNotifyDonePostpone(100);
						}
					}

					if (needNotify && startStr != null && forumID != null) {
						RVSHandler.post(RVSHandler.RM_FORUM_MESSAGE_SEND_MODIFY_DONE, forumID.elID, forumID.catID, startStr);
					}

					// Returns true only when the job matched a local forum message.
					return forumID != null;
				}
				break;
		}

		return super.handleMessage(msg);
	}

	public static boolean canRequestHistoryForForum(Element forumT) {
		// Catalog 9 forums never request history; for them any stale pending or done entry is
		// cleared.
		return forumT != null && forumT.getCatId() != 9;
	}

	public static final int TAG_FORUM_HISTORY = 1868775;
	public static HashMap<Element, Integer> lockRequestList = null;
	public static HashMap<Element, Integer> lockDoneRequestList = null;

	public static Runnable reqHistoryJobDoneRunnable = null;

	private class RequestHistoryJobDone implements Runnable {
		@Override
		public void run() {
			// Only a successful tagged receive job counts. The forum is moved from the pending map
			// to the done map together with the date that was requested.
			if (!(NJob.lastActiveJob instanceof NJobShortMsgRcv)) return;
			NJob lastJob = NJob.lastActiveJob;
			if (lastJob.tag <= 0) return;
			if (lastJob.errorCode != 0) return; //Была ошибка

			Integer delegatedHistDate = null;

			synchronized (ForumSubscr.this) {
				if (lockRequestList != null) {
					delegatedHistDate = lockRequestList.remove(lastJob.tagObject);
					// A forum that is no longer pending (the request was cancelled or already
					// handled) is not recorded as done.
					if (delegatedHistDate == null) return;
				}

				if (lockDoneRequestList == null) {
					lockDoneRequestList = new HashMap<>();
				}

				lockDoneRequestList.put((Element) lastJob.tagObject, delegatedHistDate);
			}
		}
	}

	public int requestForumMsgHistory(Element forumElement, String reason) {
		if (!canRequestHistoryForForum(forumElement)) {
			if (forumElement != null) {
				if (lockRequestList != null)
					lockRequestList.remove(forumElement);

				if (lockDoneRequestList != null)
					lockDoneRequestList.remove(forumElement);

				RVSLog.logInfo("RQ_FORUMMSGS", String.format("reqForumMsgHistory %d:%d !canRequest", forumElement.getCatId(), forumElement.getId()));
			}

			return -1;
		}

		// History is requested backwards from the oldest known message date, or from the current
		// server time when the forum has no messages yet.
		int firstMsgDate = Tables.FORUM_MESSAGES.getFirstKnownMessageDate(forumElement.getId(), forumElement.getCatId());
		if (firstMsgDate <= 0)
			firstMsgDate = NClient.getCurrentTimeForServer();

		NJobShortMsgRcv.OneBoardLinePartOfHistory job = new NJobShortMsgRcv.OneBoardLinePartOfHistory(104, forumElement.getId(), forumElement.getCatId(), firstMsgDate, NUMBER_OF_FORUM_MESSAGES_TO_REQUEST);

		job.description = "request forum history " + forumElement.toString();
		job.tag = TAG_FORUM_HISTORY;
		job.tagObject = forumElement;
		job.activeJobTitle = String.format("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043a\u0430\u043d\u0430\u043b\u0430>%d:%d", forumElement.getCatId(), forumElement.getId());

		job.setIsHard(true);

		if (reqHistoryJobDoneRunnable == null)
			reqHistoryJobDoneRunnable = new RequestHistoryJobDone();

		job.setOnJobDoneRunnable(reqHistoryJobDoneRunnable);
		job.setAsyncHandler(lastForums);

		if (NClient.getIsOnline()) {
			RVSLog.logInfo("RQ_FORUMMSGS", String.format("reqForumMsgHistory %d:%d reason=%s date=%d", forumElement.getCatId(), forumElement.getId(), reason, firstMsgDate));
			job.setIsHard(true);

			// The forum is marked pending only after the client accepts the job; if the client is
			// offline or rejects the job, 0 is returned and nothing is locked.
			if (NClient.getInstance().addJob(job)) {
				synchronized (this) {
					if (lockRequestList == null)
						lockRequestList = new HashMap<>();
					lockRequestList.put(forumElement, firstMsgDate);
				}
				return 1;
			} else
				RVSLog.logInfo("RQ_FORUMMSGS", String.format("reqForumMsgHistory %d:%d nclient_not_add_job %s", forumElement.getCatId(), forumElement.getId(), job.toString()));
		} else
			RVSLog.logInfo("RQ_FORUMMSGS", String.format("reqForumMsgHistory %d:%d nclient_not_online", forumElement.getCatId(), forumElement.getId()));

		return 0;
	}

	static public void synchronizePushAndMsgsInForums() {
		RVS.ID.List testIds = new RVS.ID.List();

		//Сообщения из push, которые уже есть в форуме
		Cursor c = null;
		try {
			c = DB.makeRawQuery(Tables.FORUM_MSG_PUSH.getAllMessagesThatExistInForumMsgs());
			if (c != null && c.moveToFirst()) {
				do {
					int serId = c.getInt(0);
					int numId = c.getInt(1);
					int foId = c.getInt(2);
					int foCatId = c.getInt(3);

					testIds.add(new RVS.ID(serId, numId));

					RVSLog.logInfo("MSGSUBSCR", String.format("syncPushAndMsgsInForum el=%d:%d duplicate msg %d:%d", foCatId, foId, serId, numId));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null)
				c.close();
		}

		//Удаляем дубликаты из push
		for (RVS.ID test : testIds) {
			Tables.FORUM_MSG_PUSH.deletePushMsg(test.serID, test.numID);
		}
	}

	@Override
	public Drawable restore(String path, String fileName, String[] imageNames, int arrStartIndex) {

		String path1 = fileName;

		List<Drawable> bitmaps = new ArrayList<>();
		int i = arrStartIndex;
		while (i < imageNames.length) {
			String imgAndType = imageNames[i];

			//Перескакиваем на нужный pathName
			if (imgAndType.startsWith("@")) {
				path1 = imgAndType.substring(1);
			} else {
				//rid:top:height
				StringEx.SimpleParse2 par = new StringEx.SimpleParse2(imgAndType);

				String rid = par.cutBefore(":");
				rid = rid.trim();

				//100, 100px, 100%
				String top = par.cutBefore(":");
				top = top.trim();

				String height = par.cutBefore(":");
				height = height.trim();

				if (rid.length() > 0) {
					int topValue = -1;
					int heightValue = -1;

					boolean percentTop = false, percentHeight = false;

					if (top.length() > 0) {
						if (top.endsWith("%")) {
							topValue = StringEx.strToInt(top.substring(0, top.length() - 1), -1);
							percentTop = true;
						} else {
							topValue = StringEx.strToInt(top.replace("px", ""), -1);
						}
					}

					if (topValue != -1) {
						if (height.endsWith("%")) {
							heightValue = StringEx.strToInt(height.substring(0, height.length() - 1), -1);
							percentHeight = true;
						} else
							heightValue = StringEx.strToInt(height.replace("px", ""), -1);
					}

					Drawable b = null;
					// Without a valid top value the drawable is used whole, with no crop.
					if (topValue < 0)
						b = ResImages.getDrawable(path1, rid);
					else {
						Drawable fd = ResImages.getDrawable(path1, rid);
						if (fd != null) {
							// Vector drawables are given the default bounds before rasterizing so
							// that the bitmap has a definite size.
							if (RVS.isVersionValid(Build.VERSION_CODES.LOLLIPOP) && fd instanceof VectorDrawable) {
								fd.setBounds(0, 0, ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);
							}

							String addDescription = "forum=" + path;
							Bitmap bmp = ResImages.getBitmapFromDrawable(fd, addDescription, false);

							int width1 = bmp.getWidth();
							int height1 = bmp.getHeight();

							// Example: with top "25%" and a bitmap 200 px tall, the crop starts at
							// 50 px. With height "50%" it ends at min(50 + 100, 200) = 150.
							int heightNew = percentTop ? topValue * height1 / 100 : topValue;

							// Cropping happens only when the start lies inside the bitmap and a
							// positive height is given; otherwise b stays null and this layer is
							// skipped.
							if (heightNew < height1 && heightValue > 0) {
								int heightOld = heightNew;
								heightNew = percentHeight ? heightValue * height1 / 100 : heightValue;
								heightNew = Math.min(heightOld + heightNew, height1);

								Bitmap bitmap = Bitmap.createBitmap(width1, height1, bmp.getConfig());
								Canvas canvas = new Canvas(bitmap);
								Rect rect = new Rect(0, heightOld, width1, heightNew);
								canvas.drawBitmap(bmp, rect, rect, null);

								b = new BitmapDrawable(ResImages.getResources(), bitmap);
							}
						}
					}

					if (b != null)
						bitmaps.add(b);
				}
			}
			i++;
		}

		// Layers are stacked in list order; null is returned when no entry produced a drawable.
		if (bitmaps.size() > 0) {
			Drawable[] bitmapData = new Drawable[bitmaps.size()];
			for (int j = 0; j < bitmapData.length; j++) {
				bitmapData[j] = bitmaps.get(j);
			}

			LayerDrawable result = new LayerDrawable(bitmapData);

			return result;
		} else
			return null;
	}
	//----------
}
