/*
 * Keeps one verification result per book, in a map from book id to BookVerifyBean, with add,
 * lookup and clear helpers. When parcelled, the whole map is written as a single Serializable, so
 * every BookVerifyBean value must stay Serializable.
 */
package com.welrovex.danke.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.welrovex.jdxkcompoents.utils.EmptyUtils;

import java.io.Serializable;
import java.util.HashMap;

public class AudioNoSerBean implements Parcelable, Serializable {

    public HashMap<Long, BookVerifyBean> bookVerifyBeanHashMap = new HashMap<>();

    public AudioNoSerBean() {
    }

    protected AudioNoSerBean(Parcel in) {
        // Unchecked cast of the map that writeToParcel wrote.
        bookVerifyBeanHashMap =(HashMap<Long, BookVerifyBean>)in.readSerializable();
    }

    public static final Creator<AudioNoSerBean> CREATOR = new Creator<AudioNoSerBean>() {
        @Override
        public AudioNoSerBean createFromParcel(Parcel in) {
            return new AudioNoSerBean(in);
        }

        @Override
        public AudioNoSerBean[] newArray(int size) {
            return new AudioNoSerBean[size];
        }
    };

    public void addBookVerify(long bookId, BookVerifyBean bean) {
        // A second bean for the same book id replaces the first.
        bookVerifyBeanHashMap.put(bookId, bean);
    }

    public BookVerifyBean getBookVerify(long bookId) {
        // Returns null for an unknown book id.
        if(bookVerifyBeanHashMap.containsKey(bookId)) {
            return bookVerifyBeanHashMap.get(bookId);
        }
        return null;
    }

    public void clear() {
        if(EmptyUtils.isNotEmpty(bookVerifyBeanHashMap)) {
            bookVerifyBeanHashMap.clear();
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(bookVerifyBeanHashMap);
    }
}
