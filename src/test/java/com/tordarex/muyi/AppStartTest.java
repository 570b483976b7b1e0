package com.tordarex.muyi;

import static com.tordarex.muyi.start.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.tordarex.muyi.activity.MainActivity;
import com.tordarex.muyi.fragment.MainFragment;
import com.tordarex.muyi.start.StartApp;
import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.SharedPreferencesUtils;
import com.tordarex.muyi.view.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The app as it starts, its tabs, a tab switch and the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The directory handed to every launch in this class; the path is relative, so it resolves
     * against the working directory of the test run.
     */
    private static final File ROOT = new File("target/backend");

    /**
     * Casts the tab fragment's root view to WebView, so the tab at that index must already have a
     * view, which means launch has run.
     */
    private static String loadedUrl(MainFragment main, int tab) {
        return shadowOf((WebView) main.fragments.get(tab).getView()).getLastLoadedUrl();
    }

    @Test
    public void startShowsTheDefaultTabs() throws Exception {
        launch(ROOT);
        MainFragment main = AppUtils.getMainFragment();
        BottomBar bar = (BottomBar) main.getView().findViewById(R.id.bottomBar);
        // With no stored tab JSON the bar has three tabs, and the second tab loads the category
        // route under the server's /app/ path.
        assertEquals(3, bar.getItemCount());
        assertEquals("首页", AppUtils.tabs.getItems().get(0).getTitle());
        assertEquals(StartApp.server.url() + "/app/#/category", loadedUrl(main, 1));
    }

    @Test
    public void startUsesTheStoredTabJson() throws Exception {
        // The "Tab" preference is written before launch so that the start reads it. Two items give
        // two tabs, and Badge 2 becomes the first tab's unread count. The relative Url "/a" gets
        // the server URL put in front, while the absolute URL loads unchanged.
        SharedPreferencesUtils.putString("Tab", "{\"TextColor\":\"#000000\",\"TextColorSelected\":\"#ff0000\","
                + "\"Items\":[{\"Title\":\"A\",\"Url\":\"/a\",\"Badge\":2},{\"Title\":\"B\",\"Url\":\"https://b.example/b\"}]}");
        launch(ROOT);
        MainFragment main = AppUtils.getMainFragment();
        BottomBar bar = (BottomBar) main.getView().findViewById(R.id.bottomBar);
        assertEquals(2, bar.getItemCount());
        assertEquals(2, bar.getItem(0).getUnreadCount());
        assertEquals(StartApp.server.url() + "/a", loadedUrl(main, 0));
        assertEquals("https://b.example/b", loadedUrl(main, 1));
    }

    @Test
    public void tappingATabShowsItsPageAndHidesThePreviousOne() throws Exception {
        launch(ROOT);
        MainFragment main = AppUtils.getMainFragment();
        BottomBar bar = (BottomBar) main.getView().findViewById(R.id.bottomBar);
        // Clicking the third item; the hidden flags are read only after StartApp.idle has run the
        // switch.
        bar.getItem(2).performClick();
        StartApp.idle(2);
        assertFalse(main.fragments.get(2).isHidden());
        assertTrue(main.fragments.get(0).isHidden());
        assertEquals(main.fragments.get(2), StartApp.visiblePage());
    }

    @Test
    public void aMynetUrlRunsItsActionAndOtherUrlsLoadAsPages() throws Exception {
        launch(ROOT);
        // Data is the URL-encoded JSON {"Text":"hi"}. sendToPage returns the JavaScript the page
        // gets back: the callback name cb wrapped around a result with Code 0.
        String js = StartApp.sendToPage(StartApp.visiblePage(),
                "mynet://Clipboard?Data=%7B%22Text%22%3A%22hi%22%7D&Callback=cb");
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\"})", js);
        ClipboardManager cm = (ClipboardManager) AppUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // hand returns false for an https URL, which it does not handle as an action.
        assertFalse(StartApp.hand(StartApp.visiblePage(), "https://example.org/page"));
        // Data that is no JSON object is refused: no action runs, nothing comes back
        assertEquals(js, StartApp.sendToPage(StartApp.visiblePage(), "mynet://Clipboard?Data=%7BText&Callback=cb2"));
    }

    @Test
    public void theAppComesBackWholeAfterItsActivityIsRecreated() throws Exception {
        ActivityController<MainActivity> controller = launch(ROOT);
        // This ShareMiniProgram action names a Thumb file that does not exist. The dialog it
        // raises is kept so it can be compared with the one the recreated activity raises.
        String noThumb = "mynet://ShareMiniProgram?Data=" + Uri.encode("{\"MiniprogramType\":0,\"Thumb\":\"/no-such.png\"}");
        StartApp.hand(StartApp.visiblePage(), noThumb);
        StartApp.idle(40);
        Dialog message = ShadowDialog.getLatestDialog();
        // SetTab is sent before recreate, so the new activity has to build its bar from the two
        // stored items and not from the defaults.
        StartApp.hand(StartApp.visiblePage(), "mynet://SetTab?Data=" + Uri.encode("{\"Tab\":{\"TextColor\":\"#000000\","
                + "\"TextColorSelected\":\"#ff0000\",\"Items\":[{\"Title\":\"A\",\"Url\":\"/a\"},{\"Title\":\"B\",\"Url\":\"/b\"}]}}"));
        // After recreate, every check reads a fresh MainFragment and BottomBar through AppUtils.
        // References taken before recreate would point at the destroyed activity.
        controller.recreate();
        StartApp.idle(20);
        MainFragment main = AppUtils.getMainFragment();
        BottomBar bar = (BottomBar) main.getView().findViewById(R.id.bottomBar);
        assertEquals(2, bar.getItemCount());
        bar.getItem(1).performClick();
        StartApp.idle(2);
        assertEquals(main.fragments.get(1), StartApp.visiblePage());
        // MessageNum with Index 1 sets the badge of the second tab on the new bar. After that, Nav
        // Push loads /after under the server URL, and that page becomes the visible one.
        StartApp.hand(StartApp.visiblePage(), "mynet://MessageNum?Data=" + Uri.encode("{\"Index\":1,\"Num\":3}"));
        assertEquals(3, bar.getItem(1).getUnreadCount());
        StartApp.hand(StartApp.visiblePage(), "mynet://Nav?Data=" + Uri.encode("{\"Type\":\"Push\",\"Url\":\"/after\"}"));
        assertEquals(StartApp.server.url() + "/after", shadowOf((WebView) StartApp.visiblePage().getView()).getLastLoadedUrl());
        assertTrue(StartApp.visiblePage().isVisible());
        // the message HUD of the activity before is not reused: the new activity shows its own
        StartApp.hand(StartApp.visiblePage(), noThumb);
        StartApp.idle(40);
        assertNotSame(message, ShadowDialog.getLatestDialog());
    }
}
