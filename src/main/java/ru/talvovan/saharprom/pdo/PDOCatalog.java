/*
 * Builds an in-memory catalog of lookup groups, such as regions, industries, units, currencies and
 * authors. The groups come from an XML-like option list, and authors also come from a JSON array.
 * loadFromContent walks the tags, remembers the current group class and hands each option to
 * createPDOElement. createPDOElement creates the group class by reflection, gives the element a
 * unique key inside its group map and registers it under a fresh id in the inherited elements map.
 * Element lists are written as group:key pairs and read back by fillPDOElementsFromString through
 * the same group maps.
 */
package ru.talvovan.saharprom.pdo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.pdo.PDOElement.Author;
import ru.talvovan.saharprom.pdo.PDOElement.Availability;
import ru.talvovan.saharprom.pdo.PDOElement.BoardType;
import ru.talvovan.saharprom.pdo.PDOElement.Currency;
import ru.talvovan.saharprom.pdo.PDOElement.Delivery;
import ru.talvovan.saharprom.pdo.PDOElement.Industry;
import ru.talvovan.saharprom.pdo.PDOElement.Payment;
import ru.talvovan.saharprom.pdo.PDOElement.Region;
import ru.talvovan.saharprom.pdo.PDOElement.Section;
import ru.talvovan.saharprom.pdo.PDOElement.SpecialOffer;
import ru.talvovan.saharprom.pdo.PDOElement.Tax;
import ru.talvovan.saharprom.pdo.PDOElement.Timelive;
import ru.talvovan.saharprom.pdo.PDOElement.Unit;
import ru.talvovan.saharprom.pdo.PDOElement.UnitVolum;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class PDOCatalog extends Catalog {

	private static final String TAG = "" + "PDO";

	public static final String REGION 		= "location";
	public static final String INDUSTRY 	= "industry_id";
	public static final String AUTHOR 		= "author_id";
	public static final String SECTION 		= "section";
	public static final String BOARD_TYPE	= "type";
	public static final String CURRENCY 	= "currency";
	public static final String UNIT 		= "unit";
	public static final String UNIT_VOLUM 	= "unit_volum";
	public static final String TIMELIVE 	= "timelive";
	public static final String DELIVERY 	= "delivery";
	public static final String AVAILABILITY = "availability";
	public static final String SPECIAL_OFFER= "special_offer";
	public static final String PAYMENT 		= "payment";
	public static final String TAX 			= "tax";

	public static final int RIGHT_LEVEL_MIN = 1;
	public static final int RIGHT_LEVEL_SUBSCRIBER = 2;
	public static final int RIGHT_LEVEL_GOLD = 3;
	public static final int RIGHT_LEVEL_PLATINUM = 4;

	public static final String OPTION_SELECTED = "selected";
	public static final String OPTION_NAME = "option";

	/**
	 * Separator that getUniqKey puts between a repeated key and its counter, as in 5_dbl_0.
	 */
	public static final String DOUBLES = "_dbl_";
	
	/**
	 * Last id handed out. It is pre-incremented for each created element and clear() never resets
	 * it, so ids keep rising across reloads.
	 */
	private int incrementID = 0;

	public HashMap<String, PDOElement> authors 		= new HashMap<String, PDOElement>(); 
	public HashMap<String, PDOElement> industries 	= new HashMap<String, PDOElement>();
	public HashMap<String, PDOElement> sections 	= new HashMap<String, PDOElement>();
	public HashMap<String, PDOElement> regions 		= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> boardTypes	= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> currencies	= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> units		= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> unitVolums	= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> timelive		= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> delivery		= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> availability	= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> specialOffer	= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> payment		= new HashMap<String, PDOElement>();
 	public HashMap<String, PDOElement> tax			= new HashMap<String, PDOElement>();

	/**
	 * Filled only for options that carry the selected attribute, and emptied by clear().
	 */
	public HashSet<PDOElement> selected = new HashSet<PDOElement>(); // хранит выбранные из групп
	
	
	
	@Override
	public void clear() {
		super.clear();
		
		authors.clear();
		selected.clear();
		industries.clear();
		sections.clear();
		regions.clear();
		boardTypes.clear();
		currencies.clear();
		units.clear();
		unitVolums.clear();
		timelive.clear();
		delivery.clear();
		availability.clear();
		specialOffer.clear();
		payment.clear();
		tax.clear();
	}
	
	public PDOCatalog(int tagProvider) {
		super(tagProvider);
	}

	/**
	 * Matches by exact class equality, so a subclass of a group type gets null, as does any class
	 * outside the fourteen groups.
	 */
	@SuppressWarnings("rawtypes")
	HashMap<String, PDOElement> getMapForClass(Class cls) {
		if (cls.equals(Author.class)) return authors;
		else if (cls.equals(Industry.class)) return industries;
		else if (cls.equals(Section.class)) return sections;
		else if (cls.equals(Region.class)) return regions;
		else if (cls.equals(BoardType.class)) return boardTypes;
		else if (cls.equals(Currency.class)) return currencies;
		else if (cls.equals(Unit.class)) return units;
		else if (cls.equals(UnitVolum.class)) return unitVolums;
		else if (cls.equals(Timelive.class)) return timelive;
		else if (cls.equals(Delivery.class)) return delivery;
		else if (cls.equals(Availability.class)) return availability;
		else if (cls.equals(SpecialOffer.class)) return specialOffer;
		else if (cls.equals(Payment.class)) return payment;
		else if (cls.equals(Tax.class)) return tax;
		
		return null;
	}
	
	/**
	 * Maps the group key constants to their maps, and a null or unknown key gives null. AUTHOR
	 * resolves here although loadFromContent never creates authors; they come from
	 * loadElementsFromJson.
	 */
	HashMap<String, PDOElement> getMapForGroupKey(String groupkey) {
		if (REGION.equals(groupkey)) return regions;
		if (INDUSTRY.equals(groupkey)) return industries;
		if (AUTHOR.equals(groupkey)) return authors; 
		if (SECTION.equals(groupkey)) return sections;
		if (BOARD_TYPE.equals(groupkey)) return boardTypes;
		if (CURRENCY.equals(groupkey)) return currencies;
		if (UNIT.equals(groupkey)) return units;
		if (UNIT_VOLUM.equals(groupkey)) return unitVolums;
		if (TIMELIVE.equals(groupkey)) return timelive;
		if (DELIVERY.equals(groupkey)) return delivery;
		if (AVAILABILITY.equals(groupkey)) return availability;
		if (SPECIAL_OFFER.equals(groupkey)) return specialOffer;
		if (PAYMENT.equals(groupkey)) return payment;
		if (TAX.equals(groupkey)) return tax;
		
		return null;
	}
	
	/**
	 * Returns null after logging when reflection fails, and returns null at once for a null class
	 * or one that is not a PDOElement. The group class needs a public constructor taking (int,
	 * Catalog).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected PDOElement createPDOElement(Class groupCls, HashMap<String, String> attrs, String contentStr) {

		if ((groupCls == null) || !PDOElement.class.isAssignableFrom(groupCls)) return null;
		try {
			Constructor cns = groupCls.getConstructor(new Class[]{int.class, Catalog.class});
			// The id is taken before construction, so a failed construction still uses one up; the
			// same id keys the element in elements below.
			PDOElement elem = (PDOElement) cns.newInstance(++incrementID, this);

			elem.setContent(contentStr, "", 11); 

			// The value attribute becomes the key, made unique within its group; a class with no
			// group map keeps the raw value and is stored only in elements.
			HashMap<String, PDOElement> hm = getMapForClass(groupCls);
			elem.key = getUniqKey(hm, attrs.get("value"));

			if (hm != null) hm.put(elem.key, elem);

			// attrs is reused for the next options, so the selected flag is removed once it has
			// been used.
			if (attrs.containsKey(OPTION_SELECTED)) {
				selected.add(elem);
				attrs.remove(OPTION_SELECTED);
			}

			// Only these four groups copy extra attributes, and a missing attribute leaves the
			// field null.
			if (groupCls.equals(Region.class)) { 
				((Region) elem).dataType = attrs.get("data-type");
			} else if (groupCls.equals(Unit.class)) {
				((Unit) elem).shortCaption = attrs.get("short");
			} else if (groupCls.equals(UnitVolum.class)) {
				((UnitVolum) elem).shortCaption = attrs.get("short");
			} else if (groupCls.equals(Currency.class)) {
				((Currency) elem).shortCaption = attrs.get("short");
			} 

			synchronized (elements) {
				elements.put(incrementID, elem);
			}
			return elem;

		} catch (NoSuchMethodException e) {
			RVSLog.logExceptStackTrace(e);
		} catch (IllegalAccessException e) {
			RVSLog.logExceptStackTrace(e);
		} catch (InstantiationException e) {
			RVSLog.logExceptStackTrace(e);
		} catch (InvocationTargetException e) {
			RVSLog.logExceptStackTrace(e);
		} 
		
		return null;
	}

	/**
	 * Returns key unchanged when hm is null, empty or lacks it. Otherwise it appends DOUBLES and
	 * the first free counter starting at 0. Example: with 5 and 5_dbl_0 already taken, key 5
	 * becomes 5_dbl_1.
	 */
	public String getUniqKey(HashMap<String, PDOElement> hm, String key) {
		if ((hm != null) && !hm.isEmpty()) {
			if (hm.get(key) != null) {
				String baseKey = key;
				int i = -1;
				do {
					key = baseKey + DOUBLES + String.valueOf(++i);
				} while (hm.get(key) != null);
			}
		}
		return key;
	}

	/**
	 * Null when the group id is unknown or the key is absent from that group.
	 */
	public PDOElement getElementByKey(String groupId, String key) {
		HashMap<String, PDOElement> hm = getMapForGroupKey(groupId);
		if (hm != null) return hm.get(key);
		return null;
	}
	
	/**
	 * clear() runs first, emptying every group map and the selected set before parsing starts.
	 */
	public void loadFromContent(String data) {
		@SuppressWarnings("rawtypes")
		Class groupCls = null;
		HashMap<String,String> attrs = new HashMap<String,String>();

		clear();

		SimpleXML xml = new SimpleXML(data);

		// Group tags set groupCls and option tags are created in that group. A group stays current
		// until one of the listed closing tags or the next group tag.
		while (xml.next()) {
			// загрузили группу, читаем элементы
			if (xml.getCurrTag().equals(OPTION_NAME)) {
				xml.fillAttrs(attrs);

				String content = xml.getValueClosedTag(); 
				// The option is still passed on; createPDOElement returns null for a null class,
				// so nothing is created.
				if (groupCls == null) RVSLog.logError(TAG, "loadFromContent() option not in group");
				createPDOElement(groupCls, attrs, content);
			} else if (xml.isCurrTagCloseOneOf(INDUSTRY, REGION, BOARD_TYPE, CURRENCY, UNIT, UNIT_VOLUM)){
				attrs.clear();
				groupCls = null;
			} else if (xml.getCurrTag().equals(INDUSTRY)) {
				groupCls = Industry.class;
			} else if (xml.getCurrTag().equals(SECTION)) {
				groupCls = Section.class;
			} else if (xml.getCurrTag().equals(REGION)) {
				groupCls = Region.class;
			} else if (xml.getCurrTag().equals(BOARD_TYPE)) {
				groupCls = BoardType.class;
			} else if (xml.getCurrTag().equals(CURRENCY)) {
				groupCls = Currency.class;
			} else if (xml.getCurrTag().equals(UNIT)) {
				groupCls = Unit.class;
			} else if (xml.getCurrTag().equals(UNIT_VOLUM)) {
				groupCls = UnitVolum.class;
			} else if (xml.getCurrTag().equals(TIMELIVE)) {
				groupCls = Timelive.class;
			} else if (xml.getCurrTag().equals(DELIVERY)) {
				groupCls = Delivery.class;
			} else if (xml.getCurrTag().equals(AVAILABILITY)) {
				groupCls = Availability.class;
			} else if (xml.getCurrTag().equals(SPECIAL_OFFER)) {
				groupCls = SpecialOffer.class;
			} else if (xml.getCurrTag().equals(PAYMENT)) {
				groupCls = Payment.class;
			} else if (xml.getCurrTag().equals(TAX)) {
				groupCls = Tax.class;
			}
		}
	}

	/**
	 * Joins the group key and element key with ':', and gives an empty string for null or a
	 * non-PDOElement.
	 */
	public static String getPDOElementAsStr(Element elem) {
		StringBuilder sb = new StringBuilder();
		if (elem instanceof PDOElement) {
			PDOElement pdoElem = (PDOElement)elem;
			sb.append(pdoElem.getGroupKey());
			sb.append(':');
			sb.append(pdoElem.key);
		}
		return sb.toString();
	}

	/**
	 * Skips non-PDOElement entries and puts ';' only between entries, so two elements give
	 * g1:k1;g2:k2 and an empty collection gives an empty string.
	 */
	public static String getPDOElementsAsString(Collection<Element> elems) {
		StringBuilder sb = new StringBuilder();
		PDOElement pdoElem;
		for (Element elem: elems) {
			if (!(elem instanceof PDOElement)) continue;
			pdoElem =  (PDOElement)elem;
			if (sb.length() > 0) sb.append(';');
			sb.append(getPDOElementAsStr(pdoElem));
		}
		return sb.toString();
	}

	/**
	 * Заполняет коллекцию элементами, найденными по строке вида "группа:ключ;группа:ключ"
	 * 
	 * @param data -- строка с парами группа:ключ
	 * @param toCollection -- коллекция для найденных элементов
	 * @return число добавленных элементов
	 */
	public int fillPDOElementsFromString(String data, Collection<PDOElement> toCollection) {
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(data);
		PDOElement pdoElem;
		int cnt = 0;
		while (!sp.eof()) {
			// Reads the group part up to ':' and then the key up to ';'. Pairs naming an unknown
			// group or key are dropped.
			pdoElem =  getElementByKey(sp.cutBefore(':'), sp.cutBefore(';'));
			// Counts only the elements the collection accepted, so an element already in a set is
			// not counted again.
			if (pdoElem != null && toCollection.add(pdoElem)) cnt++;
		}
		return cnt;
	}

	/**
	 * Only authors is emptied, so earlier authors stay in elements. Wrapping the array in an
	 * object lets JSONObject parse it under the key read back just below.
	 */
	public void loadElementsFromJson(String jsonArr) {
		authors.clear();
		try {
			JSONObject jo = new JSONObject("{\"elsements\":" + jsonArr + "}");
			JSONArray jArr = JsonEx.getJSONArrayDef(jo, "elsements", null);

			if (jArr != null) {
				for(int i = 0; i < jArr.length();i ++) {
					Object itemAsObject = jArr.get(i);
					if (itemAsObject  instanceof JSONObject) {
						JSONObject ao = (JSONObject) itemAsObject;
						// Each JSON object becomes an Author with a new id and is added to
						// elements before its fields are filled; entries that are not objects are
						// skipped.
						Author a = new Author(++incrementID, this);
						elements.put(a.getId(), a);

						String name = JsonEx.getString(ao, "name", "");
						if (name.length() == 0) name = JsonEx.getString(ao, "user_display_name", "");
						// Name falls back to user_display_name and then to Неизв. plus the id, as
						// in Неизв.7.
						if (name.length() == 0) name = "Неизв." + String.valueOf(a.getId());	
						a.setContent(name, "", 11);

						a.right = JsonEx.getInt(ao, "commodity_id", 0);
						
						a.author_guid = JsonEx.getInt(ao, "guid", -1);
						a.cat_id = JsonEx.getInt(ao, "cat_id", 0);
						a.phone = JsonEx.getString(ao, "phone", "");
						
						a.by_today_able = JsonEx.getInt(ao, "by_today_able", 0);
						a.by_today = JsonEx.getInt(ao, "by_today", 0);
						
						a.allowed = JsonEx.getInt(ao, "allowed", 0);

						// Key comes from minitel, or is the literal string null when that field is
						// absent. An author with a repeated key replaces the earlier one in
						// authors, while both stay in elements.
						a.setKey(JsonEx.getString(ao, "minitel", "null"));   // key
						authors.put(a.key, a);
					}
				}
			}
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			RVSLog.logError(TAG, "loadElementsFromJson()", e);
		}
	}

}
