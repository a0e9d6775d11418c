/*
 * Shows one image full screen: onCreate reads the "url" string extra from the launching intent and
 * has Glide load it into the abci_image view.
 */
package com.welrovex.danke.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.bumptech.glide.Glide;

public class BigChatImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_chat_image);
        ImageView imageView = (ImageView) findViewById(R.id.abci_image);
        String shareLink = getIntent().getStringExtra("url");
        Glide.with(this).load(shareLink)
                .into(imageView);
    }
}
