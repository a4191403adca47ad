/*
 * Builds and maintains a tabbed note-desktop screen: each desktop from catalog -11 becomes a tab,
 * and the notes of the selected desktop are grouped into sectors that a ViewPager2 pages through,
 * each sector drawn as a 4×4 grid with a row of page dots beneath. The host calls the constructor,
 * then initViews, which wires the supplied views and runs init; after that doOnResume,
 * doHandleMessage and doOnConfigurationChanged keep the screen current. Data flows from Container
 * elements through getNotesOfDesktop into the shared ourNotes list, then into NoteDesktopParser
 * sectors and the pager adapter, and note lookups by id search ourNotes. Long-pressing a grid cell
 * opens a popup that recolours or deletes a note, or creates a note in an empty cell; deletion
 * goes to the server through an NClient job and removes the note locally when the job completes.
 * Catalog and online-object change messages schedule a notice reload, and the reload-complete
 * message rebuilds the tabs and sectors.
 */
package ru.talvovan.saharprom.controllers;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.NoteDesktopParser;
import ru.talvovan.saharprom.listadapters.NoteItemClass;
import ru.talvovan.saharprom.listadapters.NotesListAdapter;
import ru.talvovan.saharprom.listadapters.NotesSectorsPagerAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.subscr.NoteSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.RVSHandler;

public class OldNotesRepresentationController {

    public static final String TAG="ONRC";
    /**
     * Longest tab caption, in characters, before getEllipsizedTabNameIfNeeded cuts it and appends
     * three dots.
     */
    public static final int TAB_NAME_MAX_LENGTH = 20;


    /**
     * Shared static task that doHandleMessage queues through OneThread.addTaskPostpone; it asks
     * NoteSubscr to reload notices, and doHandleMessage answers RM_NOTES_RELOAD_COMPLETE with
     * reloadView.
     */
    public static Runnable reloadNotesRunnable = new Runnable() {
        @Override
        public void run() {
            NoteSubscr.reloadNotices();
        }
    };

    private BaseActivity parentBaseActivity=null;

    private CommonInterfaces.GetAvailableSizeInterface getAvailableSizeInterface=null;
    private DoShowOneNoteByItemInterface doShowOneNoteByItemInterface=null;
    private DoShowOneNoteByIdInterface doShowOneNoteByIdInterface=null;
    private CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface=null;

    /**
     * Notes of the desktop on screen. init creates the list, and reloadTabById clears and refills
     * it in place, so the reference given to notesAdapter and the one searched by
     * getNoteItemByNoteId stay the same object.
     */
    private List<NoteItemClass> ourNotes=null;
    private NotesListAdapter notesAdapter=null;

    private TabHost mTabHost=null;

    /**
     * Pending server delete job. Its done handler reads the note id from this field's tag and
     * clears the field after handling it.
     */
    NJobOnlineSend jobDeleteNote = null;

    private LinearLayout mainLay =null;
    private LinearLayout dotsLayout =null;
    private ListView notesListView=null;
    private HorizontalScrollView scrollView=null;

    private ViewPager2 pager=null;

    private GestureDetector gestDetect=null;

    private String tabName;

    /**
     * Sectors built from ourNotes by NoteDesktopParser. invalidateDesktopSectors replaces the
     * whole list and hands it to the pager adapter.
     */
    private ArrayList<NoteDesktopParser.NoteDesktopSector> sectors=new ArrayList<>();

    /**
     * Non-deleted desktops in comparator order; the tab order and tabIds follow this list.
     */
    private List<Element> ourDesktops=new ArrayList<>();

    /**
     * Desktop ids as strings, in the same order as the tabs. reloadView uses it to check that the
     * desktop to reselect still exists.
     */
    private ArrayList<String> tabIds=new ArrayList<>();

    private NotesSectorsPagerAdapter pagesAdapter=null;

    /**
     * Chooses between CustomTabsController tabs (tabsLay/tabsScroll) and the framework TabHost
     * path in setDesktopsToTabs and invalidateTabsWidth.
     */
    private boolean newTabController=true;
    private CustomTabsController tabsController=null;
    private LinearLayout tabsLay=null;
    private HorizontalScrollView tabsScroll=null;

    private float initialX=-1;
    private float initialY=-1;

    /**
     * Pager page remembered by invalidateDesktopSectors, where -1 means none. Tab handlers reset
     * it to -1, and reloadView preserves it while the tabs are rebuilt.
     */
    private int previousViewIndex=-1;
    private int previousViewScrollPosX=-1;
    private int previousViewScrollPosY=-1;
    private int restoreScrollCount=0;

    /**
     * Popup currently shown for a long-pressed cell, or null. showNotePopup dismisses any previous
     * one first, so at most one popup from here is open.
     */
    private PopupWindow currNotePopup=null;

    /**
     * Id of the selected desktop as a decimal string, taken from tab tags. Reloads and note
     * creation read it.
     */
    private String currentTabID="";


    /**
     * Refills res with the desktops of the catalog, drops deleted ones and sorts the rest with
     * Element's priority/ID comparator. The index advances only when nothing was removed, because
     * remove shifts the next element into slot i. For example, with [A, B(deleted), C] the loop
     * checks A, removes B, then checks C at index 1.
     */
    private void fillDesktops(List<Element> res) {
        res.clear();
        // -11 is the catalog of note desktops
        Catalog desktops = Container.ensureCatalogByID(-11);
        desktops.fillElements(res);

        if (res.size() > 0) {
            int i = 0;
            while (i<res.size()) {
                Element el=res.get(i);
                if (el.isDeleted()) {
                    RVSLog.logWarning("NOTEDESK", String.format("fillDesktops %s deleted => remove", el.toString()));
                    res.remove(el);
                } else
                    i++;
            }
        }
        Collections.sort(res, Element.getCompareByPriorityID());
    }


    /**
     * Converts a live note element into a NoteItemClass carrying its id, colour, caption, content
     * type and sector/row/column. A null or deleted element gives null, which callers skip.
     */
    private NoteItemClass getItemForNote(Element.NoteElement noteElem){
        NoteItemClass nic=null;
        if (noteElem!=null && !noteElem.isDeleted()) {
            int id_ch=noteElem.getId();
            int type=noteElem.contentType;
            String noteName=noteElem.noteCaption;
            int color=noteElem.color;
            nic=new NoteItemClass(id_ch, color, noteName, type);
            nic.sectorId=noteElem.sectorId;
            nic.rowId=noteElem.rowId;
            nic.columnId=noteElem.columnId;
        }
        return nic;
    }

    /**
     * Collects the non-deleted notes among the children of desktop idDesk. An id that does not
     * parse, such as "abc", gives -1 and an empty list. Otherwise the element is fetched from
     * catalog -11 and cast to NoteDesk, so the id must name a desktop.
     */
    private List<NoteItemClass> getNotesOfDesktop(String idDesk){
        List<NoteItemClass> list=new ArrayList<>();
        int desk_id=StringEx.strToInt(idDesk,-1);
        if (desk_id>=0) {
            RVSLog.logInfo("NOTESACT", ">getNotesOfDesktop for id="+idDesk+" start");
            Element.NoteDesk nd=(Element.NoteDesk) Container.ensureElementByID(desk_id, -11);
            for (Element elem : nd.getChilds()) {
                if (elem instanceof Element.NoteElement) {
                    Element.NoteElement noteElem = (Element.NoteElement) elem;
                    if (noteElem.isDeleted()) continue;
                    NoteItemClass nic = getItemForNote(noteElem);
                    if (nic!=null) {
                        RVSLog.logInfo("NOTESACT", String.format("  note id=%d caption=%s position: sector=%d,row=%d,column=%d",
                                noteElem.getId(),noteElem.getName(),
                                noteElem.sectorId,noteElem.rowId,noteElem.columnId
                                ));
                        list.add(nic);
                    }
                }
            }
            RVSLog.logInfo("NOTESACT", ">getNotesOfDesktop for id="+idDesk+" end");
        }
        return list;
    }

    /**
     * Inflates one pager page: a 4×4 grid of note cells for the sector, with every row stretched
     * to the height of the tallest row. Each cell's tag records what it holds, "note_id=N;" for a
     * note or "sector=S;row=R;column=C;" for an empty slot, and the long-click handler picks the
     * popup kind from that prefix. A null sector yields the inflated layout with no rows.
     */
    public View getViewForDesktopSector(NoteDesktopParser.NoteDesktopSector sector) {

        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(parentBaseActivity);

        View v = inflater.inflate(R.layout.one_desktop_sector_layout, null, false);

        LinearLayout mainLay = v.findViewById(R.id.noteDesktopSectorMainLayout);

        ArrayList<View> allRows = new ArrayList<View>();

        if (sector!=null) {

            final int SPACE_BETWEEN = 10;
            final int space_between_in_pixels = FontController.getPixelsFromDP(SPACE_BETWEEN, parentBaseActivity);

            // a sector is a grid of 4 rows with 4 notes each
            for (int i = 0; i < 4; i++) {
                NoteDesktopParser.NoteDesktopRow row = sector.rows[i];
                View vRow = inflater.inflate(R.layout.one_desktop_row_layout, null, false);
                LinearLayout rowLay = vRow.findViewById(R.id.noteDesktopRowLayout);
                int toAddToY = 0;
                // Only rows after the first get the extra top padding, so the 10dp gap falls
                // between rows and not above the grid.
                if (i>0) toAddToY=space_between_in_pixels;
                rowLay.setPadding(rowLay.getPaddingLeft(),rowLay.getPaddingTop()+toAddToY,rowLay.getPaddingRight(),rowLay.getPaddingBottom());
                for (int j = 0; j < 4; j++) {
                    View vNote = inflater.inflate(R.layout.one_note_for_sector_layout, null, false);
                    LinearLayout mainViewOfNote=vNote.findViewById(R.id.sectorNoteMainLayout);

                    // устанавливаем Layout Params
                    ViewGroup.LayoutParams lpv=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(lpv);
                    mainViewOfNote.setLayoutParams(lp);

                    // An empty cell is null in row.notes. Its tag keeps the grid coordinates so a
                    // new note can be placed there.
                    NoteItemClass nic=(NoteItemClass) row.notes[j];
                    String sTag=String.format("sector=%d;row=%d;column=%d;", sector.sectorId, i, j);
                    if (nic!=null) {
                        // A filled cell's tag is replaced by the note id alone, since the note
                        // carries its own position.
                        sTag=String.format("note_id=%d;", nic.noteId);

                        ImageView imgView = vNote.findViewById(R.id.sectorNoteImage);
                        ImageView imgViewAlarm = vNote.findViewById(R.id.sectorNoteAnimation);

                        if (nic!=null && nic.noteElem!=null) {
                            // The alarm image is animated only when the reminder status of type 7
                            // is positive. A negative result from setAnimatorToView leaves the
                            // image as it is, and a positive result also sets the alarm drawable.
                            boolean bAlarm=nic.noteElem.getReminderStatusByType(7)>0;
                            if (bAlarm) {
                                int r=ValueAnimatorController.setAnimatorToView(111, imgViewAlarm, true, "oldNotes", parentBaseActivity);
                                if (r>=0) {
                                    if (r>0) {
                                        imgViewAlarm.setImageDrawable(ResImages.getDrawable("@drawable;vmg_alarm"));
                                    }
                                    BaseActivity.invalidateImgForAlarmAnimation(imgViewAlarm);
                                    imgViewAlarm.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // With no alarm due, the animator is switched off. On a zero
                                // result, pivot and rotation are reset to 0 before the image is
                                // hidden.
                                int r=ValueAnimatorController.setAnimatorToView(111, imgViewAlarm, false, "oldNotes", parentBaseActivity);
                                if (r==0) {
                                    imgViewAlarm.setPivotX(0);
                                    imgViewAlarm.setPivotY(0);
                                    imgViewAlarm.setRotation(0);
                                }
                                imgViewAlarm.setVisibility(View.GONE);
                            }

                        }

                        imgView.setImageDrawable(ResImages.getDrawable(nic.getNoteColorAsRes()));
                        TextView tv = vNote.findViewById(R.id.sectorNoteName);
                        tv.setText(nic.noteName);
                        tv.setTypeface(FontController.getDefFont(parentBaseActivity));
                        FontController.setFontToChild(tv, parentBaseActivity, FontController.getPixelsFromDP(5, parentBaseActivity));
                        // The TextView tag holds the note id as an Integer. The click handler
                        // reads it back from the clicked cell rather than capturing nic, so it
                        // resolves whatever item ourNotes holds for that id at click time.
                        tv.setTag(nic.noteId);

                        vNote.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TextView tv = view.findViewById(R.id.sectorNoteName);
                                int idNote=StringEx.getIntValueFromViewTag(tv,-1);
                                if (idNote>=0) {
                                    // getNoteItemByNoteId returns null if the note is no longer in
                                    // ourNotes, and doShowOneNoteByItem passes that null on to the
                                    // host unchanged.
                                    doShowOneNoteByItem(getNoteItemByNoteId(idNote));
                                }
                            }
                        });
                    }
                    vNote.setTag(sTag);
                    rowLay.addView(vNote);

                    // Attached to every cell, empty or not.
                    vNote.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (view!=null) {
                                String sTag=(String)view.getTag();
                                if (sTag!=null) {
                                    if (sTag.startsWith("sector")) {
                                        showNotePopup(view, null);
                                    } else if (sTag.startsWith("note_id")) {
                                        StringEx.SimpleParse2 p = new StringEx.SimpleParse2(sTag);
                                        // For "note_id=42;" the first ';'-delimited piece is
                                        // "note_id=42", and removing the prefix leaves "42".
                                        String sId=p.cutBefore(";").replace("note_id=","");
                                        int idNote=StringEx.strToInt(sId,-1);
                                        if (idNote>=0) {
                                            showNotePopup(view, getNoteItemByNoteId(idNote));
                                        }
                                    }
                                }
                            }
                            // Returns true even when no popup was opened, so the long press is
                            // always consumed and no click follows it.
                            return true;
                        }
                    });
                }

                mainLay.addView(vRow);
                allRows.add(vRow);
            }

            // Runs after all four rows are added, so every row can be measured.
            invalidateRowHeights(allRows);
        }

        return v;
    }

    /**
     * Measures each row with no size constraint, keeps the tallest height and sets it as a fixed
     * height on every row, so all rows of a sector line up. For example, heights 120, 150, 120 and
     * 130 give all four rows 150. With a null or empty list, maxHeight stays 0 and no layout
     * params change.
     */
    private void invalidateRowHeights(ArrayList<View> rowsOfSector) {
        int maxHeight=0;
        if (rowsOfSector!=null) {
            for (int i=0; i<rowsOfSector.size(); i++) {
                View vRow=rowsOfSector.get(i);
                vRow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h1=vRow.getMeasuredHeight();
                if (h1 > maxHeight) maxHeight=h1;
            }
        }
        if (maxHeight>0) {
            for (int i=0; i<rowsOfSector.size(); i++) {
                View vRow = rowsOfSector.get(i);
                // устанавливаем Layout Params
                ViewGroup.LayoutParams lpv=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(lpv);
                lp.height=maxHeight;
                vRow.setLayoutParams(lp);
            }
        }
    }

    /**
     * Reloads ourNotes for desktop idDesk and rebuilds the sectors on the UI thread. The pager
     * page is kept only when the selected tab tag starts with "idDesk;"; the ';' stops id 5 from
     * matching a tag such as "51;Work". Otherwise page 0 is used, and an index outside the
     * adapter's count also falls back to 0. init must have run first, since ourNotes,
     * tabsController, pager and pagesAdapter are used directly.
     */
    private void reloadTabById(String idDesk) {
        BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
            @Override
            public void run() {

                // Cleared and refilled in place rather than replaced, so the reference given to
                // notesAdapter in init stays the one being updated.
                ourNotes.clear();

                ourNotes.addAll(getNotesOfDesktop(idDesk));
                if (notesAdapter!= null)
                    notesAdapter.notifyDataSetChanged();


                int n=0;

                String tabTag=tabsController.getCurrentTabTag();

                if (tabTag!=null && tabTag.startsWith(String.format("%s;",idDesk))) {
                    n=pager.getCurrentItem();
                }
                invalidateDesktopSectors(n);

                if (n>=0 && n<pagesAdapter.getItemCount()) {
                    pager.setCurrentItem(n);
                } else {
                    pager.setCurrentItem(0);
                }

                invalidateDotsCount();
            }
        });
    }

    /**
     * Rebuilds sectors from ourNotes and shows them in the pager at page idx. idx is stored in
     * previousViewIndex, or -1 when it is negative or no adapter exists yet, and it is clamped to
     * 0 for display. The first call creates pagesAdapter with the popup, lookup and show-note
     * callbacks and sets it at once; later calls post swapItems and the page change to the UI
     * thread. onPageSelected also calls this, so every page change rebuilds the sector list.
     */
    private void invalidateDesktopSectors(int idx) {

        previousViewIndex=idx;
        if (previousViewIndex<0 || pagesAdapter==null) {
            previousViewIndex=-1;
        }

        int idx1=previousViewIndex;
        if (idx1<0) {
            idx1=0;
        }

        synchronized (OldNotesRepresentationController.this.sectors) {
            sectors = NoteDesktopParser.getNoteSectorsFromNoteItems(ourNotes);

            if (pagesAdapter == null) {
                pagesAdapter = new NotesSectorsPagerAdapter(sectors, parentBaseActivity, new NotesSectorsPagerAdapter.ShowNotePopupInterface() {
                    @Override
                    public void doShowNotePopup(View view, NoteItemClass nic) {
                        showNotePopup(view, nic);
                    }
                }, new NotesSectorsPagerAdapter.GetNoteItemByIdInterface() {
                    @Override
                    public NoteItemClass doGetNoteItemById(int un) {
                        return getNoteItemByNoteId(un);
                    }
                }, OldNotesRepresentationController.this.doShowOneNoteByItemInterface);
                pager.setAdapter(pagesAdapter);
                pager.setCurrentItem(idx1);
                invalidateDotsCount();
            } else {
                final int indexOfCurrentItem=idx1;
                // update of views of pages must be done in a UI thread
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                    @Override
                    public void run() {
                        if (pager != null && sectors != null && pagesAdapter != null) {
                            pagesAdapter.swapItems(sectors, pager);
                            pager.setCurrentItem(indexOfCurrentItem);
                            invalidateDotsCount();
                        }
                    }
                });
            }
        }
    }


    /**
     * Makes dotsLayout hold one ImageView per pager page and gives the current page's dot the
     * selected drawable. Missing dots are appended and surplus ones removed from the end; going
     * from 5 sectors to 3 removes children 4 and then 3. Each dot is sized to its drawable's
     * minimum size plus 4dp padding per side. Each dot gets its own mutated copy of the drawable,
     * so dots do not share drawable state. Nothing happens until dotsLayout, pagesAdapter and
     * pager all exist.
     */
    private void invalidateDotsCount() {
        if (dotsLayout!=null && pagesAdapter!=null && pager!=null) {
            int currentDotsCount=dotsLayout.getChildCount();
            int needDotImages=pagesAdapter.getItemCount();
            int currentItemIndex=pager.getCurrentItem();
            dotsLayout.setGravity(Gravity.CENTER_VERTICAL);
            dotsLayout.setBackgroundResource(R.drawable.rounded_corner);
            int px = FontController.getPixelsFromDP(4, parentBaseActivity);
            if (currentDotsCount<needDotImages) {
                while (currentDotsCount < needDotImages) {
                    ImageView img = new ImageView(parentBaseActivity);
                    img.setPadding(px, px, px, px);
                    dotsLayout.addView(img);
                    currentDotsCount++;
                }
            } else {
                while (currentDotsCount > needDotImages && currentDotsCount>0) {
                    dotsLayout.removeViewAt(currentDotsCount-1);
                    currentDotsCount--;
                }
            }

            int max_height=0;

            for (int i=0; i<needDotImages; i++) {
                boolean isSelected=(i==currentItemIndex);

                Drawable d=ResImages.safeGetDrawableFromResById(parentBaseActivity, isSelected?R.drawable.pager_indicator_selected:R.drawable.pager_indicator_default);
                int w_d=d.getMinimumWidth();
                int h_d=d.getMinimumHeight();

                if (h_d > max_height) max_height = h_d;

                //  устанавливаем Layout Params
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                lp.width = w_d + px * 2;
                lp.height = h_d + px * 2;

                ImageView v = (ImageView) dotsLayout.getChildAt(i);
                v.setLayoutParams(lp);
                v.setImageDrawable(d.getConstantState().newDrawable().mutate());
                v.requestLayout();
                v.invalidate();
            }
        }
    }

    /**
     * Cuts a name longer than max_length to max_length-3 characters plus "...", so the result is
     * exactly max_length long. For example, max 20 and a 25-character name keep its first 17
     * characters. A max_length of 3 or less returns the name untouched, null included.
     */
    public String getEllipsizedTabNameIfNeeded(String tabName, int max_length) {
        if (max_length<=3) return tabName;
        String res=StringEx.strDef(tabName,"");
        if (res.length()>max_length) {
            res=res.substring(0,max_length-3)+"...";
        }
        return res;
    }

    /**
     * Rebuilds the tab strip from ourDesktops and refills tabIds in the same order. With the
     * custom controller, the controller is created on first use or emptied, and each desktop
     * becomes a tab tagged "id;name" whose view shows the name ellipsized to TAB_NAME_MAX_LENGTH;
     * the first tab is then selected. On the TabHost path, each desktop gets a tab tagged with its
     * id alone, all pointing at the notesDesktopLayout content, plus a change listener that
     * reloads the chosen desktop.
     */
    private void setDesktopsToTabs(){

        tabIds.clear();

        if (newTabController) {
            if (tabsLay!=null) tabsLay.setVisibility(View.VISIBLE);
            if (tabsScroll!=null) tabsScroll.setVisibility(View.VISIBLE);
            if (tabsController==null) {
                tabsController=new CustomTabsController();
                int colorActiveBG= ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorTabSelected);
                int colorNonActiveBG=ResImages.safeGetColorFromResById(parentBaseActivity, R.color.colorPrimary);
                tabsController.initTabController("old_notes_tabs",parentBaseActivity, tabsLay, tabsScroll, 0, colorActiveBG, colorNonActiveBG);
            } else {
                tabsController.removeAllTabs();
            }

            View.OnClickListener onClickTab=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view==null) return;
                    String sTag=(String) view.getTag();
                    if (sTag==null) return;
                    StringEx.SimpleParse2 p=new StringEx.SimpleParse2(sTag);

                    // A tag such as "12;Desk" gives currentTabID "12"; the name part is used only
                    // for the caption.
                    currentTabID = p.cutBefore(";");

                    // Resets the remembered page before reloading the chosen desktop.
                    previousViewIndex=-1;

                    reloadTabById(currentTabID);
                }
            };


            CommonInterfaces.GetViewForTabInterface getViewForTabInterface=new CommonInterfaces.GetViewForTabInterface() {
                @Override
                public LinearLayout doGetViewForTab(String tabTag, boolean isActive) {

                    if (tabTag==null) return null;

                    StringEx.SimpleParse2 p=new StringEx.SimpleParse2(tabTag);

                    p.cutBefore(";"); // skip id

                    String sName=p.getCurrContent();

                    TextView tv = new TextView(parentBaseActivity);

                    int p_in_px = FontController.getPixelsFromDP(5, parentBaseActivity);
                    tv.setPadding(2 * p_in_px, p_in_px, 2 * p_in_px, p_in_px);
                    FontController.setTextSizeToView(tv, FontController.getDefTextSizeInSPMedium((int) FontAdjustmentRepresentationController.getContactsOrgNameSPSize()));
                    tv.setSingleLine(true);

                    sName=getEllipsizedTabNameIfNeeded(sName,TAB_NAME_MAX_LENGTH);
                    tv.setTextColor(Color.parseColor("#ffffff"));
                    tv.setText(sName);

                    LinearLayout newLay=new LinearLayout(parentBaseActivity);
                    newLay.addView(tv);

                    return newLay;
                }
            };

            for (Element desk : ourDesktops) {
                String sId=Integer.toString(desk.getId());
                // Tag format "id;name": onClickTab reads the id and doGetViewForTab reads the
                // name.
                String sTag=String.format("%s;%s", sId, desk.getName());
                tabsController.addTab(sTag, onClickTab, getViewForTabInterface);
                tabIds.add(sId);
            }

            tabsController.invalidateTabsSize();
            // Selecting index 0 matches init, which loads the first desktop's notes into ourNotes.
            tabsController.setSelectedTabIndex(0);
        } else {
            if (tabsLay!=null) tabsLay.setVisibility(View.GONE);
            if (tabsScroll!=null) tabsScroll.setVisibility(View.GONE);
            if (mTabHost != null) {
                mTabHost.getTabWidget().removeAllViews();
                mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                mTabHost.getTabWidget().setMeasureWithLargestChildEnabled(false);


                for (Element desk : ourDesktops) {
                    String sId = Integer.toString(desk.getId());
                    TabHost.TabSpec tabSpec = mTabHost
                            .newTabSpec(sId);

                    tabIds.add(sId);

                    tabSpec.setIndicator(desk.getName());
                    tabSpec.setContent(R.id.notesDesktopLayout);
                    mTabHost.addTab(tabSpec);

                    // The tab just added is the last child of the TabWidget, so its title view can
                    // be styled only after addTab creates it.
                    int q = mTabHost.getTabWidget().getTabCount() - 1;
                    View tabView = mTabHost.getTabWidget().getChildAt(q);
                    if (tabView != null) {
                        TextView vTabCaptionTV = tabView.findViewById(android.R.id.title);
                        vTabCaptionTV.setSingleLine(true);
                        vTabCaptionTV.setTextColor(Color.parseColor("#ffffff"));

                        tabView.setBackgroundResource(R.drawable.tab_background);
                    }

                }

                invalidateTabsWidth();

                mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String s) {
                        currentTabID = s;
                        previousViewIndex = -1;
                        reloadTabById(currentTabID);
                    }
                });
            } else {
                RVSLog.logError("NA", "NotesActivity.OnCreateView 2 adding desktops !!! no tab host !!!");
            }
        }
    }

    /**
     * Passes null and 7 to the host's notification-info callback, and does nothing when no
     * callback was supplied.
     */
    private void doAddMyNotificationInfoToList() {
        if (addMyNotificationInfoToListInterface!=null) {
            addMyNotificationInfoToListInterface.doAddMyNotificationInfoToList(null, 7);
        }
    }

    /**
     * Stores the host's callbacks only; no views or data are touched until initViews runs. Any
     * callback may be null: the show-note helpers then do nothing, and getAvailableSize falls back
     * to the activity's screen size.
     */
    public OldNotesRepresentationController(BaseActivity parentBaseActivity, CommonInterfaces.GetAvailableSizeInterface getAvailableSizeInterface, DoShowOneNoteByItemInterface doShowOneNoteByItemInterface, DoShowOneNoteByIdInterface doShowOneNoteByIdInterface, CommonInterfaces.AddMyNotificationInfoToListInterface addMyNotificationInfoToListInterface) {
        super();

        this.parentBaseActivity = parentBaseActivity;
        this.getAvailableSizeInterface = getAvailableSizeInterface;
        this.doShowOneNoteByItemInterface = doShowOneNoteByItemInterface;
        this.doShowOneNoteByIdInterface = doShowOneNoteByIdInterface;

        this.addMyNotificationInfoToListInterface=addMyNotificationInfoToListInterface;
    }

    /**
     * Takes the views owned by the host layout and runs init. It must be called before the resume,
     * message and configuration hooks, which rely on the lists, tabs and pager set up there.
     */
    public void initViews(TabHost mTabHost, LinearLayout tabsLay, HorizontalScrollView tabsScroll, ListView notesListView, HorizontalScrollView scrollView, ViewPager2 pager, LinearLayout mainLay, LinearLayout dotsLayout){
        this.mTabHost = mTabHost;
        this.tabsLay=tabsLay;
        this.tabsScroll=tabsScroll;
        this.notesListView = notesListView;
        this.scrollView = scrollView;
        this.mainLay = mainLay;

        this.dotsLayout = dotsLayout;

        this.pager=pager;

        init();
    }

    public void doOnStart(){
    }

    /**
     * Runs the first load in a fixed order. It registers notification info, reloads notices and
     * recomputes note positions, then reads the desktops and loads the first desktop's notes into
     * a new ourNotes, setting currentTabID to that desktop's id. With no desktops, ourNotes stays
     * empty and currentTabID is left as it was. The notes list view gets an adapter but is hidden,
     * so the visible UI is the tabs and pager. The page-change callback is registered before
     * invalidateDesktopSectors(0) creates and attaches the pager adapter.
     */
    private void init() {

        doAddMyNotificationInfoToList();

        NoteSubscr.reloadNotices();

        NoteDesktopParser.invalidateNotesPositions();

        fillDesktops(ourDesktops);

        ourNotes = new ArrayList<NoteItemClass>();

        if (ourDesktops.size() != 0) {
            currentTabID = String.valueOf(ourDesktops.get(0).getId());
            ourNotes.addAll(getNotesOfDesktop(String.valueOf(ourDesktops.get(0).getId())));
        }

        notesAdapter = new NotesListAdapter(parentBaseActivity, ourNotes);

        notesListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);

        ListViewDecorator.removeListViewSelect(notesListView, parentBaseActivity, true);

        notesListView.setAdapter(notesAdapter);
        notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                // arg2 is the clicked row's position in notesAdapter.
                NoteItemClass noteItem=(NoteItemClass) notesAdapter.getItem(arg2);
                doShowOneNoteByItem(noteItem);

            }
        });


        notesListView.setVisibility(View.GONE);

        setDesktopsToTabs();

        mainLay.setVisibility(View.VISIBLE);




        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback(){

            @Override
            public void onPageScrolled(int i_p, float v_p, int i1_p) {

            }
            @Override
            public void onPageSelected(int i_p) {
                // Each page selection rebuilds the sectors and records the page as
                // previousViewIndex.
                invalidateDesktopSectors(i_p);
                invalidateDotsCount();
            }

            @Override
            public void onPageScrollStateChanged(int i_p) {

            }
        });

        invalidateDesktopSectors(0);
    }

    /**
     * Searches ourNotes in order for the first item with this id. Returns null when none matches,
     * for example after a reload dropped the note.
     */
    private NoteItemClass getNoteItemByNoteId(int id_note) {
        NoteItemClass nic=null;
        for (NoteItemClass n1 : ourNotes) {
            if (n1.noteId==id_note) {
                nic=n1;
                break;
            }
        }
        return nic;
    }

    /**
     * Forwards to the host callback if one was supplied, passing a null item through as is.
     */
    private void doShowOneNoteByItem(NoteItemClass noteItem){
        if (doShowOneNoteByItemInterface!=null) {
            doShowOneNoteByItemInterface.doShowNote(noteItem);
        }
    }

    public void doShowOneNoteById(int id) {
        if (doShowOneNoteByIdInterface!=null) {
            doShowOneNoteByIdInterface.doShowNote(id);
        }
    }

    /**
     * Returns the size from the host callback when one was supplied, else the activity's available
     * screen size. Tab widths and popup placement use it.
     */
    public Point getAvailableSize() {
        Point p = null;
        if (getAvailableSizeInterface!=null) {
            p = getAvailableSizeInterface.doGetAvailableSize();
        } else p=parentBaseActivity.getAvailableScreenSize();
        return p;
    }

    /**
     * Spreads the framework TabHost tabs over the available width using layout weights; the
     * custom-controller path just asks the controller to resize. Each tab is measured first. If
     * the total exceeds the width, the measured widths become the weights and the scroll view
     * wraps its content. Otherwise the widths are stretched to fill the width: equal shares when
     * no tab needs more than width/n, else shares proportional to the measured widths. Any pixels
     * left over are handed out one at a time from the first tab.
     */
    private void invalidateTabsWidth() {
        RVSLog.logInfo(TAG,">tabs:oldnotes");

        if (newTabController) {
            if (tabsController!=null) {
                tabsController.invalidateTabsSize();
            } else {
                RVSLog.logError(TAG, "oldnotes invalidateTabsWidth !!! no tabsController !!!");
            }
        } else {
            if (mTabHost != null) {

                int nTab = ourDesktops.size();
                ArrayList<Integer> alTabWeight = new ArrayList<Integer>();

                int maxW = 0;
                int totalW = 0;

                for (int i = 0; i < nTab; i++) {
                    int tabWidthRequired = 0;

                    View childs = mTabHost.getTabWidget().getChildAt(i);
                    if (childs != null) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childs.getLayoutParams();
                        childs.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int n = childs.getMeasuredWidth();
                        if (n > maxW) maxW = n;

                        tabWidthRequired = n;
                    }

                    RVSLog.logInfo(TAG, String.format(">tabs:oldnotes %d need %d", i, tabWidthRequired));
                    int mul = 1;
                    alTabWeight.add(tabWidthRequired);
                    totalW += tabWidthRequired * mul;
                }

                int w_scr = getAvailableSize().x;

                RVSLog.logInfo(TAG, String.format(">tabs:oldnotes max -> %d", maxW));
                RVSLog.logInfo(TAG, String.format(">tabs:oldnotes screen - %d", w_scr));
                RVSLog.logInfo(TAG, String.format(">tabs:oldnotes total - %d", totalW));

                boolean enableScroll = (totalW > w_scr);

                // Fading is turned off only when scrolling is needed, so the scrollbar then stays
                // visible.
                scrollView.setScrollbarFadingEnabled(!enableScroll);
                // Example: width 1000 and tabs needing 200, 300 and 100. The equal share of 333 is
                // not below the widest tab (300), so each tab gets 333; the 1 pixel left over goes
                // to the first tab, giving 334, 333 and 333.
                if (totalW > 0 && w_scr > 0 && !enableScroll) {

                    float j = nTab;
                    float q = w_scr;
                    float r = totalW;

                    float w_tab_step = q / j;

                    RVSLog.logInfo(TAG, String.format(">tabs:oldnotes avwidth -> %d", (int) w_tab_step));

                    // if some tab needs more than an equal share, tabs get widths proportional to their needs
                    boolean p = w_tab_step < maxW;

                    totalW = 0;
                    for (int i = 0; i < nTab; i++) {
                        float w_need = alTabWeight.get(i);
                        int curr_w = 0;
                        // Example: width 1000 and tabs needing 500, 200 and 100, a total of 800.
                        // 500 exceeds the share of 333, so the widths become 500*1000/800=625, 250
                        // and 125.
                        if (p) {
                            curr_w = (int) (w_need * q / r);
                        } else {
                            curr_w = (int) w_tab_step;
                        }
                        totalW += curr_w;
                        alTabWeight.set(i, curr_w);
                    }

                    totalW = 0;
                    for (int i = 0; i < nTab; i++) {
                        totalW += alTabWeight.get(i);
                    }
                    // Integer truncation can leave the sum short of the width. one is the even
                    // part of the gap, and l is the remainder; the first l tabs each get one extra
                    // pixel.
                    if (totalW < w_scr) {
                        r = w_scr - totalW;
                        int one = (int) (r / (float) nTab);
                        totalW = 0;
                        int l = (int) r - one * nTab;
                        RVSLog.logInfo(TAG, String.format(">tabs:oldnotes left sp=%d one=%d l=%d", (int) r, one, l));
                        for (int i = 0; i < nTab; i++) {
                            int curr_w = one + alTabWeight.get(i);
                            if (l > 0) {
                                curr_w++;
                                l--;
                            }
                            RVSLog.logInfo(TAG, String.format(">tabs:oldnotes %d w -> %d", i, curr_w));
                            alTabWeight.set(i, curr_w);
                        }
                        for (int i = 0; i < nTab; i++) {
                            totalW+=alTabWeight.get(i);
                        }
                    }
                }
                totalW = 0;
                for (int i = 0; i < nTab; i++) {
                    View tw_lay = mTabHost.getTabWidget().getChildAt(i);
                    if (tw_lay != null) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tw_lay.getLayoutParams();

                        int n = alTabWeight.get(i);

                        // The widths become weights and weightSum becomes their total, so each
                        // tab's share of the widget matches its computed width.
                        lp.weight = n;

                        totalW += n;

                        RVSLog.logInfo(TAG, String.format(">tabs:oldnotes %d w f -> %d", i, n));

                        tw_lay.setLayoutParams(lp);
                    }
                }

                mTabHost.getTabWidget().setWeightSum(totalW);

                ViewGroup.LayoutParams lp = scrollView.getLayoutParams();

                // When tabs overflow, the scroll view wraps its content so it can scroll;
                // otherwise it matches the parent, so the weighted tabs fill the width.
                if (enableScroll) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

                scrollView.setLayoutParams(lp);
            } else {
                RVSLog.logError("NA", "NotesActivity.invalidateTabsWidth !!! no tab host !!!");
            }
        }
    }

    /**
     * Reloads the selected desktop's notes and sectors, then refreshes the dots.
     */
    public void doOnResume() {

        reloadTabById(currentTabID);
        invalidateDotsCount();
    }

    /**
     * Reacts to app messages and always returns false. Changes to catalogs -10/-11, or to the
     * listed note online-object subtypes, post reloadNotesRunnable through OneThread with a 400
     * delay. RM_NOTES_RELOAD_COMPLETE is answered by reloadView, which also picks up added,
     * removed or renamed desktops. Flag and reminder changes call only reloadTabById for the
     * current desktop.
     */
    public boolean doHandleMessage(Message msg) {
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED: {
                // catalogs -10 (notes) and -11 (note desktops)
                if (msg.arg1== -10 ||
                        msg.arg1== -11
                ) {
                    System.out.println("notes and/or note desktops changed");

                    OneThread.addTaskPostpone(reloadNotesRunnable,400);
                }
            } break;
            case RVSHandler.RM_ONLINE_OBJECT_CHANGED: {
                if (msg.arg1==NConst.SUB_TYPE_remindNotes ||
                        msg.arg1==NConst.SUB_TYPE_attentionOnNOTES ||
                        msg.arg1==NConst.SUB_TYPE_deskNotes ||
                        msg.arg1==NConst.SUB_TYPE_posNotes ||
                        msg.arg1==NConst.SUB_TYPE_colorNotes
                   ) {
                    OneThread.addTaskPostpone(reloadNotesRunnable,400);
                }
            } break;
            case RVSHandler.RM_NOTES_RELOAD_COMPLETE: {
                reloadView(currentTabID);
            } break;
            case RVSHandler.RM_FLAGS_CHANGED:
            case RVSHandler.RM_NOTE_REMINDERS_CHANGED: {
                reloadTabById(currentTabID);
            } break;
        }
        return false;
    }

    /**
     * Recomputes tab widths, because the size from getAvailableSize can differ after a
     * configuration change.
     */
    public void doOnConfigurationChanged(Configuration newConfig) {
        invalidateTabsWidth();
    }

    /**
     * Opens a horizontal popup near cell v. For an existing note it shows the colours other than
     * the current one, out of five, plus a delete button. For an empty cell (null item) it shows
     * all five colours, and picking one creates a note there. Any previous popup is dismissed
     * first. The popup is shown from a Runnable posted to v with the computed position.
     */
    private void showNotePopup(View v, NoteItemClass noteItemOrNull){
        final NoteItemClass noteItem=noteItemOrNull;

        BaseActivity.dismissPopup(currNotePopup);

        currNotePopup=null;

        LinearLayout lay = new LinearLayout(parentBaseActivity);
        lay.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        lay.setGravity(Gravity.CENTER_VERTICAL);
        lay.setLayoutParams(lp);

        if (noteItem!=null) {
            // A note with a negative colour returns here, after the old popup was already
            // dismissed, so no popup stays open.
            if (noteItem.noteColor<0) return;
            int currNoteColor=noteItem.noteColor;
            // five note colors
            for (int i=0; i<5; i++) {
                // Skipping the current colour leaves four choices; for example, a note of colour 2
                // offers 0, 1, 3 and 4.
                if (i==currNoteColor) continue;
                ImageView img=new ImageView(parentBaseActivity);
                img.setTag(String.valueOf(i));
                Drawable d=ResImages.getDrawable("$note_image;@drawable;notecolor="+String.valueOf(i));
                img.setImageDrawable(d);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String sNewColor=(String) view.getTag();
                        if (sNewColor!=null) {
                            int idxColor=StringEx.strToInt(sNewColor, -1);
                            if (idxColor>=0) {

                                // The change is sent through NoteSubscr. The local item and the
                                // cell image inside v are updated right away, so the grid shows
                                // the new colour without a reload.
                                NoteSubscr.changeNoteColor(noteItem.noteId, idxColor);

                                noteItem.noteColor=idxColor;

                                View vNote=v.findViewById(R.id.sectorNoteImage);
                                if (vNote!=null) {
                                    ImageView imgNote=(ImageView) vNote;
                                    Drawable d=ResImages.getDrawable("$note_image;@drawable;notecolor="+String.valueOf(idxColor));
                                    imgNote.setImageDrawable(d);
                                }

                                BaseActivity.dismissPopup(currNotePopup);
                                currNotePopup=null;
                            }
                        }
                    }});
                lay.addView(img);
            }
            ImageView imgDelete=new ImageView(parentBaseActivity);
            Drawable dDelete=ResImages.safeGetDrawableFromResById(android.R.drawable.ic_delete);
            imgDelete.setImageDrawable(dDelete);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogInfo di = new DialogInfo("Заметки", "Удалить заметку?", 2, -1);
                    DialogActivity.showDialogForActivity(parentBaseActivity, di, new DialogInfo.IDialogResult() {
                        @Override
                        public void onDialogResult(DialogInfo _di, int buttonResult) {
                            // Only a dialog result of 2 deletes the note; with any other result
                            // the popup stays open.
                            if (buttonResult == 2) {
                                deleteNoteItem(noteItem);

                                BaseActivity.dismissPopup(currNotePopup);
                                currNotePopup = null;
                            }
                        }
                    }, false);
                }
            });
            lay.addView(imgDelete);
        } else {
            for (int i=0; i<5; i++) {
                ImageView img=new ImageView(parentBaseActivity);
                img.setTag(String.valueOf(i));
                Drawable d=ResImages.getDrawable("$note_image;@drawable;notecolor="+String.valueOf(i));
                img.setImageDrawable(d);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String sColor=(String) view.getTag();
                        if (sColor!=null) {
                            int idxColor=StringEx.strToInt(sColor,-1);
                            if (idxColor>=0) {

                                // v is the long-pressed empty cell, whose tag is
                                // "sector=S;row=R;column=C;". For example,
                                // "sector=1;row=2;column=3;" gives sector 1, row 2 and column 3.
                                // Missing parts stay -1, and an unparsable currentTabID gives desk
                                // 0.
                                String sTable=(String) v.getTag();
                                int desk_id=StringEx.strToInt(currentTabID,0);

                                int sector_id=-1;
                                int position_row=-1;
                                int position_column=-1;
                                if (sTable!=null) {
                                    StringEx.SimpleParse2 p=new StringEx.SimpleParse2(sTable);
                                    String sec=p.cutBefore(";");
                                    sector_id=getIdFromStr(sec,"sector=",-1);
                                    String row=p.cutBefore(";");
                                    position_row=getIdFromStr(row,"row=",-1);
                                    String col=p.cutBefore(";");
                                    position_column=getIdFromStr(col,"column=",-1);
                                }

                                // Dismissed before the note is created, so the popup is gone by
                                // the time the new note is shown.
                                BaseActivity.dismissPopup(currNotePopup);
                                currNotePopup = null;

                                // A negative result skips the rest. Otherwise the colour and the
                                // element's position string are pushed through NoteSubscr, and the
                                // note is opened by id.
                                int new_note_id = NoteSubscr.createNewNote(idxColor, desk_id, sector_id, position_row, position_column);
                                if (new_note_id >= 0) {
                                    NoteSubscr.changeNoteColor(new_note_id, idxColor);

                                    Element.NoteElement ne = (Element.NoteElement) Container.getElementByID(new_note_id, -10);
                                    if (ne != null) {
                                        String new_pos = ne.getPositionContentForOnlineObj();
                                        NoteSubscr.changeNotePos(new_note_id, new_pos);
                                    }

                                    doShowOneNoteById(new_note_id);
                                }

                            }
                        }
                    }
                });
                lay.addView(img);
            }
        }

        // The popup is centred horizontally on v: x is v's left minus half the width difference.
        // For example, v at x 100 and 80 wide, with a 200-wide popup, gives x 40. y is v's top
        // plus half the popup height. Both are then pulled back so that a box of v's measured size
        // stays within getAvailableSize.
        final int[] locationOfV=new int[2];
        v.getLocationOnScreen(locationOfV);

        currNotePopup = new PopupWindow(parentBaseActivity);
        currNotePopup.setContentView(lay);
        currNotePopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80AAAAAA")));

        currNotePopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        currNotePopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        currNotePopup.setFocusable(true);

        lay.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int measure_h=lay.getMeasuredHeight();
        final int measure_w=lay.getMeasuredWidth();

        int location_x=locationOfV[0]-(measure_w / 2 - v.getMeasuredWidth() /2);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int location_y=locationOfV[1]+measure_h / 2;

        Point avaSize=getAvailableSize();
        int w_scr=avaSize.x;
        int h_scr=avaSize.y;

        int x=location_x;
        if (v.getMeasuredWidth()+x>w_scr) x=w_scr-v.getMeasuredWidth();

        int y=location_y;
        if (v.getMeasuredHeight()+y>h_scr) y=h_scr-v.getMeasuredHeight();

        final int xPopup=x;
        final int yPopup=y;

        // Posted to v's queue. The check skips showing the popup if the field was cleared in the
        // meantime.
        v.post(new Runnable() {
            @Override
            public void run() {
                if (currNotePopup !=null && v !=null)
                    currNotePopup.showAtLocation(v , Gravity.NO_GRAVITY, xPopup,yPopup);
            }
        });
    }

    /**
     * Strips prefix from s and parses the rest. A null s or prefix, or a result that is not a
     * number, gives default_value. For example, ("row=3", "row=", -1) gives 3.
     */
    public int getIdFromStr(String s, String prefix, int default_value) {
        int res=default_value;

        if (s!=null && prefix!=null) {
            String id_s=s.replace(prefix,"");
            res=StringEx.strToInt(id_s,default_value);
        }
        return res;
    }

    /**
     * Deletes a note via the server; when offline it only shows a dialog and changes nothing. The
     * request is written into the job's send buffer in a fixed order: command, a sized block with
     * six ints, the header, then the note id. The note id is also kept in the job tag. When the
     * job reports done, the handler runs on the UI thread: it looks the note up in ourNotes,
     * removes it from storage via deleteNoteById, marks its element deleted and rebuilds the
     * sectors at the current page. Any exception while building or queuing the job is logged and
     * swallowed.
     */
    public void deleteNoteItem(NoteItemClass curr) {
        if (curr!=null) {
            try {
                int id_note=curr.noteId;
                if (NClient.getIsOnline()) {

                    int cmd_id = NConst.getMsgType(4, 61);
                    jobDeleteNote = new NJobOnlineSend(cmd_id, NClient.currentUserID());
                    jobDeleteNote.description = "delete_note id=" + String.valueOf(id_note);

                    RVSBuf buf_send = jobDeleteNote.getSendBuf();

                    buf_send.writeCmd(31);
                    buf_send.beginWriteSizedBuf();

                    buf_send.writeInt(0);
                    buf_send.writeInt(0);
                    buf_send.writeInt(NClient.currentUserID());
                    buf_send.writeInt(cmd_id);
                    buf_send.writeInt(0);
                    buf_send.writeInt(0);

                    int op_object = 1;
                    int op_type = 1;
                    int op_sub_type = 0;

                    int code = 124;

                    buf_send.writeHeader(op_object, op_type, op_sub_type, code);

                    buf_send.writeInt(id_note);

                    jobDeleteNote.tagObject = this;
                    jobDeleteNote.tag = id_note;

                    jobDeleteNote.setOnJobDoneRunnable(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the job from the field rather than a captured local,
                                    // and clears the field once handled. If the note is no longer
                                    // in ourNotes, only the field is cleared.
                                    if (jobDeleteNote != null) {
                                        int id_note=jobDeleteNote.tag;
                                        NoteItemClass noteItem=getNoteItemByNoteId(id_note);

                                        if (noteItem!=null) {
                                            deleteNoteById(id_note);
                                            noteItem.noteElem.setDeleted();
                                            // Marking the element deleted keeps later reloads from
                                            // picking the note up, since getNotesOfDesktop skips
                                            // deleted notes.
                                            invalidateDesktopSectors(pager.getCurrentItem());
                                        }
                                        jobDeleteNote = null;
                                    }
                                }
                            });
                        }
                    });
                    NClient.getInstance().addJob(jobDeleteNote);
                } else {
                    DialogActivity.showDialogForActivity(parentBaseActivity, new DialogInfo("Удаление заметки","Для удаления заметки пользователь должен быть online",0), null, false);

                }
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("NOTES", "error deleteNoteItem " + curr.toString());
            }
        }
    }

    /**
     * Removes note id_note locally in three steps: an archive copy stamped with the server time,
     * then the notes row, then its traces in online objects. Negative ids are ignored. A failure
     * at any step is logged, and the later steps are skipped.
     */
    public static void deleteNoteById(int id_note) {
        if (id_note>=0) {
            try {
                Tables.NOTE_ARCHIVE.storeNoteInArchive(id_note, NClient.getCurrentTimeForServer());
                DB.exec(Tables.NOTES.deleteNote(id_note));
                NoteSubscr.deleteAllNoteTracesInOnlineObjects(id_note);
            } catch (Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError("NOTES", "error deleteNoteById "+String.valueOf(id_note));
            }
        }
    }

    /**
     * Checks whether the desktop list changed. If it did, it rebuilds the tabs and selects idDesk,
     * or the first desktop when idDesk is gone, then reloads that desktop's notes. With no
     * desktops left, it returns after the tabs were cleared and leaves ourNotes as it was.
     */
    private void reloadView(String idDesk){
        List<Element> listNew=new ArrayList<Element>(ourDesktops);
        List<Element> listNowInBase=new ArrayList<Element>();
        fillDesktops(listNowInBase);

        // setDesktopsToTabs installs tab handlers that reset previousViewIndex to -1; the value
        // saved here is written back before the reload.
        int previousVieIndex=previousViewIndex;

        boolean isChanged=listNew.size()!=listNowInBase.size();
        if (!isChanged) {
            for (int i=0; i<listNew.size(); i++) {

                Element element1=listNew.get(i);
                Element element2=listNowInBase.get(i);
                // The lists are compared by position, so a reordering of the same desktops also
                // counts as a change.
                if (element1.getId()!=element2.getId() || !element1.getName().equals(element2.getName())) {
                    isChanged=true;
                    break;
                }
            }
        }
        if (isChanged) {
            ourDesktops.clear();
            ourDesktops.addAll(listNowInBase);
            setDesktopsToTabs();

            // With no desktops there is no tab to select, so the reload is skipped.
            if (tabIds.size()==0) return;

            String tabToSet=idDesk;
            if (!tabIds.contains(tabToSet)) {
                tabToSet=tabIds.get(0);
            }

            if (newTabController) {
                if (tabsController != null) {
                    tabsController.setSelectedTabByTag(tabToSet);
                }
            } else {
                mTabHost.setCurrentTabByTag(tabToSet);
            }
            idDesk=tabToSet;
        }

        previousViewIndex=previousVieIndex;

        reloadTabById(idDesk);
    }

    /**
     * Gesture listener that reports every single tap-up as handled.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }

    /**
     * Callback type for producing a sector's page view, with the same signature as
     * getViewForDesktopSector.
     */
    public interface GetViewForDesktopSectorInterface {
        View doGetViewForDesktopSector(NoteDesktopParser.NoteDesktopSector sector);
    }

    /**
     * Host callback that opens a note from its list item; the item is null when the id lookup in
     * ourNotes failed.
     */
    public interface DoShowOneNoteByItemInterface {
        void doShowNote(NoteItemClass noteItem);
    }

    /**
     * Host callback that opens a note by id; the empty-cell popup calls it after creating a note.
     */
    public interface DoShowOneNoteByIdInterface {
        void doShowNote(int id_note);
    }
}
