// Stand-in for the support library's MultiDex (obfuscated android.support.b.a_2), built on the framework.
package android.support.b;

import android.content.Context;

/**
 * MultiDex installer. The framework runtime (ART) already loads every dex file of the app, so
 * there is nothing left to install.
 */
public final class a_2 {

    private a_2() {
    }

    /** Installs the secondary dex files; a no-op where the runtime loads them itself. */
    public static void a(Context context) {
    }
}
