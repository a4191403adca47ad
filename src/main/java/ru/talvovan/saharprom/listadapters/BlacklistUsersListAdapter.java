/*
 * Renders a list of blacklisted users, one row per User with an avatar, a name and a menu button.
 * Rows are read straight from the caller's list rather than ArrayAdapter's own storage, so count,
 * item and id all come from that list. getView inflates a row or reuses one through ViewHolder,
 * tags each clickable view with the row's user and attaches the three listeners given to the
 * constructor, so a listener finds its user through getTag. Pixel sizes are converted from dp on
 * first use and cached in fields that start at -1.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.catalog.UserViewCacheContainer;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class BlacklistUsersListAdapter extends ArrayAdapter {

    /**
     * The caller's list is held as given. A null list gives zero rows and null items.
     */
    private List<Element> blacklistUsers = null;

    /**
     * Each pixel value below stays -1 until its getter first computes it. The getters treat any
     * negative value as not yet computed.
     */
    private int paddingForRemoveBtn = -1;
    private int bgColorForRemoveBtn = -1;
    private int vertPaddingPx = -1;
    private int defLeftOffsetPx = -1;
    /**
     * Base line spacing in dp. Half of it pads each row at the top and at the bottom.
     */
    private static float DEF_LINESPACING_DP = 10.0f;

    private LayoutInflater mInflater   = null;
    private BaseActivity actContext = null;
    
    private View.OnClickListener onUserAvatarClick = null;
    private View.OnClickListener onUserTextLayoutClick = null;
    private View.OnClickListener onUserMenuClick = null;

    /**
     * The layout id passed to super is only the default resource, because rows are built in
     * getView. The listeners are stored as given and may be null, which leaves the matching views
     * with no click handler.
     */
    public BlacklistUsersListAdapter(BaseActivity aActContext, List<Element> aListOfBlackListUsers, View.OnClickListener aOnUserAvatarClick, View.OnClickListener aOnUserTextLayoutClick, View.OnClickListener aOnUserMenuClick) {
        super(aActContext, R.layout.blacklist_user_layout);
        this.blacklistUsers = aListOfBlackListUsers;
        this.mInflater = BaseActivity.getOwnLayoutInflater(aActContext);
        this.actContext = aActContext;
        this.onUserAvatarClick = aOnUserAvatarClick;
        this.onUserTextLayoutClick = aOnUserTextLayoutClick;
        this.onUserMenuClick = aOnUserMenuClick;
    }
    
    @Override
    public int getCount() {
        if (this.blacklistUsers == null) return 0;
        else return this.blacklistUsers.size();
    }

    @Override
    public Object getItem(int position) {
        if (this.blacklistUsers == null) return null;
        else return this.blacklistUsers.get(position);
    }

    /**
     * Ids come from the user's own id. Null entries and elements that are not a User all share id
     * 0.
     */
    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        if ((item == null)||(!(item instanceof User))) return 0;
        else {
            long id = ((Element)item).getId();
            return id;
        }
    }

    /**
     * Converts 5 dp to pixels on the first call and caches the result for later calls.
     */
    public int getPaddingForRemoveBtn() {
        if (this.paddingForRemoveBtn < 0) {
            this.paddingForRemoveBtn = FontController.getPixelsFromDP((5.0f),this.actContext);
        }
        return this.paddingForRemoveBtn;
    }

    public int getBgColorForRemoveBtn() {
        if (this.bgColorForRemoveBtn < 0) this.bgColorForRemoveBtn = ResImages.safeGetColorFromResById(this.actContext, R.color.talvovanNavigationColor);
        return this.bgColorForRemoveBtn;
    }
    
    /**
     * Uses half of DEF_LINESPACING_DP, which is 5 dp, converted once and cached.
     */
    public int getVerticalPadding() {       
        if (this.vertPaddingPx < 0)
            this.vertPaddingPx = FontController.getPixelsFromDP((BlacklistUsersListAdapter.DEF_LINESPACING_DP * 0.5f),this.actContext);
        return this.vertPaddingPx;
    }

    /**
     * Base left inset of the divider: 20 dp in pixels, computed once.
     */
    public int getDefLeftOffsetPx() {
        if (this.defLeftOffsetPx < 0)
            this.defLeftOffsetPx = FontController.getPixelsFromDP(20.0f, this.actContext);
        return this.defLeftOffsetPx;
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById. A field is null if the
     * layout lacks that id, and getView checks each one before use.
     */
    public static final class ViewHolder {
        LinearLayout totalLayout;
        ImageView    userAvatarIcon;
        LinearLayout userNameTextLayout;
        TextView     userNameText;
        RelativeLayout userMenuLayout;
        ImageView    userMenuBtnImage;
        LinearLayout dividerLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows that are null or not a User are not bound. convertView is handed back unchanged,
        // and it is null when there is no recycled row.
        final Element blUser = (Element)getItem(position);
        if (blUser == null) return convertView;
        if (!(blUser instanceof User)) return convertView;

        BlacklistUsersListAdapter.ViewHolder holder = null;

        // New row: it is inflated without attaching to the parent, its children are looked up
        // once, and they are stored in the row's tag.
        if (convertView == null) {
            convertView = BaseActivity.getOwnLayoutInflater(this.actContext)
                    .inflate(R.layout.blacklist_user_layout, parent, false);
            LinearLayout totalLayout = (LinearLayout)convertView.findViewById(R.id.blacklistUserTotalLayout);
            ImageView    userAvatarIcon = (ImageView)convertView.findViewById(R.id.blacklistUserAvatar);
            LinearLayout userNameTextLayout = (LinearLayout)convertView.findViewById(R.id.blacklistUserNameTextLayout);
            TextView     userNameText = (TextView)convertView.findViewById(R.id.blacklistUserNameText);
            RelativeLayout userMenuLayout = (RelativeLayout)convertView.findViewById(R.id.blacklistUserMenuImgBtnLayout);
            ImageView    userMenuBtnImage = (ImageView)convertView.findViewById(R.id.blacklistUserMenuImgBtn);
            LinearLayout userDividerLayout = (LinearLayout)convertView.findViewById(R.id.blacklistUserDividerLayout);

            holder = new BlacklistUsersListAdapter.ViewHolder();
            holder.totalLayout = totalLayout;
            holder.userAvatarIcon = userAvatarIcon;
            holder.userNameTextLayout = userNameTextLayout;
            holder.userNameText = userNameText;
            holder.userMenuLayout = userMenuLayout;
            holder.userMenuBtnImage = userMenuBtnImage;
            holder.dividerLayout = userDividerLayout;

            convertView.setTag(holder);
        } else {
            // Recycled row: the views come from the holder stored when it was inflated. Everything
            // below is set again because the row may still show an earlier user.
            holder = (BlacklistUsersListAdapter.ViewHolder)convertView.getTag();
        }

//Set User avatar.
        if (holder.userAvatarIcon != null) {
            // The avatar comes from the user view cache. The tag lets onUserAvatarClick recover
            // the user.
            Drawable icon = UserViewCacheContainer.getDrawableForUser((User)blUser, true);
            holder.userAvatarIcon.setImageDrawable(icon);
            holder.userAvatarIcon.setTag(blUser);
            holder.userAvatarIcon.setOnClickListener(this.onUserAvatarClick);
        }
        
//Set User name.
        if (holder.userNameText != null) {
            // The font size follows the current contacts setting and is applied again on each
            // bind.
            FontController.setFontToChild(holder.userNameText, this.actContext, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            holder.userNameText.setText(EntityNamesGenerator.getName1ForElementNameOnly(blUser));
            holder.userNameText.setTextColor(Color.parseColor("#000000"));
            holder.userNameText.setTag(blUser);
            holder.userNameText.setOnClickListener(this.onUserTextLayoutClick);
        }
        // The name text and its whole layout share one tag and one listener, so a click anywhere
        // on the name reports the same user.
        if (holder.userNameTextLayout != null) {
            holder.userNameTextLayout.setTag(blUser);
            holder.userNameTextLayout.setOnClickListener(this.onUserTextLayoutClick);
        }

//Set User menu button.
        if (holder.userMenuLayout != null) {
            // The menu container and its image both carry the user and the menu listener, so a tap
            // on either one works.
            holder.userMenuLayout.setTag(blUser);
            holder.userMenuLayout.setOnClickListener(this.onUserMenuClick);
        }
        if (holder.userMenuBtnImage != null) {
            holder.userMenuBtnImage.setTag(blUser);
            holder.userMenuBtnImage.setOnClickListener(this.onUserMenuClick);
        }
       
//Set total layout vertical padding, which range between two normal text lines at list.
        if (holder.totalLayout != null) {
            // The same padding goes on top and bottom, 5 dp each way.
            holder.totalLayout.setPadding(0, this.getVerticalPadding(),0,this.getVerticalPadding());
        }
        
//Set divider visible or gone.
        int cnt = this.getCount();
        // A divider sits under every row but the last. With 3 rows, positions 0 and 1 show it and
        // position 2 hides it; a single row shows none.
        boolean showDivider = (cnt > 1) && (position != (cnt-1));
        try {
            if (holder.dividerLayout != null) {
                holder.dividerLayout.setVisibility((showDivider? View.VISIBLE : View.GONE));

                if (showDivider) {
                    //Set divider left offset.
                    int leftMargin = this.getDefLeftOffsetPx();
                    // The divider is indented past the avatar. For example, if 20 dp maps to 40 px
                    // and the avatar measures 80 px, the left margin is 120 px.
                    if (holder.userAvatarIcon != null) {
                        //Get the avatar width.
                        holder.userAvatarIcon.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        leftMargin += holder.userAvatarIcon.getMeasuredWidth();
                    }

                    // The cast expects the divider to sit in a RelativeLayout. Any exception in
                    // this block is logged, and the row is still returned.
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)holder.dividerLayout.getLayoutParams();
                    param.setMargins(leftMargin,0,0,0);
                    holder.dividerLayout.setLayoutParams(param);
                }
            }
        }
        catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        return convertView;
    }
    
    /**
     * Whether or not the ListAdapter has stable IDs for its items.
     * 
     * @return true if the same id always refers to the same object.
     * @see android.widget.ListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
