/*
 * Opens the URL from the action data with an ACTION_VIEW intent, so the system picks a handling
 * app, and reports success or code -1 to the page callback.
 */
package com.tordarex.muyi.webhandler;

import android.content.Intent;
import android.net.Uri;

import com.tordarex.muyi.model.Resp;

public class OpenDocumentAction extends WebAction {
    public static final String MYOpenDocumentActionKey = "OpenDocument";

    @Override
    public void handle() {
        String type = getData().getString("Type");
        String fileUrl = getData().getString("Url");
        // Any exception, such as no activity handling the URI, is reported as the -1 failure.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(fileUrl));
            getTargetFragment().getActivity().startActivity(intent);
            // 完成回调
            evaluateCallbackSuccess();
        } catch (Exception e) {
            Resp resp = new Resp();
            resp.setCode(-1);
            // TODO: 暂无法打开错误信息优化
            resp.setMsg("无法打开");
            evaluateCallbackWithResp(resp);
        }
    }
}
