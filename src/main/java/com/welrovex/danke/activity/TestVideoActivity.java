/*
 * Small screen that opens VideoDetailActivity for a video id typed into a text field. Its only
 * state is that field, which is read on each button tap.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class TestVideoActivity extends BaseActivity{

    /**
     * Starts this screen with no extras.
     */
    public static void startVideoDetailActivity(Context context) {
        context.startActivity(new Intent(context, TestVideoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_video);
        final EditText testInput = (EditText) findViewById(R.id.et_test);
        findViewById(R.id.bt_test).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                // The text is parsed with Long.valueOf on every tap. Empty or non-numeric input
                // makes it throw NumberFormatException instead of opening the detail screen.
                VideoDetailActivity.startVideoDetailActivity(TestVideoActivity.this, Long.valueOf(testInput.getText().toString()));
            }
        });
    }
}
