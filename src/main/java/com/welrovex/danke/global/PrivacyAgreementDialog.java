/*
 * Shows a modal consent dialog that the user can leave only by agreeing or disagreeing. Two text
 * links open the user agreement and privacy pages in CommonBrowseActivity while the dialog stays
 * up. Agreeing saves a flag to shared preferences and then informs the optional listener with
 * true; disagreeing informs it with false and saves nothing. Both then close the dialog through
 * the static dismissDialog(). The listener can be set before or after show(), because it is read
 * only when a button is tapped.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CommonBrowseActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class PrivacyAgreementDialog {
    /**
     * Static like the other dialogs, so one consent dialog is tracked at a time and show()
     * replaces any earlier one.
     */
    private static AlertDialog dialog;
    private Activity activity;
    private PrivacyAgreementListener listener;

    public PrivacyAgreementDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Closes the window if it is open, and always clears the static reference.
     */
    public static void dismissDialog() {
        if (EmptyUtils.isNotEmpty(dialog) && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void show() {
        dismissDialog();
        View view = View.inflate(activity,R.layout.activity_agreement_privacy_dialog,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        GradientDrawable drawable = CommonUtils.createCornerDrawable("#FFFFFF",10.0f);
        view.findViewById(R.id.aapd_root).setBackgroundDrawable(drawable);

        view.findViewById(R.id.aapd_tv_user_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Opens the browser activity on top without dismissing the dialog, so the user
                // returns to it.
                CommonBrowseActivity.startCommonBrowseActivity(activity,"https://service.example/egg/agreement/user","");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        view.findViewById(R.id.aapd_tv_agreement_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CommonBrowseActivity.startCommonBrowseActivity(activity,"https://service.example/egg/agreement/privacy","");
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        view.findViewById(R.id.aapd_tv_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Writes 1 under the "last_login" group before the listener is called.
                SharedPrefsStore.getInstance().putInt("last_login", "agreed_privacy", 1);
                // The listener is optional; without one, agreeing still saves the flag and closes
                // the dialog.
                if (listener != null) {
                    listener.onAgreementChosen(true);
                }
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        view.findViewById(R.id.aapd_tv_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Disagreeing writes no flag.
                if (listener != null) {
                    listener.onAgreementChosen(false);
                }
                dismissDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        TextView ruleTV = (TextView) view.findViewById(R.id.aapd_tv_rule);
        // The string resource is parsed as HTML, so its markup is displayed as styled text.
        ruleTV.setText(Html.fromHtml(activity.getResources().getString(R.string.agreement_privacy)));

        dialog = builder.create();
        // Not cancelable: back and outside taps do nothing, so the two buttons are the only way
        // out.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0,0,0,0);
        window.getDecorView().setPaddingRelative(0,0,0,0);
        window.setWindowAnimations(R.style.dialogScale);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 80dp less than the first value from CommonUtils.getScreenSize(). If that value is 1080px
        // at density 3, 80dp is 240px, giving a width of 840px.
        layoutParams.width = CommonUtils.getScreenSize()[0] - CommonUtils.dpToPx(80.0f);
        window.setAttributes(layoutParams);
        // Transparent window background, so only the white drawable with rounded corners of radius
        // 10 is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setListener(PrivacyAgreementListener listener) {
        this.listener = listener;
    }

    public interface PrivacyAgreementListener {
        void onAgreementChosen(boolean agree);
    }
}
