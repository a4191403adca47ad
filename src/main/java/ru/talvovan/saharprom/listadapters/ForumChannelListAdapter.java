/*
 * Supplies the rows of a forum channel list, each with an avatar, a name and an optional parent
 * line, and recycles inflated rows through a holder kept in the row's tag. getView inflates or
 * reuses a row and hands it to bindView. bindView takes the avatar from the item's element if it
 * has one. Otherwise it looks in the avatars map keyed by the avatar string, and failing that
 * builds it from a temporary element, storing real images back into both maps supplied by the
 * caller while holding a lock on each map. The click listeners are attached once per inflated row
 * and find their item through the tag that bindView puts on the clicked view.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class ForumChannelListAdapter extends BaseArrayAdapterWithUrls {

    /**
     * Used for inflation, fonts and dp-to-pixel conversion.
     */
    private final Activity context;
    private List<ForumChannelItemClass> forumChannelItems;

    View.OnClickListener onForumChannelClickListener;
    View.OnClickListener onForumAvatarClickListener;
    /**
     * Avatar string to drawable; when null, lookups and stores are skipped.
     */
    private HashMap<String, Drawable> avatars = null;
    /**
     * Element to avatar string, filled only when a real image was produced for a temporary
     * element.
     */
    private HashMap<Element, String> elementsWithAvatars = null;

    public ForumChannelListAdapter(Activity context,
                                   List<ForumChannelItemClass> forumChannelItems,
                                   View.OnClickListener onForumChannelClickListener,
                                   View.OnClickListener onForumAvatarClickListener,
                                   HashMap<String, Drawable> avatars,
                                   HashMap<Element, String> elementsWithAvatars) {
        // The same layout is inflated directly in getView, so both places must name one resource.
        super(context, R.layout.one_application_item_layout);
        this.context = context;
        this.forumChannelItems = forumChannelItems;
        this.onForumChannelClickListener  = onForumChannelClickListener;
        this.onForumAvatarClickListener  = onForumAvatarClickListener;
        this.avatars = avatars;
        this.elementsWithAvatars = elementsWithAvatars;
    }

    public int getCount () {
        // The caller's list is kept, not copied, so changes the caller makes to it are seen on the
        // next call.
        return forumChannelItems.size();
    }

    public Object getItem (int position) {
        return forumChannelItems.get(position);
    }

    /**
     * Any field can be null if the layout lacks that id, and bindView checks each one before use.
     */
    public static final class ApplicationViewHolder {
        ImageView forumChannelImage;
        TextView forumChannelName;
        TextView forumChannelParentName;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

    public View getView (int position, View convertView, ViewGroup parent) {
        ForumChannelItemClass fcic = (ForumChannelItemClass) getItem (position);
        // A null item leaves convertView as it came, which may itself be null.
        if (fcic == null) return convertView;

        // Ячейка еще не создавалась - создаем ячейку и заполняем все вложенные виждеты
        ApplicationViewHolder holder;
        if (convertView == null) {

            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            // The parent is passed with attachToRoot false so the row gets layout params for this
            // parent without being added to it.
            convertView = inflater.inflate (R.layout.one_application_item_layout, parent, false);

            holder = new ApplicationViewHolder ();

            holder.forumChannelImage = (ImageView) convertView.findViewById(R.id.applicationItemImage);
            holder.forumChannelName = (TextView) convertView.findViewById(R.id.applicationItemName);
            holder.forumChannelParentName = (TextView) convertView.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout) convertView.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout) convertView.findViewById(R.id.applicationItemBottomLine);

            // One listener instance serves every row; it tells rows apart by the item set as the
            // view's tag in bindView.
            if (onForumChannelClickListener!=null && holder.clickLayout!=null) {
                holder.clickLayout.setOnClickListener(onForumChannelClickListener);
            }

            if (onForumAvatarClickListener!=null && holder.forumChannelImage!=null) {
                holder.forumChannelImage.setOnClickListener(onForumAvatarClickListener);
            }

            convertView.setTag(holder);

        } else {
            // Получить ранее созданных представителей
            holder = (ApplicationViewHolder)convertView.getTag();
        }

        // Присваиваем значения вложенным виджетам
        if (fcic!=null)
            bindView (holder,fcic);
        return convertView;
    }

    private void bindView (ApplicationViewHolder holder, ForumChannelItemClass fcic) {

        int horMarg = 0;
        if (holder.forumChannelImage!=null) {
            final ResImages ri = ResImages.getInstance();
            // horMarg keeps the image width for the bottom-line indent and stays 0 when the row
            // has no image view.
            horMarg = ri.defWidth;
            FontController.setNewSizeToImageView(holder.forumChannelImage,ri.defWidth,ri.defHeight);
            holder.forumChannelImage.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable d = null;

            // An item with an element uses that element's avatar directly and neither reads nor
            // writes the caches.
            if (fcic.getElement()!=null) {
                d = fcic.getElement().getRoundedAvatarDrawable(null).drawable;
            } else {

                String avatar = fcic.getAvatar();

                // The cache is read only for a non-empty avatar string; an empty or null one goes
                // straight to the temporary element.
                if (this.avatars!=null && avatar!=null && avatar.length()>0) {
                    synchronized (this.avatars) {
                        d = this.avatars.get(avatar);
                    }
                }

                if (d==null) {
                    Element e = Container.ensureTempElement(fcic.getElementId(),fcic.getElementCatId(),fcic.getName());
                    Element.DrawableResult dr = e.getRoundedAvatarDrawable(avatar);
                    d = dr.drawable;
                    // Results whose realImg is false are not cached, so the next bind of the same
                    // avatar goes through ensureTempElement again.
                    if (dr.realImg) {
                        if (this.avatars != null) {
                            synchronized (this.avatars) {
                                this.avatars.put(avatar, d);
                            }
                        }
                        if (this.elementsWithAvatars != null) {
                            synchronized (this.elementsWithAvatars) {
                                elementsWithAvatars.put(e, avatar);
                            }
                        }
                    }
                }

            }

            holder.forumChannelImage.setImageDrawable(d);
            // The avatar listener reads this tag to learn which item was tapped.
            holder.forumChannelImage.setTag(fcic);
        }
        if (holder.mainLayout!=null) {
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
        }
        if (holder.clickLayout!=null) {
            holder.clickLayout.setTag(fcic);
        }

        if (holder.forumChannelName != null)
        {
            FontController.setFontToChild(holder.forumChannelName,context);

            FontController.setTextSizeToView(holder.forumChannelName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());

            holder.forumChannelName.setText(fcic.getName());
        }

        if (holder.forumChannelParentName != null)
        {
            FontController.setFontToChild(holder.forumChannelParentName,context);
            FontController.setTextSizeToView(holder.forumChannelParentName,FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

            String pn = fcic.getParentInfo();
            // strDef turns a null parent text into an empty string, and the line below then hides
            // the view for both null and empty.
            holder.forumChannelParentName.setText(StringEx.strDef(pn,""));
            holder.forumChannelParentName.setVisibility(pn!=null && pn.length()>0 ? View.VISIBLE : View.GONE);
        }

        if (holder.bottomLine!=null) {
            // The indent is image width plus 1 dp plus 10 dp; with defWidth 120 and the two dp
            // values converting to 2 and 20 pixels, the margin is 142.
            int leftMarg = horMarg+ FontController.getPixelsFromDP(1,context)+FontController.getPixelsFromDP(10,context);
            setNewMarginToLinearLayout(holder.bottomLine,leftMarg);
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Returns quietly when either the layout or its layout params are null.
     */
    private void setNewMarginToLinearLayout(LinearLayout l, int leftMargin) {
        if (l==null) return;
        // sets the left margin in pixels, the other margins become 0
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) l.getLayoutParams();
        if (llp != null) {
            llp.setMargins(leftMargin, 0, 0, 0);
        }
    }

    /**
     * Every row reports itself as enabled, so all rows can be clicked.
     */
    public boolean areAllItemsEnabled() {
        return true;
    }

}
