/*
 * Playback progress record with position, duration and a completion flag, plus a percentage
 * helper. It travels by Parcel and is stored as a Serializable in AudioSerBean's position cache.
 */
package com.welrovex.danke.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AudioDataPositionBean implements Parcelable, Serializable {
    /**
     * -1 means no position has been recorded yet; init sets it back to -1.
     */
    public long     currentPosition = -1;
    public long     duration;
    public boolean  isComplet;

    public AudioDataPositionBean() {
    }

    /**
     * Field order matches writeToParcel; the boolean is carried as a byte, 1 for true.
     */
    protected AudioDataPositionBean(Parcel in) {
        currentPosition = in.readLong();
        duration = in.readLong();
        isComplet = in.readByte() != 0;
    }

    @Override
    public String toString() {
        return "AudioDataPositionBean{" +
                "currentPosition=" + currentPosition +
                ", duration=" + duration +
                ", isComplet=" + isComplet +
                '}';
    }

    public void init() {
        this.currentPosition = -1;
        this.duration = 0;
        this.isComplet = false;
    }

    public int getPercent() {

        // Integer percentage, truncated: position 30000 of duration 120000 gives 25. A duration of
        // 0 gives 0 instead of dividing by zero.
        long percent = duration == 0 ? 0 : (currentPosition * 100) / duration;

        // A negative position, such as the unset -1, or a negative duration always reports 0.
        if (currentPosition < 0 || duration < 0 || percent == 0) {
            return 0;
        }

        return (int) percent;
    }

    public static final Creator<AudioDataPositionBean> CREATOR = new Creator<AudioDataPositionBean>() {
        @Override
        public AudioDataPositionBean createFromParcel(Parcel in) {
            return new AudioDataPositionBean(in);
        }

        @Override
        public AudioDataPositionBean[] newArray(int size) {
            return new AudioDataPositionBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(currentPosition);
        dest.writeLong(duration);
        dest.writeByte((byte) (isComplet ? 1 : 0));
    }
}
