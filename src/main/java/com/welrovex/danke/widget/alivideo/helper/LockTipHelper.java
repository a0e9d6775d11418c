/*
 * Puts a small hint bubble into the activity's content view and removes it after SHOW_TIME through
 * a task posted on the player view. setEnabled, pause and destroy all go through hideTip, which
 * cancels that task before detaching the bubble. The bubble is built once and reused; only destroy
 * drops it. lockMode picks its placement and is read only when the bubble is attached.
 */
package com.welrovex.danke.widget.alivideo.helper;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.danke.widget.alivideo.base.AliBaseVideoPlayer;

/**
 * A tip over a fullscreen player that its screen can be locked: shown for a few seconds while the
 * helper is enabled and the player is not locked, beside the lock button in video mode (lock mode
 * 0) and above the bottom bar in audio mode (1).
 */
public class LockTipHelper {
    /**
     * Time, in milliseconds, before the tip hides itself.
     */
    private static final long SHOW_TIME = 3000;

    private final Activity activity;
    private final AliBaseVideoPlayer player;
    private LockStateListener lockListener;
    private TextView tipView;
    private boolean enabled;
    /**
     * 1 places the tip above the bottom bar; any other value places it beside the lock button.
     */
    private int lockMode;

    /**
     * Posted on the player view, so it is dropped if the player is detached.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideTip();
        }
    };

    public LockTipHelper(Activity activity, AliBaseVideoPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    public void setLockListener(LockStateListener listener) {
        this.lockListener = listener;
    }

    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    /** Enabling shows the tip (unless the player is locked); disabling hides it. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // With no lock listener, the player counts as unlocked and the tip shows.
        if (enabled && (lockListener == null || !lockListener.isLocked())) {
            showTip();
        } else {
            hideTip();
        }
    }

    /** Hides the tip for now; it stays enabled. */
    public void pause() {
        hideTip();
    }

    /**
     * Afterwards a later setEnabled(true) builds a new bubble.
     */
    public void destroy() {
        enabled = false;
        hideTip();
        if (tipView != null && tipView.getParent() instanceof ViewGroup) {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        }
        tipView = null;
    }

    private void showTip() {
        // Adding views to a finishing activity is skipped.
        if (activity.isFinishing()) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The bubble is styled only on first use; later calls reuse it.
        if (tipView == null) {
            tipView = new TextView(activity);
            tipView.setText("点击锁定屏幕");
            tipView.setTextColor(Color.WHITE);
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            int padding = dp(8);
            // Example: at a density of 2, dp(8) is 16 px on the sides and 8 px on top and bottom.
            tipView.setPadding(padding, padding / 2, padding, padding / 2);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#99000000"));
            background.setCornerRadius(dp(12));
            tipView.setBackgroundDrawable(background);
        }
        // Attaching happens only when the bubble is detached, so a lockMode change takes effect
        // only after the tip was hidden.
        if (tipView.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (lockMode == 1) {
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.bottomMargin = dp(56);
            } else {
                params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                params.leftMargin = dp(60);
            }
            content.addView(tipView, params);
        }
        // Keeps the bubble above any views added to the content view since.
        tipView.bringToFront();
        // Cancelling before posting restarts the 3-second countdown on every show, instead of
        // stacking timers.
        player.removeCallbacks(hideRunnable);
        player.postDelayed(hideRunnable, SHOW_TIME);
    }

    private void hideTip() {
        player.removeCallbacks(hideRunnable);
        if (tipView != null && tipView.getParent() instanceof ViewGroup) {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    public interface LockStateListener {
        boolean isLocked();
    }
}
