/*
 * Base for expandable list adapters that answers group and child counts, items and ids from an
 * ExpandNode.List held by reference; subclasses still supply the views. Out-of-range positions
 * give 0 counts, null items and id 0.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

public abstract class ExpandAdaptor extends BaseExpandableListAdapter {

    protected Context mContext;
    protected ExpandNode.List nodes;

    public ExpandAdaptor(Context context, ExpandNode.List nodes) {
        this.mContext = context;
        this.nodes = nodes;
    }

    @Override
    public int getGroupCount() {
        return nodes.getCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return nodes.getNodeChildCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return nodes.getNodeParent(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return nodes.getNodeChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return nodes.getParentID(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return nodes.getChildID(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from ExpandNode.List.getObjectID, which for objects without catalog ids uses
        // identity hash codes, and those are not guaranteed unique.
        return true;
    }
}
