/*
 * Stores the Tab JSON string in shared preferences under "Tab", broadcasts it locally on
 * "com.tordarex.load.tab" so the tab bar reloads, then reports success.
 */
package com.tordarex.muyi.webhandler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.SharedPreferencesUtils;

public class SetTabAction extends WebAction {
    public static final String MYSetTabActionKey = "SetTab";

    @Override
    public void handle() {
        String jsonString = getData().getString("Tab");
        SharedPreferencesUtils.putString("Tab", jsonString);
        // 发送刷新消息 重新加载Tabbar
        Intent intent = new Intent("com.tordarex.load.tab");
        // The standard ACTION_ATTACH_DATA constant serves only as the extra's key name.
        intent.putExtra(Intent.ACTION_ATTACH_DATA, jsonString);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
        evaluateCallbackSuccess();
    }
}
