/*
 * Tab strip that turns on setShouldExpand in every constructor; the one-argument constructor
 * passes null attributes to the two-argument one, so both paths reach that call.
 */
package com.welrovex.danke.widget.tabscroll;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The study screen's tab strip: a {@link PagerSlidingTabStrip} whose tabs share its width.
 */
public class StudySlidingTabStrip extends PagerSlidingTabStrip {

    public StudySlidingTabStrip(Context context) {
        this(context, null);
    }

    public StudySlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShouldExpand(true);
    }
}
