// Stand-in for the support library's AppCompatButton, built on the framework Button.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Button;

/** A framework Button whose background tint can be set through the support name. */
public class AppCompatButton extends Button {

    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSupportBackgroundTintList(ColorStateList tint) {
        // This is the framework call, which needs API 21 or later. The support class tints on
        // older versions too.
        setBackgroundTintList(tint);
    }
}
