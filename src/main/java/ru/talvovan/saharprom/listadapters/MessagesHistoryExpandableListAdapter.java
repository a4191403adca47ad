package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.listadapters.MessageHistoryDateGroup.MsgHistoryUserMsgElement;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * The messages history (MessagesHistoryActivity): one group per day, one child per user with the
 * last message, the draft or the push message. The group list is the fragment's own list, refilled
 * in place. A click on the row opens the chat, a click on the avatar the user info; both views
 * carry the user id as tag.
 */
public class MessagesHistoryExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String GROUP_BG_COLOR = "#d5dae4";
    private static final String ITEM_BG_COLOR = "#F3F4F7";
    private static final String DRAFT_TEXT_COLOR = "#a00000";

    private BaseActivity context;
    private List<MessageHistoryDateGroup> groups;
    private View.OnClickListener onMsgsClick;
    private View.OnClickListener onUserInfoClick;
    private ExpandableListView listView;
    private Object objectToStoreAnimations;
    private LayoutInflater inflater;

    /** Width of the list in px; images in the last message are fitted into it. */
    public int displaySize = 0;
    /** Image urls the rows could not draw yet; message 86 with one of them redraws the list. */
    public HashSet<String> requestedUrls = new HashSet<String>();

    public MessagesHistoryExpandableListAdapter(BaseActivity context, List<MessageHistoryDateGroup> groups,
                                                View.OnClickListener onMsgsClick, View.OnClickListener onUserInfoClick,
                                                ExpandableListView listView, Object objectToStoreAnimations) {
        this.context = context;
        this.groups = groups;
        this.onMsgsClick = onMsgsClick;
        this.onUserInfoClick = onUserInfoClick;
        this.listView = listView;
        this.objectToStoreAnimations = objectToStoreAnimations;
        this.inflater = BaseActivity.getOwnLayoutInflater(context);
    }

    @Override
    public int getGroupCount() {
        return (groups == null) ? 0 : groups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groups == null || groupPosition < 0 || groupPosition >= groups.size())
            return null;
        return groups.get(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        MessageHistoryDateGroup group = (MessageHistoryDateGroup) getGroup(groupPosition);
        return (group == null) ? 0 : group.getMsgsCount();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MessageHistoryDateGroup group = (MessageHistoryDateGroup) getGroup(groupPosition);
        return (group == null) ? null : group.getMsgByIndex(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.messages_history_expandable_list_adapter_group_layout, parent, false);
        MessageHistoryDateGroup group = (MessageHistoryDateGroup) getGroup(groupPosition);
        TextView caption = (TextView) convertView.findViewById(R.id.messagesHistoryGroupText);
        convertView.setBackgroundColor(Color.parseColor(GROUP_BG_COLOR));
        FontController.setDefaultTypefaceToView(caption, context);
        FontController.setTextSizeToView(caption, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5.0f / 6.0f);
        caption.setText(group == null ? "" : group.getGroupDateAsString());
        return convertView;
    }

    private static final class MsgHistoryViewHolder {
        LinearLayout totalLayout;
        ImageView avatar;
        TextView userName;
        TextView msgDate;
        TextView msgText;
        ImageView readStatus;
        RelativeLayout countLayout;
        TextView countText;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        MsgHistoryViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.messages_history_expandable_list_adapter_item_layout, parent, false);
            holder = new MsgHistoryViewHolder();
            holder.totalLayout = (LinearLayout) convertView.findViewById(R.id.messagesHistoryItemLayout);
            holder.avatar = (ImageView) convertView.findViewById(R.id.messagesHistoryItemAvatar);
            holder.userName = (TextView) convertView.findViewById(R.id.messagesHistoryItemUserName);
            holder.msgDate = (TextView) convertView.findViewById(R.id.messagesHistoryItemDate);
            holder.msgText = (TextView) convertView.findViewById(R.id.messagesHistoryItemText);
            holder.readStatus = (ImageView) convertView.findViewById(R.id.messagesHistoryItemReadStatus);
            holder.countLayout = (RelativeLayout) convertView.findViewById(R.id.messagesHistoryItemCountLayout);
            holder.countText = (TextView) convertView.findViewById(R.id.messagesHistoryItemCountText);
            // the row's own tag carries the user id for the click listeners: the holder goes under a key
            convertView.setTag(R.id.messagesHistoryItemLayout, holder);
        } else {
            holder = (MsgHistoryViewHolder) convertView.getTag(R.id.messagesHistoryItemLayout);
        }
        MsgHistoryUserMsgElement item = (MsgHistoryUserMsgElement) getChild(groupPosition, childPosition);
        if (item == null) {
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        convertView.setVisibility(View.VISIBLE);
        bindItem(holder, item);
        return convertView;
    }

    private void bindItem(MsgHistoryViewHolder holder, MsgHistoryUserMsgElement item) {
        Element user = item.userElement;
        Integer userTag = Integer.valueOf(item.userId);
        float textSize = FontAdjustmentRepresentationController.getMessagesTextSPSize();

        holder.totalLayout.setBackgroundColor(Color.parseColor(ITEM_BG_COLOR));
        holder.totalLayout.setTag(userTag);
        holder.totalLayout.setOnClickListener(onMsgsClick);

        Element.DrawableResult avatar = (user != null) ? user.getRoundedAvatarDrawable(null) : null;
        Drawable avatarDrawable = (avatar != null) ? avatar.drawable : null;
        FontController.setNewSizeToImageView(holder.avatar, ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);
        holder.avatar.setImageDrawable(avatarDrawable);
        holder.avatar.setTag(userTag);
        holder.avatar.setOnClickListener(onUserInfoClick);

        FontController.setDefaultTypefaceToView(holder.userName, context);
        FontController.setTextSizeToView(holder.userName, textSize);
        holder.userName.setTypeface(holder.userName.getTypeface(), Typeface.BOLD);
        holder.userName.setText(user != null ? StringEx.strDef(EntityNamesGenerator.getName1ForElementNameOnly(user), "") : "");
        holder.userName.setTextColor(Color.parseColor(Element.getTextColorForElement(user)));

        FontController.setDefaultTypefaceToView(holder.msgDate, context);
        FontController.setTextSizeToView(holder.msgDate, textSize * 2.0f / 3.0f);
        holder.msgDate.setText(StringEx.getViewDateAndTimeAsStr(item.msgDate, false, true));

        FontController.setDefaultTypefaceToView(holder.msgText, context);
        FontController.setTextSizeToView(holder.msgText, textSize * 5.0f / 6.0f);
        CharSequence text = item.parsedMsgText;
        if (text == null) {
            // parsed once; a text whose images are not loaded yet is parsed again on the next draw
            HashSet<String> unknownUrls = new HashSet<String>();
            ArrayList<String> foundUrls = new ArrayList<String>();
            int imgSize = (displaySize > 0) ? displaySize / 4 : ResImages.getInstance().defWidth;
            text = StringEx.getTextWithParsedFormatting(StringEx.strDef(item.msgText, ""), holder.msgText.getTextSize(),
                    unknownUrls, imgSize, foundUrls);
            item.hasImages = foundUrls.size() > 0;
            item.parsedMsgText = (unknownUrls.size() == 0) ? text : null;
            requestedUrls.addAll(unknownUrls);
        }
        if (item.isDraft) {
            holder.msgText.setTextColor(Color.parseColor(DRAFT_TEXT_COLOR));
            holder.msgText.setText(new StringBuilder("Черновик: ").append(text));
        } else {
            holder.msgText.setTextColor(Color.BLACK);
            holder.msgText.setText(text);
        }

        boolean showReadStatus = !item.isDraft && item.readStatus >= 0;
        if (showReadStatus) {
            FontController.setNewSizeToImageView(holder.readStatus, (int) ResImages.fractionToDefValue(0.2f, true),
                    (int) ResImages.fractionToDefValue(0.2f, false));
            holder.readStatus.setImageDrawable(ResImages.getDrawable("@drawable;vmg_stasuses" + (item.readStatus + 1)));
        }
        holder.readStatus.setVisibility(showReadStatus ? View.VISIBLE : View.GONE);

        int unread = (item.isDraft || user == null) ? 0 : user.getNotificationCountByType(1);
        String countString = (unread > 0) ? StringEx.getNewEventsCount(unread) : "";
        FontController.setDefaultTypefaceToView(holder.countText, context);
        FontController.setTextSizeToView(holder.countText, textSize * 17.0f / 24.0f);
        holder.countText.setText(countString);
        boolean showCount = countString.length() > 0;
        holder.countLayout.setVisibility(showCount ? View.VISIBLE : View.GONE);
        holder.countLayout.setTag(userTag);
        holder.countLayout.setOnClickListener(onMsgsClick);
        ValueAnimatorController.setAnimatorToView(333, holder.countLayout, showCount, "messages_history_count", objectToStoreAnimations);
    }
}
