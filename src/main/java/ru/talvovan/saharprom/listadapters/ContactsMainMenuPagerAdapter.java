/*
 * Supplies the main menu's tab pages to a ViewPager2 from an ordered list of tab codes.
 * createFragment maps the code at a position to a new fragment of the matching screen and records
 * it per code, so getItemIfExists can return the latest instance. getTabView builds each tab
 * header from the same code, choosing the icon by code and hiding the count badge. A position
 * outside the list yields null from getItem, getItemIfExists and getTabView, and an unknown code
 * yields no fragment.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.TalvovanHomepageFragment;
import ru.talvovan.saharprom.ContactListActivity;
import ru.talvovan.saharprom.ContactsMainMenuActivity;
import ru.talvovan.saharprom.ForumsActivity;
import ru.talvovan.saharprom.MessagesHistoryActivity;
import ru.talvovan.saharprom.OneForumFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.ServicesFragment;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.db.MarketAppInfo;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;

public class ContactsMainMenuPagerAdapter extends FragmentStateAdapter {

    /**
     * The list order sets the tab order, and getItemCount is its size.
     */
    private ArrayList<String> tabCodes = new ArrayList<>();
    /**
     * Holds the last fragment created for each code. getItem overwrites the entry on every call,
     * and a failed lookup stores null under a null key.
     */
    private HashMap<String, BaseFragment> createdFragments = new HashMap<>();
    private BaseActivity      context = null;
    private boolean                         isUser = false;

    public ContactsMainMenuPagerAdapter(FragmentManager fm, Lifecycle lifecycle, BaseActivity c, ArrayList<String> aTabCodes) {
        super(fm, lifecycle);
        context = c;
        tabCodes = aTabCodes;
    }

    /**
     * An index out of range is swallowed here. vCode stays null and no fragment is built.
     */
    public Fragment getItem(int pos) {
        BaseFragment frag = null;
        
        String vCode = null;
        try {
            vCode = tabCodes.get(pos);
        } catch (Exception e) {
        }
        if (vCode != null) {
            String vCaption = ContactsMainMenuActivity.getFragmentCaptionFromCode(vCode);
            //Create fragment
            
            if (vCode.equals("startpage_fragment_code")) {
                // The start page is either a channel fragment or the homepage. The channel href is
                // built from the default application's category and id, and it stays empty when
                // there is no default application.
                if (MarketAppInfo.startPageIsChannel()) {
                    Element vApp = MarketAppInfo.getDefaultApplication();
                    String vAppHref = "";
                    if (vApp != null) {
                        int id = vApp.getId();
                        vAppHref = Element.getElementAsString(vApp.getCatId(), id);
                    }
                    frag = OneForumFragment.newInstance(vCaption, vAppHref);
                }
                else frag = TalvovanHomepageFragment.newInstance(vCaption);

            } else if (vCode.equals("contacts_fragment_code")) {
                frag = ContactListActivity.newInstance(vCaption);
            } else if (vCode.equals("messages_history_fragment_code")) {
                frag = MessagesHistoryActivity.newInstance(vCaption);
            } else if (vCode.equals("forums_fragment_code")) {
                frag = ForumsActivity.newInstance(vCaption);
            } else if (vCode.equals("services_fragment_code")) {
                frag = ServicesFragment.newInstance(vCaption);
            }
        }
        // The entry is stored even when the fragment is null.
        createdFragments.put(vCode, frag);
        return frag;
    }
    
    /**
     * Returns only a fragment that getItem built earlier for this position's code, and null
     * otherwise.
     */
    public Fragment getItemIfExists(int pos) {
        String vCode = null;
        try {
            vCode = tabCodes.get(pos);
        } catch (Exception e) {
        }
        return createdFragments.get(vCode);
    }
    public View getTabView(int position) {
        View tab = null;
        String vCode = null;
        try {
            vCode = tabCodes.get(position);
        } catch (Exception e) {
        }
        if (vCode != null) {
            Bitmap bmp;
            // The icon spec starts from a base entry and gains a name chosen by the tab code. For
            // an unknown code, strDef adds an empty string, so only the base remains.
            String vImg = "@drawable;vmg_empty";
            vImg += StringEx.strDef((vCode.equals("startpage_fragment_code")?  ";vmg_main_menu_brandhome" :
                                    (vCode.equals("contacts_fragment_code")? ";vmg_main_menu_contacts" :
                                    (vCode.equals("messages_history_fragment_code")? ";vmg_main_menu_messages" :
                                     (vCode.equals("forums_fragment_code")? ";vmg_main_menu_forums" :
                                      (vCode.equals("services_fragment_code")? ";vmg_main_menu_notes": ""))))), "");
            // newDrawable().mutate() gives an independent drawable, so turning it into a bitmap
            // leaves the shared drawable state untouched.
            bmp = ResImages.getBitmapFromDrawable(ResImages.getDrawable(vImg).getConstantState().newDrawable().mutate(), "", false);
            // The tab is inflated with no parent, so the caller attaches it.
            tab = BaseActivity.getOwnLayoutInflater(this.context).inflate(R.layout.tab_indicator_with_number, null, false);
            ImageView img = (ImageView)tab.findViewById(R.id.tabWithNumberIndicatorImg);
            
            int width = ResImages.getDefWidthFromContext(context);
            int height = ResImages.getDefHeightFromContext(context);
            // Logs the code, the target size and the bitmap size under the TABS tag.
            RVSLog.logWarning("TABS", String.format("%s -> %d x %d bmp:%d x %d",vCode, width, height, bmp.getWidth(), bmp.getHeight()));
            
            // The image is set to the default size and stretched with FIT_XY, whatever the
            // bitmap's aspect ratio.
            FontController.setNewSizeToImageView(img, width, height);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setAlpha(1.0f);
            img.setImageDrawable(new BitmapDrawable(ResImages.getResources(),bmp));
            RelativeLayout numLayout = (RelativeLayout)tab.findViewById(R.id.tabWithNumberRelativeLayout);
            TextView numText = (TextView)tab.findViewById(R.id.tabWithNumberCountText);
            FontController.setDefaultTypefaceToView(numText, context);
            numText.setIncludeFontPadding(false);
            // The badge text is 5/6 of the messages size, so 18 sp becomes 15 sp.
            FontController.setTextSizeToView(numText, FontAdjustmentRepresentationController.getMessagesTextSPSize() * 5.0f / 6.0f);
            FontController.invalidateCenterTextInView(numText, context);
            // The count badge starts hidden.
            numLayout.setVisibility(View.GONE);            
        }
        return tab;
    }

    @Override
    public Fragment createFragment(int position) {
        // ViewPager2 calls this method. It delegates to getItem, so each created fragment is
        // recorded in createdFragments.
        return getItem(position);
    }
    
    @Override
    public int getItemCount() {
        return tabCodes.size();
    }
}
