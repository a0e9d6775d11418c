/*
 * Shows a preview of styled text runs cut to at most 35 characters plus "...", followed by a
 * clickable "展开全部" link that calls the registered OnExplandClickListener. The constructor builds
 * the styled text with ArticleBuilder, applying each run's color and bold or italic style, and
 * places it in a MyTextView. MyTextView maps touches to character offsets itself, so only taps on
 * the link are consumed and other touches reach the parent.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.bean.Text;
import com.bluejamesbond.text.style.TextAlignment;
import com.bluejamesbond.text.util.ArticleBuilder;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;

/**
 * 折叠文本控件，点击“展开全部”时回调Listener
 * 需要设置Listener
 */
public class CollapseTextCompoentView extends LinearLayout {
    /**
     * Null until set; a link tap then only does the tracking call.
     */
    private OnExplandClickListener onExplandClickListener;
    private ArticleBuilder articleBuilder;
    private float multiplier;
    private MyTextView documentView;

    public CollapseTextCompoentView(Context context, ArrayList<Text> list, com.bluejamesbond.text.style.TextAlignment spacing) {
        this(context, null, list, spacing);
    }

    public CollapseTextCompoentView(Context context, AttributeSet attrs, ArrayList<Text> list, com.bluejamesbond.text.style.TextAlignment lineSpacing) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        articleBuilder = new ArticleBuilder();
        int totalLength = 0;
        int size = 22;
        String color = "#000000";
        // Runs are added until the 35-character budget is used up; for example, with 30 characters
        // used and a 10-character run next, only that run's first 5 characters plus "..." are kept
        // and the loop stops.
        for (Text text : list) {
            int length = text.content.length();
            Object[] spans = new Object[3];
            // Color strings of one character or less are ignored; each accepted color also becomes
            // the link color, so the link takes the last colored run's color, black by default.
            if (text.getColor() != null && text.getColor().length() > 1) {
                spans[0] = new ForegroundColorSpan(Color.parseColor(text.getColor()));
                color = text.getColor();
            }
            // Bold adds 1 and italic adds 2, so both give StyleSpan style 3, matching Typeface's
            // bold, italic and bold-italic values.
            int format = 0;
            if (text.bold) {
                format++;
            }
            if (text.italic) {
                format = format + 2;
            }
            spans[2] = new StyleSpan(format);
            // The last run reached sets the font size for the whole view.
            size = text.fontSize;
            if (length + totalLength > 35) {
                // This overwrites content on the caller's Text object itself.
                text.content = text.content.substring(0, 35 - totalLength) + "...";
                totalLength = 35;
            } else {
                totalLength += length;
            }
            articleBuilder.append(text.getContent(), false, spans);

            // Trims one character from the end of the builder after every append.
            articleBuilder.delete(articleBuilder.length() - 1, articleBuilder.length());
            if (totalLength >= 35) {
                break;
            }
        }

        final String linkColor = color;
        articleBuilder.append("展开全部", false, new ClickableSpan() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                if (onExplandClickListener != null) {
                    onExplandClickListener.onExpandClick(CollapseTextCompoentView.this);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor(linkColor));
                ds.setUnderlineText(false);

            }
        });

        documentView = new MyTextView(context);
        documentView.setTextColor(Color.BLACK);
        // Sizes below 12 sp fall back to 22 sp.
        documentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size < 12 ? 22 : size);
        documentView.setText(articleBuilder);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(documentView, lp);
    }

    public float getMultiplier() {
        return multiplier;
    }

    public void setOnExplandClickListener(OnExplandClickListener onExplandClickListener) {
        this.onExplandClickListener = onExplandClickListener;
    }

    public interface OnExplandClickListener {
        void onExpandClick(View view);
    }

    //textview子类化，将事件传递
    private class MyTextView extends TextView {

        public MyTextView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            CharSequence text = getText();
            if (text instanceof Spanned) {
                // Relies on setText having stored the spanned text as a SpannedString, which
                // TextView does with its default buffer type.
                SpannedString ss = (SpannedString) text;
                int action = event.getAction();

                if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Padding is subtracted and scroll added so x and y are in layout coordinates
                    // before the line and offset lookup.
                    x -= getTotalPaddingLeft();
                    y -= getTotalPaddingTop();

                    x += getScrollX();
                    y += getScrollY();

                    Layout layout = getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    ClickableSpan[] link = ss.getSpans(off, off, ClickableSpan.class);

                    // Both DOWN and UP on the link are consumed so the gesture stays with this
                    // view, but the click fires only on UP.
                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            link[0].onClick(this);
                        }
                        return true;
                    }
                }
            }

            // Every other touch returns false, so the parent handles taps outside the link.
            return false;
        }
    }
}
