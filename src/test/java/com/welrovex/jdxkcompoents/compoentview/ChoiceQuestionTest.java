package com.welrovex.jdxkcompoents.compoentview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.welrovex.jdxkcompoents.CompoentsConfig;
import com.welrovex.jdxkcompoents.R;
import com.welrovex.jdxkcompoents.activity.FeedDialogActivity;
import com.welrovex.jdxkcompoents.activity.HelpDialogActivity;
import com.welrovex.jdxkcompoents.bean.Course;
import com.welrovex.jdxkcompoents.utils.CompoentViewUtils;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/** The choice question: 求助 opens the hint, 提交 grades, shows and posts the answer. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceQuestionTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/components/documents"));
        CompoentsConfig.REQUEST_URL = server.base();
        System.setProperty("danke.api.base", server.base());
    }

    // option 1 is right: the answer is its bit, 2
    private static final String CHOICE = "{\"id\":21,\"question\":\"2 + 2 =\",\"options\":[\"3\",\"4\",\"5\"],"
            + "\"correct_answer\":[1],\"correctAnswer\":2,\"tip\":[{\"text\":\"count on\"}],"
            + "\"correct_feedback\":[],\"error_feedback\":[{\"text\":\"try again\"}]}";

    private ChoiceCompoentView choose(Activity activity, Course course, int option) throws Exception {
        ChoiceCompoentView choice = CompoentViewUtils.getChoiceView(activity, new JSONObject(CHOICE), 0, 42, course);
        assertNotNull(choice);
        activity.setContentView(choice);
        ((ViewGroup) choice.findViewById(R.id.choice_layout)).getChildAt(option).performClick();
        return choice;
    }

    private List<String> posted(int before, int count) throws InterruptedException {
        List<String> bodies = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (bodies.size() < count && System.currentTimeMillis() < end) {
            bodies.clear();
            for (ApiServer.Received request : server.received().subList(before, server.received().size())) {
                if (request.path.equals("/api/question/answer")) {
                    bodies.add(URLDecoder.decode(request.body));
                }
            }
            Thread.sleep(50);
        }
        return bodies;
    }

    @Test
    public void helpOpensTheHintAndCommitGradesShowsAndPosts() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Course course = new Course();
        course.setLearnStatus(new Course.LearnStatus());
        int before = server.received().size();

        ChoiceCompoentView right = choose(activity, course, 1);
        right.findViewById(R.id.help).performClick();
        Intent hint = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpDialogActivity.class.getName(), hint.getComponent().getClassName());
        assertTrue(hint.getStringExtra("array"), hint.getStringExtra("array").contains("count on"));

        Button commit = right.findViewById(R.id.commit);
        commit.performClick();
        assertEquals(activity.getString(R.string.right_answer), commit.getText().toString());
        assertTrue(course.getLearnStatus().getAnswer("21").isRight);

        ChoiceCompoentView wrong = choose(activity, null, 2);
        Button wrongCommit = wrong.findViewById(R.id.commit);
        wrongCommit.performClick();
        assertEquals(activity.getString(R.string.wrong_answer), wrongCommit.getText().toString());
        // a wrong answer opens its feedback, and 查看提示 opens it again
        Intent feedback = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FeedDialogActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("wrong", feedback.getStringExtra("mode"));
        Button tips = wrong.findViewById(R.id.help);
        assertEquals(activity.getString(R.string.tips), tips.getText().toString());
        tips.performClick();
        assertEquals("wrong", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("mode"));

        List<String> bodies = posted(before, 2);
        assertEquals(bodies.toString(), 2, bodies.size());
        // the two posts go out on two of the queue's threads and may arrive in either order
        String all = bodies.toString();
        assertTrue(all, all.contains("answer=2") && all.contains("isRight=true"));
        assertTrue(all, all.contains("answer=4") && all.contains("isRight=false"));
        assertTrue(all, all.contains("questionId=21") && all.contains("type=1"));
    }
}
