/*
 * Tests three screens that host the same editor web page: lesson content, homework answer and
 * course introduction. The test WebView runs no script, so report() feeds the page's edit-* URLs
 * straight to the screen's WebViewClient and then idles the main looper. lastScript() and
 * awaitScript() read back the javascript: URLs the screen evaluated on the page. Each test opens
 * its screen with open(), which asserts exactly one request for the starting content. It then
 * signals edit-ready, waits for the paste, plays content reports, taps save or submit, and checks
 * the posted JSON bodies and how the screen ends.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.CourseCreationTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welrovex.danke.Served;
import com.welrovex.danke.R;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;

/**
 * The editor page (assets/index.html) reports through edit-* navigations; the screens that host it
 * take those reports and post what was written. The WebView here runs no JavaScript, so the test
 * plays the page's part.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorPagesTest {

    /**
     * Shared by all tests; its base address is published as the danke.api.base system property in
     * serve().
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = ApiServer.shared().serve(new File("src/test/resources/course/documents"));
        System.setProperty("danke.api.base", server.base());
    }

    private static WebView page(Activity screen) {
        return screen.findViewById(R.id.wb_edit);
    }

    /** The page navigates to a report URL; true when the screen took it. */
    @SuppressWarnings("deprecation")
    private static boolean report(Activity screen, String url) {
        // shouldOverrideUrlLoading returns true when the screen handles the URL itself rather than
        // letting the WebView load it.
        boolean taken = shadowOf(page(screen)).getWebViewClient().shouldOverrideUrlLoading(page(screen), url);
        // Idling runs what the screen posted to the main thread in response, so callers can check
        // views at once.
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    private static boolean content(Activity screen, String html, String text, String source) throws Exception {
        // Builds what the page would report; source tells a user's edit ('user') from the page's
        // own paste of the server's copy ('api').
        JSONObject json = new JSONObject().put("html", html).put("text", text).put("source", source);
        return report(screen, "edit-content://" + URLEncoder.encode(json.toString(), "UTF-8"));
    }

    private static String lastScript(Activity screen) {
        return shadowOf(page(screen)).getLastEvaluatedJavascript();
    }

    /** Lets the screen's poll for the page run until it has sent a script starting so. */
    private static void awaitScript(Activity screen, String start) throws InterruptedException {
        // Up to 200 rounds of 300 ms looper time plus a 50 ms real sleep, about 10 s of wall time,
        // so answers arriving from other threads can land.
        for (int i = 0; i < 200 && (lastScript(screen) == null || !lastScript(screen).startsWith(start)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
        // The failure message is the last script seen, which shows what the screen sent instead.
        assertTrue(lastScript(screen), lastScript(screen) != null && lastScript(screen).startsWith(start));
    }

    private static Activity open(Class<? extends Activity> type, Intent intent, String loadPath) throws Exception {
        Served.services();
        int before = server.received().size();
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Exactly one request to loadPath after opening means the screen fetched its content once.
        assertEquals(1, sent(server, before, loadPath, 1).size());
        return screen;
    }

    @Test
    public void lessonPageTakesThePageReportsAndSavesWhatTheUserWrote() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCoursePageActivity.class)
                .putExtra("courseId", 12L).putExtra("courseTitle", "Red");
        Activity screen = open(EditCoursePageActivity.class, intent, "/open3rd/develop/courses/content");
        assertEquals("file:///android_asset/index.html", shadowOf(page(screen)).getLastLoadedUrl());
        // until the page says it is ready, nothing is sent to it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(lastScript(screen));

        // once ready, the page is enabled; the server's copy may follow in the same pass
        assertTrue(report(screen, "edit-ready://"));
        // The enable call or the paste can be last here, depending on whether the server's answer
        // has arrived yet.
        assertTrue(lastScript(screen), lastScript(screen).matches("javascript:(editorEnable\\(true\\)|pasteHTML\\(.*)"));
        // the server's copy is pasted, quoted for a JavaScript string
        awaitScript(screen, "javascript:pasteHTML(");
        // The server's <p>it's old</p> comes back inside single quotes with its apostrophe escaped
        // as \'.
        assertEquals("javascript:pasteHTML('<p>it\\'s old</p>')", lastScript(screen));

        // A selection report shows the selection bar, and a state report with italic true marks
        // the italic button selected.
        assertTrue(report(screen, "edit-selection://selected"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selected_bar).getVisibility());
        assertTrue(report(screen, "edit-state://" + URLEncoder.encode("{\"italic\":true}", "UTF-8")));
        assertTrue(screen.findViewById(R.id.tem_italic).isSelected());
        // A URL that is not an edit-* report is left to the WebView, so the screen returns false.
        assertFalse(report(screen, "https://elsewhere.example/"));

        TextView save = screen.findViewById(R.id.tv_save);
        View submit = screen.findViewById(R.id.tv_submit);
        // blank text with no picture counts as empty; a picture alone does not
        content(screen, "<p> </p>", " ", "user");
        assertFalse(submit.isEnabled());
        // a change that the page made itself to the server's copy is no edit
        assertTrue(content(screen, "<p>pasted</p>", "pasted", "api"));
        assertFalse(submit.isEnabled());
        content(screen, "<p><img src=\"a.png\"></p>", "", "user");
        assertTrue(submit.isEnabled());
        // A user edit followed by an api paste: the paste does not replace the user's text, so the
        // post below carries <p>new</p>.
        content(screen, "<p>new</p>", "new", "user");
        content(screen, "<p>pasted</p>", "pasted", "api");
        assertEquals("保存内容", save.getText().toString());

        int before = server.received().size();
        save.performClick();
        List<ApiServer.Received> posted = sent(server, before, "/open3rd/develop/courses/edit", 1);
        assertEquals(1, posted.size());
        // Both sides are parsed as JSON so key order and spacing do not matter.
        assertEquals(JSON.parseObject("{\"courseId\":12,\"content\":\"<p>new</p>\"}"), JSON.parseObject(posted.get(0).body));
        // Polls with real sleeps and looper idles, up to 200 rounds, until the label changes to
        // 已保存.
        for (int i = 0; i < 200 && !"已保存".contentEquals(save.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("已保存", save.getText().toString());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeworkAnswerIsSavedThenSubmittedUnderTheIdTheSaveReturned() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPageActivity.class)
                .putExtra("homeworkId", 5L).putExtra("answerId", -1L);
        Activity screen = open(EditPageActivity.class, intent, "/homework/answer");
        report(screen, "edit-ready://");
        // The screen also sets the page title from the loaded answer before the content reports
        // start.
        awaitScript(screen, "javascript:setPageTitle('第2版作答内容')");
        content(screen, "<p>mine</p>", "mine", "user");

        int before = server.received().size();
        // One submit tap sends the save first and then the submit.
        screen.findViewById(R.id.tv_submit).performClick();
        List<ApiServer.Received> saved = sent(server, before, "/homework/answer/save", 1);
        assertEquals(JSON.parseObject("{\"homeworkId\":5,\"content\":\"<p>mine</p>\"}"), JSON.parseObject(saved.get(0).body));
        List<ApiServer.Received> submitted = sent(server, before, "/homework/answer/submit", 1);
        assertEquals(1, submitted.size());
        assertEquals(JSON.parseObject("{\"answerId\":88}"), JSON.parseObject(submitted.get(0).body));
        // Finishing the screen is how a successful submit shows, together with the toast checked
        // below.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void courseIntroductionIsSavedUnderTheAlbum() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditAlbumDetailContentActivity.class)
                .putExtra("albumId", 31L);
        Activity screen = open(EditAlbumDetailContentActivity.class, intent, "/open3rd/develop/detail/content");
        report(screen, "edit-ready://");
        // quoted as a JSON string here
        awaitScript(screen, "javascript:pasteHTML(\"<p>About<\\/p>\")");
        content(screen, "<p>About us</p>", "About us", "user");

        int before = server.received().size();
        screen.findViewById(R.id.tv_save).performClick();
        List<ApiServer.Received> posted = sent(server, before, "/open3rd/develop/detail/edit", 1);
        assertEquals(1, posted.size());
        // The introduction posts under id and detail, not courseId and content as the lesson
        // editor does.
        assertEquals(JSON.parseObject("{\"id\":31,\"detail\":\"<p>About us</p>\"}"), JSON.parseObject(posted.get(0).body));
        // Success shows as the result code becoming RESULT_OK, polled the same way as the other
        // screens.
        for (int i = 0; i < 200 && shadowOf(screen).getResultCode() != Activity.RESULT_OK; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
