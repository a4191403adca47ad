/*
 * Feeds an autocomplete dropdown from a fixed list of elements. The Filter runs findValues, a
 * case-insensitive substring match on element names, in performFiltering. publishResults then
 * swaps the matches into mResults, which getCount, getItem and getView read. mResults starts
 * empty, so nothing is listed until the first filtering finds a match.
 */
package ru.talvovan.saharprom.pdo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.RVSLog;

public class pdoAutoCompleteAdapter extends BaseAdapter implements Filterable{
	private final Context mContext;
	private String defaultText="";
	private ArrayList<Element> availableValues = new ArrayList<Element>();
	private List<Element> mResults;
	private View.OnClickListener onElementClick=null;
	
	public pdoAutoCompleteAdapter(Context context, ArrayList<Element> aut,
			View.OnClickListener _onElementClick, String DefaultText){
		mContext = context;
		mResults = new ArrayList<Element>();
		defaultText=DefaultText;
		availableValues = aut;
	}
	
	public int getCount(){
		return mResults.size();
	}
	
	public Element getItem(int position) {
		return mResults.get(position);
	}
	
	public long getItemId(int position){
		return position;
	}
	

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if(view == null){
			LayoutInflater inf = BaseActivity.getOwnLayoutInflater(mContext);
			view = inf.inflate(R.layout.pdo_dropdown_row_layout, parent, false);
		}
		if (view==null){
			RVSLog.logError("getView","!view null pdoAutoCompleteAdapter.getView");
		}

		Element el= getItem(position);
		
		TextView caption = (TextView) view.findViewById(R.id.pdoDropdownRowItemCaption);
		
		if (el!=null) {
			caption.setText(el.getName().trim());
			// The element is stored as the caption's tag so click handlers can recover it. A null
			// entry gets the default text and a null tag.
			caption.setTag(el);
		} else{
			caption.setText(defaultText);
			caption.setTag(null);
		}

		return view;

	}
	
	
	
	@Override
	public Filter getFilter() {
		
		return new Filter() {
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint){
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves count at 0, which publishResults treats as no matches.
				if (constraint!=null){
					List<Element>values = findValues(constraint.toString());
					filterResults.values = values;
					filterResults.count =  values.size();
				}
				
				return filterResults;
			}
			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// When there are no matches, mResults keeps the previous list and only
				// notifyDataSetInvalidated is called.
				if (results != null && results.count>0) {
					mResults = (List<Element> )results.values;
					notifyDataSetChanged();
				}  else {
					notifyDataSetInvalidated();
				}
				
			}
			
			@Override
			public CharSequence convertResultToString(Object resultValue){
				// Picking an Element puts its untrimmed name into the text field. Other objects
				// fall back to Filter's default conversion.
				if (resultValue instanceof Element) return ((Element) resultValue).getName();
				
				return super.convertResultToString(resultValue);
			}
		};
	}
	
	private List<Element> findValues(String input){
		List<Element> res = new ArrayList<Element>();
		// An empty input returns no matches, not the whole list.
		if (input!=null && input.length()>0){
			// The no-argument toLowerCase uses the default locale on both sides. Null entries are
			// skipped, and matches keep their source order.
			input = input.toLowerCase();
			for (int i=0; i<availableValues.size(); i++){
				Element el = availableValues.get(i);
				if (el!=null && el.getName().toLowerCase().contains(input)){
					res.add(el);
				}
			}
		}
		
		return res;
	}
}
