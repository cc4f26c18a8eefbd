package com.quadera.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quadera.android.model.Contact;
import com.quadera.android.util.ViewUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Avatar image view: shows a contact's picture, or a generated avatar (its colour with its
 * initials) when it has none. Images from a link load on a background thread; a newer request
 * on the same view cancels the older one.
 */
public class ImageFramesClipping extends ImageView {
	private static final ExecutorService loader = Executors.newSingleThreadExecutor();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private String pendingUrl;

	public ImageFramesClipping(Context context) {
		super(context);
	}

	public ImageFramesClipping(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Initials of the contact's name: the first letter of its first two words, upper case.
	 */
	public static String getAvatarLabel(Contact contact) {
		String name = contact == null ? null : contact.getName();
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		StringBuilder label = new StringBuilder();
		for (String word : name.trim().split("\\s+")) {
			if (word.length() > 0 && label.length() < 2) {
				label.append(Character.toUpperCase(word.charAt(0)));
			}
		}
		return label.toString();
	}

	public Bitmap createContactAvatar(Contact contact, int size) {
		return ViewUtils.createAvatarBitmap(contact.getAvatarBackgroundHtmlColor(), getAvatarLabel(contact), "", size);
	}

	/**
	 * The contact's image link when it has one, else its generated avatar.
	 */
	public void setImageContact(Contact contact) {
		int size = Math.max(getLayoutParams() != null ? getLayoutParams().height : 0, 96);
		setImageBitmapAndCancelPreviousRequest(createContactAvatar(contact, size));
		if (!TextUtils.isEmpty(contact.getImageLink())) {
			loadImage(contact.getImageLink(), false, size);
		}
	}

	public void setImageBitmapAndCancelPreviousRequest(Bitmap bitmap) {
		pendingUrl = null;
		setImageBitmap(bitmap);
	}

	/**
	 * Loads an http(s), file or content link, scaled down near the size. The current image stays
	 * when the load fails.
	 */
	public void loadImage(final String url, boolean fade, final int size) {
		pendingUrl = url;
		final Context context = getContext().getApplicationContext();
		loader.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = decode(context, url, size);
				} catch (Exception e) {
					bitmap = null;
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null && url.equals(pendingUrl)) {
							setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(Context context, String url, int size) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		byte[] data;
		InputStream in = url.startsWith("http") ? new URL(url).openStream()
				: context.getContentResolver().openInputStream(url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url));
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} finally {
			in.close();
		}
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inJustDecodeBounds = false;
		while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
