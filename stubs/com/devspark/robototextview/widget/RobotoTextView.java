package com.devspark.robototextview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Plain stand-in for RobotoTextView: a TextView in the framework's sans-serif (Roboto) typeface.
 */
public class RobotoTextView extends TextView
{
    public RobotoTextView(Context context, AttributeSet attrs)
    {
        // This stub ignores the typeface attributes that RobotoTextView reads.
        super(context, attrs);
    }
}
