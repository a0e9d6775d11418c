/*
 * Three states an answer item can be in, including one while animating.
 */
package com.welrovex.jdxkcompoents.constant;

/**
 * 选词填空题答案的状态
 */
public enum AnswerState {
    unselect, selected, animing
}
