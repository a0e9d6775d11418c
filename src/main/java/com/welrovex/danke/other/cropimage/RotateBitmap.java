package com.welrovex.danke.other.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Pairs a bitmap with a rotation in degrees.
 */
public class RotateBitmap {
    private Bitmap bitmap;
    private int rotation;

    public RotateBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
        rotation = 0;
    }

    public int getRotation() {
        return rotation;
    }
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }
    public void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    /**
     * Moves the bitmap centre to the origin, rotates, then moves to the centre of the rotated
     * bounds. The result fills (0,0) to the rotated width and height. A 200x100 bitmap at 90° maps
     * its centre (100,50) to (50,100).
     */
    public Matrix getRotateMatrix() {
        // By default this is an identity matrix
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            // We want to do the rotation at origin, but since the bounding
            // rectangle will be changed after rotation, so the delta values
            // are based on old & new width/height respectively.
            int cx = bitmap.getWidth() / 2;
            int cy = bitmap.getHeight() / 2;
            matrix.preTranslate(-cx, -cy);
            matrix.postRotate(rotation);
            matrix.postTranslate(getRotatedWidth()/2, getRotatedHeight()/2);
        }
        return matrix;
    }

    /**
     * True for odd multiples of 90, including negative ones such as -90.
     */
    public boolean isSideways(){
        return (rotation / 90) % 2 != 0;
    }

    public int getRotatedHeight(){
        return isSideways()?bitmap.getWidth():bitmap.getHeight();
    }

    public int getRotatedWidth(){
        return isSideways()?bitmap.getHeight():bitmap.getWidth();
    }
}
