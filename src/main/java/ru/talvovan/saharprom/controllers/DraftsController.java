/*
 * Stores unsent message drafts for each user in a DRAFTS database table, reached through a lazily
 * created shared instance. Every public operation first calls init. When the table is missing,
 * init creates it and moves drafts found in a shared-preferences file into it, then deletes the
 * moved keys. inited is set only in that branch, so when the table already exists each call just
 * checks for it again. User drafts use category 2 with the user id as the element id.
 */
package ru.talvovan.saharprom.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.GlobalOptionsController;

public class DraftsController {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static DraftsController instance = null;
	/**
	 * Set only after this object has created the table; userChanged clears it.
	 */
	private boolean inited = false;

	/**
	 * Draft kind for direct messages to a user, stored in DRAFT_TYPE.
	 */
	public final static int DRAFT_TYPE_USER_MESSAGES = 0;
	
	public DraftsController() {

	}
	
	public static DraftsController getInstance() {

		if (instance == null) {

			instance = new DraftsController();

		}

		return instance;

	}	

	/**
	 * Clears the flag so init runs its table check and migration again.
	 */
	public void userChanged() {
		
		inited = false;
		init();
		
	}
	
	public void init() {
		
		if (inited) return;

		// The migration below runs only in the call that creates the table.
		boolean tableExist = DB.tableExists("DRAFTS");

		if (!tableExist) {

			DB.exec("CREATE TABLE IF NOT EXISTS [DRAFTS]\n" +
				    "(\n" +
					"  [DRAFT_CAT_ID] integer NOT NULL,\n" +
				    "  [DRAFT_EL_ID] integer NOT NULL,\n" + 
					"  [DRAFT_TYPE] integer NULL,\n" + //DRAFT_TYPE_USER_MESSAGES	
					"  [DRAFT_DATE] integer NULL,\n" +
					"  [DRAFT_TEXT] TEXT NULL,\n" +
					"  [DRAFT_ACTION] TEXT NULL,\n" +
					"     CONSTRAINT DRAFTSKEYS PRIMARY KEY (DRAFT_CAT_ID, DRAFT_EL_ID)\n" + //для одного типа объекта с одним id должен быть одинаковый черновик 
					")"
            );

			//проверим, не сохранены ли черновики в настройках...

			Context ctx = ApplicationCustom.getAppContext();

			// The file name is read from GlobalOptionsController under the
			// "Msg_History_Prefs_File" key.
			SharedPreferences preferences = ctx.getSharedPreferences(GlobalOptionsController.getValueWithUserRestricted("Msg_History_Prefs_File", true),
					Context.MODE_PRIVATE);

			HashSet<Integer> usersDraftsInPrefs = null;

			if (preferences != null) {
				
				Map<String, ?> allPreferences = preferences.getAll();
				
				if (allPreferences != null) {
					
					Iterator<?> entries = allPreferences.entrySet().iterator();					
					
					while (entries.hasNext()) {
						
						Map.Entry entry = (Map.Entry) entries.next();						
						
						String key = (String) entry.getKey();
						Object value = entry.getValue();
						
						if (value != null) {
							if (value instanceof String) {
								
								String draft = (String) value;
								
								if (draft.length() > 0) {
									
									if (key != null) {
										
										// Draft keys are "last-msg-to-user" followed by the user
										// id, so "last-msg-to-user42" gives 42. Date keys start
										// with "last-msg-date-to-user", which does not match this
										// prefix, and a suffix that is not a number gives -1 and
										// is skipped.
										if (key.startsWith("last-msg-to-user")) {
											
											int userID = StringEx.strToInt(key.replace("last-msg-to-user", ""), -1);
											
											if (userID >= 0) {
												
												int messageDate = -1;
												
												String sMessageDate = preferences.getString("last-msg-date-to-user" + String.valueOf(userID), "");
												
												messageDate = StringEx.strToInt(sMessageDate, -1);
												
												// The date falls back in order from the stored date
												// to the last message with the user, then the last
												// push message, then the current server time. Each
												// step is tried only when the previous one gave no
												// positive value.
												if (messageDate <= 0) {
													messageDate = Tables.MSGS.getLastMsgDateWithUser(userID);
												}
												
												if (messageDate <= 0) {
													messageDate = Tables.MSG_PUSH.getLastPushMsgDateWithUser(userID);
												}												
												
												if (messageDate <= 0) {
													messageDate = NClient.getCurrentTimeForServer();
												}												
												
												// Stored under category 2 with the user id as
												// element id, the same key the other user-draft
												// methods use.
												Tables.DRAFTS.addOrUpdateDraft(2, userID, DRAFT_TYPE_USER_MESSAGES, messageDate, draft, "");
												
												if (usersDraftsInPrefs == null) usersDraftsInPrefs = new HashSet<Integer>();
												
												usersDraftsInPrefs.add(Integer.valueOf(userID));
												
											}
											
										}
										
									}										
									
								}

							}
						}

					}
				}

				// Removes the text and date keys only for users whose drafts were written to the
				// table above; empty drafts keep their keys.
				if ((usersDraftsInPrefs != null) && (usersDraftsInPrefs.size() > 0)) {

					SharedPreferences.Editor editor = preferences.edit();

					if (editor != null) {

						String draftKey;
						String draftTimeKey;

						for (int userID : usersDraftsInPrefs) {

							draftKey = String.format("%s%d", "last-msg-to-user", userID);
							draftTimeKey = String.format("%s%d", "last-msg-date-to-user", userID);
							editor.remove(draftKey);
							editor.remove(draftTimeKey);

						}

					}

					editor.commit();

				}								

			}

			inited = true;

		}

	}
	
	/**
	 * Saves the user's draft text under the same key as before, with serverTime as its date.
	 */
	public void safeUserDraft(int userID, String text, int serverTime) {
		
		init();
		Tables.DRAFTS.addOrUpdateDraft(2, userID, DRAFT_TYPE_USER_MESSAGES, serverTime, text, "");
		
	}	

	public void removeUserDraft(int userID) {
		
		init();
		Tables.DRAFTS.removeDraft(2, userID, DRAFT_TYPE_USER_MESSAGES);
		
	}
	
	public String getUserDraftText(int userID) {
		
		init();
		return Tables.DRAFTS.getDraftTextByElementAndType(2, userID, DRAFT_TYPE_USER_MESSAGES);
		
	}
	
	public HashSet<Integer> getUsersWithDraftsFromDB() {
		
		init();
		
		HashSet<Integer> usersIDs = new HashSet<Integer>();
		
		Cursor c = null;
		
		try {
			
			// Columns 0 and 1 are read as category and element ids, and only category 2 rows with
			// a positive element id count as users.
			c = DB.makeRawQuery(Tables.DRAFTS.getAllDraftsByType(DraftsController.DRAFT_TYPE_USER_MESSAGES, false));
			
			if ((c != null) && (c.moveToFirst())) {
				
				int draftCatID;
				int draftElementID;
				
				do {
				
					draftCatID = c.getInt(0);
					draftElementID = c.getInt(1);
					
					if ((draftCatID == 2) && (draftElementID > 0)) {
						
						usersIDs.add(draftElementID);
						
					}
					
				} while (c.moveToNext());
				
			}
		
		} finally {
			
			if (c != null) {
				c.close();
			}
			
		}
		
		// Empty when there are no matching drafts; the cursor is closed in every case.
		return usersIDs;
		
	}	

}
