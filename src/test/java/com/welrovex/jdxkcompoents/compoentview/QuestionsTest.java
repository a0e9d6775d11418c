/*
 * Covers the typed fill-in question and the spoken evaluation card. fill builds a question, clicks
 * each blank row and feeds text through a recording input listener. postedBodies then waits for
 * the grading post to reach the stub server. Grading, its post and the feedback screen run after a
 * short delay on the main looper, so tests advance the looper after committing. The spoken card is
 * checked for how its buttons change on dismiss and when a saved answer exists.
 */
package com.welrovex.jdxkcompoents.compoentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.FeedDialogActivity;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.listener.InputBlandListener;
import com.welrovex.jdxkcompoents.listener.OnInputChangeLIstener;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The fill-in question (typed blanks graded and posted) and the spoken evaluation card. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /**
     * Stub server shared across the test classes, started once before this class's tests.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/components/documents"));
        CompoentsConfig.REQUEST_URL = server.base();
        System.setProperty("danke.api.base", server.base());
    }

    /**
     * Two expected answers, one per blank row; error_feedback gives the wrong-answer path a
     * message. The last test edits this JSON to one answer and shape "double".
     */
    private static final String BLANKS = "{\"id\":9,\"answers\":[\"(3+4)\",\"blue sky\"],\"tip\":[],"
            + "\"correct_feedback\":[],\"error_feedback\":[\"again\"],\"shape\":\"single\"}";

    /** The input view the page shows for a blank: what is typed goes back to the blank. */
    private static final class Typing implements InputBlandListener {
        /**
         * The listener from the latest onShowInputView; every blank click replaces it, so text
         * goes to the blank clicked last.
         */
        OnInputChangeLIstener open;

        @Override
        public void onShowInputView(OnInputChangeLIstener listener, String content) {
            open = listener;
        }

        @Override
        public void onHideInputView() {
        }
    }

    /**
     * Mode 0 and course 42. Row i gets typed[i], and rows past the end of typed stay empty. If a
     * click did not reach onShowInputView, open would still be null.
     */
    private BlankQuestionCompoentView fill(Activity activity, Course course, String... typed) throws Exception {
        Typing typing = new Typing();
        BlankQuestionCompoentView blanks = CompoentViewUtils.getBlankCompoentView(activity, new JSONObject(BLANKS), 0, 42, typing, course);
        assertNotNull(blanks);
        // on the page, where the commit's delayed grading runs
        activity.setContentView(blanks);
        ViewGroup rows = blanks.findViewById(R.id.choice_layout);
        for (int i = 0; i < typed.length; i++) {
            rows.getChildAt(i).findViewById(R.id.blank_item_content).performClick();
            typing.open.onInputChange(typed[i]);
        }
        return blanks;
    }

    /**
     * Unlike the polling helpers in the other test classes, this returns as soon as at least one
     * answer post is seen. It waits at most 10 s of wall-clock time and returns an empty list on
     * timeout.
     */
    private List<String> postedBodies(int before) throws InterruptedException {
        List<String> bodies = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            bodies.clear();
            for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
                if (request.path.equals("/api/question/answer")) {
                    bodies.add(java.net.URLDecoder.decode(request.body));
                }
            }
            if (!bodies.isEmpty()) {
                break;
            }
            Thread.sleep(50);
        }
        return bodies;
    }

    @Test
    public void typedBlanksAreGradedShownAndPosted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Course course = new Course();
        course.setLearnStatus(new Course.LearnStatus());
        int before = server.received().size();

        // full-width punctuation and outer spaces count as the plain answer
        BlankQuestionCompoentView blanks = fill(activity, course, "（3＋4）", " blue sky\u3000");
        Button commit = blanks.findViewById(R.id.commit);
        assertTrue(commit.isClickable());
        commit.performClick();
        // 250 ms of looper time lets the delayed grading run before the label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(activity.getString(R.string.right_answer), commit.getText().toString());

        List<String> bodies = postedBodies(before);
        assertEquals(1, bodies.size());
        // type=2 marks this kind of question in the post, and blankAnswersIsRight lists one result
        // per blank in row order.
        assertTrue(bodies.get(0), bodies.get(0).contains("type=2") && bodies.get(0).contains("isRight=true")
                && bodies.get(0).contains("blankAnswersIsRight=[true,true]"));
        assertTrue(course.getLearnStatus().getAnswer("9").isRight);
    }

    @Test
    public void commitWaitsForEveryBlankAndOneWrongBlankMakesTheAnswerWrong() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int before = server.received().size();
        // A blank holding only spaces counts as empty, so the commit stays unclickable and nothing
        // is posted for this view.
        BlankQuestionCompoentView half = fill(activity, null, "(3+4)", "   ");
        assertTrue(!half.findViewById(R.id.commit).isClickable());

        // Only the capital B differs, so the comparison is case-sensitive; one wrong blank makes
        // the whole answer wrong.
        BlankQuestionCompoentView wrong = fill(activity, null, "(3+4)", "Blue sky");
        Button commit = wrong.findViewById(R.id.commit);
        commit.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(activity.getString(R.string.wrong_answer), commit.getText().toString());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.help).getVisibility());
        // the wrong answer is posted too, and has arrived before the next test counts the posts
        List<String> bodies = postedBodies(before);
        // Exactly one post, because the half-filled view never committed.
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("isRight=false"));
    }

    @Test
    public void aGradedRowOfBlanksLeftEmptyIsWrong() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // mode 1 opens graded; the blank was never answered
        BlankQuestionCompoentView row = CompoentViewUtils.getBlankCompoentView(activity,
                new JSONObject(BLANKS.replace("\"(3+4)\",\"blue sky\"", "\"(3+4)\"").replace("single", "double")), 1, 42, new Typing(), null);
        assertEquals(activity.getString(R.string.wrong_answer), ((Button) row.findViewById(R.id.commit)).getText().toString());
    }

    @Test
    public void wrongBlanksOpenTheFeedbackWithTheExpectedAnswersAndNextAsksForTheNextPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fill(activity, null, "(3+4)", "blue").findViewById(R.id.commit).performClick();
        // the grading, and the feedback it opens, run after a short delay
        ShadowActivity host = shadowOf(activity);
        // Advances the looper in 50 ms steps, for up to 10 s of wall-clock time, until the delayed
        // grading has started the feedback screen for a result.
        ShadowActivity.IntentForResult opened = null;
        long end = System.currentTimeMillis() + 10000;
        while (opened == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            opened = host.getNextStartedActivityForResult();
        }
        assertNotNull(opened);
        assertEquals(FeedDialogActivity.class.getName(), opened.intent.getComponent().getClassName());

        Activity feed = Robolectric.buildActivity(FeedDialogActivity.class, opened.intent).setup().get();
        assertEquals(activity.getString(R.string.wrong_feed), ((TextView) feed.findViewById(R.id.top)).getText().toString());
        List<String> shown = visibleTexts(feed.findViewById(R.id.layout));
        // Expected answers are listed numbered and in row order, with the second directly after
        // the first.
        assertTrue(shown.toString(), shown.indexOf("1. (3+4)") >= 0 && shown.indexOf("2. blue sky") == shown.indexOf("1. (3+4)") + 1);

        feed.findViewById(R.id.next).performClick();
        assertTrue(feed.isFinishing());
        // Same contract as the blank-select feedback: result 900 with the "nextpage" and
        // "isMainPage" flags, then finish.
        assertEquals(900, shadowOf(feed).getResultCode());
        Intent result = shadowOf(feed).getResultIntent();
        assertTrue(result.getBooleanExtra("nextpage", false) && result.getBooleanExtra("isMainPage", false));
    }

    @Test
    public void spokenCardOffersRetryAndReportOnceAnswered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray fragments = new JSONArray("[{\"fragments\":[{\"text\":\"Read: good morning\"}]}]");
        Course course = new Course();
        course.setLearnStatus(new Course.LearnStatus());

        // 5 is the key its answer is saved under in the learn status, as the putAnswer("5") below
        // shows.
        SpokenEvaluationCompoentView fresh = new SpokenEvaluationCompoentView(activity, "Say it", 5, fragments, null, 3, course);
        List<String> shown = visibleTexts(fresh);
        assertTrue(shown.toString(), shown.contains("Say it") && shown.contains("Read: good morning") && shown.contains("开始"));
        assertTrue(shown.toString(), !shown.contains("查看报告"));

        // A dismiss with false leaves the card unanswered; only true switches it to 再次练习 and 查看报告.
        fresh.onDialogDismiss(false, null, false);
        assertTrue(!visibleTexts(fresh).contains("查看报告"));
        fresh.onDialogDismiss(true, null, false);
        shown = visibleTexts(fresh);
        assertTrue(shown.toString(), shown.contains("再次练习") && shown.contains("查看报告"));

        // A saved answer under "5" makes a freshly built card open in the answered state without
        // any dismiss.
        course.getLearnStatus().putAnswer("5", new Course.Answer());
        shown = visibleTexts(new SpokenEvaluationCompoentView(activity, "Say it", 5, fragments, null, 3, course));
        assertTrue(shown.toString(), shown.contains("再次练习") && shown.contains("查看报告"));
    }

    private static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Depth-first over visible views only; a hidden parent hides all of its children's text.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
