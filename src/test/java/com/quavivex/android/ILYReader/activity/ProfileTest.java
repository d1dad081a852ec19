/*
 * Tests the user info screen against StubServer after a login: each test opens UserInfoActivity,
 * follows its rows into the edit, photo, password and bind screens, and checks what the screens
 * and AccountManager hold afterwards. Sub-screens are reached with Screens.follow, and their
 * results are handed back with receiveResult, so the camera, gallery and crop steps run without
 * other apps. A TemporaryFolder supplies the picture file that the gallery pick returns.
 */
package com.quavivex.android.ILYReader.activity;

import static com.quavivex.android.ILYReader.activity.Screens.follow;
import static com.quavivex.android.ILYReader.activity.Screens.tap;
import static com.quavivex.android.ILYReader.activity.Screens.type;
import static com.quavivex.android.ILYReader.activity.Screens.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.quavivex.android.ILYReader.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import bookmark.Wait;
import server.StubServer;
import user.AccountManager;

/** The profile: shown, nickname and sex edited, avatar cropped and uploaded, password changed, phone bound. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private UserInfoActivity info;

    @Before
    public void open() {
        server = StubServer.start();
        Screens.login(true);
        info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    @After
    public void close() {
        server.stop();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountAndEditsNicknameAndSex() {
        assertEquals("10001", text(info, R.id.tv_user_account));
        assertEquals("读书人", text(info, R.id.tv_user_nick));
        assertEquals("男", text(info, R.id.tv_user_sex));

        tap(info, R.id.rl_user_nick);
        EditUserInfoActivity nick = follow(info, EditUserInfoActivity.class);
        // A nickname of only spaces counts as empty and keeps the editor open.
        type(nick, R.id.et_user_nick, "  ");
        tap(nick, R.id.tv_right);
        waitToast("昵称不能为空");
        assertFalse(nick.isFinishing());
        type(nick, R.id.et_user_nick, "夜读");
        tap(nick, R.id.tv_right);
        // A valid nickname closes the editor, and the info screen is polled until it shows the new
        // name.
        assertTrue(nick.isFinishing());
        Wait.until(() -> "夜读".equals(text(info, R.id.tv_user_nick)));

        tap(info, R.id.rl_user_sex);
        EditUserInfoActivity sex = follow(info, EditUserInfoActivity.class);
        // The sex editor starts with the boy mark selected, matching 男; tapping the girl row moves
        // the selection, and leaving by the return button saves it as sex 2.
        assertTrue(sex.findViewById(R.id.iv_boy).isSelected());
        tap(sex, R.id.rl_girl);
        assertFalse(sex.findViewById(R.id.iv_boy).isSelected());
        tap(sex, R.id.iv_return);
        Wait.until(() -> "女".equals(text(info, R.id.tv_user_sex)));
        assertEquals(2, AccountManager.getInstance().getAccount().getSex());
    }

    private File picture(String name) throws Exception {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 400 x 300 PNG so that the crop gets a source that is not square.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
        // Camera and storage permissions are granted up front so the photo screen's permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(info, R.id.rl_user_head);
        PhotoDetailActivity photo = follow(info, PhotoDetailActivity.class);
        ShadowActivity shadow = shadowOf(photo);

        // camera: the picture is written where the capture intent says, and that file goes to the crop
        tap(photo, R.id.tv_right);
        // tv_first in the chooser dialog is the camera choice, and the capture intent names its
        // output file in EXTRA_OUTPUT.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_first).performClick();
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        String shot = ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // RESULT_OK with no data is enough: the crop is then started on the file the camera was
        // asked to write.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(shot, shadow.getNextStartedActivityForResult().intent.getStringExtra(PhotoCutActivity.BITMAP_PATH));

        // gallery: the picked file is cropped, shown and uploaded
        tap(photo, R.id.tv_right);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_second).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick result carries the file URI as its data, and the next request for a result is
        // the crop.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("pick.png"))));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        PhotoCutActivity cut = Robolectric.buildActivity(PhotoCutActivity.class, crop.intent).setup().get();
        // Idling the main looper lets the crop screen finish its posted work before confirm is
        // tapped.
        ShadowLooper.idleMainLooper();
        tap(cut, R.id.tv_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        String cutPath = shadowOf(cut).getResultIntent().getStringExtra("bitmapCutPath");
        Bitmap clipped = BitmapFactory.decodeFile(cutPath);
        // The cut from the 400 x 300 picture is a 240 x 240 square.
        assertEquals(240, clipped.getWidth());
        assertEquals(240, clipped.getHeight());

        // Handing the cut result back shows the avatar and starts the upload; the account's photo
        // URL is polled until it is set.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cut).getResultIntent());
        assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.iv_photo)).getDrawable());
        Wait.until(() -> AccountManager.getInstance().getAccount().getPhotoUrl() != null);
        assertEquals("http://img.bookstore.example/user/10001.png", AccountManager.getInstance().getAccount().getPhotoUrl());
    }

    @Test
    public void changesThePasswordAndBindsAPhone() {
        tap(info, R.id.rl_user_change_psw);
        ChangePasswordActivity change = follow(info, ChangePasswordActivity.class);
        // Save stays disabled until the fields have text; a mismatched confirmation is refused
        // first, then the wrong old password.
        assertFalse(change.findViewById(R.id.tv_right).isEnabled());
        type(change, R.id.et_input_old, "999999");
        type(change, R.id.et_input_new, "Lantern42");
        type(change, R.id.et_check_new, "Lantern43");
        assertTrue(change.findViewById(R.id.tv_right).isEnabled());
        tap(change, R.id.tv_right);
        waitToast("确认密码与新密码不一致，请重新输入");
        type(change, R.id.et_check_new, "Lantern42");
        tap(change, R.id.tv_right);
        waitToast("原密码错误");
        type(change, R.id.et_input_old, "123456");
        tap(change, R.id.tv_right);
        Wait.until(change::isFinishing);
        waitToast("修改成功");

        // Binding sends a code to the typed number, and once the code is entered it closes and
        // stores the number as the account's mobile.
        BindAccountActivity bind = Robolectric.buildActivity(BindAccountActivity.class).setup().get();
        type(bind, R.id.register_phone_et, "13512340987");
        tap(bind, R.id.get_code_tv);
        waitToast("验证码已发送，请注意查收!");
        type(bind, R.id.register_code_et, "123456");
        tap(bind, R.id.register_btn);
        Wait.until(bind::isFinishing);
        assertEquals("13512340987", AccountManager.getInstance().getAccount().getMobile());

        // Logging in again shows the change took effect: the old password fails, while the new one
        // closes the login screen and saves user 10001.
        Screens.passwordLogin("13800000001", "123456");
        waitToast("账号或密码错误");
        Wait.until(Screens.passwordLogin("13800000001", "Lantern42")::isFinishing);
        assertEquals("10001", AccountManager.getInstance().getSavedUserId());
    }
}
