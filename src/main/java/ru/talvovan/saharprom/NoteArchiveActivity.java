/*
 * Shows the stored change history of one note as a list of records. onCreate takes the note id
 * from the start arguments or saved state, builds the note item used for the title, and binds an
 * adapter to archiveItems. It then loads the history rows from the archive table. Loading runs the
 * query on the calling thread and swaps the results into archiveItems on the UI thread.
 * handleMessage refreshes the title and reloads when a catalog change touches the shown note. The
 * nested task does the same load on a background thread, guarded by an activity validity check and
 * a HardJobProgress start/done pair.
 */
package ru.talvovan.saharprom;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.NoteArchiveItemClass;
import ru.talvovan.saharprom.listadapters.NoteChangesArchiveAdapter;
import ru.talvovan.saharprom.listadapters.NoteItemClass;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.RVSHandler;

public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The id of the note whose history this screen shows; each instance keeps its own.
     */
    private int noteId;

    /**
     * Null when noteId is negative. invalidateActionBarForActivity, handleMessage and
     * getActivityCurrentStateDescription each check it before use.
     */
    private NoteItemClass currNoteItem = null;

    private NoteChangesArchiveAdapter archiveAdapter = null;

    /**
     * The adapter is built over this exact list object, so it is refilled in place with clear then
     * addAll. Assigning a new list would leave the adapter showing the old one.
     */
    private List<NoteArchiveItemClass> archiveItems = new ArrayList<>();

    /**
     * Fills a separate local list from the cursor and only copies it into archiveItems inside the
     * UI-thread Runnable, so the adapter never sees a partly filled list. The query itself runs on
     * whichever thread calls this; both onCreate and handleMessage call it directly.
     */
    private void reloadNoteHistory(){
        final ArrayList<NoteArchiveItemClass> newArchiveItems = new ArrayList<>();
        String query = Tables.NOTE_ARCHIVE.getOneNoteArchiveById(noteId);
        Cursor cursor = null;
        try {
            cursor = DB.makeRawQuery(query);
            if(cursor!=null && cursor.moveToFirst()) {
                do {
                    // Columns are read by position (1 as an int, 6 and 8 as strings), so changing
                    // the column order of the archive query shifts these values.
                    int caseType = cursor.getInt(1);
                    String recordName = cursor.getString(6);
                    String recordValue = cursor.getString(8);
                    newArchiveItems.add(new NoteArchiveItemClass(caseType, recordName, recordValue));
                } while (cursor.moveToNext());
            }

        }finally {
            // Closed in finally so the cursor is released even if a getter throws partway through
            // the rows.
            if(cursor!=null){
                cursor.close();
            }
        }

        // The Runnable captures the final local list, which this method no longer touches
        // afterwards. The adapter is notified only if it already exists.
        safeRunOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                archiveItems.clear();
                archiveItems.addAll(newArchiveItems);
                if(archiveAdapter !=null){
                    archiveAdapter.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * Repeats the history load with the query in doInBackground and the list swap in
     * onPostExecute. It keeps a direct reference to the activity and reads its noteId,
     * archiveItems and archiveAdapter fields. Every UI update is gated on isVisualActivityValid.
     */
    public static class reloadNoteHistoryAsyncTask extends AsyncTaskWithValidate<Void, Void, Void>{
        private NoteArchiveActivity noteArchiveActivity;
        private List<NoteArchiveItemClass> ownArchiveItems = new ArrayList<>();

        public reloadNoteHistoryAsyncTask(NoteArchiveActivity noteArchiveActivity){
            this.noteArchiveActivity = noteArchiveActivity;
        }

        @Override
        public boolean isVisualActivityValid() {
            return NoteArchiveActivity.isActivityValid(noteArchiveActivity);
        }

        @Override
        protected void onPreExecute() {
            // Paired with jobDone in the finally block of onPostExecute, so the job is reported
            // done even when the activity is no longer valid.
            HardJobProgress.jobStarted(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ownArchiveItems.clear();
            // Reads noteId from the activity field while on the background thread.
            String query = Tables.NOTE_ARCHIVE.getOneNoteArchiveById(noteArchiveActivity.noteId);
            Cursor cursor = null;
            try {
                cursor = DB.makeRawQuery(query);
                if(cursor!=null && cursor.moveToFirst()) {
                    do {
                        int caseType = cursor.getInt(1);
                        String recordName = cursor.getString(6);
                        String recordValue = cursor.getString(8);

                        NoteArchiveItemClass naic = new NoteArchiveItemClass(caseType, recordName, recordValue);
                        ownArchiveItems.add(naic);
                    } while (cursor.moveToNext());
                }

            }finally {
                if(cursor!=null){
                    cursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (isVisualActivityValid()) {
                    // The swap is done in place, under a lock on the list itself, so the adapter
                    // keeps its reference to the same list.
                    synchronized (noteArchiveActivity.archiveItems) {
                        noteArchiveActivity.archiveItems.clear();
                        noteArchiveActivity.archiveItems.addAll(ownArchiveItems);
                    }
                    if (noteArchiveActivity.archiveAdapter != null) {
                        noteArchiveActivity.archiveAdapter.notifyDataSetChanged();
                    }
                }
            }finally {
                HardJobProgress.jobDone(this);
            }
        }
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        if(currNoteItem !=null){
            // The title is the prefix plus the note name, passed through
            // StringEx.getPlainTextOfMaxCount with the marker "<~>" and the limit 20. While
            // currNoteItem is null, the title set by the base class stays.
            String title = StringEx.getPlainTextOfMaxCount("История изменений " + currNoteItem.noteName, "<~>", 20);
            setTitleForActivity(title);
        }
        invalidateOptionalLayoutIfPossible();
    }

    /**
     * Returns null for a negative id, so a start without "note_id" (default -1) leaves
     * currNoteItem null. Otherwise the element is fetched through Container.ensureElementByID with
     * -10 and cast to Element.NoteElement before its colour, caption and content type are copied.
     */
    public NoteItemClass getNoteItem(int id){
        NoteItemClass noteItemClass = null;
        if(id>=0){
            Element.NoteElement note = (Element.NoteElement) Container.ensureElementByID(id, -10);
            // The item is built with the noteId field, not the id argument.
            noteItemClass = new NoteItemClass(noteId, note.color, note.noteCaption, note.contentType );
        }
        return noteItemClass;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getOwnLayoutInflater(this).inflate(R.layout.activity_note_archive, null);
        setContentView(view);

        // Reset before reading the arguments so the id is -1 when none is supplied.
        noteId = -1;
        Bundle initBundle = getStartArguments(savedInstanceState);
        if(initBundle!=null){
            noteId = BundleIntentUtils.getParamFromBundle(initBundle, "note_id", -1);
        }

        currNoteItem = getNoteItem(noteId);
        // The row-icon listener walks two parents up from the tapped ImageView to reach the row,
        // then finds its content layout. It toggles that layout between VISIBLE and GONE and swaps
        // the icon to match. For example, visible content gives detailedView true, so the icon
        // becomes "@drawable;vmg_contact_group_right" and the content is hidden. Hidden content
        // gets "_down" and is shown.
        archiveAdapter = new NoteChangesArchiveAdapter(this, archiveItems, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view instanceof ImageView){
                    View parent = (View) view.getParent();
                    if(parent!=null){
                        parent = (View)parent.getParent();
                    }
                    LinearLayout recordItemInfoLayout = null;
                    if(parent!=null){
                        recordItemInfoLayout = (LinearLayout)parent.findViewById(R.id.noteArchiveItemContentLayout);
                    }
                    if(recordItemInfoLayout!=null){
                        boolean detailedView = recordItemInfoLayout.getVisibility() == View.VISIBLE;
                        StringBuilder imageDescr = new StringBuilder("@drawable;vmg_contact_group");
                        if(detailedView){
                            imageDescr.append("_right");
                        }else{
                            imageDescr.append("_down");
                        }
                        // The icon is resized to half the ResImages default size, truncated to
                        // int; a default width of 45 gives 22.
                        int newWidth = (int)(ResImages.getInstance().defWidth*0.5f);
                        int newHeight = (int)(ResImages.getInstance().defHeight*0.5f);
                        FontController.setNewSizeToImageView((ImageView)view, newWidth, newHeight);
                        ((ImageView)view).setImageDrawable(ResImages.getDrawable(imageDescr.toString()));
                        recordItemInfoLayout.setVisibility(detailedView?View.GONE:View.VISIBLE);
                    }
                }
            }
        });
        ((ListView) view.findViewById(R.id.noteArchiveListView)).setAdapter(archiveAdapter);

        // The first load runs after setAdapter, so notifyDataSetChanged reaches an attached list.
        reloadNoteHistory();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The base class gets the first chance at the message. Only RM_CATALOG_CHANGED with arg1 of
     * -10, whose obj equals or contains the shown note element, triggers a title refresh and a
     * history reload. The method still returns false in that case, so the message is not reported
     * as consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        boolean res = false;
        boolean noteUpdated = false;
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED: {
                if (msg.arg1 == -10) {
                    if (currNoteItem != null && currNoteItem.noteElem != null && msg.obj != null) {
                        if (Element.equalOrContains(msg.obj, currNoteItem.noteElem)) {
                            noteUpdated = true;
                        }
                    }
                }
                break;
            }
        }
        if (noteUpdated) {
            invalidateActionBarForActivity();
            // заметка изменилась - перечитываем историю изменений
            reloadNoteHistory();
        }
        return res;
    }

    @Override
    public void doSaveInstanceState(Bundle bundle) {
        // Only note_id is saved, and onCreate reads it back through getStartArguments. Any
        // exception from putParamToBundle is swallowed.
        if (bundle == null) return;
        try {
            BundleIntentUtils.putParamToBundle(bundle, "note_id", noteId);
        } catch (Exception notNeedHandle) {
        }
    }

    @Override
    public String getActivityCurrentStateDescription() {
        // Reports "no_info" when no note item was built, for example
        // "NoteArchiveActivity>no_info".
        String stateDescr = currNoteItem !=null?currNoteItem.getReport(): "no_info";
        return String.format("NoteArchiveActivity>%s", stateDescr);
    }
}
