/*
 * Pager adapter that always reports a single page. Position 0 is the forum view taken from the
 * owning fragment, and any other position would get an empty full-size LinearLayout.
 * instantiateItem returns the view itself as the page key, which isViewFromObject matches with
 * equals. Saving and restoring state do nothing.
 */
package ru.talvovan.saharprom.listadapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.talvovan.saharprom.OneForumFragment;

public class ForumMessageHistoryPagerAdapter extends PagerAdapter {

    private OneForumFragment mainFragment = null;

    public ForumMessageHistoryPagerAdapter(OneForumFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        switch (position) {
            case 0: {
                // The fragment's view is added to the container as is, so it must not already have
                // another parent.
                v = this.mainFragment.getForumViewForPager();
                break;
            }
            default: {
                v = new LinearLayout(this.mainFragment.getParentBaseActivity());
                v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                break;
            }
        }

        container.addView(v);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes by child index rather than by the passed object, which relies on the container's
        // child order matching page positions.
        container.removeView(container.getChildAt(position));
    }

    public int removePage(ViewPager pager, int index) {

        int retIndex = index; // Какая страница должна отображаться
        // Only indices 0 and 1 are accepted, and the index comes back unchanged in every case.
        if (index<0 || index>=2) return retIndex;  // Индекс не верный - страницу удалить нельзя

        // Detaching the adapter before removing the child and attaching it again afterwards makes
        // the pager ask this adapter for its pages anew.
        pager.setAdapter(null); // отключаем адаптер
        pager.removeView(pager.getChildAt(index));  // Удаляем требуемую страницу (с полученным  индексом)
        pager.setAdapter(this); // подключаем адаптер

        return retIndex;
    }

    @Override
    public int getCount() {
        // With a count of 1 the pager requests only position 0.
        return 1;
    }

    public void finishUpdate(View arg0) {}

    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0.equals(arg1);
    }

    public void restoreState(Parcelable arg0, ClassLoader arg1) {}

    public Parcelable saveState() {
        return null;
    }

    public void startUpdate(View arg0) {}
}
