package com.welrovex.jdxkcompoents.adapter;

public class BaseCardScrollAdapter {
}
