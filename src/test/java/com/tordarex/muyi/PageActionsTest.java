package com.tordarex.muyi;

import static com.tordarex.muyi.start.StartApp.hand;
import static com.tordarex.muyi.start.StartApp.launch;
import static com.tordarex.muyi.start.StartApp.sendToPage;
import static com.tordarex.muyi.start.StartApp.visiblePage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tordarex.muyi.activity.MainActivity;
import com.tordarex.muyi.fragment.MainFragment;
import com.tordarex.muyi.fragment.WebFragment;
import com.tordarex.muyi.start.StartApp;
import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.view.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Page and navigation actions, each handed to a page of the started app. */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {

    private static final File ROOT = new File("target/backend");

    private static String mynet(String action, String json, String callback) {
        return "mynet://" + action + "?Data=" + Uri.encode(json) + (callback == null ? "" : "&Callback=" + callback);
    }

    private static String send(String action, String json) throws Exception {
        return sendToPage(visiblePage(), mynet(action, json, "cb"));
    }

    private static void nav(String json) throws Exception {
        hand(visiblePage(), mynet("Nav", json, null));
    }

    private static String loaded(Fragment page) {
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    /** The URLs of the pages above MainFragment, bottom first. */
    private static List<String> pages() {
        // Keeps only WebFragments from MainFragment's fragment manager, in the order that manager
        // lists them. substring strips the server URL prefix, so every page counted must have
        // loaded a URL under that server.
        List<String> urls = new ArrayList<>();
        for (Fragment f : AppUtils.getMainFragment().getFragmentManager().getFragments()) {
            if (f instanceof WebFragment) {
                urls.add(loaded(f).substring(StartApp.server.url().length()));
            }
        }
        return urls;
    }

    private static ShadowActivity activity() {
        return shadowOf(AppUtils.getMainFragment().getActivity());
    }

    private static BottomBar bar() {
        return (BottomBar) AppUtils.getMainFragment().getView().findViewById(R.id.bottomBar);
    }

    private static TextView title(int tab) {
        // The title is the second child of the item's first child, so this follows the BottomBar
        // item layout exactly.
        return (TextView) ((ViewGroup) bar().getItem(tab).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void navPushesRedirectsLaunchesAndSwitchesTabs() throws Exception {
        launch(ROOT);
        MainFragment main = AppUtils.getMainFragment();
        // Push adds a page and Redirect replaces the top one. Launch leaves only its own page. Tab
        // clears every stacked page, selects the tab at Index and loads Url into it.
        nav("{\"Type\":\"Push\",\"Url\":\"/p1\"}");
        assertEquals(Arrays.asList("/p1"), pages());
        nav("{\"Type\":\"Redirect\",\"Url\":\"/p2\"}");
        assertEquals(Arrays.asList("/p2"), pages());
        nav("{\"Type\":\"Push\",\"Url\":\"/p3\"}");
        nav("{\"Type\":\"Launch\",\"Url\":\"/p4\"}");
        assertEquals(Arrays.asList("/p4"), pages());
        nav("{\"Type\":\"Tab\",\"Index\":1,\"Url\":\"/t\"}");
        assertEquals(Arrays.asList(), pages());
        assertEquals(main.fragments.get(1), visiblePage());
        assertEquals(StartApp.server.url() + "/t", loaded(main.fragments.get(1)));
        // With a Callback, a Tab switch evaluates the callback string unchanged on the newly shown
        // tab page, instead of wrapping a result in it.
        hand(visiblePage(), mynet("Nav", "{\"Type\":\"Tab\",\"Index\":2}", "refresh()"));
        assertEquals(main.fragments.get(2), visiblePage());
        assertEquals("refresh()", shadowOf((WebView) visiblePage().getView()).getLastEvaluatedJavascript());
    }

    @Test
    public void navBackPopsDeltaPagesAndDismissesAPresentedPageFirst() throws Exception {
        launch(ROOT);
        for (String p : new String[]{"/p1", "/p2", "/p3"}) {
            nav("{\"Type\":\"Push\",\"Url\":\"" + p + "\"}");
        }
        // Back with Delta 2 over p1, p2, p3 leaves p1.
        nav("{\"Type\":\"Back\",\"Delta\":2}");
        assertEquals(Arrays.asList("/p1"), pages());
        nav("{\"Type\":\"Present\",\"Url\":\"/m1\"}");
        nav("{\"Type\":\"Present\",\"Url\":\"/m2\"}");
        // m2 was presented from m1, so MainFragment's fragment manager lists only m1. Back with
        // Delta 5 then removes the presented pages and stops there, leaving p1.
        assertEquals(Arrays.asList("/p1", "/m1"), pages());
        nav("{\"Type\":\"Back\",\"Delta\":5}");
        assertEquals(Arrays.asList("/p1"), pages());
        nav("{\"Type\":\"Push\",\"Url\":\"/p2\"}");
        // Back without Delta pops one page. Delta 5 over two pages pops both and leaves none.
        nav("{\"Type\":\"Back\"}");
        assertEquals(Arrays.asList("/p1"), pages());
        nav("{\"Type\":\"Push\",\"Url\":\"/p2\"}");
        nav("{\"Type\":\"Back\",\"Delta\":5}");
        assertEquals(Arrays.asList(), pages());
    }

    @Test
    public void clipboardCopiesTheTextAndAnswersNoPageThatGaveNoCallback() throws Exception {
        launch(ROOT);
        WebFragment page = visiblePage();
        hand(page, mynet("Clipboard", "{\"Text\":\"copied\"}", null));
        ClipboardManager cm = (ClipboardManager) AppUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // No Callback was given, so the page never had JavaScript evaluated.
        assertNull(shadowOf((WebView) page.getView()).getLastEvaluatedJavascript());
    }

    @Test
    public void deviceAnswersTheDeviceFacts() throws Exception {
        launch(ROOT);
        // Platform is fixed to Android, Model and SystemVersion come from Build, and VersionCode
        // is 1.
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"Platform\":\"Android\",\"Model\":\"" + Build.MODEL
                + "\",\"SystemVersion\":\"" + Build.VERSION.RELEASE + "\",\"VersionCode\":1})", send("Device", "{}"));
    }

    @Test
    public void messageNumSetsTheUnreadCountOfTheTab() throws Exception {
        launch(ROOT);
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\"})", send("MessageNum", "{\"Index\":1,\"Num\":5}"));
        // Index 1 sets the count only on the second tab; the first tab stays at 0.
        assertEquals(5, bar().getItem(1).getUnreadCount());
        assertEquals(0, bar().getItem(0).getUnreadCount());
    }

    @Test
    public void openDocumentViewsTheUrlAndAnswersCannotOpenWhenNoAppCan() throws Exception {
        launch(ROOT);
        String doc = "{\"Url\":\"" + StartApp.server.url() + "/a.pdf\"}";
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\"})", send("OpenDocument", doc));
        Intent view = activity().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(StartApp.server.url() + "/a.pdf", view.getDataString());
        // checkActivities(true) makes starting an intent that nothing resolves fail. The second
        // OpenDocument therefore answers Code -1.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("cb({\"Code\":-1,\"Msg\":\"无法打开\"})", send("OpenDocument", doc));
    }

    @Test
    public void setTabRebuildsTheBarAtOnceAndKeepsItAfterARestart() throws Exception {
        launch(ROOT);
        // The answer is read from the WebView that sent SetTab, which is taken before the call.
        WebView sender = (WebView) visiblePage().getView();
        hand(visiblePage(), mynet("SetTab", "{\"Tab\":{\"TextColor\":\"#000000\",\"TextColorSelected\":\"#ff0000\","
                + "\"Items\":[{\"Title\":\"A\",\"Url\":\"/a\"},{\"Title\":\"B\",\"Url\":\"/b\"}]}}", "cb"));
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\"})", shadowOf(sender).getLastEvaluatedJavascript());
        // The same checks run twice: right after SetTab, and after the launch at the end of the
        // first pass. That second pass shows the tab JSON is kept across a restart.
        for (int run = 0; run < 2; run++) {
            assertEquals(2, bar().getItemCount());
            assertEquals("A", title(0).getText().toString());
            // The selected first tab uses TextColorSelected, and the others use TextColor.
            assertEquals(Color.parseColor("#ff0000"), title(0).getCurrentTextColor());
            assertEquals(Color.BLACK, title(1).getCurrentTextColor());
            assertEquals(StartApp.server.url() + "/b", loaded(AppUtils.getMainFragment().fragments.get(1)));
            launch(ROOT);
        }
    }

    @Test
    public void smsOpensTheComposerOrToastsWhenNoAppSends() throws Exception {
        launch(ROOT);
        String sms = "{\"Number\":\"10086\",\"Text\":\"hello\"}";
        // While nothing resolves smsto:, the action shows a toast. Once a ResolveInfo is
        // registered for ACTION_SENDTO on smsto:10086, the composer intent is started with the
        // text in its sms_body extra.
        send("Sms", sms);
        assertEquals("不支持发送短信", ShadowToast.getTextOfLatestToast());
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:10086"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "sms.app";
        app.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(sendTo, app);
        send("Sms", sms);
        Intent started = activity().getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals("smsto:10086", started.getDataString());
        assertEquals("hello", started.getStringExtra("sms_body"));
    }

    @Test
    public void telAsksForThePermissionThenDialsForPromptOneAndCallsOtherwise() throws Exception {
        launch(ROOT);
        // Without CALL_PHONE the action asks with request code 333.
        send("Tel", "{\"Number\":\"10086\",\"Prompt\":\"1\"}");
        ShadowActivity.PermissionsRequest request = activity().getLastRequestedPermission();
        assertEquals(333, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        activity().getNextStartedActivity(); // the permission request: no call before the grant
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, Prompt "1" opens the dialer with ACTION_DIAL and Prompt "0" places the
        // call with ACTION_CALL.
        send("Tel", "{\"Number\":\"10086\",\"Prompt\":\"1\"}");
        Intent dial = activity().getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        send("Tel", "{\"Number\":\"10086\",\"Prompt\":\"0\"}");
        assertEquals(Intent.ACTION_CALL, activity().getNextStartedActivity().getAction());
    }

    @Test
    public void openUrlGivenBeforeTheStartOpensAtTheStartAndAfterItAtOnce() throws Exception {
        launch(ROOT);
        String host = StartApp.server.url();
        // A second MainActivity is only created, not started. An openUrl made now must add no page
        // until start and resume have run. After that, a new openUrl stacks its page at once on
        // top of the earlier one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        AppUtils.getMainFragment().openUrl(host + "/early");
        StartApp.idle(2);
        assertEquals(Arrays.asList(), pages());
        controller.start().resume().visible();
        StartApp.idle(20);
        assertEquals(Arrays.asList("/early"), pages());
        AppUtils.getMainFragment().openUrl(host + "/late");
        StartApp.idle(20);
        assertEquals(Arrays.asList("/early", "/late"), pages());
    }
}
