/*
 * Binds notification items to rows of a list. getView inflates a row once and caches its children
 * in ViewHolder, then fills in the sender's photo and name. The notification fills its own content
 * through fillViewForList, and a date header appears only on rows whose newDay flag is set. The
 * width given to fillViewForList is displaySize, which the caller sets, less the photo width and
 * gaps; the photo width is measured on the first bound row and reused after that. Taps on a
 * sender's photo or name go to one listener, which reads the User from the view's tag.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.EntityNamesGenerator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class TalvovanNotificationsListAdapter extends ArrayAdapter {
    
    private final Activity context;
    /**
     * The caller's list is read directly; the ArrayAdapter's own storage is not used.
     */
    private List<TalvovanNotificationItemClass> talvovanNotifications;
    private View.OnClickListener onUserPhotoClick = null;
    /**
     * Available row width in pixels, set by the caller before rows are bound. It starts at 0.
     */
    public int displaySize = 0;
    /**
     * Measured photo width in pixels; -1 means it has not been measured yet.
     */
    public int photoWidth = -1;
    
    public TalvovanNotificationsListAdapter(Activity aContext, List<TalvovanNotificationItemClass> aTalvovanNotifications, View.OnClickListener aOnUserPhotoClick) {
        super(aContext, R.layout.one_talvovan_notification_layout);
        this.context = aContext;
        this.talvovanNotifications = aTalvovanNotifications;
        this.photoWidth = -1;
        this.onUserPhotoClick = aOnUserPhotoClick;
    }
    
    /**
     * The row count is the size of the caller's list.
     */
    public int getCount() {
        return talvovanNotifications.size();
    }
    
    /**
     * Returns the notification at that index of the caller's list.
     */
    public Object getItem(int position) {
        return talvovanNotifications.get(position);
    }
    
    /**
     * Child views are looked up once per inflated row. A view missing from the layout leaves its
     * field null.
     */
    public static final class ViewHolder {
        //User photo.
        ImageView   userPhoto;
        //Notification content.
        LinearLayout parentLayout;
        LinearLayout dateLayout;
        TextView     dateText;
        TextView     idText;
        LinearLayout totalContentLayout;
        TextView     notificationAuthor;
        TextView     notificationText;
        LinearLayout defBottomContentLayout;
        TextView     defNotificationTime;
        LinearLayout notificationResult;
        TextView     notificationResultText;
        TextView     notificationResultChangeLink;
        //Radio buttons.
        RadioGroup   radioButtons;
        Button       radioButtonsOkButton;
        //Yes, No, Ignore buttons.
        LinearLayout buttonsLayout;
        LinearLayout buttonsTimeLayout;
        TextView     buttonsTimeText;
        Button       btnYes;
        Button       btnNo;
        Button       btnIgnore;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a null item, convertView is returned as it is.
        final TalvovanNotificationItemClass notification = (TalvovanNotificationItemClass)getItem(position);
        if (notification == null) return convertView;
        
        ViewHolder holder;
        View       rowView = convertView;
        // A row is inflated only when no recycled row is given. Otherwise the holder stored in the
        // row's tag is reused.
        if (rowView == null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            rowView = inflater.inflate(R.layout.one_talvovan_notification_layout, parent, false);
            
            holder = new ViewHolder();            
            
//ViewHolder: User photo.
            holder.userPhoto = (ImageView)rowView.findViewById(R.id.talvovanNotificationUserPhoto);            
            
//ViewHolder: Notification content.
            holder.parentLayout = (LinearLayout)rowView.findViewById(R.id.talvovanNotificationContentLayout);
            holder.dateLayout = (LinearLayout)rowView.findViewById(R.id.talvovanNotificationDateLayout);
            holder.dateText = (TextView)rowView.findViewById(R.id.talvovanNotificationDateText);
            holder.idText = (TextView)rowView.findViewById(R.id.talvovanNotificationIdText);
            
            holder.totalContentLayout = (LinearLayout) rowView.findViewById(R.id.talvovanNotificationContent);
            holder.notificationAuthor = (TextView)rowView.findViewById(R.id.talvovanNotificationContentSenderName);
            holder.notificationText = (TextView)rowView.findViewById(R.id.talvovanNotificationContentNotificationText);
            holder.defBottomContentLayout = (LinearLayout)rowView.findViewById(R.id.talvovanNotificationContentDefBottomLayout);
            holder.defNotificationTime = (TextView)rowView.findViewById(R.id.talvovanNotificationContentDefTimeText);
            holder.notificationResult = (LinearLayout)rowView.findViewById(R.id.talvovanNotificationContentNotificationResultLayout);
            holder.notificationResultText = (TextView)rowView.findViewById(R.id.talvovanNotificationContentNotificationResultText);
            holder.notificationResultChangeLink = (TextView)rowView.findViewById(R.id.talvovanNotificationContentNotificationResultChangeLink);
            
//ViewHolder: Radio buttons.
            holder.radioButtons = (RadioGroup)rowView.findViewById(R.id.talvovanNotificationContentRadioButtons);
            holder.radioButtonsOkButton = (Button)rowView.findViewById(R.id.talvovanNotificationContentRadioButtonsOkBtn);
            
//ViewHolder: Yes, No, Ignore buttons.
            holder.buttonsLayout = (LinearLayout)rowView.findViewById(R.id.talvovanNotificationContentButtonsLayout);
            holder.buttonsTimeLayout = (LinearLayout)rowView.findViewById(R.id.talvovanNotificationContentButtonsTimeLayout);
            holder.buttonsTimeText = (TextView)rowView.findViewById(R.id.talvovanNotificationContentButtonsTimeText);
            holder.btnYes = (Button)rowView.findViewById(R.id.talvovanNotificationContentButtonYes);
            holder.btnNo = (Button)rowView.findViewById(R.id.talvovanNotificationContentButtonNo);
            holder.btnIgnore = (Button)rowView.findViewById(R.id.talvovanNotificationContentButtonIgnore);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        
        // A local copy, so the shared displaySize is not changed while binding a row.
        int dispSize = displaySize;

//User photo.
        if (holder.userPhoto != null) {
            User photoElem = notification.getSender();
            
            //Set user avatar.
            Drawable   photo = null;
            // A row without a sender clears its tag and listener, so a recycled row cannot report
            // an earlier sender when tapped.
            if (photoElem != null) {
                photo = Element.getAvatarForElement(photoElem);
                holder.userPhoto.setTag(photoElem);
                holder.userPhoto.setOnClickListener(onUserPhotoClick);
            }
            else {
                holder.userPhoto.setTag(null);
                holder.userPhoto.setOnClickListener(null);
            }
            // Fallback image used when there is no sender or the sender has no avatar.
            if (photo == null) photo = ResImages.getDrawable("empty_source");
            holder.userPhoto.setImageDrawable(photo);
            // The photo is measured once and every later row reuses the width. The width left for
            // content is dispSize minus the photo and four 5 dp gaps. With displaySize 1080, a 120
            // px photo and 5 dp at 10 px, that is 1080 - (120 + 40) = 920.
            if (photoWidth < 0) {
                //Measure the photo width once and cache it.
                holder.userPhoto.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                photoWidth           = holder.userPhoto.getMeasuredWidth();
            }

            //Obtain photo total width and its paddings.
            dispSize -= (photoWidth + 4 * FontController.getPixelsFromDP(5.0f, context));
        }
        
//Notification author name.
        if (holder.notificationAuthor != null) {
            // The name is shown only when there is a sender, in the bold default typeface and
            // black. A recycled row without a sender hides the name and drops its tag and
            // listener.
            User photoElem = notification.getSender();
            if (photoElem != null) {
                FontController.setDefaultTypefaceToView(holder.notificationAuthor, null);
                holder.notificationAuthor.setTypeface(holder.notificationAuthor.getTypeface(), Typeface.BOLD);
                FontController.setTextSizeToView(holder.notificationAuthor, FontAdjustmentRepresentationController.getMessagesTextSPSize());
                holder.notificationAuthor.setTextColor(Color.parseColor("#000000"));
                String photoName = EntityNamesGenerator.getName1ForElementNameOnly(photoElem);
                holder.notificationAuthor.setText(photoName);
                holder.notificationAuthor.setTag(photoElem);
                holder.notificationAuthor.setOnClickListener(onUserPhotoClick);
            }
            else {
                holder.notificationAuthor.setTag(null);
                holder.notificationAuthor.setOnClickListener(null);
            }
            holder.notificationAuthor.setVisibility((photoElem != null? View.VISIBLE: View.GONE));
        }
        
//Notification content.
        if (holder.parentLayout != null) {
            // Rows that start a new day get 0 dp here; all other rows get 5 dp.
            int topMargin = (notification.newDay? 0: 5);
            int paddingStart  = FontController.getPixelsFromDP(0.0f, context);
            // setPadding takes left, top, right, bottom. So this value becomes the row's top
            // padding, and paddingTop below becomes the bottom padding.
            int bottomPadding = FontController.getPixelsFromDP(topMargin, context);
            // The content width passed on is dispSize minus start and end padding. Continuing the
            // example, 920 - 0 - 10 = 910.
            int paddingEnd = FontController.getPixelsFromDP(5, context);
            int paddingTop = FontController.getPixelsFromDP(0.0f, context);
            
            //Fill the ViewHolder from the notification.
            notification.fillViewForList(context, holder, (dispSize - paddingStart - paddingEnd));
            
            //Set paddings.
            holder.parentLayout.setPadding(paddingStart, bottomPadding, paddingEnd, paddingTop);
            
            //Set background color;
            holder.parentLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        
//Date row.
        if (notification.newDay) {
            //Date text.
            float sp = FontAdjustmentRepresentationController.getMessagesTextSPSize();            
            
            // The header text is set only on new-day rows, from the notification's dateStart,
            // showing both date and time.
            FontController.setDefaultTypefaceToView(holder.dateText, context);
            FontController.setTextSizeToView(holder.dateText, sp);            
            holder.dateText.setText(StringEx.getViewDateAndTimeAsStr(notification.dateStart, true));
            FontController.invalidateCenterTextInView(holder.dateText, context);
        }
        // Visibility is set on every bind, so a recycled row does not keep a header from an
        // earlier item.
        holder.dateLayout.setVisibility(notification.newDay? View.VISIBLE: View.GONE);
        
        // The id text is always hidden.
        if (holder.idText != null) holder.idText.setVisibility(View.GONE);
        
        return rowView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Every row is reported as enabled.
        return true;
    }
}
