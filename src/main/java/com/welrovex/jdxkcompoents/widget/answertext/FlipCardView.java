package com.welrovex.jdxkcompoents.widget.answertext;

public class FlipCardView {
}
