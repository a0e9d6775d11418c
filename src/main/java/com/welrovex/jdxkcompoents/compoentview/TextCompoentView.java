/*
 * Renders a list of styled text fragments as a single DocumentView inside a vertical LinearLayout,
 * applying each fragment's color, bold and italic as spans. The text size comes from the last
 * fragment. The resulting pixel size is exposed through getMultiplier, which callers use to size
 * the spacers between text views.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.welrovex.jdxkcompoents.bean.Text;
import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.style.TextAlignment;
import com.bluejamesbond.text.util.ArticleBuilder;

import java.util.ArrayList;

public class TextCompoentView extends LinearLayout {
	private ArticleBuilder articleBuilder;
	private DocumentView documentView;
	/**
	 * Paint text size in pixels once the document size is set. Line spacing is set to 0.8 times
	 * this value.
	 */
	private float multiplier;
	public TextCompoentView(Context context,  ArrayList<Text> texts, com.bluejamesbond.text.style.TextAlignment alignment) {
		this(context, null, texts, alignment);
	}
	public TextCompoentView(Context context, AttributeSet attrs,  ArrayList<Text> texts, com.bluejamesbond.text.style.TextAlignment alignment) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		articleBuilder = new ArticleBuilder();
		// Used when texts is empty; otherwise the last fragment's fontSize wins.
		int fontSize=22;
		for (Text text : texts) {
			// span slots: color, unused, style
			Object[] spans=new Object[3];
			// A color is parsed only from strings longer than one character. Color.parseColor
			// throws IllegalArgumentException for a string it does not recognize.
			if(text.getColor()!=null&&text.getColor().length()>1){
				spans[0]=new ForegroundColorSpan(Color.parseColor(text.getColor()));
			}
			// Typeface.BOLD (1) plus Typeface.ITALIC (2) gives 3, which is BOLD_ITALIC, so the two
			// flags combine by addition.
			int style=text.bold?Typeface.BOLD:Typeface.NORMAL;
			if(text.italic){
				style+=Typeface.ITALIC;
			}
			spans[2]=new StyleSpan(style);
			articleBuilder.append(text.getContent(), false, spans);
			fontSize=text.fontSize;
			articleBuilder.delete(articleBuilder.length()-1,articleBuilder.length());
		}
		documentView = new DocumentView(context,1);
		documentView.getDocumentLayoutParams().setTextColor(Color.BLACK);
		documentView.getDocumentLayoutParams().setTextTypeface(Typeface.DEFAULT);
		// Sizes below 12sp fall back to 22sp. For example, fragments of 16 then 10 leave fontSize
		// at 10, so 22sp is used.
		documentView.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize<12?22:fontSize);
		documentView.getDocumentLayoutParams().setTextAlignment(alignment);
		multiplier = documentView.getPaint().getTextSize();
		documentView.getDocumentLayoutParams().setLineSpacing(multiplier*0.8f);
		documentView.getDocumentLayoutParams().setHyphenated(false);

		documentView.setText(articleBuilder);
		documentView.setFadeInDuration(800);
		documentView.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);
		documentView.setFadeInAnimationStepDelay(30);
		documentView.setFadeInTween(new DocumentView.ITween() {

			@Override
			public float get(float time, float start, float end,
							 float duration) {
				// Cubic ease-in that returns start + end*(time/duration)^3. At 400ms of the 800ms
				// fade, this gives start + 0.125*end.
				return end * (time /= duration) * time * time + start;
			}
		});

		addView(documentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	public float getMultiplier() {
		return multiplier;
	}
}
