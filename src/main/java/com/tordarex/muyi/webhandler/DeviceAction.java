/*
 * Answers a page's Device request with a success Resp extended by the platform, the device model,
 * the OS release and the app's version code, sent back through the page callback.
 */
package com.tordarex.muyi.webhandler;

import android.os.Build;

import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.AppUtils;

/**
 * Answers the device's facts: Platform, Model, SystemVersion and the app's VersionCode.
 */
public class DeviceAction extends WebAction {
    public static final String MYDeviceActionKey = "Device";

    @Override
    public void handle() {
        Resp resp = Resp.success();
        resp.put("Platform", "Android");
        resp.put("Model", Build.MODEL);
        resp.put("SystemVersion", Build.VERSION.RELEASE);
        resp.put("VersionCode", AppUtils.getVersionCode());
        evaluateCallbackWithResp(resp);
    }
}
