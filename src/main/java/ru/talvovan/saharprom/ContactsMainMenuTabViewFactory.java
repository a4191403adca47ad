/*
 * Builds the indicator view for one main-menu tab. doGetViewForTab maps the tab tag to an
 * image-name suffix, loads that drawable and turns a mutated copy of it into a bitmap. It shows
 * the bitmap at the context's default size inside an inflated tab_indicator_with_number layout,
 * fully opaque when selected and at 30% alpha otherwise. The count text is styled but its
 * container is hidden, and the result is wrapped in a new LinearLayout.
 */
package ru.talvovan.saharprom;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.talvovan.saharprom.commoninterfaces.CommonInterfaces;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

class ContactsMainMenuTabViewFactory implements CommonInterfaces.GetViewForTabInterface {

    final ContactsMainMenuActivity activity;

    ContactsMainMenuTabViewFactory(ContactsMainMenuActivity _activity){

        activity = _activity;
    }

    @Override
    public LinearLayout doGetViewForTab(String tag, boolean isSelected) {

        // A null tag gives no view at all.
        if(tag == null)
            return null;

        String imgStr;
        // Each of the five known tags adds its own suffix to the base name below, so
        // "contacts_fragment_code" becomes "@drawable;vmg_empty;vmg_main_menu_contacts".
        if(tag.equals("startpage_fragment_code")) {
            imgStr = ";vmg_main_menu_brandhome";
        }
        else if(tag.equals("contacts_fragment_code")){
            imgStr = ";vmg_main_menu_contacts";
        }
        else if(tag.equals("messages_history_fragment_code")){
            imgStr = ";vmg_main_menu_messages";
        }
        else if(tag.equals("forums_fragment_code")){
            imgStr = ";vmg_main_menu_forums";
        }
        else if(tag.equals("services_fragment_code")){
            imgStr = ";vmg_main_menu_notes";
        }
        else{ //Not found! (in theory - we cannot get here)
            // For an unknown tag, strDef gets a null suffix and receives "" as its default.
            imgStr= null;
        }

        Drawable unselectedDr = ResImages.getDrawable("@drawable;vmg_empty" + StringEx.strDef(imgStr, ""));

        // newDrawable().mutate() converts a separate copy, so the conversion does not touch state
        // shared with other drawables from the same resource.
        Bitmap unselectedImg = ResImages.getBitmapFromDrawable(unselectedDr.getConstantState().newDrawable().mutate(), "", false);

        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(activity);
        View container = inflater.inflate(R.layout.tab_indicator_with_number, null, false);

        ImageView img = (ImageView)container.findViewById(R.id.tabWithNumberIndicatorImg);

        int newW = ResImages.getDefWidthFromContext(activity);
        int newH = ResImages.getDefHeightFromContext(activity);

        // Logs the target size next to the bitmap's own size, which helps spot images that get
        // stretched by FIT_XY.
        RVSLog.logWarning("TABS",String.format("%s -> %d x %d bmp:%d x %d",tag,newW,newH,unselectedImg.getWidth(),unselectedImg.getHeight()));

        FontController.setNewSizeToImageView(img, newW,newH);
        img.setScaleType(ImageView.ScaleType.FIT_XY);

        // Unselected tabs are dimmed to 30% opacity and the selected tab is drawn at full opacity.
        img.setAlpha(isSelected ? 1.0f : 0.3f);
        img.setImageDrawable(new BitmapDrawable(ResImages.getResources(),unselectedImg));

        RelativeLayout parent = (RelativeLayout)container.findViewById(R.id.tabWithNumberRelativeLayout);
        TextView tv = (TextView)container.findViewById(R.id.tabWithNumberCountText);

        FontController.setDefaultTypefaceToView(tv, activity);
        tv.setIncludeFontPadding(false);
        // The count text is five sixths of the messages text size, so an 18sp setting gives 15sp.
        FontController.setTextSizeToView(tv, (FontAdjustmentRepresentationController.getMessagesTextSPSize()) * 5.0f / 6.0f);
        FontController.invalidateCenterTextInView(tv,activity);

        // The number badge starts hidden, and only its styling is prepared here.
        parent.setVisibility(View.GONE);

        LinearLayout resVw = new LinearLayout(activity);
        resVw.addView(container);

        return resVw;
    }
}
