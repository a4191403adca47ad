/*
 * Feeds a ViewPager from OtherUserMessagesFragment, and getCount reports a single page: the
 * fragment's message history view. Other positions would get an empty full-size LinearLayout. Each
 * page's view serves as its own key, and no pager state is saved or restored.
 */
package ru.talvovan.saharprom.listadapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.talvovan.saharprom.OtherUserMessagesFragment;

public class UserMessageHistoryPagerAdapter extends PagerAdapter {
    private OtherUserMessagesFragment mainFragment = null;

    public UserMessageHistoryPagerAdapter(OtherUserMessagesFragment fragment) {
        super();
        this.mainFragment = fragment;
    }

    @Override
    public void startUpdate(View container) {

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        switch (position) {
            case 0:
                // The returned view is the page key; isViewFromObject matches it with equals.
                View v = mainFragment.getMessageHistoryViewForPager();
                container.addView(v);
                return v;
            default:
                LinearLayout test = new LinearLayout(mainFragment.getActivity());
                test.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                container.addView(test);
                return test;
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the child at the page's index, which assumes the container's child order matches
        // page positions.
        container.removeView(container.getChildAt(position));
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public int getCount() {
        return (1);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * For page 0 or 1, detaches the adapter, removes that child, and attaches the adapter again so
     * the pager rebuilds its pages. The page number is returned unchanged in every case.
     */
    public int removePage(ViewPager vp, int page) {
        if (page >= 0 && page < 2) {
            vp.setAdapter(null);
            vp.removeView(vp.getChildAt(page));
            vp.setAdapter(this);
        }
        return page;
    }
}
