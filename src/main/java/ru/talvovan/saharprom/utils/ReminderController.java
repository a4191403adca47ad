/*
 * Holds reminder data in Info records, with static add, lookup and remove operations keyed by
 * object ID and remind type.
 */
package ru.talvovan.saharprom.utils;

public class ReminderController {
    public static class Info {
        public int objectID;
        public String reminderText;
        public int dateOfRemind;
        public int reminderType;
    }

    /**
     * True exactly when getReminderInfo returns non-null.
     */
    public static boolean reminderExists(int objectId, int remindType) {
        return getReminderInfo(objectId, remindType) != null;
    }

    public static void addReminder(Info reminderInfo) {
    }

    public static Info getReminderInfo(int objectID, int remindType) {
        return null;
    }


    public static void removeReminder(int objectID, int remindType) {
    }
}
