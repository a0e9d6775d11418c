/*
 * Full-screen pager for picking photos from the PhotoManager list, with one BigPickPhotoFragment
 * page per photo. The caller passes the already chosen paths ("selects"), a count of other
 * selections ("selectNum"), a limit ("maxNum", default 9), the start page and a page type. The
 * title's right area toggles the current photo's path in selectedPaths, and the badge shows that
 * path's 1-based order. Every exit goes through sendResult, which returns the paths, a "finished"
 * flag (false on back, true on submit) and the check box state; pageType 1 shows the check box
 * row.
 */
package com.welrovex.danke.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.Photo;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.fragment.BigPickPhotoFragment;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.manager.PhotoManager;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.ViewPagerFixed;
import com.welrovex.jdxkcompoents.utils.T;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The handler is built with this activity as its callback, and handleMessage reacts to its message
 * codes.
 */
public class BigPickPhotoActivity extends BaseActivity implements MessageHandlerCallback {

    private ViewPagerFixed viewPager;
    private TextView indexText;

    private ArrayList<Photo> photos;
    private ArrayList<Fragment> fragments;
    private FragmentListPagerAdapter adapter;

    /**
     * Read from the "upload" extra; the submit handler branches on it, but both branches send the
     * same result.
     */
    private boolean upload;
    /**
     * Comes from "selects" with no default, and onCreate calls size() on it, so the caller has to
     * supply it. List order is selection order and drives the badge number.
     */
    private ArrayList<String> selectedPaths;
    private LinearLayout pageTypeLayout;
    private CheckBox checkBox;
    private TextView checkText;

    private FrameLayout rootLayout;

    private FrameLayout rightLayout;
    private TextView submitButton;

    /**
     * Selections made outside this screen that count against maxNum. With selectNum 3 and maxNum
     * 9, adding fails once six paths are selected here.
     */
    private int selectNum;
    private int maxNum;

    private int pageType;

    private Handler handler = new HandlerHolder.WeakHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_photo_image);

        viewPager = (ViewPagerFixed) findViewById(R.id.viewpager);
        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                sendResult(false);

                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        rightLayout = (FrameLayout) findViewById(R.id.title_right);

        rootLayout = (FrameLayout) findViewById(R.id.abci_bar_root);
        // Top padding equal to the status bar height keeps the title bar clear of the status bar
        // drawn by initStatusBar.
        rootLayout.setPadding(0, CommonUtils.getStatusBarHeight(this), 0, 0);
        indexText = (TextView) findViewById(R.id.select_tag);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // The pager index is used directly as an index into photos. This relies on
                // buildPhotoPages building exactly one page per photo.
                if (selectedPaths.contains(photos.get(viewPager.getCurrentItem()).getPath())) {
                    selectedPaths.remove(photos.get(viewPager.getCurrentItem()).getPath());

                } else {
                    // The limit counts outside selections too; removing a path never reaches this
                    // check.
                    if (selectNum + selectedPaths.size() >= maxNum) {
                        T.showShort(BigPickPhotoActivity.this, "最多可选" + maxNum + "张照片");
                        SensorsDataAutoTrackHelper.trackViewOnClick(v);
                        return;
                    }
                    selectedPaths.add(photos.get(viewPager.getCurrentItem()).getPath());
                }

                // Badge and button are refreshed after both add and remove, so the badge numbers
                // of the remaining paths stay in order.
                updateSelectIndex(photos.get(viewPager.getCurrentItem()).getPath());
                updateSubmitButton(selectedPaths.size());
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        submitButton = (TextView) findViewById(R.id.finish);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // With nothing selected, the current photo becomes the selection; the bound check
                // keeps photos.get from failing on a pager index past the list.
                if (selectedPaths.size() <= 0) {
                    if (viewPager.getCurrentItem() < photos.size()) {
                        selectedPaths.add(photos.get(viewPager.getCurrentItem()).getPath());
                    }
                }

                // All three branches send finished=true and close the screen.
                if (selectedPaths.size() > 0) {
                    if (upload) {
                        sendResult(true);
                        finish();

                    } else {
                        sendResult(true);
                        finish();
                    }
                } else {
                    sendResult(true);
                    finish();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // The field refers to the singleton's list itself, so pages and indexes depend on that
        // list staying unchanged while this screen is open.
        photos = PhotoManager.getInstance().photos;
        selectedPaths = (ArrayList<String>) getIntent().getSerializableExtra("selects");
        upload = getIntent().getBooleanExtra("upload", false);
        selectNum = getIntent().getIntExtra("selectNum", 0);
        maxNum = getIntent().getIntExtra("maxNum", 9);

        int position = getIntent().getIntExtra("position", 0);
        pageType = getIntent().getIntExtra("pageType", 0);
        boolean liveSyn = getIntent().getBooleanExtra("liveSyn", false);

        fragments = new ArrayList<>();
        adapter = new FragmentListPagerAdapter<>(getSupportFragmentManager(), fragments);
        buildPhotoPages();

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The listener is added before setCurrentItem, and the badge for the start page is still
        // set explicitly below; the range check keeps photos.get valid when position is outside
        // the list.
        viewPager.setCurrentItem(position);
        // ViewPager raises limits below 1 to 1, so neighbouring pages are still kept.
        viewPager.setOffscreenPageLimit(0);
        if (position >= 0 && position < photos.size()) {
            updateSelectIndex(photos.get(viewPager.getCurrentItem()).getPath());
        }

        pageTypeLayout = (LinearLayout) findViewById(R.id.app_pagetype_one);
        // The listener reads checkBox, which is assigned below; this works because clicks only
        // arrive after onCreate returns.
        pageTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                boolean isSelect = !checkBox.isChecked();
                updateCheckState(isSelect);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        checkBox = (CheckBox) findViewById(R.id.app_check);
        checkText = (TextView) findViewById(R.id.app_check_tv);

        if (pageType == 1) {
            pageTypeLayout.setVisibility(View.VISIBLE);
        } else {
            pageTypeLayout.setVisibility(View.GONE);
        }

        // Both calls need submitButton, checkBox and checkText, so they come after all views are
        // found.
        updateSubmitButton(selectedPaths.size());
        updateCheckState(liveSyn);
    }

    /**
     * Sets the check box and colours its label: white when checked, grey otherwise.
     */
    private void updateCheckState(boolean liveSyn) {
        checkBox.setChecked(liveSyn);
        if (liveSyn) {
            checkText.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            checkText.setTextColor(Color.parseColor("#FF999999"));
        }
    }

    /**
     * Reads checkBox, so it may only run after onCreate has assigned it; every exit path calls it
     * before finish so the caller gets the selection.
     */
    private void sendResult(boolean finished) {

        Intent intent = new Intent();
        intent.putExtra("finished", finished);
        intent.putExtra("selects", selectedPaths);
        intent.putExtra("liveSyn", checkBox.isChecked());
        setResult(RESULT_OK, intent);
    }

    /**
     * Zero selections give a grey, disabled button with a plain label. A positive count gives an
     * orange, enabled button with the count in brackets, for example "(3)". pageType 1 picks the
     * send wording.
     */
    private void updateSubmitButton(int size) {
        if (size <= 0) {
            GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#DDDDDD",
                    (float) 36);
            submitButton.setBackgroundDrawable(gradientDrawable);
            submitButton.setEnabled(false);
            if (pageType == 1) {
                submitButton.setText("发送");
            } else {
                submitButton.setText("完成");
            }
        } else {
            GradientDrawable gradientDrawable = CommonUtils.createCornerDrawable("#FFAF0A",
                    (float) 36);
            submitButton.setBackgroundDrawable(gradientDrawable);
            submitButton.setEnabled(true);
            if (pageType == 1) {
                submitButton.setText("发送(" + size + ")");
            } else {
                submitButton.setText("完成(" + size + ")");
            }
        }
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.initStatusBar(this);
    }

    @Override
    public int[] getMinMargins() {
        return new int[]{0, CommonUtils.dpToPx(55.0F)};
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Uses the page index directly as a photos index, which holds because there is one
            // page per photo.
            updateSelectIndex(photos.get(position).getPath());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * With selectedPaths [a, b, c] and path b, the badge shows "2" on the selected background; a
     * path not in the list gets empty text and the unselected background.
     */
    private void updateSelectIndex(String path) {
        if (selectedPaths != null && selectedPaths.contains(path)) {
            int index = selectedPaths.indexOf(path) + 1;
            indexText.setBackgroundResource(R.drawable.photo_select_bg);
            indexText.setText(index + "");
        } else {
            indexText.setBackgroundResource(R.drawable.photo_disselect_bg);
            indexText.setText("");
        }
    }

    /**
     * Builds a fresh list on each call so pages are not duplicated, then hands it to the adapter.
     */
    private void buildPhotoPages() {
        if (photos != null) {
            fragments = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                fragments.add(BigPickPhotoFragment.newInstance(photos.get(i)));
            }

            adapter.setFragments(fragments);
        }
    }

    private ArrayList<String> pendingPaths = new ArrayList<>();
    private HashMap<String, String> pathMap = new HashMap<>();

    /**
     * Shows the shared loading popup with upload text; handleMessage dismisses it on code -1.
     */
    public void showLoading() {
        commonPopUp.showLoadingText("正在上传...");
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                sendResult(true);
                finish();
            }
            break;
            case -1: {
                commonPopUp.dismiss();
                T.showShort(this, "上传图片失败");
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        sendResult(false);

        finish();
    }
}
