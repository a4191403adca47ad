/*
 * Runs the chat screen for one user. initAllViews reads the element id from the arguments, loads
 * the whole MSGS history into msgs through initMsgs, and wires the input controls, the search
 * panel and the history pager. After that, updateMsgs keeps msgs in step incrementally, using two
 * high-water marks: lastMsgIncId for new rows and lastSerModDate for status changes. onResume and
 * the RM_MESSAGES_CHANGED handler message drive it. The adapter, search, unread tracking and date
 * caption all share msgs, so every change is followed by notifyDataSetChanged. Sends go through
 * MsgSubscr and end in afterSend; onPause stores the draft and onStop clears the typing flag.
 */
package ru.talvovan.saharprom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.DraftsController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.MessageItemClass;
import ru.talvovan.saharprom.listadapters.MessagesListAdapter;
import ru.talvovan.saharprom.listadapters.OneElementFragmentsPagerAdapter;
import ru.talvovan.saharprom.listadapters.SmileListAdapter;
import ru.talvovan.saharprom.listadapters.UserMessageHistoryPagerAdapter;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.NHistoryAddLoadController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.ustr.SmilesParser;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.CameraUtils;
import ru.talvovan.saharprom.utils.DateCaptionController;
import ru.talvovan.saharprom.utils.DialogInfo;
import ru.talvovan.saharprom.utils.GraphicUtils;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.ImagesFromIntentCollector;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.MessageWithAttachmentsBuilder;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.Set32;
import ru.talvovan.saharprom.utils.RVSHandler;

/**
 * The chat with one user (catalog 2), the fragment form of MessagesActivity: the history from MSGS
 * in a MessagesListAdapter (one page of UserMessageHistoryPagerAdapter), the input line with the
 * smile popup (SmileListAdapter), the draft kept by DraftsController, search in the history and
 * loading of older messages from the server when the list reaches its top.
 */
public class OtherUserMessagesFragment extends BaseFragment
        implements View.OnClickListener, SmileListAdapter.SmileClickListener, MessagesListAdapter.SignalUserMessageReadListener {
    /**
     * Also names the activity tracker and the gallery request passed to CameraUtils.openGallery.
     */
    private static final String TAG = "OUMF";
    /** Request code of the gallery pick (CameraUtils.openGallery). */
    private static final short REQUEST_GALLERY = 117;

    /** The user counts as active for a minute after the last touch on the chat screen. */
    private static final ListFragmentHelper.UserActivity userActivity = new ListFragmentHelper.UserActivity(TAG, 60000L);

    /**
     * Stays -1 unless the arguments name a catalog-2 element. Loading, sending, the draft and the
     * handler updates run only when it is positive.
     */
    private int otherUserId = -1;
    /**
     * Highest local increment id read so far; the receive pass of updateMsgs asks only for rows
     * after it. initMsgs resets it to 0.
     */
    private int lastMsgIncId = 0;
    /**
     * Highest server modification time among acknowledged rows (serID not 0). The status pass
     * rereads from one second before it.
     */
    private int lastSerModDate = 0;
    /**
     * Index in msgs of the first unread item, or -1. It is not kept in step with list changes;
     * invalidateFirstUnreadMsgIndex recomputes it on demand.
     */
    private int firstUnreadMsgIndex = -1;
    private String startSearchString = "";
    private boolean needToScrollToTypeMsg = false;
    /**
     * Starts true and is cleared whenever scrollToFirstUnreadUserMessage runs. onResume scrolls
     * while it is still set.
     */
    private boolean needToScrollToFirstUnread = true;

    /**
     * The same list object is handed to MessagesListAdapter, so it is changed in place, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    private final List<MessageItemClass> msgs = new ArrayList<MessageItemClass>();
    /**
     * Given to the adapter at construction and refilled in place by applySearch, so the adapter
     * sees the current matches without being rebuilt.
     */
    private final RVS.ID.List searchMsgIds = new RVS.ID.List();
    private MessagesListAdapter msgHistoryListAdapter = null;

    /**
     * Keeps initAllViews from running twice on one view. It also holds off resume and handler
     * updates until the views exist.
     */
    private boolean viewsReady = false;
    private View historyView = null;
    private ViewPager pager = null;
    private ListView msgsHistory = null;
    private TextView noMsgsText = null;
    private EditText msgsTextEdit = null;
    private ImageView btnSend = null;
    private ImageView btnSmiles = null;
    private ImageView btnAttach = null;
    private LinearLayout searchLayout = null;
    private EditText searchEdit = null;
    private PopupWindow smilePopupWindow = null;
    private DateCaptionController dateCaptionController = null;

    public OtherUserMessagesFragment() {
    }

    public static OtherUserMessagesFragment newInstance(OneElementFragmentsPagerAdapter.OneElementFragmentInfo info) {
        OtherUserMessagesFragment fragment = new OtherUserMessagesFragment();
        Bundle args = new Bundle();
        // The flags travel as the strings "true"/"false" because initAllViews and
        // doUseParamsFromBundle read them back as strings. A null search string is stored as an
        // empty one.
        args.putString("bundle_param_element", info.elementAsStr);
        args.putString("start_search_string", StringEx.strDef(info.startSearchForUserMessages, ""));
        args.putString("need_to_scroll_type_msg", info.needToScrollToTypeMsgs ? "true" : "false");
        fragment.setArguments(args);
        return fragment;
    }

    /** Key of this screen for the "last shown" logic: user 17 gives "2:17=messages". */
    public static String getLastInfo(int userId) {
        return String.format("%d:%d=messages", 2, userId);
    }

    @Override
    public String getActivityInfoForLast() {
        // Before the arguments are read, otherUserId is still -1 and this gives "2:-1=messages".
        return getLastInfo(otherUserId);
    }

    /**
     * True while a chat is on screen and the user touched it within the last minute; messages are
     * marked read on show only then.
     */
    public static boolean isUserActive() {
        return userActivity.isActive();
    }

    public void markScreenAsVisible(String reason) {
        userActivity.markVisible(this, reason);
    }

    public String getImgInfoForRVSID(RVS.ID id) {
        // Null until the adapter exists, which happens only after a positive user id has been set
        // up.
        return (msgHistoryListAdapter == null) ? null : msgHistoryListAdapter.getInfoForRVSID(id);
    }

    public void setNeedToScrollToFirstUnread() {
        // Before the views exist only the flag is set. The scroll then happens once the views are
        // ready, in initAllViews or onResume.
        needToScrollToFirstUnread = true;
        if (viewsReady)
            scrollToFirstUnreadUserMessage();
    }

    public void scrollToFirstUnreadUserMessage() {
        needToScrollToFirstUnread = false;
        // Recomputed first because messages may have been read or appended since the last time.
        // With no unread message the last item is used; an empty list gives position -1, which is
        // passed on to ListFragmentHelper.scrollListTo as is.
        invalidateFirstUnreadMsgIndex();
        scrollHistoryTo(firstUnreadMsgIndex >= 0 ? firstUnreadMsgIndex : msgs.size() - 1);
    }

    public void showSearchPanel() {
        ListFragmentHelper.showSearchPanel(getActivity(), searchLayout, searchEdit);
    }

    /**
     * The page of the history pager. It is built once; when the pager adds it again it is taken
     * out of its old parent first.
     */
    public View getMessageHistoryViewForPager() {
        return ListFragmentHelper.takeOutOfParent(historyView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup runs as a callback of createTotalViewOnce. viewsReady is cleared first so that
        // initAllViews, which returns early when the flag is set, builds a freshly inflated view
        // completely.
        return ListFragmentHelper.createTotalViewOnce(this, inflater, container, R.layout.other_user_messages_fragment_layout, view -> {
            viewsReady = false;
            initAllViews(inflater, view, savedInstanceState);
        });
    }

    private void initAllViews(LayoutInflater inflater, View view, Bundle savedInstanceState) {
        if (viewsReady || view == null)
            return;
        // The element string is parsed into an id, and only a catalog-2 id is taken as the user.
        // Anything else leaves -1, and the screen shows the no-id caption.
        Bundle bundle = getStartArguments(savedInstanceState);
        if (bundle != null) {
            RVS.ID id = Element.getIdsFromElementString(BundleIntentUtils.getParamFromBundle(bundle, "bundle_param_element", ""));
            otherUserId = (id.serID == 2) ? id.numID : -1;
            startSearchString = BundleIntentUtils.getParamFromBundle(bundle, "start_search_string", "");
            needToScrollToTypeMsg = "true".equals(BundleIntentUtils.getParamFromBundle(bundle, "need_to_scroll_type_msg", ""));
        }
        if (otherUserId > 0)
            addMyNotificationInfoToList(Container.ensureElementByID(otherUserId, 2), 1);

        // The history page is inflated without a parent because UserMessageHistoryPagerAdapter
        // places it later through getMessageHistoryViewForPager. That is why every control is
        // looked up in historyView, not in the fragment's root view.
        historyView = inflater.inflate(R.layout.other_user_messages_fragment_history_layout, null, false);
        msgsHistory = (ListView) historyView.findViewById(R.id.otherUserMessagesHistoryList);
        noMsgsText = (TextView) historyView.findViewById(R.id.otherUserMessagesNoMsgsText);
        msgsTextEdit = (EditText) historyView.findViewById(R.id.otherUserMessagesTextEdit);
        btnSend = (ImageView) historyView.findViewById(R.id.otherUserMessagesSendBtn);
        btnSmiles = (ImageView) historyView.findViewById(R.id.otherUserMessagesSmileBtn);
        btnAttach = (ImageView) historyView.findViewById(R.id.otherUserMessagesAttachBtn);
        searchLayout = (LinearLayout) historyView.findViewById(R.id.otherUserMessagesSearchLayout);
        searchEdit = (EditText) historyView.findViewById(R.id.otherUserMessagesSearchEdit);

        ListFragmentHelper.setMessagesFont(getParentBaseActivity(), noMsgsText, msgsTextEdit);

        SmilesParser.getInstance(); // registers the "$smiles" restore method the button's image needs
        btnSmiles.setImageDrawable(ResImages.getDrawable("$smiles;@mipmap;r=0|c=0|tr=4|tc=5|"));
        btnSmiles.setOnClickListener(this);
        btnSend.setImageDrawable(ResImages.getDrawable("@drawable;vmg_send"));
        btnSend.setOnClickListener(this);
        btnAttach.setImageDrawable(ResImages.getDrawable("@drawable;vmg_attach"));
        btnAttach.setOnClickListener(this);

        // Each change of the search text reruns applySearch with scrolling.
        ListFragmentHelper.initSearchPanel(searchLayout, searchEdit, text -> applySearch(text, true));

        dateCaptionController = ListFragmentHelper.newDateCaption(getActivity(), view,
                R.id.otherUserMessagesDateLayout, R.id.otherUserMessagesDateText);

        // Without a user id only the caption is shown. The pager below is still set up, so the
        // layout stays complete.
        if (otherUserId <= 0) {
            noMsgsText.setText("Нет сообщений - не задан ID пользователя");
            noMsgsText.setVisibility(View.VISIBLE);
            msgsHistory.setVisibility(View.GONE);
            msgsTextEdit.setVisibility(View.GONE);
            btnSend.setVisibility(View.GONE);
            btnSmiles.setVisibility(View.GONE);
            btnAttach.setVisibility(View.GONE);
        } else {
            initMsgs();
            // Created after initMsgs so it starts with the loaded list. This fragment is passed in
            // as well; it implements MessagesListAdapter.SignalUserMessageReadListener.
            msgHistoryListAdapter = new MessagesListAdapter(getParentBaseActivity(), msgs, searchMsgIds, null, this, otherUserId);
            Point size = getAvailableScreenSize();
            // Only the width of the available screen size is handed to the adapter.
            msgHistoryListAdapter.displaySize = size.x;
            msgsHistory.setAdapter(msgHistoryListAdapter);
            msgsHistory.setOnScrollListener(new ListFragmentHelper.DateScrollListener(this, userActivity) {
                @Override
                public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Every scroll event marks the unread messages now in view as read.
                    markMsgsAsRead(firstVisibleItem, visibleItemCount);
                    // the top of the loaded history is reached: ask the server for older messages
                    if (firstVisibleItem == 0 && totalItemCount > 0 && msgs.size() > 0)
                        NHistoryAddLoadController.requestMessagesHistory(otherUserId, msgs.get(0).dateOfMsg);
                }
            });
            updateNoMsgsCaption();
            // A stored draft for this user is put back into the input; strDef turns a missing one
            // into empty text.
            msgsTextEdit.setText(StringEx.strDef(DraftsController.getInstance().getUserDraftText(otherUserId), ""));
            // Start order: a search string wins. Next comes the request to type a message, which
            // goes to the bottom and focuses the input. Otherwise the list goes to the first
            // unread message.
            if (startSearchString.length() > 0) {
                ListFragmentHelper.startSearch(searchLayout, searchEdit, startSearchString);
            } else if (needToScrollToTypeMsg) {
                scrollHistoryTo(msgs.size() - 1);
                msgsTextEdit.requestFocus();
            } else {
                scrollToFirstUnreadUserMessage();
            }
        }

        pager = (ViewPager) view.findViewById(R.id.otherUserMessagesPager);
        // The adapter is set only after historyView exists, because the adapter obtains the page
        // from this fragment.
        pager.setAdapter(new UserMessageHistoryPagerAdapter(this));
        viewsReady = true;
    }

    /**
     * Column indexes follow the MSGS query: 0 serID, 1 numID, 2 local increment id, 4 direction (2
     * means sent by the other user), 5 date, 6 raw text, 7 read flag, 8 server modification time;
     * column 3 is not read. As a side effect it raises both high-water marks, so every row read
     * through it counts, including rows reread in updateMsgs.
     */
    private MessageItemClass readMsgFromCursor(Cursor cursor) {
        int serId = cursor.getInt(0);
        int numId = cursor.getInt(1);
        int incId = cursor.getInt(2);
        boolean notSentByUs = (cursor.getInt(4) == 2);
        int dateOfMsg = cursor.getInt(5);
        String msgText = cursor.getString(6);
        int readFl = cursor.getInt(7);
        int serModDate = cursor.getInt(8);
        if (incId > lastMsgIncId) lastMsgIncId = incId;
        // a row still being sent (serID 0) carries the local time: its acknowledgement may come in the same second
        if (serModDate > lastSerModDate && serId != 0) lastSerModDate = serModDate;
        // The stored text is parsed with the user id and catalog 2, and only the resulting message
        // text is kept.
        JsonEx.MessageFormatParser parser = new JsonEx.MessageFormatParser();
        parser.init(otherUserId, 2, msgText);
        return new MessageItemClass(serId, numId, incId, otherUserId, notSentByUs, false, false, dateOfMsg,
                parser.getMessageText(), readFl, false);
    }

    /** The whole history with the user; column order as in MessagesActivity. */
    private void initMsgs() {
        msgs.clear();
        // A full reload resets both marks so they are rebuilt from the rows read below.
        lastMsgIncId = 0;
        lastSerModDate = 0;
        Cursor cursor = null;
        try {
            cursor = DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUser(otherUserId));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    msgs.add(readMsgFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            if (cursor != null) cursor.close();
        }
        invalidateFirstUnreadMsgIndex();
    }

    /**
     * New messages and changed statuses (event 56): new rows after lastMsgIncId are appended, rows
     * changed after lastSerModDate get their status, deleted ones (read flag 3) are dropped.
     */
    private void updateMsgs(boolean receive, boolean updateStatuses) {
        int newFromOther = 0;
        Cursor cursor = null;
        // Saved before the receive pass, because readMsgFromCursor raises lastSerModDate for
        // appended rows. Example: with the mark at 1000 and new rows at 1005, the status query
        // still starts after 999, not after 1004.
        int prevSerModDate = lastSerModDate;
        try {
            if (receive) {
                cursor = DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUserAfterId(otherUserId, lastMsgIncId));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MessageItemClass mic = readMsgFromCursor(cursor);
                        msgs.add(mic);
                        // Counts only appended rows that are still unread; the scroll decision at
                        // the end uses this number.
                        if (mic.isUnread())
                            newFromOther++;
                    } while (cursor.moveToNext());
                }
                // Closed here so the variable can hold the status cursor; finally then closes
                // whichever cursor is still open.
                if (cursor != null) cursor.close();
                cursor = null;
            }
            if (updateStatuses) {
                // from the last second seen on: acknowledgements of the same second may come after it was read
                cursor = DB.makeRawQuery(Tables.MSGS.getAllMsgsWithUserAfterSerModDate(otherUserId, prevSerModDate - 1));
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int serId = cursor.getInt(0);
                        int numId = cursor.getInt(1);
                        int incId = cursor.getInt(2);
                        int readFl = cursor.getInt(7);
                        int serModDate = cursor.getInt(8);
                        if (serModDate > lastSerModDate && serId != 0) lastSerModDate = serModDate;
                        // Linear search for each changed row. A changed row not yet in msgs is
                        // skipped; new rows enter only through the receive pass.
                        for (int i = 0; i < msgs.size(); i++) {
                            MessageItemClass item = msgs.get(i);
                            // by the local row id: a sent message gets the server's ids on its acknowledgement
                            if (item.msgIncrementId == incId) {
                                // Removing by index is safe because the loop breaks right after,
                                // so no element is skipped.
                                if (readFl == 3)
                                    msgs.remove(i);
                                else {
                                    item.msgSerId = serId;
                                    item.msgNumId = numId;
                                    item.setReadStatusFromInt(readFl);
                                    // the row takes the stored text: for a sent attachment, the uploaded address
                                    item.setMsgText(readMsgFromCursor(cursor).textOfMsg);
                                }
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (msgHistoryListAdapter != null)
            msgHistoryListAdapter.notifyDataSetChanged();
        updateNoMsgsCaption();
        if (receive && newFromOther > 0 && msgsHistory != null) {
            // stay at the bottom when the user was reading the end of the chat
            if (msgsHistory.getLastVisiblePosition() >= msgs.size() - 1 - newFromOther)
                scrollHistoryTo(msgs.size() - 1);
        }
    }

    private void updateNoMsgsCaption() {
        if (noMsgsText == null || msgsHistory == null)
            return;
        ListFragmentHelper.showNoMsgsCaption(noMsgsText, msgsHistory, msgs.isEmpty());
    }

    private void invalidateFirstUnreadMsgIndex() {
        firstUnreadMsgIndex = -1;
        // Stops at the first unread item; null entries are passed over.
        for (int i = 0; i < msgs.size(); i++) {
            MessageItemClass item = msgs.get(i);
            if (item != null && item.isUnread()) {
                firstUnreadMsgIndex = i;
                return;
            }
        }
    }

    private void scrollHistoryTo(int position) {
        ListFragmentHelper.scrollListTo(msgsHistory, msgs, position);
    }

    /** Visible incoming messages are marked read through the adapter (MessageItemClass.checkReadOnShow). */
    private void markMsgsAsRead(int first, int count) {
        // A negative first index is ignored, and the msgs.size() bound covers a count that runs
        // past the end of the list.
        if (msgHistoryListAdapter == null || first < 0)
            return;
        for (int i = first; i < first + count && i < msgs.size(); i++) {
            MessageItemClass item = msgs.get(i);
            if (item != null && item.isUnread())
                msgHistoryListAdapter.tryToSetItemRead(item);
        }
    }

    @Override
    public void oneUserMessageRead() {
        // The message just read may have been the first unread one, so the index is recomputed.
        invalidateFirstUnreadMsgIndex();
    }

    /** Marks the messages that contain the text and goes to the last of them. */
    private void applySearch(String text, boolean scroll) {
        // Matches are keyed by the server ids. A negative result means nothing matched, and then
        // the list does not move.
        int lastFound = ListFragmentHelper.findText(msgs, text, searchMsgIds,
                item -> item.textOfMsg, item -> new RVS.ID(item.msgSerId, item.msgNumId));
        if (msgHistoryListAdapter != null)
            msgHistoryListAdapter.notifyDataSetChanged();
        if (scroll && lastFound >= 0)
            scrollHistoryTo(lastFound);
    }

    private void sendMessage() {
        if (msgsTextEdit == null || otherUserId <= 0)
            return;
        // The text is trimmed, and blank input sends nothing and leaves the field as it is.
        String text = msgsTextEdit.getText().toString().trim();
        if (text.length() == 0)
            return;
        int res = MsgSubscr.sendMessageToUser(otherUserId, text);
        // A negative result counts as a failure. It is logged here, and afterSend shows the
        // dialog.
        if (res < 0)
            RVSLog.logError(TAG, "send message error id=" + otherUserId + " code=" + res);
        afterSend(res);
    }

    /** A sent message (res >= 0) clears the input and its draft and shows the new row; a failed one, an error. */
    private void afterSend(int res) {
        if (res < 0) {
            DialogActivity.showDialogForActivity(getParentBaseActivity(), new DialogInfo("Переписка", "Ошибка отправки сообщения", 0), null, false);
            return;
        }
        // The input is cleared only on success, so the text of a failed send stays for another
        // try.
        msgsTextEdit.setText("");
        DraftsController.getInstance().removeUserDraft(otherUserId);
        // With receive only, updateMsgs reads the rows past lastMsgIncId, so the sent message
        // appears once it is in MSGS.
        updateMsgs(true, false);
        scrollHistoryTo(msgs.size() - 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick for REQUEST_GALLERY sends anything; a cancel does nothing.
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK)
            sendImages(data);
    }

    /**
     * The picked images go out at once as one message with the typed text: each is stored as a local
     * attachment (a localbuf:// link, SEND_ATTACHMENTS) that NJobSendAttachments uploads and replaces by the
     * server's url before the message is sent.
     */
    private void sendImages(Intent data) {
        // Keys are content Uris and values are mime types. The LinkedHashMap keeps the pick order,
        // and that order sets the attachment indexes below.
        LinkedHashMap<Object, String> images = new LinkedHashMap<Object, String>();
        String err = ImagesFromIntentCollector.getErrorFromCode(
                ImagesFromIntentCollector.collectImagesFromIntent(getActivity(), images, data, false, REQUEST_GALLERY));
        // Any collection error cancels the whole send and shows the error in a dialog.
        if (err.length() > 0) {
            DialogActivity.showDialogForActivity(getParentBaseActivity(), new DialogInfo("Переписка", err, 0), null, false);
            return;
        }
        if (MsgSubscr.msgSubscr == null || otherUserId <= 0)
            return;
        // The increment id is taken before the attachments, so each local attachment is stored
        // under the same id the message is sent with.
        int msgId = MsgSubscr.msgSubscr.getIncrementID();
        MessageWithAttachmentsBuilder builder = MessageWithAttachmentsBuilder.getMessageWithAttachmentsBuilderForMessages();
        int index = 0;
        for (Map.Entry<Object, String> image : images.entrySet()) {
            // A missing mime type counts as JPEG. Any type containing "png" is recompressed as PNG
            // and all others as JPEG, after GraphicUtils.getResizedBmpStream with 1600.
            String mime = StringEx.strDef(image.getValue(), "image/jpeg");
            try (InputStream is = getActivity().getContentResolver().openInputStream((Uri) image.getKey())) {
                RVSBuf buf = new RVSBuf();
                buf.writeFullFrom(GraphicUtils.getResizedBmpStream(is, 1600,
                        mime.contains("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG));
                buf.setPosition(0);
                builder.addAttachment(null, ImageLoader.putLocalAttachment("MSGS", 2, otherUserId, msgId, index++, mime, buf.getBytes()));
            } catch (Exception e) {
                RVSLog.logError(TAG, "attach image " + image.getKey(), e);
            }
        }
        // If every image failed nothing is sent, and the typed text stays in the input.
        if (!builder.hasAttachments())
            return;
        // The typed text goes in the same message as the images; afterSend then clears it and the
        // draft on success.
        builder.addMessage(msgsTextEdit.getText().toString().trim());
        afterSend(MsgSubscr.sendMessageToUser(otherUserId, builder.getTotalMessage(), true, msgId, true));
    }

    private void showSmilesPopup(View anchor) {
        // A second tap on the smile button closes the open popup instead of opening another.
        if (smilePopupWindow != null && smilePopupWindow.isShowing()) {
            BaseActivity.dismissPopup(smilePopupWindow);
            smilePopupWindow = null;
            return;
        }
        // A previous popup that is no longer showing is dismissed before it is replaced.
        BaseActivity.dismissPopup(smilePopupWindow);
        PopupWindow pw = new PopupWindow(getActivity());
        View layout = BaseActivity.getOwnLayoutInflater(getActivity()).inflate(R.layout.smiles_grid, null);
        GridView gridView = (GridView) layout.findViewById(R.id.popupSmilesGridView);
        gridView.setAdapter(new SmileListAdapter(getActivity(), SmilesParser.getInstance().getDistinctSmiles(), this));
        pw.setContentView(layout);
        pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setOutsideTouchable(true);
        smilePopupWindow = pw;
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Measured with unspecified specs so its height is known before showing. Math.max keeps
        // the popup on screen when the button is near the top.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // the popup opens above the button
        pw.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, location[0], Math.max(0, location[1] - layout.getMeasuredHeight()));
    }

    @Override
    public void SmileClickedIndex(SmilesParser.OneSmile sm) {
        if (sm == null || msgsTextEdit == null)
            return;
        Drawable drwSmile = ResImages.getDrawable(sm.getResourceName());
        // The bounds must be set before an ImageSpan can draw the drawable.
        drwSmile.setBounds(0, 0, drwSmile.getIntrinsicWidth(), drwSmile.getIntrinsicHeight());
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String smTxt = sm.getSmileAsText();
        ssb.append(smTxt);
        // The span covers the smile's text code, so the input shows the picture while the text
        // that gets sent is still the code.
        ssb.setSpan(new ImageSpan(drwSmile), 0, smTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A field without a selection can report -1. Clamping to 0 and ordering the two ends make
        // both a missing cursor and a reversed selection give a valid range.
        int start = Math.max(0, msgsTextEdit.getSelectionStart());
        int end = Math.max(0, msgsTextEdit.getSelectionEnd());
        msgsTextEdit.getEditableText().replace(Math.min(start, end), Math.max(start, end), ssb);
        BaseActivity.dismissPopup(smilePopupWindow);
        smilePopupWindow = null;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        // Any click counts as activity, so isUserActive stays true for another minute.
        markScreenAsVisible("click");
        if (view == btnSend)
            sendMessage();
        else if (view == btnSmiles)
            showSmilesPopup(view);
        else if (view == btnAttach)
            CameraUtils.openGallery(this, REQUEST_GALLERY, TAG);
    }

    @Override
    public void invalidateDatePopupCaption() {
        ListFragmentHelper.showDateOfFirstVisible(msgsHistory, dateCaptionController, msgs, item -> item.dateOfMsg);
    }

    @Override
    public void onStart() {
        super.onStart();
        invalidateTab(getTag());
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateTab(getTag());
        // Marked visible before the refresh, so messages shown on resume can count as read.
        markScreenAsVisible("resume");
        if (viewsReady && otherUserId > 0) {
            // Both passes run to catch new rows and status changes that arrived while the screen
            // was away.
            updateMsgs(true, true);
            if (needToScrollToFirstUnread)
                scrollToFirstUnreadUserMessage();
        }
    }

    @Override
    public void onPause() {
        userActivity.markHidden(this);
        BaseActivity.dismissPopup(smilePopupWindow);
        smilePopupWindow = null;
        // the draft is kept when the chat is left, before the screen it returns to reloads in its onResume
        if (otherUserId > 0 && msgsTextEdit != null) {
            String draft = msgsTextEdit.getText().toString();
            // An empty input removes any stored draft instead of saving an empty one.
            if (draft.length() > 0)
                DraftsController.getInstance().safeUserDraft(otherUserId, draft, NClient.getCurrentTimeForServer());
            else
                DraftsController.getInstance().removeUserDraft(otherUserId);
        }
        // The superclass pause runs only after the draft has been stored.
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (otherUserId > 0) {
            // Leaving the screen clears the typing flag kept for this user.
            User.setTypingForUser(otherUserId, false);
        }
    }

    @Override
    protected void doUseParamsFromBundle(Bundle params) {
        super.doUseParamsFromBundle(params);
        if (params == null)
            return;
        BundleIntentUtils.ExtendedBundleParamResult search = BundleIntentUtils.getExtendedStrParamFromBundle(params, "start_search_string", "");
        // Applied only when the key is present and not empty, and the search views already exist.
        if (search != null && search.paramExists && search.strValue.length() > 0 && searchEdit != null)
            ListFragmentHelper.startSearch(searchLayout, searchEdit, search.strValue);
        BundleIntentUtils.ExtendedBundleParamResult typeMsg = BundleIntentUtils.getExtendedStrParamFromBundle(params, "need_to_scroll_type_msg", "");
        if (typeMsg != null && typeMsg.paramExists && "true".equals(typeMsg.strValue) && msgsTextEdit != null) {
            scrollHistoryTo(msgs.size() - 1);
            msgsTextEdit.requestFocus();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        switch (msg.what) {
            case RVSHandler.RM_MESSAGES_CHANGED: {
                // Bit 0 of arg1 means new messages, and bits 1 and 2 mean status changes. Example:
                // arg1 = 5 sets bits 0 and 2, so both passes run.
                boolean receive = Set32.isBit(msg.arg1, 0);
                boolean statuses = Set32.isBit(msg.arg1, 1) || Set32.isBit(msg.arg1, 2);
                if (viewsReady && otherUserId > 0 && (receive || statuses))
                    updateMsgs(receive, statuses);
                break;
            }
            case RVSHandler.RM_DOWNLOAD_COMPLETE:
                // an image of a message was downloaded
                if (msgHistoryListAdapter != null && (msg.obj instanceof String) && msgHistoryListAdapter.requestedUrls.contains((String) msg.obj))
                    msgHistoryListAdapter.notifyDataSetChanged();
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
        // Only the user id is saved; the start search string and the type-message flag are not
        // part of the saved state.
        BundleIntentUtils.putParamToBundle(outState, "bundle_param_element", Element.getElementAsString(2, otherUserId));
    }

    @Override
    public String getFragmentCurrentStateDescription() {
        return String.format("OtherUserMessagesFragment>user=%d", otherUserId);
    }
}
