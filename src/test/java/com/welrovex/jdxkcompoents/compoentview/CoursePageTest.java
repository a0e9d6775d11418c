/*
 * Robolectric tests of views built from course-page JSON. SimpleCompoentLayout.updateViews renders
 * PageItems, and the texts helper walks the result to collect the visible text. A held image opens
 * BigImageActivity; a GIF download cut off midway must leave no cached file; and a
 * ChoiceCompoentView grades an answer, posts it to /api/question/answer and keeps it with the
 * course. The shared ApiServer and CompoentsConfig.REQUEST_URL are set once, before any test runs.
 */
package com.welrovex.jdxkcompoents.compoentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welrovex.danke.activity.PunchActivityTest;
import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.BigImageActivity;
import com.welrovex.jdxkcompoents.activity.HelpDialogActivity;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.jdxkcompoents.utils.Util;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** A course page drawn from its JSON, and a choice question answered and posted. */
@RunWith(RobolectricTestRunner.class)
public class CoursePageTest {

    /**
     * Shared by every test, so answer posts are found by counting from a mark taken before the
     * test acts.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/components/documents"));
        // RequestManager builds its URLs from this base when it loads.
        CompoentsConfig.REQUEST_URL = server.base();
        System.setProperty("danke.api.base", server.base());
    }

    /**
     * The type may be null: the second item in the first page test has a null type and
     * "type":"text" inside its content, and its text is still shown.
     */
    private static Course.PageItem item(String type, String content) {
        Course.PageItem item = new Course.PageItem();
        item.type = type;
        item.content = content;
        return item;
    }

    /**
     * A depth-first walk in layout order; a view that is not VISIBLE is skipped along with
     * everything under it, so hidden components add no text.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void pageShowsItsTitleTextAndImageComponents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleCompoentLayout page = new SimpleCompoentLayout(activity);
        page.updateViews(new Course.PageItem[] {
                item("title", "{\"main_title\":\"Unit one\",\"second_title\":\"Colours\"}"),
                item(null, "{\"type\":\"text\",\"data\":[{\"fragments\":[{\"text\":\"Red and blue\",\"bold\":true}]}]}"),
                item("image", "{\"img_url\":\"" + server.base() + "/red.png\",\"cut_data\":{\"width\":300,\"height\":200}}"),
        });
        // Runs the main looper's pending work before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup list = page.findViewById(R.id.layout);
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        assertTrue(shown.toString(), shown.contains("Unit one"));
        assertTrue(shown.toString(), shown.contains("Colours"));
        assertTrue(shown.toString(), shown.contains("Red and blue"));
        int images = 0;
        // Counts direct children of the list that are ImageCompoentView; the one image item should
        // give exactly one.
        for (int i = 0; i < list.getChildCount(); i++) {
            images += list.getChildAt(i) instanceof ImageCompoentView ? 1 : 0;
        }
        assertEquals(1, images);
        // The update prompt stays hidden when every item's type is known.
        assertEquals(View.GONE, page.findViewById(R.id.update).getVisibility());
    }

    @Test
    public void aHeldImageOpensLargeWithNoCourse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleCompoentLayout page = new SimpleCompoentLayout(activity);
        page.updateViews(new Course.PageItem[] {
                item("image", "{\"img_url\":\"" + server.base() + "/red.png\",\"cut_data\":{\"width\":300,\"height\":200}}"),
        });
        ViewGroup list = page.findViewById(R.id.layout);
        // child 0 is the top spacer
        list.getChildAt(1).performLongClick();
        // The intent of the activity started by the long click.
        Intent large = shadowOf(activity).getNextStartedActivity();
        assertEquals(BigImageActivity.class.getName(), large.getComponent().getClassName());
        // the page belongs to no course, as in the other simple layouts
        assertEquals(-1L, large.getLongExtra("courseId", 0));
    }

    @Test
    public void badItemsAreSkippedAndAnUnknownTypeAsksForAnUpdate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleCompoentLayout page = new SimpleCompoentLayout(activity);
        page.updateViews(new Course.PageItem[] {
                item("title", "not json"),
                item("title", "{\"main_title\":\"Kept\",\"second_title\":\"\"}"),
                item("hologram", "{}"),
                item("title", "{\"main_title\":\"After\",\"second_title\":\"\"}"),
        });
        List<String> shown = new ArrayList<>();
        texts(page.findViewById(R.id.layout), shown);
        assertTrue(shown.toString(), shown.contains("Kept"));
        // "After" follows the unknown "hologram" item and is missing, while "Kept" follows the bad
        // JSON and is shown: bad JSON skips only its own item, but an unknown type stops the
        // rendering there.
        assertTrue(shown.toString(), !shown.contains("After"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.update).getVisibility());
        // With the update prompt shown, the scroll view holding the components is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.scrollview).getVisibility());

        // the next page shows again, without the previous page's components
        page.updateViews(new Course.PageItem[] {item("title", "{\"main_title\":\"Next\",\"second_title\":\"\"}")});
        shown.clear();
        texts(page.findViewById(R.id.layout), shown);
        // Exactly "[Next]" means the earlier components were removed and not appended to.
        assertEquals("[Next]", shown.toString());
        assertEquals(View.GONE, page.findViewById(R.id.update).getVisibility());

        // a title needs both keys; a text block needs its fragments
        assertNull(CompoentViewUtils.getTitleView(activity, new JSONObject()));
        assertNull(CompoentViewUtils.getTextView(activity, new JSONObject()));
    }

    @Test
    public void aGifCutOffMidwayIsNotKeptAsTheCachedCopy() throws Exception {
        // 8192 bytes starting with the GIF89a signature, sent in 1024-byte chunks; the socket
        // policy drops the connection partway through the body.
        byte[] gif = new byte[8192];
        System.arraycopy("GIF89a".getBytes(), 0, gif, 0, 6);
        MockWebServer images = new MockWebServer();
        // the connection drops halfway through the image
        images.enqueue(new MockResponse().setHeader("Content-Type", "image/gif").setChunkedBody(new Buffer().write(gif), 1024)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        String url = images.url("/moving.gif").toString();
        ActivityController<BigImageActivity> large = Robolectric.buildActivity(BigImageActivity.class, new Intent().putExtra("url", url)).setup();
        // The viewer finishes after the failed load; the test waits for that before checking the
        // cache.
        PunchActivityTest.until(() -> large.get().isFinishing());
        images.shutdown();
        assertTrue(large.get().isFinishing());
        // the next opening of the image would read this file as the whole image
        File cache = new File(new File(CompoentsConfig.getContext().getFilesDir(), "cache/" + Math.abs(url.hashCode()) % 20), Util.getMD5(url));
        assertFalse(cache.exists());
    }

    /**
     * The options mix objects with a plain string, and all three still count. Per the assertions
     * below, choosing index 1 ("apple") is graded right and posts answer=2, while choosing index 2
     * posts answer=4.
     */
    private static final String QUESTION = "{\"id\":7,\"question\":\"Which is red?\","
            + "\"options\":[{\"text\":\"sky\"},\"apple\",{\"text\":\"grass\"}],\"correct_answer\":[1],\"correctAnswer\":2,"
            + "\"tip\":[\"look\"],\"correct_feedback\":[],\"error_feedback\":[]}";

    /**
     * The 42 passed here is posted as courseId. The help button is pressed between choosing and
     * committing, and it must open HelpDialogActivity.
     */
    private ChoiceCompoentView answer(Activity activity, Course course, int option) throws Exception {
        ChoiceCompoentView choice = CompoentViewUtils.getChoiceView(activity, new JSONObject(QUESTION), 0, 42, course);
        assertNotNull(choice);
        ViewGroup options = choice.findViewById(R.id.choice_layout);
        assertEquals(3, options.getChildCount());
        options.getChildAt(option).performClick();
        // before grading 求助 opens the hint; 提交 hands the choice in and shows the result
        choice.findViewById(R.id.help).performClick();
        assertEquals(HelpDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        choice.findViewById(R.id.commit).performClick();
        return choice;
    }

    @Test
    public void rightAndWrongAnswersAreShownAndPostedToTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int before = server.received().size();
        Course course = new Course();
        // The course has a LearnStatus so the right answer can be stored with it; the wrong answer
        // is given with a null course and is still posted.
        course.setLearnStatus(new Course.LearnStatus());

        ChoiceCompoentView right = answer(activity, course, 1);
        assertEquals(activity.getString(R.string.right_answer), ((Button) right.findViewById(R.id.commit)).getText().toString());
        ChoiceCompoentView wrong = answer(activity, null, 2);
        assertEquals(activity.getString(R.string.wrong_answer), ((Button) wrong.findViewById(R.id.commit)).getText().toString());

        List<ApiServer.Received> posted = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, rebuilding the list each pass from requests made after the
        // mark, until both answer posts arrive. Because the posts may arrive in either order,
        // their bodies are joined before checking.
        while (posted.size() < 2 && System.currentTimeMillis() < end) {
            posted.clear();
            for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
                if (request.path.equals("/api/question/answer")) {
                    posted.add(request);
                }
            }
            Thread.sleep(50);
        }
        assertEquals(2, posted.size());
        String bodies = posted.get(0).body + " " + posted.get(1).body;
        assertTrue(bodies, bodies.contains("answer=2") && bodies.contains("isRight=true"));
        assertTrue(bodies, bodies.contains("answer=4") && bodies.contains("isRight=false"));
        // Only the first post is checked for the question and course ids.
        assertTrue(bodies, posted.get(0).body.contains("questionId=7") && posted.get(0).body.contains("courseId=42"));

        // the answer is kept with the course, and a page shown again opens already answered
        assertEquals(2, course.getLearnStatus().getAnswer("7").answer);
        ChoiceCompoentView again = CompoentViewUtils.getChoiceView(activity, new JSONObject(QUESTION), 0, 42, course);
        // A view rebuilt with the same course shows the right-answer label without any click.
        assertEquals(activity.getString(R.string.right_answer), ((Button) again.findViewById(R.id.commit)).getText().toString());
    }

    @Test
    public void handingInNothingLeavesTheQuestionOpen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChoiceCompoentView choice = CompoentViewUtils.getChoiceView(activity, new JSONObject(QUESTION), 0, 42, null);
        ViewGroup options = choice.findViewById(R.id.choice_layout);
        options.getChildAt(0).performClick();
        // Clicking option 0 a second time leaves nothing chosen, so committing keeps the commit
        // label and the question stays open.
        options.getChildAt(0).performClick();
        choice.findViewById(R.id.commit).performClick();
        Button commit = choice.findViewById(R.id.commit);
        assertEquals(activity.getString(R.string.l12_compoent_choice_view_commit), commit.getText().toString());
    }
}
