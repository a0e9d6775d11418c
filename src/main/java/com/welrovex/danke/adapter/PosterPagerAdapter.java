/*
 * Supplies ViewPager pages of course posters, one per background image URL, each overlaying the
 * shared title, author and QR code bitmap on a card. Text sizes, margins and the QR size are
 * scaled from a 375-unit-wide design to the actual page width. The adapter keeps the card and
 * content view of each live page in position-indexed lists, filling them in instantiateItem and
 * clearing them in destroyItem. Through PosterPageSource, CoursePosterActivity can reach those
 * pages, getting null for pages not currently created. The card elevation is captured from the
 * first page built.
 */
package com.welrovex.danke.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.activity.CoursePosterActivity;
import com.welrovex.danke.util.CommonUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class PosterPagerAdapter extends PagerAdapter implements CoursePosterActivity.PosterPageSource {
    private String[] imageUrls;
    private String title;
    private String author;
    private Bitmap qrCode;

    /**
     * Both lists are pre-filled with one null per URL so set(position) works for any page and get
     * returns null until that page exists.
     */
    private List<CardView> cardViews;
    private List<View> contentViews;
    private float elevation;
    private int pageWidth;

    public PosterPagerAdapter(String title, String author, String[] imageUrls, Bitmap qrCode) {
        int[] size = CommonUtils.getScreenSize();
        // The page is the screen width minus 48 dp on each side; at a density of 3 on a 1080 px
        // screen that is 1080 − 288 = 792 px.
        pageWidth = size[0] - CommonUtils.dpToPx(48.0F) * 2;

        this.title = title;
        this.author = author;
        this.imageUrls = imageUrls;
        this.qrCode = qrCode;

        cardViews = new ArrayList<>();
        contentViews = new ArrayList<>();
        for (int i = 0; i < imageUrls.length; i++) {
            cardViews.add(null);
            contentViews.add(null);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_poster_page, container, false);
        container.addView(view);

        CardView cardView = (CardView) view.findViewById(R.id.ipp_card);
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        // Zero marks the elevation as not yet captured, so the first card's elevation becomes the
        // base used for every page.
        if (elevation == 0) {
            elevation = cardView.getCardElevation();
        }
        // This reserves shadow room for elevations up to eight times the base without the card
        // changing size.
        cardView.setMaxCardElevation(elevation * 8);
        cardViews.set(position, cardView);

        View contentView = view.findViewById(R.id.ipp_cl_content);
        contentViews.set(position, contentView);

        // poster layout is scaled from a 375-wide design
        float scale = (float) (pageWidth - cardView.getPaddingLeft() - cardView.getPaddingRight()) / 375;

        ImageView backgroundView = (ImageView) view.findViewById(R.id.ipp_iv_background);
        Glide.with(container.getContext()).load(imageUrls[position]).into(backgroundView);

        TextView titleView = (TextView) view.findViewById(R.id.ipp_tv_title);
        titleView.setText(title);
        ((ConstraintLayout.LayoutParams)titleView.getLayoutParams()).topMargin = (int) (120 * scale);
        ((ConstraintLayout.LayoutParams)titleView.getLayoutParams()).leftMargin = (int) (40 * scale);
        ((ConstraintLayout.LayoutParams)titleView.getLayoutParams()).rightMargin = (int) (40 * scale);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scale);

        TextView authorView = (TextView) view.findViewById(R.id.ipp_tv_author);
        authorView.setText(author);
        ((ConstraintLayout.LayoutParams)authorView.getLayoutParams()).topMargin = (int) (5 * scale);
        ((ConstraintLayout.LayoutParams)authorView.getLayoutParams()).leftMargin = (int) (40 * scale);
        ((ConstraintLayout.LayoutParams)authorView.getLayoutParams()).rightMargin = (int) (40 * scale);
        authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scale);

        ImageView qrView = (ImageView) view.findViewById(R.id.ipp_iv_qcode);
        ((ConstraintLayout.LayoutParams)qrView.getLayoutParams()).rightMargin = (int) (CommonUtils.dpToPx(2.0F) * scale);
        ((ConstraintLayout.LayoutParams)qrView.getLayoutParams()).bottomMargin = (int) (CommonUtils.dpToPx(2.0F) * scale);
        // The QR code is a square of 108 design units, so at scale 2.112 it is 228 px on each
        // side.
        qrView.getLayoutParams().height = (int) (108 * scale);
        qrView.getLayoutParams().width = (int) (108 * scale);
        qrView.setImageBitmap(qrCode);

        // onPageBound has an empty body.
        onPageBound(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
        // Clearing both entries makes getCardView and getContentView return null for a page that
        // has been destroyed.
        contentViews.set(position, null);
        cardViews.set(position, null);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as its key, so identity is the whole test.
        return view == o;
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }

    @Override
    public float getElevation() {
        return elevation;
    }

    @Override
    public CardView getCardView(int position) {
        return cardViews.get(position);
    }

    public View getContentView(int position) {
        return contentViews.get(position);
    }

    private void onPageBound(View view) {

    }


}
