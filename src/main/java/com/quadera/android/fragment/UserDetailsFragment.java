/*
 * Builds the final registration form and saves each choice to preferences as it is made. Every
 * colour in registration_colors becomes a tagged swatch, and onClick tells clicks apart by that
 * tag, by being the avatar, or else treats them as Done. A picture goes through an optional
 * storage permission (request code 4) to the system picker (request code 5), and the picked
 * content is copied into app storage before showAvatar redraws.
 */
package com.quadera.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quadera.android.activity.Registration;
import com.quadera.android.lite.R;
import com.quadera.android.util.PermissionUtils;
import com.quadera.android.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Last registration step: name, avatar colour and optional picture, kept in the registration_name,
 * registration_color and registration_image preferences (the picture as ImgQuaderaProfileFile.jpg).
 * Done completes the registration.
 */
public class UserDetailsFragment extends Fragment implements View.OnClickListener {
	private EditText nameEdit;
	private ImageView avatarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_details, container, false);
		nameEdit = (EditText) view.findViewById(R.id.edtName);
		avatarView = (ImageView) view.findViewById(R.id.imgAvatar);
		avatarView.setOnClickListener(this);
		String[] colors = getResources().getStringArray(R.array.registration_colors);
		for (String color : colors) {
			// Width 0 with weight 1 makes the swatches share the row equally, e.g. four colours
			// get a quarter each, at a fixed 96-pixel height.
			View swatch = new View(getActivity());
			swatch.setBackgroundColor(Color.parseColor(color));
			swatch.setTag(color);
			swatch.setOnClickListener(this);
			((LinearLayout) view.findViewById(R.id.llColors)).addView(swatch, new LinearLayout.LayoutParams(0, 96, 1));
		}
		// Seeds the first colour only when none is saved, so a colour chosen earlier survives the
		// view being recreated.
		if (PreferenceUtils.getString("registration_color", null) == null) {
			PreferenceUtils.putString("registration_color", colors[0]);
		}
		showAvatar();
		view.findViewById(R.id.btnDetailsDone).setOnClickListener(this);
		return view;
	}

	private void showAvatar() {
		// The grey fallback only shows while the preference is unset; onCreateView seeds it before
		// the first call.
		avatarView.setBackgroundColor(Color.parseColor(PreferenceUtils.getString("registration_color", "#888888")));
		String image = PreferenceUtils.getString("registration_image", null);
		// Without a saved picture the image is left as it is and only the background colour
		// changes.
		if (image != null) {
			avatarView.setImageBitmap(BitmapFactory.decodeFile(image));
		}
	}

	@Override
	public void onClick(View v) {
		// Swatches are the only views this class tags, so a tag means a colour pick.
		if (v.getTag() != null) {
			PreferenceUtils.putString("registration_color", (String) v.getTag());
			showAvatar();
		} else if (v == avatarView) {
			// From Android 13 the picker needs no storage permission, which is no longer granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					|| PermissionUtils.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 4)) {
				pickImage();
			}
		} else if (nameEdit.getText().toString().trim().length() > 0) {
			// Reached only for a non-blank name; a blank one leaves Done without effect and shows
			// no error.
			PreferenceUtils.putString("registration_name", nameEdit.getText().toString().trim());
			((Registration) getActivity()).registerUser();
		}
	}

	private void pickImage() {
		// Request code 5 must match the check in onActivityResult.
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 5);
	}

	/** Registration hands the storage permission answer here while this step is shown. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 4 ties this to the request made in onClick; a denial leaves the avatar as it is.
		if (requestCode == 4 && PermissionUtils.allGranted(grantResults)) {
			pickImage();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 5 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			// A fixed file name, so each new pick overwrites the previous one.
			File file = new File(getActivity().getFilesDir(), "ImgQuaderaProfileFile.jpg");
			try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB blocks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				PreferenceUtils.putString("registration_image", file.getPath());
				showAvatar();
			} catch (Exception e) {
				// A failed copy removes the partial file, and the preference keeps its earlier
				// value.
				file.delete();
			}
		}
	}
}
