/*
 * Runs sign-up as a stack of fragments in one activity: phone number, SMS verification, optional
 * Facebook connect and user details, with the shared answers held in public fields that the
 * fragments fill and onSaveInstanceState keeps across recreation. A fresh start clears the session
 * and the stored name, color and profile image before adding the phone-number fragment, and every
 * onCreate starts a background fetch of a Google ID token. The SEND_SMS_CODE dialog action sends
 * the phone number with that token and pushes the SMS step with the returned code;
 * confirmRegistrationCode then stores credentials, the own contact and point multipliers, opens
 * Home and finishes. Error events and a failed confirmation raise dialogs, and REMOVE_USER pops
 * the sign-up steps.
 */
package com.quadera.android.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.event.ContactsChangedEvent;
import com.quadera.android.fragment.FacebookConnectFragment;
import com.quadera.android.fragment.InfoTextFragment;
import com.quadera.android.fragment.PhoneNumberFragment;
import com.quadera.android.fragment.SmsVerificationFragment;
import com.quadera.android.fragment.UserDetailsFragment;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.RegisterComplete;
import com.quadera.android.model.StaticValues;
import com.quadera.android.util.AppVersionUtils;
import com.quadera.android.util.AvatarUtils;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.util.SessionUtils;
import com.quadera.android.view.AlertDialogFragment;
import com.quadera.android.ws.response.RegistrationCodeConfirmResponse;
import com.quadera.android.ws.response.RegistrationPhoneResponse;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Controller for all registration process.
 */
public class Registration extends BaseActivity implements AlertDialogFragment.AlertDialogListener {
	/**
	 * Null lets any Google account supply the token; a request-1000 result sets it to the account
	 * the user picked.
	 */
	private String authAccount;
	/**
	 * Replaced by the fetch result, which may be null; registerPhone sends whatever this holds at
	 * that moment, even if the fetch has not finished.
	 */
	private String googleToken = "";

	public String phoneNumber;
	public String countryCode;
	public String countryName;
	public String smsCode;
	public String fbId;
	public String fbToken;
	public boolean fbRevoke;
	/**
	 * Guards REMOVE_USER so its back-stack pops run once; onBackPressed sets it false again when
	 * leaving the SMS step.
	 */
	public boolean smsCodeVerified = false;

	/**
	 * Tries each Google account in turn, or only the one the user picked, and returns the first
	 * token obtained, or null if none gives one. IO and auth errors move on to the next account,
	 * and only the last error is kept. A recoverable error launches its resolution under request
	 * code 1001 and ends this run; its RESULT_OK reruns this task.
	 */
	private final class FetchAuthTokenTask extends AsyncTask<Void, Void, String> {
		private Exception lastException = null;

		private FetchAuthTokenTask() {
		}

		private String fetchAuthToken() {
			String token = null;

			AccountManager am = AccountManager.get(Registration.this.getApplicationContext());
			Account[] accounts = am.getAccountsByType("com.google");

			for (Account account : accounts) {
				if (authAccount != null && !authAccount.equals(account.name)) {
					continue;
				}
				try {
					//noinspection ConstantConditions,deprecation
					return GoogleAuthUtil.getToken(App.getInstance(), account.name, "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
				} catch (IOException e) {
					lastException = e;
				} catch (GoogleAuthException e) {
					lastException = e;
					if (e instanceof UserRecoverableAuthException) {
						UserRecoverableAuthException userRecoverableException = (UserRecoverableAuthException) e;
						Intent intent = userRecoverableException.getIntent();
						try {
							startActivityForResult(intent, 1001);
							return null;
						} catch (ActivityNotFoundException e2) {
							lastException = e2;
						}
					}
				}
			}
			return token;
		}

		@Override
		protected final String doInBackground(Void[] voidArray) {
			return fetchAuthToken();
		}

		@Override
		protected final void onPostExecute(String token) {
			// onPostExecute runs on the main thread, the same thread that reads googleToken in
			// onDialogAction.
			googleToken = token;
			super.onPostExecute(token);
		}
	}

	@Override
	public final void onDialogAction(DialogFragment dialog, AppConstants.DialogAction action, Bundle arguments) {
		switch (action) {
			case SEND_SMS_CODE:
				try {
					// Only success is handled here; the SMS fragment gets the number and the
					// server's confirmation code as arguments and is added under the tag
					// onBackPressed looks for.
					App.getWsClient().registerPhone(this.phoneNumber, googleToken, new Response.Listener<RegistrationPhoneResponse>() {
						@Override
						public final void onResponse(RegistrationPhoneResponse response) {
							Fragment newFragment = new SmsVerificationFragment();
							Bundle args = new Bundle();
							args.putString("phone_number", Registration.this.phoneNumber);
							args.putString("confirmation_code", response.getCode());
							newFragment.setArguments(args);
							Registration.this.addFragment(newFragment, "registration_sms_verification");
						}
					});
				} catch (UnsupportedEncodingException e) {
					App.showErrorDialog(this, e);
				}
				break;
			case REMOVE_USER:
				// Pops three back-stack entries in lite mode and four otherwise, then sets the
				// flag so a repeated action pops nothing more.
				if (!smsCodeVerified) {
					FragmentManager fragments = getSupportFragmentManager();
					fragments.popBackStack();
					fragments.popBackStack();
					fragments.popBackStack();
					if (!App.isQuaderaLiteMode()) {
						fragments.popBackStack();
					}
					smsCodeVerified = true;
				}
				break;
			default:
				super.onDialogAction(dialog, action, arguments);
				break;
		}
	}

	/**
	 * The sticky error is removed first so it is not shown again on a later delivery.
	 */
	public void onEventMainThread(VolleyError error) {
		App.getEventBus().removeStickyEvent(error);
		App.showErrorDialog(this, error);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 1000 carries the picked account name, and the fetch reruns limited to that account;
			// a cancel only shows a hint to pick an account.
			case 1000:
				if (resultCode == RESULT_OK) {
					this.authAccount = data.getStringExtra("authAccount");
					new FetchAuthTokenTask().execute(new Void[0]);
				} else if (resultCode == RESULT_CANCELED) {
					Toast.makeText(this, R.string.pick_account, Toast.LENGTH_SHORT).show();
				}
				break;
			case 1001:
				if (resultCode == RESULT_OK) {
					new FetchAuthTokenTask().execute(new Void[0]);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public final void setFacebookInfo(String fbId, String fbToken, boolean fbRevoke) {
		this.fbId = fbId;
		this.fbToken = fbToken;
		this.fbRevoke = fbRevoke;
		// Revoking clears the stored session before the user-details step is shown.
		if (this.fbRevoke) {
			SessionUtils.clearSession();
		}
		addFragment(new UserDetailsFragment(), "registration_user_details");
	}

	public final void showFacebookConnect() {
		addFragment(new FacebookConnectFragment(), "registration_fb_connect");
	}

	public void onBackPressed() {
		// Once the user-created fragment exists, back only sends the task to the background.
		// Otherwise, leaving while the SMS step is present but user details are not resets
		// verification and deletes the stored name, color, image and profile file, the same
		// cleanup onCreate does on a fresh start.
		boolean userDetailsMissing = false;
		if (getSupportFragmentManager().findFragmentByTag("registration_user_created") != null) {
			moveTaskToBack(true);
		} else {
			boolean smsVerificationShown = getSupportFragmentManager().findFragmentByTag("registration_sms_verification") != null;
			if (getSupportFragmentManager().findFragmentByTag("registration_user_details") == null) {
				userDetailsMissing = true;
			}
			if (smsVerificationShown && userDetailsMissing) {
				smsCodeVerified = false;
				PreferenceUtils.putString("registration_color", null);
				PreferenceUtils.putString("registration_name", null);
				PreferenceUtils.putString("registration_image", null);
				String path = getFilesDir() + File.separator + "ImgQuaderaProfileFile.jpg";
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
			super.onBackPressed();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		// A fresh start wipes earlier registration data; the phone-number fragment is added
		// without a back-stack entry, so it is the base the later steps pop back to.
		if (savedInstanceState == null) {
			SessionUtils.clearSession();
			PreferenceUtils.putString("registration_color", null);
			PreferenceUtils.putString("registration_name", null);
			PreferenceUtils.putString("registration_image", null);
			String path = getFilesDir() + File.separator + "ImgQuaderaProfileFile.jpg";
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			PhoneNumberFragment newFragment = new PhoneNumberFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().add(R.id.fragment_container, newFragment, "registration_phone_number").commitAllowingStateLoss();
		} else {
			phoneNumber = savedInstanceState.getString("phoneNumber");
			countryCode = savedInstanceState.getString("countryCode");
			countryName = savedInstanceState.getString("countryName");
			smsCode = savedInstanceState.getString("smsCode");
			fbId = savedInstanceState.getString("fbId");
			fbToken = savedInstanceState.getString("fbToken");
			fbRevoke = savedInstanceState.getBoolean("fbRevoke", false);
			smsCodeVerified = savedInstanceState.getBoolean("verSmsCode", false);
		}
		// Runs on every creation, including recreation, and authAccount is not saved, so the fetch
		// after a restore tries every Google account again.
		new FetchAuthTokenTask().execute(new Void[0]);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission results are forwarded by hand to the user-details or info-text fragment, each
		// only when found and visible.
		final Fragment dialog = getSupportFragmentManager().findFragmentByTag("registration_user_details");
		if (dialog != null && dialog.isVisible()) {
			((UserDetailsFragment) dialog).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		final Fragment infoDialog = getSupportFragmentManager().findFragmentByTag("registration_info_text");
		if (infoDialog != null && infoDialog.isVisible()) {
			((InfoTextFragment) infoDialog).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("phoneNumber", phoneNumber);
		bundle.putString("countryCode", countryCode);
		bundle.putString("countryName", countryName);
		bundle.putString("smsCode", smsCode);
		bundle.putString("fbId", fbId);
		bundle.putString("fbToken", fbToken);
		bundle.putBoolean("fbRevoke", fbRevoke);
		bundle.putBoolean("verSmsCode", smsCodeVerified);
	}

	/**
	 * Static so it can confirm from any BaseActivity with values passed in; success starts Home
	 * and finishes the caller, failure shows a dialog whose action is REMOVE_USER.
	 */
	public static void confirmRegistrationCode(final BaseActivity activity, final String registrationPhoneNumber, String smsCode, final String registrationPrizeCountry, String fbId, String fbToken, boolean revokeFb) {
		try {
			App.getWsClient().confirmRegistrationCode(registrationPhoneNumber, smsCode, registrationPrizeCountry, AppVersionUtils.getAppVersion(), fbId, fbToken, revokeFb, new Response.Listener<RegistrationCodeConfirmResponse>() {
				@Override
				public final void onResponse(RegistrationCodeConfirmResponse response) {
					// For an account flagged disabled, image, name and color are read before
					// AppVersionUtils.clearVersion and written back after it so these three values
					// stay.
					if (PreferenceUtils.getBoolean("account_dissabled", false)) {
						String image = PreferenceUtils.getString("registration_image", "");
						String name = PreferenceUtils.getString("registration_name", "");
						String color = PreferenceUtils.getString("registration_color", "");
						AppVersionUtils.clearVersion();
						PreferenceUtils.putString("registration_image", image);
						PreferenceUtils.putString("registration_name", name);
						PreferenceUtils.putString("registration_color", color);
					}
					PreferenceUtils.putString("registration_jid", response.getJid());
					PreferenceUtils.putString("registration_pass", response.getPass());
					PreferenceUtils.putString("registration_phone_number", registrationPhoneNumber);
					PreferenceUtils.putInt("registration_first_install", response.getFirstInstallation());
					PreferenceUtils.putString("registration_prize_country", registrationPrizeCountry);
					PreferenceUtils.putString("xmpp_domain", response.getDomain());
					PreferenceUtils.putInt("facebook_session_invalidated_counter", 0);
					int firstInstall = response.getFirstInstallation();
					Intent intent = new Intent(activity, Home.class);
					// The points map's register_multiplier is cast to int, and the last argument
					// is true when firstInstall is 0 or less, for example 0 gives true and 1 gives
					// false.
					intent.putExtra("register_complete_key", new RegisterComplete((int)response.getPoints().get("register_multiplier"), response.getTimeleft(), firstInstall <= 0));
					intent.putExtra("fromRegistration", true);
					activity.startActivity(intent);
					// The user's own contact is saved hidden and inactive with the registration
					// color as avatar background, and ContactsChangedEvent tells listeners the
					// contact set changed.
					Contact contact = new Contact(PreferenceUtils.getOwnJid(), activity.getString(R.string.group_members_you));
					AvatarUtils.updateAvatar(activity, contact);
					contact.setAvatarBackgroundHtmlColor(PreferenceUtils.getString("registration_color", ""));
					contact.setIsHidden(true);
					contact.setActive(false);
					App.saveContact(contact);
					App.getEventBus().post(new ContactsChangedEvent());
					// Each multiplier is stored through String.valueOf, then posted sticky so
					// subscribers that register later still get it, and also saved.
					StaticValues points = new StaticValues();
					points.setFriendsJoinMultiplier(String.valueOf(response.getPoints().get("friends_joined_multiplier")));
					points.setAppInstalledMultiplayer(String.valueOf(response.getPoints().get("app_installed_multiplier")));
					points.setFriendsWonMultiplier(String.valueOf(response.getPoints().get("friends_won_multiplier")));
					points.setDaysInUsageMultiplier(String.valueOf(response.getPoints().get("days_in_usage_multiplier")));
					points.setSecondsPerPoint(String.valueOf(response.getPoints().get("chatting_seconds_for_point")));
					App.getEventBus().postSticky(points);
					App.saveStaticValues(points);
					// Outside lite mode WelcomeStory starts after Home, with the server's friends
					// count to win.
					if (!App.isQuaderaLiteMode()) {
						Intent welcomeIntent = new Intent(activity, WelcomeStory.class);
						welcomeIntent.putExtra("friends_number_to_win", response.getFriendsNumberToWin());
						activity.startActivity(welcomeIntent);
					}
					activity.finish();
				}
			}, new Response.ErrorListener() {
				@Override
				public final void onErrorResponse(VolleyError error) {
					// The REMOVE_USER action goes back to the activity's onDialogAction, which in
					// Registration pops the sign-up steps.
					AlertDialogFragment.show(activity, activity.getString(R.string.registration_sms_code_does_not_match), activity.getString(R.string.registration_sms_code_verification_please_try_again), null, AppConstants.DialogAction.REMOVE_USER, null, false);
				}
			});
		} catch (UnsupportedEncodingException e) {
			App.showErrorDialog(activity, e);
		}
	}

	/**
	 * Confirms with the fields the fragments collected; countryCode is sent as the prize country.
	 */
	public final void registerUser() {
		confirmRegistrationCode(this, this.phoneNumber, this.smsCode, this.countryCode, this.fbId, this.fbToken, this.fbRevoke);
	}
}
