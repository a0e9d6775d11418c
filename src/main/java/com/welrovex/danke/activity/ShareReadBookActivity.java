/*
 * Shows an invite-friends page for an album or, with a negative albumId, for the general campaign.
 * onCreate builds a list whose one header holds the cover image, the tip texts and the share
 * buttons, then loadBookShare requests the share data. A successful response is stored in
 * shareResponse and message 1005 is posted to mHandler; a failure posts 1002 with the error text.
 * onDataDone renders shareResponse through showShareInfo, which decodes the cover into coverBitmap
 * and fills the invited-user list. The share and save buttons then use coverBitmap and shareTitle.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.BindUsersAdapter;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.global.RuleDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetBookShareData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.widget.ShaderDrawable;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ShareReadBookActivity extends BaseLoadListActivity implements View.OnClickListener {
    private LinearLayout titleLeft;
    private TextView titleText;
    private TextView titleRightText;
    private View shadowView;

    private View headerView;

    private BindUsersAdapter adapter;

    private ImageView coverImage;
    private TextView contentTipText;
    private TextView bottomTipText;

    private LinearLayout shareRoot;

    private GetBookShareData shareData;
    /**
     * Stays null until the first successful load, so the click handlers check it before reading
     * it.
     */
    private GetBookShareData.GetBookShareResponse shareResponse;

    /**
     * Read from the albumId extra and -1 when the extra is missing. Any negative value makes
     * showShareInfo use the fixed campaign title.
     */
    private long albumId;
    /**
     * 分享时用到的标题：albumId小于0时用活动标题，否则用接口返回的标题
     */
    private String shareTitle;

    /**
     * Decoded from the response image in showShareInfo. The save button and both share buttons do
     * nothing while it is null.
     */
    private Bitmap coverBitmap;

    /**
     * Pass a negative albumId to open the general campaign page instead of one album.
     */
    public static void startShareReadBookActivity(Context context, long albumId) {
        Intent intent = new Intent(context, ShareReadBookActivity.class);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_read_book);
        albumId = getIntent().getLongExtra("albumId", -1L);

        titleLeft = (LinearLayout) findViewById(R.id.title_left);
        titleLeft.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("邀请好友，听好书");
        titleRightText = (TextView) findViewById(R.id.title_right_text);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText("活动规则");
        titleRightText.setOnClickListener(this);
        shadowView = findViewById(R.id.shadow_top);
        // Gradient for the top shadow; dispatchListViewOnScroll hides it while the list sits at
        // its very top.
        ShaderDrawable top = new ShaderDrawable(Color.parseColor("#0615213C"), Color.parseColor("#0015213C"), 0);
        ViewCompat.setBackground(shadowView, top);

        // initHeaderView needs listView from initListView. It also adds the header before
        // setAdapter, which older Android versions require.
        initListView();
        setLoadingView();
        initHeaderView();
        adapter = new BindUsersAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts header rows. With the one header added in initHeaderView,
                // position 0 maps to -1 and returns early, and position 1 maps to adapter item 0.
                int itemPosition = position - listView.getHeaderViewsCount();
                if(itemPosition<0||itemPosition>adapter.getCount()-1){
                    SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    return ;
                }
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
        // albumId must be copied in before loadBookShare sends the request.
        shareData = new GetBookShareData();
        shareData.albumId = albumId;
        loadBookShare();
    }

    private void loadBookShare() {
        addRequest(RequestApi.getInstance().getBookShare(shareData, new BaseRequest.BaseResponseListener<GetBookShareData.GetBookShareResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int resultCode, String msg, BaseResponse<GetBookShareData.GetBookShareResponse> response) {
                // Only resultCode 0 counts as success. The response is stored before message 1005
                // is posted, so whatever handles that message can read it.
                if (resultCode == 0) {
                    shareResponse = response.data;
                    mHandler.sendEmptyMessage(1005);
                    return;
                } else {
                    Message result = mHandler.obtainMessage();
                    // A null or empty msg becomes the generic failure text carried by message
                    // 1002.
                    result.obj = (msg == null || msg.length() < 1) ? "加载失败" : msg;
                    result.what = 1002;
                    mHandler.sendMessage(result);
                }
            }
        }));
    }

    @Override
    public void onDataDone(Message msg) {
        super.onDataDone(msg);
        // showShareInfo reads shareResponse without a null check, so onDataDone must only
        // follow a successful response.
        showShareInfo();

    }

    private void showShareInfo() {
        // An empty image string leaves coverBitmap null. BitmapFactory.decodeByteArray also
        // returns null for bytes it cannot decode, and the null checks in onClick then skip saving
        // and sharing.
        if (EmptyUtils.isNotEmpty(shareResponse.imgBase64)) {
            byte[] bitmapArray = Base64.decode(shareResponse.imgBase64, Base64.DEFAULT);
            coverBitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            coverImage.setImageBitmap(coverBitmap);
        }
        if (albumId < 0) {
            shareTitle = "听好书邀请拉新";//无特定专辑，活动分享
        } else {
            shareTitle = shareResponse.title;//接口有返回title的字段，直接用
        }
        // start and end bracket only the appended day count, e.g. 7 days colors just the 7.
        // setSpan runs after the whole sentence is built, so the indices are final.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("每邀请一位新用户下载并登录APP，你和TA均将免费获得");
        int start = builder.length();
        builder.append("" + shareResponse.inviteVip.days);
        int end = builder.length();
        builder.append("天听好书会员");
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        contentTipText.setText(builder);

        // Empty mode is set from the same bindUsers value that then replaces the adapter items.
        adapter.setEmptyMode(EmptyUtils.isEmpty(shareResponse.bindUsers));
        adapter.replaceAllItems(shareResponse.bindUsers);
        // A count of zero or less hides the summary line. Otherwise both numbers are colored, e.g.
        // 3 friends and 21 days give 已邀请 3 位好友，累计获得 21 天 with 3 and 21 highlighted.
        if (shareResponse.bindUserCount <= 0) {
            bottomTipText.setVisibility(View.GONE);
        } else {
            SpannableStringBuilder bottomTipBuilder = new SpannableStringBuilder();
            bottomTipBuilder.append("已邀请 ");
            int start1 = bottomTipBuilder.length();
            bottomTipBuilder.append("" + shareResponse.bindUserCount);
            int end1 = bottomTipBuilder.length();
            bottomTipBuilder.append(" 位好友，累计获得 ");
            int start2 = bottomTipBuilder.length();
            bottomTipBuilder.append("" + shareResponse.vipDays);
            int end2 = bottomTipBuilder.length();
            bottomTipBuilder.append(" 天“听好书”会员资格");
            bottomTipBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), start1, end1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            bottomTipBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a32")), start2, end2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            bottomTipText.setText(bottomTipBuilder);
            bottomTipText.setVisibility(View.VISIBLE);
        }

        // shareRoot starts hidden in initHeaderView and is shown only here, after the response has
        // been rendered.
        shareRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the list header that holds all share content and keeps references to its views for
     * showShareInfo and onClick.
     */
    private void initHeaderView() {
        headerView = View.inflate(this, R.layout.share_read_book_header, null);
        contentTipText = (TextView) headerView.findViewById(R.id.tv_content_tip);
        bottomTipText = (TextView) headerView.findViewById(R.id.tv_bottom_tip);
        coverImage = (ImageView) headerView.findViewById(R.id.iv_cover_image);
        LinearLayout wxFriendLayout = (LinearLayout) headerView.findViewById(R.id.wx_friend_layout);
        LinearLayout wxTimelineLayout = (LinearLayout) headerView.findViewById(R.id.wx_timeline_layout);
        LinearLayout saveImageLayout = (LinearLayout) headerView.findViewById(R.id.save_image_layout);

        wxFriendLayout.setOnClickListener(this);
        wxTimelineLayout.setOnClickListener(this);
        saveImageLayout.setOnClickListener(this);

        shareRoot = (LinearLayout) headerView.findViewById(R.id.share_root);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shareRoot.getLayoutParams();
        // Sizes the share block to fill the screen below the status bar and a 45dp strip. For
        // example, a 1920px screen, a 72px status bar and 45dp converted to 135px give 1713px.
        int height = CommonUtils.getScreenSize()[1] - CommonUtils.getStatusBarHeight(this) - CommonUtils.dpToPx(45.0F);
        params.height = height;
        shareRoot.setLayoutParams(params);
        shareRoot.setVisibility(View.GONE);
        listView.addHeaderView(headerView);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        ShareHelper shareHelper;
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.title_right_text:
                // The rules dialog opens only after a response with non-empty rules has arrived;
                // earlier taps do nothing.
                if (EmptyUtils.isNotEmpty(shareResponse) && EmptyUtils.isNotEmpty(shareResponse.rules)) {
                    new RuleDialog(this, shareResponse.rules).show();
                }
                break;
            case R.id.save_image_layout:
                if (EmptyUtils.isNotEmpty(coverBitmap)) {
                    try {
                        // If saving throws, the failure toast shows and no analytics event is
                        // recorded. On success the toast shows and the share is then recorded.
                        CommonUtils.saveBitmapToGallery(coverBitmap,this);
                        T.showShort(this,"保存成功");
                        AnalyticsTracker.trackShare("保存图片",
                                shareTitle, "听好书", 0, shareResponse == null ? "" : shareResponse.title, "",-1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        T.showShort(this,"保存失败");
                    }
                }
                break;
            case R.id.wx_friend_layout:
                if (EmptyUtils.isNotEmpty(coverBitmap)) {
                    // Both WeChat buttons build the same ShareHelper with the cover bitmap. They
                    // differ only in the channel number passed to shareToChannel.
                    shareHelper = new ShareHelper(this, 8, null, shareTitle, 0L, null, shareResponse == null ? "" : shareResponse.title, "");
                    shareHelper.setCategory("听好书");
                    shareHelper.setBitmap(coverBitmap);
                    shareHelper.shareToChannel(0);
                }
                break;
            case R.id.wx_timeline_layout:
                if (EmptyUtils.isNotEmpty(coverBitmap)) {
                    shareHelper = new ShareHelper(this, 8, null, shareTitle, 0L, null, shareResponse == null ? "" : shareResponse.title, "");
                    shareHelper.setCategory("听好书");
                    shareHelper.setBitmap(coverBitmap);
                    shareHelper.shareToChannel(1);
                }
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a rule dialog left open by the rules button when the screen is destroyed.
        RuleDialog.dismissDialog();
    }

    @Override
    public synchronized void dispatchListViewOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.dispatchListViewOnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        View firstItem = view.getChildAt(0);
        if (firstVisibleItem == 0 && EmptyUtils.isNotEmpty(firstItem) && firstItem.getTop() == 0) {
            shadowView.setVisibility(View.INVISIBLE);
        } else {
            shadowView.setVisibility(View.VISIBLE);
        }
    }
}
