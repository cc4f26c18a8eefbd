// Stand-in for the support library's AppCompatActivity, built on the framework Activity and its action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

/** A FragmentActivity whose action bar is a Toolbar from the layout (framework setActionBar). */
public class AppCompatActivity extends FragmentActivity {

    /**
     * Makes the toolbar the activity's action bar. The theme must have no window action bar
     * (a framework NoActionBar theme); with one, the toolbar stays a plain view.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        // The support class throws when the theme has a window action bar. Here that exception is
        // only logged.
        try {
            setActionBar(toolbar);
        } catch (IllegalStateException e) {
            android.util.Log.w("AppCompatActivity", "theme has a window action bar; toolbar not installed", e);
        }
    }

    /** The framework action bar (the installed toolbar's), or null. */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
