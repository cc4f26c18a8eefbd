// Stand-in for the support library's Fragment, built on the framework android.app.Fragment.
package android.support.v4.app;

/**
 * A framework Fragment under the support name. Lifecycle, arguments, views, visibility and
 * permission results are the framework's; FragmentManager (the support stand-in) hosts it.
 * Note: getActivity() is the framework's final method and returns an Activity; cast it to
 * FragmentActivity for getSupportFragmentManager().
 */
public class Fragment extends android.app.Fragment {
}
