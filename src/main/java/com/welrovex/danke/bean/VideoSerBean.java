/*
 * Serializable holder of the last video list entry.
 */
package com.welrovex.danke.bean;

import com.welrovex.danke.net.data.GetVideoDetailData;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.io.Serializable;

public class VideoSerBean implements Serializable {
    public GetVideoDetailData.VideoDetail.ListBean lastVideoListBean;

    /**
     * Copies only the reference, so both holders share one ListBean afterwards. A source that
     * EmptyUtils counts as empty leaves this one unchanged.
     */
    public void cloneParams(VideoSerBean videoSerBean) {
        if (EmptyUtils.isEmpty(videoSerBean)) {
            return;
        }
        lastVideoListBean = videoSerBean.lastVideoListBean;
    }

    public void clear() {
        lastVideoListBean = null;
    }
}
