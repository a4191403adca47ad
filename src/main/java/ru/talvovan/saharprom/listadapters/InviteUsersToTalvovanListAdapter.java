/*
 * Shows a list of user names chosen for invitation, each row with the name, a remove icon and an
 * optional line with the outcome of sending that user's invite. The caller passes in the name
 * list, the map from name to result and the click listener, and the adapter keeps references to
 * them rather than copies. getCount and getItem read the caller's list directly, and getView reads
 * the map on every bind. A result of exactly "true" shows green text, any other string shows red
 * text, and a name with no entry hides the line.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.utils.FontController;

public class InviteUsersToTalvovanListAdapter extends ArrayAdapter
{
    private final Activity context;

    /**
     * One listener serves the remove icon of every row. Each icon's tag holds the row's user name,
     * so the listener can tell which user was tapped.
     */
    private View.OnClickListener onRemoveUserClick;

    /**
     * Held by reference, so changes the caller makes to this list show up in getCount and getItem
     * on the next redraw.
     */
    private List<String> inviteUsers;

    /**
     * Looked up by the exact user name string. A missing key means no result yet.
     */
    private HashMap<String, String> inviteResults;
    //<имя пользователя, результат приглашения>

    public InviteUsersToTalvovanListAdapter(Activity context, List<String> inviteUsers, HashMap<String, String> inviteResults, View.OnClickListener onRemoveUserClick)
    {
        // No item list is passed to ArrayAdapter, so its own storage stays empty. The overrides of
        // getCount and getItem supply every row instead.
        super(context, R.layout.invite_talvovan_user_item_layout);
        this.context = context;
        this.onRemoveUserClick = onRemoveUserClick;
        this.inviteUsers = inviteUsers;
        this.inviteResults = inviteResults;
    }

    @Override
    public int getCount()
    {
        return inviteUsers.size();
    }

    @Override
    public Object getItem(int position)
    {
        return inviteUsers.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        String userName = (String)getItem(position);
        // A null name returns convertView unchanged, and that may itself be null.
        if(userName == null) return convertView;
        ViewHolder viewHolder;
        // The row is inflated only when there is no view to recycle. Its three child views are
        // cached in a ViewHolder kept as the row's tag, so recycled rows skip findViewById.
        if(convertView == null)
        {
            convertView = BaseActivity.getOwnLayoutInflater(context).inflate(R.layout.invite_talvovan_user_item_layout, parent, false);

            final TextView userNameTextView = (TextView)convertView.findViewById(R.id.inviteTalvovanUserName);
            final ImageView removeUserImageView = (ImageView)convertView.findViewById(R.id.inviteTalvovanUserRemoveIcon);
            final TextView inviteResultTextView = (TextView)convertView.findViewById(R.id.inviteTalvovanUserResult);

            viewHolder = new ViewHolder();
            viewHolder.userName = userNameTextView;
            viewHolder.removeUserIcon = removeUserImageView;
            viewHolder.resultText = inviteResultTextView;

            convertView.setTag(viewHolder);
        }
        else viewHolder = (ViewHolder) convertView.getTag();
        // Each part is bound only if the layout actually produced it.
        if (viewHolder.userName != null)
        {
            float textSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize();

            FontController.setFontToChild(viewHolder.userName, context, textSizeSP);
            viewHolder.userName.setText(userName);
            viewHolder.userName.setTextColor(Color.parseColor("#000000"));
        }
        if(viewHolder.removeUserIcon != null)
        {
            // The tag is reset on every bind because a recycled row may still carry the previous
            // user's name.
            viewHolder.removeUserIcon.setTag(userName);
            viewHolder.removeUserIcon.setOnClickListener(onRemoveUserClick);
        }
        if(viewHolder.resultText != null)
        {
            // The result text is 0.7 of the message text size, e.g. 20sp becomes 14sp.
            float textSizeSP = FontAdjustmentRepresentationController.getMessagesTextSPSize() * 0.7f;

            FontController.setFontToChild(viewHolder.resultText, context, textSizeSP);

            String userResult = inviteResults.get(userName);
            // Setting GONE here also clears a result left over from a recycled row.
            if(userResult == null) viewHolder.resultText.setVisibility(View.GONE);
            else
            {
                String htmlText;
                // Only the exact string "true" gives the green text. "false", an empty string or
                // anything else gives the red text.
                if(userResult.equals("true")) htmlText = "<i><font color=\"#00ff00\">отправлено</font></i>";
                else htmlText = "<i><font color=\"#ff0000\">не отправлено</font></i>";

                viewHolder.resultText.setText(Html.fromHtml(htmlText));
                viewHolder.resultText.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    public final static class ViewHolder
    {
        TextView userName;
        ImageView removeUserIcon;
        TextView resultText;
    }
}
