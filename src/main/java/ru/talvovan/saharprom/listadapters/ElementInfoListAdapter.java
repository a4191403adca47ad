/*
 * Adapts a list of ElementInfoItemClass rows to a list view, building each row from one inflated
 * layout whose parts are shown or hidden by row kind. Avatar rows show a picture of the adapter's
 * current element that switches on click between a small square and full screen width. Text rows
 * show a single text block, and other rows show an icon, a caption and an HTML value with links.
 * The row builder and size helpers are static and take everything as arguments. Image sizes and
 * the large/small mode travel between calls as a string kept in the image view's tag.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CustomMovementMethod;
import ru.talvovan.saharprom.utils.ElementInfoAvatarDrawableValidator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * The superclass gets no array; count and items come from infoItems, so changes to that list
 * appear only after notifyDataSetChanged.
 */
public class ElementInfoListAdapter extends ArrayAdapter {

    private int defImgWidth = -1;

    private float avatarOriginalWidth = -1;
    private float avatarOriginalHeight = -1;

    /**
     * Cached child views of one row, stored as the row view's tag so recycled rows skip
     * findViewById; any of them may be null, and every use checks that.
     */
    public static final class ViewHolder {
        ImageView infoItemIcon;
        TextView infoItemValue;
        TextView infoItemCaption;
        TextView infoItemText;
        ImageView infoItemImageView;
        LinearLayout textLayout;
        LinearLayout totalLayout;
        LinearLayout channelLayout;
        TextView channelBtn;
    }

    private final BaseActivity context;

    private List<ElementInfoItemClass> infoItems;

    // элемент, по полям которого строятся пункты списка (нужен для вывода аватары)
    private Element element;

    /**
     * The list is kept by reference, not copied, so the caller's later edits to it are what the
     * adapter shows.
     */
    public ElementInfoListAdapter(BaseActivity context, List<ElementInfoItemClass> listStrings, Element element) {
        super(context, R.layout.user_info_item_layout);
        this.context = context;
        this.element = element;
        infoItems = listStrings;
    }

    @Override
    public int getCount() {
        return infoItems.size();
    }

    @Override
    public Object getItem(int i) {
        return infoItems.get(i);
    }

    /**
     * Only the element changes; the rows stay the same, and the redraw makes avatar rows fetch the
     * new element's picture.
     */
    public void swapElement(Element newElement) {
        element = newElement;
        notifyDataSetChanged();
    }


    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // переключает картинку между маленьким размером и шириной экрана; размеры хранятся в теге картинки

    public static void changeImageSize(ImageView iv, LinearLayout totalLayout, TextView channelBtn, LinearLayout channelLayout, boolean fullSize, BaseActivity ctx) {
        // Without the image or its containing layout nothing changes, not even the tag.
        if (iv == null || totalLayout == null) return;
        // Existing params are edited in place and set back below, so the image's other layout
        // settings survive.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        int actualOriginalImgWidth = 0;
        int actualOriginalImgHeight = 0;
        int actualSmallImgWidth = -1;

        // вытаскиваем размер оригинальной картинки, а также "первоочередной" размер маленькой картинки
        String tag = (String) iv.getTag();
        // Reads the "aow=..;aoh=..;diw=.." prefix written by getTagForImgSizes in that order; the
        // trailing large flag is ignored because fullSize decides. With no tag, the original sizes
        // stay 0 and the small width stays -1.
        if (tag != null) {
            StringEx.SimpleParse2 sp = new StringEx.SimpleParse2(tag);
            String aow = sp.cutBefore(";").replaceAll("aow=", "");
            String aoh = sp.cutBefore(";").replaceAll("aoh=", "");
            String diw = sp.cutBefore(";").replaceAll("diw=", "");
            actualOriginalImgWidth = StringEx.strToInt(aow, 0);
            actualOriginalImgHeight = StringEx.strToInt(aoh, 0);
            actualSmallImgWidth = StringEx.strToInt(diw, -1);
        }

        float paddingInDP = 5;
        int paddingInPix = FontController.getPixelsFromDP(paddingInDP, ctx);
        int visChannelBtn = View.GONE;

        if (fullSize) {
            totalLayout.setPadding(0, paddingInPix, 0, paddingInPix);
            // Scales to the available screen width and keeps the aspect ratio: an 800x600 original
            // on a screen 1080 pixels wide gives k = 1.35 and a 1080x810 image. Without known
            // original sizes the image just matches its parent's width.
            if (actualOriginalImgHeight > 0 && actualOriginalImgWidth > 0) {
                float screenWidth = ctx.getAvailableScreenSize().x;
                float k = screenWidth / (float)actualOriginalImgWidth;
                params.height = (int) (k * actualOriginalImgHeight);
                params.width = (int) screenWidth;
            } else {
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
            params.setMargins(0, 0, 0, 0);
        } else {
            totalLayout.setPadding(FontController.getPixelsFromDP(20F, ctx), paddingInPix, FontController.getPixelsFromDP(10F, ctx), paddingInPix);
            int marginLeft = FontController.getPixelsFromDP(10F, ctx);

            // если ширины нет, берем ширину картинки по умолчанию
            if (actualSmallImgWidth < 0) {
                // Falls back to the default info icon's minimum width; the value found is written
                // into the tag below, so later calls reuse it.
                Drawable dr = ResImages.getDrawable("@drawable;vmg_info_talvovan");
                if (dr != null) actualSmallImgWidth = dr.getMinimumWidth();
            }
            // In small mode the image is shifted right by 10dp plus that width and fixed at 50dp
            // square.
            marginLeft += actualSmallImgWidth;
            params.setMargins(marginLeft, 0, 0, 0);

            params.width = params.height = FontController.getPixelsFromDP(50F, ctx);
        }
        iv.setLayoutParams(params);
        // Rewrites the tag with the sizes read and the new mode, which is what lets the next tap
        // flip it.
        iv.setTag(getTagForImgSizes(actualOriginalImgWidth, actualOriginalImgHeight, actualSmallImgWidth, fullSize));

        // The channel row appears only in small mode and only when the channel button's tag holds
        // a non-empty URL; full size always hides it.
        if (!fullSize) {
            String btnUrl = null;
            if (channelBtn != null)
                btnUrl = (String) channelBtn.getTag();

            if (btnUrl != null && btnUrl.length() > 0) {
                visChannelBtn = View.VISIBLE;
            }
        } else visChannelBtn = View.GONE;

        if (channelLayout != null) channelLayout.setVisibility(visChannelBtn);
    }

    /**
     * Example: (800, 600, 48, true) gives "aow=800;aoh=600;diw=48;large=true". changeImageSize
     * parses the first three fields in this order, and the avatar code looks only for
     * "large=false".
     */
    public static String getTagForImgSizes(int actualOriginalImgWidth, int actualOriginalImgHeight, int actualSmallImgWidth, boolean fullSize) {
        return String.format("aow=%d;aoh=%d;diw=%d;large=%s", actualOriginalImgWidth, actualOriginalImgHeight, actualSmallImgWidth, fullSize ? "true" : "false");
    }

    // статический, чтобы его можно было вызывать и вне адаптера
    public static View getViewForElementInfoItem(BaseActivity context, ElementInfoItemClass eiic, View convertView, ViewGroup parent, Element element) {
        int p = 0;
        View rowView = convertView;
        ViewHolder holder;
        String channelUrl = null;
        // A row is inflated and its holder attached only when no recycled view is given; a
        // recycled view must come from this same layout so that its tag is a ViewHolder.
        if (rowView == null) {
            rowView = BaseActivity.getOwnLayoutInflater(context).inflate(R.layout.user_info_item_layout, parent, false);
            // configure view holder

            ImageView infoItemIcon = (ImageView) rowView.findViewById(R.id.userInfoItemImg);
            TextView infoItemValue = (TextView) rowView.findViewById(R.id.userInfoItemValue);
            TextView infoItemCaption = (TextView) rowView.findViewById(R.id.userInfoItemCaption);
            TextView infoItemText = (TextView) rowView.findViewById(R.id.userInfoItemText);
            ImageView infoItemImageView = (ImageView) rowView.findViewById(R.id.userInfoItemImageView);
            LinearLayout textLayout = (LinearLayout) rowView.findViewById(R.id.userInfoItemLay);
            LinearLayout totalLayout = (LinearLayout) rowView.findViewById(R.id.userInfoItemTotalLayout);
            LinearLayout channelLayout = (LinearLayout) rowView.findViewById(R.id.userInfoItemChannelLayout);
            TextView channelBtn = (TextView) rowView.findViewById(R.id.userInfoItemChannelBtn);

            holder = new ViewHolder();
            holder.infoItemIcon = infoItemIcon;
            holder.infoItemValue = infoItemValue;
            holder.infoItemCaption = infoItemCaption;
            holder.infoItemText = infoItemText;
            holder.infoItemImageView = infoItemImageView;
            holder.textLayout = textLayout;
            holder.totalLayout = totalLayout;
            holder.channelLayout = channelLayout;
            holder.channelBtn = channelBtn;
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Text rows show only the text block, and other rows show the icon, caption and value.
        // Avatar rows override both below and hide the whole text layout.
        int unVisibleTextVisibility = eiic.isItemText() ? View.VISIBLE : View.GONE;
        int visibleTextVisibility = eiic.isItemText() ? View.GONE : View.VISIBLE;
        int imageVisible = View.GONE, textLayoutVisible = View.VISIBLE;
        // The image is shown only when there is an element to draw, and the row's URL is passed on
        // to the channel button's tag.
        if (eiic.isItemAvatar()) {
            if (element != null) {
                imageVisible = View.VISIBLE;
            }
            channelUrl = eiic.getItemUrlValue();
            unVisibleTextVisibility = View.GONE;
            textLayoutVisible = View.GONE;
            visibleTextVisibility = View.GONE;
        }
        if (holder.textLayout != null) holder.textLayout.setVisibility(textLayoutVisible);
        if (holder.infoItemIcon != null)
            holder.infoItemIcon.setVisibility(visibleTextVisibility);
        if (holder.infoItemCaption != null)
            holder.infoItemCaption.setVisibility(visibleTextVisibility);
        if (holder.infoItemValue != null)
            holder.infoItemValue.setVisibility(visibleTextVisibility);
        if (holder.infoItemText != null)
            holder.infoItemText.setVisibility(unVisibleTextVisibility);
        if (holder.infoItemImageView != null)
            holder.infoItemImageView.setVisibility(imageVisible);
        // The channel row starts hidden on every bind; only changeImageSize can show it again.
        if (holder.channelLayout != null)
            holder.channelLayout.setVisibility(View.GONE);
        if(holder.channelBtn != null) {
            p = FontController.getPixelsFromDP(5F, context);
            FontController.setDefaultTypefaceToView(holder.channelBtn, context);
            holder.channelBtn.setTextColor(Color.parseColor("#FFFFFF"));
            holder.channelBtn.setPadding(2 * p, p, 2 * p, p);
            // channelUrl stays null for non-avatar rows, so a recycled button's old URL is
            // cleared.
            holder.channelBtn.setTag(channelUrl);
            holder.channelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        String url = (String) view.getTag();
                        if (url != null && url.length() > 0) {
                            // no action
                        }
                    }
                }
            });
        }
        if (eiic.isItemAvatar()) {
            if (element != null && holder.infoItemImageView != null) {
                Object objTag = holder.infoItemImageView.getTag();
                // A missing tag counts as small, and any tag lacking "large=false" counts as
                // large, so a recycled row keeps the size it last had.
                String tag = objTag == null ? "large=false" : objTag.toString();
                boolean isLarge = tag.contains("large=false") ? false : true;

                changeImageSize(holder.infoItemImageView, holder.totalLayout, holder.channelBtn, holder.channelLayout, isLarge, context);
                // After resizing, the tag is reset with zero original sizes and no small width,
                // which keeps only the mode.
                holder.infoItemImageView.setTag(getTagForImgSizes(0, 0, -1, isLarge));

                holder.infoItemImageView.setImageDrawable(ElementInfoAvatarDrawableValidator.getAvatarForInfoDrawable(null, element));

                // по нажатию переключаем размер картинки
                holder.infoItemImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            Object objTagCurrent = view.getTag();
                            String tagCurrent = objTagCurrent == null ? "large=false" : objTagCurrent.toString();
                            boolean isLargeCurrent = (tagCurrent.contains("large=false")) ? false : true;
                            // Relies on the image view's direct parent being the LinearLayout that
                            // also holds the channel button and layout; otherwise the cast fails.
                            LinearLayout currTotalLayout = (LinearLayout) view.getParent();
                            TextView btn = (TextView) currTotalLayout.findViewById(R.id.userInfoItemChannelBtn);
                            LinearLayout channelLay = (LinearLayout) currTotalLayout.findViewById(R.id.userInfoItemChannelLayout);
                            ImageView v = (ImageView) view;

                            // Passes the inverted mode, and changeImageSize stores it in the tag,
                            // so successive taps alternate between small and full size.
                            changeImageSize(v, currTotalLayout, btn, channelLay, !isLargeCurrent, context);
                            // The listener captured element when the row was bound, so after
                            // swapElement it keeps drawing the old element until the row is bound
                            // again.
                            v.setImageDrawable(ElementInfoAvatarDrawableValidator.getAvatarForInfoDrawable(null, element));
                        }
                    }
                });
            }
        } else if (eiic.isItemText()) {
            if (holder.infoItemText != null) {
                FontController.setDefaultTypefaceToView(holder.infoItemText, context);
                String val = eiic.getItemValue();
                holder.infoItemText.setText(val);
            }
        } else {
            // icon
            if (holder.infoItemIcon != null) {
                String resName = eiic.getIconResName();
                // A named icon gets a left padding of 0. Otherwise the icon view gets a left
                // padding equal to the default info icon's width, or 0 if that drawable is
                // missing. The other paddings are kept.
                if (resName != null && resName.length() > 0) {
                    holder.infoItemIcon.setImageDrawable(ResImages.getDrawable(resName));
                    p = 0;
                } else {
                    Drawable dr = ResImages.getDrawable("@drawable;vmg_info_talvovan");
                    p = dr == null ? 0 : dr.getMinimumWidth();
                }
                holder.infoItemIcon.setPadding(p, holder.infoItemIcon.getPaddingTop(), holder.infoItemIcon.getPaddingRight(), holder.infoItemIcon.getPaddingBottom());
            }
            // caption
            if (holder.infoItemCaption != null) {
                String caption = eiic.getItemCaption();
                FontController.setDefaultTypefaceToView(holder.infoItemCaption, context);
                FontController.setTextSizeToViewSmall(holder.infoItemCaption);
                holder.infoItemCaption.setText(caption);
            }
            // value
            if (holder.infoItemValue != null) {
                String val = eiic.getItemValue();
                FontController.setDefaultTypefaceToView(holder.infoItemValue, context);
                FontController.setTextSizeToViewMedium(holder.infoItemValue);
                // The value is parsed as HTML with link underlines turned off and is handed to
                // CustomMovementMethod for link handling.
                holder.infoItemValue.setText(getCorrectedHtmlFromContent(val));
                holder.infoItemValue.setMovementMethod(CustomMovementMethod.getInstance(context));
                holder.infoItemValue.setLinkTextColor(Color.parseColor("#002880"));
            }
        }
        // A spec of 0 means MeasureSpec.UNSPECIFIED, so the row is measured at its preferred size
        // before being returned.
        rowView.measure(0, 0);
        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ElementInfoItemClass item = (ElementInfoItemClass) this.getItem(position);
        // A null item returns the recycled view unchanged, which may itself be null.
        if (item == null) return convertView;
        return getViewForElementInfoItem(context, item, convertView, parent, element);
    }

    /**
     * The Html.fromHtml result is cast to Spannable so spans can be added; null content gives the
     * result for an empty string.
     */
    public static Spannable getCorrectedHtmlFromContent(String content) {
        if (content == null) return (Spannable) Html.fromHtml("");
        Spannable spannable = (Spannable) Html.fromHtml(content);
        URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
        // ссылки выводим без подчеркивания
        for(final URLSpan span : urls) {
            // The added span only switches underlining off in updateDrawState, and the URLSpan
            // stays in place, so the text keeps its link target; it is attached over the same
            // range with flags 0.
            spannable.setSpan(new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0);
        }
        return spannable;
    }
}
