// Stand-in for the support library's Toolbar, built on the framework android.widget.Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The framework Toolbar under the support name; AppCompatActivity installs it with setActionBar. */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        // Attributes are read as the framework Toolbar reads them, from the android: namespace,
        // not from the app: ones that the support Toolbar reads.
        super(context, attrs);
    }
}
