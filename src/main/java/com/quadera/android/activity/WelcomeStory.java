/*
 * Welcome screen with two buttons. Invite opens the invite screen and then closes this one, and
 * close just closes it.
 */
package com.quadera.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;

/**
 * Shown once after registration outside lite mode: how many friends ("friends_number_to_win")
 * the user invites to win, with a shortcut to the invite screen.
 */
public class WelcomeStory extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome_story);
		// The extra is read as a plain Object, so an int or a String both work. When it is absent,
		// the text gets an empty string in place of the number.
		Object friends = getIntent().getExtras() == null ? null : getIntent().getExtras().get("friends_number_to_win");
		((TextView) findViewById(R.id.txtWelcomeStory)).setText(String.format(getString(R.string.welcome_story_text), friends == null ? "" : String.valueOf(friends)));
		findViewById(R.id.btnWelcomeInvite).setOnClickListener(this);
		findViewById(R.id.btnWelcomeClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnWelcomeInvite) {
			startActivity(new Intent(this, InviteToQuadera.class));
		}
		// The screen closes on both buttons, so going back from the invite screen does not return
		// here.
		finish();
	}
}
