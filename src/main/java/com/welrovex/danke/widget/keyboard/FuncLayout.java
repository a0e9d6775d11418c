/*
 * Panels are registered by key and stacked, full size, in this layout; showFuncView makes exactly
 * one of them visible. The layout's own visibility and height go through setVisibility(boolean),
 * which applies the stored height and tells every FuncLayoutListener of the pop or close.
 * toggleFuncView decides between the keyboard and a panel, changeFuncKey takes the keyboard's
 * height, and hideAllFuncView clears everything back to DEF_KEY.
 */
package com.welrovex.danke.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pull-up panels that take the soft keyboard's place, each under a key. One panel shows
 * at a time; currentFuncKey is the key of what is up (a panel, or the keyboard's own key).
 */
public class FuncLayout extends LinearLayout {
    /**
     * Marks that no panel is up.
     */
    public static final int DEF_KEY = Integer.MIN_VALUE;

    private final SparseArray<View> funcViews = new SparseArray<>();
    private final List<FuncLayoutListener> funcLayoutListeners = new ArrayList<>();
    private OnFuncChangeListener onFuncChangeListener;
    public int currentFuncKey = DEF_KEY;
    /** The panels' height: the keyboard's, once known; until then their own. */
    private int funcHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public FuncLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The layout starts hidden until a panel is shown.
        setVisibility(GONE);
    }

    public void addFuncView(int key, View view) {
        // A key that is already used is ignored; the first view registered under it is kept.
        if (funcViews.get(key) != null) {
            return;
        }
        funcViews.put(key, view);
        // Every panel fills the layout; only one is visible at a time.
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(GONE);
    }

    /**
     * Same key as the panel up: swaps between it and the keyboard. Another key: closes the
     * keyboard if it is up and shows that panel.
     */
    public void toggleFuncView(int key, boolean isKeyboardPopped) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (currentFuncKey == key) {
            // With the same key, only the keyboard is hidden or shown. The panel's visibility is
            // not changed here, and with no focused view nothing is shown.
            if (isKeyboardPopped) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            } else {
                View focus = getRootView().findFocus();
                if (focus != null) {
                    imm.showSoftInput(focus, 0);
                }
            }
        } else {
            // The keyboard is hidden before the other panel is shown, so the two are not up
            // together.
            if (isKeyboardPopped) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            showFuncView(key);
        }
    }

    public void showFuncView(int key) {
        // An unknown key is ignored and leaves the current key unchanged.
        if (funcViews.get(key) == null) {
            return;
        }
        for (int i = 0; i < funcViews.size(); i++) {
            // Hides every panel except the one under key.
            funcViews.valueAt(i).setVisibility(funcViews.keyAt(i) == key ? VISIBLE : GONE);
        }
        currentFuncKey = key;
        // Applies funcHeight and tells the listeners of the pop.
        setVisibility(true);
        if (onFuncChangeListener != null) {
            onFuncChangeListener.showIndicator(key);
        }
    }

    public void hideAllFuncView() {
        for (int i = 0; i < funcViews.size(); i++) {
            funcViews.valueAt(i).setVisibility(GONE);
        }
        // Resets the current key so that isFuncViewHidden is true again.
        currentFuncKey = DEF_KEY;
        setVisibility(false);
    }

    /** True while no panel is up (only the keyboard, or nothing). */
    public boolean isFuncViewHidden() {
        // The current key is DEF_KEY or the keyboard's own key, so no panel view matches it.
        return funcViews.get(currentFuncKey) == null;
    }

    public int getCurrentFuncKey() {
        return currentFuncKey;
    }

    /** Takes the keyboard's height for the panels. */
    public void changeFuncKey(int height) {
        this.funcHeight = height;
        // If the layout is showing, the height is applied now. Otherwise it is used at the next
        // show.
        if (getVisibility() == VISIBLE) {
            setVisibility(true);
        }
    }

    public void setVisibility(boolean visible) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (visible) {
            setVisibility(VISIBLE);
            // Before the layout has a parent, getLayoutParams is null and the height is not
            // applied.
            if (params != null) {
                params.height = funcHeight;
                setLayoutParams(params);
            }
            for (FuncLayoutListener listener : funcLayoutListeners) {
                // Listeners hear a pop on every call, even when the layout was already visible.
                listener.OnFuncPop(funcHeight);
            }
        } else {
            setVisibility(GONE);
            for (FuncLayoutListener listener : funcLayoutListeners) {
                listener.OnFuncClose();
            }
        }
    }

    public void setOnFuncChangeListener(OnFuncChangeListener listener) {
        this.onFuncChangeListener = listener;
    }

    public void addFuncLayoutListener(FuncLayoutListener listener) {
        funcLayoutListeners.add(listener);
    }

    public interface OnFuncChangeListener {
        /** The panel under key (or the keyboard's key) is now the one up. */
        void showIndicator(int key);
    }

    public interface FuncLayoutListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }
}
