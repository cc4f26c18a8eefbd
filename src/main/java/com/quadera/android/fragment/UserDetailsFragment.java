package com.quadera.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
 * Last registration step: name, avatar colour and an optional picture, kept in the
 * registration_name, registration_color and registration_image preferences (the picture in
 * ImgQuaderaProfileFile.jpg). Done completes the registration.
 */
public class UserDetailsFragment extends Fragment implements View.OnClickListener {
	private static final int REQUEST_STORAGE = 4;
	private static final int REQUEST_PICK_IMAGE = 5;

	private EditText nameEdit;
	private ImageView avatarView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_details, container, false);
		nameEdit = (EditText) view.findViewById(R.id.edtName);
		nameEdit.setText(PreferenceUtils.getString("registration_name", ""));
		avatarView = (ImageView) view.findViewById(R.id.imgAvatar);
		avatarView.setOnClickListener(this);
		LinearLayout colors = (LinearLayout) view.findViewById(R.id.llColors);
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		for (String color : getResources().getStringArray(R.array.registration_colors)) {
			View swatch = new View(view.getContext());
			swatch.setBackgroundColor(Color.parseColor(color));
			swatch.setTag(color);
			swatch.setOnClickListener(this);
			colors.addView(swatch, new LinearLayout.LayoutParams(size, size, 1));
		}
		if (PreferenceUtils.getString("registration_color", null) == null) {
			PreferenceUtils.putString("registration_color", getResources().getStringArray(R.array.registration_colors)[0]);
		}
		showAvatar();
		view.findViewById(R.id.btnDetailsDone).setOnClickListener(this);
		return view;
	}

	private void showAvatar() {
		avatarView.setBackgroundColor(Color.parseColor(PreferenceUtils.getString("registration_color", "#888888")));
		String image = PreferenceUtils.getString("registration_image", null);
		if (image != null && new File(image).exists()) {
			avatarView.setImageBitmap(BitmapFactory.decodeFile(image));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof String) {
			PreferenceUtils.putString("registration_color", (String) v.getTag());
			showAvatar();
		} else if (v.getId() == R.id.imgAvatar) {
			if (PermissionUtils.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE)) {
				pickImage();
			}
		} else if (v.getId() == R.id.btnDetailsDone) {
			String name = nameEdit.getText().toString().trim();
			if (name.length() == 0) {
				nameEdit.setError(getString(R.string.registration_enter_name));
				return;
			}
			PreferenceUtils.putString("registration_name", name);
			((Registration) getActivity()).registerUser();
		}
	}

	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	/** Registration hands the permission answer here while this step is shown. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_STORAGE && PermissionUtils.allGranted(grantResults)) {
			pickImage();
		}
	}

	/**
	 * The picked picture is copied to ImgQuaderaProfileFile.jpg, whose path becomes
	 * registration_image.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		File file = new File(getActivity().getFilesDir(), "ImgQuaderaProfileFile.jpg");
		try {
			InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			PreferenceUtils.putString("registration_image", file.getPath());
			showAvatar();
		} catch (Exception e) {
			file.delete();
		}
	}
}
