/*
 * Shows the edit history of one forum message in a ListView. Each load reads the stored edited
 * versions by the message's increment id, then reads the current message by series and number.
 * Every row's text goes through JsonEx.MessageFormatParser and becomes a ForumMsgItemClass. The
 * new list replaces the one the adapter shows on the UI thread. Callers construct the controller,
 * call initViews once to bind the list and do the first load, then pass handler messages to
 * doHandleMessage, which reloads when the catalog changes for this forum. A nested AsyncTask does
 * the same load on a background thread from copies of the controller's fields and writes the
 * results back when it finishes.
 */
package ru.talvovan.saharprom.controllers;

import android.database.Cursor;
import android.os.Message;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.ForumMsgChangesHistoryAdapter;
import ru.talvovan.saharprom.listadapters.ForumMsgItemClass;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.RVSHandler;

public class ForumOneMsgChangesRepresentationController {
	private ListView changesHistoryListView;
	
	private BaseActivity parentBaseActivity;
	private ForumMsgChangesHistoryAdapter forumMsgChangesListAdapter;
	/**
	 * Stays null unless both forumId and forumCatId are non-negative in init. While it is null,
	 * doHandleMessage reloads on every matching catalog-change message, whatever forum it came
	 * from.
	 */
	private Element currForumEl = null;
	
	private int forumId;
	private int forumCatId;
	/**
	 * A negative value means the increment id is not yet known. The load methods then look it up
	 * from serId and numId and keep the result, so later loads skip the lookup.
	 */
	private int incrementId;
	private int serId;
	private int numId;
	
	/**
	 * Number of edit rows seen at the last full load. The skip check only fires when this is
	 * positive, so 0 means "always reload".
	 */
	private int lastHistoryChangesCount = 0;
	/**
	 * The adapter is built on this same list instance, so its contents are always replaced with
	 * clear and addAll and never by reassigning the field.
	 */
	private ArrayList<ForumMsgItemClass> changesHistoryMessages = new ArrayList<ForumMsgItemClass>();
	
	//конструктор
	public ForumOneMsgChangesRepresentationController(BaseActivity parentBaseActivity, int forumId, int forumCatId, int serId, int numId, int incrementId) {
	    this.parentBaseActivity = parentBaseActivity;
	    this.forumId = forumId;
	    this.forumCatId = forumCatId;
	    this.serId = serId;
	    this.numId = numId;
	    this.incrementId = incrementId;
	}
	
	/**
	 * Builds the caption from serId and numId. Series 1 to 4 become the letters A to D, and any
	 * other series is written as a decimal number with no separator before numId. For example,
	 * serId 2 and numId 15 give "Сообщение №B15", while serId 7 and numId 3 give "Сообщение №73".
	 */
	public String getCaptionForActionBar() {
	    StringBuilder await = new StringBuilder();
	    
        await.append("Сообщение №");
        
        switch (serId) {
            case 1: {
                await.append("A");
                break;
            }
            case 2: {
                await.append("B");
                break;
            }
            case 3: {
                await.append("C");
                break;
            }
            case 4: {
                await.append("D");
                break;
            }
            default: {
                await.append(String.valueOf(serId));
                break;
            }
        }
        
        await.append(String.valueOf(numId));
        
        return await.toString();
	}
    
	/**
	 * Runs synchronously on the calling thread, both database queries included. Only the final
	 * list swap and adapter notification are posted to the UI thread.
	 */
	private void loadForumMsgChangesHistory() {
        if (incrementId < 0) {
            incrementId = Tables.FORUM_MESSAGES.getMsgIncId(serId, numId);
        }
        
        // Still negative after the lookup: no message was found. The shown list is emptied right
        // here, on the calling thread, and the adapter is told so it redraws empty.
        if (incrementId < 0) {
            changesHistoryMessages.clear();
            if (forumMsgChangesListAdapter != null) {
                forumMsgChangesListAdapter.notifyDataSetChanged();
            }
            return;
        }
        
        // The new rows are collected in a local list. The adapter's list is then only changed
        // inside the UI-thread runnable at the end of the method.
        final ArrayList<ForumMsgItemClass> historyMessages = new ArrayList<ForumMsgItemClass>();
        historyMessages.addAll(changesHistoryMessages);
        
        //предварительная проверка, чтобы не дергать потребление времени и памяти
        //проверяем, сколько изменений по сообщению
        int currCount = Tables.FORUM_EDITED_MESSAGES.getChangesCountByIncrementId(incrementId);
        
        // With 3 edits at the last load and 3 now, the method returns and the list stays as it is.
        // With 0 before and 0 now, it reloads anyway, because the check needs a positive stored
        // count. A message with no edits is therefore re-read on every call.
        if ((lastHistoryChangesCount > 0) && (lastHistoryChangesCount == currCount)) {
            //изменений столько же как и раньше, обновлять не нужно, выходим
            return;
        }
        
        //а теперь всё настоящее
        
        //запомним новое количество изменений для следующих проверок
        lastHistoryChangesCount = currCount;
        
        //очистить список для закидывания новых значений
        historyMessages.clear();
        
        // Read once per load. Each row's creator id is compared with it to set the flag saying the
        // row was written by the current user.
        int currentUserID = NClient.currentUserID();
        
        ForumMsgItemClass currMsg = null;
        Cursor res = null;
        String sqlQuery;
        //выбираем все сообщения
        try {
            // Edited versions are added first, in the order the query returns them. The current
            // message is appended after them by the second query below.
            sqlQuery = Tables.FORUM_EDITED_MESSAGES.getAllChangesByIncrementId(incrementId);
            
            res = DB.makeRawQuery(sqlQuery);

            if ((res != null) && res.moveToFirst()) {
                do {
                    int editMsgId = 0;
                    int editMsgSerId = 0;
                    int editMsgNumId = 0;                
                    int editCreatorId = 0;
                    int editEditedStatus = 0;
                    String editTitle = "";
                    String editText = "";                
                    
                    int i_ind = 0;
                    
                    // Columns 0 to 2 hold the row id, series and number. The index then jumps over
                    // columns 3 to 6, and columns 7 to 10 hold the creator, edit status, title and
                    // text.
                    editMsgId = res.getInt(i_ind++);
                    editMsgSerId = res.getInt(i_ind++);
                    editMsgNumId = res.getInt(i_ind++);
                    
                    //колонки 3-6 не используются
                    i_ind = 7;
                    
                    editCreatorId = res.getInt(i_ind++);
                    editEditedStatus = res.getInt(i_ind++);
                    editTitle = res.getString(i_ind++);
                    editText = res.getString(i_ind++);
                    
                    //работаем с JSON
                    String currEditedStreamAfterParsing = editText;
                    String editedStrTitle = editTitle;
                    
                    HashMap<String, String> lastRepostInfo = null;
                    HashMap<String, String> lastNewsInfo = null;
                    String lastTalvovanMaterialId = null;
                    String lastTalvovanPostId = null;
                    String lastTalvovanPostType = null;
                    
                    //JsonEx format parser init
                    {//
                        //установим параметры форматирования
                        JsonEx.MessageFormatParser mfp = new JsonEx.MessageFormatParser();
                        // The stored text is passed through the parser together with the creator
                        // id and the constant 2, the same arguments used for the current message
                        // below. getMessageText returns the text to display, and the public fields
                        // expose any repost, news and material data the parser extracted.
                        mfp.init(editCreatorId, 2, currEditedStreamAfterParsing);
                        
                        //извлечем JSon к примеру
                        currEditedStreamAfterParsing = mfp.getMessageText();
                        lastRepostInfo = mfp.repostInfo;
                        lastNewsInfo = mfp.newsInfo;
                        
                        lastTalvovanMaterialId = mfp.talvovanMaterialId;
                        lastTalvovanPostId = mfp.talvovanPostId;
                        lastTalvovanPostType = mfp.talvovanPostType;
                    }//
                    
                    JsonEx.RepostInfo lastRepostInfoClass = null;
                    
                    // Each wrapper object is built only when the parser returned its map.
                    // Otherwise null is passed to the item.
                    if (lastRepostInfo != null) {
                        lastRepostInfoClass = new JsonEx.RepostInfo(lastRepostInfo);
                    }
                    
                    JsonEx.NewsInfo lastNewsInfoClass = null;
                    
                    if (lastNewsInfo != null) {
                        lastNewsInfoClass = new JsonEx.NewsInfo(lastNewsInfo);
                    }
                    
                    //заполним структуру
                    final ForumMsgItemClass currItem = new ForumMsgItemClass(editMsgId, -1,
                            editMsgSerId, editMsgNumId,
                            forumId,
                            0, 0, 0,
                            0, editCreatorId, editEditedStatus, 0,
                            0, 0, 0,
                            editedStrTitle, currEditedStreamAfterParsing, false,
                            forumCatId, editCreatorId == currentUserID, 0,
                            lastRepostInfoClass,
                            lastNewsInfoClass,
                            lastTalvovanMaterialId,
                            lastTalvovanPostId,
                            lastTalvovanPostType);

                    // History rows are built with -1 as the increment id and zeros in the counter,
                    // date and flag slots, with canEdit false. They reuse this controller's
                    // forumId and forumCatId rather than values read from the row.
                    historyMessages.add(currItem);
                } while (res.moveToNext());
            }
        } finally {
            // The cursor is closed even if parsing throws. The variable is reset to null so the
            // second query starts from a clean state.
            if (res != null) {
                res.close();
                res = null;
            }
        }
        
        //а тут вместо предыдущего выбираем только одно сообщение
        sqlQuery = Tables.FORUM_MESSAGES.getForumMessageInfo(serId, numId);
        // The current message is normally one row, but the loop accepts more. In that case every
        // row is appended and currMsg ends up as the last one.
        try {
            res = DB.makeRawQuery(sqlQuery);

            if ((res != null) && res.moveToFirst()) {
                do {
                    int currMsgIncId = 0;
                    int currMsgSerId = 0;
                    int currMsgNumId = 0;
                    int currMsgId = 0;
                    
                    int msgForumId = 0;
                    
                    int unreaded_int = 0;
                    int updated_int = 0;
                    int edited_int = 0;
                    int deleted_int = 0;
                    
                    int creatorId = 0;
                    int createDate = 0;
                    int editDate = 0;
                    
                    int status = 0;
                    int type = 0;
                    int subType = 0;
                    
                    String title = "";
                    String text = "";
                    
                    // Always false here, so no row in this history list is marked as editable.
                    final boolean canEdit = false;
                    int cat_id = 0;
                    
                    int thisMsgFlags = 0;
                    
                    int i_ind = 0;
                    
                    // Columns 0 to 17 are read in order through the running index. The increment
                    // id is then taken from the fixed column 19, and column 18 is never read.
                    currMsgSerId = res.getInt(i_ind++);
                    currMsgNumId = res.getInt(i_ind++);
                    currMsgId = res.getInt(i_ind++);
                    
                    msgForumId = res.getInt(i_ind++);
                    
                    unreaded_int = res.getInt(i_ind++);
                    updated_int = res.getInt(i_ind++);
                    edited_int = res.getInt(i_ind++);
                    deleted_int = res.getInt(i_ind++);
                    
                    creatorId = res.getInt(i_ind++);
                    createDate = res.getInt(i_ind++);
                    editDate = res.getInt(i_ind++);
                    
                    status = res.getInt(i_ind++);
                    type = res.getInt(i_ind++);
                    subType = res.getInt(i_ind++);
                    
                    title = res.getString(i_ind++);
                    text = res.getString(i_ind++);
                    
                    cat_id = res.getInt(i_ind++);
                    
                    thisMsgFlags = res.getInt(i_ind++);
                    
                    currMsgIncId = res.getInt(19);
                    
                    //работаем с JSON
                    String currStreamAfterParsing = text;
                    String lastStrTitle = title;
                    
                    HashMap<String, String> lastRepostInfo = null;
                    HashMap<String, String> lastNewsInfo = null;
                    String lastTalvovanMaterialId = null;
                    String lastTalvovanPostId = null;
                    String lastTalvovanPostType = null;
                    
                    //JsonEx format parser init
                    {//
                        //установим параметры форматирования
                        JsonEx.MessageFormatParser mfp = new JsonEx.MessageFormatParser();
                        mfp.init(creatorId, 2, currStreamAfterParsing);
                        
                        //извлечем JSon к примеру
                        currStreamAfterParsing = mfp.getMessageText();
                        lastRepostInfo = mfp.repostInfo;
                        lastNewsInfo = mfp.newsInfo;
                        
                        lastTalvovanMaterialId = mfp.talvovanMaterialId;
                        lastTalvovanPostId = mfp.talvovanPostId;
                        lastTalvovanPostType = mfp.talvovanPostType;
                    }//
                    
                    JsonEx.RepostInfo lastRepostInfoClass = null;
                    
                    if (lastRepostInfo != null) {
                        lastRepostInfoClass = new JsonEx.RepostInfo(lastRepostInfo);
                    }
                    
                    JsonEx.NewsInfo lastNewsInfoClass = null;
                    
                    if (lastNewsInfo != null) {
                        lastNewsInfoClass = new JsonEx.NewsInfo(lastNewsInfo);
                    }
                    
                    //заполним структуру
                    final ForumMsgItemClass currItem = new ForumMsgItemClass(currMsgId, currMsgIncId,
                            currMsgSerId, currMsgNumId,
                            msgForumId,
                            unreaded_int, updated_int, edited_int,
                            deleted_int, creatorId, createDate, editDate,
                            status, type, subType,
                            lastStrTitle, currStreamAfterParsing, canEdit,
                            cat_id, creatorId == currentUserID, thisMsgFlags,
                            lastRepostInfoClass,
                            lastNewsInfoClass,
                            lastTalvovanMaterialId,
                            lastTalvovanPostId,
                            lastTalvovanPostType);

                    // Stays null when the query returns no row. That null is what later sets the
                    // adapter's lastMsgExists to false.
                    currMsg = currItem;
                    
                    historyMessages.add(currItem);
                } while (res.moveToNext());
            }
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
        }
        
        if (forumMsgChangesListAdapter != null) {
            // Set on the calling thread, before the UI runnable swaps in the new list.
            forumMsgChangesListAdapter.lastMsgExists = (currMsg != null);
        }
        
        //обновить список из uiThread
        BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
            @Override
            public void run() {
                changesHistoryMessages.clear();
                changesHistoryMessages.addAll(historyMessages);
                
                if (forumMsgChangesListAdapter != null) {
                    forumMsgChangesListAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    /**
     * Must run before any load can reach the adapter. Until then forumMsgChangesListAdapter is
     * null and loads only fill the list without notifying anything.
     */
    public void initViews(final ListView initChangesHistoryListView) {
        changesHistoryListView = initChangesHistoryListView;
        init();
    }
	
	private void init() {
        changesHistoryListView.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_DISABLED);
        changesHistoryListView.setScrollbarFadingEnabled(false);
        changesHistoryListView.setDivider(null);
        
        ListViewDecorator.removeListViewSelect(changesHistoryListView, parentBaseActivity, true);
        
        // The adapter gets the controller's own list, so every later clear and addAll on
        // changesHistoryMessages is what the ListView shows.
        forumMsgChangesListAdapter = new ForumMsgChangesHistoryAdapter(parentBaseActivity, changesHistoryMessages);
        changesHistoryListView.setAdapter(forumMsgChangesListAdapter);
        
        // Zero is valid for both ids, so only negative values leave currForumEl null.
        if (forumId >= 0) {//0 - вполне может быть
            if (forumCatId >= 0) {//0 - может быть
                currForumEl = Container.ensureElementByID(forumId, forumCatId);
            }
        }
        
        // The first load runs synchronously inside initViews, on the caller's thread.
        loadForumMsgChangesHistory();
	}
	
	/**
	 * The load path split across threads. The constructor copies the controller's ids, count and
	 * current list on the creating thread. doInBackground queries and rebuilds only those copies.
	 * onPostExecute writes the increment id and count back and puts the copied list into the
	 * controller.
	 */
	static public class loadForumMsgChangesHistoryTask extends AsyncTaskWithValidate<Void, Void, Void> {
	    private ForumOneMsgChangesRepresentationController controller;
	    
	    //свои значения для работы в дочерней задаче
	    private int ownIncrementId = -1;
	    private int ownSerId = -1;
        private int ownNumId = -1;
	    private int ownForumId = -1;
        private int ownForumCatId = -1;
	    /**
	     * Copied count, so the skip check compares against the controller's state at the moment
	     * the task was created.
	     */
	    private int ownLastHistoryChangesCount = 0;
	    private ForumMsgItemClass currMsg = null;
	        
	    //другие поля
	    private boolean needVisualChanges = false;
	    /**
	     * Starts as a copy of the controller's list. When nothing has changed, onPostExecute
	     * writes the same items back.
	     */
	    private ArrayList<ForumMsgItemClass> ownChangesHistoryMessages = new ArrayList<ForumMsgItemClass>();
	    
	    public loadForumMsgChangesHistoryTask(ForumOneMsgChangesRepresentationController controller) {
	        this.controller = controller;
	        
	        //копируем текущие значения из контроллера
	        ownIncrementId = controller.incrementId;
	        ownSerId = controller.serId;
            ownNumId = controller.numId;
	        ownChangesHistoryMessages.addAll(controller.changesHistoryMessages);
	        ownLastHistoryChangesCount = controller.lastHistoryChangesCount;
	        ownForumId = controller.forumId;
	        ownForumCatId = controller.forumCatId;
	    }

	    /**
	     * Checked before the background work and again before publishing. Without it, results
	     * could be written to a controller whose activity is no longer valid.
	     */
	    @Override
        public boolean isVisualActivityValid() {    
            if (controller == null) {
                return false;
            }
            if (!BaseActivity.isActivityValid(controller.parentBaseActivity)) {
                return false;
            }
            
            return true;
        }
	    
	    /**
	     * Only the increment id and the change count are written back. The series, number and
	     * forum ids are never modified by the task.
	     */
	    private void setValuesToController() {
            if (controller == null) {
                return;
            }
            
            //копируем внутренние поля в контроллер (а там они используются без копирования)
            controller.incrementId = ownIncrementId;
            controller.lastHistoryChangesCount = ownLastHistoryChangesCount;
            
            //ownSerId, ownNumId не меняются
            //controller.forumId, controller.forumCatId не меняются
        }
	    
	    @Override
        protected void onPreExecute() {
	        // Paired with jobDone in the finally block of onPostExecute.
	        HardJobProgress.jobStarted(this);
        }
	    
	    @Override
        protected Void doInBackground(Void... arg0) {
	        // Returning here leaves needVisualChanges false, so onPostExecute, if the activity is
	        // valid again, only writes the snapshot list back.
	        if (!isVisualActivityValid())  {
                return null;
            }

            //предварительная проверка, чтобы не дергать потребление времени и памяти
            //аналог loadForumMsgChangesHistory
	        
	        if (ownIncrementId < 0) {
             //а тут дергание базы данных, что может происходить в фоне
                ownIncrementId = Tables.FORUM_MESSAGES.getMsgIncId(ownSerId, ownNumId);
            }
	        
            // No message found: the own list is emptied and a UI change is requested.
            // onPostExecute then clears the controller list through the visual branch and
            // notifies the adapter.
            if (ownIncrementId < 0) {
                ownChangesHistoryMessages.clear();
                needVisualChanges = true;
                return null;
            }
            
            //аналог loadForumMsgChangesHistory
            //проверяем, сколько изменений по сообщению
            int currCount = Tables.FORUM_EDITED_MESSAGES.getChangesCountByIncrementId(ownIncrementId);
            
            // Same rule as the controller's loader. needVisualChanges false makes onPostExecute
            // refill the controller's list with the unchanged snapshot and skip the UI update.
            if ((ownLastHistoryChangesCount > 0) && (ownLastHistoryChangesCount == currCount)) {
                //изменений столько же как и раньше, обновлять не нужно, выходим
                needVisualChanges = false;
                return null;
            }
            
            //аналог loadForumMsgChangesHistory
            //а теперь всё настоящее
            
            //запомним новое количество изменений для следующих проверок
            needVisualChanges = true;
            ownLastHistoryChangesCount = currCount;
            
            //очистить список для закидывания новых значений
            ownChangesHistoryMessages.clear();
            
            int currentUserID = NClient.currentUserID();
            
            //аналог loadForumMsgChangesHistory
            //выбираем все сообщения
            Cursor res = null;
            String sqlQuery;
            try {
                // Uses the same column layout and parsing as the synchronous loader, but fills the
                // task's own list and uses the copied forum ids.
                sqlQuery = Tables.FORUM_EDITED_MESSAGES.getAllChangesByIncrementId(ownIncrementId);
                
                res = DB.makeRawQuery(sqlQuery);

                if ((res != null) && res.moveToFirst()) {
                    do {
                        int editMsgId = 0;
                        int editMsgSerId = 0;
                        int editMsgNumId = 0;                
                        int editCreatorId = 0;
                        int editEditedStatus = 0;
                        String editTitle = "";
                        String editText = "";                
                        
                        int i_ind = 0;
                        
                        editMsgId = res.getInt(i_ind++);
                        editMsgSerId = res.getInt(i_ind++);
                        editMsgNumId = res.getInt(i_ind++);
                        
                        //колонки 3-6 не используются
                        i_ind = 7;
                        
                        editCreatorId = res.getInt(i_ind++);
                        editEditedStatus = res.getInt(i_ind++);
                        editTitle = res.getString(i_ind++);
                        editText = res.getString(i_ind++);
                        
                        //работаем с JSON
                        String currEditedStreamAfterParsing = editText;
                        String editedStrTitle = editTitle;
                        
                        HashMap<String, String> lastRepostInfo = null;
                        HashMap<String, String> lastNewsInfo = null;
                        String lastTalvovanMaterialId = null;
                        String lastTalvovanPostId = null;
                        String lastTalvovanPostType = null;
                        
                        //JsonEx format parser init
                        {//
                            //установим параметры форматирования
                            JsonEx.MessageFormatParser mfp = new JsonEx.MessageFormatParser();
                            mfp.init(editCreatorId, 2, currEditedStreamAfterParsing);
                            
                            //извлечем JSon к примеру
                            currEditedStreamAfterParsing = mfp.getMessageText();
                            lastRepostInfo = mfp.repostInfo;
                            lastNewsInfo = mfp.newsInfo;
                            
                            lastTalvovanMaterialId = mfp.talvovanMaterialId;
                            lastTalvovanPostId = mfp.talvovanPostId;
                            lastTalvovanPostType = mfp.talvovanPostType;
                      }//
                        
                        JsonEx.RepostInfo lastRepostInfoClass = null;
                        
                        if (lastRepostInfo != null) {
                            lastRepostInfoClass = new JsonEx.RepostInfo(lastRepostInfo);
                        }
                        
                        JsonEx.NewsInfo lastNewsInfoClass = null;
                        
                        if (lastNewsInfo != null) {
                            lastNewsInfoClass = new JsonEx.NewsInfo(lastNewsInfo);
                        }
                        
                        //заполним структуру
                        final ForumMsgItemClass currItem = new ForumMsgItemClass(editMsgId, -1,
                                editMsgSerId, editMsgNumId,
                                ownForumId,
                                0, 0, 0,
                                0, editCreatorId, editEditedStatus, 0,
                                0, 0, 0,
                                editedStrTitle, currEditedStreamAfterParsing, false,
                                ownForumCatId, editCreatorId == currentUserID, 0,
                                lastRepostInfoClass,
                                lastNewsInfoClass,
                                lastTalvovanMaterialId,
                                lastTalvovanPostId,
                                lastTalvovanPostType);

                        // Added to the task's list only. The controller's list is untouched until
                        // onPostExecute.
                        ownChangesHistoryMessages.add(currItem);
                    } while (res.moveToNext());
                }
            } finally {
                if (res != null) {
                    res.close();
                    res = null;
                }
            }

            //аналог loadForumMsgChangesHistory
            //исходное сообщение
            sqlQuery = Tables.FORUM_MESSAGES.getForumMessageInfo(ownSerId, ownNumId);
            // Reads the current message, which is appended after the edit rows exactly as in the
            // synchronous loader.
            try {
                res = DB.makeRawQuery(sqlQuery);

                if ((res != null) && res.moveToFirst()) {
                    do {
                        int currMsgIncId = 0;
                        int currMsgSerId = 0;
                        int currMsgNumId = 0;
                        int currMsgId = 0;
                        
                        int msgForumId = 0;
                        
                        int unreaded_int = 0;
                        int updated_int = 0;
                        int edited_int = 0;
                        int deleted_int = 0;
                        
                        int creatorId = 0;
                        int createDate = 0;
                        int editDate = 0;
                        
                        int status = 0;
                        int type = 0;
                        int subType = 0;
                        
                        String title = "";
                        String text = "";                
                        
                        int cat_id = 0;
                        
                        int thisMsgFlags = 0;
                        
                        int i_ind = 0;
                        
                        currMsgSerId = res.getInt(i_ind++);
                        currMsgNumId = res.getInt(i_ind++);
                        currMsgId = res.getInt(i_ind++);
                        
                        msgForumId = res.getInt(i_ind++);
                        
                        unreaded_int = res.getInt(i_ind++);
                        updated_int = res.getInt(i_ind++);
                        edited_int = res.getInt(i_ind++);
                        deleted_int = res.getInt(i_ind++);
                        
                        creatorId = res.getInt(i_ind++);
                        createDate = res.getInt(i_ind++);
                        editDate = res.getInt(i_ind++);
                        
                        status = res.getInt(i_ind++);
                        type = res.getInt(i_ind++);
                        subType = res.getInt(i_ind++);
                        
                        title = res.getString(i_ind++);
                        text = res.getString(i_ind++);                
                        
                        cat_id = res.getInt(i_ind++);
                        
                        thisMsgFlags = res.getInt(i_ind++);
                        
                        // Fixed column 19, as in the synchronous loader. Column 18 is skipped.
                        currMsgIncId = res.getInt(19);
                        
                        //работаем с JSON
                        String currStreamAfterParsing = text;
                        String lastStrTitle = title;
                        
                        HashMap<String, String> lastRepostInfo = null;
                        HashMap<String, String> lastNewsInfo = null;
                        String lastTalvovanMaterialId = null;
                        String lastTalvovanPostId = null;
                        String lastTalvovanPostType = null;
                        
                        //JsonEx format parser init
                        {//
                            //установим параметры форматирования
                            JsonEx.MessageFormatParser mfp = new JsonEx.MessageFormatParser();
                            mfp.init(creatorId, 2, currStreamAfterParsing);
                            
                            //извлечем JSon к примеру
                            currStreamAfterParsing = mfp.getMessageText();
                            lastRepostInfo = mfp.repostInfo;
                            lastNewsInfo = mfp.newsInfo;
                            
                            lastTalvovanMaterialId = mfp.talvovanMaterialId;
                            lastTalvovanPostId = mfp.talvovanPostId;
                            lastTalvovanPostType = mfp.talvovanPostType;
                      }//
                        
                        JsonEx.RepostInfo lastRepostInfoClass = null;
                        
                        if (lastRepostInfo != null) {
                            lastRepostInfoClass = new JsonEx.RepostInfo(lastRepostInfo);
                        }
                        
                        JsonEx.NewsInfo lastNewsInfoClass = null;
                        
                        if (lastNewsInfo != null) {
                            lastNewsInfoClass = new JsonEx.NewsInfo(lastNewsInfo);
                        }
                        
                        //заполним структуру
                        final ForumMsgItemClass currItem = new ForumMsgItemClass(currMsgId, currMsgIncId,
                                currMsgSerId, currMsgNumId,
                                msgForumId,
                                unreaded_int, updated_int, edited_int,
                                deleted_int, creatorId, createDate, editDate,
                                status, type, subType,
                                lastStrTitle, currStreamAfterParsing, false,
                                cat_id, creatorId == currentUserID, thisMsgFlags,
                                lastRepostInfoClass,
                                lastNewsInfoClass,
                                lastTalvovanMaterialId,
                                lastTalvovanPostId,
                                lastTalvovanPostType);

                        // Kept in a field because onPostExecute reads it to set the adapter's
                        // lastMsgExists.
                        currMsg = currItem;
                        
                        ownChangesHistoryMessages.add(currItem);
                    } while (res.moveToNext());
                }
            } finally {
                if (res != null) {
                    res.close();
                    res = null;
                }
            }
	        
	        return null;
	    }
	    
        @Override
        protected void onPostExecute(final Void result)  {
            // The finally block makes jobDone run on every path, including the early return when
            // the activity is no longer valid.
            try {
                if (!isVisualActivityValid()) {
                    return;
                }
                
                //передаем в контроллер данные, которые изменились внутри этого потока
                setValuesToController();
                
                // When true, the adapter flag is set and the list swap is posted to the UI thread
                // together with a notify. When false, the controller's list is refilled in place
                // with no notify. onPostExecute of an AsyncTask already runs on the main thread.
                if (needVisualChanges) {
                    //там настоящие изменения, не только запомненные
                    
                    //аналог loadForumMsgChangesHistory
                    if (controller.forumMsgChangesListAdapter != null) {
                        controller.forumMsgChangesListAdapter.lastMsgExists = (currMsg != null);
                    }
                    
                    //аналог loadForumMsgChangesHistory - но через UI thread
                    //обновить список из uiThread
                    BaseActivity.safeRunOnUiThread(controller.parentBaseActivity, new Runnable() {
                        @Override
                        public void run() {
                            // This lock only excludes other code that also synchronizes on this
                            // list object.
                            synchronized (controller.changesHistoryMessages) {
                                //аналог loadForumMsgChangesHistory
                                controller.changesHistoryMessages.clear();
                                controller.changesHistoryMessages.addAll(ownChangesHistoryMessages);
                            }
                            
                            //аналог loadForumMsgChangesHistory
                            if (controller.forumMsgChangesListAdapter != null) {
                                //просто пошлем команду на обновление UI
                                controller.forumMsgChangesListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    //работать только в памяти контроллера в этом потоке
                    //это тоже иногда нужно
                    
                    //аналог loadForumMsgChangesHistory
                    //в UI изменений не вносим, потому что нечего
                    //меняем только запомненные
                    synchronized (controller.changesHistoryMessages) {
                        //аналог loadForumMsgChangesHistory
                        controller.changesHistoryMessages.clear();
                        controller.changesHistoryMessages.addAll(ownChangesHistoryMessages);
                    }
                }
            } finally {
                HardJobProgress.jobDone(this);  
            }
        }
	}
	
	/**
	 * Only reacts to RM_CATALOG_CHANGED with arg1 equal to 9. The shown paths always return false,
	 * so the message is never reported as consumed.
	 */
	public boolean doHandleMessage(Message msg) {
        boolean done = false;
        
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED: {
                switch (msg.arg1) {
                    case 9: {
                        //обновляем, если форум не задан или источник относится к текущему форуму
                        boolean sourceIsCurrentForum = ((currForumEl == null) || ((msg.obj != null) && Element.equalOrContains(msg.obj, currForumEl)));
                        
                        if (sourceIsCurrentForum) {
                            //появились новые сообщения, вызываем обновление списка
                            loadForumMsgChangesHistory();
                            
                            done = false;//мы не владельцы данных сообщения, а только читаем
                        }
                        break;
                    }
                }
                break;
            }
        }//сообщения
	    
	    return done;
	}
}//ForumOneMsgChangesRepresentationController class
