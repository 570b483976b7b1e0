/*
 * Hosts a page in a WebView with JavaScript and DOM storage enabled, built in onCreateView from
 * the url argument. Every navigation passes through handleURL: URLs that WebHandler can handle are
 * consumed and passed to it together with this fragment and its WebView, and any other URL loads
 * normally. The fragment is a WebHandler delegate from onCreateView until onDestroyView, and it
 * passes activity and permission results to WebHandler.
 */
package com.tordarex.muyi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordarex.muyi.webhandler.WebHandler;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

/**
 * A page: a WebView that loads the given url. mynet URLs are handed to WebHandler with this
 * fragment as target and sender; other URLs load as pages. TabFragment is the same page inside a
 * tab.
 */
public class WebFragment extends SwipeBackFragment {

    private static final String ARG_URL = "url";

    private WebView mWebView;

    public static WebFragment newInstance(String url) {
        return withUrl(new WebFragment(), url);
    }

    /**
     * Generic so that TabFragment.newInstance gets a TabFragment back; keeping the url in the
     * arguments lets a recreated fragment load it again.
     */
    static <T extends WebFragment> T withUrl(T fragment, String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            // Both overloads are overridden: older platforms call the String form and newer ones
            // the WebResourceRequest form.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleURL(view, Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleURL(view, request.getUrl());
            }
        });
        WebHandler.handler().addDelegate(this);
        mWebView.loadUrl(getArguments().getString(ARG_URL));
        return mWebView;
    }

    private boolean handleURL(WebView view, Uri uri) {
        if (WebHandler.handler().canHandleURL(uri)) {
            WebHandler.handler().handleURL(uri, this, view, this);
            // Returning true stops the WebView from loading the URL itself.
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Pairs with addDelegate in onCreateView, so each created view is registered exactly once.
        WebHandler.handler().removeDelegate(this);
        mWebView.destroy();
        super.onDestroyView();
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void reload() {
        mWebView.reload();
    }

    public void evaluateJavascript(String script) {
        mWebView.evaluateJavascript(script, null);
    }

    /**
     * super is not called; the result goes only to WebHandler, with this page as the target.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WebHandler.handler().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        WebHandler.handler().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
