/*
 * Keeps the elapsed time, the best record and the latest penalty, and rebuilds one label from them
 * on every change. The time and penalty updates arrive through the OnTimeUpdateListener methods;
 * setBest adds the best time.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.listener.OnTimeUpdateListener;
import com.welrovex.jdxkcompoents.net.data.PostLinkQuestionAnswerData;

/**
 * The running time of a link question, with the best time to beat; a wrong link shows its
 * penalty for a moment.
 */
public class QuestionLinkPageTimerView extends TextView implements OnTimeUpdateListener {
    /**
     * A penalty is shown only while the text is rebuilt within this many milliseconds of
     * showError.
     */
    private static final int ERROR_SHOW_TIME = 1000;

    private PostLinkQuestionAnswerData.QuestionLinkPartcipant best;
    private long duration;
    /**
     * Never cleared. It drops out of the text only once an update comes after the window has
     * passed.
     */
    private long errorExtra;
    private long errorShownAt;

    public QuestionLinkPageTimerView(Context context) {
        this(context, null);
    }

    public QuestionLinkPageTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.parseColor("#999999"));
    }

    public void setBest(PostLinkQuestionAnswerData.QuestionLinkPartcipant best) {
        this.best = best;
        updateText();
    }

    @Override
    public void onTimeUpdate(long duration) {
        this.duration = duration;
        updateText();
    }

    @Override
    public void showError(long errorExtra) {
        this.errorExtra = errorExtra;
        this.errorShownAt = System.currentTimeMillis();
        updateText();
    }

    private void updateText() {
        StringBuilder sb = new StringBuilder("用时 ").append(formatTime(duration));
        // The penalty is shown only when it is positive and the rebuild happens within 1000 ms of
        // showError. Without a later onTimeUpdate, it stays on screen.
        if (errorExtra > 0 && System.currentTimeMillis() - errorShownAt < ERROR_SHOW_TIME) {
            sb.append(" +").append(formatTime(errorExtra));
        }
        // The best time appears only after setBest gives a non-null participant.
        if (best != null) {
            sb.append("  最佳 ").append(formatTime(best.duration));
        }
        setText(sb.toString());
    }

    private static String formatTime(long time) {
        // Whole seconds and then tenths, truncated: 12345 ms gives "12.3''" and 999 ms gives
        // "0.9''".
        return time / 1000 + "." + (time % 1000) / 100 + "''";
    }
}
