/*
 * Builds a vertical column of views from a JSON object whose "components" array lists typed
 * entries; setWidgetJson passes each entry by its "type" string to a builder that appends views to
 * this layout. Text and text_bg entries go through parseTextContent, which turns each "data" item
 * into a ParsedData paragraph of styled fragments. assembleTextValue then adds one DocumentView
 * plus one spacer view per paragraph. text_columns feeds the same text path into two equal-width
 * columns, image entries come from CompoentViewUtils, and split entries become a one-pixel
 * coloured line. Views are only ever appended, so a second setWidgetJson call adds its views below
 * the first set.
 */
package com.welrovex.jdxkcompoents.compoentview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.bean.Text;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.CustomScorollView;
import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.util.ArticleBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComposeCompoentView extends LinearLayout{

	public static final String TEXT_BG_VALUE = "text_bg";
	public static final String TEXT_COLUMNS_VALUE = "text_columns";
	public static final String SPLIT_VALUE = "split";
	public static final String TEXT_VALUE = "text";
	public static final String IMAGE_VALUE = "image";
	
	/**
	 * Replaced in init by 10dp converted to pixels; used as the bottom gap after images, splits,
	 * column rows and the last paragraph of a text block.
	 */
	private int ITEM_SPACE = 10;

	public ComposeCompoentView(Context context) {
		super(context);
		init();
	}
	
	public ComposeCompoentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ComposeCompoentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ComposeCompoentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * Every constructor calls this, so ITEM_SPACE is already in pixels before any setWidgetJson
	 * call.
	 */
	private void init(){
		ITEM_SPACE = Util.dip2px(10);
		this.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Follows the first child down while it is a ViewGroup. At the first level whose first child
	 * is not a ViewGroup, it re-applies each child's own layout params, which requests a new
	 * layout of those children.
	 */
	private void updateChild(ViewGroup vg){
		if(vg.getChildAt(0) instanceof ViewGroup){
			updateChild((ViewGroup)vg.getChildAt(0));
		}else{			
			int length = vg.getChildCount();
			for(int i=0;i<length;i++){
				vg.updateViewLayout(vg.getChildAt(i), vg.getChildAt(i).getLayoutParams());
			}
		}
	}
	/**
	 * 设置 json 文本
	 */
	public void setWidgetJson(JSONObject json,int currentPosition, long groupPosition, Course.CoursePage currentPage, CustomScorollView.OnScrollOutTouchListener courseItemListener){
		// A missing or empty "components" array leaves the layout unchanged; type names match
		// case-insensitively, and unknown types add nothing.
		JSONArray jsonArray = json.optJSONArray("components");
		if(jsonArray == null || jsonArray.length() == 0)
			return;
		int length = jsonArray.length();
		for(int i = 0;i<length;i++){
			JSONObject comJson = jsonArray.optJSONObject(i);
			String type = comJson.optString("type");
			if(TEXT_VALUE.equalsIgnoreCase(type)){
				//文本
				assembleTextValue(getContext(), comJson, this, false, this.ITEM_SPACE);
			} else if(TEXT_COLUMNS_VALUE.equalsIgnoreCase(type)){
				//多列文本 text_columns
				assembleText_columnsValue(comJson);
			} else if(TEXT_BG_VALUE.equalsIgnoreCase(type)){
				//带背景的文本
				assembleTextValue(getContext(), comJson, this, true, this.ITEM_SPACE);
			} else if(IMAGE_VALUE.equalsIgnoreCase(type)){
				//图片
				assembleImageValue(comJson,currentPosition, groupPosition, currentPage, courseItemListener);
			} else if(SPLIT_VALUE.equalsIgnoreCase(type)){
				//split 
				assembleSplitValue(comJson);
			}
		}
	}
	
	/**
	 * Each ParsedData paragraph becomes a DocumentView added to baseLayout, followed by a plain
	 * View whose height sets the gap before the next paragraph.
	 */
	private void assembleTextValue(Context context, JSONObject comJson, LinearLayout baseLayout, boolean isShowBg, int marginBottom){
		ArrayList<ParsedData> dataList = parseTextContent(comJson,isShowBg);
		if(dataList == null || dataList.size() == 0)
			return;
		
		int index = -1;
		// These hold the values of the last fragment seen, so each paragraph takes its text size
		// from its final fragment. For fragments of 18 and 30, the view is sized 30.
		int fontsize = 22;
		int bgColor = -1;
		
		for(ParsedData parsedData:dataList){// 遍历每一段话
			index++;
			ArticleBuilder ss = new ArticleBuilder();
			for(Text tempText:parsedData.textList){
				// Span slots: 0 is the fragment colour, set only when the colour string is longer
				// than one character; 1 is the paragraph background, set only for text_bg; 2 is
				// the style. Unset slots stay null.
				Object[] listObject = new Object[3];
				if(tempText.getColor() != null && tempText.getColor().length() > 1)
					listObject[0] = new ForegroundColorSpan(Color.parseColor(tempText.getColor()));
				if(isShowBg)
					listObject[1] = new BackgroundColorSpan(parsedData.textBgColor);
				
				int bold = tempText.bold ? Typeface.BOLD : Typeface.NORMAL;
				int italics = tempText.italic ? Typeface.ITALIC : Typeface.NORMAL;
				// Typeface.BOLD (1) plus Typeface.ITALIC (2) gives BOLD_ITALIC (3), so adding the
				// two flags combines the styles.
				listObject[2] = new StyleSpan(italics + bold);
				fontsize = tempText.fontSize;
				bgColor = parsedData.textBgColor;
				//富文本
				ss.append(tempText.getContent(),false,listObject);
				// Drops one trailing character after each append, so the fragments of a paragraph
				// run on as one piece of text.
				ss.delete(ss.length()-1, ss.length());
			}
			DocumentView textView = new DocumentView(context,1);
			textView.getDocumentLayoutParams().setTextColor(Color.BLACK);
			textView.getDocumentLayoutParams().setTextTypeface(Typeface.DEFAULT);
			// Unit 2 is TypedValue.COMPLEX_UNIT_SP. Sizes below 12 fall back to 22, so 10 becomes
			// 22sp while 16 stays 16sp.
			textView.getDocumentLayoutParams().setTextSize(2,fontsize < 12 ? 22f : fontsize);
			textView.getDocumentLayoutParams().setTextAlignment(parsedData.alignResult);
			if(isShowBg){
				textView.getDocumentLayoutParams().setInsetPaddingLeft((float) Util.dip2px(5));//设置边距
				textView.getDocumentLayoutParams().setInsetPaddingRight(Util.dip2px(5));
			}
			if(isShowBg){
				textView.getDocumentLayoutParams().setInsetPaddingLeft((float) Util.dip2px(5));
				textView.getDocumentLayoutParams().setInsetPaddingRight(Util.dip2px(5));
				
				// Only the first paragraph of a background block gets top padding and only the
				// last gets bottom padding, which gives the coloured block an inner margin at its
				// two ends.
				if(index == 0)
					textView.getDocumentLayoutParams().setInsetPaddingTop(Util.dip2px(10));
				
				if(index == dataList.size()-1)
					textView.getDocumentLayoutParams().setInsetPaddingBottom(Util.dip2px(11));
			}
			
			// The pixel size after setTextSize; it drives both the line spacing and the gap after
			// this paragraph.
			float textViewSize = textView.getPaint().getTextSize();
			//设置行间距
			textView.getDocumentLayoutParams().setLineSpacing(textViewSize * 0.8f);
			textView.getDocumentLayoutParams().setHyphenated(false);
			textView.setText(ss);
			textView.setFadeInDuration(800);//设置淡入动画
			textView.setFadeInAnimationStepDelay(30);
			textView.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);//设置不加载缓存
			// Cubic ease-in: t = currentTime / duration and the value is start + change·t³.
			// Halfway through (t = 0.5), only 12.5% of the change is applied.
			textView.setFadeInTween(new DocumentView.ITween() {//设置淡入动画
				
				@Override
				public float get(float currentTime, float startValue, float changeInValue, float duration) {
					float t = currentTime / duration;
					float result = 0;
					result = changeInValue * t * t * t + startValue;
					return result;
				}
			});
			
			if(isShowBg)
				textView.setBackgroundColor(bgColor);
			baseLayout.addView(textView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// 段落之间的间隔高度
			float multipler = textViewSize * 0.8f;
			// After the last paragraph the gap is ITEM_SPACE. Otherwise it is 0.8 × the mean of
			// this and the next paragraph's pixel sizes, or 0.8 × this size when the next size is
			// not positive. For 40px and 60px, (40+60)/2·0.8 = 40px.
			if(index == dataList.size()-1){
				multipler = ITEM_SPACE;
			}else{
				float nextTextSize = dataList.get(index+1).getMultipler(context);
				if(nextTextSize > 0)
					multipler = ((textViewSize + nextTextSize) / 2) * 0.8f;
			}
				
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)multipler);
			View tempView = new View(getContext());
			tempView.setLayoutParams(params);
			// Spacers between paragraphs take the background colour so the block reads as one
			// continuous panel; the final spacer stays unpainted.
			if(isShowBg && index <dataList.size()-1){
				tempView.setBackgroundColor(bgColor);
			}
			baseLayout.addView(tempView, params);
		}
	}
	
	private void assembleImageValue(JSONObject comJson,int currentPosition, long groupPosition, Course.CoursePage currentPage, CustomScorollView.OnScrollOutTouchListener courseItemListener){
		// A null page is passed as id -1; when the helper returns null, nothing is added.
		ImageCompoentView tempImageView = CompoentViewUtils.getImageView(getContext(), comJson, currentPosition, groupPosition, currentPage == null ? -1 : currentPage.id, courseItemListener);
		if(tempImageView != null){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = ITEM_SPACE;
			this.addView(tempImageView, params);
		}
	}
	
	private void assembleSplitValue(JSONObject comJson){
		TextView splitView = new TextView(getContext());
		// The colour falls back to white when the entry has no "color".
		splitView.setBackgroundColor(Color.parseColor(comJson.optString("color","#FFFFFF")));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Forces a height of one pixel regardless of WRAP_CONTENT, so the empty TextView draws as
		// a thin line of its background colour.
		params.height = 1;//强制更新高度为 1 px
		params.bottomMargin = ITEM_SPACE;
		this.addView(splitView,params);
	}
	
	// <component type="text_columns" left="" right="">
	private void assembleText_columnsValue(JSONObject comJson){
		// Each side goes through the plain-text path (no background) into its own vertical,
		// centred layout.
		JSONObject leftJson = comJson.optJSONObject("left");
		LinearLayout leftLayout = new LinearLayout(getContext());
		leftLayout.setOrientation(LinearLayout.VERTICAL);
		leftLayout.setGravity(Gravity.CENTER);
		assembleTextValue(getContext(), leftJson, leftLayout, false, 0);
		
		JSONObject rightJson = comJson.optJSONObject("right");
		LinearLayout rightLayout = new LinearLayout(getContext());
		rightLayout.setOrientation(LinearLayout.VERTICAL);
		rightLayout.setGravity(Gravity.CENTER);
		assembleTextValue(getContext(), rightJson, rightLayout, false, 0);
		
		LinearLayout.LayoutParams params;
		LinearLayout baseLayout = new LinearLayout(getContext());
		baseLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Both columns share one params object with width 0 and weight 1, so they split the row
		// width equally around a 6dp empty TextView used as a gutter; params is then reused for
		// the outer row.
		baseLayout.addView(leftLayout,params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		baseLayout.addView(new TextView(getContext()),new LinearLayout.LayoutParams(Util.dip2px(6),LayoutParams.MATCH_PARENT));
		baseLayout.addView(rightLayout,params);
		
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = ITEM_SPACE;
		this.addView(baseLayout,params);
	}
	
	/**
	 * One paragraph: its fragments, its alignment, and its background colour, which is white when
	 * backgrounds are not shown.
	 */
	public static class ParsedData{
		public int textBgColor;
		public ArrayList<Text> textList;
		public com.bluejamesbond.text.style.TextAlignment alignResult;
		
		public ParsedData(){}
		
		/**
		 * Measures the pixel text size of the last fragment by applying its sp size to a throwaway
		 * DocumentView. Returns -1 when there are no fragments, when the size is zero or negative,
		 * or when measuring throws; callers then fall back to their own size.
		 */
		public float getMultipler(Context context){
			if(textList != null && textList.size() > 0){
				DocumentView textView = new DocumentView(context);
				try {
					if(textList.get(textList.size()-1).fontSize <= 0)
						return -1;
					textView.getDocumentLayoutParams().setTextSize(2,textList.get(textList.size()-1).fontSize);
					return textView.getPaint().getTextSize();
				} catch (Exception e) {
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
					return -1;
				}
			}
			return -1;
		}
	}
	
	private ArrayList<ParsedData> parseTextContent(JSONObject comJson,boolean isShowBgColor){
		JSONArray jsonArray = comJson.optJSONArray("data");
		if(jsonArray == null || jsonArray.length() == 0)
			return null;
		ArrayList<ParsedData> dataList = new ArrayList<ParsedData>();
		int length = jsonArray.length();
		for(int i=0;i<length;i++){
			ParsedData tempData = new ParsedData();
			JSONObject json = jsonArray.optJSONObject(i);
			
			// Unrecognised or absent alignments stay LEFT.
			String result = json.optString("text_align","left");
			com.bluejamesbond.text.style.TextAlignment tempResult = com.bluejamesbond.text.style.TextAlignment.LEFT;
			if("left".equalsIgnoreCase(result))
				tempResult = com.bluejamesbond.text.style.TextAlignment.LEFT;
			else if("right".equalsIgnoreCase(result))
				tempResult = com.bluejamesbond.text.style.TextAlignment.RIGHT;
			else if("center".equalsIgnoreCase(result))
				tempResult = com.bluejamesbond.text.style.TextAlignment.CENTER;
			else if("justify".equalsIgnoreCase(result))
				tempResult = com.bluejamesbond.text.style.TextAlignment.JUSTIFIED;
			
			tempData.alignResult = tempResult;
			
			//解析 fragments
			JSONArray contentArray = json.optJSONArray("fragments");
			// Items without fragments are left out of the list entirely, so the list can be
			// shorter than "data" or even empty, and the caller then adds nothing.
			if(contentArray == null || contentArray.length() == 0)
				continue;
			ArrayList<Text> textList = new ArrayList<Text>();
			int textLength = contentArray.length();
			for(int j =0;j<textLength;j++){
				JSONObject contentJson = contentArray.optJSONObject(j);
				
				Text tempText = new Text();
				// Fragment defaults: size 22, colour black, empty text.
				int fontSize = contentJson.optInt("font_size", 22);
				tempText.color = contentJson.optString("color","#000000");
				tempText.bold = contentJson.optBoolean("bold", false);
				tempText.content = contentJson.optString("text","");
				tempText.italic = contentJson.optBoolean("italic", false);
				tempText.fontSize = fontSize;
				// Blank or whitespace-only fragments lose their colour and style, so only a NORMAL
				// style span is applied to them.
				if(null != tempText.content && (tempText.content.length() < 0 || tempText.content.trim().length() <= 0)){
					tempText.color = null;
					tempText.italic = false;
					tempText.bold = false;
				}
				textList.add(tempText);
			}
			tempData.textList = textList;
			// The colour comes from the component object, not the data item, so every paragraph in
			// one component shares it; without "bg_color" it is #F5F5F5.
			String bgColorString = comJson.optString("bg_color","#F5F5F5");
			tempData.textBgColor = isShowBgColor ? Color.parseColor(bgColorString) : Color.WHITE;
			dataList.add(tempData);
		}
		return dataList;
	}

}
