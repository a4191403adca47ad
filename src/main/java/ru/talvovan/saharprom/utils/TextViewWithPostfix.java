/*
 * TextView that draws a trailing postfix, which is a short text, a bitmap or both, in the
 * bottom-right corner after its text. It grows its measured size so the postfix fits beside the
 * last line or on an extra row below. Setters store the postfix settings and call
 * repaintAndUpdateView. Outside a beginUpdate/endUpdate batch, that call rebuilds paints, pixel
 * sizes and bitmaps in recalculateAllParams, then requests layout and a redraw. onMeasure reads
 * line metrics of the laid-out text, clamped to maxLines. onDraw places the postfix inside the
 * measured box and can spin an animated bitmap by redrawing on every frame.
 */
package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.listadapters.MessageItemClass;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.subscr.MsgSubscr;
import ru.talvovan.saharprom.ustr.BBCode;

public class TextViewWithPostfix extends AppCompatTextView {

    private CharSequence postfixText = null;
    private Drawable postfixDrawable = null;
    /**
     * Footprint from getPostfixSize that onMeasure reserves; setters clear it because
     * setPostfixSize only fills it while it is null.
     */
    private Point postfixSize = null;
    private int postfixDrawableWidth = -1;
    private int postfixDrawableHeight = -1;
    /**
     * Upper bound for widening in onMeasure; at 0 or below, the measured width is never enlarged
     * for the postfix.
     */
    private int maxAvailableWidth = -1;
    
    private boolean postfixDrawableBeforeText = false;
    private boolean postfixDrawableIgnoreDefaultSizeForVector = false;

    private float postfixTextSize = 0f;
    private String postfixTextColor = "#000000";
    private TextPaint textP;

    /**
     * Depth of open beginUpdate batches; while positive, setters only store values.
     */
    private int updateCount = 0;
    /**
     * When positive, forces the postfix onto its own row and reserves at least this height for it.
     */
    private int moreBtnSize = 0;
    
    private Drawable animatedDrawable = null;
    private Bitmap animateDrawableBitmap;
    private Bitmap postfixDrawableBitmap;
    private boolean showAnimationIfAvailable = false;
    private TextPaint ownPaint;

    /**
     * Cached line metrics, consulted only while a batch is open; -1 means nothing is cached, so
     * the live layout is read.
     */
    private int globalTotalLineCount = -1;
    private int globalLastLineWidth = -1;
    private int globalMaxLinesCount = -1;
    private int globalMaxLineWidth = -1;
    private int globalLastLineBottom = -1;
    private int globalLastLineHeight = -1;
    private int globalMoreBtnAddHeight = -1;

    /**
     * Size of the postfix text measured with the view's typeface; onDraw places the text with
     * these values rather than postfixSize.
     */
    private int postfixHeightAdd = 0;
    private int postfixWidthAdd = 0;

    /**
     * Half of ascent plus descent for the postfix paint; onDraw adds its absolute value to centre
     * the text vertically.
     */
    private int offsetYForText = 0;
    /**
     * Reused by every onDraw call instead of being allocated per frame.
     */
    private Matrix rotator = new Matrix();
    private Rect bmpRect = new Rect();

    private MessageItemClass correspondingMsgItem;

    public TextViewWithPostfix(Context context) {
        this(context, null);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    GestureDetector gestureDetector;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            Toast.makeText(ApplicationCustom.getAppContext(), "Tapped at: (" + x + "," + y + ")", Toast.LENGTH_LONG).show();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private boolean postfixPresent(){
        // Text counts here even when empty, although onDraw draws text only when it has
        // characters; a drawable counts only with a positive width and height.
        return (postfixText!=null || (postfixDrawable!=null && postfixDrawableWidth>0 && postfixDrawableHeight>0));
    }

    private void setPostfixSize(Point p){
        // Keeps the first size given until a setter or onDraw clears postfixSize.
        if(postfixSize==null){
            postfixSize=p;
            if(updateCount<=0) {
                invalidate();
            }
        }
    }

    public void setCorrespondingMsgItem(MessageItemClass msgItem){
        // Only the first item given is stored; later calls are ignored.
        if(this.correspondingMsgItem==null){
            this.correspondingMsgItem=msgItem;
            if(updateCount<=0) {
                invalidate();
            }
        }
    }

    private void recalculateAllParams() {
        // Runs only from repaintAndUpdateView outside a batch. It builds a throwaway paint to
        // measure the text with the view's typeface, and textP, which also carries the colour and
        // is kept for drawing.
        setPostfixSize(getPostfixSize());
        globalMoreBtnAddHeight = FontController.getPixelsFromDP(20f, ApplicationCustom.getAppContext());

        ownPaint = getPaint();
        Rect bounds = new Rect();
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(ownPaint.getTypeface());
        textPaint.setTextSize(postfixTextSize);
        postfixHeightAdd = 0;
        postfixWidthAdd = 0;
        if (postfixText != null) {
            postfixWidthAdd = (int) textPaint.measureText(postfixText, 0, postfixText.length());

            textPaint.getTextBounds(postfixText.toString().toCharArray(), 0, postfixText.length(), bounds);
            postfixHeightAdd+=bounds.height();
            // Height is the glyph bounds plus half of |ascent + descent|; for example, bounds of
            // 20 with ascent -28 and descent 8 give 20 + 10 = 30.
            postfixHeightAdd+=(int) Math.abs((textPaint.ascent() + textPaint.descent()) / 2.0f);
        }

        textP = new TextPaint();

        textP.setTextSize(postfixTextSize);
        textP.setTypeface(ownPaint.getTypeface());
        textP.setColor(BBCode.getColorFromSpanValue(postfixTextColor));
        // Ascent is negative, so this is usually negative; for example, -28 and 8 give -10.
        offsetYForText = (int) ((textP.descent() + textP.ascent()) / 2.0f);

        if (animatedDrawable != null) {
            // Cleared when there is no animated drawable, and needToShowAnimation is false in that
            // case, so onDraw does not draw it.
            animateDrawableBitmap=ResImages.getBitmapFromDrawable(animatedDrawable,"",true);
        }else{
            animateDrawableBitmap = null;
        }
        
        if (postfixDrawable != null) {
            postfixDrawableBitmap = ResImages.getBitmapFromDrawable(postfixDrawable,"",postfixDrawableIgnoreDefaultSizeForVector);
        }
    }

    /**
     * Size reserved in onMeasure. For text, it is a spacer plus the text width, with the height
     * worked out as in recalculateAllParams. For a drawable, its width is added and the height
     * becomes the larger of the two. This paint has no typeface set, so it measures with the
     * default one.
     */
    public Point getPostfixSize() {
        Point result= new Point(0,0);
        boolean text = (postfixText!=null && postfixText.length()>0);
        boolean drawable = (postfixDrawable!=null && postfixDrawableWidth>0 && postfixDrawableHeight>0);
        if(text){
            Rect bounds = new Rect();
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(postfixTextSize);

            Float mult = 0.4f;
            // For example, a "W" that is 20 px wide gives an 8 px spacer; if that rounds to 0, as
            // with a zero text size, 4.5 dp is used instead.
            int spacerWidth = (int)(textPaint.measureText("W")*mult);
            if(spacerWidth<=0)spacerWidth = FontController.getPixelsFromDP(4.5f, getContext());

            result.x+=spacerWidth;
            result.x+=(int)textPaint.measureText(postfixText, 0, postfixText.length());

            textPaint.getTextBounds(postfixText.toString().toCharArray(), 0, postfixText.length(), bounds);
            result.y+=bounds.height();
            result.y+=(int) Math.abs((textPaint.ascent() + textPaint.descent()) / 2.0f);
        }

        if(drawable){
            result.x+=postfixDrawableWidth;
            result.y=Math.max(result.y, postfixDrawableHeight);
        }

        return result;
    }

    /**
     * Widest line across every layout line, not clamped to maxLines; -1 before a layout exists.
     */
    private int getMaxLineWidth(){
        int result=-1;
        Layout l = getLayout();
        if(l!=null) {
            int lc = l.getLineCount();
            int maxWidth=-1;
            for (int i = 0; i < lc; i++) {
                int lw=(int)l.getLineWidth(i);
                if(lw>maxWidth){
                    maxWidth=lw;
                }
            }
            result=maxWidth;
        }
        return result;
    }

    /**
     * Pair each call with endUpdate; until the outermost batch ends, setters do not recalculate or
     * redraw.
     */
    public void beginUpdate(){
        updateCount++;
    }
    
    /**
     * Counter is floored at 0 so unbalanced endUpdate calls do not leave later updates suppressed;
     * inside a batch, heavy recalculation happens only when the outermost batch ends.
     */
    public void endUpdate(){
        updateCount--;
        if(updateCount<=0){
            updateCount=0;
            repaintAndUpdateView();
        }
    }

    private void repaintAndUpdateView(){
        // Nested batch updates skip recalculating and redrawing until the matching endUpdate; a
        // setter outside a batch recalculates at once. The measured size depends on the postfix,
        // so a new layout is requested.
        if(updateCount>0) return;
        recalculateAllParams();
        requestLayout();
        invalidate();
    }

    /**
     * Clamps a positive line count to maxLines when a limit is set, so the last-line helpers look
     * at the last visible line. For example, 5 laid-out lines with maxLines 3 give 3. Zero or
     * negative counts pass through unchanged.
     */
    private int invalidateLine(int result){
        if (result > 0) {
            int mLines=getGlobalMaxLinesCount();
            if(mLines>0){
                result=Math.min(result,mLines);
            }
        }
        return result;
    }

    private void dropAllGlobals(){
        globalTotalLineCount = -1;
        globalLastLineWidth = -1;
        globalMaxLinesCount = -1;
        globalMaxLineWidth = -1;
        globalLastLineBottom = -1;
        globalLastLineHeight = -1;
    }

    /**
     * Returns 0 unless RVS.isVersionValid accepts JELLY_BEAN, the level where getMaxLines exists;
     * 0 means invalidateLine does no clamping.
     */
    private int getGlobalMaxLinesCount() {
        int result = 0;
        if (RVS.isVersionValid(Build.VERSION_CODES.JELLY_BEAN))
            result = getMaxLines();
        return result;
    }


    private int getTextLineCount() {
        // -1 before the TextView has a layout.
        int result = -1;
        Layout l = getLayout();
        if (l != null) {
            result = l.getLineCount();
        }
        result = invalidateLine(result);
        return result;

    }

    private int getLastLineWidth() {
        int result = -1;
        Layout l = getLayout();
        if (l != null) {
            int lc = l.getLineCount();
            lc = invalidateLine(lc);
            // Index lc - 1 is the last visible line after clamping.
            result = (int) l.getLineWidth(lc - 1);
        }
        return result;

    }

    private int getLastLineBottom() {
            int result = -1;
            Layout l = getLayout();
            if (l != null) {
                int lc = l.getLineCount();
                lc = invalidateLine(lc);
                result = l.getLineBottom(lc - 1);
            }
            return result;
    }

    /**
     * Height of the last visible line, taken as its bottom minus the previous line's bottom; for
     * example, bottoms of 40, 80 and 120 give 40. For a single line, its bottom alone is used.
     */
    private int getLastLineHeight() {

        int result = -1;
            Layout l = getLayout();
            if (l != null) {
                int lc = l.getLineCount();
                lc = invalidateLine(lc);
                result = l.getLineBottom(lc - 1);
                if (lc > 1) {
                    result-=l.getLineBottom(lc - 2);
                }
            }
            return result;
    }

    public void setPostfixText(CharSequence txt)
    {
        postfixText = txt;
        // Clearing postfixSize lets the recalculation store the new measurement.
        postfixSize = null;
        lastWidth = -1;
        lastHeight = -1;
        repaintAndUpdateView();
    }

    public void setPostfixDrawable(Drawable pDrawable, int pDrWidth, int pDrHeight, Drawable pAnimatedDrawable, boolean showAnimationNow) {
        setPostfixDrawable(pDrawable, pDrWidth, pDrHeight, pAnimatedDrawable, showAnimationNow, false, false);
    }

    /**
     * viewBeforeText puts the bitmap left of the postfix text instead of at the right edge.
     * ignoreDefaultPostfixSizeForVector is passed to ResImages when the bitmap is built. The
     * animated drawable is drawn instead of the static one while needToShowAnimation is true.
     */
    public void setPostfixDrawable(Drawable pDrawable, int pDrWidth, int pDrHeight, Drawable pAnimatedDrawable, boolean showAnimationNow,boolean viewBeforeText,boolean ignoreDefaultPostfixSizeForVector)
    {
        postfixDrawable = pDrawable;
        postfixDrawableWidth = pDrWidth;
        postfixDrawableHeight = pDrHeight;
        postfixDrawableBeforeText = viewBeforeText;
        postfixDrawableIgnoreDefaultSizeForVector = ignoreDefaultPostfixSizeForVector;
        animatedDrawable = pAnimatedDrawable;
        showAnimationIfAvailable = showAnimationNow;
        postfixSize = null;
        lastWidth = -1;
        lastHeight = -1;
        repaintAndUpdateView();
    }

    public void setPostfixTextSize(float pSize)
    {
        postfixTextSize = pSize;
        postfixSize = null;
        lastWidth = -1;
        lastHeight = -1;
        repaintAndUpdateView();
    }

    public void setMaxAvailableWidth(int maxAvailableWidth){
        this.maxAvailableWidth = maxAvailableWidth;
        lastWidth = -1;
        lastHeight = -1;
        postfixSize = null;
        repaintAndUpdateView();
    }

    public void setPostfixTextColor(String pSize)
    {
        // pSize here holds a colour string, which BBCode.getColorFromSpanValue converts when textP
        // is rebuilt.
        postfixTextColor = pSize;
        postfixSize = null;
        repaintAndUpdateView();
    }

    public void setMoreBtnSize(int p){
        moreBtnSize = p;
        lastWidth = -1;
        lastHeight = -1;
        repaintAndUpdateView();
    }

    /**
     * Starts from TextView's own measurement, then either widens the view so the postfix fits
     * after the last line or adds a row below for it.
     */
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec,hSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Postfix size is only known after recalculateAllParams ran through endUpdate or a setter
        // outside a batch, so until then the measured size is left as the TextView computed it.
        if(postfixPresent() && postfixSize!=null){
            boolean moveToNewLine = false;
            // A more button always puts the postfix on its own row.
            if (moreBtnSize > 0) moveToNewLine = true;

            if(moveToNewLine==false) {
                int linesCount = getGlobalTotalLineCount();
                int lastLineWidth = getGlobalLastLineWidth();

                int totalWidth = -1;
                // With several lines, the postfix must fit within the widest line; for example, a
                // widest line of 300, a last line of 250 and a postfix of 60 give 310, so the
                // postfix moves to a new row.
                if (linesCount > 1) {
                    int maxLineWidth=getGlobalMaxLineWidth();
                    if(maxLineWidth>0 && lastLineWidth>0) {
                        totalWidth = lastLineWidth + postfixSize.x;
                        if (totalWidth > maxLineWidth) {
                            moveToNewLine = true;
                            totalWidth=-1;
                        }
                    }
                }
                if (linesCount == 1) {
                    if (lastLineWidth > 0) {
                        totalWidth = lastLineWidth + postfixSize.x;
                    }
                }
                // Widening happens only below maxAvailableWidth. For example, a width of 220, a
                // total of 260 and a limit of 300 give a width of 260. A limit of 250 instead
                // moves the postfix down.
                if(totalWidth>width){
                    if(maxAvailableWidth>0){
                        if(totalWidth<maxAvailableWidth) {
                            width = totalWidth;
                        }else{
                            moveToNewLine = true;
                        }
                    }
                }
            }
            
            if(moveToNewLine){
                int lastLineBottom=getGlobalLastLineBottom();
                int postfixHeight = postfixSize.y;

                // The new row is as tall as the postfix or the more button, whichever is taller.
                if(moreBtnSize>0){
                    postfixHeight = Math.max(postfixHeight, moreBtnSize);
                }

                // Height is measured from the last visible line's bottom, which follows the line
                // count clamped to maxLines; without a layout, the row is added to TextView's own
                // height.
                if(lastLineBottom>0){
                    height = lastLineBottom+postfixHeight;
                }else{
                    height = height+postfixHeight;
                }
                int potentialWidth = postfixSize.x;
                // With a more button, the row needs two postfix widths plus the button.
                if(moreBtnSize>0) {
                    potentialWidth = postfixSize.x * 2 + moreBtnSize;
                }
                if(potentialWidth>width){
                    if(maxAvailableWidth>0){
                        if(potentialWidth<maxAvailableWidth) {
                            width = potentialWidth;
                        }
                    }
                }
            }else{
                // On the same line, only the excess of the postfix height over the last line's
                // height is added; for example, a 50 px postfix on a 40 px line adds 10.
                int lastLineHeight=getGlobalLastLineHeight();
                int addHeight = postfixSize.y-lastLineHeight;
                if(addHeight>0){
                    height = height+addHeight;
                }
            }
        }

        setMeasuredDimension(width,height);
    }

    private int getGlobalTotalLineCount(){
        // Each getGlobal helper prefers its cached value only while a batch is open and that value
        // is positive; otherwise it reads the live layout.
        int result=-1;
        if(updateCount>0){
            result=globalTotalLineCount;
        }
        if (result <= 0) {
            result = getTextLineCount();
        }
        return result;
    }

    private int getGlobalLastLineWidth(){
        int result=-1;
        if(updateCount>0){
            result=globalLastLineWidth;
        }
        if (result <= 0) {
            result = getLastLineWidth();
        }
        return result;
    }

    private int getGlobalMaxLineWidth(){
        int result=-1;
        if(updateCount>0){
            result=globalMaxLineWidth;
        }
        if (result <= 0) {
            result = getMaxLineWidth();
        }
        return result;
    }

    private int getGlobalLastLineBottom(){
        int result=-1;
        if(updateCount>0){
            result=globalLastLineBottom;
        }
        if (result <= 0) {
            result = getLastLineBottom();
        }
        return result;
    }

    private int getGlobalLastLineHeight(){
        int result=-1;
        if(updateCount>0){
            result=globalLastLineHeight;
        }
        if (result <= 0) {
            result = getLastLineHeight();
        }
        return result;
    }

    public boolean needToShowAnimation(){
        // True when an animated drawable exists and either the caller asked for animation or
        // MsgSubscr.isSendingNow is set; this is checked again on every frame.
        if(animatedDrawable==null){
            return false;
        }else{
            if(showAnimationIfAvailable){
                return true;
            }else{
                return MsgSubscr.isSendingNow;
            }
        }
    }

    private int lastWidth = -1;
    private int lastHeight = -1;

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws within the measured box: the text is right-aligned to the occupied width, and the
        // bitmap is centred on a line half the occupied height above the bottom edge.
        if (postfixPresent()) {

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            boolean text = (postfixText!=null && postfixText.length()>0);
            boolean drawable = (postfixDrawable!=null && postfixDrawableWidth>0 && postfixDrawableHeight>0);
            int occupiedWidth=0;
            int occupiedHeight=0;

            if(text){
                occupiedWidth=occupiedWidth+postfixWidthAdd;
                occupiedHeight=occupiedHeight+postfixHeightAdd;
            }
            if(drawable){
                // a drawable placed before the text does not widen the occupied area
                if(!postfixDrawableBeforeText) {
                    occupiedWidth=occupiedWidth+postfixDrawableWidth;
                }
                occupiedHeight=Math.max(occupiedHeight,postfixDrawableHeight);
            }

            // A more button enlarges the occupied height, which lifts that centre line.
            if(moreBtnSize>0){
                occupiedHeight=Math.max(occupiedHeight,moreBtnSize);
            }

            if(text){
                Float half = 0.5f;
                float offs = (offsetYForText < 0) ? -offsetYForText : offsetYForText;

                // For example, a height of 100, an occupied height of 40 and an offset of 10 give
                // a baseline at 90.
                float yt = ((height - occupiedHeight * half) + offs);
                canvas.drawText(postfixText, 0, postfixText.length(), width - occupiedWidth, yt, textP);
            }

            if(drawable){
                // Top of the bitmap slot, centred on the same line; for example, a height of 100,
                // an occupied height of 40 and a drawable of 30 give 100 - 20 - 15 = 65.
                int y = -(-height + (int) (occupiedHeight * 0.5f)) - postfixDrawableHeight / 2;
                if(needToShowAnimation()){
                    // One full turn every 2000 ms; for example, 500 ms into the cycle gives 90
                    // degrees.
                    float rotAngle = ((System.currentTimeMillis() % 2000) / 2000f)*360f;
                    rotator.reset();
                    // Moves the bitmap centre to the origin, rotates it, then moves the centre to
                    // the slot's centre at the right edge.
                    rotator.postTranslate(postfixDrawableWidth*(-0.5f),postfixDrawableHeight *(-0.5f));
                    rotator.postRotate(rotAngle);
                    rotator.postTranslate(width - (int)(postfixDrawableWidth*(0.5f)), y + (int)(postfixDrawableHeight *(0.5f)));
                    canvas.drawBitmap(animateDrawableBitmap, rotator, ownPaint);
                    // Schedules another frame so the spin continues for as long as animation is
                    // needed.
                    invalidate();
                }else{
                    int bWidth = 0,bHeight = 0;
                    
                    
                    if(postfixDrawableBitmap!=null){
                        bWidth = postfixDrawableBitmap.getWidth();
                        bHeight = postfixDrawableBitmap.getHeight();
                    }
                    int x1 =  (int) (width - postfixDrawableWidth);
                    if (postfixDrawableBeforeText) {
                        // Placed left of the text, because occupiedWidth excludes the drawable in
                        // this case.
                        x1 = (int) (width - occupiedWidth - postfixDrawableWidth);
                    }
                    int x2=0;
                    int y2=0;
                    int y1 = y;
                    int rotationRadius = postfixDrawableWidth;
                    x2 = x1 + rotationRadius;
                    y2 = y1 + postfixDrawableHeight;
                    
                    // A bitmap smaller than the slot is centred at its own size; for example, a
                    // slot of 48 and a bitmap of 32 give an offset of 8 and a rect from x1 + 8 to
                    // x1 + 40. A larger bitmap gets a negative offset and is scaled down into the
                    // whole slot.
                    int xOffset = (int) ((postfixDrawableWidth-bWidth)/2f);
                    int yOffset = (int) ((postfixDrawableHeight-bHeight)/2f);
                    if(xOffset>0){
                        x1+=xOffset;
                        x2-=xOffset;
                    }
                    if(yOffset>0){
                        y1+=yOffset;
                        y2-=yOffset;
                    }
                    
                    bmpRect.set(x1, y1, x2, y2);

                    canvas.drawBitmap(postfixDrawableBitmap, null, bmpRect, ownPaint);
                }
            }
        }else{
            // With no postfix, the stored size is dropped so that a later recalculation stores a
            // new one.
            postfixSize = null;
        }
    }
    
}
