/*
 * Opens the device's SMS composer addressed to Number with Text filled in, or shows a toast when
 * no installed app handles smsto: links.
 */
package com.tordarex.muyi.webhandler;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.tordarex.muyi.util.ToastUtils;

import java.util.List;

public class SmsAction extends WebAction {
    public static final String MYSmsActionKey = "Sms";

    @Override
    public void handle() {
        String number = getData().getString("Number");
        String text = getData().getString("Text");
        // Number is appended as-is, so a null Number gives "smsto:null".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+number));
        intent.putExtra("sms_body", text);
        // Resolving the intent first avoids ActivityNotFoundException on devices with no messaging
        // app.
        List<ResolveInfo> activities = getTargetFragment().getActivity().getPackageManager().queryIntentActivities(intent, 0);
        if (activities != null && !activities.isEmpty()) {
            getTargetFragment().getActivity().startActivity(intent);
        }
        else {
            ToastUtils.show(getTargetFragment().getActivity(), "不支持发送短信");
        }
    }
}
