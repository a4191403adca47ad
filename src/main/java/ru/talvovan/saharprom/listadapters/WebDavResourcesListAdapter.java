/*
 * Shows WebDavResourceItemClass entries as rows of one layout, with folders, the navigation folder
 * and files drawn differently. getView inflates a row or reuses a recycled one, caches its child
 * views in a ViewHolder kept as the view's tag, and then hands everything to the static
 * fillViewForWebdavRes. That static method, getHolderFromView and getBgColorForWebdavResLayout can
 * also bind any other view built from the same layout. A tap on the row body or caption goes to
 * the WebdavResItemClickListener with the row's item. A tap on a menu view goes to the supplied
 * View.OnClickListener, which gets the item from the clicked view's tag.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * ArrayAdapter is built here with no items of its own. All data comes from the list field through
 * the overridden getCount and getItem.
 */
public class WebDavResourcesListAdapter extends ArrayAdapter
{
    /**
     * Separator strip colors for file rows. Folder rows use the folder top color for both strips.
     */
    private final static String WEB_DAV_RES_TOP_LINE_COLOR = "#DEE5EB";
    private final static String WEB_DAV_RES_BOTTOM_LINE_COLOR = "#D3D7DD";
    private final static String WEB_DAV_RES_FOLDER_TOP_LINE_COLOR = "#F3F4F7";
    private final static String WEB_DAV_RES_FOLDER_BOTTOM_LINE_COLOR = "#D3D7DD";

    /** Интерфейс обработчика событий в списке (см. где используется) */
    public interface WebdavResItemClickListener
    {
        /**
         * Called with the row's item when the row body, content area or caption is tapped.
         */
        void webdavResClicked(WebDavResourceItemClass oResourceItemClass);
    }

    /**
     * Used to get the inflater and as the context for fonts and dp-to-pixel conversion.
     */
    private final BaseActivity context;
    /**
     * Held as given. getCount and getItem read it on every call, and the fill method also reads
     * the next element to decide whether a separator is drawn.
     */
    private List<WebDavResourceItemClass> webDavResourceItems;
    private WebdavResItemClickListener webdavResItemClickListener;
    /**
     * Receives taps on the menu button and its layout. The tapped view's tag holds the row's item.
     */
    private View.OnClickListener onMenuItemClick;

    public WebDavResourcesListAdapter(BaseActivity context, List<WebDavResourceItemClass> webDavResourceItems,
                                      WebdavResItemClickListener webdavResItemClickListener,
                                      View.OnClickListener onMenuItemClick)
    {
        super(context, R.layout.one_webdav_res_row_layout);

        this.context = context;
        this.webDavResourceItems = webDavResourceItems;
        this.webdavResItemClickListener = webdavResItemClickListener;
        this.onMenuItemClick = onMenuItemClick;
    }

    @Override
    public int getCount()
    {
        // The list must be non-null. Its size is the number of rows.
        return webDavResourceItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        // The position must be within the list, or List.get throws.
        return webDavResourceItems.get(position);
    }

    /**
     * Caches child lookups so a recycled row skips findViewById. A field is null when the inflated
     * view has no matching id, which is why the fill method checks most fields before use.
     */
    public static final class ViewHolder
    {
        ImageView webdavResImage;
        TextView webdavResText;
        RelativeLayout webdavResMenuBtnLayout;
        ImageView webdavResMenuBtn;
        LinearLayout webdavResTotalLayout;
        LinearLayout webdavResContentLayout;
        RelativeLayout webdavResImageRelativeLay;

        /**Ссылки добавляются и используются для вывода разделительной полосы внизу*/
        LinearLayout webdavResBottomLineLayout;
        ImageView webdavResTopLineImg;
        ImageView webdavResBottomLineImg;
    }

    @Override
    public boolean areAllItemsEnabled() { return false; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        WebDavResourceItemClass oneRowItem = (WebDavResourceItemClass) getItem(position);
        // A null list element is not bound, and the recycled view is returned as it was.
        if(oneRowItem == null)
            return convertView;

        ViewHolder holder;
        LayoutInflater inflater;

        // A new row is inflated and its holder is built only once. Later reuse gets the holder
        // back from the tag.
        if (convertView == null)
        {
            inflater = BaseActivity.getOwnLayoutInflater(context);
            convertView = inflater.inflate(R.layout.one_webdav_res_row_layout, parent, false);
            holder = getHolderFromView(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Rebinds every time, because a recycled view still carries the previous row's icon,
        // colors, tags and listeners.
        fillViewForWebdavRes(context, oneRowItem, holder,
                position, getCount(), webDavResourceItems, webdavResItemClickListener, onMenuItemClick);
        return convertView;
    }

    /**
     * Looks up every child by id from the shared row layout. A null row gives a null holder, and
     * any missing id leaves that field null.
     */
    public static ViewHolder getHolderFromView(View row)
    {
        if(row == null)
            return null;

        ViewHolder holder = new ViewHolder();
        holder.webdavResImage = (ImageView) row.findViewById(R.id.oneWebdavResImageView);
        holder.webdavResText = (TextView) row.findViewById(R.id.oneWebdavResCaptionTextView);
        holder.webdavResMenuBtnLayout = (RelativeLayout) row.findViewById(R.id.oneWebdavResMenuBtnLayout);
        holder.webdavResMenuBtn = (ImageView) row.findViewById(R.id.oneWebdavResMenuBtn);
        holder.webdavResTotalLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResTotalLayout);
        holder.webdavResContentLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResContentLayout);
        holder.webdavResImageRelativeLay = (RelativeLayout) row.findViewById(R.id.oneWebdavResImageRelativeLay);
        holder.webdavResBottomLineLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResBottomLineLayout);
        holder.webdavResTopLineImg = (ImageView) row.findViewById(R.id.oneWebdavResBottomLineTopColor);
        holder.webdavResBottomLineImg = (ImageView) row.findViewById(R.id.oneWebdavResBottomLineBottomColor);

        return holder;
    }

    /**
     * Chooses the background color. A null item or a file gets 0 (fully transparent). The
     * navigation folder gets the primary color from resources. Any other folder gets a fixed
     * color.
     */
    public static int getBgColorForWebdavResLayout(WebDavResourceItemClass webdavResourceItem)
    {
        if(webdavResourceItem == null ||
           !webdavResourceItem.getIsFolder())
            return 0;

        if(webdavResourceItem.getIsNavigationFolder())
            return ResImages.safeGetColorFromResById(ApplicationCustom.getAppContext(), R.color.colorPrimary);

        return Color.parseColor("#E1E7F2");
    }

    /**
     * Binds one item into a holder: backgrounds, icon, caption, menu button and bottom separator.
     * Most properties are set in both branches of each choice, because the holder may come from a
     * recycled row.
     */
    public static void fillViewForWebdavRes(Context activity, final WebDavResourceItemClass oneItem, ViewHolder holder,
                                            final int position, final int totalCount, List<WebDavResourceItemClass> webDavResourceItems,
                                            final WebdavResItemClickListener webdavResItemClickListener,
                                            View.OnClickListener onMenuItemClick)
    {
        // A null holder, such as one from getHolderFromView(null), leaves nothing to bind.
        if(holder == null)
            return;

        // One listener is shared by the content layout, the total layout and the caption, so a tap
        // anywhere on the row reports the same item.
        final View.OnClickListener webdavResClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(webdavResItemClickListener != null)
                    webdavResItemClickListener.webdavResClicked(oneItem);
            }
        };

        // Computed once and applied to both the content and total layouts, so the two stay the
        // same color.
        final int bgColorForWebdavRes = getBgColorForWebdavResLayout(oneItem);

        if(holder.webdavResContentLayout != null)
        {
            holder.webdavResContentLayout.setOnClickListener(webdavResClickListener);
            holder.webdavResContentLayout.setBackgroundColor(bgColorForWebdavRes);
        }

        // oneItem must be non-null from here on, since it is dereferenced with no check.
        boolean isFolderItem = oneItem.getIsFolder();
        boolean isUpLevelFolderItem = oneItem.getIsNavigationFolder();

        // A folder icon is drawn as the container's background with the ImageView cleared. A file
        // icon is drawn in the ImageView over a circle background.
        if(holder.webdavResImage != null && holder.webdavResImageRelativeLay != null)
        {
            if (isFolderItem)
            {
                String sDrawablePath;
                if(isUpLevelFolderItem)
                    sDrawablePath = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_level_up";
                else
                    sDrawablePath = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_simple";

                // Clears a file icon left over from a recycled row.
                holder.webdavResImage.setImageDrawable(null);
                OldCompat.setBackground(holder.webdavResImageRelativeLay, ResImages.getDrawable(sDrawablePath));
            }
            else
            {
                // The file icon gets a square box of the default maximum size and is centered in
                // it unscaled.
                int maxDefSize = ResImages.getInstance().getMaxDefSize();
                ResImages.setSizeToImg(holder.webdavResImage, maxDefSize, maxDefSize);
                holder.webdavResImage.setScaleType(ImageView.ScaleType.CENTER);
                holder.webdavResImage.setImageDrawable(ResImages.getDrawable("$user_image;@drawable;vmg_empty_scale=2.0f;vmg_notes_file"));
                OldCompat.setBackground(holder.webdavResImageRelativeLay,
                        new TalvovanNotificationsRepresentationController.ColorCircleDrawable("#E2E6F1"));
            }
        }

        if(holder.webdavResText != null)
        {
            FontController.setDefaultTypefaceToView(holder.webdavResText, activity);
            FontController.setTextSizeToView(holder.webdavResText, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            // The navigation folder's caption gets a different color from all other rows, to suit
            // its primary-color background.
            holder.webdavResText.setTextColor(Color.parseColor(isUpLevelFolderItem ? "#FFFFFF" : "#000000"));
            // Reusing the current typeface keeps the family set by FontController and only adds
            // bold.
            holder.webdavResText.setTypeface(holder.webdavResText.getTypeface(), Typeface.BOLD);
            holder.webdavResText.setSingleLine(true);

            // Folder names are cut at the end. File names are cut in the middle, so the end of the
            // name, such as an extension, stays visible.
            if(isFolderItem)
                holder.webdavResText.setEllipsize(TextUtils.TruncateAt.END);
            else
                holder.webdavResText.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            // StringEx.strDef is given "" as the fallback for displayName.
            holder.webdavResText.setText(StringEx.strDef(oneItem.displayName, ""));
            holder.webdavResText.setTag(oneItem);
            holder.webdavResText.setOnClickListener(webdavResClickListener);
        }

        if(holder.webdavResMenuBtn != null)
        {
            // The navigation folder gets no menu. INVISIBLE rather than GONE keeps the button's
            // space, so captions line up with the other rows.
            if(!isUpLevelFolderItem)
            {
                holder.webdavResMenuBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_message_menu"));
                holder.webdavResMenuBtn.setTag(oneItem);
                holder.webdavResMenuBtn.setOnClickListener(onMenuItemClick);
            }

            holder.webdavResMenuBtn.setVisibility(isUpLevelFolderItem ? View.INVISIBLE : View.VISIBLE);
        }

        // The menu layout gets the item and listener only when a listener was supplied.
        if(onMenuItemClick != null)
        {
            holder.webdavResMenuBtnLayout.setTag(oneItem);
            holder.webdavResMenuBtnLayout.setOnClickListener(onMenuItemClick);
        }

        // Whatever the item type, the menu-button layout is then set to GONE.
        holder.webdavResMenuBtnLayout.setVisibility(View.GONE);

        if(holder.webdavResTotalLayout != null)
        {
            FontController.setDefaultTypefaceToView(holder.webdavResTotalLayout, activity);
            holder.webdavResTotalLayout.setOnClickListener(webdavResClickListener);
            holder.webdavResTotalLayout.setBackgroundColor(bgColorForWebdavRes);
        }

        if(holder.webdavResBottomLineLayout != null)
        {
            /**#1
             * Для самой последней строки, и для "Папки.." НЕ выводим полосу */
            boolean bShouldBeBottomLine = (!isUpLevelFolderItem && position != totalCount-1);
            /**#2
             * Для папки, за которой идёт файл, полосу также НЕ выводим */
            if (isFolderItem && bShouldBeBottomLine)
            {
                // This guard keeps position + 1 inside the list before the next item is read.
                // Example with [navigation, folderA, fileB, fileC]: row 0 is the navigation row
                // and gets no line, row 1 is a folder followed by a file and gets no line, row 2
                // gets a line, and row 3 is last and gets no line.
                if(position < totalCount-1)
                {
                    int nextPosIdx = position + 1;
                    WebDavResourceItemClass oNextItem = webDavResourceItems.get(nextPosIdx);
                    if(oNextItem != null && !oNextItem.getIsFolder())
                        bShouldBeBottomLine = false;
                }
            }

            // A 5 dp left inset converted to pixels. At density 2.0 it comes to 10 px.
            int dpToPxMarginLeft = 0 + FontController.getPixelsFromDP(5.0f, activity);
            holder.webdavResBottomLineLayout.setPadding(dpToPxMarginLeft, 0, 0, 0);
            // INVISIBLE rather than GONE keeps every row the same height whether or not its line
            // is shown.
            holder.webdavResBottomLineLayout.setVisibility(bShouldBeBottomLine ? View.VISIBLE : View.INVISIBLE);

            // Colors are only set when the line is visible. A hidden line keeps whatever colors it
            // had.
            if(bShouldBeBottomLine)
            {
                if(holder.webdavResTopLineImg != null)
                {
                    String topLineColor = isFolderItem ? WEB_DAV_RES_FOLDER_TOP_LINE_COLOR : WEB_DAV_RES_TOP_LINE_COLOR;
                    holder.webdavResTopLineImg.setBackgroundColor(Color.parseColor(topLineColor));
                }

                if(holder.webdavResBottomLineImg != null)
                {
                    String bottomLineColor = isFolderItem ? WEB_DAV_RES_FOLDER_TOP_LINE_COLOR : WEB_DAV_RES_BOTTOM_LINE_COLOR;
                    holder.webdavResBottomLineImg.setBackgroundColor(Color.parseColor(bottomLineColor));
                }
            }
        }
    }

}
