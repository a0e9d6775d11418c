/*
 * Walks the course authoring screens against a stub server loaded straight from the course
 * documents, with the danke.api.base property pointed at it. The first test creates a text course
 * and follows the started intent into the editor. It then reorders and deletes lessons, checking
 * each request body. The second test opens the publish screen and checks the schedule it shows and
 * the body it posts. sent is the shared polling helper: it counts matching requests while idling
 * the main looper, because replies are handled on other threads and their UI effects only run when
 * the looper is idled.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A course created from its type and name, its lessons reordered and one deleted, then published. */
@RunWith(RobolectricTestRunner.class)
public class CourseCreationTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/course/documents"));
        // Set before any activity is built, so the requests the screens make go to this server's
        // base address.
        System.setProperty("danke.api.base", server.base());
    }

    /** The requests to this path since before, once there are at least count of them. */
    static List<ApiServer.Received> sent(ApiServer server, int before, String path, int count) throws InterruptedException {
        List<ApiServer.Received> found = new ArrayList<>();
        // Polls for up to 10 s; found is rebuilt on every pass, so no request is counted twice.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            found.clear();
            for (ApiServer.Received request : server.received().stream().skip(before).toArray(ApiServer.Received[]::new)) {
                // Only the path is compared; the caller checks the query, method and body.
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
            // Stops once count requests match; if the deadline passes first, the shorter list is
            // returned and the caller's size assertion fails.
            if (found.size() >= count) {
                break;
            }
            // Idling the main looper on each pass lets posted callbacks run, and those may be what
            // send the next request.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle lets the main thread handle callbacks posted while the final matching
        // request was being served.
        shadowOf(Looper.getMainLooper()).idle();
        return found;
    }

    @Test
    public void aCreatedCourseOpensInTheEditorWhereLessonsAreReorderedAndDeleted() throws Exception {
        Served.services();
        int before = server.received().size();
        Activity create = Robolectric.buildActivity(CreateCourseActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.acc_et_name)).setText("  Colours ");
        // no type yet: nothing is sent
        create.findViewById(R.id.acc_tv_create).performClick();
        // acc_tv_text picks the type; since exactly one POST is expected, the earlier create click
        // with no type is shown to send nothing.
        create.findViewById(R.id.acc_tv_text).performClick();
        create.findViewById(R.id.acc_tv_create).performClick();
        List<ApiServer.Received> posted = sent(server, before, "/open3rd/develop", 1);
        assertEquals(1, posted.size());
        assertEquals("POST", posted.get(0).method);
        // Bodies are compared as parsed JSON, so key order does not matter; the title must arrive
        // trimmed from the padded "  Colours " typed above.
        assertEquals(JSON.parseObject("{\"title\":\"Colours\",\"type\":\"TEXT\"}"), JSON.parseObject(posted.get(0).body));
        Intent editor = shadowOf(create).getNextStartedActivity();
        // The editor starts only after the reply is handled, so the next started activity is
        // polled for up to 200 × 50 ms, with the looper idled between tries.
        for (int i = 0; i < 200 && editor == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            editor = shadowOf(create).getNextStartedActivity();
        }
        assertEquals(EditCourseActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(create.isFinishing());

        // The editor is built from the very intent the create screen started, so it receives
        // exactly the extras the create screen put on it.
        Activity edit = Robolectric.buildActivity(EditCourseActivity.class, editor).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Colours", ((TextView) edit.findViewById(R.id.aec_et_name)).getText().toString());
        assertEquals("添加一节图文课", ((TextView) edit.findViewById(R.id.aec_tv_add)).getText().toString());
        RecyclerView lessons = edit.findViewById(R.id.aec_recycler_courses);
        assertEquals(3, lessons.getAdapter().getItemCount());

        // sorting: the first lesson dragged below the second, then the order is sent on "done"
        before = server.received().size();
        TextView sort = edit.findViewById(R.id.aec_tv_sort);
        // The first click on aec_tv_sort enters sorting; onItemSwapped is then called directly in
        // place of a drag, and the second click sends the order.
        sort.performClick();
        ((EditCourseActivity) edit).onItemSwapped(0, 1);
        sort.performClick();
        posted = sent(server, before, "/open3rd/develop/reorder", 1);
        assertEquals(1, posted.size());
        // The lesson ids are expected in their swapped order, with the course id 31 alongside.
        assertEquals(JSON.parseObject("{\"courseIds\":[7,12,30],\"id\":31}"), JSON.parseObject(posted.get(0).body));

        // deleting the lesson now second ("Red") after confirming, then the course is reloaded
        lessons.measure(0, 0);
        // A manual measure and layout gives the RecyclerView its children, so getChildAt(1) is the
        // second lesson's row.
        lessons.layout(0, 0, 480, 2000);
        before = server.received().size();
        // The more button opens a menu dialog and its delete opens a confirm dialog; only the sure
        // button sends the request, so getLatestDialog is read after each step.
        lessons.getChildAt(1).findViewById(R.id.iacr_iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dcm_bt_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.sure).performClick();
        posted = sent(server, before, "/open3rd/develop/courses/delete", 1);
        assertEquals(1, posted.size());
        assertEquals(JSON.parseObject("{\"courseId\":12}"), JSON.parseObject(posted.get(0).body));
        // Uses the same before index: the reload GET to the course path is found among the
        // requests after the delete, with id=31 as its query.
        List<ApiServer.Received> reload = sent(server, before, "/open3rd/develop", 1);
        assertEquals("id=31", reload.get(0).query);
    }

    @Test
    public void publishingShowsTheServersScheduleAndPostsIt() throws Exception {
        Served.services();
        int before = server.received().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishAlbumActivity.class)
                .putExtra("albumId", 31L).putExtra("courseCount", 3).putExtra("startDate", 0L);
        Activity publish = Robolectric.buildActivity(PublishAlbumActivity.class, intent).setup().get();
        // Opening the screen requests the publish path with id=31 before anything is clicked.
        assertEquals("id=31", sent(server, before, "/open3rd/develop/publish", 1).get(0).query);
        TextView period = publish.findViewById(R.id.apa_tv_peroid);
        // Waits up to 200 × 50 ms while the label still starts with 每天, so the assertion reads it
        // after it changes.
        for (int i = 0; i < 200 && period.getText().toString().startsWith("每天"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("每周一、三、五0点更新", period.getText().toString());
        assertEquals("2节", ((TextView) publish.findViewById(R.id.apa_tv_count)).getText().toString());
        assertEquals("2024-03-05", ((TextView) publish.findViewById(R.id.apa_tv_date)).getText().toString());

        before = server.received().size();
        publish.findViewById(R.id.apa_tv_publish).performClick();
        List<ApiServer.Received> posted = sent(server, before, "/open3rd/develop/publish", 1);
        assertEquals("POST", posted.get(0).method);
        // periodCount 2 matches the 2节 shown above; the body is compared as parsed JSON, so key
        // order does not matter.
        assertEquals(JSON.parseObject("{\"id\":31,\"startDate\":1709640000000,\"periodCount\":2,\"period\":[0,2,4]}"),
                JSON.parseObject(posted.get(0).body));
        Intent poster = null;
        // Success is seen only through its effects: the poster screen started, RESULT_OK set and
        // the publish screen finishing.
        for (int i = 0; i < 200 && poster == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            poster = shadowOf(publish).getNextStartedActivity();
        }
        assertEquals(CoursePosterActivity.class.getName(), poster.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        assertTrue(publish.isFinishing());
    }
}
