/*
 * Abstract FrameLayout base for word-selection question views; subclasses implement
 * onAnswerSelectChanged, and since only the context-plus-attributes constructor exists, subclasses
 * must call it.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 选词填空题组件的基类：答案选入或移出空后收到 onAnswerSelectChanged
 */
public abstract class BaseBlankSelectCompoentView extends FrameLayout {

    public BaseBlankSelectCompoentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 答案的选择变了：检查是否可以提交 */
    public abstract void onAnswerSelectChanged();
}
