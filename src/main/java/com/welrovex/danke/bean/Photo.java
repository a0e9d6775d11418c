/*
 * Holds one gallery picture as a Serializable value; the constructor fixes the path, the id is set
 * afterwards, and nothing shown here ever sets thumbPath.
 */
package com.welrovex.danke.bean;

import java.io.Serializable;

/** One picture of the device's gallery: its file and its media store id. */
public class Photo implements Serializable {
    private long id;
    private String path;
    private String thumbPath;

    public Photo(String path) {
        this.path = path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    /** A smaller copy of the picture, or null when there is none. */
    public String getThumbPath() {
        return thumbPath;
    }
}
