/*
 * Copies the request's Text value to the system clipboard as plain text labelled "text". It then
 * replies with success only when the page supplied a callback name, so a request without one gets
 * no reply.
 */
package com.tordarex.muyi.webhandler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.tordarex.muyi.util.StringUtils;

public class ClipboardAction extends WebAction {

    public static final String MYClipboardActionKey = "Clipboard";

    @Override
    public void handle() {

        String text = getData().getString("Text");

        ClipData clip = ClipData.newPlainText("text", text);

        ClipboardManager cm = (ClipboardManager) getTargetFragment().getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        cm.setPrimaryClip(clip);

        if (StringUtils.isNotEmpty(getCallback())) {
            evaluateCallbackSuccess();
        }

    }
}
