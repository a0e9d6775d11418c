/*
 * Wraps a single DocumentView that setUpText builds from styled text fragments. It uses the same
 * color, bold/italic and font-size rules as the compose view, except that spaces are replaced with
 * hyphens. The pixel text size is kept in multiplier for callers. Each setUpText call adds another
 * DocumentView without removing earlier ones.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.welrovex.jdxkcompoents.bean.Text;
import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.style.TextAlignment;
import com.bluejamesbond.text.util.ArticleBuilder;

import java.util.ArrayList;

public class RecommendTextCompoentView extends RelativeLayout {
    private DocumentView documentView;
    private ArticleBuilder articleBuilder;
    private float multiplier;


    public RecommendTextCompoentView(Context context) {
        this(context, null);
    }

    public RecommendTextCompoentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUpText(ArrayList<Text> texts, com.bluejamesbond.text.style.TextAlignment alignResult) {
        // Ends holding the last fragment's size, which applies to the whole view; an empty list
        // leaves the 22sp default.
        int fontSize = 22;
        articleBuilder = new ArticleBuilder();
        for (Text text : texts) {
            Object[] spans = new Object[3];
            if (text.getColor() != null && text.getColor().length() > 1) {
                spans[0] = new ForegroundColorSpan(Color.parseColor(text.getColor()));
            }
            int s = 0;
            if (text.bold) {
                s = 1;
            }
            if (text.italic) {
                s += 2;
            }
            spans[2] = new StyleSpan(s);
            fontSize = text.fontSize;
            // Every space becomes "-" before appending, and the builder's last character is
            // trimmed after each fragment.
            articleBuilder.append(text.getContent().replace(" ", "-"), false, spans);
            articleBuilder.delete(articleBuilder.length() - 1, articleBuilder.length());
        }
        documentView = new DocumentView(getContext(), 1);
        documentView.getDocumentLayoutParams().setTextColor(Color.BLACK);
        documentView.getDocumentLayoutParams().setTextTypeface(Typeface.DEFAULT);
        // Sizes below 12 fall back to 22sp, as in the compose view.
        if (fontSize < 12) {
            fontSize = 22;
        }
        documentView.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        documentView.getDocumentLayoutParams().setTextAlignment(alignResult);
        // Pixel size of the chosen sp size, stored for getMultiplier and used to set line spacing
        // at 0.8 of it.
        multiplier = documentView.getPaint().getTextSize();
        documentView.getDocumentLayoutParams().setLineSpacing(multiplier * 0.8f);
        documentView.getDocumentLayoutParams().setHyphenated(false);
        documentView.setText(articleBuilder);
        documentView.setFadeInDuration(800);
        documentView.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);
        documentView.setFadeInAnimationStepDelay(30);
        documentView.setFadeInTween(new DocumentView.ITween() {
            // cubic ease-in
            @Override
            public float get(float time, float begin, float change, float duration) {
                float t = time / duration;
                return change * t * t * t + begin;

            }
        });
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(documentView, layoutParams);
    }

    /**
     * Returns 0 until setUpText has run.
     */
    public float getMultiplier() {
        return multiplier;
    }
}
