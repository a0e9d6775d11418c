/*
 * Splits the raw string on semicolons and keeps the braced values of resultStatus and result; memo
 * and any other part are skipped.
 */
package com.welrovex.danke.bean;

import android.text.TextUtils;

/**
 * The string that Alipay's PayTask.pay returns, read into its parts. It has the form
 * resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        // An empty or null string leaves both fields null.
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            // resultStatus must be tested first, since it also starts with "result" and would
            // otherwise be read as result.
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = valueOf(part, "result");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        if (!part.startsWith(prefix)) {
            return null;
        }
        int end = part.lastIndexOf("}");
        // For example, "result={ok}" gives "ok". A part without a closing brace gives an empty
        // string, and one not in the key={ form gives null.
        return end < prefix.length() ? "" : part.substring(prefix.length(), end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
