/*
 * Holds one row of reminder or attention history: a type code (REMINDER_TYPE or ATTON_TYPE), a
 * deleted flag, a preformatted date string, the text, and a colour kind used to pick the attention
 * icon.
 */
package ru.talvovan.saharprom.listadapters;

public class ReminderAttOnHistoryItemClass {

	public static final int REMINDER_TYPE = 0;
	public static final int ATTON_TYPE = 1;
	
	public int itemType;
	public boolean deleted;
	public String dateOfActionAsStr;
	public String itemText;
	public int itemColor;
	
	public ReminderAttOnHistoryItemClass(int itmType, String dtOfAction, String itmText, int itmColor, boolean delFlag) {
		itemType = itmType;
		dateOfActionAsStr = dtOfAction;
		itemText = itmText;
		itemColor = itmColor;
		deleted = delFlag;
	}
	
}
