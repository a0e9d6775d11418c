/*
 * Makes a stretch of text clickable and opens its url in CommonBrowseActivity, started from the
 * given context.
 */
package com.welrovex.danke.other;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welrovex.danke.activity.CommonBrowseActivity;

/** A link in a chat message that opens in the app's own browser page. */
public class X5URLSpan extends ClickableSpan {
    private final Context context;
    private final String url;

    public X5URLSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        // The page title is passed as an empty string.
        CommonBrowseActivity.startCommonBrowseActivity(context, url, "");
    }
}
