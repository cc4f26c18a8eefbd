// Stand-in for the support library's MultiDex, built on the framework.
package android.support.multidex;

import android.content.Context;

/**
 * MultiDex installer. The framework runtime (ART) already loads every dex file of the app, so
 * there is nothing left to install.
 */
public final class MultiDex {

    private MultiDex() {
    }

    /** Installs the secondary dex files; a no-op where the runtime loads them itself. */
    public static void install(Context context) {
    }
}
