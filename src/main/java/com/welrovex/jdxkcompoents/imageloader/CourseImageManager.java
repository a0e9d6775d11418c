package com.welrovex.jdxkcompoents.imageloader;

public class CourseImageManager {
}
