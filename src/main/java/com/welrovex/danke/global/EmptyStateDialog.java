/*
 * Keeps one lazily created Dialog holding an EmptyView and changes the view's state on each call.
 * showState creates the dialog on first need, sets the state and shows the dialog if it is hidden.
 * showContent dismisses it but keeps the objects for reuse. After detachActivity, every show call
 * returns early because activity is null.
 */
package com.welrovex.danke.global;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.welrovex.danke.R;
import com.welrovex.danke.widget.EmptyView;

/**
 * Covers a page below its 44dp title bar with an EmptyView until its data has come: loading
 * first, then either gone (the data is there) or the refresh button (the load failed). Back
 * while it shows leaves the page.
 */
public class EmptyStateDialog {
    private Activity activity;
    private final EmptyView.OnEmptyViewClickListener listener;
    private Dialog dialog;
    private EmptyView emptyView;

    public EmptyStateDialog(Activity activity, EmptyView.OnEmptyViewClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Shows the cover in its loading state. */
    public void show() {
        showState(EmptyView.STATE_REFRESH);
    }

    public void showLoadingState() {
        showState(EmptyView.STATE_REFRESH);
    }

    /** The data is there: the cover goes. */
    public void showContent() {
        if (emptyView != null) {
            emptyView.setState(EmptyView.STATE_LOADING);
        }
        dismissDialog();
    }

    /** The load failed: the refresh button shows. */
    public void showErrorState() {
        showState(EmptyView.STATE_REFRESH_DIRECT);
    }

    private void showState(int state) {
        // A dialog cannot be shown for an activity that is finishing or detached, so the call is
        // ignored then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog == null) {
            create();
        }
        emptyView.setState(state);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void create() {
        emptyView = new EmptyView(activity);
        emptyView.setEmptyViewClickListener(listener);
        dialog = new Dialog(activity, R.style.full_screen_dialog);
        dialog.setContentView(emptyView);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // activity is null after detachActivity, and then there is no page to finish.
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // No dimming, so the title bar left uncovered above the dialog keeps its full brightness.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Screen height minus 44dp rounded to pixels and minus the status bar. At 1920 px, density
        // 3 and a 72 px status bar: 44*3+0.5=132.5 gives 132, so 1920-132-72=1716 px, and gravity
        // BOTTOM places it just under the title bar.
        params.height = activity.getResources().getDisplayMetrics().heightPixels
                - (int) (44 * activity.getResources().getDisplayMetrics().density + 0.5f) - statusBarHeight();
        window.setAttributes(params);
    }

    private int statusBarHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Reads the platform's status_bar_height dimension by name; 0 when there is none.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The page is going: the cover lets go of it. */
    public void detachActivity() {
        // Drops the references without dismissing; a showing dialog stays up unless dismissDialog
        // ran first.
        dialog = null;
        emptyView = null;
        activity = null;
    }
}
