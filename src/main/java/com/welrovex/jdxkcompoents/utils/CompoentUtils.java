/*
 * Splits blank-select text, in one left-to-right scan, into an ordered list of text items,
 * space-only items and blank items.
 */
package com.welrovex.jdxkcompoents.utils;

import com.welrovex.jdxkcompoents.bean.BlankItem;

import java.util.ArrayList;

/**
 * 组件工具
 */
public class CompoentUtils {

    /**
     * Cuts the text of a blank-select question into pieces: each blank is written in the text as
     * its right answer between square brackets, "I [am] a [student].". The text between blanks
     * becomes text pieces (a piece that is only white space may be dropped at a line start).
     */
    public static ArrayList<BlankItem> parseBlankItems(String text) {
        ArrayList<BlankItem> items = new ArrayList<>();
        if (text == null) {
            return items;
        }
        int pos = 0;
        while (pos < text.length()) {
            int open = text.indexOf('[', pos);
            int close = open < 0 ? -1 : text.indexOf(']', open + 1);
            // A '[' with no later ']' ends the scan and leaves the rest, bracket included, as
            // plain text.
            if (open < 0 || close < 0) {
                addText(items, text.substring(pos));
                break;
            }
            addText(items, text.substring(pos, open));
            BlankItem blank = new BlankItem();
            blank.type = BlankItem.TYPE_BLANK;
            // Example: "I [am] a" gives text "I ", blank "am" and text " a". The answer is
            // trimmed, so "[ am ]" also gives "am".
            blank.rightAnswer = text.substring(open + 1, close).trim();
            items.add(blank);
            pos = close + 1;
        }
        return items;
    }

    private static void addText(ArrayList<BlankItem> items, String s) {
        // Empty pieces, such as the one between two adjacent blanks, add nothing; pieces that are
        // only white space become TYPE_SPACE.
        if (s.length() == 0) {
            return;
        }
        BlankItem item = new BlankItem();
        item.type = s.trim().length() == 0 ? BlankItem.TYPE_SPACE : BlankItem.TYPE_TEXT;
        item.content = s;
        items.add(item);
    }
}
