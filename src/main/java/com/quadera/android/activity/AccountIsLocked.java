/*
 * Shows a simple account-state screen: onCreate fills the message from getMessageId and shows the
 * action button only when getButtonTextId is non-zero, wiring its clicks to onClick. Subclasses
 * override these three hooks to change the text and the action, while this base shows the locked
 * message with no button.
 */
package com.quadera.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quadera.android.base.BaseActivity;
import com.quadera.android.lite.R;

/**
 * Shown by Home for connection status 5 and 6. Also the base of the other account-state screens,
 * which differ only in their message and in the one action button.
 */
public class AccountIsLocked extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_state);
        ((TextView) findViewById(R.id.txtAccountState)).setText(getMessageId());
        // 0 means the screen has no action.
        if (getButtonTextId() != 0) {
            Button button = (Button) findViewById(R.id.btAccountState);
            button.setText(getButtonTextId());
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }
    }

    protected int getMessageId() {
        return R.string.account_is_locked;
    }

    protected int getButtonTextId() {
        return 0;
    }

    /**
     * Does nothing here; it runs only when a subclass gives a button text without overriding this.
     */
    @Override
    public void onClick(View v) {
    }
}
