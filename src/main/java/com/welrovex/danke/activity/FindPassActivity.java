/*
 * Hosts FindPassFragment in a container and forwards the "phone" intent extra to it as a "phone"
 * argument. The title bar's back button goes through onBackPressed, and setTitleText lets hosted
 * code change the title.
 */
package com.welrovex.danke.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.fragment.FindPassFragment;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * 找回密码
 */
public class FindPassActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pass);

        findViewById(R.id.title_left).setOnClickListener(this);
        // Kept so setTitleText can change the title after onCreate.
        titleView = (TextView) findViewById(R.id.title_text);

        //  手机号传给找回密码页面
        String phone = getIntent().getStringExtra("phone");

        FindPassFragment findPassFragment = new FindPassFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        findPassFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.afp_fl_container, findPassFragment);
        // Commits synchronously, so the fragment is attached before onCreate returns, skipping the
        // state-loss check.
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        if (v.getId() == R.id.title_left) {
            // Routes the back button through onBackPressed so it behaves like the system back key.
            onBackPressed();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * Requires onCreate to have run first, since titleView is assigned there.
     */
    public void setTitleText(String text) {
        titleView.setText(text);
    }

}
