/*
 * Maps hierarchy ids to display captions, read as XML from the REALTY_URLS system element in DB
 * and cached in a static map. Each call to getHierarchyCaptionById first calls
 * reloadOrgHierarchyTypeCaptionsIfNeeded. That method reparses only when the element's
 * last-modified date has grown since the previous load.
 */
package ru.talvovan.saharprom.utils;

import java.util.HashMap;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;

public class OrgHierarchyHelper {

    private static final String HIERARCHY_TYPES_TAG = "hierarchy_types";
    private static HashMap<String, String> hierarchyTypeCaptions;

    /**
     * Holds the element's date at the last load attempt, and the starting value of -1 forces the
     * first call to load.
     */
    private static int lastDateModify = -1;

    private static Object syncObject;

    public static Object getSyncObject() {
        if (syncObject == null)
            syncObject = new Object();
        return syncObject;
    }

    public static void reloadOrgHierarchyTypeCaptionsIfNeeded() {

        int dateModify = DB.getSystemElementLastDate("REALTY_URLS");

        boolean doReloading = false;
        // A stored date of 0 or less always reloads. For example, -1 at start reloads, after
        // storing 500 a date of 500 skips, and 600 reloads. If DB keeps reporting 0 or less, every
        // call reparses.
        if (lastDateModify <= 0)
            doReloading = true;
        else
            doReloading = dateModify > lastDateModify;

        if (!doReloading)
            return;

        try {
            HashMap<String, String> newHierarchyTypeCaptions = null;

            // The last argument is a built-in list of five entries with ids 1 to 5, passed as the
            // default value.
            String xml = DB.getSystemElementTagValue("REALTY_URLS", HIERARCHY_TYPES_TAG, 
                    "<hierarchy name=\"Руководитель\" id=\"1\" />" +
                    "<hierarchy name=\"Заместитель руководителя\" id=\"2\" />" +
                    "<hierarchy name=\"Старший специалист\" id=\"3\" />" +
                    "<hierarchy name=\"Специалист\" id=\"4\" />" + 
                    "<hierarchy name=\"Младший специалист\" id=\"5\" />");

            SimpleXML simpleXML = new SimpleXML(xml);

            while (simpleXML.next()) {

                String tag = simpleXML.getCurrTag();
                if (tag == null || !tag.equals("hierarchy"))
                    continue;

                String id = simpleXML.getAttrValue("id", "");
                String caption = simpleXML.getAttrValue("name", "");

                if (StringEx.isStringEmpty(id) || StringEx.isStringEmpty(caption))
                    continue;

                if (newHierarchyTypeCaptions == null)
                    newHierarchyTypeCaptions = new HashMap<String, String>();

                // A repeated id keeps the caption seen last. If no valid entry is found, the map
                // stays null and lookups return null.
                newHierarchyTypeCaptions.put(id, caption);
            }

            // The new map is fully built before it replaces the old one, so it is never exposed
            // half-filled.
            synchronized (getSyncObject()) {
                hierarchyTypeCaptions = newHierarchyTypeCaptions;
            }

        } finally {
            // Runs even when parsing throws, so a failed load is not retried until the date grows
            // again.
            lastDateModify = dateModify;
        }
    }

    public static String getHierarchyCaptionById(String hierarchyId) {
        if (StringEx.isStringEmpty(hierarchyId))
            return null;

        reloadOrgHierarchyTypeCaptionsIfNeeded();

        if (hierarchyTypeCaptions == null || hierarchyTypeCaptions.size() == 0)
            return null;

        return hierarchyTypeCaptions.get(hierarchyId);
    }
}
