/*
 * Reserves the drawable's width in a line of text without changing that line's font metrics, then
 * draws the drawable raised so that most of it sits above the baseline. getSize copies the paint's
 * own metrics into fm. draw shifts the canvas relative to the baseline y before drawing.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.widget.TextView;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable b, boolean needToLog) {
        super(b);
        this.needToLog = needToLog;
    }
    private TextView tv;
    private int initialDescent = 0;
    private int extraSpace = 0;
    private boolean needToLog = false;

    // Keep the line metrics of the text and return the width of the drawable
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        // The drawable's bounds must be set before layout. Bounds (0,0,40,40) reserve 40 pixels of
        // width.
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // keep it the same
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.leading = pfm.leading;
            fm.bottom = pfm.bottom;
        }

        return rect.right;
    }
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();

        // place the drawable so that 85% of its height is above the baseline
        float prop = 0.85f;
        int drH = (int) (b.getBounds().height()*prop);
        // With baseline y=100, top=60 and a drawable 40 pixels tall, drH is 34, yt is 40 and yvec
        // becomes 6+60=66. The image then spans 66 to 106, with 34 pixels above the baseline and 6
        // below.
        int yt = y - top;

        int yvec = yt - drH;
        yvec = top + yvec;

        canvas.translate(x, yvec);
        b.draw(canvas);
        canvas.restore();
    }
}
