/*
 * Builds a read-only copy of a blank text by calling the parent's setup with 0, then setMode(2),
 * both in the constructor.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;

import com.welrovex.jdxkcompoents.bean.BlankItem;

import java.util.ArrayList;

/**
 * A blank-select question's text with every blank showing its right answer.
 */
public class BlankAnswerView extends BlankTextView {

    /**
     * No further call is needed after construction; the items are applied before the mode is set.
     */
    public BlankAnswerView(Context context, ArrayList<BlankItem> blankItems) {
        super(context);
        setup(blankItems, 0);
        setMode(2);
    }
}
