// Stand-in for TextJustify-Android (com.bluejamesbond.text, not served by a registry):
// own code, written from the project's callers.
package com.bluejamesbond.text.style;

public enum TextAlignment {
    LEFT, RIGHT, CENTER, JUSTIFIED
}
