/*
 * Turns the QQ SDK's share outcome into a toast on the given activity; only a completed share also
 * sends the app's share-success broadcast, before its toast.
 */
package com.welrovex.danke.other;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.welrovex.danke.global.ShareHelper;

/** Told by the QQ SDK how a share from this activity ended. */
public class ShareUiListener implements IUiListener {
    private final Activity activity;

    public ShareUiListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Object response) {
        ShareHelper.sendShareSuccessBroadcast();
        Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(UiError error) {
        // Errors and cancels only show a toast and send no broadcast.
        Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel() {
        Toast.makeText(activity, "取消分享", Toast.LENGTH_SHORT).show();
    }
}
