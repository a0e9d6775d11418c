/*
 * Finds emoji codes in text with one shared pattern and loads each code's picture from the app's
 * assets, closing the asset stream whatever happens.
 */
package com.welrovex.danke.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Emoji in chat text are written as a name in brackets, such as "[微笑]"; the picture for one is
 * the asset emoji/&lt;name&gt;.png. A name with no picture stays as text.
 */
public class EmojiManager {
    /**
     * Matches an opening bracket, one to eight characters that are neither brackets nor
     * whitespace, and a closing bracket: "[微笑]" matches, while "[a b]" and "[]" do not.
     */
    private static final Pattern PATTERN = Pattern.compile("\\[[^\\[\\]\\s]{1,8}\\]");

    public static Pattern getPattern() {
        return PATTERN;
    }

    /** The picture for an emoji code such as "[微笑]", or null when there is none. */
    public static Drawable getDrawable(Context context, String code) {
        // Brackets are stripped only when both are present, so "微笑" and "[微笑]" look up the same
        // asset.
        String name = code.startsWith("[") && code.endsWith("]") ? code.substring(1, code.length() - 1) : code;
        InputStream in = null;
        try {
            in = context.getAssets().open("emoji/" + name + ".png");
            return Drawable.createFromResourceStream(context.getResources(), null, in, name);
        } catch (IOException e) {
            // A missing asset makes open throw, which ends here as null.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
