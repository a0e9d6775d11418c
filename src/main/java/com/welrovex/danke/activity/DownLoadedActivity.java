/*
 * Lists one album's downloads in an audio tab, a video tab, or both, as chosen by the tabType
 * extra, and drives a shared edit mode for selecting and removing items. The activity owns the
 * select-all and remove buttons and always forwards them to the fragment on the current page. The
 * fragments call back through onUpdateEdit, onDataUpdate, onSelectAll, onDisSelectAll and
 * longClickDelete to keep the title, the edit bar and allSelected in step. While edit mode is on,
 * paging is locked, and the bottom margin in minMargins makes room for the edit bar. On destroy
 * the activity broadcasts a refresh if other code set isNeedRefreshList.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.FragmentListPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.base.BaseFragment;
import com.welrovex.danke.callback.DataUpdateListener;
import com.welrovex.danke.callback.LongClickDeleteListener;
import com.welrovex.danke.fragment.BaseDownloadedFragment;
import com.welrovex.danke.fragment.DownloadedAudioFragment;
import com.welrovex.danke.fragment.DownloadedVideoFragment;
import com.welrovex.danke.global.DeleteConfirmDialog;
import com.welrovex.danke.global.NetStorageDialog;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.ScrollControllViewPager;
import com.welrovex.danke.widget.alivideo.AliVideoFullController;
import com.welrovex.danke.widget.tabscroll.PagerSlidingTabStrip;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.List;

public class DownLoadedActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
        LongClickDeleteListener, DataUpdateListener {

    private TextView selectAllButton;
    private TextView removeButton;
    private TextView titleText;
    private TextView titleRight;
    private LinearLayout titleLeft;
    private RelativeLayout editRoot;
    private FrameLayout storageFrame;
    private LinearLayout tabRoot;
    private PagerSlidingTabStrip tabStrip;
    private ImageView topDivider;
    private ScrollControllViewPager contentPager;
    private ProgressBar storageProgress;
    private TextView storageText;
    private long albumId;
    private String tabType;
    private String albumTitle;
    private int[] minMargins = new int[]{0, 0};
    private ArrayList<BaseDownloadedFragment> fragments = new ArrayList<BaseDownloadedFragment>();
    private ArrayList<String> titles = new ArrayList<String>();
    private boolean allSelected = false;
    /**
     * Public flag set outside this class; when true, onDestroy sends the download-manager refresh
     * broadcast.
     */
    public boolean isNeedRefreshList;
    /**
     * Set only when tabType includes video; for "AUDIO" it stays null.
     */
    public DownloadedVideoFragment downloadedVideoFragment;

    /**
     * tabType is matched without regard to case against "ALL", "AUDIO" and "VIDEO". Any other
     * value builds no fragments.
     */
    public static void startDownLoadedActivityActivity(Context context, long albumId, String tabType, String albumTitle) {
        Intent intent = new Intent(context, DownLoadedActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("albumTitle", albumTitle);
        intent.putExtra("tabType", tabType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        Intent intent = getIntent();
        albumId = intent.getLongExtra("albumId", 0);
        tabType = intent.getStringExtra("tabType");
        albumTitle = intent.getStringExtra("albumTitle");
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(albumTitle);
        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleRight = (TextView) findViewById(R.id.title_right);
        titleRight.setOnClickListener(this);
        editRoot = (RelativeLayout) findViewById(R.id.ad_rl_edit_root);
        selectAllButton = (TextView) findViewById(R.id.ad_tv_select_all);
        removeButton = (TextView) findViewById(R.id.ad_tv_remove);
        selectAllButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        storageFrame = (FrameLayout) findViewById(R.id.ad_fl_storage);
        storageProgress = (ProgressBar) findViewById(R.id.ad_progress_storage);
        storageText = (TextView) findViewById(R.id.ad_tv_storage);
        tabRoot = (LinearLayout) findViewById(R.id.ad_tab_root);
        topDivider = (ImageView) findViewById(R.id.ad_top_divider);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.ad_tab);
        tabStrip.selectedTabTextColor = Color.parseColor("#FFAF0A");
        tabStrip.tabTextColor = Color.parseColor("#333333");
        contentPager = (ScrollControllViewPager) findViewById(R.id.ad_content_vp);
        // Swiping starts enabled. onDataUpdate later reads the scroll flag to tell whether edit
        // mode is on.
        contentPager.setScroll(true);

        // "ALL" builds audio at index 0 and video at index 1 and shows the tab row. A single type
        // hides the tab row, leaving one page.
        if ("ALL".equalsIgnoreCase(tabType)) {
            titles.add("音频");
            DownloadedAudioFragment audioFragment = DownloadedAudioFragment.newInstance(albumId);
            audioFragment.setListener(this);
            fragments.add(audioFragment);

            titles.add("视频");
            downloadedVideoFragment = DownloadedVideoFragment.newInstance(albumId);
            downloadedVideoFragment.setListener(this);
            fragments.add(downloadedVideoFragment);

            tabRoot.setVisibility(View.VISIBLE);
            topDivider.setVisibility(View.GONE);
        } else if ("AUDIO".equalsIgnoreCase(tabType)) {
            titles.add("音频");
            DownloadedAudioFragment audioFragment = DownloadedAudioFragment.newInstance(albumId);
            audioFragment.setListener(this);
            fragments.add(audioFragment);
            tabRoot.setVisibility(View.GONE);

        } else if ("VIDEO".equalsIgnoreCase(tabType)) {
            titles.add("视频");
            downloadedVideoFragment = DownloadedVideoFragment.newInstance(albumId);
            downloadedVideoFragment.setListener(this);
            fragments.add(downloadedVideoFragment);
            tabRoot.setVisibility(View.GONE);
        }
        FragmentListPagerAdapter pageAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
        pageAdapter.setTitleList((List) titles);
        contentPager.setAdapter(pageAdapter);
        tabStrip.setViewPager(contentPager);
        contentPager.addOnPageChangeListener(this);
    }

    public void updateStorageInfo() {
        long availableExternalBytes = FileStorage.getAvailableExternalBytes();
        long totalExternalBytes = FileStorage.getTotalExternalBytes();
        // Gives the share of storage used, rounded down. For example, 64 GB total with 16 GB free
        // gives 48 * 100 / 64 = 75. The product is computed in long before dividing.
        int percent = (int) (100 * (totalExternalBytes - availableExternalBytes) / totalExternalBytes);
        storageProgress.setProgress(percent);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("总空间");
        builder.append(Formatter.formatFileSize(this, totalExternalBytes));
        builder.append("/");
        builder.append("剩余");
        builder.append(Formatter.formatFileSize(this, availableExternalBytes));
        storageText.setText(builder);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;

            // Resets allSelected and the button label before the fragment switches edit mode, so
            // each edit session starts unselected.
            case R.id.title_right:
                allSelected = false;
                selectAllButton.setText("全部选中");
                fragments.get(contentPager.getCurrentItem()).updateEditMode();
                break;

            case R.id.ad_tv_select_all:
                // Flips allSelected and the label, then tells the current fragment to select or
                // clear every item to match.
                if (allSelected) {
                    allSelected = false;
                    selectAllButton.setText("全部选中");
                    fragments.get(contentPager.getCurrentItem()).disSelectAll();
                } else {
                    allSelected = true;
                    selectAllButton.setText("取消全选");
                    fragments.get(contentPager.getCurrentItem()).selectAll();
                }
                break;

            case R.id.ad_tv_remove:
                // Confirmation is offered only when the current fragment reports haveRemove. Confirm
                // acts on the tab current at that moment; paging is locked during edit, so that is
                // the same tab.
                if (fragments.get(contentPager.getCurrentItem()).haveRemove()) {
                    NetStorageDialog deleteConfirmDialog = new NetStorageDialog(this);
                    deleteConfirmDialog.setCallback(new NetStorageDialog.DeleteCallback() {
                        // Confirming removes from whichever fragment is current at that moment;
                        // cancelling leaves everything as it was.
                        @Override
                        public void onConfirm() {
                            fragments.get(contentPager.getCurrentItem()).remove();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    deleteConfirmDialog.show();
                }
                break;

            default:
                break;
        }
        SensorsDataAutoTrackHelper
                .trackViewOnClick(view);
    }

    /**
     * Called by a fragment when all its items become selected by hand. It only updates the flag
     * and label and does not call back into the fragment.
     */
    public void onSelectAll() {
        if (!allSelected) {
            allSelected = true;
            selectAllButton.setText("取消全选");
        }
    }

    /**
     * The reverse of onSelectAll, for when a fragment's selection stops being complete.
     */
    public void onDisSelectAll() {
        if (allSelected) {
            allSelected = false;
            selectAllButton.setText("全部选中");
        }
    }

    public int[] getMinMargins() {
        return minMargins;
    }

    @Override
    public void onBackPressed() {
        // A back press that closes a fullscreen video is used up here, so the activity stays open.
        if (AliVideoFullController.exitFullscreenIfShowing((Context) this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static delete dialog is closed so it does not outlive the activity.
        DeleteConfirmDialog.dismissDialog();
        if (isNeedRefreshList) {
            sendBroadcast(new Intent("com.welrovex.danke.downloadmanagerrefresh"));
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        tabStrip.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    public void onPageSelected(int position) {
        // onDataUpdate runs first so the edit controls match whether the newly shown tab has
        // items.
        onDataUpdate();
        tabStrip.onPageSelected(position);
        ((BaseFragment) fragments.get(position)).trackPageStart();
    }

    public void onPageScrollStateChanged(int state) {
        tabStrip.onPageScrollStateChanged(state);
    }

    @Override
    public void onUpdateEdit(boolean isEdit) {
        // Entering edit mode shows the edit bar, keeps 46dp at the bottom for it, locks paging,
        // dims the tabs and hides the storage bar. Leaving reverses each step.
        if (isEdit) {
            titleRight.setText("取消");
            editRoot.setVisibility(View.VISIBLE);
            minMargins[1] = CommonUtils.dpToPx(46.0F);
            contentPager.setScroll(false);
            contentPager.setLockPage(true);
            tabStrip.setAlpha(0.5f);
            storageFrame.setVisibility(View.GONE);
        } else {
            titleRight.setText("编辑");
            editRoot.setVisibility(View.GONE);
            minMargins[1] = 0;
            contentPager.setScroll(true);
            contentPager.setLockPage(false);
            tabStrip.setAlpha(1);
            storageFrame.setVisibility(View.VISIBLE);
        }
        // Applies the new minMargins[1] to the play window.
        layoutPlayWindow();
    }

    @Override
    public void onDataUpdate() {
        // If every fragment is empty, the screen leaves through onBackPressed, which may first
        // only exit fullscreen video.
        boolean allEmpty = true;
        for (int i = 0; i < fragments.size(); i++) {
            if (!fragments.get(i).isEmpty()) {
                allEmpty = false;
                break;
            }
        }
        if (allEmpty) {
            onBackPressed();
        } else {
            // The current tab has no items, so it hides the edit controls and leaves edit mode.
            if (fragments.get(contentPager.getCurrentItem()).isEmpty()) {
                editRoot.setVisibility(View.GONE);
                titleRight.setVisibility(View.GONE);
                onUpdateEdit(false);
            } else {
                // Scrolling is disabled only while edit mode is on, so this check keeps the edit
                // bar shown during editing and hidden otherwise.
                if (contentPager.isScrollEnabled()) {
                    editRoot.setVisibility(View.GONE);
                } else {
                    editRoot.setVisibility(View.VISIBLE);
                }
                titleRight.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void longClickDelete(Object object) {
        // A long-press delete from a list is passed to the fragment on the current page.
        fragments.get(contentPager.getCurrentItem()).deleteItem(object);
    }
}
