/*
 * Drives uploads from the app's screens and managers through to the shared local server, then
 * checks the stored bytes and the request bodies. pictures() writes real PNG files of known,
 * distinct widths into the external cache, and the tests pass their paths as a picker's result or
 * put them into UploadInfo records. The server's qiniu() and oss() stores are read back to compare
 * uploaded files with the originals. UploadManager and OssUploadManager are singletons that
 * outlive each test, so tests that complete uploads delete them at the end. After each test,
 * outstanding answers settle before sign-out.
 */
package com.welrovex.danke.activity;

import static com.welrovex.danke.activity.PunchActivityTest.sent;
import static com.welrovex.danke.activity.PunchActivityTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.bean.UploadInfo;
import com.welrovex.danke.database.UploadDao;
import com.welrovex.danke.fragment.ProfileTest;
import com.welrovex.danke.fragment.SettingsFragment;
import com.welrovex.danke.jsbridge.impmodule.ServiceModule;
import com.welrovex.danke.jsbridge.module.JBArrayImpl;
import com.welrovex.danke.manager.OssUploadManager;
import com.welrovex.danke.manager.UploadManager;
import com.welrovex.danke.util.DatabaseMapper;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.stub.server.ApiServer;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pictures and files reach the upload stand-ins: feedback with two pictures, a file on the cloud drive; a lesson page's audio upload can be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    /**
     * Shared by every test; the last test switches its documents to another folder and back.
     */
    private static ApiServer server;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/uploads");
    }

    @After
    public void signOut() throws Exception {
        // Settling before sign-out lets answers to this test's requests land while the user is
        // still signed in.
        Served.settle(server);
        Served.signOut();
    }

    private static ArrayList<String> pictures(String... names) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        // Widths grow by 60 per index, so pictures("a", "b") writes a 120×90 and a 180×90 PNG. The
        // distinct widths let a test match each posted picture to its file by order.
        for (int i = 0; i < names.length; i++) {
            File picture = new File(FileStorage.getExternalCachePath(), names[i]);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // PNG is lossless, so the quality argument has no effect; the file decodes back to
                // exactly these dimensions.
                Bitmap.createBitmap(120 + 60 * i, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(picture.getAbsolutePath());
        }
        return paths;
    }

    @Test
    public void feedbackWithTwoPicturesIsSentWithTheirAddresses() throws Exception {
        Served.signIn();
        Served.services();
        ProfileTest.Host host = Robolectric.buildActivity(ProfileTest.Host.class).setup().get();
        SettingsFragment mine = new SettingsFragment();
        // commitNow attaches the fragment at once, so getView() is non-null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        mine.getView().findViewById(R.id.layout_contact).performClick();
        // The feedback screen is built from the intent the settings row started, so it opens as a
        // user would reach it.
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        RecyclerView grid = feedback.findViewById(R.id.af_gridview);
        // The grid's first cell is the add-picture cell, which starts the photo picker checked
        // below.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(feedback).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selects", pictures("wide.png", "wider.png")));
        ((EditText) feedback.findViewById(R.id.question_description)).setText("The second page is blank");
        // Counted after the pictures are picked, so only requests caused by the commit tap are
        // examined.
        int from = server.received().size();
        feedback.findViewById(R.id.commit).performClick();

        JSONArray sent = new JSONObject(sent(server, from, "/users/feedback").body).getJSONArray("pictures");
        assertEquals(2, sent.length());
        for (int i = 0; i < 2; i++) {
            JSONObject picture = sent.getJSONObject(i);
            String url = picture.getString("url");
            // The last path segment of each posted URL is looked up in the server's qiniu store; a
            // null result means that picture never arrived.
            File stored = server.qiniu().file(url.substring(url.lastIndexOf('/') + 1));
            assertNotNull(url, stored);
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the bounds are decoded, which is enough to read the stored image's width and
            // height.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(stored.getAbsolutePath(), size);
            // Picture i is expected to be 120 + 60·i wide, so the posted order matches the picked
            // order: 120 first, then 180.
            assertEquals(120 + 60 * i, picture.getInt("width"));
            assertEquals(picture.getInt("width"), size.outWidth);
            assertEquals(picture.getInt("height"), size.outHeight);
        }
        // Two different files must not share one stored address.
        assertNotEquals(sent.getJSONObject(0).getString("url"), sent.getJSONObject(1).getString("url"));
        until(() -> "反馈成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAudioUploadFromALessonPageEndsWhenCancelled() throws Exception {
        Served.signIn();
        Served.services();
        // Course 501's lesson page supplies the context that the script module uses for its
        // dialog.
        Intent lesson = new Intent(RuntimeEnvironment.getApplication(), BrowseActivity.class).putExtra("courseId", 501L);
        BrowseActivity page = Robolectric.buildActivity(BrowseActivity.class, lesson).setup().get();
        Served.settle(server);
        File take = new File(FileStorage.getExternalCachePath(), "take.aac");
        // 256 zero bytes are enough, because only the upload path is under test, not the audio
        // content.
        Files.write(take.toPath(), new byte[256]);
        JBArrayImpl files = new JBArrayImpl();
        files.add(take.getAbsolutePath());
        List<Object> done = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        // what the lesson page's script calls
        ServiceModule service = new ServiceModule();
        // Set by hand, as the page would do, so the dialog attaches to the lesson page.
        service.mContext = page;
        int from = server.received().size();
        service.uploadAudio(files, objects -> done.addAll(Arrays.asList(objects)), objects -> failed.addAll(Arrays.asList(objects)));
        // the dialog shows; the upload's answers wait on the main thread until the tap
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Polls for up to 500 × 20 ms = 10 s for the audio token request. The loop ends quietly if
        // it never appears, and the checks below then catch a fault.
        for (int i = 0; i < 500 && !Served.since(server, from).contains("GET /res/token?type=AUDIO&total=1"); i++) {
            Thread.sleep(20);
        }

        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.tv_progress_cancel).performClick();
        // Tapping cancel dismisses the progress dialog at once.
        assertFalse(progress.isShowing());
        until(() -> !failed.isEmpty());
        // The failure callback receives several values; the second is the cancel message. Nothing
        // reaches the success callback.
        assertEquals("用户取消上传", failed.get(1));
        assertTrue(done.isEmpty());
    }

    @Test
    public void aFileAddedOnTheDriveIsUploadedAndItsCallbackReachesTheServer() throws Exception {
        Served.signIn();
        Served.services();
        CloudPanActivity pan = Robolectric.buildActivity(CloudPanActivity.class).setup().get();
        // The add button opens a source dialog, and its image-picker entry starts the picker whose
        // result is fed back below.
        pan.findViewById(R.id.acp_upload_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_image_picker).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(pan).getNextStartedActivityForResult();
        ArrayList<String> chart = pictures("chart.png");
        // Counted before the picker's result arrives, because that result starts the upload and
        // its callback request.
        int from = server.received().size();
        shadowOf(pan).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selects", chart));
        // Returning from the picker opens the upload list, which is built from that started
        // intent.
        UploadListActivity page = Robolectric.buildActivity(UploadListActivity.class, shadowOf(pan).getNextStartedActivity()).setup().get();

        RecyclerView list = page.findViewById(R.id.aul_recycler);
        // Row 0 of the list is a section title and row 1 is the file. The test waits until the
        // file row reads "上传成功".
        until(() -> list.findViewHolderForAdapterPosition(1) != null
                && "上传成功".equals(((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iulf_status)).getText().toString()));
        View title = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("已完成", ((TextView) title.findViewById(R.id.iult_title)).getText().toString());
        byte[] picked = Files.readAllBytes(new File(chart.get(0)).toPath());
        // The bytes stored under the object key must equal the picked file byte for byte.
        assertArrayEquals(picked, Files.readAllBytes(server.oss().file("drive/7/chart.png").toPath()));

        JSONObject callback = new JSONObject(sent(server, from, "/upload/callback").body);
        assertEquals("drive/7/chart.png", callback.getString("object"));
        assertEquals("chart.png", callback.getString("name"));
        // The callback reports the size in bytes of the local file.
        assertEquals(picked.length, callback.getLong("size"));
        // The directory id is sent as the string "0", not as a number.
        assertEquals("0", callback.getString("dirId"));
    }

    @Test
    public void anUploadWaitingForItsAuthorisationResumesOnItsOwnThread() throws Exception {
        Served.signIn();
        Served.services();
        UploadManager uploads = UploadManager.getInstance();
        // Resetting the OSS manager makes it fetch fresh authorisation, and the wait below holds
        // until that authorisation is no longer expired.
        OssUploadManager.getInstance().reset();
        until(() -> !OssUploadManager.getInstance().isAuthExpired());
        File picture = new File(pictures("late.png").get(0));
        UploadInfo waiting = new UploadInfo();
        waiting.setFileName(picture.getName());
        waiting.setFilePath(picture.getPath());
        waiting.setSize(picture.length());
        waiting.setFileKey("drive/7/late.png");
        waiting.setFileType("image");
        // Status 0 is the state this record holds while it waits for authorisation to resume it.
        waiting.setUploadStatus(0);
        ArrayList<UploadInfo> pending = new ArrayList<>();
        pending.add(waiting);

        // what the authorisation's answer calls: it goes on at once, the upload runs beside it
        uploads.resumeWaiting(pending);
        // resumeWaiting returns before the upload finishes, so nothing is stored yet at this
        // point.
        assertNull(server.oss().file("drive/7/late.png"));
        // Completion is detected when this same record appears in the manager's completed list.
        until(() -> uploads.getCompletedList().contains(waiting));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(server.oss().file("drive/7/late.png").toPath()));
        // Removed from the singleton manager so it does not carry over into later tests.
        uploads.deleteUpload(waiting);
    }

    @Test
    public void uploadsPausedWhenTheirAuthorisationIsRefusedStartAgainWithStartAll() throws Exception {
        // made while signed out, so only the reset below brings the kept uploads back
        UploadManager uploads = UploadManager.getInstance();
        Served.signIn();
        Served.services();
        // three unfinished uploads kept from an earlier run; the server refuses upload credentials
        server.serve(new File("src/test/resources/share"));
        ArrayList<String> paths = pictures("one.png", "two.png", "three.png");
        List<String> keys = new ArrayList<>();
        for (String path : paths) {
            File picture = new File(path);
            UploadInfo kept = new UploadInfo();
            kept.setFileName(picture.getName());
            kept.setFilePath(path);
            kept.setSize(picture.length());
            kept.setFileKey("drive/7/" + picture.getName());
            kept.setFileType("image");
            kept.setUploadStatus(2);
            // Saved under its file key, so a second run of this test overwrites the same three
            // rows instead of adding more.
            UploadDao.getInstance().saveOrUpdate(DatabaseMapper.toContentValues(kept), kept.getFileKey());
            keys.add(kept.getFileKey());
        }
        // what signing in calls: the kept uploads come back paused
        uploads.reset();
        until(() -> uploads.getPendingList().size() == 3);
        Served.settle(server);
        ActivityController<UploadListActivity> opened = Robolectric.buildActivity(UploadListActivity.class).setup();
        RecyclerView list = opened.get().findViewById(R.id.aul_recycler);
        // Row 0 is the title row, so row 3 existing means all three uploads are shown.
        until(() -> list.findViewHolderForAdapterPosition(3) != null);

        // each tapped to start while the credentials are refused: each is paused again
        for (int i = 1; i <= 3; i++) {
            // Rows 1 to 3 are the three uploads; each tap tries to start one while credentials are
            // refused.
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        until(() -> uploads.getPendingList().stream().allMatch(info -> info.getUploadStatus() == 2));

        // the server gives credentials again: start-all uploads all three
        server.serve(new File("src/test/resources/uploads"));
        // The title row's action reads "全部开始" once the server answers again, and tapping it starts
        // every paused upload.
        until(() -> "全部开始".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iult_action)).getText().toString()));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iult_action).performClick();
        // Filtering by these keys ignores completed uploads left by other tests.
        until(() -> uploads.getPendingList().isEmpty()
                && uploads.getCompletedList().stream().filter(info -> keys.contains(info.getFileKey())).count() == 3);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(new File(paths.get(i)).toPath()), Files.readAllBytes(server.oss().file(keys.get(i)).toPath()));
        }
        // All three completed uploads are deleted, so the singleton and the database carry none of
        // them into later tests.
        for (UploadInfo info : uploads.getCompletedList()) {
            if (keys.contains(info.getFileKey())) {
                uploads.deleteUpload(info);
            }
        }
        opened.pause().stop().destroy();
    }
}
