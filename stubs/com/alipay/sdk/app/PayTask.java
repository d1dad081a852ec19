// Stand-in for the Alipay SDK's PayTask: no payment happens here; every payment answers cancelled unless a test sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** Answers in Alipay's form resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo, boolean showPayLoading) {
        String status = resultStatus;
        return "resultStatus={" + status + "};memo={" + ("9000".equals(status) ? "" : "用户取消") + "};result={" + orderInfo + "}";
    }

    /** Only a test calls this, e.g. with "9000" for a paid answer. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }
}
