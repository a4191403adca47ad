/*
 * Lays out visible children left to right and wraps to a new line when the next child would pass
 * the right padding. onMeasure measures each child, stores every line's height in lineHeights and
 * sizes the view. onLayout replays the same wrapping from those stored heights and centres each
 * child vertically within its line. onLayout therefore depends on the lineHeights left by the
 * latest onMeasure. After each measure a listener is notified, and it can call
 * getMaxAvailableHeight to get the height of the first MAX_LINE_NUMBER lines.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FlowLayout extends ViewGroup
{
  
  private static final int PAD_H = 0;
  private static final int PAD_V = 0;
  
  /**
   * The number of leading lines that getMaxAvailableHeight adds up. With 1, only the first row
   * counts.
   */
  private static final int MAX_LINE_NUMBER = 1;
  
  public interface onMeasuredListener
  {
    void onMeasuredEvent(View view);
  }
  
  private onMeasuredListener measuredListener;
  private ArrayList<Integer> lineHeights = new ArrayList<Integer>();
  
  public FlowLayout(Context mContext)
  {
    super(mContext);
  }
  
  public FlowLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public void setMeasuredListener(onMeasuredListener measuredListener)
  {
    this.measuredListener = measuredListener;
  }
  
  public int getMaxAvailableHeight()
  {
    // Returns -1 before any measure pass has filled lineHeights.
    if( lineHeights.size() < MAX_LINE_NUMBER ) {return -1;}
    
    int actualHeight = getPaddingTop();
    
    for(int i=0; i<MAX_LINE_NUMBER; i++) { actualHeight += (lineHeights.get(i) + PAD_V); }
    // Adds the same extra 5 px that onMeasure adds to the measured height.
    actualHeight += 5;
    
    return actualHeight;
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int availableSpaceByWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    int availableSpaceByHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    int childCount = getChildCount();
    int lineWidth = getPaddingLeft();
    int requiredHeight = getPaddingTop();
    int lineHeight = 0;
    int heightMode = MeasureSpec.EXACTLY;
    if( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST )
    {
      heightMode = MeasureSpec.AT_MOST;
    }
    
    // Under AT_MOST, children are limited to the inner height. Otherwise they are measured
    // unbounded and report their natural height.
    int childHeightSpec = heightMode == MeasureSpec.AT_MOST
      ? MeasureSpec.makeMeasureSpec(availableSpaceByHeight, MeasureSpec.AT_MOST)
      : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    
    lineHeights.clear();
    int curLineNumber = -1;
    for(int i=0; i<childCount; i++)
    {
      View childView = getChildAt(i);
      if( childView.getVisibility() == View.GONE) { continue; }
      childView.measure(MeasureSpec.makeMeasureSpec(availableSpaceByWidth, MeasureSpec.AT_MOST), childHeightSpec);
      
      int childWidth = childView.getMeasuredWidth();
      int childHeight = childView.getMeasuredHeight();
      // lineWidth starts at paddingLeft, so the limit is the inner right edge. Example: width 300
      // with 10 px padding on each side gives an inner width of 280. A 100 px child at lineWidth
      // 200 gives 300 > 290, so it wraps. A first child wider than the row also wraps, which
      // records a line of height 0. onLayout reproduces that same line, so the indices stay
      // aligned.
      if(lineWidth + childWidth > availableSpaceByWidth + getPaddingLeft())
      {
        lineHeights.add(lineHeight);
        lineWidth = getPaddingLeft();
        ++curLineNumber;
        requiredHeight += (lineHeights.get(curLineNumber) + PAD_V);
        lineHeight = 0;
      }
      lineHeight = Math.max(lineHeight, childHeight + PAD_V);
      lineWidth += childWidth + PAD_H;
    }//foreach
    // Adds the last, unfinished line after the loop, so lineHeights always has one more entry than
    // the number of wraps.
    lineHeights.add(lineHeight);
    // Resets to the full spec height, padding included, because the totals below already contain
    // both paddings.
    availableSpaceByHeight = MeasureSpec.getSize(heightMeasureSpec);
    
    if( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED )
    {
      // requiredHeight already holds the top padding plus all completed lines. Adding the last
      // line and the bottom padding gives the content height.
      availableSpaceByHeight = (requiredHeight + lineHeight + getPaddingBottom());
    }
    else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
    {
      int reqHeight = requiredHeight + lineHeight + getPaddingBottom();
      // Under AT_MOST, the view takes the smaller of the content height and the offered height.
      // Under EXACTLY, it keeps the offered height.
      availableSpaceByHeight = (reqHeight < availableSpaceByHeight) ? reqHeight : availableSpaceByHeight;
    }
    
    availableSpaceByHeight += 5;
    // The width always takes the full spec size, whatever the content's width.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), availableSpaceByHeight);
    // Called after setMeasuredDimension, so the listener sees the fresh lineHeights and measured
    // size.
    if(measuredListener != null) {measuredListener.onMeasuredEvent(this);} //throw event
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    int width = r-l;
    int posX = getPaddingLeft();
    int posY = getPaddingTop();
    int curLineNumber = 0;
    
    for(int i = 0; i<getChildCount(); i++)
    {
      View childView = getChildAt(i);
      if( childView.getVisibility() == View.GONE) { continue; }
      int childW = childView.getMeasuredWidth();
      int childH = childView.getMeasuredHeight();
      
      int curLineHeight = lineHeights.get(curLineNumber);
  
      // Same wrap test as onMeasure, expressed with the view's own width. The lines must break at
      // the same children so that curLineNumber indexes the matching entry in lineHeights.
      if(posX + childW > width - getPaddingRight())
      {
        posX = getPaddingLeft();
        posY += curLineHeight;
        ++curLineNumber;
      }//if(posX + childW > width)
      // Centres the child in its line. For example, a line height of 40 and a child height of 30
      // give an offset of 5.
      int childPosY = posY + (lineHeights.get(curLineNumber) - childH)/2;
      childView.layout(posX, childPosY, posX + childW, childPosY + childH);
      posX += (childW + PAD_H);
      
    }//for 0..childCount
    
  }//onLayout
  
  
}
