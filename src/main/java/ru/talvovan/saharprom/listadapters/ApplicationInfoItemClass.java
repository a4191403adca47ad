/*
 * Holds the data for one row of ApplicationListAdapter: the application item, the avatar ID used
 * as the image cache key, and a parent name that the adapter works out from the item when it is
 * null.
 */
package ru.talvovan.saharprom.listadapters;

import ru.talvovan.saharprom.subscr.AppInfo;

public class ApplicationInfoItemClass {

    private AppInfo.Item applicationItem;
    private String avatar;
    private String parentName;

    public ApplicationInfoItemClass(AppInfo.Item applicationItem, String avatar, String parentName){

        this.applicationItem = applicationItem;
        this.avatar = avatar;
        this.parentName = parentName;

    }

    public AppInfo.Item getApplicationItem() {
        return applicationItem;
    }
    public String getAvatar() {
        return avatar;
    }
    public String getParentName() {
        return parentName;
    }
}
