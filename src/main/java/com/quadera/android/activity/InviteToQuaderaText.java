/*
 * Prefills an editable text with the invite message, with the HTML stripped, and sends whatever
 * the user leaves in it to one app through ACTION_SEND, limited to that app's package.
 */
package com.quadera.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.util.InviteUtils;

/**
 * Lets the user edit the invite text for a messaging app that takes no prefilled message, then
 * shares it with that app. RESULT_OK means the text was handed to the app.
 */
public class InviteToQuaderaText extends BaseActivity implements View.OnClickListener {
	private String packageName;
	private EditText messageEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_text);
		setToolbar((Toolbar) findViewById(R.id.toolbar));
		enableHomeAsUp();
		packageName = getIntent().getStringExtra("INVITE_TO_QUADERA_APP_PACKAGE");
		setTitle(String.format(getString(R.string.invite_via_app), getIntent().getStringExtra("INVITE_TO_QUADERA_APP_NAME")));
		messageEdit = (EditText) findViewById(R.id.edtInviteText);
		// Fills the text only on first creation, so text edited before a rotation is kept in the
		// EditText's restored state.
		if (savedInstanceState == null) {
			messageEdit.setText(Html.fromHtml(InviteUtils.getInviteMessage(packageName, true)).toString());
		}
		findViewById(R.id.btnInviteSend).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, messageEdit.getText().toString());
		sendIntent.setType("text/plain");
		// Limiting the intent to the package sends the text to that app alone, with no chooser.
		sendIntent.setPackage(packageName);
		try {
			startActivity(sendIntent);
			setResult(RESULT_OK);
			finish();
		} catch (ActivityNotFoundException e) {
			// When no activity of the package takes the text, the screen stays open with a toast.
			Toast.makeText(this, R.string.no_application_found, Toast.LENGTH_LONG).show();
		}
	}
}
