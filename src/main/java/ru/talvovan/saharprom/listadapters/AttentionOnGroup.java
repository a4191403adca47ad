/*
 * Collects attention-on items under a type and a name; the type picks the header icon, and the
 * items keep their insertion order. AttentionOnExpandableListAdapter reads the count and the
 * indexed items to build its child rows.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.saharprom.utils.ResImages;

public class AttentionOnGroup {

    public int groupType = 0; // 1 - red, 2 - yellow, any other - blue
    public String groupName = "";
    private List<AttentionOnItem> attentionOnItems = new ArrayList<AttentionOnItem>();

    public AttentionOnGroup(int groupType, String groupName) {

        this.groupType = groupType;
        this.groupName = groupName;

    }

    public int getAttentionOnCount() {

        return (attentionOnItems.size());

    }

    /**
     * Any index out of range, including a negative one, returns null rather than throwing.
     */
    public AttentionOnItem getAttentionOnItemByIndex(int nom) {

        AttentionOnItem result = null;

        if ((nom >= 0) && (nom < attentionOnItems.size())) {

            result = attentionOnItems.get(nom);

        }

        return (result);

    }

    /**
     * Null and duplicate items are stored as given and are counted.
     */
    public void addAttentionOnItem(AttentionOnItem item) {

        attentionOnItems.add(item);

    }

    public Drawable getDrawableForList() {

        Drawable result;

        switch (groupType) {

            case 1:
                result = ResImages.getDrawable("atton_red");
                break;
            case 2:
                result = ResImages.getDrawable("atton_yellow");
                break;
            default:
                result = ResImages.getDrawable("atton_blue");

        }

        return (result);

    }

}
