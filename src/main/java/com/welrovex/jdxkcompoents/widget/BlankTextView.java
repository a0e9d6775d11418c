/*
 * Lays out and draws a fill-in-the-blank sentence from a list of BlankItems, where type 1 items
 * are blanks and the rest are plain text, flowing them left to right into lines that fit the view
 * width. getPreferHeight, run from onMeasure, recomputes every position: each blank's rectangle is
 * stored on the item itself and each text run becomes a TextHolder. onDraw only paints those
 * cached results after translating by the padding and ascent offset. The drag and tap handlers map
 * points into the same translated space, change a blank's state and content, then request a new
 * layout. setup must run before measuring, because it creates the font metrics that layout reads.
 */
package com.welrovex.jdxkcompoents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.BlankAnswer;
import com.welrovex.jdxkcompoents.bean.BlankItem;
import com.welrovex.jdxkcompoents.compoentview.BaseBlankSelectCompoentView;
import com.welrovex.jdxkcompoents.constant.BlankState;
import com.welrovex.jdxkcompoents.listener.OnTagDisSelectListener;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextView;

import java.util.ArrayList;

public class BlankTextView extends View {
    /**
     * Also added to the drawing offset, and compared with blankdy so that an empty blank at the
     * very start of the first line does not wrap.
     */
    float topMargin = 0;            //顶部边距
    /**
     * Width in pixels of a blank with no content; setBlankWidth ignores values of zero or less.
     */
    float blankWidth = 100;         //空格宽度
    float blankCornerRadius = 5;    //空格圆角
    int blankColor = Color.GRAY;
    int textColor = Color.WHITE;    //文本颜色

    private float transX;           //内容区域绘制横向偏移值
    private float transY;           //内容区域绘制纵向偏移值

    float leftPadding;              //绘制内容布局开始X坐标
    float rightPadding;             //绘制内容布局结束X坐标

    float textSize;
    float textHPadding;             //文字内容的水平对齐
    float textVPadding;             //文字内容的竖直对齐
    float lineSpacing;              //文字内容的行间距

    private Paint.FontMetrics fm;   //字体描述类

    /**
     * Mode 2 also makes every blank show its rightAnswer and use the highlighted fill.
     */
    private int mode = 0;           //0：选择模式<默认> 1：查看模式 2：入选模式

    private BaseBlankSelectCompoentView blankSelectCompoentView;

    private OnTagDisSelectListener onTagDisSelectListener;

    /**
     * Blank under the current drag point, kept from onAnswerMoved until onAnswerSelected consumes
     * it.
     */
    private BlankItem selectBlankItem;
    /**
     * Items in display order; each layout pass rebuilds textHolders and blankHolders from it.
     */
    private ArrayList<BlankItem> blankRects = new ArrayList<>();//数据源
    private ArrayList<TextHolder> textHolders = new ArrayList<>();//填充源
    private ArrayList<BlankItem> blankHolders = new ArrayList<>();//填充源

    private Paint linePaint = new Paint();
    private TextPaint textPaint = new TextPaint();

    public BlankTextView(Context context) {
        super(context);
    }

    public BlankTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlankTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        requestLayout();
        postInvalidate();
    }

    public void setBlankWidth(float blankWidth) {
        if (blankWidth > 0) {
            this.blankWidth = blankWidth;
        }
    }

    /**
     * A textSize of zero or less falls back to the dimension resource. Items are appended to any
     * earlier ones, so a second call adds to the list rather than replacing it.
     */
    public void setup(ArrayList<BlankItem> blankItems, int textSize) {
        if (textSize > 0) {
            this.textSize = textSize;
        } else {
            this.textSize = getResources().getDimensionPixelSize(R.dimen.blank_select_text_size);
        }
        lineSpacing = Util.dip2px(5);
        leftPadding = Util.dip2px(10);
        rightPadding = Util.dip2px(10);
        textHPadding = Util.dip2px(12);
        textVPadding = Util.dip2px(5);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint.setTextSize(this.textSize);
        textPaint.setColor(textColor);
        textPaint.drawableState = getDrawableState();
        // Cached metrics drive all geometry; ascent is negative, so blankdy + fm.ascent is the top
        // of a line whose baseline is blankdy.
        fm = textPaint.getFontMetrics();

        blankRects.addAll(blankItems);
        requestLayout();
        postInvalidate();
    }

    //depends on text size and the wrap width
    private int getPreferHeight(float width) {
        // A cursor walks the items: blankdy is the current baseline relative to the first line,
        // and blankdx is the width still free on that line, so the next x is contentWidth -
        // blankdx.
        int height = 0;

        float contentWidth = width - (leftPadding + rightPadding);

        float blankdy = 0;
        float blankdx = contentWidth;

        textHolders.clear();
        blankHolders.clear();

        // Example: ascent -30, descent 8 and textVPadding 5 give 38 + 10 = 48; each line advance
        // also adds lineSpacing.
        float lineHeight = (fm.descent - fm.ascent) + textVPadding * 2;

        for (int i = 0; i < blankRects.size(); i++) {
            BlankItem blankItem = blankRects.get(i);
            RectF rectF = new RectF();
            if (blankItem.type == 1) {
                // In the other modes content is the filled answer, or null while the blank is
                // empty.
                String text = mode == 2 ? blankItem.rightAnswer : blankItem.content;
                if (text == null) {
                    // An empty blank that does not fit moves to a new line, except when still at
                    // the start of the first line.
                    if (blankdx < blankWidth) {
                        if (blankdy > topMargin || blankdx < contentWidth) {
                            blankdy += lineHeight + lineSpacing;
                        }
                        blankdx = contentWidth;
                    }
                    // The rectangle spans from ascent above the baseline to descent plus both
                    // vertical paddings below, so text drawn at blankdy + textVPadding sits inside
                    // it.
                    rectF = new RectF(contentWidth - blankdx, blankdy + fm.ascent, contentWidth - blankdx + blankWidth, blankdy + fm.descent + textVPadding * 2);
                    blankdx -= blankWidth;
                } else {
                    // Example: text 60 px wide with textHPadding 12 needs 60 + 24 = 84 px.
                    float textWidth = StaticLayout.getDesiredWidth(text, textPaint) + textHPadding * 2;
                    if (blankdx < textWidth) {
                        if (blankdx < contentWidth) {
                            blankdy += lineHeight + lineSpacing;
                        }
                        // Text wider than the whole content area is wrapped by StaticLayout into
                        // one TextHolder per line under one full-width rectangle, and the next
                        // item starts on a fresh line below it.
                        if (textWidth > contentWidth) {
                            StaticLayout narrowTextLayout = new StaticLayout(text, textPaint, (int) (contentWidth - textHPadding * 2), Layout.Alignment.ALIGN_NORMAL, 1, lineSpacing, false);
                            float startY = 0;
                            float xOffset = 0;
                            for (int line = 0; line < narrowTextLayout.getLineCount(); line++) {
                                textHolders.add(new TextHolder(blankItem, text.substring(narrowTextLayout.getLineStart(line), narrowTextLayout.getLineEnd(line)), xOffset + textHPadding, blankdy + narrowTextLayout.getLineTop(line) + textVPadding));
                                startY = narrowTextLayout.getLineTop(line);
                            }
                            // startY ends as the top of the last wrapped line, so the rectangle's
                            // bottom covers that line.
                            rectF = new RectF(0, blankdy + fm.ascent, contentWidth, fm.descent + blankdy + startY + textVPadding * 2);
                            blankdy += narrowTextLayout.getHeight() + textVPadding * 2 + lineSpacing;
                            blankdx = contentWidth;
                        } else {
                            rectF = new RectF(0, blankdy + fm.ascent, textWidth, fm.descent + blankdy + textVPadding * 2);
                            textHolders.add(new TextHolder(blankItem, text, rectF.left + textHPadding, blankdy + textVPadding));
                            blankdx = contentWidth - textWidth;
                        }
                    } else {
                        // Fits in the space left on the current line, so it is placed right after
                        // the previous item.
                        rectF = new RectF(contentWidth - blankdx, blankdy + fm.ascent, contentWidth - blankdx + textWidth, fm.descent + blankdy + textVPadding * 2);
                        textHolders.add(new TextHolder(blankItem, text, rectF.left + textHPadding, blankdy + textVPadding));
                        blankdx -= textWidth;
                    }
                }
                blankItem.rectf = rectF;
                blankHolders.add(blankItem);
            } else {
                // A type -1 item at the very start of a line adds neither text nor width.
                if (blankdx == contentWidth && blankItem.type == -1) {
                    //新的一行不考虑换行
                } else {
                    // Lays the text out within the remaining width only, to find how much of it
                    // fits on the current line.
                    StaticLayout layout = new StaticLayout(blankItem.content, textPaint, (int) blankdx, Layout.Alignment.ALIGN_NORMAL, 1.0F, lineSpacing, false);
                    int lineCount = layout.getLineCount();
                    if (lineCount == 1) {
                        textHolders.add(new TextHolder(blankItem, blankItem.content, contentWidth - blankdx, blankdy + layout.getLineTop(0) + textVPadding));
                        // Advances by the real text width and wraps once no width is left.
                        blankdx -= StaticLayout.getDesiredWidth(blankItem.content, textPaint);
                        if (blankdx <= 0) {
                            blankdy += lineHeight + lineSpacing;
                            blankdx = contentWidth;
                        }
                    } else if (lineCount > 1) {
                        // The first laid-out line fills the rest of the current line; the
                        // remainder is then laid out again at the full content width.
                        textHolders.add(new TextHolder(blankItem, blankItem.content.substring(layout.getLineStart(0), layout.getLineEnd(0)), contentWidth - blankdx, blankdy + layout.getLineTop(0) + textVPadding));
                        blankdy += lineHeight + lineSpacing;
                        String text = blankItem.content.substring(layout.getLineEnd(0));
                        StaticLayout textLayout = new StaticLayout(text, textPaint, (int) contentWidth, Layout.Alignment.ALIGN_NORMAL, 1, lineSpacing, false);
                        int allLine = textLayout.getLineCount();
                        // All but the last line are emitted at x 0, each advancing a line. The
                        // last is kept separate so that following items can continue after it.
                        for (int line = 0; line < allLine - 1; line++) {
                            textHolders.add(new TextHolder(blankItem, text.substring(textLayout.getLineStart(line), textLayout.getLineEnd(line)), 0, blankdy + textVPadding));
                            blankdy += lineHeight + lineSpacing;
                        }

                        String lastText = text.substring(textLayout.getLineEnd(allLine - 2));
                        StaticLayout lastLayout = new StaticLayout(lastText, textPaint, (int) contentWidth, Layout.Alignment.ALIGN_NORMAL, 1, lineSpacing, false);
                        textHolders.add(new TextHolder(blankItem, lastText, contentWidth - contentWidth, blankdy + lastLayout.getLineTop(0) + textVPadding));
                        // The next item starts where the last line's text ends.
                        blankdx = contentWidth - StaticLayout.getDesiredWidth(lastText, textPaint);
                        if (blankdx <= 0) {
                            blankdy += lineHeight + lineSpacing;
                            blankdx = contentWidth;
                        }
                    }
                }
            }
        }
        // Height is the last baseline plus one line height, rounded; for example blankdy 96 and
        // lineHeight 48 give 144.
        height = (int) (blankdy + lineHeight + 0.5f);
        return height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout depends on the width, so every measure pass reruns it. EXACTLY keeps the given
        // height, AT_MOST caps the preferred height, and UNSPECIFIED uses it as is.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (width > 0) {
            int prefer = getPreferHeight(width);
            switch (heightMode) {
                case MeasureSpec.EXACTLY:
                    break;
                case MeasureSpec.AT_MOST:
                    height = Math.min(prefer, height);
                    break;
                default:
                    height = prefer;
                    break;
            }
            setMeasuredDimension(width, height);
        } else {
            // A zero width skips layout, so the holders from the previous pass stay in place.
            setMeasuredDimension(1, 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        transX = leftPadding;
        // Shifts baseline 0 down by the ascent so that the first line's top sits at topMargin. The
        // touch handlers subtract the same offsets.
        transY = topMargin - fm.ascent;
        canvas.translate(transX, transY);
        for (int i = 0; i < blankHolders.size(); i++) {
            // Filled blanks, and every blank in mode 2, are amber; in mode 1 a filled blank whose
            // content differs from rightAnswer is red; the rest are light gray.
            if (blankHolders.get(i).state == BlankState.selected || mode == 2) {
                if (mode == 1 && !blankHolders.get(i).rightAnswer.equals(blankHolders.get(i).content)) {
                    linePaint.setColor(Color.parseColor("#FF6262"));
                } else {
                    linePaint.setColor(Color.parseColor("#FFBF3B"));
                }
            } else {
                linePaint.setColor(Color.parseColor("#EEEEEE"));
            }
            canvas.drawRoundRect(blankHolders.get(i).rectf, blankCornerRadius, blankCornerRadius, linePaint);
        }
        for (int i = 0; i < textHolders.size(); i++) {
            TextHolder textHolder = textHolders.get(i);
            // Text on filled blanks is white. An animating blank is light gray, the same as its
            // unfilled fill, so its text blends into the blank.
            if (textHolder.blankItem.type == 1 && (textHolder.blankItem.state == BlankState.selected || mode == 2)) {
                textPaint.setColor(Color.WHITE);
            } else if (textHolder.blankItem.type == 1 && textHolder.blankItem.state == BlankState.animating) {
                textPaint.setColor(Color.parseColor("#EEEEEE"));
            } else {
                textPaint.setColor(Color.BLACK);
            }
            canvas.drawText(textHolder.text, textHolder.x, textHolder.y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift in mode 0 counts. Tapping a filled blank clears it, passes the
        // removed answer and its rectangle to the listener with true, relayouts, and stops at the
        // first hit.
        if (event.getAction() == MotionEvent.ACTION_UP && mode == 0) {
            float x = event.getX() - transX;
            float y = event.getY() - transY;
            for (int i = 0; i < blankRects.size(); i++) {
                BlankItem blankItem = blankRects.get(i);
                if ((blankItem.type == 1) && blankItem.rectf.contains(x, y) && blankItem.state == BlankState.selected) {
                    if (onTagDisSelectListener != null) {
                        onTagDisSelectListener.onDisSelect(blankSelectCompoentView, answerTextView, this, blankItem.answer, blankItem.rectf, (int) textSize, true);
                    }
                    blankItem.state = BlankState.unselect;
                    blankItem.content = null;
                    blankItem.answer = null;
                    requestLayout();
                    postInvalidate();
                    break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    private AnswerTextView answerTextView;

    public void setAnswerTextView(AnswerTextView answerTextView) {
        this.answerTextView = answerTextView;
    }

    public void setBlankSelectCompoentView(BaseBlankSelectCompoentView blankSelectCompoentView) {
        this.blankSelectCompoentView = blankSelectCompoentView;
    }

    /**
     * x and y are in view coordinates. The blank already tracked is kept while the point stays
     * inside it; otherwise the first blank containing the point is chosen, whether or not it is
     * filled. Items without a rectangle have not been laid out yet and are skipped.
     */
    public boolean onAnswerMoved(int x, int y, BlankAnswer blankAnswer) {
        if (mode != 0) {
            return false;
        }
        if (selectBlankItem != null) {
            if (selectBlankItem.rectf.contains(x - transX, y - transY)) {
                return true;
            }
            selectBlankItem = null;
        }
        for (int i = 0; i < blankRects.size(); i++) {
            BlankItem blankItem = blankRects.get(i);
            if (blankItem != null && blankItem.rectf != null) {
                if ((blankItem.type == 1) && blankItem.rectf.contains(x - transX, y - transY)) {
                    selectBlankItem = blankItem;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the answer onto the tracked blank. An answer it already held goes to the listener with
     * false before being replaced. Tracking is then cleared, so each drag fills at most one blank.
     */
    public boolean onAnswerSelected(int x, int y, BlankAnswer blankAnswer) {
        if (mode != 0) {
            return false;
        }
        if (selectBlankItem != null && blankAnswer != null) {
            if (selectBlankItem.state == BlankState.selected) {
                if (onTagDisSelectListener != null) {
                    onTagDisSelectListener.onDisSelect(blankSelectCompoentView, answerTextView, this, selectBlankItem.answer, selectBlankItem.rectf, (int) textSize, false);
                }
            }
            selectBlankItem.state = BlankState.selected;
            selectBlankItem.content = blankAnswer.getContent();
            selectBlankItem.answer = blankAnswer;
            requestLayout();
            postInvalidate();
            selectBlankItem = null;
            return true;
        }
        return false;
    }

    /**
     * Puts the answer into the first unselect blank in layout order, marks it animating, and
     * returns it, or returns null when none is free. Only blanks placed by the last layout are
     * searched.
     */
    public BlankItem onNewBlankFilled(BlankAnswer blankAnswer) {
        for (int i = 0; i < blankHolders.size(); i++) {
            if (blankHolders.get(i).state == BlankState.unselect) {
                BlankItem blankItem = blankHolders.get(i);
                blankItem.state = BlankState.animating;
                blankItem.content = blankAnswer.getContent();
                blankItem.answer = blankAnswer;
                requestLayout();
                postInvalidate();
                return blankItem;
            }
        }
        return null;
    }

    /**
     * Relayout after items are changed from outside, since their text affects every later
     * position.
     */
    public void onDateUpdate() {
        requestLayout();
        postInvalidate();
    }

    public void setOnTagDisSelectListener(OnTagDisSelectListener onTagDisSelectListener) {
        this.onTagDisSelectListener = onTagDisSelectListener;
    }

    /**
     * A relayout is needed because mode 2 swaps content for rightAnswer and so changes widths.
     */
    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
        postInvalidate();
    }

    /**
     * Returns the live list of blanks from the last layout, which the next layout pass rebuilds.
     */
    public ArrayList<BlankItem> getBlankItems() {
        return blankHolders;
    }

    /**
     * One run of text to draw: x is relative to the content start, and y is the line's baseline
     * plus the vertical padding.
     */
    class TextHolder {
        public float x;
        public float y;
        public String text;
        public BlankItem blankItem;

        public TextHolder(BlankItem blankItem, String text, float x, float y) {
            this.blankItem = blankItem;
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }
}
