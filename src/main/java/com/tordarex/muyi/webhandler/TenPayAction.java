/*
 * Starts a payment through the WeChat SDK using the page's order fields and reports the outcome
 * back to the page. handle fills a PayReq, sends it through AppUtils.WXAPI and logs whether
 * sending worked. It then registers a local broadcast receiver that turns the PayState extra into
 * a response for evaluateCallbackWithResp.
 */
package com.tordarex.muyi.webhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.AppUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class TenPayAction extends WebAction {
    public static final String MYTenPayActionKey = "TenPay";
    private static final String TAG = TenPayAction.class.getSimpleName();
    // The receiver of the pay that waits for its answer. A new pay replaces it, so an answer
    // reaches only the pay asked last.
    private static BroadcastReceiver payReceiver;

    @Override
    public void handle() {
        PayReq request = new PayReq();
        request.appId = getData().getString("AppId");
        request.partnerId = getData().getString("PartnerId");
        request.prepayId= getData().getString("PrepayId");
        request.packageValue = getData().getString("Package");
        request.nonceStr= getData().getString("NonceStr");
        request.timeStamp= getData().getString("TimeStamp");
        request.sign= getData().getString("Sign");

        // The receiver below is registered even when sendReq returns false, so the page gets an
        // answer only if a broadcast arrives.
        boolean sendState = AppUtils.WXAPI.sendReq(request);
        Log.i(TAG, "TenPay WXAPI-sendReq:" + sendState);

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getTargetFragment().getActivity());
        // The first broadcast on "com.tordarex.pay" answers the page and then unregisters the
        // receiver.
        if (payReceiver != null) {
            // Any receiver left from an earlier pay is removed first, so at most one is registered
            // at a time.
            localBroadcastManager.unregisterReceiver(payReceiver);
        }
        localBroadcastManager.registerReceiver(
                payReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Every answer is built as a success response, and the outcome travels in
                        // PayState, which defaults to 0 when the extra is missing.
                        Resp resp = Resp.success();
                        resp.put("PayState", intent.getIntExtra("PayState", 0));
                        evaluateCallbackWithResp(resp);

                        localBroadcastManager.unregisterReceiver(this);
                    }
                },
                new IntentFilter("com.tordarex.pay"));
    }
}
