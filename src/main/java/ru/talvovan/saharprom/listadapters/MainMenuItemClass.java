/*
 * Holds one entry of a tree-shaped main menu: its caption, icon resource name, tag, divider and
 * neighbour flags, and an optional drop-down list of child entries that link back to it.
 * setDropDownListItems copies the children and points each non-null child's parentMenuItem at this
 * entry. getMenuItemLevel then walks that parent chain to compute a nesting depth. getItemCaption
 * lets an attached Element's view name override the stored caption.
 */
package ru.talvovan.saharprom.listadapters;

import java.util.ArrayList;

import ru.talvovan.saharprom.catalog.Element;

public class MainMenuItemClass {
    public String itemCaption;
    public String iconResName;
    public String tagForItem;
    public boolean needToAddTopDivider;
    public boolean prevItemExists;
    public boolean nextItemExists;
    /**
     * Null marks a top-level entry. It is set by the longer constructors or by a parent's
     * setDropDownListItems, and getMenuItemLevel follows it upward.
     */
    public MainMenuItemClass parentMenuItem = null;
    /**
     * Null means the entry has no drop-down list. setDropDownListItems replaces it with a fresh
     * list rather than adding to the old one.
     */
    public ArrayList<MainMenuItemClass> dropDownListItems = null;
    public boolean dropDownListExpanded = false;
    /**
     * getMenuItemLevel reads this on the parent: only a parent with this flag set adds one level
     * for its children.
     */
    public boolean canCollapseList = false;
    public boolean canExpandList = false;
    public boolean showCheckMark = false;
    public long mainMenuItemId = 0;
    /**
     * When non-null, getItemCaption returns this element's view name and itemCaption is not used.
     */
    public Element elementForCaption = null;
    /**
     * These alternate values are left at their defaults by every constructor here; none of this
     * class's methods reads them.
     */
    public String altTopItemCaption = null;
    public String altTopItemResName = null;
    public String altTopItemTagForItem = null;
    public boolean altShowCheckMark = false;
    public boolean correspondingGroupExpanded = false;

    /**
     * Builds a standalone entry with no parent, no drop-down list, no element, and all list and
     * check-mark flags false.
     */
    public MainMenuItemClass(String itemCaption, String iconResName, String tagForItem, boolean needToAddTopDivider, boolean prevItemExists, boolean nextItemExists, long mainMenuItemId) {
        this.itemCaption = itemCaption;
        this.iconResName = iconResName;
        this.tagForItem = tagForItem;
        this.needToAddTopDivider = needToAddTopDivider;
        this.prevItemExists = prevItemExists;
        this.nextItemExists = nextItemExists;
        this.parentMenuItem = null;
        this.dropDownListItems = null;
        this.dropDownListExpanded = false;
        this.canCollapseList = false;
        this.canExpandList = false;
        this.showCheckMark = false;
        this.mainMenuItemId = mainMenuItemId;
        this.elementForCaption = null;
    }

    /**
     * The drop-down list reference is kept as given, not copied, and the children's parentMenuItem
     * fields are not touched; setDropDownListItems is the method that links children back.
     */
    public MainMenuItemClass(String itemCaption,
                             String iconResName,
                             String tagForItem,
                             boolean needToAddTopDivider,
                             boolean prevItemExists,
                             boolean nextItemExists,
                             ArrayList<MainMenuItemClass> dropDownListItems,
                             MainMenuItemClass parentMenuItem,
                             boolean dropDownListExpanded,
                             boolean canCollapseList,
                             boolean canExpandList,
                             boolean showCheckMark,
                             long mainMenuItemId) {
        this.itemCaption = itemCaption;
        this.iconResName = iconResName;
        this.tagForItem = tagForItem;
        this.needToAddTopDivider = needToAddTopDivider;
        this.prevItemExists = prevItemExists;
        this.nextItemExists = nextItemExists;
        this.parentMenuItem = parentMenuItem;
        this.dropDownListItems = dropDownListItems;
        this.dropDownListExpanded = dropDownListExpanded;
        this.canCollapseList = canCollapseList;
        this.canExpandList = canExpandList;
        this.showCheckMark = showCheckMark;
        this.mainMenuItemId = mainMenuItemId;
        this.elementForCaption = null;
    }

    /**
     * Same as the previous constructor, plus an Element whose view name then replaces itemCaption
     * in getItemCaption.
     */
    public MainMenuItemClass (String itemCaption,
                             String iconResName,
                             String tagForItem,
                             boolean needToAddTopDivider,
                             boolean prevItemExists,
                             boolean nextItemExists,
                             ArrayList<MainMenuItemClass> dropDownListItems,
                             MainMenuItemClass parentMenuItem,
                             boolean dropDownListExpanded,
                             boolean canCollapseList,
                             boolean canExpandList,
                             boolean showCheckMark,
                             long mainMenuItemId,
                              Element elementForCaption) {
        this.itemCaption = itemCaption;
        this.iconResName = iconResName;
        this.tagForItem = tagForItem;
        this.needToAddTopDivider = needToAddTopDivider;
        this.prevItemExists = prevItemExists;
        this.nextItemExists = nextItemExists;
        this.parentMenuItem = parentMenuItem;
        this.dropDownListItems = dropDownListItems;
        this.dropDownListExpanded = dropDownListExpanded;
        this.canCollapseList = canCollapseList;
        this.canExpandList = canExpandList;
        this.showCheckMark = showCheckMark;
        this.mainMenuItemId = mainMenuItemId;
        this.elementForCaption = elementForCaption;
    }

    /**
     * Copies the given items into a new list, so later changes to the caller's list do not change
     * this menu. Null entries are copied but skipped when setting parents. A null argument makes
     * addAll throw NullPointerException.
     */
    public void setDropDownListItems(ArrayList<MainMenuItemClass> itemArrayList) {
        this.dropDownListItems = new ArrayList<>();
        this.dropDownListItems.addAll(itemArrayList);
        MainMenuItemClass mmic;
        for (int i = 0; i < this.dropDownListItems.size(); i++) {
            mmic = this.dropDownListItems.get(i);
            if (mmic != null)
                mmic.parentMenuItem = this;
        }
    }

    /**
     * The depth rises by one only at a parent whose canCollapseList is true. For example, take
     * root R (collapsible) with child A (not collapsible) and A's child B. A gets 0 + 1 = 1, and B
     * gets A's level, also 1.
     */
    public int getMenuItemLevel() {
        if (this.parentMenuItem != null) {
            if (!this.parentMenuItem.canCollapseList) {
                return this.parentMenuItem.getMenuItemLevel();
            } else {
                return this.parentMenuItem.getMenuItemLevel() + 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * The element's name wins whenever an element is attached; otherwise the plain caption is
     * returned, which may be null.
     */
    public String getItemCaption() {
        if (this.elementForCaption != null) {
            return this.elementForCaption.getViewName();
        } else {
            return this.itemCaption;
        }
    }
}
