/*
 * Adapts a list of MainMenuItemClass entries to an ExpandableListView. Each entry is a group, and
 * its dropDownListItems are that group's children. Group and child rows inflate the same layout
 * and both go through bindMenuItemView, which sets the caption, check mark and icons, and which
 * starts or stops animations through ValueAnimatorController for notification and reminder items.
 * Each object whose animation is started or stopped is added to or removed from animatedObjects
 * under the animation id, 333 or 111. An expanded group that can expand but not collapse switches
 * to its alternate caption, icon and check mark, and canExpandList or canCollapseList decides
 * whether the dropdown arrow shows.
 */
package ru.talvovan.saharprom.listadapters;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.MainMenuActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.MenuOptionItemViewDecorator;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.ViewActivityContainer;

public class MainMenuExpandableListAdapter extends BaseExpandableListAdapter
{
    /**
     * Maps an animation id (333 or 111 in bindMenuItemView) to the objects recorded as animated
     * with it. storeAnimatedObject writes to it while holding a lock on the map itself.
     */
    public HashMap<Integer, HashSet<Object>> animatedObjects = new HashMap<Integer, HashSet<Object>>();

    private BaseActivity context;

    private List<MainMenuItemClass> mainMenuItems;

    View.OnClickListener onMenuItemClickListener;

    View.OnTouchListener onMenuItemTouchListener;

    MainMenuActivity.CustomGestureListener customGestureListener;

    /**
     * Obtained once from the activity and reused for every row inflated for either groups or
     * children.
     */
    private LayoutInflater mInflater;

    /**
     * Callback taking a group position and whether that group is expanded, kept in
     * defaultGroupBehaviourInterface.
     */
    public static interface DefaultGroupBehaviourInterface
    {
        void onGroupClick(int groupPosition, boolean isExpanded);
    }

    DefaultGroupBehaviourInterface defaultGroupBehaviourInterface;

    public MainMenuExpandableListAdapter(BaseActivity context, List<MainMenuItemClass> mainMenuItems, View.OnClickListener onMenuItemClickListener, View.OnTouchListener onMenuItemTouchListener, MainMenuActivity.CustomGestureListener customGestureListener, DefaultGroupBehaviourInterface defaultGroupBehaviourInterface)
    {
        this.context = context;
        this.mainMenuItems = mainMenuItems;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onMenuItemTouchListener = onMenuItemTouchListener;
        this.customGestureListener = customGestureListener;
        mInflater = BaseActivity.getOwnLayoutInflater(context);
        this.defaultGroupBehaviourInterface = defaultGroupBehaviourInterface;
    }

    /**
     * Cached as the row's tag. activityContainer and newEventsCountAnimationContainer are created
     * on the first bind and then reused, so later binds of the row hand the same objects to the
     * animator and to animatedObjects. Only group rows fill dropdownImage.
     */
    public static final class ViewHolder
    {
        public ViewActivityContainer activityContainer;

        public TextView menuItemText;
        public ImageView menuItemIcon;
        public ImageView menuItemCheckIcon;
        public LinearLayout menuItemDummyCaptionLayout;
        public RelativeLayout menuItemNewEventsLayout;
        public ImageView menuItemAlarmIcon;
        public TextView menuItemNewEventsText;
        public CountAnimationContainer newEventsCountAnimationContainer;
        public LinearLayout dividerLayout;
        public LinearLayout mainLayout;
        public LinearLayout bottomDividerLayout;
        public ImageView dropdownImage;
    }

    @Override
    public boolean hasStableIds()
    {
        // Group and child ids both come from mainMenuItemId, with 0 for a missing item.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        if(mainMenuItems == null) return null;
        // An out-of-range position returns null instead of throwing. Callers in this class treat
        // null as an empty or missing item.
        if (groupPosition >= 0 && groupPosition < mainMenuItems.size()) return mainMenuItems.get(groupPosition);
        return null;
    }

    @Override
    public int getGroupCount()
    {
        if(mainMenuItems == null) return 0;
        return mainMenuItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        MainMenuItemClass mmic = (MainMenuItemClass) getGroup(groupPosition);
        if (mmic == null) return 0;
        if (mmic.dropDownListItems == null) return 0;
        return mmic.dropDownListItems.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        MainMenuItemClass mmic = (MainMenuItemClass) getGroup(groupPosition);
        return mmic != null ? mmic.mainMenuItemId : 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // getChildrenCount returns 0 for a null group or a null dropDownListItems, so the early
        // return below keeps mmic from being dereferenced in those cases.
        MainMenuItemClass mmic = (MainMenuItemClass)getGroup(groupPosition);
        int count = getChildrenCount(groupPosition);
        if (count == 0) return null;
        // The children are copied into an ArrayList so they can be read by index. An out-of-range
        // childPosition throws inside the try block and yields null.
        List<MainMenuItemClass> newList = new ArrayList<MainMenuItemClass>();
        newList.addAll(mmic.dropDownListItems);
        MainMenuItemClass retObject = null;
        try
        {
            retObject = newList.get(childPosition);
        }
        catch (Exception e)
        {
            retObject = null;
        }
        return retObject;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        MainMenuItemClass mmic = (MainMenuItemClass)getGroup(groupPosition);
        if (mmic == null) return 0;
        MainMenuItemClass child = (MainMenuItemClass)getChild(groupPosition, childPosition);
        return child != null ? child.mainMenuItemId : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A position with no item returns convertView as it is, possibly null.
        MainMenuItemClass mmic = (MainMenuItemClass)getGroup(groupPosition);
        if (mmic == null) return convertView;

        ViewHolder viewHolder;
        View view = null;
        // New group rows also look up the dropdown arrow image, which the child path never looks
        // up.
        if (convertView == null)
        {
            view = mInflater.inflate(R.layout.mainmenu_item_layout, parent, false);
            viewHolder = new ViewHolder();

            final TextView menuItemText = (TextView) view.findViewById(R.id.mainMenuItemCaption);
            final ImageView menuItemIcon = (ImageView) view.findViewById(R.id.mainMenuItemIcon);
            final ImageView menuItemAlarmIcon = (ImageView) view.findViewById(R.id.mainMenuItemAlarmIcon);
            final ImageView menuItemCheckIcon = (ImageView) view.findViewById(R.id.mainMenuItemCheckImg);
            final LinearLayout menuItemDummyCaptionLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDummyCaptionLayout);
            final LinearLayout mainMenuItemMainLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemMainLayout);
            final LinearLayout mainMenuItemDividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDividerLayout);
            final LinearLayout mainMenuItemBottomDividerLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemBottomDividerLayout);
            final RelativeLayout mainMenuItemNewEventsLayout = (RelativeLayout) view.findViewById(R.id.mainMenuItemNewEventsLayout);
            final TextView mainMenuItemNewEventsText = (TextView) view.findViewById(R.id.mainMenuItemNewEventsText);
            final ImageView mainMenuDropdownImage = (ImageView) view.findViewById(R.id.mainMenuItemDropdownImage);

            viewHolder.dividerLayout = mainMenuItemDividerLayout;
            viewHolder.bottomDividerLayout = mainMenuItemBottomDividerLayout;
            viewHolder.mainLayout = mainMenuItemMainLayout;
            viewHolder.menuItemText = menuItemText;
            viewHolder.menuItemIcon = menuItemIcon;
            viewHolder.menuItemCheckIcon = menuItemCheckIcon;
            viewHolder.menuItemDummyCaptionLayout = menuItemDummyCaptionLayout;
            viewHolder.menuItemAlarmIcon = menuItemAlarmIcon;
            viewHolder.menuItemNewEventsLayout = mainMenuItemNewEventsLayout;
            viewHolder.menuItemNewEventsText = mainMenuItemNewEventsText;
            viewHolder.dropdownImage = mainMenuDropdownImage;

            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        if (view == null) RVSLog.logError("getView", "!view null MainMenuExpandableListAdapter.getGroupView");
        // Group rows pass the real expanded state and isGroup true, so the alternate description
        // and the dropdown arrow can apply.
        bindMenuItemView(mmic, viewHolder, true, isExpanded, groupPosition);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        MainMenuItemClass mmic = (MainMenuItemClass)getChild(groupPosition, childPosition);
        if (mmic == null) return convertView;
        ViewHolder viewHolder;
        if(convertView == null)
        {
            // Child rows fill the same holder fields as group rows except dropdownImage, which
            // stays null, so bindMenuItemView skips the arrow for them.
            convertView = mInflater.inflate(R.layout.mainmenu_item_layout, parent, false);
            viewHolder = new ViewHolder();

            final TextView menuItemText = (TextView) convertView.findViewById(R.id.mainMenuItemCaption);
            final ImageView menuItemIcon = (ImageView) convertView.findViewById(R.id.mainMenuItemIcon);
            final ImageView menuItemAlarmIcon = (ImageView) convertView.findViewById(R.id.mainMenuItemAlarmIcon);
            final ImageView menuItemCheckIcon = (ImageView) convertView.findViewById(R.id.mainMenuItemCheckImg);
            final LinearLayout menuItemDummyCaptionLayout = (LinearLayout) convertView.findViewById(R.id.mainMenuItemDummyCaptionLayout);
            final LinearLayout mainMenuItemMainLayout = (LinearLayout) convertView.findViewById(R.id.mainMenuItemMainLayout);
            final LinearLayout mainMenuItemDividerLayout = (LinearLayout) convertView.findViewById(R.id.mainMenuItemDividerLayout);
            final LinearLayout mainMenuItemBottomDividerLayout = (LinearLayout) convertView.findViewById(R.id.mainMenuItemBottomDividerLayout);
            final RelativeLayout mainMenuItemNewEventsLayout = (RelativeLayout) convertView.findViewById(R.id.mainMenuItemNewEventsLayout);
            final TextView mainMenuItemNewEventsText = (TextView) convertView.findViewById(R.id.mainMenuItemNewEventsText);

            viewHolder.dividerLayout = mainMenuItemDividerLayout;
            viewHolder.bottomDividerLayout = mainMenuItemBottomDividerLayout;
            viewHolder.mainLayout = mainMenuItemMainLayout;
            viewHolder.menuItemText = menuItemText;
            viewHolder.menuItemIcon = menuItemIcon;
            viewHolder.menuItemCheckIcon = menuItemCheckIcon;
            viewHolder.menuItemDummyCaptionLayout = menuItemDummyCaptionLayout;
            viewHolder.menuItemAlarmIcon = menuItemAlarmIcon;
            viewHolder.menuItemNewEventsLayout = mainMenuItemNewEventsLayout;
            viewHolder.menuItemNewEventsText = mainMenuItemNewEventsText;

            convertView.setTag(viewHolder);
        }
        else viewHolder = (ViewHolder) convertView.getTag();
        if (convertView == null) RVSLog.logError("getView", "!view null MainMenuExpandableListAdapter.getChildView");
        // Children bind with isGroup false and isExpanded false, so useAlternateDescription is
        // always false for them. Their arrow is skipped because dropdownImage is null.
        bindMenuItemView(mmic, viewHolder, false, false, -1);
        return convertView;
    }

    /**
     * Adds the object when is is true and removes it otherwise. A missing set is created and put
     * back, so a removal for an unseen id leaves an empty set under that id. Adding the same
     * container twice for 333 keeps one entry, since it is a HashSet. A null object is ignored.
     */
    private void storeAnimatedObject(Object object, int animationId, boolean is)
    {
        if(object == null) return;
        synchronized (animatedObjects)
        {
            HashSet<Object> animatedObjectsForId = animatedObjects.get(animationId);
            if(animatedObjectsForId == null) animatedObjectsForId = new HashSet<Object>();
            if(is) animatedObjectsForId.add(object);
            else animatedObjectsForId.remove(object);
            animatedObjects.put(animationId, animatedObjectsForId);
        }
    }

    public void bindMenuItemView(final MainMenuItemClass mmic, final ViewHolder viewHolder, boolean isGroup, boolean isExpanded, int groupPosition)
    {
        // The row's main layout carries its current item as tag.
        if(viewHolder.mainLayout != null) viewHolder.mainLayout.setTag(mmic);
        // The container is reused, but its tag, activity and icon view are rewritten on every bind
        // because a recycled row may now show a different item.
        if(viewHolder.activityContainer == null) viewHolder.activityContainer = new ViewActivityContainer();
        viewHolder.activityContainer.tag = mmic.tagForItem;
        viewHolder.activityContainer.ownActivity = context;
        viewHolder.activityContainer.ownView = viewHolder.menuItemIcon;

        // These three tag values pick the items with special badge and icon handling. Any other
        // tag, or a null tag, gets the plain path.
        boolean isTalvovanNotifications = mmic.tagForItem != null && mmic.tagForItem.equals("talvovan_notifications");
        boolean isMyAttention = mmic.tagForItem != null && mmic.tagForItem.equals("my_attention_on");
        boolean isAttentionOnMarks = mmic.tagForItem != null && mmic.tagForItem.equals("attention_on");

        if(viewHolder.menuItemNewEventsLayout != null && viewHolder.menuItemNewEventsText != null)
        {
            // The badge container is refreshed with the current layout, text view, tag and
            // activity before it is handed to the animator.
            if(viewHolder.newEventsCountAnimationContainer == null) viewHolder.newEventsCountAnimationContainer = new CountAnimationContainer();
            viewHolder.newEventsCountAnimationContainer.relativeLayout = viewHolder.menuItemNewEventsLayout;
            viewHolder.newEventsCountAnimationContainer.textView = viewHolder.menuItemNewEventsText;
            viewHolder.newEventsCountAnimationContainer.tag = mmic.tagForItem;
            viewHolder.newEventsCountAnimationContainer.infoObject = context;

            // The badge animates only for the notifications item with unread notifications, or for
            // a reminders item whose expired count is above 0. Every other item stops the
            // animation and hides the badge.
            boolean animateMenuNewEventsArea = false;
            if(isTalvovanNotifications)
            {
                if (context.getUnreadTalvovanNotificationsCount() > 0) animateMenuNewEventsArea = true;
            }
            else if(isMyAttention || isAttentionOnMarks)
            {
                int countValue = 0;
                if(isMyAttention) countValue = Element.getExpiredCurrentUserMarkRemindersCount();
                else countValue = Element.getExpiredOtherUsersMarkRemindersCount();
                if(countValue > 0) animateMenuNewEventsArea = true;
            }

            if(animateMenuNewEventsArea)
            {
                FontController.setDefaultTypefaceToView(viewHolder.menuItemNewEventsText, context);
                viewHolder.menuItemNewEventsText.setIncludeFontPadding(false);
                // The badge text is 5/6 of the message size, e.g. 18sp becomes 15sp.
                FontController.setTextSizeToView(viewHolder.menuItemNewEventsText , FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5f /  6f);

                FontController.invalidateCenterTextInView(viewHolder.menuItemNewEventsText, context);

                ValueAnimatorController.setAnimatorToView(333, viewHolder.newEventsCountAnimationContainer, true, "mainMenuItem", null);
                // The same container is recorded under id 333 when its animation starts and
                // removed when it stops, which keeps animatedObjects in step with the call above.
                storeAnimatedObject(viewHolder.newEventsCountAnimationContainer, 333, true);
            }
            else
            {
                ValueAnimatorController.setAnimatorToView(333, viewHolder.newEventsCountAnimationContainer, false, "mainMenuItem", null);
                storeAnimatedObject(viewHolder.newEventsCountAnimationContainer, 333, false);
                // On this path the badge is hidden explicitly. On the animated path this method
                // does not set its visibility.
                viewHolder.menuItemNewEventsLayout.setVisibility(View.GONE);
            }
        }

        // True only for a group row that is expanded, has a dropdown list, can expand and cannot
        // collapse. For example, with canExpandList true, canCollapseList false and isExpanded
        // true, the row uses altTopItemCaption, altShowCheckMark and altTopItemResName.
        boolean useAlternateDescription = isGroup && isExpanded && mmic.dropDownListItems != null && mmic.canExpandList && !mmic.canCollapseList;

        if (viewHolder.menuItemCheckIcon != null)
        {
            boolean showCheckMark;
            boolean needToShowCheck;
            if(useAlternateDescription)
            {
                needToShowCheck = mmic.altShowCheckMark;
            }
            else
            {
                needToShowCheck = mmic.showCheckMark;
            }
            showCheckMark = needToShowCheck;
            // The tick drawable is set only when the mark is shown. The visibility below is set on
            // every bind so a recycled row does not keep a stale tick.
            if (showCheckMark)
                viewHolder.menuItemCheckIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
            if (needToShowCheck) viewHolder.menuItemCheckIcon.setVisibility(View.VISIBLE);
            else viewHolder.menuItemCheckIcon.setVisibility(View.GONE);
        }

        if (viewHolder.menuItemIcon != null && viewHolder.menuItemAlarmIcon != null)
        {
            boolean isExistsIconResName = mmic.iconResName != null && mmic.iconResName.length() > 0;
            // In alternate mode, whether an icon exists depends only on altTopItemResName. A
            // non-empty iconResName then plays no part.
            if(useAlternateDescription) isExistsIconResName = mmic.altTopItemResName != null && mmic.altTopItemResName.length() > 0;

            String options = "";
            if(isExistsIconResName)
            {
                if(useAlternateDescription) options = mmic.altTopItemResName;
                else options = mmic.iconResName;
            }
            else options = "@drawable;vmg_empty_scale=2f";

            boolean setDefImage = true;
            boolean setAlarmImage = false;
            // For the notifications item with unread notifications, the default image is replaced.
            // If there are important notifications, the icon uses options and its container is
            // animated with id 333. Otherwise that animation is stopped and the yellow warning
            // drawable is shown.
            if(isTalvovanNotifications)
            {
                if(context.getUnreadTalvovanNotificationsCount() > 0)
                {
                    setDefImage = false;

                    if(BaseActivity.getImportantTalvovanNotificationsCount() > 0)
                    {
                        viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable(options));
                        ValueAnimatorController.setAnimatorToView(333, viewHolder.activityContainer, true, "mainMenuItemTalvovanNotif", null);
                        storeAnimatedObject(viewHolder.activityContainer, 333, true);
                    }
                    else
                    {
                        ValueAnimatorController.setAnimatorToView(333, viewHolder.activityContainer, false, "mainMenuItemTalvovanNotif", null);
                        storeAnimatedObject(viewHolder.activityContainer, 333, false);

                        viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_warning_yellow_scale=2f"));
                    }
                }
                else
                {
                    // With no unread notifications, the animation is stopped on the
                    // ViewActivityContainer kept as the icon's tag, if there is one, and the
                    // default image is set further down.
                    ViewActivityContainer vac = (ViewActivityContainer) viewHolder.menuItemIcon.getTag();
                    if(vac != null)
                    {
                        ValueAnimatorController.setAnimatorToView(333, vac, false, "mainMenuItemTalvovanNotif", null);
                        storeAnimatedObject(vac, 333, false);
                    }
                }
                viewHolder.menuItemIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                // Every item other than notifications stops animation 333 on its container, so a
                // recycled row does not keep animating.
                ValueAnimatorController.setAnimatorToView(333, viewHolder.activityContainer, false, "mainMenuItem", null);
                storeAnimatedObject(viewHolder.activityContainer, 333, false);
            }

            // For a reminders item with an expired count above 0, the alarm drawable is set and
            // animation 111 is started on the alarm icon, and the main icon switches to the flag
            // drawable. The alarm icon is made visible and recorded only when setAnimatorToView
            // returns 0 or more.
            if(isMyAttention || isAttentionOnMarks)
            {
                int count = 0;
                if(isMyAttention) count = Element.getExpiredCurrentUserMarkRemindersCount();
                else count = Element.getExpiredOtherUsersMarkRemindersCount();

                if(count > 0)
                {
                    setDefImage = false;
                    setAlarmImage = true;

                    String iconResName = "@drawable;vmg_alarm_scale=2f";

                    viewHolder.menuItemAlarmIcon.setImageDrawable(ResImages.getDrawable(iconResName));
                    boolean isAnimating = ValueAnimatorController.setAnimatorToView(111, viewHolder.menuItemAlarmIcon, true, "mainMenuItemMarks", null) >= 0;
                    if(isAnimating)
                    {
                        storeAnimatedObject(viewHolder.menuItemAlarmIcon, 111, true);
                        viewHolder.menuItemAlarmIcon.setVisibility(View.VISIBLE);
                    }
                    viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock"));
                }
            }

            // With no alarm, animation 111 is stopped. Only when that call returns exactly 0 is
            // the icon removed from the set and its pivot and rotation reset to 0. The alarm icon
            // is hidden in every case.
            if(!setAlarmImage)
            {
                boolean isDroppedAnimation = ValueAnimatorController.setAnimatorToView(111, viewHolder.menuItemAlarmIcon, false, "mainMenuItemDropAlarms", null) == 0;
                if (isDroppedAnimation)
                {
                    storeAnimatedObject(viewHolder.menuItemAlarmIcon, 111, false);

                    viewHolder.menuItemAlarmIcon.setPivotX(0);
                    viewHolder.menuItemAlarmIcon.setPivotY(0);
                    viewHolder.menuItemAlarmIcon.setRotation(0);
                }
                viewHolder.menuItemAlarmIcon.setVisibility(View.GONE);
            }

            // Skipped when a branch above has already chosen the icon.
            if (setDefImage)
            {
                viewHolder.menuItemIcon.setImageDrawable(ResImages.getDrawable(options));
                viewHolder.menuItemIcon.setVisibility(isExistsIconResName ? View.VISIBLE : View.INVISIBLE);
            }
        }

        boolean canExpandCollapse = false;
        boolean canExpandItem = false;
        // Stays false for items without a dropdown list. Otherwise an expanded row asks
        // canCollapseList and a collapsed row asks canExpandList.
        if(mmic.dropDownListItems != null) canExpandCollapse = canExpandCollapseGroup(mmic, isExpanded);

        if (viewHolder.menuItemText != null)
        {
            String newcaption = "";
            if(useAlternateDescription) newcaption = mmic.altTopItemCaption;
            else newcaption = mmic.getItemCaption();
            viewHolder.menuItemText.setText(newcaption);
        }

        if(viewHolder.bottomDividerLayout != null) viewHolder.bottomDividerLayout.setVisibility(View.GONE);

        if (viewHolder.dropdownImage != null)
        {
            if(canExpandCollapse)
            {
                canExpandItem = true;
                // newDrawable().mutate() gives this row its own drawable instance, so changes to
                // it do not reach other users of the same resource drawable.
                Drawable viewDrawable = ResImages.getDrawable("@drawable;vmg_online_status_down").getConstantState().newDrawable().mutate();
                viewHolder.dropdownImage.setImageDrawable(viewDrawable);

                // The arrow is measured so its pivot can sit at its centre, then turned 180
                // degrees when expanded and 0 when collapsed.
                viewHolder.dropdownImage.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                viewHolder.dropdownImage.setPivotX(0.5f * viewHolder.dropdownImage.getMeasuredWidth());
                viewHolder.dropdownImage.setPivotY(0.5f * viewHolder.dropdownImage.getMeasuredHeight());
                viewHolder.dropdownImage.setRotation((isExpanded ? 180 : 0));
            }
            // canExpandItem is set only inside the branch above, so the arrow is visible exactly
            // when canExpandCollapse is true.
            viewHolder.dropdownImage.setVisibility(canExpandItem ? View.VISIBLE : View.GONE);
        }
        if (viewHolder.menuItemDummyCaptionLayout != null) viewHolder.menuItemDummyCaptionLayout.setVisibility(View.GONE);

        // Same choice as at the check icon. The dummy caption layout and the check icon are passed
        // only when the mark is shown, and null otherwise.
        boolean showCheckMark = useAlternateDescription ? mmic.altShowCheckMark : mmic.showCheckMark;
        MenuOptionItemViewDecorator.decorateMenuOptionItemView(viewHolder.dividerLayout, viewHolder.mainLayout, viewHolder.menuItemIcon, viewHolder.menuItemAlarmIcon, viewHolder.menuItemText, showCheckMark ? viewHolder.menuItemDummyCaptionLayout : null, showCheckMark ? viewHolder.menuItemCheckIcon : null, viewHolder.dropdownImage, context, mmic.needToAddTopDivider, mmic.prevItemExists, mmic.nextItemExists, false);
    }


    /**
     * Looks up the group and applies the item-based rule. An out-of-range position gives a null
     * item and so true.
     */
    public boolean canExpandCollapseGroup(int position, boolean isExpanded)
    {
        return canExpandCollapseGroup((MainMenuItemClass)getGroup(position), isExpanded);
    }

    public boolean canExpandCollapseGroup(MainMenuItemClass mmic, boolean isExpanded)
    {
        // A missing item counts as able to expand or collapse. Otherwise the answer depends on
        // direction: an expanded item reports canCollapseList, a collapsed one canExpandList.
        if (mmic == null) return true;
        if (isExpanded) return mmic.canCollapseList;
        else return mmic.canExpandList;
    }

    /**
     * Sets focusability on the view and then recurses depth-first into every child of a ViewGroup.
     * For example, a layout holding a TextView and an ImageView gets three setFocusable calls.
     * Null views and null children are skipped.
     */
    public void setFocusabilityToViews(View view, boolean focusable)
    {
        if(view == null) return;
        view.setFocusable(focusable);
        if(view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            int len = viewGroup.getChildCount();
            for(int i = 0; i < len; i++)
            {
                View childView = viewGroup.getChildAt(i);
                if(childView != null) setFocusabilityToViews(childView, focusable);
            }
        }
    }
}
