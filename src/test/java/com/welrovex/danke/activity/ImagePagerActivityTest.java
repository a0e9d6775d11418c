package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Base64;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** Images full screen, a page each, as a grid of thumbnails opens them. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

    private ActivityController<ImagePagerActivity> opened;
    private MockWebServer images;

    @BeforeClass
    public static void serve() throws Exception {
        // the app's own requests go to the stand-in; the images come from their own server below
        Served.serve("start/documents");
    }

    @After
    public void close() throws Exception {
        opened.pause().stop().destroy();
        images.shutdown();
    }

    @Test
    public void aPageFailingOffScreenLeavesThePageInViewOpen() throws Exception {
        final byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT);
        images = new MockWebServer();
        images.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // the second image is gone, and the answer says so only after a second
                if (request.getPath().equals("/1.png")) {
                    return new MockResponse().setResponseCode(404).setHeadersDelay(1, TimeUnit.SECONDS);
                }
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png));
            }
        });
        images.start();
        Served.services();
        ArrayList<ImagePagerActivity.ViewBounds> bounds = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            urls.add(images.url("/" + i + ".png").toString());
            bounds.add(new ImagePagerActivity.ViewBounds());
        }
        // the first image is tapped; the pager readies the second beside it
        opened = Robolectric.buildActivity(ImagePagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putStringArrayListExtra("urls", urls).putExtra("position", 0).putExtra("bounds", bounds)).setup();
        ImagePagerActivity screen = opened.get();
        PunchActivityTest.until(() -> images.getRequestCount() >= 2);
        // the person swipes on to the last image before the second one's failure arrives
        ViewPager pager = screen.findViewById(R.id.aip_pager);
        pager.setCurrentItem(3, false);
        long end = System.currentTimeMillis() + 3000;
        PunchActivityTest.until(() -> System.currentTimeMillis() > end);
        assertEquals(3, pager.getCurrentItem());
        assertFalse(screen.isFinishing());
    }
}
