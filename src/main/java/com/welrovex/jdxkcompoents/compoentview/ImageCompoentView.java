/*
 * Displays one remote image inside a frame that stacks a failure view, the image and a centered
 * progress indicator, and sizes the image from the screen width and its given dimensions. The
 * constructor picks a loader by courseId: the values -1 and -100 go through ImageManager, and any
 * other id goes through CourseImageManager. Loaders that receive this view as listener report
 * through onProgress, onLoadSuccess and onLoadFailed, which switch the visible layer. A tap on the
 * failure view repeats the fetch. The image's touch listener turns short, still taps into click
 * and scroll-out callbacks, while onInterceptTouchEvent schedules a delayed long press that opens
 * BigImageActivity with the URLs and courseId.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.BigImageActivity;
import com.welrovex.jdxkcompoents.imageloader.CourseImageManager;
import com.welrovex.jdxkcompoents.imageloader.ImageManager;
import com.welrovex.jdxkcompoents.listener.OnLoadImageListener;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.welrovex.jdxkcompoents.widget.LoadImageProgress;
import com.support.errors.runtime.handling.internal.util.ErrorLogger;
import com.felipecsl.gifimageview.library.GifImageView;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ImageCompoentView extends FrameLayout implements View.OnLongClickListener, OnLoadImageListener {
    /**
     * Scaled touch slop in pixels, read in the constructor; horizontal movement beyond it, or
     * vertical movement beyond half of it, cancels the pending long press.
     */
    private int TOUCH_SLOP;
    private LoadImageProgress progressBar;
    private GifImageView imageView;
    private View failedView;
    private String url;
    private String preUrl;
    private Context context;
    private long courseId;
    private OnClickListener onClickListener;

    /**
     * Position of the ACTION_DOWN that began the current tap; zero in both means no tap is in
     * progress, and only then is a new down recorded.
     */
    private float lastX = 0, lastY = 0;
    /**
     * Time of the latest ACTION_MOVE, reset to zero on each ACTION_DOWN; the long-press runnable
     * reads it.
     */
    private long lastTouch = 0;
    private CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener;
    private long coursePageId;

    public ImageCompoentView(Context context, String preUrl, String url, int imageWidth, int imageHeight
    , int imgIndex, long courseId, long coursePageId, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener){
        this(context, null, preUrl, url, imageWidth, imageHeight, imgIndex, courseId, coursePageId, onScrollOutTouchListener);
    }
    public ImageCompoentView(Context context, AttributeSet attributeSet, final String preUrl, String url, int imageWidth, int imageHeight
            , int imgIndex, final long courseId, long coursePageId, CustomScorollView.OnScrollOutTouchListener onScrollOutTouchListener) {
        super(context, attributeSet);
        this.context = context;
        this.url = url;
        this.preUrl = preUrl;
        this.courseId = courseId;
        this.onScrollOutTouchListener = onScrollOutTouchListener;
        this.TOUCH_SLOP = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.parseColor("#0a000000"));
        int progresWidth = Util.dip2px(40);
        LayoutParams params = new LayoutParams(progresWidth, progresWidth);
        params.gravity = Gravity.CENTER;
        progressBar = new LoadImageProgress(context);
        progressBar.setVisibility(VISIBLE);
        progressBar.setLayoutParams(params);

        // Index 0 holds the screen width in pixels, used for the max bounds, the usable width and
        // the loaders' size argument.
        final int[] sizeInfo = Util.getScreenWidthAndSizeInPx();

        imageView = new GifImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(sizeInfo[0]);
        // Height is capped at three screen widths, so very tall images are scaled down under
        // FIT_CENTER.
        imageView.setMaxHeight(sizeInfo[0] * 3);
        imageView.setBackgroundDrawable(new BitmapDrawable());
        LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Example: on a 1080 px screen where 40 dp is 120 px this gives 960; imgIndex 1 makes it
        // 768, and a 600x400 image then gets a height of 400 * 768 / 600 = 512.
        int usewidth = sizeInfo[0] - Util.dip2px(40);

        if(imgIndex == 1){//列表页图片大小
            usewidth = (int)(usewidth*0.80);
        } else if(imgIndex == 5 ){//评论
            usewidth = usewidth - Util.dip2px(20) * 2;
        } else if (imgIndex == 6) {//专辑文章详情页
            usewidth = sizeInfo[0];
        }

        // Kept in a field so the retry handler requests the same formatted width; the field's zero
        // initializer runs before this constructor body, so it does not overwrite the value.
        this.width = usewidth;
        params2.width = usewidth;
        // Height keeps the source aspect ratio at the chosen width; the double division keeps the
        // ratio from being truncated to an integer.
        params2.height = (int) (imageHeight * ((double) usewidth / imageWidth));
        params2.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params2);

        imageView.setClickable(true);
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only the first down after a reset is recorded, so further down events before
                    // the up do not move the reference point.
                    if(lastX <= 0 && lastY <= 0) {
                        last = System.currentTimeMillis();
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts only if it ends within 500 ms of the down and within 50 px of
                    // it on each axis; for example, a down at (100, 200) and an up at (120, 210)
                    // after 300 ms passes.
                    if(System.currentTimeMillis() - last < 500 && Math.abs(event.getX() - lastX) < 50 && Math.abs(event.getY() - lastY) < 50){
                        if (onScrollOutTouchListener != null) {
                            onScrollOutTouchListener.onTouch();
                        }
                        if(onClickListener != null){
                            onClickListener.onClick(imageView);
                        }
                    }
                    // Reset on every up, whether or not it was a tap, so the next down is
                    // recorded.
                    lastX = 0;
                    lastY = 0;
                    last = 0;

                }
                // Returning false leaves the event to the image view's own handling.
                return false;
            }
        });

        // The failure view reuses the 40 dp centered params of the progress indicator.
        failedView = LayoutInflater.from(context).inflate(R.layout.layout_load_image_failed, null);
        failedView.setLayoutParams(params);

        try {
            // Both special ids clear the background. Only -100 passes this view as listener; with
            // -1 the progress indicator is hidden at once and no load callbacks reach this view.
            if(courseId == -1 || courseId == -100) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        setBackground(null);
                    } else {
                        setBackgroundDrawable(null);
                    }
                    if(courseId == -100){
                        ImageManager.getInstance().fetchImageByListener(imageView, BitmapUtils.formatImageUrl(preUrl, usewidth), sizeInfo[0], -1, false, this);
                    } else {
                        progressBar.setVisibility(GONE);
                        ImageManager.getInstance().fetchImage(imageView, BitmapUtils.formatImageUrl(preUrl, usewidth), sizeInfo[0], -1, false);
                    }
                }catch(Exception e){
                    ErrorLogger.log(e);
                }
            } else {
                // Any other id loads through the course loader with the raw preUrl, the computed
                // width and the course and page ids, and reports back to this view.
                CourseImageManager.getInstance().fetchCourseImage(imageView, preUrl, usewidth, -1, courseId, coursePageId, this);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Because of this order, the progress indicator is drawn above the image and the image
        // above the failure view.
        addView(failedView, params);
        failedView.setVisibility(GONE);
        addView(imageView, params2);
        addView(progressBar, params);


        failedView.setOnClickListener(new OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Restores the loading state before refetching. The fetch arguments match the
                // constructor's except the fourth, which is 0 here instead of -1.
                setBackgroundColor(Color.parseColor("#0a000000"));
                failedView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(VISIBLE);
                final int[] sizeInfo = Util.getScreenWidthAndSizeInPx();
                try {
                    if(courseId == -1 || courseId == -100) {
                        if(courseId == -100){
                            ImageManager.getInstance().fetchImageByListener(imageView, BitmapUtils.formatImageUrl(preUrl, width), sizeInfo[0], 0, false, ImageCompoentView.this);
                        } else {
                            progressBar.setVisibility(GONE);
                            ImageManager.getInstance().fetchImage(imageView, BitmapUtils.formatImageUrl(preUrl, width), sizeInfo[0], 0, false);
                        }
                    } else {
                        CourseImageManager.getInstance().fetchCourseImage(imageView, preUrl, width, 0, courseId, coursePageId, ImageCompoentView.this);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // Posted 800 ms after a down in onInterceptTouchEvent. It fires the long click only if
        // there has been no move since the down, or the latest move came less than 300 ms ago.
        mLongPressRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    if (System.currentTimeMillis() - lastTouch < 300 || lastTouch == 0) {
                        performLongClick();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        };
        this.setOnLongClickListener(this);
    }

    /**
     * Tracks the gesture to schedule or cancel the long press but consumes nothing, since the
     * result always comes from the superclass.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = 0;
                mLastMotionX = x;
                mLastMotionY = y;
                isMoved = false;
                postDelayed(mLongPressRunnable, 800);
                break;

            case MotionEvent.ACTION_MOVE:
                lastTouch = System.currentTimeMillis();
                // The vertical threshold is half the slop, so vertical drags cancel the long press
                // sooner than horizontal ones.
                if (!isMoved && (Math.abs(mLastMotionX - x) > TOUCH_SLOP || Math.abs(mLastMotionY - y) > TOUCH_SLOP / 2)) {
                    isMoved = true;
                    removeCallbacks(mLongPressRunnable);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Setting isMoved on up and cancel makes onLongClick ignore any long click after
                // the gesture ends, in addition to dropping the pending runnable.
                isMoved = true;
                try {
                    removeCallbacks(mLongPressRunnable);
                } catch (Exception e) {
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                isMoved = true;
                try {
                    removeCallbacks(mLongPressRunnable);
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private Runnable mLongPressRunnable;
    private int mLastMotionX;
    private int mLastMotionY;
    /**
     * Static, so this tap start time is shared by every instance of this view.
     */
    private static long last = 0;
    private boolean isMoved;

    @Override
    public boolean onLongClick(View v) {
        // Opens the full-screen viewer only when the gesture stayed within the slop; returning
        // false reports the long click as not consumed.
        if (!isMoved) {
            Intent intent = new Intent(context, BigImageActivity.class);
            intent.putExtra("preUrl", preUrl);
            intent.putExtra("url", url);
            intent.putExtra("courseId", courseId);
            context.startActivity(intent);
        }
        return false;
    }
    private int width = 0;
    @Override
    public void onLoadSuccess() {
        // Ends with no background, so neither the placeholder tint nor white remains behind the
        // loaded image.
        setBackgroundColor(Color.WHITE);
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(GONE);
        failedView.setVisibility(View.GONE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(null);
        } else {
            setBackgroundDrawable(null);
        }
    }

    @Override
    public void onProgress(float progress) {
        // The float progress is truncated to an int for the indicator.
        progressBar.setProgress((int) progress);
    }

    @Override
    public void onLoadFailed() {
        progressBar.setVisibility(GONE);
        // INVISIBLE instead of GONE keeps the image in layout, so the frame holds its size while
        // the failure view shows.
        imageView.setVisibility(View.INVISIBLE);
        failedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

}
