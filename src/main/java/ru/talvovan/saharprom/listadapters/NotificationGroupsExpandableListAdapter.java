/*
 * Drives an expandable list. Each entry of notificationGroups is a group, and an Integer entry is
 * read as a notification type. A type's title comes from getNotificationTypeGroupCaption. Its
 * children are asked from ApplicationNotificationManager on every getChild and getChildrenCount
 * call, so nothing about them is stored here. Child rows show each notification's caption and
 * store its string tag, under one shared click listener. Groups that are not Integers have no
 * children, and their title is left as it was.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager.ElementNotificationInfo;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager.NotificationInfo;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;

public class NotificationGroupsExpandableListAdapter extends BaseExpandableListAdapter
{
    private Activity actContext;
    private List<Object> notificationGroups        = null;
    private LayoutInflater mInflater;
    private View.OnClickListener onNotificationClickListener;

    public NotificationGroupsExpandableListAdapter(Activity ctx, List<Object> userGroup, View.OnClickListener onNotificationClickListener)
    {
        notificationGroups = userGroup;
        mInflater = BaseActivity.getOwnLayoutInflater(ctx);
        actContext = ctx;
        this.onNotificationClickListener = onNotificationClickListener;
    }

    /**
     * Returns null when the list is null or the position is out of range.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        Object result = null;
        if (notificationGroups != null)
        {
            if ((groupPosition >= 0) && (groupPosition < notificationGroups.size()))
                result = notificationGroups.get(groupPosition);
        }
        return result;
    }

    /**
     * The manager's list for the type must not be null. An out-of-range child position gives null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        Object result = null;
        Object group = getGroup(groupPosition);
        if (group != null)
        {
            if (group instanceof Integer)
            {
                int notificationType = (Integer) group;
                ArrayList<ElementNotificationInfo> infos = ApplicationNotificationManager.getActualElementNotificationInfosForType(notificationType);
                if ((childPosition >= 0) && (childPosition < infos.size()))
                    result = infos.get(childPosition);
            }
        }

        return result;
    }

    /**
     * No real ids are given, and hasStableIds is false.
     */
    @Override
    public long getGroupId(int groupPosition)
    {
        return -1L;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return -1L;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * The holder is kept as the view's tag, so recycled group views skip findViewById.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View v = convertView;
        Object group = getGroup(groupPosition);
        NotificationGroupHolder notificationGroupHolder;
        if (convertView == null)
        {
            convertView = newGroupView(parent);

            notificationGroupHolder = new NotificationGroupHolder();
            notificationGroupHolder.title = (TextView) convertView.findViewById(R.id.GroupTextView);
            convertView.setTag(notificationGroupHolder);
            v = convertView;
        } else
        {
            notificationGroupHolder = (NotificationGroupHolder) convertView.getTag();
            v = convertView;
        }

        if (v == null)
            RVSLog.logError("getView", "!view null NotificationGroupsExpandableListAdapter.getGroupView");

        if (group != null)
        {
            if (group instanceof Integer)
            {
                FontController.setFontToChild(notificationGroupHolder.title, actContext);
                String title = ApplicationNotificationManager.getNotificationTypeGroupCaption((Integer) group);
                notificationGroupHolder.title.setText(title);
            }
        }

        return convertView;
    }

    /**
     * The listener is attached only when a view is inflated. A recycled view keeps it, because the
     * same listener serves every child.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        View v = convertView;

        Object child = getChild(groupPosition, childPosition);
        OneNotificationViewHolder coh;
        if (convertView == null)
        {
            convertView = newChildView(parent);

            coh = new OneNotificationViewHolder();

            coh.title = (TextView) convertView.findViewById(R.id.notificationCaptionText);
            if ((onNotificationClickListener != null) && (coh.title != null))
            {
                coh.title.setOnClickListener(onNotificationClickListener);
            }

            convertView.setTag(coh);
            v = convertView;
        } else
        {
            coh = (OneNotificationViewHolder) convertView.getTag();
            v = convertView;
        }

        if (v == null)
            RVSLog.logError("getView", "!view null NotificationGroupsExpandableListAdapter.getChildView");

        // A child of any other type keeps whatever text its recycled view showed before.
        if (child != null)
        {
            NotificationInfo notificationInfo = null;
            ElementNotificationInfo elementNotificationInfo = null;
            if (child instanceof NotificationInfo)
            {
                notificationInfo = (NotificationInfo) child;
            } else if (child instanceof ElementNotificationInfo)
                elementNotificationInfo = (ElementNotificationInfo) child;

            if ((notificationInfo != null) || (elementNotificationInfo != null))
            {
                String caption = "";
                String tag = "";
                if (notificationInfo != null)
                {
                    caption = notificationInfo.getTextForNotificationItem();
                    tag = notificationInfo.getTagForNotificationItem();
                } else
                {
                    if (elementNotificationInfo != null)
                    {
                        caption = ApplicationNotificationManager.getCaptionForElementNotification(elementNotificationInfo, false);
                        tag = ApplicationNotificationManager.getStringTagForNotificationItem(elementNotificationInfo);
                    }
                }

                // The tag set here is what tells the shared click listener which notification was
                // tapped.
                FontController.setFontToChild(coh.title, actContext);
                coh.title.setText(caption);
                coh.title.setTag(tag);
            }
        }

        return v;
    }

    /**
     * Children are not selectable rows. Clicks reach only the listener on the caption.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /**
     * Passing parent lets the inflater build layout params. false keeps the view unattached, as
     * expandable lists require.
     */
    public View newChildView(ViewGroup parent)
    {
        return mInflater.inflate(R.layout.one_notification_response_layout, parent, false);
    }

    public View newGroupView(ViewGroup parent)
    {
        return mInflater.inflate(R.layout.contactlist_group_layout, parent, false);
    }

    @Override
    public int getGroupCount()
    {
        if (notificationGroups != null)
            return notificationGroups.size();
        return 0;
    }

    /**
     * Asks the manager for the type's current list, so the count follows its data at call time.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        Object group = getGroup(groupPosition);
        if (group != null)
        {
            if (group instanceof Integer)
            {
                int notificationType = (Integer) group;
                ArrayList<ElementNotificationInfo> infos = ApplicationNotificationManager.getActualElementNotificationInfosForType(notificationType);
                return infos.size();
            }
        }
        return 0;
    }

    public static final class NotificationGroupHolder
    {
        TextView title;
    }

    public static final class OneNotificationViewHolder
    {
        TextView title;
    }
}
