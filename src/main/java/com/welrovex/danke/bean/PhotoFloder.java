/*
 * Mutable holder that pairs a folder's name and directory with its Photo list and a selection
 * flag; every field stays null or false until its setter runs, so getPhotoList can return null.
 */
package com.welrovex.danke.bean;

import java.util.List;

/** A folder of the device's gallery and its pictures; the picker shows one at a time. */
public class PhotoFloder {
    private String name;
    private String dirPath;
    private List<Photo> photoList;
    /**
     * A plain flag: this class never clears the flag on other folders, so keeping only one folder
     * selected is left to the caller.
     */
    private boolean isSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public List<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(List<Photo> photoList) {
        this.photoList = photoList;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
