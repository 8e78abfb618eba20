/*
 * Holds the "resultStatus" and "result" entries of a payment's raw result map; a missing key
 * leaves its field null.
 */
package com.bradedex.xz_cidao.tool.alipay;

import java.util.Map;

public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultInfo() {
        return result;
    }
}
