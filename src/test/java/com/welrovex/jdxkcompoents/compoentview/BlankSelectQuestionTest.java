/*
 * Drives the choose-into-blanks question the way a course page hosts it, against a stub HTTP
 * server that serves canned documents. choose builds a fresh page and question, clicks answer tags
 * by word and lets the main looper run between clicks. run advances the paused main looper, and
 * posted polls the server's log for answer posts. The first test grades a right answer and a wrong
 * one, checks both posts and reopens from the saved answer. The second follows a wrong answer into
 * the feedback activity and its "next" result.
 */
package com.welrovex.jdxkcompoents.compoentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.BlankSelectFeedActivity;
import com.welrovex.jdxkcompoents.bean.BlankAnswer;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.widget.BlankAnswerView;
import com.welrovex.jdxkcompoents.widget.answertext.AnswerTextView;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The choose-into-blanks question on a course page. */
@RunWith(RobolectricTestRunner.class)
public class BlankSelectQuestionTest {

    /**
     * Shared by every test in the class and started once in serve, so its request log also holds
     * requests from earlier tests; tests record its size first and skip that many.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // The stub answers requests from the files under this directory; base() is the root URL
        // the views must call.
        server = ApiServer.shared().serve(new File("src/test/resources/components/documents"));
        // Set before any question view is built, so every request the views make goes to the stub
        // instead of a real host.
        CompoentsConfig.REQUEST_URL = server.base();
        System.setProperty("danke.api.base", server.base());
    }

    /** Pages as the cards' adapter hands them over: one text view each. */
    private static void run(long millis) {
        // Advances the main looper's clock in 20 ms slices, so run(100) is five slices; a length
        // that isn't a multiple of 20 rounds up, so 30 gives two slices, or 40 ms.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The show_answers list red, then blue, while the text's blanks want blue, then red, so
     * clicking in list order gives the wrong answer. The id 11 is the key the answer is saved
     * under in the course's learn status.
     */
    private static final String QUESTION = "{\"id\":11,\"show_answers\":[{\"answer\":\"red\"},{\"answer\":\"blue\"}],"
            + "\"question\":{\"text\":\"The sky is [blue], roses are [red].\",\"appFontSize\":16}}";

    /** The page hosts the question, as a course page does, and moves each chosen word into a blank. */
    private BlankSelectCompoentView choose(Activity activity, Course course, String... words) throws Exception {
        // The page is passed as both of the last two arguments, and the question is put into its
        // R.id.layout child as a course page would.
        CompoentLayout page = new CompoentLayout(activity);
        // 42 is the course id and comes back as courseId=42 in the posted body.
        BlankSelectCompoentView question = CompoentViewUtils.getBlankSelectQuestion(activity, new JSONObject(QUESTION), 1, 42, course, null, page, page);
        ((ViewGroup) page.findViewById(R.id.layout)).addView(question);
        // setContentView swaps out any page from an earlier call, and the 100 ms run lets the tags
        // be laid out before they are looked up.
        activity.setContentView(page);
        run(100);
        AnswerTextView tags = findTags(question);
        for (String word : words) {
            for (int i = 0; i < tags.getChildCount(); i++) {
                // Each tag view carries its BlankAnswer as its tag, and matching is on that
                // content. Every child with the word is clicked, so a word listed twice in
                // show_answers would be clicked twice.
                if (word.equals(((BlankAnswer) tags.getChildAt(i).getTag()).getContent())) {
                    tags.getChildAt(i).performClick();
                }
            }
            // 400 ms of looper time after each word lets that word's move into a blank finish
            // before the next one, so blanks fill in the order the words are given.
            run(400);
        }
        return question;
    }

    /**
     * Depth-first search that returns the first AnswerTextView it meets, or null when there is
     * none; choose does not check for null.
     */
    private static AnswerTextView findTags(View view) {
        if (view instanceof AnswerTextView) {
            return (AnswerTextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AnswerTextView found = findTags(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls for up to 10 s of wall-clock time. Each pass rebuilds the list from the requests after
     * index before and keeps only answer posts. It returns early once count bodies are seen and
     * otherwise returns what it has, so the caller's size assertion reports a shortfall.
     */
    private List<String> posted(int before, int count) throws InterruptedException {
        List<String> bodies = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (bodies.size() < count && System.currentTimeMillis() < end) {
            bodies.clear();
            for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
                if (request.path.equals("/api/question/answer")) {
                    // Bodies are form-encoded. Decoding lets the assertions match brackets, quotes
                    // and commas literally. The one-argument decode uses the platform's default
                    // charset.
                    bodies.add(URLDecoder.decode(request.body));
                }
            }
            Thread.sleep(50);
        }
        return bodies;
    }

    @Test
    public void chosenWordsFillTheBlanksAndTheResultIsShownAndPosted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Course course = new Course();
        course.setLearnStatus(new Course.LearnStatus());
        // Requests logged before this point belong to earlier tests and are skipped in posted.
        int before = server.received().size();

        // With only "blue" chosen one blank stays empty, and the commit button must not take
        // clicks.
        BlankSelectCompoentView right = choose(activity, course, "blue");
        Button commit = right.findViewById(R.id.commit);
        assertTrue("one blank still empty", !commit.isClickable());
        // A new page and question are built from scratch for the full answer; the same course
        // object carries the saved answer forward.
        right = choose(activity, course, "blue", "red");
        commit = right.findViewById(R.id.commit);
        assertTrue(commit.isClickable());
        commit.performClick();
        assertEquals(activity.getString(R.string.right_answer), commit.getText().toString());
        assertEquals(View.GONE, right.findViewById(R.id.help).getVisibility());
        // Grading with a course stores the result under the question id as a string key.
        assertTrue(course.getLearnStatus().getAnswer("11").isRight);

        // A null course still grades and posts, but saves nothing. The words go in reversed, so
        // both blanks are wrong.
        BlankSelectCompoentView wrong = choose(activity, null, "red", "blue");
        Button wrongCommit = wrong.findViewById(R.id.commit);
        wrongCommit.performClick();
        assertEquals(activity.getString(R.string.wrong_answer), wrongCommit.getText().toString());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.help).getVisibility());

        // Expects exactly the two answer posts from this test: the right one and the wrong one.
        List<String> bodies = posted(before, 2);
        assertEquals(bodies.toString(), 2, bodies.size());
        // the two posts go out on two of the queue's threads and may arrive in either order
        if (!bodies.get(0).contains("isRight=true")) {
            bodies.add(bodies.remove(0));
        }
        // The right post carries the chosen words in blank order as a JSON array, while the wrong
        // post carries one false per blank.
        assertTrue(bodies.get(0), bodies.get(0).contains("questionId=11") && bodies.get(0).contains("courseId=42")
                && bodies.get(0).contains("isRight=true") && bodies.get(0).contains("[\"blue\",\"red\"]"));
        assertTrue(bodies.get(1), bodies.get(1).contains("isRight=false") && bodies.get(1).contains("[false,false]"));

        // a page shown again opens with the saved answer, already graded
        BlankSelectCompoentView again = choose(activity, course);
        assertEquals(activity.getString(R.string.right_answer), ((Button) again.findViewById(R.id.commit)).getText().toString());
    }

    @Test
    public void aWrongAnswerOpensTheFeedbackWithTheRightAnswersAndNextAsksForTheNextPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlankSelectCompoentView wrong = choose(activity, null, "red", "blue");
        wrong.findViewById(R.id.commit).performClick();
        // A wrong commit starts the feedback screen for a result, and the recorded intent is taken
        // from the host's shadow.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BlankSelectFeedActivity.class.getName(), opened.getComponent().getClassName());

        Activity feed = Robolectric.buildActivity(BlankSelectFeedActivity.class, opened).setup().get();
        ViewGroup layout = feed.findViewById(R.id.layout);
        assertEquals(1, layout.getChildCount());
        // the question's text, each blank drawn with its right answer
        final List<String> drawn = new ArrayList<>();
        // A canvas that records each drawn string, trimmed, instead of painting; the bitmap only
        // gives it a backing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text.trim());
            }
        };
        ((BlankAnswerView) layout.getChildAt(0)).draw(canvas);
        // The right answers must be drawn after the question's opening text and in blank order,
        // blue then red, even though red was chosen first.
        assertTrue(drawn.toString(), drawn.indexOf("blue") > drawn.indexOf("The sky is") && drawn.indexOf("red") > drawn.indexOf("blue"));

        feed.findViewById(R.id.next).performClick();
        ShadowActivity shown = shadowOf(feed);
        assertTrue(feed.isFinishing());
        // "Next" finishes the feedback screen with result code 900 and both flags set in the
        // result intent.
        assertEquals(900, shown.getResultCode());
        assertTrue(shown.getResultIntent().getBooleanExtra("nextpage", false));
        assertTrue(shown.getResultIntent().getBooleanExtra("isMainPage", false));
    }
}
