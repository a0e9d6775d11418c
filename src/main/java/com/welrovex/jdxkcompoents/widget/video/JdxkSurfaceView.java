package com.welrovex.jdxkcompoents.widget.video;

public class JdxkSurfaceView {
}
