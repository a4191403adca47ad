/*
 * Shows a flat list whose entries may be NotificationInfo or ElementNotificationInfo objects. Each
 * row is one caption TextView. The item supplies the text and a string tag, and one shared
 * listener is attached for clicks. Count and items come from this adapter's own list, not
 * ArrayAdapter's storage, which the super constructor leaves empty. Entries of any other type get
 * no binding.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager.ElementNotificationInfo;
import ru.talvovan.saharprom.utils.ApplicationNotificationManager.NotificationInfo;
import ru.talvovan.saharprom.utils.FontController;

public class NotificationElementsAdapter extends ArrayAdapter
{
    private final Activity context;
    private View.OnClickListener onNotificationClickListener;
    /**
     * Held by reference, not copied. getCount fails if it is null.
     */
    private List<Object> notificationInfos;

    public NotificationElementsAdapter(Activity context, List<Object> infos, View.OnClickListener onNotificationClickListener)
    {
        super(context, R.layout.one_notification_response_layout);

        this.context = context;
        this.onNotificationClickListener = onNotificationClickListener;
        this.notificationInfos = infos;
    }

    @Override
    public int getCount()
    {
        return notificationInfos.size();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public Object getItem(int position)
    {
        return notificationInfos.get(position);
    }

    /**
     * The row view's tag stores the ViewHolder, so recycled rows skip findViewById. The caption's
     * own tag stores the item's string tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View result = convertView;
        Object item = getItem(position);
        if (item != null)
        {
            NotificationInfo notificationInfo = null;
            ElementNotificationInfo elementNotificationInfo = null;
            if (item instanceof NotificationInfo)
            {
                notificationInfo = (NotificationInfo) item;
            } else if (item instanceof ElementNotificationInfo)
                elementNotificationInfo = (ElementNotificationInfo) item;

            if ((notificationInfo != null) || (elementNotificationInfo != null))
            {
                ViewHolder viewHolder;
                if (result == null)
                {
                    LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
                    // The row layout is chosen from the item's type when a new view has to be
                    // inflated.
                    int notificationType = (notificationInfo != null) ? notificationInfo.infoObjectType : elementNotificationInfo.notificationType;
                    int layoutId = getLayoutByObjectType(notificationType);
                    // Because the root is null, the inflated view is returned unattached, and true
                    // has no effect.
                    result = inflater.inflate(layoutId, null, true);
                    TextView t = result.findViewById(R.id.notificationCaptionText);

                    viewHolder = new ViewHolder();
                    viewHolder.notificationCaption = t;

                    result.setTag(viewHolder);
                } else
                {
                    viewHolder = (ViewHolder) result.getTag();
                }
                TextView textElement = viewHolder.notificationCaption;

                if (textElement != null)
                {
                    // The font is applied on every bind, so recycled rows get it too.
                    FontController.setFontToChild(textElement, context);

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
                    textElement.setText(caption);
                    // This tag is what differs from row to row under the shared click listener.
                    textElement.setTag(tag);
                    textElement.setOnClickListener(onNotificationClickListener);
                }
            }
        }
        return result;
    }

    /**
     * Returns the same layout for any object type.
     */
    private int getLayoutByObjectType(int objectType)
    {
        return R.layout.one_notification_response_layout;
    }

    public static final class ViewHolder
    {
        TextView notificationCaption;
    }
}
