package ru.talvovan.saharprom.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.OnlineStatusRecord;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NConst;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MainSubscr;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.OneThread;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;

/**
 * Элемент каталога пользователей (каталог 2): имя, организации и разделы из содержимого,
 * статус присутствия, "живое" сообщение, набор текста и счетчики непрочитанных сообщений.
 */
public class User extends Element {

	public static final String TAG = "USER";

	// теги содержимого пользователя (см. AddTalvovanMaterialRepresentationController.getUserOrgs)
	public static final String TAG_MAIN_ORG_ID			= "gr_id";
	public static final String TAG_SUBGROUPS			= "subgroups";
	public static final String TAG_MAIN_COMMUNITY_ID	= "main_community_id";
	public static final String TAG_OTHER_COMMUNITIES	= "other_communities";
	public static final String TAG_SECTION_LIST_PREFIX	= "section_list_";
	public static final String TAG_USER_POST_CAPTION_PREFIX = "user_post_caption_";
	public static final String TAG_GENDER				= "gender";

	/** Сколько следующих перестроений кэша статуса пишут статус в лог после его изменения. */
	private static final int STATUS_LOG_REBUILDS = 2;
	/** Через сколько снимается признак набора текста, если собеседник не прислал "стоп". */
	private static final int TYPING_TIMEOUT_MS = 15000;
	/** Задержка перед запросом неизвестных статусов (собираем пачку). */
	private static final int STATUS_REQUEST_DELAY_MS = 1000;

	///////////////////////////////////////
	// STATIC STATE
	///////////////////////////////////////

	// непрочитанные входящие: пользователь -> количество / время последнего (MsgSubscr)
	public static HashMap<Element, Integer> notificationCountNewMessages = new HashMap<Element, Integer>();
	public static HashMap<Element, Long> notificationNewMessageLastTimes = new HashMap<Element, Long>();
	public static int newMessagesTotalCount = 0;
	public static int usersWithNewMessagesTotalCount = 0;

	// ид пользователей: с черновиками, с непрочитанными мной, ид -> мин. статус моих непрочитанных им
	public static HashSet<Integer> usersWithDrafts = new HashSet<Integer>();
	public static HashSet<Integer> usersWithMessagesUnreadByMe = new HashSet<Integer>();
	public static HashMap<Integer, Integer> otherUsersNotReadNotReceivedMyMsgs = new HashMap<Integer, Integer>();

	// пользователи с неизвестным статусом, которые надо запросить (MainSubscr.runActualizeLineStatusesOfOtherUsers)
	public static HashSet<User> usersWhoseStatusNeedToRequest = new HashSet<User>();

	// партнеры текущего пользователя (OnlineObjects)
	public static HashSet<Element> partners = new HashSet<Element>();

	/** Заглушка "нет организации", которую возвращает getMainOrg(). */
	public static final Element defOrg = new Element(0, null);

	// пользователь -> организации (subgroups), сообщества (other_communities),
	// разделы внутренней организации (section_list_<орг>) и сами внутренние организации
	public static HashMap<Element, HashSet<Element>> usersSubgroups = new HashMap<Element, HashSet<Element>>();
	public static HashMap<Element, HashSet<Element>> usersStandardSections = new HashMap<Element, HashSet<Element>>();
	public static HashMap<Element, HashSet<Element>> usersInnerOrgSections = new HashMap<Element, HashSet<Element>>();
	public static HashMap<Element, HashSet<Element>> usersInnerOrgs = new HashMap<Element, HashSet<Element>>();

	// набор текста: ид пользователя -> момент (мс), когда признак снимается сам
	private static final HashMap<Integer, Long> typingUsers = new HashMap<Integer, Long>();

	// пакетное обновление статусов
	private static final Object statusUpdateLock = new Object();
	private static int statusUpdateLevel = 0;
	private static HashSet<User> statusChangedDuringUpdate = new HashSet<User>();

	///////////////////////////////////////
	// INSTANCE STATE
	///////////////////////////////////////

	public Status status = new Status(this);
	public LiveStatus exStatus = new LiveStatus();

	public String fio = "";
	public String firstName = "";
	public String lastName = "";
	public Element mainSection = null;

	/** Уменьшается UserViewCacheContainer при каждом перестроении картинки статуса. */
	public int setStrStatusCount = 0;

	private boolean female = false;
	private int mainOrgId = 0;
	private int mainCommunityId = 0;

	public User(int id, Catalog catalog) {
		super(id, catalog);
	}

	///////////////////////////////////////
	// NESTED TYPES
	///////////////////////////////////////

	/** Текст под именем пользователя и дата, от которой он отсчитывается. */
	public static class ExStatusInfo {
		public String exStatusAsText;
		public int statusDateChange;

		public ExStatusInfo(String exStatusAsText, int statusDateChange) {
			this.exStatusAsText = exStatusAsText;
			this.statusDateChange = statusDateChange;
		}
	}

	/** "Живое" сообщение (публичная заметка) пользователя. */
	public static class LiveStatus {
		public String liveMsgText = null;
		public long liveMsgDate = 0;

		public boolean exists() {
			return liveMsgText != null && liveMsgText.length() > 0;
		}
	}

	/**
	 * Статус присутствия, как его присылает сервер: элементы через ';', например
	 * "online;mobile;", "dnd;d=1600000000;;mobile;", "away;idlefd=1600000000;".
	 * null означает, что статус неизвестен.
	 */
	public static class Status {

		public static final int DEVICE_UNKNOWN	= 0;
		public static final int DEVICE_DESKTOP	= 1;
		public static final int DEVICE_MOBILE	= 2;

		private final User owner;

		private String strStatus = null;
		private int statusDate = 0;

		private boolean offline = false;
		private boolean offlineAll = false;
		private boolean away = false;
		private boolean na = false;
		private boolean dnd = false;
		private long idleFrom = 0;
		private long dndFrom = 0;

		public int deviceKind = DEVICE_UNKNOWN;

		public Status(User owner) {
			this.owner = owner;
		}

		public void setStrStatus(String statusStr, int date, String reason) {
			boolean changed;
			synchronized (this) {
				changed = !StringEx.stringsEqual(strStatus, statusStr) || statusDate != date;
				strStatus = statusStr;
				statusDate = statusStr == null ? 0 : date;
				parse(statusStr);
			}
			if (owner == null || !changed) return;
			owner.setStrStatusCount = STATUS_LOG_REBUILDS;
			RVS.logForDevelopment("STATUSTEST", String.format("user=%d setStrStatus(%s) -> %s",
					owner.getId(), StringEx.strDef(reason, ""), getStatusForLog()));
			UserViewCacheContainer.doOneUserChanged(owner, false);
			notifyUserStatusChanged(owner);
		}

		private void parse(String statusStr) {
			offline = offlineAll = away = na = dnd = false;
			idleFrom = dndFrom = 0;
			deviceKind = DEVICE_UNKNOWN;
			if (statusStr == null) return;

			boolean mobile = false;
			boolean anyPresence = false;
			for (String item : statusStr.split(";")) {
				String token = item.trim().toLowerCase();
				if (token.length() == 0) continue;
				int eq = token.indexOf('=');
				if (eq > 0) {
					String key = token.substring(0, eq);
					String value = token.substring(eq + 1);
					if (key.equals("idlefd")) idleFrom = StringEx.strToLong(value, 0L);
					else if (key.equals("d")) dndFrom = StringEx.strToLong(value, 0L);
					continue;
				}
				if (token.equals(NClient.STATUS_OFFLINE_ALL_AS_STR)) { offlineAll = true; anyPresence = true; }
				else if (token.equals(NClient.STATUS_OFFLINE_AS_STR)) { offline = true; anyPresence = true; }
				else if (token.equals(NClient.STATUS_AWAY_AS_STR)) { away = true; anyPresence = true; }
				else if (token.equals(NClient.STATUS_NA_AS_STR)) { na = true; anyPresence = true; }
				else if (token.equals(NClient.STATUS_DND_AS_STR)) { dnd = true; anyPresence = true; }
				else if (token.equals(NClient.STATUS_ONLINE_AS_STR)) { anyPresence = true; }
				else if (token.equals("mobile")) mobile = true;
			}
			// пустой статус (без признаков присутствия) - пользователь не в сети
			if (!anyPresence) offline = true;
			if (offlineAll) offline = true;
			if (offline) {
				away = na = dnd = false;
				deviceKind = DEVICE_UNKNOWN;
			} else {
				deviceKind = mobile ? DEVICE_MOBILE : DEVICE_DESKTOP;
			}
		}

		public synchronized boolean isUnknown() {
			return strStatus == null;
		}

		public synchronized boolean isOffline() {
			return strStatus != null && offline;
		}

		public synchronized boolean isOnlineAny() {
			return strStatus != null && !offline;
		}

		public synchronized boolean isDesktop() {
			return strStatus != null && deviceKind == DEVICE_DESKTOP;
		}

		public synchronized boolean isDnd() {
			return strStatus != null && dnd;
		}

		/** Отошел/неактивен: такие статусы выставляются клиентом сами по простою. */
		public synchronized boolean isStatusAutoAway() {
			return strStatus != null && !offline && (away || na);
		}

		public synchronized boolean hasAutoStatus() {
			return strStatus != null && !offline && (away || na || idleFrom > 0);
		}

		public synchronized boolean isOnlineOrDnd() {
			return strStatus != null && !offline && (dnd || !(away || na));
		}

		public synchronized int getStatusDate() {
			return statusDate;
		}

		public synchronized String getStrStatus() {
			return strStatus;
		}

		/** Ключ статуса для OnlineStatusRecord; неизвестный статус дает "unknown". */
		public synchronized String getStatusKey() {
			if (strStatus == null) return "unknown";
			if (offlineAll) return NClient.STATUS_OFFLINE_ALL_AS_STR;
			if (offline) return NClient.STATUS_OFFLINE_AS_STR;
			if (na) return NClient.STATUS_NA_AS_STR;
			if (away) return NClient.STATUS_AWAY_AS_STR;
			if (dnd) return NClient.STATUS_DND_AS_STR;
			return NClient.STATUS_ONLINE_AS_STR;
		}

		/** Момент, от которого отсчитывается текущий статус. */
		public synchronized int getStatusFromDate() {
			long from = 0;
			if (!offline && (away || na)) from = idleFrom;
			else if (!offline && dnd) from = dndFrom;
			if (from <= 0 || from > Integer.MAX_VALUE) from = statusDate;
			return (int) from;
		}

		public synchronized String getStatusForLog() {
			return String.format("\"%s\" date=%d key=%s device=%d", StringEx.strDef(strStatus, "(null)"),
					statusDate, getStatusKey(), deviceKind);
		}
	}

	///////////////////////////////////////
	// STATIC METHODS
	///////////////////////////////////////

	/** Новый сеанс: все наборы и счетчики пользователей очищаются. */
	public static void reinit() {
		synchronized (notificationCountNewMessages) {
			notificationCountNewMessages.clear();
		}
		synchronized (notificationNewMessageLastTimes) {
			notificationNewMessageLastTimes.clear();
		}
		newMessagesTotalCount = 0;
		usersWithNewMessagesTotalCount = 0;
		synchronized (usersWithDrafts) {
			usersWithDrafts.clear();
		}
		synchronized (usersWithMessagesUnreadByMe) {
			usersWithMessagesUnreadByMe.clear();
		}
		synchronized (otherUsersNotReadNotReceivedMyMsgs) {
			otherUsersNotReadNotReceivedMyMsgs.clear();
		}
		synchronized (usersWhoseStatusNeedToRequest) {
			usersWhoseStatusNeedToRequest.clear();
		}
		partners = new HashSet<Element>();
		synchronized (usersSubgroups) {
			usersSubgroups.clear();
		}
		synchronized (usersStandardSections) {
			usersStandardSections.clear();
		}
		synchronized (usersInnerOrgSections) {
			usersInnerOrgSections.clear();
		}
		synchronized (usersInnerOrgs) {
			usersInnerOrgs.clear();
		}
		synchronized (typingUsers) {
			typingUsers.clear();
		}
		OneThread.removeTask(typingTimeoutRunnable);
		synchronized (statusUpdateLock) {
			statusUpdateLevel = 0;
			statusChangedDuringUpdate = new HashSet<User>();
		}
	}

	/** Начало пачки изменений статусов: уведомления копятся до endStatusUpdate. */
	public static void beginStatusUpdate() {
		synchronized (statusUpdateLock) {
			statusUpdateLevel++;
		}
	}

	public static void endStatusUpdate() {
		HashSet<User> changed = null;
		synchronized (statusUpdateLock) {
			if (statusUpdateLevel > 0) statusUpdateLevel--;
			if (statusUpdateLevel == 0 && statusChangedDuringUpdate.size() > 0) {
				changed = statusChangedDuringUpdate;
				statusChangedDuringUpdate = new HashSet<User>();
			}
		}
		if (changed != null) {
			RVSLog.logInfo(TAG, String.format("endStatusUpdate changed=%d", changed.size()));
			RVSHandler.post(RVSHandler.RM_USER_STATUS_CHANGED, 0, changed.size(), changed);
		}
	}

	private static void notifyUserStatusChanged(User user) {
		if (user == null) return;
		synchronized (statusUpdateLock) {
			if (statusUpdateLevel > 0) {
				statusChangedDuringUpdate.add(user);
				return;
			}
		}
		RVSHandler.post(RVSHandler.RM_USER_STATUS_CHANGED, 0, 1, user);
	}

	private static void notifyUsersChanged(Collection<Integer> userIds) {
		if (userIds == null || userIds.size() == 0) return;
		HashSet<User> users = new HashSet<User>();
		for (Integer userId : userIds) {
			if (userId == null || userId <= 0) continue;
			Element el = Container.ensureElementByID(userId, 2);
			if (el instanceof User) users.add((User) el);
		}
		if (users.size() == 0) return;
		if (users.size() == 1) notifyUserStatusChanged(users.iterator().next());
		else {
			synchronized (statusUpdateLock) {
				if (statusUpdateLevel > 0) {
					statusChangedDuringUpdate.addAll(users);
					return;
				}
			}
			RVSHandler.post(RVSHandler.RM_USER_STATUS_CHANGED, 0, users.size(), users);
		}
	}

	/** Снимает признаки набора, время которых вышло, и планирует себя на ближайший оставшийся. */
	private static final Runnable typingTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			long nearest = 0;
			HashSet<Integer> expired = new HashSet<Integer>();
			synchronized (typingUsers) {
				for (Iterator<Map.Entry<Integer, Long>> it = typingUsers.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<Integer, Long> e = it.next();
					long until = NConst.safeLong(e.getValue(), 0L);
					if (until <= now) {
						expired.add(e.getKey());
						it.remove();
					} else if (nearest == 0 || until < nearest) {
						nearest = until;
					}
				}
			}
			if (nearest > 0) OneThread.addTaskPostpone(this, (int) Math.max(100, nearest - now));
			notifyUsersChanged(expired);
		}
	};

	/** Выставляет или снимает признак "пользователь печатает". */
	public static void setTypingForUser(int userId, boolean typing) {
		if (userId <= 0) return;
		boolean changed;
		synchronized (typingUsers) {
			if (typing) {
				changed = !typingUsers.containsKey(userId);
				typingUsers.put(userId, System.currentTimeMillis() + TYPING_TIMEOUT_MS);
			} else {
				changed = typingUsers.remove(userId) != null;
			}
		}
		// уже запланированная проверка приходится на более раннее истечение и сама перепланируется
		if (typing && !OneThread.containsTask(typingTimeoutRunnable))
			OneThread.addTaskPostpone(typingTimeoutRunnable, TYPING_TIMEOUT_MS);
		if (changed) {
			HashSet<Integer> ids = new HashSet<Integer>();
			ids.add(userId);
			notifyUsersChanged(ids);
		}
	}

	/** Уведомление от сервера: собеседник начал (true) или закончил (false) набор. */
	public static void rcvTypingInfo(int userId, boolean typing) {
		RVSLog.logVerbose(TAG, String.format("rcvTypingInfo user=%d typing=%s", userId, String.valueOf(typing)));
		setTypingForUser(userId, typing);
	}

	/** От этих пользователей пришли сообщения - они больше не печатают. */
	public static void cancelTyping(HashSet<Integer> senders) {
		if (senders == null || senders.size() == 0) return;
		HashSet<Integer> changed = new HashSet<Integer>();
		synchronized (typingUsers) {
			for (Integer sender : senders) {
				if (sender != null && typingUsers.remove(sender) != null) changed.add(sender);
			}
		}
		notifyUsersChanged(changed);
	}

	/** Картинка статуса для пользователя, уволенного (удаленного) из организации. */
	public static String getUserDeletedFromStatusResourceString() {
		return "$user_image;@drawable;vmg_linestatus_offline;vmg_no*scale=1.5f*ALIGN=BR";
	}

	///////////////////////////////////////
	// CONTENT
	///////////////////////////////////////

	@Override
	public void setContent(String name, HashMap<String, String> values, int state) {
		super.setContent(name, values, state);
		if (values == null) values = new HashMap<String, String>();

		// ФИО из имени элемента: "Фамилия Имя Отчество"
		String fullName = StringEx.strDef(name, "").trim();
		fio = fullName;
		String[] parts = fullName.split("\\s+");
		lastName = parts.length > 0 ? parts[0] : "";
		firstName = parts.length > 1 ? parts[1] : "";

		String gender = values.get(TAG_GENDER);
		if (gender != null) setGenderFromString(gender);

		mainOrgId = StringEx.strToInt(StringEx.strDef(values.get(TAG_MAIN_ORG_ID), "").trim(), 0);
		mainCommunityId = StringEx.strToInt(StringEx.strDef(values.get(TAG_MAIN_COMMUNITY_ID), "").trim(), 0);

		putUserSet(usersSubgroups, getElementsFromCommaIds(values.get(TAG_SUBGROUPS), 1));
		putUserSet(usersStandardSections, getElementsFromCommaIds(values.get(TAG_OTHER_COMMUNITIES), 4));

		// разделы по всем внутренним организациям пользователя: section_list_<cat>_<id>
		HashSet<Element> innerOrgs = new HashSet<Element>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			String key = e.getKey();
			if (key == null || !key.startsWith(TAG_SECTION_LIST_PREFIX)) continue;
			StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(key.substring(TAG_SECTION_LIST_PREFIX.length()));
			int catId = sp.cutIntBefore('_', -1);
			int elId = StringEx.strToInt(sp.getCurrContent(), -1);
			if (catId > 0 && elId > 0) innerOrgs.add(Container.ensureElementByID(elId, catId));
		}
		putUserSet(usersInnerOrgs, innerOrgs);

		mainSection = null;
		HashSet<Element> sections = null;
		if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {
			String orgTag = getCurrentOrgInfoForTag();
			String sectionList = orgTag.length() > 0 ? values.get(TAG_SECTION_LIST_PREFIX + orgTag) : null;
			if (sectionList != null) {
				ArrayList<Element> ordered = new ArrayList<Element>();
				Container.ensureElementsFillFromStr(ordered, sectionList, 4);
				sections = new HashSet<Element>(ordered);
				if (ordered.size() > 0) mainSection = ordered.get(0);
			}
		}
		putUserSet(usersInnerOrgSections, sections);
	}

	private static String getCurrentOrgInfoForTag() {
		try {
			return StringEx.strDef(MarketAppInfo.isRVSCenterOneOrg() ? NClient.getCurrentUserInnerOrgInfoForTag()
					: NClient.getCurrentUserRootElementInfoForTag(), "");
		} catch (Exception e) {
			RVSLog.logExceptStackTrace(e);
			return "";
		}
	}

	private static HashSet<Element> getElementsFromCommaIds(String ids, int catalogId) {
		if (StringEx.strIsEmpty(ids)) return null;
		HashSet<Element> result = new HashSet<Element>();
		for (String part : ids.split(",")) {
			int elId = StringEx.strToInt(part.trim(), -1);
			if (elId > 0) result.add(Container.ensureElementByID(elId, catalogId));
		}
		return result;
	}

	private void putUserSet(HashMap<Element, HashSet<Element>> map, HashSet<Element> set) {
		synchronized (map) {
			if (set == null || set.size() == 0) map.remove(this);
			else map.put(this, set);
		}
	}

	///////////////////////////////////////
	// ORGANISATIONS, CONTACTS
	///////////////////////////////////////

	/** Основная организация: gr_id, иначе родитель из каталога 1, иначе defOrg. */
	public Element getMainOrg() {
		if (mainOrgId > 0) return Container.ensureElementByID(mainOrgId, 1);
		Element main = getMainParent();
		if (main != null && main.getCatId() == 1) return main;
		for (Element parent : new ArrayList<Element>(getParents())) {
			if (parent != null && parent.getCatId() == 1) return parent;
		}
		return defOrg;
	}

	public Element getMainCommunity() {
		if (mainCommunityId > 0) return Container.ensureElementByID(mainCommunityId, 4);
		return null;
	}

	public boolean isUserFired() {
		HashSet<Element> fired = MarketAppInfo.isRVSCenterOneOrg() ? InnerOrgElement.innerOrgFiredUsers
				: RootAppElement.rootAppInnerFiredUsers;
		if (fired == null) return false;
		synchronized (fired) {
			return fired.contains(this);
		}
	}

	/** Группа контакт-листа (каталог -1), в которой состоит пользователь, или null. */
	public Element getUserContactGroup() {
		Element main = getMainParent();
		if (isVisibleContactGroup(main)) return main;
		for (Element parent : new ArrayList<Element>(getParents())) {
			if (isVisibleContactGroup(parent)) return parent;
		}
		return null;
	}

	private static boolean isVisibleContactGroup(Element group) {
		return group != null && group.getCatId() == -1 && group.getId() != 0 && !group.isDeleted();
	}

	public boolean isUserInContactList() {
		return getUserContactGroup() != null;
	}

	/** Должность в организации orgInfoTag ("<cat>_<id>") из user_post_caption_<orgInfoTag>. */
	public String getUserPositionIfAvailable(String orgInfoTag) {
		if (StringEx.strIsEmpty(orgInfoTag)) return null;
		String position = getTagValueFromContent(TAG_USER_POST_CAPTION_PREFIX + orgInfoTag, null);
		if (position == null || position.trim().length() == 0) return null;
		return position.trim();
	}

	public boolean isFemale() {
		return female;
	}

	public void setGenderFromString(String genderVal) {
		if (genderVal == null) return;
		female = genderVal.trim().toLowerCase().equals("female");
	}

	///////////////////////////////////////
	// MESSAGES
	///////////////////////////////////////

	@Override
	public int getNotificationCountByType(int type) {
		if (type == 1) {
			synchronized (notificationCountNewMessages) {
				return NConst.safeInt(notificationCountNewMessages.get(this), 0);
			}
		}
		return super.getNotificationCountByType(type);
	}

	@Override
	public long getNotificationLastTimeByType(int type) {
		if (type == 1) {
			synchronized (notificationNewMessageLastTimes) {
				return NConst.safeLong(notificationNewMessageLastTimes.get(this), 0L);
			}
		}
		return super.getNotificationLastTimeByType(type);
	}

	public boolean hasDraft() {
		synchronized (usersWithDrafts) {
			return usersWithDrafts.contains(getId());
		}
	}

	/** Все сообщения пользователя прочитаны мной. */
	public void dropUnreadMsgsByMe() {
		boolean removed;
		synchronized (usersWithMessagesUnreadByMe) {
			removed = usersWithMessagesUnreadByMe.remove(getId());
		}
		if (removed) {
			UserViewCacheContainer.doOneUserChanged(this, false);
			notifyUserStatusChanged(this);
		}
	}

	public boolean isTyping() {
		synchronized (typingUsers) {
			Long until = typingUsers.get(getId());
			return until != null && until > System.currentTimeMillis();
		}
	}

	///////////////////////////////////////
	// STATUS
	///////////////////////////////////////

	public boolean isOnline() {
		return status != null && status.isOnlineAny();
	}

	public boolean isAutoStatus() {
		return status != null && status.hasAutoStatus();
	}

	/** Неизвестный статус ставится в очередь на запрос у сервера. */
	private void requestStatusIfUnknown() {
		if (status != null && !status.isUnknown()) return;
		synchronized (usersWhoseStatusNeedToRequest) {
			usersWhoseStatusNeedToRequest.add(this);
		}
		if (!OneThread.containsTask(MainSubscr.runActualizeLineStatusesOfOtherUsers))
			OneThread.addTaskPostpone(MainSubscr.runActualizeLineStatusesOfOtherUsers, STATUS_REQUEST_DELAY_MS);
	}

	/** Картинка статуса: присутствие, непрочитанные сообщения, флаг и напоминание отметок. */
	public StringBuilder getStatusAsResourceString() {
		requestStatusIfUnknown();
		String key = status != null ? status.getStatusKey() : "unknown";
		StringBuilder result = new StringBuilder(OnlineStatusRecord.getStatusResValue(key, false));

		boolean unreadByMe = getNotificationCountByType(1) > 0;
		if (!unreadByMe) {
			synchronized (usersWithMessagesUnreadByMe) {
				unreadByMe = usersWithMessagesUnreadByMe.contains(getId());
			}
		}
		if (unreadByMe) {
			result.append(";vmg_new_message*scale=2*ALIGN=TR");
		} else {
			Integer myMsgsStatus;
			synchronized (otherUsersNotReadNotReceivedMyMsgs) {
				myMsgsStatus = otherUsersNotReadNotReceivedMyMsgs.get(getId());
			}
			// как в MessageItemClass: статус N рисуется картинкой vmg_stasuses<N+1>
			if (myMsgsStatus != null && myMsgsStatus >= 0 && myMsgsStatus < 4)
				result.append(String.format(";vmg_stasuses%d*scale=2*ALIGN=TR", myMsgsStatus + 1));
		}

		String marksPrefix = "$user_image;@drawable;vmg_empty;";
		String marks = getMarkStatusAsString().toString();
		if (marks.startsWith(marksPrefix) && marks.length() > marksPrefix.length())
			result.append(marks.substring(marksPrefix.length()));
		return result;
	}

	public String getStatusForLog() {
		return status != null ? status.getStatusForLog() : "(no status)";
	}

	/** "<status>строка статуса</status><date>дата</date>" для сверки ожидаемого статуса. */
	public String getUserFullStatusAndChangeDateString() {
		StringBuilder result = new StringBuilder();
		SimpleXML.appendTagValue(result, "status", status != null ? StringEx.strDef(status.getStrStatus(), "") : "");
		SimpleXML.appendTagValue(result, "date", status != null ? status.getStatusDate() : 0);
		return result.toString();
	}

	/**
	 * Текст статуса под именем: подпись статуса, а для автоматических (отошел/неактивен) еще и
	 * сколько времени он длится; дата - от которой считается это время.
	 */
	public ExStatusInfo getUserExStatus() {
		if (status == null || status.isUnknown()) {
			requestStatusIfUnknown();
			return new ExStatusInfo("", 0);
		}
		String caption = OnlineStatusRecord.getStatusCaptionValue(status.getStatusKey(), isFemale());
		int fromDate = status.getStatusFromDate();
		if (status.isStatusAutoAway() && fromDate > 0) {
			long elapsed = System.currentTimeMillis() / 1000 - fromDate;
			if (elapsed >= 60) {
				caption = caption + " " + StringEx.getSecondsAsText((int) (elapsed - elapsed % 60));
			}
		}
		return new ExStatusInfo(caption, fromDate);
	}

	public boolean ExStatusExists() {
		return exStatus != null && exStatus.exists();
	}

	public boolean hasLiveMsg() {
		return ExStatusExists();
	}

	/** Содержимое "живого" статуса (SEROBJ тип 2); null или пустая строка его убирают. */
	public void setLiveStatus(String content) {
		LiveStatus newStatus = new LiveStatus();
		if (content != null && content.trim().length() > 0) {
			newStatus.liveMsgText = content.trim();
			newStatus.liveMsgDate = DB.getOneInt(Tables.SEROBJ.getLastRcvDate(2, getId()), 0);
		}
		LiveStatus old = exStatus;
		boolean changed = old == null
				|| !StringEx.stringsEqual(old.liveMsgText, newStatus.liveMsgText)
				|| old.liveMsgDate != newStatus.liveMsgDate;
		exStatus = newStatus;
		if (changed) notifyUserStatusChanged(this);
	}
}
