package com.welrovex.danke.widget;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.welrovex.danke.activity.CoursePosterActivity;

/**
 * Lifts the poster card in front while the pager scrolls: the card being left shrinks back and
 * loses elevation as the next one grows and rises, up to eight times the base elevation (the
 * shadow space the adapter reserves).
 */
public class PosterPageTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    private static final float MAX_ELEVATION_FACTOR = 8;
    private static final float SCALE_GAIN = 0.1f;

    private final CoursePosterActivity.PosterPageSource source;
    private float lastOffset;

    public PosterPageTransformer(ViewPager viewPager, CoursePosterActivity.PosterPageSource source) {
        this.source = source;
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int realCurrentPosition;
        int nextPosition;
        float realOffset;
        float baseElevation = source.getElevation();
        boolean goingLeft = lastOffset > positionOffset;
        // Going back, the page being left is position + 1 and the one coming is position.
        if (goingLeft) {
            realCurrentPosition = position + 1;
            nextPosition = position;
            realOffset = 1 - positionOffset;
        } else {
            nextPosition = position + 1;
            realCurrentPosition = position;
            realOffset = positionOffset;
        }
        if (nextPosition > source.getCount() - 1 || realCurrentPosition > source.getCount() - 1) {
            lastOffset = positionOffset;
            return;
        }
        CardView currentCard = source.getCardView(realCurrentPosition);
        if (currentCard != null) {
            currentCard.setScaleX(1 + SCALE_GAIN * (1 - realOffset));
            currentCard.setScaleY(1 + SCALE_GAIN * (1 - realOffset));
            currentCard.setCardElevation(baseElevation + baseElevation * (MAX_ELEVATION_FACTOR - 1) * (1 - realOffset));
        }
        CardView nextCard = source.getCardView(nextPosition);
        if (nextCard != null) {
            nextCard.setScaleX(1 + SCALE_GAIN * realOffset);
            nextCard.setScaleY(1 + SCALE_GAIN * realOffset);
            nextCard.setCardElevation(baseElevation + baseElevation * (MAX_ELEVATION_FACTOR - 1) * realOffset);
        }
        lastOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
    }
}
