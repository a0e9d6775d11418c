/*
 * Shows swipeable posters for one album and lets the user share, save or copy them. onCreate wires
 * the buttons and calls loadPoster, which requests the album's poster data. On success the
 * callback first renders the returned link into qrBitmap as a QR image. It then posts showPoster
 * through posterHandler, which stores the response in poster and builds the pager adapter with
 * that bitmap. Sharing and saving snapshot the current page with viewConversionBitmap. Until
 * showPoster has run, poster and posterPagerAdapter are null, and the two share buttons and the
 * link button return early.
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.adapter.PosterPagerAdapter;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.callback.MessageHandlerCallback;
import com.welrovex.danke.global.CopyCourseLinkDialog;
import com.welrovex.danke.global.HandlerHolder;
import com.welrovex.danke.global.SaveCodeDialog;
import com.welrovex.danke.global.ShareHelper;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAlbumPosterData;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.PosterPageTransformer;
import com.welrovex.jdxkcompoents.utils.T;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.Hashtable;

public class CoursePosterActivity extends BaseActivity implements MessageHandlerCallback{

    /**
     * If the album id is missing, onCreate reads it back as -1.
     */
    public static void actionToCoursePosterActivity(Activity activity,long albumId){
        Intent intent=new Intent(activity,CoursePosterActivity.class);
        intent.putExtra("albumId",albumId);
        activity.startActivity(intent);
    }

    private ViewPager posterPager;
    private PosterPagerAdapter posterPagerAdapter;
    private PosterPageTransformer pageTransformer;

    private GetAlbumPosterData.GetAlbumPosterResponse poster;
    private long albumId;
    private Bitmap qrBitmap;

    /**
     * Used only to post showPoster; handleMessage is empty because no messages are sent to it.
     */
    private HandlerHolder.WeakHandler posterHandler=new HandlerHolder.WeakHandler(this);



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_poster);
        initStatusBar();
        ((TextView) findViewById(R.id.title_text)).setText("课程海报");

        findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.title_root).setBackgroundColor(Color.parseColor("#f5f5f5"));
        findViewById(R.id.title_divider).setVisibility(View.GONE);
        findViewById(R.id.title_left).setBackgroundColor(Color.parseColor("#f5f5f5"));

        posterPager=(ViewPager)findViewById(R.id.acp_pager);

        //设置pager高度
        int pagerHeight= (CommonUtils.getScreenSize()[0]-2*CommonUtils.dpToPx(48))*3/2+CommonUtils.dpToPx(8)+CommonUtils.dpToPx(40);
        // Height is (getScreenSize()[0] minus 48dp per side) * 3 / 2 + 8dp + 40dp. For example,
        // with [0] = 1080 and 8dp = 24px: (1080 - 288) * 3 / 2 = 1188, plus 24 and 120 gives
        // 1332px. The multiplication comes before the division, so only the last step truncates.
        posterPager.getLayoutParams().height=pagerHeight;

        findViewById(R.id.acp_ll_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (posterPagerAdapter == null) { SensorsDataAutoTrackHelper.trackViewOnClick(v); return; }
                // Built with type 8 and empty strings and nulls; the image is supplied afterwards
                // by setBitmap.
                ShareHelper shareHelper=new ShareHelper(CoursePosterActivity.this, 8,null,"",0,null,"","");
                // Snapshots whichever page the pager shows at the moment of the click.
                shareHelper.setBitmap(viewConversionBitmap(posterPagerAdapter.getContentView(posterPager.getCurrentItem())));
                // Channel 0 here and channel 1 in the next listener; apart from that the two
                // listeners are identical.
                shareHelper.shareToChannel(0);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.acp_ll_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (posterPagerAdapter == null) { SensorsDataAutoTrackHelper.trackViewOnClick(v); return; }
                ShareHelper shareHelper=new ShareHelper(CoursePosterActivity.this, 8,null,"",0,null,"","");
                shareHelper.setBitmap(viewConversionBitmap(posterPagerAdapter.getContentView(posterPager.getCurrentItem())));
                shareHelper.shareToChannel(1);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.acp_ll_img).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Any exception lands in the catch and shows the failure toast, including one from
                // using the adapter before the poster has loaded.
                try {
                    CommonUtils.saveBitmapToGallery(viewConversionBitmap(posterPagerAdapter.getContentView(posterPager.getCurrentItem())),CoursePosterActivity.this);
                    T.showShort(CoursePosterActivity.this,"保存成功,请在手机相册查看");
                } catch (Exception e) {
                    e.printStackTrace();
                    T.showShort(CoursePosterActivity.this,"保存失败");
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        findViewById(R.id.acp_ll_link).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (poster == null) { SensorsDataAutoTrackHelper.trackViewOnClick(v); return; }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies poster.link as plain text, and the dialog then shows the same link.
                ClipData clip = ClipData.newPlainText("Label",poster.link);
                clipboard.setPrimaryClip(clip);
                CopyCourseLinkDialog copyCourseLinkDialog=new CopyCourseLinkDialog(CoursePosterActivity.this,poster.link);
                copyCourseLinkDialog.showCopyLinkDialog();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        findViewById(R.id.acp_ll_code).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // qrBitmap is null until the poster response arrives, and also if encoding failed;
                // the dialog receives it as it is.
                SaveCodeDialog saveCodeDialog=new SaveCodeDialog(CoursePosterActivity.this,qrBitmap);
                saveCodeDialog.show();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


        albumId=getIntent().getLongExtra("albumId",-1);
        loadPoster();
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap. The view must already be
     * laid out, because a width or height of zero makes createBitmap throw.
     */
    public Bitmap viewConversionBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }


    private void loadPoster() {

        GetAlbumPosterData data=new GetAlbumPosterData();
        data.id=albumId;
        // Non-zero codes are ignored, so the pager stays empty and the guarded buttons do nothing.
        RequestApi.getInstance().getAlbumPoster(data, new BaseRequest.BaseResponseListener<GetAlbumPosterData.GetAlbumPosterResponse>() {
            @Override
            public void onResponse(BaseRequestData originParams, int code, String msg, final BaseResponse<GetAlbumPosterData.GetAlbumPosterResponse> response) {
                if(code==0){
                    // Encoding happens before the post, so qrBitmap is ready when showPoster hands
                    // it to the adapter.
                    qrBitmap=createQrCode(response.data.link);
                    // showPoster touches views, so it is posted to posterHandler's thread instead
                    // of running directly in the callback.
                    posterHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPoster(response.data);
                        }
                    });

                }
            }
        });


    }


    private void showPoster(GetAlbumPosterData.GetAlbumPosterResponse response){

        // Kept for the copy-link button, which reads poster.link.
        this.poster =response;

        posterPagerAdapter=new PosterPagerAdapter(response.title,response.author,response.presetShareUrls,qrBitmap);
        pageTransformer=new PosterPageTransformer(posterPager,posterPagerAdapter);

        posterPager.setAdapter(posterPagerAdapter);
        // Passing false keeps the normal child drawing order.
        posterPager.setPageTransformer(false, pageTransformer);
    }




    /**
     * Encodes the link as a QR code with high error correction and UTF-8 text. Each set matrix
     * cell becomes a dark pixel and every other cell opaque white. A WriterException returns null
     * instead of a bitmap.
     */
    private Bitmap createQrCode(String link){
        Hashtable<EncodeHintType, Object> map = new Hashtable<>();
        //设置内容字符编码
        map.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        map.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        try {
            MultiFormatWriter multiWriter = new MultiFormatWriter();
            // 300x300 is the requested size; the code below sizes the pixel array from the
            // matrix's own width and height.
            BitMatrix matrix = multiWriter.encode(link, BarcodeFormat.QR_CODE, 300, 300, map);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] data = new int[w * h];

            // Pixels are stored row by row at index y * w + x; with w = 300, cell (5, 2) lands at
            // 605.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (matrix.get(x, y))
                        data[y * w + x] = 0xff000001;// 黑色
                    else
                        data[y * w + x] = 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The stride equals w because the array has no padding between rows.
            bitmap.setPixels(data, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }



    @Override
    public void handleMessage(Message msg) {


    }

    /**
     * From Lollipop on, content is laid out under a transparent status bar, and the first content
     * child fits system windows so it is padded clear of it. On KitKat the bar is made translucent
     * and a transparent spacer of status-bar height is added to the content root. Older versions
     * are left unchanged.
     */
    public void initStatusBar() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                mChildView.setFitsSystemWindows(true);
            }
            View view = new View(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.getStatusBarHeight(this));
            view.setLayoutParams(lp);
            view.setBackgroundColor(Color.TRANSPARENT);
            // The spacer is appended after the existing children of the content frame.
            mContentView.addView(view);
        }
    }




    /**
     * Contract for supplying poster pages: the page count, the card at a position, and an
     * elevation value.
     */
    public static interface PosterPageSource {

        int getCount();

        CardView getCardView(int position);

        float getElevation();
    }


}
