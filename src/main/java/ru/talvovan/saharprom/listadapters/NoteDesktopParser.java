package ru.talvovan.saharprom.listadapters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.subscr.OnlineObjects;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Преобразует список заметок в рабочий стол.
 *
 * Рабочий стол состоит из секторов, каждый сектор - из строк и колонок. Все стикеры расставляются
 * на рабочий стол автоматически; если позиция уже занята, находящийся там стикер вытесняется.
 */
public class NoteDesktopParser {
    /**
     * Counts how many position setters reported a change during invalidateNotesPositions. It is
     * reset at the start and end of that run.
     */
    public static int countOfPosChanges = 0;

    public final static int NOTE_DESKTOP_SECTOR_COLUMN_COUNT = 4;
    public final static int NOTE_DESKTOP_SECTOR_ROW_COUNT = 4;
    public final static int NOTE_DESKTOP_SECTOR_DEFAULT_COUNT = 4;

    public static class NoteDesktopRow {
        /**
         * Each cell holds either a NoteItemClass or an Element.NoteElement, depending on which
         * placement routine filled it.
         */
        public Object[] notes;

        public NoteDesktopRow() {
            notes = new Object[NOTE_DESKTOP_SECTOR_COLUMN_COUNT];
        }

        /**
         * Debug text for one row. Empty cells show as *empty*. A cell of an unknown type prints
         * id=-1 and name null.
         */
        public String getReport() {
            StringBuilder strBuilder = new StringBuilder();
            String noteNam = null;
            int noteId = -1;

            for (int i = 0; i < NOTE_DESKTOP_SECTOR_COLUMN_COUNT; i++) {
                if (i != 0) {
                    strBuilder.append(" - ");
                }

                if (notes[i] == null) {
                    strBuilder.append("*empty*");
                } else {
                    noteNam = null;
                    noteId = -1;
                    if (notes[i] instanceof NoteItemClass) {
                        // в позиции находится NoteItemClass
                        noteNam = ((NoteItemClass)notes[i]).noteName;
                        noteId = ((NoteItemClass)notes[i]).noteId;
                    } else if (notes[i] instanceof Element.NoteElement) {
                        // в позиции находится NoteElement
                        noteNam = ((Element.NoteElement)notes[i]).getName();
                        noteId = ((Element.NoteElement)notes[i]).getId();
                    }

                    strBuilder.append(String.format("id=%d,name=\"%s\"", noteId, noteNam));
                }
            }

            return strBuilder.toString();
        }
    }

    public static class NoteDesktopSector {
        public NoteDesktopRow[] rows;
        public int sectorId;

        public NoteDesktopSector() {
            rows = new NoteDesktopRow[NOTE_DESKTOP_SECTOR_ROW_COUNT];

            for (int i = 0; i < NOTE_DESKTOP_SECTOR_ROW_COUNT; i++) {
                rows[i] = new NoteDesktopRow();
            }
        }

        public String getReport() {
            StringBuilder strBuilder = new StringBuilder();

            for (int i = 0; i < NOTE_DESKTOP_SECTOR_ROW_COUNT; i++) {
                strBuilder.append(String.format("\r\n%s", rows[i].getReport()));
            }

            return strBuilder.toString();
        }

        /**
         * True only when the item sits in the cell named by its own rowId and columnId, checked
         * with equals. An item whose stored position is stale is therefore never found.
         */
        public boolean containsNoteItem(NoteItemClass item) {
            boolean result = false;

            if (item != null) {
                if ((rows != null) && (item.rowId >= 0) &&
                     (item.rowId < rows.length)) {
                    NoteDesktopRow row = rows[item.rowId];

                    if (row != null) {
                        if ((row.notes != null) && (item.columnId >= 0) && (item.columnId < row.notes.length)) {
                            result = item.equals(row.notes[item.columnId]);
                        }
                    }

                }
            }

            return result;
        }

        /**
         * Clears the cell only if containsNoteItem confirms the item is there, so a stale position
         * cannot erase some other note.
         */
        public void removeNoteItem(NoteItemClass item) {
            if (containsNoteItem(item)) {
                rows[item.rowId].notes[item.columnId] = null;
            }
        }

    }

    /**
     * Возвращает true если, имеется заметка на определенной позиции, на рабочем столе, false если
     * позиция свободна.
     * @param sector сектор рабочего стола
     * @param rowId строка заметки
     * @param columnId номер колонки на рабочем столе
     * @return true если имеется заметка на определенной позиции, на рабочем столе, false если позиция свободна
     */
    private static boolean isPlaceInSectorOccupied(NoteDesktopSector sector, int rowId, int columnId) {
        boolean result = false;

        if (sector != null) {
            if ((rowId >= 0) && (rowId < NOTE_DESKTOP_SECTOR_ROW_COUNT)) {
                NoteDesktopRow row = sector.rows[rowId];

                if (row != null) {
                    if ((columnId >= 0) && (columnId < NOTE_DESKTOP_SECTOR_COLUMN_COUNT)) {
                        result = row.notes[columnId] != null;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Помещает на рабочий стол стикер, с учетом всех коллизий: если место, куда надо передвинуть стикер,
     * занято, то стикер, который там находится, сдвигается на следующую позицию.
     * @param item объект заметки.
     * @param sectors текущий массив списков заметок, который нужно модифицировать.
     * @param sectorId номер сектора, в который хотим зачислить заметку.
     * @param rowId номер строки в секторе на рабочем столе, который хотим заполнить заметкой.
     * @param columnId номер колонки в секторе на рабочем столе, который хотим заполнить заметкой.
     * @return список секторов рабочего стола, c заметками, которое было переданно в параметре 'sectors'
     */
    private static ArrayList<NoteDesktopSector> putNoteItemInSector(NoteItemClass item, ArrayList<NoteDesktopSector> sectors, int sectorId, int rowId, int columnId) {
        boolean isPlaceOccupied = false;
        boolean isItemChecked = false;
        NoteDesktopSector sector = null;

        if (item != null) {
            isItemChecked = isSectorPosValid(sectorId, rowId, columnId);

            // Any invalid coordinate resets all three to the origin, not just the bad one.
            if (!isItemChecked) {
                // если позиция недопустима
                sectorId = 0;
                rowId = 0;
                columnId = 0;
            }

            // Adds sectors until sectorId is a valid index. A displaced note from the last cell of
            // the last sector gets a new sector this way.
            while (sectors.size()-1 < sectorId) {
                sectors.add(new NoteDesktopSector());
            }

            sector = sectors.get(sectorId);
            isPlaceOccupied = isPlaceInSectorOccupied(sector, rowId, columnId);

            if (isPlaceOccupied) {
                // если место, которое заметка хочет занять, и так занято
                // другой заметкой, тогда вытолкнем ту заметку, что здесь и была,
                // и поместим ее на следующую позицию
                Object itemObj = sector.rows[rowId].notes[columnId];
                NoteItemClass itemObj2 = (NoteItemClass) itemObj;
                int nextSectorId = sectorId;
                int nextRowId = rowId;
                int nextColumnId = columnId;
                // The literal 3 equals COLUMN_COUNT - 1 and the later 3 equals ROW_COUNT - 1. From
                // (s, 2, 3) the next cell is (s, 3, 0); from (s, 3, 3) it is (s+1, 0, 0).
                if (columnId + 1 > 3) {
                    nextColumnId = 0;
                    nextRowId++;
                } else {
                    nextColumnId++;
                }

                if (nextRowId > 3) {
                    nextRowId = 0;
                    nextSectorId++;
                }

                // удалим ее из старой позиции
                sectors.get(sectorId).rows[rowId].notes[columnId] = null;

                // и вставим ее в новую позицию
                putNoteItemInSector(itemObj2, sectors, nextSectorId, nextRowId, nextColumnId);
            }

            sectors.get(sectorId).rows[rowId].notes[columnId] = item;
            item.sectorId = sectorId;
            item.rowId = rowId;
            item.columnId = columnId;

            // The element's position is kept in step, so the layout applies to the catalog element
            // too.
            if (item.noteElem != null) {
                item.noteElem.setSectorId(sectorId);
                item.noteElem.setRowId(rowId);
                item.noteElem.setColumnId(columnId);
            }
        }

        return sectors;
    }

    /**
     * Вернуть рабочий стол с уже расставленными позициями заметок
     * по индексам в list'е.
     * @param notesList список заметок
     * @return список секторов рабочего стола с расставленными заметками
     */
    public static ArrayList<NoteDesktopSector> getNoteSectorsFromNoteItems(List<NoteItemClass> notesList) {
        ArrayList<NoteDesktopSector> sectors = new ArrayList<>();
        NoteDesktopSector sector = null;
        for (int i = 0; i < NOTE_DESKTOP_SECTOR_DEFAULT_COUNT; i++) {
            sector = new NoteDesktopSector();
            sector.sectorId = i;

            sectors.add(sector);
        }

        if (notesList != null) {
            if (notesList.size() > 0) {
                for (NoteItemClass item : notesList) {
                    if (!item.noteElem.isDeleted()) {
                        sectors =  putNoteItemInSector(item, sectors, item.sectorId, item.rowId, item.columnId);
                    }
                }
            }
        }

        for (int i = 0; i < sectors.size(); i++) {
            RVSLog.logInfo("NDP", ">sector " + String.valueOf(i));
            RVSLog.logInfo("NDP", sectors.get(i).getReport());
            RVSLog.logInfo("NDP", "<sector " + String.valueOf(i));
        }

        return sectors;
    }

    /**
     * Removes the item from its current cell, if it really is there, before putting it at the new
     * position.
     */
    private static List<NoteDesktopSector> moveNoteItemToNewPlace(NoteItemClass item, ArrayList<NoteDesktopSector> sectors, int newSectorId, int newRowId, int newColumnId) {
        if (item != null) {
            if (isSectorPosValid(item.sectorId, item.rowId, item.columnId)) {
                if (item.sectorId < sectors.size()) {
                    NoteDesktopSector sector = sectors.get(item.sectorId);

                    if (sector != null) {
                        sector.removeNoteItem(item);
                    }
                }
            }
        }

        return putNoteItemInSector(item, sectors, newSectorId, newRowId, newColumnId);
    }

    /**
     * Recomputes positions for the children of every NoteDesk in catalog -11, leaving deleted
     * notes out.
     */
    public static void invalidateNotesPositions() {
        OnlineObjects.ensureItem(NConst.getMsgType(3, 69));
        Catalog catNActMsgs = Container.ensureCatalogByID(-11);

        countOfPosChanges = 0;

        if (catNActMsgs != null) {
            ArrayList<Element> elements = new ArrayList<Element>();

            catNActMsgs.fillElements(elements);
            int i = 0;
            int elemCount = elements.size();
            Element element = null;

            while (i < elemCount) {
                element = elements.get(i);

                if (element instanceof Element.NoteDesk) {
                    ArrayList<Element.NoteElement> noteElems = new ArrayList<>();
                    for (Element childElem : element.getChilds()) {
                        if (childElem instanceof Element.NoteElement) {
                            if (!((Element.NoteElement) childElem).isDeleted()) {
                                noteElems.add((Element.NoteElement) childElem);
                            }
                        }
                    }

                    setPositionsToAllNotes(noteElems);
                }

                i++;
            }
        }

        if (countOfPosChanges > 0) {
            countOfPosChanges = 0;
        }
    }

    /**
     * Sorts the list passed in, in place, by ascending id with nulls last, so the layout comes out
     * the same whatever the input order. Empty or null input does nothing.
     */
    public static void setPositionsToAllNotes(List<Element.NoteElement> notes) {
        List<NoteDesktopSector> sectors = null;

        if (notes != null) {
            if (notes.size() == 0) {
                // если нет элементов для позиционирования
                // то и делать нет чего
                return;
            }
        } else {
            return;
        }

        sectors = new ArrayList<NoteDesktopSector>();
        NoteDesktopSector sector = null;
        for (int i = 0; i < NOTE_DESKTOP_SECTOR_DEFAULT_COUNT; i++) {
            sector = new NoteDesktopSector();
            sector.sectorId = i;

            sectors.add(sector);
        }

        if (notes.size() > 0) {
            Collections.sort(notes, new Comparator<Element.NoteElement>() {
                public int compare(Element.NoteElement element1, Element.NoteElement element2) {
                    if ((element1 == null) && (element2 == null)) {
                        return 0;
                    } else if ((element2 == null)) {
                        return -1;
                    } else if ((element1 == null)) {
                        return 1;
                    }

                    // Subtracting ids can overflow for ids far apart in sign and would then
                    // misorder them.
                    return element1.getId() - element2.getId();
                }
            });

            for (int i = 0; i < notes.size(); i++) {
                Element.NoteElement item = notes.get(i);

                if (item != null) {
                    if (!item.isDeleted()) {
                        sectors = getSectorsWithNote(item, sectors);
                    }
                }
            }
        }
    }

    /**
     * On a collision the current occupant is removed and placed again from its own stored
     * position. If that position is this same cell, it is moved to the next cell, as in
     * putNoteItemInSector.
     */
    private static List<NoteDesktopSector> getSectorsWithNote(Element.NoteElement item, List<NoteDesktopSector> sectors) {
        boolean isPlaceOccupied = false;
        NoteDesktopSector sector = null;

        if (item != null) {
            if (!item.isDeleted()) {
                int itemPosSector = item.sectorId;
                int itemPosRow = item.rowId;
                int itemPosCol = item.columnId;
                boolean checkResult = isSectorPosValid(itemPosSector, itemPosRow, itemPosCol);

                if (!checkResult) {
                    itemPosSector = 0;
                    itemPosRow = 0;
                    itemPosCol = 0;
                }

                while (sectors.size()-1 < itemPosSector) {
                    sectors.add(new NoteDesktopSector());
                }

                sector = sectors.get(itemPosSector);
                isPlaceOccupied = isPlaceInSectorOccupied(sector, itemPosRow, itemPosCol);

                if (isPlaceOccupied) {
                    // если место, которое заметка хочет занять, и так занято
                    // другой заметкой, тогда уберем ту заметку, что здесь и была,
                    // и заново расставим ее по ее собственной позиции
                    Object itemObj = sector.rows[itemPosRow].notes[itemPosCol];
                    Element.NoteElement itemObj3 = (Element.NoteElement) itemObj;

                    // удалим ее из старой позиции
                    sectors.get(itemPosSector).rows[itemPosRow].notes[itemPosCol] = null;

                    // If the occupant's stored position is this same cell, it is moved to the
                    // next cell first, so the new item does not overwrite it.
                    boolean occValid = isSectorPosValid(itemObj3.sectorId, itemObj3.rowId, itemObj3.columnId);
                    if (((occValid ? itemObj3.sectorId : 0) == itemPosSector) &&
                            ((occValid ? itemObj3.rowId : 0) == itemPosRow) &&
                            ((occValid ? itemObj3.columnId : 0) == itemPosCol)) {
                        int nextSectorId = itemPosSector;
                        int nextRowId = itemPosRow;
                        int nextColumnId = itemPosCol + 1;
                        if (nextColumnId >= NOTE_DESKTOP_SECTOR_COLUMN_COUNT) {
                            nextColumnId = 0;
                            nextRowId++;
                        }
                        if (nextRowId >= NOTE_DESKTOP_SECTOR_ROW_COUNT) {
                            nextRowId = 0;
                            nextSectorId++;
                        }
                        if (itemObj3.setSectorId(nextSectorId)) {
                            countOfPosChanges++;
                        }
                        if (itemObj3.setRowId(nextRowId)) {
                            countOfPosChanges++;
                        }
                        if (itemObj3.setColumnId(nextColumnId)) {
                            countOfPosChanges++;
                        }
                    }

                    sectors = getSectorsWithNote(itemObj3, sectors);
                }

                sectors.get(itemPosSector).rows[itemPosRow].notes[itemPosCol] = item;
                // The setters return true when the value changed. Each changed coordinate adds one
                // to countOfPosChanges.
                if (item.setSectorId(itemPosSector)) {
                    countOfPosChanges++;
                }
                if (item.setRowId(itemPosRow)) {
                    countOfPosChanges++;
                }
                if (item.setColumnId(itemPosCol)) {
                    countOfPosChanges++;
                }

            }
        }

        return sectors;
    }

    /**
     * The sector has only a lower bound, since missing sectors are created on demand. Rows and
     * columns must fit within the 4x4 grid.
     */
    private static boolean isSectorPosValid(int itemPosSector, int itemPosRow, int itemPosCol) {
        boolean result = true;

        if ((itemPosSector < 0) || (itemPosRow < 0) || (itemPosCol < 0) || (itemPosRow >= NOTE_DESKTOP_SECTOR_ROW_COUNT) || (itemPosCol >= NOTE_DESKTOP_SECTOR_COLUMN_COUNT)) {
            result = false;
        }

        return result;
    }

}
