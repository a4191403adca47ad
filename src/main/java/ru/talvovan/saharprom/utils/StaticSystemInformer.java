/*
 * Keeps a global registry of Info entries in infos and a map of the activated ones keyed by ID.
 * Activation looks the entry up in infos, caches it in activeInfos and sets its flag; deactivation
 * clears the flag and removes it from the map.
 */
package ru.talvovan.saharprom.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class StaticSystemInformer {
    public static ArrayList<Info> infos = new ArrayList<>();

    public static HashMap<Integer, Info> activeInfos = new HashMap<>();

    public static class Info {
        public Info () {}

        public int ID = 0;
        public String caption;
        public boolean isActive = false;
    }

    /**
     * Linear search; with duplicate IDs the first entry wins, and an unknown ID gives null.
     */
    public static Info getInfoById(int ID) {
        Info result = null;
        for(int i=0; i<StaticSystemInformer.infos.size(); i++) {
            Info info = StaticSystemInformer.infos.get(i);
            if (info.ID == ID) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * An ID missing from infos changes nothing; an already active cached entry returns early.
     */
    public static void activateInfo(int ID) {
        Info info = StaticSystemInformer.activeInfos.get(ID);
        if(info!=null){
            if(info.isActive)
                return;
        } else {
            info = StaticSystemInformer.getInfoById(ID);
            if(info!=null)
                StaticSystemInformer.activeInfos.put(ID, info);
        }
        if(info!=null) {
            info.isActive = true;
        }
    }

    /**
     * An ID that is not in activeInfos is ignored, even if a matching entry in infos has isActive
     * set.
     */
    public static void deactivateInfo(int ID) {
        Info info = StaticSystemInformer.activeInfos.get(ID);
        if(info!=null) {
            boolean isActive = info.isActive;
            info.isActive = false;
            StaticSystemInformer.activeInfos.remove(ID);
        }
    }

    /**
     * Returns the live map itself, so changes made through it change the registry.
     */
    public static HashMap<Integer, Info> getActiveInfos() {
        return StaticSystemInformer.activeInfos;
    }
}
