package ru.talvovan.saharprom.controllers;

import android.database.Cursor;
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
import ru.talvovan.saharprom.subscr.MarksSubscriber;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.RVSLog;

public class ElementMarksRepresentationController implements View.OnClickListener {

    private BaseActivity parentBaseActivity;
    private ArrayList<OneMarkItemClass> marks;
    private ArrayList<OneMarkItemClass> markFolders;


    /**
     * Ordering: nulls last, then the navigation up item, then folders by ascending priority, then
     * marks by newest modification date first. Subtraction is used, so priorities or dates far
     * enough apart to overflow int would invert the order.
     */
    public static final class MarksItemsComparator implements Comparator<OneMarkItemClass> {

        @Override
        public int compare(OneMarkItemClass mark1, OneMarkItemClass mark2) {
            if (mark1 == null && mark2 == null) return 0;
            if (mark2 == null) return -1;
            if (mark1 == null) return 1;

            if (mark1.isNavigationFolder && !mark2.isNavigationFolder) return -1;
            if (mark2.isNavigationFolder && !mark1.isNavigationFolder) return 1;

            if (mark1.isFolder != mark2.isFolder) return mark1.isFolder ? -1 : 1;
            if (mark1.isFolder && mark2.isFolder) {
                return mark1.priority - mark2.priority;
            }

            // Reversed operands give descending order; with dates 200 and 100, the mark modified
            // at 200 comes first.
            return mark2.getLastDateModified() - mark1.getLastDateModified();
        }
    }


    public static class sortMarksElementAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private List<OneMarkItemClass> ownMarks;
        private ElementMarksRepresentationController controller;

        /**
         * The task copies the mark list at construction time and sorts the copy off the UI thread;
         * the controller list is only replaced in onPostExecute.
         */
        public sortMarksElementAsyncTask(ElementMarksRepresentationController controller) {
            this.ownMarks = new ArrayList<>();
            this.controller = controller;


            if (this.controller.marks != null) {
                this.ownMarks.addAll(this.controller.marks);
            }
        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;


            Collections.sort(ownMarks, new MarksItemsComparator());

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            if (!isVisualActivityValid()) return;

            // The contents are swapped in place rather than replacing the list, so the adapter,
            // which may hold the same list, sees the new order after notifyDataSetChanged.
            if (controller.marks != null) {
                controller.marks.clear();
                controller.marks.addAll(ownMarks);
            }

            if (controller.markAdapter != null) {
                controller.markAdapter.notifyDataSetChanged();
            }
        }
    }


    public static class reorderMarksFoldersElementAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private List<OneMarkItemClass> ownMarks;
        private List<OneMarkItemClass> ownMarkFolders;
        private ElementMarksRepresentationController controller;

        public reorderMarksFoldersElementAsyncTask(ElementMarksRepresentationController controller) {
            this.ownMarks = new ArrayList<>();
            this.ownMarkFolders = new ArrayList<>();
            this.controller = controller;


            if (this.controller.marks != null) {
                this.ownMarks.addAll(this.controller.marks);
            }

            if (this.controller.markFolders != null) {
                this.ownMarkFolders.addAll(this.controller.markFolders);
            }
        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;


            // Folder priorities must be set before sorting, since the comparator orders folders by
            // priority.
            MarksSubscriber.setPriorityToFolders(controller.getCurrentParentElement(), ownMarkFolders);
            Collections.sort(ownMarks, new MarksItemsComparator());
            Collections.sort(ownMarkFolders, new MarksItemsComparator());

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            if (!isVisualActivityValid()) return;

            if (controller.marks != null) {
                controller.marks.clear();
                controller.marks.addAll(ownMarks);
            }

            if (controller.markFolders != null) {
                controller.markFolders.clear();
                controller.markFolders.addAll(ownMarkFolders);
            }


            if (controller.markAdapter != null) {
                controller.markAdapter.notifyDataSetChanged();
            }
        }
    }


    public static class reloadChangedMarksForElementAsyncTask extends AsyncTaskWithValidate<Void, Void, Void> {

        private String flagRes = null;
        private String remindRes = null;

        private boolean noMarks = false;

        private ElementMarksRepresentationController controller;

        private Element.Folder ownCurrentFolder;

        private OneMarkItemClass navigationFolderUpMarkItem;


        private int ownLastIncrementId;
        private int ownLastDateMod;

        private List<OneMarkItemClass> ownMarks;
        private List<OneMarkItemClass> ownMarkFolders;


        private int elId;
        private int catId;
        private int flagFilterValue;
        private int reminderFilterValue;
        private String elemInfo;


        private int cancelCount;


        /**
         * Takes a snapshot of every controller field the background work needs, so doInBackground
         * never reads controller state that the UI thread may change meanwhile.
         */
        public reloadChangedMarksForElementAsyncTask(ElementMarksRepresentationController controller) {


            this.ownMarks = new ArrayList<>();
            this.ownMarkFolders = new ArrayList<>();

            this.controller = controller;

            if (this.controller.marks != null) {
                this.ownMarks.addAll(this.controller.marks);
            }

            if (this.controller.markFolders != null) {
                this.ownMarkFolders.addAll(this.controller.markFolders);
            }


            this.ownCurrentFolder = this.controller.currentFolder;

            this.elId = this.controller.elId;
            this.catId = this.controller.catId;

            this.flagFilterValue = this.controller.flagFilterValue;
            this.reminderFilterValue = this.controller.reminderFilterValue;
            this.ownLastDateMod = this.controller.lastDateMod;
            this.ownLastIncrementId = this.controller.lastIncrementId;

            this.elemInfo = this.controller.elemInfo;

            this.navigationFolderUpMarkItem = null;

        }

        @Override
        public boolean isVisualActivityValid() {
            return controller != null && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        @Override
        protected void onPreExecute() {
            // cancelCount is reset here and raised by the modal progress cancel action; the
            // background steps poll it between steps and stop early.
            cancelCount = 0;

            HardJobProgress.modalJobStarted("Загрузка", new Runnable() {
                @Override
                public void run() {
                    cancelCount++;
                }
            });


            RVSLog.logInfo("EMRC", this.toString() + " onPreExecute");
        }

        private void setAllValuesToController() {
            if (this.controller == null) return;

            this.controller.currentFolder = this.ownCurrentFolder;
            this.controller.lastDateMod = this.ownLastDateMod;
            this.controller.lastIncrementId = this.ownLastIncrementId;

        }


        /**
         * After a cancel, the partial results and high-water marks are thrown away. The -1 values
         * make the next load behave like a fresh query, and the null folder means the root is
         * shown.
         */
        private void dropOnCancel() {
            this.ownCurrentFolder = null;
            this.ownLastDateMod = -1;
            this.ownLastIncrementId = -1;

            this.ownMarkFolders.clear();
            this.ownMarks.clear();
        }


        private OneMarkItemClass ownGetMarkByIncrementId(int incrementId) {
            // Every cancel check reads cancelCount, which the progress dialog's cancel callback
            // increments; returning null makes the caller treat the row as not cached.
            if (cancelCount > 0) return null;


            if (incrementId < 0) return null;

            if (cancelCount > 0) return null;

            for (int i = 0; i < ownMarks.size(); i++) {
                OneMarkItemClass currentMark = ownMarks.get(i);

                if (cancelCount > 0) return null;

                if (currentMark == null) continue;

                if (currentMark.incrementId == incrementId) {
                    return currentMark;
                }
            }

            return null;
        }


        /**
         * Rebuilds the folder list and merges changed mark rows into ownMarks. With fullLoad the
         * high-water marks reset to -1 and the cache is cleared, so every row comes back as an
         * insert; otherwise only rows past ownLastIncrementId/ownLastDateMod are merged into the
         * copied list.
         */
        private void ownGetMarksForCurrentFolder(boolean fullLoad) {
            if (cancelCount > 0) return;


            if (fullLoad) {
                this.ownLastIncrementId = -1;
                this.ownLastDateMod = -1;

                ownMarks.clear();
            }

            Element currElement = Container.ensureElementByID(elId, catId);

            Element currentFolderElement = currElement;
            int currentFolderId = 0;
            int upFolderIdElement = 0;
            boolean insideFolder = false;

            // Folder items were appended to ownMarks by the previous pass, so they are taken out
            // before ownMarkFolders is rebuilt; otherwise stale folder rows would stay in the mark
            // list next to the new ones.
            ownMarks.removeAll(ownMarkFolders);

            if (cancelCount > 0) return;

            ownMarkFolders.clear();

            if (ownCurrentFolder != null && !ownCurrentFolder.isDeleted()) {

                currentFolderElement = ownCurrentFolder;
                currentFolderId = ownCurrentFolder.getId();
                Element parentCurrentElement = ownCurrentFolder.getFirstParent();

                // A folder whose first parent is not a folder sits at the top level, so going up
                // leads to id 0, the element root.
                upFolderIdElement = parentCurrentElement instanceof Element.Folder ? parentCurrentElement.getId() : 0;
                insideFolder = true;
            }

            if (cancelCount > 0) return;


            // fill folders list from child elements
            if (currentFolderElement != null) {
                List<Element> childElements = currentFolderElement.getChilds();
                for (Element childElement : childElements) {

                    if (!(childElement instanceof Element.Folder) || childElement.isDeleted()) {
                        continue;
                    }

                    if (cancelCount > 0) return;

                    // Folder items use -1 as incrementId, so ownGetMarkByIncrementId never matches
                    // them against a database row.
                    OneMarkItemClass newFolder = new OneMarkItemClass(currElement, -1, MarksListAdapter.getElName(childElement), -1, -1,
                                                                      0, 0, 0, childElement.getId(), currentFolderId, true, false, -1, -1);
                    ownMarkFolders.add(newFolder);
                }
            }


            // create navigation item for going up one folder
            if (insideFolder) {
                if (cancelCount > 0) return;

                // The up item carries incrementId 0 and the target folder id in both folder slots;
                // the comparator puts it first because of its navigation flag.
                navigationFolderUpMarkItem = new OneMarkItemClass(currElement, 0, ownCurrentFolder.getName(), 0, 0,
                                                                  0, 0, 0, upFolderIdElement, upFolderIdElement, true, true, -1, -1);
            }


            if (cancelCount > 0) return;


            MarksSubscriber.setPriorityToFolders(currentFolderElement, ownMarkFolders);
            if (cancelCount > 0) return;

            if (cancelCount > 0) return;

            Cursor cursor = null;

            int newLastIncrementId = -1;
            int newLastDateMod = -1;

            try {

                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(currElement, ownLastIncrementId, ownLastDateMod, fullLoad));


                if (cursor != null && cursor.moveToFirst()) {
                    do {

                        if (cancelCount > 0) return;

                        int incrementId = cursor.getInt(0);
                        int dateMarkAdded = cursor.getInt(1);
                        int dateMarkModified = cursor.getInt(2);
                        int markSendStatus = cursor.getInt(3);
                        int markColor = cursor.getInt(4);
                        int markReminderDate = cursor.getInt(5);
                        String markText = cursor.getString(6);
                        int innerFolderId = cursor.getInt(7);
                        int itemPriority = cursor.getInt(8);
                        int daParentFolderId = cursor.getInt(9);

                        OneMarkItemClass cachedMark = ownGetMarkByIncrementId(incrementId);

                        // A row becomes a new item only if it is not in the cache, its send status
                        // is not negative, and it belongs to the folder being shown; rows from
                        // other folders are skipped here.
                        boolean isInsertCase = markSendStatus >= 0 && cachedMark == null && daParentFolderId == currentFolderId;
                        boolean needCachedMarksUpdate = false;

                        if (isInsertCase) {

                            if (cancelCount > 0) return;

                            cachedMark = new OneMarkItemClass(currElement, incrementId, markText, markColor, markReminderDate, markSendStatus, dateMarkAdded, dateMarkModified, -1, currentFolderId, false, false, innerFolderId, itemPriority);
                            ownMarks.add(cachedMark);

                            needCachedMarksUpdate = true;


                        } else {
                            if (cancelCount > 0) return;

                            if (cachedMark != null) {

                                if (cancelCount > 0) return;

                                // A cached mark is updated in place only while its status is valid
                                // and it is still in the same folder. A negative status or a move
                                // to another folder drops it from the list.
                                if (markSendStatus > -1 && cachedMark.parentFolderId == daParentFolderId) {


                                    cachedMark.dateCreated = dateMarkAdded;
                                    cachedMark.dateModified = dateMarkModified;
                                    cachedMark.markSendStatus = markSendStatus;
                                    cachedMark.markColor = markColor;
                                    cachedMark.markReminderDate = markReminderDate;
                                    cachedMark.markText = markText;

                                    needCachedMarksUpdate = true;

                                } else {

                                    // List.remove uses equals, so this only removes the entry if
                                    // OneMarkItemClass equality matches the cached instance.
                                    ownMarks.remove(cachedMark);

                                }

                            } else {
                                RVSLog.logError("EMRC", elemInfo + "!!! not found changed mark with id=" + String.valueOf(incrementId));
                            }
                        }

                        // High-water marks grow only from rows that were really inserted or
                        // updated; removed rows and unmatched rows leave them unchanged, so the
                        // next incremental query starts after the last applied change.
                        if (needCachedMarksUpdate) {

                            if (incrementId > newLastIncrementId) newLastIncrementId = incrementId;
                            if (dateMarkModified > newLastDateMod) newLastDateMod = dateMarkModified;
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (cancelCount > 0) return;


            // Keep the larger value so an empty or older result never moves the high-water mark
            // backwards; for example, ownLastIncrementId 40 with newLastIncrementId -1 stays 40.
            if (newLastIncrementId > ownLastIncrementId) {
                ownLastIncrementId = newLastIncrementId;
            }

            if (cancelCount > 0) return;

            if (newLastDateMod > ownLastDateMod) {
                ownLastDateMod = newLastDateMod;
            }

            if (cancelCount > 0) return;


            // Folders are merged back into the mark list so the adapter shows them in one list;
            // the comparator puts them ahead of plain marks.
            ownMarks.addAll(ownMarkFolders);
            if (cancelCount > 0) return;

            Collections.sort(ownMarks, new MarksItemsComparator());
            if (cancelCount > 0) return;

            Collections.sort(ownMarkFolders, new MarksItemsComparator());
            if (cancelCount > 0) return;


            noMarks = Tables.MARKS.getNumberOfMarksForElement(catId, elId) == 0;
        }


        private String getFlagResourceForFilter() {
            ArrayList<Integer> flags = new ArrayList<Integer>();
            // The 0 entry is always present, so the resource chooser sees a baseline even when no
            // mark has a positive flag.
            flags.add(0);


            Cursor cursor = null;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getAllMarkFlagsForElement(elId, catId));

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0) break;

                        int markFlagValue = cursor.getInt(0);
                        if (markFlagValue > 0) {
                            flags.add(markFlagValue);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ElementMarksRepresentationController.getFlagResourceValueForFilters(flags);
        }


        private String getReminderResourceForFilter() {
            ArrayList<Integer> reminders = new ArrayList<Integer>();
            reminders.add(0);


            Cursor cursor = null;

            try {
                cursor = DB.makeRawQuery(Tables.MARKS.getMinMaxRemindersForElementMarks(elId, catId));

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (cancelCount > 0) break;

                        int nearbyReminder = cursor.getInt(0);
                        int futureReminder = cursor.getInt(1);

                        // Reminder state codes passed on: 1 means a future reminder exists, and 2
                        // means at least one reminder time has already passed. A futureReminder
                        // that is itself past implies every reminder is overdue.
                        if (futureReminder > 0) {
                            // Seconds since the epoch, to match the stored reminder timestamps;
                            // the int cast holds until the 32-bit second counter overflows.
                            int currentTimestamp = (int) (System.currentTimeMillis() / 1000);
                            if (futureReminder <= currentTimestamp) {
                                reminders.add(2);
                            } else {
                                reminders.add(1);
                                if (nearbyReminder > 0 && nearbyReminder <= currentTimestamp) {
                                    reminders.add(2);
                                }
                            }

                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return ElementMarksRepresentationController.getAlarmResourceValueForFilters(reminders);
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            try {

                if (!isVisualActivityValid()) return;


                // Even after a cancel the cleared state is written back to the controller, so the
                // screen shows an empty list rather than a half-merged one.
                if (cancelCount > 0) {
                    dropOnCancel();
                }

                // This must run before the lists are copied, so the controller's folder and
                // high-water marks match the list being shown.
                setAllValuesToController();


                controller.marks.clear();
                controller.marks.addAll(ownMarks);

                controller.markFolders.clear();
                controller.markFolders.addAll(ownMarkFolders);


                if (controller.markAdapter != null) {
                    controller.markAdapter.notifyDataSetChanged();
                }


                controller.invalidateNoMarksLayout();
                controller.invalidateFilterImages(flagRes, remindRes);
                controller.setNavigationUpFolder(navigationFolderUpMarkItem);

            } finally {
                // The progress dialog is always closed, including when the activity is gone or an
                // exception is thrown above.
                HardJobProgress.modalJobDone();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isVisualActivityValid()) return null;

            if (cancelCount > 0) return null;

            Element currElement = Container.ensureElementByID(elId, catId);

            // Without any flag or reminder filter, the folder view is loaded incrementally. With a
            // filter set, the branch below shows matching marks from all folders without folder
            // items.
            if (flagFilterValue <= 0 && reminderFilterValue <= 0) {

                if (cancelCount > 0) return null;

                ownGetMarksForCurrentFolder(false);

            } else { // some filters is set


                Cursor cursor = null;

                int newLastDateMod = -1;
                int newLastIncrementId = -1;


                try {
                    // The date and increment arguments here are passed in the opposite order to
                    // the folder query above; this overload's parameter order is defined in
                    // Tables.MARKS.
                    cursor = DB.makeRawQuery(Tables.MARKS.getAllMarksForElement(currElement, ownLastDateMod, ownLastIncrementId,
                                                                                flagFilterValue, reminderFilterValue, false));

                    if (cursor != null && cursor.moveToFirst()) {
                        do {

                            if (cancelCount > 0) return null;

                            int incrementId = cursor.getInt(0);
                            int dateMarkAdded = cursor.getInt(1);
                            int dateMarkModified = cursor.getInt(2);
                            int markSendStatus = cursor.getInt(3);
                            int markColor = cursor.getInt(4);
                            int markReminderDate = cursor.getInt(5);
                            String markText = cursor.getString(6);
                            int folderId = cursor.getInt(7);
                            int sortIndex = cursor.getInt(8);
                            int parentFolderId = cursor.getInt(9);

                            OneMarkItemClass cachedMark = ownGetMarkByIncrementId(incrementId);

                            // Unlike the folder view, rows are not checked against a parent
                            // folder, because the filtered view is flat.
                            boolean isInsertCase = markSendStatus >= 0 && cachedMark == null;
                            boolean addToNewLastPositions = false;

                            if (isInsertCase) {

                                if (cancelCount > 0) return null;

                                cachedMark = new OneMarkItemClass(currElement, incrementId, markText, markColor, markReminderDate, markSendStatus, dateMarkAdded, dateMarkModified, -1, folderId, false, false, sortIndex, parentFolderId);
                                ownMarks.add(cachedMark);


                                addToNewLastPositions = true;

                            } else {
                                if (cancelCount > 0) return null;

                                if (cachedMark != null) {

                                    if (markSendStatus > -1) {

                                        cachedMark.dateCreated = dateMarkAdded;
                                        cachedMark.dateModified = dateMarkModified;
                                        cachedMark.markSendStatus = markSendStatus;
                                        cachedMark.markColor = markColor;
                                        cachedMark.markReminderDate = markReminderDate;
                                        cachedMark.markText = markText;
                                        cachedMark.folderId = folderId;

                                        addToNewLastPositions = true;
                                    } else {
                                        ownMarks.remove(cachedMark);
                                    }

                                } else {
                                    RVSLog.logError("EMRC", elemInfo + "!!! not found changed mark with id=" + String.valueOf(incrementId));
                                }
                            }

                            if (addToNewLastPositions) {
                                if (dateMarkModified > newLastDateMod) {
                                    newLastDateMod = dateMarkModified;
                                }

                                if (incrementId > newLastIncrementId) {
                                    newLastIncrementId = incrementId;
                                }
                            }

                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (cancelCount > 0) return null;

                if (newLastDateMod > ownLastDateMod) {
                    ownLastDateMod = newLastDateMod;
                }

                if (cancelCount > 0) return null;

                if (newLastIncrementId > ownLastIncrementId) {
                    ownLastIncrementId = newLastIncrementId;
                }

                if (cancelCount > 0) return null;

                Collections.sort(ownMarks, new MarksItemsComparator());
            }


            if (cancelCount > 0) return null;

            // Filter icon resources are worked out on the background thread and applied in
            // onPostExecute.
            flagRes = getFlagResourceForFilter();
            remindRes = getReminderResourceForFilter();

            return null;
        }
    }


    private Element.Folder currentFolder = null;

    /**
     * -1 means nothing loaded yet, so the first query fetches every mark for the element.
     */
    private int lastDateMod = -1;
    private int lastIncrementId = -1;

    private MarksListAdapter markAdapter;
    private int flagFilterValue = 0;
    private int reminderFilterValue = 0;


    private String elemInfo = "";

    public int elId = -1;
    public int catId = -1;


}
