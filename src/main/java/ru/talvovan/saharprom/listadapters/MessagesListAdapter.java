/*
 * Builds the rows of a chat message list: getView turns each MessageItemClass into a bubble and
 * sets its alignment, background, text, date postfix, read-status icons and an optional expander
 * for long texts. Parsed text, line counts and image URLs are cached on the item so later binds
 * can skip reparsing. Image URLs are also serialized per message id into messageImages, which
 * getInfoForRVSID reads. The owner is expected to set displaySize before rows are drawn, since
 * every width is derived from it. A nesting counter and a read-listener callback let the owning
 * screen bracket batch changes and learn when a shown message becomes read.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.BimViewerInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CustomMovementMethod;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TextViewWithPostfix;

public class MessagesListAdapter extends BaseArrayAdapterWithUrls
{
    /**
     * Callback fired by tryToSetItemRead once a shown message has been marked read.
     */
    public static interface SignalUserMessageReadListener
    {
        public void oneUserMessageRead();
    }

    /**
     * A text measured at this many lines or more is collapsed to
     * MAX_VISIBLE_LINES_COUNT_TRUNCATED_TEXT lines with an expander, so 15 lines show as 10 while
     * 14 lines show in full.
     */
    public final static int MIN_LINES_COUNT_FOR_TEXT_TO_TRUNCATE = 15;
    public final static int MAX_VISIBLE_LINES_COUNT_TRUNCATED_TEXT = 10;

    public static final String SEARCH_MSG_COLOR = "#FFFF00";
    /**
     * Row background for messages getView treats as unread.
     */
    public static final String UNREAD_MSG_COLOR = "#E9FCEB";

    private int DefBgColor = -1;
    private float defDateTextSizeSP = -1f;
    /**
     * Size of the read-status icons, computed on the first row that shows one; -1 means not
     * computed yet.
     */
    private int readStatusWidth = -1;
    private int readStatusHeight = -1;
    /**
     * List width in pixels; getView subtracts defaultOffsetForMaxWidth and the bubble padding from
     * a local copy to get the text width.
     */
    public int displaySize = 0;
    /**
     * Filled by putImgInfoForMsgItem and read by getInfoForRVSID; an entry is removed when a
     * reparse finds no images.
     */
    private HashMap<RVS.ID, String> messageImages = new HashMap<RVS.ID, String>();
    public int defaultLeftPaddingInPx = 0;
    public int defaultRightPaddingInPx = 0;
    public int defaultBottomPaddingInPx = 0;
    public int defaultOffsetForMaxWidth = 0;
    public float defaultLineSpacing = 0f;
    /**
     * Sent with the scroll-invalidation message that is posted when a collapsed message is
     * expanded.
     */
    public int otherUserId = 0;

    private final BaseActivity context;
    private List<MessageItemClass> msgItems;
    private RVS.ID.List searchMsgIds;
    private View.OnLongClickListener onTextLongClick;
    private SignalUserMessageReadListener userMessageReadLister;

    public static final String MSG_EXPANDED = "msg_expanded";

    /**
     * Converts fixed sizes to pixels once: 50 dp on the side away from the sender, 5 dp bottom
     * padding for the last row, and a max-width offset of that 50 dp plus 15 dp. Line spacing is
     * read from the font setting here only, and getView does not read it again.
     */
    public MessagesListAdapter(BaseActivity context, List<MessageItemClass> msgItems, RVS.ID.List searchMsgIds, View.OnLongClickListener onTextLongClick,
        SignalUserMessageReadListener userMessageReadLister, int otherUserId)
    {
        super(context, R.layout.one_message_layout);
        this.context = context;
        this.msgItems = msgItems;
        this.searchMsgIds = searchMsgIds;
        this.onTextLongClick = onTextLongClick;
        this.userMessageReadLister = userMessageReadLister;
        this.otherUserId = otherUserId;
        defaultLeftPaddingInPx = defaultRightPaddingInPx = FontController.getPixelsFromDP(50, context);
        defaultBottomPaddingInPx = FontController.getPixelsFromDP(5, context);
        defaultOffsetForMaxWidth = defaultLeftPaddingInPx+FontController.getPixelsFromDP(15, context);
        defaultLineSpacing = FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMessagesLineSpacingSPSize(),context);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return msgItems.size();
    }

    /**
     * Merges the server id and numeric id into one long, and returns 0 for a non-message item;
     * with hasStableIds true, the list relies on a message keeping this id across data changes.
     */
    @Override
    public long getItemId(int position)
    {
        Object item = getItem(position);
        if (item == null || (!(item instanceof MessageItemClass)))
            return 0;
        MessageItemClass mic = (MessageItemClass)item;
        return RVS.getLongID(mic.msgSerId, mic.msgNumId);
    }

    @Override
    public Object getItem(int position)
    {
        return msgItems.get(position);
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Picks one of eight bubble drawables by direction, the newMsg flag and search membership; a
     * null item gives 0.
     */
    private int getBgIndex(MessageItemClass mic, boolean inSearch)
    {
        int bgIndex = 0;
        if (mic != null)
        {
            if (!mic.fromMe)
                bgIndex = (mic.newMsg) ? (inSearch?R.drawable.search_incoming1:R.drawable.incoming1) : (inSearch?R.drawable.search_incoming2:R.drawable.incoming2);
            else
                bgIndex = (mic.newMsg) ? (inSearch?R.drawable.search_outcoming1:R.drawable.outcoming1) : (inSearch?R.drawable.search_outcoming2:R.drawable.outcoming2);
        }
        return bgIndex;
    }

    /**
     * Pushed messages and messages not yet on the server get the icon, as do own messages whose
     * userId differs from NClient.currentUserID().
     */
    public static boolean needToShowReadStatus(MessageItemClass mic)
    {
        boolean res = false;
        if (mic == null)
            return false;
        if (mic.isFromPush())
            res = true;
        else if (mic.isNotExistOnServer())
            res = true;
        else
            res = (mic.fromMe) && (mic.userId != NClient.currentUserID());
        return res;
    }

    /**
     * Adds up the ellipsis counts of all lines; returns false while the view has no layout yet.
     */
    private boolean isTextViewEllipsized(TextView view)
    {
        if (view == null)
            return false;
        Layout textLayout = view.getLayout();
        if (textLayout == null)
            return false;
        int ellipsisSize = 0;
        for(int i=0; i<textLayout.getLineCount(); ++i)
            ellipsisSize += textLayout.getEllipsisCount(i);
        return ellipsisSize > 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final MessageItemClass oneItem = (MessageItemClass)(getItem(position));
        // With no item the recycled view, which may be null, comes back unchanged.
        if (oneItem == null)
            return convertView;

        final boolean isLast = (position == (getCount()-1));
        // Local copy, so the narrowing below never changes the field between calls.
        int displaySize = this.displaySize;

        // The holder is filled only for a newly inflated view; a recycled view brings its own
        // holder in its tag.
        ViewHolder holder = new ViewHolder();
        View view;

        if (convertView == null)
        {
            view = BaseActivity.getOwnLayoutInflater(context).inflate(R.layout.one_message_layout, null);
            final TextViewWithPostfix postfix = (TextViewWithPostfix)view.findViewById(R.id.msgText);
            TextView msgDate = (TextView)view.findViewById(R.id.msgDate);
            LinearLayout mainLayout   = (LinearLayout)view.findViewById(R.id.messageMainLayout);
            LinearLayout textLayout   = (LinearLayout)view.findViewById(R.id.messageTextLayout);
            LinearLayout dateLayout   = (LinearLayout)view.findViewById(R.id.messageDateLayout);
            LinearLayout totalLayout  = (LinearLayout)view.findViewById(R.id.messageTotalLayout);
            LinearLayout infoBgLayout = (LinearLayout)view.findViewById(R.id.messageInfoBgLayout);
            LinearLayout moreImgLayout = (LinearLayout)view.findViewById(R.id.messageMoreImgLayout);
            ImageView moreImg = (ImageView)view.findViewById(R.id.messageMoreImg);
            ImageView dummyMenuImg = (ImageView)view.findViewById(R.id.msgDummyMenuImg);
            holder.dateOfMsg = msgDate;
            holder.textOfMsg = postfix;
            holder.mainLayout = mainLayout;
            holder.msgTotalLayout = totalLayout;
            holder.dateLayout = dateLayout;
            holder.textLayout = textLayout;
            holder.messageInfoBgLayout = infoBgLayout;
            holder.messageMoreImgLayout = moreImgLayout;
            holder.messageMoreImg = moreImg;
            holder.msgDummyMenuImg = dummyMenuImg;
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        // Only the last row gets bottom padding, which keeps a gap under the final bubble.
        int lastLinePadding = (isLast?defaultBottomPaddingInPx:0);
        int paddingInPxLeft, paddingInPxRight;
        // Own messages sit on the right with empty space on the left, and other messages mirror
        // this.
        if (oneItem.fromMe)
        {
            paddingInPxLeft = defaultLeftPaddingInPx;
            paddingInPxRight = 0;
            holder.mainLayout.setGravity(Gravity.RIGHT);
            holder.messageInfoBgLayout.setGravity(Gravity.RIGHT);
        }
        else
        {
            paddingInPxLeft = 0;
            paddingInPxRight = defaultRightPaddingInPx;
            holder.mainLayout.setGravity(Gravity.LEFT);
            holder.messageInfoBgLayout.setGravity(Gravity.LEFT);
        }
        holder.msgTotalLayout.setPadding(paddingInPxLeft, 0, paddingInPxRight, lastLinePadding);
        // For example, 1080 px at a density of 2 loses 130 px here, leaving 950.
        displaySize -= defaultOffsetForMaxWidth;

        // Color, typeface, size and spacing are set on every bind, because a recycled view may
        // have held other settings.
        holder.textOfMsg.setTextColor(Color.parseColor("#000000"));
        FontController.setDefaultTypefaceToView(holder.textOfMsg, context);
        FontController.setTextSizeToView(holder.textOfMsg, FontAdjustmentRepresentationController.getMessagesTextSPSize());
        FontController.setLineSpacingToView(holder.textOfMsg, defaultLineSpacing, true);

        if (holder.msgDummyMenuImg != null)
        {
            holder.msgDummyMenuImg.setTag(oneItem);
            if (onTextLongClick != null)
                holder.msgDummyMenuImg.setOnLongClickListener(onTextLongClick);
        }

        // Long-pressing the text delegates to the menu image, which holds the item as its tag and
        // the outer listener, so both use one menu handler.
        final ImageView menuImg = holder.msgDummyMenuImg;

        holder.textOfMsg.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (menuImg != null)
                    return menuImg.performLongClick();
                else
                    return false;
            }
        });

        final TextViewWithPostfix tVWP = holder.textOfMsg;

        int bgIndex = getBgIndex(oneItem, isMsgItemInSearch(oneItem));
        NinePatchDrawable npDrawable = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(context, bgIndex);
        OldCompat.setBackground(holder.textLayout, npDrawable);
        Rect npPadding = new Rect();
        // images inside the message get a slightly narrower width than the text
        int imagesAvailableWidth = displaySize;
        // The bubble's nine-patch padding is taken off the text width, and images get 7 dp less;
        // for example, 950 with 20 px padding per side gives 910 for text and 896 for images at a
        // density of 2.
        if (npDrawable.getPadding(npPadding))
        {
            displaySize -= Math.abs(npPadding.left);
            displaySize -= Math.abs(npPadding.right);
            imagesAvailableWidth = displaySize - FontController.getPixelsFromDP(7, context);
        }
        oneItem.setAvailableWidthValue(displaySize);

        int newOffsetValue = 0;
        // The cached parsed text is reused, so parsing only happens while it is null.
        CharSequence seq = oneItem.parsedMsgText;
        if (seq == null)
        {
            String curMsgText = oneItem.textOfMsg;
            if (oneItem.isBlocked())
                curMsgText = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n"+curMsgText;
            HashSet<String> hs = new HashSet<String>();
            ArrayList<String> listUrls = new ArrayList<String>();

            String msgViewInfo = BimViewerInfo.getBimViewInfoForImg(null, oneItem.msgSerId, oneItem.msgNumId);
            // Images are limited to half the image width in both dimensions; hs gathers images not
            // yet available and listUrls gathers every image URL found.
            seq = StringEx.getTextWithParsedFormatting(curMsgText, holder.textOfMsg.getTextSize(), hs, imagesAvailableWidth/2, imagesAvailableWidth/2, listUrls, msgViewInfo, -1, holder.textOfMsg.getPaint(), true);
            oneItem.hasImages = (listUrls.size() > 0);
            if (listUrls.size() > 0)
            {
                oneItem.imageUrls = new ArrayList<String>();
                oneItem.imageUrls.addAll(listUrls);
            }
            putImgInfoForMsgItem(oneItem, listUrls);
            oneItem.unknownImagesCount = hs.size();
            // When any image is still unknown the parse is not cached, so the next bind parses
            // again; its URLs go into the inherited requestedUrls set.
            if (hs.size() <= 0)
                oneItem.parsedMsgText = seq;
            else
                oneItem.parsedMsgText = null;
            this.requestedUrls.addAll(hs);
        }
        holder.textOfMsg.setText(seq);
        FontController.allowSelectingAndCopyingTextView(holder.textOfMsg);

        // A leading space sets the date apart from the text, and a trailing space is added when an
        // icon follows.
        String dateOfMessage = " " + oneItem.getDateOfMsg(false);
        boolean needToShowReadStatus = needToShowReadStatus(oneItem);
        if (needToShowReadStatus)
            dateOfMessage = dateOfMessage+" ";
        SpannableStringBuilder pfSeq = new SpannableStringBuilder(dateOfMessage);
        int dateSize = (int)FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMessagesDateSPSize(), context);
        pfSeq.setSpan(new AbsoluteSizeSpan(dateSize), 0, dateOfMessage.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        Drawable pfDrawable = null;

        boolean needToStartQueueRequest = false;
        if (needToShowReadStatus)
        {
            if (readStatusWidth < 0)
                readStatusWidth = (int)ResImages.fractionToDefValue(0.2f, true);
            if (readStatusHeight < 0)
                readStatusHeight = (int)ResImages.fractionToDefValue(0.2f, false);

            pfDrawable = ResImages.getDrawable(oneItem.getReadStatus());
            if (pfDrawable != null)
                pfDrawable.setBounds(0, 0, readStatusWidth, readStatusHeight);

            // The sending icon appears for messages on the server that either came by push or have
            // a negative readStatusAsInt without being blocked.
            if (!oneItem.isNotExistOnServer())
                needToStartQueueRequest = oneItem.isFromPush() || ((oneItem.readStatusAsInt < 0) && !oneItem.isBlocked());
        }

        Drawable pfDrawableSq = null;
        if (needToStartQueueRequest)
        {
            pfDrawableSq = ResImages.getDrawable("@drawable;vmg_status_message_sending");
            if (pfDrawableSq != null)
                pfDrawableSq.setBounds(0, 0, readStatusWidth, readStatusHeight);
        }

        boolean needToShowExpandBtn = false;
        if (!oneItem.msgExpanded)
        {
            int numberOfLines = oneItem.numberOfLinesInText;
            // The line count is measured once at the current text width and cached on the item; a
            // negative value means not measured yet.
            if (numberOfLines < 0)
            {
                numberOfLines = FontController.getLinesCountForPaintedText(seq, holder.textOfMsg.getPaint(), displaySize);
                oneItem.numberOfLinesInText = numberOfLines;
            }
            needToShowExpandBtn = (numberOfLines >= MIN_LINES_COUNT_FOR_TEXT_TO_TRUNCATE);
        }
        // Items flagged to show expanded at first are never collapsed, whatever their length.
        if (oneItem.needToShowExpandedAtStart)
            needToShowExpandBtn = false;
        if (needToShowExpandBtn)
        {
            holder.textOfMsg.setMinLines(1);
            holder.textOfMsg.setMaxLines(MAX_VISIBLE_LINES_COUNT_TRUNCATED_TEXT);
        }
        else
        {
            holder.textOfMsg.setMinLines(0);
            holder.textOfMsg.setMaxLines(Integer.MAX_VALUE);
        }

        if (holder.messageMoreImgLayout != null)
        {
            holder.messageMoreImgLayout.setVisibility(needToShowExpandBtn?View.VISIBLE:View.GONE);
            if ((holder.messageMoreImg != null) && needToShowExpandBtn)
            {
                int padding = FontController.getPixelsFromDP(2, context);
                // The expander height is measured once and kept in the static msgMoreHeight, which
                // every adapter instance shares.
                if (msgMoreHeight < 0)
                {
                    holder.messageMoreImg.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    msgMoreHeight = holder.messageMoreImg.getMeasuredHeight();
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A negative top margin lifts the expander over the bottom of the text; its height
                // plus 2 dp is then passed as the more-button size, for example 40 + 4 = 44 px.
                params.setMargins(0, -msgMoreHeight, 0, 0);
                holder.messageMoreImgLayout.setLayoutParams(params);
                holder.messageMoreImgLayout.setPadding(holder.messageMoreImgLayout.getPaddingLeft(), padding, holder.messageMoreImgLayout.getPaddingRight(), holder.messageMoreImgLayout.getPaddingBottom());
                padding += msgMoreHeight;
                newOffsetValue = padding;
            }
            // Expanding lifts the line limits, clears the more-button size and hides the expander;
            // the flags stored on the item keep later binds expanded, and the posted message asks
            // for the scroll to be invalidated.
            holder.messageMoreImgLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v == null)
                        return;
                    if (tVWP != null)
                    {
                        tVWP.setMinLines(0);
                        tVWP.setMaxLines(Integer.MAX_VALUE);
                        tVWP.beginUpdate();
                        tVWP.setMoreBtnSize(-1);
                        tVWP.endUpdate();
                        tVWP.requestLayout();
                    }
                    v.setVisibility(View.GONE);
                    oneItem.msgExpanded = true;
                    oneItem.needToShowExpandedAtStart = false;
                    RVSHandler.post(RVSHandler.RM_NEED_TO_INVALIDATE_SCROLL, 2, otherUserId, null);
                }
            });
        }

        // All postfix settings between beginUpdate and endUpdate are applied to the text view
        // together.
        holder.textOfMsg.beginUpdate();
        holder.textOfMsg.setMaxAvailableWidth(displaySize);
        holder.textOfMsg.setCorrespondingMsgItem(oneItem);
        holder.textOfMsg.setPostfixTextSize(dateSize);
        holder.textOfMsg.setPostfixTextColor("#ACB5DD");
        holder.textOfMsg.setPostfixText(pfSeq);
        holder.textOfMsg.setMoreBtnSize(newOffsetValue);
        holder.textOfMsg.setPostfixDrawable(pfDrawable, readStatusWidth, readStatusHeight, pfDrawableSq, needToStartQueueRequest);
        holder.textOfMsg.endUpdate();
        holder.textOfMsg.setLinksClickable(true);
        holder.textOfMsg.setMovementMethod(CustomMovementMethod.getInstance(context, true));
        holder.textOfMsg.setLinkTextColor(Color.parseColor("#002880"));

        // The day header text is only set for the first message of a day; on other rows its layout
        // is hidden below.
        if (oneItem.newDay)
        {
            FontController.setDefaultTypefaceToView(holder.dateOfMsg, context);
            float dateSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize();
            FontController.setTextSizeToView(holder.dateOfMsg, dateSizeSP);
            holder.dateOfMsg.setText(oneItem.getDateOfMsg(true));
            FontController.invalidateCenterTextInView(holder.dateOfMsg, context);
            holder.dateOfMsg.setVisibility(View.VISIBLE);
        }

        holder.dateLayout.setVisibility((oneItem.newDay)?View.VISIBLE:View.GONE);
        boolean unreadMsg = false;
        // The unread highlight only applies to messages that exist on the server.
        if (!oneItem.isNotExistOnServer())
            unreadMsg = oneItem.isUnread() || oneItem.isFromPushAndValid() || oneItem.needToShowUnread();
        boolean needToSetUnread = unreadMsg;
        if (needToSetUnread)
            holder.mainLayout.setBackgroundColor(Color.parseColor(UNREAD_MSG_COLOR));
        else
            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
        if (holder.messageInfoBgLayout != null)
            holder.messageInfoBgLayout.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }

    /**
     * searchMsgIds must not be null; an empty list means no message is in search.
     */
    public boolean isMsgItemInSearch(MessageItemClass mic)
    {
        if (mic == null)
            return false;

        if (searchMsgIds.size() == 0)
            return false;

        return searchMsgIds.contains(mic.msgSerId, mic.msgNumId);
    }

    /**
     * Two URLs a and b give
     * "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>" under the message
     * id.
     */
    private void putImgInfoForMsgItem(MessageItemClass mic, ArrayList<String> imageUrls)
    {
        if (mic == null)
            return;

        RVS.ID id = new RVS.ID(mic.msgSerId, mic.msgNumId);
        if ((imageUrls == null) || (imageUrls.size() == 0))
        {
            messageImages.remove(id);
            return;
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0; i<imageUrls.size(); ++i)
        {
            String tagName = String.format("img_url_%d", i);
            sb.append(String.format("<%s>%s</%s>", tagName, imageUrls.get(i), tagName));
        }
        sb.append(String.format("<%s>%d</%s>", "img_count", imageUrls.size(), "img_count"));
        messageImages.put(id, sb.toString());
    }

    /**
     * Returns null for a null id or for a message with no recorded images.
     */
    public String getInfoForRVSID(RVS.ID id)
    {
        if (id == null)
            return null;
        return messageImages.get(id);
    }

    /**
     * Nesting depth of beginUpdate/endUpdate pairs; extra endUpdate calls push it below zero,
     * where isUpdating stays false, and dropUpdate resets it to zero.
     */
    private int updateCount = 0;

    public void beginUpdate()
    {
        updateCount += 1;
    }

    public void endUpdate()
    {
        updateCount -= 1;
    }

    public boolean isUpdating()
    {
        return updateCount > 0;
    }

    public void dropUpdate()
    {
        updateCount = 0;
    }

    private void setUserMessageAsReadInFragment()
    {
        if (userMessageReadLister != null)
            userMessageReadLister.oneUserMessageRead();
    }

    /**
     * Notifies the listener only when checkReadOnShow reports true, and returns that same result.
     */
    public boolean tryToSetItemRead(MessageItemClass mic)
    {
        if (mic == null)
            return false;
        if (mic.checkReadOnShow())
        {
            setUserMessageAsReadInFragment();
            return true;
        }
        return false;
    }

    /**
     * Static, so one measured expander height is used by every adapter.
     */
    public static int msgMoreHeight = -1;

    /**
     * View references kept in each row's tag so recycled rows skip findViewById.
     */
    public static final class ViewHolder
    {
        TextView dateOfMsg;
        TextViewWithPostfix textOfMsg;
        LinearLayout mainLayout;
        LinearLayout dateLayout;
        LinearLayout textLayout;
        public LinearLayout msgTotalLayout;
        LinearLayout lastLineLayout;
        LinearLayout messageInfoBgLayout;
        LinearLayout messageMoreImgLayout;
        ImageView messageMoreImg;
        ImageView msgDummyMenuImg;
    }
}
