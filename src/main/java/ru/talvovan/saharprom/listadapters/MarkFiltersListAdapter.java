/*
 * Feeds a spinner-style list of mark filters, where each MarkFilterRecord becomes a row with a
 * main icon, an overlay icon, an animated icon and a caption. getView builds the closed header row
 * and getDropDownView builds the open-list rows. Both pass through initView into the static
 * initViewForRecord. That method fills a row either from the alarm markers found in the header
 * resource string, or from the record's plain resource and animation flag. The animation storage
 * object is handed to ValueAnimatorController on each row, and getMaxViewSizeForFilterArray reuses
 * the same row builder to measure the largest header row.
 */
package ru.talvovan.saharprom.listadapters;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.controllers.ElementMarksRepresentationController;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

public class MarkFiltersListAdapter extends ArrayAdapter {
    private final BaseActivity context;
    private ArrayList<MarkFilterRecord> markFilterRecords;
    /**
     * Holder object passed on unchanged to ValueAnimatorController each time an animator is set or
     * removed on a row image.
     */
    private Object objectToStoreAnimations;
    private int animatingState=0;

    public MarkFiltersListAdapter(BaseActivity context, ArrayList<MarkFilterRecord> markFilterRecords,
                                  Object objectToStoreAnimations)
    {
        // No item list is given to the superclass, so the overridden getCount and getItem are the
        // only source of rows and read markFilterRecords directly.
        super(context, R.layout.mark_filter_item_layout);
        this.context=context;
        this.markFilterRecords=markFilterRecords;
        this.objectToStoreAnimations=objectToStoreAnimations;
    }


    //вот этот класс будет содержать ссылки на каждый View, который находится в нашем layout файле
    //нам это нужно чтобы не искать постоянно View, а хранить ссылки на необходимые нам View
    public final static class ViewHolder {
        ImageView markFilterImg;
        ImageView markFilterAddImg;//иконка, добавляемая поверх основной. Используется для представления будильника
        ImageView markFilterAnimatedImg;
        TextView markFilterText;
    }

    @Override
    public int getCount() {
        return markFilterRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return markFilterRecords.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent,true);
    }

    /**
     * Null-tolerant helper; hidden images use GONE, so they take no room in the row's LinearLayout
     * instead of leaving a blank slot.
     */
    public static void setVisibilityToImageView(ImageView imView, boolean value)
    {
        if (imView!=null) imView.setVisibility(value?View.VISIBLE:View.GONE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent,false);
    }

    /**
     * Shared by header and drop-down rows: forHead picks which resource set and alarm handling
     * apply. vertMarginIsZero is always true here, so adapter rows get no vertical image margins.
     */
    private View initView(int position, View convertView, ViewGroup parent,boolean forHead) {
        MarkFilterRecord markFilterRecord=(MarkFilterRecord)getItem(position);
        // A null record returns the recycled view untouched, which may itself be null when no view
        // is being reused.
        if (markFilterRecord==null)return convertView;
        return initViewForRecord(context, markFilterRecord, convertView, parent, forHead, true,
                objectToStoreAnimations);
    }

    /**
     * Replaces the image's layout params with fresh wrap-content LinearLayout params, so any
     * margins or gravity from the layout XML are dropped. Top and bottom margins are equal, and a
     * negative horizontal offset lets an image overlap its neighbour.
     */
    public static void setMarginsForImgView(ImageView iv, int vertMarginInPixels, int leftOffsetInPixels, int rightOffsetInPixels,
                                            boolean vertMarginIsZero)
    {
        if (iv==null)return;

        // устанавливаем величину отступа
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int realVMarg=vertMarginIsZero?0:vertMarginInPixels;
        lParam.setMargins(leftOffsetInPixels, realVMarg,  rightOffsetInPixels, realVMarg);
        iv.setLayoutParams(lParam);
    }

    /**
     * Static so rows can be built without an adapter instance, as getMaxViewSizeForFilterArray
     * does. A recycled convertView must carry the ViewHolder tag set here. A new row is inflated
     * with attachToRoot false, so parent may be null.
     */
    public static View initViewForRecord(final BaseActivity context, MarkFilterRecord markFilterRecord, View convertView, ViewGroup parent,
                                          boolean forHead,boolean vertMarginIsZero, Object objectToStoreAnimations){

        View rowView;
        ViewHolder holder;
        if (convertView==null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            rowView = inflater.inflate(R.layout.mark_filter_item_layout, parent, false);
            ImageView ivRowView = (ImageView) rowView.findViewById(R.id.markFilterImg);
            ImageView ivAdd = (ImageView) rowView.findViewById(R.id.markFilterAddImg);
            ImageView ivAnimatedRowView=(ImageView)rowView.findViewById(R.id.markFilterAnimatedImg);
            TextView tv = (TextView) rowView.findViewById(R.id.markFilterText);
            holder = new ViewHolder();
            holder.markFilterImg =ivRowView;
            holder.markFilterAddImg=ivAdd;
            holder.markFilterAnimatedImg =ivAnimatedRowView;
            holder.markFilterText = tv;
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = ((ViewHolder) convertView.getTag());
        }
        if (rowView==null) RVSLog.logError("getView", "!view null MarkFiltersListAdapter.initView forHeader="+
                String.valueOf(forHead));

        if (markFilterRecord !=null )
        {
            // The 5 dp step drives both margins and overlap; for example, at density 2 it is 10
            // px, giving offsets of 5 and -5 px.
            int imageDPSize=FontController.getPixelsFromDP(5,context);
            int xOffsetInPixels=imageDPSize/2;
            int negOffsetInPixels=-imageDPSize/2;

            //флаг, что в иконке фильтра находится будильник
            boolean showAlarmIcons=forHead&&markFilterRecord.imgResourceForHeader.contains("filter_alarm;");
            // Alarm layout applies only to header rows whose header resource string carries the
            // filter_alarm; marker. In the same string, static_alarm; and ringing_alarm; choose
            // which overlay images appear, and both may be present together.
            if (showAlarmIcons)
            {
                boolean showStaticIcon=markFilterRecord.imgResourceForHeader.contains("static_alarm;");
                boolean showAnimatedIcon=markFilterRecord.imgResourceForHeader.contains("ringing_alarm;");

                Drawable iconDrawable;
                iconDrawable= ResImages.getDrawable(ElementMarksRepresentationController.getReminderResourceValue(
                        false,true));
                holder.markFilterImg.setImageDrawable(iconDrawable);
                // The static overlay and the ringing image use the same reminder drawable; they
                // differ only in which view holds it and whether an animator is attached.
                if (showStaticIcon)
                {
                    iconDrawable= ResImages.getDrawable(ElementMarksRepresentationController.getReminderResourceValue(
                            true,true,true));
                    holder.markFilterAddImg.setImageDrawable(iconDrawable);
                }
                if (showAnimatedIcon)
                {
                    holder.markFilterAnimatedImg.clearAnimation();
                    iconDrawable= ResImages.getDrawable(ElementMarksRepresentationController.getReminderResourceValue(
                            true,true,true));
                    holder.markFilterAnimatedImg.setImageDrawable(iconDrawable);
                }

                //устанавливаем margins
                setMarginsForImgView(holder.markFilterImg, imageDPSize, 0, 0,vertMarginIsZero);
                // The overlay is pulled left by half the step and given the same amount of right
                // margin, so it overlaps the main icon. At density 2 that is -5 px left and 5 px
                // right.
                setMarginsForImgView(holder.markFilterAddImg, imageDPSize, showStaticIcon ? negOffsetInPixels : 0,
                        showStaticIcon ? xOffsetInPixels : 0,vertMarginIsZero);
                // The ringing image gets the negative left offset only when there is no static
                // overlay. With both shown, the static overlay already overlaps the main icon, and
                // the ringing image follows it with a left margin of 0 and a right margin of half
                // the step.
                setMarginsForImgView(holder.markFilterAnimatedImg, imageDPSize, !showAnimatedIcon||
                        showStaticIcon?0:negOffsetInPixels,!showAnimatedIcon?0:xOffsetInPixels,vertMarginIsZero);

                // назначаем или удаляем аниматоры
                if (showAnimatedIcon)
                {
                    // On this path the animator is keyed markFilterAlarm, and on the plain path
                    // markFilterImg. A recycled row that no longer rings goes through the false
                    // branch so the controller can drop its animator.
                    ValueAnimatorController.setAnimatorToView(111,
                            holder.markFilterAnimatedImg,true,"markFilterAlarm",
                            objectToStoreAnimations);
                }
                else
                {
                    if (ValueAnimatorController.setAnimatorToView(111,
                            holder.markFilterAnimatedImg,false,"markFilterAlarm",
                            objectToStoreAnimations)==0)
                    {
                        //если аниматоры не были созданы, то убеждаемся, что трансформации на View сброшены
                        holder.markFilterAnimatedImg.setPivotX(0);
                        holder.markFilterAnimatedImg.setPivotY(0);
                        holder.markFilterAnimatedImg.setRotation(0);
                    }
                }

                //показываем картинки
                setVisibilityToImageView(holder.markFilterImg, true);
                setVisibilityToImageView(holder.markFilterAddImg, showStaticIcon);
                setVisibilityToImageView(holder.markFilterAnimatedImg, showAnimatedIcon);
            }
            else {

                // Plain rows never use the overlay, so it is hidden in case a recycled row last
                // showed an alarm.
                setVisibilityToImageView(holder.markFilterAddImg, false);

                // картинка (анимированная или нет)
                String resValue=forHead?markFilterRecord.imgResourceForHeader:markFilterRecord.imgResource;
                boolean needAnimated=forHead?markFilterRecord.needAnimationForHeader:markFilterRecord.needAnimation;
                ImageView workingImgView = holder.markFilterImg;
                // Header rows read imgResourceForHeader and needAnimationForHeader, while list
                // rows read imgResource and needAnimation. The animation flag decides which of the
                // two image views receives the drawable; the other one is hidden below.
                if (needAnimated) workingImgView = holder.markFilterAnimatedImg;

                // устанавливаем margins

                if (holder.markFilterImg != null) {
                    boolean imageVisibility = !needAnimated;
                    setVisibilityToImageView(holder.markFilterImg, imageVisibility);
                    if (imageVisibility)
                        setMarginsForImgView(holder.markFilterImg, imageDPSize, 0, 0,vertMarginIsZero);
                }
                if (holder.markFilterAnimatedImg != null) {
                    boolean imageVisibility = needAnimated;
                    setVisibilityToImageView(holder.markFilterAnimatedImg, imageVisibility);
                    if (imageVisibility)
                        setMarginsForImgView(holder.markFilterAnimatedImg, imageDPSize, 0, 0,vertMarginIsZero);
                }


                // устанавливаем ресурс в ImageView
                if (workingImgView!=null) {
                    // Only the chosen view gets the new drawable; the hidden view keeps whatever a
                    // recycled row left in it.
                    Drawable iconDrawable = ResImages.getDrawable(resValue);
                    workingImgView.setImageDrawable(iconDrawable);

                    // назначаем или удаляем аниматоры
                    if (needAnimated)
                    {
                        ValueAnimatorController.setAnimatorToView(111,
                                workingImgView,true,"markFilterImg",
                                objectToStoreAnimations);
                    }
                    else
                    {
                        if (ValueAnimatorController.setAnimatorToView(111,
                                workingImgView,false,"markFilterImg",
                                objectToStoreAnimations)==0)
                        {
                            //если аниматоры не были созданы, то убеждаемся, что трансформации на View сброшены
                            workingImgView.setPivotX(0);
                            workingImgView.setPivotY(0);
                            workingImgView.setRotation(0);
                        }
                    }
                }

            }

            if (holder.markFilterText!=null) {


                FontController.setDefaultTypefaceToView(holder.markFilterText,context);
                // The caption is 80 percent of the default size in sp; for example, a default of
                // 20 sp gives 16 sp.
                FontController.setTextSizeToView(holder.markFilterText,0.8f*FontController.defTextSizeInSp );

                holder.markFilterText.setText(markFilterRecord.textCaption);
                // Drop-down rows get 5 dp of right padding after the caption, while the header row
                // gets none.
                int rightPadding=forHead?0:FontController.getPixelsFromDP(5,context);
                holder.markFilterText.setPadding(0,0,rightPadding,0);
            }

        }

        // A recycled row may have changed its margins, visibility and padding, so a new layout
        // pass is requested before it is returned.
        rowView.requestLayout();

        return rowView;
    }

    /**
     * Builds a fresh header-mode row for each record, measures it without limits and keeps the
     * largest width and the largest height separately. The two maxima can therefore come from
     * different rows: rows of 40x20 and 30x25 px give (40, 25). A null context or a null or empty
     * list yields (0, 0).
     */
    public static Point getMaxViewSizeForFilterArray(ArrayList<MarkFilterRecord> markFilterRecords, BaseActivity context,
                                                     boolean vertMarginIsZero, Object objectToStoreAnimations)
    {
        Point result=new Point(0,0);
        int maxW=0,maxH=0;

        if (context!=null && markFilterRecords!=null && markFilterRecords.size()>0)
        {
            for (int i=0;i<markFilterRecords.size();i++)
            {
                MarkFilterRecord markFilterRecord=markFilterRecords.get(i);
                View view=initViewForRecord(context,markFilterRecord,null,null,true,vertMarginIsZero,
                        objectToStoreAnimations);
                if (view!=null)
                {
                    // UNSPECIFIED specs let each parentless row report its natural wrap-content
                    // size.
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    //Measure Height and Width
                    int standardHeight = view.getMeasuredHeight();
                    int standardWidth = view.getMeasuredWidth();

                    if (standardHeight>maxH) maxH=standardHeight;
                    if (standardWidth>maxW) maxW=standardWidth;

                }
            }
        }
        result.x=maxW;
        result.y=maxH;

        return result;
    }

}
