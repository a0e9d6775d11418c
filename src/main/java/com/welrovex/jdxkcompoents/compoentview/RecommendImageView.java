/*
 * Shows one remote image inside a FrameLayout, stacked with a centered 40dp progress view and a
 * failure view. setUpImageView sizes the image to the screen width, keeping the given aspect
 * ratio, and starts a fetch through ImageManager with this view as the listener. The load
 * callbacks switch which of the three children is visible. Tapping the failure view refetches
 * preUrl. The progress view is created only in setUpImageView, so that call must come before any
 * callback or retry.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.listener.OnLoadImageListener;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.LoadImageProgress;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.felipecsl.gifimageview.library.GifImageView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class RecommendImageView extends FrameLayout  implements OnLoadImageListener {
    private Context context;
    private String url;
    private GifImageView imageView;
    private LoadImageProgress progressBar;
    private int mWidth;
    private View failedView;
    private String preUrl;

    public RecommendImageView(Context context) {
        this(context,null);
    }

    public RecommendImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        imageView = new GifImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        imageView.setBackgroundDrawable(new BitmapDrawable());
        // Inflated without a parent; its layout params are assigned in setUpImageView when it is
        // added.
        failedView = LayoutInflater.from(context).inflate(R.layout.layout_load_image_failed, null);
        failedView.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // A retry restores the translucent placeholder tint and the progress view, then
                // requests the same formatted URL for mWidth again.
                RecommendImageView.this.setBackgroundColor(Color.parseColor("#0a000000"));
                failedView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                int[] wah=Util.getScreenWidthAndSizeInPx();
                try {
                    ImageManager.getInstance().fetchImageByListener(imageView, BitmapUtils.formatImageUrl(preUrl, mWidth), wah[0],0, false, RecommendImageView.this);
                }catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });


    }
    /**
     * Each call removes all children and creates a new progress view, so calling it again replaces
     * the previous image rather than stacking another one.
     */
    public void setUpImageView(String url, int width, int height) {
        this.url=url;
        this.preUrl=url;
        setBackgroundColor(Color.parseColor("#0a000000"));
        int pw = Util.dip2px(40);
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(pw, pw);
        progressBarLayoutParams.gravity = Gravity.CENTER;

        progressBar =new LoadImageProgress(context);
        progressBar.setVisibility(VISIBLE);

        progressBar.setLayoutParams(progressBarLayoutParams);

        int[] screenWidthAndSizeInPx=Util.getScreenWidthAndSizeInPx();

        imageView.setMaxWidth(screenWidthAndSizeInPx[0]);

        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mWidth = screenWidthAndSizeInPx[0];
        // Height scales with the screen width; for example, a 750×500 image on a 1080px screen
        // gets 1080×720. When either dimension is not positive, the height stays wrap_content.
        if (width > 0 && height > 0) {
            int realHeight = (int) (height * (mWidth / (double) width));
            imageParams.width = mWidth;
            imageParams.height = realHeight;
        }
        imageParams.gravity = Gravity.CENTER;

        imageView.setLayoutParams(imageParams);
        imageView.setClickable(true);
        failedView.setLayoutParams(progressBarLayoutParams);
        removeAllViews();
        failedView.setVisibility(View.GONE);
        addView(imageView, imageParams);
        addView(progressBar, progressBarLayoutParams);
        addView(failedView, progressBarLayoutParams);
        try {
            // A thrown exception is only printed, leaving the progress view showing.
            ImageManager.getInstance().fetchImageByListener(imageView, BitmapUtils.formatImageUrl(preUrl, mWidth), screenWidthAndSizeInPx[0], 0, false, this);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
    @Override
    public void onLoadFailed() {
        // The image goes INVISIBLE rather than GONE, so it keeps its computed size and the failure
        // view stays centered in the same space.
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.INVISIBLE);
        failedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadSuccess() {
        // The white background is cleared a few lines later, so a loaded image ends with no
        // background at all; the version check picks setBackground on API 16 and above.
        setBackgroundColor(Color.WHITE);
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        failedView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(null);
        else
            setBackgroundDrawable(null);
    }

    @Override
    public void onProgress(float progress) {
        // Fractional progress is truncated toward zero.
        progressBar.setProgress((int)progress);
    }
}
