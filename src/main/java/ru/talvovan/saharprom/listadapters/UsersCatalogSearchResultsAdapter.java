/*
 * Supplies rows for a list of global search results, each built from the contact-list user layout
 * and bound to the User that Container.ensureTempElement returns for the item's element id,
 * catalog id and caption. getView reuses row views through a holder kept in the view tag, then
 * sets the fired-user icon, the contact-list status icon, the menu button, the avatar, the name
 * and subcaption, and the divider. Clicks go to the listeners passed in. Each clickable view
 * carries the search item or the User as its tag, so a shared listener can tell which row it came
 * from. The two avatar maps belong to the caller and are filled here as real avatars are built.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class UsersCatalogSearchResultsAdapter extends ArrayAdapter {

    private BaseActivity actContext = null;
    /**
     * The caller's list is kept by reference, so changes to it show up once the adapter is
     * notified; getCount and getItem read it instead of ArrayAdapter's own storage.
     */
    private List<GlobalSearchItemClass> searchItems = null;
    /**
     * Avatar cache keyed by the item's avatar link string; it is read and written only while
     * holding the map's own lock.
     */
    private HashMap<String, Drawable> avatars = null;
    /**
     * Records, for every element whose real avatar was cached, the link key it was stored under.
     */
    private HashMap<Element, String> elementsWithAvatars = null;
    private View.OnClickListener onMenuClick = null, onUserClick = null, onContactsStatusClick;
    private View.OnLongClickListener onUserLongClick = null;
    /**
     * Static, so one drawable is shared by every instance of the adapter; it is created lazily the
     * first time a fired user is shown.
     */
    private static Drawable userDeletedFromStatusDrawable;

    public UsersCatalogSearchResultsAdapter(BaseActivity context, List<GlobalSearchItemClass> contactsItems, HashMap<String, Drawable> avatars, HashMap<Element, String> elementsWithAvatars, View.OnClickListener onMenuClick, View.OnClickListener onUserClick, View.OnClickListener onContactsStatusClick, View.OnLongClickListener onUserLongClick) {
        // No object list is passed to ArrayAdapter, so its built-in storage stays empty and the
        // overrides below supply the count and the items.
        super(context, R.layout.contactlist_user_layout);

        searchItems = contactsItems;
        actContext = context;
        this.avatars = avatars;
        this.elementsWithAvatars = elementsWithAvatars;
        this.onMenuClick = onMenuClick;
        this.onUserClick = onUserClick;
        this.onContactsStatusClick = onContactsStatusClick;
        this.onUserLongClick = onUserLongClick;

    }

    @Override
    public int getCount() {
        // A null list is treated as empty, giving zero rows.
        if (searchItems == null)
            return 0;
        return searchItems.size();
    }

    @Override
    public Object getItem(int i) {
        if (searchItems == null)
            return null;
        return searchItems.get(i);
    }

    private void invalidateUserDeletedFromStatusDrawable() {
        // Loads the drawable only once; later calls reuse the static value.
        if (userDeletedFromStatusDrawable == null)
            userDeletedFromStatusDrawable = ResImages.getDrawable(User.getUserDeletedFromStatusResourceString());
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GlobalSearchItemViewHolder holder;

        GlobalSearchItemClass item = (GlobalSearchItemClass) getItem(i);
        // A null entry leaves the row unbound and returns the recycled view unchanged, which may
        // itself be null.
        if (item == null)
            return view;

        // the last row has no divider
        boolean needDivider = true;
        if (i == getCount() - 1)
            needDivider = false;


        // Only a new row inflates the layout and looks up its child views; recycled rows get the
        // holder back from the tag, so every view below must be reset on each bind.
        if (view == null) {
            view = BaseActivity.getOwnLayoutInflater(actContext).inflate(R.layout.contactlist_user_layout, viewGroup, false);

            holder = new GlobalSearchItemViewHolder();

            holder.userName = (TextView) view.findViewById(R.id.ContactsUserName);
            holder.userGroupName = (TextView) view.findViewById(R.id.ContactsUserCompany);
            holder.imagePhoto = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            holder.imageStatus = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            holder.imageAlarmAnimation = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.imageTypingAnimation = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.layoutContactsStatus = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.imageContactsStatus = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadMsgsCountText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadMsgsCountLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.layout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
            holder.clickLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            holder.divider = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            holder.menuBtnLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);

            holder.menuImgBtn = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);

            view.setTag(holder);
        } else {
            holder = (GlobalSearchItemViewHolder) view.getTag();
        }

        // The element is cast to User, and the checks below allow it to be null.
        User resultUser = (User) Container.ensureTempElement(item.resultElId, item.resultCatId, item.captionValue);

        // True only when the status view exists and the user is resolved and fired.
        boolean isUserDeleted = (holder.imageStatus != null && (resultUser != null && resultUser.isUserFired()));

        if (holder.imageStatus != null) {
            if (isUserDeleted) {
                invalidateUserDeletedFromStatusDrawable();
                holder.imageStatus.setImageDrawable(userDeletedFromStatusDrawable);
                holder.imageStatus.setTag(resultUser);
                holder.imageStatus.setOnClickListener(onUserClick);
            }

            // Visibility is set on every bind, so a recycled row that showed a fired user hides
            // the icon for an active one; the old tag and listener stay, but the view is gone.
            holder.imageStatus.setVisibility(isUserDeleted ? View.VISIBLE : View.GONE);
        }

        // Alarm, typing and unread-count indicators from the shared layout are hidden
        // unconditionally for search rows.
        if (holder.imageAlarmAnimation != null)
            holder.imageAlarmAnimation.setVisibility(View.GONE);
        if (holder.imageTypingAnimation != null)
            holder.imageTypingAnimation.setVisibility(View.GONE);

        if (holder.unreadMsgsCountText != null)
            holder.unreadMsgsCountText.setVisibility(View.GONE);
        if (holder.unreadMsgsCountLayout != null)
            holder.unreadMsgsCountLayout.setVisibility(View.GONE);

        if (holder.layoutContactsStatus != null && holder.imageContactsStatus != null) {
            // Shown only for a resolved user other than the one returned by NClient.currentUserID
            // who is not fired; short-circuit evaluation keeps isUserFired from being called on
            // null.
            boolean canBeVisible = (resultUser != null && resultUser.getId() != NClient.currentUserID()) && (!resultUser.isUserFired());
            if (canBeVisible) {
                boolean isUserInContactList = resultUser.isUserInContactList();
                // Picks one of two image names depending on contact-list membership and builds the
                // ResImages request string around it.
                String drawableResource = String.format("@drawable;vmg_empty_scale=2f;%s", (isUserInContactList ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts"));
                Drawable imageDrawable;

                imageDrawable = ResImages.getDrawable(drawableResource);

                holder.imageContactsStatus.setImageDrawable(imageDrawable);
            }
            holder.imageContactsStatus.setVisibility(canBeVisible ? View.VISIBLE : View.GONE);
            holder.layoutContactsStatus.setVisibility(canBeVisible ? View.VISIBLE : View.GONE);
            // Tags are set even when the toggle is hidden, so the status listener receives the
            // User, which may be null.
            holder.imageContactsStatus.setTag(resultUser);
            holder.layoutContactsStatus.setTag(resultUser);
            holder.layoutContactsStatus.setOnClickListener(onContactsStatusClick);
            holder.imageContactsStatus.setOnClickListener(onContactsStatusClick);
        }

        if (holder.menuImgBtn != null) {
            // The menu button and its surrounding layout both carry the search item, not the User,
            // so onMenuClick can be triggered from either view.
            holder.menuImgBtn.setTag(item);
            holder.menuImgBtn.setOnClickListener(onMenuClick);
        }

        if (holder.menuBtnLayout != null) {
            holder.menuBtnLayout.setTag(item);
            holder.menuBtnLayout.setOnClickListener(onMenuClick);
        }

        if (holder.imagePhoto != null) {

            String linkValues = item.avatarLinkValues;
            Drawable drawable = null;

            // The cache is consulted only when a map was given and the item has a non-empty link
            // key.
            if (avatars != null && (linkValues != null && linkValues.length() > 0)) {
                synchronized (avatars) {
                    drawable = avatars.get(linkValues);
                }
            }

            // On a cache miss the element is fetched again, this time as a plain Element, and
            // asked for a rounded avatar for the link key.
            if (drawable == null) {
                Element element = Container.ensureTempElement(item.resultElId, item.resultCatId, item.captionValue);

                Element.DrawableResult result = element.getRoundedAvatarDrawable(linkValues);

                drawable = result.drawable;

                // Only real images are cached; any other result is used for this bind only, and
                // the next bind of the row asks the element again.
                if (result.realImg) {
                    synchronized (avatars) {
                        avatars.put(linkValues, drawable);
                    }
                    synchronized (elementsWithAvatars) {
                        elementsWithAvatars.put(element, linkValues);
                    }
                }
            }

            holder.imagePhoto.setImageDrawable(drawable);
            // The photo carries the search item while the fired-user icon carries the User, so
            // onUserClick receives tags of either type.
            holder.imagePhoto.setTag(item);
            holder.imagePhoto.setOnClickListener(onUserClick);
        }


        // One colour string applies to both text lines; Color.parseColor throws
        // IllegalArgumentException if it is not a recognised colour such as "#RRGGBB".
        String textColor = Element.getTextColorForElement(resultUser);

        if (holder.userName != null) {
            FontController.setDefaultTypefaceToView(holder.userName, actContext);
            FontController.setTextSizeToView(holder.userName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            // The name comes from the resolved User; the item's caption serves only as input for
            // resolving it.
            String userName = EntityNamesGenerator.getName1ForElementNameOnly(resultUser);

            holder.userName.setText(userName);
            holder.userName.setTextColor(Color.parseColor(textColor));
        }

        if (holder.userGroupName != null) {
            FontController.setDefaultTypefaceToView(holder.userGroupName, actContext);
            FontController.setTextSizeToView(holder.userGroupName, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

            // The second line shows the item's subcaption as is, not a value taken from the User.
            holder.userGroupName.setText(item.subCaptionValue);
            holder.userGroupName.setTextColor(Color.parseColor(textColor));
        }

        if (holder.divider != null) {
            // Reset on each bind because a recycled view can move between the last position and
            // any other.
            holder.divider.setVisibility(needDivider ? View.VISIBLE : View.GONE);
        }

        // The background is the same fixed colour for every row, whatever the user's state.
        if (holder.layout != null)
            holder.layout.setBackgroundColor(Color.parseColor("#F3F4F7"));

        if (holder.clickLayout != null) {
            holder.clickLayout.setTag(item);
            // Tap and long-press on the info area both receive the search item as the tag.
            holder.clickLayout.setOnClickListener(onUserClick);
            holder.clickLayout.setOnLongClickListener(onUserLongClick);
        }

        // Paddings are adjusted after the texts and sizes are set, using the helper shared with
        // the contact list adapter.
        ContactlistExpandableListAdapter.invalidatePaddingsForUserAndOrg(holder.clickLayout, holder.userName, holder.userGroupName);

        return view;
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups; the fields are
     * package-private, and any of them is null when the layout lacks that id, which getView checks
     * before each use.
     */
    public final static class GlobalSearchItemViewHolder {
        TextView userName;
        TextView userGroupName;
        ImageView imagePhoto;
        ImageView imageStatus;
        ImageView imageAlarmAnimation;
        ImageView imageTypingAnimation;
        RelativeLayout unreadMsgsCountLayout;
        TextView unreadMsgsCountText;
        RelativeLayout layoutContactsStatus;
        ImageView imageContactsStatus;
        ImageView menuImgBtn;
        LinearLayout divider;
        LinearLayout layout;
        LinearLayout clickLayout;
        RelativeLayout menuBtnLayout;
    }
}
