package ru.talvovan.saharprom.listadapters;

import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Holds one row of a user info list as string fields keyed by the tag constants below; a field
 * counts as set when its value is non-null, so even an empty string switches a flag on.
 */
public class UserInfoItemClass {
    private HashMap<String, String> values = new HashMap<>(); //пары ключ-значение начальных полей элемента

    //ключи начальных полей
    public static final String ITEM_IS_TEXT_TAG = "item_is_text_tag"; //признак того, что значение - текст (любое ненулевое значение этого поля)
    public static final String ITEM_IS_AVATAR_TAG = "item_is_avatar_tag"; //признак того, что значение - аватарка (любое ненулевое значение этого поля)
    public static final String ICON_RES_NAME_TAG = "icon_res_name_tag"; //имя данных в пакете для иконки
    public static final String ITEM_CAPTION_TAG = "item_caption_tag"; //подпись элемента
    public static final String ITEM_VALUE_TAG = "item_value_tag"; //значение элемента
    public static final String ITEM_URL_VALUE_TAG = "item_url_value_tag"; //значение элемента по ссылке
    public static final String ITEM_THIRD_STRING_TAG = "item_third_string_tag"; //третья строка элемента
    public static final String ITEM_ACTUALIZING_TAG = "item_actualizing_tag"; //признак того, что данные в момент актуализации
    public static final String ITEM_PRIORITY_TAG = "item_priority_tag"; //приоритет информации (число, 0 по умолчанию)
    public static final String ITEM_COMMUNICATION_TAG = "item_communication_tag"; //признак связи, которую следует вывести отдельно
    public static final String ITEM_GOOGLE_MAP_INFO_TAG = "item_google_map_info_tag"; //информация для показа в окне карты по маркеру
    public static final String ITEM_COPY_TEXT = "item_copy_text"; //информация для копирования в буфер куска текста

    public static final String ITEM_IS_LIST_TAG = "item_is_list_tag"; //признак того, что значение - список элементов (любое ненулевое значение этого поля)
    public static final String ITEM_LIST_COUNT_TAG = "item_list_count_tag"; //количество элементов в списке
    public static final String ITEM_LIST_TREE_TAG = "item_list_tree_tag"; //дерево элементов (в формате connCode:connOID;...)


    public int customId; //какой-нибудь кастомный ID

    public UserInfoItemClass(HashMap<String, String> values) {
        // The incoming map is copied, so later changes to the caller's map don't reach this item;
        // a null map throws here.
        this.values.putAll(values);
        this.customId = -1;
    }

    //определяет, является ли элемент текстом
    public boolean isItemText() {
        return (values.get(ITEM_IS_TEXT_TAG) != null);
    }

    //определяет, является ли элемент аватаркой
    public boolean isItemAvatar() {
        return (values.get(ITEM_IS_AVATAR_TAG) != null);
    }

    //определяет, имеет ли элемент связанную ссылку
    public boolean hasUrl () {
        String u = values.get(ITEM_URL_VALUE_TAG);
        return (u != null) && (u.length() > 0);
    }

    //определяет, является ли элемент списком элементов
    public boolean isItemElementsList() {
        String isList = values.get(ITEM_IS_LIST_TAG);
        if (isList == null) return false;
        // A list needs all three fields: the flag, a count that parses to more than zero (missing
        // or unparsable gives 0), and a tree string. A count of "0" or "abc" makes the item not a
        // list even when the tree is filled in.
        if (StringEx.strToInt(values.get(ITEM_LIST_COUNT_TAG), 0) <= 0) return false;
        String tree = values.get(ITEM_LIST_TREE_TAG);
        return (tree != null);
    }

    //определяет, является ли - кнопкой связи (звонок, соцсети и т.п.)
    public boolean isItemCommunication() {
        return (getCommunicationValue() != null);
    }

    //возвращает первый элемент для разбора дерева (если этот объект - дерево)
    public Element getFirstElementForTree() {
        // Reads only the first "code:oid;" pair of the tree string, e.g. "3:17;5:20" gives the
        // element with oid 17 and code 3. A negative or unparsable number gives null instead of an
        // element.
        if (!isItemElementsList()) return null;
        String elemsString = values.get(ITEM_LIST_TREE_TAG);
        StringEx.SimpleParse2 p = new StringEx.SimpleParse2(elemsString);
        String ccs = p.cutBefore(":");
        String ois = p.cutBefore(";");
        int cc = StringEx.strToInt(ccs, -1);
        int oi = StringEx.strToInt(ois, -1);
        if ((cc < 0) || (oi < 0)) return null;
        return Container.ensureElementByID(oi, cc);

    }

    //возвращает набор элементов
    public HashSet<Element> getElements() {
        HashSet<Element> res = new HashSet<>();
        if (!isItemElementsList()) return res;
        String elemsString = values.get(ITEM_LIST_TREE_TAG);
        StringEx.SimpleParse2 p = new StringEx.SimpleParse2(elemsString);
        // Walks every "code:oid;" pair and skips the ones whose numbers are negative or don't
        // parse. The set drops duplicate elements, so the count field need not match its size.
        while (!p.eof()) {
            String ccs = p.cutBefore(":");
            String ois = p.cutBefore(";");
            int cc = StringEx.strToInt(ccs, -1);
            int oi = StringEx.strToInt(ois, -1);
            if ((cc >= 0) && (oi >= 0)) res.add(Container.ensureElementByID(oi, cc));
        }
        return res;
    }

    //возвращает дерево элементов
    public HashSet<TreeElement> getElementsTree() {
        // Returns null rather than an empty set when the item isn't a list or no pair in the tree
        // string parsed, so callers must check for null.
        if (!isItemElementsList()) return null;
        HashSet<Element> elems = getElements();
        if (elems.size() == 0) return null;
        return TreeElement.getTreeElements(elems);
    }

    //определяет, актуализируются ли данные
    public boolean isItemActualizing() {
        return (values.get(ITEM_ACTUALIZING_TAG) != null);
    }

    //возвращает имя данных в пакете для иконки
    public String getIconResName() {
        return StringEx.strDef(values.get(ICON_RES_NAME_TAG), "");
    }

    //возвращает значение поля подписи
    public String getItemCaption() {
        return StringEx.strDef(values.get(ITEM_CAPTION_TAG), "");
    }

    //возвращает значение поля значения
    public String getItemValue() {
        return StringEx.strDef(values.get(ITEM_VALUE_TAG), "");
    }

    //возвращает значение поля третьей строки
    public String getItemThirdString() {
        return StringEx.strDef(values.get(ITEM_THIRD_STRING_TAG), "");
    }

    //возвращает значение поля значения по ссылке
    public String getItemUrlValue() {
        return StringEx.strDef(values.get(ITEM_URL_VALUE_TAG), "");
    }

    //возвращает значение поля приоритета
    public int getItemPriority() {
        return StringEx.strToInt(values.get(ITEM_PRIORITY_TAG), 0);
    }

    //возвращает связь
    public String getCommunicationValue() {
        // Unlike most getters this one does not default to "", so isItemCommunication relies on
        // null meaning "not set".
        return values.get(ITEM_COMMUNICATION_TAG);
    }

    //устанавливает значение url
    public void setItemUrlValue(String val) {
        values.put(ITEM_URL_VALUE_TAG, val);
    }

    //возвращает данные маркера Google Maps
    public String getGoogleMapInfo() {
        return StringEx.strDef(values.get(ITEM_GOOGLE_MAP_INFO_TAG), "");
    }

    //возвращает данные для выброски в буфер текста
    public String getCopyTextValue() {
        // May return null when no copy text was given.
        return values.get(ITEM_COPY_TEXT);
    }
}
