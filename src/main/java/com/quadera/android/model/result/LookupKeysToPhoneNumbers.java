/*
 * Wraps the map by reference in a public final field; each key maps to a set, so one contact can
 * hold several numbers without duplicates.
 */
package com.quadera.android.model.result;

import java.util.HashMap;
import java.util.Set;

/**
 * Phone-book lookup keys mapped to the normalized phone numbers of each contact.
 * Posted on the event bus at start-up.
 */
public class LookupKeysToPhoneNumbers {

    public final HashMap<String, Set<String>> lookupKeysToPhoneNumbers;

    public LookupKeysToPhoneNumbers(HashMap<String, Set<String>> lookupKeysToPhoneNumbers) {
        this.lookupKeysToPhoneNumbers = lookupKeysToPhoneNumbers;
    }
}
