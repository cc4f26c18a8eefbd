/*
 * Takes over drawing of the spanned text. getSize reports the text's width and gives the line the
 * paint's own font metrics. draw places the text on a baseline computed from the line's top and
 * bottom.
 */
package com.quadera.android.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text (an emoticon code) centered vertically between the line's top and
 * bottom instead of on the baseline.
 */
public class RelativeCenterSpannable extends ReplacementSpan {

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Copying the paint's metrics into fm gives the line the same height as plain text in
            // this paint.
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // baseline that puts the middle of the glyphs on the middle of the line
        float baseline = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
        // With top 0, bottom 40, ascent −30 and descent 10 the baseline is 20 + 10 = 30, so the
        // glyphs fill 0 to 40. The line's own baseline y is not used.
        canvas.drawText(text, start, end, x, baseline, paint);
    }
}
