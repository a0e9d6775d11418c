/*
 * Shows a centered card that starts binding the user's WeChat account. The constructor creates the
 * WeChat API client from the application context. show() replaces any card held in the static
 * dialog and wires a close button and a bind button. Bind sends a WeChat authorization request for
 * user info, with a state tagged by the current session, and leaves the card open afterwards.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxBindDialog {

    private Activity activity;

    private IWXAPI wxApi;

    private static AlertDialog dialog;

    public WxBindDialog(Activity activity) {
        this.activity = activity;
        // The client gets the application context rather than the activity, and the third argument
        // turns on signature checking.
        this.wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
    }

    public static void dismiss() {
        if(EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismiss();
        View view= View.inflate(activity, R.layout.dialog_wx_bind,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        //关闭弹窗
        View closeView = view.findViewById(R.id.iv_dialog_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        final GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF", 12f);
        view.findViewById(R.id.bind_root).setBackgroundDrawable(drawable);

        //绑定微信
        View wxView = view.findViewById(R.id.tv_bind_wx);
        wxView.setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View view) {
                // The card is not dismissed here, so it stays open after the request is sent until
                // it is closed or cancelled.
                bindWechat();
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams lp = window.getAttributes();
        //宽度
        int[] size = CommonUtils.getScreenSize();
        // The width is the screen width minus 80dp, about 40dp on each side. Gravity is left at
        // the dialog default, so the card sits centered.
        lp.width = size[0]- CommonUtils.dpToPx(80f);
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindWechat() {
        // If WeChat is not installed, only a toast is shown and no request is sent.
        if (!wxApi.isWXAppInstalled()) {
            T.showShort(activity, "请先安装微信应用");
            return;
        }
        // The app ID is registered with WeChat before the request so the request can be delivered.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        final SendAuth.Req req = new SendAuth.Req();
        //授权读取用户信息
        req.scope = "snsapi_userinfo";
        //自定义信息
        req.state = "bind_" + UserSessionManager.getInstance().getSessionId();
        // The state is "bind_" followed by the session ID, and WeChat returns the state unchanged
        // in its authorization response.
        wxApi.sendReq(req);
    }
}
