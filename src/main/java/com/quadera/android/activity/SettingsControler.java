/*
 * Shows one settings page chosen by the integer extra settings_fragment_key, adding the matching
 * fragment and title only on first creation. Key 5, any unlisted key and the missing-extra default
 * of -1 instead log out and finish.
 */
package com.quadera.android.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.fragment.AboutFragment;
import com.quadera.android.fragment.AccountSettingsFragment;
import com.quadera.android.fragment.ChatsSettingsFragment;
import com.quadera.android.fragment.FacebookSettingsFragment;
import com.quadera.android.fragment.FeedbackFragment;
import com.quadera.android.fragment.HelpFragment;
import com.quadera.android.fragment.NotificationsSettingsFragment;
import com.quadera.android.fragment.PrivacySettingsFragment;
import com.quadera.android.lite.R;
import com.quadera.android.util.LogoutUtils;

/**
 * 
 * SettingsControler.java
 * This class is a controler of setting pages. It runs the appropriated fragment for the settings page. 
 *
 */
public class SettingsControler extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_controler);

		// After recreation the fragment manager restores the added fragment, so adding it again
		// here would stack a second copy.
		if (savedInstanceState == null) {
			// Listed keys are 0, 2 to 7, 9 and 10; keys 1 and 8 reach the default branch.
			switch (getIntent().getIntExtra("settings_fragment_key", -1)) {
			case 0:
				AccountSettingsFragment accountFragment = new AccountSettingsFragment();
				getSupportFragmentManager().beginTransaction().a(accountFragment).commit();
				setTitle(R.string.settings_account);
				break;
			case 2:
				ChatsSettingsFragment chatsSettingsFragment = new ChatsSettingsFragment();
				getSupportFragmentManager().beginTransaction().a(chatsSettingsFragment).commit();
				setTitle(R.string.settings_chats);
				break;
			case 3:
				PrivacySettingsFragment privacySettingsFragment = new PrivacySettingsFragment();
				getSupportFragmentManager().beginTransaction().a(privacySettingsFragment).commit();
				setTitle(R.string.settings_privacy);
				break;
			case 4:
				NotificationsSettingsFragment notificationsSettingsFragment = new NotificationsSettingsFragment();
				getSupportFragmentManager().beginTransaction().a(notificationsSettingsFragment).commit();
				setTitle(R.string.settings_notifications);
				break;
			// Key 5 runs LogoutUtils.logout and finishes without adding a page.
			case 5:
				LogoutUtils.logout();
				finish();
				break;
			case 6:
				AboutFragment aboutFragment = new AboutFragment();
				getSupportFragmentManager().beginTransaction().a(aboutFragment).commit();
				setTitle(R.string.settings_about);
				break;
			case 7:
				HelpFragment helpFragment = new HelpFragment();
				getSupportFragmentManager().beginTransaction().a(helpFragment).commit();
				setTitle(R.string.settings_help);
				break;
			case 9:
				FeedbackFragment feedbackFragment = new FeedbackFragment();
				getSupportFragmentManager().beginTransaction().a(feedbackFragment).commit();
				setTitle(R.string.settings_feedback);
				break;
			case 10:
				FacebookSettingsFragment facebookSettingsFragment = new FacebookSettingsFragment();
				getSupportFragmentManager().beginTransaction().a(facebookSettingsFragment).commit();
				setTitle(R.string.settings_facebook_title);
				break;
			// Any other key, including -1 when the extra is absent, logs out and finishes exactly
			// like key 5.
			default:
				LogoutUtils.logout();
				finish();
				break;
			}
		}
		// The toolbar and up button are set after the switch on every creation, including the
		// logout paths, because finish does not stop onCreate from running to its end.
		setToolbar((Toolbar) findViewById(R.id.toolbar));
        enableHomeAsUp();
	}
}
