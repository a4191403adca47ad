/*
 * Shows each MarkFlagColor as a single image row, both in the closed header and in the drop-down
 * list. getView and getDropDownView both route to initView. initView recycles rows through a
 * ViewHolder tag and sets the drawable that ResImages builds from the flag's getResValue string.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class MarkFlagColorListAdapter  extends ArrayAdapter<MarkFlagColor> {

    final String DOUBLE_BYTE_WORDJOINER="\u2060";
    private final Activity context;
    private int animatingState=0;

    public MarkFlagColorListAdapter(Activity context, List<MarkFlagColor> markFlagColors) {
        // The list is handed to ArrayAdapter, so the superclass supplies getCount and getItem from
        // it.
        super(context, R.layout.mark_flag_color_item_layout, markFlagColors);
        this.context=context;
    }

    //вот этот класс будет содержать ссылки на каждый View, который находится в нашем layout файле
    //нам это нужно чтобы не искать постоянно View, а хранить ссылки на необходимые нам View
    public static final class ViewHolder {
        ImageView flagColorImg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return initView(position, convertView, parent,true);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent,false);
    }

    private View initView(int position, View convertView, ViewGroup parent,boolean forHead) {
        MarkFlagColor markFlagColor=getItem(position);

        View rowView;
        ViewHolder holder;
        // Only the single image view is looked up, once, when a row is inflated. A recycled
        // convertView is expected to carry the ViewHolder tag set in this branch.
        if (convertView==null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            rowView = inflater.inflate(R.layout.mark_flag_color_item_layout, parent, false);
            ImageView flagColorImgView = (ImageView) rowView.findViewById(R.id.markFlagColorItemImage);
            holder = new ViewHolder();
            holder.flagColorImg =flagColorImgView;
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = ((ViewHolder) convertView.getTag());
        }
        if (rowView==null) RVSLog.logError("getView", "!view null MarkFlagColorListAdapter");

        // A null item leaves the row's image as it was, which on a recycled row may be another
        // flag's drawable.
        if (markFlagColor!=null )
        {
            Drawable iconDrawable = ResImages.getDrawable(markFlagColor.getResValue());
            holder.flagColorImg.setImageDrawable(iconDrawable);
        }

        return rowView;
    }
}
