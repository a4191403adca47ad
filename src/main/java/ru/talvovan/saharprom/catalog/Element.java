/*
 * Models one catalog entry, keyed by a catalog id and an element id, with a name, a state code, a
 * tag map filled from its content, and parent and child links. addLink and removeLink keep both
 * sides of each link in step. setContent(String,String,int) parses the content into values and
 * hands them to the map overload. That overload empties the map, copies only the tags that the
 * need* checks select for this catalog, and then reconciles web applications and parents against
 * the static registries. Static maps and sets keyed by element hold reminder, flag and mark
 * counts, which the notification and reminder getters read. Nested subclasses call
 * super.setContent and then parse their own fields, and static helpers convert between "cat:id"
 * strings, 12-character talvovan ids and elements.
 */
package ru.talvovan.saharprom.catalog;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.controllers.ElementMarksRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class Element {
	/**
	 * May be null; getCatId then reports catalog 0, which also feeds equals and hashCode.
	 */
	protected Catalog catalog = null;
	/**
	 * Read by the priority comparators, where a higher value sorts first. ContactGroup sets it
	 * from its content.
	 */
	public int priority = 0;
	protected int id = 0;
	
	public static final String COLOR_ELEMENT_MY_ORG = "#4653C8";
	public static final String COLOR_ELEMENT_NOT_MY_ORG = "#000000";
	
	public int getState(){
		return state;
	}

	public void setDeleted() {
		state = Element.IS_DELETED;
	}
	
	/**
	 * Type 2 comes from ForumInfo. Types 3 and 7 go through getReminderStatusByType and turn any
	 * non-positive status into 0. The base class only handles type 3 there, so type 7 yields 0
	 * here unless a subclass such as NoteElement overrides the status. For a note whose reminder
	 * time has passed, the status is 1 and so is the count.
	 */
	public int getNotificationCountByType(int type){
		switch(type){
			case 2 : { //форум
				return ForumInfo.getNewImportantCount(this);
			}
			case 3 : { //напоминание
				int status = getReminderStatusByType(type);				
				if(status > 0) return status;
				
				return 0;
			}
			case 7 : { //заметки
				int status = getReminderStatusByType(type);				
				if(status > 0) return status;
				
				return 0;
			}
			default : return 0;
		}
	}

	/**
	 * Type 7 reads this element's entry in the note reminder map, with 0 when absent. NoteElement
	 * compares those values with the current time in seconds.
	 */
	public long getNotificationLastTimeByType(int type){
		switch(type){
			case 2 : { //форум
				return NConst.safeLong(ForumInfo.getNewImportantLastTime(this), 0L);
			}
			case 3 : { //напоминание
				return getReminderDateByElem(this);
			}
			case 7 : { //заметки
				return NConst.safeInt(NoteElement.noteReminders.get(this), 0);
			}
			default : return 0;
		}
	}

	/**
	 * Catalog -10 is looked up in the note reminder map while holding that map's lock. Any other
	 * catalog returns the stored maximum expired mark reminder only when elementHasReminder(el)
	 * holds. Both lookups key on this element, and a missing entry gives 0.
	 */
	public long getReminderDateByElem(Element el){
		if(el == null) return 0;
		Integer reminderTime = null;
		if(el.getCatId() != -10){
			if(elementHasReminder(el) && Element.maxExpiredMarkReminders != null)
				return NConst.safeInt(Element.maxExpiredMarkReminders.get(this), 0);
		} else {
			synchronized (NoteElement.noteReminders) {
				reminderTime = NoteElement.noteReminders.get(this);
			}
		}
		if(reminderTime != null) return reminderTime;
		return 0;
	}
		
	/**
	 * Starts as deleted until setContent assigns the state that came with the content.
	 */
	private int state = Element.IS_DELETED;
	/**
	 * Set by loadFromDB's result and by setContent for any state other than IS_UNKNOWN. loadFromDB
	 * skips the database once it is true.
	 */
	public boolean loadedFromDB = false;
	
	public Element(int id, Catalog catalog){
		this.id = id;
		this.catalog = catalog;
	}

	/**
	 * State codes stored in state and tested by isDeleted, isVirtual and isUnknown. Note that the
	 * numbering jumps from 1 to 11.
	 */
	public static final int IS_EXIST		= 0;
	public static final int IS_DELETED		= 1;
	public static final int IS_VIRTUAL 		= 11;
	public static final int IS_UNKNOWN 		= 12;
	public static final int IS_CREATED 		= 13;
	public static final int IS_TEMPORARY	= 14;
	
	public static final String 	SHOW_COMMENTS_IN_FEED_TAG		= "show_comments_in_feed"; //Подрисовываем в ленте под постом комментарии или нет
	public static final String 	IS_LEGACY_TAG	= "is_legacy";
	public static final String 	IS_COMPANY_TAG			= "is_company";
	public static final String 	USER_INFORMATION_TAG	= "user_information";
	public static final String 	COMPANY_TYPE_TAG		= "company_type";
	public static final String	TAG_PARENT				= "parent";
	public static final String	TAG_PRIORITY			= "priority";
	public static final String	COMPANY_NAME_SHORT_TAG	= "company_name_short";
	public static final String	GROUP_NAME_SHORT_TAG	= "group_name_short";
	public static final String	ORG_FOREIGN_TAG			= "org_foreign";
	public static final String	ORG_COUNTRY_NAME_TAG	= "org_country_name";
	public static final String	ORG_LOCATION_TAG		= "org_location";

	public static final String	GROUP_IN_ORG_TYPE_TAG	= "group_in_org_type";
    public static final String  ELEMENT_INFORMATION_TAG     = "information";
	public static final String	TAG_TALVOVAN_PARENT_GROUP	= "talvovan_parent_group";
	public static final String	TAG_TALVOVAN_PARENTS_LIST	= "talvovan_parents";
	public static final String	TAG_TALVOVAN_APPLICATION_LIST	= "talvovan_apps";
    public static final String  PARENT_ORG_ID   = "parent_org_id";
	public static final String	INNER_ORG_ALL_SECTIONS = "all_sections";
	public static final String	INNER_ORG_FIRED_MEMBERS = "fired_members";

	public static final String	AVATAR_TAG				= "avatar";
	public static final String	AVATAR_48_TAG			= "avatar48";
	public static final String	AVATAR_80_TAG			= "avatar80";
	public static final String	AVATAR_140_TAG			= "avatar140";
	public static final String	AVATAR_200_TAG			= "avatar200";
	public static final String	AVATAR_FULL_TAG			= "avatar_full";
	public static final String	AVATAR_MINI_TAG			= "avatar_mini";
	public static final String	AVATAR_ORIGINAL_TAG		= "avatar_original";
	public static final String	OPTIMAL_AVATAR_TAG		= "min_avatar_tag";

	public static final String	NON_TALVOVAN_FORUM_BG_COLOR		= "#D4DDEE";
	public static final String	NON_TALVOVAN_FORUM_LETTER_COLOR	= "#51607F";
	
	public static final int DEF_NOTE_COLOR = 0;
	
	/**
	 * Created lazily by getMap and emptied by clearMap at the start of each setContent. Several
	 * cache methods write only when it already exists.
	 */
	private HashMap<String,String> map = null;

	/**
	 * Both link sets are created on first use. childs is a plain set, while parents also tracks a
	 * main parent.
	 */
	private HashSet<Element> childs = null;
	private HashSetElementsWithMain parents = null;

	/**
	 * An element counts as having a reminder when it is in either of these two sets (see
	 * elementHasReminder).
	 */
	public static HashSet<Element> remindersRang = new HashSet<Element>();
	public static HashSet<Element> remindersWait = new HashSet<Element>();
	/**
	 * Read by getAttentionOnStatus under this map's own lock, with -1 when the element has no
	 * entry.
	 */
	public static HashMap<Element,Integer> elementFlags = new HashMap<Element,Integer>();
	
	public static HashMap<Element,Integer> foldersFlags = new HashMap<Element,Integer>();
	public static HashMap<Element,Integer> foldersReminders = new HashMap<Element,Integer>();

	public static HashMap<Element,Integer> attentionOns = new HashMap<Element,Integer>();
	public static HashMap<Integer,Integer> userMarkFlags = new HashMap<Integer, Integer>();
	/**
	 * The maximum is returned by getReminderDateByElem, and the count is the reminder status for
	 * type 3.
	 */
	public static HashMap<Element,Integer> maxExpiredMarkReminders = new HashMap<Element,Integer>();
	public static HashMap<Element,Integer> countExpiredMarkReminders = new HashMap<Element,Integer>();
	public static HashMap<Element,String> elementMarkRemindersInfo = new HashMap<Element,String>();
	/**
	 * Global totals. The other-users count is derived from them by subtraction.
	 */
	public static int expiredMarkRemindersTotalCount = 0;
	public static int expiredCurrentUserMarksRemindersCount = 0;

    //список приложений которые связаны с группой
    public static HashMap<Element, HashSet<Element>> groupsWithWebApplications = new HashMap<Element, HashSet<Element>>();

	/**
	 * Stays null until some element records parents. For each element it holds the parents that
	 * setContent linked on the last load, so the next load can unlink those that are no longer
	 * listed.
	 */
	public static HashMap<Element, HashSet<Element>> elementsTalvovanParents = null;

	public static int getExpiredMarkRemindersTotalCount() {
		return expiredMarkRemindersTotalCount;
	}

	public static int getExpiredCurrentUserMarkRemindersCount() {
		return expiredCurrentUserMarksRemindersCount;
	}

	/**
	 * Clamped at zero. For example, a total of 3 with 5 for the current user gives 0, not -2.
	 */
	public static int getExpiredOtherUsersMarkRemindersCount() {
		int result = expiredMarkRemindersTotalCount - expiredCurrentUserMarksRemindersCount;
		if(result < 0) result = 0;
		return result;
	}

	/**
	 * True only when the global total is positive and this element's own expired count, read
	 * through type 3, is above zero.
	 */
	public static boolean expiredRemindersForElementExist(Element element) {
		if(element != null && expiredMarkRemindersTotalCount > 0
				&& element.getReminderStatusByType(3) > 0) {
			return true;
		}
		return false;
	}

	public int getAttentionOnStatus() {
		synchronized (Element.elementFlags) {
			return NConst.safeInt(Element.elementFlags.get(this), -1);
		}
	}

	/**
	 * getChildCount returns 0 for a set that was never created, so childs is only dereferenced
	 * when it exists.
	 */
	public boolean hasChild(Element element){
		int count = getChildCount();
		if(count <= 0) return false;
		return childs.contains(element);
	}

	/**
	 * For type 3 the result is -1 when the element is in neither reminder set or the count map is
	 * null. Otherwise it is the stored count, or 0 when no entry exists. getMarkStatusAsString
	 * treats 0 as a reminder with nothing expired. Every other type gives -1 here.
	 */
	public int getReminderStatusByType(int type) {
		switch(type){
			case 3 : {
				if (!elementHasReminder(this)) return -1;

				return Element.countExpiredMarkReminders != null ? NConst.safeInt(Element.countExpiredMarkReminders.get(this), 0) : -1;
			}
			default : return -1;
		}
	}
	
	/**
	 * Runs the query at most until one load succeeds. A failed reload leaves the flag false, so
	 * the next call tries again.
	 */
	public void loadFromDB(){
		
		if(loadedFromDB) return;
		loadedFromDB = reloadFromDB();
	}
	
	/**
	 * Selects the ELEMENTS rows that match this catalog id and element id, and applies setContent
	 * to each one, so the last row wins. Returns true if at least one row was read. The cursor is
	 * closed in finally even when setContent throws.
	 */
	public boolean reloadFromDB(){
	
		boolean result = false;
		SQLBuilder sb = new SQLBuilder("ELEMENTS");
		sb.where.put("EL_CAT_ID", getCatId());
		sb.where.put("EL_ID", getId());
		Cursor cursor = null;
		try {
			cursor = DB.makeRawQuery(sb.getSelect("*"));
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// Columns are read by position: 2 is the name, 4 the content and 5 the state
					// code.
					setContent(cursor.getString(2), cursor.getString(4), cursor.getInt(5));
					result = true;
				} while (cursor.moveToNext());
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns def when no map has been created yet or the tag is null. Otherwise StringEx.strDef
	 * decides between the stored value and def.
	 */
	public String getTagValueFromContent(String tag, String def){
		
		if(map == null || tag == null)
			return def;
		return StringEx.strDef(map.get(tag), def);
	}
	
	public void setUnknown() {
		state = Element.IS_UNKNOWN;
	}
		
	public Catalog getCatalog(){
		return catalog;
	}
	
	public int getId(){
		return id;
	}
	
	public int getCatId(){
		if(catalog == null) return 0;
		return catalog.getId();
	}
	
	/**
	 * Two elements are equal only when they have the same runtime class, id and catalog id. A
	 * subclass instance is never equal to a plain Element with the same numbers. hashCode uses the
	 * same two numbers, which is what lets the static registries key on elements.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Element element = (Element) o;

		if (id != element.id) return false;
		if (getCatId() != element.getCatId()) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// For example, catalog 2 and id 5 give 31*2+5 = 67.
		int result = getCatId();
		result = 31 * result + id;
		return result;
	}

	/**
	 * True for the same reference, or when key is a collection that contains el. Two equal but
	 * distinct objects that are not collections give false.
	 */
	public static boolean equalOrContains(Object key, Object el) {
		return key == el ? true :
				key instanceof Collection<?> ? ((Collection<?>) key).contains(el) : false;
	}

	protected String name;


	/**
	 * The sticky changed flag is raised only when the new name differs, compared null-safely.
	 */
	public void setName(String name){
		if(checkChanged(this.name, name))
			this.name = name;
	}

	/**
	 * Stores the name and state before delegating, so the map overload and the subclass overrides
	 * see them. loadedFromDB is set afterwards, and an IS_UNKNOWN load leaves it as it was.
	 */
	public void setContent(String name, String content, int state){
		this.name = name;
		this.state = state;
		setContent(name, SimpleXML.getSkinValues(content), state);
		if(state != IS_UNKNOWN) loadedFromDB = true;
	}
	
	public void cacheCompanyType(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.COMPANY_TYPE_TAG);
		// Because of the || test, the key is written whenever the map exists, so an absent value
		// stores null over an earlier one. Nothing is created when there is neither a map nor a
		// value.
		if(val != null || map != null){
			getMap().put(Element.COMPANY_TYPE_TAG, val);
		}
	}

	public void cacheOrgForeign(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.ORG_FOREIGN_TAG);
		if(val != null || map != null){
			getMap().put(Element.ORG_FOREIGN_TAG, val);
		}
	}

	public void cacheOrgCountryName(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.ORG_COUNTRY_NAME_TAG);
		if(val != null || map != null){
			getMap().put(Element.ORG_COUNTRY_NAME_TAG, val);
		}
	}

	public void cacheOrgShortName(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.COMPANY_NAME_SHORT_TAG);
		if(val != null || map != null){
			getMap().put(Element.COMPANY_NAME_SHORT_TAG, val);
		}
	}

	public void cacheOrgLocation(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.ORG_LOCATION_TAG);
		if(val != null || map != null){
			getMap().put(Element.ORG_LOCATION_TAG, val);
		}
	}

	public void cacheGroupShortName(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.GROUP_NAME_SHORT_TAG);
		if(val != null || map != null){
			getMap().put(Element.GROUP_NAME_SHORT_TAG, val);
		}
	}

	public void cacheGroupInOrgType(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.GROUP_IN_ORG_TYPE_TAG);
		// Both conditions must hold: an absent value or a map that was never created writes
		// nothing. Inside setContent the map exists because clearMap has already run.
		if(val != null && map != null){
			getMap().put(Element.GROUP_IN_ORG_TYPE_TAG, val);
		}
	}
	
	public void cacheIsLegacy(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.IS_LEGACY_TAG);
		if(val != null && map != null){
			getMap().put(Element.IS_LEGACY_TAG, val);
		}
	}

	public void cacheGroupIsApp(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get("is_app");
		if(val != null || map != null){
			getMap().put("is_app", val);
		}
	}

	public void cacheGroupAppUrl(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get("app_url");
		if(val != null && map != null){
			getMap().put("app_url", val);
		}
	}

	public void cacheGroupAppName(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get("app_name");
		if(val != null && map != null){
			getMap().put("app_name", val);
		}
	}

	//список урлов которые принадлежат данному нашему приложению
	public void cacheGroupOwnUrls(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get("app_ownurls");
		if(val != null || map != null){
			getMap().put("app_ownurls", val);
		}
	}

	public void cacheGroupAppStartpageCaption(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get("app_start_page_caption");
		if(val != null && map != null){
			getMap().put("app_start_page_caption", val);
		}
	}

	/**
	 * Picks one avatar URL from keys that start with "avatar" and have a non-empty corrected
	 * value. A numeric suffix is a pixel size. Otherwise "original" maps to -4, an empty suffix to
	 * -3, "full" to -2 and "mini" to -1. Size 80 is preferred, then 48, and only without them is a
	 * size fitting the screen searched for. The result is stored as OPTIMAL_AVATAR_TAG, and the
	 * matching view cache is told when it changed.
	 */
	public void cacheAvatarUrl(HashMap<String,String> values){
		HashMap<Integer, String> tempMap = new HashMap<Integer, String>();
		String imgMini = null;
		String img48 = null;
		for(Map.Entry<String, String> ent: values.entrySet()){
			String key = ent.getKey();
			String value = StringEx.correctAvatarValue(ent.getValue());
			if(key != null && key.startsWith(AVATAR_TAG)){
				if(!StringEx.strIsEmpty(value)){
					String sub = key.substring(AVATAR_TAG.length());
					int subInt = StringEx.strToInt(sub, -1);
					if(subInt > 0){
						tempMap.put(subInt, value);
						if(subInt==48){
							img48 = value;
						} else if (subInt == 80){
							imgMini = value;
						}
					} else {
						//аватары без размера получают отрицательные ключи
						if(sub.contains("original")){
							// Negative keys sort before every size, so the later scan records them
							// as fallbacks before it reaches the real sizes.
							tempMap.put(-4, value);
						} else if(sub.contains("full")){
							tempMap.put(-2, value);
						} else if(sub.contains("mini")){
							tempMap.put(-1, value);
						} else if(sub.length() == 0){
							tempMap.put(-3, value);
						}
					}
				}
			}
		}
		if(imgMini==null && img48!=null)
			imgMini = img48;
		// Screen height from ResImages, used as the smallest acceptable pixel size.
		int screeResDPI = ResImages.getInstance().defHeight;
		String url = null;
		if(imgMini == null && tempMap.size() > 0){
			String undefUrl = null;
			ArrayList<Integer> orderKeys = new ArrayList<Integer>();
			orderKeys.addAll(tempMap.keySet());
			Collections.sort(orderKeys, new Comparator<Integer>(){

				@Override
				public int compare(Integer obj1, Integer obj2) {
					if(obj1 == null && obj2 == null) return 0;
					if(obj2 == null) return -1;
					if(obj1 == null) return 1;
					
					return obj1 - obj2;
				}});
			// Keys are visited in ascending order, so undefUrl ends up as the largest negative key
			// present. For example, with avatar_full, avatar140 and avatar200 and a height of 150,
			// the order is -2, 140, 200: 140 is too small and 200 is chosen. With a height of 300
			// nothing fits, and the full URL is used.
			for(int key: orderKeys){
				boolean add = false;
				if(key > 0){
					if(screeResDPI<=key) add = true;
				} else {
					undefUrl = tempMap.get(key);
				}
				if(add){
					url = tempMap.get(key);
					break;
				}
			}
			if(url == null){
				url = undefUrl;
			}
		} else if(imgMini!=null)
			url=imgMini;
		
		// The old value is read before it is overwritten, so the view cache is only dropped on a
		// real change. When called from setContent the map was just cleared, so any non-null URL
		// counts as a change.
		String old = getMap().get(OPTIMAL_AVATAR_TAG);
		boolean changed = !StringEx.stringsEqual(old, url);
		getMap().put(OPTIMAL_AVATAR_TAG, url);
		if(changed){
			if(this instanceof User)
				UserViewCacheContainer.doOneUserChanged((User)this, true);
			else {
				RVS.logForDevelopment("VIEWCACHE", "cacheAvatarUrl for "+toString());
				ElementViewCacheContainer.doElementsChanged(this, true);
			}
		}
	}
	
	public void cacheInnerOrgSections(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.INNER_ORG_ALL_SECTIONS);

		// The raw value, even a null one, is first handed to InnerOrgElement or RootAppElement
		// depending on the app mode, and only then cached in the map.
		if(MarketAppInfo.isRVSCenterOneOrg())
			InnerOrgElement.fillInnerOrgSectionsFromString(val);
		else
			RootAppElement.fillRootAppInnerSectionsFromString(val);

		if(val != null && map != null){
			getMap().put(Element.INNER_ORG_ALL_SECTIONS, val);
		}
	}

	public void cacheInnerOrgFiredUsers(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.INNER_ORG_FIRED_MEMBERS);

		if(MarketAppInfo.isRVSCenterOneOrg())
			InnerOrgElement.fillInnerOrgFiredUsersFromString(val);
		else
			RootAppElement.fillRootAppInnerFiredUsersFromString(val);

		if(val != null && map != null){
			getMap().put(Element.INNER_ORG_FIRED_MEMBERS, val);
		}
	}

	public void cacheTalvovanSubgroups(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get("talvovan_subgroups");
		if(val != null && map != null){
			getMap().put("talvovan_subgroups", val);
		}
	}

	public void cacheTalvovanParentGroup(HashMap<String,String> values){
		if(values == null) return;
		String val = values.get(Element.TAG_TALVOVAN_PARENT_GROUP);
		if(val != null && map != null){
			getMap().put(Element.TAG_TALVOVAN_PARENT_GROUP, val);
		}
	}

    public void cacheParentOrgId(HashMap<String,String> values){
        if(values == null) return;
        String val = values.get(Element.PARENT_ORG_ID);
        if(val != null && map != null){
            getMap().put(Element.PARENT_ORG_ID, val);
        }
    }

    public void cacheInformation(HashMap<String,String> values){
        if(values == null) return;
        String val = values.get(Element.ELEMENT_INFORMATION_TAG);
        if(val != null && map != null){
            getMap().put(Element.ELEMENT_INFORMATION_TAG, val);
        }
    }

	public void cacheShowCommentsInFeed(HashMap<String, String> values){
		if(values == null) return;
		String val = values.get(Element.SHOW_COMMENTS_IN_FEED_TAG);
		if(val != null && map != null){
			getMap().put(Element.SHOW_COMMENTS_IN_FEED_TAG, val);
		}
	}

    /**
     * Copies every entry whose key begins with one of the two position prefixes, keeping the
     * original keys. It does nothing when no key matches or the map does not exist.
     */
    public void cacheUserPosition(HashMap<String,String> values){

        if(values == null) return;

        HashMap<String,String> temp_map = new HashMap<String,String>();
        for(String key: values.keySet()){
            if(key == null) continue;
            else if(key.startsWith("user_post_caption_")){

                temp_map.put(key,values.get(key));
            }
            else if(key.startsWith("user_default_hierarchy_pos_")){
                temp_map.put(key,values.get(key));
            }
        }

        if(temp_map.size() == 0) return;

        if(map == null) return;

        getMap().putAll(temp_map);

    }

	/**
	 * Avatar caching applies to catalogs 1, 2, 4 and 9 only.
	 */
	public boolean needAvatarCache(){
		int cat = getCatId();
		if(cat == 1 || cat == 2 || cat == 4 || cat == 9)
			return true;
		return false;
	}

	public boolean needCompanyTypeCache() {
		return (getCatId() == 1);
	}	
	
	public boolean needInformationCache(){
		int cat = getCatId();
		if(cat == 1 || cat == 4)
			return true;
		return false;
	}

	public boolean needShowCommentsInFeedCache(){
		int cat = getCatId();
		if(cat == 2 || cat == 4 || cat == 1)
			return true;
		return false;
	}

	public boolean needUserPositionCache(){
        // All three app-mode checks must hold, and the element must be in catalog 2.
        return MarketAppInfo.isRVSCenterOneOrg() && MarketAppInfo.isInnerOrgApp() && MarketAppInfo.isInnerComApp() && getCatId() == 2;
    }

	public boolean needGroupTypeCache() {
		return (getCatId() == 4);
	}

	/**
	 * Applies only in one of the two org app modes. The target comes from the current user's inner
	 * org or root element id. For example, "287000000015" parses to catalog 7, which maps to 1,
	 * and id 15, so only element 1:15 caches sections.
	 */
	public boolean needInnerOrgSectionsCache() {
		if(!MarketAppInfo.isRVSCenterOneOrg() && !MarketAppInfo.isInnerOrgApp()){
			return false;
		}
		RVS.ID ids = Element.getIdsFromTalvovanId(MarketAppInfo.isRVSCenterOneOrg() ? NClient.currentUserInnerOrg() :
				NClient.currentUserRootElementMinitel());
		return getCatId() == ids.serID && getId() == ids.numID;
	}

	/**
	 * Every catalog except 1 and 2 caches the parent org id.
	 */
	public boolean needParentOrgIdCache() {
        int cat = getCatId();
        if(cat == 1 || cat == 2)
            return false;
        return true;
	}

	/**
	 * Matches "true" after lowercasing and trimming, so " TRUE " counts. Only a true result writes
	 * the tag into the map.
	 */
	public boolean isElementOrg(HashMap<String,String> values){
		if(values == null) return false;
		String val = values.get(Element.IS_COMPANY_TAG);
		if(val == null) return false;
		boolean isOrg = val.toLowerCase().trim().equals("true");
		if(isOrg){
			getMap().put(Element.IS_COMPANY_TAG, "true");
		}
		return isOrg;
	}

	/**
	 * getMap guarantees that a map exists before it is cleared. Each load therefore starts empty,
	 * and tags missing from the new content disappear.
	 */
	private void clearMap(){
		getMap();
		if(map != null) map.clear();
	}

	/**
	 * values must not be null: cacheAvatarUrl and the later values.get calls dereference it. Steps
	 * run in a fixed order: clear the map, then the avatar, the org flag, the inner-org sections,
	 * the org or group fields, the parent tags, the optional tags, then apps and parents.
	 */
	public void setContent(String name, HashMap<String,String> values, int state){
		clearMap();
		if(needAvatarCache()) cacheAvatarUrl(values);
		// Content can mark an element outside catalog 1 as an organization, which pulls in the
		// organization fields below.
		boolean isOrg = isElementOrg(values);
		if(needInnerOrgSectionsCache()){
			cacheInnerOrgSections(values);
			cacheInnerOrgFiredUsers(values);
		}
		boolean orgOrGroup = false;
		if(needCompanyTypeCache() || isOrg){
			cacheCompanyType(values);
			cacheOrgForeign(values);
			cacheOrgCountryName(values);
			cacheOrgLocation(values);
			cacheOrgShortName(values);
			cacheIsLegacy(values);
			orgOrGroup = true;
		}
		if(needGroupTypeCache()){
			cacheGroupShortName(values);
			cacheGroupInOrgType(values);
			cacheGroupIsApp(values);
			cacheGroupAppUrl(values);
			cacheGroupAppName(values);
			cacheGroupAppStartpageCaption(values);
			cacheGroupOwnUrls(values);
			cacheIsLegacy(values);
			orgOrGroup = true;
		}
		// The talvovan parent group and subgroup tags are kept only for elements that took the
		// organization or group branch.
		if(orgOrGroup){
			cacheTalvovanParentGroup(values);
			cacheTalvovanSubgroups(values);
		}
		if(needParentOrgIdCache()) cacheParentOrgId(values);
		if(needInformationCache()) cacheInformation(values);
		if(needUserPositionCache()) cacheUserPosition(values);
		if(needShowCommentsInFeedCache()) cacheShowCommentsInFeed(values);

		// The previous entry is dropped first. An element whose new content lists no applications
		// therefore loses its entry instead of keeping stale data.
		groupsWithWebApplications.remove(this);
		String apps = values.get(TAG_TALVOVAN_APPLICATION_LIST);
		if(apps != null){
			HashSet<Element> appSet = new HashSet<Element>();
			Container.ensureElementsFillFromStr(appSet, apps, 4);
			if(appSet.size() > 0) groupsWithWebApplications.put(this, appSet);
		}

		//родители, заданные при прошлой загрузке; оставшиеся после сравнения отвязываются
		HashSet<Element> oldParents = elementsTalvovanParents != null ? elementsTalvovanParents.get(this) : null;
		// Each listed parent is removed from oldParents if it was already recorded, and left
		// linked. Otherwise it is linked as a non-main parent once canParentBeAdded allows it. For
		// example, with old parents {A,B} and a list of {B,C}, C is linked, A stays in oldParents,
		// and A is unlinked below.
		if(oldParents == null) oldParents = new HashSet<Element>();
		HashSet<Element> newParents = new HashSet<Element>();
		String parentsList = values.get(TAG_TALVOVAN_PARENTS_LIST);
		if(parentsList != null){
			Container.ensureElementsFillFromStr(newParents, parentsList, 4);
			if(newParents.size() > 0){
				for(Element el : newParents){
					if(!oldParents.remove(el) && canParentBeAdded(this, el, null)) setParent(el, false);
				}
			}
		}
		// Parents from the parents list are kept aside before newParents is reused for the parent
		// group, and are merged back afterwards so that both are recorded in elementsTalvovanParents
		// for the next comparison.
		HashSet<Element> listParents = new HashSet<Element>(newParents);
		newParents.clear();
		// The parent group tag goes through the same reconciliation against what is left of
		// oldParents.
		String parentGroup = values.get(TAG_TALVOVAN_PARENT_GROUP);
		if(parentGroup != null){
			Container.ensureElementsFillFromStr(newParents, parentGroup, 4);
			if(newParents.size() > 0){
				for(Element el : newParents){
					if(!oldParents.remove(el) && canParentBeAdded(this, el, null)) setParent(el, false);
				}
			}
		}
		newParents.addAll(listParents);
		// Anything still in oldParents was not listed this time. removeChild clears both sides of
		// the link and marks both elements as changed.
		for(Element el : oldParents){
			el.removeChild(this);
		}
		// An empty result removes the entry rather than storing an empty set. This keeps
		// elementsTalvovanParents limited to elements that actually have recorded parents.
		if(newParents.size() > 0){
			if(elementsTalvovanParents == null) elementsTalvovanParents = new HashMap<Element, HashSet<Element>>();
			elementsTalvovanParents.put(this, newParents);
		} else if(elementsTalvovanParents != null){
			elementsTalvovanParents.remove(this);
		}
	}

	public String getName(){
		return name;
	}

	/**
	 * Display name. ContactGroup overrides it to prefer its bound element's name.
	 */
	public String getViewName(){
		return getName();
	}
	
	/**
	 * Callers that write through this method create the map, which changes the outcome of the
	 * cache methods that test map != null.
	 */
	public HashMap<String,String> getMap() {
		if(map == null) map = new HashMap<String,String>();
		return map;
	}
	
	public HashSet<Element> getChilds(){
		if(childs == null) childs = new HashSet<Element>();
		return childs;
	}
	
	public HashSetElementsWithMain getParents(){
		if(parents == null) parents = new HashSetElementsWithMain(); 
		return parents;
	}
	
	public int getChildCount(){
		if(childs == null) return 0;
		return childs.size();
	}
	
	public int getParentCount(){
		if(parents == null) return 0;
		return parents.size();
	}
	
	/**
	 * Adds the link on both sides and returns true if either set grew. With isMainParent the
	 * parent becomes the child's main one even when it was already present. A null argument throws
	 * inside the try, is logged with "(null)" in its place, and gives false.
	 */
	public static boolean addLink(Element parent, Element child, boolean isMainParent){
	
		try{
			boolean changed = false; 
			if(child.getParents().add(parent, isMainParent)) changed = true;
			if(parent.getChilds().add(child)) changed = true;
			return changed;
		} catch (Exception e){
			RVSLog.logExceptStackTrace(e);
			String logParentStr = parent == null ? "(null)" : parent.toString();
			String logChildStr = child == null ? "(null)" : child.toString();
			RVSLog.logError("ELEMENT", "addLink:" +
					" parent>" + logParentStr + 
					" child>" + logChildStr + 
					" setAsMainParent>" + String.valueOf(isMainParent), e);			
			return false;
		}
	}

	/**
	 * Never creates a link set. Removing a parent that is the child's main one also clears the
	 * main reference in HashSetElementsWithMain.remove.
	 */
	public static boolean removeLink(Element parent, Element child) {
		try{
			boolean changed = false;
			if(parent.childs != null && parent.childs.remove(child)) changed = true;
			if(child.parents != null && child.parents.remove(parent)) changed = true;
			return changed;
		} catch (Exception e){
			RVSLog.logExceptStackTrace(e);
			String logParentStr = parent == null ? "(null)" : parent.toString();
			String logChildStr = child == null ? "(null)" : child.toString();
			RVSLog.logError("ELEMENT", "removeLink:" +
					" parent>" + logParentStr +
					" child>" + logChildStr, e);
			return false;
		}
	}

	/**
	 * Feeds addLink's result into the sticky changed flag.
	 */
	public void addChild(Element child){
		checkChanged(Element.addLink(this, child, false));
	}
	
	public void setParent(Element parent, boolean isMainParent){
		if(parent == null) return;
		checkChanged(Element.addLink(parent, this, isMainParent));
	}

	public void removeParent(Element parent){
		if(parent == null) return;
		checkChanged(Element.removeLink(parent, this));
	}

	@Override
	public String toString() {
		// For example, a plain element with state 0, id 5, catalog 2, one parent and no children
		// prints "Element[state=0,5:2,pc=1,cc=0]", with the id before the catalog.
		return String.format("%s[state=%d,%d:%d,pc=%d,cc=%d]", 
				getClass().getSimpleName(), 
				getState(), id, getCatId(),
				getParentCount(), getChildCount());
	}
	
	/**
	 * Nothing in this class clears the flag once it is set.
	 */
	protected void changed(){
		changed = true;
	}
	
	private boolean changed = false;
	
	/**
	 * Raises the sticky flag when passed true and returns the argument unchanged, so calls can be
	 * chained.
	 */
	protected boolean checkChanged(boolean _changed){
		if(changed == false && _changed) changed = true;
		return _changed;
	}
	
	/**
	 * Null-safe comparison: (null,"a") and ("a",null) count as changed, while (null,null) and
	 * ("a","a") do not.
	 */
	protected boolean checkChanged(Object v1, Object v2){
		boolean _changed = false;
		if(v1 != null){
			if(!v1.equals(v2)) _changed = true;
		} else if (v2 != null) _changed = true;
		
		if(changed == false && _changed) changed = true;
		return _changed;
	}

	public void setOnlyThisParentsByCatalogID(int catalog_id, String content, String div) {
		Collection<Element> newParents = Catalog.ensureElementsFromStr(catalog_id, content, div);
		setOnlyThisParentsByCatalogID(catalog_id, newParents);
	}

	/**
	 * если на вход пришел нулл или пустая коллекция, то исходные элементы родителей для сравнения на изменния
	 * все будут удалены
	 * @param catalog_id
	 * @param newParents
	 */
	public void setOnlyThisParentsByCatalogID(int catalog_id, Collection<Element> newParents) {
		HashSet<Element> needRemove = new HashSet<Element>();
		if(parents != null){
			HashSet<Element> parentsTemp = new HashSet<Element>();
			synchronized (parents) {
				parentsTemp.addAll(parents);
			}
			for(Element el : parentsTemp){
				if(el.getCatId() == catalog_id){
					needRemove.add(el);
				}
			}
		}

		if(newParents != null){
			for (Element newParent : newParents) {
				if (!needRemove.remove(newParent)) {
					setParent(newParent, false);
				}
			}
		}

		for (Element el : needRemove) {
			el.removeChild(this);
		}
	}

	public void setOnlyThisChildsByCatalogID(int catalog_id, String content, String div) {
		Collection<Element> newChilds = Catalog.ensureElementsFromStr(catalog_id, content, div);
		setOnlyThisChildsByCatalogID(catalog_id, newChilds);
	}

	/**
	 * если на вход пришел нулл или пустая коллекция, то исходные элементы дочерей для сравнения на изменния все будут
	 * удалены
	 * @param catalog_id
	 * @param newChilds
	 */
	public void setOnlyThisChildsByCatalogID(int catalog_id, Collection<Element> newChilds) {
		HashSet<Element> needRemove = new HashSet<Element>();
		if(childs != null){
			needRemove.addAll(childs);
			for(Iterator<Element> it = needRemove.iterator(); it.hasNext();){
				Element el = it.next();
				if(el != null){
					if(el.getCatId() != catalog_id){
						it.remove();
					}
				}
			}
		}
		if(newChilds != null){
			for (Element newChild : newChilds) {
				if (newChild != null) {
					if (!needRemove.remove(newChild)) {
						newChild.setParent(this, false);
					}
				}
			}
		}

		for (Element el : needRemove) {
			removeChild(el);
		}
	}

	/**
	 * Unlinks both sides. Both elements are marked as changed only when at least one side actually
	 * held the link.
	 */
	public void removeChild(Element element) {
		if (element == null) return;
		boolean changed = false;
		if (element.parents != null && element.parents.remove(this))
			changed = true;
		if (childs != null && childs.remove(element))
			changed = true;
		if (changed) {
			changed();
			element.changed();
		}
	}
	
	/**
	 * With a HashSet the "first" child is whichever the iterator yields first, not the earliest
	 * one added.
	 */
	public Element getFirstChild() {
		if(getChildCount() > 0)
			return childs.iterator().next();
		return null;
	}

	public Element getMainParent() {
		if(parents != null)
			return parents.getMainElement();
		return null;
	}
	
	/**
	 * If no main parent is set, getFirstElement promotes an arbitrary parent to main, so calling
	 * this can change what getMainParent returns later.
	 */
	public Element getFirstParent(){
		if(parents != null)
			return parents.getFirstElement();
		return null;
	}

	/**
	 * Prefers the main parent when it is in catalog_id, then any parent in that catalog. Failing
	 * both, it returns getFirstElement, which may be from another catalog and is promoted to main.
	 */
	public Element getFirstParent(int catalog_id){
		if(parents == null) return null;
		Element mainElement = parents.getMainElement();
		if(mainElement != null) {
			if(mainElement.getCatId() == catalog_id)
				return mainElement;
		}
		for(Element el: parents){
			if(el != null) {
				if(el.getCatId() == catalog_id)
					return el;
			}
		}
		if(parents != null)
			return parents.getFirstElement();
		return null;
	}

	public boolean hasParentByCatElId(int catalog_id, int element_id) {
		if(parents == null || parents.size() == 0) return false;
		// Iterates over a copy, so a change to the parent set during the loop does not affect it.
		HashSet<Element> parentsCopy = new HashSet<Element>();
		parentsCopy.addAll(parents);
		for(Element el: parentsCopy){
			if(el != null) {
				if(el.getCatId() == catalog_id && el.getId() == element_id)
					return true;
			}
		}
		return false;
	}

	public String getAsString(){
		return String.format("%d:%d", getCatId(), getId());
	}
	
	public boolean isDeleted(){
		return (state == IS_DELETED);
	}
	
	public boolean isVirtual(){
		return (state == IS_VIRTUAL);
	}
	
	public boolean isUnknown(){
		return (state == IS_UNKNOWN);
	}

	/**
	 * True for catalog 1, or when the cached company tag equals "true" ignoring case.
	 */
	public boolean isOrgByCatOrContent(){
		return getCatId() == 1 || getTagValueFromContent(Element.IS_COMPANY_TAG, "").toLowerCase().equals("true");
	}

	/**
	 * Null sorts last, and catalog ids ascend by subtraction. For example, 1 sorts before 4.
	 */
	public static Comparator<Element> getCompareByCatID(){
		
		Comparator<Element> comp = new Comparator<Element>(){

			@Override
			public int compare(Element obj1, Element obj2) {
				if(obj1 == null && obj2 == null) return 0;
				if(obj2 == null) return -1;
				if(obj1 == null) return 1;
				return obj1.getCatId() - obj2.getCatId();
			}

		};
		
		return comp;
	}

	/**
	 * Descending priority: priority 5 sorts before priority 2, and null elements go last.
	 */
	public static Comparator<Element> getCompareByPriorityID(){
		
		Comparator<Element> comp = new Comparator<Element>(){

			@Override
			public int compare(Element obj1, Element obj2) {
				if(obj1 == null && obj2 == null) return 0;
				if(obj2 == null) return -1;
				if(obj1 == null) return 1;
				return obj2.priority - obj1.priority;
			}

		};
		
		return comp;
	}

	/**
	 * Equal priorities fall back to a case-insensitive name order, where a null name counts as "".
	 */
	public static Comparator<Element> getCompareByPriorityAndNameID(){
		
		Comparator<Element> comp = new Comparator<Element>(){

			@Override
			public int compare(Element obj1, Element obj2) {
				if(obj1 == null && obj2 == null) return 0;
				if(obj2 == null) return -1;
				if(obj1 == null) return 1;

				int res = obj2.priority - obj1.priority;
				if(res != 0) return res;

				return getElementName(obj1).compareToIgnoreCase(getElementName(obj2));
			}

		};
		
		return comp;
	}

	/**
	 * Chooses a default image spec by catalog. Catalog 9 draws the upper-cased first letter of the
	 * name, for example "F" for "forum", and "?" when the name is empty. withEmpty adds the
	 * "vmg_empty;" layer before catalogs 1, 4 and the fallback.
	 */
	public String getResourceForDefaultAvatarImg(boolean withEmpty){
		int cat = getCatId();
		String letter = StringEx.strDef(getName(), "");
		if(letter.length() == 0) letter = "?";
		String prefix = withEmpty ? "vmg_empty;" : "";
		if(cat == 1)
			return String.format("@drawable;%svmg_organization", prefix);
		if(cat == 4)
			return String.format("@drawable;%svmg_community", prefix);
		if(cat == 9)
			return String.format("$forum_image;bg_color=%s;letter=%s;font_color=%s", NON_TALVOVAN_FORUM_BG_COLOR,
					letter.substring(0, 1).toUpperCase(), NON_TALVOVAN_FORUM_LETTER_COLOR);
		return String.format("@drawable;%svmg_thumbnail", prefix);
	}

	public String getResourceForDefaultAvatarImg(){
		return getResourceForDefaultAvatarImg(false);
	}

	public DrawableResult getMaxRoundedAvatarDrawable(String link) {
		return getAvatarDrawable(link, true, true);
	}

	public DrawableResult getRoundedAvatarDrawable(String link) {
		return getRoundedAvatarDrawable(link, null);
	}

	public DrawableResult getRoundedAvatarDrawable(String link, String defDrawable){
		// Only catalog 2 is cropped to a maximum square.
		return getAvatarDrawable(link, true, getCatId() == 2, defDrawable);
	}

	/**
	 * realImg is true only when a loaded bitmap was used, not a default picture.
	 */
	public static class DrawableResult{
		public Drawable drawable = null;
		public boolean realImg = false;
	}

	public DrawableResult getAvatarDrawable(String link, boolean rounded, boolean maximum) {
		return getAvatarDrawable(link, rounded, maximum, null);
	}


	/**
	 * The default drawable fixes the target size, which stays 0x0 when that drawable is missing. A
	 * missing link falls back to the optimal or server-supplied avatar. A loaded bitmap can be
	 * squared and stretched when maximum is set, is then scaled to the default, and is rounded if
	 * asked. Without a bitmap, the catalog's default picture goes through the same stretch, scale
	 * and round steps.
	 */
	public DrawableResult getAvatarDrawable(String link, boolean rounded, boolean maximum, String defAvatarDrawable) {
		DrawableResult result = new DrawableResult();
		String tag = String.format("rounded=%s max=%s el_%d:%d", String.valueOf(rounded), String.valueOf(maximum), this.getCatId(), this.getId());
		boolean isReal = false;
		if(defAvatarDrawable == null || defAvatarDrawable.trim().length() == 0){
			defAvatarDrawable = "@drawable;vmg_empty";
		}
		Drawable defaultDrawable = ResImages.getDrawable(defAvatarDrawable);
		int reqWidth = 0;
		int reqHeight = 0;
		if(defaultDrawable != null){
			Bitmap bitmap = ResImages.getBitmapFromDrawable(defaultDrawable, "getAvatarDrawable "+tag, false);
			if(bitmap != null) {
				reqWidth = bitmap.getWidth();
				reqHeight = bitmap.getHeight();
			}
		}
		if(link == null || link.length() == 0){
			link = this.getLinkForOptimalAvatar( );
		}
		Bitmap bitmap = null;
		if(link != null && link.length() > 0){
			bitmap = ImageLoader.getBitmap(this, link);
		}
		Drawable resultBitmap = null;
		if(bitmap != null){
			if(maximum){
				bitmap = ResImages.getMaximumSquaredBitmap(bitmap);
				bitmap = ResImages.stretchBitmapIfNeeded(bitmap, reqWidth, reqHeight);
			}
			resultBitmap = ResImages.scaleDrawable(defaultDrawable, new BitmapDrawable(ResImages.getResources(), bitmap), "getAvatarDrawable "+tag, link);
			if(rounded){
				resultBitmap = (BitmapDrawable) ResImages.getRoundedDrawableFromDrawable(resultBitmap, "getAvatarDrawable "+tag);
			}
			isReal = true;
		} else {
			String def = getResourceForDefaultAvatarImg();
			bitmap = ResImages.getBitmapFromDrawable(ResImages.getDrawable(def), def, false);
			bitmap = ResImages.stretchBitmapIfNeeded(bitmap, reqWidth, reqHeight);
			resultBitmap = ResImages.scaleDrawable(defaultDrawable, new BitmapDrawable(ResImages.getResources(), bitmap), "getAvatarDrawable " + tag, def);
			if(rounded){
				resultBitmap = (BitmapDrawable) ResImages.getRoundedDrawableFromDrawable(resultBitmap, "getAvatarDrawable "+tag);
			}
		}
		result.drawable = resultBitmap;
		result.realImg = isReal;
		return result;
	}

	/**
	 * The cached optimal URL wins, and defAvatarFromServer is used only when that is null or
	 * empty.
	 */
	public String getLinkForOptimalAvatar() {
		String image = getOptimalAvatarUrl();
		if(image == null || image.length() == 0) image = defAvatarFromServer;
		return image;
	}
	
	protected String defAvatarFromServer = null;
	
	public void setDefaultAvatarFromServer(String value){
		this.defAvatarFromServer = value;
	}
	
	/**
	 * Builds a layered image spec: an empty base, a flag sign at the top left when the attention
	 * flag is positive, and an alarm icon offset by 3dp when a type 3 reminder exists but none has
	 * expired (status 0).
	 */
	public StringBuilder getMarkStatusAsString(){
		float fontSize = 3;
		StringBuilder result = new StringBuilder("$user_image;@drawable;vmg_empty;");
		int flag = this.getAttentionOnStatus();
		if(flag > 0) {
			String sign = ElementMarksRepresentationController.getFlagVmg(flag, false);
			result.append(";");
			result.append(String.format("%s*scale=%d*ALIGN=TL", sign, (int) fontSize));
		}
		if(getReminderStatusByType(3) == 0) {
			int reminderOffs = FontController.getPixelsFromDP(3, ApplicationCustom.getAppContext());
			result.append(";");
			result.append(String.format("vmg_alarm*scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", (int)fontSize, reminderOffs, reminderOffs));
		}
		return result;
	}

	public String getOptimalAvatarUrl(){
        if(map == null)
            return null;
		return map.get(OPTIMAL_AVATAR_TAG);
	}
	
	/**
	 * Only fills in a name while the element is still unknown, and ignores empty names.
	 */
	public void setUnknownName(String name){
		if(state == IS_UNKNOWN && !StringEx.strIsEmpty(name))
			this.name = name;
	}

	/**
	 * Users and other elements are cached by different view cache containers, so the type decides
	 * which one is asked.
	 */
	public static Drawable getAvatarForElement(Element element) {
		if(element == null) return null;
		Drawable result = null;
		if(element instanceof User){
			result = UserViewCacheContainer.getDrawableForUser((User)element, true);
		} else {
			result = ElementViewCacheContainer.getDrawableForElement(element, true);
		}
		return result;
	}

	public static void dropAvatarForElement(Element el) {
		if(el == null) return;
		if(el instanceof User){
			UserViewCacheContainer.doOneUserChanged((User)el, true);
		} else {
			ElementViewCacheContainer.doElementsChanged(el, true);
		}
	}

	public static boolean elementHasReminder(Element el){
		if(el == null) return false;
		if(Element.remindersWait.contains(el) || Element.remindersRang.contains(el)) return true;
		return false;
	}

    /**
     * Counts exactly 1 for notification type 1 and 0 for every other type, without consulting the
     * base class.
     */
    public static class PushNotificationElement extends Element{

        public String userCaption = "";
        public String textCaption = "";

        public PushNotificationElement(int id, Catalog catalog) {
            super(id, catalog);
        }

        @Override
        public int getNotificationCountByType(int type){
            switch(type){
                case 1 : {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public void setContent(String name, String content, int state) {
            super.setContent(name, content, state);

        }


    }

    /**
     * Adds status, date and flag fields parsed from the same content after the base class has
     * filled its map.
     */
    public static class TalvovanNotificationElement extends Element{

        public static final String 	STATUS_TAG		        = "status";
        public static final String 	IMPORTANT_TAG	        = "important";
        public static final String 	NEED_ANSWER_TAG	= "need_answer";

        public TalvovanNotificationElement(int id, Catalog catalog) {
            super(id, catalog);
        }

        public int status = 0;
        public long dateAdd = 0;
        public boolean important = false;
        public boolean needAswer = false;

        @Override
        public int getNotificationCountByType(int type){
            switch(type){
                case 4 : {
                    int status = this.status;
                    // Status 0 counts as one pending notification, and any other status counts as
                    // none.
                    return status == 0 ? 1 : 0;
                }
            }
            return super.getNotificationCountByType(type);
        }

        @Override
        public long getNotificationLastTimeByType(int type){
            switch(type){
                case 4 : {
                    return dateAdd;
                }
            }
            return super.getNotificationLastTimeByType(type);
        }

        @Override
        public void setContent(String name, String content, int state) {
            super.setContent(name, content, state);
            // When the status tag is absent, 1 is passed as the default, so such a notification
            // does not count under type 4.
            status = SimpleXML.getIntTagValue(content,STATUS_TAG,1);

            String _imp = SimpleXML.getTagValue(content, IMPORTANT_TAG, "");
            // Any non-empty tag text counts as true, even "0".
            important = _imp.length() > 0;

            String _need_answer = SimpleXML.getTagValue(content, NEED_ANSWER_TAG, "");
            needAswer = _need_answer.length() > 0;
        }
    }

    public static class TalvovanSettingsElement extends Element{

        public static final String TYPE_TAG = "RVS_SETTINGS_TYPE";

        public TalvovanSettingsElement(int id, Catalog catalog) {
            super(id, catalog);
        }

        public String settingsType = "";

        @Override
        public void setContent(String name, String content, int state) {
            super.setContent(name, content, state);

            settingsType = SimpleXML.getTagValue(content, TYPE_TAG, "");
        }

        /**
         * Type 5 is forced to 0, and every other type falls through to the base class.
         */
        @Override
        public int getNotificationCountByType(int type){
            switch(type){
                case 5 : {
                    return 0;
                }
            }
            return super.getNotificationCountByType(type);
        }
    }

    /**
     * Mutable id pair compared by value. Changing a field after the object has been put in a hash
     * set makes it unreachable there.
     */
    public static class ID {
		
		public int elID = 0;
		public int catID = 0;
		
		public ID(int el, int cat){
			this.elID = el;
			this.catID = cat;
		}
		
		public void setID(int el, int cat){
			this.elID = el;
			this.catID = cat;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			ID id = (ID) o;

			if (elID != id.elID) return false;
			if (catID != id.catID) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = elID;
			result = 31 * result + catID;
			return result;
		}

		/**
		 * Lookups reuse one static ID that is shared by every List instance, so no object is
		 * allocated per call.
		 */
		public static class List extends HashSet<Element.ID>{
			
			private static Element.ID tempID = null;
			
			public static Element.ID getTempID(int el, int cat){
				if(Element.ID.List.tempID == null)
					Element.ID.List.tempID = new Element.ID(el, cat);
				else Element.ID.List.tempID.setID(el, cat);
				return Element.ID.List.tempID;
			}
			
			public boolean remove(int el, int cat){
				return remove(getTempID(el,cat));
			}
			
			/**
			 * After a successful insert, the shared instance now belongs to the set. Clearing
			 * tempID stops later lookups from rewriting the stored key.
			 */
			public boolean add(int el, int cat){
				if(add(getTempID(el,cat))){
					tempID = null;
					return true;
				}
				return false;
			}
			
			public boolean contains(int el, int cat){
				return contains(getTempID(el,cat));
			}

			public boolean addElement(Element el){
				return add(el.getId(), el.getCatId());
			}

			public boolean removeElement(Element el){
				return remove(el.getId(), el.getCatId());
			}

	        public boolean containsElement(Element el){
				return contains(getTempID(el.getId(), el.getCatId()));
			}

			/**
			 * Turns each id into an element through Container.ensureElementByID and returns how
			 * many were newly added to el_list.
			 */
			public int addAllTo(Collection<Element> el_list){
				int res = 0;
				for(ID id : this){
					if(el_list.add(Container.ensureElementByID(id.elID, id.catID))){
						++res;
					}
				}
				return res;
			}

			public HashSet<Element> getList(){
				HashSet<Element> result = new HashSet<Element>();
				addAllTo(result);
				return result;
			}
		}
	}

    public static String getElementIdsAsStr(Element el){
        if(el == null) return null;
        return getElementIdsAsStr(el.getCatId(), el.getId());
    }

	/**
	 * Negative ids give null. For example, (2, 15) gives "2:15".
	 */
	public static String getElementIdsAsStr(int catalogID, int elementID){
        if(catalogID < 0 || elementID < 0) return null;
        return String.format("%d%s%d", catalogID, Character.valueOf(':'), elementID);
    }

	public static void reinit() {
		groupsWithWebApplications = new HashMap<Element, HashSet<Element>>();

	}

    public static Element getElementFromTalvovanId(String talvovan_id) {
        RVS.ID ids = getIdsFromTalvovanId(talvovan_id);
        // Either part being negative means parsing failed, so no element is created.
        if(ids.serID < 0 || ids.numID < 0) return null;
        return Container.ensureElementByID(ids.numID, ids.serID);
    }

    /**
     * Expects "cat:id". For example, "4:12" gives serID 4 and numID 12. Parts that fail to parse
     * stay -1, and an exception is logged instead of thrown.
     */
    public static RVS.ID getIdsFromElementString(String element_id) {
        RVS.ID ids = new RVS.ID(-1, -1);
        if(element_id == null) return ids;
        try {
            StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(element_id);
            ids.serID = sp.cutIntBefore(':', -1);
            ids.numID = StringEx.strToInt(sp.getCurrContent(), -1);
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError("ELEM", String.format("getIdsFromElementString parse error value=%s", element_id));
        }
        return ids;
    }

	public static RVS.ID getIdsFromTalvovanId(String talvovan_id) {
		RVS.ID ids = new RVS.ID(-1, -1);
		// Ids shorter than 12 characters are rejected with (-1,-1). The character at index 2 is
		// the catalog digit, mapped through invalidateCatId, and everything from index 3 is the
		// element number. For example, "281000000042" gives catalog 2 and id 42.
		if(talvovan_id == null || talvovan_id.length() < 12) return ids;
		try {
			ids.serID = StringEx.strToInt(talvovan_id.substring(2, 3), -1);
            ids.serID = invalidateCatId(ids.serID);
			ids.numID = StringEx.strToInt(talvovan_id.substring(3), -1);
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError("ELEM", String.format("getIdsFromTalvovanId parse error value=%s", talvovan_id));
		}
		return ids;
	}

    /**
     * This maps the digit carried inside a talvovan id to a local catalog id: 1→2, 7→1, 8→4. Any
     * other value passes through unchanged. getTalvovanId applies the reverse mapping through its
     * prefixes 281, 287 and 288.
     */
    public static int invalidateCatId(int cat_id) {
        switch(cat_id){
            case 1: return 2;
            case 7: return 1;
            case 8: return 4;
        }
        return cat_id;
    }

    /**
     * Only catalogs 1, 2 and 4 have a prefix, and any other catalog gives an empty string.
     */
    public static String getTalvovanId(int cat_id, int element_id){
        StringBuilder talvovan_id = new StringBuilder();
        switch(cat_id){
            case 1: {
                talvovan_id.append("287");
            }
            break;
            case 2: {
                talvovan_id.append("281");
            }
            break;
            case 4: {
                talvovan_id.append("288");
            }
            break;
        }

        String order = "";
        if(talvovan_id.length() == 0) return order;

        //дополняем нулями до 12 символов
        String last_index = String.valueOf(element_id);
        int len = talvovan_id.length();
        len = len + last_index.length();
        // The padding fills the result out to 12 characters. For example, (2, 42) is 3 prefix
        // characters plus 2 digits, so 7 zeros are added, giving "281000000042". An id of more
        // than 9 digits makes the count negative, adds no zeros, and yields a longer string.
        len = 12 - len;
        for(int i=0; i<len; ++i){
            talvovan_id.append("0");
        }
        talvovan_id.append(last_index);
        order = talvovan_id.toString();

        return order;
    }

    public String getTalvovanId(){
        int cat_id = getCatId();
        int id = getId();
        return getTalvovanId(cat_id, id);
    }

    /**
     * Both null gives true and exactly one null gives false. A collection against a single object
     * tests membership, two collections share at least one element, and otherwise equals decides.
     */
    public static boolean elementsEqualOrIntersect(Object o1, Object o2){
        if(o1 == null && o2 == null){
            return true;
        } else if(o1 == null){
            return false;
        } else if (o2 == null){
            return false;
        }
        boolean is_collection_1 = o1 instanceof Collection<?>;
        boolean is_collection_2 = o2 instanceof Collection<?>;
        if(is_collection_1 != is_collection_2){
            if(is_collection_1){
                return Element.equalOrContains(o1, o2);
            } else {
                return Element.equalOrContains(o2, o1);
            }
        } else if (is_collection_1){
            for(Object obj : (Collection<?>)o1){
                if(((Collection<?>) o2).contains(obj)) return true;
            }
            return false;
        } else {
            return o1.equals(o2);
        }
    }

	public static String getElementName(Element el){
		if(el != null && el.name != null){
			return el.name;
		}
		return "";
	}

	/**
	 * Requires "true" ignoring case, with no trimming, so " true" does not count.
	 */
	public static boolean isElementApp(Element e){
		if(e == null) return false;
		String is_group_app = e.getTagValueFromContent("is_app", "");
		return is_group_app.length() > 0 && is_group_app.toLowerCase().equals("true");
	}

	/**
	 * Walks up el's ancestors recursively. It returns false if parent is el itself, is already a
	 * parent of el or of any ancestor, or if an ancestor is reached twice. The visited set is
	 * shared across branches, so an ancestor reached by two paths also gives false.
	 */
	public static boolean canParentBeAdded(Element el, Element parent, HashSet<Element> prev_list_for_checks){
		if(el == null) return false;
		if(parent == null) return false;
		if(el.equals(parent)) return false;
		if(prev_list_for_checks == null) prev_list_for_checks = new HashSet<Element>();
		prev_list_for_checks.add(el);
		HashSet<Element> parents = el.getParents();
		for(Element par : parents){
			if(par.equals(parent)) return false;
			if(prev_list_for_checks.contains(par)) return false;
			if(!Element.canParentBeAdded(par, parent, prev_list_for_checks)) return false;
		}
		return true;
	}

	public static boolean elementInCurrentUserOrg(Element element){
		return elementInCurrentUserOrg(element, null);
	}

	public static boolean elementInCurrentUserOrg(Element els, Element org){
		// In the one-org app modes the org argument is ignored and the element itself is checked.
		if(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp())
			org = null;
		if(org != null){
			return MyOrgElements.isElementInMyOrg(org);
		} else {
			return MyOrgElements.isElementInMyOrg(els);
		}

	}

	/**
	 * Fills difference with the symmetric difference, assuming it starts empty. For example,
	 * backup {A,B} and new {B,C} give {A,C}.
	 */
	public static void fillDifference(Collection<Element> listBackup, Collection<Element> listNew,
									  Collection<Element> difference) {

		difference.addAll(listBackup);
		for(Element el: listNew){
			if(!difference.remove(el)) difference.add(el);
		}

	}

	/**
	 * Fallback order: start page caption, then app name, then view name, then a fixed default.
	 * Non-app elements give "".
	 */
	public static String getCaptionForApp(Element el){
		if(!Element.isElementApp(el)) return "";
		String caption = el.getTagValueFromContent("app_start_page_caption", "");
		if(caption.length() == 0)
			caption = el.getTagValueFromContent("app_name", "");
		if(caption.length() == 0)
			caption = el.getViewName();
		if(caption.length() == 0)
			caption = "Приложение";
		return caption;
	}

	public static String getTextColorForElement(boolean inOrg) {
		return inOrg ? Element.COLOR_ELEMENT_MY_ORG : Element.COLOR_ELEMENT_NOT_MY_ORG;
	}

	public static String getTextColorForElement(Element element) {
		return getTextColorForElement(Element.elementInCurrentUserOrg(element));
	}

	/**
	 * Missing or unreadable parts become 0. Note that the constructor takes the element id first:
	 * "4:12" gives ID(12, 4).
	 */
	public static ID getElementIDFromStr(String id_value){
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(id_value);
        int cat_id = sp.cutIntBefore(':', 0);
        int el_id = StringEx.strToInt(sp.getCurrContent(), 0);
        return new ID(el_id, cat_id);
    }

    /**
     * Each id is written as "cat:id;", including a trailing separator. For example, two ids give
     * "2:15;4:3;". Null entries are skipped.
     */
    public static String getElementIDsAsStr(Collection<Element.ID> elIDs){
        if(elIDs == null || elIDs.size() == 0) return "";
        StringBuilder res = new StringBuilder();
        for(Element.ID id: elIDs){
            if(id == null) continue;
            res.append(String.format("%d%s%d%s", id.catID, Character.valueOf(':'), id.elID, Character.valueOf(';')));
        }
        return res.toString();
    }

	/**
	 * Reads "cat:id;" pairs, skips pairs with a negative part, and counts only ids that were not
	 * already in the collection.
	 */
	public static int fillElementIDsFromStr(Collection<ID> ids, String value){
		if(ids == null) return 0;
		if(StringEx.strIsEmpty(value)) return 0;
		int res = 0;
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(value);
		while(!sp.eof()){
			int catId = sp.cutIntBefore(':', -1);
			int elId = sp.cutIntBefore(';', -1);
			if(catId < 0 || elId < 0) continue;
			if(ids.add(new ID(elId, catId))) ++res;
		}
		return res;
	}

	/**
	 * Only the 0:0 pair counts as invalid.
	 */
	public static boolean isElementIDValid(ID id) {
		if(id == null) return false;
		return !(id.catID == 0 && id.elID == 0);
	}

	public static String getElementAsString(Element el){
		if(el == null) return "";
		return getElementAsString(el.getCatId(), el.getId());
	}

	public static String getElementAsString(int catID, int elID) {
		return String.format("%d:%d", catID, elID);
	}

	/**
	 * A group whose children are catalog 2 elements listed in its content, optionally bound to
	 * another element that lends it a display name.
	 */
	public static class ContactGroup extends Element{

		public static final String TAG_CHILDS = "childs";
		public static final String TAG_BINDED_ELEMENT = "BINDELEM";

		public ContactGroup(int id, Catalog catalog) {
			super(id, catalog);
		}

		public Element bindedElement = null;

		@Override
		public void setContent(String name, String content, int state){
			super.setContent(name, content, state);
			// A missing priority tag gives -1, which sorts such groups after any with a
			// non-negative priority.
			priority = SimpleXML.getIntTagValue(content, TAG_PRIORITY, -1);
			// Children are replaced only within catalog 2, from a comma-separated list, and
			// children in other catalogs are kept.
			setOnlyThisChildsByCatalogID(2, SimpleXML.getTagValue(content, TAG_CHILDS, ""), ",");
			bindedElement = Container.ensureElementFromStr(SimpleXML.getTagValue(content, TAG_BINDED_ELEMENT, ""));
		}

		@Override
		public int getNotificationCountByType(int type){
			switch(type){
				// Type 1 is the sum of the children's type 1 counts. Every other type goes to the
				// base class.
				case 1 : {
					int count = 0;
					for(Element el: getChilds()){
						if(el != null) count += el.getNotificationCountByType(1);
					}
					return count;
				}
			}
			return super.getNotificationCountByType(type);
		}

		@Override
		public String getViewName() {
			// A bound element that is 0:0 is treated as absent. An empty bound name also falls
			// back to the group's own name.
			boolean exist = bindedElement != null;
			String goodName = "";
			if(exist){
				exist = !(bindedElement.getCatId() == 0 & bindedElement.getId() == 0);
			}
			if(exist) {
				goodName = bindedElement.getName();
			}
			if(StringEx.isStringEmpty(goodName)) {
				goodName = super.getName();
			}
			return goodName;
		}
	}

	/**
	 * A note placed on a desk. Its color, position and reminder come from the content, the note
	 * table or online objects, and its main parent is the desk.
	 */
	public static class NoteElement extends Element{

		/**
		 * 0 to 4 index the palette. Link notes use negative codes: -1 url, -2 file, -3 folder, -4
		 * any other link.
		 */
		public int color = DEF_NOTE_COLOR;
		private static String[] noteColors = { "#A7B7F3", "#FFF6A6", "#96E296", "#FFA7A7", "#F0F0F0" };
		public int sectorId = -1;
		public int rowId = -1;
		public int columnId = -1;
		public int largeX = -1;
		public int largeY = -1;
		public int smallX = -1;
		public int smallY = -1;
		public String noteCaption = "";
		public int contentType = 0;

		public static final int NOTESTATE_NONE			= 0;
		public static final int NOTESTATE_CREATED		= 1;	//новая локальная заметка
		public static final int NOTESTATE_EXIST			= 2;	//существующая
		public static final int NOTESTATE_EDITED		= 3;	//редактируемая
		public static final int NOTESTATE_SENDING		= 4;
		public static final int NOTESTATE_DELETED		= 5;	//удаленная
		public static final int NOTESTATE_DELSENDING	= 6;	//удаляется

		/**
		 * Anything outside 0 to 4, including the negative link codes, is drawn white.
		 */
		public String getColorAsStr(){
			if(color > -1 && color <= 4) return noteColors[color];
			else return "#FFFFFF";
		}
		/**
		 * Reminder times in seconds, compared with System.currentTimeMillis()/1000 in
		 * getReminderStatusByType.
		 */
		public static HashMap<Element, Integer> noteReminders = new HashMap<Element, Integer>();
		public static HashSet<Element> noteRemindersRang = new HashSet<Element>();
		public static HashSet<Element> noteRemindersWait = new HashSet<Element>();

		public static OnlineObjects.OOItem ooColorObj = null;
		public static OnlineObjects.OOItem ooPosObj = null;
		public static Element rootDesk = null;

		public static final String DEF_NAME_FOR_NEW_NOTE = "Новая заметка";

		public NoteElement(int id, Catalog catalog) {
			super(id, catalog);
		}

		/**
		 * Eight colon-separated fields in the order that reloadPositionValue and setContent parse
		 * them: desk, large x/y, small x/y, sector, row, column. Without a main parent the desk is
		 * -1, for example "-1:10:20:5:6:0:1:2".
		 */
		public String getPositionContentForOnlineObj(){
			int largeX = this.largeX;
			int largeY = this.largeY;
			int smallX = this.smallX;
			int smallY = this.smallY;
			int sector = this.sectorId;
			int row = this.rowId;
			int col = this.columnId;
			int noteId = getId();
			int deskId = -1;
			Element desk = this.getMainParent();
			if(desk != null)
				deskId = desk.getId();
			return String.format("%d:%d:%d:%d:%d:%d:%d:%d",deskId, largeX,
					largeY, smallX, smallY, sector, row, col);
		}


		/**
		 * Creates each shared object only once. rootDesk is element 0 in catalog -11, the desk
		 * used when no positive desk id is given.
		 */
		public static void initOObj() {
			if(ooColorObj == null){
				int obj_id = NConst.getMsgType(3, 66);
				ooColorObj = OnlineObjects.ensureItem(obj_id);
			}
			if(ooPosObj == null){
				int obj_id = NConst.getMsgType(3, 69);
				ooPosObj = OnlineObjects.ensureItem(obj_id);
			}
			if(rootDesk == null){
				rootDesk = Container.ensureElementByID(0, -11);
			}
		}

		public void reloadColorValue() {
			initOObj();
			// A non-empty link value takes priority, and the stored color is not read at all for
			// link notes.
			String asLink = ooPosObj.getValue(String.valueOf(this.id) + "_as_link", null);
			if(asLink != null && asLink.length() > 0){
				//заметка-ссылка: тип ссылки задаётся отрицательным цветом
				color = -4;
				if(asLink.startsWith("url|")){
					color = -1;
				} else if(asLink.startsWith("file|")){
					color = -2;
				} else if(asLink.startsWith("folder|")){
					color = -3;
				}
				return;
			}
			color = ooColorObj.getIntValue(String.valueOf(id), DEF_NOTE_COLOR);

		}

		/**
		 * Fields missing from the stored position become -1. The desk becomes the main parent
		 * first, and the previous main parent is dropped only when it is a different reference.
		 * removeParent ignores a null previous parent.
		 */
		public void reloadPositionValue() {
			initOObj();
			String pos = ooPosObj.getValue(String.valueOf(id), "");
			StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(pos);
			int deskId = sp.cutIntBefore(':', -1);
			largeX = sp.cutIntBefore(':', -1);
			largeY = sp.cutIntBefore(':', -1);
			smallX = sp.cutIntBefore(':', -1);
			smallY = sp.cutIntBefore(':', -1);
			sectorId = sp.cutIntBefore(':', -1);
			rowId = sp.cutIntBefore(':', -1);
			columnId = sp.cutIntBefore(':', -1);
			Element main_parent = getMainParent();
			Element parent_desk = (deskId <= 0) ? NoteElement.rootDesk : Container.ensureElementByID(deskId, -11);
			setParent(parent_desk, true);
			if(parent_desk != main_parent){
				removeParent(main_parent);
			}
		}

		/**
		 * Reads the color, then lets as_link override it with the same negative codes as
		 * reloadColorValue. It then parses "pos" and moves the note onto its desk: desk 0 when the
		 * id is not positive, otherwise the given one. Here the old main parent is compared with
		 * equals.
		 */
		@Override
		public void setContent(String name, String content, int state){
			super.setContent(name, content, state);
			HashMap<String,String> values = SimpleXML.getSkinValues(content);
			color = StringEx.strToInt(values.get("color"), 0);
			String asLink = StringEx.strDef(values.get("as_link"), "");
			if(asLink.length() > 0){
				//заметка-ссылка: тип ссылки задаётся отрицательным цветом
				color = -4;
				if(asLink.startsWith("url|")){
					color = -1;
				} else if(asLink.startsWith("file|")){
					color = -2;
				} else if(asLink.startsWith("folder|")){
					color = -3;
				}
			}
			String pos = StringEx.strDef(values.get("pos"), "");
			StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(pos);
			int deskId = sp.cutIntBefore(':', -1);
			largeX = sp.cutIntBefore(':', -1);
			largeY = sp.cutIntBefore(':', -1);
			smallX = sp.cutIntBefore(':', -1);
			smallY = sp.cutIntBefore(':', -1);
			sectorId = sp.cutIntBefore(':', -1);
			rowId = sp.cutIntBefore(':', -1);
			columnId = sp.cutIntBefore(':', -1);
			Element main_parent = getMainParent();
			Element parent_desk = Container.ensureElementByID(0, -11);
			if(deskId > 0)
				parent_desk = Container.ensureElementByID(deskId, -11);
			setParent(parent_desk, true);
			if(main_parent != null){
				if(!main_parent.equals(parent_desk))
					removeParent(main_parent);
			}
		}

		@Override
		public boolean reloadFromDB() {
			boolean result = false;
			String sql = Tables.NOTES.getNoteFieldsById(getId());
			Cursor cursor = null;
			try {
				cursor = DB.makeRawQuery(sql);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						int type = cursor.getInt(4);
						String caption = cursor.getString(6);
						setContent(caption, "", Element.IS_VIRTUAL);
						// Must run after setContent. Empty content resets the color to 0 and the
						// desk to 0, and these calls then restore both from the online objects.
						reloadColorValue();
						reloadPositionValue();
						noteCaption = caption;
						contentType = type;
						result = true;
					} while (cursor.moveToNext());
				}
			} finally {
				if(cursor != null) cursor.close();
			}
			return result;
		}

		/**
		 * For type 7 the status is 0 while the stored time is still ahead, 1 once it has been
		 * reached, and -1 with no entry. For example, a time of 1000 at now=900 gives 0, and at
		 * now=1000 gives 1.
		 */
		@Override
		public int getReminderStatusByType(int type) {
			switch(type){
				case 7 : {
					long now = System.currentTimeMillis() / 1000;
					int status = -1;
					synchronized (noteReminders) {
						Integer stTime = Element.NoteElement.noteReminders.get(this);
						if(stTime != null){
							status = stTime > now ? 0 : 1;
						}
						return status;
					}
				}
			}
			return super.getReminderStatusByType(type);
		}

		/**
		 * Each setter returns whether the value actually changed, so callers can skip a redraw.
		 */
		public boolean setSectorId(int i) {
			boolean changed = this.sectorId != i;
			this.sectorId = i;
			return changed;
		}
		public boolean setRowId(int i) {
			boolean changed = this.rowId != i;
			this.rowId = i;
			return changed;
		}
		public boolean setColumnId(int i) {
			boolean changed = this.columnId != i;
			this.columnId = i;
			return changed;
		}

	}

	/**
	 * A note desk whose content is CSV attributes. The caption is Base64 text decoded as
	 * WINDOWS-1251, and the view settings are given as names that are looked up in the arrays
	 * below.
	 */
	public static class NoteDesk extends Element{

		public NoteDesk(int id, Catalog catalog) {
			super(id, catalog);
		}

		public static final int DEF_LIST_VIEW_STYLE = 0;
		public static final int DEF_SORT_COLUMN_INDEX = 2;
		public static final String[] listViewStyleArray = {"vsIcon","vsSmallIcon","vsList","vsReport"};
		public int lvStyle = DEF_LIST_VIEW_STYLE; //listViewStyleArray
		public static final String[] columnsArray = {"ncNone","ncCaption","ncDateAdd","ncDateMod","ncDateRemind","ncSize"};
		public int sortColumn = DEF_SORT_COLUMN_INDEX; //columnsArray
		public int sortDirection = 1;

		public boolean isWallpaperNeeded = false; //тут отрисовываем валлпейпер или нет

		@Override
		public void setContent(String name, String content, int state){

			String logObj = "NoteDesk";
			String logMethod = "setContent";
			RVSLog.logVerbose(logObj, logMethod + "(" + name + ", " + content + ", " + String.valueOf(state));
			Map<String, String> values = StringEx.getCSVAttrs(content);
			String encoded = StringEx.strDef(values.get("txt"), "");
			String caption = "";
			try {
                // A charset failure turns the caption into "error" plus the message. Desk 0 with
                // an empty caption gets a default title.
                caption = new String(Base64.decode(encoded.getBytes(), Base64.DEFAULT), "WINDOWS-1251");
				if(caption.length() == 0 && id == 0) caption = "Рабочий стол";
			} catch (UnsupportedEncodingException e) {
				caption = "error"+e.getMessage();
			}
			// The decoded caption replaces the name argument, and the full CSV content is still
			// passed on to the base parsing.
			super.setContent(caption, content, state);
			// Style and sort column are stored as indexes into the arrays, with a fallback to the
			// defaults when the name is unknown.
			lvStyle = StringEx.getIndexOfKeyDef(values.get("stl"), DEF_LIST_VIEW_STYLE, listViewStyleArray);
			sortColumn = StringEx.getIndexOfKeyDef(values.get("srtc"), DEF_SORT_COLUMN_INDEX, columnsArray);
			sortDirection = StringEx.strToInt(values.get("srtd"), 1);
			isWallpaperNeeded = StringEx.strToBool(values.get("wlpnd"), false);
		}


    }


	/**
	 * A folder with at most one parent, stored in content under the parent tag as "cat:id".
	 */
	public static class Folder extends Element{

		public Folder(int id, Catalog catalog) {
			super(id, catalog);
		}

		@Override
		public void setContent(String name, String content, int state){
			super.setContent(name, content, state);
			String parentTag = SimpleXML.getTagValue(content, Element.TAG_PARENT, null);
			// The current first parent is always dropped before the new one is applied.
			// getFirstParent promotes a parent to main before it is removed.
			if(getFirstParent() != null) {
				removeParent(getFirstParent());
			}
			// The new parent is only linked, as main, when canParentBeAdded allows it. Otherwise
			// the folder is left without a parent.
			if(parentTag != null && parentTag.length() > 0 && canParentBeAdded(this, Catalog.ensureElementFromStr(parentTag), null))
				setParent(Catalog.ensureElementFromStr(parentTag), true);
		}

		/**
		 * Writes the parent as "cat:id" under the parent tag, or gives "" for a folder with no
		 * parent.
		 */
		public String genContent(){
			StringBuilder result = new StringBuilder();
			Element parent = getFirstParent();
			if(parent != null)
				SimpleXML.appendTagValue(result, Element.TAG_PARENT, parent.getAsString());
			return result.toString();
		}
	}

	/**
	 * A set of parents with one optional main element. Plain add makes the first element main only
	 * when setFirstAsMain is set, while add(e, true) sets main even for an element already
	 * present.
	 */
	public static class HashSetElementsWithMain extends HashSet<Element>{

		protected Element mainElement = null;
		public boolean setFirstAsMain = false;

		@Override
		public boolean add(Element element){
			boolean added = super.add(element);
			if(added && setFirstAsMain && size() == 1)
				mainElement = element;
			return added;
		}

		public boolean add(Element element, boolean setAsMain){
			if(setAsMain) mainElement = element;
			return super.add(element);
		}

		@Override
		public Object clone(){
			Object copy = super.clone();
			// The shallow copy from HashSet.clone carries over the set's elements, and the main
			// reference is copied explicitly.
			if(mainElement != null && copy instanceof HashSetElementsWithMain)
				((HashSetElementsWithMain) copy).mainElement = mainElement;
			return copy;
		}

		@Override
		public void clear(){
			mainElement = null;
			super.clear();
		}

		@Override
		public boolean remove(Object o){
			// The main element is compared by reference, so removing an equal but different
			// instance leaves mainElement set.
			if(o == mainElement) mainElement = null;
			return super.remove(o);
		}

		public Element getMainElement(){
			return mainElement;
		}

		/**
		 * Promotes an arbitrary element to main when none is set, so later calls keep returning
		 * the same element.
		 */
		public Element getFirstElement(){
			if(size() == 0) return null;
			if(mainElement == null) mainElement = iterator().next();
			return mainElement;
		}

		public ArrayList<Element> getAllElementsWithoutMain(){
			ArrayList<Element> result = new ArrayList<Element>();
			for(Element el : this){
				// Skips by equals, so an element equal to the main one is left out too.
				if(el.equals(mainElement)) continue;
				result.add(el);
			}
			return result;
		}
	}

    public static int getElIdFromTalvovanMinitel(String minitel){
        RVS.ID ids = Element.getIdsFromTalvovanId(minitel);
        // Returns 0 when the id cannot be parsed.
        return ids != null && ids.numID >= 0 ? ids.numID : 0;
    }

    /**
     * If the value cannot be read as a talvovan id but is a positive plain number, it is rebuilt as a
     * talvovan id for the given catalog. Otherwise it is returned unchanged.
     */
    public static String correctMinitelIfPossible(String minitel, int catal_id){
        RVS.ID	ids = Element.getIdsFromTalvovanId(minitel);
        // For example, "15" with catalog 2 is too short to parse, reads as the positive number 15,
        // and becomes "281000000015". Zero, negatives and non-numbers are returned as they were.
        if(ids == null || ids.numID < 0) {
            int intValue = StringEx.strToInt(minitel, -1);
            if(intValue > 0){
                minitel = getTalvovanId(catal_id, intValue);
            }
        }
        return minitel;
    }

    public static java.util.List<Element> getListFromObj(Object obj){
        return null;

    }
}
