/*
 * Shows a list of reminder value strings, both as plain rows and in a drop-down. The strings come
 * from the caller's list, and a null list counts as empty. getView and getDropDownView both go
 * through initView, which hands off to initViewForRecord. That method is public and takes the
 * value and the flags directly, so a row can be built for any string. Row spacing depends on
 * whether the row is the last one or the closed header.
 */
package ru.talvovan.saharprom.listadapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;

public class ReminderValuesAdapter extends ArrayAdapter {

	private ArrayList<String> reminderValues;
    private final BaseActivity context;
	
	public ReminderValuesAdapter(BaseActivity context, ArrayList<String> values) {
		super(context, R.layout.one_reminder_value_item);
		this.context = context;
		reminderValues = values;
	}

	@Override
	public int getCount() {
		if (reminderValues == null)
			return 0;
		return reminderValues.size();
	}

	@Override
	public Object getItem(int pos) {
		if (reminderValues == null)
			return null;
		return reminderValues.get(pos);
	}
		
	/**
	 * True only for the final position. With an empty list getCount()-1 is -1, so no valid
	 * position matches.
	 */
	public boolean isItemLast(int pos) {
		return (pos == getCount() - 1);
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
		
		String value = (String)getItem(pos);
		// A null value returns the recycled view as it was given.
		if (value == null)
			return convertView;
		
		return initViewForRecord(context, value, convertView, parent, forHeader, isItemLast(pos));
	}
	
	public View initViewForRecord(BaseActivity context, String reminderValue, View convertView, ViewGroup parent, boolean forHeader, boolean isLast) {
		
		ViewHolder viewHolder;
		               
        if (convertView == null) {
			convertView = BaseActivity.getOwnLayoutInflater(context).inflate(R.layout.one_reminder_value_item, parent, false);
			
			TextView txtValue = (TextView)convertView.findViewById(R.id.oneReminderValueText);
			LinearLayout llayout = (LinearLayout)convertView.findViewById(R.id.oneReminderValueLayout);

	        viewHolder = new ViewHolder();
	        viewHolder.reminderValueText = txtValue;
	        viewHolder.reminderValueLayout = llayout;           
	        convertView.setTag(viewHolder);	        
        }
        else  {
        	viewHolder = (ViewHolder)convertView.getTag();
        }
        
        if (convertView == null ) {
        	RVSLog.logError("getView", "!view null ReminderValuesAdapter.initView");
        }

        // Skipped when the layout has no text view; the padding step also allows for a missing
        // layout.
        if ((reminderValue != null) && (viewHolder.reminderValueText != null)) {
        	
        	if (viewHolder.reminderValueLayout != null) {
        		
        		// Every row gets 3 dp of top padding, converted to pixels. Bottom padding goes
        		// only to the last row or the header, so stacked rows are spaced by their tops
        		// alone and the list still ends with a gap.
        		int topPadding = FontController.getPixelsFromDP(3.0f, context);
        		int myPaddingBottom = isLast || forHeader ? topPadding : 0;
        				
        		viewHolder.reminderValueLayout.setPadding(viewHolder.reminderValueLayout.getPaddingLeft(), 
        				topPadding, 
                		viewHolder.reminderValueLayout.getPaddingRight(), 
                		myPaddingBottom);
        	}
        	
     		// The font is set before the text on every bind.
     		FontController.setFontToChild(viewHolder.reminderValueText, context);

        	viewHolder.reminderValueText.setText(reminderValue);
        }

		return convertView;
	}
	
	public static final class ViewHolder {
		TextView reminderValueText;
		LinearLayout reminderValueLayout;
	}


}
