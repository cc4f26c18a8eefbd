package com.devspark.robototextview.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Plain stand-in for RobotoTextView's typeface manager: the framework's sans-serif families by the
 * library's style code (0/1 thin, 2/3 light, 4/5 regular, 6/7 medium, 8/9 bold, 10/11 black; odd
 * codes italic; other codes regular).
 */
public final class RobotoTypefaceManager
{
    private static final String[] FAMILIES = {"sans-serif-thin", "sans-serif-light", "sans-serif", "sans-serif-medium", "sans-serif", "sans-serif-black"};

    public static Typeface obtainTypeface(Context context, int code)
    {
        // Out-of-range codes become regular here; the library throws IllegalArgumentException on
        // unknown ones.
        if (code < 0 || code > 11)
            code = 4;
        int style = (code >= 8 && code <= 9 ? Typeface.BOLD : Typeface.NORMAL) | (code % 2 == 1 ? Typeface.ITALIC : 0);
        return Typeface.create(FAMILIES[code / 2], style);
    }
}
