/*
 * Implements a ViewPager adapter over parallel lists of zoomable image views and their loader
 * views. The page view for each image is built once by the activity's getViewForImage and cached
 * by its TouchImageView, so showing a page again reuses the same view. No pager state is saved or
 * restored. removePage deletes one page from all three collections while the adapter is detached
 * from the pager.
 */
package ru.talvovan.saharprom.listadapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.talvovan.saharprom.ImgViewerActivity;
import ru.talvovan.saharprom.utils.TouchImageView;

public class ImageViewerPagerLegacyAdapter extends PagerAdapter {
 
    /**
     * imageViews and imageLoaders are matched by index; the constructor copies both lists, so
     * later changes to the caller's lists are not seen.
     */
    List<TouchImageView> imageViews = new ArrayList<TouchImageView>();
    List<ImageView> imageLoaders = new ArrayList<ImageView>();
    /**
     * Cache of built page views keyed by their image view.
     */
    HashMap<TouchImageView, View> viewsForImages = new HashMap<TouchImageView, View>();

    private ImgViewerActivity mainActivity = null;
    
    public ImageViewerPagerLegacyAdapter(List<TouchImageView> tivs, List<ImageView> imgViews, ImgViewerActivity mainActivity) {
        imageViews.addAll(tivs);
        imageLoaders.addAll(imgViews);
        this.mainActivity = mainActivity;
    }
 
    @Override
    public int getCount() {
        return imageViews.size();
    }
 
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's key object is its view, so the match is by the view itself.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
     
     TouchImageView tiv = imageViews.get(position);
     ImageView moverLoaded = imageLoaders.get(position);
     
     View tmpView = viewsForImages.get(tiv);
     if(tmpView==null)
     {
      // Built on the first request only; later requests for the same page return the cached view.
      tmpView = mainActivity.getViewForImage(tiv, moverLoaded);
      viewsForImages.put(tiv, tmpView);
     }
     
        container.addView(tmpView);
        return tmpView;
    }
 
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that was returned for this page by instantiateItem.
        container.removeView((View) object);
    }
    
    @Override
    public void finishUpdate(View container) {}
 
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}
 
    @Override
    public Parcelable saveState() {
        // Returning null means the pager keeps no adapter state across restores.
        return null;
    }

    @Override
    public void startUpdate(View container) {}
    
    public int removePage(ViewPager pager, int pageForCloseIndex)
    {
     if(pageForCloseIndex >= 0 && pageForCloseIndex < imageViews.size())
     {
      // Detaching and reattaching the adapter makes the pager rebuild its pages after the page is
      // removed.
      pager.setAdapter(null);

      TouchImageView removedTiv = imageViews.remove(pageForCloseIndex);
      imageLoaders.remove(pageForCloseIndex);
      viewsForImages.remove(removedTiv);
   
      pager.setAdapter(this);
     }
        
     // The same index comes back whether or not a page was removed.
     return(pageForCloseIndex);
    }
}
