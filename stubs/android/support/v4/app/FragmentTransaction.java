// Stand-in for the support library's FragmentTransaction, built on the framework android.app.FragmentTransaction.
package android.support.v4.app;

import android.view.View;

/** Hands every operation on to a framework FragmentTransaction. */
public class FragmentTransaction {
    private final FragmentManager manager;
    final android.app.FragmentTransaction t;

    FragmentTransaction(FragmentManager manager, android.app.FragmentTransaction t) {
        this.manager = manager;
        this.t = t;
    }

    /** Adds the fragment into the container view under the tag. */
    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        t.add(containerViewId, fragment, tag);
        return this;
    }

    /**
     * Adds the fragment into the activity's fragment container: the view with id name
     * {@code fragment_container} in the app's resources when the layout has one, otherwise the
     * content view.
     */
    public FragmentTransaction a(Fragment fragment) {
        android.app.Activity activity = manager.activity;
        int id = activity.getResources().getIdentifier("fragment_container", "id", activity.getPackageName());
        View container = id != 0 ? activity.findViewById(id) : null;
        t.add(container != null ? id : android.R.id.content, fragment);
        return this;
    }

    /** Puts this transaction on the back stack, so popBackStack() or the back key undoes it. */
    public FragmentTransaction addToBackStack(String name) {
        t.addToBackStack(name);
        return this;
    }

    /** Commits (run with the pending transactions). */
    public int commit() {
        return t.commit();
    }

    /** Commits, allowing the state to be lost when the activity has already saved it. */
    public int commitAllowingStateLoss() {
        return t.commitAllowingStateLoss();
    }
}
