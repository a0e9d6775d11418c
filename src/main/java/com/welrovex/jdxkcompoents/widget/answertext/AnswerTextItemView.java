/*
 * A single answer chip: it inflates the answer_textview layout and places it inside this frame
 * with 10dp top and left margins. setText, setTextColor and setTextSize act on the inner TextView.
 * The background overrides paint the inflated root instead of the frame, so the margin strip stays
 * bare.
 */
package com.welrovex.jdxkcompoents.widget.answertext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.utils.Util;

public class AnswerTextItemView extends FrameLayout
{
    private View view;
    private TextView textView;

    public void setMinWidth(int minWidth)
    {

    }

    public AnswerTextItemView(Context context)
    {
        this(context, null);
    }

    public AnswerTextItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Inflated with no parent, so the root's own layout_* attributes are dropped and the
        // params built below take their place.
        view = LayoutInflater.from(context).inflate(R.layout.answer_textview, null);
        textView = (TextView) view.findViewById(R.id.text);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = Util.dip2px(10);
        layoutParams.leftMargin = Util.dip2px(10);
        addView(view,layoutParams);
    }

    public void setText(String content)
    {
        textView.setText(content);
    }

    public void setTextColor(int color)
    {
        textView.setTextColor(color);
    }

    public void setTextSize(int unit,float size)
    {
        textView.setTextSize(unit,size);
    }

    @Override
    public void setBackgroundColor(int color)
    {
        // The View superclass constructor can apply a background before view is assigned; this
        // guard skips such calls, and the frame itself stays unpainted.
        if (view != null)
        {
            view.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackground(Drawable background)
    {
        if (view != null)
        {
            // setBackground only exists from API 16; older platforms fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
            {
                view.setBackground(background);
            }
            else
            {
                view.setBackgroundDrawable(background);
            }
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable background)
    {
        if (view != null)
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                view.setBackgroundDrawable(background);
            }
        }
    }
}
