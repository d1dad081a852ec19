/*
 * Pulls resultStatus out of Alipay's raw result string; parse must run before getResultStatus,
 * which returns null until then.
 */
package com.quavivex.android.ILYReader.pay;

import android.text.TextUtils;

/**
 * 支付宝支付结果: resultStatus={9000};memo={...};result={...}
 */
public class AlipayResult {
    private String rawResult;
    private String resultStatus;

    public AlipayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public void parse() {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // Splits on ';' and takes the text between "resultStatus={" and the closing brace, so
        // "resultStatus={9000};memo={}" gives "9000"; if no part matches, the status stays null.
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
    }

    /** 9000 成功, 8000 确认中, 其它失败 */
    public String getResultStatus() {
        return resultStatus;
    }
}
