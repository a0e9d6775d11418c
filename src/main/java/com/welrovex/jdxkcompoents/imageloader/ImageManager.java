/*
 * Loads images into ImageView instances from the network or local files, keeping decoded bitmaps
 * in an in-memory LRU cache and downloaded bytes in files under the app's files directory. Callers
 * on the main thread use fetchImage or fetchImageByListener. These check the memory cache, then
 * either attach the view to an ImageLoader already in flight for the same path and type, or
 * register a new one and queue a Task on a two-thread pool. The Task decodes through getBitmap,
 * then posts back through mHandler to cache the result, remove the in-flight entry and set the
 * bitmap on each waiting view. A view's tag holds the ImageLoader it waits on, which is how
 * repeated and cancelled requests are recognised. Head images go through
 * BitmapUtils.createRoundBitmap and are kept under keys separate from plain ones.
 */
package com.welrovex.jdxkcompoents.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.listener.OnLoadImageListener;
import com.welrovex.jdxkcompoents.listener.ReadStreamListener;
import com.welrovex.jdxkcompoents.utils.BitmapUtils;
import com.welrovex.jdxkcompoents.utils.FileUtils;
import com.welrovex.jdxkcompoents.utils.HttpConnectionUtil;
import com.welrovex.jdxkcompoents.utils.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Description: 图片管理
 * </p>
 */
public class ImageManager {

    private static final int FILE_DIR_NUM = 20; //默认的缓存目录个数

    private static final String CACHE_DIR = "cache"; //缓存文件

    private static ImageManager mInstance; //单例

    /**
     * Created lazily by getThreadPool and set back to null by cancelTask, so the next request
     * builds a fresh pool.
     */
    private ExecutorService mImageThreadPool = null;

    /**
     * Loads in progress, keyed by path plus type suffix, so all views waiting on one URL share one
     * loader. The map is not synchronized: the fetch and cancelImage methods check for the main
     * thread, and Task posts its changes through mHandler.
     */
    private HashMap<String, ImageLoader> mInFlightRequests;
    /**
     * Carries results and progress from pool threads back to the thread that created the manager.
     */
    private Handler mHandler;

    /**
     * Decoded bitmaps keyed by the MD5 of path plus type suffix, with the budget counted in bytes.
     */
    private LruCache<String, CacheBitmap> mMemoryCache;

    private File cacheDir;

    /**
     * Runs once, through getInstance. new Handler() binds to the looper of the calling thread, so
     * the first getInstance call must come from the main thread for posted callbacks to reach
     * views and mInFlightRequests there.
     */
    private ImageManager() {
        mHandler = new Handler();
        mInFlightRequests = new HashMap<String, ImageLoader>();

        // The disk cache is a "cache" folder inside the app's private files directory; if that
        // directory is absent, cacheDir stays null and getCacheFile returns null.
        File sd = CompoentsConfig.getContext().getFilesDir();
        if (sd.exists()) {
            cacheDir = new File(sd, CACHE_DIR);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
        }
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The memory budget is one sixteenth of the heap limit in bytes; for example, a 256 MB
        // limit gives a 16 MB cache.
        int cacheSize = maxMemory / 16;
        mMemoryCache = new LruCache<String, CacheBitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, CacheBitmap value) {
                // 重写此方法来衡量每张图片的大小，默认返回图片数量。
                if (value != null && value.bitmap != null) {
                    // Counted in bytes to match the budget: a 1000×800 ARGB_8888 bitmap has 4000
                    // row bytes, so 4000 × 800 = 3,200,000 bytes, about a fifth of a 16 MB cache.
                    // Empty entries count as 0 and use no budget.
                    return value.bitmap.getRowBytes() * value.bitmap.getHeight();
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static ImageManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageManager();
        }
        return mInstance;
    }

    private ExecutorService getThreadPool() {
        if (mImageThreadPool == null) {
            // Double-checked creation under a class-wide lock, so two threads asking at once do
            // not build two pools.
            synchronized (ExecutorService.class) {
                if (mImageThreadPool == null) {
                    // Core and maximum are both 2, and PriorityBlockingQueue is unbounded (10 is
                    // only its starting capacity). The pool therefore never grows past two threads
                    // and queues extra tasks instead of rejecting them. Queued tasks are ordered
                    // by Task.compareTo, which requires each element to be a Task.
                    PriorityBlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(
                            10);
                    mImageThreadPool = new ThreadPoolExecutor(2, 2,
                            0, TimeUnit.MILLISECONDS, queue);
                }
            }
        }

        return mImageThreadPool;
    }

    /**
     * Stops all loading: shutdownNow interrupts running tasks and drops queued ones. A task that
     * finishes anyway finds no in-flight entry, so it updates no views and only tells its own
     * listener onLoadFailed, though a successful bitmap is still cached.
     */
    public synchronized void cancelTask() {
        if (mImageThreadPool != null) {
            mImageThreadPool.shutdownNow();
            mImageThreadPool = null;
        }
        for (ImageLoader loader : mInFlightRequests.values()) {
            for (ImageView iv : loader.getViews()) {
                // A view is untagged only if its tag still points at this loader, since the view
                // may already be waiting on a different request.
                if (iv != null && iv.getTag() == loader) {
                    iv.setTag(null);
                }
            }
            loader.clearViews();
        }
        mInFlightRequests.clear();
    }

    /**
     * Detaches a view from its pending load without changing its drawable or tag. The view's tag
     * must be null or an ImageLoader, or the cast throws.
     */
    public void cancelImage(ImageView iv, boolean isHead) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new Exception(
                    "method cancelImage should run on main thread");
        }
        ImageLoader oldTask = (ImageLoader) iv.getTag();
        if (oldTask != null) {
            removeViewFromImageLoader(oldTask, iv, isHead);
        }
    }

    private void removeViewFromImageLoader(ImageLoader oldTask,
                                           ImageView iv, boolean isHead) {
        // A loader is touched only when its head flag matches the request, so cancelling a plain
        // image leaves a pending head load on the same view alone.
        if (oldTask.isHead != isHead) {
            return;
        }

        boolean bCancel = oldTask.cancelView(iv);
        // When cancelView returns true, the entry leaves mInFlightRequests, so a later request for
        // that path and type creates a new loader and Task instead of joining this one.
        if (bCancel) {
            mInFlightRequests.remove(oldTask.getKey());
        }
    }


    /**
     * Shows an image in iv and loads it in the background if the memory cache cannot serve it.
     * width is the target decode width; 0 means none was given, and decoding then aims at 800.
     * defaultResID picks the placeholder: -1 keeps the current drawable, 0 shows white, and any
     * other value is a drawable resource.
     */
    public void fetchImage(ImageView iv, String path, int width,
                           int defaultResID, boolean isHead) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new Exception(
                    "method fetchImage should run on main thread");
        }

        if (iv != null) {
            ImageLoader oldTask = (ImageLoader) iv.getTag();
            // An empty path only resets the view: it leaves any pending load, clears the tag, and
            // shows defaultResID when that is not 0.
            if (TextUtils.isEmpty(path)) {
                if (oldTask != null) {
                    removeViewFromImageLoader(oldTask, iv, isHead);
                }
                iv.setTag(null);
                if (defaultResID != 0) {
                    iv.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), defaultResID));
                }
                return;
            }
            if (oldTask != null) {
                // When checkKey matches, the view already waits on a load for this path and type,
                // so nothing restarts and the current drawable stays.
                if (oldTask.checkKey(path, isHead)) {
                    return;
                }
            }
            if (oldTask != null) {
                removeViewFromImageLoader(oldTask, iv, isHead);
            }

            CacheBitmap bitmap = getFromCache(path, isHead);
            // A cached bitmap is shown at once. It counts as final when its decode width equals
            // the request, or covers a non-zero request. An entry cached at 300 ends requests for
            // 300 or 200 here. A request for 600, or for 0 against that entry, goes on to load
            // again, and the cached bitmap stays visible only if defaultResID is -1.
            if (bitmap != null && bitmap.bitmap != null) {
                iv.setImageBitmap(bitmap.bitmap);
                if (width == bitmap.width
                        || (width != 0 && width <= bitmap.width)) {
                    iv.setTag(null);
                    return;
                }
            }

            // Requests for the same path and type share one loader and one download; the suffix
            // keeps head and plain loads apart.
            if (mInFlightRequests.containsKey(path
                    + getTypePostFix(isHead))) {
                oldTask = mInFlightRequests.get(path + getTypePostFix(isHead));
                oldTask.addView(iv);
                iv.setTag(oldTask);
            } else {
                // Only a new loader queues a Task. Its courseId of -1 makes getBitmap use the
                // hashed cache file.
                oldTask = new ImageLoader(path, isHead);
                mInFlightRequests.put(path + getTypePostFix(isHead), oldTask);
                oldTask.addView(iv);
                iv.setTag(oldTask);
                Task task = new Task(path, width, isHead,-1);
                getThreadPool().execute(task);
            }
        }

        // Exceptions while setting the placeholder are swallowed, including those from an unknown
        // resource id or a null iv.
        if (defaultResID != -1) {
            // 设置默认图片
            try {
                if (defaultResID != 0) {
                    iv.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), defaultResID));
                } else {
                    iv.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same flow as fetchImage, but mListener hears the outcome. Each early exit reports
     * onLoadFailed, including when the view already waits on this same path. A cache hit reports
     * onLoadSuccess, and if it goes on to reload, the listener can hear from that load as well.
     */
    public void fetchImageByListener(ImageView iv, String path, int width,
                           int defaultResID, boolean isHead,OnLoadImageListener mListener) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if(mListener !=null){
                mListener.onLoadFailed();
            }
            throw new Exception("method fetchImage should run on main thread");
        }

        if (iv != null) {
            ImageLoader oldTask = (ImageLoader) iv.getTag();
            if (TextUtils.isEmpty(path)) {
                if (oldTask != null) {
                    removeViewFromImageLoader(oldTask, iv, isHead);
                }
                iv.setTag(null);
                if (defaultResID != 0) {
                    iv.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), defaultResID));
                }
                if(mListener !=null){
                    mListener.onLoadFailed();
                }
                return;
            }
            if (oldTask != null) {
                if (oldTask.checkKey(path, isHead)) {
                    if(mListener !=null){
                        mListener.onLoadFailed();
                    }
                    return;
                }
            }
            if (oldTask != null) {
                removeViewFromImageLoader(oldTask, iv, isHead);
            }

            CacheBitmap bitmap = getFromCache(path, isHead);
            if (bitmap != null && bitmap.bitmap != null) {
                iv.setImageBitmap(bitmap.bitmap);
                if(mListener !=null){
                    mListener.onLoadSuccess();
                }
                if (width == bitmap.width
                        || (width != 0 && width <= bitmap.width)) {
                    iv.setTag(null);
                    return;
                }
            }

            if (mInFlightRequests.containsKey(path
                    + getTypePostFix(isHead))) {
                oldTask = mInFlightRequests.get(path + getTypePostFix(isHead));
                oldTask.addView(iv);
                // A joining caller's listener is stored on the shared loader, which the Task
                // reports to when it finishes.
                oldTask.addListener(mListener);
                iv.setTag(oldTask);
            } else {
                oldTask = new ImageLoader(path, isHead);
                mInFlightRequests.put(path + getTypePostFix(isHead), oldTask);
                oldTask.addView(iv);
                iv.setTag(oldTask);
                // A new loader's listener travels with the Task rather than being added to the
                // loader.
                Task task = new Task(path, width, isHead,-1,mListener);
                getThreadPool().execute(task);
            }
        }

        if (defaultResID != -1) {
            // 设置默认图片
            try {
                if (defaultResID != 0) {
                    iv.setImageDrawable(ContextCompat.getDrawable(CompoentsConfig.getContext(), defaultResID));
                } else {
                    iv.setImageDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a URL to a file in one of FILE_DIR_NUM bucket folders, named by Util.getMD5 of the URL.
     * For example, a hashCode of -45 gives 45 % 20 = 5, so the file is cache/5/<md5>. The bucket
     * folder is created on demand. Returns null for an empty path or when cacheDir could not be
     * set up.
     */
    public File getCacheFile(String path) {
        if (!Util.isEmpty(path) && cacheDir != null) {
            int fileName = Math.abs(path.hashCode()) % FILE_DIR_NUM;
            File cf = new File(cacheDir, String.valueOf(fileName));
            if (!cf.exists()) {
                cf.mkdir();
            }
            return new File(cf, Util.getMD5(path));
        }

        return null;
    }

    /**
     * The key is the MD5 of path plus type suffix, so plain and head versions of one URL are
     * cached apart. Every access to mMemoryCache here is synchronized.
     */
    private synchronized void addToCache(String key, boolean isHead, CacheBitmap bitmap) {
        String md5 = Util.getMD5(key + getTypePostFix(isHead));
        mMemoryCache.put(md5, bitmap);
    }

    private synchronized CacheBitmap getFromCache(String key, boolean isHead) {
        if (!Util.isEmpty(key)) {
            String md5 = Util.getMD5(key + getTypePostFix(isHead));
            CacheBitmap bitmap = mMemoryCache.get(md5);
            // An entry whose head flag differs from the request counts as a miss.
            if(bitmap != null && bitmap.isHead != isHead){
                bitmap = null;
            }
            return bitmap;
        }

        return null;
    }

    /**
     * Drops every decoded bitmap; files on disk are kept.
     */
    public synchronized void clearCache() {
        mMemoryCache.evictAll();
    }

    private void checkLocalCache(){
    }
    /**
     * 从本地解析图片
     */
    private Bitmap getFromLocal(String localpath, int width, boolean isHead) {
        // Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
        // outHeight, which set inSampleSize for a target of the requested width, or 800 when it is
        // 0. The second pass decodes the scaled bitmap. Non-head images ask for ARGB_8888. A
        // missing or undecodable file, or any exception, yields null, and getBitmap then downloads
        // instead.
        Bitmap bitmap = null;
        BitmapFactory.Options ops = null;
        try {
            if (!Util.isEmpty(localpath)) {
                ops = new BitmapFactory.Options();
                ops.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeFile(localpath, ops);
                ops.inSampleSize = BitmapUtils
                        .computeCommonSampleSize(ops.outWidth, ops.outHeight,
                                width != 0 ? width : 800, -1);
                ops.inJustDecodeBounds = false;
                if (!isHead) {
                    ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
                }
                bitmap = BitmapFactory
                        .decodeFile(localpath, ops);
            }
        } catch (Exception e) {
        }

        return bitmap;

    }

    /**
     * 根据图片路径获取bitmap
     *
     * @param isHead 是否头像
     */
    private Bitmap getBitmap(String path, int width, boolean isHead,
                             long courseId) {
        Bitmap bitmap = null;
        BitmapFactory.Options ops = null;

        if (Util.isNetImg(path)) {// 从网络获取图片
            File cache = null;
            if (courseId != -1) {
                cache = FileUtils.getCourseImagePath(
                        courseId, path);
            } else {
                cache = getCacheFile(path);
            }

            // 从本地获取
            bitmap = getFromLocal(cache.getAbsolutePath(), width, isHead);

            if (bitmap == null) {
                InputStream in = null;
                HttpURLConnection conn = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(path);
                    HttpConnectionUtil.supportHttps();
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(5000);
                    in = conn.getInputStream();
                    byte[] bs = Util.readInputStream(in);
                    if (bs != null) {
                        try {
                            fos = new FileOutputStream(cache);
                            fos.write(bs);
                        } catch (FileNotFoundException e) {
                            ThrowableExtension.printStackTrace(e);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }

                        ops = new BitmapFactory.Options();
                        ops.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bs, 0, bs.length, ops);
                        ops.inSampleSize = BitmapUtils
                                .computeCommonSampleSize(ops.outWidth, ops.outHeight,
                                        width != 0 ? width : 800, -1);
                        ops.inJustDecodeBounds = false;
                        if (!isHead) {
                            ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        }
                        bitmap = BitmapFactory
                                .decodeByteArray(bs, 0, bs.length, ops);
                        // 自动旋转图片
                        int degree = BitmapUtils.readPictureDegree(cache
                                .getAbsolutePath());
                        if (degree != 0) {
                            bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
                        }
                    }
                } catch (MalformedURLException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            }

        } else {
            ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            new File(path);
            bitmap = BitmapFactory.decodeFile(path, ops);
            ops.inSampleSize = BitmapUtils.computeCommonSampleSize(ops.outWidth, ops.outHeight,
                    width != 0 ? width : 800, -1);
            ops.inJustDecodeBounds = false;
            if (!isHead) {
                ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            bitmap = BitmapFactory.decodeFile(path, ops);
            // 自动旋转图片
            int degree = BitmapUtils.readPictureDegree(path);
            if (degree != 0) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
            }
        }

        if (bitmap != null && isHead) {
            bitmap = BitmapUtils.createRoundBitmap(bitmap);
        }

        return bitmap;
    }

    /**
     * Builds the bitmap for a Task on a pool thread. For a network path it first tries the cache
     * file; if that fails to decode, it downloads, writes the file and decodes the bytes. Any
     * other path is decoded as a local file. Fresh decodes are sampled like getFromLocal and
     * rotated by the degree BitmapUtils reads from the file. Head images are then rounded.
     * Failures are logged and give null.
     */
    private Bitmap getBitmap(String path, int width, boolean isHead,
                             long courseId, final OnLoadImageListener l) {
        Bitmap bitmap = null;
        BitmapFactory.Options ops = null;
        if (Util.isNetImg(path)) {// 从网络获取图片
            File cache = null;
            // A courseId other than -1 stores the download at a course path from FileUtils; the
            // fetch methods always pass -1.
            if (courseId != -1) {
                cache = FileUtils.getCourseImagePath(
                        courseId, path);
            } else {
                cache = getCacheFile(path);
            }

            // 从本地获取
            bitmap = getFromLocal(cache.getAbsolutePath(), width, isHead);

            if (bitmap == null) {
                InputStream in = null;
                HttpURLConnection conn = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(path);
                    HttpConnectionUtil.supportHttps();
                    conn = (HttpURLConnection) url.openConnection();
                    // Connecting may take up to 3 s and each read up to 5 s; after that an
                    // exception ends the load with null.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(5000);
                    in = conn.getInputStream();
                    // Progress arrives on this pool thread, so each update is posted through
                    // mHandler to reach l on the handler's thread.
                    byte[] bs = Util.readInputStream(in,
                            conn.getContentLength(), new ReadStreamListener() {

                                @Override
                                public void onReadStream(final float progress) {
                                    mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (l != null) {
                                                l.onProgress(progress);
                                            }
                                        }
                                    });
                                }
                            });
                    if (bs != null) {
                        try {
                            // The bytes are written to the cache file before decoding because the
                            // rotation step below reads orientation from that file. A failed write
                            // is only logged.
                            fos = new FileOutputStream(cache);
                            fos.write(bs);
                        } catch (FileNotFoundException e) {
                            ThrowableExtension.printStackTrace(e);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        }

                        // The same two-pass sampled decode as getFromLocal, but run on the
                        // downloaded bytes.
                        ops = new BitmapFactory.Options();
                        ops.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bs, 0, bs.length, ops);
                        ops.inSampleSize = BitmapUtils
                                .computeCommonSampleSize(ops.outWidth, ops.outHeight,
                                        width != 0 ? width : 800, -1);
                        ops.inJustDecodeBounds = false;
                        if (!isHead) {
                            ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        }
                        bitmap = BitmapFactory
                                .decodeByteArray(bs, 0, bs.length, ops);
                        // 自动旋转图片
                        int degree = BitmapUtils.readPictureDegree(cache
                                .getAbsolutePath());
                        if (degree != 0) {
                            bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
                        }
                    }
                } catch (MalformedURLException e) {
                    ThrowableExtension.printStackTrace(e);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
            }

        } else {
            // Any non-network path is treated as a local file and gets the same sampling and
            // rotation.
            ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            new File(path);
            bitmap = BitmapFactory.decodeFile(path, ops);
            ops.inSampleSize = BitmapUtils.computeCommonSampleSize(ops.outWidth, ops.outHeight,
                    width != 0 ? width : 800, -1);
            ops.inJustDecodeBounds = false;
            if (!isHead) {
                ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }
            bitmap = BitmapFactory.decodeFile(path, ops);
            // 自动旋转图片
            int degree = BitmapUtils.readPictureDegree(path);
            if (degree != 0) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
            }
        }

        // Rounding comes last, after sampling and rotation, whichever source produced the bitmap,
        // a cache-file hit included.
        if (bitmap != null && isHead) {
            bitmap = BitmapUtils.createRoundBitmap(bitmap);
        }

        return bitmap;
    }

    /**
     * 线程执行line类
     *
     */
    class Task implements Comparable<Task>, Runnable {
        /**
         * Request data captured when the task is created. bitmap holds the decode result so the
         * posted runnables can read it after run hands off.
         */
        private String exe_path;
        private int exe_width;
        private boolean exe_ishead;
        private long exe_courseId;
        private Bitmap bitmap;
        private long exe_time;
        private OnLoadImageListener loadImageListener;

        public Task(String path, int width, boolean isHead,
                    long cId) {
            this.exe_path = path;
            this.exe_width = width;
            this.exe_ishead = isHead;
            this.exe_time = System.currentTimeMillis();
            exe_courseId = cId;
        }

        public Task(String path, int width, boolean isHead,
                    long cId, OnLoadImageListener l) {
            this.exe_path = path;
            this.exe_width = width;
            this.exe_ishead = isHead;
            this.exe_time = System.currentTimeMillis();
            exe_courseId = cId;
            loadImageListener = l;
        }

        public long getExeTime() {
            return exe_time;
        }

        /**
         * Only decoding happens on the pool thread. All bookkeeping is posted to mHandler, so
         * mInFlightRequests and the views change on the handler's thread, in order with fetch
         * calls there. An empty path returns without posting anything.
         */
        @Override
        public void run() {
            if (Util.isEmpty(exe_path))
                return;

            bitmap = getBitmap(
                    exe_path, exe_width, exe_ishead, exe_courseId,
                    loadImageListener);

            if (bitmap == null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // On failure the loader is removed so the next request retries. Views are
                        // untagged only if they still wait on this loader. The loader's listeners
                        // get onLoadFailed first, then this task's own listener.
                        ImageLoader failed = mInFlightRequests.remove(exe_path
                                + getTypePostFix(exe_ishead));
                        if (failed != null) {
                            for (ImageView iv : failed.getViews()) {
                                if (iv != null && iv.getTag() == failed) {
                                    iv.setTag(null);
                                }
                            }
                            failed.clearViews();
                            for (OnLoadImageListener l : failed.getmListeners()) {
                                if (null != l)
                                    l.onLoadFailed();
                            }
                        }
                        // 通知listener加载失败
                        if(null!=loadImageListener)
                            loadImageListener.onLoadFailed();
                    }
                });
            } else {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The bitmap is cached with the width it was requested for, which
                        // fetchImage later compares to decide whether the cached entry is good
                        // enough.
                        addToCache(exe_path, exe_ishead, new CacheBitmap(
                                bitmap, exe_width, exe_ishead));
                        ImageLoader loader = mInFlightRequests.remove(exe_path
                                + getTypePostFix(exe_ishead));
                        if (loader != null) {
                            // Each waiting view gets the bitmap. Unlike the failure path, this
                            // path leaves the views' tags in place.
                            for (ImageView iv : loader.getViews()) {
                                for (OnLoadImageListener l : loader.getmListeners()) {
                                    if (null != l)
                                        l.onLoadSuccess();
                                }

                                if (iv != null) {
                                    if (bitmap != null) {
                                        // 通知listener加载完成
                                        if (loadImageListener != null)
                                            loadImageListener.onLoadSuccess();
                                        iv.setImageBitmap(bitmap);
                                    } else {
                                        // 通知listener加载失败
                                        if (loadImageListener != null)
                                            loadImageListener.onLoadFailed();
                                    }
                                }
                            }
                            loader.clearViews();
                        } else {
                            // No entry is left if the request was cancelled, or if another task
                            // for the same key already removed it. The bitmap stays cached, and
                            // only this task's listener hears, with onLoadFailed.
                            if (loadImageListener != null)
                                loadImageListener.onLoadFailed();
                        }
                    }

                });
            }

        }

        /**
         * Newer tasks sort first. A task created at 200 ms, compared with one from 100 ms, returns
         * -1, so the pool takes the most recent request before older ones.
         */
        @Override
        public int compareTo(Task task) {
            if (this.exe_time > task.getExeTime()) {
                return -1;
            } else if (this.exe_time < task.getExeTime()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * The suffix separates head images from plain ones in both in-flight and memory-cache keys.
     */
    private String getTypePostFix(boolean isHead) {
        return isHead ? "1" : "0";
    }
}
