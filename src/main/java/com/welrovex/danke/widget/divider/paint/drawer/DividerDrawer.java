/*
 * Callback for painting one divider strip within the rectangle bounds given.
 */
package com.welrovex.danke.widget.divider.paint.drawer;

import android.graphics.Canvas;

/**
 * Paints one divider strip of a grid in the rectangle given (top above bottom).
 */
public interface DividerDrawer {
    void draw(Canvas canvas, int left, int top, int right, int bottom);
}
