/*
 * Binds a list of UserInfoItemClass entries to rows of user_info_item_layout, and each row takes
 * one of three forms: an avatar image, a plain text block, or an icon with a caption and an HTML
 * value. Rows are recycled through a ViewHolder kept as the row's tag. The row builder is static,
 * so other code can use it without an adapter instance. The avatar's size state lives in the
 * ImageView's own tag string. getTagForImgSizes writes that string, and changeImageSize and the
 * tap listener read it back, so each tap switches the image between small and large.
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
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.CustomMovementMethod;
import ru.talvovan.saharprom.utils.ElementInfoAvatarDrawableValidator;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class UserInfoListAdapter extends ArrayAdapter {
    private User userElement;
    private final BaseActivity context;
    private List<UserInfoItemClass> userInfoItems;
    private String maxAvatar, minAvatar;
    private int defImgWidth = -1;
    private float avatarOriginalWidth = -1, avatarOriginalHeight = -1;

    public UserInfoListAdapter(BaseActivity context, List<UserInfoItemClass> data, User user,
                               String maxAvatar, String minAvatar) {
        // The base ArrayAdapter gets no items. getCount and getItem are overridden to read the
        // stored userInfoItems list directly, so changes to that list show only after
        // notifyDataSetChanged.
        super(context, R.layout.user_info_item_layout);
        this.context = context;
        this.userElement = user;
        this.userInfoItems = data;
        this.maxAvatar = maxAvatar;
        this.minAvatar = minAvatar;
    }

    @Override
    public int getCount() {
        return userInfoItems.size();
    }

    @Override
    public Object getItem(int position) {
        return userInfoItems.get(position);
    }

    /**
     * Replaces only the user whose avatar is drawn; the item list stays. Rebinding then redraws
     * every visible row with the new user.
     */
    public void swapUser (User user) {
        this.userElement = user;
        notifyDataSetChanged();
    }

    /**
     * Sizes the avatar view for its large or small form from the original image size stored in its
     * tag. Large form fills the screen width and keeps the aspect ratio: with a width of 1080 and
     * an original of 200x100, coeff is 5.4, giving 1080x540. Small form fits the image into a box
     * of 2*defHeight height and twice that width, and never enlarges it. The row padding changes
     * with the form.
     */
    public static void changeImageSize (ImageView img, LinearLayout totalLayout, TextView channelBtn, LinearLayout channelLayot,
                                        boolean makeLarge, BaseActivity context, int leftOffset) {
        if (img != null && totalLayout != null) {
            img.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)img.getLayoutParams();
            if (params == null) params = new LinearLayout.LayoutParams(-2, -2);
            float avatarOriginalWidth = 0, avatarOriginalHeight = 0;

            int defImgWidth = -1;

            // The tag must be a String in the "aow=..;aoh=..;diw=..;large=.." layout from
            // getTagForImgSizes. Fields are cut in that order and their prefixes stripped. Without
            // a tag the sizes stay 0, which selects the fallback sizing below.
            String prevImgTag = (String)img.getTag();
            if (prevImgTag != null) {
                StringEx.SimpleParse2 p = new StringEx.SimpleParse2(prevImgTag);
                String aWidth = p.cutBefore(";").replaceAll("aow=", "");
                String aHeight = p.cutBefore(";").replaceAll("aoh=", "");
                String aDefImgWidth = p.cutBefore(";").replaceAll("diw=", "");

                avatarOriginalWidth = StringEx.strToInt(aWidth, 0);
                avatarOriginalHeight = StringEx.strToInt(aHeight, 0);
                defImgWidth = StringEx.strToInt(aDefImgWidth, -1);
            }
            int topVerticalPadding = FontController.getPixelsFromDP(5, context);
            // Screen width is the limit for the large form and the base for the space left beside
            // the channel button.
            float maxImgSize = context.getAvailableScreenSize().x;
            if (makeLarge) {
                totalLayout.setPadding(0, 0, 0, topVerticalPadding);
                if (avatarOriginalHeight > 0 && avatarOriginalWidth > 0) {
                    float coeff = maxImgSize / avatarOriginalWidth;
                    params.height = (int)(avatarOriginalHeight * coeff);
                    params.width = (int)maxImgSize;
                } else {
                    // With no known original size the view falls back to WRAP_CONTENT height and
                    // MATCH_PARENT width.
                    params.height = -2;
                    params.width = -1;
                }
            } else {
                totalLayout.setPadding(leftOffset, topVerticalPadding, FontController.getPixelsFromDP(10, context), topVerticalPadding);
                //по умолчанию - область высотой 2 * defHeight и шириной вдвое больше, в неё вписывается изображение
                int imgHeight = ResImages.getInstance().defHeight * 2;
                int imgWidth = imgHeight * 2;
                // Example with defHeight 50 and so a box of 200 wide by 100 high. An 80x60
                // original fits inside and stays 80x60. A 400x300 original is fitted by height:
                // 100/300*400 gives about 133, so it becomes 133x100. A 600x100 original overflows
                // by width, so it is set to 200 wide and 200/600*100 = 33 high.
                if ((avatarOriginalWidth > 0) && (avatarOriginalHeight > 0)) {
                    float defImgHeight = imgHeight;
                    if ((avatarOriginalHeight < defImgHeight) && (avatarOriginalWidth < imgWidth)) {
                        imgHeight = (int)avatarOriginalHeight;
                        imgWidth = (int)avatarOriginalWidth;
                    } else {
                        float maxImgWidth = imgWidth;
                        float scaledWidth = defImgHeight / avatarOriginalHeight * avatarOriginalWidth;
                        if (scaledWidth < maxImgWidth) {
                            imgHeight = (int)defImgHeight;
                            imgWidth = (int)scaledWidth;
                        } else {
                            imgWidth = (int)maxImgWidth;
                            imgHeight = (int)(maxImgWidth / avatarOriginalWidth * avatarOriginalHeight);
                        }
                    }
                }
                if (channelLayot != null) {
                    // The width available to the image is the screen width, minus leftOffset,
                    // minus 15dp, minus the channel layout's measured width. For example, 1080 - 0
                    // - 45 - 300 = 735, so an 800x400 image shrinks to 735x367.
                    int choppableSize = (int)maxImgSize - leftOffset - FontController.getPixelsFromDP(15, context);
                    channelLayot.measure(-2, -2);
                    choppableSize -= channelLayot.getMeasuredWidth();
                    // изображение не должно заходить на кнопку канала, иначе ужимаем его пропорционально
                    if (imgWidth > choppableSize) {
                        imgHeight = (int)((float)imgHeight / imgWidth * choppableSize);
                        imgWidth = choppableSize;
                    }
                }
                params.height = imgHeight;
                params.width = imgWidth;
            }
            params.setMargins(0, 0, 0, 0);
            img.setLayoutParams(params);
            // The tag is rewritten with the same original sizes and the new form, so the next call
            // and the tap listener see which form is showing now.
            img.setTag(getTagForImgSizes((int)avatarOriginalWidth, (int)avatarOriginalHeight, defImgWidth, makeLarge));

            // The channel layout is shown only in the small form, and only when the channel
            // button's tag is an Element; otherwise it is hidden.
            int choppableUsage = View.GONE;

            if (!makeLarge) {
                Object interType = null;
                if (channelBtn != null) {interType = channelBtn.getTag();}
                if (interType instanceof Element) {choppableUsage = View.VISIBLE;}
            } else {
                choppableUsage = View.GONE;
            }
            if (channelLayot != null) {channelLayot.setVisibility(choppableUsage);}
        }
    }

    /**
     * Builds the size tag read by changeImageSize and the tap listener. For example, (200, 100,
     * -1, true) gives "aow=200;aoh=100;diw=-1;large=true". The field order must match the parsing
     * order in changeImageSize.
     */
    public static String getTagForImgSizes (int origW, int origH, int defImgWidth, boolean imgForm) {
        return String.format("aow=%d;aoh=%d;diw=%d;large=%s", origW, origH, defImgWidth, imgForm? "true": "false");
    }

    public static View getViewForUserInfoItem(BaseActivity context, UserInfoItemClass userInfoItem, View convertView, ViewGroup parent, User userElement, String maxAvatar, String minAvatar) {
        final ViewHolder holder;
        // The layout is inflated only for a new row. Its child views are looked up once and cached
        // in the holder, and a recycled row takes the holder back from its tag.
        if (convertView == null) {
            convertView = BaseActivity.getOwnLayoutInflater(context).inflate(R.layout.user_info_item_layout, parent, false);
            ImageView inItemImg = convertView.findViewById(R.id.userInfoItemImg);
            TextView inItemValue = convertView.findViewById(R.id.userInfoItemValue);
            TextView inItemCaption = convertView.findViewById(R.id.userInfoItemCaption);
            TextView inItemText = convertView.findViewById(R.id.userInfoItemText);
            ImageView inItemImageImg = convertView.findViewById(R.id.userInfoItemImageView);
            LinearLayout infoItemLayout = convertView.findViewById(R.id.userInfoItemLay);
            LinearLayout infoItemTotalLayout = convertView.findViewById(R.id.userInfoItemTotalLayout);
            LinearLayout infoItemChannelLayout = convertView.findViewById(R.id.userInfoItemChannelLayout);
            TextView choppableBtn = convertView.findViewById(R.id.userInfoItemChannelBtn);
            holder = new ViewHolder();
            holder.infoItemIcon =  inItemImg;
            holder.infoItemValue = inItemValue;
            holder.infoItemCaption = inItemCaption;
            holder.infoItemText = inItemText;
            holder.infoItemImageView = inItemImageImg;
            holder.textLayout = infoItemLayout;
            holder.totalLayout = infoItemTotalLayout;
            holder.channelLayout = infoItemChannelLayout;
            holder.channelBtn = choppableBtn;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //определение видимости
        int textVisibility;
        int anotherVisibility;
        int avatarVisibility = View.GONE;
        int textLayoutVisibility = View.GONE;
        if (userInfoItem.isItemText()) {
            textVisibility = View.VISIBLE;
            anotherVisibility = View.GONE;
        } else {
            textVisibility = View.GONE;
            anotherVisibility = View.VISIBLE;
        }
        //установка видимости
        String chanPicString = null;
        // An avatar entry overrides the choice above: it hides all text parts, and it shows the
        // image only when a user is set. Its URL value goes onto the channel button's tag; for
        // every other entry that tag is null.
        if (userInfoItem.isItemAvatar()) {
            textLayoutVisibility = View.GONE;
            anotherVisibility = View.GONE;
            textVisibility = View.GONE;
            chanPicString = userInfoItem.getItemUrlValue();
            if (userElement != null) {
                avatarVisibility = View.VISIBLE;
            }
            else avatarVisibility = View.GONE;
        } else {
            textLayoutVisibility = View.VISIBLE;
        }
        if (holder.textLayout != null) {holder.textLayout.setVisibility(textLayoutVisibility);}
        if (holder.infoItemIcon != null) {holder.infoItemIcon.setVisibility(anotherVisibility);}
        if (holder.infoItemCaption != null) {holder.infoItemCaption.setVisibility(anotherVisibility);}
        if (holder.infoItemValue != null) {holder.infoItemValue.setVisibility(anotherVisibility);}
        if (holder.infoItemText != null) {holder.infoItemText.setVisibility(textVisibility);}
        if (holder.infoItemImageView != null) {holder.infoItemImageView.setVisibility(avatarVisibility);}
        // Hidden by default on each bind; only changeImageSize can make it visible again.
        if (holder.channelLayout != null) {holder.channelLayout.setVisibility(View.GONE);}
        if (holder.channelBtn != null) {
            final int topVerticalPadding = FontController.getPixelsFromDP(5, context);
            FontController.setDefaultTypefaceToView(holder.channelBtn, context);
            FontController.setTextSizeToViewMedium(holder.channelBtn);
            holder.channelBtn.setTextColor(Color.parseColor("#FFFFFF"));
            holder.channelBtn.setPadding(2 * topVerticalPadding, topVerticalPadding, 2 * topVerticalPadding, topVerticalPadding);
            holder.channelBtn.setTag(chanPicString);
            holder.channelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view != null) {
                        String ref = (String)view.getTag();
                        if (ref != null) {
                            if (ref.length() > 0) {
                                //действие по нажатию пока не задано
                            }
                        }
                    }
                }
            });
        }
        // In this branch, curSize true means the image is currently large, and a missing tag
        // counts as small. Sizing runs first, using the sizes tagged at the previous bind. The tag
        // is then rewritten with the chosen drawable's intrinsic sizes. A drawable without an
        // intrinsic size reports -1, so a later sizing pass takes the fallback path.
        if (userInfoItem.isItemAvatar()) {
            if (userElement != null && holder.infoItemImageView != null) {
                Object imgTag = holder.infoItemImageView.getTag();
                boolean curSize;
                String imgTagString = "large=false";
                if (imgTag != null) {
                    imgTagString = imgTag.toString();
                }
                curSize = !(imgTagString.contains("large=false"));
                changeImageSize(holder.infoItemImageView, holder.totalLayout, holder.channelBtn, holder.channelLayout,
                        curSize, context, 0);
                Drawable imgDraw;
                if (curSize) imgDraw = ElementInfoAvatarDrawableValidator.getAvatarForInfoDrawable(maxAvatar, userElement);
                else imgDraw = ElementInfoAvatarDrawableValidator.getAvatarForInfoDrawable(minAvatar, userElement);
                float avatarOriginalWidth = 0, avatarOriginalHeight = 0;
                if (imgDraw != null) {
                    avatarOriginalHeight = imgDraw.getIntrinsicHeight();
                    avatarOriginalWidth = imgDraw.getIntrinsicWidth();
                }
                holder.infoItemImageView.setTag(getTagForImgSizes((int)avatarOriginalWidth, (int)avatarOriginalHeight, -1, curSize));
                holder.infoItemImageView.setImageDrawable(imgDraw);
                holder.infoItemImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            Object imgTag = view.getTag();
                            String imgTagString = "large=false";
                            if (imgTag != null) {
                                imgTagString = imgTag.toString();
                            }
                            //по нажатию размер переключается: маленькая картинка увеличивается, большая уменьшается
                            boolean curSize = imgTagString.contains("large=false");
                            // The channel views are found through the image's parent rather than
                            // the holder. The cast expects that parent to be a LinearLayout. The
                            // user and the avatar keys are those captured when this row was last
                            // bound.
                            LinearLayout tlayout = (LinearLayout)view.getParent();
                            TextView choppableBtn = tlayout.findViewById(R.id.userInfoItemChannelBtn);
                            LinearLayout channelLayout = tlayout.findViewById(R.id.userInfoItemChannelLayout);
                            changeImageSize((ImageView) view, tlayout, choppableBtn, channelLayout, curSize, context, 0);
                            Drawable imgDraw;
                            if (curSize) imgDraw = ElementInfoAvatarDrawableValidator.getAvatarForInfoDrawable(maxAvatar, userElement);
                            else imgDraw = ElementInfoAvatarDrawableValidator.getAvatarForInfoDrawable(minAvatar, userElement);
                            ((ImageView) view).setImageDrawable(imgDraw);
                        }
                    }
                });
            }
        } else if (userInfoItem.isItemText()) {
            if (holder.infoItemText != null) {
                FontController.setDefaultTypefaceToView(holder.infoItemText, context);
                holder.infoItemText.setText(userInfoItem.getItemValue());
            }
        } else {
            // An empty icon name leaves the icon view's current drawable untouched.
            if (holder.infoItemIcon != null) {
                String iconResName = userInfoItem.getIconResName();
                if (iconResName != null) {
                    if (iconResName.length() > 0) {
                        holder.infoItemIcon.setImageDrawable(ResImages.getDrawable(iconResName));
                    }
                }
            }
            if (holder.infoItemCaption != null) {
                String itemCaption = userInfoItem.getItemCaption();
                FontController.setDefaultTypefaceToView(holder.infoItemCaption, context);
                FontController.setTextSizeToViewSmall(holder.infoItemCaption);
                holder.infoItemCaption.setText(itemCaption);
            }
            if (holder.infoItemValue != null) {
                String itemValue = userInfoItem.getItemValue();
                FontController.setDefaultTypefaceToView(holder.infoItemValue, context);
                FontController.setTextSizeToViewMedium(holder.infoItemValue);
                // The value is parsed as HTML. Links inside it become tappable through
                // CustomMovementMethod, and they are drawn in a fixed dark blue.
                holder.infoItemValue.setText(getCorrectedHtmlFromContent(itemValue));
                holder.infoItemValue.setMovementMethod(CustomMovementMethod.getInstance(context));
                holder.infoItemValue.setLinkTextColor(Color.parseColor("#002880"));
            }
        }
        convertView.measure(0, 0); //измеряем view, чтобы не получить нулевую высоту
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfoItemClass userInfoItem = (UserInfoItemClass)getItem(position);
        // An entry missing at this position returns the passed convertView as it is, which may be
        // null.
        if (userInfoItem == null) return convertView;
        return getViewForUserInfoItem(context, userInfoItem, convertView, parent, userElement, maxAvatar, minAvatar);
    }


    /**
     * Turns null into an empty Spannable. For every URLSpan it lays an UnderlineSpan subclass over
     * the same range that switches underlining off, while the URLSpan stays and the link still
     * works. The casts rely on Html.fromHtml returning a Spannable.
     */
    public static Spannable getCorrectedHtmlFromContent(String value) {
        if (value == null) {
            return (Spannable)Html.fromHtml("");
        }
        Spannable spans = (Spannable) Html.fromHtml(value);
        URLSpan[] urls = spans.getSpans(0, spans.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            spans.setSpan(new UnderlineSpan() {
                              // Убираем у ссылки подчеркивание
                              @Override
                              public void updateDrawState(TextPaint tp) {
                                  tp.setUnderlineText(false);
                              }
                          }, spans.getSpanStart(span), spans.getSpanEnd(span), 0
            );
        }
        return spans;
    }

    /**
     * Caches the row's child views found at inflation. Any of them may be null if the layout lacks
     * it, which is why each use checks for null first.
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

    /**
     * Returns false for every call, telling the list that its rows may differ in being enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return (false);
    }
}
