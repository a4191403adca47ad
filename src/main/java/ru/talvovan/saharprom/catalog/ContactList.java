/*
 * Keeps the user's contact list, a text of group header lines such as "[ID=5;]Friends" each
 * followed by member lines "userID=data", and edits it for the UI. Each ui* method reads the
 * stored list through getContent, copies it line by line into a new list with the requested
 * change, and hands the whole new text to sendNow, which queues an online send job. A reply that
 * arrives through storeAndParseContacts is saved in the SEROBJ table, and parseContectsRunnable is
 * scheduled. That runnable reads the saved row and calls parseContacts2, which rebuilds the
 * CONTACTS rows and the group elements of catalog -1. The ui* methods never change the local
 * database directly; the local tables change only when a stored reply is parsed.
 */
package ru.talvovan.saharprom.catalog;

import android.database.Cursor;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.BaseSubscr;
import ru.talvovan.saharprom.subscr.CatalogSubscr;
import ru.talvovan.saharprom.subscr.MainSubscr;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSLog;

public class ContactList {
	
	public static final String TAG_FOR_LOG = "CONTACTS";
	
	/**
	 * Group ID 1 is special: parseContacts2 gives it priority -1 so that it sorts after every
	 * other group, whose priorities start at 99.
	 */
	public static final int OTHER_CONTACTS_GROUP_ID = 1;
	public static final String OTHER_CONTACTS_GROUP_NAME = "Прочие контакты";
	/**
	 * Set as the description of every job built by sendNow, so these jobs can be told apart from
	 * other sends.
	 */
	public static final String DEF_SENDING_CONTACTS_DESCRIPTION = "sendinngContactList";
	/**
	 * Увеличивается при каждом разборе списка контактов
	 */
	public static volatile int contactListChangeCount = 0;

	
	/**
	 * Collects one parsed group while parseContacts2 walks the list, then writes it to the
	 * ELEMENTS table as an element of catalog -1.
	 */
	private static class GroupInfo {
		/**
		 * Stays 2 when the header has no ID attribute or its value is not a number.
		 */
		int id = 2; // 1-специальный тип, смотрите OTHER_CONTACTS_GROUP_NAME
		StringBuilder childs = new StringBuilder();
		StringBuilder content = new StringBuilder();
		String name;
		int priority;
		/**
		 * Builds a comma-separated member list; after adding 5 and then 7 it holds "5,7".
		 */
		public void addChild(int userID){
			if (childs.length() > 0) childs.append(',');
			childs.append(userID);
		}
		/**
		 * добавить дочерний элемент, заданный строкой
		 */
		public void addChild(String userID){
			if (childs.length() > 0) childs.append(',');
			childs.append(userID);
		}
		/**
		 * Parses header attributes in "name=value;" pairs. For "ID=12;BINDELEM=3:4;" the id
		 * becomes 12, and BINDELEM is appended to content as an XML tag with value "3:4".
		 */
		public void setAttr(String attr){
			StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(attr);
			while (sp.available() > 0){
				String name = sp.cutBefore('=');
				String value = sp.cutBefore(';');
				if ("ID".equals(name)){
					this.id = StringEx.strToInt(value, 2);
				}else {
					SimpleXML.appendTagValue(content, name, value);	
				}
			}
		}
		@Override
		public String toString() {
			return String.format("id=%d,n=%s,ch=%s|%s", this.id, this.name, this.childs.toString(), super.toString());
		}
		
		/**
		 * Appends the priority and childs tags to content and then REPLACEs the element row. A
		 * second call would append the tags again, so it is called once per group.
		 */
		public void dbStore(int timeSrv){
			SimpleXML.appendTagValue(content, "priority", priority);
			SimpleXML.appendTagValue(content, "childs", this.childs.toString());
			// The element's parent is -1, so every contact group is stored in catalog -1, the same
			// catalog that getUniqueGroupID searches.
			DB.exec(Tables.ELEMENTS.getSQLReplace(id, -1, name, this.content.toString(), timeSrv, 0, BaseSubscr.getNextOperationIncrementID(CatalogSubscr.lastCatalogSubscr)));
		}
	}
	
	/**
	 * Gives the SEROBJ message type under which the contact list is stored and sent.
	 * storeAndParseContacts computes the same value.
	 */
	public static int getMsgType(){
		return NConst.getMsgType(3, NConst.SUB_TYPE_OO_CONTACTS);
	}
	
	/**
	 * Returns the SO_SERCNT column of the stored list for the current user, or "" when no row
	 * exists. With "", each ui* method starts from an empty list.
	 */
	public static String getContent(){
		return DB.getOneString(Tables.SEROBJ.getSQLSelect("SO_SERCNT", ContactList.getMsgType(), NClient.currentUserID()), "");
	}
	
	/**
	 * Returns null when the client is offline or the job is not accepted. Otherwise it returns the
	 * queued job, which sends the full rebuilt list as text under getMsgType.
	 */
	private static NJobOnlineSend sendNow(StringBuilder contactList, Handler handler, Runnable doneRunnable){
		if (!NClient.getIsOnline()) return null;
		NJobOnlineSend job;
		job = new NJobOnlineSend(); 
		job.initSendText(NClient.currentUserID(), ContactList.getMsgType(), contactList.toString());
		job.waitForLocalRIPM = false;
		job.description = DEF_SENDING_CONTACTS_DESCRIPTION;
		job.setHandler(handler);
		job.setOnJobDoneRunnable(doneRunnable);
		// Online state is checked again right before queuing, because it may have changed while
		// the job was being built.
		boolean ok = (NClient.getIsOnline() && NClient.getInstance().addJob(job));
		if (ok) return job;
		return null;
	}
	
	/**
	 * Requires that the user is not already a child of the target group. The user is placed right
	 * under the group header, and any older lines for that user inside that group are dropped.
	 */
	public static NJobOnlineSend uiAddUser(Element user, Element.ContactGroup to_group, Handler handler, Runnable doneRunnable){
		if (user == null || to_group == null || to_group.hasChild(user)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiAddUser wrong params");
			return null;
		}
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		// The trailing ';' keeps IDs apart: for group 1, the prefix "[ID=1;" does not match a
		// header "[ID=12;]...".
		String groupDef = String.format("ID=%d;", to_group.id);
		String groupDef2 = "[" + groupDef; 
		// The '=' keeps user IDs apart in the same way: "12=" matches "12=..." but not "123=...".
		String userDefFilter = String.valueOf(user.id) + "=";
		boolean inGroup = false;
		boolean deleteLine;
		boolean userAdded = false;
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			deleteLine = false;
			if (StringEx.getFirstChar(srcLine) == '['){
				inGroup = false;
				StringEx.writeLine(toSend, srcLine);
				// The new member line is a bare "id=" with no data after '='. When the list is
				// sent back, it takes the place of any older line the user had in this group.
				if (srcLine.startsWith(groupDef2)){
					inGroup = true;
					StringEx.writeLine(toSend, userDefFilter);
					userAdded = true;
				}
			}else {
				// inGroup was reset on the header line, so only member lines of the matched group
				// are candidates for removal.
				if (inGroup) {
					if (srcLine.startsWith(userDefFilter)){
						deleteLine = true; //убираем, чтобы не было двух
					}					
				}
				if (!deleteLine) StringEx.writeLine(toSend, srcLine);
			}
		}
		// The target group does not exist in the text yet, so it is appended at the end with its
		// known ID and name.
		if (!userAdded) {
			StringEx.writeLine(toSend, "[" + groupDef + "]" + to_group.getName());
			StringEx.writeLine(toSend, userDefFilter);	
		}
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiAddUser user %d added to group %d group_existed=%s", user.id, to_group.id, String.valueOf(userAdded)));
		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * добавить пользователя в группу контактов с указанным именем; если её нет, она создаётся.
	 */
	public static NJobOnlineSend uiAddUserToNewGroup(Element user, String to_group_name, Handler handler, Runnable doneRunnable){
		// Here the target group is found by name, not by ID: a header matches when it ends with
		// "]" plus the name. Every group with that exact name gets the user.
		if (user == null || StringEx.strIsEmpty(to_group_name)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiAddUserToNewGroup wrong params");
			return null;
		}
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		String groupDef = "]" + to_group_name; 
		String userDefFilter = String.valueOf(user.id) + "=";
		boolean inGroup = false;
		boolean deleteLine;
		boolean userAdded = false;
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			deleteLine = false;
			if (StringEx.getFirstChar(srcLine) == '['){
				inGroup = false;
				StringEx.writeLine(toSend, srcLine);
				if (srcLine.endsWith(groupDef)){
					inGroup = true;
					StringEx.writeLine(toSend, userDefFilter);
					userAdded = true;
				}
			}else {
				if (inGroup) {
					if (srcLine.startsWith(userDefFilter)){
						deleteLine = true; //убираем, чтобы не было двух
					}					
				}
				if (!deleteLine) StringEx.writeLine(toSend, srcLine);
			}
		}
		if (!userAdded) {
			// A new group needs an ID that no element of catalog -1 uses yet; getUniqueGroupID
			// provides one.
			StringEx.writeLine(toSend, String.format("[ID=%d;]%s", getUniqueGroupID(), to_group_name));
			StringEx.writeLine(toSend, userDefFilter);	
		}
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiAddUserToNewGroup user %d added to group %s group_existed=%s", user.id, to_group_name, String.valueOf(userAdded)));
		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * удалить пользователя из группы 
	 */
	public static NJobOnlineSend uiDelUserFromGroup(Element user, Element from_group, Handler handler, Runnable doneRunnable){
		// The user must already be a child of the group; otherwise nothing is scanned and null is
		// returned.
		if (user == null || from_group == null || !from_group.hasChild(user)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiDelUserFromGroup wrong params");
			return null;
		}
		String groupDef = String.format("ID=%d;", from_group.id); 
		String groupDef2 = "[" + groupDef;
		String userDefFilter = String.valueOf(user.id) + "=";
		
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		boolean inGroup = false;
		int userDeletedCount = 0;
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(srcLine) == '['){
				inGroup = false;
				StringEx.writeLine(toSend, srcLine);
				if (srcLine.startsWith(groupDef2)){
					inGroup = true;
				}
			}else {
				// Every line of the user in that group is dropped and counted, so duplicates go
				// too.
				if (inGroup && srcLine.startsWith(userDefFilter)){
					userDeletedCount++;
					//не пишем эту строку
				}else {
					StringEx.writeLine(toSend, srcLine);					
				}
			} 
		}
		
		// No matching line means the text would go out unchanged, so nothing is sent.
		if (userDeletedCount <= 0) {
			RVSLog.logWarning(TAG_FOR_LOG, String.format("!!! uiDelUserFromGroup user %d not found in group %d", user.id, from_group.id));
			return null;
		}
		
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiDelUserFromGroup user %d deleted from group %d count=%d", user.id, from_group.id, userDeletedCount));
		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * Удаляет пользователя из всех групп контактов.
	 */
	public static NJobOnlineSend uiDelUserFromContacts(Element user, Handler handler, Runnable doneRunnable){
		if (user == null) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiDelUserFromContacts wrong params");
			return null;
		}
		// Unlike the per-group methods, this filter applies under every header, so the user leaves
		// all groups at once.
		String userDefFilter = String.valueOf(user.id) + "=";
		
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		int userDeletedCount = 0;
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(srcLine) == '['){
				//заголовок группы копируем
				StringEx.writeLine(toSend, srcLine);
			}else {
				//строки пользователей во всех группах
				if (srcLine.startsWith(userDefFilter)){
					userDeletedCount++;
					//не пишем эту строку
				}else {
					StringEx.writeLine(toSend, srcLine);					
				}
			} 
		}
		
		// Returns null without sending when the user had no line anywhere in the list.
		if (userDeletedCount <= 0) {
			RVSLog.logWarning(TAG_FOR_LOG, String.format("!!! uiDelUserFromContacts user %d not found in contacts", user.id));
			return null;
		}
		
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiDelUserFromContacts user %d deleted from contacts count=%d", user.id, userDeletedCount));
		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * Переместить пользователя из одной группы в другую. 
	 * Если группа назначения не найдена в списке, она добавляется в конец.
	 */
	public static NJobOnlineSend uiMoveUser(Element user, Element from_group, Element to_group, Handler handler, Runnable doneRunnable){
		// The user must be in from_group and not in to_group. Both groups are found by their
		// "[ID=n;" prefix.
		if (user == null || from_group == null  || !from_group.hasChild(user) || 
				to_group == null  || to_group.hasChild(user)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiMoveUser wrong params");
			return null;
		}
		String groupFrom = String.format("ID=%d;", from_group.id); 
		String groupTo = String.format("ID=%d;", to_group.id);
		String userDefFilter = String.valueOf(user.id) + "=";
		
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		boolean inGroupFrom = false;
		boolean inGroupTo = false;
		boolean groupFound = false;
		
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			boolean delete = false;
			if (StringEx.getFirstChar(srcLine) == '['){
				StringEx.writeLine(toSend, srcLine);
				// Both flags are recomputed on every header, so they only cover member lines up to
				// the next header.
				inGroupFrom = srcLine.startsWith("[" + groupFrom);
				inGroupTo = srcLine.startsWith("[" + groupTo);
				if (inGroupTo) {
					// The bare member line goes under the target header. Old lines of the user in
					// the source or target group are then skipped, which turns the copy into a
					// move.
					StringEx.writeLine(toSend, userDefFilter);
					groupFound = true;
				}
			}else {
				if (inGroupFrom || inGroupTo){
					if (srcLine.startsWith(userDefFilter)){
						delete = true;
					}
				}
				if (!delete){
					StringEx.writeLine(toSend, srcLine);					
				}
			} 
		}
		
		// When no header carries the target ID, a new group with that ID and name is appended at
		// the end of the text.
		if (!groupFound){
			StringEx.writeLine(toSend, "[" + groupTo + "]" + to_group.getName());
			StringEx.writeLine(toSend, userDefFilter);
		}
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiMoveUser user %d moved from group %d to group %d group_found=%s", user.id, from_group.id, to_group.id, String.valueOf(groupFound)));
		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * Скопировать пользователя в другую группу. 
	 */
	public static NJobOnlineSend uiCopyUser(Element user, Element from_group, Element to_group, Handler handler, Runnable doneRunnable){
		// The user must be in from_group and not in to_group. The source group keeps the user;
		// only the target group gets a new line.
		if (user == null || from_group == null  || !from_group.hasChild(user) || 
				to_group == null  || to_group.hasChild(user)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiCopyUser wrong params");
			return null;
		}
		String groupFrom = String.format("ID=%d;", from_group.id); 
		String groupTo = String.format("ID=%d;", to_group.id);
		String userDefFilter = String.valueOf(user.id) + "=";
		
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		boolean inGroupFrom = false;
		boolean inGroupTo = false;
		boolean skipThisLine;
		boolean conctactListFound = false;
		int userCopyCount = 0;
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			skipThisLine = false;
			if (StringEx.getFirstChar(srcLine) == '['){
				StringEx.writeLine(toSend, srcLine);
				inGroupFrom = srcLine.startsWith("[" + groupFrom);
				inGroupTo = srcLine.startsWith("[" + groupTo);
				if (inGroupTo) {
					StringEx.writeLine(toSend, userDefFilter);
					conctactListFound = true;
				}
			}else {
				// In the target group, older lines of the user are dropped so that only the
				// freshly written bare line remains.
				if (inGroupTo) {
					if (srcLine.startsWith(userDefFilter)){
						skipThisLine = true;
					}
				}else {
					// In the source group, the first line of the user is kept and later duplicates
					// are dropped. userCopyCount counts every match, so the second and later ones
					// are skipped.
					if (inGroupFrom && srcLine.startsWith(userDefFilter)){
						if (userCopyCount > 0){
							//повторные строки пользователя в исходной группе отбрасываются
							skipThisLine = true;
						}
						userCopyCount++;
					}
				}
				if (!skipThisLine){
					StringEx.writeLine(toSend, srcLine);					
				}
			} 
		}
		
		// When the target group ID is not in the text, a header built from to_group's ID and name
		// is appended with the user.
		if (!conctactListFound){
			StringEx.writeLine(toSend, "[" + groupTo + "]" + to_group.getName());
			StringEx.writeLine(toSend, userDefFilter);
		}
		
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiCopyUser user %d copied from group %d to group %d group_found=%s", 
				user.id, from_group.id, to_group.id, String.valueOf(conctactListFound)));		
		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * Добавить группу пользователей в контакты.
	 * 
	 * Группа ищется по имени aGroup. Пользователи из aUsers, уже состоящие в этой группе, не дублируются.
	 * Если группа контактов не существует, то она будет создана. 
	 */
	public static NJobOnlineSend uiAddGroupOfUsersToContacts(Element aGroup, Collection<Element> aUsers, Handler handler, Runnable doneRunnable){
		// aUsers must be non-empty; null entries inside it are ignored below.
		if (aGroup == null || aUsers == null || aUsers.size() == 0) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiAddGroupOfUsersToContacts wrong params");
			return null;
		}
		
		ArrayList<String> userLines = new ArrayList<String>();
		
		// Builds one "id=" prefix per distinct user. Two entries with ID 7 give the single line
		// "7=".
		for (Element u : aUsers) {
			if (u != null){
				String s = String.valueOf(u.getId()) + '=';
				if (userLines.indexOf(s) < 0)  userLines.add(s); // не добавлять дважды одних и тех же пользователей
			}
		}
		
		if (userLines.size() == 0) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiAddGroupOfUsersToContacts no users");
			return null;
		}
		
		// The group is matched by name: its header must end with "]" plus the group's name.
		String groupDef = String.format("]%s", aGroup.getName()); 
		boolean groupFinded = false;
		boolean inGroup = false;
		int userCountAdded = 0;
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(srcLine) == '['){
				StringEx.writeLine(toSend, srcLine);
				// Every user prefix is written under each matching header. Existing lines of those
				// users in that group are then skipped below.
				inGroup = srcLine.endsWith(groupDef);
				if (inGroup){
					//добавить пользователей тут
					for (String userStr : userLines){
						StringEx.writeLine(toSend, userStr);
						userCountAdded++;
					}
					groupFinded = true;
				}
			}else {
				boolean skip = false;
				if (inGroup){
					//из имеющихся в данной группе пользователей удаляем всех тех, которые перечислены в aUsers
					for (String userStr : userLines){
						if (srcLine.startsWith(userStr)){
							skip = true;
							// Net count of new members: each inserted line adds 1, and each
							// skipped old line subtracts 1. If users {A,B} are both already in the
							// group, the count is 2-2=0.
							userCountAdded--;
							break;
						}
					}
				}
				if (!skip) StringEx.writeLine(toSend, srcLine);					
			} 
		}
		
		if (!groupFinded){
			StringEx.writeLine(toSend, String.format("[ID=%d;]%s", getUniqueGroupID(), aGroup.getName()));
			for (String userStr : userLines){
				StringEx.writeLine(toSend, userStr);
				userCountAdded++;
			}
		}
		// A net count of 0 means the list only reordered existing members, so nothing is sent.
		if (userCountAdded > 0){
			return sendNow(toSend, handler, doneRunnable);
		}else {
			RVSLog.logWarning(TAG_FOR_LOG, String.format("!!! uiAddGroupOfUsersToContacts group=%d:%d no changes", 
					aGroup.getCatId(), aGroup.getId()));
			return null;
		}
	}
	
	/**
	 * Добавить в контакты группу, связанную с элементом aGroup, вместе с пользователями из aUsers.
	 *  
	 * Если usePrefixToFindGroupInContactList, группа ищется по привязке BINDELEM в заголовке, иначе по имени.
	 * Если группа не найдена, она создаётся.
	 */
	public static NJobOnlineSend uiAddGroupWithUsersToContacts(Element aGroup, Collection<Element> aUsers, boolean usePrefixToFindGroupInContactList, Handler handler, Runnable doneRunnable){
		if (aGroup == null || aUsers == null || aUsers.size() == 0) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiAddGroupWithUserToContacts wrong params");
			return null;
		}
		
		ArrayList<String> userLines = new ArrayList<String>();
		
		for (Element u : aUsers) {
			if (u != null){
				String s = String.valueOf(u.getId()) + '=';
				if (userLines.indexOf(s) < 0)  userLines.add(s); // не добавлять дважды одних и тех же пользователей
			}
		}
		
		if (userLines.size() == 0) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiAddGroupWithUserToContacts no users");
			return null;
		}
		
		String groupDef = String.format("]%s", aGroup.getName()); 
		// Builds the binding key from the group's catalog ID and element ID; catalog 3 and element
		// 4 give "BINDELEM=3:4;".
		String globalGroupDefKey = String.format("%s=%d:%d;", "BINDELEM", aGroup.getCatId(), aGroup.getId());
		boolean groupFinded = false;
		boolean inGroup = false;
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(srcLine) == '['){
				StringEx.writeLine(toSend, srcLine);
				if (usePrefixToFindGroupInContactList) {
					// Only the attribute part before the first ']' is searched, so a group name
					// that contains the key text does not match. A header without ']' never
					// matches.
					int firstPos = srcLine.indexOf("]");
					String groupDefOnly = firstPos > -1 ? srcLine.substring(0, firstPos) : "";
					inGroup = groupDefOnly.contains(globalGroupDefKey);
				}else {
					inGroup = srcLine.endsWith(groupDef);
				}
				if (inGroup){
					//добавить пользователей тут
					for (String userStr : userLines){
						StringEx.writeLine(toSend, userStr);
					}
					groupFinded = true;
				}
			}else {
				boolean skip = false;
				if (inGroup){
					//из имеющихся в данной группе пользователей удаляем всех тех, которые перечислены в aUsers
					for (String userStr : userLines){
						if (srcLine.startsWith(userStr)){
							skip = true;
							break;
						}
					}
				}
				if (!skip) StringEx.writeLine(toSend, srcLine);					
			} 
		}
		
		// A new group carries the BINDELEM key in its header, so a later call with
		// usePrefixToFindGroupInContactList can find it by binding.
		if (!groupFinded){
			StringEx.writeLine(toSend, String.format("[ID=%d;%s]%s", getUniqueGroupID(), globalGroupDefKey, aGroup.getName()));
			for (String userStr : userLines){
				StringEx.writeLine(toSend, userStr);
			}
		}
		// This method sends even when every user was already present, unlike
		// uiAddGroupOfUsersToContacts.
		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * Удаляет пользователей из указанного списка из группы с именем aGroup.
	 */
	public static NJobOnlineSend uiRemoveGroupWithUsersFromContacts(Element aGroup, Collection<Element> aUsers, Handler handler, Runnable doneRunnable){
		if (aGroup == null || aUsers == null || aUsers.size() == 0) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiRemoveGroupWithUsersFromContacts wrong params");
			return null;
		}

		ArrayList<String> userLines = new ArrayList<String>();
		
		for (Element u : aUsers) {
			if (u != null){
				String s = String.valueOf(u.getId()) + '=';
				if (userLines.indexOf(s) < 0)  userLines.add(s); // не добавлять дважды одних и тех же пользователей
			}
		}		
		
		if (aUsers.size() == 0){
			RVSLog.logWarning(TAG_FOR_LOG, "uiRemoveGroupWithUsersFromContacts no users");
			return null;
		}
		
		// The group is matched by name; every header ending with "]" plus the name counts.
		String groupDef = String.format("]%s", aGroup.getName()); 
		int userCountRemoved = 0;
		boolean inGroup = false;
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(srcLine) == '['){
				// inGroup is set before the header is written and holds until the next header, so
				// each matching group loses the listed users.
				inGroup = srcLine.endsWith(groupDef);
				StringEx.writeLine(toSend, srcLine);
			}else {
				boolean skip = false;
				if (inGroup){
					//из имеющихся в данной группе пользователей удаляем всех тех, которые перечислены в aUsers
					for (String userStr : userLines){
						if (srcLine.startsWith(userStr)){
							skip = true;
							userCountRemoved++;
							break;
						}
					}
				}
				if (!skip) StringEx.writeLine(toSend, srcLine);					
			} 
		}
		
		// Sends only when at least one member line was removed; otherwise the method logs and
		// returns null.
		if (userCountRemoved > 0){
			return sendNow(toSend, handler, doneRunnable);
		}else {
			RVSLog.logWarning(TAG_FOR_LOG, String.format("!!! uiRemoveGroupWithUsersFromContacts group %d:%d not found", 
					aGroup.getCatId(), aGroup.getId()));
			return null;
		}
	}
	
	public static NJobOnlineSend uiRemoveGroupFromContacts(Element aGroup, Handler handler, Runnable doneRunnable){
		// Only groups of catalog -1 are accepted, that is, elements created from the contact list.
		if (aGroup == null || aGroup.getCatId() != -1) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiRemoveGroupFromContacts wrong params");
			return null;
		}

		String contactList = getContent();
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(contactList);
		StringBuilder toSend = new StringBuilder();
		String groupDef = String.format("[ID=%d;", aGroup.getId());
		boolean deleteLine = false;
		int deletedCount = 0;
		while (!sp.eof()){
			String line = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(line) == '['){
				// A matching header switches deletion on, and the next non-matching header
				// switches it off. The header and all of its member lines are dropped.
				deleteLine = line.startsWith(groupDef);
				if (!deleteLine){
					StringEx.writeLine(toSend, line);
					continue;
				}
			} else {
				if (!deleteLine){
					StringEx.writeLine(toSend, line);
					continue;
				}
			}
			// Counts each dropped line, header included: a group with two members gives a count of
			// 3.
			deletedCount++;
		}
		if (deletedCount <= 0) {
			RVSLog.logWarning(TAG_FOR_LOG, String.format("!!! uiRemoveGroupFromContacts group %d:%d not found", 
					aGroup.getCatId(), aGroup.getId()));
			return null;
		}
		
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiRemoveGroupFromContacts group %d:%d deleted from contacts count=%d", 
				aGroup.getCatId(), aGroup.getId(), deletedCount));
		return sendNow(toSend, handler, doneRunnable);	
	}
	
	/**
	 * То же, что и uiMoveUser, но имя новой группы определяется текстом to_group_name. Если такой группы нет,
	 * то она будет создана.
	 */
	public static NJobOnlineSend uiMoveUser(Element user, Element from_group, String to_group_name, Handler handler, Runnable doneRunnable){
		if (user == null || from_group == null  || !from_group.hasChild(user) || 
				StringEx.strIsEmpty(to_group_name)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiMoveUser wrong params");
			return null;
		}
		// The source group is matched by its ID prefix and the target group by name, so a new or
		// renamed target can be given as plain text.
		String groupFrom = String.format("ID=%d;", from_group.id); 
		groupFrom = "[" + groupFrom;
		String groupToDef2 = "]" + to_group_name;
		String userDefFilter = String.valueOf(user.id) + "=";
		
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		boolean inGroupFrom = false;
		boolean inGroupTo = false;
		boolean groupFound = false;
		
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			boolean delete = false;
			if (StringEx.getFirstChar(srcLine) == '['){
				StringEx.writeLine(toSend, srcLine);
				inGroupFrom = srcLine.startsWith(groupFrom);
				// A header may match both flags at once. Member lines of the user in either group
				// are dropped, and the bare line written under the target header stays.
				inGroupTo = srcLine.endsWith(groupToDef2);
				if (inGroupTo) {
					StringEx.writeLine(toSend, userDefFilter);
					groupFound = true;
				}
			}else {
				if (inGroupFrom || inGroupTo){
					if (srcLine.startsWith(userDefFilter)){
						delete = true;
					}
				}
				if (!delete){
					StringEx.writeLine(toSend, srcLine);					
				}
			} 
		}
		
		// A target name found nowhere creates a new group with a fresh unique ID.
		if (!groupFound){
			StringEx.writeLine(toSend, String.format("[ID=%d;]%s", getUniqueGroupID(), to_group_name));
			StringEx.writeLine(toSend, userDefFilter);
		}
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiMoveUser user %d moved from group %d to group %s group_found=%s", 
				user.id, from_group.id, to_group_name, String.valueOf(groupFound)));
		return sendNow(toSend, handler, doneRunnable);	
	}
	
	/**
	 * Скопировать пользователя в группу с именем to_group_name. Если такой группы нет,
	 * то она будет создана.
	 */
	public static NJobOnlineSend uiCopyUser(Element user, Element from_group, String to_group_name, Handler handler, Runnable doneRunnable){
		if (user == null || from_group == null  || !from_group.hasChild(user) || 
				StringEx.strIsEmpty(to_group_name)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiCopyUser wrong params");
			return null;
		}
		// Same scheme as the ID-based uiCopyUser, but the target is matched by a header ending
		// with "]" plus to_group_name.
		String groupFrom = String.format("ID=%d;", from_group.id); 
		groupFrom = "[" + groupFrom;
		String groupToDef2 = "]" + to_group_name;
		String userDefFilter = String.valueOf(user.id) + "=";
		
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(getContent());
		StringBuilder toSend = new StringBuilder();
		boolean inGroupFrom = false;
		boolean inGroupTo = false;
		boolean skipThisLine;
		boolean conctactListFound = false;
		int userCopyCount = 0;
		
		while (!sp.eof()){
			String srcLine = sp.cutBeforeNextLine();
			skipThisLine = false;
			if (StringEx.getFirstChar(srcLine) == '['){
				StringEx.writeLine(toSend, srcLine);
				inGroupFrom = srcLine.startsWith(groupFrom);
				// Every group with that name counts as a target and gets its own bare member line.
				inGroupTo = srcLine.endsWith(groupToDef2);
				if (inGroupTo) {
					StringEx.writeLine(toSend, userDefFilter);
					conctactListFound = true;
				}
			}else {
				if (inGroupTo) {
					if (srcLine.startsWith(userDefFilter)){
						skipThisLine = true;
					}
				}else {
					if (inGroupFrom && srcLine.startsWith(userDefFilter)){
						if (userCopyCount > 0){
							//повторные строки пользователя в исходной группе отбрасываются
							skipThisLine = true;
						}
						userCopyCount++;
					}
				}
				if (!skipThisLine){
					StringEx.writeLine(toSend, srcLine);					
				}
			} 
		}
		
		// The new group appended here gets a fresh unique ID.
		if (!conctactListFound){
			StringEx.writeLine(toSend, String.format("[ID=%d;]%s", getUniqueGroupID(), to_group_name));
			StringEx.writeLine(toSend, userDefFilter);
		}
		RVSLog.logInfo(TAG_FOR_LOG, String.format("uiCopyUser user %d copied from group %d to group %s group_found=%s", 
				user.id, from_group.id, to_group_name, String.valueOf(conctactListFound)));
		return sendNow(toSend, handler, doneRunnable);	
	}
	
	
	
	public static NJobOnlineSend uiRenameContactsGroup(Element aGroup, String aNewName, Handler handler, Runnable doneRunnable){
		// The new name must be non-empty and must differ from the group's current view name, or
		// nothing is built.
		if (aGroup == null || aNewName == null || StringEx.isStringEmpty(aNewName)) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiRenameContactsGroup wrong params");
			return null;
		}
		if (aGroup.getViewName().equals(aNewName)){
			RVSLog.logWarning(TAG_FOR_LOG, "uiRenameContactsGroup name is the same");
			return null;
		}
		String contactList = getContent();
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(contactList);
		StringBuilder toSend = new StringBuilder();
		// Matches the header by "[ID=n;" in the same way as the other ID-based methods.
		String groupDef = String.format("[%s", String.format("ID=%d;", aGroup.getId()));
		boolean inGroup = false;
		boolean groupFound = false;
		boolean changed = false;
		while (!sp.eof()){
			String dstLine = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(dstLine) == '['){
				inGroup = dstLine.startsWith(groupDef);
				if (inGroup) {
					groupFound = true;
					int firstPos = dstLine.indexOf("]");
					if (firstPos > 0) {
						// Everything up to and including the first ']' is kept, so the ID and
						// other attributes stay. "[ID=5;]Old" becomes "[ID=5;]New".
						dstLine = String.format("%s%s", dstLine.substring(0, firstPos + 1), aNewName);
						changed = true;
					}
				}
			}
			StringEx.writeLine(toSend, dstLine);
		}
		// Separate outcomes: a missing group, and a found header without ']' that could not be
		// renamed. Both return null.
		if (!groupFound){
			RVSLog.logWarning(TAG_FOR_LOG, String.format("uiRenameContactsGroup group %d not found", aGroup.getId()));
			return null;
		}
		
		if (!changed){
			RVSLog.logWarning(TAG_FOR_LOG, String.format("uiRenameContactsGroup group %d name not changed", aGroup.getId()));
			return null;
		}
		return sendNow(toSend, handler, doneRunnable);
	}

	/**
	 * Moves a whole group, its header and members, within the list. With aIsInsideGroup it moves
	 * before the previous group, or to the very top when aIsOnTop. Otherwise it moves after the
	 * next group, or to the end when aIsOnTop.
	 */
	public static NJobOnlineSend uiMoveContactsGroupInList(Element aGroup, boolean aIsInsideGroup, boolean aIsOnTop, Handler handler, Runnable doneRunnable){
		if (aGroup == null) {
			RVSLog.logWarning(TAG_FOR_LOG, "uiMoveContactsGroupInList wrong params");
			return null;
		}
		String contactList = getContent();
		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(contactList);
		StringBuilder toSend = new StringBuilder();
		String groupDef = String.format("[%s", String.format("ID=%d;", aGroup.getId()));
		ArrayList<String> selectedGroup = new ArrayList<String>();
		ArrayList<String> dstArray = new ArrayList<String>();
		
		// Lines of the moved group go to selectedGroup, and every other line goes to dstArray in
		// order; the group is later inserted back at newPlacePos.
		int newPlacePos = -1; // индекс строки в dstArray, куда вставить перемещаемую группу
		boolean foundNewPlace = false;
		int groupLinesCountAfterNewPlace = 0; // число строк группы, у которой найдено место вставки
		boolean inGroupSelected = false;
		boolean inGroupOfNewPlaceSearch = false;
		
		while (!sp.eof()){
			String dstLine = sp.cutBeforeNextLine();
			if (StringEx.getFirstChar(dstLine) == '['){
				// Recomputed on each header, so the member lines that follow go to the same list
				// as their header.
				inGroupSelected = dstLine.startsWith(groupDef);
				// Upward move: each header before the selected one records where it starts in
				// dstArray. When the selected header arrives, the last recorded start is the
				// target.
				if (aIsInsideGroup){
					if (inGroupSelected) {
						//место вставки - перед предыдущей группой
						if (newPlacePos >= 0) foundNewPlace = true;
						inGroupOfNewPlaceSearch = false;
					}else if (foundNewPlace || selectedGroup.size() > 0){
						//место уже найдено (или его нет), остальные строки просто копируем
						inGroupOfNewPlaceSearch = false;						
					}else {
						//запоминаем начало очередной группы
						newPlacePos = dstArray.size();
						groupLinesCountAfterNewPlace = 0;
						inGroupOfNewPlaceSearch = true;
					}
				}else if (selectedGroup.size() <= 0 || foundNewPlace){
					inGroupOfNewPlaceSearch = false;
				}else {
					//группа, следующая за перемещаемой: вставим после неё
					newPlacePos = dstArray.size();
					foundNewPlace = true;
					inGroupOfNewPlaceSearch = true;
				}
			}
			
			if (inGroupSelected){
				selectedGroup.add(dstLine);
			}else{
				dstArray.add(dstLine);
				// Counts lines of the group at the target, header included, so a downward move can
				// insert after that whole group.
				if (newPlacePos >= 0 && inGroupOfNewPlaceSearch) groupLinesCountAfterNewPlace++;
			}
		}
		
		// With no previous group for an upward move, or no next group for a downward one,
		// newPlacePos stays -1 and nothing is sent.
		if (selectedGroup.size() == 0){
			RVSLog.logWarning(TAG_FOR_LOG, String.format("uiMoveContactsGroupInList group %d not found", aGroup.getId()));
			return null;
		}else if (newPlacePos < 0){
			RVSLog.logWarning(TAG_FOR_LOG, String.format("uiMoveContactsGroupInList new place for group %d not found", aGroup.getId()));
			return null;			
		}else if (aIsInsideGroup){
			// Index 0 puts the group before any lines that precede the first header.
			if (aIsOnTop){ //в начало списка
				dstArray.addAll(0, selectedGroup);
			}else { //перед предыдущей группой
				dstArray.addAll(newPlacePos, selectedGroup);
			}
		}else {
			if (aIsOnTop){ //в конец списка
				dstArray.addAll(selectedGroup);
			}else if (newPlacePos + groupLinesCountAfterNewPlace != dstArray.size()) {
				dstArray.addAll(newPlacePos + groupLinesCountAfterNewPlace, selectedGroup); //после следующей группы
			}else {
				dstArray.addAll(selectedGroup); //вставка непосредственно в конец
			}
		}
		for ( String line: dstArray){
			StringEx.writeLine(toSend, line);
		}

		return sendNow(toSend, handler, doneRunnable);
	}
	
	/**
	 * Starts from the current server time minus a fixed offset in seconds, or from the raw time if
	 * it is not larger. It then counts up until no element of catalog -1 has that ID.
	 */
	private static int getUniqueGroupID() {
		long timeSrv = RVS.getNowGMTUnixTime();
		int newID = (int)(timeSrv > 1257022800L ? timeSrv - 1257022800L : timeSrv); //1257022800L соответствует 31.10.2009 21:00 UTC
		Catalog contactCat = Container.ensureCatalogByID(-1);
		while (contactCat.getElementByID(newID) != null) newID++;
		return newID;
	}
	
    /**
     * Filled only by addUserToGroup and created on first use.
     */
    public static HashMap<Element, HashSet<Element>> groupsAndUsers; // группа -> пользователи группы
    
    /**
     * Null arguments are ignored. A user added twice to the same group is kept once, because
     * members are held in a set.
     */
    public static void addUserToGroup(Element child, Element group){
    	if (group == null || child == null) return;
    	if (groupsAndUsers == null) groupsAndUsers = new HashMap<Element, HashSet<Element>>();
    	HashSet<Element> g = groupsAndUsers.get(group);
    	if (g == null) g = new HashSet<Element>();
    	g.add(child);
    	// Put back every time, so a set created just above is stored in the map.
    	groupsAndUsers.put(group, g); 
    }
	
	/**
	 * Rebuilds local contact data from list text. It first clears and flags the old rows, then
	 * writes one CONTACTS row per member line and one element per group, and finally asks
	 * MainSubscr to notify.
	 */
	public static void parseContacts2(int aTimeSrv, String aContactList){
		contactListChangeCount++;
		
		// Without a catalog subscription, the operation ID falls back to 1.
		int serverOperationID = CatalogSubscr.lastCatalogSubscr != null ? CatalogSubscr.lastCatalogSubscr.getNextOperationIncrementID() : 1;
		
		DB.exec(Tables.CONTACTS.getSQLDeleteAll(1));
		
		// Marks all elements of catalog -1 as deleted before parsing. A group that is absent from
		// the new list keeps that mark; groups that are present are REPLACEd by dbStore.
		DB.exec(Tables.ELEMENTS.getUpdateSQLMarkAllDeleted(-1, aTimeSrv, serverOperationID));
		DB.exec(Tables.CONTACTS.getSQLSetFlagToAll(1, aTimeSrv));

		StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(aContactList);
		// Skips any text before the first '[', so the loop starts just after the opening bracket
		// of the first header.
		sp.cutBefore('[');
		
		int usersTotalSaved = 0; int groupCount = 0;

		GroupInfo ui = null;
				
		String attr;
		int userInt, pos;
		int maxPriority = 100;
		while (sp.lastPos >= 0){
			// Takes the attribute part of a header, for example "ID=5;" out of "[ID=5;]Friends".
			// Parts without "ID=" are passed over.
			attr = sp.cutBefore(']');
			//заголовок группы
			if (attr != null && attr.length() > 0 && attr.contains("ID=")){
				ui = new GroupInfo();
				ui.setAttr(attr);
				// Priorities fall in header order: the first group gets 99, the second 98, and so
				// on.
				maxPriority--;
				ui.priority = maxPriority;
				
				if (ui.id==OTHER_CONTACTS_GROUP_ID) {
					ui.priority = -1; // -1 = always last
				}
				
				groupCount++;
				// The rest of the header line after ']' is the group name.
				ui.name = sp.cutBeforeNextLine(); //name
				while (sp.available() > 0){
					pos = sp.getNextChar();
					// A '[' ends this group's members; it is skipped so that the next
					// cutBefore(']') reads the next header's attributes.
					if (pos == '['){
						sp.skip(1); //начало следующей группы
						break;
					}
					userInt = sp.cutIntBefore('=', -1); //parse id
					if (userInt < 0) continue;
					ui.addChild(userInt);
					usersTotalSaved++;
					String data = sp.cutBeforeNextLine();
					// Everything after '=' on the member line is stored as that member's data for
					// this group, together with the list's server time.
					DB.exec(Tables.CONTACTS.getSQLReplace(userInt, ui.id, 0, data, aTimeSrv));
				}
				// Written after all members are read, because the childs tag needs the full member
				// list.
				ui.dbStore(aTimeSrv);
			}
		}
		
		RVSLog.logWarning(TAG_FOR_LOG, String.format("parseContacts2 groups=%d usersTotal=%d time=%d", groupCount, usersTotalSaved, aTimeSrv));
		
		MainSubscr.getInstance().doNotifyDonePostpone(50);
	}
	
    /**
     * Runs the parse from the saved SEROBJ row. lastDate lives in this single shared instance, so
     * a row older than one already parsed is refused.
     */
    public static Runnable parseContectsRunnable = new Runnable() {
    	private int lastDate = 0; 
		@Override
		public void run() {
			String sql = Tables.SEROBJ.getSQLSelect("*", ContactList.getMsgType(), NClient.currentUserID()); 
			Cursor c = null;
			try {
				c = DB.makeRawQuery(sql);
				if (c == null || !c.moveToFirst()){
					RVSLog.logError(TAG_FOR_LOG, "!!! parseContectsRunnable no content for "+sql);
					return;
				}
				// Column 3 holds the row's time and column 5 its text, matching the order in which
				// storeAndParseContacts writes the row.
				int dataTime = c.getInt(3);
				// Equal times are allowed, so the same row can be parsed again.
				if (dataTime < lastDate){
					RVSLog.logWarning(TAG_FOR_LOG, String.format("parseContectsRunnable error (%d<%d) ", dataTime, lastDate));
					return;
				}
				lastDate = dataTime;
				String content = c.getString(5);
				RVSLog.logInfo(TAG_FOR_LOG, "parseContectsRunnable before parse2");
				parseContacts2(dataTime, content);
				
			}finally{
				// The cursor is closed on every exit, including the early returns above.
				if (c != null) c.close(); 
			}
			
		}
	};

	
	/**
	 * Only a reply with status 0 is stored. It REPLACEs the current user's contact-list row in
	 * SEROBJ with the receive time.
	 */
	public static void storeAndParseContacts(RVS.ShortInfo si, String reply){
		if (si.ttlOrStatus == 0){
			int msgType = NConst.getMsgType(3, NConst.SUB_TYPE_OO_CONTACTS);
			DB.exec(Tables.SEROBJ.getSQLReplace(NClient.currentUserID(), msgType, 0, si.timeRcv, 0, reply, ""));			
			// Parsing is handed to OneThread with a delay of 100 rather than run in this call.
			OneThread.addTaskPostpone(parseContectsRunnable, 100);
		}else {
			RVSLog.logWarning(TAG_FOR_LOG, "!!! ttlOrStatus<>0");
		}
	}

}
