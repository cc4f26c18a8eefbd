/*
 * Builds the invite text, launches email or SMS apps with it, and lists the messaging apps the
 * invite screen may offer. The lists are fixed when the class loads. The HTML message is turned
 * into plain text before it goes into an intent.
 */
package com.quadera.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.quadera.android.App;
import com.quadera.android.lite.R;

import java.util.Arrays;
import java.util.List;

/**
 * Invite message, the messaging apps the invite screen offers, and the email and SMS intents.
 */
public class InviteUtils {

	/** Supported messaging apps: first the label shown, second the package name. */
	private static final List<Pair<String, String>> supportedApps = Arrays.asList(
			new Pair<>("WhatsApp", "com.whatsapp"),
			new Pair<>("Telegram", "org.telegram.messenger"),
			new Pair<>("Messenger", "com.facebook.orca"),
			new Pair<>("Twitter", "com.twitter.android"));

	/** Apps that take ACTION_SEND aimed at their package with the message prefilled. */
	private static final List<String> directShareApps = Arrays.asList("com.whatsapp", "org.telegram.messenger");

	/** Apps whose share carries an image: first the package name, second the drawable id. */
	public static final List<Pair<String, String>> packageImages = Arrays.asList(
			new Pair<>("com.whatsapp", String.valueOf(R.drawable.ic_onboard_invite_6)));

	public static List<Pair<String, String>> getSupportedApps() {
		// The list comes from Arrays.asList and has a fixed size: set works on it, but add and
		// remove throw.
		return supportedApps;
	}

	public static boolean supportsDirectShare(String packageName) {
		return directShareApps.contains(packageName);
	}

	/** The label of a supported app, else the package name. */
	public static String getAppName(String packageName) {
		for (Pair<String, String> app : supportedApps) {
			// The match is on the package name, and the first matching entry gives the label.
			if (app.second.equals(packageName)) {
				return app.first;
			}
		}
		return packageName;
	}

	/** The HTML invite message, the same for every app; with the link, the download link follows. */
	public static String getInviteMessage(String packageName, boolean withLink) {
		Context context = App.getInstance();
		// The text comes from string resources, so it follows the app's language.
		String message = context.getString(R.string.invite_message);
		if (withLink) {
			String url = context.getString(R.string.url_download);
			// The URL is both the link target and the visible link text, so it is still there when
			// the HTML is flattened to plain text.
			message += " <a href=\"" + url + "\">" + url + "</a>";
		}
		return message;
	}

	public static void inviteByEmail(Context context, String[] recipients) {
		// ACTION_SENDTO with a bare mailto: is answered only by email apps; the recipients travel
		// in EXTRA_EMAIL.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_message_subject));
		// Html.fromHtml(...).toString() drops the tags and keeps the text.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getInviteMessage(null, true)).toString());
		start(context, intent);
	}

	public static void inviteBySms(Context context, String[] recipients) {
		// The recipients are joined with ';' in the smsto: URI, and the body goes in the sms_body
		// extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", recipients)));
		intent.putExtra("sms_body", Html.fromHtml(getInviteMessage(null, true)).toString());
		start(context, intent);
	}

	private static void start(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the intent, a long toast is shown instead of a crash.
			Toast.makeText(context, R.string.no_application_found, Toast.LENGTH_LONG).show();
		}
	}
}
