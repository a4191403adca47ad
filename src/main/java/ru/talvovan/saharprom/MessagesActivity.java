/*
 * Shows the message history with one other user and keeps it in step with the local database.
 * onCreate takes the user id from the start bundle, loads every stored message into msgs through
 * initMsgs and binds the list adapter. Scrolling sends a read-mark job for the visible unread
 * messages. handleMessage reloads new, changed and deleted rows incrementally on
 * RM_MESSAGES_CHANGED, using two static high-water marks, and swaps the result into msgs on the UI
 * thread. The unsent draft is saved per user in SharedPreferences on stop and restored on create.
 * A smile popup inserts image spans into the input field.
 */
package ru.talvovan.saharprom;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MessageItemClass;
import ru.talvovan.saharprom.listadapters.MessagesListAdapter;
import ru.talvovan.saharprom.listadapters.SmileListAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.SmilesParser;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.Set32;
import ru.talvovan.saharprom.utils.RVSHandler;

public class MessagesActivity extends BaseActivity implements View.OnClickListener,SmileListAdapter.SmileClickListener {

	/**
	 * The list that backs the adapter. It is only ever refilled in place (clear then addAll), so
	 * the adapter keeps working on the same instance.
	 */
	private List<MessageItemClass>			 msgs;
	private MessagesListAdapter	msgHistoryListAdapter = null;
	/**
	 * These fields, apart from otherUserId, are static, so they are shared by every instance of this activity and keep
	 * their values between openings. lastMsgIncId and lastSerModDate are the high-water marks for
	 * incremental queries.
	 */
	private static int lastSerModDate;
	private static int lastMsgIncId;
	/**
	 * Stays -1 unless the start element has serID 2, in which case it holds that element's numID.
	 * Values of 0 or below make onCreate show the no-user text instead of the history.
	 */
	private int otherUserId;
	/**
	 * Static and set only in onCreate for a valid user; handleMessage uses it to drop the unread
	 * counter when a read-mark job completes.
	 */
	private static User currUser;
	/**
	 * Passed through GlobalOptionsController.getValueWithUserRestricted before use, so the real
	 * preferences file name is derived from this base.
	 */
	public static final String	MSG_HISTORY_PREFS_NAME = "Msg_History_Prefs_File";
	public static String MSG_HISTORY_ACTION_PREFIX = "msgs-with-user";
	/**
	 * Combined with otherUserId to form a key, e.g. "last-msg-to-user" + 42 gives
	 * "last-msg-to-user42".
	 */
	public static final String LAST_MSG_TO_USER_PREFIX = "last-msg-to-user";
	
	/**
	 * Despite the name, holds a position in msgs (or in the list being rebuilt), not a message id;
	 * -1 means no unread message.
	 */
	private int	firstUnreadMsgId = -1;
	
	private LinearLayout mainLayout;
	private ImageButton  btnSend;
	private EditText     msgsTextEdit;
	private ImageView    addPanelImg;
	private RelativeLayout addPanelLayout;
	private LinearLayout sendMsgPanelLayout;
	private ListView     msgsHistory;

	private LinearLayout smilesCover;
	/**
	 * The popup currently shown, or null; the smile button uses it to decide whether to open or
	 * close.
	 */
	private PopupWindow smilePopupWindow;
    
    /**
     * Matched by identity against msg.obj in handleMessage to recognise this job's completion.
     */
    NJobOnlineSend job =null;
    NJobOnlineSend jobMarkRead =null;
    private String tabName;

    /**
     * Picks the Russian singular, paucal or plural phrase for a count, prefixed by the number.
     * Only the last two digits decide: 1 gives singular, 3 paucal, 11 plural, 22 paucal, 25
     * plural. A negative count returns an empty string, and a single-digit 0 takes the plural
     * branch.
     */
    private static String getNewMsgsCountString(int newMsgsCount) {
    	// TODO - вопросы локализации
    	StringBuilder msg = new StringBuilder();
    	if (newMsgsCount >=0) {
    		boolean isSingular   = false;
    		boolean isPaucal     = false;
    		boolean isPluralForm = false;
    		String  txt = String.valueOf(newMsgsCount);
    		msg.append(txt);
        	if (txt.length() == 1) {
        		if (newMsgsCount == 1) {
            		isSingular = true;
            	} else if (newMsgsCount>1 && newMsgsCount<5){
            		isPaucal = true;
            	} else {
            		isPluralForm = true;
            	}
        	} else {
        		// r is the last digit and e the tens digit. For 112, r=2 and e=1, so the teen rule
        		// sends it to the plural phrase.
        		int r = txt.charAt(txt.length()-1) - '0';
        		int e = txt.charAt(txt.length()-2) - '0';
        		  
        		if (r==1) {
        			// заканчивается на "1" (кроме чисел, заканчивающихся на "11"): "1 новое сообщение", "441 новое сообщение", "471 новое сообщение" и т.д.
        			isSingular = (e!=1);
        			isPluralForm = isSingular == false;
        		} else if (r>1 && r<5){
        			// заканчивается на "2", "3" или "4" (кроме чисел, заканчивающихся на "12", "13" или "14"): "32 новых сообщения", "143 новых сообщения" и т.д.
        			isPaucal     = (e!=1);
        			isPluralForm = isPaucal == false;
        		} else {
        			// заканчивается на "0", "5"..”9” или у числительных от одиннадцати до девятнадцати: "5 новых сообщений", "17 новых сообщений", "125 новых сообщений" и т.д.
            		isPluralForm = true;
            	}
        	}
        	if (isPluralForm) {
        		msg.append(" новых сообщений");
			} else if (isSingular) {
				msg.append(" новое сообщение");
			} else if (isPaucal) {
				msg.append(" новых сообщения");
			}
    	}
    	return msg.toString();
    }
    /**
     * Returns the saved draft for otherUserId, or an empty string when none is stored.
     */
    private String getLastMsgToUserText() {
    	String res = "";
    	
    	SharedPreferences sprefs = getSharedPreferences( 
    			GlobalOptionsController.getValueWithUserRestricted(MSG_HISTORY_PREFS_NAME, true),
    			Context.MODE_PRIVATE 
    		);
    	
    	String key = LAST_MSG_TO_USER_PREFIX + otherUserId;
    	res = sprefs.getString(key, "");
    	return res;
    }
    /**
     * Saves the current input as the draft. Empty text removes the key instead, so a cleared field
     * leaves no stale draft behind.
     */
    private void storeLastMsgToUserText() {
    	
    	SharedPreferences sprefs = getSharedPreferences( 
    			GlobalOptionsController.getValueWithUserRestricted(MSG_HISTORY_PREFS_NAME, true),
    			Context.MODE_PRIVATE 
    		);
    	SharedPreferences.Editor ed = sprefs.edit();
    	String key = LAST_MSG_TO_USER_PREFIX + otherUserId;
    	String msgText = msgsTextEdit.getText().toString();
    	if (msgText.length() > 0)
    		ed.putString(key, msgText);
    	else
    		ed.remove(key);
    	// commit writes synchronously, so the draft is on disk before onStop or the send handler
    	// returns.
    	ed.commit();
    }
	
	
	/**
	 * Appends every stored message with the user to msgs. Cursor columns are read by index: 0 ser
	 * id, 1 num id, 2 increment id, 4 direction (2 sets isNotSendByous), 5 date, 6 raw text, 7
	 * read flag, 8 server modification date.
	 */
	private void initMsgs(int other_User_Id) {
		Cursor cursor = null;
		try {
			cursor =  DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUser(other_User_Id));
			if ( cursor != null) {
				
				if ( cursor.moveToFirst() ) {
					do {
						int ser_id = cursor.getInt(0);
				        int num_id = cursor.getInt(1);
				        int inc_id = cursor.getInt(2);
				        boolean isNotSendByous = (cursor.getInt(4)==2);
				        int date_of_msg = cursor.getInt(5);
				        String msg_text = cursor.getString(6);
				        int read_fl = cursor.getInt(7);
				        
				        int ser_mod_date = cursor.getInt(8);
  				         
					    // Raises the static marks that later incremental queries start from. In
					    // this class they are only ever increased, never reset.
					    if (inc_id>lastMsgIncId) lastMsgIncId = inc_id;
					    if (ser_mod_date>lastSerModDate) {
					    	lastSerModDate = ser_mod_date;
					    	
					    }
					    
					    // The stored text is parsed with the other user's id and catalog 2, and
					    // only the extracted message text is shown.
					    JsonEx.MessageFormatParser parser = new JsonEx.MessageFormatParser();
					    parser.init(other_User_Id, 2, msg_text);
					    
					    String txt = parser.getMessageText();
					    MessageItemClass mic = new MessageItemClass(ser_id, num_id, inc_id, other_User_Id, isNotSendByous, false, false, date_of_msg, txt, read_fl, false) ;
					    msgs.add(mic);
					    if (mic.isUnread()) {
					    	// Records the list position of the first unread message; later unread
					    	// rows leave it unchanged.
					    	if (firstUnreadMsgId < 0)
					    		firstUnreadMsgId = msgs.size()-1;					    		
					    }
				        
			        } while ( cursor.moveToNext());
				}
			}
		} finally {
			// Closes the cursor even when reading a row throws.
			if (cursor != null)
				cursor.close();
		}
	}
    
    /**
     * Posted so the selection is applied after the list view has taken the adapter's items. It
     * jumps to the first unread position, or to the last item when there is none.
     */
    private void scrollHistoryToFirstUnreadOrBottom() {
    	msgsHistory.post(new Runnable()	{
			@Override
			public void run() {
				if(msgHistoryListAdapter != null && msgsHistory != null) {
					int totalItemsCount = msgHistoryListAdapter.getCount()-1;
					int selPosition = (firstUnreadMsgId >= 0) ? firstUnreadMsgId : totalItemsCount;
					msgsHistory.setSelection(selPosition);
				}
			}
		});
    }
    
    private class SerNumBlock {
    	int serId;
    	int numId;
    }
    
    /**
     * Removes the first message whose ser and num ids match. The break is required, because
     * continuing the for-each after remove would throw ConcurrentModificationException. Removing
     * at or before the first-unread position shifts it down by one, e.g. 5 becomes 4 when item 2
     * is deleted. When the unread item itself is removed, the index lands one earlier, and
     * invalidateFirstUnreadMsgId rescans forward from there.
     */
    private void deleteMsgBySerNumId(int serId, int numId, List<MessageItemClass> list) {
    	int idx = 0;
    	for (MessageItemClass msgItem : list) {
			if ((msgItem.msgSerId == serId) && (msgItem.msgNumId == numId)) {
				list.remove(msgItem);
				
				if (idx <= firstUnreadMsgId) {
					firstUnreadMsgId--;
				}
				break;
			}
			idx++;
		}
    }
    
    /**
     * Updates the read status of the first matching message; ids not in the list are ignored.
     */
    private void alterStatusMsgBySerNumId(int serId, int numId, int newStatus, List<MessageItemClass> list) {
    	for (MessageItemClass msgItem : list)
			if ((msgItem.msgSerId == serId) && (msgItem.msgNumId == numId)) {
				msgItem.setReadStatusFromInt(newStatus);
				break;
			}
    }
    
    /**
     * Scans forward from the current first-unread position (0 when it is -1) and stops at the
     * first unread item. For example, from 4 with item 6 the next unread, the result is 6. Unread
     * items before the starting point are not considered, and the result is -1 when nothing unread
     * remains.
     */
    private void invalidateFirstUnreadMsgId(List<MessageItemClass> list) {
    	firstUnreadMsgId = (firstUnreadMsgId >= 0) ? firstUnreadMsgId : 0;
    	for (int i = firstUnreadMsgId; i < list.size(); i++) {
			MessageItemClass msgItem = list.get(i);
			if (msgItem == null)
				continue;
			if (msgItem.isUnread()) {
				firstUnreadMsgId = i;
				return;
			}
		}
    	firstUnreadMsgId = -1;
    }
    /**
     * Called on every scroll with the visible range. A range that runs past msgs is ignored, e.g.
     * size 10 with first 8 and count 3. For the visible unread messages it builds a command-17 job
     * whose sized buffer holds one ser/num id pair per message. The job is queued only while the
     * client is online. Each call that finds unread items replaces jobMarkRead, so only the latest
     * job's completion is recognised in handleMessage.
     */
    private void markMsgsAsReaded(int firstVisItemIndex, int visItemCount) {
    	if (firstVisItemIndex < 0 || visItemCount <= 0)
    		return;
    	if (msgs.size() == 0 || (firstVisItemIndex+visItemCount) > msgs.size())
    		return;
    	List<MessageItemClass> unreadList = new java.util.ArrayList<MessageItemClass>();
    	for (int i = firstVisItemIndex; i < (firstVisItemIndex+visItemCount); i++) {
			MessageItemClass msgItem = msgs.get(i);
			if (msgItem == null)
				continue;
			if (msgItem.isUnread())
				unreadList.add(msgItem);
		}
    	if (unreadList.size() > 0) {
			jobMarkRead = new NJobOnlineSend();
			// This local job shadows the send-job field of the same name.
			NJobOnlineSend job = jobMarkRead;
			RVSBuf sbuf = job.getSendBuf();
	    	job.tagObject = this;
			job.setHandler(handler);
			int maxMsgDate = 0;
			sbuf.writeCmd(17);
			sbuf.beginWriteSizedBuf();
			for (MessageItemClass msgItem : unreadList) {
				int serId = msgItem.msgSerId;
				int numId = msgItem.msgNumId;
				int msgDate = msgItem.dateOfMsg;
				if (msgDate > maxMsgDate)
					maxMsgDate = msgDate;
				sbuf.writeIntArr(serId, numId);
			}
			// tag carries the newest date among the messages being marked.
			job.tag = maxMsgDate;
			sbuf.endWriteSizedBuf();				
			if(NClient.getIsOnline())
				NClient.getInstance().addJob(job);
		}
    }

    @Override
    public void invalidateActionBarForActivity() {
    	super.invalidateActionBarForActivity();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		setContentView(BaseActivity.getOwnLayoutInflater(this).inflate(R.layout.activity_msg_history, null));
	    
	    otherUserId = -1;
	 
	    // The element string is restored by doSaveInstanceState on recreation, or taken from the
	    // start arguments.
	    Bundle bnd = getStartArguments(savedInstanceState);
	    if (bnd!=null ) {
	    	RVS.ID id = Element.getIdsFromElementString(BundleIntentUtils.getParamFromBundle(bnd, "bundle_param_element", ""));
	    	otherUserId = id.serID == 2 ? id.numID : -1;
	    }

	    addMyNotificationInfoToList(Container.ensureElementByID(otherUserId,2), 1);
		
        msgs = new java.util.ArrayList<MessageItemClass>();
        String res = "";
        // Without a positive user id, nothing is loaded and res later switches the screen to the
        // explanatory text.
        if (otherUserId<=0) {
		    res = "Нет сообщений - не задан ID пользователя";
        } else {
        	initMsgs(otherUserId);
        }
  
        mainLayout = (LinearLayout) findViewById(R.id.baseMsgHistoryLayout);
        
        msgsHistory = (ListView   ) findViewById(R.id.msgHistoryList);
        msgsTextEdit= (EditText   ) findViewById(R.id.msgHistoryTextEdit);

        SmilesParser.getInstance(); // registers the "$smiles" restore method the button's image needs
        ((ImageView) findViewById(R.id.msgHistorySmileBtn)).setImageDrawable(ResImages.getDrawable("$smiles;@mipmap;r=0|c=0|tr=4|tc=5|"));
        ((ImageView) findViewById(R.id.msgHistorySmileBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if ( view == null )
                    return;
            	// A tap while the popup is open only closes it. Otherwise any old popup is
            	// dismissed and a fresh one is built.
            	if ( smilePopupWindow != null && smilePopupWindow.isShowing() ) {
            		dismissPopup(smilePopupWindow);
            		smilePopupWindow=null;            		
            		return;
            	} else {
            		dismissPopup(smilePopupWindow);
            		smilePopupWindow=null;            		
            	}
            	
                final PopupWindow pw = new PopupWindow(MessagesActivity.this);
                
            	LayoutInflater inflater = MessagesActivity.this.getOwnLayoutInflater(MessagesActivity.this);
            	View layout = inflater.inflate(R.layout.smiles_grid, null);
            
            	GridView grid_view = (GridView)layout.findViewById(R.id.popupSmilesGridView);
                grid_view.setAdapter(new SmileListAdapter(MessagesActivity.this ,SmilesParser.getInstance().getDistinctSmiles(), MessagesActivity.this));
            	
			    pw.setContentView(layout);
			    pw.setWidth( ViewGroup.LayoutParams.WRAP_CONTENT );
			    pw.setHeight( ViewGroup.LayoutParams.WRAP_CONTENT );
			    pw.setOutsideTouchable( true );
                
			    int[] location = new int[2];
			    view.getLocationOnScreen(location);
			    
			    // The grid is measured unconstrained to get its natural height for the y offset
			    // below.
			    layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			    int x = location[0];
			    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			    // popup is placed above the button, several smile rows high
			    int y = location[1]-layout.getMeasuredHeight()*4+view.getMeasuredHeight()/2;
			    
			    smilePopupWindow = pw;	
			    if (mainLayout != null)
				    mainLayout.post(new Runnable() {
				        @Override
				        public void run() {
				        		if (smilePopupWindow != null && mainLayout != null) 
				        		smilePopupWindow.showAtLocation(mainLayout, Gravity.LEFT | Gravity.TOP, x, y);
				        }
				    });
            }
        });
        
        if (res.length() > 0) {
        	msgsHistory.setVisibility(View.GONE);
        	        	
        	TextView txtTitle_new = (TextView) findViewById(R.id.msgHistoryNoUserText);
        	txtTitle_new.setVisibility(View.VISIBLE);
        	
        	msgsTextEdit.setVisibility(View.GONE);
        	
        	txtTitle_new.setText(res);
        } else {
        	msgsHistory.setVisibility(View.VISIBLE);
        	msgsTextEdit.setVisibility(View.VISIBLE);
        	
        	((TextView) findViewById(R.id.msgHistoryNoUserText)).setVisibility(View.GONE);
        	// The adapter receives the same msgs instance, so the in-place refills in
        	// handleMessage become visible after notifyDataSetChanged.
        	msgHistoryListAdapter = new MessagesListAdapter(this, msgs, new RVS.ID.List(), null, null, otherUserId);
        	msgHistoryListAdapter.displaySize = getAvailableScreenSize().x;
        	msgsHistory.setAdapter(msgHistoryListAdapter);
        	msgsHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				private void isScrollCompleted() {
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Every scroll callback, including those fired when the list first lays out,
					// tries to mark the visible messages as read.
					markMsgsAsReaded(firstVisibleItem, visibleItemCount);
				}
			});
        	scrollHistoryToFirstUnreadOrBottom();
        }
        
        if (otherUserId > 0) {
            // Fetches the other user from catalog 2 and restores the draft into the input field.
            currUser = (User) Container.ensureCatalogByID(2).ensureElementByID(otherUserId); 
            String prevInputText = getLastMsgToUserText();
            msgsTextEdit.setText(prevInputText);
        }        
	}
	@Override
	public void onStart() {
		super.onStart();                
   	}

	/**
	 * Clears the typing flag for the other user and saves the draft, so the unsent text survives
	 * leaving the screen.
	 */
	@Override
	public void onStop() {
	       super.onStop();
	       // печатает ли кто-то в отношении нашего логина?
	       User.setTypingForUser(otherUserId, false);
	       storeLastMsgToUserText();
	}
	
    @Override
    public boolean handleMessage(final Message msg) {
        // The base class gets the message first; anything it consumes stops here.
        if (super.handleMessage(msg))
            return true;
        switch (msg.what)
        {
	        case RVSHandler.RM_NJOB_DONE:
	                // Completion of the send job, matched by identity. On success the field is
	                // cleared and storeLastMsgToUserText then removes the stored draft.
	                if ( job != null && job == msg.obj ) {
	                    if ( job.getErrorCode() != 0 ) {
	                    	RVSLog.logError("MessagesActivity", "send message error id="+otherUserId+" code="+job.getErrorCode());
                    		DialogActivity.showDialogForActivity(this, new DialogInfo("Переписка","Ошибка отправки сообщения", 0), null, false);
	                    } else {
	                    	RVSLog.logVerbose(getClass().getSimpleName(), "job sended "+job);
	                    	msgsTextEdit.setText("");
	                    	storeLastMsgToUserText();
	                     	btnSend.setEnabled(true);
	                    }
	                    
	                    job = null;
	                    return true;
	                } else if (msg.obj instanceof NJobOnlineSend) {
	                	NJobOnlineSend localJob = (NJobOnlineSend) msg.obj;
	                	// Completion of the latest read-mark job resets the current user's unread
	                	// counter. An older, replaced job falls through to break.
	                	if (localJob == jobMarkRead) {
	                		int maxDateReaded = localJob.tag;
	                		if (currUser != null) 
	                			currUser.dropUnreadMsgsByMe();
	                		jobMarkRead = null;
	                		return true;
	                	}
	                }
	                break;
        	case RVSHandler.RM_MESSAGES_CHANGED: 
			// arg1 bits: 0 asks for new rows, 1 for status changes, 2 for deletions. Deletions
			// arrive through the same modification-date query as status changes, so bit 2 is
			// folded into the status flag.
			boolean mustReceiveMsgs = Set32.isBit(msg.arg1, 0);
			boolean mustUpdateStatusMsgs = Set32.isBit(msg.arg1, 1);
			boolean mustUpdateDelMsgs = Set32.isBit(msg.arg1, 2);
			mustUpdateStatusMsgs = mustUpdateStatusMsgs || mustUpdateDelMsgs;
				
			if ( mustUpdateStatusMsgs || mustReceiveMsgs ) {
					
					Cursor cursor = null;
					int newMsgsCount = 0;
					// Works on a copy so that msgs, which the adapter reads, changes only on the
					// UI thread.
					ArrayList<MessageItemClass> updatedList = new ArrayList<MessageItemClass>();
					updatedList.addAll(msgs);
					
					// New modification dates collect here, and lastSerModDate keeps its old value
					// until both queries have run. The status query at 517 must start from the old
					// mark; raising it during the receive loop would skip changes made between the
					// old and new marks.
					Integer max_ser_mod_date = lastSerModDate;
					try {
						if (mustReceiveMsgs) {
							cursor =  DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUserAfterId(otherUserId, lastMsgIncId));
							if ( cursor != null) {
								
								if ( cursor.moveToFirst() ) {
									do {
										int ser_id = cursor.getInt(0);
								        int num_id = cursor.getInt(1);
								        int inc_id = cursor.getInt(2);
								        boolean isNotSendByous = (cursor.getInt(4)==2);
								        int date_of_msg = cursor.getInt(5);
								        String msg_text = cursor.getString(6);
								        int read_fl = cursor.getInt(7);
								        int ser_mod_date = cursor.getInt(8);
				  				         
									    if (inc_id>lastMsgIncId) lastMsgIncId = inc_id;
									    if (ser_mod_date>max_ser_mod_date) {
									    	max_ser_mod_date = ser_mod_date;
									    	
									    }
									    
									    JsonEx.MessageFormatParser parser = new JsonEx.MessageFormatParser();
									    parser.init(otherUserId, 2, msg_text);
									    
									    String txt = parser.getMessageText();
									    MessageItemClass mic = new MessageItemClass(ser_id, num_id, inc_id, otherUserId, isNotSendByous, false, false, date_of_msg, txt, read_fl, false);
									    updatedList.add(mic);
									    // Only rows whose direction column is not 2 count toward
									    // the toast and vibration.
									    if (!isNotSendByous)
									    	newMsgsCount++;
								        
							        } while ( cursor.moveToNext());
								}
							}
						}
						
						if (mustUpdateStatusMsgs) {
							// The receive cursor is closed before the variable is reused for the
							// status query.
							if (cursor != null)
								cursor.close();
							cursor =  null;
							
							cursor =  DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUserAfterSerModDate(otherUserId, lastSerModDate));
							if ( cursor != null) {
								
								if ( cursor.moveToFirst() ) {
									do {
										int serId = cursor.getInt(0);
								        int numId = cursor.getInt(1);
								        int readFl = cursor.getInt(7);
								        int ser_mod_date = cursor.getInt(8);
								        
										if (ser_mod_date>max_ser_mod_date) {
									        max_ser_mod_date = ser_mod_date;
									        
								        }
										if (readFl == 3) {
											// удаленное сообщение можно убрать из списка
											deleteMsgBySerNumId(serId, numId, updatedList);
										} else {
											// поменялось содержимое, значит можно просто обновить поле статуса
											alterStatusMsgBySerNumId(serId, numId, readFl, updatedList);
										}
									    
							        } while ( cursor.moveToNext());
								}
							}
						}
					} finally {
						if (cursor != null)
							cursor.close();
					}
					
					if (max_ser_mod_date > lastSerModDate) {
						lastSerModDate = max_ser_mod_date;
					}
					// The first-unread position is recomputed against the rebuilt list, after
					// deletions may have shifted it.
					invalidateFirstUnreadMsgId(updatedList);
					final List<MessageItemClass> newMsgsList = updatedList;
					final boolean msgsReceived = mustReceiveMsgs;
					final int mesgageAdded = newMsgsCount;					
					// Replaces the list contents and refreshes the adapter. Scrolling, the toast
					// and vibration happen only when new rows were requested, and the toast and
					// vibration only when some rows were counted.
					safeRunOnUiThread(this, new Runnable() {

						@Override
						public void run() {
								msgs.clear();
								msgs.addAll(newMsgsList);
								if(msgHistoryListAdapter != null)
									msgHistoryListAdapter.notifyDataSetChanged();
								if ( msgsReceived ) {
									scrollHistoryToFirstUnreadOrBottom();
									if (mesgageAdded > 0) {
								        String txt = getNewMsgsCountString(mesgageAdded) ; 
								        	
										Toast	toast	= Toast.makeText(getApplicationContext(),					// context
																			txt, 					// text
																			Toast.LENGTH_LONG);	// duration
										toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
										toast.show();
										
										Vibrator v = (Vibrator) MessagesActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
										// The pattern waits 0 ms, then alternates 500 ms on and
										// 500 ms off twice; -1 plays it once without repeating.
										v.vibrate(new long[] {0L, 500, 500, 500, 500}, -1);
									}
								}
						}
						
					});
					
					// Returns false even after scheduling the update, so the message is not
					// reported as consumed.
					return false;
				}
				break;
			}
			return false;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	/**
	 * Inserts the chosen smile as its text form with an image drawn over it, then closes the
	 * popup.
	 */
	@Override
	public void SmileClickedIndex(SmilesParser.OneSmile sm) {
		if ( sm == null )
			return;
		
		Drawable drwSmile = ResImages.getDrawable(sm.getResourceName());
		// ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size.
		drwSmile.setBounds(0, 0, drwSmile.getIntrinsicWidth(), drwSmile.getIntrinsicHeight());
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String smTxt = sm.getSmileAsText();
        ssb.append(smTxt);
        ssb.setSpan(new ImageSpan(drwSmile), ssb.length()-smTxt.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
    	// min and max handle a selection made backwards. Any selected text is replaced, and with
    	// no selection the smile is inserted at the cursor.
    	msgsTextEdit.getEditableText().replace(Math.min(msgsTextEdit.getSelectionStart(), msgsTextEdit.getSelectionEnd()), Math.max(msgsTextEdit.getSelectionStart(), msgsTextEdit.getSelectionEnd()), ssb);
		
		dismissPopup(smilePopupWindow);
		smilePopupWindow=null;
	}
	
	@Override
	public void doSaveInstanceState(Bundle outState) {
	    if (outState==null) return;
	    
	    try {
	    	// Saves the other user as an element string of catalog 2, which onCreate reads back
	    	// through getStartArguments. Any exception here is ignored.
	    	BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", Element.getElementAsString(2, otherUserId));
	    } catch (Exception e) {
	    }
	}

	@Override
	public String getActivityCurrentStateDescription() { 
		return "MessagesActivity";
	}

}
