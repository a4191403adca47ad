/*
 * Turns a caller-owned list of Element channels into recycled list rows; a null list gives an
 * empty adapter. getView inflates a row once and caches its children in a ForumViewHolder stored
 * as the view's tag. It then rebinds every field on each call, because a recycled row still
 * carries the previous channel's text, visibility, alpha and listeners. The subscription check,
 * last message, pin flag and counters are read for each bind through ForumsActivity and ForumInfo.
 * All text sizes derive from one base size, so the row's text scales together.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.ForumsActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.subscr.ForumInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.JsonEx;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * The channel list of ForumsActivity. A row shows the channel avatar and name, the last message with
 * its date, the pinned mark and the new-message counter; channels that need a subscription are drawn
 * faded. The row and the menu button carry the tag "id;catId" the fragment parses.
 */
public class ForumsListAdapter extends BaseArrayAdapterWithUrls {
    /**
     * Badge colour used when there are important new messages; it is paired with black count text
     * below.
     */
    private static final int IMPORTANT_COUNT_BG_COLOR = Color.parseColor("#FFFF00");
    /**
     * Badge colour used when none of the new messages are important; it is paired with white count
     * text.
     */
    private static final int NORMAL_COUNT_BG_COLOR = Color.parseColor("#51607F");

    private BaseActivity context;
    private ArrayList<Element> forums;
    private View.OnClickListener onForumClick;
    private View.OnClickListener onForumMenuClick;
    /**
     * Handed unchanged to ValueAnimatorController as the store for badge animations; the adapter
     * never reads it itself.
     */
    private Object objectToStoreAnimations;
    private LayoutInflater inflater;

    public ForumsListAdapter(BaseActivity context, ArrayList<Element> forums, View.OnClickListener onForumClick,
                             View.OnClickListener onForumMenuClick, Object objectToStoreAnimations) {
        super(context, R.layout.forums_list_adapter_item_layout);
        this.context = context;
        this.forums = forums;
        this.onForumClick = onForumClick;
        this.onForumMenuClick = onForumMenuClick;
        this.objectToStoreAnimations = objectToStoreAnimations;
        // Obtained once and reused for every row that has to be inflated.
        this.inflater = BaseActivity.getOwnLayoutInflater(context);
    }

    @Override
    public int getCount() {
        return (forums == null) ? 0 : forums.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list or an out-of-range position gives null, which getView handles by hiding the
        // row.
        if (forums == null || position < 0 || position >= forums.size())
            return null;
        return forums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a channel when the list changes
        // order.
        return position;
    }

    /**
     * Caches the row's children so findViewById runs only when a row is first inflated.
     */
    private static final class ForumViewHolder {
        LinearLayout totalLayout;
        ImageView forumImage;
        TextView forumName;
        TextView lastMsgText;
        TextView lastMsgDate;
        ImageView pinImage;
        RelativeLayout countLayout;
        TextView countText;
        ImageView menuBtn;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ForumViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself.
            convertView = inflater.inflate(R.layout.forums_list_adapter_item_layout, parent, false);
            holder = new ForumViewHolder();
            holder.totalLayout = (LinearLayout) convertView.findViewById(R.id.forumsListAdapterItemLayout);
            holder.forumImage = (ImageView) convertView.findViewById(R.id.forumsListAdapterItemImage);
            holder.forumName = (TextView) convertView.findViewById(R.id.forumsListAdapterItemName);
            holder.lastMsgText = (TextView) convertView.findViewById(R.id.forumsListAdapterItemLastMsgText);
            holder.lastMsgDate = (TextView) convertView.findViewById(R.id.forumsListAdapterItemLastMsgDate);
            holder.pinImage = (ImageView) convertView.findViewById(R.id.forumsListAdapterItemPinImage);
            holder.countLayout = (RelativeLayout) convertView.findViewById(R.id.forumsListAdapterItemCountLayout);
            holder.countText = (TextView) convertView.findViewById(R.id.forumsListAdapterItemCountText);
            holder.menuBtn = (ImageView) convertView.findViewById(R.id.forumOneItemPopupMenuBtn);
            convertView.setTag(holder);
        } else {
            holder = (ForumViewHolder) convertView.getTag();
        }

        Element forum = (Element) getItem(position);
        if (forum == null) {
            // A missing item hides the row. The VISIBLE below is needed because a recycled row may
            // have been hidden this way before.
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        convertView.setVisibility(View.VISIBLE);
        // For example, id 12 and catId 3 give the tag "12;3".
        String tag = String.format("%d;%d", forum.getId(), forum.getCatId());
        boolean needSubscription = ForumsActivity.forumNeedSubscription(forum);

        holder.totalLayout.setTag(tag);
        holder.totalLayout.setOnClickListener(onForumClick);
        // Channels that need a subscription are drawn at 0.6 alpha; the value is reset to 1.0
        // otherwise, because the row may be recycled.
        holder.totalLayout.setAlpha(needSubscription ? 0.6f : 1.0f);

        Element.DrawableResult avatar = forum.getRoundedAvatarDrawable(null);
        // When there is no avatar result, the image is cleared rather than left showing the
        // previous channel's avatar.
        Drawable avatarDrawable = (avatar != null) ? avatar.drawable : null;
        FontController.setNewSizeToImageView(holder.forumImage, ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);
        holder.forumImage.setImageDrawable(avatarDrawable);

        // Base size for the row. The name uses it as is, the last message 5/6, the date 2/3 and
        // the counter 17/24; for example, 18sp gives 15, 12 and 12.75.
        float textSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();
        FontController.setDefaultTypefaceToView(holder.forumName, context);
        FontController.setTextSizeToView(holder.forumName, textSize);
        // The bold style is applied over the typeface set two lines above, so it must come after
        // that call.
        holder.forumName.setTypeface(holder.forumName.getTypeface(), Typeface.BOLD);
        holder.forumName.setText(StringEx.strDef(forum.getName(), ""));

        ForumInfo.LastMessage lastMessage = ForumInfo.getLastMessage(forum);
        FontController.setDefaultTypefaceToView(holder.lastMsgText, context);
        FontController.setTextSizeToView(holder.lastMsgText, textSize * 5.0f / 6.0f);
        // Channels needing a subscription show this fixed notice. Others show their stored text
        // after MessageFormatParser extracts the plain message; empty text hides the view.
        String lastText = "Нужна подписка";
        if (!needSubscription) {
            JsonEx.MessageFormatParser parser = new JsonEx.MessageFormatParser();
            parser.init(0, 0, StringEx.strDef(lastMessage.text, ""));
            lastText = StringEx.strDef(parser.getMessageText(), "");
        }
        holder.lastMsgText.setText(lastText);
        holder.lastMsgText.setVisibility(lastText.length() > 0 ? View.VISIBLE : View.GONE);

        FontController.setDefaultTypefaceToView(holder.lastMsgDate, context);
        FontController.setTextSizeToView(holder.lastMsgDate, textSize * 2.0f / 3.0f);
        // A date of zero or less counts as no date: the text stays empty and the view is hidden.
        String dateText = (lastMessage.date > 0) ? StringEx.getViewDateAndTimeAsStr(lastMessage.date, false, true) : "";
        holder.lastMsgDate.setText(dateText);
        holder.lastMsgDate.setVisibility(dateText.length() > 0 ? View.VISIBLE : View.GONE);

        boolean pinned = ForumInfo.getIsForumPinned(forum);
        // The pin icon is loaded and sized to half the default only for pinned channels.
        // Visibility is set in both cases.
        if (pinned) {
            FontController.setNewSizeToImageView(holder.pinImage, ResImages.getInstance().defWidth / 2, ResImages.getInstance().defHeight / 2);
            holder.pinImage.setImageDrawable(ResImages.getDrawable("@drawable;vmg_pin"));
        }
        holder.pinImage.setVisibility(pinned ? View.VISIBLE : View.GONE);

        int newCount = ForumInfo.getNewCount(forum);
        int newImportantCount = ForumInfo.getNewImportantCount(forum);
        // A counter is shown only when newCount > 0. For example, 5 new with 2 important gives a
        // yellow badge with black text; 5 new with 0 important gives the dark badge with white
        // text.
        String countString = (newCount > 0) ? StringEx.getNewEventsCount(newCount) : "";
        FontController.setDefaultTypefaceToView(holder.countText, context);
        FontController.setTextSizeToView(holder.countText, textSize * 17.0f / 24.0f);
        holder.countText.setText(countString);
        boolean showCount = countString.length() > 0;
        if (showCount) {
            holder.countLayout.setBackgroundColor(newImportantCount > 0 ? IMPORTANT_COUNT_BG_COLOR : NORMAL_COUNT_BG_COLOR);
            holder.countText.setTextColor(newImportantCount > 0 ? Color.BLACK : Color.WHITE);
        }
        // The animator call below also runs with false on rows without an important count, so a
        // recycled row stops any animation left from its previous channel.
        holder.countLayout.setVisibility(showCount ? View.VISIBLE : View.GONE);
        // important unread posts get the animated badge, as on the element tabs
        ValueAnimatorController.setAnimatorToView(333, holder.countLayout, showCount && (newImportantCount > 0),
                "forums_list_count", objectToStoreAnimations);

        // The menu button gets the same tag as the row, so both listeners can identify the channel
        // the same way.
        holder.menuBtn.setTag(tag);
        holder.menuBtn.setOnClickListener(onForumMenuClick);
        holder.menuBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_dots_icon"));
        return convertView;
    }
}
