/*
 * Shows the user's contacts as an expandable list of groups with their users, plus two tappable
 * panels that count expired mark reminders and important unread notifications. Group data is
 * reloaded from a ContactsCache into ourUserGroups, the list handed to the adapter. Refreshes come
 * from lifecycle callbacks and from RVSHandler messages routed to handleMessage, which either
 * rebuild the groups through initCatalogs or only redraw through repaintAll. Popup menus on users
 * and groups start server jobs via ContactList, whose completions return as RM_NJOB_DONE messages
 * matched against static soft references. The expanded state of groups is saved to an options
 * section on pause and stop and reapplied on start and resume.
 */
package ru.talvovan.saharprom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.ContactsCache;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.ContactlistExpandableListAdapter;
import ru.talvovan.saharprom.listadapters.CountAnimationContainer;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.BBCode;
import ru.talvovan.saharprom.ustr.TalvovanNotificationParser;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AddToContactsDialog;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.BlacklistComplaintController;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.DialogUtils;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.MoveInListActionHelper;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RenameContactGroupPopup;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * Handler.Callback lets the fragment receive the app-wide messages dispatched to handleMessage;
 * View.OnClickListener serves the debug button looked up in the layout.
 */
public class ContactListActivity extends BaseFragment
								 implements Handler.Callback, View.OnClickListener
{

	/**
	 * The same instance goes to the adapter at construction and is only cleared and refilled in
	 * place in the shown code, never reassigned; initCatalogsTask also locks on this object while
	 * swapping its contents.
	 */
	private ArrayList<Element> ourUserGroups = new ArrayList<>();
	private ExpandableListView elvContacts;
	private LinearLayout preloaderLayout;
	private ImageView preloaderImgView;

	private ContactlistExpandableListAdapter contactsAdapter;
	/**
	 * The latest job of each kind is held statically and only softly, so it is shared by all
	 * fragment instances and may be collected; handleMessage compares finished jobs against these
	 * references, and a collected reference simply stops matching.
	 */
	private static SoftReference<NJobOnlineSend> moveContactJob = null;//интерфейс для добавления в группу пользователей
	private static SoftReference<NJobOnlineSend> removeContactJob = null;//интерфейс для удаления из группы пользователя

	private static SoftReference<NJobOnlineSend> moveContactGroupInListJob = null;//для перемещения групп контактов
	private static SoftReference<NJobOnlineSend> removeContactGroupJob = null;//для удаления групп контактов

	private static SoftReference<NJobOnlineSend> renameContactGroupJob = null;//для переименования групп контактов (старый метод)

	/**
	 * This section and the key below store whether offline contacts are hidden; they are read in
	 * initAllViews and flipped by the menu item and by changeOfflineContactsVisibility.
	 */
	public static final String CONTACT_LIST_SETTINGS_INI_SECTION = "contact_list_settings";

	public static final String HIDE_OFFLINE_CONTACTS_TAG = "hide_offline_contacts";

	/**
	 * Section and key for the expansion string written by storeGroupsExpanded and parsed by
	 * restoreGroupsExpanded.
	 */
	public static final String INI_SECTION_CONTACTS = "ini_section_contacts";
	public static final String INI_EXPANDED_GROUPS_VALUE = "ini_expanded_groups_value";
	/**
	 * Tags put on the count animation containers of the two panels.
	 */
	public static final String ALARMS_NOTIFICATIONS_ICON_TAG = "CLA.ALARMS_NOTIFICATIONS_ICON_TAG";
	public static final String TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
	public static final String LIST_VIEW_ANIMATION_NEW_MSGS_COUNT = "list_view_animation_new_msgs_count";

	private String tabName;
	/**
	 * Guards initAllViews so the views are wired once per inflated layout; onCreateView resets it
	 * before a fresh inflation.
	 */
	private boolean viewsReady = false;

	/**
	 * Serializes every group except index 0 as |id=true| or |id=false| in list order, e.g. group 5
	 * expanded and group 7 collapsed give |5=true||7=false|. With no list or adapter the string
	 * stays empty, and that empty string is still written over whatever was saved.
	 */
	private void storeGroupsExpanded() {
		StringBuilder sb = new StringBuilder();
		//сохраним развертку групп в переменную
		if (elvContacts != null && contactsAdapter != null) {
			int cnt = contactsAdapter.getGroupCount();
			Element curGr;
			int groupID;
			//группы с id = -1000 не сохраняем, это не настоящие группы
			for (int i=1; i<cnt; i++) {
				curGr = (Element)contactsAdapter.getGroup(i);
				if (curGr != null) {
					groupID = curGr.getId();
					if (groupID != -1000) {
						sb.append(String.format("|%d=%s|", groupID, String.valueOf(elvContacts.isGroupExpanded(i))));
					}
				}
			}
		}
		String tmp = sb.toString();
		RVS.logForDevelopment("CLA", "store:expand>" + tmp);
		//положим контент в ини с перезаписью сразу в файл
		GlobalOptionsController.storeOptionStringValue(INI_SECTION_CONTACTS, INI_EXPANDED_GROUPS_VALUE, tmp, true);
	}

	/**
	 * Creates the cache on first use, asks it to reload, and copies its groups into ourUserGroups
	 * on the calling thread; the caller must notify the adapter afterwards, as initCatalogs does.
	 */
	private void invalidateContactsCache(final String contextInfo) {
		RVS.logForDevelopment("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringEx.strDef(contextInfo, "(null)")));
		if (contactsCacheInfo == null) {
			contactsCacheInfo = new ContactsCache();
		}
		contactsCacheInfo.reloadContacts("CLA.invalidateContactsCache>" + StringEx.strDef(contextInfo, "(null)"));
		ourUserGroups.clear();
		ourUserGroups.addAll(contactsCacheInfo.getContactGroups());
	}

	/**
	 * Only an explicit false entry collapses a group; ids missing from the string, including
	 * groups added since the last save, come up expanded. The surrounding pipes stop ids from
	 * matching by suffix: with |17=false| stored, group 7 looks for |7=false|, finds nothing and
	 * stays expanded.
	 */
	private void restoreGroupsExpanded() {
		String tmp = GlobalOptionsController.getOptionStringValue(INI_SECTION_CONTACTS, INI_EXPANDED_GROUPS_VALUE, "", true);
		RVS.logForDevelopment("CLA", "restore:expand>" + tmp);
		//информация в формате |id_группы=развернута|, свернутыми считаются только группы с явным false
		elvContacts.expandGroup(0);//первая группа не сохраняется, ее всегда разворачиваем
		if (elvContacts != null && contactsAdapter != null) {
			int cnt = contactsAdapter.getGroupCount();
			Element curGr;
			int groupID;
			RVS.logForDevelopment("CLA", "restore:expand>count=" + cnt);
			for (int i=0; i<cnt; i++) {
				curGr = (Element)contactsAdapter.getGroup(i);
				if (curGr != null) {
					groupID = curGr.getId();
					if (groupID != -1000) {
						// When nothing was saved the default is the empty string, no entry can
						// match, and every group is expanded.
						boolean exists_expand = !(tmp.length() > 0 && tmp.contains(String.format("|%d=%s|", groupID, String.valueOf(false))));
						if (exists_expand) {
							RVS.logForDevelopment("CLA", "restore:expand>group_" + i);
							elvContacts.expandGroup(i);
						} else {
							RVS.logForDevelopment("CLA", "restore:collapse>group_" + i);
							elvContacts.collapseGroup(i);
						}
					}
				}
			}
		} else {
			RVS.logForDevelopment("CLA", "restore:!!!no lv or adapter");
		}
	}

	/**
	 * A group counts as hidden when it is null, marked deleted, has id 0 or has no children; e.g.
	 * a live group with id 4 and three users is kept, while the same group emptied to zero users
	 * is hidden.
	 */
	private boolean groupMustBeHidden(Element gr){
		if (gr == null){
			return true;//скрываем отсутствующие группы
		}

		return gr.isDeleted() ||
			   gr.getId() == 0 ||
			   gr.getChildCount() == 0;
	}


	private RelativeLayout alarmCountAnimationLayout;
	private TextView alarmCountTextView;
	private LinearLayout alarmPanel;
	private TextView alarmCaptionText;
	private ImageView alarmImg;

	private RelativeLayout talvovanImportantNotificationsCountAnimationLayout;
	private TextView talvovanImportantNotificationsCountTextView;
	private LinearLayout talvovanImportantNotificationsPanel;
	private TextView talvovanImportantNotificationsText;
	private ImageView talvovanImportantNotificationsImg;

	private CountAnimationContainer alarmCountContainer;
	private CountAnimationContainer talvovanImportantNotificationsCountContainer;

	/**
	 * Rebuilds groups on the current thread and, when forRefresh is set, posts a UI step that
	 * redraws, reapplies saved expansion and returns the list to the same scroll point. That point
	 * is the first visible flat position plus the top child's offset minus list padding: a child
	 * at top -20 with padding 8 gives -28, so setSelectionFromTop(pos, -28) shows the row partly
	 * scrolled off as before.
	 */
	private void initCatalogs(final boolean forRefresh, final String contextInfo){
		int prevScrollY = 0;
		int prevItemPos = -1;
		View topChild = null;
		if (elvContacts != null) {
			//получим view первого(верхнего) видимого в списке элемента
			topChild = elvContacts.getChildAt(0);
			//высчитываем позицию верхнего видимого элемента
			if (topChild != null) {
				prevItemPos = elvContacts.getFirstVisiblePosition();
				prevScrollY = topChild.getTop() - elvContacts.getPaddingTop();
			}
		}
		// Without an adapter nothing is reloaded; that is the case on the first call from
		// initAllViews, which builds the cache itself right after and only then creates the
		// adapter.
		if (contactsAdapter != null) {
			//контакты есть, сформируем видимые группы и elements для отображения
			invalidateContactsCache("CLA.initCatalogs>" + StringEx.strDef(contextInfo, "(null)"));
			contactsAdapter.notifyDataSetChanged();
		}
		if (forRefresh) {
			final int prevPos = prevItemPos;
			final int freezeScrollY = prevScrollY;
			// Redraw and expansion restore are deferred through safeRunOnUiThread, so they follow
			// the data swap above and run on the UI thread whichever thread called initCatalogs.
			BaseActivity.safeRunOnUiThread(this, new Runnable() {
				@Override
				public void run() {
					if (contactsAdapter != null) {
						contactsAdapter.notifyDataSetChanged();
						// Saved state is keyed by group id, so reapplying it after the redraw maps
						// it onto the groups' current indexes.
						restoreGroupsExpanded();
					}
					if (prevPos >= 0 && elvContacts != null) {
						//восстанавливаем позицию, на которой остановились
						elvContacts.setSelectionFromTop(prevPos, freezeScrollY);
					}
				}
			});
		}
	}

	/**
	 * Created on demand by invalidateContactsCache and reused for later reloads.
	 */
	private ContactsCache contactsCacheInfo;

    /**
     * The options menu is enabled so onOptionsItemSelected receives the hide-offline toggle.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Builds the whole screen once: reads the tab name, fills the group list, creates the adapter
	 * with five listeners (user menu, group menu, user long press, open messages, open user info),
	 * binds the list, then prepares the preloader and both panels hidden. A null view returns
	 * before viewsReady is set, so a later call with the inflated layout still performs the setup.
	 */
	public void initAllViews(View totalView, Bundle bundle) {
		if (viewsReady) return;
		if (totalView == null)return;//если рано вызываем то выходим в ожидании нормального вызова
		//вытащить строковое имя закладки
		Bundle argsBundle = getStartArguments(bundle);
		if (argsBundle != null) {
			tabName = BundleIntentUtils.getParamFromBundle(argsBundle, "tab_name", "");
		}
		initCatalogs(false, "CLA.onCreateView");

		//строим элементы групп и контактов
		invalidateContactsCache("CLA.onCreateView");

		//создадим адаптер
		contactsAdapter = new ContactlistExpandableListAdapter((BaseActivity) getActivity(), ourUserGroups,
				//создаем листенер для вызова локального меню для пользователей
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// User rows carry a tag of the form userId;groupId;, e.g. 42;5; yields
						// user 42 in group 5; a missing part reads as -1, and a user id below 0
						// returns before any menu is built.
						if (v!=null && v.getTag()!=null){
                            //вытаскиваем идишник пользователя и группы из тэга
                            String tmp = v.getTag().toString();
                            StringEx.SimpleParse2 sepTmp = new StringEx.SimpleParse2(tmp);
							final int userId = sepTmp.cutIntBefore(";", -1);
							final int groupId = sepTmp.cutIntBefore(";", -1);
							if (userId < 0) return;
                            //получаем элементы пользователя и группы
                            final Element userElement = Container.ensureElementByID(userId, 2);
                            // Both elements are looked up or created by id; when the tag lacks a
                            // group part the group lookup uses -1.
                            final Element groupElement = Container.ensureElementByID(groupId, -1);
                            //покажем меню для пользователя и продолжим работу над ним
                            PopupMenu popup = new PopupMenu(getActivity(), v, 3);
                            // Inflate the menu from xml
							popup.getMenuInflater().inflate(R.menu.contactlist_user_menu, popup.getMenu());
							MenuItem messagesWithUser = popup.getMenu().findItem(R.id.action_messages_with_user);
							if (messagesWithUser != null){
								messagesWithUser.setVisible(true);
							}
							MenuItem showUserForum = popup.getMenu().findItem(R.id.action_show_user_forum_from_contacts);
							if (showUserForum != null){
								showUserForum.setVisible(true);
							}
							MenuItem moveUser = popup.getMenu().findItem(R.id.action_move_user_to_contacts_group);
							if (moveUser != null){
								// Moving and removing are offered for other users only, never for
								// the signed-in user's own row.
								moveUser.setVisible(userId != NClient.currentUserID());
							}
                            MenuItem remove = popup.getMenu().findItem(R.id.action_remove_user_from_contacts);
							if (remove != null){
                                remove.setVisible(userId != NClient.currentUserID());
                            }
							MenuItem showUserMarks = popup.getMenu().findItem(R.id.action_show_user_marks_from_contacts);
							if (showUserMarks != null){
								showUserMarks.setVisible(true);
							}
							MenuItem showUserInfo = popup.getMenu().findItem(R.id.action_show_user_info_from_contacts);
							if (showUserInfo != null){
								showUserInfo.setVisible(true);
							}
							MenuItem blacklistUserState = popup.getMenu().findItem(R.id.action_blacklist_user_state);
							if (blacklistUserState != null){
								// A negative result hides the item; 0 shows the add-to-blacklist
								// title and any other value shows the removal title.
								int currUserMenuType = BlacklistComplaintController.canShowBlacklistMenuItemForUser(userElement.getId());
								if (currUserMenuType < 0){
									blacklistUserState.setVisible(false);
								}else{
									//покажем пункт меню и зададим ему правильное отображение
									blacklistUserState.setTitle(currUserMenuType == 0
											? "Добавить в \"черный список\""
											: "Убрать из \"черного списка\"");
									blacklistUserState.setVisible(true);
								}
							}

							//установка размера шрифта для менюшки
							FontController.setTextSizeToMenuItems(popup.getMenu(), getParentBaseActivity());

							// Setup menu item selection
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								// The menu items already present were set up above; every click is
								// reported as handled, including items that fall to the default
								// case.
								public boolean onMenuItemClick(android.view.MenuItem item) {
									//в зависимости от выбранного пункта меню, открываем новое окно или инициируем работу с пользователем
									if (userElement != null) {
										switch (item.getItemId()) {
											case R.id.action_show_user_forum_from_contacts:
												((ContactsMainMenuActivity) getActivity()).showOneForum(userElement.getId(), userElement.getCatId(), true);
												break;
											case R.id.action_show_user_marks_from_contacts:
												((ContactsMainMenuActivity) getActivity()).showUserMarks(userId, true);
												break;
											case R.id.action_messages_with_user:
												((ContactsMainMenuActivity) getActivity()).showMsgsWithUser(userElement.getId(), true);
												break;
											case R.id.action_move_user_to_contacts_group: {
												BaseActivity parentActivity = getParentBaseActivity();
												AddToContactsDialog.showAddToContactsDialog(parentActivity, userElement, groupElement, new AddToContactsDialog.OnAddToGroupListener() {
													@Override
													public void onAddToGroupListener(int result, Element.ContactGroup moveToGroupId, String newGroupName) {
														// Only result 0 from the dialog starts a move, and
														// only while online; an existing target group wins
														// over a new group name, and with neither a group
														// nor a non-empty name no job is started.
														if (result == 0) {
															if (!NClient.getIsOnline()) {
																return;
															}
															NJobOnlineSend tmpJob = null;
															//сюда пришла группа для добавления или имя группы для создания. Создадим новую группу для юзера
															if (moveToGroupId != null) {
																tmpJob = ContactList.uiMoveUser(userElement, groupElement, moveToGroupId, getHandler(), null);
															} else if (newGroupName != null && newGroupName.length() > 0) {//иначе будем создавать группу
																tmpJob = ContactList.uiMoveUser(userElement, groupElement, newGroupName, getHandler(), null);
															}
															if (tmpJob != null) {
																// Keeping the job lets handleMessage recognise its
																// RM_NJOB_DONE later; the next move overwrites the
																// reference, so only the latest move is matched.
																moveContactJob = new SoftReference<NJobOnlineSend>(tmpJob);
															}
														}
													}
												}, 1);

											}
											break;
											case R.id.action_remove_user_from_contacts: {
												//проверяем: находимся ли мы в состоянии онлайн
												if (!NClient.getIsOnline()) {
													return false;
												}
												//запускаем диалог с вопросом
												DialogInfo dlg = new DialogInfo("Контакты", "Удалить пользователя из группы контактов?", 2, -1);
												DialogActivity.showDialogForActivity((BaseActivity) getActivity(), dlg, new DialogInfo.IDialogResult() {
													@Override
													public void onDialogResult(DialogInfo sender, int result) {
														// Removal is sent only for result 2 from the
														// confirmation dialog; other results close it with
														// no effect.
														if (result == 2) {
															NJobOnlineSend tmpJob = ContactList.uiDelUserFromGroup(userElement, groupElement, getHandler(), null);
															if (tmpJob != null) {
																removeContactJob = new SoftReference<NJobOnlineSend>(tmpJob);
															}
														}
													}
												}, false);
											}
											break;
											case R.id.action_show_user_info_from_contacts:
												((ContactsMainMenuActivity) getActivity()).showUserInfo(userId, true);
												break;
											case R.id.action_blacklist_user_state:
												// The blacklist state is read again at click time
												// instead of reusing the value from menu building.
												// Index 0 asks to add, 1 asks to remove, and 2 or
												// anything out of range leaves textMsg null, so no
												// dialog opens; e.g. state 1 gives the removal
												// question with addToBlacklist false.
												int currUserMenuType = BlacklistComplaintController.canShowBlacklistMenuItemForUser(userId);
												//будем добавлять или убирать, и показываем окно
												String textMsg = null;
												boolean blacklistByDefault = true;
												String[] stateStr = new String[]{"Добавить пользователя в \"черный список\"?",
														"Убрать пользователя из \"черного списка\"?",
														null};
												if (currUserMenuType >=0 && currUserMenuType < stateStr.length){
													textMsg = stateStr[currUserMenuType];
													blacklistByDefault = currUserMenuType == 0;
												}
												if (textMsg != null) {
													final boolean addToBlacklist = blacklistByDefault;
													DialogInfo setUserInBlacklist = new DialogInfo("Контакты", textMsg, 2, -3);
													DialogActivity.showDialogForActivity(getParentBaseActivity(), setUserInBlacklist, new DialogInfo.IDialogResult() {
														@Override
														public void onDialogResult(DialogInfo sender, int result) {
															if (result == 2) {
																//надо поставить или убрать в/из чёрный(ого) список(а)
																BlacklistComplaintController.uiAlterUserInBlacklist(userId, addToBlacklist);
															}
														}
													}, false);
												}
												break;

											default:
												break;
										}
									}
									return true;
								}
							});

							popup.show();
						}
					}
				},
				/*слушатель нажатия на клавишу меню для группы*/ new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// The group menu button carries the group Element itself as its tag; views
						// with no tag or another tag type are ignored.
						if (v == null) return;
						final Object tag = v.getTag();
						if (tag == null) return;
						if (!(tag instanceof Element)) return;
						final Element clickedGroup = (Element)tag;

						doOnGroupMenuClick(clickedGroup, v);
					}
				}, new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// A long press on a user opens the public note popup; the boolean tells
						// the view whether the press was consumed, which is false when the user
						// has no note to show.
						int userId = StringEx.getIntValueFromViewTag(v, -1);
						return showLiveMsgPopup(userId);
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == null) return;
						int userId = StringEx.getIntValueFromViewTag(v, -1);
						// Ids of 0 or below, including the -1 default for a missing or non-integer
						// tag, are ignored.
						if (userId > 0) {
							((ContactsMainMenuActivity) getActivity()).showMsgsWithUser(userId, true);
						}
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int userId = StringEx.getIntValueFromViewTag(v, -1);
						if (userId > 0) {
							((ContactsMainMenuActivity) getActivity()).showUserInfo(userId, true);
						}
					}
				},
				false, null, null, this);
		//включен или выключен режим отображения для оффлайн пользователей
		boolean hideOfflineContacts = GlobalOptionsController.getOptionBooleanValue(CONTACT_LIST_SETTINGS_INI_SECTION, HIDE_OFFLINE_CONTACTS_TAG, false, true);
		contactsAdapter.setShowOnlineUsersOnly(hideOfflineContacts);
		//находим расширяемый список и связываем с адаптером
		elvContacts = (ExpandableListView)totalView.findViewById(R.id.contactsListView);
		elvContacts.setGroupIndicator(null);//отключим отображение стрелки (или какого-то там символа :))
		elvContacts.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);//выбрать один объект из списка
		elvContacts.setAdapter(contactsAdapter);
		elvContacts.setDividerHeight(0);

		elvContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Flat positions are converted to packed positions so only group headers react;
				// child rows return false. The group position then indexes ourUserGroups directly,
				// and the menu anchors on the row's menu button view; if the row lacks that view
				// doOnGroupMenuClick returns false.
				long packedPosition = elvContacts.getExpandableListPosition(position);
				int itemType = ExpandableListView.getPackedPositionType(packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				if (itemType != ExpandableListView.PACKED_POSITION_TYPE_GROUP){
					return false;
				}
				if (groupPosition >= 0 && groupPosition < ourUserGroups.size()){
					Element clickedGroup = ourUserGroups.get(groupPosition);
					if (clickedGroup == null){
						return false;
					}
					return doOnGroupMenuClick(clickedGroup, view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout));
				}
				return false;
			}
		});

		// настройка прелоудера
		preloaderLayout = (LinearLayout)totalView.findViewById(R.id.contactListActivityPreloaderLayout);
		preloaderImgView = (ImageView)totalView.findViewById(R.id.contactListActivityPreloaderImageView);
		preloaderLayout.setVisibility(View.GONE);
		// The preloader image is 1.5 times the default image size, truncated to int, e.g. 40 by 40
		// becomes 60 by 60.
		int newWidthValue = (int)(ResImages.getInstance().defWidth * 1.5f);
		int newHeightValue = (int)(ResImages.getInstance().defHeight * 1.5f);
		//создадим лайоут параметр для изображения прелоудера
		preloaderImgView.setLayoutParams(new LinearLayout.LayoutParams(newWidthValue, newHeightValue));
		Drawable preloaderDrawable0 = ResImages.getDrawable("@drawable;vmg_preloader");
		// A mutated copy from the constant state gives the preloader its own drawable, so
		// animating it does not alter other drawables loaded from the same resource.
		Drawable tmpDrawable0 = preloaderDrawable0.getConstantState().newDrawable().mutate();
		OldCompat.setBackground(preloaderImgView, tmpDrawable0);

//настройка будильничка
		alarmPanel = (LinearLayout)totalView.findViewById(R.id.contactlistAlarmsLayout);
		alarmImg = (ImageView)totalView.findViewById(R.id.contactlistAlarmImage);
		alarmCaptionText = (TextView)totalView.findViewById(R.id.contactlistAlarmCaption);
		alarmCountAnimationLayout = (RelativeLayout)totalView.findViewById(R.id.contactlistAlarmAnimationLayout);
		alarmCountTextView = (TextView)totalView.findViewById(R.id.contactlistAlarmAnimationCountText);


		FontController.setDefaultTypefaceToView(alarmCaptionText, getParentBaseActivity());
		alarmCaptionText.setIncludeFontPadding(false);
		// The caption is three quarters of the contact group name size, e.g. 16sp gives 12sp; the
		// same size is reused for the notifications caption below.
		float defaultContactListTextSize = FontAdjustmentRepresentationController.getContactsGroupNameSPSize() * 0.75f;
		FontController.setTextSizeToView(alarmCaptionText, defaultContactListTextSize);

		FontController.setDefaultTypefaceToView(alarmCountTextView, getParentBaseActivity());
		alarmCountTextView.setIncludeFontPadding(false);
		// The counter is five sixths of the message text size, e.g. 18sp gives 15sp.
		float newTextSize = FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5f / 6f;
		FontController.setTextSizeToView(alarmCountTextView, newTextSize);
		FontController.invalidateCenterTextInView(alarmCountTextView, getParentBaseActivity());
		alarmCountTextView.setText("0");

		// The panel starts hidden; invalidateAlarmPanel shows it once expired reminders exist.
		alarmPanel.setVisibility(View.GONE);

//************************************************************************************************
		talvovanImportantNotificationsPanel = (LinearLayout)totalView.findViewById(R.id.contactlistTalvovanNotificationsLayout);
		talvovanImportantNotificationsImg = (ImageView)totalView.findViewById(R.id.contactlistTalvovanNotificationsImage);
		talvovanImportantNotificationsText = (TextView)totalView.findViewById(R.id.contactlistTalvovanNotificationsCaption);
		talvovanImportantNotificationsCountAnimationLayout = (RelativeLayout)totalView.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
		talvovanImportantNotificationsCountTextView = (TextView)totalView.findViewById(R.id.contactlistTalvovanNotificationsCountText);


		FontController.setDefaultTypefaceToView(talvovanImportantNotificationsText, getParentBaseActivity());
		talvovanImportantNotificationsText.setIncludeFontPadding(false);
		FontController.setTextSizeToView(talvovanImportantNotificationsText, defaultContactListTextSize);

		FontController.setDefaultTypefaceToView(talvovanImportantNotificationsCountTextView, getParentBaseActivity());
		talvovanImportantNotificationsCountTextView.setIncludeFontPadding(false);
		newTextSize = FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5f / 6f;
		FontController.setTextSizeToView(talvovanImportantNotificationsCountTextView, newTextSize);
		FontController.invalidateCenterTextInView(talvovanImportantNotificationsCountTextView, getParentBaseActivity());
		talvovanImportantNotificationsCountTextView.setText("0");

		// Hidden until invalidateTalvovanNotificationsPanel finds important unread notifications.
		talvovanImportantNotificationsPanel.setVisibility(View.GONE);
//************************************************************************************************

// для отладки добавляем кнопку "test"
		Button button = (Button) totalView.findViewById(R.id.contactlistButtonTest);
		// The debug button may be absent from the layout, so it is wired only when found.
		if (button != null) {
			button.setOnClickListener(this);
		}

		((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(tabName, "contactListActivity_create");
		// Set only after every view is wired; the early returns above leave it false so setup can
		// run again.
		viewsReady = true;
	}

	/**
	 * Builds and shows the group popup anchored on v and returns true once shown; it returns false
	 * with no menu for a null anchor, the -1000 pseudo group or a group no longer in
	 * ourUserGroups. Move entries follow list index: index 0 never moves, and index 1 can go down
	 * or to the end but not up or to the start, since nothing may pass above index 0.
	 */
	private boolean doOnGroupMenuClick(final Element clickedGroup, View v) {
		if (v == null) return false;
		if (clickedGroup.getId() == -1000) {
			return false;//такую группу вообще трогать нельзя
		}
		final int clickedGroupIndex = ourUserGroups.indexOf(clickedGroup);
		if (clickedGroupIndex < 0){
			return false;
		}
		PopupMenu popup = new PopupMenu(getActivity(), v, 3);
		// Inflate the menu from xml
		popup.getMenuInflater().inflate(R.menu.contactlist_group_menu, popup.getMenu());


		Menu currentMenu = popup.getMenu();

		MenuItem menuItem = currentMenu.findItem(R.id.action_rename_contact_group);
		if (menuItem != null){
			menuItem.setVisible(true);
		}
		menuItem = currentMenu.findItem(R.id.action_add_user_contact_to_group);
		if (menuItem != null){
			menuItem.setVisible(true);
		}
		//будем пытаться перемещать только если группа не boomerang - всегда вверху
		boolean hasMoveOperation = clickedGroupIndex != 0;
		boolean canMoveUp = clickedGroupIndex > 1;//можем перетащить вверх если группа выше boomerang
		boolean canMoveToStart = clickedGroupIndex > 1;//можем перетащить в самый верх если группа не boomerang
		// Down and to-end are delegated to MoveInListActionHelper with the index and list size;
		// e.g. with five groups and index 3, up and to-start are offered and the helper decides
		// the other two.
		boolean canMoveDown = MoveInListActionHelper.canMoveIndexDown(clickedGroupIndex, ourUserGroups.size());
		boolean canMoveToEnd = MoveInListActionHelper.canMoveIndexToEnd(clickedGroupIndex, ourUserGroups.size());
		// The move submenu is shown only when at least one of its four entries applies.
		if (hasMoveOperation) {
			hasMoveOperation = canMoveDown || canMoveUp || canMoveToStart || canMoveToEnd;
		}
		//подменю перемещения групп в списке
		menuItem = currentMenu.findItem(R.id.action_move_contacts_group_in_list);
		if (menuItem != null){
			menuItem.setVisible(hasMoveOperation);
		}
		if (hasMoveOperation) {//только если там есть пункты перемещения
			menuItem = currentMenu.findItem(R.id.action_move_contacts_group_to_start);
			if (menuItem != null) {
				menuItem.setVisible(canMoveToStart);
			}
			menuItem = currentMenu.findItem(R.id.action_move_contacts_group_higher);
			if (menuItem != null) {
				menuItem.setVisible(canMoveUp);
			}
			menuItem = currentMenu.findItem(R.id.action_move_contacts_group_lower);
			if (menuItem != null) {
				menuItem.setVisible(canMoveDown);
			}
			menuItem = currentMenu.findItem(R.id.action_move_contacts_group_to_end);
			if (menuItem != null) {
				menuItem.setVisible(canMoveToEnd);
			}
		}
		//удаление группы контактов
		menuItem = currentMenu.findItem(R.id.action_delete_contacts_group);
		if (menuItem != null){
			menuItem.setVisible(true);
		}
		FontController.setTextSizeToMenuItems(currentMenu, getParentBaseActivity());
		// The flags are copied into finals for the click listener, which checks them again before
		// starting any move job.
		final boolean curCanMoveToStart = canMoveToStart;
		final boolean curCanMoveUp = canMoveUp;
		final boolean curCanMoveDown = canMoveDown;
		final boolean curCanMoveToEnd = canMoveToEnd;
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (clickedGroup != null){
					NJobOnlineSend tmpJob;
					switch (item.getItemId()){
						case R.id.action_add_user_contact_to_group:
							BaseActivity activity = getParentBaseActivity();
							if (activity != null && activity instanceof ContactsMainMenuActivity) {
								((ContactsMainMenuActivity) activity).startUsersCatalogActivity(false, clickedGroup);
							}
							break;
						// Picking the submenu header itself does nothing.
						case R.id.action_move_contacts_group_in_list:
							//пользователь ничего не выбрал?
							break;
						case R.id.action_move_contacts_group_higher:
							if (!curCanMoveUp){
								break;//все равно показалось
							}
							//сделать перемещение в JOB
							tmpJob = ContactList.uiMoveContactsGroupInList(clickedGroup, true, false,
																			getHandler(), null);
							if (tmpJob != null){
								moveContactGroupInListJob = new SoftReference<NJobOnlineSend>(tmpJob);
							}
							break;
						case R.id.action_move_contacts_group_lower:
							if (!curCanMoveDown){
								break;//все равно показалось
							}
							//сделать перемещение в JOB
							tmpJob = ContactList.uiMoveContactsGroupInList(clickedGroup, false, false,
									getHandler(), null);
							if (tmpJob != null){
								moveContactGroupInListJob = new SoftReference<NJobOnlineSend>(tmpJob);
							}
							break;
						case R.id.action_move_contacts_group_to_start:
							if (!curCanMoveToStart){
								break;//все равно показалось
							}
							//сделать перемещение в JOB
							tmpJob = ContactList.uiMoveContactsGroupInList(clickedGroup, true, true,
									getHandler(), null);
							if (tmpJob != null){
								moveContactGroupInListJob = new SoftReference<NJobOnlineSend>(tmpJob);
							}
							break;
						case R.id.action_move_contacts_group_to_end:
							if (!curCanMoveToEnd){
								break;//все равно показалось
							}
							//сделать перемещение в JOB
							tmpJob = ContactList.uiMoveContactsGroupInList(clickedGroup, false, true,
									getHandler(), null);
							if (tmpJob != null){
								moveContactGroupInListJob = new SoftReference<NJobOnlineSend>(tmpJob);
							}
							break;
						case R.id.action_rename_contact_group:
							//показываем диалог переименования группы
							RenameContactGroupPopup.showRenameGroupDialogForActivity(getParentBaseActivity(), clickedGroup, null);
							break;
						case R.id.action_delete_contacts_group:
							//удаляем группу с запросом, отправляем на удаление
							String message = "";
							// The question wording depends on whether the group still holds users;
							// both wordings lead to the same removal job on result 2.
							if (clickedGroup.getChildCount() == 0) {//если группа пуста
								message = "Удалить группу из контактов?";
							} else {
								message = "Удалить группу вместе с пользователями из контактов?";
							}
							DialogInfo dlg2 = new DialogInfo("Контакты", message, 2, -1);
							DialogActivity.showDialogForActivity((BaseActivity)getActivity(), dlg2, new DialogInfo.IDialogResult() {
								@Override
								public void onDialogResult(DialogInfo sender, int result) {
									if (result == 2) {
										//удаление группы контактов
										NJobOnlineSend tmpJob = ContactList.uiRemoveGroupFromContacts(clickedGroup, getHandler(), null);
										if (tmpJob != null){
											removeContactGroupJob = new SoftReference<NJobOnlineSend>(tmpJob);
										}
									}
								}
							}, false);
							break;
					}
				}
				return true;
			}
		});
		popup.show();
		return true;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner logLoadTest call runs first with 0 and its return value is passed to the outer
        // call.
        RVS.logLoadTest("CLA.onActivityCreated<", RVS.logLoadTest("CLA.onActivityCreated>", 0L));
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated view is kept by the base class and returned again on later calls, so only
		// the first inflation resets viewsReady and wires everything; later calls just invalidate
		// the kept view.
		if (getTotalView() == null) {
			View totalView = inflater.inflate(R.layout.activity_contactlist, container, false);
			viewsReady = false;
			setTotalView(totalView);
			initAllViews(totalView, savedInstanceState);
		} else {
			invalidateTotalView();
		}
		return getTotalView();
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public void onClick(View v) {
		//test
		if (v.getId() == R.id.contactlistButtonTest){
			List<Element> elListTest = new ArrayList<>();
			Element newGroup0 = Container.ensureElementByID(0, -1);
			newGroup0.setContent("gr 0 changed", "", 0);
			Element newUser7 = Container.ensureElementByID(7, 2);
			newUser7.setContent("user 7 changed", "", 0);
			elListTest.add(newGroup0);
			elListTest.add(newUser7);
			RVSHandler.post(RVSHandler.RM_USER_STATUS_CHANGED, 0, 2, elListTest);
		}

	}


	/**
	 * Restores expansion before the fragment becomes visible; onResume repeats it after rebuilding
	 * the groups.
	 */
	@Override
	public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(tabName, "contactListActivity_start");
		//восстанавливаем сохраненное значение того что развернуто
		restoreGroupsExpanded();
	}

	/**
	 * Expansion is saved at both pause and stop, so the latest state is kept however the fragment
	 * leaves the screen.
	 */
	@Override
	public void onStop() {
        super.onStop();
		storeGroupsExpanded();
	}

	/**
	 * Resume always rebuilds groups with scroll preservation, restores expansion at once and again
	 * in the posted refresh step, forces a full redraw and refreshes both panels.
	 */
	@Override
	public void onResume() {
        super.onResume();
		initCatalogs(true, "CLA.onResume");
        ((ContactsMainMenuActivity)getActivity()).invalidateTabByFragment(tabName, "contactListActivity_resume");
		//восстанавливаем сохраненное значение того что развернуто
		restoreGroupsExpanded();
		//обновим все
		repaintAll(false, null);
		invalidateAlarmPanel();
		invalidateTalvovanNotificationsPanel();
	}

    @Override
    public void onPause() {
        super.onPause();
		storeGroupsExpanded();
	}

    /**
     * Runs on the UI thread. With forCatalog false it always notifies the adapter; with it true it
     * notifies only when the changed object equals or contains an element in the visible range, so
     * a status change for a user scrolled out of view causes no redraw, and a null changed object
     * never redraws.
     */
    private void repaintAll(final boolean forCatalog, final Object changed){
		BaseActivity.safeRunOnUiThread(this, new Runnable() {
			@Override
			public void run() {
				if (elvContacts != null){
					//получим границы видимых элементов
					int first_visible = elvContacts.getFirstVisiblePosition();
					int last_visible = elvContacts.getLastVisiblePosition();
					boolean repaint = !forCatalog;//без проверки перерисовываем всегда
					if (forCatalog) {//перерисовываем, только если изменился видимый элемент
						for (int i = first_visible; i <= last_visible; i++) {
							Element curr_elem = (Element) elvContacts.getItemAtPosition(i);
							// repaint is overwritten on each row and the loop stops at the first
							// match, so one match anywhere in the range is enough.
							repaint = changed != null && Element.equalOrContains(changed, curr_elem);
							if (repaint) {
								break;
							}
						}
					}
					if (repaint && contactsAdapter != null) {
						contactsAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * The base class gets the message first and consumes what it handles. Only matched job
	 * completions return true here; every other branch, including those that did work, returns
	 * false.
	 */
	@Override
	public boolean handleMessage(Message m) {
		if (super.handleMessage(m)){
			return true;
		}

		switch(m.what) {
			case RVSHandler.RM_CATALOGS_LOADED:
				// The payload must be an int array; the catalog is rebuilt when any entry is -1,
				// e.g. {3,-1} rebuilds and {3,4} does nothing.
				if (m.obj == null  || (m.obj instanceof int[]) == false) return false;
				int[] arr = (int[])m.obj;
				for (int i = 0; i < arr.length; i++) {
					//если такое значение есть то отображаем каталог
					if (arr[i] == -1) {
						initCatalogs(true, "CLA.RM_CATALOGS_LOADED");
						return false;
					}
				}
				break;
			case RVSHandler.RM_CONTACTLIST_CHANGED:
				System.out.println("contactlist changed");

				//при изменении контактов - полное перестроение
				initCatalogs(true, "CLA.RM_CONTACTLIST_CHANGED");
				break;
			case RVSHandler.RM_DOWNLOAD_COMPLETE:
				repaintAll(true, m.obj);
				break;
			case RVSHandler.RM_USER_STATUS_CHANGED:
				System.out.println("RM_USER_STATUS_CHANGED");
				repaintAll(true, m.obj);
				//если объекты есть, апдейтим и отображаем
				if (contactsAdapter != null){
					contactsAdapter.updateUserStatuses(m.obj);
					contactsAdapter.notifyDataSetChanged();
				}
				break;
			case RVSHandler.RM_CATALOG_CHANGED:
				// arg1 picks the reaction: 2 repaints only if a visible element changed, -1 only
				// logs, and any other value repaints unconditionally.
				if (m.arg1 == 2){
					System.out.println("RM_CATALOG_CHANGED " + String.valueOf(m.arg1));
					repaintAll(true, m.obj);
				} else {
					if (m.arg1 == -1) {//если все перезагрузилось
						System.out.println("contacts changed");
					} else {
						repaintAll(false, m.obj);
					}
				}
				break;
			case RVSHandler.RM_MESSAGES_CHANGED:
			// Messages, marks and flags all force a full redraw; only marks also refresh the alarm
			// panel.
			case RVSHandler.RM_MARKS_CHANGED:
			case RVSHandler.RM_FLAGS_CHANGED:
				repaintAll(false, null);
				if (m.what == RVSHandler.RM_MARKS_CHANGED){
					invalidateAlarmPanel();
				}
				break;
			// Reminder changes redraw and refresh the alarm panel, whose count comes from expired
			// mark reminders.
			case RVSHandler.RM_REMINDERS_CHANGED:
				repaintAll(false, null);
				invalidateAlarmPanel();
				break;
			case RVSHandler.RM_ONLINE_OBJECT_CHANGED:
				// Only arg1 values 36 and 37 trigger a repaint; other values are ignored.
				if (m.arg1 == 36 || m.arg1 == 37) {
					repaintAll(false, null);
				}
				break;
			case RVSHandler.RM_NJOB_DONE:
				if (m.obj instanceof NJob){
					// Jobs started with another handler are left to other screens.
					if (((NJob) m.obj).getCallbackHandler() != getHandler()){
						break;
					}
					boolean success = ((NJob) m.obj).errorCode == 0;
					NJob tmpJob = (NJob)m.obj;
					//проверяем, не от нашего ли запроса пришли данные; сообщение показываем только при ошибке
					if (moveContactJob != null && moveContactJob.get() != null && moveContactJob.get().equals(tmpJob)){
						if (!success){
							String status = "";
							if (success){
								status = "перемещен";
							}else{
								status = "не перемещен";
							}
							Toast.makeText(getActivity(), String.format("Контакт %s", status), Toast.LENGTH_SHORT).show();
						}
						return true;
					}else if (removeContactJob != null && removeContactJob.get() != null && removeContactJob.get().equals(tmpJob)){
						if (!success){
							String status = "";
							if (success){
								status = "удален";
							}else{
								status = "не удален";
							}
							Toast.makeText(getActivity(), String.format("Контакт %s", status), Toast.LENGTH_SHORT).show();
						}
						return true;
					}else if (moveContactGroupInListJob != null && moveContactGroupInListJob.get() != null && moveContactGroupInListJob.get().equals(tmpJob)){
						if (!success){
							String status = "";
							if (success){
								status = "перемещена";
							}else{
								status = "не перемещена";
							}
							Toast.makeText(getActivity(), String.format("Группа %s", status), Toast.LENGTH_SHORT).show();
						}
						return true;
					}else if (removeContactGroupJob != null && removeContactGroupJob.get() != null && removeContactGroupJob.get().equals(tmpJob)){
						if (!success){
							String status = "";
							if (success){
								status = "удалена";
							}else{
								status = "не удалена";
							}
							Toast.makeText(getActivity(), String.format("Группа %s", status), Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				}
				break;
//-------------------------------------
			case RVSHandler.RM_UCB_MSG_CHANGED:{
				//ловим бизоновое уведомление
				invalidateTalvovanNotificationsPanel();
			}
			break;
			// Notification changes refresh only the alarm panel, while RM_UCB_MSG_CHANGED above
			// refreshes only the important notifications panel.
			case RVSHandler.RM_NOTIFICATIONS_CHANGED:
				//ловим уведомления об изменении меток
				invalidateAlarmPanel();
				break;

//-------------------------------------
		}
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The checked state means offline contacts are hidden: a click reverses it, applies it to
		// the adapter and stores it; without an adapter only the checkmark changes.
		if (item.getItemId() == R.id.action_hide_offline){
			//показывать или скрывать контакты не онлайн
			boolean currHide = item.isChecked();
			if (contactsAdapter != null) {
				contactsAdapter.setShowOnlineUsersOnly(!currHide);
				//положим в ini значение
				GlobalOptionsController.storeOptionBooleanValue(CONTACT_LIST_SETTINGS_INI_SECTION,
						HIDE_OFFLINE_CONTACTS_TAG,
						!currHide, true);
			}
			//выставим результат "выбранности"
			item.setChecked(!currHide);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//фоновая перезагрузка групп контактов с последующим обновлением списка
	public static class initCatalogsTask extends AsyncTaskWithValidate<Void, Void, Void>{
		/**
		 * Background variant of initCatalogs: the scroll point is captured in onPreExecute, a
		 * fresh ContactsCache fills a private list in doInBackground, and onPostExecute copies
		 * that list into the fragment's groups and restores expansion and scroll; HardJobProgress
		 * tracks it from start to finish.
		 */
		private int ownPrevScrollY = 0;
		private int ownPrevItemPos = -1;
		private boolean forRefresh = false;
		private ContactListActivity contactListActivity;
		private ExpandableListView ownElvContacts;
		private ContactlistExpandableListAdapter ownContactsAdapter;
		private List<Element> ownOurUserGroups;
		private ContactsCache ownContactsCacheInfo;
		private String reason;

		/**
		 * Needs a non-null activity, since its list view and adapter are read at once; they are
		 * snapshotted here, so views created later are not seen by this task.
		 */
		public initCatalogsTask(ContactListActivity activity, boolean forRefresh, String reasonStr){
			ownOurUserGroups = new ArrayList<>();
			this.contactListActivity = activity;
			this.forRefresh = forRefresh;
			this.reason = reasonStr;
			ownElvContacts = contactListActivity.elvContacts;
			ownContactsAdapter = contactListActivity.contactsAdapter;
		}

		@Override
		public boolean isVisualActivityValid() {
			// Valid only while the fragment's parent activity is still valid; checked before the
			// background load and again before views are touched.
			return contactListActivity != null && BaseActivity.isActivityValid(contactListActivity.getParentBaseActivity());
		}

		@Override
		protected void onPreExecute() {
			// Paired with jobDone in the finally block of onPostExecute, so the progress indicator
			// is released even when the activity is gone.
			HardJobProgress.jobStarted(this);
			int prevScrollY = 0;
			int prevItemPos = -1;
			View topChild = null;
			if (ownElvContacts != null) {
				//получим view первого(верхнего) видимого в списке элемента
				topChild = ownElvContacts.getChildAt(0);
				//высчитываем позицию верхнего видимого элемента
				if (topChild != null) {
					prevItemPos = ownElvContacts.getFirstVisiblePosition();
					prevScrollY = topChild.getTop() - ownElvContacts.getPaddingTop();
				}
			}
			// Kept in fields because onPostExecute runs later and needs the position from before
			// the load.
			ownPrevItemPos = prevItemPos;
			ownPrevScrollY = prevScrollY;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			try {
				if (isVisualActivityValid() == false){
					return;
				}
				//перестроилось дерево контактов, передаем новый список групп в активность
				synchronized (contactListActivity.ourUserGroups) {
					contactListActivity.ourUserGroups.clear();
					contactListActivity.ourUserGroups.addAll(ownOurUserGroups);
				}
				if (contactListActivity.contactsAdapter != null) {
					contactListActivity.contactsAdapter.notifyDataSetChanged();
				}
				if (forRefresh) {
					final int prevPos = ownPrevItemPos;
					final int freezeScrollY = ownPrevScrollY;
					// Redraw, expansion and scroll restore run in a posted UI step as in
					// initCatalogs, using the scroll point captured before the load began.
					BaseActivity.safeRunOnUiThread(contactListActivity, new Runnable() {
						@Override
						public void run() {
							if (contactListActivity.contactsAdapter != null) {
								contactListActivity.contactsAdapter.notifyDataSetChanged();
								contactListActivity.restoreGroupsExpanded();
							}
							if (prevPos >= 0 && ownElvContacts != null) {
								//восстанавливаем позицию, на которой остановились
								ownElvContacts.setSelectionFromTop(prevPos, freezeScrollY);
							}
						}
					});
				}
			}finally {
				HardJobProgress.jobDone(this);
			}
		}


		/**
		 * Always builds a new cache instead of reusing the fragment's, so the background load does
		 * not touch the fragment's cache object.
		 */
		private void ownInvalidateContactsCache(final String contextInfo) {
			RVS.logForDevelopment("CONTACTS_CHECK", String.format("invalidateContactsCache>%s", StringEx.strDef(contextInfo, "(null)")));
			ownContactsCacheInfo = new ContactsCache();
			ownContactsCacheInfo.reloadContacts("CLA.invalidateContactsCache>" + StringEx.strDef(contextInfo, "(null)"));
			ownOurUserGroups.clear();
			ownOurUserGroups.addAll(ownContactsCacheInfo.getContactGroups());
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Loading is skipped when the activity is gone or when no adapter existed at
			// construction, leaving ownOurUserGroups empty.
			if (isVisualActivityValid() == false){
				return null;
			}
			if (ownContactsAdapter != null) {
				//контакты есть, сформируем видимые группы и elements для отображения
				ownInvalidateContactsCache("CLA.initCatalogs>" + StringEx.strDef(reason, "(null)"));
			}
			return null;
		}
	}


	/**
	 * Flips the stored hide-offline flag, e.g. stored false becomes true, applies it to the
	 * adapter and saves it; with no adapter nothing changes, not even the stored value. Unlike the
	 * menu handler it reads the current state from the options, not from a checkbox.
	 */
	public void changeOfflineContactsVisibility() {
		boolean currHide = GlobalOptionsController.getOptionBooleanValue(CONTACT_LIST_SETTINGS_INI_SECTION, HIDE_OFFLINE_CONTACTS_TAG, false, true);
		if (contactsAdapter != null) {
			contactsAdapter.setShowOnlineUsersOnly(!currHide);
			//положим в ini значение
			GlobalOptionsController.storeOptionBooleanValue(CONTACT_LIST_SETTINGS_INI_SECTION,
					HIDE_OFFLINE_CONTACTS_TAG,
					!currHide, true);
		}
	}

	/**
	 * Redraws the alarm panel from the expired reminder count: a positive count shows the panel,
	 * animates the image and blinks the counter, while zero stops both animations and hides the
	 * panel. It returns silently until all five views exist, i.e. before initAllViews has run, and
	 * reattaches click listeners that open openActivityForAlarms on each call.
	 */
	public void invalidateAlarmPanel() {
		int count = Element.getExpiredMarkRemindersTotalCount();
		boolean visible = count > 0;
		if (alarmPanel == null)return;
		if (alarmImg == null)return;
		if (alarmCaptionText == null)return;
		if (alarmCountAnimationLayout == null)return;
		if (alarmCountTextView == null)return;
		// The container is created once and then refreshed with the current views and tag on every
		// call.
		if (alarmCountContainer == null)alarmCountContainer = new CountAnimationContainer();
		alarmCountContainer.relativeLayout = alarmCountAnimationLayout;
		alarmCountContainer.textView = alarmCountTextView;
		alarmCountContainer.tag = ALARMS_NOTIFICATIONS_ICON_TAG;

		if (visible){
			String countText = StringEx.getNewEventsCount(count);

			alarmCountTextView.setText(countText);
			// When the formatted count is empty the counter blinking stops and its layout is
			// hidden while the panel itself stays visible.
			if (countText.length() == 0) {//блокируем анимацию если счетчик не показывается
				ValueAnimatorController.setAnimatorToView(333, alarmCountContainer, false, "contactsAlarmPanelBlink", this);
				alarmCountAnimationLayout.setVisibility(View.GONE);
			} else {
				ValueAnimatorController.setAnimatorToView(333, alarmCountContainer, true, "contactsAlarmPanelBlink", this);

			}
		}else{
			ValueAnimatorController.setAnimatorToView(333, alarmCountContainer, false, "contactsAlarmPanelBlink", this);
			alarmCountAnimationLayout.setVisibility(View.GONE);
		}

		alarmCaptionText.setText(getTextForAlarmsCaption());

		int animCode;
		if (visible) {
			alarmImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_alarm"));
			animCode = ValueAnimatorController.setAnimatorToView(111, alarmImg, true, "contactsAlarmPanelAlarm", this);
			alarmImg.setVisibility(View.VISIBLE);
			BaseActivity.invalidateImgForAlarmAnimation(alarmImg);
		}else{
			animCode = ValueAnimatorController.setAnimatorToView(111, alarmImg, false, "contactsAlarmPanelAlarm", this);
			//сбрасываем предыдущие трансформации изображения
			if (animCode == 0) {
				alarmImg.setPivotX(0);
				alarmImg.setPivotY(0);
				alarmImg.setRotation(0);
			}
		}

		alarmPanel.setVisibility(visible ? View.VISIBLE : View.GONE);

//навешиваем слушатели
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivityForAlarms();
			}
		};
		alarmPanel.setOnClickListener(onClickListener);
		alarmImg.setOnClickListener(onClickListener);
		alarmCaptionText.setOnClickListener(onClickListener);
		alarmCountAnimationLayout.setOnClickListener(onClickListener);
		alarmCountTextView.setOnClickListener(onClickListener);
	}

	/**
	 * Follows the scheme of invalidateAlarmPanel for the important unread notifications count,
	 * with a fixed warning icon and no image animation; the container also carries the parent
	 * activity as infoObject, and clicking any part opens openTalvovanNotificationsActivity.
	 */
	public void invalidateTalvovanNotificationsPanel() {
		BaseActivity parentBaseActivity = getParentBaseActivity();
		int count = BaseActivity.getImportantTalvovanNotificationsCount();
		boolean visible = count > 0;
		if (talvovanImportantNotificationsPanel == null)return;
		if (talvovanImportantNotificationsImg == null)return;
		if (talvovanImportantNotificationsText == null)return;
		if (talvovanImportantNotificationsCountAnimationLayout == null)return;
		if (talvovanImportantNotificationsCountTextView == null)return;
		if (talvovanImportantNotificationsCountContainer == null)talvovanImportantNotificationsCountContainer = new CountAnimationContainer();
		talvovanImportantNotificationsCountContainer.relativeLayout = talvovanImportantNotificationsCountAnimationLayout;
		talvovanImportantNotificationsCountContainer.textView = talvovanImportantNotificationsCountTextView;
		talvovanImportantNotificationsCountContainer.tag = TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG;
		talvovanImportantNotificationsCountContainer.infoObject = getParentBaseActivity();

		if (visible){
			String countText = StringEx.getNewEventsCount(count);

			talvovanImportantNotificationsCountTextView.setText(countText);
			if (countText.length() == 0) {//блокируем анимацию если счетчик не показывается
				ValueAnimatorController.setAnimatorToView(333, talvovanImportantNotificationsCountContainer, false, "talvovanNotifCountBlinnk", this);
				talvovanImportantNotificationsCountAnimationLayout.setVisibility(View.GONE);
			} else {
				ValueAnimatorController.setAnimatorToView(333, talvovanImportantNotificationsCountContainer, true, "talvovanNotifCountBlinnk", this);

			}
		}else{
			ValueAnimatorController.setAnimatorToView(333, talvovanImportantNotificationsCountContainer, false, "talvovanNotifCountBlinnk", this);
			talvovanImportantNotificationsCountAnimationLayout.setVisibility(View.GONE);
		}

		talvovanImportantNotificationsText.setText(getTextForTalvovanNotificationsCaption());

		talvovanImportantNotificationsImg.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_warning_yellow"));
		talvovanImportantNotificationsPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
//навешиваем слушатели
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTalvovanNotificationsActivity();
			}
		};
		talvovanImportantNotificationsPanel.setOnClickListener(onClickListener);
		talvovanImportantNotificationsImg.setOnClickListener(onClickListener);
		talvovanImportantNotificationsText.setOnClickListener(onClickListener);
		talvovanImportantNotificationsCountAnimationLayout.setOnClickListener(onClickListener);
		talvovanImportantNotificationsCountTextView.setOnClickListener(onClickListener);
	}

	/**
	 * Returns an empty string with no expired reminders, a generic phrase for two or more, and for
	 * exactly one the mark text from column 13 made single-line and stripped of BBCode and images.
	 * The loop stops at the second row, since only one versus many matters, and the cursor is
	 * closed in finally even if a read throws.
	 */
	public String getTextForAlarmsCaption() {
		String result = "";
		int foundCount = 0;
		Cursor c = null;
		String cursorText = null;
		String firstTextFound = null;
		try{
			c = DB.makeRawQuery(Tables.MARKS.getAllMarksWithExpiredReminders());
			if (c != null && c.moveToFirst()) {
				do {
					boolean next = (foundCount != 0);
					if (next) {//достаточно знать, что записей больше одной
						foundCount++;
						break;
					}
					cursorText = c.getString(13);
					firstTextFound = cursorText;
					foundCount++;
				} while (c.moveToNext());
			}
		}finally{
			if (c != null)c.close();
		}
		if (foundCount > 0){
			if (foundCount == 1){
				// A null text becomes a placeholder, and a leading attachments block is cut up to
				// its closing tag before conversion; line breaks of every style become spaces,
				// e.g. a\r\nb and a\nb both become a b.
				String normalizedSource = StringEx.strDef(firstTextFound, "<без текста>");
				StringEx.SimpleParse2 sep2 = new StringEx.SimpleParse2(normalizedSource);
				String converted = "";
				if (normalizedSource.startsWith("[attachments]")){
					//вложений мы не покажем все равно, удалим их из вывода текста
					sep2.cutBefore("[/attachments]");
				}
				converted = BBCode.getPlainTextFromBBCodeWithoutImages(sep2.getCurrContent().replace("\r\n", " ").replace("\r", " ").replace("\n", " "));
				result = converted;
			}else{
				result = "Есть активные напоминания";
			}
		}
		return result;
	}

	/**
	 * Picks a target from the expired reminders: exactly one opens MarkEditActivity prefilled with
	 * that mark's fields; several pointing to the same type and element open that element's marks;
	 * otherwise, including no rows, the attention screen opens. E.g. rows (3, 10) and (3, 10) open
	 * marks for element 10, while (3, 10) and (3, 11) open the attention screen.
	 */
	public void openActivityForAlarms() {
		int foundCount = 0;
		Cursor c = null;
		int serId = -1;
		int numId = -1;
		int incrementId = -1;
		int markType = -1;
		int elementId = -1;
		int dateModify = -1;
		int markFlag = -1;
		int remindAt = -1;
		String cursorText = "";
		//все найденные напоминания относятся к одному объекту
		boolean singleElement = false;
		try{
			c = DB.makeRawQuery(Tables.MARKS.getAllMarksWithExpiredReminders());
			if (c != null && c.moveToFirst()) {
				do {
					if (foundCount == 0){
						serId = c.getInt(0);
						numId = c.getInt(1);
						incrementId = c.getInt(2);
						markFlag = c.getInt(11);
						remindAt = c.getInt(12);
						dateModify = c.getInt(8);
						cursorText = c.getString(13);
						elementId = c.getInt(5);
						markType = c.getInt(4);
						singleElement = true;
					}else{
						int newType = c.getInt(4);
						int newElementId = c.getInt(5);
						// The first mismatch ends the scan without counting its row, so foundCount
						// is meaningful only while singleElement stays true.
						if (newType != markType || newElementId != elementId) {
							singleElement = false;
							break;
						}
					}
					foundCount++;
				} while (c.moveToNext());
			}
		}finally{
			if (c != null) {
				c.close();
			}
		}
		Intent intent = null;
		if (singleElement && foundCount == 1){
			//покажем форму редактирования метки
			intent = new Intent(getParentBaseActivity(), MarkEditActivity.class);
			BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(markType, elementId));
			BundleIntentUtils.putParamToIntent(intent, "mark_ser_id", serId);
			BundleIntentUtils.putParamToIntent(intent, "mark_num_id", numId);
			BundleIntentUtils.putParamToIntent(intent, "mark_increment_id", incrementId);
			BundleIntentUtils.putParamToIntent(intent, "mark_flag", markFlag);
			BundleIntentUtils.putParamToIntent(intent, "mark_reminder", remindAt);
			BundleIntentUtils.putParamToIntent(intent, "mark_date_modify", dateModify);
			BundleIntentUtils.putParamToIntent(intent, "mark_text", cursorText);
		}else if (singleElement){
			//напоминания для одного объекта - откроем окно с метками объекта
			BaseActivity.showMarksForElement(getParentBaseActivity(), elementId, markType, true);
		}else{//откроем окно оповещений
			intent = new Intent(getParentBaseActivity(), AttentionOnActivity.class);
			BundleIntentUtils.putParamToIntent(intent, "marks_try_open_reminder", true);
		}
		// The marks-for-element branch starts its own screen and builds no intent, so nothing is
		// started here for it.
		if (intent != null) {
			BaseActivity.safeStartIntent(this, intent, "cla:alarms_panel_click");
		}
	}


	/**
	 * Starts the notifications screen for the important type only when at least one important
	 * unread notification exists; with exactly one, its id from column 0 is added. Any second row
	 * clears single and resets the id to -1, e.g. ids 8 and 9 start the screen with no id, and no
	 * rows start nothing.
	 */
	public void openTalvovanNotificationsActivity() {
		//ищем важные непрочитанные уведомления; id передаем, только если уведомление одно
		Cursor c = null;
		String curElemType = "Важные";
		boolean success = false;
		boolean single = false;
		int bzId = -1;
		try{
			c = DB.makeRawQuery(Tables.UCBMSG.getImportantUnreadUCBMsgsIdsAndTexts());
			boolean nextTime = false;
			if (c != null && c.moveToFirst()) {
				do {
					if (nextTime) {
						bzId = -1;
						single = false;
					}else{
						nextTime = true;
						success = true;
						single = true;
						bzId = c.getInt(0);
					}

				} while (c.moveToNext());
			}
		}finally{
			if (c != null) {
				c.close();
			}
		}
		Intent intent = null;
		if (success) {
			//запускаем нужную нам активность с полученным bzId и curElemType
			intent = new Intent(getParentBaseActivity(), TalvovanNotificationsActivity.class);
			BundleIntentUtils.putParamToIntent(intent, "talvovan_notification_type", curElemType);
			if (single && bzId >= 0){
				//добавим аргумент bzId
				BundleIntentUtils.putParamToIntent(intent, "talvovan_notification_id", bzId);
			}
		}
		if (intent != null) {
			BaseActivity.safeStartIntent(this, intent, "cla:talvovan_notifications id=" + bzId);
		}
	}

	/**
	 * Mirrors getTextForAlarmsCaption for important unread notifications: empty with none, a
	 * generic phrase for several, and for one the plain text of column 1 from
	 * TalvovanNotificationParser, or a placeholder when that is null.
	 */
	public String getTextForTalvovanNotificationsCaption() {
		String result = "";
		int foundCount = 0;
		Cursor c = null;
		String cursorText = null;
		String firstTextFound = null;
		try{
			c = DB.makeRawQuery(Tables.UCBMSG.getImportantUnreadUCBMsgsIdsAndTexts());
			if (c != null && c.moveToFirst()) {
				do {
					boolean next = (foundCount != 0);
					if (next) {//достаточно знать, что записей больше одной
						foundCount++;
						break;
					}
					cursorText = c.getString(1);
					firstTextFound = cursorText;
					foundCount++;
				} while (c.moveToNext());
			}
		}finally{
			if (c != null)c.close();
		}
		if (foundCount > 0){
			if (foundCount == 1){
				String normalizedSource = StringEx.strDef(TalvovanNotificationParser.getPlainTextFromContent(firstTextFound), "<без текста>");
				result = normalizedSource;
			}else{
				result = "Есть важные уведомления";
			}
		}
		return result;
	}

	@Override
	public String getActivityInfoForLast() {
		// Reports the same fixed key as the static getLastInfo.
		return getLastInfo();
	}

	/**
	 * Static, so at most one public note popup is tracked across fragment instances; each call
	 * dismisses the previous one first.
	 */
	private static Dialog liveMsgPopupDialog = null;
	/**
	 * Shows a user's public note with its formatted date in a custom dialog and returns true only
	 * when shown; an id of 0 or below, a user without extended status, an empty note or an empty
	 * date string give false, leaving the long press unconsumed. The earlier popup is dismissed
	 * before the checks, even when nothing new appears.
	 */
	private boolean showLiveMsgPopup(int userId){
		boolean result = true;
		BaseActivity.dismissDialog(liveMsgPopupDialog);
		liveMsgPopupDialog = null;
		if (userId > 0) {
			User user = (User)Container.ensureElementByID(userId, 2);
			if (user != null && user.ExStatusExists()){
				String liveMsgText = user.exStatus.liveMsgText;
				String str = StringEx.getViewDateAndTimeAsStr(user.exStatus.liveMsgDate);
				if (liveMsgText != null && liveMsgText.length() > 0 && str.length() > 0){
					BaseActivity act = getParentBaseActivity();
					LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(act);
					LinearLayout lay = (LinearLayout)inflater.inflate(R.layout.livemsg_toast_layout, null);
					liveMsgPopupDialog = DialogUtils.createDialog(act, lay);
					// Window features must be requested before the dialog is shown, so this comes
					// ahead of the layout setup and show below.
					liveMsgPopupDialog.requestWindowFeature(1);
					liveMsgPopupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					//установим верхний заголовок
					LinearLayout preTopLay = (LinearLayout)lay.findViewById(R.id.liveMsgToastTopLayout);
					OldCompat.setBackground(preTopLay, (NinePatchDrawable)ResImages.safeGetDrawableFromResById(act, R.mipmap.login_top));

					// The 15dp bottom padding under the caption and the 10dp side padding for the
					// content are converted to pixels for the device density; the frame layouts
					// get nine-patch backgrounds cast from mipmap resources.
					int lowOffsetPx = FontController.getPixelsFromDP(15.0f, act);
					LinearLayout topCaptionLay = (LinearLayout)lay.findViewById(R.id.liveMsgToastTopCaptionLayout);
					Drawable topCaptionDrawable = ResImages.safeGetDrawableFromResById(act, R.mipmap.login_top_content);
					OldCompat.setBackground(topCaptionLay, (NinePatchDrawable)topCaptionDrawable);
					topCaptionLay.setPadding(0, 0, 0, lowOffsetPx);
					int sidePaddingForContent = FontController.getPixelsFromDP(10.0f, act);
					LinearLayout middleLay = (LinearLayout)lay.findViewById(R.id.liveMsgToastMiddlePartLayout);
					Drawable middleDrawable = ResImages.safeGetDrawableFromResById(act, R.mipmap.login_bottom_content);
					OldCompat.setBackground(middleLay, (NinePatchDrawable)middleDrawable);
					middleLay.setPadding(sidePaddingForContent, 0, sidePaddingForContent, 0);
					LinearLayout bottomLay = (LinearLayout)lay.findViewById(R.id.liveMsgToastBottomLayout);
					Drawable bottomDrawable = ResImages.safeGetDrawableFromResById(act, R.mipmap.login_bottom);
					OldCompat.setBackground(bottomLay, (NinePatchDrawable)bottomDrawable);

					TextView liveMsgToastCaptionTextText = (TextView)lay.findViewById(R.id.liveMsgToastCaptionText);
					FontController.setFontToChild(liveMsgToastCaptionTextText, act);
					liveMsgToastCaptionTextText.setText("Публичная заметка");

					TextView liveMsgToastDateText = (TextView)lay.findViewById(R.id.liveMsgToastDateText);
					FontController.setFontToChild(liveMsgToastDateText, act);
					liveMsgToastDateText.setText(str);
					ImageView liveMsgToastImg = (ImageView)lay.findViewById(R.id.liveMsgToastImg);
					Drawable dr = ResImages.getDrawable("@drawable;vmg_live");
					liveMsgToastImg.setImageDrawable(dr.getConstantState().newDrawable().mutate());

					TextView liveMsgToastText = (TextView)lay.findViewById(R.id.liveMsgToastText);
					FontController.setFontToChild(liveMsgToastText, act);
					liveMsgToastText.setText(liveMsgText);
					// ScrollingMovementMethod lets a long note scroll inside its text view.
					liveMsgToastText.setMovementMethod(new ScrollingMovementMethod());

					ImageButton liveMsgBtnOk = (ImageButton)lay.findViewById(R.id.liveMsgToastBtnOk);
					liveMsgBtnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Both the OK button and any dismissal clear the static reference, so
							// the next call starts with null.
							BaseActivity.dismissDialog(liveMsgPopupDialog);
							liveMsgPopupDialog = null;
						}
					});
					liveMsgPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							BaseActivity.dismissDialog(liveMsgPopupDialog);
							liveMsgPopupDialog = null;
						}
					});
					liveMsgPopupDialog.show();

					result = true;
				}else{
					result = false;
				}
			}else{
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}

	//--------------------------------------------------------------------

//-----------------Обработка бандла

	@Override
	public void doSaveStateToBundle(Bundle bundle) {
		// Only the tab name is saved; an exception while writing it is caught and ignored.
		if (bundle == null) return;
		try {
			BundleIntentUtils.putParamToBundle(bundle, "tab_name", StringEx.strDef(tabName, ""));
		} catch (Exception ex){

		}
	}

	/**
	 * Stores the tab name under tab_name, the key initAllViews and doUseParamsFromBundle read
	 * back.
	 */
	public static ContactListActivity newInstance(String catTag_name) {
		Bundle args = new Bundle();
		args.putString("tab_name", catTag_name);
		ContactListActivity fCatalog = new ContactListActivity();
		fCatalog.setArguments(args);
		return  fCatalog;
	}

	@Override
	protected void doUseParamsFromBundle(Bundle bundle) {
		super.doUseParamsFromBundle(bundle);
		if (bundle == null) return;
		// Only an existing tab_name entry replaces tabName; the current value is passed as the
		// default.
		BundleIntentUtils.ExtendedBundleParamResult result = BundleIntentUtils.getExtendedStrParamFromBundle(bundle, "tab_name", tabName);
		if (result == null || !result.paramExists) return;
		tabName = result.strValue;
	}

	@Override
	public void showOwnLoader(boolean show) {
		// Does nothing until initAllViews has found the preloader views; otherwise starts or stops
		// the animation and sets the layout's visibility together.
		if (preloaderLayout == null || preloaderImgView == null)return;
		if (show) {
			//запуск анимации
			ValueAnimatorController.setAnimatorToView(444, preloaderImgView, true, "cla.load->show", this);
		} else {
			//останавливаем анимацию
			ValueAnimatorController.setAnimatorToView(444, preloaderImgView, false, "cla.load->hide", this);
		}
		preloaderLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Fixed key identifying this screen, also returned by getActivityInfoForLast.
	 */
	public static String getLastInfo(){
		return "main:contacts";
	}

	@Override
	public String getFragmentCurrentStateDescription() {
		return "ContactListActivity";
	}

	/**
	 * Caption the base class asks for when showing its background work indicator.
	 */
	@Override
	public String getIndicatorForHardJob() {
		return "Актуализация данных";
	}
}
