// Stand-in for the support library's ViewCompat, built on the framework View.
package android.support.v4.view;

import android.content.res.ColorStateList;
import android.view.View;

/** View helpers handed on to the framework View. */
public class ViewCompat {

    /** Tints the view's background. */
    public static void setBackgroundTintList(View view, ColorStateList tint) {
        // No API 21 check here, unlike the support class.
        view.setBackgroundTintList(tint);
    }
}
