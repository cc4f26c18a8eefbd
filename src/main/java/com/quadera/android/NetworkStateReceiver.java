/*
 * Keeps a cached connected flag up to date from the ConnectivityManager and uses it to restart the
 * XMPP login when the network returns. register reads the state once and then listens for
 * connectivity broadcasts. Every broadcast, and any direct checkConnection call, reads the state
 * again and asks a running XMPPService to connect if it has no authenticated connection.
 */
package com.quadera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.quadera.android.util.AppLogger;
import com.quadera.android.xmpp.XMPPService;

/**
 * Follows the network state. When the network comes back, or when asked to check, a running
 * XMPPService that is neither logged in nor logging in is told to log in.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Volatile because checks write it while other threads may read it; it starts as true, so
     * callers asking before the first check assume a network.
     */
    private static volatile boolean connected = true;

    /** Registers a receiver for connectivity changes for the app's lifetime. */
    public static void register(Context context) {
        updateState(context);
        context.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The network state seen last (true until a check says otherwise). */
    public static boolean isConnected() {
        return connected;
    }

    public static boolean isPowerSaveMode() {
        PowerManager pm = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reads as not in power-save mode.
        return pm != null && pm.isPowerSaveMode();
    }

    private static void updateState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager or no active network counts as disconnected.
        connected = info != null && info.isConnected();
    }

    /** Reads the network state; when connected, a running but logged-out XMPPService logs in. */
    public static void checkConnection(Context context) {
        updateState(context);
        AppLogger.log("Network check: connected=" + connected);
        XMPPService service = XMPPService.getInstance();
        // The service is only nudged, never started: with no running instance nothing happens, and
        // a null connection and an unauthenticated one both lead to startConnecting.
        if (connected && service != null && (XMPPService.connection == null || !XMPPService.connection.isAuthenticated()))
            service.startConnecting();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkConnection(context);
    }
}
