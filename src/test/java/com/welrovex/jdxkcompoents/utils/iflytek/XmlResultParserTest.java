/*
 * Checks that XmlResultParser turns a scored reading result in XML into a Result: the language
 * from the outer element, the category and overall score from the element inside rec_paper, and
 * that element's sentences with their words. It also covers a rejected result, text that is not
 * XML, and a null input. The test runs under Robolectric, and the API base URL is set to a local
 * stub server before any test can load it.
 */
package com.welrovex.jdxkcompoents.utils.iflytek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrovex.jdxkcompoents.utils.iflytek.bean.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlResultParserTest {

    @org.junit.BeforeClass
    public static void serve() throws Exception {
        // the app's URLs are built once a process, from this setting, whichever test loads them first
        System.setProperty("danke.api.base", com.welrovex.stub.server.ApiServer.shared().base());
    }

    @Test
    public void readsTheScoredSentenceAndItsWordsButNotTheOuterElement() {
        String xml = "<?xml version=\"1.0\" ?><xml_result><read_sentence lan=\"en\" type=\"study\" version=\"7\">"
                + "<rec_paper><read_chapter content=\"good morning\" total_score=\"4.2\" is_rejected=\"false\" except_info=\"0\">"
                + "<sentence content=\"good morning\" beg_pos=\"10\" end_pos=\"90\" total_score=\"4.2\">"
                + "<word content=\"good\" beg_pos=\"10\" end_pos=\"40\" total_score=\"4.8\" dp_message=\"0\"/>"
                + "<word content=\"morning\" beg_pos=\"40\" end_pos=\"90\" total_score=\"1.5\" dp_message=\"16\"/>"
                + "</sentence></read_chapter></rec_paper></read_sentence></xml_result>";
        Result result = new XmlResultParser().parse(xml);
        assertEquals("en", result.language);
        // The category is the tag name of the element inside rec_paper (read_chapter here). It is
        // not the outer read_sentence, although in the rejected case below the inner element is
        // also named read_sentence.
        assertEquals("read_chapter", result.category);
        assertEquals(4.2f, result.total_score, 0.001f);
        assertFalse(result.is_rejected);
        assertEquals(1, result.sentences.size());
        assertEquals("good morning", result.sentences.get(0).content);
        assertEquals(2, result.sentences.get(0).words.size());
        assertEquals("morning", result.sentences.get(0).words.get(1).content);
        assertEquals(1.5f, result.sentences.get(0).words.get(1).total_score, 0.001f);
        // dp_message is read as an int, so "16" gives 16, just as the other word's "0" gives 0.
        assertEquals(16, result.sentences.get(0).words.get(1).dp_message);

        // a result the evaluator rejected, and one that is no XML at all
        Result rejected = new XmlResultParser().parse("<xml_result><read_sentence lan=\"en\"><rec_paper>"
                + "<read_sentence total_score=\"x\" is_rejected=\"true\"/></rec_paper></read_sentence></xml_result>");
        assertTrue(rejected.is_rejected);
        // A total_score that is not a number ("x") gives 0 instead of making parse throw.
        assertEquals(0f, rejected.total_score, 0f);
        // Both the string "null" and a null reference still give a non-null Result, and its
        // sentences list is null rather than empty.
        assertNull(new XmlResultParser().parse("null").sentences);
        assertNull(new XmlResultParser().parse(null).sentences);
    }
}
