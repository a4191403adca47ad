/*
 * Lists reminder and attention history rows, each with an icon, a time string and text. The items
 * live in the caller's list rather than in ArrayAdapter's own storage, so getCount and getItem
 * read that list directly. getView picks the icon from the item type and the deleted flag. It
 * sizes the icon to three quarters of the default image width, keeping its aspect ratio, and then
 * fills the two text fields.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.AttentionOnGUIController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;

public class ReminderAttOnHistoryListAdapter extends ArrayAdapter {

	private List<ReminderAttOnHistoryItemClass> reminderAttOnHistoryItems;
	private final Activity context;
		
	public ReminderAttOnHistoryListAdapter(Activity context,
			List<ReminderAttOnHistoryItemClass> reminderAttOnHistory) {
		// No list is passed to the superclass, so its storage stays empty and the overrides below
		// supply the items.
		super(context, R.layout.remind_atton_history_item_layout);
		this.context = context;
		reminderAttOnHistoryItems = reminderAttOnHistory;
	}
	
	@Override
	public int getCount() {
		return reminderAttOnHistoryItems.size();
	}

	@Override
	public Object getItem(int pos) {
		return reminderAttOnHistoryItems.get(pos);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {

		ViewHolder viewHolder;
		
		ReminderAttOnHistoryItemClass itemInfo = (ReminderAttOnHistoryItemClass)getItem(pos);
		// A null entry returns the recycled view unchanged.
		if (itemInfo == null)
			return convertView;
		
        if (convertView == null) {
			convertView = BaseActivity.getOwnLayoutInflater(context).inflate(R.layout.remind_atton_history_item_layout, viewGroup, false);
						
	        viewHolder = new ViewHolder();
	        viewHolder.itemImage = (ImageView)convertView.findViewById(R.id.remAttonHistActionImg);
	        viewHolder.itemActionTime = (TextView)convertView.findViewById(R.id.remAttonHistActionTime);
	        viewHolder.itemActionValue = (TextView)convertView.findViewById(R.id.remAttonHistActionText);
	        
			// The background is the same for every row, so it is set only when the view is
			// inflated.
			NinePatchDrawable backGround = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(context, R.drawable.msg_bg_in);
			LinearLayout layoutView = (LinearLayout)convertView.findViewById(R.id.remAttonHistCommonLayoyut);
			OldCompat.setBackground(layoutView, backGround);
	        
	        convertView.setTag(viewHolder);
        }
        else  {
        	viewHolder = (ViewHolder)convertView.getTag();	        
        }
	        
        boolean deleted = itemInfo.deleted;
        String imgValue = "";
        // Deleted items get a gray icon. Types other than the two constants leave imgValue empty,
        // which hides the image.
        switch (itemInfo.itemType) {

        case ReminderAttOnHistoryItemClass.REMINDER_TYPE:
        	imgValue = deleted ? "@drawable;vmg_alarm_gray" : "@drawable;vmg_alarm";
        	break;
        case ReminderAttOnHistoryItemClass.ATTON_TYPE:
        	if (deleted)
				imgValue = "@drawable;vmg_atton_gray";
        	else	
        		imgValue = AttentionOnGUIController.getImageResourceValueFromKind(itemInfo.itemColor);
        	break;
        	
        }
        
		if (imgValue.length() > 0) {
			viewHolder.itemImage.setVisibility(View.VISIBLE);

			Drawable resDrawabble = ResImages.getDrawable(imgValue);
			int imgHeight = resDrawabble.getIntrinsicHeight();
			int imgWidth = resDrawabble.getIntrinsicWidth();
			// Width is 75% of ResImages' default width, and height follows the drawable's aspect
			// ratio, multiplying before dividing to keep integer precision. Example: a defWidth of
			// 64 gives wdt 48, and a 32x24 drawable then gives hght 48*24/32 = 36. The intrinsic
			// width must be nonzero here.
			int wdt = (int)((float)ResImages.getInstance().defWidth * 0.75f);
			int hght = wdt * imgHeight / imgWidth; 
			FontController.setNewSizeToImageView(viewHolder.itemImage, wdt, hght);
			viewHolder.itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			viewHolder.itemImage.setImageDrawable(resDrawabble);			
		}
		else
			viewHolder.itemImage.setVisibility(View.GONE);
		
		
					
		// Fonts are applied again on every bind, since the row may be a recycled view.
		FontController.setFontToChild(viewHolder.itemActionTime, context);
		FontController.setFontToChild(viewHolder.itemActionValue, context);
					        
        viewHolder.itemActionTime.setText(itemInfo.dateOfActionAsStr);
        viewHolder.itemActionValue.setText(itemInfo.itemText);
		
		return convertView;
	}

	public static final class ViewHolder {
		ImageView itemImage;
		TextView itemTextValue;
		TextView itemActionTime;
		TextView itemActionValue;
	}

}
