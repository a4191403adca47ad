/*
 * Supplies the four pages of a ViewPager2 global search screen, one GlobalSearchFragment for each
 * mode in tabModes, plus an icon-only tab header for each position. Optional start values given to
 * the constructor are keyed by position. getItem uses them the first time that position's fragment
 * is built and then drops them, so a later rebuild of the same page starts with empty strings.
 * Each built fragment is remembered by its mode so getItemIfExists can return the live instance.
 * The modes are 0 to 3 in order, so mode and position are the same number.
 */
package ru.talvovan.saharprom.listadapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.HashMap;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.GlobalSearchFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;

public class GlobalSearchFragmentsPagerAdapter extends FragmentStateAdapter {
    /**
     * Maps a position to a fragment mode; its length, 4, also fixes the page count.
     */
    private int[] tabModes = new int[] {0, 1, 2, 3};
    int PAGE_COUNT = tabModes.length;
    private Context context = null;

    /**
     * Start values for each position; an entry is removed once a fragment has used it.
     */
    private HashMap<Integer, ModeStartInfo> modeStartInfos = new HashMap<Integer, ModeStartInfo>();
    /**
     * Latest fragment built for each mode; building the same mode again replaces the earlier
     * entry.
     */
    private HashMap<Integer, BaseFragment> createdFragments = new HashMap<Integer, BaseFragment>();

    public GlobalSearchFragmentsPagerAdapter(
       @NonNull FragmentManager fragmentManager,
       @NonNull Lifecycle lifecycle,
       Context context, HashMap<Integer, ModeStartInfo> modeStartInfos) {
        super(fragmentManager, lifecycle);
        this.context = context;
        // With a null map the adapter simply has no start values; putAll copies the entries, so
        // later changes to the caller's map are not seen here.
        if(modeStartInfos!=null)
         this.modeStartInfos.putAll(modeStartInfos);
    }
    
    public Fragment getItem(int index) {
        ModeStartInfo startInfo = modeStartInfos.get(index);
        // Empty strings are what every page gets when no start info is left for its position.
        String startSearchString = "";
        String startCheckBoxString = "";
        String startElString = "";
        if(startInfo!=null)
        {
         startSearchString = StringEx.strDef(startInfo.searchString, "");   
         startCheckBoxString = StringEx.strDef(startInfo.checkBoxString, "");
         startElString = StringEx.strDef(startInfo.defElementAsStr, "");
         // Removing the entry means the start values reach only the first fragment built for this
         // position.
         modeStartInfos.remove(index);
        }
        
        int fragmentMode = tabModes[index];
        GlobalSearchFragment result = GlobalSearchFragment.newInstance(fragmentMode, startSearchString, startCheckBoxString, startElString);
        createdFragments.put(fragmentMode, result);
        return result;
    }

    /**
     * Returns null for an index outside 0..3, and also for a mode whose fragment has not been
     * built yet.
     */
    public Fragment getItemIfExists(int index) {
        if(index < 0 || index >= tabModes.length)
            return null;
        // created fragments are keyed by their tab mode
        Fragment result = createdFragments.get(tabModes[index]); 
        return result;
    }
    
    public View getTabView(int index)
    {
     // Any index other than 0 to 3 matches no case and leaves the key empty.
     String resImgKey = "";
     switch(index)
     {
      case 0: resImgKey = "vmg_search_contacts"; break;
      case 1: resImgKey = "vmg_search_messages"; break;
      case 2: resImgKey = "vmg_search_forums"; break;
      case 3: resImgKey = "vmg_search_marks"; break;
     }
     
     resImgKey = StringEx.strDef(resImgKey, "");
 
     Drawable defDrawable = ResImages.getDrawable("@drawable;vmg_empty;"+resImgKey);
    
     // Takes a separate mutable copy so changes to this tab's icon do not reach other users of the
     // same cached drawable.
     defDrawable = defDrawable.getConstantState().newDrawable().mutate();
     LayoutInflater cachedInflater = BaseActivity.getOwnLayoutInflater(this.context);
     View itemView = cachedInflater.inflate(R.layout.custom_tab_indicator, null, false); 

     TextView titleTV = (TextView)itemView.findViewById(R.id.tabIndicatorText);
     // The header shows only the icon, so the title text is hidden.
     titleTV.setVisibility(View.GONE);
            
     ImageView iconIV = (ImageView)itemView.findViewById(R.id.tabIndicatorImg);
     // Sizes the icon to the ResImages default width and height, and FIT_XY then stretches the
     // drawable to fill exactly that box.
     FontController.setNewSizeToImageView(iconIV, ResImages.getInstance().defWidth, ResImages.getInstance().defHeight);
     iconIV.setScaleType(ImageView.ScaleType.FIT_XY);
     iconIV.setImageDrawable(defDrawable);     
     return(itemView);         
    }
    
    public static class ModeStartInfo
    {
        public String searchString = "";
        public String checkBoxString = "";
        public String defElementAsStr = "";
     
        public ModeStartInfo(String searchString, String checkBoxString, String defElementAsStr) {
            this.searchString = searchString;
            this.checkBoxString = checkBoxString;
            this.defElementAsStr = defElementAsStr;
        }            
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = getItem(position);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return PAGE_COUNT;
    }
}
