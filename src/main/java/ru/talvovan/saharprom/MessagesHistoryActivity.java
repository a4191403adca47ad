/*
 * Shows a history list with one row per conversation partner, holding the latest dialog message,
 * push message or draft for that user, grouped under day headers with the newest first. Rows are
 * read from the local database, pushes are merged into matching users' rows, drafts are appended,
 * and the list is sorted and split into day groups. The groups go into the shared dateGroups list
 * that the expandable list adapter renders. The work runs synchronously in initHistory or off the
 * main thread in the nested task, and both paths replace dateGroups on the UI thread. Handler
 * messages, resume and configuration changes trigger a rebuild or a redraw.
 */
package ru.talvovan.saharprom;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.saharprom.controllers.DraftsController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MessageHistoryDateGroup;
import ru.talvovan.saharprom.listadapters.MessageHistoryDateGroup.MsgHistoryUserMsgElement;
import ru.talvovan.saharprom.listadapters.MessagesHistoryExpandableListAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.Set32;
import ru.talvovan.saharprom.utils.RVSHandler;

public class MessagesHistoryActivity extends BaseFragment implements Handler.Callback, View.OnClickListener {
    public MessagesHistoryActivity() {
        super();
    }

    public static final String TAG = "MHA";

    /**
     * Orders elements newest first by msgDate, with nulls last; for dates 200 and 100, compare
     * returns 100-200 = -100, so the 200 element sorts first.
     */
    public static final class MessageHistoryItemsComparator implements Comparator<MsgHistoryUserMsgElement> {
        @Override
        public int compare(MsgHistoryUserMsgElement lhs, MsgHistoryUserMsgElement rhs) {
            if(lhs==null && rhs==null){return 0;}
            if(rhs==null){return -1;}
            if(lhs==null){return 1;}

            return (rhs.msgDate-lhs.msgDate);
        }
    }

    /**
     * Compares calendar year, month and day in the default Calendar time zone after converting
     * seconds to milliseconds. A zero on either side returns false, so the first message in a walk
     * always opens a new group, and any message dated 0 gets a group of its own.
     */
    public static boolean areDatesTheSameDay(int origMsgDate, int nextMsgDate){
        if(origMsgDate==0 || nextMsgDate==0){return false;}

        boolean bRet=false;
        Calendar cal= Calendar.getInstance();
        cal.setTimeInMillis(((long)origMsgDate)*1000L);
        int y=cal.get(Calendar.YEAR),m=cal.get(Calendar.MONTH);
        int d=cal.get(Calendar.DAY_OF_MONTH);

        cal.setTimeInMillis(((long)nextMsgDate)*1000L);
        int y2=cal.get(Calendar.YEAR),m2=cal.get(Calendar.MONTH);
        int d2=cal.get(Calendar.DAY_OF_MONTH);

        if(d==d2 && m==m2 && y==y2){bRet=true;}

        return bRet;
    }

    /**
     * Widgets and list state; dateGroups is the same list object the adapter was built with, so it
     * is cleared and refilled in place rather than reassigned.
     */
    private Button btnRefresh=null;
    private ExpandableListView messagesView=null;
    private MessagesHistoryExpandableListAdapter messagesHistoryListAdapter=null;
    private List<MessageHistoryDateGroup> dateGroups=null;
    private LinearLayout noMessagesLayout=null;
    /**
     * Largest value of column 8 seen among the last dialog messages in the latest build.
     */
    private int lastOperationId=0;
    /**
     * Set from start arguments or parameters; consumed once by the next rebuild that has an
     * adapter, then cleared.
     */
    private boolean needToScrollToFirstNew=false;
    /**
     * Guards initAllViews so one inflated view is wired only once.
     */
    private boolean viewsReady=false;
    private String tabName=null;

    /**
     * Builds the date groups off the main thread into its own list, then copies them into the
     * fragment's dateGroups in onPostExecute, but only when constructed with doRefresh true;
     * lastOperationId is copied in either case.
     */
    public static class getMessageHistoryGroupsAsyncTask
            extends AsyncTaskWithValidate<Void, Void, Void> {
        private MessagesHistoryActivity messagesHistoryActivity=null;
        private boolean needRefresh=false;
        private int ownLastOperationId=0;
        private List<MessageHistoryDateGroup> ownDateGroups=new ArrayList<>();
        public getMessageHistoryGroupsAsyncTask
                (MessagesHistoryActivity ownerActivity, boolean doRefresh){
            super();
            this.messagesHistoryActivity=ownerActivity;
            this.needRefresh=doRefresh;
        }
        @Override
        public boolean isVisualActivityValid() {
            return (this.messagesHistoryActivity!=null &&
                    BaseActivity.isActivityValid(this.messagesHistoryActivity.getParentBaseActivity()));
        }
        /**
         * Merges the newest push message of each user into the history list.
         */
        private void ownAddPushMessages(ArrayList<MsgHistoryUserMsgElement> messagesSource,
                                   HashSet<Integer> userIdsCache){
            // userIdsCache is read without a null check, so it must be non-null whenever
            // messagesSource is.
            if(messagesSource==null){return;}

            Cursor c=null;
            try{
                // Columns are read by position, so the query must return serial id, number id,
                // user id, date, text and the sIniMsgId string in that order.
                c=DB.makeRawQuery(Tables.MSG_PUSH.getAllLastPushMsgsFromAllUsers());
                if(c!=null && c.moveToFirst()){
                    do{
                    int msgSerId=c.getInt(0),msgNumId=c.getInt(1),userId=c.getInt(2),msgDate=c.getInt(3);
                    String msgText=c.getString(4),sIniMsgId=c.getString(5);
                    boolean processNotInIni=true;

                    // Only users already holding a dialog row are searched; for anyone else the
                    // push is added as a new row below.
                    if(userIdsCache.contains(userId)){
                        int i;
                        for(i=0;i<messagesSource.size();i++){
                            MsgHistoryUserMsgElement msgElem=messagesSource.get(i);
                            // Drafts are skipped so a push never overwrites a draft row.
                            if(msgElem==null || msgElem.isDraft || msgElem.userId!=userId){continue;}

                            // The row is replaced only when the push has different ids and a later
                            // date; an older push or the same message leaves the row unchanged.
                            if((msgElem.msgSerId!=msgSerId || msgElem.msgNumId!=msgNumId) && msgElem.msgDate<msgDate){
                                RVSLog.logInfo(TAG, String.format("push modify:u>%d(%d)", userId, msgDate, msgElem.msgDate));
                                msgElem.msgSerId=msgSerId;
                                msgElem.msgNumId=msgNumId;
                                msgElem.msgDate=msgDate;
                                // readStatus -1 matches what dialog rows get when they are not
                                // counted as unread.
                                msgElem.readStatus=-1;
                                msgElem.msgText=msgText;
                                // Cleared along with the text so they don't describe the message
                                // that was replaced.
                                msgElem.parsedMsgText=null;
                                msgElem.hasImages=false;
                            }

                            // The first non-draft row for the user marks the push as handled even
                            // when nothing was replaced.
                            processNotInIni=false;
                            break;
                        }
                    }

                    // Reached when the user has no dialog row or only drafts; the push becomes its
                    // own row carrying the sIniMsgId string.
                    if(processNotInIni){
                        MsgHistoryUserMsgElement msgElem=
                                new MsgHistoryUserMsgElement
                                        (msgSerId, msgNumId, userId, msgDate, -1, msgText, sIniMsgId);
                        RVSLog.logInfo(TAG, String.format("push new:u>%d", userId, msgDate));
                        messagesSource.add(msgElem);
                    }
                    }
                    while(c.moveToNext());
                }
            }
            finally{
                // Closed in finally so the cursor is released even if reading a row throws.
                if(c!=null){c.close();c=null;}
            }
        }
        /**
         * Appends draft rows from the drafts table, after dialog messages and pushes, so push
         * merging never sees them.
         */
        private void ownAddLastMessagesToUsersFromIni(ArrayList<MsgHistoryUserMsgElement> messagesSource){
            if(messagesSource==null){return;}

            // Инициализация контроллера черновиков
            DraftsController.getInstance().init();

            String sql=Tables.DRAFTS.getAllDraftsByType(0, false);
            Cursor c=null;
            try{
                c=DB.makeRawQuery(sql);
                if(c!=null && c.moveToFirst()){
                    do{
                        // Column 2 is not read; columns 0, 1, 3 and 4 give draft type, user id,
                        // date and text.
                        int draftType=c.getInt(0),userId=c.getInt(1),msgDate=c.getInt(3);
                        String msgText=c.getString(4);

                        // Only drafts of type 2 that belong to a positive user id become rows.
                        if(draftType==2 && userId>0){
                            // The ids are the negated user id and negated date, e.g. user 7 with
                            // date 1000 gives ids -7 and -1000; isDraft keeps the row out of push
                            // merging and the unread search.
                            MsgHistoryUserMsgElement msgElem =
                                    new MsgHistoryUserMsgElement
                                            (-userId, -msgDate, userId, msgDate, -1, msgText);
                            msgElem.isDraft=true;
                            messagesSource.add(msgElem);}
                    }
                    while(c.moveToNext());
                }
            }
            finally{
                if(c!=null){c.close();c=null;}
            }
        }
        /**
         * Sorts newest first, then walks the list and opens a new group whenever a message's day
         * differs from the day of the current group's first message; since the list is sorted,
         * each group covers one calendar day. Example: messages at 10:00 and 09:00 on one day
         * share a group, and one at 23:00 the day before opens the next.
         */
        private void ownFillDateGroups(ArrayList<MsgHistoryUserMsgElement> messagesSource){
            if(messagesSource==null || messagesSource.size()==0){return;}

            Collections.sort(messagesSource, new MessageHistoryItemsComparator());

            MessageHistoryDateGroup lastDateGroup=null;
            int prevMsgDate=0;
            for(int i=0;i<messagesSource.size();i++) {
                MsgHistoryUserMsgElement srcMsgElem = messagesSource.get(i);
                if (srcMsgElem == null) {
                    continue;
                }
                int msgDate=srcMsgElem.msgDate;

                if(!areDatesTheSameDay(prevMsgDate, msgDate)){
                    lastDateGroup=new MessageHistoryDateGroup(msgDate);
                    ownDateGroups.add(lastDateGroup);
                    prevMsgDate=msgDate;
                }
                // lastDateGroup is set on the first non-null element, because prevMsgDate starts
                // at 0 and areDatesTheSameDay returns false for 0.
                lastDateGroup.addUserMsg(srcMsgElem);
            }
        }
        @Override
        protected void onPreExecute() {
            // Paired with jobDone in the finally of onPostExecute, so the progress count is
            // released even if the UI update throws.
            HardJobProgress.jobStarted(this);
        }
        @Override
        protected Void doInBackground(Void... params) {
            if(!isVisualActivityValid()){return null;}

            // Reset here so nothing from an earlier run is mixed into this build.
            ownDateGroups.clear();
            ownLastOperationId=0;

            Cursor c=null;
            ArrayList<MsgHistoryUserMsgElement> messagesSource=new ArrayList<>();
            HashSet<Integer> usersFromDialogs=new HashSet<>();
            try{
                // функция возвращает последнее сообщение с каждым пользователем
                c= DB.makeRawQuery(Tables.MSGS.getAllLastMsgsFromAllUsers());
                if(c!=null && c.moveToFirst()){
                    do{
                        // Reads columns 0-5, 7 and 8 by position from the last-message-per-user
                        // query.
                        int msgId=c.getInt(0),dbMsgId=c.getInt(1),userId=c.getInt(2),msgDate=c.getInt(3);
                        int msgType=c.getInt(4),readStatus=c.getInt(5),oper=c.getInt(8);
                        String msgText=c.getString(7);

                        usersFromDialogs.add(userId);
                        if(oper>this.ownLastOperationId){this.ownLastOperationId=oper;}
                        // Only incoming messages of type 2 from another user keep their read
                        // status; everything else gets -1.
                        if(msgType!=2 || userId==NClient.currentUserID()){readStatus=-1;}

                        // Разбор сообщения с именованными строками
                        JsonEx.MessageFormatParser msgParser=new JsonEx.MessageFormatParser();
                        // Raw text is replaced by the parser's display text; the arguments 2 and
                        // userId match the synchronous path in initHistory.
                        msgParser.init(userId, 2, msgText);
                        msgText=msgParser.getMessageText();

                        // добавляем нужное сообщение ко всем собранным ранее
                        messagesSource.add
                                (new MsgHistoryUserMsgElement(msgId, dbMsgId, userId, msgDate, readStatus, msgText));
                    }
                    while(c.moveToNext());
                }
            }
            finally{
                if(c!=null){c.close();c=null;}
            }

            // Добавляем Push сообщения
            ownAddPushMessages(messagesSource, usersFromDialogs);

            // Добавляем все что находится в черновиках
            ownAddLastMessagesToUsersFromIni(messagesSource);

            // По полученным и отсортированным сообщениям заполняем массив групп диалогов
            ownFillDateGroups(messagesSource);

            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (isVisualActivityValid()) {
                    // Copied even when needRefresh is false, so a task without refresh still
                    // updates the operation id.
                    this.messagesHistoryActivity.lastOperationId = this.ownLastOperationId;

                    if (this.needRefresh) {
                        BaseActivity.safeRunOnUiThread(this.messagesHistoryActivity,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (messagesHistoryActivity.dateGroups != null) {
                                            // Locks on the list object itself while its contents
                                            // are swapped.
                                            synchronized (messagesHistoryActivity.dateGroups) {
                                                messagesHistoryActivity.dateGroups.clear();
                                                messagesHistoryActivity.dateGroups.addAll(ownDateGroups);
                                            }
                                        }

                                        if (messagesHistoryActivity.messagesHistoryListAdapter != null) {
                                            messagesHistoryActivity.messagesHistoryListAdapter.notifyDataSetChanged();
                                            // Groups are expanded again after every data change,
                                            // since group clicks are consumed and the user cannot
                                            // expand them.
                                            messagesHistoryActivity.expandAllGroups();

                                            if (messagesHistoryActivity.needToScrollToFirstNew) {
                                                messagesHistoryActivity.needToScrollToFirstNew = false;
                                                messagesHistoryActivity.scrollToFirstUnreadPosition();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
            finally{
                HardJobProgress.jobDone(this);
            }
        }
    }

    /**
     * Builds a one-line log string: each group shows its date text followed by " u<user>><date>"
     * per message, with ",v+" on drafts, and ends with "|".
     */
    private String getGroupsReport(){
        StringBuilder sb=new StringBuilder();
        if(this.dateGroups==null){sb.append("groups=null");}
        else if(this.dateGroups.size()==0){sb.append("groups count=0");}
        else {
            int i,j;
            for(i=0;i<dateGroups.size();i++) {
                MessageHistoryDateGroup g=dateGroups.get(i);
                if(g==null){sb.append(String.format("g(null) at %d |", i));}
                else{
                    sb.append(String.format("g\"%s\"", g.getGroupDateAsString()));
                    int mCount=g.getMsgsCount();
                    for(j=0;j<mCount;j++){
                        MsgHistoryUserMsgElement mElem=g.userMsgs.get(j);
                        if(mElem!=null){
                            String sVsp=(mElem.isDraft?",v+":"");
                            sb.append(String.format(" u%d>%d%s", mElem.userId, mElem.msgDate, sVsp));
                        }
                    }
                    sb.append("|");
                }
            }
        }
        return sb.toString();
    }
    /**
     * Shows the list and hides the empty caption, or the reverse, depending on whether any group
     * exists.
     */
    private void invalidateVisibility(boolean isGroupsNotEmpty){
        if(this.messagesView!=null){this.messagesView.setVisibility(isGroupsNotEmpty?View.VISIBLE:View.GONE);}
        if(this.noMessagesLayout!=null){this.noMessagesLayout.setVisibility(isGroupsNotEmpty?View.GONE:View.VISIBLE);}
    }
    /**
     * Runs the same build as the nested task on the calling thread, then swaps dateGroups either
     * through a UI-thread runnable or directly, as chosen by needInvokeUIThread. dateGroups must
     * already exist, so it has to be called after initAllViews.
     */
    private void initHistory(boolean needInvokeUIThread){

        RVSLog.logInfo("msghist", "initHistory");

        this.lastOperationId=0;

        Cursor c=null;
        ArrayList<MsgHistoryUserMsgElement> messagesSource=new ArrayList<>();
        HashSet<Integer> usersFromDialogs=new HashSet<>();
        try{
            // функция возвращает последнее сообщение с каждым пользователем
            c= DB.makeRawQuery(Tables.MSGS.getAllLastMsgsFromAllUsers());
            if(c!=null && c.moveToFirst()){
                do{
                    int msgId=c.getInt(0),dbMsgId=c.getInt(1),userId=c.getInt(2),msgDate=c.getInt(3), msgType=c.getInt(4), readStatus=c.getInt(5), oper=c.getInt(8);
                    String msgText=c.getString(7);

                    usersFromDialogs.add(userId);
                    if(oper>this.lastOperationId){this.lastOperationId=oper;}
                    if(msgType!=2 || userId==NClient.currentUserID()){
                        readStatus=-1;
                    }

                    // Разбор сообщения с именованными строками
                    JsonEx.MessageFormatParser msgParser=new JsonEx.MessageFormatParser();
                    msgParser.init(userId, 2, msgText);
                    msgText=msgParser.getMessageText();

                    // добавляем нужное сообщение ко всем собранным ранее
                    messagesSource.add
                        (new MsgHistoryUserMsgElement(msgId, dbMsgId, userId, msgDate, readStatus, msgText));
                }
                while(c.moveToNext());
            }
        }
        finally{
            if(c!=null){c.close();c=null;}
        }

        // Добавляем Push сообщения
        addPushMessages(messagesSource, usersFromDialogs);

        // Добавляем все что находится в черновиках
        addLastMessagesToUsersFromIni(messagesSource);

        // По полученным и отсортированным сообщениям заполняем массив групп диалогов
        final ArrayList<MessageHistoryDateGroup> groups=getDateGroups(messagesSource);

        final boolean hasInfo=(groups!=null && groups.size()>0);

        // Reads this.dateGroups, which still holds the groups from before this build at this
        // point.
        RVSLog.logInfo("msghist", "gr_report="+getGroupsReport());

        if(needInvokeUIThread) {
            BaseActivity.safeRunOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    dateGroups.clear();
                    dateGroups.addAll(groups);

                    invalidateVisibility(hasInfo);

                    // With no groups the adapter is not notified; invalidateVisibility has already
                    // switched to the empty caption.
                    if (hasInfo && messagesHistoryListAdapter != null) {
                        messagesHistoryListAdapter.notifyDataSetChanged();
                        expandAllGroups();

                        if (needToScrollToFirstNew) {
                            needToScrollToFirstNew = false;
                            scrollToFirstUnreadPosition();
                        }
                    }
                }
            });}
        else{
            dateGroups.clear();
            dateGroups.addAll(groups);

            invalidateVisibility(hasInfo);
        }
    }

    /**
     * Same grouping as the task's ownFillDateGroups, but returns a fresh list, empty for null or
     * empty input; the input list is sorted in place.
     */
    private ArrayList<MessageHistoryDateGroup> getDateGroups(ArrayList<MsgHistoryUserMsgElement> messagesSource){
        ArrayList<MessageHistoryDateGroup> groups=new ArrayList<>();
        if(messagesSource==null || messagesSource.size()==0){return groups;}

        Collections.sort(messagesSource, new MessageHistoryItemsComparator());

        MessageHistoryDateGroup lastDateGroup=null;
        int prevMsgDate=0;
        int i,msgDate;
        for(i=0;i<messagesSource.size();i++) {
            MsgHistoryUserMsgElement srcMsgElem = messagesSource.get(i);
            if(srcMsgElem==null){continue;}
            msgDate=srcMsgElem.msgDate;

            if(!areDatesTheSameDay(prevMsgDate, msgDate)){
                lastDateGroup=new MessageHistoryDateGroup(msgDate);
                groups.add(lastDateGroup);
                prevMsgDate=msgDate;
            }
            lastDateGroup.addUserMsg(srcMsgElem);
        }

        return groups;
    }

    /**
     * Asks each group in order to apply the new status and stops at the first that reports
     * success; returns false when no group holds the ids. dateGroups must be non-null.
     */
    private boolean alterStatusMsgBySerNumId
            (int msgSerId, int msgNumId, int newStatus) {
        boolean bRet=false;
        for(MessageHistoryDateGroup histGr:this.dateGroups){
            bRet=histGr.setNewStatusToMsg(msgSerId, msgNumId, newStatus);
            if(bRet){break;}
        }
        return bRet;
    }

    /**
     * Ids of 0 or below are ignored, which covers the -1 default returned for a missing view tag;
     * the host activity must be a ContactsMainMenuActivity or the cast throws.
     */
    public void showMsgsWithUser(int usrID){
        if(usrID>0){((ContactsMainMenuActivity)getActivity()).showMsgsWithUser(usrID, true);}
    }
    public void showUserInfo(int UserID) {
        if(UserID>0){((ContactsMainMenuActivity)getActivity()).showUserInfo(UserID, true);}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Wires the inflated view once: empty caption styling, the shared dateGroups list, the adapter
     * and its click handlers, and start arguments for scrolling and tab name.
     */
    public void initAllViews(View mainView, Bundle savedInstanceState){
        if(this.viewsReady){return;}
        if(mainView==null){return;}

        this.lastOperationId=0;
        this.messagesView=(ExpandableListView)mainView.findViewById(R.id.messagesHistoryList);
        ListViewDecorator.removeListViewSelect(this.messagesView, this.getParentBaseActivity(), true);

        this.noMessagesLayout=(LinearLayout)mainView.findViewById(R.id.messagesHistoryNoMessagesLayout);
        LinearLayout xml_fr_customPanel= (LinearLayout) mainView.findViewById(R.id.messagesHistoryNoMessagesCaptionViewLayout);
        TextView xml_tv_caption=(TextView)mainView.findViewById(R.id.messagesHistoryNoMessagesCaptionView);
        FontController.setDefaultTypefaceToView(xml_tv_caption, this.getParentBaseActivity());
        FontController.setTextSizeToView(xml_tv_caption, FontAdjustmentRepresentationController.getMessagesTextSPSize());
        xml_tv_caption.setIncludeFontPadding(false);
        FontController.invalidateCenterTextInView(xml_tv_caption, this.getParentBaseActivity());
        // The caption's text size in pixels is reused as padding on every side, so the padding
        // scales with the font setting.
        int padding=(int)xml_tv_caption.getTextSize();
        xml_fr_customPanel.setPadding(padding, padding, padding, padding);
        xml_fr_customPanel.setBackground(null);
        xml_tv_caption.setText("Сообщений нет");
        this.noMessagesLayout.setVisibility(View.GONE);

        this.dateGroups=new ArrayList<>();
        // Called after dateGroups is created and before the adapter is built from it.
        this.addMyNotificationInfoToList(null, 1);

        // Инициализация кастомного “списка”
        messagesHistoryListAdapter=
            new MessagesHistoryExpandableListAdapter
                    ((BaseActivity) getActivity(), this.dateGroups,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Row views carry the user id in their tag; the first handler
                                // opens the conversation, the second the user profile.
                                int iTag= StringEx.getIntValueFromViewTag(v, -1);
                                showMsgsWithUser(iTag);
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int iTag= StringEx.getIntValueFromViewTag(v, -1);
                                showUserInfo(iTag);
                            }
                        },
                        this.messagesView, this);
        Point sizePoint=getAvailableScreenSize();
        // The adapter gets the available screen width; onConfigurationChanged refreshes it.
        messagesHistoryListAdapter.displaySize=sizePoint.x;
        this.messagesView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        this.messagesView.setGroupIndicator(null); // чтобы не было стрелочек
        this.messagesView.setAdapter(this.messagesHistoryListAdapter);
        // Returning true consumes the click, so groups can't be collapsed and stay expanded.
        this.messagesView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // чтоб невозможно было свернуть группу
                return true;
            }
        });
        Bundle bundleParams= this.getStartArguments(savedInstanceState);
        if(bundleParams!=null){
            // Any non-empty value for the key turns scrolling on; a missing key gives "" and
            // leaves it off.
            this.needToScrollToFirstNew=
                    BundleIntentUtils
                            .getParamFromBundle(bundleParams, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", "")
                            .length()>0;
            this.tabName= BundleIntentUtils.getParamFromBundle(bundleParams, "tab_name", "");
        }

        ((ContactsMainMenuActivity)this.getActivity()).invalidateTabByFragment(this.tabName, "messagesHistoryActivity_create");

        this.viewsReady=true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        long td=0;
        String passInfoFn="MHA.onActivityCreated";

        // Logs entry and exit load-test markers, passing back the timestamp the first call
        // returns.
        td=RVS.logLoadTest(passInfoFn+">", td);
        RVS.logLoadTest(passInfoFn+"<", td);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused; viewsReady is cleared only for a new view, so
        // initAllViews wires just that one.
        if(this.getTotalView()==null) {
            View newView = inflater.inflate(R.layout.activity_messages_history, container, false);
            this.viewsReady=false;
            this.setTotalView(newView);
            initAllViews(newView, savedInstanceState);
        }
        else{
            this.invalidateTotalView();
        }

        return this.getTotalView();
    }
    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)this.getActivity()).invalidateTabByFragment(this.tabName, "messagesHistoryActivity_start");
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onResume() {
        super.onResume();

        ((ContactsMainMenuActivity)this.getActivity()).invalidateTabByFragment(this.tabName, "messagesHistoryActivity_resume");

        // Every resume rebuilds the history from the database and applies it on the UI thread.
        this.initHistory(true);
    }
    @Override
    public boolean handleMessage(Message msg) {
        // The base handler gets the message first; if it consumes it, nothing here runs.
        if(super.handleMessage(msg)){return true;}
        switch(msg.what){
            case RVSHandler.RM_MESSAGES_CHANGED: {
                // Bit 0 of arg1 is a received message, bits 1 and 2 a group message, bit 3 a
                // downloaded file; any of them triggers a full rebuild.
                boolean evMessageReceived= Set32.isBit(msg.arg1, 0),
                        evGroupMessageReceived=Set32.isBit(msg.arg1, 1) |
                                Set32.isBit(msg.arg1, 2),
                        evFileDownloaded=Set32.isBit(msg.arg1, 3);
                boolean needUpdate=evMessageReceived|evGroupMessageReceived|evFileDownloaded;

                if (needUpdate) {
                    initHistory(true);
                }
                break;
            }
            case RVSHandler.RM_DOWNLOAD_COMPLETE:{
                if(msg.obj instanceof String) {
                    String urlStr=(String)msg.obj;
                    // Redraws only for URLs the adapter itself requested, so unrelated downloads
                    // cost nothing.
                    if(messagesHistoryListAdapter!=null && messagesHistoryListAdapter.requestedUrls.contains(urlStr)){

                        messagesHistoryListAdapter.notifyDataSetChanged();
                        expandAllGroups();
                    }
                }
                break;
            }
            case RVSHandler.RM_CATALOG_CHANGED:
            case RVSHandler.RM_USER_STATUS_CHANGED:
            case RVSHandler.RM_MARKS_CHANGED:
            case RVSHandler.RM_REMINDERS_CHANGED:
            case RVSHandler.RM_FLAGS_CHANGED:
                // These changes affect only how rows are drawn, so the rows are redrawn without
                // rebuilding the data.
                if (messagesHistoryListAdapter != null) {
                    messagesHistoryListAdapter.notifyDataSetChanged();
                    expandAllGroups();
                }
                break;
            default:{break;}
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(messagesHistoryListAdapter!=null){
            // Width is updated before the redraw so rows are laid out for the new configuration.
            Point sizePoint=getAvailableScreenSize();
            messagesHistoryListAdapter.displaySize=sizePoint.x;

            BaseActivity.safeRunOnUiThread(this, new Runnable() {
                @Override
                public void run() {
                    if(messagesHistoryListAdapter!=null) {
                        messagesHistoryListAdapter.notifyDataSetChanged();
                        expandAllGroups();
                    }
                }
            });
        }
    }
    /**
     * Expands every group the adapter reports; it is called after each data change so all rows
     * stay visible.
     */
    public void expandAllGroups() {
        if(this.messagesView!=null && this.messagesHistoryListAdapter!=null){
            int i, cnt=this.messagesHistoryListAdapter.getGroupCount();
            for(i=0;i<cnt;i++){this.messagesView.expandGroup(i);}
        }
    }
    @Override
    public String getActivityInfoForLast() {
        return getLastInfo();
    }
    @Override
    public void onClick(View v) {

    }

    /**
     * Same merge as the task's ownAddPushMessages: a newer push with other ids replaces the user's
     * first non-draft row, and a push for a user without such a row is appended; userIdsCache must
     * be non-null.
     */
    private void addPushMessages(ArrayList<MsgHistoryUserMsgElement> messagesSource,
    HashSet<Integer> userIdsCache){
        if(messagesSource==null){return;}

        Cursor c=null;
        try{
            c=DB.makeRawQuery(Tables.MSG_PUSH.getAllLastPushMsgsFromAllUsers());
            if(c!=null && c.moveToFirst()){
                do{
                int msgSerId=c.getInt(0),msgNumId=c.getInt(1),userId=c.getInt(2),msgDate=c.getInt(3);
                String msgText=c.getString(4),sIniMsgId=c.getString(5);
                boolean processNotInIni=true;

                if(userIdsCache.contains(userId)){
                    int i;
                    for(i=0;i<messagesSource.size();i++){
                        MsgHistoryUserMsgElement msgElem=messagesSource.get(i);
                        if(msgElem==null || msgElem.isDraft || msgElem.userId!=userId){continue;}

                        // Only a later push with different ids replaces the row; the older one is
                        // kept otherwise.
                        if((msgElem.msgSerId!=msgSerId || msgElem.msgNumId!=msgNumId) && msgElem.msgDate<msgDate){
                            RVSLog.logInfo(TAG, String.format("push modify:u>%d(%d)", userId, msgDate, msgElem.msgDate));
                            msgElem.msgSerId=msgSerId;
                            msgElem.msgNumId=msgNumId;
                            msgElem.msgDate=msgDate;
                            msgElem.readStatus=-1;
                            msgElem.msgText=msgText;
                            msgElem.parsedMsgText=null;
                            msgElem.hasImages=false;
                        }

                        processNotInIni=false;
                        break;
                    }
                }

                // Also taken when the user's only rows are drafts, since drafts are skipped above.
                if(processNotInIni){
                    MsgHistoryUserMsgElement msgElem=
                        new MsgHistoryUserMsgElement
                        (msgSerId, msgNumId, userId, msgDate, -1, msgText, sIniMsgId);
                    RVSLog.logInfo(TAG, String.format("push new:u>%d", userId, msgDate));
                    messagesSource.add(msgElem);
                }
                }
                while(c.moveToNext());
            }
        }
        finally{
            if(c!=null){c.close();c=null;}
        }
    }
    /**
     * Same as the task's draft step: rows of draft type 2 with positive user ids become isDraft
     * elements whose ids are the negated user id and date.
     */
    private void addLastMessagesToUsersFromIni(ArrayList<MsgHistoryUserMsgElement> messagesSource){
        if(messagesSource==null){return;}

        // Инициализация контроллера черновиков
        DraftsController.getInstance().init();

        String sql=Tables.DRAFTS.getAllDraftsByType(0, false);
        Cursor c=null;
        try{
            c=DB.makeRawQuery(sql);
            if(c!=null && c.moveToFirst()){
                do{
                    int draftType=c.getInt(0),userId=c.getInt(1),msgDate=c.getInt(3);
                    String msgText=c.getString(4);

                    if(draftType==2 && userId>0){
                        MsgHistoryUserMsgElement msgElem =
                            new MsgHistoryUserMsgElement
                                (-userId, -msgDate, userId, msgDate, -1, msgText);
                        msgElem.isDraft=true;
                        messagesSource.add(msgElem);}
                }
                while(c.moveToNext());
            }
        }
        finally{
            if(c!=null){c.close();c=null;}
        }
    }

    // Позиция в списке
    private int getFirstUnreadPosition(){
        // Computes a flat list position that counts each group header and each message row,
        // assuming every group is expanded; returns 0 when nothing is unread.
        if(this.dateGroups==null || this.dateGroups.size()==0){return 0;}

        // -1 означает размещение курсора перед первым элементом
        int i,cnt=this.dateGroups.size(),currentPos=-1;
        for(i=0;i<cnt;i++){
            MessageHistoryDateGroup g=this.dateGroups.get(i);
            if(g==null){continue;}

            // Example: group A with two rows and group B whose single row is unread give A header
            // 0, rows 1 and 2, B header 3, B row 4, so the result is 4.
            currentPos++; // попадаем на первый элемент нового набора диалогов из группы сообщений
            int j,msgsCnt=g.getMsgsCount();
            for(j=0;j<msgsCnt;j++){
                MsgHistoryUserMsgElement msgElement=g.getMsgByIndex(j);
                // Null groups and null rows are skipped without being counted.
                if(msgElement==null){continue;}

                currentPos++;
                // нужно остановиться на самом первом непрочитанном оригинальном (не черновик)
                if(!msgElement.isDraft && msgElement.userElement.getNotificationCountByType(1)>0){
                    return currentPos;
                }
            }
        }

        return 0;
    }

    public void scrollToFirstUnreadPosition() {
        RVSLog.logInfo(TAG, "scrollToFirstUnreadPosition");
        int pos;
        // The position is never negative, so 0, the top, is the fallback.
        pos=this.getFirstUnreadPosition();if(pos<0) {pos=0;}
        RVSLog.logInfo(TAG, "scrollToFirstUnreadPosition pos="+pos);

        if (this.messagesView != null) {
            // From Lollipop on, setSelectionFromTop with offset 0 places the row at the top edge;
            // older versions use setSelection.
            if (RVS.isVersionValid(Build.VERSION_CODES.LOLLIPOP)) {
                this.messagesView.setSelectionFromTop(pos, 0);
            } else {
                this.messagesView.setSelection(pos);
            }
        }
    }
    @Override
    public void setParamsToFragment(HashMap<String, String> hmParams) {
        if(hmParams!=null){
            // A map without the key yields "", which turns scrolling off.
            this.needToScrollToFirstNew=
            StringEx.strDef(hmParams.get("NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY"),"")
            .length()>0;
        }
    }
    @Override
    public void doSaveStateToBundle(Bundle outState) {
        // Only the tab name is saved; the scroll flag is not kept across state saves.
        if (outState==null){return;}

        try{
            // A null tab name is saved as "", and any exception from the put is swallowed.
            BundleIntentUtils.putParamToBundle(outState, "tab_name", StringEx.strDef(this.tabName, ""));
        }
        catch(Exception ignored){
            // Ошибки ловим молча
        }
    }
    /**
     * The tab name goes into the fragment arguments, where initAllViews reads it back through
     * getStartArguments.
     */
    public static MessagesHistoryActivity newInstance(String tab_name) {
        Bundle args = new Bundle();
        args.putString("tab_name", tab_name);

        MessagesHistoryActivity fragment = new MessagesHistoryActivity();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected void doUseParamsFromBundle(Bundle resBundle) {
        super.doUseParamsFromBundle(resBundle);
        if (resBundle == null) {return;}

        BundleIntentUtils.ExtendedBundleParamResult extRes;

        // Fields change only when the key is present; the current value is passed as the default,
        // so an absent key keeps the existing state.
        extRes = BundleIntentUtils.getExtendedStrParamFromBundle(resBundle, "NEED_TO_SCROLL_TO_FIRST_UNREAD_MSGS_HISTORY", needToScrollToFirstNew?"true":"");
        if (extRes != null && extRes.paramExists) {
            this.needToScrollToFirstNew=extRes.strValue.length()>0;
        }

        extRes = BundleIntentUtils.getExtendedStrParamFromBundle(resBundle, "tab_name", tabName);
        if (extRes != null && extRes.paramExists) {
            this.tabName = extRes.strValue;
        }
    }

    /**
     * Constant key returned through getActivityInfoForLast.
     */
    public static String getLastInfo(){return "main:messages";}
    @Override
    public String getFragmentCurrentStateDescription() {
        return "MessagesHistoryActivity";
    }
}
