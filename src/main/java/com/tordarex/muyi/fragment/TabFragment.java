package com.tordarex.muyi.fragment;

/**
 * The page of one bottom-bar tab.
 */
public class TabFragment extends WebFragment {

    public static TabFragment newInstance(String url) {
        return withUrl(new TabFragment(), url);
    }
}
