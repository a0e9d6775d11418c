/*
 * Lets the user crop an image to a set aspect ratio and hands the saved crop back to the activity
 * that started it. startClipImageActivity puts the ratio and source path into the intent. onCreate
 * reads them back, applies the ratio to the ClipImageView and loads the picture into it with
 * Glide. On confirm, clipBitmap maps the view's clip border back into source-image pixels and
 * decodes only that region from the file. The crop is then saved to the gallery and its path is
 * returned under "image-path".
 */
package com.welrovex.danke.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.welrovex.danke.R;
import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.util.CommonUtils;
import com.welrovex.danke.widget.clipimage.ClipImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class ClipImageActivity extends BaseActivity {
	private ClipImageView clipImageView;
	private int aspectX;
	private int aspectY;
	private String imagePath;

	/**
	 * The extra keys set here must match the ones read in onCreate. The caller gets the result in
	 * onActivityResult with the given requestCode.
	 */
	public static void startClipImageActivity(Activity mActivity, int aspectX, int aspectY, String imagePath, int requestCode) {
		Intent intent = new Intent(mActivity, ClipImageActivity.class);
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("path", imagePath);
		mActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clip_image);

		clipImageView = (ClipImageView) findViewById(R.id.aci_civ);
		// A missing ratio falls back to 1, so the default crop is square.
		aspectX = getIntent().getIntExtra("aspectX", 1);
		aspectY = getIntent().getIntExtra("aspectY", 1);
		imagePath = getIntent().getStringExtra("path");

		clipImageView.setAspectRatio(aspectX, aspectY);

		loadImage();

		findViewById(R.id.aci_tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				finish();
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});
		findViewById(R.id.aci_tv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View view) {
				Bitmap bitmap = clipBitmap();
				try {
					// If saving throws, the trace is printed and the activity stays open with no
					// result set.
					final String path = CommonUtils.saveBitmapToGallery(bitmap, ClipImageActivity.this);
					Intent intent = new Intent();
					intent.putExtra("image-path", path);
					setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
				    ThrowableExtension.printStackTrace(e);
				}
				SensorsDataAutoTrackHelper.trackViewOnClick(view);
			}
		});
	}

	private void loadImage() {

		Glide.with(this).asBitmap().load(imagePath).into(new CustomTarget<Bitmap>() {
			@Override
			public void onLoadCleared(@Nullable Drawable drawable) {

			}

			@Override
			public void onResourceReady(@NonNull Bitmap resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
				clipImageView.setImageBitmap(resource);
			}


		});

	}

	private Bitmap clipBitmap() {
		BitmapRegionDecoder mBitmapRegionDecoder = null;
        // The view's matrix maps source pixels to the screen, so its scale and translation are
        // inverted below to locate the crop in the source image.
        float[] value = clipImageView.getClipMatrixValues();
        float scaleX = value[Matrix.MSCALE_X];
        float xTrans = value[Matrix.MTRANS_X];
        float yTrans = value[Matrix.MTRANS_Y];

        Rect rect = clipImageView.getClipBorder();

        // Only the X scale is read, and it is used for both axes. Example: scale 0.5, translation
        // x 20 and border left 120 give (120 - 20) / 0.5 = 200 source pixels, and a border 300
        // pixels wide covers 600 source pixels.
        float orginX = (rect.left - xTrans) / scaleX;
        float orginY = (rect.top - yTrans) / scaleX;
        float orginWidth = rect.width() / scaleX;
        float orginHeight = rect.height() / scaleX;
        RectF rectF = new RectF(orginX, orginY, orginX + orginWidth, orginY + orginHeight);
        // The int casts truncate each float edge toward zero.
        Rect mRect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        Matrix matrix = new Matrix();
        try {
            // The region is decoded straight from the file at imagePath, not from the bitmap held
            // by the view.
            mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(imagePath, false);
            Bitmap bitmap = mBitmapRegionDecoder.decodeRegion(mRect, mOptions);
            return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,false);
        } catch (Exception e) {
            // 区域解码失败时改用控件自身的裁剪结果
            return clipImageView.getClipBitmap();
        } finally {
            // The finally block runs on both the normal and the fallback path, after the return
            // value is computed, and releases the decoder.
            if(mBitmapRegionDecoder != null && !mBitmapRegionDecoder.isRecycled()){
                mBitmapRegionDecoder.recycle();
            }
        }
	}
}
