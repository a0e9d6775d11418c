// Stand-in for the iFlytek speech SDK's evaluator (com.iflytek.cloud, not served by a registry): own
// code, written from the project's callers. No evaluator is available: evaluating reports an error.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
