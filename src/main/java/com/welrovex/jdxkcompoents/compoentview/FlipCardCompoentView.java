package com.welrovex.jdxkcompoents.compoentview;

public class FlipCardCompoentView {
}
