package com.tordarex.muyi.webhandler;

import com.tordarex.muyi.util.AppUtils;

/**
 * Sets the unread count (Num) of the bottom bar tab at Index.
 */
public class MessageNumAction extends WebAction {
    public static final String MYMessageNumActionKey = "MessageNum";

    @Override
    public void handle() {
        int index = getData().getIntValue("Index");
        int num = getData().getIntValue("Num");
        AppUtils.getMainFragment().setTabUnreadCount(index, num);
        evaluateCallbackSuccess();
    }
}
