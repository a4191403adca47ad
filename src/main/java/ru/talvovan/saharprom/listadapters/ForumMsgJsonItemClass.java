/*
 * Wraps one forum message, held as a flat map of JSON keys to string values, and binds it to a
 * recycled row view holder. Small getters read single fields by fixed key and turn missing ones
 * into null, zero or an empty string. fillLayoutForItem combines them to set the avatars, the
 * sender caption, the first image, the title, the body text with a date postfix, and a "more" bar
 * that expands long bodies. The item caches the body line count together with the width it was
 * measured at, so binding again at the same width skips measuring. An image not yet available is
 * shown as a spinning placeholder, and its id is added to a set the caller passes in.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ImageLoader;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TextViewWithPostfix;

public class ForumMsgJsonItemClass
{
  /**
   * The map is stored as given. A null map is allowed, because getTagValue then returns null for
   * every key.
   */
  public ForumMsgJsonItemClass(HashMap<String, String> tagsFromJson)
  {
    super();
    this.tagsFromJson = tagsFromJson;
  }
  
  /**
   * Plain view references that the caller fills in. fillLayoutForItem uses most of the views it
   * touches without null checks, so they must be set. msgContentDummyImg is the one it tolerates
   * being null.
   */
  public static final class ForumMsgJsonViewHolder
  {
    LinearLayout totalLayout;
    LinearLayout actualMsgLayout;
    
    TextView msgContentSenderCaptionText;
    ImageView destinationImage;
    ImageView repostImage;
    ImageView authorImage;
    LinearLayout lastLineLayout;
    LinearLayout listDateLayout;
    TextView dateText;
    ImageView quoteImage;
    
    
    LinearLayout msgContentTopHeaderLine;
    TextView msgContentTitleText;
    TextViewWithPostfix msgContentText;
 
    LinearLayout msgContentTextTotalView;
    LinearLayout msgContentMoreLay;
    ImageView msgContentMsgMoreImg;
    ImageView msgContentFirstImg;
    ImageView msgContentDummyImg;

    ImageView msgContentDummyMenu;
    
    LinearLayout msgContentTopLine; 
    ImageView msgContentImgPinned;
    ImageView msgContentImgFavorite;
    ImageView msgContentMenuImg;
    ImageButton msgContentMenuBtn;
    
    
  }
  
  /**
   * Keys looked up in tagsFromJson. Every value arrives as a string, so the date keys are parsed
   * to int by their getters.
   */
  private final static String MSG_JSON_ID_TAG = "id";
  private final static String MSG_JSON_POSTER_MINITEL_TAG = "who_minitel_s";
  private final static String MSG_JSON_DESTINATION_MINITEL_TAG = "whom_for_minitel_s";
  private final static String MSG_JSON_TEXT_TITLE_TAG = "what_title_txt_ru";
  private final static String MSG_JSON_TEXT_DATE_TAG = "what_was_posted_at_i";
  private final static String MSG_JSON_POSTER_DATE_TAG = "who_posted_at_i";
  private final static String MSG_JSON_TEXT_PLAIN_TEXT_TAG = "what_body_plain_txt_ru";
  private final static String MSG_JSON_POSTER_NAME_TAG = "who_name_txt_ru";
  private final static String MSG_JSON_DESTINATION_NAME_TAG = "whom_for_name_txt_ru";
  private final static String MSG_JSON_MSG_TYPE_TAG = "what_type_s";
  private final static String MSG_JSON_TEXT_FIRST_IMAGE_TAG = "what_image_s";
  private final static String MSG_JSON_DESTINATION_AVATAR_TAG = "whom_for_avatar_image_s";
  private final static String MSG_JSON_POSTER_AVATAR_TAG = "who_avatar_image_s";
  
  
  private final static String MSG_JSON_TEXT_SUBTYPE_TAG = "what_subtype_s";
  private final static String MSG_JSON_POSTER_GENDER_TAG = "who_sex_s";
  
  private final static String MSG_JSON_TEXT_ID_TAG = "what_id_i";
  private final static String MSG_JSON_ACTION_TYPE_TAG = "action_type_s";
  private final static String MSG_JSON_DELETED_TAG = "is_deleted_b";
  private final static String MSG_JSON_IMPORTANT_TAG = "is_important_b";
  
  
  private HashMap<String, String> tagsFromJson;
  
  /**
   * Returns null when either the map or the key is null, and also when the key is absent.
   */
  public String getTagValue(String tagName)
  {
    if ((tagsFromJson == null) || (tagName == null))
      return null;
    
    return tagsFromJson.get(tagName);
  }
  
  
  public String authorMinitel()
  {
    return (getTagValue(MSG_JSON_POSTER_MINITEL_TAG));
  }
  
  public String destinationMinitel()
  {
    return (getTagValue(MSG_JSON_DESTINATION_MINITEL_TAG));
  }
  
  
  /**
   * Two nulls do not count as equal. For example, ("a", null) and (null, null) both give false,
   * while ("a", "a") gives true.
   */
  public boolean destinationAndAuthorTheSame(String destinationMinitel, String authorMinitel)
  {
    boolean sameElement = false;
    if ((destinationMinitel != null) && (authorMinitel != null))
    {
      sameElement = destinationMinitel.equals(authorMinitel);
    }
    return (sameElement);
  }

  /**
   * Resolves the destination id through Element. fillLayoutForItem treats a null result as "no
   * destination avatar".
   */
  public Element getDestinationElement()
  {
    return (Element.getElementFromTalvovanId(destinationMinitel()));
  }

  public Element getAuthorElement()
  {
    return (Element.getElementFromTalvovanId(authorMinitel()));
  }

  public String getMsgTitle()
  {
    return (getTagValue(MSG_JSON_TEXT_TITLE_TAG));
  }

  /**
   * A value that is missing or cannot be parsed falls back to 0. Callers treat 0 or less as "no
   * date".
   */
  public int  getOriginalDate()
  {
    return (StringEx.strToInt(getTagValue(MSG_JSON_TEXT_DATE_TAG), 0));
  }
 
  public int  getPosterDate()
  {
    return (StringEx.strToInt(getTagValue(MSG_JSON_POSTER_DATE_TAG), 0));
  }
  
  
  /**
   * Never returns null, because a missing body becomes "". This matters because the text is
   * measured and set directly in fillLayoutForItem.
   */
  public String getMsgText()
  {
    String plainText = getTagValue(MSG_JSON_TEXT_PLAIN_TEXT_TAG);
    return ( StringEx.strDef(plainText, ""));
  }

  public String getAuthorName()
  {
    return ( StringEx.strDef(getTagValue(MSG_JSON_POSTER_NAME_TAG), ""));
  }
  
  public  String getDestinationName()
  {
    return (StringEx.strDef(getTagValue(MSG_JSON_DESTINATION_NAME_TAG), ""));
  }
  
  /**
   * Builds "date name action type destination" with single spaces between parts, but only when
   * isMsgItemRepost is true; otherwise the builder stays empty and the result is "". In display
   * mode each name is wrapped in bold tags and the whole string is parsed as HTML. Example: a
   * positive date, author "Ann" with gender "female" and destination "Bob" gives "<date>
   * <b>Ann</b> репостила новость <b>Bob</b>".
   */
  public CharSequence getSenderCaptionText(boolean inDisplayMode)
  {

    
    StringBuilder senderCaption = new StringBuilder();
    
    if(isMsgItemRepost())
    {
      int posterDate =getPosterDate();
      if (posterDate > 0)
      {
        senderCaption.append(StringEx.getFullViewDateTimeAsStr(posterDate));
        senderCaption.append(" ");
      }
    
      String strTmp = getAuthorName();
      if (strTmp.length() > 0)
      {
        
        if (inDisplayMode)
          strTmp = String.format("<b>%s</b>", strTmp); 
        senderCaption.append(strTmp);
        senderCaption.append(" ");
      }
      
      senderCaption.append(getAuthorActionWithGender());
      senderCaption.append(" ");
     
      senderCaption.append(getMsgType());
      senderCaption.append(" ");

      strTmp = getDestinationName();
      if (strTmp.length() > 0)
      {
        if (inDisplayMode)
          strTmp = String.format("<b>%s</b>", strTmp); 
        senderCaption.append(strTmp);
      }
    }

    // Trimming removes the trailing space that is left when the destination name is empty. It also
    // removes any leading space.
    String senderCaptionS =  senderCaption.toString();
    
    String trimmedTempStr = senderCaptionS.trim();
    senderCaptionS =  trimmedTempStr;
    
    if(inDisplayMode)
    {
       
      return( Html.fromHtml(senderCaptionS));
    }
    return (senderCaptionS);
  }
  
  public String getMsgFirstImg()
  {
    return (getTagValue(MSG_JSON_TEXT_FIRST_IMAGE_TAG));
  }
  
  public String getDestinationAvatar()
  {
    return (getTagValue(MSG_JSON_DESTINATION_AVATAR_TAG));
  }

  public String getAuthorAvatar()
  {
    return (getTagValue(MSG_JSON_POSTER_AVATAR_TAG));
  }



  /**
   * The value is lower-cased so that "Female" or "FEMALE" still matches the check in
   * getAuthorActionWithGender. A missing value gives "".
   */
  public String getAuthorGender()
  {
    String gender = StringEx.strDef(getTagValue(MSG_JSON_POSTER_GENDER_TAG), "").toLowerCase();
    return (gender);

  }

  /**
   * Picks the past-tense verb and appends the feminine ending "а" only for the gender "female".
   * For example, "опубликовал" becomes "опубликовала" and "репостил" becomes "репостила".
   */
  public String getAuthorActionWithGender()
  {
    
    
    String authorActionDone = "опубликовал";
    if(isMsgItemRepost())
      authorActionDone = "репостил";
    
    String gender = getAuthorGender();
    boolean femaleGender = false;
    if (gender.equals("female"))
    {
      femaleGender = true;
    }

    if (femaleGender)
    {
      authorActionDone += "а";
    }
    
    return (authorActionDone);
  }


  /**
   * As defined here it returns false, so every repost-only branch in this class is skipped unless
   * a subclass overrides it.
   */
  public boolean isMsgItemRepost()
  {
    return false;
  }

  /**
   * The result is the fixed word "новость", whatever value is stored under the type key.
   */
  public String getMsgType()
  {
    String msgType = getTagValue(MSG_JSON_MSG_TYPE_TAG);
    msgType.length();
    return ("новость");
  }
  
  
  
  
  /**
   * Only User elements receive the gender string. A null element or any other Element type is left
   * unchanged.
   */
  public void setGenderIfPossible(Element element, String genderVal)
  {
    if (element == null)
      return;
    if (element instanceof User)
    {
      ((User) element).setGenderFromString(genderVal);
    }
    
  }
  
  
  
  /**
   * Cache for the body line count. linesCount is valid only for lastMaxAvailableWidth, and -1
   * means "not measured yet".
   */
  private int lastMaxAvailableWidth = -1;
  private int linesCount = -1;
  
  
  /**
   * A body of 15 or more measured lines is cut to 10 visible lines and gets the "more" bar. A body
   * of 14 lines is shown in full.
   */
  private static final int MIN_LINES_COUNT_FOR_MSG_TEXT_TO_TRUNCATE = 15;
  private static final int MAX_VISIBLE_LINES_COUNT_TRUNCATED_MSG_TEXT = 10;
  
  
  

  private static  final int TEXT_COLOR = Color.parseColor("#000000");

  /**
   * Returns at once for a null holder. Otherwise it resets every view it manages on each call,
   * including visibility, because the holder is recycled between messages.
   */
  public void  fillLayoutForItem(final ForumMsgJsonViewHolder holder, BaseActivity activity, int maxAvailableWidth, HashSet<String> imageList)
  {

    if(holder == null)
      return;
    // Sets only the left padding to 5dp and keeps the other three paddings. The same 5dp is
    // subtracted from the text width further down.
    int horizontalPadding = (int)FontController.getPixelsFromDP(5, activity);
    int verticalPadding = (int)holder.msgContentTextTotalView.getPaddingTop();
    holder.msgContentTextTotalView.setPadding(horizontalPadding, verticalPadding, holder.msgContentTextTotalView.getPaddingRight(), holder.msgContentTextTotalView.getPaddingBottom());
    
    
    // A different width makes the cached line count useless, so it is cleared and measured again
    // below.
    if(lastMaxAvailableWidth != maxAvailableWidth)
    {
      lastMaxAvailableWidth = maxAvailableWidth;
      linesCount = -1;
    }
    
    
    Element destinationElement = getDestinationElement();
    Element authorElement = getAuthorElement();

    boolean avatarVisible = false;
    
    // The destination avatar is shown only when the destination id resolves to an Element.
    if(destinationElement != null)
    {
      holder.destinationImage.setImageDrawable(destinationElement.getRoundedAvatarDrawable(getDestinationAvatar()).drawable);
      
      avatarVisible = true;
    }
    holder.destinationImage.setVisibility(avatarVisible?View.VISIBLE:View.GONE);

    
    
    avatarVisible = false;
    // The author avatar is hidden when the author is missing or equals the destination, so the
    // same person is not shown twice.
    if((authorElement != null) && (!authorElement.equals(destinationElement)))
    {
      avatarVisible = true;
      setGenderIfPossible(authorElement, getTagValue(MSG_JSON_POSTER_GENDER_TAG));
     
      // The author avatar is three quarters of the default image width. For example, a defWidth of
      // 64 gives 64 × 6 / 8 = 48 pixels square.
      float avatarWidth = ResImages.getInstance().defWidth;
      avatarWidth *= 6;
      avatarWidth /= 8;
      
      int avatarWidthInt = (int)avatarWidth;
      
      LinearLayout.LayoutParams params =    new LinearLayout.LayoutParams(avatarWidthInt, avatarWidthInt);
      holder.authorImage.setLayoutParams(params);
      holder.authorImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      holder.authorImage.setImageDrawable(authorElement.getRoundedAvatarDrawable(getAuthorAvatar()).drawable);
    }
    holder.authorImage.setVisibility(avatarVisible?View.VISIBLE:View.GONE);

    // the repost mark is shown only together with the author's avatar
    boolean repostVisible = false;

    
    // The repost mark depends on avatarVisible, which at this point holds the author avatar's
    // state.
    if((avatarVisible) && (isMsgItemRepost()))
    {
      repostVisible = true;
    }
    
    holder.repostImage.setVisibility(repostVisible?View.VISIBLE:View.GONE);
    
    float fontSizeForTexts = FontAdjustmentRepresentationController.getMessagesTextSPSize();

    
    {
      TextView fieldName = holder.msgContentSenderCaptionText;
      // Passing false returns a plain trimmed string with no HTML, so the null check never fails
      // here.
      CharSequence value = getSenderCaptionText(false /*inDisplayMode*/);
      if(value != null)
      {
        FontController.setDefaultTypefaceToView(fieldName, activity);
        FontController.setTextSizeToView(fieldName, fontSizeForTexts);
        fieldName.setTextColor(TEXT_COLOR);
        fieldName.setText(value);
        getLeftOffsetOfText(fieldName);
      }
      
    }

    
    boolean imageVisible = false;
    
    
    {
      String uniqueImageId = getMsgFirstImg();
      ImageView fieldImage = holder.msgContentFirstImg;
      // A missing image id hides the image view. Any id makes the view visible, either with the
      // bitmap or with the placeholder.
      if(uniqueImageId != null)
      {
        
       Bitmap image = ImageLoader.getBitmap(null, uniqueImageId);
       imageVisible = true;
       if (image != null)
      {
        // Stops a placeholder spin that may be left from an earlier binding of this recycled view.
        fieldImage.clearAnimation();
        LinearLayout.LayoutParams params =    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldImage.setLayoutParams(params);

        fieldImage.setImageDrawable(new BitmapDrawable(ResImages.getResources(), image));
      } else
      {
        // add images into the list of the waiting for
        imageList.add(uniqueImageId);
        // The placeholder is 1.5 times the default size. For example, a 64 by 48 default gives a
        // 96 by 72 placeholder, stretched with FIT_XY.
        int dummyInitialWidth = (int) (ResImages.getInstance().defWidth * 1.5f);
        int dummyInitialHeight = (int) (ResImages.getInstance().defHeight * 1.5f);
        fieldImage.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams params =    new LinearLayout.LayoutParams(dummyInitialWidth, dummyInitialHeight);
        fieldImage.setLayoutParams(params);
        // newDrawable().mutate() gives this view its own drawable instance, so changes to it do
        // not affect other views sharing the same resource.
        fieldImage.setImageDrawable(ResImages.getDrawable("@drawable;vmg_empty;vmg_contactlist_refresh").getConstantState().newDrawable().mutate());
    
        // Spins a full turn around the view's centre every 2 seconds and repeats indefinitely.
        RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setRepeatCount(Animation.INFINITE);
        
        fieldImage.setAnimation(anim);

       }
      }
      
      fieldImage.setVisibility(imageVisible?View.VISIBLE:View.GONE);
      
    }

    
    {
      TextView fieldName = holder.msgContentTitleText;
      // A null title hides the title view. An empty title is still shown.
      String value = getMsgTitle();
      if(value != null)
      {
        FontController.setDefaultTypefaceToView(fieldName, activity);
        fieldName.setTypeface(fieldName.getTypeface(), Typeface.BOLD);
        FontController.setTextSizeToView(fieldName, fontSizeForTexts);
        fieldName.setTextColor(TEXT_COLOR);
        fieldName.setText(value);
        fieldName.setVisibility(View.VISIBLE);    
      }else
      {
        fieldName.setVisibility(View.GONE);    
      }
    }
    
    TextViewWithPostfix fieldName = holder.msgContentText;
    String text = getMsgText();
    

    
    // Removes the 5dp left padding set at the top. For example, at 3 pixels per dp, a width of
    // 1080 becomes 1080 − 15 = 1065, which is used both for line counting and as the text view's
    // limit.
    int actualMaxAvailableWidth = maxAvailableWidth - (int)FontController.getPixelsFromDP(5, activity);
    FontController.setDefaultTypefaceToView(fieldName, activity);

    fieldName.setTextColor(TEXT_COLOR);
    FontController.setTextSizeToView(fieldName, fontSizeForTexts);
    
    FontController.allowSelectingAndCopyingTextView(fieldName);
    fieldName.setText(text);
  
    
    final int finalActualMaxAvailableWidth = actualMaxAvailableWidth;
    
    final ImageView dummyImg = holder.msgContentDummyImg;
    
    // The dummy image's long click reports "not handled" (false), and the body text's long click
    // forwards to it.
    if(dummyImg != null)
    {
      dummyImg.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view)
        {
          return false;
        }
      });
    }
    fieldName.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view)
      {
        if(dummyImg != null)
          return(dummyImg.performLongClick());
        return false;
      }
    });
    
    // The date postfix size is the messages-date setting converted from SP to pixels.
    int finalPostfixTextSize = (int) FontController.getPixelsFromSP(FontAdjustmentRepresentationController.getMessagesDateSPSize(), activity);
    
    
    final int posterDate =getPosterDate();
    

    String postfix = "";
    
    // With no positive poster date the postfix stays "".
    if (posterDate > 0)
    {
      postfix = StringEx.getViewDateAndTimeAsStr(posterDate, false, true);
    }
    
    LinearLayout moreLayTmp1 = holder.msgContentMoreLay; 
     
    int paddingVert = (int) FontController.getPixelsFromDP(2, activity );

    ImageView msgContentMsgMoreImgTmp1 = holder.msgContentMsgMoreImg;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    msgContentMsgMoreImgTmp1.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The negative top margin pulls the "more" bar up by the height of its image, so it overlaps
    // the bottom of the text.
    int moreTop = -msgContentMsgMoreImgTmp1.getMeasuredHeight();
    
    params.setMargins(0, moreTop, 0, 0);
    moreLayTmp1.setLayoutParams(params);
    moreLayTmp1.setPadding(moreLayTmp1.getPaddingLeft(), paddingVert, moreLayTmp1.getPaddingRight(), moreLayTmp1.getPaddingBottom());

    // Measured only when the cache was cleared, meaning on the first bind or after a width change.
    if(linesCount < 0)
      linesCount = FontController.getLinesCountForPaintedText(text, fieldName.getPaint(), finalActualMaxAvailableWidth);
    
    int finalLinesCount = linesCount;
    
    boolean truncateText = false;

    
    final LinearLayout moreLayTmp = holder.msgContentMoreLay; 
    
    int actualMoreSize = 0; 
    
    
    if(finalLinesCount >= MIN_LINES_COUNT_FOR_MSG_TEXT_TO_TRUNCATE)
    {
      // The space reserved for the bar is the image height plus the 2dp top padding. For example,
      // a 24px image at 2 pixels per dp gives 24 + 4 = 28.
      actualMoreSize = msgContentMsgMoreImgTmp1.getMeasuredHeight()+ paddingVert;
      truncateText = true;
    }
    
    if(truncateText)
    {
      fieldName.setMinLines(1);
      fieldName.setMaxLines(MAX_VISIBLE_LINES_COUNT_TRUNCATED_MSG_TEXT);
    }else
    {
      fieldName.setMinLines(0);
      fieldName.setMaxLines(Integer.MAX_VALUE);
    }
    
    if(moreLayTmp != null)
    {
      moreLayTmp.setVisibility(truncateText?View.VISIBLE: View.GONE);
      
      // Tapping the bar removes the line limit and the reserved space, then hides the bar. This
      // expanded state is not stored on the item, so the next bind truncates the text again.
      moreLayTmp.setOnClickListener(new View.OnClickListener()
      {

        @Override
        public void onClick(View view)
        {
          if (view != null)
          {
            TextViewWithPostfix fieldName = holder.msgContentText;
            if (fieldName != null)
            {
              fieldName.setMinLines(0);
              fieldName.setMaxLines(Integer.MAX_VALUE);
              fieldName.beginUpdate();
              fieldName.setMoreBtnSize(0);

              fieldName.endUpdate();

              fieldName.requestLayout();
            }
            holder.msgContentMoreLay.setVisibility(View.GONE);
          }
        }
      });
    }
    
    fieldName.setLinksClickable(false);
    fieldName.setMovementMethod(null);
    
    int link_color = Color.parseColor("#002880"); // загоняем его в переменную
    fieldName.setLinkTextColor(link_color);

    // These settings are grouped between beginUpdate and endUpdate, the same pairing the expand
    // handler uses when it clears the more-button size.
    fieldName.beginUpdate();
    fieldName.setMaxAvailableWidth(finalActualMaxAvailableWidth);
    fieldName.setPostfixTextSize(finalPostfixTextSize);
    fieldName.setPostfixText(postfix);
    fieldName.setTextColor(TEXT_COLOR);
    fieldName.setMoreBtnSize(actualMoreSize);

    fieldName.setPostfixDrawable(null, 0, 0, null, false);

    fieldName.endUpdate();
    
    
    holder.msgContentImgPinned.setImageDrawable(ResImages.getDrawable("@drawable;vmg_pin_scale=2.75f"));
    holder.msgContentImgFavorite.setImageDrawable(ResImages.getDrawable("@drawable;vmg_favorites_star_scale=1.25f"));
    
    // The pinned and favorite icons get drawables but are hidden further down, along with the menu
    // image and button. The dummy menu view stays as the menu entry point.
    holder.msgContentMenuImg.setVisibility(View.GONE);
    holder.msgContentMenuBtn.setVisibility(View.GONE);
    final  ImageView dummyBtn= holder.msgContentDummyMenu;
    
    // Storing this item as the tag lets code that holds the menu view get back to the message
    // through getTag.
    holder.msgContentDummyMenu.setTag(this);
     
    holder.msgContentDummyMenu.setBackgroundColor(ResImages.safeGetColorFromResById(activity, R.color.colorTransparent));
    
    holder.msgContentDummyMenu.setImageDrawable(ResImages.getDrawable("@drawable;vmg_message_menu"));
    
    
    holder.msgContentImgPinned.setVisibility(View.GONE);
    holder.msgContentImgFavorite.setVisibility(View.GONE);

    

    // A long press on the top line triggers a click on the dummy menu view and returns false, so
    // the long press is reported as not handled.
    holder.msgContentTopLine.setOnLongClickListener(new View.OnLongClickListener(){

      @Override
      public boolean onLongClick(View view)
      {
        if(dummyBtn != null)
         dummyBtn.performClick();
        return false;
      }});
    
    
  
   }
  
   
   /**
    * Measures the bounds of the view's whole current text with its paint and returns the left edge
    * of that box. It returns 0 for a null view or a null paint.
    */
   public int getLeftOffsetOfText(TextView textView)
   {
     if(textView == null)
       return 0;
     
     TextPaint textPaint = textView.getPaint();
     if(textPaint == null)
       return 0;
     String text  = textView.getText().toString();
     Rect boundRect = new Rect();
     textPaint.getTextBounds(text, 0, text.length(), boundRect);
     
     int leftOffset = boundRect.left;
     return(leftOffset);
   }
   
   
   
}
