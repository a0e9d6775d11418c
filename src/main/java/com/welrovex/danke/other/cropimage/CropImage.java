/*
 * Builds its screen in code: onCreate loads the picture with load, then lays a CropImageView under
 * a bottom bar of two text buttons. load decodes the file at a reduced sample size and applies the
 * EXIF rotation through RotateBitmap's matrix. save takes the CropImageView's cropped bitmap,
 * writes it under FileStorage's compress folder and finishes with the result. A picture that won't
 * load closes the screen at once with RESULT_CANCELED.
 */
package com.welrovex.danke.other.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovex.danke.util.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a picture: the extra "image-path" names it, "aspectX" and "aspectY" fix the selection's
 * shape. "完成" writes the selected part as a JPEG and returns its path as "save-path"; "取消"
 * returns nothing.
 */
public class CropImage extends Activity {
    /** Pictures are read at most this many pixels wide or high. */
    private static final int MAX_SIDE = 1600;

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("image-path");
        // A missing extra skips loading and takes the same failure path as an unreadable file.
        Bitmap bitmap = path == null ? null : load(path);
        if (bitmap == null) {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // A missing aspect extra is passed as 0.
        cropView = new CropImageView(this, bitmap, getIntent().getIntExtra("aspectX", 0), getIntent().getIntExtra("aspectY", 0));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(cropView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this);
        // An alpha of 0x99, 153 of 255, makes the bar translucent black over the picture.
        bar.setBackgroundColor(0x99000000);
        // Each button gets width 0 and weight 1, so the two buttons split the bar evenly.
        bar.addView(button("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(button("完成", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // 56dp in pixels: density 3 gives 168.
        int barHeight = (int) (56 * getResources().getDisplayMetrics().density);
        // The bar is added after the crop view, so it draws over the crop view's bottom edge.
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight, Gravity.BOTTOM));
        setContentView(root);
    }

    private TextView button(String text, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(listener);
        return button;
    }

    /** Reads the picture scaled down to MAX_SIDE and turned upright as its EXIF data says. */
    private static Bitmap load(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read and no pixels are decoded.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until both sides fit MAX_SIDE: a 4000x3000 file gives 2000 wide at 2,
        // still too wide, so 4, decoding about 1000x750.
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        RotateBitmap rotateBitmap = new RotateBitmap(bitmap);
        try {
            // Mirrored orientations and a missing tag leave the rotation at 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateBitmap.setRotation(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateBitmap.setRotation(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateBitmap.setRotation(270);
            }
        } catch (IOException ignored) {
        }
        // An unreadable EXIF block is ignored, so the picture is used as decoded; with no rotation
        // the decoded bitmap itself is returned.
        if (rotateBitmap.getRotation() == 0) {
            return bitmap;
        }
        // The matrix from RotateBitmap turns the whole bitmap, so a 90 or 270 turn swaps width and
        // height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateBitmap.getRotateMatrix(), true);
    }

    private void save() {
        Bitmap cropped = cropView.getCroppedBitmap();
        if (cropped == null) {
            // With no cropped bitmap the tap does nothing and the screen stays open.
            return;
        }
        // The current time in the name gives each crop its own file.
        File file = new File(FileStorage.getCompressDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90 of 100.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
            // On a write failure the screen stays open so the user can try again, and the finally
            // block still closes the stream.
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        Intent data = new Intent();
        data.putExtra("save-path", file.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
