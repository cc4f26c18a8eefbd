/*
 * Has no layout: it checks the location permission, reads a last known fix, sets the result and
 * finishes at once. pick runs either directly from onCreate or from the permission callback, and a
 * denial finishes without a result.
 */
package com.quadera.android.activity;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.util.PermissionUtils;

/**
 * The location picker Chat handles as request 674: answers the device's last known location as
 * "map_lat"/"map_lon", its text as "map_location" and a geo URI as "map_url".
 */
public class LocationPicker extends BaseActivity {

    private static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionUtils.requestPermissions(this, PERMISSIONS, 1)) {
            pick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The requestCode is not checked, since this screen makes only one request.
        if (PermissionUtils.allGranted(grantResults)) {
            pick();
        } else {
            finish();
        }
    }

    private void pick() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = null;
        // Takes the first enabled provider that has a cached fix; no new fix is requested, so a
        // device with no recent location gets the toast.
        for (String provider : manager.getProviders(true)) {
            if (location == null) {
                location = manager.getLastKnownLocation(provider);
            }
        }
        if (location == null) {
            Toast.makeText(this, R.string.chat_location_unknown, Toast.LENGTH_LONG).show();
        } else {
            // For example, latitude 52.5 and longitude 13.4 give map_location "52.5,13.4" and
            // map_url "geo:52.5,13.4".
            String place = location.getLatitude() + "," + location.getLongitude();
            setResult(RESULT_OK, new Intent().putExtra("map_lat", location.getLatitude())
                    .putExtra("map_lon", location.getLongitude())
                    .putExtra("map_location", place)
                    .putExtra("map_url", "geo:" + place));
        }
        // Closes in either case; with no fix the result stays RESULT_CANCELED.
        finish();
    }
}
