package com.welrovex.jdxkcompoents;

public class JdxkMediaManager {
}
