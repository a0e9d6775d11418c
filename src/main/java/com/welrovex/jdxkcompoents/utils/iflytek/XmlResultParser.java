/*
 * Turns the evaluator's XML into a Result tree in one forward pass of a pull parser. The flag
 * inPaper marks whether rec_paper has opened. The open Sentence collects the word elements until
 * its end tag. Attributes go straight into the bean fields, and readFloat turns missing or bad
 * numbers into 0. Nothing is kept between calls, so one parser object can be reused.
 */
package com.welrovex.jdxkcompoents.utils.iflytek;

import android.util.Xml;

import com.welrovex.jdxkcompoents.utils.iflytek.bean.Result;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Sentence;
import com.welrovex.jdxkcompoents.utils.iflytek.bean.Word;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads the XML result of the iFlytek speech evaluator: the scored element under rec_paper, its
 * sentences and their words. Input that does not parse gives a Result without sentences.
 */
public class XmlResultParser {

    /**
     * Returns an empty Result for null input. Otherwise it fills the same Result as elements
     * stream past, so a parse error part-way leaves whatever was read before it.
     */
    public Result parse(String xml) {
        Result result = new Result();
        if (xml == null) {
            return result;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // Decides whether a read_* element sets only the language or is taken as the scored
            // element.
            boolean inPaper = false;
            Sentence sentence = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("read_syllable".equals(name) || "read_word".equals(name)
                            || "read_sentence".equals(name) || "read_chapter".equals(name)) {
                        // Before rec_paper, every read_* element overwrites language with its lan
                        // attribute, so the last one before the paper wins.
                        if (!inPaper) {
                            result.language = parser.getAttributeValue(null, "lan");
                        } else if (result.category == null) {
                            result.category = name;
                            result.content = parser.getAttributeValue(null, "content");
                            result.total_score = readFloat(parser, "total_score");
                            result.is_rejected = "true".equals(parser.getAttributeValue(null, "is_rejected"));
                            result.except_info = parser.getAttributeValue(null, "except_info");
                        }
                    } else if ("rec_paper".equals(name)) {
                        inPaper = true;
                    } else if ("sentence".equals(name) && inPaper) {
                        sentence = new Sentence();
                        sentence.content = parser.getAttributeValue(null, "content");
                        // Positions are read as floats and then cut to int, so "120.7" gives 120
                        // and a missing value gives 0.
                        sentence.beg_pos = (int) readFloat(parser, "beg_pos");
                        sentence.end_pos = (int) readFloat(parser, "end_pos");
                        sentence.total_score = readFloat(parser, "total_score");
                        sentence.words = new ArrayList<>();
                        // sentences stays null until the first sentence inside the paper, so a
                        // result with no sentence has a null list, not an empty one.
                        if (result.sentences == null) {
                            result.sentences = new ArrayList<>();
                        }
                        result.sentences.add(sentence);
                    } else if ("word".equals(name) && sentence != null) {
                        Word word = new Word();
                        word.content = parser.getAttributeValue(null, "content");
                        word.beg_pos = (int) readFloat(parser, "beg_pos");
                        word.end_pos = (int) readFloat(parser, "end_pos");
                        word.total_score = readFloat(parser, "total_score");
                        word.dp_message = (int) readFloat(parser, "dp_message");
                        sentence.words.add(word);
                    }
                } else if (event == XmlPullParser.END_TAG && "sentence".equals(name)) {
                    sentence = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Gives 0 when the attribute is missing, empty or not a number. For example "85.5" gives 85.5,
     * and "abc" gives 0 instead of throwing.
     */
    private static float readFloat(XmlPullParser parser, String attr) {
        String value = parser.getAttributeValue(null, attr);
        if (value == null || value.length() == 0) {
            return 0;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
