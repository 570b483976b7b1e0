/*
 * Hosts the tab screen: a bottom bar whose items switch between one TabFragment per configured
 * tab, plus hooks for opening web pages and presenting a single overlay fragment. On each start,
 * initFragment builds the bar and the tab fragments once, from the Tabs JSON cached under "Tab" or
 * else the in-memory AppUtils.tabs. Tab icons are fetched with Glide and attached to bar items
 * when each bitmap arrives. A URL passed to openUrl before the first start is kept in actionUrl
 * and opened from onStart. Activity and permission results are forwarded to targetFragment.
 */
package com.tordarex.muyi.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.tordarex.muyi.R;
import com.tordarex.muyi.model.Tab;
import com.tordarex.muyi.model.Tabs;
import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.SharedPreferencesUtils;
import com.tordarex.muyi.util.StringUtils;
import com.tordarex.muyi.util.URLPath;
import com.tordarex.muyi.view.BottomBar;
import com.tordarex.muyi.view.BottomBarTab;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

public class MainFragment extends SupportFragment implements View.OnClickListener {
    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Assigned in initBottomBar during the first onStart; the icon callbacks, setTabUnreadCount
     * and switchTabbar all read it, so they need that start to have run.
     */
    private BottomBar mBottomBar;

    // 底部Tab数据队列
    private List<String> tabImageQueue;

    /**
     * Index-aligned with the bottom bar items: bar position i shows fragments.get(i), which is why
     * both are built from the same Tabs list.
     */
    public List<TabFragment> fragments;
    /**
     * Receiver of forwarded onActivityResult and onRequestPermissionsResult calls; while it is
     * null those results are dropped here.
     */
    public SupportFragment targetFragment;
    /**
     * Fragment started by presentFragment, popped by dismissFragment; together with hasPresent it
     * allows only one presented fragment at a time.
     */
    public SupportFragment presentFragment;

    // 是否打开预加载Fragment
    private boolean hasPresent;

    /**
     * Stays false until the first onStart finishes initFragment; until then openUrl only stores
     * the URL.
     */
    private boolean isLaunched = false;
    private String actionUrl;

    /**
     * Arguments are an empty Bundle; all state comes from the tab configuration read in onStart.
     */
    public static MainFragment newInstance() {

        Bundle args = new Bundle();

        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * onStart runs on every return to the foreground, but initFragment rebuilds nothing once a
     * TabFragment child exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        initFragment();

        // Set before the pending-URL check so openUrl takes its start branch and clears actionUrl
        // instead of storing it again.
        isLaunched = true;

        if (StringUtils.isNotEmpty(actionUrl)) {
            openUrl(actionUrl);
        }

    }

    /**
     * 加载主Fragment
     */
    private void loadFragments(@NonNull List<Tab> tabs) {
        // Starts two icon downloads per tab (normal and selected) and creates its TabFragment,
        // then loads them all as root fragments.
        fragments = new ArrayList<>(tabs.size());

        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            downloadTabImage(i, tab.getIcon());
            downloadTabImage(i, tab.getIconSelected());

            // Relative tab URLs get the saved host prepared by getURLPath; an empty URL becomes
            // null.
            String url = URLPath.getURLPath(tab.getUrl());
            TabFragment tabFragment = TabFragment.newInstance(url);
            fragments.add(tabFragment);
        }

        // Root index 0 makes the first tab visible and the rest hidden, matching the bar's initial
        // item.
        loadMultipleRootFragment(R.id.tab_container, 0, fragments.toArray(new TabFragment[fragments.size()]));
    }

    /**
     * 初始化主Fragment
     */
    private void initFragment() {
        // 从栈顶Fragment开始找,获取主Fragment防止重用
        TabFragment tabFragment = findChildFragment(TabFragment.class);
        // Only builds when no TabFragment child exists, so a restored or restarted fragment does
        // not add a second set of tabs.
        if (tabFragment == null) {

            Tabs tabs;
            // 读取本地缓存的Tabs
            String result = SharedPreferencesUtils.getString("Tab", "");
            // With no cached JSON the in-memory AppUtils.tabs is used as is; otherwise the parsed
            // cache also replaces AppUtils.tabs, so initBottomBar (which reads AppUtils.tabs) and
            // loadFragments see the same list.
            if (StringUtils.isEmpty(result)) {
                tabs = AppUtils.tabs;
            } else {
                JSONObject jsonObject = JSONObject.parseObject(result);
                tabs = JSONObject.toJavaObject(jsonObject, Tabs.class);
                AppUtils.tabs = tabs;
            }
            // The view must be initialised before loadFragments, so mBottomBar exists when icon
            // downloads start completing.
            initView(getView());
            loadFragments(tabs.getItems());
        }
    }

    private void initView(View view) {
        initBottomBar(view);
    }

    private void initBottomBar(View view) {
        mBottomBar = view.findViewById(R.id.bottomBar);
        // With null tabs no items or listener are added.
        if (AppUtils.tabs != null) {
            for (Tab tab : AppUtils.tabs.getItems()) {
                BottomBarTab tabItem = new BottomBarTab(_mActivity, R.drawable.ic_message_white_24dp, tab.getTitle());
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // the configured text colours must be valid colour strings such as "#RRGGBB".
                tabItem.setTabNormalColor(Color.parseColor(AppUtils.tabs.getTextColor()));
                tabItem.setTabSelectedColor(Color.parseColor(AppUtils.tabs.getTextColorSelected()));
                tabItem.setUnreadCount(tab.getBadge());
                mBottomBar.addItem(tabItem);
            }
            mBottomBar.setOnTabSelectedListener(new BottomBar.OnTabSelectedListener() {
                @Override
                public void onTabSelected(int position, int prePosition) {
                    // Shows the newly selected tab's fragment and hides the previous one, relying
                    // on fragments being index-aligned with bar items.
                    showHideFragment(fragments.get(position), fragments.get(prePosition));
                }

                @Override
                public void onTabUnselected(int position) {

                }

                @Override
                public void onTabReselected(int position) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only TabFragment and WebFragment targets get the result; any other type, or a null
        // target, drops it.
        if (targetFragment != null) {
            if (targetFragment instanceof TabFragment) {
                ((TabFragment) targetFragment).onActivityResult(requestCode, resultCode, data);
            } else if (targetFragment instanceof WebFragment) {
                ((WebFragment) targetFragment).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (targetFragment != null) {
            targetFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 下载Tab图标
     *
     * @param tabIndex
     * @param url
     */
    private void downloadTabImage(final int tabIndex, final String url) {
        // DiskCacheStrategy.DATA keeps the downloaded source data on disk; the callback fires only
        // on success, so a failed download leaves the bar item's default icon.
        Glide.with(_mActivity).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.DATA).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                downloadTabImageCompleted(tabIndex, url, resource);
            }
        });
    }

    /**
     * 下载Tab图标完成
     */
    private void downloadTabImageCompleted(int tabIndex, String url, Bitmap bitmap) {
        // The index is re-checked because the callback arrives later; an index past the bar's
        // items is ignored.
        if (tabIndex < mBottomBar.getItemCount()) {
            BottomBarTab bottomBarTab = mBottomBar.getItem(tabIndex);
            Tab tab = AppUtils.tabs.getItems().get(tabIndex);
            // The URL tells which icon arrived: if icon and iconSelected are the same URL, both
            // downloads match the first branch and only the normal bitmap is set.
            if (url.equals(tab.getIcon())) {
                bottomBarTab.setTabNormalBitmap(bitmap);
            } else if (url.equals(tab.getIconSelected())) {
                bottomBarTab.setTabSelectedBitmap(bitmap);
            }
        }
    }

    /**
     * 设置Tab未读数
     */
    public void setTabUnreadCount(int tabIndex, int num) {
        // An index the bar does not have is dropped.
        if (tabIndex >= 0 && tabIndex < mBottomBar.getItemCount()) {
            mBottomBar.getItem(tabIndex).setUnreadCount(num);
        }
    }

    /**
     * 预加载Fragment
     *
     * @param to
     */
    public void presentFragment(ISupportFragment to) {
        // A second present while one is active is logged and ignored; the argument must be a
        // SupportFragment or the cast fails.
        if (hasPresent) {
            Log.w(TAG, "has present fragment");
            return;
        }
        presentFragment = (SupportFragment) to;
        start(to);
        hasPresent = true;
    }

    /**
     * 退出预加载Fragment
     *
     * @param targetFragment
     */
    public void dismissFragment(ISupportFragment targetFragment) {
        // Pops the fragment recorded by presentFragment and always clears hasPresent, so the next
        // present is allowed even when none was recorded.
        if (presentFragment != null) {
            presentFragment.pop();
            presentFragment = null;
        }
        hasPresent = false;
    }

    /**
     * 切换底部Tabbar
     */
    public void switchTabbar(final int tabIndex, final String tabUrl, String callback) {
        // Selecting the item also fires the bar's listener, which shows the matching fragment.
        mBottomBar.setCurrentItem(tabIndex);
        // A callback takes priority over tabUrl; with neither, only the selection changes.
        if (StringUtils.isNotEmpty(callback)) {
            fragments.get(tabIndex).evaluateJavascript(callback);
        } else if (StringUtils.isNotEmpty(tabUrl)) {
            // Example with three tabs and tabIndex 1: tabs 0 and 2 reload, tab 1 loads tabUrl and
            // reloads again 100 ms later.
            for (int i = 0; i < fragments.size(); i++) {
                if (i != tabIndex) {
                    TabFragment tabFragment = fragments.get(i);
                    tabFragment.reload();
                } else {
                    fragments.get(tabIndex).loadUrl(tabUrl);
                    // new Handler() binds to the calling thread's Looper, so this branch needs a
                    // thread that has one, such as the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragments.get(tabIndex).reload();
                        }
                    }, 100);
                }
            }
        }
    }

    /**
     * 打开Url
     */
    public void openUrl(String urlString) {
        // Before the first start the URL is stored for onStart; a later call before then
        // overwrites an earlier one.
        if (isLaunched) {
            WebFragment webFragment = WebFragment.newInstance(urlString);
            start(webFragment);
            actionUrl = null;
        } else {
            actionUrl = urlString;
        }
    }
}
