package com.welrovex.jdxkcompoents.imageloader;

public class ImageLoader {
}
