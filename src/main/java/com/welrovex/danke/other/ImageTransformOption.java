package com.welrovex.danke.other;

/** Crops a theme's background image to fill its view: the same work as BackgroundTransformation. */
public class ImageTransformOption extends BackgroundTransformation {
}
