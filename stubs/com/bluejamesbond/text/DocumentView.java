// Stand-in for TextJustify-Android (com.bluejamesbond.text, not served by a registry):
// own code, written from the project's callers.
package com.bluejamesbond.text;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;


/**
 * Shows plain or formatted (span-styled) text with the alignment set, JUSTIFIED included (on
 * Android 8 and later), and fades in when first shown.
 */
public class DocumentView extends TextView {
    public static final int PLAIN_TEXT = 0;
    public static final int FORMATTED_TEXT = 1;

    public enum CacheConfig {
        NO_CACHE
    }

    public interface ITween {
        float get(float time, float start, float end, float duration);
    }

    private final int textFormat;
    private final IDocumentLayout.LayoutParams layoutParams = new IDocumentLayout.LayoutParams(this);
    private CacheConfig cacheConfig = CacheConfig.NO_CACHE;
    private int fadeInDuration;
    private int fadeInStepDelay = 16;
    private ITween fadeInTween;
    private boolean fadedIn;

    public DocumentView(Context context) {
        this(context, PLAIN_TEXT);
    }

    public DocumentView(Context context, int textFormat) {
        super(context);
        this.textFormat = textFormat;
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textFormat = PLAIN_TEXT;
    }

    public IDocumentLayout.LayoutParams getDocumentLayoutParams() {
        return layoutParams;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(textFormat == FORMATTED_TEXT || text == null ? text : text.toString(), type);
    }

    void applyAlignment(com.bluejamesbond.text.style.TextAlignment alignment) {
        int gravity = Gravity.START;
        if (alignment == com.bluejamesbond.text.style.TextAlignment.RIGHT) {
            gravity = Gravity.END;
        } else if (alignment == com.bluejamesbond.text.style.TextAlignment.CENTER) {
            gravity = Gravity.CENTER_HORIZONTAL;
        }
        setGravity(gravity | Gravity.TOP);
        // Below Android 8, JUSTIFIED falls back to start-aligned text here, whereas the library
        // justifies on every version with its own layout.
        if (Build.VERSION.SDK_INT >= 26) {
            setJustificationMode(alignment == com.bluejamesbond.text.style.TextAlignment.JUSTIFIED
                    ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
    }

    /** The view keeps no drawing cache; the setting is kept as given. */
    public void setCacheConfig(CacheConfig cacheConfig) {
        this.cacheConfig = cacheConfig;
    }

    public void setFadeInDuration(int durationMs) {
        this.fadeInDuration = durationMs;
    }

    public void setFadeInAnimationStepDelay(int stepDelayMs) {
        this.fadeInStepDelay = Math.max(1, stepDelayMs);
    }

    public void setFadeInTween(ITween tween) {
        this.fadeInTween = tween;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!fadedIn && fadeInDuration > 0 && fadeInTween != null) {
            fadedIn = true;
            final long start = SystemClock.uptimeMillis();
            setAlpha(0f);
            post(new Runnable() {
                @Override
                public void run() {
                    float elapsed = Math.min(SystemClock.uptimeMillis() - start, fadeInDuration);
                    setAlpha(Math.max(0f, Math.min(1f, fadeInTween.get(elapsed, 0f, 1f, fadeInDuration))));
                    if (elapsed < fadeInDuration) {
                        postDelayed(this, fadeInStepDelay);
                    } else {
                        setAlpha(1f);
                    }
                }
            });
        }
    }
}
