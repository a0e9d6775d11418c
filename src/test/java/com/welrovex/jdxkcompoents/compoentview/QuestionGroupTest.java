/*
 * Exercises the timed question group: 开始答题 opens a popup of one-second cards, the last card's end
 * posts a JSON report request, and the server's report is shown. Frames are paused before each
 * test, and until moves the main looper forward while the report's request runs on another thread.
 * It also checks that a drag that turns back keeps the first card. A finished group's report is
 * fetched by ids alone, and after a failed fetch the report reloads once the stub can serve it
 * again.
 */
package com.welrovex.jdxkcompoents.compoentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The question group: 开始答题 opens its timed cards, the last one submits, the report is shown. */
@RunWith(RobolectricTestRunner.class)
public class QuestionGroupTest {

    private static final String DOCUMENTS = "src/test/resources/components/documents";
    /**
     * The report path; its bodies are JSON, unlike the form-encoded answer posts the other tests
     * read.
     */
    private static final String REPORT = "/api/question/answer/questionGroup";
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File(DOCUMENTS));
        CompoentsConfig.REQUEST_URL = server.base();
        System.setProperty("danke.api.base", server.base());
    }

    /** A card of one line of text that ends after a second. */
    private static CheckpointPage page(long id, String text) {
        // duration 1 is the card's length in seconds, which until waits through on the looper's
        // clock.
        CheckpointPage page = new CheckpointPage();
        page.id = id;
        page.duration = 1;
        Course.PageItem item = new Course.PageItem();
        item.type = "text";
        item.content = "{\"data\":[{\"fragments\":[{\"text\":\"" + text + "\"}]}]}";
        page.items = new Course.PageItem[] {item};
        return page;
    }

    private static QuestionGroupCompoentView group(Activity activity, Course course) throws Exception {
        // 30 comes back as the posted questionId and is the key the group's answer is saved under;
        // "Numbers" and the fragments are the group's title and description.
        QuestionGroupCompoentView group = new QuestionGroupCompoentView(activity, "Numbers", false,
                new CheckpointPage[] {page(1, "First card"), page(2, "Second card")}, course, 30, 0,
                new JSONArray("[{\"fragments\":[{\"text\":\"Two timed cards\"}]}]"));
        activity.setContentView(group);
        return group;
    }

    /** Lets the frames run (the card stack lays its cards out again on each one) until shown. */
    private static void until(String what, View root, Predicate<List<String>> shown) throws InterruptedException {
        // At most 1000 rounds of 20 ms looper time, or 20 s, each followed by a 5 ms real sleep so
        // the request thread can answer. The final check repeats the predicate so a timeout fails
        // with the texts last shown.
        for (int i = 0; i < 1000 && !shown.test(visibleTexts(root)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // the report's answer comes in on the request queue's thread
            Thread.sleep(5);
        }
        assertTrue(what + ": " + visibleTexts(root), shown.test(visibleTexts(root)));
    }

    /**
     * Parses each report body after the given log index as JSON.
     */
    private static List<JSONObject> reports(int before) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
            if (request.path.equals(REPORT)) {
                bodies.add(new JSONObject(request.body));
            }
        }
        return bodies;
    }

    /**
     * Finds the first visible TextView whose text is exactly the given string, and fails with
     * every visible text when none matches.
     */
    private static TextView text(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, null, found);
        for (TextView view : found) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no " + text + " in " + visibleTexts(root));
    }

    @Before
    public void pauseFrames() {
        // the card stack asks for another layout on each one: frames run as the clock moves on
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void startRunsTheCardsSubmitsAndShowsTheReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Course course = new Course();
        course.id = 42;
        course.setLearnStatus(new Course.LearnStatus());
        QuestionGroupCompoentView group = group(activity, course);
        int before = server.received().size();

        // The cards open in a popup window, found through the application shadow's latest popup
        // rather than inside the activity.
        text(group, "开始答题").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View root = popup.getContentView();
        until("the first card", root, s -> s.contains("1/2") && s.contains("First card"));
        // The close button stays hidden while the cards are running.
        assertEquals(View.GONE, root.findViewById(R.id.image_close).getVisibility());
        // Nothing is posted until the last card ends.
        assertTrue("nothing submitted yet", reports(before).isEmpty());

        // each card ends when its second is up; the last one submits
        until("the second card", root, s -> s.contains("2/2") && s.contains("Second card"));
        // "33" comes only from the stub's report answer, so seeing it means the report request has
        // come back.
        until("the report", root, s -> s.contains("33"));
        List<JSONObject> posted = reports(before);
        assertEquals(1, posted.size());
        JSONObject body = posted.get(0);
        // questionId is the group's 30 from the constructor, and courseId is the course's id.
        assertEquals(30, body.getLong("questionId"));
        assertEquals(42, body.getLong("courseId"));
        // The cards hold only text, so no answers are counted or listed.
        assertEquals(0, body.getInt("correctCount"));
        assertEquals(0, body.getJSONArray("selectQuestionAnswerList").length());
        // seconds of the host's own clock from show to the last card's end
        assertTrue(body.toString(), body.getLong("duration") >= 0);
        List<String> report = visibleTexts(root.findViewById(R.id.frame_checkpoints_report));
        assertTrue(report.toString(), report.contains("33") && report.contains("4") && report.contains("用时 5’’"));
        assertEquals(View.GONE, root.findViewById(R.id.frame_loading).getVisibility());

        // Closing the popup puts the group into its finished state, with retry and report offered
        // and an answer saved under "30".
        root.findViewById(R.id.image_close).performClick();
        assertFalse(popup.isShowing());
        List<String> shown = visibleTexts(group);
        assertTrue(shown.toString(), shown.contains("再次练习") && shown.contains("查看报告"));
        assertNotNull(course.getLearnStatus().getAnswer("30"));
    }

    @Test
    public void aDragLeftThatTurnsBackRightKeepsTheFirstCard() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Course course = new Course();
        course.setLearnStatus(new Course.LearnStatus());
        text(group(activity, course), "开始答题").performClick();
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        until("the first card", root, s -> s.contains("1/2") && s.contains("First card"));

        // the first card has no card before it: dragging back past the start commits nothing
        View cards = root.findViewById(R.id.slidecardview);
        // Each pair is an action and an x position: down at 300, left to 200, back right to 600,
        // then up at 600, all at y 200.
        int[][] gesture = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600},
                {MotionEvent.ACTION_UP, 600}};
        for (int[] step : gesture) {
            MotionEvent event = MotionEvent.obtain(0, 0, step[0], step[1], 200, 0);
            // Events go straight to the card view's onTouchEvent, not through dispatch from the
            // root.
            cards.onTouchEvent(event);
            event.recycle();
        }
        List<String> shown = visibleTexts(root);
        assertTrue(shown.toString(), shown.contains("1/2") && shown.contains("First card"));
    }

    @Test
    public void reportOfAFinishedGroupAsksByIdsAndReloadsAfterAFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Course course = new Course();
        course.id = 42;
        course.setLearnStatus(new Course.LearnStatus());
        // A saved answer under the group's id makes the group open as finished, offering 查看报告
        // instead of 开始答题.
        course.getLearnStatus().putAnswer("30", new Course.Answer());
        QuestionGroupCompoentView group = group(activity, course);
        int before = server.received().size();

        // no report to be had: the error is shown and told
        server.serve(new File(DOCUMENTS).getParentFile());
        try {
            text(group, "查看报告").performClick();
            View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            until("the error", root, s -> s.contains(activity.getString(R.string.l12_popup_questionlink_view_reload)));
            assertEquals("提交答案失败", ShadowToast.getTextOfLatestToast());
            // The card stack is INVISIBLE while the error frame is shown.
            assertEquals(View.INVISIBLE, root.findViewById(R.id.slidecardview).getVisibility());

            // The documents are served again before the reload, so the second fetch gets the
            // report.
            server.serve(new File(DOCUMENTS));
            root.findViewById(R.id.text_reload).performClick();
            until("the report", root, s -> s.contains("33") && s.contains("用时 5’’"));
            assertEquals(View.GONE, root.findViewById(R.id.frame_error).getVisibility());
        } finally {
            // Restores the documents whatever happens, since the server is shared with the other
            // test classes.
            server.serve(new File(DOCUMENTS));
        }
        // a finished group sends only which group it asks for
        List<JSONObject> posted = reports(before);
        // One post for the failed fetch and one for the reload, each carrying only questionId and
        // courseId.
        assertEquals(2, posted.size());
        for (JSONObject body : posted) {
            assertEquals(body.toString(), 2, body.length());
            assertEquals(30, body.getLong("questionId"));
            assertEquals(42, body.getLong("courseId"));
        }
    }

    private static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, null);
        return out;
    }

    /**
     * Fills either list, or both, from visible TextViews depth-first; a null list is not filled,
     * and a hidden view cuts off its subtree.
     */
    private static void collect(View view, List<String> texts, List<TextView> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            if (texts != null) {
                texts.add(((TextView) view).getText().toString());
            }
            if (views != null) {
                views.add((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }
}
