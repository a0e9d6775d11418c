/*
 * Builds a choice question through CompoentViewUtils, commits its correct option, and opens the
 * FeedDialogActivity intent that this starts. It checks the header, the shown feedback texts and
 * the next and ok buttons. It then reopens the same intent as a note, with an unreadable array and
 * the wrong mode. A second test opens SpeechFeedActivity with an evaluation XML and checks the
 * score line, the colour each word gets from its score, and what next returns.
 */
package com.welrovex.jdxkcompoents.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The feedback dialog's components, header and buttons; the spoken feedback's score and word colours. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {

    @BeforeClass
    public static void serve() throws Exception {
        // the app's URLs are built once a process, from this setting, whichever test loads them first
        System.setProperty("danke.api.base", ApiServer.shared().base());
    }

    /**
     * Option 1, "apple", is correct, so committing it opens the dialog with correct_feedback: a
     * title with two lines, a rectangle with no text, and a rectangle with text.
     */
    private static final String QUESTION = "{\"id\":7,\"question\":\"Which is red?\",\"options\":[{\"text\":\"sky\"},{\"text\":\"apple\"}],"
            + "\"correct_answer\":[1],\"correctAnswer\":2,\"tip\":[],\"error_feedback\":[],\"correct_feedback\":["
            + "{\"type\":\"title\",\"main_title\":\"Well done\",\"second_title\":\"Apples are red\"},"
            + "{\"type\":\"rectangle\"},"
            + "{\"type\":\"rectangle\",\"text\":\"Next: colours of fruit\"}]}";

    /**
     * Walks depth first but stops at any view that is not visible, so text inside a hidden parent
     * is never collected.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void feedbackShowsEachComponentSkipsABrokenOneAndOnlyNextAsksForTheNextPage() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        View choice = CompoentViewUtils.getChoiceView(page, new JSONObject(QUESTION), 0, 42, null);
        ((ViewGroup) choice.findViewById(R.id.choice_layout)).getChildAt(1).performClick();
        choice.findViewById(R.id.commit).performClick();
        // The choice view starts the feedback screen for a result, and that same intent is used
        // here to open the screen directly.
        Intent opened = shadowOf(page).getNextStartedActivityForResult().intent;

        Activity feed = Robolectric.buildActivity(FeedDialogActivity.class, opened).setup().get();
        // A correct answer gives the right_feed header.
        assertEquals(page.getString(R.string.right_feed), ((TextView) feed.findViewById(R.id.top)).getText().toString());
        List<String> shown = texts(feed.findViewById(R.id.layout), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Well done") && shown.contains("Apples are red")
                && shown.contains("Next: colours of fruit"));
        // next is shown for a question's feedback; the note case below hides it.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.next).getVisibility());
        feed.findViewById(R.id.ok).performClick();
        assertTrue(feed.isFinishing());
        // ok finishes without setting a result, unlike next in the speech test, which returns 900.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(feed).getResultCode());

        // a note's feedback has no next; an unreadable array leaves the header alone
        Activity note = Robolectric.buildActivity(FeedDialogActivity.class, new Intent(opened).putExtra("isNote", true)
                .putExtra("array", "not json").putExtra("mode", "wrong")).setup().get();
        assertEquals(View.GONE, note.findViewById(R.id.next).getVisibility());
        assertEquals(page.getString(R.string.wrong_feed), ((TextView) note.findViewById(R.id.top)).getText().toString());
        // With the array unreadable, the layout holds a single child.
        assertEquals(1, ((ViewGroup) note.findViewById(R.id.layout)).getChildCount());
    }

    /**
     * Three scored words: go 4.8, home 1.5 and go 3. The displayed sentence adds a capital letter,
     * a comma and an exclamation mark that are not words.
     */
    private static final String SPOKEN = "<xml_result><read_sentence lan=\"en\"><rec_paper><read_chapter total_score=\"3\">"
            + "<sentence content=\"go home go\" total_score=\"3\">"
            + "<word content=\"go\" total_score=\"4.8\"/><word content=\"home\" total_score=\"1.5\"/>"
            + "<word content=\"go\" total_score=\"3\"/></sentence></read_chapter></rec_paper></read_sentence></xml_result>";

    /**
     * Returns the colour of the first foreground span covering the character at index, or 0 when
     * no such span covers it.
     */
    private static int colourAt(Spanned text, int index) {
        ForegroundColorSpan[] spans = text.getSpans(index, index + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    @Test
    public void spokenFeedbackShowsTheScoreAndColoursEachWordByItsScore() {
        Intent intent = new Intent().putExtra("content", "Go home, go!").putExtra("result", SPOKEN).putExtra("score", 87);
        Activity feed = Robolectric.buildActivity(SpeechFeedActivity.class, intent).setup().get();
        // The score extra of 87 is shown after the fixed label.
        assertEquals("综合得分: 87", ((TextView) feed.findViewById(R.id.score)).getText().toString());
        Spanned content = (Spanned) ((TextView) feed.findViewById(R.id.content)).getText();
        assertEquals("Go home, go!", content.toString());
        // a repeated word colours its next occurrence
        assertEquals(Color.parseColor("#000000"), colourAt(content, 0));
        // In "Go home, go!", index 0 is the first Go (4.8), 3 is the h of home (1.5) and 9 is the
        // second go (3). The comma at index 7 lies between words and gets no colour span.
        assertEquals(Color.parseColor("#FF7A75"), colourAt(content, 3));
        assertEquals(Color.parseColor("#FFB800"), colourAt(content, 9));
        assertEquals(0, colourAt(content, 7));

        feed.findViewById(R.id.next).performClick();
        assertTrue(feed.isFinishing());
        // next finishes with result code 900 and sets the nextpage extra to true.
        assertEquals(900, shadowOf(feed).getResultCode());
        assertTrue(shadowOf(feed).getResultIntent().getBooleanExtra("nextpage", false));
    }
}
