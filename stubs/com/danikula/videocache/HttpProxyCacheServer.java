// Stand-in for AndroidVideoCache (com.danikula.videocache, not served by a registry): own code,
// written from the project's callers.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;

/**
 * A plain stand-in with no proxy: the URL to play is the cached file's (in the cache directory,
 * named by the generator) when that file exists, else the URL itself. It downloads nothing, so
 * the size and count limits have nothing to trim.
 */
public class HttpProxyCacheServer {
    private final File cacheDirectory;
    private final FileNameGenerator nameGenerator;

    private HttpProxyCacheServer(Builder builder) {
        this.cacheDirectory = builder.cacheDirectory;
        this.nameGenerator = builder.nameGenerator;
    }

    private File cacheFile(String url) {
        if (cacheDirectory == null || nameGenerator == null) {
            return null;
        }
        return new File(cacheDirectory, nameGenerator.generate(url));
    }

    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        // When the file is missing, the network address is returned as is, whereas the library
        // returns a local proxy address that caches the video while it plays.
        return file != null && file.exists() ? Uri.fromFile(file).toString() : url;
    }

    public boolean isCached(String url) {
        File file = cacheFile(url);
        return file != null && file.exists();
    }

    /** Tells the listener at once when the URL is already fully cached. */
    public void registerCacheListener(CacheListener listener, String url) {
        File file = cacheFile(url);
        if (listener != null && file != null && file.exists()) {
            listener.onCacheAvailable(file, url, 100);
        }
    }

    public void unregisterCacheListener(CacheListener listener, String url) {
    }

    public void shutdown() {
    }

    public static final class Builder {
        private File cacheDirectory;
        /**
         * This is null unless set, so no URL ever counts as cached here, whereas the library falls
         * back to an MD5-based name.
         */
        private FileNameGenerator nameGenerator;
        private long maxCacheSize;
        private int maxCacheFilesCount;

        public Builder(Context context) {
            this.cacheDirectory = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File directory) {
            this.cacheDirectory = directory;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            this.nameGenerator = generator;
            return this;
        }

        public Builder maxCacheSize(long bytes) {
            this.maxCacheSize = bytes;
            return this;
        }

        public Builder maxCacheFilesCount(int count) {
            this.maxCacheFilesCount = count;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
