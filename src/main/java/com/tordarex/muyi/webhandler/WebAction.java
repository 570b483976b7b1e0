/*
 * Base class for actions that a web page triggers. It holds the request data, the name of the
 * page's JavaScript callback and the WebView to answer in, and it provides empty hooks for
 * handling, activity results and permission results that subclasses override. Results go back by
 * building a call such as callbackName({...}) from a Resp and evaluating it in the WebView.
 * actionCompleted tells the delegate that the action is finished.
 */
package com.tordarex.muyi.webhandler;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.StringUtils;

import java.lang.ref.WeakReference;

import me.yokeyword.fragmentation.SupportFragment;

public class WebAction {
    private static final String TAG = WebAction.class.getSimpleName();

    /**
     * The delegate and the sender are held weakly, so this action does not keep them alive. Their
     * getters return null once they have been collected.
     */
    private WeakReference<WebActionCallback> delegate;
    private WeakReference<Object> sender;
    private JSONObject data;
    private String callback;
    private SupportFragment targetFragment;
    private WebView targetWebView;

    public WebActionCallback getDelegate() {
        return this.delegate != null ? this.delegate.get() : null;
    }

    public void setDelegate(WebActionCallback newItem) {
        if (newItem != null) {
            this.delegate = new WeakReference<>(newItem);
        } else {
            this.delegate = null;
        }
    }

    public Object getSender() {
        return this.sender != null ? this.sender.get() : null;
    }

    /**
     * A null argument leaves the previous sender in place, whereas setDelegate clears the
     * delegate.
     */
    public void setSender(Object newItem) {
        if (newItem != null) {
            this.sender = new WeakReference<Object>(newItem);
        }
    }

    public JSONObject getData() {
        return this.data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getCallback() {
        return this.callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public SupportFragment getTargetFragment() {
        return this.targetFragment;
    }

    public void setTargetFragment(SupportFragment fragment) {
        this.targetFragment = fragment;
    }

    public WebView getTargetWebView() {
        return this.targetWebView;
    }

    public void setTargetWebView(WebView webView) {
        this.targetWebView = webView;
    }

    public void handle() {

    }

    /**
     * Does nothing when no delegate is set or the delegate has been collected.
     */
    public void actionCompleted() {
        if (this.getDelegate() != null) {
            this.getDelegate().onActionCompleted(this);
        }
    }

    /**
     * Returns true here; UploadAction overrides it to return false and calls actionCompleted
     * itself.
     */
    public boolean isAutomaticCompletion() {
        return true;
    }

    public void evaluateCallback() {
        this.evaluateCallbackWithResp(null);
    }

    public void evaluateCallbackSuccess() {
        this.evaluateCallbackWithResp(Resp.success());
    }

    public void evaluateCallbackWithResp(Resp resp) {
        // Nothing is sent when no callback name was given. A null Resp calls the function with no
        // argument.
        if (!StringUtils.isEmpty(this.callback)) {
            String parameter = null;
            if (resp != null) {
                parameter = JSONObject.toJSONString(resp);
            }
            this.evaluateFunction(this.callback, parameter);
        }
    }

    public void evaluateFunction(String name) {
        this.evaluateFunction(name, null);
    }

    public void evaluateFunction(String name, String parameter) {
        // For example, name onUpload with parameter {"a":1} gives onUpload({"a":1}), and an empty
        // parameter gives onUpload().
        String javascriptString = String.format("%s(%s)", name, StringUtils.isEmpty(parameter) ? "" : parameter);
        this.evaluateJavaScript(javascriptString);
    }

    public void evaluateJavaScript(String javascriptString) {
        // Without a WebView, the call is dropped.
        if (this.targetWebView != null) {
            // evaluateJavascript exists from KitKat on; older versions run the same code through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.targetWebView.evaluateJavascript(javascriptString, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.i(TAG, "evaluateJavascript receive:" + value);
                    }
                });
            } else {
                this.targetWebView.loadUrl("javascript:" + javascriptString);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    public interface WebActionCallback {
        void onActionCompleted(WebAction action);
    }
}
