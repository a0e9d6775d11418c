package com.welrovex.jdxkcompoents.widget.scrollablelayoutlib;

public class ScrollableHelper {
}
