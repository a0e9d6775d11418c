/*
 * Implements the AndPermission rationale step: it builds a dialog naming the requested permissions
 * and hands the user's choice to the request executor, which either repeats the request or ends
 * it.
 */
package com.welrovex.danke.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;

import java.util.List;

/**
 * Shown when a permission was refused before: tells which permissions the screen needs, then
 * asks again or gives up as the user chooses.
 */
public class PermissionRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
        // Permission.transformText gives readable names for the permissions, which are joined with
        // the Chinese enumeration comma.
        String names = TextUtils.join("、", Permission.transformText(context, permissions));
        // The dialog can't be dismissed with back or an outside touch, so the executor always gets
        // either execute or cancel.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("权限申请")
                .setMessage("需要" + names + "权限才能继续使用，请允许。")
                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
