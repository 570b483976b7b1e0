/*
 * Shares a mini program card to a chat session through the WeChat SDK. The thumbnail is loaded
 * first with Glide. Only once it is ready is the message built from the page's title, description,
 * URL, path, user name and type, then sent through AppUtils.WXAPI. The loading dialog covers the
 * thumbnail load.
 */
package com.tordarex.muyi.webhandler;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.DialogUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

public class ShareMiniProgramAction extends WebAction {
    public static final String MYShareMiniProgramActionKey = "ShareMiniProgram";

    @Override
    public void handle() {
        final int miniProgramType = getData().getInteger("MiniprogramType");
        final String title = getData().getString("Title");
        final String thumb = getData().getString("Thumb");
        final String desc = getData().getString("Desc");
        final String webpageUrl = getData().getString("WebpageUrl");
        final String path = getData().getString("Path");
        final String username = getData().getString("UserName");

        DialogUtils.showLoading(getTargetFragment().getActivity());
        // The card is sent only if the thumbnail loads. On failure nothing is shared, and the page
        // gets no answer.
        Glide.with(getTargetFragment()).asBitmap().load(thumb).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                WXMiniProgramObject miniProgram = new WXMiniProgramObject();
                miniProgram.webpageUrl = webpageUrl;
                miniProgram.userName = username;     // 小程序原始id
                miniProgram.path = path;            //小程序页面路径；
                miniProgram.miniprogramType = miniProgramType;// 正式版:0，测试版:1，体验版:2
                WXMediaMessage msg = new WXMediaMessage(miniProgram);
                msg.title = title;
                msg.description = desc;
                msg.setThumbImage(bitmap);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "miniProgram";
                req.message = msg;
                // WXSceneSession sends the card to a chat session rather than to other scenes.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                // The result of sendReq is not checked, and the loading dialog is hidden either
                // way.
                AppUtils.WXAPI.sendReq(req);

                DialogUtils.hideLoading();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                DialogUtils.showMessage(getTargetFragment().getActivity(), "图片加载失败", 1500);
            }
        });

    }
}
