/*
 * Base activity that ties each screen to the app event bus and gives shared toolbar, Up navigation
 * and fragment-step helpers. Registration happens once, in onPostCreate with sticky delivery, and
 * onDestroy undoes it only when the onBus flag says it succeeded. Up goes through onBackPressed,
 * so it also pops steps added by addFragment. Confirmed alerts reach onDialogAction, which a
 * subclass can override.
 */
package com.quadera.android.base;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.view.AlertDialogFragment;

import de.greenrobot.event.EventBusException;

/**
 * Base of the app's screens. An activity with onEvent handlers is on the event bus from
 * onPostCreate (after the subclass's onCreate, so retained events find its views ready) until
 * onDestroy. It also sets up the toolbar, adds fragment steps and gives the default handling of
 * dialog actions.
 */
public class BaseActivity extends AppCompatActivity implements AlertDialogFragment.AlertDialogListener {

    /**
     * True only while registered; it guards against a second registration and against
     * unregistering an activity that never registered.
     */
    private boolean onBus;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A finishing activity, such as one that called finish() in onCreate, is never registered.
        if (!onBus && !isFinishing()) {
            try {
                // Sticky registration passes the latest retained event of each subscribed type to
                // its handler at once, so a screen opened later still sees it.
                App.getEventBus().registerSticky(this);
                onBus = true;
            } catch (EventBusException e) {
                // a screen without onEvent handlers stays off the bus
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (onBus) {
            onBus = false;
            App.getEventBus().unregister(this);
        }
        super.onDestroy();
    }

    /** Installs the toolbar as the action bar. */
    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** Shows the Up arrow; it acts as the back key. */
    public void enableHomeAsUp() {
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
    }

    public void setToolbarTitle(String title) {
        ActionBar bar = getSupportActionBar();
        // Without an action bar the activity's own title is set, so the title is never dropped.
        if (bar != null)
            bar.setTitle(title);
        else
            setTitle(title);
    }

    /** Shows the contact's name in the toolbar. */
    public void updateToolbar(Contact contact) {
        if (contact != null)
            setToolbarTitle(contact.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Adds the fragment into R.id.fragment_container as a back-stack step, so back undoes it. */
    protected void addFragment(Fragment fragment, String tag) {
        // commitAllowingStateLoss lets a step be added after the state was saved, where commit
        // would throw IllegalStateException; such a step may be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    /** A confirmed AlertDialogFragment; hands on to onDialogAction. */
    @Override
    public void onAlertDialogConfirmed(DialogFragment dialog, AppConstants.DialogAction action, Bundle bundle) {
        onDialogAction(dialog, action, bundle);
    }

    /**
     * Default handling of dialog actions the screen does not handle: FIX_PLAY_SERVICES opens the
     * Play services store page; the others need nothing more than the dialog closing.
     */
    @Override
    public void onDialogAction(DialogFragment dialog, AppConstants.DialogAction action, Bundle arguments) {
        if (action == AppConstants.DialogAction.FIX_PLAY_SERVICES) {
            try {
                // If no app handles the market scheme, startActivity throws
                // ActivityNotFoundException, which is reported rather than crashing the screen.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
            } catch (ActivityNotFoundException e) {
                App.reportException(e);
            }
        }
    }
}
