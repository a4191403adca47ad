/*
 * Describes one forum channel row, built either from a catalog Element or from separately given
 * id, category, name, extra info and avatar. When an element is set, name and ids are read from it
 * and the stored values are ignored. The avatar always comes from the stored field, so rows built
 * from an element alone have a null avatar.
 */
package ru.talvovan.saharprom.listadapters;

import ru.talvovan.saharprom.catalog.Element;

public class ForumChannelItemClass {
    private Element element;
    private int elId;
    private int catId;
    private String elName;
    private String addInfo;
    private String avatar;

    public ForumChannelItemClass(Element element, int elId, int catId, String elName, String addInfo, String avatar) {
        this.element = element;
        this.elId = elId;
        this.catId = catId;
        this.elName = elName;
        this.addInfo = addInfo;
        this.avatar = avatar;
    }

    /**
     * The stored fields become -1 and null, so if the element is null the getters return those
     * placeholders.
     */
    public ForumChannelItemClass(Element element) {
        this.element = element;

        this.elId = -1;
        this.catId = -1;
        this.elName = null;
        this.addInfo = null;
        this.avatar = null;
    }

    public String getName() {
        if (element!=null)
        {
            return element.getName();
        }
        else
        {
            return elName;
        }
    }

    /**
     * Always returns an empty string, whatever the element.
     */
    public String getParentInfo() {
        return "";
    }

    public int getElementId() {
        if (element!=null)
        {
            return element.getId();
        }
        else
        {
            return elId;
        }
    }

    public int getElementCatId() {
        if (element!=null)
        {
            return element.getCatId();
        }
        else
        {
            return catId;
        }
    }

    public Element getElement()
    {
        return element;
    }

    public String getAvatar()
    {
        return avatar;
    }
}
