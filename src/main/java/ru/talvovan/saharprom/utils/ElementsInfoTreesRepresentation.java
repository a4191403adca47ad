/*
 * Builds the rows of an element hierarchy into a vertical LinearLayout. fillLayoutWithTreeElements
 * first flattens every given TreeElement depth-first into TreeRow objects. All roots share one set
 * of already-added elements. It then adds an optional caption and draws rows up to the limit
 * through addRows. Last it appends a "more" TextView whose click inserts the remaining rows where
 * that view stood. createElementRow builds each row from an avatar column, as wide as the caller's
 * left offset, and a weighted text column. It records each avatar view in the caller's map, keyed
 * by its element.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.TreeElement;
import ru.talvovan.saharprom.ustr.StringEx;

/**
 * Draws the parents or children hierarchy of an element on its info screen: an optional caption,
 * then one row per element (avatar, name, second line) indented by its level in the tree, and a
 * "more" row after the first maxBeforeMore elements unless the list is expanded. Each row has its
 * element as tag and the given click listener.
 */
public class ElementsInfoTreesRepresentation {

    private static final String TAG = "EITR";

    /**
     * Same avatar size spec the info screen uses when it refreshes a downloaded avatar.
     */
    private static final String AVATAR_SIZE_SPEC = "@drawable;vmg_empty_scale=1.2f";

    /**
     * Left padding per tree level, applied to the whole row: a row at level 2 is shifted 2 * 16
     * dp, converted to pixels for each row.
     */
    private static final int LEVEL_INDENT_DP = 16;
    private static final int ROW_VERTICAL_PADDING_DP = 4;
    private static final int TEXT_RIGHT_PADDING_DP = 10;

    /**
     * Polled before each row of the first batch. Returning true stops drawing at a row boundary.
     * The rows added so far stay in the layout and no "more" row is added.
     */
    public interface NeedToInterruptInterface {
        boolean needToInterrupt();
    }

    /**
     * One element of the flattened tree with its depth.
     */
    private static class TreeRow {
        final Element element;
        /**
         * 0 for the top elements of each given root, plus one for each drawn ancestor. A tree node
         * whose own element is null or already drawn does not deepen its children.
         */
        final int level;

        TreeRow(Element element, int level) {
            this.element = element;
            this.level = level;
        }
    }

    /**
     * Width of the left column of the info rows (the icon column), in pixels.
     */
    public static int getDefLeftOffset(BaseActivity activity) {
        // The shared ResImages defWidth is the icon width, with 8 dp of padding on each side. The
        // padding is dropped when no activity is given. If getPixelsFromDP(8) gives 16, a 48 px
        // icon yields 48 + 2 * 16 = 80.
        int iconWidth = ResImages.getInstance().defWidth;
        int padding = (activity != null) ? FontController.getPixelsFromDP(8, activity) : 0;
        return iconWidth + 2 * padding;
    }

    /**
     * @return the number of elements drawn
     */
    public static int fillLayoutWithTreeElements(final LinearLayout layout, final BaseActivity activity,
                                                 ArrayList<TreeElement> treeList,
                                                 final HashMap<Element, ImageView> withAvatarViews,
                                                 final float firstLineTextSizeInSp, final float secondLineTextSizeInSp,
                                                 final int totalLeftOffset, final View.OnClickListener onElementClick,
                                                 int maxBeforeMore, String caption,
                                                 final NeedToInterruptInterface interruptInterface,
                                                 boolean moreExpanded) {
        // A missing layout, activity or list draws nothing and reports 0.
        if (layout == null || activity == null || treeList == null) {
            return 0;
        }

        final ArrayList<TreeRow> rows = new ArrayList<>();
        // One set for the whole list, so an element reachable from two roots is drawn only under
        // the first root that reaches it, in list order.
        HashSet<Element> added = new HashSet<>();
        for (TreeElement treeElement : treeList) {
            flattenTree(treeElement, 0, rows, added);
        }
        // The caption is added only after this check, so an empty hierarchy leaves the layout
        // untouched.
        if (rows.size() == 0) {
            return 0;
        }

        if (!StringEx.strIsEmpty(caption)) {
            layout.addView(createCaptionView(activity, caption, secondLineTextSizeInSp, totalLeftOffset));
        }

        int toShow = rows.size();
        // Collapses only when not expanded, the limit is positive and the rows exceed it. With 12
        // rows and maxBeforeMore 5, five rows are drawn and the more row counts 7. A limit of 0 or
        // less means no limit.
        if (!moreExpanded && maxBeforeMore > 0 && rows.size() > maxBeforeMore) {
            toShow = maxBeforeMore;
        }

        // drawn is below toShow when the interrupt fired or a row threw while being built.
        int drawn = addRows(layout, activity, rows, 0, toShow, withAvatarViews, firstLineTextSizeInSp,
                secondLineTextSizeInSp, totalLeftOffset, onElementClick, interruptInterface);

        // The more row is added only when the whole first batch went in, so an interrupted or
        // partly failed fill ends without it.
        if (drawn == toShow && toShow < rows.size()) {
            // Fixed start index of the rest, captured for the click listener.
            final int restStart = toShow;
            final TextView moreView = createMoreView(activity, rows.size() - toShow, firstLineTextSizeInSp, totalLeftOffset);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read before removal so the rest takes exactly the more row's
                    // place, ahead of anything added to the layout later. -1 (not a child any
                    // more) falls back to appending.
                    int index = layout.indexOfChild(moreView);
                    layout.removeView(moreView);
                    // The rest goes into its own vertical layout so one insert at that index keeps
                    // the rows in order. No interrupt is passed, so every remaining row is
                    // attempted.
                    LinearLayout restLayout = new LinearLayout(activity);
                    restLayout.setOrientation(LinearLayout.VERTICAL);
                    restLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    addRows(restLayout, activity, rows, restStart, rows.size(), withAvatarViews, firstLineTextSizeInSp,
                            secondLineTextSizeInSp, totalLeftOffset, onElementClick, null);
                    if (index >= 0) {
                        layout.addView(restLayout, index);
                    } else {
                        layout.addView(restLayout);
                    }
                }
            });
            layout.addView(moreView);
        }

        // Counts only the first batch. Rows added later through the more row are not included.
        return drawn;
    }

    /**
     * Depth first, children sorted by name; an element reachable twice is drawn once.
     */
    private static void flattenTree(TreeElement treeElement, int level, ArrayList<TreeRow> rows, HashSet<Element> added) {
        if (treeElement == null) {
            return;
        }
        Element element = treeElement.getOwnElement();
        int childLevel = level;
        // added.add returns false for an element already drawn. Then no row is added and the level
        // is not raised, but the node's children are still walked at the skipped node's level.
        if (element != null && added.add(element)) {
            rows.add(new TreeRow(element, level));
            childLevel = level + 1;
        }
        HashSet<TreeElement> children = treeElement.getChildren();
        if (children == null || children.size() == 0) {
            return;
        }
        // Children come as a HashSet with no stable order, so they are copied and sorted
        // case-insensitively by name. Nodes without an element or name sort as an empty name, that
        // is first.
        ArrayList<TreeElement> sorted = new ArrayList<>(children);
        Collections.sort(sorted, new Comparator<TreeElement>() {
            @Override
            public int compare(TreeElement t1, TreeElement t2) {
                return getSortName(t1).compareToIgnoreCase(getSortName(t2));
            }
        });
        for (TreeElement child : sorted) {
            flattenTree(child, childLevel, rows, added);
        }
    }

    private static String getSortName(TreeElement treeElement) {
        Element element = (treeElement != null) ? treeElement.getOwnElement() : null;
        // A null name becomes "" so compareToIgnoreCase never receives null.
        return (element != null) ? StringEx.strDef(element.getName(), "") : "";
    }

    private static int addRows(LinearLayout layout, BaseActivity activity, ArrayList<TreeRow> rows, int from, int to,
                               HashMap<Element, ImageView> withAvatarViews, float firstLineTextSizeInSp,
                               float secondLineTextSizeInSp, int totalLeftOffset, View.OnClickListener onElementClick,
                               NeedToInterruptInterface interruptInterface) {
        int drawn = 0;
        for (int i = from; i < to; i++) {
            if (interruptInterface != null && interruptInterface.needToInterrupt()) {
                break;
            }
            TreeRow row = rows.get(i);
            // A failing row is logged and skipped and later rows still go in. The returned count
            // then ends below to - from.
            try {
                layout.addView(createElementRow(activity, row, withAvatarViews, firstLineTextSizeInSp,
                        secondLineTextSizeInSp, totalLeftOffset, onElementClick));
                ++drawn;
            } catch (Exception e) {
                RVSLog.logError(TAG, "row for " + row.element, e);
            }
        }
        return drawn;
    }

    private static View createElementRow(BaseActivity activity, TreeRow row, HashMap<Element, ImageView> withAvatarViews,
                                         float firstLineTextSizeInSp, float secondLineTextSizeInSp,
                                         int totalLeftOffset, View.OnClickListener onElementClick) {
        Element element = row.element;
        int verticalPadding = FontController.getPixelsFromDP(ROW_VERTICAL_PADDING_DP, activity);

        LinearLayout rowLayout = new LinearLayout(activity);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Indentation is the row's left padding, so the avatar column moves right with the level
        // but keeps its width.
        rowLayout.setPadding(row.level * FontController.getPixelsFromDP(LEVEL_INDENT_DP, activity), verticalPadding, 0, verticalPadding);

        // Avatar centred in the left column.
        ImageView avatarView = new ImageView(activity);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Width totalLeftOffset equals the left padding of the caption and more rows, so at level
        // 0 their text lines up with the names.
        avatarView.setLayoutParams(new LinearLayout.LayoutParams(totalLeftOffset, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With no drawable the ImageView stays empty but still occupies the column.
        Element.DrawableResult avatar = element.getRoundedAvatarDrawable(null, AVATAR_SIZE_SPEC);
        if (avatar != null) {
            avatarView.setImageDrawable(avatar.drawable);
        }
        rowLayout.addView(avatarView);
        if (withAvatarViews != null) {
            // The map also gets the rows drawn later by the more row, because the listener passes
            // the same map.
            withAvatarViews.put(element, avatarView);
        }

        LinearLayout textLayout = new LinearLayout(activity);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the space left after the avatar
        // column.
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        textLayout.setPadding(0, 0, FontController.getPixelsFromDP(TEXT_RIGHT_PADDING_DP, activity), 0);

        TextView firstLine = createTextView(activity, firstLineTextSizeInSp, Color.BLACK);
        // Falls back to the element's own name, then to "", when the generated name is empty.
        firstLine.setText(StringEx.strDef(EntityNamesGenerator.getName0ForElementNameOnly(element), StringEx.strDef(element.getName(), "")));
        textLayout.addView(firstLine);

        String second = EntityNamesGenerator.getNameForSecondStringInContacts(element);
        // The second line is added only when it has text, so rows without it are one line high.
        if (!StringEx.strIsEmpty(second)) {
            TextView secondLine = createTextView(activity, secondLineTextSizeInSp, Color.GRAY);
            secondLine.setSingleLine(true);
            secondLine.setEllipsize(TextUtils.TruncateAt.END);
            secondLine.setText(second);
            textLayout.addView(secondLine);
        }
        rowLayout.addView(textLayout);

        // The tag is how the single shared click listener tells which element's row was tapped.
        rowLayout.setTag(element);
        if (onElementClick != null) {
            rowLayout.setOnClickListener(onElementClick);
        }
        return rowLayout;
    }

    /** A text view in the app's typeface, of the given size (sp) and colour. */
    private static TextView createTextView(BaseActivity activity, float textSizeInSp, int color) {
        TextView textView = new TextView(activity);
        FontController.setDefaultTypefaceToView(textView, activity);
        FontController.setTextSizeToView(textView, textSizeInSp);
        textView.setTextColor(color);
        return textView;
    }

    private static TextView createCaptionView(BaseActivity activity, String caption, float textSizeInSp, int totalLeftOffset) {
        TextView captionView = createTextView(activity, textSizeInSp, Color.GRAY);
        int verticalPadding = FontController.getPixelsFromDP(ROW_VERTICAL_PADDING_DP, activity);
        captionView.setPadding(totalLeftOffset, verticalPadding, 0, 0);
        captionView.setText(caption);
        return captionView;
    }

    private static TextView createMoreView(BaseActivity activity, int restCount, float textSizeInSp, int totalLeftOffset) {
        TextView moreView = createTextView(activity, textSizeInSp, Color.parseColor(FontController.defLinkColorAsString));
        // Twice the row padding above and below, so the more row stands apart from the element
        // rows.
        int verticalPadding = FontController.getPixelsFromDP(ROW_VERTICAL_PADDING_DP * 2, activity);
        moreView.setPadding(totalLeftOffset, verticalPadding, 0, verticalPadding);
        // restCount is the number of rows not yet drawn.
        moreView.setText(String.format("Ещё %d", restCount));
        return moreView;
    }
}
