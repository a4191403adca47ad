/*
 * Drives an ExpandableListView of attention-on entries. Each AttentionOnGroup is a header row with
 * a coloured icon, an expand or collapse arrow, a name and an item count. Its AttentionOnItem
 * children are rows with an icon, a name, a text and an info icon. Group and child views are
 * inflated once, their child views are kept in holders stored as the row tag, and the rows are
 * bound again on every call. Positions outside the lists give null groups and children, which the
 * count methods turn into zero and which the view methods skip when binding.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class AttentionOnExpandableListAdapter extends BaseExpandableListAdapter {

    public static final class GroupViewHolder {

        ImageView groupImage;
        ImageView groupIndicatorImage;
        TextView groupName;
        TextView groupItemCount;

    }

    public static final class OneAttentionOnViewHolder {

        ImageView attentionOnImg;
        TextView attentionOnName;
        TextView attentionOnText;
        ImageView attentionOnInfoImg;

        LinearLayout clickLayout;

    }

    /**
     * Non-null after construction: either the caller's list, held by reference, or a new empty
     * list.
     */
    private List<AttentionOnGroup> groups = null;

    private Activity actContext;
    private View.OnClickListener onUserInfoClickListener;

    private LayoutInflater mInflater;

    public AttentionOnExpandableListAdapter(Activity context, List<AttentionOnGroup> attentionOnGroups,
                                            View.OnClickListener onUserInfoClickListener) {

        // A null or empty input keeps this private empty list, so items later added to an empty
        // list the caller passed never appear here.
        this.groups = new ArrayList<AttentionOnGroup>();
        if (attentionOnGroups != null) {

            if (attentionOnGroups.size() > 0) {

                this.groups = attentionOnGroups;

            }

        }

        mInflater = BaseActivity.getOwnLayoutInflater(context);
        this.actContext = context;
        this.onUserInfoClickListener = onUserInfoClickListener;

    }


    public void swapItems(List<AttentionOnGroup> newAttentionOnGroups) {

        notifyDataSetChanged();

    }


    /**
     * Both indices are bounds-checked, the group here and the child in getAttentionOnItemByIndex,
     * so any out-of-range pair yields null.
     */
    @Override
    public Object getChild(int groupPos, int childPos) {

        AttentionOnItem childDesignator = null;

        if (groups != null) {

            if ((groupPos >= 0) && (groupPos < groups.size())) {

                AttentionOnGroup attentionOnGroup = (AttentionOnGroup)getGroup(groupPos);

                if (attentionOnGroup != null) {

                    childDesignator = attentionOnGroup.getAttentionOnItemByIndex(childPos);

                }

            }

        }

        return (childDesignator);

    }


    /**
     * Every child and every group reports the same ID, -1, so IDs cannot tell rows apart, and
     * hasStableIds returns false.
     */
    @Override
    public long getChildId(int groupPos, int childPos) {

        long childDesignatorId = -1;

        return (childDesignatorId);

    }


    /**
     * An invalid group position yields a null group and so a count of 0.
     */
    @Override
    public int getChildrenCount(int groupPos) {

        int result = 0;
        AttentionOnGroup attentionOnGroup = (AttentionOnGroup)getGroup(groupPos);

        if (attentionOnGroup != null) {

            result = attentionOnGroup.getAttentionOnCount();

        }

        return (result);

    }


    @Override
    public Object getGroup(int groupPos) {

        AttentionOnGroup result = null;

        if (groups != null) {

            if (groupPos >= 0 && groupPos < groups.size()) {

                result = groups.get(groupPos);

            }

        }

        return (result);

    }


    @Override
    public int getGroupCount() {

        int result = 0;

        if (groups != null) {

            result = groups.size();

        }

        return (result);

    }


    @Override
    public long getGroupId(int groupPosition) {

        long groupDesignatorId = -1;

        return (groupDesignatorId);

    }


    /**
     * Inflated against the parent for its layout params but not attached, since the list attaches
     * rows itself.
     */
    public View newChildView(ViewGroup viewGroup) {

        return mInflater.inflate(R.layout.attention_on_item_layout, viewGroup, false);

    }


    public View newGroupView(ViewGroup viewGroup) {

        return mInflater.inflate(R.layout.attention_on_group_layout, viewGroup, false);

    }


    @Override
    public boolean hasStableIds() {

        return (false);

    }


    @Override
    public View getGroupView(int groupPos, boolean isExpanded, View convertView,
                             ViewGroup viewGroup) {

        View result = convertView;
        AttentionOnGroup attentionOnGroup = (AttentionOnGroup)getGroup(groupPos);
        GroupViewHolder holder;

        if (result == null) {

            result = newGroupView(viewGroup);

            holder = new GroupViewHolder();

            holder.groupImage = (ImageView) result.findViewById(R.id.attentionOnGroupImage);
            holder.groupName = (TextView) result.findViewById(R.id.attentionOnGroupName);
            holder.groupItemCount = (TextView) result.findViewById(R.id.attentionOnGroupItemCount);
            holder.groupIndicatorImage = (ImageView) result.findViewById(R.id.attentionOnGroupIndicator);

            result.setTag(holder);

        } else {

            // A recycled view is expected to carry a GroupViewHolder as its tag; group rows and
            // child rows use different layouts and holders.
            holder = (GroupViewHolder) result.getTag();

        }

        if (result == null) {

            RVSLog.logError("getView", "!view null AttentionOnExpandableListAdapter.getGroupView");

        }

        if (attentionOnGroup != null) {

            bindGroupView(holder, attentionOnGroup, isExpanded);

        }

        return (result);

    }


    private void bindGroupView(GroupViewHolder holder, AttentionOnGroup attentionOnGroup,
                               boolean isExpanded) {

        if (holder.groupImage != null) {

            holder.groupImage.setImageDrawable(attentionOnGroup.getDrawableForList());

        }

        if (holder.groupIndicatorImage != null) {

            // The arrow resource name ends in _down when the group is expanded and _right when it
            // is collapsed, and ResImages.getDrawable resolves the composed string.
            StringBuilder builder = new StringBuilder();
            builder.append("@drawable;");
            builder.append("vmg_contact_group");

            if (isExpanded) {

                builder.append("_down");

            } else {

                builder.append("_right");

            }

            int defWidth = ResImages.getInstance().defWidth;
            int defHeight = ResImages.getInstance().defHeight;
            // The arrow is half the default image size, for example a 45 by 45 default gives 22 by
            // 22, because the cast truncates 22.5.
            defWidth = (int)((float)defWidth * 0.5f);
            defHeight = (int)((float)defHeight * 0.5f);

            FontController.setNewSizeToImageView(holder.groupIndicatorImage, defWidth, defHeight);
            holder.groupIndicatorImage.setImageDrawable(ResImages.getDrawable(builder.toString()));

        }

        if (holder.groupName != null) {

            FontController.setFontToChild(holder.groupName, actContext);
            holder.groupName.setText(attentionOnGroup.groupName);

        }

        if (holder.groupItemCount != null) {

            FontController.setFontToChild(holder.groupItemCount, actContext);
            holder.groupItemCount.setText(StringEx.getNewEventsCount(attentionOnGroup.getAttentionOnCount()));

        }

    }


    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild,
                             View convertView, ViewGroup viewGroup) {

        View result = convertView;
        AttentionOnItem attentionOnItem= (AttentionOnItem) getChild(groupPos, childPos);
        OneAttentionOnViewHolder holder;

        if (result == null) {

            result = newChildView(viewGroup);

            holder = new OneAttentionOnViewHolder();

            holder.attentionOnImg = (ImageView) result.findViewById(R.id.attOnItemImage);
            holder.attentionOnName = (TextView) result.findViewById(R.id.attOnItemElName);
            holder.attentionOnText = (TextView) result.findViewById(R.id.attOnItemText);
            holder.attentionOnInfoImg = (ImageView) result.findViewById(R.id.attOnItemInfo);

            holder.clickLayout = (LinearLayout) result.findViewById(R.id.attOnItemLayout);
            // The click listener is attached only when a row is first inflated; recycled rows keep
            // it, and only their tag changes on each bind.
            if ((onUserInfoClickListener != null) && (holder.clickLayout != null)) {

                holder.clickLayout.setOnClickListener(onUserInfoClickListener);

            }

            result.setTag(holder);

        } else {

            holder = (OneAttentionOnViewHolder) result.getTag();

        }

        if (result == null) {

            RVSLog.logError("getView", "!view null AttentionOnExpandableListAdapter.getChildView");

        }

        if (attentionOnItem != null) {

            bindChildView(holder, attentionOnItem);
            // Long clicks are enabled only on rows bound to an item.
            result.setLongClickable(true);

        }

        return (result);

    }


    /**
     * A null or empty value shows defaultText in italic, and any other value shows normally. Both
     * branches set FontController's default font, which replaces the typeface that setFontToChild
     * applied just before.
     */
    private void setTextWithDefault(TextView view, String value, String defaultText) {

        if (view != null) {

            if (value == null || value.length() == 0) {

                view.setTypeface(FontController.getDefFont(this.actContext), Typeface.ITALIC);
                view.setText(defaultText);

            } else {

                view.setTypeface(FontController.getDefFont(this.actContext), Typeface.NORMAL);
                view.setText(value);

            }

        }

    }


    private void bindChildView(OneAttentionOnViewHolder holder, AttentionOnItem attentionOnItem) {

        if (holder.attentionOnImg != null) {

            holder.attentionOnImg.setImageDrawable(attentionOnItem.getDrawableForList());

        }

        if (holder.attentionOnName != null) {

            FontController.setFontToChild(holder.attentionOnName, actContext);

            // A child with no itemName shows its elementInfo in italic instead.
            setTextWithDefault(holder.attentionOnName, attentionOnItem.itemName, attentionOnItem.elementInfo);

        }

        if (holder.attentionOnText != null) {

            FontController.setFontToChild(holder.attentionOnText, actContext);

            // An empty text shows the fixed placeholder "без текста" in italic.
            setTextWithDefault(holder.attentionOnText, attentionOnItem.itemText, "без текста");

        }

        if (holder.attentionOnInfoImg != null) {

            // The info icon is a platform drawable and is the same on every row.
            holder.attentionOnInfoImg.setImageDrawable(ResImages.safeGetDrawableFromResById(android.R.drawable.ic_menu_info_details));

        }

        if (holder.clickLayout != null) {

            // The clicked view, clickLayout, carries this elementInfo as its tag for the caller's
            // listener.
            holder.clickLayout.setTag(attentionOnItem.elementInfo);

        }

    }


    /**
     * ExpandableListView delivers child clicks only for children that report themselves
     * selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {

        return (true);

    }

}
