/*
 * Shows the answer to a fill-in-the-blank question on a dialog-style screen. The question text
 * from the json extra is split by CompoentUtils.parseBlankItems and shown in a BlankAnswerView
 * added to the layout. The ok button only closes the screen, while next returns result code 900
 * with nextpage=true and the received isMainPage flag for the caller to read.
 */
package com.welrovex.jdxkcompoents.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.utils.CompoentUtils;
import com.welrovex.jdxkcompoents.widget.BlankAnswerView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.json.JSONObject;

public class BlankSelectFeedActivity extends Activity {
    private LinearLayout layout;
    private boolean isMainPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_feed);

        layout = (LinearLayout) findViewById(R.id.layout);

        String s = getIntent().getStringExtra("json");
        // Defaults to true when the extra is absent, and is sent back unchanged on next.
        isMainPage = getIntent().getBooleanExtra("isMainPage", true);
        // Missing or malformed JSON goes to ThrowableExtension.printStackTrace, and no answer view is added.
        try {
            JSONObject json = new JSONObject(s);
            // Expects an object shaped as {"question":{"text":...}}; any other shape ends in the
            // catch below.
            String text = json.getJSONObject("question").getString("text");

            BlankAnswerView blankAnswerView = new BlankAnswerView(this, CompoentUtils.parseBlankItems(text));

            layout.addView(blankAnswerView);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // No setResult is called, so the caller gets the default cancelled result and no
                // nextpage extra.
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("nextpage", true);
                intent.putExtra("isMainPage", isMainPage);
                // FeedDialogActivity uses the same code 900 and extras for its next button, so a
                // caller can handle both screens alike.
                BlankSelectFeedActivity.this.setResult(900, intent);
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

}
