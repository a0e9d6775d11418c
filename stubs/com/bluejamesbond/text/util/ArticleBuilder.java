// Stand-in for TextJustify-Android (com.bluejamesbond.text, not served by a registry):
// own code, written from the project's callers.
package com.bluejamesbond.text.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/** Builds styled text: each append adds the text with its spans, then a line break. */
public class ArticleBuilder extends SpannableStringBuilder {
    /**
     * Appends the text with the given spans (null entries are skipped) and a line break; with
     * newline true a blank line follows as well.
     */
    public ArticleBuilder append(CharSequence text, boolean newline, Object... spans) {
        int start = length();
        append(text);
        int end = length();
        if (spans != null) {
            for (Object span : spans) {
                if (span != null) {
                    setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        append("\n");
        if (newline) {
            append("\n");
        }
        return this;
    }
}
