/*
 * Keeps the user's channel order in memory and in DB.PARAMS. init loads the stored keys, and
 * uiStoreOrderOfForums replaces them with the order on screen. setCustomOrderPriorityToForums
 * turns the keys into Element.priority values, which ForumsCustomOrderComparator sorts after
 * putting pinned channels first. Every access to the list holds its lock.
 */
package ru.talvovan.saharprom.subscr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Порядок каналов, заданный пользователем: список "cat:id;" в DB.PARAMS. Приоритет канала из
 * списка = индекс - размер списка (отрицательный, раньше остальных), остальные - по id.
 */
public class ForumCustomOrderInfo {
    private static final String ORDER_PARAM = "FORUMS_CUSTOM_ORDER";
    private static final List<String> currentOrder = new ArrayList<String>();

    public static void init() {
        synchronized (currentOrder) {
            currentOrder.clear();
            // Without a database the list stays empty, so every channel falls back to its id as
            // priority.
            if (!DB.dbExists())
                return;
            StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(DB.PARAMS.get(ORDER_PARAM, ""));
            while (!sp.eof()) {
                // Empty pieces are skipped. "9:5;;9:7;" gives the two keys "9:5" and "9:7".
                String s = sp.cutBefore(";");
                if (s.length() > 0)
                    currentOrder.add(s);
            }
        }
    }

    private static String key(Element el) {
        // A key holds both the catalog and the id, so channels with the same id in different
        // catalogs stay apart.
        return String.format("%d:%d", el.getCatId(), el.getId());
    }

    public static void setCustomOrderPriorityToForums(ArrayList<Element> forums) {
        if (forums == null)
            return;
        synchronized (currentOrder) {
            for (Element el : forums) {
                if (el == null)
                    continue;
                int idx = currentOrder.indexOf(key(el));
                // With three stored keys, the channel at index 0 gets -3 and the one at index 2
                // gets -1. An unlisted channel with id 42 gets 42, so every listed channel sorts
                // before unlisted ones with positive ids.
                el.priority = idx < 0 ? el.getId() : idx - currentOrder.size();
            }
        }
    }

    /** Запоминает показанный порядок; пустой список не затирает сохранённый. */
    public static void uiStoreOrderOfForums(ArrayList<Element> forums) {
        if (forums == null || forums.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        synchronized (currentOrder) {
            // The list is rebuilt from the shown channels only. A channel missing from that list
            // loses its stored place.
            currentOrder.clear();
            for (Element el : forums) {
                if (el == null)
                    continue;
                String k = key(el);
                currentOrder.add(k);
                sb.append(k).append(';');
            }
        }
        // The new order is written after the lock is released. The memory copy already matches, so
        // readers see the new order before it is saved.
        DB.PARAMS.store(ORDER_PARAM, sb.toString());
    }

    /** Закреплённые каналы впереди, затем по приоритету пользовательского порядка. */
    public static class ForumsCustomOrderComparator implements Comparator<Element> {
        @Override
        public int compare(Element lhs, Element rhs) {
            boolean lp = ForumInfo.getIsForumPinned(lhs);
            boolean rp = ForumInfo.getIsForumPinned(rhs);
            if (lp != rp)
                return lp ? -1 : 1;
            // Pinned channels among themselves are also ordered by priority.
            return Integer.compare(lhs.priority, rhs.priority);
        }
    }
}
