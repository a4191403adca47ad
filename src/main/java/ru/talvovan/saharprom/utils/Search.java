/*
 * Runs a SQL query on a background thread and keeps the rows whose chosen text column contains the
 * search text, ignoring case. Each match becomes an object through a SearchOneResult and is posted
 * to a Handler in batches of capacity as RMU_SEARCH_RESULT. The rest, possibly null, goes as
 * RMU_SEARCH_DONE. Every message carries the session number in arg1, so the receiver can drop
 * batches from a run that a later start replaced. start and stop are synchronized and share the
 * thread field with run.
 */
package ru.talvovan.saharprom.utils;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import ru.talvovan.saharprom.db.DB;

public class Search implements Runnable {
	private static final String TAG = "SEARCH";
	
	String sqlQuery;
	String lowerSearchText;
	String searchFieldName;
	int searchFieldIndex;
	int capacity;
	SearchOneResult resultObjectCreator;
	Handler userHandle;
	Thread thread = null;
	/**
	 * Incremented by each start; the value is returned to the caller and sent as arg1 of every
	 * message from that run.
	 */
	private int sessionNumber = 0;
	
	public final static int RMU_SEARCH_RESULT = 15221;
	public final static int RMU_SEARCH_DONE = RMU_SEARCH_RESULT + 1;
		
	/**
	 * Selects the column by index. The other constructor takes a column name and resolves it on
	 * the first row.
	 */
	public Search(String text, String sqlQuery_, int searchFieldIndex_, Handler handle, int capacity_, SearchOneResult objectCreator) {
		lowerSearchText = text.toLowerCase();
		resultObjectCreator = objectCreator;
		searchFieldIndex = searchFieldIndex_;
		searchFieldName = null;
		sqlQuery = sqlQuery_;
		userHandle = handle;
		capacity = capacity_;
	}
	
	public Search(String text, String sqlQuery_, String searchFieldName_, Handler handle, int capacity_, SearchOneResult objectCreator) {
		lowerSearchText = text.toLowerCase();
		resultObjectCreator = objectCreator;
		searchFieldIndex = -1;
		searchFieldName = searchFieldName_;
		sqlQuery = sqlQuery_;
		userHandle = handle;
		capacity = capacity_;
	}
		
	/**
	 * Any running search is interrupted first, so at most one thread is registered at a time.
	 */
	public synchronized int start() {
		stop();
		
		sessionNumber += 1;
		
		thread = new Thread(this);
		thread.start();
		
		return sessionNumber;
	}
	
	public synchronized void stop() {
		if (thread == null) return;
		
		try {
			// Interrupting only sets a flag that run checks once per row, so a stopped thread can
			// still post a batch after stop returns.
			thread.interrupt();
		} catch (Exception e) {
			RVSLog.logError(TAG, "stop()", e);
		}
		
		thread = null;
	}
	
	public int getCurrentSession() { return sessionNumber; }
	
	/**
	 * Only stops; the caller must call start again to search for the new text.
	 */
	public void setSearchText(String text) {
		stop();
		lowerSearchText = text.toLowerCase();
	}
	
	public void run() {
		int currentSession;
		Thread current = Thread.currentThread();
		synchronized (this) {
			currentSession = sessionNumber;
		}
		
		Cursor cursor = null;
		ArrayList<Object> buffer = null;
		
		try {
			cursor = DB.makeRawQuery(sqlQuery);
			if (cursor != null) {
	
				if (cursor.moveToFirst()) {
					do {
						// An interrupted run returns without RMU_SEARCH_DONE, because stop already
						// cleared the thread field that finally checks.
						if (current.isInterrupted()) return;
						
						// The resolved index is kept in the field, so later runs reuse it; if the
						// column is missing, the run ends with no matches.
						if (searchFieldIndex < 0) searchFieldIndex = cursor.getColumnIndex(searchFieldName);
						
						if (searchFieldIndex < 0) return;
						
						String text = cursor.getString(searchFieldIndex);
	
						// Text shorter than the search string cannot contain it, so it is skipped
						// before lowercasing.
						if (text != null && text.length() >= lowerSearchText.length()) {
	
							if (text.toLowerCase().contains(lowerSearchText)) {
								if (buffer == null) buffer = new ArrayList<Object>();
								
								buffer.add(resultObjectCreator.createSearchResultObject(cursor));
	
								// With capacity 20 and 45 matches, two RESULT messages of 20 each
								// are sent, then DONE with 5; a capacity of 0 or less sends each
								// match on its own.
								if (buffer.size() >= capacity) {
									sendMessage(RMU_SEARCH_RESULT, currentSession, 0, buffer);
									buffer = null;
								}
							}												
						}
					} while (cursor.moveToNext());
				}
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			
			synchronized (this) {
				// Only the thread still registered sends DONE, so a stopped or superseded run
				// stays silent.
				if (thread == current) {
					thread = null;
					sendMessage(RMU_SEARCH_DONE, currentSession, 0, buffer);
				}
			}
		}
	}
	
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		Message mMessage = new Message();
		
		mMessage.what = what;
		mMessage.arg1 = arg1;
		mMessage.arg2 = arg2;
		mMessage.obj  = obj;
		
		userHandle.sendMessage(mMessage);
	}
	
	
}
