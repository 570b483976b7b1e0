/*
 * Places a call to Number through AppUtils.callPhone, passing Prompt along. On Android 6.0 and
 * above, it first makes sure the call permission is held.
 */
package com.tordarex.muyi.webhandler;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tordarex.muyi.util.AppUtils;

public class TelAction extends WebAction {
    public static final String MYTelActionKey = "Tel";

    @Override
    public void handle() {
        String number = getData().getString("Number");
        String prompt = getData().getString("Prompt");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getTargetFragment().getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Without the grant, the current fragment is stored on the main fragment before
                // the request, and no call is placed in this method. Dialing after the user
                // answers is left to whatever handles the permission result.
                AppUtils.getMainFragment().targetFragment = getTargetFragment();
                ActivityCompat.requestPermissions(getTargetFragment().getActivity(), new String[]{Manifest.permission.CALL_PHONE}, 333);
            } else {
                AppUtils.callPhone(getTargetFragment().getActivity(), number, prompt);
            }
        }
        else {
            AppUtils.callPhone(getTargetFragment().getActivity(), number, prompt);
        }
    }
}
