/*
 * Shares a link from the page in one of two ways, chosen by Type. "Open" shows the ShareSDK
 * one-key panel with the title, description, thumbnail and URL. It then waits on a local broadcast
 * to send a result code and message back to the page through evaluateCallbackWithResp. Any other
 * Type, including null, sends a plain-text ACTION_SEND through the system chooser, and no result
 * goes back to the page.
 */
package com.tordarex.muyi.webhandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.favorite.WechatFavorite;

import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.URLPath;

public class ShareLinkAction extends WebAction {
    public static final String MYShareLinkActionKey = "ShareLink";
    // The receiver of the share that waits for WeChat's answer. A new share replaces it, so an
    // answer reaches only the share asked last.
    private static BroadcastReceiver shareReceiver;

    @Override
    public void handle() {
        final String type = getData().getString("Type");
        String title = getData().getString("Title");
        String desc = getData().getString("Desc");
        String url = getData().getString("Url");
        String thumb = getData().getString("Thumb");
        thumb = URLPath.getURLPath(thumb);

        // The comparison is case-sensitive, so "open" takes the plain-text path.
        if ("Open".equals(type)) {
            OnekeyShare oks = new OnekeyShare();
            // 关闭sso授权
            oks.disableSSOWhenAuthorize();

            // 隐藏平台
            oks.addHiddenPlatform(WechatFavorite.NAME);

            // title标题
            oks.setTitle(title);
            // titleUrl是标题的网络链接
            oks.setTitleUrl(url);
            // text是分享文本
            oks.setText(desc);
            oks.setImageUrl(thumb);
            oks.setUrl(url);

            // 启动分享GUI
            oks.show(getTargetFragment().getContext());

            // The receiver is registered after the panel opens, in place of one still waiting. It
            // answers the page once per broadcast on "com.tordarex.share.wechat", then unregisters
            // itself.
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getTargetFragment().getActivity());
            if (shareReceiver != null) {
                localBroadcastManager.unregisterReceiver(shareReceiver);
            }
            localBroadcastManager.registerReceiver(
                    shareReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // A missing ErrCode counts as 0, which is reported as success with a
                            // fixed message. Any other code passes ErrStr through, which may be
                            // null.
                            int code = intent.getIntExtra("ErrCode", 0);
                            String msg = code == 0 ? "处理成功" : intent.getStringExtra("ErrStr");

                            Resp resp = new Resp();
                            resp.setCode(code);
                            resp.setMsg(msg);
                            evaluateCallbackWithResp(resp);

                            // Unregistering from inside onReceive ends the wait after one answer.
                            // The static field still points at this receiver, and unregistering it
                            // again on the next share does nothing.
                            localBroadcastManager.unregisterReceiver(this);
                        }
                    },
                    new IntentFilter("com.tordarex.share.wechat"));
        }
        else {
            // 自定义分享场景分享
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
            share_intent.setType("text/plain");  //设置分享内容的类型
            share_intent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Desc is parsed as HTML so that tags are dropped, and the URL follows on a new line
            // after a fixed label. For example, Desc "<b>Sale</b>" gives "Sale" and then the label
            // and URL.
            share_intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n链接：%s", Html.fromHtml(desc), url));
            //创建分享的Dialog并设置标题
            share_intent = Intent.createChooser(share_intent, "分享");
            getTargetFragment().getActivity().startActivity(share_intent);
        }
    }
}
