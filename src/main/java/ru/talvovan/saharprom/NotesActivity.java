/*
 * Top-level notes screen that delegates nearly all behaviour to OldNotesRepresentationController.
 * onCreate reads "tab_name" from the start arguments and creates the controller with callbacks
 * into this activity (screen size, opening a note by item or by id, adding notification info). It
 * then hands the controller the tab host, list, pager and layout views. Resume, configuration
 * changes and messages are forwarded to the controller after the base class runs. If the
 * controller is null, a warning is logged instead. Opening a note either launches a view intent
 * for link notes or starts OneNoteActivity with "note_id".
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.viewpager2.widget.ViewPager2;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.OldNotesRepresentationController;
import ru.talvovan.saharprom.listadapters.NoteItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.RVSLog;

public class NotesActivity extends BaseActivity implements Handler.Callback, View.OnClickListener{

    /**
     * Stays null when there are no start arguments. In this class it is read only by
     * doSaveInstanceState, which turns null into "".
     */
    private String tabName;
    private OldNotesRepresentationController oldNotesRepresentationController;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);

        View myContentView = getOwnLayoutInflater(this).inflate(
                R.layout.activity_noteslist, null);
        setContentView(myContentView);

        Bundle initBundle = getStartArguments(bundle);
        if(initBundle!=null){
            tabName = BundleIntentUtils.getParamFromBundle(initBundle, "tab_name", "");
        }
        // Each anonymous callback forwards to a method of this activity: the available screen
        // size, the two showOneNote overloads and addMyNotificationInfoToList.
        oldNotesRepresentationController = new OldNotesRepresentationController(this, new CommonInterfaces.GetAvailableSizeInterface() {
            @Override
            public Point doGetAvailableSize() {
                return getAvailableScreenSize();
            }
        }, new OldNotesRepresentationController.DoShowOneNoteByItemInterface() {
            @Override
            public void doShowNote(NoteItemClass note) {
                showOneNote(note);
            }

        }, new OldNotesRepresentationController.DoShowOneNoteByIdInterface() {
            @Override
            public void doShowNote(int noteElementId) {
                showOneNote(noteElementId);
            }
        }, new CommonInterfaces.AddMyNotificationInfoToListInterface() {
            @Override
            public void doAddMyNotificationInfoToList(Element newElement, int room) {
                addMyNotificationInfoToList(newElement, room);
            }
        });

        HorizontalScrollView horizontalScrollViewForNoteDesktopTabs = (HorizontalScrollView)myContentView.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
        TabHost notesTabHost = (TabHost)myContentView.findViewById(R.id.notesTabHost);
        LinearLayout noteDesktopsTabsLayout = (LinearLayout)myContentView.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView noteDesktopsTabsScrollView = (HorizontalScrollView)myContentView.findViewById(R.id.noteDesktopsTabsScrollView);
        ListView notesDesktopListView = (ListView)myContentView.findViewById(R.id.notesDesktopListView);
        LinearLayout notesDesktopLayout = (LinearLayout)myContentView.findViewById(R.id.notesDesktopLayout);
        LinearLayout notesDesktopDotsLayout = (LinearLayout)myContentView.findViewById(R.id.notesDesktopDotsLayout);
        final ViewPager2 mainViewPager = myContentView.findViewById(R.id.sectorsViewPager);

        // Must run after the controller is built. Several arguments share a type (two
        // HorizontalScrollViews, three LinearLayouts), so swapping their order still compiles but
        // wires the wrong views.
        oldNotesRepresentationController.initViews(notesTabHost, noteDesktopsTabsLayout, noteDesktopsTabsScrollView, notesDesktopListView, horizontalScrollViewForNoteDesktopTabs, mainViewPager, notesDesktopLayout, notesDesktopDotsLayout);
    }


    @Override
    public void onClick(View v) {
    }


    /**
     * A null item does nothing. An unsupported content type shows a dialog naming the format. A
     * link note is opened with ACTION_VIEW. Any other note goes to the id overload, which starts
     * OneNoteActivity.
     */
    private void showOneNote(NoteItemClass itemClass){
        if(itemClass!=null){
            if(!NoteItemClass.isContentTypeSupported(itemClass.contentType, itemClass.noteColor)){
                String contentType = NoteItemClass.getContentTypeAsString(itemClass.contentType);
                String msg = String.format("Формат %s не поддерживается", contentType);
                DialogActivity.showDialogForActivity(this, new DialogInfo("Заметки", msg, 0), null, false);
            }else {
                boolean isUrlNote = NoteItemClass.isNoteUrl(itemClass.contentType, itemClass.noteColor);
                if (isUrlNote) {
                    try {
                        String noteText = NoteItemClass.getNoteText(itemClass.noteId);
                        // The note text is normalised in two steps, invalidateUrlProtocol then
                        // getValidUrlValue, before being parsed as a Uri.
                        noteText = StringEx.invalidateUrlProtocol(noteText);
                        noteText = StringEx.getValidUrlValue(noteText);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(noteText));

                        // The third argument is a description string that includes the URL being
                        // opened.
                        safeStartIntent(this, intent, "na:note_url>"+noteText);
                    } catch (Exception ex) {
                        // Any exception from reading, parsing or starting is logged with its stack
                        // trace. A dialog then shows the note text, which is read again for the
                        // message.
                        RVSLog.logExceptStackTrace(ex);
                        DialogActivity.showDialogForActivity(this, new DialogInfo("Заметки", "Не удалось открыть ссылку \"" + NoteItemClass.getNoteText(itemClass.noteId) + "\"", 0), null, false);
                    }
                } else {
                    showOneNote(itemClass.noteId);
                }
            }
        }
    }

    /**
     * Negative ids are ignored. The id travels under the key "note_id", the same key
     * NoteArchiveActivity reads.
     */
    public void showOneNote(int noteId){
        if(noteId>=0) {
            Intent intent = new Intent(NotesActivity.this, OneNoteActivity.class);
            BundleIntentUtils.putParamToIntent(intent, "note_id", noteId);
            safeStartIntent(this, intent, "na:showOneNote>"+noteId);
        }
    }



    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A null controller is logged through RVS.logNullControllerWarning rather than causing an
        // exception; onConfigurationChanged and handleMessage follow the same pattern.
        if(oldNotesRepresentationController!=null){
            oldNotesRepresentationController.doOnResume();
        }else{
            RVS.logNullControllerWarning("oldNotesRepresentationController", "onResume");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * If the base class consumes the message, it stops there. Otherwise the controller's result is
     * returned as is. Without a controller, the result is false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        if(oldNotesRepresentationController!=null){
            return oldNotesRepresentationController.doHandleMessage(msg);
        }else{
            RVS.logNullControllerWarning("oldNotesRepresentationController", "handleMessage");
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(oldNotesRepresentationController!=null){
            oldNotesRepresentationController.doOnConfigurationChanged(newConfig);
        }else{
            RVS.logNullControllerWarning("oldNotesRepresentationController", "onConfigurationChanged");
        }
    }


    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        String title = StringEx.safeGetStringFromRes(this, R.string.action_notes_name);
        setTitleForActivity(title);
        invalidateOptionalLayoutIfPossible();
    }

    /**
     * The back icon simply finishes this screen.
     */
    @Override
    public void onBackIconClick() {
        finish();
    }

    /**
     * A static constant, so callers can compare against it without an instance;
     * getActivityInfoForLast returns the same value.
     */
    public static String getLastInfo(){
        return "all_notes";
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Only the tab name is saved, as "" when it is null. Exceptions while saving are ignored.
     */
    @Override
    public void doSaveInstanceState(Bundle bundle) {
        if(bundle==null) return;
        try {
            BundleIntentUtils.putParamToBundle(bundle, "tab_name", StringEx.strDef(tabName, ""));
        }catch (Exception ex){

        }
    }

    @Override
    public String getActivityCurrentStateDescription() {
        return "NotesActivity";
    }
}
