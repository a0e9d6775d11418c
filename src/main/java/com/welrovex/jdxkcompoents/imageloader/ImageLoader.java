/*
 * Collects, for one path and head flag, the distinct ImageViews and listeners that wait on a
 * single load. Callers add views and listeners while the load is pending and read the lists when
 * it ends. They drop the request once cancelView reports that no view is left.
 */
package com.welrovex.jdxkcompoents.imageloader;

import android.widget.ImageView;

import com.welrovex.jdxkcompoents.listener.OnLoadImageListener;

import java.util.ArrayList;

/**
 * One pending image download of ImageManager: the views waiting for it and their listeners.
 */
public class ImageLoader {
    public final String path;
    public final boolean isHead;
    private final ArrayList<ImageView> views = new ArrayList<>();
    private final ArrayList<OnLoadImageListener> mListeners = new ArrayList<>();

    public ImageLoader(String path, boolean isHead) {
        this.path = path;
        this.isHead = isHead;
    }

    /** The key ImageManager files the request under: path plus "1" for a head, "0" otherwise. */
    public String getKey() {
        // Example: path p with isHead true gives key "p1", so the same path as a head and as a
        // plain image is kept apart.
        return path + (isHead ? "1" : "0");
    }

    public boolean checkKey(String path, boolean isHead) {
        return this.isHead == isHead && this.path.equals(path);
    }

    public void addView(ImageView iv) {
        if (!views.contains(iv)) {
            views.add(iv);
        }
    }

    /** Removes the view; true when no view waits any more, so the request can be dropped. */
    public boolean cancelView(ImageView iv) {
        views.remove(iv);
        return views.isEmpty();
    }

    public ArrayList<ImageView> getViews() {
        // Returns the list itself, not a copy, so changes made through it affect this loader.
        return views;
    }

    public void clearViews() {
        views.clear();
    }

    public void addListener(OnLoadImageListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public ArrayList<OnLoadImageListener> getmListeners() {
        return mListeners;
    }
}
