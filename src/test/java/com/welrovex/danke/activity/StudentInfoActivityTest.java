/*
 * Starts StudentInfoActivity with the same intent its static starter builds from a plain host
 * activity, against the homework documents. The test checks that the saved subject loads into the
 * subject field, and that confirming the picker opened on that value leaves it unchanged and
 * closes the dialog. The intent is taken from the host's shadow rather than built by hand, so the
 * extras match what actionToStudentInfoActivity writes.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.stub.server.ApiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The student's details before a homework: a picker opened on the saved value keeps it when confirmed. */
@RunWith(RobolectricTestRunner.class)
public class StudentInfoActivityTest {

    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/homework/documents");
    }

    @Test
    public void thePickerOpenedOnTheSavedSubjectKeepsItWhenConfirmed() throws Exception {
        Served.services();
        // as the homework list opens it for album 5
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // The starter only records an intent on the host; it is then read back and built as its
        // own activity.
        StudentInfoActivity.actionToStudentInfoActivity(list, 301, 5L);
        Intent intent = shadowOf(list).getNextStartedActivity();
        StudentInfoActivity screen = Robolectric.buildActivity(StudentInfoActivity.class, intent).setup().get();
        TextView subject = screen.findViewById(R.id.asi_tv_subject);
        // Settling lets the saved details arrive before the subject is read.
        Served.settle(server);
        assertEquals("数学", subject.getText().toString());

        subject.performClick();
        assertEquals("选择学科", ((TextView) screen.findViewById(R.id.asi_tv_dialog_title)).getText().toString());
        // Confirm is tapped only after the picker has been laid out with a height, so the picker
        // has a current value to confirm.
        PunchActivityTest.until(() -> screen.findViewById(R.id.asi_wp_dialog_picker).getHeight() > 0);
        // Confirming with the picker unmoved must keep the value it opened on.
        screen.findViewById(R.id.asi_tv_dialog_confirm).performClick();
        assertEquals("数学", subject.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.asi_fl_dialog).getVisibility());
    }
}
