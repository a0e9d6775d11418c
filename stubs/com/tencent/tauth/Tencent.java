// Stand-in for the QQ open SDK (com.tencent.tauth, not served by a registry): own code, written from
// the project's callers. QQ is taken as not installed: sharing reports an error to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    public static final int ERROR_QQ_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** QQ is not installed here, so the listener gets an error and nothing is shared. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // Unlike the QQ SDK, which hands the share to QQ, the listener gets an error at once.
        if (listener != null) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", null));
        }
    }

    /** No QQ activity was started, so there is no result to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
