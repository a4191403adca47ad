/*
 * Shows a forum's pinned messages in a list and keeps them in step with the local database. A SQL
 * query joins forum messages with a per-message integer parameter row that carries a moderator's
 * pin value. Each result row is resolved to pinned or not by whichever change is newer, the user's
 * or the moderator's. Pinned rows not yet held are added, and unpinned rows that are held are
 * dropped. Loading can run inline (full load, incremental update, or lists handed in) or through
 * the nested background task, which works on its own copies. New message and ID lists are swapped
 * in together, usually by a runnable posted to the UI thread that then notifies the adapter and
 * runs the optional visual callback.
 */
package ru.talvovan.saharprom.listadapters;

import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * The data live in pinnedMsgs rather than in the superclass's storage, which is why getCount and
 * getItem are overridden.
 */
public class ForumPinnedMessagesAdapter extends ArrayAdapter
{
	private BaseActivity actContext = null;
	/**
	 * The list passed to the constructor is used directly, so the caller and the adapter share it;
	 * reloads clear and refill it in place rather than replacing the reference.
	 */
	private ArrayList<ForumMsgItemClass> pinnedMsgs = null;
	/**
	 * Holds one RVS.ID per entry of pinnedMsgs. Loaders test it to decide whether a pinned row is
	 * new, and remove from it to detect unpins, so it must be changed together with pinnedMsgs.
	 */
	private RVS.ID.List pinnedIDs = null;
	private Element forumElement = null;
	private View.OnClickListener onCloseBtnClick = null;
	private View.OnClickListener onMsgClick = null;
	
	//Latest pin change dates seen so far; an update query only fetches messages whose pin state changed after them.
	private int lastDatePinnedChangedByUser = -1; 
	private int lastDatePinnedChangedByModerator = -1; 
	
	/**
	 * Optional callback run after each posted data-set change; null is allowed and skipped.
	 */
	private Runnable runForVisual = null;
	
	public ForumPinnedMessagesAdapter(BaseActivity actCont,  ArrayList<ForumMsgItemClass> arr, View.OnClickListener closeListener, View.OnClickListener msgListener, 
	Element theForumElement, Runnable forRunInVisual)
	{
		// No item array is handed to the superclass, so its own storage stays empty and the
		// overrides below supply count and items.
		super(actCont, R.layout.pinned_forum_message_layout);
		pinnedMsgs = arr; 
		pinnedIDs = new RVS.ID.List();
		actContext = actCont;
		onCloseBtnClick = closeListener;
		onMsgClick = msgListener;
		forumElement = theForumElement;
		runForVisual = forRunInVisual;
	}
	
	@Override
	public int getCount()
	{
		return pinnedMsgs.size();
	}

	@Override
	public Object getItem(int position)
	{
		return pinnedMsgs.get(position);
	}
	
	public static final class ForumPinnedMsgViewHolder
	{
		ImageView pinImg = null;
		ImageView closeImg = null;
		LinearLayout closeLayout = null;
		TextView msgSenderName = null;
		TextView msgText = null;
		LinearLayout msgLayout = null;
	}
	
	/**
	 * With forTime false it selects rows currently pinned by the user flag or by the moderator
	 * value, and the date arguments are ignored. With forTime true it selects rows whose user pin
	 * date or moderator change date is newer than the given maxima, whatever their current state,
	 * so unpins are returned too. The columns are FORUM_MESSAGES.* followed by SI_VALUE and
	 * SI_DATEMOD.
	 */
	public static String getAllPinnedMessagesSQLQuery(boolean forTime, int forumCatId, int forumId, int lastDateUserMax, int lastDateModeratorMax)
	{
		String pinnedFieldValue = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_VALUE");
		String pinnedFieldTime = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_DATEMOD");
		
		String g_msgs_msgserid_full = String.format("%s.%s", "FORUM_MESSAGES", "MSG_SERID");
		String g_msgs_i_msgserid_full = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_SERID");
		String g_msgs_msgnumid_full = String.format("%s.%s", "FORUM_MESSAGES", "MSG_NUMID");
		String g_msgs_i_msgnumid_full = String.format("%s.%s", "SERTABLE_INTPARAM", "SI_NUMID");
		// The LEFT JOIN leaves the parameter columns NULL when there is no matching row, so the
		// sub-type test also accepts NULL; otherwise messages pinned only by the user would be
		// filtered out.
		String g_msgs_i_subtype = String.format("%s.%s=%d OR %s.%s IS NULL", "SERTABLE_INTPARAM", "SI_SUB_TYPE", 113, "SERTABLE_INTPARAM", 
																																"SI_SUB_TYPE"); 
		// Only messages of the given category and forum whose status is 0 qualify.
		String filterByForumCond = String.format("%s.%s=%d AND %s.%s=%d AND %s.%s=%d", "FORUM_MESSAGES", "FORUM_CAT_ID", forumCatId,
																									"FORUM_MESSAGES", "FORUM_ID", forumId,
																									"FORUM_MESSAGES", "MSG_STATUS", 0);

		String joinCond = String.format("%s=%s AND %s=%s", g_msgs_msgserid_full, g_msgs_i_msgserid_full, g_msgs_msgnumid_full, g_msgs_i_msgnumid_full);

		String pinChecking_user = "";
		String pinChecking_moderator = "";
		if (forTime)
		{
			// Example: with lastDateUserMax 500, only messages whose pinned date exceeds 500
			// match; with -1 (nothing seen yet), every non-negative date matches.
			pinChecking_user = String.format("%s.%s>%d", "FORUM_MESSAGES", "MSG_PINNED_DATE", lastDateUserMax);
			pinChecking_moderator = String.format("%s.%s>%d", "SERTABLE_INTPARAM", "SI_DATEMOD", lastDateModeratorMax);
		}
		else
		{
			pinChecking_user = String.format("%s.%s>0", "FORUM_MESSAGES", "MSG_PINNED_STATE");
			pinChecking_moderator = String.format("%s.%s>0", "SERTABLE_INTPARAM", "SI_VALUE");
		}
	
		// Each condition is wrapped in its own parentheses so the OR inside the sub-type test and
		// the OR between pin checks don't bind with the surrounding ANDs.
		String query = String.format("SELECT %s.*, %s, %s FROM %s LEFT JOIN %s ON (%s) WHERE (%s) AND (%s) AND ((%s) OR (%s))", 
								"FORUM_MESSAGES", pinnedFieldValue, pinnedFieldTime, "FORUM_MESSAGES", "SERTABLE_INTPARAM", joinCond, 
								g_msgs_i_subtype, filterByForumCond,
								pinChecking_user, pinChecking_moderator);
			
		RVS.logForDevelopment(PINNED_FORUM_MESSAGES_TAG, String.format("forTime=%s query=%s", (forTime)?("true"):("false"), query));
		
		return query;
	}
	
	private static final String PINNED_FORUM_MESSAGES_TAG = "PINNED";
	
	/**
	 * Removes only the first entry matching both ids, then stops; null entries are skipped and a
	 * missing id leaves the list unchanged.
	 */
	public static void removeMessageFromArray(List<ForumMsgItemClass> outArr, int msgSerId, int msgNumId)
	{
		for (int i = 0; i < outArr.size(); i++)
		{
			ForumMsgItemClass fmic = outArr.get(i);
			if (fmic == null) continue;

			if (fmic.msgSerId == msgSerId && fmic.msgNumId == msgNumId)
			{
				outArr.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Applies the query's rows to outArr and outIDs in place and returns the number of changes:
	 * new pins added plus held pins removed. Rows that are pinned and already held don't count, so
	 * 0 means nothing visible changed. It also raises the two watermark fields. A null or empty
	 * query returns 0 and touches nothing.
	 */
	public int loadAllPinnedMessagesToList(String query, ArrayList<ForumMsgItemClass> outArr, RVS.ID.List outIDs)
	{
		if ((query == null) || (query.length() == 0)) return 0;

		int goodCount = 0;
		int entireCount = 0;
		Cursor cursor = null;
		int forumId = forumElement.getId();
		int forumCatId = forumElement.getCatId();
		
		StringBuilder sb = new StringBuilder();
		try
		{
			cursor = DB.makeRawQuery(query);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					do
					{
						// Columns are read by position: 21 and 22 are the SI_VALUE and SI_DATEMOD
						// columns the query appends after the star, so these indexes depend on the
						// column layout of FORUM_MESSAGES.
						int msgServId = cursor.getInt(0);
						int msgNumId = cursor.getInt(1);
						int parentNumId = cursor.getInt(2);
						int status = cursor.getInt(8);
						String formatted = cursor.getString(15);
						
						JsonEx.MessageFormatParser mfp = new JsonEx.MessageFormatParser();
						// The stored formatted text is parsed with the message status; repost and
						// news info objects are built only when the parser produced their maps.
						mfp.init(status, 2, formatted);
						String message = mfp.getMessageText();
						
						HashMap<String, String> infoRepost = mfp.repostInfo;
						JsonEx.RepostInfo repostInfo = null;
						if (infoRepost != null)
							repostInfo = new JsonEx.RepostInfo(infoRepost);
						HashMap<String, String> infoNews = mfp.newsInfo;
						JsonEx.NewsInfo newsInfo = null;
						if (infoNews != null)
							newsInfo = new JsonEx.NewsInfo(infoNews);
					
						String talvovanMaterialId = mfp.talvovanMaterialId;
						String talvovanPostId = mfp.talvovanPostId;
						String talvovanPostType = mfp.talvovanPostType;
						int senderId = cursor.getInt(19);
						
						//Now checking on pinned state and available modification time...
						boolean item_pinned = false;
						int item_dateMod_user = cursor.getInt(18);
						int item_dateMod_moder = cursor.getInt(22);

						int item_pinned_state_user = cursor.getInt(17);
						int item_pinned_state_moder = cursor.getInt(21);
						// The newest change wins. Example: user pinned at 100 (state 1), moderator
						// unpinned at 150 (state 0); 150 > 100, so the row counts as unpinned.
						// Equal dates take the user state, and a row with neither date positive
						// stays unpinned.
						if ((item_dateMod_user > 0) && (item_dateMod_moder > 0))
						{
							if (item_dateMod_moder > item_dateMod_user)
								item_pinned = ((item_pinned_state_moder > 0));
							else
								item_pinned = ((item_pinned_state_user > 0));
						}
						else
						{
							if (item_dateMod_moder > 0)
								item_pinned = ((item_pinned_state_moder > 0));
							else if ((item_dateMod_user > 0))
								item_pinned = ((item_pinned_state_user > 0));
						}
						
						// The watermarks only grow, and -1 means none seen yet, so the first
						// positive date is taken. Example: a stored 200 and a row date of 180 keep
						// 200.
						if (item_dateMod_moder > 0)
						{
							if (lastDatePinnedChangedByModerator < 0)
								lastDatePinnedChangedByModerator = item_dateMod_moder;
							else if (item_dateMod_moder > lastDatePinnedChangedByModerator)
								lastDatePinnedChangedByModerator = item_dateMod_moder;
						}
						
						if (item_dateMod_user > 0)
						{
							if (lastDatePinnedChangedByUser < 0)
								lastDatePinnedChangedByUser = item_dateMod_user;
							else if (item_dateMod_user > lastDatePinnedChangedByUser)
								lastDatePinnedChangedByUser = item_dateMod_user;
						}
						
						if (item_pinned)
						{
							// sb and entireCount feed only the log line at the end.
							sb.append(String.format("%d:%d|", msgServId, msgNumId));
							entireCount++;
							
							RVS.ID currentId = new RVS.ID(msgServId, msgNumId);
							// Skipping ids already held prevents duplicates when an incremental
							// query returns a message that is still pinned.
							if (!outIDs.contains(currentId))
							{
								goodCount++;
								// Only the ids, parent, sender, forum, category, status, text and
								// parsed extras come from the row; the other arguments are fixed
								// values (-1, 0, false, empty string).
								ForumMsgItemClass fmic = new ForumMsgItemClass(parentNumId, senderId,
																							msgServId, msgNumId,
																							forumId, -1, -1, -1, -1,
																							status, -1, -1, 
																							0, 0, 0, "", message,
																							false, forumCatId, false, -1, repostInfo, newsInfo, talvovanMaterialId, talvovanPostId, talvovanPostType);
								outArr.add(fmic);
								outIDs.add(currentId);
							}
						}
						else
						{
							// An unpinned row counts as a change only if its id was held; the
							// message is then also removed from outArr, so the two lists stay
							// aligned.
							boolean removed = outIDs.remove(new RVS.ID(msgServId, msgNumId)); 
							if (removed)
							{
								goodCount++;
								removeMessageFromArray(outArr, msgServId, msgNumId);
							}
						}
					} while (cursor.moveToNext());
				}
			}
		}
		catch(Throwable tr)
		{
			// Rethrown unchanged; the block exists so that finally closes the cursor on every
			// outcome.
			throw tr;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		RVSLog.logInfo(PINNED_FORUM_MESSAGES_TAG, String.format("query=%s, count=%d, ids=%s", query, entireCount, sb.toString()));
		return goodCount;
	}
	
	/**
	 * Full reload: resets the watermarks and runs the non-time query on the calling thread, which
	 * rebuilds the watermarks from the rows read. It fills fresh lists, so the adapter's own lists
	 * are touched only inside the posted runnable.
	 */
	public void loadPinnedMessages()
	{
		lastDatePinnedChangedByUser = -1;
		lastDatePinnedChangedByModerator = -1;
		final ArrayList<ForumMsgItemClass> arr = new ArrayList<ForumMsgItemClass>();
		final RVS.ID.List outIDs = new RVS.ID.List();
		// The -1 dates passed here are ignored because forTime is false.
		String query = getAllPinnedMessagesSQLQuery(false, forumElement.getCatId(), forumElement.getId(), lastDatePinnedChangedByUser, lastDatePinnedChangedByModerator);
		loadAllPinnedMessagesToList(query, arr, outIDs);
		
		BaseActivity.safeRunOnUiThread(actContext, new Runnable()
		{
			public void run()
			{
				if (ForumPinnedMessagesAdapter.this != null)
				{
					pinnedIDs.clear();
					pinnedIDs.addAll(outIDs);
					pinnedMsgs.clear();
					pinnedMsgs.addAll(arr);
					ForumPinnedMessagesAdapter.this.notifyDataSetChanged();
					if (runForVisual != null)
						runForVisual.run();
				}
			}
		});
	}
	
	/**
	 * Replaces the pinned data with caller-supplied lists and watermarks, without querying; null
	 * lists leave the adapter empty. The watermarks are set at once but the lists only when the
	 * runnable runs, so an update started in between uses the new dates with the old lists.
	 */
	public void loadPinnedMessagesFromOuterSource(List<ForumMsgItemClass> msgs, RVS.ID.List idsOrProxy, int lastDateUserMax, int lastDateModeratorMax)
	{
		final ArrayList<ForumMsgItemClass> arr = new ArrayList<ForumMsgItemClass>();
		if (msgs != null)
			arr.addAll(msgs);
		final RVS.ID.List outIDs = new RVS.ID.List();
		if (idsOrProxy != null)
			outIDs.addAll(idsOrProxy);
		this.lastDatePinnedChangedByUser = lastDateUserMax;
		this.lastDatePinnedChangedByModerator = lastDateModeratorMax;
		
		BaseActivity.safeRunOnUiThread(actContext, new Runnable()
		{
			public void run()
			{
				if (ForumPinnedMessagesAdapter.this != null)
				{
					pinnedMsgs.clear();
					pinnedMsgs.addAll(arr);
					pinnedIDs.clear();
					pinnedIDs.addAll(outIDs);
					ForumPinnedMessagesAdapter.this.notifyDataSetChanged();
					if (runForVisual != null)
						runForVisual.run();
				}
			}
		});
	}
	
	/**
	 * Incremental refresh: works on copies of the current lists and queries only rows changed
	 * after the watermarks. It posts the swap only when at least one addition or removal was
	 * counted, though the watermarks may still advance when none was.
	 */
	public void updatePinnedMessages()
	{
		final ArrayList<ForumMsgItemClass> arr = new ArrayList<ForumMsgItemClass>();
		arr.addAll(pinnedMsgs);
		final RVS.ID.List outIDs = new RVS.ID.List();
		outIDs.addAll(pinnedIDs);
		String query = getAllPinnedMessagesSQLQuery(true, forumElement.getCatId(), forumElement.getId(),
								lastDatePinnedChangedByUser, lastDatePinnedChangedByModerator);
		
		int foundChanges = loadAllPinnedMessagesToList(query, arr, outIDs);
		if (foundChanges > 0)
		{
			BaseActivity.safeRunOnUiThread(actContext, new Runnable()
			{
				public void run()
				{
					if (ForumPinnedMessagesAdapter.this != null)
					{
						pinnedIDs.clear();
						pinnedIDs.addAll(outIDs);
						pinnedMsgs.clear();
						pinnedMsgs.addAll(arr);
						ForumPinnedMessagesAdapter.this.notifyDataSetChanged();
						if (runForVisual != null)
							runForVisual.run();
					}
				}
			});
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A null entry returns convertView unchanged, which can itself be null.
		ForumMsgItemClass item = (ForumMsgItemClass)(getItem(position));
		if (item == null) return convertView;
		
		String ownSenderName = item.getOwnSenderName();
		String ownMsgText = item.getMsgTextWithoutQuoteBlock(item.textOfMsg);
		
		View currentView = convertView;
		ForumPinnedMsgViewHolder holder = null;
		// A fresh view is inflated once; its child lookups are cached in a holder stored as the
		// view's tag and reused when the view is recycled.
		if (convertView == null)
		{
			currentView = BaseActivity.getOwnLayoutInflater(actContext).inflate(R.layout.pinned_forum_message_layout, parent, false);
			holder = new ForumPinnedMsgViewHolder();
			currentView.setTag(holder);
			
			holder.pinImg = (ImageView)(currentView.findViewById(R.id.pinnedForumMsgPinImg));
			holder.closeImg = (ImageView)(currentView.findViewById(R.id.pinnedForumMsgCloseImg));
			holder.closeLayout = (LinearLayout)(currentView.findViewById(R.id.pinnedForumMsgCloseLayout));
			holder.msgSenderName = (TextView)(currentView.findViewById(R.id.pinnedForumMsgAuthorName));
			holder.msgText = (TextView)(currentView.findViewById(R.id.pinnedForumMsgText));
			holder.msgLayout = (LinearLayout)(currentView.findViewById(R.id.pinnedForumMsgLayout));
		}
		else
		{
			holder = (ForumPinnedMsgViewHolder)(convertView.getTag());
		}
		
		// Each clickable part is tagged with this id so the shared close and message listeners can
		// tell which pinned message was clicked.
		RVS.ID currentId = new RVS.ID(item.msgSerId, item.msgNumId);
		
		if (holder.msgSenderName != null)
		{
			holder.msgSenderName.setSingleLine(true);
			FontController.setDefaultTypefaceToView(holder.msgSenderName, actContext);
			holder.msgSenderName.setTypeface(holder.msgSenderName.getTypeface(), Typeface.BOLD);
			// The sender name is drawn bold and 2 sp larger than the message text.
			FontController.setTextSizeToView(holder.msgSenderName, 
								FontAdjustmentRepresentationController.getMessagesTextSPSize() + 2.0f);
			holder.msgSenderName.setText(ownSenderName);
		}
		
		if (holder.msgText != null)
		{
			FontController.setDefaultTypefaceToView(holder.msgText, actContext);
			// The text is cut at the "[attachment]" marker before formatting. The size is set
			// before getTextSize is read, because the formatting parser uses that pixel size.
			ownMsgText = (new StringEx.SimpleParse2(ownMsgText)).cutBefore("[attachment]");
			FontController.setTextSizeToView(holder.msgText, FontAdjustmentRepresentationController.getMessagesTextSPSize());
			holder.msgText.setText(StringEx.getTextWithParsedFormatting(ownMsgText, holder.msgText.getTextSize(), null));
			FontController.allowSelectingAndCopyingTextView(holder.msgText);
		}
		
		if (holder.closeImg != null)
		{
			holder.closeImg.setTag(currentId);
			holder.closeImg.setOnClickListener(onCloseBtnClick);
		}
		
		
		if (holder.closeLayout != null)
		{
			holder.closeLayout.setTag(currentId);
			holder.closeLayout.setOnClickListener(onCloseBtnClick);
		}
		

		if (holder.msgLayout != null)
		{
			holder.msgLayout.setTag(currentId);
			holder.msgLayout.setOnClickListener(onMsgClick);
		}
		
		return currentView;
	}
	
	/**
	 * Background reload or update. When built for update, it snapshots the adapter's lists and
	 * watermarks; otherwise it starts empty with -1 watermarks, so the run is a full load. Results
	 * and watermarks are written back in onPostExecute.
	 */
	public static class reloadPinnedMessagesAsyncTask extends AsyncTaskWithValidate<Void, Void, Void>
	{
		private ForumPinnedMessagesAdapter adapter = null;
		private List<ForumMsgItemClass> ownPinnedMsgs = new ArrayList<ForumMsgItemClass>();
		private RVS.ID.List ownPinnedIDs = new RVS.ID.List();
		private int ownLastDatePinnedChangedByUser = -1; 
		private int ownLastDatePinnedChangedByModerator = -1;
		private boolean forUpdate = false;
		private int changesCount = 0;
		
		public reloadPinnedMessagesAsyncTask(ForumPinnedMessagesAdapter theAdapter, boolean isForUpdate)
		{
			adapter = theAdapter;
			forUpdate = isForUpdate;
			
			
			// The snapshot is taken on the constructing thread, so the background step reads only
			// the task's own lists and watermarks.
			if (isForUpdate)
			{
				ownPinnedMsgs.addAll(adapter.pinnedMsgs);
				ownPinnedIDs.addAll(adapter.pinnedIDs);
				ownLastDatePinnedChangedByUser = adapter.lastDatePinnedChangedByUser; 
				ownLastDatePinnedChangedByModerator = adapter.lastDatePinnedChangedByModerator;
			}
		}
		
		@Override
		public boolean isVisualActivityValid()
		{
			// Both the background step and the write-back are skipped when the adapter is null or
			// its activity is no longer valid.
			return ((adapter != null) && (BaseActivity.isActivityValid(adapter.actContext)));
		}
		
		/**
		 * Same row handling as loadAllPinnedMessagesToList, but applied to the task's own lists
		 * and watermarks so the adapter is not modified during background work; the two copies
		 * must be changed together.
		 */
		public int ownLoadAllPinnedMessagesToList(String query)
		{
			if ((query == null) || (query.length() == 0)) return 0;

			int goodCount = 0;
			int entireCount = 0;
			Cursor cursor = null;
			int forumId = adapter.forumElement.getId();
			int forumCatId = adapter.forumElement.getCatId();
			
			StringBuilder sb = new StringBuilder();
			try
			{
				cursor = DB.makeRawQuery(query);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							int msgServId = cursor.getInt(0);
							int msgNumId = cursor.getInt(1);
							int parentNumId = cursor.getInt(2);
							int status = cursor.getInt(8);
							String formatted = cursor.getString(15);
							
							JsonEx.MessageFormatParser mfp = new JsonEx.MessageFormatParser();
							mfp.init(status, 2, formatted);
							String message = mfp.getMessageText();
							
							HashMap<String, String> infoRepost = mfp.repostInfo;
							JsonEx.RepostInfo repostInfo = null;
							if (infoRepost != null)
								repostInfo = new JsonEx.RepostInfo(infoRepost);
							HashMap<String, String> infoNews = mfp.newsInfo;
							JsonEx.NewsInfo newsInfo = null;
							if (infoNews != null)
								newsInfo = new JsonEx.NewsInfo(infoNews);
						
							String talvovanMaterialId = mfp.talvovanMaterialId;
							String talvovanPostId = mfp.talvovanPostId;
							String talvovanPostType = mfp.talvovanPostType;
							int senderId = cursor.getInt(19);
							
							//Now checking on pinned state and available modification time...
							boolean item_pinned = false;
							int item_dateMod_user = cursor.getInt(18);
							int item_dateMod_moder = cursor.getInt(22);

							int item_pinned_state_user = cursor.getInt(17);
							int item_pinned_state_moder = cursor.getInt(21);
							if ((item_dateMod_user > 0) && (item_dateMod_moder > 0))
							{
								if (item_dateMod_moder > item_dateMod_user)
									item_pinned = ((item_pinned_state_moder > 0));
								else
									item_pinned = ((item_pinned_state_user > 0));
							}
							else
							{
								if (item_dateMod_moder > 0)
									item_pinned = ((item_pinned_state_moder > 0));
								else if ((item_dateMod_user > 0))
									item_pinned = ((item_pinned_state_user > 0));
							}
							
							if (item_dateMod_moder > 0)
							{
								if (ownLastDatePinnedChangedByModerator < 0)
									ownLastDatePinnedChangedByModerator = item_dateMod_moder;
								else if (item_dateMod_moder > ownLastDatePinnedChangedByModerator)
									ownLastDatePinnedChangedByModerator = item_dateMod_moder;
							}
							
							if (item_dateMod_user > 0)
							{
								if (ownLastDatePinnedChangedByUser < 0)
									ownLastDatePinnedChangedByUser = item_dateMod_user;
								else if (item_dateMod_user > ownLastDatePinnedChangedByUser)
									ownLastDatePinnedChangedByUser = item_dateMod_user;
							}
							
							if (item_pinned)
							{
								sb.append(String.format("%d:%d|", msgServId, msgNumId));
								entireCount++;
								
								RVS.ID currentId = new RVS.ID(msgServId, msgNumId);
								if (!ownPinnedIDs.contains(currentId))
								{
									goodCount++;
									ForumMsgItemClass fmic = new ForumMsgItemClass(parentNumId, senderId,
																								msgServId, msgNumId,
																								forumId, -1, -1, -1, -1,
																								status, -1, -1, 
																								0, 0, 0, "", message,
																								false, forumCatId, false, -1, repostInfo, newsInfo, talvovanMaterialId, talvovanPostId, talvovanPostType);
									ownPinnedMsgs.add(fmic);
									ownPinnedIDs.add(currentId);
								}
							}
							else
							{
								boolean removed = ownPinnedIDs.remove(new RVS.ID(msgServId, msgNumId)); 
								if (removed)
								{
									goodCount++;
									removeMessageFromArray(ownPinnedMsgs, msgServId, msgNumId);
								}
							}
						} while (cursor.moveToNext());
					}
				}
			}
			catch(Throwable tr)
			{
				throw tr;
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
			
			RVSLog.logInfo(PINNED_FORUM_MESSAGES_TAG, String.format("query=%s, count=%d, ids=%s", query, entireCount, sb.toString()));
			
			return goodCount;
		}
		

		protected void onPreExecute()
		{
			// Paired with jobDone in the finally block of onPostExecute, which runs even on the
			// early return.
			HardJobProgress.jobStarted(this);
		}
		
		protected Void doInBackground(Void... params)
		{
			if (!reloadPinnedMessagesAsyncTask.this.isVisualActivityValid()) 
				return null;
			
			// With forUpdate false the full query is built and the -1 watermarks are ignored.
			String query = ForumPinnedMessagesAdapter.getAllPinnedMessagesSQLQuery(forUpdate, adapter.forumElement.getCatId(), adapter.forumElement.getId(), 
														ownLastDatePinnedChangedByUser, ownLastDatePinnedChangedByModerator);
			changesCount = ownLoadAllPinnedMessagesToList(query);
			
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			try
			{
				if (!reloadPinnedMessagesAsyncTask.this.isVisualActivityValid()) 
					return;
				
				// The watermarks are written back before the list swap, even when no changes were
				// found.
				adapter.lastDatePinnedChangedByUser = ownLastDatePinnedChangedByUser; 
				adapter.lastDatePinnedChangedByModerator = ownLastDatePinnedChangedByModerator;
				//An update only refreshes the views if some changes were found
				boolean showChanges = true; 
				if (forUpdate)
					showChanges = (changesCount > 0);

				if (showChanges)
				{
					BaseActivity.safeRunOnUiThread(adapter.actContext, new Runnable()
					{
						public void run()
						{
							if (adapter != null)
							{
								// Each list is locked on its own object while being replaced, and
								// the ID list is replaced before the messages.
								synchronized(adapter.pinnedIDs)
								{
									adapter.pinnedIDs.clear();
									adapter.pinnedIDs.addAll(ownPinnedIDs);
								}
								synchronized(adapter.pinnedMsgs)
								{
									adapter.pinnedMsgs.clear();
									adapter.pinnedMsgs.addAll(ownPinnedMsgs);
								}
								
								adapter.notifyDataSetChanged();
								if (adapter.runForVisual != null)
									adapter.runForVisual.run();
							}
						}
					});
					
				}
				else
				{
					// Reached only for an update that counted no changes: the lists are
					// overwritten directly with the task's copies, without notifying the adapter
					// or running the callback.
					synchronized(adapter.pinnedMsgs)
					{
						adapter.pinnedMsgs.clear();
						adapter.pinnedMsgs.addAll(ownPinnedMsgs);
					}
					synchronized(adapter.pinnedIDs)
					{
						adapter.pinnedIDs.clear();
						adapter.pinnedIDs.addAll(ownPinnedIDs);
					}
				}
			}
			finally
			{
				HardJobProgress.jobDone(this);
			}
		}
	}
}
