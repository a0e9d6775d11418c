/*
 * Builds a QuestionLinkView in a Robolectric activity, gives it two key/value words and clicks its
 * cells. It counts the calls to the error listener and the page-finish listener. Wrong and
 * cancelled picks are tried before any right pair, so the error count is fixed at 2 before the
 * matches are made. The main looper is then advanced by set amounts of time to see when the finish
 * callback comes. The media player shadow must be set up before the view is built, because the
 * right-answer sound is played through it.
 */
package com.welrovex.jdxkcompoents.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welrovex.jdxkcompoents.bean.Word;
import com.welrovex.jdxkcompoents.listener.OnLinkAnswerErrorListener;
import com.welrovex.jdxkcompoents.listener.OnLinkPageFinishListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The link question: a wrong pair is reported, right pairs are marked, the page ends when all are. */
@RunWith(RobolectricTestRunner.class)
public class QuestionLinkViewTest {

    private static Word word(String key, String value) {
        Word word = new Word();
        word.setKey(key);
        word.setValue(value);
        return word;
    }

    /**
     * Searches only visible children, so a hidden cell with the same text is never returned. If no
     * visible cell shows that text, the test fails with an AssertionError.
     */
    private static QuestionLinkItemView cell(QuestionLinkView view, String content) {
        for (int i = 0; i < view.getChildCount(); i++) {
            QuestionLinkItemView cell = (QuestionLinkItemView) view.getChildAt(i);
            if (cell.getVisibility() == android.view.View.VISIBLE && content.equals(cell.getContent())) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + content);
    }

    @Test
    public void wrongPairIsReportedRightPairsAreMarkedAndTheLastEndsThePage() {
        // the host plays the right-answer sound as a phone would (500 ms long)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuestionLinkView view = new QuestionLinkView(activity);
        activity.setContentView(view);
        // One-element arrays let the anonymous listeners change counts that the test reads later,
        // because captured locals must be effectively final.
        final int[] errors = {0};
        final int[] finished = {0};
        view.setErrorListener(new OnLinkAnswerErrorListener() {
            @Override
            public void onError() {
                errors[0]++;
            }
        });
        view.setFinishListener(new OnLinkPageFinishListener() {
            @Override
            public void onLinkPageFinish() {
                finished[0]++;
            }
        });
        // With this flag set, the test expects the finish callback once every pair is matched.
        view.setLastPage(true);
        view.setWords(new Word[] {word("cat", "猫"), word("dog", "狗")});
        int shown = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            shown += view.getChildAt(i).getVisibility() == android.view.View.VISIBLE ? 1 : 0;
        }
        // Two words give four visible cells, one for each key and one for each value.
        assertEquals(4, shown);

        // picking a cell twice lets it go; two values never match; a key with another's value is wrong
        cell(view, "cat").performClick();
        cell(view, "cat").performClick();
        cell(view, "猫").performClick();
        cell(view, "狗").performClick();
        cell(view, "cat").performClick();
        cell(view, "狗").performClick();
        // Trace of the clicks: cat then cat cancels the pick and adds no error. 猫 then 狗 pairs two
        // values, which is error 1. cat then 狗 pairs a key with the other word's value, which is
        // error 2.
        assertEquals(2, errors[0]);
        // A wrong pair leaves its cells clickable, so they can be tried again.
        assertTrue(cell(view, "cat").isClickAble());

        // in either order
        cell(view, "猫").performClick();
        cell(view, "cat").performClick();
        assertFalse(cell(view, "cat").isClickAble());
        assertFalse(cell(view, "猫").isClickAble());
        // After the first match, 500 ms of looper time pass with no finish call, because dog and 狗
        // are still unmatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, finished[0]);

        cell(view, "dog").performClick();
        cell(view, "狗").performClick();
        // A right pair adds no error.
        assertEquals(2, errors[0]);
        // Within 300 ms of looper time after the last match, the finish callback has come exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, finished[0]);
    }
}
