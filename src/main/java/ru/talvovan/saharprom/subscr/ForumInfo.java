/*
 * Holds process-wide channel state in static fields: unread and important counts, the last message
 * of each channel, the pinned set, and the permitted old channels of catalog 9. init resets all of
 * it and reloads the pinned set from DB.PARAMS. Each map and set is read and written under its own
 * lock, while the total counters are plain fields without one. Pin changes are saved at once and
 * announced through an RVSHandler message, and actualizePermitted announces a new permitted list
 * the same way.
 */
package ru.talvovan.saharprom.subscr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * Сведения о каналах (форумах) для списков: число непрочитанных и важных сообщений (заполняет
 * ForumSubscr), последнее сообщение, закрепление (хранится локально в DB.PARAMS).
 */
public class ForumInfo {
    public static final String TAG = "ForumInfo";
    private static final String PINNED_PARAM = "FORUMS_PINNED";

    public static final HashMap<Element, Integer> mapNewCount = new HashMap<Element, Integer>();
    public static final HashMap<Element, Integer> mapNewImportantCount = new HashMap<Element, Integer>();
    public static final HashMap<Element, Long> mapNewImportantLastTimes = new HashMap<Element, Long>();

    /**
     * ForumSubscr fills these totals. They are written and read without a lock.
     */
    public static int totalCountOfNewMsgsInVisibleForums = 0;
    public static int totalCountOfVisibleForumsWithNewMsgs = 0;
    public static int totalCountOfImportantMsgsInVisibleForums = 0;
    public static int totalCountOfVisibleForumsWithImportantMsgs = 0;

    /** Каналы каталога 9 (старые, RVS), доступные пользователю; null - ещё не известны. */
    public static Collection<Element> oldPermittedForumsFromRVS = null;

    /** Последнее сообщение канала. */
    public static class LastMessage {
        public int serId = 0;
        public int numId = 0;
        public String text = "";
        public long date = 0;
    }

    private static final HashMap<Element, LastMessage> lastMessages = new HashMap<Element, LastMessage>();
    private static final HashSet<Element> pinnedForums = new HashSet<Element>();

    public static void init() {
        synchronized (mapNewCount) {
            mapNewCount.clear();
        }
        synchronized (mapNewImportantCount) {
            mapNewImportantCount.clear();
        }
        synchronized (mapNewImportantLastTimes) {
            mapNewImportantLastTimes.clear();
        }
        synchronized (lastMessages) {
            lastMessages.clear();
        }
        totalCountOfNewMsgsInVisibleForums = 0;
        totalCountOfVisibleForumsWithNewMsgs = 0;
        totalCountOfImportantMsgsInVisibleForums = 0;
        totalCountOfVisibleForumsWithImportantMsgs = 0;
        // A null list means it is not known yet. Until actualizePermitted runs,
        // isForumForElementVisible treats every catalog 9 channel as visible.
        oldPermittedForumsFromRVS = null;
        // The pinned set is the only state reloaded from storage. Counts and last messages stay
        // empty until they are filled again.
        loadPinned();
    }

    /**
     * Канал виден пользователю: элемент существует, а для старых каналов (каталог 9) - входит в
     * список разрешённых, если он уже известен.
     */
    public static boolean isForumForElementVisible(Element el) {
        if (el == null || el.isDeleted())
            return false;
        if (el.getCatId() == Catalog.FORUMS_ID) {
            // The field is copied to a local first, so a replacement from actualizePermitted
            // cannot land between the null check and contains.
            Collection<Element> permitted = oldPermittedForumsFromRVS;
            return permitted == null || permitted.contains(el);
        }
        return true;
    }

    public static int getNewCount(Element el) {
        return getNewCount(el, false);
    }

    /** onlyIfVisible - для невидимого канала 0. */
    public static int getNewCount(Element el, boolean onlyIfVisible) {
        if (el == null || (onlyIfVisible && !isForumForElementVisible(el)))
            return 0;
        synchronized (mapNewCount) {
            // The 0 passed to NConst.safeInt is the result for a channel that has no entry.
            return NConst.safeInt(mapNewCount.get(el), 0);
        }
    }

    public static int getNewImportantCount(Element el) {
        return getNewImportantCount(el, false);
    }

    public static int getNewImportantCount(Element el, boolean onlyIfVisible) {
        if (el == null || (onlyIfVisible && !isForumForElementVisible(el)))
            return 0;
        synchronized (mapNewImportantCount) {
            return NConst.safeInt(mapNewImportantCount.get(el), 0);
        }
    }

    /**
     * There is no visibility check here, and the result is null for a channel with no recorded
     * time.
     */
    public static Long getNewImportantLastTime(Element el) {
        synchronized (mapNewImportantLastTimes) {
            return mapNewImportantLastTimes.get(el);
        }
    }

    public static boolean getIsForumPinned(Element el) {
        synchronized (pinnedForums) {
            return el != null && pinnedForums.contains(el);
        }
    }

    public static void setIsForumPinned(Element el, boolean pinned) {
        if (el == null)
            return;
        synchronized (pinnedForums) {
            if (pinned)
                pinnedForums.add(el);
            else
                pinnedForums.remove(el);
            // The whole set is written again on every change, as "cat:id;" pairs that loadPinned
            // parses back.
            StringBuilder sb = new StringBuilder();
            for (Element e : pinnedForums)
                sb.append(e.getCatId()).append(':').append(e.getId()).append(';');
            DB.PARAMS.store(PINNED_PARAM, sb.toString());
        }
        // The message is posted after the lock is released, whether or not the set actually
        // changed.
        RVSHandler.post(RVSHandler.RM_PINNED_FORUMS_CHANGED);
    }

    /** Никогда не null; у канала без сообщений date = 0. */
    public static LastMessage getLastMessage(Element el) {
        synchronized (lastMessages) {
            LastMessage lm = lastMessages.get(el);
            // A missing channel gets a new empty object each time. Writing to that object changes
            // nothing in the map.
            return lm != null ? lm : new LastMessage();
        }
    }

    /** Дата берётся из сохранённого сообщения. */
    public static void setLastMessage(Element el, int lastMsgNumId, int lastMsgSerId, String text) {
        if (el == null)
            return;
        // A new object replaces the stored one rather than changing it, so a LastMessage returned
        // earlier keeps its old values.
        LastMessage lm = new LastMessage();
        lm.serId = lastMsgSerId;
        lm.numId = lastMsgNumId;
        lm.text = text == null ? "" : text;
        // The date comes from the stored message, so it is only as current as FORUM_MESSAGES. The
        // parameters arrive with numId first, but getMsgDate takes serId first.
        lm.date = Tables.FORUM_MESSAGES.getMsgDate(lastMsgSerId, lastMsgNumId);
        synchronized (lastMessages) {
            lastMessages.put(el, lm);
        }
    }

    public static void dropNewCount(Element el) {
        if (el == null)
            return;
        synchronized (mapNewCount) {
            // After removal, getNewCount returns 0 for this channel until ForumSubscr fills it
            // again.
            mapNewCount.remove(el);
        }
    }

    /** Элемент, идентификатор которого пишется в пакеты канала. */
    public static Element getGUIDElement(Element el) {
        // The channel's own element is returned unchanged.
        return el;
    }

    private static void loadPinned() {
        synchronized (pinnedForums) {
            pinnedForums.clear();
            if (!DB.dbExists())
                return;
            StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(DB.PARAMS.get(PINNED_PARAM, ""));
            while (!sp.eof()) {
                // A number that cannot be read defaults to 0, and pairs with a zero catalog or id
                // are skipped.
                int catId = sp.cutIntBefore(':', 0);
                int id = sp.cutIntBefore(';', 0);
                if (catId != 0 && id != 0) {
                    Element el = Container.ensureElementByID(id, catId);
                    if (el != null)
                        pinnedForums.add(el);
                }
            }
        }
    }

    /** Старый канал (каталог 9). */
    public static class OldFromRVS extends Element {
        public OldFromRVS(int id, Catalog catalog) {
            super(id, catalog);
        }

        /** Обновляет список доступных старых каналов по каталогу 9. */
        public static void actualizePermitted() {
            Catalog cat = Container.ensureCatalogByID(Catalog.FORUMS_ID);
            if (cat == null)
                return;
            ArrayList<Element> list = new ArrayList<Element>();
            // Every non-deleted element of catalog 9 counts as permitted.
            cat.fillElements(list);
            ArrayList<Element> permitted = new ArrayList<Element>();
            for (Element el : list) {
                if (el != null && !el.isDeleted())
                    permitted.add(el);
            }
            // The field gets a new list only once that list is complete, so readers never see a
            // partial one.
            oldPermittedForumsFromRVS = permitted;
            RVSLog.logInfo(TAG, "actualizePermitted count=" + permitted.size());
            // Listeners are told after the list is replaced, so they read the new visibility.
            RVSHandler.post(RVSHandler.RM_ACTUALIZED_PERMITTED_FORUMS);
        }
    }
}
