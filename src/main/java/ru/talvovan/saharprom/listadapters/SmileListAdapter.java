/*
 * Feeds a grid or list of smiley images from a list of SmilesParser.OneSmile, one image per entry,
 * and reports a tapped smiley through SmileClickListener. Each bind loads the smiley's drawable by
 * resource name, shows a private mutable copy of it, and attaches a click listener bound to that
 * entry.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.ustr.SmilesParser;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class SmileListAdapter extends BaseAdapter{

    Context mContext;

    SmileClickListener mListener;

    public interface SmileClickListener{
        void SmileClickedIndex(SmilesParser.OneSmile oneSmile);
    }

    private List<SmilesParser.OneSmile> smiles;

    public SmileListAdapter(Context context, List<SmilesParser.OneSmile> untyped, SmileClickListener listener){
        mContext = context;
        smiles = untyped;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return smiles.size();
    }

    @Override
    public SmilesParser.OneSmile getItem(int position) {
        return smiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        View thisView;
        if (view == null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(mContext);
            // Inflated with no parent, so the root layout params in the item XML are not applied.
            thisView = inflater.inflate (R.layout.smile_item_layout, null);
        } else {
            thisView = view;
        }

        if (thisView == null) {
            RVSLog.logError("getView", "!view null SmileListAdapter");
        }

        final SmilesParser.OneSmile smile;
        smile = smiles.get(position);
        ImageView imageView = thisView.findViewById(R.id.oneSmileImg);
        Drawable drawable;
        Drawable d = ResImages.getDrawable(smile.getResourceName());
        if (d!=null){
            // A new mutable copy from the constant state keeps setBounds from changing the shared
            // cached drawable used by other cells. When the lookup returns null, a recycled cell
            // keeps its earlier image.
            drawable = d.getConstantState().newDrawable().mutate();
            drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageDrawable(drawable);
        }

        // The listener is replaced on each bind, so a recycled cell reports its current smiley.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.SmileClickedIndex(smile);
            }
        });

        return thisView;
    }
}
