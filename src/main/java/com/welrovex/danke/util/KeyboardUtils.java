/*
 * Wraps InputMethodManager calls. show gives the view focus first, hide needs the view's window
 * token, and toggle uses the application context to flip whatever state the keyboard is in.
 */
package com.welrovex.danke.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welrovex.danke.global.MyApplication;

/** Shows and hides the soft keyboard. */
public class KeyboardUtils {

    private static InputMethodManager manager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Focuses the view and opens the keyboard for it. */
    public static void showKeyboard(View view) {
        // Focus is forced first, since showSoftInput acts on the view that has input focus.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // SHOW_IMPLICIT is a request the system may decline.
        manager(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        // The token comes from the view's window, so the view must be attached for this to reach
        // it.
        manager(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard() {
        manager(MyApplication.getInstance()).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
