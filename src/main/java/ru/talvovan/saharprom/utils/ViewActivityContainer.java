/*
 * Plain holder pairing a view with its activity, a tag and an arbitrary info object, with no
 * behaviour of its own.
 */
package ru.talvovan.saharprom.utils;

import android.view.View;

import ru.talvovan.saharprom.BaseActivity;

public class ViewActivityContainer
{
    public View ownView = null;
    public BaseActivity ownActivity = null;

    public String tag = null;

    public Object infoObject = null;


    public ViewActivityContainer()
        {

        }
}
