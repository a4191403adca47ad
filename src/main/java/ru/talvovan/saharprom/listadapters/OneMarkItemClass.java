/*
 * Holds the data of one marks-list row, plus static helpers the lists use to show dates and folder
 * paths. The constructor copies every value as given. The helpers only read and format:
 * getMarkPath climbs from a folder of catalog 13 through its parents until it reaches the mark's
 * element.
 */
package ru.talvovan.saharprom.listadapters;

import java.text.SimpleDateFormat;
import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.ReminderGUIController;

/**
 * One row of a marks list: a mark, a mark folder, or the "up" navigation folder. Items are stored
 * as view tags and as drag local state, so they are compared by identity.
 */
public class OneMarkItemClass {
    public Element correspondingElement;   // элемент, к которому относится пометка
    public int incrementId;                // локальный ИД пометки (-1 у папок, 0 у папки "вверх")
    public String markText;                // текст пометки или имя папки
    public int markColor;                  // цвет флага, 0 - не установлен
    public int markReminderDate;           // время напоминания в секундах, 0 - нет напоминания
    public int markSendStatus;             // состояние отправки, < 0 - пометка удалена
    public int dateCreated;
    public int dateModified;
    public int folderId;                   // ИД папки, которую представляет строка (для пометок -1)
    public int parentFolderId;             // ИД папки, в которой лежит строка (0 - корень элемента)
    public boolean isFolder;
    public boolean isNavigationFolder;     // строка "на уровень выше"
    public int serId;
    public int numId;

    /** Порядок папок; выставляется MarksSubscriber.setPriorityToFolders */
    public int priority = 0;
    /** Строка поиска, которую надо подсветить в тексте */
    public String searchString = null;

    public OneMarkItemClass(Element correspondingElement, int incrementId, String markText, int markColor,
                            int markReminderDate, int markSendStatus, int dateCreated, int dateModified,
                            int folderId, int parentFolderId, boolean isFolder, boolean isNavigationFolder,
                            int serId, int numId) {
        // No argument is checked or defaulted, so markText and correspondingElement may be null if
        // the caller passes null.
        this.correspondingElement = correspondingElement;
        this.incrementId = incrementId;
        this.markText = markText;
        this.markColor = markColor;
        this.markReminderDate = markReminderDate;
        this.markSendStatus = markSendStatus;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.folderId = folderId;
        this.parentFolderId = parentFolderId;
        this.isFolder = isFolder;
        this.isNavigationFolder = isNavigationFolder;
        this.serId = serId;
        this.numId = numId;
    }

    /**
     * The modification date, or the creation date for a mark that was never modified.
     */
    public int getLastDateModified() {
        // Any value above 0 counts as a modification. With dateModified 0 and dateCreated 500, the
        // result is 500.
        return dateModified > 0 ? dateModified : dateCreated;
    }

    /**
     * Seconds since the epoch as "dd.MM.yyyy HH:mm", or as "dd.MM.yyyy" without the time.
     */
    public static String getDateAsStr(int timeSec, boolean withTime) {
        if (withTime) {
            // The form with the time is delegated, so it follows ReminderGUIController's
            // formatting.
            return ReminderGUIController.getDateInSecondsAsString(timeSec);
        }
        // A new formatter is built on every call and uses the default locale and time zone of the
        // device.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // The seconds are widened to long before multiplying, which keeps large values from
        // overflowing. The Long is formatted as milliseconds since the epoch.
        return sdf.format(((long) timeSec) * 1000L);
    }

    /**
     * Path of the mark folder, outermost folder first, e.g. "Работа / Договоры". Empty for the
     * element's root (folderId 0 or less) or an unknown folder; never null.
     */
    public static String getMarkPath(Element el, int folderId) {
        if (folderId <= 0) {
            return "";
        }

        StringBuilder path = new StringBuilder();
        // The set of visited folders stops the climb if the parent chain loops, because add
        // returns false for a folder seen before.
        HashSet<Element> passed = new HashSet<>();
        // Folder ids are looked up in catalog 13. The loop ends at once if the found element is
        // not an Element.Folder, which is how an unknown folder gives "".
        Element current = Container.ensureElementByID(folderId, 13);

        // поднимаемся по родителям, пока это папки пометок; элемент пометки - корень
        while ((current instanceof Element.Folder) && !current.equals(el) && passed.add(current)) {
            String name = MarksListAdapter.getElName(current);
            if (path.length() > 0) {
                // Names are inserted at the front because the climb starts at the innermost
                // folder. Take "Договоры" inside "Работа": the first pass gives "Договоры", and
                // the second gives "Работа / Договоры".
                path.insert(0, " / ");
            }
            path.insert(0, name);
            // The climb stops at the first parent that is not a mark folder, or at the mark's own
            // element.
            current = current.getFirstParent();
        }

        return path.toString();
    }
}
