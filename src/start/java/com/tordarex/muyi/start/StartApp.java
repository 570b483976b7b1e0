package com.tordarex.muyi.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.tordarex.muyi.activity.MainActivity;
import com.tordarex.muyi.backend.BackendServer;
import com.tordarex.muyi.fragment.MainFragment;
import com.tordarex.muyi.fragment.TabFragment;
import com.tordarex.muyi.fragment.WebFragment;
import com.tordarex.muyi.model.Tab;
import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start on this machine: Robolectric is the Android host. It starts the backend
 * stand-in, points the "Host" setting at it, launches MainActivity as Android would, prints each
 * tab and the URL its web view loaded, plays the page by handing each mynet URL of the system
 * property "start.urls" (separated by spaces) to the visible page's own web view client, prints
 * the JavaScript that came back, and saves a PNG of the window (system property "start.png").
 * Run: mvn -B test -Dtest=StartApp -Dstart.urls='mynet://...'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static BackendServer server;

    /** Starts the backend stand-in (serving root) and the app, and lets the first loads finish. */
    public static ActivityController<MainActivity> launch(File root) throws Exception {
        if (server == null) {
            server = BackendServer.start(root);
        }
        SharedPreferencesUtils.putString("Host", server.url());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(40);
        return controller;
    }

    /** Runs the main looper while background work (Glide, OkHttp) posts back to it. */
    public static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the user sees: the top pushed page, else the shown tab. */
    public static WebFragment visiblePage() {
        MainFragment main = AppUtils.getMainFragment();
        List<Fragment> pages = main.getFragmentManager().getFragments();
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i) instanceof WebFragment && !pages.get(i).isHidden()) {
                return (WebFragment) pages.get(i);
            }
        }
        for (TabFragment tab : main.fragments) {
            if (!tab.isHidden()) {
                return tab;
            }
        }
        return null;
    }

    /** Hands the URL to the page's own web view client, as the page would; true when the bridge took it. */
    public static boolean hand(WebFragment page, String url) throws InterruptedException {
        WebView webView = (WebView) page.getView();
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle(20);
        return taken;
    }

    /** Hands the URL to the page and returns the JavaScript that came back to it last. */
    public static String sendToPage(WebFragment page, String url) throws InterruptedException {
        hand(page, url);
        return shadowOf((WebView) page.getView()).getLastEvaluatedJavascript();
    }

    public static void screenshot(MainActivity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        File root = new File(System.getProperty("start.root", "target/backend"));
        root.mkdirs();
        ActivityController<MainActivity> controller = launch(root);
        System.out.println("Host: " + server.url());
        MainFragment main = AppUtils.getMainFragment();
        List<Tab> tabs = AppUtils.tabs.getItems();
        for (int i = 0; i < tabs.size(); i++) {
            WebView webView = (WebView) main.fragments.get(i).getView();
            System.out.println("Tab " + i + ": " + tabs.get(i).getTitle() + " -> " + shadowOf(webView).getLastLoadedUrl());
        }
        String urls = System.getProperty("start.urls", "").trim();
        for (String url : urls.isEmpty() ? new String[0] : urls.split("\\s+")) {
            WebFragment page = visiblePage();
            String before = shadowOf((WebView) page.getView()).getLastEvaluatedJavascript();
            System.out.println("Page: " + url + (hand(page, url) ? " (bridge)" : " (loads as a page)"));
            String js = page.getView() == null ? null : shadowOf((WebView) page.getView()).getLastEvaluatedJavascript();
            System.out.println("JS:   " + (js == null || js.equals(before) ? "(none)" : js));
            System.out.println("Now:  " + shadowOf((WebView) visiblePage().getView()).getLastLoadedUrl());
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        screenshot(controller.get(), png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }
}
