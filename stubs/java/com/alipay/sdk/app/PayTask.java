/* Stand-in for the payment SDK com.alipay.sdk (not served by any registry): no payment is made;
 * payV2 answers unpaid (resultStatus "4000"). Only a test may set the next answer, once, and read
 * the last order string. */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> nextResult;
    private static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** For tests only: payV2's next answer, used once. */
    public static synchronized void setNextResultForTest(Map<String, String> result) {
        nextResult = result;
    }

    /** For tests only: the order string payV2 was last given. */
    public static synchronized String lastOrderInfoForTest() {
        return lastOrderInfo;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            if (nextResult != null) {
                Map<String, String> result = nextResult;
                nextResult = null;
                return result;
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "未付款");
        return result;
    }
}
