/*
 * Shows the change history of a forum message as list rows, each with a date and sender caption, a
 * subject line and formatted text. When lastMsgExists is set, the last row is treated as the
 * current version: it shows the current-message header and dates its caption with the modification
 * time, while the other rows use the start date. Rows are recycled through a holder kept in the
 * view's tag, and the base class's requestedUrls is passed to the text formatter.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;

public class ForumMsgChangesHistoryAdapter extends BaseArrayAdapterWithUrls {

    private final Activity context;
    private List<ForumMsgItemClass> forumMsgsItems;
    private int DefBgColor = Color.WHITE;
    /**
     * Set by the caller; it decides whether the final row is shown as the current message.
     */
    public boolean lastMsgExists = false;

    public ForumMsgChangesHistoryAdapter(Activity context,
                                         List<ForumMsgItemClass> forumMsgsItems) {

        super(context, R.layout.one_forum_msg_change_history_layout);
        this.context = context;
        this.forumMsgsItems = forumMsgsItems;
    }

    public int getCount () {
        return forumMsgsItems.size();
    }

    public Object getItem (int position) {
        return forumMsgsItems.get(position);
    }

    public static final class ViewHolder {
        LinearLayout currMsgLayout;
        TextView caption;
        TextView subject;
        TextView text;
    }

    /**
     * Builds "date name"; a senderId of 0 or below yields just the date and skips the user lookup.
     */
    private String getCurrMsgCaption(ForumMsgItemClass fmic,int time) {
        StringBuilder sbRet = new StringBuilder();
        sbRet.append(StringEx.getViewDateAndTimeAsStr(time));
        int userId = fmic.senderId;
        if (userId>0) {
            User u = (User) Container.ensureElementByID(userId,2);
            sbRet.append(" ");
            sbRet.append(u.getName());
        }
        return sbRet.toString();
    }

    public View getView (int position, View convertView, ViewGroup parent) {
        ForumMsgItemClass fmic = (ForumMsgItemClass) getItem (position);
        if (fmic == null) return convertView;

        // With 5 items and the flag set, only position 4 is current; with the flag clear, none is.
        final boolean currMsg = this.lastMsgExists && (getCount()-1)==position;

        ViewHolder holder;

        // Ячейка еще не создавалась - создаем ячейку и заполняем все вложенные виджеты
        if (convertView == null) {

            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            // The row is inflated with no parent, so attachToRoot has no effect and the layout's
            // own root is returned.
            convertView = inflater.inflate (R.layout.one_forum_msg_change_history_layout, null,true);

            LinearLayout currMsgLayout = (LinearLayout) convertView.findViewById(R.id.oneForumMsgChangeCurrMsgCaption);
            TextView caption = (TextView) convertView.findViewById(R.id.oneForumMsgChangeCaption);
            TextView subject = (TextView) convertView.findViewById(R.id.oneForumMsgChangeSubject);
            TextView text = (TextView) convertView.findViewById(R.id.oneForumMsgChangeText);

            // Настройка внутренних компонент ячейки
            holder = new ViewHolder ();
            holder.currMsgLayout = currMsgLayout;
            holder.caption = caption;
            holder.subject = subject;
            holder.text = text;
            convertView.setTag(holder);
        } else {
            // Получить ранее созданного представителя
            holder = (ViewHolder)convertView.getTag();
        }

        // Присваиваем значения представителю
        if (currMsg) {
            // Visibility is set on every bind because a recycled row may have shown the header for
            // a different position.
            holder.currMsgLayout.setVisibility(View.VISIBLE);
        } else {
            holder.currMsgLayout.setVisibility(View.GONE);
        }

        FontController.setFontToChild(holder.caption,context);
        holder.caption.setTextColor(Color.parseColor("#FF0000"));
        // The current row shows when the message was modified; history rows show when that version
        // began.
        holder.caption.setText(getCurrMsgCaption(fmic, currMsg ? fmic.dateModify : fmic.dateBegin));

        String subjectOfMsg = "";
        // subjectOfMsg must not be null; an empty subject still shows the bare label.
        if (fmic.subjectOfMsg.length() >0)
            subjectOfMsg = "Тема: " + fmic.subjectOfMsg;
        else
            subjectOfMsg = "Тема:";

        FontController.setFontToChild(holder.subject,context);
        FontController.setFontToChild(holder.text,context);

        holder.subject.setText(subjectOfMsg);
        // The text view's current size is passed so the formatted text matches it, along with the
        // shared requestedUrls.
        holder.text.setText(StringEx.getTextWithParsedFormatting(fmic.textOfMsg,holder.text.getTextSize(),this.requestedUrls,0,null));

        return convertView;
    }

    public boolean areAllItemsEnabled() {
        // Reports that rows may be disabled, so the list checks each position for whether it is
        // enabled.
        return false;
    }
}
