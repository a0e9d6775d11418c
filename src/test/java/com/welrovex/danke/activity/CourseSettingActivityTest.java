/*
 * Opens an album's settings screen signed in, as the course editor does, with a never-configured
 * course passed in the data extra. It switches the stub server between the passed and unverified
 * documents to vary the real-name answer. open waits for the real-name request and settles before
 * returning the activity, so visibility checks see the outcome. The paid test fills the form and
 * checks that incomplete or cleared input sends nothing. It also feeds back a cover editor result
 * and inspects the saved config body. The free test checks that charging does nothing, and page is
 * a field so close can tear the activity down.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.net.data.CreateCourseData;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * An album's settings: once the real name has passed, the album is made paid with a price and a
 * contact (refused without one) and saved with the cover the cover editor returned (a cover made
 * here would go to the storage stand-in, as UploadsTest's do); without a passed real name it stays
 * free.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseSettingActivityTest {

    private static ApiServer server;
    private ActivityController<CourseSettingActivity> page;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/coursesetting/passed");
    }

    @After
    public void close() throws Exception {
        // Settling before destroy lets requests still in flight finish while the page is alive.
        Served.settle(server);
        page.pause().stop().destroy();
        Served.signOut();
    }

    /** Opens the settings of a never configured album as the course editor does, once the real name is read. */
    private CourseSettingActivity open(String documents) throws Exception {
        Served.signIn();
        Served.services();
        // Serving coursesetting/<documents> replaces what the class-level serve loaded, so each
        // test picks its own real-name answer.
        server.serve(new File("src/test/resources/coursesetting/" + documents));
        // Only the id, title and one preset icon are filled in, as for an album that has never
        // been configured.
        CreateCourseData.CreateCourseResponse course = new CreateCourseData.CreateCourseResponse();
        course.id = 9L;
        course.title = "My album";
        course.presetIconUrls = new String[] {"http://127.0.0.1:9/bg.png"};
        // Counted before building, so the real-name request the screen sends on start is found by
        // sent.
        int from = server.received().size();
        page = Robolectric.buildActivity(CourseSettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CourseSettingActivity.class).putExtra("data", course)).setup();
        PunchActivityTest.sent(server, from, "/open3rd/withdraw/realname");
        Served.settle(server);
        return page.get();
    }

    /**
     * Text is set on the EditText itself, so the screen's own text handling applies, as the price
     * check below relies on.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aPaidAlbumNeedsAContactAndIsSavedWithItsPriceInCents() throws Exception {
        CourseSettingActivity settings = open("passed");
        assertEquals(View.GONE, settings.findViewById(R.id.acs_tv_auth_tip).getVisibility());
        // isShown also needs every parent to be visible, so it reflects the whole price section
        // rather than one view's flag.
        assertFalse(settings.findViewById(R.id.acs_ll_price).isShown());
        settings.findViewById(R.id.acs_tv_charge).performClick();
        assertTrue(settings.findViewById(R.id.acs_ll_price).isShown());
        assertTrue(settings.findViewById(R.id.acs_et_contact).isShown());

        type(settings, R.id.acs_et_author, "Ann");
        type(settings, R.id.acs_et_count, "12");
        type(settings, R.id.acs_et_price, "12.345");
        // Typing 12.345 leaves 12.34: the third decimal is cut off, not rounded up to 12.35.
        assertEquals("12.34", ((EditText) settings.findViewById(R.id.acs_et_price)).getText().toString());
        int from = server.received().size();
        settings.findViewById(R.id.acs_tv_save).performClick();
        Served.settle(server);
        // With the contact still empty, save only shows the toast, and no request reaches the
        // server.
        assertEquals("请完成所有信息后保存", ShadowToast.getTextOfLatestToast());
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).isEmpty());
        type(settings, R.id.acs_et_contact, "wx ann");

        settings.findViewById(R.id.acs_tv_cover_change).performClick();
        // The cover button starts EditAlbumIconActivity for a result; receiveResult hands back
        // text, url and backgroundUrl extras as that editor would.
        ShadowActivity.IntentForResult editor = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(EditAlbumIconActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The url returned here is what must appear later as iconUrl in the saved body.
        shadowOf(settings).receiveResult(editor.intent, Activity.RESULT_OK, new Intent().putExtra("text", "My album")
                .putExtra("url", "http://127.0.0.1:9/cover.jpg").putExtra("backgroundUrl", "http://127.0.0.1:9/bg.png"));
        // a cleared price is refused, not saved as the one typed before
        type(settings, R.id.acs_et_price, "");
        settings.findViewById(R.id.acs_tv_save).performClick();
        Served.settle(server);
        // from is not moved, so this still proves that nothing has been sent since before the
        // first save.
        assertTrue(Served.since(server, from).toString(), Served.since(server, from).isEmpty());
        type(settings, R.id.acs_et_price, "12.34");

        settings.findViewById(R.id.acs_tv_save).performClick();
        // PunchActivityTest's helper returns the request to the config path made after from.
        ApiServer.Received sent = PunchActivityTest.sent(server, from, "/open3rd/develop/config");
        JSONObject body = new JSONObject(sent.body);
        assertEquals(9L, body.getLong("id"));
        assertEquals("Ann", body.getString("author"));
        assertEquals(12, body.getInt("totalCount"));
        // The price is sent in cents: 12.34 becomes 1234.
        assertEquals(1234, body.getInt("price"));
        assertEquals("wx ann", body.getString("contact"));
        assertEquals("http://127.0.0.1:9/cover.jpg", body.getString("iconUrl"));
        // A successful save finishes the page with RESULT_OK for the screen that opened it.
        PunchActivityTest.until(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void withoutAPassedRealNameTheAlbumStaysFree() throws Exception {
        CourseSettingActivity settings = open("unverified");
        // Under the unverified documents the auth tip shows, and tapping charge leaves the price
        // section hidden.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.acs_tv_auth_tip).getVisibility());
        settings.findViewById(R.id.acs_tv_charge).performClick();
        assertFalse(settings.findViewById(R.id.acs_ll_price).isShown());
    }
}
