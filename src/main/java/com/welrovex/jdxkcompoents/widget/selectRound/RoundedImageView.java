package com.welrovex.jdxkcompoents.widget.selectRound;

public class RoundedImageView {
}
