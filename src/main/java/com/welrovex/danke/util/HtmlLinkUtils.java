/*
 * Turns message text into a SpannableString. First, anchor tags are cut down to their inner text
 * and remembered as LinkSpans; then emoji codes matched by EmojiManager become scaled ImageSpans.
 * Finally, the LinkSpans are attached when linkify is on. setHtmlText applies this to a TextView
 * at a 0.45 scale, and applyEmojiSpans adds emoji images in place to a changed range of an
 * Editable.
 */
package com.welrovex.danke.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.manager.EmojiManager;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 处理HTML里包含链接和表情的文本工具类
 */

public class HtmlLinkUtils {
    /**
     * The match is non-greedy, so "<a x>1</a> and <a y>2</a>" gives two matches rather than one
     * spanning both; "." does not cross line breaks.
     */
    private static Pattern linkPattern = Pattern.compile("<a.*?>.*?</a>");

    /**
     * 在TextView上显示处理过链接、表情的文本
     */
    public static void setHtmlText(Context context, TextView textView, String text) {
        Spannable linkedText = buildLinkedText(context, text, 0.45f, true);
        textView.setText(linkedText);
        if (textView.getText() instanceof Spannable) {
            textView.setText(linkedText);
        }
    }

    /**
     * 处理可编辑源文本的表情
     */
    public static void applyEmojiSpans(Context context, Editable s, int start, int count) {
        // Skips an empty change or one that runs past the end of the text; for example, start 3
        // with count 2 needs a length of at least 5.
        if (count <= 0 || s.length() < start + count) {
            return;
        }
        // Only the changed range is searched, and each match position is shifted by start back
        // into s.
        CharSequence subSequence = s.subSequence(start, start + count);
        Matcher matcher = EmojiManager.getPattern().matcher(subSequence);
        while (matcher.find()) {
            int matchStart = matcher.start() + start;
            int matchEnd = matcher.end() + start;
            CharSequence resourceId = s.subSequence(matchStart, matchEnd);
            Drawable drawable = createEmojiDrawable(context, resourceId.toString(), 0.45f);
            if (drawable != null) {
                ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
                s.setSpan(imageSpan, matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static Drawable createEmojiDrawable(Context context, String emojiResId, float sizeFactor) {
        Drawable drawable = EmojiManager.getDrawable(context, emojiResId);
        if (drawable != null) {
            // Scales the intrinsic size and truncates, so a 64x64 drawable at 0.45 gets 28x28
            // bounds.
            drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * sizeFactor),
                    (int) (drawable.getIntrinsicHeight() * sizeFactor));
        }
        return drawable;
    }

    /**
     * 解析链接字段
     */
    private static LinkSpan parseLink(String link) {
        // The url is the text between the first two double quotes once "href" appears in any case.
        // For example, <a href="x.com">site</a> gives x.com, while a tag with no double quotes
        // leaves url null.
        String values = null;
        if (link.toLowerCase().contains("href")) {
            int start = link.indexOf("\"");
            int end = link.indexOf("\"", start + 1);
            if (end > start) {
                values = link.substring(start + 1, end);
            }
        }
        String text = null;
        // The link text lies between the first > and the next <; for <a href="x">site</a> that is
        // site. Inputs come from linkPattern matches, which end in </a>, so the text is never
        // null.
        int end = link.indexOf(">");
        int nextStart = link.indexOf("<", end);
        if (nextStart > end) {
            text = link.substring(end + 1, nextStart);
        }
        return new LinkSpan(text,values);
    }

    /**
     * 处理文本中的链接和表情
     *
     * @return A SpannableString of the input text with <a> tags replaced by
     * their link text (clickable when shouldLinkify is set) and emoji
     * replaced with their image equivalents
     */
    public static SpannableString buildLinkedText(Context context, String text, float sizeFactor, boolean shouldLinkify) {
        ArrayList<LinkSpan> linkSpanList = new ArrayList<>();
        String newText = TextUtils.isEmpty(text) ? "" : text;
        // Snag all the links from the message
        Matcher matcher = linkPattern.matcher(newText);
        while (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            LinkSpan linkSpan = parseLink(newText.substring(startIndex, endIndex));
            // The anchor is replaced by its text in newText; for example, "go <a
            // href="u">here</a>!" becomes "go here!" with the span at 3..7.
            newText = newText.substring(0, startIndex) + linkSpan.getText() + newText.substring(endIndex);
            // Re-matching finds the next anchor after this one, so later replacements only change
            // text beyond ranges already recorded, and those ranges stay valid.
            linkSpan.setRange(startIndex,startIndex + linkSpan.getText().length());
            linkSpanList.add(linkSpan);
            //此处需要重新匹配源文本
            matcher = linkPattern.matcher(newText);
        }
        // Emoji are matched after the links are cut down, so positions refer to the final string
        // and emoji inside link text also get images.
        SpannableString ss = new SpannableString(newText);
        // Replace emoji with their images
        Matcher m2 = EmojiManager.getPattern().matcher(newText);
        while (m2.find()) {
            int startIndex = m2.start();
            int endIndex = m2.end();
            Drawable emojiDrawable = createEmojiDrawable(context, newText.substring(startIndex, endIndex), sizeFactor);
            if (emojiDrawable != null) {
                ImageSpan imageSpan = new ImageSpan(emojiDrawable, ImageSpan.ALIGN_BOTTOM);
                ss.setSpan(imageSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // When shouldLinkify is false, the anchors still lose their tags but stay plain text.
        if (shouldLinkify) {
            for (LinkSpan linkSpan : linkSpanList) {
                ss.setSpan(linkSpan, linkSpan.start, linkSpan.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    /**
     * Clickable, underlined span over a link's text; setRange must be called before the span is
     * attached.
     */
    private static class LinkSpan extends ClickableSpan {
        private String url, text;
        private int start, end;

        LinkSpan(String text, String url) {
            this.text = text;
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
        }

        public String getText() {
            return text;
        }

        void setRange(int start, int end){
            this.start = start;
            this.end = end;
        }

        @SensorsDataInstrumented
        @Override
        public void onClick(View widget) {
            try {
                if(!TextUtils.isEmpty(url)){


                    if (TextUtils.isEmpty(Uri.parse(url).getScheme()))
                    {
                        url = "http://" + url;
                    }

                }

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Tracking runs on every click, including when url is empty.
            SensorsDataAutoTrackHelper.trackViewOnClick(widget);

        }
    }
}
