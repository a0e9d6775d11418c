/*
 * Draws three bars and a text thumb from progress, maxProgress and cacheProgress, and turns
 * touches back into progress with the same thumb geometry. getThumbCenter and moveTo share one
 * mapping: the thumb's centre moves along the padded width minus the thumb's own width, so the
 * thumb stays inside the view. While a drag runs, the tracking flag makes setProgress ignore
 * outside updates. moveTo reports each touch's value to the listener.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Playback bar in milliseconds: a buffered bar under a played bar, and a rounded thumb that shows
 * the played time as "mm:ss / mm:ss". Dragging the thumb reports to the SeekBarListener.
 * Colours are resource ids; the cache progress is a percentage of the whole bar.
 */
public class CustomSeekBar extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int maxProgress = 100;
    private int progress;
    /**
     * Percent of the whole bar, 0–100, unrelated to maxProgress.
     */
    private int cacheProgress;
    private float progressBarHeight;
    private float cacheProgressBarHeight;
    private int progressBarColor = Color.parseColor("#FFAF0A");
    private int cacheProgressBarColor = Color.LTGRAY;
    private int backgroundBarColor = Color.parseColor("#EEEEEE");
    private int textBgColor = Color.WHITE;
    private int textColor = Color.BLACK;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean tracking;
    private SeekBarListener listener;

    public CustomSeekBar(Context context) {
        this(context, null);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBarHeight = dp(2);
        cacheProgressBarHeight = dp(2);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The default text size is in dp, so it ignores the user's font scale until setTextSize
        // sets an sp size.
        textPaint.setTextSize(dp(10));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setProgressListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /** Ignored while the user drags the thumb, so playback ticks don't pull it away. */
    public void setProgress(int progress) {
        if (tracking) {
            return;
        }
        // Clamped to 0..maxProgress when set. A later, smaller setMaxProgress does not clamp the
        // value again.
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setCacheProgress(int percent) {
        this.cacheProgress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    /** Heights in dp. */
    public void setProgressBarHeight(int height) {
        this.progressBarHeight = dp(height);
        invalidate();
    }

    public void setCacheProgressBarHeight(int height) {
        this.cacheProgressBarHeight = dp(height);
        invalidate();
    }

    public void setProgressBarColor(int colorRes) {
        this.progressBarColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setCacheProgressBarColor(int colorRes) {
        this.cacheProgressBarColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setTextBgColor(int colorRes) {
        this.textBgColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setTextColor(int colorRes) {
        this.textColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    /** Size in sp. */
    public void setTextSize(int size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    /** The played and total time, as shown on the thumb: "01:05 / 04:30". */
    public String getProgressText() {
        return formatTime(progress) + " / " + formatTime(maxProgress);
    }

    private static String formatTime(long millis) {
        // Integer division drops the milliseconds, and minutes are not split into hours: 65999 ms
        // gives 01:05, and 3725000 ms gives 62:05.
        long seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    private float getThumbWidth() {
        // The thumb is the text plus 8 dp on each side, so it widens when the text grows, as past
        // 99:59.
        return textPaint.measureText(getProgressText()) + dp(16);
    }

    /** The thumb's centre, in pixels from the view's left edge. */
    private float getThumbCenter() {
        float thumbWidth = getThumbWidth();
        // Example: width 500, no padding and a 100 px thumb give a track of 400. Progress 30000 of
        // 120000 gives fraction 0.25 and centre 50 + 100 = 150. maxProgress 0 keeps the thumb at
        // the left end.
        float track = getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth;
        float fraction = maxProgress > 0 ? progress / (float) maxProgress : 0;
        return getPaddingLeft() + thumbWidth / 2 + track * fraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        float thumbCenter = getThumbCenter();

        barPaint.setColor(backgroundBarColor);
        rect.set(left, centerY - cacheProgressBarHeight / 2, right, centerY + cacheProgressBarHeight / 2);
        // The background and cache bars share cacheProgressBarHeight. The cache bar reuses rect
        // and moves only its right edge.
        canvas.drawRoundRect(rect, cacheProgressBarHeight / 2, cacheProgressBarHeight / 2, barPaint);
        barPaint.setColor(cacheProgressBarColor);
        rect.right = left + (right - left) * cacheProgress / 100f;
        canvas.drawRoundRect(rect, cacheProgressBarHeight / 2, cacheProgressBarHeight / 2, barPaint);
        barPaint.setColor(progressBarColor);
        // The played bar ends at the thumb's centre, not at its share of the full width, so it
        // always meets the thumb.
        rect.set(left, centerY - progressBarHeight / 2, thumbCenter, centerY + progressBarHeight / 2);
        canvas.drawRoundRect(rect, progressBarHeight / 2, progressBarHeight / 2, barPaint);

        String text = getProgressText();
        float thumbWidth = getThumbWidth();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Text height plus 6 dp, capped at the view's height so the thumb is never clipped at the
        // top or bottom.
        float thumbHeight = Math.min(getHeight(), metrics.descent - metrics.ascent + dp(6));
        rect.set(thumbCenter - thumbWidth / 2, centerY - thumbHeight / 2, thumbCenter + thumbWidth / 2, centerY + thumbHeight / 2);
        barPaint.setColor(progressBarColor);
        canvas.drawRoundRect(rect, thumbHeight / 2, thumbHeight / 2, barPaint);
        barPaint.setColor(textBgColor);
        // Painting the inset fill over the first shape leaves a 1 dp ring in the played colour.
        rect.inset(dp(1), dp(1));
        canvas.drawRoundRect(rect, thumbHeight / 2, thumbHeight / 2, barPaint);
        textPaint.setColor(textColor);
        // Moving the baseline by half of ascent plus descent puts the text's middle on centerY.
        canvas.drawText(text, thumbCenter, centerY - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                tracking = true;
                // Moving on ACTION_DOWN makes a plain tap jump the thumb there. progress reaches
                // the listener before onStartTrackingTouch.
                moveTo(event.getX());
                if (listener != null) {
                    listener.onStartTrackingTouch(getThumbCenter());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                if (listener != null) {
                    listener.onTrackingTouch(getThumbCenter());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The last position is applied while tracking is still true, and only then is
                // setProgress allowed to move the thumb again.
                moveTo(event.getX());
                tracking = false;
                if (listener != null) {
                    listener.onStopTrackingTouch();
                }
                break;
        }
        return true;
    }

    private void moveTo(float x) {
        float thumbWidth = getThumbWidth();
        float track = getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth;
        // Inverse of getThumbCenter: in the example above, x = 150 gives (150 - 0 - 50) / 400 =
        // 0.25, that is 30000. Touches beyond either end clamp to 0 or max. A view too narrow for
        // the thumb gives 0.
        float fraction = track > 0 ? (x - getPaddingLeft() - thumbWidth / 2) / track : 0;
        fraction = Math.max(0, Math.min(1, fraction));
        // The cast truncates, so the value rounds down.
        progress = (int) (maxProgress * fraction);
        invalidate();
        if (listener != null) {
            listener.progress(progress);
        }
    }

    public interface SeekBarListener {
        /**
         * Called by moveTo on every handled touch event, ACTION_UP included, even when the value
         * did not change.
         */
        void progress(int progress);

        /** unitWidth: the thumb's centre, in pixels from the bar's left edge. */
        void onStartTrackingTouch(float unitWidth);

        void onTrackingTouch(float unitWidth);

        void onStopTrackingTouch();
    }
}
