package ru.talvovan.saharprom.catalog;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.SQLBuilder;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.TalvovanHomepageSettings;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.PublicFilesSettings;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

public class Container
{
    public static final String TAG = "CATALOG";

    public static final long DROP_STATUS_INTERVAL_MS = 420000; // 7 min

    ///////////////////////////////////////
    // MAIN STRUCT
    ///////////////////////////////////////

    // основной список всех каталогов
    private static Map<Integer, Catalog> catalogs = new ConcurrentHashMap<Integer, Catalog>();

    /**
     * These fields are set during class initialisation, so the catalogs map declared above has to
     * come before them in the source. Otherwise ensureCatalogByID would run against a null map.
     */
    public static Catalog userCatalog = ensureCatalogByID(2);
    public static Catalog orgCatalog = ensureCatalogByID(1);

    ///////////////////////////////////////
    // OPERATION INCREMENT ID
    ///////////////////////////////////////

    public static int lastMaxOperationID = 0;

    private static volatile int daccCount = 0;

    ///////////////////////////////////////
    // INIT
    ///////////////////////////////////////

    public static void init()
    {
        /* требуется здесь */
        lastMaxOperationID = 0;

        // переоткрываем все каталоги
        Map<Integer, Catalog> lastCatalogs = catalogs;
        // Old catalogs are kept in lastCatalogs and cleared only after the new map and the user
        // and org catalogs have been created. Readers that still hold the old map are not left
        // holding newly built catalogs. This replacement map is a ConcurrentHashMap, like the
        // initial one, since other threads read and fill it while this runs.
        catalogs = new ConcurrentHashMap<Integer, Catalog>();

        userCatalog = ensureCatalogByID(2);
        orgCatalog = ensureCatalogByID(1);

        // переинициализируем сами наборы
        InnerOrgElement.reinit();
        RootAppElement.reinit();
        User.reinit();
        Element.reinit();

        try
        {

            for(Catalog c : lastCatalogs.values())
                c.clear();
        } catch(Exception e){}
    }

    ///////////////////////////////////////
    // ELEMENTS
    ///////////////////////////////////////

    public static Catalog getCatalogByID(int id)
    {
        return catalogs.get(id);
    }

    public static synchronized Catalog ensureCatalogByID(int id)
    {
        Catalog result = catalogs.get(id);
        if(result == null)
        {
            // фильтруем создание специфических тамблиц
            if(id != -1)
                result = new Catalog(id);
            else
                result = new Catalog.ContactGroups(id);

            catalogs.put(id, result);
        }

        return result;
    }

    public static String getOwnStateForLog()
    {
        StringBuilder result = new StringBuilder("Container.state:");
        Map<Integer, Catalog> currentCatalogs = catalogs;

        if(currentCatalogs != null)
            result.append(String.format(" catalogs_count=%s", String.valueOf(currentCatalogs.size())));
        else
            result.append(" no catalogs");

        // завершаем
        return result.toString();
    }

    public static Element getElementByID(int elementID, int catalogID)
    {
        Catalog catalog = getCatalogByID(catalogID);
        if(catalog == null)
            return null;

        return catalog.getElementByID(elementID);
    }

    public static Element ensureElementByID(int elementID, int catalogID)
    {
        return ensureCatalogByID(catalogID).ensureElementByID(elementID);
    }

    public static Element ensureElementFromStr(String curStr)
    {
        // разбиваем строку на части
        StringEx.SimpleParse2 pr = new StringEx.SimpleParse2(curStr);

        // получаем ИД члена группы
        int catID = pr.cutIntBefore(':', 0);
        int elementID = StringEx.strToInt(pr.getCurrContent(), 0);

        // читаем Элемент
        return ensureElementByID(elementID, catID);
    }

    public static int ensureElementsFillFromStr(Collection<Element> target, String str)
    {
        if(StringEx.strIsEmpty(str))
            return 0;

        // разбиваем строку на части
        StringEx.SimpleParse2 pr = new StringEx.SimpleParse2(str);
        int result = 0;

        // читаем все содержимое
        while(pr.eof() == false)
        {
            // получаем ИД члена группы
            int catID = pr.cutIntBefore(':', 0);
            // Each pair reads "cat:el" followed by ';'. A pair where either id parses to 0 is
            // skipped and is not counted in the result.
            int elementID = pr.cutIntBefore(';', 0); // кто пишет ";" на конце?

            if((catID != 0) && (elementID != 0))
            {
                target.add(Container.ensureElementByID(elementID, catID));
                result++;
            }
        }

        // завершаем
        return result;
    }

    /**
     * Accepts both "cat:el" pairs and bare ids, which are placed in defaultCatID. Example: "5;2:7"
     * with defaultCatID 1 gives element 5 of catalog 1 and element 7 of catalog 2. A token that
     * parses to 0 stops parsing. A bare id is skipped when defaultCatID is 0.
     */
    public static int ensureElementsFillFromStr(Collection<Element> target, String str, int defaultCatID)
    {
        // принимаем NULL-target, чтобы на него можно было перенаправить
        // безраличное к ошибкам вызывающее в стиле Collections.addAll();
        if(target == null)
            return 0;

        // с другой стороны на *пустую строку* не возвращаем ошибку
        if(StringEx.strIsEmpty(str))
            return 0;

        // разбиваем строку на части
        StringEx.SimpleParse2 pr = new StringEx.SimpleParse2(str);
        int result = 0;

        while(pr.eof() == false)
        {
            int catID = pr.cutInt(0);
            if(pr.getNextChar() == ':')
            {
                pr.skip(1);
                int elID = pr.cutInt(0);
                if((catID != 0) && (elID != 0))
                {
                    target.add(Container.ensureElementByID(elID, catID));
                    result++;
                }
                // Steps over the separator that follows the element id.
                pr.skip(1);
            }
            else if(catID != 0)
            {
                if(defaultCatID != 0)
                {
                    target.add(Container.ensureElementByID(catID, defaultCatID));
                    result++;
                }
                pr.skip(1);
            }
            else
                break;
        }

        // завершаем
        return result;
    }

    /**
     * Output uses the same "cat:el;cat:el" form that ensureElementsFillFromStr reads. A null
     * collection gives the text "null", not an empty string.
     */
    public static String getListOfElementAsString(Collection<Element> elements)
    {
        if(elements == null)
            return "null";

        StringBuilder result = new StringBuilder();

        for(Element el : elements)
        {
            // на случай мультипоточной подлянки
            if(el == null)
                continue;

            // разделяем элементы ";"
            if(result.length() > 0)
                result.append(';');

            // строим строку из <катасчитай>:<идентатора>[;...]
            result.append(el.getCatId());
            result.append(':');
            result.append(el.getId());
        }

        // завершаем
        return result.toString();
    }

    public static Element getElementByStr(String fullID)
    {
        StringEx.SimpleParse2 pr = new StringEx.SimpleParse2(fullID);
        int catID = pr.cutIntBefore(':', 0);
        Catalog cat = getCatalogByID(catID);
        if(cat == null)
            return null;

        int elementID = StringEx.strToInt(pr.getCurrContent(), 0);
        return cat.getElementByID(elementID);
    }

    public static void clearAllElements()
    {
        /* требуется здесь */
        lastMaxOperationID = 0;

        // The lock is on the map object itself. A map swapped in by init() afterwards gets a
        // different monitor.
        synchronized(catalogs)
        {
            for(Catalog c : catalogs.values())
                c.clear();
        }

        // переинициализируем сами наборы
        if(InnerOrgElement.innerOrgSections != null)
        {
            synchronized(InnerOrgElement.innerOrgSections)
            {
                InnerOrgElement.innerOrgSections.clear();
            }
        }

        if(InnerOrgElement.innerOrgFiredUsers != null)
        {
            synchronized(InnerOrgElement.innerOrgFiredUsers)
            {
                InnerOrgElement.innerOrgFiredUsers.clear();
            }
        }

        if(RootAppElement.rootAppInnerSections != null)
        {
            synchronized(RootAppElement.rootAppInnerSections)
            {
                RootAppElement.rootAppInnerSections.clear();
            }
        }

        if(RootAppElement.rootAppInnerFiredUsers != null)
        {
            synchronized(RootAppElement.rootAppInnerFiredUsers)
            {
                RootAppElement.rootAppInnerFiredUsers.clear();
            }
        }

        if(User.usersInnerOrgs != null)
        {
            synchronized(User.usersInnerOrgs)
            {
                User.usersInnerOrgs.clear();
            }
        }

        if(User.usersInnerOrgSections != null)
        {
            synchronized(User.usersInnerOrgSections)
            {
                User.usersInnerOrgSections.clear();
            }
        }

        if(Element.groupsWithWebApplications != null)
        {
            synchronized(Element.groupsWithWebApplications)
            {
                Element.groupsWithWebApplications.clear();
            }
        }
    }

    ///////////////////////////////////////
    // LOADING FROM DB
    ///////////////////////////////////////

    public static int dbGetElementLastModDate(int elementID, int catalogID)
    {
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        sql.where.put("EL_ID", elementID);
        sql.where.put("EL_CAT_ID", catalogID);
        return DB.getOneInt(sql.getSelect("EL_DATE"), 0);
    }

    public static String dbGetElementContent(int elementID, int catalogID)
    {
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        sql.where.put("EL_ID", elementID);
        sql.where.put("EL_CAT_ID", catalogID);
        return DB.getOneString(sql.getSelect("EL_CONTENT"), "");
    }

    public static int dbGetUserElementLastModDate(int elementID)
    {
        return dbGetElementLastModDate(elementID, 2);
    }

    public static String dbPutElement(int elementID, int catalogID, int modDate, String elementName, String content)
    {
        /* находим правильное содержимое с учетом уровней допуска по скрытым
           разделам */

        content = getCorrectElContent(elementID, catalogID, content);

        // вставляем изменение
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        sql.values.put("EL_ID", elementID);
        sql.values.put("EL_CAT_ID", catalogID);
        sql.values.put("EL_DATE", modDate);
        sql.values.put("EL_STATE", 0);
        sql.values.put("EL_NAME", elementName);
        sql.values.put("EL_CONTENT", content);
        DB.exec(sql.getInsertOrReplace());

        // завершаем (и выходим информируя вышестоящий код об исправленном содержимом)
        return content;
    }

    public static Element ensureElementUpdateContent(int elementID, int catalogID, int modDate, String elementName, String content)
    {
        Element el = Container.getElementByID(elementID, catalogID);
        boolean needUpdate = true;

        // проверяем есть ли у нас такое
        if(el != null)
            needUpdate = (dbGetElementLastModDate(elementID, catalogID) < modDate);
        else
            el = Container.ensureElementByID(elementID, catalogID);

        if(needUpdate)
        {
            // хорошо если нужно обновлять - сохраняем локально, распарсиваем и обновляем (точнее если речь идет о пользователе то мы пропускаем через себя и исправлениями)
            el.setContent(elementName, dbPutElement(elementID, catalogID, modDate, elementName, content), 0);

            // уведомляем систему
            doNotifyElementChanged(el);
        }

        // завершаем возвращая элемент
        return el;
    }

    public static void loadContactsFromDB()
    {
        // загружаем наш (текущий пользователь)
        userCatalog = ensureCatalogByID(2);

        // определяем условие на выборку
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        // Only catalogs 1, 2 and -1 are read. The watermark is not touched here.
        sql.where.put("EL_CAT_ID", new int[] { 1, 2, -1 });

        // выполняем выборку из всей таблицы
        Cursor c = null;
		try
		{
			c = DB.makeRawQuery(sql.getSelect("*"));
			if((c != null) && c.moveToFirst())
			{
				do
				{
					// Columns are read by position: 0 is the element id, 1 the catalog id, 2 the
					// name, 4 the content, 5 the state and 6 OPERATION_INCREMENT_ID.
					ensureCatalogByID(c.getInt(1)) // грузим из какого каталога
							.createElement(c.getInt(0), true) // грузим к какому идентификатора
							.setContent(c.getString(2), c.getString(4), c.getInt(5)); // грузим данные
				}
				while(c.moveToNext());
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}
    }

    public static void dbLoad()
    {
        // загружаем наш (текущий пользователь)
        userCatalog = ensureCatalogByID(2);

        // проверяем муляжную прошлую нагрузку
        if(lastMaxOperationID > 0)
        {
            RVSLog.logWarning(TAG, "dbLoad(): ignored");
            return;
        }

        // начинаем
        RVSLog.logInfo(TAG, "dbLoad(): started");

        RVS.logForDevelopment("CONTACTS_CHECK", "dbLoad");

        // фиксируем значение, дабы данные полученные в процессе работы этого метода
        // повторно обработалсь при следующей операции обновления данных сервера.
        int lastMaxOperationID = Container.lastMaxOperationID;

        // определяем условие на выборку
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        sql.where.put("EL_CAT_ID", Catalog.MAIN_IDS);

        // выполняем выборку из всей таблицы
        Cursor c = null;
        try
        {
            c = DB.makeRawQuery(sql.getSelect("*"));
            if((c != null) && c.moveToFirst())
            {
                do
                {
                    // получаем каталог и элемент
                    Catalog cat = ensureCatalogByID(c.getInt(1));
                    Element el = cat.createElement(c.getInt(0), true);
                    if(cat.id == -1)
                        RVS.logForDevelopment("CONTACTS_CHECK", String.format("%d:%d > %s", el.getCatId(), el.getId(), c.getString(2)));

                    // заполняем
                    el.setContent(c.getString(2), c.getString(4), c.getInt(5));

                    // отмечаем операцию
                    if(Container.lastMaxOperationID < c.getInt(6))
                        Container.lastMaxOperationID = c.getInt(6);
                } while(c.moveToNext());
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }

        // определяем условие на выборку
        sql = new SQLBuilder("LINKS");
        sql.where.put("LINK_CAT_ID_1", Catalog.MAIN_IDS);
        sql.where.put("LINK_CAT_ID_2", Catalog.MAIN_IDS);
        // Only links with a non-negative tag are loaded. A tag of 0 is passed to setParent as
        // true.
        sql.where.put("LINK_TAG >= ", 0);

        // выполняем выборку из всей таблицы
        c = null;
        try
        {
            c = DB.makeRawQuery(sql.getSelect("*"));
            if((c != null) && c.moveToFirst())
            {
                do
                {
                    // получаем каталог и элемент
                    Element parent = Container.ensureElementByID(c.getInt(0), c.getInt(1));
                    Element child = Container.ensureElementByID(c.getInt(2), c.getInt(3));

                    // пытаемся создать связь между ними
                    if((parent != null) && (child != null))
                    {
                        // заполняем
                        child.setParent(parent, (c.getInt(4) == 0));

                        // отмечаем операцию
                        if(Container.lastMaxOperationID < c.getInt(6))
                            Container.lastMaxOperationID = c.getInt(6);
                    }
                    else
                        RVSLog.logWarning(TAG, String.format("broken link(%d,%d,%d,%d)", c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)));

                } while(c.moveToNext());
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }

        // фиксируем загрузку
        Container.lastMaxOperationID = lastMaxOperationID;
        RVSLog.logInfo(TAG, "dbLoad(): end");

        // грузим меняющиеся при обновлении структур настройки
        NClient.reloadServersFromDB();
        MyOrgElements.reloadMyOrgElements();
        PublicFilesSettings.reloadSettingsFromElement(false);
        TalvovanHomepageSettings.reloadSettingsFromElement(false);

        // отправляем уведомления об (до)загрузке tree'а элементов
        RVSHandler.post(RVSHandler.RM_CATALOGS_LOADED, 0, 0, Catalog.MAIN_IDS);
    }

    ///////////////////////////////////////
    // MORE LOGIC
    ///////////////////////////////////////

    protected static int getCurrentUserRightValue(int el_id)
    {
        // если мы сейчас оффлайн то вернем допуск гостя
        if((NClient.currentUserElement() == null) || (userCatalog == null))
            return 30;

        // в простых приложения всегда наивысший доступ
        if(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp())
            return 0;

        // мы всегда с собой дружим ;))
        if(el_id == NClient.currentUserID())
            return 0;

        // пытаемся найти пользователя
        User userEl = (User)userCatalog.getElementByID(el_id);
        if(userEl == null)
            return 30;

        // считаем что наш пользователь всегда в основной
        User curUser = NClient.currentUserElement();

        // This branch can only be reached when both checks are false, because the same condition
        // returned 0 above. Only the else branch applies here.
        if(MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp())
        {
            // в моей основной
            if(Element.elementInCurrentUserOrg(userEl))
                return 10;
        }
        else
        {
            // проверяем всех родителей пользователя и если в списке его контор (организаций) имеется текущая организация то он наш
            for(Element parentEl: curUser.getParents())
            {
                // если это организация и она у нас есть
                if((parentEl.getCatId() == 1) &&
                        parentEl.hasChild(userEl))
                    return 10;
            }
        }

        // не свой ищем в партнерах
        if(User.partners != null)
        {
            if(User.partners.contains(userEl))
                return 20;
        }

        // остался только гость
        return 30;
    }

    private static String getCorrectElContent(int el_id, int cat_id, String content)
    {
        // останавливаем скрытие разделов для всех элементов кроме пользователей
        if(cat_id != 2)
            return content;

        // получаем текущего пользователя
        int curRight = getCurrentUserRightValue(el_id);

        // получаем маркированный контент в том виде в котором его должен видеть текущий пользователь
        StringEx.SimpleParse2 pr = new StringEx.SimpleParse2(content);

        // начинаем строительство заново
        StringBuilder strb = new StringBuilder(pr.cutBefore("</edit>"));
        while(pr.available() > 0)
        {
            strb.append(pr.cutBefore("<private "));
            if(pr.lastPos > -1)
            {
                int propRight = 40;
                if(pr.find("right=", true, true) > -1)
                    propRight = pr.cutInt(40);

                pr.cutBefore('>');
                String v = pr.cutBefore("</private>");

                if(curRight <= propRight)
                    strb.append(v);
            }
        }

        strb.append("</edit>");
        return strb.toString();
    }

    private static String cutPrivateSectionAndGetCorrectContent(Element el, Cursor c)
    {
        // нужно только пользователям
        String content = c.getString(4);
        // The database row is rewritten only when a private block is present. After that the
        // stored content no longer contains the hidden sections.
        if((el.getCatId() == 2) && content.contains("</private>"))
        {
            // содержимое
            content = getCorrectElContent(c.getInt(0), c.getInt(1), content);

            // заменяем в записи
            SQLBuilder sql = new SQLBuilder("ELEMENTS");
            sql.where.put("EL_ID", c.getInt(0));
            sql.where.put("EL_CAT_ID", c.getInt(1));
            sql.values.put("EL_CONTENT", content);
            DB.exec(sql.getUpdate());
        }

        return content;
    }

    public static void reloadOurContentAfterCatalogChanged()
    {
        final User me = NClient.currentUser().userElement;
        if(me == null)
            return;

        // получаем *свое* содержимое
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        sql.where.put("EL_CAT_ID", 2);
        sql.where.put("EL_ID", NClient.currentUserID());
        // Only a row newer than the current watermark is applied. If the own user has not changed,
        // nothing happens.
        sql.where.put("OPERATION_INCREMENT_ID > ", lastMaxOperationID);

        Cursor c = null;
        try
        {
            c = DB.makeRawQuery(sql.getSelect("*"));
            if((c != null) && c.moveToFirst())
            {
                me.setContent(c.getString(2), c.getString(4), c.getInt(5));
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }
    }

    public static void doAfterCatalogChanged()
    {
        // переменные
        HashSet<Element> changed = new HashSet<Element>();
        
        // начинаем
        RVSLog.logInfo(TAG, "dbLoadNew(): started lastMaxOperationID=" + lastMaxOperationID);
        
        // получаем наш контент
        reloadOurContentAfterCatalogChanged();
        
        // фиксируем значение, дабы данные полученные в процессе работы этого метода
        // повторно обработалсь при следующей операции обновления данных сервера.        
        int lastMaxOperationID = Container.lastMaxOperationID;
        
        // определяем условие на выборку
        SQLBuilder sql = new SQLBuilder("ELEMENTS");
        sql.where.put("OPERATION_INCREMENT_ID > ", lastMaxOperationID);

        // выполняем выборку из всей таблицы
        Cursor c = null;
        try
        {
            c = DB.makeRawQuery(sql.getSelect("*"));
            if((c != null) && c.moveToFirst())
            {
                do
                {
                    // получаем каталог и элемент
                    Catalog cat = ensureCatalogByID(c.getInt(1));
                    Element el = cat.createElement(c.getInt(0), true);
                    changed.add(el);

                    // заполняем
                    String content = c.getString(4);
                    el.setContent(c.getString(2), content, c.getInt(5));

                    // очищаем от скрытых разделов
                    content = cutPrivateSectionAndGetCorrectContent(el, c);
                    // The element is filled twice: first with the raw content and then, only if
                    // filtering changed it, with the filtered version.
                    if(!content.equals(c.getString(4)))
                        el.setContent(c.getString(2), content, c.getInt(5));

                    // выполняем действия после заполнения
                    Container.doAfterElementChanged(el);

                    // отмечаем операцию
                    if(lastMaxOperationID < c.getInt(6))
                        lastMaxOperationID = c.getInt(6);
                } while(c.moveToNext());
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }

        // новые связи между элементами (как в dbLoad)
        sql = new SQLBuilder("LINKS");
        sql.where.put("LINK_CAT_ID_1", Catalog.MAIN_IDS);
        sql.where.put("LINK_CAT_ID_2", Catalog.MAIN_IDS);
        sql.where.put("LINK_TAG >= ", 0);
        sql.where.put("OPERATION_INCREMENT_ID > ", Container.lastMaxOperationID);
        c = null;
        try
        {
            c = DB.makeRawQuery(sql.getSelect("*"));
            while((c != null) && c.moveToNext())
            {
                Element parent = Container.ensureElementByID(c.getInt(0), c.getInt(1));
                Element child = Container.ensureElementByID(c.getInt(2), c.getInt(3));
                if((parent != null) && (child != null))
                {
                    child.setParent(parent, (c.getInt(4) == 0));
                    changed.add(child);
                }
                if(lastMaxOperationID < c.getInt(6))
                    lastMaxOperationID = c.getInt(6);
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }
        
        // рапортуем об окончании
        RVSLog.logInfo(TAG, "dbLoadNew(): end");

        // грузим меняющиеся при обновлении структур настройки
        MyOrgElements.reloadMyOrgElements();
        PublicFilesSettings.reloadSettingsFromElement(false);
        TalvovanHomepageSettings.reloadSettingsFromElement(false);

        // информируемся о таинстве совершенном или по поводу (изменились связи)
        Container.doNotifyCatalogsChanged(changed);

        // которое можно считать успешно случившимся
        Container.lastMaxOperationID = lastMaxOperationID;
    }

    ///////////////////////////////////////
    // NOTIFYING
    ///////////////////////////////////////

    private static void doNotifyOneCatalogChanged(ArrayList<Element> changed, int start, int length)
    {
        if(length <= 0)
            return;

        // получаем каталог
        int catID = changed.get(start).getCatId();

        // в идеале нам нужно таки передать тот список элементов являющийся оригналом
        // что пришел нам на вход но т.к. он пока недоступен имеем оболочку на
        // временный массив
        if(length == 1)
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, catID, lastMaxOperationID, changed.get(start));
        else
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, catID, lastMaxOperationID, changed.subList(start, start + length));
    }

    public static void doNotifyCatalogsChanged(HashSet<Element> changed)
    {
        // конвертируем и проверяем то что действительно нужно оповестить
        ArrayList<Element> changedList = new ArrayList<Element>();
        if(changed != null)
            changedList.addAll(changed);

        // проверяем тривиальный случай
        if(changedList.size() <= 0)
            return;

        // оповещаем отдельно если один (для цельности и экономии на сортировки)
        if(changedList.size() == 1)
        {
            Element el = changedList.get(0);
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, 0, lastMaxOperationID, el);
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, el.getCatId(), lastMaxOperationID, el);
        }
        else
        {

            // сотрировка по каталогам
            Collections.sort(changedList, Element.getCompareByCatID());
            // The catalog-0 broadcast carries the original set, and the per-catalog posts use
            // slices of the sorted list. Sorting by catalog id is what makes equal ids contiguous
            // for the grouping loop below.
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, 0, lastMaxOperationID, changed);

            // рассылка (Container.doNotifyOneCatalogChanged) по каталогам
            int start = 0;
            int length = 1;
            int lastCatID = changedList.get(0).getCatId();

            for(int i = 1; i < changedList.size(); i++)
            {
                if(lastCatID == changedList.get(i).getCatId())
                    length++;
                else
                {
                    doNotifyOneCatalogChanged(changedList, start, length);

                    // переводим на новый каталог
                    start = i;
                    length = 1;
                    lastCatID = changedList.get(i).getCatId();
                }
            }

            doNotifyOneCatalogChanged(changedList, start, length);
        }
    }

    public static void doNotifyElementChanged(Element el)
    {
        // уведомляем отдельно
        if(el != null)
        {
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, 0, lastMaxOperationID, el);
            RVSHandler.post(RVSHandler.RM_CATALOG_CHANGED, el.getCatId(), lastMaxOperationID, el);
        }
    }

    ///////////////////////////////////////
    // LOADING STATUSES
    ///////////////////////////////////////

    public static int lastMaxStatusesDate = 0;

    public static void doLoadStatuses()
    {
        // - начинаем выборку (только статусов)
        String sql = Tables.CONTACTS.getSQLNewStatuses(lastMaxStatusesDate)
            + " AND SEROBJ.SO_TYPE IN (1,2)";

        // - устанавливаем поток в замороженное состояние
        boolean localChanged;
        // Status updates are batched between begin and end. The finally block guarantees
        // endStatusUpdate runs even if a row throws.
        User.beginStatusUpdate();

        // - раскручиваем курсор
        Cursor c = null;
        try
        {
            c = DB.makeRawQuery(sql);
            if((c != null) && c.moveToFirst())
            {
                do
                {
                    localChanged = false;
                    User el = (User)userCatalog.ensureElementByID(c.getInt(0));

                    // 1 - текстовый статус, 2 - статус присутствия
                    int statusType = c.getInt(1);
                    // Column 1 is the status type, 3 the time passed to setStrStatus, and 5 the
                    // value.
                    if(statusType == 1)
                    {
                        String newStatus = c.getString(5);
                        el.status.setStrStatus(newStatus, c.getInt(3), "doLoadStatuses");
                        RVS.logForDevelopment("STATUSTEST", String.format("user=%d new status -> %s", el.getId(), newStatus));
                        localChanged = true;
                    }
                    else if(statusType == 2)
                    {
                        el.setLiveStatus(c.getString(5));
                    }

                    // меняем содержимое в кэше
                    boolean viewCacheChanged = UserViewCacheContainer.doOneUserChanged(el, false);
                    if(localChanged)
                        RVS.logForDevelopment("STATUSTEST", String.format("user=%d cache changed -> %s", el.getId(), String.valueOf(viewCacheChanged)));

                } while(c.moveToNext());
            }
        }
        finally
        {
            // закрываем курсор
            if(c != null)
                c.close();

            // - разбираем поток
            User.endStatusUpdate();
        }

        // устанавливаем дату новослучившихся
        SQLBuilder sb = Tables.SEROBJ.getSQLBuild(1, 2);
        // The new date is read from the table after processing, not from the rows that were seen.
        lastMaxStatusesDate = DB.getOneInt(sb.getSelect("Max(SO_SERMOD)"), 0);
    }

    ///////////////////////////////////////
    // SWITCH OFFLINE
    ///////////////////////////////////////

    public static Runnable dropAllStatuses = null;

    public static void doPrepareOffline()
    {
        RVSLog.logError("STATUSES", "doPrepareOffline+");

        // создаем команду закрытия статусов
        if(dropAllStatuses == null)
        {
            dropAllStatuses = new Runnable()
            {
                @Override
                public void run()
                {
                    RVSLog.logError("STATUSES", "dropAllStatuses>run");

                    // освобождаем занятую память
                    dropAllStatuses = null;

                    // проверка того что сервер все еще недоступен (вдруг мы уже вскоре
                    // успешно соединились)
                    if(NClient.getIsConnected())
                        return;

                    // очиcчаем дату
                    Container.lastMaxStatusesDate = 0;

                    // замораживаем поток обновления
                    User.beginStatusUpdate();
                    try
                    {
                        // пробегаемся по всем только нам доступным
                        for(Element el: Container.userCatalog.getElements().values())
                        {
                            // статус
                            User usr = (User)el;
                            usr.status.setStrStatus(null, 0, "dropAllStatuses");

                            // жизнь
                            usr.setLiveStatus(null);
                        }
                    }
                    finally
                    {
                        // разрешаем поток
                        User.endStatusUpdate();
                    }
                }
            };
        }

        // посчитаем вохможое время выполнения операции (через таймер)
        long curMS = System.currentTimeMillis();
        long endMS = (NClient.lastTimeSuccessNetworkOperationMs + DROP_STATUS_INTERVAL_MS);
        // The wait is measured from the last successful network operation, not from now. Example:
        // the last success was 3 min ago and the interval is 7 min, so the wait is 240000 ms. If
        // the 7 min have already passed, the wait falls back to 100 ms.
        int neededMS = (curMS <= endMS) ? (int)(endMS - curMS) : 100;

        // ограничиваем 100 мс вдруг эта разница будет очень маленькой
        neededMS = Math.max(100, neededMS);

        RVSLog.logError("STATUSES", String.format("before dropAllStatuses = %d ms", neededMS));
        OneThread.addTaskPostpone(dropAllStatuses, neededMS);
    }

    ///////////////////////////////////////
    // EXTERNAL
    ///////////////////////////////////////

    public static void doAfterElementChanged(Element element)
    {
    }

    /**
     * проверка на *правильность* наружнего *указания*
     */
    public static boolean isElementValid(Element element)
    {
        if(element == null)
            return false;

        return isElementValid(element.getCatId(), element.getId());
    }

    public static boolean isElementValid(int catID, int elID)
    {
        // простейшая проверка
        return ((elID != 0) || (catID != 0));
    }

    public static Element ensureTempElement(int elID, int catID, String elName)
    {
        // получаем существующий
        Element el = Container.getElementByID(elID, catID);

        // в случае что не нашли создаем временный
        if(el == null)
            el = ensureCatalogByID(catID).ensureTempElementByID(elID, elName);

        // завершаем
        return el;
    }

    public static String getSystemElementContentByDocType(String docType, String docName, String defaultContent)
    {
        // проверка на тривиальное замыкание
        if((docType == null) && (docName == null))
            return defaultContent;

        // читаем содежимое (или хотя бы из кэша)
        String result = null;
        if(DB.dbExists())
        {
            // понимаем что в данный момент положено искать пользователь
            String orgKey = String.valueOf(NClient.currentOrgID());

            // в наших *простых* приложениях немного подставляем
            if(MarketAppInfo.isRVSCenterOneOrg())
                orgKey = NClient.getCurrentUserInnerOrgInfoForTag();
            else if(MarketAppInfo.isAppWithRootElement())
                orgKey = NClient.getCurrentUserRootElementInfoForTag();

            // пытаемся получить настройки этого документа для выделенной организации
            // еще раз: в *простом* приложении это будет локальная организация
            // (работодатель *простого пользователя)*
            if(orgKey.length() > 0)
            {
                // Per-organisation documents are named "<docName>_<orgKey>" and take priority over
                // the plain docName.
                SQLBuilder sql = Tables.ELEMENTS.getElementByDocType(7, docType,
                                        String.format("%s_%s", docName, orgKey));
                result = DB.getOneString(sql.getSelect("EL_CONTENT"), null);
            }

            // если это не сработало получаем общий вариант
            if(result == null)
            {
                SQLBuilder sql = Tables.ELEMENTS.getElementByDocType(7, docType, docName);
                result = DB.getOneString(sql.getSelect("EL_CONTENT"), defaultContent);
            }
        }

        // когда и такое не сработало подсовываем умолчательное содержимое
        if(result == null)
            result = defaultContent;

        return result;
    }

    public static String getSystemElementTagValue(String docType, String docName, String tag, String defaltValue)
    {
        // получаем содержимое
        String content = Container.getSystemElementContentByDocType(docType, docName, "");

        // вычленяем из разметки
        return SimpleXML.getTagValue(content, tag, defaltValue);
    }
///////////////////////////////////////
// DEBUG
///////////////////////////////////////

    public static void main(String[] args)
    {

    }
}
