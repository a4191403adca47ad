/*
 * Shows local File entries as rows of the same layout the WebDAV resource list uses, with
 * directories and files drawn differently. getView inflates a row or reuses a recycled one, caches
 * its child views in a ViewHolder kept as the view's tag, and calls the static fillViewForFile to
 * bind it. Directory status comes from File.isDirectory, which checks the file system at bind
 * time. No row click listener is set. The only interaction is the menu listener, which gets the
 * File from the tapped view's tag. The separator rule matches the WebDAV list, but there is no
 * navigation row.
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

import java.io.File;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.TalvovanNotificationsRepresentationController;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * The ArrayAdapter gets no items of its own. Rows come from the File list through the overridden
 * getCount and getItem.
 */
public class WebdavDownloadedFilesAdapter extends ArrayAdapter
{
    /**
     * Separator strip colors for file rows. Directory rows use the folder top color for both
     * strips.
     */
    private final static String DOWNLOADED_FILE_RES_TOP_LINE_COLOR = "#DEE5EB";
    private final static String DOWNLOADED_FILE_RES_BOTTOM_LINE_COLOR = "#D3D7DD";
    private final static String DOWNLOADED_FILE_RES_FOLDER_TOP_LINE_COLOR = "#F3F4F7";
    private final static String DOWNLOADED_FILE_RES_FOLDER_BOTTOM_LINE_COLOR = "#D3D7DD";

    private final BaseActivity context;
    /**
     * Held as given. getCount, getItem and the separator check read it directly.
     */
    private List<File> webdavDownloadedFiles;
    /**
     * Receives taps on the menu button and its layout. The tapped view's tag holds the File.
     */
    private View.OnClickListener onMenuItemClick;

    public WebdavDownloadedFilesAdapter(BaseActivity context, List<File> webdavDownloadedFiles, View.OnClickListener onMenuItemClick)
    {
        super(context, R.layout.one_webdav_res_row_layout);

        this.context = context;
        this.webdavDownloadedFiles = webdavDownloadedFiles;
        this.onMenuItemClick = onMenuItemClick;
    }

    @Override
    public int getCount()
    {
        // The list must be non-null. Its size is the number of rows.
        return webdavDownloadedFiles.size();
    }

    @Override
    public Object getItem(int position)
    {
        // The position must be in range, or List.get throws.
        return webdavDownloadedFiles.get(position);
    }

    /**
     * Caches child lookups for reuse. A field is null when the row lacks that id.
     */
    public static final class ViewHolder
    {
        ImageView fileImage;
        TextView fileText;
        RelativeLayout fileMenuBtnLayout;
        ImageView fileMenuBtn;
        LinearLayout fileTotalLayout;
        LinearLayout fileContentLayout;
        RelativeLayout fileImageRelativeLay;

        /**Ссылки добавляются и используются для вывода разделительной полосы внизу*/
        LinearLayout fileBottomLineLayout;
        ImageView fileTopLineImg;
        ImageView fileBottomLineImg;
    }

    @Override
    public boolean areAllItemsEnabled() { return false; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The list holds File objects, so the cast matches what getItem returns.
        File oneRowItem = (File) getItem(position);
        if(oneRowItem == null)
            return convertView;

        ViewHolder holder;
        LayoutInflater inflater;

        // A new row is inflated once. A recycled row gets its holder back from the tag.
        if (convertView == null)
        {
            inflater = BaseActivity.getOwnLayoutInflater(context);
            convertView = inflater.inflate(R.layout.one_webdav_res_row_layout, parent, false);
            holder = getHolderFromView(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        // Rebinds every time, because a recycled view keeps the previous file's icon, text and
        // tags.
        fillViewForFile(context, oneRowItem, holder, position, getCount(), webdavDownloadedFiles, onMenuItemClick);
        return convertView;
    }

    /**
     * Uses the same view ids as the WebDAV resource adapter's holder, so both depend on the same
     * row layout.
     */
    public static ViewHolder getHolderFromView(View row)
    {
        if(row == null)
            return null;

        ViewHolder holder = new ViewHolder();
        holder.fileImage = (ImageView) row.findViewById(R.id.oneWebdavResImageView);
        holder.fileText = (TextView) row.findViewById(R.id.oneWebdavResCaptionTextView);
        holder.fileMenuBtnLayout = (RelativeLayout) row.findViewById(R.id.oneWebdavResMenuBtnLayout);
        holder.fileMenuBtn = (ImageView) row.findViewById(R.id.oneWebdavResMenuBtn);
        holder.fileTotalLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResTotalLayout);
        holder.fileContentLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResContentLayout);
        holder.fileImageRelativeLay = (RelativeLayout) row.findViewById(R.id.oneWebdavResImageRelativeLay);
        holder.fileBottomLineLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResBottomLineLayout);
        holder.fileTopLineImg = (ImageView) row.findViewById(R.id.oneWebdavResBottomLineTopColor);
        holder.fileBottomLineImg = (ImageView) row.findViewById(R.id.oneWebdavResBottomLineBottomColor);

        return holder;
    }

    /**
     * Example: a directory gets the fixed folder color. A regular file, a missing path or null
     * gets 0 (fully transparent), since File.isDirectory is false for anything that is not an
     * existing directory.
     */
    public static int getBgColorForFileResLayout(File file)
    {
        if(file != null && file.isDirectory())
            return Color.parseColor("#E1E7F2");

        return 0;
    }

    /**
     * Binds one File into a holder. The background helper accepts null, but isDirectory below
     * dereferences file, so file must be non-null.
     */
    public static void fillViewForFile(Context activity, File file, ViewHolder holder,
                                       final int position, final int totalCount, List<File> webDavResourceItems,
                                       View.OnClickListener onMenuItemClick)
    {
        if(holder == null)
            return;

        final int bgColorForFileRes = getBgColorForFileResLayout(file);
        if(holder.fileContentLayout != null)
            holder.fileContentLayout.setBackgroundColor(bgColorForFileRes);

        // File.isDirectory is false for a path that no longer exists, so such an entry is drawn as
        // a file.
        boolean isFolderItem = file.isDirectory();

        if(holder.fileImage != null && holder.fileImageRelativeLay != null)
        {
            if (isFolderItem)
            {
                // Only the plain folder icon is used, since this list has no navigation row.
                String sDrawablePath = "$user_image;@drawable;vmg_empty_scale=1.0f;" + "vmg_mark_folder_simple";
                holder.fileImage.setImageDrawable(null);
                OldCompat.setBackground(holder.fileImageRelativeLay, ResImages.getDrawable(sDrawablePath));
            }
            else
            {
                int maxDefSize = ResImages.getInstance().getMaxDefSize();
                ResImages.setSizeToImg(holder.fileImage, maxDefSize, maxDefSize);
                holder.fileImage.setScaleType(ImageView.ScaleType.CENTER);
                holder.fileImage.setImageDrawable(ResImages.getDrawable("$user_image;@drawable;vmg_empty_scale=2.0f;vmg_notes_file"));
                OldCompat.setBackground(holder.fileImageRelativeLay,
                        new TalvovanNotificationsRepresentationController.ColorCircleDrawable("#E2E6F1"));
            }
        }

        // Caption styling matches the WebDAV list, but with a single text color for every row.
        if(holder.fileText != null)
        {
            FontController.setDefaultTypefaceToView(holder.fileText, activity);
            FontController.setTextSizeToView(holder.fileText, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            holder.fileText.setTextColor(Color.parseColor("#000000"));
            holder.fileText.setTypeface(holder.fileText.getTypeface(), Typeface.BOLD);
            holder.fileText.setSingleLine(true);

            // Directory names are cut at the end. File names are cut in the middle, so the
            // extension stays visible.
            if(isFolderItem)
                holder.fileText.setEllipsize(TextUtils.TruncateAt.END);
            else
                holder.fileText.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            // File.getName gives the last path segment, and "" is passed to StringEx.strDef as the
            // fallback.
            holder.fileText.setText(StringEx.strDef(file.getName(), ""));
        }

        // Every row shows the menu button, with the File as its tag so the listener can read it
        // back.
        if(holder.fileMenuBtn != null)
        {
            holder.fileMenuBtn.setImageDrawable(ResImages.getDrawable("@drawable;vmg_message_menu"));
            holder.fileMenuBtn.setTag(file);
            holder.fileMenuBtn.setOnClickListener(onMenuItemClick);
            holder.fileMenuBtn.setVisibility(View.VISIBLE);
        }

        // The menu layout is wired only when a listener was supplied. Unlike the WebDAV list, its
        // visibility is left unchanged here.
        if(onMenuItemClick != null)
        {
            holder.fileMenuBtnLayout.setTag(file);
            holder.fileMenuBtnLayout.setOnClickListener(onMenuItemClick);
        }

        // The background is set, but no click listener, so tapping the row body does nothing in
        // this list.
        if(holder.fileTotalLayout != null)
        {
            FontController.setDefaultTypefaceToView(holder.fileTotalLayout, activity);
            holder.fileTotalLayout.setBackgroundColor(bgColorForFileRes);
        }

        if(holder.fileBottomLineLayout != null)
        {
            // Полосы нет у последней строки и у папки, за которой идёт файл
            boolean bShouldBeBottomLine = (position != totalCount-1);

            if (isFolderItem && bShouldBeBottomLine)
            {
                // This guard keeps position + 1 inside the list. Example with [dirA, dirB, file1]:
                // dirA is followed by a directory and gets a line, dirB is followed by a file and
                // gets none, and file1 is last and gets none.
                if (position < totalCount - 1)
                {
                    int nextPosIdx = position + 1;
                    File oNextItem = (File) webDavResourceItems.get(nextPosIdx);
                    if (oNextItem != null && !oNextItem.isDirectory())
                        bShouldBeBottomLine = false;
                }
            }


            // A 5 dp left inset converted to pixels. At density 3.0 it comes to 15 px.
            int dpToPxMarginLeft = 0 + FontController.getPixelsFromDP(5.0f, activity);
            holder.fileBottomLineLayout.setPadding(dpToPxMarginLeft, 0, 0, 0);
            // INVISIBLE keeps the row height the same whether or not the separator shows.
            holder.fileBottomLineLayout.setVisibility(bShouldBeBottomLine ? View.VISIBLE : View.INVISIBLE);

            // Strip colors are applied only to a visible separator.
            if(bShouldBeBottomLine)
            {
                if(holder.fileTopLineImg != null)
                {
                    String topLineColor = isFolderItem ? DOWNLOADED_FILE_RES_FOLDER_TOP_LINE_COLOR : DOWNLOADED_FILE_RES_TOP_LINE_COLOR;
                    holder.fileTopLineImg.setBackgroundColor(Color.parseColor(topLineColor));
                }

                if(holder.fileBottomLineImg != null)
                {
                    String bottomLineColor = isFolderItem ? DOWNLOADED_FILE_RES_FOLDER_TOP_LINE_COLOR : DOWNLOADED_FILE_RES_BOTTOM_LINE_COLOR;
                    holder.fileBottomLineImg.setBackgroundColor(Color.parseColor(bottomLineColor));
                }
            }
        }
    }

}
