/*
 * Keeps one catalog's elements in a concurrent map keyed by element id and creates each with the
 * Element subclass that the catalog id selects. getElementByID only reads the map.
 * ensureElementByID adds a placeholder and fills it from the ELEMENTS table when needed.
 * ensureTempElementByID adds a named placeholder without querying that table itself. Static
 * helpers turn delimited id strings into elements through Container, draw random elements and sort
 * them by name. ContactGroups adds a pseudo group that holds the current user.
 */
package ru.talvovan.saharprom.catalog;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.ustr.StringEx;

/**<p/>Представляет собой коллекцию {@link Element}-ов одного каталога.*/
public class Catalog
{
    /**
     * Orders by the text from Element.getElementName with String.compareTo, so the order is
     * case-sensitive and uppercase ASCII letters sort before lowercase ones.
     */
    public static final class NameComparator implements Comparator<Element>
    {
        @Override
        public int compare(Element e1, Element e2)
        {
            return Element.getElementName(e1).compareTo(Element.getElementName(e2));
        }
    }

    /**
     * Id of the ContactGroups element whose child is the current user.
     */
    public static final int OWN_USER_PSEUDO_GROUP_ID = -1000;

    /**<p/>Фейковые элементы каталогов.*/
    public static final int FAKE_ELEMENTS            = -3;

    /**<p/>Список групп контактов.*/
    public static final int CONTACT_GROUPS_ID        = -1;

    /**<p/>Список пользователей.*/
    public static final int USERS_ID                 = 2;

    /**<p/>Список организаций.*/
    public static final int ORGS_ID                  = 1;


    /**<p/>Список регионов(местоположений).*/
    public static final int REGIONS_ID               = 3;

    /**<p/>Список валют.*/
    public static final int CURRENCYS_ID             = 5;

    /**<p/>Категории задач.*/
    public static final int TASKS_CATEGORY_ID        = 6;

    /**<p/>Пользовательская конфигурация.*/
    public static final int SETTINGS_ID              = 7;

    /**<p/>Настройки главной страницы для админа приложения*/
    public static final int ADMIN_APP_HOMEPAGE_SETTINGS              = 8;

    /**<p/>Список используемых кейвордов для тэгов.*/
    public static final int KEYWORDS_ID             = 11;

    /**<p/>Список объектов, определенных приложением на основе каталога Section.*/
    public static final int SECTION_ID             = 10;

    public static final int FORUMS_ID             = 9;

    /**Специальный каталог - {@linkplain ForumInfo форумы} */
    public static final int TALVOVAN_FORUMS_ID             = 4;

    public static final int CATALOG_LOCAL_FOLDERS             = 13;
    public static final int CATALOG_SKINS_ID             = 14;

    /**Специальный каталог - заметки */
    public static final int NOTES_ID             = -10;

    /**<p/>Каталог рабочих столов заметок.*/
    public static final int NOTE_DESKTOPS_ID             = -11;

    public static final int PHONE_CONTACTS       = 24;

    /**<p/>Специальный фейковый каталог - заглушка для не найденных уведомлений бизона*/
    public static final int TALVOVAN_NOTIFICATIONS_ID             = -12;
    public static final int PUSH_NOTIFICATIONS_ID             = -13;

    public static final int[] MAIN_IDS = {ORGS_ID, USERS_ID, CONTACT_GROUPS_ID, SECTION_ID, FORUMS_ID, TALVOVAN_FORUMS_ID, CATALOG_LOCAL_FOLDERS, SETTINGS_ID, ADMIN_APP_HOMEPAGE_SETTINGS};

    protected int id;

    /**<p/>Все элементы данного каталога.*/
    protected Map<Integer, Element> elements;

    private Class<Element> classOfElement;

    /**
     * Returns the live map, so changes through it change the catalog; fillElements gives a copy
     * instead.
     */
    public Map<Integer, Element> getElements()
    {
        return elements;
    }

    /**Подбирает свободный id, начиная с числа секунд от 2015-01-01 00:00 UTC.*/
    public int generateUniqueID()
    {
        // The id is taken only once createElement stores it, so store it before generating
        // another. If the starting value and the next one are both in use, the third is returned.
        int guid = (int) (RVS.getNowGMTUnixTime() - 1420070400L);
        while(getElementByID(guid)!=null)
        {
            guid++;
        }
        return guid;
    }

    public Element createLocalElement(String vName, String vValue, int vState)
    {
        // The generated id is free, so skipping the existence check cannot replace an element.
        Element element = createElement(generateUniqueID(), false);
        element.setContent(vName, vValue, vState);
        return element;
    }

    /**!! НЕЛЬЗЯ ПОЗИЦИОНИРОВАТЬ ИТЕРАТОРЫ ДЛЯ КОЛЛЕКЦИЙ ЭЛЕМЕНТОВ КАТАЛОГА - МОЖНО СОЗДАТЬ условие ГОНКИ*/
    public void fillElements(Collection<Element> collection)
    {
        // Copies the values under the map's lock, the same lock createElement holds when it puts.
        synchronized(elements)
        {
            collection.addAll(elements.values());
        }
    }

    public Element createElement(int guid, boolean checkIfExistFirst)
    {
        Element element = null;
        // When checkIfExistFirst is false, any element already stored under guid is replaced.
        if(checkIfExistFirst)
        {
            element = getElementByID(guid);
            if(element!=null)
            {
                return element;
            }
        }

        // The catalog id, not the guid, picks the subclass; catalogs without a case here, such as
        // ORGS_ID or REGIONS_ID, get a plain Element.
        switch(id)
        {
            case SETTINGS_ID:
                element = new Element.TalvovanSettingsElement(guid, this);
                break;

            case ADMIN_APP_HOMEPAGE_SETTINGS:
                element = new AdminHomepageSettingsElement(guid, this);
                break;

            case CONTACT_GROUPS_ID:
                element = new Element.ContactGroup(guid, this);
                break;

            case USERS_ID:
                element = new User(guid, this);
                break;

            case FORUMS_ID:
                element = new ForumInfo.OldFromRVS(guid, this);
                break;

            case CATALOG_LOCAL_FOLDERS:
                element = new Element.Folder(guid, this);
                break;

            case Catalog.NOTE_DESKTOPS_ID:
                element = new Element.NoteDesk(guid, this);
                break;

            case Catalog.NOTES_ID:
                element = new Element.NoteElement(guid, this);
                break;

            case Catalog.TALVOVAN_NOTIFICATIONS_ID:
                element = new Element.TalvovanNotificationElement(guid, this);
                break;

            case Catalog.PUSH_NOTIFICATIONS_ID:
                element = new Element.PushNotificationElement(guid, this);
                break;

            default:
                element = new Element(guid, this);
                break;

        }

        synchronized(elements)
        {
            elements.put(guid, element);
        }

        return element;
    }

    public int getId()
    {
        return id;
    }

    public Catalog(int id)
    {
        this.id = id;
        elements = new ConcurrentHashMap<Integer, Element>();
    }

    public Element getElementByID(int guid)
    {
        return elements.get(guid);
    }

    /**Получить элемент, при необходимости создав его и дочитав из БД.*/
    public Element ensureElementByID(int guid)
    {
        // A missing element becomes a placeholder named by its decimal id with state 12, and an
        // existing one in state 12 is also treated as not yet loaded. In both cases the query is
        // skipped when loadedFromDB is already set.
        Element element = elements.get(guid);
        boolean ensureLoaded = false;
        if(element==null)
        {
            element = createElement(guid, false);
            element.setContent(String.format("%d", guid), "", 12);
            ensureLoaded = true;
        }
        else
        {
            if(element.getState()==12)
            {
                ensureLoaded = true;
            }
        }

        if(ensureLoaded && !element.loadedFromDB)
        {
            SQLBuilder sql = new SQLBuilder("ELEMENTS");
            sql.where.put("EL_CAT_ID", getId());
            sql.where.put("EL_ID", guid);
            Cursor c = null;
            try
            {
                // Columns 2, 4 and 5 are read as name, value and state. Rows are applied in turn,
                // so the last row wins, and with no row the placeholder stays as it was.
                c = DB.makeRawQuery(sql.getSelect("*"));

                if((c!=null) && (c.moveToFirst()))
                {
                    do
                    {
                        String vName = c.getString(2);
                        String vValue = c.getString(4);
                        int vState = c.getInt(5);
                        element.setContent(vName, vValue, vState);
                    }while(c.moveToNext());
                }
            }
            finally
            {
                // The cursor is closed even when a read or setContent throws.
                if(c!=null)
                {
                    c.close();
                }
            }
        }
        return element;
    }

    public int getCount()
    {
        if(elements==null)
        {
            return 0;
        }
        return elements.size();
    }

    public void clear()
    {
        // Empties the existing map in place, so references taken from getElements also see it
        // empty.
        if(elements!=null)
        {
            elements.clear();
        }
        else
        {
            elements = new ConcurrentHashMap<Integer, Element>();
        }
    }

    /**
     * Moves matches: each element of catID is removed from the caller's set and added to the
     * returned one. Removing through the iterator avoids ConcurrentModificationException.
     */
    public static HashSet<Element> extractElementsByCatID(HashSet<Element> elements, int catID)
    {
        HashSet<Element> rval = new HashSet<>();

        Iterator<Element> i = elements.iterator();
        while(i.hasNext())
        {
            Element e = i.next();
            if(e.getCatId()==catID)
            {
                rval.add(e);
                i.remove();
            }
        }

        return rval;
    }

    /**Случайные элементы каталога; если запрошено больше, чем есть, возвращаются все.*/
    public static HashSet<Element> getRandomElementsFromCatalog(int catID, int itemsCount)
    {
        HashSet<Element> rval = new HashSet<>();

        // A catalog unknown to Container gives an empty set; it is not created.
        Catalog cat = Container.getCatalogByID(catID);
        if(cat==null)
        {
            return rval;
        }
        ArrayList<Element> lst = new ArrayList<>();

        int curFillCount = itemsCount;
        int totalCount = cat.getCount();

        // Asking for more than exist returns everything, and zero or less returns an empty set.
        // Otherwise distinct random indexes are drawn: for 10 elements and itemsCount 3, three
        // different indexes from 0 to 9. itemsCount 10 also lands here and draws all ten.
        if(curFillCount > totalCount)
        {
            cat.fillElements(lst);
        }
        else
        if(curFillCount<=0)
        {

        }
        else
        {
            cat.fillElements(lst);

            ArrayList<Element> exList = lst;
            lst = new ArrayList<>();

            Random rnd = new Random();
            Set<Integer> generated = new LinkedHashSet<>();
            // Draws distinct indexes until itemsCount are picked, or every copied element if the
            // catalog shrank after the count was read, so the loop always ends.
            while (generated.size() < Math.min(itemsCount, exList.size()))
            {
                int next = rnd.nextInt(exList.size());
                // As we're adding to a set, this will automatically do a containment check
                if(generated.add(next))
                {
                    lst.add(exList.get(next));
                }
            }
        }

        // The result is a HashSet, so the drawing order is not kept.
        rval.addAll(lst);

        return rval;
    }


    /**
     * Sorts a copy with NameComparator, leaving the input untouched; null gives an empty list.
     */
    public static ArrayList<Element> getElementsListSortedByName(Collection<Element> elements)
    {
        ArrayList<Element> rval = new ArrayList<>();
        if(elements!=null)
        {
            rval.addAll(elements);
            Collections.sort(rval, new NameComparator());
        }

        return rval;
    }

    /**
     * Get elements from string with catalog
     * @param catalogID - catalog id of elements
     * @param stringWithElementsJoinedBy - string of element ids joined by delimiter
     * @param delimiterForElements - delimiter for elements
     * @return collection of {@link Element}
     */
    public static HashSet<Element> ensureElementsFromStr(int catalogID,

                                                         String stringWithElementsJoinedBy,
                                                         String delimiterForElements)
    {

        Catalog cat = Container.ensureCatalogByID(catalogID);

        HashSet<Element> rval = new HashSet<>();

        // Each id before the delimiter is ensured in catalogID, creating and loading it as needed;
        // 5,7,9 with a comma returns elements 5, 7 and 9.
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(stringWithElementsJoinedBy);
        while(!sp.eof())
        {
            int elID = sp.cutIntBefore(delimiterForElements, -1);
            Element el = cat.ensureElementByID(elID);
            rval.add(el);
        }

        return rval;
    }


    /**
     * Creates a placeholder with state 14 named vName, or the decimal id when vName is defaulted,
     * without querying ELEMENTS; an existing element is returned as is.
     */
    public Element ensureTempElementByID(int guid, String vName)
    {
        Element element = elements.get(guid);
        if(element==null)
        {
            element = createElement(guid, false);
            element.setContent(StringEx.strDef(vName, String.format("%d", guid)), "", 14);
        }

        return element;
    }

    public static HashSet<Element> extractElementsFromStr(int catalogID, String stringWithElementsJoinedBy, String delimiterForElements )
    {
        Catalog cat = Container.getCatalogByID(catalogID);
        HashSet<Element> rval = new HashSet<>();

        if(cat==null)
        {
            return rval;
        }

        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(stringWithElementsJoinedBy);
        while(!sp.eof())
        {
            int elID = sp.cutIntBefore(delimiterForElements, -1);
            // Only ids already in the catalog are returned, and ids not present are skipped rather
            // than created. ensureElementByID then loads any element still in state 12.
            Element el = cat.getElementByID(elID);
            if(el!=null) {//Проверка на отсутствие элемента в каталоге
                el = cat.ensureElementByID(elID);
                rval.add(el);
            }
        }

        return rval;
    }


    //======================================================================« EXCHANGE »=======
    public static Element ensureElementFromStr(String s)
    {
        // Reads catID, skips one delimiter character, then reads elID: 2:15 gives element 15 of
        // catalog 2, creating the catalog and the element if missing.
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(s);
        Catalog cat = Container.ensureCatalogByID(sp.cutInt(0));
        sp.skip(1);
        return cat.ensureElementByID(sp.cutInt(0));
    }

    /**Строка вида "elID" (каталог catID) или "catID<разделитель>elID".*/
    public static Element ensureElementFromStr(String s, int catID)
    {
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(s);

        // A lone number is an element of catID. If text follows, one character is skipped and the
        // first number becomes the catalog, so 2:15 replaces catID with 2 and picks element 15.
        int elID = sp.cutInt(0);
        if(!sp.eof())
        {
            sp.skip(1);
            int cID = elID;
            elID = sp.cutInt(0);
            catID = cID;
        }

        return Container.ensureElementByID(elID, catID);
    }

    public static class ContactGroups extends Catalog
    {
        public ContactGroups(int id)
        {
            super(id);
        }

        public void setCurrentUserElement(User cUser)
        {
            Element u;

            // The pseudo group is created once, with an empty name, state 11 and priority 1000.
            u = getElementByID(Catalog.OWN_USER_PSEUDO_GROUP_ID);
            if(u==null)
            {
                u = createElement(Catalog.OWN_USER_PSEUDO_GROUP_ID, false);
                u.setContent("", "", 11);

                int minPriority = 1000;

                u.priority = minPriority;
            }

            if(cUser!=null)
            {
                // Existing children are removed before the user is added, so the group holds only
                // the latest user; a null user leaves the children and sends no notification.
                while(u.getChildCount()>0)
                {
                    u.removeChild(u.getFirstChild());
                }

                u.addChild(cUser);

                Container.doNotifyElementChanged(u);

            }

        }
    }
}
