package com.welrovex.jdxkcompoents.widget.photo;

public class PhotoViewAttacher {
}
