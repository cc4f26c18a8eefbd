/*
 * Wraps the map in a public final field; the map itself is stored by reference and stays mutable.
 */
package com.quadera.android.model.result;

import java.util.HashMap;

/**
 * Phone-book lookup keys mapped to the JIDs of the users among them (App's file "LookupKeysToJids").
 * Posted on the event bus at start-up.
 */
public class LookupKeysToJids {

    public final HashMap<String, String> lookupKeysToJids;

    public LookupKeysToJids(HashMap<String, String> lookupKeysToJids) {
        this.lookupKeysToJids = lookupKeysToJids;
    }
}
