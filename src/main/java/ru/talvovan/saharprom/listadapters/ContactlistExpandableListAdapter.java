package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.catalog.UserViewCacheContainer;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

/**
 * The contact list (ContactListActivity): groups are the contact group elements of the shared list
 * the fragment refills, children are the users of each group sorted by name. With
 * setShowOnlineUsersOnly(true) only online users are listed.
 */
public class ContactlistExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "CLEA";
    private static final String USER_BG_COLOR = "#F3F4F7";
    private static final String GROUP_BG_COLOR = "#d5dae4";

    private BaseActivity actContext;
    private ArrayList<Element> groups;
    private LayoutInflater mInflater;

    private View.OnClickListener onUserMenuClick;
    private View.OnClickListener onGroupMenuClick;
    private View.OnLongClickListener onUserLongClick;
    private View.OnClickListener onUserMsgsClick;
    private View.OnClickListener onUserInfoClick;
    private boolean showMenuForGroups;
    private Object objectToStoreAnimations;

    private boolean showOnlineUsersOnly = false;
    /** Sorted (and filtered) users of each group; rebuilt after every notifyDataSetChanged. */
    private HashMap<Element, ArrayList<Element>> childrenCache = new HashMap<Element, ArrayList<Element>>();

    public ContactlistExpandableListAdapter(BaseActivity ctx, ArrayList<Element> groups,
                                            View.OnClickListener onUserMenuClick, View.OnClickListener onGroupMenuClick,
                                            View.OnLongClickListener onUserLongClick, View.OnClickListener onUserMsgsClick,
                                            View.OnClickListener onUserInfoClick, boolean hideGroupMenu,
                                            View.OnClickListener onGroupClick, View.OnLongClickListener onGroupLongClick,
                                            Object objectToStoreAnimations) {
        this.actContext = ctx;
        this.groups = groups;
        this.mInflater = BaseActivity.getOwnLayoutInflater(ctx);
        this.onUserMenuClick = onUserMenuClick;
        this.onGroupMenuClick = onGroupMenuClick;
        this.onUserLongClick = onUserLongClick;
        this.onUserMsgsClick = onUserMsgsClick;
        this.onUserInfoClick = onUserInfoClick;
        this.showMenuForGroups = !hideGroupMenu;
        this.onGroupClick = onGroupClick;
        this.onGroupLongClick = onGroupLongClick;
        this.objectToStoreAnimations = objectToStoreAnimations;
    }
    private View.OnClickListener onGroupClick;
    private View.OnLongClickListener onGroupLongClick;

    public void setShowOnlineUsersOnly(boolean onlineOnly) {
        if (showOnlineUsersOnly == onlineOnly)
            return;
        showOnlineUsersOnly = onlineOnly;
        notifyDataSetChanged();
    }

    /**
     * Statuses changed (event 9): the online filter may now keep other users, so the children are
     * built again. The caller redraws the list.
     */
    public void updateUserStatuses(Object changedUsers) {
        RVSLog.logVerbose(TAG, "updateUserStatuses " + (changedUsers == null ? "all" : changedUsers.toString()));
        childrenCache.clear();
    }

    @Override
    public void notifyDataSetChanged() {
        childrenCache.clear();
        super.notifyDataSetChanged();
    }

    private ArrayList<Element> getUsersOfGroup(Element group) {
        if (group == null)
            return new ArrayList<Element>();
        ArrayList<Element> users = childrenCache.get(group);
        if (users == null) {
            users = new ArrayList<Element>();
            if (group.getChildCount() > 0) {
                for (Element child : new ArrayList<Element>(group.getChilds())) {
                    if (child == null || child.isDeleted())
                        continue;
                    if (showOnlineUsersOnly && !((child instanceof User) && ((User) child).isOnline()))
                        continue;
                    users.add(child);
                }
                Collections.sort(users, new Catalog.NameComparator());
            }
            childrenCache.put(group, users);
        }
        return users;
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
        return getUsersOfGroup((Element) getGroup(groupPosition)).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<Element> users = getUsersOfGroup((Element) getGroup(groupPosition));
        if (childPosition < 0 || childPosition >= users.size())
            return null;
        return users.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        Element group = (Element) getGroup(groupPosition);
        return (group == null) ? -1 : group.getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Element user = (Element) getChild(groupPosition, childPosition);
        return (user == null) ? -1 : user.getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // clicks go to the listeners set on the row's own views
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.contactlist_group_layout, parent, false);
        Element group = (Element) getGroup(groupPosition);
        TextView groupText = (TextView) convertView.findViewById(R.id.GroupTextView);
        View menuLayout = convertView.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
        if (group == null) {
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        convertView.setVisibility(View.VISIBLE);
        convertView.setBackgroundColor(Color.parseColor(GROUP_BG_COLOR));
        if (groupText != null) {
            FontController.setDefaultTypefaceToView(groupText, actContext);
            FontController.setTextSizeToView(groupText, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            groupText.setTypeface(groupText.getTypeface(), Typeface.BOLD);
            int count = getChildrenCount(groupPosition);
            // the own-user pseudo group (id -1000) has no name and no count of its own
            groupText.setText(group.getId() == Catalog.OWN_USER_PSEUDO_GROUP_ID ? ""
                    : String.format("%s (%d)", StringEx.strDef(group.getName(), ""), count));
            groupText.setTag(group);
            if (onGroupClick != null)
                groupText.setOnClickListener(onGroupClick);
            if (onGroupLongClick != null)
                groupText.setOnLongClickListener(onGroupLongClick);
        }
        if (menuLayout != null) {
            // pseudo groups (id -1000) have no menu
            boolean showMenu = showMenuForGroups && (group.getId() != -1000);
            menuLayout.setTag(group);
            menuLayout.setOnClickListener(showMenu ? onGroupMenuClick : null);
            menuLayout.setVisibility(showMenu ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.contactlist_user_layout, parent, false);
            holder = new ContactViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.ContactsUserName);
            holder.userOrgName = (TextView) convertView.findViewById(R.id.ContactsUserCompany);
            holder.imagePhoto = (ImageView) convertView.findViewById(R.id.ContactsUserPhoto);
            holder.imageStatus = (ImageView) convertView.findViewById(R.id.ContactsUserStatus);
            holder.imageAlarmAnimation = (ImageView) convertView.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.imageTypingAnimation = (ImageView) convertView.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.layoutContactsStatus = (RelativeLayout) convertView.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.unreadMsgsCountText = (TextView) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadMsgsCountLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.contactListUserLayout);
            holder.clickLayout = (LinearLayout) convertView.findViewById(R.id.contactListUserInfoLayout);
            holder.divider = (LinearLayout) convertView.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout) convertView.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuBtnLayout = (RelativeLayout) convertView.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuImgBtn = (ImageView) convertView.findViewById(R.id.ContactsUserMenuImgBtn);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        Element group = (Element) getGroup(groupPosition);
        Element child = (Element) getChild(groupPosition, childPosition);
        if (child == null) {
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        convertView.setVisibility(View.VISIBLE);
        bindUser(holder, child, (group == null) ? -1 : group.getId(), !isLastChild);
        return convertView;
    }

    private void bindUser(final ContactViewHolder holder, Element userElement, int groupId, boolean hasNext) {
        User user = (userElement instanceof User) ? (User) userElement : null;
        int userId = userElement.getId();
        String fgColor = Element.getTextColorForElement(user);

        if (holder.layout != null)
            holder.layout.setBackgroundColor(Color.parseColor(USER_BG_COLOR));
        if (holder.userName != null) {
            FontController.setDefaultTypefaceToView(holder.userName, actContext);
            FontController.setTextSizeToView(holder.userName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            holder.userName.setTypeface(holder.userName.getTypeface(), Typeface.NORMAL);
            holder.userName.setText(user != null ? EntityNamesGenerator.getName1ForElementNameOnly(user) : userElement.getName());
            holder.userName.setTextColor(Color.parseColor(fgColor));
        }
        if (holder.userOrgName != null) {
            FontController.setDefaultTypefaceToView(holder.userOrgName, actContext);
            FontController.setTextSizeToView(holder.userOrgName, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());
            String orgName = (user != null) ? EntityNamesGenerator.getName2ForElement(user).entityName : "";
            holder.userOrgName.setText(StringEx.strDef(orgName, ""));
            holder.userOrgName.setTextColor(Color.parseColor(fgColor));
            holder.userOrgName.setVisibility(StringEx.isStringEmpty(orgName) ? View.GONE : View.VISIBLE);
        }
        if (holder.imagePhoto != null) {
            Drawable avatar = (user != null) ? UserViewCacheContainer.getDrawableForUser(user, true) : null;
            holder.imagePhoto.setImageDrawable(avatar);
            holder.imagePhoto.setTag(Integer.valueOf(userId));
            holder.imagePhoto.setOnClickListener(onUserInfoClick);
        }
        if (holder.imageStatus != null) {
            // presence picture of the user (UserViewCacheContainer: status, not avatar)
            Drawable status = (user != null) ? UserViewCacheContainer.getDrawableForUser(user, false) : null;
            holder.imageStatus.setImageDrawable(status);
            holder.imageStatus.setVisibility(status != null ? View.VISIBLE : View.GONE);
        }
        if (holder.imageAlarmAnimation != null)
            holder.imageAlarmAnimation.setVisibility(View.GONE);
        if (holder.layoutContactsStatus != null)
            holder.layoutContactsStatus.setVisibility(View.GONE);
        if (holder.imageTypingAnimation != null)
            holder.imageTypingAnimation.setVisibility((user != null && user.isTyping()) ? View.VISIBLE : View.GONE);

        // unread messages from the user: the count is animated like the other new-event badges
        int unread = userElement.getNotificationCountByType(1);
        if (holder.unreadMsgsCountText != null && holder.unreadMsgsCountLayout != null) {
            String countText = (unread > 0) ? StringEx.getNewEventsCount(unread) : "";
            holder.unreadMsgsCountText.setText(countText);
            boolean show = countText.length() > 0;
            holder.unreadMsgsCountLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            holder.unreadMsgsCountText.setVisibility(show ? View.VISIBLE : View.GONE);
            holder.unreadMsgsCountLayout.setTag(Integer.valueOf(userId));
            holder.unreadMsgsCountLayout.setOnClickListener(onUserMsgsClick);
            ValueAnimatorController.setAnimatorToView(333, holder.unreadMsgsCountLayout, show, "contactlist_unread", objectToStoreAnimations);
        }

        String menuTag = String.format("%d;%d;", userId, groupId);
        if (holder.menuImgBtn != null) {
            holder.menuImgBtn.setTag(menuTag);
            holder.menuImgBtn.setOnClickListener(onUserMenuClick);
            holder.menuImgBtn.setVisibility(View.VISIBLE);
        }
        if (holder.menuBtnLayout != null) {
            holder.menuBtnLayout.setTag(menuTag);
            holder.menuBtnLayout.setOnClickListener(onUserMenuClick);
            holder.menuBtnLayout.setVisibility(View.VISIBLE);
        }
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return (onUserLongClick != null) && onUserLongClick.onLongClick(v);
            }
        };
        // a click on the name opens the chat, a click on the organisation line opens the user info
        if (holder.clickLayout != null) {
            holder.clickLayout.setTag(Integer.valueOf(userId));
            holder.clickLayout.setOnClickListener(onUserMsgsClick);
            holder.clickLayout.setOnLongClickListener(longClick);
        }
        if (holder.userName != null) {
            holder.userName.setTag(Integer.valueOf(userId));
            holder.userName.setOnClickListener(onUserMsgsClick);
            holder.userName.setOnLongClickListener(longClick);
        }
        if (holder.orgLayout != null) {
            holder.orgLayout.setTag(Integer.valueOf(userId));
            holder.orgLayout.setOnClickListener(onUserInfoClick);
            holder.orgLayout.setOnLongClickListener(longClick);
        }
        if (holder.divider != null)
            holder.divider.setVisibility(hasNext ? View.VISIBLE : View.GONE);

        invalidatePaddingsForUserAndOrg(holder.clickLayout, holder.userName, holder.userOrgName);
    }

    /**
     * Lines up the name and the organisation of a user row: the name gets a small top margin and the
     * organisation line sits right under it, both scaled from the text size; the clickable layout
     * gets a vertical padding of a quarter of the name's text size. Any of the views may be null.
     */
    public static void invalidatePaddingsForUserAndOrg(LinearLayout clickLayout, TextView userName, TextView userOrgName) {
        if (userName == null)
            return;
        int textSize = (int) userName.getTextSize();
        int smallGap = textSize / 4;
        if (userName.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) userName.getLayoutParams();
            lp.setMargins(0, smallGap, 0, 0);
            userName.setLayoutParams(lp);
        }
        if (userOrgName != null && userOrgName.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) userOrgName.getLayoutParams();
            lp.setMargins(0, 0, 0, smallGap);
            userOrgName.setLayoutParams(lp);
        }
        if (clickLayout != null)
            clickLayout.setPadding(clickLayout.getPaddingLeft(), smallGap, clickLayout.getPaddingRight(), smallGap);
    }

    public static final class ContactViewHolder {
        TextView userName;
        TextView userOrgName;
        ImageView imagePhoto;
        ImageView imageStatus;
        ImageView imageAlarmAnimation;
        ImageView imageTypingAnimation;
        RelativeLayout layoutContactsStatus;
        TextView unreadMsgsCountText;
        RelativeLayout unreadMsgsCountLayout;
        LinearLayout layout;
        LinearLayout clickLayout;
        LinearLayout divider;
        LinearLayout orgLayout;
        RelativeLayout menuBtnLayout;
        ImageView menuImgBtn;
    }
}
