/*
 * Tests WeChat, Alipay and share actions from the app's start. start launches the app and wraps
 * AppUtils.WXAPI in a dynamic proxy that records every sendReq argument before forwarding the
 * call, so the app still talks to the real API. The test sends a page action with StartApp.hand
 * and plays WeChat's reply with weChatAnswers, which starts the wxapi entry activity with a
 * response Bundle; lastJs then reads the script the app last evaluated in the page. Alipay is
 * driven through PayTask's test hooks, and StartApp.sendToPage returns the callback script
 * directly.
 */
package com.tordarex.muyi;

import static com.tordarex.muyi.start.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tordarex.muyi.fragment.WebFragment;
import com.tordarex.muyi.start.StartApp;
import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.wxapi.WXEntryActivity;
import com.tordarex.muyi.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** WeChat, Alipay and share actions from the app's start; the test plays WeChat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatPayShareTest {

    /**
     * Backend root that is served; shareMiniProgram writes a thumbnail into it before launching.
     */
    private static final File ROOT = new File("target/backend");

    /** What the app handed to WeChat through AppUtils.WXAPI (which still does its own sendReq). */
    private final List<BaseReq> sentToWeChat = new ArrayList<>();

    private WebFragment start() throws Exception {
        launch(ROOT);
        // The original API is captured before AppUtils.WXAPI is replaced, so the proxy can
        // delegate every call to it.
        final IWXAPI api = AppUtils.WXAPI;
        AppUtils.WXAPI = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        // Only sendReq is recorded; all other methods pass straight through.
                        if (method.getName().equals("sendReq")) {
                            sentToWeChat.add((BaseReq) args[0]);
                        }
                        // A failure inside the real method reaches the caller wrapped in
                        // InvocationTargetException.
                        return method.invoke(api, args);
                    }
                });
        return StartApp.visiblePage();
    }

    /** The mynet URL a page navigates to; the JSON is written with ' for ". */
    private static String mynet(String action, String json) throws Exception {
        // Every apostrophe becomes a double quote, including any inside values; URL encoding also
        // turns = into %3D, so "=cb" appears only in the Callback parameter.
        return "mynet://" + action + "?Data=" + URLEncoder.encode(json.replace('\'', '"'), "UTF-8") + "&Callback=cb";
    }

    private static String lastJs(WebFragment page) {
        // Only the last evaluated script is kept, so each assertion checks just the most recent
        // answer on that page.
        return shadowOf((WebView) page.getView()).getLastEvaluatedJavascript();
    }

    /**
     * Plays WeChat: starts the app's wxapi activity with the answer's Bundle plus the token and
     * the checksum (made by the SDK's own routine) that WeChat puts on every answer.
     */
    private static void weChatAnswers(Class<? extends Activity> entry, BaseResp resp) throws Exception {
        Bundle answer = new Bundle();
        // The response writes its own fields into the Bundle, which becomes the Intent's extras.
        resp.toBundle(answer);
        Intent intent = new Intent().putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(null, 0, "com.tencent.mm"));
        // setup runs the entry activity through create, start and resume so that it reads the
        // Intent; the idle steps let the answer reach the page.
        Robolectric.buildActivity(entry, intent).setup();
        StartApp.idle(5);
    }

    private static PayResp payAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void navigateToMiniProgramSendsTheRequestAndAnswersWithWeChatsResult() throws Exception {
        WebFragment page = start();
        // hand returns true when the app handles the mynet URL.
        assertTrue(StartApp.hand(page, mynet("NavigateToMiniProgram", "{'MiniprogramType':2,'UserName':'gh_1','Path':'pages/a?x=1'}")));
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sentToWeChat.get(0);
        assertEquals("2 gh_1 pages/a?x=1", req.miniprogramType + " " + req.userName + " " + req.path);

        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "back";
        weChatAnswers(WXEntryActivity.class, resp);
        // The response's extMsg comes back to the page as ExtMsg.
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"ExtMsg\":\"back\"})", lastJs(page));
    }

    @Test
    public void anErrorAnswerFromWeChatGivesItsCodeAndErrStr() throws Exception {
        WebFragment page = start();
        StartApp.hand(page, mynet("NavigateToMiniProgram", "{'MiniprogramType':0,'UserName':'gh_1'}"));
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        resp.errStr = "小程序不存在";
        weChatAnswers(WXEntryActivity.class, resp);
        // ERR_COMM gives Code -1, and errStr becomes Msg.
        assertEquals("cb({\"Code\":-1,\"Msg\":\"小程序不存在\"})", lastJs(page));
    }

    @Test
    public void tenPaySendsThePayReqAndAnswersWithPayStatePaid() throws Exception {
        WebFragment page = start();
        StartApp.hand(page, mynet("TenPay", "{'AppId':'wx1','PartnerId':'p1','PrepayId':'wx2','Package':'Sign=WXPay',"
                + "'NonceStr':'n1','TimeStamp':'1700000000','Sign':'s1'}"));
        PayReq req = (PayReq) sentToWeChat.get(0);
        assertEquals("wx1 p1 wx2 Sign=WXPay n1 1700000000 s1", req.appId + " " + req.partnerId + " " + req.prepayId
                + " " + req.packageValue + " " + req.nonceStr + " " + req.timeStamp + " " + req.sign);

        weChatAnswers(WXPayEntryActivity.class, payAnswer(BaseResp.ErrCode.ERR_OK));
        // A successful WeChat payment answers PayState 1.
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"PayState\":1})", lastJs(page));
    }

    @Test
    public void weChatPayCancelledGivesPayState3AndAFailureGives2() throws Exception {
        WebFragment page = start();
        String tenPay = mynet("TenPay", "{'AppId':'wx1','PrepayId':'wx2'}");
        StartApp.hand(page, tenPay);
        weChatAnswers(WXPayEntryActivity.class, payAnswer(BaseResp.ErrCode.ERR_USER_CANCEL));
        // A user cancel maps to PayState 3 and an ERR_COMM failure to PayState 2, while Code stays
        // 0 in both cases.
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"PayState\":3})", lastJs(page));
        StartApp.hand(page, tenPay);
        weChatAnswers(WXPayEntryActivity.class, payAnswer(BaseResp.ErrCode.ERR_COMM));
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"PayState\":2})", lastJs(page));
    }

    @Test
    public void aPayOrShareThatGotNoAnswerIsReplacedByTheNextOne() throws Exception {
        WebFragment first = start();
        // Both calls on the first page use the callback name old, so any late answer to them could
        // be told apart.
        StartApp.hand(first, mynet("TenPay", "{'AppId':'wx1','PrepayId':'old'}").replace("=cb", "=old"));
        StartApp.hand(first, mynet("ShareLink", "{'Type':'Open','Title':'T','Desc':'D','Url':'https://s.example/p'}").replace("=cb", "=old"));
        // Nav Push opens a second page, which becomes the visible one.
        StartApp.hand(first, mynet("Nav", "{'Type':'Push','Url':'/second'}"));
        WebFragment second = StartApp.visiblePage();
        StartApp.hand(second, mynet("TenPay", "{'AppId':'wx1','PrepayId':'new'}"));
        weChatAnswers(WXPayEntryActivity.class, payAnswer(BaseResp.ErrCode.ERR_OK));
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"PayState\":1})", lastJs(second));
        StartApp.hand(second, mynet("ShareLink", "{'Type':'Open','Title':'T','Desc':'D','Url':'https://s.example/p'}"));
        weChatAnswers(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\"})", lastJs(second));
        // String.valueOf turns a null script (none evaluated) into "null", so the check also
        // passes when the first page got nothing.
        assertFalse(String.valueOf(lastJs(first)).startsWith("old("));
    }

    @Test
    public void aliPayRunsThePayTaskWithTheUnescapedUrlAndAnswersPaid() throws Exception {
        WebFragment page = start();
        // resultStatus 9000 maps to PayState 1.
        PayTask.setNextResultForTest(Collections.singletonMap("resultStatus", "9000"));
        String js = StartApp.sendToPage(page, mynet("AliPay", "{'Url':'app_id=1&amp;sign=a%2Bb'}"));
        // &amp; in the Url is unescaped to &, while %2B is passed on unchanged.
        assertEquals("app_id=1&sign=a%2Bb", PayTask.lastOrderInfoForTest());
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"PayState\":1})", js);
    }

    @Test
    public void aliPayCancelledGivesPayState3AndUnpaidGives2() throws Exception {
        WebFragment page = start();
        String aliPay = mynet("AliPay", "{'Url':'app_id=1'}");
        PayTask.setNextResultForTest(Collections.singletonMap("resultStatus", "6001"));
        // 6001 maps to PayState 3; the next call has no result set and answers PayState 2.
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"PayState\":3})", StartApp.sendToPage(page, aliPay));
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\",\"PayState\":2})", StartApp.sendToPage(page, aliPay));
    }

    @Test
    public void shareLinkOpenShowsThePanelThenAnswersWithWeChatsShareResult() throws Exception {
        WebFragment page = start();
        StartApp.hand(page, mynet("ShareLink", "{'Type':'Open','Title':'T','Desc':'D','Url':'https://s.example/p','Thumb':'/t.png'}"));
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(panel).getTitle().toString());
        // A relative Thumb is resolved against the server URL and shown on the panel under the
        // description and link.
        assertEquals("D\nhttps://s.example/p\n" + StartApp.server.url() + "/t.png", shadowOf(panel).getMessage().toString());

        weChatAnswers(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertEquals("cb({\"Code\":0,\"Msg\":\"处理成功\"})", lastJs(page));
    }

    @Test
    public void shareLinkOfAnotherTypeOpensTheSystemChooser() throws Exception {
        WebFragment page = start();
        StartApp.hand(page, mynet("ShareLink", "{'Type':'System','Title':'T','Desc':'D','Url':'https://s.example/p'}"));
        Intent chooser = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the description, a newline, then the labelled link.
        assertEquals("D\n链接：https://s.example/p", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMiniProgramLoadsTheThumbAndSendsTheCard() throws Exception {
        // The thumbnail is written before launch so the server can serve it at /wx-thumb.png.
        ROOT.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(ROOT, "wx-thumb.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WebFragment page = start();
        StartApp.hand(page, mynet("ShareMiniProgram", "{'MiniprogramType':0,'Title':'T','Desc':'D','WebpageUrl':'https://s.example',"
                + "'UserName':'gh_1','Path':'pages/a','Thumb':'" + StartApp.server.url() + "/wx-thumb.png'}"));
        // Idle steps let the thumbnail download finish before the request is checked.
        StartApp.idle(40);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sentToWeChat.get(0);
        WXMiniProgramObject card = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("https://s.example gh_1 pages/a 0 T D", card.webpageUrl + " " + card.userName + " " + card.path
                + " " + card.miniprogramType + " " + req.message.title + " " + req.message.description);
        // The loaded thumbnail goes into the message's thumbData.
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void shareMiniProgramSaysSoWhenTheThumbCannotBeLoaded() throws Exception {
        WebFragment page = start();
        StartApp.hand(page, mynet("ShareMiniProgram", "{'MiniprogramType':0,'Title':'T','UserName':'gh_1',"
                + "'Thumb':'" + StartApp.server.url() + "/no-such-thumb.png'}"));
        StartApp.idle(40);
        ArrayList<View> shown = new ArrayList<>();
        // Searches the latest dialog's views for the load-failure text; exactly one must show it,
        // and nothing is sent to WeChat.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown, "图片加载失败", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertEquals(0, sentToWeChat.size());
        // Runs main-looper work that is due within the next two seconds before the test ends.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
