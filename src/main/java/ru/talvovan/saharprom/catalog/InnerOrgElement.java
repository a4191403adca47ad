/*
 * Holds static state for the inner organisation: its element, its sections and its fired users,
 * each filled from strings. The org element is resolved on demand from NClient's last inner org id
 * and cached until reinit. fillInnerOrgSectionsFromString compares the new sections with the
 * current set, attaching new ones to the org element and detaching vanished ones, before replacing
 * the set contents. MyOrgElements reads the sections and fired users when it builds its set.
 */
package ru.talvovan.saharprom.catalog;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class InnerOrgElement {
    public static HashSet<Element> innerOrgSections = new HashSet<Element>();
    public static HashSet<Element> innerOrgFiredUsers = new HashSet<Element>();
    public static Element innerOrgElement = null;

    /**
     * Resets all three fields, so the org element is resolved again on its next use.
     */
    public static void reinit() {
        innerOrgSections = new HashSet<Element>();
        innerOrgFiredUsers = new HashSet<Element>();
        innerOrgElement = null;
    }

    /**
     * Example: current {A, B} and new {B, C}. B is taken out of the old set and skipped, C gets
     * the org element as parent, A is removed from its children, and the set ends as {B, C}. Null
     * or blank input gives an empty new set, which detaches every current section.
     */
    public static void fillInnerOrgSectionsFromString(String inner_ids) {
        HashSet<Element> newInnerSections = new HashSet<Element>();

        // This is the same object as innerOrgSections, so the removes below shrink the live set
        // until it is cleared and refilled.
        HashSet<Element> oldInnerSections = innerOrgSections;

        if (inner_ids != null && inner_ids.trim().length() > 0) {
            Container.ensureElementsFillFromStr(newInnerSections, inner_ids, 4);
        }

        // новые, которых не было
        for (Element elem : newInnerSections) {
            if (oldInnerSections.remove(elem)) {
                continue;
            } else {
                // прицепляем к innerElement
                elem.setParent(getInnerOrgElement(), true);
            }
        }

        // старые, которые пропали
        for (Element elem : oldInnerSections) {
            Element parent = getInnerOrgElement();
            if (parent != null) {
                parent.removeChild(elem);
            }
        }

        // присваиваем новые
        synchronized (innerOrgSections) {
            innerOrgSections.clear();
            innerOrgSections.addAll(newInnerSections);
        }
    }

    /**
     * Input is a JSON array of objects. Each user_guid above zero is resolved to an element and
     * kept, and a missing key reads as -1000 and is skipped. Example:
     * [{"user_guid":5},{"user_guid":0}] keeps only user 5. The finally block replaces the set even
     * after a parse error, using whatever was collected before it. Null or blank input just clears
     * the set.
     */
    public static void fillInnerOrgFiredUsersFromString(String uids) {
        if (uids != null && uids.trim().length() != 0) {
            HashSet<Element> newInnerFiredUsers = null;
            try {
                JSONArray uarr = JsonEx.getJsonArrayFromStr(uids);
                if (uarr != null) {
                    for (int i = 0; i < uarr.length(); i++) {
                        JSONObject jobj = uarr.getJSONObject(i);
                        if (jobj != null) {
                            int userID = JsonEx.getInt(jobj, "user_guid", -1000);
                            if (userID > 0) {
                                Element elem = Container.ensureElementByID(userID, 2);
                                if (elem != null) {
                                    if (newInnerFiredUsers == null) {
                                        newInnerFiredUsers = new HashSet<Element>();
                                    }
                                    newInnerFiredUsers.add(elem);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
            } finally {
                synchronized(innerOrgFiredUsers) {
                    innerOrgFiredUsers.clear(); if (newInnerFiredUsers != null) innerOrgFiredUsers.addAll(newInnerFiredUsers);
                }
            }
        } else {
            synchronized(innerOrgFiredUsers) {
                innerOrgFiredUsers.clear();
            }
        }
    }

    /**
     * Resolved only while the cached field is null. A null result, from an empty stored id or a
     * negative id part, is not cached, so the next call tries again.
     */
    public static Element getInnerOrgElement() {
        if (innerOrgElement == null) {
            if (!StringEx.isStringEmpty(NClient.getLastInnerOrg())) {
                RVS.ID pids = Element.getIdsFromTalvovanId( NClient.getLastInnerOrg() );
                if (pids.serID >= 0 && pids.numID >= 0) {
                    innerOrgElement = Container.ensureElementByID(pids.numID, pids.serID);
                } else {
                    innerOrgElement = null;
                }
            }
        }

        return innerOrgElement;
    }

    /**
     * Counts as an organisation when its catalog id is 1 or its is_company tag equals "true"
     * ignoring case; false when no element resolves.
     */
    public static boolean innerOrgElementIsOrg() {
        Element elem = getInnerOrgElement();
        if (elem == null) return false;
        if (elem.getCatId() == 1) return true;

        String sCheck = elem.getTagValueFromContent("is_company", "").toLowerCase();
        if (sCheck.equals("true")) return true;

        return false;
    }

    /**
     * Returns -1 when the element cannot be resolved.
     */
    public static int getInnerOrgElementId() {
        Element elem = getInnerOrgElement();
        if (elem != null) {
            return elem.getId();
        }
        return -1;
    }

    /**
     * Compares with the inner org element only when MarketAppInfo.isRVSCenterOneOrg() holds;
     * otherwise every element gives false.
     */
    public static boolean isElementInnerOrg(Element elem) {
        if (elem == null)
            return false;
        if (MarketAppInfo.isRVSCenterOneOrg()) {
            return elem.equals(getInnerOrgElement());
        } else {
            return false;
        }
    }

}
