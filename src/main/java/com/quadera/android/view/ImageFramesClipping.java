/*
 * Shows a generated avatar at once, then replaces it with a loaded picture if one arrives. Loads
 * run one after another on a single background thread shared by all instances. pendingUrl holds
 * the latest wanted URL, and a finished load is applied on the UI thread only while its URL still
 * matches.
 */
package com.quadera.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quadera.android.model.Contact;
import com.quadera.android.util.ViewUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Avatar view: a contact's picture, or its generated avatar (colour and initials). Pictures load
 * off the main thread; a newer request on the view cancels the older one.
 */
public class ImageFramesClipping extends ImageView {
	/**
	 * One thread serves every avatar view, so a slow download delays every load queued after it.
	 */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();
	private String pendingUrl;

	public ImageFramesClipping(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Initials: the first letter of the name's first two words. */
	public static String getAvatarLabel(Contact contact) {
		StringBuilder label = new StringBuilder();
		// "  mary ann smith " gives "MA". A name made only of blanks gives "", since its only word
		// is empty and skipped.
		for (String word : contact.getName().trim().split("\\s+")) {
			if (word.length() > 0 && label.length() < 2) {
				label.append(Character.toUpperCase(word.charAt(0)));
			}
		}
		return label.toString();
	}

	public Bitmap createContactAvatar(Contact contact, int size) {
		return ViewUtils.createAvatarBitmap(contact.getAvatarBackgroundHtmlColor(), getAvatarLabel(contact), "", size);
	}

	public void setImageContact(Contact contact) {
		// The generated avatar goes in first and clears pendingUrl, so an older load still running
		// cannot overwrite this contact's image.
		setImageBitmapAndCancelPreviousRequest(createContactAvatar(contact, 128));
		if (!TextUtils.isEmpty(contact.getImageLink())) {
			loadImage(contact.getImageLink(), false, 128);
		}
	}

	public void setImageBitmapAndCancelPreviousRequest(Bitmap bitmap) {
		// With pendingUrl null, any load still queued or running drops its result when it
		// finishes.
		pendingUrl = null;
		setImageBitmap(bitmap);
	}

	/** An http, file path, file or content link; the current image stays when it fails. */
	public void loadImage(final String url, boolean fade, int size) {
		pendingUrl = url;
		final Context context = getContext().getApplicationContext();
		loader.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				// Links starting with "http" (https too) open through URL. Those starting with "/"
				// are read as file paths. Anything else is parsed as a Uri, such as file: or
				// content:, for the content resolver.
				try (InputStream in = url.startsWith("http") ? new URL(url).openStream()
						: context.getContentResolver().openInputStream(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url))) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					// On failure the current image stays and nothing is posted.
					return;
				}
				final Bitmap result = bitmap;
				post(new Runnable() {
					@Override
					public void run() {
						// The URL is compared when the result is delivered. Two requests for the
						// same URL both apply, while a newer different URL or a reset turns this
						// delivery into a no-op.
						if (result != null && url.equals(pendingUrl)) {
							setImageBitmap(result);
						}
					}
				});
			}
		});
	}
}
