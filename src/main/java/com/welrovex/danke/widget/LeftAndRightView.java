/*
 * Compound view that inflates an arrow icon and a text label over a light background with rounded
 * left corners and square right corners. Alongside the views it keeps an animation duration,
 * rotation bounds and a bounce interpolator.
 */
package com.welrovex.danke.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.util.CommonUtils;

public class LeftAndRightView extends FrameLayout {

    private final long animDuration = 300;
    private BounceInterpolator bounceInterpolator;
    private ImageView arrowView;
    private TextView textView;
    private float maxRotation = 180;
    private float currentRotation = 0;

    public LeftAndRightView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LeftAndRightView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.view_left_and_right, this);
        arrowView = (ImageView) findViewById(R.id.ivArrow);
        textView = (TextView) findViewById(R.id.tv);
        RelativeLayout leftRightRoot = (RelativeLayout) findViewById(R.id.left_right_root);
        // The drawable is created with radius 0, and its corners are then set one by one.
        GradientDrawable bg = CommonUtils.createCornerDrawable("#fff5f5f5", 0);
        // GradientDrawable reads x and y radii per corner in the order top-left, top-right,
        // bottom-right, bottom-left, so only the two left corners are rounded, by 5dp each.
        bg.setCornerRadii(new float[]{CommonUtils.dpToPx(5), CommonUtils.dpToPx(5), 0, 0, 0, 0, CommonUtils.dpToPx(5), CommonUtils.dpToPx(5)});
        ViewCompat.setBackground(leftRightRoot, bg);
        bounceInterpolator = new BounceInterpolator();
    }
}
