package com.welrovex.danke.widget;

/**
 * The listener types of danke's PhotoView: those of the components library's, which it extends.
 */
public class PhotoViewAttacher extends com.welrovex.jdxkcompoents.widget.photo.PhotoViewAttacher {
}
