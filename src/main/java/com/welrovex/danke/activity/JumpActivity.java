/*
 * Logs the data URI of the launching intent, opens IndexActivity in a new task and finishes. The
 * URI itself is not passed on.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.os.Bundle;

import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.util.LogUtils;

public class JumpActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        LogUtils.log("uri=" + getIntent().getData());
        
        Intent intent = new Intent(this, IndexActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
