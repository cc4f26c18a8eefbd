/*
 * Immutable holder of one connection status code, set once in the constructor.
 */
package com.quadera.android.event;

/**
 * State of the XMPP connection: 2 not connected, 3 connecting, 4 connected, 5 and 6 account
 * locked, 7 registered on another device, 8 version out of date, 9 account deleted.
 */
public class ConnectionStatusEvent {

    public final int status;

    public ConnectionStatusEvent(int status) {
        this.status = status;
    }
}
