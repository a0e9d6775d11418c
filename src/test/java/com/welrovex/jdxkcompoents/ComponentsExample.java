/*
 * Everything runs on the Robolectric main looper with the Choreographer paused, so the clock and
 * frames advance only when run() steps them. All three views share one vertical LinearLayout as
 * the page and one Course with id 7. The choice is answered with its correct option, the blank
 * with a wrong word, and the question group is left to time out. Each verdict is read back from
 * the views and printed before the server's request log.
 */
package com.welrovex.jdxkcompoents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrovex.jdxkcompoents.bean.CheckpointPage;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.compoentview.BlankQuestionCompoentView;
import com.welrovex.jdxkcompoents.compoentview.ChoiceCompoentView;
import com.welrovex.jdxkcompoents.compoentview.QuestionGroupCompoentView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The course-components library's example (see the README): a caller that puts a choice question,
 * a typed-blank question and a question group into an activity through the library's public
 * calls, answers each, and prints the verdicts shown, then what was posted to the API server
 * stand-in, which answers from the folder that -Dexample.documents names (example/documents when
 * none is given).
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsExample {

    /**
     * Lowered to warnings so the server's per-request log lines do not mix with the printed
     * example.
     */
    private static final Logger SERVER_LOG = Logger.getLogger("okhttp3.mockwebserver.MockWebServer");
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        SERVER_LOG.setLevel(Level.WARNING);
        server = ApiServer.shared().serve(new File(System.getProperty("example.documents", "example/documents")));
        // Set before any app class builds its URLs, because danke.api.base is read only once per
        // process.
        System.setProperty("danke.api.base", server.base());
    }

    /**
     * correct_answer uses index 1 and correctAnswer uses 2, and both point at "apple" when counted
     * from 0 and from 1 respectively. The tip and feedback arrays are empty.
     */
    private static final String CHOICE = "{\"id\":1,\"question\":\"Which is a fruit?\",\"options\":[{\"text\":\"stone\"},{\"text\":\"apple\"}],"
            + "\"correct_answer\":[1],\"correctAnswer\":2,\"tip\":[],\"correct_feedback\":[],\"error_feedback\":[]}";
    /**
     * A single blank whose answer is "blue"; the example types "green", so this answer is marked
     * wrong.
     */
    private static final String BLANKS = "{\"id\":2,\"answers\":[\"blue\"],\"tip\":[],\"correct_feedback\":[],"
            + "\"error_feedback\":[],\"shape\":\"single\"}";

    /** The caller's input view for a blank: it types into the blank it was opened for. */
    private static final class Keyboard implements InputBlandListener {
        /**
         * Holds the listener for the blank that was tapped last; it stays null until a blank is
         * tapped.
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

    /** Lets the clock and frames run for a while (the group's card stack lays out on each frame). */
    private static void run(long millis) throws InterruptedException {
        // Steps in 20 ms slices (run(300) takes 15). The 2 ms real sleep gives other threads, such
        // as the request queue's, time to run between slices.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
    }

    @Test
    public void example() throws Exception {
        // While paused, frames come only as the looper clock is moved forward by run().
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Course course = new Course();
        course.id = 7;
        course.setLearnStatus(new Course.LearnStatus());
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(page);

        ChoiceCompoentView choice = CompoentViewUtils.getChoiceView(activity, new JSONObject(CHOICE), 0, course.id, course);
        page.addView(choice);
        ((ViewGroup) choice.findViewById(R.id.choice_layout)).getChildAt(1).performClick();
        TextView choiceCommit = choice.findViewById(R.id.commit);
        // Committing puts the verdict in the button's text, which the next line prints.
        choiceCommit.performClick();
        System.out.println("== choice question, \"apple\": " + choiceCommit.getText());

        Keyboard keyboard = new Keyboard();
        BlankQuestionCompoentView blanks = CompoentViewUtils.getBlankCompoentView(activity, new JSONObject(BLANKS), 0, course.id, keyboard, course);
        page.addView(blanks);
        ((ViewGroup) blanks.findViewById(R.id.choice_layout)).getChildAt(0).findViewById(R.id.blank_item_content).performClick();
        keyboard.open.onInputChange("green");
        TextView blankCommit = blanks.findViewById(R.id.commit);
        blankCommit.performClick();
        // 300 ms of clock (15 slices) run before the blank's verdict is read.
        run(300);
        System.out.println("== typed blank, \"green\": " + blankCommit.getText());

        CheckpointPage[] cards = new CheckpointPage[2];
        // Two cards with ids 1 and 2, each with a duration of 1 and one text item, so both time
        // out quickly when left unanswered.
        for (int i = 0; i < cards.length; i++) {
            cards[i] = new CheckpointPage();
            cards[i].id = i + 1;
            cards[i].duration = 1;
            Course.PageItem item = new Course.PageItem();
            item.type = "text";
            item.content = "{\"data\":[{\"fragments\":[{\"text\":\"Card " + (i + 1) + "\"}]}]}";
            cards[i].items = new Course.PageItem[] {item};
        }
        QuestionGroupCompoentView group = new QuestionGroupCompoentView(activity, "Two timed cards", false, cards, course, 3, 0,
                new JSONArray("[{\"fragments\":[{\"text\":\"Each card gives you a second.\"}]}]"));
        page.addView(group);
        // The start button is found by its exact label; if no view has that text, find returns
        // null and the click throws.
        find(group, "开始答题").performClick();
        // The result report opens as a popup and is taken as the latest popup the application has
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View report = popup.getContentView();
        TextView accuracy = report.findViewById(R.id.text_accuracy);
        // Polls up to 100 times for 100 ms each, about 10 s of clock, until the accuracy text has
        // been filled in.
        for (int i = 0; i < 100 && accuracy.getText().length() == 0; i++) {
            run(100);
        }
        System.out.println("== question group, both cards timed out: accuracy " + accuracy.getText() + "%, rank "
                + ((TextView) report.findViewById(R.id.text_rank)).getText() + ", "
                + ((TextView) report.findViewById(R.id.text_time_cost)).getText());
        report.findViewById(R.id.image_close).performClick();

        // the answers go out on the request queue's threads
        for (int i = 0; i < 100 && server.received().size() < 3; i++) {
            // Waits up to 100 times for 50 ms in real time for at least three requests; if fewer
            // arrive, the example prints whatever came in.
            Thread.sleep(50);
        }
        System.out.println("== posted to the API server stand-in (" + server.base() + "):");
        for (ApiServer.Received request : server.received()) {
            // Bodies are URL-decoded as UTF-8 so their fields print readably.
            System.out.println("   " + request.method + " " + request.path + " " + URLDecoder.decode(request.body, "UTF-8"));
        }
    }

    /**
     * Depth-first search that returns the first TextView whose text exactly equals the given
     * string, or null when none matches. contentEquals compares against the CharSequence without
     * converting it first.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
