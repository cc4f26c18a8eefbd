// Stand-in for the support library's FragmentManager, built on the framework android.app.FragmentManager.
package android.support.v4.app;

import android.app.Activity;

/** Hands every call on to the activity's framework FragmentManager. */
public class FragmentManager {
    final Activity activity;
    final android.app.FragmentManager fm;

    FragmentManager(Activity activity) {
        this.activity = activity;
        this.fm = activity.getFragmentManager();
    }

    /** Begins a transaction. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this, fm.beginTransaction());
    }

    /** Pops the top back-stack step (run with the pending transactions, not at once). */
    public void popBackStack() {
        fm.popBackStack();
    }

    /** The added (or back-stacked) fragment with this tag, or null. */
    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment fragment = fm.findFragmentByTag(tag);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }
}
