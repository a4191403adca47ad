/*
 * Supplies a ViewPager2 with three notification pages, one TalvovanNotificationsFragment per mode,
 * and builds a custom tab view for each. Positions map to modes through tabModes and to captions
 * through tabCaptions, which share their indices. createFragment records each fragment it creates
 * by mode. getItemIfExists uses that record, falling back to the fragment manager, to reach a live
 * page from outside the pager.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.HashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.TalvovanNotificationsFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;

public class TalvovanNotificationsFragmentsPagerAdapter extends FragmentStateAdapter {

    /**
     * The index is the page position and the value is the mode given to that page's fragment, with
     * its caption at the same index in tabCaptions; both arrays must stay the same length because
     * PAGE_COUNT comes from tabModes alone.
     */
    private int[] tabModes = {0, 1, 2};

    private String[] tabCaptions = {"Все", "Важные", "Нужен ответ"};

    /**
     * Evaluates to 3 with the arrays as written.
     */
    int PAGE_COUNT = tabModes.length;

    private Context context;

    /**
     * The same manager passed to the superclass, so getItemIfExists searches where the pager keeps
     * its fragments.
     */
    private FragmentManager fragmentManager;

    /**
     * Keyed by mode. Entries are only overwritten, never removed, so an entry may be a fragment the
     * pager has destroyed or never placed; getItemIfExists then asks the fragment manager.
     */
    HashMap<Integer, TalvovanNotificationsFragment> createdFragments = new HashMap<Integer, TalvovanNotificationsFragment>();


    public TalvovanNotificationsFragmentsPagerAdapter(FragmentManager fm, Lifecycle lifecycle, Context context) {

        super(fm, lifecycle);

        this.context = context;
        this.fragmentManager = fm;

    }

    @Override
    public Fragment createFragment(int position) {

        TalvovanNotificationsFragment result = null;

        // The pager asks for positions 0 to getItemCount() minus 1, which map to modes 0, 1 and 2.
        int mode = tabModes[position];
        result = TalvovanNotificationsFragment.newInstance(mode);
        // A later call for the same mode, as when the pager recreates a page, replaces the earlier
        // entry.
        createdFragments.put(mode, result);

        return(result);

    }


    /**
     * Returns null if the pager holds no fragment for this page. An out-of-range position throws.
     */
    public Fragment getItemIfExists(int position) {

        Fragment result = null;

        int mode = tabModes[position];

        result = createdFragments.get(mode);

        // A page the pager took back from saved state was not built by createFragment; the pager's
        // own fragment is found by the tag FragmentStateAdapter gives it.
        if ((result == null) || !result.isAdded()) {
            result = fragmentManager.findFragmentByTag("f" + getItemId(position));
        }

        return(result);

    }

    @Override
    public int getItemCount() {

        return PAGE_COUNT;

    }


    public View getTabView(int position) {

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        // Inflated with no parent, so the root's layout attributes in the XML are not applied
        // here.
        View result = layoutInflater.inflate(R.layout.talvovan_notification_tab_layout, null);

        TextView tabCaption = result.findViewById(R.id.talvovanNotificationTabCaption);
        if (tabCaption != null) {

            FontController.setDefaultTypefaceToView(tabCaption, context);
            // Caption and count text are five sixths of the message text size, so 18 sp gives 15
            // sp.
            FontController.setTextSizeToView(tabCaption, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5.0f / 6.0f);
            tabCaption.setText(tabCaptions[position]);
            tabCaption.setTextColor(Color.parseColor("#ffffff"));

        }

        RelativeLayout circleLayout = result.findViewById(R.id.talvovanNotificationCircleLayout);
        if (circleLayout != null) {

            // Right padding keeps the caption clear of the count circle.
            tabCaption.setPadding(0, 0, FontController.getPixelsFromDP(5.0f, this.context), 0);

            TextView tabCount = result.findViewById(R.id.talvovanNotificationTabCount);
            if (tabCount != null) {

                FontController.setDefaultTypefaceToView(tabCount, context);
                FontController.setTextSizeToView(tabCount, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5.0f / 6.0f);
                tabCount.setTextColor(Color.parseColor("#46647e"));
                tabCount.setText(String.valueOf(position + 10));

                BaseActivity.invalidateLayout(circleLayout, tabCount);

                // Passing the position as the mode works because tabModes is {0, 1, 2}; any other
                // mapping would colour the tabs by position.
                String circleColor = TalvovanNotificationsRepresentationController.getCircleColorByMode(position);
                TalvovanNotificationsRepresentationController.ColorCircleDrawable colorCircleDrawable = new TalvovanNotificationsRepresentationController.ColorCircleDrawable(circleColor);
                OldCompat.setBackground(circleLayout, colorCircleDrawable);

            }

            // The circle is hidden after it is set up, so the tab shows only its caption.
            circleLayout.setVisibility(View.GONE);

        }

        return result;

    }

}
