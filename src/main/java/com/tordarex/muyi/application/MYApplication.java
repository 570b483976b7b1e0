/*
 * Keeps the application context in a static field, loads the default tab data from the tabs.json
 * asset into AppUtils.tabs, and creates the WeChat API object with the WX_APP_ID meta-data value
 * and registers that app id.
 */
package com.tordarex.muyi.application;

import android.app.Application;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.tordarex.muyi.model.Tabs;
import com.tordarex.muyi.util.AppUtils;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class MYApplication extends Application {

    /**
     * 默认Tab数据(assets)
     */
    private static final String DEFAULT_TABS = "tabs.json";

    private static Context mContext;

    public static Context getAppContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // The default tabs; a stored "Tab" JSON replaces them when MainFragment starts.
        try (InputStream in = getAssets().open(DEFAULT_TABS)) {
            // The \\A delimiter makes next() return the whole stream as a single token.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            AppUtils.tabs = JSONObject.parseObject(json, Tabs.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 注册微信Api
        String wxAppId = AppUtils.getMetaData("WX_APP_ID");
        AppUtils.WXAPI = WXAPIFactory.createWXAPI(this, wxAppId, true);
        // Registration uses the same id the API object was created with.
        AppUtils.WXAPI.registerApp(wxAppId);
    }
}
