/*
 * Routes URLs of one custom scheme to action classes keyed by the URL host. A process-wide
 * singleton is created lazily with the default scheme and a fixed set of actions. handleURL builds
 * a new action for each URL, fills it with the Data JSON and Callback query parameters, and runs
 * it. Actions that do not complete on their own are kept in a per-sender list, but only once that
 * sender has been registered through addDelegate. The host's activity-result and permission-result
 * callbacks are then forwarded to them until each reports completion through onActionCompleted.
 */
package com.tordarex.muyi.webhandler;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

public class WebHandler implements WebAction.WebActionCallback {

    private static final String TAG = WebHandler.class.getSimpleName();
    /**
     * Volatile is needed for the double-checked locking in handler(), so another thread never sees
     * a reference to a partly constructed instance.
     */
    private static volatile WebHandler mHandler = null;

    public final static String MYWebScheme = "mynet";

    private String handlerScheme;
    private Map<String, Object> handlers;
    /**
     * Keys are senders added through addDelegate and values are their lists of pending actions;
     * the Object value type is why reads cast to List<WebAction>.
     */
    private Map<Object, Object> delegates;

    public static WebHandler handler() {

        if (mHandler == null) {
            synchronized (WebHandler.class) {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (mHandler == null) {
                    mHandler = new WebHandler();
                }
            }
        }

        return mHandler;
    }

    public WebHandler() {

        // Runs the scheme constructor first so both maps exist before the registrations below fill
        // them.
        this(MYWebScheme);

        registerHandler("Nav", NavigationAction.class);
        registerHandler("Clipboard", ClipboardAction.class);
        registerHandler("Device", DeviceAction.class);
        registerHandler("MessageNum", MessageNumAction.class);
        registerHandler("OpenDocument", OpenDocumentAction.class);
        registerHandler("PreviewImage", PreviewImageAction.class);
        registerHandler("SetTab", SetTabAction.class);
        registerHandler("Sms", SmsAction.class);
        registerHandler("Tel", TelAction.class);
        registerHandler("SaveToAlbum", SaveToAlbumAction.class);
        registerHandler("ChooseImage", ChooseImageAction.class);
        registerHandler("ShareLink", ShareLinkAction.class);
        registerHandler("ShareImage", ShareImageAction.class);
        registerHandler("ShareMiniProgram", ShareMiniProgramAction.class);
        registerHandler("Upload", UploadAction.class);
        registerHandler("AliPay", AliPayAction.class);
        registerHandler("TenPay", TenPayAction.class);
        registerHandler("NavigateToMiniProgram", NavMiniProgramAction.class);
        registerHandler("ScanCode", ScanCodeAction.class);
    }

    public WebHandler(String handlerScheme) {

        this.handlerScheme = handlerScheme;

        handlers = new HashMap<>();
        delegates = new HashMap<>();
    }

    public boolean canHandleURL(Uri url) {

        return url != null && url.getScheme().equalsIgnoreCase(handlerScheme);
    }

    public boolean handleURL(Uri url) {

        return handleURL(url, null, null, null);
    }

    /**
     * Each URL gets a fresh action instance, so action classes need an accessible no-arg
     * constructor. Returns false if the host names no registered action, instantiation fails or
     * Data is no JSON object.
     */
    public boolean handleURL(Uri url, SupportFragment targetFragment, WebView targetWebView, Object sender) {

        String action = url.getHost();
        Class handlerClass = (Class) handlers.get(action);
        if (handlerClass != null) {
            String data = url.getQueryParameter("Data");
            String callback = url.getQueryParameter("Callback");

            WebAction handler = null;
            try {
                handler = (WebAction) handlerClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            if (handler != null) {
                handler.setDelegate(this);
                handler.setSender(sender);
                handler.setTargetFragment(targetFragment);
                handler.setTargetWebView(targetWebView);
                // Data is JSON text taken from the query string; Callback is passed through
                // unparsed. Data that is no JSON object rejects the URL.
                try {
                    handler.setData(JSONObject.parseObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                handler.setCallback(callback);

                // Tracking happens before handle() so that an action finishing synchronously
                // inside handle() can already remove itself through onActionCompleted.
                if (sender != null && !handler.isAutomaticCompletion()) {
                    addDelegateAction(handler);
                }
                handler.handle();

                return true;
            }
        }

        return false;
    }

    public void addDelegate(Object delegate) {

        // The guard keeps a repeated call from replacing an existing pending list with an empty
        // one.
        if (!delegates.containsKey(delegate)) {
            delegates.put(delegate, new ArrayList<WebAction>());
        }
    }

    public void removeDelegate(Object delegate) {

        // Dropping the sender also drops its pending actions, so they receive no further results.
        if (delegates.containsKey(delegate)) {
            delegates.remove(delegate);
        }
    }

    private void addDelegateAction(WebAction action) {

        // Actions whose sender was never passed to addDelegate are not tracked, and the contains
        // check keeps one action from being listed twice.
        List<WebAction> webActions = (List<WebAction>) delegates.get(action.getSender());
        if (webActions != null && !webActions.contains(action)) {
            webActions.add(action);
        }
    }

    private void removeDelegateAction(WebAction action) {

        List<WebAction> webActions = (List<WebAction>) delegates.get(action.getSender());
        if (webActions != null && webActions.contains(action)) {
            webActions.remove(action);
        }
    }

    /**
     * A later registration under the same name replaces the earlier class.
     */
    public void registerHandler(String action, Class handler) {

        handlers.put(action, handler);
    }

    @Override
    public void onActionCompleted(WebAction webAction) {

        // Reached through the delegate that handleURL set on the action.
        removeDelegateAction(webAction);
    }

    public void onActivityResult(Object activity, int requestCode, int resultCode, Intent data) {

        List<WebAction> registered = (List<WebAction>) delegates.get(activity);
        // Iterates over a copy so an action that completes during its callback can remove itself
        // from the live list without breaking the loop.
        List<WebAction> webActions = registered != null ? new ArrayList<>(registered) : null;
        if (webActions != null && webActions.size() > 0) {
            for (WebAction action : webActions) {
                action.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onRequestPermissionsResult(Object target, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        List<WebAction> registered = (List<WebAction>) delegates.get(target);
        // Dispatch does not filter by requestCode, so every pending action of the target receives
        // every result.
        List<WebAction> webActions = registered != null ? new ArrayList<>(registered) : null;
        if (webActions != null && webActions.size() > 0) {
            for (WebAction action : webActions) {
                action.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
