/*
 * Stores itself in a static field before the superclass's onCreate runs, then sets up the
 * downloader, the components library and the default JS bridge modules. refresAudioPlayerList asks
 * the server for an album's tracks. On the main thread, if that album is still playing, it copies
 * the playing track's album type and audio-only flag onto each fetched track and restarts the
 * playlist at the playing course.
 */
package com.welrovex.danke.global;

import android.os.Handler;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.jsbridge.JsBridgeConfig;
import com.welrovex.danke.jsbridge.impmodule.AudioModule;
import com.welrovex.danke.jsbridge.impmodule.RecordModule;
import com.welrovex.danke.jsbridge.impmodule.ServiceModule;
import com.welrovex.danke.manager.RequestApi;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.data.GetAudioAlbumListData;
import com.welrovex.danke.tinker.MyTinkerApplication;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.CompoentsConfig;

import java.util.ArrayList;

/**
 * The app's Application, named in the manifest. Tinker's loader runs first, through
 * MyTinkerApplication, which hands the lifecycle on to MyApplicationLike; getInstance() gives this
 * Application to the code that needs a Context outside an activity.
 */
public class MyApplication extends MyTinkerApplication {

    /**
     * Set in onCreate, so it is null before then, for example in a ContentProvider created
     * earlier.
     */
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate() so code the superclass runs can already use
        // getInstance().
        instance = this;
        super.onCreate();
        // FileDownloader.getImpl() needs the application context before its first call.
        FileDownloader.setup(this);
        // The course components read their Context from CompoentsConfig.getContext().
        CompoentsConfig.getInstance(this);
        // The modules that the web pages call through the JS bridge.
        JsBridgeConfig.getSetting().registerDefaultModule(ServiceModule.class, AudioModule.class, RecordModule.class);
    }

    /**
     * Fetches the track list of the playing album again (its locks follow the book membership)
     * and, if that album is still playing, hands it to the audio service at the current track.
     */
    public void refresAudioPlayerList(final long albumId) {
        GetAudioAlbumListData requestData = new GetAudioAlbumListData();
        requestData.albumId = albumId;
        RequestApi.getInstance().getAudioAlbumList(requestData, new BaseRequest.BaseResponseListener<GetAudioAlbumListData.AudioAlbumListData>() {
            @Override
            public void onResponse(BaseRequestData request, int errorCode, String message, final BaseResponse<GetAudioAlbumListData.AudioAlbumListData> response) {
                // Any error ends the refresh silently and leaves the current playlist as it is.
                if (errorCode != 0) {
                    return;
                }
                // The playlist is only changed on the main thread, whatever thread the response
                // arrives on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MusicInfo current = AudioServiceClient.getCurrentMusicInfo();
                        // Checked when the runnable runs, not when the request went out: if the
                        // user switched albums meanwhile, the fetched list is dropped.
                        if (current == null || current.albumId != albumId) {
                            return;
                        }
                        ArrayList<MusicInfo> list = response.data.list;
                        // Stays 0 if the playing course is not in the new list, so playback
                        // restarts at the first track; with duplicates the last match wins.
                        int position = 0;
                        for (int i = 0; i < list.size(); i++) {
                            MusicInfo musicInfo = list.get(i);
                            // Copied from the playing track so every entry in the new list has the
                            // same album type and audio-only flag.
                            musicInfo.albumType = current.albumType;
                            musicInfo.isOnlyAudio = current.isOnlyAudio;
                            if (musicInfo.courseId == current.courseId) {
                                position = i;
                            }
                        }
                        AudioServiceClient.playList(list, position);
                    }
                });
            }
        });
    }
}
