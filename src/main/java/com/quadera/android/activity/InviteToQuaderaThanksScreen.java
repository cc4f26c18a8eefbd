/*
 * A one-button screen that closes itself when OK is tapped, returning no result.
 */
package com.quadera.android.activity;

import android.os.Bundle;
import android.view.View;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;

/**
 * Thanks the user once an invite has been sent.
 */
public class InviteToQuaderaThanksScreen extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_thanks);
		findViewById(R.id.btnThanksOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
