/*
 * Routes navigation requests from web pages by the "Type" field: Push, Present, Back, Tab,
 * Redirect or Launch, and does nothing for any other value. Every target URL is passed through
 * URLPath.getURLPath before use. Most steps go through the fragment returned by
 * AppUtils.getMainFragment(). Its presentFragment field decides whether Back and Tab dismiss a
 * modal page instead of popping the stack.
 */
package com.tordarex.muyi.webhandler;

import com.tordarex.muyi.fragment.MainFragment;
import com.tordarex.muyi.fragment.TabFragment;
import com.tordarex.muyi.fragment.WebFragment;
import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.URLPath;

import me.yokeyword.fragmentation.SupportFragment;

public class NavigationAction extends WebAction {

    public static final String MYNavActionKey = "Nav";

    @Override
    public void handle() {
        String mode = getData().getString("Type");
        String url = getData().getString("Url");
        if (mode.equals("Push")) {
            // Push adds a new web page on top of the main fragment's stack, so it can be swiped
            // back.
            SupportFragment fragment = WebFragment.newInstance(URLPath.getURLPath(url));
            AppUtils.getMainFragment().start(fragment);
        } else if (mode.equals("Present")) {
            WebFragment fragment = WebFragment.newInstance(URLPath.getURLPath(url));
            // modal方式不允许手势滑动退出
            fragment.setSwipeBackEnable(false);
            AppUtils.getMainFragment().presentFragment(fragment);
        } else if (mode.equals("Back")) {
            // Delta is optional; when it is absent it stays 0 and is treated the same as 1.
            int delta = 0;
            if (getData().get("Delta") != null) {
                delta = getData().getInteger("Delta");
            }
            // While a modal page is shown, Back only dismisses it and ignores Delta.
            if (AppUtils.getMainFragment().presentFragment != null) {
                AppUtils.getMainFragment().dismissFragment(null);
            } else {
                // The first two fragments in the manager are kept. Popping Delta pages directly is
                // allowed only when more than two would remain. Otherwise the stack returns to
                // MainFragment.
                int backCount = 2;
                int count = AppUtils.getMainFragment().getFragmentManager().getFragments().size();
                if (delta <= 1) {
                    // 当前stack count -1
                    getTargetFragment().pop();
                } else if ((count - backCount) > delta) {
                    // With count 6 and delta 3, the test 6 - 2 > 3 holds, so i runs 6, 5, 4 and
                    // pops the fragments at indexes 5, 4 and 3. With count 5 and delta 3, the test
                    // 3 > 3 fails and popTo is used instead.
                    for (int i = count; i > count - delta; i--) {
                        SupportFragment back = (SupportFragment) AppUtils.getMainFragment().getFragmentManager().getFragments().get(i - 1);
                        back.pop();
                    }
                } else {
                    // The false flag keeps MainFragment itself on the stack.
                    AppUtils.getMainFragment().popTo(MainFragment.class, false);
                }
            }
        } else if (mode.equals("Tab")) {
            int index = getData().getInteger("Index");
            // 部分跳转不需要出栈
            if (AppUtils.getMainFragment().presentFragment != null) {
                AppUtils.getMainFragment().dismissFragment(null);
            } else {
                // Pops every page above MainFragment before the tab switch; the runnable does
                // nothing.
                getTargetFragment().popTo(MainFragment.class, false, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            // The callback goes to switchTabbar, so the page's response is sent from there.
            AppUtils.getMainFragment().switchTabbar(index, URLPath.getURLPath(url), getCallback());
        } else if (mode.equals("Redirect")) {
            // Redirect reloads the URL in the current fragment; a fragment that is neither a
            // TabFragment nor a WebFragment is left unchanged.
            if (getTargetFragment() instanceof TabFragment) {
                ((TabFragment) getTargetFragment()).loadUrl(URLPath.getURLPath(url));
            } else if (getTargetFragment() instanceof WebFragment){
                ((WebFragment) getTargetFragment()).loadUrl(URLPath.getURLPath(url));
            }
        } else if (mode.equals("Launch")) {
            SupportFragment fragment = WebFragment.newInstance(URLPath.getURLPath(url));
            // Starts the new page and pops down to MainFragment, including it because the flag is
            // true.
            getTargetFragment().startWithPopTo(fragment, MainFragment.class, true);
        }
    }
}
