/*
 * Lets the user invite people by email, SMS, clipboard copy or an installed messaging app.
 * onCreate fills a container with one button per supported app found by two share-intent queries,
 * then shows or hides controls by invitation mode; a later StaticValues event fills the
 * description texts. Clicks dispatch on view id, with app buttons identified by their package-name
 * tag, and most paths start another activity for a result. onActivityResult then decides by
 * request code whether to send to a chosen contact detail, open InviteToQuaderaThanksScreen or
 * finish. chosenInvitationMethod carries the email or SMS choice across the detail chooser and is
 * saved with the instance state.
 */
package com.quadera.android.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.ContactDetail;
import com.quadera.android.model.StaticValues;
import com.quadera.android.util.InviteUtils;
import com.quadera.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteToQuadera extends BaseActivity implements View.OnClickListener{
	
	// Members
	private View emailButton;
	private View smsButton;
	private LinearLayout appsContainer;
	private View clipboardButton;
	private TextView descriptionText;
	private TextView description2Text;
	private TextView messagingAppsSingleText;
	private View messagingAppsHeader;
	/**
	 * 0 means a single contact passed in the intent; any other value means inviting several people
	 * through ChooseToInvite.
	 */
	private int invitationMode;
	/**
	 * 0 for email, 1 for SMS; set just before ContactDetailChooser opens and read when its result
	 * returns with code 673.
	 */
	private int chosenInvitationMethod;
	/**
	 * Set only in single mode, where the email and SMS click paths read its detail lists.
	 */
	private Contact contact;
	/**
	 * Holds the last StaticValues event, which supplies the friends-join multiplier for the
	 * description.
	 */
	private StaticValues staticValues;
	
	/**
	 * Stands in for the URL spans of description2Text, so a tapped link opens inside UrlView
	 * rather than through the default link handling.
	 */
	private final class InviteLinkSpan extends ClickableSpan{

		private String url;
		
		InviteLinkSpan(String url) {
			this.url = url;
		}
		
		@Override
		public void onClick(View view) {
			Intent i = new Intent(getBaseContext(), UrlView.class);
			i.putExtra("url_web_view_value", "url_custom");
			i.putExtra("url_custom",url);
			startActivity(i);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout
		setContentView(R.layout.activity_invite_to_quadera);
		Localytics.tagScreen("1_8_1_TellPeople_ChooseMethod");
		
		// Init toolbar 
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setToolbar(toolbar);
		enableHomeAsUp();
		
		// Get the views
		emailButton = findViewById(R.id.invBtnEmail);
		smsButton = findViewById(R.id.invBtnSMS);
		appsContainer = (LinearLayout)findViewById(R.id.appsContainer);
		clipboardButton = findViewById(R.id.invBtnClipboard);
		descriptionText = (TextView)findViewById(R.id.txtInviteDescription);
		description2Text = (TextView)findViewById(R.id.txtInviteDescription2);
		messagingAppsSingleText = (TextView)findViewById(R.id.txtMessagingAppsSingle);
		messagingAppsHeader = (View)findViewById(R.id.viewMessagingAppsHeader);
		
		// Set the strings
		((TextView)emailButton.findViewById(R.id.txtMethod)).setText(getString(R.string.invite_email));
		((TextView)smsButton.findViewById(R.id.txtMethod)).setText(getString(R.string.invite_sms));
		((TextView)clipboardButton.findViewById(R.id.txtMethod)).setText(getString(R.string.invite_copy_to_clipboard));
		
		// Set the images
		((ImageView)emailButton.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_other_inviteviaemail_normal);
		((ImageView)smsButton.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_other_inviteviasms_normal);
		((ImageView)clipboardButton.findViewById(R.id.imgMethod)).setImageResource(R.drawable.ic_other_copytoclipboard_normal);
		
		// List the messaging apps
		// Send text to see apps that can handle the intents
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The first query lists activities that accept a plain-text ACTION_SEND; only activities
		// in the default category are returned.
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(InviteUtils.getInviteMessage(null, true)).toString());
		sendIntent.setType("text/plain");
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

		// Shared by both queries, so a package already found by the text query gets no second
		// button from the image query.
		List<String> addedPackages = new ArrayList<>();
		// Go over all the intents and get the installed ones that matches our supported ones.
		for (int i = 0; i < InviteUtils.getSupportedApps().size(); i++) {
			
			Pair<String, String> packageNameExamined = InviteUtils.getSupportedApps().get(i);
			
			for (ResolveInfo info : activities) {
				String packageName = info.activityInfo.packageName;
				
				// A package can expose several share activities; this check keeps it to one
				// button, so two matching activities of one package still give a single button.
				boolean added = false;
				for (String addedPackage : addedPackages) {
					if (addedPackage.equals(packageName)){
						added = true;
						break;
					}
				}
				
				// Check if package exists and if it's the same as our intent and if it didn't added yet.
				if (packageName != null && packageName.equals(packageNameExamined.second) && !added) {
					
					// Add to added packages
					addedPackages.add(packageName);
					
					// Inflate the app button
					View appButton =  LayoutInflater.from(this).inflate(R.layout.list_item_invite_to_quadera, null, false);
					appButton.setId(ViewUtils.generateViewId());
					
					// label
					((TextView)appButton.findViewById(R.id.txtMethod)).setText(packageNameExamined.first);
					
					// Add the logo
					Drawable icon = null;
					// If the package can no longer be found, the icon stays null and the layout's
					// default image is kept.
					try {
						icon = getPackageManager().getApplicationIcon(packageName);
					} catch (PackageManager.NameNotFoundException e) {
					}
					
					if (icon != null){
						((ImageView)appButton.findViewById(R.id.imgMethod)).setImageDrawable(icon);
					}
					
					// onClick handles these buttons in its default case and reads the package name
					// from this tag.
					appButton.setTag(packageName);
					appButton.setOnClickListener(this);
					
					// Add to container
					appsContainer.addView(appButton);
				
				}
				
			}
			
		}
		
		// Apps that can share images
		// Send text to see apps that can handle the intents
		sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(InviteUtils.getInviteMessage(null, true)).toString());
		// The stream refers to a drawable of com.quadera.android by its resource id.
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://com.quadera.android/"+R.drawable.ic_onboard_invite_6));
		sendIntent.setType("image/*");
		activities = packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// Go over all the intents and get the installed ones that matches our supported ones.
		for (int i = 0; i < InviteUtils.getSupportedApps().size(); i++) {
			
			Pair<String, String> packageNameExamined = InviteUtils.getSupportedApps().get(i);
			
			for (ResolveInfo info : activities) {
				String packageName = info.activityInfo.packageName;
				
				boolean added = false;
				for (String addedPackage : addedPackages) {
					if (addedPackage.equals(packageName)){
						added = true;
						break;
					}
				}
				
				// Check if package exists and if it's the same as our intent and if it didn't added yet.
				if (packageName != null && packageName.equals(packageNameExamined.second) && !added) {
					
					// Add to added packages
					addedPackages.add(packageName);
					
					// Inflate the app button
					View appButton =  LayoutInflater.from(this).inflate(R.layout.list_item_invite_to_quadera, null, false);
					appButton.setId(ViewUtils.generateViewId());
					
					// label
					((TextView)appButton.findViewById(R.id.txtMethod)).setText(packageNameExamined.first);
					
					// Add the logo
					Drawable icon = null;
					try {
						icon = getPackageManager().getApplicationIcon(packageName);
					} catch (PackageManager.NameNotFoundException e) {
					}
					
					if (icon != null){
						((ImageView)appButton.findViewById(R.id.imgMethod)).setImageDrawable(icon);
					}
					
					appButton.setTag(packageName);
					appButton.setOnClickListener(this);
					
					// Add to container
					appsContainer.addView(appButton);
				
				}
				
			}
			
		}
		
		// 0: single contact, otherwise multiple
		invitationMode = getIntent().getIntExtra("invitation_mode", 1);
		if (invitationMode == 0){
			contact = (Contact)getIntent().getSerializableExtra("contact");
			// Single mode cannot work without a contact; finishing returns before any click
			// listener is set.
			if (contact == null){
				finish();
				return;
			}
			setTitle(getString(R.string.activity_invite_to_quadera_single));
			// Email and SMS buttons are hidden when the contact has no such details, so their
			// click paths always find at least one entry.
			if (contact.getContactDetailsEmails() == null || contact.getContactDetailsEmails().size() == 0){
				emailButton.setVisibility(View.GONE);
			}
			if (contact.getContactDetailsPhoneNumbers() == null || contact.getContactDetailsPhoneNumbers().size() == 0){
				smsButton.setVisibility(View.GONE);
			}
			descriptionText.setVisibility(View.GONE);
			messagingAppsHeader.setVisibility(View.GONE);
			messagingAppsSingleText.setVisibility(View.VISIBLE);
		}else{
			setTitle(getString(R.string.activity_invite_to_quadera));
		}
		
		emailButton.setOnClickListener(this);
		smsButton.setOnClickListener(this);
		clipboardButton.setOnClickListener(this);
		
		// Restore saved state
	    if (savedInstanceState != null) {
	    	// Restores the pending email or SMS choice in case the activity was recreated while
	    	// ContactDetailChooser was open.
	    	chosenInvitationMethod = savedInstanceState.getInt("chosen_invitation_method");
  	  	}
		
		
	}
	
	public void onEventMainThread(StaticValues value){
		this.staticValues = value;
		// Only while a campaign is active: the first text shows the multiplier as a plural ticket
		// phrase highlighted in red, and the second becomes a link whose spans are swapped for
		// InviteLinkSpan; otherwise both texts are hidden.
		if (!App.isCampaignInactive()){
			ViewUtils.setTextWithHighlight(this.descriptionText, String.format(this.getString(R.string.invite_description), this.getResources().getQuantityString(R.plurals.ticket_tickets, staticValues.getFriendsJoinMultiplierInt(), staticValues.getFriendsJoinMultiplierInt())), this.getResources().getQuantityString(R.plurals.ticket_tickets, staticValues.getFriendsJoinMultiplierInt(), staticValues.getFriendsJoinMultiplierInt()), this.getResources().getColor(R.color.red));
			this.description2Text.setText(Html.fromHtml(String.format(AppConstants.HTML_LINK_FORMAT, this.getString(R.string.invite_description_2), this.getString(R.string.url_invite_tips))));
			// LinkMovementMethod makes the TextView keep its text as a Spannable, which the
			// instanceof check below relies on.
			this.description2Text.setMovementMethod(LinkMovementMethod.getInstance());
	
			// Open the links inside the app
			CharSequence text = this.description2Text.getText();
			if (text instanceof Spannable) {
				int end = text.length();
	            Spannable sp = (Spannable) this.description2Text.getText();
	            URLSpan[] urls = sp.getSpans( 0, end, URLSpan.class);        
	            SpannableStringBuilder style = new SpannableStringBuilder(text);
	            // clearSpans removes every span from the copy, and each URLSpan is then re-added
	            // as an InviteLinkSpan over the same start and end offsets.
	            style.clearSpans();
	            for(URLSpan url : urls) {
	            	
	            	InviteLinkSpan inviteLinkSpan = new InviteLinkSpan(url.getURL());
	            	style.setSpan(inviteLinkSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            	
	            }
	            this.description2Text.setText(style);
	        }
		}else{
			descriptionText.setVisibility(View.GONE);
			description2Text.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 673: contact detail chooser
		if (requestCode == 673 && resultCode == RESULT_OK){
			
			ContactDetail detail = (ContactDetail)data.getSerializableExtra("contact_detail");
			if (detail != null){
				
				// Call the appropriate intent
				if (chosenInvitationMethod == 0){
					
					// Email
					InviteUtils.inviteByEmail(this, new String[]{detail.getHeader()});
					
				}else if (chosenInvitationMethod == 1){
					
					// SMS
					InviteUtils.inviteBySms(this, new String[]{detail.getHeader()});
					
				}
				
			}
		
		// 668: messaging app share
		}else if (requestCode == 668){
			// Opens the thanks screen whatever result code the share app returns.
			startActivity(new Intent(this, InviteToQuaderaThanksScreen.class));
			finish();
		// 685: choose to invite screen
		}else if (requestCode == 685){
			// Code 685 finishes this screen only when ChooseToInvite reports RESULT_OK; a cancel
			// keeps the method list open.
			if (resultCode == RESULT_OK){
				finish();
			}
		// 686: invite text screen
		}else if (requestCode == 686){
			if (resultCode == RESULT_OK){
				startActivity(new Intent(this, InviteToQuaderaThanksScreen.class));
				finish();
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
			// Email button
			case R.id.invBtnEmail:{
				Localytics.tagEvent("1_8_1_TellPeople_ChooseMethod-invBtnEmail");

				// Multiple mode lets ChooseToInvite pick the people, with method 0 for email; its
				// OK result finishes this screen through code 685.
				if (invitationMode != 0){
					
					// Open Choose to invite screen
					Intent i = new Intent(this, ChooseToInvite.class);
					i.putExtra("invitation_method", 0);
					startActivityForResult(i, 685);
					
				}else{
				
					// With several addresses the user picks one in ContactDetailChooser, and the
					// method is stored first because the answer arrives later in onActivityResult;
					// with exactly one address it is used directly.
					if (contact.getContactDetailsEmails().size() > 1){
					
						chosenInvitationMethod = 0;
	
						// Open contact detail chooser
						Intent i = new Intent(this, ContactDetailChooser.class);
						i.putExtra("header", getString(R.string.invite_single_email_selection));
						i.putExtra("contact_details", contact.getContactDetailsEmails());
						startActivityForResult(i, 673);
					
					}else{
						// Call email intent
						InviteUtils.inviteByEmail(this, new String[]{contact.getContactDetailsEmails().get(0).getHeader()});
					}
					
				}
				break;
			}
			
			// SMS button
			case R.id.invBtnSMS:{
				Localytics.tagEvent("1_8_1_TellPeople_ChooseMethod-invBtnSMS");

				// Same flow as email, with method 1 for SMS and the phone-number details.
				if (invitationMode != 0){
					
					// Open Choose to invite screen
					Intent i = new Intent(this, ChooseToInvite.class);
					i.putExtra("invitation_method", 1);
					startActivityForResult(i, 685);
				
				}else{
				
					if (contact.getContactDetailsPhoneNumbers().size() > 1){
					
						chosenInvitationMethod = 1;
	
						// Open contact detail chooser
						Intent i = new Intent(this, ContactDetailChooser.class);
						i.putExtra("header", getString(R.string.invite_single_phone_number_selection));
						i.putExtra("contact_details", contact.getContactDetailsPhoneNumbers());
						startActivityForResult(i, 673);
					
					}else{
						// Call SMS intent
						InviteUtils.inviteBySms(this, new String[]{contact.getContactDetailsPhoneNumbers().get(0).getHeader()});
					}
					
				}
				break;
			}
			
			// Copy to clipboard button
			case R.id.invBtnClipboard:{
				Localytics.tagEvent("1_8_1_TellPeople_ChooseMethod-invBtnClippborad");

				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	            // The HTML invite message is flattened to plain text before it goes to the
	            // clipboard, labelled with the invite subject.
	            ClipData clip = ClipData.newPlainText(getString(R.string.invite_message_subject), Html.fromHtml(InviteUtils.getInviteMessage(null, true)).toString());
	            clipboard.setPrimaryClip(clip);
	            Toast.makeText(this, R.string.invite_copied_to_clipboard, Toast.LENGTH_SHORT).show();
	            break;
			}

			// Presses on another app
			default:{
				
				// Get app package name
				final String packageName = (String)v.getTag();
				// Direct-share apps receive the message through ACTION_SEND aimed at their
				// package. Other apps go through InviteToQuaderaText.
				boolean isSupported = InviteUtils.supportsDirectShare(packageName);
				
				
				if (isSupported){
					Localytics.tagEvent("1_8_1_TellPeople_ChooseMethod-inv" + packageName);

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(InviteUtils.getInviteMessage(packageName, true)).toString());
					sendIntent.setType("text/plain");
					sendIntent.setPackage(packageName);
					
					for(Pair<String, String> source : InviteUtils.packageImages){
						if (source.first.equals(packageName)){
							sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://com.quadera.android/"+source.second));
							sendIntent.setType("image/*");
							break;
						}
					}
					
				
					// Started only if an activity in that package accepts the built intent;
					// otherwise a generic image share to the same package is tried, and a missing
					// handler shows a toast.
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size() > 0){
					
						startActivityForResult(sendIntent, 668);
					
					}else{
						try {
							Intent sendIntent2 = new Intent();
							sendIntent2.setAction(Intent.ACTION_SEND);
							sendIntent2.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(InviteUtils.getInviteMessage(packageName, true)).toString());
							sendIntent2.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://com.quadera.android/"+R.drawable.ic_onboard_invite_6));
							sendIntent2.setType("image/*");
							sendIntent2.setPackage(packageName);
							startActivityForResult(sendIntent2, 668);
						}catch(ActivityNotFoundException e){
							Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.no_application_found), Toast.LENGTH_LONG).show();
						}
					}
					
				}else{
					
					// Start text activity
					Intent sendIntent = new Intent(this, InviteToQuaderaText.class);
					sendIntent.putExtra("INVITE_TO_QUADERA_APP_PACKAGE", packageName);
					sendIntent.putExtra("INVITE_TO_QUADERA_APP_NAME", InviteUtils.getAppName(packageName));
					startActivityForResult(sendIntent, 686);
					
				}
				break;
			}
			
		}
		
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity still knows whether a returning contact detail is an email
        // address or a phone number.
        outState.putInt("chosen_invitation_method", chosenInvitationMethod);
    }

}
