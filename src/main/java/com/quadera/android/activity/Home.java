/*
 * Main screen shown after registration. It binds to XMPPService for the activity's whole life and
 * sends users with no stored registration JID to Registration. Otherwise it builds a tabbed
 * ViewPager, identifies the user to analytics by a hashed phone number, checks Google Play
 * services and asks for the contacts permission. Event-bus handlers then drive the screen:
 * connection-status events toggle a banner or leave for another activity, Points and
 * PrizeDrawStatus events are combined into HomePagerAdapter, and a HomeResetEvent returns to the
 * first tab. Tab badges go through updateBadge, and the second tab shows a warning while the
 * contacts permission is missing.
 */
package com.quadera.android.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.localytics.android.Localytics;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.adapter.HomePagerAdapter;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.event.ConnectionStatusEvent;
import com.quadera.android.fragment.RefreshableFragment;
import com.quadera.android.lite.R;
import com.quadera.android.model.Points;
import com.quadera.android.model.PrizeDrawStatus;
import com.quadera.android.util.AppVersionUtils;
import com.quadera.android.util.AvatarUtils;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.PermissionUtils;
import com.quadera.android.util.PlayServicesHelper;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.view.AlertDialogFragment;
import com.quadera.android.view.SlidingTabLayout;
import com.quadera.android.xmpp.XMPPService;

public class Home extends BaseActivity implements ServiceConnection{

    /**
     * Empty marker event; its handler removes it from the sticky store and jumps back to the first
     * page.
     */
    public static final class HomeResetEvent{}

    //General Members
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private TextView connectionIndicator;
    private View connectionIndicatorLayout;
    /**
     * Latest values from their events; either stays null until its first event arrives, and both
     * are always handed to the adapter together.
     */
    private Points points;
    private PrizeDrawStatus prizeDrawStatus;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before the
     * service connects.
     */
    private XMPPService.XmppBinder xmppBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

        //Bind to XMPP Service
        Intent i = new Intent(getApplicationContext(), XMPPService.class);
        // Bound before the login check so that onDestroy, which always unbinds, has a binding to
        // release even when the activity finishes at once below.
        bindService(i, this, BIND_AUTO_CREATE);

        // A missing registration JID sends the user to Registration; only the else branch creates
        // the views, adapter and listeners that the event handlers use.
        if (PreferenceUtils.getString("registration_jid", null) == null){
            // Not logged in.
            startActivity(new Intent(this, Registration.class));
            finish();
        }else {

            setContentView(R.layout.activity_home);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setToolbar(toolbar);

            toolbar.setLogo(R.drawable.ic_quadera_logo);
            setTitle("");

            // Identify the user by the hashed phone number
            String phoneNumber = PreferenceUtils.getString("registration_phone_number", "");
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Every tracker below receives the hash returned by AppVersionUtils.hash rather
                // than the raw number, and the block is skipped when no number is stored.
                String hashedPhoneNumber = AppVersionUtils.hash("SHA-256", phoneNumber);
                Localytics.setCustomerId(hashedPhoneNumber);
                com.crittercism.app.a_2.a(hashedPhoneNumber);
                FlurryAgent.setUserId(hashedPhoneNumber);
                if (this == null) {
                    throw new IllegalArgumentException("context was null");
                }
                com.fiksu.asotracking.j fiksuTracker = com.fiksu.asotracking.j.a();
                fiksuTracker.a.a = hashedPhoneNumber == null ? "" : hashedPhoneNumber;
                fiksuTracker.d(this);
                if (fiksuTracker.b != null) {
                    fiksuTracker.a.a(fiksuTracker.b);
                }
            }

            //Check Google play services
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            boolean isGooglePlayServicesInstalled;
            // Any result other than SUCCESS marks Play services as unavailable; user-recoverable
            // codes get install, update, enable or generic texts, and all other codes get a
            // not-supported dialog.
            if (result != ConnectionResult.SUCCESS){
                if (GooglePlayServicesUtil.isUserRecoverableError(result)){
                    String title = "";
                    String message = "";
                    String buttonText = "";
                    switch (result) {
                        case ConnectionResult.SERVICE_MISSING:
                            title = getString(R.string.common_google_play_services_install_title);
                            message = getString(R.string.google_play_services_install_text);
                            buttonText = getString(R.string.common_google_play_services_install_button);
                            break;
                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                            title = getString(R.string.common_google_play_services_update_title);
                            message = getString(R.string.google_play_services_update_text);
                            buttonText = getString(R.string.common_google_play_services_update_button);
                            break;
                        case ConnectionResult.SERVICE_DISABLED:
                            title = getString(R.string.common_google_play_services_enable_title);
                            message = getString(R.string.google_play_services_enable_text);
                            buttonText = getString(R.string.common_google_play_services_enable_button);
                            break;
                        default:
                            title = getString(R.string.google_play_services_problem_title);
                            message = getString(R.string.common_google_play_services_unknown_issue);
                            buttonText = getString(R.string.ok);
                            break;
                    }
                    // The failing result code travels in params alongside the FIX_PLAY_SERVICES
                    // action, so the dialog's handler has the code it must act on.
                    Bundle params = new Bundle();
                    params.putInt("gps_result_code", result);
                    AlertDialogFragment.show(this, title, message, buttonText, null, AppConstants.DialogAction.FIX_PLAY_SERVICES, params);
                }else{
                    // Non-recoverable case: the dialog carries the REMOVE_USER action and no
                    // params.
                    AlertDialogFragment.show(this, getString(R.string.google_play_services_problem_title), getString(R.string.google_play_services_not_supported_description), getString(R.string.ok), null, AppConstants.DialogAction.REMOVE_USER, null);
                }
                isGooglePlayServicesInstalled = false;
            }else {
                isGooglePlayServicesInstalled = true;
            }

            if (isGooglePlayServicesInstalled){
                // Only reached when the availability check returned SUCCESS.
                PlayServicesHelper.init(this);
            }

            connectionIndicator = (TextView) findViewById(R.id.connectionIndicator);
            connectionIndicatorLayout = findViewById(R.id.connectionIndicatorLayout);

            tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this);

            viewPager = (ViewPager) findViewById(R.id.homePager);
            // Keeps up to four pages on each side of the current one alive, so tab fragments are
            // not destroyed while the user swipes between them.
            viewPager.setOffscreenPageLimit(4);
            viewPager.setAdapter(pagerAdapter);

            // Custom tab view layout, without a text view id
            tabLayout.tabViewLayoutId = R.layout.main_tabs_chat;
            tabLayout.tabViewTextViewId = 0;
            tabLayout.setViewPager(viewPager);

            viewPager.setCurrentItem(0);

            tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Runs on every page selection, whichever tab is chosen, and refreshes the
                    // fragment at index 1; any exception, such as a failed cast or a fragment not
                    // created yet, is only printed.
                    try{
                        ((RefreshableFragment) pagerAdapter.fragments[1]).refresh();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });

            tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                @Override
                public int getIndicatorColor(int position) {
                    // Red indicator for the third tab while a campaign is active.
                    if (position == 2 && !App.isCampaignInactive()) {
                        return getResources().getColor(R.color.red);
                    } else {
                        return getResources().getColor(R.color.yellow_600);
                    }
                }
            });

            App.getEventBus().getStickyEvent(ConnectionStatusEvent.class);
            App.getEventBus().getStickyEvent(PrizeDrawStatus.class);

            // The rationale check is false on the first ask, when the permission is already
            // granted, or after the user chose not to be asked again; the answer arrives in
            // onRequestPermissionsResult with code 1.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)){
                // Request code 1: read contacts
                PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }

            AccessToken.getCurrentAccessToken();
        }

	}
	
	@Override
	protected void onDestroy() {
        // Unconditional because onCreate binds on every path, including the early finish for users
        // who are not logged in.
        unbindService(this);
		super.onDestroy();
	}


    public void onEventMainThread(HomeResetEvent event){
        // Removing the sticky event keeps it from being delivered again and resetting the pager a
        // second time.
        App.getEventBus().removeStickyEvent(event);
        viewPager.setCurrentItem(0);
    }


	/**
	 * Statuses 2 and 3 show the banner with their own text; 5 and 6 both open AccountIsLocked; 7,
	 * 8 and 9 leave this screen; any other status hides the banner.
	 */
	public void onEventMainThread(ConnectionStatusEvent event) {

		// Update connection state.
		if (event.status == 2) {
            // Not connected
            connectionIndicator.setText(getString(R.string.no_connecting));
            connectionIndicator.setVisibility(View.VISIBLE);
            connectionIndicatorLayout.setVisibility(View.VISIBLE);
		} else if (event.status == 3) {
            // Connecting
            connectionIndicator.setText(getString(R.string.connecting));
            connectionIndicator.setVisibility(View.VISIBLE);
            connectionIndicatorLayout.setVisibility(View.VISIBLE);
		} else if (event.status == 5) {
            startActivity(new Intent(this, AccountIsLocked.class));
            finish();
		} else if (event.status == 6) {
            startActivity(new Intent(this, AccountIsLocked.class));
            finish();
		} else if (event.status == 7) {
            // Account registered on another device
			startActivity(new Intent(this, AccountRegisterOtherDevice.class));
            finish();
		} else if (event.status == 8) {
            // Version out of date
			startActivity(new Intent(this, VersionOutDate.class));
            finish();
		} else if (event.status == 9) {
            // Account deleted
			App.getEventBus().removeStickyEvent(event);
			AppVersionUtils.deleteUser();
            Intent i = new Intent(App.getInstance(), XMPPService.class);
            stopService(i);
			// The application context backs the toast because this activity finishes on the next
			// line.
			Toast.makeText(App.getInstance(), getString(R.string.account_deleted), Toast.LENGTH_SHORT).show();
            finish();
		} else{
            connectionIndicator.setVisibility(View.GONE);
            connectionIndicatorLayout.setVisibility(View.GONE);
        }
	}


    public void onEventMainThread(Points points) {
        this.points = points;
        // Both stored values go to the adapter, so a Points event arriving after a PrizeDrawStatus
        // event still keeps the draw status on screen.
        pagerAdapter.update(this.points, this.prizeDrawStatus);
    }

    public void onEventMainThread(PrizeDrawStatus prizeDrawStatus) {
        this.prizeDrawStatus = prizeDrawStatus;
        pagerAdapter.update(this.points, this.prizeDrawStatus);
        AvatarUtils.handlePrizeDrawStatus(this, prizeDrawStatus);
    }

    @Override
    protected void onPause() {
        // Refreshes the fragment at index 1 whenever the screen is left; errors are only printed,
        // so pausing always continues to super.onPause.
        try{
            ((RefreshableFragment) pagerAdapter.fragments[1]).refresh();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the contacts request made in onCreate; other codes fall through with no
        // action.
        switch (requestCode) {
            // Read contacts
            case 1: {
                if (PermissionUtils.hasPermission(getBaseContext(),
                        Manifest.permission.READ_CONTACTS)) {
                    // On a grant, contacts are synced through the current binder and badge value 0
                    // hides the tab 1 warning; a denial passes -2, which shows it.
                    ChatUtils.syncContacts( xmppBinder , false);
                    updateBadge(1, 0);
                }else{
                    updateBadge(1, -2);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume because the permission can change outside the app; for example,
        // granting it in system settings turns the warning off here through value 0.
        if (!PermissionUtils.hasPermission(this,
                Manifest.permission.READ_CONTACTS)){
            updateBadge(1, -2);
        }else{
            updateBadge(1, 0);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        xmppBinder = (XMPPService.XmppBinder) service;

        // Contacts are synced here only for a launch from registration, with the permission held
        // and no contacts loaded yet; this is the first point where the binder is available.
        if (getIntent().getBooleanExtra("fromRegistration", false)){
            if (PermissionUtils.hasPermission(this,
                    Manifest.permission.READ_CONTACTS) && App.getContacts().size() == 0){
                ChatUtils.syncContacts( xmppBinder , false);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        xmppBinder = null;
    }

    /**
     * Update the badge of a tab: the number is shown when value > 0,
     * -2 shows the warning view of the second tab.
     * @param viewBadgeIndex tab index
     * @param value badge value
     */
    public void updateBadge(final int viewBadgeIndex, final int value){
        // Badge views belong to HomePagerAdapter and may be null before the tabs exist; in that
        // case the call changes nothing.
        switch (viewBadgeIndex) {
            case 0:
                if (pagerAdapter.firstTabBadge != null) {
                    // Tab 0 has no warning view: any value of 0 or below, such as -2, hides and
                    // clears the badge, while 3 shows "3".
                    if (value <= 0) {
                        pagerAdapter.firstTabBadge.setVisibility(View.INVISIBLE);
                        pagerAdapter.firstTabBadge.setText("");
                    } else {
                        pagerAdapter.firstTabBadge.setVisibility(View.VISIBLE);
                        pagerAdapter.firstTabBadge.setText(String.valueOf(value));
                    }
                }
                break;
            case 1:
                if (pagerAdapter.secondTabBadge != null && pagerAdapter.secondTabWarning != null) {
                    // -2 only shows the warning and leaves the count badge as it was; other values
                    // of 0 or below hide both views, and a positive value shows the count and
                    // hides the warning.
                    if (value == -2) {
                        pagerAdapter.secondTabWarning.setVisibility(View.VISIBLE);
                    } else if (value <= 0) {
                        pagerAdapter.secondTabBadge.setVisibility(View.INVISIBLE);
                        pagerAdapter.secondTabBadge.setText("");
                        pagerAdapter.secondTabWarning.setVisibility(View.GONE);
                    } else {
                        pagerAdapter.secondTabBadge.setVisibility(View.VISIBLE);
                        pagerAdapter.secondTabBadge.setText(String.valueOf(value));
                        pagerAdapter.secondTabWarning.setVisibility(View.GONE);
                    }
                }
                break;
            // Indexes other than 0 and 1 are ignored.
            default:
                break;
        }
    }

}
