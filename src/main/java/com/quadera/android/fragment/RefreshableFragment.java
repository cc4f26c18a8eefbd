package com.quadera.android.fragment;

import android.support.v4.app.Fragment;

/**
 * A Home tab page whose content can be reloaded by the activity (on page change and on pause).
 */
public abstract class RefreshableFragment extends Fragment {

    /**
     * Reloads the page's content; does nothing before the view exists.
     */
    public abstract void refresh();
}
