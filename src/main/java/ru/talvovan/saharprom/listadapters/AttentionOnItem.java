/*
 * Holds one attention-on entry: a display name, a text, an icon type, and an elementInfo string
 * that the list adapter uses as the fallback name and the click tag.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.drawable.Drawable;

import ru.talvovan.saharprom.utils.ResImages;

public class AttentionOnItem {

    public String itemName = "";
    public String itemText = "";

    public int itemType = 0;
    public String elementInfo = "";


    public AttentionOnItem(String itemName, String itemText, int itemType, String elementInfo) {

        this.itemName = itemName;
        this.itemText = itemText;
        this.itemType = itemType;
        this.elementInfo = elementInfo;

    }

    public Drawable getDrawableForList() {

        String resName = "";

        // Only types -10 and 2 name an icon; any other type keeps the initial empty name.
        switch (itemType) {

            case -10:
                resName = "blue_left_menu#4";
                break;
            case 2:
                resName = "blue_left_menu#0";
                break;

        }

        return (ResImages.getDrawable(resName));

    }

}
