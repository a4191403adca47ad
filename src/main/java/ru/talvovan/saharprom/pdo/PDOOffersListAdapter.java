/*
 * Binds a separately held list of offers to a ListView. getCount and getItem read that list, so it
 * must be non-null. getView inflates each row once and caches its two views in a ViewHolder stored
 * as the row tag. It then renders the offer's getHtml dump as formatted text and hides the row's
 * action button.
 */
package ru.talvovan.saharprom.pdo;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Shows offers from the list passed to the constructor or to swapItems; the ArrayAdapter's own storage stays
 * unused.
 */
public class PDOOffersListAdapter extends ArrayAdapter<Object>{
	private final Activity context;
	private List<PDOOfferItemClass> pdoOfferItems;
	
	/**
	 * Stores the given list and triggers a redraw, so the adapter shows the new list.
	 */
	public void swapItems(List<PDOOfferItemClass> items){
		this.pdoOfferItems = items;
		notifyDataSetChanged();
	}
	
	public PDOOffersListAdapter(Activity context, List<PDOOfferItemClass> pdoOfferItems){
		super(context,R.layout.pdo_offer_item_layout);
		this.context = context;
		this.pdoOfferItems = pdoOfferItems;
	}
	
	@Override
	public int getCount() {
		return pdoOfferItems.size();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for each position instead of treating
		// every row as enabled.
		return false;
	}
	
	@Override
	public Object getItem(int position) {
		return pdoOfferItems.get(position);
	}
	
	public static final class ViewHolder{
		TextView view;
		ImageButton actionBtn;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent){
		View rowView = view;
		
		final PDOOfferItemClass offer = (PDOOfferItemClass) getItem(position);
		// For a null list entry, the recycled view is returned unchanged, and it may itself be
		// null.
		if (offer == null) return rowView;
		
		ViewHolder holder = null;
		
		if(rowView == null){
			LayoutInflater inf = BaseActivity.getOwnLayoutInflater(context);
			rowView = inf.inflate(R.layout.pdo_offer_item_layout, parent,false);
			holder = new ViewHolder();
			holder.view = (TextView) rowView.findViewById(R.id.pdoOfferView);
			holder.actionBtn = (ImageButton) rowView.findViewById(R.id.pdoOfferActionBtn);
			// The icon is set only when a row is inflated. Recycled rows keep it through the
			// cached holder.
			holder.actionBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_dots_icon"));
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		if (holder.view != null) {
			String html = offer.getHtml();
			holder.view.setText(Html.fromHtml(html));
		}
		
		if (holder.actionBtn != null) {
			// The action button is hidden on every bind, so no recycled row ever shows it.
			holder.actionBtn.setVisibility(View.GONE);
		}
		
		return rowView;

	}
	
	
}
