/*
 * Implements AliVideoOperator on top of an Aliyun VOD player. setup reads a ListBean and flags
 * from the message bundle, builds the player and picks the data source. URL and audio items play
 * targetUrl as a local source. Other items use a downloaded file when one exists, and otherwise a
 * play auth built from the video id, its auth and the saved quality. prepare must follow setup and
 * repeats the same choice; the surface methods attach, refresh and release the output surface.
 */
package com.welrovex.danke.widget.alivideo;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.Surface;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunPlayAuth;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.aliyun.vodplayer.media.IAliyunVodPlayer;
import com.welrovex.danke.manager.VideoDownloadManager;
import com.welrovex.danke.net.data.GetVideoDetailData.VideoDetail.ListBean;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.widget.alivideo.listener.AliVideoOperator;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

public class AliyunVodPlayerWrapper implements AliVideoOperator{
    private AliyunVodPlayer player;
    private AliyunPlayAuth playAuth;
    private AliyunLocalSource localSource;
    private Surface surface;
    private ListBean listBean;
    /**
     * Set only on the Aliyun branch of setup; it stays false for URL and audio items.
     */
    private boolean usingCache;

    @Override
    public IAliyunVodPlayer getPlayer() {
        return player;
    }

    @Override
    public void setup(Context context, Message msg) {
        Bundle bundle=msg.getData();
        // The bundle must carry a "listBean"; "loop" and "cacheWithPlaying" default to false.
        listBean = (ListBean) bundle.getSerializable("listBean");
        boolean loop=bundle.getBoolean("loop",false);
        boolean cacheWithPlaying=bundle.getBoolean("cacheWithPlaying",false);
        if(listBean.isPlayUrlMode||listBean.isAudioPlayMode){//链接播放或者音频播放
            AliyunLocalSource.AliyunLocalSourceBuilder builder = new AliyunLocalSource.AliyunLocalSourceBuilder();
            builder.setSource(listBean.targetUrl);
            localSource = builder.build();
        }else{//走阿里云播放
            //如果可以找到缓存则用本地数据源
            String path= VideoDownloadManager.getInstance().getDownloadedFilePath(listBean.videoId);
            // A non-empty downloaded path switches playback to the local file instead of the
            // network.
            usingCache= EmptyUtils.isNotEmpty(path);
            if(usingCache){
                AliyunLocalSource.AliyunLocalSourceBuilder builder = new AliyunLocalSource.AliyunLocalSourceBuilder();
                builder.setSource(path);
                localSource = builder.build();
            }else{
            //播放网络
                AliyunPlayAuth.AliyunPlayAuthBuilder builder=new AliyunPlayAuth.AliyunPlayAuthBuilder();
                builder.setVid(listBean.videoId);
                builder.setPlayAuth(listBean.playAuth);
                // The quality comes from the user's saved preference, "FD" by default.
                builder.setQuality(AliVideoFullController.getSavedQuality());
                playAuth = builder.build();
            }
        }

        player = new AliyunVodPlayer(context);
        // Caching while playing is turned on only for streamed items, since a cached file is
        // already local.
        if(cacheWithPlaying&&!usingCache){
            //开启边播边缓存
            player.setPlayingCache(true, FileStorage.getAliVideoDir().getAbsolutePath(), Integer.MAX_VALUE, 100);
        }
    }

    @Override
    public void prepare(IAliyunVodPlayer player) {
        // This must mirror setup's branches: localSource is built in exactly these cases and
        // playAuth otherwise. The player passed in is used, not the field.
        if(listBean.isPlayUrlMode||listBean.isAudioPlayMode||usingCache){
            player.prepareAsync(localSource);
        }else{
            player.prepareAsync(playAuth);
        }
    }

    @Override
    public void updateSurface(Message msg) {
        // A null surface detaches output; otherwise the new surface is stored and attached only if
        // it is valid.
        if (msg.obj == null && player != null) {
            player.setSurface(null);
        } else {
            surface = (Surface) msg.obj;
            if (player != null && surface.isValid()) {
                player.setSurface(surface);
            }
        }
    }

    @Override
    public void onSurfaceChanged(Message msg) {
        surface = (Surface) msg.obj;
        // The player is told of the change only when a valid surface is present.
        if (player != null&&EmptyUtils.isNotEmpty(surface)&&surface.isValid()) {
            player.surfaceChanged();
        }
    }

    @Override
    public boolean isUsingCache() {
        return usingCache;
    }

    @Override
    public void setSpeed(float speed, boolean release) {
        try{
            // Speeds of zero or below are ignored, and any exception from the player is caught and
            // printed.
            if(speed>0&&player!=null){
                player.setPlaySpeed(speed);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void changeQuality(String quality) {
        if(player!=null){
            player.changeQuality(quality);
        }
    }

    @Override
    public void releaseSurface() {
        if(surface!=null){
            // The field is cleared after release so that a second call does nothing.
            surface.release();
            surface=null;
        }
    }

    @Override
    public void release() {
        if(player!=null){
            player.release();
        }
    }
}
