package ru.talvovan.saharprom.subscr;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Builds application items from stored elements, default elements and inner applications, and
 * keeps menu state and order in the online object registered by init.
 */
public class AppInfo {

	/**
	 * Identity is only the element id and category pair; name, url and other fields do not affect
	 * equality or hashing.
	 */
	public static class Item {
		public String name;
		public String description;
		public String url;
		public String ownUrls;
		public int elId = -1;
		public int catId = -1;
		public BaseActivity.ActionListener start;
		public Element parentGroupElement;
		public int dateAdd = 0;
		public int orderIndex = 0;

		public Item(String N, String d, String u, String ownU, int elementId, int catEl, Element groupEl) {
			name = N;
			description = d;
			url = u;
			ownUrls = ownU;
			elId = elementId;
			catId = catEl;

			parentGroupElement = groupEl;
			orderIndex = 0;
		}

		public String getName() {
			return StringEx.strDef(name, "");
		}

		public String toString() {
			return String.format("appItem:n=%s,url=%s,el=%d:%d", StringEx.strDef(name, "(empty)"),
					StringEx.strDef(url, "(no_url)"), catId, elId);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			Item item = (Item) o;

			if (elId != item.elId)
				return false;
			return catId == item.catId;

		}

		@Override
		public int hashCode() {
			// Consistent with equals, since only elId and catId are used.
			return elId + catId * 32;
		}
	}

	/**
	 * Stays null until init runs; until then the add, remove and order methods do nothing and
	 * order indexes reset to 0.
	 */
	private static OnlineObjects.OOItem orderAppOObject = null;

	/**
	 * Returns null for any object other than an Element or an Item.
	 */
	public static Element uiGetApplicationElementFromObject(Object obj) {
		Element el = null;
		if (obj instanceof Element) {
			el = (Element) obj;
		} else if (obj instanceof Item) {
			el = Container.ensureElementByID(((Item) obj).elId, ((Item) obj).catId);
		}
		return el;
	}

	/**
	 * if object is instance of AppInfo.Item or .Element - mark it as added to the menu in the app order online object
	 * 
	 * @param obj
	 *            - item or element
	 */
	public static void uiAddInnerApplication(Object obj) {
		Element el = uiGetApplicationElementFromObject(obj);
		if (el != null && orderAppOObject != null) {
			Long lNow = RVS.getNowGMTUnixTime();
			// The stored value is "1:<unix time>" for added and "0:<unix time>" for removed;
			// getAppList and getAppListToAdd read the first char as the flag and the rest as
			// dateAdd.
			String v = String.format("1:%d", lNow);
			orderAppOObject.setValue(el.getAsString(), v);
		}
	}

	/**
	 * if object is instance of AppInfo.Item or .Element - mark it as "not presented in menu" in the app order online
	 * object
	 * 
	 * @param obj
	 *            - item or element
	 */
	public static void uiRemoveInnerApplication(Object obj) {
		Element el = uiGetApplicationElementFromObject(obj);
		if (el != null && orderAppOObject != null) {
			Long lNow = RVS.getNowGMTUnixTime();
			String v = String.format("0:%d", lNow);
			orderAppOObject.setValue(el.getAsString(), v);
		}
	}

	/**
	 * Stores the order under the x_app_order key, the same one updateAppOrderIndexes reads. Empty
	 * input or input with no resolvable elements leaves the stored order unchanged.
	 */
	public static void uiStoreOrderOfApplicationElements(List<?> listOfApplications) {
		if (listOfApplications == null || listOfApplications.size() == 0)
			return;

		List<Element> listOfElements = new ArrayList<Element>();
		if (listOfApplications != null) {
			for (Object obj : listOfApplications) {
				Element el = uiGetApplicationElementFromObject(obj);
				if (el != null)
					listOfElements.add(el);
			}
		}
		if (listOfElements.size() == 0)
			return;

		String s = Container.getListOfElementAsString(listOfElements);
		if (orderAppOObject != null) {
			orderAppOObject.setValue("x_app_order", s);
		}
	}

	/**
	 * create item by element content
	 * 
	 * @param elId
	 *            element identificator
	 * @param catId
	 *            category identificator
	 * @param valuesAsIndexedString
	 *            element content
	 * @return initialized item or null if the content has no is_app value
	 */
	private static Item createItemByElementContent(final int elId, final int catId, String valuesAsIndexedString) {
		Item res = null;

		HashMap<String, String> values = SimpleXML.getSkinValues(valuesAsIndexedString);
		// Content without a non-empty is_app tag yields null, which callers log or skip.
		if (StringEx.strDef(values.get(tagIsApp), "").length() > 0) {

			String parid = StringEx.strDef(values.get(tagTalvovanParentGroup), "");
			String name = StringEx.strDef(values.get(tagAppName), "");
			String desctext = StringEx.strDef(values.get(tagAppDescription), "");
			String url = StringEx.strDef(values.get(tagAppUrl), "");
			String ownUrls = StringEx.strDef(values.get(tagAppOwnUrls), "");

			HashSet<Element> groupElements = new HashSet<Element>();
			if (parid.length() > 0)
				Container.ensureElementsFillFromStr(groupElements, parid, 4);

			Element grElement = null;
			// HashSet iteration order is unspecified, so with several parent groups the chosen one
			// is not defined by the string's order.
			for (Element gr : groupElements) {
				if (gr != null) {
					// take the first non-null group
					grElement = gr;
					break;
				}
			}

			res = new Item(name, desctext, StringEx.invalidateUrlProtocol(url), ownUrls, elId, catId, grElement);
		}

		return res;
	}

	/**
	 * create item by values
	 * 
	 * @param elId
	 *            element identificator
	 * @param catId
	 *            category identificator
	 * @param isAppTagValue
	 *            containing data (non empty value indicates is app) or null
	 * @param parid
	 *            element groups codes string
	 * @param name
	 *            name of item/application
	 * @param desctext
	 *            description of item/application
	 * @param url
	 *            URL of item/application
	 * @param ownUrls
	 *            own urls of item/application
	 * @return initialized item, not null if isAppTagValue is not null or empty
	 */
	private static Item createItemByElementValues(final int elId, final int catId, String isAppTagValue, String parid,
			String name, String desctext, String url, String ownUrls) {
		// Same rules as createItemByElementContent, but taking values already extracted from the
		// element.
		Item res = null;

		if (StringEx.strDef(isAppTagValue, "").length() > 0) {

			String _parid = StringEx.strDef(parid, "");
			String _name = StringEx.strDef(name, "");
			String _desctext = StringEx.strDef(desctext, "");
			String _url = StringEx.strDef(url, "");
			String _ownUrls = StringEx.strDef(ownUrls, "");

			HashSet<Element> groupElements = new HashSet<Element>();
			if (_parid.length() > 0)
				Container.ensureElementsFillFromStr(groupElements, _parid, 4);

			Element grElement = null;
			for (Element gr : groupElements) {
				if (gr != null) {
					// take the first non-null group
					grElement = gr;
					break;
				}
			}

			res = new Item(_name, _desctext, StringEx.invalidateUrlProtocol(_url), _ownUrls, elId, catId, grElement);
		}

		return res;
	}

	public static final String tagAppName = "app_name";
	public static final String tagAppDescription = "app_description";
	public static final String tagAppUrl = "app_url";
	public static final String tagAppOwnUrls = "app_ownurls";
	public static final String tagAppElementsOrder = "x_app_order";
	public static final String tagIsApp = "is_app";
	public static final String tagTalvovanApps = "talvovan_apps";
	public static final String tagTalvovanMobileApps = "mobile_apps";
	public static final String tagTalvovanSubgroups = "talvovan_subgroups";
	public static final String tagTalvovanParentGroup = "talvovan_parent_group";
	public static final String tagAppStartpageCaption = "app_start_page_caption";

	public static final int NOTES_APPLICATION_ID = 100;
	public static HashMap<Element, Item> innerApplications = null;

	public static void init() {
		orderAppOObject = OnlineObjects.ensureItem(NConst.getMsgType(3, 333));
		OnlineObjects.addToSubscribe(333);
	}

	/**
	 * add internal application
	 * 
	 * @param id
	 *            - unique numeric key of app
	 * @param appName
	 *            - application name
	 * @param appDesc
	 *            - application description
	 * @param appClassName
	 *            - class name of the application
	 * @param startAction
	 *            - custom activity to launch
	 * @return Application item (if it is already exists (by element id) it will returned instead of adding new )
	 */
	public static Item addInnerApplication(int id, String appName, String appDesc, String appClassName,
			BaseActivity.ActionListener startAction) {
		// Elements use category -3. A repeated id keeps the first item and its start action but
		// still overwrites the element content.
		if (innerApplications == null)
			innerApplications = new HashMap<Element, Item>();

		Element el = Container.ensureElementByID(id, -3);
		el.setContent(appName, "", 11);
		Item item = innerApplications.get(el);
		if (item == null) {
			item = new Item(appName, appDesc, "class:" + appClassName, "", el.getId(), el.getCatId(), null);
			item.start = startAction;
			innerApplications.put(el, item);
		}
		return item;
	}

	/**
	 * Get a list of app elements that can be added to homescreen from apps. List provided depends on base type & org type
	 * 
	 * @return the set of elements
	 */
	public static HashSet<Element> getAppListToAdd() {
		HashSet<Element> result = new HashSet<Element>();

		HashSet<Element> subscrGroupSkipList = new HashSet<Element>();

		// Raw types are used here: keys are group elements and values are sets of their web-app
		// elements.
		Map<Element, HashSet<Element>> appSubGroups = Element.groupsWithWebApplications;
		Iterator it = appSubGroups.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();

			Element groupElement = (Element) pairs.getKey();
			if (!ForumPresentityHandler.isForumInPresentity(groupElement))
				continue;

			HashSet<Element> listOfItemToAdd = (HashSet<Element>) pairs.getValue();
			for (Element el : listOfItemToAdd) {
				// subscrGroupSkipList is always empty here, so only elements not in presentity are
				// added.
				if (!ForumPresentityHandler.isForumInPresentity(el) || subscrGroupSkipList.contains(el)) {
					result.add(el);
				}
			}
		}

		if (orderAppOObject != null && innerApplications !=null) {
			for (Map.Entry<Element, Item> pairs : innerApplications.entrySet()) {
				// Default visibility applies when no valid stored state exists; a stored
				// "0:..."/"1:..." value overrides it.
				boolean isDefault = MarketAppInfo.isTalvovanApp() && NClient.currentOrgID() == 5789;
				String v = orderAppOObject.getValue(pairs.getKey().getAsString());
				if (v != null && v.length() > 2) {
					int f = StringEx.getFirstChar(v);
					// A value of 2 chars or fewer, e.g. "1:", is ignored and the default is kept.
					isDefault = (f == '1');
					pairs.getValue().dateAdd = StringEx.strToInt(v.substring(2), 0);
				}
				if (!isDefault) {
					result.add(pairs.getKey());
				}
			}
		}

		return result;
	}

	/**
	 * get list of Item for apps whose elements are contained in the given collection
	 * 
	 * @return the set of apps
	 */
	public static HashSet<Item> getAppListByElements(Collection<Element> collection) {
		HashSet<Item> list = new HashSet<Item>();
		SQLBuilder sqb = new SQLBuilder("ELEMENTS");
		// Only non-deleted rows whose content mentions <app_url>; column 0 is the element id, 1
		// the category and 4 the content.
		sqb.wherePutLike("EL_CONTENT", "<app_url>", true);
		sqb.where.put("EL_STATE", 0);

		Cursor cu = null;

		try {
			cu = DB.makeRawQuery(sqb.getSelect("*"));
			if (cu != null && cu.moveToFirst()) {
				do {
					final int elid = cu.getInt(0);
					final int catid = cu.getInt(1);
					Element element = Container.getElementByID(elid, catid);
					// Unknown elements are skipped, which also avoids calling toString on a null
					// element when logging.
					boolean isCollectionContains = (element !=null  && collection.contains(element));
					if (isCollectionContains) {
						String contenttext = cu.getString(4);
						Item item = createItemByElementContent(elid, catid, contenttext);
						if (item != null) {
							list.add(item);
						} else {
							RVSLog.logError("AppInfo",
									"getAppList() invalid is_app for " + element.toString());
						}
					}
				} while (cu.moveToNext());
			}
		} finally {
			if (cu != null)
				cu.close();
		}

		HashSet<Element> elementTest = new HashSet<Element>();
		elementTest.addAll(MarketAppInfo.defaultElements);

		for (Element el : elementTest) {

			boolean isCollectionContains = (el!=null) && collection.contains(el);
			Item item = null;
			if (isCollectionContains) {
				item = createItemByElementValues(
						el.getId(),
						el.getCatId(),
						el.getTagValueFromContent(tagIsApp, ""),
						el.getTagValueFromContent(tagTalvovanParentGroup, ""),
						el.getTagValueFromContent(tagAppName, ""),
						el.getTagValueFromContent(tagAppDescription, ""),
						el.getTagValueFromContent(tagAppUrl, ""),
						el.getTagValueFromContent(tagAppOwnUrls, "")
						);
				if (item == null) { // element content is not an app config
					continue;
				}
				// Items equal by id pair are added only once, so database entries win over
				// default-element entries.
				if (!list.contains(item))
					list.add(item);
			}
		}

		if (innerApplications != null) {
			for (Element el : innerApplications.keySet()) {
				boolean isCollectionContains = collection.contains(el);
				if (!isCollectionContains) {
					continue;
				}
				// Unlike getAppList, stored added/removed state is not consulted here.
				boolean isDefault = MarketAppInfo.isTalvovanApp() && NClient.currentOrgID() == 5789;
				if (isDefault) {
					if (collection.contains(el)) {
						list.add(innerApplications.get(el));
					}
				}
			}
		}

		return list;
	}

	/**
	 * get complete list of Item as shown on applications menu
	 * 
	 * @return the set of apps
	 */
	public static HashSet<Item> getAppList() {
		HashSet<Item> list = new HashSet<Item>();
		SQLBuilder sqb = new SQLBuilder("ELEMENTS");
		sqb.wherePutLike("EL_CONTENT", "<app_url>", true);
		sqb.where.put("EL_STATE", 0);

		Cursor cu = null;

		try {
			cu = DB.makeRawQuery(sqb.getSelect("*"));
			if (cu != null && cu.moveToFirst()) {
				do {
					final int elid = cu.getInt(0);
					final int catid = cu.getInt(1);
					Element element = Container.getElementByID(elid, catid);
					// Database rows are filtered by presentity rather than by a given collection.
					if (ForumPresentityHandler.isForumInPresentity(element)) {
						String contenttext = cu.getString(4);
						Item item = createItemByElementContent(elid, catid, contenttext);
						if (item != null) {
							list.add(item);
						} else {
							RVSLog.logError("AppInfo",
									"getAppList() invalid is_app for " + element.toString());
						}
					}
				} while (cu.moveToNext());
			}
		} finally {
			if (cu != null)
				cu.close();
		}

		HashSet<Element> elementTest = new HashSet<Element>();
		elementTest.addAll(MarketAppInfo.defaultElements);

		for (Element el : elementTest) {
			if (ForumPresentityHandler.isForumInPresentity(el)) {
				Item item = createItemByElementValues(el.getId(), el.getCatId(),
						el.getTagValueFromContent(tagIsApp, ""),
						el.getTagValueFromContent(AppInfo.tagTalvovanParentGroup, ""),
						el.getTagValueFromContent(AppInfo.tagAppName, ""),
						el.getTagValueFromContent(AppInfo.tagAppDescription, ""),
						el.getTagValueFromContent(AppInfo.tagAppUrl, ""),
						el.getTagValueFromContent(AppInfo.tagAppOwnUrls, ""));
				if (item == null) { // element content is not an app config
					continue;
				}
				if (!list.contains(item))
					list.add(item);
			}
		}

		if (orderAppOObject != null && innerApplications != null) {
			for (Map.Entry<Element, Item> pairs : innerApplications.entrySet()) {
				boolean isDefault = MarketAppInfo.isTalvovanApp() && NClient.currentOrgID() == 5789;
				String v = orderAppOObject.getValue(pairs.getKey().getAsString());
				if (v != null && v.length() > 2) {
					int f = StringEx.getFirstChar(v);
					isDefault = (f == '1');
					pairs.getValue().dateAdd = StringEx.strToInt(v.substring(2), 0);
				}

				if (isDefault) {
					list.add(pairs.getValue());
				}
			}
		}

		return list;
	}

	/**
	 * get app elements which are in presentity
	 * 
	 * @return the set of elements
	 */
	public static HashSet<Element> getAppElements() {
		HashSet<Element> list = new HashSet<Element>();

		SQLBuilder sqb = new SQLBuilder("ELEMENTS");
		sqb.wherePutLike("EL_CONTENT", "<app_url>", true);
		sqb.where.put("EL_STATE", 0);

		Cursor cu = null;
		try {
			cu = DB.makeRawQuery(sqb.getSelect("*"));
			if (cu != null && cu.moveToFirst()) {
				do {
					final int elid = cu.getInt(0);
					final int catid = cu.getInt(1);
					Element el = Container.getElementByID(elid, catid);
					if (ForumPresentityHandler.isForumInPresentity(el))
						list.add(el);
				} while (cu.moveToNext());
			}
		} finally {
			if (cu != null)
				cu.close();
		}

		return list;
	}

	/**
	 * set orderIndex of items from the stored apps order
	 */
	public static void updateAppOrderIndexes(List<Item> listItems) {
		if (listItems == null || listItems.size() == 0)
			return;

		if (orderAppOObject != null) {
			List<Element> listSaveOrder = new ArrayList<Element>();
			String s = orderAppOObject.getValue("x_app_order");
			if (s != null) {
				Container.ensureElementsFillFromStr(listSaveOrder, s, 4);
			}
			int index = listSaveOrder.size();
			for (Item item : listItems) {
				Element el = uiGetApplicationElementFromObject(item);
				if (el != null) {
					int indexInList = listSaveOrder.indexOf(el);
					if (indexInList >= 0)
						item.orderIndex = index - indexInList;
					else
						item.orderIndex = 0;
				}
			}// for
		} else {
			for (Item item : listItems) {
				item.orderIndex = 0;
			}// for
		}
	}
}
