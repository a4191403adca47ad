/*
 * Keeps a cache of each forum's last-read date, whose source is the online object for message type
 * (3, 360). It also applies those dates to the local message tables. init subscribes to that
 * object and registers doOnForumsReadInfoChanged, which reloads the cache into forumsLastReadDates
 * and then marks forum and push messages read up to each date. Forums that gained read messages
 * are added to ForumSubscr.lastChangedList, and ForumSubscr.lastForums is notified. The setters
 * only ever move a stored date forward. isMsgAlreadyReadInForum answers from the cached map rather
 * than from the online object.
 */
package ru.talvovan.saharprom.subscr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.subscr.OnlineObjects.OOItem;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSLog;

public class ForumsReadInfo {
	public static final String TAG = "FREADINFO";
	/**
	 * Maps forum ID to last-read date. reloadForumsReadInfo replaces the whole map, and leaves it
	 * null when no tag holds a valid ID with a positive date.
	 */
	private static HashMap<Element.ID,Long> forumsLastReadDates;
	private static OOItem forumsReadInfoObject; 
	
	/**
	 * Lock held only while the reloaded map reference is swapped in. It is created on the first
	 * call to getSyncObject.
	 */
	private static Object syncObject;
	
	public static Object getSyncObject(){
		if(syncObject==null){
			syncObject = new Object();
		}
		return syncObject;
	}
	
	/**
	 * Builds the object type from (3, 360) and subscribes by 360. It registers the change handler
	 * and also queues that handler once on OneThread, so the cache and the DB reflect dates that
	 * are already stored. Failures are only logged.
	 */
	public static void init(){
		try{
			int oType = NConst.getMsgType(3, 360);
			forumsReadInfoObject = OnlineObjects.ensureItem(oType);
		OnlineObjects.addToSubscribe(360);
		OnlineObjects.runWhenChangedRegister(oType, doOnForumsReadInfoChanged);
		OneThread.addTask(doOnForumsReadInfoChanged);
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,"!!!init except",except);
		}
	}

	/**
	 * Falls back to creating the item lazily when init has not set it.
	 */
	public static OOItem getForumsReadInfoOObject() {
		if(forumsReadInfoObject==null){
			forumsReadInfoObject = OnlineObjects.ensureItem(NConst.getMsgType(3, 360));
		}
		return forumsReadInfoObject;
	}
	
	/**
	 * Runs on every change of the online object. It reloads the cache, marks messages read for
	 * each cached forum, and notifies lastForums only if some forum actually changed.
	 */
	public static Runnable doOnForumsReadInfoChanged = new Runnable(){

		@Override
		public void run() {
			try{
				reloadForumsReadInfo();
				//прочитаем по новой объекты чтобы данные соответствовали реальному состоянию
				//для признака что есть в БД помеченные непрочитанными элементы в обновленных форумах
				HashSet<Element.ID> changedForums = null;
				if(forumsLastReadDates!=null && forumsLastReadDates.size()>0){
					// Iterates over a snapshot copy of the cached map.
					HashMap<Element.ID, Long> readForums = new HashMap<Element.ID, Long>();
					readForums.putAll(forumsLastReadDates);
					for(Map.Entry<Element.ID, Long> forum: readForums.entrySet()){
						Element.ID forumID = forum.getKey();
						long lastReadMsgDate = forum.getValue();
						// Skips invalid IDs and non-positive dates. The date is cast to int for
						// the DB call.
						if(Element.isElementIDValid(forumID) && lastReadMsgDate>0){
							// A positive result is the date up to which messages were marked, so
							// it counts as a change. Passing false for updReadDates means no date
							// is written back to the online object during its own reload.
							int countReadMsgs = readAllMessagesInForumInDB(forumID.elID, forumID.catID, (int)lastReadMsgDate, ForumSubscr.getNextOperationIncrementID(ForumSubscr.lastForums), false);
							if(countReadMsgs>0){
								if(changedForums==null){
									changedForums = new HashSet<Element.ID>();
								}
								changedForums.add(forumID);
							}
						}
					}
				}
				// Nothing was marked in any forum, so there is no one to notify.
				if(changedForums==null || changedForums.size()==0){
					return;
				}
				if(ForumSubscr.lastChangedList==null){
					ForumSubscr.lastChangedList = new HashSet<Element>();
				}
				for(Element.ID forumID: changedForums){
					if(forumID!=null){
						ForumSubscr.lastChangedList.add(Container.ensureElementByID(forumID.elID, forumID.catID));
					}
				}
				if(ForumSubscr.lastForums==null){
					//если значение равно null некого оповещать
					return;
				}
				// A notification for lastForums is already queued, so a second one is not added.
				if(OneThread.containsTask(ForumSubscr.lastForums)){
					//уже в очереди
					return;
				}
				ForumSubscr.lastForums.doNotifyDonePostpone(0);
			}catch(Exception except){
				RVSLog.logExceptStackTrace(except);
				RVSLog.logError(TAG,"!!!doOnForumsReadInfoChanged except",except);
			}
		}};
		
	/**
	 * Each tag is parsed as a forum ID, and its value is parsed as a long that defaults to 0. Only
	 * valid IDs with positive dates are kept. The map is built locally and swapped in under the
	 * lock, so readers never see a half-filled map.
	 */
	public static void reloadForumsReadInfo(){
		try{
			OOItem forumsReadInfo = getForumsReadInfoOObject();
			ArrayList<String> forumsIDstr = forumsReadInfo.getTagSequence();
			HashMap<Element.ID,Long> localForumsLastReadDates = null;
			if(forumsIDstr!=null){
				for(String forumID: forumsIDstr){
					if(forumID!=null){
						Element.ID forumIDstrID = Element.getElementIDFromStr(forumID);
						if(Element.isElementIDValid(forumIDstrID)){
							long fDate = StringEx.strToLong(forumsReadInfo.getValue(forumID), 0L);
							if(fDate>0){
								if(localForumsLastReadDates == null){
									localForumsLastReadDates = new HashMap<Element.ID,Long>();
								}
								localForumsLastReadDates.put(forumIDstrID, fDate);
							}
						}
					}
				}
			}
			if(localForumsLastReadDates!=null){
				localForumsLastReadDates.size();
			}
			synchronized(getSyncObject()){
				forumsLastReadDates = localForumsLastReadDates;
			}
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,"!!!reloadForumsReadInfo except",except);
		}
	}
	
	public static int readAllMessagesInForumInDB(Element forum, int operationID){
		return readAllMessagesInForumInDB(forum, operationID, false);
	}
	
	public static int readAllMessagesInForumInDB(Element forum, int operationID, boolean updReadDates){
		return readAllMessagesInForumInDB(forum, 0, operationID, updReadDates);
	}

	/**
	 * An invalid element returns 0 without touching the DB.
	 */
	public static int readAllMessagesInForumInDB(Element forum, int maxDate, int operationID, boolean updReadDates){
		if(!Container.isElementValid(forum)){
			return 0;
		}
		return readAllMessagesInForumInDB(forum.getId(), forum.getCatId(), maxDate, operationID, updReadDates);
	}

	public static int readAllMessagesInForumInDB(int forumID, int forumCatID, int operationID){
		return readAllMessagesInForumInDB(forumID, forumCatID, 0, operationID, false);
	}
	
	//возвращает дату, до которой сообщения помечены прочитанными, или 0 если ничего не изменилось
	public static int readAllMessagesInForumInDB(int forumID, int forumCatID, int maxDate, int operationID, boolean updReadDates){
		// Both IDs must be positive; otherwise the result is 0.
		if(forumID<=0 || forumCatID<=0){
			return 0;
		}
		int readDate = maxDate;
		try{
			// When no maxDate is given, the date starts from the latest unread-message begin date
			// in this forum.
			if(readDate<=0){
				readDate = Tables.FORUM_MESSAGES.getMaxUnreadMessageDateBeginInForum(forumID, forumCatID);
			}
			// The later of that date and the forum's last push date is used. For example, maxDate
			// 1000 with a push date of 1200 gives 1200.
			readDate = Math.max(readDate, Tables.FORUM_MSG_PUSH.getLastPushMsgDateWithForum(forumID, forumCatID));
			if(readDate<=0){
				return 0;
			}
			// The read date is stored in the online object before any rows are marked.
			if(updReadDates){
				setOneForumMaxReadDate(Container.ensureElementByID(forumID, forumCatID), readDate);
			}

			// Rows from both tables are counted. If none changed, the result is 0 even though
			// readDate is positive.
			int countReadedMsgs = Tables.FORUM_MESSAGES.markMessagesAsReadInForumBeforeDate(forumID, forumCatID, 0, 0, readDate, operationID, false);
			countReadedMsgs += Tables.FORUM_MSG_PUSH.markForumPushMsgsAsReadedBeforeDate(forumID, forumCatID, readDate);
			if(countReadedMsgs==0){
				return 0;
			}
		}catch(Exception except){
			// Any failure is logged with the requested maxDate and reported as 0.
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,String.format("!!!readAllMessagesInForumInDB for %d:%d date=%d except", forumCatID, forumID, maxDate), except);
			return 0;
		}
		return readDate;
		}

/**
 * Only advances a forum's stored date. For example, with 1000 stored, passing 900 returns false
 * with no write, while 1100 writes "1100" and returns true.
 */
public static boolean setOneForumMaxReadDate(Element forum,long forumLastReadDate){
		try{
			if(!Container.isElementValid(forum) || forumLastReadDate==0){
				return false;
			}
			String tagStr = getElementTagValue(forum);
			OOItem forumsReadInfoOO = getForumsReadInfoOObject();
			if(forumsReadInfoOO==null){
				return false;
			}
			long currForumLastReadDate = forumsReadInfoOO.getLongValue(tagStr, 0);
			if(currForumLastReadDate>0){
				if(forumLastReadDate<=currForumLastReadDate){
					return false;
				}
			}
			// Brackets the single setValue call in one update.
			forumsReadInfoOO.beginUpdate();
			forumsReadInfoOO.setValue(tagStr, String.valueOf(forumLastReadDate));
			forumsReadInfoOO.endUpdate();
			return true;
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,String.format("!!!setOneForumMaxReadDate for %d:%d date=%d except", forum.getCatId(), forum.getId(), forumLastReadDate), except);
			return false;
		}
	}

	/**
	 * Same forward-only rule as the Element overload, keyed by numeric IDs.
	 */
	public static boolean setOneForumMaxReadDate(int forumCatID,int forumID, long forumLastReadDate){
		try{
			if(!Container.isElementValid(forumCatID, forumID) || forumLastReadDate==0){
				return false;
			}
			String tagStr = getElementTagValue(forumCatID, forumID);
			OOItem forumsReadInfoOO = getForumsReadInfoOObject();
			if(forumsReadInfoOO==null){
				return false;
			}
			long currForumLastReadDate = forumsReadInfoOO.getLongValue(tagStr, 0);
			if(currForumLastReadDate>0){
				if(forumLastReadDate<=currForumLastReadDate){
					return false;
				}
			}
			forumsReadInfoOO.beginUpdate();
			forumsReadInfoOO.setValue(tagStr, String.valueOf(forumLastReadDate));
			forumsReadInfoOO.endUpdate();
			return true;
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,String.format("!!!setOneForumMaxReadDate for %d:%d date=%d except", forumCatID, forumID, forumLastReadDate), except);
			return false;
		}
	}
	
	/**
	 * Applies many dates with the same forward-only rule and writes them all inside one update.
	 */
	public static boolean setForumsMaxReadDates(HashMap<Element,Long> forumsMap){
		try{
			int changes = 0;
			if(forumsMap==null || forumsMap.size()==0){
				return false;
			}
			OOItem forumsReadInfoOO = getForumsReadInfoOObject();
			if(forumsReadInfoOO==null){
				return false;
			}
			for(Map.Entry<Element, Long> one: forumsMap.entrySet()){
				Element forum = one.getKey();
				Long forumLastReadDate = one.getValue();
				// Entries that are invalid, null or zero are skipped without failing the batch.
				if(!Container.isElementValid(forum) || forumLastReadDate==null || forumLastReadDate==0){
					continue;
				}
				String tagStr = getElementTagValue(forum);
				long currForumLastReadDate = forumsReadInfoOO.getLongValue(tagStr, 0);
				if(currForumLastReadDate>0){
					if(forumLastReadDate<=currForumLastReadDate){
						continue;
					}
				}
				// The update is opened only at the first real change, so an all-skipped map opens
				// no update.
				if(changes==0){
					forumsReadInfoOO.beginUpdate();
				}
				forumsReadInfoOO.setValue(tagStr, String.valueOf(forumLastReadDate));
				changes++;
			}
			if(changes>0){
				forumsReadInfoOO.endUpdate();
				return true;
			}else{
				return false;
			}
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,"!!!setForumsMaxReadDates except",except);
			return false;
		}
	}
	
	/**
	 * A null forum or a zero time counts as already read.
	 */
	public static boolean isMsgAlreadyReadInForum(Element forum,long msgDatetime){
		if(forum==null || msgDatetime==0){
			return true;
		}
		return isMsgAlreadyReadInForum(forum.getId(), forum.getCatId(), msgDatetime);
	}

	public static boolean isMsgAlreadyReadInForum(int forumID,int forumCatID, long msgDatetime){
		if(forumID==0 || forumCatID==0 || msgDatetime==0){
			return true;
		}
		try{
			// An empty or missing cache means nothing is treated as read.
			if(forumsLastReadDates==null || forumsLastReadDates.size()==0){
				return false;
			}
			Long lastReadDatetimeL = forumsLastReadDates.get(new Element.ID(forumCatID, forumID));
			if(lastReadDatetimeL==null){
				return false;
			}
			// The comparison is inclusive: a message dated exactly at the read date counts as
			// read.
			return msgDatetime<=lastReadDatetimeL;
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,String.format("!!!isMsgAlreadyReadInForum for %d:%d date=%d except", forumID, forumCatID, msgDatetime), except);
			return false;
		}
	}
	
	public static String getElementTagValue(Element forum){
		if(!Container.isElementValid(forum)){
			return "";
		}
		return getElementTagValue(forum.getCatId(), forum.getId());
	}

	//тег вида "catID:ID"
	public static String getElementTagValue(int forumCatID, int forumID){
		// IDs that fail validation produce no tag.
		if(!Container.isElementValid(forumCatID, forumID)){
			return "";
		}
		// Tags take the form catID:ID; for example, catID 5 and ID 12 give "5:12".
		return String.format("%s%s%s", forumCatID, ':', forumID);
	}
}
