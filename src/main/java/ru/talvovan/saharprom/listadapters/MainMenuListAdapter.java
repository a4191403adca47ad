/*
 * Supplies the rows of the main menu list from a list of MainMenuItemClass entries that it holds
 * by reference. getView inflates a row once and caches its child views in a ViewHolder stored as
 * the row's tag. On every bind, including reused rows, it resets the new-events badge, check mark,
 * icon and alarm icon, and caption. Three tag values get live counts read at bind time from
 * BaseActivity and Element, so a row shows new counts only when it is redrawn. Badge, icon and
 * alarm animations are started or stopped through ValueAnimatorController under string keys.
 * MenuOptionItemViewDecorator then applies dividers and spacing.
 */
package ru.talvovan.saharprom.listadapters;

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
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.MenuOptionItemViewDecorator;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.ViewActivityContainer;

public class MainMenuListAdapter extends ArrayAdapter {

    /**
     * Held by reference; getCount and getItem read it directly instead of the superclass's own
     * storage.
     */
    private List<MainMenuItemClass> mainMenuItems;
    private final BaseActivity context;
    View.OnClickListener onMenuItemClickListener;
    View.OnTouchListener onMenuItemTouchListener;
    public int totalLineRightOffset = -1;
    public int verticalOffset = -1;
    public static int iconSize = -1;
    public static int leftIconOffset = -1;
    public static int rightIconOffset = -1;

    public MainMenuListAdapter(BaseActivity context,
                               List<MainMenuItemClass> mainMenuItems,
                               View.OnClickListener onMenuItemClickListener,
                               View.OnTouchListener onMenuItemTouchListener) {
        // No list is passed to the superclass, so getCount and getItem below must stay overridden
        // to read mainMenuItems.
        super(context, R.layout.mainmenu_item_layout);
        this.context = context;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onMenuItemTouchListener = onMenuItemTouchListener;
        this.mainMenuItems = mainMenuItems;
    }

    /**
     * Returning false makes ListView ask isEnabled for each position instead of treating all rows
     * as enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return this.mainMenuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mainMenuItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        MainMenuItemClass menuItem = (MainMenuItemClass) getItem(position);
        // A null entry returns the recycled view unchanged, possibly null, with nothing bound.
        if (menuItem == null)
            return rowView;

        ViewHolder viewHolder;
        // New rows look up their child views once and keep them in a ViewHolder set as the row's
        // tag; reused rows take the holder back from the tag. attachToRoot is false because
        // ListView adds the row itself.
        if (rowView == null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(this.context);
            rowView = inflater.inflate(R.layout.mainmenu_item_layout, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.mainMenuItemCaption);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.mainMenuItemIcon);
            ImageView menuItemAlarmIcon = (ImageView) rowView.findViewById(R.id.mainMenuItemAlarmIcon);
            ImageView checkMarkImageView = (ImageView) rowView.findViewById(R.id.mainMenuItemCheckImg);
            LinearLayout dummyCaptionLayout = (LinearLayout) rowView.findViewById(R.id.mainMenuItemDummyCaptionLayout);
            LinearLayout mainLayout = (LinearLayout) rowView.findViewById(R.id.mainMenuItemMainLayout);
            LinearLayout dividerLayout = (LinearLayout) rowView.findViewById(R.id.mainMenuItemDividerLayout);
            LinearLayout bottomDividerLayout = (LinearLayout) rowView.findViewById(R.id.mainMenuItemBottomDividerLayout);
            RelativeLayout menuItemNewEventsLayout = (RelativeLayout) rowView.findViewById(R.id.mainMenuItemNewEventsLayout);
            TextView menuItemNewEventsText = (TextView) rowView.findViewById(R.id.mainMenuItemNewEventsText);

            viewHolder = new ViewHolder();
            viewHolder.dividerLayout = dividerLayout;
            viewHolder.bottomDividerLayout = bottomDividerLayout;
            viewHolder.mainLayout = mainLayout;
            viewHolder.menuItemText = textView;
            viewHolder.menuItemIcon = imageView;
            viewHolder.menuItemCheckIcon = checkMarkImageView;
            viewHolder.menuItemDummyCaptionLayout = dummyCaptionLayout;
            viewHolder.menuItemAlarmIcon = menuItemAlarmIcon;
            viewHolder.menuItemNewEventsLayout = menuItemNewEventsLayout;
            viewHolder.menuItemNewEventsText = menuItemNewEventsText;
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Storing the item on the main layout lets code holding that layout get back to its
        // MainMenuItemClass.
        if (viewHolder.mainLayout != null)
            viewHolder.mainLayout.setTag(menuItem);

        // The container is created once per holder. Its tag, activity and view are rewritten on
        // every bind because a reused row may now show a different item.
        if (viewHolder.activityContainer == null)
            viewHolder.activityContainer = new ViewActivityContainer();
        viewHolder.activityContainer.tag = menuItem.tagForItem;
        viewHolder.activityContainer.ownActivity = this.context;
        viewHolder.activityContainer.ownView = viewHolder.menuItemIcon;

        // Only these three tag values get live counts and special icons; every other item takes
        // the plain-icon path.
        boolean isTalvovanNotificationItem = (menuItem.tagForItem != null && menuItem.tagForItem.equals("talvovan_notifications"));
        boolean isMyAttentionOnItem = (menuItem.tagForItem != null && menuItem.tagForItem.equals("my_attention_on"));
        boolean isAttentionOnItem = (menuItem.tagForItem != null && menuItem.tagForItem.equals("attention_on"));

        if ((viewHolder.menuItemNewEventsLayout != null) && (viewHolder.menuItemNewEventsText != null)) {
            if (viewHolder.newEventsCountAnimationContainer == null)
                viewHolder.newEventsCountAnimationContainer = new CountAnimationContainer();
            viewHolder.newEventsCountAnimationContainer.relativeLayout = viewHolder.menuItemNewEventsLayout;
            viewHolder.newEventsCountAnimationContainer.textView = viewHolder.menuItemNewEventsText;
            viewHolder.newEventsCountAnimationContainer.tag = menuItem.tagForItem;
            viewHolder.newEventsCountAnimationContainer.infoObject = this.context;
            // Stays 0 for items that are not one of the three tags, which sends them to the branch
            // that hides the badge.
            int newEventsCount = 0;
            if (isTalvovanNotificationItem) {
                newEventsCount = this.context.getUnreadTalvovanNotificationsCount();
            } else if (isMyAttentionOnItem || isAttentionOnItem) {
                newEventsCount = (isMyAttentionOnItem
                        ? Element.getExpiredCurrentUserMarkRemindersCount()
                        : Element.getExpiredOtherUsersMarkRemindersCount());
            }
            if (newEventsCount > 0) {
                FontController.setDefaultTypefaceToView(viewHolder.menuItemNewEventsText, this.context);
                viewHolder.menuItemNewEventsText.setIncludeFontPadding(false);
                // The badge text is 5/6 of the message text size; for example, 18 sp gives 15 sp.
                FontController.setTextSizeToView(viewHolder.menuItemNewEventsText, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5.0f / 6.0f);
                FontController.invalidateCenterTextInView(viewHolder.menuItemNewEventsText, this.context);
                ValueAnimatorController.setAnimatorToView(333, viewHolder.newEventsCountAnimationContainer, true, "mainMenuItemNewCount");
            } else {
                // The badge animation is stopped and the layout hidden explicitly because a reused
                // row may still show a badge from its previous item.
                ValueAnimatorController.setAnimatorToView(333, viewHolder.newEventsCountAnimationContainer, false, "mainMenuItemNewCount");
                viewHolder.menuItemNewEventsLayout.setVisibility(View.GONE);
            }
        }

        if (viewHolder.menuItemCheckIcon != null) {
            boolean showCheckMark = menuItem.showCheckMark;
            // The tick drawable is set only when shown; otherwise the view is just hidden, so no
            // drawable is loaded.
            if (showCheckMark)
                viewHolder.menuItemCheckIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
            viewHolder.menuItemCheckIcon.setVisibility(showCheckMark ? View.VISIBLE : View.GONE);
        }

        if ((viewHolder.menuItemIcon != null) && (viewHolder.menuItemAlarmIcon != null)) {
            // A null or empty icon name falls back to the empty drawable, and the icon is then
            // made INVISIBLE rather than GONE, so it still takes up space.
            boolean gotIconResName = (menuItem.iconResName != null && menuItem.iconResName.length() > 0);
            String resName = (gotIconResName ? menuItem.iconResName : "@drawable;vmg_empty_scale=2f");
            // Both flags start true, and each special branch clears them once it has set its own
            // drawable.
            boolean showDefaultIcon = true;
            boolean hideAlarmIcon = true;
            // With unread notifications, an important count above 0 keeps the normal icon and
            // starts its animation; otherwise a yellow warning icon is shown with the animation
            // stopped. With none unread, showDefaultIcon stays true.
            if (isTalvovanNotificationItem) {
                if (this.context.getUnreadTalvovanNotificationsCount() > 0) {
                    showDefaultIcon = false;
                    if (BaseActivity.getImportantTalvovanNotificationsCount() > 0) {
                        viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable(resName));
                        ValueAnimatorController.setAnimatorToView(333, viewHolder.activityContainer, true, "mainMenuItemTalvovanNotifCount");
                    } else {
                        ValueAnimatorController.setAnimatorToView(333, viewHolder.activityContainer, false, "mainMenuItemTalvovanNotifCount");
                        viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_warning_yellow_scale=2f"));
                    }
                } else {
                    // Stops the animation for whatever container the icon currently carries as its
                    // tag, if any.
                    ViewActivityContainer emptyContainer = (ViewActivityContainer) viewHolder.menuItemIcon.getTag();
                    if (emptyContainer != null)
                        ValueAnimatorController.setAnimatorToView(333, emptyContainer, false, "mainMenuItemTalvovanNotifCount");
                }
                // This may still be changed to INVISIBLE below when the default icon is used and
                // no icon name is set.
                viewHolder.menuItemIcon.setVisibility(View.VISIBLE);
            } else {
                // Every other item stops the notification animation, which a reused notification
                // row could otherwise keep running.
                ValueAnimatorController.setAnimatorToView(333, viewHolder.activityContainer, false, "mainMenuItemTalvovanNotifCount");
            }

            if (isMyAttentionOnItem || isAttentionOnItem) {
                // The same count as in the badge section is read again here, since that section
                // runs only when the badge views exist.
                int menuItemNewEventsCount = (isMyAttentionOnItem
                        ? Element.getExpiredCurrentUserMarkRemindersCount()
                        : Element.getExpiredOtherUsersMarkRemindersCount());
                if (menuItemNewEventsCount > 0) {
                    showDefaultIcon = false;
                    hideAlarmIcon = false;
                    viewHolder.menuItemAlarmIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_alarm_scale=2f"));
                    int animatorResultCode = ValueAnimatorController.setAnimatorToView(111, viewHolder.menuItemAlarmIcon, true, "mainMenuItemMarkAlarm");
                    // The alarm icon is shown only when the animator returns a non-negative
                    // result.
                    if (animatorResultCode >= 0)
                        viewHolder.menuItemAlarmIcon.setVisibility(View.VISIBLE);
                    viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock"));
                }
            }

            if (hideAlarmIcon) {
                // When stopping the alarm animation returns 0, the pivot and rotation are reset so
                // a reused icon keeps no transform from an earlier animation.
                if (ValueAnimatorController.setAnimatorToView(111, viewHolder.menuItemAlarmIcon, false, "mainMenuItemMarkAlarm") == 0) {
                    viewHolder.menuItemAlarmIcon.setPivotX(0.0f);
                    viewHolder.menuItemAlarmIcon.setPivotY(0.0f);
                    viewHolder.menuItemAlarmIcon.setRotation(0.0f);
                }
                viewHolder.menuItemAlarmIcon.setVisibility(View.GONE);
            }
            if (showDefaultIcon) {
                viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable(resName));
                viewHolder.menuItemIcon.setVisibility(gotIconResName ? View.VISIBLE : View.INVISIBLE);
            }
        }

        if (viewHolder.menuItemText != null) {
            // The caption comes from getItemCaption, so an attached Element's name wins. The tag
            // carries tagForItem so the shared click listener can tell which item was tapped.
            viewHolder.menuItemText.setText(menuItem.getItemCaption());
            viewHolder.menuItemText.setTag(menuItem.tagForItem);
            viewHolder.menuItemText.setOnClickListener(onMenuItemClickListener);
        }

        if (viewHolder.bottomDividerLayout != null) {
            viewHolder.bottomDividerLayout.setVisibility(View.GONE);
        }
        // The placeholder layout is hidden but still gets the same tag and click listener. The
        // decorator receives it as its left container only when the check mark is shown.
        if (viewHolder.menuItemDummyCaptionLayout != null) {
            viewHolder.menuItemDummyCaptionLayout.setVisibility(View.GONE);
            viewHolder.menuItemDummyCaptionLayout.setTag(menuItem.tagForItem);
            viewHolder.menuItemDummyCaptionLayout.setOnClickListener(onMenuItemClickListener);
        }

        LinearLayout leftViewContainer = (menuItem.showCheckMark ? viewHolder.menuItemDummyCaptionLayout : null);
        MenuOptionItemViewDecorator.decorateMenuOptionItemView(viewHolder.dividerLayout, viewHolder.mainLayout, viewHolder.menuItemIcon, viewHolder.menuItemAlarmIcon, viewHolder.menuItemText, leftViewContainer, null, null, this.context, menuItem.needToAddTopDivider, menuItem.prevItemExists, menuItem.nextItemExists, false);
        return rowView;
    }

    /**
     * One holder per inflated row, kept as the row's tag. The two container fields are created
     * lazily in getView and reused on later binds.
     */
    public static final class ViewHolder {
        LinearLayout dividerLayout;
        LinearLayout bottomDividerLayout;
        LinearLayout mainLayout;
        ImageView menuItemIcon;
        ImageView menuItemAlarmIcon;
        ImageView menuItemCheckIcon;
        LinearLayout menuItemDummyCaptionLayout;
        TextView menuItemText;
        LinearLayout otherItemsLayout;
        ViewActivityContainer activityContainer;
        RelativeLayout menuItemNewEventsLayout;
        TextView menuItemNewEventsText;
        CountAnimationContainer newEventsCountAnimationContainer;
    }
}
