/*
 * Holds one archived note's date, caption and text, and turns the stored date into display text.
 */
package ru.talvovan.saharprom.listadapters;

import ru.talvovan.saharprom.ustr.StringEx;

public class NoteArchiveItemClass
{
    public int date;
    public String noteCaption;
    public String noteText;

    public NoteArchiveItemClass(int date, String noteCaption, String noteText)
    {
        this.date = date;
        this.noteCaption = noteCaption;
        this.noteText = noteText;
    }

    /**
     * Adds the stored offset to a fixed base, so a date of 3600 gives 1262307600, one hour past
     * the base.
     */
    public String getDateAsStr()
    {
        // date is stored in seconds since 2010-01-01 00:00 UTC
        int viewDate = 1262304000 + this.date;
        return StringEx.getViewDateTimeAsStr(viewDate, false);
    }
}
