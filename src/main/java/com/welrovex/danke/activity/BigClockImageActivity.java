/*
 * Shows one photo, given by the "url" intent extra, in a pager and returns a result to the caller.
 * The title's left button returns the photo list in the "photos" extra, after removing every URL
 * keyed in selectedKeys. The right button instead returns "delete" with the "position" the
 * activity was launched with. Pages come from buildPhotoPages, which wraps each URL in photoUrls
 * in a BigPickPhotoFragment and hands the list to the adapter.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.fragment.BigPickPhotoFragment;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.ViewPagerFixed;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BigClockImageActivity extends BaseActivity {

    private ViewPagerFixed viewPager;
    private ImageView rightButton;

    private ArrayList<Fragment> fragments;
    private FragmentListPagerAdapter adapter;

    /**
     * Keys are photo URLs; on the left button each key is removed from photoUrls before the list
     * is returned, and the Boolean values are never read.
     */
    private HashMap<String, Boolean> selectedKeys;

    /**
     * Index the caller passed in "position", defaulting to 0; it is echoed back unchanged on
     * delete and is not the pager's current page.
     */
    private int position;

    /**
     * Backs both the pages and the "photos" result; here it holds only the URL from the intent.
     */
    private ArrayList<String> photoUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_clock);

        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Removing the selected URLs means the caller gets back only the photos that
                // remain.
                Iterator it = selectedKeys.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Boolean> entry = (Map.Entry<String, Boolean>) it.next();
                    String key = entry.getKey();
                    photoUrls.remove(key);
                }

                Intent intent = new Intent();
                intent.putExtra("photos", photoUrls);
                setResult(RESULT_OK, intent);

                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        rightButton = (ImageView) findViewById(R.id.title_right);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setImageDrawable(CommonUtils.getTintedDrawable(this, R.drawable.icon_photo_delete, R.color.selected));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The delete result carries no URL, so the photo is identified only by the launch
                // position.
                Intent intent = new Intent();
                intent.putExtra("delete", true);
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);

                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        selectedKeys = new HashMap<>();

        position = getIntent().getIntExtra("position", 0);
        String shareLink = getIntent().getStringExtra("url");
        photoUrls = new ArrayList<>();
        // A missing "url" extra gives null, which is still added, so one page is always built.
        photoUrls.add(shareLink);

        fragments = new ArrayList<>();
        // The adapter starts on an empty list, and buildPhotoPages swaps in one fragment per
        // URL. The adapter must therefore exist before that call.
        adapter = new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments);
        buildPhotoPages();

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The first page is the only one, since photoUrls holds a single URL.
        viewPager.setCurrentItem(0);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The delete icon is the same on every page, so selecting a page only re-applies the
            // same tinted drawable.
            rightButton.setImageDrawable(CommonUtils.getTintedDrawable(BigClockImageActivity.this,
                    R.drawable.icon_photo_delete, R.color.selected));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds a fresh list on each call so pages are not duplicated; the fragments field then
     * points to the new list, not the one given to the adapter constructor.
     */
    private void buildPhotoPages() {
        if (photoUrls != null) {
            fragments = new ArrayList<>();
            for (int i = 0; i < photoUrls.size(); i++) {
                String url = photoUrls.get(i);
                fragments.add(BigPickPhotoFragment.newInstance(url));
            }

            adapter.setFragments(fragments);
        }
    }
}
