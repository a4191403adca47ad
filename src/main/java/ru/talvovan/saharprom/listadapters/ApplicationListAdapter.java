/*
 * Fills a list with rows built from ApplicationInfoItemClass entries, each showing an
 * application's avatar, a status icon, its name and a "Приложение …" parent caption. getView
 * inflates or recycles a row, keeps its child views in an ApplicationViewHolder, and passes it to
 * bindView, which fills each view and attaches the caller's click listeners. Avatars are read
 * from, and added to, a drawable map shared with the caller and keyed by avatar ID. Each element
 * whose avatar was built here is recorded in a second shared map. Both maps are locked on the map
 * object itself while they are read or written.
 */
package ru.talvovan.saharprom.listadapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.ElementViewCacheContainer;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.AppInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class ApplicationListAdapter extends ArrayAdapter {

    private final Activity context;
    private View.OnClickListener onApplicationClickListener;
    private List<ApplicationInfoItemClass> applicationItems;
    private View.OnClickListener onAvatarClickListener;

    /**
     * Shared with the caller and may be null, in which case a new avatar is built on every bind
     * without caching.
     */
    private HashMap<String, Drawable> avatars = null;

    /**
     * Receives each temporary element whose rounded avatar was built here, mapped to its avatar
     * ID; may be null.
     */
    private HashMap<Element, String> elementsWithAvatars = null;

    public ApplicationListAdapter(Activity context, List<ApplicationInfoItemClass> applicationItems, View.OnClickListener onApplicationClickListener,
                            HashMap<String, Drawable> avatars, HashMap<Element, String> elementsWithAvatars, View.OnClickListener onAvatarClickListener) {

        // Only the layout resource reaches ArrayAdapter, and its own item list stays empty, so
        // getCount and getItem answer from applicationItems and rows change only through that
        // list.
        super(context, R.layout.one_application_item_layout);

        this.context = context;
        this.applicationItems = applicationItems;
        this.onApplicationClickListener = onApplicationClickListener;
        this.onAvatarClickListener = onAvatarClickListener;
        this.avatars = avatars;
        this.elementsWithAvatars = elementsWithAvatars;

    }

    @Override
    public int getCount() {

        // The caller's list is held by reference, so entries the caller adds or removes are
        // counted here; a null list throws.
        return applicationItems.size();

    }

    @Override
    public Object getItem(int i) {

        return applicationItems.get(i);

    }

    @Override
    public boolean areAllItemsEnabled(){

        return true;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View resultView = convertView;
        ApplicationViewHolder holder;

        ApplicationInfoItemClass applicationInfoItem = (ApplicationInfoItemClass)getItem(position);

        // A row is built and bound only when its entry and application item are both non-null;
        // otherwise convertView is returned unchanged.
        if ((applicationInfoItem != null) && (applicationInfoItem.getApplicationItem() != null)) {

            if (resultView == null) {

                LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
                resultView = inflater.inflate(R.layout.one_application_item_layout, parent, false);

                holder = new ApplicationViewHolder();
                holder.appImage = (ImageView) resultView.findViewById(R.id.applicationItemImage);
                holder.appStatusImage = (ImageView) resultView.findViewById(R.id.applicationItemStatusImage);
                holder.appName = (TextView) resultView.findViewById(R.id.applicationItemName);
                holder.appParentName = (TextView) resultView.findViewById(R.id.applicationItemParentName);
                holder.mainLayout = (LinearLayout) resultView.findViewById(R.id.applicationItemMainLayout);
                holder.clickLayout = (LinearLayout) resultView.findViewById(R.id.applicationItemClickLayout);
                holder.bottomLine = (LinearLayout) resultView.findViewById(R.id.applicationItemBottomLine);
                // The holder travels with the row view, so a recycled row skips the findViewById
                // lookups.
                resultView.setTag(holder);

            } else {

                holder = (ApplicationViewHolder) resultView.getTag();

            }

            if (applicationInfoItem != null) {

                bindView(holder, applicationInfoItem);

            }

        }

        return resultView;

    }

    /**
     * With an avatar ID, the shared cache is tried first; on a miss, a rounded avatar is built
     * from a temporary element and stored in both maps. Without an ID, the element's default
     * avatar is used and is not cached. A null item gives null.
     */
    private Drawable getApplicationImage(AppInfo.Item item, String avatarID) {

        Drawable res = null;

        if (item != null) {

            if (avatarID != null) {

                if (avatars != null) {

                    if (avatarID != null) {

                        // An empty ID skips the cache read but still goes on to build an avatar
                        // and store it under that empty key.
                        if (avatarID.length() > 0) {

                            synchronized (avatars) {
                                res = avatars.get(avatarID);

                            }

                        }

                    }

                }

                if (res == null) {

                    Element tempElement = Container.ensureTempElement(item.elId, item.catId, item.name);
                    res = tempElement.getRoundedAvatarDrawable(avatarID).drawable;

                    if (avatars != null) {

                        synchronized (avatars) {

                            avatars.put(avatarID, res);

                        }

                    }

                    // Records the temporary element against the avatar ID it was drawn for.
                    if (elementsWithAvatars != null) {

                        synchronized (elementsWithAvatars) {

                            elementsWithAvatars.put(tempElement, avatarID);

                        }

                    }

                }

            } else {

                Element tempElement = Container.ensureTempElement(item.elId, item.catId, item.name);
                res = Element.getAvatarForElement(tempElement);

            }

        }

        return res;

    }


    private Drawable getApplicationStatus (AppInfo.Item item) {

        Drawable result = null;

        if (item != null) {

            Element el = Container.ensureElementByID(item.elId, item.catId);
            result = ElementViewCacheContainer.getDrawableForElement(el, false);

        }

        return(result);

    }


    /**
     * Each view in the holder is optional and is filled only when the layout supplied it.
     * Listeners and tags are set again on every bind because a recycled row may have shown another
     * item.
     */
    private void bindView(ApplicationViewHolder holder, ApplicationInfoItemClass applicationInfoItem) {

        ImageView appImage = holder.appImage;
        ImageView appStatusImage = holder.appStatusImage;
        int defWidth = 0;
        int defHeight = 0;

        if ((onApplicationClickListener != null) && (holder.clickLayout != null)) {

            holder.clickLayout.setOnClickListener(onApplicationClickListener);

        }

        if (appImage != null) {

            // defWidth stays 0 when the row has no avatar view, which narrows the bottom-line
            // margin computed at the end.
            defWidth = ResImages.getInstance().defWidth;
            defHeight = ResImages.getInstance().defHeight;

            FontController.setNewSizeToImageView(appImage, defWidth, defHeight);
            appImage.setScaleType(ImageView.ScaleType.FIT_XY);
            appImage.setImageDrawable(getApplicationImage(applicationInfoItem.getApplicationItem(), applicationInfoItem.getAvatar()));
            if (this.onAvatarClickListener != null) {

                // The avatar and status images both carry the AppInfo.Item as their tag and share
                // onAvatarClickListener; without that listener, neither gets a tag or a listener
                // here.
                appImage.setTag(applicationInfoItem.getApplicationItem());
                appImage.setOnClickListener(this.onAvatarClickListener);

            }

        }

        if (appStatusImage != null) {

            // Read again rather than reused, so the status icon gets the default size even when
            // the avatar view is absent.
            defWidth = ResImages.getInstance().defWidth;
            defHeight = ResImages.getInstance().defHeight;

            FontController.setNewSizeToImageView(appStatusImage, defWidth, defHeight);
            appStatusImage.setScaleType(ImageView.ScaleType.FIT_XY);
            appStatusImage.setImageDrawable(getApplicationStatus(applicationInfoItem.getApplicationItem()));
            if (this.onAvatarClickListener != null) {

                appStatusImage.setTag(applicationInfoItem.getApplicationItem());
                appStatusImage.setOnClickListener(this.onAvatarClickListener);

            }

        }

        if (holder.mainLayout != null) {

            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));

        }

        if (holder.clickLayout != null) {

            holder.clickLayout.setTag(applicationInfoItem.getApplicationItem());

        }

        if (holder.appName != null) {

            FontController.setFontToChild(holder.appName, context);
            FontController.setTextSizeToView(holder.appName, FontAdjustmentRepresentationController.getContactsUserNameSPSize());
            holder.appName.setText(applicationInfoItem.getApplicationItem().name);

        }

        if (holder.appParentName != null) {

            FontController.setFontToChild(holder.appParentName, context);
            FontController.setTextSizeToView(holder.appParentName, FontAdjustmentRepresentationController.getContactsOrgNameSPSize());

            String parentUserName = applicationInfoItem.getParentName();

            // A null parent name is taken from the item's parent group element after
            // RVS.actualizeElement. A non-empty name gets the prefix, so "Sales" becomes
            // "Приложение Sales". An empty name stays empty.
            if (parentUserName == null) {

                Element parentElement = applicationInfoItem.getApplicationItem().parentGroupElement;

                if (parentElement != null) {

                    RVS.actualizeElement(parentElement);
                    parentUserName = "Приложение " + parentElement.getName();

                }

            } else {

                if (parentUserName.length() > 0) {

                    parentUserName = "Приложение " + parentUserName;

                }

            }

            holder.appParentName.setText(StringEx.strDef(parentUserName, ""));
            // The caption is hidden only when the name is still null; INVISIBLE keeps its space,
            // and an empty name leaves a visible blank line.
            holder.appParentName.setVisibility(parentUserName != null ? View.VISIBLE : View.INVISIBLE);

        }

        if (holder.bottomLine != null) {

            // Indents the bottom line past the avatar by adding FontController's pixel value for 1
            // dp, the avatar width defWidth, and its value for 10 dp.
            int pixelsMargin = FontController.getPixelsFromDP(1.0f, context) + defWidth + FontController.getPixelsFromDP(10.0f, context);
            setNewMarginToLinearLayout(holder.bottomLine, pixelsMargin);

            holder.bottomLine.setVisibility(View.VISIBLE);

        }

    }

    /**
     * The cast assumes the view sits in a LinearLayout, whose children carry
     * LinearLayout.LayoutParams. Only the left margin gets the value and the other three are set
     * to zero. Null params leave the view untouched.
     */
    private void setNewMarginToLinearLayout(LinearLayout linearLayout, int leftMargin) {

        if (linearLayout != null) {

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
            if (layoutParams != null) {

                layoutParams.setMargins(leftMargin, 0, 0, 0);

            }

        }

    }

    /**
     * Holds one row's child views; a field is null when the layout lacks that ID.
     */
    public static final class ApplicationViewHolder {

        ImageView appImage;
        ImageView appStatusImage;
        TextView appName;
        TextView appParentName;
        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;

    }

}
