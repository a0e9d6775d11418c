/*
 * Opens a full-screen pager over a list of image URLs. The start methods pack into the intent the
 * URLs, the start index and, when thumbnails are given, one screen rectangle per URL. onCreate
 * reads these back, and the adapter gives each page a transform fragment when a rectangle exists
 * for it, or a plain fragment otherwise. The indicator text follows the selected page.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.fragment.BigImageFragment;
import com.welrovex.danke.fragment.BigTransformImageFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows images full screen, one page each, starting at the given one. Started from a grid of
 * thumbnails, each page grows out of its thumbnail's place on screen and shrinks back into it.
 */
public class ImagePagerActivity extends BaseActivity {

    /** Where a thumbnail sits on screen, in pixels. */
    public static class ViewBounds implements Serializable {
        /**
         * All four fields stay 0 when no thumbnail matched the URL.
         */
        public int width;
        public int height;
        public int left;
        public int top;
    }

    private ArrayList<String> urls;
    private ArrayList<ViewBounds> bounds;
    private TextView indicator;

    public static void startImagePagerActivity(Context context, String url) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        startImagePagerActivity(context, urls, 0);
    }

    public static void startImagePagerActivity(Context context, ArrayList<String> urls, String currentUrl) {
        // indexOf gives -1 for a URL not in the list, so the pager then opens at the first image.
        startImagePagerActivity(context, urls, Math.max(0, urls.indexOf(currentUrl)));
    }

    public static void startImagePagerActivity(Context context, List<String> urls, int position) {
        start(context, urls, position, null);
    }

    /** Each page grows out of the matching image inside thumbnails (the n-th ImageView in it). */
    public static void startImagePagerActivity(Context context, List<String> urls, int position, View thumbnails) {
        ArrayList<ImageView> images = new ArrayList<>();
        // Images are collected depth first in layout order, so the i-th ImageView found is paired
        // with the i-th URL.
        collectImages(thumbnails, images);
        ArrayList<ViewBounds> bounds = new ArrayList<>();
        int[] location = new int[2];
        for (int i = 0; i < urls.size(); i++) {
            ViewBounds viewBounds = new ViewBounds();
            // URLs beyond the images found still get a ViewBounds left at zeros, so bounds always
            // has one entry per URL.
            if (i < images.size()) {
                ImageView image = images.get(i);
                // location is reused for each image, and its two values are copied out before the
                // next call overwrites them.
                image.getLocationOnScreen(location);
                viewBounds.width = image.getWidth();
                viewBounds.height = image.getHeight();
                viewBounds.left = location[0];
                viewBounds.top = location[1];
            }
            bounds.add(viewBounds);
        }
        start(context, urls, position, bounds);
    }

    private static void collectImages(View view, List<ImageView> images) {
        if (view instanceof ImageView) {
            images.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectImages(group.getChildAt(i), images);
            }
        }
    }

    private static void start(Context context, List<String> urls, int position, ArrayList<ViewBounds> bounds) {
        Intent intent = new Intent(context, ImagePagerActivity.class);
        // The copy gives the intent the ArrayList it requires, whatever kind of List was passed.
        intent.putStringArrayListExtra("urls", new ArrayList<>(urls));
        intent.putExtra("position", position);
        // This is null when no thumbnails were given; onCreate then reads null, and every page
        // uses BigImageFragment.
        intent.putExtra("bounds", bounds);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        urls = getIntent().getStringArrayListExtra("urls");
        bounds = (ArrayList<ViewBounds>) getIntent().getSerializableExtra("bounds");
        final int position = getIntent().getIntExtra("position", 0);
        // A missing extra leaves an empty pager rather than a crash in getCount.
        if (urls == null) {
            urls = new ArrayList<>();
        }
        // Only the page the user tapped plays the grow-in animation.
        BigTransformImageFragment.firstOpen = true;
        indicator = (TextView) findViewById(R.id.aip_indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.aip_pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                // Bounds from startImagePagerActivity hold one entry per URL, so the plain
                // fragment is reached only when no bounds were sent.
                if (bounds != null && i < bounds.size()) {
                    // position is the tapped page, passed along with each page's own index i.
                    return BigTransformImageFragment.newInstance(urls.get(i), bounds.get(i), position, i);
                }
                return BigImageFragment.newInstance(urls.get(i));
            }

            @Override
            public int getCount() {
                return urls.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                showIndicator(i);
            }
        });
        pager.setCurrentItem(position);
        showIndicator(position);
    }

    private void showIndicator(int position) {
        // The counter shows only when there is more than one image; pages count from 1, so the
        // third of five reads "3/5".
        indicator.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);
        indicator.setText((position + 1) + "/" + urls.size());
    }

    @Override
    public boolean playerNeedShow() {
        return false;
    }
}
