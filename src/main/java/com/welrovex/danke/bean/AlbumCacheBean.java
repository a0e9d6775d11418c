/*
 * Cache record that pairs a course title with a course id. It can be passed between components as
 * a Parcelable and stored as a Serializable, for example in AudioSerBean's album map.
 */
package com.welrovex.danke.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AlbumCacheBean implements Parcelable, Serializable {
    public String           courseTitle;
    public long             courseId;


    /**
     * Reads the fields in the same order writeToParcel writes them, title and then id; changing
     * one order without the other misreads the parcel.
     */
    protected AlbumCacheBean(Parcel in) {
        courseTitle = in.readString();
        courseId = in.readLong();
    }

    public AlbumCacheBean() {
    }

    @Override
    public String toString() {
        return "AlbumCacheBean{" +
                "courseTitle='" + courseTitle + '\'' +
                ", courseId=" + courseId +
                '}';
    }

    /**
     * Parcel uses this to rebuild single instances and typed arrays.
     */
    public static final Creator<AlbumCacheBean> CREATOR = new Creator<AlbumCacheBean>() {
        @Override
        public AlbumCacheBean createFromParcel(Parcel in) {
            return new AlbumCacheBean(in);
        }

        @Override
        public AlbumCacheBean[] newArray(int size) {
            return new AlbumCacheBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(courseTitle);
        dest.writeLong(courseId);
    }
}
