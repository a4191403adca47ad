/*
 * Shows one channel's messages from the local FORUM_MESSAGES table, and can narrow them to a
 * single discussion branch. The start bundle is read by readStartParams, and initAllViews then
 * builds the feed page, the adapters and the scroll and date helpers before the first
 * loadMessages. loadMessages is the one place that rebuilds forumMsgs and topicRelatedIDs from the
 * database, and it runs again on resume, on handler notifications, after branch switches and after
 * post or delete results. Posting and deleting run in async tasks whose results come back through
 * handleMessage, where the result's forumElement must match this fragment's element. Branch mode
 * is set by rootSerId and rootNumId, and the back button clears it.
 */
package ru.talvovan.saharprom;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.listadapters.ForumFavoriteMessagesAdapter;
import ru.talvovan.saharprom.listadapters.ForumMessageHistoryPagerAdapter;
import ru.talvovan.saharprom.listadapters.ForumMsgItemClass;
import ru.talvovan.saharprom.listadapters.ForumPinnedMessagesAdapter;
import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;
import ru.talvovan.saharprom.listadapters.OneForumMessagesAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NHistoryAddLoadController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.subscr.ForumPresentityHandler;
import ru.talvovan.saharprom.subscr.ForumSubscr;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.ActivityNavigator;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DateCaptionController;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.ForumMessageDeleteAsyncTask;
import ru.talvovan.saharprom.utils.ForumMessagePostAsyncTask;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.MsgsScrollButtonController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.RepostTextPopup;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ShareMessageHelper;
import ru.talvovan.saharprom.utils.TalvovanUsedWebLinks;
import ru.talvovan.saharprom.utils.UrlConnectionUtils;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * The native feed of one channel (forum) of an element: the messages of FORUM_MESSAGES in an
 * OneForumMessagesAdapter (one page of ForumMessageHistoryPagerAdapter), the pinned and favourite
 * panels, a branch (all replies of one root message) when a root is set, posting, replying and
 * deleting through the talvovan post tasks, editing, favourites and moderator pins from a post's
 * menu, the material form when the server offers it, a search in the loaded messages, the scroll
 * button, the date popup and loading of older messages from the server when the list reaches its top.
 */
public class OneForumFragment extends BaseFragment
        implements View.OnClickListener, OneForumMessagesAdapter.SignalForumMessageReadListener {
    /**
     * Tag for log lines; it also names this screen to the shared user-activity tracker.
     */
    private static final String TAG = "OFF";
    /**
     * Static, so one tracker serves every instance of this fragment. Its 60000 ms window is the
     * one minute that isUserActive reports on.
     */
    private static final ListFragmentHelper.UserActivity userActivity = new ListFragmentHelper.UserActivity(TAG, 60000L);

    /**
     * Channel identity, decoded from the element string: forumCatId is the ser part and forumId
     * the num part. -1 means no channel has been read yet.
     */
    private int forumCatId = -1;
    private int forumId = -1;
    /**
     * Message to scroll to when the screen opens; -1/-1 means none was requested.
     */
    private int startMsgSerId = -1;
    private int startMsgNumId = -1;
    /**
     * Root of the shown branch. While either part is >= 0, loadMessages and handleBackPressed
     * treat the screen as a branch view, not the whole channel.
     */
    private int rootSerId = -1;
    private int rootNumId = -1;
    private String startSearchString = "";
    private String tabName = "";
    public boolean showOnlyFavorites = false;
    /** The server lists adding a material among the channel's actions (requestChannelActions). */
    public volatile boolean canAddMaterial = false;

    private Element forumElement = null;
    /**
     * The adapter receives this exact list object at construction. loadMessages therefore refills
     * it in place with clear and addAll instead of assigning a new list.
     */
    private final ArrayList<ForumMsgItemClass> forumMsgs = new ArrayList<ForumMsgItemClass>();
    private final ArrayList<ForumMsgItemClass> pinnedMsgs = new ArrayList<ForumMsgItemClass>();
    private final ArrayList<ForumMsgItemClass> favoriteMsgs = new ArrayList<ForumMsgItemClass>();
    /**
     * Ids of messages that match the current search. findText fills it and the messages adapter
     * reads it, so both share this instance.
     */
    private final RVS.ID.List searchMsgIds = new RVS.ID.List();
    /**
     * Maps a root message id to the ids of its answers, as collected in loadMessages. The messages
     * adapter keeps this same map.
     */
    private final HashMap<RVS.ID, RVS.ID.List> topicRelatedIDs = new HashMap<RVS.ID, RVS.ID.List>();

    private OneForumMessagesAdapter forumMessagesAdapter = null;
    private ForumPinnedMessagesAdapter pinnedAdapter = null;
    private ForumFavoriteMessagesAdapter favoriteAdapter = null;
    private MsgsScrollButtonController scrollButtonController = null;
    private DateCaptionController dateCaptionController = null;
    /**
     * Message the next post answers; null means a plain post. It is set and cleared only through
     * setReplyTo.
     */
    private ForumMsgItemClass replyToMsg = null;
    /** Size of the pinned list when the user closed that panel; -1 while it is not closed. */
    private int pinnedClosedAt = -1;

    /**
     * False until initAllViews finishes. doUseParamsFromBundle, onResume and handleMessage skip
     * their reload work while it is false, because the views and adapters do not exist yet.
     */
    private boolean viewsReady = false;
    /**
     * The feed page, inflated separately from the fragment's own layout and handed to the history
     * pager.
     */
    private View forumView = null;
    private ViewPager pager = null;
    private ListView messagesList = null;
    private ListView pinnedList = null;
    private ListView favoritesList = null;
    private TextView noMsgsText = null;
    private LinearLayout searchLayout = null;
    private EditText searchEdit = null;
    private LinearLayout postLayout = null;
    private TextView replyCaption = null;
    private EditText postEdit = null;
    private ImageView postBtn = null;

    public OneForumFragment() {
    }

    /** Start page of the main screen (a channel app): caption of the tab and the channel element. */
    public static OneForumFragment newInstance(String tabCaption, String elementAsStr) {
        // Only the tab caption and the element go into the arguments. The other start parameters
        // fall back to their -1, empty or false defaults in readStartParams.
        OneForumFragment fragment = new OneForumFragment();
        Bundle args = new Bundle();
        args.putString(TAB_NAME_TAG, StringEx.strDef(tabCaption, ""));
        args.putString("bundle_param_element", StringEx.strDef(elementAsStr, ""));
        fragment.setArguments(args);
        return fragment;
    }

    public static OneForumFragment newInstance(OneElementFragmentsPagerAdapter.OneElementFragmentInfo info) {
        // Carries every start parameter of the element-screen tab: the start message, the branch
        // root, the search text and the favourites flag.
        OneForumFragment fragment = new OneForumFragment();
        Bundle args = new Bundle();
        args.putString("bundle_param_element", info.elementAsStr);
        args.putInt("forum_msg_ser_id", info.forumMsgSerId);
        args.putInt("forum_msg_num_id", info.forumMsgNumId);
        args.putInt("forum_msg_root_ser_id", info.forumMsgRootSerId);
        args.putInt("forum_msg_root_num_id", info.forumMsgRootNumId);
        args.putString("start_search_string", StringEx.strDef(info.forumStartSearchString, ""));
        args.putBoolean("forum_show_only_favorites", info.forumShowOnlyFavorites);
        fragment.setArguments(args);
        return fragment;
    }

    /** Key of this screen for the "last shown" logic: channel 5:17 gives "5:17=forum". */
    public static String getLastInfo(int catId, int id) {
        // Formats with %d, so channel 5:17 gives "5:17=forum", matching the format of
        // getActivityInfoForLast.
        return String.format("%d:%d=forum", catId, id);
    }

    @Override
    public String getActivityInfoForLast() {
        return getLastInfo(forumCatId, forumId);
    }

    /** True while a channel is on screen and was touched within the last minute. */
    public static boolean isUserActive() {
        return userActivity.isActive();
    }

    public void markScreenAsVisible(String reason) {
        userActivity.markVisible(this, reason);
    }

    public Element getCurrForumEl() { return forumElement; }
    public int getCurrForumCatId() { return forumCatId; }
    public int getCurrForumId() { return forumId; }
    public int getStartMsgSerId() { return startMsgSerId; }
    public int getStartMsgNumId() { return startMsgNumId; }
    public int getRootSerId() { return rootSerId; }
    public int getRootNumId() { return rootNumId; }

    public String getImgInfoForRVSID(RVS.ID id) {
        // Returns null before initAdapters has run, and also for a missing channel, because no
        // adapter exists then.
        return (forumMessagesAdapter == null) ? null : forumMessagesAdapter.getInfoForRVSID(id);
    }

    public void showSearchPanel() {
        ListFragmentHelper.showSearchPanel(getActivity(), searchLayout, searchEdit);
    }

    public void scrollToFirstUnreadForumMessage() {
        // When nothing is unread, it falls back to the last index so the newest message is shown.
        int index = getFirstUnreadIndex();
        scrollTo(index >= 0 ? index : forumMsgs.size() - 1);
    }

    /** The page of the history pager, taken out of its old parent when the pager adds it again. */
    public View getForumViewForPager() {
        return ListFragmentHelper.takeOutOfParent(forumView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lambda resets viewsReady before initAllViews. Without that reset, the guard at the
        // top of initAllViews would skip the rebuild for a fresh view.
        return ListFragmentHelper.createTotalViewOnce(this, inflater, container, R.layout.one_forum_fragment_layout, view -> {
            viewsReady = false;
            initAllViews(inflater, view, savedInstanceState);
        });
    }

    private void readStartParams(Bundle bundle) {
        // A null bundle leaves all fields at their current values, which are the -1 and empty
        // defaults on a new instance.
        if (bundle == null)
            return;
        // The element string yields an id whose serID is the channel's category and whose numID is
        // the channel id itself.
        RVS.ID id = Element.getIdsFromElementString(BundleIntentUtils.getParamFromBundle(bundle, "bundle_param_element", ""));
        forumCatId = id.serID;
        forumId = id.numID;
        startMsgSerId = BundleIntentUtils.getParamFromBundle(bundle, "forum_msg_ser_id", -1);
        startMsgNumId = BundleIntentUtils.getParamFromBundle(bundle, "forum_msg_num_id", -1);
        rootSerId = BundleIntentUtils.getParamFromBundle(bundle, "forum_msg_root_ser_id", -1);
        rootNumId = BundleIntentUtils.getParamFromBundle(bundle, "forum_msg_root_num_id", -1);
        startSearchString = BundleIntentUtils.getParamFromBundle(bundle, "start_search_string", "");
        tabName = BundleIntentUtils.getParamFromBundle(bundle, TAB_NAME_TAG, "");
        // The current field value is the default, so a bundle without the key keeps whatever
        // showOnlyFavorites already holds.
        showOnlyFavorites = bundle.getBoolean("forum_show_only_favorites", showOnlyFavorites);
    }

    private void initAllViews(LayoutInflater inflater, View view, Bundle savedInstanceState) {
        // Repeated calls for the same view are ignored. This keeps adapters and listeners from
        // being built twice.
        if (viewsReady || view == null)
            return;
        // Start values come from the bundle that getStartArguments picks for the saved state, so a
        // recreated fragment reopens the same channel, branch and start message.
        readStartParams(getStartArguments(savedInstanceState));
        // A channel needs a category >= 0 and an id > 0. Otherwise forumElement stays null and the
        // screen shows the not-found caption instead of a feed.
        forumElement = (forumCatId >= 0 && forumId > 0) ? Container.ensureElementByID(forumId, forumCatId) : null;
        if (forumElement != null)
            addMyNotificationInfoToList(forumElement, 2);

        // Inflated without a parent, because getForumViewForPager later moves this view into a
        // page of the history pager.
        forumView = inflater.inflate(R.layout.one_forum_fragment_feed_layout, null, false);
        messagesList = (ListView) forumView.findViewById(R.id.oneForumFragmentMessagesList);
        pinnedList = (ListView) forumView.findViewById(R.id.oneForumFragmentPinnedList);
        favoritesList = (ListView) forumView.findViewById(R.id.oneForumFragmentFavoritesList);
        noMsgsText = (TextView) forumView.findViewById(R.id.oneForumFragmentNoMsgsText);
        searchLayout = (LinearLayout) forumView.findViewById(R.id.oneForumFragmentSearchLayout);
        searchEdit = (EditText) forumView.findViewById(R.id.oneForumFragmentSearchEdit);
        postLayout = (LinearLayout) forumView.findViewById(R.id.oneForumFragmentPostLayout);
        replyCaption = (TextView) forumView.findViewById(R.id.oneForumFragmentReplyCaption);
        postEdit = (EditText) forumView.findViewById(R.id.oneForumFragmentPostEdit);
        postBtn = (ImageView) forumView.findViewById(R.id.oneForumFragmentPostBtn);

        ListFragmentHelper.setMessagesFont(getParentBaseActivity(), noMsgsText, postEdit);
        postBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_send"));
        postBtn.setOnClickListener(this);
        replyCaption.setOnClickListener(this);
        replyCaption.setVisibility(View.GONE);
        ListFragmentHelper.initSearchPanel(searchLayout, searchEdit, text -> applySearch(text));

        dateCaptionController = ListFragmentHelper.newDateCaption(getActivity(), forumView,
                R.id.oneForumFragmentDateLayout, R.id.oneForumFragmentDateText);

        scrollButtonController = new MsgsScrollButtonController();
        // The scroll button id includes this instance's identity hash, so
        // RM_NEED_TO_SCROLL_HISTORY messages reach only the fragment whose button was pressed.
        MsgsScrollButtonController.init(scrollButtonController, getScrollButtonsId());
        scrollButtonController.activity = getActivity();
        // These controls are looked up in the outer fragment view, not in forumView, so the button
        // stays put while the pager page moves.
        scrollButtonController.setCorrespondingControls(
                (RelativeLayout) view.findViewById(R.id.oneForumFragmentScrollDownLayout),
                (ImageView) view.findViewById(R.id.oneForumFragmentScrollDownCircle),
                (ImageView) view.findViewById(R.id.oneForumFragmentScrollDownArrow),
                (TextView) view.findViewById(R.id.oneForumFragmentScrollDownCounter),
                (RelativeLayout) view.findViewById(R.id.oneForumFragmentScrollDownCounterLayout), true);

        // Without a channel, no adapters are created, and the post box, pinned and favourite
        // panels are hidden. The pager is still set up below.
        if (forumElement == null) {
            noMsgsText.setText("Канал не найден");
            noMsgsText.setVisibility(View.VISIBLE);
            messagesList.setVisibility(View.GONE);
            postLayout.setVisibility(View.GONE);
            pinnedList.setVisibility(View.GONE);
            favoritesList.setVisibility(View.GONE);
        } else {
            // Adapters must exist before loadMessages, which calls notifyDataSetChanged on the
            // messages adapter. They must also exist before the panel loads that follow.
            initAdapters();
            requestChannelActions();
            loadMessages();
            // nothing cached yet: the channel's latest posts come from the server's history
            if (forumMsgs.isEmpty() && ForumSubscr.lastForums != null)
                ForumSubscr.lastForums.requestForumMsgHistory(forumElement, "open");
            pinnedAdapter.loadPinnedMessages();
            favoriteAdapter.loadFavoriteMessages();
            invalidatePanels();
            // Start priority: a search text first, then an explicit start message, otherwise the
            // first unread message or the newest one.
            if (startSearchString.length() > 0) {
                ListFragmentHelper.startSearch(searchLayout, searchEdit, startSearchString);
            } else if (startMsgSerId >= 0 || startMsgNumId >= 0) {
                scrollTo(indexOf(startMsgSerId, startMsgNumId));
            } else {
                scrollToFirstUnreadForumMessage();
            }
        }
        pager = (ViewPager) view.findViewById(R.id.oneForumFragmentPager);
        pager.setAdapter(new ForumMessageHistoryPagerAdapter(this));
        viewsReady = true;
    }

    private String getScrollButtonsId() {
        // Example: channel 5:17 gives "forum_5:17@" followed by the identity hash of this
        // instance.
        return "forum_" + forumCatId + ":" + forumId + "@" + System.identityHashCode(this);
    }

    private void initAdapters() {
        BaseActivity activity = getParentBaseActivity();
        // Every row listener reads its data from the clicked view's tag, which the adapter sets. A
        // tag of the wrong type makes the listener do nothing.
        View.OnClickListener onMsgMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() instanceof ForumMsgItemClass)
                    showMessageMenu((ForumMsgItemClass) v.getTag(), v);
            }
        };
        View.OnClickListener onAnswerClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                // The answer view carries either the message itself, which starts a reply, or a
                // branch id string, which opens that branch.
                if (v.getTag() instanceof ForumMsgItemClass)
                    setReplyTo((ForumMsgItemClass) v.getTag());
                else if (v.getTag() != null)
                    openBranchFromIds(v.getTag().toString());
            }
        };
        View.OnClickListener onBranchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null)
                    openBranchFromIds(v.getTag().toString());
            }
        };
        View.OnClickListener onFirstReplyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tag "firstSer;firstNum;rootSer;rootNum;msgSer;msgNum;"
                if (v == null || v.getTag() == null) return;
                StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(v.getTag().toString());
                // Example tag "1;40;0;0;1;12;": first reply 1:40, message 1:12. The root fields
                // are skipped, and openBranch(1, 12, 1, 40) shows the branch rooted at 1:12,
                // scrolled to reply 1:40.
                int firstSer = sp.cutIntBefore(";", -1);
                int firstNum = sp.cutIntBefore(";", -1);
                sp.cutIntBefore(";", -1);
                sp.cutIntBefore(";", -1);
                int msgSer = sp.cutIntBefore(";", -1);
                int msgNum = sp.cutIntBefore(";", -1);
                openBranch(msgSer, msgNum, firstSer, firstNum);
            }
        };
        View.OnClickListener onChangesClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null || !(v.getTag() instanceof ForumMsgItemClass)) return;
                ForumMsgItemClass item = (ForumMsgItemClass) v.getTag();
                Intent intent = new Intent(getActivity(), ForumOneMsgChangesActivity.class);
                // The changes screen gets the channel and the message id under the same keys this
                // fragment reads at start.
                BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(forumCatId, forumId));
                BundleIntentUtils.putParamToIntent(intent, "forum_msg_ser_id", item.msgSerId);
                BundleIntentUtils.putParamToIntent(intent, "forum_msg_num_id", item.msgNumId);
                BaseActivity.safeStartIntent(getParentBaseActivity(), intent, "off:changes");
            }
        };
        View.OnClickListener onUserClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markScreenAsVisible("user_click");
                if (v != null && v.getTag() instanceof Element)
                    ActivityNavigator.showElementTab(getParentBaseActivity(), (Element) v.getTag(), ActivityNavigator.TAB_INFO_OF_ELEMENT, null);
            }
        };
        View.OnLongClickListener onReposterLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when the tag is not a repost leaves the long click unconsumed
                // for other handlers.
                if (v == null || !(v.getTag() instanceof JsonEx.RepostInfo)) return false;
                JsonEx.RepostInfo info = (JsonEx.RepostInfo) v.getTag();
                int[] loc = new int[2];
                // The popup is placed by the view's vertical position on screen, loc[1].
                v.getLocationOnScreen(loc);
                RepostTextPopup.showRepostForActivity(getParentBaseActivity(), StringEx.strDef(info.reposterName, ""), loc[1]);
                return true;
            }
        };
        View.OnClickListener onTalvovanUrlClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markScreenAsVisible("url_click");
                if (v != null && v.getTag() instanceof ForumMsgItemClass) {
                    String url = ((ForumMsgItemClass) v.getTag()).getExternalTalvovanUrlForActivity();
                    // An empty external URL starts no activity.
                    if (!StringEx.isStringEmpty(url))
                        BaseActivity.safeStartIntent(getParentBaseActivity(),
                                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)), "off:url");
                }
            }
        };
        View.OnLongClickListener onMenuLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v == null || !(v.getTag() instanceof ForumMsgItemClass)) return false;
                showMessageMenu((ForumMsgItemClass) v.getTag(), v);
                return true;
            }
        };
        forumMessagesAdapter = new OneForumMessagesAdapter(activity, forumMsgs, null, onMsgMenuClick, onAnswerClick, onBranchClick,
                onChangesClick, onUserClick, onFirstReplyClick, onReposterLongClick, searchMsgIds, topicRelatedIDs,
                this, onTalvovanUrlClick, onMenuLongClick, LinkMovementMethod.getInstance(), this);
        Point size = getAvailableScreenSize();
        // The adapter is given the available width in pixels (size.x) as its display size.
        forumMessagesAdapter.displaySize = size.x;
        messagesList.setAdapter(forumMessagesAdapter);
        messagesList.setOnScrollListener(new ListFragmentHelper.DateScrollListener(this, userActivity) {
            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Every visible row that still maps to a loaded message is offered to the adapter
                // as read. The size bound keeps positions past the list end out.
                for (int i = first; i < first + visible && i < forumMsgs.size(); i++)
                    forumMessagesAdapter.tryToSetItemRead(forumMsgs.get(i), true);
                invalidateScrollButton(first, visible);
                // a shown date follows the topmost row, also when older posts come in above it
                if (dateCaptionController.dateLayout.getVisibility() == View.VISIBLE)
                    invalidateDatePopupCaption();
                // At the top of the full channel view (not a branch), older history is requested
                // from the server, starting before the date of the oldest loaded message.
                if (first == 0 && total > 0 && rootSerId < 0 && forumMsgs.size() > 0)
                    NHistoryAddLoadController.requestForumsHistory(forumId, forumCatId, forumMsgs.get(0).dateBegin);
            }
        });

        View.OnClickListener onPanelMsgClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Panel rows carry the message id, and a click scrolls the main list to that
                // message if it is loaded.
                if (v != null && v.getTag() instanceof RVS.ID) {
                    RVS.ID id = (RVS.ID) v.getTag();
                    scrollTo(indexOf(id.serID, id.numID));
                }
            }
        };
        View.OnClickListener onPinnedClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers how many pinned messages existed when the panel was closed.
                // invalidatePanels compares against this count.
                pinnedClosedAt = pinnedMsgs.size();
                pinnedList.setVisibility(View.GONE);
            }
        };
        View.OnClickListener onFavoritesClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing a favourite clears showOnlyFavorites and removes the tagged message from
                // the stored favourites, then reloads the favourites panel.
                showOnlyFavorites = false;
                if (v != null && v.getTag() instanceof RVS.ID) {
                    RVS.ID id = (RVS.ID) v.getTag();
                    ForumSubscr.deleteForumMessageFromFavorite(id.serID, id.numID, forumId, forumCatId);
                    favoriteAdapter.loadFavoriteMessages();
                }
            }
        };
        // Both panel adapters call this back after their data changes, so panel visibility follows
        // their lists.
        Runnable panelsChanged = new Runnable() {
            @Override
            public void run() {
                invalidatePanels();
            }
        };
        // The panel adapters hold forumElement. That is why doUseParamsFromBundle rebuilds them
        // when the channel changes.
        pinnedAdapter = new ForumPinnedMessagesAdapter(activity, pinnedMsgs, onPinnedClose, onPanelMsgClick, forumElement, panelsChanged);
        pinnedList.setAdapter(pinnedAdapter);
        favoriteAdapter = new ForumFavoriteMessagesAdapter(activity, favoriteMsgs, onFavoritesClose, onPanelMsgClick, forumElement, panelsChanged);
        favoritesList.setAdapter(favoriteAdapter);
    }

    private void invalidatePanels() {
        // Does nothing before the views are built.
        if (pinnedList == null)
            return;
        // a closed pinned panel stays hidden until its list grows past the size it had (lowered when messages leave it)
        pinnedClosedAt = pinnedMsgs.size() > pinnedClosedAt ? -1 : pinnedMsgs.size();
        pinnedList.setVisibility(pinnedMsgs.isEmpty() || pinnedClosedAt >= 0 ? View.GONE : View.VISIBLE);
        favoritesList.setVisibility(favoriteMsgs.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Messages of the channel (or of the branch when a root is set), oldest first. A message opens a
     * new day when its day differs from the one above it; replies are grouped under their root in
     * topicRelatedIDs.
     */
    private void loadMessages() {
        // Rows go into local lists first and are swapped into the shared fields only after the
        // cursor is closed. The adapter therefore never sees a list that is being filled.
        ArrayList<ForumMsgItemClass> loaded = new ArrayList<ForumMsgItemClass>();
        HashMap<RVS.ID, RVS.ID.List> related = new HashMap<RVS.ID, RVS.ID.List>();
        // Rows with MSG_STATUS 2 are left out. The column order here sets the cursor indexes used
        // below, from 0 for INCREMENT_ID up to 16 for MSG_PINNED_STATE.
        String sql = "SELECT INCREMENT_ID, OPERATION_INCREMENT_ID, MSG_SERID, MSG_NUMID, ROOT_SERID, ROOT_NUMID, PARENT_SERID,"
                + " PARENT_NUMID, SENDER_ID, MSG_DATE_BEG, MSG_DATE_MOD, MSG_STATUS, MSG_PRIORITY, MSG_FLAG_NEW, MSG_SEBJECT,"
                + " MSG_CONTENT, MSG_PINNED_STATE FROM FORUM_MESSAGES WHERE FORUM_ID=? AND FORUM_CAT_ID=? AND MSG_STATUS<>2";
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(forumId));
        args.add(String.valueOf(forumCatId));
        // In branch mode, only the root message itself and the messages whose root is that message
        // are selected.
        if (rootSerId >= 0 && rootNumId >= 0) {
            sql += " AND ((ROOT_SERID=? AND ROOT_NUMID=?) OR (MSG_SERID=? AND MSG_NUMID=?))";
            args.add(String.valueOf(rootSerId));
            args.add(String.valueOf(rootNumId));
            args.add(String.valueOf(rootSerId));
            args.add(String.valueOf(rootNumId));
        }
        // INCREMENT_ID breaks ties between messages with the same start date, so their order is
        // stable between reloads.
        sql += " ORDER BY MSG_DATE_BEG, INCREMENT_ID";
        Cursor c = null;
        // The current user's id is read once per load. It marks rows whose sender is this user as
        // isMy.
        int myId = NClient.currentUserID();
        try {
            c = DB.getReadable().rawQuery(sql, args.toArray(new String[0]));
            int prevDay = -1;
            if (c != null && c.moveToFirst()) {
                do {
                    int senderId = c.getInt(8);
                    int dateBegin = c.getInt(9);
                    JsonEx.MessageFormatParser parser = new JsonEx.MessageFormatParser();
                    parser.init(senderId, 2, c.getString(15));
                    JsonEx.RepostInfo repostInfo = (parser.repostInfo != null) ? new JsonEx.RepostInfo(parser.repostInfo) : null;
                    JsonEx.NewsInfo newsInfo = (parser.newsInfo != null) ? new JsonEx.NewsInfo(parser.newsInfo) : null;
                    // Local day number: start seconds plus the zone offset at that instant,
                    // divided by 86400. Example: 255600 s at offset +3 h gives 266400 / 86400 = 3.
                    // The row is on local day 3, although its UTC day is 2.
                    int day = (int) ((dateBegin + java.util.TimeZone.getDefault().getOffset(dateBegin * 1000L) / 1000L) / 86400L);
                    ForumMsgItemClass item = new ForumMsgItemClass(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), forumId,
                            c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), senderId, dateBegin, c.getInt(10), c.getInt(11),
                            c.getInt(12), c.getInt(13), StringEx.strDef(c.getString(14), ""), parser.getMessageText(), day != prevDay,
                            forumCatId, senderId == myId, c.getInt(16), repostInfo, newsInfo,
                            parser.talvovanMaterialId, parser.talvovanPostId, parser.talvovanPostType);
                    // prevDay starts at -1, so the first row always opens a day. Each later row
                    // opens one only when its day differs from the row above.
                    prevDay = day;
                    loaded.add(item);
                    // an answer has a parent; a topic start (kept as its own root by ForumSubscr, an edit's
                    // version as the first version's) has none and is no answer of its topic
                    if ((item.rootSerId > 0 || item.rootNumId > 0) && (item.parentSerId > 0 || item.parentNumId > 0)) {
                        RVS.ID root = new RVS.ID(item.rootSerId, item.rootNumId);
                        RVS.ID.List answers = related.get(root);
                        if (answers == null) {
                            answers = new RVS.ID.List();
                            related.put(root, answers);
                        }
                        // Example: a reply 1:30 with root 1:12 and a parent set is added to the
                        // answer list under key 1:12.
                        answers.add(new RVS.ID(item.msgSerId, item.msgNumId));
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            RVSLog.logError(TAG, "loadMessages error " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        forumMsgs.clear();
        forumMsgs.addAll(loaded);
        topicRelatedIDs.clear();
        topicRelatedIDs.putAll(related);
        // A search that is open is applied again without scrolling, so the match highlights refer
        // to the reloaded rows.
        if (searchEdit != null && searchLayout.getVisibility() == View.VISIBLE)
            applySearch(searchEdit.getText().toString(), false);
        if (forumMessagesAdapter != null)
            forumMessagesAdapter.notifyDataSetChanged();
        // Switches between the list and the no-messages caption, depending on whether anything was
        // loaded.
        ListFragmentHelper.showNoMsgsCaption(noMsgsText, messagesList, forumMsgs.isEmpty());
    }

    /**
     * Linear search by the message's ser and num id. It returns -1 when the message is not among
     * the loaded rows.
     */
    private int indexOf(int serId, int numId) {
        for (int i = 0; i < forumMsgs.size(); i++) {
            ForumMsgItemClass item = forumMsgs.get(i);
            if (item.msgSerId == serId && item.msgNumId == numId)
                return i;
        }
        return -1;
    }

    private int getFirstUnreadIndex() {
        for (int i = 0; i < forumMsgs.size(); i++)
            if (forumMsgs.get(i).isMsgUnreaded())
                return i;
        return -1;
    }

    private void scrollTo(int position) {
        ListFragmentHelper.scrollListTo(messagesList, forumMsgs, position);
    }

    /** Down button: below the screen are unread messages (important ones highlighted) or just more messages. */
    private void invalidateScrollButton(int first, int visible) {
        if (scrollButtonController == null)
            return;
        // Example: first 10, visible 5 gives last 14, and unread rows are counted from index 15.
        // With nothing visible, last is -1 and the count starts at 0.
        int last = first + visible - 1;
        int unreadBelow = 0;
        boolean importantBelow = false;
        for (int i = Math.max(0, last + 1); i < forumMsgs.size(); i++) {
            ForumMsgItemClass item = forumMsgs.get(i);
            if (item.isMsgUnreaded()) {
                unreadBelow++;
                importantBelow = importantBelow || item.isMsgImportant();
            }
        }
        // On an empty list, size - 1 is -1, so atBottom is true and the button stays hidden.
        boolean atBottom = last >= forumMsgs.size() - 1;
        // Unread rows below pick a state that scrolls to the first new message, with the important
        // variant when any of them is important. Otherwise the state scrolls to the bottom.
        int state = (unreadBelow > 0) ? (importantBelow ? MsgsScrollButtonController.STATE_SCROLL_TO_FIRST_NEW_WITH_IMPORTANT
                : MsgsScrollButtonController.STATE_SCROLL_TO_FIRST_NEW_WITHOUT_IMPORTANT) : MsgsScrollButtonController.STATE_SCROLL_TO_BOTTOM;
        MsgsScrollButtonController.showButton(scrollButtonController, !atBottom, state, unreadBelow, true, false);
    }

    private void applySearch(String text) {
        applySearch(text, true);
    }

    private void applySearch(String text, boolean scroll) {
        // findText refills searchMsgIds with the matching ids and returns the index of the last
        // match, or a negative value when nothing matched.
        int lastFound = ListFragmentHelper.findText(forumMsgs, text, searchMsgIds,
                item -> item.textOfMsg, item -> new RVS.ID(item.msgSerId, item.msgNumId));
        if (forumMessagesAdapter != null)
            forumMessagesAdapter.notifyDataSetChanged();
        if (scroll && lastFound >= 0)
            scrollTo(lastFound);
    }

    /** Branch tag "forumId;catId;msgSer;msgNum;rootSer;rootNum;ser2;num2;" (ForumMsgItemClass.getIdsForBranch). */
    private void openBranchFromIds(String ids) {
        // The forum and category fields are skipped. Example: "5;17;1;40;1;12;" gives message 1:40
        // with root 1:12, so openBranch(1, 12, 1, 40) runs.
        StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(ids);
        sp.cutIntBefore(";", -1);
        sp.cutIntBefore(";", -1);
        int msgSer = sp.cutIntBefore(";", -1);
        int msgNum = sp.cutIntBefore(";", -1);
        int rSer = sp.cutIntBefore(";", -1);
        int rNum = sp.cutIntBefore(";", -1);
        // a topic start has no root of its own: the message is the root
        if (rSer <= 0 && rNum <= 0) {
            rSer = msgSer;
            rNum = msgNum;
        }
        openBranch(rSer, rNum, msgSer, msgNum);
    }

    private void openBranch(int newRootSer, int newRootNum, int startSer, int startNum) {
        // No root at all keeps the current view unchanged.
        if (newRootSer < 0 && newRootNum < 0)
            return;
        rootSerId = newRootSer;
        rootNumId = newRootNum;
        startMsgSerId = startSer;
        startMsgNumId = startNum;
        // The fields are set before loadMessages because the query reads rootSerId and rootNumId
        // to filter the branch.
        loadMessages();
        scrollTo(indexOf(startSer, startNum));
    }

    @Override
    public boolean handleBackPressed() {
        // from a branch back to the whole channel
        if (rootSerId >= 0 || rootNumId >= 0) {
            // The root is saved before it is cleared, so the full channel reopens scrolled to the
            // message whose branch was shown.
            int backSer = rootSerId, backNum = rootNumId;
            rootSerId = rootNumId = -1;
            startMsgSerId = startMsgNumId = -1;
            loadMessages();
            scrollTo(indexOf(backSer, backNum));
            return true;
        }
        // Outside a branch, the base class handles the back key.
        return super.handleBackPressed();
    }

    private void setReplyTo(ForumMsgItemClass item) {
        // postMessage reads replyToMsg as the parent of the next post. null hides the reply
        // caption.
        replyToMsg = item;
        if (item == null) {
            replyCaption.setVisibility(View.GONE);
            return;
        }
        // The caption ends with a cancel hint, and clicking it calls setReplyTo(null) through
        // onClick.
        replyCaption.setText("Ответ: " + StringEx.strDef(item.getOwnSenderName(), "") + " (отменить)");
        replyCaption.setVisibility(View.VISIBLE);
        postEdit.requestFocus();
    }

    private void showMessageMenu(final ForumMsgItemClass item, View anchor) {
        markScreenAsVisible("menu");
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        // Local ids of the menu entries, checked in the click switch below.
        final int REPLY = 1, COPY = 2, SHARE = 3, DELETE = 4, BRANCH = 5, EDIT = 6, FAVORITE = 7, PIN = 8;
        // Reply is offered only for messages that allow interaction. Branch, copy and share are
        // offered for every message.
        if (item.canBeInteractedWith())
            popup.getMenu().add(0, REPLY, 0, "Ответить");
        popup.getMenu().add(0, BRANCH, 0, "Ветка обсуждения");
        popup.getMenu().add(0, COPY, 0, "Копировать");
        popup.getMenu().add(0, SHARE, 0, "Поделиться");
        // Editing is offered only for the user's own messages that are not special. Favourite is
        // offered only when the message is not a favourite yet.
        if (item.isMy && !item.isMsgSpecial())
            popup.getMenu().add(0, EDIT, 0, getString(R.string.forum_msg_menu_edit));
        if (!item.isMsgFavorite())
            popup.getMenu().add(0, FAVORITE, 0, getString(R.string.forum_msg_menu_favorite));
        // moderators, editors and admins of the channel (the presentity's role) pin posts for all readers
        if (!item.wasPinnedByModerator() && ForumPresentityHandler.getIsMyRoleIsModerator(forumElement))
            popup.getMenu().add(0, PIN, 0, getString(R.string.forum_msg_menu_pin));
        // Delete is offered only for the user's own messages.
        if (item.isMy)
            popup.getMenu().add(0, DELETE, 0, "Удалить");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case REPLY:
                        setReplyTo(item);
                        return true;
                    case BRANCH:
                        openBranchFromIds(item.getIdsForBranch());
                        return true;
                    case COPY:
                        StringEx.copyStringToClipboard(getActivity(), item.getPlainTextForCopy());
                        return true;
                    case SHARE: {
                        ShareMessageHelper.ShareMessageResult res = ShareMessageHelper.shareMessage(getParentBaseActivity(),
                                "Поделиться", StringEx.strDef(forumElement.getName(), ""), item.getPlainTextForCopy(), null, null);
                        if (res != null && !res.shared && !StringEx.isStringEmpty(res.error))
                            RVSLog.logError(TAG, "share error " + res.error);
                        return true;
                    }
                    case EDIT: {
                        // the message screen edits the post (OneForumMessageRepresentationController, forum_action_type 1)
                        Intent intent = new Intent(getActivity(), OneForumMessageActivity.class);
                        BundleIntentUtils.putParamToIntent(intent, "forum_action_type", 1);
                        BundleIntentUtils.putParamToIntent(intent, "bundle_param_element", Element.getElementAsString(forumCatId, forumId));
                        BundleIntentUtils.putParamToIntent(intent, "forum_msg_ser_id", item.msgSerId);
                        BundleIntentUtils.putParamToIntent(intent, "forum_msg_num_id", item.msgNumId);
                        BaseActivity.safeStartIntent(getParentBaseActivity(), intent, "off:edit");
                        return true;
                    }
                    case FAVORITE:
                        // The message is stored as a favourite and showOnlyFavorites is set. Both
                        // lists are refreshed so the panel and the row reflect the change at once.
                        ForumSubscr.addForumMessageToFavorite(item, TAG);
                        showOnlyFavorites = true;
                        favoriteAdapter.updateFavoriteMessages();
                        forumMessagesAdapter.notifyDataSetChanged();
                        return true;
                    case PIN:
                        ForumSubscr.markPinnedAsModer(forumElement, (byte) item.msgSerId, item.msgNumId, (byte) 1);
                        return true;
                    case DELETE:
                        // The delete task starts only when the dialog returns 2. Its outcome comes
                        // back as RM_FORUM_MESSAGE_DELETE_RESULT in handleMessage.
                        DialogActivity.showDialogForActivity(getParentBaseActivity(), new DialogInfo("Канал", "Удалить сообщение?", 2),
                                new DialogInfo.IDialogResult() {
                                    @Override
                                    public void onDialogResult(DialogInfo sender, int result) {
                                        if (result == 2)
                                            new ForumMessageDeleteAsyncTask(forumElement, item.getTalvovanPostIdForDelete(),
                                                    item.msgSerId, item.msgNumId, item.getPostTypeForDelete()).execute();
                                    }
                                }, false);
                        return true;
                }
                return false;
            }
        });
        popup.show();
    }

    /** The channel's actions for the user (getUrlForChannelAddMessageActions): "add_material" offers the material form. */
    private void requestChannelActions() {
        // The channel's talvovan id replaces the placeholder in the action URL template before the
        // URL is prepared.
        final String url = RVS.prepareUrlForTalvovan(TalvovanUsedWebLinks.getUrlForChannelAddMessageActions()
                .replace("__CHANNEL_MINITEL__", forumElement.getTalvovanId()));
        // The request runs on its own thread because Android does not allow network calls on the
        // main thread. canAddMaterial is volatile so other threads see the result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    UrlConnectionUtils.addUserAgentToUrlConnection(con);
                    con.setUseCaches(false);
                    // A response other than 200 or an IO error leaves canAddMaterial unchanged.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject actions = JsonEx.getJSONObjectDef(JsonEx.getJsonObjectFromStr(StringEx.readStream(con.getInputStream())), "actions", null);
                        canAddMaterial = actions != null && actions.has("add_material");
                    }
                } catch (IOException e) {
                    RVSLog.logError(TAG, "channel actions error " + e.getMessage());
                }
            }
        }).start();
    }

    /** The native material form (AddTalvovanMaterialActivity) for this channel. */
    public void startAddMaterial() {
        Intent intent = new Intent(getActivity(), AddTalvovanMaterialActivity.class);
        // The material form receives the channel's category and id under its own parameter keys.
        BundleIntentUtils.putParamToIntent(intent, AddTalvovanMaterialActivity.ELEMENT_TO_POST_CAT_ID, forumCatId);
        BundleIntentUtils.putParamToIntent(intent, AddTalvovanMaterialActivity.ELEMENT_TO_POST_EL_ID, forumId);
        BaseActivity.safeStartIntent(getParentBaseActivity(), intent, "off:material");
    }

    private void postMessage() {
        // Leading and trailing spaces are removed. Blank text, or no channel, sends nothing.
        String text = postEdit.getText().toString().trim();
        if (text.length() == 0 || forumElement == null)
            return;
        ForumMsgItemClass parent = replyToMsg;
        // Without a reply, the parent's talvovan id and message ids are passed as -1.
        int parentTalvovanId = (parent != null) ? parent.getTalvovanPostIdForDelete() : -1;
        new ForumMessagePostAsyncTask(forumElement, text, parent != null, false,
                parent != null && parent.isMsgTopicStart(), parentTalvovanId,
                parent != null ? parent.msgSerId : -1, parent != null ? parent.msgNumId : -1,
                new ArrayList<ForumMessagePostAsyncTask.BitmapInfoRecord>()).execute();
        // The button stays disabled until RM_FORUM_MESSAGE_POST_RESULT for this channel enables it
        // again.
        postBtn.setEnabled(false);
    }

    @Override
    public void oneForumMessageRead(boolean importantMsg) {
        // The visible count is derived from the list positions. Example: first 10, last 14 gives 5
        // rows.
        if (messagesList != null)
            invalidateScrollButton(messagesList.getFirstVisiblePosition(),
                    messagesList.getLastVisiblePosition() - messagesList.getFirstVisiblePosition() + 1);
    }

    @Override
    public void onClick(View view) {
        // Any click on the post button or the reply caption counts as user activity.
        markScreenAsVisible("click");
        if (view == postBtn)
            postMessage();
        else if (view == replyCaption)
            setReplyTo(null);
    }

    @Override
    public void invalidateDatePopupCaption() {
        // The date of the topmost visible message is shown in the floating date caption.
        ListFragmentHelper.showDateOfFirstVisible(messagesList, dateCaptionController, forumMsgs, item -> item.dateBegin);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the hosting tab when the fragment becomes visible.
        invalidateOwnTab();
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateOwnTab();
        markScreenAsVisible("resume");
        // Reloads from the database on every resume, so changes made while the screen was hidden,
        // such as edits in other screens, appear.
        if (viewsReady && forumElement != null) {
            loadMessages();
            pinnedAdapter.updatePinnedMessages();
            favoriteAdapter.updateFavoriteMessages();
        }
    }

    private void invalidateOwnTab() {
        // hosted as the start page of the main screen, or as a tab of the element screen
        if (tabName.length() > 0 && getActivity() instanceof ContactsMainMenuActivity)
            ((ContactsMainMenuActivity) getActivity()).invalidateTabByFragment(tabName, "OneForumFragment");
        else
            invalidateTab(getTag());
    }

    @Override
    public void onPause() {
        // Leaving the screen ends this instance's activity window, closes any repost popup and
        // clears the date caption.
        userActivity.markHidden(this);
        RepostTextPopup.closeDialogIfExists();
        DateCaptionController.setCaption("", dateCaptionController);
        super.onPause();
    }

    @Override
    protected void doUseParamsFromBundle(Bundle params) {
        super.doUseParamsFromBundle(params);
        // Parameters that arrive before the views exist are ignored here. Start values come only
        // from readStartParams.
        if (params == null || !viewsReady)
            return;
        BundleIntentUtils.ExtendedBundleParamResult el = BundleIntentUtils.getExtendedStrParamFromBundle(params, "bundle_param_element", "");
        boolean reload = false;
        if (el != null && el.paramExists) {
            RVS.ID id = Element.getIdsFromElementString(el.strValue);
            // A different channel rebuilds the adapters, because the panel adapters hold the old
            // element. It also resets the closed pinned mark and reloads both panels.
            if (id.serID != forumCatId || id.numID != forumId) {
                forumCatId = id.serID;
                forumId = id.numID;
                forumElement = Container.ensureElementByID(forumId, forumCatId);
                reload = true;
                if (forumElement != null) {
                    initAdapters();
                    postLayout.setVisibility(View.VISIBLE);
                    pinnedClosedAt = -1;
                    pinnedAdapter.loadPinnedMessages();
                    favoriteAdapter.loadFavoriteMessages();
                    invalidatePanels();
                }
            }
        }
        int ser = BundleIntentUtils.getParamFromBundle(params, "forum_msg_ser_id", -1);
        int num = BundleIntentUtils.getParamFromBundle(params, "forum_msg_num_id", -1);
        // The current root is the default, so a bundle without root keys keeps the branch. A
        // missing start message id defaults to -1 and causes no scroll.
        int rSer = BundleIntentUtils.getParamFromBundle(params, "forum_msg_root_ser_id", rootSerId);
        int rNum = BundleIntentUtils.getParamFromBundle(params, "forum_msg_root_num_id", rootNumId);
        if (rSer != rootSerId || rNum != rootNumId) {
            rootSerId = rSer;
            rootNumId = rNum;
            reload = true;
        }
        // Messages are reloaded once for a channel change and a root change together.
        if (reload && forumElement != null)
            loadMessages();
        if (ser >= 0 || num >= 0) {
            startMsgSerId = ser;
            startMsgNumId = num;
            scrollTo(indexOf(ser, num));
        }
        String search = BundleIntentUtils.getParamFromBundle(params, "start_search_string", "");
        if (search.length() > 0)
            ListFragmentHelper.startSearch(searchLayout, searchEdit, search);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first, and anything it consumes does not reach this
        // switch.
        if (super.handleMessage(msg))
            return true;
        switch (msg.what) {
            case RVSHandler.RM_FORUM_READ_INFO:
            case RVSHandler.RM_PINNED_FORUMS_CHANGED:
            case RVSHandler.RM_FORUM_MESSAGES_CHANGED:
            // Each of these notifications rebuilds the list and refreshes both panels from stored
            // data, but only once the views exist and a channel is set.
            case RVSHandler.RM_ACTUALIZED_PERMITTED_FORUMS:
                // channel messages changed
                if (viewsReady && forumElement != null) {
                    loadMessages();
                    pinnedAdapter.updatePinnedMessages();
                    favoriteAdapter.updateFavoriteMessages();
                }
                break;
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // A finished download with a String payload only redraws the rows.
                if (forumMessagesAdapter != null && (msg.obj instanceof String))
                    forumMessagesAdapter.notifyDataSetChanged();
                break;
            case RVSHandler.RM_NEED_TO_SCROLL_HISTORY:
                // scroll button of this fragment
                if (getScrollButtonsId().equals(msg.obj)) {
                    if (msg.arg1 == MsgsScrollButtonController.STATE_SCROLL_TO_BOTTOM)
                        scrollTo(forumMsgs.size() - 1);
                    else
                        scrollToFirstUnreadForumMessage();
                    return true;
                }
                break;
            case RVSHandler.RM_FORUM_MESSAGE_POST_RESULT:
                if (msg.obj instanceof ForumMessagePostAsyncTask.ForumMessagePostResult) {
                    ForumMessagePostAsyncTask.ForumMessagePostResult res = (ForumMessagePostAsyncTask.ForumMessagePostResult) msg.obj;
                    // Results for another channel's element leave the message unconsumed. The
                    // break reaches return false, so other receivers can take it.
                    if (res.forumElement != forumElement)
                        break;
                    postBtn.setEnabled(true);
                    if (res.errorText == null) {
                        // After a successful post, the input and reply target are cleared, and the
                        // list is reloaded and scrolled to its newest row.
                        postEdit.setText("");
                        setReplyTo(null);
                        loadMessages();
                        scrollTo(forumMsgs.size() - 1);
                    } else {
                        DialogActivity.showDialogForActivity(getParentBaseActivity(), new DialogInfo("Канал", res.errorText, 0), null, false);
                    }
                    return true;
                }
                break;
            case RVSHandler.RM_FORUM_MESSAGE_DELETE_RESULT:
                if (msg.obj instanceof ForumMessageDeleteAsyncTask.ForumMessageDeleteResult) {
                    ForumMessageDeleteAsyncTask.ForumMessageDeleteResult res = (ForumMessageDeleteAsyncTask.ForumMessageDeleteResult) msg.obj;
                    if (res.forumElement != forumElement)
                        break;
                    // A successful delete only reloads the list. An error is shown in a dialog
                    // titled with the channel caption.
                    if (res.errorText == null)
                        loadMessages();
                    else
                        DialogActivity.showDialogForActivity(getParentBaseActivity(), new DialogInfo("Канал", res.errorText, 0), null, false);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void doSaveStateToBundle(Bundle outState) {
        if (outState == null)
            return;
        // Uses the same keys that readStartParams reads, so a restored fragment reopens the same
        // channel, branch, start message and tab.
        BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", Element.getElementAsString(forumCatId, forumId));
        BundleIntentUtils.putParamToBundle(outState, "forum_msg_ser_id", startMsgSerId);
        BundleIntentUtils.putParamToBundle(outState, "forum_msg_num_id", startMsgNumId);
        BundleIntentUtils.putParamToBundle(outState, "forum_msg_root_ser_id", rootSerId);
        BundleIntentUtils.putParamToBundle(outState, "forum_msg_root_num_id", rootNumId);
        BundleIntentUtils.putParamToBundle(outState, TAB_NAME_TAG, tabName);
    }

    @Override
    public String getFragmentCurrentStateDescription() {
        // Diagnostic text such as "OneForumFragment>forum=5:17 root=-1:-1" for the full channel
        // view.
        return String.format("OneForumFragment>forum=%d:%d root=%d:%d", forumCatId, forumId, rootSerId, rootNumId);
    }
}
