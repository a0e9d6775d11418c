/*
 * Subclasses EditText with only the three standard view constructors. Each passes straight to the
 * parent, so it acts exactly as a plain EditText wherever it is used.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's plain text input.
 */
public class GeneralEditText extends EditText {

    public GeneralEditText(Context context) {
        super(context);
    }

    public GeneralEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeneralEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
