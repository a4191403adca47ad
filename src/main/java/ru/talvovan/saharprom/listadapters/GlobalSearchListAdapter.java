/*
 * Renders GlobalSearchItemClass rows with a cached view holder. Each row layout holds two blocks,
 * and isHistoryResult picks which one is visible: a history caption, or a search result with
 * caption, sub caption and avatar. Every clickable child is tagged with its item so the shared
 * click listeners can tell which row was tapped; the avatar uses its own icon listener. Avatars
 * are looked up by link in a map supplied by the caller. On a miss they are built from a temporary
 * element, and real images are written back to both caller maps so later binds find them.
 */
package ru.talvovan.saharprom.listadapters;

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
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.utils.FontController;

public class GlobalSearchListAdapter extends ArrayAdapter
{
 /**
  * Items come from this list, not from ArrayAdapter's internal storage, so getCount and getItem
  * are overridden to read it.
  */
 private List<GlobalSearchItemClass> searchItems = null;
 /**
  * Avatar cache shared with the caller, keyed by avatar link; may be null, which turns cache use
  * off.
  */
 private HashMap<String, Drawable> avatars = null;
 /**
  * Records which element each cached avatar link was produced for; it is filled only when an image
  * is added to avatars.
  */
 private HashMap<Element, String> elementsWithAvatars = null;
 
 private LayoutInflater mInflater;
 private BaseActivity actContext;
 
 private View.OnClickListener onSearchItemClick = null;
 private View.OnClickListener onSearchItemIconClick = null;
 
 public GlobalSearchListAdapter(BaseActivity bcontext, List<GlobalSearchItemClass> searchItems,
 
 View.OnClickListener onSearchItemClick,
 View.OnClickListener onSearchItemIconClick,
 HashMap<String, Drawable> avatars,
 HashMap<Element, String> elementsWithAvatars)
 {
  super(bcontext, R.layout.global_search_item_layout);
  this.searchItems = searchItems;
  mInflater = BaseActivity.getOwnLayoutInflater(bcontext);
  this.actContext = bcontext;
  
  this.avatars = avatars;
  this.elementsWithAvatars = elementsWithAvatars;
  
  this.onSearchItemClick = onSearchItemClick;
  this.onSearchItemIconClick = onSearchItemIconClick;
 }
 
 @Override
 public int getCount()
 {
  // A null list behaves as an empty one.
  return((searchItems == null) ? 0 : searchItems.size());
 }

 @Override
 public Object getItem(int i)
 {
  return((searchItems == null) ? null : searchItems.get(i));
 }

 @Override
 public View getView(int position, View convertView, ViewGroup viewgroup) {
     // Without an item the recycled view, possibly null, is handed back untouched.
     GlobalSearchItemClass currentItem = (GlobalSearchItemClass)getItem(position);

     if(currentItem==null)
      return(convertView);
     
     View result = convertView;
     GlobalSearchItemViewHolder holder = null;
     
     int listSize = getCount();
     boolean isLastItem = (position==listSize-1);
     
     int layoutResourceId = R.layout.global_search_item_layout;

     // A fresh row is inflated and its children are looked up once; a recycled row brings its
     // holder back through the tag.
     if (result == null)
     {
      LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(actContext);
      result = inflater.inflate(layoutResourceId, viewgroup, false);

      holder = new GlobalSearchItemViewHolder();
      holder.totalLayout = (LinearLayout)result.findViewById(R.id.globalSearchItemTotalLayout);  
      holder.historyLayout = (LinearLayout) result.findViewById(R.id.globalSearchItemHistoryLayout);  
      
      holder.historyCaptionLayout = (LinearLayout) result.findViewById(R.id.globalSearchItemHistoryCaptionLayout);    
      holder.historyCaption = (TextView) result.findViewById(R.id.globalSearchItemHistoryCaption);
         
      holder.searchResultLayout = (LinearLayout) result.findViewById(R.id.globalSearchItemResultLayout);     
      holder.searchResultCaption = (TextView) result.findViewById(R.id.globalSearchItemResultCaption);
      holder.searchResultSubCaption = (TextView) result.findViewById(R.id.globalSearchItemResultSubCaption);
      holder.searchResultAvatar = (ImageView) result.findViewById(R.id.globalSearchItemResultAvatar);
            
      result.setTag(holder);
     }
     else
      holder = (GlobalSearchItemViewHolder)result.getTag();

     // The background and both block visibilities are set on every bind, so a recycled row never
     // keeps the look of its previous item.
     if(holder.totalLayout!=null) 
      holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
     
     boolean isHistoryResult = currentItem.isHistoryResult;
     
     if(holder.searchResultLayout!=null)
      holder.searchResultLayout.setVisibility(isHistoryResult ? View.GONE : View.VISIBLE);  

     if(holder.historyLayout!=null)
      holder.historyLayout.setVisibility(currentItem.isHistoryResult ? View.VISIBLE : View.GONE);  
    
     if(isHistoryResult)
     {
      if(holder.historyLayout!=null)
      {
       holder.historyLayout.setTag(currentItem);
       holder.historyLayout.setOnClickListener(onSearchItemClick);
       holder.historyLayout.setVisibility(!currentItem.isHistoryResult ? View.GONE : View.VISIBLE); 
       
       // The vertical padding is the pixel value of 5 dp, doubled for the caption that starts the
       // history block.
       int adjustmentMargin = FontController.getPixelsFromDP(5.0f, actContext);
       if(currentItem.isHistoryStartCaption)
        adjustmentMargin = adjustmentMargin*2;
       
       
       if(holder.historyCaptionLayout!=null)
       {
        holder.historyCaptionLayout.setTag(currentItem);
        holder.historyCaptionLayout.setOnClickListener(onSearchItemClick);
        holder.historyCaptionLayout.setPadding(holder.historyCaptionLayout.getPaddingLeft(), adjustmentMargin, 
        holder.historyCaptionLayout.getPaddingRight(), adjustmentMargin);
       }
       
       if(holder.historyCaption!=null)
       {
        holder.historyCaption.setTag(currentItem);
        holder.historyCaption.setOnClickListener(onSearchItemClick);
        FontController.setDefaultTypefaceToView(holder.historyCaption, actContext);
        // A start caption uses three quarters of the contact name size in grey, for example 16 sp
        // becomes 12 sp; other history rows use the full size in black.
        float usrNamesSPSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize();

        // The colour is reset to black first because a recycled view may still carry the grey of a
        // start caption.
        holder.historyCaption.setTextColor(Color.parseColor("#000000"));
       
        if(currentItem.isHistoryStartCaption)
        {
         usrNamesSPSize*=0.75f;
         holder.historyCaption.setTextColor(Color.parseColor("#A4A6AC"));
        }
       
        FontController.setTextSizeToView(holder.historyCaption, usrNamesSPSize);
        holder.historyCaption.setText(currentItem.captionValue);
       }
      }
     }
     else
     {

      if(holder.searchResultLayout!=null)
      {
       holder.searchResultLayout.setTag(currentItem);
       holder.searchResultLayout.setOnClickListener(onSearchItemClick);
       int adjustmentMargin = FontController.getPixelsFromDP(5.0f, actContext);
       
       // The temporary element built from the row's ids and caption supplies the text colour used
       // for both the caption and the sub caption.
       Element tmpElement = Container.ensureTempElement(currentItem.resultElId, currentItem.resultCatId, currentItem.captionValue);
       String userColor = Element.getTextColorForElement(tmpElement);
       
       if(holder.searchResultCaption!=null)
       {
        holder.searchResultCaption.setTag(currentItem);
        holder.searchResultCaption.setOnClickListener(onSearchItemClick);
        FontController.setDefaultTypefaceToView(holder.searchResultCaption, actContext);
        float usrNamesSPSize = FontAdjustmentRepresentationController.getContactsUserNameSPSize();
        holder.searchResultCaption.setTextColor(Color.parseColor(userColor));
        FontController.setTextSizeToView(holder.searchResultCaption, usrNamesSPSize);
        
        String actCaption = currentItem.captionValue;
        
        holder.searchResultCaption.setText(actCaption);
       }
    
       if(holder.searchResultSubCaption!=null)
       {
        holder.searchResultSubCaption.setTag(currentItem);
        holder.searchResultSubCaption.setOnClickListener(onSearchItemClick);
        FontController.setDefaultTypefaceToView(holder.searchResultSubCaption, actContext);
        float usrNamesSPSize = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();
        holder.searchResultSubCaption.setTextColor(Color.parseColor(userColor));
        FontController.setTextSizeToView(holder.searchResultSubCaption, usrNamesSPSize);
        holder.searchResultSubCaption.setText(currentItem.subCaptionValue);
       }  
       
       if(holder.searchResultAvatar!=null)
       {
        String avatarLink = currentItem.avatarLinkValues;
        Drawable actLoadedAvaToTest = null;
      
        // An empty or null link, or a missing cache, skips the lookup and goes straight to
        // building the avatar.
        boolean skipFromAvaCache = (avatarLink==null || avatarLink.length()==0 || avatars==null);
    
        if(!skipFromAvaCache)
        {
         // The cache map belongs to the caller, so each access locks on the map itself.
         synchronized (avatars) {
          actLoadedAvaToTest = avatars.get(avatarLink);
         }
        }

        if(actLoadedAvaToTest==null)
        {
         Element tmpEl = Container.ensureTempElement(currentItem.resultElId, currentItem.resultCatId, currentItem.captionValue);

         // Builds a rounded avatar for the link; realImg tells whether it is an actual image, and
         // only then is it cached.
         Element.DrawableResult avatarResult = tmpEl.getRoundedAvatarDrawable(avatarLink);
         Drawable loadingDrw = avatarResult.drawable;
         actLoadedAvaToTest = loadingDrw;
        
         {
          // если достали картинки - добавляем их уже в "постоянный" кэш и привязываем их к паре (аватар - элемент)        
          if(avatarResult.realImg && avatars!=null)
          {
           // With a null or empty link this still runs if realImg is true and a cache is present.
           synchronized (avatars) {
            avatars.put(avatarLink, loadingDrw);
           }
           
           synchronized (elementsWithAvatars) {
            elementsWithAvatars.put(tmpEl, avatarLink);
           }
          }
         }
        }
       
        // The icon carries the item as its tag too, so the separate icon listener can identify the
        // row.
        holder.searchResultAvatar.setImageDrawable(actLoadedAvaToTest);
        holder.searchResultAvatar.setTag(currentItem);
        holder.searchResultAvatar.setOnClickListener(onSearchItemIconClick);
       }
      }
     }
 
     return result;
 }
 
 /**
  * Holds the child views found once per inflated row; any of them may be null if the layout lacks
  * that id, which is why every use is null-checked.
  */
 public static final class GlobalSearchItemViewHolder {
  LinearLayout totalLayout;
  
  LinearLayout historyLayout;
  LinearLayout historyCaptionLayout;
  TextView historyCaption;

  LinearLayout searchResultLayout;
  TextView searchResultCaption;
  TextView searchResultSubCaption;
  ImageView searchResultAvatar;
 } 
}
