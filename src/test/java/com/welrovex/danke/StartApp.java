package com.welrovex.danke;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start command (see the README): starts the API server stand-in with the documents in the
 * folder that -Dstart.documents names (start/documents when none is given), starts the app from
 * the launcher and prints what the first tab of MainActivity shows, then what the app asked.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = StartPath.serve(new File(System.getProperty("start.documents", "start/documents")));
    }

    @Test
    public void start() throws Exception {
        Activity shown = StartPath.start(server);
        System.out.println("== " + shown.getClass().getSimpleName() + ", first tab:");
        // Tab texts are printed only when the activity reached has the layout_main container, so a
        // start that stops earlier still prints the requests it made.
        if (shown.findViewById(R.id.layout_main) != null) {
            for (String text : StartPath.firstTabTexts(shown)) {
                System.out.println("   " + text);
            }
        }
        System.out.println("== the app asked the server (" + server.base() + "):");
        for (ApiServer.Received request : server.received()) {
            System.out.println("   " + request);
        }
        assertEquals("com.welrovex.danke.activity.MainActivity", shown.getClass().getName());
    }
}
