package com.welrovex.jdxkcompoents.compoentview;

public class GroupCompoentView {
}
