/*
 * Drives the PDF reader end to end against the stub ApiServer. A bare host activity launches the
 * reader through its static starter, and the captured intent is used to build the reader itself.
 * The test then waits for the download to appear in the storage file keyed by the URL. A request
 * count taken just before building the reader lets the assertion pick out exactly the request the
 * reader made.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.stub.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A course's PDF opens in the reader: it is fetched once into its file, then handed to the reader view. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderActivityTest {

    @Test
    public void aPdfIsFetchedIntoItsFileAndOpened() throws Exception {
        ApiServer server = ApiServer.shared().serve(new File("src/test/resources/pdf/documents"));
        Served.services();
        String url = server.base() + "/docs/notes.pdf";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PdfReaderActivity.startPdfReaderActivity(host, url, "Lesson notes");
        Intent intent = shadowOf(host).getNextStartedActivity();

        // Counted before the reader is built, so received().get(before) is the first request the
        // reader itself sent.
        int before = server.received().size();
        Activity reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup().get();
        assertEquals("Lesson notes", ((TextView) reader.findViewById(R.id.title_text)).getText().toString());
        // The file is located by the same URL the reader was started with, so it is the file the
        // reader fills.
        File pdf = FileStorage.getPdfFile(url);
        // The fetch completes after setup returns, so the test polls until the file has content
        // before checking the request and the bytes.
        LoginActivityTest.waitUntil(() -> pdf.length() > 0);
        assertEquals("GET /docs/notes.pdf", server.received().get(before).method + " " + server.received().get(before).path);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").contains("%PDF-1.4 lesson notes"));
    }
}
