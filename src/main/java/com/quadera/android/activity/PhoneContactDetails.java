/*
 * Shows one phone-book contact, found in the app's contacts cache by a key from the launch intent
 * or saved state, and closes at once if that contact or its phone lookup key is missing. A header
 * with avatar, name, invite and edit buttons sits above a list of the contact's phone numbers and
 * emails. On Lollipop and later the layout's own header is moved into the list on the first
 * resume; older versions inflate a copy as a list header straight away. Event-bus callbacks fill
 * the page: a Contact event rebinds the header, a StaticValues event writes the invite texts, and
 * a PhoneContactDetailsList event loads the details and enables invite. Edit actions open the
 * system contact editor behind a contacts-read permission check and copy back the new lookup URI
 * and key.
 */
package com.quadera.android.activity;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.transition.Explode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.adapter.ContactDetailsAdapter;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.model.ContactDetail;
import com.quadera.android.model.StaticValues;
import com.quadera.android.model.result.PhoneContactDetailsList;
import com.quadera.android.util.ChatUtils;
import com.quadera.android.util.PermissionUtils;
import com.quadera.android.util.ViewUtils;
import com.quadera.android.view.ImageFramesClipping;

import java.util.ArrayList;

public class PhoneContactDetails extends BaseActivity implements OnClickListener {
	private ImageFramesClipping avatarView;
	private TextView nameView;
	private TextView descriptionView;
	private TextView description2View;
	private Button inviteButton;
	private ImageButton editButton;
	private Button addDetailsButton;
	private View userDetailsView;
	private View noUserDetailsView;
	private View headerView;

	private ListView contactDetailsList;
	private ContactDetailsAdapter contactDetailsAdapter;

	private Contact contact;
	private String contactKey;

	/**
	 * True once headerView is a header of contactDetailsList; onResume checks it so that on
	 * Lollipop and later the header is moved only once.
	 */
	private boolean headerAttached = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content-transition feature has to be requested before super.onCreate and
		// setContentView add content, so this block comes first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			getWindow().setExitTransition(new Explode());
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contact_details);
		setToolbar((Toolbar) findViewById(R.id.toolbar));
        enableHomeAsUp();
		// Saved state wins over the intent, so a recreated activity keeps the key even after
		// onActivityResult replaced it with the edited contact's URI.
		if (savedInstanceState != null) {
			contactKey = savedInstanceState.getString("contact");
		} else {
			contactKey = getIntent().getStringExtra("contact");
		}

		// An empty key skips the cache lookup entirely; a null contact or one without a phone
		// lookup key finishes the activity and skips all view setup below.
		contact = TextUtils.isEmpty(contactKey) ? null : App.getContactsCache().get(contactKey);
		if (contact == null || TextUtils.isEmpty(contact.getPhoneLookupKey())) {
			finish();
		} else {
			contactDetailsList = findViewById(R.id.contactDetailsList);
			// On Lollipop and later the header from the layout is used as is and moved into the
			// list later, in onResume; older versions hide that header and inflate a separate copy
			// that becomes a list header below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				headerView = findViewById(R.id.header);
				headerAttached = false;
			} else {
				findViewById(R.id.header).setVisibility(View.GONE);
				headerView = LayoutInflater.from(this).inflate(R.layout.phone_contact_details_header, contactDetailsList, false);
				headerAttached = true;
			}
			avatarView = headerView.findViewById(R.id.profImgAvatar);
			nameView = headerView.findViewById(R.id.txtName);
			descriptionView = headerView.findViewById(R.id.txtDescription);
			description2View = headerView.findViewById(R.id.txtDescription2);
			editButton = headerView.findViewById(R.id.profBtnEdit);
			inviteButton = headerView.findViewById(R.id.profBtnInvite);

			addDetailsButton = headerView.findViewById(R.id.profBtnAddDetails);
			userDetailsView = headerView.findViewById(R.id.userDetailsView);
			noUserDetailsView = headerView.findViewById(R.id.noUserDetailsView);
			editButton.setOnClickListener(this);
			inviteButton.setOnClickListener(this);
			addDetailsButton.setOnClickListener(this);
			// The adapter starts with two empty lists and is filled only when a
			// PhoneContactDetailsList event arrives.
			contactDetailsAdapter = new ContactDetailsAdapter(this, new ArrayList<>(), new ArrayList<>());
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				contactDetailsList.addHeaderView(headerView);
			}
			contactDetailsList.setAdapter(contactDetailsAdapter);
			// Invite stays disabled until a contact details event has been handled.
			inviteButton.setEnabled(false);
			if (!App.isInviteEnabled()) {
				inviteButton.setVisibility(View.GONE);
				descriptionView.setVisibility(View.GONE);
			}
			bindContact(contact);
		}
	}

	private void bindContact(Contact contact) {
		nameView.setText(contact.getName());
		avatarView.setImageContact(contact);
	}

	private void launchContactEditor() {
		final Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		intent.setDataAndType(Uri.parse(contact.getPhoneLookupUri()), ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		// 684 is the request code onActivityResult matches to read back the edited contact.
		startActivityForResult(intent, 684);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 684:
				// Only a successful edit that returns a contact URI is read; the first row of the
				// query gives the new LOOKUP_KEY, and the URI string also becomes contactKey so
				// onSaveInstanceState saves it.
				if (resultCode == RESULT_OK && data != null && data.getData() != null && contact != null) {
					final Uri contactUri = data.getData();
					Cursor c = getContentResolver().query(contactUri, null, null, null, null);
					if (c.moveToFirst()) {
						contactKey = data.getData().toString();
						contact.setPhoneLookupUri(contactUri.toString());
						contact.setPhoneLookupKey(c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
					}
					c.close();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.profBtnEdit:
			case R.id.profBtnAddDetails:
				// Edit and add-details share one path; the editor opens here only when
				// PermissionUtils.requestPermissions returns true, otherwise
				// onRequestPermissionsResult opens it for request code 1 once all results are
				// granted.
				if (contact.getPhoneLookupUri() != null && PermissionUtils.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 1)) {
					launchContactEditor();
				}
				break;
			case R.id.profBtnInvite:
				Intent i = new Intent(this, InviteToQuadera.class);
				i.putExtra("invitation_mode", 0);
				i.putExtra("contact", contact);
				startActivity(i);
				break;
		}
	}

	/**
	 * The sticky Contact event is removed so it is not delivered again, then it replaces the shown
	 * contact and its chat is refreshed by lookup key.
	 */
	public void onEventMainThread(Contact contact) {
		App.getEventBus().removeStickyEvent(contact);
		this.contact = contact;
		bindContact(contact);
		ChatUtils.refreshChat(App.getInstance(), this.contact.getPhoneLookupKey());
	}

	/**
	 * Outside lite mode, the friends-join multiplier becomes a plural count inside the invite text
	 * with that count highlighted in red, and the second description becomes a link.
	 */
	public void onEventMainThread(StaticValues points) {
		if (!App.isQuaderaLiteMode()) {
			ViewUtils.setTextWithHighlight(descriptionView,
					String.format(getString(R.string.contact_if_you_invite), contact.getName(),
							getResources().getQuantityString(R.plurals.ticket_tickets, points.getFriendsJoinMultiplierInt(), points.getFriendsJoinMultiplierInt())),
					getResources().getQuantityString(R.plurals.ticket_tickets, points.getFriendsJoinMultiplierInt(), points.getFriendsJoinMultiplierInt()),
					getResources().getColor(R.color.red));
			description2View.setText(Html.fromHtml(String.format(AppConstants.HTML_LINK_FORMAT, getString(R.string.invite_description_2),
					getString(R.string.url_invite_tips))));
			description2View.setMovementMethod(LinkMovementMethod.getInstance());
			// Html.fromHtml yields URLSpans; each is replaced below by an ExternalUrlSpan over the
			// same range so the link opens UrlView inside the app.
			CharSequence text = description2View.getText();

			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) description2View.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);

				style.clearSpans();//il faut effacer tous les spans
				// Starts and ends are read from sp, the original text, because style holds no
				// spans after clearSpans.
				for (URLSpan url : urls) {
					ExternalUrlSpan span = new ExternalUrlSpan(url.getURL());
					style.setSpan(span, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				description2View.setText(style);
			}
		} else {
			descriptionView.setVisibility(View.GONE);
			description2View.setVisibility(View.GONE);
		}
	}

	/**
	 * The sticky list is consumed; phone numbers then emails are merged for the adapter, and each
	 * part is also stored on the contact.
	 */
	public void onEventMainThread(PhoneContactDetailsList list) {
		App.getEventBus().removeStickyEvent(list);
		ArrayList<ContactDetail> contactDetails = new ArrayList<>();
		contactDetails.addAll(list.getPhoneNumbers());
		contact.setContactDetailsPhoneNumbers(list.getPhoneNumbers());
		contactDetails.addAll(list.getEmails());
		contact.setContactDetailsEmails(list.getEmails());

		// With no details the empty-state view shows and the invite text hides; the invite check
		// after this can still hide the text when details exist.
		if (contactDetails.size() > 0) {
			userDetailsView.setVisibility(View.VISIBLE);
			noUserDetailsView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.VISIBLE);
			contactDetailsAdapter.setItems(contactDetails);
			contactDetailsAdapter.notifyDataSetInvalidated();
		} else {
			userDetailsView.setVisibility(View.GONE);
			noUserDetailsView.setVisibility(View.VISIBLE);
			contactDetailsAdapter.setItems(null);
			descriptionView.setVisibility(View.GONE);
		}
		if (!App.isInviteEnabled()) {
			inviteButton.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);
		}
		// Enabled on both branches, so invite works after any list event, even an empty one.
		inviteButton.setEnabled(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
				// Request code 1 is the contacts-read request made in onClick.
				if (PermissionUtils.allGranted(grantResults)) {
					launchContactEditor();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The header is detached from its layout parent first, because a view that already has a
		// parent cannot be added to another.
		if (!headerAttached && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			((ViewGroup) headerView.getParent()).removeView(headerView);
			contactDetailsList.addHeaderView(headerView);
			headerAttached = true;
		}
		// Each resume enters the chat for this contact's lookup key.
		ChatUtils.enterChat(App.getInstance(), contact.getPhoneLookupKey());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current key, which after a contact edit is the edited contact's URI string.
		outState.putString("contact", contactKey);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Link span that opens UrlView, passing the URL under the url_custom extra, instead of handing
	 * it to the system.
	 */
	private final class ExternalUrlSpan extends ClickableSpan {
		private String url;

		ExternalUrlSpan(String url) {
			this.url = url;
		}

		public final void onClick(View view) {
			Intent i = new Intent(getBaseContext(), UrlView.class);
			i.putExtra("url_web_view_value", "url_custom");
			i.putExtra("url_custom", url);
			startActivity(i);
		}
	}
}
