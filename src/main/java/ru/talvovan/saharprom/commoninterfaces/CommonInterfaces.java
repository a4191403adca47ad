/*
 * Groups three single-method callback interfaces, nested in one holder class, through which
 * callers pass an element with a notification count, request a tab's layout, or query available
 * size.
 */
package ru.talvovan.saharprom.commoninterfaces;

import android.graphics.Point;
import android.widget.LinearLayout;

import ru.talvovan.saharprom.catalog.Element;

public class CommonInterfaces {

    public interface AddMyNotificationInfoToListInterface{

        void doAddMyNotificationInfoToList(Element info, int countNotification);
    }

    /**
     * Получает вью для таба.
     */
    public interface GetViewForTabInterface{

        LinearLayout doGetViewForTab( String idTab, boolean primary);

    }

    public interface GetAvailableSizeInterface{

        Point doGetAvailableSize();
    }

}
