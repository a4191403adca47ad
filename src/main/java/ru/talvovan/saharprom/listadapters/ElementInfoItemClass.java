/*
 * Wraps one row of an element's info list as a map from tag constants to string values, copied
 * from the constructor's map. The boolean checks count a tag as set when the map holds any
 * non-null value for it, even an empty one. The text getters return an empty string for absent
 * tags. A row can also carry a list of catalog elements encoded as "cat:el;" pairs; the element
 * methods parse this on each call and resolve it through Container into a first element, a set, or
 * TreeElement groupings.
 */
package ru.talvovan.saharprom.listadapters;

import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.ustr.StringEx;

public class ElementInfoItemClass {
    // пары: тег поля, значение поля
    private HashMap<String, String> values = new HashMap<>();

    /**
     * Set to -1 by the constructor and left public for callers to assign.
     */
    public int customId;
    public boolean moreBtnExpanded = false;

    // тег, отмечающий текстовый блок
    public static final String ITEM_IS_TEXT_TAG = "item_is_text_tag";
    public static final String ITEM_IS_AVATAR_TAG = "item_is_avatar_tag";
    // тег, отмечающий, что значение является списком элементов
    public static final String ITEM_IS_LIST_TAG = "item_is_list_tag";
    public static final String ITEM_LIST_COUNT_TAG = "item_list_count_tag";			// соответственно, количество таких элементов в списке
    // список элементов в виде "cat:el;cat:el;..."
    public static final String ITEM_LIST_TREE_TAG = "item_list_tree_tag";
    public static final String ICON_RES_NAME_TAG = "icon_res_name_tag";
    public static final String ITEM_CAPTION_TAG = "item_caption_tag";
    public static final String ITEM_VALUE_TAG = "item_value_tag";
    public static final String ITEM_URL_VALUE_TAG = "item_url_value_tag";
    public static final String ITEM_PRIORITY_TAG = "item_priority_tag";
    public static final String ITEM_GOOGLE_MAP_INFO_HTML_TAG = "item_google_map_info_html_tag";
    public static final String ITEM_COPY_TEXT_TAG = "item_copy_text_tag";

    public static final String ITEM_ACTUALIZING_TAG = "item_actualizing_tag";

    public boolean isItemText()
    {
        String val = values.get(ITEM_IS_TEXT_TAG);
        return val != null;
    }

    public boolean isItemAvatar()
    {
        String val = values.get(ITEM_IS_AVATAR_TAG);
        return val != null;
    }

    public boolean hasUrl()
    {
        String val = values.get(ITEM_URL_VALUE_TAG);
        return val != null && val.length() > 0;
    }

    /**
     * All three conditions must hold: the list flag is present, the count tag parses to a positive
     * number (missing or non-numeric gives the default 0), and the tree string is present. The
     * count is never compared with how many pairs the tree holds.
     */
    public boolean isItemElementsList()
    {
        String val = values.get(ITEM_IS_LIST_TAG);
        if (val==null) return false;
        int count = StringEx.strToInt(values.get(ITEM_LIST_COUNT_TAG), 0);
        if (count<=0) return false;
        val = values.get(ITEM_LIST_TREE_TAG);
        return val != null;
    }

    /**
     * Reads only the leading pair: for "3:17;5:2;" it cuts "3" before the colon and "17" before
     * the semicolon, then asks Container for element 17 of category 3, with the element id passed
     * first. A negative or unparsable part gives null.
     */
    public Element getFirstElementForTree()
    {
        if (!isItemElementsList()) return null;
        String tree = values.get(ITEM_LIST_TREE_TAG);
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(tree);
        String strCat = sp.cutBefore(":");
        String strEl = sp.cutBefore(";");
        int cat = StringEx.strToInt(strCat, -1);
        int el = StringEx.strToInt(strEl, -1);

        if (cat>=0 && el>=0)
        {
            return Container.ensureElementByID(el, cat);
        } else return null;
    }

    /**
     * Walks every pair until the parser reaches the end and skips pairs where either number fails
     * to parse to a non-negative value. Repeats collapse by Element equality in the HashSet.
     * Returns an empty set, not null, when the row is no element list.
     */
    public HashSet<Element> getElements()
    {
        HashSet<Element> res = new HashSet<>();
        if (!isItemElementsList()) return res;
        String tree = values.get(ITEM_LIST_TREE_TAG);
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(tree);
        while (!sp.eof())
        {
            String strCat = sp.cutBefore(":");
            String strEl = sp.cutBefore(";");
            int cat = StringEx.strToInt(strCat, -1);
            int el = StringEx.strToInt(strEl, -1);

            if (cat>=0 && el>=0)
            {
                Element e = Container.ensureElementByID(el, cat);
                res.add(e);
            }

        }

        return res;
    }

    /**
     * Unlike getElements, this returns null rather than an empty set, both when the row is no list
     * and when no pair resolved.
     */
    public HashSet<TreeElement> getElementsTree()
    {
        if (!isItemElementsList()) return null;
        HashSet<Element> el = getElements();
        if (el.size() == 0) return null;
        HashSet<TreeElement> res = TreeElement.getTreeElements(el);
        return res;
    }

    public boolean isItemActualizing()
    {
        String val = values.get(ITEM_ACTUALIZING_TAG);
        return val != null;
    }

    public String getIconResName()
    {
        return StringEx.strDef(values.get(ICON_RES_NAME_TAG), "");
    }

    public String getItemCaption()
    {
        return StringEx.strDef(values.get(ITEM_CAPTION_TAG), "");
    }

    public String getItemValue()
    {
        return StringEx.strDef(values.get(ITEM_VALUE_TAG), "");
    }

    public String getItemUrlValue()
    {
        return StringEx.strDef(values.get(ITEM_URL_VALUE_TAG), "");
    }

    /**
     * A missing or non-numeric priority falls back to 0.
     */
    public int getItemPriority()
    {
        return StringEx.strToInt(values.get(ITEM_PRIORITY_TAG), 0);
    }

    public void setItemUrlValue(String val)
    {
        values.put(ITEM_URL_VALUE_TAG, val);
    }

    public String getGoogleMapInfoHtml()
    {
        return StringEx.strDef(values.get(ITEM_GOOGLE_MAP_INFO_HTML_TAG), "");
    }

    /**
     * The only getter returning the raw value, so callers get null when no copy text was given.
     */
    public String getCopyText()
    {
        return values.get(ITEM_COPY_TEXT_TAG);
    }

    /**
     * The map is copied, so later changes to params do not reach this item; params must be
     * non-null or putAll throws.
     */
    public ElementInfoItemClass(HashMap<String, String> params)
    {
        values.putAll(params);
        customId = -1;
        moreBtnExpanded = false;
    }
}
