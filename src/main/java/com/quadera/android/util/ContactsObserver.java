/*
 * Watches for address-book changes; each change starts a forced contacts refresh.
 */
package com.quadera.android.util;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the address book; a change refreshes the contacts (on the main looper's thread).
 */
public class ContactsObserver extends ContentObserver {

    public ContactsObserver() {
        // Callbacks arrive on the main thread, and refreshContacts moves the work to a thread of
        // its own.
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
        AppLogger.debug("ContactsObserver", "address book changed");
        ChatUtils.refreshContacts(true);
    }
}
