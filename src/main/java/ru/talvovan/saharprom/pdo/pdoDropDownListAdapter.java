/*
 * Shows a fixed list of elements as dropdown rows. A PDOElement shows its level-indented caption,
 * and any other element shows its plain name. Each row's caption TextView is tagged with its
 * element and given the listener passed to the constructor, so that listener can read the chosen
 * element from the clicked view's tag.
 */
package ru.talvovan.saharprom.pdo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.utils.RVSLog;

public class pdoDropDownListAdapter extends BaseAdapter{
	private final Context mContext;
	private String defaultText="";
	private ArrayList<Element> Elements = new ArrayList<Element>();
	private View.OnClickListener onElementClick=null;
	
	public pdoDropDownListAdapter(Context context, ArrayList<Element> aut,
			View.OnClickListener _onElementClick, String DefaultText){
		mContext = context;
		defaultText=DefaultText;
		Elements = aut;
		onElementClick = _onElementClick;
	}
	
	public int getCount(){
		return Elements.size();
	}
	
	public Object getItem(int position) {
		return Elements.get(position);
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
		// If inflation returned null, the error is only logged. The findViewById call below would
		// then fail.
		if (view==null){
			RVSLog.logError("getView","!view null pdoDropDownListAdapter.getView");
		}

		Element el=(Element)getItem(position);
		
		TextView caption = (TextView) view.findViewById(R.id.pdoDropdownRowItemCaption);

		
		// A null list entry shows the default text, and its null tag tells the listener that no
		// element was chosen.
		if (el!=null) {
			String s = el.getName();
			if (el instanceof PDOElement)
				s=((PDOElement) el).getCaption();

			caption.setText(s);
			caption.setTag(el);
		} else{
			caption.setText(defaultText);
			caption.setTag(null);
		}

		// The listener is set on every bind, including recycled rows, so each row carries the
		// adapter's listener. A null listener clears any previous one.
		caption.setOnClickListener(onElementClick);
		

		return view;

	}

}
