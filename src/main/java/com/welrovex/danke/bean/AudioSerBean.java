/*
 * Saved audio player state: cached playback positions keyed by content type and id, cached album
 * records keyed by id, the last playlist and the last selected index. Callers fill it through the
 * add and update helpers, merge another instance in with cloneParams and reset it with clear.
 * Parcelling writes both maps as Serializable blobs, then the index, then the playlist as typed
 * Parcelables, and the constructor reads them back in that same order.
 */
package com.welrovex.danke.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioSerBean implements Parcelable, Serializable {

    /**
     * The key is the type string followed directly by the id; for example, type "a" with id 12
     * gives the key "a12".
     */
    public HashMap<String, AudioDataPositionBean> positionCacheMap = new HashMap<>();

    public HashMap<Long, AlbumCacheBean> albumCacheMap = new HashMap<>();

    public ArrayList<MusicInfo> lastPlaylists = new ArrayList<>();

    public int lastPos;


    public AudioSerBean() {
    }

    protected AudioSerBean(Parcel in) {
        positionCacheMap = (HashMap<String, AudioDataPositionBean>)in.readSerializable();
        albumCacheMap =(HashMap<Long, AlbumCacheBean>)in.readSerializable();
        lastPos = in.readInt();
        // Needs MusicInfo's CREATOR, to match writeTypedList in writeToParcel.
        lastPlaylists = in.createTypedArrayList(MusicInfo.CREATOR);
    }

    public static final Creator<AudioSerBean> CREATOR = new Creator<AudioSerBean>() {
        @Override
        public AudioSerBean createFromParcel(Parcel in) {
            return new AudioSerBean(in);
        }

        @Override
        public AudioSerBean[] newArray(int size) {
            return new AudioSerBean[size];
        }
    };

    /**
     * Stores the index and replaces the playlist contents in place; a null or empty list leaves
     * the playlist empty.
     */
    public void updateLastLists(int lastPos, ArrayList<MusicInfo> lists) {
        this.lastPos = lastPos;
        if(EmptyUtils.isNotEmpty(lastPlaylists)) {
            lastPlaylists.clear();
        }
        if(EmptyUtils.isNotEmpty(lists)) {
            lastPlaylists.addAll(lists);
        }
    }

    public void addCachePos(String type, long id, AudioDataPositionBean bean) {
        positionCacheMap.put(type + id, bean);
    }

    public AudioDataPositionBean getCachePos(String type, long id) {
        if(positionCacheMap.containsKey(type + id)) {
            // Returns null when no position was cached for that type and id.
            return positionCacheMap.get(type + id);
        }
        return null;
    }

    public void addAlbumCache(Long id, AlbumCacheBean bean) {
        albumCacheMap.put(id, bean);
    }

    public AlbumCacheBean getAlbumCache(Long id) {
        if(albumCacheMap.containsKey(id)) {
            return albumCacheMap.get(id);
        }
        return null;
    }

    /**
     * Merges another instance into this one. lastPos is always copied. Map entries from bean
     * overwrite entries with the same key and leave the others in place. The playlist is replaced
     * only when bean has one. Stops early when EmptyUtils reports bean as empty.
     */
    public void cloneParams(AudioSerBean bean) {
        if(EmptyUtils.isEmpty(bean)) {
            return;
        }
        this.lastPos = bean.lastPos;
        if(EmptyUtils.isNotEmpty(bean.positionCacheMap)) {
            positionCacheMap.putAll(bean.positionCacheMap);
        }
        if(EmptyUtils.isNotEmpty(bean.albumCacheMap)) {
            albumCacheMap.putAll(bean.albumCacheMap);
        }
        if(EmptyUtils.isNotEmpty(bean.lastPlaylists)) {
            if(EmptyUtils.isNotEmpty(lastPlaylists)) {
                lastPlaylists.clear();
            }
            lastPlaylists.addAll(bean.lastPlaylists);
        }
    }

    /**
     * Resets every field in place and keeps the same collection objects.
     */
    public void clear() {
        lastPos = 0;
        if(EmptyUtils.isNotEmpty(positionCacheMap)) {
            positionCacheMap.clear();
        }
        if(EmptyUtils.isNotEmpty(albumCacheMap)) {
            albumCacheMap.clear();
        }
        if(EmptyUtils.isNotEmpty(lastPlaylists)) {
            lastPlaylists.clear();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(positionCacheMap);
        dest.writeSerializable(albumCacheMap);
        dest.writeInt(lastPos);
        dest.writeTypedList(lastPlaylists);
    }
}
