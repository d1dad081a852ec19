/*
 * Exercises BaseActivity through a small subclass under Robolectric. The tests cover view
 * injection by field name, the permission callback, the load-state page shown when offline,
 * broadcast receivers tied to the activity's lifetime, and the login check. Each test builds a
 * fresh activity with setup(), so create, start and resume have all run before any assertion. The
 * subclass records clicks, retries and received actions in plain fields, and the tests read those
 * fields back directly.
 */
package com.quavivex.android.ILYReader.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.quavivex.android.ILYReader.R;

import app.util.PermissionHelper;
import bookmark.Singletons;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Its overrides only record calls, so a test can see what BaseActivity dispatches to it. Its
     * content is the return action bar layout, which the tests expect to hold views named like the
     * annotated fields.
     */
    public static class InjectedActivity extends BaseActivity {
        /**
         * Marked clickable, so injection is expected to set this activity as the view's click
         * listener, which routes taps to onClick below.
         */
        @FieldOption(clickable = true)
        private ImageView iv_return;
        /**
         * Injected without clickable, so a tap on this view must not reach onClick; the first test
         * checks exactly that.
         */
        @FieldOption
        private TextView tv_title;
        View clicked;
        /**
         * Counts onRetry calls. The offline test expects a tap on the state view to add one only
         * while the no-network page is showing.
         */
        int retries;
        final List<String> received = new ArrayList<>();

        @Override
        protected String[] getReceiverActions() {
            // Only this action is registered. The broadcast test also sends "logined" and expects
            // it to be left out.
            return new String[]{"update_info"};
        }

        @Override
        protected void onBroadcastReceived(String action, Intent intent) {
            received.add(action);
        }

        @Override
        protected void onRetry() {
            retries++;
        }

        @Override
        protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
            // mInflater comes from BaseActivity. With attachToRoot false, the call returns the
            // layout's own root rather than parent.
            return mInflater.inflate(R.layout.base_actionbar_return, parent, false);
        }

        @Override
        public void onClick(View v) {
            clicked = v;
        }
    }

    @Test
    public void injectViewsBindsFieldsByNameAndWiresClickable() {
        InjectedActivity activity = Robolectric.buildActivity(InjectedActivity.class).setup().get();

        assertNotNull(activity.tv_title);
        // The iv_return tap stores that view in clicked. The later tv_title tap must leave it
        // unchanged, which proves the non-clickable field got no listener.
        activity.iv_return.performClick();
        assertSame(activity.iv_return, activity.clicked);
        activity.tv_title.performClick();
        assertSame(activity.iv_return, activity.clicked);
    }

    @Test
    public void requestAppPermissionsReportsGrantOrDenial() {
        InjectedActivity activity = Robolectric.buildActivity(InjectedActivity.class).setup().get();
        final List<String> results = new ArrayList<>();
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            public boolean shouldShowTipDialog() { return false; }
            public void onPermissionGranted(int requestCode) { results.add("granted " + requestCode); }
            public void onPermissionDenied(int requestCode) { results.add("denied " + requestCode); }
            public void onDialogCancel() { }
            public String getTipMessage() { return null; }
        };

        // The permission is not granted yet, so Robolectric records a runtime request and no
        // callback fires. The result is then delivered by hand as denied.
        activity.requestAppPermissions(Manifest.permission.CAMERA, 1001, callback);
        assertEquals(Manifest.permission.CAMERA,
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        // Once the application holds the permission, the second request is expected to call
        // onPermissionGranted at once, with no result step.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.requestAppPermissions(Manifest.permission.CAMERA, 1002, callback);

        assertEquals(List.of("denied 1001", "granted 1002"), results);
    }

    @Test
    public void offlineShowsTheNoNetworkPageAndATapRetries() {
        InjectedActivity activity = Robolectric.buildActivity(InjectedActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes checkNetwork see no connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        View state = activity.findViewById(R.id.lv_state);

        // checkNetwork returns false and shows the lv_state page. While that page is up, a tap on
        // it calls onRetry exactly once.
        assertFalse(activity.checkNetwork());
        assertEquals(View.VISIBLE, state.getVisibility());
        state.performClick();
        assertEquals(1, activity.retries);

        // an empty page is not retried on tap, and state 0 shows the contents again
        activity.setLoadState(3);
        state.performClick();
        assertEquals(1, activity.retries);
        activity.setLoadState(0);
        assertEquals(View.GONE, state.getVisibility());
    }

    @Test
    public void registeredActionsReachTheScreenUntilItIsDestroyed() {
        org.robolectric.android.controller.ActivityController<InjectedActivity> controller =
                Robolectric.buildActivity(InjectedActivity.class).setup();
        InjectedActivity activity = controller.get();

        activity.sendBroadcast(new Intent("update_info"));
        activity.sendBroadcast(new Intent("logined"));
        // Receivers run on the main looper, so it must be idled before received is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(List.of("update_info"), activity.received);

        // Destroying the activity is expected to unregister its receiver, so the later broadcast
        // must leave the count at one.
        controller.destroy();
        activity.sendBroadcast(new Intent("update_info"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, activity.received.size());
    }

    @Test
    public void checkLoginOpensFastLoginWhenLoggedOut() {
        // no account left by an earlier test class
        Singletons.reset();
        InjectedActivity activity = Robolectric.buildActivity(InjectedActivity.class).setup().get();

        // With no saved account, checkLogin returns false and starts FastLoginActivity. The
        // activity is matched by class name here.
        assertFalse(activity.checkLogin());
        assertEquals("com.quavivex.android.ILYReader.activity.FastLoginActivity",
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
