/*
 * Shows a list of archived note changes, one row per NoteArchiveItemClass, with a date, a caption
 * and a text line on a nine-patch background plus a drop button. getView inflates a row only when
 * no recycled view is given and keeps its child views in a ViewHolder stored as the view's tag.
 * Each bind resets the row: background, fonts, texts, drop icon, and a collapsed content area.
 * Every drop button gets the one listener passed to the constructor.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;

public class NoteChangesArchiveAdapter extends ArrayAdapter {
    private final Activity context;
    private List<NoteArchiveItemClass> noteArchiveItems;
    private View.OnClickListener onDropClickListener;

    public NoteChangesArchiveAdapter(Activity context, List<NoteArchiveItemClass> noteArchiveItems,  View.OnClickListener onDropClickListener) {
        // Only the layout id goes to ArrayAdapter, so its own item store stays empty; getCount and
        // getItem are overridden to read noteArchiveItems instead, which must therefore be
        // non-null.
        super(context, R.layout.note_archive_item_layout);

        this.context = context;
        this.onDropClickListener = onDropClickListener;


        this.noteArchiveItems = noteArchiveItems;
    }

    @Override
    public int getCount() {
        return this.noteArchiveItems.size();
    }

    @Override
    public Object getItem(int index) {
        return this.noteArchiveItems.get(index);
    }

    /**
     * Writes "caption: value", or "caption: defValue" when value is null or empty; for example
     * caption "A", value "" and default "-" give "A: -". A null control is ignored.
     */
    private void setTextWithDef(TextView control, String caption, String value, String defValue) {
        if (control != null) {
            if ((value != null) && (value.length() != 0)) {
                control.setText(caption + ": " + value);
            } else {
                control.setText(caption + ": " + defValue);
            }
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NoteArchiveItemClass item = (NoteArchiveItemClass)getItem(position);

        if (item == null) {
            // Returns the recycled view unbound, or null when there was none.
            return convertView;
        }

        ViewHolder holder = null;

        /*
         * ViewHolder pattern. It makes the list view faster (we don't need
         * to call findViewById on each row).
         */
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            // The parent supplies layout params, but attachToRoot is false because ListView
            // attaches the returned row itself.
            convertView =  inflater.inflate(R.layout.note_archive_item_layout, parent, false);

            TextView textOfDate = (TextView)convertView.findViewById(R.id.noteArchiveItemDate);
            TextView textOfCaption = (TextView)convertView.findViewById(R.id.noteArchiveItemCaption);
            TextView textOfText = (TextView)convertView.findViewById(R.id.noteArchiveItemText);

            ImageView imgDrop = (ImageView)convertView.findViewById(R.id.noteArchiveItemDropBtn);
            final LinearLayout layoutContent = (LinearLayout) convertView.findViewById(R.id.noteArchiveItemContentLayout);
            LinearLayout layoutMain = (LinearLayout)convertView.findViewById(R.id.noteArchiveItemMainLayout);

            holder = new ViewHolder();

            holder.date = textOfDate;
            holder.caption = textOfCaption;
            holder.text = textOfText;
            holder.dropBtn = imgDrop;
            holder.contentLayout = layoutContent;
            holder.mainLayout = layoutMain;

            // Later binds of this recycled view read the holder back from the tag and skip the
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast requires msg_bg_in to resolve to a NinePatchDrawable; any other drawable type
        // throws ClassCastException here.
        NinePatchDrawable bg = (NinePatchDrawable)ResImages.safeGetDrawableFromResById(context,
                                                                                     R.drawable.msg_bg_in);

        OldCompat.setBackground(holder.mainLayout, bg);

        FontController.setFontToChild(holder.date, context);
        FontController.setFontToChild(holder.caption, context);
        FontController.setFontToChild(holder.text, context);

        holder.date.setText(item.getDateAsStr());
        holder.dropBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        setTextWithDef(holder.caption, "Имя", item.noteCaption, "<не задано>");
        setTextWithDef(holder.text, "Текст", item.noteText, "<не задан>");

        // Collapsing on every bind means a recycled row that was expanded comes back collapsed.
        holder.contentLayout.setVisibility(View.GONE);

        // No position is attached to the button, so the listener receives only the clicked view.
        // With a null listener nothing is set, and a recycled button keeps whatever it had before.
        if (onDropClickListener != null) {
            holder.dropBtn.setOnClickListener(onDropClickListener);
        }

        return convertView;
    }


    @Override
    public boolean areAllItemsEnabled()
    {
        // False makes ListView ask isEnabled for each position; that method is not overridden, so
        // the inherited one answers.
        return false;
    }

    public final static class ViewHolder {
        TextView date;
        TextView caption;
        TextView text;
        ImageView dropBtn;
        LinearLayout contentLayout;
        LinearLayout mainLayout;
    }
}
