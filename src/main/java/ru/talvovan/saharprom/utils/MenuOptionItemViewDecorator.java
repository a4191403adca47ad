/*
 * Sizes, pads and styles the views of one menu row: an icon, an overlapping alarm badge, a caption
 * with optional prefix and suffix images inside an optional text container, a divider and the row
 * container. initSizes converts the dp constants to pixels once into static fields shared by all
 * rows, and decorateMenuOptionItemView calls it first. Any view argument may be null and is then
 * left untouched. The flags decide whether the divider shows and how the top and bottom spacing is
 * split between the divider's margin and the container's padding.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;

public class MenuOptionItemViewDecorator {
    /**
     * Hex colour strings given to Color.parseColor each time a row is decorated: the divider
     * colour and white caption text.
     */
    public static final String MENU_DIVIDER_COLOR = "#9ba8bf";
    public static final String MENU_CAPTION_TEXT_COLOR = "#FFFFFF";

    /**
     * Sizes in dp; layout only uses the pixel fields below, which are derived from these.
     */
    public static final int MENU_ICON_LEFT_OFFSET_DP = 10;
    public static final int MENU_ICON_RIGHT_OFFSET_DP = 5;
    public static final  int MENU_ICON_SIZE_DP = 20;
    public static final  int MENU_TOTAL_LINE_RIGHT_OFFSET_DP = 25;
    public static final int MENU_VERTICAL_OFFSET_DP = 15;
    public static final float MENU_ALARM_ICON_SIZE_DP = 12.5f;
    public static final float MENU_ALARM_ICON_BOTTOM_OFFSET_DP =  2.1f;

    public  static final int MENU_DIVIDER_HEIGHT_DP = 1;

    /**
     * Pixel caches where -1 means not yet computed; once set they are never recomputed, so they
     * follow the density of the first Context passed to initSizes.
     */
    public static int leftIconOffset = -1 ;
    public static int rightIconOffset = -1;
    public static int iconSize = -1;
    public static int totalLineRightOffset = -1;
    public static int verticalOffset = -1;
    public static int dividerHeight = -1;
    public static int alarmIconSize = -1;
    public static int alarmBottomOffset = -1;


    /**
     * Fills only the caches that are still negative, so repeated calls cost nothing; the float dp
     * constants go through the same getPixelsFromDP as the int ones.
     */
    public static void initSizes(Context context)
    {

        if (leftIconOffset < 0) leftIconOffset = FontController.getPixelsFromDP(MENU_ICON_LEFT_OFFSET_DP,context);
        if (rightIconOffset < 0) rightIconOffset =FontController.getPixelsFromDP(MENU_ICON_RIGHT_OFFSET_DP,context);
        if (iconSize < 0) iconSize =FontController.getPixelsFromDP(MENU_ICON_SIZE_DP,context);
        if (alarmIconSize < 0) alarmIconSize = FontController.getPixelsFromDP(MENU_ALARM_ICON_SIZE_DP,context);
        if (alarmBottomOffset < 0 ) alarmBottomOffset = FontController.getPixelsFromDP(MENU_ALARM_ICON_BOTTOM_OFFSET_DP,context);
        if (totalLineRightOffset < 0) totalLineRightOffset =FontController.getPixelsFromDP(MENU_TOTAL_LINE_RIGHT_OFFSET_DP,context);
        if (verticalOffset < 0) verticalOffset =FontController.getPixelsFromDP(MENU_VERTICAL_OFFSET_DP,context);
        if (dividerHeight < 0) dividerHeight =FontController.getPixelsFromDP(MENU_DIVIDER_HEIGHT_DP,context);
    }

    /**
     * Short form for rows without a text container, prefix or suffix; includeDividerToPaddings is
     * false, so the top padding is dropped only when the divider is shown.
     */
    public static void decorateMenuOptionItemView(
            LinearLayout divider,
            LinearLayout mainContainer,
            ImageView menuIcon,
            ImageView menuIconAlarm,
            TextView menuIconText,
            Context context,
            boolean needSetVisibleForAllForMenuIconText,
            boolean includeDividerToHeightTop,
            boolean includeDividerToHeightBottom
    )
    {
        decorateMenuOptionItemView(
                divider,
                mainContainer,
                menuIcon,
                menuIconAlarm,
                menuIconText,
                null,
                null,
                null,
                context,
                needSetVisibleForAllForMenuIconText,
                includeDividerToHeightTop,
                includeDividerToHeightBottom,
                false);
    }


    /**
     * All layout here is done through new LinearLayout.LayoutParams, and includeDividerToPaddings
     * only affects the container's top padding at the end.
     */
    public static void decorateMenuOptionItemView(
        LinearLayout divider,
        LinearLayout mainContainer,
        ImageView menuIcon,
        ImageView menuIconAlarm,
        TextView menuIconText,
        LinearLayout mainTextContainer,
        ImageView menuIconTextPrefix,
        ImageView menuIconTextSuffix,
        Context context,
        boolean needSetVisibleForAllForMenuIconText,
        boolean includeDividerToHeightTop,
        boolean includeDividerToHeightBottom,
        boolean includeDividerToPaddings        // этот флаг нужен только для расчета паддингов
    )
    {

        initSizes(context);

        // Example for verticalOffset 30 px: bottom starts at 30 / 2 = 15 and stays 15 only if
        // includeDividerToHeightBottom, otherwise it becomes 30. Top is 30, or 30 - 15 = 15 if
        // includeDividerToHeightTop. For an odd value such as 31 the bottom is 15 and the included
        // top is 16, so the two still add up to the full offset.
        int horizontalOffsetTop = verticalOffset;
        int horizontalOffsetBottom = verticalOffset / 2 ;
        if ( includeDividerToHeightTop) horizontalOffsetTop = verticalOffset - horizontalOffsetBottom;
        if ( !includeDividerToHeightBottom) horizontalOffsetBottom = verticalOffset;

        if (menuIcon != null)
        {
            // A square icon of iconSize, with leftIconOffset before it and rightIconOffset after
            // it.
            LinearLayout.LayoutParams lpMenuIcon = new LinearLayout.LayoutParams(iconSize,iconSize);
            lpMenuIcon.setMargins(leftIconOffset,0,rightIconOffset,0);
            menuIcon.setLayoutParams(lpMenuIcon);
        }

        if (menuIconAlarm != null)
        {
            LinearLayout.LayoutParams lpAlarm = new LinearLayout.LayoutParams(alarmIconSize,alarmIconSize);
            // The negative left margin pulls the badge back by its own width plus rightIconOffset,
            // so it overlaps the space before it instead of taking its own slot; alarmBottomOffset
            // raises it from the bottom.
            lpAlarm.setMargins(-(alarmIconSize + rightIconOffset),0,0,alarmBottomOffset);
            menuIconAlarm.setLayoutParams(lpAlarm);
        }

        if (menuIconText != null)
        {
            boolean usedCustomTextDispositionPrefix = false;

            // при видимых prefix/suffix паддинги задаются им, иначе у текста справа паддинг totalLineRightOffset
            if (menuIconTextPrefix != null)
            {
                // Only a visible prefix counts: it then takes the rightIconOffset gap on its left,
                // and the caption loses its own padding.
                if (menuIconTextPrefix.getVisibility() == View.VISIBLE)
                {
                    usedCustomTextDispositionPrefix = true;

                    menuIconTextPrefix.setPadding(rightIconOffset, 0, 0, 0);
                    menuIconText.setPadding(0, 0, 0, 0);

                }

            }

            // A visible suffix takes rightIconOffset on both sides, and the right-padding choices
            // below are then skipped.
            boolean usedCustomTextDispositionPrefixSuffix = (menuIconTextSuffix != null) &&
                    (menuIconTextSuffix.getVisibility() == View.VISIBLE);

            if (mainTextContainer != null)
            {
                // The container fills its parent and shares the row with its siblings by weight 1.
                LinearLayout.LayoutParams lpMenuIconContainer = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                lpMenuIconContainer.weight = 1.0f; // чтобы текст и картинка делили между собой место, занимаемое LinearLayout

                if (usedCustomTextDispositionPrefixSuffix)
                {
                    menuIconTextSuffix.setPadding(rightIconOffset,0,rightIconOffset,0);
                }
                else
                {
                    if (!usedCustomTextDispositionPrefix)
                    {
                        mainTextContainer.setPadding(0, 0,totalLineRightOffset,0);
                    }
                    else
                    {
                        mainTextContainer.setPadding(0, 0,0,0); // в этом случае используем только layout_weight
                    }
                }

                mainTextContainer.setLayoutParams(lpMenuIconContainer);
                mainTextContainer.setVisibility(View.VISIBLE);

                // With a visible prefix, the caption wraps its content with weight 0, so inside
                // the container it only takes its text's width.
                if (usedCustomTextDispositionPrefix)
                {
                    LinearLayout.LayoutParams lpMenuIconText = new LinearLayout.LayoutParams(
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    lpMenuIconText.weight = 0.0f;

                    menuIconText.setLayoutParams(lpMenuIconText);
                }

            }
            else
            {

                if (usedCustomTextDispositionPrefixSuffix)
                {
                    menuIconTextSuffix.setPadding(rightIconOffset,0,rightIconOffset,0);
                }
                else
                {
                    if (!usedCustomTextDispositionPrefix)
                    {
                        menuIconText.setPadding(0, 0, totalLineRightOffset, 0);
                    }
                }

                // Without a container the caption itself stretches by weight 1, and it carries the
                // right padding unless a prefix or suffix is visible.
                LinearLayout.LayoutParams lpMenuIconText = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lpMenuIconText.weight = 1.0f; // чтобы текст и картинка делили между собой место, занимаемое LinearLayout

                menuIconText.setLayoutParams(lpMenuIconText);
            }



            // Styling comes after the layout. Bold is applied to whatever typeface the view has
            // after FontController.setFontToChild, so the two calls keep this order. The caption
            // then gets the size from FontAdjustmentRepresentationController and is limited to a
            // single line that ends in an ellipsis.
            menuIconText.setTextColor(Color.parseColor(MENU_CAPTION_TEXT_COLOR));

            FontController.setFontToChild(menuIconText, context);
            menuIconText.setTypeface(menuIconText.getTypeface(), Typeface.BOLD);
            FontController.setTextSizeToView(menuIconText, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            menuIconText.setSingleLine(true);
            menuIconText.setEllipsize(TextUtils.TruncateAt.END);

        }

        // Stays false when there is no divider or the flag hides it; it decides below whether the
        // container needs its own top padding.
        boolean visibleDivider = false;

        if (divider != null)
        {

            visibleDivider = needSetVisibleForAllForMenuIconText;

            if (visibleDivider)
            {
                LinearLayout.LayoutParams lpDivider = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));

                // When the divider is shown, its bottom margin carries the top spacing, which is
                // why the container's top padding is then 0.
                lpDivider.setMargins(0,0,0,horizontalOffsetTop);
                divider.setBackgroundColor(Color.parseColor(MENU_DIVIDER_COLOR));

                divider.setLayoutParams(lpDivider);

            }

            // GONE rather than INVISIBLE, so a hidden divider takes no height.
            divider.setVisibility(needSetVisibleForAllForMenuIconText ? LinearLayout.VISIBLE : LinearLayout.GONE);

        }

        // Top padding is 0 when the divider already supplies it or when includeDividerToPaddings
        // is set; the bottom padding always comes from horizontalOffsetBottom.
        int paddingTop = (includeDividerToPaddings || visibleDivider) ? 0 : horizontalOffsetTop;
        int paddingBottom = horizontalOffsetBottom;

        if (mainContainer != null) mainContainer.setPadding(0, paddingTop,0,paddingBottom);
    }

}
