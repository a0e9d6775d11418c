/*
 * Shows a study-progress certificate for one album, which the server sends as a Base64 image along
 * with the user's avatar and nickname, and lets the user share it to several channels or save it
 * to the gallery. onCreate wires up the views and starts loadStudyProgressCert. That method's
 * listener stores the response and posts message 1005 to the inherited mHandler, or 1002 with an
 * error text. The onDataDone override calls showCert, which decodes the image into certBitmap and
 * picks shareTitle. onClick reads certBitmap, shareTitle and certResponse, so sharing and saving
 * do nothing until a certificate image has been decoded.
 */
package com.welrovex.danke.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseLoadListActivity;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetStudyProgressCertData;
import com.welrovex.danke.util.AnalyticsTracker;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.util.StatusBarUtils;
import com.welrovex.danke.widget.EmptyView;
import com.welrovex.danke.widget.selectRound.RoundedImageView;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ShareStudyProgressActivity extends BaseLoadListActivity implements View.OnClickListener {
    private LinearLayout titleLeftLayout;
    private TextView titleTextView;
    private RoundedImageView avatarImageView;
    private TextView nameTextView;
    private RoundedImageView certImageView;
    /**
     * Decoded certificate image, set only in showCert; every share and save branch in onClick
     * requires it to be non-empty.
     */
    private Bitmap certBitmap;
    private GetStudyProgressCertData certRequestData;
    /**
     * Last successful response; it stays null until a request succeeds, which is why onClick
     * guards each title lookup against null.
     */
    private GetStudyProgressCertData.GetStudyProgressCertResponse certResponse;

    private EmptyView emptyView;
    private long albumId;
    /**
     * Title passed to ShareHelper and to the save tracking; it stays null until showCert runs.
     */
    private String shareTitle;

    /**
     * Stores the album id under the "albumId" extra key, the same key onCreate reads back.
     */
    public static void startShareStudyProgressActivity(Context context, long albumId) {
        Intent intent = new Intent(context, ShareStudyProgressActivity.class);
        intent.putExtra("albumId", albumId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_study_progress);
        // A missing extra yields -1, and showCert then uses the fixed certificate title instead of
        // the server's title.
        albumId = getIntent().getLongExtra("albumId", -1);
        titleLeftLayout = (LinearLayout) findViewById(R.id.title_left);
        titleLeftLayout.setOnClickListener(this);
        titleTextView = (TextView) findViewById(R.id.title_text);
        titleTextView.setText("结业证书");
        certImageView = (RoundedImageView) findViewById(R.id.iv_cover_image);
        // Posted so the sizing runs after the view has been laid out; read directly in onCreate,
        // getHeight would still return 0.
        certImageView.post(new Runnable() {
            @Override
            public void run() {
                // Cap the certificate at 282x381 dp, otherwise keep its aspect ratio of 1:1.35
                int maxWith = CommonUtils.dpToPx(282);
                int maxHeight = CommonUtils.dpToPx(381);
                // Despite its name, this holds the view's height, and the width is derived from
                // it.
                int gridWidth = certImageView.getHeight();
                ViewGroup.LayoutParams layoutParams = certImageView.getLayoutParams();
                if (gridWidth > maxHeight) {
                    layoutParams.width = maxWith;
                    layoutParams.height = maxHeight;
                } else {
                    // Example: a view 810 px tall that is within the cap gets a width of 810 /
                    // 1.35 = 600 px, and its laid-out height is kept.
                    layoutParams.width = (int) (gridWidth / 1.35f);
                }
                certImageView.setLayoutParams(layoutParams);
            }
        });
        avatarImageView = (RoundedImageView) findViewById(R.id.assp_avator_iv);
        nameTextView = (TextView) findViewById(R.id.assp_avator_name);
        LinearLayout wxFriendLayout = (LinearLayout) findViewById(R.id.wx_friend_layout);
        LinearLayout wxTimeLineLayout = (LinearLayout) findViewById(R.id.wx_timeline_layout);
        LinearLayout qqLayout = (LinearLayout) findViewById(R.id.qq_layout);
        LinearLayout weiboLayout = (LinearLayout) findViewById(R.id.weibo_layout);
        LinearLayout saveImageLayout = (LinearLayout) findViewById(R.id.save_image_layout);
        wxFriendLayout.setOnClickListener(this);
        wxTimeLineLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        weiboLayout.setOnClickListener(this);
        saveImageLayout.setOnClickListener(this);

        emptyView = new EmptyView(this);
        emptyView.wrapView(findViewById(android.R.id.content));
        // Only taps on the refresh area retry, and a retry reuses the same certRequestData with
        // its album id.
        emptyView.setEmptyViewClickListener(new EmptyView.OnEmptyViewClickListener() {
            @Override
            public void onEmptyClick(View view) {
                switch (view.getId()) {
                    case R.id.empty_ll_refresh_layout:
                        loadStudyProgressCert();
                        break;
                }
            }
        });
        // The request object is built once here and reused by every retry, so the album id must be
        // set before the first load.
        certRequestData = new GetStudyProgressCertData();
        certRequestData.albumId = albumId;
        loadStudyProgressCert();
    }

    @Override
    public void initStatusBar() {
        StatusBarUtils.setStatusBarColor(this, "#F5F5F5");
    }

    private void loadStudyProgressCert() {
        // Puts the empty view into state 3 before each request, including retries.
        emptyView.setState(3);
        addRequest(RequestApi.getInstance().getStudyProgressCert(certRequestData, new BaseRequest.BaseResponseListener<GetStudyProgressCertData.GetStudyProgressCertResponse>() {
            @Override
            public void onResponse(BaseRequestData requestData, int errorCode, String message, BaseResponse<GetStudyProgressCertData.GetStudyProgressCertResponse> response) {
                if (errorCode == 0) {
                    // The response is stored before message 1005 is sent, so the data is already
                    // in place when that message is handled.
                    certResponse = response.data;
                    mHandler.sendEmptyMessage(1005);
                } else {
                    Message errorMessage = mHandler.obtainMessage();
                    // A null or empty server message is replaced with a default load-failure text,
                    // so message 1002 always carries some text.
                    if (message == null || message.length() < 1) {
                        message = "加载失败";
                    }
                    errorMessage.obj = message;
                    errorMessage.what = 1002;
                    mHandler.sendMessage(errorMessage);
                }
            }
        }));
    }

    @Override
    public void onDataDone(Message msg) {
        // Fills in the certificate before switching the empty view to state 2.
        super.onDataDone(msg);
        showCert();
        emptyView.setState(2);
    }

    @Override
    public void onLoadFailed(Message msg) {
        super.onLoadFailed(msg);
        // Switches the empty view to state 4 after the base class's failure handling.
        emptyView.setState(4);
    }


    private void showCert() {
        if (EmptyUtils.isEmpty(certResponse)) {
            return;
        }
        // Without Base64 data, certBitmap keeps its previous value (null on the first load), and
        // the share and save buttons then do nothing.
        if (EmptyUtils.isNotEmpty(certResponse.certBase64)) {
            byte[] decodedString = Base64.decode(certResponse.certBase64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that do not form a supported image, which
            // also leaves the share and save buttons inactive.
            certBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            certImageView.setImageBitmap(certBitmap);
        }
        if (albumId < 0) {
            shareTitle = "结业证书";
        } else {
            shareTitle = certResponse.title;
        }
        ((RequestBuilder) Glide.with(this).load(certResponse.avatar).dontAnimate()).into(avatarImageView);
        nameTextView.setText(certResponse.nick);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // Each share branch builds a fresh ShareHelper with the same arguments and differs only in
        // the channel code. The Weibo branch also replaces shareTitle with a sentence built around
        // the certificate title.
        switch (v.getId()) {
            case R.id.title_left:
                onBackPressed();
                break;
            case R.id.wx_friend_layout:
                if (EmptyUtils.isNotEmpty(certBitmap)) {
                    ShareHelper shareHelper = new ShareHelper(this, 8, null, shareTitle, 0, null, certResponse == null ? "" : certResponse.title, "");
                    shareHelper.setCategory("结业证书");
                    shareHelper.setBitmap(certBitmap);
                    shareHelper.shareToChannel(0);
                }
                break;
            case R.id.wx_timeline_layout:
                if (EmptyUtils.isNotEmpty(certBitmap)) {
                    ShareHelper shareHelper = new ShareHelper(this, 8, null, shareTitle, 0, null, certResponse == null ? "" : certResponse.title, "");
                    shareHelper.setCategory("结业证书");
                    shareHelper.setBitmap(certBitmap);
                    shareHelper.shareToChannel(1);
                }
                break;
            case R.id.qq_layout:
                if (EmptyUtils.isNotEmpty(certBitmap)) {
                    ShareHelper shareHelper = new ShareHelper(this, 8, null, shareTitle, 0, null, certResponse == null ? "" : certResponse.title, "");
                    shareHelper.setCategory("结业证书");
                    shareHelper.setBitmap(certBitmap);
                    shareHelper.shareToChannel(10001);
                }
                break;
            case R.id.weibo_layout:
                if (EmptyUtils.isNotEmpty(certBitmap)) {
                    // The share text wraps the certificate title in 《》 marks followed by a fixed
                    // slogan; a null response leaves the marks empty.
                    ShareHelper shareHelper = new ShareHelper(this, 8, null, "《" + (certResponse == null ? "" : certResponse.title) + "》结业啦！学业不易，全靠我努力！", 0, null, certResponse == null ? "" : certResponse.title, "");
                    shareHelper.setCategory("结业证书");
                    shareHelper.setBitmap(certBitmap);
                    shareHelper.shareToChannel(10002);
                }
                break;
            case R.id.save_image_layout:
                // A failed save is reported with a toast and a printed stack trace; the analytics
                // event is sent only after saveBitmapToGallery returns without throwing.
                if (EmptyUtils.isNotEmpty(certBitmap)) {
                    try {
                        CommonUtils.saveBitmapToGallery(certBitmap, this);
                        T.showShort(this, "保存成功,请在手机相册查看");
                        AnalyticsTracker.trackShare("保存图片", shareTitle, "结业证书", 0, certResponse == null ? "" : certResponse.title, "", -1);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                        T.showShort(this, "保存失败");
                    }
                }
                break;
        }
        // Runs for every click, including the back button and taps ignored because no bitmap
        // exists.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
