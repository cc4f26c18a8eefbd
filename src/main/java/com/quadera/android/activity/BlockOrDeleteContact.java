/*
 * Binds to XMPPService on create and keeps its binder in a field that the connection callbacks set
 * and clear. The confirm button uses that binder to mark the contact muted, and the screen closes
 * only when the service's callback runs. The unbind in onDestroy pairs with the bind in onCreate.
 */
package com.quadera.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.quadera.android.App;
import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;
import com.quadera.android.model.Contact;
import com.quadera.android.xmpp.XMPPService;

/**
 * Asks to block the contact whose JID is the "contact" extra. Block goes through the bound
 * XMPPService (binder setMuted: the server's block list and the contact's blocked flag) and
 * closes the screen once the service reports back; cancel just closes.
 */
public class BlockOrDeleteContact extends BaseActivity implements View.OnClickListener, ServiceConnection {

    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    private XMPPService.XmppBinder binder;
    private String                 jid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_contact);
        jid = getIntent().getStringExtra("contact");
        // Null for a JID the app does not know, in which case the message shows the raw JID.
        Contact contact = App.getContact(jid);
        ((TextView) findViewById(R.id.tvBlockMessage)).setText(getString(
                R.string.chat_block_contact, contact != null ? contact.getName() : jid));
        findViewById(R.id.btBlockConfirm).setOnClickListener(this);
        findViewById(R.id.btBlockCancel).setOnClickListener(this);
        bindService(new Intent(getApplicationContext(), XMPPService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View view) {
        // Before the service has connected the binder is null, so a tap on confirm falls to the
        // else branch and closes without blocking.
        if (view.getId() == R.id.btBlockConfirm && binder != null) {
            binder.setMuted(jid, true, new Runnable() {

                @Override
                public void run() {
                    // The completion callback may run off the main thread, so the finish is posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (XMPPService.XmppBinder) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }

    @Override
    protected void onDestroy() {
        // Balances the bindService from onCreate so the service connection does not outlive the
        // activity.
        unbindService(this);
        super.onDestroy();
    }
}
