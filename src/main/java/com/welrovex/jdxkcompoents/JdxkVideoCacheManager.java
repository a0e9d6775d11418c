/*
 * Keeps two kinds of video state for the player widgets: saved playback positions keyed by string,
 * and a lazily built local proxy server that caches streamed HTTP video. getProxyUrl and isCached
 * first look for a fully downloaded course file through FileUtils and then fall back to the proxy
 * server. shutDown stops the server and clears it, so the next use builds a fresh one. The server
 * is built with CompoentsConfig.getContext(), so CompoentsConfig.getInstance must have run first.
 */
package com.welrovex.jdxkcompoents;

import android.net.Uri;

import com.welrovex.jdxkcompoents.utils.FileUtils;
import com.welrovex.jdxkcompoents.widget.video.JdxkBaseVideoView;
import com.welrovex.jdxkcompoents.widget.video.Md5VideoNameGenerator;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;
import java.util.HashMap;

/**
 * Description:        下载缓存管理
 */
public class JdxkVideoCacheManager {

    public static JdxkBaseVideoView currentVideoView;
    //保存视频暂停位置的Map
    public HashMap<String, Long> positionCacheMap;
    private static JdxkVideoCacheManager ourInstance;
    public static final boolean openCache = true;
    private static HttpProxyCacheServer hpcs;

    private JdxkVideoCacheManager() {
        if (positionCacheMap == null) {
            positionCacheMap = new HashMap<>();
        }
    }

    public static JdxkVideoCacheManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new JdxkVideoCacheManager();
        }
        return ourInstance;
    }

    /**
     * A put with an existing key replaces the earlier position.
     */
    public void addCachePos(String key, Long pos) {
        positionCacheMap.put(key, pos);
    }

    public void removeCachePos(String key) {
        if (positionCacheMap.containsKey(key)) {
            positionCacheMap.remove(key);
        }
    }

    /**
     * -1 signals no saved position; a key explicitly stored with null returns null, not -1.
     */
    public Long getCachePos(String key) {
        if (positionCacheMap.containsKey(key))
            return positionCacheMap.get(key);
        return -1l;
    }

    /**
     * 获取缓存的server
     */
    public HttpProxyCacheServer getHttpProxyCacheServer() {
        // Built on the first call and reused after that. The cache is capped at 1024 * 1024 * 100
        // = 104857600 bytes (100 MiB), and its files are named by Md5VideoNameGenerator inside
        // FileUtils.getVideoCacheFilesPath().
        return hpcs == null ? (hpcs = new HttpProxyCacheServer.Builder(CompoentsConfig.getContext())
                .fileNameGenerator(new Md5VideoNameGenerator())
                .cacheDirectory(FileUtils.getVideoCacheFilesPath())
                .maxCacheSize(1024 * 1024 * 100)
                .build()) : hpcs;
    }

    /***
     * 获取缓存地址
     */
    public String getProxyUrl(String url, long courseId) {
        // Addresses without an http prefix, such as local paths, are returned unchanged.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            return url;
        }
        //下载文件路径
        File file = FileUtils.getCourseVideoPath(courseId, url);
        // A finished download plays from disk as a file URI and does not go through the proxy.
        if (file.exists()) {//文件存在则转换成文件路径
            return Uri.fromFile(file).toString();
        }
        //没下载完则使用缓存代理服务
        if (getHttpProxyCacheServer() == null) {
            return url;
        }
        // Otherwise the proxy address lets the stream be cached while it plays.
        return getHttpProxyCacheServer().getProxyUrl(url);
    }

    /**
     * 判断是否已经缓存
     */
    public boolean isCached(String url, long courseId) {
        // Addresses without an http prefix are reported as cached.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            return true;
        }
        //下载文件路径
        File file = FileUtils.getCourseVideoPath(courseId, url);
        if (file.exists()) {//文件存在则已缓存
            return true;
        }
        //没下载完则判断缓存服务是否缓存
        if (getHttpProxyCacheServer() == null) {
            return false;
        }
        return getHttpProxyCacheServer().isCached(url);
    }

    /**
     * 注册缓存回调
     */
    public void registerCacheListener(CacheListener cacheListener, String url) {
        if (getHttpProxyCacheServer() == null) {
            return;
        }
        getHttpProxyCacheServer().registerCacheListener(cacheListener, url);
    }

    /**
     * 解绑注册的缓存回调
     */
    public void unRegisterCacheListener(CacheListener cacheListener, String url) {
        if (getHttpProxyCacheServer() == null) {
            return;
        }
        getHttpProxyCacheServer().unregisterCacheListener(cacheListener, url);
    }

    public void shutDown() {
        if (hpcs == null) {
            return;
        }
        getHttpProxyCacheServer().shutdown();
        // Clearing hpcs makes getHttpProxyCacheServer build a new server on its next call.
        hpcs = null;
    }
}
