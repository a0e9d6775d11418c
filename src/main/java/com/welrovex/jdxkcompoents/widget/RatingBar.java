/*
 * Builds a horizontal row of starCount star ImageViews in the constructor, using XML attributes
 * for size, count, padding, drawables and clickability. setStar fills the first n stars and
 * empties the rest. When the bar is clickable, tapping a star sets the rating to that star's
 * 1-based position and reports it to OnRatingChangeListener.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.utils.Util;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class RatingBar extends LinearLayout {
    private float starImageSize;
    private int starCount;
    private float startPadding;
    private Drawable starEmptyDrawable;
    private Drawable starFillDrawable;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatingBar);
        // The defaults are a 30 dp star, 6 stars and no padding.
        starImageSize = typedArray.getDimension(R.styleable.RatingBar_starImageSize, Util.dip2px(30));
        starCount = typedArray.getInteger(R.styleable.RatingBar_starCount, 6);
        startPadding = typedArray.getDimension(R.styleable.RatingBar_starPadding, 0);
        starEmptyDrawable = typedArray.getDrawable(R.styleable.RatingBar_starEmpty);
        starFillDrawable = typedArray.getDrawable(R.styleable.RatingBar_starFill);
        // The fallback drawables are used only when there are no attributes at all; a layout that
        // leaves out starEmpty or starFill gets null drawables.
        if (attrs == null) {
            starEmptyDrawable = getResources().getDrawable(R.drawable.rating_star);
            starFillDrawable = getResources().getDrawable(R.drawable.rating_star_hl);
        }
        // This must be read before the loop, because click listeners are attached only when it is
        // true.
        mClickable = typedArray.getBoolean(R.styleable.RatingBar_clickable, false);

        for (int i = 0; i < starCount; i++) {
            ImageView starImageView = getStarImageView(context, attrs);
            if (mClickable) {
                starImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(View v) {
                        if (mClickable) {
                            // indexOfChild plus one makes the first star rating 1.
                            setStar(indexOfChild(v) + 1, false);
                            if (onRatingChangeListener != null) {
                                onRatingChangeListener.onRatingChange(indexOfChild(v) + 1);
                            }
                        }
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    }
                });
            }
            addView(starImageView);
        }
    }

    private OnRatingChangeListener onRatingChangeListener;
    private boolean mClickable;

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        this.onRatingChangeListener = onRatingChangeListener;
    }

    /**
     * Stars are created only in the constructor, so a new size does not resize stars that already
     * exist.
     */
    public void setStarImageSize(float starImageSize) {
        this.starImageSize = starImageSize;
    }

    private ImageView getStarImageView(Context context, AttributeSet attrs) {
        ImageView imageView = new ImageView(context);
        // Each star is a square whose side is the image size plus padding on both sides; a 30 px
        // star with padding 5 is 40×40, with horizontal padding only.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Math.round(starImageSize + startPadding * 2), Math.round(starImageSize + startPadding * 2));
        imageView.setLayoutParams(params);
        imageView.setPadding((int) startPadding, 0, (int) startPadding, 0);
        imageView.setImageDrawable(starEmptyDrawable);
        return imageView;
    }

    public void setStar(int star, boolean flag) {
        // star is clamped to [0, starCount]; setStar(3, true) on 6 stars fills 0 to 2, empties 3
        // to 5, and then puts the half star at index 3.
        if (star > starCount) {
            star = starCount;
        }
        if (star < 0) {
            star = 0;
        }
        for (int i = 0; i < star; i++) {
            ImageView starImageView = (ImageView) getChildAt(i);
            starImageView.setImageDrawable(starFillDrawable);
        }
        for (int i = starCount - 1; i >= star; i--) {
            ImageView starImageView = (ImageView) getChildAt(i);
            starImageView.setImageDrawable(starEmptyDrawable);
        }
        if (flag) {
            ImageView starImageView = (ImageView) getChildAt(star);
            starImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.yellow_star_half));
        }
    }

    public interface OnRatingChangeListener {
        void onRatingChange(int currRating);
    }
}
