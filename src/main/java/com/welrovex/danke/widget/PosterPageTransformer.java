/*
 * Scales and raises the CardView in each pager page by how close the page is to the centre; pages
 * without that card are left as they are.
 */
package com.welrovex.danke.widget;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.welrovex.danke.R;

/**
 * Lifts the poster card in the middle of the pager: as a page scrolls to the centre its card grows
 * by up to a tenth and rises to eight times its base elevation (the shadow space the adapter
 * reserves with its maximum elevation); leaving, it shrinks back.
 */
public class PosterPageTransformer implements ViewPager.PageTransformer {
    private static final float MAX_ELEVATION_FACTOR = 8;
    private static final float SCALE_GAIN = 0.1f;

    public PosterPageTransformer(ViewPager viewPager, PagerAdapter adapter) {
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        CardView card = (CardView) page.findViewById(R.id.ipp_card);
        if (card == null) {
            return;
        }
        // The base elevation is derived from the card's maximum elevation, so the layout's maximum
        // sets both ends. With a maximum of 16, the base is 2 and a centred card reaches 16.
        float baseElevation = card.getMaxCardElevation() / MAX_ELEVATION_FACTOR;
        // Nearness is 1 at position 0 and 0 from one page away onward. At position 0.5 the card
        // scales to 1.05 and its elevation is 2 + 2 * 7 * 0.5 = 9.
        float nearness = 1 - Math.min(1, Math.abs(position));
        card.setScaleX(1 + SCALE_GAIN * nearness);
        card.setScaleY(1 + SCALE_GAIN * nearness);
        card.setCardElevation(baseElevation + baseElevation * (MAX_ELEVATION_FACTOR - 1) * nearness);
    }
}
