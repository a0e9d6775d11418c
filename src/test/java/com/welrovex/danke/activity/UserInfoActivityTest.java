/*
 * Runs UserInfoActivity against a local ApiServer and checks what it shows from the stored
 * last_login values. It then follows a new avatar: picked through PhotoPickerActivity, cropped
 * square in CropImage, and handed back to the page, which asks /res/token for one image. The
 * server refuses the token, so the test ends on the page's failure toast. Results travel by hand:
 * the picker's list and the crop's result intent are each passed to receiveResult on the page. The
 * @After destroys the crop activity only when the test got that far.
 */
package com.welrovex.danke.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovex.danke.R;
import com.welrovex.danke.Served;
import com.welrovex.danke.other.cropimage.CropImage;
import com.welrovex.danke.util.FileStorage;
import com.welrovex.danke.util.SharedPrefsStore;
import com.welrovex.stub.server.ApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The profile page: what it shows from the stored login, and a new avatar picked, cropped square
 * and sent for an upload token. The upload after the token would go to the storage stand-in; here
 * the server stand-in refuses the token, and the page says the upload failed.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    private static ApiServer server;
    private ActivityController<UserInfoActivity> page;
    /**
     * Stays null if the test stops before the crop activity is built, which is why close() checks
     * it.
     */
    private ActivityController<CropImage> crop;

    @BeforeClass
    public static void serve() throws Exception {
        server = Served.serve("src/test/resources/userinfo");
    }

    @After
    public void close() throws Exception {
        Served.settle(server);
        if (crop != null) {
            crop.pause().stop().destroy();
        }
        page.pause().stop().destroy();
        Served.signOut();
    }

    /**
     * A depth-first search for the first TextView whose text equals the given one, or null if
     * none. The crop page's button is found this way by its label.
     */
    private static View text(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheProfileAndAPickedAvatarIsCroppedSquareThenAsksForAnUploadToken() throws Exception {
        Served.signIn();
        // The profile values are stored before the activity is built, so the page reads them while
        // it is created.
        SharedPrefsStore.getInstance().putString("last_login", "name", "Ann");
        SharedPrefsStore.getInstance().putInt("last_login", "sex", 2);
        SharedPrefsStore.getInstance().putString("last_login", "uno", "U-42");
        Served.services();
        page = Robolectric.buildActivity(UserInfoActivity.class).setup();
        UserInfoActivity info = page.get();
        assertEquals("Ann", ((TextView) info.findViewById(R.id.text_nickname)).getText().toString());
        // Sex 2 is shown as 女.
        assertEquals("女", ((TextView) info.findViewById(R.id.text_sex)).getText().toString());
        assertEquals("U-42", ((TextView) info.findViewById(R.id.text_uno)).getText().toString());

        info.findViewById(R.id.layout_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dsiut_bt_photos).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        File photo = new File(FileStorage.getExternalCachePath(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300×200 picture is not square, so a square result can only come from the crop.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> selects = new ArrayList<>();
        selects.add(photo.getAbsolutePath());
        shadowOf(info).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selects", selects));

        ShadowActivity.IntentForResult cropping = shadowOf(info).getNextStartedActivityForResult();
        // The crop is started with the picked file's absolute path under "image-path".
        assertEquals(photo.getAbsolutePath(), cropping.intent.getStringExtra("image-path"));
        crop = Robolectric.buildActivity(CropImage.class, cropping.intent).setup();
        View done = text(crop.get().getWindow().getDecorView(), "完成");
        // The click is repeated until the crop activity is finishing, because an early click may
        // come before the crop is ready.
        PunchActivityTest.until(() -> {
            done.performClick();
            return crop.get().isFinishing();
        });
        Intent cropped = shadowOf(crop.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop.get()).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Only the bounds of the saved file are decoded, and its width must be positive and equal
        // to its height.
        BitmapFactory.decodeFile(cropped.getStringExtra("save-path"), size);
        assertTrue(size.outWidth > 0);
        assertEquals(size.outWidth, size.outHeight);

        int from = server.received().size();
        // The crop's own result code and intent go back to the page, as the system would deliver
        // them.
        shadowOf(info).receiveResult(cropping.intent, shadowOf(crop.get()).getResultCode(), cropped);
        ApiServer.Received token = PunchActivityTest.sent(server, from, "/res/token");
        // One image token is asked for, with the query exactly type=IMAGE&total=1.
        assertEquals("type=IMAGE&total=1", token.query);
        // The refused token ends in the page's failure toast rather than an upload.
        PunchActivityTest.until(() -> "上传头像失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
