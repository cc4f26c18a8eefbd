/*
 * The account-state screen for a number registered elsewhere, reusing the AccountIsLocked layout
 * with its own message and a register-again button.
 */
package com.quadera.android.activity;

import android.view.View;

import com.quadera.android.lite.R;
import com.quadera.android.util.LogoutUtils;

/**
 * Status 7: the number was registered on another device. The only way on is to remove the local
 * user and register again.
 */
public class AccountRegisterOtherDevice extends AccountIsLocked {

    @Override
    protected int getMessageId() {
        return R.string.account_register_other_device;
    }

    @Override
    protected int getButtonTextId() {
        return R.string.account_register_again;
    }

    @Override
    public void onClick(View v) {
        // Logs the local user out first, then closes this screen.
        LogoutUtils.logout();
        finish();
    }
}
