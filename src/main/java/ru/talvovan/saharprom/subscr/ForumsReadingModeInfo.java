/*
 * Tracks which forums use the complex reading scheme, a flag stored in the online object for
 * message type (3, 361). init subscribes to that object and registers
 * doOnForumsReadingModeInfoChanged, which rebuilds the cached set from every tag whose value
 * parses to exactly 1. setForumComplexReadingScheme writes the flag to the online object and posts
 * RM_FORUM_READING_SCHEME_CHANGED. The cached set itself changes only on a reload.
 */
package ru.talvovan.saharprom.subscr;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.subscr.OnlineObjects.OOItem;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

public class ForumsReadingModeInfo {
	public static final String TAG = "FREADMODEINF";
	/**
	 * Set of forum IDs flagged as complex. reloadForumsReadingModeInfo replaces it as a whole
	 * under the lock.
	 */
	private static HashSet<Element.ID> complexReadingSchemeForums = new HashSet<>();
	private static OOItem forumsReadingModeInfoObject;
	
	private static Object syncObject;
	
	public static Object getSyncObject(){
		if(syncObject==null){
			syncObject = new Object();
		}
		return syncObject;
	}
	
	/**
	 * Subscribes by 361, registers the change handler, and queues one immediate run so that flags
	 * already stored are loaded. Failures are only logged.
	 */
	public static void init(){
		try{
			int oType = NConst.getMsgType(3, 361);
			forumsReadingModeInfoObject = OnlineObjects.ensureItem(oType);
		OnlineObjects.addToSubscribe(361);
		OnlineObjects.runWhenChangedRegister(oType, doOnForumsReadingModeInfoChanged);
		OneThread.addTask(doOnForumsReadingModeInfoChanged);
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,"!!!init except",except);
		}
	}

	/**
	 * Falls back to creating the item lazily when init has not set it.
	 */
	public static OOItem getForumsReadingModeInfoOObject() {
		if(forumsReadingModeInfoObject==null){
			forumsReadingModeInfoObject = OnlineObjects.ensureItem(NConst.getMsgType(3, 361));
		}
		return forumsReadingModeInfoObject;
	}
	
	public static Runnable doOnForumsReadingModeInfoChanged = new Runnable(){

		@Override
		public void run() {
			try{
				reloadForumsReadingModeInfo();
			}catch(Exception except){
				RVSLog.logExceptStackTrace(except);
				RVSLog.logError(TAG,"!!!doOnForumsReadInfoChanged except",except);
			}
		}};
		
	/**
	 * Builds a new set and swaps it in under the lock. A missing tag list results in an empty set
	 * rather than null.
	 */
	public static void reloadForumsReadingModeInfo(){
		try{
			OOItem forumsReadingModeInfo = getForumsReadingModeInfoOObject();
			ArrayList<String> forumsIDstr = forumsReadingModeInfo.getTagSequence();
			HashSet<Element.ID> localComplexReadingSchemeForums = new HashSet<>();
			if(forumsIDstr!=null){
				for(String forumID: forumsIDstr){
					if(forumID!=null){
						Element.ID forumIDstrID = Element.getElementIDFromStr(forumID);
						if(Element.isElementIDValid(forumIDstrID)){
							String complexVal = forumsReadingModeInfo.getValue(forumID);
							// Unparsable values default to -1, so only a value of exactly 1 marks
							// a forum as complex.
							int complexValueI = StringEx.strToInt(complexVal, -1);
							if(complexValueI==1){
								localComplexReadingSchemeForums.add(forumIDstrID);
							}
						}
					}
				}
			}
			synchronized(getSyncObject()){
				complexReadingSchemeForums = localComplexReadingSchemeForums;
			}
		}catch(Exception except){
			RVSLog.logExceptStackTrace(except);
			RVSLog.logError(TAG,"!!!reloadForumsReadingModeInfo except",except);
		}
	}
	
	public static boolean isForumComplexReadingScheme(Element forum){
		if(forum==null){
			return false;
		}
		return isForumComplexReadingScheme(forum.getCatId(), forum.getId());
	}
	
	/**
	 * Reads the cached set without the lock, using a key built as (forumID, forumCatID).
	 */
	public static boolean isForumComplexReadingScheme(int forumCatID, int forumID){
		if(complexReadingSchemeForums==null || complexReadingSchemeForums.size()==0){
			return false;
		}
		return complexReadingSchemeForums.contains(new Element.ID(forumID, forumCatID));
	}
	
	public static void setForumComplexReadingScheme(Element forum,boolean complex){
		if(forum==null){
			return;
		}
		setForumComplexReadingScheme(forum.getCatId(), forum.getId(), complex);
	}

	
	/**
	 * Works on a locked copy of the cached set only to learn whether membership would change. The
	 * copy is not stored back.
	 */
	public static void setForumComplexReadingScheme(int forumCatID, int forumID, boolean complex){
		OOItem forumsReadingModeInfo = getForumsReadingModeInfoOObject();
		if(forumsReadingModeInfo==null){
			return;
		}
		HashSet<Element.ID> localComplexReadingSchemeForums = new HashSet<>();
		Element.ID forumIdForUpd = new Element.ID(forumID, forumCatID);
		synchronized(getSyncObject()){
			if(complexReadingSchemeForums!=null){
				localComplexReadingSchemeForums.addAll(complexReadingSchemeForums);
			}
		}
		// add and remove return false when the forum is already in the requested state, so no
		// write and no post happen.
		boolean chgApplied = complex?localComplexReadingSchemeForums.add(forumIdForUpd):localComplexReadingSchemeForums.remove(forumIdForUpd);
		if(chgApplied){
			forumsReadingModeInfo.beginUpdate();
			String forumIdStr = getElementTagValue(forumCatID, forumID);
			if(complex){
				forumsReadingModeInfo.setValue(forumIdStr,"1");
			}else{
				// Clearing the flag removes the tag instead of storing 0.
				forumsReadingModeInfo.removeValue(forumIdStr, "0");
			}
			forumsReadingModeInfo.endUpdate();
			// Posts the new state as 1 or 0 with the forum ID attached.
			RVSHandler.post(RVSHandler.RM_FORUM_READING_SCHEME_CHANGED,0, complex?1:0,forumIdForUpd);
		}
	}
	
	public static String getElementTagValue(Element forum){
		if(!Container.isElementValid(forum)){
			return "";
		}
		return getElementTagValue(forum.getCatId(), forum.getId());
	}

	/**
	 * Formats catID:ID with no validity check, so 5 and 12 give "5:12".
	 */
	public static String getElementTagValue(int forumCatID, int forumID){
		return String.format("%s%s%s", forumCatID, ':', forumID);
	}
}
