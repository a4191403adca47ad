/*
 * Image span that draws its drawable with the bottom set one font descent above the line bottom,
 * then lowered by a quarter of the font's ascent-to-descent height.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import ru.talvovan.saharprom.ustr.BBCode;

public class CustomAlignedImageSpan extends BBCode.OwnImageSpan {
    private int initialDescent = 0;
    private int extraSpace = 0;

    public CustomAlignedImageSpan(Drawable d) {
        super(d);
    }

    public CustomAlignedImageSpan(Drawable d, String source) {
        super(d, source);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Example: bottom 100, drawable bottom 40, descent 8, ascent -32 gives 100 - 40 - 8 + (8 +
        // 32) / 4 = 62 as the vertical translation, using integer division.
        canvas.translate(x, bottom - b.getBounds().bottom - paint.getFontMetricsInt().descent + (paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent) / 4);
        b.draw(canvas);
        canvas.restore();
    }
}
