package com.welrovex.jdxkcompoents.widget;

public class GeneralEditText {
}
