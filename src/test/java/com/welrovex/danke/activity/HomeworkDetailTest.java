/*
 * Opens the detail of homework 5, the class answers list it leads to, and the spoken reviews of a
 * question, all read from one folder of server documents set once for the class. Each screen is
 * built right after Served.services(). It is then polled with until(), which idles the main looper
 * between sleeps, because lists and pager fill only once the server's answers are handled.
 * Requests are checked by path and query past a baseline taken before each screen opens.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.CourseCreationTest.sent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welrovex.danke.Served;
import com.welrovex.danke.R;
import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** A homework with its answer versions, the other students' answers (liked), and spoken reviews. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkDetailTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/homework/documents"));
        System.setProperty("danke.api.base", server.base());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 seconds; on time-out
     * it returns quietly and the following assertions fail instead.
     */
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) throws Exception {
        // Services are bound again before each screen is built, so it talks to the served base.
        Served.services();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void homeworkOpensOnTheLatestVersionAndLeadsToTheClassAnswersWhereOneIsLiked() throws Exception {
        int before = server.received().size();
        Activity detail = open(ClassworkDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ClassworkDetailActivity.class).putExtra("classworkId", 5L));
        ViewPager pages = detail.findViewById(R.id.acd_vp);
        until(() -> pages.getAdapter() != null);
        // The intent's classworkId of 5 is sent to the server as homeworkId.
        assertEquals("homeworkId=5", sent(server, before, "/homework", 1).get(0).query);
        assertEquals(3, pages.getAdapter().getCount());
        // Three pages with the last titled for version 2, and the pager opens on index 2, the last
        // page.
        assertEquals("第2版作答", pages.getAdapter().getPageTitle(2).toString());
        assertEquals(2, pages.getCurrentItem());
        assertEquals("Due Fri.", text(detail.getWindow().getDecorView(), R.id.acd_tv_tip));
        assertEquals("99+", text(detail.getWindow().getDecorView(), R.id.acd_tv_answer_count));
        // the latest version is saved: it is edited in place
        TextView action = detail.findViewById(R.id.acd_tv_btn);
        assertEquals("修改第2版作答", action.getText().toString());
        action.performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(EditPageActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen receives the latest version's answer id, 41.
        assertEquals(41L, edit.getLongExtra("answerId", -1));

        detail.findViewById(R.id.acd_fl_answer).performClick();
        Intent answersIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(ClassworkAnswersActivity.class.getName(), answersIntent.getComponent().getClassName());
        // A fresh baseline, so the answers list's request is told apart from the detail's.
        before = server.received().size();
        Activity answers = open(ClassworkAnswersActivity.class, answersIntent);
        ListView list = answers.findViewById(R.id.listview);
        // Waits for a row beyond the footer views, since footers count in getCount() before any
        // data arrives.
        until(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        // The first page is asked for, ten rows at a time.
        assertEquals("homeworkId=5&pageNo=1&pageSize=10", sent(server, before, "/homework/answer/list", 1).get(0).query);
        assertEquals("学员作答 2", text(answers.getWindow().getDecorView(), R.id.title_text));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lily", text(row, R.id.cai_tv_name));
        assertEquals("7赞", text(row, R.id.cai_tv_like_count));

        before = server.received().size();
        // Liking posts the row's answer id, then the count moves from 7 to 8; the row view is
        // rebuilt from the adapter each time to see the new text.
        row.findViewById(R.id.cai_iv_like).performClick();
        List<ApiServer.Received> liked = sent(server, before, "/homework/answer/like", 1);
        assertEquals(JSON.parseObject("{\"answerId\":40}"), JSON.parseObject(liked.get(0).body));
        until(() -> "8赞".equals(text(list.getAdapter().getView(0, null, list), R.id.cai_tv_like_count)));
        assertEquals("8赞", text(list.getAdapter().getView(0, null, list), R.id.cai_tv_like_count));
    }

    @Test
    public void spokenReviewsShowScoreLengthAndReplyAndBackReturnsToTheCourse() throws Exception {
        int before = server.received().size();
        // questionId is the one sent to the server below; the remaining extras are what the back
        // press at the end is judged against.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentReviewActivity.class)
                .putExtra("questionId", 6L).putExtra("pushType", 1).putExtra("albumId", 3L).putExtra("index", 2)
                .putExtra("eventType", "COURSE_HOMEWORK");
        Activity reviews = open(StudentReviewActivity.class, intent);
        ListView list = reviews.findViewById(R.id.listview);
        until(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        assertEquals("questionId=6&pageNo=1&pageSize=10", sent(server, before, "/courses/answer/others", 1).get(0).query);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tom", text(row, R.id.stri_tv_teacher_name));
        assertEquals("Say hi", text(row, R.id.stri_tv_content));
        // The voice length is shown as minutes then seconds: 1'15'' is 75 seconds.
        assertEquals("1'15''", text(row, R.id.stri_tv_voice_duration));
        assertEquals("得分：90分", text(row, R.id.stri_tv_score));
        assertEquals("Good", text(row, R.id.stri_tv_replay));

        // opened from a push: back goes to the course's study screen
        reviews.onBackPressed();
        assertEquals(StudyActivity.class.getName(), shadowOf(reviews).getNextStartedActivity().getComponent().getClassName());
    }
}
