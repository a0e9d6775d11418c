/*
 * Turns a JSON "components" array into a vertical stack of child views. Each entry's "type",
 * matched case-insensitively, selects plain text, two-column text, text on a background, an image,
 * or a one-pixel divider. Text entries are parsed by parseTextContent into ParsedData paragraphs
 * (alignment, background color and styled fragments). assembleTextValue then renders each
 * paragraph as a DocumentView followed by a spacer View, whose height blends this paragraph's text
 * size with the next one's. ITEM_SPACE, reset in init to 10dp, is the gap left below each
 * top-level component.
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
import android.util.TypedValue;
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
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.style.TextAlignment;
import com.bluejamesbond.text.util.ArticleBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendComposeCompoentView extends LinearLayout {
    public static final String IMAGE_VALUE = "image";
    public static final String TEXT_VALUE = "text";
    public static final String TEXT_COLUMNS_VALUE = "text_columns";
    public static final String TEXT_BG_VALUE = "text_bg";
    public static final String SPLIT_VALUE = "split";
    /**
     * Starts as a raw pixel value; every constructor's call to init replaces it with the
     * dp-converted size.
     */
    private int ITEM_SPACE = 10;

    public RecommendComposeCompoentView(Context context) {
        super(context);
        init();
    }

    public RecommendComposeCompoentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecommendComposeCompoentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecommendComposeCompoentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor runs this, so ITEM_SPACE is in device pixels and components stack top to
     * bottom before any JSON is applied.
     */
    private void init() {
        ITEM_SPACE = Util.dip2px(10);
        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Walks down through first children for as long as the first child is a ViewGroup, then
     * re-applies each child's own layout params in the deepest such group; a group with no
     * children stops the descent and its loop does nothing.
     */
    private void updateChild(ViewGroup parent) {
        if (parent.getChildAt(0) instanceof ViewGroup) {
            updateChild((ViewGroup) parent.getChildAt(0));
        } else {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                parent.updateViewLayout(parent.getChildAt(i), parent.getChildAt(i).getLayoutParams());
            }
        }
    }

    /**
     * Only "components" is read from the JSON. A missing or empty array returns before
     * removeAllViews, so the previous content stays on screen; otherwise the content is rebuilt
     * from scratch, and entries with unknown types are skipped.
     */
    public void setWidgetJson(final JSONObject json, int compoentWidth, long course_id, Course.CoursePage coursePage, CustomScorollView.OnScrollOutTouchListener listener) {
        JSONArray components = json.optJSONArray("components");
        if (components == null || components.length() == 0) {
            return;
        }
        removeAllViews();
        for (int i = 0; i < components.length(); i++) {
            JSONObject coursePageCompoent = components.optJSONObject(i);
            String type = coursePageCompoent.optString("type");
            if (TEXT_VALUE.equalsIgnoreCase(type)) {
                assembleTextValue(getContext(), coursePageCompoent, this, false, ITEM_SPACE);
            } else if (TEXT_COLUMNS_VALUE.equalsIgnoreCase(type)) {
                assembleText_columnsValue(coursePageCompoent);
            } else if (TEXT_BG_VALUE.equalsIgnoreCase(type)) {
                // Same renderer as plain text, but needBg adds the component's background color,
                // 5dp side insets, top and bottom padding on the outer paragraphs, and colored
                // spacers between paragraphs.
                assembleTextValue(getContext(), coursePageCompoent, this, true, ITEM_SPACE);
            } else if (IMAGE_VALUE.equalsIgnoreCase(type)) {
                assembleImageValue(coursePageCompoent);
            } else if (SPLIT_VALUE.equalsIgnoreCase(type)) {
                assembleSplitValue(coursePageCompoent);
            }
        }
    }

    /**
     * 分割线
     */
    private void assembleSplitValue(JSONObject coursePageCompoent) {
        // A full-width divider exactly 1 pixel tall (not dp), colored from "color" with a white
        // default; Color.parseColor throws IllegalArgumentException on a malformed color string.
        TextView splitView = new TextView(getContext());
        splitView.setBackgroundColor(Color.parseColor(coursePageCompoent.optString("color", "#FFFFFF")));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.height = 1;
        layoutParams.bottomMargin = ITEM_SPACE;
        addView(splitView, layoutParams);
    }

    /**
     * Renders "left" and "right" into their own vertical, centered columns with no background.
     * Both columns share one weighted LayoutParams, and a 6dp spacer sits between them.
     */
    private void assembleText_columnsValue(JSONObject coursePageCompoent) {
        JSONObject leftJson = coursePageCompoent.optJSONObject("left");
        LinearLayout leftColumns = new LinearLayout(getContext());
        leftColumns.setOrientation(LinearLayout.VERTICAL);
        leftColumns.setGravity(Gravity.CENTER);
        assembleTextValue(getContext(), leftJson, leftColumns, false, 0);
        JSONObject rightJson = coursePageCompoent.optJSONObject("right");
        LinearLayout rightContentLayout = new LinearLayout(getContext());
        rightContentLayout.setOrientation(LinearLayout.VERTICAL);
        rightContentLayout.setGravity(Gravity.CENTER);
        assembleTextValue(getContext(), rightJson, rightContentLayout, false, 0);

        LinearLayout columnslayout = new LinearLayout(getContext());
        columnslayout.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 on both columns splits the width left after the spacer equally,
        // so a 706px row gives each column 350px when the spacer is 6px.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        columnslayout.addView(leftColumns, layoutParams);

        LayoutParams spaceParams = new LayoutParams(Util.dip2px(6), LayoutParams.MATCH_PARENT);
        TextView spaceView = new TextView(getContext());
        columnslayout.addView(spaceView, spaceParams);
        columnslayout.addView(rightContentLayout, layoutParams);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ITEM_SPACE;
        addView(columnslayout, params);
    }

    private void assembleImageValue(JSONObject coursePageCompoent) {
        RecommendImageView imageView = CompoentViewUtils.getRecommendImageView(getContext(), coursePageCompoent);
        // Nothing is added when the helper returns null, so no gap is left for a failed image
        // component.
        if (imageView != null) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = ITEM_SPACE;
            addView(imageView, layoutParams);
        }
    }


    /**
     * Each ParsedData becomes one DocumentView added to parentContainer, followed by a spacer
     * View. Returns without adding anything when parsing yields no paragraphs.
     */
    private void assembleTextValue(Context cxt, JSONObject coursePageCompoent, LinearLayout parentContainer, boolean needBg, int imageViewLayoutHeight) {

        ArrayList<ParsedData> parsedDatas = parseTextContent(coursePageCompoent, needBg);
        if (parsedDatas == null || parsedDatas.size() == 0) {
            return;
        }
        // These carry the last fragment's values. The whole paragraph renders at the last
        // fragment's font size; for example, fragments at 18 and 30 produce a 30sp paragraph.
        int fontSize = 22;
        int bgColor = -1;
        for (int i = 0, len = parsedDatas.size(); i < len; i++) {
            ParsedData tempData = parsedDatas.get(i);
            ArticleBuilder articleBuilder = new ArticleBuilder();
            for (Text text : tempData.textList) {
                // Slot 0 holds the foreground color, slot 1 the background and slot 2 the style;
                // slots that do not apply stay null.
                Object[] spans = new Object[3];
                // Colors that are null (whitespace-only fragments) or shorter than two characters
                // get no color span, so the view's default black shows.
                if (text.getColor() != null && text.getColor().length() > 1) {
                    spans[0] = new ForegroundColorSpan(Color.parseColor(text.getColor()));
                }
                if (needBg) {
                    spans[1] = new BackgroundColorSpan(tempData.textBgColor);
                }
                // Encodes bold as 1 and italic as 2, giving 3 for both, which matches the Typeface
                // style constants that StyleSpan expects.
                int s = 0;
                if (text.bold) {
                    s = 1;
                }
                if (text.italic) {
                    s += 2;
                }
                spans[2] = new StyleSpan(s);
                fontSize = text.fontSize;
                bgColor = tempData.textBgColor;
                articleBuilder.append(text.getContent(), false, spans);
                // Removes the builder's final character right after each append, so the fragments
                // join with that trailing character trimmed.
                articleBuilder.delete(articleBuilder.length() - 1, articleBuilder.length());
            }

            DocumentView documentView = new DocumentView(cxt, 1);
            documentView.getDocumentLayoutParams().setTextColor(Color.BLACK);
            documentView.getDocumentLayoutParams().setTextTypeface(Typeface.DEFAULT);
            // Sizes below 12 fall back to 22sp; for example, font_size 8 renders at 22.
            if (fontSize < 12) {
                fontSize = 22;
            }
            documentView.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            documentView.getDocumentLayoutParams().setTextAlignment(tempData.alignResult);
            if (needBg) {
                documentView.getDocumentLayoutParams().setInsetPaddingLeft((float) Util.dip2px(5));
                documentView.getDocumentLayoutParams().setInsetPaddingRight(Util.dip2px(5));
            }
            if (needBg) {
                documentView.getDocumentLayoutParams().setInsetPaddingLeft((float) Util.dip2px(5));
                documentView.getDocumentLayoutParams().setInsetPaddingRight(Util.dip2px(5));
                // Only the outer paragraphs get vertical padding, so a run of paragraphs reads as
                // one padded block; a single paragraph gets both the 10dp top and the 11dp bottom.
                if (i == 0) {
                    documentView.getDocumentLayoutParams().setInsetPaddingTop(Util.dip2px(10));
                }
                if (i == parsedDatas.size() - 1) {
                    documentView.getDocumentLayoutParams().setInsetPaddingBottom(Util.dip2px(11));
                }
            }
            // The paint size is in pixels after the sp conversion, and line spacing is 0.8 of it;
            // at 22sp on a density-2 screen that is 44px, giving 35.2px spacing.
            float multipler = documentView.getPaint().getTextSize();
            documentView.getDocumentLayoutParams().setLineSpacing(multipler * 0.8f);
            documentView.getDocumentLayoutParams().setHyphenated(false);
            documentView.setText(articleBuilder);
            documentView.setFadeInDuration(800);
            documentView.setFadeInAnimationStepDelay(30);
            documentView.setCacheConfig(DocumentView.CacheConfig.NO_CACHE);
            documentView.setFadeInTween(new DocumentView.ITween() {
                // cubic ease-in
                @Override
                public float get(float time, float begin, float change, float duration) {
                    // Time is normalized to 0–1 and cubed, so halfway through the fade the value
                    // is begin plus an eighth of change.
                    float t = time / duration;
                    return change * t * t * t + begin;
                }
            });
            if (needBg) {
                documentView.setBackgroundColor(bgColor);
            }
            parentContainer.addView(documentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // spacer below the paragraph, sized from this and the next paragraph's text size
            int imageViewHeight = (int) (multipler * 0.8f);
            // The last paragraph is followed by ITEM_SPACE. Otherwise the gap is 0.8 times the
            // mean of this and the next paragraph's pixel sizes (44px and 36px give 32px), falling
            // back to 0.8 of this size when the next size is not positive.
            if (i == len - 1) {
                imageViewHeight = ITEM_SPACE;
            } else {
                ParsedData nextParsedData = parsedDatas.get(i + 1);
                float nextmultipler = nextParsedData.getMultipler(cxt);
                if (nextmultipler > 0) {
                    imageViewHeight = (int) (0.8f * ((multipler + nextmultipler) / 2));
                }
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageViewHeight);

            View imageView = new View(getContext());
            imageView.setLayoutParams(layoutParams);
            // Only spacers between paragraphs take the background color, so the colored block
            // stays continuous while the trailing gap stays uncolored.
            if (needBg && i < len - 1) {
                imageView.setBackgroundColor(bgColor);
            }
            parentContainer.addView(imageView, layoutParams);
        }
    }

    /**
     * Returns null when "data" is missing or empty. Items without fragments are skipped, so the
     * returned list can be shorter than "data", and every entry it holds has a non-empty textList.
     */
    private ArrayList<ParsedData> parseTextContent(JSONObject coursePageCompoent, final boolean needBg) {
        JSONArray textJsonArray = coursePageCompoent.optJSONArray("data");
        if (textJsonArray == null || textJsonArray.length() == 0) {
            return null;
        }
        ArrayList<ParsedData> parsedDatas = new ArrayList<ParsedData>();
        for (int i = 0; i < textJsonArray.length(); i++) {
            ParsedData parsedData = new ParsedData();
            JSONObject json = textJsonArray.optJSONObject(i);
            String textAlign = json.optString("text_align", "left");
            // Any text_align other than the four recognized words, in any case, falls back to left
            // alignment.
            com.bluejamesbond.text.style.TextAlignment alignResult = com.bluejamesbond.text.style.TextAlignment.LEFT;
            if ("left".equalsIgnoreCase(textAlign)) {
                alignResult = com.bluejamesbond.text.style.TextAlignment.LEFT;
            } else if ("right".equalsIgnoreCase(textAlign)) {
                alignResult = com.bluejamesbond.text.style.TextAlignment.RIGHT;
            } else if ("center".equalsIgnoreCase(textAlign)) {
                alignResult = com.bluejamesbond.text.style.TextAlignment.CENTER;
            } else if ("justify".equalsIgnoreCase(textAlign)) {
                alignResult = com.bluejamesbond.text.style.TextAlignment.JUSTIFIED;
            }
            parsedData.alignResult = alignResult;
            JSONArray fragments = json.optJSONArray("fragments");
            if (fragments == null || fragments.length() == 0) {
                continue;
            }
            ArrayList<Text> textList = new ArrayList<Text>();
            for (int j = 0; j < fragments.length(); j++) {
                JSONObject textJson = fragments.optJSONObject(j);
                Text text = new Text();
                // Fragment defaults are 22sp, black, not bold, not italic and empty text.
                int fontSize = textJson.optInt("font_size", 22);
                text.color = textJson.optString("color", "#000000");
                text.bold = textJson.optBoolean("bold", false);
                text.content = textJson.optString("text", "");
                text.italic = textJson.optBoolean("italic", false);
                text.fontSize = fontSize;
                // Whitespace-only fragments lose their color and styling, so they render as plain
                // spacing with no color span.
                if (text.content != null && (text.content.length() < 0 || text.content.trim().length() <= 0)) {
                    text.color = null;
                    text.italic = false;
                    text.bold = false;
                }
                textList.add(text);
            }
            parsedData.textList = textList;
            // The background color comes from the component, not the paragraph, so every paragraph
            // shares it; without needBg it is white.
            parsedData.textBgColor = needBg ? Color.parseColor(coursePageCompoent.optString("bg_color", "#F6F6F6")) : Color.WHITE;
            parsedDatas.add(parsedData);
        }
        return parsedDatas;
    }


    /**
     * One paragraph of the text component: its fragments, its shared background color and its
     * alignment.
     */
    public static class ParsedData {
        public ArrayList<Text> textList;
        public int textBgColor;
        public com.bluejamesbond.text.style.TextAlignment alignResult;

        /**
         * Converts the last fragment's sp size to pixels through a throwaway DocumentView's paint.
         * Returns -1 when there are no fragments or that size is not positive; exceptions are
         * printed and leave the value at -1.
         */
        public float getMultipler(Context cxt) {
            float multipler = -1;
            if (textList == null || textList.size() <= 0) {
                return multipler;
            }
            DocumentView documentView = new DocumentView(cxt);
            try {
                if (textList.get(textList.size() - 1).fontSize > 0) {
                    documentView.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, textList.get(textList.size() - 1).fontSize);
                    multipler = documentView.getPaint().getTextSize();
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return multipler;
        }
    }
}
