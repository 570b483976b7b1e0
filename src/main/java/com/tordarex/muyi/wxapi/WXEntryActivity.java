/*
 * Each incoming WeChat intent, whether on create or when the activity is reused, goes to the
 * shared WXAPI with this activity as the handler, and the activity then finishes at once. onResp
 * picks a broadcast action by response type, adds ErrCode and ErrStr, and sends it through the
 * local broadcast manager of the app context, so only receivers inside this app hear it.
 */
package com.tordarex.muyi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tordarex.muyi.util.AppUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Called back by WeChat; turns its answer to a mini program launch or a share into a local
 * broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.WXAPI.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent hands WXAPI the new intent and not the one the
        // activity was created with.
        setIntent(intent);
        AppUtils.WXAPI.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent;
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            intent = new Intent("com.tordarex.wx.miniprogram");
            // Only the mini program response carries extMsg, which is why the cast is made in this
            // branch.
            intent.putExtra("ExtMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
        } else if (resp instanceof SendMessageToWX.Resp) {
            intent = new Intent("com.tordarex.share.wechat");
        } else {
            // Any other response type sends no broadcast.
            return;
        }
        intent.putExtra("ErrCode", resp.errCode);
        intent.putExtra("ErrStr", resp.errStr);
        LocalBroadcastManager.getInstance(AppUtils.getContext()).sendBroadcast(intent);
    }
}
