/*
 * Checks which message App.showErrorDialog picks for a Volley error, by controlling whether the
 * ConnectivityManager reports an active network. shownMessage shows the dialog on a plain
 * BaseActivity and runs the main looper. It then checks that the latest dialog's title is the app
 * name and returns its message text.
 */
package com.quadera.android.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.quadera.android.App;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * App.showErrorDialog: a network error while offline, a network error while online, any other
 * error.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorDialogTest {

    private BaseActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi NetworkInfo; offline means no active network info at all.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private String shownMessage(Exception e) {
        App.showErrorDialog(activity, e);
        // Runs posted main-thread work before the latest dialog is read.
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void offlineNetworkErrorAsksToCheckTheConnection() {
        setConnected(false);
        // A NoConnectionError wrapping a ConnectException while offline gives the
        // please_check_internet text.
        assertEquals(activity.getString(R.string.please_check_internet), shownMessage(new com.android.volley.NoConnectionError(new java.net.ConnectException())));
    }

    @Test
    public void onlineNetworkErrorIsANetworkProblem() {
        setConnected(true);
        // A timeout while a network is active is reported as a network problem.
        assertEquals(activity.getString(R.string.network_problem), shownMessage(new com.android.volley.TimeoutError()));
    }

    @Test
    public void otherErrorsAreSystemErrors() {
        setConnected(true);
        // A plain VolleyError, here with message "HTTP 500", falls through to the generic system
        // error text.
        assertEquals(activity.getString(R.string.there_was_an_error_in_the_system), shownMessage(new VolleyError("HTTP 500")));
    }
}
