// Stand-in for the support library's FragmentActivity, built on the framework Activity.
package android.support.v4.app;

import android.app.Activity;

/** A framework Activity whose fragments are reached through the support FragmentManager. */
public class FragmentActivity extends Activity {
    private FragmentManager supportFragmentManager;

    /** The support view of the framework fragment manager of this activity. */
    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(this);
        }
        return supportFragmentManager;
    }
}
