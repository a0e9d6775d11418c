/*
 * Remembers playback positions per video in a HashMap keyed by videoId, falling back to targetUrl
 * when videoId is empty. Only positions above 0 are stored, so getCachePos can use -1 to mean no
 * record.
 */
package com.welrovex.danke.bean;

import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 用于存储视频播放断点,根据videoId存储
 */

public class VideoNoSerBean implements Serializable {
    /**
     * 额外断点记录
     */
    private HashMap<String, Integer> positionCacheMap;

    /**
     * position must be non-null because it is unboxed for the > 0 check. A position of 0 or below
     * is dropped, and a bean with neither key stores nothing.
     */
    public void addCachePos(GetVideoDetailData.VideoDetail.ListBean mVideoBean, Integer position) {
        if (EmptyUtils.isNotEmpty(mVideoBean) && position > 0) {
            if (EmptyUtils.isNotEmpty(mVideoBean.videoId)) {
                positionCacheMap.put(mVideoBean.videoId, position);
            } else if (EmptyUtils.isNotEmpty(mVideoBean.targetUrl)) {
                positionCacheMap.put(mVideoBean.targetUrl, position);
            }
        }
    }

    /**
     * videoId is used only when the map holds it; otherwise targetUrl is removed. Example: with
     * videoId a absent and targetUrl u present, u is removed.
     */
    public void removeCachePos(GetVideoDetailData.VideoDetail.ListBean mVideoBean) {
        if (EmptyUtils.isNotEmpty(mVideoBean)) {
            if (EmptyUtils.isNotEmpty(mVideoBean.videoId) && positionCacheMap.containsKey(mVideoBean.videoId)) {
                positionCacheMap.remove(mVideoBean.videoId);
            } else if (EmptyUtils.isNotEmpty(mVideoBean.targetUrl)) {
                positionCacheMap.remove(mVideoBean.targetUrl);
            }
        }
    }

    /**
     * Uses the same key order as removal, and returns -1 when the bean is empty or neither key is
     * stored.
     */
    public Integer getCachePos(GetVideoDetailData.VideoDetail.ListBean mVideoBean) {
        if (EmptyUtils.isNotEmpty(mVideoBean)) {
            if (EmptyUtils.isNotEmpty(mVideoBean.videoId) && positionCacheMap.containsKey(mVideoBean.videoId)) {
                return positionCacheMap.get(mVideoBean.videoId);
            } else if (EmptyUtils.isNotEmpty(mVideoBean.targetUrl) && positionCacheMap.containsKey(mVideoBean.targetUrl)) {
                return positionCacheMap.get(mVideoBean.targetUrl);
            }
        }

        return -1;
    }

    public VideoNoSerBean() {
        positionCacheMap = new HashMap<>();
    }

    public void clear() {
        if (EmptyUtils.isNotEmpty(positionCacheMap)) {
            positionCacheMap.clear();
        }
    }
}
