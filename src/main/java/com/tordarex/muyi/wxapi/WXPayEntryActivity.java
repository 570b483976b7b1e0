/*
 * Reuses WXEntryActivity's intent handling but replaces onResp, so only pay responses are
 * broadcast, under com.tordarex.pay, with a PayState code in place of ErrCode and ErrStr.
 */
package com.tordarex.muyi.wxapi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tordarex.muyi.util.AppUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Called back by WeChat after a payment (handled as WXEntryActivity does); broadcasts PayState
 * (1 paid, 3 cancelled, 2 otherwise).
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        // Responses that are not payments are dropped here, including mini program and share
        // answers.
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }
        int payState;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            payState = 1;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            payState = 3;
        } else {
            // Every other error code, for example ERR_COMM, maps to 2.
            payState = 2;
        }
        Intent intent = new Intent("com.tordarex.pay");
        intent.putExtra("PayState", payState);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }
}
