/*
 * Drives the user directory screen. It fills an expandable list with a tree of users and groups,
 * runs a remote user search, and lets the user add people and whole groups to the contact list or
 * remove them from it. The hosting activity builds the controller, then calls initViews once to
 * hand over the widgets; that call wires the adapters, listeners and filter checkboxes. After that
 * the activity forwards lifecycle calls and handler messages to doOnResume, doOnPause, doOnStop
 * and doHandleMessage. reloadOwnCatalog builds the tree from cached catalog data, and showResults
 * decides which list or empty-state panel is visible. Contact changes pass through confirmation
 * dialogs into network jobs, and the result of each job is reported later through doHandleMessage.
 */
package ru.talvovan.saharprom.controllers;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.DialogActivity;
import ru.talvovan.saharprom.GlobalSearchActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.ContactList;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.GlobalSearchItemClass;
import ru.talvovan.saharprom.listadapters.UsersCatalogOwnUsersExpandableAdapter;
import ru.talvovan.saharprom.listadapters.UsersCatalogSearchResultsAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NJob;
import ru.talvovan.saharprom.network.NJobOnlineSend;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.AddToContactsDialog;
import ru.talvovan.saharprom.utils.AsyncTaskWithValidate;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.GlobalOptionsController;
import ru.talvovan.saharprom.utils.HardJobProgress;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;

/**
 * @brief контроллер для отображения и поиска пользователей
 */
public class UserCatalogRepresentationController implements View.OnClickListener {

    // галка отделы внутри организации
    public static final int FILTER_DEPARTMENTS_TAG_VALUE = 0;
    // галка филиалы внутри организации
    public static final int FILTER_BRANCH_OFFICES_TAG_VALUE = 1;
    // галка группы внутри организации
    public static final int FILTER_GROUPS_TAG_VALUE = 2;
    // показать бывших сотрудников
    public static final int FILTER_FIRED_USERS_TAG_VALUE = 3;

    /**
     * Option section and key under which the collapsed state of the tree groups is stored. The
     * value is a concatenation of "|<groupId>=false|" markers, written by
     * updateStoredGroupsCollapsed and read back by restoreGroupsCollapsed.
     */
    public static final String INI_SECTION_USER_CATALOG = "INI_SECTION_USER_CATALOG";
    public static final String INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE = "INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE";

    public static final String TAG = "UCRC";

    /**
     * @brief интерфейс для выполнения действий по отправке сообщений пользователю
     */
    public interface ActionWriteMsgToUserInterface {
        /**
         * Receives the user GUID that the controller's doActionWriteMsgToUser forwards unchanged;
         * nothing is called when no implementation was supplied.
         */
        void doActionWriteMsgToUser(int userGuid);
    }

    /**
     * Used as the context for widgets, popups, dialogs and toasts, and as the target for runnables
     * posted to the UI thread. Network jobs started here also use its handler, and doHandleMessage
     * compares job callback handlers against that handler.
     */
    private BaseActivity parentBaseActivity = null;
    private ActionWriteMsgToUserInterface actionWriteMsgToUserInterface = null;

    /**
     * Set at the end of init so that the first doOnResume always reloads the catalog. Later
     * resumes reload only while the own-catalog list is visible.
     */
    private boolean firstLaunch = false;

    private LinearLayout nothingToShowLayout = null;
    private TextView nothingToShowCaption = null;

    /**
     * Only one of the two lists is visible at a time. The expandable list shows the organisation
     * tree, or, in inner apps, the users narrowed to a search. The plain list shows search rows in
     * other apps.
     */
    private ExpandableListView availableUsersListView = null;
    private ListView searchResultUsersListView = null;

    private ImageView globalSearchImg = null;
    private EditText searchTextValue = null;
    private LinearLayout searchBtnLay = null;
    private ImageView searchImg = null;

    private LinearLayout nothingToShowCaptionLayout = null;

    private HorizontalScrollView usersCatalogFiltersCBScroll = null;
    private LinearLayout usersCatalogFiltersCBLayout = null;
    /**
     * Maps each filter tag value to its checkbox. The map stays null until fillFiltersLayout runs
     * for an inner organisation, and until then ifFilterChecked answers false for every filter.
     */
    private HashMap<Integer, CheckBox> filterCheckboxesMap = null;

    /**
     * These two maps are handed to the search-results adapter when it is constructed; this class
     * never fills them itself.
     */
    private HashMap<String, Drawable> searchAvatars = new HashMap<String, Drawable>();
    private HashMap<Element, String> searchElementsWithAvatars = new HashMap<Element, String>();
    /**
     * Backing list of the search-results adapter. It is refilled in place by clear and addAll,
     * never reassigned, so the adapter keeps seeing the same list object.
     */
    private ArrayList<GlobalSearchItemClass> userSearchResultItems = new ArrayList<GlobalSearchItemClass>();
    private UsersCatalogSearchResultsAdapter userSearchListAdapter = null;
    /**
     * Result of the last search. Null means no search is active and the full catalog is shown. A
     * non-null set, which may be empty, narrows reloadOwnCatalog to exactly these elements. The
     * set is reset to null when the search text is cleared or an empty search is run.
     */
    private HashSet<Element> foundUsers = null;

    /**
     * Backing list of the expandable adapter. Every update clears it and refills it on the UI
     * thread, so the same list instance stays attached to the adapter.
     */
    private ArrayList<TreeElement> ownCatalogElements = new ArrayList<TreeElement>();
    private UsersCatalogOwnUsersExpandableAdapter userOwnCatalogAdapter = null;

    /**
     * Preselected group handed to the add-to-contacts dialog each time a single user is added.
     */
    private Element defaultGroupForContacts = null;

    /**
     * @param baseActivity текущая активити
     * @param actionWriteMsgToUserInterface интерфейс для выполнения действий по отправке сообщений пользователю
     */
    public UserCatalogRepresentationController(
            final BaseActivity baseActivity, final ActionWriteMsgToUserInterface actionWriteMsgToUserInterface, final Element defaultGroupForContacts
    ) {
        // Only stores references; no view is touched here. initViews must run before any method
        // that uses the widgets.
        this.parentBaseActivity = baseActivity;
        this.actionWriteMsgToUserInterface = actionWriteMsgToUserInterface;
        this.defaultGroupForContacts = defaultGroupForContacts;
    }

    /**
     * @param nothingToShowLayout лэйаут текста когда нет данных для отображения
     * @param nothingToShowCaption текст когда нет данных для отображения
     * @param availableUsersListView список доступных для работы пользователей
     * @param globalSearchImg картинка общего поиска
     * @param searchTextValue поле с текстом поискового запроса
     * @param searchBtnLay лэйаут с картинкой кнопки "искать"
     * @param searchImg картинка кнопки "искать"
     * @param nothingToShowCaptionLayout лэйаут для текста когда нет данных для отображения
     */
    public void initViews(
            final LinearLayout nothingToShowLayout, final TextView nothingToShowCaption,
            final ExpandableListView availableUsersListView, final ListView searchResultUsersListView,
            final ImageView globalSearchImg,
            final EditText searchTextValue, final LinearLayout searchBtnLay,
            final ImageView searchImg, final LinearLayout nothingToShowCaptionLayout,
            final HorizontalScrollView usersCatalogFiltersCBScroll, final LinearLayout usersCatalogFiltersCBLayout
    ) {
        // All of these widgets except the two filter views must be non-null. init dereferences
        // them without checks, and showResults does nothing while either list is null.
        this.nothingToShowLayout = nothingToShowLayout;
        this.nothingToShowCaption = nothingToShowCaption;
        this.availableUsersListView = availableUsersListView;
        this.searchResultUsersListView = searchResultUsersListView;
        this.globalSearchImg = globalSearchImg;
        this.searchTextValue = searchTextValue;
        this.searchBtnLay = searchBtnLay;
        this.searchImg = searchImg;
        this.nothingToShowCaptionLayout = nothingToShowCaptionLayout;
        this.usersCatalogFiltersCBScroll = usersCatalogFiltersCBScroll;
        this.usersCatalogFiltersCBLayout = usersCatalogFiltersCBLayout;
        // init is the step that sets up the adapters, so refreshAdapters, restoreGroupsCollapsed
        // and similar calls do nothing useful before initViews has run.
        init();
    }

    /**
     * True for any app that isInnerOrg covers, and also for an inner community app. A true
     * isInnerOrg therefore always implies a true isInnerApp.
     */
    private boolean isInnerApp() {
        return isInnerOrg() || MarketAppInfo.isInnerComApp();
    }

    /**
     * Decides whether the filter checkboxes are shown, whether the search is limited to the
     * organisation's ID, and which global-search checkbox string is sent.
     */
    private boolean isInnerOrg() {
        return MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // The three search widgets share this controller as their click listener; onClick tells
        // them apart by view ID.
        globalSearchImg.setOnClickListener(this);

        searchBtnLay.setOnClickListener(this);
        searchImg.setOnClickListener(this);

        OldCompat.setBackground(searchTextValue, null);

        // Example: an inner organisation app gets "Поиск сотрудника", an inner app that is not an
        // organisation gets "Поиск участника", and any other app keeps the plain "Поиск".
        String hint = "Поиск";
        if (isInnerApp()) {
            if (isInnerOrg())
                hint = "Поиск сотрудника";
            else
                hint = "Поиск участника";
        }
        searchTextValue.setHint(hint);
        searchTextValue.setSingleLine(true);

        // Only clearing the text has an effect here. When the field becomes empty, the search is
        // dropped and the full catalog is rebuilt. A new search starts only from the search
        // buttons.
        searchTextValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                String searchText = editable != null ? editable.toString() : null;
                if(StringEx.isStringEmpty(searchText)) {
                    foundUsers = null;
                    // Passing true as the last argument wipes the stored collapsed groups, so the
                    // rebuilt full tree opens with every group expanded.
                    showResults(false, true, userSearchResultItems, reloadOwnCatalog(foundUsers), true);
                }
            }
        });

        // Builds a context popup for a row in the own-catalog tree. The row's view tag decides
        // which menu is shown: a User gets the user menu, and any other TreeElement gets the group
        // menu. Tags of any other type are ignored.
        final View.OnClickListener onElementMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (view != null && view.getTag() != null) {
                    final Object elem = view.getTag();
                    if (elem instanceof User) {
                        final User currUser = (User) elem;
                        final PopupMenu popup = new PopupMenu(parentBaseActivity, view, Gravity.LEFT);

                        final MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.users_catalog_user_menu, popup.getMenu());

                        final Menu menuItems = popup.getMenu();
                        // Compares the row's ID with the logged-in user's ID. Adding or removing
                        // oneself is hidden here and also refused in the click handler.
                        final boolean isCurrentUser = currUser.getId() == NClient.currentUserID();

                        MenuItem mi = menuItems.findItem(R.id.users_catalog_action_add_user_to_contacts_group);
                        if(mi != null) {
                            mi.setVisible(!isCurrentUser);
                        }
                        mi = menuItems.findItem(R.id.users_catalog_action_delete_user_from_contacts);
                        if(mi != null) {
                            // The remove item is shown only for another user who is already in the
                            // contact list.
                            mi.setVisible(isCurrentUser ? false : currUser.isUserInContactList());
                        }
                        mi = menuItems.findItem(R.id.users_catalog_action_user_messages);
                        if(mi != null) {
                            mi.setVisible(true);
                        }
                        mi = menuItems.findItem(R.id.users_catalog_action_user_forum);
                        if(mi != null) {
                            mi.setVisible(true);
                        }
                        mi = menuItems.findItem(R.id.users_catalog_action_user_marks);
                        if(mi != null) {
                            mi.setVisible(true);
                        }
                        mi = menuItems.findItem(R.id.users_catalog_action_user_info);
                        if(mi != null) {
                            mi.setVisible(true);
                        }

                        FontController.setTextSizeToMenuItems(menuItems, parentBaseActivity);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(final MenuItem clickedMenuItem) {
                                // проверяем наличие какого-либо пользователя
                                if (currUser == null) {
                                    return false;
                                }
                                switch (clickedMenuItem.getItemId()) {
                                    // For add and remove, the popup's return value is whatever the
                                    // helper returns; both helpers always return true. The
                                    // navigation items fall through to return true.
                                    case R.id.users_catalog_action_add_user_to_contacts_group: {
                                        if(isCurrentUser) {
                                            return false;
                                        }
                                        return addUserToContacts(currUser);
                                    }
                                    case R.id.users_catalog_action_delete_user_from_contacts: {
                                        if(isCurrentUser) {
                                            return false;
                                        }
                                        return removeUserFromContacts(currUser);
                                    }
                                    case R.id.users_catalog_action_user_messages: {
                                        BaseActivity.showMsgsWithUser(parentBaseActivity, currUser.getId());
                                    } break;
                                    case R.id.users_catalog_action_user_forum: {
                                        BaseActivity.showForumForElement(parentBaseActivity, currUser);
                                    } break;
                                    case R.id.users_catalog_action_user_marks: {
                                        BaseActivity.showMarksForElement(parentBaseActivity, currUser, false);
                                    } break;
                                    case R.id.users_catalog_action_user_info: {
                                        BaseActivity.showInfoForElement(parentBaseActivity, currUser);
                                    } break;
                                    default: break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    } else {
                        if (elem instanceof TreeElement) {
                            final TreeElement groupTreeElement = (TreeElement) elem;

                            final PopupMenu popup = new PopupMenu(parentBaseActivity, view, Gravity.LEFT);

                            final MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.users_catalog_group_menu, popup.getMenu());

                            final Menu menuItems = popup.getMenu();
                            // The visibility of the add and remove items comes from the group's
                            // contact state. A null state means the tree node has no element, and
                            // both items are then hidden.
                            final GroupInContactsState state = analyzeGroupState(groupTreeElement);
                            boolean val = false;
                            MenuItem mi = null;
                            val = state != null ? state.canGroupBeRemovedFromContacts() : false;
                            mi = menuItems.findItem(R.id.users_catalog_action_delete_group_from_contacts);
                            if(mi != null) {
                                mi.setVisible(val);
                            }
                            val = state != null ? state.canGroupBeAddedToContacts() : false;
                            mi = menuItems.findItem(R.id.users_catalog_action_add_group_to_contacts);
                            if(mi != null) {
                                mi.setVisible(val);
                            }
                            // The messages item is always hidden for groups, while forum, marks
                            // and info stay visible.
                            mi = menuItems.findItem(R.id.users_catalog_action_group_open_messages);
                            if(mi != null) {
                                mi.setVisible(false);
                            }
                            mi = menuItems.findItem(R.id.users_catalog_action_group_open_forum);
                            if(mi != null) {
                                mi.setVisible(true);
                            }
                            mi = menuItems.findItem(R.id.users_catalog_action_group_open_marks);
                            if(mi != null) {
                                mi.setVisible(true);
                            }
                            mi = menuItems.findItem(R.id.users_catalog_action_group_open_info);
                            if(mi != null) {
                                mi.setVisible(true);
                            }

                            FontController.setTextSizeToMenuItems(menuItems, parentBaseActivity);

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(final MenuItem clickedMenuItem) {
                                    // проверяем наличие какой-либо группы
                                    if (groupTreeElement == null) {
                                        if (BaseActivity.isActivityValid(parentBaseActivity)) {
                                            Toast.makeText(parentBaseActivity, "Группа не задана", Toast.LENGTH_LONG).show();
                                            RVSLog.logWarning(TAG, "addGroup no groupeleme");
                                        }
                                        return false;
                                    }

                                    switch (clickedMenuItem.getItemId()) {
                                        // Null is passed as the state, so addGroupToContacts
                                        // recomputes it at click time instead of reusing the one
                                        // computed when the menu was built.
                                        case R.id.users_catalog_action_add_group_to_contacts:
                                            addGroupToContacts(groupTreeElement, null);
                                            break;
                                        case R.id.users_catalog_action_delete_group_from_contacts:
                                            removeGroupFromContacts(groupTreeElement, null);
                                            break;
                                        case R.id.users_catalog_action_group_open_forum: {
                                            // A tree node may have no element, for example the
                                            // synthetic nodes created by
                                            // TreeElement.createTreeElement. The forum, marks and
                                            // info actions then only show a toast and consume the
                                            // click.
                                            final Element groupElem = groupTreeElement.getOwnElement();
                                            if(groupElem == null) {
                                                if (BaseActivity.isActivityValid(parentBaseActivity)) {
                                                    Toast.makeText(parentBaseActivity, "Группа не задана", Toast.LENGTH_LONG).show();
                                                    RVSLog.logWarning(TAG, String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                                }
                                                return true;
                                            }
                                            BaseActivity.showForumForElement(parentBaseActivity, groupElem);
                                        } break;
                                        case R.id.users_catalog_action_group_open_marks: {
                                            final Element groupElem = groupTreeElement.getOwnElement();
                                            if(groupElem == null) {
                                                if (BaseActivity.isActivityValid(parentBaseActivity)) {
                                                    Toast.makeText(parentBaseActivity, "Группа не задана", Toast.LENGTH_LONG).show();
                                                    RVSLog.logWarning(TAG, String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                                }
                                                return true;
                                            }
                                            BaseActivity.showMarksForElement(parentBaseActivity, groupElem, false);
                                        } break;
                                        case R.id.users_catalog_action_group_open_info: {
                                            final Element groupElem = groupTreeElement.getOwnElement();
                                            if(groupElem == null) {
                                                if (BaseActivity.isActivityValid(parentBaseActivity)) {
                                                    Toast.makeText(parentBaseActivity, "Группа не задана", Toast.LENGTH_LONG).show();
                                                    RVSLog.logWarning(TAG, String.format("addGroup open forum reason=\"%s\"", "Группа не задана"));
                                                }
                                                return true;
                                            }
                                            BaseActivity.showInfoForElement(parentBaseActivity, groupElem);
                                        } break;
                                        default: break;
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    }
                }
            }
        };

        // The adapter gets four callbacks in this order: the popup menu for the row's menu button,
        // a tap on the row that opens info, the contacts toggle button, and a long press that
        // opens the same popup as the menu button.
        userOwnCatalogAdapter = new UsersCatalogOwnUsersExpandableAdapter(
                parentBaseActivity, ownCatalogElements, availableUsersListView,
                onElementMenuClick,
                new View.OnClickListener() { // элемент
                    @Override
                    public void onClick(final View view) {
                        if (view != null && view.getTag() != null) {
                            final Object elem = view.getTag();
                            if (elem instanceof Element) {
                                final Element element = (Element) elem;
                                // Info is opened by the element's ID and category ID, not by the
                                // element object.
                                BaseActivity.showInfoForElement(parentBaseActivity, element.getId(), element.getCatId());
                            }
                        }
                    }
                },
                new View.OnClickListener() { // кнопка контакты
                    @Override
                    public void onClick(final View view) {
                        if (view != null && view.getTag() != null) {
                            final Object elem = view.getTag();
                            if (elem instanceof User) {
                                final User user = (User) elem;
                                // Tapping the contacts button on one's own row does nothing. For
                                // any other user the button toggles: it removes the user when
                                // already in contacts and adds them otherwise.
                                if (user.getId() != NClient.currentUserID()) {
                                    if (user.isUserInContactList()) {
                                        removeUserFromContacts(user);
                                    } else {
                                        addUserToContacts(user);
                                    }
                                }
                            } else {
                                if (elem instanceof TreeElement) {
                                    final TreeElement groupElem = (TreeElement) elem;
                                    final GroupInContactsState state = analyzeGroupState(groupElem);
                                    if (state == null) {
                                        return;
                                    }
                                    boolean groupCanBeAddedToContacts = state.canGroupBeAddedToContacts();
                                    boolean groupCanBeRemovedToContacts = state.canGroupBeRemovedFromContacts();
                                    // When a group can be both removed and added, which happens
                                    // when some of its users are in the matching contact group and
                                    // some are not, removal wins. The state computed here is
                                    // passed on, so it is not recalculated.
                                    if (groupCanBeRemovedToContacts) {
                                        removeGroupFromContacts(groupElem, state);
                                    } else {
                                        if (groupCanBeAddedToContacts) {
                                            addGroupToContacts(groupElem, state);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (v != null) {
                            // A long press reuses the menu-button handler with the pressed row
                            // view as the anchor. The row's tag must be a User or a TreeElement
                            // for a popup to appear.
                            onElementMenuClick.onClick(v);
                            return true;
                        }
                        return false;
                    }
                });

        // The same look is applied to both lists: no transcript scrolling, no dividers, and
        // scrollbars that do not fade. The expandable list also loses the default group indicator
        // and selection highlight.
        availableUsersListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        availableUsersListView.setDivider(null);
        availableUsersListView.setScrollbarFadingEnabled(false);
        ListViewDecorator.removeListViewSelect(availableUsersListView, parentBaseActivity, false);
        availableUsersListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        availableUsersListView.setGroupIndicator(null);
        availableUsersListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        availableUsersListView.setAdapter(userOwnCatalogAdapter);
        availableUsersListView.setDividerHeight(0);

        searchResultUsersListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchResultUsersListView.setDivider(null);
        searchResultUsersListView.setScrollbarFadingEnabled(false);
        searchResultUsersListView.setBackgroundColor(Color.parseColor("#F3F4F7"));
        // Popup for search-result rows. The tag must be a GlobalSearchItemClass with category 2;
        // any other tag returns without a popup.
        final View.OnClickListener onSearchElementMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (view != null && view.getTag() != null) {
                    if (!(view.getTag() instanceof GlobalSearchItemClass)) return;
                    final GlobalSearchItemClass gclass = (GlobalSearchItemClass) view.getTag();
                    if(gclass.resultCatId != 2){
                        return;
                    }
                    // The result row carries only an ID, category and caption.
                    // Container.ensureTempElement turns these into an element that the contact
                    // helpers and navigation calls can use, and the result is cast directly to
                    // User.
                    final User currUser = (User) Container.ensureTempElement(gclass.resultElId, gclass.resultCatId, gclass.captionValue);

                    final PopupMenu popup = new PopupMenu(parentBaseActivity, view, Gravity.LEFT);

                    final MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.users_catalog_user_menu, popup.getMenu());

                    final Menu menuItems = popup.getMenu();
                    // Unlike the own-catalog menu, the add item is always shown here, including on
                    // the current user's row.
                    MenuItem mi = menuItems.findItem(R.id.users_catalog_action_add_user_to_contacts_group);
                    if(mi != null) {
                        mi.setVisible(true);
                    }
                    mi = menuItems.findItem(R.id.users_catalog_action_delete_user_from_contacts);
                    if(mi != null) {
                        // Example: for the logged-in user val is false, so the item is hidden. For
                        // anyone else the item is shown only when that user is already in the
                        // contact list.
                        boolean val = currUser.getId() != NClient.currentUserID();
                        mi.setVisible(val ? currUser.isUserInContactList() : val);
                    }
                    mi = menuItems.findItem(R.id.users_catalog_action_user_messages);
                    if(mi != null) {
                        mi.setVisible(true);
                    }
                    mi = menuItems.findItem(R.id.users_catalog_action_user_forum);
                    if(mi != null) {
                        mi.setVisible(true);
                    }
                    mi = menuItems.findItem(R.id.users_catalog_action_user_marks);
                    if(mi != null) {
                        mi.setVisible(true);
                    }
                    mi = menuItems.findItem(R.id.users_catalog_action_user_info);
                    if(mi != null) {
                        mi.setVisible(true);
                    }

                    FontController.setTextSizeToMenuItems(menuItems, parentBaseActivity);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem clickedMenuItem) {
                            // проверяем наличие какого-либо пользователя
                            if (currUser == null) {
                                return false;
                            }
                            switch (clickedMenuItem.getItemId()) {
                                case R.id.users_catalog_action_add_user_to_contacts_group: {
                                    return addUserToContacts(currUser);
                                }
                                case R.id.users_catalog_action_delete_user_from_contacts: {
                                    return removeUserFromContacts(currUser);
                                }
                                case R.id.users_catalog_action_user_messages: {
                                    BaseActivity.showMsgsWithUser(parentBaseActivity, currUser.getId());
                                } break;
                                case R.id.users_catalog_action_user_forum: {
                                    BaseActivity.showForumForElement(parentBaseActivity, currUser);
                                } break;
                                case R.id.users_catalog_action_user_marks: {
                                    BaseActivity.showMarksForElement(parentBaseActivity, currUser, false);
                                } break;
                                case R.id.users_catalog_action_user_info: {
                                    BaseActivity.showInfoForElement(parentBaseActivity, currUser);
                                } break;
                                default: break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        };

        // The search adapter is built with the shared result list and both avatar maps, plus the
        // same four kinds of callbacks as the own-catalog adapter: menu, row tap, contacts button
        // and long press.
        userSearchListAdapter = new UsersCatalogSearchResultsAdapter(
                parentBaseActivity, userSearchResultItems, searchAvatars, searchElementsWithAvatars,
                onSearchElementMenuClick,
                new View.OnClickListener() { // элемент
                    @Override
                    public void onClick(final View view) {
                        if (view != null && view.getTag() != null) {
                            if (!(view.getTag() instanceof GlobalSearchItemClass)) return;

                            final GlobalSearchItemClass gclass = (GlobalSearchItemClass) view.getTag();

                            // The row's result ID and category ID are passed straight to the info
                            // screen, so rows of any category can be opened, not only users.
                            final int elemID = gclass.resultElId;
                            final int catId = gclass.resultCatId;
                            BaseActivity.showInfoForElement(parentBaseActivity, elemID, catId);
                        }
                    }
                },
                new View.OnClickListener() { // кнопка контакты
                    @Override
                    public void onClick(final View view) {
                        if (view != null && view.getTag() != null) {
                            final Object elem = view.getTag();
                            if (elem instanceof User) {
                                final User user = (User) elem;
                                // Removes only when the row is another user already in contacts;
                                // in every other case the add dialog is shown.
                                if (user.getId() != NClient.currentUserID() && user.isUserInContactList()) {
                                    removeUserFromContacts(user);
                                } else {
                                    addUserToContacts(user);
                                }
                            }
                        }
                    }
                }, new View.OnLongClickListener() {
                    // The long press anchors the popup on the row's menu image rather than on the
                    // row itself. If that child view is missing, or the lookup throws, the press
                    // is not consumed.
                    @Override
                    public boolean onLongClick(View view) {
                        if(view != null) {
                            ImageView valView = null;
                            try {
                                valView = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
                            } catch (Exception e) {}
                            if(valView != null) {
                                onSearchElementMenuClick.onClick(valView);
                                return true;
                            }
                        }
                        return false;
                    }
                });
        searchResultUsersListView.setAdapter(userSearchListAdapter);

        // The empty-state caption gets the message font size. Its text size in pixels is then
        // reused as padding on all four sides, so a 42-pixel caption gets 42 pixels of padding.
        final float textSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        FontController.setDefaultTypefaceToView(nothingToShowCaption, parentBaseActivity);
        FontController.setTextSizeToView(nothingToShowCaption, textSizeSP);
        float captionTextSize = nothingToShowCaption.getTextSize();
        int padding = (int) captionTextSize;
        nothingToShowCaptionLayout.setPadding(padding, padding, padding, padding);
        // The filters are built only after both adapters exist, because a checkbox click triggers
        // a catalog reload.
        fillFiltersLayout();
        firstLaunch = true;
    }

    /**
     * Adds one filter checkbox. Nothing happens when the filter layout is missing or the caption
     * is empty. The int tag identifies the filter, and the checkbox is registered in the lookup
     * map only if fillFiltersLayout has created that map.
     */
    public void addFilterCheckBox(String captionValue, int extraIntValue, int padding, View.OnClickListener clickListener, boolean checked) {
        if(usersCatalogFiltersCBLayout == null) return;
        if((captionValue == null) || StringEx.isStringEmpty(captionValue)) return;
        final CheckBox cb = new CheckBox(parentBaseActivity);
        cb.setText(captionValue);
        cb.setTag(extraIntValue);

        cb.setTextColor(Color.parseColor("#FFFFFF"));
        FontController.setDefaultTypefaceToView(cb, parentBaseActivity);
        FontController.setTextSizeToViewSmall(cb);

        cb.setButtonDrawable(R.drawable.checkbox_custom_selector);
        cb.setPadding(padding, 0, padding, 0);

        usersCatalogFiltersCBLayout.addView(cb);

        // The initial state is set after the checkbox is attached. Only a user tap calls the
        // OnClickListener, so this does not start a reload.
        cb.setChecked(checked);

        cb.setOnClickListener(clickListener);

        if(filterCheckboxesMap != null) {
            filterCheckboxesMap.put(extraIntValue, cb);
        }
    }

    /**
     * A missing map, an empty map or an unknown tag all count as unchecked. reloadOwnCatalog
     * therefore reads the checkboxes only for inner organisations and forces all filters on
     * otherwise.
     */
    public boolean ifFilterChecked(int extraIntValue) {
        if((filterCheckboxesMap == null) || (filterCheckboxesMap.size() == 0)) return false;
        final CheckBox ch = filterCheckboxesMap.get(extraIntValue);
        if(ch != null) {
            return ch.isChecked();
        }
        return false;
    }

    /**
     * Nesting counter for batched filter changes. While it is above zero, checkbox clicks are
     * ignored, and endFiltersUpdate reloads once when the counter drops back to zero or below.
     */
    int filtersUpdateCount = 0;

    /**
     * Rebuilds the filter checkboxes only for inner organisations and hides both filter views for
     * every other app. When called again it removes the old checkboxes and clears the map first,
     * so the boxes are not duplicated.
     */
    public void fillFiltersLayout() {
        final boolean showFilters = isInnerOrg();
        if(usersCatalogFiltersCBLayout != null) {
            if(showFilters) {
                usersCatalogFiltersCBLayout.removeAllViews();
                if(filterCheckboxesMap == null) {
                    filterCheckboxesMap = new HashMap<Integer, CheckBox>();
                }
                filterCheckboxesMap.clear();
                int padding = FontController.getPixelsFromDP(2.5f, parentBaseActivity);
                final View.OnClickListener chClick = new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        if(filtersUpdateCount > 0) return;
                        if(v == null) return;
                        // The current collapse state is saved before reloading, so the rebuilt
                        // tree reopens with the same groups collapsed.
                        updateStoredGroupsCollapsed();
                        reloadOwnCatalog(foundUsers);
                    }
                };
                // Departments, branch offices and groups start checked; former employees start
                // unchecked, so fired users are hidden until the user opts in.
                addFilterCheckBox("Отделы", FILTER_DEPARTMENTS_TAG_VALUE, padding, chClick, true);
                addFilterCheckBox("Филиалы", FILTER_BRANCH_OFFICES_TAG_VALUE, padding, chClick, true);
                addFilterCheckBox("Группы", FILTER_GROUPS_TAG_VALUE, padding, chClick, true);
                addFilterCheckBox("Бывшие", FILTER_FIRED_USERS_TAG_VALUE, padding, chClick, false);
            }
            usersCatalogFiltersCBLayout.setVisibility(showFilters ? View.VISIBLE : View.GONE);
        }

        if(usersCatalogFiltersCBScroll != null) {
            usersCatalogFiltersCBScroll.setScrollbarFadingEnabled(false);
            usersCatalogFiltersCBScroll.setHorizontalScrollBarEnabled(true);
            usersCatalogFiltersCBScroll.setVisibility(showFilters ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes null and deleted elements in place through the iterator and returns how many were
     * removed. Example: [a, null, deleted b, c] becomes [a, c] and the method returns 2. A null
     * list returns 0.
     */
    public static int removeDeletedElements(List<Element> elements) {
        if(elements == null) return 0;
        int res = 0;
        Iterator<Element> iterator = elements.iterator();
        Element el = null;
        while (iterator.hasNext()) {
            el = iterator.next();
            if(el != null) {
                if(!el.isDeleted()) {
                    continue;
                }
            }
            iterator.remove();
            res++;
        }
        return res;
    }

    /**
     * Reshapes the top level of the tree for an organisation. Every user node moves under one new
     * node for the organisation, and childless non-user nodes and nodes without an element are
     * dropped. That new node is then added to the set.
     */
    private void invalidateUsersAndSectionsForOneOrg(HashSet<TreeElement> tree, Element orgElement) {
        if(orgElement == null) return;
        if((tree == null) || (tree.size() == 0)) {
            return;
        }
        // The organisation node is built with a null first argument and the organisation as its
        // element. filterSectionsFromInnerOrg recognises it by that element and keeps it.
        final TreeElement allUsers = TreeElement.createTreeElement(null, orgElement);
        TreeElement celem = null;
        Iterator<TreeElement> iterator = tree.iterator();
        while (iterator.hasNext()) {
            celem = iterator.next();
            boolean payload = true;
            if (celem != null) {
                Element el = celem.getOwnElement();
                if (el == null) {
                    payload = true;
                } else {
                    if (el instanceof User) {
                        // пользователи переносятся внутрь элемента организации
                        allUsers.addChild(celem);
                        payload = true;
                    } else {
                        // A section survives only if it has children. An empty department would
                        // otherwise show up as a group with nothing to expand.
                        payload = celem.getChildCount() == 0;
                    }
                }
            }
            if(payload) {
                iterator.remove();
            }
        }
        // The organisation node is added even when no user was moved into it.
        // filterSectionsFromInnerOrg later drops it if it has no children.
        tree.add(allUsers);
    }

    /**
     * Reads the "group_in_org_type" tag in lower case, with an empty string as the default.
     * Comparisons with "отдел" and "филиал" are therefore case-insensitive.
     */
    private String getElementGroupInOrgType(Element elem) {
        if(elem == null) return "";
        return elem.getTagValueFromContent("group_in_org_type", "").toLowerCase();
    }

    /**
     * Drops sections whose type filter is unchecked. It returns without removing anything when all
     * three flags are set, and also when none is set. Otherwise it removes childless nodes and
     * nodes without an element, and decides the rest by type.
     */
    private void filterSectionsFromInnerOrg(
            Element orgElement, HashSet<TreeElement> tree,
            boolean showDepartments, boolean showBranchOffices, boolean showGroups
    ) {
        if(tree == null) {
            return;
        }
        if(tree.size() == 0) {
            return;
        }
        if(showDepartments && showBranchOffices && showGroups) {
            return;
        }
        if((!showDepartments) && (!showBranchOffices) && (!showGroups)) {
            return;
        }
        TreeElement celem = null;
        Iterator<TreeElement> iterator = tree.iterator();
        boolean payload;
        while (iterator.hasNext()) {
            celem = iterator.next();
            payload = true;
            if((celem == null) || (celem.getChildCount() == 0)) {
                payload = true;
            } else {
                Element el = celem == null ? null : celem.getOwnElement();
                if(el == null) {
                    payload = true;
                } else {
                    // The organisation node built by invalidateUsersAndSectionsForOneOrg is kept
                    // whatever the filters say, so the users it holds never disappear.
                    if((orgElement != null) && el.equals(orgElement)) {
                        payload = false;
                    } else {
                        // Any type other than "отдел" or "филиал", including an empty one, counts
                        // as a group. Example: with only departments checked, an "отдел" node
                        // stays, while a "филиал" node and an untyped node are removed.
                        String groupType = getElementGroupInOrgType(el);
                        if(groupType.equals("отдел")) {
                            payload = !showDepartments;
                        } else {
                            if(groupType.equals("филиал")) {
                                payload = !showBranchOffices;
                            } else {
                                payload = !showGroups;
                            }
                        }
                    }
                }
            }
            if(payload) {
                iterator.remove();
            }
        }
    }

    /**
     * Paired with endFiltersUpdate. Checkbox clicks are ignored until the matching end call.
     */
    private void beginFiltersUpdate() {
        filtersUpdateCount++;
    }

    /**
     * Only the call that brings the counter to zero or below saves the collapse state and reloads
     * the catalog.
     */
    private void endFiltersUpdate() {
        filtersUpdateCount--;
        if(filtersUpdateCount <= 0) {
            updateStoredGroupsCollapsed();
            reloadOwnCatalog(foundUsers);
        }
    }

    /**
     * Fills the set from the JSON stored in the organisation's "all_sections" tag, through
     * Container.ensureElementsFillFromStr with argument 4. A missing tag leaves the set unchanged.
     */
    private void fillSectionsFromElement(Element orgElement, HashSet<Element> sectionsOut) {
        if(orgElement == null) return;
        if(sectionsOut == null) return;
        String json = orgElement.getTagValueFromContent("all_sections", null);
        if(json == null) return;
        Container.ensureElementsFillFromStr(sectionsOut, json, 4);
    }

    /**
     * Reads the organisation's "fired_members" JSON array. For each entry with a positive
     * user_guid, it adds the element with that ID in catalog 2. A parse error is logged and leaves
     * whatever was already added.
     */
    private void fillFiredUsersFromElement(Element orgElement, HashSet<Element> usersOut) {
        if(orgElement == null) return;
        if(usersOut == null) return;
        String json = orgElement.getTagValueFromContent("fired_members", null);
        if(json == null) return;
        try {
            final JSONArray jsonArray = JsonEx.getJsonArrayFromStr(json);
            if(jsonArray == null) return;
            JSONObject jo = null;
            Element celem = null;
            int user_guid = 0;
            for(int i = 0; i < jsonArray.length(); i++) {
                jo = jsonArray.getJSONObject(i);
                if(jo == null) continue;
                // The default of -1000 makes entries without user_guid fail the positive-ID check,
                // so they are skipped.
                user_guid = JsonEx.getInt(jo, "user_guid", -1000);
                if(user_guid > 0) {
                    celem = Container.ensureElementByID(user_guid, 2);
                    if(celem != null) {
                        usersOut.add(celem);
                    }
                }
            }
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
    }

    /**
     * Builds the tree for the own-catalog list and returns it. Whatever the outcome, the finally
     * block posts a UI-thread update that replaces ownCatalogElements with the result and restores
     * collapsed groups. A non-null set puts the method in emphasized mode: only those elements are
     * considered, and the organisation membership and fired-user rules are skipped.
     */
    private ArrayList<TreeElement> reloadOwnCatalog(HashSet<Element> emphasizedElements) {
        final ArrayList<TreeElement> ownCatElements = new ArrayList<TreeElement>();
        try {
            int elementsCount = 0;
            Element elementForSort = null;
            final User currUser = NClient.currentUserElement();
            if (currUser == null) {
                // Without a logged-in user, the empty list still flows through the finally block,
                // so the visible tree is cleared.
                RVSLog.logError(TAG, "reloadOwnCatalog: !!!no current user!!!");
            } else {
                final boolean isInnerApp = isInnerApp();
                final HashSet<Element> sectionsHashSet = new HashSet<Element>();
                final HashSet<Element> firedUsers = new HashSet<Element>();
                boolean isEmphasizedMode = emphasizedElements != null;
                final boolean showDepartments, showBranchOffices, showGroups, showFired;
                // Only inner organisations read the checkboxes. Inner community apps show
                // everything, because they have no filter checkboxes.
                if(isInnerApp) {
                    if(isInnerOrg()) {
                        showDepartments = ifFilterChecked(FILTER_DEPARTMENTS_TAG_VALUE);
                        showBranchOffices = ifFilterChecked(FILTER_BRANCH_OFFICES_TAG_VALUE);
                        showGroups = ifFilterChecked(FILTER_GROUPS_TAG_VALUE);
                        showFired = ifFilterChecked(FILTER_FIRED_USERS_TAG_VALUE);
                    } else {
                        showDepartments = showBranchOffices = showGroups = showFired = true;
                    }
                    Element orgElement = null;
                    if(MarketAppInfo.isRVSCenterOneOrg()) {
                        orgElement = InnerOrgElement.getInnerOrgElement();
                    } else {
                        orgElement = RootAppElement.getRootAppElement();
                    }
                    if(orgElement == null) {
                        elementsCount = 0;
                        RVSLog.logError(TAG, "reloadOwnCatalog: no inner org element");
                    } else {
                        // While the organisation element is still unknown, a hard job is marked as
                        // running and an empty list is returned. The finally block still runs and
                        // empties the visible tree until a later reload.
                        if(orgElement.isUnknown()) {
                            HardJobProgress.jobStarted(this);
                            RVSHandler.post(RVSHandler.RM_HARD_JOB_STATE, 1, 0, null);
                            return ownCatElements;
                        } else {
                            // The hard-job state is posted as 1 if any other hard job is still
                            // running, and as 0 otherwise.
                            HardJobProgress.jobDone(this);
                            RVSHandler.post(RVSHandler.RM_HARD_JOB_STATE, HardJobProgress.isAnyHardJobRunning ? 1 : 0, 0, null);

                            // App elements are removed from a list copy, walking backwards by
                            // index. Removals then never shift the indices that are still to be
                            // visited.
                            final ArrayList<Element> sectionsHashSetCopy = new ArrayList<Element>();
                            fillSectionsFromElement(orgElement, sectionsHashSet);
                            sectionsHashSetCopy.addAll(sectionsHashSet);
                            for(int i = sectionsHashSetCopy.size() - 1; i >= 0; i--) {
                                final Element element = sectionsHashSetCopy.get(i);
                                if((element != null) && Element.isElementApp(element)) {
                                    sectionsHashSetCopy.remove(element);
                                }
                            }

                            // In emphasized mode the search set replaces the catalog content.
                            // Otherwise every element of catalog 2 is taken.
                            final HashSet<Element> elementsFromCatalog = new HashSet<Element>();
                            final Catalog usersMainCatalog = Container.ensureCatalogByID(2);
                            if(isEmphasizedMode) {
                                elementsFromCatalog.addAll(emphasizedElements);
                            } else {
                                usersMainCatalog.fillElements(elementsFromCatalog);
                            }
                            final Iterator<Element> iterator = elementsFromCatalog.iterator();
                            if(iterator != null) {
                                Element celem = null;
                                while(iterator.hasNext()) {
                                    celem = iterator.next();
                                    boolean payload = false;
                                    // Null and deleted elements are always dropped. Outside
                                    // emphasized mode, elements that are not children of the
                                    // organisation are dropped too, so only its members remain.
                                    if((celem == null) || celem.isDeleted()) {
                                        payload = true;
                                    } else {
                                        if(!isEmphasizedMode) {
                                            payload = !orgElement.hasChild(celem);
                                        }
                                    }
                                    if(payload) {
                                        iterator.remove();
                                    }
                                }
                            }
                            elementsCount = elementsFromCatalog.size();
                            firedUsers.clear();
                            fillFiredUsersFromElement(orgElement, firedUsers);
                            // Fired users raise the count only outside emphasized mode. This count
                            // only decides whether the message-history fallback below runs.
                            if((firedUsers.size() > 0) && (!isEmphasizedMode)) {
                                elementsCount += firedUsers.size();
                            }

                            // составим список пользователей и элементов для модели
                            if(elementsFromCatalog.size() > 0) {
                                // The tree is built only when at least one catalog element
                                // survived. Sections and fired users alone never produce a tree.
                                final HashSet<Element> elsHashSet = new HashSet<Element>();
                                elsHashSet.addAll(elementsFromCatalog);
                                if(sectionsHashSetCopy.size() > 0) {
                                    removeDeletedElements(sectionsHashSetCopy);
                                }
                                elsHashSet.addAll(sectionsHashSetCopy);
                                // Example: with "Бывшие" unchecked, a fired user who is still a
                                // child of the organisation is removed here; with it checked,
                                // fired users missing from the catalog are added.
                                if(!isEmphasizedMode) {
                                    if(showFired) {
                                        elsHashSet.addAll(firedUsers);
                                    } else {
                                        elsHashSet.removeAll(firedUsers);
                                    }
                                }
                                // The organisation itself is taken out of the element set. It
                                // comes back as the synthetic node that
                                // invalidateUsersAndSectionsForOneOrg creates.
                                elsHashSet.remove(orgElement);
                                final HashSet<TreeElement> tree = TreeElement.getTreeElements(elsHashSet);
                                invalidateUsersAndSectionsForOneOrg(tree, orgElement);
                                filterSectionsFromInnerOrg(orgElement, tree, showDepartments, showBranchOffices, showGroups);
                                ownCatElements.addAll(tree);
                            }
                            elementForSort = orgElement;
                        }
                    }
                } else {
                    // Outside inner apps, the tree holds only users of the current user's main
                    // organisation and that organisation's non-deleted children with category 10.
                    // No filters apply here.
                    showDepartments = showBranchOffices = showGroups = showFired = true;
                    final Element currUserMainOrg = currUser.getMainOrg();
                    // User.defOrg is treated the same as having no organisation.
                    if (currUserMainOrg == null || currUserMainOrg == User.defOrg) {
                        elementsCount = 0;
                        RVSLog.logInfo(TAG, "reloadOwnCatalog: no main org");
                    } else {
                        final ArrayList<Element> elements = new ArrayList<Element>();
                        final Catalog usersMainCatalog = Container.ensureCatalogByID(2);
                        usersMainCatalog.fillElements(elements);
                        final int elementsListCount = elements.size();
                        // составляем список пользователей, которые состоят
                        // в одной организации с текущим пользователем
                        ArrayList<Element> usersList = null;
                        Element celem;
                        for (int i = 0; i < elementsListCount; i++) {
                            celem = elements.get(i);
                            if ((celem != null) && !celem.isDeleted() && (celem instanceof User)) {
                                if (currUserMainOrg.hasChild(celem)) {
                                    if (usersList == null) {
                                        usersList = new ArrayList<Element>();
                                    }
                                    usersList.add(celem);
                                }
                            }
                        }
                        // составляем список групп, которые принадлежат одной организации
                        // с текущим пользователем
                        ArrayList<Element> groupsList = null;
                        for (Element orgChild : currUserMainOrg.getChilds()) {
                            if ((orgChild != null) && !orgChild.isDeleted() && (orgChild.getCatId() == 10)) {
                                if (groupsList == null) {
                                    groupsList = new ArrayList<Element>();
                                }
                                groupsList.add(orgChild);
                            }
                        }
                        // Groups are never shown on their own. When the organisation has no listed
                        // users the count stays 0, and the fallback below takes over.
                        if((usersList == null) || (usersList.size() <= 0)) {
                            elementsCount = 0;
                        } else {
                            final HashSet<Element> elsHash = new HashSet<Element>();
                            elsHash.addAll(usersList);
                            if(groupsList != null && groupsList.size() > 0) {
                                elsHash.addAll(groupsList);
                            }
                            elementsCount = elsHash.size();
                            final HashSet<TreeElement> tree = TreeElement.getTreeElements(elsHash);
                            ownCatElements.addAll(tree);
                        }
                    }
                }
                // Falls back to a flat list of users with stored messages, one node per user. The
                // fallback is skipped in inner apps during a search, so an empty search result
                // stays empty instead of showing the message partners.
                if((elementsCount == 0) && ((!isInnerApp) || (!isEmphasizedMode))) {
                    // получим пользователей с которыми переписывались
                    RVSLog.logInfo(TAG, "reloadOwnCatalog: get users with messages");
                    Cursor cursor = null;
                    try {
                        cursor = DB.makeRawQuery(Tables.MSGS.getAllUsersWithMsgs());
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                final int userID = cursor.getInt(0);
                                // The current user is excluded. Each remaining ID is resolved
                                // through catalog 2 from the cache, and each gets its own
                                // top-level node without a parent.
                                if (userID != NClient.currentUserID()) {
                                    final Element userFromCache = Container.ensureElementByID(userID, 2);
                                    ownCatElements.add(TreeElement.createTreeElement(null, userFromCache));
                                }

                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // In inner apps the organisation node is sorted first, and departments and then
                // branch offices are placed ahead of other sections. Other apps sort users before
                // groups and then by name.
                final TreeElementContactsComparator comparator = new TreeElementContactsComparator();
                if(isInnerApp()) {
                    comparator.topElement = elementForSort;
                    comparator.checkDepartmentsAndBranchOffices = true;
                }
                Collections.sort(ownCatElements, comparator);
            }
        } finally {
            // The shared list is changed only on the UI thread, because the adapter reads it
            // there. Restoring the collapsed groups afterwards reapplies the saved state to the
            // new group positions.
            BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                @Override
                public void run() {
                    ownCatalogElements.clear();
                    ownCatalogElements.addAll(ownCatElements);
                    if (userOwnCatalogAdapter != null) {
                        userOwnCatalogAdapter.notifyDataSetChanged();
                        restoreGroupsCollapsed();
                    }
                }
            });
        }
        // The list returned here is the same one the posted runnable copies into the adapter.
        // Callers that pass it to showResults with refreshLists set copy it a second time.
        return ownCatElements;
    }

    /**
     * обновить все адаптеры
     */
    public void refreshAdapters() {
        // Only tells both adapters to redraw, for example after downloads complete; the data is
        // not rebuilt.
        if (userOwnCatalogAdapter != null) {
            userOwnCatalogAdapter.notifyDataSetChanged();
        }
        if (userSearchListAdapter != null) {
            userSearchListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @brief показан ли сейчас список собственного каталога пользователей
     */
    public boolean ownCatalogShown() {
        // True for VISIBLE or INVISIBLE. Catalog and message changes reload the tree only while
        // this holds.
        return availableUsersListView != null && availableUsersListView.getVisibility() != View.GONE;
    }

    /**
     * @brief вызывается из активити по onResume()
     */
    public void doOnResume() {
        if(firstLaunch) {
            firstLaunch = false;
            // The false last argument keeps the stored collapsed groups; they are reapplied after
            // the reload.
            showResults(false, false, userSearchResultItems, reloadOwnCatalog(foundUsers), false);
        } else {
            if(ownCatalogShown()) {
                showResults(false, false, userSearchResultItems, reloadOwnCatalog(foundUsers), false);
            }
        }
        // Runs even when no reload happened, so returning to the screen reapplies the saved
        // collapse state to the current list.
        restoreGroupsCollapsed();
    }

    /**
     * @brief вызывается из активити по onPause()
     */
    public void doOnPause() {
        // The collapse state is saved on both pause and stop, so it survives the activity going
        // away.
        updateStoredGroupsCollapsed();
    }

    /**
     * @brief вызывается из активити по onStop()
     */
    public void doOnStop() {
        updateStoredGroupsCollapsed();
    }

    /**
     * @brief вызывается из активити по onStart()
     */
    public void doOnStart() {

    }

    /**
     * @brief передать действие отправки сообщения пользователю в интерфейс
     * @param userGuid идентификатор пользователя
     */
    public void doActionWriteMsgToUser(int userGuid) {
        // Delegates to the interface passed to the constructor; a null interface makes this a
        // no-op.
        if (actionWriteMsgToUserInterface != null) {
            actionWriteMsgToUserInterface.doActionWriteMsgToUser(userGuid);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(final View view) {
        if (view == null) return;
        // The search button and its image run the same inline search. The global search button
        // opens another activity with the typed text.
        switch (view.getId()) {
            case R.id.usersCatalogBtnSearch:
            case R.id.usersCatalogImgSearch:
                String searchText = null;
                if(searchTextValue != null) {
                    searchText = searchTextValue.getText().toString();
                }
                runSearch(searchText);
                break;
            case R.id.usersCatalogGlobalSearchBtn:
                if(searchTextValue != null) {
                    final Intent intent = new Intent(parentBaseActivity, GlobalSearchActivity.class);
                    // The extras carry search type 0, the current text, which is an empty string
                    // if the field is empty, and a fixed checkbox string that depends on
                    // isInnerOrg.
                    BundleIntentUtils.putParamToIntent(intent, "global_search_type", 0);
                    BundleIntentUtils.putParamToIntent(intent, "global_search_string", StringEx.strDef(searchTextValue.getText().toString(), ""));
                    BundleIntentUtils.putParamToIntent(intent, "global_checkbox_string", isInnerOrg() ? "1;0;1;" : "1;0;0;");
                    BaseActivity.safeStartIntent(parentBaseActivity, intent, "ucrc:totalSearchBtn");
                }
                break;
        }
    }

    /**
     * Builds the query-string suffix for the search URL. A null or empty word, or a failure to
     * encode it, returns an empty string, which runSearch treats as a request to show the full
     * catalog.
     */
    public String getSearchParams(String searchWord) {
        String res = "";
        if ((searchWord == null) || (searchWord.length() == 0)) {
            return res;
        }
        String word = "";
        try {
            // Example: "Ann Lee" is encoded as "&word=Ann+Lee".
            word = "&word=" + URLEncoder.encode(searchWord, "utf-8");
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
            RVSLog.logError(TAG, "getSearchParams error " + e.getMessage());
            return res;
        }
        String company_id = "";
        if(isInnerOrg()) {
            final int innerOrgId = NClient.currentUserInnerOrgId();
            // The organisation filter is added only for inner organisations with a positive
            // organisation ID.
            if(innerOrgId > 0) {
                company_id = String.format("&company_id=%d&is_solr_search_wildcard=1", innerOrgId);
            }
        }
        // Example: "Ann" in an inner organisation with ID 7 gives
        // "&word=Ann&mode=subjects&types=user&company_id=7&is_solr_search_wildcard=1"; outside
        // such an organisation it gives "&word=Ann&mode=subjects&types=user".
        return String.format("%s&mode=subjects&types=user%s", word, company_id);
    }

    /**
     * @brief запустить поиск по запросу
     * @param searchWord значение поискового запроса
     */
    public void runSearch(final String searchWord) {
        final String url;
        String params = getSearchParams(searchWord);
        // An empty query clears the search state and rebuilds the full catalog synchronously. The
        // true flag also drops the stored collapsed groups.
        if(params.length() == 0) {
            foundUsers = null;
            showResults(false, false, userSearchResultItems, reloadOwnCatalog(null), true);
            return;
        }
        // The parameters are appended to the prepared search endpoint URL. Results arrive later
        // through httpSearchUsersCatalogTask.onPostExecute, which calls showSearchResults.
        url = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlSolrSearch()) + params;
        RVSLog.logInfo(TAG, "solr=" + url);
        final httpSearchUsersCatalogTask task = new httpSearchUsersCatalogTask(url, "Поиск", "search params=" + params, parentBaseActivity, searchWord, this);
        task.execute();
    }

    /**
     * @brief отображение
     * @param isSearchResult указывает режим отображения. True - отображение результатов поиска, False - все возможные пользователи
     */
    public void showResults(final boolean isSearchResult, boolean refreshLists,
                               final ArrayList<GlobalSearchItemClass> foundItems, final ArrayList<TreeElement> ownUsersList, final boolean zeroFiltersOnNoEmptySearch) {
        // Chooses the visible list and the empty-state text. refreshLists controls whether the
        // backing lists are replaced on the UI thread. zeroFiltersOnNoEmptySearch controls whether
        // the stored collapsed groups are dropped or first saved from the current view.
        if (availableUsersListView == null || searchResultUsersListView == null) {
            return;
        }

        if(zeroFiltersOnNoEmptySearch) {
            dropStoredGroupsCollapsed();
        } else {
            updateStoredGroupsCollapsed();
        }

        boolean showEmptyScreen = false;
        String captionValue = "Не найдено ни одного пользователя";
        // Search mode differs by app type. Other apps show the plain result list, while inner apps
        // reuse the tree list narrowed to the found users.
        if (isSearchResult) {
            showEmptyScreen = foundItems == null || foundItems.size() == 0;
            if(!isInnerApp()) {
                availableUsersListView.setVisibility(View.GONE);
                searchResultUsersListView.setVisibility(View.VISIBLE);
                if(refreshLists) {
                    BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                        @Override
                        public void run() {
                            userSearchResultItems.clear();
                            if (foundItems != null) {
                                userSearchResultItems.addAll(foundItems);
                            }
                            if (userSearchListAdapter != null) {
                                userSearchListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    // Without refreshLists, the result list is replaced directly on the calling
                    // thread and the adapter is not notified.
                    userSearchResultItems.clear();
                    if (foundItems != null) {
                        userSearchResultItems.addAll(foundItems);
                    }
                }
            } else {
                // Here the empty state depends on the foundUsers field and not on foundItems,
                // which showSearchResults passes as null for inner apps.
                showEmptyScreen = foundUsers != null && foundUsers.size() == 0;
                searchResultUsersListView.setVisibility(View.GONE);
                availableUsersListView.setVisibility(!showEmptyScreen ? View.VISIBLE : View.GONE);
                if(refreshLists) {
                    BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                        @Override
                        public void run() {
                            ownCatalogElements.clear();
                            ownCatalogElements.addAll(ownUsersList);
                            if (userOwnCatalogAdapter != null) {
                                userOwnCatalogAdapter.notifyDataSetChanged();
                                restoreGroupsCollapsed();
                            }
                        }
                    });
                }
            }
        } else {
            // Without a search, an empty or null tree shows the "Нет пользователей" caption
            // instead of the not-found text.
            showEmptyScreen = ownUsersList == null || ownUsersList.size() == 0;
            searchResultUsersListView.setVisibility(View.GONE);
            availableUsersListView.setVisibility(View.VISIBLE);
            if (refreshLists) {
                BaseActivity.safeRunOnUiThread(parentBaseActivity, new Runnable() {
                    @Override
                    public void run() {
                        ownCatalogElements.clear();
                        ownCatalogElements.addAll(ownUsersList);
                        if (userOwnCatalogAdapter != null) {
                            userOwnCatalogAdapter.notifyDataSetChanged();
                            restoreGroupsCollapsed();
                        }
                    }
                });
            }
            captionValue = "Нет пользователей";
        }
        // Showing the empty state also hides both lists, even if a branch above made one of them
        // visible.
        showNothingToShowLayout(showEmptyScreen, captionValue);
    }

    /**
     * Clears every collapse marker, so the next restore expands all groups.
     */
    private void dropStoredGroupsCollapsed() {
        GlobalOptionsController.storeOptionStringValue(
                INI_SECTION_USER_CATALOG,
                INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE,
                "", true
        );
    }

    /**
     * Merges the live expand state into the stored markers. Each group with an element first has
     * its marker removed and then, if collapsed, appended again. Markers of groups not on screen
     * stay untouched. Nodes without an element are skipped.
     */
    private void updateStoredGroupsCollapsed() {
        if((availableUsersListView == null) || (userOwnCatalogAdapter == null)) return;
        String storedBins = GlobalOptionsController.getOptionStringValue(
                INI_SECTION_USER_CATALOG,
                INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE,
                "", true
        );

        final int groupsCount = userOwnCatalogAdapter.getGroupCount();
        for(int i = 0; i < groupsCount; i++) {
            final TreeElement groupElement = (TreeElement) userOwnCatalogAdapter.getGroup(i);
            final Element groupBaseElement = groupElement == null ? null : groupElement.getOwnElement();
            if(groupBaseElement == null) continue;
            final int groupID = groupBaseElement.getId();

            final boolean isExpanded = availableUsersListView.isGroupExpanded(i);
            // The pipes on both sides keep the IDs apart. Example: with "|15=false|" stored,
            // looking for group 5 searches for "|5=false|", which does not match.
            final String scanBin = String.format("|%d=%s|", groupID, String.valueOf(false));
            // убираем старое значение
            storedBins = storedBins.replace(scanBin, "");
            if(!isExpanded) {
                // добавляем строку которая означает что группа свёрнута
                storedBins = String.format("%s%s", storedBins, scanBin);
            }
        }

        RVS.logForDevelopment(TAG, "catalogStore:collapsed>" + storedBins);

        // Writes the merged marker string back, even when nothing changed.
        GlobalOptionsController.storeOptionStringValue(
                INI_SECTION_USER_CATALOG,
                INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE,
                storedBins, true
        );
    }

    /**
     * Expands every group that has no collapse marker and collapses every group that has one. It
     * does nothing while the tree list is hidden, and groups without an element keep their current
     * state.
     */
    private void restoreGroupsCollapsed() {
        if((availableUsersListView == null) || (userOwnCatalogAdapter == null)) {
            RVS.logForDevelopment(TAG, "restore:!!!no lv or adapter");
            return;
        }
        if(availableUsersListView.getVisibility() != View.VISIBLE) {
            return;
        }
        String storedBins = GlobalOptionsController.getOptionStringValue(
                INI_SECTION_USER_CATALOG,
                INI_USER_CATALOG_COLLAPSED_GROUPS_VALUE,
                "", true
        );

        final int groupsCount = userOwnCatalogAdapter.getGroupCount();
        RVS.logForDevelopment(TAG, "restore:collapsed>count=" + groupsCount);
        for(int i = 0; i < groupsCount; i++) {
            final TreeElement groupElement = (TreeElement) userOwnCatalogAdapter.getGroup(i);
            final Element groupBaseElement = groupElement == null ? null : groupElement.getOwnElement();
            if(groupBaseElement == null) continue;
            final int groupID = groupBaseElement.getId();

            // An empty stored string means no group is collapsed.
            boolean storedCollapsed = (storedBins.length() > 0) ? storedBins.contains(String.format("|%d=%s|", groupID, String.valueOf(false))) : false;
            if(!storedCollapsed) {
                // группа не отмечена как свёрнутая
                RVS.logForDevelopment(TAG, "restore:expand>group_" + i);
                availableUsersListView.expandGroup(i);
            } else {
                RVS.logForDevelopment(TAG, "restore:collapse>group_" + i);
                // надо свернуть
                availableUsersListView.collapseGroup(i);
            }
        }
    }

    /**
     * Expands every group without touching the stored markers, so the next restore can collapse
     * them again.
     */
    public void expandAllGroups() {
        if((availableUsersListView != null) && (userOwnCatalogAdapter != null)) {
            int count = userOwnCatalogAdapter.getGroupCount();
            for(int i = 0; i < count; i++) {
                availableUsersListView.expandGroup(i);
            }
        }
    }

    /**
     * Receives the parsed search response. It stores the found set and then shows either the tree
     * narrowed to those users, in inner apps, or the plain result list. In the latter case the
     * current tree list is passed through unchanged.
     */
    public void showSearchResults(List<GlobalSearchItemClass> items, HashSet<Element> foundUsers) {
        ArrayList<GlobalSearchItemClass> searchItemResults = new ArrayList<GlobalSearchItemClass>();
        if(items != null) {
            searchItemResults.addAll(items);
        }
        this.foundUsers = foundUsers;
        if(isInnerApp()) {
            showResults(true, true, null, reloadOwnCatalog(foundUsers), false);
        } else {
            showResults(true, true, searchItemResults, ownCatalogElements, false);
        }
    }

    /**
     * @brief функция обработки сообщений
     * @param msg сообщение
     * @return возвращаем признак обработанности
     */
    public boolean doHandleMessage(final Message msg) {
        // Returns true only for a completion of one of this controller's own contact jobs, shown
        // with a toast. Catalog and message changes trigger a reload but return false, so the
        // caller still treats them as unhandled.
        switch (msg.what) {
            case RVSHandler.RM_CATALOG_CHANGED:
            case RVSHandler.RM_MESSAGES_CHANGED: {
                if(ownCatalogShown()) {
                    updateStoredGroupsCollapsed();
                    reloadOwnCatalog(foundUsers);
                }
                return false;
            }
            case RVSHandler.RM_DOWNLOAD_COMPLETE: {
                refreshAdapters();
                return false;
            }
            case RVSHandler.RM_NJOB_DONE: {
                if (msg.obj instanceof NJob) {
                    final NJob job = (NJob) msg.obj;
                    // Only jobs whose callback handler is this activity's handler are matched
                    // against the stored jobs.
                    if (job.getCallbackHandler() == parentBaseActivity.getHandler()) {

                        // The soft reference may already be cleared. In that case the job is not
                        // recognised, no toast appears and the message is not consumed.
                        if(addUserToContactsJob != null && addUserToContactsJob.get() != null && addUserToContactsJob.get().equals(job)) {
                            final boolean jobRes = job.errorCode == 0;
                            String res = jobRes ? "добавлен" : "не добавлен";
                            Toast.makeText(parentBaseActivity, String.format("Контакт %s", res), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        if(removeUserFromContactsJob != null && removeUserFromContactsJob.get() != null && removeUserFromContactsJob.get().equals(job)) {
                            final boolean jobRes = job.errorCode == 0;
                            String res = jobRes ? "удален" : "не удален";
                            // Removals show a toast only on failure, while additions report both
                            // success and failure.
                            if(!jobRes) {
                                Toast.makeText(parentBaseActivity, String.format("Контакт %s", res), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }

                        if(addGroupToContactsJob != null && addGroupToContactsJob.get() != null && addGroupToContactsJob.get().equals(job)) {
                            final boolean jobRes = job.errorCode == 0;
                            String res = jobRes ? "добавлена" : "не добавлена";
                            Toast.makeText(parentBaseActivity, String.format("Группа %s в контакты", res), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        if(removeGroupFromContactsJob != null && removeGroupFromContactsJob.get() != null && removeGroupFromContactsJob.get().equals(job)) {
                            final boolean jobRes = job.errorCode == 0;
                            String res = jobRes ? "удалена" : "не удалена";
                            if(!jobRes) {
                                Toast.makeText(parentBaseActivity, String.format("Группа %s", res), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Collects the elements of the group's direct children that are Users. Nested groups are not
     * searched, and a null group gives an empty set.
     */
    private static HashSet<Element> getUsersChildrenFromGroup(TreeElement groupToProcess) {
        final HashSet<Element> res = new HashSet<Element>();
        if (groupToProcess != null) {
            final Iterator<TreeElement> iterator = groupToProcess.getChildesIterator();
            TreeElement celem;
            Element selem;
            while (iterator.hasNext()) {
                celem = iterator.next();
                if (celem == null) continue;
                if (celem.getOwnElement() == null) {
                    continue;
                }
                selem = celem.getOwnElement();
                if ((selem != null) && (selem instanceof User)) {
                    res.add(selem);
                }
            }
        }
        return res;
    }

    /**
     * @brief убрать пользователя из списка контактов
     * @param userToContactList пользователь которого нужно убрать
     * @return
     */
    private boolean removeUserFromContacts(final User userToContactList) {
        // Always returns true, so a popup click is always consumed. Null users and the current
        // user are ignored, and nothing is asked for users who are not in the contact list.
        if (userToContactList == null) {
            return true;
        }
        if (userToContactList.getId() == NClient.currentUserID()) {
            return true;
        }
        if (userToContactList.isUserInContactList()) {
            final DialogInfo diInfo = new DialogInfo("Справочник", "Удалить пользователя из контактов?", 2, -1);
            DialogActivity.showDialogForActivity(parentBaseActivity, diInfo, new DialogInfo.IDialogResult() {
                @Override
                public void onDialogResult(final DialogInfo dialogInfo, final int dialogResult) {
                    // Only dialog result 2 goes on. The network check happens after confirmation,
                    // so going offline while the dialog is open still blocks the job.
                    if (dialogResult == 2) {
                        if (!NClient.getIsOnline()) {
                            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                                Toast.makeText(parentBaseActivity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                                RVSLog.logWarning(TAG, "remove user from contacts from menuitem nclient not online");
                            }
                            return;
                        }
                        final NJobOnlineSend job = ContactList.uiDelUserFromContacts(userToContactList, parentBaseActivity.getHandler(), null);
                        if(job != null) {
                            // Only the latest removal job is tracked. A newer request replaces the
                            // reference, so the result of the earlier job is no longer reported.
                            removeUserFromContactsJob = new SoftReference<NJobOnlineSend>(job);
                        }
                    }
                }
            }, false);
        }
        return true;
    }

    /**
     * @brief добавить пользователя в список контактов
     * @param userToContactList пользователь которого нужно добавить
     * @return
     */
    private boolean addUserToContacts(final User userToContactList) {
        // Opens the group chooser with defaultGroupForContacts preselected, and always returns
        // true. Result code 0 from the dialog starts the addition, provided the device is online.
        if (userToContactList != null) {
            AddToContactsDialog.showAddToContactsDialog(parentBaseActivity, userToContactList, defaultGroupForContacts, new AddToContactsDialog.OnAddToGroupListener() {
                @Override
                public void onAddToGroupListener(final int resultCode, final Element.ContactGroup contactGroup, String groupName) {
                    if (resultCode == 0) {
                        if (!NClient.getIsOnline()) {
                            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                                Toast.makeText(parentBaseActivity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                                RVSLog.logWarning(TAG, "add user to contacts group from menuitem nclient not online");
                            }
                            return;
                        }
                        NJobOnlineSend job = null;
                        // An existing contact group takes priority. Otherwise a non-empty new
                        // group name creates that group with the user. With neither, no job is
                        // created.
                        if(contactGroup != null) {
                            job = ContactList.uiAddUser(userToContactList, contactGroup, parentBaseActivity.getHandler(), null);
                        } else if((groupName != null) && (groupName.length() > 0)) {
                            job = ContactList.uiAddUserToNewGroup(userToContactList, groupName, parentBaseActivity.getHandler(), null);
                        }
                        if(job != null) {
                            addUserToContactsJob = new SoftReference<NJobOnlineSend>(job);
                        }
                    }
                }
            }, 0);
        }
        return true;
    }

    /**
     * @brief вернуть сколько пользователей в группе есть в списке контактов, сколько
     * в нём отсутствует, есть ли сама группа в списке
     * @param elemToCheck элемент группы из дерева
     * @return
     */
    public static GroupInContactsState analyzeGroupState(TreeElement elemToCheck) {
        // Returns null when the tree node or its element is missing. Otherwise it returns a state
        // holding the group's direct user children, minus the current user, each sorted by whether
        // it is a member of the contact group with the same name.
        GroupInContactsState res = null;
        if (elemToCheck == null) return res;
        Element baseElement = elemToCheck.getOwnElement();
        if (baseElement == null) return res;

        res = new GroupInContactsState();
        final HashSet<Element> usersInThisGroup = getUsersChildrenFromGroup(elemToCheck);
        if (NClient.currentUserElement() != null) {
            usersInThisGroup.remove(NClient.currentUserElement());
        }
        // A group whose only user is the current user, or that has no users at all, yields an
        // empty state, so both can-add and can-remove are false.
        if (usersInThisGroup.size() == 0) {
            return res;
        }
        res.addUsersInGroup(usersInThisGroup);
        // Catalog -1 is searched for the first non-deleted, non-virtual contact group whose name
        // equals the directory group's name. The name comparison is exact.
        final Catalog contactsCatalog = Container.ensureCatalogByID(-1);
        final ArrayList<Element> contactsList = new ArrayList<Element>();
        contactsCatalog.fillElements(contactsList);

        Iterator<Element> iterator = contactsList.iterator();
        Element celem = null;
        Element.ContactGroup groupElement = null;
        if (iterator != null) {
            while (iterator.hasNext()) {
                celem = iterator.next();
                if ((celem != null) && !celem.isDeleted() && !celem.isVirtual() && (celem instanceof Element.ContactGroup)) {
                    Element.ContactGroup currContactGroup = (Element.ContactGroup) celem;
                    if (currContactGroup.getName().equals(baseElement.getName())) {
                        groupElement = currContactGroup;
                        break;
                    }
                }
            }
        }

        // When no matching contact group exists, every user counts as not in contacts and
        // alreadyInContacts stays false.
        if (groupElement == null) {
            res.addUserNotInContacts(usersInThisGroup);
            return res;
        }

        res.alreadyInContacts = true;
        final HashSet<Element> usersInContactsList = new HashSet<Element>();
        usersInContactsList.addAll(groupElement.getChilds());
        if (usersInContactsList.size() == 0) {
            res.addUserNotInContacts(usersInThisGroup);
            return res;
        }

        Element tElement;
        Iterator<Element> iterator2;
        iterator2 = usersInThisGroup.iterator();
        while (iterator2.hasNext()) {
            tElement = iterator2.next();
            if (tElement == null) {
                continue;
            }
            // Example: a group holds users A, B and C, B is the current user, and the contact
            // group holds A. The result is usersInGroup {A, C}, already in contacts {A} and not in
            // contacts {C}, so the group can be added and also removed.
            if (usersInContactsList.remove(tElement)) {
                res.addUserAlreadyInContacts(tElement);
            } else {
                res.addUserNotInContacts(tElement);
            }
        }
        return res;
    }

    /**
     * @brief добавить пользователей группы в соответствующую группу контактов
     * @param groupElement элемент группы из дерева
     * @param groupToContactsListState состояние группы, если уже вычислено
     */
    public void addGroupToContacts(final TreeElement groupElement, GroupInContactsState groupToContactsListState) {
        // The online check comes first, so even an invalid group only reports the missing
        // connection while offline. The state is computed only when the caller did not pass one.
        if (!NClient.getIsOnline()) {
            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                Toast.makeText(parentBaseActivity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                RVSLog.logWarning(TAG, "addGroup nclient not online");
            }
            return;
        }
        if(groupToContactsListState == null) {
            groupToContactsListState = analyzeGroupState(groupElement);
        }
        if(groupToContactsListState == null) {
            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                Toast.makeText(parentBaseActivity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                RVSLog.logWarning(TAG, "addGroupToContacts no state");
            }
            return;
        }
        // Adding needs at least one group user and at least one user who is not yet in the contact
        // group; otherwise the reason is shown as a toast.
        boolean mayAdd = groupToContactsListState.hasUsersInGroup();

        String failReason = null;
        if(!mayAdd) {
            failReason = "Нельзя выполнить действие, в группе нет пользователей";
        } else {
            if(!groupToContactsListState.hasUsersNotInContacts()) {
                failReason = "Нельзя выполнить действие, все пользователи уже добавлены";
            }
        }
        if(failReason != null) {
            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                Toast.makeText(parentBaseActivity, failReason, Toast.LENGTH_LONG).show();
                RVSLog.logWarning(TAG, String.format("addGroup no add reason=\"%s\"", failReason));
            }
            return;
        }
        final DialogInfo diInfo = new DialogInfo("Справочник", String.format("Добавить пользователей группы \"%s\" в соответствующую группы контактов?", groupElement.getOwnElement().getName()), 2, -1);
        final GroupInContactsState groupStateForDialog = groupToContactsListState;
        DialogActivity.showDialogForActivity(parentBaseActivity, diInfo, new DialogInfo.IDialogResult() {
            @Override
            public void onDialogResult(final DialogInfo dialogInfo, final int dialogResult) {
                if (dialogResult == 2) {
                    // The job receives every user of the group, not only the missing ones. It runs
                    // only on dialog result 2.
                    final NJobOnlineSend job = ContactList.uiAddGroupOfUsersToContacts(groupElement.getOwnElement(), groupStateForDialog.usersInGroup, parentBaseActivity.getHandler(), null);
                    if(job != null) {
                        addGroupToContactsJob = new SoftReference<NJobOnlineSend>(job);
                    }
                }
            }
        }, false);
    }

    /**
     * @brief удалить пользователей группы из соответствующей группы контактов
     * @param groupElement элемент группы который надо удалить из списка контактов
     * @param groupToContactsListState состояние группы, если уже вычислено
     */
    public void removeGroupFromContacts(final TreeElement groupElement, GroupInContactsState groupToContactsListState) {
        // Same steps as addGroupToContacts, but removal needs the matching contact group to exist
        // and to hold at least one of the group's users.
        if (!NClient.getIsOnline()) {
            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                Toast.makeText(parentBaseActivity, "Нельзя выполнить действие, нет связи с сетью", Toast.LENGTH_LONG).show();
                RVSLog.logWarning(TAG, "addGroup nclient not online");
            }
            return;
        }
        if(groupToContactsListState == null) {
            groupToContactsListState = analyzeGroupState(groupElement);
        }
        if(groupToContactsListState == null) {
            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                Toast.makeText(parentBaseActivity, "Нельзя выполнить действие, неизвестная ошибка", Toast.LENGTH_LONG).show();
                RVSLog.logWarning(TAG, "deleteGroupFromContacts no state");
            }
            return;
        }
        boolean groupAlreadyInContactsList = groupToContactsListState.alreadyInContacts;

        String failReason = null;

        if(!groupAlreadyInContactsList) {
            failReason = "Нельзя выполнить действие, группа не в контактах";
        } else {
            boolean atLeastOneUserInGroup = groupToContactsListState.hasUsersAlreadyInContacts();
            if(!atLeastOneUserInGroup) {
                failReason = "Нельзя выполнить действие, нет пользователей для удаления из группы в контактах";
            }
        }

        if(failReason != null) {
            if (BaseActivity.isActivityValid(parentBaseActivity)) {
                Toast.makeText(parentBaseActivity, failReason, Toast.LENGTH_LONG).show();
                RVSLog.logWarning(TAG, String.format("removeGroup no remove reason=\"%s\"", failReason));
            }
            return;
        }

        final DialogInfo diInfo = new DialogInfo("Справочник", String.format("Удалить пользователей группы \"%s\" из соответствующей группы контактов?", groupElement.getOwnElement().getName()), 2, -1);
        final GroupInContactsState groupStateForDialog = groupToContactsListState;
        DialogActivity.showDialogForActivity(parentBaseActivity, diInfo, new DialogInfo.IDialogResult() {
            @Override
            public void onDialogResult(final DialogInfo dialogInfo, final int dialogResult) {
                if (dialogResult == 2) {
                    // The whole user set of the group is sent for removal, and the job is tracked
                    // for the completion toast.
                    final NJobOnlineSend job = ContactList.uiRemoveGroupWithUsersFromContacts(groupElement.getOwnElement(), groupStateForDialog.usersInGroup, parentBaseActivity.getHandler(), null);
                    if(job != null) {
                        removeGroupFromContactsJob = new SoftReference<NJobOnlineSend>(job);
                    }
                }
            }
        }, false);
    }

    /**
     * @brief показать блок когда нет данных
     * @param show для отображения или скрытия блока
     * @param captionTextValue значение заголовка
     */
    public void showNothingToShowLayout(boolean show, String captionTextValue) {
        // The caption is always updated. Hiding the panel does not bring back a list; only showing
        // it hides both lists.
        if (nothingToShowLayout != null && nothingToShowCaption != null) {
            nothingToShowCaption.setText(captionTextValue);
            nothingToShowLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            if(show) {
                if (availableUsersListView != null) {
                    availableUsersListView.setVisibility(View.GONE);
                }
                if (searchResultUsersListView != null) {
                    searchResultUsersListView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * @brief загрузка собственного каталога пользователей в фоне
     */
    public static class loadOwnCatalogTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * Background variant of reloadOwnCatalog. The tree is built off the UI thread into this
         * private list and copied into the controller in onPostExecute. It reads the static
         * section and fired-user sets instead of element tags, and applies no filter checkboxes.
         */
        private ArrayList<TreeElement> localCatalogElements = new ArrayList<TreeElement>();
        /**
         * Hard-job state posted when the task finishes: 1 while the organisation element is
         * unknown, otherwise whether any hard job is still running. It stays 0 when there is no
         * current user.
         */
        private int paramForHardJobState = 0;
        private UserCatalogRepresentationController controller = null;

        public loadOwnCatalogTask(UserCatalogRepresentationController controller) {
            this.controller = controller;
        }

        /**
         * The task continues only while the controller exists and its activity is still valid.
         */
        @Override
        public boolean isVisualActivityValid() {
            return (controller != null) && BaseActivity.isActivityValid(controller.parentBaseActivity);
        }

        private void setValuesToController() {
            if (controller == null) {}
        }

        /**
         * Marks the controller's hard job as started. onPostExecute ends it in a finally block, so
         * it is ended on every path through onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            if (controller != null) {
                HardJobProgress.jobStarted(controller);
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            if (!isVisualActivityValid()) {
                return null;
            }
            localCatalogElements.clear();
            if (NClient.currentUserElement() == null) {
                RVSLog.logError(TAG, "reloadOwnCatalog: !!!no current user!!!");
                paramForHardJobState = 0;
                return null;
            }
            // Apps that are neither inner organisation nor inner community apps take the
            // main-organisation branch, the same split as isInnerApp in the controller.
            if (!MarketAppInfo.isRVSCenterOneOrg() && !MarketAppInfo.isInnerOrgApp() && !MarketAppInfo.isInnerComApp()) {
                final Element mainOrg = NClient.currentUserElement().getMainOrg();
                if (mainOrg != User.defOrg) {
                    final ArrayList<Element> elements = new ArrayList<Element>();
                    Container.ensureCatalogByID(2).fillElements(elements);
                    // пользователи из одной организации с текущим пользователем
                    ArrayList<Element> usersList = null;
                    for (int i = 0; i < elements.size(); i++) {
                        final Element celem = elements.get(i);
                        // Deleted users are collected here as well and removed afterwards by
                        // removeDeletedElements.
                        if ((celem != null) && (celem instanceof User) && mainOrg.hasChild(celem)) {
                            if (usersList == null) {
                                usersList = new ArrayList<Element>();
                            }
                            usersList.add(celem);
                        }
                    }
                    // группы организации текущего пользователя
                    ArrayList<Element> groupsList = null;
                    for (Element orgChild : mainOrg.getChilds()) {
                        if ((orgChild != null) && (orgChild.getCatId() == 10)) {
                            if (groupsList == null) {
                                groupsList = new ArrayList<Element>();
                            }
                            groupsList.add(orgChild);
                        }
                    }
                    if ((usersList != null) && (usersList.size() > 0)) {
                        final HashSet<Element> elsHash = new HashSet<Element>();
                        removeDeletedElements(usersList);
                        elsHash.addAll(usersList);
                        if ((groupsList != null) && (groupsList.size() > 0)) {
                            removeDeletedElements(groupsList);
                            elsHash.addAll(groupsList);
                        }
                        localCatalogElements.addAll(TreeElement.getTreeElements(elsHash));
                    }
                } else {
                    RVSLog.logInfo(TAG, "reloadOwnCatalog: no main org");
                }
            } else {
                final Element orgElement;
                if (MarketAppInfo.isRVSCenterOneOrg()) {
                    orgElement = InnerOrgElement.getInnerOrgElement();
                } else {
                    orgElement = RootAppElement.getRootAppElement();
                }
                if (orgElement != null) {
                    // An unknown organisation stops the build with an empty list and keeps the
                    // hard-job state at 1.
                    if (orgElement.isUnknown()) {
                        paramForHardJobState = 1;
                        return null;
                    }
                    paramForHardJobState = HardJobProgress.isAnyHardJobRunning ? 1 : 0;
                    final HashSet<Element> orgSections;
                    if (MarketAppInfo.isRVSCenterOneOrg()) {
                        orgSections = InnerOrgElement.innerOrgSections;
                    } else {
                        orgSections = RootAppElement.rootAppInnerSections;
                    }
                    ArrayList<Element> sectionsList = null;
                    if (orgSections != null) {
                        sectionsList = new ArrayList<Element>();
                        sectionsList.addAll(orgSections);
                    }
                    if (sectionsList != null) {
                        final Iterator<Element> sectionsIterator = sectionsList.iterator();
                        while (sectionsIterator.hasNext()) {
                            final Element celem = sectionsIterator.next();
                            if ((celem != null) && Element.isElementApp(celem)) {
                                sectionsIterator.remove();
                            }
                        }
                    }
                    final ArrayList<Element> usersList = new ArrayList<Element>();
                    Container.ensureCatalogByID(2).fillElements(usersList);
                    // Keeps only users that are children of the organisation. Null entries are
                    // dropped here, and deleted ones are dropped next.
                    final Iterator<Element> usersIterator = usersList.iterator();
                    while (usersIterator.hasNext()) {
                        final Element celem = usersIterator.next();
                        if ((celem != null) && orgElement.hasChild(celem)) {
                            continue;
                        }
                        usersIterator.remove();
                    }
                    if (usersList.size() > 0) {
                        final HashSet<Element> elsHash = new HashSet<Element>();
                        removeDeletedElements(usersList);
                        elsHash.addAll(usersList);
                        if ((sectionsList != null) && (sectionsList.size() > 0)) {
                            removeDeletedElements(sectionsList);
                            elsHash.addAll(sectionsList);
                        }
                        final HashSet<Element> firedUsers;
                        if (MarketAppInfo.isRVSCenterOneOrg()) {
                            firedUsers = InnerOrgElement.innerOrgFiredUsers;
                        } else {
                            firedUsers = RootAppElement.rootAppInnerFiredUsers;
                        }
                        // Fired users are always added here, with no checkbox to hide them, and no
                        // organisation node is built.
                        if (firedUsers != null) {
                            elsHash.addAll(firedUsers);
                        }
                        localCatalogElements.addAll(TreeElement.getTreeElements(elsHash));
                    }
                } else {
                    RVSLog.logError(TAG, "reloadOwnCatalog: no inner org element");
                }
            }
            // Same fallback as reloadOwnCatalog, but it runs whenever the tree came out empty.
            if (localCatalogElements.size() == 0) {
                // получим пользователей с которыми переписывались
                RVSLog.logInfo(TAG, "reloadOwnCatalog: get users with messages");
                Cursor cursor = null;
                try {
                    cursor = DB.makeRawQuery(Tables.MSGS.getAllUsersWithMsgs());
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            final int userID = cursor.getInt(0);
                            if (userID != NClient.currentUserID()) {
                                final Element userFromCache = Container.ensureElementByID(userID, 2);
                                localCatalogElements.add(TreeElement.createTreeElement(null, userFromCache));
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // A fresh comparator has no top element and no department check, so users come before
            // other categories and then everything is sorted by name.
            Collections.sort(localCatalogElements, new TreeElementContactsComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            try {
                if (isVisualActivityValid()) {
                    setValuesToController();
                    BaseActivity.safeRunOnUiThread(controller.parentBaseActivity, new Runnable() {
                        @Override
                        public void run() {
                            // The copy into the shared list is synchronized on that list.
                            synchronized (controller.ownCatalogElements) {
                                controller.ownCatalogElements.clear();
                                controller.ownCatalogElements.addAll(localCatalogElements);
                            }
                            if (controller.userOwnCatalogAdapter != null) {
                                controller.userOwnCatalogAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            } finally {
                // The hard job is ended and its state posted even when the activity is gone or the
                // update throws.
                if (controller != null) {
                    HardJobProgress.jobDone(controller);
                }
                RVSHandler.post(RVSHandler.RM_HARD_JOB_STATE, paramForHardJobState, 0, null);
            }
        }
    }

    /**
     * @brief выполнить поиск по пользователям
     */
    public static class httpSearchUsersCatalogTask extends AsyncTaskWithValidate<Void, Void, Void> {

        /**
         * Error text for the last request. An empty string means success. onPostExecute uses it to
         * choose between showing the results and showing an error dialog.
         */
        private String errorText = "";

        private String url = "";
        private String modalJobCaption = "";
        private String userInfo = "";
        private BaseActivity activity = null;
        private String searchWord = "";
        /**
         * Filled by parseResponse. results holds every accepted row, and usersFound holds
         * temporary elements for the category 2 rows only. Both are handed to the controller as
         * they are.
         */
        private ArrayList<GlobalSearchItemClass> results = new ArrayList<GlobalSearchItemClass>();
        private HashSet<Element> usersFound = new HashSet<Element>();

        private UserCatalogRepresentationController controller = null;

        /**
         * @param url адрес для выполнения запроса на сервер
         * @param modalJobCaption при необходимости показа модального диалога - текст для него
         * @param userInfo описание запроса для журнала
         * @param activity родительская активити
         */
        public httpSearchUsersCatalogTask(
                final String url, final String modalJobCaption, final String userInfo,
                final BaseActivity activity, String searchWord, UserCatalogRepresentationController controller
        ) {
            super();
            this.url = url;
            this.modalJobCaption = modalJobCaption;
            this.userInfo = userInfo;
            this.activity = activity;
            this.searchWord = searchWord;
            this.controller = controller;
        }

        /**
         * @param responseText значение ответа от сервера
         * @return возвращает код результата работы метода. Пустой - все хорошо, иначе - текст ошибки
         */
        public String parseResponse(final String responseText) {
            // Parses the server JSON into result rows. It returns "" on success. It returns the
            // server's "error" text, "Нет данных" when "data" is missing, or a fixed format
            // message when parsing throws.
            try {
                results.clear();
                JSONArray jsonArr;
                final JSONObject jObject = new JSONObject(responseText);
                String errorString = JsonEx.getString(jObject, "error", "");
                if (errorString.length() > 0) {
                    return errorString;
                }

                jsonArr = JsonEx.getJSONArrayDef(jObject, "data", null);
                if (jsonArr == null) {
                    return "Нет данных";
                }
                JSONObject oj;
                for (int j = 0; j < jsonArr.length(); j++) {
                    final Object al = jsonArr.get(j);
                    if (!(al instanceof JSONObject)) {
                        continue;
                    }
                    oj = (JSONObject) al;

                    final String name = JsonEx.getString(oj, "name", "");
                    final String subname = JsonEx.getString(oj, "subname", "");
                    final String url_avatar = JsonEx.getString(oj, "avatar", "");
                    final String id = JsonEx.getString(oj, "id", "");
                    final String count = JsonEx.getString(oj, "numFound", "");
                    final String forum = JsonEx.getString(oj, "forum", "");
                    int currId = -1;
                    int currCatId = -1;
                    // A row with a non-empty "forum" value gets that number as its ID and category
                    // 9. Any other row has its "id" string split into numeric and series IDs by
                    // Element.getIdsFromTalvovanId.
                    if(forum.length() > 0) {
                        currId = StringEx.strToInt(forum, -1);
                        currCatId = 9;
                    } else {
                        RVS.ID ids = Element.getIdsFromTalvovanId(id);
                        currId = ids.numID;
                        currCatId = ids.serID;
                    }
                    // A missing or non-numeric "numFound" becomes -1.
                    int currCount = StringEx.strToInt(count, -1);
                    // Rows whose ID or category came out negative are skipped, so they appear
                    // neither in the list nor in the found set.
                    if((currId < 0) || (currCatId < 0)) continue;

                    GlobalSearchItemClass gsic = new GlobalSearchItemClass(false, false,
                            name, subname, url_avatar,
                            currId, currCatId, -100, currCount, this.searchWord);

                    results.add(gsic);

                    // Only category 2 rows become elements. Each gets the avatar URL from the
                    // response, and that set drives the narrowed tree in inner apps.
                    if(currCatId == 2) {
                        Element temp = Container.ensureTempElement(currId, currCatId, name);
                        temp.setDefaultAvatarFromServer(url_avatar);
                        usersFound.add(temp);
                    }
                }
            } catch (final Exception e) {
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, "error parseResponse()=" + responseText, e);
                return "Неправильный формат ответа";
            }
            return "";
        }

        @Override
        public boolean isVisualActivityValid() {
            return BaseActivity.isActivityValid(activity);
        }

        @Override
        protected void onPreExecute() {
            errorText = "";
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // If the activity is gone the request is not sent. errorText then stays empty, but
            // onPostExecute checks the activity again and does nothing.
            if (!isVisualActivityValid()) {
                return null;
            }
            // A modal progress is started only when a caption was given. The finally block ends it
            // after every request attempt.
            if (modalJobCaption != null && modalJobCaption.length() > 0) {
                HardJobProgress.modalJobStarted(modalJobCaption);
            }
            try {
                final URL urlFinal = new URL(url);
                // Plain GET without caches and with the app's user agent. Only HTTP 200 is parsed;
                // any other code becomes an error text containing the code.
                final HttpURLConnection connection = (HttpURLConnection) urlFinal.openConnection();
                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                final int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    final String responseText = StringEx.readStream(connection.getInputStream());
                    errorText = parseResponse(responseText);
                    if (errorText != null && errorText.length() > 0) {
                        RVSLog.logError(TAG, String.format("search users url=%s, error=%s, response=%s", url, errorText, responseText));
                    }
                } else {
                    errorText = "Неправильный код ответа = " + String.valueOf(responseCode);
                    RVSLog.logError(TAG, String.format("responseCode error=%s, url=%s, info=%s", errorText, url, userInfo));
                    RVSLog.logHeaders(connection);
                }

            } catch (final IOException e) {
                // A malformed URL is also an IOException and ends up here. The network error text
                // gets a suffix from NClient.invalidateNetErrorText.
                RVSLog.logExceptStackTrace(e);
                RVSLog.logError(TAG, String.format("exception sending %s, url=%s", userInfo, url), e);
                errorText = "Ошибка отправки";
                errorText += NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
            } finally {
                HardJobProgress.modalJobDone();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (!isVisualActivityValid()) {
                return;
            }
            // On success the controller receives the rows and the found users. Any error, whether
            // from the server, the format or the network, is shown in a dialog instead.
            if (errorText.length() == 0) {
                if(controller != null) controller.showSearchResults(results, usersFound);
            } else {
                final DialogInfo diInfo = new DialogInfo("Поиск", errorText, 0);
                DialogActivity.showDialogForActivity(activity, diInfo, null, true);
            }
        }
    }

    /** @brief класс с информацией по состоянию группы и её пользователей в справочнике */
    public static class GroupInContactsState {
        /**
         * @brief содержиться ли сама группа
         */
        public boolean alreadyInContacts = false;
        /**
         * @brief пользователи которые есть в справочнике но в контактах их нет
         */
        public HashSet<Element> usersNotInContacts = null;
        /**
         * @brief пользователи которые есть уже есть в контактах
         */
        public HashSet<Element> usersAlreadyInContacts = null;
        /**
         * @brief пользователи из группы
         */
        public HashSet<Element> usersInGroup = null;

        /**
         * Each set is created lazily on the first add, so a null set means empty. Null users and
         * empty collections are ignored.
         */
        public void addUserNotInContacts(Element newUser) {
            if(newUser == null) return;
            if (usersNotInContacts == null) {
                usersNotInContacts = new HashSet<Element>();
            }
            usersNotInContacts.add(newUser);
        }

        public void addUserNotInContacts(Collection<Element> newUsers) {
            if(newUsers == null) return;
            if(newUsers.size() == 0) return;
            if (usersNotInContacts == null) {
                usersNotInContacts = new HashSet<Element>();
            }
            usersNotInContacts.addAll(newUsers);
        }

        public void addUserAlreadyInContacts(Element newUser) {
            if(newUser == null) return;
            if (usersAlreadyInContacts == null) {
                usersAlreadyInContacts = new HashSet<Element>();
            }
            usersAlreadyInContacts.add(newUser);
        }

        public void addUserAlreadyInContacts(Collection<Element> newUsers) {
            if(newUsers == null) return;
            if(newUsers.size() == 0) return;
            if (usersAlreadyInContacts == null) {
                usersAlreadyInContacts = new HashSet<Element>();
            }
            usersAlreadyInContacts.addAll(newUsers);
        }

        public void addUsersInGroup(HashSet<Element> newUsers) {
            if(newUsers == null) return;
            if(newUsers.size() == 0) return;
            if (usersInGroup == null) {
                usersInGroup = new HashSet<Element>();
            }
            usersInGroup.addAll(newUsers);
        }

        /**
         * The has methods treat a null set and an empty set alike, so callers never need to check
         * for null.
         */
        public boolean hasUsersNotInContacts() {
            return (usersNotInContacts != null) && (usersNotInContacts.size() > 0);
        }

        public boolean hasUsersAlreadyInContacts() {
            return (usersAlreadyInContacts != null) && (usersAlreadyInContacts.size() > 0);
        }

        public boolean hasUsersInGroup() {
            return (usersInGroup != null) && (usersInGroup.size() > 0);
        }

        /**
         * A group can be added as long as at least one of its users is missing from the same-named
         * contact group, or that contact group does not exist.
         */
        public boolean canGroupBeAddedToContacts() {
            return hasUsersNotInContacts();
        }

        /**
         * Removal needs both the same-named contact group and at least one group user already in
         * it.
         */
        public boolean canGroupBeRemovedFromContacts() {
            return alreadyInContacts && hasUsersAlreadyInContacts();
        }
    }

    /**
     * The last network job of each of the four contact actions, held softly and shared by all
     * controller instances. doHandleMessage compares finished jobs against them to choose the
     * toast text.
     */
    private static SoftReference<NJobOnlineSend> addUserToContactsJob = null;
    private static SoftReference<NJobOnlineSend> removeUserFromContactsJob = null;

    private static SoftReference<NJobOnlineSend> addGroupToContactsJob = null;
    private static SoftReference<NJobOnlineSend> removeGroupFromContactsJob = null;

    /**
     * Orders tree nodes for display. Nodes with an element come before null nodes and nodes
     * without an element. After that come topElement, then users ahead of other categories, then
     * departments and branch offices when enabled, and finally element names.
     */
    public static final class TreeElementContactsComparator implements Comparator<TreeElement> {

        /**
         * Set only by reloadOwnCatalog for inner apps, to the organisation element, so that the
         * organisation node sorts first.
         */
        public Element topElement = null;
        public boolean checkDepartmentsAndBranchOffices = false;

        @Override
        public int compare(TreeElement treeElement, TreeElement t1) {
            if((treeElement == null) && (t1 == null)) {
                return 0;
            } else {
                final Element elem1 = treeElement != null ? treeElement.getOwnElement() : null;
                final Element elem2 = t1 != null ? t1.getOwnElement() : null;
                final int elem1CatID = elem1 == null ? -1 : elem1.getCatId();
                final int elem2CatID = elem2 == null ? -1 : elem2.getCatId();
                // Example: a node with an element compared with a null node gives -1, so real
                // nodes stay ahead of empty slots.
                if((t1 == null) && (elem1 != null)) {
                    return -1;
                } else if((treeElement == null) && (elem2 != null)) {
                    return 1;
                } else if((elem1 == null) && (elem2 == null)){
                    return 0;
                } else if(elem2 == null) {
                    return -1;
                } else if(elem1 == null) {
                    return 1;
                } else {
                    if(topElement != null) {
                        if(topElement.equals(elem1)) {
                            return -1;
                        }
                        if(topElement.equals(elem2)) {
                            return 1;
                        }
                    }
                    // Users win only across different categories. Two elements of the same
                    // category go on to the type and name checks.
                    if(elem1CatID != elem2CatID) {
                        if(elem1 instanceof User) {
                            return -1;
                        }
                        if(elem2 instanceof User) {
                            return 1;
                        }
                    }
                    // Types are compared only when the first element is not a User. Example:
                    // "отдел" against "филиал" gives -1, so departments come before branches, and
                    // branches come before any other type.
                    if(checkDepartmentsAndBranchOffices) {
                        if(!(elem1 instanceof User)) {
                            String elem1Type = elem1.getTagValueFromContent("group_in_org_type", "").toLowerCase();
                            String elem2Type = elem2.getTagValueFromContent("group_in_org_type", "").toLowerCase();
                            if(!elem1Type.equals(elem2Type)) {
                                if(elem1Type.equals("отдел")) {
                                    return -1;
                                }
                                if(elem2Type.equals("отдел")) {
                                    return 1;
                                }
                                if(elem1Type.equals("филиал")) {
                                    return -1;
                                }
                                if(elem2Type.equals("филиал")) {
                                    return 1;
                                }
                            }
                        }
                    }
                    // The final tie-break is a case-sensitive String.compareTo on the element
                    // names.
                    return ((Element.getElementName(elem1)).compareTo(Element.getElementName(elem2)));
                }
            }
        }
    }
}
