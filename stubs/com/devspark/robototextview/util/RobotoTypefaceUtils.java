package com.devspark.robototextview.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Plain stand-in for RobotoTextView's typeface helper: applies the typeface with subpixel rendering.
 */
public final class RobotoTypefaceUtils
{
    public static void setup(TextView textView, Typeface typeface)
    {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textView.setTypeface(typeface);
    }
}
