/*
 * Passes the Urls list and starting Index from the action data to AppUtils.previewImages to show
 * an image preview on the current activity.
 */
package com.tordarex.muyi.webhandler;

import com.tordarex.muyi.util.AppUtils;

import java.util.List;

public class PreviewImageAction extends WebAction {

    public static final String MYPreviewImageActionKey = "PreviewImage";

    @Override
    public void handle() {
        List<String> urls = (List<String>) getData().get("Urls");
        Integer index = getData().getInteger("Index");
        AppUtils.previewImages(getTargetFragment().getActivity(), urls, index);
    }

}
