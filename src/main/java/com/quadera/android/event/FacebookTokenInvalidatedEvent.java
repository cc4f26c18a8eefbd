package com.quadera.android.event;

/**
 * The Facebook token became invalid and no revocation is pending.
 */
public class FacebookTokenInvalidatedEvent {
}
