package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unsetKeysGiveTheDefaultOfItsType() {
        assertEquals(true, PreferenceUtils.getPreference(context, "ONLY_WIFI_PATH", true));
        assertEquals("", PreferenceUtils.getPreference(context, "camera", ""));
        assertEquals(5, PreferenceUtils.getPreference(context, "count", 5));
    }

    @Test
    public void storedValuesComeBackTypedUntilRemoved() {
        PreferenceUtils.putPreference(context, "ONLY_WIFI_PATH", false);
        PreferenceUtils.putPreference(context, "active_user_id", "42");
        assertEquals(false, PreferenceUtils.getPreference(context, "ONLY_WIFI_PATH", true));
        assertEquals("42", PreferenceUtils.getPreference(context, "active_user_id", ""));

        PreferenceUtils.removePreference(context, "ONLY_WIFI_PATH");
        PreferenceUtils.putPreference(context, "active_user_id", null);
        assertEquals(true, PreferenceUtils.getPreference(context, "ONLY_WIFI_PATH", true));
        assertEquals("", PreferenceUtils.getPreference(context, "active_user_id", ""));
    }
}
