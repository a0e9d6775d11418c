/*
 * TextView that keeps a String copy of its text and, when tapped, hands that word to an
 * OnWordClickListener before the tap is tracked.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class SearchHistoryTextView extends TextView implements View.OnClickListener {
    private OnWordClickListener wordClickListener;
    private String word;


    public SearchHistoryTextView(Context context) {
        // Delegates so both constructors register this view as its own click listener.
        this(context, null);
    }

    public SearchHistoryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Keeps word in step with text set through this overload, and null text is stored as an
        // empty string rather than null.
        super.setText(text, type);
        if (text != null) {
            word = text.toString();
        } else {
            word = "";
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Without a listener the tap is only tracked.
        if (wordClickListener != null) {
            wordClickListener.onWordClick(word);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public void setOnWordClickListener(OnWordClickListener listener) {
        this.wordClickListener = listener;
    }

    public interface OnWordClickListener {
        public void onWordClick(String word);
    }

    public String getWord() {
        return word;
    }
}
