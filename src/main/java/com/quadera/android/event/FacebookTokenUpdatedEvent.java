package com.quadera.android.event;

/**
 * The Facebook access token changed.
 */
public class FacebookTokenUpdatedEvent {
}
