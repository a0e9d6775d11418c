/*
 * Gives the media service one shared object that turns an audio URL into the address the player
 * should open, and stores the playback speed per user in shared preferences. getProxyUrl and
 * isCached check sources in the same order: first the user's downloaded file, then a local caching
 * proxy built on first use. URLs that do not start with "http" pass through unchanged. The
 * instance and the proxy are both static, so the service given on the first getInstance call is
 * the one kept.
 */
package com.welrovex.danke.widget.audio;

import android.net.Uri;

import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.jdxkcompoents.widget.video.Md5VideoNameGenerator;
import com.danikula.videocache.HttpProxyCacheServer;

public class AudioProxyManager {
    private JDXKMediaService service;
    /**
     * Built by the first getProxyCache call and shared by every later caller.
     */
    private static HttpProxyCacheServer proxyCache;
    private static AudioProxyManager instance;

    private AudioProxyManager(JDXKMediaService service) {
        this.service = service;
    }

    /**
     * Not synchronized. Once the instance exists, the argument is ignored and the first instance
     * is returned.
     */
    public static AudioProxyManager getInstance(JDXKMediaService service) {
        if (instance == null) {
            instance = new AudioProxyManager(service);
        }
        return instance;
    }

    public void saveSpeed(float amount) {
        // The key joins the stored uid with a suffix, so speeds are kept per user. With no user
        // the uid is -1 and the key becomes "-1_audio_speed".
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);
        SharedPrefsStore.getInstance().putFloat("last_login", uid + "_audio_speed", amount);
    }

    public float loadSpeed() {
        long uid = SharedPrefsStore.getInstance().getLong("last_login", "uid", -1);
        // Falls back to normal speed 1.0 when nothing has been saved under this user's key.
        float audioSpeed = SharedPrefsStore.getInstance().getFloat("last_login", uid + "_audio_speed", 1.0F);
        return audioSpeed;
    }

    public HttpProxyCacheServer getProxyCache() {
        if (proxyCache == null) {
            // The service serves as the Context. Cache files are named by Md5VideoNameGenerator
            // and kept in the audio cache directory.
            proxyCache = new HttpProxyCacheServer.Builder(service)
                    .fileNameGenerator(new Md5VideoNameGenerator())
                    .cacheDirectory(FileStorage.getAudioCacheDir())
                    .maxCacheFilesCount(20)//缓存文件数
                    .build();
        }
        return proxyCache;
    }

    public String getProxyUrl(String url, long uid) {
        // playingDownloadedFile ends up true only when the user's own downloaded file exists and is
        // returned as a file URI.
        service.playingDownloadedFile = false;
        if (url.startsWith("http") || url.startsWith("https")) {
            if (FileStorage.getUserAudioFile(url, uid).exists()) {
                service.playingDownloadedFile = true;
                return Uri.fromFile(FileStorage.getUserAudioFile(url, uid)).toString();
            }
            if (getProxyCache() == null) {
                return url;
            }
            return getProxyCache().getProxyUrl(url);
        } else {
            return url;
        }
    }

    public boolean isCached(String url, long uid) {
        if (url.startsWith("http") || url.startsWith("https")) {
            if (FileStorage.getUserAudioFile(url, uid).exists()) {
                return true;
            }
            if (getProxyCache() == null) {
                return false;
            }
            return getProxyCache().isCached(url);
        } else {
            // A non-http URL, such as a local path, counts as already available.
            return true;
        }
    }

}
