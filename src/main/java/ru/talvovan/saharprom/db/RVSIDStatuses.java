/*
 * Holds statuses for objects named by serID and numID until extract claims them, keyed by the
 * single long from RVS.getLongID. init rebuilds the in-memory map from the stored string. addItem
 * and extract change the map, and every change rewrites the whole string through store. The public
 * methods synchronize on the instance, so the map and its stored copy change together.
 */
package ru.talvovan.saharprom.db;

import java.util.HashMap;
import java.util.Map;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Статусы, пришедшие с сервера раньше самих объектов (serID:numID). Они хранятся до появления
 * объекта и выдаются один раз через extract. Список сохраняется в DB.PARAMS под именем name
 * в виде "serID:numID:date:status;...".
 */
public class RVSIDStatuses {
    public static class Params {
        public int date;
        public int status;

        public Params(int date, int status) {
            this.date = date;
            this.status = status;
        }
    }

    private final String name;
    /**
     * The key is RVS.getLongID(serID, numID); the value holds the last accepted date and status
     * for that object.
     */
    private final HashMap<Long, Params> items = new HashMap<Long, Params>();

    public RVSIDStatuses(String name) {
        this.name = name;
    }

    /** Загружает сохранённый список. */
    public synchronized void init() {
        // Clears first, so a repeated init replaces the map with the stored copy instead of
        // merging into it.
        items.clear();
        String stored = DB.PARAMS.get(name, "");
        if (stored == null || stored.length() == 0)
            return;
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(stored);
        while (!sp.eof()) {
            String one = sp.cutBefore(';');
            String[] parts = one.split(":");
            // Entries without exactly four fields are skipped silently; entries with a non-numeric
            // field are logged and skipped.
            if (parts.length != 4)
                continue;
            try {
                int serID = Integer.parseInt(parts[0]);
                int numID = Integer.parseInt(parts[1]);
                items.put(RVS.getLongID(serID, numID), new Params(Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
            } catch (NumberFormatException e) {
                RVSLog.logError(name, "init: wrong item " + one);
            }
        }
    }

    /** Запоминает статус; из нескольких для одного объекта остаётся наибольший. */
    public synchronized void addItem(int serID, int numID, int modDateTime, int status) {
        long key = RVS.getLongID(serID, numID);
        Params old = items.get(key);
        // A lower status is ignored, while an equal or higher one replaces the entry. For example,
        // with stored status 3, an incoming 2 is dropped, and an incoming 3 replaces the entry
        // with its new date.
        if (old != null && old.status > status)
            return;
        items.put(key, new Params(modDateTime, status));
        store();
    }

    /** Возвращает и удаляет сохранённый статус объекта, или null. */
    public synchronized Params extract(int serID, int numID) {
        Params res = items.remove(RVS.getLongID(serID, numID));
        // Storage is rewritten only when something was actually removed.
        if (res != null)
            store();
        return res;
    }

    private void store() {
        StringBuilder sb = new StringBuilder();
        // Iterates a HashMap, so entry order in the stored string is not fixed. An empty map
        // stores an empty string, which init treats as no entries.
        for (Map.Entry<Long, Params> e : items.entrySet()) {
            long key = e.getKey();
            sb.append(RVS.getParam1FromLong(key)).append(':').append(RVS.getParam2FromLong(key)).append(':')
                    .append(e.getValue().date).append(':').append(e.getValue().status).append(';');
        }
        DB.PARAMS.store(name, sb.toString());
    }
}
