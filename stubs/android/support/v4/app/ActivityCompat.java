// Stand-in for the support library's ActivityCompat, built on the framework Activity.
package android.support.v4.app;

import android.app.Activity;

/** Permission helpers handed on to the framework Activity. */
public class ActivityCompat {

    /** True when the app should explain why it asks for the permission. */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // This calls the framework method with no version check. The support class returns false
        // below API 23 instead.
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
