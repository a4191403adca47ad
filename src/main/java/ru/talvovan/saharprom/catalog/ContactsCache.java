/*
 * Keeps a snapshot of contact groups and their member users, built from the catalog with id -1,
 * for access by group and user index. reloadContacts drops hidden groups, sorts groups by priority
 * and each group's children by name, then swaps the new group list and maps in under a lock and
 * rebuilds the filtered map. When a filter is set, index and count lookups read the filtered map
 * instead of the full one. Single-element updates patch the filtered lists in place. Group
 * elements are the keys of both maps, so lookups go by the Element object itself.
 */
package ru.talvovan.saharprom.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

public class ContactsCache {

    /**
     * Predicate that decides whether a user stays in the filtered map; installed through
     * setFilteredByOnlineStatus.
     */
    public static abstract class Filter {

        public abstract boolean checkElement(Element elem);
    }

    /**
     * Keeps only User elements that report being online; null and every non-User element, groups
     * included, are rejected.
     */
    public static class onlineStatusFilter extends Filter {
        @Override
        public boolean checkElement(Element elem) {
            if (elem == null) return false;
            if (elem instanceof User) {
                return ((User) elem).isOnline();
            }
            return false;
        }
    }

    /**
     * Visible groups in priority order after hiding; reloadContacts replaces this list rather than
     * changing it.
     */
    private ArrayList<Element> contactGroups = new ArrayList<Element>();
    /**
     * Maps each group to its name-sorted children, or to null when the group has no children.
     */
    private HashMap<Element, ArrayList<Element>> contactGroupsAndUsers = new HashMap<Element, ArrayList<Element>>();
    /**
     * Has the same keys as the full map, with children reduced by currentFilter; a group with no
     * passing users maps to an empty list, not null. Reset to empty when there is no filter.
     */
    private HashMap<Element, ArrayList<Element>> filteredContactGroupsAndUsers = new HashMap<Element, ArrayList<Element>>();
    /**
     * null means no filtering, and getContactGroupsAndUsers then serves the full map.
     */
    private Filter currentFilter = null;

    public boolean filteredByOnlineStatus = false;
    /**
     * Lock guarding the swaps of the three collections; created on first use.
     */
    private Object syncObject = null;

    private Object getSyncObject() {
        if (syncObject == null) {
            syncObject = new Object();
        }
        return syncObject;
    }

    /**
     * A group is hidden when it is null, marked deleted, or has id 0, checked in that order so
     * null never reaches isDeleted. Each case logs its reason to both logs before returning true.
     */
    public static boolean groupMustBeHidden(Element grp) {
        if (grp == null) {
            RVS.logForDevelopment("CONTACTS_CHECK","group null");
            RVSLog.logDebug("CONTACTS", "group null");
            return true;
        }
        if (grp.isDeleted()) {
            RVS.logForDevelopment("CONTACTS_CHECK", grp.toString() + " is deleted");
            RVSLog.logDebug("CONTACTS", grp.toString() + " is deleted");
            return true;
        }
        if (grp.getId() == 0) {
            RVS.logForDevelopment("CONTACTS_CHECK", grp.toString() + " id=0");
            RVSLog.logDebug("CONTACTS", grp.toString() + " id=0");
            return true;
        }
        return false;
    }

    /**
     * Null or empty text is dropped so blank messages are not logged.
     */
    public void logDevelopmentMessage(String text) {
        if (text == null || text.length() == 0) return;
        RVS.logForDevelopment("CONTACTS_CHECK",text);
    }

    /**
     * Returns the live list, not a copy; a later reload assigns a new list, so a caller holding
     * this one keeps the old groups.
     */
    public ArrayList<Element> getCurrentVisibleGroups() {
        return contactGroups;
    }

    /**
     * Builds fresh collections without holding the lock, then publishes them together. addTag is
     * used only in the log line.
     */
    public void reloadContacts(String addTag) {
        ArrayList<Element> newGroups = new ArrayList<Element>();
        HashMap<Element, ArrayList<Element>> newGrpUsers = new HashMap<Element, ArrayList<Element>>();
        HashMap<Element, ArrayList<Element>> newFilteredGrpUsers = new HashMap<Element, ArrayList<Element>>();

        Catalog cat = Container.ensureCatalogByID(-1);

        RVS.logForDevelopment("CONTACTS_CHECK", "reloadContacts" + StringEx.strDef(addTag, "(null)"));

        // Hidden groups are removed through the iterator, so the list can shrink safely while it
        // is walked.
        cat.fillElements(newGroups);
        Iterator<Element> it = newGroups.iterator();
        if (it != null) {
            while (it.hasNext()) {
                Element elem = it.next();
                if (groupMustBeHidden(elem)) {
                    // elem can be null here because groupMustBeHidden returns true for null, so it
                    // is checked before logging.
                    if (elem != null) {
                        logDevelopmentMessage(String.format("remove group %d:%d %s", elem.getCatId(), elem.getId(), elem.getName()));
                    }
                    it.remove();
                    continue;
                }
                // The group with id 1 gets a fixed display name, overwriting the name the catalog
                // holds.
                if (elem.getId() == 1) {
                    elem.setName("Прочие контакты");
                }
            }
        }
        // This priority order fixes the group indexes that getContactGroup and the other index
        // lookups use.
        Collections.sort(newGroups, Element.getCompareByPriorityID());

        // заполняем мап с группами и контактами
        for (Element group : newGroups) {
            if (group == null) continue ;
            if (group.getChildCount() > 0) {
                logDevelopmentMessage(String.format("add group %d:%d %s", group.getCatId(), group.getId(), group.getName()));

                // Children are copied into a new list, so sorting by name does not reorder the
                // element's own child collection.
                ArrayList<Element> chlds = new ArrayList<Element>(group.getChilds());
                Collections.sort(chlds, new Catalog.NameComparator());
                newGrpUsers.put(group, chlds);
                for (int i=0; i < chlds.size(); i++) {
                    logDevelopmentMessage(String.format("--> user=%d %s", chlds.get(i).getId(), chlds.get(i).getName()));
                }
            } else {
                // A null value marks a group without children; the count and user lookups treat it
                // as zero users.
                newGrpUsers.put(group, null);
            }
        }

        // All three fields are swapped together so readers under the lock see one consistent set;
        // the filtered map starts empty and is filled by the next call.
        synchronized (getSyncObject()) {
            contactGroups = newGroups;
            contactGroupsAndUsers = newGrpUsers;
            filteredContactGroupsAndUsers = newFilteredGrpUsers;
        }

        // Rebuilds the filtered map from the new full map when a filter is set, or leaves it empty
        // otherwise.
        updateFromFilterChanged();
    }

    public int getContactsGroupCount() {
        return contactGroups.size();
    }

    /**
     * An index out of range, negative included, gives null instead of throwing.
     */
    public Element getContactGroup(int idx) {
        Element res = null;
        if (idx >= 0 && idx < contactGroups.size()) {
            res = contactGroups.get(idx);
        }
        return res;
    }

    /**
     * Example: group 0 has children [a, b] and the online filter is on with only b online; uIdx 0
     * gives b with the filter and a without it. Returns null when either index is out of range or
     * the group maps to null.
     */
    public Element getContactUser(int gIdx, int uIdx) {
        Element gElem = getContactGroup(gIdx);
        if (gElem == null) return null;

        HashMap<Element, ArrayList<Element>> alUsers = getContactGroupsAndUsers();
        if (alUsers == null) return null;

        ArrayList<Element> childs = alUsers.get(gElem);
        if (childs != null && uIdx >= 0 && uIdx < childs.size()) {
            return childs.get(uIdx);
        }

        return null;
    }

    /**
     * Uses the same filtered or full map as getContactUser, so this count matches the valid user
     * indexes.
     */
    public int getChildCountInContactGroup(int gIdx) {
        Element gElem = getContactGroup(gIdx);
        if (gElem == null) return 0;

        HashMap<Element, ArrayList<Element>> alUsers = getContactGroupsAndUsers();
        if (alUsers == null) return 0;

        ArrayList<Element> childs = alUsers.get(gElem);
        if (childs != null) {
            return childs.size();
        }

        return 0;
    }

    /**
     * Same as the index version but takes the group element directly; an element that is not a key
     * counts as zero.
     */
    public int getChildCountInContactGroupByElem(Element gElem) {
        if (gElem == null) return 0;

        HashMap<Element, ArrayList<Element>> alUsers = getContactGroupsAndUsers();
        if (alUsers == null) return 0;

        ArrayList<Element> childs = alUsers.get(gElem);
        if (childs != null) {
            return childs.size();
        }

        return 0;
    }

    /**
     * Chooses the map by currentFilter alone and returns the live map, not a copy.
     */
    public HashMap<Element, ArrayList<Element>> getContactGroupsAndUsers() {
        if (currentFilter != null) {
            return filteredContactGroupsAndUsers;
        }
        return contactGroupsAndUsers;
    }

    public ArrayList<Element> getContactGroups() {
        return contactGroups;
    }

    /**
     * Collects users from the full map whatever the filter. A HashSet removes users that sit in
     * several groups, so the result has no particular order. Returns null, not an empty list, when
     * no group has users.
     */
    public ArrayList<Element> getContactUsers() {
        HashSet<Element> resSet = null;
        if (contactGroupsAndUsers != null) {
            for (Map.Entry<Element, ArrayList<Element>> gr2chld : contactGroupsAndUsers.entrySet()) {
                if (gr2chld == null) continue;
                ArrayList<Element> alChld = gr2chld.getValue();
                if (alChld == null || alChld.size() <= 0) continue;
                if (resSet == null) {
                    resSet = new HashSet<Element>();
                }
                resSet.addAll(alChld);
            }
        }

        ArrayList<Element> res = null;
        if (resSet != null && resSet.size() > 0) {
            res = new ArrayList<Element>();
            res.addAll(resSet);
        }

        return res;
    }

    /**
     * Without a filter the filtered map is reset to empty. Otherwise the full map is copied under
     * the lock, filtered outside it, and the result swapped in, so checkElement runs without
     * holding the lock. Example: G → [a online, b offline] becomes G → [a].
     */
    public void updateFromFilterChanged() {
        HashMap<Element, ArrayList<Element>> newFiltered = new HashMap<Element, ArrayList<Element>>();

        if (currentFilter == null) {
            synchronized (getSyncObject()) {
                filteredContactGroupsAndUsers = newFiltered;
            }
            return;
        }

        HashMap<Element, ArrayList<Element>> oldGrUsers = new HashMap<Element, ArrayList<Element>>();

        synchronized(getSyncObject()) {
            oldGrUsers.putAll(contactGroupsAndUsers);
        }

        for (Map.Entry<Element, ArrayList<Element>> entry : oldGrUsers.entrySet()) {
            Element elemGrp = entry.getKey();
            ArrayList<Element> newUsers = new ArrayList<Element>();

            // Null or empty children still produce an entry with an empty list, so every group
            // keeps its key in the filtered map.
            if (entry.getValue() != null && entry.getValue().size() > 0){
                for(Element elem : entry.getValue()) {
                    if (currentFilter.checkElement(elem)) {
                        newUsers.add(elem);
                    }
                }
            }
            newFiltered.put(elemGrp, newUsers);
        }

        synchronized(getSyncObject()) {
            filteredContactGroupsAndUsers = newFiltered;
        }
    }

    /**
     * Re-applies the filter to one changed element, using its first parent for argument -1 as the
     * group, and adds it to or removes it from that group's filtered list in place. The group is
     * reported in changedElements only when the list actually changed. Groups absent from the
     * filtered map are left alone, and nothing happens without a filter.
     */
    public void updateFromFilterChangedForElement(Element elem, Collection<Element> changedElements) {
        if (currentFilter == null || elem == null) return ;

        boolean checkSuccess = currentFilter.checkElement(elem);
        Element grElem = elem.getFirstParent(-1);
        if (grElem == null) return ;

        boolean added = false;

        ArrayList<Element> alElements = filteredContactGroupsAndUsers.get(grElem);
        if (alElements != null) {
            if (checkSuccess) {
                // The contains check keeps the list free of duplicates when the same element is
                // reported as changed twice.
                if (!alElements.contains(elem)) {
                    alElements.add(elem);
                    added = true;
                }
            } else {
                if (alElements.remove(elem)) {
                    added = true;
                }
            }
        }

        if (added && changedElements != null) {
            changedElements.add(grElem);
        }

    }

    /**
     * Entries that are not Elements are skipped. A group is added to changedGroups once per
     * changed member, so any repeats depend on the collection type passed in.
     */
    public void updateFromFilterChangedForElements(Collection<Object> changedElements, Collection<Element> changedGroups) {
        if (changedElements == null || changedElements.size() == 0) return ;

        for (Object obj : changedElements) {
            if (obj instanceof Element) {
                Element elem = (Element)obj;
                updateFromFilterChangedForElement(elem, changedGroups);
            }
        }
    }

    /**
     * True only when the current filter is an online-status filter.
     */
    public boolean getFilteredByOnlineStatus() {
        if (currentFilter instanceof onlineStatusFilter) {
            return true;
        }

        return false;
    }

    /**
     * Returns false and changes nothing when the state already matches. Otherwise it sets or
     * clears the filter, rebuilds the filtered map and returns true.
     */
    public boolean setFilteredByOnlineStatus(boolean filtered) {
        if (getFilteredByOnlineStatus() == filtered) return false;

        if (filtered) {
            currentFilter = new onlineStatusFilter();
        } else {
            currentFilter = null;
        }

        updateFromFilterChanged();
        return true;
    }

    /**
     * Walks the catalog with the same hiding and priority sort as reloadContacts and logs each
     * group with its children. It changes no cache and skips the renaming and the name sorting.
     */
    public static void logAllContactGroups() {
        RVS.logForDevelopment("CONTACTS_CHECK", "logAllContactGroups started");
        ArrayList<Element> groups = new ArrayList<Element>();

        Catalog cat = Container.ensureCatalogByID(-1);
        // A null catalog is logged and nothing more is listed.
        if (cat == null) {
            RVS.logForDevelopment("CONTACTS_CHECK", "!groupcatalog null!");
            return;
        }
        cat.fillElements(groups);
        Iterator<Element> it = groups.iterator();
        if (it != null) {
            while (it.hasNext()) {
                Element elem = it.next();
                if (groupMustBeHidden(elem)) {
                    if (elem != null) {
                        RVS.logForDevelopment("CONTACTS_CHECK",  String.format("remove group %d:%d %s", elem.getCatId(), elem.getId(), elem.getName()));
                    }
                    it.remove();
                }
            }
        }
        Collections.sort(groups, Element.getCompareByPriorityID());

        for (int i=0; i < groups.size(); i++) {
            Element elem = groups.get(i);
            RVS.logForDevelopment("CONTACTS_CHECK",  "group " + elem.toString() + " -->");

            // Children are logged in the element's own order, not the name order that
            // reloadContacts uses.
            Iterator<Element> ittt = elem.getChilds().iterator();
            while (ittt.hasNext()) {
                RVS.logForDevelopment("CONTACTS_CHECK",  "  > " + ittt.next().toString());
            }

            RVS.logForDevelopment("CONTACTS_CHECK", "<--");
        }
        RVS.logForDevelopment("CONTACTS_CHECK", "logAllContactGroups ended");
    }
}
