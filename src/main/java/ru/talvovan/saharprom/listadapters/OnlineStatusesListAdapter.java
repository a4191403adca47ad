/*
 * Shows the online status choices in a spinner-style list. getView draws the closed header with
 * only the status icon, and getDropDownView draws each drop-down row with its icon and a white
 * caption. Both go through initView, which reuses rows through a ViewHolder stored as the view's
 * tag. animatingState, changed through setAnimateState, controls a sync icon beside the header
 * only: it is hidden at 0, shown at any positive value, and spinning at 2.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class OnlineStatusesListAdapter extends ArrayAdapter<OnlineStatusRecord> {

	final String DOUBLE_BYTE_WORDJOINER = "\u2060";

	/**
	 * At 0 the sync icon is hidden, at 2 it rotates, and at 1 or any value above 2 it is shown
	 * without moving.
	 */
	private int animatingState = 0;
	
	private final Activity context;

	public OnlineStatusesListAdapter(Activity context, List<OnlineStatusRecord> statuses) {
		super(context, R.layout.online_status_item_layout, statuses);
		this.context = context;
	}

    /**
     * Redraws only when the state actually changes, so repeated calls with the same value cause no
     * refresh.
     */
    public void setAnimateState(int animState) {
		if (animatingState != animState) {
			animatingState = animState;
			notifyDataSetChanged();
		}
    }

    @Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		return initView(pos, convertView, parent, true);
    }
     
    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		return initView(pos, convertView, parent, false);
    }

	private View initView(int pos, View convertView, ViewGroup parent, boolean forHeader) {
		final OnlineStatusRecord actStatus = getItem(pos);
		ViewHolder viewHolder;
		RotateAnimation anim;

        // The sync drawable and the scale types are set once, at inflation. Recycled views keep
        // them, so later passes only change visibility, animation, icon and text.
        if (convertView == null) {        	
			convertView = BaseActivity.getOwnLayoutInflater(context).inflate(R.layout.online_status_item_layout,
						parent, false);
	        
			ImageView vmgIcon = (ImageView)convertView.findViewById(R.id.onlineStatusItemImage);
	        TextView txtIcon = (TextView)convertView.findViewById(R.id.onlineStatusItemText);
	        ImageView vmgAnim = (ImageView)convertView.findViewById(R.id.onlineStatusItemAnimation);
	        vmgAnim.setImageDrawable(ResImages.safeGetDrawableFromResById(android.R.drawable.ic_popup_sync));

	        viewHolder = new ViewHolder();
	        viewHolder.statusImg =  vmgIcon;
	        viewHolder.statusText = txtIcon;	        
	        viewHolder.statusImgAnimation = vmgAnim;
	        
	        viewHolder.statusImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	        
	        viewHolder.statusImgAnimation.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        
	        convertView.setTag(viewHolder);	        
        }
        else  {
        	viewHolder = (ViewHolder)convertView.getTag();
        }
        
        if (convertView == null) {
        	RVSLog.logError("getView", "!view null OnlineStatusesListAdapter.initView forHeader=" +
        			String.valueOf(forHeader));
        }
        
        // Drop-down rows never show the sync icon, and clearing the animation stops any rotation
        // that a recycled view still carries.
        if (! forHeader) {
			viewHolder.statusImgAnimation.setVisibility(View.GONE);
			viewHolder.statusImgAnimation.clearAnimation();
        	
        }
        else if (animatingState > 0) { 
        	// Cleared before any restart so a recycled view does not keep an old rotation; with
        	// state 1 this leaves the icon visible but still.
        	viewHolder.statusImgAnimation.clearAnimation();
			viewHolder.statusImgAnimation.setVisibility(View.VISIBLE);
			if (animatingState == 2) {
					// Turns the view a full circle around its centre every 1000 ms, repeating
					// without end until the animation is cleared.
					anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					                       Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setDuration(1000);
				anim.setRepeatCount(Animation.INFINITE);
				viewHolder.statusImgAnimation.setAnimation(anim);
			}
        }
        else { 
			viewHolder.statusImgAnimation.setVisibility(View.GONE);
        }
        
        if (actStatus != null) {

	        viewHolder.statusImg.setImageDrawable(ResImages.getDrawable(actStatus.getResValue()));

			// The header shows only the icon, so the caption is hidden there.
			if (forHeader) {
				viewHolder.statusText.setVisibility(View.GONE);
			}
			else {

				// Font, size and colour are applied again on every bind, because the row may be a
				// recycled view.
				FontController.setDefaultTypefaceToView(viewHolder.statusText, context);
				FontController.setTextSizeToView(viewHolder.statusText, FontController.defTextSizeInSp);
				viewHolder.statusText.setText(actStatus.getCaptionValue(), TextView.BufferType.SPANNABLE);
				viewHolder.statusText.setTextColor(Color.parseColor("#FFFFFF"));
			}

        }
		
		return convertView;
	}

	public static final class ViewHolder {
		ImageView statusImg;
		TextView statusText;
		ImageView statusImgAnimation;
	}

	public static final class HeaderViewHolder {
		ImageView statusImg;
	}

}
