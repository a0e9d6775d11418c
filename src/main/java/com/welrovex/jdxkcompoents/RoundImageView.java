package com.welrovex.jdxkcompoents;

public class RoundImageView {
}
