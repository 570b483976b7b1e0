/*
 * Opens a mini program from a web request and reports the outcome back to the page. The action
 * data supplies MiniprogramType, Path and UserName, and handle builds a WXLaunchMiniProgram.Req
 * from them and sends it through AppUtils.WXAPI. The outcome comes back later as a local broadcast
 * on "com.tordarex.wx.miniprogram". An anonymous receiver turns that broadcast into a Resp for the
 * page callback and then unregisters itself. The receiver is kept in a static field shared by all
 * instances, so each new launch first unregisters the receiver left by the previous one.
 */
package com.tordarex.muyi.webhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.AppUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

public class NavMiniProgramAction extends WebAction {
    public static final String MYNavMiniProgramActionKey = "NavigateToMiniProgram";
    // The receiver of the launch that waits for its answer. A new launch replaces it.
    private static BroadcastReceiver launchReceiver;

    @Override
    public void handle() {
        // 调用微信小程序api
        int miniProgramType = getData().getInteger("MiniprogramType");
        String path = getData().getString("Path");
        String username = getData().getString("UserName");
        WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
        launchMiniProgramReq.miniprogramType = miniProgramType;// 可选打开 开发版，体验版和正式版
        launchMiniProgramReq.userName = username;  // 小程序原始id
        launchMiniProgramReq.path = path;            //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        // The launch result is not returned by this call; it is handled by the receiver registered
        // below.
        AppUtils.WXAPI.sendReq(launchMiniProgramReq);

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getTargetFragment().getActivity());
        // Dropping the earlier receiver leaves only one listener, so an older action's callback
        // does not also receive this launch's answer.
        if (launchReceiver != null) {
            localBroadcastManager.unregisterReceiver(launchReceiver);
        }
        localBroadcastManager.registerReceiver(launchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without ErrCode counts as 0, which is success with a fixed message;
                // any other code, for example -2, takes its message from ErrStr.
                int code = intent.getIntExtra("ErrCode", 0);
                String msg = code == 0 ? "处理成功" : intent.getStringExtra("ErrStr");
                String extMsg = intent.getStringExtra("ExtMsg");
                Resp resp = new Resp();
                resp.setCode(code);
                resp.setMsg(msg);
                resp.put("ExtMsg", extMsg);
                evaluateCallbackWithResp(resp);

                // 监听到消息后需取消监听,请放在回调结论之后
                localBroadcastManager.unregisterReceiver(this);
            }
        }, new IntentFilter("com.tordarex.wx.miniprogram"));
    }
}
