/*
 * onCreate only sets up the layout and the buttons; the contact is looked up by JID in onResume,
 * so the screen shows the latest state and closes itself with data_wipe when the lookup fails.
 * bind is the hook that subclasses override to fill the description and decide on the block
 * button. Chat opens a chat unless the screen came from one, and Block hands off to
 * BlockOrDeleteContact.
 */
package com.quadera.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.view.ImageFramesClipping;

/**
 * Details of the user whose JID is the "contact" extra, with buttons to chat with and to block the
 * contact. Opened from the contacts tab and from Chat ("from_chat", request 682); when the contact
 * is gone on return from blocking, Chat is told with "data_wipe".
 */
public class ContactDetails extends BaseActivity implements View.OnClickListener {

    /**
     * Set on every onResume; protected so that bind overrides in subclasses can read it.
     */
    protected Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_details);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        enableHomeAsUp();
        findViewById(R.id.btDetailsChat).setOnClickListener(this);
        findViewById(R.id.btDetailsBlock).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume: blocking in BlockOrDeleteContact changes or removes it.
        String jid = getIntent().getStringExtra("contact");
        contact = jid == null ? null : App.getContact(jid);
        if (contact == null) {
            // A missing extra and a contact that is gone both end up here.
            setResult(RESULT_OK, new Intent().putExtra("data_wipe", true));
            finish();
            return;
        }
        setTitle(contact.getName());
        ((ImageFramesClipping) findViewById(R.id.profImgAvatar)).setImageContact(contact);
        ((TextView) findViewById(R.id.txtName)).setText(contact.getName());
        // The block button is passed as a View and cast inside bind.
        bind((TextView) findViewById(R.id.txtDescription), findViewById(R.id.btDetailsBlock));
    }

    /**
     * Fills the description line and the block button; blocked contacts show no block button.
     */
    protected void bind(TextView description, View blockButton) {
        description.setText(contact.getQuaderaPhoneNumberNormalized());
        ((TextView) blockButton).setText(R.string.details_block);
        blockButton.setVisibility(contact.isBlocked() ? View.GONE : View.VISIBLE);
        // The list is used only by subclasses, so a single contact hides it.
        findViewById(R.id.list).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btDetailsChat) {
            // From Chat the chat is already open below this screen.
            if (!getIntent().getBooleanExtra("from_chat", false)) {
                startActivity(new Intent(this, Chat.class).putExtra("contact", contact.getJid()));
            }
            // Finishes in both cases; when opened from Chat this returns to the chat underneath.
            finish();
        } else if (v.getId() == R.id.btDetailsBlock) {
            // This screen stays open, and on return onResume reloads the contact, then either
            // hides the button or closes.
            startActivity(new Intent(this, BlockOrDeleteContact.class).putExtra("contact", contact.getJid()));
        }
    }
}
