/*
 * Callbacks for liking a punch comment and for removing one at a list position.
 */
package com.welrovex.danke.callback;

import com.welrovex.danke.net.data.GetAlbumCommentData;

public interface PunchListener {
    void onPunchLikeSelect(boolean isFavor, int position, long commentId);

    void onPunchRemove(int position, GetAlbumCommentData.AlbumCommentData.DataBean bean);
}
