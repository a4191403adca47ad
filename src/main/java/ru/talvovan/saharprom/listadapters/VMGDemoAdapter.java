/*
 * Lists drawable resources by name, showing each one as an image sized to a scale percentage, with
 * its name below. The names are copied in at construction. setPercentage changes the shared scale
 * and makes every row redraw, and getView applies that scale to each drawable's intrinsic size.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class VMGDemoAdapter extends BaseAdapter {
    Context mContext;
    /**
     * addAll copies the names, so later changes to the caller's list do not reach the adapter.
     */
    private List<String> fileNames = new ArrayList<String>();
    /**
     * Scale as a percent of intrinsic size; 100 shows drawables at their natural size.
     */
    public float percentage = 100;


    public VMGDemoAdapter(Context context, List<String> fileNames) {
        super();
        mContext = context;
        this.fileNames.addAll(fileNames);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = BaseActivity.getOwnLayoutInflater(mContext).inflate(R.layout.vmg_demo_layout, null);
        }

        if (view == null)
            RVSLog.logError("getView", "!view null VMGDemoAdapter");

        String item = fileNames.get(i);

        ImageView imageView = (ImageView) view
                .findViewById(R.id.vmgImageView);

        // getIdentifier looks the name up as a drawable in the app's own package and gives 0 when
        // there is none.
        Drawable vectorDrawable = ResImages.safeGetDrawableFromResById(mContext, mContext.getResources().getIdentifier(item, "drawable", mContext.getPackageName()));

        if (vectorDrawable != null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // Width and height are scaled separately and truncated: an intrinsic width of 48 gives
            // 72 at 150 percent, while at 33 percent 15.84 becomes 15. FIT_XY then stretches the
            // image to that box.
            params.width = (int) (vectorDrawable.getIntrinsicWidth() * percentage / 100);
            params.height = (int) (vectorDrawable.getIntrinsicHeight() * percentage / 100);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageDrawable(vectorDrawable);
        }

        TextView t = ((TextView) view
                .findViewById(R.id.vmgImageFileName));

        if (t != null)
            t.setText(item);

        return view;
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public String getItem(int i) {
        return fileNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    public void setPercentage(float percentageDiff) {
        // The change is applied only if the result stays above zero: at 10, a step of -10 is
        // ignored while -5 gives 5. notifyDataSetChanged makes the list rebind its rows so the new
        // size takes effect.
        if (percentage + percentageDiff > 0) {
            percentage += percentageDiff;
            this.notifyDataSetChanged();
        }
    }

}
