/*
 * Holds the homepage and start-tab settings as static state. The state is filled from the
 * HOMEPAGE_SETTINGS part of a system settings element, whose unique name is built from the user's
 * organisation or root element. reloadSettingsFromElement extracts that JSON and passes it to
 * loadHomepageSettings, which clears every field and refills it. A contentLoaded flag makes later
 * cached reloads return at once. isHomepageAvailable runs that load before checking the settings,
 * and the getters go through it, so the first getter call does the read;
 * isHomepageAvailableByCurrentParams checks only what is already loaded.
 */
package ru.talvovan.saharprom.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

public class TalvovanHomepageSettings {

    /**
     * Evaluated once at class load; while false, both availability checks return false whatever
     * settings were loaded.
     */
    static public boolean needToCheckHomepageSettings=MarketAppInfo.isSomeInnerApp();

    static public boolean enabled=false;
    static public String startPage=null; // может быть одним из "homepage","contacts","messages","apps","feeds"

    static public boolean useHomepage=false;
    static public String homepageType=null; // app,url,links
    static public String homepageApp=null; // talvovan_id приложения
    static public String homepageAppMinitel=null; // minitel приложения
    static public String homepageUrl=null;
    /**
     * Maps href to display name in insertion order; loadHomepageSettings refills it and
     * dropHomepageSettings empties it, but the map object itself is never replaced.
     */
    static public LinkedHashMap<String,String> homepageLinks =new LinkedHashMap<>();

    static public void dropHomepageSettings()
    {
        enabled=false;
        startPage=null;
        useHomepage=false;
        homepageType=null; // app,url,links
        homepageApp=null;
        homepageAppMinitel=null; // minitel приложения
        homepageUrl=null;
        homepageLinks.clear();
    }

    static private boolean contentLoaded=false; // флаг загрузки контента не сбрасывается в dropHomepageSettings

    static public void reloadSettingsFromElement() {
        reloadSettingsFromElement(true);
    }
    /**
     * With useCachedContent false the element is read and parsed again even after an earlier
     * successful load.
     */
    static public void reloadSettingsFromElement(boolean useCachedContent)
    {
        // лезем за настройками в контэйнер
        if(useCachedContent && contentLoaded) {
            return;
        }
        isHomepageAvailableByCurrentParams();
        try {
            String uniqnameForTag=null; // определится в зависимости от приложения
            if(MarketAppInfo.isRVSCenterOneOrg()) { // настройки берутся по организации пользователя
                uniqnameForTag=String.format("TALVOVAN_SETTINGS_%s",NClient.getCurrentUserInnerOrgInfoForTag());
            } else if(MarketAppInfo.isAppWithRootElement()) {
                uniqnameForTag=String.format("TALVOVAN_SETTINGS_%s",NClient.getCurrentUserRootElementInfoForTag());
            } else
            {
                // у других пока не надо и неизвестно куда лезть
            }
            // Stays empty when no tag applies or the element has no content, so
            // loadHomepageSettings then just clears all settings and the content still counts as
            // loaded.
            String elementContent="";
            if(uniqnameForTag!=null)
            {
                String s=Container.getSystemElementContentByDocType("RVS_SETTINGS_TYPE",uniqnameForTag,"");
                // ищем в контенте HOMEPAGE_SETTINGS
                if(s!=null && s.length()>0) {
                    Map<String,String> parts=SimpleXML.getSkinValues(s);
                    elementContent= StringEx.strDef(parts.get("HOMEPAGE_SETTINGS"),null);
                }
            }

            // If loading throws, the exception leaves before contentLoaded is set, so the next
            // cached call reads the element again.
            loadHomepageSettings(elementContent);
            // для домашней страницы - признак "изменилось", ибо может закешировать ее, хотя элемент-настройки не закачался
            contentLoaded=true;
        } finally {
            if(!isHomepageAvailableByCurrentParams()) {
                // нет настроек или они не валидны
            }
        }
    }

    static public void loadHomepageSettings(String contentFromElement)
    {
        // Clearing first means an empty or unparsable string leaves every setting at its default
        // instead of keeping values from an earlier load.
        dropHomepageSettings();
        if(StringEx.strIsEmpty(contentFromElement)) {
            return;
        }

        JSONObject ob=JsonEx.getJsonObjectFromStr(contentFromElement);
        if(ob==null) {
            return ;
        }
        enabled=JsonEx.getBoolean(ob,"enabled",false);
        // не зависимо от "enabled" загружаем настройку - она нужна (например, выбор первой вкладки в списке чатов)
        startPage=JsonEx.getString(ob,"start_page",null);

        useHomepage=JsonEx.getBoolean(ob,"use_homepage",false);
        homepageType=JsonEx.getString(ob,"homepage_type",null);
        homepageApp=JsonEx.getString(ob,"homepage_app",null);
        // homepageApp keeps the raw value; only the corrected homepageAppMinitel is used for
        // validation and element lookup.
        homepageAppMinitel= Element.correctMinitelIfPossible(homepageApp,4);// на всякий случай, если администратор не подумал и заполнил настройки используя talvovan_id
        homepageUrl=JsonEx.getString(ob,"homepage_url",null);
        // переносим homepage_links в homepageLinks
        JSONArray jsonArray=JsonEx.getJSONArrayDef(ob,"homepage_links",null);
        // Entries that are not objects, or that lack href or name, are skipped. A repeated href
        // overwrites the name but keeps its first position, e.g.
        // [{href:a,name:X},{href:b,name:Y},{href:a,name:Z}] gives a→Z, b→Y in that order.
        if(jsonArray!=null && jsonArray.length()>0) {
            for(int z=0;z<jsonArray.length();z++) {
                JSONObject tempOb=null;
                try{
                    tempOb=jsonArray.getJSONObject(z);
                } catch (Exception ignored) {
                }
                if(tempOb==null) continue;
                String href=JsonEx.getString(tempOb,"href",null);
                String name=JsonEx.getString(tempOb,"name",null);
                if(href!=null && name!=null) {
                    homepageLinks.put(href,name);
                }
            }
        }
    }

    /**
     * Checks only the field for the chosen type. For app, the corrected minitel must yield both
     * IDs above zero. For url, the URL must be non-empty. A links type passes even with no links
     * loaded. Any other type, or a null one, fails.
     */
    static public boolean isHomepageValid()
    {
        if(homepageType== null) return false;

        if(homepageType.equals("app")) // приложение?
        {
            RVS.ID id = Element.getIdsFromTalvovanId(homepageAppMinitel);
            if(id!=null && id.serID > 0 && id.numID > 0) {
                return true;
            }
        } else
        if(homepageType.equals("url")) // ссылка?
        {
            if(!StringEx.strIsEmpty(homepageUrl)) {
                return true;
            }
        } else
        if(homepageType.equals("links")) // список ссылок?
        {
            return true;
        }
        return false;
    }

    /**
     * Loads the settings first if they were never loaded, then requires enabled, use_homepage and
     * a valid homepage.
     */
    static public boolean isHomepageAvailable() // используем эту функцию для признака "динамической" домашней страницы
    {
        if(!needToCheckHomepageSettings) return false;

        reloadSettingsFromElement();
        if(enabled && useHomepage && isHomepageValid()) {
            return true;
        }
        return false;
    }

    static public boolean isHomepageAvailableByCurrentParams() // проверка с учетом сохраненных параметров
    {
        if(!needToCheckHomepageSettings) return false;
        if(enabled && useHomepage && isHomepageValid()) {
            return true;
        }
        return false;
    }

    static public boolean isHomepageApp()
    {
        // homepageType is non-null whenever isHomepageAvailable returns true, because
        // isHomepageValid rejects null, so the equals calls after && cannot throw.
        return isHomepageAvailable() && homepageType.equals("app");
    }

    static public boolean isHomepageUrl()
    {
        return isHomepageAvailable() && homepageType.equals("url");
    }

    static public boolean isHomepageLinks()
    {
        return isHomepageAvailable() && homepageType.equals("links");
    }

    /**
     * Only a url homepage, or an app whose minitel resolves to an app element, gets a specific
     * caption. Links, or an app reference that is not an app element, falls back to the generic
     * caption; an unavailable homepage gives an empty string.
     */
    static public String getHomepageCaption() {
        if(!isHomepageAvailable()) return "";
        if(homepageType.equals("url")) {
            return "Внешняя ссылка";
        }
        if(homepageType.equals("app")) {
           Element appElement =Element.getElementFromTalvovanId(homepageAppMinitel);
           if(Element.isElementApp(appElement)) {
                return Element.getCaptionForApp(appElement);
           }
        }
        return "Домашняя страница";
    }

    /**
     * Returns the element found by the corrected minitel without the isElementApp check used for
     * the caption; null when no app homepage is available.
     */
    static public Element getHomepageApp() {
        if(!isHomepageAvailable()) return null;
        if(homepageType.equals("app")) {
            Element appElement =Element.getElementFromTalvovanId(homepageAppMinitel);
            return appElement;
        }
        return null;
    }

    static public String getHomepageUrl() {
        if(!isHomepageUrl()) return "";
        return homepageUrl;
    }

    /**
     * startPage is loaded whether or not enabled is set, but a tab code is returned only while the
     * homepage is available, and an unrecognised start_page gives null. Example: enabled and
     * use_homepage true, type url with a URL, start_page feeds gives forums_fragment_code.
     */
    static public String getStartTabCode()
    {
        if(isHomepageAvailable()) {
            if (startPage != null) {
                if(startPage.equals("homepage")) return "startpage_fragment_code";
                if(startPage.equals("contacts")) return "contacts_fragment_code";
                if(startPage.equals("messages")) return "messages_history_fragment_code";
                if(startPage.equals("feeds")) return "forums_fragment_code";
                if(startPage.equals("apps")) return "services_fragment_code";
            }
        }
        return null;
    }

}
