// Stand-in for TextJustify-Android (com.bluejamesbond.text, not served by a registry):
// own code, written from the project's callers.
package com.bluejamesbond.text;

public interface IDocumentLayout {
    /** The text settings of a DocumentView; each setter applies at once. */
    class LayoutParams {
        private final DocumentView view;
        private float insetLeft;
        private float insetTop;
        private float insetRight;
        private float insetBottom;

        LayoutParams(DocumentView view) {
            this.view = view;
        }

        public void setTextColor(int color) {
            view.setTextColor(color);
        }

        public void setTextTypeface(android.graphics.Typeface typeface) {
            view.setTypeface(typeface);
        }

        public void setTextSize(int unit, float size) {
            view.setTextSize(unit, size);
        }

        public void setTextAlignment(com.bluejamesbond.text.style.TextAlignment alignment) {
            view.applyAlignment(alignment);
        }

        /** Extra space between lines, in pixels. */
        public void setLineSpacing(float extraPx) {
            view.setLineSpacing(extraPx, 1f);
        }

        /** False: lines break between words only, with no hyphens added. */
        public void setHyphenated(boolean hyphenated) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                view.setHyphenationFrequency(hyphenated ? android.text.Layout.HYPHENATION_FREQUENCY_NORMAL
                        : android.text.Layout.HYPHENATION_FREQUENCY_NONE);
            }
        }

        public void setInsetPaddingLeft(float px) {
            insetLeft = px;
            applyInsets();
        }

        public void setInsetPaddingTop(float px) {
            insetTop = px;
            applyInsets();
        }

        public void setInsetPaddingRight(float px) {
            insetRight = px;
            applyInsets();
        }

        public void setInsetPaddingBottom(float px) {
            insetBottom = px;
            applyInsets();
        }

        private void applyInsets() {
            view.setPadding((int) insetLeft, (int) insetTop, (int) insetRight, (int) insetBottom);
        }
    }
}
