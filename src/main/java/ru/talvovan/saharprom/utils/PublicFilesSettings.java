/*
 * Loads public file storage roots from a settings XML element and uses them to map file paths and
 * URLs onto the WebDAV root. reloadSettingsFromElement fills the shared static list, the prefix
 * and the allow flag, and caches the result until a call with useCache false. publicFilesAllowed
 * triggers that load, while the WebDAV lookups read whatever the last load stored.
 * getWebdavSetting picks the first entry typed webdav, and the path helpers use
 * PathUtils.PathObject to compare domains and parent folders between a path, the WebDAV root and
 * the other roots.
 */
package ru.talvovan.saharprom.utils;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

public class PublicFilesSettings {

    /**
     * Set after the first load; while true, cached reloads skip the XML read entirely.
     */
    private static boolean contentLoaded;
    /**
     * Holds the main entry first, then the alternates in index order; its contents are replaced as
     * a whole on each reload.
     */
    private static ArrayList<PublicFilesSetting> filesSettings = new ArrayList<>();
    private static final String DEF_FILES_PREFIX = "\\\\file.server";
    /**
     * Prefix of file URLs that invalidatePublicFilesUrlForWebdav swaps for the WebDAV root; null
     * until a settings element is read, then root_prefix or DEF_FILES_PREFIX.
     */
    private static String publicFilesPrefix = null;
    /**
     * True only when allow_root_folder equals on, ignoring case.
     */
    private static boolean allowRootFolder = false;

    /**
     * Возвращает null если rootFolder не задан.
     */
    public static PublicFilesSetting getFilesSettingFromParams(String rootFolder, String storageType, String login, String password) {
        if (rootFolder == null) {
            return null;
        }
        PublicFilesSetting ret = new PublicFilesSetting(rootFolder, storageType, login, password);
        return ret;
    }

    public static boolean publicFilesAllowed() {

        reloadSettingsFromElement();
        // Needs both the allow flag and at least one parsed root, so a root_folder with
        // allow_root_folder off still yields false.
        return allowRootFolder && filesSettings.size() > 0;
    }

    public static String getWebDavRootPath() {

        PublicFilesSetting setting = getWebdavSetting();
        if (setting != null) {
            RVSLog.logInfo("PFS", "getWebDavRootPath > " + setting.getRootPath());
            return setting.getRootPath();
        } else {
            RVSLog.logInfo("PFS", "getWebDavRootPath > null");
            return null;
        }

    }

    public static boolean isPathParentOfWebdavRoot(String path) {

        String webdavRoot = getWebDavRootPath();
        if (webdavRoot == null) {
            return false;
        }
        PathUtils.PathObject webdavRootPathObj = new PathUtils.PathObject();
        webdavRootPathObj.setUri(webdavRoot);
        PathUtils.PathObject pathObj = new PathUtils.PathObject();
        pathObj.setUri(path);

        // Asks the WebDAV root object whether the given path is its parent directory, as
        // PathObject.hasParentDir defines it.
        return webdavRootPathObj.hasParentDir(pathObj);
    }

    public static String invalidatePublicFilesUrlForWebdav(String fileUrl) {
        RVSLog.logInfo("PFS", "invalidateUrlForPublicFiles");
        if (StringEx.isStringEmpty(fileUrl)) {
            return fileUrl;
        }
        String webdavRootPath = getWebDavRootPath();
        if (webdavRootPath == null) {
            RVSLog.logInfo("PFS", "webDavRootPath null!!!");
            return fileUrl;
        }
        // URLs already under the WebDAV root are returned as they are, so they are not rewritten a
        // second time.
        if (fileUrl.startsWith(webdavRootPath)) {
            return fileUrl;
        }
        // Example: with prefix \\file.server, root R and URL \\file.server\docs\a.txt, replace
        // gives R\docs\a.txt; replace swaps every occurrence of the prefix, not only the leading
        // one.
        if (!StringEx.isStringEmpty(publicFilesPrefix) && fileUrl.startsWith(publicFilesPrefix)) {
            String modifiedUrl = fileUrl.replace(publicFilesPrefix, webdavRootPath);
            // The pattern matches one backslash, so every backslash, including any inside the
            // WebDAV root, becomes a forward slash.
            modifiedUrl = modifiedUrl.replaceAll("\\\\", "/");
            return modifiedUrl;
        }
        return fileUrl;
    }

    public static void reloadSettingsFromElement() {
        reloadSettingsFromElement(true);
    }

    /**
     * Resets the prefix and the flag before reading, so a missing or empty settings element leaves
     * public files disabled and the list empty.
     */
    public static void reloadSettingsFromElement(boolean useCache) {

        if (useCache && contentLoaded) {
            return;
        }

        ArrayList<PublicFilesSetting> newFileSettings = new ArrayList<>();
        publicFilesPrefix = null;
        allowRootFolder = false;

        String xmlText = null;

        // The element is looked up only for these app kinds, and its name is built from the
        // current user's special element info.
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isAppWithRootElement()) {
            xmlText = Container.getSystemElementContentByDocType("RVS_SETTINGS_TYPE", String.format("TALVOVAN_SETTINGS_%s", NClient.getCurrentUserSpecialElementInfoForTag()), "");
        }

        if (xmlText != null && xmlText.length() > 0) {

            HashMap<String, String> cmdParams = SimpleXML.getSkinValues(xmlText);
            allowRootFolder = StringEx.strDef(cmdParams.get("allow_root_folder"), "").toLowerCase().equals("on");
            publicFilesPrefix = StringEx.strDef(cmdParams.get("root_prefix"), DEF_FILES_PREFIX);

            // The main entry is dropped when root_folder is absent; its other fields default to
            // empty strings, so a missing storage_type gives a type that never matches webdav.
            PublicFilesSetting pfs = getFilesSettingFromParams(
                    StringEx.strDef(cmdParams.get("root_folder"), null),
                    StringEx.strDef(cmdParams.get("storage_type"), ""),
                    StringEx.strDef(cmdParams.get("login"), ""),
                    StringEx.strDef(cmdParams.get("password"), "")
            );
            if (pfs != null) {
                newFileSettings.add(pfs);
            }

            // A missing or non-numeric count becomes 0. Example: a count of 2 reads the keys
            // suffixed _0 and _1.
            int altNamesCount = StringEx.strToInt(StringEx.strDef(cmdParams.get("alter_name_count"), ""), 0);
            for (int i = 0; i < altNamesCount; i++) {
                String nameStr = String.format("alter_name_%d", i);
                String loginStr = String.format("alter_login_%d", i);
                String passwStr = String.format("alter_password_%d", i);
                String paramsStr = String.format("alter_storage_type_%d", i);

                // Alternate fields default to null, so an alternate without alter_name_i is
                // dropped, and one without alter_storage_type_i keeps a null type that
                // getWebdavSetting skips.
                pfs = getFilesSettingFromParams(
                        StringEx.strDef(cmdParams.get(nameStr), null),
                        StringEx.strDef(cmdParams.get(paramsStr), null),
                        StringEx.strDef(cmdParams.get(loginStr), null),
                        StringEx.strDef(cmdParams.get(passwStr), null)
                );
                if (pfs != null) {
                    newFileSettings.add(pfs);
                }
            }
        }

        // The new list is built outside the lock, then the clear and the refill happen together
        // under the list's monitor.
        synchronized (filesSettings) {
            filesSettings.clear();
            filesSettings.addAll(newFileSettings);
            RVSLog.logInfo("PFS", String.valueOf(newFileSettings.size()));
        }
        // Marked as loaded even when nothing was found, so cached calls do not retry until one is
        // made with useCache false.
        contentLoaded = true;
    }

    /**
     * One storage root with its type and credentials; the outer class reads type directly because
     * there is no getter for it.
     */
    public static class PublicFilesSetting {

        // root_folder, storage_type, login, password
        private String rootPath;
        private String type;
        private String userName;
        private String password;

        public PublicFilesSetting(String rootPath, String type, String userName, String password) {
            this.rootPath = rootPath;
            this.type = type;
            this.userName = userName;
            this.password = password;
        }


        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }

        public String getRootPath() {
            return rootPath;
        }
    }

    /**
     * Returns the first entry whose type equals webdav, ignoring case, so the main root wins over
     * the alternates. It does not load settings itself.
     */
    public static PublicFilesSetting getWebdavSetting() {
        if (filesSettings == null || filesSettings.size() == 0) {
            return null;
        }

        for (int i = 0; i < filesSettings.size(); i++) {
            PublicFilesSetting check = filesSettings.get(i);
            if (check != null && check.type != null) {
                RVSLog.logInfo("PFS", String.valueOf(check.type));
                RVSLog.logInfo("PFS", String.valueOf(check.rootPath));
                if (check.type.toLowerCase().equals("webdav")) {
                    return check;
                }
            }
        }

        return null;
    }

    public static ArrayList<String> getPathItemsForSetting(PathUtils.PathObject pathObj, PublicFilesSetting setting) {
        if (pathObj == null || setting == null) {
            return null;
        }
        PathUtils.PathObject pathSettingObj = new PathUtils.PathObject();
        pathSettingObj.setUri(setting.rootPath);

        // Domains are compared as exact strings, so the same host written differently yields null.
        if(!pathObj.domain.equals(pathSettingObj.domain)) {
            return null;
        }

        if (pathObj.hasParentDir(pathSettingObj)) {
            ArrayList<String> items = new ArrayList<>();
            // Keeps only the items below the root. Example: a root with 2 items and a path with 4
            // gives items 2 and 3, each passed through pathStrToUtf.
            for (int i = pathSettingObj.getPathItemsCount(); i < pathObj.getPathItemsCount(); i++) {
                items.add(StringEx.pathStrToUtf(pathObj.pathItems.get(i)));
            }
            return items;
        }

        return null;
    }

    /**
     * Yields getParentDir of the path relative to the WebDAV root, or null when no WebDAV setting
     * is loaded or the path is not under that root.
     */
    public static String getPrevPathForWebdav(String path) {
        if(path == null) {
            return null;
        }
        PublicFilesSettings.PublicFilesSetting webdavSett = PublicFilesSettings.getWebdavSetting();
        if (webdavSett == null) {
            return null;
        }
        PathUtils.PathObject pathObj = new PathUtils.PathObject();
        pathObj.setUri(webdavSett.rootPath);

        PathUtils.PathObject pathRawObj = new PathUtils.PathObject();
        pathRawObj.setUri(path);

        if (!pathRawObj.hasParentDir(pathObj)) {
            return null;
        }
        return pathRawObj.getParentDir(pathObj);
    }

    /**
     * Maps a path under another configured root to the same relative place under the WebDAV root;
     * null when no root contains it.
     */
    public static String getPathForWebdavIfPossible(String path) {
        if(path == null) {
            return null;
        }
        PublicFilesSetting webdavSetting = getWebdavSetting();
        if (webdavSetting == null) {
            return null;
        }
        PathUtils.PathObject pathObj = new PathUtils.PathObject();
        pathObj.setUri(path);

        PathUtils.PathObject webdavPathObj = new PathUtils.PathObject();
        webdavPathObj.setUri(webdavSetting.rootPath);

        // Если это внутренний путь webDava,
        // то возвращается исходный путь с прямыми слешами
        if(pathObj.domain.equals(webdavPathObj.domain) && (pathObj.equals(webdavPathObj) || pathObj.hasParentDir(webdavPathObj))) {
            return path.replace("\\", "/");
        }

        if (filesSettings == null || filesSettings.size() == 0) {
            return null;
        }

        ArrayList<String> pathRawList = null;
        for (int i = 0; i < filesSettings.size(); i++) {
            PublicFilesSetting check = filesSettings.get(i);
            // Skips the WebDAV entry itself; equals is not overridden, so this is an identity
            // check. The first root that contains the path wins.
            if(check == null || check.equals(webdavSetting)) {
                continue;
            }
            pathRawList = PublicFilesSettings.getPathItemsForSetting(pathObj, check);
            if(pathRawList != null) {
                break;
            }
        }

        String webdavPathResult = null;
        if (pathRawList != null) {

            // Example: WebDAV domain D without a trailing slash, slash /, root items [dav] and
            // relative items [docs, a.txt] give D/dav/docs/a.txt/, since the slash follows every
            // part, including the last.
            webdavPathResult = webdavPathObj.domain;
            if(!PathUtils.endsWithAnySlash(webdavPathResult)) {
                webdavPathResult = String.format("%s%s", webdavPathResult, webdavPathObj.slash);
            }
            for(int j = 0; j < webdavPathObj.getPathItemsCount(); j++) {
                webdavPathResult = String.format("%s%s%s", webdavPathResult, webdavPathObj.pathItems.get(j), webdavPathObj.slash);
            }
            for (int k = 0; k < pathRawList.size(); k++) {
                String currentPart = pathRawList.get(k);
                webdavPathResult = String.format("%s%s%s", webdavPathResult, currentPart, webdavPathObj.slash);
            }
        }
        return webdavPathResult;
    }
}
