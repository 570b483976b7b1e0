/*
 * Starts an Alipay payment from a web request and reports the outcome to the page. handle decodes
 * the Url value from the request data, runs the blocking PayTask.payV2 call on a new thread, and
 * posts the result map to mHandler tagged SDK_PAY_FLAG. The handler turns the result status into a
 * PayState number and returns it through evaluateCallbackWithResp, while an SDK_AUTH_FLAG message
 * only shows a toast.
 */
package com.tordarex.muyi.webhandler;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tordarex.muyi.alipay.AuthResult;
import com.tordarex.muyi.alipay.PayResult;
import com.tordarex.muyi.model.Resp;
import com.tordarex.muyi.util.AppUtils;

import java.util.Map;

public class AliPayAction extends WebAction {

    public static final String MYAliPayActionKey ="AliPay";

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    @Override
    public void handle() {
        // Html.fromHtml turns HTML entities such as &amp; in the Url value back into plain
        // characters before the string is passed to the SDK.
        final String payUrl = Html
                .fromHtml(getData().getString("Url")).toString();
        // payV2 blocks until the payment screens finish, so it runs on its own thread and hands
        // its result back through a Message.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(getTargetFragment().getActivity());
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(payUrl, true);

                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this action, so
     * handleMessage runs there rather than on the pay thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功

                    int payState;

                    // Status "9000" gives PayState 1 and "6001" gives 3. Any other value, such as
                    // "4000" or null, gives 2. The Resp itself is always a success, so the outcome
                    // travels only in PayState.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        payState = 1; //支付成功
                    } else {
                        if (TextUtils.equals(resultStatus, "6001")) {
                            payState = 3; //用户取消
                        } else {
                            payState = 2;  //支付失败
                        }
                    }

                    Resp resp = Resp.success();
                    resp.put("PayState",payState);

                    evaluateCallbackWithResp(resp);
                    break;
                }
                case SDK_AUTH_FLAG: {
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    // Authorization counts as successful only when the status is "9000" and the
                    // result code is "200". Either way the auth code is only shown in a toast, and
                    // no JS callback is sent.
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(AppUtils.getMainFragment().getActivity(),
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(AppUtils.getMainFragment().getActivity(),
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
