/*
 * Holds one note's list data (id, color, name, content type) and its desktop cell, tied to the
 * catalog NoteElement that the constructor looks up by the same id. The note text is read from the
 * database on demand and turned into HTML, with RTF going through BBCode first. getNoteColorAsRes
 * builds the descriptor string that list adapters pass to ResImages for the note's icon. Static
 * helpers read content type codes and link ids.
 */
package ru.talvovan.saharprom.listadapters;

import android.database.Cursor;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.RTFParser;
import ru.talvovan.saharprom.ustr.StringEx;

public class NoteItemClass {
    /**
     * Filled by casting the result of Container.ensureElementByID(noteId, -10); the cast throws if
     * that element is not a NoteElement.
     */
    public Element.NoteElement noteElem = null;
    public int noteId;
    public int noteColor;
    public String noteName;
    public int contentType;

    /**
     * Desktop cell; NoteDesktopParser.putNoteItemInSector rewrites these and copies them into
     * noteElem when one is present.
     */
    public int sectorId;
    public int rowId;
    public int columnId;

    /**
     * Codes for contentType, read by getNoteTextAsHtml and the static helpers below.
     */
    public static final int CONTENT_RTF = 0;
    public static final int CONTENT_PLAINTEXT = 1;
    public static final int CONTENT_LINK = 2;

    public NoteItemClass(int noteIdParam, int noteColorParam, String noteNameParam, int contentTypeParam) {
        noteId = noteIdParam;
        noteColor = noteColorParam;
        noteName = noteNameParam;
        contentType = contentTypeParam;

        noteElem = (Element.NoteElement)Container.ensureElementByID(noteIdParam, -10);
    }

    /**
     * Only RTF is converted to BBCode first; plain text and links go straight into the BBCode to
     * HTML step.
     */
    public String getNoteTextAsHtml() {
        String str = getNoteText(noteId);

        if (contentType == CONTENT_RTF) {
            str = RTFParser.getRTFAsBBCode(str);
        }

        str = BBCode.BBCodeToHtml(str);

        return str;
    }

    /**
     * Reads column 8 of the query result; if several rows match, the last row wins, and with no
     * rows the result is "". The finally block closes the cursor even when reading throws.
     */
    public static String getNoteText(int noteId) {
        String noteText = "";
        Cursor cursor = null;

        try {
            cursor = DB.makeRawQuery(
                    Tables.NOTES.getNoteFieldsById(noteId));

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    noteText = cursor.getString(8);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return noteText;
    }

    /**
     * Takes the text after the last dot: "a.b.pdf" gives "pdf", "name." gives "", and a name
     * without a dot gives "".
     */
    public String getFileExtensionFromName() {
        String result = "";

        if ((noteName != null) && (noteName.length() > 0)) {
            int dotPos = noteName.lastIndexOf(".");

            if (dotPos >= 0) {
                result = noteName.substring(dotPos+1);
            }
        }

        return result;
    }

    public String getNoteColorAsRes() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("$note_image;@drawable");
        strBuilder.append(";");
        strBuilder.append(String.format("notecolor=%s", String.valueOf(noteColor)));

        // цвет -2 обозначает заметку с файлом
        if (noteColor == -2) {
            strBuilder.append(";");
            strBuilder.append(String.format("extension=%s", getFileExtensionFromName()));
        }

        if (noteElem != null) {
            if (noteElem.getReminderStatusByType(7) == 0) {
                strBuilder.append(";");
                strBuilder.append("alarm");
            }
        }

        return strBuilder.toString();
    }


    public static String getContentTypeAsString(int varContentType) {
        String result = "";

        // Unknown codes get a label with the number appended, so 5 gives "Неизвестный формат 5".
        switch (varContentType) {
            case CONTENT_RTF:
                result = "RTF";

                break;

            case CONTENT_PLAINTEXT:
                result = "Обычный текст";

                break;

            case CONTENT_LINK:
                result = "Ссылка";

                break;

            default:
                result = "Неизвестный формат " + varContentType;
        }

        return result;
    }

    public boolean isNoteAlarmRunning() {
        // Needs a non-null noteElem, unlike getNoteColorAsRes. Status above 0 counts as running,
        // exactly 0 as set, and negative values as neither.
        return noteElem.getReminderStatusByType(7) > 0;
    }

    public boolean isNoteAlarmSet() {
        return noteElem.getReminderStatusByType(7) == 0;
    }

    public String getReport() {
        String elemStr = "";

        if (noteElem != null) {
            elemStr = String.format("element=%d:%d", noteElem.getCatId(), noteElem.getId());
        }

        return String.format("noteId=%d,noteColor=%d;noteName=%s;contentType=%d", noteId, noteColor, StringEx.strDef(noteName, "(null)"), contentType);
    }

    /**
     * Возвращает значение типа true если content type поддерживается приложением, false иначе
     * @param varContentType тип заметки (CONTENT_RTF/CONTENT_PLAINTEXT/CONTENT_LINK)
     * @param varLinkNoteId идентификатор связанной заметки (для ссылки должен быть -1).
     * @return true если content type поддерживается приложением, false иначе
     */
    public static boolean isContentTypeSupported(int varContentType, int varLinkNoteId) {
        boolean result;
        // The non-short-circuit | evaluates all three tests. Plain text and RTF always pass; a
        // link passes only with linked id -1, so CONTENT_LINK with id 12 gives false.
        result = (varContentType == NoteItemClass.CONTENT_PLAINTEXT) | (varContentType == NoteItemClass.CONTENT_RTF) | ((varContentType == NoteItemClass.CONTENT_LINK) && (varLinkNoteId == -1));
        return result;
    }

    /**
     * Определяет, является ли заметка ссылкой.
     * @param varContentType тип заметки (CONTENT_RTF/CONTENT_PLAINTEXT/CONTENT_LINK)
     * @param varLinkNoteId идентификатор связанной заметки
     * @return true если заметка является ссылкой, false иначе
     */
    public static boolean isNoteUrl(int varContentType, int varLinkNoteId) {
        // Same link test as in isContentTypeSupported, so a link note is supported exactly when
        // this returns true.
        return ((varContentType == NoteItemClass.CONTENT_LINK) && (varLinkNoteId == -1));
    }
}
