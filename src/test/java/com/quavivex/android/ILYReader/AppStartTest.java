/*
 * Checks two startup facts under Robolectric: the application the runner creates is the same
 * object App.getInstance() returns, and the package's MAIN/LAUNCHER intent resolves to
 * SplashActivity.
 */
package com.quavivex.android.ILYReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.quavivex.android.ILYReader.base.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIsSplashAndApplicationIsApp() {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        // Limiting the intent to the app's own package restricts resolution to this manifest's
        // launcher entry.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(App.getInstance().getPackageName());
        ResolveInfo info = App.getInstance().getPackageManager().resolveActivity(main, 0);
        assertEquals("com.quavivex.android.ILYReader.activity.SplashActivity", info.activityInfo.name);
    }
}
