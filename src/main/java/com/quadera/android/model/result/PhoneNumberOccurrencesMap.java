/*
 * Wraps the number-to-count map in a public final field; the reference is fixed, but whoever holds
 * it can still change the map itself.
 */
package com.quadera.android.model.result;

import java.util.HashMap;

/**
 * Normalized phone numbers mapped to how many phone-book contacts hold them.
 * Posted on the event bus at start-up.
 */
public class PhoneNumberOccurrencesMap {

    public final HashMap<String, Integer> phoneNumberOccurrencesMap;

    public PhoneNumberOccurrencesMap(HashMap<String, Integer> phoneNumberOccurrencesMap) {
        this.phoneNumberOccurrencesMap = phoneNumberOccurrencesMap;
    }
}
