/*
 * Backs a RecyclerView-based image pager over a list of sources, each a file path string, a Bitmap
 * or a content Uri. Four lists run in parallel by position: the sources, bitmaps loaded on first
 * bind, the absolute rotation angle, and a flag that resets zoom once. Binding loads and caches
 * the bitmap, then shows either a rotated copy in a TouchImageView or an animated preloader while
 * no bitmap exists. rotateBitmapByIndex changes the angle and rebinds the page, and the getters
 * expose the cached bitmaps and angles to the activity.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.talvovan.saharprom.ImgViewerActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TouchImageView;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

public class ImageViewerPagerAdapter extends RecyclerView.Adapter { 
    
    /**
     * Holds the two views that each page switches between.
     */
    public static class ImageViewerPagerHolder extends RecyclerView.ViewHolder { 
    public TouchImageView actualImg;
    public ImageView loaderImg;
        
    public ImageViewerPagerHolder(View v) {
     super(v);
    } 
   }
    
    public static final int IMAGE_STATE_UNKNOWN = 0;
    public static final int IMAGE_STATE_LOADING = 1; 
    public static final int IMAGE_STATE_ACTUAL  = 2;    

    /**
     * Source objects, one per page; the constructor stores the caller's list reference itself.
     */
    private ArrayList<Object> imageObjects = new ArrayList<Object>();
    /**
     * Loaded bitmaps by position; null means not loaded yet, so a later bind tries again.
     */
    private ArrayList<Bitmap> actualImages = new ArrayList<Bitmap>();
    /**
     * Angle in degrees applied to the original bitmap on each bind; it is absolute, not added to
     * earlier rotations.
     */
    private ArrayList<Integer> rotationAngles = new ArrayList<Integer>();
    /**
     * True when the next bind must reset zoom, set after a rotation and cleared once used.
     */
    private ArrayList<Boolean> dropZoomValues = new ArrayList<Boolean>();

    private ImgViewerActivity mainActivity = null;
    
    public ImageViewerPagerAdapter(ImgViewerActivity mainActivity, ArrayList<Object> pagerImages)
    {
     this.mainActivity = mainActivity;
     imageObjects = pagerImages;
     // The three state lists get one default entry per source, keeping every list the same length;
     // a null source list leaves them empty and the count at 0.
     if(pagerImages!=null)
     {
      for(int prIndex = 0; prIndex < pagerImages.size(); prIndex++)
      {
       actualImages.add(null);
       rotationAngles.add(0);
       dropZoomValues.add(false);
      }
     }
    }
    
    @Override
    public int getItemCount() {
        return((imageObjects==null) ? 0 : imageObjects.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
     // Builds each page in code: a centered, full-size container holding a hidden loader and a
     // hidden zoomable image, and binding decides which one becomes visible.
     LinearLayout totalView = new LinearLayout(mainActivity);
     totalView.setLayoutParams(
      new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
         ));
      
     totalView.setGravity(Gravity.CENTER);
     totalView.setBackgroundResource(R.color.colorTransparent);
     
     ImageViewerPagerHolder viewHolder = new ImageViewerPagerHolder(totalView);
    
      ImageView loadingIV = new ImageView(mainActivity);
      loadingIV.setVisibility(View.GONE);

      TouchImageView newTIV = new TouchImageView(mainActivity);
      newTIV.setLayoutParams(
      new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
      ));

      newTIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      newTIV.setVisibility(View.GONE);

      totalView.addView(loadingIV);
      totalView.addView(newTIV);
      
      viewHolder.loaderImg = loadingIV;
      viewHolder.actualImg = newTIV;
      
     return(viewHolder);        
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {  
     if(holder!=null && holder instanceof ImageViewerPagerHolder)
     {
      ImageViewerPagerHolder currentHolder = (ImageViewerPagerHolder)holder; 

      Bitmap loadedBitmap = actualImages.get(position);

      // Loading happens only while nothing is cached for this position; a source of any other type
      // leaves the bitmap null.
      if(loadedBitmap==null)
      {
       Object bitmapObject =  imageObjects.get(position);
       
       if(bitmapObject!=null)
       {      
        if(bitmapObject instanceof String)
         loadedBitmap = ImageLoader.getBitmap(null,(String)bitmapObject);  
        else   
        if(bitmapObject instanceof Bitmap)
         loadedBitmap = (Bitmap)bitmapObject;  
        else 
        if(bitmapObject instanceof Uri)
         try
         {
          loadedBitmap = BitmapFactory.decodeStream(this.mainActivity.getContentResolver().openInputStream((Uri)bitmapObject));  
         }catch(Exception e) {};         
       }
       
       // The result is cached even when null, and the null is retried on the next bind.
       actualImages.set(position, loadedBitmap);
      }
      
      boolean bitmapIsLoaded = loadedBitmap != null;

      {
       if(currentHolder.actualImg!=null)
       {
        if(bitmapIsLoaded)
        {
         int actualAngle = this.rotationAngles.get(position);
         currentHolder.actualImg.setRotationAngle(actualAngle);
        
         // Rotation always starts from the cached original, so an angle of 90 turns a 400x300
         // bitmap into a new 300x400 one without changing the cache.
         Matrix chngMatrix = new Matrix();
         chngMatrix.postRotate(actualAngle);
         Bitmap rotatedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), chngMatrix, true);
     
         currentHolder.actualImg.setLayoutParams(
         new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT
          ));
         currentHolder.actualImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

         currentHolder.actualImg.setImageDrawable(new BitmapDrawable(ResImages.getResources(),rotatedBitmap));
         
         // Zoom resets only on the first bind after a rotation, so a rebind for any other reason
         // keeps the user's zoom.
         if(dropZoomValues.get(position))
         {
          currentHolder.actualImg.resetZoom();
          dropZoomValues.set(position, false);
         }
         
         currentHolder.actualImg.setVisibility(View.VISIBLE);
        }

        if(!bitmapIsLoaded)
        {
         currentHolder.actualImg.setVisibility(View.GONE);
        }
       }

       if(currentHolder.loaderImg!=null)
       {
        if(bitmapIsLoaded)
         currentHolder.loaderImg.setVisibility(View.GONE);

        if(!bitmapIsLoaded)
        {
         // The loader is 1.5 times the ResImages default size, for example 40x40 becomes 60x60.
         int pixW = (int)(ResImages.getInstance().defWidth*1.5f);
         int pixH = (int)(ResImages.getInstance().defHeight*1.5f);

          currentHolder.loaderImg.setScaleType(ImageView.ScaleType.FIT_XY);

          currentHolder.loaderImg.setLayoutParams(
          new LinearLayout.LayoutParams(
           pixW,
           pixH
          ));

          // Uses a mutable copy of the preloader drawable so this page's animation does not change
          // the shared drawable.
          Drawable loadingDrw = ResImages.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();
          currentHolder.loaderImg.setImageDrawable(loadingDrw);

          ValueAnimatorController.setAnimatorToView(444, currentHolder.loaderImg, true, "imgViewLoad", mainActivity);

          currentHolder.loaderImg.setVisibility(View.VISIBLE);
        }
       }
      }
     }
    }
    
    /**
     * Stores the new absolute angle, flags a zoom reset and asks the RecyclerView to rebind that
     * page; an out-of-range index is ignored.
     */
    public void rotateBitmapByIndex(int bitMapIndex, int angle)
    {
     if(imageObjects == null)
      return;
     
     if(bitMapIndex>=0 && bitMapIndex<rotationAngles.size())
     {
      rotationAngles.set(bitMapIndex, angle);
      dropZoomValues.set(bitMapIndex, true);
      notifyItemChanged(bitMapIndex);
     }
    }
    
    public Bitmap getBitmapForObject(Object object)
    {
     if(imageObjects == null)
      return(null);
     
     // indexOf uses equals and takes the first match; the result is null when the object is absent
     // or its bitmap is not loaded yet.
     int tmpInt = imageObjects.indexOf(object);
     Bitmap tmpBitmap = null;
     if(tmpInt>=0 && tmpInt < actualImages.size())
      tmpBitmap = actualImages.get(tmpInt);
     
     return(tmpBitmap);
    }
    
    public Bitmap getBitmapByIndex(int position)
    {
     Bitmap tmpBitmap = null;
     
     if(position>=0 && position < actualImages.size())
      tmpBitmap = actualImages.get(position);
     
     return(tmpBitmap);
    }
    
    public int getAngleByIndex(int position)
    {
     // -1 marks an out-of-range position, so it can be told apart from a real angle of 0.
     int tmpAngle = -1;
     
     if(position>=0 && position < rotationAngles.size())
      tmpAngle = rotationAngles.get(position);
     
     return(tmpAngle);
    }
    
    public boolean canRotateOrShareImg(int position)
    {
     // Rotating or sharing is possible only once a bitmap for the page is cached.
     return(getBitmapByIndex(position)!=null);
    }  
}
