/*
 * Loads an image for an ImageView on a shared pool of three background threads and hands the
 * result back on the main thread. fetchCourseImage tags the view with the url, shows the
 * placeholder and queues load. load downloads a network image into its per-course file only when
 * that file is missing, then decodes it scaled to the requested width and turns it upright by its
 * EXIF angle. All callers share the singleton's pool and main-thread Handler, so at most three
 * loads run at once.
 */
package com.welrovex.jdxkcompoents.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.welrovex.jdxkcompoents.listener.OnLoadImageListener;
import com.welrovex.jdxkcompoents.listener.ReadStreamListener;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.FileUtils;
import com.welrovex.jdxkcompoents.utils.HttpConnectionUtil;
import com.welrovex.jdxkcompoents.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the images of a course's pages, keeping each in the course's own image folder
 * (FileUtils.getCourseImagePath) so the course shows offline once loaded.
 */
public class CourseImageManager {
    private static CourseImageManager mInstance;

    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private CourseImageManager() {
    }

    public static synchronized CourseImageManager getInstance() {
        if (mInstance == null) {
            mInstance = new CourseImageManager();
        }
        return mInstance;
    }

    /**
     * Shows the image of url in iv, decoded for width (0: 800 px). defaultResID is shown meanwhile
     * (-1 keeps what iv shows, 0 none). The listener, when not null, gets the progress (0 to 100)
     * and the outcome on the main thread.
     */
    public void fetchCourseImage(final ImageView iv, final String url, final int width, int defaultResID,
                                 final long courseId, long coursePageId, final OnLoadImageListener listener) {
        if (iv == null) {
            return;
        }
        // The tag records the url this view wants now. The result is set only if the tag still
        // matches, so a view reused for another url is not overwritten by a late load.
        iv.setTag(url);
        // Only a positive resource id is set here; 0 and -1 both leave the view as it is.
        if (defaultResID > 0) {
            iv.setImageDrawable(ContextCompat.getDrawable(iv.getContext(), defaultResID));
        }
        if (Util.isEmpty(url)) {
            if (listener != null) {
                listener.onLoadFailed();
            }
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, width, courseId, listener);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is told the outcome even when the view has moved on to
                        // another url.
                        if (bitmap != null && url.equals(iv.getTag())) {
                            iv.setImageBitmap(bitmap);
                        }
                        if (listener != null) {
                            if (bitmap != null) {
                                listener.onLoadSuccess();
                            } else {
                                listener.onLoadFailed();
                            }
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, int width, long courseId, final OnLoadImageListener listener) {
        // A network url maps to a file in the course's image folder; any other url is taken as a
        // local path.
        File file = Util.isNetImg(url) ? FileUtils.getCourseImagePath(courseId, url) : new File(url);
        // An existing file means the image was loaded before, so no request is made.
        if (!file.exists() && Util.isNetImg(url)) {
            HttpURLConnection conn = null;
            try {
                HttpConnectionUtil.supportHttps();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                InputStream in = conn.getInputStream();
                // The content length is -1 when the server sends none, and then no progress is
                // reported. Each progress value is posted to the main thread.
                byte[] bs = Util.readInputStream(in, conn.getContentLength(), new ReadStreamListener() {
                    @Override
                    public void onReadStream(final float progress) {
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(progress);
                                }
                            });
                        }
                    }
                });
                in.close();
                // A read error gives null bytes; nothing is written, so the next call tries again.
                if (bs == null) {
                    return null;
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(bs);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Deleting the partly written file keeps a broken download from being taken as
                // cached next time.
                file.delete();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // This first pass reads only the size, so the sample size can be chosen before any pixels
        // are allocated.
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
        // A width of 0 means 800 px. Example: a 2400 px wide image requested at width 800 gives
        // sample size 3 and is decoded 800 px wide.
        ops.inSampleSize = BitmapUtils.computeCommonSampleSize(ops.outWidth, ops.outHeight,
                width != 0 ? width : 800, -1);
        ops.inJustDecodeBounds = false;
        // A missing or undecodable file gives null here, and the caller reports that as a failed
        // load.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
        int degree = BitmapUtils.readPictureDegree(file.getAbsolutePath());
        if (bitmap != null && degree != 0) {
            bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
        }
        return bitmap;
    }
}
