/*
 * Hides a ListView's selection highlight by giving it a transparent selector and cache color hint,
 * and can also turn off choice mode; a null list or context makes it do nothing.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

public class ListViewDecorator
{
    public static void removeListViewSelect(ListView listView, Context context, boolean setDefaultChoiceMode)
    {
        if (listView == null || context == null) return;
        if (setDefaultChoiceMode)
            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        listView.setSelector(android.R.color.transparent);
        listView.setCacheColorHint(ResImages.safeGetColorFromResById(context, android.R.color.transparent));
    }

}
