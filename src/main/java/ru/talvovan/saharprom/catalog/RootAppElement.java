/*
 * Holds one lazily resolved root element of the app and two shared sets attached to it: inner
 * sections and fired users. getRootAppElement resolves the root from the id NClient last reported
 * and caches it until reinit clears it. The fill methods rebuild each set from a server string.
 * Sections are parsed by Container and then parented to the root or detached from it. Fired users
 * come from a JSON array whose positive user_guid values become catalog 2 elements. Both fill
 * methods clear and refill the existing set objects under a lock on that set, while reinit
 * replaces the objects outright.
 */
package ru.talvovan.saharprom.catalog;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class RootAppElement {

    /**
     * Shared static sets; the fill methods change them in place, so any reference taken earlier
     * stays valid until reinit swaps in new objects.
     */
    public static HashSet<Element> rootAppInnerSections = new HashSet<Element>();
    public static HashSet<Element> rootAppInnerFiredUsers = new HashSet<Element>();
    /**
     * Cache for getRootAppElement; while it is null the lookup is repeated on every call until an
     * id with both parts non-negative arrives.
     */
    public static Element rootAppElement = null;

    /**
     * After this, the next getRootAppElement call resolves the root from NClient again.
     */
    public static void reinit() {
        rootAppInnerSections = new HashSet<Element>();
        rootAppInnerFiredUsers = new HashSet<Element>();
        rootAppElement = null;
    }

    public static Element getRootAppElement() {
        if (rootAppElement == null) {
            // The id is split into serial and numeric parts; if either part is negative no root is
            // known and the cache stays null.
            RVS.ID rvs_id = Element.getIdsFromTalvovanId(NClient.getLastRootElementMinitel());
            if (rvs_id.serID >= 0 && rvs_id.numID >= 0) {
                rootAppElement = Container.ensureElementByID(rvs_id.numID, rvs_id.serID);
            }
        }

        return rootAppElement;
    }

    public static boolean isRootAppElementOrg() {
        Element element = getRootAppElement();
        if (element == null) {
            return false;
        }
        // Catalog 1 elements count as organisations outright; others need an is_company content
        // tag equal to "true" in any case. For example "TRUE" passes, while a missing tag yields
        // "" and fails.
        if (element.getCatId() == 1) {
            return true;
        }
        String is_company = element.getTagValueFromContent("is_company", "");
        is_company = is_company.toLowerCase();
        return is_company.equals("true");
    }

    public static boolean isElementRootAppElement(Element element) {
        if (element == null) {
            return false;
        }

        // Even an element equal to the cached root is rejected when MarketAppInfo reports that the
        // app has no root element.
        if (!MarketAppInfo.isAppWithRootElement()) {
            return false;
        }

        return element.equals(RootAppElement.getRootAppElement());
    }

    public static String getRootAppElementName() {
        Element element = getRootAppElement();
        if (element != null) {
            return element.getViewName();
        }
        return null;
    }

    public static void fillRootAppInnerSectionsFromString(String str) {
        HashSet<Element> new_set = new HashSet<Element>();
        // current_set is the live field itself, not a copy, so the removals below change
        // rootAppInnerSections directly before the lock is taken.
        HashSet<Element> current_set = rootAppInnerSections;
        // A null or blank string leaves new_set empty, which detaches every current section from
        // the root.
        if (str != null && str.trim().length() > 0) {
            Container.ensureElementsFillFromStr(new_set, str, 4);
        }
        for (Element element : new_set) {
            // remove returns false only for an element that was not already present, so only new
            // sections get setParent. For example, with old {A,B} and new {B,C}, C is parented, B
            // is kept, and A stays in current_set.
            if (!current_set.remove(element)) {
                //---- это новый, но установим с родителем тоже
                element.setParent(RootAppElement.getRootAppElement(), true);
            }
        }
        // Elements still left in current_set are no longer listed and are detached from the root;
        // this is skipped when no root resolves.
        for (Element element : current_set) {
            if (RootAppElement.getRootAppElement() != null) {
                RootAppElement.getRootAppElement().removeChild(element);
            }
        }
        synchronized (rootAppInnerSections) {
            rootAppInnerSections.clear();
            rootAppInnerSections.addAll(new_set);
        }
    }

    public static void fillRootAppInnerFiredUsersFromString(String str) {
        // Null and blank input both end with the set emptied and nothing parsed.
        if (str == null) {
            synchronized (rootAppInnerFiredUsers) {
                rootAppInnerFiredUsers.clear();
            }
            return;
        }
        if (str.trim().length() == 0) {
            synchronized (rootAppInnerFiredUsers) {
                rootAppInnerFiredUsers.clear();
            }
            return;
        }

        HashSet<Element> new_set = null;
        try {
            JSONArray arr = JsonEx.getJsonArrayFromStr(str);
            if (arr != null) {
                for (int idx_obj = 0; idx_obj < arr.length(); idx_obj++) {
                    JSONObject obj = arr.getJSONObject(idx_obj);
                    if (obj != null) {
                        // A missing user_guid defaults to -1000, so objects without a positive id
                        // are skipped.
                        int owner_guid = JsonEx.getInt(obj, "user_guid", -1000);
                        if (owner_guid > 0) {
                            Element element = Container.ensureElementByID(owner_guid, 2);
                            if (element != null) {
                                // new_set is created lazily and stays null if no valid element is
                                // found.
                                if (new_set == null) {
                                    new_set = new HashSet<Element>();
                                }
                                new_set.add(element);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A parse failure is only logged; elements collected before it are still stored by the
            // finally block.
            RVSLog.logExceptStackTrace(ex);
        } finally {
            // The finally block runs on success and on failure alike, so the set is always cleared
            // and then filled with whatever was collected, possibly nothing.
            synchronized (rootAppInnerFiredUsers) {
                rootAppInnerFiredUsers.clear();
                if (new_set != null) {
                    rootAppInnerFiredUsers.addAll(new_set);
                }
            }
        }
    }
}
