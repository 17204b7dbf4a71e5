/*
 * STAND-IN for the MMMY channel's sign-in and billing SDK, which is not served. Sign-in is a local
 * account kept on the device; billing always answers unpaid, and only a test's own call to
 * setAnswerPaid(true) makes it answer paid.
 */
package com.lanrinex.tdzmclient.sp.MMMY;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrinex.tdzmclient.sp.core.ServiceProvider;

import java.util.UUID;

public class MMMYServiceProvider extends ServiceProvider {
    private String mAccount;
    private boolean mAnswerPaid = false;

    public void setAnswerPaid(boolean paid) {
        mAnswerPaid = paid;
    }

    @Override
    public void login() {
        SharedPreferences prefs = mActivity.getSharedPreferences("mmmy_account", Context.MODE_PRIVATE);
        mAccount = prefs.getString("account", null);
        if (mAccount == null) {
            mAccount = "mmmy_" + UUID.randomUUID().toString().replaceAll("-", "");
            prefs.edit().putString("account", mAccount).apply();
        }
        sendGameMessage(this, JM_LOGIN, mAccount);
    }

    @Override
    public void logout() {
        mAccount = null;
        sendGameMessage(this, JM_LOGOUT, "");
    }

    @Override
    public void showGameBBS() {
        showMessage_Box("MMMY", "Game BBS");
    }

    @Override
    public void showUserCenter() {
        showMessage_Box("MMMY", "User center");
    }

    @Override
    public void recharge(int GoodsID, int Money, String GoodsName, String GameRole) {
        String order = genUUID();
        if (mAnswerPaid) {
            onRechargeSuccess(String.valueOf(Money));
        } else {
            onRechargeFail("unpaid");
        }
        sendGameMessage(this, JM_RECHARGE_RESULT, order + "/" + GoodsID + "/" + (mAnswerPaid ? 1 : 0));
    }
}
