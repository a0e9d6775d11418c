/*
 * Supplies a count and a view per index for TagView.
 */
package com.welrovex.danke.widget.tagview;

import android.view.View;

public abstract class TagAdapter {

    public abstract int getCount();

    public abstract View getView(int index);

}
