/*
 * Holds the points earned for one book. AudioNoSerBean keeps these per book id and serializes that
 * map as a whole, which is why this class is Serializable as well as Parcelable.
 */
package com.welrovex.danke.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BookVerifyBean implements Parcelable, Serializable {
    public int     pointsGot;

    /**
     * Reads the single int that writeToParcel wrote.
     */
    protected BookVerifyBean(Parcel in) {
        pointsGot = in.readInt();
    }

    public BookVerifyBean() {
    }

    public static final Creator<BookVerifyBean> CREATOR = new Creator<BookVerifyBean>() {
        @Override
        public BookVerifyBean createFromParcel(Parcel in) {
            return new BookVerifyBean(in);
        }

        @Override
        public BookVerifyBean[] newArray(int size) {
            return new BookVerifyBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pointsGot);
    }
}
