/*
 * Backs a ViewPager2 in which each page shows one note sector as a fixed grid of 4 rows by 4
 * cells. onCreateViewHolder builds that grid once per holder. It stores the rows and the 16 cells
 * in row-major order. onBindViewHolder walks sector.rows[row].notes[column] in the same order,
 * filling each cell with a note or clearing it. A tap on a note cell looks up the note through
 * GetNoteItemByIdInterface and hands it to DoShowOneNoteByItemInterface. A long press opens the
 * popup callback, with the note or with null for an empty cell. When a callback is null, the
 * action it backs does nothing.
 */
package ru.talvovan.saharprom.listadapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.OldNotesRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

public class NotesSectorsPagerAdapter extends RecyclerView.Adapter
{
    /**
     * Holds the views built by onCreateViewHolder so binding never inflates. rows has the 4 row
     * views. itemViews has the 16 cells row by row, so a cell's index is row*4+column: row 2,
     * column 1 is index 9.
     */
    public static class NotesSectorViewHolder extends RecyclerView.ViewHolder
    {
        public ArrayList<View> rows = new ArrayList<>();
        public ArrayList<View> itemViews = new ArrayList<>();
        public NotesSectorViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }

    /**
     * A private copy of the caller's list. removePage shrinks it in place and swapItems replaces
     * it.
     */
    List<NoteDesktopParser.NoteDesktopSector> sectors;
    BaseActivity parentBaseActivity;

    /**
     * noteDesktops must not be null, because addAll on null throws. Later changes to the caller's
     * list do not reach the adapter. Any of the three callbacks may be null.
     */
    public NotesSectorsPagerAdapter(List<NoteDesktopParser.NoteDesktopSector> noteDesktops,
                                    BaseActivity parentBaseActivity,
                                    ShowNotePopupInterface showNotePopupInterface,
                                    GetNoteItemByIdInterface getNoteItemByIdInterface,
                                    OldNotesRepresentationController.DoShowOneNoteByItemInterface doShowOneNoteByItemInterface)
    {
        super();
        sectors = new ArrayList<>();
        sectors.addAll(noteDesktops);
        this.parentBaseActivity = parentBaseActivity;
        this.showNotePopupInterface = showNotePopupInterface;
        this.getNoteItemByIdInterface = getNoteItemByIdInterface;
        this.doShowOneNoteByItemInterface = doShowOneNoteByItemInterface;
    }

    /**
     * Receives the long-pressed cell as the anchor. The note is null when the pressed cell is
     * empty.
     */
    public interface ShowNotePopupInterface
    {
        void doShowNotePopup(View anchorView, NoteItemClass note);
    }
    private ShowNotePopupInterface showNotePopupInterface;

    /**
     * Does nothing when no popup callback was given.
     */
    private void doShowNotePopup(View view, NoteItemClass nic)
    {
        if (showNotePopupInterface != null)
            showNotePopupInterface.doShowNotePopup(view, nic);
    }

    public interface GetNoteItemByIdInterface
    {
        NoteItemClass doGetNoteItemById(int noteId);
    }
    private GetNoteItemByIdInterface getNoteItemByIdInterface;

    /**
     * Returns null when no lookup callback was given. That null is then passed on to the show or
     * popup callback.
     */
    private NoteItemClass doGetNoteItemById(int noteId)
    {
        if (getNoteItemByIdInterface != null)
            return getNoteItemByIdInterface.doGetNoteItemById(noteId);
        return null;
    }

    private OldNotesRepresentationController.DoShowOneNoteByItemInterface doShowOneNoteByItemInterface;

    /**
     * Does nothing when no show callback was given.
     */
    private void doShowOneNoteByItem(NoteItemClass nic)
    {
        if (doShowOneNoteByItemInterface != null)
            doShowOneNoteByItemInterface.doShowNote(nic);
    }

    /**
     * viewType is ignored: every holder gets the same 4x4 grid.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = BaseActivity.getOwnLayoutInflater(parentBaseActivity);
        View sectorView = layoutInflater.inflate(R.layout.one_desktop_sector_layout, parent, false);
        NotesSectorViewHolder viewHolder = new NotesSectorViewHolder(sectorView);
        LinearLayout mainLayout = sectorView.findViewById(R.id.noteDesktopSectorMainLayout);
        // 10dp converted to pixels for the current display, used as the gap between rows.
        int paddingInPX = FontController.getPixelsFromDP(10, parentBaseActivity);
        for (int iR = 0; iR < 4; iR++)
        {
            View rowView = layoutInflater.inflate(R.layout.one_desktop_row_layout, mainLayout, false);
            LinearLayout rowLayout = rowView.findViewById(R.id.noteDesktopRowLayout);
            // The first row gets no extra gap. Rows 1 to 3 add the gap to their existing top
            // padding: if 10dp is 30px and a row already has 4px on top, it ends with 34px.
            int padding = (iR == 0) ? 0 : paddingInPX;
            rowLayout.setPadding(rowLayout.getPaddingLeft(), rowLayout.getPaddingTop() + padding, rowLayout.getPaddingRight(), rowLayout.getPaddingBottom());
            for (int iC = 0; iC < 4; iC++)
            {
                View itemView = layoutInflater.inflate(R.layout.one_note_for_sector_layout, rowLayout, false);
                LinearLayout itemMainLayout = itemView.findViewById(R.id.sectorNoteMainLayout);
                // WRAP_CONTENT params let each cell take the size of its content.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                itemMainLayout.setLayoutParams(params);
                rowLayout.addView(itemView);
                // Cells are appended in the same row-major order that onBindViewHolder uses to
                // read itemViews.
                viewHolder.itemViews.add(itemView);
            }
            mainLayout.addView(rowView);
            viewHolder.rows.add(rowView);
        }

        return viewHolder;
    }

    /**
     * Binding does nothing for a foreign holder type, an empty list or an out-of-range position.
     * Each sector must have at least 4 rows, and each row at least 4 entries in notes. Every entry
     * must be a NoteItemClass or null.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if (holder != null)
        {
            if (holder instanceof NotesSectorViewHolder)
            {
                if ((sectors != null) && (sectors.size() != 0))
                {
                    if ((position >= 0) && (position < sectors.size()))
                    {
                        NotesSectorViewHolder viewHolder = (NotesSectorViewHolder)holder;
                        NoteDesktopParser.NoteDesktopSector sector = sectors.get(position);
                        int itemViewIndex = 0;
                        for (int iR = 0; iR < 4; iR++)
                        {
                            NoteDesktopParser.NoteDesktopRow row = sector.rows[iR];
                            for (int iC = 0; iC < 4; iC++)
                            {
                                View itemView = viewHolder.itemViews.get(itemViewIndex);
                                // A null entry marks an empty cell.
                                NoteItemClass nic = (NoteItemClass) row.notes[iC];
                                boolean isEmpty = (nic == null);
                                // This is the tag for an empty cell: sector 3, row 1, column 2
                                // gives "sector=3;row=1;column=2;". A note replaces it below with
                                // "note_id=42;" for note 42. The long-press listener tells the two
                                // apart by prefix.
                                String tagValue = String.format("sector=%d;row=%d;column=%d;", sector.sectorId, iR, iC);
                                ImageView sectorNoteImage = itemView.findViewById(R.id.sectorNoteImage);
                                ImageView sectorNoteAnimation = (ImageView)itemView.findViewById(R.id.sectorNoteAnimation);
                                TextView sectorNoteTextName = itemView.findViewById(R.id.sectorNoteName);
                                if (!isEmpty)
                                {
                                    tagValue = String.format("note_id=%d;", nic.noteId);
                                    if (nic.noteElem != null)
                                    {
                                        // The animation view is changed only when the note has
                                        // noteElem.
                                        boolean hasActiveReminder = nic.noteElem.getReminderStatusByType(7) > 0;
                                        if (hasActiveReminder)
                                        {
                                            // A negative result leaves the animation view
                                            // untouched. Zero or more makes it visible, and a
                                            // positive result also sets the alarm drawable first.
                                            int setAniResult = ValueAnimatorController.setAnimatorToView(111, sectorNoteAnimation, true, "oldNotes", parentBaseActivity);
                                            if (setAniResult >= 0)
                                            {
                                                if (setAniResult > 0)
                                                    sectorNoteAnimation.setImageDrawable(ResImages.getDrawable("@drawable;vmg_alarm"));
                                                BaseActivity.invalidateImgForAlarmAnimation(sectorNoteAnimation);
                                                sectorNoteAnimation.setVisibility(View.VISIBLE);
                                            }
                                        } else
                                        {
                                            // Stops the animator on this view. On result 0,
                                            // rotation is reset about the top-left pivot, so a
                                            // cell recycled from an animated note does not stay
                                            // tilted.
                                            int setAniResult = ValueAnimatorController.setAnimatorToView(111, sectorNoteAnimation, false, "oldNotes", parentBaseActivity);
                                            if (setAniResult == 0)
                                            {
                                                sectorNoteAnimation.setPivotX(0.0f);
                                                sectorNoteAnimation.setPivotY(0.0f);
                                                sectorNoteAnimation.setRotation(0.0f);
                                            }
                                            sectorNoteAnimation.setVisibility(View.GONE);
                                        }
                                    }
                                    sectorNoteImage.setImageDrawable(ResImages.getDrawable(nic.getNoteColorAsRes()));
                                    sectorNoteTextName.setText(nic.noteName);
                                    sectorNoteTextName.setTypeface(FontController.getDefFont(parentBaseActivity));
                                    FontController.setFontToChild(sectorNoteTextName, parentBaseActivity, FontController.getPixelsFromDP(5, parentBaseActivity));
                                    // The note id stored as the name's tag is read back at click
                                    // time with -1 as the default. The click therefore uses the id
                                    // of the note bound at that moment. Only non-negative ids
                                    // trigger the lookup and display.
                                    sectorNoteTextName.setTag(nic.noteId);
                                    itemView.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            TextView textView = (TextView)view.findViewById(R.id.sectorNoteName);
                                            int noteId = StringEx.getIntValueFromViewTag(textView, -1);
                                            if (noteId >= 0)
                                                doShowOneNoteByItem(doGetNoteItemById(noteId));
                                        }
                                    });
                                } else
                                {
                                    // Every visible part is cleared because holders are recycled
                                    // and may still show a previous note. The click listener is
                                    // removed so an empty cell cannot open that old note.
                                    sectorNoteImage.setImageDrawable(null);
                                    int setAniResult = ValueAnimatorController.setAnimatorToView(111, sectorNoteAnimation, false, "oldNotes", parentBaseActivity);
                                    if (setAniResult == 0)
                                    {
                                        sectorNoteAnimation.setPivotX(0.0f);
                                        sectorNoteAnimation.setPivotY(0.0f);
                                        sectorNoteAnimation.setRotation(0.0f);
                                    }
                                    sectorNoteAnimation.setVisibility(View.GONE);
                                    sectorNoteTextName.setText("");
                                    itemView.setOnClickListener(null);
                                }
                                String finalTagValue = tagValue;
                                itemView.setOnLongClickListener(new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View v)
                                    {
                                        // The tag is read from the view at press time. It
                                        // therefore follows whatever setTag at the end of this
                                        // loop stored last.
                                        if (v != null)
                                        {
                                            // Tag is either "note_id=N;" for a note or "sector=..." for an empty cell
                                            String tag = (String) v.getTag();
                                            if (tag != null)
                                            {
                                                // Expects "note_id=42;" to yield 42. Text that does
                                                // not parse gives -1, and then no popup is shown.
                                                if (tag.startsWith("note_id"))
                                                {
                                                    StringEx.SimpleParse2 parse2 = new StringEx.SimpleParse2(tag);
                                                    String part = parse2.cutBefore(";");
                                                    part = part.replace("note_id=", "");
                                                    int noteId = StringEx.strToInt(part, -1);
                                                    if (noteId >= 0)
                                                        doShowNotePopup(v, doGetNoteItemById(noteId));
                                                } else if (tag.startsWith("sector"))
                                                    doShowNotePopup(v, null);
                                            }
                                        }
                                        // Returning true consumes the long press, so the ordinary
                                        // click does not also fire.
                                        return true;
                                    }
                                });
                                // The cell tag is set on every bind, so each cell's tag matches
                                // its current content.
                                itemView.setTag(finalTagValue);
                                itemViewIndex++;
                            }
                        }
                        // Runs after all 16 cells are filled, because row heights depend on the
                        // bound text and images.
                        invalidateRowHeights(viewHolder.rows);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return sectors.size();
    }

    /**
     * Detaching and reattaching the adapter makes ViewPager2 rebuild every page around the
     * shortened list. An index outside the list changes nothing. The given index is returned in
     * either case.
     */
    public int removePage(ViewPager2 viewPager, int indexOfRemovedPage)
    {
        if ((indexOfRemovedPage >= 0) && (indexOfRemovedPage < sectors.size()))
        {
            viewPager.setAdapter(null);
            sectors.remove(indexOfRemovedPage);
            viewPager.setAdapter(this);
        }
        return indexOfRemovedPage;
    }

    /**
     * Copies the given list and redraws all pages.
     */
    public void swapItems(List<NoteDesktopParser.NoteDesktopSector> desktopSectors, ViewPager2 viewPager)
    {
        sectors = new ArrayList<>(desktopSectors);
        notifyDataSetChanged();
    }

    /**
     * Measures each row with no size limit and gives every row the tallest height. Heights of 120,
     * 150, 130 and 120 all become 150. New WRAP_CONTENT params replace each row's existing params.
     * If every row measures 0, nothing changes.
     */
    private void invalidateRowHeights(ArrayList<View> rows)
    {
        int maxRowHeight = 0;
        if (rows != null)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                View rowView = rows.get(i);
                rowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int height = rowView.getMeasuredHeight();
                if (height > maxRowHeight)
                    maxRowHeight = height;
            }
        }
        if (maxRowHeight > 0)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                View rowView = rows.get(i);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                params.height = maxRowHeight;
                rowView.setLayoutParams(params);
            }
        }
    }

    private void fillDotsLayout(LinearLayout linearLayout)
    {
    }
}
