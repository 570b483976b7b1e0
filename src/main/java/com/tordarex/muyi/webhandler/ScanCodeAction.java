/*
 * Opens ScanActivity for a result with request code 501 and returns the scanned text to the page.
 * Because isAutomaticCompletion returns false, the action stays open after handle. It ends only in
 * onActivityResult, which clears the fragment reference stored on the main fragment, sends the
 * Result extra as a success response when data is present, and then calls actionCompleted.
 */
package com.tordarex.muyi.webhandler;

import android.app.Activity;
import android.content.Intent;

import com.tordarex.muyi.activity.ScanActivity;
import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.AppUtils;

public class ScanCodeAction extends WebAction {
    public static final String MYScanCodeActionKey = "ScanCode";

    private static final int REQUEST_CODE_SCANCODE = 501;

    @Override
    public void handle() {

        // The reference stays set on the main fragment until onActivityResult clears it.
        AppUtils.getMainFragment().targetFragment = getTargetFragment();

        // 跳转到扫码界面扫码
        Activity activity = getTargetFragment().getActivity();
        Intent intent = new Intent(activity, ScanActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_SCANCODE);
    }
    @Override
    public boolean isAutomaticCompletion() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled scan (no data) ends the action too, without a callback.
        AppUtils.getMainFragment().targetFragment = null;
        if (data != null) {
            // The scanned text comes from the returned intent's "Result" extra.
            Resp resp = Resp.success();
            resp.put("Result", data.getStringExtra("Result"));
            this.evaluateCallbackWithResp(resp);
        }
        this.actionCompleted();
    }
}
