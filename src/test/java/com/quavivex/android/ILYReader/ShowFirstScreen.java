/*
 * Walks the start chain from SplashActivity against a StubServer, following each started screen
 * until the current one stays. It then lets the main looper run, prints the visible texts and
 * renders the decor view to a PNG. The server is started first and stopped in the finally block,
 * so both the walk and the rendering run while it is up. The qualifiers give a 360x640dp screen at
 * xhdpi, which is 720x1280 pixels.
 */
package com.quavivex.android.ILYReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavivex.android.ILYReader.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import server.StubServer;

/**
 * Starts the app as the launcher would, under Robolectric and with the server stand-in: SplashActivity, then each
 * screen it starts, until one stays. Prints that screen's visible texts and saves a picture of it. Not a test:
 * run it with {@code mvn -q test -Dtest=ShowFirstScreen}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowFirstScreen {

    /**
     * Lets the walk run as a plain program: JUnit runs this one class, and the exit status is 0
     * only if it passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ShowFirstScreen.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void show() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next;
            // A screen that finished and started another is replaced by the one it started. The
            // loop stops at the first screen that stays or starts nothing. Each intent is taken
            // from the shadow, so it is followed only once.
            while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                String name = next.getComponent().getClassName();
                System.out.println("-> " + name);
                activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), next).setup().get();
                // The privacy prompt is accepted through its sure_btn so the chain can go past the
                // screen that shows it.
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    System.out.println("privacy prompt: 同意");
                    ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn).performClick();
                }
            }
            // About three seconds of real time, with the main looper drained every 100 ms, so
            // replies posted there show before the dump.
            for (int i = 0; i < 30; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String path = System.getProperty("screenshot.path", "target/first-screen.png");
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to " + path);
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the non-empty text of every TextView depth first, skipping any subtree whose root is
     * not shown.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
