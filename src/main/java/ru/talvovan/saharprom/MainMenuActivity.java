/*
 * Builds the main navigation menu as a dialog pinned to the screen's top-left corner and turns row
 * taps into navigation tags. onCreate runs it as an activity with an ExpandableListView and
 * returns the choice through setResult, while createMainMenuDialogForActivity inflates the same
 * layout over another activity and puts the rows in a swipe-aware scroll view. Both fill the model
 * through reloadAllMenuItems, which rebuilds static item lists and id-keyed tag, expandable and
 * expand-only maps. doOnMainMenuItemClick reads those maps to open nested popups, expand a group
 * inline or pass a tag on. All state is static, so only one menu lives at a time until clearAll
 * resets it.
 */
package ru.talvovan.saharprom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.InnerOrgElement;
import ru.talvovan.saharprom.catalog.RootAppElement;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.CountAnimationContainer;
import ru.talvovan.saharprom.listadapters.MainMenuExpandableListAdapter;
import ru.talvovan.saharprom.listadapters.MainMenuItemClass;
import ru.talvovan.saharprom.network.NClient;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.SimpleXML;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.BundleIntentUtils;
import ru.talvovan.saharprom.utils.DialogUtils;
import ru.talvovan.saharprom.utils.ElementInfoAvatarDrawableValidator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.LinearLayoutAnimEnd;
import ru.talvovan.saharprom.utils.MenuOptionItemViewDecorator;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSHandler;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ResourceHelper;
import ru.talvovan.saharprom.utils.SwipeScrollView;
import ru.talvovan.saharprom.utils.ValueAnimatorController;
import ru.talvovan.saharprom.utils.ViewActivityContainer;

public class MainMenuActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    public static final float MAIN_MENU_IMG_SCALE = 1.7f;
    public static final String MAIN_MENU_TEXT_COLOR = "#FFFFFF";

    /**
     * Key of the Intent extra that closeMainMenu fills with the fragment code chosen in the
     * activity variant; the value is an empty string when the menu was only cancelled.
     */
    public final static String CHOSEN_ITEM_FRAGMENT = "chosen_item_fragment";
    public static final boolean newStyleWithScrollView = true;
    /**
     * Row container of the scroll-view variant. While it is non-null, reloadAllMenuItems rebuilds
     * its child views, and an inline group expansion swaps rows inside it.
     */
    private static LinearLayout totalMainMenuItemsLayout = null;
    private static LinearLayout totalHeaderLayout = null;
    /**
     * Besides holding the shown dialog, a non-null value makes createMainMenuDialogForActivity
     * refuse to open a second menu until clearAll resets it.
     */
    public static Dialog dlg = null;
    /**
     * Stack of open nested popups, where a window's index is the number of popups opened before
     * it. closePopupFromLevel removes only from the end, and closeAllPopupMenus dismisses from the
     * end without emptying the list.
     */
    private static ArrayList<PopupWindow> expandableItemWindows = new ArrayList<PopupWindow>();
    /**
     * Set only in onCreate. closeMainMenu acts only while it is non-null and then clears it, so
     * the activity variant finishes at most once per open.
     */
    private static MainMenuActivity instance = null;
    private static View mainView = null;
    private static ImageView userPhoto = null;
    private static ImageView userDropdownImg = null;
    private static ImageView brandIconLogoImg = null;
    private static TextView userName = null;
    private static ExpandableListView itemsListView = null;
    private static SwipeScrollView scrollViewForItems = null;
    private static RelativeLayout topHeaderLayout = null;
    private static LinearLayout userLayout = null;
    private static BitmapDrawable headerDrawable = null;
    private static BitmapDrawable brandLogoDrawable = null;
    private static MainMenuExpandableListAdapter menuAdapter = null;
    private static Animation translateAnimation = null;
    /**
     * Handler subscribed by createMainMenuDialogForActivity for catalog and notification messages;
     * clearAll unsubscribes it before dropping the views it would redraw.
     */
    private static Handler ownHandler = null;
    /**
     * The list handed to the list adapter in onCreate. reloadAllMenuItems clears and refills it
     * inside a synchronized block instead of assigning a new list.
     */
    private static List<MainMenuItemClass> menuItemsForAdapter = new ArrayList<MainMenuItemClass>();
    /**
     * Top-level menu rows in display order; getMenuItemById searches from here down through every
     * drop-down level.
     */
    private static List<MainMenuItemClass> menuItems = new ArrayList<MainMenuItemClass>();
    /**
     * Flat list of the drop-down rows that reloadAllMenuItems attaches directly, followed by all
     * top-level rows. Deeper tree levels inside community groups are not in it. Width measurement
     * and the fallback id lookup both use this list.
     */
    private static List<MainMenuItemClass> totalItems = new ArrayList<MainMenuItemClass>();
    /**
     * Maps every item id to the tag handed on when that item is clicked; a missing or null tag
     * makes doOnMainMenuItemClick return false.
     */
    private static HashMap<Long, String> menuItemsTags = new HashMap<Long, String>();
    /**
     * Ids whose click opens a popup with the item's drop-down list instead of passing a tag on.
     */
    private static HashSet<Long> menuItemsExpandable = new HashSet<Long>();
    /**
     * Ids of items that expand inline on their first click; the mapped value is the tag used once
     * the group is already expanded.
     */
    private static HashMap<Long, String> menuItemsExpandOnly = new HashMap<Long, String>();
    /**
     * Widest needed width in pixels over the measured items and the user caption row, and -1 until
     * first measured. It caps the header width and is the wrap width for caption heights in
     * getMenuItemHeight.
     */
    private static int maxNeedWidth = -1;
    /**
     * Header width after invalidateImageHeader has scaled it; every nested popup is given this
     * width.
     */
    private static int actualWidth = -1;
    /**
     * Height of the user caption row plus spacing, taken from getCaptionNeededSize; it is
     * subtracted from the room allowed for the brand logo.
     */
    private static int bottomHeaderOffset = -1;
    /**
     * Running id counter. Each item takes the current value and the counter is incremented right
     * after, so ids are unique within one build and restart at 0 on every rebuild.
     */
    private static long mainMenuItemId = 0L;
    /**
     * Maps an animator type key to the objects given animators by createViewForMainMenuItem, kept
     * so clearAll can remove each animator; clearAll works on it while synchronized on the map
     * itself.
     */
    private static HashMap<Integer, HashSet<Object>> animatedObjects = new HashMap<>();

    @Override
    protected void onDestroy() {
        // Drops the static instance and all static views and lists, so the class no longer
        // references the destroyed activity.
        instance = null;
        clearAll("destroy");
        super.onDestroy();
    }


    public static void closeAllPopupMenus() {
        // Walks from the newest popup back to the first, so nested windows close before their
        // parents. The list itself stays filled; clearAll empties it afterwards.
        for (int i = expandableItemWindows.size() - 1; i >= 0; i--) {
            PopupWindow popupWindow = expandableItemWindows.get(i);

            BaseActivity.dismissPopup(popupWindow);

        }
    }

    /**
     * Resets the whole static menu state. Popups and the dialog are dismissed and the handler
     * unsubscribed before their references are nulled, because nothing could reach them
     * afterwards. The item lists and maps are replaced with new empty instances and the id counter
     * returns to 0. totalItems, maxNeedWidth, actualWidth and bottomHeaderOffset are kept until
     * the next build or measurement overwrites them. The where argument only labels the log line.
     */
    public static void clearAll(String where) {

        RVSLog.logInfo("MMA","clearAll < " + StringEx.strDef(where, "(null)"));

        closeAllPopupMenus();

        BaseActivity.dismissDialog(dlg);

        if (ownHandler != null) {
            RVSHandler.unSubscribe(ownHandler);
        }

        ownHandler = null;
        dlg = null;
        expandableItemWindows.clear();
        mainView = null;
        userPhoto = null;
        userDropdownImg = null;
        brandIconLogoImg = null;
        userName = null;
        itemsListView = null;
        totalMainMenuItemsLayout = null;
        totalHeaderLayout = null;
        topHeaderLayout = null;
        scrollViewForItems = null;
        userLayout = null;
        headerDrawable = null;
        brandLogoDrawable = null;
        // For each animator type, ValueAnimatorController drops the animators bound to the stored
        // objects before the sets and then the map are emptied. Both steps run while holding the
        // map's lock.
        if (animatedObjects != null && animatedObjects.size() > 0) {
            synchronized (MainMenuActivity.animatedObjects) {
                for (Map.Entry<Integer, HashSet<Object>> entry : MainMenuActivity.animatedObjects.entrySet()) {
                    HashSet<Object> animatedObject1 = entry.getValue();
                    ValueAnimatorController.removeAnimatorViews(entry.getKey(), animatedObject1, "clearMainMenu");
                    if (animatedObject1 != null) animatedObject1.clear();
                }
                MainMenuActivity.animatedObjects.clear();
            }
        }
        menuAdapter = null;
        translateAnimation = null;
        menuItemsForAdapter = new ArrayList<MainMenuItemClass>();
        menuItems = new ArrayList<MainMenuItemClass>();
        menuItemsTags = new HashMap<Long, String>();
        menuItemsExpandable = new HashSet<Long>();
        menuItemsExpandOnly = new HashMap<Long, String>();
        mainMenuItemId = 0L;

    }

    //DialogInterface.OnCancelListener
    @Override
    public void onCancel(DialogInterface dialog) {

        // Cancelling the activity variant, by the back key or by a touch outside the dialog, still
        // finishes with RESULT_OK and an empty chosen-fragment value.
        closeMainMenu("");
    }

    /**
     * Sends the chosen fragment code back to the caller of the activity variant and finishes it. A
     * null tag becomes "". The instance check turns a repeated call into a no-op, and clearAll
     * afterwards releases the dialog and views.
     */
    private static void closeMainMenu(String nextTagToStart) {

        if (instance != null) {

            Intent in = new Intent();

            BundleIntentUtils.putParamToIntent(in, CHOSEN_ITEM_FRAGMENT, StringEx.strDef(nextTagToStart, ""));

            instance.setResult(RESULT_OK, in);
            instance.finish();
            instance = null;

            clearAll("closeMainMenu");
        }
    }


    /**
     * Returns the theme's backgroundDimAmount, read through obtainStyledAttributes. The 0.6
     * fallback is returned only when the lookup throws; an attribute without a value yields the -1
     * default passed to getFloat.
     */
    private float getDefDimAmount() {
        float f = 0.6f;
        try {
            TypedValue outValue = new TypedValue();

            int[] attribute = new int[]{android.R.attr.backgroundDimAmount};

            TypedArray array = obtainStyledAttributes(outValue.data, attribute);
            f = array.getFloat(0, -1.00F);
            array.recycle();
        } catch (Exception e) {
            RVSLog.logExceptStackTrace(e);
        }
        return f;
    }


    /**
     * The three overloads only forward to MainMenuItemClass constructors. The longer ones pass
     * null for two values and false for three flags they do not expose, and the last one also
     * attaches the catalog element behind the row.
     */
    public static MainMenuItemClass getMenuItem(String caption, String imgResName, String tagForItem, boolean canExpand, boolean canCollapse, boolean needToAddTopDivider, long itemId) {
        return new MainMenuItemClass(caption, imgResName, tagForItem, canExpand, canCollapse, needToAddTopDivider, itemId);

    }

    public static MainMenuItemClass getMenuItem(String caption, String imgResName, String tagForItem, boolean canExpand, boolean canCollapse, boolean needToAddTopDivider, boolean showCheckImg, long itemId) {

        return new MainMenuItemClass(caption, imgResName, tagForItem, canExpand, canCollapse, needToAddTopDivider, null, null, false, false, false, showCheckImg, itemId);

    }

    public static MainMenuItemClass getMenuItem(String caption, String imgResName, String tagForItem, boolean canExpand, boolean canCollapse, boolean nextItemExists, boolean showCheckImg, long itemId, Element element) {

        return new MainMenuItemClass(caption, imgResName, tagForItem, canExpand, canCollapse, nextItemExists, null, null, false, false, false, showCheckImg, itemId, element);
    }

    public static String getResName(String resNameOnly) {

        return String.format("@drawable;vmg_empty_scale=2f;%s", resNameOnly);
    }

    /**
     * Estimates the pixels a row needs. It adds 35dp for the icon, the caption width in the bold
     * medium default font plus 25dp, and half of ResImages' defWidth each for an expand arrow
     * (only with a drop-down list that can expand) and for a check mark. At density 2, a
     * check-marked row with a 200px caption and defWidth 40 needs 70 + 200 + 50 + 20 = 340 px.
     * Null items count as 0, so they never raise a caller's maximum.
     */
    public static int getMenuItemWidth(MainMenuItemClass item, BaseActivity activity) {

        if (item == null) return 0;

        int iconSize = FontController.getPixelsFromDP(35, activity);

        String caption = item.getItemCaption();
        if (caption != null && caption.length() > 0) {

            TextPaint tmpPaint = new TextPaint();
            tmpPaint.setTypeface(Typeface.create(FontController.getDefFont(activity), Typeface.BOLD));
            tmpPaint.setTextSize(FontController.getPixelsFromSP((float) FontController.getDefTextSizeInSPMedium(), activity));

            iconSize += (int) tmpPaint.measureText(caption, 0, caption.length());
            iconSize += FontController.getPixelsFromDP(25, activity);

        }

        if (item.dropDownListItems != null && item.canExpandList) {
            //стрелка расширения списка
            iconSize += (ResImages.getInstance().defWidth / 2);
        }

        if (item.altShowCheckMark || item.showCheckMark) {
            iconSize += (ResImages.getInstance().defWidth / 2);
        }


        return iconSize;
    }

    /**
     * Height of one row: the larger of the icon size and the caption height wrapped at
     * maxNeedWidth, plus spacing built from MenuOptionItemViewDecorator's sizes. Bottom spacing
     * starts at half of verticalOffset and becomes the full offset for the last row. Top spacing
     * adds dividerHeight when a divider is drawn, then the other half of the offset after a
     * previous row, or the full offset for the first row. With offset 20, divider 2, icon 48 and
     * caption 40, a middle row with a divider is 48 + 12 + 10 = 70.
     */
    public static int getMenuItemHeight(MainMenuItemClass item, BaseActivity activity) {

        if (item == null) return 0;

        // initSizes runs first so that the static sizes read below are filled in for this
        // activity.
        MenuOptionItemViewDecorator.initSizes(activity);
        int iconSize = MenuOptionItemViewDecorator.iconSize;

        String caption = item.getItemCaption();
        int captionHeight = 0;
        if (caption != null && caption.length() > 0) {

            TextPaint tmpPaint = new TextPaint();
            tmpPaint.setTypeface(Typeface.create(FontController.getDefFont(activity), Typeface.BOLD));
            tmpPaint.setTextSize(FontController.getPixelsFromSP((float) FontController.getDefTextSizeInSPMedium(), activity));

            // The StaticLayout is built only to learn the caption's height once wrapped at
            // maxNeedWidth. A line spacing of 1.0 with no extra keeps that height equal to the sum
            // of the plain line heights.
            StaticLayout staticLayout = new StaticLayout(caption,
                    tmpPaint,
                    maxNeedWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0F, 0.0F, true);

            captionHeight = staticLayout.getHeight();

        }

        int maxHeight = Math.max(captionHeight, iconSize);

        int topOffset = 0;
        int bottomOffset = MenuOptionItemViewDecorator.verticalOffset / 2;
        if (item.needToAddTopDivider) {
            topOffset += MenuOptionItemViewDecorator.dividerHeight;
        }

        if (item.prevItemExists) {
            topOffset += MenuOptionItemViewDecorator.verticalOffset - bottomOffset;
        } else {
            topOffset += MenuOptionItemViewDecorator.verticalOffset;
        }

        if (!item.nextItemExists) {
            bottomOffset = MenuOptionItemViewDecorator.verticalOffset;
        }

        maxHeight += topOffset;
        maxHeight += bottomOffset;

        return maxHeight;
    }


    /**
     * Size of the user caption row. The width adds 35dp for the photo, the dropdown arrow's
     * measured width with its paddings plus 5dp, and the name's measured width. The height is the
     * tallest of 20dp, the arrow and the name. sourceSpace is added once to each non-zero
     * dimension. At density 2 with a 24px arrow, a 150px name and sourceSpace 40, the width is 70
     * + 34 + 150 + 40 = 294 and the height is max(40, 24, 30) + 40 = 80. Views not yet found are
     * skipped, so before inflation the result is (0, 0).
     */
    public static Point getCaptionNeededSize(BaseActivity activity, int sourceSpace) {

        int y = 0;
        Point p = new Point(0, 0);

        if (userPhoto != null) {

            p.x += FontController.getPixelsFromDP(35, activity);
            int hh = FontController.getPixelsFromDP(20, activity);

            if (hh > 0) y = hh;
        }
        if (userDropdownImg != null) {

            userDropdownImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            p.x += userDropdownImg.getMeasuredWidth() + userDropdownImg.getPaddingLeft() + userDropdownImg.getPaddingRight() + FontController.getPixelsFromDP(5, activity);

            int hh = userDropdownImg.getMeasuredHeight();
            if (hh > y) {
                y = hh;
            }

        }
        if (userName != null) {

            userName.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            p.x += userName.getMeasuredWidth();

            int hh = userName.getMeasuredHeight();
            if (hh > y) {
                y = hh;
            }

        }
        if (y > 0) y += sourceSpace;

        if (p.x > 0) {
            p.x += sourceSpace;
        }

        p.y = y;

        return p;
    }

    /**
     * True for any non-app element whose group_in_org_type, lower-cased and empty when missing, is
     * none of "отдел", "филиал" or "склад", so an element without that tag counts. Null gives
     * false.
     */
    public static boolean isElementCommunity(Element el) {

        if (el == null) return false;

        if (Element.isElementApp(el)) return false;

        String inOrgType = el.getTagValueFromContent("group_in_org_type", "").toLowerCase();

        return !(inOrgType.equals("отдел") || inOrgType.equals("филиал") || inOrgType.equals("склад"));

    }

    /**
     * Applies the same type exclusion as isElementCommunity, but also rejects deleted elements and
     * those whose is_legacy tag reads "true" in any case. It does not reject app elements, so the
     * root element added to the outer-community list can pass.
     */
    public static boolean canShowElementInCommunityMenu(Element el) {

        if (el == null) return false;

        if (el.isDeleted()) return false;

        String isLegacyStr = el.getTagValueFromContent("is_legacy", "").toLowerCase();
        if (isLegacyStr.equals("true")) return false;

        String inOrgType = el.getTagValueFromContent("group_in_org_type", "").toLowerCase();

        return !(inOrgType.equals("отдел") || inOrgType.equals("филиал") || inOrgType.equals("склад"));

    }

    /**
     * Copies the set into a new list sorted by view name, because HashSet iteration order is
     * unspecified and would not give a stable row order; null or empty input gives an empty list.
     */
    public static ArrayList<TreeElement> getSortedTreeElements(HashSet<TreeElement> list) {

        ArrayList<TreeElement> treeElements = new ArrayList<>();

        if (list == null || list.size() == 0) return treeElements;

        treeElements.addAll(list);

        Collections.sort(treeElements, new TreeElementsComparator());

        return treeElements;

    }

    /**
     * Turns a catalog tree node into a row, recursing into its children. A node without any child
     * that holds its own element becomes one info row tagged main_menu_element_info_<element>.
     * Otherwise the node becomes a group row tagged main_menu_group_for_element_<element>. Its
     * drop-down starts with the element itself as an info row, followed by its sorted children.
     * With the counter at 10, node A with leaf children B and C gives A=10, A's own row 11, B=12
     * and C=13; all four ids get tags and 10 joins menuItemsExpandable. A null node, or one
     * without its own element, gives null.
     */
    public static MainMenuItemClass getMenuItemFromTreeElement(TreeElement el) {

        if (el == null || el.getOwnElement() == null) return null;

        boolean elHasChildren = el.getChildCount() != 0;
        Element ownElement = el.getOwnElement();
        boolean foundVisible = false;

        // The id is captured before anything increments the counter. The tag registered at the end
        // therefore lands on this row's own id, even after the self-row and the children have used
        // further ids.
        long thisMainMenuItemID = mainMenuItemId;
        MainMenuItemClass menuItem = null;
        String tag;
        boolean expandable = false;

        if (elHasChildren) {
            // Stops at the first child that carries its own element. The recursion would drop
            // children without one anyway, so a node whose children all lack elements is treated
            // as a leaf.
            Iterator<TreeElement> tetIterator = el.getChildren().iterator();

            while (tetIterator.hasNext()) {

                TreeElement tet = tetIterator.next();
                if (tet != null && tet.getOwnElement() != null) {

                    foundVisible = true;
                    break;

                }

            }

        }


        if (!elHasChildren || !foundVisible) {

            tag = String.format("main_menu_element_info_%s", ownElement.getAsString());
            menuItem = getMenuItem(ownElement.getViewName(), getResName(""), tag, false, true, true, false, mainMenuItemId, ownElement);
            mainMenuItemId++;

        } else {

            tag = String.format("main_menu_group_for_element_%s", ownElement.getAsString());
            menuItem = getMenuItem(ownElement.getViewName(), getResName(""), tag, false, true, true, false, mainMenuItemId, ownElement);
            mainMenuItemId++;

            //сам элемент в выпадающем списке, как отдельная строка
            ArrayList<MainMenuItemClass> locDD = new ArrayList<MainMenuItemClass>();

            String ownTag = String.format("main_menu_element_info_%s", ownElement.getAsString());

            MainMenuItemClass ownEl = getMenuItem(ownElement.getViewName(), getResName(""), ownTag, false, true, true, false, mainMenuItemId, ownElement);
            menuItemsTags.put(mainMenuItemId, ownTag
            );
            mainMenuItemId++;
            locDD.add(ownEl);

            ArrayList<TreeElement> treeElements = getSortedTreeElements(el.getChildren());

            for (int i = 0; i < treeElements.size(); i++) {

                MainMenuItemClass castItem = getMenuItemFromTreeElement(treeElements.get(i));

                if (castItem != null) locDD.add(castItem);
            }

            // The self-row is always added first, so in this branch the list is never empty and
            // the row is always made expandable.
            expandable = locDD.size() > 0;
            if (expandable) {

                menuItem.setDropDownListItems(locDD);
                menuItem.canCollapseList = true;
                menuItem.canExpandList = true;
            }


        }

        menuItemsTags.put(thisMainMenuItemID, tag);

        if (expandable) {

            menuItemsExpandable.add(thisMainMenuItemID);
        }

        return menuItem;
    }

    /**
     * Sorts a copy of the elements by view name, putting nulls last and then skipping them, and
     * makes one info row per element; each row takes the next id and registers its tag. The
     * caller's list keeps its order. Because the ids are taken here, a parent row created
     * afterwards gets a higher id than its children.
     */
    public static ArrayList<MainMenuItemClass> getGroupItemsArray(ArrayList<Element> groups) {

        ArrayList<MainMenuItemClass> groupItems = new ArrayList<MainMenuItemClass>();

        if (groups != null && groups.size() > 0) {

            ArrayList<Element> subGroups = new ArrayList<Element>();

            subGroups.addAll(groups);

            Collections.sort(subGroups, new SubElementsComparator());

            for (int i = 0; i < subGroups.size(); i++) {

                Element el = subGroups.get(i);
                if (el != null) {

                    groupItems.add(MainMenuActivity.getMenuItem(el.getViewName(), MainMenuActivity.getResName(""),
                            "main_menu_element_info_" + el.getAsString(), false, true, true, false, mainMenuItemId, el));

                    menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + el.getAsString());
                    mainMenuItemId++;

                }
            }
        }

        return groupItems;
    }

    /**
     * Rebuilds the whole menu model from nothing; lists and maps are emptied and the id counter is
     * reset, so ids from an earlier build no longer match any item. Rows come in a fixed order:
     * three attention and notification rows, a middle section chosen by the MarketAppInfo app
     * kind, the page group built around currentTag, then settings and search. At the end the
     * adapter list is refilled and, in the scroll variant, every row view is recreated.
     */
    public static void reloadAllMenuItems(BaseActivity activity, String currentTag, boolean clearViews) {

        menuItems.clear();
        totalItems.clear();
        menuItemsTags.clear();
        menuItemsExpandable.clear();
        menuItemsExpandOnly.clear();

        mainMenuItemId = 0L;

        // Each row follows the same three steps: create it with the current id, register its tag
        // under that same id, then increment. Registering after the increment would file the tag
        // under the next row's id.
        MainMenuItemClass item = getMenuItem(StringEx.safeGetStringFromRes(activity, R.string.action_my_attention_on_name),
                getResName("vmg_main_menu_item_marks_inverted"), "my_attention_on", true, false, true, mainMenuItemId);
        menuItems.add(item);
        menuItemsTags.put(mainMenuItemId, "my_attention_on");
        mainMenuItemId++;


        item = getMenuItem(StringEx.safeGetStringFromRes(activity, R.string.action_all_attention_on_name),
                getResName("vmg_main_menu_item_marks_inverted"), "attention_on", false, true, true, mainMenuItemId);
        menuItems.add(item);
        menuItemsTags.put(mainMenuItemId, "attention_on");
        mainMenuItemId++;

        item = getMenuItem(StringEx.safeGetStringFromRes(activity, R.string.action_talvovan_notifications_name),
                getResName("vmg_main_menu_item_alert_inverted"), "talvovan_notifications", false, true, false, mainMenuItemId);
        menuItems.add(item);
        menuItemsTags.put(mainMenuItemId, "talvovan_notifications");
        mainMenuItemId++;


        // May be null. The branches that read per-user data check it and fall back to their
        // empty-state rows.
        User currentUser = NClient.currentUserElement();

        // First section kind: one header row for the inner or root element, then that element's
        // sub-sections split by type under up to three collapsible parents.
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp()) {

            Element headerOrg = null;
            if (MarketAppInfo.isRVSCenterOneOrg()) {

                headerOrg = InnerOrgElement.getInnerOrgElement();
            } else {
                headerOrg = RootAppElement.getRootAppElement();
            }

            if (headerOrg != null) {

                MainMenuItemClass item3 = getMenuItem(headerOrg.getViewName(), getResName("vmg_organization"), "main_menu_element_info_" + headerOrg.getAsString(), true, false, true, false,
                        mainMenuItemId, headerOrg);
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + headerOrg.getAsString());
                mainMenuItemId++;
                menuItems.add(item3);

                HashSet<Element> subGroups = new HashSet<>();

                // Both content tags are parsed into the same HashSet, so an element listed under
                // both of them appears only once.
                String tagContent = headerOrg.getTagValueFromContent("all_sections", null);

                if (tagContent != null) {

                    Container.ensureElementsFillFromStr(subGroups, tagContent, 4);
                }

                String allSubGroups = headerOrg.getTagValueFromContent("talvovan_subgroups", null);
                if (allSubGroups != null) {
                    Container.ensureElementsFillFromStr(subGroups, allSubGroups, 4);
                }


                if (subGroups.size() > 0) {


                    // Sub-sections are sorted into three lists by group_in_org_type. App elements
                    // and every other type, "склад" included, get no row.
                    ArrayList<Element> subGroupsAL = new ArrayList<>(subGroups);

                    ArrayList<Element> onlyDepartments = new ArrayList<Element>();
                    ArrayList<Element> onlyBranches = new ArrayList<Element>();
                    ArrayList<Element> onlyGroups = new ArrayList<Element>();

                    for (int i = 0; i < subGroupsAL.size(); i++) {

                        Element el = subGroupsAL.get(i);

                        if (el == null) continue;
                        if (Element.isElementApp(el)) continue;


                        String subGroupElType = el.getTagValueFromContent("group_in_org_type", "").toLowerCase();

                        if (subGroupElType.equals("отдел")) {

                            onlyDepartments.add(el);
                        } else if (subGroupElType.equals("филиал")) {

                            onlyBranches.add(el);
                        } else if (subGroupElType.equals("группа")) {

                            onlyGroups.add(el);
                        }

                    }


                    // getGroupItemsArray assigns the children's ids before the parent row takes
                    // the next one. With the header at 3 and three elements in the first list, the
                    // children get 4, 5 and 6 and their parent gets 7. An empty list adds no
                    // parent.
                    ArrayList<MainMenuItemClass> departmentItems = getGroupItemsArray(onlyDepartments);
                    if (departmentItems.size() > 0) {
                        MainMenuItemClass departmentsEl = getMenuItem("Отделы", getResName("vmg_community"), "main_menu_departments", false, true, false, false, mainMenuItemId);
                        menuItemsTags.put(mainMenuItemId, "main_menu_departments");
                        menuItemsExpandable.add(mainMenuItemId);
                        mainMenuItemId++;
                        departmentsEl.setDropDownListItems(departmentItems);
                        departmentsEl.canCollapseList = true;
                        departmentsEl.canExpandList = true;
                        menuItems.add(departmentsEl);
                        totalItems.addAll(departmentItems);
                    }

                    ArrayList<MainMenuItemClass> branchItems = getGroupItemsArray(onlyBranches);
                    if (branchItems.size() > 0) {
                        MainMenuItemClass branchesEl = getMenuItem("Филиалы", getResName("vmg_community"), "main_menu_branchoffices", false, true, false, false, mainMenuItemId);
                        menuItemsTags.put(mainMenuItemId, "main_menu_branchoffices");
                        menuItemsExpandable.add(mainMenuItemId);
                        mainMenuItemId++;
                        branchesEl.setDropDownListItems(branchItems);
                        branchesEl.canCollapseList = true;
                        branchesEl.canExpandList = true;
                        menuItems.add(branchesEl);
                        totalItems.addAll(branchItems);
                    }

                    ArrayList<MainMenuItemClass> groupItems = getGroupItemsArray(onlyGroups);
                    if (groupItems.size() > 0) {
                        MainMenuItemClass groupsEl = getMenuItem("Группы", getResName("vmg_community"), "main_menu_groups", false, true, false, false, mainMenuItemId);
                        menuItemsTags.put(mainMenuItemId, "main_menu_groups");
                        menuItemsExpandable.add(mainMenuItemId);
                        mainMenuItemId++;
                        groupsEl.setDropDownListItems(groupItems);
                        groupsEl.canCollapseList = true;
                        groupsEl.canExpandList = true;
                        menuItems.add(groupsEl);
                        totalItems.addAll(groupItems);
                    }

                }
            }

        } else if (MarketAppInfo.isInnerComApp()) {

            // Inner-community kind: the root element as the header, then only sub-groups of type
            // "группа", placed under one parent when there is at least one.
            Element headerOrg = RootAppElement.getRootAppElement();

            if (headerOrg != null) {

                MainMenuItemClass ownEl = getMenuItem(headerOrg.getViewName(), getResName("vmg_community"), "main_menu_element_info_" + headerOrg.getAsString(), true, false, true, false,
                        mainMenuItemId, headerOrg);
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + headerOrg.getAsString());
                mainMenuItemId++;


                menuItems.add(ownEl);

                HashSet<Element> subGroups = new HashSet<Element>();
                String allSubGroups = headerOrg.getTagValueFromContent("talvovan_subgroups", null);
                if (allSubGroups != null) {
                    Container.ensureElementsFillFromStr(subGroups, allSubGroups, 4);
                }
                if (subGroups.size() > 0) {
                    ArrayList<Element> subGroupsAL = new ArrayList<Element>(subGroups);


                    ArrayList<Element> onlyGroups = new ArrayList<Element>();

                    for (int i = 0; i < subGroupsAL.size(); i++) {

                        Element el = subGroupsAL.get(i);

                        if (el == null) continue;
                        if (Element.isElementApp(el)) continue;

                        String subGroupElType = el.getTagValueFromContent("group_in_org_type", "").toLowerCase();
                        if (!subGroupElType.equals("группа")) continue;

                        onlyGroups.add(el);

                    }

                    ArrayList<MainMenuItemClass> groupItems = getGroupItemsArray(onlyGroups);

                    if (groupItems.size() > 0) {

                        MainMenuItemClass groupsEl = getMenuItem("Группы", getResName("vmg_community"), "main_menu_groups", false, true, false, false, mainMenuItemId);
                        menuItemsTags.put(mainMenuItemId, "main_menu_groups");
                        menuItemsExpandable.add(mainMenuItemId);
                        mainMenuItemId++;
                        groupsEl.setDropDownListItems(groupItems);
                        groupsEl.canCollapseList = true;
                        groupsEl.canExpandList = true;

                        menuItems.add(groupsEl);

                        totalItems.addAll(groupItems);

                    }

                }
            }

        } else if (MarketAppInfo.isOuterOrgApp() || MarketAppInfo.isOuterComApp()) {

            // Both outer kinds share this branch. For the organisation kind, the root element
            // heads the organisation list, followed by the user's sub-groups plus the main
            // organisation, minus the root. For the community kind, the user's main organisation
            // heads the list, followed by the sub-groups minus that organisation.
            boolean isOuterOrgApp = MarketAppInfo.isOuterOrgApp();

            Element rootAppElement = RootAppElement.getRootAppElement();
            ArrayList<Element> myOrgs = new ArrayList<Element>();
            ArrayList<Element> myCommunities = new ArrayList<Element>();

            Element headerOrg = null;

            if (isOuterOrgApp) {

                if (currentUser != null && User.usersSubgroups != null) {

                    HashSet<Element> usersOrgs = User.usersSubgroups.get(currentUser);
                    if (usersOrgs != null) {

                        Element mainOrgEl = currentUser.getMainOrg();
                        if (mainOrgEl != null) usersOrgs.add(mainOrgEl);

                        if (rootAppElement != null) usersOrgs.remove(rootAppElement);

                        myOrgs.addAll(usersOrgs);

                    }

                }

                headerOrg = rootAppElement;

            } else if (currentUser != null) {

                headerOrg = currentUser.getMainOrg();

                if (User.usersSubgroups != null) {

                    HashSet<Element> sg = User.usersSubgroups.get(currentUser);

                    if (sg != null) {

                        if (headerOrg != null) {
                            sg.remove(headerOrg);
                        }

                        myOrgs.addAll(sg);

                    }

                }

            }

            // Community candidates are copied from the user's standard sections. Only when there
            // are some are the main community (both kinds) and the root element (community kind
            // only) added.
            if (isOuterOrgApp) {

                if (currentUser != null) {

                    Element mainCommunity = currentUser.getMainCommunity();

                    if (User.usersStandardSections != null) {

                        HashSet<Element> userStandartSections = User.usersStandardSections.get(currentUser);
                        if (userStandartSections != null) {
                            HashSet<Element> myCommunitiesSet = new HashSet<>(userStandartSections);


                            if (myCommunitiesSet.size() > 0) {

                                if (mainCommunity != null) myCommunitiesSet.add(mainCommunity);

                                myCommunities.addAll(myCommunitiesSet);
                            }

                        }
                    }
                }
            } else {

                if (currentUser != null) {

                    Element mainCommunity = currentUser.getMainCommunity();

                    if (User.usersStandardSections != null) {

                        HashSet<Element> userStandartSections = User.usersStandardSections.get(currentUser);
                        if (userStandartSections != null) {
                            HashSet<Element> myCommunitiesSet = new HashSet<>(userStandartSections);


                            if (myCommunitiesSet.size() > 0) {

                                if (mainCommunity != null) myCommunitiesSet.add(mainCommunity);

                                if (rootAppElement != null) myCommunitiesSet.add(rootAppElement);

                                myCommunities.addAll(myCommunitiesSet);
                            }

                        }
                    }
                }


            }
            // Candidates that fail canShowElementInCommunityMenu (deleted, legacy, or one of the
            // excluded types) are removed before the trees are built.
            if (myCommunities.size() > 0) {

                for (Iterator<Element> iterator = myCommunities.iterator(); iterator.hasNext(); ) {

                    Element currentElement = iterator.next();

                    if (!MainMenuActivity.canShowElementInCommunityMenu(currentElement)) {
                        iterator.remove();
                    }
                }

            }

            // Unlike the first branch, the parent takes its id before its children, so here the
            // children get higher ids than the parent.
            MainMenuItemClass organizationsEl = getMenuItem("Мои организации", getResName("vmg_organization"), "main_menu_orgs", true, false, true, false, mainMenuItemId);
            menuItemsTags.put(mainMenuItemId, "main_menu_orgs");
            menuItemsExpandable.add(mainMenuItemId);
            mainMenuItemId++;


            ArrayList<MainMenuItemClass> orgsItems = new ArrayList<MainMenuItemClass>();

            int usersOrgsCount = 0;

            if (headerOrg != null) {

                orgsItems.add(getMenuItem(headerOrg.getViewName(), getResName(""), "main_menu_element_info_" + headerOrg.getAsString(), false, true, true, false,
                        mainMenuItemId, headerOrg));
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + headerOrg.getAsString());
                mainMenuItemId++;
                usersOrgsCount = 1;
            }

            if (myOrgs.size() > 0) {


                Collections.sort(myOrgs, new SubElementsComparator());

                for (int i = 0; i < myOrgs.size(); i++) {

                    Element orgEl = myOrgs.get(i);

                    if (orgEl != null) {

                        orgsItems.add(getMenuItem(orgEl.getViewName(), getResName(""), "main_menu_element_info_" + orgEl.getAsString(), false, true, true, false, mainMenuItemId, orgEl));
                        menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + orgEl.getAsString());
                        mainMenuItemId++;
                        usersOrgsCount++;
                    }
                }
            }

            // With no organisation at all, an empty-state row keeps the list from holding only the
            // add action. Its tag is shared by every empty-state row, so taps on any of them
            // resolve to the same tag.
            if (usersOrgsCount == 0) {
                orgsItems.add(getMenuItem("Нет организаций", getResName(""), "main_menu_element_info_noel", false, true, true, false, mainMenuItemId));
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_noel");
                mainMenuItemId++;
            }

            // The add row always closes the list, after the organisation rows and any empty-state
            // row.
            orgsItems.add(getMenuItem("Добавить организацию", getResName("vmg_plus_white"), "main_menu_orgs_add_org", true, false, true, false, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_orgs_add_org");
            mainMenuItemId++;

            organizationsEl.setDropDownListItems(orgsItems);
            organizationsEl.canCollapseList = true;
            organizationsEl.canExpandList = true;
            menuItems.add(organizationsEl);
            totalItems.addAll(orgsItems);

            MainMenuItemClass communitiesItem = getMenuItem("Мои сообщества", getResName("vmg_community"), "main_menu_communities", false, true, false, false, mainMenuItemId);
            menuItemsTags.put(mainMenuItemId, "main_menu_communities");
            menuItemsExpandable.add(mainMenuItemId);
            mainMenuItemId++;

            ArrayList<MainMenuItemClass> myCommunitiesItems = new ArrayList<MainMenuItemClass>();
            int countCommunities = 0;

            // Communities are grouped into catalog trees first, so a community with child elements
            // becomes one expandable row instead of several flat rows.
            if (myCommunities.size() > 0) {

                ArrayList<TreeElement> treeElements = getSortedTreeElements(TreeElement.getTreeElements(myCommunities));


                for (int i = 0; i < treeElements.size(); i++) {

                    TreeElement te = treeElements.get(i);

                    MainMenuItemClass castItem = getMenuItemFromTreeElement(te);

                    if (castItem != null) {

                        myCommunitiesItems.add(castItem);
                        countCommunities++;
                    }

                }

            }

            if (countCommunities == 0) {
                myCommunitiesItems.add(getMenuItem("Нет сообществ", getResName(""), "main_menu_element_info_noel", false, true, true, false, mainMenuItemId));
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_noel");
                mainMenuItemId++;
            }

            myCommunitiesItems.add(getMenuItem("Добавить сообщество", getResName("vmg_plus_white"), "main_menu_communities_add_community", true, false, true, false, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_communities_add_community");
            mainMenuItemId++;

            communitiesItem.setDropDownListItems(myCommunitiesItems);
            communitiesItem.canCollapseList = true;
            communitiesItem.canExpandList = true;
            menuItems.add(communitiesItem);
            totalItems.addAll(myCommunitiesItems);

        } else if (MarketAppInfo.isTalvovanApp()) {

            // This kind lists the main organisation first, then the remaining sub-groups sorted by
            // name. For communities, it lists the main community first when it can be shown, then
            // the other standard sections as sorted trees. Each list gets an empty-state row when
            // empty and ends with an add row.
            MainMenuItemClass organizationsEl = getMenuItem("Организации", getResName("vmg_organization"), "main_menu_orgs", true, false, true, false, mainMenuItemId);
            menuItemsTags.put(mainMenuItemId, "main_menu_orgs");
            menuItemsExpandable.add(mainMenuItemId);
            mainMenuItemId++;

            ArrayList<MainMenuItemClass> orgsItems = new ArrayList<MainMenuItemClass>();
            int usersOrgsCount = 0;

            if (currentUser != null) {

                Element mainOrg = currentUser.getMainOrg();

                if (mainOrg != null) {

                    orgsItems.add(getMenuItem(mainOrg.getViewName(), getResName(""), "main_menu_element_info_" + mainOrg.getAsString(), false, true, true, false,
                            mainMenuItemId, mainOrg));
                    menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + mainOrg.getAsString());
                    mainMenuItemId++;
                    usersOrgsCount = 1;
                }

                if (User.usersSubgroups != null) {

                    HashSet<Element> sg = User.usersSubgroups.get(currentUser);

                    if (sg != null && sg.size() > 0) {

                        if (mainOrg != null) sg.remove(mainOrg);

                        ArrayList<Element> myOrgs = new ArrayList<Element>();
                        myOrgs.addAll(sg);

                        Collections.sort(myOrgs, new SubElementsComparator());

                        for (int i = 0; i < myOrgs.size(); i++) {

                            Element orgEl = myOrgs.get(i);

                            if (orgEl != null) {

                                orgsItems.add(getMenuItem(orgEl.getViewName(), getResName(""), "main_menu_element_info_" + orgEl.getAsString(), false, true, true, false, mainMenuItemId, orgEl));
                                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + orgEl.getAsString());
                                mainMenuItemId++;
                                usersOrgsCount++;
                            }
                        }
                    }
                }
            }

            if (usersOrgsCount == 0) {
                orgsItems.add(getMenuItem("Нет организаций", getResName(""), "main_menu_element_info_noel", false, true, true, false, mainMenuItemId));
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_noel");
                mainMenuItemId++;
            }

            orgsItems.add(getMenuItem("Добавить организацию", getResName("vmg_plus_white"), "main_menu_orgs_add_org", true, false, true, false, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_orgs_add_org");
            mainMenuItemId++;

            organizationsEl.setDropDownListItems(orgsItems);
            organizationsEl.canCollapseList = true;
            organizationsEl.canExpandList = true;
            menuItems.add(organizationsEl);
            totalItems.addAll(orgsItems);


            MainMenuItemClass communitiesItem = getMenuItem("Сообщества", getResName("vmg_community"), "main_menu_communities", false, true, false, false, mainMenuItemId);
            menuItemsTags.put(mainMenuItemId, "main_menu_communities");
            menuItemsExpandable.add(mainMenuItemId);
            mainMenuItemId++;

            int constCommunitiesCount = 0;

            ArrayList<MainMenuItemClass> allSubElements = new ArrayList<MainMenuItemClass>();

            if (currentUser != null) {

                Element mainCommunity = currentUser.getMainCommunity();

                if (mainCommunity != null && canShowElementInCommunityMenu(mainCommunity)) {


                    MainMenuItemClass principalCommunityEl = getMenuItem(mainCommunity.getViewName(), getResName(""), "main_menu_element_info_" + mainCommunity.getAsString(), false, true, true, false,
                            mainMenuItemId, mainCommunity);
                    menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + mainCommunity.getAsString());
                    mainMenuItemId++;

                    allSubElements.add(principalCommunityEl);
                    constCommunitiesCount++;

                }

                if (User.usersStandardSections != null) {

                    HashSet<Element> userStandartSections = User.usersStandardSections.get(currentUser);

                    if (userStandartSections != null) {

                        HashSet<Element> myCommunitiesSet = new HashSet<>(userStandartSections);

                        if (myCommunitiesSet.size() > 0) {

                            // The main community is removed from the copy so it does not appear a
                            // second time after being added above as the first row.
                            if (mainCommunity != null) myCommunitiesSet.remove(mainCommunity);

                            for (Iterator<Element> iterator = myCommunitiesSet.iterator(); iterator.hasNext(); ) {

                                Element currentElement = iterator.next();

                                if (!MainMenuActivity.canShowElementInCommunityMenu(currentElement)) {
                                    iterator.remove();
                                }
                            }

                            ArrayList<TreeElement> treeElements = getSortedTreeElements(TreeElement.getTreeElements(myCommunitiesSet));


                            for (int i = 0; i < treeElements.size(); i++) {

                                TreeElement te = treeElements.get(i);

                                MainMenuItemClass castItem = getMenuItemFromTreeElement(te);

                                if (castItem != null) {

                                    allSubElements.add(castItem);
                                    constCommunitiesCount++;
                                }

                            }
                        }
                    }
                }
            }

            if (constCommunitiesCount == 0) {
                allSubElements.add(getMenuItem("Нет сообществ", getResName(""), "main_menu_element_info_noel", false, true, true, false, mainMenuItemId));
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_noel");
                mainMenuItemId++;

            }

            allSubElements.add(getMenuItem("Добавить сообщество", getResName("vmg_plus_white"), "main_menu_communities_add_community", true, false, true, false, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_communities_add_community");
            mainMenuItemId++;

            communitiesItem.setDropDownListItems(allSubElements);
            communitiesItem.canCollapseList = true;
            communitiesItem.canExpandList = true;
            menuItems.add(communitiesItem);
            totalItems.addAll(allSubElements);

        } else {

            // Remaining app kinds: an optional header row for the inner organisation or default
            // application, then one "Группы" parent listing the user's groups sorted by name. The
            // parent's two flag arguments flip depending on whether the header row was added.
            Element innerOrg = null;

            if (MarketAppInfo.isRVSCenterOneOrg()) {
                innerOrg = InnerOrgElement.getInnerOrgElement();
            } else {
                innerOrg = MarketAppInfo.getDefaultApplication();
            }

            boolean headerAdded = false;

            if (innerOrg != null) {

                item = getMenuItem(innerOrg.getViewName(), getResName("vmg_organization"), "main_menu_element_info_" + innerOrg.getAsString(), true, false, true, false, mainMenuItemId, innerOrg);
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + innerOrg.getAsString());
                mainMenuItemId++;
                menuItems.add(item);
                headerAdded = true;
            }

            MainMenuItemClass groupsEl = getMenuItem("Группы", getResName("vmg_community"), "main_menu_groups", !headerAdded, headerAdded, false, false, mainMenuItemId);
            menuItemsTags.put(mainMenuItemId, "main_menu_groups");
            menuItemsExpandable.add(mainMenuItemId);
            mainMenuItemId++;

            ArrayList<MainMenuItemClass> groupItems = new ArrayList<MainMenuItemClass>();

            int groupsCount = 0;

            if (currentUser != null) {

                HashSet<Element> groups = new HashSet<Element>();

                // The app kind decides which per-user map supplies the groups. A missing entry
                // leaves groups null, which leads to the empty-state row.
                if (!MarketAppInfo.isRVSCenterOneOrg() && !MarketAppInfo.isInnerOrgApp() && !MarketAppInfo.isInnerComApp()) {

                    if (User.usersStandardSections != null) {
                        groups = User.usersStandardSections.get(currentUser);
                    }
                } else if (User.usersInnerOrgSections != null) {
                    groups = User.usersInnerOrgSections.get(currentUser);
                }

                if (groups != null && groups.size() > 0) {

                    ArrayList<Element> sortedGroups = new ArrayList<Element>();

                    sortedGroups.addAll(groups);

                    Collections.sort(sortedGroups, new SubElementsComparator());

                    for (int i = 0; i < sortedGroups.size(); i++) {

                        Element groupEl = sortedGroups.get(i);

                        if (groupEl != null) {

                            groupItems.add(getMenuItem(groupEl.getViewName(), getResName(""), "main_menu_element_info_" + groupEl.getAsString(), false, true, true, false, mainMenuItemId, groupEl));
                            menuItemsTags.put(mainMenuItemId, "main_menu_element_info_" + groupEl.getAsString());
                            mainMenuItemId++;
                            groupsCount++;
                        }
                    }
                }
            }

            if (groupsCount == 0) {
                groupItems.add(getMenuItem("Нет групп", getResName(""), "main_menu_element_info_noel", false, true, true, false, mainMenuItemId));
                menuItemsTags.put(mainMenuItemId, "main_menu_element_info_noel");
                mainMenuItemId++;
            }

            groupItems.add(getMenuItem("Создать группу", getResName("vmg_plus_white"), "main_menu_communities_add_group", true, false, true, false, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_communities_add_group");
            mainMenuItemId++;

            groupsEl.setDropDownListItems(groupItems);
            groupsEl.canCollapseList = true;
            groupsEl.canExpandList = true;
            menuItems.add(groupsEl);
            totalItems.addAll(groupItems);
        }

        {
            // Page group: the home page (only when ContactsMainMenuActivity allows it), contacts,
            // messages, forums and services are built as drop-down rows. The row whose tag equals
            // currentTag gets a check mark and also supplies the parent row's caption, icon and
            // tag. With currentTag "main_menu_messages" and the home page shown, the parent shows
            // the messages caption while the alternative top item stays the home page. When no row
            // matches, the parent's caption and tag remain null.
            String contactsCaption = StringEx.safeGetStringFromRes(activity, R.string.action_contacts_name);
            String messagesCaption = StringEx.safeGetStringFromRes(activity, R.string.action_messages_history_name);
            String forumsCaption = StringEx.safeGetStringFromRes(activity, R.string.action_forums_name);
            String servicesCaption = StringEx.safeGetStringFromRes(activity, R.string.action_services_name);

            // заголовок группы - текущий выбранный пункт
            String secondHeaderTag = null;
            String secondHeaderHeader = null;
            String secondHeaderImage = null;

            // пункт, который показывается вместо заголовка при раскрытии группы
            String altTopItemCaption = null;
            String altTopItemImage = null;
            String altTopItemTag = null;
            boolean altTopItemChecked = false;

            ArrayList<MainMenuItemClass> locDD = new ArrayList<MainMenuItemClass>();

            boolean needSecondHeader = ContactsMainMenuActivity.canShowHomepage();
            if (needSecondHeader) {
                String homepageStr = ContactsMainMenuActivity.getHomepageCaption();
                String startPageImg = "vmg_main_menu_item_brandhome_inverted";

                boolean currentTagInserted1 = "main_menu_brandhome".equals(currentTag);

                locDD.add(getMenuItem(homepageStr, getResName(startPageImg), "main_menu_brandhome", true, false, true, currentTagInserted1, mainMenuItemId));
                menuItemsTags.put(mainMenuItemId, "main_menu_brandhome");
                mainMenuItemId++;
                if (currentTagInserted1) {
                    secondHeaderHeader = homepageStr;
                    secondHeaderImage = startPageImg;
                    secondHeaderTag = "main_menu_brandhome";
                }

                // The alternative top item is the first page row: the home page when it is shown,
                // otherwise contacts. The parent resolves to this item once its group is already
                // expanded.
                altTopItemCaption = homepageStr;
                altTopItemImage = startPageImg;
                altTopItemTag = "main_menu_brandhome";
                altTopItemChecked = currentTagInserted1;

            }


            boolean currentTagInserted1 = "main_menu_contacts".equals(currentTag);

            if (currentTagInserted1) {
                secondHeaderHeader = contactsCaption;
                secondHeaderImage = "vmg_main_menu_item_contact_inverted";
                secondHeaderTag = "main_menu_contacts";
            }
            if (!needSecondHeader) {
                altTopItemCaption = contactsCaption;
                altTopItemImage = "vmg_main_menu_item_contact_inverted";
                altTopItemTag = "main_menu_contacts";
                altTopItemChecked = currentTagInserted1;
            }

            locDD.add(getMenuItem(contactsCaption, getResName("vmg_main_menu_item_contact_inverted"), "main_menu_contacts", !needSecondHeader, needSecondHeader, true, currentTagInserted1, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_contacts");
            mainMenuItemId++;

            currentTagInserted1 = "main_menu_messages".equals(currentTag);
            if (currentTagInserted1) {
                secondHeaderHeader = messagesCaption;
                secondHeaderImage = "vmg_main_menu_item_messages_inverted";
                secondHeaderTag = "main_menu_messages";
            }
            locDD.add(getMenuItem(messagesCaption, getResName("vmg_main_menu_item_messages_inverted"), "main_menu_messages", false, true, true, currentTagInserted1, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_messages");
            mainMenuItemId++;

            currentTagInserted1 = "main_menu_forums".equals(currentTag);
            if (currentTagInserted1) {
                secondHeaderHeader = forumsCaption;
                secondHeaderImage = "vmg_main_menu_item_forums_inverted";
                secondHeaderTag = "main_menu_forums";
            }
            locDD.add(getMenuItem(forumsCaption, getResName("vmg_main_menu_item_forums_inverted"), "main_menu_forums", false, true, true, currentTagInserted1, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_forums");
            mainMenuItemId++;

            currentTagInserted1 = "main_menu_services".equals(currentTag);
            if (currentTagInserted1) {
                secondHeaderHeader = servicesCaption;
                secondHeaderImage = "vmg_main_menu_item_apps_inverted";
                secondHeaderTag = "main_menu_services";
            }
            locDD.add(getMenuItem(servicesCaption, getResName("vmg_main_menu_item_apps_inverted"), "main_menu_services", false, true, false, currentTagInserted1, mainMenuItemId));
            menuItemsTags.put(mainMenuItemId, "main_menu_services");
            mainMenuItemId++;

            // canCollapseList is false, so once the page group has expanded it offers no collapse
            // arrow. The parent is registered in menuItemsExpandOnly rather than
            // menuItemsExpandable, so a click expands it in place instead of opening a popup.
            MainMenuItemClass locItem = getMenuItem(secondHeaderHeader, getResName(secondHeaderImage), secondHeaderTag, true, false, false, true, mainMenuItemId);
            locItem.setDropDownListItems(locDD);
            locItem.canCollapseList = false;
            locItem.canExpandList = true;

            locItem.altTopItemCaption = altTopItemCaption;
            locItem.altTopItemResName = getResName(altTopItemImage);
            locItem.altTopItemTagForItem = altTopItemTag;
            locItem.altShowCheckMark = altTopItemChecked;

            menuItems.add(locItem);
            menuItemsTags.put(mainMenuItemId, secondHeaderTag);
            menuItemsExpandOnly.put(mainMenuItemId, altTopItemTag);
            mainMenuItemId++;
            totalItems.addAll(locDD);
        }

        item = getMenuItem(StringEx.safeGetStringFromRes(activity, R.string.action_application_settings), getResName("vmg_main_menu_item_settings_inverted"), "app_settings", true, false, false, mainMenuItemId);
        menuItems.add(item);
        menuItemsTags.put(mainMenuItemId, "app_settings");
        mainMenuItemId++;

        item = getMenuItem(StringEx.safeGetStringFromRes(activity, R.string.action_global_search_name), getResName("vmg_main_menu_item_search_inverted"), "global_search", true, false, false, mainMenuItemId);
        menuItems.add(item);
        menuItemsTags.put(mainMenuItemId, "global_search");
        mainMenuItemId++;

        // Top-level rows are appended after the drop-down rows, so getMenuItemByIdFromTotalItems
        // finds both kinds with one flat scan.
        totalItems.addAll(menuItems);


        // The list is refilled in place, so anything holding this list object sees the new rows;
        // the lock covers the replacement of its contents.
        synchronized (menuItemsForAdapter) {
            menuItemsForAdapter.clear();

            menuItemsForAdapter.addAll(menuItems);

        }
        // Only the scroll variant has this layout. Every row is recreated from the fresh model,
        // which also drops any group that was expanded inline.
        if (totalMainMenuItemsLayout != null) {
            totalMainMenuItemsLayout.removeAllViews();
            for (int i = 0; i < menuItemsForAdapter.size(); i++) {

                MainMenuItemClass theItem = menuItemsForAdapter.get(i);

                View theView = createViewForMainMenuItem(theItem, activity);
                totalMainMenuItemsLayout.addView(theView);
            }
        }

    }

    /**
     * Rebuilds the model, then returns the largest row width over totalItems, or 0 when there are
     * no rows. Rows nested deeper inside community trees are not measured.
     */
    public static int fillMenuItems(BaseActivity activity, String currentTag) {

        reloadAllMenuItems(activity, currentTag, false);

        int mmm = 0;
        for (int i = 0; i < totalItems.size(); i++) {

            MainMenuItemClass item = totalItems.get(i);

            int cc = getMenuItemWidth(item, activity);

            if (cc > mmm) {
                mmm = cc;
            }
        }

        return mmm;


    }


    /**
     * Maps a page tag to its fragment code and closes the activity variant with that result. The
     * home page, contacts, messages, forums and services get their "contacts_main_menu..." codes,
     * and tags outside the switch get "base_activity_" prefixed; for example, "app_settings" gives
     * "base_activity_app_settings". The organisations parent tag is ignored and leaves the menu
     * open. An empty tag closes it with an empty result.
     */
    private static void startActivityByCaption(String tag) {


        boolean found;

        found = (tag != null && tag.length() > 0);


        if (tag.equals("main_menu_orgs")) return;


        String itemTag = "";
        if (found) {


            int pos = -1;

            switch (tag) {
                case "main_menu_contacts":
                    pos = 1;
                    break;
                case "main_menu_messages":
                    pos = 2;
                    break;
                case "main_menu_forums":
                    pos = 3;
                    break;
                case "main_menu_brandhome":
                    pos = 0;
                    break;
                case "main_menu_services":
                    pos = 5;
                    break;
                case "main_menu_tasks":
                    pos = 4;
                    break;
            }

            if (pos == 0) {
                itemTag = "contacts_main_menustartpage_fragment_code";
            } else if (pos == 1) {
                itemTag = "contacts_main_menucontacts_fragment_code";
            } else if (pos == 2) {
                itemTag = "contacts_main_menumessages_history_fragment_code";
            } else if (pos == 3) {
                itemTag = "contacts_main_menuforums_fragment_code";
            } else if (pos == 4) {

            } else if (pos == 5) {
                itemTag = "contacts_main_menuservices_fragment_code";
            } else {
                itemTag = "base_activity_" + tag;
            }

        }
        closeMainMenu(itemTag);

    }

    /**
     * Reverse of that mapping, used to mark the current page: a fragment code without its prefix
     * becomes a menu tag. For example, "forums_fragment_code" gives "main_menu_forums", which
     * reloadAllMenuItems then check-marks and shows as the page group's parent. Unknown codes give
     * "" and null stays null.
     */
    public static String getStartTagFromTabByCode(String tag) {

        if (tag == null) return null;

        int pos = -1;
        switch (tag) {
            case "contacts_fragment_code":
                pos = 1;
                break;
            case "startpage_fragment_code":
                pos = 0;
                break;
            case "messages_history_fragment_code":
                pos = 2;
                break;
            case "forums_fragment_code":
                pos = 3;
                break;
            case "services_fragment_code":
                pos = 4;
                break;
        }


        String tagFound = "";

        if (pos == 0) {
            tagFound = "main_menu_brandhome";
        } else if (pos == 1) {
            tagFound = "main_menu_contacts";

        } else if (pos == 2) {
            tagFound = "main_menu_messages";

        } else if (pos == 3) {
            tagFound = "main_menu_forums";

        } else if (pos == 4) {

            tagFound = "main_menu_services";

        } else {
            tagFound = "";
        }

        return tagFound;
    }

    /**
     * Applies the same tag-to-fragment-code mapping as startActivityByCaption but returns the
     * result instead of acting on it. A null tag is returned unchanged. The organisations parent
     * tag gets no special case here and gives "base_activity_main_menu_orgs".
     */
    public static String invalidateCaption(String tag, BaseActivity activity) {

        String itemTag = tag;

        int pos = -1;

        if (tag != null) {
            switch (tag) {
                case "main_menu_contacts":
                    pos = 1;
                    break;
                case "main_menu_messages":
                    pos = 2;
                    break;
                case "main_menu_forums":
                    pos = 3;
                    break;
                case "main_menu_brandhome":
                    pos = 0;
                    break;
                case "main_menu_services":
                    pos = 5;
                    break;
                case "main_menu_tasks":
                    pos = 4;
                    break;
            }

            if (pos == 0) {
                itemTag = "contacts_main_menustartpage_fragment_code";
            } else if (pos == 1) {
                itemTag = "contacts_main_menucontacts_fragment_code";
            } else if (pos == 2) {
                itemTag = "contacts_main_menumessages_history_fragment_code";
            } else if (pos == 3) {
                itemTag = "contacts_main_menuforums_fragment_code";
            } else if (pos == 4) {

            } else if (pos == 5) {
                itemTag = "contacts_main_menuservices_fragment_code";
            } else {
                itemTag = "base_activity_" + tag;
            }
        }


        return itemTag;


    }


    /**
     * Activity variant: builds the header from the current user, fills the model with no current
     * page, sizes the header, binds the rows to an ExpandableListView and shows everything in a
     * dialog. Row clicks go to startActivityByCaption, which finishes this activity with the
     * chosen fragment code.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BaseActivity activity = this;

        // Stored before anything else so that closeMainMenu can finish this activity from the
        // click and cancel paths.
        instance = this;

        setTitle("");

        // The dim is configured on this activity's own window before the dialog is shown over it.
        getWindow().getAttributes().dimAmount = getDefDimAmount();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        LayoutInflater inflater = getOwnLayoutInflater(activity);

        mainView = inflater.inflate(R.layout.activity_main_menu, null);

        totalHeaderLayout = mainView.findViewById(R.id.activityMainMenuHeader);

        User user = NClient.currentUserElement();

        userDropdownImg = (ImageView) mainView.findViewById(R.id.activityMainMenuDropDown);
        userPhoto = (ImageView) mainView.findViewById(R.id.activityMainMenuUserImage);

        userPhoto.setImageDrawable(user.getAvatarDrawable(null, false, true).drawable);

        userName = (TextView) mainView.findViewById(R.id.activityMainMenuUserName);
        FontController.setFontToChild(userName, activity);
        FontController.setTextSizeToViewLarge(userName);
        userName.setTextColor(Color.parseColor(MAIN_MENU_TEXT_COLOR));
        userName.setText(user.getViewName());
        userName.setIncludeFontPadding(false);

        // This variant always uses the "app_about" drawable rather than getHeaderDrawable. It is
        // cast to BitmapDrawable because invalidateImageHeader reads the bitmap's size.
        headerDrawable = ((BitmapDrawable) ResImages.getDrawable("drawable", "app_about"));

        OldCompat.setBackground(totalHeaderLayout, headerDrawable);


        int offsetCent = FontController.getPixelsFromDP(20, activity);
        // Items are measured before the caption row, so maxNeedWidth ends as the larger of the
        // two; only then is the header scaled, since invalidateImageHeader caps its width with
        // that value. This variant spaces the caption row by 20dp, while the scroll variant and
        // recalculateNeededSizes use 25dp.
        maxNeedWidth = fillMenuItems(activity, "");

        Point p = getCaptionNeededSize(activity, offsetCent);
        int zz = p.x;

        bottomHeaderOffset = p.y;

        if (zz > maxNeedWidth) {
            maxNeedWidth = zz;
        }

        invalidateImageHeader(activity);

        menuAdapter = new MainMenuExpandableListAdapter(this, menuItemsForAdapter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The clicked view's tag is turned into a string and passed as the item tag to
                // startActivityByCaption.
                if (v != null) startActivityByCaption(v.getTag().toString());


            }
        }, null, null, null);


        itemsListView = mainView.findViewById(R.id.activityMainMenuItems);

        itemsListView.setGroupIndicator(null);
        itemsListView
                .setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        itemsListView.setDividerHeight(0);
        itemsListView.setScrollbarFadingEnabled(false);
        itemsListView.setAdapter(menuAdapter);

        // The dialog is pinned at (0, 0) from the top-left and is cancelled by a touch outside it.
        // Cancelling calls this activity's onCancel, which closes with an empty result.
        dlg = DialogUtils.createDialog(activity, R.style.MenuDialogTheme, mainView);
        dlg.setCanceledOnTouchOutside(true);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dlg.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.x = 0;
        wlp.y = 0;
        window.setAttributes(wlp);
        dlg.setOnCancelListener(this);
        dlg.show();

    }

    /**
     * The available screen size can change with the configuration, so the header is rescaled
     * against the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        invalidateImageHeader(this);


    }

    /**
     * Scales the header to fit within 90% of the available width (also capped by maxNeedWidth once
     * measured) and 50% of the available height. It keeps the picture's aspect ratio and never
     * enlarges it. A 1280x600 picture on a 1080x1920 screen with maxNeedWidth 700 becomes 700x328.
     * When shown, the brand logo is fitted into two thirds of the header width and into four
     * fifths of its height minus bottomHeaderOffset. A null header layout, drawable or activity
     * only logs an error.
     */
    public static void invalidateImageHeader(BaseActivity activity) {

        if (totalHeaderLayout == null || headerDrawable == null || activity == null) {
            RVSLog.logError("MMAIIH", "!!! hl|hd|a is null");
            return;
        }

        Point p = activity.getAvailableScreenSize();
        float x = p.x;
        float y = p.y;


        RVSLog.logInfo("MMAIIH", String.format("display x=%s y=%s", String.valueOf(x), String.valueOf(y)));

        float xPic = headerDrawable.getBitmap().getWidth();
        float yPic = headerDrawable.getBitmap().getHeight();

        RVSLog.logInfo("MMAIIH", String.format("pic x=%s y=%s", String.valueOf(xPic), String.valueOf(yPic)));


        float maxx = (int) (x * 0.90F);


        if (maxNeedWidth > 0) {
            maxx = Math.min(maxx, maxNeedWidth);
        }


        float maxy = (int) (y * 0.5F);


        RVSLog.logInfo("MMAIIH", String.format("max x=%s y=%s", String.valueOf(maxx), String.valueOf(maxy)));


        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) totalHeaderLayout.getLayoutParams();

        float lx = xPic;
        float ly = yPic;

        // Width is fitted first; height is then checked against the already narrowed size, so a
        // picture too large in both directions ends up within both limits.
        if (xPic > maxx) {
            //уменьшаем, сохраняя пропорции
            ly = maxx * yPic / xPic;
            lx = maxx;
        }

        if (ly > maxy) {

            //уменьшаем, сохраняя пропорции
            lx = maxy * lx / ly;
            ly = maxy;
        }

        layoutParams.width = (int) lx;
        layoutParams.height = (int) ly;

        if (brandLogoDrawable != null && brandIconLogoImg != null && brandIconLogoImg.getVisibility() == View.VISIBLE) {

            float xx = brandLogoDrawable.getBitmap().getWidth();
            float yy = brandLogoDrawable.getBitmap().getHeight();

            RVS.logForDevelopment("BRAND", String.format("orig w=%f h=%f", xx, yy));

            float maxlx = 2F * lx / 3F;
            float maxly = 4F * ly / 5F - bottomHeaderOffset;

            // Example: a 328px header with a 300px caption row gives 262 − 300 < 0, so the logo is
            // allowed 0.3 × 328 ≈ 98 px of height instead.
            if (maxly <= 0) {
                //защита от переполнения

                maxly = 0.3F * ly;
            }

            if (xx > maxlx) {
                //уменьшаем, сохраняя пропорции
                yy = maxlx * yy / xx;
                xx = maxlx;
            }

            if (yy > maxly) {

                //уменьшаем, сохраняя пропорции
                xx = maxly * xx / yy;
                yy = maxly;
            }

            RVS.logForDevelopment("BRAND", String.format("final w=%f h=%f", xx, yy));

            ResImages.setSizeToImg(brandIconLogoImg, (int) yy, (int) xx);

        }

        totalHeaderLayout.setLayoutParams(layoutParams);

        // The final header width becomes the width of every popup opened by doOnMainMenuItemClick.
        actualWidth = layoutParams.width;


    }

    /**
     * Returns the given view's on-screen top, or 0 for null. doOnMainMenuItemClick subtracts it
     * from screen coordinates so that popup positions are measured from the menu's top.
     */
    public static int getStatusBarHeight(View viewForCheck) {
        if (viewForCheck == null) return 0;

        int[] location = new int[2];

        viewForCheck.getLocationOnScreen(location);


        return location[1];
    }


    /**
     * Header background. For one-organisation and root-element apps with a header element, the
     * element's largest avatar (read from its stored content and loaded through ImageLoader) is
     * used, or a per-kind fallback icon when no bitmap comes back. That image goes to
     * ResImages.scaleDrawable together with a 1280x600 bitmap filled with colorPrimary. Every
     * other case loads a plain drawable, the branded one when the app is branded.
     */
    public static BitmapDrawable getHeaderDrawable() {

        boolean hasSpecificImage = (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isAppWithRootElement());

        String headerResName = MarketAppInfo.isAppBranded() ? "talvovan_about_branded" : "app_about";

        BitmapDrawable theDrawable = null;

        Element headerOrg = null;
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isAppWithRootElement()) {

            if (MarketAppInfo.isRVSCenterOneOrg()) {

                headerOrg = InnerOrgElement.getInnerOrgElement();
            } else {

                headerOrg = RootAppElement.getRootAppElement();

            }

        }


        if (hasSpecificImage && headerOrg != null) {

            ElementInfoAvatarDrawableValidator.minMaxAvatarUrls avatarUrls = ElementInfoAvatarDrawableValidator.getMinMaxAvatarUrlsFromElementContent(
                    SimpleXML.getSkinValues(DB.getOneString(Tables.ELEMENTS.getSqlOneRecord(headerOrg.getId(), headerOrg.getCatId()).getSelect("EL_CONTENT"), "null")));

            Bitmap loadedBitmap = null;

            if (avatarUrls.maxAvatarUrl != null) loadedBitmap = ImageLoader.getBitmap(null, avatarUrls.maxAvatarUrl);


            Drawable avatarDrawable = null;

            if (loadedBitmap == null) {
                // The fallback spec starts as "@drawable;vmg_empty", and one icon name per app
                // kind is appended; an app of none of those kinds keeps the bare spec.
                String avatarResname = "@drawable;vmg_empty";
                if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isInnerOrgApp() || MarketAppInfo.isInnerComApp()) {

                    String theImgResName = "vmg_app_main";


                    avatarResname += ";" + theImgResName;
                } else if (MarketAppInfo.isOuterOrgApp()) {

                    String theImgResName = "vmg_organization";
                    avatarResname += ";" + theImgResName;
                } else if (MarketAppInfo.isOuterComApp()) {

                    String theImgResName = "vmg_community";
                    avatarResname += ";" + theImgResName;
                }

                avatarDrawable = ResImages.getDrawable(avatarResname);
            } else {

                avatarDrawable = new BitmapDrawable(ResImages.getResources(), loadedBitmap);
            }

            int maxTW = 1280;
            int maxTH = 600;

            Bitmap bmp = Bitmap.createBitmap(maxTW, maxTH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(ResImages.safeGetColorFromResById(ResImages.getContext(), R.color.colorPrimary));

            BitmapDrawable bd = new BitmapDrawable(ResImages.getResources(), bmp);

            theDrawable = (BitmapDrawable) ResImages.scaleDrawable(bd, avatarDrawable, "header", "temp");


        } else {
            theDrawable = (BitmapDrawable) ResImages.getDrawable("drawable", headerResName);
        }

        return theDrawable;

    }


    /**
     * Refreshes the photo and name from the current user for whichever of those views exist, then
     * recomputes sizes. The header is not rescaled here; reloadVisuals does that afterwards.
     */
    public static void reloadUserInfo(BaseActivity activity) {

        //сначала подтянем то, что могли обновить
        User user = NClient.currentUserElement();
        if (userPhoto != null) {
            userPhoto.setImageDrawable(user.getAvatarDrawable(null, false, true).drawable);
        }
        if (userName != null) {
            userName.setText(user.getViewName());
        }

        recalculateNeededSizes(activity);

    }

    /**
     * Runs the same width pass as fillMenuItems without rebuilding the model, then widens the
     * result to the caption row spaced by 25dp; bottomHeaderOffset is updated as well.
     */
    public static void recalculateNeededSizes(BaseActivity activity) {

        int mmm = 0;
        for (int i = 0; i < totalItems.size(); i++) {

            MainMenuItemClass item = totalItems.get(i);
            int cc = getMenuItemWidth(item, activity);
            if (cc > mmm) {
                mmm = cc;
            }
        }
        maxNeedWidth = mmm;

        Point p = getCaptionNeededSize(activity, FontController.getPixelsFromDP(25, activity));
        int zz = p.x;

        bottomHeaderOffset = p.y;

        if (zz > maxNeedWidth) {
            maxNeedWidth = zz;
        }

    }

    /**
     * The order matters: the new header drawable and the recomputed sizes must be in place before
     * invalidateImageHeader, which reads both.
     */
    public static void reloadVisuals(BaseActivity activity) {

        headerDrawable = getHeaderDrawable();
        OldCompat.setBackground(totalHeaderLayout, headerDrawable);

        reloadUserInfo(activity);

        invalidateImageHeader(activity);


    }

    /**
     * Receives the final tag of a clicked menu row, once popup and inline-expansion handling have
     * passed on it.
     */
    public interface ProcessTagClickInterface {

        public void doTagClick(String tag);

    }

    //ДЛЯ НОВОГО ВАРИАНТА СО СКРОЛ ВЬЮ
    public static void createMainMenuDialogForActivity(final BaseActivity activity, final View.OnClickListener onMenuItemClick, String currentTabTag, ProcessTagClickInterface processTagClickInterface) {

        // Scroll-view variant shown over the given activity. It inflates the menu and sets up the
        // header, user row and brand logo, then fills the rows into a LinearLayout. It also wires
        // swipe-to-close gestures and reloads on catalog changes before showing the dialog. Header
        // and logo taps go to onMenuItemClick, and row taps go through doOnMainMenuItemClick with
        // the static BaseActivity.processTagClickInterface.
        if (activity == null) {
            RVSLog.logWarning("MMA", "createMainMenuDialogForActivity act=null");
            return;
        }

        // The caller's tab code becomes the menu tag of the current page, so that page's row is
        // check-marked and heads the page group. An unknown code gives "" and no row is marked.
        final String currentMainTabTag = getStartTagFromTabByCode(currentTabTag);

        // A menu still held in the static fields blocks a second one; clearAll must have run since
        // the last menu for this check to pass.
        if (mainView != null || dlg != null) {
            RVSLog.logWarning("MMA", "createMainMenuDialogForActivity mainView=null || dlg");
            return;
        }

        LayoutInflater inflater = getOwnLayoutInflater(activity);

        mainView = inflater.inflate(R.layout.activity_main_menu, null);


        int frameLeftRightPadding = FontController.getPixelsFromDP(10, activity);
        int frameLeftRightPadding2 = FontController.getPixelsFromDP(5, activity);

        // Photo side: 20dp plus 10dp minus 5 raw pixels, so 40 + 20 − 5 = 55 px at density 2. The
        // margins below also mix raw pixels (5 on the left) with dp-based values.
        int picSide = FontController.getPixelsFromDP(20, activity) + frameLeftRightPadding - 5;

        totalHeaderLayout = mainView.findViewById(R.id.activityMainMenuHeader);

        User user = (User) Container.ensureElementByID(NClient.currentUserID(), 2);


        userLayout = mainView.findViewById(R.id.activityMainMenuUserLayout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(picSide, picSide);
        params.setMargins(5, 0, frameLeftRightPadding2, 0);
        userPhoto = (ImageView) mainView.findViewById(R.id.activityMainMenuUserImage);
        userPhoto.setImageDrawable(user.getAvatarDrawable(null, false, true, String.format("@drawable;vmg_empty_scale=%sf", String.valueOf(MAIN_MENU_IMG_SCALE))).drawable);
        userPhoto.setLayoutParams(params);


        // The header and logo carry the info tag of the inner or root element when one exists, and
        // "base_activity_app_about" otherwise. onMenuItemClick therefore receives a view whose tag
        // is that string.
        String tag = null;
        if (MarketAppInfo.isRVSCenterOneOrg() || MarketAppInfo.isAppWithRootElement()) {
            Element headerOrg = null;
            if (MarketAppInfo.isRVSCenterOneOrg()) {

                headerOrg = InnerOrgElement.getInnerOrgElement();
            } else {

                headerOrg = RootAppElement.getRootAppElement();

            }
            if (headerOrg != null) {
                tag = String.format("main_menu_element_info_%s", headerOrg.getAsString());
            }

        }

        if (tag == null) {
            tag = "base_activity_app_about";
        }

        topHeaderLayout = mainView.findViewById(R.id.activityMainMenuHeaderLay);
        topHeaderLayout.setTag(tag);

        topHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any popup is open, a header tap only closes the newest popup and goes no
                // further.
                if (closePopupFromLevel(0)) return;

                onMenuItemClick.onClick(v);
            }
        });

        // The user row opens a popup menu under the dropdown arrow, with the change-user entry
        // hidden. Logging out on this device drops the saved user and auto-login data, marks
        // server authentication as failed and closes the app. Logging out everywhere sets an
        // online status through setOnlineStatusFromIntValue and closes the app. Every item click
        // is reported as handled.
        View.OnClickListener userListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closePopupFromLevel(0)) return;

                if (userDropdownImg != null) {

                    ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
                    PopupMenu popupMenu = new PopupMenu(wrapper, userDropdownImg, Gravity.RIGHT);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.main_menu_user_dropdown_menu, popupMenu.getMenu());

                    {
                        Menu menu = popupMenu.getMenu();
                        MenuItem theItem = menu.findItem(R.id.main_menu_user_change_user);
                        if (theItem != null) theItem.setVisible(false);

                        FontController.setTextSizeToMenuItems(menu, activity);
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item != null) {

                                switch (item.getItemId()) {
                                    case R.id.main_menu_user_exit_this_device: {
                                        RVSLog.logWarning("MMA", "main_menu_user_exit_this_device");

                                        BaseActivity.dropLastUserAndAutoLoginInfo("main_menu_user_exit_this_device");
                                        RVS.setUserAuthFailedByServer(true);

                                        BaseActivity.closeApplication(activity, false);
                                    }
                                    break;
                                    case R.id.main_menu_user_exit_all_devices: {
                                        RVSLog.logWarning("MMA", "main_menu_user_exit_all_devices");

                                        BaseActivity.setOnlineStatusFromIntValue(5, false, null);


                                        BaseActivity.closeApplication(activity, false);

                                    }
                                    break;
                                }
                            }
                            return true;
                        }
                    });

                    popupMenu.show();
                }
            }
        };

        userDropdownImg = (ImageView) mainView.findViewById(R.id.activityMainMenuDropDown);
        userName = (TextView) mainView.findViewById(R.id.activityMainMenuUserName);

        userName.setTextColor(Color.parseColor(MAIN_MENU_TEXT_COLOR));
        FontController.setFontToChild(userName, activity);
        userName.setText(user.getViewName());

        userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
        userName.setIncludeFontPadding(false);
        userName.setSingleLine(true);

        FontController.setTextSizeToView(userName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());


        // The logo is shown only for branded apps. For the isBrandedApp kind, the specific icon
        // must also exist as a drawable resource; otherwise the logo is hidden. A hidden logo is
        // also skipped by the logo sizing in invalidateImageHeader.
        boolean hasAppIcon = MarketAppInfo.isAppBranded();

        brandIconLogoImg = mainView.findViewById(R.id.activityMainMenuBrandIconImage);
        if (brandIconLogoImg != null) {

            if (hasAppIcon) {
                String resName = "app_brand_logo";
                if (MarketAppInfo.isBrandedApp()) {

                    int resId = ResourceHelper.getResourceIdentifierFromDrawable(activity, "branded_application_icon_original");


                    hasAppIcon = resId > 0;

                    resName = "branded_application_icon_original";
                }


                if (hasAppIcon) {

                    brandLogoDrawable = (BitmapDrawable) ResImages.getDrawable("drawable", resName);
                    brandIconLogoImg.setImageDrawable(brandLogoDrawable);

                }
            }

            brandIconLogoImg.setVisibility(hasAppIcon ? View.VISIBLE : View.GONE);
            brandIconLogoImg.setTag(tag);
            brandIconLogoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closePopupFromLevel(0)) return;

                    onMenuItemClick.onClick(v);
                }
            });
        }

        // Unlike onCreate, this variant uses getHeaderDrawable, so the header can show the
        // organisation's avatar.
        headerDrawable = getHeaderDrawable();
        OldCompat.setBackground(totalHeaderLayout, headerDrawable);

        // The whole user row, the name and the arrow share one listener, so tapping any of them
        // opens the same popup.
        userLayout.setOnClickListener(userListener);
        userName.setOnClickListener(userListener);
        userDropdownImg.setOnClickListener(userListener);


        int offsetCent = FontController.getPixelsFromDP(25, activity);


        scrollViewForItems = mainView.findViewById(R.id.activityMainMenuItemsScrollView);
        scrollViewForItems.setScrollbarFadingEnabled(false);

        {
            // Swipe thresholds scale with density: at density 3 a fling needs more than 1200 px/s
            // and 75 px of travel. A left swipe closes the menu sliding left and an upward one
            // closes it sliding up; right and down swipes do nothing.
            float screenDensity = ResImages.getDisplayDensity();
            int SWIPE_THRESHOLD_VELOCITY = (int) (400 * screenDensity);
            int SWIPE_MIN_DISTANCE = (int) (25 * screenDensity);

            scrollViewForItems.setLongClickable(true);

            scrollViewForItems.initSwipeScrollView(screenDensity, SWIPE_THRESHOLD_VELOCITY, SWIPE_MIN_DISTANCE, new SwipeScrollView.OwnSwipeActionInterface() {
                @Override
                public void doOnSwipeRight() {

                }

                @Override
                public void doOnSwipeLeft() {
                    closeMenuDialog("swipeleft sv");
                }

                @Override
                public void doOnSwipeDown() {

                }

                @Override
                public void doOnSwipeUp() {
                    closeMenuDialog(true, "swipeup sv");
                }
            });
        }

        // Must be assigned before fillMenuItems, because reloadAllMenuItems only creates row views
        // while this layout is set.
        totalMainMenuItemsLayout = (LinearLayout) mainView.findViewById(R.id.activityMainMenuItemsLayout);

        maxNeedWidth = fillMenuItems(activity, currentMainTabTag);


        {
            Point p = getCaptionNeededSize(activity, offsetCent);
            int zz = p.x;

            bottomHeaderOffset = p.y;

            if (zz > maxNeedWidth) {
                maxNeedWidth = zz;
            }

            invalidateImageHeader(activity);

        }


        // The scroll variant hides the list view and shows only the LinearLayout rows built by
        // createViewForMainMenuItem.
        itemsListView = (ExpandableListView) mainView.findViewById(R.id.activityMainMenuItems);
        itemsListView.setVisibility(View.GONE);

        scrollViewForItems.setVisibility(View.VISIBLE);


        {

            // A long-clickable view consumes the down event in its own onTouchEvent. The rest of
            // the gesture therefore keeps reaching the gesture listener, even though the
            // listener's onDown returns false.
            topHeaderLayout.setLongClickable(true);

            float screenDensity = ResImages.getDisplayDensity();
            int SWIPE_THRESHOLD_VELOCITY = (int) (400 * screenDensity);
            int SWIPE_MIN_DISTANCE = (int) (25 * screenDensity);

            // No list is passed, so an upward fling on the header closes the menu whatever the
            // scroll position; the minimum distance is the same on both axes.
            topHeaderLayout.setOnTouchListener(new CustomGestureListener(activity, SWIPE_MIN_DISTANCE, SWIPE_MIN_DISTANCE, SWIPE_THRESHOLD_VELOCITY, new SwipeActionInterface() {
                @Override
                public void doOnSwipeRight() {

                }

                @Override
                public void doOnSwipeLeft() {
                    closeMenuDialog("swipeleft header");
                }

                @Override
                public void doOnSwipeDown() {

                }

                @Override
                public void doOnSwipeUp() {
                    closeMenuDialog(true, "swipeup header");
                }
            }, null));

        }

        // Catalog, notification, reminder and notification-reload messages close the popups,
        // rebuild every row for the same current page and refresh the header. A completed download
        // only refreshes the header and user info. Returning false lets the Handler's own
        // handleMessage run as well.
        ownHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {


                switch (msg.what) {
                    case RVSHandler.RM_CATALOG_CHANGED:
                    case RVSHandler.RM_NOTIFICATIONS_CHANGED:
                    case RVSHandler.RM_REMINDERS_CHANGED:
                    case RVSHandler.RM_UCB_NOTIFICATIONS_RELOADED: {
                        closeAllPopupMenus();

                        reloadAllMenuItems(activity, currentMainTabTag, true);

                        reloadVisuals(activity);

                    }
                    break;
                    case RVSHandler.RM_DOWNLOAD_COMPLETE: {
                        reloadVisuals(activity);
                    }
                    break;
                }

                return false;
            }
        });

        // clearAll undoes this subscription; until it runs, reloads keep updating the static
        // views.
        RVSHandler.subscribe(ownHandler, mainView);


        // The dialog slides in with the MainMenuAnimation window style at the top-left. A cancel
        // only clears the static state, since this variant has no activity result to set.
        dlg = DialogUtils.createDialog(activity, R.style.MenuDialogTheme, mainView);
        dlg.setCanceledOnTouchOutside(true);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dlg.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.MainMenuAnimation;
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.x = 0;
        wlp.y = 0;
        window.setAttributes(wlp);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                clearAll("cancel");
            }
        });


        dlg.show();


    }

    /**
     * The default close slides the menu out to the left.
     */
    public static void closeMenuDialog(String where) {
        closeMenuDialog(false, where);
    }

    /**
     * Depth-first search of an item's drop-down tree: each child is compared before its own
     * descendants, and the first match wins. An item without a drop-down list gives null.
     */
    public static MainMenuItemClass getMenuItemById(long id, MainMenuItemClass whereToSearch) {

        if (whereToSearch == null || whereToSearch.dropDownListItems == null || whereToSearch.dropDownListItems.size() == 0)
            return null;


        for (int i = 0; i < whereToSearch.dropDownListItems.size(); i++) {

            MainMenuItemClass theItem = whereToSearch.dropDownListItems.get(i);

            if (theItem != null && theItem.mainMenuItemId == id) return theItem;

            theItem = getMenuItemById(id, theItem);

            if (theItem != null) return theItem;

        }

        return null;
    }

    /**
     * Searches every level, starting from the top-level rows. Rows that an inline expansion moved
     * out of their removed parent are not reachable here, but they remain in totalItems, where the
     * fallback in doOnMainMenuItemClick finds them.
     */
    public static MainMenuItemClass getMenuItemById(long id) {

        if (menuItems == null || menuItems.size() == 0) return null;


        for (int i = 0; i < menuItems.size(); i++) {

            MainMenuItemClass theItem = menuItems.get(i);
            if (theItem != null && theItem.mainMenuItemId == id) return theItem;

            theItem = getMenuItemById(id, theItem);

            if (theItem != null) return theItem;

        }

        return null;
    }

    /**
     * Flat scan without descent, covering top-level rows and the drop-down rows attached directly
     * to them.
     */
    public static MainMenuItemClass getMenuItemByIdFromTotalItems(long id) {

        if (totalItems == null || totalItems.size() == 0) return null;


        for (int i = 0; i < totalItems.size(); i++) {

            MainMenuItemClass theItem = totalItems.get(i);
            if (theItem != null && theItem.mainMenuItemId == id) return theItem;
        }

        return null;
    }

    /**
     * Starts the close animation. translateAnimation doubles as a closing-in-progress flag, so
     * repeated calls are ignored until clearAll nulls it. The view slides up or left and stays at
     * its end position through fillAfter. When the root is a LinearLayoutAnimEnd, the end of the
     * animation triggers clearAll, which dismisses the dialog.
     */
    public static void closeMenuDialog(boolean shouldGoHidden, String where) {

        RVSLog.logInfo("MMA", "closeMenuDialog < " + StringEx.strDef(where, "(null)"));
        if (translateAnimation != null) {

            RVS.logForDevelopment("MMA", "closeMenuDialog animationExists from " + where);
            return;
        }
        RVS.logForDevelopment("MMA", "closeMenuDialog " + (shouldGoHidden ? "^^^" : "<<<"));

        if (dlg != null) {
            // Removing the dim flag first lets the screen behind brighten while the menu is still
            // sliding out.
            dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            int typeOfAnimation = (shouldGoHidden ? R.anim.bottom_to_top_hide : R.anim.right_to_left_hide);
            translateAnimation = AnimationUtils.loadAnimation(dlg.getContext(), typeOfAnimation);

            translateAnimation.setFillAfter(true);

            if (mainView instanceof LinearLayoutAnimEnd) {

                ((LinearLayoutAnimEnd) mainView).setAnimationEndInterface(new LinearLayoutAnimEnd.AnimationEndInterface() {
                    @Override
                    public void doOnAnimationEnd() {

                        RVS.logForDevelopment("MMA", "doOnAnimationEnd");

                        clearAll("animationEnd");
                    }
                });
            }

            mainView.startAnimation(translateAnimation);

        }

    }

    /**
     * True when the list's last position is fully shown. An empty adapter or a list without child
     * views counts as at the bottom. Otherwise the last adapter position must be visible and its
     * view's bottom must lie within the list height. With 10 positions, first visible 4 and last
     * visible 9, 6 + 4 = 10 is enough, and child 10 − 1 − 4 = 5 is checked. Null gives false.
     */
    public static boolean isViewAtBottom(ExpandableListView absListView) {

        if (absListView == null) return false;

        ListAdapter adapter = absListView.getAdapter();
        if (adapter == null || adapter.getCount() == 0) return true;

        if (absListView.getChildCount() == 0) return true;

        int aCount = adapter.getCount();

        int firstPos = absListView.getFirstVisiblePosition();

        int shownCount = absListView.getLastVisiblePosition() - firstPos + 1;

        shownCount += firstPos;

        if (shownCount < aCount) return false;

        int realPos = aCount - 1 - firstPos;

        View lastChild = absListView.getChildAt(realPos);

        if (lastChild == null) return false;

        int ry = lastChild.getBottom() - 0;

        return (ry <= absListView.getHeight());

    }

    /**
     * Returns the drop-down list of the item found anywhere in the tree, as held by that item, or
     * null when the id is unknown.
     */
    public static ArrayList<MainMenuItemClass> getSubItemsFromItemById(long mainMenuItemId) {

        MainMenuItemClass theItem = getMenuItemById(mainMenuItemId);

        if (theItem != null) return theItem.dropDownListItems;

        return null;
    }

    /**
     * Closes only the newest popup, and returns true, when more popups are open than the given
     * level; otherwise it does nothing. With two popups open and level 0, a first call closes the
     * second popup, a second call closes the first, and a third returns false.
     */
    public static boolean closePopupFromLevel(int closeFromLevel) {

        if (closeFromLevel < expandableItemWindows.size()) {

            BaseActivity.dismissPopup(expandableItemWindows.remove(expandableItemWindows.size() - 1));

            return true;

        }

        return false;
    }

    /**
     * Handles a tap on any row or popup row. It finds the item and lets an open popup above the
     * item's level absorb the tap. Otherwise it opens a popup for an expandable item, expands an
     * expand-only item inline, or passes the item's tag to processTagClickInterface. The only
     * false result, for a missing tag or interface, lets an ExpandableListView listener fall back
     * to its default group handling; every other outcome reports the tap as consumed.
     */
    public static boolean doOnMainMenuItemClick(final View parent, final View anchorView, final long mainMenuItemId, int groupIndex, final ProcessTagClickInterface processTagClickInterface, final BaseActivity activity) {

        MainMenuItemClass clickedMenuItem = getMenuItemById(mainMenuItemId);

        if (clickedMenuItem == null) {
            clickedMenuItem = getMenuItemByIdFromTotalItems(mainMenuItemId);
        }

        if (clickedMenuItem == null) {
            RVSLog.logInfo("MAINCLICK", "clickedMenuItem=null! id = " + mainMenuItemId);
            return true;

        }

        // If more popups are open than the clicked item's level, the newest one closes and the tap
        // ends there. A tap outside the innermost popup therefore first removes that popup.
        final int minLevel = clickedMenuItem.getMenuItemLevel();

        if (closePopupFromLevel(minLevel)) {

            RVSLog.logInfo("MAINCLICK", "dismissPopup!");
            return true;
        }

        String theTag = (menuItemsTags != null ? menuItemsTags.get(mainMenuItemId) : null);
        if (theTag == null || processTagClickInterface == null) {
            RVSLog.logInfo("MAINCLICK", "tag null or no interface!");
            return false;
        }

        if (menuItemsExpandable != null && menuItemsExpandable.contains(mainMenuItemId)) {

            ArrayList<MainMenuItemClass> otbItems = getSubItemsFromItemById(mainMenuItemId);

            if (otbItems == null || otbItems.size() == 0) {

                RVSLog.logInfo("MAINCLICK", "noSubItems!");

                return true;
            }

            // Sums the row heights from getMenuItemHeight and adds 2 px, the same as the list's 1
            // px top and bottom padding. The integer average is used only to compare the room
            // above and below in whole rows.
            int itemsHeights = 0;
            int itemsCount = 0;

            for (int i = 0; i < otbItems.size(); i++) {

                MainMenuItemClass item = otbItems.get(i);

                int items_h = getMenuItemHeight(item, activity);
                itemsHeights += items_h;
                itemsCount += 1;

            }

            itemsHeights += 2;

            int avgItemsHeight = 0;

            if (itemsCount > 0) avgItemsHeight = itemsHeights / itemsCount;

            // Screen coordinates are shifted by the menu root's on-screen top, so the y values
            // below are measured from the menu's top.
            int sdy = getStatusBarHeight(mainView);

            int[] anchorLocation = new int[2];
            anchorView.getLocationOnScreen(anchorLocation);

            int[] parentLocation = new int[2];
            parent.getLocationOnScreen(parentLocation);

            // Each nesting level shifts popups another 15dp to the right: level 0 gets 15dp and
            // level 1 gets 30dp.
            int xOffset = FontController.getPixelsFromDP(15, activity) * (minLevel + 1);

            int additionalOffset = FontController.getPixelsFromDP(5, activity);

            int anchorY = anchorLocation[1] - sdy;
            int ys = parentLocation[1] - sdy;

            // попап начинается с середины нажатого пункта
            MainMenuItemClass anchorItem = getMenuItemById(mainMenuItemId);
            if (anchorItem != null) {
                anchorY += getMenuItemHeight(anchorItem, activity) / 2;
            }

            int displayYMax = activity.getAvailableScreenSize().y;

            // The popup starts at the lower of the parent's top and the tapped row's middle.
            if (anchorY >= ys) {
                ys = anchorY;
            }

            int popupY;
            int popupHeight;
            boolean needFixedHeight;

            if (ys + itemsHeights + sdy + additionalOffset > displayYMax) {
                // не влезает вниз: выбираем, где места больше - выше или ниже пункта
                int spaceBelow = displayYMax - additionalOffset - ys - sdy;

                // Example: screen height 1800, offset 60, margin 10, ys 1000 and 1200 px of rows
                // averaging 100. Since 1000 + 1200 + 70 overflows the screen, 730 px remain below.
                // The rows exceed ys, so whole rows are compared: 10 above is more than 7 + 1
                // below, and the popup takes the top 1000 px. Had the rows been 600 px, they would
                // have fit entirely above, ending at ys. Because of the +1, the space above wins
                // only with at least two more whole rows.
                if (itemsHeights > ys) {

                    boolean moreSpaceAbove = avgItemsHeight > 0 ? ys / avgItemsHeight > spaceBelow / avgItemsHeight + 1 : ys > spaceBelow;

                    if (moreSpaceAbove) {
                        popupY = 0;
                        popupHeight = ys;
                    } else {
                        // When the space below wins, the popup starts at ys (1800 − 730 − 10 − 60
                        // = 1000 in the example) and takes all 730 px left.
                        popupY = displayYMax - spaceBelow - additionalOffset - sdy;
                        popupHeight = spaceBelow;
                    }
                } else {
                    popupY = ys - itemsHeights;
                    popupHeight = itemsHeights;
                }
                // Only trimmed popups get a fixed height, so their list scrolls; a popup that fits
                // wraps its content.
                needFixedHeight = true;
            } else {
                popupY = ys;
                popupHeight = itemsHeights;
                needFixedHeight = false;
            }

            // The window is added to the list before it is shown, so its index in
            // expandableItemWindows equals the number of popups opened before it.
            PopupWindow lastPopup = new PopupWindow(activity);

            expandableItemWindows.add(lastPopup);

            ExpandableListView inner2 = new ExpandableListView(activity);

            inner2.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            inner2.setPadding(1, 1, 1, 1);


            inner2.setScrollbarFadingEnabled(false);


            inner2.setGroupIndicator(null);
            inner2
                    .setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            inner2.setDividerHeight(0);
            // Clicks inside pass the list's id argument back as the menu item id, so the lookups
            // only succeed when the adapter's ids are the items' mainMenuItemId values. Nested
            // taps recurse with the same interface and activity.
            inner2.setAdapter(new MainMenuExpandableListAdapter(activity, otbItems, null, null, null, null));

            inner2.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {


                    return doOnMainMenuItemClick(parent, v, id, groupPosition, processTagClickInterface, activity);

                }
            });

            inner2.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    return doOnMainMenuItemClick(parent, v, id, groupPosition, processTagClickInterface, activity);

                }
            });

            lastPopup.setContentView(inner2);
            lastPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A3A6B7")));
            lastPopup.setWidth(actualWidth);
            if (needFixedHeight) {
                lastPopup.setHeight(popupHeight);
            } else {
                lastPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // The popup is shown relative to the menu's view, then made non-focusable and not
            // outside-touchable with clipping turned off; update applies these changes to the
            // window that is already showing.
            lastPopup.showAtLocation(mainView, Gravity.NO_GRAVITY, xOffset, popupY);
            lastPopup.setOutsideTouchable(false);
            lastPopup.setFocusable(false);
            lastPopup.setClippingEnabled(false);

            lastPopup.update();

            return true;


        }

        // An expand-only item expands inline on the first tap. Once its group is marked expanded,
        // a tap resolves to the alternative tag stored for the item instead of the item's own tag.
        HashMap<Long, String> itemsWithDelayForIntent = menuItemsExpandOnly;

        boolean dontKillTheMenuAndActivity = false;
        if (itemsWithDelayForIntent != null && itemsWithDelayForIntent.get(mainMenuItemId) != null) {

            dontKillTheMenuAndActivity = !clickedMenuItem.correspondingGroupExpanded;

            if (!dontKillTheMenuAndActivity) {

                theTag = itemsWithDelayForIntent.get(mainMenuItemId);
            }

        }

        // Inline expansion: the tapped row leaves the model and, in the row layout, is replaced at
        // the same position by one view per drop-down row. A parent at index 5 with five rows
        // yields rows at indexes 5 to 9. The children stay in totalItems and menuItemsTags, so
        // taps on them still resolve. This path needs the scroll variant's row layout.
        if (dontKillTheMenuAndActivity) {
            RVSLog.logInfo("MAINCLICK", "needDefaultExpand");

            menuItems.remove(clickedMenuItem);
            totalItems.remove(clickedMenuItem);
            menuItemsTags.remove(clickedMenuItem.mainMenuItemId);
            menuItemsExpandOnly.remove(clickedMenuItem.mainMenuItemId);


            int indexInLayout = totalMainMenuItemsLayout.indexOfChild(parent);

            totalMainMenuItemsLayout.removeViewAt(indexInLayout);

            float screenDensity = ResImages.getDisplayDensity();

            for (int i = 0; i < clickedMenuItem.dropDownListItems.size(); i++) {

                View childView = createViewForMainMenuItem(clickedMenuItem.dropDownListItems.get(i), activity);
                totalMainMenuItemsLayout.addView(childView, indexInLayout);
                indexInLayout++;

            }

        } else {
            RVSLog.logInfo("MAINCLICK", "processTagClickInterface tag>" + theTag);
            // Any tag still left, including the alternative tag of an expanded group, goes to the
            // caller to act on.
            processTagClickInterface.doTagClick(theTag);
        }

        return true;

    }

    /**
     * Builds one row view for the scroll variant. It fills a ViewHolder from mainmenu_item_layout
     * and sets the badge, icon, alarm, check mark and expand arrow from the item's state. It then
     * applies MenuOptionItemViewDecorator spacing and routes taps to doOnMainMenuItemClick. A null
     * item or activity gives null.
     */
    public static View createViewForMainMenuItem(MainMenuItemClass oneMenuItem, BaseActivity activity) {
        if (oneMenuItem == null || activity == null) return null;

        LayoutInflater inflater = getOwnLayoutInflater(activity);

        View view = inflater.inflate(R.layout.mainmenu_item_layout, null, false);
        MainMenuExpandableListAdapter.ViewHolder holder = new MainMenuExpandableListAdapter.ViewHolder();


        TextView caption = (TextView) view.findViewById(R.id.mainMenuItemCaption);
        ImageView iconImg = (ImageView) view.findViewById(R.id.mainMenuItemIcon);
        ImageView iconAlarmImg = (ImageView) view.findViewById(R.id.mainMenuItemAlarmIcon);
        ImageView checkImg = (ImageView) view.findViewById(R.id.mainMenuItemCheckImg);

        LinearLayout dummyCaptionLayout = (LinearLayout) view.findViewById(R.id.mainMenuItemDummyCaptionLayout);
        LinearLayout mainItemLay = (LinearLayout) view.findViewById(R.id.mainMenuItemMainLayout);
        LinearLayout dividerLay = (LinearLayout) view.findViewById(R.id.mainMenuItemDividerLayout);
        LinearLayout dividerBottomLay = (LinearLayout) view.findViewById(R.id.mainMenuItemBottomDividerLayout);

        RelativeLayout theItemNewEventsLayout = (RelativeLayout) view.findViewById(R.id.mainMenuItemNewEventsLayout);
        TextView theNewEventsText = (TextView) view.findViewById(R.id.mainMenuItemNewEventsText);

        ImageView dropdownImage = (ImageView) view.findViewById(R.id.mainMenuItemDropdownImage);

        holder.dividerLayout = dividerLay;
        holder.bottomDividerLayout = dividerBottomLay;
        holder.mainLayout = mainItemLay;

        holder.menuItemText = caption;
        holder.menuItemIcon = iconImg;
        holder.menuItemCheckIcon = checkImg;
        holder.menuItemDummyCaptionLayout = dummyCaptionLayout;
        holder.menuItemAlarmIcon = iconAlarmImg;

        holder.menuItemNewEventsLayout = theItemNewEventsLayout;
        holder.menuItemNewEventsText = theNewEventsText;

        holder.dropdownImage = dropdownImage;


        if (holder.mainLayout != null) {
            holder.mainLayout.setTag(oneMenuItem);
        }

        if (holder.activityContainer == null)
            holder.activityContainer = new ViewActivityContainer();

        // The container ties the item's tag, the activity and the icon view together for the icon
        // animator.
        holder.activityContainer.tag = oneMenuItem.tagForItem;
        holder.activityContainer.ownActivity = activity;
        holder.activityContainer.ownView = holder.menuItemIcon;


        boolean theNotificationsItemFound = false;
        boolean theAttentionMyOnItemFound = false;
        boolean theAttentionOtherOnItemFound = false;
        // Three tags get live state: the notifications row and the two marks rows.
        theNotificationsItemFound = (oneMenuItem.tagForItem != null && oneMenuItem.tagForItem.equals("talvovan_notifications"));
        theAttentionMyOnItemFound = (oneMenuItem.tagForItem != null && oneMenuItem.tagForItem.equals("my_attention_on"));
        theAttentionOtherOnItemFound = (oneMenuItem.tagForItem != null && oneMenuItem.tagForItem.equals("attention_on"));

        if (holder.menuItemNewEventsLayout != null && holder.menuItemNewEventsText != null) {

            if (holder.newEventsCountAnimationContainer == null)
                holder.newEventsCountAnimationContainer = new CountAnimationContainer();

            holder.newEventsCountAnimationContainer.relativeLayout = holder.menuItemNewEventsLayout;
            holder.newEventsCountAnimationContainer.textView = holder.menuItemNewEventsText;
            holder.newEventsCountAnimationContainer.tag = oneMenuItem.tagForItem;

            holder.newEventsCountAnimationContainer.infoObject = activity;

            // The counter badge animates only while its row has something to show: unread
            // notifications, or expired reminders on the user's own marks or on others' marks.
            // Each animator change is also recorded in animatedObjects under the same type key, so
            // clearAll can undo it.
            boolean needShowNewEvents = ((theNotificationsItemFound && activity.getUnreadTalvovanNotificationsCount() > 0) || (theAttentionMyOnItemFound && Element.getExpiredCurrentUserMarkRemindersCount() > 0) || (theAttentionOtherOnItemFound && Element.getExpiredOtherUsersMarkRemindersCount() > 0));

            if (needShowNewEvents) {

                FontController.setDefaultTypefaceToView(holder.menuItemNewEventsText, activity);
                holder.menuItemNewEventsText.setIncludeFontPadding(false);
                FontController.setTextSizeToView(holder.menuItemNewEventsText, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5F / 6F);
                FontController.invalidateCenterTextInView(holder.menuItemNewEventsText, activity);

                ValueAnimatorController.setAnimatorToView(333, holder.newEventsCountAnimationContainer, true, "mainMenuItem", null);
                storeAnimatedObjectWithTypeToContainer(333, holder.newEventsCountAnimationContainer, true, animatedObjects);

            } else {

                ValueAnimatorController.setAnimatorToView(333, holder.newEventsCountAnimationContainer, false, "mainMenuItem", null);
                storeAnimatedObjectWithTypeToContainer(333, holder.newEventsCountAnimationContainer, false, animatedObjects);

                holder.menuItemNewEventsLayout.setVisibility(View.GONE);

            }

        }

        {

            if (holder.menuItemCheckIcon != null) {
                boolean showCheckMark = oneMenuItem.showCheckMark;

                if (showCheckMark) {
                    holder.menuItemCheckIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty_scale=2f;vmg_menu_tick"));
                }
                holder.menuItemCheckIcon.setVisibility(showCheckMark ? View.VISIBLE : View.GONE);
            }


        }

        // When the notifications row has unread items, its icon stays animated if some are
        // important, and otherwise shows a warning icon without animation. With nothing unread, it
        // stops any animator left on the icon's tag and uses the default icon. Other rows stop the
        // icon animator and use the default icon.
        if (holder.menuItemIcon != null && holder.menuItemAlarmIcon != null) {

            boolean hasIcon = oneMenuItem.iconResName != null && oneMenuItem.iconResName.length() > 0;
            String theResNameToUse = (hasIcon ? oneMenuItem.iconResName : "@drawable;vmg_empty_scale=2f");

            boolean needDefaultSetup = false;

            if (theNotificationsItemFound) {

                if (activity.getUnreadTalvovanNotificationsCount() > 0) {


                    if (BaseActivity.getImportantTalvovanNotificationsCount() > 0) {
                        holder.menuItemIcon.setImageDrawable(ResImages.getDrawable(theResNameToUse));

                        ValueAnimatorController.setAnimatorToView(333, holder.activityContainer, true, "mainMenuItemTalvovanNotif", null);
                        storeAnimatedObjectWithTypeToContainer(333, holder.activityContainer, true, animatedObjects);

                    } else {

                        ValueAnimatorController.setAnimatorToView(333, holder.activityContainer, false, "mainMenuItemTalvovanNotif", null);
                        storeAnimatedObjectWithTypeToContainer(333, holder.activityContainer, false, animatedObjects);

                        holder.menuItemIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_menu_warning_yellow_scale=2f"));
                    }

                } else {
                    needDefaultSetup = true;
                    // The icon's tag is cast to ViewActivityContainer, so any tag set on that view
                    // must be a ViewActivityContainer or null.
                    ViewActivityContainer containerForOldItem = (ViewActivityContainer) holder.menuItemIcon.getTag();
                    if (containerForOldItem != null) {

                        ValueAnimatorController.setAnimatorToView(333, containerForOldItem, false, "mainMenuItemTalvovanNotif", null);
                        storeAnimatedObjectWithTypeToContainer(333, containerForOldItem, false, animatedObjects);
                    }

                }

                holder.menuItemIcon.setVisibility(View.VISIBLE);
            } else {
                needDefaultSetup = true;

                ValueAnimatorController.setAnimatorToView(333, holder.activityContainer, false, "mainMenuItem", null);
                storeAnimatedObjectWithTypeToContainer(333, holder.activityContainer, false, animatedObjects);
            }


            boolean removeAlarm = true;

            // The marks rows show an animated alarm icon and a flag icon while their
            // expired-reminder count, the user's own or others', is above 0. The alarm only
            // becomes visible when the animator call returns 0 or more.
            if (theAttentionMyOnItemFound || theAttentionOtherOnItemFound) {

                //нужно посчитать, сколько просроченных

                int everyonesExpiredCount = 0;


                everyonesExpiredCount = theAttentionMyOnItemFound ? Element.getExpiredCurrentUserMarkRemindersCount() : Element.getExpiredOtherUsersMarkRemindersCount();

                if (everyonesExpiredCount > 0) {
                    removeAlarm = false;
                    holder.menuItemAlarmIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_alarm_scale=2f"));

                    if (ValueAnimatorController.setAnimatorToView(111, holder.menuItemAlarmIcon, true, "mainMenuItemMarks", null) >= 0) {

                        storeAnimatedObjectWithTypeToContainer(111, holder.menuItemAlarmIcon, true, animatedObjects);
                        holder.menuItemAlarmIcon.setVisibility(View.VISIBLE);
                    }

                    holder.menuItemIcon.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty_scale=2f;vmg_flag_icon_without_clock"));
                    needDefaultSetup = false;


                }
            }

            // Stopping the alarm animator resets pivot and rotation only when the call returns
            // exactly 0; the alarm is hidden in either case.
            if (removeAlarm) {

                if (ValueAnimatorController.setAnimatorToView(111, holder.menuItemAlarmIcon, false, "mainMenuItemDropAlarms", null) == 0) {
                    storeAnimatedObjectWithTypeToContainer(111, holder.menuItemAlarmIcon, false, animatedObjects);

                    holder.menuItemAlarmIcon.setPivotX(0);
                    holder.menuItemAlarmIcon.setPivotY(0);
                    holder.menuItemAlarmIcon.setRotation(0);
                }

                holder.menuItemAlarmIcon.setVisibility(View.GONE);
            }


            // INVISIBLE keeps the icon's space when there is no icon, so the caption does not
            // shift left.
            if (needDefaultSetup) {

                holder.menuItemIcon.setImageDrawable(ResImages.getDrawable(theResNameToUse));
                holder.menuItemIcon.setVisibility(hasIcon ? View.VISIBLE : View.INVISIBLE);
            }

        }


        // The arrow shows only for an item with a drop-down list whose state can change now:
        // collapsing when expanded, expanding when not. It points up (180°) while the item is
        // expanded. The page group cannot collapse, so its arrow disappears once it has expanded.
        boolean expandableList = (oneMenuItem.dropDownListItems != null && canExpandCollapseGroup(oneMenuItem, oneMenuItem.correspondingGroupExpanded));

        if (holder.menuItemText != null) {

            String theCaption = oneMenuItem.getItemCaption();

            holder.menuItemText.setText(theCaption);

        }


        if (holder.bottomDividerLayout != null) {

            holder.bottomDividerLayout.setVisibility(View.GONE);
        }

        boolean isExpanded = oneMenuItem.correspondingGroupExpanded;

        if (holder.dropdownImage != null) {


            if (expandableList) {
                Drawable myIcon = ResImages.getDrawable("@drawable;vmg_online_status_down");

                Drawable.ConstantState constantState = myIcon.getConstantState();

                // newDrawable().mutate() gives this row its own drawable state instead of sharing
                // it with other users of the same resource.
                Drawable modIcon = constantState.newDrawable().mutate();
                holder.dropdownImage.setImageDrawable(modIcon);


                // The arrow is measured first so the pivot sits at its centre and the rotation
                // turns it in place.
                holder.dropdownImage.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.dropdownImage.setPivotX(holder.dropdownImage.getMeasuredWidth() * 0.5F);
                holder.dropdownImage.setPivotY(holder.dropdownImage.getMeasuredHeight() * 0.5F);


                holder.dropdownImage.setRotation((isExpanded ? 180F : 0));

            }

            holder.dropdownImage.setVisibility((expandableList ? View.VISIBLE : View.GONE));

        }

        if (holder.menuItemDummyCaptionLayout != null) {

            holder.menuItemDummyCaptionLayout.setVisibility(View.GONE);
        }

        // The dummy caption layout and the check icon are passed to the decorator only for
        // check-marked rows.
        LinearLayout theDummyLayout = holder.menuItemDummyCaptionLayout;
        boolean showCheckMark = oneMenuItem.showCheckMark;
        if (!showCheckMark) theDummyLayout = null;

        MenuOptionItemViewDecorator.decorateMenuOptionItemView(dividerLay, holder.mainLayout, holder.menuItemIcon, holder.menuItemAlarmIcon, holder.menuItemText, theDummyLayout, (showCheckMark ? holder.menuItemCheckIcon : null), holder.dropdownImage, activity, oneMenuItem.needToAddTopDivider, oneMenuItem.prevItemExists, oneMenuItem.nextItemExists, false);


        final BaseActivity finalActivity = activity;
        // Row taps use the static BaseActivity.processTagClickInterface and pass the main layout's
        // parent view along with the main layout itself.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                LinearLayout parentView = (LinearLayout) mainItemLay.getParent();
                doOnMainMenuItemClick(parentView, mainItemLay, oneMenuItem.mainMenuItemId, -1, BaseActivity.processTagClickInterface, finalActivity);

            }
        });

        mainItemLay.setLongClickable(true);

        return view;

    }

    /**
     * A null item counts as changeable. Otherwise an expanded item asks canCollapseList and a
     * collapsed one asks canExpandList.
     */
    public static boolean canExpandCollapseGroup(MainMenuItemClass item, boolean isExpanded) {

        if (item == null) return true;

        if (isExpanded) {
            return item.canCollapseList;
        }

        return item.canExpandList;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Orders by the own element's view name with String.compareTo, so character codes decide and
     * "Zeta" sorts before "alpha". Null nodes and nodes without their own element sort last.
     */
    public static final class TreeElementsComparator implements Comparator<TreeElement> {
        @Override
        public int compare(TreeElement first, TreeElement second) {

            if (first == null && second == null) return 0;
            if (second == null) return -1;
            if (first == null) return 1;

            Element firstOwn = first.getOwnElement();
            Element secondOwn = second.getOwnElement();

            if (firstOwn == null && secondOwn == null) return 0;
            if (secondOwn == null) return -1;
            if (firstOwn == null) return 1;

            return firstOwn.getViewName().compareTo(secondOwn.getViewName());
        }
    }

    /**
     * Same ordering for plain elements: nulls last, then by view name with String.compareTo.
     */
    public static final class SubElementsComparator implements Comparator<Element> {
        @Override
        public int compare(Element first, Element second) {

            if (first == null && second == null) return 0;
            if (second == null) return -1;
            if (first == null) return 1;

            return first.getViewName().compareTo(second.getViewName());
        }
    }

    /**
     * Touch listener that classifies flings into four swipe directions and reports them to a
     * SwipeActionInterface. onDown stores the event and whether the optional list was scrolled to
     * the bottom. onFling measures the travel from down to up, where positive means left or up,
     * and requires both travel and speed above their thresholds. When a list is set, an upward
     * swipe is reported only if the list was at the bottom at the down event and still is.
     */
    public static class CustomGestureListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
        private float mInitialX;
        private float mInitialY;
        private float mOriginalX;
        private float mOriginalY;
        protected MotionEvent lastMotionEvent = null;
        private boolean elvAtBottomLastDown = false;
        private int swipeMinDistanceX;
        private int swipeMinDistanceY;
        private int swipeThresholdVelocity;
        private SwipeActionInterface swipeActionInterface;
        private ExpandableListView elv;
        Context context;
        GestureDetector gDetector;

        public CustomGestureListener() {
        }

        public CustomGestureListener(Context context, GestureDetector detector) {

            // When no detector is given, one is created with this object as its listener, so
            // onTouch always has a detector to feed.
            if (detector == null) detector = new GestureDetector(context, this);

            this.context = context;
            gDetector = detector;
        }

        public CustomGestureListener(Context context) {
            this(context, null);
        }

        public CustomGestureListener(Context context, int swipeMinDistanceX, int swipeMinDistanceY, int swipeThresholdVelocity, SwipeActionInterface swipeActionInterface, ExpandableListView elv) {
            this(context, null);
            this.swipeMinDistanceX = swipeMinDistanceX;
            this.swipeMinDistanceY = swipeMinDistanceY;
            this.swipeThresholdVelocity = swipeThresholdVelocity;
            this.swipeActionInterface = swipeActionInterface;
            this.elv = elv;
        }

        private void swipeUp() {
            RVS.logForDevelopment("MMA", "swipeUp ^^^");
            if (swipeActionInterface != null) swipeActionInterface.doOnSwipeUp();
        }

        private void swipeDown() {
            RVS.logForDevelopment("MMA", "swipeDown vvv");
            if (swipeActionInterface != null) swipeActionInterface.doOnSwipeDown();
        }

        private void swipeRight() {
            RVS.logForDevelopment("MMA", "swipeRight >>>");
            if (swipeActionInterface != null) swipeActionInterface.doOnSwipeRight();
        }

        private void swipeLeft() {
            RVS.logForDevelopment("MMA", "swipeLeft <<<");
            if (swipeActionInterface != null) swipeActionInterface.doOnSwipeLeft();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // onDown returns false, so the view must consume the down event itself (as a clickable
            // or long-clickable view does) for later events to arrive.
            lastMotionEvent = e;
            elvAtBottomLastDown = MainMenuActivity.isViewAtBottom(elv);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {

            // Falls back to the event stored in onDown when the framework passes no down event.
            if (downEvent == null) downEvent = lastMotionEvent;

            if (downEvent == null || upEvent == null) return false;

            float deltaX = downEvent.getRawX() - upEvent.getRawX();
            float deltaY = downEvent.getRawY() - upEvent.getRawY();

            // Vertical travel wins only when it is strictly larger; a tie goes to the horizontal
            // check. On the vertical axis, only upward flings are reported. Example at density 3:
            // down at (500, 800), up at (200, 780), 2000 px/s sideways. Since 300 > 20 and 300 >
            // 75, and 2000 > 1200, this is a left swipe.
            if (Math.abs(deltaX) < Math.abs(deltaY)) {

                if (Math.abs(deltaY) > swipeMinDistanceY && Math.abs(velocityY) > swipeThresholdVelocity && deltaY > 0) {

                    // список закрываем свайпом вверх только если он уже был прокручен до конца
                    if (elv != null && (!elvAtBottomLastDown || !MainMenuActivity.isViewAtBottom(elv))) return false;

                    swipeUp();
                    return true;
                }

            } else if (Math.abs(deltaX) > swipeMinDistanceX && Math.abs(velocityX) > swipeThresholdVelocity) {

                if (deltaX > 0) {
                    swipeLeft();
                } else {
                    swipeRight();
                }
                return true;
            }

            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event goes through the detector, and the detector's result becomes the touch
            // listener's result.
            return gDetector.onTouchEvent(event);
        }

        public GestureDetector getDetector() {
            return gDetector;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Callbacks for the swipe directions classified by CustomGestureListener; SwipeScrollView
     * takes its own equivalent interface.
     */
    public interface SwipeActionInterface {
        void doOnSwipeDown();

        void doOnSwipeLeft();

        void doOnSwipeRight();

        void doOnSwipeUp();
    }


}
