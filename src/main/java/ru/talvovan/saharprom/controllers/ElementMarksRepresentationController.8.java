package ru.talvovan.saharprom.controllers;

import android.database.Cursor;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MarksListAdapter;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.RVSLog;

public class ElementMarksRepresentationController implements View.OnClickListener {

    private BaseActivity parentBaseActivity = null;

    private ArrayList<OneMarkItemClass> markFolders = null;
    private ArrayList<OneMarkItemClass> marks = null;
    private MarksListAdapter markAdapter = null;
    private Element.Folder currentFolder = null;
    public int elId = -1;
    public int catId = -1;
    private int lastDateMod = -1;
    private int lastIncrementId = -1;
    private int flagFilterValue = 0;
    private int reminderFilterValue = 0;
    private String elemInfo = "";
    private boolean firstLaunch = true;

    public interface RequestGalleryPermissionsInterface {
        public abstract void doRequestGalleryPermissions();
    }

    public static final class MarksItemsComparator implements Comparator<OneMarkItemClass> {

        /**
         * Сначала папки навигации. Потом все остальные папки. Если не папка - то сортировка по dateModified
         * Для папок сортировка по priority
         */
        @Override
        public int compare(OneMarkItemClass markActivity03Model1, OneMarkItemClass markActivity03Model2) {

            // если оба нулл
            if (markActivity03Model1 == null && markActivity03Model2 == null)
                return 0;

                // если 1-й нулл
            else if (markActivity03Model1 == null)
                return 1;

                // если 2-й нулл
            else if (markActivity03Model2 == null)
                return -1;

            // независимо от дат
            if (markActivity03Model1.isNavigationFolder &&
                    !markActivity03Model2.isNavigationFolder)
                return -1;

            // независимо от дат
            if (markActivity03Model2.isNavigationFolder &&
                    !markActivity03Model1.isNavigationFolder)
                return 1;

            // папки всегда стави вперед
            if (markActivity03Model1.isFolder != markActivity03Model2.isFolder) {
                if (markActivity03Model1.isFolder)
                    return -1;
                else
                    return 1;
            }

            // если не папки - сортировка только по дате модификации
            if (!markActivity03Model1.isFolder && !markActivity03Model2.isFolder)
                return markActivity03Model2.getLastDateModified() - markActivity03Model1.getLastDateModified();

            // если обе папки - сортировка по приоритету
            return markActivity03Model1.priority - markActivity03Model2.priority;
        }
    }

    public static class getElementMarksFromDBAsyncTask extends AsyncTaskWithValidate {

        /**
         * Основные модельные переменные для использования:
         */

        private ElementMarksRepresentationController controller = null;

        private Element.Folder ownCurrentFolder = null;
        private OneMarkItemClass navigationFolderUpMarkItem = null;
        private List<OneMarkItemClass> ownMarks = new ArrayList<>();
        private List<OneMarkItemClass> ownMarkFolders = new ArrayList<>();
        private int ownLastDateMod = -1;
        private int ownLastIncrementId = -1;

        private int flagFilterValue = 0;
        private int reminderFilterValue = 0;
        private String elemInfo = "";
        private int elId = -1;
        private int catId = -1;

        private int cancelCount;

        private String flagRes = null;
        private String remindRes = null;
        private boolean noMarks = false;
        private boolean withRefresh;
        private int markIncrementIdToScrollTo;
        private boolean reloadFolder;
        private boolean getValuesForFilters;
        private boolean firstLaunch = false;


        public getElementMarksFromDBAsyncTask(ElementMarksRepresentationController ctrl,
                                              boolean withRefresh,
                                              int markIncrement,
                                              boolean reloadFolder,
                                              boolean getValuesForFilters,
                                              boolean first) {
            super();
            controller = ctrl;
            this.withRefresh = withRefresh;
            this.markIncrementIdToScrollTo = markIncrement;
            // копируем данные в ownМодели
            if (ctrl.marks != null)
                ownMarks.addAll(ctrl.marks);
            if (ctrl.markFolders != null)
                ownMarkFolders.addAll(ctrl.markFolders);
            this.elId = ctrl.elId;
            this.catId = ctrl.catId;
            this.flagFilterValue = ctrl.flagFilterValue;
            this.reminderFilterValue = ctrl.reminderFilterValue;
            ownLastDateMod = ctrl.lastDateMod;
            ownLastIncrementId = ctrl.lastIncrementId;
            this.elemInfo = ctrl.elemInfo;
            this.ownCurrentFolder = ctrl.currentFolder;
            this.reloadFolder = reloadFolder;
            this.getValuesForFilters = getValuesForFilters;

            // обнуляем навигационную значение
            navigationFolderUpMarkItem = null;

            this.firstLaunch = first;
        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null &&
                    BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        private OneMarkItemClass ownGetMarkByIncrementId(int inc) {
            if (cancelCount > 0)
                return null;
            if (inc < 0)
                return null;
            OneMarkItemClass mark;
            if (cancelCount > 0)
                return null;
            for (int i = 0; i < ownMarks.size(); i++) {
                mark = ownMarks.get(i);
                if (cancelCount > 0)
                    return null;
                if (mark != null) {
                    if (mark.incrementId == inc) {
                        return mark;
                    }
                }
            }

            return null;
        }


        /**
         * Rebuilds the displayed list for the current folder. With all=true the cursors and marks
         * are reset and a full reload is done; with false only marks changed after
         * ownLastIncrementId and ownLastDateMod are merged into ownMarks, which still holds the
         * controller's copy.
         */
        private void ownGetMarksForCurrentFolder(boolean all) {
            if (cancelCount > 0)
                return;
            Cursor cursor = null;
            OneMarkItemClass mark = null;
            Element e, element;
            int id, dt, dm, sendStatus, col, remDate, flag, remind, parentFolder;
            String text;
            boolean effectCreated, hasFolder;
            int maxDateMod = -1, maxIncrementId = -1, currentFolderId = 0, parentFolderId = 0;

            if (all) {
                ownLastIncrementId = -1;
                ownLastDateMod = -1;
                ownMarks.clear();
            }

            hasFolder = false;
            element = Container.ensureElementByID(elId, catId);
            // элемент или текущая папка, в которой ищутся вложенные папки
            e = element;

            // Folder items are kept inside ownMarks as well as ownMarkFolders, so they are removed
            // here and re-added after parsing; otherwise folders would be duplicated on each
            // incremental pass.
            ownMarks.removeAll(ownMarkFolders);
            if (cancelCount > 0)
                return;

            ownMarkFolders.clear();

            // A deleted current folder is treated as no folder, so the element itself becomes the
            // container and no "up" item is created.
            if (ownCurrentFolder != null && !ownCurrentFolder.isDeleted()) {
                hasFolder = true;
                e = ownCurrentFolder;
                currentFolderId = ownCurrentFolder.getId();
                Element el = ownCurrentFolder.getFirstParent();
                if (el instanceof Element.Folder) {
                    parentFolderId = el.getId();
                }
            }

            if (cancelCount > 0)
                return;
            RVS.logForDevelopment("MARKSTEST", "before ownMarkFolders");

            if (e != null) {
                for (Element child : e.getChilds()) {
                    if (child instanceof Element.Folder && !child.isDeleted()) {
                        if (cancelCount > 0)
                            return;

                        // Folder items carry incrementId -1, so ownGetMarkByIncrementId never
                        // matches them against a mark id from the query.
                        OneMarkItemClass mark2 = new OneMarkItemClass(
                                element,
                                -1,
                                MarksListAdapter.getElName(child),
                                -1,
                                -1, 0, 0, 0,
                                child.getId(),
                                currentFolderId, true, false, -1, -1);
                        ownMarkFolders.add(mark2);

                    }
                }
            }
            RVS.logForDevelopment("MARKSTEST", "after ownMarkFolders");

            // элемент навигации "вверх" к родительской папке
            if (hasFolder) {
                if (cancelCount > 0)
                    return;

                // The "up" item points both its own id and its parent id at the parent folder,
                // which is 0 when the current folder sits directly under the element.
                navigationFolderUpMarkItem = new OneMarkItemClass(element, 0, ownCurrentFolder.getName(),
                        0, 0, 0, 0, 0, parentFolderId, parentFolderId, true, true, -1, -1);
            }

            RVS.logForDevelopment("MARKSTEST", "after navigationFolderUpMarkItem");

            if (cancelCount > 0)
                return;
            MarksSubscriber.setPriorityToFolders(e, ownMarkFolders);
            RVS.logForDevelopment("MARKSTEST", "after setPriorityToFolders");

            if (this.cancelCount > 0)
                return;

            if (this.cancelCount > 0)
                return;

            // Cursor columns here: 0 id, 1 created, 2 modified, 3 send status, 4 color, 5 reminder
            // date, 6 text, 7 flag, 8 remind, 9 parent folder. The filtered query below uses a
            // different order for 7 to 9.
            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(
                        element, ownLastIncrementId, ownLastDateMod, all));
            RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement");

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0)
                            return;

                        effectCreated = false;

                        id = cursor.getInt(0);
                        dt = cursor.getInt(1);
                        dm = cursor.getInt(2);
                        sendStatus = cursor.getInt(3);
                        col = cursor.getInt(4);
                        remDate = cursor.getInt(5);
                        text = cursor.getString(6);
                        flag = cursor.getInt(7);
                        remind = cursor.getInt(8);
                        parentFolder = cursor.getInt(9);

                        mark = ownGetMarkByIncrementId(id);
                        // is new mark
                        if (sendStatus >= 0 && mark == null && parentFolder == currentFolderId) {
                            effectCreated = true;
                        }

                        if (effectCreated) {
                            if (cancelCount > 0)
                                return;

                            mark = new OneMarkItemClass(element, id, text, col, remDate,
                                    sendStatus, dt, dm,
                                    -1, currentFolderId, false, false, flag, remind);

                            ownMarks.add(mark);

                        } else {
                            if (cancelCount > 0)
                                return;
                            // changed mark: update it, or remove it from displayed marks if deleted or moved
                            if (mark != null) {
                                if (cancelCount > 0)
                                    return;

                                // A known mark stays only while it is not deleted and still in the
                                // same folder; a move to another folder removes it from this view.
                                if (sendStatus > -1 && mark.parentFolderId == parentFolder) {
                                    effectCreated = true;
                                    mark.dateCreated = dt;
                                    mark.dateModified = dm;
                                    mark.markSendStatus = sendStatus;
                                    mark.markColor = col;
                                    mark.markReminderDate = remDate;
                                    mark.markText = text;
                                } else {
                                    effectCreated = false;
                                    ownMarks.remove(mark);
                                }
                            } else {
                                effectCreated = false;
                                RVSLog.logError("EMRC", elemInfo +
                                        "!!! not found changed mark with id=" + String.valueOf(id));
                            }

                            // set max values of changings to reindex
                            if (effectCreated) {
                                if (dm > maxDateMod) {
                                    maxDateMod = dm;
                                }
                                if (id > maxIncrementId) {
                                    maxIncrementId = id;
                                }
                            }
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement parse");

            if (this.cancelCount > 0)
                return;

            // The saved cursors only grow, so a later incremental query never re-reads rows
            // already seen.
            if (maxIncrementId > ownLastIncrementId) {
                ownLastIncrementId = maxIncrementId;
            }

            if (this.cancelCount > 0)
                return;

            if (maxDateMod > ownLastDateMod) {
                ownLastDateMod = maxDateMod;
            }

            if (this.cancelCount > 0)
                return;

            ownMarks.addAll(ownMarkFolders);

            if (this.cancelCount > 0)
                return;
            // The comparator puts the navigation folder first, then folders by ascending priority,
            // then marks by newest modification date.
            Collections.sort(ownMarks, new MarksItemsComparator());
            RVS.logForDevelopment("MARKSTEST", "after ownMarks sort");

            if (this.cancelCount > 0)
                return;

            Collections.sort(ownMarkFolders, new MarksItemsComparator());
            RVS.logForDevelopment("MARKSTEST", "after ownMarkFolders sort");

            if (this.cancelCount > 0)
                return;

            // The "no marks" flag counts all marks of the element, not just the current folder,
            // and is only refreshed outside folder reloads.
            if (!reloadFolder) {
                noMarks = Tables.MARKS.getNumberOfMarksForElement(this.catId, this.elId) == 0;
            }
            return;
        }

        /**
         * Builds the flag filter icon resource from the distinct positive flags present; 0 is
         * always in the list so the "no filter" state is included even with no marks.
         */
        private String getFlagResourceForFilter() {
            Cursor cursor = null;
            int val;
            ArrayList<Integer> flags = new ArrayList<>();
            flags.add(0);
            String res;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarkFlagsForElement(this.elId, this.catId));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0)
                            break;

                        val = cursor.getInt(0);
                        if (val > 0) {
                            flags.add(val);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            res = ElementMarksRepresentationController.getFlagResourceValueForFilters(flags);

            return res;
        }

        /**
         * For each reminder row, column 0 is the earliest and column 1 the latest reminder time in
         * seconds. If the latest is already past, only 2 (expired) is added; otherwise 1 (pending)
         * is added, plus 2 when the earliest is past. Example: now 1000, min 900, max 1200 gives
         * 0, 1, 2.
         */
        private String getReminderResourceForFilter() {
            Cursor cursor = null;
            int val, endreminder, remtime;
            ArrayList<Integer> flags = new ArrayList<>();
            flags.add(0);
            String res;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getMinMaxRemindersForElementMarks(this.elId, this.catId));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0)
                            break;

                        val = cursor.getInt(0);
                        remtime = cursor.getInt(1);
                        if (remtime > 0) {
                            // The current time is taken in seconds and cast to int to match the
                            // stored reminder times.
                            endreminder = (int) (System.currentTimeMillis() / 1000);
                            if (remtime <= endreminder) {
                                flags.add(2);
                            } else {
                                flags.add(1);
                                if (val > 0 && val <= endreminder) {
                                    flags.add(2);
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            res = ElementMarksRepresentationController.getAlarmResourceValueForFilters(flags);

            return res;
        }

        @Override
        protected Void doInBackground(Void... none) {

            if (!isVisualActivityValid())
                return null;

            if (cancelCount > 0)
                return null;

            // reloadFolder gives the folder view. Otherwise an active flag or reminder filter
            // gives a flat list of all matching marks without folders, and with no filter the
            // folder view is built anyway.
            if (reloadFolder) {
                ownGetMarksForCurrentFolder(true);
            } else {
                // вертикальный список - без вложения
                Cursor cursor = null;
                ownMarks.clear();
                ownLastDateMod = -1;
                ownLastIncrementId = -1;
                OneMarkItemClass mark = null;
                Element e = Container.ensureElementByID(elId, catId);

                if (flagFilterValue > 0 || reminderFilterValue > 0) {
                    RVS.logForDevelopment("MARKSTEST", "before query getAllMarksForElement no reload folder");
                    try {
                        // The filtered query takes date then increment id, the reverse of the
                        // folder query's argument order; both are -1 here, so everything is read.
                        cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(e,
                                ownLastDateMod, ownLastIncrementId,
                                flagFilterValue, reminderFilterValue, true));
                        RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement no reload folder");
                        if (cursor != null && cursor.moveToFirst()) {
                            int id, dt, dm, sendStatus, col, remDate, flag, remind, parentFolder;
                            boolean effectCreated;
                            String text;
                            do {
                                if (cancelCount > 0)
                                    return null;
                                id = cursor.getInt(0);
                                dt = cursor.getInt(1);
                                dm = cursor.getInt(2);
                                sendStatus = cursor.getInt(3);
                                col = cursor.getInt(4);
                                remDate = cursor.getInt(5);
                                text = cursor.getString(6);
                                // In this query the parent folder is column 7 and flag and remind
                                // are 8 and 9.
                                flag = cursor.getInt(8);
                                remind = cursor.getInt(9);
                                parentFolder = cursor.getInt(7);
                                effectCreated = sendStatus >= 0;
                                if (effectCreated) {
                                    if (dm > ownLastDateMod) {
                                        ownLastDateMod = dm;
                                    }
                                    if (id > ownLastIncrementId) {
                                        ownLastIncrementId = id;
                                    }

                                    mark = new OneMarkItemClass(e, id, text, col, remDate,
                                            sendStatus, dt, dm,
                                            -1, parentFolder, false, false, flag, remind);

                                    ownMarks.add(mark);
                                } else {
                                    // is deleted, not displayed
                                    RVSLog.logInfo("EMRC", "deleted mark ");
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }

                    RVS.logForDevelopment("MARKSTEST", "after query getAllMarksForElement no reload folder parse");

                    if (this.cancelCount > 0)
                        return null;

                    Collections.sort(ownMarks, new MarksItemsComparator());

                    RVS.logForDevelopment("MARKSTEST", "after no reload folder marks sort");

                    if (this.cancelCount > 0)
                        return null;
                } else {
                    if (this.cancelCount > 0)
                        return null;
                    ownGetMarksForCurrentFolder(true);
                    if (this.cancelCount > 0)
                        return null;
                }
            }

            // get values for filters if needed
            RVS.logForDevelopment("MARKSTEST", "after get marks and folders");
            if (this.getValuesForFilters) {
                this.flagRes = getFlagResourceForFilter();
                RVS.logForDevelopment("MARKSTEST", "after getFlagResourceForFilter");
                this.remindRes = getReminderResourceForFilter();
                RVS.logForDevelopment("MARKSTEST", "after getReminderResourceForFilter");
            }

            return null;
        }

        /**
         * cancelCount is reset before the modal progress starts; the dialog's cancel action only
         * increments it, and the background work polls it.
         */
        @Override
        protected void onPreExecute() {
            cancelCount = 0;
            HardJobProgress.modalJobStarted("Загрузка", new Runnable() {
                @Override
                public void run() {
                    cancelCount++;
                }
            });
            RVSLog.logInfo("MARKSTEST", this.toString() + " onPreExecute");
        }

        private void setAllValuesToController() {
            if (controller == null)
                return;

            controller.currentFolder = this.ownCurrentFolder;
            controller.lastDateMod = this.ownLastDateMod;
            controller.lastIncrementId = this.ownLastIncrementId;
        }

        /**
         * On cancel every collected value is cleared, so the controller is left with an empty list
         * and its incremental cursors reset to -1, which forces the next load to read everything.
         */
        private void dropOnCancel() {
            ownCurrentFolder = null;
            ownLastDateMod = -1;
            ownLastIncrementId = -1;
            ownMarkFolders.clear();
            ownMarks.clear();
        }

        @Override
        protected void onPostExecute(Void result) {
            RVS.logForDevelopment("MARKSTEST", this.toString() + " onPostExecute");
            // The finally block closes the modal progress even when the activity is gone or an
            // exception occurs, so the dialog opened in onPreExecute is always dismissed.
            try {

                if (!isVisualActivityValid()) {
                    return;
                }

                if (this.cancelCount > 0)
                    dropOnCancel();

                // Cursors and folder are copied back before the lists so the next incremental load
                // continues from what was just read.
                setAllValuesToController();

                // нотифицировать таск адаптера, если он вообще создан (и вообще - первоначальный доступ)
                boolean notificationNeeded = !firstLaunch;

                // Each branch replaces the controller lists in place instead of assigning new
                // ones, so an adapter holding these list objects keeps seeing the current data.
                // The lists must already be non-null.
                if (reloadFolder) {
                    // обновить весь список
                    // привести в порядок списки
                    controller.marks.clear();
                    controller.marks.addAll(ownMarks);
                    controller.markFolders.clear();
                    controller.markFolders.addAll(ownMarkFolders);
                    // ..и обновить отображение при отсутствии заметок
                    controller.invalidateNoMarksLayout();
                    // нотифицировать адаптер
                    if (notificationNeeded && controller.markAdapter != null)
                        controller.markAdapter.notifyDataSetChanged();


                } else if (withRefresh) {
                    // привести в порядок списки
                    controller.marks.clear();
                    controller.marks.addAll(ownMarks);
                    controller.markFolders.clear();
                    controller.markFolders.addAll(ownMarkFolders);
                    // ..и обновить отображение при отсутствии заметок
                    controller.invalidateNoMarksLayout();
                    // нотифицировать адаптер
                    if (notificationNeeded && controller.markAdapter != null)
                        controller.markAdapter.notifyDataSetChanged();

                    // set selection on mark by its mark increment
                    controller.scrollToMark(markIncrementIdToScrollTo);

                } else {
                    // привести в порядок списки
                    controller.marks.clear();
                    controller.marks.addAll(ownMarks);
                    controller.markFolders.clear();
                    controller.markFolders.addAll(ownMarkFolders);
                    // ..и обновить отображение при отсутствии заметок
                    controller.invalidateNoMarksLayout();
                }

                // обновить иконки фильтров
                if (this.getValuesForFilters) {
                    controller.invalidateFilterImages(this.flagRes, this.remindRes);
                }

                // навигационная папка "вверх"
                controller.setNavigationUpFolder(navigationFolderUpMarkItem);


            } finally {
                HardJobProgress.modalJobDone();
            }
        }
    }

    public interface GetAvailableScreenSizeInterface {
        public abstract Point doGetAvailableScreenSize();
    }

    public interface InvalidateTabInterface {
        public abstract void doInvalidateTab();
    }

}
