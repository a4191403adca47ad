/*
 * Keeps the user's set of subscribed forums and the subset where the user's role is moderator,
 * editor or admin, parsed from a stored server object or, if none is stored, from a default
 * content string. Per forum it also tracks whether full history has been fetched
 * (alreadyRcvHistory) and which history requests are pending with their start dates
 * (needRcvHistoryDates), and both are persisted in DB.PARAMS. When OnlineObjects reports a change
 * for the presentity message type, the list is reloaded and, once forums are online, doReceive
 * reconciles both trackers with the map and queues one history job per pending forum in a single
 * group. Each finished job moves its forum from pending to done. init must run before doReceive or
 * firstLaunchInit, which dereference these collections.
 */
package ru.talvovan.saharprom.subscr;

import android.database.Cursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.UnknownElements;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobShortMsgRcv;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;

public class ForumPresentityHandler {
	/**
	 * Published by replacing the whole set under the sync lock; it is never edited in place.
	 */
	public static HashSet<Element> forumsInWhichIAmModerator;
	/**
	 * Replaced as a whole under the sync lock; alterPresentityFromLocalInfo edits a copy and swaps
	 * it in, so a reference once read does not change underneath its reader.
	 */
	public static HashMap<Element, Info> presentityMap;
	/**
	 * Forums whose history is complete; these are skipped by doReceive.
	 */
	private static HashSet<Element> alreadyRcvHistory;
	/**
	 * Forum to start date of its pending history request, where 0 means no stored messages.
	 */
	private static HashMap<Element, Integer> needRcvHistoryDates;
	/**
	 * Non-null while a batch is built or queued; doReceive returns at once in that state.
	 */
	private static NJob.Group groupJobRcv;
	private static int receiveFailedCount;
	/**
	 * Lock that keeps the two published collections consistent with each other.
	 */
	private static Object syncObject;
	public static Runnable doPresentityListChanged, doRCVHistoryForNewInPresentity;
	public static Runnable doRqHistoryJobDone;
	
	/**
	 * DB.PARAMS key for the done set.
	 */
	private static String DEF_KEY_NAME_STORE_ALREADY_RECEIVE = "PRESENTITY_HSTR_ALREADY_RCV";
	/**
	 * DB.PARAMS key for the pending map, stored as lines of catId:id=date.
	 */
	private static String DEF_KEY_NAME_STORE_NEED_RECEIVE = "PRESENTITY_HSTR_NEED_RCV";
	
	static {
		// Done callback for each history job; it reads the job through NJob.lastActiveJob and acts
		// only when there is no error and the tag is the forum Element set by createRcvJob.
		doRqHistoryJobDone = new Runnable() {
			public void run() {
				if (NJob.lastActiveJob == null || NJob.lastActiveJob.errorCode != 0)
					return;
				
				if (!(NJob.lastActiveJob.tagObject instanceof Element))
					return;
				
				Element el = (Element)NJob.lastActiveJob.tagObject;
				
				// Moves the finished forum from pending to done and persists each collection that
				// changed.
				if (needRcvHistoryDates != null) {
					if (needRcvHistoryDates.remove(el) >= 0)
						DB.PARAMS.store(DEF_KEY_NAME_STORE_NEED_RECEIVE, mapElementIntParamToStr(needRcvHistoryDates));
				}
				
				if (alreadyRcvHistory != null && alreadyRcvHistory.add(el))
					DB.PARAMS.store(DEF_KEY_NAME_STORE_ALREADY_RECEIVE, Container.getListOfElementAsString(alreadyRcvHistory));
			}
		};
		
		doRCVHistoryForNewInPresentity = new Runnable() {
			public void run() {
				// A new batch starts only when none is queued and forums are online.
				if (groupJobRcv == null && ForumSubscr.getIsForumsOnline()) {
					doReceive();
				} else if (NClient.getIsOnline()) {
					// Forums are not online yet or a batch is still running but the client is online,
					// so retry in 7 seconds; when the client is offline no retry is scheduled.
					OneThread.addTaskPostpone(this, 7000);
				}
			}
		};
		
		doPresentityListChanged = new Runnable() {
			public void run() {
				reloadPresentityList();
				// The change's 66 was posted before this reload; listeners hear again once the new map is in.
				RVSHandler.post(RVSHandler.RM_ONLINE_OBJECT_CHANGED, NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY, 0, null);
				
				// Fetching history and refreshing unknown elements both need forums to be online,
				// so they are skipped until then.
				if (!ForumSubscr.getIsForumsOnline())
					return;
				
				UnknownElements.actualizeInfoAboutUnknownElements();
				
				OneThread.addTask(doRCVHistoryForNewInPresentity);
			}
		};
		
		// Subscribes to the presentity object of base type 5 and registers the reload to run when
		// OnlineObjects reports it changed.
		int msgType = NConst.getMsgType(5, NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY);
		OnlineObjects.addToSubscribeDF(msgType, 2);
		OnlineObjects.runWhenChangedRegister(msgType, doPresentityListChanged);
	}
	
	/**
	 * Creates the lock on first use.
	 */
	public static Object getSyncObject() {
		if (syncObject == null)
			syncObject = new Object();
		return syncObject;
	}

	/**
	 * Clears any queued batch and pending retry, reloads both trackers from DB.PARAMS, rebuilds
	 * the presentity map, then initialises the dependent info classes.
	 */
	public static void init() {
		groupJobRcv = null;
		
		OneThread.removeTask(doRCVHistoryForNewInPresentity);
		
		needRcvHistoryDates = new HashMap<Element, Integer>();
		
		String value = DB.PARAMS.get(DEF_KEY_NAME_STORE_NEED_RECEIVE, null);
		
		if (!StringEx.strIsEmpty(value)) {
			StringEx.SimpleParse2 p = new StringEx.SimpleParse2(value);
			
			// Each line is key=int; entries whose key does not resolve to an element are dropped,
			// and a missing number becomes 0.
			while (!p.eof()) {
				String strEl = p.cutBefore('=');
				Element el = Container.ensureElementFromStr(strEl);
				int val = p.cutInt(0);
				
				if (el != null)
					needRcvHistoryDates.put(el, val);
				
				p.cutBeforeNextLine();
			}
		}
		
		alreadyRcvHistory = new HashSet<Element>();
		
		value = DB.PARAMS.get(DEF_KEY_NAME_STORE_ALREADY_RECEIVE, null);
		Container.ensureElementsFillFromStr(alreadyRcvHistory, value);
		
		reloadPresentityList();
		
		AppInfo.init();
		
		ForumCustomOrderInfo.init();
		ForumsReadInfo.init();
		ForumsReadingModeInfo.init();
	}
	
	public static boolean getIsMyRoleIsModerator(Element el) {
		// Returns false until the first reload has run.
		synchronized (getSyncObject()) {
			return (forumsInWhichIAmModerator == null ? false
					: forumsInWhichIAmModerator.contains(el));
		}
	}
	
	/**
	 * Parses lines like id=admin;...date=500; into a map entry holding Info(500); a role of
	 * moderator, editor or admin also adds the forum to the moderator set.
	 */
	private static void reloadPresentityList() {
		HashSet<Element> moderEl = new HashSet<Element>();
		HashMap<Element, Info> presentity = new HashMap<Element, Info>();
		
		int msgType = NConst.getMsgType(5, NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY);
		int uid = NClient.currentUserID();
		
		String value = DB.getOneString(
						Tables.SEROBJ.getSQLSelect("SO_SERCNT", msgType, uid), (String)null);
		
		// No stored row for this user, so the default content is used instead.
		if (value == null)
			value = MarketAppInfo.getDefaultPresentityContent();
		
		if (!StringEx.strIsEmpty(value)) {
			Element el;
			
			StringEx.SimpleParse2 p  = new StringEx.SimpleParse2(value);
			
			while (!p.eof()) {
				String line = p.cutBeforeNextLine();
				StringEx.SimpleParse2 pline  = new StringEx.SimpleParse2(line); 
				String id = pline.cutBefore('=');
				el = Catalog.ensureElementFromStr(id, 4);
				String s = pline.cutBefore(';');
				
				if ("moderator".equals(s) || "editor".equals(s) || "admin".equals(s))
					moderEl.add(el);
				
				// Skips ahead to the date= field; a missing or unparsable date gives 0.
				pline.cutBefore("date=");
				
				int date = pline.cutIntBefore(';', 0);
				
				if (el != null)
					presentity.put(el, new Info(date));
			}
		}
		
		// Both collections are built outside the lock and swapped together, so readers holding the
		// lock never see one new and one old.
		synchronized (getSyncObject()) {
			forumsInWhichIAmModerator = moderEl;
			presentityMap = presentity;
		}
	}
	
	/**
	 * Removes done and pending entries for forums no longer subscribed, then adds each newly
	 * subscribed forum as pending with the date of its newest stored message. Persists only if
	 * something changed (cnt > 0), then groups one job per pending forum.
	 */
	public static void doReceive() {
		if (groupJobRcv != null)
			return;
		
		int cnt, dt;
		Element el;
		
		cnt = 0;
		
		Iterator<Element> it = alreadyRcvHistory.iterator();
		
		while (it.hasNext()) {
			el = it.next();
			
			if (!presentityMap.containsKey(el)) {
				++cnt;
				it.remove();
			}
		}
		
		Iterator<Element> it2 = needRcvHistoryDates.keySet().iterator();
		
		while (it2.hasNext()) {
			el = it2.next();
			
			if (!presentityMap.containsKey(el)) {
				++cnt;
				it2.remove();
			}
		}
		
		it2 = presentityMap.keySet().iterator();
		
		while (it2.hasNext()) {
			el = it2.next();
			
			// Если уже получена полная история или запрос уже автоматически сформирован
			if (alreadyRcvHistory.contains(el) || needRcvHistoryDates.containsKey(el))
				continue;
			
			dt = getMaxRcvDate(el);
			
			needRcvHistoryDates.put(el, dt);
			
			++cnt;
		}
		
		if (cnt > 0) {
			DB.PARAMS.store(DEF_KEY_NAME_STORE_NEED_RECEIVE, mapElementIntParamToStr(needRcvHistoryDates));
			DB.PARAMS.store(DEF_KEY_NAME_STORE_ALREADY_RECEIVE, Container.getListOfElementAsString(alreadyRcvHistory));
		}
		
		dt = 0;
		
		// The end date is picked once and shared by every job: the newest MSG_DATE_BEG when forums
		// are offline, otherwise or if that is 0 the current time in seconds. For example, with
		// forums offline and a newest date of 5000, every job ends at 5000.
		for (Map.Entry<Element, Integer> e : needRcvHistoryDates.entrySet()) {
			if (dt == 0 && !ForumSubscr.getIsForumsOnline()) {
				dt = DB.getOneInt(Tables.FORUM_MESSAGES.getMaxSelect("MSG_DATE_BEG", true), 0);
			}
			
			if (dt == 0)
				dt = (int)(System.currentTimeMillis() / 1000);
			
			NJobShortMsgRcv job = createRcvJob(e.getKey(), e.getValue(), dt);
			
			if (job == null)
				continue;
			
			// The group is created with the first job; its done callback clears the field only if
			// the group just finished is this one.
			if (groupJobRcv == null) {
				groupJobRcv = new NJob.Group();
				groupJobRcv.setOnJobDoneRunnable(new Runnable() {
					public void run() {
						if (NJob.lastActiveGroupJob == groupJobRcv || NJob.lastActiveJob == groupJobRcv)
							groupJobRcv = null;
					}
				});
			}
			
			groupJobRcv.addJob(job);
		}
		
		if (groupJobRcv == null)
			return;
		
		// If the client is offline or refuses the group, the field is cleared so a later call can
		// rebuild it; pending entries stay persisted.
		if (!(NClient.getIsOnline() && NClient.getInstance().addJob(groupJobRcv)))
			groupJobRcv = null;
	}
	
	private static int getMaxRcvDate(Element el) {
		// Returns 0 when the forum has no stored messages.
		return DB.getOneInt(Tables.FORUM_MESSAGES.getLastMsgDate(el.getId(), el.getCatId()), 0);
	}
	
	/**
	 * A start of 0 requests a part of history ending at dtEnd with a count of 40, otherwise the
	 * range from dtBegin to dtEnd. The element tag lets doRqHistoryJobDone find the forum.
	 */
	public static NJobShortMsgRcv createRcvJob(Element el, int dtBegin, int dtEnd) {
		NJobShortMsgRcv job;
		
		if (dtBegin == 0)
			job = new NJobShortMsgRcv.OneBoardLinePartOfHistory(104,
					el.getId(), el.getCatId(), dtEnd, 40);
		else
			job = new NJobShortMsgRcv.OneBoardLinePartOfHistory3(104,
					el.getId(), el.getCatId(), dtBegin, dtEnd);
		
		job.description = "request whole forum history " + el.toString();
		job.tagObject = el;
		job.setIsHard(true);
		job.setOnJobDoneRunnable(doRqHistoryJobDone);
		
		return job;
	}
	
	public static boolean isForumInPresentity(int catID, int elID) {
		return isForumInPresentity(Container.getElementByID(catID, elID));
	}
	
	public static boolean isForumInPresentity(Element el) {
		if (el == null)
			return false;
		
		// Loads the map on first use.
		invalidatePresentityMap();
		
		// Если данных о присутствии нет или там ничего нет,
		// то проверяем по списку по умолчанию
		if (presentityMap == null || presentityMap.size() == 0)
			return MarketAppInfo.isElementInDefaults(el);
		
		return (presentityMap == null ? false : presentityMap.containsKey(el));
	}
	
	/**
	 * Writes one catId:id=value line per entry, joined by LINE_BREAK, and skips null keys. For
	 * example, element 17 in category 4 with value 300 gives 4:17=300. A null map gives the text
	 * null.
	 */
	private static String mapElementIntParamToStr(Map<Element, Integer> map) {
		if (map == null)
			return "null";
		
		StringBuilder sb = new StringBuilder();
		
		for (Map.Entry<Element, Integer> e : map.entrySet()) {
			Element el = e.getKey();
			
			if (e.getKey() == null)
				continue;
			
			if (sb.length() > 0)
				sb.append(StringEx.LINE_BREAK);
			
			sb.append(el.getCatId());
			sb.append(':');
			sb.append(el.getId());
			sb.append('=');
			sb.append(e.getValue());
		}
		
		return sb.toString();
	}
	
	/**
	 * Scans elements whose content matches either tag. For each element that is subscribed, it
	 * reads its parent group and subgroup lists and collects every listed group that is not
	 * subscribed.
	 */
	public static HashSet<Element> getAvailableElementsToAdd() {
		Element el;
		HashSet<Element> result = new HashSet<Element>();
		
		String condLike = "<talvovan_parent_group>";
		String cond = String.format("\"%s\"", SQLBuilder.convertLikeStr(condLike, true));
		
		condLike = "<talvovan_subgroups>";
		cond = String.format("%s OR EL_CONTENT LIKE \"%s\"", cond,
				SQLBuilder.convertLikeStr(condLike, true));
		
		// Column 0 is the category id, column 1 the element id and column 4 the XML content.
		String sql = "SELECT * FROM ELEMENTS WHERE EL_CONTENT LIKE " + cond + " ESCAPE '\\'";
		
		Cursor cur = null;
		
		try {
			cur = DB.makeRawQuery(sql);
			
			if (cur != null && cur.moveToFirst()) {
				do {
					el = Container.getElementByID(cur.getInt(0), cur.getInt(1));
					
					if (!isForumInPresentity(el))
						continue;
					
					HashMap<String, String> params = SimpleXML.getSkinValues(cur.getString(4));
					String prts = StringEx.strDef(params.get("talvovan_parent_group"), "");
					String subs = StringEx.strDef(params.get("talvovan_subgroups"), "");
					
					HashSet<Element> parentGroups = new HashSet<Element>();
					HashSet<Element> subGroups = new HashSet<Element>();
					
					if (prts.length() > 0) {
						Container.ensureElementsFillFromStr(parentGroups, prts, 4);
					}
					
					if (subs.length() > 0) {
						Container.ensureElementsFillFromStr(subGroups, subs, 4);
					}
					
					for (Element prElement : parentGroups) {
						if (!isForumInPresentity(prElement))
							result.add(prElement);
					}
				
					for (Element swbElement : subGroups) {
						if (!isForumInPresentity(swbElement))
							result.add(swbElement);
					}
					
				} while (cur.moveToNext());
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		
		// Unknown element info is refreshed only when something was found.
		if (result.size() > 0)
			UnknownElements.actualizeInfoAboutUnknownElements();
		
		return result;
	}
	
	/**
	 * Marks every currently subscribed forum as already received so doReceive requests no history
	 * for them, and empties the stored pending list.
	 */
	public static void firstLaunchInit() {
		for (Element el : presentityMap.keySet()) {
			alreadyRcvHistory.add(el);
		}
		
		DB.PARAMS.store(DEF_KEY_NAME_STORE_ALREADY_RECEIVE, Container.getListOfElementAsString(alreadyRcvHistory));
		DB.PARAMS.store(DEF_KEY_NAME_STORE_NEED_RECEIVE, "");
	}
	
	public static boolean isAppInstalled(Element el) {
		return isForumInPresentity(el);
	}
	
	public static boolean isElementInstalledApp(Element el) {
		if (Element.isElementApp(el))
			return isAppInstalled(el);
		
		return false;
	}
	
	/**
	 * Loads the map only when none is loaded yet.
	 */
	public static void invalidatePresentityMap() {
		if (presentityMap == null)
			reloadPresentityList();
	}
	
	/**
	 * Adds or removes one forum locally, stamping a new entry with the current time in seconds. It
	 * does nothing when the map is not loaded or the forum is already in the requested state, and
	 * it posts the change event after the swap.
	 */
	public static void alterPresentityFromLocalInfo(Element el, boolean isAdd) {
		if (el == null)
			return;
		
		if (presentityMap == null)
			return;

		HashMap<Element, Info> m = new HashMap<Element, Info>();
		
		synchronized (getSyncObject()) {
			m.putAll(presentityMap);
		}
		
		boolean isAlreadyHere = m.containsKey(el);
		
		if (isAlreadyHere == isAdd)
			return;
		
		if (isAdd)
			m.put(el, new Info((int) (System.currentTimeMillis() / 1000)));
		else
			m.remove(el);
		
		synchronized (getSyncObject()) {
			presentityMap = m;
		}
		
		RVSHandler.post(RVSHandler.RM_ONLINE_OBJECT_CHANGED, NConst.SUB_TYPE_OO_TALVOVAN_PRESENTITY, 0, null);
	}
	
	public static void removeElementFromPresentity(Element el) {
	}
	
	/**
	 * dateAdd holds the date= value from the stored line, or the time a local add was made.
	 */
	public static class Info {
		public int dateAdd;
		
		public Info(int dateFromParam) {
			dateAdd = dateFromParam;
		}
	};
	
}
