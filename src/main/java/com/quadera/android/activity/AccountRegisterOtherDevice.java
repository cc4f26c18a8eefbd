package com.quadera.android.activity;

import android.content.Intent;
import android.view.View;

import com.quadera.android.lite.R;
import com.quadera.android.util.AppVersionUtils;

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
        AppVersionUtils.deleteUser();
        startActivity(new Intent(this, Registration.class));
        finish();
    }
}
