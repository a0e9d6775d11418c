/*
 * Describes one playable audio or video item with its album, course, author and points data, and
 * can travel both as an Android Parcel and through Java serialization. The two routes differ. Java
 * serialization keeps every non-transient field. The Parcel route carries only the twenty fields
 * from albumId to videoIndex that writeToParcel lists, so CREATOR rebuilds an object with the rest
 * at their defaults.
 */
package com.welrovex.danke.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class MusicInfo implements Parcelable, Serializable {
    public long albumId;
    public String albumTitle;
    /**
     * 课程id
     */
    public long courseId;
    public String courseTitle;
    public String cover;
    public int duration;
    public String name;
    public int size;
    public String url;
    // 作者相关
    public String author;
    public long teacherId;
    // 默认是false
    public boolean isOnlyAudio;
    /**
     * 课程是否购买
     */
    public boolean isOrderLocked;
    /**
     * 获得的积分
     */
    public int pointsGot;
    /**
     * 积分的token
     */
    public String pointsToken;
    public String albumType;
    /**
     * 积分剩余
     */
    public int pointsLeft;
    /**
     * 积分时间间隔
     */
    public long pointsSeconds;
    /**
     * 主题id
     */
    public long themeId;

    /**
     * From here on only videoIndex goes into the Parcel. After unparceling, id, title,
     * albumCoverUrl, hasCommented, startDownloadTime, recId, recTitle, isChecked, videoId, pageIds
     * and isLatestMarked come back as 0, false or null.
     */
    public long id;

    public String title;

    /**
     * 封面图片url
     */
    public String albumCoverUrl;

    /**
     * 是否已评论本专辑
     */
    public boolean hasCommented;

    public long startDownloadTime;

    public long recId;
    public String recTitle;

    /**
     * 是否选中该项
     */
    public boolean isChecked;
    /**
     * 该音频的播放顺序
     */
    public int videoIndex;
    /**
     * 视频id
     */
    public String videoId;

    public Long[] pageIds;
    /**
     * 是否是最新标注的课程
     */
    public boolean isLatestMarked;

    /**
     * Excluded from fastjson serialization, so turning an instance into JSON does not emit the
     * creator.
     */
    @JSONField(serialize = false)
    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            return new MusicInfo(in);
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    public MusicInfo() {
    }

    /**
     * Reads in exactly the order and types that writeToParcel writes. Adding, removing or
     * reordering a field in one method but not the other shifts every later read onto the wrong
     * bytes.
     */
    protected MusicInfo(Parcel in) {
        albumId = in.readLong();
        albumTitle = in.readString();
        courseId = in.readLong();
        courseTitle = in.readString();
        cover = in.readString();
        duration = in.readInt();
        name = in.readString();
        size = in.readInt();
        url = in.readString();
        // 作者相关
        author = in.readString();
        teacherId = in.readLong();
        // Each boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isOnlyAudio = in.readByte() != 0;
        isOrderLocked = in.readByte() != 0;
        pointsGot = in.readInt();
        pointsToken = in.readString();
        albumType = in.readString();
        pointsLeft = in.readInt();
        pointsSeconds = in.readLong();
        themeId = in.readLong();
        videoIndex = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(albumId);
        dest.writeString(albumTitle);
        dest.writeLong(courseId);
        dest.writeString(courseTitle);
        dest.writeString(cover);
        dest.writeInt(duration);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeString(url);
        dest.writeString(author);
        dest.writeLong(teacherId);
        dest.writeByte((byte) (isOnlyAudio ? 1 : 0));
        dest.writeByte((byte) (isOrderLocked ? 1 : 0));
        dest.writeInt(pointsGot);
        dest.writeString(pointsToken);
        dest.writeString(albumType);
        dest.writeInt(pointsLeft);
        dest.writeLong(pointsSeconds);
        dest.writeLong(themeId);
        dest.writeInt(videoIndex);
    }
}
