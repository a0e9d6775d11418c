// Stand-in for the iFlytek speech SDK's evaluator (com.iflytek.cloud, not served by a registry): own
// code, written from the project's callers. No evaluator is available: evaluating reports an error.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
