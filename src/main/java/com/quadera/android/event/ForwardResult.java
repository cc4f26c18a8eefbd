package com.quadera.android.event;

/**
 * Outcome of forwarding a chat item to the chosen contacts.
 */
public class ForwardResult {
}
