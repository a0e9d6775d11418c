/*
 * Shows one image full screen in a zoomable PhotoView, loading it on a worker thread from a local
 * cache file or over HTTP. onCreate picks the cache file mFile from the intent extras and starts
 * connectNet. connectNet calls getImage, decodes the bytes scaled to the screen width, and reports
 * through connectHanlder with message 0 (show) or 1 (failure). handleMessage then shows the
 * bitmap, or hands mFile to the view for a GIF, and writes a network-loaded still image back to
 * mFile so the next open reads the cache. The worker sets mBitmap, isGif and fromNet before it
 * sends its message, and handleMessage reads them.
 */
package com.welrovex.jdxkcompoents.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.HandlerIMPL;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.SAHandler;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.FileUtils;
import com.welrovex.jdxkcompoents.utils.HttpConnectionUtil;
import com.welrovex.jdxkcompoents.utils.T;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.photo.PhotoView;
import com.welrovex.jdxkcompoents.widget.photo.PhotoViewAttacher.OnViewTapListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class BigImageActivity extends Activity implements HandlerIMPL {
    private PhotoView imageView;
    private String preUrl;
    private String url;
    private File mFile;
    private Bitmap mBitmap;
    private boolean fromNet = false;
    private boolean isGif = false;
    /**
     * Writes the decoded bitmap to mFile on its own thread; handleMessage starts it only for
     * images that came from the network.
     */
    private Runnable saveFileRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                saveFile(mBitmap);
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    };
    private Handler connectHanlder = new SAHandler.SafeHandler(this);
    /**
     * Holds -1 when the intent has no course id; that value selects the hashed cache folder
     * instead of a course image path.
     */
    private long courseId;
    private Runnable connectNet = new Runnable() {

        @Override
        public void run() {
            try {
                byte[] data = getImage(url);
                if (data != null) {
                    int twidth = Util.getScreenWidthAndSizeInPx()[0];
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // A bounds-only pass fills outWidth, outHeight and outMimeType without
                    // allocating pixels, and returns null into mBitmap.
                    opts.inJustDecodeBounds = true;
                    mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    // The sample size fits the image to the screen width, or to 800 px if the
                    // width comes back as 0.
                    opts.inSampleSize = BitmapUtils.computeSampleSize(opts.outWidth, opts.outHeight, twidth == 0 ? 800 : twidth, -1);
                    opts.inJustDecodeBounds = false;
                    // GIF bytes read from the cache are not decoded here, because the view plays
                    // them from mFile. If the bytes are not an image, outMimeType is null and this
                    // call throws into the catch that posts failure.
                    if (opts.outMimeType.equals("image/gif")) {
                        opts.inJustDecodeBounds = false;
                        isGif = true;
                        connectHanlder.sendEmptyMessage(0);
                    } else {
                        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                        connectHanlder.sendEmptyMessage(0);
                    }
                } else if (isGif) {
                    connectHanlder.sendEmptyMessage(0);
                } else {
                    connectHanlder.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                connectHanlder.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Drains the stream into memory in 1 KB chunks and closes both streams; used for cached files
     * and non-GIF downloads.
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);
        Intent t = getIntent();
        preUrl = t.getStringExtra("preUrl");
        url = t.getStringExtra("url");
        courseId = t.getLongExtra("courseId", -1);

        imageView = (PhotoView) findViewById(R.id.photoview);
        imageView.setOnViewTapListener(new OnViewTapListener() {

            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);

            }
        });
        if (courseId == -1) {
            File filePath = new File(CompoentsConfig.getContext().getFilesDir(), "cache");
            if (!filePath.exists()) {
                filePath.mkdir();
            }
            // If url is empty, mFile stays null; getImage then throws on mFile.exists() and
            // connectNet reports a load failure.
            if (!Util.isEmpty(url) && filePath != null) {
                // spread cached images over 20 subfolders
                int mod = Math.abs(url.hashCode()) % 20;
                File mPri = new File(filePath, String.valueOf(mod));
                if (!mPri.exists()) {
                    mPri.mkdir();
                }
                mFile = new File(mPri, Util.getMD5(url));
            }
        } else {
            mFile = FileUtils.getCourseImagePath(courseId, url);
        }
        // The load starts only after mFile is set, because getImage checks it first.
        new Thread(connectNet).start();
    }

    /**
     * Returns the cached bytes, or downloaded bytes for non-GIF images. Returns null when a GIF
     * was saved to mFile or the response is not 200. fromNet records which source was
     * used.
     */
    public byte[] getImage(String path) throws Exception {
        // An existing file always wins over the network, including a PNG that saveFileRunnable
        // wrote earlier.
        if (mFile.exists()) {
            fromNet = false;
            return readStream(new FileInputStream(mFile));
        } else {
            URL url = new URL(path);
            HttpConnectionUtil.supportHttps();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect phase is limited to 5 seconds; no read timeout is set here.
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            InputStream inStream = conn.getInputStream();
            if (conn.getResponseCode() == 200) {
                Map<String, List<String>> head = conn.getHeaderFields();
                fromNet = true;
                // The string form of the whole header list is searched, so any listed value
                // containing image/gif selects the GIF path.
                if (head.get("Content-Type") != null && head.get("Content-Type").toString().contains("image/gif")) {
                    isGif = true;
                    // The GIF is copied to a temporary file as it arrives, so it is cached without
                    // being decoded, and becomes mFile only once it has all arrived.
                    File tmpFile = new File(mFile.getPath() + ".tmp");
                    OutputStream outStream = new FileOutputStream(tmpFile);
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    while ((len = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    outStream.flush();
                    outStream.close();
                    tmpFile.renameTo(mFile);
                    return null;
                }
                return readStream(inStream);
            }
        }
        return null;
    }

    /**
     * Overwrites mFile with the bitmap as PNG, and PNG ignores the quality value. The bitmap is
     * the subsampled one, so later opens read the reduced size.
     */
    public void saveFile(Bitmap bm) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mFile));
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.flush();
        bos.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only GIF mode gave mFile to the view through setFile, so only then is the view cleared.
        if (isGif) {
            imageView.clear();
        }

    }

    /**
     * Message 0 shows the image, 1 shows a failure toast and posts 2 after 200 ms, and 2 closes
     * the screen. The progress view is hidden after any of them.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (isGif) {
                    // Errors from setFile are dropped, which leaves the view empty with the
                    // progress hidden.
                    try {
                        imageView.isCanDoubleTap(false);
                        imageView.setFile(mFile);
                    } catch (Exception e1) {
                    }
                } else {
                    if (mBitmap != null) {
                        imageView.setImageBitmap(mBitmap);
                        // Only network images are written back; a cache hit would just rewrite the
                        // same file.
                        if (fromNet) {
                            new Thread(saveFileRunnable).start();
                        }
                    }
                }
                break;
            case 1:
                T.showShort(this, getResources().getString(R.string.load_fail));
                connectHanlder.sendEmptyMessageDelayed(2, 200);
                break;
            case 2:
                finish();
                break;
        }
        findViewById(R.id.progress).setVisibility(View.GONE);

    }

    /**
     * Uses the same no-animation exit as tapping the image.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }
}
